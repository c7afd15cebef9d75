package client;

import static client.LoginPath.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChessGame;
import unnamed.ChoiceList;
import unnamed.CommandBar;
import unnamed.GameRoom;
import unnamed.GameScreen;
import unnamed.GridMenuScreen;
import unnamed.LayoutPanel;
import unnamed.MessageDialog;
import unnamed.PopupMenu;
import unnamed.ProgressPanel;
import unnamed.QuickMatchScreen;
import unnamed.Widget;

/**
 * The hall to a table by keys: DOWN to Xiangqi in the hall's list, FIRE: the version check (0x020107, answered 0:
 * the game is here), the room list (0x060102 -> 0x060103); RIGHT to the second room, the quick match key sits the
 * player at a table of that room (0x060104) where B waits, and the round starts (ChessGame's setup reads the
 * string table). At the table, by the round's menu: the gift (606) on B through the item panel (0x110301: the
 * stand-in answers 0x110302 and tells the table 0x110305); B's profile, whose menu adds B as a friend and
 * whispers to B in the room's chat.
 */
public class RoomQuickMatchTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** From the hall by keys as a user: DOWN to Xiangqi, FIRE, and the rooms come. */
    static QuickMatchScreen toRooms() throws Exception {
        return toRooms(1012, "chess.pak", 0);
    }

    /**
     * The same to a game's rooms: FIRE on the game (its pak comes, where it is not stored yet); a game of several
     * modes lists them under it: DOWN to the mode, FIRE.
     */
    static QuickMatchScreen toRooms(int game, String pak, int mode) throws Exception {
        GameScreen hall = (GameScreen) Phone.waitFor(GameScreen.class, 20000);
        GridMenuScreen games = (GridMenuScreen) SocialPath.field(hall, "game");
        long end = System.currentTimeMillis() + 5000;
        while (games.getCurrentId() != game && System.currentTimeMillis() < end) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        until(10000, () -> AppController.isResourceReady(pak));
        if (mode != 0) {
            Phone.waitFor(GameScreen.class, 10000);
            end = System.currentTimeMillis() + 5000;
            while (!(games.getFocusedChild() instanceof ChoiceList && games.getCurrentSubId() == mode)
                    && System.currentTimeMillis() < end) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
        }
        return (QuickMatchScreen) Phone.waitFor(QuickMatchScreen.class, 10000);
    }

    @Test
    public void theQuickMatchSitsAndDeals() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        peer.send(SocialPeer.packet(0x060104).s32(1012).s32(peer.uid).s32(2).u8(0));
        assertNotNull(peer.next(0x06010A, 3000));

        toRooms();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Widget wait = Phone.waitFor(ProgressPanel.class, 3000);
        ChessGame game = (ChessGame) wait.getBackComponent();
        assertEquals("the room chosen", 2, GameRoom.roomLevel);
        byte[] seat = peer.next(0x06010A, 3000);
        assertNotNull("B is told of A's seat", seat);
        assertEquals("A's seat", 1, seat[7]);
        assertNotNull("the stand-in deals to both", peer.next(0x090101, 3000));
        assertTrue("the round runs", until(5000, () -> GameRoom.busy));
        assertEquals("A plays B", peer.uid, game.playerIds[1]);

        until(5000, () -> game.leftItem != null); // the menu key, once the round shows
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.pick(game, game.giftButton);
        Phone.press(Phone.LEFT_SOFT);
        byte[] used = peer.next(0x110305, 3000);
        assertNotNull("the table learns of the gift", used);
        assertEquals("606 on B", 606 + "," + peer.uid, PairsRoundTest.s32(used, 7) + "," + PairsRoundTest.s32(used, 15));
        assertTrue("A's room marks B's seat", until(3000, () -> game.seatTaken[1]));
        assertEquals("A's coins from the prop's answer (606 costs nothing)", 500, AppController.settings.getInt(21));

        Phone.press(Phone.LEFT_SOFT);
        SocialPath.pick(game, game.changeSeatButton);
        Phone.waitFor(LayoutPanel.class, 3000);
        until(5000, () -> ((CommandBar) ((LayoutPanel) SocialPath.top()).getSelectedItem()).leftItem != null);
        Phone.press(Phone.LEFT_SOFT);
        // the profile's menu: its first entry adds B as a friend
        until(3000, () -> SocialPath.top().getTopPopup() instanceof PopupMenu);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MessageDialog.class, 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("\u4ea4\u500b\u670b\u53cb");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(LayoutPanel.class, 3000);
        peer.send(SocialPeer.packet(0x030101).s32(peer.uid).s32(99).u8(3).s16(1).s16(21));
        assertEquals("B has A as a friend", 1, peer.next(0x030102, 3000)[5]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        byte[] chat = XiangqiRoundTest.roomChat(peer, "\u4f60\u597d");
        assertNotNull("the whisper reaches the table", chat);
        assertEquals("to B", peer.uid, PairsRoundTest.s32(chat, chat.length - 4));
    }
}
