/*
 * A CommandBar screen that builds one of three message forms and hands the result to TradeScreen:
 * asking for an item, gifting preselected items, or gifting to a player entered by number. Each
 * form stacks a description, an optional count field and a message editor, then makes itself the
 * current screen. In the player form, pressing on the nickname label sends a lookup of the typed
 * number; dispatchAction fills in the nickname from the reply, and notifyFocusChange undoes the
 * lookup when the number changes. ready, pendingCount and playerName carry this lookup state
 * between those methods and dispatchCommand, which validates the count and number before calling
 * confirmGift or confirmRequest.
 */
package unnamed;

public class TradeForm extends CommandBar {
	private final TradeScreen server;
	private TextButton giveButton;
	private TextButton sendButton;
	private MetaTextEditor form;
	private InputField countInput;
	private RichTextLabel nameLabel;
	private InputField nameInput;
	/**
	 * True while a nickname lookup may be sent; cleared by a successful reply and set again when
	 * the number changes.
	 */
	private boolean ready;
	private int[] selectedIds;
	private String[] selectedNames;
	private int itemIndex;
	private String itemName;
	/**
	 * The number sent in the last lookup; 0 means none is pending or confirmed.
	 */
	private int pendingCount;
	/**
	 * Nickname from a successful lookup, passed on to confirmGift.
	 */
	private String playerName;

	/**
	 * Both buttons carry the same label but are distinct objects; dispatchCommand tells them apart
	 * by identity, giveButton serving the item form and sendButton the two gift forms.
	 */
	public TradeForm(Widget parent, TradeScreen server) {
		gradientColors = getBarColors();
		giveButton = new TextButton(null, "發送");
		sendButton = new TextButton(null, "發送");
		selectedIds = null;
		selectedNames = null;
		ready = true;
		this.server = server;
		setBackComponent(parent);
	}

	public void showItemForm(String title, int index, String name) {
		itemIndex = index;
		itemName = name;
		String hint = "编辑索要附言";
		setButtonLabel(null, title);
		setButtons(giveButton, getBackButton());

		RichTextLabel desc = new RichTextLabel();
		desc.setAlign(4);
		desc.layout(server.askFriendText(index, name), innerWidth, false);
		desc.selectable = false;
		desc.color = 0x000000;
		desc.setPosition(innerX, innerY);

		// hasCount is fixed to true, so this form always shows a count field.
		boolean hasCount = true;
		RichTextLabel countLabel = null;
		int countHeight = 0;
		int formY = desc.getY() + desc.getHeight2() + 2;
		if (hasCount) {
			countLabel = new RichTextLabel();
			countLabel.setText("请输入索要数量");
			countLabel.selectable = false;
			countLabel.color = 0x000000;
			countLabel.setPosition(innerX, desc.getY() + desc.getHeight2());

			countInput = new InputField("1", 3, 2);
			countInput.setInput("请输入索要数量", 3, 2);
			countInput.setBackgroundColor(0xe2f8fd);
			countInput.borderColor = 0x1e639a;
			countInput.setMinHeight(countLabel.getHeight2());
			countInput.setSize(innerWidth * 2 / 3, Theme.getPrimaryHeight() + 2 * countInput.paddingY);
			countInput.showBorder = true;
			countInput.setPosition(innerX, countLabel.getY() + countLabel.getHeight2());
			countHeight = countLabel.getHeight2() + countInput.getHeight2();
			formY = countInput.getY() + countInput.getHeight2() + 2;
		}
		
		form = new MetaTextEditor(16, title, hint, null, null, 100);
		form.setParent(this);
		// The editor gets the height left over, e.g. an inner height of 200 with a 40-pixel
		// description, padding of 4 and a 50-pixel count block leaves 106.
		form.setSize(innerWidth, innerHeight - desc.getHeight2() - paddingY - countHeight);
		form.setPosition(innerX, formY);
		addChild(desc);
		addChild(countLabel);
		addChild(countInput);
		addChild(form);
		
		AppController.setScreen(this);
	}

