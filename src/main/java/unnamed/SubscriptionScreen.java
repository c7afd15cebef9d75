/*
 * Runs a phone-number lookup, a subscription check and a paid order before the game can be
 * entered, as a screen built on LoginScreen. Each stage runs as a one-shot task on a shared
 * java.util.Timer. The task's initializer writes a stage code into state, and its run method uses
 * state to pick fetchMsisdn, fetchRegistration, checkAuth, processOrder or subscribeGame. Stages
 * fetch short colon-separated text replies through fetchText, keep results in fields such as
 * msisdn, payMode and orderUrl, and schedule the next stage. Button presses reach dispatchCommand,
 * which uses step to tell which dialog is open; finished, reported by isClickable, turns true once
 * access is granted or the order succeeds.
 */
package unnamed;

import client.MainApp;

public class SubscriptionScreen extends LoginScreen
{
  /**
   * Value from AppController.getUserSp(); fetchMsisdn compares it with 11 to choose which of two
   * number-lookup addresses to call.
   */
  private int gameId;
  private final int defaultPlatform = 11;
  /**
   * Value from AppController.getUserOp(); only 21 turns on the network number lookup and the order
   * call in subscribeGame. Other values take the number from the User-MDN application property
   * instead.
   */
  private int platformType;
  /**
   * One timer runs every stage as a delayed one-shot task, so the network calls and sleeps inside
   * the stages run on the timer's thread rather than in the callback that scheduled them.
   */
  private java.util.Timer timer = new java.util.Timer();
  /**
   * Stage the next timer task will run: 1 checkMdn, 3 fetchMsisdn, 4 checkAuth, 5 subscribeGame, 6
   * processOrder, 10 fetchRegistration, 9 login. Each task writes it when built and reads it when
   * it fires; onConfirm also tests it to learn the last stage scheduled.
   */
  private int state = 0;

  /**
   * Guards the login branch so that login runs at most once, even if several tasks fire while
   * state is 9.
   */
  public boolean started = false;

  /**
   * Result of checkAuth: -1 for a -1 code, 3 for reply 2:A, 2 for reply 1:B, and 0 for anything
   * else, which leads to an order with payMode 2.
   */
  private int authStatus = -1;
  /**
   * Result of fetchRegistration: 1 for a reply longer than three characters, 4 for a reply of at
   * most three. A value of -1, initial or from a -1: reply, lets the next call send a fresh
   * request.
   */
  private int regStatus = -1;
  private static final String[] DOWNLOAD_URLS = {"http://mobile.three.com.hk/checker/nogs/sp/msite/index.jsp?type=2&tourl=%2Fgamedown%2Fgamedown.do%3Fmethod%3DgetGameInfo%26hallGroupID%3D51%26sp%3D21",
      "http://down.gamesite.example:8080/dl/three/10011112121SES700.jad",
      "http://down.gamesite.example:8080/dl/three/10021112121SES700.jad",
      "http://down.gamesite.example:8080/dl/three/10771112121SES700.jad",
      "http://down.gamesite.example:8080/dl/three/10761112121SES700.jad",
      "http://down.gamesite.example:8080/dl/three/10121112121SES700.jad"};
  /**
   * Created anew in each subscribeGame call on platform 21 and used for that call's single
   * subscribe request.
   */
  private AutoRenewClient orderService;
  /**
   * Number sent in the requests; fetchMsisdn and the success path of subscribeGame add 852 in
   * front when it is missing.
   */
  private String msisdn = "";
  private String altMdn = "";
  /**
   * Chooses the number sent by the info requests: 0 sends msisdn, anything else sends altMdn. In
   * onConfirm a value of 1 reruns the number lookup instead.
   */
  private int mdnMode = 0;
  /**
   * subscribeGame asks for the order result only when this is 0, its initial value; with 1 it only
   * logs.
   */
  private int flowMode = 0;
  /**
   * Order type sent as the aoc parameter. It becomes 1 on the registration path and the step 4
   * confirm, and 2 on the auth path and the step 2 confirm; it stays -1 until one of these runs.
   */
  private int payMode = -1;
  /**
   * Order address cut from the payment-info reply by processOrder and passed to the subscribe call
   * in subscribeGame.
   */
  private String orderUrl = null;
  /**
   * dispatchCommand compares buttons by identity, so dialogs must be given these same instances
   * for presses to be recognized.
   */
  private TextButton confirmCommand = new TextButton(null, "確定");
  private TextButton retryCommand = new TextButton(null, "重試");
  private TextButton backCommand4 = new TextButton(null, "返回");
  private TextButton exitCommand = new TextButton(null, "退出");
  private TextButton returnCommand = new TextButton(null, "返回");

