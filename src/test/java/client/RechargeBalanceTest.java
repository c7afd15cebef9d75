package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.HomeScreen;
import unnamed.RechargeScreen;
import unnamed.ScreenHost;
import unnamed.ShopScreen;
import unnamed.TopUpScreen;

/**
 * The recharge centre's balance entry (AppController.handleShopAction(2): PacketHandler.sendQuery mode 4, 0x010101 ->
 * 0x010108) shows the coins the game-server stand-in (gs_shop.py) holds, after a purchase the home screen did not
 * take in; its details (0x640104) list no recharge. The mistake: calling the centre again while it is open.
 */
public class RechargeBalanceTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void balanceQuery() throws Exception {
        HomeScreen home = SocialPath.settle(path);
        ShopScreen.sendPurchase(3, 3001, 50, 1, AppController.settings.getInt(0), 1, "");
        Thread.sleep(500);
        assertEquals("the phone has not taken the purchase in", 500, AppController.settings.getInt(21));
        RechargeScreen centre = (RechargeScreen) SocialPath.openCell(home, 101, RechargeScreen.class);
        // the mistake: calling the recharge centre again while it is open (AppController's guard)
        AppController.handleShopAction(1, null);
        BackpackActionsTest.closeDialog("\u60a8\u5df2\u7d93\u547c\u51fa\u5145\u503c\u4e2d\u5fc3");
        assertTrue(ScreenHost.getTopScreen() == centre);
        // the balance entry is the last
        RechargePathsTest.choose(centre, centre.getItems().length - 1);
        TopUpScreen balance = (TopUpScreen) Phone.waitFor(TopUpScreen.class, 5000);
        assertEquals(450, AppController.settings.getInt(21));

        // its left key: the recharge details (sendShopRequest action 2 -> 0x640104), none (nothing was ever paid),
        // so back to the balance
        Thread.sleep(300);
        Phone.press(Phone.LEFT_SOFT);
        // (its message is emptied in the code: an empty dialog over the balance)
        SocialPath.waitForDialog("", 5000);
        assertTrue(ScreenHost.getTopScreen() == balance);
    }
}
