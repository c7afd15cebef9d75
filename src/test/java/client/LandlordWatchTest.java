package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.CardGameCanvas;
import unnamed.HomeScreen;

/**
 * Watching a landlord round under way (XiangqiWatchTest's way): A's friend B, who allows it, plays with C and D; B
 * has bid 3, taken the bottom cards and led, and C and D have passed, when A watches B from the friend list. The
 * table opens with B's hand as it stands, B the landlord and the others' counts; B's next lead shows.
 */
public class LandlordWatchTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void watchARoundUnderWay() throws Exception {
        path.toHome(new String[] {"--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261234569", "--user",
            "85261234570"});
        SocialPeer b = path.peer;
        SocialPeer c = path.peer("85261234569");
        SocialPeer d = path.peer("85261234570");
        int me = AppController.settings.getInt(0);
        b.send(SocialPeer.packet(0x030105).s32(b.uid).s32(me).u8(0).s32(0).u8(1).str(null));
        b.send(SocialPeer.packet(0x01010D).s32(b.uid).str(null).str(null).u8(-1).s32(-1).u8(1).str(null).s32(0)
                .u8(-1).u8(-1).str(null).u8(-2).s32(-1).s32(-1));
        b.send(SocialPeer.packet(0x06010B).s32(b.uid).s32(c.uid).s32(1001).s32(11));
        byte[] invite = c.next(0x060107, 3000);
        c.send(SocialPeer.packet(0x060107).s32(1001).s32(11).s32(invite[14]).s32(c.uid).u8(0));
        assertNotNull("C sits next to B", c.next(0x06010A, 3000));
        d.send(SocialPeer.packet(0x060104).s32(1001).s32(d.uid).s32(11).u8(0));
        byte[] deal = b.next(0x070101, 10000);
        assertNotNull("the stand-in deals when the three sit", deal);
        int session = PairsRoundTest.s32(deal, 7);
        b.send(SocialPeer.packet(0x070102).s32(session).s32(b.uid).u8(3).u8(0).s32(-1));
        byte[] bid = b.next(0x070102, 5000);
        byte[] hand = LandlordRoundTest.hand(deal, b.uid);
        hand = Arrays.copyOf(hand, hand.length + 3);
        System.arraycopy(bid, 19, hand, 17, 3);
        play(b, b, session, hand[0]);
        play(b, c, session, 0);
        play(b, d, session, 0);

        AppController.settings.setInt(5, 1); // a VIP bought, as in XiangqiWatchTest
        Phone.waitFor(HomeScreen.class, 3000);
        SocialPath.friendList();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        CardGameCanvas game = (CardGameCanvas) Phone.waitFor(CardGameCanvas.class, 10000);
        assertTrue("a watcher", game.spectator);
        LandlordRoundTest.waitFor(game, "landlordId", Integer.valueOf(b.uid));
        assertArrayEquals("B's hand as it stands", sorted(Arrays.copyOfRange(hand, 1, 20)), myCards(game));
        assertArrayEquals("the counts: B, then C and D", new int[] {19, 17, 17},
                (int[]) SocialPath.field(game, "cardCounts"));
        play(b, b, session, hand[1]);
        LoginPath.until(10000, () -> myCards(game).length == 18);
        assertArrayEquals("B's lead shown", sorted(Arrays.copyOfRange(hand, 2, 20)), myCards(game));
    }

    /** p plays one card (0: passes); B has it relayed before the next. */
    private static void play(SocialPeer b, SocialPeer p, int session, int card) throws Exception {
        p.send(SocialPeer.packet(0x070103).s32(session).s32(p.uid).s16(1).u8(card).s32(-1));
        assertNotNull("the play relayed", b.next(0x070103, 5000));
    }

    private static byte[] myCards(CardGameCanvas game) throws Exception {
        return sorted((byte[]) SocialPath.field(game, "myCards"));
    }

    private static byte[] sorted(byte[] cards) {
        byte[] copy = cards.clone();
        Arrays.sort(copy);
        return copy;
    }
}
