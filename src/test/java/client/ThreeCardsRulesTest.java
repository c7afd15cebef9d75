package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppController;
import unnamed.BaseConnection;
import unnamed.ByteReader;
import unnamed.ThreeCardsGame;

/**
 * Three-card poker (1009, ThreeCardsGame): the start packet 0x190101 deals a table of three; the own bets go out as
 * 0x190102 only on the own turn (follow, raise from the menu, look, fold, compare), a player who has looked pays
 * twice the stake and may fold; raises, seen players and folds relayed by the server move the stake and the turn;
 * the compare button opens only when two players remain; the scores 0x060117 and the result 0x190103 name the winner.
 */
public class ThreeCardsRulesTest {

    private static ThreeCardsGame game;
    private static final java.util.Vector SENT = new java.util.Vector();
    private static int me;
    private static final int A = 9001, B = 9002, SESSION = 4242;

    @BeforeClass
    public static void table() throws Exception {
        PairsRulesTest.startWithPaks("threeCards.pak");
        AppController.settings.setInt(0, 8001); // a user id, as after a login (seats with id 0 stay empty)
        me = AppController.settings.getInt(0);
        // the connection that PacketHandler.sendPacket hands each packet to: here it keeps them
        Field c = AppController.class.getDeclaredField("connection");
        c.setAccessible(true);
        c.set(null, new BaseConnection("socket://test") {
            public void handlePacket(byte[] data) {
                SENT.addElement(data);
            }

            public void onDisconnect() {
            }

            public void run() {
            }
        });
        game = new ThreeCardsGame();
        // the one-time setup (onEnter) reads the string table, which PakReader.loadStrings cannot open yet (its
        // resource name is blank): mark it done, as XiangqiRulesTest does for ChessGame
        game.menuItems = new String[] {""};
        game.setReady(true);
    }

    /** Deals a new round: the start packet's body (ThreeCardsGame.readRoomInfo) for me, A and B, ante 10 each. */
    private static void deal(int first) throws Exception {
        game.awaitingReply = false; // as the previous round's result (resetAfterRound) leaves it
        int[] ids = {me, A, B};
        SocialPeer.Packet p = new SocialPeer.Packet().u8(3);
        for (int i = 0; i < 3; i++) {
            p.s32(ids[i]).str("p" + i).u8(0).s32(0).s16(1).u8(0).s32(0).s32(0).s32(0).s32(0).s16(0).s16(0).s16(3)
                    .bytes(new byte[] {0x11, 0x22, 0x33}).s32(10).s32(1).s32(0).s32(0);
        }
        p.s32(1).s32(SESSION).s16(30).s32(0).s32(1000).s32(first).s32(300).bytes(new byte[3]);
        game.dispatchAction(0x190101, new ByteReader(p.toByteArray()));
        LoginPath.until(10000, () -> intField("gameState") == 1);
        assertEquals("the round starts after the intro", 1, intField("gameState"));
    }

    /** A bet relayed by the server (0x190102: session, player, action, amount), as the message queue hands it on. */
    private static void relay(int player, int action, int amount) throws Exception {
        SocialPeer.Packet p = new SocialPeer.Packet().s32(SESSION).s32(player).u8(action).s32(amount);
        assertTrue(game.onMessage(0x190102, new ByteReader(p.toByteArray())));
    }

    private static Object field(String name) throws Exception {
        return SocialPath.field(game, name);
    }

    private static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    private static boolean myTurn() throws Exception {
        return ((Boolean) field("myTurn")).booleanValue();
    }

    /** The confirm soft key (dispatchCommand with the room's confirm button) on the selected action button. */
    private static void confirm() throws Exception {
        game.dispatchCommand(field("confirmButton"), game);
    }

    private static void select(int button) throws Exception {
        Field f = ThreeCardsGame.class.getDeclaredField("selectedButton");
        f.setAccessible(true);
        f.setInt(game, button);
    }

    /** The last packet sent: 0x190102 with the session and my id; returns {action, amount}. */
    private static int[] sent() throws Exception {
        assertFalse("a packet went out", SENT.isEmpty());
        java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream((byte[]) SENT.lastElement()));
        SENT.removeAllElements();
        assertEquals(0x19, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals("the game session", SESSION, in.readInt());
        assertEquals(me, in.readInt());
        return new int[] {in.readByte(), in.readInt()};
    }

