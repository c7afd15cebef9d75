package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.ChessGame;
import unnamed.GameRoom;
import unnamed.GameScreen;
import unnamed.ProgressPanel;
import unnamed.QuickMatchScreen;
import unnamed.ScreenHost;
import unnamed.Widget;

/**
 * The room list (QuickMatchScreen) and the quick match: the list of a game's rooms arrives in the hall, the quick
 * match key sits the player at a table of the chosen room (0x060104) where B waits: the room (behind the wait
 * screen) learns B's seat. (The deal that follows fails in ChessGame's one-time setup, which reads the string
 * table whose resource name PakReader leaves blank.)
 * The list's request (GameRoom.sendJoinRequest) is never sent: GameRoom.joinRoom's version markers are blank, so
 * it always offers the external game instead; the list is handed in here as the stand-in would send it.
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

    /** The room list 0x060103's body: one Xiangqi room of two seats. */
    static byte[] roomList() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1012);
        out.writeShort(1);
        out.writeInt(7);
        out.writeUTF("\u65b0\u624b\u623f");
        out.writeByte(0);
        out.writeByte(0);
        out.writeUTF("\u4e0d\u9650\u7b49\u7d1a");
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    public void theQuickMatchSitsAndDeals() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85269876543");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(0);
        Phone.waitFor(GameScreen.class, 20000);
        long end = System.currentTimeMillis() + 10000;
        while (!AppController.isResourceReady("chess.pak") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        peer = new SocialPeer("85269876543");
        peer.send(SocialPeer.packet(0x060104).s32(1012).s32(peer.uid).s32(7).u8(0));
        assertNotNull(peer.next(0x06010A, 3000));

        GameRoom.roomId = 1012;
        ScreenHost.getCurrentScreen().dispatchAction(0x060103, new ByteReader(roomList()));
        Phone.waitFor(QuickMatchScreen.class, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Widget wait = Phone.waitFor(ProgressPanel.class, 3000);
        ChessGame game = (ChessGame) wait.getBackComponent();
        assertEquals("the room chosen", 7, GameRoom.roomLevel);
        byte[] seat = peer.next(0x06010A, 3000);
        assertNotNull("B is told of A's seat", seat);
        assertEquals("A's seat", 1, seat[7]);
        end = System.currentTimeMillis() + 3000;
        while ((game.playerIds == null || game.playerIds[1] != peer.uid) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("A's room knows B's seat", peer.uid, game.playerIds[1]);
        assertNotNull("the stand-in deals to both", peer.next(0x090101, 3000));
    }
}
