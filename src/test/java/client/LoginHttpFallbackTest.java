package client;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.HomeScreen;
import unnamed.HttpWorker;

/**
 * Behind the subscription check: with nothing listening on the socket port 5310, the client falls back to the
 * HTTP transport (HttpWorker, http://server.example:5320) and logs in through it.
 */
public class LoginHttpFallbackTest {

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
    public void loginFallsBackToHttp() throws Exception {
        server = Phone.standIn("gameserver.py", "--port", "0", "--user", "85261234567");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);
        assertTrue(AppController.loggedIn);
        assertTrue(AppController.getConnection() instanceof HttpWorker);
        assertTrue(AppController.serverUrl.startsWith("http://server.example:5320"));
    }
}
