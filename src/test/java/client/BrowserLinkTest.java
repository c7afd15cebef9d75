package client;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.HomeScreen;
import unnamed.WmlBrowser;

/** In the browser: the down key focuses a link, the left soft key follows it; the menu reloads and goes back. */
public class BrowserLinkTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void followReloadAndGoBack() throws Exception {
        BrowserPath.toHome(path, "109");
        WmlBrowser browser = BrowserPath.open();
        // the first link: "Page two"
        BrowserPath.follow(1);
        BrowserPath.waitForTitle(browser, "Page two 1");
        // menu: back, reload, settings, exit; reload asks the page again
        BrowserPath.menu(1);
        BrowserPath.waitForTitle(browser, "Page two 2");
        BrowserPath.menu(0);
        BrowserPath.waitForTitle(browser, "WAP Home");
        assertTrue(BrowserPath.onTop(WmlBrowser.class));
        // on the first page the menu has no back: reload, settings, exit
        BrowserPath.menu(2);
        Phone.waitFor(HomeScreen.class, 3000);
    }
}
