package client;

import static client.PairsRulesTest.waitUntil;
import static client.SocialPath.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChessRoomGame;
import unnamed.GameRoom;

/**
 * A medium room of the pairing game 1081 (the hall's mode 2) by quick match: the hall by keys to the game's second
 * mode, its first room (21), where B sits; the stand-in deals, and its table counts the room's variant as the phone
 * does (the mover's score off the other's gauge): B's pairs worth half the gauge leave the phone's gauge at half and
 * the round running, the next half empties it, and the stand-in ends the round there with B the winner.
 */
public class PairsMediumRoomTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** B's progress: the tiles left on B's board and the score of its pairs. */
    private static SocialPeer.Packet step(SocialPeer peer, int left, int score) {
        return SocialPeer.packet(0x1E0102).s32(GameRoom.turnTime).s32(peer.uid).s16(left).u8(0).s16(score).u8(0);
    }

    @Test
    public void theRoundEndsWhenThePhonesGaugeRunsOut() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        peer.send(SocialPeer.packet(0x060104).s32(1081).s32(peer.uid).s32(21).u8(0));
        RoomQuickMatchTest.toRooms(1081, "findSame.pak", 2);
        Phone.press(Phone.LEFT_SOFT);
        ChessRoomGame game = (ChessRoomGame) Phone.waitFor(ChessRoomGame.class, 15000);
        assertNotNull("the stand-in deals when both sit", peer.next(0x1E0101, 10000));
        waitUntil("the phone's round has begun", () -> (Boolean) field(game, "playing"));
        assertTrue("the phone plays the medium room", game.isMediumMode());
        peer.send(step(peer, 60, 100));
        waitUntil("B's pairs off the phone's gauge", () -> ((int[]) field(game, "gauges"))[0] == 100);
        assertNull("the round goes on", peer.next(0x1E0103, 500));
        peer.send(step(peer, 58, 100));
        assertNotNull("the phone's gauge is out: the round ends", peer.next(0x1E0103, 5000));
        waitUntil("the phone shows the result", () -> field(game, "dialogButtons") != null);
        assertEquals("B has won", peer.uid, ((Integer) field(game, "winnerId")).intValue());
    }
}
