package client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second user for the tests (the one peer class): speaks the client's socket protocol to the game-server stand-in (the
 * handshake, login, then frames u16 length | u8 flags | u8 seq | u24 type + body), as a second MIDlet cannot run
 * in the test's JVM.
 */
final class SocialPeer {

    private final Socket socket;
    private final DataOutputStream out;
    private final List<byte[]> received = new ArrayList<byte[]>();
    private int seq;
    int uid;

    SocialPeer(String mdn) throws Exception {
        socket = new Socket("127.0.0.1", 5310);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] hello = {0x12, 0, 0, 0, 0, 0, 0, 0};
        out.writeShort(hello.length);
        out.write(hello);
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        int n = in.readUnsignedShort();
                        if (n == 0xFFFF) {
                            n = in.readInt();
                        }
                        in.readUnsignedShort();
                        byte[] p = new byte[n];
                        in.readFully(p);
                        synchronized (received) {
                            received.add(p);
                            received.notifyAll();
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        send(packet(0x020101).str(mdn).str("").u8(0).s32(10).s16(21));
        byte[] ok = next(0x020102, 5000);
        // u24 type, u8 status, two empty strings (u16 0 each), then s32 uid
        uid = (ok[8] & 0xFF) << 24 | (ok[9] & 0xFF) << 16 | (ok[10] & 0xFF) << 8 | (ok[11] & 0xFF);
    }

    static Packet packet(int type) {
        Packet p = new Packet();
        p.u8(type >> 16).u8(type >> 8).u8(type);
        return p;
    }

    void send(Packet p) throws IOException {
        byte[] b = p.toByteArray();
        synchronized (out) {
            out.writeShort(b.length);
            out.writeByte(0);
            out.writeByte(++seq);
            out.write(b);
            out.flush();
        }
    }

    /** Waits for the next packet of that type (u24 type first); the ones before it stay for later calls. */
    byte[] next(int type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    byte[] p = received.get(i);
                    if (((p[0] & 0xFF) << 16 | (p[1] & 0xFF) << 8 | (p[2] & 0xFF)) == type) {
                        received.remove(i);
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Waits for the next packet of that type; a reader over its body (after the u24 type). */
    DataInputStream waitFor(int type) throws Exception {
        byte[] p = next(type, 10000);
        if (p == null) {
            throw new AssertionError(Integer.toHexString(type) + " did not come");
        }
        return new DataInputStream(new java.io.ByteArrayInputStream(p, 3, p.length - 3));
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

    void close() throws IOException {
        socket.close();
    }

    static final class Packet extends ByteArrayOutputStream {
        Packet u8(int v) {
            write(v & 0xFF);
            return this;
        }

        Packet s16(int v) {
            return u8(v >> 8).u8(v);
        }

        Packet s32(int v) {
            return s16(v >> 16).s16(v);
        }

        Packet bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Packet str(String s) {
            if (s == null) {
                return s16(0);
            }
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            s16(b.length);
            write(b, 0, b.length);
            return this;
        }
    }
}
