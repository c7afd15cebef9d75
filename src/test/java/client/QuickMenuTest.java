package client;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChatScreen2;
import unnamed.HomeScreen;
import unnamed.PopupMenu;
import unnamed.ProgressPanel;
import unnamed.RechargeScreen;
import unnamed.RichTextLabel;
import unnamed.ScreenHost;
import unnamed.ShopScreen;
import unnamed.SubMenuScreen;
import unnamed.Widget;

/**
 * The quick menu (key 0) on HomeScreen: it shows the unread count and the clock; its first entry with nothing unread
 * says so; its next entries open the recharge centre, the world chat and the friends (as the hot keys 9 and *), the
 * item shop and the VIP shop (their requests to the shop stand-in).
 */
public class QuickMenuTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** Opens the quick menu over the top screen; returns it. */
    static PopupMenu openMenu() throws Exception {
        return Phone.openMenu(ScreenHost.getTopScreen(), '0');
    }

    /** Picks the quick menu's entry over the top screen. */
    static void pick(int entry) throws Exception {
        Phone.menu(ScreenHost.getTopScreen(), '0', entry);
    }

    static void backHome() throws Exception {
        for (int tries = 0; tries < 4 && !(ScreenHost.getTopScreen() instanceof HomeScreen); tries++) {
            Phone.press(Phone.RIGHT_SOFT);
            Thread.sleep(300);
        }
        Phone.waitFor(HomeScreen.class, 100);
    }

    static ShopScreen waitForShop(int type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Widget top = ScreenHost.getTopScreen();
            if (top instanceof ProgressPanel) {
                // the shop waits for its list under the progress panel (the VIP shop's list does not show yet)
                top = top.getBackComponent();
            }
            if (top instanceof ShopScreen && ((Integer) SocialPath.field(top, "shopType")).intValue() == type) {
                return (ShopScreen) top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no shop of type " + type + "; top is " + ScreenHost.getTopScreen());
    }

    @Test
    public void quickMenuEntries() throws Exception {
        path.login(1, "--user", LoginPath.A, "--hall", "106,103,114,116");
        Thread.sleep(1000);

        PopupMenu menu = openMenu();
        Widget[] items = menu.itemList.getItems();
        assertEquals("no unread mail", "0", ((RichTextLabel) items[0]).getFirstLine());
        Calendar now = Calendar.getInstance();
        String clock = ((RichTextLabel) items[7]).getFirstLine();
        assertEquals(clock, now.get(Calendar.HOUR_OF_DAY), Integer.parseInt(clock.substring(0, 2)));
        assertEquals(5, clock.length());

        // the mistake: the next unread mail when there is none
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u6c92\u6709\u65b0\u6d88\u606f", 3000);
        Phone.press(Phone.RIGHT_SOFT);

        pick(1);
        Phone.waitFor(RechargeScreen.class, 5000);
        backHome();
        // entries 4 and 6 are the hot keys 9 (world chat) and * (friends)
        pick(4);
        Phone.waitFor(ChatScreen2.class, 5000);
        Phone.press('9');
        Phone.waitFor(HomeScreen.class, 3000);
        pick(6);
        Phone.waitFor(SubMenuScreen.class, 5000);
        backHome();
        pick(2);
        waitForShop(1);
        pick(3);
        waitForShop(2);
    }
}
