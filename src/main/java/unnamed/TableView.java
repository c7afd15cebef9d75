/*
 * Lays out and draws a grid of text cells with an optional grey header row. Text too wide for its
 * column wraps onto several lines, and each row is as tall as its tallest cell. layoutCells writes
 * each cell's geometry into its MenuItem: kind is the left x, count the top y, offset the column
 * width and length the row height. paintContent and handleKey read only those values, so
 * layoutCells must run again after cells, columnWidths or headers change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TableView extends Widget
{
	private int rowHeight;
	public int selectedRow = 0, selectedCol = 0;
	private int scrollOffset = 0;
	private int headerHeight;
	private String[] headers = null;
	private int[] columnWidths = { getWidth2() /2 -4 };
	public MenuItem[][] cells = { { new MenuItem(0,"Name",false)} };
	/**
	 * Cached from cells and refreshed only by setTable, so assigning cells directly leaves these
	 * stale.
	 */
	private int rowCount = cells.length;
	private int colCount = cells[0].length;
	private Font font;
	private int alignment = Graphics.LEFT;
	
	public TableView(int pos)
	{
		super();
		selectable = false;
		font = Theme.getPrimaryFont();
		// Only Graphics.LEFT, HCENTER and RIGHT are handled when drawing; any other value leaves
		// text at the cell's left edge with no padding.
		alignment = pos;
		refresh();
	}
	private void refresh()
	{
		layoutCells();
	}
	
	/**
	 * Replaces the table only if the widths match data's first row (and the header count when
	 * headers are given); otherwise it returns silently and keeps the old table. Each row needs at
	 * least colCount cells, since layoutCells indexes them all.
	 */
	public void setTable(int[] widths, String[] hdr, MenuItem[][] data)
	{
		if (widths.length != data[0].length)
		{
			return;
		}
		if (hdr != null)
		{
			if (widths.length != hdr.length)
			{
				return;
			}
		}
		columnWidths = widths;
		cells = data;
		headers = hdr;
		rowCount = cells.length;
		colCount = cells[0].length;
		if (widths != null && widths.length > 0)
		{
			width = 0;
			for (int w = 0; w < widths.length; w++)
				width += widths[w];
		}
		refresh();
	}
	
	public void layoutCells()
	{
		// Font height plus four pixels of padding; also the line pitch for wrapped text.
		rowHeight = font.getHeight() + 4;
		if (headers == null)
			headerHeight = 0;
		else
			headerHeight = rowHeight;
		int nextRow, nextCol;
		nextRow = headerHeight;
		nextCol = 0;
		int count, height;
		height = rowHeight;
		StringBuffer buf = new StringBuffer(64);
		for (int row = 0; row < rowCount; row++)
		{
			count = rowHeight;
			nextCol = 0;
			for (int col = 0; col < colCount; col++)
			{
				cells[row][col].kind = nextCol;
				nextCol += columnWidths[col];
				cells[row][col].count = nextRow;
				cells[row][col].offset = columnWidths[col];
				// With >=, text exactly as wide as its column also takes the wrapping path and
				// yields one line.
				if (cells[row][col].name != null &&
						font.stringWidth(cells[row][col].name) >= columnWidths[col])
				{
					// wrap the text into lines that fit the column width
					cells[row][col].selected = true;
					cells[row][col].items = new Vector<Object>();
					buf.setLength(0);
					// Greedy character wrap: when a character pushes the line past the column
					// width, the line without it is stored and the character starts the next line.
					// Example: width 30 with 7-pixel glyphs turns "abcdefgh" into "abcd" (28) and
					// "efgh", so length is 2 * rowHeight.
					for (int b = 0; b < cells[row][col].name.length(); b++)
					{
						buf.append(cells[row][col].name.charAt(b));
						if (font.stringWidth(buf.toString()) > columnWidths[col])
						{
							buf.deleteCharAt(buf.length()-1);
							cells[row][col].items.addElement(buf.toString());
							buf.setLength(0);
							buf.append(cells[row][col].name.charAt(b));
						}
					}
					if (buf.length() > 0)
					cells[row][col].items.addElement(buf.toString());
					cells[row][col].length = rowHeight * cells[row][col].items.size();
				} 
				else
				{
					cells[row][col].length = rowHeight;
					cells[row][col].selected = false;
				}
				// The row takes its tallest cell's height, and the loop below copies it to every
				// cell so borders line up.
				if (count < cells[row][col].length)
					count = cells[row][col].length;
			}
			for (int col = 0; col < colCount; col++)
				cells[row][col].length = count;
			nextRow += cells[row][0].length;
		}
		width = nextCol;
		this.height = nextRow;
	}
	/**
	 * Draws in layers: background and outer border, then row lines and cell text shifted by
	 * scrollOffset, the header band, column lines and last the selection. Needs at least one row
	 * and one column.
	 */
	public void paintContent(Graphics g)
	{
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,width,height);
		g.setColor(0x000000);
		
		// top, left, right and bottom borders
		g.drawLine(0, 0, cells[0][colCount-1].kind + cells[0][colCount-1].offset, 0);
		g.drawLine(0, 0, 0, cells[rowCount-1][0].count + cells[rowCount-1][0].length);
		g.drawLine(cells[0][colCount-1].kind + cells[0][colCount-1].offset, 0,
				cells[0][colCount-1].kind + cells[0][colCount-1].offset,
				cells[rowCount-1][0].count + cells[rowCount-1][0].length);
		g.drawLine(0,cells[rowCount-1][0].count + cells[rowCount-1][0].length,
				cells[0][colCount-1].kind + cells[0][colCount-1].offset,
				 cells[rowCount-1][0].count + cells[rowCount-1][0].length);
		for (int row = 0; row < rowCount; row++)
		{
			g.setColor(0x000000);
			// Row separators sit at each row's bottom edge and scroll; the outer border does not.
			g.drawLine(0,cells[row][0].count + cells[row][0].length - scrollOffset,
					cells[row][colCount-1].kind + cells[row][colCount-1].offset,
					cells[row][0].count + cells[row][0].length - scrollOffset);
			for (int col = 0; col < colCount; col++)
			{
				if (!cells[row][col].selected)
				{
					if (cells[row][col].name != null)
					{
						int cX = cells[row][col].kind;
						// Centres one line in a possibly taller row: font height 16 gives
						// rowHeight 20, and in a 60-pixel row the text starts (60 - 16) / 2 + 1 =
						// 23 below the row top.
						int cY = cells[row][col].count - scrollOffset + ((cells[row][col].length - font.getHeight()) / 2) + 1;
						
						switch (alignment)
						{
						case Graphics.HCENTER:
							cX += (cells[row][col].offset - font.stringWidth(cells[row][col].name))/2;
							break;
						case Graphics.LEFT:
							cX += 1;
							break;
						case Graphics.RIGHT:
							cX += cells[row][col].offset - font.stringWidth(cells[row][col].name) - 1;
						}
						
						g.drawString(cells[row][col].name,cX,cY,0);
					}
				} else
				{
					// Wrapped lines stack from the row top at rowHeight steps instead of being
					// centred.
					int stringCount = cells[row][col].items.size();
					for (int r = 0; r < stringCount; r++)
					{
						String str = cells[row][col].items.elementAt(r).toString();
						int cX = cells[row][col].kind;
						int cY = cells[row][col].count + rowHeight * r - scrollOffset + 1;
						
						switch (alignment)
						{
						case Graphics.HCENTER:
							cX += (cells[row][col].offset - font.stringWidth(str))/2;
							break;
						case Graphics.LEFT:
							cX += 1;
							break;
						case Graphics.RIGHT:
							cX += cells[row][col].offset - font.stringWidth(str) - 1;
						}
						
						g.drawString(str,cX,cY,0);
					}
				}
			} // END OF COL DRAWING PIECE
		}
		// Painted after the rows so the band covers rows scrolled beneath it; the header ignores
		// scrollOffset.
		if (headers != null)
		{
			g.setColor(0xA0A0A0);
			g.fillRect(1,1,cells[0][colCount-1].kind + cells[0][colCount-1].offset, headerHeight);
			g.setColor(0x000000);
			g.drawLine(0,0,cells[0][colCount-1].kind + cells[0][colCount-1].offset, 0); // top
			g.drawLine(0,headerHeight,cells[0][colCount-1].kind + cells[0][colCount-1].offset, headerHeight); // bottom
			for (int col = 0; col < headers.length; col++)
			{
				int cX = cells[0][col].kind;
				int cY = 0;
				switch (alignment)
				{
					case Graphics.HCENTER:
						cX += (cells[0][col].offset - font.stringWidth(headers[col]))/2;
						break;
					case Graphics.LEFT:
						cX += 1;
						break;
					case Graphics.RIGHT:
						cX += cells[0][col].offset - font.stringWidth(headers[col]) - 1;
				}
				g.drawString(headers[col],cX,cY,0);
			}
		}
		int xCount= 0;
		for (int col = 0; col < columnWidths.length; col++)
		{
			xCount += columnWidths[col];
			g.drawLine(xCount,0,xCount,cells[rowCount-1][0].count + cells[rowCount-1][0].length);
		}
		// The highlight goes over the finished table, and the cell text is redrawn on top of it.
		if (selectable) {
			g.setColor(0x3A9FF7);
			g.fillRect(cells[selectedRow][selectedCol].kind + 1, cells[selectedRow][selectedCol].count - scrollOffset + 1,
				cells[selectedRow][selectedCol].offset-1, cells[selectedRow][selectedCol].length-1);
			g.setColor(0x000000);
			if (!cells[selectedRow][selectedCol].selected)
			{
				if (cells[selectedRow][selectedCol].name != null)
				{
					int cX = cells[selectedRow][selectedCol].kind;
					int cY = cells[selectedRow][selectedCol].count - scrollOffset + 1;
					
					switch (alignment)
					{
					case Graphics.HCENTER:
						cX += (cells[selectedRow][selectedCol].offset
								- font.stringWidth(cells[selectedRow][selectedCol].name))/2;
						break;
					case Graphics.LEFT:
						cX += 1;
						break;
					case Graphics.RIGHT:
						cX += cells[selectedRow][selectedCol].offset
							- font.stringWidth(cells[selectedRow][selectedCol].name) - 1;
					}
					
					g.drawString(cells[selectedRow][selectedCol].name,cX,cY,0);
				}
			} else
			{
				int stringCount = cells[selectedRow][selectedCol].items.size();
				for (int r = 0; r < stringCount; r++)
				{
					int cX = cells[selectedRow][selectedCol].kind;
					int cY = cells[selectedRow][selectedCol].count + rowHeight * r - scrollOffset + 1;
					String str = cells[selectedRow][selectedCol].items.elementAt(r).toString();
					
					switch (alignment)
					{
					case Graphics.HCENTER:
						cX += (cells[selectedRow][selectedCol].offset
							- font.stringWidth(str))/2;
						break;
					case Graphics.LEFT:
						cX += 1;
						break;
					case Graphics.RIGHT:
						cX += cells[selectedRow][selectedCol].offset
							- font.stringWidth(str) - 1;
					}
					
					g.drawString(str,cX,cY,0);
				}
			}

		}
	} 
	public boolean handleKey(int k, int key)
	{
		// The base widget gets the key first.
		if (super.handleKey(k, key)) return true;
		if (!selectable) return false;
		switch (key)
		{
		case Canvas.UP:
			
			selectedRow--;
			if (selectedRow <= 0)
				selectedRow = 0;
			// Scrolls so the selected row sits just below the header: row top 60, header 20 and
			// scrollOffset 50 give 60 < 70, so scrollOffset becomes 40.
			if (cells[selectedRow][0].count < scrollOffset + headerHeight)
				scrollOffset = cells[selectedRow][0].count - headerHeight;
			return true;
		case Canvas.DOWN:
			selectedRow++;
			if (selectedRow >= rowCount - 1)
				selectedRow = rowCount - 1;
			// Scrolls so the selected row's bottom edge meets height.
			if (cells[selectedRow][0].count + cells[selectedRow][0].length
					- scrollOffset > height)
				scrollOffset = cells[selectedRow][0].count + cells[selectedRow][0].length
					- height;
			return true;
		case Canvas.RIGHT:
			selectedCol++;
			if (selectedCol >= colCount - 1)
				selectedCol = colCount - 1;
			return true;
		case Canvas.LEFT:
			selectedCol--;
			if (selectedCol <= 0)
				selectedCol = 0;
			return true;
		}
		return false;
	}
}
