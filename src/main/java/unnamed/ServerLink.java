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
					if (outer.reconnecting)
					{
						outer.prepareResend();
						int i = outer.sequence;
						int j = outer.sentFrames.size();
						for (int k = 0; k < j; k++)
						{
							i++;
							byte t[] = outer.getSentFrame(i);
							if (t == null)
								continue;
							outer.sequence = i;
							try
							{
								getOutput(outer).write(t);
								getOutput(outer).flush();
							}
							catch (IOException ioexception)
							{
								if (outer.isConnected())
									outer.onError(303, ioexception);
								break;
							}
						}
					}
					byte t1[] = null;
					// an empty queue gets a ping frame, sent on the next pass
					if (outer.sendQueue.isEmpty())
						outer.enqueue(getPingFrame(outer));
					else
						t1 = (byte[])outer.sendQueue.elementAt(0);
					if (t1 != null)
						try
						{
							getOutput(outer).write(frameFor(outer, t1));
							getOutput(outer).flush();
						}
						catch (IOException ioexception)
						{
							if (outer.isConnected())
								outer.onError(303, ioexception);
							return;
						}
						catch (Throwable throwable1)
						{
							if (outer.isConnected())
								outer.onError(304, throwable1);
							return;
						}
					synchronized (outer.sendQueue)
					{
						if (outer.sendQueue.isEmpty())
						{
							try
							{
								outer.sendQueue.wait(timeoutMillis);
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
		((ByteWriter) (obj)).writeByte(frameFlags);
		if (abyte0[0] != 18)
		{
			sequence++;
			sentFrames.addElement(obj);
			((ByteWriter) (obj)).setTag(sequence);
		}
		((ByteWriter) (obj)).writeByte(sequence);
		((ByteWriter) (obj)).writeBytes(abyte0);
		sendQueue.removeElement(abyte0);
		return ((ByteWriter) (obj)).toByteArray();
	}

	public void run()
	{
		lastError = null;
		lastUrl = null;
		int i = 1;
		long l = System.currentTimeMillis();
		while (true)
		{
			try
			{
				socket = (SocketConnection)Connector.open(url);
				output = socket.openDataOutputStream();
				input = socket.openDataInputStream();
				byte abyte0[] = buildHandshake(false, reconnecting);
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
				if (!reconnecting)
				{
					HttpClient.connectFailed = true;
					onConnectFailed(false, lastError.toString());
				} else
				{
					onError(300, lastError);
				}
			}
			if (isConnected())
			{
				if (!reconnecting)
					startWriter();
				connectArgs = null;
				connectOptions = null;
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
					frameFlags = input.read();
					int i1 = input.read();
					acknowledge(i1);
					byte abyte1[] = readFrame(k);
					ByteReader byteReader = new ByteReader(abyte1);
					int j1 = byteReader.readUInt24();
					lastReceiveTime = System.currentTimeMillis();
					switch (j1)
					{
					case 8355711: 
						continue;

					case 1179648: 
						sessionId = byteReader.readInt();
						boolean flag = byteReader.readBoolean();
						sequence = i1;
						if (reconnecting && flag)
							startWriter();
						else
						if (reconnecting && !flag)
							AppController.showNetworkError(0, "\u9023\u63a5\u8D85\u6642\u95DC\u9589\uff0c\u8ACB\u91CD\u65B0\u767B\u5165\uff01");
						continue;
					}
					byteReader.resetToMark();
					received.addElement(byteReader);
					continue;
				}
				catch (IOException ioexception)
				{
					if (isConnected())
						onError(301, ioexception);
				}
				catch (Throwable throwable1)
				{
					if (isConnected())
						onError(302, throwable1);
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
		Object obj = sendQueue;
		synchronized (obj)
		{
			sendQueue.addElement(abyte0);
			sendQueue.notify();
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
			Object obj = sendQueue;
			synchronized (obj)
			{
				sendQueue.notify();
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
