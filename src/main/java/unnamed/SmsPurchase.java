/*
 * Runs network and SMS jobs on a background thread. Each public start method records its inputs
 * and a mode, then starts a Thread on this object, and run() picks the job by testing purchase,
 * ping, SMS batch, SMS list and posting in that order. The purchase job follows a chain of HTTP
 * answers until one is not a URL, then turns the final answer into a result dialog and may update
 * a stored setting. The SMS jobs send text messages through the wireless messaging API and report
 * a count, and the posting job sends a prepared request and shows a page for the server's result
 * code. The mode flags are never cleared, so a later start call on the same instance still runs
 * the first mode that matches.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPurchase implements Runnable {
   private String url;
   private String message;
   /**
    * Filled by isSmsSupported from a system property.
    */
   private String smsc = null;
   /**
    * Number of rounds for the SMS jobs; it also decides the wording of the batch report.
    */
   private int sendCount;
   /**
    * Must be set by the caller before start2, because setRequest does not set it.
    */
   public boolean isPosting = false;
   private String amount;
   private String pingUrl;
   private Widget listener;
   private boolean isPurchase = false;
   private boolean isSmsBatch = false;
   private boolean isSmsList = false;
   private HttpConnectionImpl request;
   public int lastResult = 0;
   public String lastError = null;
   /**
    * Request headers filled in the static block and shared by every request built in setRequest.
    */
   private static Hashtable HEADERS = new Hashtable();
   /**
    * When false, the SMS batch job ends without showing its result.
    */
   public boolean showResult = true;

   public void startPurchase(String host, String path, String amount) {
      this.isPurchase = true;
      this.amount = amount;
      this.url = "http://" + host + (path == null ? "" : path);
      new Thread(this).start();
   }

   // Returns the Location header on a 302, otherwise the trimmed response body.
   private String fetchUrl(String url) throws Throwable {
      String nextUrl = null;
      ByteArrayOutputStream out = null;
      HttpConnection conn = null;
      OutputStream os = null;
      InputStream is = null;

      try {
         conn = (HttpConnection)Connector.open(url);
         conn.setRequestProperty("User-Agent", "ACS-NF/3.0 NEC-c616/001.00");
         conn.setRequestMethod("GET");
         int status = conn.getResponseCode();
         if(status == HttpConnection.HTTP_MOVED_TEMP) {
            nextUrl = conn.getHeaderField("Location");
         } else {
            // Any status other than 302 or 200 throws, which processPurchase turns into its short
            // failure message.
            if(status != HttpConnection.HTTP_OK) {
               throw new IOException("HTTP Status:" + status);
            }

            is = conn.openInputStream();
            out = new ByteArrayOutputStream();

            int ch;
            for(int line = 0; (ch = is.read()) != -1; ++line) {

               out.write(ch);
            }

            nextUrl = new String(out.toByteArray(), "UTF-8");
            nextUrl = nextUrl.trim();
         }
      } finally {
         // The buffer, stream and connection are closed whether the request succeeded or threw.
         if(out != null) {
            try {
               out.close();
            } catch (Throwable t) {
            }
         }
         closeQuietly(os, is, conn);
      }

      return nextUrl;
   }

   /**
    * Runs on the worker thread. The dialog returns to the back target of the screen on top at that
    * moment, and it is shown at the end on every path, failures included.
    */
   public void processPurchase() {
      TextField2 dialog = new TextField2();
      dialog.setBackComponent(ScreenHost.getTopScreen().getBackComponent());
      dialog.gradientColors = CommandBar.getBarColors();
      dialog.setButtons(null, dialog.getBackButton());

      try {
         String errorDesc1 = this.fetchUrl(this.url);

         // The server may answer with further URLs to follow.
         while(errorDesc1 != null && errorDesc1.startsWith("http://")) {
            UiUtil.sleep(1000L);
            errorDesc1 = this.fetchUrl(errorDesc1);
         }

         // Set to failure first; the success branches relabel the button.
         dialog.setButtonLabel(null, "購買失敗");
         // A null answer can only come from a 302 reply without a Location header.
         if(errorDesc1 == null) {
            dialog.setText("購買蛙幣失敗！\n請你到訪問 wap.topup.example 進行充值，或者致電55501234 諮詢");
         } else {
            String msg;

            if(errorDesc1.startsWith("FAIL:")) {
               // Codes -7 through 0 have their own text, and any other code gets the generic one.
               // A non-numeric code throws and ends in the catch below.
               int code1 = Integer.parseInt(errorDesc1.substring(5));
               switch(code1) {
               case -7:
                  msg = "扣費失敗,充值數額超限";
                  break;
               case -6:
                  msg = "扣費失敗,支付號碼不正確(沒有支付號碼、非香港號碼)";
                  break;
               case -5:
                  msg = "扣費失敗,接受充值帳號未註冊";
                  break;
               case -4:
                  msg = "扣費失敗,支付帳號不充許扣費(可能是欠費、儲值卡、非對應運營商的號碼)";
                  break;
               case -3:
                  msg = "扣費失敗,支付帳號非香港用戶";
                  break;
               case -2:
                  msg = "扣費失敗,支付帳號未註冊";
                  break;
               case -1:
                  msg = "扣費失敗,異常";
                  break;
               case 0:
                  msg = "扣費失敗,參數不正確";
                  break;
               default:
                  msg = "扣費失敗,異常";
               }

               dialog.setText(msg);
            } else if(errorDesc1.startsWith("fail")) {
               dialog.setText("購買蛙幣失敗！\n" + errorDesc1);
            } else if(errorDesc1.startsWith("error")) {
               dialog.setText("購買蛙幣失敗！\n" + errorDesc1);
            } else if(errorDesc1.startsWith("success")) {
               dialog.setButtonLabel(null, "購買成功");
               StringBuffer msg1 = new StringBuffer();
               msg1.append("購買前的蛙幣：");
               msg1.append(AppController.settings.getInt(21));
               msg1.append("\n本次購買蛙幣：");
               msg1.append(this.amount);
               // The number after the first colon replaces setting 21 outright; for example,
               // success:350 stores 350.
               int code = Integer.parseInt(errorDesc1.substring(errorDesc1.indexOf(":") + 1));
               AppController.settings.setInt(21, code);
               msg1.append("\n我現有蛙幣：").append(code);
               dialog.setText(msg1.toString());
            } else {
               int e;
               StringBuffer msg2;
               if(errorDesc1.startsWith("OK:")) {
                  e = Integer.parseInt(errorDesc1.substring(3));
                  dialog.setButtonLabel(null, "購買成功");
                  msg2 = new StringBuffer(256);
                  // A friend top-up is assumed when friendNumber is set and differs from setting
                  // 0. In that case only the message changes and setting 21 is left alone.
                  // friendNumber must parse as an int, or the catch below takes over.
                  if(RechargeScreen.friendNumber != null && Integer.parseInt(RechargeScreen.friendNumber) != AppController.settings.getInt(0)) {
                     msg2.append("您當前的蛙幣餘額為：");
                     msg2.append(AppController.settings.getInt(21));
                     msg2.append("\n恭喜您爲【").append(RechargeScreen.friendNumber).append("】充值").append(e).append("蛙幣成功");
                  } else {
                     msg2.append("購買前的蛙幣：");
                     msg2.append(AppController.settings.getInt(21));
                     msg2.append("\n本次購買蛙幣：");
                     msg2.append(e);
                     // The amount is added to the stored value, so 100 stored and OK:50 give 150.
                     int c = AppController.settings.getInt(21);
                     int v = c + e;
                     AppController.settings.setInt(21, v);
                     msg2.append("\n我現有蛙幣：").append(v);
                  }

                  dialog.setText(msg2.toString());
               } else {
                  dialog.setText("購買蛙幣失敗！\n請你到訪問 wap.topup.example 進行充值，或者致電55501234 諮詢");
               }
            }
         }
      } catch (Throwable t) {
         // Any exception on the way, including a number parse failure, ends here with the short
         // failure text.
         dialog.setText("購買蛙幣失敗！");
      }
      AppController.setScreen(dialog);
   }

    /**
     * Counts SMS as available when the SMSC property is set, or failing that when the messaging
     * Message class can be loaded. It also stores the property in smsc.
     */
    private boolean isSmsSupported() {
        this.smsc = System.getProperty("wireless.messaging.sms.smsc");
        boolean supported = this.smsc != null;
        if(this.smsc == null) {
            try {
                Class.forName("javax.wireless.messaging.Message");
                supported = true;
            } catch (Throwable t) {}
        }

        return supported;
    }

   /**
    * The ping job calls caller.onChildSelected when it finishes, so caller must not be null.
    */
   public void startPing(String url, Widget caller) {
      this.pingUrl = url;
      this.listener = caller;
      (new Thread(this)).start();
   }

   /**
    * A count of 0 is raised to 1, while a negative count makes the job send nothing. Without SMS
    * support no thread starts and nothing is reported.
    */
   public void sendSmsBatch(String addr, String msg, int times) {
      this.url = "sms://" + addr;
      this.message = msg == null?"":msg;
      this.sendCount = times;
      if(this.sendCount == 0) {
         this.sendCount = 1;
      }

      this.isSmsBatch = true;
      if(this.isSmsSupported()) {
         (new Thread(this)).start();
      }

   }

   /**
    * list holds entries in the form number,text joined by ';'. At least two entries are needed, or
    * the job returns without a message.
    */
   public void sendSmsList(String list, int times) {
      this.url = list;
      this.sendCount = times;
      this.isSmsList = true;
      if(this.isSmsSupported()) {
         (new Thread(this)).start();
      }

   }

   private boolean sendSms(String address, String text) {
      MessageConnection conn = null;

      try {
         conn = (MessageConnection)Connector.open(address);
         TextMessage t = (TextMessage)conn.newMessage("text");
         t.setAddress(address);
         t.setPayloadText(text);
         conn.send(t);
         boolean pos = true;
         return pos;
      } catch (Throwable th) {
      } finally {
         if(conn != null) {
            try {
               conn.close();
            } catch (Throwable t) {}
         }

      }

      return false;
   }

   private boolean sendSmsWithFallback(String address, String text) {
      if(this.smsc == null) {
         return this.sendSms(address, text);
      } else {
          return this.sendSms(address, text);
      }
   }

   /**
    * Only prepares the request. start2 runs it, and only when isPosting is true and no earlier
    * mode is set.
    */
   public void setRequest(String url, boolean isPost, byte[] message) {
      if(url == null) {
         url = HttpRequester.defaultUrl;
      }

      this.url = url;
      this.request = new HttpConnectionImpl(this.url, isPost?"POST":"GET", message, HEADERS);
   }

   public void start2() {
      (new Thread(this)).start();
   }

   /**
    * Picks the text by count. Zero sent gives string 39, and a single-send job that succeeded
    * gives string 50. Otherwise the count goes between strings 37 and 44, so 2 of 3 sent gives
    * prompt[0] + 2 + prompt[1].
    */
   public void reportSmsResult(int result) {
      if(result == 0) {
         DialogPanel.showMessage(PakReader.loadString(39));
      } else if(this.sendCount == 1) {
         DialogPanel.showMessage(PakReader.loadString(50));
      } else {
         String[] prompt = PakReader.loadStrings(new int[]{37, 44});
         DialogPanel.showMessage(prompt[0] + result + prompt[1]);
      }

   }

   public void run() {
      if(this.isPurchase) {
         this.processPurchase();
      } else if(this.pingUrl != null && this.pingUrl.startsWith("http")) {
         HttpConnection c = null;
         HttpConnectionImpl e = new HttpConnectionImpl(this.pingUrl, "GET", (byte[])null, new Hashtable());

         try {
            c = HttpRequester.openConnection(e);
            if(c != null) {
               // A calling-line header longer than 10 characters is taken as the confirmed phone
               // number.
               String line = c.getHeaderField("x-up-calling-line-id");
               if(line != null && line.length() > 10) {
                  TopUpScreen.phoneNumberConfirmed = true;
                  TopUpScreen.savedPhoneNumber = line;
               }
            }
         } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
         } catch (SecurityException ex) {
            ex.printStackTrace();
         } catch (IOException ex) {
            ex.printStackTrace();
         } finally {
            // Runs on every outcome, so the caller is notified even when the request failed.
            this.listener.onChildSelected(this.listener);
            if(c != null) {
               try {
                  c.close();
               } catch (Throwable ignored) {
               }
            }

         }
      } else if(this.isSmsBatch) {
         int sent = 0;

         for(int i = 0; i < this.sendCount; ++i) {
            if(this.sendSmsWithFallback(this.url, this.message)) {
               ++sent;
            }

            // The five-second pause follows every send of a multi-send batch, the last one
            // included.
            if(this.sendCount > 1) {
               UiUtil.sleep(5000L);
            }
         }

         if(!this.showResult) {
            return;
         }

         this.reportSmsResult(sent);
      } else if(this.isSmsList) {
         int completed = 0;
         // Entries are "number,text" separated by ';'.
         String[] entries = UiUtil.splitString(this.url, ";");
         // Fewer than two entries ends the job with no message.
         if(entries == null || entries.length < 2) {
            return;
         }

         for(int round = 0; round < this.sendCount; ++round) {
            for(int j = 0; j < entries.length; ++j) {
               int comma = entries[j].indexOf(44);
               // Everything after the first comma is the message, so the text may itself contain
               // commas.
               if(!this.sendSmsWithFallback("sms://" + entries[j].substring(0, comma), entries[j].substring(comma + 1))) {
                  // A failed send abandons the rest of this round, which then does not count as
                  // completed.
                  break;
               }

               // A round counts only once its last entry is sent. With three entries and two
               // rounds, where the second entry fails in the first round, completed ends at 1.
               if(j == entries.length - 1) {
                  ++completed;
               }

               UiUtil.sleep(2000L);
            }

            if(this.sendCount > 1) {
               UiUtil.sleep(5000L);
            }
         }

         // The message only tells zero completed rounds apart from one or more.
         if(completed == 0) {
            DialogPanel.showMessage(PakReader.loadString(39));
         } else {
            DialogPanel.showMessage(PakReader.loadString(41));
         }
      } else if(this.isPosting) {
         HttpConnection conn = null;

         try {
            conn = HttpRequester.openConnection(this.request);
            if(conn != null) {
               // The result code comes from the result header, or else from a length-prefixed UTF
               // string at the start of the body.
               String result = conn.getHeaderField("result");
               if(result == null) {
                  result = conn.openDataInputStream().readUTF();
               }

               // Codes 107, 104 and 200 get fixed texts; any other value is shown as is.
               if("107".equals(result)) {
                  AppController.openTypedPage(2, "充值失敗，卡號或密碼無效");
               } else if("104".equals(result)) {
                  AppController.openTypedPage(2, "充值失敗，卡號或密碼不合法");
               } else if("200".equals(result)) {
                  AppController.openTypedPage(2, "充值請求已提交，後臺正在處理");
               } else {
                  AppController.openTypedPage(2, result);
               }
            }
         } catch (Throwable t) {
         } finally {
            this.closeQuietly((OutputStream)null, (InputStream)null, conn);
         }
      }

   }

   /**
    * Closes whatever is non-null in the order output, input, connection. Each close error is
    * ignored so the next close still runs.
    */
   private void closeQuietly(OutputStream os, InputStream is, HttpConnection c) {
      if(os != null) {
         try {
            os.close();
         } catch (Throwable t) {
         } finally {
            os = null;
         }
      }

      if(is != null) {
         try {
            is.close();
         } catch (Throwable t1) {
         } finally {
            is = null;
         }
      }

      if(c != null) {
         try {
            c.close();
         } catch (Throwable e) {
         } finally {
            c = null;
         }
      }

   }

   static {
      // These headers are stored once and reused by every request that setRequest builds.
      HEADERS.put("Connection", "Close");
      HEADERS.put("Accept", "text/xml, text/html,text/vnd.wap.wml");
      HEADERS.put("Accept-Charset", "gb2312,iso-8859-1, utf-8");
      HEADERS.put("Accept-Language", "zh-cn, zh, en");
   }
}
