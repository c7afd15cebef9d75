package client;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.ChessGame;
import unnamed.GameScreen;
import unnamed.ScreenHost;

/**
 * A legal Xiangqi move chosen with the keys goes to the stand-in, which echoes it to the table (the echo plays it);
 * then the second player at the table (a raw socket session here) moves, and the stand-in relays that move.
 */
public class XiangqiMoveTest {

    private Process server;
    private SubscribedCarrier carrier;

    @After
    public void stopStandIns() {
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    private static void frame(DataOutputStream out, int seq, byte[] payload) throws Exception {
        out.writeShort(payload.length);
        out.writeByte(0);
        out.writeByte(seq);
        out.write(payload);
        out.flush();
    }

    private static int field(ChessGame game, String name) throws Exception {
        Field f = ChessGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(game);
    }

    private static int[][] board(ChessGame game) throws Exception {
        Field f = ChessGame.class.getDeclaredField("board");
        f.setAccessible(true);
        return (int[][]) f.get(game);
    }

    @Test
    public void aLegalMoveIsEchoedAndPlayed() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85269876543");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(0);
        Phone.waitFor(GameScreen.class, 20000);
        int me = AppController.settings.getInt(0);
        ChessGame game = new ChessGame();
        // the one-time setup (startLoading) reads the string table, which PakReader.loadStrings cannot open yet
        // (its resource name is blank): seat the room as startLoading does and skip the rest
        game.initSeats(2);
        game.menuItems = new String[] {""};
        game.dispatchAction(0x090101, new ByteReader(XiangqiRulesTest.startPacket(me, me + 1)));
        ScreenHost.setScreen(game);
        Phone.waitFor(ChessGame.class, 5000);
        Phone.press(Phone.FIRE);
        // the soldier (0,3) sideways before the river: the client's rules refuse it, nothing is sent
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("still choosing the target", 11, field(game, "gameState"));
        assertEquals("no move sent", false, game.awaitingReply);
        assertEquals("the soldier stays", 7, board(game)[3][0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (board(game)[4][0] != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the soldier stands one step forward", 7, board(game)[4][0]);
        assertEquals("and has left its square", 8, board(game)[3][0]);

        // the other player (uid me + 1, black): its soldier (0,3) -> (0,4) in its own frame
        Socket peer = new Socket("127.0.0.1", 5310);
        try {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            out.writeShort(8);
            out.write(new byte[] {0x12, 0, 0, 0, 0, 0, 0, 0});
            frame(out, 1, new byte[] {2, 1, 1, 0, 11, '8', '5', '2', '6', '9', '8', '7', '6', '5', '4', '3', 0, 0, 0,
                0, 0, 0, 10, 0, 21});
            for (int type = 0; type != 0x020102;) {
                int n = in.readUnsignedShort();
                in.readUnsignedShort();
                byte[] p = new byte[n];
                in.readFully(p);
                type = (p[0] & 0xFF) << 16 | (p[1] & 0xFF) << 8 | (p[2] & 0xFF);
            }
            frame(out, 2, new byte[] {9, 1, 2, 0, 0, 0, 77, (byte) ((me + 1) >> 24), (byte) ((me + 1) >> 16),
                (byte) ((me + 1) >> 8), (byte) (me + 1), 0, 3, 0, 4, 2, 88, 0});
            end = System.currentTimeMillis() + 5000;
            while (board(game)[5][8] != 17 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals("the other side's soldier has come forward", 17, board(game)[5][8]);
            assertEquals("from its square", 8, board(game)[6][8]);
        } finally {
            peer.close();
        }
    }
}
