package client;

import static client.PairsRulesTest.waitUntil;
import static client.SocialPath.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.GameRoom;
import unnamed.GameScreen2;
import unnamed.ScreenHost;

/**
 * The match-three game 1016 between two clients at a table of the game-server stand-in: the stand-in deals, the
 * phone makes a swap that lines up three, the other player (a socket peer) receives the clears, and its own clears
 * empty the phone's bar, which ends the round.
 */
public class MatchThreeRoundTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void aSwapOnThePhoneReachesTheOtherPlayerAndTheRoundEnds() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        int me = AppController.settings.getInt(0);
        GameScreen2 game = (GameScreen2) PairsRoundTest.joinByInvitation(peer, 1016, "對對碰", GameScreen2.class);
        assertNotNull("the other player is dealt the board", peer.next(0x170101, 10000));
        waitUntil("the phone's tiles have fallen into place",
            () -> (Boolean) field(game, "running") && (Boolean) field(game, "boardSettled"));
        assertEquals("the phone's coins at the table (the start's own slot)", 500, AppController.settings.getInt(21));
        // a swap the board has (the game's own search, as its hint finds it): a cell and its left or upper neighbour
        int[] swap = (int[]) field(game, "pendingSwap");
        int[] cursor = (int[]) field(game, "selectedPos");
        PairsRoundTest.moveCursor(cursor[0], cursor[1], swap[0], swap[1]);
        Phone.press('5');
        Phone.press(swap[2] < swap[0] ? Phone.LEFT : Phone.UP);
        waitUntil("three or more tiles cleared on the phone", () -> ((int[]) field(game, "matchCounts"))[0] >= 3);
        byte[] clears;
        do {
            clears = peer.next(0x170102, 5000);
            assertNotNull("the phone's clears reach the other player", clears);
        } while (PairsRoundTest.s16(clears, 11) == 0);
        assertEquals("the phone's own id", me, PairsRoundTest.s32(clears, 7));
        assertTrue("three or more tiles", PairsRoundTest.s16(clears, 11) >= 3);

        // the other player clears a bar's worth of tiles: the phone's bar runs out and the other player wins
        peer.send(SocialPeer.packet(0x170102).s32(GameRoom.turnTime).s32(peer.uid).s16(100).s16(5).u8(0).u8(0).u8(0)
            .u8(0).u8(0));
        assertNotNull("the end of the round", peer.next(0x170104, 5000));
        // the result fully built: its OK on the left soft key and the room reset after the round (screenState 1)
        waitUntil("the phone shows the result", () -> game.screenState == 1 && field(game, "okCommand") != null
            && field(game, "leftItem") == field(game, "okCommand"));
        assertEquals("the other player has won", peer.uid, ((Integer) field(game, "winnerId")).intValue());
        assertEquals("the phone's bar is empty", 0, ((int[]) field(game, "sliderValues"))[0]);
        // a cleared tile that carried an item leaves its notice over the screen (AppController.showTip): closed first,
        // on its right soft key (its left one opens the item page in the browser)
        for (int i = 0; i < 3 && ScreenHost.getCurrentScreen().getTopPopup() != null; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        // the result's confirm (left soft key) opens the round's scores (GameRoom's score screen, state 5)
        Phone.press(Phone.LEFT_SOFT);
        waitUntil("the scores", () -> game.screenState == 5);
        assertEquals("the phone's coins after the round (the scores)", 500, AppController.settings.getInt(21));
    }
}
