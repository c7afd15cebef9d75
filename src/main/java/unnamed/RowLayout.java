/*
 * Flows a widget's children left to right into rows, wrapping when the next child would pass the
 * target's width. It aligns each child vertically within its row and then resizes the target to
 * fit. Row heights are found in a first pass and used in a second, and rowHeights holds them
 * between the two.
 */
package unnamed;

public class RowLayout {
    private Widget target;
    private int topPadding = 0;
    private int align = 2;
    private int[] rowHeights;

    public RowLayout(Widget target) {
        this.target = target;
    }

    /**
     * Clearing rowHeights forces the next layout to measure the rows again.
     */
    public void setAlign(int align) {
        this.align = align;
        this.rowHeights = null;
        this.layoutRows();
    }

    public static Widget arrange(Widget widget) {
        RowLayout layout = new RowLayout(widget);
        layout.setAlign(2);
        layout.layoutRows();
        return widget;
    }

    // The first pass records the height of each row, the second pass places the children.
    public void layoutRows() {
        int rowHeight;
        boolean mode = false;
        int lineHeight = 0;
        int x = 0;
        int y = this.topPadding;
        int heightIndex = 0;
        int targetWidth = this.target.getWidth2();
        this.target.getHeight2();
        int childCount = this.target.getChildCount();
        for (int index = 0; index < childCount; ++index) {
            Widget widget = this.target.getChild(index);
            if (widget == null) continue;
            // A null rowHeights on reaching a child means this is the measuring pass, and the
            // first child opens row 0.
            if (this.rowHeights == null) {
                lineHeight = widget.getHeight2();
                this.rowHeights = UiUtil.appendInt(this.rowHeights, widget.getHeight2());
                mode = true;
            }
            if (this.rowHeights != null && lineHeight == 0) {
                lineHeight = this.rowHeights[0];
            }
            if (x + widget.getWidth2() > targetWidth) {
                x = 0;
                if (mode) {
                    lineHeight = widget.getHeight2();
                    this.rowHeights = UiUtil.appendInt(this.rowHeights, lineHeight);
                } else {
                    // On the placing pass, a wrap moves y down by the finished row's height plus
                    // topPadding and takes the next measured height.
                    y += lineHeight + this.topPadding;
                    lineHeight = this.rowHeights[++heightIndex];
                }
            }
            if (mode) {
                if (lineHeight < widget.getHeight2()) {
                    lineHeight = widget.getHeight2();
                    this.rowHeights[this.rowHeights.length - 1] = lineHeight;
                }
            } else {
                rowHeight = 0;
                // Align 32 puts the child at the bottom of its row, 2 centres it, and any other
                // value keeps it at the top. For example, a centred 20-pixel child in a 30-pixel
                // row gets offset 5.
                if (this.align == 32) {
                    rowHeight = lineHeight - widget.getHeight2();
                } else if (this.align == 2) {
                    rowHeight = (lineHeight - widget.getHeight2()) / 2;
                }
                widget.setPosition(x, y + rowHeight);
            }
            x += widget.getWidth2();
        }
        // The measuring pass ends by running the placing pass once, and the placing pass resets
        // rowHeights so a later call measures again. With no children, the target's height becomes
        // twice topPadding.
        if (mode) {
            this.layoutRows();
        } else {
            this.target.setSize(targetWidth, y + lineHeight + this.topPadding);
            this.rowHeights = null;
        }
    }
}
