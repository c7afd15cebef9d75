package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.GameRoom;
import unnamed.GameScreen;
import unnamed.ThreeCardsGame;

/**
 * Three-card poker (1009) between two clients at one table of the stand-in: B challenges A, A accepts the
 * invitation, the stand-in deals (0x190101); B bets, A follows with the confirm key (0x190102, relayed to both),
 * B compares, and the stand-in's scores (0x060117) and result (0x190103) end the round on A's side as announced.
 */
public class ThreeCardsRoundTest {

    private Process server;
    private SubscribedCarrier carrier;
    private SocialPeer peer;

    @After
    public void stopStandIns() throws Exception {
        if (peer != null) {
            peer.close();
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    private static int s32(byte[] p, int at) {
        return (p[at] & 0xFF) << 24 | (p[at + 1] & 0xFF) << 16 | (p[at + 2] & 0xFF) << 8 | (p[at + 3] & 0xFF);
    }

    private static Object field(Object o, String name) throws Exception {
        return SocialPath.field(o, name);
    }

    private static void waitFor(ThreeCardsGame game, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!value.equals(field(game, name)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(name, value, field(game, name));
    }

    @Test
    public void betsFollowAndCompare() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85269876543");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(0);
        Phone.waitFor(GameScreen.class, 20000);
        int me = AppController.settings.getInt(0);
        peer = new SocialPeer("85269876543");
        peer.send(SocialPeer.packet(0x06010B).s32(peer.uid).s32(me).s32(1009).s32(1));
        long end = System.currentTimeMillis() + 5000;
        while (GameRoom.savedRoomId != 1009 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.press(Phone.LEFT_SOFT);
        ThreeCardsGame game = (ThreeCardsGame) Phone.waitFor(ThreeCardsGame.class, 10000);
        assertNotNull("the stand-in deals when both sit", peer.next(0x190101, 5000));
        waitFor(game, "gameState", Integer.valueOf(1));
        int session = GameRoom.turnTime;
        // B sat first, so B acts first: a blind bet of the ante
        peer.send(SocialPeer.packet(0x190102).s32(session).s32(peer.uid).u8(1).s32(10));
        assertNotNull("B's own bet comes back", peer.next(0x190102, 3000));
        waitFor(game, "myTurn", Boolean.TRUE);
        Phone.press(Phone.LEFT_SOFT);
        byte[] follow = peer.next(0x190102, 5000);
        assertNotNull("A's follow reaches B", follow);
        assertEquals("from A", me, s32(follow, 7));
        assertEquals("a blind follow", 1, follow[11]);
        assertEquals("of B's stake", 10, s32(follow, 12));
        waitFor(game, "myTurn", Boolean.FALSE);
        peer.send(SocialPeer.packet(0x190102).s32(session).s32(peer.uid).u8(2).s32(10));
        byte[] scores = peer.next(0x060117, 5000);
        assertNotNull("the compare ends the round", scores);
        assertNotNull(peer.next(0x190103, 3000));
        int aWins = -1;
        for (int i = 0, at = 13; i < 2; i++, at += 42) {
            if (s32(scores, at) == me) {
                aWins = scores[at + 41];
            }
        }
        waitFor(game, "gameState", Integer.valueOf(2));
        assertEquals("A's side shows the result the stand-in announced", Boolean.valueOf(aWins == 1), field(game, "won"));
    }
}
