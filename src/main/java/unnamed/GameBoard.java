/*
 * Lays out a grid of widgets and moves a cursor across it. setCells measures each row, places
 * every cell inside the view and then puts the cursor on a cell. Key handling moves the cursor
 * through selectCell, which scrolls the new cell into view and reports the focus change. The
 * cursor position survives when setCells is called again. It is reset only if it no longer lands
 * on a cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 二維格子面板：格子以 [列][行] 排列，游標在非空的格子之間移動。
 * <p>
 * 用於主頁的功能表格（GridPanel）、我的地盤（MyHomeScreen）、服務中心（ServiceCenterScreen）與商城分類（ShopScreen）。
 * 方向鍵移到同一方向上下一個非空格子，到邊緣時回傳 false 交給呼叫者（GridPanel 據此翻頁）；確定鍵把游標下的格子當作命令分發。
 */
public class GameBoard extends ScrollableList {
	/**
	 * 所有格子，第一維為列，第二維為行，可有 null
	 */
	private Widget[][] cells;
	/**
	 * 游標所在的行
	 */
	private int cursorX;
	/**
	 * 游標所在的列
	 */
	private int cursorY;
	/**
	 * 列與列之間的間距，於 setCells 排版時使用
	 */
	public int rowGap;
	/**
	 * 畫在每個格子左邊的圖示，及其未選中／選中時的幀
	 */
	private AnimatedImage infoIcon;
	/**
	 * Entry 0 is drawn for an unselected cell and entry 1 for the selected one, so paintItems
	 * needs at least two entries.
	 */
	private int[] infoFrames;

	public GameBoard() {
	}

