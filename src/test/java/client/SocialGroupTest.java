package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.ChoiceList;
import unnamed.GroupManager;
import unnamed.HomeScreen;
import unnamed.MessageScreen;
import unnamed.SubMenuScreen;

/**
 * A member's group jobs (GroupManager in the friend screen's second tab): B creates a group and invites A (B's own
 * packets, from the second client); A takes the invitation from its mail (the quick menu's newest unread mail, which
 * offers 接受/拒絕, and 接受: 0x04010D); A lists the members (op 5), tries to whisper to itself (the code's own check),
 * chats in the group (ChatScreen type 4) with B both ways, and quits the group (op 6): refused once (B removed A:
 * the result's message, no reload), then done (B invited A again), and the result reloads A's groups.
 */
public class SocialGroupTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void membersGroupChatAndQuit() throws Exception {
        path.toHome();
        int a = 100001;
        int b = path.peer.uid;
        SocialGroupJoinTest.create(path.peer);
        int group = 5001;
        change(path.peer, 9, group, a);
        accept(b);
        Phone.waitFor(HomeScreen.class, 3000);

        // B is A's friend too, so the friend list's tab shows no message over the screen
        path.peer.send(SocialPeer.packet(0x030105).s32(b).s32(a).u8(0).s32(1).u8(1).str(""));
        assertNotNull(path.peer.next(0x000000, 3000));
        SubMenuScreen friends = openGroups(3);
        GroupManager groups = (GroupManager) friends.getItem(1);
        assertEquals(groups, friends.getSelectedItem());
        assertEquals("the two entries and B's group", 3, groups.getItems().length);

        // the members: the group's popup (right soft key), its members entry
        ChoiceList members = members(groups);
        assertEquals(b, members.getItems()[0].getInt(0));

        // the mistake: whisper to oneself from the member list (its second row)
        focus(groups, 3);
        Phone.press(Phone.DOWN);
        assertEquals(1, members.getFocusIndex());
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u4e0d\u80fd\u5c0d\u81ea\u5df1", 3000);
        LoginPath.until(4000, () -> friends.getTopPopup() == null);

        // group chat (the group row's left key): A's line goes to B, B's line shows at A
        focus(groups, 2);
        Phone.press(Phone.LEFT_SOFT);
        ChatScreen chat = (ChatScreen) Phone.waitFor(ChatScreen.class, 3000);
        ChoiceList lines = (ChoiceList) SocialPath.field(chat, "panel");
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("大家好");
        Phone.press(Phone.LEFT_SOFT);
        byte[] relayed = path.peer.next(0x040A14, 3000);
        assertNotNull("B receives A's group line", relayed);
        assertTrue(new String(relayed, "UTF-8").indexOf("大家好") > 0);
        path.peer.send(SocialPeer.packet(0x040A14).s32(b).str("B").s32(1).s32(0).str(null).s16(0).str(null)
                .s32(group).u8(4).u8(0).str("歡迎").u8(0).str(null).s16(0));
        LoginPath.until(3000, () -> lines.getItems().length >= 2);
        assertEquals("A shows B's group line", 2, lines.getItems().length);

        // a refused quit (B has removed A meanwhile): the result's message shows and nothing reloads
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(SubMenuScreen.class, 3000);
        change(path.peer, 8, group, a);
        quit(groups);
        SocialPath.waitForDialog("\u60a8\u4e0d\u662f\u8a72\u7fa4\u6210\u54e1", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the list as it was", 4, groups.getItems().length);

        // quit (B has invited A again): A's groups reload
        change(path.peer, 9, group, a);
        accept(b);
        Phone.waitFor(SubMenuScreen.class, 3000);
        quit(groups);
        // (the result's message closes as the reloaded list comes: GroupManager.loadGroups closes pendingDialog)
        LoginPath.until(3000, () -> groups.getItems().length == 2);
        assertEquals("A is in no group", 2, groups.getItems().length);
        path.peer.send(SocialPeer.packet(0x030202).u8(5).s32(group).s32(b).str("").u8(1));
        byte[] left = path.peer.next(0x030204, 3000);
        assertEquals("B alone in the group", 1, ((left[3] & 0xFF) << 8) | (left[4] & 0xFF));
    }

    /** B's change to a group's members (GroupManager's 0x030202: op 9 invite, 8 remove), done (0x030205, status 0). */
    private static void change(SocialPeer b, int op, int group, int member) throws Exception {
        b.send(SocialPeer.packet(0x030202).u8(op).s32(group).s32(member).str("").u8(1));
        assertEquals(0, b.next(0x030205, 3000)[3]);
    }

    /** A opens the new mail (the quick menu, key 0: its first entry), B's invitation, and accepts it (the mail's menu). */
    private static void accept(int b) throws Exception {
        MessageScreen mail = MailQuickMenuTest.openNewest(1);
        assertEquals("an invitation", 3, SocialPath.field(mail, "state"));
        assertEquals("from B", b, SocialPath.field(mail, "flags"));
        MailReplyTest.menu(mail, 0);
        SocialPath.waitForDialog("正在發送中", 3000);
        assertEquals("answered", 6, SocialPath.field(mail, "code"));
        Thread.sleep(1200);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** The group row's popup (right soft key), its quit entry, the confirmation's OK key. */
    private static void quit(GroupManager groups) throws Exception {
        rowMenu(groups, 2, "quitItem");
        SocialPath.waitForDialog("\u78ba\u8a8d\u8981\u9000\u51fa", 3000);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** Opens the friend screen (HomeScreen's cell) on its group tab, and waits for the tab's rows and group kinds. */
    static SubMenuScreen openGroups(int rows) throws Exception {
        SubMenuScreen friends = SocialPath.friendList();
        Phone.press(Phone.RIGHT);
        GroupManager groups = (GroupManager) friends.getItem(1);
        LoginPath.until(5000, () -> GroupManager.categoryCodes != null && groups.getItems().length >= rows);
        return friends;
    }

    /** Picks the entry (GroupManager's field of that name) in the popup (right soft key) of the group list's row. */
    static void rowMenu(GroupManager groups, int row, String entry) throws Exception {
        focus(groups, row);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(groups, SocialPath.field(groups, entry));
    }

    /** Lists the members of the group in row 2 (its popup's members entry): two, in the list's fourth row. */
    static ChoiceList members(GroupManager groups) throws Exception {
        rowMenu(groups, 2, "demoteItem");
        waitForRows(groups, 4);
        ChoiceList members = (ChoiceList) groups.getItems()[3];
        assertEquals(2, members.getItems().length);
        return members;
    }

    static void waitForRows(GroupManager groups, int rows) throws Exception {
        LoginPath.until(3000, () -> groups.getItems().length == rows);
        assertEquals(rows, groups.getItems().length);
    }

    /** Moves the group list's focus to the row with UP and DOWN (an open member list takes them first). */
    static void focus(GroupManager groups, int row) throws Exception {
        for (int i = 0; i < 8 && groups.getFocusIndex() != row; i++) {
            Phone.press(groups.getFocusIndex() < row ? Phone.DOWN : Phone.UP);
        }
        assertEquals(row, groups.getFocusIndex());
    }
}
