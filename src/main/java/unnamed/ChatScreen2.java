/*
 * Shows two chat lists, chatList and tongList, as tabs of a LayoutPanel, with a text editor below
 * them that the user can show or hide. Both lists and their paint-animation state are static, so
 * their entries outlive onHide and new instances; only the widgets are rebuilt, by buildLayout on
 * the next onShow. Incoming packets reach dispatchAction, which parses EntryRecord values and
 * routes them through dispatchMessage to addMessage. addMessage builds a two-label entry, appends
 * it and keeps at most 20 entries. Bar buttons, popup-menu items and dialog confirm tokens all
 * return to dispatchCommand, which matches them by identity and acts on the focused entry of the
 * current tab.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChatScreen2 extends CommandBar
{
	/**
	 * Static, so history is kept across screen instances. resetState empties both lists, and
	 * setServerInfo or buildLayout can replace a list's items.
	 */
	private static ChoiceList chatList = new ChoiceList();
	private static ChoiceList tongList = new ChoiceList();
	private MetaTextEditor inputBox;
	private TextButton sendButton;
	private TextButton toggleButton;
	private TextButton closeButton;
	private TextButton commandButton;
	private RichTextLabel mailItem;
	private RichTextLabel helpItem;
	private RichTextLabel actionItem;
	private RichTextLabel blacklistItem;
	private RichTextLabel muteItem;
	private RichTextLabel drugItem;
	private RichTextLabel revokeItem;
	private RichTextLabel infoItem;
	private RichTextLabel privateItem;
	private RichTextLabel deleteItem;
	private RichTextLabel nextPageItem;
	private RichTextLabel prevPageItem;
	/**
	 * Confirm token for the delete dialog, set just before the dialog opens and matched with == in
	 * dispatchCommand.
	 */
	private String pendingConfirm;
	/**
	 * Set from the start field of a 264728 reply, so it acts as a start offset rather than a page
	 * index, and paging adds or subtracts counts from it.
	 */
	private int pageNumber;
	private int pageSize;
	/**
	 * Entry count of the last non-empty 264728 reply. A full page (totalCount >= pageSize) is what
	 * enables the next-page menu item.
	 */
	private int totalCount;
	private TextButton exitItem;
	/**
	 * These token strings are handed to DialogPanel as the confirm command and compared by
	 * reference in dispatchCommand, so each must be the same object that was given to the dialog.
	 */
	private String drugCommand;
	private String muteConfirm;
	private String unmuteConfirm;
	private static ChatScreen2 instance;
	/**
	 * Time of the last accepted send, used for the 10-second throttle.
	 */
	private long lastSendTime;
	private LayoutPanel chatForm;
	public boolean firstEntry;
	/**
	 * Newest chatList entry seen by paintMessages. A change in it starts the slide-in animation.
	 */
	private static Widget lastItem;
	/**
	 * Pixels that the newest messages are still pushed down. Each paint frame reduces it by 6,
	 * never below 0.
	 */
	private static int scrollOffset = 0;
	/**
	 * Mute start in milliseconds, with muteDuration in seconds. Both are set only when a 196875
	 * kind-2 action names this user.
	 */
	private static long muteStartTime;
	private static long muteDuration;
	/**
	 * Tab index saved in onHide and restored in onShow when it is still a valid child index.
	 */
	private static int savedIndex;
	
	/**
	 * Only the paging defaults are set here. Widgets are created later, in buildLayout.
	 */
	public ChatScreen2()
	{
		pageNumber = 1;
		pageSize = 20;
		totalCount = 0;
		firstEntry = true;
	}
	
	/**
	 * Builds the widgets lazily from onShow. The form fills the screen minus the command bar,
	 * chatList is added as an untitled tab and tongList as a captioned tab, and the editor starts
	 * hidden.
	 */
	private void buildLayout()
	{
		gradientColors = getBarColors();
		sendButton = new TextButton(null, "");
		toggleButton = new TextButton(null, "");
		closeButton = new TextButton(null, "");
		commandButton = new TextButton(null, "");
		mailItem = new RichTextLabel("");
		helpItem = new RichTextLabel("");
		actionItem = new RichTextLabel("");
		blacklistItem = new RichTextLabel("");
		muteItem = new RichTextLabel("");
		drugItem = new RichTextLabel("");
		revokeItem = new RichTextLabel("");
		infoItem = new RichTextLabel("");
		privateItem = new RichTextLabel("");
		exitItem = new TextButton("");
		drugCommand = "";
		muteConfirm = "forbid_Confirm";
		unmuteConfirm = "un_forbid_Confirm";
		deleteItem = new RichTextLabel("");
		nextPageItem = new RichTextLabel("");
		prevPageItem = new RichTextLabel("");
		chatForm = new LayoutPanel();
		int height = getHeight2() - barHeight;
		chatForm.setSize(width, height);
		chatForm.gradientColors = null;
		chatForm.setPosition(0, 0);
		chatForm.setParentHandler(this);
		chatList.gradientColors = null;
		chatList.setPadding(4, 1);
		chatList.setBackgroundColor(-1);
		chatList.setParentHandler(this);
		chatList.setNextHandler(this);
		chatForm.addItem("", chatList);
		tongList.gradientColors = null;
		tongList.setPadding(4, 1);
		tongList.setBackgroundColor(-1);
		tongList.setParentHandler(this);
		tongList.setNextHandler(this);
		// The caption comes from settings object 3. Null becomes an empty string, and anything
		// longer is cut to its first five characters.
		String text = (String)AppController.settings.getObject(3);
		if (text == null)
		{
			text = "";
		}
		if (text.length() > 5)
		{
			text = text.substring(0, 5);
		}
		chatForm.addItem(text, tongList);
		inputBox = new MetaTextEditor(32, "\u767c\u9001\u804a\u5929\u8cc7\u8a0a", "", null, null, 30);
		inputBox.gradientColors = null;
		inputBox.removeTip();
		inputBox.visible = false;
		// Editor height is a quarter of the screen clamped to 50..80. For example, 240 gives 60,
		// 160 gives 40 raised to 50, and 400 gives 100 lowered to 80.
		int inputHeight = getHeight2() / 4;
		if (inputHeight < 50)
		{
			inputHeight = 50;
		}
		if (inputHeight > 80)
		{
			inputHeight = 80;
		}
		inputBox.setSize(chatForm.getWidth2() - 2, inputHeight);
		// Only the parent is set here. The editor joins the children in refreshLayout, and only
		// while it is visible.
		inputBox.setParent(this);
		addChild(chatForm);
		refreshLayout();
		// When settings int 24 is zero or less, tongList is cleared and gets a single placeholder
		// entry through addMessage.
		if (AppController.settings.getInt(24) <= 0)
		{
			tongList.setItems(-1, (Widget[])null);
			EntryRecord record = new EntryRecord();
			record.title = "";
			record.label = "\u6c92\u6709\u52a0\u5165\u4efb\u4f55\u5e6b\u6703";
			addMessage(tongList, record);
		}
		updateTitle(AppController.settings.getInt(27), (String)AppController.settings.getObject(10));
	}
	
	/**
	 * Refreshes the buttons while the visible editor is selected, so the send/toggle choice tracks
	 * whether it holds text.
	 */
	public void onChildSelected(Widget child)
	{
		if (child == inputBox && inputBox.visible)
		{
			updateButtons();
		}
	}
	
	/**
	 * Syncs the form height with editor visibility. When the editor is shown, the form shrinks by
	 * the editor height, and a list whose focus is on its last item is scrolled to the bottom so
	 * the newest entry stays in view. When it is hidden, the editor is removed, the form grows
	 * back and each scrollable list moves up by the editor height.
	 */
	private void refreshLayout()
	{
		// chatForm is null before buildLayout and after onHide, and the editor may be null then
		// too.
		if (chatForm == null)
		{
			return;
		}
		// A hidden editor is made unselectable so focus cannot move into it.
		inputBox.selectable = inputBox.visible;
		if (inputBox.visible)
		{
			if (indexOfChild(inputBox) == -1)
			{
				addChild(inputBox);
			}
			int height = getHeight2() - barHeight - inputBox.getHeight2();
			if (chatForm.getHeight2() != height)
			{
				chatForm.setSize(chatForm.getWidth2(), height);
				if (chatList.canScroll() && chatList.getFocusIndex() == chatList.getItems().length - 1)
				{
					chatList.setScrollPos(chatList.getContentLength() - chatList.getViewHeight());
				}
				if (tongList.canScroll() && tongList.getFocusIndex() == tongList.getItems().length - 1)
				{
					tongList.setScrollPos(tongList.getContentLength() - tongList.getViewHeight());
				}
			}
			// Placed directly above the bar at x=1, matching the width-2 size from buildLayout.
			inputBox.setPosition(1, getHeight2() - barHeight - inputBox.getHeight2());
			setSelected(inputBox);
		}
		else
		{
			removeChild(inputBox);
			int height = getHeight2() - barHeight;
			if (chatForm.getHeight2() != height)
			{
				chatForm.setSize(chatForm.getWidth2(), height);
				if (chatList.canScroll())
				{
					chatList.setScrollPos(chatList.getScrollPos() - inputBox.getHeight2());
				}
				if (tongList.canScroll())
				{
					tongList.setScrollPos(tongList.getScrollPos() - inputBox.getHeight2());
				}
			}
			setSelected(chatForm);
		}
		updateButtons();
	}
	
	/**
	 * Drops the singleton and empties both static lists and ChatScreen.chatQueue, so the next
	 * getInstance starts from a fresh screen.
	 */
	public static void resetState()
	{
		instance = null;
		chatList.clearItems();
		chatList.clearChildren();
		tongList.clearItems();
		tongList.clearChildren();
		ChatScreen.chatQueue.removeAllElements();
	}
	
	/**
	 * Picks bar buttons in priority order. An empty tongList tab (settings int 24 <= 0) gets only
	 * a back button. A visible editor gets send when its text has content after
	 * RichTextLabel.stripMeta, otherwise toggle, with close in both cases. Any other state gets
	 * toggle and the command menu.
	 */
	public void updateButtons()
	{
		if (inputBox != null && chatForm.getSelectedItem() == tongList && AppController.settings.getInt(24) <= 0)
		{
			setButtons(null, getBackButton());
		}
		else if (inputBox != null && inputBox.visible)
		{
			String text = RichTextLabel.stripMeta(inputBox.getText());
			if (text != null && text.length() > 0)
			{
				setButtons(sendButton, closeButton);
			}
			else
			{
				setButtons(toggleButton, closeButton);
			}
		}
		else
		{
			setButtons(toggleButton, commandButton);
		}
	}
	
	public void notifyFocusChange(Widget oldItem, Widget newItem)
	{
		super.notifyFocusChange(oldItem, newItem);
		updateButtons();
		// The first time the tongList tab gains focus while settings int 24 is positive, page 1 is
		// requested. firstEntry is cleared first, so the request goes out only once per instance.
		if (firstEntry && AppController.settings.getInt(24) > 0 && chatForm != null && tongList != null && chatForm.getSelectedItem() == tongList)
		{
			firstEntry = false;
			requestPage(1, pageSize);
		}
	}
	
	/**
	 * Lazy singleton, recreated after resetState clears it.
	 */
	public static ChatScreen2 getInstance()
	{
		if (instance == null)
		{
			instance = new ChatScreen2();
		}
		return instance;
	}
	
	/**
	 * Clearing lastItem means the next paint treats the newest entry as already seen and adds no
	 * slide offset.
	 */
	public static void resetScroll()
	{
		lastItem = null;
		scrollOffset = 0;
	}
	
	/**
	 * Draws the tail of chatList into the given rectangle, with the newest entry's bottom aligned
	 * to the rectangle's bottom. bottom is how far that entry extends below y+height. Entries are
	 * painted newest first until the painted height passes height+scrollOffset, and the caller's
	 * clip and translation are restored afterwards.
	 */
	public static void paintMessages(Graphics graphics, int x, int y, int width, int height)
	{
		Widget[] items = chatList.getItems();
		if (items.length > 0)
		{
			int bottom = items[items.length - 1].getY() + items[items.length - 1].getHeight2() - (y + height);
			if (lastItem != items[items.length - 1])
			{
				// If the previous newest entry was dropped by the 20-entry cap or cleared, its
				// index is -1 and no offset is added, so the list jumps rather than slides.
				int index = UiUtil.indexOf(lastItem, items);
				if (index != -1 && index < items.length - 1)
				{
					// Adds the distance between the old and new newest bottoms. For example, an
					// old bottom of 200 and a new bottom of 230 adds 30, which drains to 0 over
					// five frames (24, 18, 12, 6, 0).
					scrollOffset += items[items.length - 1].getY() + items[items.length - 1].getHeight2() - lastItem.getY() - lastItem.getHeight2();
				}
				lastItem = items[items.length - 1];
			}
			// new messages slide in by 6 pixels per frame
			scrollOffset -= 6;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
			int offset = bottom - scrollOffset;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.clipRect(x, y, width, height);
			graphics.translate(2, -offset);
			int drawn = 0;
			for (int i = items.length - 1; i >= 0; i--)
			{
				items[i].paint(graphics);
				drawn += items[i].getHeight2();
				if (drawn > height + scrollOffset)
				{
					break;
				}
			}
			graphics.translate(-2, offset);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	/**
	 * Returns true after showing a message when the entry's int 0 is 0, or when self is set and
	 * the entry's int 0 equals the user's own id (settings int 0). Callers in this class pass the
	 * focused child after checking it for null.
	 */
	public boolean isBlockedAction(Widget item, boolean self)
	{
		if (item != null && item.getInt(0) == 0)
		{
			DialogPanel.showMessage("\u4f7f\u7528\u5931\u6557\uff0c\u60a8\u7121\u6cd5\u5c0d\u7cfb\u7d71\u6d88\u606f\u4f7f\u7528\u8a72\u529f\u80fd\uff01");
			return true;
		}
		if (self && item.getInt(0) == AppController.settings.getInt(0))
		{
			DialogPanel.showMessage("\u4f7f\u7528\u5931\u6557\uff0c\u60a8\u7121\u6cd5\u5c0d\u5c0d\u81ea\u5df1\u4f7f\u7528\u8a72\u529f\u80fd\uff01");
			return true;
		}
		return false;
	}
	
	public boolean dispatchCommand(Object command, Widget source)
	{
		if (super.dispatchCommand(command, source))
		{
			return true;
		}
		// A LayoutPanel source or any other non-list source uses the selected tab. A ChoiceList
		// source uses that list, and activating its focused entry is remapped to leftItem.
		ChoiceList list = null;
		if (source instanceof LayoutPanel)
		{
			list = (ChoiceList)chatForm.getSelectedItem();
		}
		else if (source instanceof ChoiceList)
		{
			list = (ChoiceList)source;
			if (command == list.getFocusedChild())
			{
				command = leftItem;
			}
		}
		else
		{
			list = (ChoiceList)chatForm.getSelectedItem();
		}
		// Scratch widget carrying the chat key: settings int 27 for chatList (chat type 2), or
		// settings int 24 for tongList (chat type 3).
		Widget info = new Widget();
		int chatType;
		if (list == chatList)
		{
			chatType = 2;
			info.setInt(0, AppController.settings.getInt(27));
		}
		else
		{
			chatType = 3;
			info.setInt(0, AppController.settings.getInt(24));
		}
		// The tongList menu has prev-page when pageNumber > 1 and next-page after a full page. It
		// has delete at index 0 only when settings int 13 is 1 or 2. chatList gets the full action
		// set.
		if (commandButton == command)
		{
			PopupMenu menu = new PopupMenu(null, this);
			if (list == tongList)
			{
				menu.setItems(new Widget[] { mailItem, privateItem, actionItem, blacklistItem, getBackCommand() });
				if (pageNumber > 1)
				{
					menu.addItem(prevPageItem, 4);
				}
				if (AppController.settings.getInt(24) > 0 && totalCount >= pageSize)
				{
					menu.addItem(nextPageItem, 4);
				}
				int roleType = AppController.settings.getInt(13);
				if (roleType == 1 || roleType == 2)
				{
					menu.addItem(deleteItem, 0);
				}
				menu.resize();
			}
			else
			{
				menu.setItems(new Widget[] { mailItem, privateItem, helpItem, actionItem, blacklistItem, drugItem, muteItem, revokeItem, infoItem, getBackCommand() });
			}
			if (list != null)
			{
				Widget target = list.getFocusedChild();
				int isSelf = 0;
				int notMuted = 0;
				int valid = 0;
				if (target != null)
				{
					isSelf = target.getInt(0) == AppController.settings.getInt(0) ? 1 : 0;
					notMuted = AppController.settings.getInt(16) == 0 ? 1 : 0;
				}
				// valid needs a nonzero chat key and a focused entry whose id is nonzero. For
				// example, on your own entry isSelf is 1, so mail, private, blacklist, mute and
				// drug are disabled, while action and delete stay enabled. Mute also needs
				// settings int 4 >= 2, and revoke needs settings int 16 to be nonzero.
				valid = info.getInt(0) != 0 && (target == null || target.getInt(0) != 0) ? 1 : 0;
				int level4 = AppController.settings.getInt(4) >= 2 ? 1 : 0;
				menu.setItemSelected(deleteItem, target != null && valid != 0);
				menu.setItemSelected(mailItem, isSelf == 0 && target != null && valid != 0);
				menu.setItemSelected(privateItem, isSelf == 0 && target != null && valid != 0);
				menu.setItemSelected(actionItem, target != null && valid != 0);
				menu.setItemSelected(blacklistItem, isSelf == 0 && target != null && valid != 0);
				menu.setItemSelected(muteItem, isSelf == 0 && target != null && valid != 0 && level4 != 0);
				menu.setItemSelected(drugItem, isSelf == 0 && target != null && valid != 0);
				menu.setItemSelected(revokeItem, notMuted == 0 && target != null && valid != 0);
			}
			// Anchors the menu to the bottom-right corner, just above the bar.
			menu.setPosition(getWidth2() - menu.getWidth2(), getHeight2() - getBarHeight() - menu.getHeight2());
			menu.attachToCurrent();
			return true;
		}
		if (closeButton == command)
		{
			inputBox.visible = false;
			refreshLayout();
			return true;
		}
		if (infoItem == command)
		{
			// The text is PakReader string 24 followed by the price for shop code 713. The
			// dialog's left button is exitItem.
			DialogPanel dialog = new DialogPanel(infoItem.getFirstLine(), this, null);
			int shopCode = ShopScreen.lookupShopCode(713);
			dialog.createTextArea(PakReader.loadString(24) + shopCode + "");
			dialog.setButtons(exitItem, dialog.rightItem);
			dialog.attachToCurrent();
			return true;
		}
		if (exitItem == command)
		{
			// A wait dialog is shown, then a report of kind 4 is sent for the user's own id.
			AppController.showWaitDialog((String)null);
			sendReport(AppController.settings.getInt(0), 4, 1);
			return true;
		}
		if (privateItem == command)
		{
			Widget target = list.getFocusedChild();
			if (target != null)
			{
				if (isBlockedAction(target, true))
				{
					return true;
				}
				// Passes the chat key, chat type, own name (settings object 0) and the target's
				// name (entry object 0) to the result screen, which returns here.
				String text = (String)target.getObject(0);
				String text1 = (String)AppController.settings.getObject(0);
				int chatKey = info.getInt(0);
				ResultListScreen resultScreen = new ResultListScreen(chatKey, chatType, text1, text);
				resultScreen.setBackComponent(this);
				AppController.setScreen(resultScreen);
			}
			return true;
		}
		if (mailItem == command)
		{
			Widget target = list.getFocusedChild();
			if (target != null)
			{
				if (isBlockedAction(target, true))
				{
					return true;
				}
				if (target.getInt(0) == AppController.settings.getInt(0))
				{
					DialogPanel.showTimed(2000, "\u4e0d\u80fd\u5c0d\u81ea\u5df1\u9032\u884c\u6b64\u9805\u64cd\u4f5c!");
				}
				else
				{
					// Opens a ChatScreen for the target entry, with back navigation to this
					// screen.
					ChatScreen chatScreen = new ChatScreen();
					chatScreen.openChat(target, 1, true);
					chatScreen.setBackComponent(this);
					AppController.setScreen(chatScreen);
				}
			}
			return true;
		}
		if (helpItem == command)
		{
			// Sends request (2, 13). A 196877 action whose first byte is 13 is handled by opening
			// SettingsScreen.
			ProgressPanel.create("");
			sendRequest(2, 13);
			return true;
		}
		if (actionItem == command)
		{
			Widget target = list.getFocusedChild();
			if (target != null)
			{
				// Passes self as false, so viewing your own profile is allowed.
				if (isBlockedAction(target, false))
				{
					return true;
				}
				PlayerProfileScreen.openProfile(target.getInt(0), actionItem.getFirstLine(), AppController.getTopScreen());
			}
			return true;
		}
		if (toggleButton == command)
		{
			// When the editor is already visible, the toggle commits its input instead of hiding
			// it. Closing is left to closeButton.
			if (inputBox.visible)
			{
				inputBox.commitInput();
			}
			else
			{
				inputBox.visible = true;
				refreshLayout();
			}
			return true;
		}
		if (sendButton == command)
		{
			// Sending is allowed only while settings int 16 is 0. lastSendTime is updated before
			// the packet is built, so the throttle counts from each accepted attempt.
			boolean notMuted = AppController.settings.getInt(16) == 0;
			if (notMuted)
			{
				if (System.currentTimeMillis() - lastSendTime < 10000L)
				{
					DialogPanel.showTimed(2000, "\u767c\u8a00\u904e\u5feb,\u8acb\u4f11\u606f10\u79d2\u5f8c\u518d\u767c\u8a00!");
				}
				else
				{
					String text = inputBox.getText().trim();
					lastSendTime = System.currentTimeMillis();
					int extraArg = 0;
					String extraText = "";
					byte[] extraData = new byte[0];
					int fontStyle = inputBox.getFontStyle();
					byte[] packet = ChatScreen.buildChatPacket(AppController.settings, info, chatType, fontStyle, text, extraArg, extraText, extraData);
					// The first 3 packet bytes are the message prefix and are skipped before
					// parsing. A parse exception is swallowed, and the partly filled record is
					// still dispatched with a null list, so it lands in the list chosen by its x.
					if (fontStyle != 11)
					{
						// echo the sent message locally by parsing the outgoing packet
						EntryRecord record = new EntryRecord();
						ByteReader packetReader = new ByteReader(packet);
						packetReader.skip(3);
						try
						{
							record.readFrom(packetReader);
						}
						catch (Exception ex)
						{
						}
						dispatchMessage(record, null, false);
					}
					inputBox.clearInput();
				}
			}
			else
			{
				// Remaining mute time is shown in whole minutes, rounded up. For example, a
				// duration of 3600 s and 1000 s elapsed gives (2600+59)/60 = 44. A negative result
				// is shown as 0.
				int minutes = (int)((muteDuration - (System.currentTimeMillis() - muteStartTime) / 1000L + 60L - 1L) / 60L);
				if (minutes < 0)
				{
					minutes = 0;
				}
				DialogPanel.showTimed(2000, "" + minutes + "\u5206\u9418,\u8acb\u4fdd\u6301\u826f\u597d\u7684\u4e16\u754c\u804a\u5929\u74b0\u5883,\u5426\u5247\u6709\u53ef\u80fd\u5c0e\u81f4\u5c01\u865f,\u8b1d\u8b1d\u5408\u4f5c\uff01");
			}
			return true;
		}
		if (drugItem == command)
		{
			// The dialog's confirm token is drugCommand, which sends a kind-2 report priced by
			// shop code 712.
			DialogPanel dialog = new DialogPanel(drugItem.getFirstLine(), this, drugCommand);
			int shopCode = ShopScreen.lookupShopCode(712);
			dialog.createTextArea("\u4f7f\u7528\u555e\u5df4\u85e5\u5f8c,\u53ef\u7acb\u5373\u8b93\u8a72\u73a9\u5bb6\u7981\u8a00\u4e00\u500b\u5c0f\u6642,\u4f46\u9700\u8981\u652f\u4ed8" + shopCode + "");
			dialog.attachToCurrent();
			return true;
		}
		if (drugCommand == command)
		{
			Widget target = list.getFocusedChild();
			if (target != null)
			{
				if (isBlockedAction(target, true))
				{
					return true;
				}
				int shopCode = ShopScreen.lookupShopCode(712);
				sendReport(target.getInt(0), 2, shopCode);
			}
			return true;
		}
		if (muteItem == command)
		{
			// The confirm dialog opens only when AppController.checkLevel(2, ...) passes. Its
			// confirm token sends a kind-1 report for the target.
			if (AppController.checkLevel(2, (String)null, null))
			{
				DialogPanel dialog = new DialogPanel(muteItem.getFirstLine(), this, muteConfirm);
				dialog.createTextArea("\u60a8\u78ba\u8a8d\u8981\u5c0d\u8a72\u73a9\u5bb6\u4f7f\u7528\u5931\u8072\u4e38\u55ce\uff1f");
				dialog.attachToCurrent();
			}
			return true;
		}
		if (muteConfirm == command)
		{
			Widget target = list.getFocusedChild();
			if (target != null)
			{
				if (isBlockedAction(target, true))
				{
					return true;
				}
				sendReport(target.getInt(0), 1, 1);
			}
			return true;
		}
		if (revokeItem == command)
		{
			// On confirm, unmuteConfirm sends a kind-3 report for the user's own id, priced by
			// shop code 711.
			DialogPanel dialog = new DialogPanel(revokeItem.getFirstLine(), this, unmuteConfirm);
			int shopCode = ShopScreen.lookupShopCode(711);
			dialog.createTextArea("" + shopCode + "\u86d9\u5e63\u4f7f\u7528\u9084\u8072\u4e39\uff0c\u78ba\u5b9a\u4f7f\u7528\u55ce\uff1f");
			dialog.attachToCurrent();
			return true;
		}
		if (unmuteConfirm == command)
		{
			sendReport(AppController.settings.getInt(0), 3, 1);
			return true;
		}
		if (blacklistItem == command)
		{
			Widget target = list.getFocusedChild();
			if (target != null)
			{
				if (isBlockedAction(target, true))
				{
					return true;
				}
				// Passes the target id to FriendPanel.removeFriendById.
				FriendPanel.removeFriendById(target.getInt(0));
			}
			return true;
		}
		if (deleteItem == command)
		{
			// The token is stored before the dialog opens so the later confirm can be matched to
			// it.
			pendingConfirm = "tong_delConfirm";
			DialogPanel dialog = new DialogPanel("", this, pendingConfirm);
			dialog.createTextArea("");
			dialog.attachToCurrent();
			return true;
		}
		if (nextPageItem == command)
		{
			// pageNumber holds the server's start offset. For example, start 1 with 20 entries
			// requests 21.
			requestPage(pageNumber + totalCount, pageSize);
			return true;
		}
		if (prevPageItem == command)
		{
			// Going back subtracts pageSize. For example, start 21 requests 1, and a result below
			// 1 is clamped to 1 by requestPage.
			requestPage(pageNumber - pageSize, pageSize);
			return true;
		}
		if (pendingConfirm == command)
		{
			deleteMessage();
			return true;
		}
		return false;
	}
	
	/**
	 * Sends a delete for the focused tongList entry using its int 9 (the record's extra field) and
	 * settings int 24, then removes the entry locally without waiting for a reply. A focused entry
	 * must exist.
	 */
	public void deleteMessage()
	{
		Widget target = tongList.getFocusedChild();
		PacketHandler.sendPacket(new ByteWriter(12).writeBytes(new byte[] {0x04, 0x0A, 0x19}).writeInt(target.getInt(9)).writeShort(1).writeInt(AppController.settings.getInt(24)).toByteArray());
		tongList.removeItem(tongList.getFocusIndex());
	}
	
	/**
	 * Shows a wait dialog, which the 264728 handler hides, and clamps page to at least 1. It then
	 * sends prefix 04 0A 17, short 1, int settings 24, and the page and size as shorts.
	 */
	public static void requestPage(int page, int size)
	{
		AppController.showWaitDialog((String)null);
		if (page < 1)
		{
			page = 1;
		}
		PacketHandler.sendPacket(new ByteWriter(12).writeBytes(new byte[] {0x04, 0x0A, 0x17}).writeShort(1).writeInt(AppController.settings.getInt(24)).writeShort(page).writeShort(size).toByteArray());
	}
	
	/**
	 * Builds an entry from a header label and a text label, copies record fields into the widget's
	 * slots, and appends it. When code is 0 and y is not 0, 11 or 2, it returns null without
	 * adding anything.
	 */
	public static Widget addMessage(ChoiceList list, EntryRecord msg)
	{
		Widget item = new Widget();
		RichTextLabel body = new RichTextLabel();
		body.setAlign(4);
		// A positive code gives a colored header: x 1 shows title and time, x 3 shows title, code
		// and time, and others show title and code. Otherwise the header is red and shows only the
		// title, with a null title replaced by an empty string.
		if (msg.code > 0)
		{
			body.setTextColor(shared.getColor(msg.score));
			if (msg.x == 1)
			{
				body.layout(new StringBuffer(32).append(msg.title).append(' ').append(msg.time).toString(), list.width - 6 - list.getScrollBarWidth(), false);
			}
			else if (msg.x == 3)
			{
				body.layout(new StringBuffer(32).append(msg.title).append("(").append(msg.code).append(")(").append(msg.time).append("").toString(), list.width - 6 - list.getScrollBarWidth(), false);
			}
			else
			{
				body.layout(new StringBuffer(32).append(msg.title).append("(").append(msg.code).append("").toString(), list.width - 6 - list.getScrollBarWidth(), false);
			}
		}
		else
		{
			if (msg.title == null)
			{
				msg.title = "";
			}
			body.setTextColor(16711680);
			body.layout(new StringBuffer().append(msg.title).append("").toString(), list.width - 6 - list.getScrollBarWidth(), false);
		}
		body.setSize(body.getWidth2(), body.getHeight2());
		RichTextLabel body2 = new RichTextLabel();
		body2.setAlign(4);
		// Text color is red (16711680) for code 0, black when size is 0, and blue (255) otherwise.
		if (msg.code == 0)
		{
			if (msg.y != 0 && msg.y != 11 && msg.y != 2)
			{
				return null;
			}
			body2.setTextColor(16711680);
		}
		else if (msg.size == 0)
		{
			body2.setTextColor(0);
		}
		else
		{
			body2.setTextColor(255);
		}
		body2.layout(msg.label, list.width - 6 - list.getScrollBarWidth(), true);
		body.setPosition(0, 0);
		// The text label overlaps the header by 4 pixels, and the item height removes both
		// paddings.
		body2.setPosition(0, body.getY() + body.getHeight2() - 4);
		item.addChild(body);
		item.addChild(body2);
		item.setSize(body2.getWidth2(), body.getHeight2() + body2.getHeight2() - 2 * body.padding);
		// Slot int 0 (code) drives isBlockedAction and the menu checks, object 0 (title) is used
		// as the name, and int 9 (extra) is used by deleteMessage.
		item.setInt(0, msg.code);
		item.setObject(0, msg.title);
		item.setInt(3, msg.level);
		item.setInt(5, msg.score);
		item.setObject(1, msg.note);
		item.setInt(4, msg.flags);
		item.setInt(1, msg.count);
		item.setInt(9, msg.extra);
		item.setInt(6, 2);
		int focusIndex = list.getFocusIndex();
		// keep at most 20 entries: drop the oldest one
		if (list.getItems().length >= 20)
		{
			list.removeItem(0);
			if (focusIndex > 0)
			{
				focusIndex--;
				list.setFocusIndex(focusIndex);
				Widget focused = list.getFocusedChild();
				if (list.getScrollPos() > 0 && focused.getY() < list.getViewY())
				{
					list.setScrollPos(list.getScrollPos() - focused.getHeight2());
				}
			}
		}
		list.insertItem(item, list.getItems().length);
		// Focus follows the new entry, and the list scrolls to the bottom, only when the focus was
		// on the previous last entry. Otherwise focus stays where the reader left it.
		if (list.getFocusIndex() == list.getItems().length - 2)
		{
			list.setFocusIndex(list.getItems().length - 1);
			if (list.canScroll())
			{
				list.setScrollPos(list.getContentLength() - list.getViewHeight());
			}
		}
		return item;
	}
	
	/**
	 * For an x-1 record from someone else, a contact widget is built and passed to
	 * FriendPanel.removeFriend. With notify set, x 1 and x 4 records go to
	 * ChatScreen.recordMessage. A null list routes x 1 and x 4 to ChatScreen's queue (except your
	 * own) and returns null, while x 2 goes to chatList and x 3 to tongList.
	 */
	public static Widget dispatchMessage(EntryRecord msg, ChoiceList list, boolean notify)
	{
		if (msg.x == 1 && msg.code != AppController.settings.getInt(0))
		{
			Widget notice = new Widget();
			notice.setInt(0, msg.code);
			notice.setObject(0, msg.title);
			notice.setInt(3, msg.level);
			notice.setInt(5, msg.score);
			notice.setInt(4, msg.flags);
			notice.setObject(1, msg.note);
			notice.setInt(6, 2);
			FriendPanel.removeFriend(notice);
		}
		if (notify && (msg.x == 1 || msg.x == 4))
		{
			ChatScreen.recordMessage(msg);
		}
		if (list == null)
		{
			if (msg.x == 1 || msg.x == 4)
			{
				if (msg.code != AppController.settings.getInt(0))
				{
					ChatScreen.enqueueMessage(msg);
				}
				return null;
			}
			if (msg.x == 2)
			{
				list = chatList;
			}
			else if (msg.x == 3)
			{
				list = tongList;
			}
		}
		return addMessage(list, msg);
	}
	
	/**
	 * Skips 4 bytes, reads a server id and a text, stores them on the singleton through
	 * setServerInfo, and shows the text briefly.
	 */
	public static void onSystemNotice(int action, ByteReader reader)
	{
		reader.skip(4);
		int serverId = reader.readInt();
		String info = reader.readString();
		getInstance().setServerInfo(serverId, info);
		DialogPanel.showTimed(2000, "" + info + "!");
	}
	
	public boolean dispatchAction(int action, ByteReader reader)
	{
		switch (action)
		{
		case 196875:
		{
			// Each payload is a sender id, a kind byte and an amount. Kind 1 shows a count, kind 2
			// is a mute in seconds, and kind 3 stores the amount in settings int 16.
			int senderId = reader.readInt();
			int kind = reader.readUnsignedByte();
			int amount = reader.readInt();
			if (kind == 1)
			{
				DialogPanel.showMessage("\u60a8\u5df2\u88ab\u5176\u4ed6\u73a9\u5bb6\u4f7f\u7528\u5931\u8072\u4e38" + amount + "\u6b21,\u5982\u88ab\u4f7f\u75283\u6b21\u5247\u88ab\u7981\u8a001\u5c0f\u6642.");
			}
			else if (kind == 2)
			{
				if (amount > 0)
				{
					// Minutes left after whole hours, rounded up. For example, 5400 s gives 1800 →
					// (1800+59)/60 = 30, shown with 5400/3600 = 1 hour.
					int minutes = (amount - amount / 3600 * 3600 + 60 - 1) / 60;
					int isSelf = senderId == AppController.settings.getInt(0) ? 1 : 0;
					String text = (isSelf != 0 ? "" : new StringBuffer().append("").append(senderId).toString()) + "" + amount / 3600 + "" + (minutes > 0 ? new StringBuffer().append(minutes).append("").toString() : "") + ((isSelf != 0) ? ".\u5982\u60f3\u89e3\u7981\uff0c\u53ef\u4f7f\u7528\u9084\u8072\u4e39\uff01" : ".");
					if (isSelf != 0)
					{
						// Only a mute aimed at this user records the start time and duration for
						// the send-time countdown.
						muteStartTime = System.currentTimeMillis();
						muteDuration = amount;
						AppController.settings.setInt(16, amount);
					}
					DialogPanel.showMessage(text);
				}
				updateButtons();
			}
			else if (kind == 3)
			{
				if (amount == 0)
				{
					DialogPanel.showMessage("");
				}
				AppController.settings.setInt(16, amount);
				updateButtons();
			}
			return true;
		}
		case 196877:
		{
			int kind = reader.readUnsignedByte();
			if (kind == 13)
			{
				SettingsScreen settingsScreen = new SettingsScreen();
				settingsScreen.setBackComponent(this);
				settingsScreen.loadList(kind, reader);
				AppController.setScreen(settingsScreen);
				return true;
			}
			// Other kinds rewind the reader and fall through to the superclass.
			reader.resetToMark();
			break;
		}
		case 196887:
		{
			// Appends each of the count user ids to the message, then hides the wait dialog.
			int count = reader.readUnsignedShort();
			String text;
			if (count > 0)
			{
				text = "\u60a8\u597d\uff0c\u6700\u8fd1\u5c0d\u60a8\u4f7f\u7528\u5931\u8072\u4e38\u6216\u555e\u5df4\u85e5\u7684\u73a9\u5bb6\u86d9\u865f\u70ba\uff1a";
				for (int i = 0; i < count; i++)
				{
					int userId = reader.readInt();
					text = new StringBuffer().append(text).append(userId).append((i < count - 1) ? "" : "").toString();
				}
			}
			else
			{
				text = "\u60a8\u597d\uff0c\u6c92\u6709\u767c\u73fe\u8a18\u9304!";
			}
			DialogPanel.showMessage(text);
			AppController.hideWaitDialog();
			return true;
		}
		case 196874:
		{
			onSystemNotice(action, reader);
			return true;
		}
		case 264728:
		{
			// The reply holds a type, an unused int, a start offset and a count. Paging state is
			// changed and the list cleared only when count > 0, so an empty page keeps the current
			// entries.
			short type = reader.readShort();
			reader.readInt();
			short start = reader.readShort();
			short count = reader.readShort();
			AppController.hideWaitDialog();
			if (type == 1)
			{
				if (count > 0)
				{
					pageNumber = start;
					totalCount = count;
					tongList.clearItems();
				}
				Vector entries = new Vector();
				for (int i = 0; i < count; i++)
				{
					EntryRecord record = new EntryRecord();
					record.x = 3;
					record.extra = reader.readInt();
					record.code = reader.readInt();
					record.title = reader.readString();
					record.time = reader.readString();
					record.label = reader.readString();
					record.score = reader.readInt();
					record.note = reader.readString();
					record.flags = reader.readShort();
					record.level = reader.readInt();
					entries.addElement(record);
				}
				// Records are dispatched in reverse reading order, so the last record read is
				// appended first.
				for (int i = entries.size() - 1; i >= 0; i--)
				{
					dispatchMessage((EntryRecord)entries.elementAt(i), tongList, false);
				}
			}
			return true;
		}
		case 264724:
		{
			EntryRecord record = new EntryRecord();
			record.readFrom(reader);
			// Dropped when the record is not enabled, y is not 11 and the code is the user's own
			// id. Records with an x other than 2 or 3 rewind the reader and go to the superclass.
			if (!record.enabled && record.y != 11 && record.code == AppController.settings.getInt(0))
			{
				return true;
			}
			if (record.x != 2 && record.x != 3)
			{
				reader.resetToMark();
				break;
			}
			// Live tongList records are ignored while a later page is shown (pageNumber > 1).
			if (record.x == 3 && pageNumber > 1)
			{
				return true;
			}
			dispatchMessage(record, null, true);
			return true;
		}
		case 1114882:
		{
			int code = reader.readInt();
			reader.resetToMark();
			// These are the shop codes used by the revoke, drug and info dialogs. Only they are
			// handled, and the result text is shown when it is non-null.
			if (code == 713 || code == 712 || code == 711)
			{
				AppController.hideWaitDialog();
				String s = PacketHandler.handleBuyResult(reader);
				if (s != null)
				{
					DialogPanel.showMessage(s);
				}
				return true;
			}
			// Other codes rewind and return false without reaching the superclass.
			reader.resetToMark();
			return false;
		}
		}
		return super.dispatchAction(action, reader);
	}
	
	/**
	 * Acts only when the id changes. It stores the id and text in settings int 27 and object 10,
	 * retitles the screen and clears chatList.
	 */
	public void setServerInfo(int id, String info)
	{
		if (id != AppController.settings.getInt(27))
		{
			AppController.settings.setInt(27, id);
			AppController.settings.setObject(10, info);
			updateTitle(id, info);
			chatList.setItems(-1, (Widget[])null);
		}
	}
	
	/**
	 * Does nothing before buildLayout, or when the form's first child is not a TextButton.
	 */
	public void updateTitle(int id, String serverName)
	{
		if (chatForm != null)
		{
			Widget first = chatForm.getChild(0);
			if (first instanceof TextButton)
			{
				((TextButton)first).setText(formatTitle(id, serverName));
			}
		}
	}
	
	/**
	 * For example, 5 and "abc" give "5-abc".
	 */
	public static String formatTitle(int id, String serverName)
	{
		String title;
		return title = id + "-" + serverName;
	}
	
	/**
	 * Report packet with prefix 03 01 16, then the user id, a kind byte and an int value. This
	 * class sends kind 1 on mute, 2 on drug, 3 on revoke and 4 from exitItem.
	 */
	public void sendReport(int userId, int kind, int value)
	{
		PacketHandler.sendPacket(new ByteWriter(12).writeBytes(new byte[] {0x03, 0x01, 0x16}).writeInt(userId).writeByte(kind).writeInt(value).toByteArray());
	}
	
	public static void sendRequest(int first, int second)
	{
		// Five bytes: the 3-byte prefix 03 01 0C and two single-byte arguments.
		PacketHandler.sendPacket(new ByteWriter(5).writeBytes(new byte[] {0x03, 0x01, 0x0C}).writeByte(first).writeByte(second).toByteArray());
	}
	
	/**
	 * Rebuilds the widgets when onHide cleared them, then restores the saved tab.
	 */
	public void onShow()
	{
		super.onShow();
		if (chatForm == null)
		{
			buildLayout();
		}
		if (chatForm != null && savedIndex >= 0 && savedIndex < chatForm.getChildCount())
		{
			chatForm.setSelectedIndex(savedIndex);
		}
	}
	
	/**
	 * Saves the tab and hides the editor through refreshLayout while chatForm is still set. It
	 * then detaches the static lists' handlers from this screen and drops the widget references,
	 * so the next onShow rebuilds them while the lists keep their entries.
	 */
	public void onHide()
	{
		super.onHide();
		if (chatForm != null)
		{
			savedIndex = chatForm.getSelectedIndex();
		}
		if (inputBox != null && inputBox.visible)
		{
			inputBox.visible = false;
			refreshLayout();
		}
		clearPopups();
		removeChild(chatForm);
		removeChild(inputBox);
		chatForm = null;
		chatList.setParentHandler((Widget)null);
		chatList.setNextHandler((Widget)null);
		tongList.setParentHandler((Widget)null);
		tongList.setNextHandler((Widget)null);
		inputBox = null;
		sendButton = null;
		toggleButton = null;
		closeButton = null;
		commandButton = null;
		mailItem = null;
		helpItem = null;
		actionItem = null;
		blacklistItem = null;
		muteItem = null;
		revokeItem = null;
		muteConfirm = null;
		unmuteConfirm = null;
	}
}
