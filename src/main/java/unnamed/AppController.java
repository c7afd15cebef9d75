/*
 * AppController is the application's single top-level ScreenHost. It owns the one server
 * connection, the login flag, a shared settings Widget addressed by integer slots, the queue of
 * tip popups, and the list of downloaded resource packages. Network messages enter dispatchAction,
 * which offers each one to child widgets, then PacketHandler, then its own opcode cases, then the
 * superclass. Dialog and popup-menu choices enter dispatchCommand and are routed by dialog type.
 * Each frame, deactivate pumps the connection, sends any queued packet and advances downloads,
 * while paintPopup draws the toolbar icons and the head of the popup queue. onPause writes
 * settings to the "nconfig" record, and loadSettings reads them back in the same field order at
 * start and on every onResume.
 */
package unnamed;

import client.MainApp;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main application controller / framework class. Manages the application lifecycle,
 * the screen stack, login state, server connection, navigation, and high-level
 * event dispatch. Extends ScreenHost.
 */
public class AppController extends ScreenHost {

	/**
	 * Shared key/value store used across the app. Slots seen here: int 0 is the user id, object 6
	 * a string kept across disconnects, object 9 the account string used for login and signing,
	 * int 4 and int 5 are thresholds read by checkLevel and onKey, and objects 11–14 with ints
	 * 17–18 are filled by opcode 65808.
	 */
	public static final Widget settings = new Widget();    
    /**
     * Only one link exists at a time. connect creates it, its scheme chosen from serverUrl, and
     * disconnect clears it.
     */
    private static BaseConnection connection;
    /**
     * Volatile, so a write made on one thread is seen by the paint, key and tick paths that read
     * it. disconnect is what sets it back to false.
     */
    public static volatile boolean loggedIn = false;
    /**
     * Replaced only through setServerUrl, which accepts nothing without "://". start resets it to
     * this default before loadSettings can restore a stored value.
     */
    public static String serverUrl = "socket://msite.gs.portal-hk.example:5310";
    /**
     * FIFO of TipPopup objects. createPage appends to it or replaces the head, and paintPopup
     * draws the head and removes it once it is finished or cannot be shown.
     */
    public static final Vector pendingMessages = new Vector();
    /**
     * The three toolbar icons share one three-frame image and differ only by frame, which
     * layoutToolbar assigns as 0, 1 and 2.
     */
    public static final AnimatedImage toolbarLeft = new AnimatedImage();
    public static final AnimatedImage toolbarMiddle = new AnimatedImage();
    public static final AnimatedImage toolbarRight = new AnimatedImage();
    /**
     * Drawn only while the connection reports failure, blinking through paintPopup's frame toggle.
     */
    public static final AnimatedImage chatIcon = new AnimatedImage();
    /**
     * Shown as the first entry of the popup menu. handleMenuKey only sends a request for it when
     * it is above zero.
     */
    public static int unreadCount = 0;
    public static String wapHost = "wap.portal-cn.example";
    public static int clientType = 1;
    /**
     * Canvas frame time of the last popup shown or the last flash-message check. It drives the
     * 120000 ms idle interval in paintPopup.
     */
    private long lastPollTime;
    public static boolean pendingRestart;
    /**
     * SoundPlayer created on the first logEvent call that happens while sound is enabled.
     */
    private static SoundPlayer logger;
    /**
     * While true, paintPopup treats the head popup as not visible and drops it.
     */
    public boolean paused;
    public boolean popupVisible;
    /**
     * blinkTime and blinkFrame pace the failure icon at one frame change per 200 ms.
     */
    private long lastBlinkTime;
    private int blinkFrame = 0;
    private int[][] pageIndexes = new int[0][];
    private int[][] pageSizes = new int[0][];
    /**
     * One packet queued for the next deactivate, which sends it and clears this field.
     */
    public static byte[] pendingPackage;
    public final int maxWindowCount = 6;
    /**
     * The dialog shown by onKey is given this exact String, and dispatchCommand detects the choice
     * by reference equality. A new String with equal text would not match.
     */
    public String vipUpgradeMessage;
    /**
     * Persisted in nconfig, but every start passes through resetStatus, which sets it to 0.
     */
    public static int serverStatus = 0;

    /**
     * Cached copy of the "ResLibListV2" record, as rows of {package name, version}. Null means the
     * next getResourceList call reloads it from storage.
     */
    private static String[][] resourceList;
    /**
     * Download state shared by startResourceDownload and updateDownloadProgress. A non-null name
     * means a download is being tracked.
     */
    private static String pendingResourceUrl;
    private static Widget resourceCallback;
    private static Widget resourceCallbackArg;
    private static DialogPanel progressDialog;
    private static String progressText;
    /**
     * lastErrorTime and errorCount implement the report limit in onError.
     */
    private long lastErrorTime;
    private long errorCount;

	/**
	 * Creates the singleton on first use and marks it focused, so callers never see a null host.
	 */
	public static ScreenHost getCurrentScreen() {
		if(currentScreen ==null){
			currentScreen = new AppController();
			currentScreen.setFocused(true);
		}
		return currentScreen;
	}
	
	/**
	 * Casts the running MIDlet. A ClassCastException follows if it is not a MainApp.
	 */
	public static MainApp getMainApp() {
		return (MainApp) getMidlet();
	}
	
	/**
	 * Stored settings are loaded after super.start so the canvas and midlet fields are set. Any
	 * failure while reading a damaged or older record is swallowed, leaving the defaults in place.
	 */
	public void start(MIDlet d) {
		super.start(d);
		serverUrl = "socket://msite.gs.portal-hk.example:5310";
        try {
            loadSettings();
        }
        catch (Throwable throwable) {
            /* empty */
        }
        // resetStatus sets serverStatus to 0 whatever value it is passed, so a stored status never
        // survives a start.
        resetStatus(serverStatus);
	
	}

    /**
     * Loads the icon images only on the first call, when toolbarLeft has no image, but recomputes
     * positions on every call so they follow the canvas width. For example, with a 240-pixel
     * canvas and a getWidth2 of 16, the left and middle icons sit at x=222 and the right icon at
     * x=206.
     */
    public void layoutToolbar() {
        if (toolbarLeft.getImage() == null) {
            // Image 58 from comm.pak is split into 3 frames, and each icon shows a different frame
            // of the same image.
            Image toolbarIcons = UiUtil.createImages(new int[]{58}, "comm.pak")[0];
            toolbarLeft.setImageFrames(toolbarIcons, 3);
            toolbarLeft.setFrameValue(0);
            toolbarMiddle.setImageFrames(toolbarIcons, 3);
            toolbarMiddle.setFrameValue(1);
            toolbarRight.setImageFrames(toolbarIcons, 3);
            toolbarRight.setFrameValue(2);
            // A name starting with "/" is one that isResourceReady always reports as ready, so
            // this image needs no download.
            Image blinkIconImage = UiUtil.createImages(new int[]{10}, "/local.pak")[0];
            chatIcon.setImageFrames(blinkIconImage, 1);
            chatIcon.setPosition(2, 2);
        }
        // The left icon is right-aligned with a 2-pixel margin at y=1. The middle icon is drawn
        // over it, and the right icon is placed just to its left.
        toolbarLeft.setPosition(canvas.getWidth() - 2 - toolbarLeft.getWidth2(), 1);
        toolbarMiddle.setPosition(toolbarLeft.getX(), toolbarLeft.getY());
        toolbarRight.setPosition(toolbarMiddle.getX() - toolbarRight.getWidth2(), toolbarLeft.getY());
    }

