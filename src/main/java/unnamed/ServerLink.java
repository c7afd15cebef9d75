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
		timeoutMillis = 30000;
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
						int i = outer.serverSequence;
						int j = outer.queuedPackets.size();
						for (int k = 0; k < j; k++)
						{
							i++;
							byte t[] = outer.findPacket(i);
							if (t == null)
								continue;
							outer.serverSequence = i;
							try
							{
								getOutput(outer).write(t);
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
					byte t1[] = null;
					// an empty queue gets a ping frame, sent on the next pass
					if (outer.pendingSends.isEmpty())
						outer.enqueue(getPingFrame(outer));
					else
						t1 = (byte[])outer.pendingSends.elementAt(0);
					if (t1 != null)
						try
						{
							getOutput(outer).write(frameFor(outer, t1));
							getOutput(outer).flush();
						}
						catch (IOException ioexception)
						{
							if (outer.isConnected())
								outer.handleError(303, ioexception);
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

	private byte[] buildFrame(byte abyte0[])
	{
		Object obj = null;
		if (abyte0.length >= 65535)
		{
			obj = new ByteWriter(abyte0.length + 8);
			((ByteWriter) (obj)).writeShort(65535);
			((ByteWriter) (obj)).writeInt(abyte0.length);
		} else
		{
			obj = new ByteWriter(abyte0.length + 4);
			((ByteWriter) (obj)).writeShort(abyte0.length);
		}
		((ByteWriter) (obj)).writeByte(userId);
		if (abyte0[0] != 18)
		{
			serverSequence++;
			queuedPackets.addElement(obj);
			((ByteWriter) (obj)).setTag(serverSequence);
		}
		((ByteWriter) (obj)).writeByte(serverSequence);
		((ByteWriter) (obj)).writeBytes(abyte0);
		pendingSends.removeElement(abyte0);
		return ((ByteWriter) (obj)).toByteArray();
	}

	public void run()
	{
		lastError = null;
		lastUrl = null;
		int i = 0;
		long l = System.currentTimeMillis();
		while (true)
		{
			try
			{
				socket = (SocketConnection)Connector.open(url);
				output = socket.openDataOutputStream();
				input = socket.openDataInputStream();
				byte abyte0[] = buildPacket(false, failed);
				output.write(abyte0);
				output.flush();
				setConnected(true);
			}
			catch (Throwable throwable)
			{
				lastError = throwable;
				lastUrl = url;
				i++;
				UiUtil.sleep(100L);
				if (i <= 1 && System.currentTimeMillis() - l <= 20000L)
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
				if (!failed)
					startWriter();
				lastError = null;
				lastUrl = null;
			}
			while (isConnected())
			{
				try
				{
					int k = input.readUnsignedShort();
					if (k == 65535)
						k = input.readInt();
					userId = input.read();
					int i1 = input.read();
					dropPacketsOfType(i1);
					byte abyte1[] = readFrame(k);
					ByteReader byteReader = new ByteReader(abyte1);
					int j1 = byteReader.readUInt24();
					lastActiveTime = System.currentTimeMillis();
					switch (j1)
					{
					case 8355711: 
						continue;

					case 1179648: 
						sequence = byteReader.readInt();
						boolean flag = byteReader.readBoolean();
						serverSequence = i1;
						if (failed && flag)
							startWriter();
						else
						if (failed && !flag)
							AppController.showNetworkError(0, "\u9023\u63a5\u8D85\u6642\u95DC\u9589\uff0c\u8ACB\u91CD\u65B0\u767B\u5165\uff01");
						continue;
					}
					byteReader.resetToMark();
					inbox.addElement(byteReader);
					continue;
				}
				catch (IOException ioexception)
				{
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

	private byte[] readFrame(int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid frame length: " + length);
		if (length <= 65535)
		{
			byte abyte0[] = new byte[length];
			readFully(input, abyte0, 0, abyte0.length);
			return abyte0;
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

	public void enqueue(byte abyte0[])
	{
		Object obj = pendingSends;
		synchronized (obj)
		{
			pendingSends.addElement(abyte0);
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
			setConnected(false);
			Object obj = pendingSends;
			synchronized (obj)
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
	public void handlePacket(byte abyte0[])
	{
		enqueue(abyte0);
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
