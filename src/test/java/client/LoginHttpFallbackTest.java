package client;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.HttpWorker;

/**
 * Behind the subscription check: with nothing listening on the socket port 5310, the client falls back to the
 * HTTP transport (HttpWorker, http://server.example:5320) and logs in through it; the operator's message (GS_DIALOGS'
 * 0x000004), which the stand-in sends once the client has been quiet, i.e. between two of its polls, reaches it with
 * the next poll's answer and shows on the home screen.
 */
public class LoginHttpFallbackTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void loginFallsBackToHttp() throws Exception {
        path.env = new String[] {"GS_DIALOGS", "000004\t系統維護通知\n"};
        path.login(1, "--port", "0", "--user", LoginPath.A);
        assertTrue(AppController.loggedIn);
        assertTrue(AppController.getConnection() instanceof HttpWorker);
        assertTrue(AppController.serverUrl.startsWith("http://server.example:5320"));
        SocialPath.waitForDialog("系統維護通知", 10000);
    }
}
