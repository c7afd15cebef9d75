package client;

import static client.LoginPath.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChessGame;
import unnamed.GameRoom;
import unnamed.ShopItemPanel;

/**
 * The table's items (整盤道具, a VIP's): B gives A a monthly VIP and challenges A to Xiangqi; at the round's start A's
 * room asks for the table's items (store 5: 0x110401 -> 0x110402 in GameRoom.onItemList's layout); A opens them from
 * the round's menu and uses the first on B (0x110301): the stand-in takes its price off A's coins (0x110302) and tells
 * the table (0x110305).
 */
public class TableItemTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void anItemUsedOnTheOtherPlayer() throws Exception {
        path.toHall();
        SocialPeer peer = path.peer;
        int me = AppController.settings.getInt(0);
        peer.send(SocialPeer.packet(0x110403).u8(2).s32(2001).u8(2).s32(200).s32(me).s16(1).str(null));
        assertNotNull("B's gift of a VIP month", peer.next(0x110404, 3000));
        ChessGame game = (ChessGame) PairsRoundTest.joinByInvitation(peer, 1012, "象棋", ChessGame.class);
        assertNotNull("the stand-in deals when both sit", peer.next(0x090101, 5000));
        until(5000, () -> GameRoom.busy && game.leftItem != null);
        Phone.press(Phone.LEFT_SOFT);
        XiangqiRoundTest.choose(game, game.itemButton);
        assertTrue("the table's items open", until(3000, () -> game.getTopPopup() instanceof ShopItemPanel));
        Phone.press(Phone.LEFT_SOFT);
        byte[] used = peer.next(0x110305, 3000);
        assertNotNull("the table learns of the item", used);
        assertEquals("the first item (501) on B", 501 + "," + peer.uid,
            PairsRoundTest.s32(used, 7) + "," + PairsRoundTest.s32(used, 15));
        assertTrue("its 10 coins off A's 500", until(3000, () -> AppController.settings.getInt(21) == 490));
    }
}
