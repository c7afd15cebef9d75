package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AppController;
import unnamed.SubscriptionScreen;
import unnamed.TextField2;

/** The order path: 確定 on the offer → AutoRenewClient's order and the order check → refused, no login. */
public class SubscriptionOrderRefusedTest {

    @Test
    public void orderIsRefused() throws Exception {
        CarrierStandIn carrier = CarrierStandIn.start();
        try {
            LoginPath.toMenu();
            LoginPath.choose(0);
            String offer = carrier.waitForAnswer("/preload_3_getinfo.jsp", 10000);
            CarrierStandIn.waitForDialog(offer.substring(offer.indexOf('#') + 1), 5000);
            Phone.press(Phone.LEFT_SOFT);
            TextField2 refused = CarrierStandIn.waitForDialog("未能訂購遊戲服務", 10000);
            assertEquals("0:0", carrier.waitForAnswer("/preload_3_subscribe_masdb.jsp", 5000));
            assertTrue(carrier.waitForAnswer("/order.jsp", 0).contains("order refused"));
            SubscriptionScreen check = (SubscriptionScreen) refused.nextHandler;
            assertEquals(3, check.step);
            assertFalse(check.isClickable());
            assertFalse(AppController.loggedIn);
        } finally {
            carrier.stop();
        }
    }
}
