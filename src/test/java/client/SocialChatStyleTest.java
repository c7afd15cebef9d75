package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.ChatStyleScreen;
import unnamed.ScreenHost;
import unnamed.Widget;

/**
 * Chat styles (ChatStyleScreen, the popups of the chat's input): A picks black, a member's colour (the code's own
 * check asks a non-member to join), then blue, and the first emoticon; the line B receives carries both, and B
 * becomes A's recent contact.
 */
public class SocialChatStyleTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void aColourAndAnEmoticonGoWithTheLine() throws Exception {
        path.toHome();
        int b = path.peer.uid;
        SocialPath.friendList(path.peer);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(ChatScreen.class, 3000);

        // the input's buttons: font, emoticons, colour, 火星文; the colour popup opens on black
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        waitForStyles(true);
        // the mistake: black is a member's colour
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u4ee5\u4e0a\u7684\u6703\u54e1\u624d\u80fd\u4f7f\u7528", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.LEFT_SOFT);
        waitForStyles(false);

        // the first emoticon (free)
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        waitForStyles(true);
        Phone.press(Phone.LEFT_SOFT);
        waitForStyles(false);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        String line = SocialPath.heard(path.peer, "B receives A's line");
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

    /** Waits until a style popup is shown (or closed). */
    private static void waitForStyles(boolean shown) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while ((styles() != null) != shown && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(shown ? "a style popup" : "the style popup closed", (styles() != null) == shown);
    }
}
