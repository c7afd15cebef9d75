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
 * server's result for request 0 (the session ended), whose dialog (kind 4) logs in again. The dialogs come in through the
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
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(bytes);
        d.write(new byte[] {0, 0, 1, 0});
        FlashPublishTest.writeStr(d, null);
        FlashPublishTest.writeStr(d, "系統維護通知");
        d.writeByte(0);
        for (int i = 0; i < 3; i++) {
            FlashPublishTest.writeStr(d, null);
        }
        d.writeInt(0);
        FlashPublishTest.writeStr(d, null);
        FlashPublishTest.writeStr(d, null);
        unnamed.AppController.getConnection().inbox.addElement(new unnamed.ByteReader(bytes.toByteArray()));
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
}
