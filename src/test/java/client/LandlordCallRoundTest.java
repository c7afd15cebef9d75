package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.CardGameCanvas;
import unnamed.ProgressPanel;

/**
 * The landlord's call variant (the hall's mode 2: GameRoom.levelCap 2) from the hall by keys: the phone sits at the
 * mode's first room by quick match, C and B sit after it and the stand-in deals. The phone calls first (0x07010D), C
 * robs and B does not (0x07010E), the phone robs back and is the landlord with the bottom cards; it does not show its
 * hand, leads, and the farmers win: the stake is doubled for each of the two robs.
 */
public class LandlordCallRoundTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** The phone at the mode's first room by quick match from the hall, the peers seated after it in their order. */
    static CardGameCanvas quickMatch(int mode, SocialPeer... peers) throws Exception {
        RoomQuickMatchTest.toRooms(1001, "lord.pak", mode);
        Phone.press(Phone.LEFT_SOFT);
        CardGameCanvas game = (CardGameCanvas) Phone.waitFor(ProgressPanel.class, 3000).getBackComponent();
        for (SocialPeer p : peers) {
            p.send(SocialPeer.packet(0x060104).s32(1001).s32(p.uid).s32(mode * 10 + 1).u8(0));
            assertNotNull(p.next(0x06010A, 3000));
        }
        LandlordRoundTest.waitFor(game, "gameStage", Integer.valueOf(2));
        LandlordRoundTest.waitFor(game, "myTurn", Boolean.TRUE);
        return game;
    }

    /** The phone's answer by FIRE once the game's phase is the given one and its turn has come. */
    static void answer(CardGameCanvas game, int bidPhase) throws Exception {
        LandlordRoundTest.waitFor(game, "bidPhase", Integer.valueOf(bidPhase));
        LandlordRoundTest.waitFor(game, "myTurn", Boolean.TRUE);
        Phone.press(Phone.FIRE);
    }

    /** A peer's answer (0x07010D, or 0x07010E with its empty cards), once B has the one before it. */
    static void answer(SocialPeer p, SocialPeer b, int kind, int session, int value) throws Exception {
        SocialPeer.Packet packet = SocialPeer.packet(kind).s32(session).s32(p.uid).u8(value).u8(0);
        p.send(kind == 0x07010D ? packet : packet.u8(0).s16(0));
        assertNotNull("the answer reaches B", b.next(kind, 5000));
    }

    /** The packet of that kind from the phone, as B has it. */
    static byte[] fromPhone(SocialPeer b, int kind) throws Exception {
        byte[] p;
        do {
            p = b.next(kind, 5000);
            assertNotNull("the phone's answer reaches B", p);
        } while (PairsRoundTest.s32(p, 7) != AppController.settings.getInt(0));
        return p;
    }

    @Test
    public void callRobAndPlayToTheResult() throws Exception {
        path.login(0, "--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261112222");
        int me = AppController.settings.getInt(0);
        SocialPeer b = path.peer(LoginPath.B);
        SocialPeer c = path.peer("85261112222");
        CardGameCanvas game = quickMatch(2, c, b);
        byte[] deal = b.next(0x070101, 10000);
        int session = PairsRoundTest.s32(deal, 7);
        Phone.press(Phone.FIRE);
        byte[] call = fromPhone(b, 0x07010D);
        assertEquals("the phone has called, C robs next", "1," + c.uid, call[11] + "," + PairsRoundTest.s32(call, 12));
        LandlordRoundTest.waitFor(game, "bidPhase", Integer.valueOf(2));
        answer(c, b, 0x07010E, session, 1);
        answer(b, b, 0x07010E, session, 0);
        answer(game, 2);
        byte[] rob = fromPhone(b, 0x07010E);
        assertEquals("the robbing ends: the phone is the landlord", "1,1," + me, rob[11] + "," + rob[12] + ","
                + PairsRoundTest.s32(rob, 13));
        assertEquals("the bottom cards", 3, PairsRoundTest.s16(rob, 17));
        answer(game, 3); // the hand not shown
        byte[] end = LandlordRoundTest.leadAndLose(game, b, c, deal);
        assertEquals("the landlord pays each farmer 1 doubled twice", me + ",-8", PairsRoundTest.s32(end, 11) + ","
                + PairsRoundTest.s32(end, 15));
        assertEquals("the robs the phone counted", 2, SocialPath.field(game, "robCount"));
    }
}
