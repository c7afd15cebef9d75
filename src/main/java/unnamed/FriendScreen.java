/*
 * Runs the social hub: a main menu of counters, paged user lists loaded from the server (friends,
 * contacts, team, challenge candidates, search results), a recently-contacted tab, and per-row
 * action menus for chatting, mailing, deleting, adding, challenging or watching. Requests leave
 * through showLoading, requestList and sendSearch. Replies come back through handleServerPacket,
 * which passes them to handleUserList or handleBattleInfo. Those build rows and hand them to
 * fillList. User input enters through handleEvent, which tries handleCommand (list screens) and
 * then handleButton (action menus). State is shared through the static instance, recentList,
 * selectedRank and selectedTop, and through each list's int slots 0 to 2 (page number and
 * previous/next flags).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * One object serves as the main-menu list and as the handler for every sub-list it creates, so
 * each callback tells lists apart by reference comparison against the fields below.
 */
public class FriendScreen extends ListScreen implements CommandListener {

    /**
     * Width of each row, computed once in the constructor and shared by buildMenuRow and
     * buildAlignedPlayerRow.
     */
    private int itemWidth;
    /**
     * Counters shown on the main menu as "a/b)" pairs. handleBattleInfo fills them, and
     * friendCount also changes when a list page arrives or a delete succeeds.
     */
    private int onlineFriendCount = 0;
    private int friendCount = 0;
    private int challengeCount = 0;
    private int challengeTotal = 0;
    private int rankKind;
    private int rankValue;
    private int scoreCount;
    private int scoreTotal;

    /**
     * These commands have empty labels and are used only as identity tokens. handleCommand maps
     * row taps onto them and then compares cmd against them with ==.
     */
    private Command2 mainMenuCmd = new Command2(null, "");
    private Command2 searchMenuCmd = new Command2(null, "");
    private Command2 reservedListCmd = new Command2(null, "");
    private Command2 reservedListCmd2 = new Command2(null, "");
    private Command2 helpCmd = new Command2(null, "");
    private Command2 friendMenuCmd = new Command2(null, "");
    private Command2 noFriendsCmd = new Command2(null, "");
    private Command2 friendChatCmd = new Command2(null, "");
    private Command2 contactMenuCmd = new Command2(null, "");
    private Command2 contactChatCmd = new Command2(null, "");
    private Command2 recentMenuCmd = new Command2(null, "");
    private Command2 recentChatCmd = new Command2(null, "");
    private Command2 challengeMenuCmd = new Command2(null, "");
    private Command2 challengeChatCmd = new Command2(null, "");
    private Command2 teamMenuCmd = new Command2(null, "");
    private Command2 teamChatCmd = new Command2(null, "");
    private Command2 searchResultMenuCmd = new Command2(null, "");
    private Command2 searchResultChatCmd = new Command2(null, "");

    /**
     * Soft key of the area-search screen, recognised in handleEvent by reference.
     */
    private final Command2 areaSearchCmd = new Command2(null, "");

    /**
     * Buttons of the delete confirmation dialog. handleEvent matches them to send or drop the
     * pending delete.
     */
    private Command2 confirmDeleteCmd = new Command2("");
    private Command2 cancelDeleteCmd = new Command2("");

    /**
     * Action-menu entries. Each menu built in handleCommand reuses these same objects, so
     * handleButton can tell the chosen entry by comparing it with these fields.
     */
    private RichTextItem profileItem = new RichTextItem("");
    private RichTextItem challengeItem = new RichTextItem("");
    private RichTextItem watchItem = new RichTextItem("");
    private RichTextItem mailItem = new RichTextItem("");
    private RichTextItem deleteItem = new RichTextItem("");
    private RichTextItem searchItem = new RichTextItem("");
    private RichTextItem addFriendItem = new RichTextItem("");
    private RichTextItem reservedItem = new RichTextItem("");
    private RichTextItem reservedItem2 = new RichTextItem("");
    private RichTextItem actionItem = new RichTextItem("");
    private RichTextItem friendPrevItem = new RichTextItem("");
    private RichTextItem friendNextItem = new RichTextItem("");
    private RichTextItem friendRefreshItem = new RichTextItem("");
    private RichTextItem contactPrevItem = new RichTextItem("");
    private RichTextItem contactNextItem = new RichTextItem("");
    private RichTextItem challengePrevItem = new RichTextItem("");
    private RichTextItem challengeNextItem = new RichTextItem("");
    private RichTextItem teamPrevItem = new RichTextItem("");
    private RichTextItem teamNextItem = new RichTextItem("");
    private RichTextItem searchPrevItem = new RichTextItem("");
    private RichTextItem searchNextItem = new RichTextItem("");
    private RichTextItem extraItem = new RichTextItem("");

    /**
     * Singleton used by the static helpers. It is null until showFriends runs, and close() or
     * clearFriends() reset it to null.
     */
    public static FriendScreen instance;
    /**
     * Created only once the first friend page has arrived (see createTabs). showFriends treats a
     * null tabScreen as "not yet loaded".
     */
    public TabScreen tabScreen;
    public ListScreen friendListScreen;
    public ListScreen mailListScreen;
    public ListScreen recentListScreen;
    private ListScreen teamListScreen;
    private ListScreen contactListScreen;
    private ListScreen challengeListScreen;
    private ListScreen searchMenuScreen;
    private ListScreen reservedListScreen;
    private ListScreen reservedListScreen2;
    private ListScreen searchResultScreen;

    /**
     * Indefinite wait alert opened when a delete is confirmed, and closed by the reply handler in
     * handleServerPacket.
     */
    private Alert2 waitingAlert;
    /**
     * Id of the user awaiting a delete reply, or -1 when none is pending. The reply handler uses
     * -1 to tell a delete result from an unrelated one.
     */
    private int pendingDeleteId = -1;
    /**
     * Search kind sent as the mode byte by sendSearch. Values 0 and 1 are keyword searches, 2 is
     * the form search, and 3 to 6 are the area searches. handleUserList also uses it to pick the
     * empty-result message.
     */
    private int searchMode;
    /**
     * Either the raw keyword (modes 0 and 1) or five comma-separated numbers
     * "gender,minAge,maxAge,area,kind" that sendSearch splits.
     */
    private String searchArgs;

    /**
     * Recently contacted users.
     */
    public static Vector recentList = new Vector(5);

    /**
     * Number of online friends on the current page. Online rows are expected to come first, so
     * this is also the index of the first offline row, and updateFriendState relies on it as the
     * insertion boundary.
     */
    private int onlineCount;
    /**
     * Rank and top chosen in a RankList. They are kept static so sendMatch can reuse a previous
     * choice, and reset to 0 when a challenge is reset.
     */
    public static int selectedRank;
    public static int selectedTop;

    /**
     * The action menu currently open, if any. It is closed before a new one is shown so only one
     * exists at a time.
     */
    private ActionMenu actionMenu;
    private Icon searchIcon = null;

    private TextInput areaInput;

    /**
     * Download bookkeeping. watchRequest and requestMarker are fresh marker objects, and
     * downloadFinished compares them by reference to know which pending action to resume.
     */
    public String pendingResource;
    public Component watchRequest;
    public Component requestMarker;

    /**
     * The MIDP search form and its controls. createSearchForm replaces them on every call, so
     * commandAction only recognises the latest form's commands.
     */
    private Form searchForm = null;
    private TextField keywordField = null;
    private ChoiceGroup sexChoice;
    private ChoiceGroup ageChoice;
    private ChoiceGroup areaChoice;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private String[] sexItems = { "", "" };
    /**
     * Order must match the age ranges in commandAction: index 0 is 0 to 15 and index 4 is the last
     * bracket, starting at 41.
     */
    private String[] ageItems = { "0~15", "16~22", "23~30", "31~40", "" };

    public FriendScreen() {
        layout = createLayout();
        // Width left after a 6-pixel margin and four line heights. For example, a 240-pixel screen
        // with lineHeight 16 gives 240 - 6 - 64 = 170.
        itemWidth = screenWidth - 6 - lineHeight * 4;
    }

    /**
     * First call builds a new instance and requests friends page 0 (list type 3). The tab screen
     * appears only when that reply arrives. Later calls reattach the existing screens to the
     * current component and show the tabs at once.
     */
    public static void showFriends(int i) {
        Component current = Navigator.currentComponent();
        if (instance == null || instance.tabScreen == null) {
            instance = new FriendScreen();
            instance.createFriendList(current);
            showLoading(3, 0);
        } else {
            attachAll(current);
            Navigator.show((Object) instance.tabScreen);
        }
    }

    /**
     * Requires instance and all four screens to exist, which holds once createTabs has run. That
     * is the only case in which showFriends calls it.
     */
    public static void attachAll(Component owner) {
        instance.tabScreen.setOwner(owner);
        instance.friendListScreen.setOwner(owner);
        instance.mailListScreen.setOwner(owner);
        instance.recentListScreen.setOwner(owner);
    }

    /**
     * Drops every cached friend row and the recent list. The next showFriends therefore rebuilds
     * everything and reloads from the server.
     */
    public static void clearFriends() {
        if (instance != null) {
            instance.friendListScreen.clear();
            if (instance.mailListScreen != null) instance.mailListScreen.clear();
            if (instance.recentListScreen != null) instance.recentListScreen.clear();
        }
        recentList.removeAllElements();
        instance = null;
    }

