/*
 * Shows a shop item popup over a parent Component: a row of item slot images with a four-corner
 * cursor, then price, a chooser for the usable object, and word-wrapped description text, all
 * inside a clipped area that scrolls vertically. setItems stores parallel per-slot arrays and
 * works out the slot layout. render recomputes the layout metrics and rebuilds focusOrder every
 * frame, and handleKey uses that order to move focus between the slot row, the usable-object
 * chooser and the scrolling text. The confirm button passes the selected ids and price to the
 * GameRoom listener, and any button then closes the popup. setItems must run before render and
 * handleKey, which index its arrays by selectedIndex. focusOrder exists only after the first
 * render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店物品浮窗面板
 */
public class ShopItemPanel extends CommandBar {
    
    /**
     * The title picks index 0 when tabIndex is 1 and index 1 for every other tab value.
     */
    private static final String[] categoryNames = {
        "\u6574\u76c5\u9053\u5177", "\u904a\u6232\u9053\u5177"
    };
    
    /**
     * Font height plus 2 pixels. All vertical layout and each scroll step move by this one row
     * unit.
     */
    private int rowHeight;
    private int scrollBarX;
    private int listTop;
    private int scrollOffset;
    private int contentHeight;
    /**
     * Width of the scroll bar strip at the right edge. scrollBarX is the panel width minus this
     * value.
     */
    private int rightMargin = 4;
    /**
     * Height of the clipped list area. It is always a whole number of rows.
     */
    private int viewHeight;
    private int visibleRows;
    private int totalRows;
    
    /**
     * Only used to choose the title string in render.
     */
    private int tabIndex;
    private int selectedIndex;
    /**
     * Focus areas: 0 is the slot row, 1 is the usable-object chooser, 2 is the scrolling text.
     */
    private int focusArea;
    /**
     * How many slots fit across the panel. It is set in setItems.
     */
    private int visibleSlots;
    private int itemCount;
    /**
     * X of the first slot drawn, chosen so the drawn slots are centred.
     */
    private int slotsStartX;
    /**
     * Index of the first slot drawn when paged is true. Only updateScroll changes it.
     */
    private int scrollIndex;
    /**
     * Running y position while render lays out the rows top to bottom.
     */
    private int cursorY;
    
    private AnimatedImage leftArrow;
    private AnimatedImage rightArrow;
    private AnimatedImage pageLeftArrow;
    private AnimatedImage pageRightArrow;
    
    private int[] focusOrder;
    /**
     * itemIds, itemPrices, usableItemNames, usableItemIds, descriptionLines and selectedSubIndex
     * are parallel to itemSlots and are indexed by selectedIndex.
     */
    private int[] itemIds;
    private int[] itemPrices;
    private int[] extraCounts;
    private AnimatedImage[] itemSlots;
    /**
     * For each slot, the names of the objects that can be used with it. selectedSubIndex chooses
     * one of them.
     */
    private String[][] usableItemNames;
    private int[][] usableItemIds;
    /**
     * The description of each slot after wrapping to the panel width, one string per drawn row.
     */
    private String[][] descriptionLines;
    
    /**
     * Appended after the price number in the price row.
     */
    public String currencyUnit = "\u86d9\u5e63";
    
    /**
     * Rows the slot image covers beyond the first one. render skips them before drawing the price.
     */
    private int extraRows;
    /**
     * The chosen usable-object index for each slot. A slot keeps its own choice when the selection
     * moves away and comes back.
     */
    private int[] selectedSubIndex;
    /**
     * Scroll distance, zero or negative. It is added to cursorY so the content moves up inside the
     * clip.
     */
    private int scrollPixels;
    private boolean paged;
    private boolean needsScroll;
    
    /**
     * Four corner sprites, each in two looks. Column 0 is used while the slot row has focus and
     * column 1 otherwise.
     */
    private AnimatedImage[][] cursorSprites;
    private GameRoom listener;
    private TextButton confirmButton = new TextButton(null, "\u78ba\u5b9a");
    public Widget parentMenu;
    /**
     * Number of DOWN scroll steps not yet undone. UP first uses these to scroll back before it
     * moves focus to an earlier area.
     */
    private int holdFrames = 0;
    
