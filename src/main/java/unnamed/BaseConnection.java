/*
 * Base class for a network connection that runs on its own thread: subclasses supply run,
 * handlePacket and onDisconnect. Incoming messages wait in inbox as ByteReader objects, and
 * dispatchMessage removes one per call and hands it to the current screen or stores a resource
 * chunk. handleError retries with doubling delays for up to eight minutes from the first failure,
 * restarting the thread through start. It also moves to an alternate server through connect,
 * replays pendingSends, and assembles outgoing packets with buildPacket. The static debug fields
 * are shared by all instances and record the message type being handled and the progress of
 * readFully.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 游戏网络连接基类
 */
public abstract class BaseConnection implements Runnable {
    
    /**
     * Byte arrays that connect replays through the new connection's handlePacket.
     */
    public final Vector pendingSends = new Vector(16);      // 待重发包
    /**
     * Holds ByteWriter objects. findPacket searches them and dropPacketsOfType trims them, both by
     * the low byte of the tag.
     */
    public final Vector queuedPackets = new Vector(16);
    /**
     * Holds ByteReader objects, taken oldest first, one per dispatchMessage call.
     */
    public final Vector inbox = new Vector(16);             // 接收队列
    public final String url;                                // 服务器URL
    public int sequence;
    /**
     * Volatile, so a change made on one thread is seen by the others.
     */
    private volatile boolean connected = false;             // 连接状态
    public Widget callback;
    public static String statusText = null;
    public volatile int userId;
    public volatile int serverSequence;
    public volatile long lastActiveTime;
    /**
     * The last dispatched type as three colon-separated byte values, used in error text.
     */
    public static String currentMsgType;                    // 当前消息类型(调试)
    /**
     * totalLength and readCount are rewritten by every readFully call on any connection, because
     * they are static.
     */
    public static int totalLength;                          // 总长度(调试)
    public static int readCount;                            // 已读字节数(调试)
    public boolean failed;                                  // 是否失败
    /**
     * Milliseconds to wait before the next retry. It doubles on each retry and falls back to 2000
     * once it would exceed 16000, so the waits run 4000, 8000, 16000, 2000, 4000 and so on.
     */
    private int retryDelay = 2000;                          // 重试延迟
    /**
     * 0 means no failure is being counted. The eight-minute retry window is measured from this
     * time.
     */
    private long firstFailTime = 0;                         // 首次失败时间
    
    public BaseConnection(String url) {
        this.url = url;
    }
    
    public void setConnected(boolean connected) {
        // Going online also records this connection's url through AppController.
        this.connected = connected;
        if (connected) {
            AppController.setServerUrl(this.url);
        }
    }
    
    public boolean isConnected() {
        return this.connected;
    }
    
    /**
     * Does nothing by default. Subclasses may override it.
     */
    public void onOpen() {
    }
    
    /**
     * Called by AppController.deactivate after 125 s without data. Does nothing by default;
     * ServerLink closes its streams, so the blocked read fails and the retry logic reconnects.
     */
    public void closeStreams() {
    }
    
    public abstract void handlePacket(byte[] data);
    
    /**
     * 断开连接(实现类覆写)
     */
    public abstract void onDisconnect();
    
    /**
     * 启动线程
     */
    public final void start() {
        // Priority 10 is Thread.MAX_PRIORITY. Each call starts a new thread running this same
        // object's run, and handleError relies on this to reconnect.
        Thread thread = new Thread(this);
        thread.setPriority(10);
        thread.start();
    }
    
