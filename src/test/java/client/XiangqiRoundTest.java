package client;

import static client.LoginPath.until;
import static client.SocialPath.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChatMessage2;
import unnamed.ChessGame;
import unnamed.GameRoom;
import unnamed.PopupMenu;

/**
 * Xiangqi (1012) between two clients at one table of the stand-in: B challenges A (GameRoom.sendPlayerJoin), the
 * stand-in invites A (0x060107), A accepts (GameRoom.onInvite's dialog, then enterSavedRoom and answerInvite), the
 * stand-in deals (0x090101) when both sit, the players move in turn, B's resignation ends the round, the score
 * screen shows, and both ready start the next round.
 */
public class XiangqiRoundTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void aWholeRound() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        int me = AppController.settings.getInt(0);
        ChessGame game = (ChessGame) PairsRoundTest.joinByInvitation(peer, 1012, "象棋", ChessGame.class);
        byte[] start = peer.next(0x090101, 5000);
        assertNotNull("the stand-in deals when both sit", start);
        until(5000, () -> GameRoom.busy && game.playerIds[1] == peer.uid);
        int session = GameRoom.turnTime;
        assertEquals("the game session of the start packet", 257, session);
        assertEquals("A's coins at the table (the start's own slot)", 500, AppController.settings.getInt(21));
        // B (red, seat 0) moves first: its soldier (0,3) -> (0,4), sent in black's frame as the client sends it
        peer.send(SocialPeer.packet(0x090102).s32(session).s32(peer.uid).u8(8).u8(6).u8(8).u8(5).s16(60).u8(0));
        waitForPiece(game, 8, 5, 17);
        assertEquals("from its square", 8, board(game)[6][8]);
        // the move's animation ends with A's turn (state 10)
        until(8000, () -> ((Integer) field(game, "gameState")).intValue() == 10);
        // A's step clock runs on A's turn (60 s a step, from the start packet)
        int step = ((int[]) field(game, "clockMain"))[1];
        assertTrue("the step clock counts down", until(3000, () -> ((int[]) field(game, "clockMain"))[1] < step));
        // A's turn: the soldier (0,3) sideways before the river is refused by the client's rules, forward is played
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("still choosing the target", 11, ((Integer) field(game, "gameState")).intValue());
        assertEquals("no move sent", false, game.awaitingReply);
        assertEquals("the soldier stays", 7, board(game)[3][0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        waitForPiece(game, 0, 4, 7);
        assertEquals("and has left its square", 8, board(game)[3][0]);
        assertNotNull("B's own move echoed", peer.next(0x090102, 3000));
        byte[] relayed = peer.next(0x090102, 3000);
        assertNotNull("A's move reaches B", relayed);
        assertEquals("A's move in A's frame", 4, relayed[14]);
        // the room's chat composer (the menu's chat entry): A writes a line (the OK key opens the text box, then
        // sends); the table gets it
        Phone.press(Phone.LEFT_SOFT);
        choose(game, game.chatButton);
        byte[] chat = roomChat(peer, "\u8acb\u591a\u6307\u6559");
        assertNotNull("A's line reaches B", chat);
        assertEquals("from A", me, PairsRoundTest.s32(chat, 7));
        Phone.waitFor(ChessGame.class, 3000);

        // the menu's exit entry in a round asks to quit (0x06010F): the answer puts the leave off till the round
        // ends (roomState 2, the right key takes it back); taking it back is answered too (roomState 0)
        Phone.press(Phone.LEFT_SOFT);
        choose(game, game.exitButton);
        waitForRoomState(2);
        game.setButtons(null, null); // as the buttons' next refresh (each move) sets them: the cancel key on the right
        Phone.press(Phone.RIGHT_SOFT);
        waitForRoomState(0);

        // B resigns: the stand-in ends the round
        peer.send(SocialPeer.packet(0x090103).s32(session).s32(peer.uid).u8(3).s16(0));
        assertNotNull(peer.next(0x090104, 3000));
        // the end packet (fewer than ten moves: ChessGame says the round counts for nothing, and how many moves
        // it had); B's resignation made A the winner in the scores (0x060117) that come first
        SocialPath.waitForDialog("\u672c\u5c40\u5171\u8d70\u68cb2", 5000);
        assertEquals("the round is over", 30, ((Integer) field(game, "gameState")).intValue());
        assertEquals("A won", 1, game.getScoreFor(me));
        assertEquals("B lost", 0, game.getScoreFor(peer.uid));
        assertEquals("A's coins after the round (the scores)", 500, AppController.settings.getInt(21));

        // the dialog's close key, then the left key under the board's result (after its effect): the score screen; its left key and
        // B's ready start the next round
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("the result's key", until(5000, () -> game.getPopupCount() == 0 && game.leftItem == game.actionButtons2[0]));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the score screen", until(5000, () -> game.screenState == 5));
        Phone.press(Phone.LEFT_SOFT);
        peer.send(SocialPeer.packet(0x060106).s32(1012).s32(peer.uid));
        assertNotNull("the next round is dealt", peer.next(0x090101, 5000));
        waitForPiece(game, 0, 3, 7);
    }

    /** In the room's chat composer, writes the line (the OK key opens the text box, then sends); the table's copy at the peer. */
    static byte[] roomChat(SocialPeer peer, String line) throws Exception {
        Phone.waitFor(ChatMessage2.class, 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type(line);
        Phone.press(Phone.LEFT_SOFT);
        return peer.next(0x06010E, 3000);
    }

    /** Chooses the menu's entry as its FIRE key hands it on to the room. */
    static void choose(ChessGame game, Object entry) throws Exception {
        until(3000, () -> game.getTopPopup() instanceof PopupMenu);
        PopupMenu menu = (PopupMenu) game.getTopPopup();
        assertNotNull("the room's menu", menu);
        menu.close();
        game.dispatchCommand(entry, menu);
    }

    private static void waitForRoomState(int state) throws Exception {
        until(3000, () -> GameRoom.roomState == state);
        assertEquals("roomState", state, GameRoom.roomState);
    }

    private static int[][] board(ChessGame game) throws Exception {
        return (int[][]) field(game, "board");
    }

    private static void waitForPiece(ChessGame game, int x, int y, int piece) throws Exception {
        until(5000, () -> board(game)[y][x] == piece);
        assertEquals("piece at " + x + "," + y, piece, board(game)[y][x]);
    }
}
