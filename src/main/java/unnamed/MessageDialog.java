/*
 * Provides one command-bar screen that hosts a text editor for several kinds of outgoing message,
 * chosen by mode: 0 broadcast, 1 group message, 2 message to an entered id, 3 VIP gift, 4 friend
 * request, 5 chat line. Each static open method builds the dialog, lays out the editor (plus an id
 * prompt and field for modes 2 and 3) and makes it the current screen. onChildSelected swaps the
 * left command as the editor gains text, and dispatchCommand sends according to mode. In mode 3,
 * send looks up the entered id, dispatchAction takes the reply and showConfirm asks before buying.
 */
package unnamed;

public class MessageDialog extends CommandBar
{
	private TextButton sendButton;
	private TextButton confirmButton;
	/**
	 * Mode is set by the opener and selects the branch in dispatchCommand.
	 */
	private int mode;
	/**
	 * These static fields are shared by every dialog: the last looked-up name, the id from the
	 * last lookup reply, and the broadcast price that mode 0 sends.
	 */
	public static String lastInput;
	public static int selectedId;
	/**
	 * Group id, used by mode 1 only.
	 */
	private int itemId;

	private TextField2 inputField;
	private MetaTextEditor form;

	public static int price;

	/**
	 * Chat-only left command whose text is the chat target; mode 5 forwards that text.
	 */
	private TextButton targetLabel;

	public MessageDialog(int type)
	{
		sendButton = new TextButton(null, "發送");
		targetLabel = null;
		confirmButton = new TextButton(null, "確定");
		okButton = null;
		cancelButton = null;
		gradientColors = CommandBar.getBarColors();
		mode = type;
		setButtons(confirmButton, getBackButton());
	}

	public String getText()
	{
		return form.getText();
	}

	public void onChildSelected(Widget widget)
	{
		// Meta tags are stripped before the emptiness test, so markup alone counts as empty and
		// keeps the confirm command.
		if(widget == form)
		{
			String s = RichTextLabel.stripMeta(form.getText());
			if(s != null && s.length() > 0)
			{
				if(mode == 5)
					setButtons(targetLabel, rightItem);
				else
					setButtons(sendButton, rightItem);
			} else
			{
				setButtons(confirmButton, rightItem);
			}
		}
	}