    /**
     * 分发消息
     */
    public final void dispatchMessage() {
        // Does nothing when the inbox is empty, and handles at most one message per call.
        if (this.inbox.size() > 0) {
            ByteReader reader = (ByteReader) this.inbox.elementAt(0);
            this.inbox.removeElement(reader);
            
            // 读取消息类型
            int msgType = reader.readUInt24();
            
            // Prints each of the three type bytes as a signed byte. Example: 0x0102FF becomes
            // "1:2:-1".
            StringBuffer sb = new StringBuffer(8);
            sb.append((byte) (msgType >>> 16 & 0xFF));
            sb.append(":");
            sb.append((byte) (msgType >>> 8 & 0xFF));
            sb.append(":");
            sb.append((byte) (msgType >>> 0 & 0xFF));
            currentMsgType = sb.toString();
            
            // Marks the position just after the 3-byte type, where the message body starts.
            reader.setMark();
            
            // 特殊消息类型处理
            switch (msgType) {
                // This one type is handled here. The code skips an unsigned short, reads two
                // strings and a length-prefixed byte block, and saves the block only when it is
                // non-empty. Every other type goes to dispatchAction on the current screen.
                case 131339: // 0x2010B
                    try {
                        reader.readUnsignedShort();
                        String id = reader.readString();
                        String name = reader.readString();
                        byte[] imgData = reader.readLengthPrefixedBytes();
                        if (imgData != null && imgData.length > 0) {
                            AppController.saveResourceChunk(id, name, imgData, 0, imgData.length);
                        }
                    } catch (Exception e) {
                        // The error text holds the type, length, read position and the whole
                        // message in hex. The cast assumes the current screen is an AppController,
                        // and any other screen throws ClassCastException.
                        String context = "execute msgType=" + currentMsgType + ",len=" + reader.getLength() 
                            + ",pos=" + reader.getPosition() + ",msg:" + UiUtil.bytesToHex(reader.getData());
                        AppController controller = (AppController) ScreenHost.getCurrentScreen();
                        controller.onError(e, context);
                    }
                    break;
                    
                default:
                    try {
                        Widget comp = ScreenHost.getCurrentScreen();
                        comp.dispatchAction(msgType, reader);
                    } catch (Exception e) {
                        String context = "execute msgType=" + currentMsgType + ",len=" + reader.getLength() 
                            + ",pos=" + reader.getPosition() + ",msg:" + UiUtil.bytesToHex(reader.getData());
                        AppController controller = (AppController) ScreenHost.getCurrentScreen();
                        controller.onError(e, context);
                    }
                    break;
            }
        }
    }
    
    /**
     * 连接服务器
     */
    public void connect(boolean useLegacy, String host) {
        // fallbackActive works as a one-shot switch. The first call disconnects and moves to the
        // alternate server chosen by useLegacy. A later call only reports network error 400 or
        // 300.
        if (HttpRequester.fallbackActive) {
            if (useLegacy) {
                AppController.showNetworkError(400, host);
            } else {
                AppController.showNetworkError(300, host);
            }
        } else {
            AppController.disconnect();
            HttpRequester.fallbackActive = true;
            
            if (useLegacy) {
                AppController.setServerUrl("socket://server.example:5310");
            } else {
                AppController.setServerUrl("http://server.example:5320");
            }
            
            // Waits half a second between disconnecting and connecting again.
            UiUtil.sleep(500L);
            AppController.connect();
            
            // 发送待发送的数据
            int count = this.pendingSends.size();
            // The count is read before the loop. Each stored packet goes to whatever connection
            // AppController now holds, which can be a different object from this one.
            for (int i = 0; i < count; i++) {
                AppController.getConnection().handlePacket((byte[]) this.pendingSends.elementAt(i));
            }
        }
    }
    
