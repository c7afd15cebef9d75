package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChatScreen;
import unnamed.ChoiceList;
import unnamed.GroupManager;
import unnamed.HomeScreen;
import unnamed.MessageScreen;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.SubMenuScreen;
import unnamed.Widget;

/**
 * A member's group jobs (GroupManager in the friend screen's second tab): B creates a group and invites A (B's own
 * packets, from the second client); A takes the invitation from its mail (the quick menu's newest unread mail, which
 * offers 接受/拒絕, and 接受: 0x04010D); A lists the members (op 5), tries to whisper to itself (the code's own check),
 * chats in the group (ChatScreen type 4) with B both ways, and quits the group (op 6): refused once (B removed A:
 * the result's message, no reload), then done (B invited A again), and the result reloads A's groups.
 */
public class SocialGroupTest {

    private final LoginPath path = new LoginPath();

    @After
    public void stopStandIns() throws Exception {
        path.stop();
    }

    @Test
    public void membersGroupChatAndQuit() throws Exception {
        path.toHome();
        int a = 100001;
        int b = path.peer.uid;
        path.peer.send(SocialPeer.packet(0x030204).u8(1).s32(0).str("蛙友群").s16(1).str("簡介").str("公告"));
        byte[] created = path.peer.next(0x030205, 3000);
        assertEquals(0, created[3]);
        int group = 5001;
        path.peer.send(SocialPeer.packet(0x030202).u8(9).s32(group).s32(a).str("").u8(1));
        assertEquals(0, path.peer.next(0x030205, 3000)[3]);
        accept(b);
        Phone.waitFor(HomeScreen.class, 3000);

        // B is A's friend too, so the friend list's tab shows no message over the screen
        path.peer.send(SocialPeer.packet(0x030105).s32(b).s32(a).u8(0).s32(1).u8(1).str(""));
        assertNotNull(path.peer.next(0x000000, 3000));
        Phone.press(Phone.FIRE);
        SubMenuScreen friends = (SubMenuScreen) Phone.waitFor(SubMenuScreen.class, 5000);
        Phone.press(Phone.RIGHT);
        GroupManager groups = (GroupManager) friends.getItem(1);
        long end = System.currentTimeMillis() + 5000;
        while (groups.getItems().length < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(groups, friends.getSelectedItem());
        assertEquals("the two entries and B's group", 3, groups.getItems().length);

        // the members: the group's popup (right soft key), its members entry
        focus(groups, 2);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(groups, SocialPath.field(groups, "demoteItem"));
        end = System.currentTimeMillis() + 3000;
        while (groups.getItems().length < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        ChoiceList members = (ChoiceList) groups.getItems()[3];
        assertEquals(2, members.getItems().length);
        assertEquals(b, members.getItems()[0].getInt(0));

        // the mistake: whisper to oneself from the member list (its second row)
        focus(groups, 3);
        Phone.press(Phone.DOWN);
        assertEquals(1, members.getFocusIndex());
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u4e0d\u80fd\u5c0d\u81ea\u5df1", 3000);
        end = System.currentTimeMillis() + 4000;
        while (friends.getTopPopup() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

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
        end = System.currentTimeMillis() + 3000;
        while (lines.getItems().length < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("A shows B's group line", 2, lines.getItems().length);

        // a refused quit (B has removed A meanwhile): the result's message shows and nothing reloads
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(SubMenuScreen.class, 3000);
        path.peer.send(SocialPeer.packet(0x030202).u8(8).s32(group).s32(a).str("").u8(1));
        assertEquals(0, path.peer.next(0x030205, 3000)[3]);
        quit(groups);
        SocialPath.waitForDialog("\u60a8\u4e0d\u662f\u8a72\u7fa4\u6210\u54e1", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the list as it was", 4, groups.getItems().length);

        // quit (B has invited A again): A's groups reload
        path.peer.send(SocialPeer.packet(0x030202).u8(9).s32(group).s32(a).str("").u8(1));
        assertEquals(0, path.peer.next(0x030205, 3000)[3]);
        accept(b);
        Phone.waitFor(SubMenuScreen.class, 3000);
        quit(groups);
        // (the result's message closes as the reloaded list comes: GroupManager.loadGroups closes pendingDialog)
        end = System.currentTimeMillis() + 3000;
        while (groups.getItems().length != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("A is in no group", 2, groups.getItems().length);
        path.peer.send(SocialPeer.packet(0x030202).u8(5).s32(group).s32(b).str("").u8(1));
        byte[] left = path.peer.next(0x030204, 3000);
        assertEquals("B alone in the group", 1, ((left[3] & 0xFF) << 8) | (left[4] & 0xFF));
    }

    /** A opens the new mail (the quick menu, key 0: its first entry), B's invitation, and accepts it (the mail's menu). */
    private static void accept(int b) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (AppController.unreadCount == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Widget top = ScreenHost.getTopScreen();
        for (int tries = 0; tries < 3 && !(top.getTopPopup() instanceof PopupMenu); tries++) {
            Phone.press('0');
        }
        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 5000);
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
        focus(groups, 2);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(groups, SocialPath.field(groups, "quitItem"));
        SocialPath.waitForDialog("\u78ba\u8a8d\u8981\u9000\u51fa", 3000);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** Moves the group list's focus to the row with UP and DOWN (an open member list takes them first). */
    static void focus(GroupManager groups, int row) throws Exception {
        for (int i = 0; i < 8 && groups.getFocusIndex() != row; i++) {
            Phone.press(groups.getFocusIndex() < row ? Phone.DOWN : Phone.UP);
        }
        assertEquals(row, groups.getFocusIndex());
    }
}
