/*
 * Follows the login path to the offer, waits up to 10 seconds for the carrier's "0:0" answer to
 * the subscribe-info query, then checks the screen's state.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;

import unnamed.SubscriptionScreen;

/** Start → menu → a login entry → SubscriptionScreen asks the carrier stand-in → "not subscribed" shown. */
public class SubscriptionNotSubscribedTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void notSubscribedIsShown() throws Exception {
        CarrierStandIn carrier = CarrierStandIn.toOffer(path);
        assertEquals("0:0", carrier.waitForAnswer("/three_subscribeinfo.jsp", 10000));
        // The offer's nextHandler is the SubscriptionScreen; step 2 with nothing clickable is its
        // not-subscribed state.
        SubscriptionScreen check = (SubscriptionScreen) carrier.offer.nextHandler;
        assertEquals(2, check.step);
        assertFalse(check.isClickable());
    }
}
