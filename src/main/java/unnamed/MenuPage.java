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


    public void onDataChanged() {
        this.state.update(this, this.rootPanel);
        if(this.state.count > 0) {
            setButtons(this.state.mode == 1 ? this.wearItem : this.sellItem, this.menuItem);
            this.rootPanel.notifyFocusChange(this.rootPanel.getFocusedChild(), this.rootPanel.getFocusedChild());
        }

    }

    public boolean dispatchCommand(Object action, Widget source)
    {
        if(super.dispatchCommand(action, source)) return true;
        
        if(action == this.menuItem) {
            PopupMenu m = new PopupMenu(new Widget[] {this.exchangeItem, this.giftItem, this.discardItem, this.getBackCommand()}, this);
            m.setPosition(this.width - m.getWidth2(), this.getHeight2() - this.getBarHeight() - m.getHeight2());
            int t = this.rootPanel.getFocusedChild().getInt(10);
            int s = this.rootPanel.getFocusedChild().getInt(11);
            m.setItemSelected(this.exchangeItem, t == 2 && s == 1);
            m.setItemSelected(this.giftItem, t == 2 && s == 1);
            m.setItemSelected(this.discardItem, t != 1);
            m.show();
            return true;
        } else if(action == this.continueBuyItem) {
            return true;
        } else {
            return false;
        }
    }
}
