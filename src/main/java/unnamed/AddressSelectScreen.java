/*
 * Stacks one label and one popup box per address level, from firstLevel to lastLevel, and loads
 * each box's choices from the server. Each box keeps its level type in int slot 0 and the id whose
 * children it lists in slot 1. Pressing FIRE on a box requests that box's own level again.
 * Choosing an entry in a box's list requests the next level using the entry's slot 0 value. Every
 * request opens a wait dialog, and the reply (action 65812) fills the matching box, hides the
 * dialog, and opens the dropdown if a FIRE press is still pending.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class AddressSelectScreen extends Widget {
	private PopupMenu2[] levelBoxes;
	private String[] levelNames = {"國家", "省份", "地市", "區/縣"};
	private boolean pendingSelection = false;

	public AddressSelectScreen(int firstLevel, int lastLevel, Widget parent) {
		// Indexes into levelNames run from firstLevel to lastLevel, so both must stay within 0 to
		// 3.
		levelBoxes = new PopupMenu2[lastLevel - firstLevel + 1];
		int x = 0;

		int y = 0;

		for (int i = 0; i < levelBoxes.length; ++i) {
			RichTextLabel level = new RichTextLabel(levelNames[firstLevel + i]);
			level.selectable = false;
			level.color = 0;
			level.setPosition(x, y);
			addChild(level);
			PopupMenu2 popupBox = new PopupMenu2();
			popupBox.setNextHandler(this);
			popupBox.setStringItems("", new String[0], parent);
			popupBox.setPosition(x + level.getWidth2() + 4, y);
			popupBox.setInt(0, firstLevel + i);
			addChild(popupBox);
			// The rows stack downward: each row starts 2 pixels below the previous box, and x
			// stays 0 for every row.
			y += popupBox.getHeight2() + 2;
			levelBoxes[i] = popupBox;
		}
		setSize(width, y);
	}

	public void requestRegions(int type, int levelId) {
		// The 9-byte packet is 3 header bytes, the level type plus one (1 byte), the level id (4
		// bytes) and a trailing 2 (1 byte). The reply handler subtracts the one again.
		byte[] sendBuf = new ByteWriter(9).writeBytes(new byte[]{1, 1, 19}).writeByte(type + 1).writeInt(levelId).writeByte(2).toByteArray();
		PacketHandler.sendPacket(sendBuf);
		ScreenHost.showWaitDialog(null).setBackComponent(this);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (super.handleKey(keyCode, gameAction)) {
			return true;
		}

		if (gameAction == Canvas.FIRE) {
			Widget focusedChild = getFocusedChild();

			if (UiUtil.indexOf(focusedChild, levelBoxes) != -1) {
				// The flag makes the next options reply open its dropdown automatically.
				pendingSelection = true;
				PopupMenu2 widgetGroup = (PopupMenu2) focusedChild;
				
				int type = widgetGroup.getInt(0);
				int levelId = widgetGroup.getInt(1);
				requestRegions(type, levelId);
				return true;
			}
		}
		return false;
	}

	public boolean dispatchCommand(Object command, Widget widget) {
		// Once super declines the command, this method always returns true, even when the widget
		// is not one of the lists.
		if (super.dispatchCommand(command, widget)) {
			return true;
		}
		PopupMenu2 targetBox = null;

		// the last level has no sub-level to load
		for (int i = 0; i < levelBoxes.length - 1; ++i) {
			if (levelBoxes[i].getItemGroup() == widget) {
				targetBox = levelBoxes[i];
				break;
			}
		}

		if (targetBox != null) {
			int type = targetBox.getInt(0);
			Widget focusedItem = ((ChoiceList)widget).getFocusedChild();
			int levelId = focusedItem.getInt(0);
			// Choosing an entry at level n asks for level n+1, keyed by the chosen entry's slot 0
			// value.
			requestRegions(type + 1, levelId);
		}
		return true;
	}

	public PopupMenu2 findLevelBox(int type) {
		for (int i = 0; i < levelBoxes.length; ++i) {
			if (levelBoxes[i].getInt(0) == type) {
				return levelBoxes[i];
			}
		}
		
		return null;
	}

	public int getSelectedId(int type) {
		PopupMenu2 levelBox = findLevelBox(type);
		
		// Returns 0 when no box has this type, when the box text is empty, when it has no list, or
		// when the list has nothing focused.
		if (levelBox != null && levelBox.getFirstLine().length() > 0 && levelBox.getItemGroup() != null) {
			int id = 0;
			if (levelBox.getItemGroup().getFocusedChild() != null) {
				id = levelBox.getItemGroup().getFocusedChild().getInt(0);
			}
			return id;
		}
		return 0;
	}

	public String getSelectedName(int type) {
		PopupMenu2 levelBox = findLevelBox(type);
		
		if (levelBox != null && levelBox.getFirstLine().length() > 0 && levelBox.getItemGroup() != null) {
			String name = "";
			if (levelBox.getItemGroup().getFocusedChild() != null) {
				name = ((RichTextLabel)levelBox.getItemGroup().getFocusedChild()).getFirstLine();
			}
			return name;
		}
		return "";
	}

	public void setLevelOptions(int type, String[] ids, int[] names, String defaultName, int focusIndex) {
		// The fifth argument is passed on as focusLevel, while focusIndex is fixed at -1, so no
		// entry is focused.
		setLevelOptionsFull(type, ids, names, defaultName, -1, focusIndex);
	}

	public void setLevelOptionsFull(int type, String[] ids, int[] names, String defaultName, int focusIndex, int focusLevel) {
		PopupMenu2 popupBox = findLevelBox(type);

		if (popupBox != null) {
			// defaultName becomes an empty string only when the stored level id changes. Otherwise
			// a null default passes through to setItems unchanged.
			if (focusLevel != popupBox.getInt(1)) {
				popupBox.setInt(1, focusLevel);

				if (defaultName == null) {
					defaultName = "";
				}
			}
			RichTextLabel[] items = new RichTextLabel[names == null ? 0 : names.length];

			for (int i = 0; i < items.length; ++i) {
				// Each entry shows the string from ids and carries the number from names in its
				// slot 0, which the next-level request later reads.
				items[i] = new RichTextLabel(ids[i]);
				items[i].setInt(0, names[i]);
			}
			popupBox.setItems(defaultName, items, popupBox.owner);

			if (focusIndex != -1) {
				popupBox.getItemGroup().setFocusIndex(focusIndex);
			}
			popupBox.resizeToFit();

			// The flag is cleared before the dropdown opens, so only the first reply after a FIRE
			// press opens it.
			if (pendingSelection) {
				pendingSelection = false;
				popupBox.showDropdown();
			}
		}
	}

	public boolean handlePacket(int action, ByteReader parser) {
		switch (action) {
			case 65812:
				// The reader takes back the +1 that requestRegions added. For example, a byte of 3
				// maps back to type 2.
				int type = parser.readUnsignedByte() - 1;
				int focusLevel = parser.readInt();
				int len = parser.readUnsignedShort();
				int[] names = new int[len];
				String[] ids = new String[len];

				for (int i = 0; i < len; ++i) {
					names[i] = parser.readInt();
					ids[i] = parser.readString();
				}
				setLevelOptions(type, ids, names, null, focusLevel);
				ScreenHost.hideWaitDialog();
				return true;
		}
		return super.dispatchAction(action, parser);
	}

	// 伺服器回應經 dispatchAction 分發，交給 handlePacket 處理
	public boolean dispatchAction(int action, ByteReader parser) {
		return handlePacket(action, parser);
	}

}
