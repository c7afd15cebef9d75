/*
 * Builds a centered modal dialog on top of CommandBar from ten sprites in gameComm.pak, sizing it
 * around a content widget and shrinking that content when the whole dialog would be taller than
 * the canvas. The constructor fixes the order: sprites load first, then setBounds places them,
 * then the message, frame panel and footer buttons are laid out against those positions. showPanel
 * attaches the dialog as a popup of another widget and hidePanel detaches it. An optional
 * countdown, advanced in deactivate once per second, draws its digits in the footer and fires the
 * right button when it runs out. dispatchCommand passes the first command to the stored callback
 * and then drops it, so that callback fires at most once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog extends CommandBar {
    private Widget activePanel;
    private Widget callback;
    private Widget contentPanel;
    private AnimatedImage background;
    private AnimatedImage footer;
    private AnimatedImage corner;
    public AnimatedImage leftButton;
    public AnimatedImage noButton;
    public AnimatedImage rightButton;
    public AnimatedImage frame;
    public AnimatedImage spacer;
    public AnimatedImage icon;
    public AnimatedImage cursor;
    private Image progressIcon;
    private long countdown = -1L;
    private long lastTickTime;

    public Dialog(String message, Widget content, Widget callback) {
        if(this.background == null) {
            // The ids map in order onto the ten fields below, so adding or reordering an id shifts
            // every sprite after it.
            AnimatedImage[] sprites = UiUtil.createSprites(new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 14}, "gameComm.pak");
            int index = 0;
            this.background = sprites[index++];
            this.footer = sprites[index++];
            this.corner = sprites[index++];
            this.leftButton = sprites[index++];
            this.noButton = sprites[index++];
            this.rightButton = sprites[index++];
            this.frame = sprites[index++];
            this.spacer = sprites[index++];
            this.icon = sprites[index++];
            this.cursor = sprites[index++];
        }

        int width = this.background.getWidth2();
        // Height is background plus content plus footer plus 6. For example 40 + 100 + 30 + 6 =
        // 176 on a 160-pixel canvas gives an overflow of 16, so the content is cut to 84 high and
        // the dialog to 160.
        int height = this.background.getHeight2() + content.getHeight2() + this.footer.getHeight2() + 6;
        int overflow = height - ScreenHost.canvas.getHeight();
        if(overflow > 0) {
            content.setSize(content.getWidth2(), content.getHeight2() - overflow);
            height -= overflow;
        }

        // Centers on the canvas: a 200-wide dialog on a 240-wide canvas gets x = 20.
        this.setBounds((ScreenHost.canvas.getWidth() - width) / 2, (ScreenHost.canvas.getHeight() - height) / 2, width, height);
        this.callback = callback;
        this.setMessage(message);
        this.buildFrame(content);
        this.setButtons(this.leftButton, this.rightButton);
    }

    /**
     * Stores the size directly, without moving the background, footer and corner sprites as
     * setBounds does.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Coordinates are relative to the dialog: the background sits at the top, the footer is flush
     * with the bottom edge, and the corner sits 5 pixels left of the background, just below it.
     */
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        this.background.setPosition(0, 0);
        this.footer.setPosition(0, h - this.footer.getHeight2());
        this.corner.setPosition(this.background.getX() - 5, this.background.getY() + this.background.getHeight2());
    }

    public void setMessage(String message) {
        if(message != null) {
            if(message.equals("BAOXIANG")) {
                this.setContent(UiUtil.createSprites(new int[]{15}, "gameComm.pak")[0]);
            } else if(message.equals("CHONGZHI")) {
                this.setContent(UiUtil.createSprites(new int[]{16}, "gameComm.pak")[0]);
            } else {
                this.setContent(new RichTextLabel(message));
            }
        }

    }

    /**
     * Centers the content over the background sprite: with a 200-wide background and a 120-wide
     * content the offset is 40.
     */
    public void setContent(Widget content) {
        super.setContent(content);
        content.setPosition(this.background.getX() + (this.background.getWidth2() - content.getWidth2()) / 2, this.background.getY() + (this.background.getHeight2() - content.getHeight2()) / 2);
    }

    /**
     * The content sits at (7, 6) inside a panel 12 pixels larger each way. With a dialog width of
     * 200 the inset is (200 - 167) / 2 = 16, so the panel is 168 wide and starts just under the
     * background.
     */
    public void buildFrame(Widget content) {
        content.setPosition(7, 6);
        Widget panel = new Widget();
        panel.addChild(content);
        panel.setSize(content.getWidth2() + 12, content.getHeight2() + 12);
        panel.fillColor = 16711109;
        panel.borderColors = new int[]{10085631};
        int inset = (this.width - 167) / 2;
        panel.setBounds(inset, this.background.getHeight2(), this.width - inset * 2, this.height - this.background.getHeight2() - this.footer.getHeight2() + 6);
        this.contentPanel = panel;
    }

    /**
     * Either side may be null. The left item is centered 37 pixels from the footer's left edge and
     * the right item 40 pixels from its right edge, each centered vertically in the footer.
     */
    public void setButtons(Widget left, Widget right) {
        this.leftItem = left;
        this.rightItem = right;
        if(this.leftItem != null) {
            this.leftItem.setPosition(this.footer.getX() + 37 - left.getWidth2() / 2, this.footer.getY() + (this.footer.getHeight2() - left.getHeight2()) / 2);
        }

        if(this.rightItem != null) {
            this.rightItem.setPosition(this.footer.getX() + this.footer.getWidth2() - 40 - right.getWidth2() / 2, this.footer.getY() + (this.footer.getHeight2() - right.getHeight2()) / 2);
        }

    }

    public void showPanel(Widget panel) {
        this.activePanel = panel;
        panel.addPopup(this);
    }

    /**
     * The argument becomes the countdown start value, which deactivate lowers by one per elapsed
     * second.
     */
    public void showPanelFor(Widget panel, long millis) {
        this.showPanel(panel);
        this.startCountdown(millis);
    }

    /**
     * Clearing progressIcon makes the next countdown paint reload it.
     */
    public void hidePanel() {
        if(this.activePanel != null) {
            this.activePanel.removePopup(this);
        }

        this.activePanel = null;
        this.nextHandler = null;
        this.progressIcon = null;
    }

    /**
     * Paint order sets layering: frame panel, background, footer, countdown digits, corner, then
     * the content and items drawn by the superclass.
     */
    public void paintContent(Graphics graphics) {
        this.paintFrame(graphics);
        this.background.paint(graphics);
        this.footer.paint(graphics);
        if(this.countdown > -1L) {
            if(this.progressIcon == null) {
                this.progressIcon = UiUtil.createImages(new int[]{13}, "gameComm.pak")[0];
            }

            // The digit image is treated as ten equal-width cells, so each glyph is a tenth of its
            // width. The number is anchored at the footer's horizontal middle.
            UiUtil.drawNumber(graphics, this.progressIcon, this.progressIcon.getWidth() / 10, this.progressIcon.getHeight(), this.countdown, this.footer.getX() + this.footer.getWidth2() / 2, this.footer.getY() + (this.footer.getHeight2() - this.progressIcon.getHeight()) / 2, 1, false);
        }

        this.corner.paint(graphics);
        super.paintContent(graphics);
    }

    private void paintFrame(Graphics graphics) {
        if(this.contentPanel != null) {
            this.contentPanel.paint(graphics);
        }

    }

    public void paintBar(Graphics graphics) {
        if(this.leftItem != null) {
            this.leftItem.paint(graphics);
        }

        if(this.rightItem != null) {
            this.rightItem.paint(graphics);
        }

    }

    /**
     * Fixed wrap width that createPanel uses for text.
     */
    public static int getPanelWidth() {
        return 155;
    }

    /**
     * Resetting the tick time makes the first decrement happen a full second after this call.
     */
    public void startCountdown(long countdown) {
        this.countdown = countdown;
        this.lastTickTime = System.currentTimeMillis();
    }

    public void deactivate() {
        super.deactivate();
        // Counts down once per second; when the time runs out the right button fires and the dialog closes.
        if(this.countdown > -1L && System.currentTimeMillis() - this.lastTickTime > 1000L) {
            --this.countdown;
            this.lastTickTime = System.currentTimeMillis();
            if(this.countdown <= -1L && this.callback != null) {
                // The callback receives the right item as if it had been pressed. dispatchCommand
                // then clears the callback, so a later press does nothing.
                this.dispatchCommand(this.rightItem, (Widget)this);
                this.hidePanel();
            }
        }
    }

    /**
     * Wraps the text into lines no wider than getPanelWidth.
     */
    public static Widget createPanel(String text) {
        RichTextLabel label = new RichTextLabel();
        label.layout(text, getPanelWidth(), true);
        label.setAlign(4);
        return label;
    }

    /**
     * Always returns false, so callers treat the command as not consumed even after it is
     * forwarded.
     */
    public boolean dispatchCommand(Object o, Widget source) {
        if(this.callback != null) {
            this.callback.dispatchCommand(o, source);
            this.callback = null;
        }

        return false;
    }
}
