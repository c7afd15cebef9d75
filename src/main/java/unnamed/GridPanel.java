/*
 * Keeps a full two-dimensional table of ItemCell objects and shows a fixed-size window of it that
 * wraps around at both edges. buildPage copies the cells inside the window, starting at offsetX
 * and offsetY, into pageCells. It also loads images for visible cells that lack one, either from
 * the image pack or from the record store through HomeScreen.readRecords. Left and right game keys
 * that the base board leaves unhandled shift offsetY by one column, rebuild the page, move the
 * cursor to a selectable cell and drop the images of the column that scrolled out. Hiding the
 * panel drops the visible images, so the next buildPage loads them again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridPanel extends GameBoard {
    private final HomeScreen screen;
    /**
     * 所有格子第一維的數量
     */
    private int rowCount;

    /**
     * 所有格子第二維的數量
     */
    private int colCount;
    /**
     * 每頁第一維顯示的格數
     */
    public int visibleCols;

    /**
     * 每頁第二維顯示的格數
     */
    public int visibleRows;

    /**
     * 第一維的位移格數
     */
    public int offsetX;

    /**
     * 第二維的位移格數
     */
    public int offsetY;
    /**
     * 表格中的所有格子
     */
    private ItemCell[][] cells2;
    /**
     * 目前頁顯示的格子，每次buildPage會重建
     */
    public ItemCell[][] pageCells;

    /**
     * 建構子，設定所有格子、每頁顯示的格數與初始位移。
     */
    public GridPanel(HomeScreen screen, ItemCell[][] cells2, int visibleCols, int visibleRows, int offsetX,
			int offsetY) {
        this.screen = screen;
        this.pageCells = null;
        this.gradientColors = null;
        this.cells2 = cells2;
        this.rowCount = cells2.length;
        // Column count is taken from the first row, so cells2 must hold at least one row, and
        // every row is expected to be this long for the modulo lookups in buildPage.
        this.colCount = cells2[0].length;
        this.visibleCols = visibleCols;
        this.visibleRows = visibleRows;

        // An offset outside the table is ignored and the field keeps its default of 0. offsetX is
        // checked against the row count and offsetY against the column count because buildPage
        // uses them as the first and second index.
        if (rowCount > offsetX && colCount > offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * 重新定位GridPanel位子，並同時設定所有cell的大小
     * @param w 表格寬
     * @param h 表格高
     */
    public void setBounds(int x, int y, int w, int h) {
        // Padding is set to zero before the base setBounds runs, so the base sees no padding when
        // it lays out the bounds.
        this.paddingX = 0;
        this.paddingY = 0;
        super.setBounds(x, y, w, h);

        // Width is split by visibleRows, the second-dimension count, and height by visibleCols,
        // the first-dimension count; a 3-wide page on a 240-pixel inner width gives 80-pixel
        // cells. Every cell in the table is sized, not just the visible ones, and layoutCenter
        // later resizes a cell to its sprite once one is loaded.
        int cellWidth = this.innerWidth / this.visibleRows;
        int cellHeight = this.innerHeight / this.visibleCols;
        for (int i = 0; i < this.rowCount; i++) {
            for (int j = 0; j < this.colCount; j++) {
                if (cells2[i][j] != null) {
                    cells2[i][j].setSize(cellWidth, cellHeight);
                }
            }
        }
    }
    
    /**
     * 取出目前offset範圍內的格子組成一頁，並為缺圖的格子載入圖片
     * @return 目前頁的格子
     */
    public Widget[][] buildPage() {
        // The page is indexed [page row][page column] and sized by visibleCols, then visibleRows.
        // Positions beyond the table stay null when the table is smaller than a page.
        pageCells = new ItemCell[visibleCols][visibleRows];

        int pageRow = 0;
        int pageCol = 0;
        int sprCount = 0;
        int imgCellSize = 0;
        int txCount = 0;
        int txCellCount = 0;
        int curRow = offsetX;
        int curCol = offsetY;
        // Clamping to the table size keeps the wrap-around from showing the same cell twice on one
        // page; a table with 2 columns on a 3-wide page fills only two page columns.
        int rows = Math.min(visibleCols, rowCount);
        int cols = Math.min(visibleRows, colCount);
        // These are parallel collections. bdGetter and fileId pair each pack-image cell's table
        // position with its pack slot, and txGetter and txId pair each record-image cell's
        // position with its record key. The counters keep each pair in the same order.
        Object[] bdGetter = new Object[rows * cols];
        int[] fileId = new int[rows * cols * 2];
        Object[] txGetter = new Object[rows * cols];
        String[] txId = new String[rows * cols * 2];
        for (int i = offsetX; i < offsetX + rows; i++) {
            // Modulo maps offsets past the end back to the start; with 6 columns, offsetY 5 and a
            // 3-wide page, the real columns are 5, 0 and 1.
            int curRealRow = i % rowCount;
            for (int j = offsetY; j < offsetY + cols; j++) {
                int curRealCol = j % colCount;

                int tCurRow = pageRow;
                int tCurCol = pageCol++;
                // Only cells without a sprite are queued, so cells already loaded by an earlier
                // page are reused as they are.
                if (cells2[curRealRow][curRealCol] != null && cells2[curRealRow][curRealCol].sprite == null) {
                    if (cells2[curRealRow][curRealCol].type == 1) {
                        bdGetter[imgCellSize++] = new int[]{curRealRow, curRealCol};
                        fileId[sprCount++] = cells2[curRealRow][curRealCol].slot;
                    } else if (cells2[curRealRow][curRealCol].type == 2) {
                        txGetter[txCellCount++] = new int[]{curRealRow, curRealCol};
                        // Record keys are the item id with the suffix _1, which readRecords looks
                        // up in the saved name list.
                        txId[txCount++] = cells2[curRealRow][curRealCol].itemId + "_1";
                    }
                }
                pageCells[tCurRow][tCurCol] = cells2[curRealRow][curRealCol];
            }
            pageCol = 0;
            pageRow++;
        }
        if (sprCount > 0) {
            int[] tmp = new int[sprCount];
            System.arraycopy(fileId, 0, tmp, 0, tmp.length);
            // One batch call loads all queued pack images, and results are matched to positions by
            // index, so imgs must come back in the order of tmp.
            AnimatedImage[] imgs = UiUtil.createSprites(tmp, "comm.pak");
            int count = 0;
            while (count < imgs.length) {
                int[] position = (int[]) bdGetter[count];
                cells2[position[0]][position[1]].sprite = imgs[count++]; // 表格填入sprite
                cells2[position[0]][position[1]].layoutCenter();
            }
        }


        if (txCount > 0) {
            String[] tmp = new String[txCount];
            System.arraycopy(txId, 0, tmp, 0, tmp.length);
            // Each result entry lines up with tmp, and a null entry means there is no data for
            // that key.
            byte[][] recordDatas = HomeScreen.readRecords(tmp);
            int count = 0;
            while (count < recordDatas.length) {
                int[] position = (int[]) txGetter[count];
                if (recordDatas[count] == null) {
                    // 沒有資料時用空白圖
                    cells2[position[0]][position[1]].sprite = new AnimatedImage(Image.createImage(27, 28));
                    cells2[position[0]][position[1]].layoutCenter();
                    count++;
                    continue;
                }
                try {
                    // count is advanced inside the argument list before createImage runs. A
                    // decoding failure therefore still moves on to the next record, and the catch
                    // only swaps in the blank 27 by 28 image.
                    cells2[position[0]][position[1]].sprite = new AnimatedImage(Image.createImage(
                                                                                                recordDatas[count], 0, recordDatas[count++].length));
                    cells2[position[0]][position[1]].layoutCenter();
                } catch (Exception e) {
                    cells2[position[0]][position[1]].sprite = new AnimatedImage(Image.createImage(27, 28));
                    cells2[position[0]][position[1]].layoutCenter();
                }
            }
        }
        return pageCells;
    }

    /**
     * 畫出項目，並在最上層再畫一次焦點格子
     */
    public void paintItems(Graphics g) {
        // The focused child is painted a second time after all items, so its raised bounce frame
        // and overlay are drawn above neighbouring cells.
        super.paintItems(g);
        Widget items = super.getFocusedChild();
        if (items != null)
            items.paint(g);
    }

    public void scrollLeft() {
        // Nothing scrolls when every column already fits in a page.
        if (colCount <= visibleRows) {
            return;
        }
        // Taken before the offset changes, this is the rightmost visible column, which leaves the
        // view after a left shift. With 6 columns and offsetY 0 on a 3-wide page it is column 2,
        // and the new offset is (0 + 6 - 1) % 6 = 5.
        int lastCol = (offsetY + visibleRows - 1) % colCount;
        this.offsetY = (this.offsetY + colCount - 1) % colCount;
        // The cursor is read before setCells replaces the page, so focus can be placed relative to
        // its old position.
        int curCol = this.getCursorX(), curRow = this.getCursorY();
        super.setCells(buildPage());

        // 選取焦點往左移
        int oldCol = findSelectableLeft(curCol, curRow);
        // When no selectable cell lies to the left, focus stays in the current column if it holds
        // a cell; otherwise it searches right so it does not rest on an empty slot.
        if (oldCol == -1) {
            if (super.getCells()[curRow][curCol] == null)
                oldCol = findSelectableRight(curCol, curRow);
            else
                oldCol = curCol;
        }
        super.selectCell(oldCol, curRow);
        // 釋放移出畫面那一列的圖片
        for (int i = (int) (this.offsetX); i < offsetX + Math.min(visibleCols, rowCount); i++) {
            if (this.cells2[i % rowCount][lastCol] != null) {
                this.cells2[i % rowCount][lastCol].clearSprite();
            }
        }
    }

    public void scrollRight() {
        if (colCount <= visibleRows) {
            return;
        }
        // The current leftmost column leaves the view when the offset moves right; with 6 columns,
        // offsetY 5 becomes 0 and column 5 is released.
        int lastCol = offsetY;
        this.offsetY = (this.offsetY + 1) % colCount;

        int curCol = this.getCursorX(), curRow = this.getCursorY();
        super.setCells(buildPage());

        // 選取焦點往右移
        int oldCol = findSelectableRight(curCol, curRow);
        // This mirrors scrollLeft: with nothing selectable to the right, focus stays put if the
        // slot holds a cell, or else searches left.
        if (oldCol == -1) {
            if (super.getCells()[curRow][curCol] == null)
                oldCol = findSelectableLeft(curCol, curRow);
            else
                oldCol = curCol;
        }
        super.selectCell(oldCol, curRow);
        // 釋放移出畫面那一列的圖片
        for (int i = (int) (this.offsetX); i < offsetX + Math.min(visibleCols, rowCount); i++) {
            if (this.cells2[i % rowCount][lastCol] != null) {
                this.cells2[i % rowCount][lastCol].clearSprite();
            }
        }
    }

    public boolean handleGameKey(int keyCode, int keyAction) {
        // The base board gets the key first. Only left and right actions it leaves unhandled
        // become horizontal page scrolling, and other keys are reported as not consumed.
        if (super.handleGameKey(keyCode, keyAction)) {
            return true;
        }
        switch (keyAction) {
            case 2: // GAME_LEFT:
                scrollLeft();
                return true;
            case 5: // GAME_RIGHT:
                scrollRight();
                return true;
            default:
                return false;
        }
    }

    public Widget[][] getCells2() {
        return cells2;
    }

    public void onHide() {
        super.onHide();
        // Only the page's cells lose their sprites; buildPage reloads them because it queues every
        // visible cell whose sprite is null.
        if (pageCells != null) {
            for (int i = 0; i < pageCells.length; i++) {
                if (pageCells[i] != null) {
                    for (int j = 0; j < pageCells[i].length; j++) {
                        if (pageCells[i][j] != null) {
                            pageCells[i][j].clearSprite();
                        }
                    }
                }
            }
        }
    }
}
