/*
 * Runs a login HTTP GET on a background thread and caches the returned user id and key per slot,
 * along with an expiry time. init stores mode, slot and server id, builds the request and starts
 * the thread. run fetches, parses the line-based key=value reply, and on success either sends
 * credentials (mode 2) or records a top-up (mode 7). Other modes show a status message on failure.
 * The static cache is shared by all sessions and read through getUid, getKey and isLoggedIn.
 */
package unnamed;

import java.util.Hashtable;

public final class LoginSession implements Runnable {
    /**
     * Keys are "uid", "key" and "time" followed by the slot number. Hashtable is synchronized, so
     * writes from the worker thread can be read from other threads.
     */
    private static Hashtable cache = new Hashtable();
    private Widget listener;
    /**
     * 0 means no code, -1 a request failure, and a positive value the code from the server's
     * status line.
     */
    private int status = 0;
    private int mode;
    private int slot;
    private int serverId;

    private String url = "http://gmpbeta.i139.cn/bizcontrol/LoginOnlineGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&fid=1000";

    private HttpConnectionImpl request;

    public LoginSession(Widget listener) {
        this.listener = listener;
    }

    public static String getUid(int i) {

        return (String) cache.get("uid" + i);

    }

    public static String getKey(int i) {

        return (String) cache.get("key" + i);

    }

    private static String getTime(int i) {

        return (String) cache.get("time" + i);

    }

    /**
     * True only when all three entries hold text and the stored expiry, in epoch milliseconds, is
     * still in the future.
     */
    public static boolean isLoggedIn(int slot) {
        String time = getTime(slot);
        String uid = getUid(slot);
        String key = getKey(slot);

        if (!hasText(time) || !hasText(uid) || !hasText(key)) {
            return false;
        }
        return System.currentTimeMillis() < Long.parseLong(time);
    }

    /**
     * Requires more than one character after trimming, so a one-character value counts as absent.
     */
    private static boolean hasText(String s) {
        return s != null && s.trim().length() > 1;
    }

    private void showStatusMessage() {
        String msg = null;
        switch (status) {
        case 1325:
            msg = "此業務尚未開通，敬請期待（狀態碼：1325）";
            break;
        case 1832:
            msg = "此業務未上線，敬請期待（狀態碼：1832）";
            break;
        case 1836:
            msg = "此業務待測試（狀態碼：1836）";
            break;
        case 1875:
            msg = "無法獲取您的手機號，請稍候再試（狀態碼：1875）";
            break;
        case 1876:
            msg = "請使用中國移動手機號碼使用本業務（狀態碼：1876）";
            break;
        case 1877:
            msg = "請使用手機訪問（狀態碼：1877）";
            break;
        case -1:
            msg = "請檢查手機網路設置，稍候再試！";
            break;
        default:
            msg = "疑詢客服。（神州行暫不能用話費直充）" + (status == 0 ? "" : "(狀態碼：" + status + ")");
        }
        // Mode 7 reports through a page showing the failure message. Every other mode hides the
        // wait dialog, returns to the listener's screen and shows the message there.
        switch (mode) {
        case 7:
            AppController.openTypedPage(2, "話費直充失敗！" + msg);
            break;
        default:
            AppController.hideWaitDialog();
            AppController.setScreen(listener);
            DialogPanel.showMessage(msg);
        }
    }

    /**
     * A null url keeps the default address. The request is built after the address is chosen, and
     * the thread starts at the end.
     */
    public void init(int mode, int slot, int serverId, String url) {

        this.mode = mode;

        this.slot = slot;
        this.serverId = serverId;
        if (url != null) {
            this.url = url;
        }

        this.request = new HttpConnectionImpl(this.url, "GET", null, null);

        startWorker();

    }

    public void start2(int mode) {
        init(mode, 0, 0, null);
    }

    public void run() {
        // A failed fetch in mode 2 shows nothing.
        if (fetchResult()) {
            switch (mode) {

            case 2:
                // Credentials are not sent while a restart is pending.
                if (AppController.pendingRestart != true) {
                    PacketHandler.sendCredentials(getUid(0), getKey(0));
                }
                break;
            case 7:
                TopUpScreen.sendRecord(this.slot, this.serverId, this.url);
                break;
            }
        } else if (mode != 2) {
            showStatusMessage();
        }
    }

    /**
     * At most two attempts. It stops early on success or on a positive server status; a thrown
     * request sets status -1, which allows the second try. E.g. a failure, then a success, returns
     * true.
     */
    private boolean fetchResult() {
        boolean result = false;
        for (int attempt = 0; attempt < 2; attempt++) {
            byte[] resp = null;
            try {
                resp = HttpRequester.requestBytes(this.request);
                if (resp != null) {
                    result = parseResponse(new String(resp));
                }
            } catch (Throwable e) {
                status = -1;
            }
            if (result || status > 0) {
                break;
            }
        }
        return result;
    }

    private void startWorker() {

        new Thread(this).start();

    }

    private boolean parseResponse(String body) {

        boolean loginOk = false;
        String hRet = null;
        // A reply with no hRet that contains 1875 is taken as that status; any other reply without
        // hRet fails with status unchanged.
        if (body.indexOf("hRet=") == -1 && body.indexOf("1875") != -1) {
            status = 1875;
        } else if (body.indexOf("hRet=") == -1) {
            loginOk = false;
        } else {
            String[] lines = null;
            // Splits on CRLF, CR or LF, in that order of preference. With no line break, lines
            // stays null, hRet stays null, and the login fails.
            if (body.indexOf("\r\n") != -1) {
                lines = UiUtil.splitString(body, "\r\n");
            } else if (body.indexOf("\r") != -1) {
                lines = UiUtil.splitString(body, "\r");
            } else if (body.indexOf("\n") != -1) {
                lines = UiUtil.splitString(body, "\n");
            }

            String uid = null;
            String key = null;
            String status = null;
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].startsWith("hRet")) {
                        // Each offset skips the key and its equals sign: 5 for "hRet=", 7 for
                        // "userId=", 4 for "key=", 7 for "status=".
                        hRet = lines[i].substring(5).trim();
                    } else if (lines[i].startsWith("userId")) {
                        uid = lines[i].substring(7).trim();
                    } else if (lines[i].startsWith("key")) {
                        key = lines[i].substring(4).trim();
                    } else if (lines[i].startsWith("status")) {
                        status = lines[i].substring(7).trim();
                    }
                }
            }
            // The id and key are stored only when hRet is 0, and the literal text "null" is
            // rejected.
            if ("0".equals(hRet)) {
                if (hasText(uid) && !"null".equals(uid)) {
                    cache.put("uid" + this.slot, uid);
                }
                if (hasText(key) && !"null".equals(key)) {
                    cache.put("key" + this.slot, key);
                }
            }
            // The local string holds the raw text and the field gets the parsed number; a
            // non-numeric value is ignored and the field keeps its old value.
            if (hasText(status)) {
                try {
                    this.status = Integer.parseInt(status);
                } catch (Throwable e) {
                }
            }
            // Reads the cache rather than this reply, so an id and key stored for this slot
            // earlier also count once hRet is 0.
            if ("0".equals(hRet) && getUid(this.slot) != null && getKey(this.slot) != null) {
                // Expiry is 13,800,000 ms from now, which is 230 minutes.
                cache.put("time" + this.slot, String.valueOf(System.currentTimeMillis() + (long) 13800000));
                loginOk = true;
            }
        }
        return loginOk;
    }

}
