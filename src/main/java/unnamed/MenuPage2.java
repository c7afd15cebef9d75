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
		if (this.contentPanel != null) {
			this.contentPanel.setPosition(this.innerX, this.innerY);
			this.contentPanel.setSize(this.innerWidth, this.innerHeight);
			((ChoiceList) this.contentPanel).scrollOffset = 0;
		}
	}

	public boolean dispatchCommand(Object command, Widget child) {
		if (super.dispatchCommand(command, child)) {
			return true;
		}
		if (command == this.menu) {
			PopupMenu compactMenu = new PopupMenu(new Widget[]{this.wearItem, this.sellItem, this.continueBuyItem, this.getBackCommand()}, this);

			compactMenu.setPosition(this.width - compactMenu.getWidth2(), this.getHeight2() - this.getBarHeight() - compactMenu.getHeight2());
			int listType = this.contentPanel.getFocusedChild().getInt(10);
			int listSubtype = this.contentPanel.getFocusedChild().getInt(11);

			compactMenu.setItemSelected(this.wearItem, listType == 2 && listSubtype == 1);
			compactMenu.setItemSelected(this.sellItem, listType == 2 && listSubtype == 1);
			compactMenu.setItemSelected(this.continueBuyItem, listType != 2);
			compactMenu.show();
			return true;
		}
		return false;
	}
}
