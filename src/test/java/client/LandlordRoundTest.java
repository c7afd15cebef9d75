package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.CardGameCanvas;
import unnamed.Dialog;

/**
 * A landlord round (1001) at a table of the stand-in: B challenges the phone, the phone accepts the invitation, C
 * sits at the table's third seat and the stand-in deals; B passes, the phone bids 3 with the keys and leads its
 * lowest card, C passes and B lays down its hand, which ends the round (0x060117, 0x070104); the phone's result
 * closed, the stand-in's chest notice (0x060114) opens a Dialog.
 */
public class LandlordRoundTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** The own hand in a deal 0x070101: the player whose cards are not blank. */
    static byte[] hand(byte[] deal, int uid) {
        int at = 14;
        for (int i = 0; i < deal[13]; i++) {
            int id = PairsRoundTest.s32(deal, at);
            at += 6 + PairsRoundTest.s16(deal, at + 4) + 9;
            int n = PairsRoundTest.s16(deal, at);
            if (id == uid) {
                return Arrays.copyOfRange(deal, at + 2, at + 2 + n);
            }
            at += 2 + n + 13;
        }
        return null;
    }

    /** Waits for the game's field to hold the value. */
    static void waitFor(Object game, String name, Object value) throws Exception {
        LoginPath.until(10000, () -> value.equals(SocialPath.field(game, name)));
        assertEquals(name, value, SocialPath.field(game, name));
    }

    /** The phone bids 3 by the keys (the score moves right: pass, 1, 2, 3); returns the bid as B has it. */
    static byte[] bidThree(SocialPeer b) throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        byte[] bid;
        do {
            bid = b.next(0x070102, 5000);
            assertNotNull("the phone's bid reaches B", bid);
        } while (PairsRoundTest.s32(bid, 7) != AppController.settings.getInt(0));
        assertEquals("a bid of 3 ends the bidding", 3, bid[11]);
        assertEquals("the phone is the landlord", AppController.settings.getInt(0), PairsRoundTest.s32(bid, 13));
        return bid;
    }

    /**
     * The play as the landlord rounds take it, C after the phone and B after C: the phone (the landlord) leads its
     * lowest card, C passes and B lays down its hand, which ends the round with the farmers' win; returns the result
     * (0x070104) as B has it.
     */
    static byte[] leadAndLose(CardGameCanvas game, SocialPeer b, SocialPeer c, byte[] deal) throws Exception {
        int session = PairsRoundTest.s32(deal, 7);
        waitFor(game, "gameStage", Integer.valueOf(3));
        waitFor(game, "myTurn", Boolean.TRUE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        byte[] play = b.next(0x070103, 5000);
        assertNotNull("the phone's lead reaches B", play);
        assertEquals("one card", 1, PairsRoundTest.s16(play, 11));
        c.send(SocialPeer.packet(0x070103).s32(session).s32(c.uid).s16(1).u8(0).s32(-1));
        assertNotNull("C's pass reaches B before B plays", b.next(0x070103, 5000));
        waitFor(game, "passCount", Integer.valueOf(1)); // the phone takes a table's packet each 3 s: the lead, the pass
        byte[] rest = hand(deal, b.uid);
        SocialPeer.Packet all = SocialPeer.packet(0x070103).s32(session).s32(b.uid).s16(rest.length);
        b.send(all.bytes(rest).s32(-1));
        byte[] end = b.next(0x070104, 5000);
        assertNotNull("B's empty hand ends the round", end);
        waitFor(game, "gameStage", Integer.valueOf(4));
        assertEquals("the farmers have won", Boolean.FALSE, SocialPath.field(game, "landlordWon"));
        return end;
    }

    @Test
    public void bidPlayEndAndTheChest() throws Exception {
        path.login(0, "--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261112222");
        SocialPeer b = path.peer(LoginPath.B);
        SocialPeer c = path.peer("85261112222");
        CardGameCanvas game = (CardGameCanvas) PairsRoundTest.joinByInvitation(b, 1001, "鬥地主", CardGameCanvas.class);
        c.send(SocialPeer.packet(0x060104).s32(1001).s32(c.uid).s32(1).u8(0));
        byte[] deal = b.next(0x070101, 10000);
        assertNotNull("the stand-in deals when the three sit", deal);
        int session = PairsRoundTest.s32(deal, 7);
        waitFor(game, "gameStage", Integer.valueOf(2));
        assertEquals("the phone's coins at the table (the deal's own rank slot)", 500, AppController.settings.getInt(21));
        // B calls first and passes; the phone bids 3
        b.send(SocialPeer.packet(0x070102).s32(session).s32(b.uid).u8(0).u8(0).s32(-1));
        waitFor(game, "myTurn", Boolean.TRUE);
        bidThree(b);
        leadAndLose(game, b, c, deal);
        assertEquals("the phone's coins after the round (the scores)", 500, AppController.settings.getInt(21));
        Phone.press(Phone.LEFT_SOFT);
        LoginPath.until(5000, () -> game.getTopPopup() instanceof Dialog);
        assertTrue("the chest's Dialog opens", game.getTopPopup() instanceof Dialog);
        assertEquals(101, game.pendingRoomKind);
    }
}
