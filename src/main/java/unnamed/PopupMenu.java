/*
 * Shows a bordered pop-up list of widgets that closes when an entry is chosen and can open nested
 * menus for entries registered through addSubmenu. setItems builds a ChoiceList and widens every
 * entry to the widest one. resize then fits the menu around the list, capping it at four fifths of
 * the screen height and scrolling past that. dispatchCommand opens a child PopupMenu beside an
 * entry that has a submenu; otherwise it closes this menu and forwards the command to nextHandler.
 * paintChildren marks submenu entries with a small arrow.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class PopupMenu extends DialogPanel
{
    /**
     * Blank-label buttons handed to setButtons; a command from closeButton is turned into a key
     * event on the list.
     */
    private Widget backAction;
    private Widget closeButton;
    /**
     * Maps an entry widget to the widgets of its submenu; addSubmenu creates it on first use.
     */
    private Hashtable subMenus;
    public ChoiceList itemList;
    /**
     * Key code that closes the menu once the parent class has declined the key; it stays zero
     * unless a caller sets it.
     */
    public int selectCode;
    public int itemPadding;

    public PopupMenu(Widget items[], Widget view)
    {
        super(null, view, null);
        backAction = new TextButton(null,"");
        closeButton = new TextButton(null,"");
        itemPadding = 4;
        paddingX = 0;
        paddingY = 0;
        setItemHeight(0);
        fillColor = 0xffffff;
        borderColor = 0x65a4ab;
        setButtonLabel((AnimatedImage)null, (String)null);
        setButtons(closeButton, backAction);
        barHeightValue = 0;
        // With a null array no list is built here, and the caller fills the menu later through
        // setItems.
        setItems(items);
        showBackground = false;
        gradientColors = null;
    }

    public void setItems(Widget items[])
    {
        // The previous list is detached first, so repeated calls do not stack lists. A null array
        // ends the call with the old list out of the panel.
        removeChild(itemList);
        if(items == null)
            return;
        itemList = new ChoiceList();
        itemList.setPadding(3, 3);
        itemList.setSize(width, height);
        int maxWidth = 0;
        // The first pass styles each entry and finds the widest one; the second pass sets every
        // entry to that width, so all rows match.
        for(int i = 0; i < items.length; i++)
        {
            items[i].setTextColor(0);
            if(items[i] instanceof RichTextLabel)
            {
                RichTextLabel label = (RichTextLabel)items[i];
                label.setAlign(itemPadding);
                label.highlightColor = 0xffffff;
            }
            if(items[i].getWidth2() > maxWidth)
                maxWidth = items[i].getWidth2();
        }

        for(int i = 0; i < items.length; i++)
            items[i].setSize(maxWidth, items[i].getHeight2());

        itemList.gradientColors = null;
        itemList.wrapAround = true;
        ((ChoiceList)itemList).owner = this;
        itemList.setItems(0, items);
        itemList.fillColor = -1;
        itemList.borderColor2 = 0xeef854;
        itemList.selectionColor = 0x3980f4;
        itemList.backgroundColor = 0x3980f4;
        itemList.setParentHandler(this);
        itemList.setNextHandler(this);
        itemList.setFocusedItem(this);
        // Focus starts on the first entry.
        itemList.setFocusIndex(0);
        addChild(itemList);
        updateFocus();
        resize();
    }

    public int getContentHeight()
    {
        return itemList.getFocusIndex();
    }

    public void scrollTo(int pos)
    {
        // Focuses the entry at pos, then scrolls by the least amount that brings it fully into
        // view. With a view from 0 to 100 and an entry at y 100 of height 20, the scroll position
        // moves down by 20.
        itemList.setFocusIndex(pos);
        Widget child = itemList.getFocusedChild();
        if(child != null && itemList.canScroll())
            if(child.getY() < itemList.getViewY())
                itemList.setScrollPos(itemList.getScrollPos() - (itemList.getViewY() - child.getY()));
            else if(child.getY() + child.getHeight2() > itemList.getViewY() + itemList.getViewHeight())
                itemList.setScrollPos(itemList.getScrollPos() + ((child.getY() + child.getHeight2()) - (itemList.getViewY() + itemList.getViewHeight())));
    }

    public void close()
    {
        // If the listener is itself a PopupMenu it is closed first, and each one in turn closes
        // its own listener, so closing a submenu also closes the menus above it.
        if(listener != null && (listener instanceof PopupMenu))
            ((PopupMenu)listener).close();
        super.close();
    }

    public void resize()
    {
        int maxWidth = 0;
        Widget items[] = itemList.getItems();
        if(items != null)
        {
            for(int i1 = 0; i1 < items.length; i1++)
                if(items[i1] != null)
                {
                    int itemWidth = items[i1].getWidth2();
                    if(itemWidth > maxWidth)
                        maxWidth = itemWidth;
                }

        }
        // Height is the list's content plus its vertical padding on both sides.
        int height = itemList.getContentLength() + 2 * ((ChoiceList) (itemList)).paddingY;
        if(height > (ScreenHost.canvas.getHeight() * 4) / 5)
        {
            // Limit to four fifths of the screen, rounded down to whole items
            int itemHeight = itemList.getContentLength() / itemList.getItems().length;
            // The average row height is used. With 10 rows of 30 pixels, padding 3 and a 320-pixel
            // screen, the cap of 256 fits 8 rows, giving 240 + 6 = 246.
            height = (ScreenHost.canvas.getHeight() * 4) / 5 / itemHeight * itemHeight + 2 * ((ChoiceList) (itemList)).paddingY;
        }
        // Width is the widest entry plus the view offset and horizontal padding on each side.
        int width = maxWidth + (2 * itemList.getViewX() + 2 * itemList.paddingX);
        itemList.setBounds(0, 0, width, height);
        // A scrolling list gets 3 more pixels of padding at the top and bottom and extra width for
        // the scroll bar, and its scroll state is then recomputed for the new bounds.
        if(itemList.canScroll())
        {
            int offset = 3;
            itemList.setPadding(itemList.paddingX, ((ChoiceList) (itemList)).paddingY + offset);
            height += 2 * offset;
            width += itemList.getScrollBarOffset();
            itemList.setBounds(0, 0, width, height);
            itemList.onScrollChanged();
        }
        // The menu keeps its position; only its size changes.
        setBounds(getX(), getY(), width, height);
    }

    public void paintChildren(Graphics g)
    {
        super.paintChildren(g);
        // Only registered entries that overlap the list's visible area get an arrow.
        if(subMenus == null || subMenus.isEmpty())
            return;
        for(Enumeration it = subMenus.keys(); it.hasMoreElements();)
        {
            Widget item = (Widget)it.nextElement();
            if(!item.intersects(itemList.getViewX(), itemList.getViewY(), itemList.getViewWidth(), itemList.getViewHeight()))
                continue;
            int arrowSize = 4;
            int x = item.getX() + item.getWidth2();
            int y = item.getY() + item.getHeight2() / 2;
            // Small triangle marking an entry that opens a submenu
            g.setColor(0x2b0fd);
            // Vertical lines of length 1, 3, 5 and 7, drawn from x+4 back to x+1, form a
            // right-pointing triangle just past the entry's right edge.
            for(int i = 0; i < arrowSize; i++)
                g.drawLine(x + arrowSize - i, y - i, x + arrowSize - i, y + i);
        }

    }

    public void addSubmenu(Widget item, Widget items[])
    {
        // A null array removes the entry's submenu; otherwise the submenu widgets get black text,
        // like the main entries.
        if(subMenus == null)
            subMenus = new Hashtable(1);
        if(items != null)
        {
            for(int i = 0; i < items.length; i++)
                items[i].setTextColor(0);
            subMenus.put(item, items);
            return;
        } else
        {
            subMenus.remove(item);
            return;
        }
    }

    public boolean handleKey(int code, int state)
    {
        // The parent class gets the key first; only keys it declines are compared with selectCode.
        if(super.handleKey(code, state))
            return true;
        if(code == selectCode)
        {
            close();
            return true;
        } else
        {
            return false;
        }
    }

    public boolean dispatchCommand(Object button, Widget sender)
    {
        if(closeButton != null && closeButton.equals(button))
        {
            // The close button does not close the menu directly; it sends key (0, 8) to the list
            // and returns the list's answer.
            return itemList.handleKey(0, 8);
        }
        if(super.dispatchCommand(button, sender))
            return true;
        // Entries with no submenu, and any command when none are registered, fall through to the
        // close-and-forward branch.
        Widget subMenu[] = subMenus != null ? (Widget[])subMenus.get(button) : null;
        if(subMenu != null)
        {
            // The child menu reports to the same nextHandler, so an entry chosen in it reaches the
            // same target as one chosen here.
            PopupMenu menu = new PopupMenu(subMenu, nextHandler);
            if(button instanceof Widget)
            {
                int posY = ((Widget)button).getY();
                // The child lines up with the chosen entry but is pushed up to stay above the
                // command bar. With a 320-pixel screen, a 30-pixel bar, this menu at y 200, the
                // entry at 60 and a child 80 high, 340 exceeds 290, so posY becomes 10.
                if(getY() + posY + menu.getHeight2() > ScreenHost.canvas.getHeight() - CommandBar.barHeight)
                    posY = (ScreenHost.canvas.getHeight() - CommandBar.barHeight - menu.getHeight2()) - getY();
                // The child opens to the right of this menu, or to the left by its own width if it
                // would pass the screen's right edge.
                int posX = getWidth2();
                if(menu.getWidth2() + getWidth2() + getX() > ScreenHost.canvas.getWidth())
                    posX = -menu.getWidth2();
                menu.setPosition(posX, posY);
            }
            if(getResult() != null)
                menu.setCancelResult(getResult());
            menu.attachTo(this);
        } else
        {
            // nextHandler is copied before close(), so the command goes to the handler that was
            // set when it arrived. Every command that reaches this point counts as handled.
            Widget nextHandler = this.nextHandler;
            close();
            if(nextHandler != null)
                nextHandler.dispatchCommand(button, sender);
        }
        return true;
    }

    public void addItem(Widget item, int position)
    {
        // Styles the entry the way setItems does, but neither widens it to match the others nor
        // calls resize.
        item.setTextColor(0);
        if(item instanceof RichTextLabel)
        {
            RichTextLabel label = (RichTextLabel)item;
            label.setAlign(itemPadding);
            label.highlightColor = 0xffffff;
        }
        itemList.insertItem(item, position);
    }

    public void setItemSelectedAt(int index, boolean state)
    {
        // index must lie within the list's current items.
        setItemSelected(itemList.getItems()[index], state);
    }

    public void setItemSelected(Widget child, boolean state)
    {
        // Disabling an entry also drops its focus. If the focused entry can no longer be selected,
        // focus moves to the first entry that can.
        if(!state)
            child.setFocused(false);
        child.selectable = state;
        Widget focused = itemList.getFocusedChild();
        if(focused != null && !focused.selectable)
            itemList.setFocusIndex(itemList.findFirstSelectable());
    }
}
