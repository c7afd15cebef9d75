package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
    static byte[] startPacket(int me, int other, int session, byte[] tiles) {
        SocialPeer.Packet p = new SocialPeer.Packet().s32(1016).s32(session).s16(300);
        PairsRulesTest.player(PairsRulesTest.player(p, me), other);
        return p.s16(0).s16(tiles.length).bytes(tiles).s16(100).s16(0).s16(0).u8(0).u8(0).toByteArray();
    }

    static Object field(String name) throws Exception {
        return SocialPath.field(game, name);
    }

    static Object[][] board() throws Exception {
        return (Object[][]) field("board");
    }

    static boolean settled() throws Exception {
        return ((Boolean) field("boardSettled")).booleanValue() && !((Boolean) field("hasPendingSwap")).booleanValue();
    }

    @BeforeClass
    public static void start() throws Exception {
        PairsRulesTest.startWithPaks("pong.pak");
        GameRoom.levelCap = 1;
        game = new GameScreen2();
        game.onBeforePaint(); // its images, loaded as the room's first paint does before a round (not racing the paint thread)
        int me = AppController.settings.getInt(0);
        game.dispatchAction(0x170101, new ByteReader(startPacket(me, me + 1, 66, cells(BOARD))));
        PairsRulesTest.waitUntil("the tiles have fallen into place", () -> (Boolean) field("running") && settled());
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
        PairsRulesTest.waitUntil("the board is still again", () -> settled());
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
        PairsRulesTest.waitUntil("three tiles cleared", () -> ((int[]) field("matchCounts"))[0] >= 3);
    }

    @Test
    public void c_theOtherPlayersClearsLowerThisPlayersBar() throws Exception {
        int me = AppController.settings.getInt(0);
        int[] bar = (int[]) field("sliderValues");
        int mine = bar[0];
        game.dispatchAction(0x170102, clears(me));
        assertEquals("this player's own echo changes nothing", mine, bar[0]);
        game.dispatchAction(0x170102, clears(me + 1));
        assertEquals("the other side's 30 tiles come off this bar", mine - 30, bar[0]);
        assertEquals(30, ((int[]) field("matchCounts"))[1]);
    }

    /** A clears packet 0x170102 (as GameScreen2.onUseResult writes it) from the player: 30 tiles, five bonus counts. */
    static ByteReader clears(int user) {
        return new ByteReader(new SocialPeer.Packet().s32(66).s32(user).s16(30).s16(5).bytes(new byte[5]).toByteArray());
    }

    @Test
    public void d_theEndPacketNamesTheWinner() throws Exception {
        int me = AppController.settings.getInt(0);
        game.dispatchAction(0x170104, new ByteReader(PairsRulesTest.endPacket(me, me + 1, me + 1)));
        PairsRulesTest.waitUntil("the result panels", () -> field("resultPanels") != null);
        assertEquals(me + 1, ((Integer) field("winnerId")).intValue());
        assertEquals("this side lost: its bar is empty", 0, ((int[]) field("sliderValues"))[0]);
        assertTrue("the round is over", !((Boolean) field("running")).booleanValue());
    }
}
