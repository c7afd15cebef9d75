/*
 * Keeps the MIDlet, its Display and one shared canvas in static fields, and serves as the root
 * widget whose child 0 is the visible screen. setScreen swaps that child, hiding the old screen
 * and showing the new one, then makes the canvas current. A Displayable that is not a Widget
 * replaces the canvas instead. start must run, and currentScreen must be set, before setScreen is
 * called. Only one wait dialog exists at a time.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ScreenHost extends Widget {
	public static Display display;
	public static MIDlet midlet;
	public static ScreenHost currentScreen;
	public static ScreenCanvas canvas;

	private static DialogPanel waitDialog;

	static {
		canvas = ScreenCanvas.getInstance();
	}

	/**
	 * The root is sized to the full canvas.
	 */
	public ScreenHost() {
		defaultX = canvas.getWidth();
		defaultY = canvas.getHeight();
		setSize(defaultX, defaultY);
	}

	public static ScreenHost getCurrentScreen() {
		return currentScreen;
	}

	public void onShow2() {
		canvas.start();
	}

	public void onHide2() {
		canvas.pause();
	}

	public void destroy() {
		canvas.stop();
		currentScreen = null;
		midlet = null;
		display = null;
	}

	public void start(MIDlet midlet) {
		ScreenHost.midlet = midlet;
		display = Display.getDisplay(midlet);
		// 顯示目前的ScreenHost
		canvas.setScreen(ScreenHost.getCurrentScreen());
	}

	public void onResume() {
		// 關閉等待對話方塊
		hideWaitDialog();
	}

	public final static Display getDisplay() {
		return display;
	}

	public final static MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Both screens stay invisible while the child is replaced. onHide runs on the old screen
	 * before onShow on the new one, and the new screen becomes visible only after onShow returns.
	 */
	public final static void setScreen(Object screen) {
		if (screen instanceof Widget) {
			Widget current = getTopScreen();
			Widget next = (Widget) screen;
			if (next != current) {
				if (current != null) {
					current.visible = false;
				}
				next.visible = false;
				currentScreen.setChild(next, 0);
				if (current != null) {
					current.onHide();
				}
				next.onShow();
				next.visible = true;
			}
			if (display.getCurrent() != canvas) {
				display.setCurrent(canvas);
			}
		} else if (screen instanceof Displayable) {
			display.setCurrent((Displayable) screen);
		}
	}

	public final static Widget getTopScreen() {
		if (currentScreen != null) {
			return currentScreen.getChild(0);
		}
		return null;
	}

	public final static Widget getActiveScreen() {
		if (currentScreen != null) {
			return currentScreen.getTopPopup();
		}
		return null;
	}

	/**
	 * Any previous wait dialog is closed first. A null text falls back to the default message, and
	 * the dialog has no buttons.
	 */
	public final static DialogPanel showWaitDialog(String text) {
		hideWaitDialog();
		if (text == null) {
			text = "請稍候...";
		}
		waitDialog = new DialogPanel("提示", null, null);
		waitDialog.setButtons(null, null);
		waitDialog.createTextArea(text);
		waitDialog.attachTo(ScreenHost.getCurrentScreen());
		return waitDialog;
	}

	public final static void hideWaitDialog() {
		if (waitDialog != null) {
			waitDialog.close();
			waitDialog = null;
		}
	}

	public final static boolean isWaitDialogShown() {
		return waitDialog != null;
	}

	public void onPause() {
	}

	public boolean onKey(int key) {
		return false;
	}

	public void onError(Throwable e, String description) {
	}
}
