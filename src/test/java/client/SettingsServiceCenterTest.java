package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.DialogPanel;
import unnamed.GameBoard;
import unnamed.GridPanel;
import unnamed.HomeScreen;
import unnamed.MyHomeScreen;
import unnamed.ScreenHost;
import unnamed.ServiceCenterScreen;
import unnamed.WmlBrowser;
import unnamed.XmlDocument;

/**
 * My home (HomeScreen's cell 103) and the service centre (cell 114) open, and their cells open their login links
 * (我的檔案 = 27, 我的照片 = 29 after the cursor moved, 更多遊戲 = 15) in the in-app browser against the WAP
 * stand-in; back leads home again.
 */
public class SettingsServiceCenterTest {

    private Process server;
    private SubscribedCarrier carrier;
    private Process wap;

    @After
    public void stopStandIns() {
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

    private static String openCell(Class screen) throws Exception {
        return openCell(screen, 0, 0);
    }

    /** Opens the home cell's screen, moves its cursor to the cell (column, row) and opens that cell's link. */
    private static String openCell(Class screen, int column, int row) throws Exception {
        for (int tries = 0; tries < 3 && !screen.isInstance(ScreenHost.getTopScreen()); tries++) {
            Phone.press(Phone.FIRE);
            long end = System.currentTimeMillis() + 2000;
            while (!screen.isInstance(ScreenHost.getTopScreen()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        GameBoard board = (GameBoard) Phone.waitFor(screen, 5000);
        for (int tries = 0; tries < 8 && (board.getCursorX() != column || board.getCursorY() != row); tries++) {
            Phone.press(board.getCursorY() != row ? Phone.DOWN : Phone.RIGHT);
        }
        assertEquals(column + "," + row, board.getCursorX() + "," + board.getCursorY());
        for (int tries = 0; tries < 3 && !(ScreenHost.getTopScreen() instanceof WmlBrowser); tries++) {
            Phone.press(Phone.FIRE);
            long end = System.currentTimeMillis() + 2000;
            while (!(ScreenHost.getTopScreen() instanceof WmlBrowser) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        WmlBrowser browser = (WmlBrowser) Phone.waitFor(WmlBrowser.class, 100);
        BrowserPath.waitForTitle(browser, "WAP Home");
        XmlDocument deck = (XmlDocument) BrowserPath.field(browser, "currentDeck");
        String url = ((unnamed.HttpConnectionImpl) deck.data).getURL();
        BrowserPath.menu(2);
        Phone.waitFor(screen, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(HomeScreen.class, 3000);
        return url;
    }

    @Test
    public void myHomeAndServiceCentreCellsOpen() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--hall", "103,114");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        HomeScreen home = (HomeScreen) Phone.waitFor(HomeScreen.class, 20000);
        wap = Phone.standIn("wap.py");
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            if (ScreenHost.getActiveScreen() instanceof DialogPanel) {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Thread.sleep(100);
        }

        String url = openCell(MyHomeScreen.class);
        assertTrue(url, url.startsWith("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=27"));
        // 我的照片, the second row's right cell
        url = openCell(MyHomeScreen.class, 1, 1);
        assertTrue(url, url.startsWith("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=29"));

        HomeScreen again = (HomeScreen) ScreenHost.getTopScreen();
        GridPanel grid = null;
        for (int i = 0; i < again.getChildCount(); i++) {
            if (again.getChild(i) instanceof GridPanel) {
                grid = (GridPanel) again.getChild(i);
            }
        }
        for (int tries = 0; tries < 4 && grid.getCursorX() == 0 && grid.getCursorY() == 0; tries++) {
            Phone.press(tries % 2 == 0 ? Phone.RIGHT : Phone.DOWN);
        }
        url = openCell(ServiceCenterScreen.class);
        assertTrue(url, url.startsWith("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=15"));
    }
}
