/*
 * An ItemActionScreen built with mode 2 that offers its own menu button as the confirm button.
 * When that button is dispatched, it opens a popup of the inherited actions plus the back command.
 * Entries are marked according to two int fields of the focused list item.
 */
package unnamed;

public class MenuPage2 extends ItemActionScreen {

	private TextButton menu = new TextButton("菜單");

	public MenuPage2() {
		super(2);
	}

	public TextButton getConfirmButton() {
		return this.menu;
	}

	public void layoutWithoutPanel() {
		if (this.itemList != null) {
			this.itemList.setPosition(this.innerX, this.innerY);
			this.itemList.setSize(this.innerWidth, this.innerHeight);
			((ChoiceList) this.itemList).setScrollPos(0);
		}
	}

	public boolean dispatchCommand(Object command, Widget child) {
		// The parent handles commands first. Only commands it declines reach the menu check.
		if (super.dispatchCommand(command, child)) {
			return true;
		}
		if (command == this.menu) {
			PopupMenu compactMenu = new PopupMenu(new Widget[]{this.friendGiftLabel, this.sendLabel, this.continueBuyItem, this.getBackCommand()}, this);

			// Places the popup against the right edge, just above the bottom bar.
			compactMenu.setPosition(this.width - compactMenu.getWidth2(), this.getHeight2() - this.getBarHeight() - compactMenu.getHeight2());
			// Reads the focused child directly, so the list must have one focused when the menu is
			// opened.
			int listType = this.itemList.getFocusedChild().getInt(10);
			int listSubtype = this.itemList.getFocusedChild().getInt(11);

			// Gift and send are marked only when fields 10 and 11 are 2 and 1. Continue-buy is
			// marked for any item whose field 10 is not 2.
			compactMenu.setItemSelected(this.friendGiftLabel, listType == 2 && listSubtype == 1);
			compactMenu.setItemSelected(this.sendLabel, listType == 2 && listSubtype == 1);
			compactMenu.setItemSelected(this.continueBuyItem, listType != 2);
			compactMenu.attachToCurrent();
			return true;
		}
		return false;
	}
}
