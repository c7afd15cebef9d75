package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import unnamed.GameRoom;
import unnamed.GameScreen;
import unnamed.GridMenuScreen;
import unnamed.RichTextLabel;
import unnamed.Widget;

/**
 * The game hall's list shows how many play each game: GridMenuScreen asks (0x060110) as it opens, and the
 * stand-in counts the players at its tables (here B, who has opened a Xiangqi table).
 */
public class GameHallCountsTest {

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

    @Test
    public void theListCountsThePlayers() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85269876543");
        peer = new SocialPeer("85269876543");
        peer.send(SocialPeer.packet(0x06010B).s32(peer.uid).s32(0).s32(1012).s32(1));
        assertNotNull(peer.next(0x06010A, 3000));
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(0);
        GameScreen hall = (GameScreen) Phone.waitFor(GameScreen.class, 20000);
        GridMenuScreen list = (GridMenuScreen) SocialPath.field(hall, "game");
        Widget[] items = list.getItems();
        int[] games = GameRoom.supportedGames();
        long end = System.currentTimeMillis() + 5000;
        while (items[5].getObject(1) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        for (int i = 0; i < games.length; i++) {
            assertEquals(games[i], items[i].getInt(0));
            RichTextLabel count = (RichTextLabel) items[i].getObject(1);
            if (games[i] == 1082) {
                assertEquals("the stand-in has no tables of 1082 (no class in the program)", null, count);
                continue;
            }
            assertNotNull("a count for " + games[i], count);
            assertEquals("players of " + games[i], games[i] == 1012 ? "(1" : "(0", count.getFirstLine());
        }
    }
}
