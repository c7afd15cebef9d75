/*
 * Holds one animation frame: its image and its display delay.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class FrameEntry {
	public Image image;
	public int delay;
	public FrameEntry(Image image, int delay){
		this.image = image;
		this.delay = delay;
	}
}
