/*
 * Lays out a widget as a titled panel: an optional content widget across the top, a padded inner
 * area below it, and a bar of two soft-key buttons along the bottom edge. Each geometry setter
 * funnels into setSize, which recomputes the inner rectangle from the content height, padding and
 * bar height, so any change to these must be followed by setSize. Painting draws the content
 * first, then the bar. Key handling maps the right and left soft keys to dispatchCommand on the
 * matching button.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CommandBar extends Widget {
    public Widget content;
    public Widget leftItem;
    public Widget rightItem;
    /**
     * These are computed once at class load from Widget.shared, so that shared instance must exist
     * before CommandBar is first used. titleHeight is the minimum height of a title button.
     */
    public static final int 	barHeight = Widget.shared.getPrimaryHeight() + 10, buttonWidth = Widget.shared.getPrimaryFont().stringWidth("按　鈕"), titleHeight = Widget.shared.getPrimaryHeight() + 4;
    /**
     * These are per-instance copies of the static sizes. A barHeightValue of 0 hides the bar, and
     * setButtons restores the defaults when buttons are added later.
     */
    public int barHeightValue = barHeight, leftMargin = 1, gap = 2, buttonSlot = buttonWidth;
    /**
     * A value of -1 stops paintBar from drawing the bar background.
     */
    private int barColor = 0;
    public static int defaultBarColor = -1;
    public int paddingX = 3, paddingY = 3;
    public int innerX, innerY, innerWidth, innerHeight;
    public boolean fireEnabled = true;
    private static int[] barColors;

    public CommandBar() {
        setSize(this.width, this.height);
        // The value -1 marks the shared default as unset, so it is filled in on the first
        // construction.
        if (defaultBarColor == -1)
            defaultBarColor = 0x03A8F1;
        barColor = defaultBarColor;
    }

    /**
     * Creates one shared array on first use, so every caller gets the same instance and sees
     * changes made through it.
     */
    public static int[] getBarColors() {
        if (barColors == null)
            barColors = new int[]{0x5CD6EF, 0xDBF7FD};
        return barColors;
    }

    public void setContent(Widget content) {
        this.content = content;
        if (this.content != null) {
            this.content.selectable = false;
        }
        setSize(this.width, this.height);
    }

    public void setButtonLabel(AnimatedImage buttonImage, String label) {
        setButton(buttonImage, label, 1);
    }

    /**
     * Replaces the content with a TextButton, or removes it when both image and label are null.
     * The button is at least titleHeight tall.
     */
    public void setButton(AnimatedImage image, String label, int align) {
        TextButton item = null;
        if (image != null || label != null) {
            item = new TextButton(image, RichTextLabel.stripMeta(label));
            item.setTextAlign(align);
            item.height = Math.max(image == null ? 0 : image.getHeight2(), titleHeight);
        }
        setContent(item);
    }

    /**
     * For example, a height of 200, content 24 tall, paddingY 3 and a 30-pixel bar give innerY 27
     * and innerHeight 200 - 27 - 3 - 30 = 140.
     */
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (content != null) {
            content.setBounds(0, 0, width - 0, content.getHeight2());
        }
        innerX = this.paddingX;
        innerY = getContentWidth() + paddingY;
        innerWidth = super.getWidth2() - (this.paddingX << 1);
        innerHeight = super.getHeight2() - innerY - paddingY - barHeightValue;
    }

    public void setPadding(int px, int py) {
        this.paddingX = px;
        this.paddingY = py;
        setSize(this.width, this.height);
    }

    public void setItemHeight(int h) {
        if (content != null) {
            content.height = h;
        }
        setSize(this.width, this.height);
    }

    public int getContentWidth() {
        if (this.content != null) {
            return this.content.getHeight2();
        }
        return 0;
    }

    public int getBarHeight() {
        return this.barHeightValue;
    }

    public void setBarColor(int color) {
        barColor = color;
    }

    public void setButtonSize(int buttonWidth, int barHeight) {
        this.buttonSlot = buttonWidth;
        this.barHeightValue = barHeight;
        setSize(this.width, this.height);
        setButtons(this.leftItem, this.rightItem);
    }

    /**
     * If the bar was hidden by a zero height, adding any button restores the static bar height and
     * button width before the buttons are sized.
     */
    public void setButtons(Widget left, Widget right) {
        this.leftItem = left;
        this.rightItem = right;
        if (this.barHeightValue == 0 && (left != null || right != null)) {
            this.barHeightValue = barHeight;
            this.buttonSlot = buttonWidth;
            setSize(this.width, this.height);
        }
        layoutButtons(left, right);
    }

    /**
     * Buttons fill the slot width and the bar height minus a gap above and below, so with the
     * default gap of 2 a 30-pixel bar gives 26-pixel buttons.
     */
    public void layoutButtons(Widget left, Widget right) {
        if (left != null)
            left.setSize(this.buttonSlot, this.barHeightValue - this.gap * 2);
        if (right != null) {
            right.setSize(this.buttonSlot, this.barHeightValue - this.gap * 2);
        }
    }

    public void paintContent(Graphics g) {
        super.paintContent(g);
        if (this.content != null) {
            this.content.paint(g);
        }
        paintBar(g);
    }

    public void paintBar(Graphics g) {
        if (barHeightValue > 0) {
            int w = getWidth2(), h = getHeight2();
            int dy;
            Widget left = leftItem;
            Widget right = rightItem;
            // When a popup is on top and is a CommandBar without its own bar, it lends its buttons
            // to this bar. Any other popup leaves this bar with no buttons.
            Widget root = getTopPopup();
            if (root != null) {
                if (root instanceof CommandBar) {
                    CommandBar n1 = (CommandBar) root;
                    if (n1 != null && n1.barHeightValue <= 0) {
                        left = n1.leftItem;
                        right = n1.rightItem;
                        this.layoutButtons(left, right);
                    }
                } else {
                    left = (right = null);
                }
            }
            int l = 0, t = height - barHeightValue, sw = width, sh = barHeightValue;
            if (barColor != -1) {
                g.setColor(barColor);
                g.fillRect(l, t, sw, sh - 1);
                g.setColor(0x1796C0);
                g.drawRoundRect(l, t, sw, sh - 1, 10, 10);
            }
            if (left != null) {
                // Centres the button vertically, rounding up: a 30-pixel bar and a 26-pixel button
                // give dy 2, so the button's top sits at h - 28.
                dy = (barHeightValue - left.getHeight2() + 1) / 2;
                left.setPosition(leftMargin, h - dy - left.getHeight2());
                left.paint(g);
            }
            if (right != null) {
                dy = (barHeightValue - right.getHeight2() + 1) / 2;
                right.setPosition(w - leftMargin - buttonSlot, h - dy - right.getHeight2());
                right.paint(g);
            }
        }
    }

    /**
     * A soft key whose button exists is consumed even when that button is not selectable. A right
     * soft key with no right button falls through to return false. When fireEnabled is set,
     * character 8 also fires the left button.
     */
    public boolean handleKey(int key, int ch) {
        if (super.handleKey(key, ch)) {
            return true;
        }
        if (ScreenHost.canvas.isRightSoftKey(key)) {
            if (this.rightItem != null) {
                if (this.rightItem.selectable) {
                    this.dispatchCommand(this.rightItem, this);
                }
                return true;
            }
        } else if ((ScreenHost.canvas.isLeftSoftKey(key) || this.fireEnabled && ch == 8) && this.leftItem != null) {
            if (this.leftItem.selectable) {
                this.dispatchCommand(this.leftItem, this);
            }
            return true;
        }
        return false;
    }
}
