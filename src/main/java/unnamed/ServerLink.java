/*
 * Runs a socket link: run connects, sends a handshake and reads length-prefixed frames until
 * disconnected, while a writer thread sends payloads from pendingSends. buildFrame gives each
 * non-ping payload a new serverSequence and keeps it in queuedPackets for replay after a resumed
 * connection. pendingSends is also the monitor that the idle writer waits on and that enqueue and
 * disconnect notify.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class ServerLink extends BaseConnection
{

	public ServerLink(String s)
	{
		super(s);
		socket = null;
		// The idle writer wakes at least this often, so a silent link still sends a ping roughly
		// every 30 s.
		timeoutMillis = 30000;
		// Its leading 18 is what buildFrame checks to leave pings unsequenced and unqueued.
		pingFrame = (new byte[] {
			18, 2, 1
		});
		version = 1;
	}

	private void startWriter()
	{
		Runnable runnable = new Runnable() {

			public void run()
			{
				while (outer.isConnected())
				{
					if (outer.failed)
					{
						outer.resetBackoff();
						// Replay after a resume: tries as many sequence numbers past
						// serverSequence as queuedPackets holds, advancing serverSequence for each
						// packet found; a write error stops the replay but not the thread.
						int nextSequence = outer.serverSequence;
						int count = outer.queuedPackets.size();
						for (int k = 0; k < count; k++)
						{
							nextSequence++;
							byte packet[] = outer.findPacket(nextSequence);
							if (packet == null)
								continue;
							outer.serverSequence = nextSequence;
							try
							{
								getOutput(outer).write(packet);
								getOutput(outer).flush();
							}
							catch (IOException ioexception)
							{
								if (outer.isConnected())
									outer.handleError(303, ioexception);
								break;
							}
						}
					}
					byte next[] = null;
					// an empty queue gets a ping frame, sent on the next pass
					if (outer.pendingSends.isEmpty())
						outer.enqueue(getPingFrame(outer));
					else
						next = (byte[])outer.pendingSends.elementAt(0);
					if (next != null)
						try
						{
							getOutput(outer).write(frameFor(outer, next));
							getOutput(outer).flush();
						}
						catch (IOException ioexception)
						{
							if (outer.isConnected())
								outer.handleError(303, ioexception);
							// A failed normal send ends the writer thread.
							return;
						}
						catch (Throwable throwable1)
						{
							if (outer.isConnected())
								outer.handleError(304, throwable1);
							return;
						}
					synchronized (outer.pendingSends)
					{
						// buildFrame already removed the sent payload, so an empty queue blocks
						// until a notify or the timeout.
						if (outer.pendingSends.isEmpty())
						{
							try
							{
								outer.pendingSends.wait(timeoutMillis);
							}
							catch (InterruptedException interruptedexception) { }
						}
					}
				}
			}

			private final ServerLink outer;

			{
				outer = ServerLink.this;
			}
		}
;
		Thread thread = new Thread(runnable);
		thread.setPriority(10);
		thread.start();
	}

	/**
	 * Header: a 2-byte length, or 65535 then a 4-byte length for payloads of 65535 bytes or more,
	 * then userId and sequence bytes. Example: a 10-byte payload gives a 14-byte frame, and a
	 * 70000-byte one gets an 8-byte header.
	 */
	private byte[] buildFrame(byte payload[])
	{
		ByteWriter frame;
		if (payload.length >= 65535)
		{
			frame = new ByteWriter(payload.length + 8);
			frame.writeShort(65535);
			frame.writeInt(payload.length);
		} else
		{
			frame = new ByteWriter(payload.length + 4);
			frame.writeShort(payload.length);
		}
		frame.writeByte(userId);
		// payload must be non-empty; payloads starting with 18 reuse the current serverSequence.
		if (payload[0] != 18)
		{
			serverSequence++;
			queuedPackets.addElement(frame);
			frame.setTag(serverSequence);
		}
		frame.writeByte(serverSequence);
		frame.writeBytes(payload);
		// Removing the payload advances the writer's queue; Vector.removeElement matches arrays by
		// identity.
		pendingSends.removeElement(payload);
		return frame.toByteArray();
	}

	/**
	 * The first failed attempt retries after 100 ms if under 20000 ms have passed; a second
	 * failure gives up. The outer loop repeats only through that retry, so run returns after one
	 * connection.
	 */
	public void run()
	{
		lastError = null;
		lastUrl = null;
		int attempts = 0;
		long startTime = System.currentTimeMillis();
		while (true)
		{
			try
			{
				socket = (SocketConnection)Connector.open(url);
				output = socket.openDataOutputStream();
				input = socket.openDataInputStream();
				byte handshake[] = buildPacket(false, failed);
				output.write(handshake);
				output.flush();
				setConnected(true);
			}
			catch (Throwable throwable)
			{
				lastError = throwable;
				lastUrl = url;
				attempts++;
				UiUtil.sleep(100L);
				if (attempts <= 1 && System.currentTimeMillis() - startTime <= 20000L)
					continue;
				if (!failed)
				{
					HttpRequester.connectFailed = true;
					connect(false, lastError.toString());
				} else
				{
					handleError(300, lastError);
				}
			}
			if (isConnected())
			{
				// When resuming, the writer starts only after the reply below reports resumed.
				if (!failed)
					startWriter();
				lastError = null;
				lastUrl = null;
			}
			while (isConnected())
			{
				try
				{
					int length = input.readUnsignedShort();
					if (length == 65535)
						length = input.readInt();
					userId = input.read();
					int frameSequence = input.read();
					dropPacketsOfType(frameSequence);
					byte body[] = readFrame(length);
					ByteReader byteReader = new ByteReader(body);
					int packetId = byteReader.readUInt24();
					// Set before the switch, so dropped frames still count as activity.
					lastActiveTime = System.currentTimeMillis();
					switch (packetId)
					{
					case 8355711: 
						continue;

					// Handshake reply: an int stored in sequence and a resumed flag;
					// serverSequence syncs to this frame's sequence byte.
					case 1179648: 
						sequence = byteReader.readInt();
						boolean resumed = byteReader.readBoolean();
						serverSequence = frameSequence;
						if (failed && resumed)
							startWriter();
						else
						if (failed && !resumed)
							AppController.showNetworkError(0, "\u9023\u63a5\u8D85\u6642\u95DC\u9589\uff0c\u8ACB\u91CD\u65B0\u767B\u5165\uff01");
						continue;
					}
					byteReader.resetToMark();
					inbox.addElement(byteReader);
					continue;
				}
				catch (IOException ioexception)
				{
					// Reported only while connected; disconnect clears the flag before closing
					// streams, so failures from that close are not reported.
					if (isConnected())
						handleError(301, ioexception);
				}
				catch (Throwable throwable1)
				{
					if (isConnected())
						handleError(302, throwable1);
				}
				break;
			}
			return;
		}
	}

	/**
	 * Lengths up to 65535 are read into one array, larger ones in 65535-byte chunks, e.g. 70000
	 * reads 65535 then 4465.
	 */
	private byte[] readFrame(int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid frame length: " + length);
		if (length <= 65535)
		{
			byte frame[] = new byte[length];
			readFully(input, frame, 0, frame.length);
			return frame;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(65535);
		byte chunk[] = new byte[65535];
		int remaining = length;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			readFully(input, chunk, 0, n);
			bytes.write(chunk, 0, n);
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	public void enqueue(byte packet[])
	{
		synchronized (pendingSends)
		{
			pendingSends.addElement(packet);
			pendingSends.notify();
		}
	}

	public void closeStreams()
	{
		if (output != null)
			try
			{
				output.close();
			}
			catch (Throwable throwable) { }
		if (input != null)
			try
			{
				input.close();
			}
			catch (Throwable throwable1) { }
		if (socket != null)
			try
			{
				socket.close();
			}
			catch (Throwable throwable2) { }
	}

	public void disconnect()
	{
		if (isConnected())
		{
			// Clearing the flag and notifying lets the writer leave its wait and its loop.
			setConnected(false);
			synchronized (pendingSends)
			{
				pendingSends.notify();
			}
			if (output != null)
				try
				{
					output.close();
				}
				catch (Throwable throwable) { }
			if (input != null)
				try
				{
					input.close();
				}
				catch (Throwable throwable1) { }
			if (socket != null)
				try
				{
					socket.close();
				}
				catch (Throwable throwable2) { }
		}
	}

	// BaseConnection's abstract send and close (BaseConnection.connect, AppController.disconnect)
	public void handlePacket(byte packet[])
	{
		enqueue(packet);
	}

	public void onDisconnect()
	{
		disconnect();
	}

	private SocketConnection socket;
	private DataOutputStream output;
	private DataInputStream input;
	private final long timeoutMillis;
	private final byte pingFrame[];
	/**
	 * Cause and URL of the last failed connect; cleared at start and on success.
	 */
	public static Throwable lastError;
	public static String lastUrl;
	private final int version;

	
	public static DataOutputStream getOutput(ServerLink serverlink)
	{
		return serverlink.output;
	}

	
	public static byte[] getPingFrame(ServerLink serverlink)
	{
		return serverlink.pingFrame;
	}

	
	public static byte[] frameFor(ServerLink serverlink, byte[] t)
	{
		return serverlink.buildFrame(t);
	}
}
