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
 * The landlord game's play rules (1001, CardGameCanvas.canBeat and classify): what beats the last play and what is
 * refused. Ranks as the hand holds them (ByteUtil.getLowNibble): 1..13 = 3..K, A, 2; 14, 15 the jokers; highest first.
 */
public class CardsRulesTest {

    private static CardGameCanvas game;
    private static Method canBeat;

    @BeforeClass
    public static void rules() throws Exception {
        Phone.start();
        // CardGameCanvas's field initialiser reads the string table (PakReader.loadString), whose resource name is
        // blank in the first commit, so no constructor can run here: the rule methods need none of its state
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        game = (CardGameCanvas) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, CardGameCanvas.class);
        canBeat = CardGameCanvas.class.getDeclaredMethod("canBeat", byte[].class, byte[].class, boolean.class,
                boolean.class);
        canBeat.setAccessible(true);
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
        return ((Boolean) canBeat.invoke(game, mine, last, Boolean.FALSE, Boolean.FALSE)).booleanValue();
    }

    private static boolean leads(byte[] mine) throws Exception {
        return ((Boolean) canBeat.invoke(game, mine, ranks(0), Boolean.TRUE, Boolean.FALSE)).booleanValue();
    }

    @Test
    public void higherPlaysOfTheSameKindBeat() throws Exception {
        assertTrue("pair of 5s over pair of 4s", beats(ranks(3, 3), ranks(2, 2)));
        assertTrue("a 2 over an ace", beats(ranks(13), ranks(12)));
        assertTrue("straight 5-9 over 4-8", beats(ranks(7, 6, 5, 4, 3), ranks(6, 5, 4, 3, 2)));
        assertTrue("three 6s over three 4s", beats(ranks(4, 4, 4), ranks(2, 2, 2)));
        assertTrue("pairs 556677 over 445566", beats(ranks(5, 5, 4, 4, 3, 3), ranks(4, 4, 3, 3, 2, 2)));
    }

    @Test
    public void lowerOrOtherPlaysAreRefused() throws Exception {
        assertFalse("pair of 3s under pair of 4s", beats(ranks(1, 1), ranks(2, 2)));
        assertFalse("an equal pair", beats(ranks(2, 2), ranks(2, 2)));
        assertFalse("a single on a pair", beats(ranks(5), ranks(2, 2)));
        assertFalse("a longer straight on a shorter", beats(ranks(8, 7, 6, 5, 4, 3), ranks(6, 5, 4, 3, 2)));
        assertFalse("two unmatched cards", beats(ranks(5, 3), ranks(2, 1)));
        assertFalse("a straight up to the 2 is no straight", leads(ranks(13, 12, 11, 10, 9)));
        assertFalse("two unmatched cards lead nothing", leads(ranks(5, 3)));
    }

    @Test
    public void bombsAndTheRocketBeatAll() throws Exception {
        assertTrue("four 3s over a pair of 2s", beats(ranks(1, 1, 1, 1), ranks(13, 13)));
        assertTrue("a higher bomb", beats(ranks(2, 2, 2, 2), ranks(1, 1, 1, 1)));
        assertFalse("a lower bomb", beats(ranks(1, 1, 1, 1), ranks(2, 2, 2, 2)));
        assertTrue("the rocket over a bomb", beats(ranks(15, 14), ranks(13, 13, 13, 13)));
        assertFalse("no bomb over the rocket", beats(ranks(13, 13, 13, 13), ranks(15, 14)));
        assertTrue("a bomb leads", leads(ranks(4, 4, 4, 4)));
        assertEquals("and counts as a bomb", Boolean.TRUE, bombSelected());
    }

    private static Boolean bombSelected() throws Exception {
        return Boolean.valueOf(game.bombSelected);
    }
}
