/*
 * Runs an in-game shop: a six-cell category grid opens separate store instances (avatar, VIP,
 * prop, pet) or a link list, and each instance points one of its role fields (parentScreen,
 * itemScreen, propScreen or petScreen) at itself so that top-screen comparisons decide its
 * behaviour. Opening a store shows a progress panel and sends a query. The reply reaches
 * dispatchAction, and readShopList builds rows with buildRow, fills a ChoiceList through
 * layoutItems and then makes the store screen current. Each list keeps its paging state in int
 * slots: 0 holds the page, 1 the has-previous flag, 2 the next flag, 3 the store type and 4 the
 * category. Purchases go out through sendBuyFromPanel and sendPurchase, and handlePurchaseResult
 * handles the replies. A static table ages item expiry times against the clock.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopScreen extends CommandBar {
	/**
	 * dispatchCommand matches these buttons by object identity, so each field must stay a distinct
	 * instance.
	 */
	private TextButton backButton5 = new TextButton(null, ""),
			buyItemsButton = new TextButton(null, ""),
			unsubscribeButton = new TextButton(null, ""),
			pageListButton = new TextButton(null, ""),
			itemTabB = new TextButton(null, ""),
			itemTabC = new TextButton(null, ""),
			refreshButton = new TextButton(null, ""),
			propTab = new TextButton(null, ""),
			petTab = new TextButton(null, ""),
			vipConfirmButton = new TextButton(null, ""),
			confirmRenewButton = new TextButton(""),
			cancelRenewButton = new TextButton("");
	/**
	 * Prev/next label pairs for the three avatar lists, the prop list (propOkLabel goes back,
	 * propCancelLabel goes forward), the pet list and the VIP unsubscribe list.
	 */
	private RichTextLabel prevLabel = new RichTextLabel(""),
			nextLabel = new RichTextLabel(""),
			prevLabelB = new RichTextLabel(""),
			nextLabelB = new RichTextLabel(""),
			prevLabelC = new RichTextLabel(""),
			nextLabelC = new RichTextLabel(""),
			vipTitleLabel = new RichTextLabel(""),
			vipDescLabel = new RichTextLabel(""),
			vipPriceLabel = new RichTextLabel(""),
			expiryLabel = new RichTextLabel(""),
			propOkLabel = new RichTextLabel(""),
			propCancelLabel = new RichTextLabel(""),
			petPrevLabel = new RichTextLabel(""),
			petNextLabel = new RichTextLabel(""),
			vipPrevLabel = new RichTextLabel(""),
			vipNextLabel = new RichTextLabel("");

	public final String titleText = "";

	/**
	 * buyLabel, giftLabel and unsubscribeListLabel start as null and are created together the
	 * first time layoutFooter runs.
	 */
	private RichTextLabel infoLabel = new RichTextLabel(""),
			buyLabel;
	private TextButton vipBuyButton = new TextButton(null, ""),
			dialogBuyButton = new TextButton(null, ""),
			propBuyButton = new TextButton(null, "");
	private RichTextLabel giftLabel,
			exitLabel = new RichTextLabel(""),
			unsubscribeListLabel,
			profileLabel = new RichTextLabel("");
	/**
	 * The grid of tab cells built by buildTabs; backButton5 resolves to its focused cell.
	 */
	private GameBoard categoryMenu;
	/**
	 * Holds six cells whose positions map to stores in dispatchCommand: 0 is avatar, 1 is VIP, 2
	 * is prop, 3 is a link, 4 is the link list and 5 is pet.
	 */
	private Widget[] tabButtons;

	/**
	 * Width of every list row built by buildRow: the screen width minus six pixels on each side.
	 */
	private int rowWidth;

	private RichTextLabel detailLabel = new RichTextLabel("");

	/**
	 * Set to the instance itself only for the avatar store (shopType 1); notifyFocusChange and
	 * getSelectedItem test the top screen against it.
	 */
	private CommandBar parentScreen;

	private LayoutPanel tabPanel;
	/**
	 * The three avatar category lists, shown as tabs 0, 1 and 2 for server categories 1, 2 and 0.
	 */
	private ChoiceList itemListA, itemListB, itemListC;

	private final String emptyText = "", loadingText = "", fallbackText = "";

	private CommandBar propScreen;
	private ChoiceList propList;
	private CommandBar petScreen;
	private ChoiceList petList;

	/**
	 * Each row is {level, levelIndex, shopCode}, as filled by loadVipLevels and searched by
	 * lookupShopCode.
	 */
	public static int[][] vipLevelTable = null;
	/**
	 * Keyed by item id as a string; each value is "validUntilMs,recordedAtMs", so the remaining
	 * time can be aged later.
	 */
	public static Hashtable itemExpiryTable = null;

	/**
	 * Points to the instance itself for the VIP store (shopType 2); this is also the screen that
	 * handlePurchaseResult's congratulation messages check for.
	 */
	private CommandBar itemScreen;
	private ChoiceList itemList;
	/**
	 * A single wrapping, auto-scrolling text area at the bottom of the VIP, prop and pet screens
	 * that shows the focused item's text.
	 */
	private TextField2 infoPanel;
	/**
	 * The VIP unsubscribe list, created on first request and reused after that; onVipExpiryList
	 * fills it.
	 */
	private ChoiceList vipDialog;

	public static String[] shopTabTitles = { "", "",
			"", "", "", "" };

	private Image backgroundImage;
	private String selectedItemText;
	/**
	 * Set by the open* methods; findShopScreen compares against it to stop a second copy of the
	 * same store from opening.
	 */
	private int shopType;

	/**
	 * Computed once by ensureInfoPanel; readShopList sizes each list so that it ends bottomMargin
	 * above infoY.
	 */
	private int infoX, infoY, infoWidth, infoHeight;

	/**
	 * Gap between a list and the info panel; paintContent also extends the painted band by this
	 * amount above and below the panel.
	 */
	private static int bottomMargin = 3;

	private TextButton useNowButton = new TextButton(null, "");

	private static String[] shopNames = { "", "", "" };

	/**
	 * rowWidth depends on width, which must already be set at this point. ensureInfoPanel runs
	 * here so that infoY exists before readShopList sizes lists against it.
	 */
	public ShopScreen() {
		setPadding(0, 0);
		gradientColors = getBarColors();
		rowWidth = width - 6 - 6;

		ensureInfoPanel();
	}

	public void paintFill(Graphics g) {
		// Without bar colours a background image is tiled below the content header; the image is
		// loaded from the pack the first time and kept.
		if (gradientColors == null) {
			if (backgroundImage == null) {
				backgroundImage = UiUtil
						.createImages(new int[] { 0 }, "/local.pak")[0];
			}
			UiUtil.tileImage(g, backgroundImage, 0, getContentWidth(),
					width, height - barHeightValue - getContentWidth());
		} else {
			super.paintFill(g);
		}
	}

	/**
	 * Wraps an icon in a cell the size of the shared selection frame; only the focused cell paints
	 * the frame, so a single frame instance serves every cell. The icon is centred horizontally,
	 * two pixels from the top.
	 */
	public Widget buildItemCell(AnimatedImage icon, final AnimatedImage frame) {
		Widget cell = new Widget() {
			public void paintFill(Graphics g) {
				if (isFocused()) {
					frame.paint(g);
				}
			}
		};
		cell.addChild(icon);
		icon.selectable = false;
		cell.setSize(frame.getWidth2(), frame.getHeight2());
		icon.setPosition((cell.getWidth2() - icon.getWidth2()) / 2, 2);
		return cell;
	}

	public void buildTabs() {
		super.setButtonLabel(null, "");

		// One sprite is made per id in the order given, so tab cell i uses sprite i.
		int[] tabIconIds = new int[] { 23, 25, 29, 31, 33, 27, 2 };
		// the last image is the selection frame shared by all tab cells
		tabButtons = new Widget[tabIconIds.length - 1];
		AnimatedImage[] tabIcons = UiUtil.createSprites(tabIconIds, "comm.pak");
		AnimatedImage iconFrame = tabIcons[tabIcons.length - 1];
		iconFrame.setSize(tabIcons[tabIcons.length - 1].getWidth2(),
				tabIcons[tabIcons.length - 1].getHeight2());
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i] = buildItemCell(tabIcons[i], iconFrame);
		}

		categoryMenu = new GameBoard();

		categoryMenu.gradientColors = null;
		categoryMenu.setSelectedIndex(-1);
		categoryMenu.rowGap = 3;
		setPadding(5, 0);

		// Spreads three cell heights evenly over four gaps: for an innerHeight of 100 and cells 30
		// tall, the gap is (100-90)/4 = 2. When the cells do not fit, the gap falls back to 2.
		int gap = (innerHeight - tabButtons[0].getHeight2() * 3) / 4;
		if (gap <= 0) {
			gap = 2;
		}
		categoryMenu.rowGap = gap;
		categoryMenu.setBounds(innerX, innerY, innerWidth, innerHeight);
		// The six cells fill a 3-column by 2-row grid exactly.
		categoryMenu.setCells(splitIntoGrid(tabButtons, 3, 2));
		categoryMenu.setNextHandler(this);
		setButtons(backButton5, getBackButton());

		super.addChild(categoryMenu);
	}

	/**
	 * Builds a grid indexed [column][row], filled row by row: with three columns, cell 4 lands at
	 * column 1, row 1. cells.length must not exceed columns*rows.
	 */
	public Widget[][] splitIntoGrid(Widget[] cells, int columns, int rows) {
		Widget[][] grid = new Widget[columns][rows];
		int column;
		int row;
		for (int i = 0; i < cells.length; i++) {
			column = i % columns;
			row = i / columns;
			grid[column][row] = cells[i];
		}
		return grid;
	}

	/**
	 * Pages are zero-based, while the server start index is one-based in blocks of 20; page 2 asks
	 * for items 41 to 60.
	 */
	public static void requestItems(int storeType, int kind, int page) {
		ProgressPanel.create("獲取中,請稍候...");
		int pageSize = 20;
		sendShopRequest(storeType, kind, page * pageSize + 1, pageSize);
	}

	/**
	 * Same paging arithmetic as requestItems, but it sends the page-only request that is used for
	 * the VIP unsubscribe list.
	 */
	public void requestItemPage(int page) {
		ProgressPanel.create("獲取中,請稍候...");
		sendPageRequest(page * 20 + 1, 20);
	}

	/**
	 * Builds a popup holding exit and back. Next and then prev are each inserted at index 0, so
	 * prev ends up first. The popup is right-aligned just above the list's bottom bar. A null
	 * label is left out.
	 */
	private void layoutRowForChoice(RichTextLabel prev, RichTextLabel next,
			ChoiceList list) {
		RichTextLabel[] labels = { exitLabel, getBackCommand() };
		PopupMenu menu = new PopupMenu(labels, list);
		if (next != null) {
			menu.addItem(next, 0);
		}
		if (prev != null) {
			menu.addItem(prev, 0);
		}
		menu.resize();
		menu.setPosition(width - menu.getWidth2(), list.getHeight2()
				- list.getBarHeight() - menu.getHeight2());
		menu.attachToCurrent();
	}

	/**
	 * Popup for the VIP screen with info, buy, gift, exit, unsubscribe-list and back entries,
	 * right-aligned above the bar of the given screen.
	 */
	private void layoutFooter(CommandBar bar) {
		if (buyLabel == null) {
			buyLabel = new RichTextLabel("");
			giftLabel = new RichTextLabel("");
			unsubscribeListLabel = new RichTextLabel("");
		}
		RichTextLabel[] labels = new RichTextLabel[] { infoLabel, buyLabel,
				giftLabel, exitLabel, unsubscribeListLabel, bar.getBackCommand() };
		PopupMenu menu = new PopupMenu(labels, bar);
		menu.setPosition(width - menu.getWidth2(),
				bar.getHeight2() - bar.getBarHeight() - menu.getHeight2());
		menu.attachToCurrent();
	}

	/**
	 * Like layoutRowForChoice, but the fixed entries are the profile label and back, which suits
	 * the unsubscribe list.
	 */
	private void layoutRowForList(RichTextLabel prev, RichTextLabel next, ChoiceList list) {
		RichTextLabel[] labels = { profileLabel, list.getBackCommand() };
		PopupMenu menu = new PopupMenu(labels, list);
		if (next != null) {
			menu.addItem(next, 0);
		}
		if (prev != null) {
			menu.addItem(prev, 0);
		}
		menu.resize();
		menu.setPosition(width - menu.getWidth2(), list.getHeight2() - list.getBarHeight()
				- menu.getHeight2());
		menu.attachToCurrent();
	}

	/**
	 * Like layoutRowForChoice, but the fixed entries are detail, exit and back, and it aligns to
	 * the given bar's width rather than the screen's.
	 */
	private void layoutRowForCommand(RichTextLabel prev, RichTextLabel next,
			CommandBar bar) {
		RichTextLabel[] labels = { detailLabel, exitLabel, bar.getBackCommand() };
		PopupMenu menu = new PopupMenu(labels, bar);
		if (next != null) {
			menu.addItem(next, 0);
		}
		if (prev != null) {
			menu.addItem(prev, 0);
		}
		menu.resize();
		menu.setPosition(bar.getWidth2() - menu.getWidth2(), bar.getHeight2()
				- bar.getBarHeight() - menu.getHeight2());
		menu.attachToCurrent();
	}

	/**
	 * Reads the store type and category from slots 3 and 4. It stores the decremented page in slot
	 * 0 before requesting, so that layoutItems sees the new page when the reply arrives and
	 * recomputes the has-previous flag.
	 */
	private void prevPage(ChoiceList list) {
		int storeType = list.getInt(3);
		int kind = list.getInt(4);
		int page = list.getInt(0);
		page--;
		list.setInt(0, page);
		requestItems(storeType, kind, page);
	}

	private void nextPage(ChoiceList list) {
		int storeType = list.getInt(3);
		int kind = list.getInt(4);
		int page = list.getInt(0);
		page++;
		list.setInt(0, page);
		requestItems(storeType, kind, page);
	}

	/**
	 * Paging for the unsubscribe list; only slot 0 is used and no store type is sent.
	 */
	private void prevPageCommand(ChoiceList list) {
		int page = list.getInt(0);
		page--;
		list.setInt(0, page);
		requestItemPage(page);
	}

	private void nextPageCommand(ChoiceList list) {
		int page = list.getInt(0);
		page++;
		list.setInt(0, page);
		requestItemPage(page);
	}

	/**
	 * Paging for the prop and pet lists, which always query category 0 of the given store type.
	 */
	private void prevPageOf(ChoiceList panel, int storeType) {
		int page = panel.getInt(0);
		page--;
		panel.setInt(0, page);
		requestItems(storeType, 0, page);
	}

	private void nextPageOf(ChoiceList panel, int storeType) {
		int page = panel.getInt(0);
		page++;
		panel.setInt(0, page);
		requestItems(storeType, 0, page);
	}

	/**
	 * On the avatar store, focusing a tab whose list still has 0 in slot 3 requests that
	 * category's first page (list A uses kind 1, B uses 2, C uses 0); layoutItems then puts 1
	 * there, so the request goes out only once per list. Otherwise the info panel follows the
	 * focused row of the active VIP, prop or pet list.
	 */
	public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
		super.notifyFocusChange(oldFocus, newFocus);
		Widget neww = AppController.getTopScreen();
		if (parentScreen != null && neww == parentScreen) {
			ChoiceList list = (ChoiceList) ((LayoutPanel) neww.getFocusedChild()).getSelectedItem();
			if (list != null) {
				if (itemListA != null && list == itemListA
						&& itemListA.getInt(3) == 0) {
					requestItems(1, 1, 0);
				} else if (itemListB != null && list == itemListB
						&& itemListB.getInt(3) == 0) {
					requestItems(1, 2, 0);
				} else if (itemListC != null && list == itemListC
						&& itemListC.getInt(3) == 0) {
					requestItems(1, 0, 0);
				}
				return;
			}
		}
		Widget cell = null;
		if (itemScreen != null && neww == itemScreen && itemList != null) {
			cell = itemList.getFocusedChild();
		} else if (propScreen != null && neww == propScreen
				&& propList != null) {
			cell = propList.getFocusedChild();
		} else if (petScreen != null && neww == petScreen
				&& petList != null) {
			cell = petList.getFocusedChild();
		}
		showItemInfo(cell);
	}

	/**
	 * Fills the info panel from a row's slots: slot 3 is the store type, slot 7 the expiry flag
	 * and object 3 the description. A row with no description leaves the panel as it is.
	 */
	public void showItemInfo(Widget cell) {
		if (cell == null || infoPanel == null) {
			return;
		}

		int itemId = cell.getInt(0);
		int itemType = cell.getInt(3);
		selectedItemText = (String) cell.getObject(3);
		int usable = cell.getInt(7);
		cell.getInt(2);

		if (selectedItemText == null) {
			return;
		}

		StringBuffer expiryBuffer = new StringBuffer();
		// Only prop rows (store type 3) whose flag is 2 get an expiry line above the description;
		// every other row shows the description alone.
		if (itemType == 3) {
			if (usable == 2) {
				expiryBuffer = new StringBuffer(formatExpiry(3,
						itemId));
				expiryBuffer.append('\n');

			} else {
				expiryBuffer = new StringBuffer();
			}
		}
		expiryBuffer.append(selectedItemText);
		String info = expiryBuffer.toString();

		infoPanel.setTextWrapped(info, true);
		infoPanel.setBounds(infoX, infoY, infoWidth, infoHeight);
	}

	/**
	 * Finds the row the user is acting on. On the avatar store this is the focused row of the
	 * selected tab's list; on the VIP, prop and pet screens it is the focused child of the focused
	 * list; on the unsubscribe list it is its focused row. Otherwise it returns null.
	 */
	public Widget getSelectedItem() {
		Widget selected = null;
		Widget neww = AppController.getTopScreen();
		if (neww == parentScreen) {
			Widget child = neww.getFocusedChild();
			if (child instanceof LayoutPanel) {
				selected = ((LayoutPanel) child).getSelectedItem()
						.getFocusedChild();
			}
		} else if (neww != itemScreen && neww != propScreen && neww != petScreen) {
			if (neww == vipDialog) {
				selected = neww.getFocusedChild();
			}
		} else {
			selected = neww.getFocusedChild().getFocusedChild();
		}
		return selected;
	}

	/**
	 * Opens the gift dialog for the given item; handlePurchaseResult later reads the gift's
	 * recipient back from MessageDialog.
	 */
	public static void confirmGift(Widget panelItem, Widget focusedItem) {
		MessageDialog.openGiftDialog(panelItem);
	}

	/**
	 * Opens the category grid, which goes back to whatever screen was on top.
	 */
	public static void openShop() {
		ShopScreen screen = new ShopScreen();
		screen.gradientColors = null;
		screen.buildTabs();
		screen.setBackComponent(AppController.getTopScreen());
		AppController.setScreen(screen);
	}

	// 頭像商店
	public static void openItemShop(Widget focusedItem) {
		// Refuses a second avatar store if one is already found among the parentHandler ancestors
		// of focusedItem. The progress panel goes up first and returns to the new screen;
		// readShopList makes the screen current once the first 20 items of category 1 arrive.
		if (findShopScreen(focusedItem, 1) != null) {
			DialogPanel.showMessage("您已經呼出頭像商店，請先返回！");
			return;
		}
		ShopScreen screen = new ShopScreen();
		screen.shopType = 1;
		screen.parentScreen = screen;
		screen.setButtonLabel(null, "");
		screen.setBackComponent(focusedItem);
		ProgressPanel pp = new ProgressPanel("獲取中,請稍候...");
		pp.setBackComponent(screen);
		AppController.setScreen(pp);
		sendShopRequest(1, 1, 1, 20);

	}

	/**
	 * Follows up to ten parentHandler links looking for a ShopScreen of the given type. Once the
	 * chain reaches null the remaining steps do nothing, and the result is null.
	 */
	public static ShopScreen findShopScreen(Widget widget, int shopId) {
		for (int i = 0; i < 10; i++) {
			if (widget != null && widget instanceof ShopScreen) {
				if (((ShopScreen) widget).shopType == shopId) {
					return (ShopScreen) widget;
				}
			}
			if (widget != null) {
				widget = widget.parentHandler;
			}
		}
		return null;
	}

	/**
	 * Same bounded walk, matching a ChoiceList whose slot 1 equals category; openAvatarShop marks
	 * its panel with 101 for this search.
	 */
	public static ChoiceList findItemPanel(Widget widget, int category) {
		for (int i = 0; i < 10; i++) {
			if (widget != null && widget instanceof ChoiceList) {
				if (((ChoiceList) widget).getInt(1) == category) {
					return (ChoiceList) widget;
				}
			}
			if (widget != null) {
				widget = widget.parentHandler;
			}
		}
		return null;
	}

	// vip
	public static void openVipShop(Widget focusedItem) {
		// Opens the VIP store (shopType 2), guarded the same way as the avatar store; it requests
		// the first 20 items of store 2.
		if (findShopScreen(focusedItem, 2) != null) {
			DialogPanel.showMessage("您已經呼出會員商店，請先返回！");
			return;
		}
		ShopScreen screen = new ShopScreen();
		screen.shopType = 2;

		screen.itemScreen = screen;

		screen.setButtonLabel(null, "");
		screen.setBackComponent(focusedItem);
		ProgressPanel pp = new ProgressPanel("獲取中,請稍候...");
		pp.setBackComponent(screen);
		AppController.setScreen(pp);

		sendShopRequest(2, 0, 1, 20);

	}

	// 道具
	public static void openPropShop(Widget focusedItem) {
		// Opens the prop store (shopType 3), guarded the same way; readShopList fills propList and
		// makes propScreen current.
		if (findShopScreen(focusedItem, 3) != null) {
			DialogPanel.showMessage("您已經呼出道具商店，請先返回！");
			return;
		}
		ShopScreen screen = new ShopScreen();
		screen.shopType = 3;

		screen.propScreen = screen;
		screen.setButtonLabel(null, "");
		screen.setBackComponent(focusedItem);
		ProgressPanel pp = new ProgressPanel("獲取中,請稍候...");
		pp.setBackComponent(screen);
		AppController.setScreen(pp);

		sendShopRequest(screen.shopType, 0, 1, 20);

	}

	/**
	 * Opens the pet store, which uses shopType 17 both for the duplicate check and for the query.
	 */
	public static void openPetShop(Widget focusedItem) {
		if (findShopScreen(focusedItem, 17) != null) {
			DialogPanel.showMessage("您已經呼出道具商店，請先返回！");
			return;
		}
		ShopScreen screen = new ShopScreen();
		screen.shopType = 17;

		screen.petScreen = screen;
		screen.setButtonLabel(null, "");
		screen.setBackComponent(focusedItem);
		ProgressPanel pp = new ProgressPanel("獲取中,請稍候...");
		pp.setBackComponent(screen);
		AppController.setScreen(pp);

		sendShopRequest(screen.shopType, 0, 1, 20);

	}

	/**
	 * Shows a three-row list whose rows each open a login URL. The guard checks the 101 marker
	 * placed in slot 1 so the list opens only once.
	 */
	public static void openAvatarShop(Widget focusedItem) {
		if (findItemPanel(focusedItem, 101) != null) {
			DialogPanel.showMessage("您已經呼出寵物商店，請先返回！");
			return;
		}
		AnimatedImage icon = UiUtil.createSprites(new int[] { 38 }, "comm.pak")[0];
		icon.setImageFrames(icon.getImage(), 2);
		RichTextLabel firstLabel = new RichTextLabel("");
		RichTextLabel secondLabel = new RichTextLabel("");
		RichTextLabel thirdLabel = new RichTextLabel("");

		// The row width leaves six pixels of margin and twelve more for the list frame.
		int menuWidth = ScreenHost.canvas.getWidth() - 6 - 12;
		final Widget w1 = ChoiceList.createIconTextItem(icon, firstLabel, menuWidth, 0);
		final Widget w2 = ChoiceList.createIconTextItem(icon, secondLabel, menuWidth, 0);
		final Widget w3 = ChoiceList.createIconTextItem(icon, thirdLabel, menuWidth, 0);

		ChoiceList panel = new ChoiceList() {
			public boolean dispatchCommand(Object cmd, Widget sender) {
				if (super.dispatchCommand(cmd, sender)) {
					return true;
				}
				if (cmd == w1) {
					AppController.openLink(AppController.buildLoginUrl(35), "");
					return true;
				}
				if (cmd == w2) {
					AppController.openLink(AppController.buildLoginUrl(36), "");
					return true;
				}
				if (cmd == w3) {
					AppController.openLink(AppController.buildLoginUrl(37), "");
					return true;
				}
				return false;
			}
		};
		panel.gradientColors = getBarColors();
		// The marker findItemPanel searches for; this panel's paging slots are not used.
		panel.setInt(1, 101);
		panel.setButtonLabel(null, "");
		panel.setButtons(panel.getOkButton(), panel.getBackButton());
		panel.setItems(0, new Widget[] { w1, w2, w3 });
		panel.setIconFrames(icon, new int[] { 0, 1 });
		panel.onScrollChanged();
		panel.setBackComponent(AppController.getTopScreen());

		AppController.setScreen(panel);
	}

	/**
	 * After super declines the command, it is normalised first. backButton5 becomes the focused
	 * grid cell, so that key opens the highlighted tab. Choosing a row in the prop or pet list
	 * becomes detailLabel, and choosing a row in the VIP list becomes infoLabel. The chains below
	 * then match on the result.
	 */
	public boolean dispatchCommand(Object command, Widget sender) {
		if (super.dispatchCommand(command, sender)) {
			return true;
		}

		if (command == backButton5) {
			command = categoryMenu.getFocusedChild();
		} else if (sender == propList || sender == petList) {
			if (UiUtil.indexOf(command, ((ChoiceList) sender).getItems()) != -1) {
				command = detailLabel;
			}
		} else if (sender == itemList) {
			if (UiUtil.indexOf(command, ((ChoiceList) sender).getItems()) != -1) {
				command = infoLabel;
			}
		}

		if (exitLabel == command) {
			AppController.handleShopAction(1, null);
			return true;
		}

		if (useNowButton == command) {
			// Slot 8 of the selected row holds the id that handlePurchaseResult stored after a
			// successful purchase.
			sendSeatChange(getSelectedItem().getInt(8), 1);
			return true;
		}

		if (tabButtons != null) {
			// Tab 0 passes the current top screen as the back target; the other tabs pass this
			// grid.
			if (tabButtons[0] == command) {
				// 頭像
				openItemShop(AppController.getTopScreen());
				return true;
			}
			if (tabButtons[3] == command) {
				AppController.openLink(AppController.buildLoginUrl(13), "");
				return true;
			}
			if (tabButtons[1] == command) {
				// vip
				openVipShop(this);
				return true;
			}

			if (tabButtons[4] == command) {
				// 寵物
				openAvatarShop(this);
				return true;
			}

			if (tabButtons[2] == command) {
				// 道具
				openPropShop(this);
				return true;
			}

			if (tabButtons[5] == command) {
				openPetShop(this);
				return true;
			}

		}

		// Resolved once here; every branch below must allow for null because the top screen may
		// not be a list.
		Widget item = getSelectedItem();

		// Buys with action 1, with the target id taken from settings slot 0 and a quantity of 1.
		if (command == buyItemsButton || command == propBuyButton) {
			if (item != null) {

				AppController.showWaitDialog((String) null);
				sendBuyFromPanel(item, 1, AppController.settings.getInt(0), 1,
						"");
				return true;
			}
		} else if (command == pageListButton) {
			// The prev label appears only when slot 1 is 1 and the next label only when slot 2 is
			// 1.
			layoutRowForChoice(itemListA.getInt(1) != 1 ? null : prevLabel,
					itemListA.getInt(2) != 1 ? null : nextLabel, itemListA);
		} else if (command == prevLabel) {
			prevPage(itemListA);
		} else if (command == nextLabel) {
			nextPage(itemListA);
		} else if (command == itemTabB) {
			layoutRowForChoice(itemListB.getInt(1) != 1 ? null : prevLabelB,
					itemListB.getInt(2) != 1 ? null : nextLabelB, itemListB);
		} else if (command == prevLabelB) {
			prevPage(itemListB);
		} else if (command == nextLabelB) {
			nextPage(itemListB);
		} else if (command == itemTabC) {
			layoutRowForChoice(itemListC.getInt(1) != 1 ? null : prevLabelC,
					itemListC.getInt(2) != 1 ? null : nextLabelC, itemListC);
		} else if (command == prevLabelC) {
			prevPage(itemListC);
		} else if (command == nextLabelC) {
			nextPage(itemListC);
		} else if (command == refreshButton) {
			layoutFooter(itemScreen);
		} else if (command == infoLabel) {
			if (item != null) {
				// Object 2 holds the preview text from the reply. The dialog's next handler is
				// this screen, so its buy button comes back here as dialogBuyButton.
				String intro = (String) item.getObject(2);
				if (intro == null) {
					intro = "";
				}
				DialogPanel dialog = DialogPanel.showMessage(intro);
				dialog.setButtons(dialogBuyButton,
						dialog.rightItem);
				dialog.setNextHandler(this);
			}
		} else if (command == detailLabel) {
			if (item != null) {
				// The prop store's detail dialog offers a buy button; the pet store's dialog only
				// shows the text.
				if (AppController.getTopScreen() == propScreen) {
					String intro = (String) item.getObject(2);
					if (intro == null) {
						intro = "";
					}
					DialogPanel dialog = DialogPanel.showMessage(intro);
					dialog.setButtons(propBuyButton,
							dialog.rightItem);
					dialog.setNextHandler(this);
				} else {
					String intro = (String) item.getObject(2);
					if (intro == null) {
						intro = "";
					}
					DialogPanel.showMessage(intro);
				}
			}
		} else if (command == buyLabel || command == vipBuyButton
				|| command == dialogBuyButton) {
			if (item != null) {
				AppController.showWaitDialog((String) null);
				sendBuyFromPanel(item, 1, AppController.settings.getInt(0), 1,
						"");
			}
		} else if (command == giftLabel) {
			if (item != null) {
				confirmGift(item, itemScreen);
			}
		} else if (command == unsubscribeListLabel) {
			// Created once and kept; its back target is reset each time to the screen on top. The
			// page request is answered through onVipExpiryList, which fills the list.
			if (vipDialog == null) {
				vipDialog = new ChoiceList();
				vipDialog.setPadding(1, 1);
				vipDialog.gradientColors = getBarColors();
				vipDialog.setButtonLabel(null, "");
				vipDialog.setButtons(unsubscribeButton, vipConfirmButton);
				vipDialog.setFocusedItem(this);
				vipDialog.setNextHandler(this);
			}
			vipDialog.setBackComponent(AppController.getTopScreen());
			requestItemPage(0);
		} else if (command == unsubscribeButton) {
			if (item != null) {
				String message = "您確定要退訂當前VIP許可權嗎?";
				// The confirmation dialog's buttons come back as confirmRenewButton or
				// cancelRenewButton.
				DialogPanel dialog = new DialogPanel("", vipDialog, null);
				dialog.createTextArea(message);
				dialog.setButtons(confirmRenewButton, cancelRenewButton);
				dialog.attachToCurrent();
			}
		} else if (command == confirmRenewButton) {
			if (item != null) {
				// Action 3, with slot 4 of the row (the value read by onVipExpiryList) sent as the
				// target id.
				sendBuyFromPanel(item, 3, item.getInt(4), 1, "");
			}
		} else if (command == vipConfirmButton) {
			layoutRowForList(vipDialog.getInt(1) != 1 ? null : vipPrevLabel,
					vipDialog.getInt(2) != 1 ? null : vipNextLabel, vipDialog);
		} else if (command == profileLabel) {
			if (item != null) {
				// Slot 4 carries the value that onVipExpiryList stored for this row.
				int receiverId = item.getInt(4);
				PlayerProfileScreen.openProfile(receiverId,
						profileLabel.getFirstLine(),
						AppController.getTopScreen());
			}
			return true;
		} else if (command == vipPrevLabel) {
			prevPageCommand(vipDialog);
		} else if (command == vipNextLabel) {
			nextPageCommand(vipDialog);
		}
		// These prop and pet chains are independent of the chain above, so paging commands for
		// those lists are matched here.
		if (command == propTab) {
			layoutRowForCommand(propList.getInt(1) != 1 ? null : propOkLabel,
					propList.getInt(2) != 1 ? null : propCancelLabel,
					propScreen);
		} else if (command == propOkLabel) {
			prevPageOf(propList, 3);
		} else if (command == propCancelLabel) {
			nextPageOf(propList, 3);
		}

		if (command == petTab) {
			layoutRowForCommand(petList.getInt(1) != 1 ? null : petPrevLabel,
					petList.getInt(2) != 1 ? null : petNextLabel,
					petScreen);
		} else if (command == petPrevLabel) {
			prevPageOf(petList, 17);
		} else if (command == petNextLabel) {
			nextPageOf(petList, 17);
		}

		return false;
	}

	/**
	 * Reads the whole item list before looking at the count. Each entry is an int id, a name, an
	 * int price, a preview, a description, an extra string and an expiry-flag byte.
	 */
	public void readShopList(int action, ByteReader r) {
		int storeType = r.readUnsignedByte();
		int category = r.readUnsignedByte();
		int currentPage = r.readUnsignedByte();
		int count = r.readUnsignedShort();

		int[] ids = new int[count];
		String[] names = new String[count];
		int[] prices = new int[count];
		String[] previews = new String[count];
		String[] descriptions = new String[count];
		String[] extras = new String[count];
		int[] expiryFlags = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = r.readInt();
			names[i] = r.readString();
			prices[i] = r.readInt();
			previews[i] = r.readString();
			descriptions[i] = r.readString();
			extras[i] = r.readString();
			expiryFlags[i] = r.readUnsignedByte();
		}

		// An empty store hides the wait dialog and shows a notice without changing the screen.
		if (count == 0) {
			ScreenHost.hideWaitDialog();
			DialogPanel.showMessage("您選擇的商店暫無物品銷售!");
			return;
		}

		AnimatedImage pic = new AnimatedImage(HomeScreen.badgeIcon);

		// Row slots are set per store: 0 is the id, 2 the price, 3 the store type and 7 the expiry
		// flag; objects 0 to 3 are the name, an empty string, the preview and the description.
		// buildRow's own slot-0 value is overwritten here.
		Widget[] cellWidgets = new Widget[count];
		switch (storeType) {
		case 1:
			// 頭像
			for (int i = 0; i < count; i++) {
				CardView panelIcon = new CardView(ids[i], -1, -1);
				RichTextLabel label = new RichTextLabel(names[i]);
				RichTextLabel priceLabel = new RichTextLabel(prices[i] + "");
				cellWidgets[i] = buildRow(panelIcon, label, priceLabel, pic);
				cellWidgets[i].setInt(0, ids[i]);
				cellWidgets[i].setInt(2, prices[i]);
				cellWidgets[i].setInt(3, 1);
				cellWidgets[i].setObject(0, names[i]);
				cellWidgets[i].setObject(1, "");
				cellWidgets[i].setObject(2, previews[i]);
			}
			// The three lists are created once, but their buttons are reassigned on every reply.
			if (itemListA == null) {
				itemListA = new ChoiceList();
				itemListA.setPadding(1, 1);
				itemListA.gradientColors = null;
			}
			itemListA.setButtons(buyItemsButton, pageListButton);
			if (itemListB == null) {
				itemListB = new ChoiceList();
				itemListB.setPadding(1, 1);
				itemListB.gradientColors = null;
			}

			itemListB.setButtons(buyItemsButton, itemTabB);
			if (itemListC == null) {
				itemListC = new ChoiceList();
				itemListC.setPadding(1, 1);
				itemListC.gradientColors = null;
			}

			itemListC.setButtons(buyItemsButton, itemTabC);
			// Built once on the avatar screen, below its content header, with one tab per list.
			if (tabPanel == null) {
				tabPanel = new LayoutPanel();
				tabPanel.setPadding(0, 0);
				tabPanel.gradientColors = null;
				tabPanel.setCompact(false);
				tabPanel.setBounds(0, parentScreen.getContentWidth(),
						parentScreen.getWidth2(), parentScreen.getHeight2()
								- parentScreen.getContentWidth());
				String[] tabTitles = new String[] { "", "", "" };

				Widget[] tabLists = new Widget[] { itemListA, itemListB, itemListC };

				for (int i = 0; i < tabTitles.length; i++) {
					tabPanel.addItem(tabTitles[i], tabLists[i]);
				}
				tabPanel.setSelectedIndex(-1);
				tabPanel.setParentHandler(parentScreen);
				parentScreen.addChild(tabPanel);
			}
			// Only the list for the reply's category is refilled and selected; any other category
			// value fills no list but still shows the screen.
			if (category == 1) {
				layoutItems(itemListA, cellWidgets, count, currentPage,
						1, 1, parentScreen);
				tabPanel.setSelectedIndex(0);
			}
			if (category == 2) {
				layoutItems(itemListB, cellWidgets, count, currentPage,
						1, 2, parentScreen);
				tabPanel.setSelectedIndex(1);
			}

			if (category == 0) {
				layoutItems(itemListC, cellWidgets, count, currentPage,
						1, 0, parentScreen);
				tabPanel.setSelectedIndex(2);
			}
			AppController.setScreen(this);
			break;
		case 17:
		case 3:
		case 21:
			Image image = UiUtil.createImages(new int[] { 81 }, "comm.pak")[0];
			for (int i = 0; i < count; i++) {
				// The pet store uses icon kind 7 and the other stores kind 5; the image set on the
				// icon is shown until the icon is loaded.
				CachedIcon itemIcon = new CachedIcon(
						storeType == 17 ? 7 : 5, ids[i],
						15, 15);
				itemIcon.setImage(image);
				RichTextLabel label = new RichTextLabel(names[i]);
				RichTextLabel priceLabel = new RichTextLabel(prices[i] + "");
				cellWidgets[i] = buildRow(itemIcon, label, priceLabel, pic);
				cellWidgets[i].setInt(0, ids[i]);
				cellWidgets[i].setInt(2, prices[i]);
				cellWidgets[i].setInt(3, storeType);
				cellWidgets[i].setObject(0, names[i]);
				cellWidgets[i].setObject(1, "");
				cellWidgets[i].setObject(2, previews[i]);
				cellWidgets[i].setObject(3, descriptions[i]);
				cellWidgets[i].setInt(7, expiryFlags[i]);
			}
			// Pet rows are shown by showItemInfo with their description; the preview set just
			// before stays only when the first row has no description.
			if (storeType == 17) {
				petScreen.setButtons(null, this.petTab);
				if (petList == null) {
					petList = new ChoiceList();
					petList.setPadding(1, 1);

					petList.gradientColors = null;
					petList.setFocusIndex(-1);
					petList.setBounds(
							((CommandBar) petScreen).innerX,
							((CommandBar) petScreen).innerY,
							((CommandBar) petScreen).innerWidth,
							infoY - bottomMargin
									- ((CommandBar) petScreen).innerY);
					petList.setParentHandler(petScreen);
				}
				layoutItems(petList, cellWidgets, count, currentPage, 17, 0,
						petScreen);
				ensureInfoPanel();
				infoPanel.setTextWrapped(previews[0], true);
				showItemInfo(cellWidgets[0]);
				infoPanel.setBounds(infoX, infoY, infoWidth, infoHeight);
				petScreen.clearChildren();
				petScreen.addChild(petList);
				petScreen.addChild(infoPanel);
				AppController.setScreen(petScreen);
				break;
			}
			// Store types 3 and 21 share this prop layout, and the list ends bottomMargin above
			// the info panel.
			propScreen.setButtons(buyItemsButton, propTab);
			if (propList == null) {
				propList = new ChoiceList();
				propList.setPadding(1, 1);

				propList.gradientColors = null;
				propList.setFocusIndex(-1);
				propList.setBounds(
						((CommandBar) propScreen).innerX,
						((CommandBar) propScreen).innerY,
						((CommandBar) propScreen).innerWidth,
						infoY - bottomMargin
								- ((CommandBar) propScreen).innerY);
				propList.setParentHandler(propScreen);
			}
			layoutItems(propList, cellWidgets, count, currentPage, 3, 0,
					propScreen);
			ensureInfoPanel();

			// A first row with flag 2 gets its expiry line above the preview, and showItemInfo
			// then redraws the panel from that row.
			if (expiryFlags[0] == 2) {
				String expday = formatExpiry(storeType, ids[0]);

				StringBuffer expiryBuffer = new StringBuffer(expday);
				expiryBuffer.append('\n');
				expiryBuffer.append(previews[0]);

				infoPanel.setTextWrapped(expiryBuffer.toString(), true);
			} else {
				infoPanel.setTextWrapped(previews[0], true);
			}
			showItemInfo(cellWidgets[0]);
			infoPanel.setBounds(infoX, infoY, infoWidth, infoHeight);
			propScreen.clearChildren();
			propScreen.addChild(propList);
			propScreen.addChild(infoPanel);
			AppController.setScreen(propScreen);
			break;
		case 2:
			// The VIP list starts with the first item's description in the info panel; later focus
			// changes go through showItemInfo.
			itemScreen.setButtons(vipBuyButton, refreshButton);
			Image vipImage = UiUtil.createImages(new int[] { 81 }, "comm.pak")[0];
			for (int i = 0; i < count; i++) {
				CachedIcon itemIcon = new CachedIcon(4, ids[i],
						15, 15);
				itemIcon.setImage(vipImage);
				RichTextLabel label = new RichTextLabel(names[i]);
				RichTextLabel priceLabel = new RichTextLabel(prices[i] + "");
				cellWidgets[i] = buildRow(itemIcon, label, priceLabel, pic);
				cellWidgets[i].setInt(0, ids[i]);
				cellWidgets[i].setInt(2, prices[i]);
				cellWidgets[i].setInt(3, 2);
				cellWidgets[i].setObject(0, names[i]);
				cellWidgets[i].setObject(1, "");
				cellWidgets[i].setObject(2, previews[i]);
				cellWidgets[i].setObject(3, descriptions[i]);
			}

			if (itemList == null) {
				itemList = new ChoiceList();
				itemList.setPadding(1, 1);

				itemList.gradientColors = null;
				itemList.setFocusIndex(-1);
				itemList.setBounds(((CommandBar) itemScreen).innerX,
						((CommandBar) itemScreen).innerY,
						((CommandBar) itemScreen).innerWidth, infoY - bottomMargin
								- ((CommandBar) itemScreen).innerY);
				itemList.setParentHandler(itemScreen);
			}
			layoutItems(itemList, cellWidgets, count, currentPage, 2, 0,
					itemScreen);

			ensureInfoPanel();
			infoPanel.setTextWrapped(descriptions[0], true);
			infoPanel.setBounds(infoX, infoY, infoWidth, infoHeight);
			itemScreen.clearChildren();
			itemScreen.addChild(itemList);
			itemScreen.addChild(infoPanel);

			AppController.setScreen(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the bottom text panel once. Its height is the primary font height plus two line
	 * spacings plus 3, and infoY puts its bottom bottomMargin above the command bar. Later
	 * setBounds calls narrow it to innerX and innerWidth.
	 */
	private void ensureInfoPanel() {
		if (infoPanel == null) {
			infoPanel = new TextField2();
			infoPanel.wordWrap = true;
			infoPanel.selectable = false;
			infoX = innerX;
			infoWidth = innerWidth;
			infoPanel.setPadding(2, 0);
			infoPanel.scrollable = true;
			infoPanel.paddingX = 0;
			infoPanel.paddingY = 0;
			infoPanel.setTextWrapped("", true);
			infoHeight = Theme.getPrimaryHeight()
					+ 2 * ((TextField2) infoPanel).getTextBlock().lineSpacing + 3;
			infoY = height - super.getBarHeight() - infoHeight - bottomMargin;
			infoPanel.setBounds(0, infoY, width, infoHeight);
			infoPanel.setAutoScroll(true, 100);
		}
	}

	/**
	 * Wraps the expiry in blue markup, then resets the colour. When no time is known (-1), it
	 * shows a placeholder, records -2 and asks the server. A -2 record ages to 0 instead of -1, so
	 * later calls do not send the request again before onBalanceUpdate stores the real value.
	 */
	private String formatExpiry(int storeType, int itemId) {
		String r = "有效期：[meta fontColor=\"0x0000FF\" /]";
		if (storeType == 3 || storeType == 21) {
			if (getExpiryRemaining(itemId) == -1L) {
				r += "- - -";
				putExpiry(itemId, -2L);
				sendSelect(itemId, GameRoom.supportedGames()[0]);
			} else {
				r += getExpiryText(itemId);
			}
		}
		return r + "[meta fontColor=\"0x0\" /]";
	}

	/**
	 * On the list stores, paints a band behind the info panel reaching bottomMargin above and
	 * below it, then draws colour bars over that area.
	 */
	public void paintContent(Graphics g) {
		super.paintContent(g);
		Widget neww = AppController.getTopScreen();
		if ((neww == itemScreen || neww == propScreen || neww == petScreen)
				&& infoPanel != null) {
			g.setColor(0xABDDFE);
			g.fillRect(0, infoY - bottomMargin, width - 1,
					infoHeight + bottomMargin * 2 - 1);
			UiUtil.drawColorBars(0, infoY - bottomMargin, width - 1, infoHeight
					+ bottomMargin * 2 - 1, new int[] { 0xDADADA, 0x041648 }, g);
		}
	}

	/**
	 * The balance badge is drawn after any popup, so it stays above the command bar.
	 */
	public void paintPopup(Graphics g) {
		super.paintPopup(g);
		drawVipBadge(g);
	}

	/**
	 * Routes reply codes to their readers. For the last code, a zero result on the VIP screen
	 * whose selected row's slot 8 matches the received id shows a congratulation; every other case
	 * falls through to super.
	 */
	public boolean dispatchAction(int type, ByteReader r) {
		switch (type) {
		case 1114884:
			onBalanceUpdate(type, r);
			return true;
		case 1115138:
			readShopList(type, r);
			return true;
		case 1115140:
			handlePurchaseResult(type, r);
			return true;
		case 1115142:
			onVipExpiryList(type, r);
			return true;
		case 1115398:
			int receiverId = r.readInt();
			int result = r.readShort();
			if (result == 0) {
				if (AppController.getTopScreen() == itemScreen
						&& getSelectedItem().getInt(8) == receiverId) {

					String itemName = (String) getSelectedItem().getObject(0);
					int shopIndex = findShopIndex(itemName);
					String shopName = getShopName(shopIndex);
					int shopColor = Theme.getColor(shopIndex);
					DialogPanel
							.showMessage("恭喜！您現在是[meta fontColor=\""
									+ shopColor
									+ "\" /]"
									+ shopName
									+ "VIP[meta fontColor=\"0x0\" /]會員了，請開始享受您的會員特權吧！");
					return true;
				}
			} else {
				DialogPanel.showMessage("");
			}

			break;
		default:
			break;
		}
		return super.dispatchAction(type, r);
	}

	/**
	 * The payload is a category byte, a count, then value and item-id int pairs. Slot 1 comes from
	 * the page in slot 0, and slot 2 takes the category byte, which dispatchCommand reads as the
	 * next flag. An empty list returns to this screen with a notice.
	 */
	private void onVipExpiryList(int action, ByteReader r) {
		int category = r.readUnsignedByte();
		int count = r.readUnsignedShort();
		int[] values = new int[count];
		int[] itemIds = new int[count];
		if (count > 0) {
			Widget[] cells = new Widget[count];
			// Returns before the entries are read when no unsubscribe list exists.
			if (vipDialog == null) {
				return;
			}
			for (int i = 0; i < count; ++i) {
				values[i] = r.readInt();
				itemIds[i] = r.readInt();
				CachedIcon panelIcon = new CachedIcon(4, itemIds[i], 15, 15);
				RichTextLabel label = new RichTextLabel(values[i] + "");
				label.textColor = 0;
				cells[i] = buildRow(panelIcon, label, null,
						null);
				cells[i].setInt(0, itemIds[i]);
				cells[i].setInt(3, 2);
				cells[i].setInt(4, values[i]);
			}
			vipDialog.setItems(0, cells);
			vipDialog.onScrollChanged();
			int page = vipDialog.getInt(0);
			vipDialog.setInt(1, page > 0 ? 1 : 0);
			vipDialog.setInt(2, category);

			AppController.setScreen(vipDialog);
		} else {
			AppController.setScreen(this);
			DialogPanel.showMessage("您的VIP退訂列表為空!");
		}
	}

	/**
	 * Reads an item id, two unused fields and a name, then a seconds string turned into
	 * milliseconds ("3600" becomes 3,600,000); an unparsable value counts as 0. It stores the
	 * expiry and refreshes the prop info panel if the prop store is on top.
	 */
	private void onBalanceUpdate(int action, ByteReader r) {
		int itemId = r.readInt();
		long time = r.readInt();
		int vip = r.readUnsignedByte();
		String name = r.readString();
		long expiryMs;
		try {
			expiryMs = Long.parseLong(r.readString()) * 1000L;
		} catch (Exception e) {
			expiryMs = 0L;
		}
		ShopScreen.putExpiry(itemId, expiryMs);

		AppController.hideWaitDialog();

		if (propScreen != null && AppController.getTopScreen() == propScreen
				&& propList != null) {
			Widget item = propList.getFocusedChild();
			if (item != null) {
				showItemInfo(item);
			}
		}

	}

	/**
	 * The reply carries a package id, item id, result code and error code, then an int that is
	 * skipped, the new balance, a message, a time value and a receiver id. The balance goes into
	 * settings slot 21, which drawVipBadge shows, unless the result is 3 or an error occurred.
	 */
	private void handlePurchaseResult(int action, ByteReader r) {
		int packageId = r.readUnsignedByte();
		int itemId = r.readInt();
		int resultCode = r.readUnsignedByte();
		int errorCode = r.readUnsignedByte();

		r.readInt();
		int balance = r.readInt();
		String errorMsg = r.readString();
		int timeValue = r.readInt();
		int receiverId = r.readInt();

		if (resultCode != 3 && errorCode == 0) {
			AppController.settings.setInt(21, balance);
		}
		String msg = null;

		AppController.hideWaitDialog();

		if (errorCode == 0) {
			Widget item = getSelectedItem();
			if (item != null) {
				// Package 1 records the avatar in use in settings slot 3, which sendPurchase
				// checks. Packages 3 and 21 store the returned time as the expiry. Package 2 sends
				// a cancel; result 3 (an unsubscribe) then only refreshes the list buttons and
				// shows the server message.
				item.setInt(8, receiverId);
				if (packageId == 1) {
					AppController.settings.setInt(3, itemId);
				} else if (packageId == 3 || packageId == 21) {
					ShopScreen.putExpiry(itemId, (long) timeValue);
					showItemInfo(item);
				} else if (packageId == 2) {
					PacketHandler.sendCancel(10);
					if (resultCode == 3) {
						vipDialog.setBackComponent(vipDialog.getBackComponent());
						if (vipDialog.getItems().length == 0) {
							vipDialog.setButtons(null, vipDialog.getBackButton());
						}
						if (errorMsg != null) {
							DialogPanel.showMessage(errorMsg);
						}
						return;
					}
				}
			}
			if (item == null) {
				return;
			}
			String itemName = (String) item.getObject(0);
			if (AppController.getTopScreen() == itemScreen) {
				int shopIndex = ShopScreen.findShopIndex(itemName);
				String shopName = ShopScreen.getShopName(shopIndex);
				int shopColor = Theme.getColor(shopIndex);

				// Result 1 is a purchase and result 2 a gift. Item names containing 包月 get the
				// membership message; other purchases offer useNowButton, whose reply is handled
				// through dispatchAction.
				if (resultCode == 1) {
					if (itemName.indexOf("包月") == -1) {
						TextButton laterButton = new TextButton(null, "");
						DialogPanel dialog = new DialogPanel("", this,
								useNowButton);
						dialog.setButtons(useNowButton, laterButton);
						dialog.createTextArea("[meta fontColor=\""
								+ shopColor
								+ "\" /]"
								+ itemName
								+ "[meta fontColor=\"0x0\" /]購買成功，是否現在使用？");
						dialog.attachToCurrent();
					} else {
						DialogPanel
								.showMessage("[meta fontColor=\""
										+ shopColor
										+ "\" /]"
										+ itemName
										+ "[meta fontColor=\"0x0\" /]購買成功，恭喜！您現在是[meta fontColor=\""
										+ shopColor + "\" /]" + shopName
										+ "VIP[meta fontColor=\"0x0\" /]會員了，請開始享受您的會員特權吧！");
					}
				} else if (resultCode == 2) {
					// The gift's recipient name and id come from the last MessageDialog input.
					String message = MessageDialog.lastInput;
					int n = MessageDialog.selectedId;
					if (itemName.indexOf("包月") == -1) {
						DialogPanel
								.showMessage("您已經成功將[meta fontColor=\""
										+ shopColor
										+ "\" /]"
										+ itemName
										+ "[meta fontColor=\"0x0\" /]贈送給[meta fontColor=\"0xff\" /]"
										+ message + "(" + n + ")[meta fontColor=\"0x0\" /]"
										+ "!");
					} else {
						DialogPanel.showMessage("您已經成功為[meta fontColor=\"0xff\" /]"
										+ message
										+ "("
										+ n
										+ ")[meta fontColor=\"0x0\" /]訂購[meta fontColor=\""
										+ shopColor + "\" /]" + itemName
										+ "[meta fontColor=\"0x0\" /]" + "!");
					}
				}
			} else {
				DialogPanel.showMessage("您已成功購買[meta fontColor=\"0xFF0000\" /]"
						+ itemName + "[meta fontColor=\"0x0\" /]！");
			}
			return;
		} else {
			msg = null;
			// Error 1 hands off to the coin prompt. Error 11 has a fixed message. Errors 12, 13,
			// 21 and 22 show the server's message, and other codes show nothing.
			if (errorCode == 1) {
				String itemName = (String) getSelectedItem().getObject(0);
				AppController.handleShopAction(0, "抱歉，您的蛙幣不夠購買[meta fontColor=\"0xFF0000\" /]"
						+ itemName + "[meta fontColor=\"0x0\" /]，是否獲取蛙幣？");
				return;
			} else if (errorCode == 11) {
				msg = "物品不存在或者已經售馨，道具購買失敗。";
			} else if (errorCode == 12 || errorCode == 13) {
				msg = errorMsg;
			} else if (errorCode == 21) {
				msg = errorMsg;
			} else if (errorCode == 22) {
				msg = errorMsg;
			} else if (errorCode == -1) {
				msg = "";
			}
		}
		if (msg != null) {
			DialogPanel.showMessage(msg);
		}
	}

	/**
	 * Returns the one-based position of the first shop name that the item name contains; a match
	 * on the first entry returns 1, and no match returns -1.
	 */
	public static int findShopIndex(String itemName) {
		for (int i = 0; i < shopNames.length; i++) {
			if (itemName.indexOf(shopNames[i]) != -1) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Inverse of findShopIndex; values outside 1 to shopNames.length give null.
	 */
	public static String getShopName(int shopIndex) {
		int index = shopIndex - 1;
		if (index >= 0 && index < shopNames.length) {
			return shopNames[index];
		}
		return null;
	}

	/**
	 * Lays out the icon, name, price and badge in one row. A null price gives the name the full
	 * width, and iconView is placed after the price column, so it must come with a priceLabel. The
	 * row height is the tallest of icon, name and badge.
	 */
	private Widget buildRow(Widget icon, RichTextLabel nameLabel,
			RichTextLabel priceLabel, AnimatedImage iconView) {
		int leftRatio = 77;
		int rightRatio = 23;

		if (priceLabel == null) {
			leftRatio = 100;
			rightRatio = 0;
		}
		Widget row = new Widget();
		row.setInt(0, 1);

		int columnGap = 2;
		int rowHeight = Math.max(icon.getHeight2(), nameLabel.getHeight2());

		int itemWidth = icon.getWidth2();
		int iconWidth = 0;
		if (iconView != null) {
			iconWidth = iconView.getWidth2();
			rowHeight = Math.max(rowHeight, iconView.getHeight2());
		}

		icon.setPosition(2, (rowHeight - icon.getHeight2()) / 2);
		// The space after the icon, column gap and badge is split 77/23. With rowWidth 164, a
		// 15-pixel icon and a 10-pixel badge: 164-19-11 = 134, so the name gets 103 and the price
		// 30.
		int textWidth = (rowWidth - (icon.getX() + icon.getWidth2() + columnGap) - (iconWidth + 1))
				* leftRatio / 100;
		int priceWidth = (rowWidth - (icon.getX() + icon.getWidth2() + columnGap) - (iconWidth + 1))
				* rightRatio / 100;
		nameLabel.setAlign(4);
		nameLabel.attachScroll(true, row);
		nameLabel.setBounds(icon.getX() + itemWidth + 4, 0, textWidth, rowHeight);
		row.addChild(icon);
		row.addChild(nameLabel);

		if (priceLabel != null) {
			priceLabel.setAlign(8);
			priceLabel.setBounds(nameLabel.getX() + textWidth, 0, priceWidth, rowHeight);
			row.addChild(priceLabel);
		}
		if (iconView != null) {
			iconView.setPosition(priceLabel.getX() + priceWidth + 1,
					(rowHeight - iconView.getHeight2()) / 2);
			row.addChild(iconView);
		}
		row.setSize(rowWidth, rowHeight);
		return row;
	}

	/**
	 * Replaces the table on each call. Every entry reads a level, an index and a shop code, then
	 * skips a block prefixed with its length.
	 */
	public static void loadVipLevels(int action, ByteReader r) {
		int count = r.readUnsignedShort();
		vipLevelTable = new int[count][];
		for (int i = 0; i < count; ++i) {
			int level = r.readInt();
			int levelIndex = r.readUnsignedShort();
			int shopCode = r.readInt();
			r.skip(r.readUnsignedShort());
			vipLevelTable[i] = new int[] { level, levelIndex,
					shopCode };
		}
	}

	/**
	 * Slot 1 flags a previous page when the stored page in slot 0 is above 0. Slot 2 takes the
	 * reply's page value, and slots 3 and 4 the store and category. Setting the owner sends the
	 * list's commands to the store screen.
	 */
	public static void layoutItems(ChoiceList panel, Widget[] gridCells,
			int count, int currentPage, int storeType, int category,
			Widget owner) {
		panel.setInt(1, panel.getInt(0) > 0 ? 1 : 0);
		panel.setInt(2, currentPage);
		panel.setInt(3, storeType);
		panel.setInt(4, category);
		panel.setItems(0, gridCells);
		panel.setNextHandler(owner);
		panel.setFocusedItem(owner);
		panel.owner = owner;
		panel.onScrollChanged();
	}

	/**
	 * Every store query uses filter 0 and mode 9.
	 */
	public static final void sendShopRequest(int storeType, int kind,
			int startIndex, int count) {
		sendShopQuery(storeType, kind, startIndex, count, 0, 9);
	}

	public static final void sendListRequest(int mode, int page, int offset,
			int limit) {
		// The three header bytes plus four shorts and an int give 15 bytes, matching the buffer
		// size.
		ByteWriter w = new ByteWriter(15);
		w.writeBytes(new byte[] { 0x11, 0x07, 0x01 });
		w.writeShort(mode);
		w.writeShort(2);
		w.writeShort(page);
		w.writeShort(offset);
		w.writeInt(limit);
		PacketHandler.sendPacket(w.toByteArray());
	}

	/**
	 * Sends the mode, target, a fixed 2, the start and the count with no header bytes.
	 */
	public static final void sendVipRequest(int mode, int targetId, int startIndex,
			int count) {
		ByteWriter w = new ByteWriter(15);
		w.writeBytes(new byte[] {});
		w.writeShort(mode);
		w.writeInt(targetId);
		w.writeShort(2);
		w.writeShort(startIndex);
		w.writeShort(count);
		PacketHandler.sendPacket(w.toByteArray());
	}

	public static final void sendShopQuery(int storeType, int kind,
			int startIndex, int count, int filter, int mode) {
		// 3 header bytes + 1 + 1 + 2 + 2 + 1 + 1 = 11 bytes.
		ByteWriter w = new ByteWriter(11);
		w.writeBytes(new byte[] { 0x11, 0x04, 0x01 });

		w.writeByte(storeType);
		w.writeByte(kind);
		w.writeShort(startIndex);
		w.writeShort(count);
		w.writeByte(filter);
		w.writeByte(mode);
		PacketHandler.sendPacket(w.toByteArray());
	}

	public static final void sendRoomEnter(int roomId, int tableId, int seat, int flags) {
		// 3 + 4 + 4 + 2 + 4 + 4 + 4 = 25 bytes; the last two fields come from GameRoom's current
		// room.
		ByteWriter w = new ByteWriter(25);
		w.writeBytes(new byte[] { 0x11, 0x03, 0x01 });
		w.writeInt(roomId);
		w.writeInt(tableId);
		w.writeShort(seat);
		w.writeInt(flags);
		w.writeInt(GameRoom.roomId);
		w.writeInt(GameRoom.roomLevel);
		PacketHandler.sendPacket(w.toByteArray());
	}

	/**
	 * Reads slots 8, 0 and 3 and object 0 from the row, then writes a single target holding a
	 * single receiver id.
	 */
	public static final void sendBuyItem(Widget item, int action, int targetId, String targetName,
			String note, int flag) {
		AppController.showWaitDialog((String) null);

		int receiverId = item.getInt(8);
		int balance = item.getInt(0);
		int cash = item.getInt(3);
		String price = (String) item.getObject(0);
		ByteWriter bw = new ByteWriter(21);
		bw.writeBytes(new byte[] { 0x11, 0x07, 0x03 });
		bw.writeShort(action);
		bw.writeInt(balance);
		bw.writeShort(cash);
		bw.writeString(price);
		bw.writeByte(2);
		int count = 1;
		bw.writeShort(count);
		for (int i = 0; i < count; i++) {
			bw.writeInt(targetId);
			bw.writeString(targetName);
			bw.writeShort(1);
			for (int j = 0; j < 1; j++) {
				bw.writeInt(receiverId);
			}
		}
		bw.writeString(note);
		bw.writeByte(flag);
		PacketHandler.sendPacket(bw.toByteArray());
	}

	/**
	 * targetIds and targetNames must each hold at least count entries.
	 */
	public static final void sendItemPurchase(Widget item, int action, int mode, int count,
			int[] targetIds, String[] targetNames, String note, int flag) {
		AppController.showWaitDialog((String) null);

		int receiverId = item.getInt(12);
		int balance = item.getInt(1);
		int cash = item.getInt(0);
		String price = (String) item.getObject(0);
		int productId = item.getInt(2);
		ByteWriter bw = new ByteWriter(21);
		bw.writeBytes(new byte[] {});
		bw.writeShort(action);
		bw.writeInt(cash);
		bw.writeString(price);
		bw.writeInt(balance);
		bw.writeInt(receiverId);
		bw.writeInt(productId);
		bw.writeShort(mode);
		bw.writeShort(count);
		for (int i = 0; i < count; i++) {
			bw.writeInt(targetIds[i]);
			bw.writeString(targetNames[i]);
		}
		bw.writeString(note);
		bw.writeByte(flag);
		PacketHandler.sendPacket(bw.toByteArray());
	}

	/**
	 * Maps the row's slots (3 store type, 0 item id, 2 price) to sendPurchase's arguments.
	 */
	public static final void sendBuyFromPanel(Widget item, int action, int targetId, int quantity,
			String note) {

		int storeType = item.getInt(3);
		int receiverId = item.getInt(0);
		int baoliuzhi = item.getInt(2);
		ShopScreen.sendPurchase(storeType, receiverId, baoliuzhi, action, targetId, quantity, note);

	}

	public static final void sendPurchase(int storeType, int itemId,
			int holdValue, int action, int targetId, int quantity, String note) {
		// Buying the avatar already in use (settings slot 3) is refused locally and nothing is
		// sent.
		if (storeType == 1 && itemId == AppController.settings.getInt(3)) {
			ScreenHost.hideWaitDialog();
			DialogPanel.showMessage("您當前正在使用此頭像，無需再次購買！");
			return;
		}
		ByteWriter bw = new ByteWriter(21);
		bw.writeBytes(new byte[] { 0x11, 0x04, 0x03 });
		bw.writeByte(storeType);
		bw.writeInt(itemId);

		bw.writeByte(action);
		bw.writeInt(holdValue);

		bw.writeInt(targetId);
		bw.writeShort(quantity);
		bw.writeString(note);
		PacketHandler.sendPacket(bw.toByteArray());
	}

	public static final void sendSelect(int itemId, int flag) {
		// 3 + 4 + 4 = 11 bytes.
		ByteWriter bw = new ByteWriter(11);
		bw.writeBytes(new byte[] { 0x11, 0x03, 0x03 });
		bw.writeInt(itemId);
		bw.writeInt(flag);
		PacketHandler.sendPacket(bw.toByteArray());
	}

	public static final void sendPageRequest(int page, int itemCount) {
		// 3 + 2 + 2 = 7 bytes.
		ByteWriter w = new ByteWriter(7);
		w.writeBytes(new byte[] { 0x11, 0x04, 0x05 });
		w.writeShort(page);
		w.writeShort(itemCount);
		PacketHandler.sendPacket(w.toByteArray());
	}

	/**
	 * Stores the current time next to the value so that getExpiryRemaining can subtract the time
	 * that has passed since.
	 */
	public static void putExpiry(int itemId, long validUntilMs) {
		if (itemExpiryTable == null) {
			itemExpiryTable = new Hashtable(10);
		}
		itemExpiryTable
				.put(itemId + "",
						validUntilMs + "," + System.currentTimeMillis());
	}

	/**
	 * Returns -1 when nothing is recorded; otherwise it returns the stored value minus the time
	 * passed, clamped at 0. Example: 60000 stored 15000 ms ago gives 45000.
	 */
	public static long getExpiryRemaining(int itemId) {

		if (itemExpiryTable == null) {
			itemExpiryTable = new Hashtable(10);
		}
		long remaining = -1;
		String record = (String) itemExpiryTable.get(itemId + "");
		if (record != null && record.indexOf(",") != -1) {
			String[] parts = UiUtil.splitString(record, ",");
			remaining = Long.parseLong(parts[0])
					- (System.currentTimeMillis() - Long.parseLong(parts[1]));
			if (remaining < 0) {
				remaining = 0;
			}
		}
		return remaining;
	}

	public static String getExpiryText(int itemId) {
		return UiUtil.formatDuration(getExpiryRemaining(itemId));
	}

	/**
	 * Skipped while a popup is open. Centres the badge icon, a 4-pixel gap and the balance from
	 * settings slot 21 in the bottom bar. With a width of 176, a 12-pixel icon and 30-pixel text,
	 * x = (176-46)/2 = 65. Anchor 20 is TOP|LEFT.
	 */
	public void drawVipBadge(Graphics g) {

		if (((AppController) AppController.getCurrentScreen()).popupVisible) {
			return;
		}
		int cash = AppController.settings.getInt(21);
		int w1 = 0
				+ UiUtil.stringWidth(
						cash + "", Theme.getPrimaryFont());

		int center = (width - w1) / 2;
		if (HomeScreen.badgeIcon == null) {
			HomeScreen.badgeIcon = UiUtil.createImages(new int[] { 54 }, "comm.pak")[0];
		}

		int gap = 4;
		int w2 = HomeScreen.badgeIcon.getWidth() + gap
				+ UiUtil.stringWidth(cash + "",
						Theme.getPrimaryFont());
		int x = (width - w2) / 2;
		g.drawImage(HomeScreen.badgeIcon, x, height - CommandBar.barHeight
				+ (CommandBar.barHeight - HomeScreen.badgeIcon.getHeight()) / 2, 20);

		g.setColor(0x205C);
		g.drawString(cash + "",
				x + HomeScreen.badgeIcon.getWidth() + gap, height
						- CommandBar.barHeight
						+ (CommandBar.barHeight - g.getFont().getHeight() + 1)
						/ 2, 20);

	}

	/**
	 * Returns the shop code of the first row with a matching level, or 0 when none matches or the
	 * table has not been loaded.
	 */
	public static int lookupShopCode(int vipLevel) {
		if (vipLevelTable != null) {
			for (int i = 0; i < vipLevelTable.length; i++) {
				if (vipLevelTable[i][0] == vipLevel) {
					return vipLevelTable[i][2];
				}
			}
		}
		return 0;
	}

	public static final void sendSeatChange(int seatId, int position) {
		// 3 + 4 + 2 = 9 bytes, within the 11-byte initial buffer.
		ByteWriter w = new ByteWriter(11);
		w.writeBytes(new byte[] { 0x11, 0x05, 0x05 });
		w.writeInt(seatId);
		w.writeShort(position);
		PacketHandler.sendPacket(w.toByteArray());
	}
}
