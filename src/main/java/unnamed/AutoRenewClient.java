/*
 * Sends a form-encoded HTTP POST subscription request for a game and returns a status code.
 * subscribe moves any query string from the URL into the body, adds fixed game and client
 * parameters, and calls postRequest. It retries once when the result is 400, which postRequest
 * also returns after an I/O failure. postRequest stores the server date and the text inside a
 * message element of the reply in instance fields, and may replace a 200 status with a value from
 * a custom response header.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public class AutoRenewClient
{
    /**
     * Date header of the last response as returned by HttpConnection.getDate, in milliseconds
     * since the epoch, or 0 when the header is absent.
     */
    private long serverDate;
    /**
     * Text between message tags in the last response body, or null when none was found; cleared at
     * the start of each subscribe and each postRequest.
     */
    private String lastMessage = null;
    private final boolean enabled;

    public AutoRenewClient()
    {
        this.enabled = false;
    }

    public int subscribe(String url, int gameID, int gameVersion)
    {
        long now = System.currentTimeMillis();

        this.lastMessage = null;
        StringBuffer params = new StringBuffer();
        int queryIndex = url.indexOf('?');
        if (queryIndex > -1)
        {
            params.append(url.substring(queryIndex + 1));
            params.append('&');
            url = url.substring(0, queryIndex);
        }
        params.append("gameid=" + gameID);
        params.append("&gameversion=" + gameVersion);
        params.append("&clientversion=3&clienttype=autorenew");
        params.append("&subscribeservice=true");
        StringBuffer output = new StringBuffer();
        int responseCode = postRequest(url, params.toString().getBytes(), output);
        // Only a 400 result is retried, whether the server sent it or an I/O failure produced it;
        // both attempts append to the same output buffer.
        if (responseCode == 400)
        {
            responseCode = postRequest(url, params.toString().getBytes(), output);
        }
        return responseCode;
    }

    private int postRequest(String url, byte[] outParameters, StringBuffer resultBuffer)
    {
        boolean success = true;
        this.lastMessage = null;
        HttpConnection httpConnection = null;
        OutputStream httpOutputStream = null;
        InputStream httpInputStream = null;
        // Starts at 400 so that a failure before the status is read still reports 400.
        int responseCode = 400;
        try
        {
            // The third argument asks the connection to throw on timeouts, which the IOException
            // handler turns into 400.
            httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            httpConnection.setRequestProperty("Content-Language", "en-gb");
            httpConnection.setRequestProperty("Accept", "*/*");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("Connection", "close");
            // The length is the byte count of the already encoded body, which getBytes produced in
            // the platform default encoding.
            httpConnection.setRequestProperty("Content-Length", Integer.toString(outParameters.length));
            httpConnection.setRequestProperty("Date", Long.toString(System.currentTimeMillis()));
            httpOutputStream = httpConnection.openOutputStream();
            httpOutputStream.write(outParameters);
            httpOutputStream.flush();
            responseCode = httpConnection.getResponseCode();
            this.serverDate = httpConnection.getDate();
            int c;
            httpInputStream = httpConnection.openInputStream();
            // Reads exactly the advertised content length one byte at a time; an unknown length of
            // -1 reads nothing, and each byte becomes one char with no text decoding.
            for (int i = 0, length = (int)((ContentConnection)httpConnection).getLength(); i < length; ++i)
            {
                c = httpInputStream.read();
                if (c != -1) resultBuffer.append((char)c);
            }
            if (resultBuffer.toString() != null) this.lastMessage = extractTag(resultBuffer.toString(), "<message>", "</message>");
            // A 200 reply may carry a more specific status in this header; when the header is
            // missing, getHeaderFieldInt returns the default and 200 stays.
            if (responseCode == 200)
                responseCode = httpConnection.getHeaderFieldInt("X-H3G-PROD-RESPONSE-CODE", responseCode);
        }
        catch (IOException e) { success = false; if (success == false) responseCode = 400; }
        finally
        {
            // Input and output streams are closed before the connection; close errors are ignored
            // so the computed status is still returned.
            try
            {
                if (httpInputStream != null)
                    httpInputStream.close();
                if (httpOutputStream != null)
                    httpOutputStream.close();
                if (httpConnection != null)
                    httpConnection.close();
            }
            catch (IOException e) { }
        }

        return responseCode;

    }

    /**
     * Returns the text between the first startTag and the first endTag. Returns null if either tag
     * is missing, if the end tag comes first, or if nothing lies between them. For example,
     * "<message>hi</message>" gives startIndex 0, tag length 9 and endIndex 11, and 11 > 9 yields
     * "hi".
     */
    private String extractTag(String body, String startTag, String endTag) {
        String stripped = null;
        int startIndex = body.indexOf(startTag);
        int endIndex = body.indexOf(endTag);
        if (startIndex > -1 && endIndex > startIndex + startTag.length()) {
            stripped = body.substring(startIndex + startTag.length(), endIndex);
        }
        return stripped;
    }

}
