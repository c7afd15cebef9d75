package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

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
 * among its options is the answer, sent to the server (0x01010E: the stand-in logs it). The dialogs come in through the
 * connection's inbox as the socket reader puts them (the stand-in has nothing that would send one).
 */
public class ServerDialogTest {

    private Process server;
    private SubscribedCarrier carrier;
    private Process wap;

    @After
    public void stopStandIns() throws Exception {
        if (wap != null) {
            wap.destroy();
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    static void ok(String text) throws Exception {
        ShopBuyTest.waitForConfirm(text, 5000);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void serverDialogActions() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--hall", "106,103,114,116");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);
        wap = Phone.standIn("wap.py");
        Thread.sleep(1000);

        // a plain message (kind 0)
        dialog(0, "系統維護通知", new byte[0], 0);
        ok("系統維護通知");

        FlashPublishTest.serverDialog("查看公告?", "107", null);
        ok("查看公告?");
        MailListener notices = (MailListener) Phone.waitFor(MailListener.class, 5000);
        assertTrue(notices.getBackComponent() instanceof MailMenu);

        FlashPublishTest.serverDialog("道具特價!", "105", null);
        ok("道具特價!");
        QuickMenuTest.waitForShop(3);

        FlashPublishTest.serverDialog("寵物商店", "104", null);
        ok("寵物商店");
        ChoiceList pets = (ChoiceList) Phone.waitFor(ChoiceList.class, 5000);
        assertEquals("the pet shop's panel", 101, pets.getInt(1));

        FlashPublishTest.serverDialog("第二頁", "201", "http://wap.portal-hk.example/page2.wml");
        ok("第二頁");
        WmlBrowser page = (WmlBrowser) Phone.waitFor(WmlBrowser.class, 5000);
        BrowserPath.waitForTitle(page, "Page two 1");
        String pageUrl = ((HttpConnectionImpl) ((XmlDocument) BrowserPath.field(page, "currentDeck")).data).getURL();
        assertEquals("http://wap.portal-hk.example/page2.wml", pageUrl);

        FlashPublishTest.serverDialog("我的檔案", "202", "27");
        ok("我的檔案");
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
        dialog(1, "1 加入 2 離開", new byte[] {1, 2}, 7);
        SocialPath.waitForDialog("1 加入", 5000);
        Phone.press(49);
        long until = System.currentTimeMillis() + 3000;
        while (log.indexOf("uid 100001 chose 1 in server dialog 7") < 0 && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(log.toString(), log.indexOf("uid 100001 chose 1 in server dialog 7") > 0);

        // the server's result for request 0 (the server ends the session): the dialog of kind 4 logs in again
        java.io.ByteArrayOutputStream end = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream e = new java.io.DataOutputStream(end);
        e.write(new byte[] {0, 0, 0, 0, 0, 0});
        e.writeInt(0);
        e.writeByte(1);
        FlashPublishTest.writeStr(e, "您的帳號已在別處登入");
        e.writeShort(-1);
        unnamed.AppController.getConnection().inbox.addElement(new unnamed.ByteReader(end.toByteArray()));
        ok("您的帳號已在別處登入");
        Phone.waitFor(HomeScreen.class, 20000);
        assertTrue(unnamed.AppController.loggedIn);
    }

    /** A server dialog (0x000001) of a kind, with its text, options (digits) and id, as the socket reader queues it. */
    private static void dialog(int kind, String text, byte[] options, int id) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(bytes);
        d.write(new byte[] {0, 0, 1, (byte) kind});
        FlashPublishTest.writeStr(d, null);
        FlashPublishTest.writeStr(d, text);
        d.writeByte(0);
        FlashPublishTest.writeStr(d, null);
        FlashPublishTest.writeStr(d, null);
        d.writeShort(options.length);
        d.write(options);
        d.writeInt(id);
        FlashPublishTest.writeStr(d, null);
        FlashPublishTest.writeStr(d, null);
        unnamed.AppController.getConnection().inbox.addElement(new unnamed.ByteReader(bytes.toByteArray()));
    }
}
