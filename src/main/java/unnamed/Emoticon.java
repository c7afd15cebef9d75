/*
 * Shows a scrollable grid of 28 emoticon cells, with a small label next to the selected cell that
 * displays its "#NN" code. Cell images live in static arrays shared by every instance: cells 0 to
 * 13 are frames cut from one strip image, and cells 14 to 27 are GIFs read from comm.pak. Each
 * load or paint resets a cell's timer to 5, decayCellTimers counts the timers down and unloads a
 * cell when its timer reaches zero, and tick refills every timer. Up and down keys move the
 * selection by whole rows, and each focus change moves the label.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Emoticon extends ScrollableList
{
  private int cellX;
  private int cellY;
  private int startX = -1;
  private int columns;
  private int lastRowCount;
  /**
   * Order matches cell order: iconKey(0) gives "#40" and iconKey(27) gives "#67".
   */
  public static final String[] iconCodes = { "40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50", "51", "52", "53", "54", "55", "56", "57", "58", "59", "60", "61", "62", "63", "64", "65", "66", "67" };
  private RichTextLabel preview = new RichTextLabel();
  private static Widget[] cells = new Widget[28];
  /**
   * Per-cell countdown read by decayCellTimers; 5 after any load or paint, 0 for a cell that is
   * unloaded or was never loaded.
   */
  private static int[] cellTimers = new int[28];

  /**
   * Resource ids of the GIF cells: cell 14 + n uses entry n, so cell 16 uses id 30.
   */
  private static int[] cellResourceIds = { 23, 29, 30, 31, 32, 33, 34, 35, 36, 24, 25, 26, 27, 28 };

  public Emoticon()
  {
    // Strip cells first; a cell that is already cached still gets a fresh frame object.
    for (int i = 0; i < 14; i++) {
      loadCell(i);
    }
    // One batch read of all 14 GIF resources; data[n] belongs to cell 14 + n, and only cells not
    // already cached are decoded.
    byte[][] data = (byte[][])PakReader.loadImages(cellResourceIds, "comm.pak", 0);
    for (int i = 14; i < 28; i++) {
      if (cells[i] == null) {
        GifImage gif = new GifImage();
        gif.load(new ByteArrayInputStream(data[(i - 14)]));
        cells[i] = gif;
        cellTimers[i] = 5;
      }
    }
    for (int i = 0; i < 28; i++) {
      Widget cell = cells[i];
      Widget frame = new Widget();
      // Each cell sits in a frame widget of the same size, which carries the focus colours and is
      // what layoutCell positions and adds as a child.
      frame.setSize(cell.getWidth2(), cell.getHeight2());
      frame.focusFillColor = 12320767;
      frame.focusBorderColor = 743566;
      frame.addChild(cell);
      layoutCell(frame);
    }
    this.preview.setBackgroundColor(6085361);
    ((RichTextLabel)this.preview).borderColor = 25550;
    ((RichTextLabel)this.preview).textColor = 1346304;
    this.preview.selectable = false;
    this.preview.color = 0;
    // The label is sized from its text plus 2 px and placed under the focused cell, as
    // onSelectionChanged does for any cell outside the last row.
    this.preview.setText(iconKey(getSelectedIndex()));
    this.preview.setSize(this.preview.getWidth2() + 2, this.preview.getHeight2());
    this.preview.setAlign(1);
    Widget focused = getFocusedChild();
    this.preview.setPosition(focused.getX() + 2, focused.getY() + focused.getHeight2());
    addChild(this.preview);
    setSoftKeys(2, 5);
  }
  /**
   * Paints one cached cell, loading it first if decay has dropped it, and renews its timer;
   * indexes outside 0 to 27 are ignored.
   */
  public static void paintCell(Graphics graphics, int index) { if ((index < 0) || (index >= 28)) return;
    if (cells[index] == null)
      loadCell(index);
    cells[index].paint(graphics);
    cellTimers[index] = 5; }

  /**
   * Loads one cell into the shared cache: an index from 14 to 27 reads its own GIF, and an index
   * from 0 to 13 becomes that frame of a 14-frame strip.
   */
  public static void loadCell(int index) {
    if ((index < 0) || (index >= 14)) {
      // Single-resource read: cell 20 looks up cellResourceIds[6], which is id 34.
      byte[][] data = (byte[][])PakReader.loadImages(new int[] { cellResourceIds[(index - 14)] }, "comm.pak", 0);

      GifImage gif = new GifImage();
      gif.load(new ByteArrayInputStream(data[0]));
      cells[index] = gif;
      cellTimers[index] = 5;
      return;
    }
    // reuse the frame strip of any static icon already loaded
    for (int i = 0; i < 14; i++) {
      if (cells[i] != null) {
        AnimatedImage frames = new AnimatedImage();
        // The strip is split into cells.length / 2 = 14 frames, and the new object is set to frame
        // index.
        frames.setImageFrames(((AnimatedImage)cells[i]).getImage(), cells.length / 2);
        frames.setFrameValue(index);
        cells[index] = frames;
        cellTimers[index] = 5;
        break;
      }
    }
    // No strip cell is cached yet, so the strip is read from resource 22 of comm.pak.
    if (cells[index] == null) {
      Image image = UiUtil.createImages(new int[] { 22 }, "comm.pak")[0];
      AnimatedImage frames = new AnimatedImage();
      frames.setImageFrames(image, cells.length / 2);
      frames.setFrameValue(index);
      cells[index] = frames;
      cellTimers[index] = 5;
    }
  }

  // drops cells that have not been used for a while
  public static void decayCellTimers() {
    // Because loads and paints reset a timer to 5, a cell that is not painted is unloaded on the
    // fifth call; timers already at 0 stay there.
    for (int i = 0; i < cellTimers.length; i++) {
      if (cellTimers[i] > 0) {
        cellTimers[i] -= 1;
        if (cellTimers[i] == 0)
          cells[i] = null;
      }
    }
  }

  /** 每幀由 ScreenCanvas 經 deactivate() 呼叫：表情選擇器開著時保留快取 */
  public void deactivate() {
    tick();
  }

  /**
   * Runs the base deactivate and the scroll update, then refills every timer to 5, so while a
   * picker is ticked decayCellTimers never empties the cache.
   */
  public void tick() {
    super.deactivate();
    onScrollChanged();
    for (int i = 0; i < cellTimers.length; i++)
      cellTimers[i] = 5;
  }

  public void layoutCell(Widget cell)
  {
    int i = getScrollBarWidth();
    // Grid metrics come from the first frame, so every frame is taken to have its width. Example:
    // width 176, scroll bar 6 and frame 24 give 170 / 24 = 7 columns; 28 % 7 = 0, so lastRowCount
    // is 7, and startX = (170 - 168) / 2 = 1 centres the grid.
    if (this.startX == -1) {
      this.columns = ((getWidth2() - i) / cell.getWidth2());
      this.lastRowCount = (cells.length % this.columns == 0 ? this.columns : cells.length % this.columns);

      this.startX = ((getWidth2() - i - this.columns * cell.getWidth2()) / 2);
      this.cellX = this.startX;
    }
    if (this.cellX + cell.getWidth2() > getWidth2() - i) {
      this.cellX = this.startX;
      this.cellY += cell.getHeight2();
    }
    cell.setPosition(this.cellX, this.cellY);
    this.cellX += cell.getWidth2();
    setSize(getWidth2(), this.cellY + cell.getHeight2());

    addChild(cell);
    setContentLength(this.cellY + cell.getHeight2());
    setScrollStep(cell.getHeight2());
    // The final height is the content plus a gap on each side, replacing the size set a few steps
    // earlier.
    setSize(getWidth2(), getContentLength() + 2 * this.gap);
  }

  /**
   * Builds "#" plus the code, so index 3 gives "#43"; any index outside the code table returns
   * null.
   */
  public static String iconKey(int index) {
    String key = null;
    if ((index >= 0) && (index < iconCodes.length)) {
      key = new StringBuffer().append('#').append(iconCodes[index]).toString();
    }
    return key;
  }

  /**
   * Action 1 moves one row up and action 6 one row down, keeping the column. Other actions, and
   * moves that would leave the grid, go to the base class. Example with 7 columns: index 10 is
   * column 3, row 1, so up gives 3 and down gives 17, while up from 3 would give -4 and is passed
   * on.
   */
  public boolean handleGameKey(int keyCode, int action) {
    int i = getSelectedIndex();
    int j = i % this.columns;
    int k = i / this.columns;
    int m;
    switch (action) {
    case 1:
      if ((i >= 0) && (i < 28)) {
        k--;
        m = k * this.columns + j;
        if (m >= 0) {
          setSelectedIndex(m);
          onSelectionChanged(null, getFocusedChild());
          return true;
        }
      }

      break;
    case 6:
      if ((i >= 0) && (i < 28)) {
        k++;
        m = k * this.columns + j;
        if (m < 28) {
          setSelectedIndex(m);
          onSelectionChanged(null, getFocusedChild());
          return true;
        }
      }
      break;
    }
    return super.handleGameKey(keyCode, action);
  }

  public void setSelectedIndex(int index) {
    super.setSelectedIndex(index);
    // keep the selected cell inside the visible area
    int i = getFocusedChild().getY() - getScrollPos();
    int j = getFocusedChild().getY() + getFocusedChild().getHeight2() - (getScrollPos() + getViewHeight());
    if (i < 0)
      setScrollPos(getScrollPos() + i);
    else if (j > 0)
      setScrollPos(getScrollPos() + j);
  }

  /** 左右鍵移動焦點時 Widget.setSelectedIndex 通知這裡 */
  public void notifyFocusChange(Widget previous, Widget current) {
    // onSelectionChanged calls super.notifyFocusChange directly, so this routing does not loop
    // back here.
    onSelectionChanged(previous, current);
  }

  public void onSelectionChanged(Widget previous, Widget current)
  {
    // Base focus handling runs first, so getSelectedIndex and getFocusedChild already point at the
    // new cell.
    super.notifyFocusChange(previous, current);
    int i = getSelectedIndex();
    this.preview.setText(iconKey(i));
    Widget focused = getFocusedChild();
    // show the code below the cell, or above it on the last row
    if (cells.length - i - 1 >= this.lastRowCount)
      this.preview.setPosition(focused.getX() + 2, focused.getY() + focused.getHeight2());
    else
      this.preview.setPosition(focused.getX() + 2, focused.getY() - this.preview.getHeight2());
  }
}
