package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.DialogPanel;
import unnamed.ScreenHost;
import unnamed.StartupScreen;
import unnamed.TextField2;

/** Behind the subscription check: a login that the game server refuses shows the server's message. */
public class LoginRefusedTest {

    /** gameserver.py's answer to a refused user. */
    private static final String MESSAGE = "您的帳號已被暫停使用，請聯絡客服。";

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void refusedLoginShowsTheServersMessage() throws Exception {
        // start and choose stand in for path.login here, since login waits for HomeScreen, which a
        // refused login never reaches.
        path.start("--user", LoginPath.A, "--refuse", LoginPath.A);
        StartupScreen startup = LoginPath.toMenu();
        LoginPath.choose(1);
        DialogPanel popup = SocialPath.waitForDialog(MESSAGE, 20000);
        assertTrue("the dialog on top", popup == ScreenHost.getActiveScreen());
        assertEquals(MESSAGE, ((TextField2) popup.getContent()).getText());
        // The dialog is only a popup: the screen beneath it is still the start-up menu.
        assertTrue(ScreenHost.getTopScreen() == startup);
        assertFalse(AppController.loggedIn);
    }
}
