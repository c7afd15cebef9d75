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
import unnamed.TextField2;
import unnamed.Widget;

/**
 * 系統公告, the mailbox's first entry: the stand-in's notices are listed (MailListener mode 1) and one is read; a
 * notice has no menu (nothing to answer or delete). 系統信箱: a mail from the system is read as "系統消息".
 */
public class MailNoticeTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void readASystemNotice() throws Exception {
        path.env = new String[] {"GS_NOTICES", "停機維護\t本週三凌晨二時至四時停機維護。\n新春活動\t登入即送蛙幣。",
            "GS_SYSTEM_MAIL", "歡迎\t歡迎來到蛙園！"};
        path.login(1, "--user", LoginPath.A, "--hall", "106,103,114,116");

        MailBoxTest.openMailbox();
        MailBoxTest.entry(0);
        MailListener notices = (MailListener) Phone.waitFor(MailListener.class, 10000);
        assertEquals(2, notices.getItems().length);
        MailBoxTest.entry(1);
        MessageScreen notice = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        String text = ((TextField2) notice.getChild(0)).getText();
        assertTrue(text, text.startsWith("登入即送蛙幣。\n"));
        assertEquals("no menu", null, notice.leftItem);

        // 系統信箱: the system's mail, unread, from "系統消息" (no user id)
        assertEquals(1, AppController.unreadCount);
        MailMenu menu = (MailMenu) MailBoxTest.back(MailMenu.class);
        for (int tries = 0; tries < 4 && menu.getFocusIndex() != 2; tries++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        MailListener box = (MailListener) Phone.waitFor(MailListener.class, 10000);
        assertEquals(1, box.getItems().length);
        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        assertEquals("歡迎來到蛙園！", MailSendTest.field(MessageScreen.class, mail, "sender"));
        Widget source = mail.getChild(0).getChild(0);
        assertEquals("來源：系統消息", ((RichTextLabel) source).getFirstLine());
        assertEquals(0, AppController.unreadCount);
    }
}
