package client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.GameScreen;
import unnamed.UiUtil;

/** Behind the subscription check: the menu's other login entry logs in and opens the game hall (GameScreen). */
public class LoginGameHallTest {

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
    public void loginOpensTheGameHall() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(0);
        Phone.waitFor(GameScreen.class, 20000);
        assertTrue(AppController.loggedIn);
        long end = System.currentTimeMillis() + 10000;
        while (!AppController.isResourceReady("gameComm.pak") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("gameComm.pak in the record store", UiUtil.loadRecords("gameComm.pak0"));
    }
}