	/**
	 * 設定所有格子並重新排版：每行平分顯示區的寬度，格子在行內置中；各列依 rowGap 相隔，放得下時在顯示區內垂直置中。
	 * 
	 * @param cells
	 *            [列][行] 的格子
	 */
	public void setCells(Widget[][] cells) {
		this.cells = cells;
		if (cells == null) {
			return;
		}
		// cols is the length of the longest row. Each row's height is the height of its tallest
		// non-null cell. A null row has height 0.
		int cols = 0;
		int total = 0;
		int[] rowHeights = new int[cells.length];
		for (int r = 0; r < cells.length; r++) {
			if (cells[r] == null) {
				continue;
			}
			cols = Math.max(cols, cells[r].length);
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] != null) {
					rowHeights[r] = Math.max(rowHeights[r], cells[r][c].getHeight2());
				}
			}
			total += rowHeights[r];
		}
		if (cells.length > 1) {
			// A gap is counted between every pair of neighbouring rows, including null rows. For
			// example, rows 20, 30 and 20 high with rowGap 4 give a total of 78.
			total += rowGap * (cells.length - 1);
		}
		setContentLength(total);
		// Integer division can leave a remainder on the right. For example, a 176-pixel view with
		// 3 columns gives columns 58 pixels wide, with 2 pixels left over.
		int colWidth = cols > 0 ? getViewWidth() / cols : 0;
		// Content shorter than the view is centred: a 100-pixel view with 78 pixels of content
		// starts 11 pixels down. Taller content starts at the top of the view and is scrolled
		// through the content length.
		int y = getViewY() + Math.max(0, (getViewHeight() - total) / 2);
		for (int r = 0; r < cells.length; r++) {
			if (cells[r] != null) {
				for (int c = 0; c < cells[r].length; c++) {
					Widget cell = cells[r][c];
					if (cell != null) {
						// Each cell is centred within its column width and within its row's
						// height.
						cell.setPosition(getViewX() + c * colWidth + (colWidth - cell.getWidth2()) / 2,
								y + (rowHeights[r] - cell.getHeight2()) / 2);
					}
				}
			}
			y += rowHeights[r] + rowGap;
		}
		// 游標不在非空格子上時，移到第一個非空格子
		if (getFocusedChild() == null) {
			for (int r = 0; r < cells.length; r++) {
				int c = findSelectableRight(-1, r);
				if (c != -1) {
					selectCell(c, r);
					break;
				}
			}
		}
	}

	public Widget[][] getCells() {
		return cells;
	}

	/**
	 * 把游標移到指定格子，並捲動使其可見
	 * 
	 * @param col
	 *            行
	 * @param row
	 *            列
	 */
	public void selectCell(int col, int row) {
		// A target that is out of range or null leaves the cursor and the scroll position
		// unchanged.
		if (cells == null || row < 0 || row >= cells.length || cells[row] == null || col < 0
				|| col >= cells[row].length || cells[row][col] == null) {
			return;
		}
		Widget old = getFocusedChild();
		cursorX = col;
		cursorY = row;
		Widget cell = cells[row][col];
		// top is the cell's offset within the content. The view scrolls only as far as needed. For
		// example, with a view 100 high, scroll 0 and a cell 20 high at 90, the scroll becomes 10.
		int top = cell.getY() - getViewY();
		if (top < getScrollPos()) {
			setScrollPos(top);
		} else if (top + cell.getHeight2() > getScrollPos() + getViewHeight()) {
			setScrollPos(top + cell.getHeight2() - getViewHeight());
		}
		if (old != cell) {
			notifyFocusChange(old, cell);
		}
	}

	public int getCursorX() {
		return cursorX;
	}

	public int getCursorY() {
		return cursorY;
	}

	/**
	 * 取得游標下的格子
	 */
	public Widget getFocusedChild() {
		// The position can be in range and still return null when the cell there is empty.
		if (cells == null || cursorY < 0 || cursorY >= cells.length || cells[cursorY] == null || cursorX < 0
				|| cursorX >= cells[cursorY].length) {
			return null;
		}
		return cells[cursorY][cursorX];
	}

	/**
	 * 設定畫在格子左邊的圖示
	 * 
	 * @param icon
	 *            圖示
	 * @param frames
	 *            未選中與選中時的幀
	 */
	public void setInfo(AnimatedImage icon, int[] frames) {
		infoIcon = icon;
		infoFrames = frames;
	}

	/**
	 * 從指定格子往左找第一個非空格子
	 * 
	 * @return 行，找不到則為 -1
	 */
	public int findSelectableLeft(int col, int row) {
		if (cells == null || row < 0 || row >= cells.length || cells[row] == null) {
			return -1;
		}
		// Clamping lets a column past the end of a shorter row still reach that row's last cell.
		// For example, col 5 in a row of 3 starts the scan at column 2.
		for (int c = Math.min(col, cells[row].length) - 1; c >= 0; c--) {
			if (cells[row][c] != null) {
				return c;
			}
		}
		return -1;
	}

	/**
	 * 從指定格子往右找第一個非空格子
	 * 
	 * @return 行，找不到則為 -1
	 */
	public int findSelectableRight(int col, int row) {
		if (cells == null || row < 0 || row >= cells.length || cells[row] == null) {
			return -1;
		}
		for (int c = Math.max(col + 1, 0); c < cells[row].length; c++) {
			if (cells[row][c] != null) {
				return c;
			}
		}
		return -1;
	}

	public boolean handleGameKey(int keynum, int action) {
		if (cells == null) {
			return false;
		}
		// These are the MIDP Canvas game actions: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT and 8 FIRE.
		switch (action) {
		case 1:
			// Up and down keep the column and skip rows that have no cell in it. Returning false
			// at the edge lets the caller handle the key.
			for (int r = cursorY - 1; r >= 0; r--) {
				if (cells[r] != null && cursorX < cells[r].length && cells[r][cursorX] != null) {
					selectCell(cursorX, r);
					return true;
				}
			}
			return false;
		case 6:
			for (int r = cursorY + 1; r < cells.length; r++) {
				if (cells[r] != null && cursorX < cells[r].length && cells[r][cursorX] != null) {
					selectCell(cursorX, r);
					return true;
				}
			}
			return false;
		case 2: {
			int c = findSelectableLeft(cursorX, cursorY);
			if (c == -1) {
				return false;
			}
			selectCell(c, cursorY);
			return true;
		}
		case 5: {
			int c = findSelectableRight(cursorX, cursorY);
			if (c == -1) {
				return false;
			}
			selectCell(c, cursorY);
			return true;
		}
		case 8: {
			Widget cell = getFocusedChild();
			if (cell == null) {
				return false;
			}
			// The focused cell is the command, and this board is its source.
			dispatchCommand(cell, this);
			return true;
		}
		}
		return false;
	}

	/**
	 * 畫出所有格子，游標下的格子在面板有焦點時顯示為選中
	 */
	public void paintItems(Graphics graphics) {
		if (cells == null) {
			return;
		}
		Widget focused = getFocusedChild();
		for (int r = 0; r < cells.length; r++) {
			if (cells[r] == null) {
				continue;
			}
			for (int c = 0; c < cells[r].length; c++) {
				Widget cell = cells[r][c];
				if (cell == null) {
					continue;
				}
				// The focus flag of every cell is rewritten on every paint, so a cell looks
				// selected only while the board itself has focus.
				boolean selected = cell == focused && isFocused();
				cell.setFocused(selected);
				cell.paint(graphics);
				if (infoIcon != null && infoFrames != null) {
					infoIcon.setFrameValue(infoFrames[selected ? 1 : 0]);
					// The icon sits 1 pixel inside the cell's left edge and is centred vertically,
					// rounding up.
					infoIcon.setPosition(cell.getX() + 1, cell.getY() + (cell.getHeight2() - infoIcon.getHeight2() + 1) / 2);
					infoIcon.paint(graphics);
				}
			}
		}
	}
}
