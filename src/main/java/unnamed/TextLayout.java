/*
 * Lays out runs of text, each in its own ImageFont, as glyph widgets wrapped at the widget's
 * width, and sets the widget's height to fit. layout measures the line heights and then calls
 * itself to place the glyphs against them. The per-line heights live in lineWidths only between
 * those two passes, so every change made through setTexts, setText or setLineGap measures afresh.
 */
package unnamed;

import java.util.Hashtable;

public class TextLayout extends Widget
{
    /**
     * Maps face names to ImageFont; a run whose face is not in the table is skipped.
     */
    private Hashtable fonts;
    private String faces[];
    private String texts[];
    /**
     * Gap added above the first line, between lines and below the last.
     */
    private int lineGap;
    /**
     * 32 (Graphics.BOTTOM) puts each glyph on its line's bottom, 2 (Graphics.VCENTER) centres it,
     * and any other value puts it at the top.
     */
    private int align;
    private final String defaultFontName = "Font_Default";
    /**
     * Holds one height per wrapped line, written during measuring and read by index during
     * placing.
     */
    private int lineWidths[];

    public TextLayout(Hashtable fonts)
    {
        lineGap = 2;
        align = 32;
        this.fonts = fonts;
    }

    public TextLayout(ImageFont font)
    {
        lineGap = 2;
        align = 32;
        fonts = new Hashtable(1);
        fonts.put("Font_Default", font);
    }

    public void setTexts(String faces[], String texts[])
    {
        // faces and texts are paired by index and must have the same length.
        this.faces = faces;
        this.texts = texts;
        lineWidths = null;
        layout();
    }

    public void setText(String text)
    {
        setTexts(new String[] {
            "Font_Default"
        }, new String[] {
            text
        });
    }

    public void setLineGap(int lineGap)
    {
        this.lineGap = lineGap;
        lineWidths = null;
        layout();
    }

    // A first pass records the height of every line, a second pass places the glyphs.
    private void layout()
    {
        super.clearChildren();
        // Old glyphs are removed first. Null or mismatched arrays leave the widget empty with its
        // size unchanged.
        if(texts == null || faces == null || faces.length != texts.length)
            return;
        boolean isMeasuring = false;
        int currentX = 0;
        int currentY = lineGap;
        int lineHeight = 0;
        int lineIndex = 0;
        int count = texts.length;
        for(int i = 0; i < count; i++)
        {
            if(texts[i] == null)
                continue;
            char chars[] = texts[i].toCharArray();
            Widget glyph = null;
            ImageFont font = (ImageFont)fonts.get(faces[i]);
            if(font == null)
                continue;
            for(char ch : chars)
            {
                glyph = font.getGlyph(ch);
                // The first glyph seen starts the measuring pass and seeds the first line's
                // height.
                if(lineWidths == null)
                {
                    lineHeight = glyph.getHeight2();
                    lineWidths = UiUtil.appendInt(lineWidths, glyph.getHeight2());
                    isMeasuring = true;
                }
                if(lineWidths != null && lineHeight == 0)
                    lineHeight = lineWidths[0];
                // A glyph that would cross the width starts a new line. Measuring opens a new
                // height entry, while placing moves down by the finished line's height plus the
                // gap and reads the next height. Both passes use the same width, so their wrap
                // points match.
                if(currentX + glyph.getWidth2() > width)
                {
                    currentX = 0;
                    int yOffset2 = 0;
                    if(isMeasuring)
                    {
                        lineHeight = glyph.getHeight2();
                        lineWidths = UiUtil.appendInt(lineWidths, lineHeight);
                    } else
                    {
                        currentY += lineHeight + lineGap;
                        lineHeight = lineWidths[++lineIndex];
                    }
                }
                if(isMeasuring)
                {
                    // Each line's height is that of its tallest glyph.
                    if(lineHeight < glyph.getHeight2())
                    {
                        lineHeight = glyph.getHeight2();
                        lineWidths[lineWidths.length - 1] = lineHeight;
                    }
                } else
                {
                    glyph.textColor = textColor;
                    int yOffset2 = 0;
                    // On a 14-pixel line, a 10-pixel glyph sits 4 pixels down with bottom
                    // alignment and 2 pixels down when centred.
                    if(align == 32)
                        yOffset2 = lineHeight - glyph.getHeight2();
                    else
                    if(align == 2)
                        yOffset2 = (lineHeight - glyph.getHeight2()) / 2;
                    glyph.setPosition(currentX, currentY + yOffset2);
                    super.addChild(glyph);
                }
                currentX += glyph.getWidth2();
            }

        }

        if(isMeasuring)
        {
            // After measuring, lineWidths is no longer null, so the recursive call takes the
            // placing branch and does not recurse again.
            layout();
        } else
        {
            // Lines of height 12 and 14 with gap 2 sit at y 2 and 16, giving a height of 32. With
            // no glyphs the height is twice the gap.
            super.setSize(width, currentY + lineHeight + lineGap);
            lineWidths = null;
        }
    }

    /** Set to false by CardGameCanvas.buildStatRow for its one-line score cells; layout() does not read it yet and always wraps at the width. */
    public boolean wrap = true;
}
