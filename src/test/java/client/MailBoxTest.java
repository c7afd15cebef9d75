package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.MailListener;
import unnamed.MailMenu;
import unnamed.MessageScreen;
import unnamed.RichTextLabel;
import unnamed.ScreenHost;
import unnamed.Widget;

/**
 * The mailbox from HomeScreen's cell 106: another user's two mails arrive in the personal box, the stats show them
 * unread, the box lists them and reading one shows its text and takes it off the unread count; the mail's menu
 * deletes it (0x040108), and 清空信箱 empties the personal box (0x040109), as the stats then show.
 */
public class MailBoxTest {

    /** The mail tests' other user (uid 100002). */
    static final String PEER = "85261230002";

    @Rule
    public final LoginPath path = new LoginPath();

    /** The mail tests' start: A on HomeScreen with the mailbox's cell (106) first, PEER logged in beside it. */
    static SocialPeer toHome(LoginPath path) throws Exception {
        path.login(1, "--user", LoginPath.A, "--user", PEER, "--hall", "106,103,114,116");
        return path.peer(PEER);
    }

    /** The peer mails A (MessageDialog's packet 0x04020D to uid 100001) and the server takes it. */
    static void mail(SocialPeer peer, String text) throws Exception {
        peer.send(SocialPeer.packet(0x04020D).s32(100001).u8(1).str(text).u8(1));
        assertEquals("sent", 0, peer.result(0x04020D));
    }

    /** Opens the mailbox from HomeScreen (its first cell, FIRE). */
    static MailMenu openMailbox() throws Exception {
        Phone.press(Phone.FIRE);
        return (MailMenu) Phone.waitFor(MailMenu.class, 10000);
    }

    /** Chooses the entry n below the focus (DOWN, FIRE); the mailbox: 1 flash, 2 system box, 3 personal box, 4 send, 6 group. */
    static void entry(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Goes back (right soft key) until a screen of that type is on top. */
    static Widget back(Class screen) throws Exception {
        for (int tries = 0; tries < 4 && !screen.isInstance(ScreenHost.getTopScreen()); tries++) {
            Phone.press(Phone.RIGHT_SOFT);
            Thread.sleep(300);
        }
        return Phone.waitFor(screen, 100);
    }

    @Test
    public void readAMailFromThePersonalBox() throws Exception {
        SocialPeer peer = toHome(path);
        mail(peer, "明天見");
        mail(peer, "週末一起打麻將？");

        openMailbox();
        assertEquals("two unread mails", 2, AppController.unreadCount);
        RichTextLabel title = (RichTextLabel) MailSendTest.field(MailMenu.class, null, "personalMailTitle");
        assertEquals("個人信箱(2/2)", title.getFirstLine());

        entry(3);
        MailListener box = (MailListener) Phone.waitFor(MailListener.class, 10000);
        assertEquals(2, ((int[]) MailSendTest.field(MailListener.class, box, "ids")).length);
        assertEquals(1, ((int[]) MailSendTest.field(MailListener.class, box, "states"))[0]);

        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        assertEquals("週末一起打麻將？", MailSendTest.field(MessageScreen.class, mail, "sender"));
        assertEquals("read: one unread mail left", 1, AppController.unreadCount);
        assertEquals(2, ((int[]) MailSendTest.field(MailListener.class, box, "states"))[0]);
        assertTrue(ScreenHost.getTopScreen() == mail);

        // delete it: the mail's menu, its delete entry, the confirmation; the box lists the other one
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.pick(mail, MailSendTest.field(MessageScreen.class, mail, "deleteButton"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(MailListener.class, 5000);
        assertEquals(1, ((int[]) MailSendTest.field(MailListener.class, box, "ids")).length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MailMenu.class, 5000);
        LoginPath.until(3000, () -> "個人信箱(1/1)".equals(title.getFirstLine()));
        assertEquals("個人信箱(1/1)", title.getFirstLine());

        // empty the personal box: 清空信箱 (the last entry), its second entry, the confirmation
        entry(4);
        entry(1);
        SocialPath.waitForDialog("\u662f\u5426\u6e05\u7a7a\u90f5\u7bb1?", 3000);
        Phone.press(Phone.LEFT_SOFT);
        LoginPath.until(3000, () -> "個人信箱(0/0)".equals(title.getFirstLine()));
        assertEquals("個人信箱(0/0)", title.getFirstLine());
    }
}
