package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.MessageScreen;
import unnamed.ScreenHost;

/**
 * The quick menu (key 0): mails that arrive while the user is on HomeScreen raise the unread count; the menu's
 * first entry shows the newest unread mail (sendEmpty), the mail's own 下一條 the other one, and then the count is 0.
 */
public class MailQuickMenuTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** Waits for the mails to arrive (the unread count to reach unread), then opens the newest from the quick menu. */
    static MessageScreen openNewest(int unread) throws Exception {
        LoginPath.until(5000, () -> AppController.unreadCount >= unread);
        assertEquals("the new mails count", unread, AppController.unreadCount);
        QuickMenuTest.pick(0);
        return (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
    }

    @Test
    public void quickMenuShowsTheNextUnreadMail() throws Exception {
        SocialPeer peer = MailBoxTest.toHome(path);
        Thread.sleep(1000);
        int before = AppController.unreadCount;

        MailBoxTest.mail(peer, "今晚有空嗎");
        MailBoxTest.mail(peer, "不然明天也行");
        MessageScreen mail = openNewest(before + 2);
        assertEquals("不然明天也行", MailSendTest.field(MessageScreen.class, mail, "sender"));
        assertEquals(1, AppController.unreadCount);

        // the mail's menu: 下一條 (after reply, forward and delete) shows the other one in the same screen
        MailReplyTest.menu(mail, 3);
        LoginPath.until(5000, () -> AppController.unreadCount <= 0);
        Thread.sleep(300);
        assertTrue(ScreenHost.getTopScreen() == mail);
        assertEquals("今晚有空嗎", MailSendTest.field(MessageScreen.class, mail, "sender"));
        assertEquals(0, AppController.unreadCount);
    }
}
