package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.RechargeScreen;
import unnamed.TextField2;

/**
 * The recharge centre against the stand-ins: HomeScreen's cell 101 asks the game server (gs_shop.py) for the payment
 * types (0x640102) and RechargeScreen lists them; the HTTP payment, after its "付費提示" consent, asks the billing
 * stand-in (billing.py), which answers unpaid, and the client shows the failure. The mistake: recharging a friend
 * with a too short id.
 */
public class RechargeBillingTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void payByHttpBillingIsRefused() throws Exception {
        RechargeScreen centre = RechargePathsTest.toCentre(path);
        assertEquals("the stand-in's six payment types and the balance entry", 7, centre.getItems().length);

        // the HTTP payment: its consent ("付費提示", the server's text), then the billing stand-in's answer
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u662f\u5426\u7e7c\u7e8c", 3000);
        Phone.press(Phone.LEFT_SOFT);
        TextField2 answer = (TextField2) Phone.waitFor(TextField2.class, 8000);
        assertEquals("\u6263\u8cbb\u5931\u6557,\u652f\u4ed8\u5e33\u865f\u4e0d\u5145\u8a31\u6263\u8cbb"
                + "(\u53ef\u80fd\u662f\u6b20\u8cbb\u3001\u5132\u503c\u5361\u3001\u975e\u5c0d\u61c9\u904b\u71df\u5546\u7684\u865f\u78bc)",
                answer.getText());

        // the mistake: recharging a friend whose id is too short
        Phone.press(Phone.RIGHT_SOFT);
        RechargePathsTest.friendId((RechargeScreen) Phone.waitFor(RechargeScreen.class, 3000), "12");
        SocialPath.waitForDialog("\u86d9\u865f\u932f\u8aa4", 3000);
    }
}
