/*
 * Builds a scrollable per-player results screen. readFrom parses player records from a ByteReader
 * into parallel arrays indexed by each player's seat in gameData.playerIds, then picks a display
 * mode string from the first value group that is non-zero. buildRow turns one seat's values into a
 * row widget, and addItem stacks that row into the list. Images, sprites and the three-key
 * ImageFont table load lazily on the first call that needs them, and releaseResources can drop
 * them again. setFooterPanel and setSize keep the list's bounds clear of an optional footer.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreScreen extends Widget {

	private int barHeight;

	private ScrollableList list;

	private GameRoom gameData;

	private Widget focused2;

	private int footerHeight;

	private Image scoreImage;

	private Image comboImage;

	private Image prefixImage;

	private Image multiImage;

	private Image bgImage;

	private AnimatedImage cornerTopLeft;

	private AnimatedImage cornerTopRight;

	private AnimatedImage cornerBottomLeft;

	private AnimatedImage cornerBottomRight;

	private AnimatedImage gaugeLeft;

	private AnimatedImage gaugeRight;

	private Image badgeImage;

	private Image bonusImage;

	private Image penaltyImage;

	private AnimatedImage titleSprite;

	private AnimatedImage titleIcon;

	private AnimatedImage scoreSprite;

	public final String KEY_SCORE = "Score";

	public final String KEY_PREFIX = "Prefix";

	public final String KEY_MULTI = "Multi";

	private Hashtable fontTable;

	public int[] ids;

	public int[] idIndex;

	public int[] scoreValues;

	public int[] itemValues;

	public int[] comboValues;

	public int[] extraValues;

	public int[] cardValues;

	public int[] multiValues;

	public int[] layoutItems;

	public int[] rarityValues;

	public int[] ownedCounts;

	public String[] itemNames;

	public int[] levels;

	public Widget[] rowPanels;

	private boolean hasCombo;

	/**
	 * Selects which array getValue returns and which line layout createStatLine builds; readFrom
	 * replaces it according to the first non-zero value group.
	 */
	public String currentMode = "戰力";

	public ScoreScreen(GameRoom gameData) {
		this.gameData = gameData;
		list = new ScrollableList() {

			// Paints no bar. When content overflows, titleIcon is drawn centred just above the
			// list while it can scroll up, and scoreSprite is drawn centred at its bottom edge
			// while it can scroll down, pulled up so its bottom does not pass height.
			public void paintScrollBar(Graphics g) {
				if (getList(ScoreScreen.this).canScroll()) {
					getTitleIcon(ScoreScreen.this).setPosition((getList(ScoreScreen.this).getWidth2() - getTitleIcon(ScoreScreen.this).getWidth2()) / 2, -getTitleIcon(ScoreScreen.this).getHeight2() + 3);
					getScoreSprite(ScoreScreen.this).setPosition((getList(ScoreScreen.this).getWidth2() - getScoreSprite(ScoreScreen.this).getWidth2()) / 2, getList(ScoreScreen.this).getHeight2() - 3);
					if (getScoreSprite(ScoreScreen.this).getY() + getScoreSprite(ScoreScreen.this).getHeight2() > height) {
						getScoreSprite(ScoreScreen.this).setPosition(getScoreSprite(ScoreScreen.this).getX(), height - getScoreSprite(ScoreScreen.this).getHeight2());
					}
					if (getList(ScoreScreen.this).canScrollUp()) {
						getTitleIcon(ScoreScreen.this).paint(g);
					}
					if (getList(ScoreScreen.this).canScrollDown()) {
						getScoreSprite(ScoreScreen.this).paint(g);
					}
				}
			}

		};
		list.paddingY = 0;
		list.paddingX = 0;
		list.setScrollBarWidth(0);
		// Leaves room for the CommandBar; the overridden setSize below also fits the list inside
		// the new size.
		setSize(getWidth2(), getHeight2() - CommandBar.barHeight);
	}

	/**
	 * Resets the child tree to the decorations plus the list, discarding every row added before,
	 * and gives the list the selection. The decoration fields must already be loaded, which is why
	 * loadResources calls this only after creating them.
	 */
	public void rebuild() {
		super.clearChildren();
		list.clearChildren();
		super.addChild(cornerTopLeft);
		super.addChild(cornerTopRight);
		super.addChild(cornerBottomLeft);
		super.addChild(cornerBottomRight);
		super.addChild(gaugeLeft);
		super.addChild(gaugeRight);
		super.addChild(titleSprite);
		super.addChild(list);
		super.setSelected(list);
	}

	/**
	 * Places the list 7 pixels in from each side and 33 from the top. Its height also subtracts a
	 * 6-pixel bottom margin, plus the footer and another 6 pixels when a footer is set. Example:
	 * height 300 and footer 40 give 300 - 33 - 6 - 46 = 215.
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		int footer = footerHeight;
		int headerBottom = 33;
		int sideMargin = 7;
		int bottomMargin = 6;
		int footer2 = footer;
		if (footer > 0) {
			footer2 += bottomMargin;
		}
		list.setBounds(sideMargin, headerBottom, width - sideMargin * 2, height - headerBottom - bottomMargin - (footer2));
	}

	public int getListWidth() {
		return list.getWidth2();
	}

	/**
	 * Rows are stacked by their current heights, so a row must be fully sized before it is added
	 * here.
	 */
	public void addItem(Widget row) {
		list.addChild(row);
		layoutChildren(list);
	}

	/**
	 * Replaces any earlier footer with p, pinned 6 pixels above the bottom at the list's x and
	 * made unselectable; null only removes the footer. Either way the list is resized around
	 * footerHeight and its rows are laid out again.
	 */
	public void setFooterPanel(Widget p) {
		if (p != null) {
			super.removeChild(focused2);
			int bottomMargin = 6;
			p.setPosition(list.getX(), height - p.getHeight2() - bottomMargin);
			addChild(p);
			p.selectable = false;
			focused2 = p;
			footerHeight = p.getHeight2();
		} else {
			if (focused2 != null) {
				super.removeChild(focused2);
				focused2 = null;
			}
			footerHeight = 0;
		}
		setSize(width, height);
		layoutChildren(list);
	}

	/**
	 * Stacks children top to bottom at x 0 with no padding; for a ScrollableList the summed height
	 * becomes the content length. Example: rows 50 and 70 tall land at y 0 and 50, and the length
	 * is 120.
	 */
	private void layoutChildren(Widget container) {
		int count = container.getChildCount();
		int itemPaddingY = 0;
		int itemPaddingX = 0;
		int y = 0;
		for(int i = 0; i < count; i++) {
			Widget child = container.getChild(i);
			child.setPosition(itemPaddingX, y);
			y = y + child.getHeight2() + itemPaddingY;
		}
		if (container instanceof ScrollableList) {
			((ScrollableList)container).setContentLength(y);
		}
	}

	/**
	 * Loads everything once, using prefixImage as the loaded marker; each field takes the image at
	 * the same position in the id array. Positions are computed from the width and height at that
	 * moment. ensureArrays runs on every call.
	 */
	private void loadResources() {
		if (prefixImage == null) {
			Image[] imgs = UiUtil.createImages(new int[]{56, 55, 54, 17, 57, 58, 59, 19}, "gameComm.pak");
			int imgsIdx = 0;
			prefixImage = imgs[imgsIdx++];
			scoreImage = imgs[imgsIdx++];
			multiImage = imgs[imgsIdx++];
			bgImage = imgs[imgsIdx++];
			badgeImage = imgs[imgsIdx++];
			bonusImage = imgs[imgsIdx++];
			penaltyImage = imgs[imgsIdx++];
			comboImage = imgs[imgsIdx++];
			// Unit row height; createStatLine makes each stat block two of these tall.
			barHeight = prefixImage.getHeight();
			imgs = UiUtil.createImages(new int[]{3, 2, 63, 64}, "gameComm.pak");
			// top corners share one two-frame image, bottom corners another
			cornerTopLeft = new AnimatedImage();
			cornerTopLeft.setImageFrames(imgs[0], 2);
			cornerTopLeft.setFrameValue(0);
			cornerTopRight = new AnimatedImage();
			cornerTopRight.setImageFrames(imgs[0], 2);
			cornerTopRight.setFrameValue(1);
			cornerBottomLeft = new AnimatedImage();
			cornerBottomLeft.setImageFrames(imgs[1], 2);
			cornerBottomLeft.setFrameValue(0);
			cornerBottomRight = new AnimatedImage();
			cornerBottomRight.setImageFrames(imgs[1], 2);
			cornerBottomRight.setFrameValue(1);
			gaugeLeft = new AnimatedImage(imgs[2]);
			gaugeRight = new AnimatedImage(imgs[3]);
			cornerTopLeft.setPosition(-1, -1);
			cornerTopRight.setPosition(width - cornerTopRight.getWidth2() + 1, -1);
			cornerBottomLeft.setPosition(-1, height - cornerBottomLeft.getHeight2());
			cornerBottomRight.setPosition(width - cornerBottomRight.getWidth2() + 1, cornerBottomLeft.getY());
			// Gauges sit on the header bottom at 33, overlapping it by 5 pixels, and line up with
			// the 7-pixel side margins.
			gaugeLeft.setPosition(7, 33 - gaugeLeft.getHeight2() + 5);
			gaugeRight.setPosition(width - 7 - gaugeRight.getWidth2(), gaugeLeft.getY());
			cornerTopLeft.selectable = false;
			cornerTopRight.selectable = false;
			cornerBottomLeft.selectable = false;
			cornerBottomRight.selectable = false;
			gaugeLeft.selectable = false;
			gaugeRight.selectable = false;
			ImageFont largeNumber1 = new ImageFont(prefixImage, "積分戰力總蛙幣籌碼");
			ImageFont largeNumber2 = new ImageFont(scoreImage, "0123456789+-x/ :…");
			ImageFont largeNumber3 = new ImageFont(multiImage, "02-x");
			fontTable = new Hashtable(3);
			fontTable.put(KEY_PREFIX, (largeNumber1));
			fontTable.put(KEY_SCORE, (largeNumber2));
			fontTable.put(KEY_MULTI, (largeNumber3));
			titleSprite = UiUtil.createSprites(new int[]{18}, "gameComm.pak")[0];
			titleSprite.setPosition((width - titleSprite.getWidth2()) / 2, 2);
			AnimatedImage head = UiUtil.createSprites(new int[]{0}, "gameComm.pak")[0];
			// titleIcon and scoreSprite share one four-frame image, showing frames 3 and 2 as the
			// up and down scroll marks the list paints.
			titleIcon = new AnimatedImage(head.getImage());
			titleIcon.setImageFrames(titleIcon.getImage(), 4);
			titleIcon.setFrameValue(3);
			scoreSprite = new AnimatedImage(head.getImage());
			scoreSprite.setImageFrames(scoreSprite.getImage(), 4);
			scoreSprite.setFrameValue(2);
			titleSprite.selectable = false;
			rebuild();
		}
		ensureArrays();
	}

	/**
	 * Drops the images and sprites so the next loadResources reloads them. fontTable and the child
	 * tree keep their references, and rebuild runs again on that reload.
	 */
	public void releaseResources() {
		scoreImage = null;
		comboImage = null;
		prefixImage = null;
		multiImage = null;
		bgImage = null;
		cornerTopLeft = null;
		cornerTopRight = null;
		cornerBottomLeft = null;
		cornerBottomRight = null;
		gaugeLeft = null;
		gaugeRight = null;
		badgeImage = null;
		bonusImage = null;
		penaltyImage = null;
		titleSprite = null;
		titleIcon = null;
		scoreSprite = null;
	}

	/**
	 * Loads resources if needed; a key other than the three constants finds nothing in the
	 * Hashtable and returns null.
	 */
	public ImageFont getLabelFont(String key) {
		loadResources();
		return (ImageFont)fontTable.get(key);
	}

	/**
	 * Builds a panel the size of the background image. A new CardView of the source's type is
	 * centred in it, with a two-frame mark at the card's top-right corner: frame 0 when isCombo is
	 * true, frame 1 otherwise.
	 */
	private Widget createIconPanel(CardView source, boolean isCombo) {
		loadResources();
		Widget panel = new Widget();
		AnimatedImage ai = new AnimatedImage(bgImage);
		panel.addChild(ai);
		panel.setSize(ai.getWidth2(), ai.getHeight2());
		CardView card = new CardView(source.typeId, -1, -1);
		AnimatedImage comboMark = new AnimatedImage(comboImage);
		comboMark.setImageFrames(comboImage, 2);
		comboMark.setFrameValue(isCombo ? 0 : 1);
		card.setPosition((panel.getWidth2() - card.getWidth2()) / 2, (panel.getHeight2() - card.getHeight2()) / 2);
		comboMark.setPosition(card.getX() + card.getWidth2() - comboMark.getWidth2(), card.getY());
		panel.fillColor = 0x134999;
		panel.cornerRadius = 8;
		panel.borderColors = borderColors;
		panel.addChild(card);
		panel.addChild(comboMark);
		return panel;
	}

	/**
	 * The sign of amount picks the left mark: the badge when it is positive and hasBadge is set,
	 * the penalty when it is zero or negative and hasPenalty is set. The bonus image follows 2
	 * pixels to the right of it. Width is the sum of the image widths (mark 20 and bonus 16 give
	 * 36); height is the bonus height when a bonus is present.
	 */
	private Widget createBadges(int amount, boolean hasBadge, boolean hasPenalty, boolean hasBonus) {
		loadResources();
		Widget panel = new Widget();
		panel.setSize(0, 0);
		AnimatedImage mark = null;
		AnimatedImage bonus = null;
		if (amount > 0) {
			if (hasBadge) {
				mark = new AnimatedImage(badgeImage);
				panel.addChild(mark);
			}
		} else {
			if (hasPenalty) {
				mark = new AnimatedImage(penaltyImage);
				panel.addChild(mark);
			}
		}
		if (mark != null) {
			mark.setPosition(0, 0);
			panel.setSize(mark.getWidth2(), mark.getHeight2());
		}
		if (hasBonus) {
			bonus = new AnimatedImage(bonusImage);
			panel.addChild(bonus);
			if (mark != null) {
				bonus.setPosition(mark.getWidth2() + 2, 0);
			} else {
				bonus.setPosition(0, 0);
			}
			panel.setSize(panel.getWidth2() + bonus.getWidth2(), bonus.getHeight2());
		}
		return panel;
	}

	/**
	 * Builds up to four labelled number lines, each half of width wide, chooses which to include
	 * by title, and hands them to RowLayout.arrange in a block two bar heights tall.
	 */
	private Widget createStatLine(int score, int addScore, int power, int chip, int chipTotal, int chipCombo, int allTotal, int totalScore, boolean numScore, boolean numChip, boolean numPower, String title, int width, boolean isTwoCol) {
		loadResources();
		TextLayout scoreLine = new TextLayout(fontTable);
		scoreLine.setSize(width / 2, height);
		scoreLine.setLineGap(0);
		String scoreText = allTotal + "";
		String scoreMulti = "";
		// A positive allTotal gets a plus sign; with numScore set it is shown halved next to an x2
		// marker, so 30 shows as +15 and x2. A total of zero or less with numPower set shows only
		// -0 in the multiplier font.
		if (allTotal > 0) {
			scoreText = "+" + scoreText;
			if (numScore) {
				scoreMulti = "x2";
				scoreText = "+" + (allTotal / 2);
			}
		} else if (numPower) {
			scoreMulti = "-0";
			scoreText = "";
		}
		scoreLine.setTexts(new String[]{KEY_PREFIX, KEY_SCORE, KEY_MULTI}, new String[]{"積分", "" + scoreText, scoreMulti});
		String totalLabel = title.equals("籌碼")?"總籌碼":"總分";
		int total = title.equals("籌碼")?chipCombo:totalScore;
		TextLayout totalLine = new TextLayout(fontTable);
		totalLine.setSize(width / 2, height);
		// number of digits that fit beside the label
		int spaceW = (totalLine.getWidth2() - ((ImageFont)fontTable.get(KEY_PREFIX)).getCharWidth() * ("" + totalLabel).length()) / ((ImageFont)fontTable.get(KEY_SCORE)).getCharWidth();
		totalLine.setLineGap(0);
		// With a 100-pixel line, two 10-pixel label characters and 8-pixel digits, spaceW is (100
		// - 20) / 8 = 10, the digit limit passed to formatIntLimited.
		totalLine.setTexts(new String[]{KEY_PREFIX, KEY_SCORE}, new String[]{totalLabel, UiUtil.formatIntLimited(total, spaceW)});
		TextLayout powerLine = new TextLayout(fontTable);
		powerLine.setSize(width / 2, height);
		powerLine.setLineGap(0);
		String powerMulti = "";
		int v = (title.equals("籌碼"))?chipTotal:power;
		String powerText = v + "";
		// Halving with an x2 marker happens only when numChip is set, v is positive and some
		// player has a non-zero comboValues entry; a positive result then gains a plus sign.
		if (numChip && v > 0 && hasNonZero(comboValues)) {
			powerMulti = "x2";
			v = v / 2;
		}
		if (v > 0) {
			powerText = "+" + v;
		}
		powerLine.setTexts(new String[]{KEY_PREFIX, KEY_SCORE, KEY_MULTI}, new String[]{title.equals("籌碼")?title:"戰力", powerText, powerMulti});
		TextLayout titleLine = new TextLayout(fontTable);
		titleLine.setSize(width / 2, height);
		titleLine.setLineGap(0);
		String titleText = score + "";
		if (score > 0) {
			titleText = "+" + score;
		}
		titleLine.setTexts(new String[]{KEY_PREFIX, KEY_SCORE, KEY_MULTI}, new String[]{title, titleText, ""});
		Widget footer = new Widget();
		// Only the four titles listed here add lines; any other title, including the empty string
		// createRow substitutes for null, leaves the block empty. The 蛙幣 layout adds the power
		// line only when isTwoCol is set.
		if (title.equals("積分")) {
			footer.addChild(scoreLine);
			footer.addChild(totalLine);
		} else if (title.equals("籌碼")) {
			footer.addChild(powerLine);
			footer.addChild(totalLine);
		} else if (title.equals("戰力")) {
			footer.addChild(powerLine);
			footer.addChild(scoreLine);
			footer.addChild(totalLine);
		} else if (title.equals("蛙幣")) {
			footer.addChild(titleLine);
			if (isTwoCol) {
				footer.addChild(powerLine);
			}
			footer.addChild(scoreLine);
			footer.addChild(totalLine);
		}
		footer.setSize(width, (barHeight + 0) * 2);
		footer = RowLayout.arrange(footer);
		return footer;
	}

	/**
	 * Reads one character as a boolean, true only for "1"; a null string or one shorter than three
	 * characters reads as false at every index.
	 */
	public static boolean flagAt(String flags, int index) {
		if (flags == null || flags.length() < 3) {
			return false;
		}
		return flags.substring(index, index + 1).equals("1");
	}

	/**
	 * Stacks a row: the item panel on top, at least badge-image height, then the icon panel with
	 * badges to the right of the item and the stat block to the right of the icon. Header and bet
	 * go below whichever of icon and stats is taller. The row is as wide as the list and ends at
	 * the bottom of bet.
	 */
	private Widget createRow(CardView avatar, Widget header, Widget item, Widget bet, int chip, int itemRarity, int itemPower, int chipTotal, int chipCombo, int sumScore, int mode, int brokenItem, String flags, int ownCount, String title) {
		loadResources();
		if (title == null) {
			title = "";
		}
		int margin = 2;
		Widget panel = new Widget();
		panel.selectable = false;
		if (item != null) {
			if (item.getHeight2() < badgeImage.getHeight()) {
				item.setSize(item.getWidth2(), badgeImage.getHeight());
			}
		} else {
			item = new TextCacheItem();
			item.setSize(item.getWidth2(), badgeImage.getHeight());
		}
		panel.addChild(item);
		Widget iconPanel = createIconPanel(avatar, ownCount == 1);
		iconPanel.setPosition(margin, item.getY() + item.getHeight2());
		// Centring example: an item 60 wide over an icon 40 wide at x 2 gives gap 10 and x -8,
		// which is clamped to 0.
		int gap = (item.getWidth2() - iconPanel.getWidth2()) / 2;
		int x = (iconPanel.getX() - gap);
		if (x < 0) {
			x = 0;
		}
		item.setPosition(x, 0);
		panel.addChild(iconPanel);
		int statW = list.getWidth2() - (iconPanel.getX() + iconPanel.getWidth2()) - (7);
		// Flags 1 and 2 enable the badge and penalty only if some layoutItems entry is non-zero;
		// flag 0 enables the bonus only if comboValues has a non-zero entry and itemPower is
		// positive.
		Widget it = createBadges(mode, flagAt(flags, 1) && hasNonZero(layoutItems), flagAt(flags, 2) && hasNonZero(layoutItems), flagAt(flags, 0) && hasNonZero(comboValues) && itemPower > 0);
		it.setPosition(Math.max(item.getX() + item.getWidth2(), iconPanel.getX() + iconPanel.getWidth2()) + 4, item.getY());
		panel.addChild(it);
		// createStatLine takes these arguments by position, so chip becomes its score, mode its
		// allTotal and brokenItem its totalScore.
		Widget info = createStatLine(chip, itemRarity, itemPower, chipTotal, chipCombo, sumScore, mode, brokenItem, flagAt(flags, 1), flagAt(flags, 0), flagAt(flags, 2), title, statW, hasCombo);
		info.setPosition(iconPanel.getX() + iconPanel.getWidth2() + margin, iconPanel.getY());
		panel.addChild(info);
		header.setPosition(iconPanel.getX(), iconPanel.getY() + Math.max(iconPanel.getHeight2(), info.getHeight2()));
		panel.addChild(header);
		if (bet == null) {
			bet = new Widget();
			bet.setSize(0, 0);
		}
		bet.setPosition(header.getX(), header.getY() + header.getHeight2());
		panel.addChild(bet);
		int rowH = (bet.getY() + bet.getHeight2());
		panel.setSize(list.getWidth2(), rowH);
		return panel;
	}

	/**
	 * Fills the area with the background colour, draws a gradient header band from y 6 to 33, and
	 * draws a rounded panel behind the list and another behind the footer when one is set.
	 */
	public void paintContent(Graphics g) {
		super.paintContent(g);
		g.setColor(0x29D6FF);
		g.fillRect(0, 0, width, height);
		int sideMargin = 7;
		int headerBottom = 33;
		UiUtil.fillGradientRect(g, sideMargin, 6, width - sideMargin * 2, 27, 0xD1F6FE, 0x41DBFD, true);
		g.setColor(0x064C70);
		g.fillRoundRect(sideMargin, headerBottom, width - sideMargin * 2, list.getHeight2(), 10, 10);
		if (focused2 != null) {
			g.setColor(0x064C70);
			g.fillRoundRect(focused2.getX(), focused2.getY(), width - sideMargin * 2, focused2.getHeight2(), 10, 10);
		}
	}

	/**
	 * Finds the player's seat through idIndex and reads the array that currentMode selects; an
	 * unknown id or mode returns 0.
	 */
	public int getValue(int playerId) {
		int idx = UiUtil.indexOfInt(playerId, idIndex);
		if (idx != -1) {
			if (currentMode.equals("蛙幣")) {
				return scoreValues[idx];
			} else if (currentMode.equals("戰力")) {
				return comboValues[idx];
			} else if (currentMode.equals("積分")) {
				return layoutItems[idx];
			} else if (currentMode.equals("籌碼")) {
				return cardValues[idx];
			}
		}
		return 0;
	}

	/**
	 * Allocates every per-seat array once, sized by GameRoom.playerCount; later calls keep the
	 * existing arrays and their values.
	 */
	private void ensureArrays() {
		if (idIndex == null) {
			int playerCount = GameRoom.playerCount;
			idIndex = new int[playerCount];
			scoreValues = new int[playerCount];
			itemValues = new int[playerCount];
			comboValues = new int[playerCount];
			extraValues = new int[playerCount];
			cardValues = new int[playerCount];
			multiValues = new int[playerCount];
			layoutItems = new int[playerCount];
			rarityValues = new int[playerCount];
			ownedCounts = new int[playerCount];
			itemNames = new String[playerCount];
			levels = new int[playerCount];
		}
	}

	/**
	 * Each record is an id, eight ints, a short, a string and a short. Score, combo, card and
	 * layout values add to what earlier calls stored, while the other fields are overwritten. A
	 * read failure stops parsing, keeps the values already read and leaves the mode unchanged.
	 */
	public void readFrom(int modeId, ByteReader reader) {
		// the two leading values are not used
		reader.readInt();
		reader.readInt();
		int count = reader.readUnsignedShort();
		ids = new int[count];
		ensureArrays();
		try {
			for(int i = 0; i < count; i++) {
				ids[i] = reader.readInt();
				int idx = UiUtil.indexOfInt(ids[i], gameData.playerIds);
				if (idx == -1) {
					// player not in this room: consume the record and move on
					for(int k = 0; k < 8; k++) {
						reader.readInt();
					}
					reader.readUnsignedShort();
					reader.readString();
					reader.readUnsignedShort();
					continue;
				}
				idIndex[idx] = ids[i];
				scoreValues[idx] += reader.readInt();
				itemValues[idx] = reader.readInt();
				comboValues[idx] += reader.readInt();
				extraValues[idx] = reader.readInt();
				cardValues[idx] += reader.readInt();
				multiValues[idx] = reader.readInt();
				layoutItems[idx] += reader.readInt();
				rarityValues[idx] = reader.readInt();
				ownedCounts[idx] = reader.readUnsignedShort();
				itemNames[idx] = reader.readString();
				levels[idx] = reader.readUnsignedShort();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			return;
		}
		// Mode follows the first non-zero group in the order scoreValues, comboValues, cardValues,
		// layoutItems, and stays unchanged if all are zero. In 蛙幣 mode hasCombo is also recorded,
		// and the local player's itemValues entry goes to updateOwnRank when settings int 0
		// matches a stored id.
		if (hasNonZero(scoreValues)) {
			currentMode = "蛙幣";
			hasCombo = hasNonZero(comboValues);
			int idx = UiUtil.indexOfInt(AppController.settings.getInt(0), idIndex);
			if (idx != -1) {
				gameData.updateOwnRank(itemValues[idx]);
			}
		} else if (hasNonZero(comboValues)) {
			currentMode = "戰力";
		} else if (hasNonZero(cardValues)) {
			currentMode = "籌碼";
		} else if (hasNonZero(layoutItems)) {
			currentMode = "積分";
		}
	}

	/**
	 * True as soon as any entry differs from 0; an empty array gives false.
	 */
	private boolean hasNonZero(int[] array) {
		boolean res = false;
		int len = array.length;
		for(int i = 0; i < len; i++) {
			if (array[i] > 0 || array[i] < 0) {
				res = true;
				break;
			}
		}
		return res;
	}

	public Widget buildRow(int position, Widget editor) {
		loadResources();
		// comboValues is passed twice, as itemPower and as chipTotal. itemNames supplies the flag
		// string, levels the ownCount that picks the combo mark frame, and currentMode the title.
		return createRow(gameData.seatAvatars[position], gameData.createColoredLabel(gameData.playerNames[position], gameData.seatColors[position]), getRowPanel(position), editor, scoreValues[position], itemValues[position], comboValues[position], comboValues[position], cardValues[position], multiValues[position], layoutItems[position], rarityValues[position], itemNames[position], levels[position], currentMode);
	}

	/**
	 * Caches one score board per seat, built from ownedCounts on the first request; later changes
	 * to ownedCounts do not rebuild it.
	 */
	private Widget getRowPanel(int i) {
		if (rowPanels == null) {
			rowPanels = new Widget[GameRoom.playerCount];
		}
		if (rowPanels[i] == null) {
			return rowPanels[i] = gameData.buildScoreBoard(ownedCounts[i], true, false);
		}
		return rowPanels[i];
	}

	/**
	 * Sizes the label at one score-font glyph width per character and one glyph tall.
	 */
	public Widget createText(String s) {
		ImageFont font = getScoreFont();
		TextLayout label = new TextLayout(font);
		label.setSize(font.getCharWidth() * s.length(), font.getCharHeight());
		label.setText(s);
		return label;
	}

	public ImageFont getScoreFont() {
		return getLabelFont(KEY_SCORE);
	}

	/**
	 * These static accessors are how the anonymous list in the constructor reaches this screen's
	 * private fields.
	 */
	public static ScrollableList getList(ScoreScreen object) {
		return object.list;
	}

	public static AnimatedImage getTitleIcon(ScoreScreen object) {
		return object.titleIcon;
	}

	public static AnimatedImage getScoreSprite(ScoreScreen object) {
		return object.scoreSprite;
	}

}
