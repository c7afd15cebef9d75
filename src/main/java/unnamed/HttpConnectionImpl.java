/*
 * Holds an HTTP request in memory behind the HttpConnection interface, with response state kept in
 * fields. Construction normalizes the URL, uppercases the method, and either keeps a raw body or
 * encodes form fields as urlencoded or multipart with the matching Content-Type. The body is an
 * ordered list of byte arrays; getBodyLength and writeBody walk the same list, so the reported
 * length equals the bytes written. Response state such as responseCode, length and inputStream is
 * read back by the getters, and close clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class HttpConnectionImpl implements HttpConnection {
    private String url;
    private String requestMethod;
    private Hashtable requestHeaders;
    /**
     * Body chunks in send order; setBody and setMultipartFields replace the whole list.
     */
    private Vector bodyParts = new Vector();
    public int version = 1;
    public String label;
    /**
     * Updated only through setPosition, together with position and label.
     */
    public int previousPosition = 0;
    public int position = 0;
    private boolean ready;
    public int responseCode;
    public String responseMessage;
    /**
     * getHeaderField looks names up in lowercase, so keys must be stored lowercase; it is null
     * until set and again after close.
     */
    private Hashtable responseHeaders;
    public int length;
    public DataInputStream inputStream;

    public HttpConnectionImpl(String url, String method, byte[] body, Hashtable headers) {
        this(url, method, body, headers, null, null);
    }

    /**
     * Form fields take precedence over body: non-empty urlencoded fields and any multipart fields
     * replace the body passed here. The headers table is kept by reference and assigned before the
     * form encoding, so the Content-Type added lands in the caller's table. A null method throws
     * on toUpperCase.
     */
    public HttpConnectionImpl(String url, String method, byte[] body, Hashtable headers, String contentType, Vector formFields) {
        this.setUrl(url);
        this.requestMethod = method.toUpperCase();
        if (body != null) {
            this.bodyParts.addElement(body);
        }
        this.requestHeaders = headers;
        if (formFields != null) {
            if ("multipart/form-data".equals(contentType)) {
                this.setMultipartFields(formFields);
            } else {
                this.setFormFields(formFields);
            }
        }
    }

    public void setRequestProperty(String key, String value) {
        // Creates the table lazily, so a request built with null headers gets one on the first
        // property.
        if (this.requestHeaders == null) {
            this.requestHeaders = new Hashtable();
        }
        this.requestHeaders.put(key, value);
    }

    public Hashtable getRequestHeaders() {
        return this.requestHeaders;
    }

    public String getRequestMethod() {
        return this.requestMethod;
    }

    public void setBody(byte[] body) {
        // Replaces all parts with the single body; null leaves an empty body of length 0.
        this.bodyParts.removeAllElements();
        if (body != null) {
            this.bodyParts.addElement(body);
        }
    }

    public String getURL() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = UiUtil.replaceAll(value, "&amp;", "&");
        this.url = UiUtil.replaceAll(this.url, " ", "%20");
    }

    public static String extractHost(String value, boolean hostOnly) {
        // Same as extractAuthority with fromStart true, so the result keeps the scheme.
        return extractAuthority(value, hostOnly, true);
    }

    public static String extractAuthority(String value, boolean hostOnly, boolean fromStart) {
        int schemeEnd = value.indexOf("://");
        if (schemeEnd != -1) {
            int start = schemeEnd + 3;
            int end = -1;
            if (!hostOnly) {
                end = value.indexOf(':', start);
                int slash = value.indexOf('/', start);
                if (slash != -1 && end > slash) {
                    end = -1;
                }
            }
            if (end == -1) {
                end = value.indexOf('/', start);
            }
            if (end == -1) {
                end = value.length();
            }
            return value.substring(fromStart ? 0 : start, end);
        }
        return null;
    }

    public void setPosition(int pos, String lbl) {
        // previousPosition takes the old position, but resets to 0 when the new position is
        // smaller. For example, 100 then 250 gives previous 100; 250 then 50 gives previous 0.
        this.previousPosition = this.position;
        this.position = pos;
        if (this.previousPosition > pos) {
            this.previousPosition = 0;
        }
        this.label = lbl;
    }

    public int getPreviousPosition() {
        return this.previousPosition;
    }

    public void setFormFields(Vector fields) {
        // Each element is Object[]{name, value}, joined as name=value with & between and values
        // appended as given. A null or empty vector leaves the body and headers unchanged. Bytes
        // use String.getBytes() with the platform default charset.
        if (fields != null && fields.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            for (int idx = 0; idx < fields.size(); idx++) {
                Object[] os = (Object[]) fields.elementAt(idx);
                buffer.append(new StringBuffer().append(os[0]).append("=").append(os[1]).toString());
                if (idx < fields.size() - 1) {
                    buffer.append("&");
                }
            }
            this.setBody(buffer.toString().getBytes());
            this.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    public void setMultipartFields(Vector fields) {
        // The boundary varies with the current time. All String fields go first into one byte
        // chunk, each as "--boundary", a Content-Disposition line, a blank line and the value,
        // ending in CRLF. This chunk is added even when empty.
        String boundary = new StringBuffer().append("---------------------------7d").append(System.currentTimeMillis()).toString();
        StringBuffer buffer = new StringBuffer(128);
        Vector parts = new Vector();
        for (int idx = 0; idx < fields.size(); idx++) {
            Object[] os = (Object[]) fields.elementAt(idx);
            if (os[1] instanceof String) {
                String name = (String) os[0];
                String value = (String) os[1];
                buffer = buffer
                        .append("--")
                        .append(boundary)
                        .append("\r\n")
                        .append(new StringBuffer().append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n").toString())
                        .append(value).append("\r\n");
            }
        }
        parts.addElement(buffer.toString().getBytes());
        // byte[] fields follow in order; os[2] holds the path whose file name is used.
        for (int idx = 0; idx < fields.size(); idx++) {
            Object[] os = (Object[]) fields.elementAt(idx);
            if (os[1] instanceof byte[]) {
                String name = (String) os[0];
                byte[] data = (byte[]) os[1];
                String fileName = FileBrowser.getFileName((String) os[2]);
                // After the string chunk the list holds one element, so the first file header
                // starts with "--" because the chunk already ends in CRLF. Later headers follow
                // binary data and start with CRLF to end it.
                parts.addElement(new StringBuffer(64)
                        .append(parts.size() > 1 ? "\r\n--" : "--")
                        .append(boundary)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"")
                        .append(name)
                        .append("\"; filename=\"")
                        .append(new StringBuffer().append(fileName).append("\"\r\n").toString())
                        .append("Content-Type: ")
                        .append(guessMimeType(fileName))
                        .append("\r\n\r\n").toString().getBytes());
                parts.addElement(data);
            }
        }
        // The closing boundary ends with "--"; the Content-Type header then carries the same
        // boundary.
        parts.addElement(new StringBuffer().append("\r\n--").append(boundary).append("--\r\n").toString().getBytes());
        this.bodyParts = parts;
        this.setRequestProperty("Content-Type", new StringBuffer().append("multipart/form-data; boundary=").append(boundary).toString());
    }

    public static String guessMimeType(String fileName) {
        // The extension is the text after the last '.' (char 46), lowercased; a name without a dot
        // is compared whole. For example, "Photo.JPG" gives "image/jpeg", "a.png" gives
        // "image/png", and an unknown extension gives "application/octet-stream".
        String ext = fileName.toLowerCase();
        if (ext.lastIndexOf(46) != -1) {
            ext = ext.substring(ext.lastIndexOf(46) + 1);
        }
        if (!ext.equals("jpg") && !ext.equals("jpeg")) {
            if (!ext.equals("gif") && !ext.equals("png")) {
                if (!ext.equals("tif") && !ext.equals("tiff")) {
                    if (ext.equals("bmp")) {
                        return "image/x-ms-bmp";
                    } else if (!ext.equals("aif") && !ext.equals("aiff")) {
                        if (!ext.equals("au") && !ext.equals("snd")) {
                            if (ext.equals("mid")) {
                                return "audio/x-midi";
                            } else if (ext.equals("mp3")) {
                                return "audio/mpeg";
                            } else if (!ext.equals("ra") && !ext.equals("ram")) {
                                if (ext.equals("rpm")) {
                                    return "audio/x-pn-realaudio-plugin";
                                } else if (ext.equals("wav")) {
                                    return "audio/x-wav";
                                } else if (ext.equals("avi")) {
                                    return "video/x-msvideo";
                                } else if (!ext.equals("mpg") && !ext.equals("mpeg") && !ext.equals("mpe")) {
                                    if (!ext.equals("mov") && !ext.equals("qt")) {
                                        return ext.equals("txt") ? "text/plain" : "application/octet-stream";
                                    } else {
                                        return "video/quicktime";
                                    }
                                } else {
                                    return "video/mpeg";
                                }
                            } else {
                                return "audio/x-pn-realaudio";
                            }
                        } else {
                            return "audio/basic";
                        }
                    } else {
                        return "audio/x-aiff";
                    }
                } else {
                    return "image/tiff";
                }
            } else {
                return new StringBuffer().append("image/").append(ext).toString();
            }
        } else {
            return "image/jpeg";
        }
    }

    public int getBodyLength() {
        // Sums the chunk sizes that writeBody sends, in the same order.
        int total = 0;
        for (int idx = 0; idx < this.bodyParts.size(); idx++) {
            total += ((byte[]) this.bodyParts.elementAt(idx)).length;
        }
        return total;
    }

    public void writeBody(OutputStream stream) throws IOException {
        for (int idx = 0; idx < this.bodyParts.size(); idx++) {
            stream.write((byte[]) this.bodyParts.elementAt(idx));
        }
    }

    public boolean getReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getHeaderField(String name) {
        // Returns null before response headers exist and after close.
        if (this.responseHeaders == null) {
            return null;
        }
        return (String) this.responseHeaders.get(name.toLowerCase());
    }

    public InputStream openInputStream() {
        // Both open methods return the same stream field, which is null after close.
        return this.inputStream;
    }

    public DataInputStream openDataInputStream() {
        return this.inputStream;
    }

    public long getLength() {
        return this.length;
    }

    public String getResponseMessage() {
        return this.responseMessage;
    }

    public void close() {
        // Only response state is reset; the URL, method, headers, body, length and message stay,
        // and a close error from the stream is ignored.
        this.responseCode = 0;
        this.responseHeaders = null;
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException ignored) {
            }
            this.inputStream = null;
        }
    }

    public String getHeaderField(int index) throws IOException {
        return null;
    }

    public String getHeaderFieldKey(int index) throws IOException {
        return null;
    }

    public int getResponseCode() throws IOException {
        return this.responseCode;
    }

    public String getRequestProperty(String name) {
        return null;
    }

    public void setRequestMethod(String method) throws IOException {
        // Stored as given, without the uppercasing the constructor applies.
        this.requestMethod = method;
    }

    public String getType() {
        return this.getHeaderField("content-type");
    }

    public long getDate() throws IOException {
        return 0L;
    }

    public long getExpiration() throws IOException {
        return 0L;
    }

    public String getFile() {
        return null;
    }

    public long getHeaderFieldDate(String name, long defaultValue) throws IOException {
        return 0L;
    }

    public int getHeaderFieldInt(String name, int defaultValue) throws IOException {
        return 0;
    }

    public long getLastModified() throws IOException {
        return 0L;
    }

    public int getPort() {
        return 0;
    }

    public String getProtocol() {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public String getHost() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return null;
    }

    public OutputStream openOutputStream() throws IOException {
        return null;
    }
}
