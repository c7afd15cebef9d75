/*
 * Reads a list of entries from a ByteReader into parallel arrays, turns one entry into multi-line
 * text, and fills a ChoiceList with one row widget per entry. The count field must be set before
 * readEntries runs, and the type given at construction picks the row icon in layout. layout may
 * add a previous-page label before the rows and a next-page label after them, both taken from a
 * TradeScreen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class VoucherList
{

	public final int type;

	public VoucherList(int type)
	{
		// layout adds a header slot only when headerRows is above 1, so the default adds none.
		headerRows = 1;
		this.type = type;
	}

	/**
	 * Allocates every array at count and reads each entry's fields in a fixed order: int, int,
	 * unsigned short, string, unsigned byte, boolean, unsigned short, unsigned byte, two strings,
	 * int; any change misaligns the stream.
	 */
	public void readEntries(ByteReader dataInputStream)
	{
		ids = new int[count];
		itemIds = new int[count];
		kinds = new int[count];
		names = new String[count];
		states = new int[count];
		enabled = new boolean[count];
		periods = new int[count];
		units = new int[count];
		useDates = new String[count];
		expireDates = new String[count];
		orders = new int[count];
		for (int i = 0; i < count; i++)
		{
			ids[i] = dataInputStream.readInt();
			itemIds[i] = dataInputStream.readInt();
			kinds[i] = dataInputStream.readUnsignedShort();
			names[i] = dataInputStream.readString();
			states[i] = dataInputStream.readUnsignedByte();
			enabled[i] = dataInputStream.readBoolean();
			periods[i] = dataInputStream.readUnsignedShort();
			units[i] = dataInputStream.readUnsignedByte();
			useDates[i] = dataInputStream.readString();
			expireDates[i] = dataInputStream.readString();
			orders[i] = dataInputStream.readInt();
		}

	}

	/**
	 * Builds a name line, a state line from states[i] with a default text for unlisted states, and
	 * a period line; a fourth line follows only for state 2 (useDates) or state 1 (expireDates).
	 */
	public String describe(int i, boolean flag)
	{
		StringBuffer stringBuffer = new StringBuffer(64);
		String s = null;
		switch (states[i])
		{
		case 1: // '\001'
			s = "\u4F7F\u7528\u4E2D";
			break;

		case 2: // '\002'
			s = "\u50A8\u5B58\u4E2D";
			break;

		case 3: // '\003'
			s = "\u5DF2\u8FC7\u671F";
			break;

		case 4: // '\004'
			s = "\u5DF2\u4F7F\u7528\u5B8C\u6BD5";
			break;

		case 9: // '\t'
			s = "\u51BB\u7ED3\u4E2D";
			break;

		default:
			s = "\u672A\u77E5";
			break;
		}
		switch (type)
		{
		case 1: // '\001'
			stringBuffer.append("\u540D\u79F0\uFF1A").append(names[i]).append("\n");
			stringBuffer.append("\u72B6\u6001\uFF1A").append(s).append("\n");
			// Example: period 7 with unit 3 appends 7 then unitName(3).
			stringBuffer.append("\u6709\u6548\u671F\uFF1A").append(periods[i]).append(unitName(units[i])).append("\n");
			if (states[i] == 2)
				stringBuffer.append("\u4F7F\u7528\u6709\u6548\u671F\uFF1A").append(useDates[i]).append("\n");
			else
			if (states[i] == 1)
				stringBuffer.append("\u8FC7\u671F\u65F6\u95F4\uFF1A").append(expireDates[i]);
			break;

		default:
			stringBuffer.append("\u540D\u79F0\uFF1A").append(names[i]).append("\n");
			stringBuffer.append("\u72B6\u6001\uFF1A").append(s).append("\n");
			stringBuffer.append("\u6709\u6548\u671F\uFF1A").append(periods[i]).append(unitName(units[i])).append("\n");
			if (states[i] == 2)
				stringBuffer.append("\u4F7F\u7528\u6709\u6548\u671F\uFF1A").append(useDates[i]).append("\n");
			else
			if (states[i] == 1)
				stringBuffer.append("\u8FC7\u671F\u65F6\u95F4\uFF1A").append(expireDates[i]);
			break;
		}
		return stringBuffer.toString();
	}

	public void layout(TradeScreen tradeScreen, ChoiceList choiceList)
	{
		Object obj = null;
		if (type == 1)
			obj = UiUtil.createImages(new int[] {
				47, 52, 46, 51, 49
			}, "comm.pak");
		// This single image is used only for types other than 1 and 2.
		Image img = UiUtil.createImages(new int[] {
			81
		}, "comm.pak")[0];
		Widget atomics[] = null;
		// Slot count is count plus one for a header and one for a footer. Example: count 5,
		// headerRows 2 and hasFooter true give 7 slots: slot 0 holds the previous-page label,
		// slots 1 to 5 the entries (offset l = 1), and slot 6 the next-page label.
		int k = count;
		int l = 0;
		if (headerRows > 1)
		{
			k++;
			l = 1;
		}
		if (hasFooter)
			k++;
		atomics = new Widget[k];
		for (int i = 0; i < count; i++)
		{
			AnimatedImage image;
			if (type == 1)
			{
				image = new AnimatedImage();
				// Kinds 29, 30, 6 and 22 pick loaded icons 0, 2, 3 and 4.
				switch (kinds[i])
				{
				case 29: // '\035'
					image.setImageFrames(((Image []) (obj))[0], 1);
					break;

				case 30: // '\036'
					image.setImageFrames(((Image []) (obj))[2], 1);
					break;

				case 6: // '\006'
					image.setImageFrames(((Image []) (obj))[3], 1);
					break;
				case 22: // '\026'
					image.setImageFrames(((Image []) (obj))[4], 1);
					break;

				}
			} else
			if (type == 2)
				image = new CardView(itemIds[i], -1, -1);
			else
			{
				image = new CachedIcon(5, itemIds[i], 18, 18);
				((CachedIcon)image).setImage(img);
			}
			Widget atomic = createRow(choiceList, names[i], image);
			// Copies entry fields onto the row: int slots 0 item id, 8 id, 3 kind, 9 order, 10
			// state, 11 enabled as 1 or 0, and object slot 0 the name.
			atomic.setInt(0, itemIds[i]);
			atomic.setInt(8, ids[i]);
			atomic.setInt(3, kinds[i]);
			atomic.setInt(9, orders[i]);
			atomic.setObject(0, names[i]);
			atomic.setInt(10, states[i]);
			atomic.setInt(11, ((enabled[i]) ? 1 : 0));
			atomics[i + l] = atomic;
		}

		// Reset on every layout; true only when the previous-page label is placed.
		headerAdded = false;
		if (headerRows > 1)
		{
			tradeScreen.prevPageLabel.setSize(choiceList.width, tradeScreen.prevPageLabel.getHeight2());
			atomics[0] = tradeScreen.prevPageLabel;
			headerAdded = true;
		}
		if (hasFooter)
		{
			tradeScreen.nextPageLabel.setSize(choiceList.width, tradeScreen.nextPageLabel.getHeight2());
			atomics[k - 1] = tradeScreen.nextPageLabel;
		}
		choiceList.setItems(0, atomics);
	}

	/**
	 * Usable width is the list width minus 6 on each side; row height is the larger of the icon
	 * height and Theme.getPrimaryHeight() plus 1. Space right of the icon and a 2-pixel gap splits
	 * 78% to the name and 22% to the right label. Example: width 200 gives 188, an 18-wide icon
	 * leaves 168, so the widths are 131 and 36.
	 */
	private Widget createRow(ChoiceList w, String itemName, AnimatedImage img)
	{
		int nameW = 78;
		int czPct = 22;
		int paddingH = w.width - 6 - 6;

		Widget itemPanel = new Widget();
		int spacing = 2;
		int rowH = Math.max(img.getHeight2(), Theme.getPrimaryHeight() + 1);
		int startX = img.getWidth2();
		img.setPosition(0, (rowH - img.getHeight2()) / 2);
		itemPanel.addChild(img);

		int nameWidth = (paddingH - (img.getX() + img.getWidth2() + spacing)) * nameW / 100;
		int czWidth   = (paddingH - (img.getX() + img.getWidth2() + spacing)) * czPct / 100;

		RichTextLabel label = new RichTextLabel(itemName);
		label.setAlign(4);
		label.attachScroll(true, itemPanel);
		label.setBounds(img.getX() + startX + spacing, (rowH - label.getHeight2()) / 2, nameWidth, rowH);
		itemPanel.addChild(label);

		RichTextLabel szLabel = new RichTextLabel("1");
		szLabel.setAlign(8);
		szLabel.setBounds(label.getX() + nameWidth, (rowH - szLabel.getHeight2()) / 2, czWidth, rowH);
		itemPanel.addChild(szLabel);

		itemPanel.setSize(paddingH, rowH);
		return itemPanel;
	}

	/**
	 * Codes 1 to 4 each map to a unit string; any other code gets the same string as code 2.
	 */
	private String unitName(int unit)
	{
		switch (unit)
		{
		case 1: // '\001'
			return "\u6B21";

		case 2: // '\002'
			return "\u5929";

		case 3: // '\003'
			return "\u6708";

		case 4: // '\004'
			return "\u5C0F\u65F6";
		}
		return "\u5929";
	}

	public int count;
	public int headerRows;
	public boolean headerAdded;
	public boolean hasFooter;
	public int ids[];
	public int itemIds[];
	public int kinds[];
	public String names[];
	public int states[];
	public boolean enabled[];
	public int periods[];
	public int units[];
	public String useDates[];
	public String expireDates[];
	public int orders[];
}
