package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;

import unnamed.FriendPanel;
import unnamed.SubMenuScreen;
import unnamed.Widget;

/**
 * Challenging an online friend from the friend list: B, online at no table, made A its friend; the `*` key opens the
 * list, the row's menu's second entry challenges (FriendPanel.challengeFriend: B's place is no game's), the game
 * picker, Xiangqi's room list and its quick-match key send the challenge (0x06010B), and B is invited (0x060107).
 */
public class SocialFriendChallengeTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void challengeAnOnlineFriend() throws Exception {
        path.toHall();
        SocialPath.befriend(path.peer);
        Phone.pressUntil('*', SubMenuScreen.class, 5000);
        LoginPath.until(5000, () -> FriendPanel.instance.friendMenu.getItems().length == 1);
        assertEquals("B online", 2, ((Widget) FriendPanel.instance.friendMenu.getItems()[0].getObject(0)).getInt(6));

        SocialFriendsTest.choose("nameLabel");
        RoomQuickMatchTest.toRooms();
        Phone.press(Phone.LEFT_SOFT);
        byte[] invite = path.peer.next(0x060107, 5000);
        assertNotNull("B is invited", invite);
        assertEquals("to Xiangqi", 1012, PairsRoundTest.s32(invite, 3));
    }
}
