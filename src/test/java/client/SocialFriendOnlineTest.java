package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.FriendPanel;
import unnamed.Widget;

/**
 * The friend-online notice (0x020105, PacketHandler.handleChatMessage -> FriendPanel.updateFriend): A's friend list
 * shows B online; B's client goes (the notice says 0: offline) and comes back (2: online). Inviting B to a group
 * (the popup's entry) is a member's job: the code's own check answers.
 */
public class SocialFriendOnlineTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void aFriendGoesOfflineAndComesBack() throws Exception {
        path.toHome();
        SocialPath.friendList(path.peer);
        ChoiceList friends = FriendPanel.instance.friendMenu;
        assertEquals("online", 2, stateOfB(friends, -1));

        path.peer.close();
        assertEquals("offline", 0, stateOfB(friends, 0));
        path.peer(LoginPath.B);
        assertEquals("online again", 2, stateOfB(friends, 2));

        // inviting B to a group: a member's job, so the code's own check asks a non-member to join
        SocialFriendsTest.choose("infoLabel");
        SocialPath.waitForDialog("\u4ee5\u4e0a\u7684\u6703\u54e1\u624d\u80fd\u4f7f\u7528", 3000);
    }

    /** B's state in A's list (the row's slot 6), once it is the one awaited (-1: at once). */
    private static int stateOfB(ChoiceList friends, int awaited) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        int state;
        do {
            state = ((Widget) friends.getItems()[0].getObject(0)).getInt(6);
            if (awaited == -1 || state == awaited) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return state;
    }
}
