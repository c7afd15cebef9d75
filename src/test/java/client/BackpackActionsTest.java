package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.AvatarShopPanel;
import unnamed.HomeScreen;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.ShopScreen;
import unnamed.TradeScreen;
import unnamed.Widget;

/**
 * The backpack's item actions against the game-server stand-in (gs_shop.py), each through the page's own soft keys,
 * menu and confirmation (ShopScreen.sendBuyItem, 0x110703 -> 0x110704): of three props, one is given to B by id
 * (TradeForm looks up B's nickname, 0x010101), one to B picked among A's friends (FriendPickScreen), the last used
 * (then stays "in use") and renewed (its price again off the coins; its details show when it runs out); two pet
 * items are combined into one, which is discarded.
 */
public class BackpackActionsTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void useRenewCombineDiscard() throws Exception {
        HomeScreen home = SocialPath.settle(path);
        int uid = AppController.settings.getInt(0);
        ShopScreen.sendPurchase(3, 3001, 50, 1, uid, 3, "");
        // B adds A as a friend (both ways), for the friend list of "好友贈送"
        SocialPath.befriend(path.peer);
        ShopScreen.sendPurchase(17, 1701, 30, 1, uid, 2, "");
        // (the home screen takes no purchase result: the coins change on the phone at the next answer)
        HomeScreen.openBackpack(home);
        AvatarShopPanel bag = (AvatarShopPanel) Phone.waitFor(AvatarShopPanel.class, 3000);
        closeDialog("\u6682\u65e0\u7269\u54c1");

        // the pet box (PetPage): combine two into one, then discard after the confirmation
        TradeScreen pets = openTab(bag, 3, 1);
        openMenu(pets);
        choose(pets, "\u76d4\u7532\u5408\u6210");
        closeDialog("\u64cd\u4f5c\u6210\u529f");
        pets.deactivate();
        waitForName(pets, "x1");
        openMenu(pets);
        choose(pets, "\u4e1f  \u68c4");
        SocialPath.waitForDialog("\u60a8\u786e\u5b9a\u4e22\u5f03\u7269\u54c1", 3000);
        Phone.press(Phone.LEFT_SOFT);
        closeDialog("\u64cd\u4f5c\u6210\u529f");
        closeDialog("\u6682\u65e0\u7269\u54c1");

