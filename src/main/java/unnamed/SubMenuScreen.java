/*
 * LayoutPanel without padding that, on hide, calls FriendPanel.instance.closeRefs() once it is out
 * of the top screen's stack and the friend panel isn't that screen's overlay.
 */
package unnamed;

public class SubMenuScreen extends LayoutPanel {
    public SubMenuScreen(String[] items, Widget[] actions, boolean showPreview, boolean showPicture) {
        super(items, actions, showPreview, showPicture);
        setPadding(0, 0);
    }

    public void onHide() {
        super.onHide();
        if (!AppController.isInStack(AppController.getTopScreen(), this) && FriendPanel.instance != null && AppController.getTopScreen().overlay != FriendPanel.instance) {
            FriendPanel.instance.closeRefs();
        }
    }
}
