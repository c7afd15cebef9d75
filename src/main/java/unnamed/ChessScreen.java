/*
 * Runs one two-player board game on a grid of 9 columns by 10 rows of piece codes. It draws the
 * board, pieces, cursor, clocks and player panels, and moves a selection cursor from key input. It
 * checks each attempted move locally with canMove and sends it to the server. It then applies the
 * moves, draw or resignation messages and results that arrive through handleServerPacket. The turn
 * moves from STATE_SELECT to STATE_MOVING while the player picks a piece and a target, then to
 * STATE_WAITING once the server echoes the move back, and back again after updateTimers has
 * animated the opponent's move. tick drives updateTimers, which counts down the per-second clocks,
 * steps the 500 ms move animation and fires queued events.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessScreen extends GameScreen {

	/**
	 * Turn states: 10 picks an own piece, 11 picks its destination, 20 waits for the opponent and
	 * 30 is game over. updateTimers runs the clocks only for states 10 through 20.
	 */
	private static final int STATE_SELECT = 10;
	private static final int STATE_MOVING = 11;
	private static final int STATE_WAITING = 20;
	private static final int STATE_GAMEOVER = 30;
	public int[] ownClockPos=new int[]{49, 142}, opponentClockPos = new int[]{147, 142};
	/**
	 * Screen pixel of grid square (0,0). Squares are 26 pixels apart, x grows to the right and
	 * grid row y grows upward, so row 9 is drawn at 265 - 9*26 = 31.
	 */
	private int[] BOARD_POS = new int[]{16, 265};
	private int[] NO_POS = {};
	/**
	 * True when this player moves first. Server coordinates are then mirrored (x to 8 - x, y to 9
	 * - y), and the two sides swap rows in the piece sheet.
	 */
	private boolean flipBoard = false;
	/**
	 * Seconds allowed per step; startGame replaces it with stepTime.
	 */
	private int moveTimeLimit=0x00B4;
	/**
	 * Index 0 is the total seconds left and index 1 the step seconds left. Index 1 is -1 while it
	 * is not that side's turn, and drawPlayerPanels then shows no step countdown for it.
	 */
	private int[] ownClock = new int[]{0, -1}, opponentClock = new int[]{0, -1};
	/**
	 * lastPos and lastPos2 hold the source and destination of the opponent's last move. redGeneral
	 * and blackGeneral track the bottom-side and top-side general squares, used for the
	 * facing-generals test and the check mark.
	 */
	private int[] pendingPos = {0, 0}, selectedPos = {-1, -1}, movePos = {-1, -1}, lastPos = {-1, -1}, lastPos2 = {-1, -1}, redGeneral = {4, 0}, blackGeneral = {4, 9};
	/**
	 * animTicks is -1 when idle; otherwise it counts down from 8 to 0, one step per 500 ms, while
	 * the opponent's move is shown.
	 */
	private int state = 0, animTicks = -1;
	/**
	 * -1 hides the check mark; 0 draws it on blackGeneral and 1 on redGeneral.
	 */
	private int showCheck;
	private int resultKind = 0;
	private int drawTimer, drawQuota;
	/**
	 * Indexed board[row][column]. The value 8 marks an empty square, values below 8 are the
	 * player's own pieces and values above 8 are the opponent's.
	 */
	private int[][] board = new int[10][9];
	private Image imgPieces, imgCursor, imgCheck, imgClockBg, imgClockFg;
	/**
	 * Row 0 holds the width and height of one piece frame, row 1 those of one cursor frame.
	 */
	private int[][] indexTable = new int[2][2];
	private Image boardImage,endImage;
	public int[][] moveScratch = new int[2][2];
	public int[][] prevBoard = new int[2][2];
	public Command2[] menuButtons = new Command2[]{new Command2(null, ""), new Command2(null, ""), new Command2(null, ""), new Command2(null, "")};
	private final Command2 askDrawButton,resignButton,offerDrawButton,declineDrawButton,acceptDrawButton,cancelDrawButton;
	private boolean gamePaused =false;
	private int moveCount = 0;
	private Icon ownDigits,clockDigits;
	/**
	 * Number of draw requests the player may still send; startGame resets it to 3.
	 */
	private int drawOffersLeft = 0x03;
	private Component[] playerPanels;
	public boolean awaitingReply;
	private Command2 replyField=new Command2("");
	public RichTextItem resignMenuItem=new RichTextItem("");
	public RichTextItem drawMenuItem=new RichTextItem("");
	public int[][] savedBoard;
	private int eventType;
	private int eventTick;
	/**
	 * -1 keeps tick from calling updateTimers. Otherwise it counts ticks and wraps to 0 after
	 * reaching tickLimit.
	 */
	private int gameTime = -1;
	private int tickLimit = 12000;
	/**
	 * Event set by message handlers; the next updateTimers call turns it into eventType and
	 * eventTick.
	 */
	private byte queuedEvent = 0;
	private boolean turnStarted;
	private int step = 1;
	private long lastAnimMillis;
	private boolean timesUp=false;
	public long nowMillis;
	public int[] playerIds;
	public String[] playerNames;
	public int[] playerRanks;
	public int[] playerScores;
	public int[] playerFlags;
	public int[] playerTimes;
	public String[] playerTags;
	public int[] playerStakes;
	public int roomId;
	public int timeLimitTotal;
	public int totalTime;
	public int stepTime;
	public int firstPlayerId;
	public byte[] boardCodes;
	public int[] playerSeats;
	private int resultCode, resultReason;
	private int moveLimit = 0;
	private int[] pieceIds;
	private Image[] pieceImages;

	public ChessScreen() {
		askDrawButton = new Command2("");
		resignButton= new Command2("");
		offerDrawButton = new Command2("");
		declineDrawButton = new Command2("");
		acceptDrawButton = new Command2("");
		cancelDrawButton = new Command2("");
		GameScreen.loadPack("chess.pak");
	}

	/**
	 * The setup runs once per screen, because labels is non-null after the first call.
	 */
	public void enterGame() {
		if (labels != null)
			return;
		started=false;
		setState(2);
		labels = new String[]{""};
		setBoardStyle(0);
		addMenuItems(new int[]{606}, new String[]{StringTable.get(29)}, new int[]{1}, 5, 1, new int[]{0});
		loadImages();
	}

	/**
	 * Replay shows the default command and a result (resultKind above 1) shows two buttons. During
	 * play only the menu button is shown, and the focus is reset unless a menu reply is pending.
	 */
	public void updateButtons() {
		if (replay)
			setCommands(null, defaultCommand);
		else if (resultKind > 1)
			setCommands(menuButtons[0], menuButtons[1]);
		else if(state == STATE_SELECT || state == STATE_MOVING || state==STATE_WAITING){
			setCommands(menuButtons[2], null);
			if(!awaitingReply)
				focus=0;
		}else if (gamePaused)
			setCommands(menuButtons[0], null);
	}

	/**
	 * The assignments must follow the order of the loaded sheets: pieces, cursor, check mark,
	 * clock strip, clock face, then two digit fonts of 10 frames each. The piece sheet splits into
	 * 7 columns by 2 rows, and the cursor sheet into 4 frames side by side.
	 */
	public void loadImages() {
		Image[] imgs = loadSheets(new int[]{});
		int p = 0;
		imgPieces = imgs[p++];
		imgCursor = imgs[p++];
		imgCheck = imgs[p++];
		imgClockBg = imgs[p++];
		imgClockFg = imgs[p++];
		Image fnt = imgs[p++];
		ownDigits = new Icon();
		ownDigits.setImage(fnt, 10);
		fnt = imgs[p++];
		clockDigits = new Icon();
		clockDigits.setImage(fnt, 10);
		indexTable[0][0] = imgPieces.getWidth() / 7;
		indexTable[0][1] = imgPieces.getHeight() / 2;
		indexTable[1][0] = imgCursor.getWidth() / 4;
		indexTable[1][1] = imgCursor.getHeight();
	}

	/**
	 * Draws the lowest `digits` decimal digits right to left, zero-padded. For example, num 75
	 * with 2 digits puts frame 5 at x + width + gap and frame 7 at x; 175 with 2 digits would show
	 * 75.
	 */
	private void drawNumber(Graphics g, int num, int digits, int x, int y, int gap, Icon f) {
		if (f == null)
			return;
		int base = 10;
		for (int i = 0; i < digits; i++) {
			f.setFrame(num % base);
			f.setPosition(x + (digits - 1 - i) * (f.getWidth() + gap), y);
			f.paint(g);
			num /= base;
		}
	}

	/**
	 * Repaints the whole screen from black, then the board, the clock strip and the panels. Total
	 * clocks appear as minutes and seconds, except in replay.
	 */
	public void drawClocks(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.drawImage(boardImage, 0, 0, 20);
		// Anchor 36 is BOTTOM|LEFT, so the clock strip sits on the bottom edge of the screen.
		g.drawImage(imgClockBg, 0, screenHeight, 36);
		drawPlayerPanels(g);
		// Example: 185 seconds gives 03 and 05. The seconds are placed three digit widths right of
		// the minutes, which leaves one digit width between the two pairs.
		int min = ownClock[0] / 60, sec = ownClock[0] % 60;
		if (clockDigits != null && !replay) {
			drawNumber(g, min, 2, ownClockPos[0], ownClockPos[1], 0, clockDigits);
			drawNumber(g, sec, 2, ownClockPos[0] + clockDigits.getWidth() * 3, ownClockPos[1], 0, clockDigits);
			min = opponentClock[0] / 60;
			sec = opponentClock[0] % 60;
			drawNumber(g, min, 2, opponentClockPos[0],opponentClockPos[1], 0, clockDigits);
			drawNumber(g, sec, 2, opponentClockPos[0]+clockDigits.getWidth() * 3, opponentClockPos[1], 0, clockDigits);
		}
	}

	public void drawScreen(Graphics g) {
		if (hidden > 0)
			return;
		drawClocks(g);
		// gameTime is -1 until startTimer runs and again after the end image is dismissed, so no
		// pieces are drawn then.
		if (gameTime >= 0) {
			drawPieces(g);
			if (active && showCheck > -1) {
				// The mark appears while idle (-1) and from tick 5 on, once the animated move has
				// been applied, but not during ticks 8 to 6.
				if (animTicks <= 5) {
					int px = BOARD_POS[0] + (showCheck == 1 ? redGeneral[0] : blackGeneral[0]) * 26 - imgCheck.getWidth() / 2;
					int py = BOARD_POS[1] - (showCheck == 1 ? redGeneral[1] : blackGeneral[1]) * 26 - imgCheck.getHeight() / 2;
					g.drawImage(imgCheck, px, py, 20);
				}
			}
		}

		Image btm=endImage;
		// Anchor 0x03 is HCENTER|VCENTER, centring the end image near the middle of the board.
		if (gamePaused&&btm!=null)
			g.drawImage(btm, getScreenWidth() / 2,boardImage.getHeight()/ 2-10, 0x03);

	}

	/**
	 * Draws every non-empty square, then the cursors for the current state.
	 */
	public void drawPieces(Graphics g) {
		if (!active)
			return;
		for (int py = 0; py < 10; py++) {
			for (int px = 0; px < 9; px++) {
				int l = board[py][px];
				if (l == 8)
					continue;
				int x = BOARD_POS[0] + px * 26 - indexTable[0][0] / 2;
				int y = BOARD_POS[1] - py * 26 - indexTable[0][1] / 2;
				// Own codes 1 to 7 and opponent codes 11 to 17 each take one sheet row, and
				// flipBoard chooses which row each side gets. For example, own code 3 without flip
				// is frame 3 - 1 + 7 = 9.
				if (l < 8)
					Sprites.drawFrame(g, imgPieces, l - 1 + (flipBoard ? 0 : 7), x, y, indexTable[0][0], indexTable[0][1]);
				else if ((animTicks == 4 ||animTicks==2)&&lastPos[0]==px && lastPos[1] == py) {
					// the opponent's moving piece blinks while its move is animated
				} else
					Sprites.drawFrame(g, imgPieces, l - 11 +(!flipBoard ? 0 : 7), x, y, indexTable[0][0], indexTable[0][1]);
			}
		}
		// The selection cursor uses frame 0 on an own piece and frame 1 on any other square.
		if (state == STATE_SELECT || state == STATE_MOVING) {
			int x = BOARD_POS[0] + selectedPos[0] * 26 - indexTable[1][0] / 2;
			int y = BOARD_POS[1] - selectedPos[1] * 26 - indexTable[1][1] / 2;
			Sprites.drawFrame(g, imgCursor, board[selectedPos[1]][selectedPos[0]] < 8 ? 0 : 1, x, y, indexTable[1][0], indexTable[1][1]);
			// The destination cursor shows frame 2 for a move canMove accepts and 3 otherwise. It
			// is hidden while a check mark, an animation or a result is showing.
			if (state == STATE_MOVING&&showCheck<0&&animTicks==-1&&resultKind==0) {
				x = BOARD_POS[0] + movePos[0] * 26 - indexTable[1][0] / 2;
				y = BOARD_POS[1] - movePos[1] * 26 - indexTable[1][1] / 2;
				Sprites.drawFrame(g, imgCursor, canMove(board[selectedPos[1]][selectedPos[0]], selectedPos[0], selectedPos[1], movePos[0], movePos[1]) ? 2 : 3, x, y, indexTable[1][0], indexTable[1][1]);
			}
		} else if (state == STATE_WAITING) {
			// Highlights the opponent's move: tick 7 marks the source with frame 3, tick 6 marks
			// the destination with frame 2, and tick 5 marks the destination with frame 3. Frame 0
			// is overlaid on ticks 7 and 5.
			if (animTicks >= 0&&resultKind==0 && lastPos[0] > -1) {
				int i = -1;
				int x = 0;
				int y = 0;
				if (animTicks == 7) {
					i = 3;
					x = lastPos[0];
					y = lastPos[1];
				} else if (animTicks == 6) {
					i = 2;
					x = lastPos2[0];
					y = lastPos2[1];
				} else if (animTicks == 5) {
					i = 3;
					x = lastPos2[0];
					y = lastPos2[1];
				}
				if (i != -1) {
					int px = BOARD_POS[0] + x * 26 - indexTable[1][0] / 2;
					int py = BOARD_POS[1] - y * 26 - indexTable[1][1] / 2;
					Sprites.drawFrame(g, imgCursor, i, px, py, indexTable[1][0], indexTable[1][1]);
					if ((animTicks == 7) || (animTicks == 5)) {
						Sprites.drawFrame(g, imgCursor, 0, px, py, indexTable[1][0], indexTable[1][1]);
					}
				}
			}
		}
	}

	/**
	 * Seat 0 sits at x 79 and seat 1 at x 197, both centred vertically in the clock strip.
	 */
	public void drawPlayerPanels(Graphics g) {
		int py = screenHeight - imgClockBg.getHeight() + (imgClockBg.getHeight() - PlayerPanel.getPanelHeight()) / 2;
		for (int p = 0; p < seatCount; p++) {
			int x = 79;
			if (p == 1)
				x = 197;
			if (panelList[p] == null)
				panelList[p] = new PlayerPanel(seatNames[p], -1, seatScores[p]);
			panelList[p].setPosition(x, py);
			// Panels whose turnIndex is -1 are painted before the side component and the step
			// clock; the others are painted last, on top of both.
			if (panelList[p].turnIndex == -1)
				panelList[p].paint(g);
			if (playerPanels == null)
				playerPanels = new Component[seatCount];
			if (playerPanels[p] == null) {
				playerPanels[p] = super.makePanel(super.seatViews[p]);
			}
			if (playerPanels[p] != null) {
				int panelX = x - playerPanels[p].getWidth();
				playerPanels[p].setPosition(panelX, py);
				playerPanels[p].paint(g);
			}
			int cx = x + PlayerPanel.getPanelWidth() / 2;
			int cy = py + PlayerPanel.getPanelHeight() / 2;
			if (!replay) {
				// The step countdown is shown only on the panel of the side to move and only while
				// no animation is running, so its -1 value is never drawn.
				if ((state == STATE_SELECT||state==STATE_MOVING) && animTicks == -1 && p == 0) {
					g.drawImage(imgClockFg, cx, cy, 0x03);
					drawNumber(g, ownClock[1], 3,cx-ownDigits.getWidth()*3/2, cy-ownDigits.getHeight()/2, 0, ownDigits);
				} else if (state == STATE_WAITING && animTicks == -1&&p==1) {
					g.drawImage(imgClockFg, cx, cy, 0x03);
					drawNumber(g, opponentClock[1], 3,cx-ownDigits.getWidth()*3/2, cy-ownDigits.getHeight()/2, 0, ownDigits);
				}
			}
			if (panelList[p].turnIndex != -1)
				panelList[p].paint(g);
		}
	}

	/**
	 * Key 49 on an active, live game acts as the back command. Other keys are used only when no
	 * move is awaiting confirmation and this is not a replay.
	 */
	public boolean onKeyPressed(int param, int keyCode) {
		if (super.onKeyPressed(param, keyCode))
			return true;
		else if (param == 49 && active && !replay) {
			handleCommand(backCommand,this);
			return true;
		}
		if (!moveSent && !replay) {
			// Any key during animation ticks 0 to 4 (after the piece has already moved) skips the
			// rest and hands the turn over at once.
			if (state==STATE_WAITING) {
				if (animTicks > -1 && animTicks < 5) {
					animTicks = -1;
					switchTurn();
					turnStarted = true;
				}
			}
			if (state==STATE_SELECT||state==STATE_MOVING) {
				// Key codes 1 and 6 change the row and 2 and 5 change the column, wrapping at the
				// edges (row 9 to 0, column 0 to 8). The cursor moved is selectedPos in
				// STATE_SELECT and movePos in STATE_MOVING.
				if (keyCode == 1) {
					if (state==STATE_SELECT)
						selectedPos[1] = selectedPos[1] < 0x09 ? selectedPos[1] + 1 : 0;
					else
						movePos[1] = movePos[1] < 0x09 ? movePos[1] + 1 : 0;
				} else if (keyCode == 6) {
					if (state==STATE_SELECT)
						selectedPos[1] = selectedPos[1] > 0 ? selectedPos[1] - 1 : 0x09;
					else
						movePos[1] = movePos[1] > 0 ? movePos[1] - 1 : 0x09;
				} else if (keyCode == 2) {
					if (state==STATE_SELECT)
						selectedPos[0] = selectedPos[0] > 0 ? selectedPos[0] - 1 : 0x08;
					else
						movePos[0] = movePos[0] > 0 ? movePos[0] - 1 : 0x08;
				} else if (keyCode == 5) {
					if (state==STATE_SELECT)
						selectedPos[0] = selectedPos[0] < 0x08 ? selectedPos[0] + 1 : 0;
					else
						movePos[0] = movePos[0] < 0x08 ? movePos[0] + 1 : 0;
				} else if (keyCode == 8) {
					return handleBoardTap();
				}
			}
			return false;
		}
		// While a sent move awaits its echo, or in replay, other keys are consumed without effect.
		return true;
	}

	public boolean handleCommand(Object cmd, Component src) {
		// A menu event during live play drops the menu focus and the pending-reply flag before the
		// base class sees the command.
		if (src instanceof ActionMenu && state!=STATE_GAMEOVER&&active) {
			focus = 0;
			awaitingReply=false;
		}
		if (super.handleCommand(cmd, src))
			return true;
		if (!active||replay||cmd==null )
			return true;
		if (cmd == menuButtons[2]) {
			RichTextItem[] items={drawMenuItem,resignMenuItem,rulesText,helpText,statusText,footerText};
			focus = MainCanvas.MENU_FOCUS;
			ActionMenu menu = new ActionMenu(items, this);
			menu.setHeader(helpText,!isTouchDevice());
			menu.addItem(selectCommand,0);
			showMenu(menu);
			menu.addItem(backCommand,0);
			menu.setTitle("");
			awaitingReply = true;
			super.showOverlay(menu, 0);
		} else if (cmd.equals(askDrawButton)) {
			if (timesUp)
				return true;
			// Each request uses one of the three allowed offers; after that only a notice is
			// shown.
			if (drawOffersLeft > 0) {
				--drawOffersLeft;
				sendDrawAction(tableId, myIds[0], 0);
				Alert2.showToast("您的求和請求已發送。");
			} else {
				Alert2.showToast(StringTable.get(17));
			}
			return true;
		} else if (cmd.equals(resignButton)) {
			if (timesUp)
				return true;
			// Action 3 resigns; moveSent then blocks board input until a reply arrives.
			sendDrawAction(tableId, myIds[0], 3);
			moveSent = true;
		} else if (cmd.equals(offerDrawButton)) {
			Alert2 dlg = new Alert2("", this, null);
			dlg.setMessage("您確定與對方和棋嗎？");
			dlg.setButtons(acceptDrawButton, cancelDrawButton);
			dlg.setDefault(cancelDrawButton);
			dlg.show();
		} else if (cmd.equals(acceptDrawButton)) {
			sendDrawAction(tableId, myIds[0], 2);
		} else if (cmd == declineDrawButton || cmd==cancelDrawButton) {
			sendDrawAction(tableId, myIds[0], 1);
		} else if (cmd.equals(menuButtons[0])) {
			if (handleBoardTap())
				return true;
		} else if (cmd.equals(menuButtons[1])&&state==STATE_MOVING) {
			state = STATE_SELECT;
			movePos[0] = selectedPos[0];
			movePos[1] = selectedPos[1];
		} else if (cmd.equals(drawMenuItem)&&drawQuota>0) {
				Alert2 dlg = new Alert2("", this, null);
				dlg.setMessage("向對方求和？");
				dlg.setButtons(askDrawButton,replyField);
				dlg.show();
		} else if (cmd.equals(resignMenuItem)) {
				Alert2 dlg = new Alert2("", this, null);
				dlg.setMessage("向對方認輸？");
				dlg.setButtons(resignButton, replyField);
				dlg.show();
		}
		return false;
	}

	/**
	 * Returns true when the tap is consumed without further handling. A tap selects an own piece,
	 * confirms or changes a destination, or dismisses the end image.
	 */
	private boolean handleBoardTap() {
		if (moveSent)
			return true;
		if (state==STATE_SELECT && board[selectedPos[1]][selectedPos[0]] < 8) {
			movePos[0] = selectedPos[0];
			movePos[1] = selectedPos[1];
			state = STATE_MOVING;
		} else if (state == STATE_MOVING) {
			if (canMove(board[selectedPos[1]][selectedPos[0]], selectedPos[0], selectedPos[1], movePos[0], movePos[1])) {
				// With flipBoard set, local square (2,0) is sent as (6,9). The board is not
				// changed here; commitMove applies the move when the server echoes it to
				// applyMove.
				sendMove(tableId, myIds[0], !flipBoard ? selectedPos[0] : 8 - selectedPos[0], !flipBoard ? selectedPos[1] : 9 - selectedPos[1], !flipBoard ? movePos[0] : 8 - movePos[0], !flipBoard ? movePos[1] : 9 - movePos[1], ownClock[0]);
				moveSent = true;
			} else if (board[movePos[1]][movePos[0]] < 8) {
				if (movePos[0] == selectedPos[0] && movePos[1] == selectedPos[1]) {
					state = STATE_SELECT;
					movePos[0] = selectedPos[0];
					movePos[1] = selectedPos[1];
					return true;
				}
				selectedPos[0] = movePos[0];
				selectedPos[1] = movePos[1];
			}
		} else if (gamePaused) {
			// Dismissing the end image stops the timer (gameTime -1), so drawScreen stops drawing
			// pieces.
			gamePaused = false;
			endImage = null;
			clearSelection();
			gameTime = -1;
			return true;
		}
		return false;
	}

	/**
	 * Applies the player's own confirmed move: the code moves from selectedPos to movePos, 8 is
	 * left behind, and redGeneral follows if the general moved. The turn then passes to the
	 * opponent.
	 */
	private void commitMove() {
		App.playSound("play", 1);
		if (selectedPos[0] == redGeneral[0] && selectedPos[1] == redGeneral[1]) {
			redGeneral[0] = movePos[0];
			redGeneral[1] = movePos[1];
		}
		board[movePos[1]][movePos[0]] = board[selectedPos[1]][selectedPos[0]];
		board[selectedPos[1]][selectedPos[0]] = 0x08;
		selectedPos[0] = movePos[0];
		selectedPos[1] = movePos[1];
		state = STATE_WAITING;
		updateButtons();
		// Clears moveSent so that key input is accepted again once the turn comes back.
		moveSent = false;
	}

	public void startGame() {
		initPlayers(playerIds, playerNames, playerRanks, playerScores, playerFlags, playerTimes, playerStakes, playerSeats, timeLimitTotal, totalTime, true);
		animTicks = -1;
		drawOffersLeft = 0x03;
		moveSent = false;
		waitTicks = 0;
		endImage = null;
		timesUp=false;
		moveCount=0
		;
		awaitingReply = false;
		if (replay) {
			int i = 0;
			// In replay the side whose tag string is empty is drawn flipped.
			if (myIds[0] == playerIds[1])
				i=1;
			flipBoard=playerTags[i].equals("");
			if(flipBoard && playerIds[i % 2] == selfId)
				boardCodes=reverseBytes(boardCodes);
			int cells = board.length * board[0].length;
			// Codes are read nine per row and at most 90 are used. 0 becomes empty (8); otherwise
			// the two sides swap by 10 (3 becomes 13, 12 becomes 2), unless the reversed layout is
			// kept as is.
			for (int n = 0; n < boardCodes.length && n < cells; n++) {
				int x = n % 9, y = n / 9;
				if (boardCodes[n] == 0)
					board[y][x] = 8;
				else if(flipBoard&&playerIds[i%2]==selfId)
					board[y][x] = boardCodes[n];
				else
					board[y][x] = boardCodes[n] > 8 ? (boardCodes[n] - 10) : (boardCodes[n] + 10);
			}
			gamePaused = false;
		} else {
			// In live play the first mover gets the flipped view and starts in STATE_SELECT.
			flipBoard = firstPlayerId == myIds[0];
			savedBoard = new int[][]{};
			System.arraycopy(savedBoard, 0, board, 0, savedBoard.length);
			savedBoard = null;
		}
		moveTimeLimit = stepTime;

		if (!replay)

			App.showInfo(new StringBuffer().append("本局遊戲總限時").append(totalTime / 60).append("分鐘，每步限時").append(moveTimeLimit).append("秒，總時或者步時耗盡將直接判負。").toString());
		// Both totals start from totalTime. Only the side to move gets a step clock; the other's
		// is -1.
		ownClock[0] = totalTime;
		opponentClock[0] = totalTime;
		ownClock[1] = flipBoard ? moveTimeLimit : -1;
		opponentClock[1] = flipBoard ? -1 : moveTimeLimit;
		state = flipBoard ? STATE_SELECT : STATE_WAITING;
		showCheck = -1;
		animTicks = -1;
		resultKind = 0;
		drawQuota = 3;
		if (flipBoard)
			selectDefaultPiece();
		drawTimer = 0;
		drawQuota = 0x03;
		pendingPos[0] = 0;
		pendingPos[1] = 0;
		lastPos[0] = -1;
		lastPos[1] = -1;
		// Generals start at column 4 of rows 0 and 9, matching the canMove palace checks on rows 0
		// to 2.
		redGeneral[0] = 0x04;
		redGeneral[1] = 0;
		blackGeneral[0] = 0x04;
		blackGeneral[1] = 0x09;
		App.playSound("start", 1);
		Navigator.open(this);
	}
	/**
	 * Starts tick-driven updates: gameTime 0 enables updateTimers and drawing of the pieces.
	 */
	public void startTimer() {
		gameTime = 0;
		updateButtons();
		App.setScreen(this);
	}
	/**
	 * True for columns 0 to 8 and rows 0 to 9.
	 */
	private boolean onBoard(int x, int y) {
		return x >= 0 && x < board[0].length && y >= 0 && y < board.length;
	}
	/**
	 * Index n maps to length-1-n. For 90 cells, square (x,y) at index 9y+x lands at 9(9-y)+(8-x),
	 * i.e. both axes are mirrored.
	 */
	private byte[] reverseBytes(byte[] src) {
		byte[] temp=new byte[src.length];
		for(int i=0;i<src.length;i++)
			temp[i]=src[src.length-i-1];
		return temp;
	}
	public void applyMove(int param, int playerID, int fromX, int fromY, int toX, int toY, int remainingTime, int outcome) {
		// Outcome 1 drops the message. Off-grid coordinates are ignored as well, so the array
		// indexing below stays in range.
		if (outcome == 1)
			return;
		if (!onBoard(fromX, fromY) || !onBoard(toX, toY))
			return;
		if (showCheck > -1)
			showCheck = -1;
		if (playerID == myIds[0]) {
			// In replay a pending opponent animation is finished first: if it is still above tick
			// 5, the opponent's piece has not moved yet and is moved now.
			if (replay && animTicks > -1) {
				if (animTicks > 5)
					applyOpponentMove();
				animTicks = -1;
				state = STATE_WAITING;
				switchTurn();
			}
			if (!replay) {
				// The player's step clock is refilled, and the opponent's step becomes the smaller
				// of the move limit and their remaining total.
				ownClock[1] = moveTimeLimit;
				if (opponentClock[0] < moveTimeLimit)
					opponentClock[1] = opponentClock[0];
				else
					opponentClock[1] = moveTimeLimit;
				// Outcome 2 or higher shows the check mark on blackGeneral and queues event 1
				// (outcome 2) or event 2; outcome 3 also sets resultKind 1.
				if(outcome>=2){
					showCheck = 0;
					queuedEvent=(byte) (outcome==2?1:2);
					if(outcome==3){
						resultKind=1;
						Alert2.showAlert((String) null,"");
					}
				}
			} else {
				// Replay has no local selection, so the echoed coordinates, mirrored if needed,
				// fill selectedPos and movePos for commitMove.
				selectedPos[0] = !flipBoard ? fromX : 8 - fromX;
				selectedPos[1] = !flipBoard ? fromY : 9 - fromY;
				movePos[0] = !flipBoard ? toX : 8 - toX;
				movePos[1] = !flipBoard ? toY : 9 - toY;
				if(outcome>1){
					showCheck = 0;
				}
			}
			commitMove();
		} else {
			// An opponent move starts the 8-tick animation. The piece itself moves at tick 5 in
			// applyOpponentMove, and the clock is set from the reported remaining time.
			animTicks = 8;
			opponentClock[0] = remainingTime;
			lastPos[0] = !flipBoard ? fromX : 8 - fromX;
			lastPos[1] = !flipBoard ? fromY : 9 - fromY;
			lastPos2[0] = !flipBoard ? toX : 8 - toX;
			lastPos2[1] = !flipBoard ? toY : 9 - toY;
			if(outcome > 1)
				showCheck = 1;

		}
		updateButtons();
	}
	/**
	 * Message codes match sendDrawAction: 0 asks for a draw, 1 declines, 2 accepts, 3 resigns, and
	 * 4 and 5 are step and total timeouts.
	 */
	public void handleDrawReply(int param, int playerID, int msgType, String text) {
		if (param != tableId)
			return;
		if (gamePaused)
			return;
			// Messages from the opponent: a draw request opens an accept/decline dialog, and a
			// reply queues event 3 (declined) or 4 (accepted).
			if(playerID==myIds[1]){
				if (msgType == 0) {
					Alert2 dlg = new Alert2("", this, null);
					dlg.setMessage("對方求和，是否同意？");
					dlg.setButtons(offerDrawButton, declineDrawButton);
					dlg.setDefault(declineDrawButton);
					dlg.show();
				} else if (msgType == 1 || msgType == 2) {
					if(msgType!=2 && msgType==1){
						resultKind=1;
						Alert2.showAlert((String) null, "對方拒絕和棋");
					}
					queuedEvent = (byte) (msgType == 1 ? 3 : 4);
					moveSent = false;
				} else if (msgType >=3 && msgType <= 5) {
					// Resignation or opponent timeout blocks input. Code 4 or 5 zeroes the
					// opponent's step clock, and 5 also zeroes their total.
					moveSent = true;
					if (msgType >= 4)
						opponentClock[1] = 0;
					if (msgType == 5)
						opponentClock[0] = 0;
					App.setScreen(Navigator.mainScreen);
					queuedEvent = 4;
				}
				updateButtons();
			}else{
				// Messages under this player's own id matter only for timeouts 4 and 5, which zero
				// the player's own clocks.
				if (msgType < 4)
					return;
				resultKind=1;
				Alert2.showAlert((String) null,"");
				queuedEvent=4;
				if (msgType >= 4)
					ownClock[1] = 0;
				if (msgType == 5)
					ownClock[0] = 0;
			}
			App.setScreen(Navigator.mainScreen);

	}

	/**
	 * Freezes both step clocks, blocks further time-out reports through timesUp, and shows an end
	 * image. resultCode 4 shows only the image; otherwise resultReason 0 adds a notice with the
	 * move count, and a win or loss sound plays.
	 */
	public void endGame() {
		animTicks = 0x00;
		pendingPos[0] = 0;
		pendingPos[1] = 0;
		ownClock[1] = 0;
		opponentClock[1] = 0;
		timesUp = true;
		state = STATE_GAMEOVER;
		resultKind = 0;
		moveSent = false;
		moveCount = moveLimit;
		if(resultCode==0X04){
			gamePaused = true;
			endImage = loadSheets(new int[]{})[0];
		}else {
			if (resultReason==0x00) {
				Alert2.showAlert((String) null, new StringBuffer().append("為防止作弊，十步以內結束不計戰力和財富，本局共走棋").append(moveCount).append("").toString());
				gamePaused = true;
			} else if( resultReason==1){
			}
			if(super.getPlayerResult(myIds[0])==1) {
				endImage = loadSheets(new int[]{})[0];
				gamePaused = true;
				App.playSound("win", 1);
			}else {
				endImage=loadSheets(new int[]{})[0];
				gamePaused=true;
				App.playSound("fail", 1);
			}
		}
		refreshScene();
	}

	/**
	 * Keeps a valid selection. Otherwise it scans from row 9 down and left to right, and picks the
	 * first own piece.
	 */
	private void selectDefaultPiece() {
		if (selectedPos[0] == -1 || board[selectedPos[1]][selectedPos[0]] >= 8){
			for (int y = 0x09; y >= 0; y--)
				for (int x = 0; x < 0x09; x++)
					if (board[y][x] < 8) {
						selectedPos[0] = x;
						selectedPos[1] = y;
						return;
					}
		}
	}

	/**
	 * Checks a move of an own piece from (x1,y1) to (x2,y2) on the local board. It rejects landing
	 * on a piece of the same side, breaking a pin between facing generals, and shapes that break
	 * the per-code rules.
	 */
	private boolean canMove(int piece, int x1, int y1, int x2, int y2) {
		if (piece >0x08 && board[y2][x2] >0x08)
			return false;
		if (piece < 0x08 && board[y2][x2] < 0x08)
			return false;
		// When both generals share a column and exactly one piece stands between them, that piece
		// may not leave the column. Example: generals in column 4 with one piece at (4,3); moving
		// it to (5,3) is refused, while moving it to (4,5) passes this test.
		if (piece != 0x05 && redGeneral[0] == blackGeneral[0] && y1 < blackGeneral[1]) {
			int u = 0;
			int v = -1;
			int x = redGeneral[0];
			for (int y = redGeneral[1] + 1; y < blackGeneral[1]; y++) {
				if (board[y][x] != 0x08) {
					u++;
					v = y;
				}
				if (u > 1)
					break;
			}
			if (u == 1 && x1 == x && y1 == v) {
				if (x2 != redGeneral[0])
					return false;
			}
		} else if (piece == 0x05) {
			// A general may not stop in a column where only empty squares separate it from code
			// 0x0F above.
			for (int y = y2 + 1; y < 10; y++) {
				if (board[y][x2] == 0x08 || board[y][x2] == 0x0F) {
					if (board[y][x2] == 0x0F)
						return false;
				} else
					break;
			}
		}

		switch (piece) {
			// Codes 1 and 11 move any distance along a row or column, and every square between
			// must be empty.
			case 0x01:
			case 0x0B:
				if (x2 == x1 && y2 != y1) {
					if (y2 > y1) {
						for (int i = 1; i < y2 - y1; i = i + 1) {
							if (board[y1 + i][x1] != 0x08)
								return false;
						}
					} else {
						for (int i = 1; i < y1 - y2; i = i + 1) {
							if (board[y2 + i][x1] != 0x08)
								return false;
						}
					}
					break;
				} else if (x2 != x1 && y2 == y1) {
					if (x2 > x1) {
						for (int i = 1; i < x2 - x1; i = i + 1) {
							if (board[y1][x1 + i] != 0x08)
								return false;
						}
					} else {
						for (int i = 1; i < x1 - x2; i = i + 1) {
							if (board[y1][x2 + i] != 0x08)
								return false;
						}
					}
					break;
				}
				return false;
			// Each of the eight L-shaped targets is blocked by the square one step along its
			// longer leg. Example: from (1,0) to (2,2), square (1,1) must be empty.
			case 0x02:
			case 0X0C:
				if (x2 - x1 == 1 && -y2 + y1 == 2) {
					if (board[y1 - 1][x1] != 0x08)
						return false;
				} else if (x2 - x1 == 2 && -y2 + y1 == 1) {
					if (board[y1][x1 + 1] != 0x08)
						return false;
				} else if (x2 - x1 == 2 && y2 - y1 == 1) {
					if (board[y1][x1 + 1] != 0x08)
						return false;
				} else if (x2 - x1 == 1 && y2 - y1 == 2) {
					if (board[y1 + 1][x1] != 0x08)
						return false;
				} else if (-x2 + x1 == 1 && y2 - y1 == 2) {
					if (board[y1 + 1][x1] != 0x08)
						return false;
				} else if (-x2 + x1 == 2 && y2 - y1 == 1) {
					if (board[y1][x1 - 1] != 0x08)
						return false;
				} else if (-x2 + x1 == 2 && -y2 + y1 == 1) {
					if (board[y1][x1 - 1] != 0x08)
						return false;
				} else if (-x2 + x1 == 1 && -y2 + y1 == 2) {
					if (board[y1 - 1][x1] != 0x08)
						return false;
				} else {
					return false;
				}
				break;
			// Code 3 moves two squares diagonally, never beyond row 4, and needs the midpoint to
			// be empty.
			case 0x03:
				if (Math.abs(x2 - x1) == 2 && Math.abs(y2 - y1) == 2) {
					if (y2 > 4)
						return false;
					if (y2 > y1 && x2 > x1 && board[y1 + 1][x1 + 1] != 0x08)
						return false;
					if (y2 > y1 && x2 < x1 && board[y1 + 1][x1 - 1] != 0x08)
						return false;
					if (y2 < y1 && x2 > x1 && board[y1 - 1][x1 + 1] != 0x08)
						return false;
					if (y2 < y1 && x2 < x1 && board[y1 - 1][x1 - 1] != 0x08)
						return false;
				} else {
					return false;
				}
				break;
			// Code 4 moves one square diagonally within columns 3 to 5 and rows 0 to 2.
			case 0x04:
				if (Math.abs(x2 - x1) != 1)
					return false;
				if (Math.abs(y2 - y1) != 1)
					return false;
				if (x2 < 3 || x2 >= 6)
					return false;
				if (y2 > 2)
					return false;
				break;
			// Code 5 moves one square orthogonally within the same columns 3 to 5 and rows 0 to 2.
			case 0x05:
				if ((Math.abs(x2 - x1) != 1 || y2 != y1) && (Math.abs(y2 - y1) != 1 || x2 != x1))
					return false;
				if (x2 < 3 || x2 >= 6)
					return false;
				if (y2 > 2)
					return false;
				break;
			// Codes 6 and 16 move along a line like code 1. They either pass no piece and land on
			// an empty square, or jump exactly one piece and land on an occupied square.
			case 0x06:
			case 0x10:
				if (x2 == x1 && y2 != y1) {
					if (y2 > y1) {
						int k = 0;
						for (int i = 1; i < y2 - y1; i++) {
							if (board[y1 + i][x1] != 0x08)
								k++;
						}
						if (k != 0x01 && k > 0)
							return false;
						if (k == 0 && board[y2][x2] != 0x08)
							return false;
						if (k == 1 && board[y2][x2] == 0x08)
							return false;
					} else {
						int k = 0;
						for (int i = 1; i < y1 - y2; i++) {
							if (board[y2 + i][x1] != 0x08)
								k++;
						}
						if (k != 0x01 && k > 0)
							return false;
						if (k == 0 && board[y2][x2] != 0x08)
							return false;
						if (k == 1 && board[y2][x2] == 0x08)
							return false;
					}
					break;
				} else if (x2 != x1 && y2 == y1) {
					if (x2 > x1) {
						int k = 0;
						for (int i = 1; i < x2 - x1; i++) {
							if (board[y1][x1 + i] != 0x08)
								k++;
						}
						if (k > 1)
							return false;
						if (k == 0 && board[y2][x2] != 0x08)
							return false;
						if (k == 1 && board[y2][x2] == 0x08)
							return false;
					} else {
						int k = 0;
						for (int i = 1; i < x1 - x2; i++) {
							if (board[y1][x2 + i] != 0x08)
								k++;
						}
						if (k > 1)
							return false;
						if (k == 0 && board[y2][x2] != 0x08)
							return false;
						if (k == 1 && board[y2][x2] == 0x08)
							return false;
					}
					break;
				}
				return false;
			// Code 7 may step forward (row plus one) anywhere, and sideways only from row 5
			// upward.
			case 0x07:
				if (y2 - y1 == 1 && x2 == x1 && y2 <= 4)
					return true;
				if (x2 - x1 == 1 && y2 == y1 && y2 > 4)
					return true;
				if (-x2 + x1 == 1 && y2 == y1 && y2 > 4)
					return true;
				if (x2 == x1 && y2 - y1 == 1 && y2 > 4)
					return true;
				return false;
			// Codes without a case here are accepted after the shared checks.
			default:
				break;
		}
		return true;
	}

	/**
	 * Reloads the background only when the style changes or no image is loaded yet.
	 */
	public void setBoardStyle(int style) {
		if (style == currentStyle && boardImage != null)
			return;
		super.setBoardStyle(style);
		boardImage = null;
		boardImage = loadSheets(new int[]{0 + style})[0];
	}

	/**
	 * Runs updateTimers only while gameTime is non-negative, then advances gameTime, which wraps
	 * from tickLimit to 0.
	 */
	public void tick() {
		super.tick();
		if (gameTime >= 0) {
			updateTimers();
			gameTime = gameTime >= tickLimit ? 0 : gameTime + 1;
		}
	}
	/**
	 * Tracks wall time: the clocks count once per whole-second change. When a clock cannot count,
	 * a running animation steps every 500 ms instead. Afterwards queued events are scheduled and
	 * fired.
	 */
	public void updateTimers() {
		turnStarted = false;
		long timePassed = nowMillis/1000L;
		nowMillis=System.currentTimeMillis();
		// Comparing whole seconds before and after the update detects each new second, whatever
		// the tick rate.
		if (nowMillis/1000L != timePassed && state>=STATE_SELECT && state<=STATE_WAITING && animTicks==-1 && showCheck==-1 && !replay&&!gamePaused) {
			if((state>=STATE_SELECT&&state<STATE_WAITING)) {
				// On the player's turn both own clocks count down; when 120 seconds of total time
				// remain, a warning is shown.
				if(ownClock[0] > 0 && ownClock[1] > 0 && !moveSent) {
					ownClock[0]--;
					if(ownClock[0] == 120)
						App.showInfo("您的總時還剩2分鐘，超時將判負。");
					ownClock[1]--;
					turnStarted = true;
				}else {
					// An expired clock is reported once: action 5 if the total ran out, otherwise
					// 4. timesUp and moveSent stop repeats and input.
					if((ownClock[1] <= 0 || ownClock[0] <= 0)&&!timesUp) {
						sendDrawAction(tableId, myIds[0], ownClock[0] <= 0 ? 5 : 4);
						turnStarted =true;
						timesUp=true;
						moveSent=true;
					}
				}
			}else if (state==STATE_WAITING&&opponentClock[0] > 0&&opponentClock[1] > 0) {
				// The opponent's clocks count down locally until the next move message resets
				// them.
				opponentClock[0]--;
				opponentClock[1]--;
				turnStarted=true;
			}
		} else if (animTicks >= 0&&nowMillis-lastAnimMillis>=500L) {
			// Animation ticks 5 and 0 carry effects: 5 moves the opponent's piece and 0 hands the
			// turn back to the player.
			lastAnimMillis = nowMillis;
			animTicks--;
			if (state==STATE_WAITING&&animTicks == 5)
				applyOpponentMove();
			if (animTicks == 0)
				switchTurn();
			turnStarted = true;
		}
		// Counts down on odd ticks while resultKind is 2, then acts as if the first menu button
		// was pressed.
		if (drawTimer > 0&&resultKind==2) {
			if ((gameTime % 2) == 1)
				drawTimer--;
			if (drawTimer==0){
				handleCommand(menuButtons[0],null);
			}
		}
		if (pendingPos[0] <= 0 && pendingPos[1] > 0) {

		}
		// schedule the queued event a few ticks ahead, wrapping with the tick counter
		if (queuedEvent > 0) {
			// Example: at gameTime 11998 an event of type 2 gets tick 12004, which wraps to 4.
			if (queuedEvent == 1)
				eventTick = gameTime + 0x03;
			else if (queuedEvent >= 2 && queuedEvent <= 5)
				eventTick = gameTime + 0x06;
			eventType = queuedEvent;
			if (eventTick >= tickLimit)
				eventTick = eventTick - tickLimit;
		}
		if (queuedEvent > 0)
			queuedEvent = 0;
		if (eventTick >= 0 && eventTick == gameTime) {
			eventTick = -1;
			// Events 1 to 3 clear the check mark, 2 and 3 also clear resultKind, and 5 ends the
			// game; every fired event refreshes the buttons.
			if (eventType==1)
				showCheck = -1;
			else if (eventType == 0x02 || eventType == 0x03) {
				showCheck = -1;
				resultKind = 0;
			} else if (eventType == 0x05) {
				state = STATE_GAMEOVER;
				resultKind = 0;
			}
			turnStarted = true;
			eventType = 0;
			updateButtons();
		}
	}

	/**
	 * Swaps the side to move and sets the new mover's step clock to the smaller of the move limit
	 * and its remaining total. Leaving STATE_SELECT also moves the piece from selectedPos to
	 * movePos when both are set.
	 */
	private void switchTurn() {
		if (state==STATE_SELECT) {
			state = STATE_WAITING;
			ownClock[1] = -1;
			if (opponentClock[0] < moveTimeLimit) {
				opponentClock[1] = opponentClock[0];
			} else {
				opponentClock[1] = moveTimeLimit;
			}
			App.playSound("play", 1);
			if (movePos[0] != -1 && movePos[1] != -1 && selectedPos[0] != -1 && selectedPos[1] != -1) {
				board[movePos[1]][movePos[0]] = board[selectedPos[1]][selectedPos[0]];
				board[selectedPos[1]][selectedPos[0]] = 0x08;
				selectedPos[0] = movePos[0];
				selectedPos[1] = movePos[1];
			}
		} else if (state == STATE_WAITING) {
			state = STATE_SELECT;
			selectDefaultPiece();
			ownClock[1] = ownClock[0] > moveTimeLimit ? moveTimeLimit : ownClock[0];
			opponentClock[1] = -1;
		}
		showCheck = -1;
		updateButtons();
	}

	/**
	 * Moves the opponent's piece from lastPos to lastPos2 and updates blackGeneral if that general
	 * moved. lastPos then points at the destination, where drawPieces blinks the piece.
	 */
	private void applyOpponentMove() {
		if (lastPos[0] == blackGeneral[0] && lastPos[1] == blackGeneral[1]) {
			blackGeneral[0] = lastPos2[0];
			blackGeneral[1] = lastPos2[1];
		}
		App.playSound("play", 1);
		board[lastPos2[1]][lastPos2[0]] = board[lastPos[1]][lastPos[0]];
		board[lastPos[1]][lastPos[0]] = 0x08;
		lastPos[0] = lastPos2[0];
		lastPos[1] = lastPos2[1];
	}

	/**
	 * Sends the move with the table id and this player's id (myIds[0]). The coordinates must
	 * already be in server orientation.
	 */
	public void sendMove(int param, int playerID, int srcX, int srcY, int destX, int destY, int remainingTime) {
		ByteBuffer out = new ByteBuffer(0x11);
		out.writeBytes(new byte[]{});
		out.writeInt(param);
		out.writeInt(myIds[0]);
		out.writeShort(srcX);
		out.writeShort(srcY);
		out.writeShort(destX);
		out.writeShort(destY);
		out.writeByte(remainingTime);
		out.writeShort(0);
		MessageService.send(out.toBytes());
	}

	/**
	 * Sends an action code for this player: 0 ask draw, 1 decline, 2 accept, 3 resign, 4 step
	 * timeout, 5 total timeout.
	 */
	public void sendDrawAction(int param, int playerID, int i) {
		ByteBuffer out = new ByteBuffer(0xE);
		out.writeBytes(new byte[]{});
		out.writeInt(param);
		out.writeInt(myIds[0]);
		out.writeShort(i);
		out.writeBlock("".getBytes());
		MessageService.send(out.toBytes());
	}

	/**
	 * Reads a player count, then a fixed record per player, the room and time settings, the first
	 * mover, the board codes and one seat per player, and starts the game.
	 */
	private void readGameStart(int msgID, DataReader in) {
		int totalPlayers = in.readInt();
		playerIds = new int[totalPlayers];
		playerNames = new String[totalPlayers];
		playerRanks = new int[totalPlayers];
		playerScores = new int[totalPlayers];
		playerFlags = new int[totalPlayers];
		playerTimes = new int[totalPlayers];
		playerTags = new String[totalPlayers];
		playerStakes = new int[totalPlayers];
		playerSeats = new int[totalPlayers];
		for (int i = 0; i < totalPlayers; i++) {
			playerIds[i] = in.readShort();
			playerNames[i] = in.readString();
			playerRanks[i] = in.readShort();
			playerScores[i] = in.readUnsignedShort();
			playerFlags[i] = in.readInt();
			playerTimes[i] = in.readShort();
			in.skip(2);
			playerTags[i] = in.readString();
			in.readShort();
			playerStakes[i] = in.readByte();
		}
		roomId = in.readShort();
		timeLimitTotal = in.readShort();
		totalTime = in.readUnsignedShort();
		stepTime = in.readUnsignedShort();
		firstPlayerId = in.readShort();
		boardCodes = in.readBytes();
		for (int j = 0; j < totalPlayers; j++) {
			// Each seat read is guarded on its own; seats after a failed read keep 0.
			try {
				playerSeats[j] = in.readInt();
			} catch (Exception err) {
			}
		}
		startGame();
	}

	/**
	 * Returns true for the four game messages it handles and false for anything passed to the base
	 * class.
	 */
	public boolean handleServerPacket(int msgID, DataReader in) {
		switch (msgID) {
			case 590081:
				readGameStart(msgID, in);
				return true;
			case 590082:
				if (!active)
					return true;
				// Java evaluates arguments left to right, so the fields are read in parameter
				// order.
				applyMove(in.readShort(), in.readShort(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readUnsignedShort(), in.readInt());
				return true;
			case 590083:
				if (!active)
					return true;
				handleDrawReply(in.readShort(), in.readShort(), in.readInt(), in.readString());
				return true;
			case 590084:
				readGameResult(msgID, in);
				return true;
			default: {
				super.handleServerPacket(msgID, in);
				return false;
			}
		}
	}
	/**
	 * Skips the per-player and header fields, then keeps the result code, the reason, the move
	 * count and one value per player.
	 */
	private void readGameResult( int msgID, DataReader in){
		int total = in.readInt();
		int[] ids=new int[total];
		for (int i = 0; i < total; i++) {
			ids[i]=in.readShort();
			in.readShort();in.readShort();in.readByte();in.readShort();in.readShort();in.readShort();in.readShort();
			in.readString();
		}
		in.readShort();
		in.readShort();
		in.readString();
		resultCode=in.readInt();
		resultReason=in.readInt();
		moveLimit =in.readUnsignedShort();
		pieceIds=new int[total];
		// Each value is stored at the index that Sprites.lookupIndex gives for the player id. A
		// read failure leaves the remaining entries at 0.
		try {
			int i=0;
			while(i<total) {
				int v = Sprites.lookupIndex(ids[i], myIds);
				pieceIds[v] = in.readUnsignedShort();
				i++;
			}
		}catch(Exception err){

		}
		// On an inactive screen the results are stored but no end screen is shown.
		if(!active)
			return;
		endGame();
	}

	/**
	 * Adds one panel per seat. Seat 0 gets flipBoard and seat 1 its opposite, so the marker frame
	 * shows which side moved first.
	 */
	public Scene buildView(Scene base){
		super.buildView(base);
		boolean[] status=new boolean[]{flipBoard,!flipBoard};
		for(int i=0;i<seatCount;i++) {
			base.setPanel(base.addPanel(i, makePlayerPanel(base, pieceIds[i], status[i])));
		}
		return base;
	}
	/**
	 * Stacks the shadow, an avatar built from the stored value times 1000, a 10-pixel spacer and a
	 * two-frame marker (frame 0 for true) into one column of full width.
	 */
	private Component makePlayerPanel(Scene base, int player, boolean side){
		if(pieceImages ==null)
			pieceImages =loadSheets(new int[]{});
		Icon shadow =new Icon(pieceImages[0]);
		Icon mark = new Icon();
		mark.setImage(pieceImages[1], 0x02);
		mark.setFrame(side?0 : 1);
		Component col = new Component();
		col.addChild(shadow);
		col.addChild(base.iconPanel(Sprites.makeAvatar(player * 1000)));
		Component sp = new Component();
		sp.setSize(10, 1);
		col.addChild(sp);
		col.addChild(mark);
		col.setSize(base.getWidth(), screenHeight);
		return ViewBuilder.build(col);
	}




	public void onPause(){
		super.onPause();
	}

	public void onResume(){
		super.onResume();
	}

}
