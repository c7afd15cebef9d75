/*
 * Runs a three-card betting table inside GameRoom: it parses the server's room snapshot, seats the
 * players around the screen, tracks bets, folds, seen cards and the turn countdown, and paints the
 * table layers each frame. readRoomInfo fills the per-player arrays and calls clearDialogs, which
 * rebuilds the table through prepareTable and rotates the server's player order so the local
 * player is always seat 0. onPrepared starts play (gameState 1). Server moves arrive through
 * onPlayerAction; local choices go refreshSeat → sendAction and are gated by awaitingReply until
 * the echo returns. The round-end message reveals cards and sets gameState 2, after which confirm
 * releases the images and finishes the round.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThreeCardsGame extends GameRoom {
	/**
	 * Flash direction of the raise-menu arrow (-1 or 1) after a key press; updateTick clears it to
	 * 0 once 50 ms have passed.
	 */
	private byte arrowDirection;
	/**
	 * Cards per screen seat, indexed after rotation so that seat 0 is the local player.
	 */
	private byte[][] seatCards;
	private int startCountdown;
	/**
	 * Seconds left in the current turn. updateTick lowers it once a second while it is 0 or more,
	 * and resetCountdown reloads it from startCountdown.
	 */
	private int countdown2;
	/**
	 * Counts seats that left the hand; playerCount - foldCount is the number still playing, which
	 * drives button 2's icon and enabled state.
	 */
	private int foldCount;
	/**
	 * Running pot shown in the top bar; reaching potLimit triggers the "boom" event.
	 */
	private int totalBet;
	/**
	 * Index 0–3 of the highlighted action button; moveSelection keeps it on an enabled button.
	 */
	private int selectedButton;
	private int cardWidth;
	private int cardHeight;
	/**
	 * Width of one button frame: the button sheet holds two frames side by side, selected and
	 * unselected.
	 */
	private int handLimit;
	private int digitWidth;
	private int digitHeight;
	/**
	 * Last action code per seat, -1 before the seat has acted. Codes 0 and 3 mark the seat as out
	 * for nextPlayer and drawCardsOnTable.
	 */
	private int[] seatStates;
	/**
	 * Raise amounts offered in the raise menu, built from menuCount by buildMenuValues.
	 */
	private int[] menuValues;
	private int potLimit;
	private int menuCount;
	/**
	 * Base amount for a call by a player who has not looked; players who have looked pay twice
	 * this (see refreshSeat).
	 */
	private int bidStep;
	private int lastBet;
	/**
	 * Player id whose turn it is, or -1 when nobody has been chosen.
	 */
	private int currentPlayer;
	private boolean viewingMenu;
	private boolean firstTurn;
	/**
	 * Per seat, whether that player has looked at their cards; seat 0 chooses the call amounts and
	 * the icons of buttons 0 and 3.
	 */
	private boolean[] cardsSeen;
	/**
	 * Which of the four action buttons can be selected; button 2 starts enabled only when two
	 * seats remain.
	 */
	private boolean[] buttonEnabled;
	/**
	 * True only while the local player may act; it is set from message handling and read by the
	 * tick and paint code.
	 */
	private volatile boolean myTurn;
	private boolean won;
	private Image tableImage;
	private Image backgroundImage;
	private Image cardImage;
	private Image suitImage;
	private Image rankImage;
	private Image faceDownImage;
	private Image buttonImage;
	private Image iconSheet;
	private Image stackIcon;
	private Image betSheet;
	private Image numberSheet;
	private Image digitSheet;
	private Image menuFrame;
	private Image arrowImage;
	private Image nameBackImage;
	private Image avatarMark;
	private Image timerImage;
	private Image countdownMark;
	private Image playerMark;
	private int cardSpacing;
	private int bottomOffset;
	private int actionY;
	private int actionX;
	/**
	 * Horizontal overlap between neighbouring cards in a hand.
	 */
	private int cardSpan;
	/**
	 * Frame (0 or 1) of the blinking countdown mark, toggled every 150 ms once the countdown has
	 * run out.
	 */
	private int timerFrame;
	private int betY;
	/**
	 * Vertical shift of the pot number; -28 for four players so it clears the raised side seats.
	 */
	private int menuShift;
	private int menuIndex = 0;
	private int winnings;
	private int numberX;
	private int numberY;
	/**
	 * -1 before play, 1 while betting, 2 after the round result.
	 */
	private int gameState = -1;
	private int labelHeight;
	private int seatStartX;
	private int seatStartY;
	private int seatBaseY;
	/**
	 * Bet amount drawn beside each screen seat, indexed like seatCards.
	 */
	private int[] seatBets2;
	/**
	 * Top-left {x, y} of each screen seat's avatar, built by computeSeats.
	 */
	private int[][] seatPositions2;
	private boolean twoPlayer;
	private long lastTickTime;
	private long lastClickTime;
	private long lastBlinkTime;
	private boolean countdownActive;
	public AnimatedImage[] seatImages;
	private TextButton confirmButton = new TextButton(null, "確定");
	private TextButton backButton2 = new TextButton(null, "返回");
	private TextButton menuButton2 = new TextButton(null, "菜單");
	public byte[][] cardData;
	public int baseBet;
	public int raiseLimit;
	public int playerCount2;
	public int[] playerIds2;
	public String[] playerNames2;
	public int[] playerScores;
	public int[] playerChips;
	public int[] playerFlags;
	public int[] playerStates;
	public int[] playerTitles;
	public int[] playerRanks;
	public int[] playerLevels;
	public int[] playerBadges;
	public String[] playerNotes;
	public int[] playerIcons;
	public byte[][] playerCards;
	public int[] playerBets;
	public int[] playerActions;
	public int[] dealerOrder;
	public int[] playerFolds;
	public int roundNo;
	public int dealerId;
	public int dealSpeed;
	public int handCount;
	public int maxPot;
	public int activePlayer;
	public int limitBase;
	public int[] playerTurns;
	private ImageFont bottomBetLabel;

	public ThreeCardsGame() {
		GameRoom.setAssetPrefix("threeCards.pak");
		// Registers the message ids this room queues and blocks; onPurchaseResult dispatches on
		// the same ids.
		super.setQueuedTypes(new int[] { 1638658, 1638659 });
		super.setBlockIds(new int[] { 1638657 });
		super.setCapacity(1638659);
		screenState = -1;
	}

	/** GameRoom.paintContent calls onBeforePaint() before each frame; this room's one-time setup is onEnter(). */
	public void onBeforePaint() {
		onEnter();
	}

	public void onEnter() {
		// menuItems doubles as the set-up-done flag: releaseResources clears it, so the next paint
		// runs this set-up again.
		if (menuItems != null) {
			return;
		}
		checkTwoPlayer();
		setReady(true);
		menuItems = new String[] { "默認背景" };
		setTab(tabIndex);
		setItemConfig(new int[] { 606 }, new String[] { PakReader.loadString(29) }, new int[] { 1 }, 10, 1, new int[] { 0 });
	}

	private void checkTwoPlayer() {
		if (GameRoom.roomType == 2)
			twoPlayer = true;
	}

	/**
	 * Builds the seat positions: seat 0 at (startX, startY), then the right column filled
	 * bottom-up, then an optional top seat at (startX, topHeight), then the left column top-down.
	 * Example count 4: rowsPerSide 1 and extra 1 give seat 1 right, seat 2 top, seat 3 left. Count
	 * 5 gives two right and two left seats with no top seat; count 2 gives only the top seat.
	 */
	private int[][] computeSeats(int count, int startX, int startY, int endY, int pad, int topHeight) {
		int unusedFlag = 0;
		int rows = 2;
		int zeroValue = 0;
		int oneValue = 1;
		int lineH = CardView.getSmallHeight() + 0;
		int x = startX;
		int y2 = topHeight;
		// A top seat is added when two players sit, or when the players other than seat 0 are odd
		// in number so the side columns cannot hold them evenly.
		int extra = ((count == 2) || ((count - 1) % 2 == 1)) ? 1 : 0;
		int[][] seats = appendRows(null, new int[][] { { startX, startY } }, rows);
		int rowsPerSide = (count - 1) / 2;
		int unusedIdx = 0;
		int height = nameBackImage.getHeight();
		if (rowsPerSide > 0) {
			// Spreads rowsPerSide blocks (label plus avatar height) over endY - topHeight, leaving
			// rowsPerSide + 1 equal gaps between and around them.
			int gapY = (endY - topHeight - (height + CardView.getSmallHeight()) * rowsPerSide) / (rowsPerSide + 1);
			int y0 = topHeight + gapY;
			for (int side = 0; side < 2; side++) {
				int dir = (side == 0) ? oneValue : zeroValue;
				int step = 1;
				int sx = pad;
				int sy = y0;
				if (dir == oneValue) {
					// right-hand column is filled bottom-up
					step = -1;
					sx = getWidth2() - pad - CardView.getSmallWidth();
					sy = y0 + (lineH + height + gapY) * (rowsPerSide - 1);
				}
				for (int k = 0; k < rowsPerSide; k++) {
					seats = appendRows(seats, new int[][] { { sx, sy } }, rows);
					sy += step * (lineH + height + gapY);
				}
				if (extra != 0) {
					seats = appendRows(seats, new int[][] { { x, y2 } }, rows);
					// Clearing extra after the first pass puts the top seat between the right and
					// left columns, so it is placed once.
					extra = 0;
				}
			}
		} else {
			if (extra != 0) {
				seats = appendRows(seats, new int[][] { { x, y2 } }, rows);
			}
		}
		menuShift = 0;
		// Fixed per-count nudges: with three players the two side seats move up 55 pixels; with
		// four, the side seats move down 12 and the pot number moves up.
		if (count == 3) {
			seats[1][1] -= 55;
			seats[2][1] -= 55;
		} else if (count == 4) {
			seats[1][1] += 12;
			seats[3][1] += 12;
			menuShift = -28;
		}
		return seats;
	}

	private void layoutTableSeats() {
		// Overlap is half a card minus 3; for a card 40 pixels wide the span is 17, so each later
		// card starts 23 pixels to the right.
		cardSpan = cardWidth / 2 - 3;
		if (timerImage != null && nameBackImage != null) {
			labelHeight = 5 + timerImage.getHeight() + nameBackImage.getHeight();
		}
		// Centres the seat-0 block, meaning the avatar plus three overlapped cards, horizontally.
		seatStartX = (getWidth2() - (seatSpacing(3, cardWidth, cardSpan) + CardView.getSmallWidth())) / 2;
		// Seat 0 rests on the bottom bar, lifted by the taller of avatar and card.
		seatStartY = getHeight2() - barHeightValue - Math.max(CardView.getSmallHeight(), cardHeight);
		seatBaseY = seatStartY;
		betY = 77;
		numberY = 175;
		numberX = 30;
		cardSpacing = 8;
		bottomOffset = 10;
		actionY = 21;
		actionX = 3;
		betY = 105;
		numberY = 258;
		numberX = 61;
		// seatBaseY, 40 pixels above seat 0, is the lowest edge that computeSeats gives the side
		// columns.
		seatBaseY -= 40;
		cardSpacing = 7;
		bottomOffset = 39;
		actionY = 24;
		actionX = 5;
		seatPositions2 = computeSeats(playerCount, seatStartX, seatStartY, seatBaseY, 14, labelHeight);
	}

	private void loadTableImages() {
		// The ids are resource indexes; the assignments below consume them in the same order, so
		// both lists must change together.
		Image[] images = loadImages(new int[] { 18, 23, 6, 7, 5, 4, 12, 3, 16, 19, 9, 13, 8, 2, 20, 15, 1 });
		int idx = 0;
		backgroundImage = images[idx++];
		iconSheet = images[idx++];
		cardImage = images[idx++];
		rankImage = images[idx++];
		suitImage = images[idx++];
		faceDownImage = images[idx++];
		buttonImage = images[idx++];
		betSheet = images[idx++];
		numberSheet = images[idx++];
		digitSheet = images[idx++];
		stackIcon = images[idx++];
		countdownMark = images[idx++];
		menuFrame = images[idx++];
		arrowImage = images[idx++];
		nameBackImage = images[idx++];
		timerImage = images[idx++];
		avatarMark = images[idx++];
		handLimit = buttonImage.getWidth() / 2;
		cardWidth = cardImage.getWidth() / 2;
		cardHeight = cardImage.getHeight();
		// The digit sheet holds ten equal glyphs, 0–9, side by side.
		digitWidth = digitSheet.getWidth() / 10;
		digitHeight = digitSheet.getHeight();
	}

	private void prepareTable() {
		// Images must load before layout, because computeSeats and layoutTableSeats read
		// nameBackImage and timerImage sizes.
		loadTableImages();
		layoutTableSeats();
		gameState = -1;
		queued = true;
		countdownActive = false;
		totalBet = 0;
		foldCount = 0;
		winnings = 0;
		seatBets2 = new int[playerCount];
		currentPlayer = -1;
		// Each seat starts with an empty hand; clearDialogs then appends the dealt cards.
		seatCards = new byte[playerCount][0];
		cardsSeen = new boolean[playerCount];
		seatStates = new int[playerCount];
		for (int i = 0; i < playerCount; i++) {
			seatStates[i] = -1;
		}
		// Buttons 0, 1 and 3 are selectable; button 2 is added for two players here, or later once
		// folds leave two.
		buttonEnabled = new boolean[] { true, true, false, true };
		if (playerCount == 2) {
			buttonEnabled[2] = true;
		}
		myTurn = false;
		firstTurn = true;
		viewingMenu = false;
		menuIndex = 0;
		selectedButton = 0;
		seatPositions2 = computeSeats(playerCount, seatStartX, seatStartY, seatBaseY, 14, labelHeight);
		// Dropping the badges makes drawBubble fetch fresh ones for the new seat order.
		seatImages = null;
	}

	/** GameRoom.deactivate() runs update() once a frame; this room's frame work is updateTick(). */
	public void update() {
		updateTick();
	}

	public void updateTick() {
		super.update();
		// Clears the arrow flash 50 ms after the last menu key press, only while it is still the
		// local turn.
		if (arrowDirection != 0) {
			if (myTurn) {
				if (System.currentTimeMillis() - lastClickTime > 50L) {
					AppController.logEvent("adjust.mid", 1);
					arrowDirection = 0;
				}
			}
		}
		// Counts down once a second during play; it pauses while a sent action awaits its echo,
		// but lastTickTime still advances.
		if (gameState == 1 && countdownActive && System.currentTimeMillis() - lastTickTime > 1000L && countdown2 >= 0) {
			if (awaitingReply == false) {
				if (countdown2 == 10) {
					AppController.logEvent("hurry.mid", 3);
				}
				countdown2--;
				// When the local timer hits zero, the player is marked as having looked and button
				// 3 is pressed, which with seen cards sends action 3 with amount 0.
				if (countdown2 == 0) {
					timerFrame = 0;
					if (myTurn) {
						// time ran out: act as if the fourth button was pressed
						viewingMenu = false;
						if (cardsSeen != null) {
							cardsSeen[0] = true;
						}
						refreshSeat(3);
						countdownActive = false;
					}
				}
			}
			lastTickTime = System.currentTimeMillis();

		}
		// After the countdown passes below zero on someone else's turn, the countdown mark blinks
		// between its two frames.
		if (gameState == 1 && !myTurn && countdown2 < 0) {
			if (System.currentTimeMillis() - lastBlinkTime >= 150L) {
				timerFrame = (timerFrame + 1) % 2;
				lastBlinkTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Paints each occupied seat: rank badge, avatar, taken mark and name label. For the player on
	 * turn the label shows the countdown; seat 0 always shows the number, while other seats
	 * alternate between number on even seconds and seat mark on odd ones. The blinking timer
	 * appears once the count is 0 or less.
	 */
	private void drawBubble(Graphics g) {
		int[][] seatPositions = seatPositions2;
		int[] ids = playerIds;
		if (avatarIds != null && seatPositions != null && ids.length == seatPositions.length) {
			for (int seat = 0; seat < playerCount; seat++) {
				if (avatarIds != null && ids[seat] != 0) {
					if (seatImages == null) {
						seatImages = new AnimatedImage[playerCount];
					}

					if (seatImages[seat] == null) {
						seatImages[seat] = super.getRankBadge(extraIds[seat]);
					}

					if (seatImages[seat] != null) {
						int margin = 14;
						int x = seatPositions[seat][0] - margin;
						// Seats in the right half place their badge so it ends near the avatar's
						// right edge, rather than starting 14 pixels to its left.
						if (seatPositions[seat][0] > width / 2) {
							x = seatPositions[seat][0] + CardView.getSmallWidth()
									- (seatImages[seat].getWidth2() - margin);
						}

						seatImages[seat].setPosition(x, seatPositions[seat][1]);
						seatImages[seat].paint(g);
					}

					if (seatAvatars[seat] == null) {
						seatAvatars[seat] = new CardView(avatarIds[seat], -1, seatColors[seat]);
					}

					seatAvatars[seat].setPosition(seatPositions[seat][0], seatPositions[seat][1]);
					seatAvatars[seat].paint(g);
					if (busy && seatTaken != null && seatTaken[seat]) {
						if (playerMark == null) {
							playerMark = loadImages(new int[] { 17 })[0];
						}

						g.drawImage(playerMark, seatPositions[seat][0] + CardView.getSmallWidth() - playerMark.getWidth(),
								seatPositions[seat][1] + CardView.getSmallHeight() - playerMark.getHeight(), 20);
					}

					if (seatPositions != null && nameBackImage != null) {
						int labelX = seatPositions[seat][0] + (CardView.getSmallWidth() - nameBackImage.getWidth()) / 2;
						int labelY = seatPositions[seat][1] - nameBackImage.getHeight();
						if (seat == 0) {
							// Seat 0's label sits right of its avatar and three cards instead of
							// above the avatar.
							labelX = seatPositions[seat][0] + seatAvatars[seat].getWidth()
									+ this.seatSpacing(3, cardWidth, cardSpan) + 5;
							labelY = seatPositions[seat][1];
						}

						boolean drawBack = false;
						boolean drawNumber = false;
						boolean drawTimer = false;
						boolean drawMark = false;
						if (busy) {
							if (ids != null && ids[seat] == currentPlayer) {
								if (this.countdown2 > 0) {
									drawBack = true;
									if (this.countdown2 % 2 == 0) {
										drawNumber = true;
									} else if (seat != 0) {
										drawMark = true;
									} else {
										drawNumber = true;
									}
								} else {
									drawTimer = true;
								}
							} else if (seat != 0) {
								drawBack = true;
								drawMark = true;
							}
						} else if (seat != 0) {
							drawBack = true;
							drawMark = true;
						}

						if (this.nameBackImage != null) {
							if (drawBack) {
								g.drawImage(nameBackImage, labelX, labelY, 20);
							}

							if (drawMark) {
								if (this.avatarMark != null) {
									int frames = 4;
									// The mark sheet has four frames; seat n uses frame n - 1, and
									// seat 0 never reaches here because every drawMark case
									// requires seat != 0.
									UiUtil.drawImageFrame(g, this.avatarMark, seat - 1,
											labelX + (this.nameBackImage.getWidth() - this.avatarMark.getWidth() / frames) / 2,
											labelY + (this.nameBackImage.getHeight() - this.avatarMark.getHeight()) / 2,
											this.avatarMark.getWidth() / frames, this.avatarMark.getHeight());
								}
							} else if (drawNumber && this.numberSheet != null) {
								UiUtil.drawNumber(g, this.numberSheet, this.numberSheet.getWidth() / 10,
										this.numberSheet.getHeight(), this.countdown2,
										labelX + this.nameBackImage.getWidth() / 2,
										labelY + (this.nameBackImage.getHeight() - this.numberSheet.getHeight()) / 2, 1,
										false);
							}
						}

						if (drawTimer && this.countdownMark != null && this.nameBackImage != null) {
							UiUtil.drawImageFrame(g, this.countdownMark, this.timerFrame,
									labelX + (this.nameBackImage.getWidth() - this.countdownMark.getWidth() / 2) / 2,
									labelY, this.countdownMark.getWidth() / 2, this.countdownMark.getHeight());
						}
					}
				}
			}
		}
	}

	private void drawSeats(Graphics g) {
		if (this.backgroundImage != null) {
			// Anchor 20 is TOP|LEFT, the same anchor used for most blits in this class.
			g.drawImage(this.backgroundImage, 0, 0, 20);
		}
	}

	@Override
	public void paintFill(Graphics g) {
		// Paints nothing while the inherited countdown is positive, and paints a black screen for
		// any screen state other than -1 and 1.
		if (countdown > 0) {
			return;
		}
		if (screenState != -1 && screenState != 1) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			return;
		}
		// Layers are painted back to front, so cards lie over avatars and the buttons and win mark
		// lie over everything.
		if (busy) {
			drawSeats(g);
			drawBubble(g);
			drawCardsOnTable(g);
			drawTopBar(g);
			drawActionButtons(g);
			drawWinMark(g);
		} else {
			drawBubble(g);
		}
	}

	private void drawWinMark(Graphics g) {
		if (gameState == 2) {
			if (seatPositions2 != null) {
				if (won) {
					if (tableImage == null) {
						// The win or lose banner image is chosen once per result and cached; the
						// round-end handler clears tableImage so the next result loads again.
						tableImage = loadImages(new int[] { 22 })[0];
					}
				} else {
					if (tableImage == null) {
						tableImage = loadImages(new int[] { 14 })[0];
					}
				}

				// Anchor 33 is HCENTER|BOTTOM, so the banner sits centred just above seat 0.
				g.drawImage(tableImage, getWidth2() / 2, seatPositions2[0][1], 33);
			}
		}
	}

	private void drawTopBar(Graphics g) {
		if (digitSheet != null) {
			if (timerImage != null) {
				// The x returned by drawNumber becomes the icon's right edge, since anchor 24 is
				// TOP|RIGHT.
				int x = UiUtil.drawNumber(g, digitSheet, digitSheet.getWidth() / 10, digitSheet.getHeight(),
						potLimit, getWidth2() / 2 + timerImage.getWidth() / 2, 5, 1, false);
				g.drawImage(timerImage, x, 5, 24);
			}
		}

		if (betSheet != null) {
			UiUtil.drawNumber(g, betSheet, betSheet.getWidth() / 10, betSheet.getHeight(), totalBet,
					getWidth2() / 2, betY + menuShift, 1, false);
		}

		if (numberSheet != null) {
			UiUtil.drawNumber(g, numberSheet, numberSheet.getWidth() / 10, numberSheet.getHeight(), winnings,
					numberX / 2, numberY, 1, false);
		}

	}

	/**
	 * Width of i cards that overlap by span: every card after the first adds cardW - span.
	 * Example: cardW 40, span 17, i 3 gives 23 * 2 + 40 = 86.
	 */
	private int seatSpacing(int i, int cardW, int span) {
		return ((cardW - span) * (i - 1)) + cardW;
	}

	private void drawCardsOnTable(Graphics g) {
		byte[][] cards = seatCards;
		// These mirror computeSeats: seats 1 up to playerCount - sideRows - 1 form the right
		// column, leaving out the top seat when there is one. For four players only seat 1 is on
		// the right; seat 2 is the top seat and draws to the right.
		int sideRows = (playerCount - 1) / 2;
		boolean hasOddSeat = (playerCount - 1) % 2 == 1;
		for (int seat = 0; seat < playerCount; ++seat) {
			if (cards != null) {
				int cardX = 0;
				int cardY = 0;
				int iconX = 0;
				if (seatPositions2 != null && stackIcon != null && iconSheet != null) {
					// seats on the right-hand side draw their cards to the left of the avatar
					if (seat != 0 && seat < playerCount - sideRows
							&& (seat != playerCount - sideRows - 1 || !hasOddSeat)) {
						cardX = seatPositions2[seat][0] - seatSpacing(3, cardWidth, cardSpan);
						iconX = seatPositions2[seat][0] - iconSheet.getWidth() / 7;
					} else {
						cardX = seatPositions2[seat][0] + seatAvatars[seat].getWidth();
						iconX = cardX;
					}
					cardY = seatPositions2[seat][1];
				}
				if (seatStates != null) {
					// Seats still playing (state not 0 or 3) show cards. Seat 0 is face-up once it
					// has looked during play; other seats, or seat 0 after the round, are face-up
					// when cards are known. Otherwise backs are drawn, frame 0 for a seat that has
					// looked and 1 for one that has not.
					if (seatStates[seat] != 0 && seatStates[seat] != 3) {
						if ((gameState == 1 && seat == 0 && cardsSeen != null && cardsSeen[0])
								|| (cards != null && cards[seat] != null && cards[seat].length > 0
										&& ((seat != 0) || gameState == 2))) {
							if (cardImage != null) {
								this.drawCardArray(g, this.cardImage, cards[seat], cardX, cardY, false, -1);
							}
						} else if (faceDownImage != null && cardsSeen != null) {
							int backFrame = cardsSeen[seat] ? 0 : 1;
							this.drawCardArray(g, this.faceDownImage, cards[seat], cardX, cardY, true, backFrame);
						}

						// The bet stack is hidden for the player on turn and for zero bets.
						if (playerIds != null && playerIds[seat] != currentPlayer && stackIcon != null
								&& digitSheet != null && digitSheet != null && seatBets2 != null
								&& seatBets2[seat] != 0) {
							int stackY = cardY - stackIcon.getHeight();
							int stackX = UiUtil.drawNumber(g, digitSheet, digitWidth, digitHeight, seatBets2[seat],
									cardX + (seatSpacing(3, cardWidth, cardSpan) + stackIcon.getWidth()) / 2, stackY, 1,
									false);
							g.drawImage(stackIcon, stackX, stackY, 24);
						}
					} else if (iconSheet != null) {
						// Seats out of the hand show frame 4 of the seven-frame icon sheet instead
						// of cards.
						UiUtil.drawImageFrame(g, iconSheet, 4, iconX, cardY, iconSheet.getWidth() / 7,
								iconSheet.getHeight());
					}
				}

			}
		}
	}

	private void drawCardArray(Graphics g, Image image, byte[] cards, int x, int y, boolean faceDown,
			int backFrame) {
		if (image == null) {
			return;
		}

		// A hand with no known cards still shows three backs.
		if ((cards == null || cards.length == 0) && faceDown) {
			cards = new byte[3];
		}

		int cardY = y;
		for (int k = 0; k < cards.length; ++k) {
			if (image != null) {
				int cardX = x + ((cardWidth - cardSpan) * k);
				this.drawCard(g, image, cards[k], cardX, cardY, faceDown, backFrame);
			}
		}
	}

	private void drawCard(Graphics g, Image image, byte card, int x, int y, boolean faceDown, int backFrame) {
		if (image == null) {
			return;
		}

		byte suit = -1;
		int rank = -1;
		int unusedIndex = -1;
		int frame;
		if (faceDown) {
			frame = backFrame;
		} else {
			// A card byte holds the suit in the high nibble and the rank in the low nibble.
			suit = ByteUtil.getHighNibble(card);
			rank = ByteUtil.getLowNibble(card);
			frame = 0;
		}

		// Ranks 15 and 14 pick whole-card frames 2 and 3 with no overlay; face-down cards keep
		// rank -1 and never reach these branches.
		if (rank == 15) {
			frame = 2;
		} else if (rank == 14) {
			frame = 3;
		}

		UiUtil.drawImageFrame(g, image, frame, x, y, cardWidth, cardHeight);
		if (!faceDown && frame == 0) {
			int rankFrame = -1;
			int suitFrame = -1;
			// Suits 4 and 2 take rank frames from 0 and suits 3 and 1 from 13, the second half of
			// the two-row rank sheet. Any other suit leaves suitFrame at -1 and skips the overlay.
			if (suit == 4) {
				rankFrame = 0;
				suitFrame = 0;
			} else if (suit == 3) {
				rankFrame = 13;
				suitFrame = 1;
			} else if (suit == 2) {
				rankFrame = 0;
				suitFrame = 2;
			} else if (suit == 1) {
				rankFrame = 13;
				suitFrame = 3;
			}

			// Rank 12 maps to frame offset 0 and ranks 0–11 to offsets 1–12; for example, rank 0
			// of suit 3 uses rank frame 14.
			if (rank < 12) {
				rankFrame += rank + 1;
			} else if (rank >= 12) {
				rankFrame += (rank - 12);
			}

			if (rankFrame != -1 && suitFrame != -1) {
				int rankDx = 2;
				int rankDy = 2;
				int suitDx = 2;
				int suitDy = 2;
				UiUtil.drawImageFrame(g, this.rankImage, rankFrame, x + rankDx, y + rankDy,
						this.rankImage.getWidth() / 13, this.rankImage.getHeight() / 2);
				UiUtil.drawImageFrame(g, this.suitImage, suitFrame, x + suitDx,
						y + this.cardHeight - this.suitImage.getHeight() - suitDy,
						this.suitImage.getWidth() / 4, this.suitImage.getHeight());
			}
		}

	}

	/**
	 * Steps to the next enabled button in the given direction, wrapping around. Adding the array
	 * length keeps the index non-negative. Example, with {T,T,F,T} selected 1 and dir 1: 1+5=6
	 * gives 2 (disabled), then 11 gives 3, so 3 is chosen. With dir 0, 1+3=4 gives 0.
	 */
	private void moveSelection(int dir) {
		int current = this.selectedButton;
		if (this.buttonEnabled != null) {
			for (int k = 0; k < this.buttonEnabled.length; ++k) {
				current += this.buttonEnabled.length + ((dir == 1) ? 1 : -1);
				if (this.buttonEnabled[current % this.buttonEnabled.length]) {
					int next = current % this.buttonEnabled.length;
					if (this.selectedButton != next) {
						this.selectedButton = next;
					}
					return;
				}
			}
		}
	}

	private void drawActionButtons(Graphics g) {
		if (!spectator && myTurn && this.seatPositions2 != null && this.buttonImage != null) {
			int top = this.seatPositions2[0][1] - this.bottomOffset - this.buttonImage.getHeight();
			// In the raise menu only the current amount and its arrow flash are drawn; the button
			// row is hidden.
			if (this.viewingMenu) {
				if (this.menuValues != null && this.menuIndex < this.menuValues.length && this.menuFrame != null
						&& this.digitSheet != null) {
					g.drawImage(this.menuFrame, this.getWidth2() / 2, top, 17);
					int digitY = top + (this.menuFrame.getHeight() - this.digitSheet.getHeight()) / 2;
					UiUtil.drawNumber(g, this.digitSheet, this.digitWidth, this.digitHeight,
							this.menuValues[this.menuIndex], this.getWidth2() / 2, digitY, 1, false);
					if (this.arrowDirection != 0 && this.arrowImage != null) {
						UiUtil.drawImageFrame(g, this.arrowImage, (this.arrowDirection == -1) ? 0 : 1,
								this.getWidth2() / 2 - this.arrowImage.getWidth() / 2,
								(this.arrowDirection == -1) ? top
										: top + this.menuFrame.getHeight() - this.arrowImage.getHeight() / 2,
								this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2);
					}
				}
			} else if (this.gameState == 1) {
				// Centres four button frames that overlap by cardSpacing each: total width is
				// (handLimit - cardSpacing) * 3 + handLimit.
				int startX = (this.getWidth2() - (((this.handLimit - this.cardSpacing) * 3) + this.handLimit)) / 2;
				for (int button = 0; button < 4; ++button) {
					if (this.buttonImage != null && this.cardsSeen != null && this.iconSheet != null) {
						UiUtil.drawImageFrame(g, this.buttonImage, (this.selectedButton == button) ? 0 : 1,
								startX + (this.buttonImage.getWidth() / 2 - this.cardSpacing) * button, top,
								this.buttonImage.getWidth() / 2, this.buttonImage.getHeight());
						// Icons: button 0 shows 1 (6 on the first turn), button 1 shows 2, button
						// 2 shows 3 (5 while more than two seats play), and button 3 shows 0
						// before looking and 4 after.
						int icon = button + 1;
						if (button == 0 && this.firstTurn) {
							icon = 6;
						}

						if (button == 3) {
							if (this.cardsSeen[0]) {
								icon = 4;
							} else {
								icon = 0;
							}
						} else if (button == 2 && this.playerCount - this.foldCount > 2) {
							icon = 5;
						}

						UiUtil.drawImageFrame(g, this.iconSheet, icon,
								startX + (this.buttonImage.getWidth() / 2 - this.cardSpacing) * button + this.actionX,
								top + this.actionY, this.iconSheet.getWidth() / 7, this.iconSheet.getHeight());
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the table from the last room snapshot. start is the local player's index in the
	 * server list, and screen seat s reads server index (start + s) % n. Example n = 4, start = 2:
	 * seats 0–3 read indexes 2, 3, 0, 1.
	 */
	public void clearDialogs() {
		onGameStart(this.playerIds2, this.playerNames2, this.playerChips, this.playerFlags, this.playerStates,
				this.dealerOrder, this.playerFolds, this.playerTurns, this.dealerId, this.dealSpeed, true);
		// prepareTable resets seatCards, seatBets2 and buttonEnabled, so it must run before they
		// are filled below.
		this.prepareTable();
		int start = UiUtil.indexOfInt(this.playerIds[0], this.playerIds2);
		this.potLimit = this.maxPot;
		this.menuCount = this.limitBase;
		if (this.playerCount2 <= 2) {
			this.buttonEnabled[3] = true;
		}

		if (!spectator) {
			for (int seat = 0; seat < this.playerCount2; ++seat) {
				this.seatBets2[seat] = this.playerBets[(start + seat) % this.playerCount2];
			}
		}

		this.lastBet = this.playerBets[0];
		this.bidStep = this.lastBet;
		for (int seat = 0; seat < this.playerCount2; ++seat) {
			byte[] cards = this.playerCards[(start + seat) % this.playerCount2];
			if (cards != null) {
				for (int k = 0; k < cards.length; ++k) {
					this.seatCards[seat] = appendByte(this.seatCards[seat], cards[k]);
				}
			}

			// Summing over every server index gives the same pot whichever order is used.
			this.totalBet += this.playerBets[seat];
			if (spectator && this.playerActions[(start + seat) % this.playerCount2] == 2) {
				this.seatStates[seat] = 0;
			}
		}

		updateOwnRank(this.dealerOrder[start % this.playerCount2]);
		this.startCountdown = this.dealSpeed;
		// Seat 0's own bet starts its winnings tally.
		this.winnings += this.playerBets[start];
		this.currentPlayer = this.activePlayer;
		// The player on turn shows no bet stack until they act.
		this.seatBets2[UiUtil.indexOfInt(this.activePlayer, this.playerIds)] = 0;
		AppController.logEvent("start", 1);
	}

	@Override
	public void onPrepared() {
		if (!spectator) {
			this.countdown2 = this.startCountdown;
			if (this.currentPlayer == this.playerIds[0]) {
				this.myTurn = true;
			}
		}

		this.gameState = 1;
		this.countdownActive = true;
		this.queued = false;
		this.onChoiceChanged();
	}

	/**
	 * Builds raise options in steps of 100 up to count. Example: 450 gives {100, 200, 300, 400};
	 * 0–99 gives an empty array and a negative count gives null.
	 */
	private int[] buildMenuValues(int count) {
		if (count < 0) {
			return null;
		}

		int[] values = new int[count / 100];
		for (int k = 0; k < values.length; ++k) {
			values[k] = 100 + (k * 100);
		}

		return values;
	}

	public void onPlayerAction(int messageId, int playerId, int action, int amount) {
		int[] table = this.playerIds;
		boolean[] seen = this.cardsSeen;
		if (table == null || seen == null) {
			return;
		}

		// Action 6 only reveals that a player looked; it does not move the turn. For the local
		// player it also ends the wait begun by button 3.
		if (action == 6) {
			seen[UiUtil.indexOfInt(playerId, table)] = true;
			if (playerId == table[0]) {
				this.awaitingReply = false;
				this.onChoiceChanged();
			}
			AppController.logEvent("look.mid", 1);
			return;
		}

		if (this.firstTurn) {
			this.firstTurn = false;
		}

		if (this.seatStates != null) {
			this.seatStates[UiUtil.indexOfInt(playerId, table)] = action;
		}

		// The local player's own echo is not counted here; settleAction counts it, so each amount
		// enters the pot once.
		if (playerId != table[0] || spectator) {
			if (action != 0 && action != 3) {
				if (action == 1 || action == 4) {
					if (this.lastBet == amount) {
						AppController.logEvent("follow.mid", 1);
					} else {
						AppController.logEvent("add.mid", 1);
					}
				} else if (action == 2 || action == 5) {
					AppController.logEvent("open.mid", 1);
				}
			} else {
				AppController.logEvent("give_up.mid", 1);
			}
		}

		if (action != 0 && action != 3 && amount != 0) {
			this.lastBet = amount;
			if (playerId != table[0] || spectator) {
				this.totalBet += amount;
				if (playerId == table[0]) {
					this.winnings += amount;
				}

				if (this.totalBet >= this.potLimit) {
					AppController.logEvent("boom.mid", 1);
				}
			}

			// Actions above 3 come from players who looked and pay double, so the call step is
			// half their bet. Example: a 200 bet sets bidStep 100, so an unseen call costs 100 and
			// a seen one 200.
			if (action > 3) {
				this.bidStep = (this.lastBet / 2);
			} else {
				this.bidStep = this.lastBet;
			}
		} else {
			this.foldCount++;
			if (this.buttonEnabled != null && this.playerCount - this.foldCount <= 2) {
				this.buttonEnabled[2] = true;
			}
		}

		this.currentPlayer = this.nextPlayer(playerId);
		if (this.seatBets2 != null) {
			this.seatBets2[UiUtil.indexOfInt(playerId, table)] = this.lastBet;
			this.seatBets2[UiUtil.indexOfInt(this.currentPlayer, table)] = 0;
		}

		// Local control returns only if the pot is below its limit, the local player is next, more
		// than one seat plays, and the action was not 2 or 5.
		if (this.potLimit > this.totalBet && this.currentPlayer == table[0]
				&& this.playerCount - this.foldCount > 1 && action != 2 && action != 5) {
			this.myTurn = true;
		}

		if (playerId != table[0]) {
			// Actions 3, 4 and 5 come from a player who has looked, so their backs switch frame.
			if (action == 3 || action == 4 || action == 5) {
				seen[UiUtil.indexOfInt(playerId, table)] = true;
			}
			this.resetCountdown();
		} else {
			this.resetCountdown();
			this.awaitingReply = false;
			this.settleAction(action, amount);
		}

		this.onChoiceChanged();
	}

	/**
	 * Applies the local player's echoed action once: clears myTurn, adds the amount to the pot and
	 * winnings, and passes the turn to the next seat still playing. It needs myTurn still true, so
	 * a second echo changes nothing.
	 */
	private void settleAction(int action, int amount) {
		if (this.gameState == 1 && this.myTurn && this.playerIds != null && this.seatBets2 != null) {
			if (action != 0 && action != 3) {
				if (action == 1 || action == 4) {
					if (this.lastBet == amount) {
						AppController.logEvent("follow.mid", 1);
					} else {
						AppController.logEvent("add.mid", 1);
					}
				} else {
					if (action == 2 || action == 5) {
						AppController.logEvent("open.mid", 1);
					}
				}
			} else {
				AppController.logEvent("give_up.mid", 1);
			}

			this.myTurn = false;
			this.totalBet += amount;
			this.resetCountdown();
			this.currentPlayer = this.nextPlayer(this.playerIds[0]);
			this.seatBets2[0] = amount;
			this.seatBets2[UiUtil.indexOfInt(this.currentPlayer, this.playerIds)] = 0;
			this.viewingMenu = false;
			if (amount != 0) {
				this.lastBet = amount;
				this.winnings += amount;
			}

			if (this.totalBet >= this.potLimit) {
				AppController.logEvent("boom.mid", 1);
			}
		}
	}

	/**
	 * Returns the id of the first seat after playerId, wrapping around, whose state is not 0 or 3,
	 * or -1. Example: four seats with states {-1, 1, 0, -1} and seat 1 acting gives seat 3's id.
	 */
	private int nextPlayer(int playerId) {
		int next = -1;
		if (this.playerCount <= 0 || this.playerIds == null && this.seatStates == null) {
			return next;
		}

		int seat = UiUtil.indexOfInt(playerId, this.playerIds);
		for (int k = 0; k < this.seatStates.length; ++k) {
			int state = this.seatStates[(seat + k + 1) % this.playerCount];
			if (state != 0 && state != 3) {
				return this.playerIds[(seat + k + 1) % this.playerCount];
			}
		}

		return next;
	}

	private void resetCountdown() {
		// Spectators keep the countdown they already have.
		if (spectator) {
			return;
		}
		this.countdown2 = this.startCountdown;
	}

	@Override
	public boolean handleKey(int keyCode, int action) {
		if (super.handleKey(keyCode, action)) {
			return true;
		}
		// Key code 49 is the character '1'; during play it opens the gift command for seated
		// players.
		if (keyCode == 49 && busy) {
			if (!spectator) {
				dispatchCommand((Object) giftButton, (Widget) this);
				return true;
			}
		}

		// Spectators have every key consumed until the round result.
		if (spectator && gameState < 2) {
			return true;
		}

		if (myTurn) {
			if (gameState == 1) {
				if (viewingMenu) {
					if (menuValues != null) {
						// Menu keys cycle menuIndex with wraparound at both ends and set the
						// matching arrow flash for 50 ms.
						if (action == 6) {
							this.menuIndex--;
							if (this.menuIndex < 0) {
								this.menuIndex = (this.menuValues.length - 1);
							}
							this.arrowDirection = 1;
							this.lastClickTime = System.currentTimeMillis();
						} else {
							if (action == 1) {
								this.menuIndex++;
								if (this.menuIndex > this.menuValues.length - 1) {
									this.menuIndex = 0;
								}
								this.arrowDirection = -1;
								this.lastClickTime = System.currentTimeMillis();
							}
						}
					}
				} else {
					if (action == 2) {
						moveSelection(0);
					} else {
						if (action == 5) {
							moveSelection(1);
						}
					}
				}
			}
		}

		// Returns false even after moving the selection, so the caller may still process the key.
		return false;
	}

	/**
	 * Turns button i into an action code and amount and sends it, unless a reply is pending.
	 * Button 0 calls (code 1 with bidStep, or 4 with twice it once seen), 1 opens the raise menu,
	 * 2 sends code 2 or 5 with the same amounts, and 3 looks first (action 6) then folds with code
	 * 3.
	 */
	private void refreshSeat(int i) {
		if (gameState == 1 && myTurn && cardsSeen != null && playerIds != null) {
			int amount = 0;
			int actionCode2 = -1;
			if (!viewingMenu) {
				if (i == 0) {
					if (cardsSeen[0] == false) {
						actionCode2 = 1;
						amount = this.bidStep;
					} else {
						actionCode2 = 4;
						amount = (this.bidStep * 2);
					}
				} else {
					if (i == 1) {
						int actionCode3 = (cardsSeen[0] == false) ? 1 : 4;
						this.menuIndex = 0;
						this.menuValues = buildMenuValues(this.menuCount);
						this.viewingMenu = true;
						setButtons(this.confirmButton, this.backButton2);
						return;
					}

					if (i == 2) {
						if (cardsSeen[0] == false) {
							actionCode2 = 2;
							amount = this.bidStep;
						} else {
							actionCode2 = 5;
							amount = (this.bidStep * 2);
						}
					} else if (i == 3) {
						// Before looking, button 3 asks to look and waits; the next press, after
						// the look echo, sends the fold.
						if (cardsSeen[0] == false && awaitingReply == false) {
							sendAction(6, 0);
							this.awaitingReply = true;
							return;
						}

						if (cardsSeen[0]) {
							actionCode2 = 3;
						}
					}
				}
			} else {
				// Menu confirm: a player who has looked doubles bidStep (this persists) before
				// adding the menu value. Example: bidStep 100 and value 200 send 400 with code 4,
				// or 300 with code 1 unseen.
				if (cardsSeen[0]) {
					this.bidStep = (this.bidStep * 2);
				}

				if (this.menuValues != null) {
					if (this.menuValues.length > this.menuIndex) {
						amount = (this.bidStep + this.menuValues[this.menuIndex]);
					}
				}

				actionCode2 = (cardsSeen[0]) ? 4 : 1;
			}

			// If a reply is pending, or no code was chosen, nothing is sent.
			if (!awaitingReply) {
				sendAction(actionCode2, amount);
				this.awaitingReply = true;
				this.onChoiceChanged();
			}
		}
	}

	@Override
	public boolean dispatchCommand(Object command, Widget source) {
		if (super.dispatchCommand(command, source)) {
			return true;
		}
		if (!GameRoom.busy) {
			return true;
		}
		if (command == menuButton2) {
			if (spectator) {
				return true;
			}
			// The game menu collects the inherited room commands, with chat checked unless chat is
			// banned, and the gift and item entries added.
			RichTextLabel[] entries = { changeSeatButton, chatButton, exitButton, settingsButton };
			PopupMenu menu = new PopupMenu(entries, this);
			menu.setItemSelected(chatButton, !isChatBanned());
			menu.addItem(menuButton, 0);
			addItemMenu(menu);
			menu.addItem(giftButton, 0);
			super.showPopup(menu, 0);
			return true;
		}
		if (command == confirmButton) {
			if (gameState == 1) {
				refreshSeat(selectedButton);
			} else if (gameState == 2) {
				// After the result, confirm releases the table images before the inherited round
				// finish.
				releaseResources();
				finishRound();
			}
			return true;
		}
		if (command == backButton2) {
			viewingMenu = false;
			onChoiceChanged();
			return true;
		}
		return false;
	}

	private void releaseResources() {
		releaseImages();
		// Clearing menuItems re-arms onEnter for the next paint.
		menuItems = null;
	}

	private void releaseImages() {
		backgroundImage = null;
		iconSheet = null;
		cardImage = null;
		rankImage = null;
		suitImage = null;
		faceDownImage = null;
		buttonImage = null;
		betSheet = null;
		numberSheet = null;
		digitSheet = null;
		stackIcon = null;
		countdownMark = null;
		menuFrame = null;
		arrowImage = null;
		avatarMark = null;
		nameBackImage = null;
		timerImage = null;
	}

	@Override
	public void onChoiceChanged() {
		// While awaiting a reply only the menu soft key is offered, and only in room states 1 and
		// 2.
		if (awaitingReply) {
			setButtons(null, null);
			if (roomState == 1 || roomState == 2) {
				leftItem = menuButton2;
				rightItem = null;
			}
		} else {
			if (gameState == 2) {
				if (spectator) {
					setButtons(confirmButton, exitButton);
				} else {
					setButtons(confirmButton, null);
				}
			} else {
				if (gameState == 1) {
					if (myTurn) {
						if (viewingMenu) {
							setButtons(confirmButton, backButton2);
						} else {
							setButtons(confirmButton, null);
						}

						if (roomState == 1 || roomState == 2) {
							leftItem = menuButton2;
							rightItem = null;
						}
					} else {
						setButtons(menuButton2, null);
					}
				}
			}
		}
	}

	/**
	 * Returns a new array one element longer, treating null as empty. Example: {3, 5} plus 7 gives
	 * {3, 5, 7}.
	 */
	public static byte[] appendByte(byte[] arr, byte v) {
		int length = 0;
		if (arr != null) {
			length = arr.length;
		}

		byte[] result = new byte[length + 1];
		if (length > 0) {
			System.arraycopy(arr, 0, result, 0, length);
		}

		result[length] = v;
		return result;
	}

	/**
	 * Concatenates two row arrays into new rows, copying the first width columns of each; a null
	 * first array counts as empty.
	 */
	private int[][] appendRows(int[][] arr1, int[][] arr2, int width) {
		if (arr1 == null) {
			arr1 = new int[0][width];
		}

		if (arr2 == null) {
			return arr1;
		}

		int[][] result = new int[arr1.length + arr2.length][width];
		int row = 0;
		for (int k = 0; k < arr1.length; ++k) {
			for (int col = 0; col < width; ++col) {
				result[row][col] = arr1[k][col];
			}

			++row;
		}

		for (int k = 0; k < arr2.length; ++k) {
			for (int col = 0; col < width; ++col) {
				result[row][col] = arr2[k][col];
			}

			++row;
		}

		return result;
	}

	public void sendAction(int action, int amount) {
		// Packet: three header bytes, turnTime, the local player id, one action byte, then the
		// amount.
		ByteWriter writer = new ByteWriter(12);
		writer.writeBytes(new byte[] { 25, 1, 2 });
		writer.writeInt(this.turnTime);
		writer.writeInt(this.playerIds[0]);
		writer.writeByte(action);
		writer.writeInt(amount);
		PacketHandler.sendPacket(writer.toByteArray());
	}

	/** GameRoom hands every server message to handleMessage; this room reads the type-0 replies in onMessage first. */
	public boolean handleMessage(int type, ByteReader reader) {
		if (type == 0) {
			return onMessage(type, reader);
		}
		return super.handleMessage(type, reader);
	}

	@Override
	public boolean onMessage(int type, ByteReader reader) {
		switch (type) {
			case 0: {
				// Type-0 replies are re-read from the reader's mark: a 24-bit message id, 4
				// skipped bytes, a status byte and a text.
				reader.resetToMark();
				int messageType = reader.readUInt24();
				reader.skip(4);
				int status = reader.readUnsignedByte();
				String text = reader.readString();
				switch (messageType) {
					case 1638657:
					case 1638659: {
						// For these ids the text is shown and consumed only when status is 0 and
						// the room matches; otherwise the inherited handler deals with it.
						if (status == 0 && roomType == 3 && roomId == 1009) {
							if (text != null && text.length() > 0) {
								DialogPanel.showMessage(text);
							}
							return true;
						}
						return super.handleMessage(type, reader);
					}

					default: {
						return super.handleMessage(type, reader);
					}

				}
			}
			default:
				break;
		}
		// Every non-zero type goes to the room's own dispatcher.
		return onPurchaseResult(type, reader);
	}

	public boolean onPurchaseResult(int type, ByteReader reader) {
		// Dispatches on the registered message ids: room snapshot, one player's action (ignored
		// unless busy), and round result.
		if (type == 1638657) {
			this.readRoomInfo(type, reader);
			return true;
		}
		if (type == 1638658) {
			if (!GameRoom.busy) {
				return true;
			}

			this.onPlayerAction(reader.readInt(), reader.readInt(), reader.readUnsignedByte(), reader.readInt());
			return true;
		}

		if (type == 1638659) {
			this.roomState = 0;
			this.onPurchaseResultRead(type, reader);
			return true;
		}

		return false;
	}

	/**
	 * Reads the round result. Each player record keeps only the id and card bytes, but every field
	 * must still be read to move the reader forward. Then the table limits are read, the other
	 * seats' cards are revealed through the same rotation as clearDialogs, and the result state is
	 * set.
	 */
	private void onPurchaseResultRead(int type, ByteReader reader) {
		if (!GameRoom.busy) {
			return;
		}
		int count = reader.readUnsignedByte();
		int[] ids = new int[count];
		this.cardData = new byte[count][];
		for (int k = 0; k < count; ++k) {
			ids[k] = reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readShort();
			this.cardData[k] = reader.readLengthPrefixedBytes();
			reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readString();
		}

		reader.readInt();
		reader.readInt();
		reader.readString();
		reader.readShort();
		this.baseBet = reader.readInt();
		this.raiseLimit = reader.readInt();
		reader.readUnsignedByte();
		reader.readString();
		this.countdownActive = false;
		int start = UiUtil.indexOfInt(this.playerIds[0], ids);
		this.tableImage = null;
		if (this.seatCards != null) {
			for (int seat = 0; seat < count; ++seat) {
				// Seat 0 keeps the hand it already shows.
				if (seat != 0) {
					this.seatCards[seat] = this.cardData[(start + seat) % count];
				}
			}
		}

		this.won = super.getScoreFor(this.playerIds[0]) == 1;
		this.gameState = 2;
		if (this.won) {
			AppController.logEvent("win.mid", 1);
		} else {
			AppController.logEvent("fail.mid", 1);
		}

		this.resetAfterRound();
	}

	/**
	 * Reads the room snapshot in fixed wire order: per-player fields, then table values, then one
	 * trailing byte per player. A read exception leaves that entry at its default 0. Ends by
	 * rebuilding the table and showing this screen.
	 */
	private void readRoomInfo(int type, ByteReader reader) {
		this.playerCount2 = reader.readUnsignedByte();
		this.playerIds2 = new int[this.playerCount2];
		this.playerNames2 = new String[this.playerCount2];
		this.playerScores = new int[this.playerCount2];
		this.playerChips = new int[this.playerCount2];
		this.playerFlags = new int[this.playerCount2];
		this.playerStates = new int[this.playerCount2];
		this.playerTitles = new int[this.playerCount2];
		this.playerRanks = new int[this.playerCount2];
		this.playerLevels = new int[this.playerCount2];
		this.playerBadges = new int[this.playerCount2];
		this.playerNotes = new String[this.playerCount2];
		this.playerIcons = new int[this.playerCount2];
		this.playerCards = new byte[this.playerCount2][];
		this.playerBets = new int[this.playerCount2];
		this.playerActions = new int[this.playerCount2];
		this.dealerOrder = new int[this.playerCount2];
		this.playerFolds = new int[this.playerCount2];
		this.playerTurns = new int[this.playerCount2];
		int i = 0;
		while (i < this.playerCount2) {
			this.playerIds2[i] = reader.readInt();
			this.playerNames2[i] = reader.readString();
			this.playerScores[i] = reader.readUnsignedByte();
			this.playerChips[i] = reader.readInt();
			this.playerFlags[i] = reader.readShort();
			this.playerStates[i] = reader.readUnsignedByte();

			this.playerTitles[i] = reader.readInt();
			this.playerRanks[i] = reader.readInt();
			this.playerLevels[i] = reader.readInt();
			this.playerBadges[i] = reader.readInt();
			this.playerNotes[i] = reader.readString();
			this.playerIcons[i] = reader.readShort();
			this.playerCards[i] = reader.readLengthPrefixedBytes();
			this.playerBets[i] = reader.readInt();
			this.playerActions[i] = reader.readInt();
			this.dealerOrder[i] = reader.readInt();
			this.playerFolds[i] = reader.readInt();
			++i;
		}
		this.roundNo = reader.readInt();
		this.dealerId = reader.readInt();
		this.dealSpeed = reader.readShort();
		this.handCount = reader.readInt();
		this.maxPot = reader.readInt();
		this.activePlayer = reader.readInt();
		this.limitBase = reader.readInt();
		i = 0;
		while (i < this.playerCount2) {
			// the trailing per-player bytes may be missing
			try {
				this.playerTurns[i] = reader.readUnsignedByte();
			} catch (Exception e) {

			}
			++i;
		}

		this.clearDialogs();
		AppController.setScreen(this);
	}

	@Override
	public ScoreScreen wrapPanel(ScoreScreen panel) {
		super.wrapPanel(panel);
		// One score row per seat, plus a footer with the base bet, raise limit and total limit.
		for (int seat = 0; seat < this.playerCount; ++seat) {
			panel.addItem(panel.buildRow(seat, (Widget) null));
		}

		panel.setFooterPanel(buildBetInfo(panel, this.baseBet, this.menuCount, this.raiseLimit));
		return panel;
	}

	private ImageFont bottomBetLabelValue() {
		// The label font image loads on first use and is reused after that.
		if (bottomBetLabel == null) {
			Image image = loadImages(new int[] { 11 })[0];
			bottomBetLabel = new ImageFont(image, "底注總加額上限");
		}
		return bottomBetLabel;
	}

	private Widget buildBetInfo(ScoreScreen panel, int base, int raise, int total) {
		// The first two rows take half the list width each and the third takes the full width;
		// RowLayout arranges them.
		int half = panel.getListWidth() / 2;
		Widget info = new Widget();
		info.setSize(panel.getListWidth(), height);
		info.addChild(this.buildScoreRow(panel, this.bottomBetLabelValue(), "底注", new StringBuffer().append(base).append("").toString(), half));
		info.addChild(this.buildScoreRow(panel, this.bottomBetLabelValue(), "加注上限", new StringBuffer().append(raise).append("").toString(), half));
		info.addChild(this.buildScoreRow(panel, this.bottomBetLabelValue(), "總額上限", new StringBuffer().append(total).append("").toString(), panel.getListWidth()));
		return RowLayout.arrange(info);
	}

	@Override
	public void onShow() {
		super.onShow();
	}
}
