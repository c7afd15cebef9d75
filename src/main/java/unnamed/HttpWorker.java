package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The connection over HTTP (AppController.connect for an http:// server url, i.e. after the socket
 * connect failed and BaseConnection.connect moved to the fallback server). Every request is one POST
 * whose body is one packet with the header of BaseConnection.buildPacket(true, ...):
 * u16 length, s32 session, u8 flags, u8 sequence, payload. The reply body holds server frames as
 * ServerLink reads them from the socket: u16 length (0xFFFF then s32), u8 flags, u8 ack, payload.
 * With nothing to send, a ping (0x120201) is posted to fetch what the server has queued.
 */
public class HttpWorker extends BaseConnection {
	private static final long POLL_MILLIS = 3000L;
	private static final byte[] PING = { 18, 2, 1 };

	public HttpWorker(String url) {
		super(url);
	}

	public void run() {
		try {
			// the same handshake as ServerLink, resuming the session after a failure
			receive(post(buildPacket(true, failed)));
			setConnected(true);
		} catch (Throwable e) {
			if (!failed) {
				HttpRequester.connectFailed = true;
				connect(false, e.toString());
			} else {
				handleError(300, e);
			}
			return;
		}
		try {
			if (failed && isConnected()) {
				// resend what the server has not acknowledged, as ServerLink's writer does
				resetBackoff();
				int i = serverSequence;
				int count = queuedPackets.size();
				for (int k = 0; k < count; k++) {
					i++;
					byte[] packet = findPacket(i);
					if (packet == null) {
						continue;
					}
					serverSequence = i;
					receive(post(packet));
				}
			}
			while (isConnected()) {
				byte[] payload = null;
				synchronized (pendingSends) {
					if (pendingSends.isEmpty()) {
						try {
							pendingSends.wait(POLL_MILLIS);
						} catch (InterruptedException e) {
						}
					}
					if (!pendingSends.isEmpty()) {
						payload = (byte[]) pendingSends.elementAt(0);
						pendingSends.removeElementAt(0);
					}
				}
				if (isConnected()) {
					receive(post(frame(payload == null ? PING : payload)));
				}
			}
		} catch (IOException e) {
			if (isConnected()) {
				handleError(301, e);
			}
		} catch (Throwable e) {
			if (isConnected()) {
				handleError(302, e);
			}
		}
	}

	/** Adds the buildPacket header; packets not starting 0x12 take the next sequence and are kept for resending. */
	private byte[] frame(byte[] payload) {
		ByteWriter packet = new ByteWriter(payload.length + 8);
		packet.writeShort(payload.length);
		packet.writeInt(sequence);
		packet.writeByte(userId);
		if (payload[0] != 18) {
			serverSequence++;
			packet.setTag(serverSequence);
			queuedPackets.addElement(packet);
		}
		packet.writeByte(serverSequence);
		packet.writeBytes(payload);
		return packet.toByteArray();
	}

	private byte[] post(byte[] body) throws IOException {
		HttpRequester.inProgress = true;
		try {
			return HttpRequester.requestBytes(new HttpConnectionImpl(url, "POST", body, null));
		} finally {
			HttpRequester.inProgress = false;
		}
	}

	/** Reads the reply frames the way ServerLink.run reads the socket. */
	private void receive(byte[] body) throws IOException {
		if (body == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		while (in.available() > 0) {
			int length = in.readUnsignedShort();
			if (length == 65535) {
				length = in.readInt();
			}
			userId = in.read();
			int ack = in.read();
			dropPacketsOfType(ack);
			byte[] payload = new byte[length];
			readFully(in, payload, 0, length);
			ByteReader reader = new ByteReader(payload);
			int type = reader.readUInt24();
			lastActiveTime = System.currentTimeMillis();
			if (type == 8355711) {
				continue;
			}
			if (type == 1179648) {
				sequence = reader.readInt();
				boolean resumed = reader.readBoolean();
				serverSequence = ack;
				if (failed && !resumed) {
					AppController.showNetworkError(0, "\u9023\u63a5\u8D85\u6642\u95DC\u9589\uff0c\u8ACB\u91CD\u65B0\u767B\u5165\uff01");
				}
				continue;
			}
			reader.resetToMark();
			inbox.addElement(reader);
		}
	}

	public void handlePacket(byte[] data) {
		synchronized (pendingSends) {
			pendingSends.addElement(data);
			pendingSends.notify();
		}
	}

	public void onDisconnect() {
		if (isConnected()) {
			setConnected(false);
			synchronized (pendingSends) {
				pendingSends.notify();
			}
		}
	}
}
