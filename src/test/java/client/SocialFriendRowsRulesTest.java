package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ByteReader;
import unnamed.FriendPanel;
import unnamed.Widget;

/**
 * The friend list's rows (FriendPanel.readFriendList for list 3, FriendPanel.updateFriend for a friend's state): online
 * friends stand before offline ones, counted afresh for each reply; a state that does not change moves no row; the
 * list opened again, or closed, before its first reply.
 */
public class SocialFriendRowsRulesTest {

    @Test
    public void onlineRowsFirstAcrossReloads() throws Exception {
        Phone.start();
        FriendPanel panel = new FriendPanel();
        FriendPanel.instance = panel;
        panel.buildMainPage(null);
        FriendPanel.open(0);
        assertTrue("opened as the first time", FriendPanel.instance != panel);
        FriendPanel.close();

        FriendPanel.instance = panel;
        panel.buildMainPage(null);
        for (int reply = 0; reply < 2; reply++) {
            SocialPeer.Packet p = new SocialPeer.Packet().u8(3).s16(2);
            for (int uid = 1; uid <= 2; uid++) {
                p.s32(uid).str("u" + uid).s32(1).str(null).u8(0).u8(0).u8(uid == 1 ? 2 : 0).s32(0).s32(0).s32(0)
                        .str(null).str(null).u8(1);
            }
            panel.dispatchAction(196866, new ByteReader(p.toByteArray()));
        }
        assertEquals("12", order(panel));
        FriendPanel.updateFriend(0, 0, "u1", 1);
        assertEquals("1 offline, first of the offline rows", "12", order(panel));
        FriendPanel.updateFriend(3, 0, "u2", 2);
        assertEquals("2 offline still: not moved", "12", order(panel));
        FriendPanel.updateFriend(2, 0, "u2", 2);
        assertEquals("2 online, before the offline rows", "21", order(panel));
    }

    private static String order(FriendPanel panel) {
        StringBuffer ids = new StringBuffer();
        Widget[] rows = panel.friendMenu.getItems();
        for (int i = 0; i < rows.length; i++) {
            ids.append(((Widget) rows[i].getObject(0)).getInt(0));
        }
        return ids.toString();
    }
}
