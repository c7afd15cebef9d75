package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.ChoiceList;
import unnamed.HomeScreen;
import unnamed.HttpConnectionImpl;
import unnamed.MailListener;
import unnamed.MailMenu;
import unnamed.ScreenHost;
import unnamed.WmlBrowser;
import unnamed.XmlDocument;

/**
 * The server's dialogs (0x000001, PacketHandler.showPromptDialog): a plain message shows its text; a dialog of kind 3
 * runs on OK the action its option names (AppController.dispatchCommand, DialogPanel type 1): 107 the mailbox with
 * the system notices, 105 the prop shop, 104 the pet shop, 201 a link and 202 a login link in the browser; and the
 * server's result for request 0 (the session ended), whose dialog (kind 4) logs in again; in a dialog of kind 1 a digit
 * among its options is the answer, sent to the server (0x01010E: the stand-in logs it); action 106 at level 1 (the
 * stand-in's for a user GS_LEVELS leaves out) brings the client's refusal. These dialogs come in through the
 * connection's inbox as the socket reader puts them; the operator's message (0x000004) and page (0x000006: a tip
 * AppController.openPage shows) come from the stand-in's GS_DIALOGS at login.
 */
public class ServerDialogTest {

    @Rule
    public final LoginPath path = new LoginPath();

    static void ok(String text) throws Exception {
        ShopBuyTest.waitForConfirm(text, 5000);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** Puts what the server sends (u24 type, body) in the connection's inbox, as the socket reader puts it. */
    static void queue(SocialPeer.Packet p) {
        AppController.getConnection().inbox.addElement(new ByteReader(p.toByteArray()));
    }

    /** A server dialog (0x000001) of a kind, with its text, options (digits, or kind 3's action), id and extra. */
    static void dialog(int kind, String text, String options, int id, String extra) {
        queue(SocialPeer.packet(0x000001).u8(kind).str(null).str(text).u8(0).str(null).str(null).str(options).s32(id)
                .str(extra).str(null));
    }

    /** A dialog of kind 3 (its OK runs the action, with its extra), answered OK. */
    static void action(String text, String action, String extra) throws Exception {
        dialog(3, text, action, 0, extra);
        ok(text);
    }

    @Test
    public void serverDialogActions() throws Exception {
        path.env = new String[] {"GS_DIALOGS", "000004\t今晚十時系統維護\n000006\t1\t\t新春活動開始了\n"};
        path.login(1, "--user", LoginPath.A, "--hall", "106,103,114,116");
        path.standIn("wap.py");
        ok("今晚十時系統維護");
        RechargePathsTest.waitForTip("新春活動開始了");

        // a plain message (kind 0)
        dialog(0, "系統維護通知", null, 0, null);
        ok("系統維護通知");

        action("查看公告?", "107", null);
        MailListener notices = (MailListener) Phone.waitFor(MailListener.class, 5000);
        assertTrue(notices.getBackComponent() instanceof MailMenu);

        action("道具特價!", "105", null);
        QuickMenuTest.waitForShop(3);

        action("寵物商店", "104", null);
        ChoiceList pets = (ChoiceList) Phone.waitFor(ChoiceList.class, 5000);
        assertEquals("the pet shop's panel", 101, pets.getInt(1));

        action("第二頁", "201", "http://wap.portal-hk.example/page2.wml");
        WmlBrowser page = (WmlBrowser) Phone.waitFor(WmlBrowser.class, 5000);
        BrowserPath.waitForTitle(page, "Page two 1");
        String pageUrl = ((HttpConnectionImpl) ((XmlDocument) BrowserPath.field(page, "currentDeck")).data).getURL();
        assertEquals("http://wap.portal-hk.example/page2.wml", pageUrl);

        action("我的檔案", "202", "27");
        WmlBrowser browser = (WmlBrowser) Phone.waitFor(WmlBrowser.class, 5000);
        BrowserPath.waitForTitle(browser, "WAP Home");
        String url = ((HttpConnectionImpl) ((XmlDocument) BrowserPath.field(browser, "currentDeck")).data).getURL();
        assertTrue(url, url.startsWith("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=27"));
        assertEquals(browser, ScreenHost.getTopScreen());

        // a choice (kind 1, options 1 and 2, dialog 7): the key 1 answers it
        final StringBuffer log = new StringBuffer();
        System.setErr(new java.io.PrintStream(System.err, true) {
            public void println(String line) {
                log.append(line).append('\n');
                super.println(line);
            }
        });
        dialog(1, "1 加入 2 離開", "\u0001\u0002", 7, null);
        SocialPath.waitForDialog("1 加入", 5000);
        Phone.press(49);
        LoginPath.until(3000, () -> log.indexOf("uid 100001 chose 1 in server dialog 7") >= 0);
        assertTrue(log.toString(), log.indexOf("uid 100001 chose 1 in server dialog 7") > 0);

        // the mistake: a level-1 player may not publish a flash message
        action("發佈閃報?", "106", null);
        SettingsPersonalTest.typePhrase("明天見");
        SocialPath.waitForDialog("您的級別不夠", 3000);
        Phone.press(Phone.RIGHT_SOFT);

        // the server's result for request 0 (the server ends the session): the dialog of kind 4 logs in again
        queue(SocialPeer.packet(0x000000).u8(0).s16(0).s32(0).u8(1).str("您的帳號已在別處登入").s16(-1));
        ok("您的帳號已在別處登入");
        Phone.waitFor(HomeScreen.class, 20000);
        assertTrue(AppController.loggedIn);
    }
}
