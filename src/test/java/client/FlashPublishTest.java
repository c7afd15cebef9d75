package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.FlashMessagePage;
import unnamed.HomeScreen;
import unnamed.ScreenHost;
import unnamed.ShopScreen;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * Flash messages (蛙蛙閃報): A, at level 2 (the stand-in's GS_LEVELS), publishes one from the operator's dialog (the
 * stand-in's GS_DIALOGS: action 106, MessageDialog.openBroadcast) at the price of the stand-in's table (781) and the
 * other client gets it; one the other user publishes shows in this client's FlashMessagePage, beside A's own that came
 * before it. (A level-1 player's refusal: ServerDialogTest.)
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
        path.env = new String[] {"GS_LEVELS", LoginPath.A + " 2", "GS_DIALOGS", "000001\t3\t發佈閃報?\t106\t"};
        SocialPeer peer = MailBoxTest.toHome(path);
        assertEquals("the login profile's level", 2, AppController.settings.getInt(4));
        SocialPath.waitForDialog("發佈閃報?", 10000);
        LoginPath.until(3000, () -> ShopScreen.lookupShopCode(781) > 0);
        ServerDialogTest.ok("發佈閃報?");
        SettingsPersonalTest.typePhrase("明天見");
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
        // the client's word on it (its text blank), then back to the home screen
        SocialPath.waitForDialog("", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.waitForNoPopup(ScreenHost.getTopScreen(), 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(HomeScreen.class, 3000);

        peer.send(SocialPeer.packet(0x040411).str("今晚八點比賽").s32(0).s32(0).s32(50).u8(1));
        assertEquals("published", 0, peer.result(0x040411));
        Thread.sleep(500);
        MailBoxTest.openMailbox();
        MailBoxTest.entry(1);
        FlashMessagePage page = (FlashMessagePage) Phone.waitFor(FlashMessagePage.class, 5000);
        assertTrue(texts(page), texts(page).indexOf("今晚八點比賽") >= 0);
        assertTrue("the earlier one is kept: " + texts(page), texts(page).indexOf("明天見") >= 0);
    }
}
