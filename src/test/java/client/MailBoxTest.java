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
 * The mailbox from HomeScreen's cell 106: another user's mail arrives in the personal box, the stats show it unread,
 * the box lists it and reading it shows its text and clears the unread count.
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
        peer.send(new MailPeer.Packet(0x04020D).s32(100001).u8(1).str("週末一起打麻將？").u8(1));
        assertEquals("sent", 0, peer.result(0x04020D));

        Phone.press(Phone.FIRE);
        Phone.waitFor(MailMenu.class, 10000);
        assertEquals("one unread mail", 1, AppController.unreadCount);
        Object title = field(MailMenu.class, null, "personalMailTitle");
        assertEquals("個人信箱(1/1)", ((RichTextLabel) title).getFirstLine());

        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        MailListener box = (MailListener) Phone.waitFor(MailListener.class, 10000);
        assertEquals(1, ((int[]) field(MailListener.class, box, "ids")).length);
        assertEquals(1, ((int[]) field(MailListener.class, box, "states"))[0]);

        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        assertEquals("週末一起打麻將？", field(MessageScreen.class, mail, "sender"));
        assertEquals("read: no unread mail left", 0, AppController.unreadCount);
        assertEquals(2, ((int[]) field(MailListener.class, box, "states"))[0]);
        assertTrue(ScreenHost.getTopScreen() == mail);
    }
}
