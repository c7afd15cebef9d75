/*
 * Performs HTTP requests described by an HttpConnectionImpl over the MIDP Connector API. When
 * proxyEnabled is set, each request goes to a fixed gateway address, and the real host travels in
 * an X-Online-Host header. requestBytes opens the connection, copies the request's headers, writes
 * any POST body, follows redirects that carry a Location by recursing with a new GET, and reads
 * the whole response into a byte array before closing everything. openConnection does the same
 * setup but stores the status on the request and returns the open connection, leaving reading and
 * closing to the caller. Of the static fields, only proxyEnabled is read here.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequester {

	// ////////////// 调试打印 ////////////////////
	public static boolean debugEnabled = false;
	// ////////////// 代理 ////////////////////////
	public static boolean proxyEnabled = false;
	// one-shot switch to the fallback server (BaseConnection.connect), socket connect failure (ServerLink.run), reset on disconnect (AppController)
	public static boolean fallbackActive, connectFailed, inProgress;

	public static String sessionCookie = null;
	public static String userAgent = null;
	public static String referer = null;
	public static String authToken = null;
	// used by SmsPurchase.setRequest when no url is given; nothing in this version sets it
	public static String defaultUrl = null;

	public final static byte[] requestBytes(HttpConnectionImpl request)
			throws IllegalArgumentException, IOException, SecurityException {
		// The flag is copied once so that a change to proxyEnabled mid-request cannot make the URL
		// rewrite and the X-Online-Host header disagree.
		final boolean proxyOn = proxyEnabled;

		final String u = request.getURL();
		final String method = request.getRequestMethod();

		OutputStream out = null;
		HttpConnection con = null;
		InputStream in = null;

		// ------构造URL---------
		String surl;
		String serverhost = null;
		if (proxyOn) {

			surl = u;
			if (surl.toLowerCase().startsWith("http://")) {
				surl = surl.substring(7);
			}
			// 作为代理服务器,重新构造URL
			int nPos = surl.indexOf('/');
			String file;
			if (nPos > 0) {
				file = surl.substring(nPos);
				serverhost = surl.substring(0, nPos);
			} else {
				file = "";
				serverhost = surl;
			}
			surl = "http://" + "10.0.0.172" + ":80" + file;
		} else {
			surl = u;
		}
		// -------End----------

		try {
			// 打开连接
			if ("POST".equals(method)) {
				con = (HttpConnection) Connector.open(surl);
				con.setRequestProperty("Content-Length", request.getBodyLength()
						+ "");
			} else {
				con = (HttpConnection) Connector.open(surl);
			}

			// Here the header carries host and port exactly as they appeared in the URL.
			if (proxyOn) {
				con.setRequestProperty("X-Online-Host", serverhost);
			}

			// 设置属性
			Hashtable ht = request.getRequestHeaders();

			// The table's headers are applied after Content-Length and X-Online-Host, so an entry
			// with the same name replaces them.
			if (ht != null) {

				Enumeration enumeration = ht.keys();
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					String value = (String) ht.get(key);

					con.setRequestProperty(key, value);
				}
			}

			con.setRequestMethod(method);

			// 发送数据请求体
			if ("POST".equals(method)) {
				out = con.openOutputStream();
				request.writeBody(out);
				out.close();
				out = null;
			}

			// 返回的是 wml 页面时, 重新发起请求
			if (request.getReady()) {
				final String ctype = con
						.getHeaderField("Content-Type");
				if (ctype != null && ctype.indexOf("wml") != -1) {
					// 这里需要清理不完整的数据流
					closeQuietly(con, in);
					return requestBytes(request);
				}
			}
			// *****************************************************

			// 检测返回,并接收数据
			final int chResponseCode = con.getResponseCode();

			String location;
			// Only 307, 302 and 301 count as redirects; other 3xx codes fall into the non-200
			// branch and throw.
			if (chResponseCode == HttpConnection.HTTP_TEMP_REDIRECT
					|| chResponseCode == HttpConnection.HTTP_MOVED_TEMP
					|| chResponseCode == HttpConnection.HTTP_MOVED_PERM) {
				// if we get 3xx code -> read real URL from HTTP header
				location = con.getHeaderField("Location");
				// Without a Location, the status is polled up to ten times at 500 ms intervals,
				// stopping early on 200, and then this same connection's body is read whatever the
				// final status.
				if (location == null) {
					// 没有指定Location时, 客户端等待
					for (int i = 0; i < 10; i++) {
						UiUtil.sleep(500L);
						final int c = con.getResponseCode();
						if (c == HttpConnection.HTTP_OK) {
							break;
						}
					}
				} else {
					// 这里需要清理不完整的数据流
					closeQuietly(con, in);
					// The old URL is recorded as Referer before the request's headers are handed
					// to a new GET for the Location URL, and that call's result is returned
					// directly.
					request.setRequestProperty("Referer", u);
					return requestBytes(new HttpConnectionImpl(location, "GET", null,
							request.getRequestHeaders()));
				}
			} else if (chResponseCode != 200) {
				String responseMsg = con.getResponseMessage();
				// 这里需要清理不完整的数据流
				closeQuietly(con, in);
				throw new IllegalArgumentException("Error Http Status:"
						+ chResponseCode + ",responseMsg:" + responseMsg);
			}

			// get content-length header
			final String sLength = con.getHeaderField("Content-Length");
			// A missing or malformed Content-Length leaves len at -1, which selects the
			// byte-by-byte read below.
			int len = -1;
			try {
				len = Integer.parseInt(sLength);
			} catch (Throwable e) {
			}

			in = con.openInputStream();

			byte[] httpdata;
			if (len > 0) {
				// read the complete data in a loop
				final int limit = len > Integer.MAX_VALUE - 128 ? Integer.MAX_VALUE
						: len + 128;
				byte[] buf = new byte[limit < 1024 ? limit : 1024];
				int made = 0;

				while (made < limit) {
					if (made == buf.length) {
						// Doubling stops once the buffer exceeds half the limit, and then it jumps
						// straight to the limit. For example, len 3000 gives limit 3128 and sizes
						// 1024, 2048, 3128.
						int grown = buf.length > limit / 2 ? limit
								: buf.length * 2;
						byte[] nbuf = new byte[grown];
						System.arraycopy(buf, 0, nbuf, 0, made);
						buf = nbuf;
					}
					int actual = in.read(buf, made, buf.length - made);
					// End of stream ends the loop early, and only the bytes actually read are
					// copied out, so a short body yields a shorter array.
					if (actual < 0) {
						break;
					}
					made += actual;
				}

				httpdata = new byte[made];
				System.arraycopy(buf, 0, httpdata, 0, made);
			} else {
				ByteArrayOutputStream bu;
				bu = new ByteArrayOutputStream(1024);

				int c = -1;
				// With no usable length, the body is read one byte at a time; an empty body gives
				// a zero-length array.
				while ((c = in.read()) != -1) {
					bu.write(c);
				}

				httpdata = bu.toByteArray();
			}

			// 流正常接收完成
			closeQuietly(con, in);
			return httpdata;
		} catch (IOException e) {
			closeQuietly(con, in);
			throw e;
		}
	}

	/**
	 * The stream is closed before its connection, and any Throwable from either is swallowed so
	 * cleanup never masks the caller's result; null arguments are skipped.
	 */
	private static void closeQuietly(HttpConnection con, InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Throwable z) {
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (Throwable z) {
			}
		}
	}

	/*
	 * 打开连接并发送请求, 返回已连接的 HttpConnection, 由调用者读取数据并关闭
	 */
	public static HttpConnection openConnection(HttpConnectionImpl request)
			throws IllegalArgumentException, IOException, SecurityException {
		// ------获得地址--------
		final String u = request.getURL();
		// A null or empty URL yields null instead of a connection, so callers must check for it.
		if (u == null || u.length() == 0) {
			return null;
		}
		// -------End-----------

		final String method = request.getRequestMethod();

		OutputStream out = null;
		HttpConnection con = null;

		Hashtable ht = request.getRequestHeaders();

		final boolean proxyOn = proxyEnabled;
		try {
			// ------构造URL---------
			String surl;
			String serverhost = null;
			String surlPort = null;
			if (proxyOn) {
				surl = u;

				if (surl.toLowerCase().startsWith("http://")) {
					surl = surl.substring(7);
				}
				// 作为代理服务器,重新构造URL
				int nPos = surl.indexOf('/');
				String file;
				if (nPos > 0) {
					file = surl.substring(nPos);
					serverhost = surl.substring(0, nPos);
				} else {
					file = "";
					serverhost = surl;
				}
				// Unlike requestBytes, the port is split off and defaults to 80, so X-Online-Host
				// always reads host:port: host/x gives host:80, and host:8080/x gives host:8080.
				nPos = serverhost.indexOf(":");
				if (nPos > -1) {
					surlPort = serverhost.substring(nPos + 1);
					serverhost = serverhost.substring(0, nPos);
				}

				// 缺省端口为80
				if (surlPort == null) {
					surlPort = "80";
				}

				surl = "http://" + "10.0.0.172" + ":80" + file;
			} else {
				surl = u;
			}
			// -------End----------

			// 取消所有可能存在的 # 标签
			int pos = surl.indexOf("#");
			if (pos != -1) {
				surl = surl.substring(0, pos);
			}

			// 打开连接
			if ("POST".equals(method)) {
				// Content-Length comes from the body length only when the header table does not
				// already supply one.
				con = (HttpConnection) Connector.open(surl, Connector.READ_WRITE,
						true);				
				if (ht == null || ht.get("Content-Length") == null) {
					con.setRequestProperty("Content-Length", request
							.getBodyLength()
							+ "");
				}
			} else {
				con = (HttpConnection) Connector.open(surl, Connector.READ,
						true);
			}

			if (proxyOn) {
				con.setRequestProperty("X-Online-Host", serverhost + ":"
						+ surlPort);
			}

			if (ht != null) {
				Enumeration enumeration = ht.keys();
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					String value = (String) ht.get(key);

					con.setRequestProperty(key, value);
				}
			}

			con.setRequestMethod(method);

			// 发送数据请求体
			if ("POST".equals(method)) {
				out = con.openOutputStream();
				request.writeBody(out);
				out.close();
				out = null;
			}

			// 检测返回
			request.responseCode = con.getResponseCode();

			String location;
			if (request.responseCode == HttpConnection.HTTP_TEMP_REDIRECT
					|| request.responseCode == HttpConnection.HTTP_MOVED_TEMP
					|| request.responseCode == HttpConnection.HTTP_MOVED_PERM) {
				// if we get 3xx code -> read real URL from HTTP header
				request.previousPosition = 0;
				request.setPosition(50, "\u8df3\u8f49\u4e2d...");
				location = con.getHeaderField("Location");
				if (location == null) {
					// 没有指定Location时, 等待一段时间
					final Object monitor = new Object();
					synchronized (monitor) {
						try {
							monitor.wait(9000L);
						} catch (Exception e) {
						}
					}
				}
			} else if (request.responseCode != 200) {
				// 这里需要清理不完整的数据流
				closeQuietly(con, null);

				throw new IllegalArgumentException("Error Http Status:"
						+ request.responseCode);
			}

			// On 200 or a redirect, the open connection passes to the caller, who owns reading and
			// closing it.
			return con;
		} catch (IOException e) {
			// Only the connection needs releasing here, because this method never opens an input
			// stream.
			closeQuietly(con, null);
			throw e;
		}
	}
}
