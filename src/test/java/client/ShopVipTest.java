package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.ScreenHost;
import unnamed.ShopScreen;
import unnamed.Widget;

/**
 * The VIP shop and the props' validity against the game-server stand-in (gs_shop.py): a VIP bought, and one given to
 * B (MessageDialog: B's id, a note, B's nickname looked up with sendQuery mode 0 -> 0x010102), are listed among
 * one's subscriptions (ShopScreen.sendPageRequest, 0x110405 -> 0x110406) and ended after the "退訂" confirmation
 * (sendPurchase action 3); a prop's validity is asked for as the prop shop shows it (sendSelect, 0x110303 -> 0x110304).
 * A VIP bought asks for one's profile again (PacketHandler.sendCancel 0x01010A -> 0x01010B), which holds the VIP level;
 * a VIP card (no "包月" in its name) bought offers "use now", which turns it on (sendSeatChange 0x110505 -> 0x110506).
 */
public class ShopVipTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void unsubscribeVipAndPropValidity() throws Exception {
        ShopScreen shop = (ShopScreen) SocialPath.openCell(SocialPath.settle(path), 102, ShopScreen.class);
        Widget[] tabs = (Widget[]) SocialPath.field(shop, "tabButtons");

        // the VIP tab (its cell's command, as the grid's FIRE key hands it on), then buy the VIP
        shop.dispatchCommand(tabs[1], shop);
        ShopScreen vip = waitForList("itemList");
        Phone.press(Phone.LEFT_SOFT);
        BackpackActionsTest.closeDialog("\u8cfc\u8cb7\u6210\u529f");
        assertEquals(300, AppController.settings.getInt(21));
        assertEquals("the profile asked for again holds the VIP", 1, SocialPath.setting(5, 1, 3000));

        // give B one too (the menu's gift entry: MessageDialog takes B's id and a note, looks up B's nickname)
        Phone.press(Phone.RIGHT_SOFT);
        BackpackActionsTest.choose(vip, SocialPath.field(vip, "giftLabel"));
        unnamed.MessageDialog gift = (unnamed.MessageDialog) Phone.waitFor(unnamed.MessageDialog.class, 3000);
        Thread.sleep(300);
        SocialPath.keys(String.valueOf(path.peer.uid));
        Widget note = (Widget) SocialPath.field(gift, "form");
        for (int i = 0; i < 3 && gift.getFocusedChild() != note; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        MailSendTest.typeInEditor((unnamed.TextField2) SocialPath.field(note, "inputField"), "\u751f\u65e5\u5feb\u6a02");
        Phone.waitFor(unnamed.MessageDialog.class, 5000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u86d9\u53cb4568(" + path.peer.uid + ")", 5000);
        Phone.press(Phone.LEFT_SOFT);
        BackpackActionsTest.closeDialog("\u8a02\u8cfc");
        assertEquals(100, AppController.settings.getInt(21));

        // the VIP card, bought: its name shows in the offer to use it now, which turns it on
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        unnamed.DialogPanel offer = SocialPath.waitForDialog("\u662f\u5426\u73fe\u5728\u4f7f\u7528", 5000);
        String shown = RechargePathsTest.labelText(((unnamed.TextField2) SocialPath.field(offer, "content2")).getTextBlock());
        assertTrue(shown, shown.startsWith("VIP\u9ad4\u9a57\u5361\u8cfc\u8cb7\u6210\u529f"));
        Phone.press(Phone.LEFT_SOFT);
        BackpackActionsTest.closeDialog("\u606d\u559c\uff01\u60a8\u73fe\u5728\u662f");
        assertEquals(50, AppController.settings.getInt(21));

        // its menu's unsubscribe entry: the list of one's VIPs, then the confirmation, then the stand-in ends it
        Phone.press(Phone.RIGHT_SOFT);
        BackpackActionsTest.choose(vip, SocialPath.field(vip, "unsubscribeListLabel"));
        long end = System.currentTimeMillis() + 5000;
        Object list = null;
        while (ScreenHost.getTopScreen() != (list = SocialPath.field(vip, "vipDialog")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the VIP list is shown", ScreenHost.getTopScreen() == list);
        assertEquals("A's and B's", 2, ((ChoiceList) list).getItems().length);
        Thread.sleep(300);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u60a8\u78ba\u5b9a\u8981\u9000\u8a02\u7576\u524dVIP\u8a31\u53ef\u6b0a\u55ce?", 3000);
        Phone.press(Phone.LEFT_SOFT);
        BackpackActionsTest.closeDialog("\u5df2\u9000\u8a02");
        assertEquals("nothing is paid back", 50, AppController.settings.getInt(21));

        // the props tab: the first prop's validity (one period, 30 days), as the stand-in answers
        shop.dispatchCommand(tabs[2], shop);
        waitForList("propList");
        end = System.currentTimeMillis() + 5000;
        while (ShopScreen.getExpiryRemaining(3001) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        long left = ShopScreen.getExpiryRemaining(3001);
        assertTrue("validity " + left, left > 29L * 24 * 3600 * 1000 && left <= 30L * 24 * 3600 * 1000);
    }

    /** Waits for the shop's page on top with its list (a field of ShopScreen's) loaded. */
    static ShopScreen waitForList(String list) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Widget top = ScreenHost.getTopScreen();
            if (top instanceof ShopScreen && SocialPath.field(top, list) != null) {
                Thread.sleep(300);
                return (ShopScreen) top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + list + "; top is " + ScreenHost.getTopScreen());
    }
}