    public ShopItemPanel() {
        // Image 20 is cut as a 4-by-2 grid. Frames 0 to 3 give the first look of corners 0 to 3,
        // and frames 4 to 7 give the second look.
        this.cursorSprites = new AnimatedImage[4][2];
        Image cursorImage = UiUtil.createImages(new int[]{20}, "comm.pak")[0];
        
        for (int i = 0; i < this.cursorSprites.length; i++) {
            this.cursorSprites[i][0] = new AnimatedImage();
            this.cursorSprites[i][0].setImageGrid(cursorImage, 4, 2);
            this.cursorSprites[i][0].setFrameValue(i);
            
            this.cursorSprites[i][1] = new AnimatedImage();
            this.cursorSprites[i][1].setImageGrid(cursorImage, 4, 2);
            this.cursorSprites[i][1].setFrameValue(4 + i);
        }
        
        // Must match the row spacing that render and handleKey use for scroll steps.
        this.rowHeight = Theme.getPrimaryHeight() + 2;
    }
    
    public void attachTo(Widget parent) {
        // Keeps the parent so closeToParent can remove this popup later.
        this.parentMenu = parent;
        parent.addPopup(this);
    }
    
    public void closeToParent() {
        if (this.parentMenu != null) {
            this.parentMenu.removePopup(this);
        }
    }
    
    /**
     * 设置物品数据
     */
    public void setItems(int tab, AnimatedImage[] slots, int[] ids, int[] prices, 
            int[] counts, String[][] usableNames, int[][] usableIds, String[] descriptions) {
        
        // Stores the caller's arrays without copying. Later changes the caller makes to them show
        // up in the panel.
        this.tabIndex = tab;
        this.itemSlots = slots;
        this.itemIds = ids;
        this.itemPrices = prices;
        this.extraCounts = counts;
        this.usableItemNames = usableNames;
        this.usableItemIds = usableIds;
        
        // Each description is wrapped to the panel width minus 8, leaving 4 pixels on each side. A
        // null entry becomes an empty string. When descriptions is null the previous
        // descriptionLines are kept, and render reads them.
        if (descriptions != null) {
            this.descriptionLines = new String[descriptions.length][];
            for (int i = 0; i < descriptions.length; i++) {
                String desc = descriptions[i];
                this.descriptionLines[i] = UiUtil.wrapTextWidth(
                    desc == null ? "" : desc, Theme.getPrimaryFont(), this.getWidth2() - 8, false);
            }
        }
        
        if (slots != null && slots.length > 0) {
            // Reserves 32 pixels for margins and page arrows, and each slot takes its width plus a
            // 4 pixel gap. Example: width 240 and 36-pixel slots give (240 - 32) / 40 = 5 visible
            // slots.
            this.visibleSlots = (this.getWidth2() - 8 - 4 - 20) / (slots[0].getWidth2() + 4);
            this.scrollIndex = 0;
            
            if (this.visibleSlots < slots.length) {
                // Paging is switched on here and off when all slots fit. The first slot is then
                // placed so that visibleSlots slots are centred on the panel.
                this.paged = true;
                this.slotsStartX = (this.width - (this.visibleSlots * (slots[0].getWidth2() + 4) + 4)) / 2;
            } else {
                // All slots fit, so the whole row is centred. Example: width 240 and three
                // 36-pixel slots give (240 - 120 + 4) / 2 = 62.
                this.paged = false;
                this.slotsStartX = (this.getWidth2() - slots.length * (slots[0].getWidth2() + 4) + 4) / 2;
            }
            
            this.itemCount = slots.length;
            // Rounds the slot height plus one row up to whole rows, then subtracts one. Example: a
            // 36-pixel slot and 16-pixel rows give (36 + 16 - 1) / 16 - 1 = 2 extra rows.
            this.extraRows = (slots[0].getHeight2() + Theme.getPrimaryHeight() + 2 - 1) / (Theme.getPrimaryHeight() + 2) - 1;
        }
        
        // A new item set always starts on the first slot with the slot row focused.
        this.selectedIndex = 0;
        this.focusArea = 0;
        this.scrollPixels = 0;
        this.holdFrames = 0;
        // Every slot's usable-object choice starts at index 0.
        this.selectedSubIndex = new int[slots.length];
        this.setButtons(this.confirmButton, this.getBackButton());
    }
    
