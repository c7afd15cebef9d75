package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.FriendPanel;

/**
 * The friend list's paging: 21 friends make a first page of 20 (the 21st row only tells that a next page exists)
 * and a second page of 1, asked with the popup's next-page entry.
 */
public class SocialFriendPagesTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void twentyOneFriendsMakeTwoPages() throws Exception {
        String[] users = SocialPath.users(21);
        path.toHome(users);
        SocialPeer[] friends = new SocialPeer[21];
        for (int i = 0; i < 21; i++) {
            friends[i] = path.peer(users[5 + 2 * i]);
        }
        SocialPath.friendList(friends);
        ChoiceList list = FriendPanel.instance.friendMenu;
        assertEquals(20, list.getItems().length);
        assertEquals("a next page", 1, list.getInt(2));

        SocialFriendsTest.choose("nextPageLabel");
        assertEquals(1, SocialPath.rows(list, 1, 5000));
        assertEquals("no next page", 0, list.getInt(2));
        assertEquals("a page before", 1, list.getInt(1));
    }
}