	public void showGiftForm(String title, int[] ids, String[] names, boolean hasPrice) {
		String hint = "編輯贈送附言";
		setButtonLabel(null, title);
		setButtons(sendButton, getBackButton());

		// A non-null id array lets the send check pass without a player number.
		selectedIds = ids;
		selectedNames = names;

		RichTextLabel desc = new RichTextLabel();
		desc.setAlign(4);
		desc.layout(server.giftText(ids, names), innerWidth, false);
		desc.selectable = false;
		desc.color = 0x000000;
		desc.setPosition(innerX, innerY);

		RichTextLabel countLabel = null;
		int countHeight = 0;
		int formY = desc.getY() + desc.getHeight2() + 2;
		// Without a price the count field is not added, and dispatchCommand then sends a count of
		// 1 unless countInput was already set.
		if (hasPrice) {
			countLabel = new RichTextLabel();
			countLabel.setText("请输入赠送数量");
			countLabel.selectable = false;
			countLabel.color = 0x000000;
			countLabel.setPosition(innerX, desc.getY() + desc.getHeight2());

			countInput = new InputField("1", 3, 2);
			countInput.setInput("请输入赠送数量", 3, 2);
			countInput.setBackgroundColor(0xe2f8fd);
			countInput.borderColor = 0x1e639a;
			countInput.setMinHeight(countLabel.getHeight2());
			countInput.setSize(innerWidth * 2 / 3, Theme.getPrimaryHeight() + 2 * countInput.paddingY);
			countInput.showBorder = true;
			countInput.setPosition(innerX, countLabel.getY() + countLabel.getHeight2());
			countHeight = countLabel.getHeight2() + countInput.getHeight2();
			formY = countInput.getY() + countInput.getHeight2() + 2;
		}
		
		form = new MetaTextEditor(16, title, hint, null, null, 100);
		form.setParent(this);
		form.setSize(innerWidth, innerHeight - desc.getHeight2() - paddingY - countHeight);
		form.setPosition(innerX, formY);
		addChild(desc);
		if (hasPrice) {
			addChild(countLabel);
			addChild(countInput);
		}
		addChild(form);

		AppController.setScreen(this);
	}

	public void showInquiryForm(String title, boolean hasPrice) {
		String hint = "編輯贈送附言";
		setButtonLabel(null, title);
		setButtons(sendButton, getBackButton());

		RichTextLabel desc = new RichTextLabel();
		desc.setText("請輸入對方蛙號:");
		desc.selectable = false;
		desc.color = 0x000000;
		desc.setPosition(innerX, innerY);

		nameInput = new InputField("", 9, 2);
		nameInput.setInput("請輸入對方蛙號:", 9, 2);
		nameInput.setBackgroundColor(0xe2f8fd);
		nameInput.borderColor = 0x1e639a;
		nameInput.setMinHeight(desc.getHeight2());
		nameInput.setSize(innerWidth * 2 / 3, Theme.getPrimaryHeight() + 2 * nameInput.paddingY);
		nameInput.showBorder = true;
		nameInput.setPosition(innerX, desc.getY() + desc.getHeight2());

		// The label stays grey with a placeholder until a lookup succeeds, and it is left
		// selectable so handleKey can act when it has focus.
		nameLabel = new RichTextLabel("查询昵称");
		nameLabel.textColor = 0x808080;
		nameLabel.highlightColor = 0;
		nameLabel.focusFillColor = 0xffed00;
		nameLabel.setPosition(innerX, nameInput.getY() + nameInput.getHeight2());

		RichTextLabel countLabel = null;
		int countHeight = 0;
		int formY = nameLabel.getY() + nameLabel.getHeight2() + 2;
		if (hasPrice) {
			countLabel = new RichTextLabel();
			countLabel.setText("请输入赠送数量");
			countLabel.selectable = false;
			countLabel.color = 0x000000;
			countLabel.setPosition(innerX, nameLabel.getY() + nameLabel.getHeight2());

			countInput = new InputField("1", 3, 2);
			countInput.setInput("请输入赠送数量", 3, 2);
			countInput.setBackgroundColor(0xe2f8fd);
			countInput.borderColor = 0x1e639a;
			countInput.setMinHeight(countLabel.getHeight2());
			countInput.setSize(innerWidth * 2 / 3, Theme.getPrimaryHeight() + 2 * countInput.paddingY);
			countInput.showBorder = true;
			countInput.setPosition(innerX, countLabel.getY() + countLabel.getHeight2());
			countHeight = countLabel.getHeight2() + countInput.getHeight2();
			formY = countInput.getY() + countInput.getHeight2() + 2;
		}
		
		form = new MetaTextEditor(16, title, hint, null, null, 100);
		form.setParent(this);
		// The name row and nickname label are subtracted along with the description, so the editor
		// fits below them.
		form.setSize(innerWidth, innerHeight - desc.getHeight2() - nameInput.getHeight2() - nameLabel.getHeight2() - paddingY - countHeight);
		form.setPosition(innerX, formY);
		addChild(desc);
		addChild(nameInput);
		addChild(nameLabel);
		if (hasPrice) {
			addChild(countLabel);
			addChild(countInput);
		}
		addChild(form);

		AppController.setScreen(this);
	}

