package client;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import unnamed.ScreenHost;

/** StartupScreen's exit entry ends the MIDlet through MainApp. */
public class MenuExitTest {

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        LoginPath.toMenu();
        MIDlet midlet = ScreenHost.getMidlet();
        LoginPath.choose(4);
        CarrierStandIn.waitForEnd(midlet, 5000);
    }
}
