/*
 * Builds a ChessGame whose board comes only from dispatching a start packet, then checks that
 * board and the answers of the private isLegalMove, called through reflection. Most tests share
 * one game and only ask whether a move is legal. The general's test works on its own fresh game
 * because applying the move changes that game's state.
 */
package client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.ChessGame;

/** Xiangqi's start (the start packet 0x090101 sets ChessGame's start board) and its rules (ChessGame.isLegalMove). */
public class XiangqiRulesTest {

    /**
     * Shared by the legality tests, which rely on isLegalMove leaving the board as it is.
     */
    private static ChessGame game;
    private static Method legal;

    @BeforeClass
    public static void startPosition() throws Exception {
        Phone.start();
        game = started();
        // The signature is the piece followed by from x, from y, to x and to y, all ints, matching
        // the call in move.
        legal = PairsRulesTest.method(ChessGame.class, "isLegalMove", int.class, int.class, int.class, int.class, int.class);
    }

    /** A room at the start position, red = me. */
    private static ChessGame started() {
        ChessGame room = new ChessGame();
        int me = AppController.settings.getInt(0);
        // the one-time setup (startLoading) reads the string table, which PakReader.loadStrings cannot open yet
        // (its resource name is blank): seat the room as startLoading does and skip the rest
        room.initSeats(2);
        room.menuItems = new String[] {""};
        // me + 1 gives the other player an id different from this client's.
        room.dispatchAction(0x090101, new ByteReader(startPacket(me, me + 1)));
        return room;
    }

    /** The start packet's body (ChessGame.onPurchaseResult): two players, the session, the clocks, red = me. */
    static byte[] startPacket(int me, int other) {
        // The first byte is the player count; each player's record is followed by three padding
        // values, s16, s32 and s16.
        SocialPeer.Packet p = new SocialPeer.Packet().u8(2);
        for (int id : new int[] {me, other}) {
            PairsRulesTest.player(p, id).s16(0).s32(0).s16(0);
        }
        return p.s32(1012).s32(77).s16(600).s16(60).s32(me).s16(0).u8(0).u8(1).toByteArray();
    }

    @Test
    public void theStartPacketSetsTheStartBoard() throws Exception {
        int[][] b = board();
        // Rows are indexed [y][x] with y from 0 to 9. 8 is an empty square. The tests below name
        // the pieces as 1 chariot, 2 horse, 3 elephant, 5 general, 6 cannon and 7 soldier; the
        // pieces numbered 11 to 17 fill the far rows.
        int[][] start = {{1, 2, 3, 4, 5, 4, 3, 2, 1}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 6, 8, 8, 8, 8, 8, 6, 8},
            {7, 8, 7, 8, 7, 8, 7, 8, 7}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8},
            {17, 8, 17, 8, 17, 8, 17, 8, 17}, {8, 16, 8, 8, 8, 8, 8, 16, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8},
            {11, 12, 13, 14, 15, 14, 13, 12, 11}};
        for (int y = 0; y < 10; y++) {
            org.junit.Assert.assertArrayEquals("row " + y, start[y], b[y]);
        }
        org.junit.Assert.assertEquals("red (the first player, this side) is to move", 10, SocialPath.field(game, "gameState"));
    }

    private static boolean move(int fx, int fy, int tx, int ty) throws Exception {
        int[][] b = board();
        // The piece passed is whatever stands on the from square, so each case depends on the
        // start board above.
        return ((Boolean) legal.invoke(game, b[fy][fx], fx, fy, tx, ty)).booleanValue();
    }

    private static int[][] board() throws Exception {
        return (int[][]) SocialPath.field(game, "board");
    }

    @Test
    public void legalMovesAreAllowed() throws Exception {
        // The horse's leg square (1,1) is empty, so the L to (2,2) is open.
        assertTrue("horse's L with a free leg", move(1, 0, 2, 2));
        assertTrue("chariot along a clear file", move(0, 0, 0, 2));
        // Column 1 from row 3 down holds exactly one piece, the 16 at row 7, which screens the
        // capture of the 12 at row 9.
        assertTrue("cannon captures over one screen", move(1, 2, 1, 9));
        assertTrue("soldier one step forward", move(0, 3, 0, 4));
        assertTrue("elephant two diagonal steps", move(2, 0, 4, 2));
    }

    @Test
    public void illegalMovesAreRefused() throws Exception {
        // The soldier at (0,3) stands between the chariot and row 4.
        assertFalse("chariot through a piece", move(0, 0, 0, 4));
        assertFalse("onto an own piece", move(0, 0, 1, 0));
        // The 16 at (1,7) is the first piece in the column, with nothing between to screen it.
        assertFalse("cannon captures with no screen", move(1, 2, 1, 7));
        assertFalse("soldier sideways before the river", move(0, 3, 1, 3));
        assertFalse("horse off its L", move(1, 0, 1, 2));
    }

    /** The general's square (the check marker's, the facing generals' rule) moves with the general, not with a check. */
    @Test
    public void theGeneralsSquareMovesWithItsMove() throws Exception {
        // A fresh game keeps the shared one at the start position.
        ChessGame g = started();
        assertTrue("the general's step", ((Boolean) legal.invoke(g, 5, 4, 0, 4, 1)).booleanValue());
        org.junit.Assert.assertArrayEquals("checked, not moved", new int[] {4, 0}, (int[]) SocialPath.field(g, "redGeneral"));
        int[] from = (int[]) SocialPath.field(g, "selectedFrom");
        int[] to = (int[]) SocialPath.field(g, "selectedTo");
        // openFriendDialog applies the move held in selectedFrom and selectedTo, so the general's
        // step is written there first.
        from[0] = 4; from[1] = 0; to[0] = 4; to[1] = 1;
        PairsRulesTest.method(ChessGame.class, "openFriendDialog").invoke(g);
        org.junit.Assert.assertArrayEquals("moved", new int[] {4, 1}, (int[]) SocialPath.field(g, "redGeneral"));
    }
}