	/**
	 * Handles the reply to the nickname lookup that handleKey sends; a reply without the 0x010101
	 * marker is rewound and passed to the parent class.
	 */
	public boolean dispatchAction(int code, ByteReader in) {
		switch (code) {
		case 0:
			int mark = in.readUInt24();
			if (mark == 0x010101) {
				AppController.hideWaitDialog();
				// After the marker come 4 skipped bytes, a result byte, a string and a trailing
				// short, read in that order.
				in.skip(4);
				int result = in.readUnsignedByte();
				String name = in.readString();
				if (name == null)
					name = "";
				in.readShort();
				// Result 0 means the string is the nickname, and clearing ready stops a second
				// lookup; any other result shows the string as a message if it is not empty.
				if (result == 0) {
					playerName = name;
					nameLabel.textColor = 0x000000;
					nameLabel.setText("玩家昵称：" + playerName);
					ready = false;
				} else if (name != null && name.length() > 0) {
					DialogPanel.showMessage(name);
				}
				return true;
			}
			in.resetToMark();
			break;

		default:
			break;
		}

		return super.dispatchAction(code, in);
	}

	/**
	 * Key code 8 is handled here only for the player form, since only it creates nameInput.
	 */
	public boolean handleKey(int key, int code) {
		if (code != 8 || nameInput == null)
			return super.handleKey(key, code);

		Widget c = getFocusedChild();
		int num = parseCount(nameInput.getText());
		// With the nickname label focused and a lookup allowed, a positive number is remembered in
		// pendingCount and sent, while 0 (an empty field) prompts for a number.
		if (ready && c == nameLabel && num > 0) {
			pendingCount = num;
			AppController.showWaitDialog((String) null);
			PacketHandler.sendPair(pendingCount, 20);
			return true;
		} else if (ready && c == nameLabel && num == 0) {
			DialogPanel.showMessage("请输入蛙号！");
			return true;
		}

		return super.handleKey(key, code);
	}

	/**
	 * The parent class sees the command first.
	 */
	public boolean dispatchCommand(Object cmd, Widget sender) {
		if (super.dispatchCommand(cmd, sender))
			return true;

		int mm_id = 0;
		// The player number is 0 when the form has no name field.
		if (nameInput != null)
			mm_id = parseCount(nameInput.getText());

		String msg = form.getText().trim();

		if (cmd == sendButton) {
			int num = 1;
			// An absent or empty count field counts as 1.
			if (countInput != null && countInput.getText() != null && countInput.getText().length() > 0) {
				num = Integer.parseInt(countInput.getText());
			}
			// A gift needs either preselected items or a non-zero player number.
			if (selectedIds == null && mm_id == 0) {
				DialogPanel.showMessage("请输入蛙号！");
				return true;
			}
			if (num <= 0) {
				DialogPanel.showMessage("数量不能为0！");
				return true;
			}
			// The back link is cleared before handing off, so the confirm call receives only the
			// collected values.
			clearBackComponent();
			server.confirmGift(num, mm_id, playerName, selectedIds, selectedNames, msg, form.getFontStyle());
			return true;
		} else if (cmd == giveButton) {
			int num = 1;
			if (countInput != null && countInput.getText() != null && countInput.getText().length() > 0) {
				num = Integer.parseInt(countInput.getText());
			}
			if (num <= 0) {
				DialogPanel.showMessage("数量不能为0！");
				return true;
			}
			clearBackComponent();
			server.confirmRequest(num, itemIndex, itemName, msg, form.getFontStyle());
			return true;
		}

		return false;
	}

	/**
	 * Returns 0 for null or empty text, otherwise the parsed integer.
	 */
	private int parseCount(String s) {
		if (s != null && s.length() > 0)
			return Integer.parseInt(s);
		return 0;
	}

	/**
	 * Runs only when focus reaches the name field or nickname label. If a lookup was made for a
	 * number other than the one now typed (e.g. 12345 looked up, then edited to 12346), the label
	 * returns to its grey placeholder and a new lookup is allowed; the same number keeps the
	 * nickname.
	 */
	public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
		if (newFocus == null || newFocus != nameInput && newFocus != nameLabel)
			return;
		int sessionId = parseCount(nameInput.getText());
		if (pendingCount != 0 && pendingCount != sessionId) {
			nameLabel.textColor = 0x000000;
			nameLabel.setText("查询昵称");
			nameLabel.textColor = 0x808080;
			nameLabel.highlightColor = 0;
			pendingCount = 0;
			playerName = null;
			ready = true;
		}
	}
}
