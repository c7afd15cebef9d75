/*
 * Lays out and paints text that can hold inline [meta ...] tags setting colour, size or font.
 * layoutText copies one tag's attributes onto this label, strips the tags, and wraps the lines
 * through UiUtil. Text with two or more tags goes to layoutRich instead, which makes one child
 * RichTextLabel per tagged run and flows the runs left to right, continuing a line by using
 * firstIndent. paintBorder draws the stored lines and, when the label is selected or
 * auto-scrolling, moves offsetX by 3 on each paint to scroll wide text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichTextLabel extends Widget {

	private String[] lines;
	
	/**
	 * Built only for wrapped layouts. lineWidths actually holds each line's height from
	 * UiUtil.textHeight, and paintBorder uses it as the row height.
	 */
	private String[][] wrappedLines;
	private int[] lineWidths;
	/**
	 * Horizontal shift applied to the first line only. It is set by layoutRich and by centred
	 * setAlign.
	 */
	public int firstIndent;

	private int align = 1;
	public Font font = shared.getPrimaryFont();
	public int color = 0x888888;
	public int highlightColor = -1;
	public boolean selected;
	public boolean autoScroll;
	public boolean underlined;
	public boolean wrap;
	
	public int offsetX;
	private Widget parent;

	public boolean richText;

	/**
	 * Set to the layout width by layoutText and layoutRich. paintBorder uses it as the scroll
	 * restart point and limit.
	 */
	public int height2;

	public int marginX = 0;
	public int padding = 2;
	public int lineSpacing = 1;

	public RichTextLabel() {
	}
	
	public RichTextLabel(String text) {
		this();
		setText(text);
	}
	
	public void setSelected(boolean s) {
		this.selected = s;
		this.setClipEnabled(selected);
	}
	
	public void setAutoScroll(boolean b) {
		attachScroll(b, this);
	}
	
	public void attachScroll(boolean b, Widget w) {
		parent = w;
		this.autoScroll = b;
		this.setClipEnabled(autoScroll);
	}
	
	public void setOffsetX(int offset) {
		this.offsetX = offset;
	}
	
	public void setText(String text) {
		layout(text, 0, wrap);
	}
	
	public void updateText(String text, boolean wrap) {
		// Fast path: with wrapping and an existing layout, only the first line is replaced and the
		// label size is left unchanged. Any other case runs a full relayout.
		if (wrap && lines != null && lines.length > 0) {
			lines[0] = text;
			if (this.wrap) {
				wrappedLines = new String[lines.length][];
				lineWidths = new int[lines.length];
				for (int i = 0; i < wrappedLines.length; i++) {
					wrappedLines[i] = UiUtil.splitByHashCodes(lines[i]);
					lineWidths[i] = UiUtil.textHeight(lines[i], font, true);
				}
			}
			height2 = UiUtil.measureText(text, font, this.wrap);
		} else {
			setText(text);
		}	
	}
	
	public void layout(String text, int width, boolean wrap) {
		layoutText(text, width, width, wrap);
	}
	
	public void layoutText(String text, int itemWidth, int width, boolean wrap) {
		clearChildren();
		if (wrap) {
			// Rich layout applies only when wrapping and when at least a second tag follows the
			// first.
			String meta = findMetaAt(text, 0);
			if (meta != null) {
				String meta2 = findMetaAt(text, text.indexOf(meta, 0) + 1);
				if (meta2 != null) {
					layoutRich(text, width, wrap);
					return;
				}
			}
		}

		this.wrap = wrap;
		if (shared != null && font == null)
			this.font = shared.getPrimaryFont();
		
		if (text != null) {
			if (wrap) {
				String meta = findMetaAt(text, 0);
				String fontColor = attributeValue(meta, "fontColor");
				if (fontColor != null) {
					int i = 0;
					try {
						// Accepts a 0x-prefixed hex value or a decimal value. A parse failure sets
						// colour 0.
						if (fontColor.startsWith("0x")) {
							i = Integer.parseInt(fontColor.substring(2), 16);
						} else {
							i = Integer.parseInt(fontColor);					
						}
					} catch (Exception e) {
					}
					setTextColor(i);
				}
				String fontSize = attributeValue(meta, "fontSize");
				if (fontSize != null && shared != null) {
					if (fontSize.equals("small")) {
						this.font = shared.getSmallFont();
					} else if (fontSize.equals("medium")) {
						this.font = shared.getMediumFont();
					} else if (fontSize.equals("large")) {
						this.font = shared.getLargeFont();
					}
				}
				
				String fontVal = attributeValue(meta, "fontVal");
				if (fontVal != null && shared != null) {
					String[] tbl = UiUtil.splitString(fontVal, ",");
					try {
						// Expects three comma-separated integers for face, style and size, as
						// Font.getFont takes them. Any failure keeps the previous font.
						this.font = Font.getFont(Integer.parseInt(tbl[0], 10), Integer.parseInt(tbl[1], 10), Integer.parseInt(tbl[2], 10));
					} catch (Exception e) {
					}
				}
				
				// Tags are removed after reading, so only the first tag's attributes take effect.
				text = stripMeta(text);
			}
			
			if (shared != null) {
				// A positive width wraps to that width. Otherwise the text stays on one line and
				// the width is measured.
				if (width > 0) {
					lines = UiUtil.wrapTextLines(text, font, itemWidth, width, wrap);
				} else {
					lines = new String[] {text};
					width = UiUtil.measureText(text, font, wrap);
				}
				
				int h = 0;
				if (wrap) {
					lineWidths = new int[lines.length];
					wrappedLines = new String[lines.length][];
					for (int i = 0; i < wrappedLines.length; i++) {
						wrappedLines[i] = UiUtil.splitByHashCodes(lines[i]);
						lineWidths[i] = UiUtil.textHeight(lines[i], font, wrap);
						h += lineSpacing + lineWidths[i];
					}
				} else {
					for (int i = 0; i < lines.length; i++) {
						h += lineSpacing + UiUtil.textHeight(lines[i], font, wrap);
					}
				}
				
				// Height is the sum of each line's height plus lineSpacing, plus padding on both
				// sides. Example: two 12px lines with spacing 1 and padding 2 give 30.
				this.setSize(width, h + 2 * padding);
				height2 = width;
			}
		} else {
			this.setSize(0, 0);
		}
	}
	
	/**
	 * Splits the text at the start of each tag, so every run begins with its own tag and is laid
	 * out by a child label.
	 */
	private void layoutRich(String text, int itemWidth, boolean wrap) {
		if (text != null && wrap) {
			
			int start = 0;
			int end = -1;

			int offsetX = 0;
			int offsetY = padding;
			int lineHeight = 0;
			
			clearChildren();
			RichTextLabel l = null; 
			while (end < text.length()) {
				String meta = findMetaAt(text, start + 1);
				if (meta != null) {
					end = text.indexOf(meta, start + 1);
				} else {
					end = text.length();
				}
				String s = end - start == text.length() ? text : text.substring(start, end);
				l = new RichTextLabel();
				l.padding = 0;
				l.setAlign(Graphics.LEFT);
				int w = itemWidth - offsetX;
				// If the space left on the current line is narrower than the run's first
				// character, the run starts on a new line at full width.
				if (itemWidth > 0 && w < l.font.charWidth(s.charAt(0))) {
					w = itemWidth;
					offsetX = 0;
					offsetY += lineHeight;
				}
				l.layoutText(s, w, itemWidth, wrap);
				if (w < itemWidth) {
					l.firstIndent = offsetX;
					String[] ss = l.getLines();
					// A run that continues a line is centred vertically against the previous
					// line's height.
					l.setPosition(0, offsetY + (lineHeight - UiUtil.textHeight(ss[ss.length - 1], l.font, wrap) - l.lineSpacing) / 2);
				} else {
					l.setPosition(0, offsetY);
				}
				
				String[] ss = l.getLines();
				// The next run starts after this run's last line. The indent is counted only when
				// the run fits on a single line.
				offsetX = (ss.length == 1 ? l.firstIndent : 0) + UiUtil.measureText(ss[ss.length - 1], l.font, wrap);
				lineHeight = UiUtil.textHeight(ss[ss.length - 1], l.font, wrap) + l.lineSpacing;
				// Moves offsetY to the top of the last line so the next run can share it.
				offsetY = l.getY() + l.getHeight2() - lineHeight;
				addChild(l);
				l.selectable = false;
				start = end;
			}
			// With no fixed width, the label is sized to the last child's right edge.
			itemWidth = itemWidth > 0 ? itemWidth : l.getX() + l.firstIndent + l.getWidth2();
			setSize(itemWidth, offsetY + lineHeight + 2 * padding);
			height2 = itemWidth;
			
			// Empty lines leave nothing for this label to draw itself. The child labels carry the
			// text.
			lines = new String[0];
			wrappedLines = new String[0][];
		}
	}
	
	/**
	 * Removes tags one at a time from the first match. A tag ends at [/meta] when one exists,
	 * otherwise at the first /].
	 */
	public static String stripMeta(String s) {
		if (s != null) {
			while (RichTextLabel.findMetaAt(s, 0) != null) {
				final int x0 = s.indexOf("[meta ");

				int endMeta = s.indexOf("[/meta]", x0);
				int offsetMeta = endMeta + "[/meta]".length();
				if (endMeta == -1) {
					offsetMeta = s.indexOf("/]", x0) + "/]".length();
				}
				
				String innerS = s.substring(offsetMeta);
				if (x0 > 0) {
					String outerS = s.substring(0, x0);
					s = new StringBuffer().append(outerS).append(innerS).toString();
				} else {
					s = innerS;
				}
			}
		}
		return s;
	}

	/**
	 * Returns the whole tag text, from [meta to its closing marker, or null when no tag is found
	 * or it is unclosed. A negative fromIndex is treated as 0.
	 */
	public static String findMetaAt(final String text, int fromIndex) {
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (text != null && fromIndex < text.length()) {
			int x0 = text.indexOf("[meta ", fromIndex);
			if (x0 != -1) {
				int x1 = text.indexOf("[/meta]", x0);
				int offset = x1 + "[/meta]".length();
				if (x1 == -1) {
					x1 = text.indexOf("/]", x0);
					offset = x1 + "/]".length();
				}
				if (x1 != -1) {
					return text.substring(x0, offset);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the text between the first two quotes after the key's first occurrence. Example:
	 * fontSize="small" gives small.
	 */
	public static String attributeValue(final String s, final String key) {
		if (s != null) {
			int x0 = s.indexOf(key);
			if (x0 != -1) {
				int x1 = s.indexOf("\"", x0);
				int x2 = s.indexOf("\"", x1 + 1);
				if (x1 != -1 && x2 != -1) {
					return s.substring(x1 + 1, x2);
				} else {
					return null;
				}
			}
		}
		return null;
	}
	
	public String getFirstLine() {
		return lines == null || lines.length == 0 ? null : lines[0];
	}
	
	public String[] getLines() {
		return lines;
	}
	
	public void setAlign(int align) {
		this.align = align;
		// For each child label, firstIndent is set from the half-widths of the other labels on the
		// same row: those before it add to it and those after it subtract. Example: labels A (40
		// wide) then B (20 wide) give A -10 and B +20.
		if (align == Graphics.HCENTER) {
			for (int i = 0; i < getChildCount(); i++) {
				Widget w = getChild(i);
				if (w instanceof RichTextLabel) {
					RichTextLabel l = (RichTextLabel) w;
					l.firstIndent = 0;
					for (int j = 0; j < getChildCount(); j++) {
						if (j != i) {
							w = getChild(j);
							if (w instanceof RichTextLabel) {
								RichTextLabel l2 = (RichTextLabel) w;
								if (w.getY() == l.getY()) {
									if (j < i) {
										l.firstIndent += l2.font.stringWidth(l2.getFirstLine()) / 2;
									} else {
										l.firstIndent -= l2.font.stringWidth(l2.getFirstLine()) / 2;
									}
								}							
							}
						}
					}
					l.setAlign(align);
				}
			}
		}
	}
	
	public void paintBorder(Graphics g1) {
		super.paintBorder(g1);
		
		// Nothing is drawn until a layout exists, and for wrapped text only once the per-line data
		// exists.
		if (lines == null || wrap && wrappedLines == null)
			return;
		
		Font f1 = g1.getFont();
		g1.setFont(font);
		int x = 0;
		int y = padding;
		if (align == Graphics.HCENTER) {
			x = width / 2;
		} else if (align == Graphics.RIGHT) {
			x = width;
		}
		
		if (isFocused()) {
			if (highlightColor >= 0) {
				g1.setColor(highlightColor);
			} else if (focusBorderColor >= 0) {
				g1.setColor(focusBorderColor);
			}
		} else if (!selectable && !wrap) {
			g1.setColor(color);
		}
		
		// A single unwrapped line is centred vertically in the label.
		if (!wrap && lines.length == 1) {
			y = (height - g1.getFont().getHeight() + 1) / 2;
		}
		for (int i = 0; i < lines.length; i++) {
			if (wrap) {
				UiUtil.drawTextRow(g1, wrappedLines[i], x + offsetX + (i == 0 ? firstIndent : 0), y, align | Graphics.TOP, lineWidths[i]);
				y += (lineWidths[i] + lineSpacing);
			} else {
				if (richText) {
					UiUtil.drawOutlinedString(g1, lines[i], x + offsetX + (i == 0 ? firstIndent : 0), y, textColor, marginX, align | Graphics.TOP);
				} else {
					g1.drawString(lines[i], x + offsetX + (i == 0 ? firstIndent : 0), y, align | Graphics.TOP);
				}
				y += (font.getHeight() + lineSpacing);
			}
			if (underlined) {
				g1.drawLine(0, y, UiUtil.measureText(lines[i], font, wrap), y);
			}
		}
		
		if (selected || lines.length > 0) {
			// While the text is still partly in view, it moves left by 3px per paint. Once it has
			// moved past its extent, it jumps back to the right side to scroll again.
			if (selected || autoScroll && parent != null && parent.isFocused() && UiUtil.measureText(lines[0], font, wrap) > width) {
				if (isScrolledOut()) {
					offsetX -= 3;
				} else {
					offsetX = align == Graphics.LEFT ? getWidth2() : height2;
				}
			} else if (autoScroll) {
				offsetX = 0;
			}
		}
		
		g1.setFont(f1);
	}

	public boolean isScrolledOut() {
		// True while offsetX has not yet passed minus height2 (left-aligned) or minus width (other
		// alignments).
		return offsetX > (align == Graphics.LEFT ? -height2 : -width);
	}
}
