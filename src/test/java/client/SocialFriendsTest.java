package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.FriendPanel;
import unnamed.HomeScreen;
import unnamed.Widget;

/**
 * Friends against the game-server stand-in: A adds B (MessageDialog's add-friend form), opens the friend list from
 * HomeScreen's cell 100 (the top page does not ask for A's area, which the stand-in knows and sends at login), asks
 * for the page before the first one (the code's own check), and deletes B.
 */
public class SocialFriendsTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void addListAndDeleteAFriend() throws Exception {
        path.env = new String[] {"GS_PROFILES", LoginPath.A + " 2 20 100101"};
        path.toHome();
        int b = path.peer.uid;
        // add: the form's confirm key opens the note's text box, then the send key sends the request
        FriendPanel.removeFriendById(b);
        SocialPath.addFriend();
        assertEquals("B's list holds A", 1, friendCount(path.peer));

        // the friend list from HomeScreen's first cell (100)
        Phone.waitFor(HomeScreen.class, 3000);
        SocialPath.friendList();
        assertEquals("A's city, sent at login (0x010110): the top page did not ask", 100101,
                unnamed.AppController.settings.getInt(17));
        ChoiceList friends = FriendPanel.instance.friendMenu;
        assertEquals(1, friends.getItems().length);
        assertEquals(b, ((Widget) friends.getItems()[0].getObject(0)).getInt(0));

        // the popup of the friend (right soft key); the mistake: the page before the first one
        choose("prevPageLabel");
        SocialPath.waitForDialog("\u7576\u524d\u662f\u7b2c\u4e00\u9801\uff01", 3000);
        Phone.press(Phone.RIGHT_SOFT);

        // delete: the popup's delete entry, then the confirmation's OK key
        choose("deleteLabel");
        SocialPath.waitForDialog("\u522a\u9664\u55ce", 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u5df2\u522a\u9664\u597d\u53cb", 5000);
        assertEquals(0, friends.getItems().length);
        assertEquals("B's list is empty", 0, friendCount(path.peer));
    }

    /** The friend list's popup (right soft key), its entry (FriendPanel's label field) chosen with its keys. */
    static void choose(String label) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(FriendPanel.instance.friendMenu, SocialPath.field(FriendPanel.instance, label));
    }

    /** The size of the peer's friend list, as the stand-in answers its own request (0x030101, list 3). */
    static int friendCount(SocialPeer p) throws Exception {
        p.send(SocialPeer.packet(0x030101).s32(p.uid).s32(99).u8(3).s16(1).s16(21));
        byte[] page = p.next(0x030102, 3000);
        assertNotNull(page);
        return ((page[4] & 0xFF) << 8) | (page[5] & 0xFF);
    }
}
