/*
 * Shows a five-by-two menu of personal sections and opens a login link for the chosen cell.
 * menuTargets has the same shape as the cell grid, and the cursor indexes both. After a link is
 * opened, waitingForDetail records that a request is pending, so leaving with Back first sends a
 * cancel and then returns to the home screen. createMenuItem is static and also builds the entries
 * of ServiceCenterScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MyHomeScreen extends GameBoard {
	private String title = "我的地盤";
	private TextButton confirmButton = new TextButton(null, "確認");
	private TextButton backButton = new TextButton(null, "返回");
	private int[][] menuTargets;
	private boolean waitingForDetail;

	public MyHomeScreen() {
		gradientColors = getBarColors();
		setButtonLabel(null, title);
		setButtons(confirmButton, backButton);
		// The vertical padding scales with the screen height, one pixel per 14.
		setPadding(3, getHeight2() / 14);
		Widget[] body = null;
		AnimatedImage animInfo = UiUtil.createSprites(new int[] {38}, "comm.pak")[0];
		animInfo.setImageFrames(animInfo.getImage(), 2);
		setInfo(animInfo, new int[] {0, 1});
		Widget[][] cells = {{createMenuItem("我的檔案", animInfo), createMenuItem("我的寵物", animInfo)}
			, {createMenuItem("我的日記", animInfo), createMenuItem("我的照片", animInfo)}
			, {createMenuItem("我的幫會", animInfo), createMenuItem("我的戰隊", animInfo)}
			, {createMenuItem("我的婚戀", animInfo), createMenuItem("我的帳戶", animInfo)}
			, {createMenuItem("我的衣櫃", animInfo), createMenuItem("我的元素", animInfo)}
		};
		menuTargets = new int[][] {{27, 26}
			, {28, 29}
			, {25, 30}
			, {31, 32}
			, {33, 34}
		};
		setCells(cells);
	}

	public static Widget createMenuItem(String text, Widget icon) {
		// A missing icon is replaced by a zero-sized widget, so the offset and size sums below
		// still work.
		if (icon == null) {
			icon = new Widget();
			icon.setSize(0, 0);
		}
		RichTextLabel label = new RichTextLabel(text);
		label.focusFillColor = 0xfec600;
		label.focusBorderColor = 0x31ae9e;
		label.highlightColor = 0;
		label.textColor = 0;
		label.cornerRadius = 4;
		label.setAlign(Graphics.LEFT);
		// The text starts 3 pixels right of the icon. The width adds the icon width plus 8, and
		// the height is the taller of icon and text plus 2.
		label.setOffsetX(icon.getWidth2() + 3);
		label.setSize(label.getWidth2() + icon.getWidth2() + 8, 2 + Math.max(icon.getHeight2(), label.getHeight2()));
		return label;
	}

	public boolean dispatchCommand(Object cmd, Widget widget) {
		if (super.dispatchCommand(cmd, widget)) return true;
		if (confirmButton == cmd || UiUtil.indexOf2D(cmd, getCells()) != -1) {
			AppController.openLink(AppController.buildLoginUrl(menuTargets[getCursorY()][getCursorX()]), title);
			waitingForDetail = true;
		} else if (backButton == cmd) {
			if (waitingForDetail) {
				waitingForDetail = false;
				// The cancel is sent only if a link was opened and not yet cancelled.
				PacketHandler.sendCancel(10);
			}
			ScreenHost.setScreen(new HomeScreen());
		} else {
			return false;
		}
		return true;
	}

}
