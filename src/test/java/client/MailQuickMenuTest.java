package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.HomeScreen;
import unnamed.MessageScreen;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.Widget;

/**
 * The quick menu (key 0): mails that arrive while the user is on HomeScreen raise the unread count; the menu's
 * first entry shows the newest unread mail (sendEmpty), the mail's own 下一條 the other one, and then the count is 0.
 */
public class MailQuickMenuTest {

    private Process server;
    private SubscribedCarrier carrier;
    private MailPeer peer;

    @After
    public void stopStandIns() throws Exception {
        if (peer != null) {
            peer.close();
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void quickMenuShowsTheNextUnreadMail() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85261230002",
                "--hall", "106,103,114,116");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);
        Thread.sleep(1000);
        int before = AppController.unreadCount;

        peer = new MailPeer("85261230002");
        peer.send(new MailPeer.Packet(0x04020D).s32(100001).u8(1).str("今晚有空嗎").u8(1));
        assertEquals("sent", 0, peer.result(0x04020D));
        peer.send(new MailPeer.Packet(0x04020D).s32(100001).u8(1).str("不然明天也行").u8(1));
        assertEquals("sent", 0, peer.result(0x04020D));
        long end = System.currentTimeMillis() + 5000;
        while (AppController.unreadCount < before + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the new mails count", before + 2, AppController.unreadCount);

        Widget top = ScreenHost.getTopScreen();
        for (int tries = 0; tries < 3 && !(top.getTopPopup() instanceof PopupMenu); tries++) {
            Phone.press('0');
        }
        assertTrue("the quick menu", top.getTopPopup() instanceof PopupMenu);
        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        assertEquals("不然明天也行", MailBoxTest.field(MessageScreen.class, mail, "sender"));
        assertEquals(1, AppController.unreadCount);

        // the mail's menu: 下一條 (after reply, forward and delete) shows the other one in the same screen
        MailReplyTest.menu(mail, 3);
        end = System.currentTimeMillis() + 5000;
        while (AppController.unreadCount > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertTrue(ScreenHost.getTopScreen() == mail);
        assertEquals("今晚有空嗎", MailBoxTest.field(MessageScreen.class, mail, "sender"));
        assertEquals(0, AppController.unreadCount);
    }
}
