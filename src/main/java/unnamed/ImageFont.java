/*
 * Draws characters from a grid image: a character found in charSet becomes an AnimatedImage
 * showing the grid cell at its index, and any other character falls back to a plain text label.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageFont {
	private Image image;
	private String charSet;
	private int rows = -1;
	private int columns = -1;

	/**
	 * Treats the image as one row with one cell per character.
	 */
	public ImageFont(Image image, String charSet) {
		this(image, charSet, charSet.length(), 1);
	}

	public ImageFont(Image image, String charSet, int columns, int rows) {
		this.image = image;
		this.charSet = charSet;
		this.columns = columns;
		this.rows = rows;
	}

	public Widget getGlyph(char c) {
		int idx = charSet.indexOf(c);
		if (idx != -1) {
			AnimatedImage img = new AnimatedImage();
			img.setImageGrid(image, columns, rows);
			img.setFrameValue(idx);
			return img;
		}
		RichTextLabel label = new RichTextLabel(c + "");
		return label;
	}

	/**
	 * Cell width is the image width split evenly, e.g. a 120-pixel image with 10 columns gives 12.
	 */
	public int getCharWidth() {
		return image.getWidth() / columns;
	}

	public int getCharHeight() {
		return image.getHeight() / rows;
	}
}
