package client;

import org.junit.Test;

import unnamed.StartupScreen;

/** The program's start: client.MainApp on MicroEmulator's headless device reaches StartupScreen. */
public class MainAppStartTest {

    @Test
    public void startShowsStartupScreen() throws Exception {
        Phone.start();
        Phone.waitFor(StartupScreen.class, 10000);
    }
}
