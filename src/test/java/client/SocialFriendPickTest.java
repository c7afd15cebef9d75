package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.FriendPickScreen;
import unnamed.MainMenu;
import unnamed.TradeScreen;

/**
 * FriendPickScreen's rules (the friends a gift goes to, or whom an item is asked of), on A's two friends as the
 * stand-in lists them: a gift with no friend chosen is refused, a box's item goes to one friend, and is asked of one.
 */
public class SocialFriendPickTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void noneOneToGiveAndOneToAsk() throws Exception {
        String[] users = SocialPath.users(1);
        path.toHome(users);
        SocialPath.befriend(path.peer);
        SocialPath.befriend(path.peer(users[5]));

        // the gift's friend list (the backpack's props box, MainMenu, opens it as its gift entry does)
        TradeScreen box = new MainMenu();
        AppController.setScreen(box);
        // the box's own list comes first, empty: its message is closed before the friend list opens
        BackpackActionsTest.closeDialog("\u6682\u65e0\u7269\u54c1");
        box.transferWindow = FriendPickScreen.open(null, 0, box);
        FriendPickScreen pick = (FriendPickScreen) Phone.waitFor(FriendPickScreen.class, 5000);
        assertEquals(2, pick.getItems().length);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u4f60\u6ca1\u6709\u9009\u62e9\u597d\u53cb", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u4e00\u4e2a\u7269\u54c1\u53ea\u80fd\u5411\u4e00\u4e2a\u597d\u53cb\u8d60\u9001", 3000);
        assertEquals(1, pick.getSelectedIndices().length);
        Phone.press(Phone.RIGHT_SOFT);

        // asking for an item: one friend only
        AppController.setScreen(box);
        box.transferWindow = FriendPickScreen.open(null, 2, box);
        FriendPickScreen ask = (FriendPickScreen) SocialPath.waitForAnother(FriendPickScreen.class, pick);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u6bcf\u6b21\u53ea\u80fd\u5411\u4e00\u4e2a\u597d\u53cb\u7d22\u8981", 3000);
        assertEquals(1, ask.getSelectedIndices().length);
    }
}
