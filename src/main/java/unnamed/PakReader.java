/*
 * Reads packed game data either from a classpath resource (names starting with "/") or from record
 * chunks named by the base name plus 0, 1, 2 and so on. For chunked data, an anonymous
 * ByteArrayInputStream swaps in the next chunk's buffer whenever the current one runs out, so the
 * DataInputStream parser sees one continuous stream. loadImages skips a header, walks groups of
 * length-prefixed items, and collects the requested item bytes into an array parallel to the ids
 * it was given. readArray decodes a counted array of strings, ints, shorts or bytes. loadStrings
 * scans /strings.pak in order and picks out the requested entries.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PakReader {
    public static InputStream openResource(String name) {
        Object unused = null;
        return PakReader.class.getResourceAsStream(name);
    }

    /**
     * Appends the index to the base, so ("gameComm.pak", 2) gives "gameComm.pak2".
     */
    public static String pakName(String base, int index) {
        return (new StringBuffer()).append(base).append("").append(index).toString();
    }

    public static Object loadImages(int[] ids, String name, int type) {
        UiUtil.loadStage = 601;
        Object unused = null;
        InputStream stream;
        if(name.startsWith("/")) {
            stream = openResource(name);
        } else {
            int unusedCount = 0;
            String source = name;
            byte[][] records = UiUtil.loadRecords(pakName(source, 0));
            // Without the first chunk there is nothing to parse, so the method returns null before
            // opening any stream.
            if(records == null) {
                return null;
            }

            // Reads across the numbered chunks of the pak, loading the next one when the current buffer is used up.
            stream = new ByteArrayInputStream(records[0]) {
                public int chunk = 0;
                private final String baseName = source;

                // When the buffer is used up, the next numbered chunk becomes the buffer and pos
                // and count restart at it.
                public int read() {
                    if(this.pos < this.count) {
                        return super.read();
                    } else {
                        this.buf = null;
                        this.buf = UiUtil.loadRecords(PakReader.pakName(this.baseName, ++this.chunk))[0];
                        if(this.buf == null) {
                            return -1;
                        } else {
                            this.pos = 0;
                            this.count = this.buf.length;
                            return super.read();
                        }
                    }
                }

                // A skip longer than the bytes left drains the buffer and calls read() to pull in
                // the next chunk, counting that byte as skipped, then recurses. With 10 bytes left
                // and n = 25, it skips 10, reads 1, then skips 14. It reports n whatever happens.
                public long skip(long n) {
                    int available = this.available();
                    if(available >= n) {
                        super.skip(n);
                    } else {
                        super.skip((long)available);
                        this.read();
                        this.skip(n - (long)available - 1L);
                    }

                    return n;
                }

                // Works like skip: with 3 bytes left and len = 8 it copies 3, takes 1 through
                // read() to load the next chunk, then recurses for the last 4. It always reports
                // len.
                public int read(byte[] dest, int off, int len) {
                    int available = this.available();
                    if(available >= len) {
                        super.read(dest, off, len);
                    } else {
                        super.read(dest, off, available);
                        dest[off + available] = (byte)this.read();
                        this.read(dest, off + available + 1, len - available - 1);
                    }

                    return len;
                }
            };
        }

        DataInputStream dataIn = new DataInputStream(stream);

        Object unusedA;
        Object unusedB;
        try {
            try {
                byte[][] result = (byte[][])null;
                if(ids != null) {
                    result = new byte[ids.length][];
                }

                // Header fields are read only to advance past them: an int, four unsigned bytes
                // and a UTF string. The group count follows.
                dataIn.readInt();
                dataIn.readUnsignedByte();
                dataIn.readUnsignedByte();
                dataIn.readUnsignedByte();
                dataIn.readUnsignedByte();
                dataIn.readUTF();
                short groupCount = dataIn.readShort();
                int filled = 0;

                for(int group = 0; group < groupCount; ++group) {
                    short itemCount = dataIn.readShort();

                    for(int item = 0; item < itemCount; ++item) {
                        switch(group) {
                            case 0:
                                // A negative result means the item was not requested. Searching
                                // again from idx + 1 lets duplicate ids each receive the same
                                // bytes.
                                int idx = UiUtil.findIntFrom(item, ids, 0);
                                if(idx < 0 || type != group) {
                                    // Unwanted items are skipped by their 16-bit length prefix.
                                    // The mask turns a negative short into 0..65535.
                                    dataIn.skip((long)(dataIn.readShort() & '\uffff'));
                                    break;
                                }

                                // A count of 0 makes readArray take the length from the stream's
                                // own unsigned-short prefix.
                                byte[] bytes = (byte[]) readArray(dataIn, 0, 3);

                                do {
                                    result[idx] = bytes;
                                    ++filled;
                                    int next = idx + 1;
                                    // Returns as soon as every requested slot is filled, so the
                                    // rest of the pak is never read.
                                    if(filled == ids.length) {
                                        return result;
                                    }

                                    idx = UiUtil.findIntFrom(item, ids, next);
                                } while(idx != -1);
                        }
                    }
                }
            } catch (Throwable e) {
                // The message names the pak, the type and every requested id, and goes to the
                // current screen's error handler.
                StringBuffer buffer = new StringBuffer(256);
                buffer.append("getDataFromLib");
                buffer.append(" libName=").append(name).append(" type=").append(type);

                for(int k = 0; k < ids.length; ++k) {
                    buffer.append(" imgID[").append(k).append("]=").append(ids[k]);
                }

                ScreenHost.getCurrentScreen().onError(e, buffer.toString());
            }

            // Null is returned both on error and when the items run out before every slot is
            // filled.
            return null;
        } finally {
            // Close failures are swallowed so they cannot replace the method's result.
            try {
                dataIn.close();
                unusedA = null;
                stream.close();
                unusedB = null;
            } catch (Throwable e) {
            }

        }

    }

    /**
     * A count of zero or less means the count is read from the stream as an unsigned short. Kind 0
     * gives strings, 1 ints, 2 shorts, 3 bytes, and any other kind null.
     */
    public static Object readArray(DataInputStream stream, int count, int kind) throws Exception {
        if(count <= 0) {
            count = stream.readUnsignedShort();
        }

        if(count < 0) {
            return null;
        } else {
            String[] strings;
            int idx;
            switch(kind) {
                case 0:
                    strings = new String[count];

                    for(idx = 0; idx < count; ++idx) {
                        strings[idx] = stream.readUTF();
                    }

                    return strings;
                case 1:
                    int[] ints = new int[count];

                    for(idx = 0; idx < count; ++idx) {
                        ints[idx] = stream.readInt();
                    }

                    return ints;
                case 2:
                    short[] shorts = new short[count];

                    for(idx = 0; idx < count; ++idx) {
                        shorts[idx] = stream.readShort();
                    }

                    return shorts;
                case 3:
                    byte[] bytes = new byte[count];

                    // read may return fewer bytes than requested, so the loop repeats until all
                    // count bytes have arrived.
                    for(idx = 0; idx < count; idx += stream.read(bytes, idx, count - idx)) {
                        ;
                    }

                    return bytes;
                default:
                    return null;
            }
        }
    }

    public static String loadString(int id) {
        return loadStrings(new int[]{id})[0];
    }

    /**
     * Each entry starts with a 2-byte length. readUTF consumes it for wanted entries, while
     * skipped ones read it explicitly and skip that many bytes. Slots whose ids are never reached,
     * or not reached before an IOException, stay null.
     */
    public static String[] loadStrings(int[] ids) {
        InputStream resourceAsStream = PakReader.class.getResourceAsStream("/strings.pak");
        DataInputStream dataIn = new DataInputStream(resourceAsStream);
        String[] result = new String[ids.length];

        try {
            int found = 0;
            short total = dataIn.readShort();

            for(int idx = 0; idx < total; ++idx) {
                int slot = UiUtil.indexOfInt(idx, ids);
                if(slot >= 0) {
                    result[slot] = dataIn.readUTF();
                    ++found;
                    // Stops scanning once every requested id has been read.
                    if(found == ids.length) {
                        break;
                    }
                } else {
                    dataIn.skip((long)dataIn.readShort());
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                resourceAsStream.close();
                dataIn.close();
            } catch (Throwable e) {
            }

        }

        return result;
    }
}
