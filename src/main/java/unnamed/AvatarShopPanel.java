/*
 * Builds a layout panel of five labelled links, each tied to a newly created screen and to one
 * shared callback widget.
 */
package unnamed;

public class AvatarShopPanel extends LayoutPanel {

	public AvatarShopPanel(Widget callback) {
		this.addItemLinked("衣櫃", new ItemActionScreen(), callback);
		this.addItemLinked("頭像", new MenuPage2(), callback);
		this.addItemLinked("道具", new MainMenu(), callback);
		this.addItemLinked("寵物", new PetPage(), callback);
		this.addItemLinked("紳士", new MenuPage(), callback);
	}
}
