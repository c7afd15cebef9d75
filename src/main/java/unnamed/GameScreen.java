/*
 * Builds a two-tab panel: a lobby grid that reports to the given listener, and a rules view tied
 * to the lobby's selection.
 */
package unnamed;

public class GameScreen extends LayoutPanel {

	private GridMenuScreen game;
	private GroupMessageMenu rules;

	public GameScreen(Widget listener, boolean isHost, int hostLevel) {

		game = new GridMenuScreen(isHost, hostLevel);
		game.setListener(listener);
		addItem("遊戲大廳", game);
		rules = new GroupMessageMenu();
		addItem("遊戲規則", rules);
	}

	public void notifyFocusChange(Widget oldWidget, Widget newWidget) {
		super.notifyFocusChange(oldWidget, newWidget);
		// Focus on child 1 makes the rules view load the lobby's current id and sub-id; any other
		// focus change resets it.
		if (newWidget == getChild(1)) {
			if (rules != null) {
				rules.sendGroupAction(game.getCurrentId(), game.getCurrentSubId());
			}
		} else {
			if (rules != null) {
				rules.reset();
			}
		}
	}
	
}
