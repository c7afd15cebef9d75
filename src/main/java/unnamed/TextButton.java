/*
 * Draws a button with an optional icon and a single-line label. The label string is kept as given
 * and is also passed to a RichTextLabel, whose font, colour and first indent control how the label
 * is drawn. Painting draws a focus fill, or a gradient, or nothing, then the border, then the icon
 * and the text. The text is aligned within the space between the icon and the right margin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文字按鈕：軟鍵命令、對話框標題與分頁標籤。
 * 可帶圖示，文字按 Graphics 錨點（LEFT/HCENTER/RIGHT）對齊；
 * 作為命令物件交給 dispatchCommand，接收者按物件或 getText() 比較。
 */
public class TextButton extends Widget {

    private AnimatedImage icon;
    private final RichTextLabel content = new RichTextLabel();
    private String text;
    private int textAlign = Graphics.HCENTER;
    /**
     * Both flags are public and are read on every paint.
     */
    public boolean drawBorder = true, drawBackground = true;

    public TextButton(String text) {
        this(null, text, false);
    }

    public TextButton(AnimatedImage icon, String text) {
        this(icon, text, false);
    }

    /** compact：分頁標籤用，不畫漸變背景 */
    public TextButton(AnimatedImage icon, String text, boolean compact) {
        this.icon = icon;
        this.drawBackground = !compact;
        setText(text);
        // The height is the taller of the icon and the title bar height. It is set only here, so
        // later text changes do not resize the button.
        height = Math.max(icon == null ? 0 : icon.getHeight2(), CommandBar.titleHeight);
        borderColor = 0x1796C0;
        cornerRadius = 6;
        focusFillColor = 0xFFE680;
        content.color = 0;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null becomes an empty string, so getText and drawString never receive null.
        this.text = text == null ? "" : text;
        content.setText(this.text);
    }

    public void setTextAlign(int align) {
        this.textAlign = align;
    }

    public RichTextLabel getContent() {
        return content;
    }

    public void paintContent(Graphics g) {
        int w = getWidth2(), h = getHeight2();
        // A negative focusFillColor turns the focus fill off. A focused button then falls through
        // to the gradient, if backgrounds are enabled.
        if (isFocused() && focusFillColor >= 0) {
            g.setColor(focusFillColor);
            g.fillRoundRect(0, 0, w - 1, h - 1, cornerRadius, cornerRadius);
        } else if (drawBackground) {
            int[] colors = CommandBar.getBarColors();
            UiUtil.fillGradientRect(g, 0, 0, w, h, colors[0], colors[1], true);
        }
        if (drawBorder) {
            g.setColor(borderColor);
            // With a width of w-1, the outline covers exactly w pixels.
            g.drawRoundRect(0, 0, w - 1, h - 1, cornerRadius, cornerRadius);
        }
        int x = content.firstIndent + 2, right = w - 2;
        if (icon != null) {
            icon.setPosition(x, (h - icon.getHeight2()) / 2);
            icon.paint(g);
            x += icon.getWidth2() + 2;
        }
        g.setFont(content.font);
        g.setColor(content.color);
        // The label is centred vertically and rounded up. For example, a button 24 high with a
        // font 15 high gives 5.
        int ty = (h - content.font.getHeight() + 1) / 2;
        if (textAlign == Graphics.RIGHT) {
            g.drawString(text, right, ty, Graphics.RIGHT | Graphics.TOP);
        } else if (textAlign == Graphics.HCENTER) {
            // The text is centred in the span after the icon. For example, x 20 and right 98 give
            // 59.
            g.drawString(text, (x + right) / 2, ty, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(text, x, ty, Graphics.LEFT | Graphics.TOP);
        }
    }
}
