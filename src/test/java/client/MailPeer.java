package client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * The other client of the mail tests: a second user on the game-server stand-in, speaking the socket protocol as
 * ServerLink writes it (the handshake, frames, login 0x020101), for the packets the tests send and wait for.
 */
final class MailPeer {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private int seq;

    MailPeer(String mdn) throws Exception {
        socket = new Socket("127.0.0.1", 5310);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        out.writeShort(8);
        out.write(new byte[] {0x12, 0, 0, 0, 0, 0, 3, 0});
        out.flush();
        waitFor(0x120000);
        Packet login = new Packet(0x020101).str(mdn).str(null).u8(0).s32(0).s16(21);
        send(login);
        waitFor(0x020102);
    }

    /** A request payload: u24 type and its body. */
    static final class Packet {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        Packet(int type) throws Exception {
            data.write(new byte[] {(byte) (type >> 16), (byte) (type >> 8), (byte) type});
        }

        Packet u8(int v) throws Exception {
            data.writeByte(v);
            return this;
        }

        Packet s16(int v) throws Exception {
            data.writeShort(v);
            return this;
        }

        Packet s32(int v) throws Exception {
            data.writeInt(v);
            return this;
        }

        Packet str(String s) throws Exception {
            byte[] b = s == null ? new byte[0] : s.getBytes("UTF-8");
            data.writeShort(b.length);
            data.write(b);
            return this;
        }
    }

    void send(Packet p) throws Exception {
        byte[] payload = p.bytes.toByteArray();
        out.writeShort(payload.length);
        out.writeByte(0);
        out.writeByte(++seq);
        out.write(payload);
        out.flush();
    }

    /** Reads frames until one of the given type; returns a reader over its body. */
    DataInputStream waitFor(int type) throws Exception {
        while (true) {
            int n = in.readUnsignedShort();
            if (n == 0xFFFF) {
                n = in.readInt();
            }
            in.readUnsignedShort();
            byte[] payload = new byte[n];
            in.readFully(payload);
            int t = ((payload[0] & 0xFF) << 16) | ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
            if (t == type) {
                return new DataInputStream(new java.io.ByteArrayInputStream(payload, 3, n - 3));
            }
        }
    }

    /** Waits for the result (0x000000) of a request type; returns its status. */
    int result(int request) throws Exception {
        while (true) {
            DataInputStream r = waitFor(0x000000);
            int t = (r.readUnsignedByte() << 16) | r.readUnsignedShort();
            r.readInt();
            if (t == request) {
                return r.readUnsignedByte();
            }
        }
    }

    static String readStr(DataInputStream r) throws Exception {
        int n = r.readUnsignedShort();
        byte[] b = new byte[n];
        r.readFully(b);
        return n == 0 ? null : new String(b, "UTF-8");
    }

    void close() throws Exception {
        socket.close();
    }
}
