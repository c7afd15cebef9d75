package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.HomeScreen;
import unnamed.MailListener;
import unnamed.MailMenu;
import unnamed.MessageScreen;
import unnamed.RichTextLabel;
import unnamed.ScreenHost;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * 系統公告, the mailbox's first entry: the stand-in's notices are listed (MailListener mode 1) and one is read; a
 * notice has no menu (nothing to answer or delete). 系統信箱: a mail from the system is read as "系統消息".
 */
public class MailNoticeTest {

    private Process server;
    private SubscribedCarrier carrier;

    @After
    public void stopStandIns() throws Exception {
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void readASystemNotice() throws Exception {
        server = Phone.standInWith(new String[] {"GS_NOTICES", "停機維護\t本週三凌晨二時至四時停機維護。\n新春活動\t登入即送蛙幣。",
            "GS_SYSTEM_MAIL", "歡迎\t歡迎來到蛙園！"}, "gameserver.py", "--user", "85261234567", "--hall", "106,103,114,116");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);

        Phone.press(Phone.FIRE);
        Phone.waitFor(MailMenu.class, 10000);
        Phone.press(Phone.FIRE);
        MailListener notices = (MailListener) Phone.waitFor(MailListener.class, 10000);
        assertEquals(2, notices.getItems().length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        MessageScreen notice = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        String text = ((TextField2) notice.getChild(0)).getText();
        assertTrue(text, text.startsWith("登入即送蛙幣。\n"));
        assertEquals("no menu", null, notice.leftItem);

        // 系統信箱: the system's mail, unread, from "系統消息" (no user id)
        assertEquals(1, AppController.unreadCount);
        for (int tries = 0; tries < 4 && !(ScreenHost.getTopScreen() instanceof MailMenu); tries++) {
            Phone.press(Phone.RIGHT_SOFT);
            Thread.sleep(300);
        }
        MailMenu menu = (MailMenu) Phone.waitFor(MailMenu.class, 100);
        for (int tries = 0; tries < 4 && menu.getFocusIndex() != 2; tries++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        MailListener box = (MailListener) Phone.waitFor(MailListener.class, 10000);
        assertEquals(1, box.getItems().length);
        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);
        assertEquals("歡迎來到蛙園！", MailBoxTest.field(MessageScreen.class, mail, "sender"));
        Widget source = mail.getChild(0).getChild(0);
        assertEquals("來源：系統消息", ((RichTextLabel) source).getFirstLine());
        assertEquals(0, AppController.unreadCount);
    }
}
