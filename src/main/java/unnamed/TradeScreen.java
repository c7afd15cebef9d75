/*
 * Shows a paged list of shop goods or item-box entries with a description box and, on screens of
 * type 1, a preview panel whose picture is fetched for the focused item and cycled when several
 * frames arrive. Server messages reach dispatchAction, which fills shopInfo or boxInfo from list
 * replies and reports purchase, gift and use results. deactivate sends the list request while busy
 * is false, then runs the delayed image request and the frame cycling. User commands go through
 * dispatchCommand, which mostly opens a confirmation dialog whose confirm id comes back into
 * dispatchCommand to send the request. Paging moves an offset field and clears busy so the next
 * deactivate call reloads the page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店界面：显示商品图片、信息与购买/赠送选项
 */
public abstract class TradeScreen extends CommandBar {

    // 交易类型：1换购,2购买,3赠送或索要,4使用
    public int tradeType;

    /**
     * Preview container holding itemImage and moneyLabel; the constructor builds it only when
     * screenType is 1, so it stays null on other screens.
     */
    private Widget panel;

    // 商品图片
    public AnimatedImage itemImage;

    // 加载提示
    public RichTextLabel moneyLabel = new RichTextLabel("正获取图片...");

    // 商品列表
    public final ChoiceList itemList;

    // 商品数据
    public ItemTable shopInfo;

    // 物品箱数据
    public VoucherList boxInfo;

    /**
     * Set when deactivate sends a list request and cleared by clearBusy; while it is false and
     * shopInfo or boxInfo exists, every deactivate call sends a new list request.
     */
    public boolean busy;

    /**
     * Timed dialog opened with each list request and closed by the matching list reply, whether or
     * not that page holds entries.
     */
    private DialogPanel loadingDialog;

    /**
     * Number of frames delivered by the last image reply; the frame cycling in deactivate runs
     * only when this is above 1 and equals images.length.
     */
    private int imageCount;
    /**
     * Decoded frames for currentItemId; set to null before each new image request so a late reply
     * starts a fresh array.
     */
    private Image[] images;
    /**
     * Friend picker opened by the gift and request labels; dispatchAction hands friend-list data
     * to it, so it must be set before that reply arrives.
     */
    public FriendPickScreen transferWindow;
    private int lastPreviewIndex = -1;

    /**
     * Passed as the last argument of the item-box list request.
     */
    public int tradeMode = 0;

    /**
     * Item id whose images were last requested; notifyFocusChange sets it to 0 when focus moves to
     * a new item, so the next fetch in deactivate always differs from it.
     */
    private int currentItemId;

    /**
     * Description area created lazily by ensureMessageBox; showMessage does nothing until it
     * exists.
     */
    private TextField2 messageBox;

    /**
     * Shared across all instances and loaded once from /local.pak on the first buy-count dialog.
     */
    public static Image localImage;

    /**
     * Popup built by openBuyCountDialog; inputOkButton and cancelButton remove it again.
     */
    public CommandBar inputDialogPanel;
    /**
     * Quantity field of the buy-count popup; it keeps its last text after the popup closes, and
     * the buyAction branch reads it from there.
     */
    public InputField countInput;

    /**
     * Left button while focus is on a page label; dispatchCommand redispatches the focused row, so
     * OK turns the page.
     */
    public TextButton okButton = new TextButton("確定");
    public TextButton wearButton = new TextButton("穿上");
    public TextButton useButton = new TextButton("使用");
    /**
     * buyButton opens the quantity popup first, while buyLabel and buyFromPanelButton go straight
     * to a one-item confirmation.
     */
    public TextButton buyButton = new TextButton("購 買");
    public TextButton exchangeButton = new TextButton("換購");
    public TextButton buyFromPanelButton = new TextButton("購 買");
    public TextButton menuButton = new TextButton("菜單");
    public RichTextLabel buyLabel = new RichTextLabel("購 買");
    /**
     * The plain and Alt variants open the friend picker in modes 0 and 1; askFriendLabel uses mode
     * 2.
     */
    public RichTextLabel friendGiftLabel = new RichTextLabel("好友贈送");
    public RichTextLabel friendGiftAltLabel = new RichTextLabel("好友贈送");
    /**
     * sendAltLabel differs from sendLabel only in the flag passed to TradeForm.showInquiryForm.
     */
    public RichTextLabel sendLabel = new RichTextLabel("贈 送");
    public RichTextLabel sendAltLabel = new RichTextLabel("贈 送");
    public RichTextLabel askFriendLabel = new RichTextLabel("好友索要");
    public RichTextLabel allClothesLabel = new RichTextLabel("全部服飾");
    public RichTextLabel rechargeLabel = new RichTextLabel("充值中心");
    public RichTextLabel helpLabel = new RichTextLabel("說  明");
    /**
     * Page rows placed in the list; their presence is marked by shopInfo.isLimited or
     * boxInfo.headerAdded (previous) and isVisible or hasFooter (next).
     */
    public RichTextLabel nextPageLabel = new RichTextLabel("下一頁(7鍵)");
    public RichTextLabel prevPageLabel = new RichTextLabel("上一頁(1鍵)");
    public RichTextLabel otherRaceLabel = new RichTextLabel("其他種族");

    /**
     * 1 selects the layout with preview panel and image; any other value gives list plus message
     * box only.
     */
    private  int screenType;

