package unnamed;

public class MessageDialog extends CommandBar
{
	private TextButton sendButton;
	private TextButton confirmButton;
	private int mode;
	public static String lastInput;
	public static int selectedId;
	private int itemId;

	private TextField2 inputField;
	private MetaTextEditor form;

	public static int price;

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
		price = ShopScreen.lookupShopCode(781);
		if(AppController.settings.getInt(5) == 1)
			price = price * 8 / 10;
		if(price <= 0)
		{
			DialogPanel.showMessage("無價格資訊!");
			return;
		}
		String s = "發佈閃報";
		String s1 = "輸入您要發佈的內容";
		String s2 = "1.只有" + 2 + "級以上玩家可發送閃報\n2.每條閃報" + price + "蛙幣";
		MessageDialog messagedialog = new MessageDialog(0);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, s);
		messagedialog.form = new MetaTextEditor(16, s, s1, s2, null, 30);
		messagedialog.form.setParent(messagedialog);
		messagedialog.form.setPosition(messagedialog.innerX, messagedialog.innerY);
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
	}

	public static void openGroupMessage(int i, String s, int j)
	{
		String s1 = "群發信息";
		String s2 = "編輯內容";
		MessageDialog messagedialog = new MessageDialog(1);
		messagedialog.setInt(3, j);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, s1);
		messagedialog.itemId = i;
		messagedialog.form = new MetaTextEditor(16, s1, s2, s, null, 100);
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

	private TextField2 createIdField(RichTextLabel richtextlabel, int i)
	{
		inputField = new InputField("", 9, 2);
		inputField.setInput("請輸入對方蛙號:", 9, 2);
		inputField.setBackgroundColor(14874877);
		inputField.borderColor = 1991578;
		inputField.width = richtextlabel.getHeight2();
		inputField.setSize(innerWidth * 2 / 3, shared.getPrimaryHeight() + 2 * ((TextField2) (inputField)).paddingY);
		inputField.setCursorOn(true);
		if(i > 0)
			inputField.setTextWrapped((new StringBuffer()).append(i).append("").toString(), false);
		inputField.setPosition(innerX, richtextlabel.getY() + richtextlabel.getHeight2());
		return inputField;
	}

	public static void openAskId(String s, int i)
	{
		MessageDialog messagedialog = new MessageDialog(2);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, s);
		RichTextLabel richtextlabel = messagedialog.createIdPrompt();
		TextField2 textfield2 = messagedialog.createIdField(richtextlabel, i);
		messagedialog.form = new MetaTextEditor(16, s, "編輯內容", null, null, 100);
		messagedialog.form.setParent(messagedialog);
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight - richtextlabel.getHeight2() - textfield2.getHeight2() - messagedialog.paddingY);
		messagedialog.form.setPosition(messagedialog.innerX, textfield2.getY() + textfield2.getHeight2() + 2);
		messagedialog.addChild(richtextlabel);
		messagedialog.addChild(textfield2);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
	}

	public static MessageDialog openChat(String s, String s1)
	{
		String s2 = (new StringBuffer()).append(s).append("聊天語").toString();
		String s3 = "請輸入";
		if(s1 != null)
			s3 = "請修改";
		MessageDialog messagedialog = new MessageDialog(5);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, s2);
		messagedialog.targetLabel = new TextButton(null, s);
		messagedialog.form = new MetaTextEditor(16, s2, s3, null, s1, 30);
		messagedialog.form.setParent(messagedialog);
		messagedialog.form.setPosition(messagedialog.innerX, messagedialog.innerY);
		messagedialog.form.setSize(messagedialog.innerWidth, messagedialog.innerHeight - messagedialog.paddingY);
		messagedialog.addChild(messagedialog.form);
		AppController.setScreen(messagedialog);
		return messagedialog;
	}

	public static void openGiftDialog(Widget screen)
	{
		String s = "贈送VIP";
		String s1 = "編輯贈送附言";
		MessageDialog screen2 = new MessageDialog(3);
		screen2.setObject(0, screen);
		screen2.setBackComponent(AppController.getTopScreen());
		screen2.setButtonLabel((AnimatedImage) null, s);
		RichTextLabel richtextlabel = screen2.createIdPrompt();
		TextField2 inputf = screen2.createIdField(richtextlabel, 0);
		screen2.form = new MetaTextEditor(16, s, s1, (String) null, (String) null, 30);
		screen2.form.setParent(screen2);
		screen2.form.setSize(screen2.innerWidth, (screen2.innerHeight - richtextlabel.getHeight2()) - inputf.getHeight2() - screen2.paddingY);
		screen2.form.setPosition(screen2.innerX, inputf.getY() + inputf.getHeight2() + 2);
		screen2.addChild(richtextlabel);
		screen2.addChild(inputf);
		screen2.addChild(screen2.form);
		AppController.setScreen(screen2);
	}

	public void showConfirm(String s)
	{
		int i = Integer.parseInt(inputField.getText());
		String s1 = (String)((Widget)getObject(0)).getObject(0);
		int j = ShopScreen.findShopIndex(s1);
		int k = shared.getColor(j);
		String s2;
		if(s1.indexOf("包月") == -1)
			s2 = (new StringBuffer()).append("您確定要將[meta fontColor=\"").append(k).append("\" /]").append(s1).append("[meta fontColor=\"0x0\" /]贈送給[meta fontColor=\"0xff\" /]").append(s).append("(").append(i).append(")[meta fontColor=\"0x0\" /]嗎？").toString();
		else
			s2 = (new StringBuffer()).append("您確定要為[meta fontColor=\"0xff\" /]").append(s).append("(").append(i).append(")[meta fontColor=\"0x0\" /]訂購[meta fontColor=\"").append(k).append("\" /]").append(s1).append("[meta fontColor=\"0x0\" /]嗎？").toString();
		DialogPanel dialogpanel = new DialogPanel("提示", this, null);
		dialogpanel.createTextArea(s2);
		okButton = new TextButton("確定");
		cancelButton = new TextButton("取消");
		okButton.setObject(1, form.getText());
		okButton.setInt(2, i);
		dialogpanel.setButtons(okButton, cancelButton);
		dialogpanel.attachToCurrent();
	}

	public static void openAddFriend(int i)
	{
		String s = "加為好友";
		String s1 = "編輯附言";
		String s2 = (new StringBuffer()).append("對方蛙號：").append(i).toString();
		MessageDialog messagedialog = new MessageDialog(4);
		messagedialog.setInt(0, i);
		messagedialog.setBackComponent(AppController.getTopScreen());
		messagedialog.setButtonLabel((AnimatedImage)null, s);
		messagedialog.form = new MetaTextEditor(16, s, s1, s2, null, 30);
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
			if(inputField != null && widget.getFocusedChild() == inputField)
				inputField.setText(inputField.getText());
			else
				form.commitInput();
			return true;
		}
		switch(mode)
		{
		case 0: // '\0'
			if(!AppController.checkLevel(2, "提示", (new StringBuffer()).append("您的級別不夠，無法發送閃報!(").append(2).append("級以上玩家可發送閃報)").toString()))
				return true;
			DialogPanel.showTimed(1000, "正在發送中...");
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
			widget = getBackComponent();
			clearBackComponent();
			return widget.dispatchCommand(((TextButton)obj).getText(), this);

		case 3: // '\003'
			if(inputField.getText() == null || inputField.getText().length() <= 0)
			{
				DialogPanel.showMessage("請輸入對方蛙號");
				return true;
			}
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
				if(widget1 != null)
				{
					ShopScreen.sendBuyFromPanel(widget1, 2, okButton.getInt(2), 1, (String)okButton.getObject(1));
					clearBackComponent();
				}
			}
			return true;

		case 4: // '\004'
			DialogPanel.showTimed(1000, "正在發送中...");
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
			if(selectedId == Integer.parseInt(inputField.getText()))
			{
				bytereader.readUnsignedByte();
				bytereader.readInt();
				lastInput = bytereader.readString();
				showConfirm(lastInput);
				AppController.hideWaitDialog();
				return true;
			}
			break;

		case 0: // '\0'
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

	private TextButton okButton;
	private TextButton cancelButton;
}
