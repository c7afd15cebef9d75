package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.GameRoom;
import unnamed.ThreeCardsGame;

/**
 * Three-card poker (1009) between two clients at one table of the stand-in: B challenges A, A accepts the
 * invitation, the stand-in deals (0x190101); B bets, A follows with the confirm key (0x190102, relayed to both),
 * B compares, and the stand-in's scores (0x060117) and result (0x190103) end the round on A's side as announced.
 */
public class ThreeCardsRoundTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void betsFollowAndCompare() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        int me = AppController.settings.getInt(0);
        ThreeCardsGame game = (ThreeCardsGame) PairsRoundTest.joinByInvitation(peer, 1009, "炸金花", ThreeCardsGame.class);
        assertNotNull("the stand-in deals when both sit", peer.next(0x190101, 5000));
        LandlordRoundTest.waitFor(game, "gameState", Integer.valueOf(1));
        assertEquals("A's coins at the table (the deal's own slot)", 500, AppController.settings.getInt(21));
        int session = GameRoom.turnTime;
        // B sat first, so B acts first: a blind bet of the ante
        peer.send(SocialPeer.packet(0x190102).s32(session).s32(peer.uid).u8(1).s32(10));
        assertNotNull("B's own bet comes back", peer.next(0x190102, 3000));
        LandlordRoundTest.waitFor(game, "myTurn", Boolean.TRUE);
        Phone.press(Phone.LEFT_SOFT);
        byte[] follow = peer.next(0x190102, 5000);
        assertNotNull("A's follow reaches B", follow);
        assertEquals("from A", me, PairsRoundTest.s32(follow, 7));
        assertEquals("a blind follow", 1, follow[11]);
        assertEquals("of B's stake", 10, PairsRoundTest.s32(follow, 12));
        LandlordRoundTest.waitFor(game, "myTurn", Boolean.FALSE);
        peer.send(SocialPeer.packet(0x190102).s32(session).s32(peer.uid).u8(2).s32(10));
        byte[] scores = peer.next(0x060117, 5000);
        assertNotNull("the compare ends the round", scores);
        assertNotNull(peer.next(0x190103, 3000));
        int aWins = -1;
        for (int i = 0, at = 13; i < 2; i++, at += 42) {
            if (PairsRoundTest.s32(scores, at) == me) {
                aWins = scores[at + 41];
            }
        }
        LandlordRoundTest.waitFor(game, "gameState", Integer.valueOf(2));
        assertEquals("A's side shows the result the stand-in announced", Boolean.valueOf(aWins == 1), SocialPath.field(game, "won"));
        assertEquals("A's coins after the round (the scores)", 500, AppController.settings.getInt(21));
    }
}
