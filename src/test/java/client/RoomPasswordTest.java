package client;

import static client.LoginPath.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChessGame;
import unnamed.GameRoom;
import unnamed.GameScreen;
import unnamed.QuickMatchScreen;
import unnamed.ScreenHost;

/**
 * The password room (超級速配): the players who give the same password meet at one table. A password with other
 * characters than digits and letters is refused by the client (nothing is sent); B with another password waits at
 * another table; A leaves the table and comes back; B with A's password sits with A, and the stand-in deals. The
 * rooms are reached by keys as in RoomQuickMatchTest; the room's menu (right key) opens the password page, whose
 * key opens the password form.
 */
public class RoomPasswordTest {

    @Rule
    public final LoginPath path = new LoginPath();

    private static void openPasswordForm() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        until(3000, () -> !(SocialPath.top() instanceof QuickMatchScreen));
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000); // the form takes no command within a second of the rooms' last key
    }

    @Test
    public void theSamePasswordMeets() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        QuickMatchScreen rooms = RoomQuickMatchTest.toRooms();

        openPasswordForm();
        SocialPath.type("ab-12");
        assertTrue("the client refuses the password", until(2000, () -> ScreenHost.getDisplay().getCurrent() instanceof Alert));
        assertEquals("nothing sent: still the list's mode", 0, GameRoom.phase);

        ScreenHost.setScreen(rooms);
        openPasswordForm();
        SocialPath.type("abc123");
        Phone.waitFor(ChessGame.class, 3000);
        assertEquals("the password room's mode", 3, GameRoom.phase);

        peer.send(SocialPeer.packet(0x060104).s32(1012).s32(peer.uid).s32(1).u8(3).str("xyz789"));
        assertNotNull(peer.next(0x06010A, 3000));
        assertNull("another password, another table: no deal", peer.next(0x090101, 1000));

        // A leaves the table before the round (the right key: stand up 0x060109, then leave 0x060102): the hall
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameScreen.class, 5000);
        assertEquals("the room left", 0, GameRoom.phase);

        // A comes back with the same password, and B with it too
        RoomQuickMatchTest.toRooms();
        openPasswordForm();
        SocialPath.type("abc123");
        ChessGame game = (ChessGame) Phone.waitFor(ChessGame.class, 3000);
        peer.send(SocialPeer.packet(0x060102).s32(1012).s32(peer.uid).str("3061").u8(0));
        peer.send(SocialPeer.packet(0x060104).s32(1012).s32(peer.uid).s32(1).u8(3).str("abc123"));
        assertNotNull("the same password: the stand-in deals", peer.next(0x090101, 3000));
        until(3000, () -> GameRoom.busy && game.playerIds[1] == peer.uid);
        assertEquals("A plays B", peer.uid, game.playerIds[1]);
        assertTrue("the round runs", GameRoom.busy);
    }
}
