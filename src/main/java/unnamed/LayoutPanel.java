/*
 * Lays out a tabbed panel: every addItem call adds a header TextButton as a child of the
 * underlying CommandBar and a content widget to the items vector, so header index and content
 * index match. The content widgets fill the area below the header row, down to the button bar.
 * relayoutItems sizes the headers either evenly or by text width, giving extra room to the focused
 * header, and reruns after each header change. Key presses, painting, server actions and show/hide
 * events are shared between the header row and the selected content widget.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LayoutPanel extends CommandBar {

    /** 保存每個項目內容的陣列。 */
    private Vector items;

    /*
     * fields for internal use
     */
    private boolean horizontal;
    private boolean compact;
    /**
     * Height of the header row and y of every content widget.
     */
    private int itemOffset; // item.y == card area offset

    /** Creates a LayoutPanel with no items. */
    public LayoutPanel() {
        super();
        itemOffset = titleHeight;
        horizontal = true;
        compact = true;
        items = new Vector(5);
        setPadding(2, 5);
        setButtonSize(0, 0);
        setSoftKeys(2, 5);
    }

    /**
     * titles and items are read in pairs, so items must hold at least as many entries as titles.
     */
    public LayoutPanel(String[] titles, Widget[] items, boolean compact, boolean horizontal) {
        this();
        this.horizontal = horizontal;
        setCompact(compact);
        if (titles != null && items != null) {
            for (int i = 0; i < titles.length; ++i) {
                addItem(titles[i], items[i]);
            }
        }
    }

    public void setCompact(boolean value) {
        compact = value;
        // The offset only changes widgets laid out afterwards, either by the next addItem or by
        // setSize.
        itemOffset = value ? titleHeight : Theme.getPrimaryHeight();
    }

    public void addItem(String title, Widget item) {
        if (title == null) {
            title = "";
        }
        // The header button is added as a child so that the base bar's selection moves over the
        // headers; relayoutItems runs before the content is placed.
        super.addChild(new TextButton(null, title, compact));
        relayoutItems();
        item.setFocused(true);
        layoutItem(item);
        items.addElement(item);
    }

    public void addItemLinked(String title, Widget item, Widget back) {
        addItem(title, item);
        item.setBackComponent(back);
    }

    public void layoutItem(Widget item) {
        int y = itemOffset;
        // Content runs from the header row down to the top of the button bar.
        item.setBounds(0, y, width, height - getBarHeight() - y);
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        if (items != null) {
            // The null check covers calls made before the constructor assigns items, such as one
            // from the superclass constructor.
            for (int i = items.size() - 1; i >= 0; --i) {
                layoutItem((Widget) items.elementAt(i));
            }
        }
    }

    public Widget getSelectedItem() {
        if (items.size() == 0) {
            return null;
        }
        // The selected header index doubles as the content index.
        return (Widget) items.elementAt(getSelectedIndex());
    }

    public Widget getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return (Widget) items.elementAt(index);
        } else {
            return null;
        }
    }

    private void relayoutItems() {
        int count = getChildCount();
        int focus = super.getSelectedIndex();
        int gap = 10;
        int spacing = 0;
        if (count == 0) {
            return;
        }
        if (horizontal) {
            // 平均分配寬度，選取的項目多 gap，最後一項補滿剩下的寬度
            int unfocusWidth = (width - spacing * (count + 1)) / count - gap / count;
            int x = spacing;
            for (int i = 0; i < count; ++i) {
                Widget item = getChild(i);
                int w = unfocusWidth;
                if (i == focus) {
                    w += gap;
                }
                // The last header takes whatever width is left, absorbing rounding.
                if (i == count - 1) {
                    w = width - x;
                }
                item.setBounds(x, getContentWidth() + (getContentWidth() == 0 ? 0 : 0), w, itemOffset);
                x += w + spacing;
            }
        } else {
            int x = 0;
            int focusIndex = super.getSelectedIndex();
            int totalW = 0;
            int[] widths = new int[count];
            for (int i = 0; i < count; ++i) {
                TextButton c = (TextButton) getChild(i);
                String text = c.getText();
                // Header width is the text width plus 20 pixels of padding, with a minimum of 25.
                int w = Theme.getPrimaryFont().stringWidth(text) + 4 * 5;
                if (w < 25) {
                    w = 25;
                }
                widths[i] = w;
                c.setBounds(x, 0, w, itemOffset);
                x += w;
                totalW += w;
            }

            int actW = totalW;
            if (actW > width) {
                // 超出寬度時，讓項目互相重疊
                int avgHideW = totalW - width;
                // Example: 4 headers totalling 300 in width 240, focus 1: the excess of 60 is
                // spread over count - 2 = 2 shifts of 30. When focus is on the last header, count
                // - 1 shifts are used instead.
                int hideProtectIndex = focusIndex == count - 1 ? 1 : 2;
                // Skips the division when no header would be shifted, avoiding a divide by zero.
                if (count != hideProtectIndex) {
                    avgHideW /= count - hideProtectIndex;
                }
                int hideW = avgHideW;

                if (hideW < 0) {
                    return;
                }

                int offset = 0;
                for (int i = 1; i < count; ++i) {
                    Widget c = getChild(i);
                    offset += widths[i - 1];
                    // Every header except the one just after the focused header is pulled left by
                    // hideW, so the focused header keeps its full width.
                    if (i < focusIndex) {
                        if (i > 0) {
                            offset -= hideW;
                        }
                    } else if (i == focusIndex) {
                        offset -= hideW;
                    } else if (i > focusIndex && i > focusIndex + 1) {
                        offset -= hideW;
                    }

                    c.x = offset;
                    System.out.println("hideWidth=" + hideW + " actW=" + actW + " c.x=" + c.x + " c.width=" + c.width);
                }

            } else if (actW < width) {
                // 不足寬度時，把剩下的寬度平均分給各項目
                int len = width - actW;
                // Example: 40 spare pixels over 3 headers gives 13 each; each header moves right
                // by 13 per earlier header, and the last one also takes the remainder of 1.
                int avgLen = len / count;

                for (int i = 0; i < count; ++i) {
                    Widget child = getChild(i);
                    child.x += i * avgLen;
                    child.width += avgLen;
                    if (i == count - 1) {
                        child.width += len % count;
                    }
                }
            }
        }
    }

    /**
     * 先繪製子元件，再把選取的項目畫在最上層。
     */
    public void paintChildren(Graphics g) {
        // Headers are drawn by the base class first, then the selected content is painted over
        // them.
        super.paintChildren(g);
        int focus = getSelectedIndex();
        if (focus >= 0 && focus < items.size()) {
            ((Widget) items.elementAt(focus)).paint(g);
        }
    }

    public boolean handleKey(int keyCode, int pressType) {
        // 6 鍵先交給選取的項目處理
        if (keyCode == Canvas.KEY_NUM6 || !super.handleKey(keyCode, pressType)) {
            int focus = getSelectedIndex();
            if (focus >= 0 && focus < items.size()) {
                Widget item = (Widget) items.elementAt(focus);
                boolean ret = item.handleKey(keyCode, pressType);
                // Focus is restored on the content after it handles the key.
                item.setFocused(true);
                return ret;
            } else {
                if (keyCode == Canvas.KEY_NUM6) {
                    // With no content widget selected, KEY_NUM6 falls back to the header row, and
                    // headers are resized if it consumes the key.
                    if (super.handleKey(keyCode, pressType)) {
                        relayoutItems();
                        return true;
                    }
                }
                return false;
            }
        } else {
            // The header row consumed the key, so the selection may have moved and the headers are
            // resized to give the new focus its gap.
            relayoutItems();
            return true;
        }
    }

    public void deactivate() {
        super.deactivate();
        int focus = getSelectedIndex();
        if (focus >= 0 && focus < items.size()) {
            ((Widget) items.elementAt(focus)).deactivate();
        }
    }

    public boolean dispatchAction(int action, ByteReader reader) {
        // 從選取的項目開始，先交給各項目處理
        int focusIndex = items.indexOf(getSelectedItem());
        if (focusIndex == -1) {
            focusIndex = 0;
        }
        for (int i = 0; i < items.size(); ++i) {
            Widget child = (Widget) items.elementAt((i + focusIndex) % items.size());
            if (child.dispatchAction(action, reader)) {
                return true;
            }
        }
        return super.dispatchAction(action, reader);
    }

    public void notifyFocusChange(Widget current, Widget parent) {
        super.notifyFocusChange(current, parent);
        // A focus change can change which header gets the extra width.
        relayoutItems();
    }

    public void onShow() {
        super.onShow();
        if (getSelectedItem() != null) {
            getSelectedItem().onShow();
        }
    }

    public void onHide() {
        super.onHide();
        if (getSelectedItem() != null) {
            getSelectedItem().onHide();
        }
    }
}
