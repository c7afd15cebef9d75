/*
 * Shows one of four pickers for styling chat text: a font-size list, a one-item conversion toggle,
 * a row of colour swatches, or an emoticon panel. The caller builds one of them with a layout
 * method and then attaches the popup to a parent with setOwner. dispatchCommand works out which
 * picker is active from the source's focused child, or from the source itself for the swatches. It
 * passes the choice to the MetaTextEditor given at construction and then closes. Some choices
 * first need ScreenHost.currentScreen.onKey(2) to return true; if it does not, the popup stays
 * open with nothing applied.
 */
package unnamed;

public class ChatStyleScreen extends CommandBar {
    private Widget cancelButton;
    private Widget confirmButton;
    private MetaTextEditor listener;
    private ChoiceList sizeMenu;
    private RichTextLabel[] convertItems;
    private int[] convertDefault;
    private ChoiceList convertMenu;
    private String[] colorNames;
    /**
     * Shared by every instance and public; the order matters because swatch children are added in
     * this order and dispatchCommand indexes this array with the selected child's position.
     */
    public static int[] colorValues = { 13500671, 4857364, 4095, 0, 1346304 };
    private RichTextLabel[] fontItems;
    public String[] sizeNames;
    /**
     * Only layoutPreview sets this to 2, and notifyFocusChange resizes children only in that mode,
     * so focus moves in the other pickers leave sizes alone.
     */
    private int mode = 0;
    private int itemWidth;
    private int itemHeight;
    public Widget parent;
    private Emoticon spinner;

    /**
     * Strips the bar's colours, item height and buttons, so nothing is clickable until a layout
     * method calls setButtons with confirm and cancel.
     */
    public ChatStyleScreen(MetaTextEditor editor) {
        cancelButton = new TextButton(null, "取消");
        confirmButton = new TextButton(null, "確定");
        convertItems = new RichTextLabel[] { new RichTextLabel("轉換成火星文") };
        // Style code that the single conversion item stands for; layoutConvertMenu compares it
        // with MetaTextEditor.fontStyle to preselect, and dispatchCommand writes 11 when checked
        // or 1 when unchecked.
        convertDefault = new int[] { 11 };
        colorNames = new String[] { "藍色", "黑色", "紫色", "綠色", "咖啡色" };
        fontItems = new RichTextLabel[] { new RichTextLabel("小字體"), new RichTextLabel("大字體") };
        sizeNames = new String[] { "small", "medium" };
        listener = editor;
        setBackgroundColor(-1);
        setItemHeight(0);
        super.setBarColor(-1);
        fillColor = -1;
        setButtonLabel((AnimatedImage) null, (String) null);
        setButtons((Widget) null, (Widget) null);
        barHeightValue = 0;
        gradientColors = new int[] { 6085361, 15399679 };
        borderColor = 25550;
    }

    /**
     * Preselects the entry whose sizeNames value equals MetaTextEditor.fontSize; if no name
     * matches, no entry is selected.
     */
    public void layoutSizeMenu() {
        sizeMenu = new ChoiceList();
        sizeMenu.gradientColors = null;
        sizeMenu.setItems(1, (Widget[]) fontItems);

        for (int i1 = 0; i1 < fontItems.length; ++i1) {
            fontItems[i1].setTextColor(1346304);
        }

        sizeMenu.setFocusedItem(this);

        int i2;
        for (i2 = 0; i2 < sizeNames.length; ++i2) {
            if (sizeNames[i2].equals(MetaTextEditor.fontSize)) {
                sizeMenu.setSelected(i2, true);
                break;
            }
        }

        // Width is the first label's width plus padding on both sides plus 26, e.g. label 60,
        // paddingX 4 gives 60 + 8 + 26 = 94.
        i2 = fontItems[0].getWidth2() + 2 * sizeMenu.paddingX + 26;
        sizeMenu.setSize(i2, sizeMenu.getContentLength() + 2 * sizeMenu.paddingY);
        sizeMenu.setPosition(0, 0);
        // The menu sits at 0,0, so the popup takes exactly the menu's size.
        setSize(sizeMenu.getWidth2(), sizeMenu.getHeight2());
        sizeMenu.setFocusIndex(sizeMenu.getFirstSelectedIndex());
        setButtons(confirmButton, cancelButton);
        barHeightValue = 0;
        addChild(sizeMenu);
    }

    public void layoutConvertMenu() {
        convertMenu = new ChoiceList();
        convertMenu.gradientColors = null;

        for (int i1 = 0; i1 < convertItems.length; ++i1) {
            convertItems[i1].setTextColor(1346304);
        }

        // Passes 2 as the first setItems argument where the size menu passes 1.
        convertMenu.setItems(2, (Widget[]) convertItems);
        convertMenu.setFocusedItem(this);

        int i2;
        for (i2 = 0; i2 < convertDefault.length; ++i2) {
            if (convertDefault[i2] == MetaTextEditor.fontStyle) {
                convertMenu.setSelected(i2, true);
                break;
            }
        }

        i2 = convertItems[0].getWidth2() + 2 * convertMenu.paddingX + 26;
        convertMenu.setSize(i2, convertMenu.getContentLength() + 2 * convertMenu.paddingY);
        convertMenu.setPosition(0, 0);
        setSize(convertMenu.getWidth2(), convertMenu.getHeight2());
        setButtons(confirmButton, cancelButton);
        barHeightValue = 0;
        addChild(convertMenu);
    }

