package client;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.AvatarShopPanel;
import unnamed.HomeScreen;
import unnamed.ScreenHost;
import unnamed.ShopScreen;

/**
 * The backpack against the game-server stand-in (gs_shop.py): an avatar bought through ShopScreen.sendPurchase shows
 * in the backpack's avatar box (0x110701 -> 0x110702); the wardrobe box, empty, says so.
 */
public class ShopBackpackTest {

    private final SocialPath path = new SocialPath();

    @After
    public void stopStandIns() throws Exception {
        path.stop();
    }

    @Test
    public void boughtAvatarIsInTheBackpack() throws Exception {
        path.toHome();
        Thread.sleep(1500);
        HomeScreen home = (HomeScreen) Phone.waitFor(HomeScreen.class, 3000);
        // buy the second avatar (the shop's own sender; ShopBuyTest goes through its screens)
        ShopScreen.sendPurchase(1, 1002, 300, 1, AppController.settings.getInt(0), 1, "");
        HomeScreen.openBackpack(home);
        Phone.waitFor(AvatarShopPanel.class, 3000);
        // the first tab, the wardrobe box, is empty: the code's own message
        AvatarShopPanel bag = (AvatarShopPanel) ScreenHost.getTopScreen();
        BackpackActionsTest.closeDialog("\u6682\u65e0\u7269\u54c1");
        // the avatar box (the second tab: the bag's DOWN key)
        unnamed.TradeScreen avatars = BackpackActionsTest.openTab(bag, 1, 1);
        assertEquals(1, avatars.itemList.getItems().length);
        assertEquals(1002, avatars.boxInfo.itemIds[0]);
    }
}