    /**
     * Confirmation ids compared by reference in dispatchCommand, so the dialog must send back
     * these exact field instances, not equal strings.
     */
    private String useAction = "Use";
    private String buyAction = "Buy";
    private String buyUseAction = "BuyUse";
    /**
     * Time of the last shown frame; a new frame is shown only after more than 1000 ms.
     */
    private long lastFrameTime;
    /**
     * Index into images of the frame now shown; wraps to 0 at imageCount.
     */
    private int frameIndex;
    /**
     * Armed by notifyFocusChange when a new item gains focus; deactivate clears it when it sends
     * the image request.
     */
    private boolean pendingFetch;
    /**
     * Time focus reached the item; the image request waits until more than 2000 ms have passed, so
     * quickly scrolled-past rows trigger no request.
     */
    private long fetchStartTime;
    /**
     * First argument of the image request, chosen in notifyFocusChange from the shop category or
     * the box item's category.
     */
    private int fetchKind;
    /**
     * Command buttons saved when focus lands on a page label, restored by applyPendingSelection
     * when focus returns to an item.
     */
    private Widget pendingFirst;
    private Widget pendingSecond;
    /**
     * Builds one of two layouts; in both, list events are routed back here through the next and
     * parent handlers. Row slots used throughout: object 0 is the name, int 0 the item id, int 2
     * the price, int 3 the box item's category.
     */
    public TradeScreen(int screenType) {
        this.gradientColors = getBarColors();
        this.screenType = screenType;
        if(screenType == 1){
            panel = new Widget();
            itemImage = new AnimatedImage();
            panel.addChild(itemImage);
            panel.addChild(moneyLabel);
            moneyLabel.textColor = 0xFFFFFF;
            moneyLabel.visible = false;
            panel.selectable = false;
            addChild(panel);
            itemList = new BlankPage();
            itemList.setNextHandler(this);
            itemList.setParentHandler(this);
            addChild(itemList);
            setButtons(null, getBackButton());
            layoutWithPanel();
        }else{
            itemList = new ChoiceList();
            itemList.setNextHandler(this);
            itemList.setParentHandler(this);
            addChild(itemList);
            setButtons(null, getBackButton());
            layoutWithoutPanel();
        }
    }

   
    /**
     * Handles server replies for images, friend lists, shop pages, shop results, box pages and box
     * results; a page reply meant for another category or type resets the reader to its mark and
     * returns false so another handler can read it.
     */
    @Override
    public boolean dispatchAction(int messageId, ByteReader reader) {
        switch (messageId) {
            case 65799:
                // The image reply does its own type check inside loadImages.
                return loadImages(messageId, reader);
            case 196866:
                // Friend-list data is parsed entirely by the picker opened earlier.
                return transferWindow.readFriendList(reader);
            case 1115651:
                // The first int must match this shop's category; otherwise the reply belongs to
                // another screen.
                if (reader.readInt() != shopInfo.category) {
                    reader.resetToMark();
                    return false;
                }
                // isVisible marks that a next page exists; handleKey checks it for key 7.
                shopInfo.isVisible = reader.readBoolean();
                shopInfo.count = reader.readUnsignedShort();
                // With no entries the old rows are kept and only a message is shown.
                if (shopInfo.count > 0) {
                    shopInfo.readFrom(reader);
                    onDataChanged();
                } else {
                    DialogPanel.showMessage("您選擇的商店暫無物品銷售!");
                }
                // Closed in both branches so the loading dialog never outlives the reply.
                if (loadingDialog != null) {
                    loadingDialog.close();
                    loadingDialog = null;
                }
                return true;
            case 1115653:
                // Result layout: state, message, an unused int, the new money value, then an
                // unused short.
                int state = reader.readUnsignedShort();
                String message = reader.readString();
                reader.readInt();
                int money = reader.readInt();
                reader.readUnsignedShort();
                AppController.hideWaitDialog();
                // Only a successful result with a non-zero value updates settings key 21, which
                // paintMoney reads for the bottom bar.
                if(state == 0) {
                    if(money != 0) {
                        AppController.settings.setInt(21, money);
                    }
                }

                if (message != null) {
                    if(state == 0) {
                        // tradeType was set by the branch of dispatchCommand that sent the
                        // request, so it picks how the server message is shown.
                        switch (tradeType){
                            case 1:
                                switch (shopInfo.category){
                                    case 1:
                                    case 2:
                                    case 3:
                                        AppController.showInfo(message);
                                        break;
                                    case 4:
                                        AppController.showNotice(message);
                                        break;
                                    default:
                                        DialogPanel.showMessage(message).attachTo(ScreenHost.getCurrentScreen());
                                        break;
                                }
                              break;
                            case 2:
                                AppController.showWarning(message);
                                break;
                            case 3:
                                DialogPanel.showMessage(message).attachTo(ScreenHost.getCurrentScreen());
                                break;
                            default:
                                DialogPanel.showMessage(message).attachTo(ScreenHost.getCurrentScreen());
                                break;
                        }
                        // Passing the same row as old and new focus reruns the description
                        // display; its item id still matches currentItemId, so no new image fetch
                        // is armed.
                        itemList.notifyFocusChange(itemList.getFocusedChild(), itemList.getFocusedChild());
                    }else if(state == 1){
                        // State 1 hands the message to the controller's shop action 0 instead of
                        // showing it here.
                        AppController.handleShopAction(0, message);
                    }else {
                        DialogPanel.showMessage(message).attachTo(ScreenHost.getCurrentScreen());
                    }
                } else {
                   // Without a server message, success is reported with a local text built from
                   // the focused row's name; failures with no message show nothing.
                   if(state == 0){
                       switch (tradeType){
                           case 1:
                               AppController.showInfo("use换购" + itemList.getFocusedChild().getObject(0) + "成功");
                               break;
                           case 2:
                               AppController.showWarning("buy购买" + itemList.getFocusedChild().getObject(0) + "成功");
                               break;
                           case 3:
                               DialogPanel.showMessage("send赠送" + itemList.getFocusedChild().getObject(0) + "成功").attachTo(ScreenHost.getCurrentScreen());
                               break;
                           default:
                               DialogPanel.showMessage("操作" + itemList.getFocusedChild().getObject(0) + "成功").attachTo(ScreenHost.getCurrentScreen());
                               break;
                       }
                   }

                }
                return true;
            case 1115906:
                // The box type is read as an unsigned short here, while the shop reply reads its
                // category as an int.
                if (reader.readUnsignedShort() != this.boxInfo.type) {
                    reader.resetToMark();
                    return false;
                }
                this.boxInfo.hasFooter = reader.readBoolean();
                this.boxInfo.count = reader.readUnsignedShort();
                // readEntries parses boxInfo.count entries; onDataChanged then lets the list be
                // rebuilt even when the count is 0.
                this.boxInfo.readEntries(reader);
                onDataChanged();
                // An empty page also clears the description and preview so no stale item stays
                // visible.
                if (this.boxInfo.count == 0) {
                    if (messageBox != null) {
                        messageBox.setText("");
                    }
                    if (itemImage != null) {
                        itemImage.setImageFrames((Image) null, 0);
                    }
                    DialogPanel.showMessage("您选择的物品箱暂无物品！");
                }
                if (loadingDialog != null) {
                    loadingDialog.close();
                    loadingDialog = null;
                }
                return true;
            case 1115908:
                // Same layout as the shop result but without the trailing short.
                int action = reader.readUnsignedShort();
                String result = reader.readString();
                reader.readInt();
               money = reader.readInt();
                AppController.hideWaitDialog();
                if(action == 0) {
                    if(money != 0) {
                        AppController.settings.setInt(21, money);
                    }
                }

                if (result != null) {
                    if (action == 0) {
                        switch (tradeType){
                            case 4:
                                // 使用成功
                                if(boxInfo.type == 1){
                                    switch (itemList.getFocusedChild().getInt(3)){
                                        case 6:
                                            AppController.showNotice(result);
                                            break;
                                        case 22:
                                            AppController.showTip(result);
                                            break;
                                        default:
                                            AppController.showInfo(result);
                                    }
                                }else {
                                    DialogPanel.showMessage(result).attachTo(ScreenHost.getCurrentScreen());
                                }
                                break;
                            default:
                                DialogPanel.showMessage(result).attachTo(ScreenHost.getCurrentScreen());
                        }
                        // Clearing busy makes the next deactivate call reload the box page, so a
                        // used or given item drops out of the list.
                        clearBusy();
                    }else if(action == 1){
                        AppController.handleShopAction(0, result);
                    }else {
                        DialogPanel.showMessage(result).attachTo(ScreenHost.getCurrentScreen());
                    }
                } else {
                    if(action == 0){
                        switch (tradeType){
                            case 3:
                                // 赠送成功
                                DialogPanel.showMessage("赠送成功").attachTo(ScreenHost.getCurrentScreen());
                                break;
                            case 4:
                                // 使用成功
                                if(boxInfo.type == 1){
                                    switch (itemList.getFocusedChild().getInt(3)){
                                        case 6:
                                            AppController.showNotice("使用成功");
                                            break;
                                        case 22:
                                            AppController.showTip("使用成功");
                                            break;
                                        default:
                                            AppController.showInfo("使用成功");
                                    }
                                }else {
                                    DialogPanel.showMessage("使用成功").attachTo(ScreenHost.getCurrentScreen());
                                }
                                break;
                            default:
                                DialogPanel.showMessage("操作成功").attachTo(ScreenHost.getCurrentScreen());
                        }
                        // As above, a successful result without a server message also reloads the
                        // page.
                        clearBusy();
                    }

                }
                return true;
        }
        return false;
    }

