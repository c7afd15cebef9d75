/*
 * Holds the MIDP fonts used for text sizing and a small table of text colours. The primary font is
 * static and shared, is reset to the small font whenever a Theme is built, and getPrimaryHeight
 * reads its height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Theme
{
    /**
     * Face 64, style 0 and sizes 16, 8 and 0 are MIDP's proportional face, plain style, and large,
     * small and medium sizes.
     */
    private static final Font largeFont = Font.getFont(64, 0, 16);
    private static final Font smallFont = Font.getFont(64, 0, 8);
    private static final Font mediumFont = Font.getFont(64, 0, 0);
    private static Font primaryFont = smallFont;
    private final Font secondaryFont;
    public static final String themeNames[] = {
        "\u85cd\u8272\u5e7b\u60f3\uff08\u9ed8\u8a8d\uff09"
    };

    public static Font getPrimaryFont()
    {
        return primaryFont;
    }

    public Font getSecondaryFont()
    {
        return secondaryFont;
    }

    public Font getSmallFont()
    {
        return smallFont;
    }

    public Font getMediumFont()
    {
        return mediumFont;
    }

    public Font getLargeFont()
    {
        return largeFont;
    }

    public static int getPrimaryHeight()
    {
        return getPrimaryFont().getHeight();
    }

    public int getSecondaryHeight()
    {
        return getSecondaryFont().getHeight();
    }

    public static int getColor(int i)
    {
        // Codes 1 to 3 map to fixed RGB values; any other code, including 0, gives 0, which is
        // black.
        int j = 0;
        switch(i)
        {
        case 1: // '\001'
            j = 0xdc418e;
            break;

        case 2: // '\002'
            j = 0x08a02f;
            break;

        case 3: // '\003'
            j = 0xa36000;
            break;
        }
        return j;
    }

    public Theme()
    {
        primaryFont = smallFont;
        secondaryFont = smallFont;
    }
}
