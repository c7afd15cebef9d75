package unnamed;

public class SubMenuScreen extends ChatForm {
    public SubMenuScreen(String[] items, Component[] actions, boolean showPreview, boolean showPicture) {
        super(items, actions, showPreview, showPicture);
        setPadding(0, 0);
    }

    public void onHide() {
        super.onHide();
        if (!GameManager.isInStack(GameManager.getTopScreen(), this) && MenuHelper.instance != null && GameManager.getTopScreen().overlay != MenuHelper.instance) {
            MenuHelper.instance.clearRefs();
        }
    }
}
