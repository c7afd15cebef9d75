/*
 * Orders from the offer, then checks what CarrierStandIn answered and the state SubscriptionScreen
 * is left in.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.SubscriptionScreen;

/** The order path: 確定 on the offer → AutoRenewClient's order and the order check → refused, no login. */
public class SubscriptionOrderRefusedTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void orderIsRefused() throws Exception {
        CarrierStandIn carrier = CarrierStandIn.toOffer(path);
        SubscriptionScreen check = (SubscriptionScreen) CarrierStandIn.order().nextHandler;
        assertEquals("0:0", carrier.waitForAnswer("/preload_3_subscribe_masdb.jsp", 5000));
        // A zero wait expects the order's answer to be recorded already once the check's answer is
        // in.
        assertTrue(carrier.waitForAnswer("/order.jsp", 0).contains("order refused"));
        // Step 3 without a clickable choice is the refused-order state; loggedIn staying false
        // shows no login followed.
        assertEquals(3, check.step);
        assertFalse(check.isClickable());
        assertFalse(AppController.loggedIn);
    }
}