    /**
     * Looks the value up in colorValues, e.g. 4095 gives index 2; a value not in the table falls
     * back to index 3.
     */
    public int indexOfColor(int i1) {
        int i2 = UiUtil.indexOfInt(i1, colorValues);
        return i2 >= 0 ? i2 : 3;
    }

    public void layoutPreview(int i1) {
        mode = 2;
        // Swatches fill two thirds of the inner width, e.g. innerWidth 180 gives 180*2/3/5 = 24
        // wide and 24*3/4 = 18 high.
        itemWidth = innerWidth * 2 / 3 / colorValues.length;
        itemHeight = itemWidth * 3 / 4;
        setSoftKeys(2, 5);
        // With paddingX 2 and itemWidth 24 the width is 2 + 26*5 = 132: one padding at the left
        // and one after each swatch.
        this.setSize(paddingX + (itemWidth + paddingX) * colorValues.length, 2 * paddingY
                + itemHeight);
        setBackgroundColor(16777215);

        for (int i2 = 0; i2 < colorValues.length; ++i2) {
            Widget widget = new Widget();
            // Swatch i starts at innerX + i*(itemWidth + innerX); with innerX 2 and width 24 that
            // gives x = 2, 28, 54, 80, 106.
            widget.setBounds(innerX + i2 * (itemWidth + innerX), innerY, itemWidth, itemHeight);
            widget.setBackgroundColor(colorValues[i2]);
            widget.focusBorderColor = 0;
            this.addChild(widget);
        }

        setButtons(confirmButton, cancelButton);
        barHeightValue = 0;
        // getChild uses the colour's index as a child index, so the swatches must be the children
        // added first, in colorValues order; the chosen swatch is shrunk by 3 px to mark it.
        Widget widget1 = this.getChild(indexOfColor(i1));
        widget1.setSize(widget1.getWidth2() - 3, widget1.getHeight2() - 3);
        setSelected(widget1);
    }

    /**
     * In swatch mode, the swatch losing focus goes back to full size and the one gaining it
     * shrinks by 3 px, so exactly one looks selected; widget2 is used without a null check.
     */
    public void notifyFocusChange(Widget widget1, Widget widget2) {
        super.notifyFocusChange(widget1, widget2);
        if (mode == 2) {
            if (widget1 != null) {
                widget1.setSize(itemWidth, itemHeight);
            }

            widget2.setSize(itemWidth - 3, itemHeight - 3);
        }
    }

    /**
     * Registers this popup with the owner, which shows it; close undoes this.
     */
    public void setOwner(Widget owner) {
        parent = owner;
        if (parent != null) {
            parent.addPopup(this);
        }

    }

    /**
     * Detaches from the owner and drops nextHandler, so the popup no longer forwards commands once
     * closed.
     */
    public void close() {
        if (parent != null) {
            parent.removePopup(this);
        }

        parent = null;
        nextHandler = null;
        this.setFocused(false);
    }

    /**
     * The Emoticon sends its commands to this popup, which lets dispatchCommand see the confirm
     * press while the emoticon is focused.
     */
    public void showSpinnerPanel() {
        this.spinner = new Emoticon();
        spinner.setPosition(0, 0);
        spinner.setNextHandler(this);
        this.setSize(spinner.getWidth2(), spinner.getHeight2());
        this.addChild(spinner);
        this.setButtons(confirmButton, cancelButton);
        spinner.gradientColors = null;
        barHeightValue = 0;
    }

    public boolean dispatchCommand(Object command, Widget source) {
        if (cancelButton == command) {
            close();
            return true;
        } else if (command == confirmButton && source.getFocusedChild() == sizeMenu) {
            // The second size (index 1) is gated: if onKey(2) returns false, the command counts as
            // handled and the popup stays open with nothing applied.
            if (sizeMenu.getFirstSelectedIndex() == 1 && !ScreenHost.currentScreen.onKey(2)) {
                return true;
            } else {
                listener.setFontSize(sizeNames[sizeMenu.getFirstSelectedIndex()]);
                close();
                return true;
            }
        } else if (command == confirmButton && source.getFocusedChild() == convertMenu) {
            boolean flag = convertMenu.isSelected(0);
            if (flag && !ScreenHost.currentScreen.onKey(2)) {
                return true;
            } else {
                if (flag) {
                    listener.setFontStyle(11);
                } else {
                    listener.setFontStyle(1);
                }

                close();
                return true;
            }
        } else if (command == confirmButton && source.getFocusedChild() == spinner) {
            // Emoticons at index 14 and above are gated the same way; lower indices are inserted
            // straight away as their key text.
            if (spinner.getSelectedIndex() >= 14 && !ScreenHost.getCurrentScreen().onKey(2)) {
                return true;
            } else {
                String s = Emoticon.iconKey(spinner.getSelectedIndex());
                listener.insertText(s);
                close();
                return true;
            }
        } else if (command == confirmButton && source == this) {
            // Only the first swatch (index 0) is applied without the onKey(2) check.
            if (getSelectedIndex() > 0 && !ScreenHost.getCurrentScreen().onKey(2)) {
                return true;
            } else {
                listener.setFontColor(colorValues[getSelectedIndex()]);
                close();
                return true;
            }
        } else {
            return false;
        }
    }
}
