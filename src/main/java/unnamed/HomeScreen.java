/*
 * Builds the main screen: a rounded header with the player's avatar and two alternating info tabs,
 * a 3-row grid of item cells, and the chat message area below, with OK and exit buttons in the
 * command bar. Header values are read from AppController.settings, which applyProfile fills from a
 * server packet. Choosing a grid cell or pressing OK runs the item's built-in action by id or
 * opens its link, then reports the id to the server. Focus and scroll offsets live in static
 * fields saved on hide, so a new instance reopens on the same page. Static helpers keep item
 * images in the ngminfo record store and show a profile confirmation dialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 主頁畫面。
 */
public class HomeScreen extends CommandBar {

    /**
     * 背景圖片在資源包中的序號
     */
    private static final int HOMEPAGE_IMG = 0;
    /**
     * 上方資訊框的高度
     */
    private int barHeight2 = 48;
    /**
     * 中間表格的高度
     */
    private int panelHeight = 165;
    /**
     * 物品表格
     */
    private GridPanel gridPanel;
    /**
     * 表格左右兩側的捲動提示圖
     */
    private AnimatedImage[] buttonSprites = new AnimatedImage[2];
    /**
     * 上次離開時的焦點與捲動位置
     */
    private static int recentFocusColumn = 1;
    /**
     * The four recent fields are static, so they outlive this screen and are reapplied by
     * buildItemGrid and onShow. recentFocusRow holds the cursor X and recentFocusColumn the cursor
     * Y, matching the argument order of selectCell.
     */
    private static int recentFocusRow = 1;
    private static int recentHorizontalOffset = 0;
    private static int recentVerticalOffset = 0;
    /**
     * 上次切換的時間
     */
    private long lastSwitchTime;
    /**
     * Set only in deactivate; lastSwitchTime starts at construction.
     */
    private long currentTime;
    /**
     * 區分是基本信息還是詳細信息
     * 0表示基本，1表示詳細
     */
    private int tabIndex;
    /**
     * 兩個頁面：基本信息、詳細信息
     */
    private static int tabCount = 2;
    /**
     * 切換頁面的時間（秒）
     */
    private static int tabIntervalSec = 5;
    /**
     * 詳細信息換行後的行數組
     */
    private String[] wrappedLines;
    /**
     * 以下兩個按鈕
     */
    private TextButton okButton = new TextButton(null, "確定");
    private final TextButton exitButton = new TextButton(null, "退出");

    private final String exitConfirmText = "您確定要退出嗎？";

    public static int[] itemIds;
    public static int[] itemStates;
    public static String[] itemUrls;

    /**
     * 預設的功能ID順序
     */
    public static final int[] DEFAULT_ITEM_IDS = {100, 101, 102, 103, 104,
        120, 106, 108, 107, 109, 110, 111, 121, 117, 114, 116};
    /**
     * 各功能在圖片包中的圖片序號
     */
    private int[] slotOrder;
    /**
     * 詳細資訊頁的圖示
     */
    public static Image badgeIcon;
    /**
     * 選中格子時疊加顯示的圖
     */
    private AnimatedImage titleSprite;
    /**
     * 頭像
     */
    private CardView avatarView;

    /**
     * 背景圖片
     */
    private Image localBackground;

    /**
     * Maps an item's index in DEFAULT_ITEM_IDS to its image slot in the pack. Entry i belongs to
     * DEFAULT_ITEM_IDS[i], so id 102, at index 2, uses slot 13.
     */
    public void initSlotOrder() {
        slotOrder = new int[]{5, 2, 13, 9, 7, 16, 8, 6, 10, 4, 0, 1, 14,
            11, 12, 15};
    }

