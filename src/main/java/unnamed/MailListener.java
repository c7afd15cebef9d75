/*
 * Keeps a list of entries as parallel arrays indexed by list position and renders one
 * icon-and-text row per entry. readItems fills only ids, types, levels, names and labels.
 * readItemsWithSources fills all nine arrays plus the mode byte, which is what removal and state
 * updates need. Picking an entry sends its id and the mode and shows a progress panel. Reply
 * 262405 then opens or reuses a MessageScreen for the entry under the cursor, and an entry whose
 * state is 1 is moved to state 2.
 */
package unnamed;

public class MailListener extends ChoiceList {
	private int mode;
	private int[] ids;
	private String[] names;
	private String[] labels;
	private int[] types;
	private int[] values;
	private int[] productIds;
	private String[] extras;
	private int[] levels;
	private int[] states;
	private AnimatedImage primarySource;
	private AnimatedImage secondarySource;

	public MailListener(String title, int mode) {
		gradientColors = getBarColors();
		setButtonLabel(null, title);
		this.mode = mode;
		refreshTitle();
	}

	public void removeOrUpdateItem(int itemId, int newState, int fullupdate) {
		// An id that is not found leaves the arrays and the rows untouched.
		int index = UiUtil.indexOfInt(itemId, ids);

		if (index < 0) return;

		// A zero third argument removes the entry from all nine arrays. Each copy takes the
		// elements before index, then shifts the rest left by one. For example, with 5 entries and
		// index 2, slots 0 and 1 are kept and old slots 3 and 4 become 2 and 3.
		if (fullupdate == 0) {
			int[] t;
			String[] st;
			t = ids;
			ids = new int[t.length - 1];
			if (index > 0) {
				System.arraycopy(t, 0, ids, 0, index);
			}
			if (ids.length - index > 0) {
				System.arraycopy(t, index + 1, ids, index, ids.length - index);
			}
			t = levels;
			levels = new int[t.length - 1];
			if (index > 0) {
				System.arraycopy(t, 0, levels, 0, index);
			}
			if (levels.length - index > 0) {
				System.arraycopy(t, index + 1, levels, index, levels.length - index);
			}
			st = names;
			names = new String[st.length - 1];
			if (index > 0) {
				System.arraycopy(st, 0, names, 0, index);
			}
			if (names.length - index > 0) {
				System.arraycopy(st, index + 1, names, index, names.length - index);
			}
			st = labels;
			labels = new String[st.length - 1];
			if (index > 0) {
				System.arraycopy(st, 0, labels, 0, index);
			}
			if (labels.length - index > 0) {
				System.arraycopy(st, index + 1, labels, index, labels.length - index);
			}
			t = types;
			types = new int[t.length - 1];
			if (index > 0) {
				System.arraycopy(t, 0, types, 0, index);
			}
			if (types.length - index > 0) {
				System.arraycopy(t, index + 1, types, index, types.length - index);
			}
			t = values;
			values = new int[t.length - 1];
			if (index > 0) {
				System.arraycopy(t, 0, values, 0, index);
			}
			if (values.length - index > 0) {
				System.arraycopy(t, index + 1, values, index, values.length - index);
			}
			t = productIds;
			productIds = new int[t.length - 1];
			if (index > 0) {
				System.arraycopy(t, 0, productIds, 0, index);
			}
			if (productIds.length - index > 0) {
				System.arraycopy(t, index + 1, productIds, index, productIds.length - index);
			}
			t = states;
			states = new int[t.length - 1];
			if (index > 0) {
				System.arraycopy(t, 0, states, 0, index);
			}
			if (states.length - index > 0) {
				System.arraycopy(t, index + 1, states, index, states.length - index);
			}
			st = extras;
			extras = new String[st.length - 1];
			if (index > 0) {
				System.arraycopy(st, 0, extras, 0, index);
			}
			if (extras.length - index > 0) {
				System.arraycopy(st, index + 1, extras, index, extras.length - index);
			}
		} else {
			// A nonzero third argument updates the entry in place: newState goes into values and
			// the third argument into states.
			values[index] = newState;
			states[index] = fullupdate;
		}
		rebuildItems();
	}

	/**
	 * The item count is a 16-bit unsigned prefix, followed per entry by an int id, a type byte, an
	 * int level and two strings.
	 */
	public void readItems(int proto, ByteReader parser, AnimatedImage img) {
		secondarySource = img;
		int len = parser.readUnsignedShort();
		ids = new int[len];
		types = new int[len];
		levels = new int[len];
		names = new String[len];
		labels = new String[len];

		for (int i = 0; i < len; ++i) {
			ids[i] = parser.readInt();
			types[i] = parser.readUnsignedByte();
			levels[i] = parser.readInt();
			names[i] = parser.readString();
			labels[i] = parser.readString();
		}
		rebuildItems();
	}

