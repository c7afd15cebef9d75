/*
 * Checks CardGameCanvas's landlord rules without a running game, by calling its private methods
 * through reflection on one instance shared by every test. beats asks canBeat whether a hand
 * answers a last play; leads asks whether it may open a round. set writes private int fields so
 * call can run a no-argument method from a chosen bidding state, and call returns that method's
 * Integer result or, failing that, the field choice. Because game and GameRoom's statics stay
 * shared, one test's field values remain for the next unless it sets them again.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CardGameCanvas;
import unnamed.GameRoom;

/**
 * The landlord game's rules (1001): the bids a player may choose (CardGameCanvas.nextScore, scoreChoice), and what
 * beats the last play and what is refused (canBeat, classify). Ranks as the hand holds them (ByteUtil.getLowNibble):
 * 1..13 = 3..K, A, 2; 14, 15 the jokers; highest first.
 */
public class CardsRulesTest {

    private static CardGameCanvas game;
    private static Method canBeat;

    @BeforeClass
    public static void rules() throws Exception {
        Phone.start();
        game = new CardGameCanvas();
        canBeat = PairsRulesTest.method(CardGameCanvas.class, "canBeat", byte[].class, byte[].class, boolean.class,
                boolean.class);
        // GameRoom.levelCap is static, so this one value holds for every test in the class.
        GameRoom.levelCap = 1;
    }

    private static byte[] ranks(int... r) {
        byte[] b = new byte[r.length];
        for (int i = 0; i < r.length; i++) {
            b[i] = (byte) r[i];
        }
        return b;
    }

    private static boolean beats(byte[] mine, byte[] last) throws Exception {
        // Both flags false: the hand answers a last play rather than opening.
        return ((Boolean) canBeat.invoke(game, mine, last, Boolean.FALSE, Boolean.FALSE)).booleanValue();
    }

    private static boolean leads(byte[] mine) throws Exception {
        // The first flag true makes the call a lead, so the last-play argument is only a
        // placeholder single of rank 0.
        return ((Boolean) canBeat.invoke(game, mine, ranks(0), Boolean.TRUE, Boolean.FALSE)).booleanValue();
    }

    @Test
    public void higherPlaysOfTheSameKindBeat() throws Exception {
        assertTrue("pair of 5s over pair of 4s", beats(ranks(3, 3), ranks(2, 2)));
        assertTrue("a 2 over an ace", beats(ranks(13), ranks(12)));
        assertTrue("straight 5-9 over 4-8", beats(ranks(7, 6, 5, 4, 3), ranks(6, 5, 4, 3, 2)));
        assertTrue("three 6s over three 4s", beats(ranks(4, 4, 4), ranks(2, 2, 2)));
        assertTrue("pairs 556677 over 445566", beats(ranks(5, 5, 4, 4, 3, 3), ranks(4, 4, 3, 3, 2, 2)));
        // The trio's rank decides (5 beats 4); the single may stand before or after the trio in
        // the array.
        assertTrue("three 7s and a 3 over three 6s and a J", beats(ranks(5, 5, 5, 1), ranks(9, 4, 4, 4)));
    }

    @Test
    public void lowerOrOtherPlaysAreRefused() throws Exception {
        assertFalse("pair of 3s under pair of 4s", beats(ranks(1, 1), ranks(2, 2)));
        assertFalse("an equal pair", beats(ranks(2, 2), ranks(2, 2)));
        assertFalse("a single on a pair", beats(ranks(5), ranks(2, 2)));
        assertFalse("a longer straight on a shorter", beats(ranks(8, 7, 6, 5, 4, 3), ranks(6, 5, 4, 3, 2)));
        assertFalse("two unmatched cards", beats(ranks(5, 3), ranks(2, 1)));
        // Rank 13 is the 2, so 13..9 would run through the 2, which is refused.
        assertFalse("a straight up to the 2 is no straight", leads(ranks(13, 12, 11, 10, 9)));
        assertFalse("two unmatched cards lead nothing", leads(ranks(5, 3)));
        // Four of a kind with a single added is judged as a plain play, not a bomb, and so cannot
        // beat a pair the way four alone does.
        assertFalse("four 6s and a J are no bomb", beats(ranks(9, 4, 4, 4, 4), ranks(13, 13)));
    }

    @Test
    public void bombsAndTheRocketBeatAll() throws Exception {
        assertTrue("four 3s over a pair of 2s", beats(ranks(1, 1, 1, 1), ranks(13, 13)));
        assertTrue("a higher bomb", beats(ranks(2, 2, 2, 2), ranks(1, 1, 1, 1)));
        assertFalse("a lower bomb", beats(ranks(1, 1, 1, 1), ranks(2, 2, 2, 2)));
        assertTrue("the rocket over a bomb", beats(ranks(15, 14), ranks(13, 13, 13, 13)));
        assertFalse("no bomb over the rocket", beats(ranks(13, 13, 13, 13), ranks(15, 14)));
        assertTrue("a bomb leads", leads(ranks(4, 4, 4, 4)));
        // bombSelected is state the preceding leads call left on game, so this must directly
        // follow it.
        assertEquals("and counts as a bomb", Boolean.TRUE, bombSelected());
    }

    private static void set(String name, int value) throws Exception {
        Field f = CardGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(game, value);
    }

    private static int call(String method) throws Exception {
        Object r = PairsRulesTest.method(CardGameCanvas.class, method).invoke(game);
        // A method that returns no Integer (nextScore, for one) leaves its result in choice, which
        // is read instead.
        return (Integer) (r instanceof Integer ? r : SocialPath.field(game, "choice"));
    }

    @Test
    public void aBidMustTopTheHighestOrPass() throws Exception {
        GameRoom.playerCount = 3;
        set("bidRound", 1);
        set("highestBid", 1);
        set("choice", 0);
        // Starting from choice 0 with the highest bid 1, the offers go 0, then 2, 3, 0: a bid of 1
        // never comes up, as it does not top 1.
        StringBuffer offered = new StringBuffer().append(call("scoreChoice"));
        for (int i = 0; i < 3; i++) {
            call("nextScore");
            offered.append(call("scoreChoice"));
        }
        assertEquals("after a bid of 1: pass, 2, 3, and round again", "0230", offered.toString());
        set("bidRound", 2);
        set("highestBid", 0);
        set("choice", 3);
        call("nextScore");
        // From choice 3 in round 2 with no bid yet, nextScore wraps past 0 to 1, since a pass is
        // not offered here.
        assertEquals("after two passes the last caller cannot pass", 1, call("scoreChoice"));
    }

    @Test
    public void theHintToATrioWithAPairTakesAnotherPair() throws Exception {
        game.playerIds = new int[] {1, 2, 3};
        set("lastPlayerId", 2);
        Method hint = PairsRulesTest.method(CardGameCanvas.class, "findHint", byte[].class, byte[].class);
        // three 6s and two 4s; the hand holds 2, KKK, 99, 777, 5, 333 (indexes from the highest)
        byte[] chosen = (byte[]) hint.invoke(game, ranks(4, 4, 4, 2, 2), ranks(13, 11, 11, 11, 7, 7, 5, 5, 5, 3, 1, 1, 1));
        // In the hand, 777 (rank 5) sits at indexes 6..8 and 99 (rank 7) at 4, 5, so the hint
        // lists the trio first and then the pair.
        assertEquals("777 and 99", "[6, 7, 8, 4, 5]", java.util.Arrays.toString(chosen));
    }

    private static Boolean bombSelected() throws Exception {
        return Boolean.valueOf(game.bombSelected);
    }
}