  /**
   * Dialog now waiting for the user: 2 order confirm for payMode 2, 4 order confirm for payMode 1,
   * 3 failed order with retry, 5 failed number lookup with retry, 100 after backing out of an
   * order confirm.
   */
  public int step = 0;
  /**
   * Number-lookup retries pressed so far; once it reaches 2, fetchMsisdn shows a final error
   * instead of another retry dialog.
   */
  public int failCount = 0;
  /**
   * Order retries pressed so far; once it reaches 2, subscribeGame gives up with an error.
   */
  public int orderRetries = 0;
  /**
   * Set when access is already granted, when the order succeeds, or when step 3 is confirmed;
   * isClickable reports it.
   */
  private boolean finished = false;

  public SubscriptionScreen()
  {
    // Both values are read once, at construction, and kept for the life of the screen.
    this.platformType = AppController.getUserOp();
    this.gameId = AppController.getUserSp();
  }
  /**
   * First stage. On platform 21 it shows a progress dialog and schedules fetchMsisdn after one
   * second. Otherwise it takes the number from the User-MDN application property and schedules
   * checkAuth directly, skipping the lookup and registration stages, or shows an error when that
   * property is null or empty.
   */
  private void checkMdn() {
    if (this.platformType == 21) {
      showDialog("正在讀取手機號碼");
      timer.schedule(new java.util.TimerTask() {
        private final SubscriptionScreen screen;

        {
          // The initializer runs when the task object is built, so state already holds 3 before
          // schedule is called; every task below sets its target stage the same way.
          this.screen=SubscriptionScreen.this;
          state = 3;
        }

        public void run()
        {
          // The dispatch reads state when the task fires, so it runs whatever stage the most
          // recently built task wrote, not necessarily the one this task set.
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            // Setting started before calling login keeps any later task that finds state 9 from
            // logging in again.
            started = true;
            screen.login();
          }

          // Cancels only this task; the shared timer stays usable for the next stage.
          cancel();
        }
      }
      , 1000L);
    } else {
      // The number is used exactly as the property gives it; no 852 prefix is added on this path.
      this.msisdn = AppController.getMainApp().getAppProperty("User-MDN");
      if ((this.msisdn == null) || (this.msisdn.length() == 0))
        AppController.showErrorDialog("Jad無手機號碼");
      else
        this.timer.schedule(new java.util.TimerTask() {
          private final SubscriptionScreen screen;

          { this.screen=SubscriptionScreen.this;state = 4; }

          public void run()
          {
            if (state == 1)
              screen.checkMdn();
            else if (state == 3)
              screen.fetchMsisdn();
            else if (state == 4)
              screen.checkAuth();
            else if (state == 6)
              screen.processOrder();
            else if (state == 10)
              screen.fetchRegistration();
            else if (state == 5)
              screen.subscribeGame();
            else if ((state == 9) && 
              (!started)) {
              started = true;
              screen.login();
            }

            cancel();
          }
        }
        , 1000L);
    }
  }

  /**
   * Fetches the page and returns the msisdn= fragment found in it. It returns the text false when
   * the fetch gives null or holds no fragment, so it never returns null, which queryMsisdn relies
   * on when it calls indexOf.
   */
  private String requestAndExtract(String paramString)
  {
    String str1 = fetchText(paramString);
    System.out.println(new StringBuffer().append("message= ").append(str1).toString());
    if (str1 != null) {
      String str2 = extractMsisdn(str1);
      return str2;
    }
    return "false";
  }

  /**
   * Returns the text from the first msisdn= up to, but not including, the next '<', with the
   * msisdn= prefix kept. For a page holding msisdn=85212345678<br> it returns msisdn=85212345678;
   * with no '<' after it, it returns false.
   */
  private String extractMsisdn(String paramString) {
    System.out.println(new StringBuffer().append("str").append(paramString).toString());
    if (paramString.indexOf("msisdn=") != -1) {
      System.out.println("zou zhe li 1");
      int i = paramString.indexOf("msisdn=");
      int j = paramString.indexOf("<", i);
      if ((j != -1) && (j > i))
        return paramString.substring(i, j);
    }
    return "false";
  }

  /**
   * Keeps everything after the first '=' and then drops the first three characters.
   * msisdn=85212345678 becomes 85212345678 and then 12345678, and fetchMsisdn later adds 852 back.
   * The input needs msisdn= followed by at least three characters.
   */
  private String stripPrefix(String paramString) {
    String str = "";
    if (paramString.indexOf("msisdn=") != -1) {
      paramString = paramString.substring(paramString.indexOf("=") + 1, paramString.length());
      str = paramString;
    }
    return str.substring(3);
  }
  /**
   * Tries the lookup up to three times with no pause between tries. It returns the stripped number
   * from the first reply that holds msisdn=, or an empty string when all three tries fail.
   */
  private String queryMsisdn(String paramString) {
    String str1 = "";
    String str2 = null;
    for (int i = 0; i < 3; i++) {
      str2 = requestAndExtract(paramString);
      System.out.println(new StringBuffer().append("(").append(str2).append(")").toString());
      if (str2.indexOf("msisdn=") != -1)
      {
        str1 = stripPrefix(str2);
        return str1;
      }
    }return str1;
  }

  /**
   * Asks for the subscription status of the current number for the first game returned by
   * GameRoom.supportedGames(); checkAuth parses the reply as a code and a letter.
   */
  private String fetchSubscribeInfo()
  {
    StringBuffer localStringBuffer = new StringBuffer();

    localStringBuffer.append("http://inf.gameportal.example:9566/three/auth/three_subscribeinfo.jsp");

    localStringBuffer.append("?mdn=");
    // mdnMode chooses between the looked-up number and altMdn.
    localStringBuffer.append(this.mdnMode == 0 ? this.msisdn : this.altMdn);

    localStringBuffer.append("&gameid=");
    localStringBuffer.append(GameRoom.supportedGames()[0]);
    return fetchText(localStringBuffer.toString());
  }

  /**
   * Asks for registration info keyed by the user's sp value and the number; fetchRegistration
   * sorts the reply by its -1: prefix or by its length.
   */
  private String fetchPreloadInfo() {
    StringBuffer localStringBuffer = new StringBuffer();

    localStringBuffer.append("http://inf.gameportal.example:9566/three/auth/preload_3_subscribeinfo_mas.jsp");

    localStringBuffer.append("?sp=");
    localStringBuffer.append(AppController.getUserSp());

    localStringBuffer.append("&mdn=");
    localStringBuffer.append(this.mdnMode == 0 ? this.msisdn : this.altMdn);

    return fetchText(localStringBuffer.toString());
  }

  /**
   * Asks for the outcome of the order placed in subscribeGame. It sends the order type as aoc,
   * msisdn regardless of mdnMode, a check value, and fixed version and model fields.
   */
  private String fetchOrderResult(int paramInt) {
    int j = 0;
    StringBuffer localStringBuffer = new StringBuffer();

    localStringBuffer.append("http://inf.gameportal.example:9566/three/auth/preload_3_subscribe_masdb.jsp");

    localStringBuffer.append("?aoc=");
    localStringBuffer.append(paramInt);
    localStringBuffer.append("&mdn=");
    localStringBuffer.append(this.msisdn);

    try {
      int i = this.msisdn.length();
      // The check value is (first five digits + last five digits) / 3 in integer division. For
      // 85212 and 45678 that is (85212 + 45678) / 3 = 43630. A number shorter than five
      // characters, or one that is not all digits, throws, and the value stays 0.
      j = (Integer.parseInt(this.msisdn.substring(0, 5)) + Integer.parseInt(this.msisdn.substring(i - 5, i))) / 3;
    }
    catch (Exception localException) {
    }
    localStringBuffer.append("&verify=");
    localStringBuffer.append(j);

    localStringBuffer.append("&version=");
    localStringBuffer.append("1.1");

    localStringBuffer.append("&gamemodel=");
    localStringBuffer.append("SES700");

    return fetchText(localStringBuffer.toString());
  }

  /**
   * With mdnMode 1 it reruns the number lookup after 100 ms. Otherwise it acts on the last stage
   * written: 6 shows a progress dialog and runs subscribeGame after 500 ms, 5 quits the app, and
   * any other value does nothing.
   */
  public void onConfirm() {
    if (this.mdnMode == 1)
      this.timer.schedule(new java.util.TimerTask() {
        private final SubscriptionScreen screen;

        { this.screen=SubscriptionScreen.this;state = 3; }

        public void run()
        {
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            started = true;
            screen.login();
          }

          cancel();
        }
      }
      , 100L);
    else if (this.state == 6) {
      showDialog("訂購中...");
      this.timer.schedule(new java.util.TimerTask() {
        private final SubscriptionScreen screen;

        { this.screen=SubscriptionScreen.this;state = 5; }

        public void run()
        {
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            started = true;
            screen.login();
          }

          cancel();
        }
      }
      , 500L);
    }
    else if (this.state == 5)
      AppController.getMainApp().quit();
  }

  /**
   * Shows a prompt with the fixed confirm and back buttons; processOrder uses it to show the order
   * message. It also copies this screen's back component onto the dialog.
   */
  public void showConfirmDialog(String paramString)
  {
    TextField2 localTextField = new TextField2();
    localTextField.parentHandler = getHost();
    localTextField.setButtonLabel(null, "提示");
    localTextField.setText(paramString);
    localTextField.setBackComponent(getBackComponent());
    localTextField.setButtons(this.confirmCommand, this.backCommand4);
    localTextField.setNextHandler(this);
    AppController.setScreen(localTextField);
  }

  /**
   * Same dialog as showConfirmDialog but with buttons chosen by the caller; it is used for the
   * retry/exit and return/exit prompts.
   */
  public void showDialog(String paramString, TextButton paramButton1, TextButton paramButton2) {
    TextField2 localTextField = new TextField2();
    localTextField.parentHandler = getHost();
    localTextField.setButtonLabel(null, "提示");
    localTextField.setText(paramString);
    localTextField.setBackComponent(getBackComponent());
    localTextField.setButtons(paramButton1, paramButton2);
    localTextField.setNextHandler(this);
    AppController.setScreen(localTextField);
  }

  /**
   * Handles dialog buttons after the superclass gets the first chance, using step to tell which
   * dialog the press came from. Each accepted press schedules the next stage on the timer. Returns
   * true when the press is handled, and false for unknown commands and after a quit.
   */
  public boolean dispatchCommand(Object paramObject, Widget paramComponent) {
    if (super.dispatchCommand(paramObject, paramComponent)) {
      return true;
    }if (paramObject == this.returnCommand) {
      System.out.println(new StringBuffer().append(this.step).append("  ><  ").append(this.payMode).toString());
      this.timer.schedule(new java.util.TimerTask() {
        private final SubscriptionScreen screen;

        { this.screen=SubscriptionScreen.this;state = 6; }

        public void run()
        {
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            started = true;
            screen.login();
          }

          cancel();
        }
      }
      , 100L);
    } else {
      if (paramObject == this.retryCommand) {
        // Retry after a failed order counts the attempt and reruns subscribeGame with the same
        // orderUrl.
        if (this.step == 3) {
          this.orderRetries += 1;
          this.timer.schedule(new java.util.TimerTask()
          {
            private final SubscriptionScreen screen;
            { this.screen=SubscriptionScreen.this;state = 5; }

            public void run()
            {
              if (state == 1)
                screen.checkMdn();
              else if (state == 3)
                screen.fetchMsisdn();
              else if (state == 4)
                screen.checkAuth();
              else if (state == 6)
                screen.processOrder();
              else if (state == 10)
                screen.fetchRegistration();
              else if (state == 5)
                screen.subscribeGame();
              else if ((state == 9) && 
                (!started)) {
                started = true;
                screen.login();
              }

              cancel();
            }
          }
          , 200L);
        } else if (this.step == 5) {
          // Retry after a failed number lookup counts the attempt and reruns fetchMsisdn from the
          // start.
          this.failCount += 1;

          paramComponent.clearBackComponent();
          this.timer.schedule(new java.util.TimerTask() {
            private final SubscriptionScreen screen;

            { this.screen=SubscriptionScreen.this;state = 3; }

            public void run()
            {
              if (state == 1)
                screen.checkMdn();
              else if (state == 3)
                screen.fetchMsisdn();
              else if (state == 4)
                screen.checkAuth();
              else if (state == 6)
                screen.processOrder();
              else if (state == 10)
                screen.fetchRegistration();
              else if (state == 5)
                screen.subscribeGame();
              else if ((state == 9) && 
                (!started)) {
                started = true;
                screen.login();
              }

              cancel();
            }
          }
          , 200L);
        }
        // A retry press counts as handled even when step matches neither case.
        return true;
      }if ((paramObject == this.backCommand4) || (paramObject == this.exitCommand)) {
        // Backing out of an order confirm (step 2 or 4) first offers a choice to return or exit. A
        // second back or exit, or one pressed in any other dialog, quits the app.
        if ((this.step == 4) || (this.step == 2)) {
          this.step = 100;
          showDialog("按【返回】鍵繼續登入遊戲，按【退出】鍵退出遊戲", this.returnCommand, this.exitCommand);
          return true;
        }
        ((MainApp)AppController.getMidlet()).quit();
      }
      else {
        if (paramObject == this.confirmCommand) {
          // Confirm on the payMode 2 order sets payMode to 2 and runs subscribeGame.
          if (this.step == 2) {
            paramComponent.clearBackComponent();
            this.payMode = 2;
            this.timer.schedule(new java.util.TimerTask()
            {
              private final SubscriptionScreen screen;

              { this.screen=SubscriptionScreen.this;state = 5; }

              public void run()
              {
                if (state == 1)
                  screen.checkMdn();
                else if (state == 3)
                  screen.fetchMsisdn();
                else if (state == 4)
                  screen.checkAuth();
                else if (state == 6)
                  screen.processOrder();
                else if (state == 10)
                  screen.fetchRegistration();
                else if (state == 5)
                  screen.subscribeGame();
                else if ((state == 9) && 
                  (!started)) {
                  started = true;
                  screen.login();
                }

                cancel();
              }
            }
            , 100L);
          } else if (this.step == 3) {
            // At step 3, confirm closes the dialog and sets finished without another order
            // attempt.
            dismissDialog();
            paramComponent.clearBackComponent();
            this.finished = true;
          } else if (this.step == 4) {
            // Confirm on the payMode 1 order sets payMode to 1 and runs subscribeGame.
            paramComponent.clearBackComponent();
            this.payMode = 1;
            this.timer.schedule(new java.util.TimerTask()
            {
              private final SubscriptionScreen screen;

              { this.screen=SubscriptionScreen.this;state = 5; }

              public void run()
              {
                if (state == 1)
                  screen.checkMdn();
                else if (state == 3)
                  screen.fetchMsisdn();
                else if (state == 4)
                  screen.checkAuth();
                else if (state == 6)
                  screen.processOrder();
                else if (state == 10)
                  screen.fetchRegistration();
                else if (state == 5)
                  screen.subscribeGame();
                else if ((state == 9) && 
                  (!started)) {
                  started = true;
                  screen.login();
                }

                cancel();
              }
            }
            , 100L);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Restarts the sequence at the number lookup after 200 ms, whatever stage was in progress.
   */
  public void onRefresh() {
    this.timer.schedule(new java.util.TimerTask() {
      private final SubscriptionScreen screen;

      { this.screen=SubscriptionScreen.this;state = 3; }

      public void run()
      {
        if (state == 1)
          screen.checkMdn();
        else if (state == 3)
          screen.fetchMsisdn();
        else if (state == 4)
          screen.checkAuth();
        else if (state == 6)
          screen.processOrder();
        else if (state == 10)
          screen.fetchRegistration();
        else if (state == 5)
          screen.subscribeGame();
        else if ((state == 9) && 
          (!started)) {
          started = true;
          screen.login();
        }

        cancel();
      }
    }
    , 200L);
  }

  public boolean isClickable()
  {
    // Becomes true in checkAuth when access is already granted, in subscribeGame on success, or
    // when step 3 is confirmed.
    return this.finished;
  }

  /**
   * Looks up the number on platform 21, with the address chosen by gameId; on other platforms str
   * stays null and the failure path runs. An empty result opens a retry dialog (step 5) until
   * failCount reaches 2, then shows a final error. A result longer than four characters is kept
   * and fetchRegistration follows; a result of one to four characters ends the method with no new
   * dialog.
   */
  private void fetchMsisdn() {
    String str = null;
    showDialog("正在讀取手機號...");
    if (this.platformType == 21)
      if (this.gameId == 11) {
        str = queryMsisdn("http://m1.three.com.hk/games_e/getAlias.jsp");
      }
      else {
        str = queryMsisdn("http://m1.three.com.hk/games_e/getMsisdn.jsp");
      }
    if ((str == null) || (str.length() == 0))
    {
      if (this.failCount >= 2) {
        clearBackComponent();
        AppController.showErrorDialog("無法讀取手機號，,請稍候再嘗試");
        return;
      }
      this.step = 5;
      showDialog("無法讀取手機號，本遊戲版本僅限3香港手機用戶使用。按[重試]鍵重試或致電 5550 0100 查詢。", this.retryCommand, this.exitCommand);
    }
    else if (str.length() > 4)
    {
      this.msisdn = str;
      // Adds 852 in front when it is missing, since stripPrefix removed the first three characters
      // of the lookup reply.
      if ((this.msisdn != null) && (!this.msisdn.startsWith("852")))
        this.msisdn = new StringBuffer("852").append(this.msisdn).toString();
      // Stores the prefixed form, so the value kept under key 9 starts with 852.
      AppController.settings.setObject(9, this.msisdn);

      this.timer.schedule(new java.util.TimerTask() {
        private final SubscriptionScreen screen;

        { this.screen=SubscriptionScreen.this;state = 10; }

        public void run()
        {
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            started = true;
            screen.login();
          }

          cancel();
        }
      }
      , 200L);
    }
  }

  /**
   * Classifies the registration reply and picks the next stage: registered numbers go on to
   * checkAuth, short replies go straight to an order, and anything else ends in an error.
   */
  private void fetchRegistration()
  {
    showDialog("正在獲取用戶信息...");
    // If an earlier call already classified a reply, it returns at once and leaves the progress
    // dialog showing.
    if (this.regStatus >= 0) {
      return;
    }
    String str = null;
    // Up to three requests, 300 ms apart; a null result means that request failed.
    for (int i = 0; i < 3; i++) {
      str = fetchPreloadInfo();
      if (str != null) break;
      UiUtil.sleep(300L);
    }

    if (str == null) {
      AppController.showErrorDialog("無法獲得遊戲免費試玩服務訂購信息,請稍後再試!");
      return;
    }

    System.out.println(new StringBuffer().append("ZHU CE XIN XI :").append(str).toString());
    // A -1: reply means no registration and ends in the error at the bottom. A longer reply counts
    // as registered and leads to checkAuth; a reply of up to three characters goes straight to an
    // order with payMode 1.
    if (str.startsWith("-1:"))
      this.regStatus = -1;
    else if (str.length() > 3)
      this.regStatus = 1;
    else if (str.length() <= 3) {
      this.regStatus = 4;
    }
    if (this.regStatus == 1)
    {
      this.timer.schedule(new java.util.TimerTask() {
        private final SubscriptionScreen screen;

        { this.screen=SubscriptionScreen.this;state = 4; }

        public void run()
        {
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            started = true;
            screen.login();
          }

          cancel();
        }
      }
      , 100L);
      return;
    }if (this.regStatus == 4) {
      this.payMode = 1;

      this.timer.schedule(new java.util.TimerTask()
      {
        private final SubscriptionScreen screen;
        { this.screen=SubscriptionScreen.this;state = 6; }

        public void run()
        {
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            started = true;
            screen.login();
          }

          cancel();
        }
      }
      , 100L);
      return;
    }
    AppController.showErrorDialog("無法獲得遊戲免費試玩服務訂購信息,請稍後再試!");
  }

  /**
   * Fetches the subscription status up to three times, 300 ms apart, and splits the reply at its
   * first colon into a code and a letter.
   */
  private void checkAuth()
  {
    showDialog("正在獲取許可訂購信息...");
    String str2 = null;
    for (int i = 0; i < 3; i++) {
      str2 = fetchSubscribeInfo();
      if (str2 != null) break;
      UiUtil.sleep(300L);
    }

    System.out.println(new StringBuffer().append("(((cha ding gou)))    ").append(str2).toString());
    if (str2 == null) {
      AppController.showErrorDialog("未能獲取認證信息，按【重試】鍵重試或登入致電 5550 0100 查詢");
      return;
    }

    // For the reply 2:A, str1 is 2 and str3 is A, which gives authStatus 3.
    String str1 = str2.substring(0, str2.indexOf(":"));
    String str3 = str2.substring(str2.indexOf(":") + 1, str2.length());
    if (str1.equals("-1"))
      this.authStatus = -1;
    else if ((str1.equals("2")) && (str3.equals("A")))
      this.authStatus = 3;
    else if ((str1.equals("1")) && (str3.equals("B")))
      this.authStatus = 2;
    else {
      this.authStatus = 0;
    }
    // Statuses 3 and 2 mean access is already granted, so the screen finishes with no order.
    // Status 0 starts an order with payMode 2, and -1 falls through to the error.
    if (this.authStatus != -1) {
      if ((this.authStatus == 3) || 
        (this.authStatus == 2)) {
        dismissDialog();
        clearBackComponent();
        this.finished = true;
        return;
      }
      this.payMode = 2;
      this.timer.schedule(new java.util.TimerTask() {
        private final SubscriptionScreen screen;

        { this.screen=SubscriptionScreen.this;state = 6; }

        public void run()
        {
          if (state == 1)
            screen.checkMdn();
          else if (state == 3)
            screen.fetchMsisdn();
          else if (state == 4)
            screen.checkAuth();
          else if (state == 6)
            screen.processOrder();
          else if (state == 10)
            screen.fetchRegistration();
          else if (state == 5)
            screen.subscribeGame();
          else if ((state == 9) && 
            (!started)) {
            started = true;
            screen.login();
          }

          cancel();
        }
      }
      , 100L);
      return;
    }AppController.showErrorDialog("未能獲取認證信息，按【重試】鍵重試或登入致電 5550 0100 查詢");
  }

  /**
   * Fetches the payment text for payMode, which is read as OK:address#message. The address is kept
   * in orderUrl for subscribeGame, and the message is shown in a confirm dialog whose step matches
   * payMode. A reply without OK before its first colon gives an error.
   */
  private void processOrder()
  {
    String str1 = fetchPaymentInfo(this.payMode);

    System.out.println(new StringBuffer().append("DG = ").append(str1).toString());

    String str2 = str1.substring(0, str1.indexOf(":"));
    String str3 = str1.substring(str1.indexOf(":") + 1, str1.length());
    if ((str3 == null) || (!str2.equals("OK"))) {
      AppController.showErrorDialog("無法獲得付費信息,請稍後再試!");
      return;
    }
    // For the reply OK:X#Y, orderUrl becomes X and str4 becomes Y.
    this.orderUrl = str3.substring(0, str3.indexOf("#"));
    System.out.println(new StringBuffer().append("DG orderURL = ").append(this.orderUrl).toString());

    String str4 = str3.substring(str3.indexOf("#") + 1, str3.length());
    if ((this.orderUrl == null) || (!str2.equals("OK"))) {
      AppController.showErrorDialog("訂購遊戲服務失敗,請稍後再試!如有疑問:5550 0100!");
      return;
    }
    // step records which order type the confirm dialog belongs to, so dispatchCommand sets the
    // same payMode again on confirm.
    if (this.payMode == 1) {
      this.step = 4;
    }
    else if (this.payMode == 2) {
      this.step = 2;
    }

    showConfirmDialog(str4);
  }

  /**
   * On platform 21 it places the order through AutoRenewClient with orderUrl and a fixed number.
   * With flowMode 0 and payMode 1 or 2 it then asks the server for the result. On any other
   * platform the progress dialog is left showing.
   */
  private void subscribeGame()
  {
    showDialog("正在訂購遊戲套餐服務...");
    if (this.platformType == 21) {
      this.orderService = new AutoRenewClient();
      String str1 = this.orderUrl;

      System.out.println(new StringBuffer().append(" DG = ").append(str1).toString());
      String str2 = String.valueOf("814503");
      // The return code is only logged.
      int i = this.orderService.subscribe(str1, Integer.parseInt(str2), 1);

      System.out.println(new StringBuffer().append("rc = ").append(i).toString());
      if (200 == 200) {
        if (this.flowMode == 1) {
          System.out.println(new StringBuffer().append("DEV a ").append(this.payMode).toString());
        }
        else if (this.flowMode == 0) {
          System.out.println(new StringBuffer().append("DEV b ").append(this.payMode).toString());
          if ((this.payMode == 1) || (this.payMode == 2)) {
            String str3 = fetchOrderResult(this.payMode);

            String str4 = str3 == null ? null : str3.substring(str3.indexOf(":") + 1, str3.length());
            // The order counts as failed when the result fetch gives null, when the code before
            // the first colon is -1, or when the reply is exactly 0:0. A failure offers a retry
            // (step 3) until orderRetries reaches 2.
            if ((str3 == null) || (str3.substring(0, str3.indexOf(":")).equals("-1")) || ((str4.equals("0")) && (str3.substring(0, str3.indexOf(":")).equals("0"))))
            {
              if (this.orderRetries >= 2) {
                clearBackComponent();
                AppController.showErrorDialog("未能訂購遊戲服務，,請稍候再嘗試");
                return;
              }
              this.step = 3;
              showDialog("未能訂購遊戲服務，按【重試】鍵重試或致電:5550 0100查詢", this.retryCommand, this.exitCommand);
              return;
            }
          }

          // Success path: makes sure msisdn starts with 852 and marks the screen finished.
          if ((this.msisdn != null) && (!this.msisdn.startsWith("852")))
            this.msisdn = new StringBuffer("852").append(this.msisdn).toString();
          dismissDialog();
          clearBackComponent();
          this.finished = true;
        }
      } else {
        if (this.orderRetries >= 2) {
          clearBackComponent();
          AppController.showErrorDialog("連接失敗,請稍候再嘗試");
          return;
        }
        this.step = 3;
        showDialog("未能訂購遊戲服務，按【重試】鍵重試或致電:5550 0100查詢", this.retryCommand, this.exitCommand);
      }
    }
  }

  /**
   * Requests the order text for order type paramInt, sent as aoc, along with a fixed version;
   * processOrder parses the reply.
   */
  private String fetchPaymentInfo(int paramInt)
  {
    StringBuffer localStringBuffer = new StringBuffer();

    localStringBuffer.append("http://inf.gameportal.example:9566/three/auth/preload_3_getinfo.jsp");

    localStringBuffer.append("?aoc=");
    localStringBuffer.append(paramInt);

    localStringBuffer.append("&version=");
    localStringBuffer.append("1.1");

    return fetchText(localStringBuffer.toString());
  }
}