	public void rebuildItems() {
		Widget[] items = new Widget[labels.length];
		// Rows span the list width minus gaps and margin, and every row takes the height of
		// secondarySource.
		int width = this.width - 2 * gap - getScrollBarOffset();
		int h = secondarySource.getHeight2();

		for (int i = 0; i < labels.length; ++i) {
			if (mode == 4) {
				items[i] = createIconTextItem(primarySource, new RichTextLabel(labels[i]), width, h);
			} else {
				// In mode 2 or 3, an entry whose state is below 2 gets the primary icon. Without a
				// states array, entries always get the secondary icon.
				AnimatedImage icon = (this.states != null && this.states[i] < 2 && (mode == 3 || mode == 2)) ? primarySource : secondarySource;
				items[i] = createIconTextItem(icon, new RichTextLabel(labels[i]), width, h);
			}
		}

		setItems(0, items);
		refreshTitle();
	}

	public void readItemsWithSources(int proto, ByteReader parser, AnimatedImage primarySource, AnimatedImage secondarySource) {
		this.primarySource = primarySource;
		this.secondarySource = secondarySource;
		int len = parser.readUnsignedShort();
		ids = new int[len];
		levels = new int[len];
		types = new int[len];
		states = new int[len];
		values = new int[len];
		productIds = new int[len];
		names = new String[len];
		labels = new String[len];
		extras = new String[len];

		for (int i = 0; i < len; ++i) {
			ids[i] = parser.readInt();
			levels[i] = parser.readInt();
			types[i] = parser.readUnsignedByte();
			states[i] = parser.readUnsignedByte();
			values[i] = parser.readUnsignedShort();
			productIds[i] = parser.readUnsignedByte();
			names[i] = parser.readString();
			labels[i] = parser.readString();
			extras[i] = parser.readString();
			// Each record ends with an unsigned short that is read and discarded to stay aligned.
			// The mode byte follows the last record.
			parser.readUnsignedShort();
		}
		mode = parser.readUnsignedByte();
		rebuildItems();
	}

	public void refreshTitle() {
		if (labels != null && labels.length > 0) {
			// The OK button appears only when there is at least one entry.
			setButtons(getOkButton(), getBackButton());
		} else {
			setButtons(null, getBackButton());
		}
	}

	public boolean dispatchCommand(Object cmd, Widget widget) {
		if (super.dispatchCommand(cmd, widget)) {
			// Leaving through a return command also sends a ping.
			if (isReturnCommand(cmd)) {
				PacketHandler.sendPing();
			}
			return true;
		} else if (getFocusedChild() == cmd) {
			ProgressPanel.create("正在獲取資訊...");
			// The cursor's x position is the list index. The request pairs that entry's id with
			// the current mode, and the reply arrives as 262405.
			PacketHandler.sendValuePair(ids[getFocusIndex()], mode);
			return false;
		} else {
			return false;
		}
	}

	// 封包經 Widget.dispatchAction 分發，轉給 handlePacket 處理
	public boolean dispatchAction(int proto, ByteReader parser) {
		return handlePacket(proto, parser);
	}

	public boolean handlePacket(int proto, ByteReader parser) {
		switch (proto) {
			case 0:
				// The subprotocol is read as a 24-bit value, and 4 bytes are skipped before the
				// success flag.
				int subprotocol = parser.readUInt24();
				parser.skip(4);
				int success = parser.readUnsignedByte();
				String text = parser.readString();

				if (text == null) {
					text = "";
				}
				// Only subprotocol 262404 is consumed here. Any other value rewinds the reader to
				// its mark so super.dispatchAction reads the packet from there.
				if (subprotocol == 262404) {
					if (success == 1) {
						ScreenHost.setScreen(this);
						DialogPanel.show(null, text);
					}
					return true;
				}
				parser.resetToMark();
				break;

			case 262405:
				int cursor = getFocusIndex();
				String mailTitle = ((TextButton) content).getText();
				MessageScreen screen2 = null;

				// An existing MessageScreen on top is reset in place. Otherwise a new one is built
				// with this list as its back target. Arrays that readItems left unset are replaced
				// by 0 or null.
				if (ScreenHost.getTopScreen() instanceof MessageScreen) {
					screen2 = (MessageScreen) ScreenHost.getTopScreen();
					screen2.setup(mailTitle, mode, ids[cursor], values != null ? values[cursor] : 0, levels != null ? levels[cursor] : 0, this.states != null ? this.states[cursor] : 0);
				} else {
					screen2 = new MessageScreen(mailTitle, mode, ids[cursor], values != null ? values[cursor] : 0, levels != null ? levels[cursor] : 0, this.states != null ? this.states[cursor] : 0);
					screen2.setBackComponent(this);
				}
				screen2.showMessage(proto, parser, names[cursor], extras != null ? extras[cursor] : null, levels != null ? levels[cursor] : 0);

				// Outside mode 4, an entry in state 1 is set to state 2. The nonzero value makes
				// removeOrUpdateItem update the entry rather than remove it, and its row is
				// rebuilt.
				if (mode != 4 && this.states != null && this.states[cursor] == 1) {
					this.states[cursor] = 2;
					removeOrUpdateItem(ids[cursor], values[cursor], this.states[cursor]);
				}
				ScreenHost.setScreen(screen2);
				return true;
		}
		return super.dispatchAction(proto, parser);
	}

}
