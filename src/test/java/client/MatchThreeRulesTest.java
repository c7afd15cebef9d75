package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.GameRoom;
import unnamed.GameScreen2;

/**
 * The match-three game 1016 (GameScreen2): its start packet 0x170101 lays the board; a swap that lines up three
 * is cleared, one that doesn't is swapped back; the end packet 0x170104 names the winner.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchThreeRulesTest {

    /** Colours 0-5 by row; no three in a line. (3,3)-(4,3) lines up three 4s in row 3; (3,3)-(3,4) lines up none. */
    static final String[] BOARD = {
        "40310202",
        "25100442",
        "03441304",
        "12342445",
        "05423454",
        "15314523",
        "42433201",
        "21144343",
    };

    private static GameScreen2 game;

    static byte[] cells(String[] rows) {
        byte[] cells = new byte[64];
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                cells[r * 8 + c] = (byte) (rows[r].charAt(c) - '0');
            }
        }
        return cells;
    }

    /** A start packet's body (GameScreen2.readStartInfo): the session, the clock, two players, the 64 tiles. */
    static byte[] startPacket(int me, int other, int session, byte[] tiles) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1016);
        out.writeInt(session);
        out.writeShort(300);
        int[] ids = {me, other};
        for (int i = 0; i < 2; i++) {
            out.writeInt(ids[i]);
            out.writeShort(0);
            out.writeInt(0);
            out.writeShort(1);
            out.writeByte(0);
            out.writeInt(0);
            out.writeShort(0);
        }
        out.writeShort(0);
        out.writeShort(tiles.length);
        out.write(tiles);
        out.writeShort(100);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static Object field(String name) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static Object[][] board() throws Exception {
        return (Object[][]) field("board");
    }

    static boolean settled() throws Exception {
        return ((Boolean) field("boardSettled")).booleanValue() && !((Boolean) field("hasPendingSwap")).booleanValue();
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        PairsRulesTest.installPak("pong.pak");
        PairsRulesTest.installPak("gameComm.pak");
        PairsRulesTest.installPak("comm.pak");
        GameRoom.levelCap = 1;
        game = new GameScreen2();
        int me = AppController.settings.getInt(0);
        game.dispatchAction(0x170101, new ByteReader(startPacket(me, me + 1, 66, cells(BOARD))));
        PairsRulesTest.waitUntil("the tiles have fallen into place", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(((Boolean) field("running")).booleanValue() && settled());
            }
        });
    }

    @Test
    public void a_aSwapThatMatchesNothingIsSwappedBack() throws Exception {
        assertEquals("the start packet's session id", 66, GameRoom.turnTime);
        Object upper = board()[3][3];
        Object lower = board()[4][3];
        // the cursor starts at (3,3): select it, then step down onto its neighbour
        Phone.press('5');
        Phone.press(Phone.DOWN);
        Thread.sleep(300);
        PairsRulesTest.waitUntil("the board is still again", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(settled());
            }
        });
        org.junit.Assert.assertArrayEquals("the swap was made", new int[] {3, 4, 3, 3}, (int[]) field("savedSwap"));
        assertSame("back in its cell", upper, board()[3][3]);
        assertSame("and its neighbour too", lower, board()[4][3]);
        assertEquals("nothing cleared", 0, ((int[]) field("matchCounts"))[0]);
    }

    @Test
    public void b_aSwapThatLinesUpThreeClearsThem() throws Exception {
        Phone.press(Phone.UP);
        Phone.press('5');
        Phone.press(Phone.RIGHT);
        PairsRulesTest.waitUntil("three tiles cleared", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(((int[]) field("matchCounts"))[0] >= 3);
            }
        });
    }

    @Test
    public void c_theOtherPlayersClearsLowerThisPlayersBar() throws Exception {
        int me = AppController.settings.getInt(0);
        int[] bar = (int[]) field("sliderValues");
        int mine = bar[0];
        game.dispatchAction(0x170102, new ByteReader(clears(66, me, 30)));
        assertEquals("this player's own echo changes nothing", mine, bar[0]);
        game.dispatchAction(0x170102, new ByteReader(clears(66, me + 1, 30)));
        assertEquals("the other side's 30 tiles come off this bar", mine - 30, bar[0]);
        assertEquals(30, ((int[]) field("matchCounts"))[1]);
    }

    /** A clears packet 0x170102 (as GameScreen2.onUseResult writes it) from the given player. */
    static byte[] clears(int session, int user, int combo) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(session);
        out.writeInt(user);
        out.writeShort(combo);
        // the five bonus counts GameScreen2 sends with every report (itemUseCounts)
        out.writeShort(5);
        out.write(new byte[5]);
        return bytes.toByteArray();
    }

    @Test
    public void d_theEndPacketNamesTheWinner() throws Exception {
        int me = AppController.settings.getInt(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        int[] ids = {me, me + 1};
        for (int i = 0; i < 2; i++) {
            out.writeInt(ids[i]);
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort(0);
        }
        out.writeInt(0);
        out.writeInt(me + 1);
        out.writeShort(0);
        out.writeShort(0);
        for (int i = 0; i < 6; i++) {
            out.writeByte(i);
        }
        game.dispatchAction(0x170104, new ByteReader(bytes.toByteArray()));
        PairsRulesTest.waitUntil("the result panels", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(field("resultPanels") != null);
            }
        });
        assertEquals(me + 1, ((Integer) field("winnerId")).intValue());
        assertEquals("this side lost: its bar is empty", 0, ((int[]) field("sliderValues"))[0]);
        assertTrue("the round is over", !((Boolean) field("running")).booleanValue());
    }
}
