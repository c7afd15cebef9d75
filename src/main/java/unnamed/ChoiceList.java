/*
 * Shows a vertical list of Widget items on top of ScrollableList, keeping a selection flag per
 * item and one focused item. setItems replaces the items and resets the flags and focus, and
 * insertItem, removeItem and clearItems all rebuild through it. onScrollChanged stacks the items
 * top to bottom, shifted by the scroll position. paintContent draws only the items in view and
 * adds a marker that depends on the mode: an optional focus icon (SELECTION_NONE), a two-frame
 * check icon (SELECTION_SINGLE) or a drawn check box (SELECTION_MULTIPLE). handleGameKey moves
 * focus with key codes 1 and 6, and key 8 toggles the focused item's flag and dispatches it; the
 * OK button replays key 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceList extends ScrollableList {

    public static final int SELECTION_NONE = 0;
    public static final int SELECTION_SINGLE = 1;
    public static final int SELECTION_MULTIPLE = 2;
    /**
     * Sender passed to dispatchCommand on key 8; when null, the list itself is the sender.
     */
    public Widget owner;
    /**
     * Colour fields below zero turn off the matching fill or outline in paintItem and
     * paintFocusHighlight.
     */
    public int selectionColor = 0xFAFE8F;
    public int backgroundColor = 0xEECA00;
    public int borderColor2 = 0xD2DA22;
    /**
     * When set, moving past the last selectable item jumps to the first one, and moving past the
     * first jumps to the last.
     */
    public boolean wrapAround;

    private AnimatedImage checkIcon;
    /**
     * Width of the marker column left of the items: 4 in SELECTION_NONE, otherwise 16.
     */
    private int iconWidth;
    /**
     * One flag per entry of items; setItems always replaces both arrays together so their lengths
     * match.
     */
    private boolean[] selected;
    private Widget[] items;
    private int mode = SELECTION_NONE;
    /**
     * Two frame values: entry 0 for the normal state, entry 1 for the focused or selected state.
     */
    private int[] iconFrameIndices;
    private AnimatedImage iconFrames;
    private int focusIndex = 0;
    /**
     * Object whose dispatchCommand receives key 8 commands; when null, the list receives them.
     */
    private Widget focusedItem;
    private Widget okButton;

    public ChoiceList() {
        selected = new boolean[0];
        items = new Widget[0];
    }

    public void setItems(int mode, Widget[] items) {
        // Null is treated as an empty list, which clearItems relies on.
        if (items == null) {
            items = new Widget[0];
        }

        if (items.length > 0) {
            // The scroll step becomes the first item's height; an empty list keeps the previous
            // step.
            setScrollStep(items[0].getHeight2());
        }

        // The icon column width follows the mode passed in, even when that mode is negative and is
        // then ignored below.
        if (mode == 0) {
            iconWidth = 4;
        } else {
            iconWidth = 16;
        }
        boolean[] _selected = new boolean[items.length];

        // Single-selection lists start with the first item selected; the other modes start with
        // nothing selected.
        if (mode == 1 && _selected.length > 0) {
            _selected[0] = true;
        }
        this.selected = _selected;
        this.items = items;

        // A negative mode, as passed by clearItems, keeps the current mode.
        if (mode >= SELECTION_NONE) {
            this.mode = mode;
        }
        onScrollChanged();
        // setFocusIndex ignores -1, so a list with no selectable item keeps its old focus index.
        setFocusIndex(findFirstSelectable());

        setScrollPos(0);
    }

    public void setItemsFromStrings(int mode, String[] items) {
        setItemsFromStringsWithFlag(mode, items, false);
    }

    public void setItemsFromStringsWithFlag(int mode, String[] items, boolean flag) {
        RichTextLabel[] labelItems = null;

        if (items != null) {
            labelItems = new RichTextLabel[items.length];

            for (int i = 0; i < items.length; i++) {
                labelItems[i] = new RichTextLabel();
                // Same alignment value that createIconTextItemAt sets on its labels.
                labelItems[i].setAlign(0x4);
                labelItems[i].textColor = 0;
                labelItems[i].layout(items[i], 0, flag);
                labelItems[i].setAutoScroll(true);
            }
        }
        setItems(mode, labelItems);
    }

    public void insertItem(Widget item, int index) {
        int oldFocusIndex = getFocusIndex();
        int oldScrollPos = getScrollPos();

        // Out-of-range indices are clamped, so negative values prepend and large values append.
        if (index < 0) {
            index = 0;
        }

        if (index > items.length) {
            index = items.length;
        }
        Widget[] newItems = new Widget[items.length + 1];

        if (index > 0) {
            System.arraycopy(items, 0, newItems, 0, index);
        }

        if (items.length - index > 0) {
            System.arraycopy(items, index, newItems, index + 1, items.length - index);
        }
        newItems[index] = item;

        // Keeps focus on the same widget when the insertion lands at or before it.
        if (oldFocusIndex != -1 && index <= focusIndex) {
            focusIndex++;
        }

        // setItems resets the scroll position to 0 and refocuses the first selectable item, so the
        // saved focus and scroll are reapplied afterwards.
        setItems(mode, newItems);
        setFocusIndex(oldFocusIndex);
        setScrollPos(oldScrollPos);
    }

    public void removeItem(int index) {
        int oldFocusIndex = getFocusIndex();
        // The scroll position drops by the removed item's height so the items below it stay
        // roughly in place; it is clamped at 0.
        int oldScrollPos = getScrollPos() - items[index].getHeight2();

        if (oldScrollPos < 0) {
            oldScrollPos = 0;
        }
        Widget[] newItems = new Widget[items.length - 1];
        System.arraycopy(items, 0, newItems, 0, index);

        if (index + 1 < items.length) {
            // Shifts the tail one slot left; this is skipped when the last item is removed.
            System.arraycopy(items, index + 1, newItems, index, newItems.length - index);
        }
        setItems(mode, newItems);

        if (getFocusIndex() >= newItems.length) {
            setFocusIndex(newItems.length - 1);
        }

        // Focus that pointed past the new end moves to the last item.
        if (oldFocusIndex >= newItems.length) {
            oldFocusIndex = newItems.length - 1;
        }
        setFocusIndex(oldFocusIndex);
        setScrollPos(oldScrollPos);
    }

    public void clearItems() {
        setItems(-1, (Widget[]) null);
    }

    public Widget[] getItems() {
        return items;
    }

    public final Widget getFocusedChild() {
        // Returns null when the list is empty or the focus index is out of range.
        return (focusIndex >= 0 && focusIndex < items.length) ? items[focusIndex] : null;
    }

    public final void setSelected(Object item) {
        // Focuses the matching item without changing any selection flag; an item that is not in
        // the list is ignored.
        int index = UiUtil.indexOf(item, items);

        if (index != -1) {
            setFocusIndex(index);
        }
    }

    public void setFocusedItem(Widget item) {
        focusedItem = item;
    }

    public void setSelected(int index, boolean selected) {
        if (this.selected == null || index < 0 || index >= this.selected.length) {
            return;
        }

        // Outside multiple mode, selecting one item clears all the others first, while deselecting
        // touches only the given index.
        if (selected && mode != SELECTION_MULTIPLE) {
            for (int i = 0; i < this.selected.length; i++) {
                this.selected[i] = false;
            }
        }
        this.selected[index] = selected;
    }

    public void setFocusIndex(int index) {
        // Negative indices, an empty list and the already focused index are ignored, so no
        // notification fires for them.
        if (index >= 0 && items.length > 0 && focusIndex != index) {
            Widget oldFocused = null;
            Widget newFocused = null;

            if (focusIndex >= 0 && focusIndex < items.length) {
                items[focusIndex].setFocused(false);
                oldFocused = items[focusIndex];
            }
            focusIndex = index;

            if (focusIndex >= 0 && focusIndex < items.length) {
                items[focusIndex].setFocused(true);
                newFocused = items[focusIndex];
            }

            // Listeners are told only when a different widget actually gains focus.
            if (oldFocused != newFocused) {
                notifyFocusChange(oldFocused, newFocused);
            }
        }
    }

    public int getFocusIndex() {
        // Returns -1 for an empty list even though focusIndex keeps its stored value.
        return (items.length > 0) ? focusIndex : -1;
    }

    public boolean isSelected(int index) {
        return (index >= 0 && index < selected.length) ? selected[index] : false;
    }

    public int[] getSelectedIndices() {
        // The first pass counts the set flags so the result array can be sized exactly.
        int count = 0;

        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                count++;
            }
        }

        if (count > 0) {
            int[] indices = new int[count];
            int index = 0;

            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    indices[index++] = i;
                }
            }
            return indices;
        }
        // Returns null rather than an empty array when nothing is selected.
        return null;
    }

    public int getFirstSelectedIndex() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return i;
            }
        }
        return -1;
    }

    public void setIconFrames(AnimatedImage icons, int[] frameIndices) {
        iconFrames = icons;
        iconFrameIndices = frameIndices;
    }

    @Override
    public void onScrollChanged() {
        // Re-applies the current size before laying out the items.
        setSize(width, height);
        int currentX = getViewX() + paddingX;

        // In single and multiple modes, items start after the icon column.
        if ((mode == SELECTION_SINGLE) || (mode == SELECTION_MULTIPLE)) {
            currentX += iconWidth;
        }
        // Item tops are viewY minus the scroll position plus the heights above them. With heights
        // 20 and 30, viewY 0 and scroll 10, the tops are -10 and 10, and the content length is 50.
        int currentY = getViewY();
        int totalHeight = 0;
        currentY -= getScrollPos();

        for (int i = 0; i < items.length; i++) {
            Widget item = items[i];

            // A positive x on an item overrides the running x, and that x is kept for the items
            // after it.
            if (item.getX() > 0) {
                currentX = item.getX();
            }
            item.setPosition(currentX, currentY + totalHeight);
            totalHeight += item.height;
        }
        setContentLength(totalHeight);
    }

    @Override
    public boolean handleGameKey(int keyState, int keyCode) {
        Widget item = getFocusedChild();

        // let a nested list handle the key first and keep its focused child visible
        if (item instanceof ScrollableList && ((ScrollableList) item).handleGameKey(keyState, keyCode)) {
            // The parent scrolls by the nested list's step only when the nested focused child
            // would leave the view upward (key 1) or downward (key 6).
            Widget childChild = item.getFocusedChild();

            switch (keyCode) {
                case 1:

                    if (item.getY() + childChild.getY() < getViewY()) {
                        setScrollPos(getScrollPos() - ((ScrollableList) item).getScrollStep());
                    }
                    break;

                case 6:

                    if (item.getY() + childChild.getY() + childChild.getHeight2() > getViewY() + getViewHeight()) {
                        setScrollPos(getScrollPos() + ((ScrollableList) item).getScrollStep());
                    }
                    break;
            }

            return true;
        }

        // While the focused item is still cut off in the direction of travel, the key goes to
        // ScrollableList first and focus stays put.
        if ((item = getFocusedChild()) != null) {
            if (keyCode == 1 && item.getY() < getViewY()) {
                return super.handleGameKey(keyState, keyCode);
            }

            if (keyCode == 6 && item.getY() + item.getHeight2() > getViewY() + getViewHeight()) {
                return super.handleGameKey(keyState, keyCode);
            }
        }

        switch (keyCode) {
            case 1: {
                int nextIndex = findPreviousSelectable();

                if (nextIndex != -1) {
                    setFocusIndex(nextIndex);
                    item = items[focusIndex];
                    // Look-ahead: if the new item's bottom is in the top half of the view height
                    // and another selectable item exists above it, the visibility test uses that
                    // item instead.
                    int nextIndex2 = findPreviousSelectable();

                    if (nextIndex2 != -1 && (item.getY() + item.getHeight2() < getViewHeight() / 2)) {
                        item = items[nextIndex2];
                    }

                    // If the tested item is visible, the key is consumed; otherwise it falls
                    // through to ScrollableList.
                    if (item.getY() >= getViewY()) {
                        return true;
                    }
                } else if (wrapAround) {
                    setFocusIndex(findLastSelectable());
                    // Wrapping upward scrolls to the end so that the last item is shown.
                    setScrollPos(getContentLength() - getViewHeight());
                    return true;
                }
                break;
            }

            case 6: {
                int nextIndex = findNextSelectable();

                if (nextIndex != -1) {
                    setFocusIndex(nextIndex);
                    item = items[focusIndex];
                    int nextIndex2 = findNextSelectable();

                    // Mirror of key 1: past the middle of the view, the item after the new focus
                    // must also fit before the key is consumed.
                    if (nextIndex2 != -1 && (item.getY() > getViewHeight() / 2)) {
                        item = items[nextIndex2];
                    }

                    if (item.getY() + item.getHeight2() <= getViewY() + getViewHeight()) {
                        return true;
                    }
                } else if (wrapAround) {
                    setFocusIndex(findFirstSelectable());
                    setScrollPos(0);
                    return true;
                }
                break;
            }

            case 8: {
                int old = focusIndex;
                int i;

                // Outside multiple mode, key 8 clears every flag first, so the focused flag is
                // toggled from a clean state.
                if (mode != SELECTION_MULTIPLE) {
                    for (i = 0; i < selected.length; i++) {
                        selected[i] = false;
                    }
                }

                if (old >= 0 && old < selected.length) {
                    selected[old] = !selected[old];
                    Widget focusedItem = this.focusedItem;

                    if (focusedItem == null) {
                        focusedItem = this;
                    }

                    // Only selectable items are dispatched; the flag still toggles for
                    // non-selectable ones, and the key is always consumed.
                    if (items != null && items.length > 0 && items[old] != null && items[old].selectable) {
                        focusedItem.dispatchCommand(items[old], (owner == null) ? this : owner);
                    }
                }
                return true;
            }

            default:
                break;
        }
        return super.handleGameKey(keyState, keyCode);
    }

    public int findNextSelectable() {
        // The scan starts after the focus index and skips negative indices, so a focus of -1 finds
        // the first selectable item.
        for (int i = focusIndex + 1; i < items.length; i++) {
            if (i >= 0 && items[i].selectable) {
                return i;
            }
        }
        return -1;
    }

    public int findPreviousSelectable() {
        // The scan starts before the focus index and skips indices past the end, so an
        // out-of-range focus still finds a valid item.
        for (int i = focusIndex - 1; i >= 0; i--) {
            if (i < items.length && items[i].selectable) {
                return i;
            }
        }
        return -1;
    }

    public int findFirstSelectable() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].selectable) {
                return i;
            }
        }
        return -1;
    }

    public int findLastSelectable() {
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].selectable) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void paintContent(Graphics g) {
        super.paintContent(g);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Items are clipped to the view area, so partly scrolled items are cut at its edges.
        g.clipRect(getViewX(), getViewY(), getViewWidth(), getViewHeight());
        int w = getWidth2();
        int h = getHeight2();
        Widget[] list = items;

        for (int i = 0; i < list.length; i++) {
            Widget item = list[i];

            // Items outside the view are not painted; the focus highlight appears only while the
            // list itself has focus.
            if (item.intersects(getViewX(), getViewY(), getViewWidth(), getViewHeight())) {
                paintItem(g, item, i == focusIndex && isFocused(), i);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // The outline spans the whole widget and is drawn after the saved clip is restored, so the
        // view clip does not cut it off.
        if (fillColor >= 0) {
            g.setColor(0xD0D0BF);
            g.drawRoundRect(0, 0, w, h, 4, 4);
        }
    }

    public void paintItem(Graphics g, Widget item, boolean focused, int index) {
        int itemY = item.getY();
        // Assumes index is within the flag array, which holds because paintContent passes indices
        // of items.
        boolean selected = this.selected[index];
        int viewX = getViewX();
        int viewWidth = getViewWidth() - 1;

        switch (mode) {
            case 0: {
                // SELECTION_NONE: a highlight across the full view width, plus an optional icon
                // whose frame shows focus.
                paintFocusHighlight(g, item, focused, viewWidth, viewX, itemY);
                AnimatedImage icon = iconFrames;

                if (icon != null && item.selectable) {
                    int iconHeight = icon.getHeight2();
                    icon.setPosition(viewX + 2, itemY + ((item.getHeight2() - iconHeight + 1) / 2));

                    if (focused) {
                        icon.setFrameValue(iconFrameIndices[1]);
                    } else {
                        icon.setFrameValue(iconFrameIndices[0]);
                    }
                    icon.paint(g);
                }
                break;
            }

            case 1: {

                if (focused) {
                    // The highlight is the item's width plus 8, capped at the view width, and
                    // starts after the icon column.
                    int w = item.getWidth2() + 8;

                    if (w > viewWidth) {
                        w = viewWidth;
                    }

                    if (selectionColor >= 0) {
                        g.setColor(selectionColor);
                        g.fillRoundRect(viewX + iconWidth, itemY, w, item.getHeight2() - 1, 4, 4);
                    }

                    if (borderColor2 >= 0) {
                        g.setColor(borderColor2);
                        g.drawRoundRect(viewX + iconWidth, itemY, w, item.getHeight2() - 1, 4, 4);
                    }
                }

                // The default check icon is loaded once, with two frames from the bundled
                // resource; default frame indices 0 and 1 are set only when no custom icons were
                // given.
                if (checkIcon == null) {
                    checkIcon = new AnimatedImage();
                    Image[] mImages = UiUtil.createImages(new int[]{
                        0x12
                    }, "/local.pak");
                    checkIcon.setImageFrames(mImages[0], 2);

                    if (iconFrames == null) {
                        iconFrameIndices = new int[]{
                            0,
                            1
                        };
                    }
                }
                AnimatedImage imgIcon = checkIcon;

                if (iconFrames != null) {
                    imgIcon = iconFrames;
                }
                int iconWidth = imgIcon.getWidth2();
                int iconHeight = imgIcon.getHeight2();
                // The icon is centred in the icon column and vertically on the item; the extra 1
                // rounds odd differences down.
                imgIcon.setPosition(viewX + (this.iconWidth - iconWidth) / 2, itemY + ((item.getHeight2() - iconHeight + 1) / 2));

                if (selected) {
                    imgIcon.setFrameValue(iconFrameIndices[1]);
                } else {
                    imgIcon.setFrameValue(iconFrameIndices[0]);
                }
                imgIcon.paint(g);
                break;
            }

            case 2: {

                if (focused) {
                    g.setColor(0);
                    int w = item.getWidth2() + 8;

                    if (w > viewWidth) {
                        w = viewWidth;
                    }

                    if (selectionColor >= 0) {
                        g.setColor(selectionColor);
                        g.fillRoundRect(viewX + iconWidth, itemY, w, item.getHeight2() - 1, 4, 4);
                    }

                    if (borderColor2 >= 0) {
                        g.setColor(borderColor2);
                        g.drawRoundRect(viewX + iconWidth, itemY, w, item.getHeight2() - 1, 4, 4);
                    }
                }
                // A fixed 12x12 box; with the 16-pixel icon column it sits 2 pixels in from viewX.
                int iconWidth = 12;
                int iconHeight = 12;
                int iconX = viewX + (this.iconWidth - iconWidth) / 2;
                int iconY = itemY + ((item.getHeight2() - iconHeight + 1) / 2);
                g.setColor(0xFFFFFF);
                g.fillRect(iconX, iconY, iconWidth, iconHeight);
                g.setColor(0x1D5281);
                g.drawRect(iconX, iconY, iconWidth, iconHeight);

                if (selected) {
                    // The check mark is drawn as short vertical strokes around the box centre,
                    // running from lower left to upper right.
                    int ix = iconX + iconWidth / 2;
                    int iy = iconY + iconHeight / 2;
                    g.setColor(0x22A122);
                    g.drawLine(ix - 2, iy - 1, ix - 2, iy);
                    g.drawLine(ix - 1, iy, ix - 1, iy + 1);
                    g.drawLine(ix, iy, ix, iy + 2);
                    g.drawLine(ix + 1, iy - 1, ix + 1, iy);
                    g.drawLine(ix + 2, iy - 2, ix + 2, iy - 1);
                    g.drawLine(ix + 3, iy - 3, ix + 3, iy - 1);
                }
                break;
            }
        }
        // The item's own focus state is refreshed from the painter's decision before it paints
        // itself.
        item.setFocused(focused);
        item.paint(g);
    }

    public void paintFocusHighlight(Graphics g, Widget item, boolean focused, int width, int x, int y) {
        // Nested ChoiceList items get no row highlight here.
        if (focused && (item instanceof ChoiceList == false)) {
            int w = width;

            if (selectionColor >= 0) {
                g.setColor(selectionColor);
                g.fillRoundRect(x, y, w, item.getHeight2() - 1, 8, 8);
            }

            if (borderColor2 >= 0) {
                g.setColor(borderColor2);
                g.drawRoundRect(x, y, w, item.getHeight2() - 1, 8, 8);
            }
        }
    }

    public Widget getOkButton() {
        // Created once on first request with a fixed label, and rebuilt if the field holds
        // something other than a TextButton.
        if (okButton == null || okButton instanceof TextButton == false) {
            okButton = new TextButton(null, "確定");
        }
        return okButton;
    }

    public boolean dispatchCommand(Object command, Widget sender) {
        // Pressing the OK button acts like key 8 on the focused item.
        if (okButton != null && okButton == command) {
            handleGameKey(0, 8);
            return true;
        }
        return super.dispatchCommand(command, sender);
    }

    public static Widget createIconTextItem(AnimatedImage icon, RichTextLabel item, int width, int height) {
        // Places the icon 1 pixel from the left edge.
        return createIconTextItemAt(icon, item, width, height, 1);
    }

    public static Widget createIconTextItemAt(AnimatedImage icon, RichTextLabel item, int width, int height, int posX) {

        Widget itemWidget = new Widget();
        // The container is as tall as the largest of the requested height, the icon and the label.
        itemWidget.setSize(width, Math.max(Math.max(height, icon.getHeight2()), item.getHeight2()));

        icon.setPosition(posX, (itemWidget.getHeight2() - icon.getHeight2()) / 2);
        itemWidget.addChild(icon);
        item.setAlign(0x4);
        // The label starts 4 pixels right of the icon and is centred vertically; an icon at x 1
        // with width 16 puts the label at x 21.
        item.setPosition(icon.getX() + icon.getWidth2() + 4, (itemWidget.getHeight2() - item.getHeight2()) / 2);
        item.setTextColor(0);
        itemWidget.addChild(item);

        // With a positive width, the label is cut to the space left of it (100 minus 21 gives 79)
        // and scrolls within the container.
        if (width > 0) {
            item.setSize(width - item.getX(), item.getHeight2());
            item.attachScroll(true, itemWidget);
        }
        return itemWidget;
    }
}
