package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.GameBoard;
import unnamed.GridPanel;
import unnamed.HomeScreen;
import unnamed.MyHomeScreen;
import unnamed.ScreenHost;
import unnamed.ServiceCenterScreen;

/**
 * My home (HomeScreen's cell 103) and the service centre (cell 114) open, and their cells open their login links
 * (我的檔案 = 27, 我的照片 = 29 after the cursor moved, 更多遊戲 = 15) in the in-app browser against the WAP
 * stand-in; back leads home again.
 */
public class SettingsServiceCenterTest {

    @Rule
    public final LoginPath path = new LoginPath();

    private static String openCell(Class screen) throws Exception {
        return openCell(screen, 0, 0);
    }

    /** Opens the home cell's screen, moves its cursor to the cell (column, row) and opens that cell's link. */
    private static String openCell(Class screen, int column, int row) throws Exception {
        GameBoard board = (GameBoard) Phone.pressUntil(Phone.FIRE, screen, 5000);
        for (int tries = 0; tries < 8 && (board.getCursorX() != column || board.getCursorY() != row); tries++) {
            Phone.press(board.getCursorY() != row ? Phone.DOWN : Phone.RIGHT);
        }
        assertEquals(column + "," + row, board.getCursorX() + "," + board.getCursorY());
        String url = BrowserPath.url(BrowserPath.open());
        BrowserPath.menu(2);
        Phone.waitFor(screen, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(HomeScreen.class, 3000);
        return url;
    }

    @Test
    public void myHomeAndServiceCentreCellsOpen() throws Exception {
        BrowserPath.toHome(path, "103,114");
        String url = openCell(MyHomeScreen.class);
        assertTrue(url, url.startsWith("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=27"));
        // 我的照片, the second row's right cell
        url = openCell(MyHomeScreen.class, 1, 1);
        assertTrue(url, url.startsWith("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=29"));

        GridPanel grid = LoginHomeScreenTest.grid((HomeScreen) ScreenHost.getTopScreen());
        for (int tries = 0; tries < 4 && grid.getCursorX() == 0 && grid.getCursorY() == 0; tries++) {
            Phone.press(tries % 2 == 0 ? Phone.RIGHT : Phone.DOWN);
        }
        url = openCell(ServiceCenterScreen.class);
        assertTrue(url, url.startsWith("http://wap.portal-hk.example:80/reg/login.do?method=loginByClient&t=2&v=15"));
    }
}
