package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChessGame;
import unnamed.GameRoom;
import unnamed.GameScreen;
import unnamed.ScreenHost;

/**
 * Xiangqi (1012) between two clients at one table of the stand-in: B challenges A (GameRoom.sendPlayerJoin), the
 * stand-in invites A (0x060107), A accepts (GameRoom.onInvite's dialog, then enterSavedRoom and answerInvite), the
 * stand-in deals (0x090101) when both sit, the players move in turn, and B's resignation ends the round.
 */
public class XiangqiRoundTest {

    private Process server;
    private SubscribedCarrier carrier;
    private SocialPeer peer;

    @After
    public void stopStandIns() throws Exception {
        if (peer != null) {
            peer.close();
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void aWholeRound() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85269876543");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(0);
        Phone.waitFor(GameScreen.class, 20000);
        int me = AppController.settings.getInt(0);
        peer = new SocialPeer("85269876543");
        peer.send(SocialPeer.packet(0x030105).s32(peer.uid).s32(me).u8(0).s32(0).u8(1).str(null));
        assertNotNull(peer.next(0, 3000));
        peer.send(SocialPeer.packet(0x06010B).s32(peer.uid).s32(0).s32(1012).s32(1));
        long end = System.currentTimeMillis() + 5000;
        while (GameRoom.savedRoomId != 1012 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.press(Phone.LEFT_SOFT);
        ChessGame game = (ChessGame) Phone.waitFor(ChessGame.class, 10000);
        byte[] start = peer.next(0x090101, 5000);
        assertNotNull("the stand-in deals when both sit", start);
        end = System.currentTimeMillis() + 5000;
        while (!(GameRoom.busy && game.playerIds[1] == peer.uid) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        int session = GameRoom.turnTime;
        assertEquals("the game session of the start packet", 257, session);
        // B (red, seat 0) moves first: its soldier (0,3) -> (0,4), sent in black's frame as the client sends it
        peer.send(SocialPeer.packet(0x090102).s32(session).s32(peer.uid).u8(8).u8(6).u8(8).u8(5).s16(60).u8(0));
        waitForPiece(game, 8, 5, 17);
        assertEquals("from its square", 8, board(game)[6][8]);
        // the move's animation ends with A's turn (state 10)
        end = System.currentTimeMillis() + 8000;
        while (((Integer) field(game, "gameState")).intValue() != 10 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A's turn: the soldier (0,3) sideways before the river is refused by the client's rules, forward is played
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("no move sent", false, game.awaitingReply);
        assertEquals("the soldier stays", 7, board(game)[3][0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        waitForPiece(game, 0, 4, 7);
        assertNotNull("B's own move echoed", peer.next(0x090102, 3000));
        byte[] relayed = peer.next(0x090102, 3000);
        assertNotNull("A's move reaches B", relayed);
        assertEquals("A's move in A's frame", 4, relayed[14]);
        // B resigns: the stand-in ends the round
        peer.send(SocialPeer.packet(0x090103).s32(session).s32(peer.uid).u8(3).s16(0));
        assertNotNull(peer.next(0x090104, 3000));
        // the end packet (fewer than ten moves: ChessGame says the round counts for nothing, and how many moves
        // it had); B's resignation made A the winner in the scores (0x060117) that come first
        SocialPath.waitForDialog("\u672c\u5c40\u5171\u8d70\u68cb2", 5000);
        assertEquals("the round is over", 30, ((Integer) field(game, "gameState")).intValue());
        assertEquals("A won", 1, game.getScoreFor(me));
        assertEquals("B lost", 0, game.getScoreFor(peer.uid));
    }

    private static int[][] board(ChessGame game) throws Exception {
        return (int[][]) SocialPath.field(game, "board");
    }

    private static Object field(Object o, String name) throws Exception {
        return SocialPath.field(o, name);
    }

    private static void waitForPiece(ChessGame game, int x, int y, int piece) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (board(game)[y][x] != piece && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("piece at " + x + "," + y, piece, board(game)[y][x]);
    }
}
