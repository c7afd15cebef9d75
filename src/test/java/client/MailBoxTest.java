package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.HomeScreen;
import unnamed.MailListener;
import unnamed.MailMenu;
import unnamed.MessageScreen;
import unnamed.RichTextLabel;
import unnamed.ScreenHost;

/**
 * The mailbox from HomeScreen's cell 106: another user's two mails arrive in the personal box, the stats show them
 * unread, the box lists them and reading one shows its text and takes it off the unread count; the mail's menu
 * deletes it (0x040108), and 清空信箱 empties the personal box (0x040109), as the stats then show.
 */
public class MailBoxTest {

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

    static Object field(Class type, Object of, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    @Test
    public void readAMailFromThePersonalBox() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85261230002",
                "--hall", "106,103,114,116");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);

        peer = new MailPeer("85261230002");
        peer.send(new MailPeer.Packet(0x04020D).s32(100001).u8(1).str("明天見").u8(1));
        assertEquals("sent", 0, peer.result(0x04020D));
        peer.send(new MailPeer.Packet(0x04020D).s32(100001).u8(1).str("週末一起打麻將？").u8(1));
        assertEquals("sent", 0, peer.result(0x04020D));

        Phone.press(Phone.FIRE);
        Phone.waitFor(MailMenu.class, 10000);
        assertEquals("two unread mails", 2, AppController.unreadCount);
        RichTextLabel title = (RichTextLabel) field(MailMenu.class, null, "personalMailTitle");
        assertEquals("個人信箱(2/2)", title.getFirstLine());

        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        MailListener box = (MailListener) Phone.waitFor(MailListener.class, 10000);
        assertEquals(2, ((int[]) field(MailListener.class, box, "ids")).length);
        assertEquals(1, ((int[]) field(MailListener.class, box, "states"))[0]);

        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        assertEquals("週末一起打麻將？", field(MessageScreen.class, mail, "sender"));
        assertEquals("read: one unread mail left", 1, AppController.unreadCount);
        assertEquals(2, ((int[]) field(MailListener.class, box, "states"))[0]);
        assertTrue(ScreenHost.getTopScreen() == mail);

        // delete it: the mail's menu, its delete entry, the confirmation; the box lists the other one
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.pick(mail, field(MessageScreen.class, mail, "deleteButton"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(MailListener.class, 5000);
        assertEquals(1, ((int[]) field(MailListener.class, box, "ids")).length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MailMenu.class, 5000);
        waitForTitle(title, "個人信箱(1/1)");

        // empty the personal box: 清空信箱 (the last entry), its second entry, the confirmation
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u662f\u5426\u6e05\u7a7a\u90f5\u7bb1?", 3000);
        Phone.press(Phone.LEFT_SOFT);
        waitForTitle(title, "個人信箱(0/0)");
    }

    private static void waitForTitle(RichTextLabel title, String text) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!text.equals(title.getFirstLine()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(text, title.getFirstLine());
    }
}
