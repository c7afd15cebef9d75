package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.FlashMessagePage;
import unnamed.MailMenu;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * Flash messages (蛙蛙閃報): one the other user publishes shows in this client's FlashMessagePage; this client
 * publishes one from the server's dialog (action 106, MessageDialog.openBroadcast): below level 2 the client
 * refuses, at level 2 it costs the price of the stand-in's table (781) and the other client gets it.
 */
public class FlashPublishTest {

    @Rule
    public final LoginPath path = new LoginPath();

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

    @Test
    public void publishAndShowFlashMessages() throws Exception {
        SocialPeer peer = MailBoxTest.toHome(path);
        peer.send(SocialPeer.packet(0x040411).str("今晚八點比賽").s32(0).s32(0).s32(50).u8(1));
        assertEquals("published", 0, peer.result(0x040411));
        Thread.sleep(500);

        MailBoxTest.openMailbox();
        MailBoxTest.entry(1);
        FlashMessagePage page = (FlashMessagePage) Phone.waitFor(FlashMessagePage.class, 5000);
        assertTrue(texts(page), texts(page).indexOf("今晚八點比賽") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MailMenu.class, 3000);

        // the mistake: a level-1 player (the stand-in's profile) may not publish
        ServerDialogTest.action("發佈閃報?", "106", null);
        SettingsPersonalTest.typePhrase("明天見");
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
            SocialPeer.readStr(flash);
            SocialPeer.readStr(flash);
            last = SocialPeer.readStr(flash);
            flash.skip(1);
        }
        assertTrue(last, last.endsWith("明天見"));
        LoginPath.until(3000, () -> AppController.settings.getInt(0x15) != 500);
        assertEquals("the flash message's price is taken off", 450, AppController.settings.getInt(0x15));
    }
}
