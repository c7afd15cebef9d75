package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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

    private static ByteArrayOutputStream bytes;

    private static DataOutputStream body() {
        bytes = new ByteArrayOutputStream();
        return new DataOutputStream(bytes);
    }

    private static ByteReader reader() {
        return new ByteReader(bytes.toByteArray());
    }

    /** The stats packet's body: per box its id, total, unread and limit. */
    private static ByteReader stats(int[][] boxes) throws Exception {
        DataOutputStream d = body();
        d.writeShort(boxes.length);
        for (int i = 0; i < boxes.length; i++) {
            d.writeByte(boxes[i][0]);
            d.writeShort(boxes[i][1]);
            d.writeShort(boxes[i][2]);
            d.writeShort(boxes[i][3]);
        }
        return reader();
    }

    private static String title(String name) throws Exception {
        return ((RichTextLabel) MailBoxTest.field(MailMenu.class, null, name)).getFirstLine();
    }

    @Test
    public void statsNameTheBoxesAndCountTheUnread() throws Exception {
        MailMenu.applyMailStats(0x040107, stats(new int[][] {{2, 10, 3, 50}, {3, 4, 2, 50}}));
        assertEquals("系統信箱(3/10)", title("systemMailTitle"));
        assertEquals("個人信箱(2/4)", title("personalMailTitle"));
        assertArrayEquals("the boxes' ids, which the box requests send", new int[] {2, 3},
                (int[]) MailBoxTest.field(MailMenu.class, null, "unreadCounts"));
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
        DataOutputStream d = body();
        d.writeByte(0xFF);
        d.writeShort(-1);
        PacketHandler.handleMailboxStatus(0x04010C, reader());
        assertEquals(1, AppController.unreadCount);
        assertFalse(AppController.toolbarMiddle.visible);
        d = body();
        d.writeByte(0);
        d.writeShort(0);
        PacketHandler.handleMailboxStatus(0x04010C, reader());
        assertEquals(0, AppController.unreadCount);
        assertFalse(AppController.toolbarLeft.visible);
        // 0x04020C: a new mail counts one more
        d = body();
        d.writeInt(7);
        d.writeByte(3);
        d.writeInt(100002);
        d.writeShort(0);
        FlashPublishTest.writeStr(d, "hi");
        d.writeInt(0);
        d.writeByte(0);
        d.writeByte(0);
        PacketHandler.handleNewMessage(0x04020C, reader());
        assertEquals(1, AppController.unreadCount);
        assertTrue(AppController.toolbarLeft.visible);
    }

    /** A box list of three mails (ids 11, 12, 13) as 0x040102 brings it. */
    private static MailListener box() throws Exception {
        DataOutputStream d = body();
        d.writeShort(3);
        for (int i = 1; i <= 3; i++) {
            d.writeInt(10 + i);
            d.writeInt(100000 + i);
            d.writeByte(0);
            d.writeByte(1);
            d.writeShort(1);
            d.writeByte(0);
            FlashPublishTest.writeStr(d, "t" + i);
            FlashPublishTest.writeStr(d, "title" + i);
            FlashPublishTest.writeStr(d, "nick" + i);
            d.writeShort(0);
        }
        d.writeByte(3);
        MailListener list = new MailListener("", 3);
        list.readItemsWithSources(0x040102, reader(), new AnimatedImage(), new AnimatedImage());
        return list;
    }

    @Test
    public void aDeletedMailLeavesEveryColumn() throws Exception {
        MailListener list = box();
        list.removeOrUpdateItem(12, 0, 0);
        assertArrayEquals(new int[] {11, 13}, (int[]) MailBoxTest.field(MailListener.class, list, "ids"));
        assertArrayEquals(new int[] {100001, 100003}, (int[]) MailBoxTest.field(MailListener.class, list, "levels"));
        assertArrayEquals(new String[] {"title1", "title3"}, (String[]) MailBoxTest.field(MailListener.class, list, "labels"));
        assertArrayEquals(new String[] {"nick1", "nick3"}, (String[]) MailBoxTest.field(MailListener.class, list, "extras"));
        assertEquals(2, list.getItems().length);
        // an id not in the list changes nothing
        list.removeOrUpdateItem(99, 0, 0);
        assertEquals(2, list.getItems().length);
    }

    /** The entries of the menu that a mail of this box (mode), state, sender (flags) and code offers. */
    private static String menu(int mode, int state, int flags, int code) throws Exception {
        MessageScreen mail = new MessageScreen("", mode, 7, state, flags, code);
        mail.dispatchCommand(MailBoxTest.field(MessageScreen.class, mail, "menu"), null);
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
        assertArrayEquals(new int[] {1, 1, 2}, (int[]) MailBoxTest.field(MailListener.class, list, "states"));
        assertEquals(3, list.getItems().length);
    }
}
