/*
 * Acts as a drop-down field: a label showing the current choice, with a button and arrow drawn at
 * its right edge, plus a ChoiceList that opens as a popup on the owner widget. Action 8 opens the
 * list below the label, and the list's events come back through dispatchCommand, which closes the
 * popup and copies the chosen item's first line into the label. setItems or setStringItems must
 * supply the items and the owner before the list can open. Every setText resizes the label to fit
 * its text and widest item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PopupMenu2 extends RichTextLabel
{
  /**
   * Holds the choices; it is on screen only while it is added as a popup to owner.
   */
  private ChoiceList items = new ChoiceList();
  private int background;
  private int buttonFillColor;
  private int buttonBorderColor;
  private int lineColor;
  public Widget owner;

  public PopupMenu2()
  {
    this.focusFillColor = 16696832;
    this.fillColor = 16777215;
    this.borderColor = 0;
    this.background = 16777215;
    this.buttonFillColor = 11778499;
    this.buttonBorderColor = 15527148;
    this.lineColor = 0;
    setAlign(4);
  }

  public boolean handleKey(int keyCode, int action)
  {
    if (super.handleKey(keyCode, action))
      return true;
    if (action == 8) {
      // Action 8 is used only when the base class did not handle the key; with no items,
      // showDropdown returns false.
      return showDropdown();
    }
    return false;
  }

  public boolean showDropdown()
  {
    if (this.items.getItems().length > 0) {
      // At most four rows are visible, and the first item's height is used for all of them.
      // Example: 6 items of height 16 with paddingY 2 give 4 * 16 + 4 + 2 = 70.
      int i = Math.min(this.items.getItems().length, 4) * this.items.getItems()[0].getHeight2();
      i += 2 * this.items.paddingY + 2;

      // absolute position of the focused chain inside the owner
      int j = 0;
      int k = 0;
      // Starts at the owner's focused child, so the sums are relative to the owner and include the
      // offset of each nested focused widget.
      Widget child = this.owner.getFocusedChild();
      while (child != null) {
        j += child.x;
        k += child.y;
        child = child.getFocusedChild();
      }

      // The list opens just below the label, moved up by the owner's scroll position when the
      // owner scrolls, and is 2 px narrower than the label.
      this.items.setBounds(j, k + this.height + ((this.owner instanceof ScrollableList) ? -((ScrollableList)this.owner).getScrollPos() : 0), this.width - 2, i);

      this.items.fillColor = 16777215;
      this.items.borderColor = 0;
      // The list passes its events to this label; this is how a selection reaches dispatchCommand.
      this.items.setNextHandler(this);
      this.owner.addPopup(this.items);
      // The focus index is saved before the items are re-applied and restored afterwards, so the
      // list reopens on the last choice.
      int m = this.items.getFocusIndex();
      this.items.setItems(-1, this.items.getItems());
      this.items.setFocusIndex(m);
      Widget component = this.items.getFocusedChild();
      // Scrolls so the focused item is at the top, or shows the last full page when that would run
      // past the end. Example: content 100, view 70 and an item at y 50 give 50 + 70 > 100, so the
      // scroll position is 30.
      if ((component != null) && (component.getY() + this.items.getViewHeight() > this.items.getContentLength())) {
        this.items.setScrollPos(this.items.getContentLength() - this.items.getViewHeight());
      }
      else if (component != null) {
        this.items.setScrollPos(component.getY());
      }

      return true;
    }
    return false;
  }

  public void setStringItems(String label, String[] choices, Widget owner)
  {
    this.items.setItemsFromStrings(0, choices);
    setText(label);
    this.owner = owner;
  }

  public void setItems(String label, RichTextLabel[] choices, Widget owner) {
    this.items.setItems(0, choices);
    if (label != null) {
      setText(label);
    }
    this.owner = owner;
  }

  public void setText(String value) {
    super.setText(value);
    resizeToFit();
  }

  /**
   * Width is the wider of the widest item and the first text line, plus font height + 7 for the
   * button and margins. It is at least 40 and no wider than the owner's width minus its scroll bar
   * and this label's x. Example: font 12, widest item 60 and text 90 give 109; an owner 176 wide
   * with a 6 px bar and the label at x 10 caps this at 160, so 109 stays. Height is unchanged.
   */
  public void resizeToFit() {
    int i = Theme.getPrimaryFont().getHeight();
    int j = i + 7;
    int k = UiUtil.maxSize(this.items.getItems()) + j;
    String str = getFirstLine();
    if (str != null) {
      k = Math.max(k, Theme.getPrimaryFont().stringWidth(str) + j);
    }
    k = k < 40 ? 40 : k;
    if (this.owner != null) {
      int m = this.owner.getWidth2() - ((this.owner instanceof ScrollableList) ? ((ScrollableList)this.owner).getScrollBarWidth() : 0);

      k = k > m - this.x ? m - this.x : k;
    }
    setSize(k, this.height);
    setOffsetX(2);
  }

  public ChoiceList getItemGroup() {
    return this.items;
  }

  /** 下拉清單選定後經 setNextHandler(this) 送到這裡 */
  public boolean dispatchCommand(Object event, Widget source) {
    return onChildEvent(event, source);
  }

  /**
   * The base dispatch always runs first; an event from the list is then treated as a finished
   * choice and always reported as handled.
   */
  public boolean onChildEvent(Object event, Widget source) {
    boolean handled = super.dispatchCommand(event, source);
    if (source == this.items) {
      this.owner.removePopup(this.items);
      setText(((RichTextLabel)this.items.getFocusedChild()).getFirstLine());
      return true;
    }
    return handled;
  }

  public void paintBorder(Graphics graphics) {
    super.paintBorder(graphics);
    paintFrame(graphics);
  }

  // drop-down button with a downward arrow on the right edge
  public void paintFrame(Graphics graphics) {
    // The button is a box of side height - 2, starting 1 px below the top and placed 2 px in from
    // the right edge.
    int i = this.height - 2;
    int j = i - 1;
    int k = this.width - i - 2;
    int m = 1;

    graphics.setColor(this.buttonFillColor);
    graphics.fillRect(k, m, i, j);

    graphics.setColor(this.buttonBorderColor);
    graphics.drawRect(k, m, i, j);

    graphics.setColor(this.lineColor);
    // The arrow is a stack of rows starting 6 px below the button's top, each 1 px shorter at both
    // ends until they meet. Example: height 20 gives a side of 18 and seven rows, from 13 px wide
    // down to 1.
    for (int n = 0; k + 3 + n <= k + i - 3 - n; n++) {
      graphics.drawLine(k + 3 + n, m + 6 + n, k + i - 3 - n, m + 6 + n);
    }
  }
}
