package client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FriendPanel;
import unnamed.Widget;

/**
 * The recent contacts' rule (FriendPanel.removeFriend, called for each private line): the newest first, at most 10,
 * and one already there moves to the top instead of standing twice.
 */
public class SocialRecentRulesTest {

    @Test
    public void newestFirstAtMostTenNoneTwice() throws Exception {
        Phone.start();
        FriendPanel.recentFriends.removeAllElements();
        for (int uid = 1; uid <= 11; uid++) {
            FriendPanel.removeFriend(contact(uid));
        }
        assertEquals(10, FriendPanel.recentFriends.size());
        assertEquals(11, uid(0));
        assertEquals("the oldest is gone", 2, uid(9));

        FriendPanel.removeFriend(contact(5));
        assertEquals(10, FriendPanel.recentFriends.size());
        assertEquals(5, uid(0));
        assertEquals(11, uid(1));
        assertEquals(2, uid(9));
    }

    private static Widget contact(int uid) {
        Widget w = new Widget();
        w.setInt(0, uid);
        return w;
    }

    private static int uid(int at) {
        return ((Widget) FriendPanel.recentFriends.elementAt(at)).getInt(0);
    }
}