    /**
     * 建構子，建立選單按鈕、捲動提示圖、頭像與功能表格
     */
    public HomeScreen() {
        // This runs first because buildItemGrid creates ItemCells that read slotOrder through
        // getSlotOrder.
        initSlotOrder();
        // The badge icon is static, loaded once and shared by every instance.
        if (badgeIcon == null) {
            badgeIcon = UiUtil.createImages(new int[]{54},
                    "comm.pak")[0];
        }
        int[] ids = {17, 3};
        Image[] images = UiUtil.createImages(ids, "comm.pak");
        // 左側提示圖
        buttonSprites[0] = new AnimatedImage();
        buttonSprites[0].setImageFrames(images[0], 1);
        // Both hints are centred vertically beside the grid. The subtraction binds before the
        // shift, so an image 20 pixels high gives y = 48 + (145 >> 1) = 120.
        buttonSprites[0].setPosition(0, barHeight2
                + (panelHeight - images[0].getHeight() >> 1));

        // 右側提示圖（同一張圖，設定不同的幀值）
        buttonSprites[1] = new AnimatedImage();
        buttonSprites[1].setImageFrames(images[0], 1);
        buttonSprites[1].setFrameValue(1 << 17);
        // The right hint sits flush with the right edge using the left sprite's width, which
        // matches because both use the same image.
        buttonSprites[1].setPosition(width - buttonSprites[0].getWidth2(),
                barHeight2 + (panelHeight - images[0].getHeight() >> 1));

        // 選中格子時疊加的圖
        titleSprite = new AnimatedImage(images[1]);

        // Keys 3 and 5 hold the rank and VIP levels that applyProfile stores; paintContent passes
        // the same keys to the avatar on every paint.
        avatarView = new CardView(AppController.settings.getInt(3), -1, AppController.settings
                .getInt(5));
        lastSwitchTime = System.currentTimeMillis();
        buildItemGrid();

        super.setButtons(okButton, exitButton);

        GameRoom.resetGlobals();
    }

    private void buildItemGrid() {
        // 沒有已保存的列表時，使用預設功能
        if (itemIds == null || itemIds.length == 0) {
            itemIds = new int[DEFAULT_ITEM_IDS.length];
            itemStates = new int[DEFAULT_ITEM_IDS.length];
            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = DEFAULT_ITEM_IDS[i];
                itemStates[i] = 1;
            }
        }

        int baseRowCount = 3;
        int itemCount = itemIds.length;
        // Ceiling division gives the column count: 16 items over 3 rows make (16 + 2) / 3 = 6
        // columns, leaving the last two slots null.
        int rows = (itemCount + baseRowCount - 1) / baseRowCount;
        ItemCell[][] cells = new ItemCell[baseRowCount][rows];

        int limitedIndex = 0;
        int totalRows = 0;

        for (int i = 0; i < itemCount; i++) {
            // Items fill column by column, so item 7 goes to row 7 % 3 = 1, column 7 / 3 = 2. The
            // item's state becomes the cell type, and its position in DEFAULT_ITEM_IDS picks the
            // pack slot.
            int row = i % baseRowCount;
            int col = i / baseRowCount;
            int sprIdx = UiUtil.indexOfInt(itemIds[i], DEFAULT_ITEM_IDS);
            cells[row][col] = new ItemCell(this, sprIdx, itemStates[i]);
            cells[row][col].overlaySprite = titleSprite;
            cells[row][col].itemId = itemIds[i];
        }

