package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.DialogPanel;
import unnamed.ScreenHost;
import unnamed.StartupScreen;
import unnamed.TextField2;
import unnamed.Widget;

/** Behind the subscription check: a login that the game server refuses shows the server's message. */
public class LoginRefusedTest {

    /** gameserver.py's answer to a refused user. */
    private static final String MESSAGE = "您的帳號已被暫停使用，請聯絡客服。";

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
    public void refusedLoginShowsTheServersMessage() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--refuse", "85261234567");
        carrier = SubscribedCarrier.start("85261234567");
        StartupScreen startup = LoginPath.toMenu();
        LoginPath.choose(1);
        long end = System.currentTimeMillis() + 20000;
        Widget popup = ScreenHost.getActiveScreen();
        while (!(popup instanceof DialogPanel) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            popup = ScreenHost.getActiveScreen();
        }
        assertTrue("a dialog, not " + popup, popup instanceof DialogPanel);
        assertEquals(MESSAGE, ((TextField2) ((DialogPanel) popup).getContent()).getText());
        assertTrue(ScreenHost.getTopScreen() == startup);
        assertFalse(AppController.loggedIn);
    }
}
