package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.FlashMessagePage;
import unnamed.HomeScreen;
import unnamed.MailMenu;
import unnamed.MessageDialog;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * Flash messages (蛙蛙閃報): one the other user publishes shows in this client's FlashMessagePage; this client
 * publishes one from the server's dialog (action 106, MessageDialog.openBroadcast): below level 2 the client
 * refuses, at level 2 it costs the price of the stand-in's table (781) and the other client gets it.
 */
public class FlashPublishTest {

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

    /** The texts FlashMessagePage lists. */
    static String texts(FlashMessagePage page) {
        StringBuffer all = new StringBuffer();
        Widget[] items = page.getItems();
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].getChildCount(); j++) {
                if (items[i].getChild(j) instanceof TextField2) {
                    all.append(((TextField2) items[i].getChild(j)).getText()).append('|');
                }
            }
        }
        return all.toString();
    }

    /**
     * A server dialog 0x000001 of kind 3 (a DialogPanel whose OK runs the action named by its option bytes), put in
     * the connection's inbox as the socket reader puts what the server sends.
     */
    static void serverDialog(String text, String action, String extra) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {0, 0, 1});
        d.writeByte(3);
        writeStr(d, null);
        writeStr(d, text);
        d.writeByte(0);
        writeStr(d, null);
        writeStr(d, null);
        writeStr(d, action);
        d.writeInt(0);
        writeStr(d, extra);
        writeStr(d, null);
        AppController.getConnection().inbox.addElement(new ByteReader(bytes.toByteArray()));
    }

    static void writeStr(DataOutputStream d, String s) throws Exception {
        byte[] b = s == null ? new byte[0] : s.getBytes("UTF-8");
        d.writeShort(b.length);
        d.write(b);
    }

    @Test
    public void publishAndShowFlashMessages() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85261230002",
                "--hall", "106,103,114,116");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);
        peer = new MailPeer("85261230002");
        peer.send(new MailPeer.Packet(0x040411).str("今晚八點比賽").s32(0).s32(0).s32(50).u8(1));
        assertEquals("published", 0, peer.result(0x040411));
        Thread.sleep(500);

        Phone.press(Phone.FIRE);
        MailMenu mail = (MailMenu) Phone.waitFor(MailMenu.class, 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        FlashMessagePage page = (FlashMessagePage) Phone.waitFor(FlashMessagePage.class, 5000);
        assertTrue(texts(page), texts(page).indexOf("今晚八點比賽") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MailMenu.class, 3000);

        // the mistake: a level-1 player (the stand-in's profile) may not publish
        serverDialog("發佈閃報?", "106", null);
        ShopBuyTest.waitForConfirm("發佈閃報?", 5000);
        Phone.press(Phone.LEFT_SOFT);
        MessageDialog dialog = (MessageDialog) Phone.waitFor(MessageDialog.class, 5000);
        Phone.press(Phone.FIRE);
        Widget form = (Widget) MailSendTest.field(MessageDialog.class, dialog, "form");
        MailSendTest.typeInEditor((TextField2) MailSendTest.field(form.getClass(), form, "inputField"), "明天見");
        Phone.waitFor(MessageDialog.class, 5000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("您的級別不夠", 3000);
        Phone.press(Phone.RIGHT_SOFT);

        // a level-2 player (the stand-in keeps no levels: the test stands for one)
        AppController.settings.setInt(4, 2);
        Phone.press(Phone.LEFT_SOFT);
        peer.waitFor(0x010209);   // its own one, published above
        DataInputStream flash = peer.waitFor(0x010209);
        flash.readInt();
        int n = flash.readUnsignedShort();
        String last = null;
        for (int i = 0; i < n; i++) {
            flash.skip(9);
            MailPeer.readStr(flash);
            MailPeer.readStr(flash);
            last = MailPeer.readStr(flash);
            flash.skip(1);
        }
        assertTrue(last, last.endsWith("明天見"));
        long end = System.currentTimeMillis() + 3000;
        while (AppController.settings.getInt(0x15) == 500 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the flash message's price is taken off", 450, AppController.settings.getInt(0x15));
    }
}