    @Test
    public void aBetGoesOutOnlyOnTheOwnTurn() throws Exception {
        deal(B);
        assertFalse(myTurn());
        SENT.removeAllElements();
        confirm();
        assertTrue("no bet while another player is to act", SENT.isEmpty());
        relay(B, 1, 10);
        assertTrue("B followed: my turn", myTurn());
        select(0);
        confirm();
        assertEquals("a blind follow of the ante", "1 10", str(sent()));
        assertTrue(game.awaitingReply);
        relay(me, 1, 10);
        assertFalse("my own bet, relayed back, ends my turn", myTurn());
        assertEquals("A is next", A, intField("currentPlayer"));
        assertEquals("three antes and two follows", 50, intField("totalBet"));
    }

    @Test
    public void raisesAndSeenPlayersSetTheStake() throws Exception {
        deal(A);
        relay(A, 1, 40);
        assertEquals("a blind raise to 40 is the next stake", 40, intField("bidStep"));
        relay(B, 6, 0);
        assertTrue("B looked at the cards", ((boolean[]) field("cardsSeen"))[2]);
        relay(B, 4, 80);
        assertEquals("a seen player pays double: the blind stake stays 40", 40, intField("bidStep"));
        assertTrue(myTurn());
    }

    @Test
    public void compareOpensOnlyWhenTwoPlayersRemain() throws Exception {
        deal(me);
        boolean[] enabled = (boolean[]) field("buttonEnabled");
        assertFalse("three players: no compare", enabled[2]);
        Method move = PairsRulesTest.method(ThreeCardsGame.class, "moveSelection", int.class);
        select(1);
        move.invoke(game, Integer.valueOf(1));
        assertEquals("moving right skips the closed compare button", 3, intField("selectedButton"));
        select(0);
        confirm();
        relay(me, 1, 10);
        relay(A, 6, 0);
        relay(A, 3, 0);
        assertTrue("A folded: two remain, compare opens", enabled[2]);
        assertEquals("the folded A is passed over", B, intField("currentPlayer"));
        relay(B, 1, 10);
        assertTrue(myTurn());
        select(2);
        confirm();
        assertEquals("a blind compare at the stake", "2 10", str(sent()));
    }

    @Test
    public void raisingAndLooking() throws Exception {
        deal(me);
        select(1);
        confirm();
        assertTrue("the raise menu opens", ((Boolean) field("viewingMenu")).booleanValue());
        assertEquals("raises by 100 up to the raise limit", "[100, 200, 300]",
                java.util.Arrays.toString((int[]) field("menuValues")));
        confirm();
        assertEquals("a blind raise: the stake and 100", "1 110", str(sent()));
        relay(me, 1, 110);
        relay(A, 1, 110);
        relay(B, 1, 110);
        select(3);
        confirm();
        assertEquals("blind, the fourth button looks at the cards", "6 0", str(sent()));
        relay(me, 6, 0);
        select(0);
        confirm();
        assertEquals("a seen player follows at twice the stake", "4 220", str(sent()));
        relay(me, 4, 220);
        relay(A, 1, 110);
        relay(B, 1, 110);
        select(3);
        confirm();
        assertEquals("seen, the fourth button folds", "3 0", str(sent()));
    }

    private static String str(int[] actionAndAmount) {
        return actionAndAmount[0] + " " + actionAndAmount[1];
    }

    @Test
    public void theResultNamesTheWinner() throws Exception {
        deal(me);
        int[] ids = {me, A, B};
        SocialPeer.Packet p = new SocialPeer.Packet().s32(1009).s32(SESSION).s16(3);
        for (int i = 0; i < 3; i++) {
            p.s32(ids[i]).s32(i == 0 ? 30 : 0).bytes(new byte[28]).s16(0).str("").s16(i == 0 ? 1 : 0);
        }
        game.dispatchAction(0x060117, new ByteReader(p.toByteArray()));
        p = new SocialPeer.Packet().u8(3);
        for (int i = 0; i < 3; i++) {
            p.s32(ids[i]).s32(0).s32(0).s16(0).s16(3).bytes(new byte[] {(byte) (0x11 + i), 0x22, 0x33}).s32(0).s32(0).s32(0)
                    .str("");
        }
        p.s32(0).s32(0).str("").s16(0).s32(10).s32(300).u8(0).str("");
        assertTrue(game.onMessage(0x190103, new ByteReader(p.toByteArray())));
        assertEquals("the round is over", 2, intField("gameState"));
        assertTrue("the scores name me the winner", ((Boolean) field("won")).booleanValue());
        assertEquals("the others' cards are shown", 0x12, ((byte[][]) field("seatCards"))[1][0]);
    }
}
