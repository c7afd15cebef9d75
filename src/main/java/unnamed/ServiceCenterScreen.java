/*
 * Shows a one-column menu of five service entries and maps the chosen cell to an action.
 * menuTargets mirrors the cell grid row for row, and the cursor position indexes both. A confirm
 * press or a cell command looks up the target. A negative target of -1 opens the settings dialog,
 * any other negative target does nothing, and a non-negative target opens a login link built from
 * it under this screen's title.
 */
package unnamed;

public class ServiceCenterScreen extends GameBoard {
	private String title = "服務中心";
	private TextButton confirmButton = new TextButton(null, "確認");
	private TextButton backButton = new TextButton(null, "返回");
	private int[][] menuTargets;

	public ServiceCenterScreen() {
		gradientColors = getBarColors();
		setButtonLabel(null, title);
		setPadding(3, 10);
		setButtons(confirmButton, backButton);
		Widget[] body = null;
		AnimatedImage imgList = UiUtil.createSprites(new int[] {38}, "comm.pak")[0];
		imgList.setImageFrames(imgList.getImage(), 2);
		Widget[][] items = {{MyHomeScreen.createMenuItem("更多遊戲", imgList)}
			, {MyHomeScreen.createMenuItem("蛙園活動", imgList)}
			, {MyHomeScreen.createMenuItem("新手幫助", imgList)}
			, {MyHomeScreen.createMenuItem("玩家服務", imgList)}
			, {MyHomeScreen.createMenuItem("蛙園條款", imgList)}
		};
		menuTargets = new int[][] {{15}
			, {17}
			, {39}
			, {40}
			, {41}
		};
		// The spacing must be set before setCells so that the layout uses it.
		rowGap = 6;
		setCells(items);
		setInfo(imgList, new int[] {0, 1});
	}

	public boolean dispatchCommand(Object cmd, Widget widget) {
		if (super.dispatchCommand(cmd, widget)) return true;
		if (confirmButton == cmd || UiUtil.indexOf2D(cmd, getCells()) != -1) {
			// The cursor is read as [row][column]. With one column, getCursorX is always 0 here.
			int lsid = menuTargets[getCursorY()][getCursorX()];

			if (lsid < 0) {
				if (lsid == -1) {
					showDialog(this);
				}
			} else {
				AppController.openLink(AppController.buildLoginUrl(lsid), title);
			}
		} else if (backButton == cmd) {
			ScreenHost.setScreen(new HomeScreen());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * This is static so other screens can open the same settings dialog with themselves as the
	 * back target.
	 */
	public static void showDialog(Widget back) {
		SettingsScreen2 screen = new SettingsScreen2();
		screen.setBackComponent(back);
        AppController.setScreen(screen);
	}

}
