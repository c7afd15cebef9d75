/*
 * Runs the client side of a three- or four-seat card table; levelCap 41 selects the four-seat
 * layout with hands of up to 33 cards. handlePacket decodes server packets and hands them to
 * readGameInit/startRound, onBid (through onCallResult and onRobResult), onReveal, onPlay and
 * readResult, which update shared seat fields; the own seat answers through sendCall, sendRob,
 * sendShow, sendBid and sendPlay. Every server-ordered array is rotated by myServerIndex, so local
 * seat 0 is always the own seat. gameStage (1 deal, 2 bid, 3 play, 4 final hands, 5 result) steers
 * paintGame, update and handleKey, and bidPhase picks the step inside bidding. Cards are bytes
 * with the rank in the low nibble, and classify, canBeat and findHint turn ranks into a string of
 * steps that they match against fixed patterns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardGameCanvas extends GameRoom {

	/**
	 * Text that onItemUsed appends after the user's name for item 605; secondItemUsedText plays
	 * the same part for item 623.
	 */
	public String firstItemUsedText = "";
	/**
	 * Tip for item 605, the first entry in the item table that initRoom passes to setItemConfig.
	 */
	public String goldEyeTip = PakReader.loadString(28);
	public String secondItemUsedText = "";
	public String goldEyeDescription = "黄金眼道具，使用之后可看到斗地主底牌中的其中两张，使用该道具需要花费200蛙币，本次内有效！\n您确定使用吗？";

	// seat indexes, the own seat is always drawn at the bottom
	private int mySeat = 0;
	private int rightSeat = 1;
	private int leftSeat = 2;
	/**
	 * Assigned only by the four-seat layout. In three-seat rooms it keeps the default 0, the same
	 * index as mySeat, so reads of playedCards[topSeat] there see the own seat's entry.
	 */
	private int topSeat;

	/**
	 * Stage of the round: 1 dealing animation, 2 bidding, 3 playing, 4 final hands after
	 * readResult, 5 result list or leaving. paintGame, update, handleKey and updateButtons all
	 * branch on it.
	 */
	private volatile int gameStage;
	/**
	 * Step inside bidding: 1 first call, 2 the sendRob round, 3 the sendShow window, 4 and 5 the
	 * two sendCall rounds of levelCap 7 rooms. It is -1 once play starts, and confirmChoice picks
	 * the sender from it.
	 */
	private int bidPhase;
	/**
	 * Inset used by drawLeftPlay for the left seat's cards; rightEdge mirrors it from the right
	 * border.
	 */
	private int sideMargin = 10;

	private Image[] callButtonImages;
	private Image[] doubleButtonImages;
	private Image turnHighlight;
	private Image landlordBadge;
	private Image cardFaces;
	private Image suitImages;
	private Image rankImages;
	private Image cursorImage;
	private Image scoreButtons;
	private Image clockFrame;
	private Image clockBlink;
	private Image clockDigits;
	private Image countDigits;
	private Image clockBackground;

	/**
	 * Last cards shown for each seat. A single 0 byte marks a pass and an empty array means
	 * nothing yet. onPlay nulls the next actor's entry, so its old play vanishes when its turn
	 * begins.
	 */
	private byte[][] playedCards = (byte[][]) null;
	private int[] seatCounters = null;
	/**
	 * True once a seat has answered in the current bidding round. drawBidding then shows that
	 * seat's answer image, and the own prompt buttons only while the own entry is false.
	 */
	private boolean[] bidShown = null;
	private boolean[] bidFlags = null;
	/**
	 * Cards left per seat. startRound fills it from the dealt hands, takeBottomCards adds the
	 * bottom cards and onPlay subtracts each play; drawSeat prints it and isSpring tests it.
	 */
	private int[] cardCounts = null;
	/**
	 * Image index of each seat's last answer. For score bids it is the scoreButtons frame;
	 * otherwise it is the index into callButtonImages or doubleButtonImages that onBid chose.
	 */
	private int[] bidChoices = null;
	private int[] escapeCounts;

	/**
	 * True from resetGame and again when the own seat takes the bottom cards; onPlay clears it.
	 * While it is set any valid hand may be played, and on a timeout update plays the smallest
	 * card instead of passing.
	 */
	private boolean leading;
	/**
	 * Written by lastPlayRanks. When the standing play is the own one, canBeat accepts any valid
	 * hand.
	 */
	private boolean lastPlayIsMine;
	/**
	 * Result of the last canBeat check; updateButtons offers playButton only while it is true.
	 */
	private boolean canPlay;
	/**
	 * True while at least one card is raised; setSoftKeys then replaces the right key with
	 * resetButton.
	 */
	private boolean hasSelection;
	public volatile boolean myTurn;
	/**
	 * Gates the once-a-second countdown in update. startPause clears it, the end of the pause sets
	 * it again and readResult stops it.
	 */
	private boolean timerRunning;
	/**
	 * Whether this client follows the dealt hands. Spectators set it from dealMode in startRound,
	 * and takeBottomCards adds the bottom cards to the counts and the own hand only while it is
	 * true.
	 */
	private boolean dealVisible;
	/**
	 * When false, paintGame returns for spectators after the seats and names, so no cards are
	 * drawn.
	 */
	private boolean tableVisible;
	private boolean viewingCards;
	/**
	 * Set by loadBaseImages when GameRoom.mode is 2, or for levelCap 2 and 7, where simpleMode is
	 * set too. The non-simple case alone gets the dealing animation, chest effects and named
	 * sounds.
	 */
	private boolean landlordMode;
	private boolean simpleMode;
	/**
	 * True once onReveal got a shown hand, or restored from startShown; onReveal doubles
	 * currentStake when it sets it.
	 */
	private boolean cardsShown;
	/**
	 * Set when another seat plays a type ending in WANG. With it, setTimer puts countdown at -1,
	 * so update passes for the own seat on the next tick.
	 */
	private boolean cannotBeat;
	/**
	 * Set in onPlay when the own seat holds one card and the standing play is several cards or a
	 * single rank 15, which beatsRank never lets a single beat. Like cannotBeat, it makes setTimer
	 * force an immediate pass.
	 */
	private boolean lastCardAuto;
	/**
	 * A three-second hold that startPause begins after bidding resolves. update ends it and then
	 * moves to play or re-enables the timer.
	 */
	private boolean pausing;

	/**
	 * Top-left corner of each seat's avatar by local seat; almost every other drawing position is
	 * derived from it.
	 */
	private int[][] seatPositions;
	private int[][] badgeOffsets;

	/**
	 * User id, not seat, of the bidding winner, or -1 until known; UiUtil.indexOfInt(landlordId,
	 * playerIds) turns it into a seat.
	 */
	private int landlordId;
	/**
	 * Own hand, kept sorted descending by rank, so index 0 is the highest card and the last index
	 * the smallest. selected and cursor index into it.
	 */
	private byte[] myCards;
	private byte[][] leftHandRows;
	private byte[][] rightHandRows;
	private byte[][] topHandRows;
	/**
	 * Every card played this round, appended by onPlay and shown by drawPlayedOverlay.
	 */
	private byte[] allPlayedCards;
	private byte[] bottomCards;
	private byte[] lastPlayedByMe;
	/**
	 * Hand shown through onReveal. In levelCap 2 rooms, onPlay removes each card the revealer
	 * plays so the display stays current.
	 */
	private byte[] revealedCards;
	private int revealerId;
	/**
	 * Own position in the server-ordered user arrays. startRound and readResult rotate by it so
	 * local seat 0 is always the own seat.
	 */
	private int myServerIndex = -1;
	private int turnTime;
	/**
	 * Seconds left for the active seat. A value of -1, set by setTimer, makes the next tick in
	 * update take the time-up branch at once.
	 */
	private int countdown;
	/**
	 * 0 or 1, toggled by updateBlink to flash the clock image once time has run out.
	 */
	private int blinkFrame;
	/**
	 * Highest score bid seen in bidPhase 1. It limits which score buttons appear and the range
	 * choice cycles through.
	 */
	private int highestBid;
	/**
	 * onBid calls in the current bidding round. A round with bidRound == playerCount - 1 and
	 * highestBid == 0 makes the own seat the last caller, who may not decline score bidding.
	 */
	private int bidRound;
	/**
	 * Focused answer button. For call, rob and show, 0 means accept; for score bidding,
	 * scoreChoice turns it into an absolute score.
	 */
	private int choice;
	/**
	 * highestBid frozen by takeBottomCards; showStakeStatus shows it for score bidding.
	 */
	private int finalBid;
	/**
	 * Product of bomb factors from onPlay; readGameInit restores it as 2 to the power
	 * startDoubles.
	 */
	private int multiplier;
	/**
	 * Index into myCards of the card the cursor image points at. Indexes 17 and above are drawn in
	 * the upper row.
	 */
	private int cursor;
	/**
	 * Length of the play made while the landlord still held 20 cards, or startExtra after a
	 * restore; isSpring adds it back to the landlord's count.
	 */
	private int extraCards;
	private int rightEdge;
	private int promptY;
	private int centerX;
	/**
	 * Pixels a raised card is lifted: a fifth of the card height, so a 40-pixel card lifts by 8.
	 */
	private int raiseOffset;
	/**
	 * Pixels each card hides under the next; cardWidth - cardOverlap is the horizontal step
	 * between cards.
	 */
	private int cardOverlap;
	private int cardWidth;
	private int cardHeight;
	/**
	 * Size of selected: 33 for levelCap 41 and 20 otherwise, the most cards a hand can hold there.
	 */
	private int maxCards;
	/**
	 * One slot per hand position, 1 when that card is raised. It is sized maxCards once, so it
	 * never shrinks as the hand empties.
	 */
	private int[] selected;
	private int callerId;
	/**
	 * User id of the seat that acted last. drawPlays starts from it to decide which play and which
	 * pass mark to show.
	 */
	private int lastActorId;
	/**
	 * User id of the seat whose cards are the standing play; passes leave it unchanged. When it is
	 * the own id, pass is refused and findHint leads freely.
	 */
	private int lastPlayerId;
	/**
	 * Cards of the standing play, sorted by rank; lastPlayRanks reads its low nibbles.
	 */
	private byte[] lastPlay;
	/**
	 * Local seat whose turn it is, or -1. It is updated from the next id in onBid and onPlay.
	 */
	private int activeSeat = -1;
	/**
	 * Table stake from GameRoom.extraCount, raised to 1 if it is smaller; getItemPrice uses it as
	 * the doubling count.
	 */
	private int baseScore;
	private int bidScore;
	private int startDoubles;
	private int startExtra;
	private int stakeValue;
	private int resultValue;
	private int springFlag;
	/**
	 * Running stake. It starts at baseScore and doubles on each successful rob and on a shown
	 * hand, and onPlay multiplies it by each bomb's factor.
	 */
	private int currentStake;
	private int robCount;
	private int savedRobCount;
	private boolean doubleOffered;
	/**
	 * -1 until known; onBid sets 1 or 2 for levelCap 7 bids 1 and 2. State 2 adds one doubling to
	 * seatStakes and draws the bottom cards face-marked for non-landlords.
	 */
	private int doubleState = -1;
	/**
	 * Written by sendCall in bidPhase 4 (lastAnswer) and bidPhase 5 (lastShieldAnswer) as 1 for
	 * accept and 0 for decline.
	 */
	private int lastAnswer = -1;
	private int lastShieldAnswer = -1;
	/**
	 * Counts levelCap 7 answers 10 and 30. When it reaches 2, onBid ends the rounds with a pause,
	 * and update enters play only then.
	 */
	private int callRound;
	/**
	 * Per-seat stake for levelCap 7 rooms, computed in onBid from countDoubles and multiplied by
	 * bomb factors in onPlay.
	 */
	private int[] seatStakes;
	private boolean superDouble;
	/**
	 * When true the four-seat view stops drawing the bottom cards. It is set once play starts, or
	 * for the landlord when its pause ends.
	 */
	private boolean bottomHidden;
	public RichTextLabel statusLabel;
	private boolean landlordWon;
	private String[] soundNames;
	public int faceWidth;
	public int faceHeight;
	private int sidePadding = 10;
	private int topPadding = 10;
	private int nameWidthUnit;
	/**
	 * Running animation: -1 none, 1 plane, 7 big chest rising, 8 small chests falling onto seats,
	 * 9 seat panels. pickPlaySound chooses it and drawEffects steps it each frame.
	 */
	private int effectType = -1;
	private Image smokeImage;
	private Image bigChestImage;
	private Image glowImage;
	private Image smallChestImage;
	private Image smallGlowImage;
	private AnimatedImage planeSprite;
	private AnimatedImage bigChestSprite;
	private AnimatedImage bigGlowSprite;
	private AnimatedImage[] chestSprites;
	private AnimatedImage[] glowSprites;
	private TextPanel[] seatEffects;
	private int effectIndex = 0;
	/**
	 * Cycles 0, 1, 2 on each pass. pickPlaySound takes the pass sound from it and drawPass the
	 * pass image.
	 */
	private int soundCycle;
	private Image landlordMark;
	public Widget[] seatBadges;
	private int overlayTitleY;
	private Image waitImage;
	private CommandBar viewDialog = null;
	private int revealWidth;
	private int revealTop;
	private int revealSpace;
	private int revealStep;
	private TextPanel springEffect;
	/**
	 * Per-seat value from the start packet; drawNames formats it in seconds in place of the name
	 * during the first moments of a turn in specialMode.
	 */
	private int[] seatTimeouts;
	private long dealTime;
	private int dealCount;
	/**
	 * taskProgress and taskGoal come from readGameInit, which rounds the goal; buildTaskBadge
	 * shows them as progress/goal.
	 */
	private int taskProgress;
	private int taskGoal;
	private Widget taskBadge;
	/**
	 * Per-seat flags from markBid: bit 1 for code 11, 2 for 21, 4 for 31 and 8 for 41.
	 * countDoubles reads them, and they can be restored by packet 459024.
	 */
	private int[] bidBits;
	/**
	 * True while the played-cards overlay is up. Any command closes it in onCommand.
	 */
	private boolean showingPlayed;
	private int fontHeight;
	private final String attachKey;
	private final String scoreKey;
	/**
	 * Cached table of the two result-screen fonts, keyed "Attach" and "Score"; getFontSets builds
	 * it once.
	 */
	private Hashtable fontSets;
	/**
	 * Seat warned for holding one or two cards, or -1. update clears it three seconds after
	 * warnTime.
	 */
	private int warnSeat;
	private long warnTime;
	/**
	 * Passes and plays since the last lead. When passCount reaches playerCount - 1 both reset, so
	 * the next play starts a new run for pickPlaySound's repeat sounds.
	 */
	private int passCount;
	private int playCount;
	/**
	 * True while a warning waits for a running effect; paintGame holds the turn messages until
	 * endEffect clears it.
	 */
	private boolean warnDeferred;
	/**
	 * Set by onPlay for a bomb in non-simple rooms; drawEffects plays the bomb sound once, when
	 * the first small chest lands.
	 */
	private boolean bombSoundPending;
	private Image buttonFrame;
	private int buttonWidth;
	private int buttonHeight;
	private AnimatedImage loadingSprite;
	private Image readyImage;
	private Image warnImage;
	private Image yourTurnImage;
	private TextPanel[] warnEffects;
	private Image[] passImages;
	public int animTicks;
	private TextPanel noHintEffect;
	public RichTextLabel showRevealedItem;
	public RichTextLabel showBottomItem;
	private TextButton okButton;
	private TextButton exitButton;
	public ScrollableList resultList;
	private TextButton confirmButton;
	private TextButton backButton;
	private TextButton menuButton;
	private TextButton selectButton;
	private TextButton resetButton;
	private TextButton passButton;
	private TextButton playButton;
	/**
	 * lastType through kickerStarts hold the result of the last classify, written through record
	 * while recording is true: type name, step pattern of the core, group and kicker counts, and
	 * top rank.
	 */
	private String lastType;
	private String myType;
	private int myTop;
	private int lastTop;
	private int lastLength;
	private int myLength;
	private String pattern;
	private int groupCount;
	private int kickerSize;
	private int kickerCount;
	private int topRank;
	/**
	 * Positions in the hand's step pattern where findHint matched the last play's pattern.
	 */
	private byte[] matchStarts;
	/**
	 * Pattern positions of the kickers found by countKickers while recording; findHint turns them
	 * into hand indexes.
	 */
	private byte[] kickerStarts;
	/**
	 * Only while true does record copy a classification into the analysis fields. onPlay and
	 * findHint set it around their classify calls.
	 */
	private boolean recording;
	/**
	 * Set by canBeat when the chosen hand is a type starting with ZHADAN or ending with WANG.
	 */
	public boolean bombSelected;
	/**
	 * Type of the first play in a run; pickPlaySound compares later plays with it.
	 */
	private String previousType;
	private Image background;
	private Image logo;
	/**
	 * Resource id of the background for each tab index; setBackground falls back to 0 past the end
	 * of menuItems.
	 */
	private int[] backgroundIds;
	/**
	 * Chooses between drawing a shown hand beside its seat (true) and a separate waiting view
	 * during bidPhase 3.
	 */
	private boolean revealInline;
	private long lastTick;
	private long lastBlink;
	private long pauseStart;
	/**
	 * Shown flag saved by packet 459024; readGameInit restores cardsShown and one stake doubling
	 * from it.
	 */
	private int startShown;
	private byte[][] finalHands;
	/**
	 * Per-seat bit byte from the result packet, read by buildResult for the levelCap 7 doubling
	 * rows.
	 */
	private int[] finalBits;
	public int resultCode;
	public int resultBase;
	public String resultText;
	public int resultWinner;
	public int bombCount;
	public int resultExtra;
	/**
	 * Own task numbers from the result packet, stored as first, second, fourth, third value;
	 * getTaskValue returns index 3.
	 */
	private int[] taskInfo;
	public int gameId;
	public int roundNumber;
	public int turnSeconds;
	public int playerTotal;
	public int[] userIds;
	public String[] userNames;
	public int[] userLevels;
	public int[] userStars;
	public int[] userStates;
	public int[] userScores;
	public int[] userRanks;
	public int[] userMuteFlags;
	public int[] userBanFlags;
	public int[] userStreaks;
	public int[] userTimeouts;
	public int[] userTitles;
	public int[] userBadges;
	public byte[][] userCards;
	public int firstCaller;
	public String dealMode;
	// paintGame draws nothing while this is above 0; GameRoom keeps no such counter and nothing here raises it
	private int coverDepth;

	/**
	 * Sound names indexed by pickPlaySound and onBid. The table is built once per round through
	 * resetGame and dropped by releaseAll.
	 */
	private void initSoundNames() {
		if (soundNames == null) {
			soundNames = new String[] { "", "", "", "", "",
					"", "", "", "",
					"", "", "", "", "",
					"", "", "", "", "",
					"", "", "", "", "",
					"", "", "", "", "",
					"", "", "", "",
					"", "", "", "",
					"", "", "", "", "",
					"" };
		}
	}

	/**
	 * Sets the asset pack and the packet id lists on GameRoom before anything loads, and leaves
	 * the room not ready.
	 */
	public CardGameCanvas() {
		attachKey = "Attach";
		scoreKey = "Score";
		warnSeat = -1;
		passCount = 0;
		playCount = 0;
		animTicks = 0;
		okButton = new TextButton(null, "");
		exitButton = new TextButton(null, "");
		confirmButton = new TextButton(null, "");
		backButton = new TextButton(null, "");
		menuButton = new TextButton(null, "");
		selectButton = new TextButton(null, "");
		resetButton = new TextButton(null, "");
		passButton = new TextButton(null, "");
		playButton = new TextButton(null, "");
		lastType = "";
		myType = "";
		myTop = -1;
		lastTop = -1;
		lastLength = -1;
		myLength = -1;
		pattern = "";
		groupCount = 0;
		kickerSize = 0;
		kickerCount = 0;
		topRank = -1;
		matchStarts = null;
		kickerStarts = null;
		recording = false;
		bombSelected = false;
		backgroundIds = new int[] { 3, 4, 5, 6, 7, 8, 9 };
		revealInline = true;
		GameRoom.setAssetPrefix("lord.pak");
		// These are the ids 459010 to 459012 and 459021 to 459023, which handlePacket reads as
		// bid, play, result, call, rob and reveal packets.
		super.setQueuedTypes(new int[] { 0x70102, 0x70103, 0x70104, 0x7010D, 0x7010E, 0x7010F });
		// 0x70101 and 0x70110 are 459009 and 459024, which handlePacket gives to readGameInit and
		// to the saved-state branch.
		super.setBlockIds(new int[] { 0x70101, 0x70110 });
		super.setCapacity(0x70104);
		setReady(false);
	}

	/**
	 * One-time setup, guarded by menuItems being non-null. loadBaseImages must run before
	 * layoutCardSeats, because the seat layout uses cardWidth, cardHeight and clockFrame that it
	 * measures.
	 */
	public void initRoom() {
		if (menuItems != null) {
			return;
		}
		loadBaseImages();
		layoutCardSeats();
		int count = GameRoom.playerCount;
		// Seats are initialised only when GameRoom already knows a positive player count.
		if (count > 0) {
			initSeats(count);
		}
		menuItems = new String[] { "", "", "",
				"", "", "",
				"" };
		setBackground(tabIndex);
		setItemConfig(new int[] { 605, 606, 702 },
				new String[] { goldEyeTip, PakReader.loadString(29),
				"\u81ed\u96de\u86cb\u9053\u5177\uff0c\u6253\u5047\u724c\u7684\u524b\u661f\uff0c\u78ba\u4fe1\u9047\u5230\u6253\u5047\u724c\u8005\uff0c\u8acb\u4f7f\u7528\u672c\u9053\u5177\u4f38\u5f35\u6b63\u7fa9\uff0c\u4ee5\u7dad\u8b77\u516c\u5e73\u7684\u904a\u6232\u74b0\u5883\u3002\u6bcf\u4f4d\u73a9\u5bb6\u6bcf\u5929\u67093\u6b21\u4f7f\u7528\u6a5f\u6703\uff0c\u5c0d\u540c\u4e00\u6253\u5047\u8005\uff0c\u6bcf\u5929\u53ea\u80fd\u4f7f\u75281\u6b21\uff0c\u8acb\u8b39\u614e\u4f7f\u7528\u3002\n\u60a8\u78ba\u5b9a\u8cfc\u8cb7\u55ce\uff1f" },
				new int[] { 0, 1, 1 }, 38, 3, new int[] { 0, 1, 2 });
		// The four-seat room deals larger hands, so selected gets 33 slots there and 20 elsewhere.
		if (levelCap == 41) {
			maxCards = 33;
		} else {
			maxCards = 20;
		}
		selected = new int[maxCards];
	}

	/**
	 * Clears all per-round state before a new deal; startRound calls it right after onGameStart.
	 * Per-seat arrays are reallocated with playerCount here, so anything indexing them must run
	 * afterwards. statusLabel must already exist, since layoutCardSeats creates it.
	 */
	private void resetGame() {
		loadCardImages();
		initSoundNames();
		queued = true;
		cannotBeat = false;
		pausing = false;
		lastCardAuto = false;
		doubleOffered = false;
		bottomHidden = false;
		playedCards = new byte[playerCount][];
		seatCounters = new int[playerCount];
		bidShown = new boolean[playerCount];
		bidFlags = new boolean[playerCount];
		cardCounts = new int[playerCount];
		bidChoices = new int[playerCount];
		escapeCounts = new int[playerCount];
		seatTimeouts = new int[playerCount];
		seatStakes = new int[playerCount];
		lastPlay = null;
		seatBadges = null;
		bottomCards = null;
		myCards = null;
		revealedCards = null;
		allPlayedCards = null;
		bombSelected = false;
		leading = true;
		canPlay = false;
		myTurn = false;
		dealVisible = false;
		tableVisible = true;
		cardsShown = false;
		bombSoundPending = false;
		selectSeat(-1);
		countdown = turnTime;
		// The stake restarts at the table base; robs, shown hands and bombs double it from here.
		currentStake = baseScore;
		robCount = 0;
		landlordId = -1;
		callerId = -1;
		lastActorId = -1;
		lastPlayerId = -1;
		gameStage = 2;
		bidPhase = 1;
		myServerIndex = -1;
		activeSeat = -1;
		warnSeat = -1;
		highestBid = 0;
		bidRound = 0;
		choice = 0;
		finalBid = 0;
		multiplier = 1;
		cursor = 0;
		lastShieldAnswer = -1;
		lastAnswer = -1;
		doubleState = -1;
		callRound = 0;
		revealWidth = 0;
		effectType = -1;
		playCount = 0;
		passCount = 0;
		clearSelected();
		resetAnalysis();
		// Every seat starts with an empty play and the base stake.
		for (int i = 0; i < playerCount; i++) {
			bidShown[i] = false;
			bidFlags[i] = false;
			playedCards[i] = null;
			playedCards[i] = new byte[0];
			seatStakes[i] = baseScore;
			seatCounters[i] = 0;
		}
		statusLabel.setText("");
	}

	/**
	 * Places four avatars: own seat centred above the hand area, right and left seats at the edges
	 * near mid-height, top seat centred at the top. promptY lands just above the own avatar's
	 * clock, so clockFrame must already be loaded.
	 */
	private void layoutFourSeats() {
		seatPositions = new int[][] { { (getWidth() - faceWidth) / 2, getHeight() - getBarHeight() - cardHeight - faceHeight - 28 - topPadding },
				{ getWidth() - faceWidth - sidePadding, (getHeight() - getBarHeight() - faceHeight) / 2 - cardHeight / 2 }, { (getWidth() - faceWidth) / 2, topPadding - 7 },
				{ sidePadding, (getHeight() - getBarHeight() - faceHeight) / 2 - cardHeight / 2 } };
		badgeOffsets = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
		sideMargin = 20;
		rightEdge = getWidth() - sideMargin;
		promptY = seatPositions[mySeat][1] - cardHeight - clockFrame.getHeight();
	}

	/**
	 * Chooses the three- or four-seat layout and derives the card step. cardOverlap is cardWidth/2
	 * - 1, so a 20-pixel card overlaps by 9 and steps by 11.
	 */
	private void layoutCardSeats() {
		faceWidth = CardView.getSmallWidth();
		faceHeight = CardView.getSmallHeight();
		cardOverlap = cardWidth / 2 - 1;
		// The four-seat layout renumbers right, top and left seats to 1, 2 and 3 so they match
		// server order after rotation.
		if (levelCap == 41) {
			mySeat = 0;
			rightSeat = 1;
			topSeat = 2;
			leftSeat = 3;
			layoutFourSeats();
		} else {
			// Three seats: own seat centred at the bottom above the hand, right seat at the
			// top-right corner, left seat at the top-left.
			seatPositions = new int[][] { { (getWidth() - faceWidth) / 2, getHeight() - getBarHeight() - cardHeight - faceHeight - 28 - 8 }, { getWidth() - faceWidth - 26, 8 }, { 26, 8 } };
			badgeOffsets = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } };
			sideMargin = 10;
			rightEdge = getWidth() - sideMargin;
			promptY = seatPositions[mySeat][1] - cardHeight - 2;
		}
		centerX = getWidth() / 2;
		statusLabel = new RichTextLabel();
	}

	/**
	 * Loads the eight card and clock sheets by position into the fields below. turnHighlight
	 * doubles as the loaded flag, so drawLandlordBadge clearing it makes the next call reload all
	 * eight.
	 */
	private void loadCardImages() {
		if (turnHighlight != null) {
			return;
		}
		Image[] images = loadImages(new int[] { 1, 12, 13, 14, 15, 16, 17, 18 });
		int i = 0;
		cardFaces = images[i++];
		rankImages = images[i++];
		suitImages = images[i++];
		turnHighlight = images[i++];
		clockDigits = images[i++];
		countDigits = images[i++];
		clockBlink = images[i++];
		cursorImage = images[i++];
	}

	private void releaseImages() {
		cardFaces = null;
		rankImages = null;
		suitImages = null;
		turnHighlight = null;
		landlordBadge = null;
		scoreButtons = null;
		clockDigits = null;
		countDigits = null;
		clockBlink = null;
		cursorImage = null;
		loadingSprite = null;
		springEffect = null;
	}

	/**
	 * Sets the mode flags and measures the card sheet. Its width holds four faces, so an
	 * 80-pixel-wide sheet gives cardWidth 20. The sheet is dropped again until loadCardImages
	 * reloads it.
	 */
	private void loadBaseImages() {
		nameWidthUnit = UiUtil.stringWidth("", Theme.getPrimaryFont());
		if (GameRoom.mode == 2) {
			landlordMode = true;
		}
		// levelCap 2 and 7 rooms use calls even when GameRoom.mode is not 2, but in the simple
		// form.
		if (!landlordMode && (levelCap == 2 || levelCap == 7)) {
			landlordMode = true;
			simpleMode = true;
		}
		baseScore = GameRoom.extraCount;
		if (baseScore < 1) {
			baseScore = 1;
		}
		System.gc();
		Image[] images = loadImages(new int[] { 1, 2, 11 });
		cardFaces = images[0];
		clockBackground = images[1];
		clockFrame = images[2];
		cardWidth = cardFaces.getWidth() / 4;
		cardHeight = cardFaces.getHeight();
		raiseOffset = cardHeight / 5;
		cardFaces = null;
	}

	/**
	 * Flips blinkFrame between 0 and 1 at most every 150 ms, only for other seats whose time has
	 * run out; drawSeat and drawClock draw that frame.
	 */
	private void updateBlink() {
		if (!myTurn && countdown < 0 && System.currentTimeMillis() - lastBlink >= 150L) {
			blinkFrame ^= 1;
			lastBlink = System.currentTimeMillis();
		}
	}

	/**
	 * When roomState is 0, resets GameRoom's choice and closes the card view. update calls it on a
	 * timeout, except when cannotBeat or lastCardAuto caused the pass.
	 */
	public void cancelTrustee() {
		if (roomState == 0) {
			super.resetChoice();
			if (viewingCards) {
				viewingCards = false;
				closed = false;
			}
		}
	}

	public void release() {
		super.clearOverlay();
		readyImage = null;
	}

	// plane, bomb and chest animations
	private void drawEffects(Graphics graphics) {
		// Runs only during play. The plane and chest animations need landlordMode without
		// simpleMode, while effect 9 runs in any room.
		if (gameStage == 3 && (landlordMode && !simpleMode || effectType == 9)) {
			if (effectType == 1) {
				if (planeSprite != null) {
					// The plane starts at the right border and moves 10 pixels left per frame;
					// once its right edge passes x 0 it is dropped and endEffect releases the
					// hold.
					if (planeSprite.getX() + planeSprite.getWidth() < 0) {
						effectType = -1;
						planeSprite = null;
						endEffect();
					} else {
						planeSprite.paint(graphics);
						planeSprite.setPosition(planeSprite.getX() - 10, planeSprite.getY());
					}
				}
			} else if (effectType == 9) {
				if (seatEffects == null) {
					seatEffects = new TextPanel[playerCount];
					Image image = loadImages(new int[] { 19 })[0];
					// When the landlord made the play, every other seat gets a panel; otherwise
					// only the landlord's seat does.
					if (landlordId == lastPlayerId) {
						for (int i = 0; i < playerCount; i++) {
							if (playerIds[i] != landlordId) {
								seatEffects[i] = new TextPanel(100, 1);
								seatEffects[i].setImageFrames(image, 6);
								seatEffects[i].setPosition(seatPositions[i][0] + (faceWidth - seatEffects[i].getWidth()) / 2, seatPositions[i][1] + faceHeight - seatEffects[i].getHeight());
								seatEffects[i].start();
							}
						}
					} else {
						int seat = UiUtil.indexOfInt(landlordId, playerIds);
						seatEffects[seat] = new TextPanel(100, 1);
						seatEffects[seat].setImageFrames(image, 6);
						seatEffects[seat].setPosition(seatPositions[seat][0] + (faceWidth - seatEffects[seat].getWidth()) / 2, seatPositions[seat][1] + faceHeight - seatEffects[seat].getHeight());
						seatEffects[seat].start();
					}
				}
				// finished stays 1 only when no panel is still running in this frame.
				int finished = 1;
				for (int i1 = 0; i1 < playerCount; i1++) {
					if (seatEffects != null && seatEffects[i1] != null && !seatEffects[i1].isFinished()) {
						seatEffects[i1].paint(graphics);
						seatEffects[i1].update();
						finished = 0;
					}
				}
				if (finished != 0) {
					effectType = -1;
					seatEffects = null;
					endEffect();
				}
			} else if (effectType == 7) {
				if (bigChestImage != null) {
					// The big chest and its glow rise 20 pixels per frame with the glow frame
					// flipping. When the glow's bottom passes the top of the screen, effect 8
					// starts with small chests over the target seats.
					if (bigGlowSprite.getY() + glowImage.getHeight() < 0) {
						effectType = 8;
						int length = playerIds.length;
						chestSprites = new AnimatedImage[length];
						glowSprites = new AnimatedImage[length];
						if (landlordId == lastPlayerId) {
							for (int i = 0; i < length; i++) {
								if (playerIds[i] != landlordId) {
									chestSprites[i] = new AnimatedImage(smallChestImage);
									// Small chests start at the big chest's last y, centred over
									// each target avatar, with a glow above them.
									chestSprites[i].setPosition(seatPositions[i][0] + (faceWidth - chestSprites[i].getWidth()) / 2, bigChestSprite.getY());
									glowSprites[i] = new AnimatedImage();
									glowSprites[i].setImageFrames(smallGlowImage, 2);
									glowSprites[i].setPosition(chestSprites[i].getX() + (chestSprites[i].getWidth() - glowSprites[i].getWidth()) / 2, bigChestSprite.getY() - glowImage.getHeight());
								}
							}
						} else {
							int seat = UiUtil.indexOfInt(landlordId, playerIds);
							chestSprites[seat] = new AnimatedImage(smallChestImage);
							chestSprites[seat].setPosition(seatPositions[seat][0] + (faceWidth - chestSprites[seat].getWidth()) / 2, bigChestSprite.getY());
							glowSprites[seat] = new AnimatedImage();
							glowSprites[seat].setImageFrames(smallGlowImage, 2);
							glowSprites[seat].setPosition(chestSprites[seat].getX() + (chestSprites[seat].getWidth() - glowSprites[seat].getWidth()) / 2, bigChestSprite.getY() - glowImage.getHeight());
						}
					} else {
						bigChestSprite.paint(graphics);
						bigGlowSprite.paint(graphics);
						bigGlowSprite.setFrameValue(bigGlowSprite.getFrameCell() ^ 1);
						bigChestSprite.setPosition(bigChestSprite.getX(), bigChestSprite.getY() - 20);
						bigGlowSprite.setPosition(bigGlowSprite.getX(), bigGlowSprite.getY() - 20);
					}
				}
			} else if (effectType == 8) {
				int finished = 1;
				int length = playerIds.length;
				for (int i1 = 0; i1 < length; i1++) {
					if (chestSprites[i1] != null) {
						// A chest lands when its bottom reaches the avatar's bottom; it is then
						// replaced by a smoke panel centred on the same x.
						if (chestSprites[i1].getY() + chestSprites[i1].getHeight() >= seatPositions[i1][1] + 0 + getAvatarHeight()) {
							if (seatEffects == null) {
								seatEffects = new TextPanel[length];
							}
							if (seatEffects[i1] == null) {
								seatEffects[i1] = new TextPanel(100, 1);
								seatEffects[i1].setImageFrames(smokeImage, 6);
								seatEffects[i1].setPosition(chestSprites[i1].getX() + (chestSprites[i1].getWidth() - seatEffects[i1].getWidth()) / 2,
										seatPositions[i1][1] + faceHeight - seatEffects[i1].getHeight());
								seatEffects[i1].start();
								// The bomb sound held back by onPlay plays once, on the first
								// landing.
								if (bombSoundPending) {
									bombSoundPending = false;
									AppController.logEvent(soundNames[31], 1);
								}
							}
							chestSprites[i1] = null;
							glowSprites[i1] = null;
						} else {
							chestSprites[i1].paint(graphics);
							glowSprites[i1].paint(graphics);
							chestSprites[i1].setPosition(chestSprites[i1].getX(), chestSprites[i1].getY() + 20);
							glowSprites[i1].setPosition(glowSprites[i1].getX(), glowSprites[i1].getY() + 20);
							glowSprites[i1].setFrameValue(glowSprites[i1].getFrameCell() ^ 1);
						}
						finished = 0;
					}
					if (seatEffects != null && seatEffects[i1] != null && !seatEffects[i1].isFinished()) {
						seatEffects[i1].paint(graphics);
						seatEffects[i1].update();
						finished = 0;
					}
				}
				// All sprites and images are freed only after every chest has landed and every
				// smoke panel has finished.
				if (finished != 0) {
					effectType = -1;
					seatEffects = null;
					chestSprites = null;
					glowSprites = null;
					bigChestImage = null;
					glowImage = null;
					smokeImage = null;
					smallChestImage = null;
					smallGlowImage = null;
					endEffect();
				}
			}
		}
	}

	private void clearEffects() {
		smokeImage = null;
		bigChestImage = null;
		glowImage = null;
		planeSprite = null;
		bigChestSprite = null;
		bigGlowSprite = null;
	}

	/**
	 * Returns an index into soundNames for a play or pass, or -1, and may start an effect. type
	 * and topRank come from the classify call onPlay made with recording on, so topRank is the
	 * play's highest rank.
	 */
	private int pickPlaySound(String type, boolean played) {
		int sound = -1;
		queued = false;
		if (played) {
			if (type.equals("DANPAI")) {
				if (topRank == 14) {
					sound = 33;
				} else if (topRank == 15) {
					sound = 34;
				} else {
					sound = 35;
				}
			} else if (type.equals("DUIPAI")) {
				sound = 36;
			} else if (type.equals("SANZHANG")) {
				sound = 27;
			} else if (type.equals("SANDAIER")) {
				// kickerCount is the number of trios in these types, so two or more trios get the
				// plane sound and effect.
				if (kickerCount > 1) {
					sound = 26;
					effectType = 1;
				} else {
					sound = 29;
				}
			} else if (type.equals("SANDAIYI")) {
				if (kickerCount > 1) {
					sound = 26;
					effectType = 1;
				} else {
					sound = 28;
				}
			} else if (!type.equals("SIDAIER") && !type.equals("SIDAISI")) {
				if (type.endsWith("SHUN")) {
					if (type.endsWith("DANSHUN")) {
						sound = 24;
					} else if (type.endsWith("SHUANGSHUN")) {
						sound = 25;
					} else {
						sound = 26;
						effectType = 1;
					}
				} else if (type.startsWith("ZHADAN") || type.endsWith("WANG")) {
					if (landlordMode && !simpleMode) {
						// Images already loaded for a running chest effect are reused rather than
						// loaded again.
						if (effectType != 7 || bigChestImage == null) {
							Image[] images = loadImages(new int[] { 20, 21, 22, 23, 24 });
							bigChestImage = images[0];
							bigChestSprite = new AnimatedImage();
							bigChestSprite.setImageFrames(bigChestImage, 1);
							glowImage = images[1];
							bigGlowSprite = new AnimatedImage();
							bigGlowSprite.setImageFrames(glowImage, 2);
							smokeImage = images[2];
							smallChestImage = images[3];
							smallGlowImage = images[4];
							bigChestSprite.setPosition((getWidth() - bigChestImage.getWidth()) / 2, (getHeight() - bigChestSprite.getHeight()) / 2);
							bigGlowSprite.setPosition(bigChestSprite.getX() + (bigChestSprite.getWidth() - bigGlowSprite.getWidth()) / 2, bigChestSprite.getY() + bigChestSprite.getHeight());
						}
						sound = 31;
						effectType = 7;
					} else {
						effectType = 9;
						sound = 31;
					}
				}
			} else {
				sound = 30;
			}
			// The first play of a run stores its type. A later play of the same type, other than a
			// bomb or a single rank 14 or 15, cancels the effect and takes a rotating sound:
			// playCount 3 gives index 2, sound 40.
			if (playCount == 1) {
				this.previousType = type;
			} else if (this.previousType.equals(type) && sound != 31 && sound != 33 && sound != 34) {
				effectType = -1;
				int index = (playCount - 1) % 4;
				if (index < 0 || index >= 4) {
					index = 0;
				}
				sound = (new int[] { 38, 39, 40, 41 })[index];
			}
			if (effectType == 1 && planeSprite == null) {
				planeSprite = loadSprites(new int[] { 47 })[0];
				planeSprite.setPosition(getWidth(), (getHeight() - planeSprite.getHeight()) / 2);
			}
		} else {
			// Each pass advances soundCycle, so successive passes use sounds 21, 42, 20 and then
			// 21 again.
			int[] passSounds = { 20, 21, 42 };
			soundCycle++;
			soundCycle %= 3;
			if (soundCycle < 0 || soundCycle >= 3) {
				soundCycle = 0;
			}
			sound = passSounds[soundCycle];
		}
		return sound;
	}

	/**
	 * Runs every frame. Once a second, while not spectating and timerRunning is set, it counts
	 * down and acts for the own seat when time is up. It also ends the low-card warning and the
	 * bidding pause three seconds after they started.
	 */
	public void update() {
		super.update();
		if (!spectator && System.currentTimeMillis() - lastTick >= 1000L && timerRunning) {
			// In the reveal window the countdown only expires into play; the next turn then gets a
			// fresh timer.
			if (bidPhase == 3) {
				if (countdown >= 0) {
					if (!awaitingReply) {
						countdown--;
						lastTick = System.currentTimeMillis();
					}
				} else {
					if (myTurn && !cardsShown) {
						cancelTrustee();
					}
					bidPhase = -1;
					gameStage = 3;
					setTimer(turnTime);
					refreshStatus();
					updateButtons();
				}
				return;
			}
			if (countdown >= 0) {
				if (!awaitingReply) {
					countdown--;
					// In the last five seconds of the own turn each tick plays the hurry sound.
					if (myTurn && countdown < 6) {
						playSound("hurry", 1);
					}
				}
			} else {
				if (!myTurn) {
					updateBlink();
				}
				if (myTurn && !awaitingReply && (roomState == 0 || roomState == 1)) {
					if (!cannotBeat && !lastCardAuto) {
						cancelTrustee();
					}
					if (gameStage == 2) {
						// Last caller with no bid yet: in a three-seat room bidRound 2 with
						// highestBid 0. That seat accepts the call and bids score 1 instead of
						// declining.
						boolean lastToCall = bidRound == playerCount - 1 && highestBid == 0;
						if (landlordMode) {
							if (bidPhase == 1) {
								if (landlordId == -1) {
									sendCall(lastToCall);
								}
							} else if (bidPhase == 2) {
								sendRob(false);
							} else if (bidPhase == 3) {
								sendShow(false);
							} else if (bidPhase == 4 || bidPhase == 5) {
								sendCall(false);
							}
						} else {
							// No auto score bid once every seat has answered.
							if (bidRound >= playerCount) {
								return;
							}
							if (lastToCall) {
								sendScoreBid(1);
							} else {
								sendScoreBid(0);
							}
						}
					} else if (gameStage == 3 && playerIds != null && myCards != null && playedCards != null && selected != null) {
						// time is up: pass, or play the smallest card when leading
						if (!leading && lastPlayerId != playerIds[mySeat]) {
							playedCards[mySeat] = new byte[] { 0 };
							clearSelected();
						} else {
							// myCards is sorted descending, so its last entry is the smallest
							// card. Marking that index in selected keeps the selection consistent
							// with the card sent.
							playedCards[mySeat] = new byte[] { myCards[myCards.length - 1] };
							for (int i = 0; i < maxCards; i++) {
								selected[i] = 0;
							}
							selected[myCards.length - 1] = 1;
						}
						lastPlayedByMe = playedCards[mySeat];
						playCards(playedCards[mySeat]);
					}
				}
			}
			lastTick = System.currentTimeMillis();
		}
		if (warnSeat != -1 && System.currentTimeMillis() - warnTime >= 3000L) {
			warnSeat = -1;
		}
		// End of the three-second pause. levelCap 7 rooms enter play only after both doubling
		// rounds (callRound 2), other rooms except levelCap 2 after the first call, and levelCap 2
		// moves on through rob and show instead.
		if (pausing && System.currentTimeMillis() - pauseStart >= 3000L) {
			timerRunning = true;
			queued = false;
			if (levelCap == 7) {
				if (callRound == 2) {
					lastActorId = -1;
					bidPhase = -1;
					gameStage = 3;
					refreshStatus();
				}
			} else {
				if (landlordId == playerIds[mySeat]) {
					bottomHidden = true;
				}
				if (bidPhase == 1 && levelCap != 2) {
					gameStage = 3;
					refreshStatus();
				}
			}
			updateButtons();
			// The reveal window keeps the five-second timer onReveal set.
			if (bidPhase != 3) {
				setTimer(turnTime);
			}
			pausing = false;
			updateButtons();
		}
	}

	private void drawSeats(Graphics graphics) {
		for (int i = 0; i < playerCount; i++) {
			// Seats without a player id (0) are skipped.
			if (avatarIds != null && playerIds[i] != 0 && seatPositions != null) {
				if (seatAvatars[i] == null) {
					seatAvatars[i] = new CardView(avatarIds[i], -1, seatColors[i], 0 != 0 ? 0 : 3);
				}
				drawSeat(graphics, avatarIds[i], seatPositions[i][0], seatPositions[i][1], i);
			}
		}
	}

	private int getAvatarHeight() {
		return CardView.getSmallHeight();
	}

	private int getAvatarWidth() {
		return CardView.getSmallWidth();
	}

	/**
	 * Paints one seat: rank badge below the avatar (clamped to the screen), card count, avatar,
	 * then the clock or landlord highlight. The clock overlays the avatar of the active seat, but
	 * the own seat in the four-seat room gets the clock above it through drawClock.
	 */
	private void drawSeat(Graphics graphics, int faceId, int x, int y, int seat) {
		if (playerIds != null && seatAvatars != null) {
			if (seatBadges == null) {
				seatBadges = new Widget[playerCount];
			}
			if (seatBadges[seat] == null) {
				seatBadges[seat] = getRankBadge(extraIds[seat]);
			}
			if (seatBadges[seat] != null) {
				int gap = 4;
				// The badge is centred under the avatar and pushed back inside the screen, so a
				// 60-pixel badge under an avatar at x 0 starts at 0 rather than at a negative x.
				int badgeX = x + (getAvatarWidth() - seatBadges[seat].getWidth()) / 2;
				if (badgeX < 0) {
					badgeX = 0;
				}
				if (badgeX + seatBadges[seat].getWidth() > getWidth()) {
					badgeX = getWidth() - seatBadges[seat].getWidth();
				}
				int badgeY = y + getAvatarHeight() + gap;
				seatBadges[seat].setPosition(badgeX, badgeY);
			}
			if (!specialMode && seatBadges[seat] != null) {
				seatBadges[seat].paint(graphics);
			}
			if (seatBadges[seat] != null && countDigits != null && cardCounts != null && gameStage != 1) {
				int countX = seatAvatars[seat].getX() + seatAvatars[seat].getWidth();
				int countY = seatBadges[seat].getY() - countDigits.getHeight() - 1;
				// countDigits holds ten glyphs. The right seat's count sits left of its avatar,
				// one glyph wide for counts under 10 and two glyphs for larger ones.
				if (seat == rightSeat) {
					if (cardCounts[seat] < 10) {
						countX = seatAvatars[seat].getX() - countDigits.getWidth() / 10;
					} else {
						countX = seatAvatars[seat].getX() - countDigits.getWidth() / 5;
					}
				}
				UiUtil.drawNumber(graphics, countDigits, countDigits.getWidth() / 10, countDigits.getHeight(), cardCounts[seat], countX, countY, 4, false);
			}
			if (seatAvatars[seat] == null) {
				seatAvatars[seat] = new CardView(faceId, -1, seatColors[seat]);
			}
			// Active seat with a running clock, outside the pause and final hands.
			boolean hurry = !pausing && GameRoom.busy && activeSeat == seat && gameStage != 4 && timerRunning && (activeSeat != mySeat || levelCap != 41);
			// The landlord highlight needs no overlay on the avatar. It shows during play, or in
			// levelCap 7 bidding once the landlord is known.
			boolean highlightLandlord = seatAvatars[seat].overlayId == -1 && faceId >= 0 && UiUtil.indexOfInt(landlordId, playerIds) == seat && turnHighlight != null
					&& (gameStage != 2 || levelCap == 7 && landlordId != -1);
			boolean activeStage = gameStage == 2 || gameStage == 3 || gameStage == 4;
			if (activeStage) {
				seatAvatars[seat].suppressIcon = hurry || highlightLandlord;
			} else {
				seatAvatars[seat].suppressIcon = false;
			}
			int faceX = x + 0;
			int faceY = y + 0;
			seatAvatars[seat].setPosition(faceX, faceY);
			if (activeStage && activeSeat == mySeat && seat == mySeat && levelCap == 41) {
				drawClock(graphics, x + (faceWidth - clockFrame.getWidth()) / 2, y - clockFrame.getHeight());
			}
			if (hurry) {
				if (clockBackground != null && countDigits != null) {
					int clockX = x + (seatAvatars[seat].getWidth() - clockBackground.getWidth()) / 2;
					int clockY = y + (seatAvatars[seat].getHeight() - clockBackground.getHeight()) / 2;
					if (activeSeat != mySeat || levelCap != 41) {
						graphics.drawImage(clockBackground, clockX, clockY, 20);
					}
					if (clockFrame != null) {
						// Expired time shows the blinking clock frame instead of the digits.
						int seconds = countdown >= 0 ? countdown : 0;
						if (activeSeat != mySeat || levelCap != 41) {
							if (seconds == 0) {
								UiUtil.drawImageFrame(graphics, clockBlink, blinkFrame, clockX + (clockBackground.getWidth() - clockBlink.getWidth() / 2) / 2,
										clockY + (clockBackground.getHeight() - clockBlink.getHeight()) / 2, clockBlink.getWidth() / 2,
										clockBlink.getHeight());
							} else {
								int digitsY = clockY + (clockBackground.getHeight() - clockDigits.getHeight()) / 2;
								UiUtil.drawNumber(graphics, clockDigits, clockDigits.getWidth() / 10, clockDigits.getHeight(), seconds, clockX + clockBackground.getWidth() / 2,
										digitsY, 1, false);
							}
						}
					}
				}
			} else if (highlightLandlord) {
				graphics.drawImage(turnHighlight, faceX, faceY, 20);
			}
			if (!seatAvatars[seat].suppressIcon || seatAvatars[seat].tipId != -1) {
				seatAvatars[seat].paint(graphics);
			}
			if (seatAvatars[seat].tipId == -1) {
				drawLandlordBadge(graphics, seat);
			}
			// The four-seat room marks the seat that made the standing play.
			if (levelCap == 41 && lastPlayerId == playerIds[seat] && seatAvatars[seat].tipId == -1) {
				if (landlordMark == null) {
					landlordMark = loadImages(new int[] { 25 })[0];
				}
				graphics.drawImage(landlordMark, x + 0, y, 20);
			}
			return;
		}
	}

	/**
	 * When the avatar carries an overlay, the landlord's badge is drawn at the seat's offset.
	 * Loading it clears turnHighlight, which also makes loadCardImages reload its sheets next
	 * time.
	 */
	private void drawLandlordBadge(Graphics graphics, int seat) {
		if (seatAvatars[seat].overlayId != -1 && UiUtil.indexOfInt(landlordId, playerIds) == seat) {
			if (landlordBadge == null) {
				turnHighlight = null;
				landlordBadge = UiUtil.createImages(new int[] { 38 }, "/local.pak")[0];
			}
			graphics.drawImage(landlordBadge, seatAvatars[seat].getX() + badgeOffsets[seat][0], seatAvatars[seat].getY() + badgeOffsets[seat][1], 20);
		}
	}

	/**
	 * Draws the name label for the active seat only. Positions follow the seat: below the badge,
	 * right of the own avatar, or left of the top seat. Exceptions while laying out are swallowed
	 * so a missing label never stops painting.
	 */
	private void drawNames(Graphics graphics) {
		try {
			if (seatPositions != null && seatTimeouts != null && playerNames != null) {
				for (int i = 0; i < playerCount; i++) {
					if (playerIds[i] != 0 && playerNames != null && !pausing && GameRoom.busy && activeSeat == i && gameStage != 4) {
						// shows the trustee timeout instead of the name right after a turn starts
						String name = GameRoom.busy && seatTimeouts != null && specialMode && countdown > turnTime - 2 ? UiUtil.formatDuration(seatTimeouts[i] * 1000L) : playerNames[i];
						// Four unit widths caps long names. 0 is passed instead for the side seats
						// of three-seat rooms and for four-seat names that already fit.
						int labelWidth = nameWidthUnit * 4;
						if (levelCap == 41) {
							if (UiUtil.stringWidth(playerNames[i], Theme.getPrimaryFont()) < labelWidth) {
								labelWidth = 0;
							}
						} else if (i == leftSeat || i == rightSeat) {
							labelWidth = 0;
						}
						nameLabels[i].layout(name, labelWidth, false);
						int nameX = seatAvatars[i].getX() + (getAvatarWidth() - nameLabels[i].getWidth()) / 2;
						int nameY = seatPositions[i][1] + faceHeight;
						if (seatBadges[i] != null) {
							nameY = seatBadges[i].getY() + seatBadges[i].getHeight() - 3;
						}
						// The own name sits right of the avatar, two count-glyph widths clear of
						// the card count.
						if (i == mySeat) {
							nameX = seatPositions[i][0] + seatAvatars[i].getWidth() + countDigits.getWidth() / 10 * 2;
							nameY = seatPositions[i][1] + faceHeight - Theme.getPrimaryHeight();
						}
						if (levelCap == 41) {
							if (i == topSeat) {
								nameX = seatPositions[topSeat][0] - nameLabels[i].getWidth() - 3;
								nameY = seatPositions[topSeat][1];
							} else if (i != mySeat) {
								nameY = seatPositions[i][1] - nameLabels[i].getHeight();
							}
						}
						if (nameX < 0) {
							nameX = 0;
						}
						if (nameX + nameLabels[i].getWidth() > getWidth()) {
							nameX = getWidth() - nameLabels[i].getWidth();
						}
						nameLabels[i].setPosition(nameX, nameY);
						nameLabels[i].paint(graphics);
					}
				}
			}
		} catch (Exception e) {}
	}

	private void drawColoredName(Graphics graphics, int x, int y, int seat, String name) {
		if (playerNames != null && seatColors != null) {
			graphics.setFont(Theme.getPrimaryFont());
			// Colour 0 means no seat colour, so white is used.
			if (seatColors[seat] == 0) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(Theme.getColor(seatColors[seat]));
			}
			graphics.drawString(name, x, y, 20);
			return;
		}
	}

	private int textWidth(String text) {
		return UiUtil.stringWidth(text, Theme.getPrimaryFont());
	}

	private int getFontHeight() {
		return Theme.getPrimaryHeight();
	}

	/**
	 * Tiles the background, or fills black when none is loaded. The logo is loaded on the first
	 * call and drawn centred above the command bar from the next call on.
	 */
	private void drawBackground(Graphics graphics) {
		if (background != null) {
			UiUtil.tileImage(graphics, background, 0, 0, getWidth(), getHeight());
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}
		if (logo == null) {
			int unusedId = -1;
			int logoId = 10;
			if (logoId != -1) {
				logo = loadImages(new int[] { logoId })[0];
			}
		} else {
			graphics.drawImage(logo, getWidth() / 2, (getHeight() - CommandBar.barHeight - logo.getHeight()) / 2, 17);
		}
	}

	/**
	 * Draws the shown cards: the bottom cards as one row in the four-seat room, otherwise the
	 * revealed hand in rows of 10, either as a waiting view or inside the card-view dialog with
	 * the landlord's avatar and name.
	 */
	private void drawRevealView(Graphics graphics) {
		if (bidPhase == 3 && cardsShown || viewingCards) {
			int columns = 10;
			int gap = 10;
			byte[][] unusedRows = (byte[][]) null;
			byte[][] rows;
			if (levelCap == 41) {
				rows = new byte[][] { bottomCards };
				columns = bottomCards.length;
			} else {
				rows = splitRows(revealedCards, columns);
			}
			if (rows == null || rows.length == 0) {
				return;
			}
			// This centres a row: step * columns + overlap equals rowWidth(columns), because step
			// + overlap is cardWidth.
			int x = (getWidth() - (cardWidth - cardOverlap) * columns - cardOverlap) / 2;
			int y = (getHeight() - getBarHeight() - cardHeight * rows.length) / 2;
			if (bidPhase == 3 && !revealInline) {
				if (waitImage == null) {
					waitImage = loadImages(new int[] { 26 })[0];
				}
				graphics.drawImage(waitImage, (getWidth() - waitImage.getWidth()) / 2, myTurn ? (getHeight() - super.getBarHeight()) / 2 : y + cardHeight * 2, 20);
			} else if (viewingCards && playerNames != null && playerIds != null) {
				if (viewDialog == null) {
					viewDialog = new CommandBar();
					viewDialog.parentHandler = getBackComponent();
					if (levelCap == 41) {
						viewDialog.setButtonLabel(null, "");
					} else {
						viewDialog.setButtonLabel(null, "");
					}
					viewDialog.setSize(getWidth(), getHeight());
				}
				viewDialog.paint(graphics);
				int nameX = (getWidth() - textWidth(playerNames[UiUtil.indexOfInt(landlordId, playerIds)])) / 2;
				int faceY = viewDialog.innerY + gap;
				CardView.drawSprite(graphics, avatarIds[UiUtil.indexOfInt(landlordId, playerIds)], getWidth() / 2, faceY, 17, 3, false);
				int nameY = faceY + getAvatarHeight();
				int seat = UiUtil.indexOfInt(landlordId, playerIds);
				drawColoredName(graphics, nameX, nameY, seat, playerNames[seat]);
				y = nameY + Theme.getPrimaryHeight() + gap;
			}
			if (!myTurn && !revealInline || viewingCards) {
				for (int row = 0; row < rows.length; row++) {
					drawCardRow(graphics, rows[row], x, y + cardHeight * row, false, false, false);
				}
			}
		}
	}

	private void drawPlayedOverlay(Graphics graphics) {
		if (showingPlayed) {
			UiUtil.fillColorRect(graphics, 0, 0, getWidth(), getHeight() - getBarHeight(), 2130706432);
			graphics.setColor(16777215);
			graphics.drawString("", getWidth() / 2, overlayTitleY, 17);
			int lineY = overlayTitleY + Theme.getPrimaryHeight() + 4;
			graphics.setColor(13421772);
			graphics.drawLine(0, lineY, getWidth(), lineY);
			int columns = 15;
			int rowHeight = cardHeight / 2;
			byte[][] rows = splitRows(allPlayedCards, columns);
			int x = (getWidth() - (cardWidth - cardOverlap) * columns - cardOverlap) / 2;
			// Vertical space is sized for 54 cards at 15 per row, that is 4 half-height rows.
			int y = (getHeight() - getBarHeight() - rowHeight * (54 + columns - 1) / columns) / 2;
			if (rows != null) {
				for (int row = 0; row < rows.length; row++) {
					drawCardRow(graphics, rows[row], x, y + rowHeight * row, false, false, false);
				}
			}
		}
	}

	public void drawHint(Graphics graphics, String text) {
		drawMessage(graphics, text, 15853058, "", -1, "", -1, -1);
	}

	/**
	 * Paints the whole table from the shared fields in layers: background, status, seats, names,
	 * the stage's cards and messages, own hand, then effects, the reveal view and the played-cards
	 * overlay on top.
	 */
	public void paintGame(Graphics graphics) {
		if (coverDepth > 0) {
			return;
		}
		drawBackground(graphics);
		if (GameRoom.busy) {
			statusLabel.paint(graphics);
		}
		if (gameStage != 5) {
			drawSeats(graphics);
		}
		if (GameRoom.busy) {
			if (!GameRoom.specialMode && gameStage != 1 && gameStage != 5) {
				drawNames(graphics);
			}
			if (gameStage != 1 && taskBadge != null && (activeSeat != mySeat || specialMode)) {
				taskBadge.paint(graphics);
			}
			// A spectator without tableVisible sees seats and names only.
			if (spectator && !tableVisible) {
				return;
			}
			if (gameStage == 4) {
				drawFinalHands(graphics);
				if (springFlag == 1) {
					drawSpringEffect(graphics);
				}
			} else if (gameStage == 5) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
			} else if (gameStage == 1) {
				drawDealing(graphics);
			} else {
				drawBidding(graphics);
				if (levelCap == 41) {
					if (bottomCards != null && !bottomHidden) {
						// The four-seat room centres all bottom cards at the top; three-seat rooms
						// centre a row of three.
						drawCardRow(graphics, bottomCards, (getWidth() - (cardWidth - cardOverlap) * (bottomCards.length - 1) - cardWidth) / 2, 4, false, false, false);
						graphics.setColor(15853058);
						graphics.drawString("", getWidth() / 2, seatPositions[rightSeat][1] - 3, 33);
					}
				} else if (bottomCards != null && clockFrame != null) {
					boolean faceDown = false;
					// After a levelCap 7 state-2 call, non-landlords get the bottom cards drawn
					// with the marked face.
					if (levelCap == 7 && doubleState == 2 && landlordId != playerIds[mySeat]) {
						faceDown = true;
					}
					drawCardRow(graphics, bottomCards, (getWidth() - (cardWidth - cardOverlap) * 2 - cardWidth) / 2, 4, false, false, faceDown);
				}
				if (gameStage == 3) {
					if (revealInline && levelCap == 2 && cardsShown && landlordId != playerIds[mySeat]) {
						drawRevealedHand(graphics);
					}
					drawPlays(graphics);
					// Turn messages wait while a reply is pending, an effect or the no-hint panel
					// is running, or a warning is deferred.
					if (!awaitingReply && effectType == -1 && noHintEffect == null && !warnDeferred) {
						if (warnSeat != -1 && warnSeat != mySeat) {
							String name = playerNames[warnSeat];
							int color = Theme.getColor(seatColors[warnSeat]);
							if (seatColors[warnSeat] == 0) {
								color = 16777215;
							}
							String suffix = cardCounts[warnSeat] == 2 ? "" : "";
							int y = (getHeight() - getBarHeight() - Theme.getPrimaryHeight()) / 2;
							drawMessage(graphics, "", -1, UiUtil.clipTextWithDots(Theme.getPrimaryFont(), name, 8), color, suffix, 15853058, y);
						} else if (roomState == 0 && effectType == -1) {
							if (myTurn) {
								if (yourTurnImage == null) {
									yourTurnImage = loadImages(new int[] { 27 })[0];
								}
								int y = -1;
								if (levelCap == 41) {
									// The own-turn image sits above the clock in the four-seat
									// room, above promptY when the own play is standing, and is
									// centred otherwise.
									y = seatPositions[mySeat][1] - clockFrame.getHeight() - yourTurnImage.getHeight();
								} else if (lastPlayerId == playerIds[mySeat]) {
									y = promptY - yourTurnImage.getHeight();
								}
								drawCenterImage(graphics, yourTurnImage, y);
							} else if (leading) {
								int seat = UiUtil.indexOfInt(landlordId, playerIds);
								if (seat != -1) {
									String name = playerNames[seat];
									int color = Theme.getColor(seatColors[seat]);
									if (seatColors[seat] == 0) {
										color = 16777215;
									}
									drawMessage(graphics, "", 15853058, UiUtil.clipTextWithDots(Theme.getPrimaryFont(), name, 8), color,
											"", 15853058, -1);
								}
							}
						}
					}
					if (warnEffects != null) {
						for (int i = 0; i < playerCount; i++) {
							if (warnEffects[i] != null) {
								warnEffects[i].paint(graphics);
								warnEffects[i].update();
							}
						}
					}
					if (noHintEffect != null) {
						if (noHintEffect.isFinished()) {
							noHintEffect = null;
						} else {
							noHintEffect.paint(graphics);
							noHintEffect.update();
						}
					}
				}
			}
			if (gameStage != 5 && gameStage != 1) {
				drawMyHand(graphics, myCards, -1, false);
			}
		}
		drawEffects(graphics);
		drawRevealView(graphics);
		drawPlayedOverlay(graphics);
	}

	/**
	 * Draws the revealed hand at the landlord's side edge. Each 10-card row from splitRows becomes
	 * a column stepping revealStep downward, and columns advance by the card step. revealWidth
	 * records the width so the side plays move clear of it.
	 */
	private void drawRevealedHand(Graphics graphics) {
		if (revealedCards != null) {
			byte[][] rows = splitRows(revealedCards, 10);
			int x = 0;
			int seat = UiUtil.indexOfInt(landlordId, playerIds);
			revealWidth = rowWidth(rows.length);
			if (seat == rightSeat) {
				x = getWidth() - x - revealWidth;
			}
			for (int row = 0; row < rows.length; row++) {
				int y = this.revealTop;
				if (rows[row] != null) {
					for (int i2 = 0; i2 < rows[row].length; i2++) {
						drawCard(graphics, rows[row][i2], x, y, false);
						y += revealStep;
					}
					x += cardWidth - cardOverlap;
				}
			}
		}
	}

	private void startSpringEffect() {
		if (springEffect == null) {
			Image image = loadImages(new int[] { 28 })[0];
			springEffect = new TextPanel(150, 10);
			springEffect.setImageFrames(image, 2);
			springEffect.setPosition((getWidth() - springEffect.getWidth()) / 2, (getHeight() - super.getBarHeight() - springEffect.getHeight()) / 2);
		}
		springEffect.start();
	}

	private void drawSpringEffect(Graphics graphics) {
		if (gameStage == 4 && springFlag == 1 && springEffect != null) {
			if (!springEffect.isFinished()) {
				springEffect.paint(graphics);
				springEffect.update();
			} else {
				springEffect = null;
			}
		}
	}

	/**
	 * Shows the final hands from readResult: left rows at the left edge, right rows right-aligned,
	 * and in the four-seat room the top rows centred, each row half a card lower.
	 */
	private void drawFinalHands(Graphics graphics) {
		byte[][] leftRows = this.leftHandRows;
		byte[][] rightRows = this.rightHandRows;
		byte[][] topRows = this.topHandRows;
		if (seatPositions == null) {
			return;
		}
		int y = seatPositions[leftSeat][1] + faceHeight;
		if (levelCap == 41) {
			y = seatPositions[leftSeat][1];
		}
		int rowHeight = cardHeight / 2;
		if (leftRows != null) {
			for (int row = 0; row < leftRows.length; row++) {
				drawCardRow(graphics, leftRows[row], 0, y + row * rowHeight, false, false, false);
			}
		}
		if (rightRows != null) {
			for (int row = 0; row < rightRows.length; row++) {
				drawCardRow(graphics, rightRows[row], getWidth() - ((rightRows[row].length - 1) * (cardWidth - cardOverlap) + cardWidth), y + row * rowHeight, false, false, false);
			}
		}
		if (levelCap == 41 && topRows != null) {
			for (int row = 0; row < topRows.length; row++) {
				int x = (getWidth() - ((topRows[row].length - 1) * (cardWidth - cardOverlap) + cardWidth)) / 2;
				if (x < 0) {
					x = 0;
				}
				drawCardRow(graphics, topRows[row], x, seatPositions[topSeat][1] + row * rowHeight, false, false, false);
			}
		}
	}

	private int upperRowY() {
		return lowerRowY() - cardHeight - 0;
	}

	private int lowerRowY() {
		// The lower row overlaps the command bar by nothing and sits 2 pixels lower than a flush
		// fit; upperRowY stacks one full card height above it.
		return getHeight() - getBarHeight() - cardHeight + 2;
	}

	// own hand, split into two rows above 17 cards
	private void drawMyHand(Graphics graphics, byte[] cards, int count, boolean highlight) {
		if (cards == null) {
			return;
		}
		int length = cards.length;
		byte[] shown = cards;
		if (count > -1) {
			shown = new byte[count];
			if (count > length) {
				return;
			}
			System.arraycopy(cards, 0, shown, 0, count);
			length = count;
		}
		if (shown != null && shown.length != 0) {
			int lowerX = (getWidth() - (cardWidth - cardOverlap) * length - cardOverlap) / 2;
			int lowerY = lowerRowY();
			if (lowerX < 0) {
				lowerX = 0;
			}
			// The upper row is positioned as if it held 17 cards, so its left edge stays fixed as
			// it fills.
			int upperX = (getWidth() - (cardWidth - cardOverlap) * 16 - cardWidth) / 2;
			if (upperX < 0) {
				upperX = 0;
			}
			// In levelCap 7 rooms the hand is drawn with the marked face until the double option
			// was offered.
			boolean marked = 7 == levelCap && !doubleOffered || highlight;
			// Cards from index 17 go to the upper row. With 20 cards, indexes 17 to 19 are drawn
			// above and 0 to 16 below, and drawCardRow offsets the upper row's selection lookup by
			// 17.
			if (shown.length > 17) {
				byte[] upper = new byte[shown.length - 17];
				System.arraycopy(shown, 17, upper, 0, upper.length);
				byte[] lower = new byte[17];
				System.arraycopy(shown, 0, lower, 0, lower.length);
				drawCardRow(graphics, upper, upperX, upperRowY(), true, true, marked);
				lowerX = (getWidth() - (cardWidth - cardOverlap) * (lower.length - 1) - cardWidth) / 2;
				if (lowerX < 0) {
					lowerX = 0;
				}
				drawCardRow(graphics, lower, lowerX, lowerY, true, false, marked);
			} else {
				drawCardRow(graphics, shown, lowerX, lowerY, true, false, marked);
			}
			if (cardCounts != null && cursorImage != null && cardCounts[mySeat] != 0 && !spectator && count == -1) {
				// The cursor is centred over the visible strip of its card and rises with the card
				// when it is selected.
				if (cursor < 17) {
					graphics.drawImage(cursorImage, lowerX + cursor * (cardWidth - cardOverlap) + (cardWidth - cardOverlap - cursorImage.getWidth()) / 2,
							lowerY - cursorImage.getHeight() - (selected[cursor] == 1 ? raiseOffset : 0), 0);
				} else {
					graphics.drawImage(cursorImage, upperX + (cursor - 17) * (cardWidth - cardOverlap),
							upperRowY() - cursorImage.getHeight() - (selected[cursor] == 1 ? raiseOffset : 0), 0);
				}
			}
			return;
		}
	}

	private void drawCardRow(Graphics graphics, byte[] cards, int x, int y, boolean raiseSelected, boolean upperRow, boolean marked) {
		byte[] row = cards;
		// A row whose first byte is 0 is a pass marker and draws nothing.
		if (row != null && row.length != 0 && selected != null && row[0] != 0) {
			int startY = y;
			for (int i3 = 0; i3 < row.length; i3++) {
				int cardY = y;
				if (raiseSelected) {
					cardY = selected[upperRow ? i3 + 17 : i3] == 1 ? cardY - raiseOffset : cardY;
				}
				if (cardFaces != null) {
					drawCard(graphics, row[i3], x + (cardWidth - cardOverlap) * i3, cardY, marked);
				}
			}
			return;
		}
	}

	/**
	 * Card bytes carry the suit in the high nibble and the rank in the low nibble. Ranks 15 and 14
	 * and marked cards use whole face frames 2, 3 and 1; all others get frame 0 plus a rank glyph
	 * and a suit glyph. Example: suit 3, rank 5 gives rank frame 13 + 6 = 19 and suit frame 1.
	 */
	private void drawCard(Graphics graphics, byte card, int x, int y, boolean marked) {
		if (cardFaces == null) {
			return;
		}
		byte suit = ByteUtil.getHighNibble(card);
		int rank = ByteUtil.getLowNibble(card);
		int face = 0;
		if (marked) {
			face = 1;
		} else if (rank == 15) {
			face = 2;
		} else if (rank == 14) {
			face = 3;
		}
		UiUtil.drawImageFrame(graphics, cardFaces, face, x, y, cardWidth, cardHeight);
		if (face == 0) {
			int suitFrame = -1;
			int rankFrame = -1;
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
			if (rank < 12) {
				rankFrame += rank + 1;
			} else if (rank >= 12) {
				rankFrame += rank - 12;
			}
			// A suit outside 1 to 4 leaves suitFrame at -1, so only the blank face is drawn.
			if (rankFrame != -1 && suitFrame != -1) {
				int rankLeft = 2;
				int rankTop = 2;
				int suitLeft = 2;
				int suitBottom = 2;
				UiUtil.drawImageFrame(graphics, rankImages, rankFrame, x + rankLeft, y + rankTop, rankImages.getWidth() / 13, rankImages.getHeight() / 2);
				UiUtil.drawImageFrame(graphics, suitImages, suitFrame, x + suitLeft, y + cardHeight - suitImages.getHeight() - suitBottom, suitImages.getWidth() / 4, suitImages.getHeight());
			}
		}
	}

	/**
	 * Starts a round from the values readGameInit stored: resets state, finds the own server index
	 * and rotates per-user arrays into local seats.
	 */
	public void startRound() {
		onGameStart(userIds, userNames, userLevels, userStars, userStates, userRanks, userTitles, userBadges, roundNumber, turnSeconds, true);
		resetGame();
		if (spectator) {
			if (dealMode != null) {
				// Spectators see the deal only when dealMode parses to 1 or less; otherwise the
				// table stays hidden.
				if (Integer.parseInt(dealMode) <= 1) {
					dealVisible = true;
				} else {
					tableVisible = false;
					AppController.showMessage("");
				}
			}
			closeResultList();
		} else {
			dealVisible = true;
		}
		playSound("gameStart", 1);
		myServerIndex = UiUtil.indexOfInt(playerIds[mySeat], userIds);
		turnTime = turnSeconds;
		myCards = userCards[myServerIndex];
		// Local seat i takes server entry (myServerIndex + i) % playerTotal. With three players
		// and myServerIndex 2, seats 0, 1, 2 take entries 2, 0, 1.
		for (int i = 0; i < playerTotal; i++) {
			cardCounts[i] = userCards[(myServerIndex + i) % playerTotal].length;
			seatStates[i] = userScores[(myServerIndex + i) % playerTotal];
			seatTaken[i] = userMuteFlags[(myServerIndex + i) % playerTotal] > 0;
			flagStates[i] = userBanFlags[(myServerIndex + i) % playerTotal] > 0;
			seatTimeouts[i] = userTimeouts[(myServerIndex + i) % playerTotal];
		}
		myCards = sortCards(myCards, true);
		cursor = myCards.length - 1;
		callerId = firstCaller;
		activeSeat = UiUtil.indexOfInt(firstCaller, playerIds);
		if (callerId == playerIds[mySeat]) {
			myTurn = true;
		}
		updateOwnRank(userRanks[myServerIndex]);
	}

	/**
	 * Only non-spectators in non-simple call rooms get the dealing animation; everyone else goes
	 * straight to bidding.
	 */
	public void dealCards() {
		if (!spectator && landlordMode && !simpleMode) {
			gameStage = 1;
			dealCount = 1;
			dealTime = System.currentTimeMillis();
		} else {
			beginBidding();
		}
	}

	/**
	 * Step between count items of size size so they fit in space. With space 200, size 40 and
	 * count 10: 40 - (400 - 200) / 9 = 40 - 22 = 18.
	 */
	private int computeStep(int space, int size, int count) {
		return size - (count * size - space) / (count - 1);
	}

	/**
	 * Adds one more visible card every 100 ms until the own count is reached, then starts bidding.
	 */
	private void drawDealing(Graphics graphics) {
		if (dealCount <= cardCounts[mySeat]) {
			drawMyHand(graphics, myCards, dealCount, false);
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - dealTime >= 100L) {
				dealCount++;
				dealTime = currentTimeMillis;
			}
		} else {
			beginBidding();
		}
	}

	/**
	 * Switches to bidding and starts the turn timer. In non-simple call rooms it also places the
	 * task badge beside the own avatar, moved left and up when the goal has three digits or more.
	 */
	public void beginBidding() {
		queued = false;
		gameStage = 2;
		updateButtons();
		resetCountdown();
		if (landlordMode && !simpleMode) {
			taskBadge = buildTaskBadge(taskProgress, taskGoal);
			int x = seatPositions[mySeat][0] + getAvatarWidth() + countDigits.getWidth() / 10 * 2 + 5;
			int y = seatPositions[mySeat][1] + faceHeight - getFontHeight();
			if (taskGoal >= 100) {
				x -= 20;
				y -= taskBadge.getHeight();
			}
			taskBadge.setPosition(x, y);
		}
	}

	/**
	 * Builds the task badge: an icon sprite followed by "progress/goal" written in an image font
	 * that holds only digits and the slash, sized one glyph width per character.
	 */
	public Widget buildTaskBadge(int progress, int goal) {
		Widget badge = new Widget();
		AnimatedImage[] sprites = loadSprites(new int[] { 0, 44 });
		ImageFont digits = new ImageFont(sprites[1].getImage(), "0123456789/");
		Hashtable table = new Hashtable(1);
		table.put("Score", digits);
		TextLayout text = new TextLayout(table);
		String value = new StringBuffer().append(progress).append("/").append(goal).toString();
		text.setSize(digits.getCharWidth() * value.length(), sprites[0].getHeight());
		text.setTexts(new String[] { "Score" }, new String[] { value });
		badge.setSize(sprites[0].getWidth() + text.getWidth(), sprites[0].getHeight());
		text.setPosition(sprites[0].getWidth(), (sprites[0].getHeight() - text.getHeight()) / 2);
		badge.addChild(sprites[0]);
		badge.addChild(text);
		return badge;
	}

	/**
	 * Handles items 605 and 623 after GameRoom declines them. A use aimed at the own seat opens
	 * the played-cards overlay, and the announcement page names the user. It returns false for
	 * other items.
	 */
	public boolean onItemUsed(int itemId, int userId, int targetId) {
		if (super.onItemUsed(itemId, userId, targetId)) {
			return true;
		}
		if (playerIds == null) {
			return true;
		}
		int seat = UiUtil.indexOfInt(userId, playerIds);
		String text = null;
		switch (itemId) {
		case 605:
			if (targetId == playerIds[mySeat]) {
				showingPlayed = true;
				updateButtons();
			}
			text = firstItemUsedText;
			break;
		case 623:
			if (targetId == playerIds[mySeat]) {
				showingPlayed = true;
				updateButtons();
			}
			text = secondItemUsedText;
			break;
		default:
			break;
		}
		if (text != null && playerNames != null) {
			AppController.openTypedPage(7,
					new StringBuffer().append("").append(playerNames[seat]).append("").append("")
					.append(text).toString());
			return true;
		}
		return false;
	}

	/**
	 * Decides the result bonus. A landlord win needs every other seat still holding its dealt
	 * count (17, or 25 in levelCap 41). A loss needs the landlord's remaining count plus
	 * extraCards to equal the full hand: for example 15 + 5 = 20.
	 */
	private boolean isSpring(boolean landlordWins) {
		boolean spring = true;
		int fullHand = 20;
		int dealtHand = 17;
		if (levelCap == 41) {
			fullHand = 33;
			dealtHand = 25;
		}
		if (playerIds != null && cardCounts != null) {
			if (landlordWins) {
				for (int i2 = 0; i2 < playerCount; i2++) {
					if (landlordId != playerIds[i2] && cardCounts[i2] != dealtHand) {
						return false;
					}
				}
				return spring;
			}
			if (cardCounts[UiUtil.indexOfInt(landlordId, playerIds)] + extraCards != fullHand) {
				spring = false;
			}
			return spring;
		}
		return false;
	}

	/**
	 * Records in bidBits which levelCap 7 accept answers a seat gave: kinds 1 to 4 become bits 1,
	 * 2, 4 and 8.
	 */
	private void markBid(int userId, int kind) {
		if (levelCap == 7) {
			if (bidBits == null) {
				bidBits = new int[playerCount];
			}
			int seat = UiUtil.indexOfInt(userId, playerIds);
			int bit = 0;
			if (kind == 1) {
				bit = 1;
			} else if (kind == 2) {
				bit = 2;
			} else if (kind == 3) {
				bit = 4;
			} else if (kind == 4) {
				bit = 8;
			}
			bidBits[seat] |= bit;
		}
	}

	/**
	 * Doublings between the own seat and userId from bidBits. When userId is the landlord, own
	 * bits 1 and 4 count, plus the landlord's answer bits 2 and 8 for each. Otherwise the other
	 * seat's bits 1 and 4 count, plus own answers. Example: a farmer bit 1 answered by landlord
	 * bit 2 gives 2.
	 */
	private int countDoubles(int userId) {
		if (bidBits == null) {
			bidBits = new int[playerCount];
		}
		int doubles = 0;
		int mySeat = this.mySeat;
		int myFirst = bidBits[mySeat] & 1;
		int myFirstAnswer = bidBits[mySeat] >> 1 & 1;
		int mySecond = bidBits[mySeat] >> 2 & 1;
		int mySecondAnswer = bidBits[mySeat] >> 3 & 1;
		int seat = UiUtil.indexOfInt(userId, playerIds);
		int otherFirst = bidBits[seat] & 1;
		int otherFirstAnswer = bidBits[seat] >> 1 & 1;
		int otherSecond = bidBits[seat] >> 2 & 1;
		int otherSecondAnswer = bidBits[seat] >> 3 & 1;
		if (userId == landlordId) {
			if (myFirst == 1) {
				doubles++;
				if (otherFirstAnswer == 1) {
					doubles++;
				}
			}
			if (mySecond == 1) {
				doubles++;
				if (otherSecondAnswer == 1) {
					doubles++;
				}
			}
		} else {
			if (otherFirst == 1) {
				doubles++;
				if (myFirstAnswer == 1) {
					doubles++;
				}
			}
			if (otherSecond == 1) {
				doubles++;
				if (mySecondAnswer == 1) {
					doubles++;
				}
			}
		}
		return doubles;
	}

	/**
	 * Applies one bidding answer from the server. It updates the highest bid, landlord and answer
	 * images, decides whose turn is next, moves bidPhase when the round finished (finished != 0),
	 * takes the bottom cards and plays the answer sound.
	 */
	public void onBid(int actorId, int bid, int finished, int nextId, byte[] cards) {
		if (playerIds != null && bidShown != null) {
			animTicks = 0;
			bidRound++;
			this.lastActorId = actorId;
			activeSeat = UiUtil.indexOfInt(nextId, playerIds);
			// The next seat's old answer is hidden unless the same player acts again.
			if (actorId != nextId) {
				bidShown[activeSeat] = false;
			}
			if (bidPhase == 1) {
				highestBid = highestBid > bid ? highestBid : bid;
			}
			if (bidShown != null && playerIds != null) {
				bidShown[UiUtil.indexOfInt(actorId, playerIds)] = true;
			}
			int shownChoice = bid;
			int sound;
			if (landlordMode) {
				sound = bid == 0 ? 5 : 4;
				if (levelCap == 7) {
					// levelCap 7 codes, as sendCall builds them: 0, 1, 2 for the first call, then
					// 10/11 and 30/31 for non-landlords and 20/21 and 40/41 for the landlord,
					// where a trailing 1 accepts. Each maps to an image index and sound; accepts
					// are recorded by markBid.
					switch (bid) {
					case 0:
						shownChoice = 3;
						sound = 5;
						break;
					case 1:
						shownChoice = 2;
						this.landlordId = actorId;
						doubleState = 1;
						sound = 4;
						break;
					case 2:
						shownChoice = 0;
						this.landlordId = actorId;
						doubleState = 2;
						sound = 9;
						break;
					case 10:
						shownChoice = 5;
						callRound++;
						sound = 11;
						break;
					case 11:
						shownChoice = 4;
						markBid(actorId, 1);
						sound = 10;
						break;
					case 20:
						shownChoice = 7;
						sound = 13;
						break;
					case 21:
						shownChoice = 6;
						markBid(actorId, 2);
						sound = 12;
						break;
					case 30:
						shownChoice = 9;
						callRound++;
						sound = 15;
						break;
					case 31:
						shownChoice = 8;
						markBid(actorId, 3);
						sound = 14;
						break;
					case 40:
						shownChoice = 11;
						sound = 17;
						break;
					case 41:
						shownChoice = 10;
						markBid(actorId, 4);
						sound = 16;
						break;
					default:
						break;
					}
					// After a levelCap 7 accept, stakes are recomputed as currentStake doubled per
					// countDoubles plus startDoubles and state 2. Example: stake 3 with 2 doubles
					// gives 12. The landlord sees both opponents; others see only the landlord.
					if (bid == 2 || bid == 11 || bid == 21 || bid == 31 || bid == 41 || spectator && bid == 1) {
						if (this.landlordId == playerIds[mySeat]) {
							seatStakes[rightSeat] = doubleTimes(currentStake, countDoubles(playerIds[rightSeat]) + startDoubles + (doubleState == 2 ? 1 : 0));
							seatStakes[leftSeat] = doubleTimes(currentStake, countDoubles(playerIds[leftSeat]) + startDoubles + (doubleState == 2 ? 1 : 0));
						} else {
							int seat = UiUtil.indexOfInt(this.landlordId, playerIds);
							seatStakes[seat] = doubleTimes(currentStake, countDoubles(playerIds[seat]) + startDoubles + (doubleState == 2 ? 1 : 0));
						}
					}
				} else if (bidPhase == 1) {
					shownChoice = bid == 0 ? 1 : 0;
					if (bid == 1) {
						this.landlordId = actorId;
					}
					sound = bid == 1 ? 4 : 5;
				} else if (bidPhase == 2) {
					// A successful rob makes the robber landlord and doubles the stake; the second
					// and later robs use a different sound.
					shownChoice = bid == 0 ? 3 : 2;
					if (bid == 1) {
						this.landlordId = actorId;
						callerId = actorId;
						robCount++;
						currentStake *= 2;
						if (robCount > 1) {
							sound = 32;
						} else {
							sound = 6;
						}
					} else {
						sound = 7;
					}
				}
			} else {
				sound = 0 + bid;
			}
			if (bidChoices != null && playerIds != null) {
				bidChoices[UiUtil.indexOfInt(actorId, playerIds)] = shownChoice;
			}
			if (UiUtil.indexOfInt(actorId, playerIds) == mySeat) {
				myTurn = false;
				updateStatus();
			}
			awaitingReply = false;
			if (finished == 0) {
				if (bidShown != null && playerIds != null && nextId == playerIds[mySeat]) {
					myTurn = true;
					bidShown[mySeat] = false;
					choice = 0;
					// In score bidding the last caller with no bid yet starts on choice 1, since
					// declining is not offered.
					if (bidPhase == 1 && bidRound == playerCount - 1 && highestBid == 0 && !landlordMode) {
						choice = 1;
					}
				} else {
					int seat = UiUtil.indexOfInt(nextId, playerIds);
					bidShown[seat] = false;
				}
			} else if (bidPhase == 1) {
				// levelCap 2 moves on to the rob round with the caller as provisional landlord.
				if (levelCap == 2) {
					bidPhase = 2;
					bidRound = 0;
					this.landlordId = actorId;
					if (bidShown != null && playerIds != null && nextId == playerIds[mySeat]) {
						myTurn = true;
						bidShown[mySeat] = false;
					}
				} else if (levelCap == 7) {
					if (bidShown != null && playerIds != null && nextId == playerIds[mySeat]) {
						myTurn = true;
						bidShown[mySeat] = false;
					}
					takeBottomCards(actorId, nextId, cards);
				} else {
					// Other rooms take the next id as landlord. A spectator that did not follow
					// the deal uses the actor instead.
					if (spectator) {
						if (dealVisible) {
							this.landlordId = nextId;
						} else {
							this.landlordId = actorId;
						}
						callerId = nextId;
					} else {
						this.landlordId = nextId;
						callerId = this.landlordId;
					}
					takeBottomCards(actorId, nextId, cards);
					// takeBottomCards has just started the pause when roomState is 0; in that case
					// update enters play three seconds later.
					if (!pausing) {
						gameStage = 3;
						refreshStatus();
					}
				}
			} else if (bidPhase == 2) {
				if (bid == 1) {
					this.landlordId = actorId;
				}
				takeBottomCards(actorId, nextId, cards);
				if (!pausing) {
					// After the rob round the show window opens with the second button focused.
					choice = 1;
					bidPhase = 3;
					setTimer(turnTime);
				}
			}
			if (!pausing) {
				updateButtons();
				if (bidPhase != 3) {
					setTimer(turnTime);
				}
			}
			// Once a levelCap 7 landlord is known the rounds move to 4, or to 5 when that landlord
			// accepted in round 4 (code 21, bit 2).
			if (levelCap == 7) {
				int seat = UiUtil.indexOfInt(this.landlordId, playerIds);
				if (seat != -1) {
					bidPhase = 4;
					if (bidBits != null && (bidBits[seat] >> 1 & 1) == 1) {
						bidPhase = 5;
					}
					updateStatus();
				}
				// A landlord decline in round 4, any round-5 landlord answer, or both non-landlord
				// answers end the doubling; the pause then leads into play.
				if (bid == 20 || bid == 40 || bid == 41 || callRound == 2) {
					bidShown[mySeat] = true;
					callRound = 2;
					startPause();
				}
			}
			if (sound != -1) {
				if (landlordMode && !simpleMode) {
					playSound(soundNames[sound], 1);
				} else {
					playSound("call.mid", 1);
				}
			}
			return;
		}
	}

	/**
	 * Ends bidding: freezes the bid, stores the bottom cards and, when the deal is followed, adds
	 * them to the landlord's count. If the landlord is the own seat, it merges them into the own
	 * hand, re-sorts it and hands it the lead.
	 */
	private void takeBottomCards(int actorId, int nextId, byte[] bottomCards) {
		lastActorId = -1;
		finalBid = highestBid;
		this.bottomCards = bottomCards;
		tableVisible = true;
		if (cardCounts != null && playerIds != null && myCards != null && bidShown != null) {
			if (dealVisible) {
				cardCounts[UiUtil.indexOfInt(landlordId, playerIds)] += bottomCards.length;
			}
			if (landlordId == playerIds[mySeat] && dealVisible) {
				byte[] merged = new byte[myCards.length + this.bottomCards.length];
				System.arraycopy(myCards, 0, merged, 0, myCards.length);
				System.arraycopy(this.bottomCards, 0, merged, myCards.length, this.bottomCards.length);
				myCards = merged;
				lastPlayerId = playerIds[mySeat];
				leading = true;
				if (7 != levelCap) {
					myTurn = true;
				}
				if (levelCap == 2) {
					bidShown[mySeat] = false;
				}
				myCards = sortCards(myCards, true);
				cursor = myCards.length - 1;
			}
			// Rooms other than levelCap 2 and 7 pause before play when roomState is 0.
			if (levelCap != 2 && levelCap != 7 && roomState == 0) {
				startPause();
			}
			return;
		}
	}

	/**
	 * Blocks the timer and soft keys for three seconds; update ends the pause.
	 */
	private void startPause() {
		pausing = true;
		queued = true;
		timerRunning = false;
		pauseStart = System.currentTimeMillis();
		updateButtons();
	}

	/**
	 * Fills the result panel: one row per seat (with doubling rows for levelCap 7), then a
	 * two-column table of stake figures that depends on the room type.
	 */
	public Widget buildResult(ScoreScreen widget) {
		super.wrapPanel(widget);
		int landlordSeat = UiUtil.indexOfInt(landlordId, playerIds);
		for (int i = 0; i < playerCount; i++) {
			Widget row = null;
			if (levelCap == 7) {
				if (landlordSeat == i) {
					// The landlord row sums the farmers' double bits and shows its own answer
					// bits; a farmer row shows its own bits, with the landlord's answer counted
					// only where the farmer doubled.
					row = buildDoubleRows(widget, sumBits(landlordSeat, finalBits, 0), finalBits[landlordSeat] >> 1 & 1, sumBits(landlordSeat, finalBits, 2), finalBits[landlordSeat] >> 3 & 1, widget.getListWidth());
				} else {
					row = buildDoubleRows(widget, finalBits[i] & 1, finalBits[landlordSeat] >> 1 & 1 & (finalBits[i] & 1), finalBits[i] >> 2 & 1,
							finalBits[landlordSeat] >> 3 & 1 & (finalBits[i] >> 2 & 1), widget.getListWidth());
				}
			}
			widget.addItem(widget.buildRow(i, row));
		}
		String[][] unusedRows = (String[][]) null;
		String stakeLabel = landlordMode && !simpleMode ? "" : "";
		String[][] rows;
		// levelCap 2 also shows the final multiple: resultBase doubled once per bomb, spring, rob
		// and shown hand. Example: 3 with one of each gives 3 * 16 = 48.
		if (levelCap == 2) {
			rows = new String[][] { { "", new StringBuffer().append("").append(springFlag).toString() },
					{ "", new StringBuffer().append("").append(bombCount).toString() },
					{ "", new StringBuffer().append("").append(robCount).toString() },
					{ "", new StringBuffer().append("").append(cardsShown ? 1 : 0).toString() },
					{ stakeLabel, new StringBuffer().append("").append(stakeValue).toString() },
					{ "",
					new StringBuffer().append("").append(doubleTimes(resultBase, bombCount + springFlag + robCount + (cardsShown ? 1 : 0))).toString() } };
		} else if (landlordMode) {
			if (levelCap == 7) {
				rows = new String[][] { { "", new StringBuffer().append(" ").append(springFlag).toString() },
						{ "", new StringBuffer().append(" ").append(bombCount).toString() },
						{ "", new StringBuffer().append(" ").append(doubleState == 2 ? 1 : 0).toString() },
						{ stakeLabel, new StringBuffer().append(" ").append(stakeValue).toString() } };
			} else {
				rows = new String[][] { { "", new StringBuffer().append(" ").append(springFlag).toString() },
						{ "", new StringBuffer().append(" ").append(bombCount).toString() },
						{ stakeLabel, new StringBuffer().append(" ").append(stakeValue).toString() },
						{ "", new StringBuffer().append(" ").append(resultValue).toString() } };
			}
		} else {
			rows = new String[][] { { "", new StringBuffer().append(" ").append(springFlag).toString() },
					{ "", new StringBuffer().append(" ").append(bombCount).toString() },
					{ stakeLabel, new StringBuffer().append(" ").append(bidScore).toString() },
					{ "", new StringBuffer().append(" ").append(resultValue).toString() } };
		}
		if (rows != null) {
			int x = (getWidth() - widget.getListWidth()) / 2 + 5;
			int y = 0;
			getFontSets(widget);
			Widget table = new Widget();
			int columns = 2;
			// Entries fill row by row, two per row, so six entries take three rows and four take
			// two.
			int rowCount = (rows.length + columns - 1) / columns;
			int cellWidth = widget.getListWidth() / columns;
			int cellHeight = fontHeight + 4;
			table.setSize(cellWidth * columns, cellHeight * rowCount);
			int length = rows.length;
			for (int i6 = 0; i6 < length; i6++) {
				int row = i6 / columns;
				int column = i6 % columns;
				Object unused = null;
				Widget cell;
				if (columns > 5) {
					cell = buildStatRow(widget, rows[i6], cellWidth);
				} else {
					cell = buildStatRow(widget, rows[i6], cellWidth);
				}
				cell.setPosition(x + cellWidth * column, y + cellHeight * row);
				table.addChild(cell);
			}
			widget.setFooterPanel(table);
		}
		return widget;
	}

	/**
	 * Builds the two-line doubling block of a levelCap 7 result row, each line alternating label
	 * and number fonts.
	 */
	private Widget buildDoubleRows(Widget widget, int firstCount, int firstAnswer, int secondCount, int secondAnswer, int width) {
		String[] keys = { "Attach", "Score", "Attach", "Score" };
		Object unused = null;
		Object unused1 = null;
		String[] firstValues = { "", new StringBuffer().append("").append(firstCount).append("    ").toString(), "",
				new StringBuffer().append("").append(firstAnswer).append("    ").toString() };
		String[] secondValues = { "", new StringBuffer().append("").append(secondCount).append("    ").toString(), "",
				new StringBuffer().append("").append(secondAnswer).append("    ").toString() };
		Widget rows = new Widget();
		Object unused2 = null;
		Object unused3 = null;
		Widget first = buildRow(widget, keys, firstValues, width);
		first.setPosition(0, 0);
		rows.addChild(first);
		Widget second = buildRow(widget, keys, secondValues, width);
		second.setPosition(first.getX(), first.getY() + first.getHeight());
		rows.addChild(second);
		rows.setSize(first.getWidth(), first.getHeight() * 2);
		return rows;
	}

	/**
	 * Builds the result fonts once: an image font of label glyphs under "Attach" and the score
	 * screen's digit font under "Score". fontHeight comes from the label image and sizes every
	 * cell.
	 */
	public Hashtable getFontSets(Widget widget) {
		if (this.fontSets == null) {
			Image[] images = loadImages(new int[] { 29 });
			ImageFont labels = new ImageFont(images[0],
					"\u6625\u5929\u70b8\u5f48\u5e95\u6ce8\u7e3d\u500d\u6578\u5012\u62c9\u7aa9\u58d8\u60b6\u6293\u660e\u724c\u6436\u5730\u4e3b\u5206\u3000");
			ImageFont digits = ((ScoreScreen) widget).getLabelFont("Score");
			this.fontSets = new Hashtable(2);
			this.fontSets.put("Attach", labels);
			this.fontSets.put("Score", digits);
			fontHeight = images[0].getHeight();
		}
		return this.fontSets;
	}

	private Widget buildStatRow(Widget widget, String[] values, int width) {
		TextLayout text = new TextLayout(getFontSets(widget));
		text.setBounds(0, 0, width, fontHeight + 4);
		text.wrap = false;
		text.setTexts(new String[] { "Attach", "Score" }, values);
		return text;
	}

	private Widget buildRow(Widget widget, String[] keys, String[] values, int width) {
		TextLayout text = new TextLayout(getFontSets(widget));
		text.setBounds((getWidth() - width) / 2, 0, width, fontHeight + 4);
		text.setTexts(keys, values);
		return text;
	}

	/**
	 * Counts the bit at shift across all seats except exceptSeat; buildResult uses it for the
	 * landlord's total of farmer doublings.
	 */
	private int sumBits(int exceptSeat, int[] bits, int shift) {
		int sum = 0;
		for (int i3 = 0; i3 < playerCount; i3++) {
			if (i3 != exceptSeat) {
				sum += bits[i3] >> shift & 1;
			}
		}
		return sum;
	}

	// groups sorted cards into {value, count} pairs
	private static byte[][] groupCards(byte[] cards) {
		if (cards != null && cards.length != 0 && cards[0] != 0) {
			int groups = 0;
			byte previous = 0;
			for (int i1 = 0; i1 < cards.length; i1++) {
				if (previous != cards[i1]) {
					previous = cards[i1];
					groups++;
				}
			}
			byte[][] result = new byte[groups][];
			int index = -1;
			byte current = 0;
			for (int i2 = 0; i2 < cards.length; i2++) {
				if (current != cards[i2]) {
					current = cards[i2];
					index++;
					result[index] = new byte[2];
					result[index][0] = cards[i2];
					result[index][1] = 1;
				} else {
					result[index][1]++;
				}
			}
			return result;
		}
		return (byte[][]) null;
	}

	/**
	 * Returns a new hand without the removed cards. Both arguments are sorted in place, first by
	 * whole byte so identical cards group, then by rank. Example: removing {0x25} from {0x35,
	 * 0x25, 0x17} gives {0x35, 0x17}.
	 */
	public static byte[] removeCards(byte[] hand, byte[] removed) {
		if (hand != null && removed != null) {
			sortCards(hand, false);
			sortCards(removed, false);
			byte[][] handGroups = groupCards(hand);
			byte[][] removedGroups = groupCards(removed);
			for (int i = 0; i < removedGroups.length; i++) {
				for (int i1 = 0; i1 < handGroups.length; i1++) {
					if (handGroups[i1][0] == removedGroups[i][0]) {
						handGroups[i1][1] -= removedGroups[i][1];
						break;
					}
				}
			}
			byte[] rest = new byte[hand.length - removed.length];
			int index = 0;
			for (int i1 = 0; i1 < handGroups.length; i1++) {
				for (int i2 = 0; i2 < handGroups[i1][1]; i2++) {
					rest[index++] = handGroups[i1][0];
				}
			}
			sortCards(rest, true);
			sortCards(removed, true);
			return rest;
		}
		return hand;
	}

	/**
	 * Applies one play or pass. It updates the played-card history, the own hand, the seat counts
	 * and the bomb multipliers, raises the low-card warning and hands the turn on. It restarts the
	 * timer and then plays the sound pickPlaySound chose.
	 */
	public void onPlay(int playerId, byte[] cards, int nextId) {
		leading = false;
		bottomHidden = true;
		// While the landlord still holds 20 cards, this play's length is kept for isSpring.
		if (cardCounts != null && playerIds != null && cardCounts[UiUtil.indexOfInt(landlordId, playerIds)] == 20) {
			extraCards = cards.length;
		}
		gameStage = 3;
		bidPhase = -1;
		if (buttonFrame != null) {
			waitImage = null;
			doubleButtonImages = null;
			callButtonImages = null;
			buttonFrame = null;
		}
		if (cards[0] != 0) {
			for (int i1 = 0; i1 < cards.length; i1++) {
				allPlayedCards = append(allPlayedCards, cards[i1]);
			}
			sortCards(allPlayedCards, true);
			sortCards(cards, true);
			this.lastPlayerId = playerId;
			this.lastPlay = cards;
			playCount++;
			passCount = 0;
			if (playerIds != null && cardCounts != null && playedCards != null && myCards != null && playerId == playerIds[mySeat]) {
				myCards = removeCards(myCards, cards);
				cardCounts[mySeat] = myCards.length;
				playedCards[mySeat] = cards;
				lastActorId = playerIds[mySeat];
				lastPlayedByMe = playedCards[mySeat];
				clearSelection();
			}
			if (revealerId == playerId && levelCap == 2 && revealedCards != null) {
				revealedCards = removeCards(revealedCards, cards);
			}
		} else {
			passCount++;
			// When every other seat has passed, the run ends, so the next play counts as a new
			// lead for the repeat sounds.
			if (passCount == playerCount - 1) {
				playCount = 0;
				passCount = 0;
			}
			if (playerIds != null && playedCards != null && playerId == playerIds[mySeat]) {
				playedCards[mySeat] = new byte[] { 0 };
				lastActorId = playerIds[mySeat];
				clearSelection();
			}
		}
		String type = "";
		// recording makes classify store kickerCount and topRank for pickPlaySound; resetAnalysis
		// clears them afterwards.
		if (cards[0] != 0) {
			recording = true;
			type = classify(lastPlayRanks());
		}
		int sound = pickPlaySound(type, cards[0] != 0);
		resetAnalysis();
		int bomb = 0;
		int factor = 2;
		int length = cards.length;
		// Bombs normally double. levelCap 41 scales by length (4 or 5 cards x1, 6 or 7 x2, 8 x3)
		// and gives types ending in WANG x3. Example: a six-card bomb takes a stake of 3 to 6.
		if (type.startsWith("ZHADAN")) {
			bomb = 1;
			if (levelCap == 41) {
				if (length == 4) {
					factor = 1;
				} else if (length == 5) {
					factor = 1;
				} else if (length == 6) {
					factor = 2;
				} else if (length == 7) {
					factor = 2;
				} else if (length == 8) {
					factor = 3;
				}
			}
		}
		if (levelCap == 41) {
			if (type.endsWith("WANG")) {
				if (playerIds != null && playerId != playerIds[mySeat]) {
					cannotBeat = true;
				}
				factor = 3;
				bomb = 1;
			}
		} else if (type.endsWith("WANG")) {
			if (playerIds != null && playerId != playerIds[mySeat]) {
				cannotBeat = true;
			}
			bomb = 1;
		}
		if (bomb != 0) {
			multiplier *= factor;
			currentStake *= factor;
			// While a bomb animation runs with roomState 0, queued is held true until endEffect
			// clears it.
			if (roomState == 0 && (effectType == 7 || effectType == 9)) {
				queued = true;
			}
			if (levelCap == 7) {
				for (int i3 = 0; i3 < playerCount; i3++) {
					seatStakes[i3] *= factor;
				}
			}
		}
		// The left seat's play is the one that hands the turn to the own seat, so only it sets
		// myTurn.
		if (playerIds != null && playerId == playerIds[leftSeat]) {
			playedCards[leftSeat] = cards;
			if (cards[0] != 0) {
				cardCounts[leftSeat] -= cards.length;
			}
			myTurn = true;
		} else if (levelCap == 41 && playedCards != null && playerId == playerIds[topSeat]) {
			playedCards[topSeat] = cards;
			if (cards[0] != 0) {
				cardCounts[topSeat] -= cards.length;
			}
		} else if (playedCards != null && playerId == playerIds[rightSeat]) {
			playedCards[rightSeat] = cards;
			if (cards[0] != 0) {
				cardCounts[rightSeat] -= cards.length;
			}
		}
		// warn when a player is down to one or two cards
		if (cards[0] != 0 && activeSeat != -1 && cardCounts[activeSeat] < 3 && cardCounts[activeSeat] > 0) {
			warnSeat = activeSeat;
			// During an effect the warning is deferred so it does not cover the animation;
			// otherwise running effect images are dropped.
			if (effectType != -1) {
				warnDeferred = true;
			} else {
				queued = false;
				clearEffects();
			}
			warnTime = System.currentTimeMillis();
			if (warnEffects == null) {
				warnEffects = new TextPanel[playerCount];
				warnImage = loadImages(new int[] { 30 })[0];
			}
			warnEffects[warnSeat] = new TextPanel(150, -1);
			warnEffects[warnSeat].setImageFrames(warnImage, 2);
			warnEffects[warnSeat].start();
			int warnX = 0;
			// Own and right seats show the warning left of the avatar, left and top seats right of
			// it.
			if (warnSeat != mySeat && warnSeat != rightSeat) {
				if (warnSeat == leftSeat || warnSeat == topSeat) {
					warnX = seatPositions[warnSeat][0] + faceWidth;
				}
			} else {
				warnX = seatPositions[warnSeat][0] - warnEffects[warnSeat].getWidth();
			}
			warnEffects[warnSeat].setPosition(warnX, seatPositions[warnSeat][1] + getAvatarHeight() - warnEffects[warnSeat].getHeight() - 2);
		} else {
			warnSeat = -1;
			warnDeferred = false;
		}
		activeSeat = UiUtil.indexOfInt(nextId, playerIds);
		lastActorId = playerId;
		awaitingReply = false;
		playedCards[activeSeat] = null;
		if (myTurn) {
			byte[] ranks = lastPlayRanks();
			// With one card left, a multi-card play or a single rank 15 cannot be beaten, so the
			// next timer tick passes automatically.
			if (cardCounts[mySeat] == 1 && (ranks.length == 1 && ranks[0] == 15 || ranks.length > 1)) {
				lastCardAuto = true;
			} else {
				lastCardAuto = false;
			}
			validateSelection();
		}
		updateButtons();
		setTimer(turnTime);
		refreshStatus();
		if (sound != -1) {
			if (landlordMode && !simpleMode) {
				// In non-simple rooms the bomb sound waits for the chest to land in drawEffects.
				if (sound == 31) {
					bombSoundPending = true;
				} else {
					playSound(soundNames[sound], 1);
				}
			} else if (sound == 31) {
				playSound("boom", 1);
			} else if (cards[0] == 0) {
				playSound("play.mid", 1);
			} else {
				playSound(soundNames[19], 1);
			}
		}
	}

	/**
	 * Releases the hold an effect set: the deferred warning may now show and queued is cleared.
	 */
	private void endEffect() {
		warnDeferred = false;
		queued = false;
	}

	/**
	 * Sounds are logged through AppController only while roomState is 0; both branches make the
	 * same call.
	 */
	private void playSound(String name, int count) {
		if (roomState == 0) {
			if (name.indexOf(".") == -1 && name.indexOf(".mid") == -1) {
				AppController.logEvent(name, count);
			} else {
				AppController.logEvent(name, count);
			}
		}
	}

	public void handleAction(int action, ByteReader reader) {
		super.onLeaveReply(action, reader);
		if (roomState == 0) {
			queued = false;
		}
		updateStatus();
	}

	private void refreshStatus() {
		updateStatus();
	}

	/**
	 * Drops the selection, parks the cursor on the smallest card and ends the own turn after the
	 * own play or pass arrives.
	 */
	private void clearSelection() {
		clearSelected();
		if (myCards != null) {
			cursor = myCards.length - 1;
		}
		myTurn = false;
	}

	/**
	 * Draws bidding: each answered seat's answer image near its avatar, the own answer buttons
	 * while it is the own turn, and a message naming the seat being waited for. Button images load
	 * lazily by room type.
	 */
	private void drawBidding(Graphics graphics) {
		if (gameStage == 2 && !cardsShown && bidShown != null) {
			if (landlordMode) {
				if (buttonFrame == null) {
					buttonFrame = loadImages(new int[] { 31 })[0];
				}
				this.buttonWidth = buttonFrame.getWidth();
				buttonHeight = buttonFrame.getHeight();
				if (levelCap == 7) {
					if (doubleButtonImages == null) {
						doubleButtonImages = loadImages(new int[] { 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43 });
					}
				} else if (callButtonImages == null) {
					callButtonImages = loadImages(new int[] { 48, 49, 50, 51, 52, 53 });
				}
			} else {
				if (scoreButtons == null) {
					scoreButtons = loadImages(new int[] { 54 })[0];
				}
				this.buttonWidth = scoreButtons.getWidth() / 8;
				buttonHeight = scoreButtons.getHeight();
			}
			if (seatPositions != null && bidChoices != null) {
				for (int i = 0; i < playerCount; i++) {
					// In the four-seat room the own answer is not redrawn.
					if (bidShown[i] && (i != mySeat || levelCap != 41)) {
						int width = this.buttonWidth;
						if (levelCap == 7) {
							width = doubleButtonImages[bidChoices[i]].getWidth();
						} else if (landlordMode) {
							width = callButtonImages[bidChoices[i]].getWidth();
						}
						int x = seatPositions[i][0] + faceWidth / 2 - width / 2;
						int y = seatPositions[i][1] + faceHeight;
						if (seatBadges != null && seatBadges[i] != null) {
							y = seatBadges[i].getY() + seatBadges[i].getHeight() + 2;
						}
						if (i == mySeat) {
							x = (getWidth() - width) / 2;
							y = seatPositions[mySeat][1] - buttonHeight;
						}
						if (levelCap == 41) {
							if (i == topSeat) {
								x = seatPositions[topSeat][0] - width;
								y = seatPositions[topSeat][1];
							} else if (i != mySeat) {
								y = seatPositions[i][1] - buttonHeight;
								if (i == leftSeat) {
									x = 0;
								} else if (i == rightSeat) {
									x = getWidth() - width;
								}
							}
						}
						if (x + width > getWidth()) {
							x = getWidth() - width;
						} else if (x < 0) {
							x = 0;
						}
						if (landlordMode) {
							if (levelCap == 7) {
								drawButton(graphics, doubleButtonImages[bidChoices[i]], x, y, false, false);
							} else {
								drawButton(graphics, callButtonImages[bidChoices[i]], x, y, false, false);
							}
						} else {
							drawScoreButton(graphics, bidChoices[i], x, y, width, buttonHeight);
						}
					}
				}
			}
			if (!bidShown[mySeat] && myTurn && !spectator) {
				int y = this.promptY;
				if (!landlordMode && !pausing) {
					// x is set so that the pass button, one width to its left, and the 3 -
					// highestBid score buttons are centred together. Focused frames are 0 to 3 and
					// unfocused ones 4 to 7: with highestBid 1 and choice 1, score 2 uses frame 2
					// and score 3 frame 7.
					int x = (getWidth() - (this.buttonWidth + 0) * (3 - (highestBid + 1))) / 2;
					if (gameStage != 2 || bidRound != playerCount - 1 || highestBid != 0) {
						drawScoreButton(graphics, choice == 0 ? 0 : 4, x - (this.buttonWidth + 0), y, this.buttonWidth, buttonHeight);
					}
					int column = 0;
					for (int score = highestBid + 1; score < 4; score++) {
						drawScoreButton(graphics, highestBid + choice == score ? score : score + 4, x + (this.buttonWidth + 0) * column++, y, this.buttonWidth, buttonHeight);
					}
				} else if (landlordMode) {
					if (bidPhase == 1) {
						if (levelCap == 7) {
							// A levelCap 7 first call shows one pair of buttons until the decline
							// switched to doubleOffered, then the other pair. The last caller with
							// no bid gets no decline button.
							if (doubleOffered) {
								drawButton(graphics, doubleButtonImages[2], centerX - this.buttonWidth, y, choice == 0, true);
								if (gameStage != 2 || bidRound != playerCount - 1 || highestBid != 0) {
									drawButton(graphics, doubleButtonImages[3], centerX + 5, y, choice == 1, true);
								}
							} else {
								drawButton(graphics, doubleButtonImages[0], centerX - this.buttonWidth, y, choice == 0, true);
								drawButton(graphics, doubleButtonImages[1], centerX + 5, y, choice == 1, true);
							}
						} else {
							drawButton(graphics, callButtonImages[0], centerX - this.buttonWidth, y, choice == 0, true);
							if (gameStage != 2 || bidRound != playerCount - 1 || highestBid != 0) {
								drawButton(graphics, callButtonImages[1], centerX + 5, y, choice == 1, true);
							}
						}
					}
					if (levelCap == 2) {
						if (bidPhase == 2) {
							drawButton(graphics, callButtonImages[2], centerX - this.buttonWidth, y, choice == 0, true);
							drawButton(graphics, callButtonImages[3], centerX + 5, y, choice == 1, true);
						} else if (bidPhase == 3) {
							drawButton(graphics, callButtonImages[4], centerX - this.buttonWidth, y, choice == 0, true);
							drawButton(graphics, callButtonImages[5], centerX + 5, y, choice == 1, true);
						}
					} else if (levelCap == 7) {
						if (bidPhase == 4) {
							// Round 4 and 5 buttons differ for the landlord and the others.
							boolean isLandlord = UiUtil.indexOfInt(landlordId, playerIds) == mySeat;
							drawButton(graphics, isLandlord ? doubleButtonImages[6] : doubleButtonImages[4], centerX - this.buttonWidth, y, choice == 0, true);
							drawButton(graphics, isLandlord ? doubleButtonImages[7] : doubleButtonImages[5], centerX + 5, y, choice == 1, true);
						} else if (bidPhase == 5) {
							boolean isLandlord = UiUtil.indexOfInt(landlordId, playerIds) == mySeat;
							drawButton(graphics, isLandlord ? doubleButtonImages[10] : doubleButtonImages[8], centerX - this.buttonWidth, y, choice == 0, true);
							drawButton(graphics, isLandlord ? doubleButtonImages[11] : doubleButtonImages[9], centerX + 5, y, choice == 1, true);
						}
					}
				}
			}
			if (activeSeat != mySeat) {
				String prefix = "";
				int color = Theme.getColor(seatColors[activeSeat]);
				if (seatColors[activeSeat] == 0) {
					color = 16777215;
				}
				String name = playerNames[activeSeat];
				String suffix = null;
				if (levelCap != 7) {
					if (bidPhase == 1) {
						if (landlordMode) {
							suffix = "";
						} else {
							suffix = "";
						}
					} else if (bidPhase == 2) {
						suffix = "";
					} else {
						suffix = "";
					}
				} else if (bidPhase == 1) {
					suffix = "";
				} else {
					int landlordSeat = UiUtil.indexOfInt(landlordId, playerIds);
					if (landlordSeat != -1 && !pausing) {
						if (bidPhase == 4) {
							if (activeSeat == landlordSeat) {
								suffix = "";
							} else {
								suffix = "";
							}
						} else if (bidPhase == 5) {
							if (activeSeat == landlordSeat) {
								suffix = "";
							} else {
								suffix = "";
							}
						}
					}
				}
				if (suffix != null) {
					drawMessage(graphics, prefix, 15853058, UiUtil.clipTextWithDots(Theme.getPrimaryFont(), name, 8), color, suffix, 15853058, -1);
				}
			}
			return;
		}
	}

	public void drawReady(Graphics graphics) {
		if (readyImage == null) {
			readyImage = loadImages(new int[] { 55 })[0];
		}
		drawBottomImage(graphics, readyImage);
		updateStatus();
	}

	public void onTimerSet(int time) {
		setTimer(time);
		updateStatus();
	}

	/**
	 * Draws the loading sprite and advances it one of its four frames per paint, wrapping back to
	 * 0.
	 */
	public void drawLoading(Graphics graphics) {
		if (loadingSprite == null) {
			loadingSprite = UiUtil.createSprites(new int[] { 1 }, "gameComm.pak")[0];
			loadingSprite.setImageFrames(loadingSprite.getImage(), 4);
			loadingSprite.setPosition((getWidth() - loadingSprite.getWidth()) / 2, (getHeight() - getBarHeight() - loadingSprite.getHeight()) / 2);
		}
		loadingSprite.paint(graphics);
		int frame = (loadingSprite.getFrameCell() + 1) % loadingSprite.getFrameCount();
		loadingSprite.setFrameValue(frame);
	}

	public void drawBottomImage(Graphics graphics, Image image) {
		if (image == null) {
			return;
		}
		int y = getHeight() - getBarHeight() + (super.getBarHeight() - image.getHeight()) / 2;
		graphics.drawImage(image, getWidth() / 2, y, 17);
	}

	public void drawCenterImage(Graphics graphics, Image image, int y) {
		if (image == null) {
			return;
		}
		if (y == -1) {
			y = (getHeight() - getBarHeight() - image.getHeight()) / 2;
		}
		graphics.drawImage(image, getWidth() / 2, y, 17);
	}

	/**
	 * Draws prefix, name and suffix as one centred line in three colours, -1 meaning white. The
	 * default y is the screen centre, or just above the own avatar in the four-seat room. A null
	 * part draws nothing.
	 */
	public void drawMessage(Graphics graphics, String prefix, int prefixColor, String name, int nameColor, String suffix, int suffixColor, int y) {
		if (prefix != null && name != null && suffix != null) {
			if (y == -1) {
				y = (getHeight() - getBarHeight() - Theme.getPrimaryHeight()) / 2;
				if (levelCap == 41) {
					y = seatPositions[mySeat][1] - Theme.getPrimaryHeight() - 2;
				}
			}
			int prefixWidth = UiUtil.stringWidth(prefix, Theme.getPrimaryFont());
			int nameWidth = UiUtil.stringWidth(name, Theme.getPrimaryFont());
			int totalWidth = prefixWidth + nameWidth + UiUtil.stringWidth(suffix, Theme.getPrimaryFont());
			int x = (getWidth() - totalWidth) / 2;
			if (prefixColor == -1) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(prefixColor);
			}
			graphics.drawString(prefix, x, y, 20);
			int nameX = x + prefixWidth;
			graphics.setColor(nameColor);
			graphics.drawString(name, nameX, y, 20);
			int suffixX = nameX + nameWidth;
			if (suffixColor == -1) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(suffixColor);
			}
			graphics.drawString(suffix, suffixX, y, 20);
			return;
		}
	}

	private void drawScoreButton(Graphics graphics, int frame, int x, int y, int width, int height) {
		// Spectators see score buttons only when they follow the deal.
		if ((!spectator || dealVisible) && scoreButtons != null) {
			if (animTicks < 10) {
				animTicks++;
			}
			UiUtil.drawImageFrame(graphics, scoreButtons, frame, x, y, width, height);
		}
	}

	/**
	 * Framed buttons are centred in buttonFrame, with the frame itself drawn only when focused.
	 * Unframed ones are only centred vertically.
	 */
	private void drawButton(Graphics graphics, Image image, int x, int y, boolean focused, boolean framed) {
		if (framed) {
			if (focused) {
				graphics.drawImage(buttonFrame, x, y, 20);
			}
			graphics.drawImage(image, x + (buttonFrame.getWidth() - image.getWidth()) / 2,
					y + (buttonFrame.getHeight() - image.getHeight()) / 2, 20);
		} else {
			graphics.drawImage(image, x, y + (buttonFrame.getHeight() - image.getHeight()) / 2, 20);
		}
	}

	/**
	 * Sets the command-bar status text for the current stage and turn, then fits the label between
	 * the two soft buttons.
	 */
	private void updateStatus() {
		if (roomState != 0) {
			statusLabel.setText("");
		} else if (gameStage == 1) {
			statusLabel.setText("");
		} else if (!spectator && gameStage != 3) {
			if (myTurn) {
				if (gameStage == 2) {
					statusLabel.setText("");
					if (landlordMode) {
						statusLabel.setText("\u7b49\u60a8\u53eb\u5730\u4e3b\uff01");
					}
					if (bidPhase != 1) {
						statusLabel.setText("");
					}
				}
			} else {
				showStakeStatus();
			}
		} else if (myTurn && !spectator && !awaitingReply && roomState == 0) {
			statusLabel.setText("7\u9375\u63d0\u793a\u51fa\u724c\uff01");
		} else {
			showStakeStatus();
		}
		int x = CommandBar.buttonWidth + 1;
		int width = getWidth() - 2 * x;
		int height = CommandBar.barHeight - 1 - 4;
		int y = getHeight() - CommandBar.barHeight + 2;
		statusLabel.setBounds(x, y, width, height);
		statusLabel.setTextColor(16777215);
		statusLabel.setAutoScroll(false);
		statusLabel.setAlign(1);
	}

	/**
	 * Writes the stake line. A levelCap 7 landlord sees both opponents' stakes, others the
	 * landlord's; Math.abs shows a negative stake as its size.
	 */
	private void showStakeStatus() {
		String stakeLabel = "";
		String valueLabel = "";
		String bidLabel = "";
		if (levelCap == 7) {
			int landlordSeat = UiUtil.indexOfInt(landlordId, playerIds);
			if (landlordSeat != -1) {
				if (landlordSeat == mySeat) {
					statusLabel.setText(new StringBuffer().append(stakeLabel).append(":").append(Math.abs(seatStakes[leftSeat])).append("  ").append(stakeLabel)
							.append(":").append(Math.abs(seatStakes[rightSeat])).toString());
				} else {
					statusLabel.setText(new StringBuffer().append(stakeLabel).append(":").append(Math.abs(seatStakes[landlordSeat])).toString());
				}
			}
		} else if (landlordMode && !simpleMode) {
			statusLabel.setText(new StringBuffer().append(stakeLabel).append(":").append(currentStake).append("  ").append(valueLabel).append(":").append(stakeValue)
					.toString());
		} else {
			statusLabel.setText(new StringBuffer().append(stakeLabel).append(":").append(currentStake).append("  ").append(bidLabel).append(":").append(finalBid)
					.toString());
		}
	}

	/**
	 * Draws the own clock in the four-seat room while all three watched counts are non-zero and no
	 * reply is pending. Spectators always see it expired.
	 */
	private void drawClock(Graphics graphics, int x, int y) {
		if (clockFrame != null && clockBlink != null && clockDigits != null && clockFrame != null && cardCounts != null) {
			if (cardCounts[leftSeat] != 0 && cardCounts[rightSeat] != 0 && cardCounts[mySeat] != 0 && !awaitingReply && activeSeat != -1) {
				if (spectator) {
					countdown = 0;
				}
				int seconds = countdown >= 0 ? countdown : 0;
				if (seconds == 0) {
					UiUtil.drawImageFrame(graphics, clockBlink, blinkFrame, x + (clockFrame.getWidth() - clockBlink.getWidth() / 2) / 2,
							y + (clockFrame.getHeight() - clockBlink.getHeight()) / 2, clockBlink.getWidth() / 2, clockBlink.getHeight());
				} else {
					graphics.drawImage(clockFrame, x, y, 20);
					int digitsY = y + clockFrame.getHeight() - clockDigits.getHeight() - 2;
					UiUtil.drawNumber(graphics, clockDigits, clockDigits.getWidth() / 10, clockDigits.getHeight(), seconds, x + clockFrame.getWidth() / 2, digitsY, 1,
							false);
				}
			}
			return;
		}
	}

	/**
	 * Four-seat rooms show every play in one block under the top seat, starting at the left seat's
	 * avatar centre, or at x 0 for 24 cards or more.
	 */
	private void drawCenterPlay(Graphics graphics, byte[] cards) {
		if (cards != null && (cards.length != 1 || cards[0] != 0)) {
			int x = seatPositions[leftSeat][0] + faceWidth / 2;
			if (cards.length >= 24) {
				x = 0;
			}
			int width = getWidth() - x * 2;
			int badgeHeight = seatBadges[mySeat] == null ? 0 : seatBadges[mySeat].getHeight();
			drawWrapped(graphics, cards, x, seatPositions[topSeat][1] + faceHeight + badgeHeight + getFontHeight() - 5, width);
			return;
		}
	}

	private void drawWrapped(Graphics graphics, byte[] cards, int x, int y, int width) {
		if (cards != null && (cards.length != 0 || cards[0] != 0)) {
			// Number of cards whose row fits in width. With width 200, card 20 and overlap 9: (200
			// - 20 + 9) / 11 = 17, and rowWidth(17) = 196.
			int columns = (width - cardWidth + cardOverlap) / (cardWidth - cardOverlap);
			int rowHeight = cardHeight / 2;
			byte[][] rows = splitRows(cards, columns);
			if (rows != null) {
				for (int row = 0; row < rows.length; row++) {
					// A single row is centred; several rows start at x.
					drawCardRow(graphics, rows[row], rows.length > 1 ? x : x + (width - (cardWidth - cardOverlap) * rows[row].length - cardOverlap) / 2,
							y + row * rowHeight, false, false, false);
				}
			}
			return;
		}
	}

	private boolean isEmptyPlay(byte[] cards) {
		return cards == null || cards.length <= 0 || cards[0] == 0;
	}

	/**
	 * Width of count overlapping cards: with step 11 and card width 20, rowWidth(5) = 4 * 11 + 20
	 * = 64.
	 */
	private int rowWidth(int count) {
		return (count - 1) * (cardWidth - cardOverlap) + cardWidth;
	}

	/**
	 * Side plays sit just below the left seat's badge, or below its avatar when there is no badge.
	 */
	private int sideCardsY() {
		int y = seatPositions[leftSeat][1] + faceHeight;
		if (seatBadges != null && seatBadges[leftSeat] != null) {
			y = seatBadges[leftSeat].getY() + seatBadges[leftSeat].getHeight() + 2;
		}
		return y;
	}

	private void drawLeftPlay(Graphics graphics, byte[] cards) {
		if (cards != null && (cards.length != 1 || cards[0] != 0)) {
			if (levelCap == 41) {
				drawCenterPlay(graphics, cards);
			} else {
				// The left seat's cards move right of the revealed hand when that seat is the
				// revealed landlord.
				drawCardRow(graphics, cards, landlordId == playerIds[leftSeat] && cardsShown ? revealWidth + 2 : sideMargin, sideCardsY(), false, false, false);
			}
			return;
		}
	}

	private void drawTopPlay(Graphics graphics, byte[] cards) {
		if (cards != null && (cards.length != 1 || cards[0] != 0)) {
			if (levelCap == 41) {
				drawCenterPlay(graphics, cards);
			} else {
				drawCardRow(graphics, cards, (getWidth() - rowWidth(cards.length)) / 2, seatPositions[topSeat][1] + faceHeight, false, false, false);
			}
			return;
		}
	}

	private void drawRightPlay(Graphics graphics, byte[] cards) {
		if (cards != null && (cards.length != 1 || cards[0] != 0)) {
			if (levelCap == 41) {
				drawCenterPlay(graphics, cards);
			} else {
				drawCardRow(graphics, cards, (landlordId == playerIds[rightSeat] && cardsShown ? getWidth() - revealWidth - 2 : rightEdge) - rowWidth(cards.length), sideCardsY(), false, false, false);
			}
			return;
		}
	}

	private void drawOwnPlay(Graphics graphics, byte[] cards) {
		if (cards != null && (cards.length != 1 || cards[0] != 0)) {
			if (levelCap == 41) {
				drawCenterPlay(graphics, cards);
			} else if (cards != null) {
				drawCardRow(graphics, cards, (getWidth() - rowWidth(cards.length)) / 2, promptY, false, false, false);
			}
			return;
		}
	}

	// shows the last plays and a pass mark for the last actor
	private void drawPlays(Graphics graphics) {
		if (gameStage == 3 && playedCards != null && playerIds != null) {
			try {
				byte[] mine = playedCards[mySeat];
				byte[] left = playedCards[leftSeat];
				byte[] top = playedCards[topSeat];
				byte[] right = playedCards[rightSeat];
				int lastActorId = this.lastActorId;
				byte[] lastPlayedByMe = this.lastPlayedByMe;
				// If the last actor played, its cards are shown. If it passed, the most recent
				// play among the other seats is shown instead, and a pass mark is drawn at the
				// last actor.
				if (lastActorId == playerIds[leftSeat]) {
					if (!isEmptyPlay(left)) {
						drawLeftPlay(graphics, left);
					} else {
						if (levelCap == 41 && !isEmptyPlay(top)) {
							drawTopPlay(graphics, top);
						} else if (!isEmptyPlay(right)) {
							drawRightPlay(graphics, right);
						} else {
							drawOwnPlay(graphics, lastPlayedByMe);
						}
						drawPass(graphics, playerIds[leftSeat]);
					}
				} else if (lastActorId == playerIds[mySeat]) {
					if (!isEmptyPlay(mine)) {
						drawOwnPlay(graphics, lastPlayedByMe);
					} else {
						if (!isEmptyPlay(left)) {
							drawLeftPlay(graphics, left);
						} else if (levelCap == 41 && !isEmptyPlay(top)) {
							drawTopPlay(graphics, top);
						} else {
							drawRightPlay(graphics, right);
						}
						drawPass(graphics, playerIds[mySeat]);
					}
				} else if (lastActorId == playerIds[rightSeat]) {
					if (!isEmptyPlay(right)) {
						drawRightPlay(graphics, right);
					} else {
						if (!isEmptyPlay(mine)) {
							drawOwnPlay(graphics, lastPlayedByMe);
						} else if (isEmptyPlay(left) && levelCap == 41) {
							if (levelCap == 41) {
								drawTopPlay(graphics, top);
							}
						} else {
							drawLeftPlay(graphics, left);
						}
						drawPass(graphics, playerIds[rightSeat]);
					}
				} else if (levelCap == 41 && lastActorId == playerIds[topSeat]) {
					if (!isEmptyPlay(top)) {
						drawTopPlay(graphics, top);
					} else {
						if (!isEmptyPlay(right)) {
							drawRightPlay(graphics, right);
						} else if (!isEmptyPlay(mine)) {
							drawOwnPlay(graphics, lastPlayedByMe);
						} else {
							drawLeftPlay(graphics, left);
						}
						drawPass(graphics, playerIds[topSeat]);
					}
				}
			} catch (Exception e) {}
			return;
		}
	}

	/**
	 * The pass image is chosen by soundCycle, so it matches the pass sound. The top seat's image
	 * is right-aligned to the avatar's left edge; others are centred under the badge and clamped
	 * to the screen, and the own one sits above the avatar.
	 */
	private void drawPass(Graphics graphics, int userId) {
		int seat = UiUtil.indexOfInt(userId, playerIds);
		int x = seatPositions[seat][0];
		int y = seatPositions[seat][1] + faceHeight;
		if (seatBadges != null && seatBadges[seat] != null) {
			y = seatBadges[seat].getY() + seatBadges[seat].getHeight();
		}
		if (passImages == null) {
			passImages = loadImages(new int[] { 45, 46, 56 });
		}
		int frame = this.soundCycle;
		if (frame >= passImages.length) {
			frame %= passImages.length;
		}
		if (levelCap == 41 && seat == topSeat) {
			graphics.drawImage(passImages[frame], x, seatPositions[seat][1], 24);
		} else {
			if (seat == mySeat) {
				y = seatPositions[seat][1] - passImages[frame].getHeight() - 3;
			}
			int centerX = x + faceWidth / 2;
			int width = passImages[frame].getWidth();
			if (centerX + width / 2 > getWidth()) {
				centerX = getWidth() - width / 2;
			} else if (centerX - width / 2 < 0) {
				centerX = width / 2;
			}
			graphics.drawImage(passImages[frame], centerX, y, 17);
		}
	}

	public void setContentHeight(int value) {
		resultList.setContentLength(value);
	}

	/**
	 * Scores above 3 are ignored. choice is stored relative to highestBid, and awaitingReply
	 * blocks a second send until onBid answers.
	 */
	private void sendScoreBid(int score) {
		if (score > 3) {
			return;
		}
		choice = normalizeBid(score);
		if (myTurn && !awaitingReply) {
			awaitingReply = true;
			if (playerIds == null) {
				return;
			}
			sendBid(score, -1, -1, " ");
			updateButtons();
		}
	}

	/**
	 * Sends one call or doubling answer. In a levelCap 7 first call a decline sends nothing; it
	 * only switches to the doubleOffered buttons. The packet carries the header,
	 * GameRoom.turnTime, own id, the answer code and a 0 byte.
	 */
	private void sendCall(boolean accept) {
		if (awaitingReply) {
			return;
		}
		awaitingReply = true;
		updateButtons();
		int answer = -1;
		boolean isLandlord = UiUtil.indexOfInt(landlordId, playerIds) == mySeat;
		if (levelCap == 7) {
			if (bidPhase == 1) {
				if (doubleOffered) {
					answer = accept ? 1 : 0;
				} else {
					if (!accept) {
						awaitingReply = false;
						doubleOffered = true;
						if (bidRound == playerCount - 1 && highestBid == 0) {
							choice = 0;
						}
						updateButtons();
						return;
					}
					answer = 2;
				}
			} else if (bidPhase == 4) {
				if (isLandlord) {
					answer = accept ? 21 : 20;
				} else {
					answer = accept ? 11 : 10;
				}
				lastAnswer = accept ? 1 : 0;
			} else if (bidPhase == 5) {
				if (isLandlord) {
					answer = accept ? 41 : 40;
				} else {
					answer = accept ? 31 : 30;
				}
				lastShieldAnswer = accept ? 1 : 0;
			}
		} else {
			answer = accept ? 1 : 0;
		}
		choice = accept ? 0 : 1;
		if (playerIds == null) {
			return;
		}
		ByteWriter writer = new ByteWriter(13);
		writer.writeBytes(new byte[] { 7, 1, 13 });
		writer.writeInt(GameRoom.turnTime);
		writer.writeInt(playerIds[mySeat]);
		writer.writeByte(answer);
		writer.writeByte(0);
		PacketHandler.sendPacket(writer.toByteArray());
	}

	/**
	 * Sends the rob answer as 1 or 0 with two zero bytes and an empty length-prefixed field.
	 */
	private void sendRob(boolean accept) {
		if (awaitingReply) {
			return;
		}
		awaitingReply = true;
		updateButtons();
		choice = accept ? 0 : 1;
		if (playerIds == null) {
			return;
		}
		ByteWriter writer = new ByteWriter(16);
		writer.writeBytes(new byte[] { 7, 1, 14 });
		writer.writeInt(GameRoom.turnTime);
		writer.writeInt(playerIds[mySeat]);
		writer.writeByte(accept ? 1 : 0);
		writer.writeByte(0);
		writer.writeByte(0);
		writer.writeLengthPrefixed("".getBytes());
		PacketHandler.sendPacket(writer.toByteArray());
	}

	/**
	 * Declining to show sends nothing and enters play at once; accepting sends the whole own hand.
	 */
	private void sendShow(boolean accept) {
		if (!accept) {
			gameStage = 3;
			setTimer(turnTime);
			refreshStatus();
		} else {
			awaitingReply = true;
			choice = 0;
			if (playerIds == null) {
				return;
			}
			ByteWriter writer = new ByteWriter(13);
			writer.writeBytes(new byte[] { 7, 1, 15 });
			writer.writeInt(GameRoom.turnTime);
			writer.writeInt(playerIds[mySeat]);
			writer.writeLengthPrefixed(accept ? myCards : "".getBytes());
			PacketHandler.sendPacket(writer.toByteArray());
		}
		updateButtons();
	}

	/**
	 * Inverse of scoreChoice: an absolute score becomes an offset from highestBid, with 0 staying
	 * a pass. Example: bidRound 1, highestBid 1, score 3 gives choice 2; negative results become
	 * 0.
	 */
	private int normalizeBid(int score) {
		int result = 0;
		if (bidRound == 0) {
			result = score;
		} else if (bidRound == 1) {
			if (score == 0) {
				result = 0;
			} else {
				result = score - highestBid;
			}
		} else if (bidRound == 2) {
			if (highestBid == 0) {
				result = score;
			} else if (highestBid == 1) {
				if (score == 0) {
					result = 0;
				} else {
					result = score - highestBid;
				}
			} else if (highestBid == 2) {
				if (score == 0) {
					result = 0;
				} else {
					result = score - highestBid;
				}
			}
		}
		if (result < 0) {
			result = 0;
		}
		return result;
	}

	private void resetCountdown() {
		if (spectator) {
			return;
		}
		countdown = turnTime;
		timerRunning = true;
	}

	/**
	 * Spectators keep their countdown. countdown becomes -1 when the own turn comes with roomState
	 * 1 (outside a shown-hand reveal window), or when cannotBeat or lastCardAuto is set, so update
	 * acts on the next tick.
	 */
	private void setTimer(int countdown) {
		if (spectator) {
			return;
		}
		if (roomState == 1 && myTurn && (bidPhase != 3 || bidPhase == 3 && !cardsShown) || myTurn && (cannotBeat || lastCardAuto)) {
			this.countdown = -1;
		} else {
			this.countdown = countdown;
		}
	}

	/**
	 * Sends cards once per turn; awaitingReply holds further sends until onPlay confirms. The own
	 * hand is only updated when that confirmation arrives.
	 */
	private void playCards(byte[] cards) {
		if (myTurn && !awaitingReply) {
			awaitingReply = true;
			hasSelection = false;
			bottomHidden = true;
			cannotBeat = false;
			lastCardAuto = false;
			lastPlayedByMe = null;
			if (playerIds == null) {
				return;
			}
			sendPlay(cards, -1);
			updateButtons();
			return;
		}
	}

	private void clearSelected() {
		hasSelection = false;
		canPlay = false;
		if (selected != null) {
			for (int i = 0; i < maxCards; i++) {
				selected[i] = 0;
			}
		}
	}

	/**
	 * 57, 49, 42, 51 and 55 are MIDP key codes for 9, 1, *, 3 and 7: sound toggle, gift (1, or *
	 * in the four-seat room), background tab, and hint. Game actions 2/5 move left/right, 1/6
	 * toggle the card and 8 confirms.
	 */
	public boolean handleKey(int keyCode, int action) {
		if (keyCode == 57) {
			SoundPlayer.enabled ^= 1;
			AppController.canvas.repaint();
			return true;
		}
		if (super.handleKey(keyCode, action)) {
			return true;
		}
		if (busy && !spectator && (gameStage == 2 || gameStage == 3)) {
			if (keyCode == 49) {
				if (levelCap != 41) {
					onCommand((Object) giftButton, (Widget) this);
					return true;
				}
			} else if (keyCode == 42 && levelCap == 41) {
				onCommand((Object) giftButton, (Widget) this);
				return true;
			}
		}
		if (keyCode == 51) {
			if (menuItems != null) {
				int length = menuItems.length;
				if (length > 0) {
					tabIndex = (tabIndex + 1) % length;
					setBackground(tabIndex);
					AppController.canvas.repaint();
				}
			}
			return true;
		}
		if (!spectator && roomState == 0) {
			if (gameStage == 2 && myTurn) {
				if (action == 8) {
					confirmChoice();
					return true;
				}
				if (!landlordMode) {
					if (action == 2) {
						previousScore();
						return true;
					}
					if (action == 5) {
						nextScore();
						return true;
					}
				} else if (bidPhase == 1) {
					// The last caller with no bid may not switch to declining unless a levelCap 7
					// first call is still undecided.
					if (action == 2 || action == 5) {
						if (bidRound == playerCount - 1) {
							if (levelCap == 7 && !doubleOffered) {
								choice ^= 1;
							} else if (highestBid == 0) {
								choice = 0;
							}
						} else {
							choice ^= 1;
						}
						return true;
					}
				} else if (action == 2 || action == 5) {
					choice ^= 1;
					return true;
				}
			} else if (gameStage == 3) {
				if (keyCode == 55) {
					hint();
					return true;
				}
				if (action == 8) {
					confirmPlay();
					return true;
				}
				if (action == 1 || action == 6) {
					toggleCursor(false);
					return true;
				}
				if (action == 2) {
					if (--cursor < 0) {
						cursor = myCards.length - 1;
					}
					return true;
				}
				if (action == 5) {
					if (++cursor > myCards.length - 1) {
						cursor = 0;
					}
					return true;
				}
				if (levelCap == 41 && myCards != null && keyCode == 49) {
					// jump between the two rows of the hand
					int length = myCards.length;
					// A hand of more than 17 cards has two rows. The target keeps the column in
					// the other row: cursor 5 becomes 22 and cursor 20 becomes 3. A column missing
					// in a short upper row clamps to the last card.
					if ((length + 17 - 1) / 17 > 1) {
						int target = (cursor / 17 ^ 1) * 17 + cursor % 17;
						if (target > length - 1) {
							cursor = length - 1;
						} else {
							cursor = target;
						}
					}
					return true;
				}
			}
			return false;
		}
		return true;
	}

	private void nextScore() {
		// choice cycles over the 4 - highestBid options. With highestBid 1 the options are pass, 2
		// and 3; the last caller with no bid skips 0 forward to 1.
		choice = (choice + (4 - highestBid) + 1) % (4 - highestBid);
		if (bidRound == playerCount - 1 && highestBid == 0 && choice == 0) {
			choice = 1;
		}
	}

	private void previousScore() {
		// Going back from 1 for the last caller with no bid wraps past 0 to 3.
		choice = (choice + (4 - highestBid) - 1) % (4 - highestBid);
		if (bidRound == playerCount - 1 && highestBid == 0 && choice == 0) {
			choice = 3;
		}
	}

	/**
	 * Selects the cards findHint suggests and refreshes the buttons; canPlay is set without
	 * another canBeat check. With no suggestion it flashes the no-hint panel for a second.
	 * collectSelected(false) also refills playedCards[mySeat] with the whole hand.
	 */
	private void hint() {
		if (!myTurn) {
			return;
		}
		byte[] ranks = collectSelected(false);
		byte[] hintIndexes = findHint(lastPlayRanks(), ranks);
		clearSelected();
		if (hintIndexes != null && hintIndexes.length <= selected.length) {
			for (int i = 0; i < hintIndexes.length; i++) {
				selected[hintIndexes[i]] = 1;
			}
			hasSelection = true;
			canPlay = true;
			toggleCursor(true);
		} else {
			if (noHintEffect == null) {
				Image image = loadImages(new int[] { 59 })[0];
				noHintEffect = new TextPanel(1000, 1);
				noHintEffect.setImageFrames(image, 1);
				noHintEffect.setPosition((getWidth() - noHintEffect.getWidth()) / 2, (getHeight() - super.getBarHeight() - noHintEffect.getHeight()) / 2);
			}
			noHintEffect.start();
		}
	}

	/**
	 * Flips the card under the cursor and re-checks the selection; with refreshOnly it only
	 * refreshes the keys.
	 */
	private void toggleCursor(boolean refreshOnly) {
		if (!awaitingReply && !viewingCards && cursor != -1) {
			if (!refreshOnly) {
				selected[cursor] ^= 1;
				validateSelection();
			}
			updateButtons();
			return;
		}
	}

	/**
	 * validateSelection rebuilds playedCards[mySeat] from the raised cards, so playCards sends
	 * exactly them.
	 */
	private void confirmPlay() {
		if (myTurn && validateSelection()) {
			playCards(playedCards[mySeat]);
		}
	}

	/**
	 * Turns choice into an absolute score: 0 is a pass, otherwise highestBid + choice after the
	 * first round. Example: highestBid 1, choice 2 gives 3. The four-seat room treats rounds 1 to
	 * 3 like the later rounds.
	 */
	private int scoreChoice() {
		int score = 0;
		if (levelCap == 41) {
			if (bidRound == 0) {
				score = choice;
			} else if (bidRound != 1 && bidRound != 2) {
				if (bidRound == 3) {
					if (highestBid == 0) {
						score = choice;
					} else if (highestBid == 1) {
						if (choice == 0) {
							score = 0;
						} else {
							score = highestBid + choice;
						}
					} else if (highestBid == 2) {
						if (choice == 0) {
							score = 0;
						} else {
							score = highestBid + choice;
						}
					}
				}
			} else if (choice == 0) {
				score = 0;
			} else {
				score = highestBid + choice;
			}
		} else if (bidRound == 0) {
			score = choice;
		} else if (bidRound == 1) {
			if (choice == 0) {
				score = 0;
			} else {
				score = highestBid + choice;
			}
		} else if (bidRound == 2) {
			if (highestBid == 0) {
				score = choice;
			} else if (highestBid == 1) {
				if (choice == 0) {
					score = 0;
				} else {
					score = highestBid + choice;
				}
			} else if (highestBid == 2) {
				if (choice == 0) {
					score = 0;
				} else {
					score = highestBid + choice;
				}
			}
		}
		return score;
	}

	/**
	 * Routes soft keys and menu entries after GameRoom declines them. Exit always works, other
	 * commands need GameRoom.busy, and an open played-cards overlay swallows the first command to
	 * close itself.
	 */
	public boolean onCommand(Object command, Widget source) {
		if (super.dispatchCommand(command, source)) {
			return true;
		}
		if (command == exitButton) {
			leave();
			return true;
		}
		if (!GameRoom.busy) {
			return true;
		}
		if (showingPlayed) {
			showingPlayed = false;
			updateButtons();
			return true;
		}
		if (command == menuButton) {
			if (spectator) {
				return true;
			}
			// The menu offers the card views, hint and extra entries only in the states where they
			// apply.
			RichTextLabel[] items = { changeSeatButton, chatButton, settingsButton, helpButton };
			PopupMenu menu = new PopupMenu(items, this);
			menu.setItemSelected(chatButton, !isChatBanned());
			menu.setItemSelected(changeSeatButton, !GameRoom.specialMode);
			menu.addItem(super.exitButton, 0);
			menu.setItemSelectedAt(0, roomState == 0);
			if (gameStage == 3) {
				if (levelCap == 41 && bottomCards != null) {
					if (showBottomItem == null) {
						showBottomItem = new RichTextLabel("");
					}
					menu.addItem(showBottomItem, 0);
				}
				if (myTurn) {
					menu.addItem(spareButton, 0);
				}
				if (levelCap == 2 && revealedCards != null && !revealInline) {
					if (showRevealedItem == null) {
						showRevealedItem = new RichTextLabel("");
					}
					menu.addItem(showRevealedItem, 0);
				}
			}
			menu.addItem(super.menuButton, 0);
			addItemMenu(menu);
			menu.addItem(giftButton, 0);
			super.showPopup(menu, 0);
		} else if (command == selectButton) {
			confirmChoice();
		} else if (command == resetButton) {
			resetSelection();
		} else if (command == passButton) {
			pass();
		} else if (command == playButton) {
			confirmPlay();
		} else if (command == backButton) {
			viewingCards = false;
			closed = false;
			updateButtons();
		} else if (command != confirmButton && command != okButton) {
			if (command == spareButton) {
				hint();
			} else if (command == showRevealedItem || command == showBottomItem) {
				viewingCards = true;
				closed = true;
				updateButtons();
			}
		} else if (gameStage == 4) {
			finish();
		} else if (gameStage == 5) {
			super.leaveRoom(true);
		}
		return false;
	}

	/**
	 * Switches to stage 5 and adds a scrolling result list. It draws the win or lose board, the
	 * task text in non-simple rooms and the listed players: one or two centred, more as rows.
	 */
	public void showResult() {
		setSelectedIndex(-1);
		busy = true;
		gameStage = 5;
		resultList = new ScrollableList() {
			private GifImage scoreBoard;
			private TextLayout taskText;
			private int listTop;
			private int rowGap;
			private int margin;
			public AnimatedImage winIcon;
			public AnimatedImage loseIcon;

			{
				listTop = 118;
				rowGap = 6;
				margin = 4;
				CardGameCanvas.this.fontMap = null;
				if (!landlordMode || simpleMode) {
					listTop = 95;
					rowGap = 20;
					margin = 4;
				}
				AnimatedImage sprite = UiUtil.createSprites(new int[] { 0 }, "gameComm.pak")[0];
				winIcon = new AnimatedImage(sprite.getImage());
				winIcon.setImageFrames(winIcon.getImage(), 4);
				winIcon.setFrameValue(3);
				loseIcon = new AnimatedImage(sprite.getImage());
				loseIcon.setImageFrames(loseIcon.getImage(), 4);
				loseIcon.setFrameValue(2);
				int minWidth = nameWidthUnit * 4;
				for (int i1 = 0; i1 < nameLabels.length; i1++) {
					// Name labels get natural width when the landlord won, otherwise the same
					// four-unit limit drawNames uses.
					if (landlordWon) {
						nameLabels[i1].layout(playerNames[i1], 0, false);
					} else {
						int labelWidth = minWidth;
						if (UiUtil.stringWidth(playerNames[i1], Theme.getPrimaryFont()) < minWidth) {
							labelWidth = 0;
						}
						nameLabels[i1].layout(playerNames[i1], labelWidth, false);
					}
				}
				setScrollPos(0);
				setScrollPos(0);
				setScrollBarWidth(0);
				setBounds(0, rowGap, CardGameCanvas.this.getWidth(), CardGameCanvas.this.getHeight() - CommandBar.barHeight - rowGap);
			}

			public void paintBackground(Graphics graphics) {}

			// Widget fills its background in paintFill; this list draws none
			public void paintFill(Graphics graphics) {
				paintBackground(graphics);
			}

			public void paintContent(Graphics graphics) {
				super.paintContent(graphics);
				if (scoreBoard == null) {
					scoreBoard = new GifImage();
					byte[][] unusedData = (byte[][]) null;
					int unusedIndex = 0;
					int entryId;
					// The board image depends on the landlord's result.
					if (landlordWon) {
						entryId = 58;
					} else {
						entryId = 57;
					}
					byte[][] data = (byte[][]) PakReader.loadImages(new int[] { entryId }, assetPrefix, 0);
					if (data != null) {
						scoreBoard.load(new ByteArrayInputStream(data[0]));
					}
					scoreBoard.setPosition((CardGameCanvas.this.getWidth() - scoreBoard.getWidth()) / 2, 0);
				}
				scoreBoard.paint(graphics);
				if (landlordMode && !simpleMode) {
					taskText = getTaskText();
					if (taskText != null) {
						int y = scoreBoard.getY() + scoreBoard.getHeight() + (listTop - scoreBoard.getY() - scoreBoard.getHeight() - taskText.getHeight()) / 2;
						taskText.setPosition((CardGameCanvas.this.getWidth() - taskText.getWidth()) / 2, y);
						taskText.paint(graphics);
					}
				}
				int y = listTop;
				try {
					if (lockIds != null) {
						int length = lockIds.length;
						// One or two players are centred at half width, or at one and three
						// quarters of the width, with names under the tallest avatar.
						if (length <= 2) {
							int firstSeat = UiUtil.indexOfInt(lockIds[0], playerIds);
							int[] centers = new int[length];
							int rowHeight = avatarImages[firstSeat].getHeight();
							if (length == 1) {
								centers[0] = CardGameCanvas.this.getWidth() / 2;
							} else {
								int secondSeat = UiUtil.indexOfInt(lockIds[1], playerIds);
								rowHeight = Math.max(avatarImages[firstSeat].getHeight(), avatarImages[secondSeat].getHeight());
								centers[0] = CardGameCanvas.this.getWidth() / 4;
								centers[1] = CardGameCanvas.this.getWidth() / 4 * 3;
							}
							for (int i1 = 0; i1 < length; i1++) {
								int seat = UiUtil.indexOfInt(lockIds[i1], playerIds);
								avatarImages[seat].setPosition(centers[i1] - avatarImages[seat].getWidth() / 2, y);
								avatarImages[seat].paint(graphics);
								int nameY = avatarImages[seat].getY() + rowHeight;
								nameLabels[seat].setPosition(centers[i1] - nameLabels[seat].getWidth() / 2, nameY);
								nameLabels[seat].paint(graphics);
							}
							setContentHeight(y + rowHeight + Theme.getPrimaryHeight());
						} else {
							for (int i1 = 0; i1 < length; i1++) {
								// List rows are built once, the first time their slot is empty,
								// and stacked downward with rowGap between them.
								if (avatarImages[i1] == null) {
									int seat = UiUtil.indexOfInt(lockIds[i1], playerIds);
									int color = 16777215;
									if (seatColors[i1] != 0) {
										color = Theme.getColor(seatColors[i1]);
									}
									RichTextLabel nameLabel = new RichTextLabel(playerNames[seat]);
									nameLabel.setTextColor(color);
									RichTextLabel scoreLabel = new RichTextLabel(new StringBuffer().append(lockIds[i1]).append("").toString());
									scoreLabel.setTextColor(color);
									if (seatAvatars[seat] == null) {
										seatAvatars[seat] = new CardView(avatarIds[seat], -1, seatColors[seat]);
									}
									avatarImages[i1] = buildResultRow(seatAvatars[seat], nameLabel, scoreLabel, 4);
									avatarImages[i1].setPosition(margin, y);
									y += rowGap + avatarImages[i1].getHeight();
								}
								avatarImages[i1].paint(graphics);
							}
							if (getScrollPos() == 0) {
								setContentHeight(y);
							}
						}
					}
				} catch (Exception e) {}
			}

			private TextLayout getTaskText() {
				if (taskText == null) {
					Object unused = null;
					Object unused1 = null;
					String[] keys;
					String[] values;
					// With no second task number a short three-part line is built, otherwise a
					// seven-part one, with label and number fonts alternating.
					if (taskInfo[1] == 0) {
						keys = new String[] { "Font_Task", "Font_NumTask", "Font_Task" };
						values = new String[] { "",
								new StringBuffer().append(taskInfo[0]).append("").toString(), "" };
					} else {
						keys = new String[] { "Font_Task", "Font_NumTask", "Font_Task", "Font_NumTask", "Font_Task",
								"Font_NumTask", "Font_Task" };
						values = new String[] { "",
								new StringBuffer().append(taskInfo[0]).append("").toString(), "",
								new StringBuffer().append(taskInfo[1]).append("").toString(),
								"",
								new StringBuffer().append(taskInfo[3]).append("").toString(),
								"" };
					}
					return CardGameCanvas.this.buildTextLayout(keys, values, taskInfo[1] == 0, taskInfo[1] == 0);
				}
				return taskText;
			}

			private Widget buildResultRow(Widget face, RichTextLabel name, RichTextLabel score, int unusedGap) {
				Widget row = new Widget();
				int gap = 6;
				int padding = 10;
				int rowWidth = CardGameCanvas.this.getWidth() - margin * 2;
				row.setSize(rowWidth, Math.max(face.getHeight() + padding, name.getHeight()));
				int innerWidth = rowWidth - margin * 2;
				int iconWidth = face.getWidth();
				int nameWidth = innerWidth - (iconWidth + gap * 2);
				name.setAlign(4);
				name.setSize(nameWidth, name.getHeight());
				name.attachScroll(true, row);
				face.setPosition(margin, (row.getHeight() - face.getHeight()) / 2);
				name.setPosition(face.getX() + iconWidth + gap + 8, (row.getHeight() - name.getHeight()) / 2);
				row.addChild(face);
				row.addChild(name);
				return row;
			}
		};
		super.addChild(resultList);
		updateButtons();
	}

	/**
	 * Frees the round's images, the result list, logo, task badge and sound table.
	 */
	private void releaseAll() {
		releaseImages();
		closeResultList();
		logo = null;
		taskBadge = null;
		soundNames = null;
	}

	private void closeResultList() {
		if (resultList != null) {
			super.removeChild(resultList);
			resultList = null;
		}
	}

	public void leave() {
		gameStage = 5;
		releaseAll();
		clearOverlay();
		closeResultList();
		super.leaveGame();
	}

	public void finish() {
		releaseAll();
		super.finishRound();
	}

	/**
	 * choice 0 means accept for call, rob and show; score bidding converts choice through
	 * scoreChoice.
	 */
	private void confirmChoice() {
		if (bidPhase == 1) {
			if (landlordMode) {
				sendCall(choice == 0);
			} else {
				sendScoreBid(scoreChoice());
			}
		} else if (bidPhase == 2) {
			sendRob(choice == 0);
		} else if (bidPhase == 3) {
			sendShow(choice == 0);
		} else if (bidPhase == 4 || bidPhase == 5) {
			sendCall(choice == 0);
		}
	}

	/**
	 * Chooses the soft keys for the state: overlay and card view first, none while a reply is
	 * pending, then stage and turn. The own turn in play offers pass only when the standing play
	 * is not the own one.
	 */
	public void updateButtons() {
		updateStatus();
		if (showingPlayed) {
			setSoftKeys(confirmButton, backButton);
			return;
		}
		if (viewingCards) {
			setSoftKeys(null, backButton);
			return;
		}
		if (awaitingReply) {
			setSoftKeys((Widget) null, (Widget) null);
			if (roomState == 1 || roomState == 2) {
				leftItem = menuButton;
			}
		} else if (gameStage != 4 && gameStage != 5) {
			if (spectator) {
				setSoftKeys(null, gameLabel);
				return;
			}
			if (myTurn) {
				if (gameStage == 2) {
					setSoftKeys(selectButton, null);
					if (pausing) {
						setSoftKeys((Widget) null, (Widget) null);
					}
					if (cardsShown) {
						setSoftKeys(menuButton, null);
					}
				} else if (gameStage == 3) {
					if (lastPlayerId != playerIds[mySeat]) {
						if (canPlay) {
							setSoftKeys(playButton, passButton);
						} else {
							setSoftKeys(menuButton, passButton);
						}
					} else if (canPlay) {
						setSoftKeys(playButton, null);
					} else {
						setSoftKeys(menuButton, null);
					}
					// When the standing play emptied its player's hand, the own turn is dropped
					// and both keys cleared.
					if (cardCounts[UiUtil.indexOfInt(lastPlayerId, playerIds)] == 0) {
						myTurn = false;
						setSoftKeys((Widget) null, (Widget) null);
					}
				}
				if (roomState == 1 || roomState == 2) {
					leftItem = menuButton;
				}
			} else {
				setSoftKeys(menuButton, null);
			}
		} else if (spectator) {
			setSoftKeys(confirmButton, backButton);
		} else if (gameStage == 5) {
			setSoftKeys(okButton, exitButton);
		} else {
			setSoftKeys(confirmButton, null);
		}
	}

	public void setSoftKeys(Widget left, Widget right) {
		// Any raised card turns the right key into reset during the own turn.
		if (hasSelection && myTurn && !viewingCards) {
			right = resetButton;
		}
		super.setButtons(left, right);
	}

	private void resetSelection() {
		if (myTurn) {
			clearSelected();
			updateButtons();
		}
	}

	private void pass() {
		// Passing is refused while the own play is the standing one, since the lead cannot be
		// passed.
		if (myTurn && lastPlayerId != playerIds[mySeat]) {
			playedCards[mySeat] = new byte[] { 0 };
			clearSelected();
			playCards(playedCards[mySeat]);
		}
	}

	/**
	 * Rebuilds the raised cards, then asks canBeat against the standing play; the result also sets
	 * canPlay and hasSelection.
	 */
	private boolean validateSelection() {
		if (!myTurn) {
			return false;
		}
		byte[] ranks = collectSelected(true);
		byte[] lastRanks = lastPlayRanks();
		if (ranks != null && ranks.length > 0) {
			hasSelection = true;
		} else {
			hasSelection = false;
		}
		canPlay = canBeat(ranks, lastRanks, leading, lastPlayIsMine);
		return canPlay;
	}

	/**
	 * Returns the ranks of the raised cards, or of all cards when onlySelected is false, in hand
	 * order (highest first, as classify expects). As a side effect it refills playedCards[mySeat]
	 * with the matching card bytes.
	 */
	private byte[] collectSelected(boolean onlySelected) {
		if (playedCards != null && myCards != null && selected != null) {
			playedCards[mySeat] = new byte[0];
			Object unused = null;
			int length = myCards.length;
			byte[] ranks = new byte[0];
			for (int i = 0; i < length; i++) {
				if (onlySelected && selected[i] == 1 || !onlySelected) {
					playedCards[mySeat] = append(playedCards[mySeat], myCards[i]);
					ranks = append(ranks, (byte) ByteUtil.getLowNibble(myCards[i]));
				}
			}
			return ranks;
		}
		return null;
	}

	/**
	 * Returns the standing play's ranks, or {0} when there is none, and refreshes lastPlayIsMine.
	 */
	private byte[] lastPlayRanks() {
		Object unused = null;
		lastPlayIsMine = lastPlayerId == playerIds[mySeat];
		byte[] ranks;
		if (lastPlay != null) {
			ranks = new byte[lastPlay.length];
			for (int i = 0; i < ranks.length; i++) {
				ranks[i] = (byte) ByteUtil.getLowNibble(lastPlay[i]);
			}
		} else {
			ranks = new byte[] { 0 };
		}
		return ranks;
	}

	private void resetAnalysis() {
		lastType = "";
		myType = "";
		myTop = -1;
		lastTop = -1;
		lastLength = -1;
		myLength = -1;
		pattern = "";
		groupCount = 0;
		kickerSize = 0;
		kickerCount = 0;
		topRank = -1;
		matchStarts = null;
		kickerStarts = null;
		recording = false;
	}

	/**
	 * Tests whether the chosen ranks may follow the standing play. When leading or answering one's
	 * own play, any classified hand passes. Otherwise it must be the same type and length with a
	 * higher top, or a bomb-type answer. Example: a five-card bomb beats a four-card one by length
	 * alone.
	 */
	private boolean canBeat(byte[] mine, byte[] last, boolean isLeading, boolean lastIsMine) {
		bombSelected = false;
		boolean allowed = false;
		if (mine == null) {
			return false;
		}
		lastLength = last.length;
		myLength = mine.length;
		lastType = classify(last);
		// classify leaves its top rank in topRank, so each result is copied before the next call
		// overwrites it.
		lastTop = topRank;
		myType = classify(mine);
		myTop = topRank;
		if (!isLeading) {
			if (lastIsMine && !myType.equals("")) {
				if (myType.endsWith("WANG") || myType.startsWith("ZHADAN")) {
					bombSelected = true;
				}
				allowed = true;
			} else if (myType.equals("")) {
				allowed = false;
			} else if (myType.equals(lastType) && beatsRank(myTop, lastTop) && myLength == lastLength) {
				if (myType.startsWith("ZHADAN")) {
					bombSelected = true;
				}
				allowed = true;
			} else if (myType.equals("TIANWANG")) {
				bombSelected = true;
				allowed = true;
			} else if (myType.endsWith("WANG") && !lastType.endsWith("WANG")) {
				bombSelected = true;
				allowed = true;
			} else if (myType.startsWith("ZHADAN") && !lastType.startsWith("ZHADAN") && !lastType.endsWith("WANG")) {
				bombSelected = true;
				allowed = true;
			} else if (myType.startsWith("ZHADAN") && lastType.startsWith("ZHADAN") && myLength > lastLength) {
				bombSelected = true;
				allowed = true;
			}
		} else if (!myType.equals("")) {
			if (myType.endsWith("WANG") || myType.startsWith("ZHADAN")) {
				bombSelected = true;
			}
			allowed = true;
		}
		return allowed;
	}

	// returns indexes into the hand of cards that beat the last play
	private byte[] findHint(byte[] last, byte[] hand) {
		byte[] result = null;
		if (hand != null && hand.length != 0) {
			if (last.length == 1 && last[0] == 0 || lastPlayerId == playerIds[mySeat]) {
				byte smallest = hand[hand.length - 1];
				for (int i = hand.length - 1; i >= 0 && hand[i] == smallest; i--) {
					result = append(result, (byte) i);
				}
				return result;
			}
			recording = true;
			lastLength = last.length;
			myLength = hand.length;
			classify(last);
			Object unused = null;
			byte[] reversedHand;
			String handPattern = patternOf(reversedHand = reversed(hand));
			if (lastType.indexOf("SHUN") != -1) {
				result = findStraight(hand, (byte) (lastTop + 1));
			} else if (lastType.indexOf("DANPAI") == -1) {
				if (lastType.endsWith("WANG")) {
					return null;
				}
				matchStarts = null;
				byte found = 0;
				byte from = 0;
				int skipped = -1;
				while (found != -1 && pattern.length() > 0) {
					found = (byte) handPattern.indexOf(pattern, from);
					if (found == -1) {
						break;
					}
					// The matched group's lowest rank plus groupCount - 1 is its top rank, which
					// must exceed lastTop.
					if (reversedHand[found] + (groupCount - 1) > lastTop && skipped != found) {
						matchStarts = append(matchStarts, found);
						byte unusedFound = found;
						break;
					}
					if (lastType.indexOf("DAI") != -1) {
						from += 2;
						continue;
					}
					from += pattern.length();
				}
				if (matchStarts != null) {
					int sameCount = -1;
					if (lastType.indexOf("DUIPAI") != -1) {
						sameCount = 2;
					} else if (lastType.indexOf("SANZHANG") != -1) {
						sameCount = 3;
					} else if (lastType.equals("ZHADAN")) {
						sameCount = 4;
					} else if (lastType.equals("ZHADAN5")) {
						sameCount = 5;
					} else if (lastType.equals("ZHADAN6")) {
						sameCount = 6;
					} else if (lastType.equals("ZHADAN7")) {
						sameCount = 7;
					} else if (lastType.equals("ZHADAN8")) {
						sameCount = 8;
					}
					if (sameCount != -1) {
						for (int i2 = 0; i2 < sameCount; i2++) {
							// Ascending position p of a match covering pattern.length() + 1 cards
							// maps back to descending indexes myLength - p - (L + 1) + i. Example:
							// ranks {9, 7, 7, 4} against a pair of 5s match at p 1, giving indexes
							// 1 and 2.
							result = append(result, (byte) (myLength - matchStarts[0] - (pattern.length() + 1) + i2));
						}
					} else if (lastType.indexOf("DAI") != -1) {
						kickerStarts = null;
						String mask = "";
						for (int i2 = 0; i2 < pattern.length(); i2++) {
							mask = mask.concat("-");
						}
						int i2 = 0;
						if (i2 < matchStarts.length) {
							String source = handPattern;
							byte start = matchStarts[i2];
							int end = matchStarts[i2] + pattern.length();
							// countKickers finds the body with indexOf, so every other copy of the
							// pattern is masked with '-' to make the chosen match the one it
							// finds.
							String before = replacePattern(source.substring(0, start), pattern, mask);
							String after = replacePattern(source.substring(end), pattern, mask);
							countKickers(new StringBuffer().append(before).append(pattern).append(after).toString(), pattern, kickerSize == 2);
						}
						int matchIndex = 0;
						if (matchStarts != null && kickerStarts != null && kickerStarts.length >= kickerCount) {
							result = new byte[pattern.length() + 1 + kickerSize * kickerCount];
							for (int i4 = 0; i4 < result.length; i4++) {
								for (int i5 = 0; i5 < pattern.length() + 1; i5++) {
									result[i4++] = (byte) (myLength - matchStarts[matchIndex] - (pattern.length() + 1) + i5);
								}
								for (int i5 = 0; i5 < kickerCount; i5++) {
									for (int i6 = 0; i6 < kickerSize; i6++) {
										// Kicker start positions convert back the same way,
										// kickerSize cards each.
										result[i4++] = (byte) (myLength - kickerStarts[i5] - kickerSize + i6);
									}
								}
							}
						}
					}
				}
			} else {
				result = findSingle(hand, (byte) (lastTop + 1));
			}
			if (result == null) {
				if (lastType.indexOf("ZHADAN") != -1) {
					int length = last.length;
					byte[][] groups = groupCards(hand);
					int groupIndex = -1;
					for (int i1 = groups.length - 1; i1 >= 0; i1--) {
						// Groups run highest rank first, so scanning from the end finds the
						// weakest group that still beats the bomb: more cards, or as many cards of
						// a higher rank.
						if (groups[i1][1] > length || groups[i1][1] == length && groups[i1][0] > (byte) lastTop) {
							groupIndex = i1;
							break;
						}
					}
					if (groupIndex != -1) {
						byte count = groups[groupIndex][1];
						result = new byte[count];
						byte start = UiUtil.findByte(groups[groupIndex][0], hand);
						for (int i1 = 0; i1 < count; i1++) {
							result[i1] = (byte) (start + i1);
						}
					}
				} else {
					int indexOf = handPattern.indexOf("111");
					if (indexOf != -1) {
						for (int i = 0; i < 4; i++) {
							result = append(result, (byte) (myLength - indexOf - 4 + i));
						}
					}
				}
				if (result == null) {
					if (levelCap != 41 && hand.length >= 2 && hand[0] == 15 && hand[1] == 14) {
						result = new byte[] { 0, 1 };
					} else if (hand.length >= 4 && hand[3] == 14) {
						result = new byte[] { 0, 1, 2, 3 };
					}
				}
			}
			recording = false;
			return result;
		}
		return null;
	}

	// "0" for consecutive ranks, "1" for equal ranks, "X" for any other step (the mark countKickers counts)
	private String patternOf(byte[] ranks) {
		String result = "";
		// One mark per adjacent pair of real cards; the extra slot reversed adds is never
		// compared. Example: ascending {3, 4, 4, 9} gives "01X".
		for (int i = 0; i < ranks.length - 2; i++) {
			if (ranks[i] + 1 == ranks[i + 1]) {
				result = result.concat("0");
			} else if (ranks[i + 1] == ranks[i]) {
				result = result.concat("1");
			} else {
				result = result.concat("X");
			}
		}
		return result;
	}

	// reversed copy with one extra trailing slot
	private byte[] reversed(byte[] ranks) {
		// The hand arrives highest first; patterns are built on the ascending copy.
		byte[] result = new byte[ranks.length + 1];
		int unused = 0;
		int i1;
		for (i1 = 0; i1 < ranks.length; i1++) {
			result[i1] = ranks[ranks.length - 1 - i1];
		}
		i1--;
		return result;
	}

	/**
	 * Names the hand type from its ranks (highest first), testing bombs, straights, trios with
	 * kickers, fours with kickers, then plain singles, pairs, trios and the four-card type.
	 * topRank ends as the type's deciding rank and "" means no valid type. Example: {15, 15, 14,
	 * 14} gives "101", which only the length-4 case accepts as TIANWANG.
	 */
	private String classify(byte[] ranks) {
		String type = "";
		if (ranks != null && ranks.length != 0) {
			topRank = ranks[0];
			byte[] ascending = reversed(ranks);
			String rankPattern = patternOf(ascending);
			if (rankPattern.equals("1111111")) {
				type = "ZHADAN8";
				record("ZHADAN8", "1111111", 1, 0, 0, topRank);
			} else if (rankPattern.equals("111111")) {
				type = "ZHADAN7";
				record("ZHADAN7", "111111", 1, 0, 0, topRank);
			} else if (rankPattern.equals("11111")) {
				type = "ZHADAN6";
				record("ZHADAN6", "11111", 1, 0, 0, topRank);
			} else if (rankPattern.equals("1111")) {
				type = "ZHADAN5";
				record("ZHADAN5", "1111", 1, 0, 0, topRank);
			} else if (rankPattern.equals("111")) {
				type = "ZHADAN";
				record("ZHADAN", "111", 1, 0, 0, topRank);
			} else if (isStraight(ascending, rankPattern, "DANSHUN")) {
				type = "DANSHUN";
			} else if (isStraight(ascending, rankPattern, "SHUANGSHUN")) {
				type = "SHUANGSHUN";
			} else if (isStraight(ascending, rankPattern, "SANSHUN")) {
				type = "SANSHUN";
			} else if (isTrioWithKickers(ascending, rankPattern, true)) {
				type = "SANDAIER";
			} else if (isTrioWithKickers(ascending, rankPattern, false) && levelCap != 41) {
				type = "SANDAIYI";
			} else if (isFourWithKickers(ascending, rankPattern, true) && levelCap != 41) {
				type = "SIDAIER";
			} else if (isFourWithKickers(ascending, rankPattern, false) && levelCap != 41) {
				type = "SIDAISI";
			} else {
				switch (ranks.length) {
				case 1:
					{
						String unused = "";
						type = "DANPAI";
						record("DANPAI", "", 1, 0, 0, topRank);
						break;
					}
				case 2:
					if (rankPattern.equals("1")) {
						type = "DUIPAI";
						record("DUIPAI", "1", 1, 0, 0, topRank);
						break;
					}
					if (ranks[0] >= 14 && ranks[1] >= 14 && levelCap != 41) {
						type = "SHUANGWANG";
						record("SHUANGWANG", "", 1, 0, 0, topRank);
					}
					break;
				case 3:
					if (rankPattern.equals("11")) {
						type = "SANZHANG";
						record("SANZHANG", "11", 1, 0, 0, topRank);
					}
					break;
				case 4:
					if (ranks[0] >= 14 && ranks[1] >= 14 && ranks[2] >= 14 && ranks[3] >= 14) {
						type = "TIANWANG";
						record("TIANWANG", "", 1, 0, 0, topRank);
					}
					break;
				default:
					break;
				}
			}
			return type;
		}
		return type;
	}

	/**
	 * Copies a classification into the analysis fields only while recording, so canBeat's checks
	 * leave findHint's state alone.
	 */
	private void record(String lastType, String pattern, int groupCount, int kickerSize, int kickerCount, int lastTop) {
		if (recording) {
			this.lastType = lastType;
			this.pattern = pattern;
			this.groupCount = groupCount;
			this.kickerSize = kickerSize;
			this.kickerCount = kickerCount;
			this.lastTop = lastTop;
		}
	}

	/**
	 * Four of a kind plus kickers: six cards, or eight cards whose other two groups are pairs.
	 * topRank is the ascending rank at the start of the "111" run.
	 */
	private boolean isFourWithKickers(byte[] ranks, String rankPattern, boolean singles) {
		boolean matches = false;
		int count = rankPattern.length() + 1;
		int indexOf = rankPattern.indexOf("111");
		if (singles) {
			if (count == 6 && indexOf != -1) {
				matches = true;
			}
		} else if (count == 8 && indexOf != -1 && countKickers(rankPattern, "111", true) == 2) {
			matches = true;
		}
		if (matches) {
			topRank = ranks[indexOf];
			record(singles ? "SIDAIER" : "SIDAISI", "111", 1, singles ? 1 : 2, 2, topRank);
		}
		return matches;
	}

	/**
	 * A straight needs at least 5 cards and a pattern equal to straightPattern's. Example: 3 to 7
	 * gives "0000" with top rank 7; a top above 12 is rejected. groupCount is the number of ranks,
	 * so a six-card pair straight has 3.
	 */
	private boolean isStraight(byte[] ranks, String rankPattern, String type) {
		int count = rankPattern.length() + 1;
		if (count < 5) {
			return false;
		}
		String expected = straightPattern(type, count);
		boolean equals = rankPattern.equals(expected);
		if (equals) {
			topRank = ranks[rankPattern.indexOf(expected) + expected.length()];
			if (topRank > 12) {
				equals = false;
			}
			if (equals) {
				int width = 0;
				if (type.equals("DANSHUN")) {
					width = 1;
				} else if (type.equals("SHUANGSHUN")) {
					width = 2;
				} else if (type.equals("SANSHUN")) {
					width = 3;
				}
				record(type, expected, count / width, 0, 0, topRank);
			}
		}
		return equals;
	}

	/**
	 * Trios with one kicker each: 4 or 5 cards per trio. For example, {9, 9, 5, 5, 5} gives
	 * "11X1", one "1X" kicker for one trio, top rank 5. When pair kickers fail the pattern test, a
	 * grouped count follows in which a four counts as two pairs.
	 */
	private boolean isTrioWithKickers(byte[] ranks, String rankPattern, boolean pairs) {
		int count = rankPattern.length() + 1;
		int trios = count / (pairs ? 5 : 4);
		if (count % (pairs ? 5 : 4) != 0) {
			return false;
		}
		boolean matches = false;
		String triosPattern = straightPattern("SANSHUN", trios * 3);
		if (rankPattern.indexOf(triosPattern) != -1) {
			int kickers = countKickers(rankPattern, triosPattern, pairs);
			if (kickers == trios) {
				matches = true;
				if (matches) {
					topRank = ranks[rankPattern.indexOf(triosPattern) + triosPattern.length()];
					if (topRank > (trios > 1 ? 12 : 13)) {
						matches = false;
					}
					if (matches) {
						record(pairs ? "SANDAIER" : "SANDAIYI", triosPattern, kickers, pairs ? 2 : 1, kickers, topRank);
					}
				}
			}
		}
		if (!matches && pairs) {
			byte[][] groups = groupCards(ranks);
			int valid = 1;
			int pairCount = 0;
			int trioCount = 0;
			byte highestTrio = 0;
			byte currentTrio = 0;
			// The last group is skipped because it is the zero slot reversed appends. Example:
			// 4-4-4-5-5-5-9-9-9-9 gives two consecutive trios and two pairs, so it matches with
			// top rank 5.
			for (int i5 = groups.length - 2; i5 >= 0; i5--) {
				if (groups[i5][1] == 1) {
					valid = 0;
					break;
				}
				if (groups[i5][1] == 2) {
					pairCount++;
				} else if (groups[i5][1] != 3 && groups[i5][1] != 5 && groups[i5][1] != 7) {
					if (groups[i5][1] == 4 || groups[i5][1] == 6 || groups[i5][1] == 8) {
						pairCount += groups[i5][1] / 2;
					}
				} else {
					trioCount++;
					if (groups[i5][1] == 5) {
						pairCount++;
					} else if (groups[i5][1] == 7) {
						pairCount += 2;
					}
					if (currentTrio == 0) {
						currentTrio = groups[i5][0];
						highestTrio = currentTrio;
					} else {
						if (trioCount == 2 && currentTrio > 12) {
							valid = 0;
							break;
						}
						if (currentTrio != groups[i5][0] + 1) {
							valid = 0;
							break;
						}
						currentTrio = groups[i5][0];
					}
				}
			}
			if (valid != 0) {
				matches = trioCount == pairCount && trios == trioCount;
				if (matches) {
					topRank = highestTrio;
					record(pairs ? "SANDAIER" : "SANDAIYI", triosPattern, trioCount, pairs ? 2 : 1, pairCount, topRank);
					return matches;
				}
			}
			return matches;
		}
		return matches;
	}

	/**
	 * Counts kickers around the first copy of body. Outside it, '0' steps become 'X', and for
	 * single kickers '1' steps too, so each front card shows one 'X'. Pair kickers are "1X" before
	 * and "X1" after the body. While recording, start positions go to kickerStarts, shifted by one
	 * after the body.
	 */
	private int countKickers(String rankPattern, String body, boolean pairs) {
		int count = 0;
		int indexOf = rankPattern.indexOf(body);
		int end = indexOf + body.length() - 1;
		String kicker = "X";
		if (pairs) {
			kicker = "1X";
		}
		char[] chars = rankPattern.toCharArray();
		for (int i2 = 0; i2 < chars.length; i2++) {
			if (i2 < indexOf || i2 > end) {
				if (chars[i2] == '0') {
					chars[i2] = 'X';
				}
				if (!pairs && chars[i2] == '1') {
					chars[i2] = 'X';
				}
			}
		}
		String masked = new String(chars);
		byte previous = -1;
		for (int i2 = 0; i2 < masked.length(); i2++) {
			if (i2 <= indexOf - kicker.length()) {
				byte found = (byte) masked.substring(0, indexOf).indexOf(kicker, i2);
				if (found != -1) {
					count++;
					i2 = found + kicker.length() - 1;
					if (recording && found != previous) {
						kickerStarts = append(kickerStarts, found);
						previous = found;
					}
				}
			} else if (i2 > end) {
				if (pairs) {
					kicker = "X1";
				}
				byte found = (byte) masked.indexOf(kicker, i2);
				if (found != -1) {
					count++;
					i2 = found + kicker.length() - 1;
					if (recording && found != previous) {
						kickerStarts = append(kickerStarts, (byte) (found + 1));
						previous = found;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Expected step pattern for count cards. SHUANGSHUN of 6 gives "10101" and SANSHUN of 6 gives
	 * "11011"; an odd length never equals the real pattern.
	 */
	private String straightPattern(String type, int count) {
		int length = count - 1;
		String result = "";
		if (type.equals("DANSHUN")) {
			for (int i2 = 0; i2 < length; i2++) {
				result = result.concat("0");
			}
		} else {
			if (type.equals("SHUANGSHUN")) {
				for (int i2 = length / 2; i2 >= 0; i2--) {
					result = result.concat("1");
					if (i2 == 0) {
						return result;
					}
					result = result.concat("0");
				}
				return result;
			}
			if (type.equals("SANSHUN")) {
				for (int i2 = length / 3; i2 >= 0; i2--) {
					result = result.concat("11");
					if (i2 == 0) {
						return result;
					}
					result = result.concat("0");
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * mine must be at least last + 1; nothing beats 15, and -1 on either side never beats.
	 */
	private boolean beatsRank(int mine, int last) {
		if (mine != -1 && last != -1) {
			int needed = last;
			if (last == 15) {
				return false;
			}
			if (last < 15) {
				needed = last + 1;
			}
			if (mine >= needed) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Sorts cards by rank in place, then cuts it into rows of columns; 23 cards at 10 per row give
	 * rows of 10, 10 and 3.
	 */
	private byte[][] splitRows(byte[] cards, int columns) {
		if (cards != null && columns > 0) {
			sortCards(cards, true);
			byte[][] rows = new byte[(cards.length + columns - 1) / columns][];
			for (int i1 = 0; i1 < rows.length; i1++) {
				if (i1 < rows.length - 1) {
					rows[i1] = new byte[columns];
				} else {
					rows[i1] = new byte[cards.length - i1 * columns];
				}
				System.arraycopy(cards, i1 * columns, rows[i1], 0, rows[i1].length);
			}
			return rows;
		}
		return (byte[][]) null;
	}

	// sorts descending, by rank when byRank is set
	private static byte[] sortCards(byte[] cards, boolean byRank) {
		// A simple double loop swaps any pair out of order, so the array ends highest first; the
		// array itself is changed and returned.
		int unused = -1;
		int unused1 = -1;
		int length = cards.length;
		for (int i2 = 0; i2 < length - 1; i2++) {
			for (int i3 = i2 + 1; i3 < length; i3++) {
				int first;
				int second;
				if (byRank) {
					first = ByteUtil.getLowNibble(cards[i2]);
					second = ByteUtil.getLowNibble(cards[i3]);
				} else {
					first = cards[i2];
					second = cards[i3];
				}
				if (first < second) {
					byte swap = cards[i2];
					cards[i2] = cards[i3];
					cards[i3] = swap;
				}
			}
		}
		return cards;
	}

	/**
	 * Copies into an array one longer each call, so building n entries copies O(n²) bytes; a null
	 * input acts as empty.
	 */
	private byte[] append(byte[] values, byte value) {
		int length = 0;
		if (values != null) {
			length = values.length;
		}
		byte[] result = new byte[length + 1];
		if (length > 0) {
			System.arraycopy(values, 0, result, 0, length);
		}
		result[length] = value;
		return result;
	}

	/**
	 * Looks for a straight of the last play's width whose top rank is above lastTop. It tries top
	 * ranks upward from start and walks down one rank at a time until lastLength indexes are
	 * collected. Example: last 3 to 7, ranks {10, 9, 8, 7, 6, 5, 3}: top 8 fails at 4, top 9 gives
	 * indexes 1 to 5.
	 */
	private byte[] findStraight(byte[] hand, byte start) {
		byte current = start;
		byte width = (byte) (lastLength / groupCount);
		byte[] result = null;
		int unused = -1;
		while (start <= 12) {
			byte index = UiUtil.findByte(start, hand);
			if (index != -1 && index + width <= hand.length) {
				for (int i1 = 0; i1 < width; i1++) {
					if (hand[index + i1] != current) {
						result = null;
						start++;
						current = start;
						break;
					}
					result = append(result, (byte) (index + i1));
					if (i1 == width - 1) {
						if (result.length == lastLength) {
							break;
						}
						current--;
						index = UiUtil.findByte(current, hand);
						if (index == -1 || index + width > hand.length) {
							result = null;
							start++;
							current = start;
							break;
						}
						i1 = -1;
					}
				}
				if (result != null && result.length == lastLength) {
					return result;
				}
				continue;
			}
			result = null;
			start++;
			current = start;
			if (start > hand[0]) {
				break;
			}
		}
		return result;
	}

	/**
	 * Finds a single above the last card, preferring a rank held only once. Example: ranks {12, 9,
	 * 9, 5} with last 5 skip the pair of 9s and return index 0. The first pair found is used only
	 * if no lone card qualifies.
	 */
	private byte[] findSingle(byte[] hand, byte start) {
		byte[] result = null;
		byte firstPairIndex = -1;
		while (true) {
			byte index = UiUtil.findByte(start, hand);
			if (index != -1) {
				if (index + 1 < hand.length && hand[index + 1] == hand[index]) {
					if (firstPairIndex == -1) {
						firstPairIndex = index;
					}
					start++;
					continue;
				}
				result = append(result, index);
			} else if (start < 15) {
				start++;
				continue;
			}
			break;
		}
		if (firstPairIndex != -1 && result == null) {
			result = append(result, firstPairIndex);
		}
		return result;
	}

	/**
	 * Replaces every non-overlapping copy of target: "11X11" with "11" → "--" becomes "--X--".
	 */
	private String replacePattern(String text, String target, String replacement) {
		String result = "";
		int indexOf = text.indexOf(target);
		int from = 0;
		for (; indexOf != -1; indexOf = text.indexOf(target, from)) {
			String head = new StringBuffer().append(result).append(text.substring(from, indexOf)).toString();
			result = new StringBuffer().append(head).append(replacement).toString();
			from = indexOf + target.length();
		}
		return new StringBuffer().append(result).append(text.substring(from)).toString();
	}

	/**
	 * Loads the background for a tab; an index past the menu falls back to the first background.
	 */
	public void setBackground(int index) {
		if (menuItems != null && index > menuItems.length - 1) {
			index = 0;
		}
		background = loadImages(new int[] { backgroundIds[index] })[0];
	}

	/**
	 * value * 2^times: doubleTimes(3, 2) is 12. Zero or negative times return value unchanged.
	 */
	private int doubleTimes(int value, int times) {
		int result = value;
		for (int i3 = 0; i3 < times; i3++) {
			result *= 2;
		}
		return result;
	}

	/**
	 * The finished flag of onBid is derived here. More than one card means the bottom cards
	 * arrived, so the call ended and double is offered. In levelCap 2 a short reply passes the bid
	 * byte itself as the flag; other rooms pass 0. A spectator in levelCap 7 also gets doubleState
	 * from superDouble.
	 */
	public void onCallResult(int actorId, int bid, int nextId, byte[] cards) {
		int originalBid = bid;
		if (cards.length > 1) {
			bid = 1;
			doubleOffered = true;
		} else if (levelCap != 2) {
			bid = 0;
		}
		if (spectator && levelCap == 7 && landlordId != -1 && doubleState == -1) {
			doubleState = superDouble ? 2 : 1;
		}
		onBid(actorId, originalBid, bid, nextId, cards);
	}

	/**
	 * Forces the rob phase before onBid; receiving more than one card ends the rob round.
	 */
	public void onRobResult(int actorId, int bid, int finished, int nextId, byte[] cards) {
		if (cards.length > 1) {
			finished = 1;
		}
		bidPhase = 2;
		onBid(actorId, bid, finished, nextId, cards);
	}

	/**
	 * More than one card means a shown hand: the stake doubles, and the hand is laid out beside
	 * the landlord as columns of up to 10 cards whose step shrinks to fit above the own hand (at
	 * most half a card). Otherwise play starts at once.
	 */
	public void onReveal(int revealerId, byte[] revealedCards) {
		if (revealedCards != null && revealedCards.length > 1) {
			cardsShown = true;
			this.revealedCards = revealedCards;
			this.revealerId = revealerId;
			currentStake *= 2;
			if (!revealInline) {
				bidPhase = 3;
				setTimer(5);
			} else {
				gameStage = 3;
				setTimer(turnTime);
				refreshStatus();
				revealTop = seatBadges[leftSeat] == null ? seatPositions[leftSeat][1] + faceHeight : seatBadges[leftSeat].getY() + seatBadges[leftSeat].getHeight();
				revealSpace = lowerRowY() - revealTop - cardHeight / 2;
				revealStep = computeStep(revealSpace, cardHeight, 10);
				revealStep = revealStep > cardHeight / 2 ? cardHeight / 2 : revealStep;
			}
			if (landlordMode && !simpleMode) {
				playSound(soundNames[8], 1);
			}
		} else {
			gameStage = 3;
			setTimer(turnTime);
			refreshStatus();
		}
		awaitingReply = false;
		updateButtons();
	}

	/**
	 * Price rises by 50 per doubling, plus 50 more from 20 doublings, is halved outside
	 * landlordMode and gains 200 in levelCap 2. Example: 100 with 1 doubling in a levelCap 2 room
	 * is 350.
	 */
	private int itemPrice(int price, int doubles) {
		int result = price + doubles * 50;
		if (doubles >= 20) {
			result += 50;
		}
		if (!landlordMode) {
			result /= 2;
		}
		if (levelCap == 2) {
			result += 200;
		}
		return result;
	}

	/**
	 * Only item 605 is rescaled, with baseScore as the doubling count.
	 */
	public int getItemPrice(int itemId) {
		int price = super.lookupShopCode(itemId);
		if (itemId != 605) {
			return price;
		}
		return itemPrice(price, baseScore);
	}

	/**
	 * Writes header, GameRoom.turnTime, own id, score byte, a byte and an int from the two extra
	 * arguments.
	 */
	public void sendBid(int score, int unusedA, int unusedB, String unusedText) {
		ByteWriter writer = new ByteWriter(17);
		writer.writeBytes(new byte[] { 7, 1, 2 });
		writer.writeInt(GameRoom.turnTime);
		writer.writeInt(playerIds[mySeat]);
		writer.writeByte(score);
		writer.writeByte(unusedA);
		writer.writeInt(unusedB);
		PacketHandler.sendPacket(writer.toByteArray());
	}

	/**
	 * Writes header, GameRoom.turnTime, own id, the length-prefixed cards (a single 0 for a pass)
	 * and extra.
	 */
	public void sendPlay(byte[] cards, int extra) {
		ByteWriter writer = new ByteWriter(20);
		writer.writeBytes(new byte[] { 7, 1, 3 });
		writer.writeInt(GameRoom.turnTime);
		writer.writeInt(playerIds[mySeat]);
		writer.writeLengthPrefixed(cards);
		writer.writeInt(extra);
		PacketHandler.sendPacket(writer.toByteArray());
	}

	/**
	 * Routes this room's packet types, each after skipping its first four bytes. Most are ignored
	 * unless GameRoom.busy; the play packet is read fully first, so a skipped one still leaves the
	 * reader past it.
	 */
	public boolean handlePacket(int type, ByteReader reader) {
		int count = GameRoom.playerCount;
		switch (type) {
		case 459009:
			readGameInit(type, reader);
			return true;
		case 459010:
			{
				if (!GameRoom.busy) {
					return true;
				}
				reader.skip(4);
				onBid(reader.readInt(), reader.readByte(), reader.readByte(), reader.readInt(), reader.readLengthPrefixedBytes());
				return true;
			}
		case 459011:
			{
				reader.skip(4);
				int playerId = reader.readInt();
				byte[] cards = reader.readLengthPrefixedBytes();
				int nextId = reader.readInt();
				if (!GameRoom.busy) {
					return true;
				}
				onPlay(playerId, cards, nextId);
				return true;
			}
		case 459012:
			readResult(type, reader);
			return true;
		case 459021:
			{
				if (!GameRoom.busy) {
					return true;
				}
				reader.skip(4);
				onCallResult(reader.readInt(), reader.readByte(), reader.readInt(), reader.readLengthPrefixedBytes());
				return true;
			}
		case 459022:
			{
				if (!GameRoom.busy) {
					return true;
				}
				reader.skip(4);
				onRobResult(reader.readInt(), reader.readByte(), reader.readByte(), reader.readInt(), reader.readLengthPrefixedBytes());
				return true;
			}
		case 459023:
			{
				if (!GameRoom.busy) {
					return true;
				}
				reader.skip(4);
				onReveal(reader.readInt(), reader.readLengthPrefixedBytes());
				return true;
			}
		case 459024:
			{
				// Saved bidding state for a restored table: start doublings, extra cards, room
				// type, mode, shown flag, stake and rob count, plus levelCap 7 per-player bits
				// rotated so the own entry is seat 0. It overwrites GameRoom.mode, extraCount and
				// levelCap.
				reader.skip(4);
				startExtra = reader.readByte();
				startDoubles = reader.readByte();
				int roomType = reader.readShort();
				int mode = reader.readByte();
				startShown = reader.readByte();
				int stake = reader.readShort();
				savedRobCount = reader.readByte();
				try {
					if (levelCap == 7) {
						bidBits = new int[count];
						long[] ids = new long[count];
						int[] bits = new int[count];
						for (int i2 = 0; i2 < count; i2++) {
							ids[i2] = reader.readInt();
							bits[i2] = reader.readByte();
						}
						int start = UiUtil.indexOfLong(playerIds[mySeat], ids);
						for (int i2 = 0; i2 < playerCount; i2++) {
							bidBits[i2] = bits[(start + i2) % playerCount];
						}
						superDouble = reader.readByte() == 1;
					}
				} catch (Exception e2) {}
				GameRoom.mode = mode;
				GameRoom.extraCount = stake;
				GameRoom.levelCap = roomType;
				return true;
			}
		default:
			return false;
		}
	}

	/**
	 * Reads the result packet. Final hands and bits go to local seats with the inverse of
	 * startRound's rotation: with myServerIndex 2 of 3, server entry 0 lands in seat 1. It then
	 * stores the score fields and task numbers, plays win or fail, and enters stage 4.
	 */
	private void readResult(int type, ByteReader reader) {
		if (!GameRoom.busy) {
			return;
		}
		int count = GameRoom.playerCount;
		reader.skip(4);
		reader.skip(4);
		finalHands = new byte[count][];
		finalBits = new int[count];
		for (int i2 = 0; i2 < count; i2++) {
			int seat = (i2 + playerCount - myServerIndex) % playerCount;
			reader.skip(4);
			reader.skip(4);
			reader.skip(4);
			reader.skip(2);
			finalHands[seat] = reader.readLengthPrefixedBytes();
			reader.skip(1);
			finalBits[seat] = reader.readByte();
			escapeCounts[seat] = reader.readShort();
			reader.skip(4);
			reader.skip(4);
			reader.readString();
			byte[] hand = finalHands[seat];
			// Side hands are kept as rows of 7 and the top hand as rows of 17 for drawFinalHands.
			if (seat == rightSeat) {
				rightHandRows = splitRows(finalHands[seat], 7);
			} else if (seat == leftSeat) {
				leftHandRows = splitRows(finalHands[seat], 7);
			} else if (seat == topSeat && levelCap == 41) {
				topHandRows = splitRows(finalHands[seat], 17);
			}
		}
		reader.skip(reader.readShort());
		reader.skip(reader.readShort());
		resultCode = reader.readByte();
		resultBase = reader.readShort();
		resultText = reader.readString();
		resultWinner = reader.readInt();
		bidScore = reader.readByte();
		bombCount = reader.readByte();
		resultValue = reader.readShort();
		stakeValue = reader.readInt();
		resultExtra = reader.readByte();
		int[] firstValues = new int[playerCount];
		int[] secondValues = new int[playerCount];
		int[] thirdValues = new int[playerCount];
		int[] fourthValues = new int[playerCount];
		for (int i2 = 0; i2 < count; i2++) {
			int seat = (i2 + playerCount - myServerIndex) % playerCount;
			firstValues[seat] = reader.readUnsignedShort();
			secondValues[seat] = reader.readUnsignedShort();
			thirdValues[seat] = reader.readInt();
			fourthValues[seat] = reader.readInt();
		}
		UiUtil.loadStage = 711;
		taskInfo = new int[] { firstValues[mySeat], secondValues[mySeat], fourthValues[mySeat], thirdValues[mySeat] };
		this.timerRunning = false;
		bidBits = null;
		warnImage = null;
		warnEffects = null;
		// getScoreFor returning 1 is treated as that player's win, both for the sound and for the
		// spring check.
		if (getScoreFor(playerIds[mySeat]) == 1) {
			playSound("win", 1);
		} else {
			playSound("fail", 1);
		}
		UiUtil.loadStage = 712;
		springFlag = isSpring(getScoreFor(landlordId) == 1) ? 1 : 0;
		if (springFlag == 1) {
			startSpringEffect();
		}
		UiUtil.loadStage = 713;
		viewingCards = false;
		if (getScoreFor(landlordId) == 1) {
			landlordWon = true;
			loadAvatars(new int[] { landlordId }, false);
		} else {
			landlordWon = false;
			// When the landlord lost, every other player is passed to loadAvatars.
			int[] farmers = new int[playerCount - 1];
			int index = 0;
			for (int i3 = 0; i3 < playerCount; i3++) {
				if (playerIds[i3] != landlordId) {
					farmers[index++] = playerIds[i3];
				}
			}
			if (levelCap != 41) {
				loadAvatars(farmers, false);
			} else {
				loadAvatars(farmers, true);
			}
		}
		UiUtil.loadStage = 714;
		gameStage = 4;
		resetAfterRound();
		UiUtil.loadStage = 715;
	}

	public int getTaskValue() {
		if (taskInfo != null) {
			return taskInfo[3];
		}
		return 0;
	}

	/**
	 * Reads the start packet: table ids, turn length, then one record per player with name, ranks,
	 * score, dealt cards and flags. It follows with the first caller, deal mode and task figures,
	 * then starts the round and shows this screen.
	 */
	private void readGameInit(int type, ByteReader reader) {
		resetFlags();
		gameId = reader.readInt();
		roundNumber = reader.readInt();
		turnSeconds = reader.readShort();
		playerTotal = reader.readByte();
		userIds = new int[playerTotal];
		userNames = new String[playerTotal];
		userLevels = new int[playerTotal];
		userStars = new int[playerTotal];
		userStates = new int[playerTotal];
		userScores = new int[playerTotal];
		userRanks = new int[playerTotal];
		userMuteFlags = new int[playerTotal];
		userBanFlags = new int[playerTotal];
		userStreaks = new int[playerTotal];
		userTimeouts = new int[playerTotal];
		userTitles = new int[playerTotal];
		userBadges = new int[playerTotal];
		userCards = new byte[playerTotal][];
		for (int i1 = 0; i1 < playerTotal; i1++) {
			userIds[i1] = reader.readInt();
			userNames[i1] = reader.readString();
			userLevels[i1] = reader.readInt();
			userStars[i1] = reader.readShort();
			userStates[i1] = reader.readByte();
			userScores[i1] = reader.readShort();
			userCards[i1] = reader.readLengthPrefixedBytes();
			userRanks[i1] = reader.readInt();
			userMuteFlags[i1] = reader.readByte();
			userBanFlags[i1] = reader.readByte();
			userStreaks[i1] = reader.readByte();
			userTimeouts[i1] = reader.readInt();
			userTitles[i1] = reader.readShort();
		}
		firstCaller = reader.readInt();
		dealMode = reader.readString();
		try {
			taskGoal = reader.readUnsignedShort();
			taskProgress = reader.readUnsignedShort();
			// rounds the goal up to the next multiple above the progress
			int remainder = taskProgress % taskGoal;
			// The goal becomes the next multiple of the goal at or above the progress: progress 7,
			// goal 5 gives 10, and progress 10 stays 10. A zero goal throws in the modulo, and the
			// catch then skips the badge and stake fields.
			taskGoal = taskProgress + (taskGoal - (remainder == 0 ? taskGoal : remainder));
			for (int i2 = 0; i2 < playerTotal; i2++) {
				userBadges[i2] = reader.readByte();
			}
			stakeValue = reader.readInt();
		} catch (Exception e) {}
		startRound();
		// When GameRoom.spectatorCount is positive, stakes are rebuilt from packet 459024's
		// values. Example: baseScore 2 with one start doubling, one rob and a shown hand gives 2 *
		// 8 = 16.
		if (GameRoom.spectatorCount > 0) {
			extraCards = startExtra;
			multiplier = doubleTimes(1, startDoubles);
			cardsShown = startShown == 1;
			robCount = savedRobCount;
			currentStake = doubleTimes(baseScore, startDoubles + robCount + startShown);
		}
		ScreenHost.setScreen(this);
	}

	/**
	 * Marks the current AppController screen paused while this room is shown; onHide clears the
	 * mark.
	 */
	public void onShow() {
		super.onShow();
		((AppController) AppController.getCurrentScreen()).paused = true;
	}

	public void onHide() {
		super.onHide();
		((AppController) AppController.getCurrentScreen()).paused = false;
	}

	// resetGame clears the turn marker; activeSeat is the seat whose turn it is
	private void selectSeat(int seat) {
		activeSeat = seat;
	}

	// GameRoom calls its hooks under these names; this room's own versions are the methods above

	public void onBeforePaint() {
		initRoom();
	}

	public void paintFill(Graphics graphics) {
		paintGame(graphics);
	}

	public void onPrepared() {
		dealCards();
	}

	public boolean onMessage(int type, ByteReader reader) {
		return handlePacket(type, reader);
	}

	public boolean dispatchCommand(Object command, Widget source) {
		return onCommand(command, source);
	}

	public void setButtons(Widget left, Widget right) {
		setSoftKeys(left, right);
	}

	public void onChoiceChanged() {
		updateButtons();
	}

	public void drawStatus(Graphics graphics) {
		drawReady(graphics);
	}

	public void drawHint(Graphics graphics) {
		drawLoading(graphics);
	}

	public ScoreScreen wrapPanel(ScoreScreen panel) {
		return (ScoreScreen) buildResult(panel);
	}

	public void onLeaveReply(int type, ByteReader reader) {
		handleAction(type, reader);
	}

	public void setTab(int tab) {
		super.setTab(tab);
		setBackground(tab);
	}

	public int lookupShopCode(int id) {
		return getItemPrice(id);
	}

	public void leaveGame() {
		leave();
	}
}
