/*
 * Shows a list of recharge options taken from an ItemList and acts on the chosen one according to
 * its type code. Selecting a row writes the focused index into itemList.version, and every later
 * branch, including the confirm dialog and the friend-number form, reads the chosen entry through
 * that index. Several types build a narrower ItemList from the chosen entry and pass it to
 * TopUpScreen.openRecharge. Others open a confirm dialog, a link or a friend-number form, or send
 * a shop request. Friend numbers are kept in the ncmcc2 record as an unsigned-short count followed
 * by that many strings.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class RechargeScreen extends ChoiceList {
    private ItemList itemList;
    private Image image;
    /**
     * productCode, serverHost and friendNumber are set just before a shop request is sent.
     * serverHost and friendNumber are static, so the last value set is shared by all instances,
     * and the constructor clears friendNumber.
     */
    public String productCode;
    public static String serverHost;
    private final String confirmCmdName = "confirmDelCMD";
    public static String friendNumber;
    /**
     * This is the confirm button of the friend-number form, and dispatchCommand recognises its
     * press by reference.
     */
    private TextButton okButton3 = new TextButton(null, "確定");
    private TextField2 numberField;

    public RechargeScreen() {
        this.setButtons(this.getOkButton(), this.getBackButton());
        gradientColors = getBarColors();
        friendNumber = null;
    }

    /**
     * Walks at most 10 steps down the back-component chain from the top screen, so a
     * RechargeScreen deeper than that, or a cycle in the chain, yields false instead of looping.
     */
    public static boolean isShowing() {
        Widget currentTop = AppController.getTopScreen();
        int guard = 0;
        while (guard < 10 && currentTop != null) {
            if (currentTop instanceof RechargeScreen) {
                return true;
            }
            currentTop = currentTop.getBackComponent();
            guard++;
        }
        return false;
    }

    /**
     * A progress panel on top is dropped first by returning to the screen behind it, so the
     * message dialog attaches to that screen instead.
     */
    public static void openPage(int pageType) {
        if (AppController.getTopScreen() instanceof ProgressPanel &&
                AppController.getTopScreen().getBackComponent() != null) {
            ScreenHost.setScreen(AppController.getTopScreen().getBackComponent());
        }
        DialogPanel dialog = DialogPanel.showMessage(TopUpScreen.getTypeTitle(pageType));
        dialog.attachTo(AppController.getCurrentScreen());
    }

    public static void startRecharge(ItemList items) {
        RechargeScreen screen = new RechargeScreen();
        // The new screen goes back to whatever the current top screen would go back to, or to the
        // top screen itself when it has no back component.
        Widget back = AppController.getTopScreen().getBackComponent();
        if (back == null) {
            back = AppController.getTopScreen();
        }
        screen.setBackComponent(back);
        screen.itemList = items;
        if (screen.image == null) {
            screen.image = UiUtil.createImages(new int[]{54}, "comm.pak")[0];
        }
        screen.setButtonLabel(null, "充值中心");
        screen.buildItems(items.names);
        ScreenHost.setScreen(screen);
    }

    /**
     * Every row shares one AnimatedImage showing frame 0 and starts at y 0. The text width is the
     * screen width minus both inner margins, the scroll bar offset, the icon width and 6 pixels.
     */
    private void buildItems(String[] names) {
        int startY = 0;
        AnimatedImage image = new AnimatedImage();
        image.setImageFrames(this.image, 1);
        image.setFrameValue(0);

        Widget[] items = new Widget[names.length];
        int width = this.width - innerX * 2 - getScrollBarOffset() - image.getWidth2() - 6;
        for (int i = 0; i < names.length; i++) {
            items[i] = this.createIconTextItem(image, new RichTextLabel(names[i]), width, startY);
        }
        setItems(0, items);
    }

    /**
     * Appends the number by rereading record 0 and rewriting it with the count raised by one. Null
     * or empty numbers are ignored, and repeats are not filtered, so uniqueness depends on
     * checking hasFriendNumber first. For example, a stored count of 1 with A becomes a count of 2
     * with A followed by the new number.
     */
    public static void saveFriendNumber(String number) {
        if (number == null || number.length() == 0) {
            return;
        }
        byte[][] records = UiUtil.loadRecords("ncmcc2");
        ByteWriter writer = new ByteWriter();
        if (records == null || records.length <= 0) {
            writer.writeShort(1);
            writer.writeString(number);
        } else {
            ByteReader reader = new ByteReader(records[0]);
            int count = reader.readUnsignedShort();
            String[] numbers = new String[count];
            for (int i = 0; i < count; i++) {
                numbers[i] = reader.readString();
            }
            writer.writeShort(count + 1);
            for (int i = 0; i < count; i++) {
                writer.writeString(numbers[i]);
            }
            writer.writeString(number);
        }
        byte[] data = writer.toByteArray();
        UiUtil.saveRecord("ncmcc2", data, 0, data.length);
    }

    /**
     * Reads the strings in stored order and stops at the first exact match. With no record it
     * returns false.
     */
    public static boolean hasFriendNumber(String number) {
        byte[][] records = UiUtil.loadRecords("ncmcc2");
        if (records != null && records.length > 0) {
            ByteReader reader = new ByteReader(records[0]);
            int count = reader.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                if (number.equals(reader.readString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean dispatchCommand(Object command, Widget sender) {
        if (super.dispatchCommand(command, sender)) {
            return true;
        }
        // Only a press on the focused row selects an entry. Anything else is checked against the
        // dialog command and the form button below.
        if (command == this.getFocusedChild()) {
            this.itemList.version = this.getFocusIndex();
            int type = this.itemList.types[this.itemList.version];
            switch (type) {
                // Expands the entry's comma-separated labels into one row each, and every row
                // copies the entry's type, tag and id. cols also carries the id.
                case 3: {
                    ItemList items = new ItemList();
                    items.title = this.itemList.names[this.itemList.version];
                    items.cols = this.itemList.ids[this.itemList.version];
                    items.names = UiUtil.splitString(this.itemList.labels[this.itemList.version], ",");
                    items.count = items.names.length;
                    items.types = new int[items.count];
                    items.ids = new int[items.count];
                    items.tags = new String[items.count];
                    for (int i = 0; i < items.count; i++) {
                        items.types[i] = type;
                        items.tags[i] = this.itemList.tags[this.itemList.version];
                        items.ids[i] = this.itemList.ids[this.itemList.version];
                    }
                    TopUpScreen.openRecharge(items, this);
                    return true;
                }
                // Shows the entry's tag as the prompt, and confirming sends the confirmDelCMD
                // string back into this method.
                case 4: {
                    DialogPanel confirm = new DialogPanel("付費提示", this, "confirmDelCMD");
                    confirm.createTextArea(this.itemList.tags[this.itemList.version]);
                    confirm.attachToCurrent();
                    return true;
                }
                case 5:
                    AppController.openLink(this.itemList.labels[this.itemList.version],
                            this.itemList.names[this.itemList.version]);
                    return true;
                case 8:
                    this.showChargeForm();
                    return true;
                // Works like type 3, but the rows come from the comma-separated extras, and
                // description, note, label and level are also copied into every row.
                case 9: {
                    ItemList items = new ItemList();
                    items.cols = this.itemList.ids[this.itemList.version];
                    items.title = this.itemList.names[this.itemList.version];
                    items.names = UiUtil.splitString(this.itemList.extras[this.itemList.version], ",");
                    items.count = items.names.length;
                    items.types = new int[items.count];
                    items.ids = new int[items.count];
                    items.tags = new String[items.count];
                    items.descriptions = new String[items.count];
                    items.notes = new String[items.count];
                    items.labels = new String[items.count];
                    items.levels = new int[items.count];
                    for (int i = 0; i < items.count; i++) {
                        items.types[i] = type;
                        items.tags[i] = this.itemList.tags[this.itemList.version];
                        items.ids[i] = this.itemList.ids[this.itemList.version];
                        items.descriptions[i] = this.itemList.descriptions[this.itemList.version];
                        items.notes[i] = this.itemList.notes[this.itemList.version];
                        items.labels[i] = this.itemList.labels[this.itemList.version];
                        items.levels[i] = this.itemList.levels[this.itemList.version];
                    }
                    TopUpScreen.openRecharge(items, this);
                    return true;
                }
                // A disabled entry does nothing but still consumes the command. Otherwise the
                // entry name and host are recorded before the request is sent with a zero number.
                case 11:
                    if (this.itemList.enabled[this.itemList.version]) {
                        this.productCode = this.itemList.names[this.itemList.version];
                        serverHost = this.itemList.labels[this.itemList.version];
                        ProgressPanel.create("獲取充值接入資訊...");
                        PacketHandler.sendShopRequest(0, 0, this.itemList.ids[this.itemList.version]);
                    }
                    return true;
                // Builds a one-row list that repeats the chosen entry's fields.
                case 21: {
                    ItemList items = new ItemList();
                    items.cols = this.itemList.ids[this.itemList.version];
                    items.title = this.itemList.names[this.itemList.version];
                    items.count = 1;
                    items.names = new String[items.count];
                    items.types = new int[items.count];
                    items.extras = new String[items.count];
                    items.ids = new int[items.count];
                    items.tags = new String[items.count];
                    items.levels = new int[items.count];
                    for (int i = 0; i < items.count; i++) {
                        items.types[i] = type;
                        items.extras[i] = this.itemList.extras[this.itemList.version];
                        items.names[i] = this.itemList.names[this.itemList.version];
                        items.tags[i] = this.itemList.tags[this.itemList.version];
                        items.ids[i] = this.itemList.ids[this.itemList.version];
                        items.levels[i] = this.itemList.levels[this.itemList.version];
                    }
                    TopUpScreen.openRecharge(items, this);
                    return true;
                }
                // Rows come from the extras as in type 9, but only the tag, id and description are
                // copied.
                case 777: {
                    ItemList items = new ItemList();
                    items.cols = this.itemList.ids[this.itemList.version];
                    items.title = this.itemList.names[this.itemList.version];
                    items.names = UiUtil.splitString(this.itemList.extras[this.itemList.version], ",");
                    items.count = items.names.length;
                    items.types = new int[items.count];
                    items.ids = new int[items.count];
                    items.tags = new String[items.count];
                    items.descriptions = new String[items.count];
                    for (int i = 0; i < items.count; i++) {
                        items.types[i] = type;
                        items.tags[i] = this.itemList.tags[this.itemList.version];
                        items.ids[i] = this.itemList.ids[this.itemList.version];
                        items.descriptions[i] = this.itemList.descriptions[this.itemList.version];
                    }
                    TopUpScreen.openRecharge(items, this);
                    return true;
                }
                case 1700:
                    AppController.handleShopAction(2, null);
                    return true;
                default:
                    break;
            }
        } else {
            // Compared by reference with the command name passed to the dialog in type 4.
            if ("confirmDelCMD" == command) {
                // Id 1550 opens a URL formed from the label, with the description appended when
                // present. Any other id starts an SMS purchase with the label, description and
                // extras.
                if (this.itemList.ids[this.itemList.version] == 1550) {
                    String url = "http://" + this.itemList.labels[this.itemList.version];
                    if (this.itemList.descriptions[this.itemList.version] != null) {
                        url += this.itemList.descriptions[this.itemList.version];
                    }
                    AppController.openPlatformUrl(url);
                } else {
                    ProgressPanel.create(" 充值處理中…");
                    SmsPurchase request = new SmsPurchase();
                    request.startPurchase(this.itemList.labels[this.itemList.version],
                            this.itemList.descriptions[this.itemList.version],
                            this.itemList.extras[this.itemList.version]);
                }
                return true;
            }
            // Numbers of 3 characters or fewer get an error message. Longer ones are parsed with
            // Integer.parseInt, which throws NumberFormatException for text that is not a plain
            // integer in int range.
            if (this.okButton3 == command) {
                if (this.itemList.enabled[this.itemList.version]) {
                    String number = numberField.getText();
                    if (number != null && number.length() > 3) {
                        friendNumber = number;
                        this.productCode = this.itemList.names[this.itemList.version];
                        ProgressPanel.create("獲取充值接入資訊...");
                        PacketHandler.sendShopRequest(Integer.parseInt(number), 0,
                                this.itemList.ids[this.itemList.version]);
                    } else {
                        DialogPanel.showMessage("蛙號錯誤，請輸入正確的蛙號！");
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the friend-number form as a new CommandBar whose back target is the current top
     * screen and whose next handler is this screen. Its OK button is okButton3, so the press is
     * matched in dispatchCommand.
     */
    private void showChargeForm() {
        CommandBar bar = new CommandBar();
        bar.gradientColors = getBarColors();
        bar.setBackComponent(AppController.getTopScreen());
        bar.setButtonLabel(null, this.itemList.names[this.itemList.version]);
        bar.setNextHandler(this);
        bar.setButtons(this.okButton3, bar.getBackButton());

        // Stacks the title, the field and the tip from top to bottom. The tip sits 10 pixels below
        // the field and wraps to innerWidth.
        RichTextLabel title = new RichTextLabel();
        title.setText("請輸入要充值的好友蛙號：");
        title.selectable = false;
        title.color = 0;
        title.setPosition(innerX, innerY);

        TextField2 field = this.createNumberField(title);
        RichTextLabel tip = new RichTextLabel();
        tip.setAlign(4);
        tip.layout("*充值提示:因匯率差異,為香港區好友及為大陸好友充值的蛙幣有所不同,如有問題請電:5550 0123", innerWidth, false);
        tip.selectable = false;
        tip.color = 0;
        tip.setPosition(innerX, field.getY() + field.getHeight2() + 10);

        bar.addChild(title);
        bar.addChild(field);
        bar.addChild(tip);
        AppController.setScreen(bar);
    }

    /**
     * Stores the field in numberField so the okButton3 branch can read its text later. The field
     * is two-thirds of innerWidth wide, for example 120 for an innerWidth of 180, and sits
     * directly under the title.
     */
    private TextField2 createNumberField(RichTextLabel title) {
        this.numberField = new InputField("", 9, 2);
        this.numberField.setInput("請輸入對方蛙號:", 9, 2);
        this.numberField.setBackgroundColor(14874877);
        this.numberField.borderColor = 1991578;
        this.numberField.setMinHeight(title.getHeight2());
        this.numberField.setSize(this.innerWidth * 2 / 3, this.numberField.getContentLength() + this.numberField.paddingY * 2);
        this.numberField.setFocused(true);
        this.numberField.setPosition(innerX, title.getY() + title.getHeight2());
        return this.numberField;
    }
}