    /**
     * disconnect also calls this through getCurrentScreen, so every disconnect rebuilds this
     * state. Cached panels, chat state and flash state are dropped. The settings store is wiped
     * and then reloaded from nconfig, which discards any slot that was not persisted.
     */
    public void onResume() {
        super.onResume();
        FriendPanel.close();
        ShopScreen.vipLevelTable = null;
        ChatScreen2.resetState();
        FlashMessagePage.resetFlashState();
        settings.clearData();
        try {
            loadSettings();
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        // The icon cache and the popup queue are emptied before System.gc, so the collector can
        // reclaim their images.
        CachedIcon.cache.clear();
        pendingMessages.removeAllElements();
        System.gc();
    }

    public void onShow2() {
        super.onShow2();
        // An empty screen stack means the first show. The default flash messages are seeded and a
        // StartupScreen(true) is pushed.
        if (getTopScreen() == null) {
            FlashMessagePage.seedDefaultMessages();
            setScreen(new StartupScreen(true));
        }
    }

    public void destroy() {
        super.destroy();
        // The connection is closed after the host has shut down.
        AppController.disconnect();
    }

    public static Widget openLink(String url, String page) {
        if (url != null && url.charAt(0) <= '9' && url.charAt(0) >= '0') {
            try {
                url = AppController.buildLoginUrl(Integer.parseInt(url));
            }
            catch (Throwable throwable) {
                // empty catch block
            }
        }
        if (url != null && url.toLowerCase().startsWith("http://")) {
            // web pages open in the in-app browser; it hands downloads (.jad, .jar ...) and wtai: calls to the phone
            WmlBrowser browser = new WmlBrowser(page);
            browser.setBackComponent(AppController.getTopScreen());
            browser.navigate(browser.createRequest(url, "GET", null, null), true);
            AppController.setScreen(browser);
            return browser;
        }
        // openPlatformUrl passes exitExpected=false, so the app quits only when the platform says
        // it must.
        AppController.openPlatformUrl(url);
        return null;
    }

    /**
     * Action 0 asks a question in a type-3 dialog, and dispatchCommand maps that dialog's left
     * choice to action 1. Action 1 opens the recharge center. Action 2 shows a wait dialog and
     * sends an account query. Any other action does nothing.
     */
    public static void handleShopAction(int action, String message) {
        switch (action) {
            case 0: {
                // A null or empty message falls back to the built-in prompt.
                if (message == null || message.length() == 0) {
                    message = "\u60a8\u7576\u524d\u86d9\u5e63\u4e0d\u8db3\uff0c\u7121\u6cd5\u9032\u884c\u6b64\u64cd\u4f5c\uff0c\u662f\u5426\u7acb\u5373\u7372\u53d6\u86d9\u5e63\uff1f";
                }
                DialogPanel.showConfirm(3, null, message, new TextButton(null, ""), new TextButton(null, ""));
                break;
            }
            case 1: {
                // Refuses to open a second recharge center while one is showing.
                if (RechargeScreen.isShowing()) {
                    DialogPanel.showMessage("\u60a8\u5df2\u7d93\u547c\u51fa\u5145\u503c\u4e2d\u5fc3\uff0c\u8acb\u5148\u8fd4\u56de\uff01");
                    break;
                }
                ProgressPanel.create("\u6b63\u5728\u9032\u5165\u5145\u503c\u4e2d\u5fc3...");
                PacketHandler.sendCommand(0, 0, 0);
                break;
            }
            case 2: {
                AppController.showWaitDialog("\u6b63\u5728\u86d9\u5e63\u5e33\u6236\u67e5\u8a62...");
                PacketHandler.sendQuery(0, 4, 0, 0);
                break;
            }
        }
    }

    /**
     * The first handler that returns true ends the search. Children are tried from last to first,
     * which is topmost first, then PacketHandler, then the opcodes below, then the superclass.
     */
    public boolean dispatchAction(int opcode, ByteReader reader) {
        for (int idx = this.getChildCount() - 1; idx >= 0; --idx) {
            Widget child = this.getChild(idx);
            if (child == null || !child.dispatchAction(opcode, reader)) continue;
            return true;
        }
        if (PacketHandler.dispatch(opcode, reader)) {
            return true;
        }
        switch (opcode) {
            // The fields must be read in wire order: a skipped int, then string, int, string, city
            // id, string. Slot 13 gets the city name looked up from the id, so an unknown id
            // stores "".
            case 65808: {
                reader.readInt();
                String string = reader.readString();
                int n = reader.readInt();
                String string2 = reader.readString();
                int cityId = reader.readInt();
                String string3 = reader.readString();
                AppController.settings.setObject(11, string);
                AppController.settings.setInt(17, n);
                AppController.settings.setObject(12, string2);
                AppController.settings.setInt(18, cityId);
                AppController.settings.setObject(13, AppController.getCityName(cityId));
                AppController.settings.setObject(14, string3);
                return true;
            }
            case 65812: {
                // the area boxes' regions go on from the wait dialog to the AddressSelectScreen that asked for them
                Widget waitDialog = getActiveScreen();
                return waitDialog != null && waitDialog.dispatchAction(opcode, reader);
            }
            // Chat opcodes are always consumed here, even if the chat screen ignores them.
            case 196874: 
            case 196875: {
                ChatScreen2.getInstance().dispatchAction(opcode, reader);
                return true;
            }
            // Stats are always applied. The mail menu opens only when applyMailStats has set
            // mailReady, and the flag is cleared so it opens once.
            case 262407: {
                MailMenu.applyMailStats(opcode, reader);
                if (!MailMenu.mailReady) return true;
                MailMenu.mailReady = false;
                setScreen(new MailMenu(true));
                return true;
            }
            // The open chat screen gets the first chance. If it declines, the reader is rewound to
            // its mark, because the chat screen may have consumed bytes. The record is then parsed
            // fresh and routed to the chat message dispatcher.
            case 264724: {
                ChatScreen2 chat = ChatScreen2.getInstance();
                if (chat.dispatchAction(opcode, reader)) return true;
                reader.resetToMark();
                EntryRecord friendState = new EntryRecord();
                friendState.readFrom(reader);
                ChatScreen2.dispatchMessage(friendState, null, true);
                return true;
            }
        }
        return super.dispatchAction(opcode, reader);
    }

    /**
     * The superclass gets the first chance. After that come the VIP dialog from onKey, popup-menu
     * choices and DialogPanel choices. Every command from a DialogPanel is consumed, even for
     * types with no case here.
     */
    public boolean dispatchCommand(Object command, Widget source) {
        if (super.dispatchCommand(command, source)) {
            return true;
        }
        if (command == this.vipUpgradeMessage) {
            ShopScreen.openVipShop(this.getTopScreen());
            return true;
        }
        // The value returned by getContentHeight is used as the menu choice index that
        // handleMenuKey switches on.
        if (source instanceof PopupMenu) {
            PopupMenu menu = (PopupMenu)source;
            if (this.handleMenuKey(menu.getContentHeight())) {
                return true;
            }
        }
        if (source != null && source instanceof DialogPanel) {
            DialogPanel dialog = (DialogPanel)source;
            // The left item is the positive choice and is handled by dialog type here. Any other
            // command falls through to the negative-choice switch below.
            if (command == dialog.leftItem) {
                switch (dialog.type) {
                    case 1: {
                        try {
                            // Slot 0 of a type-1 dialog holds {byte[] code digits, String
                            // argument}. The code is parsed as a decimal number. For example,
                            // bytes "201" with argument u call openLink(u, ""). Any exception,
                            // including a bad cast or a bad number, is swallowed and the command
                            // still counts as handled.
                            Object[] arrobject = (Object[])dialog.getObject(0);
                            int n = Integer.parseInt(new String((byte[])arrobject[0]));
                            String string = (String)arrobject[1];
                            switch (n) {
                                case 101: {
                                    AppController.handleShopAction(1, null);
                                    break;
                                }
                                case 102: {
                                    ShopScreen.openItemShop(this.getTopScreen());
                                    break;
                                }
                                case 103: {
                                    ShopScreen.openVipShop(this.getTopScreen());
                                    break;
                                }
                                case 104: {
                                    ShopScreen.openAvatarShop(this.getTopScreen());
                                    break;
                                }
                                case 105: {
                                    ShopScreen.openPropShop(this.getTopScreen());
                                    break;
                                }
                                case 106: {
                                    MessageDialog.openBroadcast();
                                    break;
                                }
                                case 107: {
                                    MailMenu mailMenu = new MailMenu(true);
                                    AppController.setScreen(mailMenu);
                                    ProgressPanel.create("\u6b63\u5728\u7372\u53d6\u7cfb\u7d71\u516c\u544a");
                                    PacketHandler.sendCommand(1, 1, 100);
                                    break;
                                }
                                case 201: {
                                    AppController.openLink(string, "");
                                    break;
                                }
                                case 202: {
                                    try {
                                        AppController.openLink(AppController.buildLoginUrl(Integer.parseInt(string)), "");
                                    }
                                    catch (Throwable throwable) {
                                        // empty catch block
                                    }
                                    break;
                                }
                                case 301: {
                                    SmsPurchase messageRequest = new SmsPurchase();
                                    // 44 is the character code of ',', so the argument splits at
                                    // its first comma. For example, "123,hello" sends ("123",
                                    // "hello", 1). Without a comma, substring throws and the catch
                                    // below ends the command.
                                    int n2 = string.indexOf(44);
                                    String string2 = string.substring(0, n2);
                                    messageRequest.sendSmsBatch(string2, string.substring(n2 + 1), 1);
                                    break;
                                }
                                case 401: {
									SettingsScreen.sendValue(Integer.parseInt(string));
                                    // Replays key 57, which handleKey uses to bring up the chat
                                    // screen.
                                    this.handleKey(57, 0);
                                    break;
                                }
                            }
                            return true;
                        }
                        catch (Exception exception) {
                            return true;
                        }
                    }
                    // Spectator globals are reset first. Nothing more happens while the room is
                    // busy or when the saved room id is not a supported game.
                    case 2: {
                        if (GameRoom.spectatorCount > 0) {
                            GameRoom.resetGlobals();
                        }
                        if (GameRoom.busy) return true;
                        // The saved room id's position in supportedGames also indexes getPageKey
                        // and GameRoom.gameName.
                        int n = UiUtil.indexOfInt(GameRoom.savedRoomId, GameRoom.supportedGames());
                        if (n == -1) return true;
                        String string = AppController.getPageKey(n);
                        final Widget waiting = new Widget();
                        // The package download starts. When updateDownloadProgress sees the
                        // package ready, it calls onChildSelected with the waiting widget, and
                        // only that exact call enters the saved room.
                        AppController.startResourceDownload(string, new Widget(){
                            public void onChildSelected(Widget p1) {
                                if (p1 != waiting) {
                                    return;
                                }
                                GameRoom.enterSavedRoom();
                            }
                        }, waiting, "\u9032\u5165[meta fontColor=\"0xFF\" /]" + GameRoom.gameName(n) + "\n[meta fontColor=\"0x0\" /]\u6b63\u5728\u4e0b\u8f09\u7d44\u4ef6...\n");
                        return true;
                    }
                    case 3: {
                        AppController.handleShopAction(1, null);
                        GameRoom.resetGlobals();
                        return true;
                    }
                    // If the link was HTTP, it is switched back to the default socket address and
                    // saved through onPause before reconnecting. The UI is then cleared, and a
                    // login is sent with the account string in slot 9 under a progress panel that
                    // returns to a fresh StartupScreen.
                    case 4: 
                    case 12: {
                        if (AppController.serverUrl.startsWith("http://")) {
                            AppController.setServerUrl("socket://msite.gs.portal-hk.example:5310");
                            AppController.getCurrentScreen().onPause();
                        }
                        AppController.disconnect();
                        ScreenHost.getCurrentScreen().clearPopups();
                        ScreenHost.getCurrentScreen().clearChildren();
                        ProgressPanel.create("", new StartupScreen(false));
                        int n2 = 0;
                        Object unusedArg = null;
                        StartupScreen.sendLogin((String)AppController.settings.getObject(9), null, 8);
                        return true;
                    }
                    // These dialogs open the wap host and always quit, because exitExpected is
                    // true.
                    case 13: 
                    case 5: 
                    case 6: {
                        AppController.platformRequest(AppController.wapHost, true);
                        return true;
                    }
                    case 7: {
                        ShopScreen.openVipShop(ScreenHost.getTopScreen());
                        return true;
                    }
                    case 9: 
                    case 10: {
                        // GameRoom.names is indexed by the current room id's position in
                        // supportedGames.
                        int n = UiUtil.indexOfInt(GameRoom.roomId, GameRoom.supportedGames());
                        AppController.platformRequest(GameRoom.names[n], true);
                        return true;
                    }
                    // The room id picks the game screen. That screen becomes the back target of a
                    // progress panel, and the panel stays up while room command 4 is sent.
                    case 11: {
                        GameRoom game = null;
                        if (GameRoom.roomId == 1001) {
                            game = new CardGameCanvas();
                        } else if (GameRoom.roomId == 1016) {
                            game = new GameScreen2();
                        } else if (GameRoom.roomId == 1081) {
                            game = new ChessRoomGame();
                        } else if (GameRoom.roomId == 1082) {
                            // 1082：此版本沒有該遊戲的類別
                        } else if (GameRoom.roomId == 1009) {
                            game = new ThreeCardsGame();
                        } else if (GameRoom.roomId == 1012) {
                            game = new ChessGame();
                        }
                        ProgressPanel panel = new ProgressPanel("", 5, 10);
                        panel.setBackComponent(game);
                        ScreenHost.setScreen(panel);
                        GameRoom.sendRoomCommand(GameRoom.roomLevel, 4, null);
                        if (GameRoom.roomId == 1001) {
                            GameRoom.mode = 2;
                        }
                        // onPause here saves the settings record, including GameRoom.mode set just
                        // above.
                        this.onPause();
                        return true;
                    }
                    case 14: {
                        AppController.openLink(AppController.buildLoginUrl(27), "");
                        return true;
                    }
                    case 15: {
                        HomeScreen.openBackpack(this.getTopScreen());
                        return true;
                    }
                    case 16: {
                        AppController.openLink(AppController.buildLoginUrl(30), "");
                        return true;
                    }
                    case 17: {
                        AppController.openLink(AppController.buildLoginUrl(26), "");
                        return true;
                    }
                }
                // Left choices on any other dialog type are consumed without action.
                return true;
            }
            // Negative or other choices, chosen by dialog type. Type 2 declines an invite. Type 4
            // drops back to a fresh StartupScreen. Types 5, 8 and 13 quit the app.
            switch (dialog.type) {
                case 2: {
                    GameRoom.answerInvite(false);
                    break;
                }
                case 3: {
                    // In room 1001 with mode 0, the player gets a second confirmation of type 11,
                    // whose left choice starts the game. Otherwise the room globals are reset.
                    if (GameRoom.roomId == 1001 && GameRoom.mode == 0) {
                        DialogPanel.showConfirm(11, null, PakReader.loadString(59), new TextButton(""), new TextButton(""));
                        break;
                    }
                    GameRoom.resetGlobals();
                    break;
                }
                case 4: {
                    AppController.disconnect();
                    ScreenHost.getCurrentScreen().clearPopups();
                    AppController.setScreen(new StartupScreen(false));
                    break;
                }
                case 5: 
                case 8: 
                case 13: {
                    AppController.getMainApp().quit();
                    break;
                }
                case 10: {
                    Widget top = this.getTopScreen();
                    // A progress panel is pushed only if one is not already on top, so repeated
                    // joins do not stack panels.
                    if (!(top instanceof ProgressPanel)) {
                        ProgressPanel panel = new ProgressPanel("\u6b63\u5728\u7372\u53d6\u904a\u6232\u623f\u9593...");
                        panel.setBackComponent(top);
                        AppController.setScreen(panel);
                    }
                    // The right item of a type-10 dialog carries the room number in int slot 1 and
                    // its name in object slot 2. showChoiceDialog is where that button is
                    // supplied.
                    GameRoom.joinRoom(dialog.rightItem.getInt(1), (String)dialog.rightItem.getObject(2), GameRoom.lastCode);
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Maps a game index to its package name. For example, 1 gives "threeCards.pak" and 5 gives
     * "chess.pak". Indexes outside 0..5 throw ArrayIndexOutOfBoundsException.
     */
    public static String getPageKey(int n) {
        String[] arrstring = UiUtil.splitString("lord_threeCards_ermj_findSame_pong_chess", "_");
        return new StringBuffer().append(arrstring[n]).append(".pak").toString();
    }

    /**
     * Indexes follow the item order built in openSettingDialog. Choices 4, 5 and 6 replay the keys
     * that handleKey uses for chat (57), queued chat (35) and friends (42). Any other index, such
     * as the clock at 7, returns false.
     */
    private boolean handleMenuKey(int n) {
        switch (n) {
            case 1: {
                AppController.handleShopAction(1, null);
                return true;
            }
            case 0: {
                // A request is sent only when the left toolbar icon is visible and there are
                // unread items. Otherwise a message is shown.
                if (toolbarLeft.visible && unreadCount > 0) {
                    PacketHandler.sendEmpty();
                    AppController.showWaitDialog("");
                } else {
                    DialogPanel.showMessage("\u6c92\u6709\u65b0\u6d88\u606f\uff01");
                }
                return true;
            }
            case 2: {
                ShopScreen.openItemShop(this.getTopScreen());
                return true;
            }
            case 3: {
                ShopScreen.openVipShop(ScreenHost.getTopScreen());
                return true;
            }
            case 4: {
                AppController.getCurrentScreen().handleKey(57, 0);
                return true;
            }
            case 5: {
                AppController.getCurrentScreen().handleKey(35, 0);
                return true;
            }
            case 6: {
                AppController.getCurrentScreen().handleKey(42, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a type-1 popup from text, without the layout flag.
     */
    public static Widget openSimplePage(String string) {
        return AppController.openPage(string, false);
    }

    /**
     * Queues a popup of the given type, without the layout flag.
     */
    public static Widget openTypedPage(int n, String string) {
        return AppController.createPage(n, string, false);
    }

    /**
     * Queues a type-1 popup, passing the layout flag on to RichTextLabel.layout.
     */
    public static Widget openPage(String string, boolean bl) {
        return AppController.createPage(1, string, bl);
    }

    /**
     * Builds a one-line rich-text label inside a TipPopup and queues it for paintPopup. Null text
     * empties the whole queue and returns null, so callers must allow a null result.
     */
    public static Widget createPage(int type, String text, boolean bl) {
        TipPopup tipPopup = null;
        if (text != null) {
            // "\r\n" is removed first, then lone "\n" and lone "\r", so every line break goes. For
            // example, "a\r\nb\nc\rd" becomes "abcd".
            text = UiUtil.replaceAll(UiUtil.replaceAll(text, "\r\n", ""), "\n", "");
            text = UiUtil.replaceAll(text, "\r", "");
            RichTextLabel label = new RichTextLabel();
            label.setTextColor(0x00091E88);
            label.padding = -1;
            label.lineSpacing = 0;
            label.layout(text, 0, bl);
            label.setAlign(4);
            tipPopup = new TipPopup(type, label);
            // a queued popup of kind 2 is replaced instead of stacked
            if (pendingMessages.size() > 0 && ((Widget)pendingMessages.firstElement()).getInt(0) == 2) {
                pendingMessages.setElementAt(tipPopup, 0);
            } else {
                pendingMessages.addElement(tipPopup);
            }
        } else {
            pendingMessages.removeAllElements();
        }
        return tipPopup;
    }

    /**
     * Record layout is a count written as a short, then one string per entry, read back by
     * loadChatHistory as an unsigned short. A null or empty array writes nothing, so the previous
     * record stays.
     */
    public static void saveChatHistory(String[] messages) {
        if (messages != null && messages.length != 0) {
            ByteWriter byteWriter = new ByteWriter(512);
            int length = messages.length;
            byteWriter.writeShort(length);
            for (int i = 0; i < length; ++i) {
                byteWriter.writeString(messages[i]);
            }
            byte[] by = byteWriter.toByteArray();
            UiUtil.saveRecord("nchat3", by, 0, by.length);
            return;
        }
    }

    /**
     * Only the first record of "nchat3" is read. With no record, a built-in default list is
     * returned, including its empty entries, so callers always get a non-null array.
     */
    public static String[] loadChatHistory() {
        String[] stringArray = null;
        byte[][] byArray = UiUtil.loadRecords("nchat3");
        if (byArray != null && byArray.length > 0) {
            ByteReader byteReader = new ByteReader(byArray[0]);
            int n = byteReader.readUnsignedShort();
            stringArray = new String[n];
            for (int i = 0; i < n; ++i) {
                stringArray[i] = byteReader.readString();
            }
        }
        if (stringArray == null) {
            stringArray = new String[]{"\u5927\u5bb6\u597d\uff01\u5f88\u958b\u5fc3\u8a8d\u8b58\u5927\u5bb6\uff01", "", "", "\u6211\u7b49\u7684\u82b1\u5152\u90fd\u8b1d\u4e86\uff0c\u8001\u5144\uff0c\u62dc\u6258\u5feb\u9ede\u4e86\u3002", "\u5728\u4e0b\u5c0d\u5404\u4f4d\u666f\u4ef0\u4e4b\u60c5\u7336\u5982\u6ed4\u6ed4\u6c5f\u6c34\uff0c\u7dbf\u7dbf\u4e0d\u7d55\u3002", "\u5225\u5f97\u610f\uff0c\u770b\u8ab0\u7b11\u5230\u6700\u5f8c\uff01", "\u9752\u5c71\u4e0d\u6539\uff0c\u7da0\u6c34\u9577\u6d41\uff0c\u5404\u4f4d\u5f8c\u6703\u6709\u671f\u4e86\u3002", "\u8166\u9580\u548b\u8ddf\u71c8\u6ce1\u4e00\u4e0b\u92e5\u660e\u74e6\u4eae\uff01\u4e0d\u5acc\u5bd2\u78e3\u554a\uff01", "\u88ab\u6211\u6574\u8831\u6158\u4e86\u5427\uff01VIP\u7684\u7279\u6b0a\uff0c\u5f37\u5427\uff01", "\u525b\u624d\u6211\u7684\u9583\u4eae\u767b\u5834\u9177\u6583\u4e86\u5427\uff01", "\u6211\u7684\u8868\u60c5\u662f\u4e0d\u662f\u9b54\u529b\u5341\u8db3\uff01\u5e25\u5446\u4e86\u5427\uff01 ", "."};
        }
        return stringArray;
    }

    /**
     * Does nothing while SoundPlayer.enabled is 0. Otherwise the shared player is created on first
     * use and the call is passed on to it.
     */
    public static void logEvent(String string, int n) {
        if (SoundPlayer.enabled == 0) {
            return;
        }
        if (logger == null) {
            logger = new SoundPlayer();
        }
        logger.playSound(string, n);
    }

    /**
     * Values that are null or have no "://" are ignored, so a damaged stored value cannot replace
     * the current address.
     */
    public static void setServerUrl(String string) {
        if (string != null && string.indexOf("://") != -1) {
            serverUrl = string;
        }
    }

    public static void connect() {
        if (connection == null) {
            if (serverUrl.startsWith("http://")) {
                connection = new HttpWorker(serverUrl);
            } else if (serverUrl.startsWith("socket://")) {
                connection = new ServerLink(serverUrl);
            }
            connection.start();
        }
    }

    public static BaseConnection getConnection() {
        return connection;
    }

    /**
     * onResume wipes the settings store and reloads nconfig. Slot 6 is therefore saved first and
     * put back only when the user was not logged in, so a value set before login survives the
     * reset.
     */
    public static void disconnect() {
        String webUrl = null;
        if (!loggedIn) {
            webUrl = (String)settings.getObject(6);
        }
        loggedIn = false;
        HttpRequester.inProgress = false;
        GameRoom.busy = false;
        if (connection != null) {
            connection.onDisconnect();
            // The host is reset only when a link actually existed. The field is cleared after the
            // reset.
            AppController.getCurrentScreen().onResume();
            connection = null;
        }
        if (webUrl != null) {
            settings.setObject(6, webUrl);
        }
    }

    /**
     * Dialog type 2: dispatchCommand treats its left choice as the saved-room entry and any other
     * choice as declining an invite.
     */
    public static void showMessage(String string) {
        DialogPanel.showConfirm(2, null, string, new TextButton(null, ""), new TextButton(null, ""));
    }

    /**
     * A null text uses the built-in prompt. The type-7 left choice opens the VIP shop.
     */
    public static void showVipRequired(String string) {
        if (string == null) {
            string = "\u8a72\u529f\u80fd\u53ea\u6709\u9280VIP\u4ee5\u4e0a\u7684\u6703\u54e1\u80fd\u4f7f\u7528\uff0c\u4f60\u8981\u7533\u8acb\u55ce\uff1f";
        }
        DialogPanel.showConfirm(7, null, string, new TextButton(null, ""), new TextButton(null, ""));
    }

    /**
     * Whether the user was logged in is captured before disconnect clears the flag. If so, a
     * type-4 dialog offers to log in again. If not, the UI goes straight to a StartupScreen with a
     * fixed message. A positive code becomes the text "(code)", for example 12 gives "(12)".
     * Otherwise the given message is used as is.
     */
    public static void showNetworkError(int errorCode, String message) {
        int n;
        n = -1;
        if (loggedIn) {
            n = 4;
        }
        AppController.disconnect();
        Object object = null;
        String text = null;
        if (errorCode > 0) {
            StringBuffer stringBuffer = new StringBuffer(64);
            stringBuffer.append("").append("(").append(errorCode).append(")");
            text = stringBuffer.toString();
        } else {
            text = message;
        }
        if (n == 4) {
            DialogPanel.showConfirm(4, null, text, new TextButton(null, ""), new TextButton(null, ""));
        } else {
            AppController.setScreen(new StartupScreen(false));
            DialogPanel.showMessage("\u7db2\u8def\u7e41\u5fd9\uff0c\u93c8\u7d50\u4e2d\u65b7\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\uff01");
        }
    }

    /**
     * Signs the uid from slot 0 together with the account string from slot 9. If slot 9 is empty
     * or null, the application key is used instead and appkey=1 is reported. Result example:
     * "&uid=5&sign=123…&appkey=0".
     */
    public static String buildAuthToken() {
        int n = AppController.settings.getInt(0);
        String string = (String)AppController.settings.getObject(9);
        int n2 = 0;
        if (string == null || string.length() == 0) {
            string = AppController.getUserAppKey();
            n2 = 1;
        }
        String salted = new StringBuffer().append(string).append("AUTH_SALT_PLACEHOLDER").toString();
        // Three products of the salted string's characters, at indexes 0/3/6/9, 1/4/7/10 and
        // 2/5/8/11, are added in long arithmetic so the products cannot overflow int.
        long l = (long)salted.charAt(0) * (long)salted.charAt(3) * (long)salted.charAt(6) * (long)salted.charAt(9) + (long)salted.charAt(1) * (long)salted.charAt(4) * (long)salted.charAt(7) * (long)salted.charAt(10) + (long)salted.charAt(2) * (long)salted.charAt(5) * (long)salted.charAt(8) * (long)salted.charAt(11);
        // l2 is twice the sum of characters 1 to 4. The sum is taken in int before doubling.
        long l2 = (salted.charAt(1) + salted.charAt(2) + salted.charAt(3) + salted.charAt(4)) * 2;
        // Adds (uid+5318929)×(length of the unsalted string + 1) plus (uid mod 100000)×l2. For
        // example, with uid 0 and a 3-character name, the first term is 5318929×4 = 21275716 and
        // the second is 0.
        l = l + ((long)(n + 5318929) * (long)(string.length() + 1) + (long)(n % 100000) * l2);
        return String.valueOf(new StringBuffer().append("&uid=").append(n).append("&sign=").append(l).append("&appkey=").append(n2));
    }

    /**
     * Reads the User-UID application property. A missing property gives 0. A non-numeric value
     * throws NumberFormatException to the caller.
     */
    public static int getUserUid() {
        MainApp mainApp = AppController.getMainApp();
        String string = mainApp.getAppProperty("User-UID");
        if (string == null) {
            return 0;
        }
        return Integer.parseInt(string);
    }

    /**
     * The User-KEY application property, or "" when absent.
     */
    public static String getUserAppKey() {
        String string;
        MainApp mainApp = AppController.getMainApp();
        string = mainApp.getAppProperty("User-KEY");
        if (string == null) {
            string = "";
        }
        return string;
    }

    /**
     * User-SP as a number. Missing or unparsable values, including null, which parseInt rejects,
     * give 10.
     */
    public static int getUserSp() {
        MainApp mainApp = AppController.getMainApp();
        String string = mainApp.getAppProperty("User-SP");
        int n = 10;
        try {
            n = Integer.parseInt(string);
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        return n;
    }

    /**
     * User-OP as a number, with a default of 11 on the same rules.
     */
    public static int getUserOp() {
        MainApp mainApp = AppController.getMainApp();
        String string = mainApp.getAppProperty("User-OP");
        int n = 11;
        try {
            n = Integer.parseInt(string);
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        return n;
    }

    /**
     * The fixed login page address with v=n, followed by the auth token from buildAuthToken.
     */
    public static String buildLoginUrl(int n) {
        return new StringBuffer().append("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=").append(n).append(AppController.buildAuthToken()).toString();
    }

    /**
     * Always login page 23, with the given id appended.
     */
    public static String buildLoginUrlWithId(int n) {
        return new StringBuffer().append(AppController.buildLoginUrl(23)).append("&id=").append(n).toString();
    }

    /**
     * When bl is true, a type-5 dialog with only a left button is shown; its left choice opens the
     * wap host and anything else quits. Otherwise a two-button type-6 dialog is shown.
     */
    public static void showAlert(String string, boolean bl) {
        DialogPanel.showConfirm(bl ? 5 : 6, null, string, new TextButton(null, ""), bl ? null : new TextButton(null, ""));
    }

    public static void showInfo(String string) {
        DialogPanel.showConfirm(14, null, string, new TextButton(null, ""), new TextButton(null, ""));
    }

    public static void showWarning(String string) {
        DialogPanel.showConfirm(15, null, string, new TextButton(null, ""), new TextButton(null, ""));
    }

    public static void showNotice(String string) {
        DialogPanel.showConfirm(16, null, string, new TextButton(null, ""), new TextButton(null, ""));
    }

    public static void showTip(String string) {
        DialogPanel.showConfirm(17, null, string, new TextButton(null, ""), new TextButton(null, ""));
    }

    /**
     * The caller supplies the right button. For type 10, that button's int 1 and object 2 feed
     * GameRoom.joinRoom in dispatchCommand.
     */
    public static void showChoiceDialog(String string, boolean bl, TextButton textButton) {
        DialogPanel.showConfirm(bl ? 9 : 10, null, string, new TextButton(null, ""), textButton);
    }

    /**
     * Type 8 has no left button. Any choice reaches the negative branch, which quits the app.
     */
    public static void showErrorDialog(String string) {
        DialogPanel.showConfirm(8, null, string, null, new TextButton(null, ""));
    }

    /**
     * Keys 57, 48, 35 and 42 are the '9', '0', '#' and '*' key codes. They act only when the
     * superclass declines, the user is logged in, and no ProgressPanel is on top.
     */
    public boolean handleKey(int keyCode, int param) {
        if (super.handleKey(keyCode, param)) {
            return true;
        }
        if (!(this.getTopScreen() instanceof ProgressPanel) && loggedIn) {
            if (keyCode == 57) {
                // When chat is already on top, its back link is cleared instead of opening it
                // again.
                if (this.getTopScreen() instanceof ChatScreen2) {
                    ChatScreen2.getInstance().clearBackComponent();
                } else {
                    ChatScreen2 chat = ChatScreen2.getInstance();
                    // If the chat screen is already somewhere below the top, a 2000 ms notice is
                    // shown rather than stacking a second copy.
                    if (AppController.isInStack(this.getTopScreen().getBackComponent(), chat)) {
                        DialogPanel.showTimed(2000, "\u4e16\u754c\u4ecb\u9762\u5df2\u5f48\u51fa\uff0c\u8acb\u5148\u8fd4\u56de\uff01");
                    } else {
                        // Chat does not open over a game screen or when the window limit of 6 is
                        // reached.
                        if (AppController.findGameScreen(this.getTopScreen()) != null || !this.canOpenWindow(6)) return true;
                        chat.setBackComponent(this.getTopScreen());
                        AppController.setScreen(chat);
                    }
                }
                return true;
            }
            // Key '0' opens the popup menu when the window limit allows. The key is consumed
            // either way.
            if (keyCode == 48) {
                if (this.canOpenWindow(6)) {
                    this.openSettingDialog();
                    return true;
                }
                return true;
            }
            // Key '#' opens the next queued chat only with no game in the stack, a non-empty
            // queue, and room for another window.
            if (keyCode == 35) {
                if (AppController.findGameScreen(this.getTopScreen()) != null) return true;
                if (ChatScreen.chatQueue.size() <= 0) return true;
                if (!this.canOpenWindow(6)) return true;
                ChatScreen chatScreen = new ChatScreen();
                chatScreen.setBackComponent(this.getTopScreen());
                chatScreen.openNextMessage();
                AppController.setScreen(chatScreen);
                return true;
            }
            // Key '*' outside a game acts on the friend list. If it is on top, its back link is
            // cleared. If it is deeper in the stack, a message is shown. Otherwise a new one is
            // opened for the current room.
            if (keyCode == 42 && AppController.findGameScreen(this.getTopScreen()) == null) {
                Widget top = this.getTopScreen();
                if (top instanceof SubMenuScreen) {
                    top.clearBackComponent();
                    return true;
                }
                if (AppController.findFriendScreen(top) != null) {
                    DialogPanel.showMessage("\u597d\u53cb\u5217\u8868\u5df2\u5f48\u51fa\uff0c\u8acb\u5148\u8fd4\u56de\uff01");
                    return true;
                }
                if (!this.canOpenWindow(6)) return true;
                FriendPanel.open(GameRoom.roomId);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the popup menu whose item index handleMenuKey switches on, then centers it over the
     * top screen.
     */
    public void openSettingDialog() {
        Calendar calendar = Calendar.getInstance();
        int n = calendar.get(11);
        int n2 = calendar.get(12);
        // Calendar fields 11 and 12 are hour of day and minute, each zero-padded to two digits.
        // For example, 9:05 becomes "09:05".
        RichTextLabel clockLabel = new RichTextLabel(new StringBuffer().append(n < 10 ? new StringBuffer().append("0").append(n).toString() : new StringBuffer().append("").append(n).toString()).append(":").append(n2 < 10 ? new StringBuffer().append("0").append(n2).toString() : new StringBuffer().append("").append(n2).toString()).toString());
        clockLabel.selectable = false;
        PopupMenu menu = new PopupMenu(null, this);
        menu.itemPadding = 1;
        // Index 0 shows unreadCount and index 5 the chat queue size. Index 7 is the clock, which
        // is never selectable.
        RichTextLabel[] items = new RichTextLabel[]{new RichTextLabel(new StringBuffer().append("").append(unreadCount).append("").toString()), new RichTextLabel(""), new RichTextLabel(""), new RichTextLabel(""), new RichTextLabel(""), new RichTextLabel(new StringBuffer().append("").append(ChatScreen.chatQueue.size()).append("").toString()), new RichTextLabel(""), clockLabel};
        Widget top = this.getTopScreen();
        // bl is true when the top screen is a GameRoom, or when one lies within ten back links of
        // the top screen's back target.
        boolean bl = false;
        if (top != null) {
            if (!(top instanceof GameRoom)) {
                if (AppController.findGameScreen(top.getBackComponent()) != null) {
                    bl = true;
                }
            } else {
                bl = true;
            }
        }
        // inside a game only some entries stay selectable
        if (bl) {
            // Everything is locked first, then index 1 is reopened, and index 0 is reopened unless
            // GameRoom.specialMode is set.
            for (int i = 0; i < items.length; ++i) {
                items[i].selectable = false;
            }
            items[1].selectable = true;
            if (!GameRoom.specialMode) {
                items[0].selectable = true;
            }
        }
        // Uses the same code 48 as the key that opens this menu.
        menu.selectCode = 48;
        menu.setItems(items);
        // Centered in the space above the command bar. For example, with a 240-pixel canvas and a
        // 100-pixel menu, x = 70.
        menu.setPosition((canvas.getWidth() - menu.getWidth2()) / 2, (canvas.getHeight() - CommandBar.barHeight - menu.getHeight2()) / 2);
        menu.attachTo(this.getTopScreen());
    }

    /**
     * Popups are shown only while logged in and when the top screen is a CommandBar.
     */
    public void paintPopup(Graphics g) {
        Widget top = this.getTopScreen();
        if (loggedIn && top instanceof CommandBar) {
            CommandBar commandBar = (CommandBar)top;
            if (pendingMessages.size() > 0) {
                TipPopup tip = (TipPopup)pendingMessages.firstElement();
                // The head popup is visible only when the bar is at full height or is a
                // LayoutPanel, and the host is not paused.
                this.popupVisible = tip != null && (commandBar.getBarHeight() >= CommandBar.barHeight || commandBar instanceof LayoutPanel) && !this.paused;
                if (this.popupVisible) {
                    tip.paint(g);
                    tip.deactivate();
                }
                // A popup that cannot be shown is removed rather than kept waiting, and a finished
                // one is removed too.
                if (!this.popupVisible || tip.isFinished()) {
                    pendingMessages.removeElementAt(0);
                    this.popupVisible = false;
                }
                // Refreshing the time while the queue is non-empty means the flash check waits a
                // full 120 seconds after the queue empties.
                this.lastPollTime = AppController.canvas.getLastFrameTime();
            } else if (AppController.canvas.getLastFrameTime() - this.lastPollTime >= 120000L) {
                this.lastPollTime = AppController.canvas.getLastFrameTime();
                String string = FlashMessagePage.nextFlashMessageOne(2);
                if (string != null && string.length() > 0) {
                    AppController.openPage(string, true).setInt(0, 2);
                }
            }
        }
        if (loggedIn) {
            toolbarMiddle.paint(g);
            // The left icon is drawn only in the first 500 ms of each second, which makes it blink
            // at 1 Hz.
            if (System.currentTimeMillis() % 1000L < 500L) {
                toolbarLeft.paint(g);
            }
            if (System.currentTimeMillis() % 1000L < 500L) {
                // The right icon shows only while chats are queued. It draws the last chat
                // sender's sprite when getLastChatId is 0 or more, and the plain icon otherwise.
                toolbarRight.visible = ChatScreen.chatQueue.size() > 0;
                if (toolbarRight.visible) {
                    int n = ChatScreen.getLastChatId();
                    if (n >= 0) {
                        CardView.drawSprite(g, n, toolbarRight.getX(), toolbarRight.getY(), 20, 0, false);
                    } else {
                        toolbarRight.paint(g);
                    }
                }
            }
        }
        // Hidden by default on every frame and shown only while logged in over a failed
        // connection.
        chatIcon.visible = false;
        if (loggedIn && connection != null && connection.hasFailed()) {
            chatIcon.visible = true;
            if (System.currentTimeMillis() - this.lastBlinkTime >= 200L) {
                ++this.blinkFrame;
                this.lastBlinkTime = System.currentTimeMillis();
                // Alternates between two frame values on each 200 ms tick.
                chatIcon.setFrameValue(this.blinkFrame % 2 == 0 ? 0 : 393216);
            }
            chatIcon.paint(g);
        }
        // The superclass popups are drawn last, so they sit above the toolbar and tips.
        super.paintPopup(g);
    }

    public void deactivate() {
        // loadStage marks the current step for crash reports
        if (connection != null && connection.isConnected()) {
            // Runs once per frame. It first lets the connection handle incoming messages.
            UiUtil.loadStage = 301;
            connection.dispatchMessage();
        }
        // A link with a recorded activity time that has been idle for more than 125000 ms has its
        // streams closed.
        if (connection != null && connection.isConnected() && connection.lastActiveTime > 0L && System.currentTimeMillis() - connection.lastActiveTime > 125000L) {
            connection.closeStreams();
        }
        UiUtil.loadStage = 302;
        // The queued packet is sent once and then dropped.
        if (pendingPackage != null) {
            UiUtil.loadStage = 303;
            PacketHandler.sendPacket(pendingPackage);
            pendingPackage = null;
        }
        UiUtil.loadStage = 305;
        Emoticon.decayCellTimers();
        UiUtil.loadStage = 306;
        super.deactivate();
        UiUtil.loadStage = 307;
        // Runs after the superclass tick, so a download's completion callback fires within the
        // same frame as the host update.
        AppController.updateDownloadProgress();
        UiUtil.loadStage = 308;
        UiUtil.loadStage = 309;
        Widget top = this.getTopScreen();
        UiUtil.loadStage = 310;
        // A GameRoom covered by another screen still gets its tick, so the game keeps running
        // underneath.
        if (top != null && !(top instanceof GameRoom)) {
            UiUtil.loadStage = 311;
            GameRoom gameRoom = AppController.findGameScreen(top.getBackComponent());
            UiUtil.loadStage = 312;
            if (gameRoom != null) {
                UiUtil.loadStage = 313;
                gameRoom.deactivate();
                UiUtil.loadStage = 314;
            }
        }
        UiUtil.loadStage = 315;
        System.currentTimeMillis();
    }

    /**
     * Follows back links from screen for at most ten steps. A match deeper than that, or a null
     * link, gives false. For example, with top → chat → lobby, isInStack(top, lobby) is true.
     */
    public static boolean isInStack(Widget screen, Widget page) {
        Widget current = screen;
        for (int i = 0; i < 10; ++i) {
            if (current == null) break;
            if (current == page) {
                return true;
            }
            current = current.getBackComponent();
        }
        return false;
    }

    /**
     * Returns the first GameRoom among screen and at most nine of its back links, or null.
     */
    public static GameRoom findGameScreen(Widget screen) {
        Widget current = screen;
        for (int i = 0; i < 10; ++i) {
            if (current == null) break;
            if (current != null && current instanceof GameRoom) {
                return (GameRoom)current;
            }
            if (current != null) {
                current = current.getBackComponent();
            }
        }
        return null;
    }

    /**
     * Same ten-step walk, looking for a SubMenuScreen.
     */
    public static SubMenuScreen findFriendScreen(Widget screen) {
        Widget current = screen;
        for (int i = 0; i < 10; ++i) {
            if (current == null) break;
            if (current != null && current instanceof SubMenuScreen) {
                return (SubMenuScreen)current;
            }
            if (current != null) {
                current = current.getBackComponent();
            }
        }
        return null;
    }

    /**
     * Counts the top screen plus its back links, with a cap of 100.
     */
    public boolean canOpenWindow(int n) {
        Widget current = this.getTopScreen();
        int n2 = 0;
        for (int i = 0; i < 100; ++i) {
            if (current == null) break;
            ++n2;
            current = current.getBackComponent();
        }
        // Refuses when the count reaches n, or reaches 3 on a device with less than 614400 bytes
        // (600 KB) of total heap. For example, three stacked screens with 512 KB of heap is
        // refused.
        if (n2 >= n || n2 >= 3 && Runtime.getRuntime().totalMemory() < 614400L) {
            DialogPanel.showMessage("\u5c0d\u4e0d\u8d77\uff0c\u60a8\u7684\u8996\u7a97\u904e\u591a\uff0c\u8acb\u95dc\u9589\u90e8\u5206\u8996\u7a97\u4e4b\u5f8c\u518d\u6253\u958b\u65b0\u7684\u8996\u7a97\uff01");
            return false;
        }
        return true;
    }

    /**
     * n is compared with settings slot 5. Traces: n=0 or n equal to slot 5 returns true. Slot 5 at
     * 1 with n=2 returns true. Slot 5 at 0 or 3 with n=2 shows the VIP dialog and returns false.
     */
    public boolean onKey(int n) {
        if (super.onKey(n)) {
            return true;
        }
        int n2 = AppController.settings.getInt(5);
        if (n2 != n && n != 0) {
            if (n2 > 0 && n2 < n) {
                return true;
            }
            // The text is built from the shop tab title at index n. Its String instance is the one
            // dispatchCommand later compares by reference.
            this.vipUpgradeMessage = String.valueOf(new StringBuffer().append("").append(ShopScreen.shopTabTitles[n]).append("\u4ee5\u4e0a\u7684\u6703\u54e1\u624d\u80fd\u4f7f\u7528\uff0c\u60a8\u8981\u7533\u8acb\u55ce\uff1f"));
            DialogPanel dialogPanel = new DialogPanel("", ScreenHost.currentScreen, this.vipUpgradeMessage);
            dialogPanel.createTextArea(this.vipUpgradeMessage);
            dialogPanel.attachToCurrent();
            // If another Displayable is current, the canvas is brought forward so the dialog can
            // be seen.
            if (display.getCurrent() != canvas) {
                ScreenHost.setScreen(canvas);
            }
            return false;
        }
        return true;
    }

    /**
     * Passes when settings slot 4 is at least n. Otherwise it shows a dialog, with a default text
     * that includes n when none is given, brings the canvas forward, and returns false.
     */
    public static boolean checkLevel(int n, String string, String string2) {
        if (AppController.settings.getInt(4) >= n) {
            return true;
        }
        if (string2 == null) {
            string2 = String.valueOf(new StringBuffer().append("\u8a72\u529f\u80fd\u53ea\u6709\u7d1a\u5225\u9054\u5230").append(n).append("\u7d1a\u4ee5\u4e0a\u624d\u80fd\u4f7f\u7528\uff01"));
        }
        DialogPanel.show(string, string2);
        if (display.getCurrent() != canvas) {
            ScreenHost.setScreen(canvas);
        }
        return false;
    }

    /**
     * Field order here must match loadSettings exactly. Adding a field means appending it at the
     * end and reading it in loadSettings with the same available() guard.
     */
    public void onPause() {
        super.onPause();
        ByteWriter byteWriter = new ByteWriter();
        byteWriter.writeInt(AppController.settings.getInt(0));
        byteWriter.writeString((String)AppController.settings.getObject(6));
        byteWriter.writeBoolean(HttpRequester.proxyEnabled);
        // A constant byte that loadSettings reads and discards.
        byteWriter.writeByte(2);
        byteWriter.writeString(serverUrl);
        byteWriter.writeByte(clientType);
        byteWriter.writeByte(SoundPlayer.enabled);
        byteWriter.writeByte(SoundPlayer.volume);
        byteWriter.writeByte(GameRoom.tabIndex);
        byteWriter.writeByte(serverStatus);
        byteWriter.writeByte(SettingsScreen2.soundFlag);
        byteWriter.writeString((String)AppController.settings.getObject(9));
        byteWriter.writeString(MetaTextEditor.fontSize);
        byteWriter.writeInt(MetaTextEditor.fontColor);
        byteWriter.writeInt(MetaTextEditor.fontStyle);
        // Mode is saved as 0 or 1, so a mode of 2 reads back as 1.
        byteWriter.writeByte(GameRoom.mode >= 1 ? 1 : 0);
        byteWriter.writeString(TopUpScreen.lastPhoneNumber);
        byteWriter.writeInt(StartupScreen.bonusFlag);
        byte[] by = byteWriter.toByteArray();
        // The whole record is rewritten on every pause.
        UiUtil.saveRecord("nconfig", by, 0, by.length);
    }

    /**
     * Reads the first nconfig record in the order written by onPause. Missing trailing fields
     * throw, and start and onResume swallow that.
     */
    public static void loadSettings() {
        byte[][] byArray = UiUtil.loadRecords("nconfig");
        if (byArray != null && byArray.length > 0) {
            ByteReader byteReader = new ByteReader(byArray[0]);
            int n = byteReader.readInt();
            // A stored uid of 0 is replaced by the User-UID property.
            AppController.settings.setInt(0, n == 0 ? AppController.getUserUid() : n);
            AppController.settings.setObject(6, byteReader.readString());
            HttpRequester.proxyEnabled = byteReader.readBoolean();
            byteReader.readUnsignedByte();
            // Goes through setServerUrl, so a stored value without "://" leaves the current
            // address.
            AppController.setServerUrl(byteReader.readString());
            clientType = byteReader.readUnsignedByte();
            SoundPlayer.enabled = byteReader.readUnsignedByte();
            SoundPlayer.volume = byteReader.readUnsignedByte();
            GameRoom.tabIndex = byteReader.readUnsignedByte();
            serverStatus = byteReader.readUnsignedByte();
            SettingsScreen2.soundFlag = byteReader.readUnsignedByte();
            AppController.settings.setObject(9, byteReader.readString());
            MetaTextEditor.fontSize = byteReader.readString();
            MetaTextEditor.fontColor = byteReader.readInt();
            MetaTextEditor.fontStyle = byteReader.readInt();
            GameRoom.mode = byteReader.readUnsignedByte();
            // The last two fields are read only when more than one byte remains, so shorter
            // records still load.
            if (byteReader.available() > 1) {
                TopUpScreen.lastPhoneNumber = byteReader.readString();
            }
            if (byteReader.available() > 1) {
                StartupScreen.bonusFlag = byteReader.readInt();
            }
        } else {
            // With no record, slot 0 is set only from a positive User-UID property.
            int uid = AppController.getUserUid();
            if (uid > 0) {
                AppController.settings.setInt(0, uid);
            }
        }
    }

    /**
     * Under MIDP, platformRequest returning true means the MIDlet must exit before the request is
     * handled, so the app quits then, or whenever the caller expects to exit. Errors from the
     * platform call are ignored.
     */
    public static void platformRequest(String url, boolean exitExpected) {
        boolean launched = false;
        try {
            launched = AppController.midlet.platformRequest(url);
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        if (exitExpected || launched) {
            AppController.getMainApp().quit();
        }
    }

    public static void openPlatformUrl(String string) {
        AppController.platformRequest(string, false);
    }

    public static void resetStatus(int n) {
        serverStatus = 0;
    }

    /**
     * Looks up the name at the same index as the id. Ids of 0 or below, and unknown ids, give "".
     * For example, 1018 is at index 15.
     */
    public static String getCityName(int n) {
        int n2 = -1;
        if (n > 0) {
            n2 = UiUtil.indexOfInt(n, AppController.getCityIds());
        }
        if (n2 != -1) {
            return AppController.getCityNames()[n2];
        }
        return "";
    }

    /**
     * A new array is returned on every call. Its 34 entries match getCityNames index for index.
     */
    public static int[] getCityIds() {
        return new int[]{1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1018, 1019, 1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1029, 1030, 1031, 1032, 1033, 1034, 1035, 1036};
    }

    public static String[] getCityNames() {
        return new String[]{"", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""};
    }

    /**
     * Width and height are joined with an empty separator. For example, 240 and 320 give "240320".
     */
    public static String getScreenSize() {
        return String.valueOf(new StringBuffer().append(AppController.canvas.getWidth()).append("").append(AppController.canvas.getHeight()));
    }

    /**
     * Loads on demand under the class lock. The record holds an unsigned short count followed by
     * {name, version} string pairs. With no record, an empty list is cached. A read error leaves
     * the cache null, so the next call tries again.
     */
    public static synchronized String[][] getResourceList() {
        if (resourceList == null) {
            byte[][] byArray = UiUtil.loadRecords("ResLibListV2");
            if (byArray != null && byArray.length > 0) {
                ByteReader byteReader = new ByteReader(byArray[0]);
                try {
                    int n;
                    int n2 = byteReader.readUnsignedShort();
                    String[][] stringArray = new String[n2][];
                    for (n = 0; n < stringArray.length; ++n) {
                        stringArray[n] = new String[2];
                        stringArray[n][0] = byteReader.readString();
                        stringArray[n][1] = byteReader.readString();
                    }
                    resourceList = stringArray;
                }
                catch (Throwable throwable) {
                    // empty catch block
                }
            } else {
                resourceList = new String[0][];
            }
        }
        return resourceList;
    }

    /**
     * A null or empty list is not written, so the stored record keeps its earlier contents.
     */
    private static synchronized void saveResourceList(String[][] stringArray) {
        if (stringArray != null && stringArray.length > 0) {
            ByteWriter byteWriter = new ByteWriter();
            byteWriter.writeShort(stringArray.length);
            for (int i = 0; i < stringArray.length; ++i) {
                byteWriter.writeString(stringArray[i][0]);
                byteWriter.writeString(stringArray[i][1]);
            }
            byte[] by = byteWriter.toByteArray();
            UiUtil.saveRecord("ResLibListV2", by, 0, by.length);
        }
    }

    /**
     * Drops every cached package that the server no longer lists or that has a different version.
     * This deletes its store and chunk stores 0 to 19, then saves the remaining entries. For
     * example, a cached ("a.pak", "3") against a server entry of version "4" is deleted.
     */
    public static void syncResourceList(String[] newResourceList, String[] newResourceVersions) {
        String[][] resourceEntries = AppController.getResourceList();
        boolean updatedResourceList = false;
        if (resourceEntries != null) {
            for (int i = 0; i < resourceEntries.length; ++i) {
                String resourceUrl = resourceEntries[i][0];
                String resourceVersion = resourceEntries[i][1];
                int n3 = UiUtil.indexOfString(resourceUrl, newResourceList);
                // Entries present on the server with the same version are kept untouched.
                if (n3 > -1 && resourceVersion.equals(newResourceVersions[n3])) continue;
                updatedResourceList = true;
                resourceEntries[i][0] = null;
                resourceEntries[i][1] = null;
                UiUtil.deleteStore(resourceUrl);
                for (int j = 0; j < 20; ++j) {
                    UiUtil.deleteStore(PakReader.pakName(resourceUrl, j));
                }
            }
        }
        if (updatedResourceList) {
            int i;
            Vector vector = new Vector();
            for (i = 0; i < resourceEntries.length; ++i) {
                // Rows whose name was nulled above are left out of the saved list.
                if (resourceEntries[i] == null || resourceEntries[i].length <= 0 || resourceEntries[i][0] == null) continue;
                vector.addElement(resourceEntries[i]);
            }
            resourceEntries = new String[vector.size()][];
            vector.copyInto(resourceEntries);
            AppController.saveResourceList(resourceEntries);
        }
    }

    /**
     * Names starting with "/" always count as ready, since they need no download. Other names
     * count as ready when they appear in the resource list.
     */
    public static boolean isResourceReady(String string) {
        if (string.startsWith("/")) {
            return true;
        }
        String[][] resourceEntries = AppController.getResourceList();
        if (resourceEntries != null) {
            for (int i = 0; i < resourceEntries.length; ++i) {
                if (!string.equals(resourceEntries[i][0])) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a client-info packet with the client version, screen size, a fixed id, SP and OP. The
     * last field carries the package name when startResourceDownload is the caller.
     */
    public static void sendClientInfo(String bugp) {
        ByteWriter byteWriter = new ByteWriter();
        byteWriter.writeBytes(new byte[]{0x02, 0x01, 0x0A}).writeInt(1000);
        byteWriter.writeByte(2);
        byteWriter.writeString("3.2.30");
        byteWriter.writeString(AppController.getScreenSize());
        byteWriter.writeInt(3061131);
        byteWriter.writeInt(AppController.getUserSp());
        byteWriter.writeShort(AppController.getUserOp());
        byteWriter.writeString(bugp);
        PacketHandler.sendPacket(byteWriter.toByteArray());
    }

    public static synchronized void saveResourceChunk(String string, String string2, byte[] byArray, int n, int n2) {
        boolean bl = false;
        int chunkIndex = 0;
        int chunkSize;
        // the data is stored in records of at most 30720 bytes
        for (int i = n; i < n + n2; i += chunkSize) {
            // Chunk k is saved under pakName(string, k). For example, 70000 bytes from offset 0
            // become chunks of 30720, 30720 and 8560 bytes.
            chunkSize = 30720;
            if (i + chunkSize > n + n2) {
                chunkSize = n + n2 - i;
            }
            // The first failed save stops the loop and marks the whole package as failed.
            if (!UiUtil.saveRecord(PakReader.pakName(string, chunkIndex++), byArray, i, chunkSize)) {
                bl = true;
                break;
            }
        }
        // A package already in the list has its version updated in place, and n5 records its row.
        String[][] resourceEntries = AppController.getResourceList();
        int n5 = -1;
        if (resourceEntries != null && resourceEntries.length > 0) {
            for (int i = 0; i < resourceEntries.length; ++i) {
                if (!string.equals(resourceEntries[i][0])) continue;
                resourceEntries[i][1] = string2;
                n5 = i;
                break;
            }
        }
        // On failure, chunk stores 0 to 19 are deleted, the package's row is removed, and the
        // download state and wait dialog are cleared.
        if (bl) {
            for (int i = 0; i < 20; ++i) {
                UiUtil.deleteStore(PakReader.pakName(string, i));
            }
            if (n5 != -1) {
                String[][] stringArray = new String[resourceEntries.length - 1][2];
                System.arraycopy(resourceEntries, 0, stringArray, 0, n5);
                System.arraycopy(resourceEntries, n5 + 1, stringArray, n5, resourceEntries.length - 1 - n5);
                resourceEntries = stringArray;
            }
            pendingResourceUrl = null;
            progressDialog = null;
            AppController.hideWaitDialog();
            // When fewer than 4 packages remain, or a common package failed, the type-8 error
            // dialog is shown and its choice quits. Other failures only show a message.
            if (resourceEntries == null || resourceEntries.length < 4 || string.startsWith("comm.pak") || string.startsWith("gameComm.pak")) {
                AppController.showErrorDialog("\u8d44\u6e90\u5305\u4e0b\u8f7d\u5931\u8d25\uff0c\u60a8\u7684\u53ef\u7528\u50a8\u5b58\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u5220\u9664\u4e00\u4e9b\u4e0d\u7528\u7684\u7a0b\u5e8f\u6216\u4e0b\u8f7d\u5b8c\u6574\u5305,\u6309\u786e\u5b9a\u540e\u9000\u51fa\u3002");
            } else {
                DialogPanel.showMessage("\u8d44\u6e90\u5305\u4e0b\u8f7d\u5931\u8d25\uff0c\u60a8\u7684\u53ef\u7528\u50a8\u5b58\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u5220\u9664\u4e00\u4e9b\u4e0d\u7528\u7684\u7a0b\u5e8f\u6216\u4e0b\u8f7d\u5b8c\u6574\u5305");
            }
        } else if (n5 == -1) {
            int n6 = resourceEntries != null ? resourceEntries.length : 0;
            String[][] stringArray = new String[n6 + 1][2];
            if (n6 > 0) {
                System.arraycopy(resourceEntries, 0, stringArray, 0, n6);
            }
            stringArray[n6][0] = string;
            stringArray[n6][1] = string2;
            resourceEntries = stringArray;
        }
        // The list is saved on every path, and the cache is cleared so the next getResourceList
        // rereads the record.
        AppController.saveResourceList(resourceEntries);
        resourceList = null;
    }

    /**
     * Called once per frame from deactivate. The percentage is shown only once the total is known
     * to exceed 10240 bytes, and 0% is shown before that. For example, 12800 of 51200 bytes read
     * gives 25%.
     */
    public static void updateDownloadProgress() {
        if (pendingResourceUrl != null) {
            int n = BaseConnection.totalLength;
            int n2 = BaseConnection.readCount;
            String string = progressText;
            String string2 = n > 10240 ? String.valueOf(new StringBuffer().append(string).append(n2 * 100 / n).append("%")) : String.valueOf(new StringBuffer().append(string).append(0).append("%"));
            if (progressDialog == null) {
                progressDialog = AppController.showWaitDialog(string2);
            } else {
                progressDialog.createTextArea(string2);
            }
            ((TextField2)progressDialog.getContent()).getTextBlock().setAlign(1);
            // Once the package is listed, the state is cleared and the callback fires exactly once
            // with its stored argument.
            if (AppController.isResourceReady(pendingResourceUrl)) {
                pendingResourceUrl = null;
                progressDialog = null;
                AppController.hideWaitDialog();
                if (resourceCallback != null) {
                    resourceCallback.onChildSelected(resourceCallbackArg);
                    resourceCallback = null;
                    resourceCallbackArg = null;
                }
            }
        }
    }

    /**
     * Resets the byte counters and records the callback before anything is requested. A package
     * that is already ready sends no request, and the next deactivate fires the callback at once.
     */
    public static void startResourceDownload(String string, Widget widget, Widget widget2, String string2) {
        BaseConnection.readCount = 0;
        BaseConnection.totalLength = 0;
        resourceCallback = widget;
        resourceCallbackArg = widget2;
        pendingResourceUrl = string;
        progressText = string2;
        if (!AppController.isResourceReady(string)) {
            AppController.sendClientInfo(string);
        }
    }

    /**
     * Builds a plain-text crash report. The first line is the milliseconds elapsed in the current
     * minute. For example, 10:15:42.300 gives 42300.
     */
    public static StringBuffer buildDebugReport(Throwable throwable) {
        long l;
        int n;
        System.gc();
        Calendar calendar = Calendar.getInstance();
        // Calendar fields 13 and 14 are seconds and milliseconds, and both are zeroed to find the
        // start of the minute.
        calendar.set(13, 0);
        calendar.set(14, 0);
        l = calendar.getTime().getTime();
        StringBuffer stringBuffer = new StringBuffer(2048);
        stringBuffer.append("").append(System.currentTimeMillis() - l).append("\n");
        stringBuffer.append("").append(System.getProperty("microedition.platform")).append("\n");
        stringBuffer.append("").append(System.getProperty("microedition.configuration")).append("\n");
        stringBuffer.append("<4>MIDP\u7248\u672c: ").append(System.getProperty("microedition.profiles")).append("\n");
        stringBuffer.append("").append(System.getProperty("microedition.locale")).append("\n");
        stringBuffer.append("").append(AppController.settings.getInt(0)).append("\n");
        stringBuffer.append("").append("3.2.30").append("\n");
        stringBuffer.append("<8>MODEL: ").append("").append("\n");
        stringBuffer.append("<9>HALLID: ").append(3061131).append("\n");
        stringBuffer.append("").append(AppController.getUserSp()).append("\n");
        stringBuffer.append("").append(AppController.getUserOp()).append("\n");
        stringBuffer.append("").append("\n");
        // Each record store is opened and its size listed. The free space reported is that of the
        // first store. Errors are written inline, and the store is closed in finally.
        String[] stringArray = RecordStore.listRecordStores();
        if (stringArray != null) {
            n = 0;
            String string = null;
            for (int i = 0; i < stringArray.length; ++i) {
                RecordStore recordStore2 = null;
                try {
                    string = UiUtil.replaceAll(stringArray[i], "", ".");
                    string = UiUtil.replaceAll(string, "", "_");
                    recordStore2 = RecordStore.openRecordStore(string, false);
                    if (i == 0) {
                        n = recordStore2.getSizeAvailable();
                    }
                    stringBuffer.append(i).append(")").append(string).append(" ").append(recordStore2.getSize()).append("\n");
                }
                catch (Throwable throwable2) {
                    stringBuffer.append(i).append(")").append(stringArray[i]).append(" ").append(string).append(" ").append(throwable2.toString()).append("\n");
                }
                finally {
                    UiUtil.closeStore(recordStore2);
                }
            }
            stringBuffer.append(new StringBuffer().append("rms available:").append(n).append("\n").toString());
        }
        String[][] stringArray2 = AppController.getResourceList();
        if (stringArray2 != null) {
            if (stringArray2.length > 0) {
                stringBuffer.append("");
            }
            for (n = 0; n < stringArray2.length; ++n) {
                stringBuffer.append(n).append(")").append(stringArray2[n][0]).append(" ").append(stringArray2[n][1]).append("\n");
            }
        }
        // The last loadStage value written during a frame tick shows how far deactivate got.
        stringBuffer.append("").append(AppController.canvas.getCurrentName()).append("").append(UiUtil.loadStage).append("\n");
        stringBuffer.append("").append(Runtime.getRuntime().freeMemory() / 1024L).append("/").append(Runtime.getRuntime().totalMemory() / 1024L).append("");
        stringBuffer.append("").append(UiUtil.loadStage).append("\n");
        stringBuffer.append("<17>\u6700\u5f8c\u767c\u9001\u6d88\u606f: ").append(PacketHandler.addressText).append("\n");
        stringBuffer.append("<18>\u6700\u5f8c\u63a5\u6536\u6d88\u606f: ").append(BaseConnection.currentMsgType).append("\n");
        stringBuffer.append("<19>").append(AppController.getTopScreen() == null ? "null" : AppController.getTopScreen().describe()).append("\n");
        stringBuffer.append("").append(throwable.toString());
        return stringBuffer;
    }

    /**
     * Sends a report packet containing the user id and the debug report followed by the reason.
     */
    public void onError(Throwable error, String reason) {
        long l = System.currentTimeMillis();
        // at most three reports per minute
        if (l - this.lastErrorTime > 60000L) {
            this.errorCount = 0;
        }
        if (this.errorCount >= 3) {
            return;
        }
        ++this.errorCount;
        this.lastErrorTime = l;
        ByteWriter byteWriter = new ByteWriter(4096);
        byteWriter.writeBytes(new byte[]{0x02, 0x01, 0x0D});
        byteWriter.writeInt(AppController.settings.getInt(0));
        byteWriter.writeString(AppController.buildDebugReport(error).append('\n').append(reason).toString());
        PacketHandler.sendPacket(byteWriter.toByteArray());
    }
}
