package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.ScreenHost;
import unnamed.ShopScreen;

/**
 * The shop against the game-server stand-in (gs_shop.py): HomeScreen's cell 102 opens ShopScreen's tab grid, its
 * first tab lists the avatars, buying one takes its price off the coins (stand-in and client), and an avatar dearer
 * than the coins left brings the "recharge?" prompt (the stand-in's error 1).
 */
public class ShopBuyTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void openTheShopAndBuy() throws Exception {
        // HomeScreen's cell 102 (the grid's left/right keys do not move its cursor yet: see the report)
        SocialPath.openCell(SocialPath.settle(path), 102, ShopScreen.class);
        assertEquals(500, AppController.settings.getInt(21));
        // the first tab (avatars): the stand-in's list of kind 1
        Phone.press(Phone.FIRE);
        ShopScreen avatars = ShopVipTest.waitForList("itemListA");
        ChoiceList list = (ChoiceList) SocialPath.field(avatars, "itemListA");
        assertEquals(2, list.getItems().length);

        // buy the first avatar (100 coins): the stand-in takes them, the client shows its new balance
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u6210\u529f", 5000);
        assertEquals(400, AppController.settings.getInt(21));
        assertEquals(1001, AppController.settings.getInt(3));
        Phone.press(Phone.RIGHT_SOFT);

        // the mistake: buying the avatar in use again is refused by the client, with nothing sent
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u7121\u9700\u518d\u6b21\u8cfc\u8cb7", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(400, AppController.settings.getInt(21));

        // the second tab's avatar costs 800: the stand-in answers "too few coins" and the client offers to recharge
        Phone.press(Phone.RIGHT);
        waitForItems((ChoiceList) SocialPath.field(avatars, "itemListB"));
        Phone.press(Phone.LEFT_SOFT);
        waitForConfirm("\u662f\u5426\u7372\u53d6\u86d9\u5e63", 5000);
        assertEquals(400, AppController.settings.getInt(21));
    }

    /** Waits for a confirmation DialogPanel.showConfirm puts over the whole screen (a popup of ScreenHost). */
    static void waitForConfirm(String text, long ms) throws Exception {
        SocialPath.waitForDialog(text, ms);
    }

    private static void waitForItems(ChoiceList list) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (list.getItems().length == 0 || ScreenHost.getTopScreen() instanceof unnamed.ProgressPanel) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the second tab stays empty");
            }
            Thread.sleep(50);
        }
    }
}
