/*
 * Extends CommandBar to paint its children in a clipped, vertically scrolled view, with a bar or
 * arrow markers on the right. Subclasses call setContentLength after laying out children.
 * Scrolling is possible while content is longer than contentOffset, the inner height recorded at
 * setSize, or while the view is already scrolled. Keys 3 and 6 move a page at a time, and the up
 * and down game actions move by scrollStep. Children are painted only through paintItems under the
 * scroll translation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollableList extends CommandBar {
	private int viewX;
	private int viewY;
	private int scrollBarWidth = 6;
	private int contentOffset;
	private int contentLength;
	private int scrollPos;
	private int scrollStep = 20;
	public boolean scrollable = true;
	public boolean keyScrollEnabled = true;
	public boolean hidden;
	private int[] barColors2 = new int[] { 0xBBFF, 0x8FE9, 0xB9FF61, 0x2BA45F, 0x8FE9 };

	public ScrollableList() {
		paddingY = 2;
		paddingX = 5;
		setButtonSize(0, 0);
		setSize(width, height);
	}

	/**
	 * 內容顯示區的 x 座標
	 */
	public int getViewX() {
		return innerX;
	}

	/**
	 * 內容顯示區的 Y 座標
	 */
	public int getViewY() {
		return innerY;
	}

	/**
	 * 內容顯示區的寬度
	 */
	public int getViewWidth() {
		return innerWidth - getScrollBarOffset();
	}

	/**
	 * 內容顯示區的高度
	 */
	public int getViewHeight() {
		return innerHeight;
	}

	/**
	 * 設定面板大小
	 * 
	 * @param width
	 *            指定新的寬度
	 * @param height
	 *            指定新的高度
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// Places the bar at the right edge; for example, width 240 and bar 6 give 232.
		// contentOffset records innerHeight here, and canScroll and the bar compare it with
		// contentLength.
		viewX = width - scrollBarWidth - 2;
		viewY = innerY;
		contentOffset = innerHeight;
	}

	/**
	 * 設定捲動座標
	 * 
	 * @param pos
	 *            指定座標y
	 */
	public void setScrollPos(int pos) {
		// Negative positions become 0. There is no upper clamp here, so callers limit the top of
		// the range themselves.
		if (pos < 0) {
			pos = 0;
		}
		scrollPos = pos;
		onScrollChanged();
	}

	/**
	 * 取得捲動坐標
	 * 
	 * @return 指定捲動坐標 y
	 */
	public int getScrollPos() {
		return scrollPos;
	}

	/**
	 * 設定捲軸面板的寬度
	 * 
	 * @param width
	 *            捲軸面板的寬度
	 */
	public void setScrollBarWidth(int width) {
		scrollBarWidth = width;
	}

	/**
	 * 設定內容長度
	 * 
	 * @param length
	 *            指定內容長度
	 */
	public void setContentLength(int length) {
		contentLength = length;
	}

	/**
	 * 取得內容長度
	 * 
	 * @return 內容長度
	 */
	public int getContentLength() {
		return contentLength;
	}

	/**
	 * 取得捲軸面板偏移值
	 * 
	 * @return 捲軸面板的偏移值
	 */
	public int getScrollBarOffset() {
		// The offset is zero when nothing scrolls or the bar is hidden, so getViewWidth then uses
		// the full inner width.
		return canScroll() && !hidden ? scrollBarWidth : 0;
	}

	/**
	 * 取得捲軸面板的寬度
	 * 
	 * @return 捲軸面板的寬度
	 */
	public int getScrollBarWidth() {
		return scrollBarWidth;
	}

	/**
	 * 設定捲動的偏移值
	 * 
	 * @param step
	 *            指定新的捲動偏移值
	 */
	public void setScrollStep(int step) {
		scrollStep = step;
	}

	/**
	 * 取得捲動偏移值
	 * 
	 * @return 捲動偏移值
	 */
	public int getScrollStep() {
		return scrollStep;
	}

	public boolean handleKey(int keyNum, int action) {
		if (super.handleKey(keyNum, action)) {
			return true;
		}
		if (canScroll() && keyScrollEnabled) {
			// 數字鍵 3 向上翻頁，6 向下翻頁
			if (keyNum == 51) {
				// Moves up one view height, stopping at 0.
				int target = getScrollPos() - getViewHeight();
				if (target < 0) {
					target = 0;
				}
				setScrollPos(target);
				return true;
			}
			if (keyNum == 54) {
				// Moves down one view height. For example, content 300, view 200 and position 50
				// give 250, clamped to 100. Shorter content gives a negative target, which
				// setScrollPos turns into 0.
				int target = getScrollPos() + getViewHeight();
				if (target > getContentLength() - getViewHeight()) {
					target = getContentLength() - getViewHeight();
				}
				setScrollPos(target);
				return true;
			}
		}
		// 若還是沒有反應
		return handleGameKey(keyNum, action);
	}

	public boolean handleGameKey(int keynum, int action) {
		boolean handled = false;
		switch (action) {
		// Actions 1 and 6 match the MIDP Canvas UP and DOWN game actions.
		case 1:
			if (canScroll() && scrollPos > 0) {
				int target = scrollPos - scrollStep;
				if (target < 0) {
					target = 0;
				}
				setScrollPos(target);
				handled = true;
			}
			break;
		case 6:
			// 向下捲動
			if (canScroll() && scrollPos + getViewHeight() < contentLength) {
				int target = scrollPos + scrollStep;
				if (target + getViewHeight() > contentLength) {
					target = contentLength - getViewHeight();
				}
				setScrollPos(target);
				handled = true;
			}
			break;
		}
		return handled;
	}

	public void onScrollChanged() {
	}

	/**
	 * 判斷內容長度是否超過捲軸面板
	 * 
	 * @return 如果越過捲軸面板長度則為 true，反之未越過則為 false
	 */
	public boolean canScroll() {
		// Stays true while scrolled, even if the content no longer exceeds the recorded view
		// height.
		return scrollPos > 0 || contentOffset < contentLength;
	}

	/**
	 * 判斷捲軸面板是否可以向上捲動
	 * 
	 * @return 如果為可向上捲動，則為 true，反之為 false
	 */
	public boolean canScrollUp() {
		return scrollPos > 0;
	}

	/**
	 * 判斷捲軸是否可以向下捲動
	 * 
	 * @return 如果為可以向下捲動，則為 true，反之為 false
	 */
	public boolean canScrollDown() {
		return scrollPos + contentOffset < contentLength;
	}

	public void paintContent(Graphics graphics) {
		super.paintContent(graphics);
		// 是否需要捲動
		boolean canScroll = canScroll();
		int offset = scrollPos;
		// 取目前畫面剪下
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Clips to the view, with 4 px of extra width, and shifts up by scrollPos, so children
		// keep content coordinates. The shift and the clip are undone before the bar is drawn
		// unscrolled.
		if (canScroll) {
			graphics.clipRect(getViewX(), getViewY(), getViewWidth() + 4, getViewHeight());
			graphics.translate(0, -offset);
		}
		paintItems(graphics);
		// 重新存取繪製區
		if (canScroll) {
			graphics.translate(0, offset);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		paintScrollBar(graphics);
	}

	/**
	 * 畫出捲軸面板
	 * 
	 * @param graphics
	 *            繪圖物件 Graphics
	 */
	public void paintScrollBar(Graphics graphics) {
		if (canScroll() && !hidden) {
			if (scrollBarWidth > 0) {
				UiUtil.drawProgressBar(graphics, viewX, this.viewY, scrollBarWidth, contentOffset, scrollPos,
						contentLength, barColors2);
			} else {
				int centerX = width / 2;
				// 三角形的線數
				int steps = 4;
				graphics.setColor(0x02B0FD);
				if (scrollPos > 0) {
					// 繪製上面的三角形按鈕
					for (int j = 0; j < steps; j++) {
						graphics.drawLine(centerX - j, j + 2, centerX + j, j + 2);
					}
				}
				if (scrollPos + contentOffset < contentLength) {
					// 繪製下方三角形按鈕
					for (int j = 0; j < steps; j++) {
						graphics.drawLine(centerX - j, height - j - 3, centerX + j, height - j - 3);
					}
				}
			}
		}
	}

	public void paintItems(Graphics graphics) {
		for (int i = 0; i < getChildCount(); i++) {
			paintItem(graphics, getChild(i));
		}
	}

	public void paintItem(Graphics graphics, Widget item) {
		item.paint(graphics);
	}

	/**
	 * Left empty and final, so children are painted only by paintItems inside paintContent.
	 */
	public final void paintChildren(Graphics graphics) {
	}
}
