/*
 * Walks A from home to a friend's profile screen: B is added afresh as a friend, the friend list
 * is opened and its popup entry chosen, and the test then polls the profile until its nickname and
 * photo have both arrived before asserting on them. photoShown reads a private field through
 * SocialPath.field as the sign that the photo came.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.FriendPanel;
import unnamed.HomeScreen;
import unnamed.PlayerProfileScreen;

/** A friend's profile and photo, opened from the friend list's popup, as the game-server stand-in answers them. */
public class SocialProfileTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void openAFriendsProfileAndPhoto() throws Exception {
        path.toHome();
        // Dropping B first means addFriend adds B anew whatever an earlier test left in the list.
        FriendPanel.removeFriendById(path.peer.uid);
        SocialPath.addFriend();
        Phone.waitFor(HomeScreen.class, 3000);
        SocialPath.friendList();
        ChoiceList friends = FriendPanel.instance.friendMenu;
        SocialPath.rows(friends, 1, 5000);
        SocialFriendsTest.choose("chatLabel");

        PlayerProfileScreen profile = (PlayerProfileScreen) Phone.waitFor(PlayerProfileScreen.class, 5000);
        // Nickname and photo arrive separately after the screen appears, in either order, so the
        // loop polls for both for up to 8 seconds.
        long end = System.currentTimeMillis() + 8000;
        while ((SocialPath.field(profile, "nickname") == null || !photoShown(profile)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The expected nickname is the prefix plus the last four characters of LoginPath.B; for a
        // B ending in 5678 it is 蛙友5678.
        assertEquals("蛙友" + LoginPath.B.substring(LoginPath.B.length() - 4), SocialPath.field(profile, "nickname"));
        assertEquals(Integer.valueOf(1), SocialPath.field(profile, "friendCount"));
        assertTrue("the photo (mode 8) came and was put in the photo panel", photoShown(profile));
    }

    private static boolean photoShown(PlayerProfileScreen profile) throws Exception {
        // lastAnimTime is set only where a photo is put in the photo panel (case 65802)
        return ((Long) SocialPath.field(profile, "lastAnimTime")).longValue() != 0L;
    }
}
