package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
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

    private Process server;
    private SubscribedCarrier carrier;

    @After
    public void stopStandIns() {
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void loginShowsTheServersGrid() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--hall", "104,100,106,102,120,114");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        HomeScreen home = (HomeScreen) Phone.waitFor(HomeScreen.class, 20000);
        assertTrue(AppController.loggedIn);
        assertNotNull("comm.pak in the record store", UiUtil.loadRecords("comm.pak0"));
        assertArrayEquals(new int[] {104, 100, 106, 102, 120, 114}, HomeScreen.itemIds);
        GridPanel grid = null;
        for (int i = 0; i < home.getChildCount(); i++) {
            if (home.getChild(i) instanceof GridPanel) {
                grid = (GridPanel) home.getChild(i);
            }
        }
        Widget[][] cells = grid.getCells2();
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
