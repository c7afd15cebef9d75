package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.ChatStyleScreen;
import unnamed.ScreenHost;
import unnamed.SubMenuScreen;
import unnamed.Widget;

/**
 * Chat styles (ChatStyleScreen, the popups of the chat's input): A picks black, a member's colour (the code's own
 * check asks a non-member to join), then blue, and the first emoticon; the line B receives carries both, and B
 * becomes A's recent contact.
 */
public class SocialChatStyleTest {

    private final LoginPath path = new LoginPath();

    @After
    public void stopStandIns() throws Exception {
        path.stop();
    }

    @Test
    public void aColourAndAnEmoticonGoWithTheLine() throws Exception {
        path.toHome();
        int b = path.peer.uid;
        path.peer.send(SocialPeer.packet(0x030105).s32(b).s32(100001).u8(0).s32(1).u8(1).str(""));
        assertNotNull(path.peer.next(0x000000, 3000));
        Phone.press(Phone.FIRE);
        Phone.waitFor(SubMenuScreen.class, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(ChatScreen.class, 3000);

        // the input's buttons: font, emoticons, colour, 火星文; the colour popup opens on black
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        waitForStyles();
        // the mistake: black is a member's colour
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u4ee5\u4e0a\u7684\u6703\u54e1\u624d\u80fd\u4f7f\u7528", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.LEFT_SOFT);
        waitForNoStyles();

        // the first emoticon (free)
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        waitForStyles();
        Phone.press(Phone.LEFT_SOFT);
        waitForNoStyles();

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        byte[] relayed = path.peer.next(0x040A14, 3000);
        assertNotNull("B receives A's line", relayed);
        String line = new String(relayed, "UTF-8");
        assertTrue(line, line.indexOf("fontColor=\"13500671\"") > 0);
        assertTrue(line, line.indexOf("#40") > 0);
        // B is now A's recent contact (the friend screen's third tab)
        assertEquals(1, unnamed.FriendPanel.instance.searchResultView.getItems().length);
        assertEquals(b, ((Widget) unnamed.FriendPanel.instance.searchResultView.getItems()[0].getObject(0)).getInt(0));
    }

    private static Widget styles() {
        Widget root = ScreenHost.getCurrentScreen();
        for (int i = 0; i < root.getPopupCount(); i++) {
            if (root.getPopup(i) instanceof ChatStyleScreen) {
                return root.getPopup(i);
            }
        }
        return null;
    }

    private static void waitForStyles() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (styles() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("a style popup", styles());
    }

    private static void waitForNoStyles() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (styles() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the style popup closed", styles() == null);
    }
}
