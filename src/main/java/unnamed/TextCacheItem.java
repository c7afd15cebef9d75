/*
 * A widget that starts at zero size and draws a text image cached under the key
 * "textId|textX|owner". While the image is not cached, each paint requests it from the server. The
 * first paint that finds it resizes the widget to the image and, if a callback is set, sends the
 * loaded command to the loader.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextCacheItem extends Widget {
	private String text;
	private int textId;
	private int textX;
	private int textOwner;
	private Widget loader;
	private Widget loaded;
	private boolean sized;
	private boolean centered;

	public TextCacheItem() {
		setSize(0, 0);
	}

	public TextCacheItem(int textId, int textX, int owner, boolean centered) {
		this();
		this.textId = textId;
		this.textX = textX;
		this.textOwner = owner;
		// For example, textId 5, textX 10 and owner 7 give the key "5|10|7".
		text = new StringBuffer().append(textId).append("|").append(textX).append("|").append(owner).toString();
		this.centered = centered;
	}

	public void setCallback(Widget loaded, Widget loader) {
		this.loader = loader;
		// 設定回撥方法
		this.loaded = loaded;
	}

	/**
	 * 繪製方法
	 * 
	 * @param graphics Graphics
	 */
	public void paintContent(Graphics graphics) {
		super.paintContent(graphics);
		if (text != null) {
			// The lookup and the request both pass 0 when centered and 3 otherwise.
			AnimatedImage textImage = CachedIcon.getCached("" + text, centered ? 0 : 3);
			if (textImage == null) {
				// Clearing sized on a miss means that a later reload resizes the widget and fires
				// the callback again.
				sized = false;
				CachedIcon.requestIconFromServer(9, textOwner, "" + textOwner, textId, textX, centered ? 0 : 3);
			} else {
				// The resize and callback run only on the first paint that finds the image.
				if (!sized) {
					sized = true;
					setSize(textImage.getWidth2(), textImage.getHeight2());
					if (loader != null && loaded != null) {
						loader.dispatchCommand(loaded, loader);
					}
				}
				textImage.paint(graphics);
			}
		}
	}
}
