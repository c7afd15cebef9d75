package client;

import java.lang.reflect.Field;

import unnamed.DialogPanel;
import unnamed.HomeScreen;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.TextButton;
import unnamed.WmlBrowser;

/**
 * The steps the browser tests share: login behind the subscribed carrier to HomeScreen, whose one cell (109,
 * "蛙園論壇") opens a WAP link through AppController.openLink, and the WAP stand-in.
 */
final class BrowserPath {

    Process server;
    SubscribedCarrier carrier;
    Process wap;

    /** Logs in and starts the WAP stand-in; returns HomeScreen. */
    HomeScreen toHome() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--hall", "109");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        HomeScreen home = (HomeScreen) Phone.waitFor(HomeScreen.class, 20000);
        wap = Phone.standIn("wap.py");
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

    /** Opens the cell's link from HomeScreen (FIRE) and waits for the page the stand-in gives. */
    WmlBrowser open() throws Exception {
        for (int tries = 0; tries < 3 && !onTop(WmlBrowser.class); tries++) {
            Phone.press(Phone.FIRE);
            long end = System.currentTimeMillis() + 2000;
            while (!onTop(WmlBrowser.class) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        WmlBrowser browser = (WmlBrowser) Phone.waitFor(WmlBrowser.class, 100);
        waitForTitle(browser, "WAP Home");
        return browser;
    }

    void stop() {
        if (wap != null) {
            wap.destroy();
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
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
            Object before = field(browser, "focusNode");
            for (int tries = 0; tries < 3 && field(browser, "focusNode") == before; tries++) {
                Phone.press(Phone.DOWN);
                long end = System.currentTimeMillis() + 1000;
                while (field(browser, "focusNode") == before && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
            }
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    static Object field(Object owner, String name) throws Exception {
        Class c = owner.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static boolean onTop(Class type) {
        return type.isInstance(ScreenHost.getTopScreen());
    }
}
