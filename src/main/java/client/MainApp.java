/*
 * Passes the MIDlet life cycle to the current screen, cast to AppController: it is started and
 * shown on start, hidden on pause and destroyed on destroy; quit and exit both destroy it and then
 * notify the platform.
 */
package client;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;

/**
 * The MIDlet: creates the root AppController and hands it the MIDlet's life cycle.
 */
public class MainApp extends MIDlet {

	private boolean started;

	protected void startApp() {
		AppController root = (AppController) AppController.getCurrentScreen();
		// startApp runs again after each pause, so start runs only on the first call, while
		// onShow2 runs on every call.
		if (!started) {
			started = true;
			root.start(this);
		}
		root.onShow2();
	}

	protected void pauseApp() {
		AppController.getCurrentScreen().onHide2();
	}

	protected void destroyApp(boolean unconditional) {
		AppController.getCurrentScreen().destroy();
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
