package client;

import unnamed.DialogPanel;
import unnamed.HomeScreen;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.TextButton;
import unnamed.WmlBrowser;
import unnamed.XmlDocument;

/**
 * The steps the browser tests share: on LoginPath's fixture, login to HomeScreen, whose cell 109 ("蛙園論壇") opens a
 * WAP link through AppController.openLink, and the WAP stand-in.
 */
final class BrowserPath {

    /** Logs A in to HomeScreen with these cells (the stand-in's --hall; 109: the WAP link) and starts the WAP stand-in. */
    static HomeScreen toHome(LoginPath path, String cells) throws Exception {
        HomeScreen home = (HomeScreen) path.login(1, "--user", LoginPath.A, "--hall", cells);
        path.standIn("wap.py");
        // a prompt the login may leave on HomeScreen (AppController.showVipRequired for a user without VIP): "no"
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            if (ScreenHost.getActiveScreen() instanceof DialogPanel) {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Thread.sleep(100);
        }
        return home;
    }

    /** Opens the focused cell's link (FIRE) and waits for the page the stand-in gives. */
    static WmlBrowser open() throws Exception {
        WmlBrowser browser = (WmlBrowser) Phone.pressUntil(Phone.FIRE, WmlBrowser.class, 100);
        waitForTitle(browser, "WAP Home");
        return browser;
    }

    /** The URL of the page the browser shows. */
    static String url(WmlBrowser browser) throws Exception {
        return ((unnamed.HttpConnectionImpl) ((XmlDocument) SocialPath.field(browser, "currentDeck")).data).getURL();
    }

    /** The title bar's text: the card's title once a page is in. */
    static String title(WmlBrowser browser) {
        return ((TextButton) browser.content).getText();
    }

    /** Waits until the browser has loaded a page with this title. */
    static void waitForTitle(WmlBrowser browser, String title) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((browser.isLoading() || !title.equals(title(browser))) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        if (browser.isLoading() || !title.equals(title(browser))) {
            throw new AssertionError("expected the page \"" + title + "\", found \"" + title(browser) + "\""
                    + (browser.isLoading() ? " (loading)" : ""));
        }
    }

    /** Opens the browser's menu (right soft key) and picks its entry at index. */
    static void menu(int index) throws Exception {
        WmlBrowser browser = (WmlBrowser) ScreenHost.getTopScreen();
        while (!(browser.getTopPopup() instanceof PopupMenu)) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        PopupMenu menu = (PopupMenu) browser.getTopPopup();
        while (menu.itemList.getFocusIndex() != index) {
            Phone.press(Phone.DOWN);
        }
        while (browser.getTopPopup() == menu) {
            Phone.press(Phone.FIRE);
        }
    }

    /**
     * Moves the focus n links/fields down and activates it with the left soft key. (A key pressed while the
     * canvas is busy can be lost, so each step waits for the focus to move, and presses again if it did not.)
     */
    static void follow(int n) throws Exception {
        WmlBrowser browser = (WmlBrowser) ScreenHost.getTopScreen();
        for (int i = 0; i < n; i++) {
            Object before = SocialPath.field(browser, "focusNode");
            for (int tries = 0; tries < 3 && SocialPath.field(browser, "focusNode") == before; tries++) {
                Phone.press(Phone.DOWN);
                long end = System.currentTimeMillis() + 1000;
                while (SocialPath.field(browser, "focusNode") == before && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
            }
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    /** SocialPath.field (ServerDialogTest reads the browser's fields through this name). */
    static Object field(Object owner, String name) throws Exception {
        return SocialPath.field(owner, name);
    }

    static boolean onTop(Class type) {
        return type.isInstance(ScreenHost.getTopScreen());
    }
}
