/*
 * After one refused order, the left soft key on the dialog orders again; the test counts
 * CarrierStandIn's answers per path to see the second order happen.
 */
package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.SubscriptionScreen;

/** 重試 on the refused order: SubscriptionScreen orders again from the carrier stand-in, which refuses again. */
public class SubscriptionRetryTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void retryOrdersAgain() throws Exception {
        CarrierStandIn carrier = CarrierStandIn.toOffer(path);
        CarrierStandIn.order();
        carrier.waitForAnswer("/preload_3_subscribe_masdb.jsp", 5000);
        assertEquals(1, carrier.answers("/order.jsp").size());
        Phone.press(Phone.LEFT_SOFT);
        // The second check's answer marks the retry's end, so the loop polls up to 10 seconds for
        // it before counting orders.
        long end = System.currentTimeMillis() + 10000;
        while (carrier.answers("/preload_3_subscribe_masdb.jsp").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, carrier.answers("/order.jsp").size());
        SubscriptionScreen check = (SubscriptionScreen) CarrierStandIn.waitForDialog("未能訂購遊戲服務", 5000).nextHandler;
        // One retry leaves orderRetries at 1.
        assertEquals(1, check.orderRetries);
    }
}