    private void buildFocusOrder() {
        // The slot row is always focusable. The chooser is added only when the selected slot has
        // more than one usable name, and the text area only when the content is taller than the
        // view. With both, DOWN walks {0, 1, 2}.
        int[] order = {0};
        
        if (this.usableItemNames != null && this.usableItemNames.length > 0 
                && this.usableItemNames[this.selectedIndex] != null
                && this.usableItemNames[this.selectedIndex].length > 1) {
            order = UiUtil.appendInt(order, 1);
        }
        
        if (this.needsScroll) {
            order = UiUtil.appendInt(order, 2);
        }
        
        this.focusOrder = order;
    }
    
    public void setListener(GameRoom listener) {
        this.listener = listener;
    }
    
    public boolean handleKey(int action, int key) {
        // The command bar gets the key first, so its buttons take priority over panel navigation.
        if (super.handleKey(action, key)) {
            return true;
        }
        
        switch (key) {
            case 1: // UP
                // While DOWN scroll steps remain and the text area has focus, each UP scrolls back
                // one row. The value is clamped so it never goes above 0.
                if (this.holdFrames > 0 && this.focusArea == 2) {
                    this.scrollPixels += Theme.getPrimaryHeight() + 2;
                    this.holdFrames--;
                    if (this.scrollPixels > 0) {
                        this.scrollPixels = 0;
                    }
                }
                // Focus moves to the previous entry of focusOrder only once every scroll step has
                // been undone. Example: after two DOWN steps inside area 2, the first two UP
                // presses scroll and the third moves focus.
                if (this.holdFrames == 0) {
                    int idx = UiUtil.indexOfInt(this.focusArea, this.focusOrder);
                    if (idx != -1 && idx - 1 >= 0) {
                        this.focusArea = this.focusOrder[idx - 1];
                    }
                }
                return true;
                
            case 2: // LEFT
                if (this.focusArea == 0) {
                    // Wraps around: with 5 slots, LEFT from slot 0 goes to slot 4. itemCount must
                    // be positive, because the modulo throws ArithmeticException when it is 0.
                    this.selectedIndex = (this.selectedIndex + this.itemCount - 1) % this.itemCount;
                    this.updateScroll();
                } else if (this.focusArea == 1) {
                    // Cycles the current slot's usable-object choice backwards with the same
                    // wrap-around rule.
                    this.selectedSubIndex[this.selectedIndex] = 
                        (this.selectedSubIndex[this.selectedIndex] + this.usableItemNames[this.selectedIndex].length - 1) 
                        % this.usableItemNames[this.selectedIndex].length;
                }
                return true;
                
            case 5: // RIGHT
                if (this.focusArea == 0) {
                    // Wraps from the last slot back to 0. updateScroll then resets the page
                    // window.
                    this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
                    this.updateScroll();
                } else if (this.focusArea == 1) {
                    // Cycles the current slot's usable-object choice forwards.
                    this.selectedSubIndex[this.selectedIndex] = 
                        (this.selectedSubIndex[this.selectedIndex] + 1) 
                        % this.usableItemNames[this.selectedIndex].length;
                }
                return true;
                
            case 6: { // DOWN
                // Moves to the next entry of focusOrder and stops at the last one.
                int idx = UiUtil.indexOfInt(this.focusArea, this.focusOrder);
                if (idx != -1 && idx + 1 <= this.focusOrder.length - 1) {
                    this.focusArea = this.focusOrder[idx + 1];
                }
                // Scrolls one row while the bottom of the view is above the end of the content.
                // Example: view 160, content 200, row 16. The checks 160, 176 and 192 are all
                // below 200 and scroll, but 208 is not, so at most three steps are taken and
                // holdFrames reaches 3.
                if (this.focusArea == 2 && this.viewHeight - this.scrollPixels < this.contentHeight) {
                    this.scrollPixels += -(Theme.getPrimaryHeight() + 2);
                    this.holdFrames++;
                }
                return true;
            }
                
            default:
                return false;
        }
    }
    
