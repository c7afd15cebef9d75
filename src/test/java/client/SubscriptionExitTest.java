/*
 * Reaches the refused-order dialog through CarrierStandIn.toOffer and order, presses the right
 * soft key, and waits up to 5 seconds for the MIDlet to end.
 */
package client;

import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ScreenHost;

/** 退出 on SubscriptionScreen's refused-order dialog ends the MIDlet through MainApp. */
public class SubscriptionExitTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void exitEndsTheMidlet() throws Exception {
        CarrierStandIn.toOffer(path);
        CarrierStandIn.order();
        // Taken before the key press, so waitForEnd has the instance to watch.
        MIDlet midlet = ScreenHost.getMidlet();
        Phone.press(Phone.RIGHT_SOFT);
        CarrierStandIn.waitForEnd(midlet, 5000);
    }
}
