/*
 * Runs the group search screen: four mode entries lead to a text-input form, a category choice
 * form or, for the group list, an immediate request. Each request goes out through
 * GroupManager.sendGroupRequest while a waiting dialog is open. Server replies come back through
 * dispatchAction. A 0x30203 reply fills a set of parallel per-group arrays and opens a result
 * list. That list hands its commands back to this screen, so joining, viewing details and paging
 * all index those arrays by the list's focus position. The search type and keyword are kept so the
 * page requests repeat the last search.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class GroupSearchScreen extends ChoiceList implements CommandListener {

    private Widget btnSearchNum; //群號搜索
    private Widget btnSearchName;  //群名搜索
    private Widget btnList;  //群列表
    private Widget btnSearchType;  //群類搜索
    private String[] main_menu_hints = {"群號搜索", "群名搜索", "群列表", "群類搜索"};
    /**
     * Input prompts, indexed like main_menu_hints; the group-list mode takes no input, so its
     * entry is empty.
     */
    private String[] main_menu_hints_expand = {"請輸入搜索的群號:", "請輸入搜索的群名:", "", "請選擇群的類別:"};
    private Command okCommand = new Command("確定", Command.OK, 1);
    private Command backCommand3 = new Command("返回", Command.BACK, 1);
    private TextField inputField;
    private ChoiceGroup choiceGroup;
    private DialogPanel waitPopup;
    /**
     * Parallel arrays filled from the latest result packet; index i in every one of them describes
     * row i of the result list.
     */
    private int[] groupIds;
    private String[] groupNames;
    private int[] categoryIndices;
    private String[] groupDescs;
    private String[] groupNotices;
    private int[] ownerIds;
    private int[] memberCounts;
    private int[] memberCapacities;
    private int[] groupFlags;
    private int[] groupStates;
    /**
     * Page numbers from the last result packet; the previous and next page requests are built as
     * curPage - 1 and curPage + 1.
     */
    private int totalPages;
    private int curPage;
    private int curSearchType; // 1=群號搜索, 2=群名搜索, 3=群列表, 4=群類搜索
    /**
     * Kept unchanged between page requests, so paging repeats the same search with only the page
     * number changed.
     */
    private String curSearchKeyword;
    private TextButton menuItem = new TextButton(null, "菜單");
    private TextButton addItem = new TextButton(null, "加入");
    private RichTextLabel viewItem = new RichTextLabel("查看資料");
    private RichTextLabel prevPageItem = new RichTextLabel("上一頁");
    private RichTextLabel nextPageItem = new RichTextLabel("下一頁");
    private AnimatedImage group;

    public GroupSearchScreen(AnimatedImage gi) {
        gradientColors = getBarColors();
        setButtonLabel((AnimatedImage) null, "群搜索");
        group = gi;

        // Rows span the content width minus both side insets and the scroll bar; their height is
        // the icon height plus 4 pixels.
        int itemWidth = width - 2 * innerX - getScrollBarWidth();
        int itemHeight = group.getHeight2() + 4;
        // 4 types
        btnSearchNum = createIconTextItem(gi, new RichTextLabel(main_menu_hints[0]), itemWidth, itemHeight);
        btnSearchName = createIconTextItem(gi, new RichTextLabel(main_menu_hints[1]), itemWidth, itemHeight);
        btnList = createIconTextItem(gi, new RichTextLabel(main_menu_hints[2]), itemWidth, itemHeight);
        btnSearchType = createIconTextItem(gi, new RichTextLabel(main_menu_hints[3]), itemWidth, itemHeight);
        setItems(0, new Widget[]{btnSearchNum, btnSearchName, btnList, btnSearchType});
        setButtons(getOkButton(), getBackButton());
    }

    public boolean dispatchCommand(Object command, Widget source) {
        // The base list handles its own commands first; only unhandled commands reach the mode and
        // result-list branches below.
        if (super.dispatchCommand(command, source)) {
            return true;
        } else if (command == btnSearchNum) {
            showTextInput(main_menu_hints[0], main_menu_hints_expand[0]);
            return true;
        } else if (command == btnSearchName) {
            showTextInput(main_menu_hints[1], main_menu_hints_expand[1]);
            return true;
        } else if (command == btnList) {
            // The waiting dialog is opened with -1 as its time argument and kept in waitPopup so
            // dispatchAction can close it when a reply arrives.
            waitPopup = DialogPanel.showTimed(-1, "正在請求...");
            curSearchType = 3;
            curSearchKeyword = "";
            // The group list needs no input, so page 1 is requested at once with an empty keyword.
            GroupManager.sendGroupRequest(curSearchType, 0, AppController.settings.getInt(0), curSearchKeyword, 1);
            return true;
        } else if (command == btnSearchType) {
            showChoice(main_menu_hints[3], main_menu_hints_expand[3]);
            return true;
        } else if (command == menuItem) {
            // The popup ends with the back command of the list that sent the menu command.
            Widget[] items = new Widget[]{viewItem, prevPageItem, nextPageItem, source.getBackCommand()};
            PopupMenu menu = new PopupMenu(null, source);
            menu.setItems(items);
            // Places the popup flush with the right edge, just above the button bar.
            menu.setPosition(getWidth2() - menu.getWidth2(), getHeight2() - getBarHeight() - menu.getHeight2());
            menu.attachToCurrent();
            return true;
        } else if (command == addItem) {
            waitPopup = DialogPanel.showTimed(-1, "正在請求...");
            // The top screen is the result list built in dispatchAction, whose row order matches
            // groupIds.
            int index = ((ChoiceList) AppController.getTopScreen()).getFocusIndex();
            // Request type 10 carries the chosen group's id in place of the 0 used by the search
            // requests.
            GroupManager.sendGroupRequest(10 /* groupJoin */, groupIds[index],
                    AppController.settings.getInt(0),
                    "", 1);
            return true;
        } else if (command == viewItem) {
            int index = ((ChoiceList) AppController.getTopScreen()).getFocusIndex();
            // categoryIndices holds the category code received for each group; its position in
            // categoryCodes is used as the index into categoryNames.
            int categoryIndex = UiUtil.indexOfInt(categoryIndices[index], GroupManager.categoryCodes);
            GroupManager.showGroupMessage(viewItem.getFirstLine(),
                    groupIds[index], groupNames[index], GroupManager.categoryNames[categoryIndex],
                    groupDescs[index], groupNotices[index]);
            return true;
        } else if (command == prevPageItem) {
            waitPopup = DialogPanel.showTimed(-1, "正在請求...");
            // Only reachable while curPage > 1, because prevPageItem is made selectable only in
            // that case.
            GroupManager.sendGroupRequest(curSearchType, 0, AppController.settings.getInt(0),
                    curSearchKeyword, curPage - 1);
            return true;
        } else if (command == nextPageItem) {
            waitPopup = DialogPanel.showTimed(-1, "正在請求...");
            GroupManager.sendGroupRequest(curSearchType, 0, AppController.settings.getInt(0), curSearchKeyword, curPage + 1);
            return true;
        }
        return false;
    }

    public void showTextInput(String title, String hint) {
        Form f = new Form(title);
        // Input is limited to 10 characters of any kind.
        inputField = new TextField(hint, "", 10 /*max length*/, TextField.ANY);
        f.append(inputField);
        f.addCommand(okCommand);
        f.addCommand(backCommand3);
        f.setCommandListener(this);
        AppController.setScreen(f);
    }

    public void showChoice(String title, String hint) {
        Form f = new Form(title);
        choiceGroup = new ChoiceGroup(hint, ChoiceGroup.EXCLUSIVE, GroupManager.categoryNames, null);
        f.append(choiceGroup);
        f.addCommand(okCommand);
        f.addCommand(backCommand3);
        f.setCommandListener(this);
        AppController.setScreen(f);
    }

    /**
     * Callback for the input forms shown by showTextInput and showChoice, which both register this
     * screen as their listener.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand3) {
            inputField = null;
            choiceGroup = null;
            // Leaves the form without searching and returns to the application's top screen.
            AppController.setScreen(AppController.getTopScreen());
        } else if (command == okCommand) {
            // The focused child is still the mode entry that opened the form, so it decides
            // whether the keyword comes from the text field or the choice group.
            Widget selected = getFocusedChild();
            if (selected == btnSearchNum || selected == btnSearchName) {
                curSearchKeyword = inputField.getString();
            } else if (selected == btnSearchType) {
                // For a category search, the keyword is the numeric category code of the chosen
                // choice, sent as text.
                curSearchKeyword = "" + GroupManager.categoryCodes[choiceGroup.getSelectedIndex()];
            }
            // When the keyword is empty, nothing is sent and a warning alert is shown for 1000 ms.
            if (curSearchKeyword.length() == 0) {
                Alert alert = new Alert("錯誤", "資訊不能為空!", null, AlertType.WARNING);
                alert.setTimeout(1000);
                AppController.setScreen(alert);
            } else {
                inputField = null;
                choiceGroup = null;
                // 1..4
                if (selected == btnSearchNum) {
                    curSearchType = 1;
                } else if (selected == btnSearchName) {
                    curSearchType = 2;
                } else if (selected == btnSearchType) {
                    curSearchType = 4;
                }
                waitPopup = DialogPanel.showTimed(-1, "正在請求...");
                // A new search always starts at page 1.
                GroupManager.sendGroupRequest(curSearchType, 0,
                        AppController.settings.getInt(0),
                        curSearchKeyword, 1);
            }
        }
    }

    /**
     * Handles server replies: a result page, or a reply carrying a message; other actions go to
     * the base list.
     */
    public boolean dispatchAction(int action, ByteReader reader) {
        switch (action) {
            case 0x30203: {
                // Example: totalPages 3 with curPage 1 disables previous and enables next; curPage
                // 3 enables previous and disables next; totalPages 0 also disables viewing.
                totalPages = reader.readUnsignedShort();
                curPage = reader.readUnsignedShort();
                viewItem.selectable = totalPages > 0;
                prevPageItem.selectable = curPage > 1;
                nextPageItem.selectable = curPage < totalPages;
                // Rewinds the reader to its mark before handing it to parseGroupData, which reads
                // from that position.
                reader.resetToMark();

                // parseGroupData returns ten arrays, unpacked below by position into the parallel
                // fields.
                Object[] groupRecords = GroupManager.parseGroupData(action, reader);
                groupIds = (int[]) groupRecords[0];
                groupNames = (String[]) groupRecords[1];
                categoryIndices = (int[]) groupRecords[2];
                groupDescs = (String[]) groupRecords[3];
                groupNotices = (String[]) groupRecords[4];
                ownerIds = (int[]) groupRecords[5];
                memberCounts = (int[]) groupRecords[6];
                memberCapacities = (int[]) groupRecords[7];
                groupFlags = (int[]) groupRecords[8];
                groupStates = (int[]) groupRecords[9];

                // show list
                ChoiceList list = new ChoiceList();
                list.gradientColors = getBarColors();
                list.setButtonLabel((AnimatedImage) null, "搜索結果");
                // This screen is the back target and the next handler of the result list, so the
                // list's join, menu, view and paging commands arrive in dispatchCommand.
                list.setBackComponent(this);
                list.setNextHandler(this);
                list.setFocusedItem(this);

                int itemWidth = width - 2 * innerX - getScrollBarWidth();
                int itemHeight = group.getHeight2() + 4;
                Widget[] items = new Widget[groupNames.length];
                // init list of groups
                for (int i = 0; i < groupNames.length; ++i) {
                    // Each row shows the name followed by members over capacity, for example
                    // "name[12/50]".
                    items[i] = createIconTextItem(group, new RichTextLabel(
                            groupNames[i] + "[" + memberCounts[i] + "/" + memberCapacities[i] + "]"), itemWidth, itemHeight);
                }
                list.setItems(0, items);
                // The join button appears only when the page holds at least one group.
                list.setButtons(groupIds.length > 0 ? addItem : null, menuItem);
                AppController.setScreen(list);
                // The wait dialog is closed only after the result list is on screen.
                if (waitPopup != null) {
                    waitPopup.close();
                    waitPopup = null;
                }
                return true;
            }
            case 0x30205: {
                // One leading byte of this reply is skipped before the message text.
                reader.readUnsignedByte();
                String message = reader.readString();
                if (waitPopup != null) {
                    waitPopup.close();
                    waitPopup = null;
                }
                // A null or empty message only closes the wait dialog.
                if (message != null && message.length() > 0) {
                    DialogPanel.showMessage(message);
                }
                return true;
            }
        }
        return super.dispatchAction(action, reader);
    }
}