    private void updateScroll() {
        // Moving right past the last visible slot shifts the window so the selection is the
        // rightmost slot. Example: 5 visible slots and selection 6 give scrollIndex 2, which shows
        // slots 2 to 6. Wrapping to slot 0 brings the window back to the start.
        if (this.selectedIndex > this.visibleSlots - 1) {
            this.scrollIndex = this.selectedIndex - (this.visibleSlots - 1);
        } else if (this.selectedIndex == 0) {
            this.scrollIndex = 0;
        }
    }
    
    public boolean onAction(Object button, Widget source) {
        // Only the confirm button sends. The third value is -1 when no usable ids were given, and
        // otherwise it is the id of the chosen usable object.
        if (button == this.confirmButton && this.listener != null) {
            this.listener.onItemChosen(
                this.itemIds[this.selectedIndex],
                this.itemPrices[this.selectedIndex],
                this.usableItemIds != null ? this.usableItemIds[this.selectedIndex][this.selectedSubIndex[this.selectedIndex]] : -1
            );
        }
        
        // Every button, including back, closes the popup.
        this.closeToParent();
        return true;
    }
    
    public void render(Graphics g) {
        // Nothing is drawn until setItems has supplied the slots.
        if (this.itemSlots == null) return;
        
        final int COLOR_TEXT = 0xFFFFFF;
        final int COLOR_LINE = 0xCCCCCC;
        
        // 背景
        UiUtil.fillColorRect(g, 0, 0, this.getWidth2(), this.getHeight2(), 0xBA000000);
        
        // 计算布局
        this.cursorY = 4;
        // These metrics are recomputed every frame, so they follow the current panel size and the
        // selected slot's text length.
        this.scrollBarX = this.getWidth2() - this.rightMargin;
        // The list starts below the title row, 2 pixels lower.
        this.listTop = this.cursorY + this.rowHeight + 2;
        // Whole rows that fit between the list top and the command bar. Example: height 300, bar
        // 30, list top 22 and rows of 16 give 15 rows, so viewHeight is 240.
        this.visibleRows = (this.getHeight2() - this.getBarHeight() - this.listTop) / this.rowHeight;
        this.viewHeight = this.visibleRows * this.rowHeight;
        // The row count changes with the selected slot. Example: 2 extra rows, 4 description
        // lines, and both extraCounts and usableItemNames present give 2 + 3 + 4 + 1 + 1 = 11
        // rows, which is 176 pixels.
        this.totalRows = this.extraRows + 2 + 1 
            + this.descriptionLines[this.selectedIndex].length 
            + (this.extraCounts != null && this.extraCounts.length > 0 ? 1 : 0)
            + (this.usableItemNames != null && this.usableItemNames.length > 0 ? 1 : 0);
        this.contentHeight = this.totalRows * this.rowHeight;
        // The scroll bar needs a positive offset, so the sign of scrollPixels is flipped.
        this.scrollOffset = -this.scrollPixels;
        this.needsScroll = this.contentHeight > this.viewHeight;
        // Rebuilt after needsScroll is updated, so DOWN can reach the text area only when there is
        // something to scroll.
        this.buildFocusOrder();
        
        // 绘制标题
        g.setColor(COLOR_TEXT);
        String category = (this.tabIndex == 1) ? categoryNames[0] : categoryNames[1];
        g.drawString(category, this.getWidth2() / 2, this.cursorY, Graphics.HCENTER | Graphics.TOP);
        // The title stays outside the scrolled region. Only rows after this point get scrollPixels
        // added.
        this.cursorY += this.rowHeight;
        
        // 分隔线
        g.setColor(COLOR_LINE);
        // Separator under the title.
        g.drawLine(0, this.cursorY, this.getWidth2(), this.cursorY);
        
        // 设置裁剪
        g.setClip(0, this.listTop, this.getWidth2(), this.viewHeight);
        // Applies the scroll to everything below the title, and the clip set just above hides what
        // moves past the list top.
        this.cursorY += this.scrollPixels;
        this.cursorY += this.rowHeight;
        
        // 绘制物品格子
        int startIdx = 0;
        int endIdx = this.itemSlots.length;
        
        if (this.paged) {
            // When paged, only slots from scrollIndex up to scrollIndex plus visibleSlots are
            // painted.
            startIdx = this.scrollIndex;
            endIdx = startIdx + this.visibleSlots;
        }
        
        for (int i = 0; i < this.itemSlots.length; i++) {
            // Every slot gets a position, including hidden ones, because the cursor reads the
            // selected slot's position. X is relative to startIdx, so slots left of the window get
            // negative x values.
            this.itemSlots[i].setPosition(
                this.slotsStartX + (i - startIdx) * (this.itemSlots[i].getWidth2() + 4), 
                this.cursorY - this.rowHeight / 2
            );
            
            // Only slots inside the window are painted.
            if (i >= startIdx && i < endIdx) {
                this.itemSlots[i].paint(g);
            }
        }
        
        // 绘制光标精灵
        if (this.cursorSprites != null) {
            for (int i = 0; i < this.cursorSprites.length; i++) {
                // Chooses the focused look while the slot row has focus and the unfocused look
                // otherwise.
                AnimatedImage cursor = this.cursorSprites[i][this.focusArea == 0 ? 0 : 1];
                
                // Each corner sprite is centred on the matching corner of the selected slot: 0
                // top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                if (i == 0) { // TOP_LEFT
                    cursor.setPosition(
                        this.itemSlots[this.selectedIndex].getX() - this.cursorSprites[i][this.focusArea == 0 ? 0 : 1].getWidth2() / 2,
                        this.itemSlots[this.selectedIndex].getY() - this.cursorSprites[i][this.focusArea == 0 ? 0 : 1].getHeight2() / 2
                    );
                } else if (i == 2) { // BOTTOM_LEFT
                    cursor.setPosition(
                        this.itemSlots[this.selectedIndex].getX() - cursor.getWidth2() / 2,
                        this.itemSlots[this.selectedIndex].getY() + this.itemSlots[this.selectedIndex].getHeight2() - cursor.getHeight2() / 2
                    );
                } else if (i == 3) { // BOTTOM_RIGHT
                    cursor.setPosition(
                        this.itemSlots[this.selectedIndex].getX() + this.itemSlots[this.selectedIndex].getWidth2() - cursor.getWidth2() / 2,
                        this.itemSlots[this.selectedIndex].getY() + this.itemSlots[this.selectedIndex].getHeight2() - cursor.getHeight2() / 2
                    );
                } else if (i == 1) { // TOP_RIGHT
                    cursor.setPosition(
                        this.itemSlots[this.selectedIndex].getX() + this.itemSlots[this.selectedIndex].getWidth2() - cursor.getWidth2() / 2,
                        this.itemSlots[this.selectedIndex].getY() - cursor.getHeight2() / 2
                    );
                }
                
                cursor.paint(g);
            }
            
            // 分页箭头
            if (this.paged) {
                // The page arrows are created on first use. Both share image 21, cut into 2
                // frames.
                if (this.pageLeftArrow == null || this.pageRightArrow == null) {
                    Image arrow = UiUtil.createImages(new int[]{21}, "comm.pak")[0];
                    this.pageLeftArrow = new AnimatedImage();
                    this.pageLeftArrow.setImageFrames(arrow, 2);
                    this.pageRightArrow = new AnimatedImage();
                    this.pageRightArrow.setImageFrames(arrow, 2);
                }
                
                // Frame 0 while the slot row has focus and frame 1 otherwise. The right arrow
                // differs only by the added 0x20000 bit.
                this.pageLeftArrow.setFrameValue(this.focusArea == 0 ? 0 : 1);
                this.pageRightArrow.setFrameValue(0x20000 | (this.focusArea == 0 ? 0 : 1));
                // The arrows are centred vertically on the selected slot and placed 4 pixels in
                // from each side edge.
                int arrowY = this.itemSlots[this.selectedIndex].getY() 
                    + (this.itemSlots[this.selectedIndex].getHeight2() - this.pageLeftArrow.getHeight2()) / 2;
                
                this.pageLeftArrow.setPosition(4, arrowY);
                this.pageRightArrow.setPosition(this.width - this.pageRightArrow.getWidth2() - 4, arrowY);
                this.pageLeftArrow.paint(g);
                this.pageRightArrow.paint(g);
            }
            
            // Moves past the extra rows the slot image covers.
            this.cursorY += this.extraRows * this.rowHeight;
        }
        
