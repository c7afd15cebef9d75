/*
 * Item screen whose menu button opens a popup of gift, send, discard and back for the focused
 * item; it passes 5 to ItemActionScreen.
 */
package unnamed;

public class MenuPage extends ItemActionScreen
{
    private TextButton menuItem = new TextButton("菜單");

    public MenuPage() {
        super(5);
    }


    public TextButton getConfirmButton() {
        return this.menuItem;
    }


    /**
     * Buttons are set only when at least one item exists; type 1 boxes get the wear button and
     * others get use, and the focus change is re-sent with the same child.
     */
    public void onDataChanged() {
        this.boxInfo.layout(this, this.itemList);
        if(this.boxInfo.count > 0) {
            setButtons(this.boxInfo.type == 1 ? this.wearButton : this.useButton, this.menuItem);
            this.itemList.notifyFocusChange(this.itemList.getFocusedChild(), this.itemList.getFocusedChild());
        }

    }

    public boolean dispatchCommand(Object action, Widget source)
    {
        if(super.dispatchCommand(action, source)) return true;
        
        if(action == this.menuItem) {
            PopupMenu m = new PopupMenu(new Widget[] {this.friendGiftLabel, this.sendLabel, this.discardItem, this.getBackCommand()}, this);
            // Puts the popup at the right edge, just above the command bar.
            m.setPosition(this.width - m.getWidth2(), this.getHeight2() - this.getBarHeight() - m.getHeight2());
            // Values 10 and 11 of the focused item decide the entries: gift and send are
            // selectable only when they are 2 and 1, and discard whenever the first is not 1.
            int t = this.itemList.getFocusedChild().getInt(10);
            int s = this.itemList.getFocusedChild().getInt(11);
            m.setItemSelected(this.friendGiftLabel, t == 2 && s == 1);
            m.setItemSelected(this.sendLabel, t == 2 && s == 1);
            m.setItemSelected(this.discardItem, t != 1);
            m.attachToCurrent();
            return true;
        } else if(action == this.continueBuyItem) {
            return true;
        } else {
            return false;
        }
    }
}
