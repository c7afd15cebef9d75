/*
 * Shows the recharge offers of one order, lets the player step through its price tiers with the
 * left and right keys, and starts the payment path chosen by the current tier's type. The order is
 * an ItemList whose parallel arrays (types, names, tags, labels, ids and others) are all indexed
 * by rechargeOrder.version, the selected tier. openRecharge and showBalanceQuery build the screen;
 * showPrompt and layoutContent lay out heading, amount row and tip; dispatchCommand routes the
 * confirm button by type to a card form, an amount menu with a confirm dialog, a background URL
 * check, SMS sending, a phone number screen or a server request. Server replies arrive through
 * dispatchAction and RechargeCheckTask results through onChildSelected.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// 充值主界面
public class TopUpScreen extends ScrollableList
        implements CommandListener {

    /**
     * Left softkey; dispatchCommand treats it the same as picking the focused item of amountMenu.
     */
    private TextButton confirmCommand = new TextButton(null, "確定");
    /**
     * The selected tier is version; every lookup indexes the parallel arrays with it, so version
     * must stay within 0..count-1.
     */
    public ItemList rechargeOrder;
    private AnimatedImage leftArrow;
    private AnimatedImage rightArrow;
    private TableView optionList;
    private RichTextLabel titleText;
    private RichTextLabel messageText;
    /**
     * Height of the amount row (table or arrow, whichever is taller) plus 5, written by
     * layoutContent and used by showPrompt to place the tip below it.
     */
    private int contentOffset2;
    /**
     * Only built for type 8 orders and null otherwise, which dispatchCommand checks before reading
     * its focused child.
     */
    private ChoiceList amountMenu;
    /**
     * Command id for the type 8 confirmation dialog; dispatchCommand compares it with ==, so it
     * matches only this same String instance.
     */
    private final String confirmDelCommandId = "confirmDelCMD";
    /**
     * Static, so these phone values and the confirmed flag are shared by every TopUpScreen;
     * lastPhoneNumber pre-fills the phone field.
     */
    public static String savedPhoneNumber;
    public static String lastPhoneNumber;
    public static boolean phoneNumberConfirmed;
    private TextButton phoneOkCommand;
    /**
     * Created by createPhoneField; the phoneOkCommand branch reads it, so the phone screen must
     * have been shown before that command arrives.
     */
    private InputField phoneNumberField;
    /**
     * Native LCDUI form for card recharge; its three text fields are read in commandAction.
     */
    private Form rechargeForm;
    private TextField accountField;
    private TextField serialNumberField;
    private TextField cardPasswordField;

    public TopUpScreen() {
        phoneOkCommand = new TextButton(null, "確定");
        accountField = null;
        serialNumberField = null;
        cardPasswordField = null;
        gradientColors = getBarColors();
        setButtons(confirmCommand, getBackButton());

        // Both arrows share one two-frame image from comm.pak and differ only in the frame value
        // they are set to.
        if (leftArrow == null || rightArrow == null) {
            Image[] images = UiUtil.createImages(new int[]{
                21
            }, "comm.pak");
            leftArrow = new AnimatedImage();
            leftArrow.setImageFrames(images[0], 2);
            leftArrow.setFrameValue(0);
            rightArrow = new AnimatedImage();
            rightArrow.setImageFrames(images[0], 2);
            rightArrow.setFrameValue(131072);
        }
    }

    /**
     * With a login for recordId, sends a packet of the three header bytes, recordId, amount, uid
     * and key; otherwise starts a LoginSession with the same recordId and amount plus via, which
     * is only used on that path.
     */
    public static void sendRecord(int recordId, int amount, String via) {
        if (LoginSession.isLoggedIn(recordId)) {
            ByteWriter writer = new ByteWriter();
            writer.writeBytes(new byte[]{100, 1, 14});
            writer.writeInt(recordId);
            writer.writeInt(amount);
            writer.writeString(LoginSession.getUid(recordId));
            writer.writeString(LoginSession.getKey(recordId));
            PacketHandler.sendPacket(writer.toByteArray());
        } else {
            new LoginSession(AppController.getTopScreen()).init(7, recordId, amount, via);
        }
    }

    /**
     * Builds a balance screen with one tier of type 1700, so the confirm button reaches the 1700
     * case in dispatchCommand and requests the details; passing false keeps the arrows off.
     */
    public static void showBalanceQuery(int recordId) {
        TopUpScreen topUpScreen = new TopUpScreen();
        topUpScreen.setButtonLabel((AnimatedImage) null, "蛙幣帳戶查詢");
        topUpScreen.setBackComponent(AppController.getTopScreen());
        topUpScreen.rechargeOrder = new ItemList();
        topUpScreen.rechargeOrder.count = 1;
        topUpScreen.rechargeOrder.types = new int[1];
        topUpScreen.rechargeOrder.types[0] = 1700;
        // The record id as text fills the centered table cell; rechargeOrder must be set first
        // because layoutContent reads its type.
        topUpScreen.showPrompt(recordId + "", "您的蛙幣帳戶當前金額為：", "左鍵查看最近5筆主充值明細，右鍵返回。", false);
        AppController.setScreen(topUpScreen);
    }

    /**
     * Rebuilds the one-cell amount row for message and re-lays the tip; handleKey calls it after
     * each tier change, reusing the widgets showPrompt created, so showPrompt must have run once.
     */
    public void layoutContent(String message, String tip) {
        int itemWidth = shared.getPrimaryFont().stringWidth(message);
        // The cell is 6 pixels wider than the text.
        int itemWidths[] = {
            itemWidth + 6
        };
        MenuItem menuItem = new MenuItem(0, message, false);
        MenuItem menuItems[][] = new MenuItem[1][1];
        menuItems[0][0] = menuItem;
        optionList.setTable(itemWidths, null, menuItems);

        // Type 11 tiers get an extra string from the pak appended to their tip.
        if (rechargeOrder.types[rechargeOrder.version] == 11) {
            tip = tip + PakReader.loadString(32);
        }
        messageText.layout(tip, innerWidth - getScrollBarWidth(), true);

        // Centers table and arrows vertically on each other. Example: arrow 20 high, table 14 high
        // gives diff 3, so the table moves down 3, the arrows sit 3 above its top, and the row
        // takes 25. A taller table gives a negative diff, which moves the arrows down instead.
        int diff = (leftArrow.getHeight2() - optionList.getHeight2()) / 2;
        if (diff > 0) {
            optionList.setPosition((getWidth2() - getScrollBarOffset() - optionList.getWidth2()) / 2, innerY + titleText.getHeight2() + 5 + diff);
            contentOffset2 = leftArrow.getHeight2() + 5;
        } else {
            optionList.setPosition((getWidth2() - getScrollBarOffset() - optionList.getWidth2()) / 2, innerY + titleText.getHeight2() + 5);
            contentOffset2 = optionList.getHeight2() + 5;
        }
        // Arrows sit 3 pixels outside each side of the table.
        leftArrow.setPosition(optionList.getX() - 3 - leftArrow.getWidth2(), optionList.getY() - diff);
        rightArrow.setPosition(optionList.getX() + 3 + optionList.getWidth2(), optionList.getY() - diff);
    }

    /**
     * An empty order returns to parent with a not-found message naming
     * RechargeScreen.friendNumber; otherwise the layout is picked by the type of the first tier,
     * while the prompt text uses the tier at version.
     */
    public static void openRecharge(ItemList orderInfo, Widget parent) {
        if (orderInfo.count == 0) {
            ScreenHost.setScreen(parent);
            DialogPanel.showMessage("蛙號【" + RechargeScreen.friendNumber + "】不存在，請重新輸入後再試！");
        } else {
            TopUpScreen screen = new TopUpScreen();
            screen.setBackComponent(parent);
            screen.setButtonLabel((AnimatedImage) null, orderInfo.title);
            screen.rechargeOrder = orderInfo;

            int tier = 0;
            switch (orderInfo.types[tier]) {
                case 8: {
                    RichTextLabel prompt = new RichTextLabel();
                    prompt.setAlign(4);
                    String text = "請選擇要為【" + RechargeScreen.friendNumber + "】充值蛙幣數量";
                    prompt.layout(text, screen.innerWidth, false);
                    prompt.setPosition(screen.leftMargin, screen.innerY);
                    prompt.selectable = false;
                    prompt.color = 0;
                    screen.addChild(prompt);

                    // Items come from names; with the screen as next handler, a chosen item
                    // reaches dispatchCommand, where the focused child is accepted like the
                    // confirm button.
                    screen.amountMenu = screen.buildAmountMenu(orderInfo.names);
                    screen.amountMenu.setPosition(screen.leftMargin, prompt.getY() + prompt.getHeight2());
                    screen.amountMenu.setNextHandler(screen);
                    screen.addChild(screen.amountMenu);
                    ScreenHost.setScreen(screen);
                    break;
                }
                case 3:
                    screen.showPrompt(orderInfo.names[orderInfo.version], "請選擇正確的話費卡面額：", orderInfo.tags[orderInfo.version], true);
                    ScreenHost.setScreen(screen);
                    break;
                case 9:
                case 11:
                case 777:
                    screen.showPrompt(orderInfo.names[orderInfo.version], "左右按鍵選擇您想要的金額", orderInfo.tags[orderInfo.version], true);
                    ScreenHost.setScreen(screen);
                    break;
                default:
                    // Unlisted types still get the arrows, with an empty heading.
                    screen.showPrompt(orderInfo.names[orderInfo.version], "", orderInfo.tags[orderInfo.version], true);
                    ScreenHost.setScreen(screen);
                    break;
            }
        }
    }

    /**
     * One single-frame icon from comm.pak is shared by all items; the text width leaves room for
     * both margins, the scroll bar, the icon and 6 pixels.
     */
    private ChoiceList buildAmountMenu(String items[]) {
        ChoiceList choiceList = new ChoiceList();
        int index = 0;
        Image image = UiUtil.createImages(new int[]{
            54
        }, "comm.pak")[0];

        AnimatedImage animatedImage = new AnimatedImage();
        animatedImage.setImageFrames(image, 1);
        animatedImage.setFrameValue(0);

        Widget choiceItems[] = new Widget[items.length];

        int width = this.width - 2 * leftMargin - getScrollBarWidth() - animatedImage.getWidth2() - 6;
        for (int k = 0; k < items.length; k++) {
            choiceItems[k] = ChoiceList.createIconTextItem(animatedImage, new RichTextLabel(items[k]), width, index);
        }

        choiceList.setItems(0, choiceItems);
        return choiceList;
    }

    /**
     * clearChildren only decides whether the two arrows are added; existing children are not
     * removed.
     */
    public void showPrompt(String title, String message, String tip, boolean clearChildren) {
        // a second pass lays the content out again when it turned out to need scrolling
        for (int attempt = 0; attempt < 2; attempt++) {
            // Widgets are recreated on each pass, so only those of the last pass get added below.
            titleText = new RichTextLabel();
            titleText.setAlign(4);
            titleText.selectable = false;
            titleText.layout(message, innerWidth - getScrollBarWidth(), true);
            titleText.setPosition(leftMargin, innerY);

            optionList = new TableView(1);
            messageText = new RichTextLabel();
            layoutContent(title, tip);
            messageText.selectable = false;
            messageText.setAlign(4);
            messageText.setPosition(leftMargin, innerY + titleText.getHeight2() + contentOffset2 + 5);
            // Content ends at the bottom of the tip, and canScroll is judged against that length.
            setContentLength(messageText.getY() + messageText.getHeight2());
            if (!canScroll()) {
                break;
            }
        }

        // Added in visual order: heading, left arrow, amount row, right arrow, tip.
        addChild(titleText);
        if (clearChildren) {
            addChild(leftArrow);
        }
        addChild(optionList);
        if (clearChildren) {
            addChild(rightArrow);
        }
        addChild(messageText);
    }

    /**
     * Only request 0 is handled; after the status int the fixed-size fields and a string are read
     * past.
     */
    public boolean onResponse(int requestId, ByteReader reader) {
        if (requestId == 0) {
            int status = reader.readInt();
            reader.skip(4);
            reader.readShort();
            reader.readByte();
            reader.readString();
            // packet header 100, 1, 15
            if (status == 6553871) {
                // On the matching status the current tier's SMS batch is sent, the wait dialog
                // closes and the reply is consumed.
                startPayment();
                AppController.hideWaitDialog();
                return true;
            }
            // Other statuses rewind the reader to its mark so super.dispatchAction can read the
            // same bytes again.
            reader.resetToMark();
            return false;
        }
        return false;
    }

    // 伺服器回應經 dispatchAction 分發，交給 onResponse 處理
    public boolean dispatchAction(int id, ByteReader reader) {
        if (onResponse(id, reader)) {
            return true;
        }
        return super.dispatchAction(id, reader);
    }

    /**
     * Arrow keys act only when the current tier is of type 3, 9, 11 or 777; other types leave the
     * key unhandled.
     */
    public boolean handleKey(int keyCode, int action) {
        if (super.handleKey(keyCode, action)) {
            return true;
        }
        switch (action) {
            case 2: // left
                switch (rechargeOrder.types[rechargeOrder.version]) {
                    case 3:
                    case 9:
                    case 11:
                    case 777:
                        // Steps back with wrap-around: with count 3, version 0 becomes -1 and then
                        // 2.
                        rechargeOrder.version--;
                        if (rechargeOrder.version < 0) {
                            rechargeOrder.version = rechargeOrder.count - 1;
                        }
                        layoutContent(rechargeOrder.names[rechargeOrder.version], rechargeOrder.tags[rechargeOrder.version]);
                        return true;
                }
                return false;

            case 5: // right
                switch (rechargeOrder.types[rechargeOrder.version]) {
                    case 3:
                    case 9:
                    case 11:
                    case 777:
                        // Steps forward with wrap-around: with count 3, version 2 becomes 3 and
                        // then 0.
                        rechargeOrder.version++;
                        if (rechargeOrder.version > rechargeOrder.count - 1) {
                            rechargeOrder.version = 0;
                        }
                        layoutContent(rechargeOrder.names[rechargeOrder.version], rechargeOrder.tags[rechargeOrder.version]);
                        return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Returns an empty string for any type not listed; types 9 and 777 share one string.
     */
    public static String getTypeTitle(int type) {
        String title = "";
        switch (type) {
            case 3: // 话费充值
                title = PakReader.loadString(47);
                break;
            case 9:
            case 777:
                title = PakReader.loadString(48);
                break;
            case 11: // 短信充值
                title = PakReader.loadString(49);
                break;
            case 21:
                title = PakReader.loadString(40);
                break;
        }

        return title;
    }

    public void showTypeTip(String orderTitle) {
        // Shows the pak string for the current tier's type over the current screen.
        DialogPanel dialog = DialogPanel.showMessage(getTypeTitle(rechargeOrder.types[rechargeOrder.version]));
        dialog.attachTo(AppController.getCurrentScreen());
    }

    /**
     * Sends the SMS batch described by the current tier's labels, extras and levels; reached from
     * onResponse and from type 11 tiers without an http footer.
     */
    private void startPayment() {
        new SmsPurchase().sendSmsBatch(rechargeOrder.labels[rechargeOrder.version], rechargeOrder.extras[rechargeOrder.version], rechargeOrder.levels[rechargeOrder.version]);
    }

    public boolean dispatchCommand(Object command, Widget source) {
        // super gets the first chance at every command.
        if (super.dispatchCommand(command, source)) {
            return true;
        }

        int payType;
        if (command == confirmCommand || (amountMenu != null && command == amountMenu.getFocusedChild())) {
            payType = rechargeOrder.types[rechargeOrder.version];
            switch (payType) {
                case 3: { // 话费充值
                    rechargeForm = buildRechargeForm(rechargeOrder.title);
                    ScreenHost.setScreen(rechargeForm);
                    return true;
                }
                case 8: {
                    // Menu focus becomes the selected tier before its tag is shown for
                    // confirmation; confirming comes back as confirmDelCommandId below.
                    rechargeOrder.version = amountMenu.getFocusIndex();
                    DialogPanel dialog = new DialogPanel("付費提示", this, confirmDelCommandId);
                    dialog.createTextArea(rechargeOrder.tags[rechargeOrder.version]);
                    dialog.attachToCurrent();
                }
                return true;
                case 9: {
                    // For type 9 the tier carries the order: ids the record type, labels the
                    // status URL, names the amount as a decimal string, descriptions the card id
                    // and notes the friend number; Integer.parseInt throws if names is not
                    // numeric.
                    int orderType = rechargeOrder.ids[rechargeOrder.version];
                    String phoneNumber = rechargeOrder.labels[rechargeOrder.version];
                    int amount = Integer.parseInt(rechargeOrder.names[rechargeOrder.version]);
                    String cardId = rechargeOrder.descriptions[rechargeOrder.version];
                    String friendNumber = rechargeOrder.notes[rechargeOrder.version];
                    // A status URL with a friend number not yet saved starts the background check,
                    // whose result onChildSelected handles by saving the number and sending the
                    // record; otherwise the record goes out at once.
                    if (phoneNumber != null && !RechargeScreen.hasFriendNumber(friendNumber)) {
                        RechargeCheckTask rechargeCheckTask = new RechargeCheckTask(rechargeOrder.labels[rechargeOrder.version], this);
                        rechargeCheckTask.setInt(1, orderType);
                        rechargeCheckTask.setInt(2, amount);
                        rechargeCheckTask.setObject(3, cardId);
                        rechargeCheckTask.setObject(4, friendNumber);
                        // levels becomes the pause between polls.
                        rechargeCheckTask.setInt(5, rechargeOrder.levels[rechargeOrder.version]);
                        new Thread(rechargeCheckTask).start();
                    } else {
                        sendRecord(orderType, amount, cardId);
                    }
                    showTypeTip(rechargeOrder.title);
                }
                // Types 9 and 777 break out of the switch and so reach the return false after
                // acting.
                break;
                case 11: { // 短信充值
                    // An http footer means the phone path: a confirmed saved number goes straight
                    // to the server, an unconfirmed saved one opens the phone screen, and with
                    // none the footer URL is pinged first.
                    if (rechargeOrder.footer != null && rechargeOrder.footer.startsWith("http")) {
                        if (phoneNumberConfirmed && savedPhoneNumber != null) {
                            AppController.showWaitDialog((String) null);
                            PacketHandler.sendPhoneRequest(savedPhoneNumber, rechargeOrder.notes[rechargeOrder.version], rechargeOrder.levels[rechargeOrder.version]);
                        } else if (savedPhoneNumber != null) {
                            showSmsRecharge();
                        } else if (rechargeOrder.footer != null && rechargeOrder.footer.startsWith("http")) {
                            AppController.showWaitDialog((String) null);
                            new SmsPurchase().startPing(rechargeOrder.footer, this);
                        }
                    } else {
                        startPayment();
                    }
                }
                return true;
                case 21: {
                    new SmsPurchase().sendSmsList(rechargeOrder.extras[rechargeOrder.version], rechargeOrder.levels[rechargeOrder.version]);
                }
                return true;
                case 777: {
                    sendRecord(rechargeOrder.ids[rechargeOrder.version], Integer.parseInt(rechargeOrder.names[rechargeOrder.version]), rechargeOrder.descriptions[rechargeOrder.version]);
                    showTypeTip(rechargeOrder.title);
                }
                break;
                case 1700: { // 蛙币账户查询
                    ProgressPanel.create("正在獲取充值明細...");
                    PacketHandler.sendShopRequest(0, 2, 0);
                }
                return true;
            }
            return false;
        }

        if (confirmDelCommandId == command) {
            ProgressPanel.create(" 充值處理中…");
            // Confirmed type 8 purchase, using the tier chosen in the amount menu.
            new SmsPurchase().startPurchase(rechargeOrder.labels[rechargeOrder.version], rechargeOrder.descriptions[rechargeOrder.version], rechargeOrder.extras[rechargeOrder.version]);
            return true;
        }

        if (phoneOkCommand == command) {
            String phoneNumber = phoneNumberField.getText();
            // Only exactly 11 characters pass; the field itself is created with a limit of 11.
            if (phoneNumber != null && phoneNumber.length() == 11) {
                AppController.showWaitDialog((String) null);
                PacketHandler.sendPhoneRequest(phoneNumber, rechargeOrder.notes[rechargeOrder.version], rechargeOrder.levels[rechargeOrder.version]);
                // Remembered so the next phone screen is pre-filled.
                lastPhoneNumber = phoneNumber;
                AppController.getCurrentScreen().onPause();
            } else {
                DialogPanel.showMessage("手机号码输入錯誤，请重新输入！");
            }
            return true;
        }

        return false;
    }

    /**
     * Reads RechargeCheckTask results from its int and object slots; only a success flag of 1
     * saves the friend number and sends the record.
     */
    public void onChildSelected(Widget child) {
        if (child instanceof RechargeCheckTask) {
            int isSuccess = child.getInt(0);
            int orderType = child.getInt(1);
            int amount = child.getInt(2);
            String cardId = (String) child.getObject(3);
            String friendNumber = (String) child.getObject(4);
            if (isSuccess == 1) {
                RechargeScreen.saveFriendNumber(friendNumber);
                sendRecord(orderType, amount, cardId);
            }
        } else if (child instanceof TopUpScreen) {
            // With a saved number the phone request goes out directly; otherwise the wait dialog
            // closes and the user is asked for a number.
            if (savedPhoneNumber != null) {
                PacketHandler.sendPhoneRequest(savedPhoneNumber, rechargeOrder.notes[rechargeOrder.version], rechargeOrder.levels[rechargeOrder.version]);
            } else {
                AppController.hideWaitDialog();
                showSmsRecharge();
            }
        }
    }

    /**
     * Builds a separate scrolling screen for phone entry whose OK button is phoneOkCommand, with
     * this screen as next handler so that command is matched in dispatchCommand.
     */
    private void showSmsRecharge() {
        ScrollableList scrollableList = new ScrollableList();
        scrollableList.gradientColors = getBarColors();
        scrollableList.setBackComponent(AppController.getTopScreen());
        scrollableList.setButtonLabel((AnimatedImage) null, rechargeOrder.names[rechargeOrder.version]);
        scrollableList.setNextHandler(this);
        scrollableList.setButtons(phoneOkCommand, scrollableList.getBackButton());

        RichTextLabel prompt1 = new RichTextLabel();
        prompt1.setAlign(4);
        String text1 = "要成功进行短信充值，请输入您本机的手机号码并确认是否正确：";
        prompt1.layout(text1, scrollableList.innerWidth, false);
        prompt1.selectable = false;
        prompt1.color = 0;
        prompt1.setPosition(leftMargin, innerY);

        TextField2 phoneInput = createPhoneField(prompt1);

        RichTextLabel prompt2 = new RichTextLabel();
        prompt2.setAlign(4);
        String text2 = "注：请务必正确输入本机手机号码，并认真确认后再按“确定”。如果输入有误，将会导致短信充值的蛙币无法到帐，由此造成的损失玩家自负！有疑问请电客服。";
        prompt2.layout(text2, innerWidth, false);
        prompt2.selectable = false;
        Theme theme = shared;
        // The warning is drawn red, the other two prompts black.
        prompt2.color = 0xff0000;
        prompt2.setPosition(leftMargin, phoneInput.getY() + phoneInput.getHeight2() + 10);

        RichTextLabel prompt3 = new RichTextLabel();
        prompt3.setAlign(4);
        String text3 = "确认号码正确，下一步短信充值？";
        prompt3.layout(text3, innerWidth, false);
        prompt3.selectable = false;
        prompt3.color = 0;
        prompt3.setPosition(leftMargin, prompt2.getY() + prompt2.getHeight2() + 5);

        scrollableList.addChild(prompt1);
        scrollableList.addChild(phoneInput);
        scrollableList.addChild(prompt2);
        scrollableList.addChild(prompt3);
        scrollableList.setContentLength(prompt3.getY() + prompt3.getHeight2());

        AppController.setScreen(scrollableList);
    }

    /**
     * Pre-fills from lastPhoneNumber or an empty string, limits input to 11, sizes the box to two
     * thirds of innerWidth and one text line plus padding, and centers it below the label.
     */
    private TextField2 createPhoneField(RichTextLabel phoneLabel) {
        int phoneInputHeight;
        String defaultPhone = lastPhoneNumber == null ? "" : lastPhoneNumber;
        phoneNumberField = new InputField(defaultPhone, 11, 2);
        phoneNumberField.setInput("请输入手机号码:", 11, 2);
        phoneNumberField.setBackgroundColor(0xe2f8fd);
        phoneNumberField.borderColor = 0x1e639a;

        phoneNumberField.setMinHeight(shared.getPrimaryHeight() + 5);

        phoneInputHeight = Theme.getPrimaryHeight();

        phoneNumberField.setSize(
                innerWidth * 2 / 3,
                phoneInputHeight + 2 * phoneNumberField.paddingY);
        phoneNumberField.setFocused(true);
        phoneNumberField.setPosition((innerWidth - phoneNumberField.getWidth2()) / 2, phoneLabel.getY() + phoneLabel.getHeight2());

        return phoneNumberField;
    }

    /**
     * The account field starts with settings int 0 as text and takes at most 8 digits; serial and
     * password take up to 20 digits each.
     */
    private Form buildRechargeForm(String title) {
        rechargeForm = null;
        String userId = null;
        String cardId = null;
        userId = AppController.settings.getInt(0) + "";

        rechargeForm = new Form(title);
        accountField = new TextField("您充值的蛙幣將沖入的蛙號：", userId, 8, TextField.NUMERIC);
        serialNumberField = new TextField("請輸入充值卡序列號：", "", 20, TextField.NUMERIC);
        cardPasswordField = new TextField("請輸入充值卡密碼：", "", 20, TextField.NUMERIC);

        Command charge = new Command("充值", Command.OK, 1);
        Command back = new Command("返回", Command.BACK, 2);

        rechargeForm.append(accountField);
        rechargeForm.append(serialNumberField);
        rechargeForm.append(cardPasswordField);
        rechargeForm.addCommand(charge);
        rechargeForm.addCommand(back);
        // This screen listens to the form, so its OK and BACK commands reach commandAction.
        rechargeForm.setCommandListener(this);

        return rechargeForm;
    }

    public void commandAction(Command command, Displayable displayable) {
        // OK checks account, serial and password in that order and stops at the first empty one
        // with a two-second error alert.
        if (command.getCommandType() == Command.OK) {
            String acc = accountField.getString();
            if (acc == null || acc.length() == 0) {
                Alert alert = new Alert("輸入錯誤");
                alert.setString("您的蛙號輸入有誤！");
                alert.setType(AlertType.ERROR);
                alert.setTimeout(2000);
                ScreenHost.setScreen(alert);
                return;
            }
            String serialNumber = serialNumberField.getString();
            if (serialNumber == null || serialNumber.length() == 0) {
                Alert alert = new Alert("輸入錯誤");
                alert.setString("您的神州行卡序列號輸入有誤！");
                alert.setType(AlertType.ERROR);
                alert.setTimeout(2000);
                ScreenHost.setScreen(alert);
                return;
            }
            String cardPassword = cardPasswordField.getString();
            if (cardPassword == null || cardPassword.length() == 0) {
                Alert alert = new Alert("輸入錯誤");
                alert.setString("您的神州行卡密碼輸入有誤！");
                alert.setType(AlertType.ERROR);
                alert.setTimeout(2000);
                ScreenHost.setScreen(alert);
                return;
            }

            // With all three present, returns to this screen and submits; via is 0 whatever the
            // type, and type 3 also shows a progress panel.
            AppController.setScreen(this);
            int rechargeType = rechargeOrder.types[rechargeOrder.version];
            int via = 0;
            if (rechargeType == 3) {
                via = 0;
                ProgressPanel.create("正在話費卡充值...");
            }
            PacketHandler.sendFormData(Integer.parseInt(acc), via, rechargeOrder.names[rechargeOrder.version], serialNumber, cardPassword, rechargeOrder.names[rechargeOrder.version], rechargeOrder.ids[rechargeOrder.version]);
        } else {
            // Any other command, such as BACK, just returns to this screen.
            AppController.setScreen(this);
        }
    }
}
