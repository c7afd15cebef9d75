package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.Widget;

/**
 * The challenge list (約戰列表) from the room list's menu: B waits at a Xiangqi table whose round has not started;
 * the list (0x030101, list 12 with the game's id, answered as list 15) shows B, and the row's menu's first entry
 * challenges B (GameRoom.sendPlayerJoin, 0x06010B): the stand-in invites B (0x060107).
 */
public class RoomChallengeListTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void theChallengeListShowsAndChallengesASeatedUser() throws Exception {
        path.toHall();
        SocialPeer b = path.peer;
        b.send(SocialPeer.packet(0x060104).s32(1012).s32(b.uid).s32(1).u8(0));
        assertNotNull(b.next(0x06010A, 3000));

        Widget rooms = RoomQuickMatchTest.toRooms();
        Phone.menu(rooms, Phone.RIGHT_SOFT, 1);
        ChoiceList list = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class);
        assertEquals(1, list.getItems().length);
        assertEquals("B", b.uid, ((Widget) list.getItems()[0].getObject(0)).getInt(0));

        Phone.menu(list, Phone.RIGHT_SOFT, 0);
        byte[] invite = b.next(0x060107, 5000);
        assertNotNull("B is invited", invite);
        assertEquals("to Xiangqi", 1012, PairsRoundTest.s32(invite, 3));
    }
}
