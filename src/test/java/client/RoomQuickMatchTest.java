package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChatMessage2;
import unnamed.ChessGame;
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

    /** From the hall by keys as a user: DOWN to Xiangqi, FIRE, and the rooms come. */
    static QuickMatchScreen toRooms() throws Exception {
        GameScreen hall = (GameScreen) Phone.waitFor(GameScreen.class, 20000);
        long end = System.currentTimeMillis() + 10000;
        while (!AppController.isResourceReady("chess.pak") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        GridMenuScreen games = (GridMenuScreen) SocialPath.field(hall, "game");
        end = System.currentTimeMillis() + 5000;
        while (games.getCurrentId() != 1012 && System.currentTimeMillis() < end) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        return (QuickMatchScreen) Phone.waitFor(QuickMatchScreen.class, 5000);
    }

    @Test
    public void theQuickMatchSitsAndDeals() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85269876543");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(0);
        peer = new SocialPeer("85269876543");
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
        long end = System.currentTimeMillis() + 5000;
        while (!GameRoom.busy && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the round runs", GameRoom.busy);
        assertEquals("A plays B", peer.uid, game.playerIds[1]);

        end = System.currentTimeMillis() + 5000;
        while (game.leftItem == null && System.currentTimeMillis() < end) { // the menu key, once the round shows
            Thread.sleep(50);
        }
        Phone.press(Phone.LEFT_SOFT);
        pick(game.giftButton);
        Phone.press(Phone.LEFT_SOFT);
        byte[] used = peer.next(0x110305, 3000);
        assertNotNull("the table learns of the gift", used);
        assertEquals("606 on B", 606 + "," + peer.uid, word(used, 7) + "," + word(used, 15));
        end = System.currentTimeMillis() + 3000;
        while (!game.seatTaken[1] && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("A's room marks B's seat", game.seatTaken[1]);

        Phone.press(Phone.LEFT_SOFT);
        pick(game.changeSeatButton);
        Phone.waitFor(LayoutPanel.class, 3000);
        end = System.currentTimeMillis() + 5000;
        while (((CommandBar) ((LayoutPanel) SocialPath.top()).getSelectedItem()).leftItem == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.press(Phone.LEFT_SOFT);
        pick(null);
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
        Phone.waitFor(ChatMessage2.class, 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("\u4f60\u597d");
        Phone.press(Phone.LEFT_SOFT);
        byte[] chat = peer.next(0x06010E, 3000);
        assertNotNull("the whisper reaches the table", chat);
        assertEquals("to B", peer.uid, word(chat, chat.length - 4));
    }

    /** Takes the entry of the open menu by keys: DOWN to it (null: the first), FIRE. */
    static void pick(Widget entry) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        PopupMenu menu = null;
        while (menu == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Widget p = SocialPath.top().getTopPopup();
            menu = p instanceof PopupMenu ? (PopupMenu) p : null;
        }
        while (entry != null && menu.itemList.getFocusedChild() != entry && System.currentTimeMillis() < end) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static int word(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }
}
