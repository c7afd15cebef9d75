package client;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ScreenCanvas;
import unnamed.ScreenHost;
import unnamed.WmlBrowser;

/**
 * The page's form: the input field opens the phone's text box, what is typed goes out by GET ($(q) in a postfield)
 * and, after going back, the field's own value goes out by POST; a typed value with a space and an ampersand goes out
 * by GET whole.
 */
public class BrowserFormTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void formSendsByGetAndByPost() throws Exception {
        BrowserPath.toHome(path, "109");
        WmlBrowser browser = BrowserPath.open();
        // the third focus stop is the input "q": it opens a text box with the field's value
        BrowserPath.follow(3);
        TextBox box = (TextBox) waitForDisplay(TextBox.class);
        assertEquals("frog", box.getString());
        box.setString("toad");
        // the text box's OK command (the phone's soft key on a real device)
        browser.commandAction((Command) SocialPath.field(browser, "submitCommand"), box);
        waitForDisplay(ScreenCanvas.class);
        // the fourth stop: the anchor whose <go method="get"> sends q
        BrowserPath.follow(1);
        BrowserPath.waitForTitle(browser, "Search toad");
        BrowserPath.menu(0);
        BrowserPath.waitForTitle(browser, "WAP Home");
        // the fifth stop: <go method="post">, with the field's value from the page again
        BrowserPath.follow(5);
        BrowserPath.waitForTitle(browser, "Posted frog");
        // back home, a value with a space and an ampersand goes out by GET as it was typed
        BrowserPath.menu(0);
        BrowserPath.waitForTitle(browser, "WAP Home");
        BrowserPath.follow(3);
        box = (TextBox) waitForDisplay(TextBox.class);
        box.setString("toad & frog");
        browser.commandAction((Command) SocialPath.field(browser, "submitCommand"), box);
        waitForDisplay(ScreenCanvas.class);
        BrowserPath.follow(1);
        BrowserPath.waitForTitle(browser, "Search toad & frog");
    }

    private static Displayable waitForDisplay(Class type) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!type.isInstance(ScreenHost.getDisplay().getCurrent()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Displayable current = ScreenHost.getDisplay().getCurrent();
        if (!type.isInstance(current)) {
            throw new AssertionError("expected a " + type.getName() + " on the display, found " + current);
        }
        return current;
    }
}
