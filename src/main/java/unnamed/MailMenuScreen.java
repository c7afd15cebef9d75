/*
 * Builds the mailbox menu and sends its choices to server requests and sub-screens. When asked to
 * build icons, the constructor lays out eight icon-and-label rows and works out the group-send
 * prices. handleCommand compares each command with those row components by identity. It then
 * requests a box, opens the news, group-send or clear sub-menu, or clears boxes once the user
 * confirms in an Alert2. Replies come back through handleServerPacket, which opens a
 * MailListScreen or calls loadMailCounts. Box ids and the two box labels are static and shared by
 * all instances, and loadMailCounts must fill the ids before the system or personal box can be
 * requested.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MailMenuScreen extends ListScreen
{
    // 各信箱的编号（由服务器下发）
    private static int[]   mailCounts;

    // 主菜单按钮
    private Component      noticeButton;
    private Component      newsButton;
    private Component      systemMailButton;
    private Component      personalMailButton;
    private Component      outboxButton;
    private Component      sendInfoButton;
    private Component      groupSendButton;
    private Component      clearMailboxButton;

    // 群发菜单按钮
    private Component      friendsButton;
    private Component      teamButton;
    /**
     * Indexed by the group index used in sendGroupGift (0 friends, 1 team), and also used as the
     * labels of the group-send sub-menu rows.
     */
    private static String[] groupNames = { "我的好友", "我的戰隊" };

    // 清空菜单按钮
    private Component      clearSystemButton;
    private Component      clearPersonalButton;
    private Component      clearOutboxButton;
    private Component      clearAllMailButton;

    // 动态标签
    private static final RichTextItem systemMailLabel   = new RichTextItem("系統信箱");
    private static final RichTextItem personalMailLabel = new RichTextItem("個人信箱");

    // 软键命令
    private Command2        confirmButton;
    private Command2        backButton;

    private Image          iconSheet;
    /**
     * Group-send cost per group index; it is set only when icons are built.
     */
    private int[]          groupPrices;

    public static boolean  hasNewMail;

    // 构造：带参数时完整初始化（含图标）
    public MailMenuScreen(boolean buildIcons)
    {
        menuFlags = buildFlags();

        // With buildIcons false the constructor stops here, leaving every button, iconSheet and
        // groupPrices null. The sub-menus, sendGroupGift and packet handling all read these
        // fields.
        if (!buildIcons)
            return;

        // 群发费用
        groupPrices = new int[] { TextResources.getNumber(786), TextResources.getNumber(787) };
        // 折扣处理
        if (App.chessScreen.getOption(5) == 1)
        {
            // When option 5 is 1, each price drops to 80% with integer truncation: 150 gives 120,
            // and 13 gives 104 / 10 = 10.
            for (int i = 0; i < groupPrices.length; i++)
                groupPrices[i] = groupPrices[i] * 8 / 10;
        }
        iconSheet = Sprites.loadSheet(new int[] { 59 }, "comm.pak")[0];

        // All rows share this width and height, and the height follows the icon sheet.
        final int    width  = screenHeight - 2 * borderWidth - getSideWidth();
        final int    height = iconSheet.getHeight();
        Icon icon;

        // 创建菜单项
        icon = new Icon();
        // Each row gets its own Icon on the same sheet, which is cut into 5 frames; only the
        // chosen frame differs from row to row.
        icon.setSheet(iconSheet, 5);
        icon.setFrame(2);
        noticeButton = addMenuItem(icon, new RichTextItem("系統公告"), width, height);

        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(2);
        newsButton = addMenuItem(icon, new RichTextItem("蛙蛙閃報"), width, height);

        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(2);
        systemMailButton = addMenuItem(icon, systemMailLabel, width, height);

        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(0);
        personalMailButton = addMenuItem(icon, personalMailLabel, width, height);

        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(0);
        sendInfoButton = addMenuItem(icon, new RichTextItem("發送資訊"), width, height);

        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(0);
        outboxButton = addMenuItem(icon, new RichTextItem("發件箱"), width, height);

        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(3);
        groupSendButton = addMenuItem(icon, new RichTextItem("群發信息"), width, height);

        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(4);
        clearMailboxButton = addMenuItem(icon, new RichTextItem("清空信箱"), width, height);

        // 组装到面板
        setItems(0, new Component[] { noticeButton, newsButton, systemMailButton, personalMailButton, sendInfoButton, outboxButton, groupSendButton, clearMailboxButton });

        // 软键
        confirmButton = new Command2(null, "確定");
        backButton = new Command2(null, "返回");
        addButtons(confirmButton, backButton);

        setTitle(null, "我的信箱");

        // 最终布局完成
        finishLayout();
    }

    public boolean handleCommand(Object cmd, Component src)
    {
        // 交给父类优先处理
        if (super.handleCommand(cmd, src))
            return true;

        // 确定：等价于触发当前焦点项
        if (cmd == confirmButton)
        {
            // Confirm re-enters handleCommand with the focused row as the command, so confirm on a
            // row runs the same branch as choosing that row.
            handleCommand(getFocused(), src);

            return true;
        }

        // 返回
        if (cmd == backButton)
        {
            // Back replaces this menu with a new MainMenuScreen.
            App.showScreen(new MainMenuScreen());

            return true;
        }

        // ====== 主菜单项处理 ======

        // 系统公告
        if (cmd == noticeButton)
        {
            StatusBar.show("正在獲取系統公告");
            {
                MessageService.request(1, 1, 50);
            }

            return true;
        }

        // 蛙蛙闪报
        if (cmd == newsButton)
        {
            NewsScreen scr = new NewsScreen();
            scr.setListener(this);
            App.showScreen(scr);

            return true;
        }

        // 系统信箱
        if (cmd == systemMailButton)
        {
            StatusBar.show("正在獲取系統信箱");
            {
                // The system box is requested by its server-sent id, so loadMailCounts must have
                // run first or mailCounts is null.
                MessageService.request(mailCounts[0], 1, 100);
            }

            return true;
        }

        // 个人信箱
        if (cmd == personalMailButton)
        {
            StatusBar.show("正在獲取個人信箱");
            {
                MessageService.request(mailCounts[1], 1, 100);
            }

            return true;
        }

        // 发件箱
        if (cmd == outboxButton)
        {
            // Opening the outbox and clearing it alone both require hasCoins(1). On failure the
            // command is consumed and no request is sent.
            if (!App.getProfile().hasCoins(1))
                return true;

            StatusBar.show("正在獲取發件箱");
            {
                // The outbox is requested with the literal id 4 rather than a value from
                // mailCounts.
                MessageService.request(4, 1, 20);
            }

            return true;
        }

        // 发送资讯
        if (cmd == sendInfoButton)
        {
            showMessage("發送資訊", 0);

            return true;
        }

        // 群发信息菜单
        if (cmd == groupSendButton)
        {
            showGroupSendMenu();

            return true;
        }

        // 群发：好友
        if (cmd == friendsButton)
        {
            sendGroupGift(0);

            return true;
        }

        // 群发：团队（戰隊）
        if (cmd == teamButton)
        {
            sendGroupGift(1);

            return true;
        }

        // 清空信箱（进入子菜单）
        if (cmd == clearMailboxButton)
        {
            showClearMenu();

            return true;
        }

        // 清空子菜单项：先弹出确认框
        if (cmd == clearSystemButton || cmd == clearPersonalButton || cmd == clearOutboxButton || cmd == clearAllMailButton)
        {
            // 弹一个确认框
            final Alert2 alert = new Alert2("提示", this, new Object[] { cmd });
            alert.setMessage("是否清空郵箱?");
            alert.setNextScreen(App.getCurrentScreen());
            App.showScreen(alert);

            return true;
        }

        // 通过确认后，真正执行清空动作
        if (cmd instanceof Object[])
        {
            // Only element 0 is read, and it is compared by identity with the rows most recently
            // built by showClearMenu.
            final Object   tag    = ((Object[]) cmd)[0];

            if (tag == clearSystemButton)
            {
                // 清系统信箱
                MessageService.clear(mailCounts[0]);
            }
            else if (tag == clearPersonalButton)
            {
                // 清个人信箱
                MessageService.clear(mailCounts[1]);
            }
            else if (tag == clearOutboxButton)
            {
                // 清发件箱
                if (!App.getProfile().hasCoins(1))
                    return true;

                MessageService.clear(4);
            }
            else if (tag == clearAllMailButton)
            {
                // 全清
                MessageService.clear(mailCounts[0]);
                // Clearing all boxes clears both server-sent ids and the outbox. Each branch is
                // followed by a single flush and a 1000-valued progress alert.
                MessageService.clear(mailCounts[1]);
                MessageService.clear(4);
            }

            // 提交清空请求
            MessageService.flush();

            // 显示清空中的进度
            Alert2.showProgress(1000, "正在清空...");

            return true;
        }

        // Commands that match no branch return false.
        return false;
    }

    /**
     * showClearMenu - 清空信箱菜单
     */
    public void showClearMenu()
    {
        // Needs iconSheet, so it works only on an instance built with buildIcons true. Each call
        // creates new rows and overwrites the four clear fields, which the identity checks in
        // handleCommand compare against.
        final String    PREFIX = "清空";
        final int       WIDTH = screenHeight - 2 * borderWidth - getSideWidth();
        final int       HEIGHT = iconSheet.getHeight();
        Icon            icon;

        // 条目：清空系统信箱
        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(4);
        clearSystemButton = addMenuItem(icon, new RichTextItem(PREFIX + "系統信箱"), WIDTH, HEIGHT);

        // 条目：清空个人信箱
        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(4);
        clearPersonalButton = addMenuItem(icon, new RichTextItem(PREFIX + "個人信箱"), WIDTH, HEIGHT);

        // 条目：清空发件箱
        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(4);
        clearOutboxButton = addMenuItem(icon, new RichTextItem(PREFIX + "發件箱"), WIDTH, HEIGHT);

        // 条目：清空所有
        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(4);
        clearAllMailButton = addMenuItem(icon, new RichTextItem(PREFIX + "所有信箱"), WIDTH, HEIGHT);

        // 清空信箱子菜单
        final ListScreen subMenu = new ListScreen();
        subMenu.addButtons(subMenu.getConfirmCommand(), subMenu.getBackCommand());
        subMenu.setTitle(null, "清空信箱");
        subMenu.setItems(0, new Component[] { clearSystemButton,
                clearPersonalButton, clearOutboxButton,
                clearAllMailButton });
        // This screen is the sub-menu's listener, item listener and command listener, so confirm
        // and row choices there arrive in this class's handleCommand.
        subMenu.setListener(this);
        subMenu.addListener(this);
        subMenu.setCommandListener(this);
        subMenu.menuFlags = buildFlags();

        App.showScreen(subMenu);
    }

    /**
     * sendGroupGift - 群发信息
     * groupIndex: 0=好友, 1=戰隊
     */
    private void sendGroupGift(int groupIndex)
    {
        // 查询对应群发费用
        final int GROUP_COST = groupPrices[groupIndex];
        // 0 或负数代表不存在
        if (GROUP_COST <= 0)
        {
            // groupIndex must be 0 or 1 to index groupPrices; a price of 0 or less stops here with
            // an alert.
            Alert2.showAlert("無群發價格!");
            return;
        }

        // 团队群发需要先有戰隊
        if (groupIndex == 1 && App.chessScreen.getOption(23) == 0)
        {
            Alert2.showAlert("你還沒有加入任何站隊!");
            return;
        }

        // 构造提示文本
        final StringBuffer msg = new StringBuffer(128);
        // 只取“群發組：”部分
        msg.append("請選擇群發組：".substring(3));
        // Together with the prefix sliced from the line above, friends with a cost of 120 produce
        // 群發組：我的好友, a newline, then 群發費用:120蛙幣.
        msg.append(groupNames[groupIndex]);
        msg.append('\n');
        // “群發信息”的前两个字“群發”
        msg.append("群發信息".substring(0, 2));
        msg.append("費用");
        msg.append(":");
        msg.append(GROUP_COST);
        msg.append("蛙幣");

        // 打开输入框（type: 1=好友，3=戰隊）
        TextInput.openInput(groupIndex == 0 ? 1 : 3, msg.toString(), GROUP_COST);
    }

    /**
     * showGroupSendMenu - 群发信息菜单
     */
    public void showGroupSendMenu()
    {
        // Like showClearMenu, this needs iconSheet and rebuilds friendsButton and teamButton on
        // each call, so the identity checks match the rows now shown.
        final int    WIDTH  = screenHeight - 2 * borderWidth - getSideWidth();
        final int    HEIGHT = iconSheet.getHeight();
        Icon icon;

        // 群发：好友
        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(3);
        friendsButton = addMenuItem(icon, new RichTextItem(groupNames[0]), WIDTH, HEIGHT);

        // 群发：戦隊
        icon = new Icon();
        icon.setSheet(iconSheet, 5);
        icon.setFrame(3);
        teamButton = addMenuItem(icon, new RichTextItem(groupNames[1]), WIDTH, HEIGHT);

        // 群发子菜单
        final ListScreen subMenu = new ListScreen();
        subMenu.addButtons(subMenu.getConfirmCommand(), subMenu.getBackCommand());
        subMenu.setTitle(null, "群發信息");
        subMenu.setItems(0, new Component[] { friendsButton, teamButton });
        subMenu.setListener(this);
        subMenu.addListener(this);
        subMenu.setCommandListener(this);
        subMenu.menuFlags = buildFlags();

        App.showScreen(subMenu);
    }

    // -------- 静态：统计信息并更新标签及未读红点 --------
    public static void loadMailCounts(int withTitleFlag, DataReader src)
    {
        // Reads a one-byte box count, then for each box an int id, a total, an unread count and a
        // capacity, in that order. The labels read entries 0 and 1, so fewer than two boxes throws
        // ArrayIndexOutOfBoundsException. Example: unread 3, total 20 and capacity 20 give
        // 系統信箱(3/20)[滿].
        final int TYPE_COUNT = src.readUnsignedByte();
        mailCounts = new int[TYPE_COUNT];
        final int[] unreadCount    = new int[TYPE_COUNT];
        final int[] totalCount     = new int[TYPE_COUNT];
        final int[] capacityLimit  = new int[TYPE_COUNT];

        for (int i = 0; i < TYPE_COUNT; i++)
        {
            mailCounts[i] = src.readInt();
            totalCount[i] = src.readUnsignedByte();
            unreadCount[i] = src.readUnsignedByte();
            capacityLimit[i] = src.readUnsignedByte();
        }

        // 更新两个动态标签
        systemMailLabel.setText("系統信箱" + "(" + unreadCount[0] + "/" + totalCount[0] + ")" + (totalCount[0] >= capacityLimit[0] ? "[滿]" : ""));
        personalMailLabel.setText("個人信箱" + "(" + unreadCount[1] + "/" + totalCount[1] + ")" + (totalCount[1] >= capacityLimit[1] ? "[滿]" : ""));

        // "信箱满提示" 标志：任一信箱已满
        boolean showEmptyTips = false;
        // The full badge turns on when any box, not only the first two, has a total at or above
        // its capacity; a capacity of 0 always counts as full.
        for (int i = 0; i < capacityLimit.length; i++)
        {
            if (capacityLimit[i] <= totalCount[i])
            {
                showEmptyTips = true;
                break;
            }
        }

        App.mailFullBadge.visible = showEmptyTips;

        // The unread dot counts all boxes: unread counts of 3 and 2 give unreadTotal 5 and a
        // visible badge.
        int totalUnread = 0;
        for (int i = 0; i < unreadCount.length; i++)
        {
            totalUnread += unreadCount[i];
        }

        // 未读数量与红点提示
        App.unreadTotal = totalUnread;
        App.badge.visible = totalUnread > 0;
    }

    // -------- 网络包处理入口 --------
    public boolean handleServerPacket(int cmd, DataReader src)
    {
        // 预生成两张通用图标
        final Icon defaultIcon = new Icon();
        // Both icons are built for every packet, including packets handed on to the base class.
        defaultIcon.setSheet(iconSheet, 5);
        defaultIcon.setFrame(0);

        final Icon selectedIcon = new Icon();
        selectedIcon.setSheet(iconSheet, 5);
        selectedIcon.setFrame(1);

        switch (cmd)
        {
            // 系统公告列表
            case 262403:
                final MailListScreen notices = new MailListScreen("系統公告", 1);
                final Icon           mailIcon = new Icon();
                mailIcon.setSheet(iconSheet, 5);
                mailIcon.setFrame(2);
                notices.init(cmd, src, mailIcon);
                notices.setListener(this);
                App.showScreen(notices);

                return true;

            // 读取系统 / 个人 / 发件箱 的列表
            case 262402:
                MailListScreen mailList;
                // The box is inferred from the row focused when the reply arrives; any focus other
                // than the system or personal row is titled as the outbox.
                if (getFocused() == systemMailButton)
                    mailList = new MailListScreen("系統信箱", 2);
                else if (getFocused() == personalMailButton)
                    mailList = new MailListScreen("個人信箱", 3);
                else
                    mailList = new MailListScreen("發件箱", 4);

                mailList.init(cmd, src, defaultIcon, selectedIcon);
                mailList.setListener(this);
                App.showScreen(mailList);

                return true;

            // 服务端回执：各类箱子数量与容量
            case 262407:
                // The packet code is passed in as withTitleFlag.
                loadMailCounts(cmd, src);

                return true;
        }

        // 其他交给基类
        return super.handleServerPacket(cmd, src);
    }

    // -------- 静态：打开“发送资讯”输入 --------
    public static void showMessage(String placeholder, int type)
    {
        // Static pass-through to TextInput, which needs no instance state.
        TextInput.showText(placeholder, type);
    }
}