        this.cursorY += this.rowHeight;
        g.setColor(COLOR_LINE);
        // The separator is drawn a quarter row above the next text row.
        g.drawLine(0, this.cursorY - this.rowHeight / 4, this.getWidth2(), this.cursorY - this.rowHeight / 4);
        
        // 价格
        if (this.itemPrices[this.selectedIndex] > 0) {
            // The price row appears only for a positive price, so a zero price takes no row.
            g.setColor(COLOR_TEXT);
            g.drawString("\u50f9\u683c\uff1a" + this.itemPrices[this.selectedIndex] + this.currencyUnit, 4, this.cursorY, Graphics.TOP | Graphics.LEFT);
            this.cursorY += this.rowHeight;
        }
        
        // 可用物件
        g.setColor(0xFFFFFF);
        // With one usable name, the name is appended to the label. With several, an arrow chooser
        // is drawn after the label, and its arrows use frame 0 while area 1 has focus.
        if (this.usableItemNames != null && this.usableItemNames[this.selectedIndex] != null 
                && this.usableItemNames[this.selectedIndex].length > 0) {
            
            String prefix = "\u4f7f\u7528\u7269\u4ef6\uff1a";
            if (this.usableItemNames[this.selectedIndex].length == 1) {
                prefix += this.usableItemNames[this.selectedIndex][this.selectedSubIndex[this.selectedIndex]];
            }
            
            g.drawString(prefix, 4, this.cursorY, Graphics.TOP | Graphics.LEFT);
            
            if (this.usableItemNames[this.selectedIndex].length > 1) {
                // The chooser arrows are created on first use from the same arrow image as the
                // page arrows.
                if (this.leftArrow == null || this.rightArrow == null) {
                    Image arrow = UiUtil.createImages(new int[]{21}, "comm.pak")[0];
                    this.leftArrow = new AnimatedImage();
                    this.leftArrow.setImageFrames(arrow, 2);
                    this.rightArrow = new AnimatedImage();
                    this.rightArrow.setImageFrames(arrow, 2);
                }
                
                this.leftArrow.setFrameValue(this.focusArea == 1 ? 0 : 1);
                this.rightArrow.setFrameValue(0x20000 | (this.focusArea == 1 ? 0 : 1));
                
                // The chooser starts right after the label's pixel width and is 10 pixels wider
                // than the chosen name.
                UiUtil.drawArrowLabel(g, this.leftArrow, this.rightArrow, 
                    this.usableItemNames[this.selectedIndex][this.selectedSubIndex[this.selectedIndex]],
                    4 + UiUtil.stringWidth(prefix, Theme.getPrimaryFont()),
                    this.cursorY,
                    UiUtil.stringWidth(this.usableItemNames[this.selectedIndex][this.selectedSubIndex[this.selectedIndex]], Theme.getPrimaryFont()) + 10,
                    4, Theme.getPrimaryFont(), 8);
            }
            
            this.cursorY += this.rowHeight;
        }
        
