package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnimatedImage;
import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.MailListener;
import unnamed.MailMenu;
import unnamed.MessageScreen;
import unnamed.PacketHandler;
import unnamed.PopupMenu;
import unnamed.RichTextLabel;
import unnamed.Widget;

/**
 * The rules the mailbox rests on: the stats (MailMenu.applyMailStats: the boxes' titles, "full", the unread count and
 * the toolbar's icons), the unread count kept by the server's pushes (0x04010C, 0x04020C), and the box list's rows
 * (MailListener.removeOrUpdateItem: a deleted mail leaves every column, a read one is updated in place), and the mail's
 * menu by its kind (MessageScreen: a user's mail, the system's, a mail sent, an invitation).
 */
public class MailRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor(unnamed.StartupScreen.class, 10000);
    }

    private static ByteReader reader(SocialPeer.Packet body) {
        return new ByteReader(body.toByteArray());
    }

    /** The stats packet's body: per box its id, total, unread and limit. */
    private static ByteReader stats(int[][] boxes) {
        SocialPeer.Packet d = new SocialPeer.Packet().s16(boxes.length);
        for (int i = 0; i < boxes.length; i++) {
            d.u8(boxes[i][0]).s16(boxes[i][1]).s16(boxes[i][2]).s16(boxes[i][3]);
        }
        return reader(d);
    }

    private static String title(String name) throws Exception {
        return ((RichTextLabel) MailSendTest.field(MailMenu.class, null, name)).getFirstLine();
    }

    @Test
    public void statsNameTheBoxesAndCountTheUnread() throws Exception {
        MailMenu.applyMailStats(0x040107, stats(new int[][] {{2, 10, 3, 50}, {3, 4, 2, 50}}));
        assertEquals("系統信箱(3/10)", title("systemMailTitle"));
        assertEquals("個人信箱(2/4)", title("personalMailTitle"));
        assertArrayEquals("the boxes' ids, which the box requests send", new int[] {2, 3},
                (int[]) MailSendTest.field(MailMenu.class, null, "unreadCounts"));
        assertEquals(5, AppController.unreadCount);
        assertTrue(AppController.toolbarLeft.visible);
        assertFalse(AppController.toolbarMiddle.visible);
    }

    @Test
    public void aBoxAtItsLimitIsFull() throws Exception {
        MailMenu.applyMailStats(0x040107, stats(new int[][] {{2, 0, 0, 50}, {3, 50, 0, 50}}));
        assertEquals("系統信箱(0/0)", title("systemMailTitle"));
        assertEquals("個人信箱(0/50)[滿]", title("personalMailTitle"));
        assertTrue(AppController.toolbarMiddle.visible);
        assertEquals(0, AppController.unreadCount);
        assertFalse(AppController.toolbarLeft.visible);
    }

    @Test
    public void pushesKeepTheUnreadCount() throws Exception {
        MailMenu.applyMailStats(0x040107, stats(new int[][] {{2, 1, 1, 50}, {3, 0, 0, 50}}));
        // 0x04010C: 0xFF and -1 keep what there is
        PacketHandler.handleMailboxStatus(0x04010C, reader(new SocialPeer.Packet().u8(0xFF).s16(-1)));
        assertEquals(1, AppController.unreadCount);
        assertFalse(AppController.toolbarMiddle.visible);
        PacketHandler.handleMailboxStatus(0x04010C, reader(new SocialPeer.Packet().u8(0).s16(0)));
        assertEquals(0, AppController.unreadCount);
        assertFalse(AppController.toolbarLeft.visible);
        // 0x04020C: a new mail counts one more
        PacketHandler.handleNewMessage(0x04020C,
                reader(new SocialPeer.Packet().s32(7).u8(3).s32(100002).s16(0).str("hi").s32(0).u8(0).u8(0)));
        assertEquals(1, AppController.unreadCount);
        assertTrue(AppController.toolbarLeft.visible);
    }

    /** A box list of three mails (ids 11, 12, 13) as 0x040102 brings it. */
    private static MailListener box() throws Exception {
        SocialPeer.Packet d = new SocialPeer.Packet().s16(3);
        for (int i = 1; i <= 3; i++) {
            d.s32(10 + i).s32(100000 + i).u8(0).u8(1).s16(1).u8(0).str("t" + i).str("title" + i).str("nick" + i).s16(0);
        }
        d.u8(3);
        MailListener list = new MailListener("", 3);
        list.readItemsWithSources(0x040102, reader(d), new AnimatedImage(), new AnimatedImage());
        return list;
    }

    @Test
    public void aDeletedMailLeavesEveryColumn() throws Exception {
        MailListener list = box();
        list.removeOrUpdateItem(12, 0, 0);
        assertArrayEquals(new int[] {11, 13}, (int[]) MailSendTest.field(MailListener.class, list, "ids"));
        assertArrayEquals(new int[] {100001, 100003}, (int[]) MailSendTest.field(MailListener.class, list, "levels"));
        assertArrayEquals(new String[] {"title1", "title3"}, (String[]) MailSendTest.field(MailListener.class, list, "labels"));
        assertArrayEquals(new String[] {"nick1", "nick3"}, (String[]) MailSendTest.field(MailListener.class, list, "extras"));
        assertEquals(2, list.getItems().length);
        // an id not in the list changes nothing
        list.removeOrUpdateItem(99, 0, 0);
        assertEquals(2, list.getItems().length);
    }

    /** The entries of the menu that a mail of this box (mode), state, sender (flags) and code offers. */
    private static String menu(int mode, int state, int flags, int code) throws Exception {
        MessageScreen mail = new MessageScreen("", mode, 7, state, flags, code);
        mail.dispatchCommand(MailSendTest.field(MessageScreen.class, mail, "menu"), null);
        Widget[] items = ((PopupMenu) mail.getTopPopup()).itemList.getItems();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            names.append(i > 0 ? "," : "").append(((RichTextLabel) items[i]).getFirstLine().replace(" ", ""));
        }
        return names.toString();
    }

    @Test
    public void aMailsMenuFollowsItsKind() throws Exception {
        AppController.unreadCount = 0;
        assertEquals("a user's mail", "回複,轉發,刪除", menu(3, 1, 100002, 1));
        assertEquals("the system's mail", "轉發,刪除", menu(2, 1, 0, 1));
        assertEquals("a mail sent", "轉發,刪除", menu(4, 1, 100002, 0));
        assertEquals("an invitation", "接受,拒絕,刪除,對方檔案", menu(3, 3, 100002, 1));
        assertEquals("an invitation answered (code 6)", "刪除,對方檔案", menu(3, 3, 100002, 6));
    }

    @Test
    public void aReadMailIsUpdatedInPlace() throws Exception {
        MailListener list = box();
        list.removeOrUpdateItem(13, 1, 2);
        assertArrayEquals(new int[] {1, 1, 2}, (int[]) MailSendTest.field(MailListener.class, list, "states"));
        assertEquals(3, list.getItems().length);
    }
}
