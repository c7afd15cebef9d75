package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.SubscriptionScreen;
import unnamed.TextField2;

/** Start → menu → a login entry → SubscriptionScreen asks the carrier stand-in → "not subscribed" shown. */
public class SubscriptionNotSubscribedTest {

    @Test
    public void notSubscribedIsShown() throws Exception {
        CarrierStandIn carrier = CarrierStandIn.start();
        try {
            LoginPath.toMenu();
            LoginPath.choose(0);
            assertEquals("0:0", carrier.waitForAnswer("/three_subscribeinfo.jsp", 10000));
            String offer = carrier.waitForAnswer("/preload_3_getinfo.jsp", 5000);
            TextField2 dialog = CarrierStandIn.waitForDialog(offer.substring(offer.indexOf('#') + 1), 5000);
            SubscriptionScreen check = (SubscriptionScreen) dialog.nextHandler;
            assertEquals(2, check.step);
            assertFalse(check.isClickable());
        } finally {
            carrier.stop();
        }
    }
}
