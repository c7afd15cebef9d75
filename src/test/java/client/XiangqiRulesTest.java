package client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.ChessGame;

/** Xiangqi's start (the start packet 0x090101 sets ChessGame's start board) and its rules (ChessGame.isLegalMove). */
public class XiangqiRulesTest {

    private static ChessGame game;
    private static Method legal;

    @BeforeClass
    public static void startPosition() throws Exception {
        Phone.start();
        game = new ChessGame();
        int me = AppController.settings.getInt(0);
        // the one-time setup (startLoading) reads the string table, which PakReader.loadStrings cannot open yet
        // (its resource name is blank): seat the room as startLoading does and skip the rest
        game.initSeats(2);
        game.menuItems = new String[] {""};
        game.dispatchAction(0x090101, new ByteReader(startPacket(me, me + 1)));
        legal = ChessGame.class.getDeclaredMethod("isLegalMove", int.class, int.class, int.class, int.class, int.class);
        legal.setAccessible(true);
    }

    /** The start packet's body (ChessGame.onPurchaseResult): two players, the session, the clocks, red = me. */
    static byte[] startPacket(int me, int other) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        int[] ids = {me, other};
        for (int i = 0; i < 2; i++) {
            out.writeInt(ids[i]);
            out.writeShort(0);
            out.writeInt(0);
            out.writeShort(1);
            out.writeByte(0);
            out.writeInt(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeInt(0);
            out.writeShort(0);
        }
        out.writeInt(1012);
        out.writeInt(77);
        out.writeShort(600);
        out.writeShort(60);
        out.writeInt(me);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(1);
        return bytes.toByteArray();
    }

    @Test
    public void theStartPacketSetsTheStartBoard() throws Exception {
        int[][] b = (int[][]) getBoard();
        int[][] start = {{1, 2, 3, 4, 5, 4, 3, 2, 1}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 6, 8, 8, 8, 8, 8, 6, 8},
            {7, 8, 7, 8, 7, 8, 7, 8, 7}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8},
            {17, 8, 17, 8, 17, 8, 17, 8, 17}, {8, 16, 8, 8, 8, 8, 8, 16, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8},
            {11, 12, 13, 14, 15, 14, 13, 12, 11}};
        for (int y = 0; y < 10; y++) {
            org.junit.Assert.assertArrayEquals("row " + y, start[y], b[y]);
        }
        Field state = ChessGame.class.getDeclaredField("gameState");
        state.setAccessible(true);
        org.junit.Assert.assertEquals("red (the first player, this side) is to move", 10, state.getInt(game));
    }

    private static boolean move(int fx, int fy, int tx, int ty) throws Exception {
        int[][] b = (int[][]) getBoard();
        return ((Boolean) legal.invoke(game, b[fy][fx], fx, fy, tx, ty)).booleanValue();
    }

    private static Object getBoard() throws Exception {
        Field board = ChessGame.class.getDeclaredField("board");
        board.setAccessible(true);
        return board.get(game);
    }

    @Test
    public void legalMovesAreAllowed() throws Exception {
        assertTrue("horse's L with a free leg", move(1, 0, 2, 2));
        assertTrue("chariot along a clear file", move(0, 0, 0, 2));
        assertTrue("cannon captures over one screen", move(1, 2, 1, 9));
        assertTrue("soldier one step forward", move(0, 3, 0, 4));
        assertTrue("elephant two diagonal steps", move(2, 0, 4, 2));
    }

    @Test
    public void illegalMovesAreRefused() throws Exception {
        assertFalse("chariot through a piece", move(0, 0, 0, 4));
        assertFalse("onto an own piece", move(0, 0, 1, 0));
        assertFalse("cannon captures with no screen", move(1, 2, 1, 7));
        assertFalse("soldier sideways before the river", move(0, 3, 1, 3));
        assertFalse("horse off its L", move(1, 0, 1, 2));
    }
}
