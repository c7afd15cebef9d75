/*
 * Builds and drives the friend screens: a six-row top menu, the tabbed friend list with recent
 * contacts, the search and result lists, and the popup menu shown for each row. Requests leave as
 * packets (loadList through sendRemove, sendSearch, sendChallenge). Replies come back through
 * dispatchAction, which parses rows in readFriendList and installs them with layoutPanel on the
 * list that matches the reply's type byte. Commands from list bars and popups reach
 * dispatchCommand, which tries handleMenuAction and then handleListAction. Both read the focused
 * row's data widget (row object 0) for the user id, room id and score. The static instance,
 * recentFriends and selectedRegion/selectedAge outlive a single panel, and friendMenu must exist
 * before a type 3 reply arrives.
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

public class FriendPanel extends ChoiceList implements CommandListener {
    /**
     * Usable row width computed once in the constructor; buildRow2 sizes every friend row from it,
     * and the menu builders pass it to buildRow as the row width.
     */
    private int itemWidth;

    /**
     * Counters shown as "a/b)" pairs in the top menu rows built by openFriendMenu; readBattleInfo
     * fills them in phase 0. pendingCount also holds the raw row count of the last friend-list
     * reply, so the two writers overwrite each other.
     */
    private int totalCount = 0;
    private int pendingCount = 0;
    private int battleCount = 0;
    private int battleLimit = 0;
    private int pageType;
    private int pageTotal;

    /**
     * Shown as the third top-menu row; readBattleInfo copies freeBoard and boardCount into them.
     */
    private int pageOffset;
    private int pageSize;

    // 菜单按钮
    private TextButton topEntry = new TextButton(null, "");
    /**
     * Each bar button is an identity token: handleMenuAction compares the command source with
     * these fields by reference to pick the branch, so the text they carry does not affect
     * behaviour.
     */
    private TextButton regionEntry = new TextButton(null, "");
    private TextButton settingsEntry = new TextButton(null, "");
    private TextButton recentPanelEntry = new TextButton(null, "");
    private TextButton homeEntry = new TextButton(null, "");
    private TextButton friendEntry = new TextButton(null, "");
    private TextButton emptyEntry = new TextButton(null, "");
    private TextButton whisperEntry = new TextButton(null, "");
    private TextButton searchViewEntry = new TextButton(null, "");
    private TextButton searchEntry = new TextButton(null, "");
    private TextButton resultListEntry = new TextButton(null, "");
    private TextButton searchResultEntry = new TextButton(null, "");
    private TextButton resultViewEntry = new TextButton(null, "");
    private TextButton resultItemEntry = new TextButton(null, "");
    private TextButton giftViewEntry = new TextButton(null, "");
    private TextButton giftEntry = new TextButton(null, "");
    private TextButton blockViewEntry = new TextButton(null, "");
    private TextButton blockEntry = new TextButton(null, "");
    /**
     * Query button of the address form built by showSearchForm; dispatchCommand recognises it by
     * reference.
     */
    private final TextButton searchButton = new TextButton(null, "");
    /**
     * Buttons of the delete-confirmation dialog; dispatchCommand sends the delete request on OK
     * and clears pendingDeleteId on cancel.
     */
    private TextButton dialogOk = new TextButton("");
    private TextButton dialogCancel = new TextButton("");

    // 弹出菜单标签
    private RichTextLabel chatLabel = new RichTextLabel("");
    /**
     * Popup entries: handleListAction identifies the chosen entry by comparing it with these
     * instances, so every popup list must be assembled from these fields. nameLabel and
     * onlineLabel both lead to challengeFriend, and rowLabel chooses between them.
     */
    private RichTextLabel nameLabel = new RichTextLabel("");
    private RichTextLabel onlineLabel = new RichTextLabel("");
    private RichTextLabel infoLabel = new RichTextLabel("");
    private RichTextLabel deleteLabel = new RichTextLabel("");
    private RichTextLabel refreshLabel = new RichTextLabel("");
    private RichTextLabel inviteLabel = new RichTextLabel("");
    private RichTextLabel statusLabel = new RichTextLabel("");
    private RichTextLabel statusLabel2 = new RichTextLabel("");
    private RichTextLabel mailLabel = new RichTextLabel("");
    private RichTextLabel prevPageLabel = new RichTextLabel("");
    private RichTextLabel nextPageLabel = new RichTextLabel("");
    private RichTextLabel reloadLabel = new RichTextLabel("");
    private RichTextLabel prevSearchLabel = new RichTextLabel("");
    private RichTextLabel nextSearchLabel = new RichTextLabel("");
    private RichTextLabel prevResultLabel = new RichTextLabel("");
    private RichTextLabel nextResultLabel = new RichTextLabel("");
    private RichTextLabel prevGiftLabel = new RichTextLabel("");
    private RichTextLabel nextGiftLabel = new RichTextLabel("");
    private RichTextLabel prevBlockLabel = new RichTextLabel("");
    private RichTextLabel nextBlockLabel = new RichTextLabel("");
    private RichTextLabel spareLabel = new RichTextLabel("");
    /**
     * Set by open and cleared by close and closeRefs; loadList uses it as the overlay for
     * friend-list loading.
     */
    public static FriendPanel instance; // 好友面板实例
    /**
     * Tab screen built once by ensureFriendView after the first friend-list reply; open checks it
     * to decide whether to rebuild everything.
     */
    public SubMenuScreen friendListView; // 好友列表视图
    public ChoiceList friendMenu; // 好友菜单

    /**
     * Second and third tabs of friendListView; searchResultView holds the recent-contact rows
     * built by buildRecentView.
     */
    public ChoiceList recentView;
    public ChoiceList searchResultView;

    /**
     * readFriendList writes into these without creating them, except resultView, so giftListView,
     * searchView and blockListView must be built before a reply of type 4, 2 or 14 arrives.
     */
    private ChoiceList giftListView;
    private ChoiceList searchView;
    private ChoiceList resultView;

    private ChoiceList regionView;
    private ChoiceList settingsView;
    private ChoiceList recentPanelView;
    private ChoiceList blockListView;
    /**
     * Indefinite wait dialog opened when a delete is confirmed; dispatchAction closes it when the
     * delete reply arrives.
     */
    private DialogPanel confirmDialog;
    /**
     * Id of the friend awaiting deletion, or -1 when none; dispatchAction uses it to tell a delete
     * reply from an unrelated one.
     */
    private int pendingDeleteId = -1;

    /**
     * Written by buildSearchForm and the region menu; sendSearch sends it as the search type and
     * treats modes other than 0 and 1 as five comma-separated numbers in searchQuery.
     */
    private int searchMode; // 搜索模式

    /**
     * Either the trimmed keyword (modes 0 and 1) or a "a,b,c,d,e" string of five integers that
     * sendSearch splits into packet fields.
     */
    private String searchQuery; // 搜索查询文本

    // 最近联系人，最新的在前，最多10个
    public static Vector recentFriends = new Vector(5);

    /**
     * Index of the first offline row in friendMenu: rows before it are online. updateFriend moves
     * a row across this boundary and adjusts the count.
     */
    private int friendsShown; // 在线好友数，用于排序插入位置
    /**
     * Set by the grid callbacks in openRegionSelect and challengeFriend; loadList sends it as the
     * filter for list type 12, and challengeFriend copies it into GameRoom.roomId before joining.
     */
    public static int selectedRegion;

    public static int selectedAge;

    /**
     * At most one popup is open; handleMenuAction closes the previous one before creating the
     * next.
     */
    private PopupMenu popupMenu;
    /**
     * One sprite shared by all eight region rows and used again as regionView's icon frames.
     */
    private AnimatedImage regionSprite; // 动画图片
    private AddressSelectScreen searchPanel;

    /**
     * Resource key for the game being spectated; challengeFriend checks readiness with it before
     * download.
     */
    public String currentPageUrl;
    /**
     * Token objects that onChildSelected compares by reference to decide whether to start
     * spectating or rejoin.
     */
    public Widget pendingLoad; // 待加载UI组件
    public Widget pendingCancel;
    /**
     * LCDUI search form and its widgets, replaced on each buildSearchForm call; commandAction
     * reads whichever widgets the current searchMode created.
     */
    private Form searchForm;
    private TextField searchField;
    private ChoiceGroup genderGroup;
    private ChoiceGroup ageGroup;
    private ChoiceGroup regionGroup;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Gender choice has two entries and commandAction sends index + 1. The five age labels are
     * matched by index to the age bounds in commandAction.
     */
    private String[] genderNames = {"", ""};
    private String[] ageRanges = {"0~15", "16~22", "23~30", "31~40", ""};
    public FriendPanel() {
        // Example: width 240 and paddingX 4 give itemWidth 240 - 6 - 16 = 218.
        this.gradientColors = getBarColors(); // 分配渐变对象
        itemWidth = width - 6 - paddingX * 4;
    }

    /**
     * First call (or one after the tab screen was dropped) creates a new panel, builds friendMenu
     * with the caller as back target and requests page 0 of list type 3. Nothing is shown until
     * readFriendList gets the reply and calls ensureFriendView. Later calls only re-point back
     * targets and show the existing tab screen.
     */
    public static void open(int screenId) {
        Widget oldScreen = ScreenHost.getTopScreen();
        // friendListView is also null until the first reply arrives and after onShow, so either
        // case starts over with a fresh panel.
        if (instance == null || instance.friendListView == null) {
            instance = new FriendPanel();
            instance.buildMainPage(oldScreen);
            loadList(3, 0); // 先加载好友列表
        } else {
            refreshAll(oldScreen);
            ScreenHost.setScreen(instance.friendListView);
        }
    }

    /**
     * Re-points Back on all four views to oldScreen. All four must be non-null; open only calls
     * this once friendListView exists, and ensureFriendView creates it together with recentView
     * and searchResultView.
     */
    public static void refreshAll(Widget oldScreen) {
        instance.friendListView.setBackComponent(oldScreen);
        instance.friendMenu.setBackComponent(oldScreen);
        instance.recentView.setBackComponent(oldScreen);
        instance.searchResultView.setBackComponent(oldScreen);
    }

    /**
     * Clears the rows but not the view objects, then drops the singleton so the next open
     * rebuilds. recentFriends is static and is emptied here too, so recent contacts do not survive
     * a close.
     */
    public static void close() {
        if (instance != null) {
            instance.friendMenu.clearItems();
            if (instance.recentView != null) instance.recentView.clearItems();
            if (instance.searchResultView != null) instance.searchResultView.clearItems();
        }
        recentFriends.removeAllElements();
        instance = null;
    }

    /**
     * Applies a status change to the matching friend row: updates the stored room id and score,
     * the cached status text, the avatar's greyed flag and the visible label. When the
     * online/offline state flips, the row moves across the friendsShown boundary. Example:
     * friendsShown 3, the friend at index 1 goes offline: it is removed, friendsShown becomes 2,
     * and it is reinserted at 2, the first offline slot. Coming online from index 5 with
     * friendsShown 2, it is inserted at 2 and friendsShown becomes 3.
     */
    public static void updateFriend(int roomId, int userType, String userName, int userId) {
        if (instance == null || instance.friendMenu == null) return;
        Widget[] menuItems = instance.friendMenu.getItems();
        for (int i = 0; i < menuItems.length; i++) { // 查找对应的好友索引
            // Row object 0 is the data widget built in readFriendList: int slots 0 user id, 6 room
            // id, 10 score, 3 level, 5 type, 4 page; object slots 0 name, 1 signature.
            Widget item = (Widget) menuItems[i].getObject(0);
            if (item.getInt(0) != userId) continue;
            // 找到对应的好友
            String newLabel = buildLabelText(roomId, userType, userName);
            item.setInt(6, roomId);
            item.setInt(10, userType);
            // Row object 1 is the status text that notifyFocusChange puts back when focus leaves
            // the row, so it must follow the new state too.
            menuItems[i].setObject(1, newLabel);
            boolean offline = isOfflineType(roomId);
            // The avatar's selected flag doubles as the greyed/offline marker, so comparing it
            // with the new state tells whether the row has to move.
            boolean changed = offline != ((CardView) menuItems[i].getChild(0)).selected;
            ((CardView) menuItems[i].getChild(0)).selected = offline;
            ((RichTextLabel) menuItems[i].getChild(2)).updateText(newLabel, true);
            // No state flip: the row stays where it is.
            if (!changed) break;
            instance.friendMenu.removeItem(i);
            if (offline) {
                instance.friendsShown--;
                instance.friendMenu.insertItem(menuItems[i], instance.friendsShown);
            } else {
                instance.friendMenu.insertItem(menuItems[i], instance.friendsShown);
                instance.friendsShown++;
            }
            break;
        }
    }

    /**
     * Room ids 0 and 3 count as offline and every other id as online. Row greying, the
     * friendsShown count and buildLabelText all follow this rule.
     */
    public static boolean isOfflineType(int roomId) {
        boolean offline = false;
        if (roomId == 0 || roomId == 3) {
            offline = true;
        }
        return offline;
    }

    /**
     * Keeps recentFriends as a most-recent-first list of at most ten. An entry with the same user
     * id moves to the front, and the stored widget is kept rather than the new one. A new id is
     * inserted at the front after dropping the last element when ten or more are held. Example:
     * with ten entries, a new id removes index 9 and takes index 0. The recent tab is rebuilt when
     * a panel exists.
     */
    public static void removeFriend(Widget entry) {
        int userId = entry.getInt(0);
        boolean found = false;
        int count = recentFriends.size();
        for (int i = 0; i < count; ++i) {
            Widget existing = (Widget) recentFriends.elementAt(i);
            if (existing.getInt(0) == userId) {
                // 将已存在的移至顶部
                recentFriends.removeElementAt(i);
                recentFriends.insertElementAt(existing, 0);
                found = true;
                break;
            }
        }
        if (!found) {
            // 否则插入到顶部
            if (recentFriends.size() >= 10) {
                recentFriends.removeElementAt(count - 1);
            }
            recentFriends.insertElementAt(entry, 0);
        }
        if (instance != null) {
            instance.buildRecentView();
        }
    }

    /**
     * Consumes the friend-list and battle-info actions and two kinds of broadcast replies.
     * Everything else goes to the superclass.
     */
    public boolean dispatchAction(int action, ByteReader data) {
        switch (action) {
            case 196866: // 好友列表数据
                readFriendList(action, data);
                return true;
            case 196871:
                readBattleInfo(action, data);
                return true;
            // Generic reply header: 24-bit reply id, four skipped bytes, a count byte and a
            // message string.
            case 0:
                int broadcast = data.readUInt24();
                data.skip(4);
                int count = data.readUnsignedByte();
                String message = data.readString();
                if (broadcast == 196869) { // 删除好友
                    // A delete is in progress, so this reply answers it. While GameRoom.busy it
                    // returns early and leaves pendingDeleteId and confirmDialog untouched.
                    if (pendingDeleteId != -1) {
                        if (GameRoom.busy) return true;
                        DialogPanel.showMessage(message);
                        --pendingCount;
                        // No friends left: the bar switches to the empty-list button, whose popup
                        // offers only refresh.
                        if (pendingCount == 0) {
                            friendMenu.setButtons(emptyEntry, friendMenu.getBackButton());
                        }
                        // A zero count removes the focused row, so focus must still be on the
                        // deleted friend when the reply arrives.
                        if (count == 0) {
                            int index = friendMenu.getFocusIndex();
                            friendMenu.removeItem(index);
                        }
                        confirmDialog.close();
                        pendingDeleteId = -1;
                    } else {
                        DialogPanel.showMessage(message);
                    }
                    return true;
                }
                // Block-list reply: with a nonzero count the list is created if needed and shown
                // with the message; a zero count is consumed without any screen change.
                if (broadcast == 196873) {
                    if (count != 0) {
                        if (blockListView == null) {
                            blockListView  = new ChoiceList();
                            blockListView.gradientColors = this.getBarColors();
                            blockListView.setParentHandler(this);
                        }
                        ScreenHost.setScreen(blockListView);
                        DialogPanel.showMessage(message);
                    }
                    return true;
                }
                // Not handled here: the reader is rewound to its mark so the superclass parses the
                // same payload from its start.
                data.resetToMark();
        }
        return super.dispatchAction(action, data);
    }

    /**
     * Parses a list reply: a type byte, a row count, then a fixed 13-field record per row. The
     * whole payload is read before the GameRoom.busy check, so the reader ends past the records
     * even when the result is dropped. Rows are built once, and the type decides which list
     * receives them and which bar buttons it gets.
     */
    private void readFriendList(int kind, ByteReader data) {
        int type = data.readUnsignedByte();
        int count = data.readUnsignedShort();

        int[] userIds = new int[count];
        String[] userNames = new String[count];
        int[] userLevels = new int[count];
        String[] userAvatars = new String[count];
        int[] userTypes = new int[count];
        int[] userFlags = new int[count];
        int[] sessionIds = new int[count];
        int[] userScores = new int[count];
        int[] userRanks = new int[count];
        int[] userPages = new int[count];
        String[] userNicks = new String[count];
        String[] userSignatures =  new String[count];
        int[] userGenders = new int[count];

        for (int i = 0; i < count; ++i) {
            userIds[i] = data.readInt();
            userNames[i] = data.readString();
            userLevels[i] = data.readInt();
            userAvatars[i] = data.readString();
            userTypes[i] = data.readUnsignedByte();
            userFlags[i] = data.readUnsignedByte();
            sessionIds[i] = data.readUnsignedByte();
            userScores[i] = data.readInt();
            userRanks[i] = data.readInt();
            userPages[i] = data.readInt();
            userNicks[i] = data.readString();
            userSignatures[i] = data.readString();
            // A missing signature becomes "...", so the focused-row text is never built from null.
            if (userSignatures[i] == null) {
                userSignatures[i] = "...";
            }
            userGenders[i] = data.readUnsignedByte();
        }
        if (GameRoom.busy) return;
        // Only these five types produce rows; any other type is parsed and discarded.
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 14:
            case 15:
                // 第21条只用于判断是否有下一页
                int displayCount = count == 21 ? 20 : count;
                Widget[] rows = new Widget[displayCount];
                Widget menuWidget = null;
                // Only the friend list (type 3) recounts friendsShown: it counts the rows whose
                // room id is not offline, and updateFriend uses that count as the online/offline
                // boundary index.
                if (type == 3) this.friendsShown = 0;
                for (int i = 0; i < displayCount; ++i) {
                    String label = buildLabelText(sessionIds[i], userScores[i], userNicks[i]);
                    if (type == 3 && !isOfflineType(sessionIds[i])) {
                        ++this.friendsShown;
                    }
                    // 头像
                    CardView avatar = new CardView(userLevels[i], -1, userTypes[i], 0);
                    avatar.selected = isOfflineType(sessionIds[i]); // 离线变灰
                    // 用户名标签
                    RichTextLabel nameLabel = new RichTextLabel(userNames[i]);
                    nameLabel.setTextColor(shared.getColor(userTypes[i]));
                    // 状态标签
                    RichTextLabel statusLabel = new RichTextLabel(label);
                    statusLabel.textColor = 0;
                    // buildRow2 with the default status alignment 8 lays out avatar, name and
                    // status side by side at itemWidth.
                    rows[i] = buildRow2(avatar, nameLabel, statusLabel);
                    // A separate data widget per row carries the user fields that selection,
                    // popups, chat and updateFriend read back by slot number.
                    menuWidget = new Widget();
                    menuWidget.setInt(0, userIds[i]);
                    menuWidget.setInt(6, sessionIds[i]);
                    menuWidget.setInt(10, userScores[i]);
                    menuWidget.setInt(3, userLevels[i]);
                    menuWidget.setInt(5, userTypes[i]);
                    menuWidget.setInt(4, userPages[i]);
                    menuWidget.setObject(0, userNames[i]);
                    // The parenthesised signature is what notifyFocusChange shows while the row is
                    // focused.
                    menuWidget.setObject(1, "(" + userSignatures[i] + ")");
                    rows[i].setObject(0, menuWidget);
                    rows[i].setObject(1, label);
                }
                if (type == 4) {
                    giftListView.setButtonLabel(null, "");
                    if (count == 0) {
                        giftListView.setButtons(null, giftListView.getBackButton());
                    } else {
                        giftListView.setButtons(giftEntry, giftViewEntry);
                        // With a null lost row, notifyFocusChange only swaps the first row's
                        // status to its signature, matching the initial focus.
                        giftListView.notifyFocusChange(null, rows[0]);
                    }
                    layoutPanel(giftListView, rows, count, this);
                    AppController.setScreen(giftListView);
                } else if (type == 3) {
                    // pendingCount holds the raw count, which can be 21 when a next page exists;
                    // handleMenuAction treats zero as the empty list.
                    pendingCount = count;
                    if (count == 0) {
                        friendMenu.setButtons(emptyEntry, friendMenu.getBackButton());
                    } else {
                        friendMenu.setButtons(whisperEntry, friendEntry);
                        friendMenu.notifyFocusChange(null, rows[0]);
                    }
                    layoutPanel(friendMenu, rows, count, this);
                    // The tab screen is created on the first friend-list reply only; later replies
                    // refill friendMenu inside the existing screen.
                    ensureFriendView();
                    AppController.setScreen(friendListView);
                    if (count == 0) {
                        DialogPanel.showMessage("\u60a8\u9084\u6c92\u6709\u597d\u53cb\uff0c\u8d95\u7dca\u53bb\u627e\u5e7e\u500b\u5427\uff01");
                    }
                } else if (type == 2) {
                    searchView.setButtonLabel(null, "");
                    if (count == 0) {
                        searchView.setButtons(null, searchView.getBackButton());
                    } else {
                        searchView.setButtons(searchEntry, this.searchViewEntry);
                        searchView.notifyFocusChange(null, rows[0]);
                    }
                    layoutPanel(searchView, rows, count, this);
                    AppController.setScreen(searchView);
                } else if (type == 15) {
                    // resultView is usually prepared by showDetail before the request; this
                    // creates it only when that did not happen, with this panel's back target.
                    if (resultView == null) {
                        resultView = new ChoiceList();
                        resultView.gradientColors = this.getBarColors();
                        resultView.setParentHandler(this);
                        resultView.setBackComponent(this.getBackComponent());
                    }
                    resultView.setButtonLabel(null, "");
                    if (count == 0) {
                        resultView.setButtons(null, resultView.getBackButton());
                    }
                    else {
                        resultView.setButtons(resultItemEntry, this.resultViewEntry);
                        resultView.notifyFocusChange(null, rows[0]);
                    }
                    layoutPanel(resultView, rows, count, this);
                    AppController.setScreen(resultView);
                    if (count == 0) {
                        // 显示对话框
                        DialogPanel.show(null, "\u5c0d\u4e0d\u8d77\uff0c\u66ab\u6642\u7121\u53ef\u7d04\u6230\u7528\u6236\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\uff01");
                    }
                } else if (type == 14) {
                    String labelString = "";
                    // The block list title shows the number of displayed rows, at most 20.
                    blockListView.setButtonLabel(null, "" + displayCount + ")");
                    if (count == 0) {
                        blockListView.setButtons(null, blockListView.getBackButton());
                        // Mode 0 and every other mode each get their own not-found message.
                        if (this.searchMode == 0) {
                            labelString = "\u8a72\u7528\u6236\u4e0d\u5b58\u5728\uff0c\u8acb\u91cd\u65b0\u8f38\u5165\u641c\u7d22\uff01";
                        } else {
                            labelString = "\u672a\u627e\u5230\u985e\u4f3c\u7528\u6236\uff0c\u8acb\u91cd\u65b0\u8f38\u5165\u641c\u7d22\uff01";
                        }
                    } else {
                        blockListView.setButtons(blockEntry, blockViewEntry);
                        blockListView.notifyFocusChange(null, rows[0]);
                    }
                    layoutPanel(blockListView, rows, count, this);
                    AppController.setScreen(blockListView);
                    if (count == 0) {
                        // 显示对话框
                        DialogPanel.showMessage(labelString);
                    }
            }
        }
    }

    /**
     * Reads a fixed battle-info record. Fields read without assignment only advance the reader.
     * The values are stored only while GameRoom.phase is 0 and not busy, and then the top menu is
     * rebuilt. Example: usingHangong nonzero and boardSize 2 give battleLimit 1 and battleCount 1,
     * so the second row shows "1/1)" and topEntry action 1 opens the profile. With usingHangong 0
     * both stay 0 and that action shows a message instead.
     */
    private void readBattleInfo(int kind, ByteReader data) {
        data.skip(4);
        int usingHangong = data.readInt();
        int boardType = data.readInt();
        int boardSize = data.readUnsignedByte();
        int gender = data.readInt();
        data.readString();
        int boardCount = data.readUnsignedShort();
        int freeBoard = data.readUnsignedShort();
        data.skip(4);
        data.readString();
        data.readUnsignedShort();
        data.readUnsignedShort();
        int availableCount = data.readUnsignedShort();
        int boardLevel = data.readUnsignedShort();
        data.readUnsignedShort();
        int displayCount = data.readInt();
        if (GameRoom.busy) return;
        switch (GameRoom.phase) {
            case 0:
                totalCount = boardLevel;
                pendingCount = availableCount;
                battleCount = 0;
                battleLimit = 0;
                // Settings slot 25 is later compared with a friend id before deleting, and slot 23
                // gates the team list and is its filter id.
                AppController.settings.setInt(25, boardType);
                AppController.settings.setInt(23, gender);
                pageType = boardSize;
                pageTotal = displayCount;
                pageOffset = freeBoard;
                pageSize = boardCount;
                if (usingHangong != 0) {
                    battleLimit = 1;
                    if (boardSize == 1 || boardSize == 2) {
                        battleCount = 1;
                    }
                }
                openFriendMenu();
                // A zero in settings slot 17 or 18 opens the profile dialog after the menu is
                // shown.
                int playerId = AppController.settings.getInt(17);
                int level = AppController.settings.getInt(18);
                if (playerId == 0 || level == 0) {
                    HomeScreen.showProfileDialog();
                }
        }
    }

    /**
     * Installs rows on a list and derives its paging flags from the raw reply count and the page
     * index kept in list int 0. Int 1 is the previous-page flag and int 2 the next-page flag.
     * Example: page 0 with count 21 gives prev 0 and next 1. Page 2 with count 7 gives prev 1 and
     * next 0. handleListAction checks these flags before paging. The gradientColors parameter is
     * the row array, and the controller becomes next handler, focus listener and overlay.
     */
    public static void layoutPanel(ChoiceList list, Widget[] gradientColors, int count, Widget controller) {
        boolean hasPrevPage = false;
        boolean hasNextPage = false;
        int currentPage = list.getInt(0);
        if (count == 21) {
            hasNextPage = true;
            if (currentPage > 0) {
                hasPrevPage = true;
            }
        } else if (currentPage > 0) {
            hasPrevPage = true;
        }
        list.setInt(1, hasPrevPage ? 1 : 0);
        list.setInt(2, hasNextPage ? 1 : 0);
        list.setItems(0, gradientColors);
        list.setNextHandler(controller);
        list.setFocusedItem(controller);
        list.setOverlay(controller);
        list.onScrollChanged();
    }

    /**
     * Wraps the status in parentheses. Offline rooms, room 2 with a score other than 3991 and
     * 3992, and room 4 each append their own constant; only the remaining cases append msg.
     * Example: room 2 with score 3991 skips the second branch and shows msg.
     */
    private static String buildLabelText(int roomId, int userScore, String msg) {
        StringBuffer label = new StringBuffer();
        label.append("("); // 显示在好友项目的标签中
        if (isOfflineType(roomId)) {
            label.append("");
        } else if (roomId == 2 && userScore != 3991 && userScore != 3992) {
            label.append("");
        } else if (roomId == 4) {
            label.append("");
        } else {
            label.append(msg);
        }
        label.append(")");
        return label.toString();
    }

    /**
     * Builds the three-tab screen once: friendMenu, a GroupManager tab and the recent-contact
     * list. All three share friendMenu's back target, and friendListView stays set until onShow or
     * closeRefs.
     */
    private void ensureFriendView() {
        if (friendListView == null) {
            recentView = new GroupManager(true);
            recentView.setBackComponent(this.friendMenu.getBackComponent());
            friendListView = new SubMenuScreen(
                    new String[]{"", "", ""},
                    new Widget[]{this.friendMenu, recentView, buildRecentView()},
                    true, true);
            friendListView.gradientColors = null;
            friendListView.setBackComponent(this.friendMenu.getBackComponent());
        }
    }


    /**
     * Builds a kind-1 row; bgColor is used as the row width. Without an icon, the label starts at
     * x 4 across the full width. With an icon, the row is the icon height plus 8, the icon sits 4
     * pixels down, and the label starts 3 pixels after it. Example: width 218 with a 20-pixel icon
     * at x 0 gives a label at x 23, 195 wide. Only the label is added as a child, and
     * notifyFocusChange ignores kind-1 rows.
     */
    public static Widget buildRow(Widget left, RichTextLabel right, int bgColor) {
        Widget container = new Widget();
        container.setInt(0, 1);
        final int smallSpace = 3;
        final int bigSpace = 8;
        int maxHeight = right.getHeight2();
        if (left == null) {
            right.setBounds(4, 0, bgColor, maxHeight);
        } else {
            maxHeight = left.getHeight2() + bigSpace;
            int pad1 = left.getWidth2();
            int pad2 = (bgColor - (pad1 + smallSpace)) * 100 / 100;
            left.setPosition(0, bigSpace / 2);
            right.setBounds(left.getX() + pad1 + smallSpace, 0, pad2, maxHeight);
        }
        right.setAlign(4);
        right.attachScroll(true, container);
        container.addChild(right);
        container.setSize(bgColor, maxHeight);
        return container;
    }

    /**
     * Builds a kind-2 row (the kind notifyFocusChange reacts to) at itemWidth. The height is the
     * larger of icon height + 3 and name height. After the icon and two 6-pixel gaps, the name
     * gets 60% of the remaining width and the status 40%. Example: itemWidth 218 and a 24-pixel
     * avatar leave 182, giving 109 for the name and 72 for the status. Every child is centred
     * vertically, and bgColor is the status label's alignment.
     */
    private Widget buildRow2(Widget left, RichTextLabel right, RichTextLabel extra, int bgColor) {
        Widget row = new Widget();
        row.setInt(0, 2);
        final int gap = 6;
        int height2 = Math.max(left.getHeight2() + 3, right.getHeight2());
        row.setSize(itemWidth, height2);
        int mainWidth = left.getWidth2();
        // 名字占60%，状态占40%
        int rightWidth = (itemWidth - (mainWidth + gap * 2)) * 60 / 100;
        int extraWidth = (itemWidth - (mainWidth + gap * 2)) * 40 / 100;
        right.setAlign(4);
        right.setSize(rightWidth, right.getHeight2());
        right.attachScroll(true, row);
        extra.setAlign(bgColor);
        extra.setSize(extraWidth, extra.getHeight2());
        extra.attachScroll(true, row);
        // 标签
        left.setPosition(0, (row.getHeight2() - left.getHeight2()) / 2);
        // 用户名标签
        right.setPosition(left.getX() + mainWidth + gap, (row.getHeight2() - right.getHeight2()) / 2);
        // 状态标签
        extra.setPosition(right.getX() + rightWidth + gap, (row.getHeight2() - extra.getHeight2()) / 2);
        row.addChild(left);
        row.addChild(right);
        row.addChild(extra);
        return row;
    }

    private Widget buildRow2(Widget left, RichTextLabel right, RichTextLabel extra) {
        return buildRow2(left, right, extra, 8);
    }

    /**
     * Shows a loading panel and requests one page of a list type. The filter id is 99 for friends
     * (3), settings slot 23 for the team list (4), 0 for users (2) and selectedRegion for the
     * battle list (12); any other type sends 0. The request asks for 21 rows starting at
     * pageIndex*20+1, so page 0 starts at 1 and page 2 at 41.
     */
    public static void loadList(int listType, int pageIndex) {
        String loadingLabel = "";
        int filterId = 0;
        if (listType == 3) {
            loadingLabel = "\u6b63\u5728\u8b80\u53d6\u597d\u53cb\u8cc7\u8a0a...";
            filterId = 99;
        } else if (listType == 4) {
            loadingLabel = "\u6b63\u5728\u8b80\u53d6\u968a\u53cb\u8cc7\u8a0a...";
            filterId = AppController.settings.getInt(23);
        } else if (listType == 2) {
            loadingLabel = "\u6b63\u5728\u8b80\u53d6\u7528\u6236\u8cc7\u8a0a...";
            filterId = 0;
        } else if (listType == 12) {
            loadingLabel = "\u6b63\u5728\u7372\u53d6\u7d04\u6230\u5217\u8868...";
            filterId = selectedRegion;
        }
        ProgressPanel panel = new ProgressPanel(loadingLabel);
        if (listType == 3) {
            // The friend list overlays the panel itself, because during open the panel is not yet
            // on screen.
            panel.setOverlay(FriendPanel.instance);
        } else {
            panel.setOverlay(AppController.getTopScreen());
        }
        AppController.setScreen(panel);
        int userId = AppController.settings.getInt(0);
        int pageCount = 20;
        // 多请求一条，用于判断是否有下一页
        sendRemove(userId, filterId, listType, pageIndex * pageCount + 1, pageCount + 1);
    }

    /**
     * Returns the focused row of the visible list: on the tab screen, the focused child of the
     * selected tab. Any other top screen gives null, and callers then fall back to zero ids.
     */
    public Widget getCurrentSelection() {
        Widget item = null;
        Widget topScreen = AppController.getTopScreen();
        if (topScreen instanceof SubMenuScreen) {
            item = ((ChoiceList) ((SubMenuScreen) topScreen).getSelectedItem()).getFocusedChild();
        } else if (topScreen instanceof ChoiceList) {
            item = ((ChoiceList) topScreen).getFocusedChild();
        }
        return item;
    }

    /**
     * Handles bar buttons of every ChoiceList this panel controls and returns true for all of
     * them. As a result, dispatchCommand reaches handleListAction and the search button only for
     * other kinds of menus.
     */
    private boolean handleMenuAction(Object source, Widget menu) {
        if (menu == null || !(menu instanceof ChoiceList)) {
            return false;
        }
        int action = ((Widget) source).getInt(0);
        // Item actions 1 and 2 are mapped to the list's own bar button, so selecting a row behaves
        // like pressing that list's primary button.
        boolean isMenuAction = action == 1 || action == 2;
        if (isMenuAction) {
            if (menu == this) {
                source = topEntry;
            } else if (menu == friendMenu) {
                // On the friend list, selecting the focused row opens chat, anything else opens
                // its popup, and an empty list opens the refresh-only popup.
                source = pendingCount == 0 ? emptyEntry
                        : source == friendMenu.getFocusedChild() ? whisperEntry : friendEntry;
            } else if (menu == regionView) {
                source = regionEntry;
            } else if (menu == recentPanelView) {
                source = recentPanelEntry;
            } else if (menu == settingsView) {
                source = settingsEntry;
            } else if (menu == blockListView) {
                source = blockEntry;
            } else if (menu == searchResultView) {
                source = searchResultEntry;
            } else if (menu == giftListView) {
                source = giftEntry;
            } else if (menu == searchView) {
                source = searchEntry;
            } else if (menu == resultView) {
                source = resultItemEntry;
            }
        }
        RichTextLabel[] listItems = null;
        int menuAction = ((ChoiceList) menu).getFocusIndex();
        int selectedUserId = 0;
        int playerId = -1;
        int nTeamId = -1;
        Widget selectedItem = null;
        Widget selection = getCurrentSelection();
        // Reads the focused row's user id, room id and score from its data widget; these stay 0,
        // -1, -1 when nothing is focused.
        if (selection != null) {
            selectedItem = (Widget) selection.getObject(0);
            if (selectedItem != null) {
                selectedUserId = selectedItem.getInt(0);
                playerId = selectedItem.getInt(6);
                nTeamId = selectedItem.getInt(10);
                String nickName = (String) selectedItem.getObject(0);
            }
            selection.getInt(1);
            selection.getInt(2);
            selection.getInt(3);
        }
        boolean handled = true;
        // topEntry branches follow the six rows built by openFriendMenu, by focus index 0 to 5.
        if (source == topEntry) {
            if (menuAction == 0) {
                // Row 0 forwards key code 42 to the current screen instead of opening anything
                // here.
                AppController.getCurrentScreen().handleKey(42, 0);
                return true;
            } else if (menuAction == 1) {
                // Row 1 needs both battleLimit and battleCount from readBattleInfo before it opens
                // the profile in settings slot 25.
                if (battleLimit == 0) {
                    DialogPanel.showMessage("");
                } else if (battleCount == 0) {
                    DialogPanel.showMessage("");
                } else {
                    PlayerProfileScreen.openProfile(AppController.settings.getInt(25), "",
                            AppController.getTopScreen());
                }
                return true;
            } else if (menuAction == 2) {
                // Row 2 needs a nonzero settings slot 23; the team list is recreated on each use
                // before its request so the type 4 reply has a target.
                if (AppController.settings.getInt(23) == 0) {
                    DialogPanel.showMessage("");
                } else {
                    giftListView = new ChoiceList();
                    giftListView.gradientColors = this.getBarColors();
                    giftListView.setParentHandler(this);
                    giftListView.setBackComponent(AppController.getTopScreen());
                    loadList(4, 0);
                }
                return true;
            } else if (menuAction == 3) {
                AppController.openLink(AppController.buildLoginUrl(24), "\u4eca\u65e5\u86d9\u661f\u63a8\u85a6");
                return true;
            } else if (menuAction == 4) {
                showRegionPicker();
                return true;
            } else if (menuAction == 5) {
                openRegionSelect(AppController.getTopScreen());
                return true;
            }
        } else if (source == homeEntry) {
            AppController.setScreen(new HomeScreen());
        }
        // =============== 搜索 ================
        if (source == regionEntry) {
            // blockListView is rebuilt on every region-menu choice with Back to regionView, so any
            // later type 14 reply lands in a fresh list.
            blockListView = null;
            blockListView = new ChoiceList();
            blockListView.gradientColors = this.getBarColors();
            blockListView.setParentHandler(this);
            blockListView.setBackComponent(regionView);
            switch (menuAction) {
                // Region rows 0 and 1 open the number and nickname keyword forms, and row 2
                // requests the user list into a fresh searchView.
                case 0:
                    AppController.setScreen(buildSearchForm(0));
                    return true;
                case 1:
                    AppController.setScreen(buildSearchForm(1));
                    return true;
                case 2:
                    searchView = new ChoiceList();
                    searchView.gradientColors = this.getBarColors();
                    searchView.setParentHandler(this);
                    searchView.setBackComponent(regionView);
                    loadList(2, 0);
                    return true;
                // Rows 3 to 6 choose search modes 4, 3, 5 and 6 (rows 3 and 4 are crossed over)
                // before opening the address form.
                case 4:
                    searchMode = 3;
                    showSearchForm("");
                    return true;
                case 3:
                    searchMode = 4;
                    showSearchForm("");
                    return true;
                case 5:
                    searchMode = 5;
                    showSearchForm("");
                    return true;
                case 6:
                    searchMode = 6;
                    showSearchForm("");
                    return true;
                case 7:
                    // Row 7 shows the LCDUI filter form directly on the Display.
                    AppController.getDisplay().setCurrent(buildSearchForm(2));
                    return true;
            }
        }
        // Chat buttons open a ChatScreen on the selected user unless the id equals the player's
        // own id in settings slot 0. No popup list is built for them, so the method then returns
        // true.
        if ((source == whisperEntry || source == searchEntry || source == resultItemEntry
                || source == giftEntry || source == blockEntry || source == searchResultEntry)
                && selectedItem != null) {
            if (selectedItem.getInt(0) == AppController.settings.getInt(0)) {
                DialogPanel.showTimed(2000, "\u4e0d\u80fd\u5c0d\u81ea\u5df1\u767c\u8a00!");
            } else {
                ChatScreen chatScreen = new ChatScreen();
                chatScreen.openChat(selectedItem, 1, true);
                chatScreen.setBackComponent(AppController.getTopScreen());
                AppController.setScreen(chatScreen);
            }
        }

        ChoiceList targetList = null;
        if (source == friendEntry) {
            targetList = friendMenu;
            // rowLabel picks the name or online entry from the row's room id and score, so the
            // popup's second item depends on the friend's state.
            listItems = new RichTextLabel[]{chatLabel, rowLabel(playerId, nTeamId), mailLabel, deleteLabel,
                    infoLabel, refreshLabel, prevPageLabel, nextPageLabel, reloadLabel, friendMenu.getBackCommand()};
        } else if (source == emptyEntry) {
            targetList = friendMenu;
            listItems = new RichTextLabel[]{refreshLabel};
        } else if (source == resultListEntry) {
            targetList = searchResultView;
            listItems = new RichTextLabel[]{chatLabel, mailLabel, inviteLabel,
                    infoLabel, refreshLabel, searchResultView.getBackCommand()
            };
        } else if (source == searchViewEntry) {
            targetList = searchView;
            listItems = new RichTextLabel[]{chatLabel, rowLabel(playerId, nTeamId),
                    mailLabel, inviteLabel, infoLabel, prevSearchLabel,
                    nextSearchLabel, searchView.getBackCommand()
            };
        } else if (source == resultViewEntry) {
            targetList = resultView;
            listItems = new RichTextLabel[]{rowLabel(playerId, nTeamId),
                    chatLabel, mailLabel, inviteLabel, infoLabel, prevResultLabel,
                    nextResultLabel, resultView.getBackCommand()
            };
        } else if (source == giftViewEntry) {
            targetList = giftListView;
            listItems = new RichTextLabel[]{chatLabel, rowLabel(playerId, nTeamId),
                    mailLabel, inviteLabel, infoLabel, prevGiftLabel, nextGiftLabel,
                    giftListView.getBackCommand()
            };
            // When the selected team member is the player, the popup keeps only chat and paging.
            if (selectedUserId == AppController.settings.getInt(0)) { // 选中的是自己
                listItems = new RichTextLabel[]{chatLabel, prevGiftLabel, nextGiftLabel,
                        giftListView.getBackCommand()
                };
            }
        } else if (source == blockViewEntry) {
            targetList = blockListView;
            listItems = new RichTextLabel[]{chatLabel, rowLabel(playerId, nTeamId),
                    mailLabel, inviteLabel, infoLabel, prevBlockLabel, nextBlockLabel,
                    blockListView.getBackCommand()
            };
        }
        if (listItems != null) {
            // Replaces any open popup. It is placed above the command bar, right-aligned, or at
            // the left edge for the empty-list popup.
            if (popupMenu != null) popupMenu.close();
            popupMenu = new PopupMenu(listItems, targetList);
            popupMenu.setPosition(source == emptyEntry ? 0 : width - popupMenu.getWidth2(),
                    menu.getHeight2() - ((CommandBar) menu).getBarHeight() - popupMenu.getHeight2());
            popupMenu.attachToCurrent();
        }
        return handled;
    }

    /**
     * Detaches the panel with closeRefs, then opens a GameScreen grid. On a choice, the callback
     * stores region and sub-choice, prepares a fresh resultView and requests page 0 of list type
     * 12.
     */
    public void openRegionSelect(Widget oldScreen) {
        this.closeRefs();
        GameScreen gameScreen = new GameScreen(new Widget() {
            private final FriendPanel outer;

            {
                this.outer = FriendPanel.this;
            }

            public boolean dispatchCommand(Object product, Widget registerButton) {
                FriendPanel.selectedRegion = ((GridMenuScreen) registerButton).getCurrentId();
                FriendPanel.selectedAge = ((GridMenuScreen) registerButton).getCurrentSubId();
                this.outer.showDetail(AppController.getTopScreen(), FriendPanel.selectedRegion);
                FriendPanel.loadList(12, 0);
                return true;
            }
        }, false,  1);
        gameScreen.setOverlay(this);
        AppController.setScreen(gameScreen);
    }

    /**
     * Replaces resultView so the next result reply fills a new list whose Back goes to oldScreen;
     * also sets selectedRegion.
     */
    public void showDetail(Widget oldScreen, int var) {
        this.resultView = new ChoiceList();
        this.resultView.gradientColors = this.getBarColors();
        this.resultView.setParentHandler(this);
        this.resultView.setBackComponent(oldScreen);
        selectedRegion = var;
    }

    /**
     * Recreates a display row from a stored data widget: level in slot 3, type in slot 5, name and
     * parenthesised signature in objects 0 and 1. The same data widget becomes row object 0, so
     * selection handling reads the same slots as on the friend list.
     */
    private Widget buildFriendRow(Widget old) {
        CardView avatar = new CardView(old.getInt(3), -1, old.getInt(5), 0);
        RichTextLabel name = new RichTextLabel((String) old.getObject(0));
        name.setTextColor(shared.getColor(old.getInt(5)));
        RichTextLabel status = new RichTextLabel((String) old.getObject(1) + "");
        status.textColor = 0;
        new Widget();
        Widget row = buildRow2(avatar, name, status, 4);
        row.setObject(0, old);
        return row;
    }

    /**
     * Creates the recent list once, then clears it and refills it from recentFriends in
     * most-recent-first order. With ten rows at most, layoutPanel never sets its next-page flag.
     * The returned list becomes the third tab in ensureFriendView.
     */
    public ChoiceList buildRecentView() {
        if (searchResultView == null) {
            searchResultView = new ChoiceList();
            searchResultView.gradientColors = this.getBarColors();
        }
        searchResultView.clearItems();
        Widget[] rows = new Widget[recentFriends.size()];
        int nCount = recentFriends.size();
        for (int i = 0; i < nCount; i++) {
            rows[i] = buildFriendRow((Widget) recentFriends.elementAt(i));
        }
        layoutPanel(searchResultView, rows, rows.length, this);
        searchResultView.setBackComponent(friendMenu.getBackComponent());
        // 设置按钮
        if (nCount == 0) {
            searchResultView.setButtons(null, searchResultView.getBackButton());
        } else {
            searchResultView.setButtons(searchResultEntry, resultListEntry);
        }
        return searchResultView;
    }

    /**
     * friendMenu is created before any request so readFriendList type 3 has a list to fill;
     * commands from it return to this panel.
     */
    public void buildMainPage(Widget oldScreen) {
        friendMenu = new ChoiceList();
        friendMenu.gradientColors = this.getBarColors();
        friendMenu.setParentHandler(this);
        friendMenu.setBackComponent(oldScreen);
    }

    /**
     * Room 1 selects onlineLabel. Otherwise the shared nameLabel is returned with wrap set true
     * for room 2 outside scores 3991 and 3992, and false for every other case. The flag is mutated
     * in place on the shared instance.
     */
    private RichTextLabel rowLabel(int nRoomId, int nTeamId) {
        RichTextLabel label = nameLabel;
        if (nRoomId == 1) {
            label = this.onlineLabel;
        } else if (nRoomId == 2 && (nTeamId != 3991 && nTeamId != 3992)) {
            label.wrap = true;
        } else {
            label.wrap = false;
        }
        return label;
    }

    /**
     * Handles popup entries. It returns true for every popup source, including unmatched ones, and
     * false for any other menu. The friend id, room id and score come from the focused row when
     * the top screen or its selected tab is a ChoiceList, and are zero otherwise.
     */
    private boolean handleListAction(Object source, Widget menu) {
        if (menu instanceof PopupMenu) {
            int friendId = 0;
            int gameId = 0;
            int playerRank = 0;
            Widget top = AppController.getTopScreen();
            if (top instanceof SubMenuScreen) {
                top = ((SubMenuScreen) top).getSelectedItem();
            }
            if (top instanceof ChoiceList) {
                Widget selection = getCurrentSelection();
                if (selection != null) {
                    Widget widget = (Widget) selection.getObject(0);
                    if (widget != null) {
                        friendId = widget.getInt(0);
                        gameId = widget.getInt(6);
                        playerRank = widget.getInt(10);
                    }
                }
            }
            if (source.equals(chatLabel)) {
                PlayerProfileScreen.openProfile(friendId, chatLabel.getFirstLine(), AppController.getTopScreen());
                return true;
            } else if (source.equals(nameLabel) || source.equals(onlineLabel)) {
                if (friendId == AppController.settings.getInt(0)) {
                    DialogPanel.show(null, "\u4e0d\u80fd\u5c0d\u81ea\u5df1\u9032\u884c\u7d04\u6230\uff01");
                    return true;
                } else if (friendId != 0) {
                    challengeFriend(friendId, gameId, playerRank);
                }
                return true;
            } else if (source.equals(infoLabel)) {
                GroupManager.openGroupDialog(friendId);
                return true;
            } else if (source.equals(deleteLabel)) {
                // Deletion is refused for the id in settings slot 25 and for rows of the team
                // list; otherwise the id is remembered and a confirmation dialog is attached to
                // friendListView.
                if (friendId == AppController.settings.getInt(25)) {
                    DialogPanel.show(null, "");
                    return true;
                } else if (giftListView != null && top == giftListView) {
                    DialogPanel.show(null, "\u4e0d\u80fd\u522a\u9664\u968a\u53cb\uff01");
                    return true;
                }
                pendingDeleteId = friendId;
                DialogPanel dialog = new DialogPanel("", this, this.dialogOk);
                dialog.createTextArea("\u60a8\u78ba\u8a8d\u8981\u5c07\u8a72\u7528\u6236\u5f9e\u60a8\u7684\u597d\u53cb\u5217\u8868\u4e2d\u522a\u9664\u55ce\uff1f");
                dialog.setButtons(this.dialogOk, this.dialogCancel);
                dialog.attachTo(friendListView);
            } else if (source.equals(refreshLabel)) {
                // The refresh entry opens the region menu rather than reloading the list.
                showRegionPicker();
            } else if (source.equals(inviteLabel)) {
                if (friendId != 0) {
                    removeFriendById(friendId);
                }
            } else {
                if (source.equals(this.statusLabel) || source.equals(this.statusLabel2)) {
                    return true;
                } else if (source.equals(mailLabel)) {
                    if (friendId != 0) {
                        MailMenu.showMessage(mailLabel.getFirstLine(), friendId);
                    }
                } else if (source.equals(prevPageLabel)) {
                    // Paging checks the flag layoutPanel stored and updates the page index before
                    // requesting, so layoutPanel sees the new page when the reply arrives.
                    // Example: page 1 with prev flag 1 becomes page 0 and requests loadList(3, 0).
                    int pageIndex = friendMenu.getInt(0);
                    if (friendMenu.getInt(1) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                    } else {
                        friendMenu.setInt(0, pageIndex - 1);
                        loadList(3, pageIndex - 1);
                    }
                } else if (source == nextPageLabel) {
                    int pageIndex = friendMenu.getInt(0);
                    if (friendMenu.getInt(2) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                    } else {
                        friendMenu.setInt(0, pageIndex + 1);
                        loadList(3, pageIndex + 1);
                    }
                } else if (source == reloadLabel) {
                    // 重新载入
                    loadList(3, friendMenu.getInt(0));
                } else if (source == prevSearchLabel) {
                    int pageIndex = searchView.getInt(0);
                    if (searchView.getInt(1) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                    } else {
                        searchView.setInt(0, pageIndex - 1);
                        loadList(2, pageIndex - 1);
                    }
                } else if (source == nextSearchLabel) {
                    int pageIndex = searchView.getInt(0);
                    if (searchView.getInt(2) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                    } else {
                        searchView.setInt(0, pageIndex + 1);
                        loadList(2, pageIndex + 1);
                    }
                } else if (source == prevResultLabel) {
                    int pageIndex = resultView.getInt(0);
                    if (resultView.getInt(1) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                    } else {
                        resultView.setInt(0, pageIndex - 1);
                        loadList(12, pageIndex - 1);
                    }
                } else if (source == nextResultLabel) {
                    int pageIndex = resultView.getInt(0);
                    if (resultView.getInt(2) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                    } else {
                        resultView.setInt(0, pageIndex + 1);
                        loadList(12, pageIndex + 1);
                    }
                } else if (source == prevGiftLabel) {
                    int pageIndex = giftListView.getInt(0);
                    if (giftListView.getInt(1) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                    } else {
                        giftListView.setInt(0, pageIndex - 1);
                        loadList(4, pageIndex - 1);
                    }
                } else if (source == nextGiftLabel) {
                    int pageIndex = giftListView.getInt(0);
                    if (giftListView.getInt(2) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                    } else {
                        giftListView.setInt(0, pageIndex + 1);
                        loadList(4, pageIndex + 1);
                    }
                } else if (source == prevBlockLabel) {
                    int pageIndex = blockListView.getInt(0);
                    if (blockListView.getInt(1) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01");
                    } else {
                        blockListView.setInt(0, pageIndex - 1);
                        // The block list pages through sendSearch with a start index: page 1 going
                        // back sends (1-1)*20+1 = 1, and page 0 going forward sends 21, reusing
                        // the last searchQuery and searchMode.
                        sendSearch((pageIndex - 1) * 20 + 1);
                    }
                } else if (source == nextBlockLabel) {
                    int pageIndex = blockListView.getInt(0);
                    if (blockListView.getInt(2) != 1) {
                        DialogPanel.showMessage("\u7576\u524d\u662f\u6700\u5f8c\u4e00\u9801\uff01");
                    } else {
                        blockListView.setInt(0, pageIndex + 1);
                        sendSearch((pageIndex + 1) * 20 + 1);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the eight-row region menu once, with sprite 55 from comm.pak cut into two frames and
     * shared by all rows. Every call refreshes scrolling, re-points Back to the current top screen
     * and shows it. The chosen row index is handled in the regionEntry branch of handleMenuAction.
     */
    public void showRegionPicker() {
        if (this.regionView == null) {
            int[] imageIndices = new int[]{55};
            this.regionSprite = UiUtil.createSprites(imageIndices, "comm.pak")[0];
            this.regionSprite.setImageFrames(this.regionSprite.getImage(), 2);
            Widget[] items = new Widget[8];
            items[0] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            items[1] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            items[2] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            items[3] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            items[4] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            items[5] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            items[6] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            items[7] = buildRow(this.regionSprite, new RichTextLabel(""), itemWidth);
            this.regionView = new ChoiceList();
            this.regionView.gradientColors = this.getBarColors();
            this.regionView.setButtonLabel(null, "");
            this.regionView.setItems(0, items);
            // 设置按钮：搜索、返回
            this.regionView.setButtons(this.regionEntry, this.regionView.getBackButton());
            this.regionView.setNextHandler(this);
            this.regionView.setFocusedItem(this);
            this.regionView.setOverlay(this);
        }
        this.regionView.onScrollChanged();
        this.regionView.setBackComponent(AppController.getTopScreen());
        this.regionView.setIconFrames(this.regionSprite, new int[]{0, 1});
        AppController.setScreen(this.regionView);
    }


    /**
     * Builds an address form: a prompt, then a two-level selector filled from the city lists with
     * the stored names (settings slots 13 and 12) and stored id (slot 18) preselected. Missing
     * names default to "". The query button is handled in dispatchCommand.
     */
    public void showSearchForm(String label) {
        CommandBar panel = new CommandBar();
        panel.gradientColors = this.getBarColors();
        panel.setButtonLabel(null, label);
        int x = panel.innerX + 4;
        int y = panel.innerY + 4;
        RichTextLabel statusLabel = new RichTextLabel("\u8acb\u9078\u64c7\u60a8\u8981\u641c\u7d22\u7684\u7701\u4efd\u548c\u57ce\u5e02\uff1a");
        statusLabel.textColor = 0; // 设文本色：黑
        statusLabel.setPosition(x, y);
        panel.addChild(statusLabel);
        statusLabel.wrap = false;
        statusLabel.color = 0; // 设置颜色：黑
        statusLabel.setPosition(x, y);
        y += statusLabel.getHeight2();
        String province = (String) AppController.settings.getObject(12);
        String city = (String) AppController.settings.getObject(13);
        int cityIdx = AppController.settings.getInt(18);
        this.searchPanel = new AddressSelectScreen(1, 2, panel);
        if (city == null) city = "";
        this.searchPanel.setLevelOptionsFull(1, AppController.getCityNames(), AppController.getCityIds(), city,
                UiUtil.indexOfInt(cityIdx, AppController.getCityIds()), 10);
        if (province == null) province = "";
        this.searchPanel.setLevelOptions(2, null, null, province, cityIdx);
        this.searchPanel.setPosition(x, y);
        y += this.searchPanel.getHeight2();
        panel.addChild(this.searchPanel);
        panel.setBackComponent(regionView);
        // 设置按钮：查询、返回
        panel.setButtons(this.searchButton, panel.getBackButton());
        panel.setNextHandler(this);
        AppController.setScreen(panel);
    }

    /**
     * Reacts only to kind-2 rows. The row losing focus gets its status text back from row object
     * 1. The row gaining focus shows its data widget's signature, or "(...)" when none is stored.
     * gainedFocus is dereferenced first, so callers pass a non-null row.
     */
    public void notifyFocusChange(Widget lostComponent, Widget gainedFocus) {
        if (gainedFocus.getInt(0) == 2) {
            if (lostComponent != null) {
                String statusString = (String) lostComponent.getObject(1);
                RichTextLabel statusLabel = (RichTextLabel) lostComponent.getChild(2);
                statusLabel.updateText(statusString, true);
            }
            if (gainedFocus != null) {
                Widget popupMenu = (Widget) gainedFocus.getObject(0);
                if (popupMenu != null) {
                    String statusString = (String) popupMenu.getObject(1);
                    if (statusString == null) statusString = "(...)";
                    RichTextLabel statusLabel = (RichTextLabel) gainedFocus.getChild(2);
                    statusLabel.updateText(statusString, true);
                    statusLabel.offsetX = statusLabel.height2;
                }
            }
        }
    }

    /**
     * Tries handlers in order: superclass, null guard (consumes the command), bar buttons, popup
     * entries, then the search and dialog buttons.
     */
    public boolean dispatchCommand(Object source, Widget oldScreen) {
        if (super.dispatchCommand(source, oldScreen)) {
            return true;
        }
        if (source == null || oldScreen == null) {
            return true;
        }
        if (handleMenuAction(source, oldScreen)) {
            return true;
        }
        if (handleListAction(source, oldScreen)) {
            return true;
        }
        if (this.searchButton == source) {
            int provinceIndex = this.searchPanel.getSelectedId(1);
            int cityIndex = this.searchPanel.getSelectedId(2);
            int storedProvince = AppController.settings.getInt(18);
            int storedCity = AppController.settings.getInt(17);
            // Proceeds when both selector levels are chosen or a stored location exists; a zero
            // choice is replaced by settings slot 18 or 17. Example: city 0 with slot 17 = 120
            // builds "0,0,0,120,3", which sendSearch splits into its five numeric fields. The
            // first level's value is not part of the query.
            if ((provinceIndex != 0 && cityIndex != 0) || storedProvince != 0 || storedCity != 0) {
                if (provinceIndex == 0) {
                    provinceIndex = storedProvince;
                }
                if (cityIndex == 0) {
                    cityIndex = storedCity;
                }
                this.searchQuery = new StringBuffer().append("0,0,0,").append(cityIndex).append(",").append(3).toString();
                this.sendSearch(1);
            } else {
                DialogPanel.showTimed(3000, "\u8acb\u9078\u64c7\u7701\u4efd\u548c\u57ce\u5e02!");
            }
            return true;
        } else {
            if (source != null && source == this.dialogOk) {
                // OK opens an indefinite wait dialog and sends the delete request for
                // pendingDeleteId. The matching reply in dispatchAction closes it.
                confirmDialog = DialogPanel.showTimed(-1, "");
                sendChallenge(AppController.settings.getInt(0), this.pendingDeleteId, 0, 1, 0, "");
            } else if (source == this.dialogCancel) {
                this.pendingDeleteId = -1;
            }
            return false;
        }
    }

    /**
     * Ids below 3000 are checked against the supported game list; larger ids skip that check.
     */
    private boolean isValidLevel(int id) {
        return id < 3000;
    }
    /**
     * Starts a challenge or spectating from a friend row. Parameters arrive as friend id, room id
     * and score. Room id 2 joins or creates a game, 0 and 3 report the friend offline, and 1
     * spectates. The supported-game test fails when a single supported game differs from targetId
     * or several do not contain it. Example: supported {1001} and target 1012 shows the message;
     * target 3500 skips the test.
     */
    private void challengeFriend(int roomFee, int actionId, int targetId) {
        GameRoom gameRoom = AppController.findGameScreen(AppController.getTopScreen());
        if (actionId == 2) {
            if (this.isValidLevel(targetId) && (GameRoom.supportedGames().length == 1 && GameRoom.supportedGames()[0] != targetId
                    || GameRoom.supportedGames().length > 1 && UiUtil.indexOfInt(targetId, GameRoom.supportedGames()) == -1)) {
                DialogPanel.showMessage(PakReader.loadString(16));
                return;
            }
            // In phase 1 with no players the room globals and stored choices are reset, so the
            // join below starts from scratch.
            if (GameRoom.phase == 1 && GameRoom.playerCount == 0) {
                GameRoom.resetGlobals();
                selectedRegion = 0;
                selectedAge = 0;
            }
            // With an existing game screen or phase 1, a screen is created for the current room id
            // if needed and a join is sent; the id-to-class mapping must stay in step with
            // onChildSelected.
            if (gameRoom != null || GameRoom.phase == 1) {
                if (gameRoom == null) {
                    if (GameRoom.roomId == 1001) {
                        gameRoom = new CardGameCanvas();
                    } else if (GameRoom.roomId == 1016) {
                        gameRoom = new GameScreen2();
                    } else if (GameRoom.roomId == 1081) {
                        gameRoom = new ChessRoomGame();
                    } else if (GameRoom.roomId == 1082) {
                        // 1082：此版本沒有該遊戲的類別
                    } else if (GameRoom.roomId == 1009) {
                        gameRoom = new ThreeCardsGame();
                    } else if (GameRoom.roomId == 1012) {
                        gameRoom = new ChessGame();
                    }
                }
                AppController.setScreen(gameRoom);
                GameRoom.sendPlayerJoin(roomFee, GameRoom.roomId, GameRoom.roomLevel, "");
            } else {
                GameRoom.phase = 1;
                GameRoom.stake = roomFee;
                // With no stored region the player picks one from the grid first, and the callback
                // joins; otherwise the stored region and sub-choice are used directly.
                if (selectedRegion == 0) {
                    this.closeRefs();
                    AppController.setScreen(new GameScreen(new Widget() {
                        private final FriendPanel outer;

                        {
                            this.outer = FriendPanel.this;
                        }

                        public boolean dispatchCommand(Object product, Widget registerButton) {
                            FriendPanel.selectedRegion = ((GridMenuScreen) registerButton).getCurrentId();
                            FriendPanel.selectedAge = ((GridMenuScreen) registerButton).getCurrentSubId();
                            GameRoom.roomId = FriendPanel.selectedRegion;
                            GameRoom.joinRoom(0, "", FriendPanel.selectedAge);
                            return true;
                        }
                    }, false, 1));
                } else {
                    GameRoom.roomId = selectedRegion;
                    GameRoom.joinRoom(0, "", selectedAge);
                }
            }
        } else {
            if (actionId == 3 || actionId == 0) {
                DialogPanel.showMessage("\u5c0d\u65b9\u4e0d\u7dda\u4e0a\uff0c\u7121\u6cd5\u63a5\u53d7\u60a8\u7684\u7d04\u6230\uff01");
                return;
            }
            if (actionId == 1) {
                if (GameRoom.phase != 0) {
                    DialogPanel.showMessage("\u7d04\u6230\u6642\uff0c\u4e0d\u80fd\u89c0\u6230\uff01");
                    return;
                }
                // Spectating needs phase 0, a positive settings slot 5 and a supported game.
                if (AppController.settings.getInt(5) > 0) {
                    if (this.isValidLevel(targetId) && (GameRoom.supportedGames().length == 1 && GameRoom.supportedGames()[0] != targetId
                            || GameRoom.supportedGames().length > 1 && UiUtil.indexOfInt(targetId, GameRoom.supportedGames()) == -1)) {
                        DialogPanel.showMessage("\u60a8\u5c1a\u672a\u4e0b\u8f09\u6b64\u904a\u6232\uff0c\u7121\u6cd5\u89c0\u6230\uff01");
                        return;
                    }
                    GameRoom.spectatorCount = roomFee;
                    GameRoom.roomId = targetId;
                    this.pendingLoad = new Widget();
                    // targetId is reused as the game's index in the supported list to look up its
                    // resource key and name.
                    targetId = UiUtil.indexOfInt(GameRoom.roomId, GameRoom.supportedGames());
                    this.currentPageUrl = AppController.getPageKey(targetId);
                    // If the resource is missing a download starts with pendingLoad as its token;
                    // otherwise spectating starts at once through onChildSelected.
                    if (!AppController.isResourceReady(this.currentPageUrl)) {
                        AppController.startResourceDownload(this.currentPageUrl, this,
                                this.pendingLoad,
                                new StringBuffer().append("\u9032\u5165[meta fontColor=\"0xFF\" /]")
                                .append(GameRoom.gameName(targetId))
                                .append("\n[meta fontColor=\"0x0\" /]\u6b63\u5728\u4e0b\u8f09\u7d44\u4ef6...\n")
                                .toString());
                    } else {
                        this.onChildSelected(this.pendingLoad);
                    }
                } else {
                    DialogPanel.showMessage("\u53ea\u6709VIP\u7528\u6236\u624d\u80fd\u89c0\u6230\uff01");
                }
            }
        }
    }

    /**
     * For pendingLoad, builds the game screen for GameRoom.roomId, shows a waiting panel whose
     * Back leads to it, sends the spectate request and clears the token. For pendingCancel,
     * rejoins and clears that token.
     */
    public void onChildSelected(Widget child) {
        if (child == this.pendingLoad) {
            GameRoom target = null;
            if (GameRoom.roomId == 1001) {
                target = new CardGameCanvas();
            } else if (GameRoom.roomId == 1016) {
                target = new GameScreen2();
            } else if (GameRoom.roomId == 1081) {
                target = new ChessRoomGame();
            } else if (GameRoom.roomId == 1082) {
                // 1082：此版本沒有該遊戲的類別
            } else if (GameRoom.roomId == 1009) {
                target = new ThreeCardsGame();
            } else if (GameRoom.roomId == 1012) {
                target = new ChessGame();
            }
            target.setBackComponent(AppController.getTopScreen());
            ProgressPanel progress = new ProgressPanel("\u6b63\u5728\u8acb\u6c42\u89c0\u6230...");
            progress.setBackComponent(target);
            AppController.setScreen(progress);
            GameRoom.sendRoomInvite(GameRoom.roomId, GameRoom.spectatorCount);
            this.pendingLoad = null;
        } else if (child == this.pendingCancel) {
            GameRoom.rejoinRoom(0,  "");
            this.pendingCancel = null;
        }
    }

    /**
     * Rebuilds the LCDUI search form for a mode. Mode 0 takes up to 12 characters with constraint
     * 2 (TextField.NUMERIC), and mode 1 up to 8 with constraint 0 (ANY). Mode 2 offers an
     * exclusive gender choice and popup age and region choices, defaulting to indices 1 and 18, so
     * the city list needs at least 19 names. Command types 4 and 2 are Command.OK and
     * Command.BACK.
     */
    public Form buildSearchForm(int searchMode) {
        this.searchForm = null;
        this.okCommand = null;
        this.cancelCommand = null;
        this.searchMode = searchMode;
        if (searchMode == 0) {
            this.searchForm = new Form("");
            this.searchField = new TextField("\u8acb\u8f38\u5165\u5c0d\u65b9\u86d9\u865f\uff1a", null, 12, 2);
            this.okCommand = new Command("", 4, 1);
            this.cancelCommand = new Command("", 2, 2);
            this.searchForm.append(this.searchField);
        } else if (searchMode == 1) {
            this.searchForm = new Form("");
            this.searchField = new TextField("\u8acb\u8f38\u5165\u5c0d\u65b9\u6635\u7a31\uff1a", "", 8, 0);
            this.okCommand = new Command("", 4, 1);
            this.cancelCommand = new Command("", 2, 2);
            this.searchForm.append(this.searchField);
        } else if (searchMode == 2) {
            this.searchForm = new Form("");
            this.genderGroup = new ChoiceGroup("\u8acb\u9078\u64c7\u8981\u641c\u7d22\u7684\u6027\u5225\uff1a", 1, this.genderNames, null);
            this.ageGroup = new ChoiceGroup("\u8acb\u9078\u64c7\u8981\u641c\u7d22\u7684\u5e74\u9f61\u6bb5\uff1a", 4, this.ageRanges, null);
            this.regionGroup = new ChoiceGroup("\u8acb\u9078\u64c7\u8981\u641c\u7d22\u7684\u5730\u5340\uff1a", 4, AppController.getCityNames(), null);
            this.ageGroup.setSelectedIndex(1, true);
            this.regionGroup.setSelectedIndex(18, true);
            this.searchForm.append(this.genderGroup);
            this.searchForm.append(this.ageGroup);
            this.searchForm.append(this.regionGroup);
            this.okCommand = new Command("", 4, 1);
            this.cancelCommand = new Command("", 2, 2);
        }
        this.searchForm.addCommand(this.okCommand);
        this.searchForm.addCommand(this.cancelCommand);
        this.searchForm.setCommandListener(this);
        return this.searchForm;
    }

    /**
     * OK in mode 2 builds "gender,start,end,city,2": gender index + 1, age bounds from the chosen
     * range (the last range sends 41 and 0), and the city id at the chosen index. Example: indices
     * 0, 2 and city id 5 give "1,23,30,5,2". Other modes send the trimmed keyword; an empty one
     * shows a three-second error alert and keeps the form. Both paths restore the canvas before
     * sending.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            if (this.searchMode == 2) {
                int temp = this.genderGroup.getSelectedIndex() + 1;
                int index = this.ageGroup.getSelectedIndex();
                int startAge = 0;
                int endAge = 0;
                if (index == 0) {
                    startAge = 0;
                    endAge = 15;
                } else if (index == 1) {
                    startAge = 16;
                    endAge = 22;
                } else if (index == 2) {
                    startAge = 23;
                    endAge = 30;
                } else if (index == 3) {
                    startAge = 31;
                    endAge = 40;
                } else if (index == 4) {
                    startAge = 41;
                    endAge = 0;
                }
                int cityIndex = AppController.getCityIds()[this.regionGroup.getSelectedIndex()];
                AppController.setScreen(ScreenHost.canvas);
                this.searchQuery = new StringBuffer().append(temp).append(",").append(startAge).append(",")
                        .append(endAge).append(",").append(cityIndex).append(",2")
                        .toString();
                this.sendSearch(1);
            } else {
                String text = this.searchField.getString().trim();
                if (text.length() == 0) {
                    Alert alert = new Alert("");
                    alert.setString("\u60a8\u8f38\u5165\u7684\u641c\u7d22\u95dc\u9375\u5b57\u6709\u8aa4\uff01");
                    alert.setType(AlertType.ERROR);
                    alert.setTimeout(3000);
                    AppController.getDisplay().setCurrent(alert);
                } else {
                    AppController.setScreen(ScreenHost.canvas);
                    this.searchQuery = text;
                    this.sendSearch(1);
                }
            }
        } else if (command == this.cancelCommand) {
            AppController.setScreen(ScreenHost.canvas);
        }
    }

    /**
     * Delegates to MessageDialog.openAddFriend with the user id; no packet is sent here.
     */
    public static void removeFriendById(int userId) {
        MessageDialog.openAddFriend(userId);
    }

    /**
     * Sends a search request from row start pageNum for 21 rows, one more than a page, for the
     * next-page test. Modes 0 and 1 send the keyword with zero numeric fields. Other modes parse
     * the five comma fields into the numeric slots, so searchQuery must hold five integers, or
     * Integer.parseInt throws NumberFormatException. Packet: three header bytes, own id, query,
     * mode byte, start, count, then byte, short, short, int, byte.
     */
    public void sendSearch(int pageNum) {
        ProgressPanel.create("");
        int searchType = this.searchMode;
        String queryStr = "";
        int minVip = 0;
        int maxVip = 0;
        int playerLevel = 0;
        int playerCount = 0;
        int roomId = 0;
        // 模式0和1按关键字搜索，其余按逗号分隔的条件搜索
        if (searchType != 0 && searchType != 1) {
            String[] fields = UiUtil.splitString(this.searchQuery, ",");
            minVip = Integer.parseInt(fields[0]);
            maxVip = Integer.parseInt(fields[1]);
            playerLevel = Integer.parseInt(fields[2]);
            playerCount = Integer.parseInt(fields[3]);
            roomId = Integer.parseInt(fields[4]);
        } else {
            queryStr = this.searchQuery;
        }
        ByteWriter writer = new ByteWriter(24);
        writer.writeBytes(new byte[]{0x03, 0x01, 0x09});
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeString(queryStr);
        writer.writeByte(searchType);
        writer.writeShort(pageNum);
        writer.writeShort(21);
        writer.writeByte(minVip);
        writer.writeShort(maxVip);
        writer.writeShort(playerLevel);
        writer.writeInt(playerCount);
        writer.writeByte(roomId);
        byte[] packet = writer.toByteArray();
        PacketHandler.sendPacket(packet);
    }

    /**
     * Packet used by loadList: three header bytes, owner int, filter int, list type byte, start
     * short and count short. Example: loadList(3, 1) sends owner, 99, 3, 21, 21.
     */
    public static void sendRemove(int owner, int roomId, int flags, int stake, int level) {
        ByteWriter writer = new ByteWriter(16);
        writer.writeBytes(new byte[]{0x03, 0x01, 0x01});
        writer.writeInt(owner);
        writer.writeInt(roomId);
        writer.writeByte(flags);
        writer.writeShort(stake);
        writer.writeShort(level);
        byte[] packet = writer.toByteArray();
        PacketHandler.sendPacket(packet);
    }

    /**
     * Sends three header bytes, the player id, the constant 1, settings slots 8, 23 and 24 as
     * ints, and the short 99.
     */
    public static void reload() {
        ByteWriter payload = new ByteWriter(25);
        payload.writeBytes(new byte[]{0x03, 0x01, 0x06});
        payload.writeInt(AppController.settings.getInt(0));
        payload.writeInt(1);
        payload.writeInt(AppController.settings.getInt(8));
        payload.writeInt(AppController.settings.getInt(23));
        payload.writeInt(AppController.settings.getInt(24));
        payload.writeShort(99);
        byte[] payloadData = payload.toByteArray();
        PacketHandler.sendPacket(payloadData);
    }

    /**
     * Three header bytes, two ints, a byte, an int, a byte and a string. The delete confirmation
     * calls it with the player id, the friend id and stake 1.
     */
    public static void sendChallenge(int userId, int gameId, int rank, int stake, int seatId, String aNickName) {
        ByteWriter fv = new ByteWriter(23);
        fv.writeBytes(new byte[]{0x03, 0x01, 0x05});
        fv.writeInt(userId);
        fv.writeInt(gameId);
        fv.writeByte(rank);
        fv.writeInt(stake);
        fv.writeByte(seatId);
        fv.writeString(aNickName);
        byte[] data = fv.toByteArray();
        PacketHandler.sendPacket(data);
    }

    // 加为好友（MessageDialog 模式4 调用），字段同 sendChallenge
    public static void sendFriendRequest(int userId, int targetId, int rank, int stake, int seatId, String message) {
        ByteWriter writer = new ByteWriter(23);
        writer.writeBytes(new byte[]{0x03, 0x01, 0x05});
        writer.writeInt(userId);
        writer.writeInt(targetId);
        writer.writeByte(rank);
        writer.writeInt(stake);
        writer.writeByte(seatId);
        writer.writeString(message);
        byte[] data = writer.toByteArray();
        PacketHandler.sendPacket(data);
    }

    /**
     * Detaches the singleton's views from their back targets and drops the singleton, so the next
     * open builds a new panel. It runs before the game grid screens take over.
     */
    public void closeRefs() {
        if (instance != null) {
            if (instance.friendListView != null) instance.friendListView.setBackComponent(null);
            if (instance.friendMenu != null) instance.friendMenu.setBackComponent(null);
            if (instance.recentView != null) instance.recentView.setBackComponent(null);
            if (instance.searchResultView != null) instance.searchResultView.setBackComponent(null);
            instance = null;
        }
    }

    /**
     * Dropping every list view on show makes the next open see a null friendListView and rebuild.
     * The other lists are recreated where they are used.
     */
    public void onShow() {
        super.onShow();
        friendListView = null;
        friendMenu = null;
        recentView = null;
        searchResultView = null;
        giftListView = null;
        searchView = null;
        resultView = null;
    }

    /**
     * Rebuilds the six top-menu rows with sprite 38 and the readBattleInfo counters, keeping the
     * focus index across rebuilds. The row order must match the topEntry branches 0 to 5 in
     * handleMenuAction.
     */
    public void openFriendMenu() {
        AnimatedImage sprites = UiUtil.createSprites(new int[]{38}, "comm.pak")[0];
        sprites.setImageFrames(sprites.getImage(), 2);
        setButtonLabel(null, "");
        RichTextLabel label = new RichTextLabel("" + totalCount + "/" + this.pendingCount + ")");
        label.textColor = 0;
        RichTextLabel label2 = new RichTextLabel("" + this.battleCount + "/" + this.battleLimit + ")");
        label2.textColor = 0;
        RichTextLabel label3 = new RichTextLabel("" + this.pageOffset + "/" + this.pageSize + ")");
        label3.textColor = 0;
        RichTextLabel label4 = new RichTextLabel("\u4eca\u65e5\u86d9\u661f\u63a8\u85a6");
        label4.textColor = 0;
        RichTextLabel label5 = new RichTextLabel("");
        label5.textColor = 0;
        RichTextLabel sendButton = new RichTextLabel("");
        sendButton.textColor = 0;
        int index = this.getFocusIndex();
        Widget item = buildRow(sprites, label, itemWidth);
        Widget item2 = buildRow(sprites, label2, itemWidth);
        Widget item3 = buildRow(sprites, label3, itemWidth);
        Widget item4 = buildRow(sprites, label4, itemWidth);
        Widget item5 = buildRow(sprites, label5, itemWidth);
        Widget item6 = buildRow(sprites, sendButton, itemWidth);
        setItems(0, new Widget[]{item, item2, item3, item4, item5, item6});
        if (index >= 0) {
            setFocusIndex(index);
        }
        setFocusedItem(this);
        setIconFrames(sprites, new int[]{0, 1});
        this.setButtons(this.topEntry, this.homeEntry);
        AppController.setScreen(this);
    }
}
