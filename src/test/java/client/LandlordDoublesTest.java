package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.CardGameCanvas;

/**
 * The landlord's doubles variant (the hall's mode 7: GameRoom.levelCap 7) by quick match from the hall, C and B
 * seated after the phone: the phone's call with the super double (0x07010D 2) makes it the landlord with the bottom
 * cards at once; C doubles and B does not, the phone doubles again, C once more and the phone last (11, 10, 21, 31,
 * 41), and at the round's end C's stake (the bid doubled by the super call) is doubled for each of the four.
 */
public class LandlordDoublesTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void superCallAndTheDoubles() throws Exception {
        path.login(0, "--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261112222");
        int me = AppController.settings.getInt(0);
        SocialPeer b = path.peer(LoginPath.B);
        SocialPeer c = path.peer("85261112222");
        CardGameCanvas game = LandlordCallRoundTest.quickMatch(7, c, b);
        byte[] deal = b.next(0x070101, 10000);
        int session = PairsRoundTest.s32(deal, 7);
        Phone.press(Phone.FIRE);
        byte[] call = LandlordCallRoundTest.fromPhone(b, 0x07010D);
        assertEquals("the super call takes the bottom cards", "2,3", call[11] + "," + PairsRoundTest.s16(call, 16));
        LandlordRoundTest.waitFor(game, "bidPhase", Integer.valueOf(4));
        LandlordCallRoundTest.answer(c, b, 0x07010D, session, 11);
        LandlordCallRoundTest.answer(b, b, 0x07010D, session, 10);
        LandlordCallRoundTest.answer(game, 4);
        assertEquals("the landlord doubles again", 21, LandlordCallRoundTest.fromPhone(b, 0x07010D)[11]);
        LandlordRoundTest.waitFor(game, "bidPhase", Integer.valueOf(5));
        LandlordCallRoundTest.answer(c, b, 0x07010D, session, 31);
        LandlordCallRoundTest.answer(game, 5);
        byte[] last = LandlordCallRoundTest.fromPhone(b, 0x07010D);
        assertEquals("the last double names the landlord to lead", me, PairsRoundTest.s32(last, 12));
        byte[] end = LandlordRoundTest.leadAndLose(game, b, c, deal);
        assertEquals("C's stake 2 doubled four times and B's 2", me + ",-34", PairsRoundTest.s32(end, 11) + ","
                + PairsRoundTest.s32(end, 15));
    }
}
