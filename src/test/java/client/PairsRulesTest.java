package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static client.SocialPath.field;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.ChessRoomGame;
import unnamed.GameRoom;

/** The pairing game 1081 (ChessRoomGame): its start packet 0x1E0101 lays the board; findPath joins a pair. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PairsRulesTest {

    private static ChessRoomGame game;

    /** A player in the games' start packets (id, a blank name, flags, time 1, score, rank, level) as the rooms read it. */
    static SocialPeer.Packet player(SocialPeer.Packet p, int id) {
        return p.s32(id).str(null).s32(0).s16(1).u8(0).s32(0).s16(0);
    }

    /**
     * A start packet's body (ChessRoomGame.readGameStart): two players, the session, the clock, the 64 cells, and the
     * round's item limits: pairs of (use limit, value).
     */
    static byte[] startPacket(int me, int other, int session, byte[] cells, int... limits) {
        SocialPeer.Packet p = new SocialPeer.Packet().u8(2);
        for (int id : new int[] {me, other}) {
            player(p, id).s16(100);
        }
        p.s32(1081).s32(session).s16(300).s16(cells.length).bytes(cells).s16(limits.length / 2);
        for (int l : limits) {
            p.s16(l);
        }
        return p.s16(0).u8(0).u8(0).toByteArray();
    }

    /** An end packet's body (ChessRoomGame's 0x1E0103, GameScreen2's 0x170104): two players' blank scores, the winner. */
    static byte[] endPacket(int me, int other, int winner) {
        SocialPeer.Packet p = new SocialPeer.Packet().u8(2);
        for (int id : new int[] {me, other}) {
            p.s32(id).s32(0).s32(0).s16(0).s32(0).s32(0).s16(0).s32(0).s32(0).s16(0);
        }
        return p.s32(0).s32(winner).s16(0).s16(0).bytes(new byte[] {0, 1, 2, 3, 4, 5}).toByteArray();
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

    /** Starts the phone with the game's pak, gameComm.pak and comm.pak stored (blank images up to 63, 70 and 81). */
    static void startWithPaks(String pak) throws Exception {
        Phone.start();
        Phone.installPak(pak, 63);
        Phone.installPak("gameComm.pak", 70);
        Phone.installPak("comm.pak", 81);
    }

    /** A private method of the program's class, made callable. */
    static Method method(Class c, String name, Class... params) throws Exception {
        Method m = c.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    /** Polls done every 50 ms for up to ms; returns its last answer. */
    static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        assertTrue(what, LoginPath.until(8000, done));
    }

    @BeforeClass
    public static void start() throws Exception {
        startWithPaks("findSame.pak");
        GameRoom.levelCap = 1;
        game = new ChessRoomGame();
        game.onBeforePaint(); // its images, loaded as the room's first paint does before a round (not racing the paint thread)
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
        waitUntil("the round has begun", () -> (Boolean) field(game, "playing"));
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
        waitUntil("the joined A pair is removed", () -> ((Object[][]) field(game, "board"))[7][2] == null
                && ((Object[][]) field(game, "board"))[7][5] == null);
        assertEquals("two tiles fewer", before - 2, ((int[]) field(game, "remaining"))[0]);
    }

    /** A progress packet 0x1E0102 (as ChessRoomGame.sendState writes it) from the given player. */
    private static ByteReader progress(int user, int left) {
        return new ByteReader(new SocialPeer.Packet().s32(55).s32(user).s16(left).u8(0).s16(0).u8(0).toByteArray());
    }

    @Test
    public void d_theOtherPlayersPairsEmptyThisPlayersGauge() throws Exception {
        int me = AppController.settings.getInt(0);
        int[] gauges = (int[]) field(game, "gauges");
        int left = ((int[]) field(game, "remaining"))[1];
        int mine = gauges[0];
        game.dispatchAction(0x1E0102, progress(me, left - 4));
        assertEquals("this player's own echo changes nothing", mine, gauges[0]);
        game.dispatchAction(0x1E0102, progress(me + 1, left - 4));
        assertEquals("two pairs cleared on the other side take 4 a tile / 2", mine - 8, gauges[0]);
        assertEquals(left - 4, ((int[]) field(game, "remaining"))[1]);
    }

    @Test
    public void e_theEndPacketNamesTheWinner() throws Exception {
        int me = AppController.settings.getInt(0);
        game.dispatchAction(0x1E0103, new ByteReader(endPacket(me, me + 1, me)));
        waitUntil("the result panels", () -> field(game, "dialogButtons") != null);
        assertEquals(me, ((Integer) field(game, "winnerId")).intValue());
        assertEquals("the loser's gauge is empty", 0, ((int[]) field(game, "gauges"))[1]);
        assertEquals("the round is over", Boolean.FALSE, field(game, "playing"));
    }

    @Test
    public void f_aMediumRoomPaintsItsRoundAndKeepsItsItemLimits() throws Exception {
        GameRoom.levelCap = 2;
        final ChessRoomGame medium = new ChessRoomGame();
        medium.onBeforePaint();
        int me = AppController.settings.getInt(0);
        // one potion (618) this round
        medium.dispatchAction(0x1E0101, new ByteReader(startPacket(me, me + 1, 56, cells(BOARD), 1, 100, 1, 20, 1, 3)));
        waitUntil("the medium room's round has begun", () -> (Boolean) field(medium, "playing"));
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
