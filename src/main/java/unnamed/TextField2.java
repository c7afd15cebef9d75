/*
 * Shows a block of rich text in a scrollable view, with an optional blinking cursor kept as a line
 * and column in the laid-out lines, and can hand the text to a native editor screen for changes.
 * Action 8 opens either the first TextField of a MetaTextEditor's form or a new TextBox. On OK,
 * commandAction reads the text back, trims it to maxLength, escapes it and lays it out again
 * through setTextWrapped, which also moves the cursor to the end. Cursor moves treat each
 * two-digit "#NN" code as one unit. When auto-scroll is on, tick scrolls the text down step by
 * step, pauses at each end and jumps back to the top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextField2 extends ScrollableList
  implements CommandListener
{
  /**
   * Set by setInput or setForm; it gates the cursor keys, cursor painting and opening the editor.
   */
  private boolean cursorOn = false;
  private Command cancelCommand;
  private Command okCommand;
  public boolean wordWrap;
  private boolean autoScrollEnabled;
  private long lastScrollTime;
  private long scrollIntervalMs;
  /**
   * When set, editing goes through this editor's form instead of a new TextBox, and setTextWrapped
   * calls its returnToParent.
   */
  private MetaTextEditor form;
  private final RichTextLabel textBlock = new RichTextLabel("");
  /**
   * The text as last set, before layout; reopenEditor strips its markup before editing.
   */
  private String text;
  /**
   * Passed on as the constraints argument when a TextBox is built.
   */
  public int rows = 0;
  /**
   * Used as the TextBox title.
   */
  public String initialText = "";
  /**
   * Number of characters kept from form input (0 or less keeps all), and the TextBox maximum size.
   */
  public int maxLength = 300;
  public boolean showBorder;
  public boolean showBackground;
  public int backgroundColor = 6079428;
  public int borderColor = 4949622;
  public int textColor = 16777215;
  /**
   * Character index within textBlock.getLines()[cursorLine], not within the whole text.
   */
  public int cursorCol;
  public int cursorLine;
  /**
   * Counts interval steps spent waiting at the top or bottom while auto-scrolling; both pauses
   * share it, and it is reset after each.
   */
  private int idleTicks;
  public int idleTicksLimit = 24;
  /**
   * Pixels moved per auto-scroll step.
   */
  private int scrollStep2 = 2;

  public TextField2()
  {
    // setOffset sets the text block's colour, here to 0.
    setOffset(0);
    this.scrollable = false;
    this.textBlock.setAlign(4);
    this.textBlock.setBounds(getViewX(), getViewY(), getViewWidth(), getViewHeight());
    addChild(this.textBlock);
  }

  public void setOffset(int color) {
    this.textBlock.setTextColor(color);
  }

  public static String escapeText(String text)
  {
    // CR and LF each become one space, so "a\r\nb" becomes "a  b" with two spaces.
    text = text.replace('\n', ' ');
    text = text.replace('\r', ' ');
    Object meta = RichTextLabel.findMetaAt(text, 0);
    if (meta != null) {
      // swap '[' for a full-width bracket
      text = text.replace('[', '［');
    }
    return text;
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == this.cancelCommand) {
      // Cancel returns to the canvas without changing the text.
      ScreenHost.setScreen(ScreenHost.canvas);
    }
    else if (command == this.okCommand)
    {
      if (this.form != null) {
        // Uses the first TextField among the form's first ten items and ignores the rest.
        for (int i = 0; i < 10; i++) {
          Item item = this.form.form.get(i);
          if ((item instanceof TextField))
          {
            String str = ((TextField)item).getString();
            // Example: maxLength 300 with 320 typed characters keeps the first 300.
            if ((this.maxLength > 0) && (str.length() > this.maxLength)) {
              str = str.substring(0, this.maxLength);
            }
            Vector tokens = UiUtil.splitHashTokens(str);
            if ((tokens != null) && (tokens.size() > 0))
            {
              // Only codes from iconCodes[13] ("53") onward are checked. If the current screen's
              // onKey(2) returns false for any one found, the method returns with the editor still
              // shown and the text unchanged.
              for (int j = 13; j < Emoticon.iconCodes.length; j++) {
                if ((tokens.contains(Emoticon.iconCodes[j])) && (!ScreenHost.getCurrentScreen().onKey(2)))
                {
                  return;
                }
              }
            }
            // Escaping runs after the code check, on the trimmed text.
            str = escapeText(str);
            if (this.wordWrap)
              str = this.form.wrapWithMeta(str);
            setTextWrapped(str, this.wordWrap);
            moveCursorToEnd();
            break;
          }
        }
      }
      else if ((displayable instanceof TextBox)) {
        // On the TextBox path there is no trimming or code check; the TextBox's own maximum size
        // applies.
        String str = ((TextBox)displayable).getString();
        str = escapeText(str);
        setTextWrapped(str, this.wordWrap);
        moveCursorToEnd();
      }
      // The form path and the TextBox path both end back on the canvas, scrolled to the top, and
      // the form stops sending commands here.
      setScrollPos(0);
      ScreenHost.setScreen(ScreenHost.canvas);
      if ((this.form != null) && (this.form.form != null))
        this.form.form.setCommandListener(null);
    }
  }

  public void moveCursorToEnd() {
    String[] lines = this.textBlock.getLines();
    if ((lines == null) || (lines.length == 0))
    {
      this.cursorCol = 0;
      this.cursorLine = 0;
    } else {
      this.cursorLine = (lines.length - 1);
      this.cursorCol = lines[this.cursorLine].length();
    }
  }

  public void setText(String value) {
    setTextWrapped(value, this.wordWrap);
  }

  /**
   * null becomes an empty string. Text is first laid out at the full view width; only when the
   * widget is shown and the result is taller than the view is it laid out again, narrower by the
   * scroll bar width. The final height becomes the content length.
   */
  public void setTextWrapped(String value, boolean wrap) {
    if (value == null)
      value = "";
    this.text = value;
    this.wordWrap = wrap;
    this.textBlock.setBounds(getViewX(), getViewY(), getViewWidth(), getViewHeight());
    this.textBlock.layout(value, getViewWidth(), wrap);
    // lay out again without the scroll bar width when the text does not fit
    if ((!this.hidden) && (getViewHeight() < this.textBlock.getHeight2()))
      this.textBlock.layout(value, getViewWidth() - getScrollBarWidth(), wrap);
    setContentLength(this.textBlock.getHeight2());
    // Each new text starts scrolled to the top with the cursor at its end.
    setScrollPos(0);
    if (this.form != null) {
      this.form.returnToParent();
    }
    moveCursorToEnd();
  }

  public String getText()
  {
    return this.text;
  }

  public RichTextLabel getTextBlock() {
    return this.textBlock;
  }

  /**
   * Stores the TextBox title, maximum size and constraints for later editor calls, and turns the
   * cursor on.
   */
  public void setInput(String title, int maxSize, int constraints) {
    this.rows = constraints;
    this.initialText = title;
    this.maxLength = maxSize;
    setCursorOn(true);
  }

  /**
   * Switches editing to the editor's form and turns the cursor on.
   */
  public void setForm(MetaTextEditor editor)
  {
    this.form = editor;
    setCursorOn(true);
  }

  public void setCursorOn(boolean on)
  {
    this.cursorOn = on;
  }

  public boolean isCursorOn() {
    return this.cursorOn;
  }

  public boolean isCursorVisible()
  {
    Font font = Theme.getPrimaryFont();
    int i = font.getHeight();
    int j = this.textBlock.getY() + this.textBlock.padding;
    String[] lines = this.textBlock.getLines();
    for (int k = 0; k < this.cursorLine; k++) {
      j += UiUtil.textHeight(lines[k], font, this.wordWrap) + 1;
    }
    int m = 0;
    if (this.cursorLine < lines.length) {
      m = UiUtil.textHeight(lines[this.cursorLine], font, this.wordWrap) + 1 - i;
    }
    m /= 2;

    int n = j + m;
    return (n >= getScrollPos()) && (n + i <= getScrollPos() + getViewHeight());
  }

  /**
   * Returns the next column to the right that is not inside a "#NN" code, or -1 at the line end or
   * when there is no valid line. Example on "ab#40c": starting from 2, columns 3 and 4 are skipped
   * and 5 is returned. The loop ends because isEscapeAt is false at or past the line end.
   */
  public int findNextWordEnd() {
    String[] lines = this.textBlock.getLines();
    if ((lines == null) || (this.cursorLine < 0) || (this.cursorLine >= lines.length))
      return -1;
    String str = lines[this.cursorLine];
    if ((str == null) || (this.cursorCol >= str.length()))
      return -1;
    for (int i = this.cursorCol + 1; ; i++) {
      if (!isEscapeAt(str, i)) {
        return i;
      }
    }
  }

  /**
   * Mirror of findNextWordEnd: from column 5 on "ab#40c" it returns 2, the '#'. It returns -1 at
   * column 0, and the loop ends because isEscapeAt is false at 0.
   */
  public int findPrevWordStart()
  {
    String[] lines = this.textBlock.getLines();
    if ((lines == null) || (this.cursorLine < 0) || (this.cursorLine >= lines.length))
      return -1;
    String str = lines[this.cursorLine];
    if ((str == null) || (this.cursorCol <= 0)) {
      return -1;
    }
    for (int i = this.cursorCol - 1; ; i--) {
      if (!isEscapeAt(str, i)) {
        return i;
      }
    }
  }

  // true when the position lies inside a "#NN" icon code
  public boolean isEscapeAt(String line, int pos)
  {
    if ((pos == 0) || (pos >= line.length()))
    {
      return false;
    }

    // The nearest '#' at or before pos must be followed by two digits, and pos counts as inside
    // only at 1 or 2 past it, so the '#' itself and the column after the digits stay valid stops.
    // The length test keeps charAt(i + 2) in range.
    int i = line.lastIndexOf('#', pos);
    if ((i != -1) && (line.length() >= i + 3) && (Character.isDigit(line.charAt(i + 1))) && (Character.isDigit(line.charAt(i + 2))))
    {
      int j = pos - i;
      return (j == 1) || (j == 2);
    }
    return false;
  }

  /**
   * With text set and the cursor on, actions 2 and 5 move one stop left or right, actions 1 and 6
   * move one line up or down, and action 8 opens the editor. A cursor move counts as handled only
   * while the moved cursor is still visible.
   */
  public boolean handleKey(int keyCode, int action)
  {
    if (super.handleKey(keyCode, action))
      return true;
    String[] lines;
    int pos;
    if (this.text != null) {
      switch (action) {
      case 2:
        if (isCursorOn()) {
          if (this.cursorCol > 0) {
            pos = findPrevWordStart();
            if (pos != -1)
              this.cursorCol = pos;
            return isCursorVisible(); }
          return false;
        }

        break;
      case 5:
        if (isCursorOn()) {
          lines = this.textBlock.getLines();
          if ((lines == null) || (this.cursorLine >= lines.length) || (this.cursorCol >= lines[this.cursorLine].length())) {
            return false;
          }
          pos = findNextWordEnd();
          if (pos != -1)
            this.cursorCol = pos;
          return isCursorVisible();
        }
        break;
      case 1:
        if (isCursorOn()) {
          lines = this.textBlock.getLines();
          if (this.cursorLine > 0) {
            this.cursorLine -= 1;
            // The column is clamped to the new line's length and, if it lands inside a code,
            // pushed past it.
            if (this.cursorCol > lines[this.cursorLine].length())
              this.cursorCol = lines[this.cursorLine].length();
            if (isEscapeAt(lines[this.cursorLine], this.cursorCol)) {
              pos = findNextWordEnd();
              if (pos != -1)
                this.cursorCol = pos;
            }
            return isCursorVisible();
          }
          return false;
        }

        break;
      case 6:
        if (isCursorOn()) {
          lines = this.textBlock.getLines();
          if ((lines == null) || (this.cursorLine + 1 >= lines.length))
          {
            return false;
          }
          this.cursorLine += 1;
          if (this.cursorCol > lines[this.cursorLine].length())
            this.cursorCol = lines[this.cursorLine].length();
          if (isEscapeAt(lines[this.cursorLine], this.cursorCol)) {
            pos = findNextWordEnd();
            if (pos != -1)
              this.cursorCol = pos;
          }
          return isCursorVisible();
        }

        break;
      case 8:
        if (isCursorOn())
        {
          reopenEditor();
          return true;
        }
        break;
      case 3:
      case 4:
      default:
        return false;
      }
    }
    return false;
  }
  /**
   * Edits the current text with its markup removed by stripMeta.
   */
  public void reopenEditor() {
    showEditor(this.initialText, RichTextLabel.stripMeta(getText()), this.maxLength, this.rows);
  }
  public void openEditor(String value) {
    showEditor(this.initialText, value, this.maxLength, this.rows);
  }
  public void showEditor(String title, String value, int maxSize, int constraints) {
    // Nothing opens while the cursor is off.
    if (!isCursorOn()) {
      return;
    }
    this.maxLength = maxSize;
    // The commands are created once and reused; types 2 and 4 are the MIDP BACK and OK command
    // types.
    if (this.cancelCommand == null)
      this.cancelCommand = new Command("取消", 2, 2);
    if (this.okCommand == null)
      this.okCommand = new Command("確定", 4, 1);

     if (this.form != null)
    {
      this.form.form.addCommand(this.okCommand);

      this.form.form.addCommand(this.cancelCommand);
      // The value goes into the first TextField among the form's first ten items; null leaves the
      // field as it is.
      if (value != null) {
      for (int i = 0; i < 10; i++) {
        Item item = this.form.form.get(i);
        if ((item instanceof TextField)) {
        ((TextField)item).setString(value);
        break;
      }
    }
    }
      ScreenHost.setScreen(this.form.form);
      this.form.form.setCommandListener(this);
    }
    else
    {
      // Without a form, a new TextBox is built on each call from title, value, maxSize and
      // constraints.
      TextBox box = new TextBox(title, value, maxSize, constraints);
      box.addCommand(this.cancelCommand);
      box.addCommand(this.okCommand);
      box.setCommandListener(this);
      ScreenHost.setScreen(box);
    }
  }

  public void setAutoScroll(boolean enabled, int intervalMs) {
    // intervalMs is the minimum time between scroll steps, checked in tick.
    this.autoScrollEnabled = enabled;
    this.scrollIntervalMs = intervalMs;
  }

  /** 每幀由 ScreenCanvas 經 deactivate() 推進自動捲動 */
  public void deactivate() {
    tick();
  }

  public void tick() {
    // The base deactivate always runs; the rest runs only while auto-scroll is on and canScroll is
    // true.
    super.deactivate();
    if ((!this.autoScrollEnabled) || (!canScroll())) {
      return;
    }
    long l = System.currentTimeMillis();
    // A lastScrollTime of 0 marks the first tick, which only starts the clock.
    if (this.lastScrollTime == 0L) {
      this.lastScrollTime = l;
      return;
    }
    // At most one step per interval, taken only once more than scrollIntervalMs has passed.
    if (l - this.lastScrollTime <= this.scrollIntervalMs) {
      return;
    }
    this.lastScrollTime = l;
    int i = getContentLength() - getViewHeight();
    int j = getScrollPos();
    // wait at the top before scrolling
    if (j == 0) {
      // With the default limit of 24, the count runs from 0 to 24 while waiting, so the top pause
      // lasts 25 intervals and scrolling starts on the 26th.
      if (this.idleTicks++ <= this.idleTicksLimit) {
        return;
      }
      this.idleTicks = 0;
    }
    // wait at the bottom, then jump back to the top
    if (j == i) {
      // Counting from 0 after the top pause, the bottom pause lasts 24 intervals; the 25th jumps
      // back to the top and calls onScrollEnd.
      if (this.idleTicks++ >= this.idleTicksLimit) {
        this.idleTicks = 0;
        setScrollPos(0);
        onScrollEnd();
      }
      return;
    }
    // The last step is clamped to the maximum: maximum 50, position 49 and step 2 give 51, so 50
    // is used.
    int k = j + this.scrollStep2;
    if (k < i)
      setScrollPos(k);
    else
      setScrollPos(i);
  }

  public void setScrollStep2(int step)
  {
    this.scrollStep2 = step;
  }

  /**
   * Empty hook run each time auto-scroll jumps back to the top; subclasses can override it.
   */
  public void onScrollEnd()
  {
  }

  public void paintFill(Graphics graphics) {
    // paintBackground calls super.paintFill itself, so the base fill still runs once and this
    // override does not call itself again.
    paintBackground(graphics);
  }

  public void paintBackground(Graphics graphics) {
    if (this.showBackground) {
      UiUtil.drawBevelBox(graphics, 0, 0, this.width - 1, this.height, this.backgroundColor, this.borderColor, this.textColor, 2);
    }

    if (this.showBorder) {
      graphics.setColor(10010355);
      UiUtil.drawCornerFrame(graphics, 0, 0, this.width - 1, this.height, 2, 2);
    }

    super.paintFill(graphics);
  }

  public void paintItems(Graphics graphics) {
    super.paintItems(graphics);
    // blinking cursor
    if ((this.cursorOn) && (isFocused()) && (System.currentTimeMillis() % 1500L < 1000L)) {
      graphics.setColor(4474111);
      int i = getCursorX();
      int j = getCursorY();
      // The line is one font height tall; with the clock test above, it shows for 1000 ms and
      // hides for 500 ms of every 1500 ms.
      graphics.drawLine(i, j, i, j + this.textBlock.font.getHeight());
    }
  }

  public int getCursorX()
  {
    // This also repairs cursor state: an out-of-range line resets cursorLine to 0 and uses an
    // empty line, and cursorCol is clamped to the line length. x is the block's left edge plus the
    // width of the text before the cursor, so column 3 of "ab#40" measures "ab#".
    String[] lines = this.textBlock.getLines();
    String str;
    int j;
    if ((lines != null) && (this.cursorLine < lines.length)) {
      str = lines[this.cursorLine];
    } else {
      str = "";
      this.cursorLine = 0;
    }
    if (this.cursorCol > str.length())
      this.cursorCol = str.length();
    j = this.textBlock.getX();
    if (this.cursorCol > 0) {
      j += UiUtil.measureText(str.substring(0, this.cursorCol), this.textBlock.font, this.wordWrap);
    }
    return j;
  }

  public int getCursorY() {
    Font font = this.textBlock.font;
    String[] lines = this.textBlock.getLines();
    // Top of the cursor: each earlier line adds its height + 1, then half the cursor line's spare
    // height is added, using the text block's own font.
    int i = this.textBlock.getY() + this.textBlock.padding;
    if ((lines != null) && (this.cursorLine < lines.length)) {
      for (int j = 0; j < this.cursorLine; j++) {
        i += UiUtil.textHeight(lines[j], font, this.wordWrap) + 1;
      }
    }
    int j = 0;
    if ((lines != null) && (this.cursorLine < lines.length)) {
      j = UiUtil.textHeight(lines[this.cursorLine], font, this.wordWrap) + 1 - font.getHeight();
    }
    j /= 2;

    return i + j;
  }

  public int getCursorOffset() {
    int i = this.cursorCol;
    String[] lines = this.textBlock.getLines();
    if (lines != null) {
      for (int j = 0; (j < this.cursorLine) && (j < lines.length); j++) {
        if (lines[j] != null) {
          i += lines[j].length();
        }
      }
    }
    return i;
  }

  // 呼叫者：TradeForm、TradeScreen、TopUpScreen、RechargeScreen。輸入框高度不小於旁邊標籤的高度
  private int minHeight;

  public void setMinHeight(int h) {
    // Re-applies the current size so the new minimum takes effect at once.
    this.minHeight = h;
    setSize(this.width, this.height);
  }

  public void setSize(int width, int height) {
    // Every resize keeps the height at or above minHeight: setSize(100, 14) with a minimum of 20
    // gives 100 by 20.
    super.setSize(width, Math.max(height, this.minHeight));
  }

  // 呼叫者：ProgressPanel 第 5 模式（速配等待的提示框）。自動捲動本來就會循環，沒有別處讀它
  public boolean autoSelect;

  // 呼叫者：ProgressPanel。游標移到文字的第 pos 個字元（只用於單行的起點 0）
  public void setCaretPosition(int pos) {
    this.cursorLine = 0;
    this.cursorCol = pos;
  }

  // 呼叫者：TradeScreen.showMessage。文字排版後只有一行
  public boolean isSingleLine() {
    String[] lines = this.textBlock.getLines();
    // Text with no laid-out lines also counts as a single line.
    return lines == null || lines.length <= 1;
  }
}