        // the props box (MainMenu): give one of the two to B (TradeForm: B's id, the nickname looked up, then the
        // confirmation)
        TradeScreen props = openTab(bag, 2, 1);
        openMenu(props);
        choose(props, "\u8d08 \u9001");
        unnamed.TradeForm form = (unnamed.TradeForm) Phone.waitFor(unnamed.TradeForm.class, 3000);
        SocialPath.keys("100002");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (!"\u73a9\u5bb6\u6635\u79f0\uff1a\u86d9\u53cb4568".equals(
                ((unnamed.RichTextLabel) SocialPath.field(form, "nameLabel")).getFirstLine()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("\u73a9\u5bb6\u6635\u79f0\uff1a\u86d9\u53cb4568",
                ((unnamed.RichTextLabel) SocialPath.field(form, "nameLabel")).getFirstLine());
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u8d60\u9001\u7ed9\u201c\u86d9\u53cb4568(100002)", 3000);
        Phone.press(Phone.LEFT_SOFT);
        closeDialog("\u8d60\u9001\u6210\u529f");
        waitForName(props, "x2");

        // give another to B, picked from A's friends (FriendPickScreen: FIRE marks B, then its gift key)
        openMenu(props);
        choose(props, "\u597d\u53cb\u8d08\u9001");
        unnamed.FriendPickScreen friends = (unnamed.FriendPickScreen) Phone.waitFor(unnamed.FriendPickScreen.class, 5000);
        assertEquals(1, friends.getItems().length);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(unnamed.TradeForm.class, 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u8d60\u9001\u7ed9\u201c\u597d\u53cb\u86d9\u53cb4568(100002)", 3000);
        Phone.press(Phone.LEFT_SOFT);
        closeDialog("\u8d60\u9001\u6210\u529f");
        path.peer.send(SocialPeer.packet(0x110701).s16(3).s16(2).s16(1).s16(20).s32(0));
        byte[] box = path.peer.next(0x110702, 3000);
        assertEquals("B's props box holds both gifts", 1, ((box[6] & 0xFF) << 8) | (box[7] & 0xFF));
        assertTrue(new String(box, "UTF-8").indexOf("x2") >= 0);
        waitForName(props, "x1");

        // use it, after its confirmation
        assertEquals(2, props.boxInfo.states[0]);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u60a8\u786e\u5b9a\u4f7f\u7528\u7269\u54c1", 3000);
        Phone.press(Phone.LEFT_SOFT);
        closeDialog("\u4f7f\u7528\u6210\u529f");
        waitForState(props, 1);

        // renew it from the menu: its price again
        openMenu(props);
        choose(props, "\u7e8c  \u8cfc");
        SocialPath.waitForDialog("\u60a8\u786e\u5b9a\u7eed\u8d2d\u7269\u54c1", 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u64cd\u4f5c\u6210\u529f", 3000);
        assertEquals(500 - 3 * 50 - 2 * 30 - 50, AppController.settings.getInt(21));
        closeDialog("\u64cd\u4f5c\u6210\u529f");

        // its details (FIRE on the item): in use, two periods, and when it runs out (60 days from its use)
        waitForName(props, "x1");
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        long inSixtyDays = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
        unnamed.DialogPanel details = SocialPath.waitForDialog("\u8fc7\u671f\u65f6\u95f4\uff1a", 5000);
        String text = ((unnamed.TextField2) SocialPath.field(details, "content2")).getText();
        assertTrue(text, text.indexOf("\u4f7f\u7528\u4e2d") >= 0 && text.indexOf("\u6709\u6548\u671f\uff1a60\u5929") >= 0);
        // (the use was a few seconds ago: its day, should midnight have passed since)
        assertTrue(text, text.indexOf(day.format(new java.util.Date(inSixtyDays))) >= 0
                || text.indexOf(day.format(new java.util.Date(inSixtyDays - 60000))) >= 0);
    }

    /** Waits for a message dialog with the text and closes it (its right soft key, "關閉"). */
    static void closeDialog(String text) throws Exception {
        closeDialog(text, 5000);
    }

    static void closeDialog(String text, long ms) throws Exception {
        unnamed.DialogPanel dialog = SocialPath.waitForDialog(text, ms);
        // (a key pressed while the page reloads its list may go to the loading dialog: press again then)
        for (int i = 0; i < 3 && dialog.listener != null; i++) {
            Phone.press(Phone.RIGHT_SOFT);
            LoginPath.until(1000, () -> dialog.listener == null);
        }
        assertTrue("the dialog stays", dialog.listener == null);
    }

    /** Moves to the bag's tab (its LEFT/RIGHT keys) and waits for its box list of n items. */
    static TradeScreen openTab(AvatarShopPanel bag, int tab, int n) throws Exception {
        for (int i = 0; i < 8 && bag.getSelectedIndex() != tab; i++) {
            Phone.press(tab > bag.getSelectedIndex() ? Phone.RIGHT : Phone.LEFT);
            if (bag.getSelectedIndex() != tab) {
                // a box passed on the way may be empty: its message is closed first
                try {
                    closeDialog("\u6682\u65e0\u7269\u54c1", 1500);
                } catch (AssertionError none) {
                    // not empty
                }
            }
        }
        assertEquals(tab, bag.getSelectedIndex());
        TradeScreen page = (TradeScreen) bag.getSelectedItem();
        long end = System.currentTimeMillis() + 5000;
        while ((page.boxInfo.names == null || page.itemList.getItems().length != n) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(n, page.itemList.getItems().length);
        Thread.sleep(300);
        return page;
    }

    static void waitForState(TradeScreen page, int state) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (page.boxInfo.states[0] != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(state, page.boxInfo.states[0]);
    }

    static void waitForName(TradeScreen page, String part) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (page.boxInfo.names[0].indexOf(part) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(page.boxInfo.names[0], page.boxInfo.names[0].indexOf(part) >= 0);
    }

    /** Opens the page's menu (its right soft key; a key the canvas drops is pressed again). */
    static void openMenu(Widget page) throws Exception {
        for (int i = 0; i < 3 && page.getPopupCount() == 0; i++) {
            Phone.press(Phone.RIGHT_SOFT);
            long end = System.currentTimeMillis() + 700;
            while (page.getPopupCount() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
    }

    /** Chooses the entry (its text, or the program's field) in the popup menu open over the page. */
    static void choose(Widget page, Object entry) throws Exception {
        PopupMenu menu = null;
        long end = System.currentTimeMillis() + 3000;
        while (menu == null && System.currentTimeMillis() < end) {
            Widget[] hosts = {page, ScreenHost.getTopScreen(), ScreenHost.getCurrentScreen()};
            for (int h = 0; h < hosts.length; h++) {
                Widget host = hosts[h];
                for (int i = 0; i < host.getPopupCount(); i++) {
                    if (host.getPopup(i) instanceof PopupMenu) {
                        menu = (PopupMenu) host.getPopup(i);
                    }
                }
            }
            Thread.sleep(50);
        }
        assertTrue("no menu", menu != null);
        // (the popup's UP/DOWN keys do not move its focus yet: its entry is handed on as its FIRE key does)
        Widget item = entry instanceof String ? null : (Widget) entry;
        Widget[] entries = menu.itemList.getItems();
        for (int i = 0; item == null && i < entries.length; i++) {
            if (entries[i] instanceof unnamed.RichTextLabel && entry.equals(((unnamed.RichTextLabel) entries[i]).getFirstLine())) {
                item = entries[i];
            }
        }
        assertTrue("no entry " + entry, item != null);
        assertTrue(entry + " is enabled", item.selectable);
        menu.dispatchCommand(item, menu.itemList);
    }
}
