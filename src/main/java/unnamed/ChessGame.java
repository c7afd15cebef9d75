/*
 * Runs one side of a networked Chinese-chess match on a MIDP canvas. It parses the server's start,
 * move, message and result packets, keeps a 10×9 board in the local player's orientation, and
 * draws the board, pieces, cursors, clocks and player avatars. Local input moves a source cursor
 * and then a target cursor, and confirmMove checks the move with isLegalMove and sends it. The
 * board changes only when the server echoes the move back through onMoveReceived. Opponent moves
 * are stored as pending and replayed by a half-second animation driven from openSettingDialog,
 * which also counts down both clocks and fires delayed effects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessGame extends GameRoom {
	
	/**
	 * loadImages fills slots 1, 2, 3, 4 and 6 with the piece sheet, the selection frames, the
	 * check mark, the bottom bar and the clock bubble; the other slots stay null.
	 */
	private Image[] _pieceImages=new Image[8];
	/**
	 * Row 0 is one frame of the piece sheet (width/7 by height/2) and row 1 is one frame of the
	 * selection sheet (width/4 by full height).
	 */
	private int[][] _pieceSizes=new int[2][2];
	public int[] clockPosA={49, 85+37+20};
	public int[] clockPosB={147, 85+37+20};
	/**
	 * Pixel pitch between grid points. Rows are drawn upward from boardOrigin, so row 9 sits
	 * 9×26=234 pixels above row 0.
	 */
	private int cellSize=26;
	private int[] boardOrigin={16, 265};
	/**
	 * X position of the avatar for seat 0 and for seat 1 in the bottom bar.
	 */
	private int[] infoPositions={46+30,107+47+43};
	private int[] pendingIndices={};
	private boolean playingRed=false;
	private int turnSeconds=180;
	/**
	 * Index 0 is the local total time left in seconds and index 1 the step time left; the step
	 * entry is -1 while the other side is to move. clockOpp uses the same layout for the opponent.
	 */
	private int[] clockMain={0, -1};
	private int[] clockOpp={0, -1};
	private int[] moveTimers={0, 0};
	/**
	 * Cursors for the piece to move and for its target, as column then row in local orientation;
	 * they stay -1 until openMenuDialog places the first cursor.
	 */
	private int[] selectedFrom={-1,-1};
	private int[] selectedTo={-1,-1};
	/**
	 * The opponent move waiting to be replayed. After applyPendingMove, pendingFrom follows the
	 * piece to its new square, so the blink frames in drawSeats hide the moved piece.
	 */
	private int[] pendingFrom={-1,-1};
	private int[] pendingTo={-1,-1};
	/**
	 * Tracks the square of the local general (piece 5), because openFriendDialog updates it on
	 * local moves. blackGeneral is updated by applyPendingMove and so tracks the opponent's
	 * general.
	 */
	private int[] redGeneral={4,0};
	private int[] blackGeneral={4,9};
	// 游戏状态（numeric state id）
	private int gameState=0; // 游戏状态
	/**
	 * -1 when idle. It is set to 8 when an opponent move arrives and lowered by one every 500 ms;
	 * the move is applied at 5 and the turn is handed back at 0.
	 */
	private int animStage=-1;
	/**
	 * -1 means no mark. 0 marks the opponent's general after a local checking move and 1 marks the
	 * local general after an opposing one; paintFill picks the square from this value.
	 */
	private int moveResult; // 将军提示
	/**
	 * Any non-zero value hides the target preview and the replay highlights. Values above 1 put
	 * action buttons 0 and 1 on the bar and let countdown3 run.
	 */
	private int drawState=0;
	private int countdown3;
	private int drawOfferQuota;
	/**
	 * Indexed [row][column]. 8 is empty, 1 to 7 are the local player's pieces and 11 to 17 the
	 * opponent's, and row 0 is the local back rank, drawn at the bottom. Every rule check and draw
	 * relies on this split at 8.
	 */
	private int[][] board=new int[10][9];
	public int[] screenSize=new int[2];
	public Image background;
	public Image overlayImage;
	public int[][] boardFlags=new int[2][2];
	public int[][] boardCache=new int[2][2];
	/**
	 * Index 0 confirms a move or restarts after a round, index 1 returns to piece selection, and
	 * index 2 opens the menu; refreshButtons puts them on the command bar.
	 */
	public TextButton[] actionButtons2={new TextButton(null, ""), new TextButton(null, ""), new TextButton(null, ""), new TextButton(null, "")};
	private final TextButton btnOfferDraw=new TextButton("");
	private final TextButton btnResign=new TextButton("");
	private final TextButton btnConfirmDraw=new TextButton("");
	private final TextButton btnAgreeDraw=new TextButton("");
	private final TextButton btnGiveUp=new TextButton("");
	private final TextButton btnConfirmMove=new TextButton("");
	private boolean gameOver=false;
	private int moveCount=0;
	private AnimatedImage movesDigits;
	private AnimatedImage timeDigits;
	// 剩余求和次数
	private int undoLeft=3;
	private Widget[] cachedPanels;
	public boolean waitingReply;
	private TextButton inputField=new TextButton("");
	public RichTextLabel askDrawPanel=new RichTextLabel("");
	public RichTextLabel offerDrawPanel=new RichTextLabel("");
	public int[][] tmpBoard;
	/**
	 * pendingEffect is a one-shot request consumed on the next tick: it is copied here and
	 * scheduled as effectFrame, a future value of frameCounter.
	 */
	private int pendingEffectFrame;
	private int effectFrame;
	/**
	 * Stays -1 until onPrepared. After that, deactivate counts it up to frameLimit and wraps it to
	 * 0, and paintFill draws the board only while it is non-negative.
	 */
	private int frameCounter=-1;
	private int frameLimit=12000;
	private byte pendingEffect=0; // 效果状态
	private boolean dirty;
	@SuppressWarnings("unused")
	private int unusedLevel=1;
	private long lastTick;
	private boolean ended=false;
	public long nowMillis;
	public int[] playerIds3;
	public String[] playerNames3;
	public int[] playerFlags;
	public int[] playerTimes;
	public int[] playerScores;
	public int[] playerRanks;
	public String[] playerTokens;
	public int[] playerLevels;
	public int roomId2;
	public int startClock;
	public int totalClock;
	public int stepClock;
	public int firstPlayerId;
	public byte[] boardData;
	public int[] playerSeats;
	private int resultCode;
	private int resultDetail;
	private int moveLimit;
	/**
	 * Per-seat durations in seconds from the result packet, indexed like playerIds and shown by
	 * makePiecePanel.
	 */
	private int[] seatOrder;
	private Image[] pieceSprites;

	public ChessGame() {
		setAssetPrefix("chess.pak");
		// mended: the bar handed FIRE to its left key (the menu, set at each turn), so no piece could be chosen
		fireEnabled=false;
	}

	/** GameRoom.paintContent calls onBeforePaint() before each frame; the chess room's one-time setup is startLoading(). */
	public void onBeforePaint() {
		startLoading();
	}

	public void startLoading() {
		// menuItems doubles as a done-once flag, because onBeforePaint calls this method every
		// frame.
		if (menuItems!=null)
			return;
		setReady(false);
		// Two seats: the local player is seat 0 and the opponent is seat 1 wherever this class
		// indexes by seat.
		initSeats(2);
		menuItems=new String[]{""};
		setTab(0);
		setItemConfig(
			new int[]{0x25e},new String[]{PakReader.loadString(29)},
			new int[]{1},5,1,new int[]{0});
		loadImages();
	}

	/**
	 * Chooses the command-bar buttons by priority. Spectators get only the room label, drawState
	 * above 1 gets buttons 0 and 1, an active turn state gets the menu button, and a finished game
	 * gets the restart button. When no case matches, the bar is left as it was.
	 */
	public void refreshButtons() {
		if (spectator) {
			setButtons(null, gameLabel);
		} else if (drawState>1) {
			setButtons(actionButtons2[0], actionButtons2[1]);
		} else if (gameState==10||gameState==11||gameState==20) {
			setButtons(actionButtons2[2], null);
			// Setting the bar height to zero when no popup is pending makes drawBubble show the
			// player bar again.
			if (!waitingReply)
				barHeightValue=0;
		} else if (gameOver) {
			setButtons(actionButtons2[0], null);
		}
	}

	public void loadImages() {
		screenSize[0]=getWidth2();
		screenSize[1]=getHeight2();
		// Resources 1 to 7 arrive in this order and are unpacked in the same order below, so the
		// list and the assignments must change together.
		Image[] images = loadImages(new int[]{1,2,3,4,5,6,7});
		int idx = 0;
		_pieceImages[1] = images[idx++];
		_pieceImages[2] = images[idx++];
		_pieceImages[3] = images[idx++];
		_pieceImages[4] = images[idx++];
		_pieceImages[6] = images[idx++];
		Image movesImage = images[idx++];
		movesDigits = new AnimatedImage();
		movesDigits.setImageFrames(movesImage, 10);
		Image ticks = images[idx++];
		timeDigits = new AnimatedImage();
		timeDigits.setImageFrames(ticks, 10);
		// The piece sheet holds 14 frames of width/7 by height/2; drawSeats picks frames 0–6 or
		// 7–13 by colour.
		_pieceSizes[0][0]=_pieceImages[1].getWidth()/7;
		_pieceSizes[0][1]=_pieceImages[1].getHeight()/2;
		_pieceSizes[1][0]=_pieceImages[2].getWidth()/4;
		_pieceSizes[1][1]=_pieceImages[2].getHeight();
	}

	/**
	 * Draws the lowest `digits` decimal digits of n, zero-padded and filled from the right. For
	 * n=7 and digits=2, the first pass puts 7 at x+w+spacing and the second puts 0 at x. Higher
	 * digits are dropped, so 125 drawn with two digits shows 25.
	 */
	private void drawDigits(Graphics graphics, int n, int digits, int x, int y, int spacing, AnimatedImage src) {
		if (src==null)
			return;
		int v=n;
		int base=10;
		for (int i=0;i<digits;i++) {
			src.setFrameValue(v%base);
			src.setPosition(x+(digits-1-i)*(src.getWidth2()+spacing), y);
			src.paint(graphics);
			v/=base;
		}
	}

	/**
	 * Paints the background at the top-left (anchor TOP|LEFT) and fills any screen area below it
	 * with black. It then draws the player bar, with its bottom edge on height, only while no menu
	 * is open, followed by both clocks as minutes and seconds.
	 */
	public void drawBubble(Graphics graphics) {
		graphics.drawImage(background, 0,0,0x14);
		graphics.setColor(0);
		if (screenSize[1]-background.getHeight()>0)
			graphics.fillRect(0,background.getHeight(),screenSize[0],screenSize[1]-background.getHeight());
		if (barHeightValue==0) {
			if (_pieceImages[4]!=null)
				graphics.drawImage(_pieceImages[4],0,height,36);
			drawPlayers(graphics);
		}
		// Example: 185 seconds gives 03 and 05. The seconds pair starts three digit widths right
		// of the minutes, leaving one digit width between them.
		int min=clockMain[0]/60;
		int sec=clockMain[0]%60;
		if (timeDigits!=null&&!spectator) {
			drawDigits(graphics, min, 2, clockPosA[0], clockPosA[1], 0, timeDigits);
			drawDigits(graphics, sec, 2, clockPosA[0]+timeDigits.getWidth2()*3, clockPosA[1], 0, timeDigits);
			int oMin=clockOpp[0]/60;
			int oSec=clockOpp[0]%60;
			drawDigits(graphics, oMin, 2, clockPosB[0], clockPosB[1], 0, timeDigits);
			drawDigits(graphics, oSec, 2, clockPosB[0]+timeDigits.getWidth2()*3, clockPosB[1], 0, timeDigits);
		}
	}

	/**
	 * Draws nothing while countdown is positive. The board is drawn only after onPrepared has set
	 * frameCounter.
	 */
	public void paintFill(Graphics g) {
		if (countdown>0)
			return;
		drawBubble(g);
		if (frameCounter>=0) {
			// 画棋盘与棋子
			drawSeats(g);
			// 将军标记
			if (busy&&moveResult>-1&&animStage<=5) {
				// animStage<=5 keeps the mark hidden while an opponent move is still highlighted
				// before being applied. moveResult 1 centres the image on the local general and 0
				// on the opponent's.
				int x=boardOrigin[0]+(moveResult==1?redGeneral[0]:blackGeneral[0])*cellSize-_pieceImages[3].getWidth()/2;
				int y=boardOrigin[1]-(moveResult==1?redGeneral[1]:blackGeneral[1])*cellSize-_pieceImages[3].getHeight()/2;
				g.drawImage(_pieceImages[3],x,y,0x14);
			}
		}
		Image ov=this.overlayImage;
		// The result image from openHelpDialog is centred (anchor HCENTER|VCENTER) over the
		// background.
		if (gameOver&&ov!=null)
			g.drawImage(ov, screenSize[0]/2, background.getHeight()/2-10, 3);
	}

	/**
	 * Draws every non-empty cell, then either the local cursors or the highlight for the
	 * opponent's move.
	 */
	public void drawSeats(Graphics g) {
		if (!busy)
			return;
		for (int gy=0;gy<10;gy++)
		for (int gx=0;gx<9;gx++) {
			int ch=board[gy][gx];
			if (ch==8)
				continue;
			int px=boardOrigin[0]+gx*cellSize-_pieceSizes[0][0]/2;
			int py=boardOrigin[1]-gy*cellSize-_pieceSizes[0][1]/2;
			// Local pieces use frames 0–6 when playingRed and 7–13 otherwise, and opponent pieces
			// take the other half, so each colour keeps one half of the sheet.
			if (ch<8) {
				UiUtil.drawImageFrame(g,_pieceImages[1],ch-1+(playingRed?0:7),px,py,_pieceSizes[0][0],_pieceSizes[0][1]);
			}
			else if (!(animStage==4||animStage==2)||pendingFrom[0]!=gx||pendingFrom[1]!=gy) {
				// At stages 4 and 2, the opponent piece on pendingFrom (by then the moved piece's
				// new square) is skipped, so it blinks after the move is applied.
				UiUtil.drawImageFrame(g,_pieceImages[1],ch-11+(playingRed?7:0),px,py,_pieceSizes[0][0],_pieceSizes[0][1]);
			}
		}
		if (gameState==10||gameState==11) {
			// sx = selected x, sy = selected y
			int sx=boardOrigin[0]+selectedFrom[0]*cellSize-_pieceSizes[1][0]/2;
			int sy=boardOrigin[1]-selectedFrom[1]*cellSize-_pieceSizes[1][1]/2;
			// Uses frame 0 or 1 of the selection sheet, depending on whether the cell under the
			// source cursor holds a local piece.
			UiUtil.drawImageFrame(g,_pieceImages[2],board[selectedFrom[1]][selectedFrom[0]]<8?0:1,sx,sy,_pieceSizes[1][0],_pieceSizes[1][1]);
			// The target preview appears only with no check mark, no animation and no draw state.
			// It shows frame 2 for a legal target and frame 3 for an illegal one.
			if (gameState==11&&moveResult<0&&animStage==-1&&drawState==0) {
				int tx=boardOrigin[0]+selectedTo[0]*cellSize-_pieceSizes[1][0]/2;
				int ty=boardOrigin[1]-selectedTo[1]*cellSize-_pieceSizes[1][1]/2;
				// ok = legal move
				boolean ok=isLegalMove(board[selectedFrom[1]][selectedFrom[0]],selectedFrom[0],selectedFrom[1],selectedTo[0],selectedTo[1]);
				UiUtil.drawImageFrame(g,_pieceImages[2],ok?2:3,tx,ty,_pieceSizes[1][0],_pieceSizes[1][1]);
			}
		}
		else if (gameState==20&&animStage>=0&&drawState==0&&pendingFrom[0]>-1) {
			int sl=-1;
			int sx=0;
			int sy=0;
			// Stage 7 outlines the source, 6 the target, and 5 the target again once the move is
			// applied; stage 8 and stages below 5 draw nothing extra.
			if (animStage==7) {
				sl=3;
				sx=pendingFrom[0];
				sy=pendingFrom[1];
			}
			else if (animStage==6) {
				sl=2;
				sx=pendingTo[0];
				sy=pendingTo[1];
			}
			else if (animStage==5) {
				sl=3;
				sx=pendingTo[0];
				sy=pendingTo[1];
			}
			if (sl!=-1) {
				sx=boardOrigin[0]+sx*cellSize-_pieceSizes[1][0]/2;
				sy=boardOrigin[1]-sy*cellSize-_pieceSizes[1][1]/2;
				UiUtil.drawImageFrame(g,_pieceImages[2],sl,sx,sy,_pieceSizes[1][0],_pieceSizes[1][1]);
				if (animStage==7||animStage==5)
					UiUtil.drawImageFrame(g,_pieceImages[2],0,sx,sy,_pieceSizes[1][0],_pieceSizes[1][1]);
			}
		}
	}

	/**
	 * py centres the small avatar height inside the bar image, whose bottom sits at height.
	 */
	public void drawPlayers(Graphics g) {
		int py=0;
		if (_pieceImages[4]!=null)
			py=height-_pieceImages[4].getHeight()+(_pieceImages[4].getHeight()-CardView.getSmallHeight())/2;
		for (int seat=0;seat<playerCount;seat++) {
			if (avatarIds[seat]==0)
				continue;
			int px = infoPositions[seat];
			if (seatAvatars[seat]==null)
				seatAvatars[seat]=new CardView(avatarIds[seat],-1,seatColors[seat]);
			seatAvatars[seat].setPosition(px,py);
			// Avatars showing a tip (tipId not -1) are painted last so the tip lies over the clock
			// bubble; the others are painted first.
			if (seatAvatars[seat].tipId==-1)
				seatAvatars[seat].paint(g);
			if (cachedPanels==null)
				cachedPanels=new Widget[playerCount];
			if (cachedPanels[seat]==null)
				cachedPanels[seat]=super.getRankBadge(extraIds[seat]);
			if (cachedPanels[seat]!=null) {
				int rx=px-cachedPanels[seat].getWidth2();
				cachedPanels[seat].setPosition(rx,py);
				cachedPanels[seat].paint(g);
			}
			int cx=px+CardView.getSmallWidth()/2;
			int cy=py+CardView.getSmallHeight()/2;
			if (!spectator) {
				// The step-time bubble sits on the avatar whose turn it is: seat 0 during states
				// 10 and 11, seat 1 during 20, and neither while an animation runs.
				if ((gameState==10||gameState==11)&&animStage==-1&&seat==0) {
					g.drawImage(_pieceImages[6],cx,cy,3);
					drawDigits(g, clockMain[1], 3, cx-movesDigits.getWidth2()*3/2, cy-movesDigits.getHeight2()/2, 0, movesDigits);
				}
				else if (gameState==20&&animStage==-1&&seat==1) {
					g.drawImage(_pieceImages[6],cx,cy,3);
					drawDigits(g, clockOpp[1], 3, cx-movesDigits.getWidth2()*3/2, cy-movesDigits.getHeight2()/2, 0, movesDigits);
				}
			}
			if (seatAvatars[seat].tipId!=-1)
				seatAvatars[seat].paint(g);
		}
	}

	/**
	 * Receives keys after GameRoom has had them. Key '1' (KEY_NUM1, 0x31) sends the gift command
	 * during play, and while a reply is awaited, or for spectators, every key is swallowed.
	 */
	public boolean handleKey(int keyCode, int gameAction) { // 按键事件
		if (super.handleKey(keyCode, gameAction))
			return true;
		if (keyCode==0x31&&busy&&!spectator) {
			dispatchCommand(giftButton,this);
			return true;
		}
		else if (awaitingReply||spectator)
			return true;
		else {
			// A key press during stages 0 to 4 ends the replay at once. These stages come after
			// applyPendingMove at 5, so skipping never loses the opponent's move.
			if (gameState==20&&animStage>-1&&animStage<5) { // 跳过动画
				animStage=-1;
				switchTurn();
				dirty=true;
			}
			if (gameState==10||gameState==11) {
				// gameAction values are the MIDP Canvas UP, DOWN, LEFT, RIGHT and FIRE codes. Rows
				// count up the screen, so UP adds one row. All four directions wrap: row 9 up goes
				// to 0, and column 0 left goes to 8.
				if (gameAction==1) { // 上
					if (gameState==10)
						selectedFrom[1]=selectedFrom[1]<9?selectedFrom[1]+1:0;
					else
						selectedTo[1]=selectedTo[1]<9?selectedTo[1]+1:0;
				}
				else if (gameAction==6) { // 下
					if (gameState==10)
						selectedFrom[1]=selectedFrom[1]>0?selectedFrom[1]-1:9;
					else
						selectedTo[1]=selectedTo[1]>0?selectedTo[1]-1:9;
				}
				else if (gameAction==2) { // 左
					if (gameState==10)
						selectedFrom[0]=selectedFrom[0]>0?selectedFrom[0]-1:8;
					else
						selectedTo[0]=selectedTo[0]>0?selectedTo[0]-1:8;
				}
				else if (gameAction==5) { // 右
					if (gameState==10)
						selectedFrom[0]=selectedFrom[0]<8?selectedFrom[0]+1:0;
					else
						selectedTo[0]=selectedTo[0]<8?selectedTo[0]+1:0;
				}
				else if (gameAction==8) // 中央
					return confirmMove();
			}
			// Cursor moves return false, so the caller still treats the key as unhandled.
			return false;
		}
	}

	public boolean dispatchCommand(Object o, Widget source) {
		// A command from a popup during play, before the round ends, means the menu is closing.
		// The bar height and waitingReply are therefore reset before the command itself is
		// handled.
		if (source instanceof PopupMenu&&gameState!=30&&busy) { // 弹出菜单
			barHeightValue=0;
			waitingReply=false;
		}
		// After GameRoom, any command is consumed without effect when not playing, for spectators,
		// or when it is null.
		if (super.dispatchCommand(o, source))
			return true;
		else if (!busy||spectator||o==null)
			return true;
		else if (o==actionButtons2[2]) { // 菜单
			// Besides the draw and resign entries, the menu lists seat change, chat, exit and
			// settings, and the entries added below; waitingReply stays true until a popup command
			// arrives.
			RichTextLabel[] it={offerDrawPanel,askDrawPanel,changeSeatButton,chatButton,exitButton,settingsButton};
			barHeightValue=CommandBar.barHeight;
			PopupMenu m=new PopupMenu(it,this);
			m.setItemSelected(chatButton,!isChatBanned());
			m.addItem(menuButton,0);
			addItemMenu(m);
			m.addItem(giftButton,0);
			m.setButtonLabel(null, "");
			waitingReply=true;
			super.showPopup(m,0);
		}
		else {
			if (o.equals(btnOfferDraw)) { // 求和按钮
				if (ended)
					return true;
				// Each offer uses up one of undoLeft, which is reset to 3 at game start, and sends
				// flag 0. Once undoLeft reaches 0, only a notice is shown.
				if (undoLeft>0) {
					undoLeft--;
					sendResult(turnTime,playerIds[0],0);
					DialogPanel.showMessage("您的求和請求已發送。");
				} else
					DialogPanel.showMessage(PakReader.loadString(0x11));
				return true;
			}
			else if (o.equals(btnResign)) { // 认输
				if (ended)
					return true;
				// Resigning sends flag 3 and blocks further input until openHelpDialog clears
				// awaitingReply.
				sendResult(turnTime,playerIds[0],3);
				awaitingReply=true;
			}
			else if (o.equals(btnConfirmDraw)) {
				// Answers an opponent's draw offer in two steps: this dialog's first button sends
				// flag 2, and its second button, which is also the cancel result, sends flag 1.
				DialogPanel p = new DialogPanel("",this,null);
				p.createTextArea("您確定與對方和棋嗎？");
				p.setButtons(btnGiveUp,btnConfirmMove);
				p.setCancelResult(btnConfirmMove);
				p.attachToCurrent();
			}
			else if (o.equals(btnGiveUp)) // 确定
				sendResult(turnTime,playerIds[0],2);
			else if (o==btnAgreeDraw||o==btnConfirmMove)
				sendResult(turnTime,playerIds[0],1);
			else if (o.equals(actionButtons2[0])) {
				// Confirms the current selection or, after a round, restarts; see confirmMove.
				if (confirmMove())
					return true;
			}
			else if (o.equals(actionButtons2[1])&&gameState==11) { // 返回选子
				gameState=10;
				// The target goes back onto the source, so the next target choice starts from the
				// piece.
				selectedTo[0]=selectedFrom[0];
				selectedTo[1]=selectedFrom[1];
			}
			else if (o.equals(offerDrawPanel)&&drawOfferQuota>0) {
				// The draw dialog opens only while drawOfferQuota is positive, but the offer
				// itself is counted against undoLeft.
				DialogPanel p = new DialogPanel("",this,null);
				p.createTextArea("向對方求和？");
				p.setButtons(btnOfferDraw,inputField);
				p.attachToCurrent();
			}
			else if (o.equals(askDrawPanel)) {
				DialogPanel p = new DialogPanel("",this,null);
				p.createTextArea("向對方認輸？");
				p.setButtons(btnResign,inputField);
				p.attachToCurrent();
			}
		}
		return false;
	}

	/**
	 * Both FIRE and button 0 land here. In state 10 it accepts the source only if the cell holds a
	 * local piece and puts the target cursor on it. In state 11 it sends a legal move, reselects
	 * another local piece, or cancels when the target is the source. Returns true when the press
	 * is fully consumed.
	 */
	private boolean confirmMove() {
		if (awaitingReply)
			return true;
		if (gameState==10&&board[selectedFrom[1]][selectedFrom[0]]<8) {
			selectedTo[0]=selectedFrom[0];
			selectedTo[1]=selectedFrom[1];
			gameState=11;
		}
		else if (gameState==11) { // 已选中棋子
			if (isLegalMove(board[selectedFrom[1]][selectedFrom[0]],selectedFrom[0],selectedFrom[1],selectedTo[0],selectedTo[1])) {
				// The board is not changed here; openFriendDialog applies the move when the server
				// echoes it. Coordinates are mirrored for the red side, so (1,0) to (2,2) is sent
				// as (7,9) to (6,7).
				sendMoveRequest(turnTime,playerIds[0],
						!playingRed?selectedFrom[0]:8-selectedFrom[0],!playingRed?selectedFrom[1]:9-selectedFrom[1],
						!playingRed?selectedTo[0]:8-selectedTo[0],!playingRed?selectedTo[1]:9-selectedTo[1],clockMain[0]);
				awaitingReply=true;
			}
			else if (board[selectedTo[1]][selectedTo[0]]<8) {
				if (selectedTo[0]==selectedFrom[0]&&selectedTo[1]==selectedFrom[1]) { // 取消
					gameState=10;
					selectedTo[0]=selectedFrom[0];
					selectedTo[1]=selectedFrom[1];
					return true;
				}
				selectedFrom[0]=selectedTo[0];
				selectedFrom[1]=selectedTo[1];
			}
		}
		else if (gameOver) { // 重来按钮
			// After a round, clearing the result image and resetting frameCounter makes paintFill
			// stop drawing the board until the next onPrepared.
			gameOver=false;
			overlayImage=null;
			finishRound();
			frameCounter=-1;
			return true;
		}
		return false;
	}

	/**
	 * Applies a move made by the local side (or, for spectators, by side 0) from selectedFrom to
	 * selectedTo, overwrites any captured piece, and hands the turn to the opponent.
	 */
	private void openFriendDialog() { // 落子：把选中的棋子移到目标格
		AppController.logEvent("play",1);
		// Keeps the general tracker in step, since isLegalMove and the check mark read it.
		if (selectedFrom[0]==redGeneral[0]&&selectedFrom[1]==redGeneral[1]) {
			redGeneral[0]=selectedTo[0];
			redGeneral[1]=selectedTo[1];
		}
		board[selectedTo[1]][selectedTo[0]]=board[selectedFrom[1]][selectedFrom[0]];
		board[selectedFrom[1]][selectedFrom[0]]=8;
		// The source cursor follows the moved piece, so openMenuDialog keeps it there next turn if
		// the piece survives.
		selectedFrom[0]=selectedTo[0];
		selectedFrom[1]=selectedTo[1];
		gameState=20;
		refreshButtons();
		awaitingReply=false;
	}

	/**
	 * Starts a round from the fields filled by onPurchaseResult. It resets the round flags, builds
	 * the board, sets both clocks and picks the opening state.
	 */
	public void openItemShop() { // 开局
		onGameStart(playerIds3,playerNames3,playerFlags,playerTimes,playerScores,playerRanks,playerLevels,playerSeats,startClock,totalClock,true);
		animStage=-1;
		undoLeft=3;
		awaitingReply=false;
		roomState=0;
		overlayImage=null;
		ended=false;
		moveCount=0;
		waitingReply=false;
		if (spectator) {
			// Spectators take the board from boardData, nine bytes per row, where byte 0 means
			// empty. Unless the reversed layout applies, piece bytes are moved between the 1–7 and
			// 11–17 ranges (above 8 minus 10, otherwise plus 10).
			int side=0;
			if (playerIds[0]==playerIds3[1])
				side=1;
			playingRed=playerTokens[side].equals("HONG");
			// reverseBytes turns the bytes end to end, which mirrors both the rows and the columns
			// of a full board.
			if (playingRed&&playerIds3[side%2]==spectatorCount)
				boardData=reverseBytes(boardData);
			for (int k=0;k<boardData.length&&k<board.length*9;k++) {
				int col=k%9;
				int row=k/9;
				if (boardData[k]==0)
					board[row][col]=8;
				else
					if (playingRed&&playerIds3[side%2]==spectatorCount)
						board[row][col]=boardData[k];
					else
						board[row][col]=boardData[k]>8?boardData[k]-10:boardData[k]+10;
			}
			gameOver=false;
		}
		else {
			// The first mover plays red. Local pieces always start on row 0, so one layout serves
			// both colours and only the drawing frames and network coordinates differ.
			playingRed=firstPlayerId==playerIds[0];
			tmpBoard=new int[][]{{1,2,3,4,5,4,3,2,1},{8,8,8,8,8,8,8,8,8},{8,6,8,8,8,8,8,6,8},{7,8,7,8,7,8,7,8,7},{8,8,8,8,8,8,8,8,8},{8,8,8,8,8,8,8,8,8},{17,8,17,8,17,8,17,8,17},{8,16,8,8,8,8,8,16,8},{8,8,8,8,8,8,8,8,8},{11,12,13,14,15,14,13,12,11}};
			// arraycopy copies the ten row references of the new literal, so board gets fresh rows
			// each round.
			System.arraycopy(tmpBoard, 0, board, 0, tmpBoard.length);
			tmpBoard=null;
		}
		turnSeconds=stepClock;
		if (!spectator)
			AppController.openSimplePage(new StringBuffer().append("本局遊戲總限時").append(totalClock/60).append("分鐘，每步限時").append(turnSeconds).append("秒，總時或者步時耗盡將直接判負。").toString());
		clockMain[0]=totalClock;
		clockOpp[0]=totalClock;
		// Only the side to move starts with a running step clock; the other side shows -1.
		clockMain[1]=playingRed?turnSeconds:-1;
		clockOpp[1]=playingRed?-1:turnSeconds;
		gameState=playingRed?10:20;
		moveResult=-1;
		animStage=-1;
		drawState=0;
		drawOfferQuota=3;
		// Puts the source cursor on a local piece before the first move.
		if (playingRed)
			openMenuDialog();
		countdown3=0;
		drawOfferQuota=3;
		moveTimers[0]=0;
		moveTimers[1]=0;
		pendingFrom[0]=-1;
		pendingFrom[1]=-1;
		// Puts the trackers back on the home squares of both generals: column 4, rows 0 and 9.
		redGeneral[0]=4;
		redGeneral[1]=0;
		blackGeneral[0]=4;
		blackGeneral[1]=9;
		AppController.logEvent("start",1);
		ScreenHost.setScreen(this);
	}

	public void onPrepared() {
		// Enables board painting and the per-call tick in deactivate.
		frameCounter=0;
		refreshButtons();
		AppController.setScreen(this);
	}

	private boolean isOnBoard(int x, int y) {
		// The bounds come from the board array: columns 0–8 and rows 0–9.
		return x>=0&&x<board[0].length&&y>=0&&y<board.length;
	}

	private byte[] reverseBytes(byte[] b) {
		byte[] b2=new byte[b.length];
		for (int i=0;i<b.length;i++)
			b2[i]=b[b.length-i-1];
		return b2;
	}

	/**
	 * Handles a move echoed or relayed by the server. flag 1 is ignored, and flag 2 or more marks
	 * a check. For the local side's own move, flag 3 also sets drawState to 1 and shows a dialog.
	 */
	public void onMoveReceived(int gid, int playerId, int fx, int fy, int tx, int ty, int time, int flag) {
		if (flag==1)
			return;
		if (!isOnBoard(fx,fy)||!isOnBoard(tx,ty))
			return;
		// Any old check mark is dropped before the new move decides whether to show one.
		if (moveResult>-1)
			moveResult=-1;
		// A move by playerIds[0] is the local side's own move, now confirmed.
		if (playerId==playerIds[0]) {
			// A spectator may receive side 0's move while side 1's replay is still running. The
			// pending move is applied if stage 5 has not been reached yet, and the turn is flipped
			// so that openFriendDialog starts from a consistent state.
			if (spectator&&animStage>-1) {
				if (animStage>5)
					applyPendingMove();
				animStage=-1;
				gameState=20;
				switchTurn();
			}
			// A player applies its own selectedFrom and selectedTo, as left by confirmMove, rather
			// than the packet coordinates.
			if (!spectator) {
				clockMain[1]=turnSeconds;
				if (clockOpp[0]<turnSeconds)
					clockOpp[1]=clockOpp[0];
				else
					clockOpp[1]=turnSeconds;
				if (flag>=2) {
					moveResult=0;
					// pendingEffect 1 clears the mark three ticks later; 2 clears both the mark
					// and drawState six ticks later.
					pendingEffect=(byte)(flag==2?1:2);
					if (flag==3) {
						drawState=1;
						DialogPanel.show((String) null,"");
					}
				}
			}
			else {
				selectedFrom[0]=!playingRed?fx:8-fx;
				selectedFrom[1]=!playingRed?fy:9-fy;
				selectedTo[0]=!playingRed?tx:8-tx;
				selectedTo[1]=!playingRed?ty:9-ty;
				if (flag>1)
					moveResult=0;
			}
			openFriendDialog();
		}
		else {
			// Opponent moves only start the replay; the board changes at stage 5 in
			// openSettingDialog.
			animStage=8;
			clockOpp[0]=time;
			pendingFrom[0]=!playingRed?fx:8-fx;
			pendingFrom[1]=!playingRed?fy:9-fy;
			pendingTo[0]=!playingRed?tx:8-tx;
			pendingTo[1]=!playingRed?ty:9-ty;
			if (flag>1)
				moveResult=1;
		}
		refreshButtons();
	}

	/**
	 * Handles a result message for this table while the round is on. From the opponent, 0 is a
	 * draw offer, 1 or 2 a reply to ours, and 3 to 5 a resignation or timeout. From the local
	 * side, only the timeouts 4 and 5 are acted on.
	 */
	public void onChatReceived(int tableId,int sender,int msgType,String content) {
		if (tableId!=turnTime||gameOver)
			return;
		
		int playerId=sender;
		if (playerId==playerIds[1]) { // 对手
			if (msgType==0) {
				DialogPanel p = new DialogPanel("", this, null);
				p.createTextArea("對方求和，是否同意？");
				p.setButtons(btnConfirmDraw, btnAgreeDraw);
				p.setCancelResult((Object) btnAgreeDraw);
				p.attachToCurrent();
			}
			else if (msgType==1||msgType==2) {
				// Only 1 shows the refusal notice; a 2 only schedules its effect.
				if (msgType!=2&&msgType==1) { // 拒绝和棋
					drawState=1;
					DialogPanel.show((String) null,"對方拒絕和棋");
				}
				pendingEffect=(byte)(msgType==1?3:4);
				awaitingReply=false;
			}
			else if (msgType>=3&&msgType<=5) { // 对方认输或超时
				// Input stays blocked until openHelpDialog ends the round.
				awaitingReply=true;
				// 4 empties the opponent's step time and 5 also empties its total time, matching
				// the flags openSettingDialog sends on timeout.
				if (msgType>=4)
					clockOpp[1]=0;
				if (msgType==5)
					clockOpp[0]=0;
				AppController.setScreen(ScreenHost.canvas);
				pendingEffect=4;
			}
			refreshButtons();
		}
		else { // 我方
			if (msgType<4)
				return;
			drawState=1;
			DialogPanel.show((String) null,"");
			pendingEffect=4;
			if (msgType>=4) // 步时耗尽
				clockMain[1]=0;
			if (msgType==5) // 总时耗尽
				clockMain[0]=0;
		}
		AppController.setScreen(ScreenHost.canvas);
	}

	/**
	 * Ends the round from the values read by readRoomInfo. It stops the clocks and the animation,
	 * sets state 30 and picks a result image.
	 */
	public void openHelpDialog() {
		animStage=0;
		moveTimers[0]=0;
		moveTimers[1]=0;
		clockMain[1]=0;
		clockOpp[1]=0;
		ended=true;
		gameState=30;
		drawState=0;
		awaitingReply=false;
		moveCount=moveLimit;
		// resultCode 4 uses image 8 and skips the win/loss check. Otherwise, resultDetail 0 also
		// shows the move count, and getScoreFor decides between the win image 9 and the loss image
		// 10.
		if (resultCode==4) {
			gameOver=true;
			overlayImage=loadImages(new int[]{8})[0];
		}
		else {
			if (resultDetail==0) {
				DialogPanel.show(
					(String)null,
					new StringBuffer().append("為防止作弊，十步以內結束不計戰力和財富，本局共走棋").append(moveCount).append("").toString());
				gameOver=true;
			}
			else if (resultDetail==1) {
			}
			if (super.getScoreFor(playerIds[0])==1) {
				overlayImage=loadImages(new int[]{9})[0];
				gameOver=true;
				AppController.logEvent("win",1);
			}
			else {
				overlayImage=loadImages(new int[]{10})[0];
				gameOver=true;
				AppController.logEvent("fail",1);
			}
		}
		resetAfterRound();
	}

	/**
	 * Keeps the cursor if it is still on a local piece. Otherwise it scans rows 9 down to 0,
	 * columns left to right, and takes the first local piece. At the start, rows 9 to 4 hold no
	 * local piece, so the cursor lands on the soldier at column 0, row 3.
	 */
	private void openMenuDialog() { // 选中第一个己方棋子
		if (selectedFrom[0]!=-1&&board[selectedFrom[1]][selectedFrom[0]]<8)
			return;
		for (int gy=9;gy>=0;gy--) {
			for (int gx=0;gx<9;gx++)
			if (board[gy][gx]<8) {
				selectedFrom[0]=gx;
				selectedFrom[1]=gy;
				return;
			}
		}
	}

	/**
	 * Checks a move for the local side in local orientation, assuming both squares are on the
	 * board. The move must not land on a piece in the mover's own range and must not leave the
	 * generals facing each other, and it must then follow the rule for the piece type. Types
	 * outside the switch pass.
	 */
	private boolean isLegalMove(int pieceType, int fromX, int fromY, int toX, int toY) {
		if (pieceType>8&&board[toY][toX]>8)
			return false;
		if (pieceType<8&&board[toY][toX]<8)
			return false;
		if (pieceType!=5) { // 非帅：不能让将帅照面
			// When both generals share a column, the pieces between them are counted, stopping
			// once the count passes one. If the only blocker is the moving piece and it leaves the
			// column, the move is refused. Example: with generals in column 4 and one piece at
			// (4,3), moving it to (3,3) is refused and moving it to (4,4) is allowed.
			if (redGeneral[0]==blackGeneral[0]&&fromY<blackGeneral[1]) {
				int ct=0;
				int ly=-1;
				int x=redGeneral[0];
				for (int y=redGeneral[1]+1;y<blackGeneral[1];y++) {
					if (board[y][x]!=8) {
						ct++;
						ly=y;
					}
					if (ct>1)
						break;
				}
				if (ct==1&&fromX==x&&fromY==ly&&toX!=redGeneral[0])
					return false;
			}
		}
		else {
			// A general move is refused when the first piece straight up from the target is the
			// opponent's general (15).
			for (int y=toY+1;y<10;y++) {
				if (board[y][toX]==8||board[y][toX]==15) {
					if (board[y][toX]==15)
						return false;
				}
				else
					break;
			}
		}
		int i;
		switch (pieceType) {
		case 1:
		case 11:
			// Straight-line mover: same row or same column, with every square strictly between
			// empty.
			if (toX==fromX&&toY!=fromY) {
				if (toY>fromY) {
					for (i=1;i<toY-fromY;i++)
						if (board[fromY+i][fromX]!=8)
							return false;
				}
				else {
					for (i=1;i<fromY-toY;i++)
						if (board[toY+i][fromX]!=8)
							return false;
				}
			}
			else if (toX!=fromX&&toY==fromY) {
				if (toX>fromX) {
					for (i=1;i<toX-fromX;i++)
						if (board[fromY][fromX+i]!=8)
							return false;
				}
				else {
					for (i=1;i<fromX-toX;i++)
						if (board[fromY][toX+i]!=8)
							return false;
				}
			}
			else
				return false;
			break;
		case 2:
		// L-shaped mover: each of the eight jumps needs the orthogonal square next to the start,
		// on the long leg, to be empty. For example, (+1,-2) checks the square one row below.
		case 12:
			if ((toX-fromX==1&&-toY+fromY==2)&&board[fromY-1][fromX]==8)
				break;
			if ((toX-fromX==2&&-toY+fromY==1)&&board[fromY][fromX+1]==8)
				break;
			if ((toX-fromX==2&&toY-fromY==1)&&board[fromY][fromX+1]==8)
				break;
			if ((toX-fromX==1&&toY-fromY==2)&&board[fromY+1][fromX]==8)
				break;
			if ((-toX+fromX==1&&toY-fromY==2)&&board[fromY+1][fromX]==8)
				break;
			if ((-toX+fromX==2&&toY-fromY==1)&&board[fromY][fromX-1]==8)
				break;
			if ((-toX+fromX==2&&-toY+fromY==1)&&board[fromY][fromX-1]==8)
				break;
			if ((-toX+fromX==1&&-toY+fromY==2)&&board[fromY-1][fromX]==8)
				break;
			return false;
		// Two squares diagonally, never past row 4, with the diagonal square in between empty.
		case 3:
			if (!(Math.abs(toX-fromX)==2&&Math.abs(toY-fromY)==2)||toY>4)
				return false;
			if (toY>fromY&&toX>fromX&&board[fromY+1][fromX+1]!=8) // 塞象眼
				return false;
			else if (toY>fromY&&toX<fromX&&board[fromY+1][fromX-1]!=8)
				return false;
			else if (toY<fromY&&toX>fromX&&board[fromY-1][fromX+1]!=8)
				return false;
			else if (toY<fromY&&toX<fromX&&board[fromY-1][fromX-1]!=8)
				return false;
			break;
		case 6:
		// Screen mover: a straight slide over no piece must end on an empty square, and a jump
		// over exactly one piece must end on an occupied square, which the earlier same-side check
		// leaves as an enemy.
		case 16:
			int count;
			if (toX==fromX&&toY!=fromY) {
				if (toY>fromY) {
					count=0;
					for (i=1;i<toY-fromY;i++)
						if (board[fromY+i][fromX]!=8)
							count++;
					if (!(count==1||count<=0)) // 炮架多于一个
						return false;
					if (count==0&&board[toY][toX]!=8)
						return false;
					if (count==1&&board[toY][toX]==8)
						return false;
				}
				else {
					count=0;
					for (i=1;i<fromY-toY;i++)
						if (board[toY+i][fromX]!=8)
							count++;
					if (!(count==1||count<=0)) // 炮架多于一个
						return false;
					if (count==0&&board[toY][toX]!=8)
						return false;
					if (count==1&&board[toY][toX]==8)
						return false;
				}
			}
			else if (toX!=fromX&&toY==fromY) {
				if (toX>fromX) {
					count=0;
					for (i=1;i<toX-fromX;i++)
						if (board[fromY][fromX+i]!=8)
							count++;
					if (count>1)
						return false;
					if (count==0&&board[toY][toX]!=8)
						return false;
					if (count==1&&board[toY][toX]==8)
						return false;
				}
				else {
					count=0;
					for (i=1;i<fromX-toX;i++)
						if (board[fromY][toX+i]!=8)
							count++;
					if (count>1)
						return false;
					if (count==0&&board[toY][toX]!=8)
						return false;
					if (count==1&&board[toY][toX]==8)
						return false;
				}
			}
			else
				return false;
			break;
		case 7:
			// Up to row 4, only one step forward is allowed; from row 5 on, one step sideways is
			// also allowed. Example: from (x,4) a sideways step is refused, but (x,5) is accepted.
			if ((toY-fromY==1&&toX==fromX)&&toY<=4) {
				break;
			}
			else if ((toX-fromX==1&&toY==fromY)&&toY>4) {
				break;
			}
			else if ((-toX+fromX==1&&toY==fromY)&&toY>4) {
				break;
			}
			else if ((toX==fromX&&toY-fromY==1)&&toY>4) {
				break;
			}
			else {
				return false;
			}
		// One diagonal step inside columns 3–5 and rows 0–2.
		case 4:
			if (!(Math.abs(toX-fromX)==1&&Math.abs(toY-fromY)==1))
				return false;
			if (toX<3||toX>=6)
				return false;
			if (toY>2)
				return false;
			break;
		// One orthogonal step inside the same columns 3–5 and rows 0–2.
		case 5:
			if (!((Math.abs(toX-fromX)==1&&toY==fromY)||(Math.abs(toY-fromY)==1&&toX==fromX)))
				return false;
			if (toX<3||toX>=6)
				return false;
			if (toY>2)
				return false;
			break;
		}
		return true;
	}

	public void setTab(int tab) {
		// The background image index follows the tab; the reload is skipped when the tab is
		// unchanged and an image is already loaded.
		if (tab==tabIndex&&background!=null)
			return;
		super.setTab(tab);
		background=null;
		background=loadImages(new int[]{0+tab})[0];
	}

	public void deactivate() {
		// After GameRoom's handling, once the game is prepared, each call runs one tick of
		// openSettingDialog and advances frameCounter, wrapping at frameLimit.
		super.deactivate();
		if (frameCounter>=0) {
			openSettingDialog();
			frameCounter=frameCounter>=frameLimit?0:frameCounter+1;
		}
	}

	public void openSettingDialog() {
		// dirty is recomputed on every tick and set whenever something visible changed.
		dirty=false;
		long lastSecond=nowMillis/1000L;
		nowMillis=System.currentTimeMillis();
		// Clocks move once per change of the wall-clock second and only during a normal turn: no
		// animation, no check mark, not spectating and not over. Otherwise the tick may advance
		// the replay every 500 ms.
		if (nowMillis/1000L!=lastSecond&&gameState>=10&&gameState<=20&&animStage==-1&&moveResult==-1&&!spectator&&!gameOver) {
			if (gameState>=10&&gameState<20) {
				if (clockMain[0]>0&&clockMain[1]>0&&!awaitingReply) {
					clockMain[0]--;
					if (clockMain[0]==120)
						AppController.openSimplePage("您的總時還剩2分鐘，超時將判負。");
					clockMain[1]--;
					dirty=true;
				}
				else if ((clockMain[1]<=0||clockMain[0]<=0)&&!ended) { // 超时判负
					sendResult(turnTime,playerIds[0],clockMain[0]<=0?5:4);
					dirty=true;
					ended=true;
					awaitingReply=true;
				}
			}
			else if (gameState==20&&clockOpp[0]>0&&clockOpp[1]>0) {
				clockOpp[0]--;
				clockOpp[1]--;
				dirty=true;
			}
		}
		else if (animStage>=0&&nowMillis-lastTick>=500L) {
			lastTick=nowMillis;
			animStage--;
			// Stage 5 applies the opponent's move and stage 0 hands the turn back.
			if (gameState==20&&animStage==5)
				applyPendingMove();
			if (animStage==0) {
				switchTurn();
			}
			dirty=true;
		}
		// While drawState is 2, countdown3 drops on every odd frame, and at 0 the method presses
		// button 0 on the player's behalf.
		if (countdown3>0&&drawState==2) {
			if (frameCounter%2==1)
				countdown3--;
			if (countdown3==0)
				dispatchCommand(actionButtons2[0],null);
		}
		if (moveTimers[0]<=0&&moveTimers[1]>0) {
		
		}
		// Example: pendingEffect 2 at frameCounter 100 sets effectFrame to 106, and six ticks
		// later the branch below clears moveResult and drawState.
		if (pendingEffect>0) {
			if (pendingEffect==1)
				effectFrame=frameCounter+3;
			else if (pendingEffect>=2&&pendingEffect<=5)
				effectFrame=frameCounter+6;
			pendingEffectFrame=pendingEffect;
			if (effectFrame>=frameLimit)
				effectFrame=frameLimit-effectFrame;
		}
		if (pendingEffect>0)
			pendingEffect=0;
		if (effectFrame>=0&&effectFrame==frameCounter) {
			effectFrame=-1;
			if (pendingEffectFrame==1)
				moveResult=-1;
			else if (pendingEffectFrame==2||pendingEffectFrame==3) {
				moveResult=-1;
				drawState=0;
			}
			else if (pendingEffectFrame==5) {
				gameState=30;
				drawState=0;
			}
			dirty=true;
			pendingEffectFrame=0;
			refreshButtons();
		}
	}

	/**
	 * From state 10, hands the turn over: the local step clock stops, and the opponent's starts at
	 * turnSeconds or at its remaining total if that is lower. It also applies selectedFrom to
	 * selectedTo when all four coordinates are set. From 20, it returns to 10 with the local step
	 * clock capped the same way. In both cases the check mark is cleared.
	 */
	private void switchTurn() {
		if (gameState==10) { // 走棋后
			gameState=20;
			clockMain[1]=-1;
			if (clockOpp[0]<turnSeconds)
				clockOpp[1]=clockOpp[0];
			else 
				clockOpp[1]=turnSeconds;
			AppController.logEvent("play",1);
			if (selectedTo[0]==-1||selectedTo[1]==-1||selectedFrom[0]==-1||selectedFrom[1]==-1) ;
			else {
				board[selectedTo[1]][selectedTo[0]]=board[selectedFrom[1]][selectedFrom[0]];
				board[selectedFrom[1]][selectedFrom[0]]=8;
				selectedFrom[0]=selectedTo[0];
				selectedFrom[1]=selectedTo[1];
			}
		}
		else if (gameState==20) {
			gameState=10;
			openMenuDialog();
			clockMain[1]=clockMain[0]>turnSeconds?turnSeconds:clockMain[0];
			clockOpp[1]=-1;
		}
		moveResult=-1;
		refreshButtons();
	}

	private void applyPendingMove() {
		// Keeps the opponent general's tracker in step before the piece leaves its square.
		if (pendingFrom[0]==blackGeneral[0]&&pendingFrom[1]==blackGeneral[1]) {
			blackGeneral[0]=pendingTo[0];
			blackGeneral[1]=pendingTo[1];
		}
		AppController.logEvent("play",1);
		board[pendingTo[1]][pendingTo[0]]=board[pendingFrom[1]][pendingFrom[0]];
		board[pendingFrom[1]][pendingFrom[0]]=8;
		pendingFrom[0]=pendingTo[0];
		pendingFrom[1]=pendingTo[1];
	}

	/**
	 * The packet carries three header bytes, the table id, playerIds[0], four coordinate bytes in
	 * server orientation, the local total time left as a short, and a zero byte.
	 */
	public void sendMoveRequest(int tableId, int idx, int x1, int y1, int x2, int y2, int clock) {
		ByteWriter writer = new ByteWriter(17);
		writer.writeBytes(new byte[]{9, 1, 2});
		writer.writeInt(tableId);
		writer.writeInt(playerIds[0]);
		writer.writeByte(x1);
		writer.writeByte(y1);
		writer.writeByte(x2);
		writer.writeByte(y2);
		writer.writeShort(clock);
		writer.writeByte(0);
		PacketHandler.sendPacket(writer.toByteArray());
	}

	/**
	 * Sends a result flag followed by an empty length-prefixed text. The flags used here are 0 for
	 * a draw offer, 1 and 2 for replies to one (the peer shows a refusal only for 1), 3 for
	 * resigning, 4 for step time out and 5 for total time out.
	 */
	public void sendResult(int tableId, int idx, int flag) {
		ByteWriter writer = new ByteWriter(14);
		writer.writeBytes(new byte[]{9, 1, 3});
		writer.writeInt(tableId);
		writer.writeInt(playerIds[0]);
		writer.writeByte(flag);
		writer.writeLengthPrefixed("".getBytes());
		PacketHandler.sendPacket(writer.toByteArray());
	}

	/**
	 * Parses the round-start packet in wire order: a player count, one record per player, the room
	 * id, the start, total and step clocks, the first mover's id, the board bytes, and one seat
	 * byte per player.
	 */
	private void onPurchaseResult(int msgId, ByteReader reader) {
		int count = reader.readUnsignedByte();
		playerIds3 = new int[count];
		playerNames3 = new String[count];
		playerFlags = new int[count];
		playerTimes = new int[count];
		playerScores = new int[count];
		playerRanks = new int[count];
		playerTokens = new String[count];
		playerLevels = new int[count];
		playerSeats = new int[count];
		for (int i=0; i<count; i++) {
			playerIds3[i] = reader.readInt();
			playerNames3[i] = reader.readString();
			playerFlags[i] = reader.readInt();
			playerTimes[i] = reader.readUnsignedShort();
			playerScores[i] = reader.readUnsignedByte();
			playerRanks[i] = reader.readInt();
			reader.skip(2);
			playerTokens[i] = reader.readString();
			reader.readInt();
			playerLevels[i] = reader.readShort();
		}
		roomId2 = reader.readInt();
		startClock = reader.readInt();
		totalClock = reader.readUnsignedShort();
		stepClock = reader.readUnsignedShort();
		firstPlayerId = reader.readInt();
		boardData = reader.readLengthPrefixedBytes();
		for (int i=0; i<count; i++) {
			try {
				// A seat byte that cannot be read is left at 0 and the loop moves on to the next.
				playerSeats[i] = reader.readUnsignedByte();
			} catch (Exception exception) {}
		}
		// Every field above must be filled before openItemShop reads them.
		openItemShop();
	}

	/**
	 * Routes the four chess message ids. Move and message packets are consumed but ignored while
	 * the room is not busy, and other ids go to GameRoom.
	 */
	public boolean dispatchAction(int msgId, ByteReader reader) {
		switch (msgId) {
		case 590081:
			onPurchaseResult(msgId,reader);
			return true;
		case 590082:
			if (!busy) return true;
			onMoveReceived(reader.readInt(), reader.readInt(), reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedShort(), reader.readUnsignedByte());
			return true;
		case 590083:
			if (!busy) return true;
			onChatReceived(reader.readInt(), reader.readInt(), reader.readUnsignedByte(), reader.readString());
			return true;
		case 590084:
			readRoomInfo(msgId,reader);
			return true;
		}
		// mended: the room's answer was dropped (false), so AppController handed a handled packet on again
		return super.dispatchAction(msgId, reader);
	}

	private void readRoomInfo(int msgId, ByteReader reader) {
		// Parses the round result: player ids, result code, detail and move count, then one
		// duration per player stored at that player's index in playerIds. A read failure ends the
		// loop.
		int count = reader.readUnsignedByte();
		int[] ids=new int[count];
		for (int i=0; i<count; i++) {
			ids[i]=reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readShort();
			reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readString();
		}
		reader.readInt();
		reader.readInt();
		reader.readString();
		resultCode=reader.readUnsignedByte();
		resultDetail=reader.readUnsignedByte();
		moveLimit=reader.readUnsignedShort();
		seatOrder=new int[count];
		int i;
		for (i=0; i<count; i++) {
			try {
				int seat = i;
				seat = UiUtil.indexOfInt(ids[i],playerIds);
				seatOrder[seat]=reader.readUnsignedShort();
			} catch (Exception e) {
				i=count;
			}
		}
		// The data is stored even when not busy, but the round ends only during play.
		if (!busy)
			return;
		openHelpDialog();
	}

	public ScoreScreen wrapPanel(ScoreScreen screen) {
		// Adds one score row per player, each with a duration and a colour icon. Seat 0 is the
		// local side, so it gets playingRed and seat 1 gets the other colour.
		super.wrapPanel(screen);
		boolean[] sides = {playingRed,!playingRed};
		for (int i=0; i<playerCount; i++) {
			screen.addItem(
					screen.buildRow(
							i,
							makePiecePanel(screen,seatOrder[i],sides[i])));
		}
		return screen;
	}

	private Widget makePiecePanel(ScoreScreen screen, int seconds, boolean isRed) {
		// Sprites 11 and 12 are loaded once and reused. The side icon shows frame 0 for red and 1
		// for black, and seconds become milliseconds for formatDuration, so 95 becomes 95000.
		if (pieceSprites==null)
			pieceSprites=loadImages(new int[]{11,12});
		AnimatedImage icon=new AnimatedImage(pieceSprites[0]);
		AnimatedImage sideIcon=new AnimatedImage();
		sideIcon.setImageFrames(pieceSprites[1],2);
		sideIcon.setFrameValue(isRed?0:1);
		Widget panel = new Widget();
		panel.addChild(icon);
		panel.addChild(screen.createText(UiUtil.formatDuration(seconds*1000)));
		Widget spacer = new Widget();
		spacer.setSize(10,1);
		panel.addChild(spacer);
		panel.addChild(sideIcon);
		panel.setSize(screen.getListWidth(),height);
		return RowLayout.arrange(panel);
	}

	public void onShow() {
		super.onShow();
	}
}
