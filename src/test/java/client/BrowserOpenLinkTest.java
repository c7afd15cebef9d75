package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.HomeScreen;
import unnamed.TaggedText;
import unnamed.WmlBrowser;
import unnamed.XmlDocument;

/** HomeScreen's WAP cell opens its link in the in-app browser, which shows the stand-in's page and its image. */
public class BrowserOpenLinkTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void homeScreenLinkOpensInTheBrowser() throws Exception {
        HomeScreen home = BrowserPath.toHome(path, "109");
        WmlBrowser browser = BrowserPath.open();
        assertTrue(browser.getBackComponent() == home);
        XmlDocument deck = (XmlDocument) SocialPath.field(browser, "currentDeck");
        String url = BrowserPath.url(browser);
        // the link carries the user (AppController.buildAuthToken), and the site's page shows it
        int uid = AppController.settings.getInt(0);
        assertTrue(url, url.matches("http://wap.portal-hk.example:80/reg/login.do\\?method=loginByClient&t=2&v=16&uid="
                + uid + "&sign=-?\\d+&appkey=0"));
        assertTrue("the page shows the link's user", holds(deck, "User " + uid));
        long end = System.currentTimeMillis() + 5000;
        Object logo = null;
        while (!((logo = deck.attributes.get("http://wap.portal-hk.example:80/img/logo.png")) instanceof Image)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the page's image: " + logo, logo instanceof Image);
        assertEquals(16, ((Image) logo).getWidth());
        // the menu's last entry leaves the browser for the screen that opened it
        BrowserPath.menu(2);
        Phone.waitFor(HomeScreen.class, 3000);
    }

    /** Whether the page's text (or its lines as the browser wrapped them to show them) holds text. */
    static boolean holds(TaggedText node, String text) {
        for (int i = 0; i < node.size(); i++) {
            Object o = node.elementAt(i);
            String shown = o instanceof Object[] ? String.join("", (String[]) ((Object[]) o)[0]) : "" + o;
            if (o instanceof TaggedText ? holds((TaggedText) o, text) : shown.indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }
}
