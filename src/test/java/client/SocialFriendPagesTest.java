package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.FriendPanel;
import unnamed.SubMenuScreen;

/**
 * The friend list's paging: 21 friends make a first page of 20 (the 21st row only tells that a next page exists)
 * and a second page of 1, asked with the popup's next-page entry.
 */
public class SocialFriendPagesTest {

    private final LoginPath path = new LoginPath();
    private final List<SocialPeer> others = new ArrayList<SocialPeer>();

    @After
    public void stopStandIns() throws Exception {
        for (SocialPeer p : others) {
            p.close();
        }
        path.stop();
    }

    @Test
    public void twentyOneFriendsMakeTwoPages() throws Exception {
        String[] users = new String[2 * 21 + 4];
        users[0] = "--user";
        users[1] = LoginPath.A;
        users[2] = "--user";
        users[3] = LoginPath.B;
        for (int i = 0; i < 21; i++) {
            users[4 + 2 * i] = "--user";
            users[5 + 2 * i] = "852600000" + (10 + i);
        }
        path.toHome(users);
        for (int i = 0; i < 21; i++) {
            SocialPeer p = new SocialPeer("852600000" + (10 + i));
            others.add(p);
            p.send(SocialPeer.packet(0x030105).s32(p.uid).s32(100001).u8(0).s32(1).u8(1).str(""));
            assertNotNull(p.next(0x000000, 3000));
        }

        Phone.press(Phone.FIRE);
        Phone.waitFor(SubMenuScreen.class, 5000);
        ChoiceList friends = FriendPanel.instance.friendMenu;
        assertEquals(20, friends.getItems().length);
        assertEquals("a next page", 1, friends.getInt(2));

        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(friends, SocialPath.field(FriendPanel.instance, "nextPageLabel"));
        long end = System.currentTimeMillis() + 5000;
        while (friends.getItems().length != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, friends.getItems().length);
        assertEquals("no next page", 0, friends.getInt(2));
        assertEquals("a page before", 1, friends.getInt(1));
    }
}