    /**
     * Applies a pushed status change to one friend row. It finds the row by user id, stores the
     * new state and place, and rewrites the tag. If the row crosses between online and offline, it
     * moves the row across the onlineCount boundary. Users not on the loaded page are ignored.
     */
    public static void updateFriendState(int state, int place, String statusText,
            int userId) {
        if (instance == null || instance.friendListScreen == null) {
            return;
        }
        // Snapshot of the rows taken before any removal, so rows[i] still refers to the moved row
        // after removeItem below.
        Component[] rows = instance.friendListScreen.getItems();
        for (int i = 0; i < rows.length; i++) {
            Component user = (Component) rows[i].getObject(0);
            if (user.getInt(0) != userId) {
                continue;
            }
            String tag = buildTag(state, place, statusText);
            user.setInt(6, state);
            user.setInt(10, place);
            rows[i].setObject(1, tag);
            boolean offline = isOffline(state);
            // The PlayerPanel is child 0 and the tag text child 2, the order in which
            // buildAlignedPlayerRow adds them.
            boolean changed = offline != ((PlayerPanel) rows[i].getChild(0)).offline;
            ((PlayerPanel) rows[i].getChild(0)).offline = offline;
            ((RichTextItem) rows[i].getChild(2)).setText(tag, true);
            if (!changed) {
                break;
            }
            // Example with 3 online friends. A friend at index 1 going offline is removed,
            // onlineCount drops to 2, and the row is re-inserted at index 2, the first offline
            // slot. A friend at index 5 coming online is inserted at index 3, and the count
            // becomes 4.
            instance.friendListScreen.removeItem(i);
            // Online friends are kept in front of offline ones.
            if (offline) {
                instance.onlineCount--;
                instance.friendListScreen.insertItem(rows[i], instance.onlineCount);
            } else {
                instance.friendListScreen.insertItem(rows[i], instance.onlineCount);
                instance.onlineCount++;
            }
            break;
        }
    }

    /**
     * Most-recently-used list of at most 10 users. A known id moves to the front, keeping the
     * stored entry rather than the new one. A new id goes in front and drops the last entry when
     * the list is full. The recent tab is rebuilt afterwards whenever the hub exists.
     */
    public static void addRecent(Component newUser) {
        int newId = newUser.getInt(0);
        boolean found = false;
        int size = recentList.size();
        for (int i = 0; i < size; i++) {
            Component oldUser = (Component) recentList.elementAt(i);
            if (oldUser.getInt(0) != newId) {
                continue;
            }
            // Already in the list, just move to the front.
            recentList.removeElementAt(i);
            recentList.insertElementAt(oldUser, 0);
            found = true;
            break;
        }
        if (!found) {
            if (recentList.size() >= 10) {
                // size was read before the loop, and no removal happened on this path, so size - 1
                // is still the last index.
                recentList.removeElementAt(size - 1);
            }
            recentList.insertElementAt(newUser, 0);
        }
        if (instance != null) {
            instance.buildRecentList();
        }
    }

    /**
     * Packet id 0 carries a generic result: a code, four skipped bytes, a result byte and a
     * message. Only two codes are consumed here. Any other code rewinds the reader and passes to
     * the superclass, so a later handler can read the packet from the start.
     */
    public boolean handleServerPacket(int id, DataReader reader) {
        switch (id) {
        case 0: {
            int code = reader.readInt();
            reader.skip(4);
            int result = reader.readByte();
            String msg = reader.readString();
            if (code == 196869) {
                // With a delete pending, this reply finishes it. It shows the message, decrements
                // friendCount, swaps in the empty-list buttons when the count reaches 0, removes
                // the selected row only when result is 0, closes the wait alert and clears the
                // pending id.
                if (pendingDeleteId != -1) {
                    // While the game is paused the reply is swallowed and the delete stays
                    // pending, so the wait alert remains open.
                    if (GameScreen.paused) {
                        return true;
                    }
                    Alert2.show(msg);
                    friendCount--;
                    if (friendCount == 0) {
                        friendListScreen.setButtons(noFriendsCmd, friendListScreen.getDefaultCommand());
                    }
                    if (result == 0) {
                        friendListScreen.removeItem(friendListScreen.getSelectedIndex());
                    }
                    waitingAlert.close();
                    pendingDeleteId = -1;
                } else {
                    Alert2.show(msg);
                }
                return true;
            }
            if (code == 196873) {
                // A nonzero result opens the search result screen, creating it if needed, so the
                // message appears over it. A zero result is consumed silently, since a list packet
                // follows in that case.
                if (result != 0) {
                    if (searchResultScreen == null) {
                        searchResultScreen = new ListScreen();
                        searchResultScreen.layout = createLayout();
                        searchResultScreen.setHandler(this);
                    }
                    Navigator.show((Object) searchResultScreen);
                    Alert2.show(msg);
                }
                return true;
            }
            reader.reset();
            break;
        }
        case 196866:
            handleUserList(id, reader);
            return true;

        case 196871:
            handleBattleInfo(id, reader);
            return true;

        default:
            break;
        }
        return super.handleServerPacket(id, reader);
    }