    /**
     * Parses an image reply: a type byte (only 0, 1 and 10 accepted), a count, then per image an
     * id, a type byte, the data and an int, followed by skipped fields and one string per image
     * read just before it is decoded. Returns false after resetting the reader for other types.
     */
    public boolean loadImages(int messageId, ByteReader reader) {
        int type = reader.readUnsignedByte();
        int count = reader.readUnsignedShort();
        if (type != 0 && type != 1 && type != 10) {
            reader.resetToMark();
            return false;
        }
        // The per-image records come before the strings, so all fields are collected first and
        // decoded in a second loop.
        int[] itemIds = new int[count];
        int[] itemTypes = new int[count];
        byte[][] dataList = new byte[count][];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            itemIds[i] = reader.readInt();
            itemTypes[i] = reader.readUnsignedByte();
            dataList[i] = reader.readLengthPrefixedBytes();
            sizes[i] = reader.readInt();
        }


        // Four bytes and one byte after the records are read and discarded to reach the per-image
        // strings.
        reader.skip(4);

        reader.readUnsignedByte();
        // A reply with no images leaves images as set by deactivate, which is null after a
        // request.
        if(count > 0){
            images = new Image[count];
        }

        for (int i = 0; i < count; i++) {
            reader.readString();
            // Each entry is decoded as a full image from its byte array; images are kept for
            // cycling even when they belong to another item.
            Image image = Image.createImage(dataList[i], 0, dataList[i].length);
           images[i] = image;

        }
        imageCount = count;
        // Only show the first frame if the reply is for the row that still has focus; a late reply
        // for an earlier row is stored but not drawn.
        int focusId = itemList.getFocusedChild().getInt(0);
        if (count > 0 && itemIds[0] == focusId) {
            moneyLabel.visible = false;
            itemImage.setImageFrames(images[0], 1);
            // Centres the image in the panel; for example a 60x80 image in an 84x124 panel lands
            // at (12, 22).
            itemImage.setPosition((panel.getWidth2() - itemImage.getWidth2()) / 2, (panel.getHeight2() - itemImage.getHeight2()) / 2);
            // Restarts the cycle so deactivate shows frame 1 about one second later.
            frameIndex = 0;
            lastFrameTime = System.currentTimeMillis();
        } else if (count == 0) {
            // An empty reply replaces the loading text with a failure text.
            moneyLabel.visible = true;
            moneyLabel.setText("图片获取失败");
        }
        AppController.hideWaitDialog();
        return true;
    }

    /**
     * Empty hook called after each page reply has been parsed; subclasses can override it to
     * rebuild the rows.
     */
    public void onDataChanged() {
    }

    /**
     * Expects an index into shopInfo, already reduced by one when a previous-page row is at the
     * top.
     */
    public void showShopItem(int index) {
        showMessage(shopInfo.getDescription(index, false));
    }

    public void showBoxItem(int index) {
        showMessage(boxInfo.describe(index, false));
    }

    /**
     * Lets the next deactivate call send the list request again.
     */
    public void clearBusy() {
        busy = false;
    }

    /**
     * Each call does at most one of three things, in priority order: send the shop page request,
     * send the box page request, or service the preview (delayed image request or next animation
     * frame). Only the first two depend on busy being false.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        // shopInfo wins over boxInfo; the returns stop the image work in the same call.
        if (shopInfo != null && !busy) {
            busy = true;
            loadingDialog = DialogPanel.showTimed(-1, "正获取商店物品...");
            ShopScreen.sendVipRequest(2, shopInfo.category, shopInfo.version, 20);
            return;
        }
        if (boxInfo != null && !busy) {
            busy = true;
            loadingDialog = DialogPanel.showTimed(-1, "正获取物品箱物品...");
            ShopScreen.sendListRequest(boxInfo.type, boxInfo.headerRows, 20, tradeMode);
            return;
        }
        // Id of the focused row, or 0 when nothing has focus, so no image work runs.
        Widget selected = itemList.getFocusedChild();
        int id = 0;
        if (selected != null) {
            id = selected.getInt(0);
        }
        // Example: focus moves at t=0; a call at 1500 ms does nothing, one at 2100 ms sends the
        // request once and clears pendingFetch.
        if (id > 0 && pendingFetch && System.currentTimeMillis() - fetchStartTime > 2000) {
            if (currentItemId != id) {
                AppController.showWaitDialog((String) null);
                pendingFetch = false;
                fetchStartTime = System.currentTimeMillis();
                currentItemId = id;
                // itemKind is 3 for shop category 3, 0 when fetchKind is 10, else 1; the name is
                // sent only when fetchKind is not 10.
                int itemKind = 1;
                if (shopInfo != null && shopInfo.category == 3) {
                    itemKind = 3;
                } else if (fetchKind == 10) {
                    itemKind = 0;
                }
                // Clearing frame state first stops the cycling branch from using frames of the
                // previous item until the reply arrives.
                imageCount = 0;
                images = null;
                PacketHandler.sendRecord(fetchKind, 3, currentItemId, ((fetchKind == 10) ? null : (currentItemId+"")), itemKind, 0);

            }

        } else if (imageCount > 1 && images != null && images.length == imageCount && id == currentItemId && System.currentTimeMillis() - lastFrameTime > 1000) {
            // Example with three frames: indices advance 0, 1, 2, then wrap to 0, one step per
            // call more than 1000 ms apart.
            frameIndex++;
            if (frameIndex >= imageCount) {
                frameIndex = 0;
            }
            itemImage.setImageFrames(images[frameIndex], 1);
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Places the preview panel at the top-left of the inner area, the message box to its right,
     * and the list below both taking the remaining height.
     */
    public void layoutWithPanel() {
        if (panel != null) {
            panel.setSize(84, 124);
            // Shop categories 11 to 16 get a square 124x124 panel instead of 84x124.
            if (shopInfo != null && shopInfo.category >= 11 && shopInfo.category <= 16) {
                panel.setSize(124, 124);
            }
            panel.setPosition(innerX, innerY);
            panel.selectable = false;
            panel.borderColors = TradeScreen.bgColors;
            // Centres the status label in the panel using the label's current text size.
            moneyLabel.setPosition((panel.getWidth2() - moneyLabel.getWidth2()) / 2, (panel.getHeight2() - moneyLabel.getHeight2()) / 2);
            ensureMessageBox();
            // ensureMessageBox must run before this line; it sizes the box from the panel, so the
            // panel size must be set first.
            messageBox.setPosition(panel.getX() + panel.getWidth2(), innerY);
        }
        if (itemList != null) {
            // With an inner height of 280 and a 124-high panel, the list starts 124 below the
            // inner top and is 156 high.
            itemList.setPosition(innerX, panel.getY() + panel.getHeight2());
            itemList.setSize(innerWidth, innerHeight - panel.getHeight2());
            ((ChoiceList) itemList).borderColor = 0;
        }
    }
    /**
     * Without a panel the list fills the inner area except the message box height, and the box
     * sits directly under it.
     */
    public void layoutWithoutPanel() {
        if (itemList != null) {
            ensureMessageBox();
            itemList.setPosition(innerX, innerY);
            itemList.setSize(innerWidth, innerHeight - messageBox.getHeight2());
            ((ChoiceList) itemList).borderColor = 0;
            messageBox.setPosition(innerX,itemList.getY()+itemList.getHeight2());
        }
    }

    /**
     * Re-runs the layout chosen by screenType after the base class updates inner sizes.
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if(screenType == 1){
            layoutWithPanel();
        }else {
            layoutWithoutPanel();
        }
    }

    /**
     * Creates the message box once, hidden and unselectable, sized to hold three text lines at
     * full inner width, or beside the panel and at least as tall as it.
     */
    private void ensureMessageBox() {
        if (messageBox == null) {
            messageBox = new TextField2();
            messageBox.hidden = true;
            messageBox.selectable = false;
            messageBox.setPadding(2, 0);
            messageBox.setClipEnabled(true);
            messageBox.getTextBlock().padding = 0;
            messageBox.getTextBlock().lineSpacing = 0;
            // A three-line sample text is set so getContentLength gives the height of three lines;
            // the text is cleared again below.
            messageBox.setTextWrapped("一\n二\n三", true);
            int messageWidth = innerWidth;
            // Adds both paddings plus 3 pixels to the three-line height.
            int messageHeight = messageBox.getContentLength() + 2 * messageBox.paddingY + 3;
            if (panel != null) {
                messageWidth = innerWidth - panel.getWidth2();
                messageHeight = Math.max(messageHeight, panel.getHeight2());
            }
            messageBox.setSize(messageWidth, messageHeight);
            messageBox.setAutoScroll(true, 100);
            messageBox.borderColors = bgColors;
            messageBox.setText("");
            addChild(messageBox);
        }
    }

    /**
     * Wraps the text into the box; multi-line text has its block re-centred vertically in the box.
     */
    public void showMessage(String text) {
        if (messageBox != null) {
            messageBox.setTextWrapped(text, true);
            if (!messageBox.isSingleLine()) {
                RichTextLabel label = messageBox.getTextBlock();
                messageBox.getTextBlock().setPosition(label.getX(), (messageBox.getHeight2() - label.getHeight2()) / 2);
            }
        }
    }

    /**
     * Draws the money value from settings key 21 centred in the bottom bar, with the badge icon to
     * its left, unless the current controller screen shows a popup.
     */
    public void paintMoney(Graphics g){
        if(((AppController) AppController.getCurrentScreen()).popupVisible){
            return;
        }
        int gold = AppController.settings.getInt(21);
        int w = 0;
        w += UiUtil.stringWidth(gold + "", Theme.getPrimaryFont());
        int x = (width - w) / 2;
        // The badge is loaded once from comm.pak and cached on HomeScreen for later calls.
        if (HomeScreen.badgeIcon == null) {
            HomeScreen.badgeIcon = UiUtil.createImages(new int[]{54}, "comm.pak")[0];
        }
        int per = 4;
        // Total width is icon plus a 4-pixel gap plus text; with width 240, a 16-pixel icon and
        // 30-pixel text the icon starts at x=95 and the text at 115.
        w = HomeScreen.badgeIcon.getWidth() + per + UiUtil.stringWidth(gold + "", Theme.getPrimaryFont());
        x = (width - w) / 2;
        // Both icon and text are centred vertically within the bar of height CommandBar.barHeight
        // at the bottom.
        g.drawImage(HomeScreen.badgeIcon, x, height -  CommandBar.barHeight+ (CommandBar.barHeight - HomeScreen.badgeIcon.getHeight()) / 2, Graphics.LEFT|Graphics.TOP);
        x += HomeScreen.badgeIcon.getWidth() + per;
        g.setColor(0x205C);
        g.drawString(gold + "", x, height - CommandBar.barHeight +(CommandBar.barHeight - g.getFont().getHeight() + 1) / 2, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Type 8 on an item row with no popup open shows the full description; keys 1 and 7 page only
     * when the matching previous or next row exists, otherwise the key falls to the base class.
     */
    @Override
    public boolean handleKey(int key, int type) {
        Widget current = getFocusedChild();
        Widget focused = itemList.getFocusedChild();
        // Page label rows are excluded so the full description is shown only for real items.
        if (type == 8 && current == itemList && focused != nextPageLabel && focused != prevPageLabel && getPopupCount() == 0) {
            if (boxInfo != null) {
                DialogPanel.showMessage(boxInfo.describe(itemList.getFocusIndex(), true));
            } else {
                DialogPanel.showMessage(shopInfo.getDescription(itemList.getFocusIndex(), true));
            }
            return true;
        }
        // 数字键1：上一页
        if (key == 49) {
            // headerAdded and isLimited are the same flags that shift the focus index down by one
            // elsewhere.
            if (boxInfo != null && boxInfo.headerAdded) {
                return dispatchCommand((Object) prevPageLabel, (Widget) this);
            }
            if (shopInfo != null && shopInfo.isLimited) {
                return dispatchCommand((Object) prevPageLabel, (Widget) this);
            }
        // 数字键7：下一页
        } else if (key == 55) {
            if (boxInfo != null && boxInfo.hasFooter) {
                return dispatchCommand((Object) nextPageLabel, (Widget) this);
            }
            if (shopInfo != null && shopInfo.isVisible) {
                return dispatchCommand((Object) nextPageLabel, (Widget) this);
            }
        }
        return super.handleKey(key, type);
    }

    @Override
   public void paintContent(Graphics g) {
        super.paintContent(g);
    }

    /**
     * The money line is drawn after the popups so it appears above them in the bottom bar.
     */
    @Override
    public void paintPopup(Graphics g) {
            super.paintPopup(g);
        paintMoney(g);
    }

    /**
     * Builds "好友" followed by name(id) and a separator for each id; names must hold at least as
     * many entries as ids.
     */
    private String friendNames(int[] ids, String[] names) {
        StringBuffer text = new StringBuffer("好友");
        for (int i = 0; i < ids.length; i++) {
            text.append(names[i]).append("(").append(ids[i]).append(")").append("、");
        }
        return text.toString();
    }

    /**
     * Text for a request to one friend, using the focused row's name.
     */
    public String askFriendText(int friendId, String friendName) {
        return "你向好友“" + friendName + "(" + friendId + ")" + "”索要”" + this.itemList.getFocusedChild().getObject(0) + "”";
    }

    /**
     * allowedGenders is passed through as the id list for friendNames.
     */
    public String giftText(int[] allowedGenders, String[] friendNames) {
        return "你准备将“" + this.itemList.getFocusedChild().getObject(0) + "”赠送给" + friendNames(allowedGenders, friendNames);
    }

    /**
     * These buttons carry the pending request as slot values from the confirm methods to
     * dispatchCommand.
     */
    public TextButton giftConfirmButton = new TextButton("確定");
    public TextButton requestConfirmButton = new TextButton("確定");

    /**
     * Builds a confirmation for giving the focused item to a friend list or to a single target id,
     * stores every argument on giftConfirmButton, and opens a dialog that sends that button back
     * to dispatchCommand.
     */
    public void confirmGift(int amount, int total, String target, int[] allowedGenders, String[] friendNames, String giftName, int giftIndex) {
        String unit = amount + "个";
        Widget focused = this.itemList.getFocusedChild();
        int price = focused.getInt(2);
        String itemName = (String) focused.getObject(0);
        String message = null;
        if (shopInfo != null) {
            if (allowedGenders != null) {
                // The amount is multiplied by the number of friends; 2 items to 3 friends shows
                // 6xprice.
                message = "您确定花费" + (amount * allowedGenders.length) + "x" + price + "蛙币购买" + unit + "“" + itemName + "”赠送给”" + friendNames(allowedGenders, friendNames) + "”吗？";
            } else if (total > 0) {
                message = "您确定花费" + amount + "x" + price + "蛙币购买" + unit + "“" + itemName + "”赠送给“" + (target == null ? "" : target) + "(" + total + ")”吗？";
            }
        } else if (allowedGenders != null) {
            // From the item box nothing is bought, so the text has no price.
            message = "您确定将" + unit + "“" + itemName + "”赠送给“" + friendNames(allowedGenders, friendNames) + "”吗？";
        } else if (total > 0) {
            message = "您确定将" + unit + "“" + itemName + "”赠送给“" + (target == null ? "" : target) + "(" + total + ")”吗？";
        }
        // With neither a friend list nor a positive target id, no dialog opens.
        if (message != null) {
            // Slots 0 to 6 are read back in this order by the giftConfirmButton branch of
            // dispatchCommand.
            this.giftConfirmButton.setInt(0, total);
            this.giftConfirmButton.setObject(1, target);
            this.giftConfirmButton.setObject(2, allowedGenders);
            this.giftConfirmButton.setObject(3, friendNames);
            this.giftConfirmButton.setObject(4, giftName);
            this.giftConfirmButton.setInt(5, amount);
            this.giftConfirmButton.setInt(6, giftIndex);
            DialogPanel dialog = new DialogPanel("提示", this, this.giftConfirmButton);
            dialog.createTextArea(message);
            dialog.setButtons(new TextButton("確定"), new TextButton("取消"));
            dialog.attachToCurrent();
        }
   }

    /**
     * Same pattern as confirmGift for a request to one friend; only shop screens build the
     * message, so from the item box no dialog opens.
     */
    public void confirmRequest(int amount, int friendId, String friendName, String itemName, int itemIndex) {
        String unit = amount + "个";
        String itemLabel = (String) this.itemList.getFocusedChild().getObject(0);
        String message = null;
        if (shopInfo != null) {
            message = "你确定向好友“" + friendName + "(" + friendId + ")”索要" + unit + "“" + itemLabel + "”吗？";
        }
        if (message != null) {
            // Slots 0 to 4 are read back by the requestConfirmButton branch of dispatchCommand.
            this.requestConfirmButton.setInt(0, friendId);
            this.requestConfirmButton.setObject(1, friendName);
            this.requestConfirmButton.setObject(2, itemName);
            this.requestConfirmButton.setInt(3, amount);
            this.requestConfirmButton.setInt(4, itemIndex);
            DialogPanel dialog = new DialogPanel("提示", this, this.requestConfirmButton);
            dialog.createTextArea(message);
            dialog.setButtons(new TextButton("確定"), new TextButton("取消"));
            dialog.attachToCurrent();
        }
    }

    /**
     * Border colours shared by the preview panel and message box.
     */
    private static final int[] bgColors = { 0xAB8A68, 0xFFFFFF };

    /**
     * Opens a centred quantity popup pre-filled with 1; its OK and cancel buttons return to this
     * screen's dispatchCommand, which validates the count.
     */
    public void openBuyCountDialog() {
        if (localImage == null) {
            localImage = UiUtil.createImages(new int[]{7}, "/local.pak")[0];
        }
        AnimatedImage highlight = new AnimatedImage();
        highlight.setImageFrames(localImage, 1);
        inputDialogPanel = new CommandBar();
        inputDialogPanel.gradientColors = getBarColors();
        inputDialogPanel.borderColor = 0;
        RichTextLabel hintLabel = new RichTextLabel("请输入购买的数量");
        hintLabel.selectable = false;
        hintLabel.color =0;

        // 提示 2
        RichTextLabel hint = new RichTextLabel("按#删除输入的数值");
        hint.selectable = false;
        hint.color =0;

        // Width is the larger of the hint width plus 20 and two thirds of the inner width; height
        // is seven label heights.
        inputDialogPanel.setSize(Math.max(hint.getWidth2() + 20, this.innerWidth * 2 / 3), hintLabel.getHeight2() * 7);
        inputDialogPanel.setPosition((this.width - this.inputDialogPanel.getWidth2()) / 2, (this.height - this.inputDialogPanel.getHeight2()) / 2);
        inputDialogPanel.setButton(highlight, "提示", 4);
        inputDialogPanel.setButtons(inputOkButton, cancelButton);
        countInput = new InputField("", 3, 2);
        countInput.setInput("请输入购买数量:", 3, 2);
        //背景色
        countInput.setBackgroundColor(0xE2F8FD);
        countInput.borderColor = 0x1E639A;
        countInput.setMinHeight(hintLabel.getHeight2());
        countInput.setText("1");
        // Half the popup width, and tall enough for one line plus padding.
        countInput.setSize(this.inputDialogPanel.getWidth2() / 2, countInput.getContentLength() + 2 * countInput.paddingY);
        countInput.setCursorOn(true);
        hintLabel.setPosition(5, this.inputDialogPanel.innerY);
        countInput.setPosition((this.inputDialogPanel.getWidth2() - countInput.getWidth2()) / 2, hintLabel.getY() + hintLabel.getHeight2());
        hint.setPosition(5, countInput.getY() + countInput.getHeight2());
        inputDialogPanel.addChild(hintLabel);
        inputDialogPanel.addChild(countInput);
        inputDialogPanel.addChild(hint);
        // Commands from the popup's buttons are forwarded to this screen.
        inputDialogPanel.setNextHandler(this);
        addPopup(inputDialogPanel);
    }
    /**
     * Buttons of the quantity popup, handled in dispatchCommand.
     */
    public TextButton inputOkButton = new TextButton("確定");
    public TextButton cancelButton = new TextButton("取消");
    /**
     * Routes every command: the base class first, then the focused row, action buttons that open
     * confirmations, the confirmation ids that send requests, paging, help and OK. Each handled
     * branch except the request confirmation returns true.
     */
    public boolean dispatchCommand(Object id, Widget sender) {
        if (super.dispatchCommand(id, sender)) return true;
        // Selecting an item row shows its full description; page rows fall through to their own
        // branches below.
        if (id == this.itemList.getFocusedChild() && id != prevPageLabel && id != nextPageLabel) {
            if (this.boxInfo != null) {
                DialogPanel.showMessage(this.boxInfo.describe(this.itemList.getFocusIndex(), true));
            } else {
                DialogPanel.showMessage(this.shopInfo.getDescription(this.itemList.getFocusIndex(), true));
            }
            return true;
        }
        // The dialog is attached to the top screen and sends useAction back on confirm.
        if (id == useButton || id == wearButton) {
            DialogPanel dialog = new DialogPanel("提示", this, useAction);
            dialog.createTextArea("您确定使用物品“" + this.itemList.getFocusedChild().getObject(0) + "”吗？");
            dialog.attachTo(AppController.getTopScreen());
            return true;
        } else if (id == buyLabel || id == buyFromPanelButton) {
            DialogPanel dialog = new DialogPanel("提示", this, this.buyAction);
            dialog.createTextArea("您确定花费" + this.itemList.getFocusedChild().getInt(2) + "蛙币购买物品“" + this.itemList.getFocusedChild().getObject(0) + "”吗？");
            dialog.attachTo(AppController.getTopScreen());
            return true;
        } else if (id == exchangeButton) {
            DialogPanel dialog = new DialogPanel("提示", this, buyUseAction);
            dialog.createTextArea("您确定花费" + this.itemList.getFocusedChild().getInt(2) + "蛙币换购物品“" + this.itemList.getFocusedChild().getObject(0) + "”吗？");
            dialog.attachTo(AppController.getTopScreen());
            return true;
        } else if (id == useAction) {
            // Box type 4 uses request kind 6, other box types kind 1.
            this.tradeType = 4;
            ShopScreen.sendBuyItem(this.itemList.getFocusedChild(), this.boxInfo.type == 4 ? 6 : 1, 0, null,null,0);
            return true;
        } else if (id == buyAction) {
            // Reached from the buy confirmation; the count comes from the quantity field when it
            // has been opened, else 1.
            this.tradeType = 2;
            int count = 1;
            if (this.countInput != null) {
                String text = this.countInput.getText();
                // At most three characters, so counts run from 1 to 999; an empty field keeps the
                // default 1.
                if (text != null && text.length() > 0 && text.length() <= 3) {
                    count = Integer.parseInt(text);
                }

            }
            // A typed 0 is rejected here before anything is sent.
            if (count <= 0) {
                DialogPanel.showMessage("购买的数量不正确，请重新输入！");
                return true;
            }
            ShopScreen.sendItemPurchase(this.itemList.getFocusedChild(), 2, count, 0, null, null, null,0);
            return true;
        } else if (id == buyUseAction) {
            // An exchange always trades exactly one item.
            this.tradeType = 1;
            ShopScreen.sendItemPurchase(this.itemList.getFocusedChild(), 1, 1, 0, null, null, null,0);
            return true;
        } else if (id == buyButton) {
            // Buying through buyButton goes via the quantity popup first.
            openBuyCountDialog();
            return true;
        } else if (id == inputOkButton) {
            // Here an empty field counts as 0 and is rejected, unlike the buyAction branch.
            String text = this.countInput.getText();
            int count = 0;
            if (text != null && text.length() > 0 && text.length() <= 3) {
                count = Integer.parseInt(text);
            }
            if (count <= 0) {
                DialogPanel.showMessage("购买的数量不正确，请重新输入！");
                return true;
            }
            // The popup closes only for a valid count; the confirm dialog then sends buyAction,
            // which reads the same field again.
            removePopup(this.inputDialogPanel);
            DialogPanel dialog = new DialogPanel("提示", this, this.buyAction);
            dialog.createTextArea("您确定花费" + count + "x" + this.itemList.getFocusedChild().getInt(2) + "蛙币购买" + count + "个物品“" + this.itemList.getFocusedChild().getObject(0) + "”吗？");
            dialog.attachTo(AppController.getTopScreen());
            return true;
        } else if (id == this.giftConfirmButton) {
            // tradeType 3 makes the result handler show the gift message.
            this.tradeType = 3;
            Widget selected = this.itemList.getFocusedChild();
            int total = giftConfirmButton.getInt(0);
            String target = (String) giftConfirmButton.getObject(1);
            int[] allowedGenders = (int[]) giftConfirmButton.getObject(2);
            String[] friendNames = (String[]) giftConfirmButton.getObject(3);
            String giftName = (String) giftConfirmButton.getObject(4);
            int amount = giftConfirmButton.getInt(5);
            int giftIndex = giftConfirmButton.getInt(6);
            // Shop gifts use purchase kind 3 with the friend count; a single target is wrapped
            // into one-element arrays.
            if (shopInfo != null) {
                if (allowedGenders != null) {
                    ShopScreen.sendItemPurchase(selected, 3, amount, allowedGenders.length, allowedGenders, friendNames, giftName,giftIndex);
                } else if (total > 0) {
                    ShopScreen.sendItemPurchase(selected, 3, amount, 1, new int[]{total}, new String[]{target}, giftName,giftIndex);
                }
            } else if (allowedGenders != null) {
                // From the item box only the first listed friend receives the item.
                ShopScreen.sendBuyItem(selected, 2, allowedGenders[0], friendNames[0], giftName,giftIndex);
            } else if (total > 0) {
                ShopScreen.sendBuyItem(selected, 2, total, target, giftName,giftIndex);
            }
            return true;
        } else if (id == this.requestConfirmButton) {
            // Sends purchase kind 4 to the single friend stored by confirmRequest.
            this.tradeType = 3;
            Widget selected = this.itemList.getFocusedChild();
            int total = this.requestConfirmButton.getInt(0);
            String target = (String) this.requestConfirmButton.getObject(1);
            String giftName = (String) this.requestConfirmButton.getObject(2);
            int amount = this.requestConfirmButton.getInt(3);
            int giftIndex = this.requestConfirmButton.getInt(4);
            if (this.shopInfo != null && total > 0) {
                ShopScreen.sendItemPurchase(selected, 4, amount, 1, new int[]{total}, new String[]{target}, giftName,giftIndex);
            }
        } else if (id == this.cancelButton) {
            removePopup(this.inputDialogPanel);
            return true;
        } else if (id == this.friendGiftLabel || id == this.friendGiftAltLabel) {
            // Picker mode 0 for the plain label and 1 for the Alt label.
            int i = 0;
            if(id == this.friendGiftAltLabel){
                i = 1;
            }
            transferWindow = FriendPickScreen.open(this.itemList.getFocusedChild(),i,this);
            return true;
        } else if (id == this.sendLabel || id == this.sendAltLabel) {
            // Shop categories below 20 and box type 1 use the clothing title; everything else uses
            // the item title.
            String title = null;
            if (this.shopInfo != null) {
                if (this.shopInfo.category < 20) {
                    title = "赠送服饰";
                } else {
                    title = "赠送物品";
                }
            } else if (this.boxInfo != null) {
                if (this.boxInfo.type == 1) {
                    title = "赠送服饰";
                } else {
                    title = "赠送物品";
                }
            }
            new TradeForm(AppController.getTopScreen(), this).showInquiryForm(title, id == this.sendAltLabel);
            return true;
        } else if (id == this.askFriendLabel) {
            transferWindow = FriendPickScreen.open(this.itemList.getFocusedChild(),2,this);
            return true;
        } else if (id == this.allClothesLabel) {
            return true;
        } else if (id == this.rechargeLabel) {
            AppController.handleShopAction(1, null);
            return true;
        } else if (id == this.prevPageLabel) {
            // Steps back 20 entries, the page size passed in deactivate's requests, only while the
            // offset is above 1; clearing busy makes deactivate reload.
            if (this.boxInfo != null && this.boxInfo.headerRows > 1) {
                this.boxInfo.headerRows -= 20;
                this.clearBusy();
            } else if (this.shopInfo != null && this.shopInfo.version > 1) {
                this.shopInfo.version -= 20;
                this.clearBusy();
            }
            return true;
        } else if (id == this.nextPageLabel) {
            // Steps forward 20 entries with no upper check; the reply's next-page flag decides
            // whether key 7 can page again.
            if (this.boxInfo != null) {
                this.boxInfo.headerRows += 20;
                this.clearBusy();
            } else if (this.shopInfo != null) {
                this.shopInfo.version += 20;
                this.clearBusy();
            }
            return true;
        } else if (id == this.helpLabel) {
            // Removes the previous-page row from the index before looking up the description.
            int u = this.itemList.getFocusIndex();
            if (this.boxInfo != null) {
                if (this.boxInfo.headerAdded) {
                    --u;
                }
                DialogPanel.showMessage(this.boxInfo.describe(u, true));
            } else {
                if (this.shopInfo.isLimited) {
                    --u;
                }
                DialogPanel.showMessage(this.shopInfo.getDescription(u, true));
            }
            return true;
        }else if(id == okButton){
            // Redispatches the focused row, so on a page label OK pages and on an item it shows
            // the description.
            return dispatchCommand(itemList.getFocusedChild(), this);
        }
        return false;
    }

    /**
     * Restores the buttons saved when focus went to a page label; before any such save this does
     * nothing.
     */
    private void applyPendingSelection() {
        if (pendingFirst != null) {
            setButtons(pendingFirst, pendingSecond);
        }
    }

    /**
     * On page rows, saves the current buttons, blanks the preview and description, and shows OK;
     * on item rows, shows the description and, for shop categories up to 16 or box type 1, arms a
     * delayed image fetch when the item differs from the last fetched one.
     */
    public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
        super.notifyFocusChange(oldFocus, newFocus);
        if (newFocus == nextPageLabel || newFocus == prevPageLabel) {
            pendingFirst = leftItem;
            pendingSecond = rightItem;
            if (messageBox != null) {
                messageBox.setText("");
            }
            if (itemImage != null) {
                itemImage.setImageFrames((Image) null, 0);
            }
            if (moneyLabel != null) {
                moneyLabel.visible = true;
            }
            setButtons(okButton, getBackButton());
            return;
        }
        if (newFocus != null) {
            // The list index includes a previous-page row when one exists, so it is reduced by one
            // to index the data.
            int u = this.itemList.getFocusIndex();
            if (this.shopInfo != null) {
                if (this.shopInfo.isLimited) {
                    --u;
                }
                showShopItem(u);
            } else if (this.boxInfo != null) {
                if (this.boxInfo.headerAdded) {
                    --u;
                }
                showBoxItem(u);
            }
            // Arming only resets state; deactivate sends the request after the 2000 ms wait.
            if (shopInfo != null && shopInfo.category <= 16) {
                int itemId = newFocus.getInt(0);
                if (itemId > 0 && itemId != currentItemId) {
                    currentItemId = 0;
                    pendingFetch = true;
                    fetchStartTime = System.currentTimeMillis();
                    itemImage.setImageFrames((Image) null, 0);
                    moneyLabel.visible = true;
                    moneyLabel.setText("正获取图片...");
                    // Category 4 gives fetchKind 10, above 4 gives 1, 3 and below give 0; for
                    // example category 12 gives 1.
                    if (shopInfo.category > 3) {
                        if (shopInfo.category == 4) {
                            fetchKind = 10;
                        } else {
                            fetchKind = 1;
                        }
                    } else {
                        fetchKind = 0;
                    }
                }
            } else if (boxInfo != null && boxInfo.type == 1) {
                // Box items pick fetchKind from their own category in slot 3: 22 gives 1, 6 gives
                // 10, others 0.
                int itemId = newFocus.getInt(0);
                int category = newFocus.getInt(3);
                if (itemId > 0 && itemId != currentItemId) {
                    currentItemId = 0;
                    pendingFetch = true;
                    fetchStartTime = System.currentTimeMillis();
                    itemImage.setImageFrames((Image) null, 0);
                    moneyLabel.visible = true;
                    moneyLabel.setText("正获取图片...");
                    if (category == 22) {
                        fetchKind = 1;
                    } else if (category == 6) {
                        fetchKind = 10;
                    } else {
                        fetchKind = 0;
                    }
                }
            }
            // Runs for every item focus, so buttons replaced on a page row come back as soon as an
            // item is focused again.
            applyPendingSelection();
        } else {
            applyPendingSelection();
        }
    }
}
