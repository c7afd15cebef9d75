package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.GridPanel;
import unnamed.HomeScreen;
import unnamed.ItemCell;
import unnamed.UiUtil;
import unnamed.Widget;

/**
 * Behind the subscription check (the tests' subscribed carrier): login through the game-server stand-in, the
 * download of comm.pak into the record store, and HomeScreen showing the server's cells with their icons.
 */
public class LoginHomeScreenTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** HomeScreen's grid of cells (its GridPanel child). */
    static GridPanel grid(HomeScreen home) {
        GridPanel grid = null;
        for (int i = 0; i < home.getChildCount(); i++) {
            if (home.getChild(i) instanceof GridPanel) {
                grid = (GridPanel) home.getChild(i);
            }
        }
        return grid;
    }

    @Test
    public void loginShowsTheServersGrid() throws Exception {
        HomeScreen home = (HomeScreen) path.login(1, "--user", LoginPath.A, "--hall", "104,100,106,102,120,114");
        assertTrue(AppController.loggedIn);
        assertNotNull("comm.pak in the record store", UiUtil.loadRecords("comm.pak0"));
        assertArrayEquals(new int[] {104, 100, 106, 102, 120, 114}, HomeScreen.itemIds);
        Widget[][] cells = grid(home).getCells2();
        int icons = 0;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                assertNotNull("the icon of cell " + ((ItemCell) cells[r][c]).itemId, ((ItemCell) cells[r][c]).sprite);
                icons++;
            }
        }
        assertEquals(6, icons);
    }
}
