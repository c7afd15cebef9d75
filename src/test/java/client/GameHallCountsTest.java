package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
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

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void theListCountsThePlayers() throws Exception {
        // B sits at a table before A's hall asks for the counts
        path.server = Phone.standIn("gameserver.py", "--user", LoginPath.A, "--user", LoginPath.B);
        SocialPeer peer = path.peer(LoginPath.B);
        peer.send(SocialPeer.packet(0x06010B).s32(peer.uid).s32(0).s32(1012).s32(1));
        assertNotNull(peer.next(0x06010A, 3000));
        GameScreen hall = (GameScreen) path.login(0);
        GridMenuScreen list = (GridMenuScreen) SocialPath.field(hall, "game");
        Widget[] items = list.getItems();
        int[] games = GameRoom.supportedGames();
        LoginPath.until(5000, () -> items[5].getObject(1) != null);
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
