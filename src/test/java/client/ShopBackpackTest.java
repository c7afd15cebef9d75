package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.AvatarShopPanel;
import unnamed.HomeScreen;
import unnamed.ScreenHost;
import unnamed.ShopScreen;
import unnamed.TradeScreen;

/**
 * The backpack against the game-server stand-in (gs_shop.py): an avatar bought through ShopScreen.sendPurchase shows
 * in the backpack's first tab, the wardrobe (0x110701 -> 0x110702); its picture is asked for behind a wait dialog
 * (PacketHandler.sendRecord 0x010106 -> 0x010107, gs_profile.py's blank picture), which the picture closes, so the
 * page's keys work again (wearing it asks to confirm).
 */
public class ShopBackpackTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void boughtAvatarIsInTheWardrobe() throws Exception {
        HomeScreen home = SocialPath.settle(path);
        // buy the second avatar (the shop's own sender; ShopBuyTest goes through its screens)
        ShopScreen.sendPurchase(1, 1002, 300, 1, AppController.settings.getInt(0), 1, "");
        HomeScreen.openBackpack(home);
        AvatarShopPanel bag = (AvatarShopPanel) Phone.waitFor(AvatarShopPanel.class, 3000);
        TradeScreen wardrobe = BackpackActionsTest.openTab(bag, 0, 1);
        assertEquals(1002, wardrobe.boxInfo.itemIds[0]);
        long end = System.currentTimeMillis() + 8000;
        while ((SocialPath.field(wardrobe, "images") == null || ScreenHost.isWaitDialogShown()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the picture came", SocialPath.field(wardrobe, "images") != null);
        assertTrue("the wait dialog is closed", !ScreenHost.isWaitDialogShown());
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u60a8\u786e\u5b9a\u4f7f\u7528\u7269\u54c1", 3000);
    }
}
