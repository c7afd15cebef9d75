/*
 * Polls a status URL on its own thread and, once the reply carries a MIDlet-Install-Notify value,
 * posts a completion message to that URL and reports back to the callback widget. Each
 * requestStatus call acts on state: 15 fetches the status URL, 16 posts to the stored jarUrl, and
 * run stops once state is no longer positive. Input and output travel in the widget's int and
 * object slots, with slot 0 set to 1 just before callback.onChildSelected is called.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class RechargeCheckTask extends Widget implements Runnable {

    private final Widget callback;
    private final String url;
    private String jarUrl;
    /**
     * Positive values keep run looping; the first call fetches the status URL because the
     * constructor sets 15.
     */
    private int state;

    public RechargeCheckTask(String url, Widget callback) {
        this.state = 15;
        this.url = url;
        this.callback = callback;
    }

    public void requestStatus() {
        Hashtable headers = new Hashtable();
        if (state == 15) {
            HttpConnectionImpl connection = new HttpConnectionImpl(url, "GET", null, headers);
            try {
                byte[] data = HttpRequester.requestBytes(connection);
                String result = null;
                if (data != null && data.length > 0) {
                    try {
                        result = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        result = new String(data);
                    }
                }
                if (result != null) {
                    // The value ends at the first CRLF, then LF, then CR found after the header;
                    // with none of them, it runs to the end of the body.
                    int pos = result.indexOf("MIDlet-Install-Notify:");
                    if (pos != -1) {
                        int end = result.indexOf("\r\n", pos);
                        if (end == -1) {
                            end = result.indexOf("\n", pos);
                        }
                        if (end == -1) {
                            end = result.indexOf("\r", pos);
                        }

                        String install;
                        if (end != -1) {
                            install = result.substring(pos, end);
                        } else {
                            install = result.substring(pos);
                        }

                        // Keeps the text after the first colon, trimmed, so
                        // "MIDlet-Install-Notify:  abc " gives "abc".
                        install = install.substring(install.indexOf(":") + 1).trim();
                        jarUrl = install;
                        state = 16;
                    } else {
                        // No header yet, so run polls again after its pause.
                        state = 15;
                    }
                } else {
                    state = -1;
                }
            } catch (Throwable e) {
                state = -1;
            }

            // No error page while still polling or once the URL is found, nor when the callback is
            // the startup screen.
            if (state != 15 && state != 16
                    && !(callback instanceof StartupScreen)) {
                AppController.openTypedPage(2, "話費直充失敗！疑詢客服。（神州行暫不能用話費直充）(狀態碼：100)");
            }
        } else if (state == 16) {
            HttpConnectionImpl connection = new HttpConnectionImpl(jarUrl, "POST", "900 Success".getBytes(), headers);

            try {
                byte[] data = HttpRequester.requestBytes(connection);
                String result = null;
                if (data != null && data.length > 0) {
                    try {
                        result = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        result = new String(data);
                    }
                }

                // Reaching here without an exception counts as success; -1 then ends run's loop,
                // and -2 below ends it too.
                state = -1;
                setInt(0, 1);
                callback.onChildSelected(this);
            } catch (Throwable e) {
                state = -2;
            }

            if (state != -1 && !(callback instanceof StartupScreen)) {
                AppController.openTypedPage(2, "話費直充失敗！疑詢客服。（神州行暫不能用話費直充）(狀態碼：101)");
            }
        }
    }

    public void run() {
        // At most four calls, for example one GET that finds the header followed by one POST.
        for (int i = 0; state > 0 && i < 4; ++i) {
            requestStatus();
            // Slot 5 sets the pause passed to UiUtil.sleep; zero or less falls back to 10.
            int interval = getInt(5);
            if (interval <= 0) {
                interval = 10;
            }
            UiUtil.sleep((long) interval);
        }
    }
}
