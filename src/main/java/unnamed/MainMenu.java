/*
 * Item action screen whose confirm button is a menu button; pressing it opens a popup of four
 * actions anchored at the right edge, just above the bottom bar.
 */
package unnamed;

public class MainMenu extends ItemActionScreen {
   private TextButton menuButton3;

   public MainMenu() {
      super(3);
      this.menuButton3 = new TextButton("菜單");
   }

   public TextButton getConfirmButton() {
      return this.menuButton3;
   }

   public boolean dispatchCommand(Object command, Widget sender) {
      if(super.dispatchCommand(command, sender)) {
         return true;
      } else if(command != this.menuButton3) {
         return false;
      } else {
         PopupMenu popup = new PopupMenu(new Widget[]{this.friendGiftLabel, this.sendLabel, this.continueBuyItem, this.getBackCommand()}, this);
         popup.setPosition(this.width - popup.getWidth2(), this.getHeight2() - this.getBarHeight() - popup.getHeight2());
         // Gift and send entries are marked selected only when the focused item's getInt(10) is 2
         // and getInt(11) is 1; continue-buy only when getInt(10) is not 2.
         int stage = this.itemList.getFocusedChild().getInt(10);
         int config = this.itemList.getFocusedChild().getInt(11);
         popup.setItemSelected(this.friendGiftLabel, stage == 2 && config == 1);
         popup.setItemSelected(this.sendLabel, stage == 2 && config == 1);
         popup.setItemSelected(this.continueBuyItem, stage != 2);
         popup.attachToCurrent();
         return true;
      }
   }
}
