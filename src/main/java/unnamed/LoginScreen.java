package unnamed;

/**
 * Base of the checks that run before the login is sent (SubscriptionScreen). StartupScreen.createPanel
 * opens it with itself as back component and calls onRefresh; StartupScreen.deactivate sends the login
 * once isClickable() is true.
 */
public class LoginScreen extends CommandBar {
	private TextField2 dialog;

	/** Starts the check; subclasses schedule their steps here. */
	public void onRefresh() {
	}

	/** True once the check has passed. */
	public boolean isClickable() {
		return false;
	}

	/** The screen that opened this one. */
	public Widget getHost() {
		return getBackComponent();
	}

	/** GETs url and returns the body, or null on any failure. */
	public String fetchText(String url) {
		try {
			byte[] data = HttpRequester.requestBytes(new HttpConnectionImpl(url, "GET", null, null));
			if (data != null) {
				return new String(data, "UTF-8");
			}
		} catch (Throwable t) {
		}
		return null;
	}

	/** Shows a "提示" page without buttons while a step runs; the next page replaces it. */
	public void showDialog(String text) {
		TextField2 field = new TextField2();
		field.parentHandler = getHost();
		field.setButtonLabel(null, "提示");
		field.setText(text);
		field.setBackComponent(getBackComponent());
		field.setButtons(null, null);
		dialog = field;
		AppController.setScreen(field);
	}

	public void dismissDialog() {
		if (dialog != null && AppController.getTopScreen() == dialog) {
			AppController.setScreen(this);
		}
		dialog = null;
	}

	/** Leaves the check and returns to the screen that opened it. */
	public void login() {
		dismissDialog();
		clearBackComponent();
	}
}
