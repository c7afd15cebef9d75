/*
 * A type-4 item action screen whose confirm button opens a popup menu of item actions, including
 * an armor synthesis entry. Slots 10 and 11 of the focused item decide which entries are marked:
 * friend gift and send when they are 2 and 1, synthesis when slot 10 is 2, and discard unless slot 10 is
 * 1.
 */
package unnamed;

public class PetPage extends ItemActionScreen {
	private TextButton menuTitle = new TextButton("菜單");
	public RichTextLabel synthesisItem = new RichTextLabel("盔甲合成");

	public PetPage() {
		super(4);
	}

	public TextButton getConfirmButton() {
		return menuTitle;
	}

	public boolean dispatchCommand(Object cmd, Widget widget) {
		if (super.dispatchCommand(cmd, widget)) return true;
		if (cmd == menuTitle) {
			PopupMenu menu = new PopupMenu(new Widget[] {friendGiftLabel, sendLabel, synthesisItem, discardItem, this.getBackCommand()}
				, this);
			// The menu is aligned to the right edge, just above the footer.
			menu.setPosition(width - menu.getWidth2(), getHeight2() - this.getBarHeight() - menu.getHeight2());
			int stateA = this.itemList.getFocusedChild().getInt(10);
			int stateB = this.itemList.getFocusedChild().getInt(11);
			menu.setItemSelected(friendGiftLabel, stateA == 2 && stateB == 1);
			menu.setItemSelected(sendLabel, stateA == 2 && stateB == 1);
			menu.setItemSelected(synthesisItem, stateA == 2);
			menu.setItemSelected(discardItem, stateA != 1);
			menu.attachToCurrent();
			return true;
		} else if (cmd == synthesisItem) {
			// Synthesis opens the focused item in the shop view with argument 5.
			ShopScreen.sendBuyItem(this.itemList.getFocusedChild(), 5, 0, null, null, 0);

			return true;
		}
		return false;
	}

}