    /**
     * 读取完整消息
     */
    public static final void readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        // A negative length throws, and a length of 0 returns without reading.
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }
        
        int totalRead = 0;
        readCount = 0;
        totalLength = length;
        
        while (totalRead < length) {
            int remaining = length - totalRead;
            // Reads at most 5120 bytes per call. read may return fewer bytes, so the loop
            // continues until everything has arrived. Example: 12000 bytes take at least three
            // reads of 5120, 5120 and 1760.
            int chunkSize = remaining > 5120 ? 5120 : remaining;
            
            int bytesRead = input.read(buffer, offset + totalRead, chunkSize);
            // The stream ended before length bytes arrived.
            if (bytesRead < 0) {
                throw new EOFException();
            }
            
            totalRead += bytesRead;
            readCount = totalRead;
        }
    }
    
    /**
     * 检查是否失败
     */
    public boolean hasFailed() {
        return this.failed;
    }
    
    /**
     * 处理错误(重试逻辑)
     */
    public void handleError(int code, Throwable error) {
        // Retries happen only while logged in. Otherwise the error is reported at once.
        if (AppController.loggedIn) {
            this.failed = true;
            
            if (this.firstFailTime == 0L) {
                this.firstFailTime = System.currentTimeMillis();
            }
            
            // 8分钟内重试
            if (System.currentTimeMillis() - this.firstFailTime < 480000L) {
                // Inside the 480000 ms (eight-minute) window, each failure disconnects, doubles
                // the delay, sleeps on the calling thread, and then starts a fresh thread.
                this.onDisconnect();
                this.retryDelay <<= 1;
                this.retryDelay = this.retryDelay > 16000 ? 2000 : this.retryDelay;
                UiUtil.sleep((long) this.retryDelay);
                this.start();
            } else {
                // The window has passed, so the backoff state is cleared before the error is
                // shown. The next failure starts a new window.
                resetBackoff();
                AppController.showNetworkError(code, error.toString());
            }
        } else {
            AppController.showNetworkError(code, error.toString());
        }
    }
    
    /**
     * 重置退避
     */
    public void resetBackoff() {
        // Returns the retry state to its starting values: not failed, no window running, and a
        // 2000 ms delay.
        this.failed = false;
        this.firstFailTime = 0L;
        this.retryDelay = 2000;
    }
    
    /**
     * 丢弃指定类型之前的包
     */
    public void dropPacketsOfType(int msgType) {
        // Removes packets from the front until one's tag low byte equals msgType. When none
        // matches, the queue ends up empty, which also happens for any msgType outside 0 to 255.
        while (!this.queuedPackets.isEmpty()) {
            ByteWriter front = (ByteWriter) this.queuedPackets.elementAt(0);
            if ((0xFF & (byte) front.getTag()) == msgType) {
                break;
            }
            this.queuedPackets.removeElementAt(0);
        }
    }
    
    /**
     * 构建数据包
     */
    public byte[] buildPacket(boolean withHeader, boolean isMoFanMode) {
        // The payload is three fixed bytes, three zero bytes, the byte 3 and the mode flag. When
        // the flag is true it continues with settings entry 0, settings entry 6, userId and
        // sequence.
        ByteWriter writer = new ByteWriter();
        
        // 固定头
        writer.writeBytes(new byte[]{0x12, 0x00, 0x00});
        
        writer.writeByte(0);
        writer.writeByte(0);
        writer.writeByte(0);
        
        writer.writeByte(3);
        writer.writeBoolean(isMoFanMode);
        
        if (isMoFanMode) {
            writer.writeInt(AppController.settings.getInt(0));
            writer.writeString((String) AppController.settings.getObject(6));
            writer.writeByte(this.userId);
            writer.writeInt(this.sequence);
        }
        
        byte[] payload = writer.toByteArray();
        byte[] result = null;
        
        // With a header, the payload follows a length short, sequence, userId and serverSequence,
        // matching the reserved capacity of payload plus 8. Without it, the payload is only
        // length-prefixed, with 2 extra bytes reserved.
        if (withHeader) {
            ByteWriter packet = new ByteWriter(payload.length + 8);
            packet.writeShort(payload.length);
            packet.writeInt(this.sequence);
            packet.writeByte(this.userId);
            packet.writeByte(this.serverSequence);
            packet.writeBytes(payload);
            result = packet.toByteArray();
        } else {
            ByteWriter packet = new ByteWriter(payload.length + 2);
            packet.writeLengthPrefixed(payload);
            result = packet.toByteArray();
        }
        
        return result;
    }
    
    /**
     * 查找指定类型的包
     */
    public byte[] findPacket(int msgType) {
        // Returns the bytes of the first queued packet whose tag low byte matches the low byte of
        // msgType, so 0x105 matches tag 0x05. Returns null when none match, and never changes the
        // queue.
        int count = this.queuedPackets.size();
        for (int i = 0; i < count; i++) {
            ByteWriter packet = (ByteWriter) this.queuedPackets.elementAt(i);
            if ((0xFF & (byte) packet.getTag()) == (0xFF & (byte) msgType)) {
                return packet.toByteArray();
            }
        }
        return null;
    }
}