        // The page is 3 by 3 cells, and the saved offsets are reapplied only if they still fall
        // inside the table.
        gridPanel = new GridPanel(this, cells, baseRowCount, 3,
                recentHorizontalOffset, recentVerticalOffset);
        // Bounds are set before buildPage so every cell is sized first; buildPage then loads
        // images and recentres the loaded cells.
        gridPanel.setBounds(0, barHeight2 + 2, width,
                panelHeight + 6);
        // 只用目前頁的格子布局
        gridPanel.setCells(gridPanel.buildPage());
        gridPanel.selectCell(recentFocusRow, recentFocusColumn);
        gridPanel.rowGap = 2;
        gridPanel.setPosition(0, barHeight2 + 2);
        gridPanel.setNextHandler(this);
        gridPanel.fillColor = -1;
        addChild(gridPanel);
    }

    public void paintFill(Graphics g) {
        // The background is loaded on first paint and kept for later paints.
        if (localBackground == null) {
            localBackground = UiUtil.createImages(
                    new int[]{HOMEPAGE_IMG}, "/local.pak")[0];
        }
        UiUtil.tileImage(g, localBackground, 0, getContentWidth(), width,
                this.height - barHeightValue - getContentWidth());
    }

    public void paintContent(Graphics g) {
        super.paintContent(g);
        int padding = 3;
        int cornerRadius = 10;
        int headerLeft = padding;
        int headerTop = 0;
        int headerWidth = width - padding * 2;
        int headerHeight2 = barHeight2;

        // The lower box begins just below the grid.
        int contentAreaTop = gridPanel.getY() + gridPanel.getHeight2() + padding;

        int darkBlue = 0x0070C6;
        int lightBlue = 0x00D4FF;
        int paleBlue = 0x8DEBFF;
        int rankLevel = AppController.settings.getInt(3);
        int vipLevel = AppController.settings.getInt(5);
        // Rank and VIP are read from settings on every paint, so profile changes reach the avatar
        // without rebuilding the screen.
        avatarView.configure(rankLevel, -1, vipLevel, 3);
        g.setColor(lightBlue);
        // 畫上半邊box
        g.fillRoundRect(headerLeft, headerTop, headerWidth, headerHeight2,
                cornerRadius, cornerRadius);
        g.setColor(darkBlue);
        g.drawRoundRect(headerLeft, headerTop, headerWidth, headerHeight2,
                cornerRadius, cornerRadius);
        g.setColor(paleBlue);

        // 相片框的起點與寬高
        int avatarAreaLeft = padding * 2;
        int contentCursorTop = padding;
        // The avatar box is square and fills the header height less padding on both sides: 48 - 6
        // = 42 pixels.
        int avatarBoxW = barHeight2 - padding * 2;
        int avatarBoxH = barHeight2 - padding * 2;

        // 頭像在相片框內置中
        int avatarOffsetX = avatarAreaLeft
                + (avatarBoxW - avatarView.getWidth2() >> 1);
        int avatarOffsetY = contentCursorTop
                + (avatarBoxH - avatarView.getHeight2() >> 1);

        // 畫相片框
        g.fillRoundRect(avatarAreaLeft, contentCursorTop, avatarBoxW,
                avatarBoxH, cornerRadius, cornerRadius);

        // 資料框的起點與寬高
        int infoBoxLeft = avatarAreaLeft + avatarBoxW + padding;
        // The info box starts right of the avatar box, at 6 + 42 + 3 = 51 pixels.
        int infoBoxTop = padding;
        int infoBoxW = width - infoBoxLeft - padding * 2;
        int infoBoxH = barHeight2 - padding * 2;

        int lineHeight = Theme.getPrimaryFont().getHeight();

        // 資料框內文字區
        int infoCursorLeft = infoBoxLeft + padding * 2;
        int textWidth = infoBoxW - padding * 4;
        // Two text lines are spread over the box with three equal gaps. A 42-pixel box with
        // 12-pixel lines gives gaps of (42 - 24) / 3 = 6, so the first line starts at 3 + 6 = 9.
        int infoCursorTop = infoBoxTop + (infoBoxH - lineHeight * 2) / 3;
        int lineGap = (infoBoxH - lineHeight * 2) / 3;
        int iconGap = 3;

        // 畫資料框
        g.fillRoundRect(infoBoxLeft, infoBoxTop, infoBoxW, infoBoxH,
                cornerRadius, cornerRadius);

        avatarView.setPosition(avatarOffsetX, avatarOffsetY);
        avatarView.paint(g);

        // Scroll hints appear only when the grid has more columns than the 3 a page shows.
        if (gridPanel.getCells2()[0].length > 3) {
            buttonSprites[0].paint(g);
            buttonSprites[1].paint(g);
        }

        // 準備資訊
        String playerName = (String) AppController.settings.getObject(0);
        if (playerName == null)
            playerName = "";
        String bronzeCoins = AppController.settings.getInt(21) + "";
        int textColor = 0x00205C;
        int points = AppController.settings.getInt(11);
        int rank = AppController.settings.getInt(12);
        String guildName = (String) AppController.settings.getObject(1);
        playerName = UiUtil.trimToWidth(playerName, Theme.getPrimaryFont(),
                textWidth - iconGap);
        g.setFont(Theme.getPrimaryFont());
        if (tabIndex == 0) {
            g.setColor(Theme.getColor(vipLevel));
            g.drawString(playerName, infoCursorLeft, infoCursorTop
                            + Theme.getPrimaryHeight(),
                    Graphics.LEFT | Graphics.BOTTOM);
            int totalLines = 1;
            // The guild name is wrapped once and cached. Only totalLines = 1 line is drawn, so
            // when the name needs more than one line, the last character of the first line is
            // replaced by an ellipsis.
            if (wrappedLines == null) {
                wrappedLines = UiUtil.wrapTextWidth(guildName,
                        Theme.getPrimaryFont(), textWidth, false);
                if (wrappedLines != null && wrappedLines.length > totalLines)
                    wrappedLines[totalLines - 1] = wrappedLines[totalLines - 1].substring(
                            0, wrappedLines[totalLines - 1].length() - 1)
                            + "...";
            }

            if (wrappedLines != null && wrappedLines.length > 0) {
                g.setColor(textColor);
                // 顯示行數
                for (int i = 0; i < totalLines; i++) {
                    // For the single drawn line i is 0, so the cursor does not move and the guild
                    // line sits one line plus a gap below the name.
                    infoCursorTop += (lineHeight + lineGap) * i;
                    g.drawString(wrappedLines[i], infoCursorLeft,
                            infoCursorTop + lineHeight + lineGap
                                    + Theme.getPrimaryHeight(),
                            Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        } else if (tabIndex == 1) {
            // The badge is centred vertically on the first text line, with the coin count drawn to
            // its right.
            g.drawImage(badgeIcon, infoCursorLeft,
                    infoCursorTop - (badgeIcon.getHeight() - lineHeight) / 2,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(textColor);
            g.drawString("：" + bronzeCoins, infoCursorLeft
                            + badgeIcon.getWidth() + iconGap,
                    infoCursorTop + Theme.getPrimaryHeight(),
                    Graphics.LEFT | Graphics.BOTTOM);
            // 畫戰/經
            g.setColor(textColor);
            g.drawString("戰/經：" + points + "/" + rank, infoCursorLeft,
                    infoCursorTop + lineHeight + lineGap
                            + Theme.getPrimaryHeight(), Graphics.LEFT
                            | Graphics.BOTTOM);
        }

        // 畫下半邊box
        g.setColor(lightBlue);
        // The lower box runs from below the grid to the command bar: a fill, an outline, then a
        // paler inset area into which the chat messages are drawn.
        g.fillRoundRect(padding, contentAreaTop, width - padding * 2, height
                - getBarHeight() - contentAreaTop - padding, cornerRadius,
                cornerRadius);
        g.setColor(darkBlue);
        g.drawRoundRect(padding, contentAreaTop, width - padding * 2 - 1,
                height - getBarHeight() - contentAreaTop - padding,
                cornerRadius, cornerRadius);
        g.setColor(paleBlue);
        g.fillRoundRect(padding * 2, contentAreaTop + padding, width
                        - padding * 4, height - getBarHeight() - contentAreaTop
                        - padding * 3, cornerRadius,
                cornerRadius);

        ChatScreen2.paintMessages(g, padding * 2, contentAreaTop + padding,
                width - padding * 4, height - getBarHeight() - contentAreaTop
                        - padding * 3);
    }

    /**
     * 每隔tabIntervalSec秒切換一次資訊頁
     */
    public void deactivate() {
        super.deactivate();
        currentTime = System.currentTimeMillis();
        // The tab flips whenever deactivate runs at least tabIntervalSec whole seconds after the
        // last switch. Because of integer division, 4999 ms counts as 4 and waits, while 5000 ms
        // counts as 5 and flips between 0 and 1.
        if ((currentTime - lastSwitchTime) / 1000 >= tabIntervalSec) {
            lastSwitchTime = currentTime;
            tabIndex = (tabIndex + 1) % tabCount;
        }
    }

    public boolean dispatchCommand(Object action, Widget sender) {
        // The exit button opens a confirmation dialog carrying exitConfirmText. That same String
        // instance is matched by reference in the next branch to perform the exit.
        if (exitButton == action) {
            DialogPanel dpPanel = new DialogPanel("提示", this,
                    exitConfirmText);
            dpPanel.createTextArea(exitConfirmText);
            dpPanel.attachTo(AppController.getCurrentScreen());
            return true;
        } else if (exitConfirmText == action) {
            showExitConfirm();
            return true;
        } else if (sender instanceof GameBoard || action == okButton) {
            int selected = ((ItemCell) gridPanel.getFocusedChild()).itemId;
            // Built-in actions come first. Every id in DEFAULT_ITEM_IDS has a case there, so only
            // other ids reach the link lookup below.
            if (dispatchItemAction(selected)) {
                sendItemRequest(selected);
                return true;
            }

            int selectedIndex = UiUtil.indexOfInt(selected, itemIds);
            if (selectedIndex >= 0 && selectedIndex < itemIds.length) {
                String itemInfo = "";
                // itemUrls is indexed like itemIds, and a missing entry falls back to a fixed
                // portal address.
                String itemUrl = HomeScreen.itemUrls[selectedIndex];
                if (itemUrl == null) {
                    itemUrl = "http://wap.portal.example";
                }
                AppController.openLink(itemUrl, itemInfo);
                sendItemRequest(selected);
                return true;
            }
        }
        return false;
    }

    public static void sendItemRequest(int itemId) {
        // The request is three fixed leading bytes followed by the item id.
        ByteWriter bw = new ByteWriter(7);
        bw.writeBytes(new byte[]{0, 0, 2});
        bw.writeInt(itemId);
        PacketHandler.sendPacket(bw.toByteArray());
    }

    private boolean dispatchItemAction(int selected) {
        switch (selected) {
            // The progress panel returns to the current top screen and shows the friend panel over
            // it; the reload starts after the screen is set.
            case 100: {
                FriendPanel fp = new FriendPanel();
                ProgressPanel pp = new ProgressPanel("正在獲取我的蛙友...");
                pp.setBackComponent(AppController.getTopScreen());
                pp.setOverlay(fp);
                AppController.setScreen(pp);
                FriendPanel.reload();
            }
                return true;
            case 101:
                AppController.handleShopAction(1, null);
                return true;
            case 102:
                ShopScreen.openShop();
                return true;
            case 103:
                AppController.setScreen(new MyHomeScreen());
                return true;
            case 104:
                openRegionSelect();
                return true;
            case 106: {
                ProgressPanel.create("正在進入我的信箱...");
                MailMenu.mailReady = true;
                PacketHandler.sendPing();
                return true;
            }
            case 107: {
                // Web features open a login URL built from a per-feature number, titled with the
                // feature's name.
                String petUrl = AppController.buildLoginUrl(26);
                AppController.openLink(petUrl, "我的寵物");
                return true;
            }
            case 108: {
                String encouragePtUrl = AppController.buildLoginUrl(21);
                AppController.openLink(encouragePtUrl, "猜猜樂");
                return true;
            }
            case 109: {
                String forumUrl = AppController.buildLoginUrl(16);
                AppController.openLink(forumUrl, "蛙園論壇");
                return true;
            }
            case 110: {
                String cardsUrl = AppController.buildLoginUrl(18);
                AppController.openLink(cardsUrl, "火爆拍賣");
                return true;
            }
            case 111: {
                String paWebUrl = AppController.buildLoginUrl(42);
                AppController.openLink(paWebUrl, "線上書屋");
                return true;
            }
            case 114:
                AppController.setScreen(new ServiceCenterScreen());
                return true;
            case 116:
                ServiceCenterScreen.showDialog(this);
                return true;
            case 117: {
                String rankUrl = AppController.buildLoginUrl(19);
                AppController.openLink(rankUrl, "排行榜");
                return true;
            }
            case 120: {
                // Key code 57 with action 0 is forwarded to the current screen's key handler
                // instead of opening a screen here.
                AppController.getCurrentScreen().handleKey(57, 0);
                return true;
            }
            case 121: {
                String itemsUrl = AppController.buildLoginUrl(45);
                AppController.openLink(itemsUrl, "我的物品箱");
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * 進入物品箱
     *
     * @param callback 回傳點
     */
    public static void openBackpack(Widget callback) {
        if (null != null) {
            DialogPanel.showMessage("您已經呼出物品箱，請先返回！");
        } else {
            AppController.setScreen(new AvatarShopPanel(callback));
        }
    }

    /**
     * 跳轉到選擇頁，選定後通知伺服器
     */
    public static void openRegionSelect() {
        GameScreen rs = new GameScreen(new Widget() {
            // The selection screen passes itself as callback; its current id becomes the room id,
            // and its sub-id is passed when joining.
            public boolean dispatchCommand(Object action, Widget callback) {
                GridMenuScreen menu = (GridMenuScreen) callback;
                GameRoom.roomId = menu.getCurrentId();
                GameRoom.joinRoom(0, "", menu.getCurrentSubId());
                return true;
            }
        }, true, 0);

        AppController.setScreen(rs);
    }

    /**
     * 確認退出後的處理
     */
    public void showExitConfirm() {
        StartupScreen waitScreen = new StartupScreen(false);
        waitScreen.loading = true;
        AppController.setScreen(waitScreen);
        StartupScreen.sendHeartbeat();
    }

    /**
     * 讀取伺服器下發的玩家資料並寫入設定
     *
     * @param action
     * @param ba
     */
    public static void applyProfile(int action, ByteReader ba) {
        // Fields are read in the exact order the packet carries them. Each read consumes bytes, so
        // adding or reordering one shifts every later value.
        int userId = ba.readInt();
        String userName = ba.readString();
        String guildName = ba.readString();
        // A missing guild name is stored as an ellipsis.
        if (guildName == null)
            guildName = "...";
        int rankLevel = ba.readInt();
        int vipLevel = ba.readUnsignedByte();
        int roomLevel = ba.readUnsignedShort();
        int userLv = ba.readInt();
        int userCulture = ba.readInt();
        int bronzeCoins = ba.readInt();
        int points = ba.readInt();
        int rank = ba.readInt();
        int isStillNewbie = ba.readUnsignedByte();
        int cannonNo = ba.readUnsignedByte();
        int unread = ba.readInt();
        int regionNo = ba.readInt();
        int cityNo = ba.readInt();
        String regionCity = ba.readString();

        // 声音设置
        SettingsScreen2.soundFlag = ba.readUnsignedByte();

        // 设置界面保存信息
        String hp = ba.readString();
        AppController.settings.setObject(3, hp);
        AppController.settings.setInt(0, userId);

        AppController.settings.setInt(24, unread);
        // A region number of zero or less leaves the stored region as it was.
        if (regionNo > 0)
            AppController.settings.setInt(23, regionNo);
        AppController.settings.setInt(19, userLv);
        // 文化度
        AppController.settings.setInt(20, userCulture);
        AppController.settings.setInt(21, bronzeCoins);

        // Keys 3 and 5 feed the avatar and name colour in paintContent, and keys 21, 11 and 12
        // feed the detail tab.
        AppController.settings.setInt(3, rankLevel);
        AppController.settings.setInt(5, vipLevel);
        AppController.settings.setInt(4, roomLevel);
        AppController.settings.setInt(11, points);
        AppController.settings.setInt(12, rank);
        AppController.settings.setInt(13, isStillNewbie);
        AppController.settings.setInt(14, cannonNo);
        AppController.settings.setObject(0, userName);
        AppController.settings.setObject(1, guildName);
        AppController.settings.setInt(27, cityNo);
        AppController.settings.setObject(10, regionCity);
        ChatScreen2.getInstance().updateTitle(cityNo, regionCity);

        // Text editor defaults are reset for VIP level 0 and for levels above 2, but not for 1 or
        // 2.
        if (0 == vipLevel || vipLevel > 2) {
            MetaTextEditor.initDefaults();
        }
    }

    /**
     * 彈出確認省份與城市的對話框
     */
    public static void showProfileDialog() {
        ScrollableList dlgContent = new ScrollableList();
        dlgContent.gradientColors = getBarColors();
        // 對話框寬
        int rw = ScreenHost.canvas.getWidth() * 4 / 5;
        // 對話框高
        int ch = ScreenHost.canvas.getHeight() * 4 / 5;
        DialogPanel dlg = new DialogPanel("提示", null, null);
        // The dialog stays open after actions so a failed city check can keep it on screen; the
        // handler below closes it itself.
        dlg.closeOnAction = false;
        dlg.setBounds((ScreenHost.canvas.getWidth() - rw) / 2,
                (ScreenHost.canvas.getHeight() - ch) / 2, rw, ch);
        dlg.setContent2(dlgContent);
        dlg.attachTo(AppController.getTopScreen());
        dlgContent.fillColor = -1;
        final DialogPanel dialog = dlg;
        final ScrollableList list = dlgContent;
        // py accumulates heights so the label, address picker and text field stack downward, and
        // their total becomes the list's content length.
        int px = 4;
        int py = 4;
        RichTextLabel tipLabel = new RichTextLabel("請確認您的資料：");
        tipLabel.selectable = false;
        tipLabel.color = 0;
        tipLabel.setPosition(px, py);
        dlgContent.addChild(tipLabel);
        py += tipLabel.getHeight2();

        final AddressSelectScreen areaList = new AddressSelectScreen(1, 2, dlgContent);
        areaList.setLevelOptions(1, AppController.getCityNames(), AppController.getCityIds(), "", 10);
        areaList.setPosition(px, py);
        areaList.setSize(dlg.getWidth2() - px, areaList.getHeight2());
        dlgContent.addChild(areaList);
        py += areaList.getHeight2();

        TextField2 amyEditor = new TextField2();
        amyEditor.selectable = false;
        amyEditor.fillColor = -1;
        amyEditor.setBounds(px, py, dlgContent.getWidth2() - 2 * px, 100);
        amyEditor.setText(PakReader.loadString(19));
        // The text field's height is reduced to its content length plus 6 pixels.
        amyEditor.setSize(amyEditor.getWidth2(),
                amyEditor.getContentLength() + 6);
        dlgContent.addChild(amyEditor);
        dlgContent.setContentLength(py + amyEditor.getHeight2());

        // 對話框的事件處理
        dlg.setNextHandler(new Widget() {
            public boolean dispatchCommand(Object action, Widget callback) {
                // The base handler gets the command first, and a consumed command ends here.
                if (super.dispatchCommand(action, callback)) {
                    return true;
                }
                if (callback == dialog) {
                    // 確定
                    if (action == list) {
                        int provinceId = areaList.getSelectedId(1);
                        int cityId = areaList.getSelectedId(2);
                        // Zero means nothing was chosen at that level; a 3-second message is shown
                        // and the dialog stays open.
                        if (provinceId == 0 || cityId == 0) {
                            DialogPanel.showTimed(3000, "請選擇省份和城市!");
                            return true;
                        }
                        // Only the province and city arguments carry values. Afterwards, settings
                        // store the city under keys 17 and 12 and the province under 18 and 13, as
                        // id and name.
                        PacketHandler.sendTransaction(null, null, -1, -1,
                                -1, null, -1, -1, -1, null, -1, provinceId,
                                cityId);
                        AppController.settings.setInt(17, cityId);
                        AppController.settings.setObject(12, areaList.getSelectedName(2));
                        AppController.settings.setInt(18, provinceId);
                        AppController.settings.setObject(13, areaList.getSelectedName(1));
                    }
                    // 不管確定或取消都關閉對話框
                    dialog.close();
                }
                return false;
            }
        });
        // 設定確定與取消的結果
        dlg.setOkResult(list);
        dlg.setCancelResult("");
    }

    public void onShow() {
        // 重新載入目前頁的格子並恢復焦點
        if (gridPanel != null) {
            // Rebuilding reloads images for visible cells whose sprite was cleared while hidden,
            // then restores the saved cursor.
            gridPanel.setCells(gridPanel.buildPage());
            gridPanel.selectCell(recentFocusRow, recentFocusColumn);
        }
    }

    private static String[] recordKeys;

    /**
     * 更新物品列表的記錄庫
     */
    public static void loadItemNames(String[] pngNames, byte[][] buf) {
        // 清除資源庫
        UiUtil.deleteStore("ngminfo");

        if (pngNames == null || pngNames.length == 0) {
            return;
        }

        if (buf == null || buf.length == 0) {
            return;
        }

        // Record ids follow the order of pngNames, and readRecords maps a name to its index plus
        // one.
        recordKeys = pngNames;

        boolean saved = UiUtil.saveRecords("ngminfo", buf);
        // After a failed save the item list is dropped, so the next buildItemGrid falls back to
        // the defaults.
        if (!saved) {
            itemIds = null;
        }
    }

    /**
     * 從資料庫中讀取相應id的資料
     */
    public static byte[][] readRecords(String[] ids) {
        if (ids == null) {
            return null;
        }
        RecordStore store = null;
        byte[][] recordDatas = new byte[ids.length][];
        try {
            // The store is opened without creating it, so a store that was never saved throws and
            // every entry comes back null.
            store = RecordStore.openRecordStore("ngminfo", false);
            store.setMode(RecordStore.AUTHMODE_PRIVATE, false);
            for (int i = 0; i < ids.length; i++) {
                // RMS record ids start at 1, hence the index plus one: the name at recordKeys[0]
                // is record 1.
                recordDatas[i] = store.getRecord(UiUtil.indexOfString(ids[i],
                                recordKeys) + 1);
            }
        } catch (Throwable e) {
            // Any failure returns the entries read so far and leaves later ones null, which
            // buildPage shows as blank images.
            return recordDatas;
        } finally {
            // The store is closed on both the normal and the failure path.
            UiUtil.closeStore(store);
        }
        return recordDatas;
    }

    public void onHide() {
        super.onHide();
        // 記住焦點與捲動位置，下次進入時恢復
        recentFocusColumn = gridPanel.getCursorY();
        recentFocusRow = gridPanel.getCursorX();
        recentHorizontalOffset = gridPanel.offsetX;
        recentVerticalOffset = gridPanel.offsetY;
        ChatScreen2.resetScroll();
    }

    public static int[] getSlotOrder(HomeScreen homeScreen) {
        return homeScreen.slotOrder;
    }
}
