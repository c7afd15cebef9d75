package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.DialogPanel;
import unnamed.TextField2;
import unnamed.WmlBrowser;

/**
 * A link to a page the site does not have (404): the browser tries it three times, then says the network is busy
 * and shows its own "page cannot be shown" card; going back brings the first page again.
 */
public class BrowserMissingPageTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void missingPageShowsTheBrowsersAnswer() throws Exception {
        BrowserPath.toHome(path, "109");
        WmlBrowser browser = BrowserPath.open();
        // the second link: /missing.wml
        BrowserPath.follow(2);
        BrowserPath.waitForTitle(browser, "\u8a72\u9801\u9762\u7121\u6cd5\u986f\u793a");
        assertTrue(browser.getTopPopup() instanceof DialogPanel);
        DialogPanel alert = (DialogPanel) browser.getTopPopup();
        assertEquals("\u7db2\u8def\u7e41\u5fd9\uff0c\u66ab\u6642\u7121\u6cd5\u56de\u61c9\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\uff01",
                ((TextField2) alert.getContent()).getText());
        // the alert's button closes it; the menu's back returns to the page with the link
        while (browser.getTopPopup() == alert) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        BrowserPath.menu(0);
        BrowserPath.waitForTitle(browser, "WAP Home");
    }
}
