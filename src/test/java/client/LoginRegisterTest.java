package client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;

/**
 * Behind the subscription check: a phone number the game server does not know (code -3) makes the client
 * register it (0x010105) with a password of its own, and log in again to HomeScreen.
 */
public class LoginRegisterTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void unknownUserRegistersAndLogsIn() throws Exception {
        path.login(1);
        assertTrue(AppController.loggedIn);
        String password = (String) AppController.settings.getObject(6);
        assertNotNull("the password the client registered with", password);
        assertTrue(password, password.length() >= 6 && password.length() <= 9);
        assertTrue("the uid the server gave", AppController.settings.getInt(0) > 0);
    }
}