	public static void openBroadcast()
	{
		// Price example: a looked-up 45 with settings slot 5 equal to 1 becomes 45*8/10 = 36 by
		// integer division.
		price = ShopScreen.lookupShopCode(781);
		if(AppController.settings.getInt(5) == 1)
			price = price * 8 / 10;
		// No dialog opens without a positive price, because mode 0 sends this value.
		if(price <= 0)
		{
			DialogPanel.showMessage("無價格資訊!");
			return;
		}
		String title = "發佈閃報";
		String hint = "輸入您要發佈的內容";
		String description = "1.只有" + 2 + "級以上玩家可發送閃報\n2.每條閃報" + price + "蛙幣";
		MessageDialog messagedialog = new MessageDialog(0);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, title);
		messagedialog.form = new MetaTextEditor(16, title, hint, description, null, 30);
		messagedialog.form.setParent(messagedialog);
		messagedialog.form.setPosition(messagedialog.innerX, messagedialog.innerY);
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
	}

	public static void openGroupMessage(int group, String description, int groupPrice)
	{
		String title = "群發信息";
		String hint = "編輯內容";
		MessageDialog messagedialog = new MessageDialog(1);
		// The group price in int slot 3 and the group id in itemId are what mode 1 sends.
		messagedialog.setInt(3, groupPrice);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, title);
		messagedialog.itemId = group;
		messagedialog.form = new MetaTextEditor(16, title, hint, description, null, 100);
		messagedialog.form.setParent(messagedialog);
		messagedialog.form.setPosition(messagedialog.innerX, messagedialog.innerY);
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
	}

	private RichTextLabel createIdPrompt()
	{
		RichTextLabel richtextlabel = new RichTextLabel();
		richtextlabel.setText("請輸入對方蛙號:");
		richtextlabel.selectable = false;
		richtextlabel.color = 0;
		richtextlabel.setPosition(innerX, innerY);
		return richtextlabel;
	}

	private TextField2 createIdField(RichTextLabel prompt, int peerId)
	{
		// The field is kept in inputField, which modes 2 and 3 and the lookup reply read back.
		inputField = new InputField("", 9, 2);
		inputField.setInput("請輸入對方蛙號:", 9, 2);
		inputField.setBackgroundColor(14874877);
		inputField.borderColor = 1991578;
		inputField.width = prompt.getHeight2();
		// Height is the primary font height plus vertical padding on both sides.
		inputField.setSize(innerWidth * 2 / 3, shared.getPrimaryHeight() + 2 * ((TextField2) (inputField)).paddingY);
		inputField.setCursorOn(true);
		// The id is prefilled only when positive; 0 leaves the field empty.
		if(peerId > 0)
			inputField.setTextWrapped((new StringBuffer()).append(peerId).append("").toString(), false);
		inputField.setPosition(innerX, prompt.getY() + prompt.getHeight2());
		return inputField;
	}

	public static void openAskId(String title, int peerId)
	{
		MessageDialog messagedialog = new MessageDialog(2);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, title);
		RichTextLabel richtextlabel = messagedialog.createIdPrompt();
		TextField2 textfield2 = messagedialog.createIdField(richtextlabel, peerId);
		messagedialog.form = new MetaTextEditor(16, title, "編輯內容", null, null, 100);
		messagedialog.form.setParent(messagedialog);
		// The editor takes the height left below the prompt and field; for example, innerHeight
		// 200, a 16-pixel prompt, a 20-pixel field and padding 4 leave 160. It starts two pixels
		// under the field.
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight - richtextlabel.getHeight2() - textfield2.getHeight2() - messagedialog.paddingY);
		messagedialog.form.setPosition(messagedialog.innerX, textfield2.getY() + textfield2.getHeight2() + 2);
		messagedialog.addChild(richtextlabel);
		messagedialog.addChild(textfield2);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
	}

	public static MessageDialog openChat(String target, String text)
	{
		String title = (new StringBuffer()).append(target).append("聊天語").toString();
		String hint = "請輸入";
		// Existing text switches the hint to the edit wording and is preloaded into the editor.
		if(text != null)
			hint = "請修改";
		MessageDialog messagedialog = new MessageDialog(5);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, title);
		// In mode 5 this button replaces the send command once text is entered.
		messagedialog.targetLabel = new TextButton(null, target);
		messagedialog.form = new MetaTextEditor(16, title, hint, null, text, 30);
		messagedialog.form.setParent(messagedialog);
		messagedialog.form.setPosition(messagedialog.innerX, messagedialog.innerY);
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight - messagedialog.paddingY);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
		return messagedialog;
	}

	public static void openGiftDialog(Widget screen)
	{
		String title = "贈送VIP";
		String hint = "編輯贈送附言";
		MessageDialog screen2 = new MessageDialog(3);
		// Object slot 0 holds the screen whose own object slot 0 is the item name; showConfirm and
		// the mode 3 purchase both read it.
		screen2.setObject(0, screen);
		screen2.setBackComponent(AppController.getTopScreen());
		screen2.setButtonLabel((AnimatedImage) null, title);
		RichTextLabel richtextlabel = screen2.createIdPrompt();
		TextField2 inputf = screen2.createIdField(richtextlabel, 0);
		screen2.form = new MetaTextEditor(16, title, hint, (String) null, (String) null, 30);
		screen2.form.setParent(screen2);
		screen2.form.setSize(screen2.innerWidth, (screen2.innerHeight - richtextlabel.getHeight2()) - inputf.getHeight2() - screen2.paddingY);
		screen2.form.setPosition(screen2.innerX, inputf.getY() + inputf.getHeight2() + 2);
		screen2.addChild(richtextlabel);
		screen2.addChild(inputf);
		screen2.addChild(screen2.form);
		AppController.setScreen(screen2);
	}

	public void showConfirm(String recipient)
	{
		// The field is expected to hold a number here, since only a lookup reply matching that
		// same id leads to this call.
		int peerId = Integer.parseInt(inputField.getText());
		String itemName = (String)((Widget)getObject(0)).getObject(0);
		int shopIndex = ShopScreen.findShopIndex(itemName);
		int color = shared.getColor(shopIndex);
		String message;
		// Names containing the monthly-plan marker use the order-for wording, others the give-to
		// wording. Meta tags colour the item by its shop index and the recipient in 0xff.
		if(itemName.indexOf("包月") == -1)
			message = (new StringBuffer()).append("您確定要將[meta fontColor=\"").append(color).append("\" /]").append(itemName).append("[meta fontColor=\"0x0\" /]贈送給[meta fontColor=\"0xff\" /]").append(recipient).append("(").append(peerId).append(")[meta fontColor=\"0x0\" /]嗎？").toString();
		else
			message = (new StringBuffer()).append("您確定要為[meta fontColor=\"0xff\" /]").append(recipient).append("(").append(peerId).append(")[meta fontColor=\"0x0\" /]訂購[meta fontColor=\"").append(color).append("\" /]").append(itemName).append("[meta fontColor=\"0x0\" /]嗎？").toString();
		DialogPanel dialogpanel = new DialogPanel("提示", this, null);
		dialogpanel.createTextArea(message);
		okButton = new TextButton("確定");
		cancelButton = new TextButton("取消");
		// The ok button carries the editor text in object slot 1 and the peer id in int slot 2,
		// which the mode 3 branch reads on purchase.
		okButton.setObject(1, form.getText());
		okButton.setInt(2, peerId);
		dialogpanel.setButtons(okButton, cancelButton);
		dialogpanel.attachToCurrent();
	}

	public static void openAddFriend(int peerId)
	{
		String title = "加為好友";
		String hint = "編輯附言";
		String description = (new StringBuffer()).append("對方蛙號：").append(peerId).toString();
		MessageDialog messagedialog = new MessageDialog(4);
		messagedialog.setInt(0, peerId);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, title);
		messagedialog.form = new MetaTextEditor(16, title, hint, description, null, 30);
		messagedialog.form.setParent(messagedialog);
		messagedialog.form.setPosition(messagedialog.innerX, messagedialog.innerY);
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
	}

	public boolean dispatchCommand(Object obj, Widget widget)
	{
		if(super.dispatchCommand(obj, widget))
			return true;
		if(confirmButton == obj)
		{
			// Confirm commits the focused id field by re-setting its text, or otherwise commits
			// the editor; it never sends.
			if(inputField != null && widget.getFocusedChild() == inputField)
				inputField.setText(inputField.getText());
			else
				form.commitInput();
			return true;
		}
		switch(mode)
		{
		case 0: // '\0'
			// The level check enforces the level-2 rule given in the description, and a failure
			// stops here.
			if(!AppController.checkLevel(2, "提示", (new StringBuffer()).append("您的級別不夠，無法發送閃報!(").append(2).append("級以上玩家可發送閃報)").toString()))
				return true;
			DialogPanel.showTimed(1000, "正在發送中...");
			// The screen switches to the canvas before sending, and the editor is cleared
			// afterwards.
			AppController.setScreen(ScreenHost.canvas);
			PacketHandler.sendStringRecord(form.getText().trim(), 0, 0, price, form.getFontStyle());
			form.clearInput();
			return true;

		case 1: // '\001'
			DialogPanel.showTimed(1000, "正在發送中...");
			PacketHandler.sendNamedEntry(itemId, 1, form.getText().trim(), getInt(3), form.getFontStyle());
			form.clearInput();
			return true;

		case 2: // '\002'
			// With the id field focused, the command only commits the field.
			if(widget.getFocusedChild() == inputField)
			{
				inputField.setText(inputField.getText());
				return true;
			}
			if(inputField.getText() == null || inputField.getText().length() <= 0)
			{
				DialogPanel.showMessage("請輸入對方蛙號");
				return true;
			}
			DialogPanel.showTimed(1000, "正在發送中...");
			PacketHandler.sendNamedEntry(Integer.parseInt(inputField.getText()), 1, form.getText().trim(), 0, form.getFontStyle());
			form.clearInput();
			return true;

		case 5: // '\005'
			// Chat detaches the screen that opened the dialog and hands it the pressed button's
			// text.
			widget = getBackComponent();
			clearBackComponent();
			return widget.dispatchCommand(((TextButton)obj).getText(), this);

		case 3: // '\003'
			if(inputField.getText() == null || inputField.getText().length() <= 0)
			{
				DialogPanel.showMessage("請輸入對方蛙號");
				return true;
			}
			// The send command starts an id lookup behind a wait dialog; dispatchAction handles
			// the reply.
			if(sendButton == obj)
			{
				int i = Integer.parseInt(inputField.getText());
				AppController.showWaitDialog((String)null);
				PacketHandler.sendPair(i, 0);
				return true;
			}
			if(okButton == obj)
			{
				Widget widget1 = (Widget)getObject(0);
				// The purchase runs only when a gift screen was stored; the peer id and text come
				// from the ok button set up by showConfirm.
				if(widget1 != null)
				{
					ShopScreen.sendBuyFromPanel(widget1, 2, okButton.getInt(2), 1, (String)okButton.getObject(1));
					clearBackComponent();
				}
			}
			return true;

		case 4: // '\004'
			DialogPanel.showTimed(1000, "正在發送中...");
			// Sends from the player's id in settings slot 0 to the id that openAddFriend stored in
			// int slot 0.
			FriendPanel.sendFriendRequest(AppController.settings.getInt(0), getInt(0), 0, 1, 1, form.getText());
			form.clearInput();
			clearBackComponent();
			return true;
		}
		return false;
	}

	public boolean dispatchAction(int i, ByteReader bytereader)
	{
		switch(i)
		{
		case 65794:
			selectedId = bytereader.readInt();
			// A reply for an id other than the one in the field falls through to the base class.
			if(selectedId == Integer.parseInt(inputField.getText()))
			{
				// A byte and an int are skipped before the name, which becomes the recipient shown
				// in the confirmation.
				bytereader.readUnsignedByte();
				bytereader.readInt();
				lastInput = bytereader.readString();
				showConfirm(lastInput);
				AppController.hideWaitDialog();
				return true;
			}
			break;

		case 0: // '\0'
			// A 24-bit value of 0x10101 shows the id-not-found message and ends the wait; any
			// other value goes to the base class.
			if(bytereader.readUInt24() == 0x10101)
			{
				DialogPanel.showMessage("抱歉，您輸入的蛙號不存在，請確認後重新輸入。");
				AppController.hideWaitDialog();
				return true;
			}
			break;
		}
		return super.dispatchAction(i, bytereader);
	}

	/**
	 * Created for each confirmation by showConfirm and cleared by the constructor.
	 */
	private TextButton okButton;
	private TextButton cancelButton;
}
