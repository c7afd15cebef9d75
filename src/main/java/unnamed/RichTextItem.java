/*
 * Lays out and paints a block of text as a UI component, either as plain lines or, when wrapping
 * is on, styled by an optional "[meta ...]" tag that can set color and font. Text enters through
 * setText or updateText, then layoutText and layoutLines, which fill lines, wrappedLines and
 * lineWidths and size the component; paint reads only those arrays. Text holding two or more meta
 * tags is instead cut before each tag into child RichTextItems that flow across and down rows.
 * Each paint call also moves scrollOffset while the item is selected or auto-scrolling, so
 * repeated repaints animate overflowing text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichTextItem extends Component {
    /**
     * Horizontal pixel shift added to every line's x in paint; paint lowers it by 3 per frame
     * while scrolling.
     */
    public int scrollOffset;
    /**
     * Extra x shift applied only to the first line; set by splitIntoItems for a segment that
     * continues a row, and by centered setAlignment.
     */
    public int indent;
    /**
     * Layout width, or the measured text width when layout had none; also where a scroll restarts.
     */
    public int textWidth;
    /**
     * Component whose focus allows auto-scrolling; setAutoScroll passes this item itself.
     */
    private Component parent;
    private String[] lines;
    /**
     * Holds Sprites.measureHeight per line; paint passes it to drawLines and adds it to the
     * vertical step.
     */
    private int[] lineWidths;
    private String[][] wrappedLines;
    /**
     * Graphics anchor bits: 1 centers, 4 anchors left, 8 anchors right; paint ORs in 16 for top.
     */
    private int alignment = 1;
    public Font font = fonts.defaultFont();
    public int color = 8947848;
    /**
     * A negative value means unset, so a focused item falls back to fgColor.
     */
    public int highlightColor = -1;
    public boolean selected;
    public boolean autoScroll;
    public boolean underlined;
    public boolean wrapEnabled;
    public boolean scrolling;
    public int marqueeStep = 0;
    /**
     * Added above and below the text, so layout height gains 2 * padding.
     */
    public int padding = 2;
    public int lineSpacing = 1;

    public RichTextItem() {
    }

    public RichTextItem(String text) {
        setText(text);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // Selection also forces scrolling in paint, whatever the text width.
        setHighlighted(selected);
    }

    public void setAutoScroll(boolean autoScroll) {
        attachTo(autoScroll, this);
    }

    public void attachTo(boolean autoScroll, Component parent) {
        this.parent = parent;
        this.autoScroll = autoScroll;
        setHighlighted(autoScroll);
    }

    /**
     * Replaces the offset outright rather than adding to it.
     */
    public void setScrollOffset(int delta) {
        this.scrollOffset = delta;
    }

    public void setText(String text) {
        // A width of 0 keeps the text as one line and measures its width.
        layoutText(text, 0, this.wrapEnabled);
    }

    /**
     * The fast path needs an earlier layout that left at least one line; it rebuilds per-line data
     * for all lines and sets textWidth from the new text alone, but does not resize.
     */
    public void updateText(String text, boolean replaceFirstLine) {
        if (replaceFirstLine) {
            this.lines[0] = text;
            if (this.wrapEnabled) {
                this.wrappedLines = new String[this.lines.length][];
                this.lineWidths = new int[this.lines.length];
                for (int i = 0; i < this.wrappedLines.length; i++) {
                    this.wrappedLines[i] = Sprites.splitLines(this.lines[i]);
                    this.lineWidths[i] = Sprites.measureHeight(this.lines[i], this.font, true);
                }
            }
            this.textWidth = Sprites.measureWidth(text, this.font, this.wrapEnabled);
            return;
        }
        setText(text);
    }

    public void layoutText(String text, int width, boolean wrap) {
        layoutLines(text, width, width, wrap);
    }

    public void layoutLines(String text, int firstLineWidth, int lineWidth, boolean wrap) {
        clear();
        if (wrap) {
            // Text with more than one meta tag is split into separate child items
            String s1 = findMetaTag(text, 0);
            // The second search starts one past the first tag, so only a second tag triggers
            // splitting.
            if (s1 != null && findMetaTag(text, text.indexOf(s1, 0) + 1) != null) {
                splitIntoItems(text, lineWidth, wrap);
                return;
            }
        }
        this.wrapEnabled = wrap;
        if (fonts != null && this.font == null) {
            this.font = fonts.defaultFont();
        }
        if (text != null) {
            if (wrap) {
                String startIdx = findMetaTag(text, 0);
                // Accepts "0x"-prefixed hex or decimal, e.g. "0xFF0000" gives 16711680; a parse
                // failure leaves i at 0 and setColor(0) still runs.
                String fontColor = extractAttr(startIdx, "fontColor");
                if (fontColor != null) {
                    int i = 0;
                    try {
                        if (fontColor.startsWith("0x")) {
                            i = Integer.parseInt(fontColor.substring(2), 16);
                        } else {
                            i = Integer.parseInt(fontColor);
                        }
                    } catch (Exception e1) {
                    }
                    setColor(i);
                }
                String fontSize = extractAttr(startIdx, "fontSize");
                if (fontSize != null && fonts != null) {
                    if (fontSize.equals("small")) {
                        this.font = fonts.smallFont();
                    } else if (fontSize.equals("medium")) {
                        this.font = fonts.mediumFont();
                    } else if (fontSize.equals("large")) {
                        this.font = fonts.largeFont();
                    }
                }
                // Read after fontSize, so it wins; three comma-separated decimals go to
                // Font.getFont as face, style and size, and any bad or missing part keeps the
                // earlier font.
                String tmp = extractAttr(startIdx, "fontVal");
                if (tmp != null && fonts != null) {
                    String[] splitVal = Sprites.splitString(tmp, ",");
                    try {
                        this.font = Font.getFont(Integer.parseInt(splitVal[0], 10), Integer.parseInt(splitVal[1], 10), Integer.parseInt(splitVal[2], 10));
                    } catch (Exception e2) {
                    }
                }
                // Attributes come only from the first tag, but every tag is removed before
                // measuring.
                text = stripMeta(text);
            }
            if (fonts != null) {
                if (lineWidth > 0) {
                    this.lines = Sprites.wrapText(text, this.font, firstLineWidth, lineWidth, wrap);
                } else {
                    this.lines = new String[]{text};
                    lineWidth = Sprites.measureWidth(text, this.font, wrap);
                }
                // Total height is each line's height plus lineSpacing; two 12-pixel lines with
                // spacing 1 and padding 2 give 26 + 4 = 30.
                int lineOffset = 0;
                if (wrap) {
                    this.lineWidths = new int[this.lines.length];
                    this.wrappedLines = new String[this.lines.length][];
                    for (int i2 = 0; i2 < this.wrappedLines.length; i2++) {
                        this.wrappedLines[i2] = Sprites.splitLines(this.lines[i2]);
                        this.lineWidths[i2] = Sprites.measureHeight(this.lines[i2], this.font, wrap);
                        lineOffset += this.lineSpacing + this.lineWidths[i2];
                    }
                } else {
                    for (int i3 = 0; i3 < this.lines.length; i3++) {
                        lineOffset += this.lineSpacing + Sprites.measureHeight(this.lines[i3], this.font, wrap);
                    }
                }
                setSize(lineWidth, lineOffset + (2 * this.padding));
                this.textWidth = lineWidth;
                return;
            }
            // Without fonts nothing is measured and the size is left as it was.
            return;
        }
        // Null text gives an empty, zero-sized item.
        setSize(0, 0);
    }

    private void splitIntoItems(String text, int width, boolean wrap) {
        if (text == null || !wrap) {
            return;
        }
        int start = 0;
        int end = -1;
        int xOffset = 0;
        int yOffset = this.padding;
        int lastLineHeight = 0;
        clear();
        RichTextItem item = null;
        while (end < text.length()) {
            // Searching from start + 1 skips the tag sitting at the current start; end is the next
            // tag or the text's end.
            String nextStr = findMetaTag(text, start + 1);
            if (nextStr != null) {
                end = text.indexOf(nextStr, start + 1);
            } else {
                end = text.length();
            }
            String itemStr = null;
            if (end - start == text.length()) {
                itemStr = text;
            } else {
                itemStr = text.substring(start, end);
            }
            item = new RichTextItem();
            item.padding = 0;
            item.setAlignment(4);
            // w is the room left on the current row; if even the segment's first character won't
            // fit, the segment starts a new row at full width.
            int w = width - xOffset;
            if (width > 0 && w < item.font.charWidth(itemStr.charAt(0))) {
                w = width;
                xOffset = 0;
                yOffset += lastLineHeight;
            }
            // Only the segment's first line is limited to w; later lines get the full width.
            item.layoutLines(itemStr, w, width, wrap);
            // A segment continuing a row is indented and centered against the previous row height,
            // e.g. (16 - 10 - 1) / 2 = 2 pixels down.
            if (w < width) {
                item.indent = xOffset;
                item.setPosition(0, yOffset + ((lastLineHeight - Sprites.measureHeight(item.getLines()[item.getLines().length - 1], item.font, wrap)) - item.lineSpacing) / 2);
            } else {
                item.setPosition(0, yOffset);
            }
            String[] lines = item.getLines();
            // The next segment starts after this one's last line, counting the indent only if that
            // line is also its first.
            xOffset = (lines.length == 1 ? item.indent : 0) + Sprites.measureWidth(lines[lines.length - 1], item.font, wrap);
            lastLineHeight = Sprites.measureHeight(lines[lines.length - 1], item.font, wrap) + item.lineSpacing;
            // Moves yOffset to the top of this item's last line, so the next segment can share
            // that row.
            yOffset = (item.getY() + item.getHeight()) - lastLineHeight;
            addChild(item);
            item.dirty = false;
            start = end;
        }
        // With no width limit, the width ends at the last item's right edge.
        int totalWidth = width;
        if (totalWidth <= 0) {
            totalWidth = item.getX() + item.indent + item.getWidth();
        }
        setSize(totalWidth, yOffset + lastLineHeight + (2 * this.padding));
        this.textWidth = totalWidth;
        // Empty arrays leave the parent nothing of its own to draw; the children carry the text.
        this.lines = new String[0];
        this.wrappedLines = new String[0][];
    }

    /**
     * Removes every meta tag, repeating until none remain; a tag with no "[/meta]" ends at the
     * next "/]".
     */
    public static String stripMeta(String text) {
        if (text != null) {
            while (findMetaTag(text, 0) != null) {
                int start = text.indexOf("[meta ");
                int end = text.indexOf("[/meta]", start);
                int len = "[/meta]".length();
                int deleteIndex = end + len;
                if (end == -1) {
                    deleteIndex = text.indexOf("/]", start) + "/]".length();
                }
                String afterMeta = text.substring(deleteIndex);
                if (start > 0) {
                    String beforeMeta = text.substring(0, start);
                    text = beforeMeta + afterMeta;
                } else {
                    text = afterMeta;
                }
            }
        }
        return text;
    }

    // Returns the first "[meta ...]" tag at or after from, closed by "[/meta]" or "/]", or null
    public static String findMetaTag(String text, int from) {
        if (from < 0) {
            from = 0;
        }
        if (text != null && from < text.length()) {
            int start = text.indexOf("[meta ", from);
            if (start != -1) {
                int end = text.indexOf("[/meta]", start);
                int tagEnd = end + "[/meta]".length();
                if (end == -1) {
                    end = text.indexOf("/]", start);
                    tagEnd = end + "/]".length();
                }
                if (end != -1) {
                    return text.substring(start, tagEnd);
                }
            }
        }
        return null;
    }

    /**
     * Returns the text between the first two quotes after the first occurrence of attr, e.g.
     * fontSize="small" gives "small"; null if either quote is missing.
     */
    public static String extractAttr(String meta, String attr) {
        int closeQ2;
        if (meta != null) {
            int attrIndex = meta.indexOf(attr);
            if (attrIndex != -1) {
                int closeQ1 = meta.indexOf("\"", attrIndex);
                int OpenQ1 = closeQ1;
                int CloseQ1 = meta.indexOf("\"", OpenQ1 + 1);
                closeQ2 = CloseQ1;
                if (closeQ1 != -1 && closeQ2 != -1) {
                    return meta.substring(OpenQ1 + 1, closeQ2);
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Null both before layout and after splitting into child items.
     */
    public String getFirstLine() {
        if (this.lines == null || this.lines.length == 0) {
            return null;
        }
        return this.lines[0];
    }

    public String[] getLines() {
        return this.lines;
    }

    /**
     * Only centered alignment adjusts children; other values are just stored.
     */
    public void setAlignment(int align) {
        this.alignment = align;
        if (align == 1) {
            for (int i = 0; i < getChildCount(); i++) {
                Component child = getChild(i);
                if (child instanceof RichTextItem) {
                    ((RichTextItem) child).indent = 0;
                    // Each centered child is shifted right by half the width of earlier same-row
                    // siblings and left by half of later ones; with siblings 40, 20 and 30 wide,
                    // the middle one gets 20 - 15 = 5.
                    for (int j = 0; j < getChildCount(); j++) {
                        if (j != i) {
                            Component compare = getChild(j);
                            if (compare instanceof RichTextItem) {
                                RichTextItem compareItem = (RichTextItem) compare;
                                if (compare.getY() == child.getY()) {
                                    if (j < i) {
                                        ((RichTextItem) child).indent += compareItem.font.stringWidth(compareItem.getFirstLine()) / 2;
                                    } else {
                                        ((RichTextItem) child).indent -= compareItem.font.stringWidth(compareItem.getFirstLine()) / 2;
                                    }
                                }
                            }
                        }
                    }
                    ((RichTextItem) child).setAlignment(align);
                }
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        int TX;
        super.paint(g);
        if (this.lines == null || (this.wrapEnabled && this.wrappedLines == null)) {
            return;
        }
        Font fnt = g.getFont();
        g.setFont(this.font);
        // TX is the anchor x: the middle for centered, the right edge for right, else 0.
        if (this.alignment == 1) {
            TX = this.itemWidth / 2;
        } else {
            TX = this.alignment == 8 ? this.itemWidth : 0;
        }
        // Unfocused items set their color only when neither dirty nor wrapping; otherwise the
        // current Graphics color is kept.
        if (isFocused()) {
            if (this.highlightColor >= 0) {
                g.setColor(this.highlightColor);
            } else if (this.fgColor >= 0) {
                g.setColor(this.fgColor);
            }
        } else if (!this.dirty && !this.wrapEnabled) {
            g.setColor(this.color);
        }
        int dy = this.padding;
        if (this.lines != null) {
            // A single unwrapped line is centered vertically, e.g. (20 - 12 + 1) / 2 = 4 for a
            // 20-pixel item and a 12-pixel font.
            if (!this.wrapEnabled && this.lines.length == 1) {
                dy = (this.itemHeight - g.getFont().getHeight() + 1) / 2;
            }
            for (int i = 0; i < this.lines.length; i++) {
                if (this.wrapEnabled) {
                    Sprites.drawLines(g, this.wrappedLines[i], TX + this.scrollOffset + (i == 0 ? this.indent : 0), dy, this.alignment | 16, this.lineWidths[i]);
                    dy += this.lineWidths[i] + this.lineSpacing;
                } else {
                    if (this.scrolling) {
                        Sprites.drawMarquee(g, this.lines[i], TX + this.scrollOffset + (i == 0 ? this.indent : 0), dy, this.marqueeFlags, this.marqueeStep, this.alignment | 16);
                    } else {
                        g.drawString(this.lines[i], TX + this.scrollOffset + (i == 0 ? this.indent : 0), dy, this.alignment | 16);
                    }
                    dy += this.font.getHeight() + this.lineSpacing;
                }
                // dy has already moved past the line, so the underline is drawn below it.
                if (this.underlined) {
                    g.drawLine(0, dy, Sprites.measureWidth(this.lines[i], this.font, this.wrapEnabled), dy);
                }
            }
            if (this.selected || this.lines.length > 0) {
                // Auto-scroll runs only while the parent is focused and the first line is wider
                // than the item; otherwise the offset resets to 0.
                if (this.selected || (this.autoScroll && this.parent != null && this.parent.isFocused() && Sprites.measureWidth(this.lines[0], this.font, this.wrapEnabled) > this.itemWidth)) {
                    if (hasScrollRoom()) {
                        this.scrollOffset -= 3;
                    } else {
                        // Once the text has fully left, it restarts from the item width
                        // (left-aligned) or from textWidth.
                        this.scrollOffset = this.alignment == 4 ? getWidth() : this.textWidth;
                    }
                } else if (this.autoScroll) {
                    this.scrollOffset = 0;
                }
            }
        }
        g.setFont(fnt);
    }

    /**
     * Left-aligned text scrolls until the offset reaches -textWidth, other alignments until
     * -itemWidth; with textWidth 100 it moves in steps of 3 while above -100.
     */
    public boolean hasScrollRoom() {
        return this.scrollOffset > (this.alignment == 4 ? -this.textWidth : -this.itemWidth);
    }
}
