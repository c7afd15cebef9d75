package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.CardGameCanvas;

/**
 * The landlord game's mode 41 (GameRoom.levelCap 41) by quick match from the hall: four seats and two decks, C, B
 * and D seated after the phone; 25 cards each, the phone bids 3 and takes the 8 bottom cards, leads, C passes and B
 * lays down its hand: the landlord pays each of the three farmers the bid.
 */
public class LandlordFourSeatsTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void fourSeatsAndTwoDecks() throws Exception {
        path.login(0, "--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261112222", "--user", "85261113333");
        int me = AppController.settings.getInt(0);
        SocialPeer b = path.peer(LoginPath.B);
        SocialPeer c = path.peer("85261112222");
        CardGameCanvas game = LandlordCallRoundTest.quickMatch(41, c, b, path.peer("85261113333"));
        byte[] deal = b.next(0x070101, 10000);
        assertEquals("two decks: 25 cards each", 25, LandlordRoundTest.hand(deal, b.uid).length);
        assertEquals("8 bottom cards", 8, PairsRoundTest.s16(LandlordRoundTest.bidThree(b), 17));
        byte[] end = LandlordRoundTest.leadAndLose(game, b, c, deal);
        assertEquals("the landlord pays each of three farmers the bid", me + ",-9", PairsRoundTest.s32(end, 11) + ","
                + PairsRoundTest.s32(end, 15));
    }
}