    /**
     * Reads a user-list reply. Every record is read in full before the pause check, so the reader
     * is fully consumed even when nothing is shown. The list type byte then decides which screen
     * receives the rows. Types other than 2, 3, 4, 14 and 15 are read and discarded.
     */
    private void handleUserList(int code, DataReader reader) {
        int listType = reader.readByte();
        int length = reader.readShort();
        int[] userIds = new int[length];
        String[] nicknames = new String[length];
        int[] avatarIds = new int[length];
        String[] accounts = new String[length];
        int[] levels = new int[length];
        int[] flags = new int[length];
        int[] states = new int[length];
        int[] places = new int[length];
        int[] values = new int[length];
        int[] extras = new int[length];
        String[] statusTexts = new String[length];
        String[] signatures = new String[length];
        int[] trailing = new int[length];

        // Field order per record: id, nickname, avatar, account, level, flag byte, state, place, a
        // number kept only as a local, an extra number, status text, signature, and a trailing
        // byte. Changing this order breaks every later record.
        for (int i = 0; i < length; i++) {
            userIds[i] = reader.readNumber();
            nicknames[i] = reader.readString();
            avatarIds[i] = reader.readNumber();
            accounts[i] = reader.readString();
            levels[i] = reader.readByte();
            flags[i] = reader.readByte();
            states[i] = reader.readByte();
            places[i] = reader.readNumber();
            values[i] = reader.readNumber();
            extras[i] = reader.readNumber();
            statusTexts[i] = reader.readString();
            signatures[i] = reader.readString();
            if (signatures[i] == null) {
                signatures[i] = "...";
            }
            trailing[i] = reader.readByte();
        }

        if (GameScreen.paused) {
            return;
        }

        switch (listType) {
        case 2: // Contacts
        case 3: // Friends
        case 4: // Team
        case 14: // Search results
        case 15: // Challenge list
            // Pages are requested with count 21 (see showLoading and sendSearch). A 21st record
            // therefore only proves another page exists and is not shown. fillList still receives
            // the raw length so it can set the next-page flag.
            int maxLen = length;
            // A 21st entry only signals that another page exists.
            if (length == 21) {
                maxLen = 20;
            }
            Component[] items = new Component[maxLen];
            if (listType == 3) {
                // Recounted from this page alone, which resets the boundary that updateFriendState
                // uses.
                onlineCount = 0;
            }
            for (int i = 0; i < maxLen; i++) {
                String tag = buildTag(states[i], places[i], statusTexts[i]);
                if (listType == 3 && !isOffline(states[i])) {
                    onlineCount++;
                }
                PlayerPanel playerPanel = new PlayerPanel(avatarIds[i], -1, levels[i], 0);
                playerPanel.offline = isOffline(states[i]);
                RichTextItem name = new RichTextItem(nicknames[i]);
                name.setFont(LevelStyle.fontFor(levels[i]));
                RichTextItem tag2 = new RichTextItem(tag);
                tag2.padding = 0;
                items[i] = buildPlayerRow(playerPanel, name, tag2);
                // Per-user data component read back elsewhere. Int slots hold 0 id, 6 state, 10
                // place, 3 avatar, 5 level and 4 extra. Object 0 is the nickname and object 1 the
                // signature in parentheses. Row object 1 keeps the plain tag so selectionChanged
                // can restore it.
                Component user = new Component();
                user.setInt(0, userIds[i]);
                user.setInt(6, states[i]);
                user.setInt(10, places[i]);
                user.setInt(3, avatarIds[i]);
                user.setInt(5, levels[i]);
                user.setInt(4, extras[i]);
                user.setObject(0, nicknames[i]);
                user.setObject(1, "(" + signatures[i] + ")");
                items[i].setObject(0, user);
                items[i].setObject(1, tag);
            }
            // Assumes teamListScreen was created by handleCommand (main menu index 2) before the
            // request. Likewise, type 2 needs contactListScreen from the search menu, and type 14
            // needs searchResultScreen.
            if (listType == 4) { // Team
                teamListScreen.setTitle(null, "");
                if (length == 0) {
                    teamListScreen.setButtons(null, teamListScreen.getDefaultCommand());
                } else {
                    teamListScreen.setButtons(teamChatCmd, teamMenuCmd);
                    // Selecting the first row through selectionChanged shows its signature
                    // immediately, as if the user had moved onto it.
                    teamListScreen.selectionChanged((Component) null, items[0]);
                }
                fillList(teamListScreen, items, length, this);
                App.show((Object) teamListScreen);
                break;
            }
            if (listType == 3) { // Friends
                // Uses the raw length, so a full page of 21 counts the extra record too.
                friendCount = length;
                if (length == 0) {
                    friendListScreen.setButtons(noFriendsCmd, friendListScreen.getDefaultCommand());
                } else {
                    friendListScreen.setButtons(friendChatCmd, friendMenuCmd);
                    friendListScreen.selectionChanged((Component) null, items[0]);
                }
                fillList(friendListScreen, items, length, this);
                // The tab screen is built after the first friend page arrives. This is what lets
                // showFriends switch from loading to showing existing tabs.
                createTabs();
                App.show((Object) tabScreen);
                if (length == 0) {
                    Alert2.show("\u60a8\u9084\u6c92\u6709\u597d\u53cb\uff0c\u8d95\u7dca\u53bb\u627e\u5e7e\u500b\u5427\uff01");
                }
                break;
            }
            if (listType == 2) { // Contacts
                contactListScreen.setTitle(null, "");
                if (length == 0) {
                    contactListScreen.setButtons(null, contactListScreen.getDefaultCommand());
                } else {
                    contactListScreen.setButtons(contactChatCmd, contactMenuCmd);
                    contactListScreen.selectionChanged((Component) null, items[0]);
                }
                fillList(contactListScreen, items, length, this);
                App.show((Object) contactListScreen);
                break;
            }
            if (listType == 15) { // Challenge list
                // Unlike the other list screens, the challenge list is created lazily here if
                // showRankDetail has not already made one.
                if (challengeListScreen == null) {
                    challengeListScreen = new ListScreen();
                    challengeListScreen.layout = createLayout();
                    challengeListScreen.setHandler(this);
                    challengeListScreen.setOwner(getOwner());
                }
                challengeListScreen.setTitle(null, "");
                if (length == 0) {
                    challengeListScreen.setButtons(null, challengeListScreen.getDefaultCommand());
                } else {
                    challengeListScreen.setButtons(challengeChatCmd, challengeMenuCmd);
                    challengeListScreen.selectionChanged((Component) null, items[0]);
                }
                fillList(challengeListScreen, items, length, this);
                App.show((Object) challengeListScreen);
                if (length == 0) {
                    Alert2.showTitled(null,
                            "\u5c0d\u4e0d\u8d77\uff0c\u66ab\u6642\u7121\u53ef\u7d04\u6230\u7528\u6236\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\uff01");
                }
                break;
            }
            if (listType == 14) { // Search results
                String msg = "";
                // The title shows the visible count, at most 20.
                searchResultScreen.setTitle(null, "" + maxLen + ")");
                if (length == 0) {
                    searchResultScreen.setButtons(null, searchResultScreen.getDefaultCommand());
                    if (searchMode == 0) {
                        msg = "\u8a72\u7528\u6236\u4e0d\u5b58\u5728\uff0c\u8acb\u91cd\u65b0\u8f38\u5165\u641c\u7d22\uff01";
                    } else {
                        msg = "\u672a\u627e\u5230\u985e\u4f3c\u7528\u6236\uff0c\u8acb\u91cd\u65b0\u8f38\u5165\u641c\u7d22\uff01";
                    }
                } else {
                    searchResultScreen.setButtons(searchResultChatCmd, searchResultMenuCmd);
                    searchResultScreen.selectionChanged((Component) null, items[0]);
                }
                fillList(searchResultScreen, items, length, this);
                App.show((Object) searchResultScreen);
                if (length == 0) {
                    Alert2.show(msg);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Reads the fixed-layout status record: skipped bytes, challenge flag, bonded user id, kind,
     * team id, a string, two totals, more skipped fields, friend and online totals, a short, then
     * the rank. Values are applied only while GameScreen.state is 0, and only then is the main
     * menu redrawn.
     */
    private void handleBattleInfo(int code, DataReader reader) {
        reader.skip(4);
        int challengeFlag = reader.readNumber();
        int bondedUserId = reader.readNumber();
        int kind = reader.readByte();
        int teamId = reader.readNumber();
        reader.readString();
        int totalB = reader.readShort();
        int totalA = reader.readShort();
        reader.skip(4);
        reader.readString();
        reader.readShort();
        reader.readShort();
        int friendTotal = reader.readShort();
        int onlineTotal = reader.readShort();
        reader.readShort();
        int rank = reader.readNumber();

        if (GameScreen.paused) {
            return;
        }

        switch (GameScreen.state) {
        case 0: // Idle
            this.onlineFriendCount = onlineTotal;
            this.friendCount = friendTotal;
            this.challengeCount = 0;
            this.challengeTotal = 0;
            // User slots 25 (bonded user) and 23 (team) are read later by the main-menu and delete
            // checks in handleCommand and handleButton.
            App.user.setInt(25, bondedUserId);
            App.user.setInt(23, teamId);
            this.rankKind = kind;
            this.rankValue = rank;
            this.scoreCount = totalA;
            this.scoreTotal = totalB;
            // Example: flag 5 with kind 2 gives challengeCount/challengeTotal = 1/1. The same flag
            // with kind 0 gives 0/1, and flag 0 gives 0/0. Main-menu index 1 picks its alert from
            // these two values.
            if (challengeFlag != 0) {
                challengeTotal = 1;
                if (kind == 1 || kind == 2) {
                    challengeCount = 1;
                }
            }
            showMainMenu();

            // A user whose city slot (17) or province slot (18) is still 0 is sent into
            // GuideScreen after the menu is shown.
            int cityId = App.user.getInt(17);
            int provinceId = App.user.getInt(18);
            if (cityId != 0 && provinceId != 0) {
                break;
            }
            // No home area set yet.
            GuideScreen.start();
            break;

        default:
            break;
        }
    }

    /**
     * Detaches the singleton's screens from their owners and drops the singleton. showRankList and
     * sendMatch call it before opening a RankList, so the next showFriends rebuilds and reloads.
     */
    public void close() {
        if (instance != null) {
            if (instance.tabScreen != null) {
                instance.tabScreen.setOwner(null);
            }
            if (instance.friendListScreen != null) {
                instance.friendListScreen.setOwner(null);
            }
            if (instance.mailListScreen != null) {
                instance.mailListScreen.setOwner(null);
            }
            if (instance.recentListScreen != null) {
                instance.recentListScreen.setOwner(null);
            }
            instance = null;
        }
    }

    /**
     * Rebuilds the six main-menu rows from the current counters. The selection is read before
     * setItems and restored afterwards, so a counter refresh does not move the cursor. Row order
     * must match the index branches for mainMenuCmd in handleCommand.
     */
    public void showMainMenu() {
        Icon icon = Util.loadIcons(new int[] { 38 }, "")[0];
        icon.setGrid(icon.getColumns(), 2);
        setTitle(null, "");
        RichTextItem item0 = new RichTextItem("" + onlineFriendCount + "/" + friendCount + ")");
        item0.padding = 0;
        RichTextItem item1 = new RichTextItem("" + challengeCount + "/" + challengeTotal + ")");
        item1.padding = 0;
        RichTextItem item2 = new RichTextItem("" + scoreCount + "/" + scoreTotal + ")");
        item2.padding = 0;
        RichTextItem item3 = new RichTextItem("\u4eca\u65e5\u86d9\u661f\u63a8\u85a6");
        item3.padding = 0;
        RichTextItem item4 = new RichTextItem("");
        item4.padding = 0;
        RichTextItem item5 = new RichTextItem("");
        item5.padding = 0;
        // getSelectedIndex returns a negative value before any rows exist. In that case the
        // default selection is kept.
        int index = getSelectedIndex();
        setItems(0, new Component[] { buildMenuRow(icon, item0, itemWidth),
                buildMenuRow(icon, item1, itemWidth),
                buildMenuRow(icon, item2, itemWidth),
                buildMenuRow(icon, item3, itemWidth),
                buildMenuRow(icon, item4, itemWidth),
                buildMenuRow(icon, item5, itemWidth) });
        if (index >= 0) {
            setSelectedIndex(index);
        }
        setSelectionListener(this);
        setIcons(icon, new int[] { 0, 1 });
        setButtons(mainMenuCmd, helpCmd);
        App.show((Object) this);
    }

    /**
     * Stores paging state on the list itself. Int 0 is the current page, set by the paging
     * handlers. Int 1 is a has-previous flag and int 2 a has-next flag, and handleButton checks
     * both before moving. Example: page 0 with 21 records gives previous 0 and next 1. Page 2 with
     * 15 records gives previous 1 and next 0.
     */
    public static void fillList(ListScreen list, Component[] items,
            int length, Component owner) {
        boolean hasPrevious = false;
        boolean hasNext = false;
        int page = list.getInt(0);
        if (length == 21) {
            hasNext = true;
            if (page > 0) {
                hasPrevious = true;
            }
        } else if (page > 0) {
            hasPrevious = true;
        }

        list.setInt(1, hasPrevious ? 1 : 0);
        list.setInt(2, hasNext ? 1 : 0);
        list.setItems(0, items);
        list.setListener(owner);
        list.setSelectionListener(owner);
        // The owner becomes the listener, the selection listener and the parent, so row taps and
        // cursor moves reach handleEvent and selectionChanged.
        list.setParent(owner);
        list.refreshAll();
    }

    /**
     * Returns the status shown under a name, always wrapped in "(" and ")". Offline states, state
     * 2 outside the two listed places, and state 4 get fixed texts. Every other state shows the
     * server's status text.
     */
    private static String buildTag(int state, int place, String statusText) {
        StringBuffer info = new StringBuffer();
        info.append("(");
        if (isOffline(state)) {
            info.append("");
        } else if (state == 2 && place != 3991 && place != 3992) {
            info.append("");
        } else if (state == 4) {
            info.append("");
        } else {
            info.append(statusText);
        }
        info.append(")");
        return info.toString();
    }

    /**
     * Runs only while tabScreen is null, so the mail tab and the tab set are built once. The
     * recent tab comes from buildRecentList and is refreshed in place later. Tab order is friends,
     * mail, recent.
     */
    private void createTabs() {
        if (tabScreen == null) {
            mailListScreen = new MailScreen(true);
            mailListScreen.setOwner(friendListScreen.getOwner());
            tabScreen = new TabbedScreen(new String[] { "", "", "" },
                    new Component[] { friendListScreen, mailListScreen, buildRecentList() },
                    true, true);
            tabScreen.layout = null;
            tabScreen.setOwner(friendListScreen.getOwner());
        }
    }

    /**
     * States 0 and 3 count as offline, and all others as online. The same split drives the
     * ordering in updateFriendState and the offline message in sendMatch.
     */
    public static boolean isOffline(int state) {
        boolean offline = false;
        if (state == 0 || state == 3) {
            offline = true;
        }
        return offline;
    }

    /**
     * Builds a menu row with an optional icon.
     */
    public static Component buildMenuRow(Component icon, RichTextItem desc,
            int width) {
        int layoutScale = 100;
        Component panel = new Component();
        panel.setInt(0, 1);
        int padding = 3;
        int iconPadding = 8;
        int height = desc.getHeight();
        if (icon == null) {
            desc.setBounds(4, 0, width, height);
        } else {
            height = icon.getHeight() + iconPadding;
            int iconWidth = icon.getWidth();
            int textWidth = (width - (iconWidth + padding)) * layoutScale / 100;
            icon.setPosition(0, iconPadding / 2);
            desc.setBounds(icon.getX() + iconWidth + padding, 0, textWidth, height);
        }
        desc.setAlignment(4);
        desc.attachTo(true, panel);
        panel.addChild(desc);
        panel.setSize(width, height);
        return panel;
    }

    /**
     * Lays out a three-column player row (icon, label, value) across itemWidth. Int 0 = 2 marks it
     * as a player row. Children are added in the order icon, label, value, so updateFriendState
     * and selectionChanged find the value at child index 2. Example: itemWidth 170 with a 30-pixel
     * icon leaves 170 - 42 = 128, split 60/40 into 76 and 51 with integer division.
     */
    private Component buildAlignedPlayerRow(Component icon, RichTextItem label,
            RichTextItem value, int alignment) {
        int centerPercent = 60;
        int rightPercent = 40;
        Component panel = new Component();
        panel.setInt(0, 2);
        int iconPadding = 6;
        // The row is tall enough for the icon plus 3 or for the label, whichever is larger. Each
        // column is then centered against that height.
        int height = Math.max(icon.getHeight() + 3, label.getHeight());
        panel.setSize(itemWidth, height);
        int iconWidth = icon.getWidth();
        int centerWidth = (itemWidth - (iconWidth + iconPadding * 2)) * centerPercent / 100;
        int rightWidth = (itemWidth - (iconWidth + iconPadding * 2)) * rightPercent / 100;
        label.setAlignment(4);
        label.setSize(centerWidth, label.getHeight());
        label.attachTo(true, panel);
        value.setAlignment(alignment);
        value.setSize(rightWidth, value.getHeight());
        value.attachTo(true, panel);

        // Center every column vertically within the row.
        icon.setPosition(0, (panel.getHeight() - icon.getHeight()) / 2);
        label.setPosition(icon.getX() + iconWidth + iconPadding,
                (panel.getHeight() - label.getHeight()) / 2);
        value.setPosition(label.getX() + centerWidth + iconPadding,
                (panel.getHeight() - value.getHeight()) / 2);

        panel.addChild(icon);
        panel.addChild(label);
        panel.addChild(value);
        return panel;
    }

    /**
     * Friend-style rows align the value with code 8. Recent rows use 4 through buildRecentRow.
     */
    private Component buildPlayerRow(Component icon, RichTextItem item0,
            RichTextItem item1) {
        return buildAlignedPlayerRow(icon, item0, item1, 8);
    }

    /**
     * Shows a loading screen and requests one page of a list. The target depends on the type: 99
     * for friends, the user's team slot for team, 0 for contacts, and selectedRank for type 12.
     * The start index is 1-based with 20 per page, and 21 records are asked for so handleUserList
     * can detect a next page. Example: page 2 requests start 41, count 21.
     */
    public static void showLoading(int listType, int page) {
        String alertInfo = "";
        int target = 0;
        if (listType == 3) {
            alertInfo = "\u6b63\u5728\u8b80\u53d6\u597d\u53cb\u8cc7\u8a0a...";
            target = 99;
        } else if (listType == 4) {
            alertInfo = "\u6b63\u5728\u8b80\u53d6\u968a\u53cb\u8cc7\u8a0a...";
            target = App.user.getInt(23);
        } else if (listType == 2) {
            alertInfo = "\u6b63\u5728\u8b80\u53d6\u7528\u6236\u8cc7\u8a0a...";
            target = 0;
        } else if (listType == 12) {
            alertInfo = "\u6b63\u5728\u7372\u53d6\u7d04\u6230\u5217\u8868...";
            target = selectedRank;
        }
        LoadingScreen loading = new LoadingScreen(alertInfo);
        // The friend loader is parented to the singleton, so showFriends must have set instance
        // before calling this.
        if (listType == 3) {
            loading.setParent(instance);
        } else {
            loading.setParent(App.currentScreen());
        }
        App.show((Object) loading);
        requestList(App.user.getInt(0), target, listType, page * 20 + 1, 21);
    }

    /**
     * Returns the highlighted row of the visible list, unwrapping a tab screen to its current tab.
     * Returns null when the current screen is neither.
     */
    public Component getSelectedRow() {
        Component selected = null;
        Component cur = App.currentScreen();
        if (cur instanceof TabScreen) {
            selected = ((TabScreen) cur).getCurrentList().getSelected();
        } else if (cur instanceof ListScreen) {
            selected = ((ListScreen) cur).getSelected();
        }
        return selected;
    }

    /**
     * Handles events whose owner is a list screen, and returns true for all of them so
     * handleButton never sees them. A tapped row (int 0 of 1 or 2) is first mapped to the command
     * of its list. The selected row's user data is then read, and the command picks a menu action,
     * a search, a chat or an action menu.
     */
    private boolean handleCommand(Object cmd, Component cmp) {
        if (cmp != null && cmp instanceof ListScreen) {
            // Row type 1 is a menu row, 2 a player row: map them to the list's default command.
            int rowType = ((Component) cmd).getInt(0);
            if (rowType == 1 || rowType == 2) {
                if (cmp == this) {
                    cmd = mainMenuCmd;
                } else if (cmp == friendListScreen) {
                    if (friendCount == 0) {
                        cmd = noFriendsCmd;
                    } else if (cmd == friendListScreen.getSelected()) {
                        cmd = friendChatCmd;
                    } else {
                        cmd = friendMenuCmd;
                    }
                } else if (cmp == searchMenuScreen) {
                    cmd = searchMenuCmd;
                } else if (cmp == reservedListScreen2) {
                    cmd = reservedListCmd2;
                } else if (cmp == reservedListScreen) {
                    cmd = reservedListCmd;
                } else if (cmp == searchResultScreen) {
                    cmd = searchResultChatCmd;
                } else if (cmp == recentListScreen) {
                    cmd = recentChatCmd;
                } else if (cmp == teamListScreen) {
                    cmd = teamChatCmd;
                } else if (cmp == contactListScreen) {
                    cmd = contactChatCmd;
                } else if (cmp == challengeListScreen) {
                    cmd = challengeChatCmd;
                }
            }

            // Despite its name, this holds the action-menu entries to show. It stays null for
            // commands that do not open a menu.
            RichTextItem[] mail = null;
            int index = ((ListScreen) cmp).getSelectedIndex();
            int userId = 0;
            int state = -1;
            int place = -1;
            Component user = null;
            Component current = getSelectedRow();
            if (current != null) {
                user = (Component) current.getObject(0);
                if (user != null) {
                    userId = user.getInt(0);
                    state = user.getInt(6);
                    place = user.getInt(10);
                }
            }

            if (cmd == mainMenuCmd) {
                // Main-menu indices follow the row order in showMainMenu: 0 opens page 42, 1 the
                // bonded user's profile, 2 the team list, 3 a link, 4 the search menu and 5 the
                // rank list.
                if (index == 0) {
                    App.getMain().openPage(42, 0);
                    return true;
                }
                if (index == 1) {
                    // Two separate alerts cover having no challenge at all (total 0) and having
                    // one whose kind is not 1 or 2 (count 0).
                    if (challengeTotal == 0) {
                        Alert2.show("");
                    } else if (challengeCount == 0) {
                        Alert2.show("");
                    } else {
                        ProfileScreen.show(App.user.getInt(25), "", App.currentScreen());
                    }
                    return true;
                }
                if (index == 2) {
                    if (App.user.getInt(23) == 0) {
                        Alert2.show("");
                    } else {
                        // A fresh team list is created per visit, so handleUserList type 4 finds
                        // it and paging starts over.
                        teamListScreen = new ListScreen();
                        teamListScreen.layout = createLayout();
                        teamListScreen.setHandler(this);
                        teamListScreen.setOwner(App.currentScreen());
                        showLoading(4, 0);
                    }
                    return true;
                }
                if (index == 3) {
                    App.openLink(App.getLink(24), "\u4eca\u65e5\u86d9\u661f\u63a8\u85a6");
                    return true;
                }
                if (index == 4) {
                    showSearchMenu();
                    return true;
                }
                if (index == 5) {
                    showRankList(App.currentScreen());
                    return true;
                }
            } else if (cmd == helpCmd) {
                App.show((Object) new GuideScreen());
            }
            if (cmd == searchMenuCmd) {
                // Every search-menu choice starts a fresh result screen owned by the search menu.
                // The paging state from the previous search is dropped.
                searchResultScreen = null;
                searchResultScreen = new ListScreen();
                searchResultScreen.layout = createLayout();
                searchResultScreen.setHandler(this);
                searchResultScreen.setOwner(searchMenuScreen);
                if (index == 0) {
                    App.show(createSearchForm(0));
                    return true;
                }
                if (index == 1) {
                    App.show(createSearchForm(1));
                    return true;
                }
                if (index == 2) {
                    contactListScreen = new ListScreen();
                    contactListScreen.layout = createLayout();
                    contactListScreen.setHandler(this);
                    contactListScreen.setOwner(searchMenuScreen);
                    showLoading(2, 0);
                    return true;
                }
                // Indices 3 to 6 are area searches and set searchMode before the screen opens.
                // Index 3 maps to mode 4 and index 4 to mode 3. The mode is sent as-is by
                // sendSearch.
                if (index == 4) {
                    searchMode = 3;
                    showAreaSearch("");
                    return true;
                }
                if (index == 3) {
                    searchMode = 4;
                    showAreaSearch("");
                    return true;
                }
                if (index == 5) {
                    searchMode = 5;
                    showAreaSearch("");
                    return true;
                }
                if (index == 6) {
                    searchMode = 6;
                    showAreaSearch("");
                    return true;
                }
                if (index == 7) {
                    // The form search is shown directly on the MIDP Display, unlike the other two
                    // forms, which go through App.show.
                    App.getDisplay().setCurrent(createSearchForm(2));
                    return true;
                }
            }
            if ((cmd == friendChatCmd || cmd == contactChatCmd || cmd == challengeChatCmd
                    || cmd == teamChatCmd || cmd == searchResultChatCmd || cmd == recentChatCmd)
                    && user != null) {
                // Chatting with oneself is refused with a timed alert.
                if (user.getInt(0) == App.user.getInt(0)) {
                    Alert2.showTimed(2000, "\u4e0d\u80fd\u5c0d\u81ea\u5df1\u767c\u8a00!");
                } else {
                    Chat chat = new Chat();
                    chat.setPlayer(user, 1, true);
                    chat.setOwner(App.currentScreen());
                    App.show((Object) chat);
                }
            }
            ListScreen menuList = null;
            if (cmd == friendMenuCmd) {
                menuList = friendListScreen;
                mail = new RichTextItem[] { profileItem, challengeItemFor(state, place),
                        actionItem, deleteItem, mailItem, searchItem, friendPrevItem,
                        friendNextItem, friendRefreshItem, friendListScreen.getBackItem() };
            } else if (cmd == noFriendsCmd) {
                menuList = friendListScreen;
                mail = new RichTextItem[] { searchItem };
            } else if (cmd == recentMenuCmd) {
                menuList = recentListScreen;
                mail = new RichTextItem[] { profileItem, actionItem, addFriendItem,
                        mailItem, searchItem, recentListScreen.getBackItem() };
            } else if (cmd == contactMenuCmd) {
                menuList = contactListScreen;
                mail = new RichTextItem[] { profileItem, challengeItemFor(state, place),
                        actionItem, addFriendItem, mailItem, contactPrevItem,
                        contactNextItem, contactListScreen.getBackItem() };
            } else if (cmd == challengeMenuCmd) {
                menuList = challengeListScreen;
                mail = new RichTextItem[] { challengeItemFor(state, place), profileItem,
                        actionItem, addFriendItem, mailItem, challengePrevItem,
                        challengeNextItem, challengeListScreen.getBackItem() };
            } else if (cmd == teamMenuCmd) {
                menuList = teamListScreen;
                mail = new RichTextItem[] { profileItem, challengeItemFor(state, place),
                        actionItem, addFriendItem, mailItem, teamPrevItem,
                        teamNextItem, teamListScreen.getBackItem() };
                // On one's own team row the menu keeps only profile, paging and back.
                if (userId == App.user.getInt(0)) {
                    mail = new RichTextItem[] { profileItem, teamPrevItem, teamNextItem,
                            teamListScreen.getBackItem() };
                }
            } else if (cmd == searchResultMenuCmd) {
                menuList = searchResultScreen;
                mail = new RichTextItem[] { profileItem, challengeItemFor(state, place),
                        actionItem, addFriendItem, mailItem, searchPrevItem,
                        searchNextItem, searchResultScreen.getBackItem() };
            }
            if (mail != null) {
                if (actionMenu != null) {
                    actionMenu.close();
                }
                actionMenu = new ActionMenu(mail, menuList);
                // The no-friends menu opens at the left edge. All others are right-aligned. Each
                // sits just above the owner's bottom bar.
                actionMenu.setPosition(cmd == noFriendsCmd ? 0
                        : screenWidth - actionMenu.getWidth(),
                        cmp.getHeight() - ((BaseScreen) cmp).getBottomHeight()
                                - actionMenu.getHeight());
                actionMenu.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the hub and opens a rank picker. Picking an entry stores rank and top, prepares a new
     * challenge list owned by the current screen, and requests list type 12, page 0.
     */
    public void showRankList(Component owner) {
        close();
        RankList rankList = new RankList(new Component() {

            public boolean handleEvent(Object source, Component cmp) {
                FriendScreen.selectedRank = ((RankItem) cmp).getRank();
                FriendScreen.selectedTop = ((RankItem) cmp).getTop();
                FriendScreen.this.showRankDetail(App.currentScreen(), FriendScreen.selectedRank);
                FriendScreen.showLoading(12, 0);
                return true;
            }
        }, false, 1);
        rankList.setParent(this);
        App.show((Object) rankList);
    }

    /**
     * Only prepares the challenge list screen and records the rank. The caller issues the request.
     */
    public void showRankDetail(Component owner, int rank) {
        challengeListScreen = new ListScreen();
        challengeListScreen.layout = createLayout();
        challengeListScreen.setHandler(this);
        challengeListScreen.setOwner(owner);
        selectedRank = rank;
    }

    /**
     * Rebuilds a row from a stored user component. It uses the same slots as handleUserList: 3
     * avatar, 5 level, object 0 nickname, object 1 signature. The user is attached as row object 0
     * so getSelectedRow works on the recent tab.
     */
    private Component buildRecentRow(Component user) {
        PlayerPanel playerPanel = new PlayerPanel(user.getInt(3), -1,
                user.getInt(5), 0);
        RichTextItem name = new RichTextItem((String) user.getObject(0));
        name.setFont(LevelStyle.fontFor(user.getInt(5)));
        RichTextItem line2 = new RichTextItem((String) user.getObject(1) + "");
        line2.padding = 0;
        Component panel = new Component();
        panel = buildAlignedPlayerRow(playerPanel, name, line2, 4);
        panel.setObject(0, user);
        return panel;
    }

    /**
     * Recreates the recent tab's rows in recentList order, newest first. It reuses one screen
     * across calls. It needs friendListScreen to exist, because the owner is copied from it. An
     * empty list gets the default buttons only.
     */
    public ListScreen buildRecentList() {
        if (recentListScreen == null) {
            recentListScreen = new ListScreen();
            recentListScreen.layout = createLayout();
        }
        recentListScreen.clear();
        Component[] items = new Component[recentList.size()];
        int size = recentList.size();
        for (int i = 0; i < size; i++) {
            items[i] = buildRecentRow((Component) recentList.elementAt(i));
        }
        fillList(recentListScreen, items, items.length, this);
        recentListScreen.setOwner(friendListScreen.getOwner());
        if (size == 0) {
            recentListScreen.setButtons(null, recentListScreen.getDefaultCommand());
        } else {
            recentListScreen.setButtons(recentChatCmd, recentMenuCmd);
        }
        return recentListScreen;
    }

    /**
     * Creates the friend list owned by the given screen.
     */
    public void createFriendList(Component screen) {
        // The new list starts without items. Rows arrive through handleUserList type 3 after
        // showLoading(3, ...).
        friendListScreen = new ListScreen();
        friendListScreen.layout = createLayout();
        friendListScreen.setHandler(this);
        friendListScreen.setOwner(screen);
    }

    /**
     * State 1 offers watching instead of challenging. Otherwise the shared challenge entry is
     * returned, with wrapping on only for state 2 outside the two listed places. The entry is
     * shared, so this flag carries over into the next menu.
     */
    private RichTextItem challengeItemFor(int state, int place) {
        RichTextItem tag = this.challengeItem;
        if (state == 1) {
            tag = watchItem;
        } else if (state == 2 && place != 3991 && place != 3992) {
            tag.wrapEnabled = true;
        } else {
            tag.wrapEnabled = false;
        }
        return tag;
    }

    /**
     * Handles choices from an action menu and returns false for any other owner. The user id,
     * state and place come from the selected row of the current list. An id of 0 means no user,
     * which the add, action and challenge entries skip.
     */
    private boolean handleButton(Object cmd, Component cmp) {
        if (cmp instanceof ActionMenu) {
            int userId = 0;
            int state = 0;
            int place = 0;
            Component current = App.currentScreen();
            if (current instanceof TabScreen) {
                current = ((TabScreen) current).getCurrentList();
            }
            if (current instanceof ListScreen) {
                Component row = getSelectedRow();
                if (row != null) {
                    Component user = (Component) row.getObject(0);
                    if (user != null) {
                        userId = user.getInt(0);
                        state = user.getInt(6);
                        place = user.getInt(10);
                    }
                }
            }
            if (cmd.equals(profileItem)) {
                ProfileScreen.show(userId, profileItem.getText(), App.currentScreen());
                return true;
            }
            // The challenge and watch entries both fall to the final else branch, which calls
            // sendMatch. sendMatch then decides by the user's state.
            if (!cmd.equals(challengeItem) && !cmd.equals(watchItem)) {
                if (cmd.equals(mailItem)) {
                    MailScreen.writeTo(userId);
                    return true;
                }
                if (cmd.equals(deleteItem)) {
                    // The bonded user (slot 25) and team members cannot be deleted.
                    if (userId == App.user.getInt(25)) {
                        Alert2.showTitled(null, "");
                        return true;
                    }
                    if (teamListScreen != null && current == teamListScreen) {
                        Alert2.showTitled(null, "\u4e0d\u80fd\u522a\u9664\u968a\u53cb\uff01");
                        return true;
                    }
                    // The id is recorded before the dialog opens. Confirming sends the delete from
                    // handleEvent, and cancelling resets it to -1.
                    pendingDeleteId = userId;
                    Alert2 confirm = new Alert2("", this, confirmDeleteCmd);
                    confirm.setText("\u60a8\u78ba\u8a8d\u8981\u5c07\u8a72\u7528\u6236\u5f9e\u60a8\u7684\u597d\u53cb\u5217\u8868\u4e2d\u522a\u9664\u55ce\uff1f");
                    confirm.setButtons(confirmDeleteCmd, cancelDeleteCmd);
                    confirm.showOn(tabScreen);
                } else if (cmd.equals(searchItem)) {
                    showSearchMenu();
                } else if (cmd.equals(addFriendItem)) {
                    if (userId != 0) {
                        addFriend(userId);
                    }
                } else if (!cmd.equals(reservedItem) && !cmd.equals(reservedItem2)) {
                    if (cmd.equals(actionItem)) {
                        if (userId != 0) {
                            ActionScreen.open(actionItem.getText(), userId);
                        }
                    } else if (cmd.equals(friendPrevItem)) {
                        // Paging follows the flags set by fillList. The page is changed on the
                        // list before requesting, so the reply is labelled with the new page.
                        // Example: page 1 with the previous flag at 1 becomes page 0 and requests
                        // start 1.
                        int page = friendListScreen.getInt(0);
                        if (friendListScreen.getInt(1) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                        } else {
                            page--;
                            friendListScreen.setInt(0, page);
                            showLoading(3, page);
                        }
                    } else if (cmd == friendNextItem) {
                        int page = friendListScreen.getInt(0);
                        if (friendListScreen.getInt(2) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                        } else {
                            page++;
                            friendListScreen.setInt(0, page);
                            showLoading(3, page);
                        }
                    } else if (cmd == friendRefreshItem) {
                        // Refresh reloads the current page without changing it.
                        showLoading(3, friendListScreen.getInt(0));
                    } else if (cmd == contactPrevItem) {
                        int page = contactListScreen.getInt(0);
                        if (contactListScreen.getInt(1) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                        } else {
                            page--;
                            contactListScreen.setInt(0, page);
                            showLoading(2, page);
                        }
                    } else if (cmd == contactNextItem) {
                        int page = contactListScreen.getInt(0);
                        if (contactListScreen.getInt(2) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                        } else {
                            page++;
                            contactListScreen.setInt(0, page);
                            showLoading(2, page);
                        }
                    } else if (cmd == challengePrevItem) {
                        int page = challengeListScreen.getInt(0);
                        if (challengeListScreen.getInt(1) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                        } else {
                            page--;
                            challengeListScreen.setInt(0, page);
                            showLoading(12, page);
                        }
                    } else if (cmd == challengeNextItem) {
                        int page = challengeListScreen.getInt(0);
                        if (challengeListScreen.getInt(2) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                        } else {
                            page++;
                            challengeListScreen.setInt(0, page);
                            showLoading(12, page);
                        }
                    } else if (cmd == teamPrevItem) {
                        int page = teamListScreen.getInt(0);
                        if (teamListScreen.getInt(1) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                        } else {
                            page--;
                            teamListScreen.setInt(0, page);
                            showLoading(4, page);
                        }
                    } else if (cmd == teamNextItem) {
                        int page = teamListScreen.getInt(0);
                        if (teamListScreen.getInt(2) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                        } else {
                            page++;
                            teamListScreen.setInt(0, page);
                            showLoading(4, page);
                        }
                    } else if (cmd == searchPrevItem) {
                        // Search pages are re-sent through sendSearch with the 1-based start,
                        // reusing the stored searchMode and searchArgs.
                        int page = searchResultScreen.getInt(0);
                        if (searchResultScreen.getInt(1) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                        } else {
                            page--;
                            searchResultScreen.setInt(0, page);
                            sendSearch(page * 20 + 1);
                        }
                    } else if (cmd == searchNextItem) {
                        int page = searchResultScreen.getInt(0);
                        if (searchResultScreen.getInt(2) != 1) {
                            Alert2.show("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                        } else {
                            page++;
                            searchResultScreen.setInt(0, page);
                            sendSearch(page * 20 + 1);
                        }
                    }
                }
            } else {
                // Challenging oneself is refused before any match request is built.
                if (userId == App.user.getInt(0)) {
                    Alert2.showTitled(null, "\u4e0d\u80fd\u5c0d\u81ea\u5df1\u9032\u884c\u7d04\u6230\uff01");
                    return true;
                }
                if (userId != 0) {
                    sendMatch(userId, state, place);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The search menu is built once, with eight rows whose order matches the searchMenuCmd
     * branches in handleCommand. Later calls only refresh it, re-own it to the current screen and
     * show it.
     */
    public void showSearchMenu() {
        if (searchMenuScreen == null) {
            searchIcon = Util.loadIcons(new int[] { 55 }, "")[0];
            searchIcon.setGrid(searchIcon.getColumns(), 2);
            Component[] comps = { buildMenuRow(searchIcon, new RichTextItem(""), itemWidth),
                    buildMenuRow(searchIcon, new RichTextItem(""), itemWidth),
                    buildMenuRow(searchIcon, new RichTextItem(""), itemWidth),
                    buildMenuRow(searchIcon, new RichTextItem(""), itemWidth),
                    buildMenuRow(searchIcon, new RichTextItem(""), itemWidth),
                    buildMenuRow(searchIcon, new RichTextItem(""), itemWidth),
                    buildMenuRow(searchIcon, new RichTextItem(""), itemWidth),
                    buildMenuRow(searchIcon, new RichTextItem(""), itemWidth) };
            searchMenuScreen = new ListScreen();
            searchMenuScreen.layout = createLayout();
            searchMenuScreen.setTitle(null, "");
            searchMenuScreen.setItems(0, comps);
            searchMenuScreen.setButtons(searchMenuCmd, searchMenuScreen.getDefaultCommand());
            searchMenuScreen.setListener(this);
            searchMenuScreen.setSelectionListener(this);
            searchMenuScreen.setParent(this);
        }
        searchMenuScreen.refreshAll();
        searchMenuScreen.setOwner(App.currentScreen());
        searchMenuScreen.setIcons(searchIcon, new int[] { 0, 1 });
        App.show((Object) searchMenuScreen);
    }

    /**
     * @param title screen title
     */
    public void showAreaSearch(String title) {
        // Builds a screen with a prompt and a province/city picker, prefilled from the user's
        // stored province (object 13, slot 18) and city (object 12). Its soft key is
        // areaSearchCmd, which handleEvent turns into a search.
        BaseScreen areaScreen = new BaseScreen();
        areaScreen.layout = createLayout();
        areaScreen.setTitle(null, title);
        int xx = areaScreen.contentX + 4;
        int yy = areaScreen.contentY + 4;
        RichTextItem prompt = new RichTextItem("\u8acb\u9078\u64c7\u60a8\u8981\u641c\u7d22\u7684\u7701\u4efd\u548c\u57ce\u5e02\uff1a");
        prompt.padding = 0;
        prompt.setPosition(xx, yy);
        areaScreen.addChild(prompt);
        prompt.wrapEnabled = false;
        prompt.color = 0;
        prompt.setPosition(xx, yy);
        yy += prompt.getHeight();

        String city = (String) App.user.getObject(12);
        String province = (String) App.user.getObject(13);
        int provinceId = App.user.getInt(18);
        areaInput = new TextInput(1, 2, areaScreen);
        if (province == null) {
            province = "";
        }
        areaInput.setList(1, App.getAreaNames(), App.getAreaIds(), province,
                Util.indexOf(provinceId, App.getAreaIds()), 10);
        if (city == null) {
            city = "";
        }
        areaInput.setField(2, null, null, city, provinceId);
        areaInput.setPosition(xx, yy);
        yy += areaInput.getHeight();
        areaScreen.addChild(areaInput);
        areaScreen.setOwner(searchMenuScreen);
        areaScreen.setButtons(this.areaSearchCmd, areaScreen.getDefaultCommand());
        areaScreen.setListener(this);
        App.show((Object) areaScreen);
    }

    /**
     * On player rows, moving the cursor restores the previous row's status tag from row object 1
     * and replaces the new row's tag with the user's signature. A missing signature shows "(...)".
     * Menu rows are left alone.
     */
    public void selectionChanged(Component previous, Component panel) {
        if (panel.getInt(0) == 2) {
            if (previous != null) {
                String tag = (String) previous.getObject(1);
                ((RichTextItem) previous.getChild(2)).setText(tag, true);
            }
            if (panel != null) {
                Component newData = (Component) panel.getObject(0);
                if (newData != null) {
                    String info = (String) newData.getObject(1);
                    if (info == null) {
                        info = "(...)";
                    }
                    RichTextItem tag = (RichTextItem) panel.getChild(2);
                    tag.setText(info, true);
                    // Setting the scroll offset to the item's height makes the new text start
                    // scrolled to its full height.
                    tag.scrollOffset = tag.height;
                }
            }
        }
    }

    /**
     * Dispatch order matters: the superclass first, then list-screen commands, then action-menu
     * entries, then the area-search key and the delete-dialog buttons. A null source or owner is
     * treated as consumed so later steps never see it.
     */
    public boolean handleEvent(Object source, Component owner) {
        if (super.handleEvent(source, owner)) {
            return true;
        }
        if (source == null || owner == null) {
            return true;
        }

        if (handleCommand(source, owner)) {
            return true;
        }

        if (handleButton(source, owner)) {
            return true;
        }
        if (areaSearchCmd == source) {
            int provinceIndex = areaInput.getSelection(1);
            int cityIndex = areaInput.getSelection(2);
            int savedProvince = App.user.getInt(18);
            int savedCity = App.user.getInt(17);
            // The search runs when both pickers have a selection or when the user has any saved
            // area. A city index of 0 falls back to the saved city. The arguments keep gender and
            // ages at 0 and send kind 3.
            if (provinceIndex != 0 && cityIndex != 0 || savedProvince != 0 || savedCity != 0) {
                if (provinceIndex == 0) {
                    int fallback = savedProvince;
                }
                if (cityIndex == 0) {
                    cityIndex = savedCity;
                }
                searchArgs = "0,0,0," + cityIndex + "," + 3;
                sendSearch(1);
                return true;
            }
            Alert2.showTimed(3000, "\u8acb\u9078\u64c7\u7701\u4efd\u548c\u57ce\u5e02!");
            return true;
        }

        if (source != null && source == confirmDeleteCmd) {
            // A timeout of -1 keeps the wait alert open until the delete reply closes it in
            // handleServerPacket.
            waitingAlert = Alert2.showTimed(-1, "");
            // Sends the delete for the recorded id: op 0, value 1, flag 0, no text.
            sendFriendOp(App.user.getInt(0), pendingDeleteId, 0, 1, 0, "");
        } else if (source == cancelDeleteCmd) {
            pendingDeleteId = -1;
        }
        return false;
    }

    /**
     * Game ids below 3000 are the ones checked against the installed games before challenging or
     * watching.
     */
    private boolean isBelow3000(int gameId) {
        return gameId < 3000;
    }

    /**
     * Acts on the chosen user's state. State 2 leads to a challenge, state 1 to watching, and
     * states 0 and 3 to an offline alert. Any other state does nothing. The third argument is the
     * user's place, used here as a game id.
     */
    private void sendMatch(int userId, int state, int gameId) {
        GameScreen game = App.findGame(App.currentScreen());
        if (state == 2) {
            // Refuses when an id below 3000 is neither the only installed game nor in the
            // installed list.
            if (isBelow3000(gameId)
                    && (GameScreen.installedGames().length == 1
                            && GameScreen.installedGames()[0] != gameId
                            || GameScreen.installedGames().length > 1
                            && Util.indexOf(gameId, GameScreen.installedGames()) == -1)) {
                Alert2.show(StringTable.get(16));
                return;
            }
            if (GameScreen.state == 1 && GameScreen.replyState == 0) {
                GameScreen.resetChallenge();
                selectedRank = 0;
                selectedTop = 0;
            }
            // With no game screen open and no challenge running, this starts the challenge state.
            // It then asks for a rank first if none is remembered, or sends the challenge at once
            // with the stored rank and top.
            if (game == null && GameScreen.state != 1) {
                GameScreen.state = 1;
                GameScreen.challengeTargetId = userId;
                if (selectedRank == 0) {
                    close();
                    App.show((Object) new RankList(new Component() {

                        public boolean handleEvent(Object source, Component cmp) {
                            FriendScreen.selectedRank = ((RankItem) cmp).getRank();
                            FriendScreen.selectedTop = ((RankItem) cmp).getTop();
                            GameScreen.gameId = FriendScreen.selectedRank;
                            GameScreen.sendChallenge(0, "", FriendScreen.selectedTop);
                            return true;
                        }
                    }, false, 1));
                } else {
                    GameScreen.gameId = selectedRank;
                    GameScreen.sendChallenge(0, "", selectedTop);
                }
            } else {
                // Otherwise a game screen is needed. If none is open, one is created from
                // GameScreen.gameId. An id outside the six listed leaves game null before it is
                // shown.
                if (game == null) {
                    if (GameScreen.gameId == 1001) {
                        game = new GameScreen1();
                    } else if (GameScreen.gameId == 1016) {
                        game = new GameScreen2();
                    } else if (GameScreen.gameId == 1081) {
                        game = new GameScreen3();
                    } else if (GameScreen.gameId == 1082) {
                        game = new GameScreen4();
                    } else if (GameScreen.gameId == 1009) {
                        game = new GameScreen5();
                    } else if (GameScreen.gameId == 1012) {
                        game = new Chess();
                    }
                }
                App.show((Object) game);
                GameScreen.startChallenge(userId, GameScreen.gameId, GameScreen.roomId, "");
            }
        } else if (state != 3 && state != 0) {
            if (state == 1) {
                if (GameScreen.state != 0) {
                    Alert2.show("\u7d04\u6230\u6642\uff0c\u4e0d\u80fd\u89c0\u6230\uff01");
                    return;
                }
                // Watching requires user slot 5 to be above zero and the game to be installed, the
                // same test as for challenges.
                if (App.user.getInt(5) > 0) {
                    if (isBelow3000(gameId)
                            && (GameScreen.installedGames().length == 1
                                    && GameScreen.installedGames()[0] != gameId
                                    || GameScreen.installedGames().length > 1
                                    && Util.indexOf(gameId, GameScreen.installedGames()) == -1)) {
                        Alert2.show("\u60a8\u5c1a\u672a\u4e0b\u8f09\u6b64\u904a\u6232\uff0c\u7121\u6cd5\u89c0\u6230\uff01");
                        return;
                    }
                    GameScreen.watchTargetId = userId;
                    GameScreen.gameId = gameId;
                    watchRequest = new Component();
                    // The resource name comes from the game's position in the installed list. If
                    // it is missing it is downloaded first, and downloadFinished resumes the watch
                    // with the same marker. Otherwise the watch starts at once.
                    int index = Util.indexOf(GameScreen.gameId, GameScreen.installedGames());
                    pendingResource = App.getResourceName(index);
                    // Download the game first if it is missing.
                    if (!App.hasResource(pendingResource)) {
                        App.download(pendingResource, this, watchRequest,
                                "\u9032\u5165[meta fontColor=\"0xFF\" /]" + GameScreen.gameName(index)
                                        + "\n[meta fontColor=\"0x0\" /]\u6b63\u5728\u4e0b\u8f09\u7d44\u4ef6...\n");
                    } else {
                        downloadFinished(watchRequest);
                    }
                } else {
                    Alert2.show("\u53ea\u6709VIP\u7528\u6236\u624d\u80fd\u89c0\u6230\uff01");
                }
            }
        } else {
            Alert2.show("\u5c0d\u65b9\u4e0d\u7dda\u4e0a\uff0c\u7121\u6cd5\u63a5\u53d7\u60a8\u7684\u7d04\u6230\uff01");
        }
    }

    /**
     * Resumes whichever action the finished download belongs to. Each marker is cleared after use,
     * so a second callback with the same object does nothing.
     */
    public void downloadFinished(Component componentDownload) {
        if (componentDownload == watchRequest) {
            GameScreen game = null;
            if (GameScreen.gameId == 1001) {
                game = new GameScreen1();
            } else if (GameScreen.gameId == 1016) {
                game = new GameScreen2();
            } else if (GameScreen.gameId == 1081) {
                game = new GameScreen3();
            } else if (GameScreen.gameId == 1082) {
                game = new GameScreen4();
            } else if (GameScreen.gameId == 1009) {
                game = new GameScreen5();
            } else if (GameScreen.gameId == 1012) {
                game = new Chess();
            }
            // The loading screen is owned by the new game screen, so closing it returns to the
            // game rather than to the list.
            game.setOwner(App.currentScreen());
            LoadingScreen temp = new LoadingScreen("\u6b63\u5728\u8acb\u6c42\u89c0\u6230...");
            temp.setOwner(game);
            App.show((Object) temp);
            GameScreen.watch(GameScreen.gameId, GameScreen.watchTargetId);
            watchRequest = null;
        } else if (componentDownload == requestMarker) {
            GameScreen.sendRequest(0, "");
            requestMarker = null;
        }
    }

    /**
     * Builds the MIDP form for searchMode 0 (numeric keyword, up to 12 characters), 1 (any text,
     * up to 8) or 2 (sex, age and area choices). It replaces the stored form and commands each
     * time, and sets searchMode to the type, so commandAction reads the right controls.
     */
    public Form createSearchForm(int type) {
        searchForm = null;
        okCommand = null;
        cancelCommand = null;
        searchMode = type;
        if (type == 0) {
            searchForm = new Form("");
            keywordField = new TextField("\u8acb\u8f38\u5165\u5c0d\u65b9\u86d9\u865f\uff1a", null,
                    12, TextField.NUMERIC);
            okCommand = new Command("", Command.OK, 1);
            cancelCommand = new Command("", Command.BACK, 2);
            searchForm.append(keywordField);
        } else if (type == 1) {
            searchForm = new Form("");
            keywordField = new TextField("\u8acb\u8f38\u5165\u5c0d\u65b9\u6635\u7a31\uff1a", "", 8,
                    TextField.ANY);
            okCommand = new Command("", Command.OK, 1);
            cancelCommand = new Command("", Command.BACK, 2);
            searchForm.append(keywordField);
        } else if (type == 2) {
            searchForm = new Form("");
            sexChoice = new ChoiceGroup("\u8acb\u9078\u64c7\u8981\u641c\u7d22\u7684\u6027\u5225\uff1a",
                    ChoiceGroup.EXCLUSIVE, sexItems, null);
            ageChoice = new ChoiceGroup("\u8acb\u9078\u64c7\u8981\u641c\u7d22\u7684\u5e74\u9f61\u6bb5\uff1a",
                    ChoiceGroup.POPUP, ageItems, null);
            areaChoice = new ChoiceGroup("\u8acb\u9078\u64c7\u8981\u641c\u7d22\u7684\u5730\u5340\uff1a",
                    ChoiceGroup.POPUP, App.getAreaNames(), null);
            // Form defaults are age index 1 (16 to 22) and area index 18.
            ageChoice.setSelectedIndex(1, true);
            areaChoice.setSelectedIndex(18, true);
            searchForm.append(sexChoice);
            searchForm.append(ageChoice);
            searchForm.append(areaChoice);
            okCommand = new Command("", Command.OK, 1);
            cancelCommand = new Command("", Command.BACK, 2);
        }
        searchForm.addCommand(okCommand);
        searchForm.addCommand(cancelCommand);
        searchForm.setCommandListener(this);
        return searchForm;
    }

    /**
     * OK on the form search converts the choices to "gender,minAge,maxAge,area,2". Gender is the
     * choice index plus 1. Example: second sex entry, age index 2 and area index 3 give
     * "2,23,30,<id at 3>,2". OK on a keyword form sends the trimmed text, or shows a 3-second
     * error alert when it is empty. Cancel returns to the main canvas.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (searchMode == 2) {
                int gender = sexChoice.getSelectedIndex() + 1;
                int ageIndex = ageChoice.getSelectedIndex();
                int minAge = 0;
                int maxAge = 0;
                if (ageIndex == 0) {
                    minAge = 0;
                    maxAge = 15;
                } else if (ageIndex == 1) {
                    minAge = 16;
                    maxAge = 22;
                } else if (ageIndex == 2) {
                    minAge = 23;
                    maxAge = 30;
                } else if (ageIndex == 3) {
                    minAge = 31;
                    maxAge = 40;
                } else if (ageIndex == 4) {
                    // The last bracket sends 41 and 0 as its bounds.
                    minAge = 41;
                    maxAge = 0;
                }
                // Converts the chosen area index to its id, relying on getAreaNames and getAreaIds
                // being in the same order.
                int area = App.getAreaIds()[areaChoice.getSelectedIndex()];
                App.show(App.mainCanvas);
                searchArgs = gender + "," + minAge + "," + maxAge + "," + area + ",2";
                sendSearch(1);
            } else {
                String info = keywordField.getString().trim();
                if (info.length() == 0) {
                    Alert alert = new Alert("");
                    alert.setString("\u60a8\u8f38\u5165\u7684\u641c\u7d22\u95dc\u9375\u5b57\u6709\u8aa4\uff01");
                    alert.setType(AlertType.ERROR);
                    alert.setTimeout(3000);
                    App.getDisplay().setCurrent(alert);
                } else {
                    App.show(App.mainCanvas);
                    searchArgs = info;
                    sendSearch(1);
                }
            }
        } else if (command == cancelCommand) {
            App.show(App.mainCanvas);
        }
    }

    /**
     * Delegates to FriendService, with no local state change.
     */
    public static void addFriend(int userId) {
        FriendService.addFriend(userId);
    }

    /**
     * Sends one search page. The start is 1-based and the count is 21, matching handleUserList's
     * page detection. Modes 0 and 1 send the keyword and zero filters. Other modes parse the five
     * numbers from searchArgs. Example: "1,16,22,5,2" gives gender 1, ages 16 to 22, area 5 and
     * kind 2.
     */
    public void sendSearch(int start) {
        LoadingScreen.update("");
        int mode = searchMode;
        String keyword = "";
        int gender = 0;
        int minAge = 0;
        int maxAge = 0;
        int area = 0;
        int kind = 0;
        // Modes 0 and 1 search by keyword, the others by "gender,minAge,maxAge,area,kind".
        if (mode != 0 && mode != 1) {
            // Expects exactly five numeric fields. Fewer or non-numeric parts throw here before
            // anything is sent.
            String[] parts = Util.split(searchArgs, ",");
            gender = Integer.parseInt(parts[0]);
            minAge = Integer.parseInt(parts[1]);
            maxAge = Integer.parseInt(parts[2]);
            area = Integer.parseInt(parts[3]);
            kind = Integer.parseInt(parts[4]);
        } else {
            keyword = searchArgs;
        }
        PacketWriter packet = new PacketWriter(24);
        packet.writeBytes(new byte[] {});
        packet.writeInt(App.user.getInt(0));
        packet.writeString(keyword);
        packet.writeByte(mode);
        packet.writeShort(start);
        packet.writeShort(21);
        packet.writeByte(gender);
        packet.writeShort(minAge);
        packet.writeShort(maxAge);
        packet.writeInt(area);
        packet.writeByte(kind);
        Connection.send(packet.toByteArray());
    }

    /**
     * Writes a list request as user id, target, list type, start and count. showLoading is the
     * usual caller, and always sends count 21.
     */
    public static void requestList(int userId, int target, int listType, int start, int count) {
        PacketWriter packet = new PacketWriter(16);
        packet.writeBytes(new byte[] {});
        packet.writeInt(userId);
        packet.writeInt(target);
        packet.writeByte(listType);
        packet.writeShort(start);
        packet.writeShort(count);
        Connection.send(packet.toByteArray());
    }

    /**
     * Writes a status request from the user's slots 0, 8, 23 and 24, with a fixed 1 and 99.
     */
    public static void requestStatus() {
        PacketWriter packet = new PacketWriter(25);
        packet.writeBytes(new byte[] {});
        packet.writeInt(App.user.getInt(0));
        packet.writeInt(1);
        packet.writeInt(App.user.getInt(8));
        packet.writeInt(App.user.getInt(23));
        packet.writeInt(App.user.getInt(24));
        packet.writeShort(99);
        Connection.send(packet.toByteArray());
    }

    /**
     * Writes a friend operation: user, target, op byte, value int, flag byte and text. The delete
     * confirmation in handleEvent uses op 0 and value 1.
     */
    public static void sendFriendOp(int userId, int targetId, int op, int value, int flag, String text) {
        PacketWriter packet = new PacketWriter(23);
        packet.writeBytes(new byte[] {});
        packet.writeInt(userId);
        packet.writeInt(targetId);
        packet.writeByte(op);
        packet.writeInt(value);
        packet.writeByte(flag);
        packet.writeString(text);
        Connection.send(packet.toByteArray());
    }

    /**
     * Drops the references to the tab and list screens after the superclass dispose. The static
     * instance and recentList are left as they are.
     */
    public void dispose() {
        super.dispose();
        tabScreen = null;
        friendListScreen = null;
        mailListScreen = null;
        recentListScreen = null;
        teamListScreen = null;
        contactListScreen = null;
        challengeListScreen = null;
    }
}
