package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChessGame;
import unnamed.FriendPanel;
import unnamed.GameRoom;
import unnamed.HomeScreen;

/**
 * Watching: A's friend B, who allows it, plays Xiangqi with C; A's friend list shows B at the table, and its popup's
 * second entry watches (GameRoom.sendRoomInvite): the board opens in B's frame (B's side token) and B's move shows.
 */
public class XiangqiWatchTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void watchAFriendsTable() throws Exception {
        path.toHome(new String[] {"--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261234569"});
        SocialPeer b = path.peer;
        SocialPeer c = path.peer("85261234569");
        int me = AppController.settings.getInt(0);
        b.send(SocialPeer.packet(0x030105).s32(b.uid).s32(me).u8(0).s32(0).u8(1).str(null));
        b.send(SocialPeer.packet(0x01010D).s32(b.uid).str(null).str(null).u8(-1).s32(-1).u8(1).str(null).s32(0)
                .u8(-1).u8(-1).str(null).u8(-2).s32(-1).s32(-1));
        b.send(SocialPeer.packet(0x06010B).s32(b.uid).s32(c.uid).s32(1012).s32(1));
        byte[] invite = c.next(0x060107, 3000);
        c.send(SocialPeer.packet(0x060107).s32(1012).s32(1).s32(invite[14]).s32(c.uid).u8(0));
        assertNotNull("B and C play", b.next(0x090101, 3000));

        // watching is for VIPs (FriendPanel's check): the test stands in for a VIP bought
        AppController.settings.setInt(5, 1);
        Phone.waitFor(HomeScreen.class, 3000);
        SocialPath.friendList();
        assertEquals("B at Xiangqi's table", 1012, ((unnamed.Widget) FriendPanel.instance.friendMenu.getItems()[0]
                .getObject(0)).getInt(10));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        ChessGame game = (ChessGame) Phone.waitFor(ChessGame.class, 10000);
        assertTrue("a watcher", game.spectator);
        // B (red) moves its soldier (0,3) -> (0,4), sent in black's frame; A sees it from B's side
        b.send(SocialPeer.packet(0x090102).s32(GameRoom.turnTime).s32(b.uid).u8(8).u8(6).u8(8).u8(5).s16(60).u8(0));
        LoginPath.until(5000, () -> board(game)[4][0] == 7);
        assertEquals("B's soldier moved", 7, board(game)[4][0]);
        assertEquals(8, board(game)[3][0]);

        // B's line to A, who holds no seat at the table, shows in A's room chat
        unnamed.ChoiceList chat = (unnamed.ChoiceList) SocialPath.field(game, "menuPanel");
        int lines = chat.getItems().length;
        b.send(SocialPeer.packet(0x06010E).s32(1012).s32(b.uid).u8(0).str("\u770b\u597d\u4e86").str("B").s32(me).u8(1));
        assertTrue("B's line to the watcher", LoginPath.until(3000, () -> chat.getItems().length > lines));
    }

    private static int[][] board(ChessGame game) throws Exception {
        return (int[][]) SocialPath.field(game, "board");
    }
}
