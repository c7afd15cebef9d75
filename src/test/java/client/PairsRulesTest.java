package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.ChessRoomGame;
import unnamed.GameRoom;
import unnamed.UiUtil;

/** The pairing game 1081 (ChessRoomGame): its start packet 0x1E0101 lays the board; findPath joins a pair. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PairsRulesTest {

    private static ChessRoomGame game;

    /** Stores the stand-in's placeholder pak (stubs/makepak.py) in the record store, as the download does. */
    static void installPak(String name) throws Exception {
        File f = File.createTempFile("pak", ".pak");
        Process p = new ProcessBuilder("python3", "stubs/makepak.py", f.getPath(), "0-63").inheritIO().start();
        assertEquals(0, p.waitFor());
        byte[] data = Files.readAllBytes(f.toPath());
        f.delete();
        assertTrue(UiUtil.saveRecord(unnamed.PakReader.pakName(name, 0), data, 0, data.length));
    }

    /** A start packet's body (ChessRoomGame.readGameStart): two players, the session, the clock, the 64 cells. */
    static byte[] startPacket(int me, int other, int session, byte[] cells) throws Exception {
        return startPacket(me, other, session, cells, new int[0]);
    }

    /** The same with the round's item limits: pairs of (use limit, value). */
    static byte[] startPacket(int me, int other, int session, byte[] cells, int[] limits) throws Exception {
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
            out.writeShort(100);
        }
        out.writeInt(1081);
        out.writeInt(session);
        out.writeShort(300);
        out.writeShort(cells.length);
        out.write(cells);
        out.writeShort(limits.length / 2);
        for (int i = 0; i < limits.length; i++) {
            out.writeShort(limits[i]);
        }
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** The board: '.' empty, A-G tiles of kinds 1-7, X a tile of kind 9. */
    static final String[] BOARD = {
        "B..BCXC.",
        "....XXX.",
        "D.......",
        "...XEX..",
        "..D.X.X.",
        ".X...XEX",
        "XFXF....",
        "GXA..A..",
    };

    static byte[] cells(String[] rows) {
        byte[] cells = new byte[64];
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                char t = rows[r].charAt(c);
                cells[r * 8 + c] = (byte) (t == '.' ? 0 : t == 'X' ? 9 : t - 'A' + 1);
            }
        }
        return cells;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = ChessRoomGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!done.call().booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(what, done.call().booleanValue());
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        installPak("findSame.pak");
        installPak("gameComm.pak");
        installPak("comm.pak");
        GameRoom.levelCap = 1;
        game = new ChessRoomGame();
        int me = AppController.settings.getInt(0);
        game.dispatchAction(0x1E0101, new ByteReader(startPacket(me, me + 1, 55, cells(BOARD))));
    }

    @Test
    public void a_pairsJoinedByAtMostThreeStraightSegments() throws Exception {
        assertEquals("the start packet's session id", 55, GameRoom.turnTime);
        assertEquals("a straight line", 1, game.findPath(0, 0, 3, 0).length);
        assertEquals("one turn", 2, game.findPath(0, 2, 2, 4).length);
        byte[][] around = game.findPath(4, 0, 6, 0);
        assertEquals("two turns", 3, around.length);
        assertEquals("the middle segment runs one cell outside the grid", -1, around[1][1]);
    }

    @Test
    public void b_pairsThatCannotBeJoinedAreRefused() throws Exception {
        assertNull("different tiles", game.findPath(0, 0, 0, 2));
        assertNull("a tile walled in", game.findPath(1, 6, 3, 6));
        assertNull("a pair that needs more than three segments", game.findPath(4, 3, 6, 5));
    }

    @Test
    public void c_keysClearAJoinedPairAndRefuseAnother() throws Exception {
        waitUntil("the round has begun", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) field(game, "playing");
            }
        });
        final Object[][] board = (Object[][]) field(game, "board");
        int[] remaining = (int[]) field(game, "remaining");
        final int before = remaining[0];
        int[] keys = {Phone.UP, Phone.RIGHT, 53, Phone.RIGHT, Phone.RIGHT, 53};
        for (int k : keys) {
            Phone.press(k);
        }
        int[] cursor = (int[]) field(game, "cursorPos");
        assertTrue("the walled-in F and its twin stay", board[6][1] != null && board[6][3] != null);
        assertEquals("the mark has moved to the second F", 3, cursor[2]);
        keys = new int[] {Phone.DOWN, Phone.LEFT, 53, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, 53};
        for (int k : keys) {
            Phone.press(k);
        }
        waitUntil("the joined A pair is removed", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Object[][]) field(game, "board"))[7][2] == null && ((Object[][]) field(game, "board"))[7][5] == null;
            }
        });
        assertEquals("two tiles fewer", before - 2, ((int[]) field(game, "remaining"))[0]);
    }

    /** A progress packet 0x1E0102 (as ChessRoomGame.sendState writes it) from the given player. */
    static byte[] progress(int session, int user, int left, int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(session);
        out.writeInt(user);
        out.writeShort(left);
        out.writeByte(0);
        out.writeShort(score);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    public void d_theOtherPlayersPairsEmptyThisPlayersGauge() throws Exception {
        int me = AppController.settings.getInt(0);
        int[] gauges = (int[]) field(game, "gauges");
        int left = ((int[]) field(game, "remaining"))[1];
        int mine = gauges[0];
        game.dispatchAction(0x1E0102, new ByteReader(progress(55, me, left - 4, 0)));
        assertEquals("this player's own echo changes nothing", mine, gauges[0]);
        game.dispatchAction(0x1E0102, new ByteReader(progress(55, me + 1, left - 4, 0)));
        assertEquals("two pairs cleared on the other side take 4 a tile / 2", mine - 8, gauges[0]);
        assertEquals(left - 4, ((int[]) field(game, "remaining"))[1]);
    }

    @Test
    public void e_theEndPacketNamesTheWinner() throws Exception {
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
        out.writeInt(me);
        out.writeShort(0);
        out.writeShort(0);
        for (int i = 0; i < 6; i++) {
            out.writeByte(i);
        }
        game.dispatchAction(0x1E0103, new ByteReader(bytes.toByteArray()));
        waitUntil("the result panels", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(game, "dialogButtons") != null;
            }
        });
        assertEquals(me, ((Integer) field(game, "winnerId")).intValue());
        assertEquals("the loser's gauge is empty", 0, ((int[]) field(game, "gauges"))[1]);
        assertEquals("the round is over", Boolean.FALSE, field(game, "playing"));
    }

    @Test
    public void f_aMediumRoomPaintsItsRoundAndKeepsItsItemLimits() throws Exception {
        GameRoom.levelCap = 2;
        final ChessRoomGame medium = new ChessRoomGame();
        int me = AppController.settings.getInt(0);
        // one potion (618) this round
        medium.dispatchAction(0x1E0101, new ByteReader(startPacket(me, me + 1, 56, cells(BOARD), new int[] {1, 100, 1, 20, 1, 3})));
        waitUntil("the medium room's round has begun", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) field(medium, "playing");
            }
        });
        // the gauges, the item counters (one digit strip in this room) and the board
        medium.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        int[] limits = (int[]) field(medium, "itemLimits");
        medium.useItem(618, 0, 1, me);
        assertEquals("the one potion is used", 0, limits[0]);
        assertNull("and bought without a word", medium.getTopPopup());
        medium.useItem(618, 0, 1, me);
        assertEquals(0, limits[0]);
        assertTrue("a second one is refused with a message", medium.getTopPopup() instanceof unnamed.DialogPanel);
    }
}
