package client;

import static client.PairsRulesTest.waitUntil;
import static client.SocialPath.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChessRoomGame;
import unnamed.GameRoom;

/**
 * The pairing game 1081 between two clients at a table of the game-server stand-in: the stand-in deals, the phone
 * joins a pair with the keys, the other player (a socket peer) receives the progress, and the round ends.
 */
public class PairsRoundTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** Presses the arrows that take the cursor from (col, row) to (toCol, toRow) (the cursor wraps round). */
    static void moveCursor(int col, int row, int toCol, int toRow) throws Exception {
        for (int i = 0; i < (toCol - col + 8) % 8; i++) {
            Phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < (row - toRow + 8) % 8; i++) {
            Phone.press(Phone.UP);
        }
    }

    static int s16(byte[] p, int at) {
        return (short) ((p[at] & 0xFF) << 8 | (p[at + 1] & 0xFF));
    }

    static int s32(byte[] p, int at) {
        return (p[at] & 0xFF) << 24 | (p[at + 1] & 0xFF) << 16 | (p[at + 2] & 0xFF) << 8 | (p[at + 3] & 0xFF);
    }

    /**
     * Brings the phone to a table of the game with the peer, through the program's own invitation: the peer challenges
     * the phone's user (GameRoom.sendPlayerJoin's request), the stand-in invites the phone (0x060107), and the phone
     * accepts (GameRoom.onInvite's dialog, which names the game and the room, then enterSavedRoom, answerInvite).
     * Returns the game's room.
     */
    static Object joinByInvitation(SocialPeer peer, int game, String name, Class type) throws Exception {
        int me = AppController.settings.getInt(0);
        peer.send(SocialPeer.packet(0x06010B).s32(peer.uid).s32(me).s32(game).s32(1));
        LoginPath.until(5000, () -> GameRoom.savedRoomId == game);
        SocialPath.waitForDialog("\n" + name + "新手房\n", 3000);
        Phone.press(Phone.LEFT_SOFT);
        return Phone.waitFor(type, 10000);
    }

    @Test
    public void aPairJoinedOnThePhoneReachesTheOtherPlayerAndTheRoundEnds() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        int me = AppController.settings.getInt(0);
        ChessRoomGame game = (ChessRoomGame) joinByInvitation(peer, 1081, "連連看", ChessRoomGame.class);
        assertNotNull("the other player is dealt the board", peer.next(0x1E0101, 10000));
        waitUntil("the phone's round has begun", () -> (Boolean) field(game, "playing"));
        assertEquals("the phone's coins at the table (the start's own slot)", 500, AppController.settings.getInt(21));
        // a pair the board has (the game's own search, as its hint finds it)
        assertTrue(game.hasSolution());
        int[] pair = (int[]) field(game, "hintPos");
        int[] cursor = (int[]) field(game, "cursorPos");
        moveCursor(cursor[0], cursor[1], pair[0], pair[1]);
        Phone.press('5');
        moveCursor(pair[0], pair[1], pair[2], pair[3]);
        Phone.press('5');
        int left = 62;
        waitUntil("the pair is taken off the phone's board", () -> ((int[]) field(game, "remaining"))[0] == left);
        byte[] step;
        do {
            step = peer.next(0x1E0102, 5000);
            assertNotNull("the phone's progress reaches the other player", step);
        } while (s16(step, 11) != left);
        assertEquals("the phone's own id", me, s32(step, 7));

        // the other player times out: it loses the round
        peer.send(SocialPeer.packet(0x1E0102).s32(GameRoom.turnTime).s32(peer.uid).s16(-1).u8(0).s16(0).u8(0));
        byte[] end = peer.next(0x1E0103, 5000);
        assertNotNull("the end of the round", end);
        waitUntil("the phone shows the result", () -> field(game, "dialogButtons") != null);
        assertEquals("the phone has won", me, ((Integer) field(game, "winnerId")).intValue());
        // the result's confirm (left soft key) opens the round's scores (GameRoom's score screen, state 5)
        Phone.press(Phone.LEFT_SOFT);
        waitUntil("the scores", () -> game.screenState == 5);
        assertEquals("the phone's coins after the round (the scores)", 500, AppController.settings.getInt(21));
    }
}
