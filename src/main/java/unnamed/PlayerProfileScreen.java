/*
 * Shows one player's profile on a scrolling screen, built from replies that arrive through
 * dispatchAction. Each time deactivate runs, it moves the screen forward one step. The first call
 * shows a wait dialog and sends a query. Once a reply has set spouseName, the second step either
 * shows a local image or sends a second query. After that, the photo placeholders close up every
 * 500 ms. The 65804 reply fills the fields and builds photoPanel, infoPanel and the text labels.
 * The photo steps in deactivate and in the 65802 reply both use photoPanel, so that reply has to
 * come first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PlayerProfileScreen extends ScrollableList {
	private boolean initialized;
	private boolean requested;
	private int playerId;
	private int roomId;
	private int viewerLevel;
	private String nickname;
	private String spouseName;
	private String guildName;
	private String partyName;
	private String teamName;
	private String birthday;
	private String zodiacSign;
	private String registrationDate;
	private String signature;
	private int rank;
	private int charm;
	private int friendCount;
	private int ownerFlag;
	private int score;
	private int avatarId;
	private int grade;
	private int gender;
	private int regionCode;
	private int totalRounds;
	private int winRate;
	private int disconnectRate;
	private int escapeRate;
	private Image buttonImage;
	private AnimatedImage nameBadge;
	private Image rankImage;
	private TextButton menuCommand = new TextButton(null, "菜單");
	private RichTextLabel addFriendCommand = new RichTextLabel("加為好友");
	private RichTextLabel whisperCommand = new RichTextLabel("輕    語");
	private DialogPanel waitDialog;
	private boolean animating;
	private long lastAnimTime;
	private Widget photoPanel;
	private Widget infoPanel;
	/**
	 * panelMargin is derived from this array: its two colors plus 2 give an inset of 4 px, used
	 * for every panel child.
	 */
	private static final int[] panelColors = new int[] { 0xAB8A68, 0xFFFFFF };
	private static final int panelMargin = panelColors.length + 2;
	private RichTextLabel loadingLabel;

	/**
	 * Passing the previous page as template lets openProfiles load the two pack images only for
	 * its first page; every later page reuses the same Image objects.
	 */
	public PlayerProfileScreen(int playerId, int roomId, int viewerLevel, PlayerProfileScreen template) {
		gradientColors = getBarColors();
		this.playerId = playerId;
		this.roomId = roomId;
		this.viewerLevel = viewerLevel;
		setButtons(null, getBackButton());
		if (template == null) {
			// Loads two images by index from the pack file: index 0 becomes buttonImage and index
			// 1 becomes rankImage.
			Image[] images = UiUtil.createImages(new int[] { 60, 23 }, "gameComm.pak");
			buttonImage = images[0];
			rankImage = images[1];
		} else {
			// 併用欄位初始化樣板物件的值到當前物件
			buttonImage = template.buttonImage;
			rankImage = template.rankImage;
		}
		// The badge icon is cached in a static field of HomeScreen, so it is loaded at most once
		// across all screens.
		if (HomeScreen.badgeIcon == null) {
			HomeScreen.badgeIcon = UiUtil.createImages(new int[] { 54 }, "comm.pak")[0];
		}
		if (nameBadge == null) {
			nameBadge = new AnimatedImage();
			nameBadge.setImageFrames(HomeScreen.badgeIcon, 1);
		}
	}

	public void deactivate() {
		super.deactivate();
		// The flag is set before the query is sent, so the profile is requested only once; the
		// wait dialog is closed at the end of the 65804 handler.
		if (!initialized) {
			initialized = true;
			// 顯示一個等待訊息
			waitDialog = DialogPanel.showTimed(-1, "正在獲取玩家檔案...");
			PacketHandler.sendQuery(playerId, 11, roomId, viewerLevel);
		}
		// Runs once, and only after a reply has filled spouseName. The value "b11" selects a local
		// comm.pak image instead of a second server query.
		if (!requested && spouseName != null) {
			requested = true;
			if (spouseName != null && spouseName.equals("b11")) {
				Image[] images = UiUtil.createImages(new int[] { 80 }, "comm.pak");
				AnimatedImage animation = new AnimatedImage();
				animation.setImageFrames(images[0], 1);
				// The image is centered horizontally at the top margin. Inserting it at index 0
				// keeps it behind the placeholders, and scrollPhotos counts from index 1.
				animation.setPosition((photoPanel.getWidth2() - animation.getWidth2()) / 2, panelMargin);
				photoPanel.insertChild(animation, 0);
				animating = true;
				lastAnimTime = System.currentTimeMillis();
			} else {
				PacketHandler.sendQuery(playerId, 8, 3, 0);
			}
		}
		// Every 500 ms while animating, one scroll step runs. The first step also removes the
		// loading label, so the last child is a placeholder again.
		if (animating && System.currentTimeMillis() - lastAnimTime > 500L) {
			if (loadingLabel != null) {
				photoPanel.removeChild(loadingLabel);
				loadingLabel = null;
			}
			this.scrollPhotos();
			lastAnimTime = System.currentTimeMillis();
		}
	}

	/**
	 * Closes the row of placeholders from both ends, one pair per call, until only child 0 (the
	 * photo) is left. With 9 children, count is 4: children 2..4 move left by one placeholder
	 * width, children 5..7 move right, and children 1 and 8 are removed. The following calls go
	 * from 7 to 5 to 3 to 1 children, and the next call then ends the animation.
	 */
	private void scrollPhotos() {
		int count = (photoPanel.getChildCount() - 1) / 2;
		if (count >= 1) {
			// 從右向左平移
			Widget base = photoPanel.getChild(1);
			for (int i = 2; i <= count; i++) {
				Widget photo = photoPanel.getChild(i);
				photo.setPosition(photo.getX() - base.getWidth2(), photo.getY());
			}
			// 從左向右平移
			for (int i = count + 1; i < photoPanel.getChildCount() - 1; i++) {
				Widget photo = photoPanel.getChild(i);
				photo.setPosition(photo.getX() + base.getWidth2(), photo.getY());
			}
			// 移出兩邊的圖象
			Widget left = photoPanel.getChild(1);
			Widget right = photoPanel.getChild(photoPanel.getChildCount() - 1);
			photoPanel.removeChild(left);
			photoPanel.removeChild(right);
			left = null;
			right = null;
		} else {
			this.animating = false;
		}
	}

	public boolean dispatchAction(int action, ByteReader reader) {
		switch (action) {
		// The first int names the player. For another player the reader is reset to its mark and
		// the packet goes to super.dispatchAction.
		case 65802:
			try {
				if (reader.readInt() != playerId) {
					reader.resetToMark();
					break;
				} else {
					spouseName = reader.readString();
					// Any exception while decoding the bytes or placing the image is swallowed,
					// for example bad image data or photoPanel not yet built. The packet still
					// counts as handled.
					byte[] photoData = reader.readLengthPrefixedBytes();
					if (photoData != null && photoData.length > 0) {
						Image image = Image.createImage(photoData, 0, photoData.length);
						AnimatedImage animation = new AnimatedImage();
						animation.setImageFrames(image, 1);
						animation.setPosition((photoPanel.getWidth2() - animation.getWidth2()) / 2, panelMargin);
						photoPanel.insertChild(animation, 0);
						animating = true;
						lastAnimTime = System.currentTimeMillis();
					}
				}
			} catch (Exception e) {
			}
			return true;
		// Fields must be read in exactly this wire order; the values read and discarded at the two
		// skip lines keep the later fields aligned.
		case 65804:
			if (reader.readInt() != playerId) {
				return super.dispatchAction(action, reader);
			}
			nickname = reader.readString();
			score = reader.readInt();
			spouseName = reader.readString();
			avatarId = reader.readUnsignedByte();
			grade = reader.readUnsignedShort();
			rank = reader.readInt();
			gender = reader.readUnsignedByte();
			charm = reader.readInt();
			friendCount = reader.readInt();
			guildName = reader.readString();
			partyName = reader.readString();
			teamName = reader.readString();
			birthday = reader.readString();
			zodiacSign = reader.readString();
			regionCode = reader.readInt();
			registrationDate = reader.readString();
			signature = reader.readString();
			ownerFlag = reader.readInt();
			reader.readInt();
			totalRounds = reader.readInt();
			winRate = reader.readUnsignedByte();
			disconnectRate = reader.readUnsignedByte();
			escapeRate = reader.readUnsignedByte();
			int gold = reader.readInt();
			reader.readUnsignedShort();
			String prefix = reader.readString();
			int prefixValue = reader.readInt();
			// Create photo panel
			photoPanel = new Widget();
			photoPanel.selectable = false;
			photoPanel.cornerRadius = 8;
			photoPanel.borderColors = panelColors;
			// The panel is 80×120 of content plus panelMargin on each side, so 88×128 with a
			// margin of 4.
			photoPanel.setSize(80 + 2 * panelMargin, 120 + 2 * panelMargin);
			photoPanel.setPosition(innerX, innerY);
			// Eight placeholders show frames 0..7 of the 8-frame buttonImage. They are laid out
			// left to right from x = 4, each starting where the previous one ends.
			AnimatedImage[] photoPlaceholders = new AnimatedImage[8];
			for (int i = 0; i < photoPlaceholders.length; i++) {
				photoPlaceholders[i] = new AnimatedImage();
				photoPlaceholders[i].setImageFrames(buttonImage, 8);
				photoPlaceholders[i].setFrameValue(i);
				photoPlaceholders[i].setPosition(i > 0 ? photoPlaceholders[i - 1].getX()
						+ photoPlaceholders[i - 1].getWidth2() : panelMargin, panelMargin);
				photoPanel.addChild(photoPlaceholders[i]);
			}
			// 顯示載入中訊息
			loadingLabel = new RichTextLabel();
			loadingLabel.setTextColor(0xFFFFFF);
			loadingLabel.richText = true;
			loadingLabel.marginX = 0xBA0090;
			loadingLabel.layout("蛙秀\n讀取中", photoPanel.getWidth2(), false);
			loadingLabel.setPosition((photoPanel.getWidth2() - loadingLabel.getWidth2()) / 2,
					(photoPanel.getHeight2() - loadingLabel.getHeight2()) / 2);
			photoPanel.addChild(loadingLabel);

			addChild(photoPanel);
			// 建立玩家資料面板
			infoPanel = new Widget();
			infoPanel.selectable = false;
			infoPanel.cornerRadius = 8;
			infoPanel.borderColors = panelColors;
			// The panel fills the screen width to the right of the photo panel, minus the scroll
			// bar width and 2 px, and matches the photo panel's height.
			int width = getWidth2() - photoPanel.getX() - photoPanel.getWidth2() - getScrollBarWidth() - 2;
			infoPanel.setSize(width, photoPanel.getHeight2());
			infoPanel.setPosition(photoPanel.getX() + photoPanel.getWidth2(), photoPanel.getY());
			addChild(infoPanel);
			CardView mainCard = new CardView(score, -1, avatarId);
			mainCard.setPosition((infoPanel.getWidth2() - mainCard.getWidth2()) / 2, panelMargin + 3);
			AnimatedImage repeatedCard = null;
			if (repeatedCard != null) {
				repeatedCard.setPosition(mainCard.getWidth2(), (mainCard.getHeight2() - repeatedCard.getHeight2()) / 2);
				mainCard.addChild(repeatedCard);
			}
			infoPanel.addChild(mainCard);
			int y = panelMargin + 1;
			RichTextLabel rankLabel = new RichTextLabel("" + rank);
			rankLabel.setBackgroundColor(0xFFFFFF);
			rankLabel.selectable = false;
			rankLabel.cornerRadius = 5;
			rankLabel.setTextColor(0x5C89);
			// The rank label is as tall as the taller of the badge and its own text, plus 2 px.
			int rankLabelHeight = Math.max(nameBadge.getHeight2() + 2, rankLabel.getHeight2() + 2);
			rankLabel.setSize(infoPanel.getWidth2() - 2 * (panelMargin + 1), rankLabelHeight);
			nameBadge.setPosition(2, (rankLabel.getHeight2() - nameBadge.getHeight2()) / 2);
			rankLabel.addChild(nameBadge);
			int itemH = rankImage.getHeight();
			// 將剩餘高度平均分配到等級標籤的上下
			int itemMargin = (120 - mainCard.getHeight2() - rankLabel.getHeight2() - itemH - 3) / 2;
			// The x coordinate is y (panelMargin + 1 = 5), the left inset inside infoPanel.
			rankLabel.setPosition(y, mainCard.getY() + mainCard.getHeight2() + itemMargin);
			rankLabel.selectable = false;
			infoPanel.addChild(rankLabel);
			// 加入其他小圖示
			int itemW = infoPanel.getWidth2() - 2 * panelMargin;
			int baseY = rankLabel.getY() + rankLabel.getHeight2() + itemMargin;
			// Spaces five icons across itemW with four equal gaps, using the image height as each
			// icon's width. For example, itemW 100 and itemH 16 give (100-80)/4 = 5.
			int itemGap = (itemW - itemH * 5) / 4;
			AnimatedImage[] rankItems = new AnimatedImage[5];
			// Slot 0 shows frame avatarId of the 12-frame rankImage. Slots 1..4 show frames 4..7
			// when their condition holds, or frames 8..11 when it does not. The conditions are
			// friendCount > 0, ownerFlag > 0, a non-empty teamName and a non-empty partyName.
			for (int j = 0; j < 5; j++) {
				rankItems[j] = new AnimatedImage();
				rankItems[j].setImageFrames(rankImage, 12);
				rankItems[j].selectable = false;
				rankItems[0].setFrameValue(avatarId);
				if (j == 1 && friendCount > 0) {
					rankItems[1].setFrameValue(4);
				} else if (j == 1) {
					rankItems[1].setFrameValue(8);
				}
				if (j == 2 && ownerFlag > 0) {
					rankItems[2].setFrameValue(5);
				} else if (j == 2) {
					rankItems[2].setFrameValue(9);
				}
				// 是否顯示為戰隊員
				if (j == 3 && teamName != null && teamName.length() > 0) {
					rankItems[3].setFrameValue(6);
				} else if (j == 3) {
					rankItems[3].setFrameValue(10);
				}
				if (j == 4 && partyName != null && partyName.length() > 0) {
					rankItems[4].setFrameValue(7);
				} else if (j == 4) {
					rankItems[4].setFrameValue(11);
				}
				if (j == 0) {
					rankItems[j].setPosition(y, baseY);
				} else {
					rankItems[j].setPosition(rankItems[j - 1].getX() + itemGap + rankItems[j - 1].getWidth2(), baseY);
				}
				infoPanel.addChild(rankItems[j]);
			}
			// creating information label
			StringBuffer sb = new StringBuffer(256);
			sb.append("蛙號 ： ").append(playerId);
			sb.append("\n").append("昵稱 ： ").append(nickname);
			sb.append("\n").append("性別 ： ").append(gender == 1 ? "男" : "女");
			sb.append("\n").append("等級 ： ").append(grade);
			sb.append("\n").append("魅力 ： ").append(charm);
			if (guildName != null) {
				sb.append("\n").append("婚戀 ： ").append(guildName);
			}
			if (partyName != null) {
				sb.append("\n").append("幫會 ： ").append(partyName);
			}
			if (teamName != null) {
				sb.append("\n").append("戰隊 ： ").append(teamName);
			}
			if (birthday != null) {
				sb.append("\n").append("生日 ： ").append(birthday);
			}
			if (zodiacSign != null) {
				sb.append("\n").append("星座 ： ").append(zodiacSign);
			}
			if (regionCode != 0) {
				// 顯示地區
				sb.append("\n").append("地區 ： ").append(AppController.getCityName(regionCode));
			}
			if (registrationDate != null) {
				sb.append("\n").append("註冊日期 ： ").append(registrationDate);
			}
			if (signature != null) {
				sb.append("\n").append("個性簽名 ： ").append(signature);
			}
			TextField2 infoLabel = new TextField2();
			// The field is made 1000 px tall so the text can lay out. setBounds then shrinks it to
			// its reported content length plus 10, placed 10 px below the photo panel.
			infoLabel.setSize(innerWidth, 1000);
			infoLabel.selectable = false;
			infoLabel.gradientColors = null;
			infoLabel.setBackgroundColor(-1);
			infoLabel.setTextColor(0x5C89);
			infoLabel.setText(sb.toString());
			infoLabel.setBounds(photoPanel.getX(), photoPanel.getY() + photoPanel.getHeight2() + 10, innerWidth,
					infoLabel.getContentLength() + 10);
			addChild(infoLabel);
			// openProfile passes -1, so only profiles opened through openProfiles get the
			// game-mode bubble, the stats block and the menu.
			if (roomId != -1) {
				RichTextLabel bubble = new RichTextLabel();
				bubble.setTextColor(0x5C89);
				bubble.font = shared.getPrimaryFont();
				bubble.selectable = false;
				bubble.color = 0xFFFFFF;
				// The mode name comes from GameRoom's static fields, not from this screen's
				// roomId.
				bubble.setText(GameRoom.gameModeName(GameRoom.roomId, GameRoom.levelCap));
				bubble.cornerRadius = 10;
				bubble.gradientColors = new int[] { 0x39AFF3, 0x0260A7 };
				bubble.borderColors = new int[] { 0x028FE0, 0xFFFFFF, 0xFFFFFF, 0x0D558F };
				bubble.setSize(bubble.getWidth2() + 18, bubble.getHeight2() + 10);
				bubble.setPosition((innerWidth - bubble.getWidth2()) / 2, infoLabel.getY() + infoLabel.getHeight2() + 10);
				addChild(bubble);
				// The buffer is emptied and reused. Each line starts with "\n", and the three
				// extra lines appear only when prefix is non-null.
				sb.delete(0, sb.length());
				if (prefix != null) {
					sb.append("\n").append("積  分 ： ").append(gold);
				}
				if (prefix != null) {
					sb.append("\n").append("稱  號 ： ").append(prefix);
				}
				sb.append("\n").append("總局數 ： ").append(totalRounds);
				if (prefix != null) {
					sb.append("\n").append("贏局數 ： ").append(prefixValue);
				}
				sb.append("\n").append("勝  率 ： ").append(winRate).append("%");
				sb.append("\n").append("逃跑率 ： ").append(escapeRate).append("%");
				sb.append("\n").append("斷線率 ： ").append(disconnectRate).append("%");
				infoLabel = new TextField2();
				infoLabel.setSize(innerWidth, 1000);
				infoLabel.selectable = false;
				infoLabel.setBackgroundColor(-1);
				infoLabel.setTextColor(0x5C89);
				infoLabel.setText(sb.toString());
				infoLabel.gradientColors = null;
				infoLabel.setBounds(photoPanel.getX(), bubble.getY() + bubble.getHeight2() + 10, innerWidth, infoLabel
						.getContentLength() + 10);
				addChild(infoLabel);
				// The bottom of the last label plus 18 px sets how far ScrollableList lets the
				// screen scroll.
				setContentLength(infoLabel.getY() + infoLabel.getHeight2() + 18);
				// The menu is added only when playerId differs from the id stored in settings slot
				// 0.
				if (playerId != AppController.settings.getInt(0)) {
					setButtons(menuCommand, getBackButton());
				}
			} else {
				setContentLength(infoLabel.getY() + infoLabel.getHeight2() + 18);
			}
			// 關閉其他對話方塊(等待的對話方塊)
			if (waitDialog != null) {
				waitDialog.close();
			}
			return true;
		}
		return super.dispatchAction(action, reader);
	}

	public boolean dispatchCommand(Object command, Widget source) {
		if (super.dispatchCommand(command, source)) {
			return true;
		}
		// The popup sits at the left edge, directly above the command bar. The cast requires the
		// source to be a CommandBar.
		if (command == menuCommand) {
			// 顯示彈出式選單
			PopupMenu menu;
			RichTextLabel[] items = { addFriendCommand, whisperCommand };
			menu = new PopupMenu(items, this);
			menu.setPosition(0, source.getHeight2() - ((CommandBar) source).getBarHeight() - menu.getHeight2());
			menu.attachToCurrent();
			return true;
		}
		if (command == addFriendCommand) {
			FriendPanel.removeFriendById(playerId);
			return true;
		}
		if (command == whisperCommand) {
			// Whispering only works when the back screen is a GameRoom; otherwise the command is
			// consumed with no effect.
			if (getBackComponent() instanceof GameRoom) {
				((GameRoom) getBackComponent()).openChat(playerId, 0);
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds one tab per id, with nicknames[i] as its label, so nicknames must be at least as long
	 * as playerIds. roomType is passed on as viewerLevel, and every page returns to the same
	 * current screen.
	 */
	public static void openProfiles(int[] playerIds, String[] nicknames, int roomId, int roomType) {
		// 取當前頁面
		Widget currentComponent = AppController.getTopScreen();
		LayoutPanel tabPanel = new LayoutPanel();
		PlayerProfileScreen topComponent = null;
		for (int i = 0; i < playerIds.length; i++) {
			PlayerProfileScreen page = new PlayerProfileScreen(playerIds[i], roomId, roomType, topComponent);
			topComponent = page;
			page.setBackComponent(currentComponent);
			tabPanel.addItem(nicknames[i], page);
		}
		// 顯示頁面
		AppController.setScreen(tabPanel);
	}

	/**
	 * Passing -1 for room and level gives a profile without room stats or menu, titled with the
	 * nickname.
	 */
	public static void openProfile(int playerId, String nickname, Widget parentWidget) {
		PlayerProfileScreen profileScreen;
		profileScreen = new PlayerProfileScreen(playerId, -1, -1, null);
		profileScreen.setButtonLabel(null, nickname);
		profileScreen.setBackComponent(parentWidget);
		AppController.setScreen(profileScreen);
	}
}