        // 描述
        g.setColor(COLOR_TEXT);
        // Draws one row per wrapped description line. The scroll bar is then drawn from
        // scrollOffset, viewHeight and contentHeight, and the clip is widened back to the whole
        // canvas so later drawing is not cut off.
        for (int i = 0; i < this.descriptionLines[this.selectedIndex].length; i++) {
            g.drawString(this.descriptionLines[this.selectedIndex][i], 4, this.cursorY, Graphics.TOP | Graphics.LEFT);
            this.cursorY += this.rowHeight;
        }
        
        // 绘制滚动条
        UiUtil.drawProgressBar(g, this.scrollBarX, this.listTop, this.rightMargin, 
            this.viewHeight, this.scrollOffset, this.contentHeight, 
            new int[]{14740727, 11849704, 12640767, 6983353, 6983353});
        
        // 恢复裁剪
        g.setClip(0, 0, ScreenHost.canvas.getWidth(), ScreenHost.canvas.getHeight());
    }

    // 框架經 dispatchCommand 分發按鈕命令，交給 onAction 處理
    public boolean dispatchCommand(Object command, Widget source) {
        return onAction(command, source);
    }

    // 框架經 paintContent 繪製，先由 render 畫出面板內容，再畫按鈕列
    public void paintContent(Graphics g) {
        render(g);
        paintBar(g);
    }
}
