/*
 * Runs the table screen that each game extends. Per-seat player data lives in parallel arrays, and
 * seat 0 is the player the round was started around. Room settings are shared between instances
 * through static fields. What it paints and which soft keys it shows depend on screenState: -1 in
 * play, 2 reward dialog, 3 reward, 5 score panel, 6 waiting, 7 rejoin prompt. Server packets
 * arrive through dispatchAction into handleMessage, which either handles room replies itself or,
 * when autoJoin is on, queues listed game types so update() can replay them one per frame to
 * onMessage. User input from dispatchCommand and handleKey opens popups, dialogs and screens, or
 * sends request packets built with ByteWriter.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameRoom extends CommandBar {

    /**
     * The seat arrays are parallel. initSeats sizes each one to playerCount. Index 0 holds the id
     * that onGameStart matched as its own, and 0 in playerIds marks an empty seat, which drawSeats
     * skips.
     */
    public int[] playerIds = null;
    public int[] avatarIds = null;
    public int[] seatLevels = null;
    public int[] extraIds = null;
    public int[] seatColors = null;
    public int[] seatRanks = null;
    public String[] playerNames = null;
    public RichTextLabel[] nameLabels = null;
    /**
     * Set by item 606 in onItemUsed. A true value at index 0 makes isChatBanned return true.
     */
    public boolean[] seatTaken = null;
    public int[] seatStates = null;
    public boolean[] readyFlags = null;
    public boolean[] flagStates = null;
    /**
     * Created lazily by drawSeats from avatarIds and seatColors. initSeats drops them, so they are
     * rebuilt after every reseat.
     */
    public CardView[] seatAvatars = null;
    public AnimatedImage[] seatImages = null;
    /**
     * A tag of 1 makes drawSeats play an animated effect under that seat and move the name label
     * below it.
     */
    public int[] seatTags = null;
    /**
     * Filled by loadAvatars. For each locked player it holds an AnimatedImage placeholder, which
     * onAvatarData replaces with the downloaded picture.
     */
    public Widget[] avatarImages;
    public int[] lockIds;
    /**
     * Server seat number of the own player, recorded in onSeatChange. Other server seats map to
     * local indices as (seat + playerCount - seatOffset) % playerCount. For example, with 4
     * players and seatOffset 2, server seat 1 becomes local index 3.
     */
    private int seatOffset;
    /**
     * One anchor per seat from layoutSeats. [0] is the horizontal centre of the avatar cell and
     * [1] is its bottom edge.
     */
    private int[][] seatPositions;
    public final int cellWidth = CardView.getSmallWidth() + 0;
    public final int cellHeight = CardView.getSmallHeight() + 0;
    /**
     * Frames left before the results view closes. onGameStart sets it to 32, and update() counts
     * it down only while a backdrop exists.
     */
    public int countdown = -1;
    /**
     * Image painted behind the seats in the results view. While it is null, drawSeats paints
     * nothing.
     */
    private AnimatedImage backdrop;
    private Image effectImage;
    /**
     * Created lazily, one per seat, for seats tagged 1. update() closes the results view as soon
     * as any one of them finishes.
     */
    private TextPanel[] effects;
    /**
     * Shared across rooms. It is set by onGameStart and cleared by resetFlags, showScores,
     * resetGlobals and enterSavedRoom. While it is set, leaving asks for confirmation, seat
     * changes are ignored for players, and item-used messages are handled.
     */
    public static volatile boolean busy;
    public boolean spectator;
    public boolean ownerMode;
    /**
     * Set by buyReward and cleared by onBuyResult, markPending and resetAfterRound. While it is
     * set the cancel key is ignored and paintContent draws the hint.
     */
    public boolean awaitingReply;
    /**
     * 0 is idle. 1 and 2 make setButtons show cancelLabel as the right key. 3 means a leave
     * request was sent: soft keys are cleared and sendLeaveRequest sends nothing more.
     */
    public static int roomState;
    public boolean closed;
    public static int tabIndex;
    public String[] menuItems;
    public static int turnTime;
    public static int turnLimit = 60;
    public static int roomId;
    public static int roomType;
    public static boolean specialMode;
    public static int playerCount;
    public static int levelCap;
    public static int extraCount;
    public static int roomLevel;
    public static int stake;
    public static int spectatorCount;
    /**
     * updateButtons gives the owner keys when this is 1 or 3. setAutoPlay and the leave paths set
     * it back to 0.
     */
    public static int phase;
    public boolean consumed;
    /**
     * Saved from a failed join reply (393476) and shown by the QuickMatchScreen created when the
     * room list (393475) arrives.
     */
    private String lastMessage;
    private int lastResult;
    public ShopItemPanel itemList;
    /**
     * Gift list configuration from setItemConfig. seatTypes chooses the targets per entry: 0 means
     * seat 0 only, 1 means every other player.
     */
    private int[] botIds;
    private int[] seatTypes;
    private String[] seatTitles;
    public String[] seatNames = null;
    private int[] spriteIds;
    private int imageId;
    private int frameCount;
    /**
     * The newest chat entry. It is painted across the top while the chat list is not the top
     * popup, and update() drops it after 5 seconds.
     */
    public Widget chatBubble;
    private long bubbleTime;
    private String[] textLines = null;
    public int screenState = -1;
    /**
     * Start of the score-panel wait, measured by update() against a 20-second limit.
     * lastPromptTime starts the 15-second waiting limit in state 6.
     */
    public long lastEventTime = 0;
    public long lastPromptTime = 0;
    /**
     * One-shot flags for the score and waiting states, read by update() and all cleared by
     * resetFlags. clicked and forced come from the start and reject keys, pendingCancel comes from
     * the wait key, and the other three stop repeats.
     */
    private boolean clicked;
    private boolean forced;
    private boolean pendingCancel;
    private boolean autoStarted;
    private boolean promptShown;
    private boolean timeoutShown;
    /**
     * Blank menu labels. dispatchCommand tells them apart by object identity, so each must stay
     * the same instance for the life of the room.
     */
    public final RichTextLabel spareButton = new RichTextLabel("");
    public final RichTextLabel changeSeatButton = new RichTextLabel("");
    public final RichTextLabel chatButton = new RichTextLabel("");
    public final RichTextLabel settingsButton = new RichTextLabel("");
    public final RichTextLabel exitButton = new RichTextLabel("");
    public final RichTextLabel leaveButton = new RichTextLabel("");
    public final RichTextLabel retryButton = new RichTextLabel("");
    public final RichTextLabel menuButton = new RichTextLabel("");
    public final RichTextLabel helpButton = new RichTextLabel("");
    public final RichTextLabel shopButton = new RichTextLabel("");
    public final RichTextLabel giftButton = new RichTextLabel("");
    public final RichTextLabel itemButton = new RichTextLabel("");
    public final RichTextLabel propsMenuLabel = new RichTextLabel("");
    private TextButton closeLabel = new TextButton(null, "");
    private TextButton backLabel = new TextButton(null, "");
    public TextButton gameLabel = new TextButton(null, "");
    private TextButton betLabel = new TextButton(null, "");
    private TextButton startLabel = new TextButton(null, "");
    private TextButton rejectLabel = new TextButton(null, "");
    private TextButton waitLabel = new TextButton(null, "");
    private TextButton cancelLabel = new TextButton(null, "");
    private TextButton cancelAction = new TextButton("");
    private TextButton confirmLabel = new TextButton("");
    private TextButton logoutLabel = new TextButton("");
    private TextButton leaveLabel = new TextButton("");
    private TextButton rechargeLabel = new TextButton("");
    private TextButton dismissLabel = new TextButton("");
    /**
     * Chat list opened with the '#' key. onChatMessage keeps it at three entries at most.
     */
    private ChoiceList menuPanel;
    private TextButton panelLabel = new TextButton(null, "");
    private TextButton topLabel = new TextButton(null, "");
    private RichTextLabel selectButton = new RichTextLabel("");
    private RichTextLabel cancelButton = new RichTextLabel("");
    private PopupMenu popupMenu;
    /**
     * Passed to makeSeatNames as its lettered flag the next time initSeats runs.
     */
    private boolean readyFlag;
    private boolean showingResults;
    /**
     * When true, message types listed in msgIds are queued and replayed by update() instead of
     * being handled as they arrive.
     */
    public boolean autoJoin = true;
    /**
     * While true, the queue drains only when roomState is not 0.
     */
    public boolean queued;
    public Vector messageQueue = new Vector(5);
    /**
     * Minimum whole seconds between two queued messages being replayed.
     */
    private int queueDelay = 3;
    private long lastMsgTime;
    private int[] msgIds;
    private int[] blockIds;
    /**
     * Holds a message type despite its name. When a spectator receives that type, the queue is
     * emptied before it is added.
     */
    private int minLevel;
    /**
     * Callback target given to the score board. Its command rebuilds the score panel while
     * screenState is 5.
     */
    private Widget tipPanel = new Widget();
    private ScoreScreen chatPanelView;
    /**
     * Reward or offer kind from the last reward notice: 101, 102, 201 or 202. -1 means none.
     * finishRound and handleDialog branch on it.
     */
    public int pendingRoomKind = -1;
    private Dialog inviteDialog;
    private Widget inviteData;
    /**
     * Fields of the last reward notice. showReward parses cmdTitle as the amount, payBySms sends
     * cmdTitle and cmdText, buyReward parses cmdText as the price, and reqRoom is the room sent
     * with chest and purchase requests.
     */
    private int reqType;
    private int reqRoom;
    private String cmdTitle;
    private String cmdText;
    private String cmdExtra;
    private int delayFrames;
    /**
     * Image fonts keyed by taskFontName and numFontName. buildTextLayout fills it lazily, and
     * showReward and clearReward null it so it is rebuilt.
     */
    public Hashtable fontMap;
    public final String taskFontName = "Font_Task";
    public final String numFontName = "Font_NumTask";
    private TextLayout textBox1;
    private TextLayout textBox2;
    private TextPanel rewardEffect;
    private Widget rewardNumber;
    private TextPanel rewardEffect2;
    /**
     * Parallel item arrays filled by onItemList. They stay null until the list request sent from
     * onGameStart is answered.
     */
    private int[] itemIds;
    private String[] itemNames;
    private int[] itemCounts;
    private String[] itemTexts;
    private String[] itemNotes;
    public static int lastCode;
    /**
     * Per-game version strings in supportedGames order. initVersions copies them into versions.
     */
    public static final String[] defaultVersions = new String[]{"3.2.2",
            "3.2.2", "3.2.2", "3.2.2", "3.2.2", "3.2.2"};
    public static final int[] emptyIntArray = new int[0];
    /**
     * Per-game state that joinRoom reads by token. A string without "ok" triggers a version query.
     * setGameSource writes "ok", "ok update" or "ok download".
     */
    public static String[] versions = null;
    public static String[] names = null;
    public static String[] urls = null;
    /**
     * When true, the own seat's leave message (393482 with action 1) leaves the game without
     * asking. setAutoPlay sets it.
     */
    private static boolean skipConfirm = true;
    /**
     * Invite details kept by saveInvite between the invite and the answer to it.
     */
    public static int savedRoomId;
    public static int savedLevel;
    public static int savedRoomLevel;
    public static int savedPlayerCount;
    public static int savedRoomType;
    public static int savedLevelCap;
    private ChoiceList tabList;
    private TextButton noLabel = new TextButton(null, "");
    public RichTextLabel okButton;
    public RichTextLabel cancelButton2;
    public static String assetPrefix = null;
    /**
     * Value 2 together with roomId 1001 puts the room in watch mode, see isWatchMode.
     */
    public static int mode;
    /**
     * The marquee and animation panels that startGame builds for room 1001. onGameStart removes
     * them.
     */
    private Widget leftPanel;
    private Widget rightPanel2;
    /**
     * Set after the recharge shop opens, so resume() returns to the score panel when this screen
     * is shown again.
     */
    private boolean resumePending;

    /**
     * Builds the chat list once. It is two thirds of the screen tall, aligned to the bottom, and
     * passes its commands to this room. handleKey re-sizes it each time it opens.
     */
    public GameRoom() {
        setBackgroundColor(-1);
        gradientColors = null;
        // Reads the static phase and spectatorCount, so the starting soft keys depend on globals
        // set before construction, for example by enterSavedRoom.
        updateButtons();
        menuPanel = new ChoiceList();
        menuPanel.gradientColors = getBarColors();
        menuPanel.setItems(0, new Widget[0]);
        menuPanel.setButtonLabel(null, "");
        menuPanel.setSize(getWidth2(), getHeight2() * 2 / 3);
        menuPanel.setPosition(0, getHeight2() - menuPanel.getHeight2());
        menuPanel.setNextHandler(this);
    }

    /**
     * Stores the gift-list configuration that the giftButton command turns into a ShopItemPanel.
     * The ids, titles and types arrays are indexed together.
     */
    public void setItemConfig(final int[] ids, final String[] titles,
            final int[] types, final int imageIdValue, final int frames,
            final int[] sprites) {
        this.botIds = ids;
        this.seatTitles = titles;
        this.seatTypes = types;
        imageId = imageIdValue;
        frameCount = frames;
        spriteIds = sprites;
    }

    /**
     * Affects seat naming only on the next initSeats call.
     */
    public void setReady(final boolean ready) {
        readyFlag = ready;
    }

    /** Places the seats on a circle and keeps every seat inside the screen. */
    public void layoutSeats() {
        final int marginX = 30;
        final int marginY = 10;
        final int areaW = getWidth2() - 2 * marginX;
        final int areaH = getHeight2() - 2 * marginY;
        // The centre and radius come from the margins. On a 240x320 screen, areaW is 180 and areaH
        // is 300, so the centre is (120,160) and the radius min(90,150) = 90.
        seatPositions = UiUtil.pointsOnArc(marginX + areaW / 2, marginY
                + areaH / 2, Math.min(areaW / 2, areaH / 2), 90, -360,
                playerCount);
        for (int k = 0; k < seatPositions.length; k++) {
            // Clamps x so the half cell on each side of the anchor stays on screen.
            if (seatPositions[k][0] < cellWidth / 2) {
                seatPositions[k][0] = cellWidth / 2;
            } else {
                if (seatPositions[k][0] + cellWidth / 2 > getWidth2()) {
                    seatPositions[k][0] = getWidth2() - cellWidth / 2;
                }
            }
            // y is the cell bottom, because drawSeats draws the avatar at y - cellHeight. It is
            // kept at least one cell high and leaves two thirds of a cell clear above the soft-key
            // bar.
            if (seatPositions[k][1] < cellHeight) {
                seatPositions[k][1] = cellHeight;
            } else {
                if (seatPositions[k][1] + cellHeight * 2 / 3 > getHeight2()
                        - getBarHeight()) {
                    seatPositions[k][1] = getHeight2()
                            - getBarHeight() - cellHeight * 2 / 3;
                }
            }
        }
    }

    // private: CardGameCanvas's updateButtons (its own soft keys) is another method, which as an override left a
    // watcher's spectator flag unset
    private void updateButtons() {
        // Both flags are recomputed from the static phase and spectatorCount. Phase 1 or 3 gives
        // the owner keys. Otherwise a positive spectatorCount makes this instance a spectator with
        // only the gameLabel key.
        ownerMode = false;
        spectator = false;
        if (phase == 1 || phase == 3) {
            ownerMode = true;
            setButtons(betLabel, backLabel);
        } else {
            if (spectatorCount > 0) {
                spectator = true;
                setButtons(null, gameLabel);
            } else {
                setButtons(null, null);
            }
        }
    }

    /**
     * Returns the room to the owner view. It sends the auto-play packet without skipping
     * confirmation, drops the score panel and rebuilds the seats.
     */
    public void resetRoom() {
        setAutoPlay(roomId, AppController.settings.getInt(0), false);
        // Must come after setAutoPlay, which sets phase to 0 as a side effect. Without this line
        // updateButtons would not give the owner keys.
        phase = 1;
        screenState = -1;
        clearOverlay();
        updateButtons();
        initSeats(playerCount);
    }

    /**
     * Paints the newest chat entry over a translucent strip at the top of the screen, sized to the
     * entry plus 4 pixels.
     */
    private void drawBubble(final Graphics graphics) {
        if (chatBubble != null) {
            final int bubbleHeight = chatBubble.getHeight2() + 4;
            UiUtil.fillColorRect(graphics, 0, 0, getWidth2(), bubbleHeight,
                    -1258291201);
            graphics.setColor(-1261646644);
            UiUtil.drawRectRounded(graphics, 2, 2, getWidth2() - 5,
                    bubbleHeight - 5, 3, 3);
            final int bubbleX = chatBubble.getX() - 3;
            final int bubbleY = chatBubble.getY();
            // The entry keeps its coordinates from the chat list. Translating by its position
            // minus 3 on x moves it to (3, 0), and the next translate restores the origin for
            // later painting.
            graphics.translate(-bubbleX, -bubbleY);
            chatBubble.paint(graphics);
            graphics.translate(bubbleX, bubbleY);
        }
    }

    /**
     * Factory for seat avatars, overridable by a game that needs its own avatar type.
     */
    public CardView newAvatar(final int avatarId, final int flags,
            final int color) {
        return new CardView(avatarId, flags, color);
    }

    /**
     * Paints the results view: black fill, backdrop, then each occupied seat with avatar, optional
     * effect and name label. It draws nothing when there is no backdrop, or when the seat arrays
     * and positions differ in length.
     */
    private void drawSeats(final Graphics graphics) {
        if (backdrop == null) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        backdrop.paint(graphics);
        final int[][] positions = seatPositions;
        final int[] ids = playerIds;
        if (avatarIds == null || positions == null
                || ids.length != positions.length) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 0) {
                continue;
            }
            // Converts the anchor into the avatar's top-left: centred on x, one cell above the
            // anchor on y.
            final int x = positions[i][0] - cellWidth / 2;
            final int y = positions[i][1] - cellHeight;
            if (seatAvatars[i] == null) {
                seatAvatars[i] = newAvatar(avatarIds[i], -1, seatColors[i]);
            }
            seatAvatars[i].setPosition(x, y);
            seatAvatars[i].paint(graphics);
            int labelY = seatAvatars[i].getY() + seatAvatars[i].getHeight2();
            if (seatTags[i] == 1) {
                if (effects == null) {
                    effects = new TextPanel[playerCount];
                }
                if (effectImage == null) {
                    effectImage = UiUtil.createImages(new int[] { 45 },
                            "gameComm.pak")[0];
                }
                if (effects[i] == null) {
                    // The effect is placed so its bottom is 30 pixels below the avatar's bottom.
                    // The label then goes 2 pixels under the effect instead of directly under the
                    // avatar.
                    effects[i] = new TextPanel(150, 6);
                    effects[i].setImageFrames(effectImage, 3);
                    effects[i].setPosition(positions[i][0]
                            - effects[i].getWidth2() / 2, seatAvatars[i]
                            .getY()
                            - effects[i].getHeight2()
                            + seatAvatars[i].getHeight2() + 30);
                    effects[i].start();
                }
                labelY = effects[i].getY() + effects[i].getHeight2() + 2;
                effects[i].paint(graphics);
            }
            // Centres the label under the avatar, then clamps it to the screen so long names at
            // edge seats stay readable.
            int labelX = seatAvatars[i].getX()
                    + (seatAvatars[i].getWidth2() - nameLabels[i].getWidth2())
                    / 2;
            if (labelX < 0) {
                labelX = 0;
            } else {
                if (labelX + nameLabels[i].getWidth2() > width) {
                    labelX = width - nameLabels[i].getWidth2();
                }
            }
            nameLabels[i].setPosition(labelX, labelY);
            nameLabels[i].paint(graphics);
        }
    }

    /**
     * Painting order matters. State screens replace the table and return early, the results view
     * returns early too, and the centred status or hint text appears only during a game that is
     * not closed.
     */
    public void paintContent(final Graphics graphics) {
        onBeforePaint();
        super.paintContent(graphics);
        if (screenState != -1) {
            drawByState(graphics);
            if (awaitingReply) {
                drawHint(graphics);
            }
            return;
        }
        if (showingResults) {
            drawSeats(graphics);
            return;
        }
        if (busy && !closed) {
            if (roomState != 0) {
                drawStatus(graphics);
            } else {
                if (awaitingReply) {
                    drawHint(graphics);
                }
            }
        }
    }

    /**
     * Paints the chat bubble after the children so it stays on top of them.
     */
    public void paintChildren(final Graphics graphics) {
        super.paintChildren(graphics);
        drawBubble(graphics);
    }

    /**
     * Both hooks draw an empty string by default. Override them to show status text while
     * roomState is not 0, or a hint while a reply is awaited.
     */
    public void drawStatus(final Graphics graphics) {
        drawCenteredText(graphics, "");
    }

    public void drawHint(final Graphics graphics) {
        drawCenteredText(graphics, "");
    }

    /**
     * Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the text's bottom edge sits at the
     * middle of the area above the soft-key bar, drawn in white.
     */
    public void drawCenteredText(final Graphics graphics, final String s) {
        if (s != null) {
            UiUtil.drawOutlinedString(graphics, s, width / 2, (height - getBarHeight())
                    / 2, 16777215, 0, 33);
        }
    }

    /**
     * Hook run once when the results view closes, after the bar height has been restored.
     */
    public void onPrepared() {
    }

    /** The canvas ticks every screen through deactivate() once a frame; the room does its frame work in update(). */
    public void deactivate() {
        update();
    }

    /**
     * Frame work in a fixed order: close the results view, update avatar tips, run the score and
     * waiting timers, expire the chat bubble, then replay at most one queued message.
     */
    public void update() {
        super.deactivate();
        // With effects, the view closes as soon as any one finishes. Otherwise it counts down from
        // 32 frames while a backdrop exists, or closes on the next frame without one. In both
        // cases the bar height that onGameStart zeroed is restored.
        if (showingResults) {
            if (effects != null) {
                for (int i = 0; i < playerCount; i++) {
                    if (effects[i] != null) {
                        if (effects[i].isFinished()) {
                            effects = null;
                            effectImage = null;
                            countdown = 0;
                            showingResults = false;
                            backdrop = null;
                            this.barHeightValue = CommandBar.barHeight;
                            onPrepared();
                            return;
                        }
                        effects[i].update();
                    }
                }
            } else {
                if (countdown > 0) {
                    if (backdrop != null) {
                        countdown--;
                    } else {
                        countdown = 0;
                    }
                    if (countdown == 0) {
                        showingResults = false;
                        backdrop = null;
                        this.barHeightValue = CommandBar.barHeight;
                        onPrepared();
                        return;
                    }
                }
            }
        }
        final CardView[] avatars = seatAvatars;
        if (avatars != null) {
            for (int i = 0; i < avatars.length; i++) {
                if (avatars[i] != null) {
                    avatars[i].updateTip();
                }
            }
        }
        // Score panel: the start key makes startGame run here, which changes screenState so it
        // runs once. After 20 seconds or the reject key, autoStarted is set and a logged-in
        // non-spectator leaves.
        if (screenState == 5) {
            if (!autoStarted) {
                if (clicked) {
                    startGame();
                } else {
                    if ((System.currentTimeMillis() - lastEventTime) / 1000 >= 20 || forced) {
                        autoStarted = true;
                        if (!spectator && AppController.loggedIn) {
                            phase = 0;
                            leaveGame();
                        }
                    }
                }
            }
        } else if (screenState == 6 && !promptShown) {
            // Waiting screen: a pending cancel runs prepareExit once and sets promptShown, which
            // stops this branch. Otherwise, after 15 seconds the join packet is resent unless
            // phase is 3, and timeoutShown keeps it from repeating.
            if (pendingCancel) {
                prepareExit();
                pendingCancel = false;
                promptShown = true;
            } else {
                if (!timeoutShown && (System.currentTimeMillis() - lastPromptTime) / 1000 >= 15) {
                    if (phase != 3) {
                        sendPlayerJoin(0, roomId, roomLevel, "");
                    }
                    timeoutShown = true;
                }
            }
        }
        if (chatBubble != null
                && (System.currentTimeMillis() - bubbleTime) / 1000 >= 5) {
            chatBubble = null;
        }
        // Replays at most one message per frame. Normally it needs queueDelay whole seconds since
        // the last one and queued to be false. With queueDelay 3, that means 3000 ms by integer
        // division. A non-zero roomState skips both conditions.
        if (autoJoin
                && (((System.currentTimeMillis() - lastMsgTime) / 1000 >= queueDelay && !queued) || roomState != 0)
                && !messageQueue.isEmpty()) {
            final PendingMessage o = (PendingMessage) messageQueue.elementAt(0);
            messageQueue.removeElement(o);
            lastMsgTime = System.currentTimeMillis();
            // A failing handler is reported with the type, length, position and a hex dump, and is
            // not rethrown. Later frames still replay the rest of the queue.
            try {
                onMessage(o.type, o.data);
            } catch (final Throwable ex) {
                final String s = new StringBuffer().append("execGameMsg msgType=")
                        .append(Integer.toHexString(o.type)).append(",len=")
                        .append(o.data.getLength()).append(",pos=").append(o.data.getPosition())
                        .append(",msg:").append(UiUtil.bytesToHex(o.data.getData())).toString();
                AppController.getCurrentScreen().onError(ex, s);
            }
        }
    }

    /**
     * Types in this list are queued by handleMessage when autoJoin is on, instead of being handled
     * at once.
     */
    public void setQueuedTypes(final int[] ids) {
        msgIds = ids;
    }

    /**
     * Types in this list are offered to onMessage at once when autoJoin is on. They fall through
     * to the base class only if onMessage returns false.
     */
    public void setBlockIds(final int[] ids) {
        blockIds = ids;
    }

    /**
     * Stores the message type that empties the queue for spectators, see minLevel.
     */
    public void setCapacity(final int level) {
        minLevel = level;
    }

    /**
     * Default game handler. Returning false lets handleMessage pass the packet to the base class.
     */
    public boolean onMessage(final int type, final ByteReader data) {
        return false;
    }

    /**
     * Moves from the score panel to the waiting screen. It sends the room-enter packet and starts
     * the 15-second timer that update() checks. For room 1001 it also adds an animation panel in
     * the upper half and the marquee at the bottom, with focus on the marquee.
     */
    public void startGame() {
        sendRoomEnter();
        lastPromptTime = System.currentTimeMillis();
        screenState = 6;
        clearOverlay();
        if (roomId == 1001) {
            rightPanel2 = buildAvatarPanel();
            rightPanel2.setPosition((width - rightPanel2.getWidth2()) / 2,
                    ((height - getBarHeight()) / 2 - rightPanel2.getHeight2())
                            / 2);
            leftPanel = buildChatPanel();
            leftPanel.setPosition(3, height - leftPanel.getHeight2()
                    - getBarHeight());
            super.addChild(rightPanel2);
            super.addChild(leftPanel);
            super.setSelected(leftPanel);
        }
        // Runs after screenState is set to 6, because buildTexts picks its text from screenState
        // and phase.
        textLines = buildTexts();
        initSeats(playerCount);
        setButtons(null, waitLabel);
    }

    /**
     * Handles commands in order: the base class first, then the score-board callback, then a
     * branch for the current role, then the buttons every role shares. A role branch returns only
     * for its own sources. Anything else falls through to the shared checks.
     */
    public boolean dispatchCommand(final Object source, final Widget container) {
        if (super.dispatchCommand(source, container)) {
            return true;
        }
        // Replaces the score panel with a rebuilt one. getPanel(true) rebuilds the same instance,
        // which is removed and added again.
        if (tipPanel == source && screenState == 5) {
            if (chatPanelView != null) {
                super.removeChild(chatPanelView);
            }
            chatPanelView = wrapPanel(getPanel(true));
            super.addChild(chatPanelView);
            return true;
        }
        // The spectator's only own key resets the room globals and leaves. Phase is set to 0 after
        // the reset, which also zeroes it.
        if (spectator) {
            if (source == gameLabel) {
                resetGlobals();
                phase = 0;
                leaveGame();
                return true;
            }
        } else if (ownerMode && !busy && screenState == -1) {
            // Owner popup: phase 3 offers only chat, other phases offer retry and menu. Once
            // timeoutShown is set, entry 0 gets setItemSelectedAt(0, false). timeoutShown is the
            // same flag retryButton checks before resending.
            if (source == betLabel) {
                popupMenu = new PopupMenu(null, this);
                RichTextLabel[] options = null;
                if (3 == phase) {
                    options = new RichTextLabel[] { chatButton };
                } else {
                    options = new RichTextLabel[] { retryButton, menuButton };
                }
                popupMenu.setItems(options);
                if (timeoutShown) {
                    popupMenu.setItemSelectedAt(0, false);
                }
                popupMenu.setPosition(0, height - getBarHeight()
                        - popupMenu.getHeight2());
                popupMenu.attachToCurrent();
                return true;
            } else {
                if (source == backLabel) {
                    prepareExit();
                    return true;
                }
            }
        } else {
            if (screenState != -1) {
                // On the score panel the start key only sets clicked, and update() starts the game
                // on the next frame. On the rejoin prompt it starts at once. Reject and wait also
                // only set flags that update() acts on.
                if (source == startLabel) {
                    if (screenState == 5) {
                        clicked = true;
                    } else {
                        if (screenState == 7) {
                            startGame();
                        }
                    }
                    return true;
                } else {
                    if (source == rejectLabel) {
                        forced = true;
                        return true;
                    } else {
                        if (source == waitLabel) {
                            pendingCancel = true;
                            return true;
                        } else {
                            if (source == betLabel) {
                                final PopupMenu menu = new PopupMenu(null, this);
                                menu.setItems(new RichTextLabel[] { menuButton,
                                        leaveButton });
                                menu.setPosition(width - menu.getWidth2(), height
                                        - getBarHeight() - menu.getHeight2());
                                menu.attachToCurrent();
                                return true;
                            } else {
                                if (source == dismissLabel) {
                                    goHome();
                                    clearReward();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Builds one gift entry per botIds value. Type 0 targets only seat 0. Type 1 targets every
        // seat whose id differs from seat 0, which gives 3 targets in a 4-player room. Rows for
        // other types stay null.
        if (source == giftButton) {
            if (itemList == null) {
                itemList = new ShopItemPanel();
            }
            final String[][] labelRows = new String[botIds.length][];
            final int[][] idRows = new int[botIds.length][];
            final int[] mappedIds = new int[botIds.length];
            for (int i = 0; i < botIds.length; i++) {
                mappedIds[i] = lookupShopCode(botIds[i]);
                switch (seatTypes[i]) {
                case 0:
                    idRows[i] = new int[] { playerIds[0] };
                    labelRows[i] = new String[] { seatNames[0] };
                    break;
                case 1:
                    int count = 0;
                    idRows[i] = new int[playerIds.length - 1];
                    labelRows[i] = new String[playerIds.length - 1];
                    for (int k = 0; k < playerIds.length; k++) {
                        if (playerIds[k] != playerIds[0]) {
                            idRows[i][count] = playerIds[k];
                            labelRows[i][count] = seatNames[k];
                            count++;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            // One image is sliced into frameCount frames. The entry count is spriteIds.length when
            // sprite ids are given, otherwise frameCount. Entry k shows spriteIds[k] or frame k.
            final Image image = loadImages(new int[] { imageId })[0];
            final int[] idsNull = null;
            int frames = frameCount;
            if (spriteIds != null) {
                frames = spriteIds.length;
            }
            final AnimatedImage[] dss = new AnimatedImage[frames];
            for (int k = 0; k < frames; k++) {
                dss[k] = new AnimatedImage();
                dss[k].setImageFrames(image, frameCount);
                if (spriteIds != null) {
                    dss[k].setFrameValue(spriteIds[k]);
                } else {
                    dss[k].setFrameValue(k);
                }
            }
            itemList.setItems(2, dss, botIds, mappedIds, idsNull, labelRows,
                    idRows, seatTitles);
            itemList.setListener(this);
            itemList.attachTo(this);
            return true;
        }
        if (source == itemButton) {
            clearPopups();
            // The current screen's onKey(2) decides whether the item shop may open. A list is
            // needed too, and onItemList fills it.
            if (AppController.getCurrentScreen().onKey(2)) {
                if (itemIds != null && itemIds.length != 0) {
                    openItemShop();
                } else {
                    DialogPanel.showMessage("\u6574\u76c5\u9053\u5177\u66ab\u6642\u7121\u6cd5\u4f7f\u7528\uff0c\u8acb\u7a0d\u5019\u518d\u8a66\uff01");
                }
            }
            return true;
        }
        if (source == changeSeatButton) {
            // Rotates the ids so the own id comes last. For example, seats [A,B,C] become [B,C,A].
            // Labels are supplied only for 2 to 6 players, otherwise null is passed.
            final int[] ids = new int[playerCount];
            ids[playerCount - 1] = playerIds[0];
            for (int i = 0; i < playerCount - 1; i++) {
                ids[i] = playerIds[i + 1];
            }
            String[] labels = null;
            switch (ids.length) {
            case 2:
                labels = new String[] { "", "" };
                break;
            case 3:
                labels = new String[] { "", "", "" };
                break;
            case 4:
                labels = new String[] { "", "", "", "" };
                break;
            case 5:
                labels = new String[] { "", "", "", "", "" };
                break;
            case 6:
                labels = new String[] { "", "", "", "", "", "" };
                break;
            default:
                break;
            }
            PlayerProfileScreen.openProfiles(ids, labels, roomId, levelCap);
            return true;
        }
        if (source == exitButton) {
            // Only an idle room sends the request. sendLeaveRequest then sets roomState to 3, so
            // repeated presses send nothing.
            if (roomState == 0) {
                sendLeaveRequest(0);
            }
            return true;
        }
        if (source == chatButton) {
            openChat(0, 0);
            return true;
        }
        if (source == settingsButton) {
            openSettingsMenu();
            return true;
        }
        if (source == leaveButton) {
            // During a game the player must confirm. The dialog's cancelAction button, handled
            // further down, is the one that leaves.
            if (busy) {
                final DialogPanel dialog = new DialogPanel("", this, null);
                dialog.createTextArea(PakReader.loadString(22));
                dialog.setButtons(cancelAction, confirmLabel);
                dialog.attachToCurrent();
            } else {
                phase = 0;
                leaveGame();
            }
            return true;
        }
        if (source == retryButton) {
            // Sends the join packet once per timeoutShown cycle. showRejoinPrompt and resetFlags
            // clear the flag again.
            if (!timeoutShown) {
                timeoutShown = true;
                sendPlayerJoin(0, roomId, roomLevel, "");
            }
            return true;
        }
        if (source == menuButton) {
            // From a state screen, the room is first returned to the owner view by resetRoom.
            if (screenState != -1) {
                resetRoom();
            }
            final RichTextLabel[] options = new RichTextLabel[] { helpButton,
                    shopButton };
            final PopupMenu menu = new PopupMenu(null, this);
            menu.setItems(options);
            // Centres the popup above the soft-key bar, using options.length × (menu height - 1)
            // as the height.
            menu.setPosition((width - menu.getWidth2()) / 2,
                    (height - getBarHeight() - options.length
                            * (menu.getHeight2() - 1) - 1) / 2);
            menu.attachToCurrent();
            return true;
        }
        if (source == helpButton) {
            FriendPanel friendPanel = null;
            if (friendPanel == null) {
                friendPanel = new FriendPanel();
            }
            friendPanel.showDetail(this, roomId);
            setOverlay(friendPanel);
            FriendPanel.loadList(12, 0);
            return true;
        }
        if (source == shopButton) {
            FriendPanel.open(roomId);
            return true;
        }
        // Works only when the room is not closed and no reply is awaited. State 1 simply returns
        // to idle. State 2 sends a leave request of kind 1, which sets state 3, and notifies the
        // game.
        if (!closed && source == cancelLabel && !awaitingReply) {
            if (roomState == 1) {
                resetChoice();
                return true;
            }
            if (roomState == 2) {
                sendLeaveRequest(1);
                onChoiceChanged();
                return true;
            }
        }
        if (source != null && source == cancelAction) {
            setButtons(null, null);
            leaveGame();
            return true;
        }
        if (source == logoutLabel) {
            // Both keys come from the leave-reply dialog shown in watch mode. Logout also opens
            // the shop action after leaving.
            leaveRoom(true);
            AppController.handleShopAction(1, "");
            return true;
        }
        if (source == leaveLabel) {
            leaveRoom(true);
            return true;
        }
        if (source == rechargeLabel) {
            AppController.handleShopAction(1, "");
            // The flag is acted on in resume() when this room is shown again after the shop.
            resumePending = true;
            return true;
        }
        // Popup entries tagged with int 1, such as the item codes from addItemMenu, are sent as
        // item use on the own id. Codes 651, 653 and 656 are sent only if the current screen's
        // onKey(2) allows it. The command is consumed either way.
        if (container != null && container instanceof PopupMenu
                && source instanceof Widget && ((Widget) source).getInt(1) != 0) {
            final int actionCode = ((Widget) source).getInt(1);
            clearPopups();
            if (actionCode != 653 && actionCode != 651 && actionCode != 656
                    || AppController.getCurrentScreen().onKey(2)) {
                sendServerMsg(actionCode, 0, 1, AppController.settings.getInt(0));
                return true;
            }
            return true;
        } else {
            if (source == noLabel
                    || container instanceof ChoiceList
                    && ((ChoiceList) container).leftItem == noLabel
                    && source == ((ChoiceList) container).getFocusedChild()) {
                // Focus index in the settings list opened by openSettingsMenu: 0 opens sound
                // settings, 1 opens the group screen, 2 opens the tab list.
                final int choice = ((ChoiceList) container).getFocusIndex();
                if (choice == 0) {
                    openSettingDialog();
                } else {
                    if (choice == 1) {
                        openFriendDialog();
                    } else {
                        if (choice == 2) {
                            openMenuDialog();
                        }
                    }
                }
                return true;
            } else {
                if (source == okButton || source == cancelButton2) {
                    if (container instanceof ChoiceList) {
                        final int choice = ((ChoiceList) container)
                                .getFocusIndex();
                        // choice ^ 1 maps the first row to SoundPlayer.enabled = 1 and the second
                        // row to 0, the reverse of the preselection in openSettingDialog.
                        if (choice == 0 || choice == 1) {
                            SoundPlayer.enabled = (choice ^ 0x1);
                            AppController.getCurrentScreen().onPause();
                        }
                    }
                    return true;
                } else {
                    if (container == tabList) {
                        final int choice = ((ChoiceList) container)
                                .getFocusIndex();
                        // Applies only a changed tab. tabList is dropped in both cases, so
                        // openMenuDialog builds a fresh list next time.
                        if (choice != tabIndex) {
                            tabIndex = choice;
                            setTab(tabIndex);
                            AppController.getCurrentScreen().onPause();
                        }
                        tabList = null;
                        return true;
                    } else {
                        if (source == panelLabel) {
                            final PopupMenu menu = new PopupMenu(null,
                                    menuPanel);
                            menu.setItems(new Widget[] { selectButton,
                                    cancelButton });
                            // Both chat actions are marked with !isChatBanned(), the same rule
                            // openChat enforces with its message.
                            menu.setItemSelected(selectButton, !isChatBanned());
                            menu.setItemSelected(cancelButton, !isChatBanned());
                            menu.setPosition(menuPanel.getX(),
                                    menuPanel.getHeight2()
                                            - menuPanel.getBarHeight()
                                            - menu.getHeight2());
                            menu.attachToCurrent();
                            return true;
                        } else {
                            if (source == selectButton) {
                                final Widget focused = menuPanel
                                        .getFocusedChild();
                                if (focused != null) {
                                    // Int 0 of a chat entry is the sender id stored by
                                    // onChatMessage. The own id, or no focused entry, gives the
                                    // refusal message. Any other id opens a private chat with that
                                    // sender.
                                    final int actionCode = focused.getInt(0);
                                    if (actionCode == AppController.settings
                                            .getInt(0)) {
                                        DialogPanel.showMessage("\u4e0d\u80fd\u9032\u884c\u6b64\u9805\u64cd\u4f5c!");
                                    } else {
                                        openChat(actionCode, 0);
                                    }
                                } else {
                                    DialogPanel.showMessage("\u4e0d\u80fd\u9032\u884c\u6b64\u9805\u64cd\u4f5c!");
                                }
                                return true;
                            } else {
                                if (source == cancelButton) {
                                    openChat(0, 0);
                                    return true;
                                } else {
                                    if (source == topLabel) {
                                        removePopup(menuPanel);
                                        return true;
                                    } else {
                                        if (source == closeLabel) {
                                            // The close key is acted on only on the reward screen,
                                            // which returns to the score panel.
                                            if (screenState == 3) {
                                                goHome();
                                                clearReward();
                                            }
                                        } else {
                                            // After handleDialog accepts a button, the dialog is
                                            // hidden and dropped so showInviteDialog builds a new
                                            // one next time.
                                            if (inviteDialog != null
                                                    && container == inviteDialog
                                                    && handleDialog(source,
                                                            inviteDialog)) {
                                                inviteDialog.hidePanel();
                                                inviteDialog = null;
                                                return true;
                                            }
                                        }
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the reward visuals and the font cache, so the next showReward or buildTextLayout
     * builds them again.
     */
    private void clearReward() {
        textBox1 = null;
        textBox2 = null;
        fontMap = null;
        rewardEffect = null;
        rewardNumber = null;
        rewardEffect2 = null;
    }

    /**
     * Shows the reward screen. Its parts are built only while rewardEffect is null, so the same
     * reward is not rebuilt until clearReward runs.
     */
    public void showReward() {
        screenState = 3;
        setButtons(closeLabel, null);
        fontMap = null;
        if (rewardEffect == null) {
            Image[] images = UiUtil.createImages(new int[] { 65, 20 }, "gameComm.pak");
            rewardEffect = new TextPanel(150, -1);
            rewardEffect.setImageFrames(images[0], 1);
            rewardEffect.setPosition((width - rewardEffect.getWidth2()) / 2,
                    (height - super.getBarHeight() - rewardEffect.getHeight2()) / 2);
            rewardEffect.start();
            String[] fonts = { "Font_Task" };
            String[] texts = { "\u5bf6\u7bb1\u6253\u958b\uff0c\u91d1\u5149\u4e00\u9583\uff0c\u60a8\u5f97\u5230" };
            String[] fonts2 = { "Font_Task", "Font_NumTask", "Font_Task" };
            String[] texts2 = { "", new StringBuffer().append(getRewardAmount()).append("").toString(),
                    "" };
            int amount = 0;
            try {
                // cmdTitle carries the amount. A value that is not a number leaves it at 0.
                amount = Integer.parseInt(cmdTitle);
            } catch (NumberFormatException e1) {
            }
            int numberOffset = 10;
            int textOffset = -20;
            int bottomOffset = 25;
            rewardNumber = buildNumber(new StringBuffer().append(amount).append("").toString());
            // The number's bottom sits 10 pixels below the effect's top. textBox1 goes 20 pixels
            // above the number, and textBox2 goes 25 pixels below the effect.
            rewardNumber.setPosition((width - rewardNumber.getWidth2()) / 2,
                    rewardEffect.getY() - rewardNumber.getHeight2() + numberOffset);
            // Amounts of 4000 or more add a second effect aligned with the first.
            if (4000 <= amount) {
                rewardEffect2 = new TextPanel(150, -1);
                rewardEffect2.setImageFrames(images[1], 1);
                rewardEffect2.setPosition((width - rewardEffect2.getWidth2()) / 2, rewardEffect.getY());
                rewardEffect2.start();
            }
            textBox1 = buildTextLayout(fonts, texts, true, false);
            textBox1.setPosition((width - textBox1.getWidth2()) / 2,
                    rewardNumber.getY() - textBox1.getHeight2() + textOffset);
            textBox2 = buildTextLayout(fonts2, texts2, false, false);
            textBox2.setPosition((width - textBox2.getWidth2()) / 2,
                    rewardEffect.getY() + rewardEffect.getHeight2() + bottomOffset);
        }
    }

    /**
     * Amount appended to the second reward line, 0 unless overridden.
     */
    public int getRewardAmount() {
        return 0;
    }

    public void payBySms() {
        // Acts only for offer kind 201. The result dialog is attached to the top screen, and its
        // dismiss button leads back to the score panel through dispatchCommand.
        if (pendingRoomKind == 201) {
            SmsPurchase sender = new SmsPurchase() {
                public void reportSmsResult(int result) {
                    String message;
                    if (result == 0) {
                        message = "\u77ed\u4fe1\u767c\u9001\u5931\u6557\uff0c\u672c\u6b21\u5145\u503c\u4e0d\u6210\u529f\uff0c\u6c92\u95dc\u4fc2\uff0c\u7e7c\u7e8c\u6253\u904a\u6232\uff0c\u9084\u6709\u66f4\u591a\u795e\u79d8\u6a5f\u6703\u7684\uff01";
                    } else {
                        message = "\u77ed\u4fe1\u5df2\u7d93\u767c\u9001\uff0c\u8acb\u7559\u610f\u7cfb\u7d71\u63d0\u793a\u3002\u7e7c\u7e8c\u6253\u904a\u6232\uff0c\u9084\u6709\u66f4\u591a\u795e\u79d8\u6a5f\u6703\u7684\uff01";
                    }
                    DialogPanel dialog = new DialogPanel("", (GameRoom) AppController.getTopScreen(), null);
                    dialog.createTextArea(message);
                    dialog.setButtons(null, dismissLabel);
                    dialog.setCancelResult((Object) dismissLabel);
                    dialog.attachToCurrent();
                }
            };
            // cmdTitle and cmdText from the reward notice are passed as the two SMS arguments.
            sender.showResult = true;
            sender.sendSmsBatch(cmdTitle, cmdText, 1);
        }
    }

    public void buyReward() {
        // Acts only for offer kind 202. The price is cmdText, or 0 if that is not a number.
        // awaitingReply stays set until onBuyResult receives kind 100.
        if (pendingRoomKind == 202) {
            int room = this.reqRoom;
            int price = 0;
            try {
                price = Integer.parseInt(cmdText);
            } catch (NumberFormatException e1) {
            }
            awaitingReply = true;
            ShopScreen.sendPurchase(100, room, price, 1, AppController.settings.getInt(0), 1, null);
        }
    }

    /**
     * Request packet carrying the room id received with the chest notice.
     */
    private void sendOpenChest(int room) {
        ByteWriter writer = new ByteWriter(10);
        writer.writeBytes(new byte[] {6, 1, 21});
        writer.writeInt(room);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * Maps dialog buttons per offer kind. For 101, left shows the reward and then asks the server
     * to open the chest, and right shows where the chest was stored. For 201 and 202, left pays or
     * buys and "no" returns to the score panel. Returns false for anything else, so the dialog
     * stays open.
     */
    private boolean handleDialog(Object source, Dialog dialog) {
        if (pendingRoomKind == 101) {
            if (source == dialog.leftButton) {
                showReward();
                sendOpenChest(reqRoom);
                return true;
            }
            if (source == dialog.rightButton) {
                showNotice("[meta fontColor=\"0x0\" fontSize=\"small\" /]\u60a8\u7684\u5bf6\u7bb1\u5df2\u88ab\u5b58\u5165\u60a8\u7684[meta fontColor=\"0x0000FF\" fontSize=\"small\" /]\u7269\u54c1\u7bb1[meta fontColor=\"0x0\" fontSize=\"small\" /]\uff0c\u53ef\u96a8\u6642\u53bb\u7269\u54c1\u7bb1\u6253\u958b\uff0c\u63d0\u9192\u60a8\u5bf6\u7bb1\u7684\u6709\u6548\u671f\u662f7\u5929\uff0c\u589e\u9577[meta fontColor=\"0x0000FF\" fontSize=\"small\" /]\u5e78\u904b\u503c[meta fontColor=\"0x0\" fontSize=\"small\" /]\uff0c\u66f4\u591a\u6a5f\u6703\u7206\u5927\u734e\uff0c\u7e7c\u7e8c\u6253\u904a\u6232\uff0c\u9084\u53ef\u4ee5\u5f97\u66f4\u591a\u5bf6\u7bb1\uff01");
                return true;
            }
        } else if (pendingRoomKind == 201) {
            if (source == dialog.leftButton) {
                payBySms();
                return true;
            }
            if (source == dialog.noButton) {
                goHome();
                clearReward();
                return true;
            }
        } else if (pendingRoomKind == 202) {
            if (source == dialog.leftButton) {
                buyReward();
                return true;
            }
            if (source == dialog.noButton) {
                goHome();
                clearReward();
                return true;
            }
        }
        return false;
    }

    public void openChat(int targetId, int kind) {
        // A banned room shows a 2-second message instead of opening chat. The chat screen's flag
        // is true when roomType is 2.
        if (isChatBanned()) {
            DialogPanel.showTimed(2000, "\u672c\u623f\u9593\u7981\u6b62\u804a\u5929");
        } else {
            ChatMessage2 chat = new ChatMessage2(AppController.getTopScreen(), roomType == 2);
            chat.prepare(targetId, kind, roomId);
            AppController.setScreen(chat);
        }
    }

    /**
     * Hook run before painting and at the start of onGameStart.
     */
    public void onBeforePaint() {
    }

    /**
     * Starts a round: removes the room-1001 panels, opens the results view with the bar hidden,
     * drops any pending reward offer and fills the seats from the server lists.
     */
    public void onGameStart(int[] ids, String[] nameList, int[] avatars, int[] levels, int[] colors,
            int[] ranks, int[] extras, int[] tags, int turnTimeValue, int limit, boolean showBackdrop) {
        super.removeChild(rightPanel2);
        super.removeChild(leftPanel);
        onBeforePaint();
        showingResults = true;
        barHeightValue = 0;
        AppController.openSimplePage(null);
        pendingRoomKind = -1;
        if (ids != null) {
            playerCount = ids.length;
            int selfId = AppController.settings.getInt(0);
            if (spectator) {
                selfId = spectatorCount;
                clearOverlay();
            }
            // Spectators rotate around spectatorCount instead of the own id. For example, ids
            // [7,9,4] with selfId 9 give start 1 and seats [9,4,7].
            int start = UiUtil.indexOfInt(selfId, ids);
            if (!spectator) {
                // The own profile goes into settings before initSeats, which fills seat 0 from
                // settings. The loop below then rewrites every seat from the lists.
                AppController.settings.setObject(0, nameList[start]);
                AppController.settings.setInt(3, avatars[start]);
                AppController.settings.setInt(4, levels[start]);
                AppController.settings.setInt(5, colors[start]);
                AppController.settings.setInt(21, ranks[start]);
            }
            initSeats(playerCount);
            // Rotate the seats so that the own player sits at index 0.
            for (int k = 0; k < playerCount; k++) {
                int src = (start + k) % playerCount;
                playerIds[k] = ids[src];
                // In specialMode names come from the generated seatNames and every avatar is 11,
                // so real identities are not shown.
                if (specialMode) {
                    playerNames[k] = seatNames[k];
                    avatarIds[k] = 11;
                } else {
                    playerNames[k] = nameList[src];
                    avatarIds[k] = avatars[src];
                }
                seatLevels[k] = levels[src];
                if (extras != null) {
                    extraIds[k] = extras[src];
                }
                if (tags != null) {
                    seatTags[k] = tags[src];
                }
                seatColors[k] = colors[src];
                seatRanks[k] = ranks[src];
                updateNameLabel(k);
            }
            updateOwnRank(seatRanks[0]);
            turnTime = turnTimeValue;
            turnLimit = limit;
            consumed = false;
            setButtons(null, null);
            if (popupMenu != null) {
                popupMenu.close();
            }
            // The item list is requested once per room instance. itemIds stays null until
            // onItemList stores a kind-5 reply.
            if (itemIds == null) {
                requestItemList(9);
            }
        }
        // Only players get the backdrop, and only on request. Without it, update() closes the
        // results view on the next frame.
        if (!spectator && backdrop == null && showBackdrop) {
            Image image = UiUtil.createImages(new int[] { 69 }, "gameComm.pak")[0];
            backdrop = new AnimatedImage();
            backdrop.setImageFrames(image, 1);
            backdrop.setPosition((width - backdrop.getWidth2()) / 2,
                    (height - getBarHeight() - backdrop.getHeight2()) / 2);
        }
        // 32 frames of results view, then in-play state and a busy room.
        countdown = 32;
        screenState = -1;
        busy = true;
    }

    public void requestItemList(int kind) {
        ShopScreen.sendShopQuery(5, 0, 1, 20, 0, kind);
    }

    /**
     * Chooses the wrap width for a seat's name label. Only a name at least wrapWidth wide, in a
     * room of more than 2 players, keeps the wrap width, except at seat 0 or at seat 2 with 4
     * players. Every other case uses 0. Color 0 is shown as white.
     */
    private void updateNameLabel(int seat) {
        int wrapWidth = UiUtil.stringWidth("", shared.getPrimaryFont()) * 4;
        if (UiUtil.stringWidth(playerNames[seat], shared.getPrimaryFont()) >= wrapWidth && playerCount != 2) {
            if (seat == 0) {
                wrapWidth = 0;
            } else if (playerCount == 4 && seat == 2) {
                wrapWidth = 0;
            }
        } else {
            wrapWidth = 0;
        }
        if (nameLabels[seat] == null) {
            nameLabels[seat] = new RichTextLabel();
        }
        nameLabels[seat].layout(playerNames[seat], wrapWidth, false);
        int color = shared.getColor(seatColors[seat]);
        if (seatColors[seat] == 0) {
            color = 16777215;
        }
        nameLabels[seat].setTextColor(color);
        nameLabels[seat].marginX = 4;
    }

    /**
     * Clears glow and overlays from every avatar, returns the room to idle with screenState 1,
     * closes the simple page and notifies the game.
     */
    public void resetAfterRound() {
        for (int i = 0; i < playerCount; i++) {
            if (seatAvatars != null && seatAvatars[i] != null) {
                seatAvatars[i].setGlowing(false);
                seatAvatars[i].setOverlayId(-1);
            }
        }
        roomState = 0;
        screenState = 1;
        awaitingReply = false;
        this.closed = false;
        AppController.openSimplePage(null);
        onChoiceChanged();
    }

    /**
     * Watch mode leaves at once. Otherwise the round flags are reset, and a pending reward for a
     * player shows its dialog over a black screen (state 2). Without one, the score panel is
     * shown.
     */
    public void finishRound() {
        if (isWatchMode()) {
            setButtons(null, null);
            leaveGame();
        } else {
            resetFlags();
            if (pendingRoomKind != -1 && !spectator) {
                screenState = 2;
                showInviteDialog(pendingRoomKind);
                setButtons(null, null);
            } else {
                goHome();
            }
        }
    }

    /**
     * Clears the one-shot flags so the next score and waiting phases run their timers again. It
     * also ends the busy state.
     */
    public void resetFlags() {
        pendingCancel = false;
        forced = false;
        clicked = false;
        timeoutShown = false;
        promptShown = false;
        autoStarted = false;
        busy = false;
    }

    public void goHome() {
        showScores();
    }

    /**
     * Drops round-only data and shows the score panel with a fresh 20-second timer. Spectators get
     * only gameLabel. roomType 2 withholds the start key in watch mode, and roomType 3 offers the
     * owner menu key in place of reject.
     */
    public void showScores() {
        busy = false;
        chatBubble = null;
        avatarImages = null;
        lockIds = null;
        fontMap = null;
        screenState = 5;
        lastEventTime = System.currentTimeMillis();
        chatPanelView = wrapPanel(getPanel(false));
        super.addChild(chatPanelView);
        if (spectator) {
            setButtons(null, gameLabel);
        } else if (roomType == 2) {
            if (isWatchMode()) {
                setButtons(null, rejectLabel);
            } else {
                setButtons(startLabel, rejectLabel);
            }
        } else if (roomType == 3) {
            setButtons(startLabel, betLabel);
        } else {
            setButtons(startLabel, rejectLabel);
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (super.handleKey(keyCode, gameAction)) {
            return true;
        }
        // '#' opens the chat list.
        if (keyCode == 35) {
            // Spectators get no left key, so they cannot open the select popup that starts a chat.
            // The list is re-sized each time because the screen size may have changed.
            if (spectator) {
                menuPanel.setButtons(null, topLabel);
            } else {
                menuPanel.setButtons(panelLabel, topLabel);
            }
            menuPanel.setSize(getWidth2(), getHeight2() * 2 / 3);
            menuPanel.setPosition(0, getHeight2() - menuPanel.getHeight2());
            addPopup(menuPanel);
            return true;
        }
        return false;
    }

    /**
     * Returns to idle, notifies the game and closes the simple page.
     */
    public void resetChoice() {
        roomState = 0;
        onChoiceChanged();
        AppController.openSimplePage(null);
    }

    /**
     * Moves from idle to state 1 only, so a room already waiting or leaving is not reset.
     */
    public void markPending() {
        if (roomState != 0) {
            return;
        }
        awaitingReply = false;
        roomState = 1;
    }

    /**
     * Used when a server reply succeeds. On a state screen it clears promptShown, so update() can
     * act on a later wait key, and restores the wait key. In play it restores the owner keys.
     */
    public void restoreButtons() {
        AppController.openSimplePage("");
        if (screenState != -1) {
            promptShown = false;
            setButtons(null, waitLabel);
        } else {
            setButtons(betLabel, backLabel);
        }
    }

    /**
     * Only the waiting screen turns into the rejoin prompt, and its text is rebuilt for state 7.
     * timeoutShown is cleared in every case, so the 15-second resend and the retry key work again.
     */
    public void showRejoinPrompt() {
        if (screenState == 6) {
            screenState = 7;
            textLines = buildTexts();
            setButtons(startLabel, waitLabel);
        }
        timeoutShown = false;
    }

    /**
     * The item panel is dropped whatever the choice. A use is sent only when both the item and the
     * user are set, which is reported by the return value.
     */
    public boolean onItemChosen(int itemId, int targetId, int userId) {
        itemList = null;
        boolean sent = false;
        if (itemId != -1 && userId != -1) {
            sendServerMsg(itemId, targetId, 1, userId);
            sent = true;
        }
        return sent;
    }

    public void sendServerMsg(int itemId, int targetId, int count, int userId) {
        ShopScreen.sendRoomEnter(itemId, targetId, count, userId);
    }

    public int lookupShopCode(int id) {
        return ShopScreen.lookupShopCode(id);
    }

    /**
     * Chat is blocked once item 606 has marked seat 0, or in specialMode.
     */
    public boolean isChatBanned() {
        return seatTaken[0] || specialMode;
    }

    /**
     * Clears the keys and sends the auto-play packet with skipConfirm set. The later own-leave
     * seat message then leaves without asking.
     */
    public void prepareExit() {
        setButtons(null, null);
        setAutoPlay(roomId, AppController.settings.getInt(0), true);
        AppController.openSimplePage("\u8acb\u6c42\u96e2\u958b\uff0c\u8acb\u7a0d\u5019...");
    }

    /**
     * Wraps the state text at 80% of the width, 192 pixels on a 240-pixel screen. The waiting text
     * differs for phase 3.
     */
    private String[] buildTexts() {
        String s = null;
        if (screenState == 6) {
            if (phase == 3) {
                s = PakReader.loadString(27);
            } else {
                s = PakReader.loadString(26);
            }
        } else if (screenState == 7) {
            s = PakReader.loadString(21);
        }
        return UiUtil.wrapTextWidth(s, shared.getPrimaryFont(), getWidth2() * 80 / 100, false);
    }

    /**
     * Ranks of 1 or less have no badge. Rank 2 uses sprite 24 and each rank above adds one, so
     * rank 5 uses sprite 27.
     */
    public AnimatedImage getRankBadge(int rank) {
        if (rank <= 1) {
            return null;
        }
        return UiUtil.createSprites(new int[] { 24 + (rank - 2) }, "gameComm.pak")[0];
    }

    /**
     * The count is raised to at least 1. The board reports its commands through tipPanel to this
     * room.
     */
    public Widget buildScoreBoard(int count, boolean z, boolean z1) {
        if (count < 1) {
            count = 1;
        }
        TextCacheItem board = new TextCacheItem(roomId, levelCap, count, z1);
        board.setCallback(tipPanel, this);
        return board;
    }

    /**
     * Removes and releases the score panel and forgets it, so the next getPanel creates a new
     * ScoreScreen.
     */
    public void clearOverlay() {
        if (chatPanelView != null) {
            super.removeChild(chatPanelView);
            chatPanelView.releaseResources();
            chatPanelView = null;
        }
    }

    /**
     * Hook to wrap or decorate a score panel before it is added. By default it returns the panel
     * unchanged.
     */
    public ScoreScreen wrapPanel(ScoreScreen panel) {
        return panel;
    }

    /**
     * Creates the panel on first use. When reset is true, an existing panel is rebuilt in place.
     */
    public ScoreScreen getPanel(boolean reset) {
        if (chatPanelView == null) {
            chatPanelView = new ScoreScreen(this);
        } else if (reset) {
            chatPanelView.rebuild();
        }
        return chatPanelView;
    }

    /**
     * The text part is exactly text.length() characters of the font wide. The row is as tall as
     * the taller of its two parts before RowLayout arranges them.
     */
    public Widget buildScoreRow(ScoreScreen panel, ImageFont font, String text, String key, int rowWidth) {
        TextLayout layout = new TextLayout(font);
        layout.setSize(font.getCharWidth() * text.length(), height);
        layout.setText(text);
        Widget label = panel.createText(key);
        Widget row = new Widget();
        row.setSize(rowWidth, Math.max(layout.getHeight2(), label.getHeight2()));
        row.addChild(layout);
        row.addChild(label);
        return RowLayout.arrange(row);
    }

    public void drawPanel(Graphics graphics) {
        if (chatPanelView != null) {
            chatPanelView.paint(graphics);
        }
    }

    /**
     * State 2 paints only black, while 3 and 5 add the reward or the score panel. Waiting (not in
     * room 1001, which shows its panels) and the rejoin prompt draw the text lines on a band, with
     * open popups painted last.
     */
    public void drawByState(Graphics graphics) {
        if (screenState == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        } else if (screenState == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            drawReward(graphics);
            super.paintPopup(graphics);
        } else if (screenState == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            drawPanel(graphics);
            super.paintPopup(graphics);
        } else if (screenState == 6 && roomId != 1001 || screenState == 7) {
            if (textLines == null) {
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            // Left margin is 10% of the width. The block is at least 5 lines tall and the band
            // adds one line above and below. For example, 3 lines of 16 pixels on a 320-pixel
            // screen give a block of 80 pixels from y 120 and a band from y 104, 112 pixels tall.
            int left = getWidth2() * 20 / 200;
            int blockHeight = shared.getPrimaryHeight() * (textLines.length < 5 ? 5 : textLines.length);
            int top = (getHeight2() - blockHeight) / 2;
            UiUtil.fillColorRect(graphics, 0, top - shared.getPrimaryHeight(), getWidth2(),
                    blockHeight + shared.getPrimaryHeight() * 2, -1275068416);
            graphics.setColor(16777215);
            for (int k = 0; k < textLines.length; k++) {
                graphics.drawString(textLines[k], left, top + k * shared.getPrimaryHeight(), 20);
            }
            super.paintPopup(graphics);
        }
    }

    /**
     * A spectator's settings keep their own rank.
     */
    public void updateOwnRank(int rank) {
        if (!spectator) {
            AppController.settings.setInt(21, rank);
        }
    }

    /** Server messages reach a screen through dispatchAction; the room handles them in handleMessage. */
    public boolean dispatchAction(int type, ByteReader data) {
        return handleMessage(type, data);
    }

    /**
     * Routes server packets: room replies, seat changes, chat, rewards and item results are
     * handled here. With autoJoin the rest are queued or offered to onMessage, and anything
     * unhandled goes to the base class.
     */
    public boolean handleMessage(int type, ByteReader data) {
        switch (type) {
        case 0: {
            // Rewinds to the reader's mark, then reads the reply header: a 24-bit subtype, 4
            // skipped bytes, a result byte and optional text.
            data.resetToMark();
            int subType = data.readUInt24();
            data.skip(4);
            int result = data.readByte();
            String text = data.readString();
            String message = text == null ? "" : text;
            switch (subType) {
            case 393474:
                // Result 0 in watch mode, for a non-spectator, lets the player choose between
                // logout and leaving, and backing out counts as leaving. Otherwise the room is
                // left at once. Any other result shows the refusal message.
                if (result == 0) {
                    if (isWatchMode() && !spectator) {
                        AppController.hideWaitDialog();
                        DialogPanel dialog = new DialogPanel("", this, null);
                        dialog.createTextArea(message);
                        dialog.setButtons(logoutLabel, leaveLabel);
                        dialog.setCancelResult((Object) leaveLabel);
                        dialog.attachToCurrent();
                    } else {
                        leaveRoom(true);
                    }
                } else {
                    leaveRoom(false);
                }
                return true;
            case 393476:
                // A failed reply retries the join with the current phase and the last code, and
                // saves the result for the room list screen. A success shows its text only in room
                // 1009 with roomType 3.
                if (result != 0) {
                    joinRoom(phase, "", lastCode);
                    lastResult = result;
                    lastMessage = message;
                } else if (roomType == 3 && roomId == 1009 && message != null && message.length() > 0) {
                    DialogPanel.showMessage(message);
                }
                return true;
            case 393478:
                if (result == 1) {
                    // The message is shown unless the room is already on the waiting screen.
                    if (screenState == 6) {
                        showRejoinPrompt();
                    } else {
                        DialogPanel.showMessage(message);
                        showRejoinPrompt();
                    }
                }
                return true;
            case 393481:
                if (result == 1) {
                    restoreButtons();
                }
                return true;
            case 393483:
                // Result 1 returns to region select with the message, result 2 returns there and
                // opens the shop action, and result 0 shows text only in room 1009 with roomType
                // 3.
                if (result == 1) {
                    HomeScreen.openRegionSelect();
                    DialogPanel.show((String) null, message);
                } else if (result == 2) {
                    HomeScreen.openRegionSelect();
                    AppController.handleShopAction(0, message);
                } else if (result == 0 && roomType == 3 && roomId == 1009) {
                    DialogPanel.showMessage(message);
                }
                return true;
            case 393484:
                if (result == 1) {
                    if (getBackComponent() != null) {
                        clearBackComponent();
                    } else {
                        HomeScreen.openRegionSelect();
                    }
                    DialogPanel.show((String) null, message);
                } else if (result == 0) {
                    setBackComponent(null);
                }
                return true;
            default:
                // Rewinds again so the base class reads the whole reply from its header.
                data.resetToMark();
                return super.dispatchAction(type, data);
            }
        }
        case 65802:
            onAvatarData(type, data);
            return true;
        case 393475: {
            // The room list goes to a new QuickMatchScreen that inherits the current top screen's
            // back target and shows the saved join result.
            QuickMatchScreen resultScreen = new QuickMatchScreen();
            resultScreen.enter(0);
            resultScreen.onRoomListReceived(type, data);
            resultScreen.setBackComponent(AppController.getTopScreen().getBackComponent());
            resultScreen.showMessage(lastResult, lastMessage);
            return true;
        }
        case 393482: {
            int tableId = data.readInt();
            int seat = data.readUnsignedByte();
            int userId = data.readInt();
            String name = data.readString();
            int avatar = data.readInt();
            int state = data.readUnsignedByte();
            int action = data.readByte();
            int level = data.readUnsignedByte();
            int color = data.readByte();
            // All fields are read before this check. Players ignore seat changes during a game.
            if (busy && !spectator) {
                return true;
            }
            // For a spectator any seat change means the watched player left, so the room shows a
            // message and leaves.
            if (spectator) {
                DialogPanel.show((String) null,
                        "\u60a8\u6240\u89c0\u6230\u7684\u73a9\u5bb6\u5df2\u9000\u51fa\u904a\u6232\uff01");
                leaveGame();
            } else if (userId == AppController.settings.getInt(0) && action == 1) {
                if (skipConfirm) {
                    AppController.openSimplePage(null);
                    leaveGame();
                }
            } else {
                if (specialMode) {
                    // In specialMode names are generated, lettered for more than 4 players, and
                    // avatar 11 hides the real one.
                    name = makeSeatNames(playerCount, playerCount > 4)[seat];
                    avatar = 11;
                }
                onSeatChange(tableId, seat, userId, name, avatar, state, action, level, color);
            }
            return true;
        }
        case 393486:
            // Java evaluates arguments left to right, so the fields are read in wire order.
            onChatMessage(data.readInt(), data.readInt(), data.readByte(), data.readString(),
                    data.readString(), data.readInt());
            return true;
        case 393487:
            onLeaveReply(type, data);
            return true;
        case 393492:
            // Reward notices are consumed but ignored in watch mode.
            if (!isWatchMode()) {
                onRewardNotice(type, data);
            }
            return true;
        case 393495:
            forwardScores(type, data);
            return true;
        case 1114882: {
            int itemId = data.readInt();
            data.readInt();
            data.readInt();
            int result = data.readByte();
            data.skip(4);
            // The rank is stored whatever the result. The trailing text is optional, and a read
            // failure leaves it null.
            int rank = data.readInt();
            String message = null;
            try {
                message = data.readString();
            } catch (Exception e1) {
            }
            AppController.settings.setInt(21, rank);
            // Result 0 shows text only for item 702. Result 1 opens the shop action silently.
            // Result 11 uses a fixed message. Result -1 replaces the text except for item 702. Any
            // other result shows the server's text.
            if (result == 0) {
                if (itemId != 702) {
                    message = null;
                }
            } else if (result == 1) {
                AppController.handleShopAction(0, null);
                message = null;
            } else if (result == 11) {
                message = "\u7269\u54c1\u4e0d\u5b58\u5728\u6216\u8005\u5df2\u7d93\u552e\u99a8\uff0c\u9053\u5177\u8cfc\u8cb7\u5931\u6557\u3002";
            } else if (result == -1 && itemId != 702) {
                message = "";
            }
            if (message != null) {
                // On a state screen the message goes in a notice whose dismiss leads back to the
                // score panel. In play it is a plain message.
                if (screenState != -1) {
                    showNotice(message);
                } else {
                    DialogPanel.showMessage(message);
                }
            }
            return true;
        }
        case 1114885: {
            data.readInt();
            int itemId = data.readInt();
            int fromId = data.readInt();
            int toId = data.readInt();
            // Item-use broadcasts take effect only during a game.
            if (!busy) {
                return true;
            }
            onItemUsed(itemId, fromId, toId);
            return true;
        }
        case 1115138:
            onItemList(type, data);
            return true;
        case 1115140:
            onBuyResult(type, data);
            return true;
        default:
            if (autoJoin) {
                if (UiUtil.indexOfInt(type, msgIds) != -1) {
                    // A spectator receiving that type drops everything queued before it, so older
                    // game state is not replayed.
                    if (type == minLevel && spectator) {
                        messageQueue.removeAllElements();
                    }
                    messageQueue.addElement(new PendingMessage(type, data));
                    return true;
                }
                // Block types are handled at once. Without autoJoin, every unlisted type is
                // offered to onMessage first.
                if (UiUtil.indexOfInt(type, blockIds) != -1 && onMessage(type, data)) {
                    return true;
                }
            } else if (onMessage(type, data)) {
                return true;
            }
            return super.dispatchAction(type, data);
        }
    }

    /**
     * Score data goes into the score panel, created on demand, without rebuilding it.
     */
    public void forwardScores(int type, ByteReader data) {
        getPanel(false).readFrom(type, data);
    }

    /**
     * Color 0 is shown as white. Other values are looked up in the shared palette.
     */
    public Widget createColoredLabel(String text, int color) {
        RichTextLabel label = new RichTextLabel(text);
        if (color == 0) {
            label.textColor = 16777215;
        } else {
            label.textColor = shared.getColor(color);
        }
        return label;
    }

    /**
     * Looks up the user's seat and returns that entry of the score panel's levels. Returns -1
     * while the panel has no levels.
     */
    public int getScoreFor(int userId) {
        int index = UiUtil.indexOfInt(userId, playerIds);
        if (getPanel(false).levels == null) {
            return -1;
        }
        return getPanel(false).levels[index];
    }

    /**
     * Reads the whole fixed layout first. Only kind 100, the purchase sent by buyReward, is acted
     * on.
     */
    private void onBuyResult(int type, ByteReader data) {
        int kind = data.readByte();
        data.readInt();
        data.readByte();
        int result = data.readByte();
        data.readInt();
        data.readInt();
        String text = data.readString();
        data.readInt();
        if (kind == 100) {
            String message = null;
            awaitingReply = false;
            // Success shows the server text, or a default when none came. Result 1 offers recharge
            // and keeps the room where it is until a choice is made. Any other result returns to
            // the score panel silently.
            if (result == 0) {
                message = text;
                if (message == null) {
                    message = "\u8cfc\u8cb7\u6210\u529f\uff0c\u60a8\u6240\u8cfc\u8cb7\u7684[meta fontColor=\"0x0000FF\" /]\u7269\u54c1[meta fontColor=\"0x0\" /]\u5df2\u7d93\u5b58\u653e\u5230\u60a8\u7684[meta fontColor=\"0xFF0000\" /]\u7269\u54c1\u7bb1[meta fontColor=\"0x0\" /]\u4e2d\uff0c\u5982\u9700\u4f7f\u7528\uff0c\u8acb\u53bb[meta fontColor=\"0xFF0000\" /]\u7269\u54c1\u7bb1[meta fontColor=\"0x0\" /]\u4e2d\u4f7f\u7528\u5373\u53ef\u3002";
                }
            } else {
                if (result == 1) {
                    String prompt = text;
                    if (prompt == null) {
                        prompt = "\u62b1\u6b49\uff0c\u7531\u65bc\u60a8\u86d9\u5e63\u4e0d\u8db3\uff0c\u7121\u6cd5\u8cfc\u8cb7\u6b64\u7269\u54c1\uff0c\u60a8\u60f3\u73fe\u5728\u7372\u53d6\u86d9\u5e63\u55ce\uff1f";
                    }
                    DialogPanel dialog = new DialogPanel("", this, null);
                    dialog.createTextArea(prompt);
                    dialog.setButtons(rechargeLabel, dismissLabel);
                    dialog.setCancelResult((Object) dismissLabel);
                    dialog.attachToCurrent();
                    return;
                }
                goHome();
                clearReward();
            }
            if (message != null) {
                showNotice(message);
            }
        }
    }

    /**
     * Sets which players are locked. With ids and real pictures wanted, each locked seat gets a
     * placeholder image and a picture query. Otherwise the array holds only nulls, so onAvatarData
     * ignores every reply.
     */
    public void loadAvatars(int[] ids, boolean placeholdersOnly) {
        this.lockIds = ids;
        if (ids != null && !placeholdersOnly) {
            avatarImages = new AnimatedImage[playerCount];
            Image image = UiUtil.createImages(new int[] { 80 }, "comm.pak")[0];
            int length = ids.length;
            for (int k = 0; k < length; k++) {
                int index = UiUtil.indexOfInt(ids[k], playerIds);
                avatarImages[index] = new AnimatedImage(image);
                PacketHandler.sendQuery(ids[k], 8, 3, 0);
            }
        } else {
            avatarImages = new Widget[playerCount];
        }
    }

    /**
     * Replaces a seat's placeholder with the received picture. Payloads of 100 bytes or fewer, or
     * ones that do not decode, keep the placeholder, and any read error is swallowed.
     */
    public void onAvatarData(int type, ByteReader data) {
        try {
            int index = UiUtil.indexOfInt(data.readInt(), playerIds);
            if (index == -1 || avatarImages == null || avatarImages.length < index || avatarImages[index] == null) {
                return;
            }
            data.readString();
            byte[] bytes = data.readLengthPrefixedBytes();
            Image image = null;
            if (bytes != null && bytes.length > 100) {
                try {
                    image = Image.createImage(bytes, 0, bytes.length);
                } catch (Exception e1) {
                }
            }
            if (image != null) {
                ((AnimatedImage) avatarImages[index]).setImageFrames(image, 1);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Stores the notice fields for finishRound, handleDialog and showReward. The trailing delay is
     * optional and keeps its last value if missing.
     */
    private void onRewardNotice(int type, ByteReader data) {
        reqType = data.readShort();
        reqRoom = data.readInt();
        cmdTitle = data.readString();
        cmdText = data.readString();
        cmdExtra = data.readString();
        int luck = data.readInt();
        short games = data.readShort();
        try {
            delayFrames = data.readShort();
        } catch (Exception e1) {
        }
        // Dropping the old dialog makes showInviteDialog build one from the new inviteData. Kind
        // 102 sets the kind without content, and showInviteDialog builds no dialog for it.
        inviteDialog = null;
        if (reqType == 101) {
            inviteData = Dialog.createPanel(new StringBuffer()
                    .append("\u606d\u559c\u60a8\uff01\u4eca\u5929\u5728\u672c\u904a\u6232\u623f\u9593\u6253\u6eff[meta fontColor=\"0x1800FF\"/]")
                    .append(games)
                    .append("[meta fontColor=\"0x000000\"/]\u5c40\uff0c\u7372\u5f97[meta fontColor=\"0x1800FF\"/]\u91d1\u5bf6\u7bb1[meta fontColor=\"0x000000\"/]1\u500b\uff0c\u5bf6\u7bb1\u88cf\u6709\u9a5a\u559c\u9001\u7d66\u60a8\uff01\u60a8\u7576\u524d[meta fontColor=\"0x1800FF\"/]\u5e78\u904b\u503c[meta fontColor=\"0x000000\"/]\u70ba[meta fontColor=\"0xFF0000\"/]")
                    .append(luck)
                    .append("")
                    .toString());
            pendingRoomKind = 101;
        } else if (reqType == 102) {
            pendingRoomKind = 102;
        } else if (reqType == 201) {
            inviteData = Dialog.createPanel(cmdExtra);
            pendingRoomKind = 201;
        } else if (reqType == 202) {
            inviteData = Dialog.createPanel(cmdExtra);
            pendingRoomKind = 202;
        }
    }

    /**
     * Builds the dialog for the kind once: kind 101 gets left and right buttons, kinds 201 and 202
     * get left and "no". A delay of 0 or less shows it now. A positive value is passed to
     * showPanelFor.
     */
    public void showInviteDialog(int kind) {
        if (kind == 101) {
            if (inviteDialog == null) {
                inviteDialog = new Dialog("BAOXIANG", inviteData, this);
                inviteDialog.setButtons(inviteDialog.leftButton, inviteDialog.rightButton);
            }
        } else if (kind == 201) {
            if (inviteDialog == null) {
                inviteDialog = new Dialog("CHONGZHI", inviteData, this);
                inviteDialog.setButtons(inviteDialog.leftButton, inviteDialog.noButton);
            }
        } else if (kind == 202 && inviteDialog == null) {
            inviteDialog = new Dialog("CHONGZHI", inviteData, this);
            inviteDialog.setButtons(inviteDialog.leftButton, inviteDialog.noButton);
        }
        if (inviteDialog != null) {
            if (delayFrames <= 0) {
                inviteDialog.showPanel(this);
            } else {
                inviteDialog.showPanelFor((Widget) this, (long) delayFrames);
            }
        }
    }

    /**
     * Builds a text layout from image fonts. The fonts are made once and cached in fontMap, so
     * plainFont matters only when the map is empty, and the first caller decides which images are
     * used.
     */
    public TextLayout buildTextLayout(String[] fonts, String[] texts, boolean fitText, boolean plainFont) {
        if (fontMap == null) {
            int[] ids;
            String chars;
            if (plainFont) {
                ids = new int[] { 67, 62 };
                chars = "\u5bf6\u7bb1\u6253\u958b\u91d1\u5149\u4e00\u9583\u60a8\u5f97\u5230\u4e86\u52a0\u5e78\u904b\u7206\u5927\u734e\u7e7c\u7e8c\u904a\u6232\u7372\u66f4\u591a\u4eca\u5929\u5c40\u5dee\u53ef\u91d1\u7576\u524d\u6eff\u5566\u503c\uff0c\uff01";
            } else {
                ids = new int[] { 68, 61 };
                chars = "\u5bf6\u7bb1\u6253\u958b\u91d1\u5149\u4e00\u9583\u60a8\u5f97\u5230\u4e86\u52a0\u5e78\u904b\u7206\u5927\u734e\u7e7c\u7e8c\u904a\u6232\u7372\u66f4\u591a\u4eca\u5929\u5c40\u5dee\u53ef\u91d1\u7576\u524d\u6eff\u5566\u503c\uff0c\uff01";
            }
            Image[] images = UiUtil.createImages(ids, "gameComm.pak");
            ImageFont taskFont = new ImageFont(images[0], chars);
            ImageFont numFont = new ImageFont(images[1], "0123456789");
            fontMap = new Hashtable(2);
            fontMap.put("Font_Task", taskFont);
            fontMap.put("Font_NumTask", numFont);
        }
        TextLayout layout = new TextLayout(fontMap);
        // fitText sizes the layout to the text, using the sum of length × char width and capped at
        // the screen width. For example, 14 characters of 12 pixels give 168. Otherwise it takes
        // the width minus 6.
        if (fitText) {
            int total = 0;
            for (int k = 0; k < texts.length; k++) {
                total += texts[k].length() * ((ImageFont) fontMap.get(fonts[k])).getCharWidth();
            }
            layout.setSize(total > width ? width : total, height);
        } else {
            layout.setSize(width - 6, height);
        }
        layout.setTexts(fonts, texts);
        layout.textColor = 13421772;
        return layout;
    }

    /**
     * Builds a digit string in the number font with a suffix image directly to its right. The
     * widget is as wide as both together and as tall as the taller one.
     */
    private Widget buildNumber(String digits) {
        Image[] images = UiUtil.createImages(new int[] { 21, 22 }, "gameComm.pak");
        ImageFont font = new ImageFont(images[0], "0123456789");
        Hashtable fonts = new Hashtable(0);
        fonts.put("NUM", font);
        TextLayout layout = new TextLayout(fonts);
        layout.setBounds(0, 0, digits.length() * font.getCharWidth(), font.getCharHeight());
        layout.setTexts(new String[] { "NUM" }, new String[] { digits });
        layout.textColor = 13421772;
        AnimatedImage suffix = new AnimatedImage();
        suffix.setImageFrames(images[1], 1);
        suffix.setPosition(layout.getWidth2(), 0);
        Widget widget = new Widget();
        widget.addChild(layout);
        widget.addChild(suffix);
        widget.setSize(layout.getWidth2() + suffix.getWidth2(), Math.max(layout.getHeight2(), suffix.getHeight2()));
        return widget;
    }

    /**
     * The main effect advances while it is painted, so its animation speed follows the paint rate.
     * The number and textBox2 are always built together with their partners.
     */
    public void drawReward(Graphics graphics) {
        if (rewardEffect != null) {
            rewardEffect.paint(graphics);
            rewardEffect.update();
            rewardNumber.paint(graphics);
        }
        if (rewardEffect2 != null) {
            rewardEffect2.paint(graphics);
        }
        if (textBox1 != null) {
            textBox1.paint(graphics);
            textBox2.paint(graphics);
        }
    }

    /**
     * dismissLabel is both the button and the cancel result, so the back key also returns to the
     * score panel through dispatchCommand.
     */
    public void showNotice(String message) {
        DialogPanel dialog = new DialogPanel("", this, null);
        dialog.createTextArea(message);
        dialog.setButtons(null, dismissLabel);
        dialog.setCancelResult((Object) dismissLabel);
        dialog.attachToCurrent();
    }

    /**
     * Acts only on replies about seat 0. Result 0 moves to state 2 and result 1 back to idle.
     * Other results keep the state but still notify the game.
     */
    public void onLeaveReply(int type, ByteReader data) {
        data.readInt();
        data.readInt();
        data.readInt();
        int userId = data.readInt();
        int result = data.readByte();
        if (userId == playerIds[0]) {
            if (result == 0) {
                roomState = 2;
            } else if (result == 1) {
                roomState = 0;
            }
            onChoiceChanged();
        }
    }

    /**
     * Packet of 3 header bytes, four ints and a kind byte: 3 + 16 + 1 = 20 bytes. After it is
     * sent, roomState 3 blocks further requests and clears the soft keys.
     */
    public void sendLeaveRequest(int kind) {
        if (roomState == 3) {
            return;
        }
        ByteWriter writer = new ByteWriter(20);
        writer.writeBytes(new byte[] {6, 1, 15});
        writer.writeInt(roomId);
        writer.writeInt(roomLevel);
        writer.writeInt(turnTime);
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeByte(kind);
        PacketHandler.sendPacket(writer.toByteArray());
        roomState = 3;
    }

    public void onItemList(int type, ByteReader data) {
        int kind = data.readByte();
        data.skip(1);
        data.readByte();
        int count = data.readUnsignedByte();
        // Only kind-5 replies are stored, replacing any earlier list. Each record ends with a
        // length-prefixed block and one more byte, both skipped.
        if (kind == 5) {
            itemIds = new int[count];
            itemNames = new String[count];
            itemCounts = new int[count];
            itemTexts = new String[count];
            itemNotes = new String[count];
            for (int k = 0; k < count; k++) {
                itemIds[k] = data.readInt();
                itemNames[k] = data.readString();
                itemCounts[k] = data.readInt();
                itemTexts[k] = data.readString();
                itemNotes[k] = data.readString();
                data.skip(data.readUnsignedByte());
                data.skip(1);
            }
        }
    }

    /**
     * Every item targets all players except seat 0. Icons share one image scaled to the small card
     * size, each one keyed by its item id.
     */
    private void openItemShop() {
        if (itemList == null) {
            itemList = new ShopItemPanel();
        }
        String[][] labelRows = new String[itemIds.length][];
        int[][] idRows = new int[itemIds.length][];
        for (int i = 0; i < itemIds.length; i++) {
            int count = 0;
            idRows[i] = new int[playerIds.length - 1];
            labelRows[i] = new String[playerIds.length - 1];
            for (int k = 0; k < playerIds.length; k++) {
                if (playerIds[k] != playerIds[0]) {
                    idRows[i][count] = playerIds[k];
                    labelRows[i][count] = seatNames[k];
                    count++;
                }
            }
        }
        int[] idsNull = null;
        Image image = UiUtil.createImages(new int[] { 53 }, "comm.pak")[0];
        CachedIcon[] icons = new CachedIcon[itemIds.length];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new CachedIcon(5, itemIds[i]);
            icons[i].setImageSized(image, CardView.getSmallWidth(), CardView.getSmallHeight());
        }
        itemList.setItems(1, icons, itemIds, itemCounts, idsNull, labelRows, idRows, itemNotes);
        itemList.setListener(this);
        itemList.attachTo(this);
    }

    public void onChatMessage(int tableId, int senderId, int channel, String text, String extra, int targetId) {
        // While a state screen is shown, only channel 100 is listed.
        if (channel != 100 && screenState != -1) {
            return;
        }
        int index = UiUtil.indexOfInt(senderId, playerIds);
        int target = UiUtil.indexOfInt(targetId, playerIds);
        Widget entry = new Widget();
        RichTextLabel header = new RichTextLabel();
        header.marginX = 4;
        // The header is coloured by the sender's seat. It names the target too when both players
        // are seated, and shrinks to nothing for an unknown sender.
        if (targetId > 0 && index != -1 && target != -1) {
            header.setTextColor(shared.getColor(seatColors[index]));
            header.layout(new StringBuffer(32).append("[").append(playerNames[index]).append("")
                    .append(playerNames[target]).append("").toString(), menuPanel.getContentWidth() - 3, false);
        } else if (index != -1) {
            header.setTextColor(shared.getColor(seatColors[index]));
            header.layout(new StringBuffer(32).append("[").append(playerNames[index]).append("").toString(),
                    menuPanel.getContentWidth() - 3, false);
        } else {
            header.setSize(0, 0);
        }
        RichTextLabel body = new RichTextLabel();
        body.setTextColor(0);
        body.marginX = 4;
        body.layout(text, menuPanel.getContentWidth(), true);
        header.setPosition(0, 2);
        body.setPosition(0, header.getY() + header.getHeight2());
        entry.addChild(header);
        entry.addChild(body);
        // The sender id and extra text are stored on the entry. The select action reads int 0 to
        // choose the chat partner.
        entry.setInt(0, senderId);
        entry.setObject(0, extra);
        entry.setSize(body.getWidth2(), header.getHeight2() + body.getHeight2() + 4);
        // Keep following the newest message only if the last one was focused.
        int atEnd = menuPanel.getFocusIndex() == menuPanel.getItems().length - 1 ? 1 : 0;
        menuPanel.insertItem(entry, menuPanel.getItems().length);
        if (atEnd != 0) {
            menuPanel.setFocusIndex(menuPanel.getItems().length - 1);
            if (menuPanel.canScroll()) {
                menuPanel.setScrollPos(menuPanel.getContentLength() - menuPanel.getViewHeight());
            }
        }
        // The bubble is shown only while the chat list is not the top popup. Its timer restarts
        // for every message.
        if (getTopPopup() != menuPanel) {
            chatBubble = entry;
        }
        bubbleTime = System.currentTimeMillis();
        // Keeps at most three entries: inserting a fourth removes the oldest.
        if (menuPanel.getItems().length > 3) {
            menuPanel.removeItem(0);
        }
    }

    public void setTab(int tab) {
        tabIndex = tab;
    }

    /**
     * Reallocates every seat array, dropping avatars and labels, and seats the own profile from
     * settings at index 0. Names and layout are rebuilt for the new count.
     */
    public void initSeats(int count) {
        playerCount = count;
        playerIds = new int[playerCount];
        playerNames = new String[playerCount];
        nameLabels = new RichTextLabel[playerCount];
        avatarIds = new int[playerCount];
        seatLevels = new int[playerCount];
        extraIds = new int[playerCount];
        seatTags = new int[playerCount];
        seatColors = new int[playerCount];
        seatRanks = new int[playerCount];
        seatTaken = new boolean[playerCount];
        seatStates = new int[playerCount];
        readyFlags = new boolean[playerCount];
        flagStates = new boolean[playerCount];
        seatAvatars = new CardView[playerCount];
        if (count > 0) {
            playerIds[0] = AppController.settings.getInt(0);
            playerNames[0] = new StringBuffer().append(AppController.settings.getObject(0)).append("").toString();
            avatarIds[0] = AppController.settings.getInt(3);
            seatLevels[0] = AppController.settings.getInt(4);
            seatColors[0] = AppController.settings.getInt(5);
            seatRanks[0] = AppController.settings.getInt(21);
            seatStates[0] = AppController.settings.getInt(7);
            readyFlags[0] = AppController.settings.getInt(14) == 1;
            flagStates[0] = AppController.settings.getInt(13) == 1;
        }
        seatNames = makeSeatNames(playerCount, readyFlag);
        layoutSeats();
    }

    /**
     * The lettered form keeps entry 0 and adds letters from 'A' for the other seats, so a count of
     * 4 gives entry 0, "A", "B", "C". The plain form covers only 2 to 4 seats and returns null
     * otherwise.
     */
    public static String[] makeSeatNames(int count, boolean lettered) {
        String[] seatNameList = null;
        if (lettered) {
            Object[] os = { "" };
            for (int k = 0; k < count - 1; k++) {
                os = (Object[]) UiUtil.concatArrays(os,
                        new String[] { new StringBuffer().append("").append((char) (65 + k)).toString() });
            }
            seatNameList = new String[os.length];
            for (int k = 0; k < seatNameList.length; k++) {
                seatNameList[k] = (String) os[k];
            }
        } else if (count == 2) {
            seatNameList = new String[] { "", "" };
        } else if (count == 3) {
            seatNameList = new String[] { "", "", "" };
        } else if (count == 4) {
            seatNameList = new String[] { "", "", "", "" };
        }
        return seatNameList;
    }

    public void onSeatChange(int tableId, int seat, int userId, String name, int avatar, int state,
            int action, int level, int color) {
        // Nothing is changed before seats exist.
        if (playerCount == 0) {
            return;
        }
        if (action == 0) {
            // The own join refreshes the profile in settings, reseats the room and records the
            // server seat that the mapping below uses.
            if (AppController.settings.getInt(0) == userId) {
                AppController.settings.setObject(0, name);
                AppController.settings.setInt(3, avatar);
                AppController.settings.setInt(4, level);
                AppController.settings.setInt(5, color);
                AppController.settings.setInt(7, state);
                initSeats(playerCount);
                seatOffset = seat;
            }
            int index = (seat + playerCount - seatOffset) % playerCount;
            if (index != -1) {
                playerIds[index] = userId;
                playerNames[index] = name;
                updateNameLabel(index);
                avatarIds[index] = avatar;
                seatLevels[index] = level;
                seatColors[index] = color;
            }
        } else if (action == 1) {
            int index = UiUtil.indexOfInt(userId, playerIds);
            if (index != -1) {
                playerIds[index] = 0;
                playerNames[index] = null;
                avatarIds[index] = 0;
                seatLevels[index] = 0;
                seatColors[index] = 0;
            }
        }
    }

    /**
     * State 3 hides both keys. States 1 and 2, unless closed, force cancelLabel as the right key.
     * Everything else shows the requested pair.
     */
    public void setButtons(Widget left, Widget right) {
        if (roomState == 3) {
            super.setButtons(null, null);
        } else if (roomState != 1 && roomState != 2 || closed) {
            super.setButtons(left, right);
        } else {
            super.setButtons(left, cancelLabel);
        }
    }

    /**
     * Hook run when roomState changes through a reply, a cancel or a round reset.
     */
    public void onChoiceChanged() {
    }

    /**
     * Shows the effect of an item one player used on another. Returns true when the item was
     * recognised.
     */
    public boolean onItemUsed(int itemId, int fromId, int toId) {
        int target = UiUtil.indexOfInt(toId, playerIds);
        int actor = UiUtil.indexOfInt(fromId, playerIds);
        String s = null;
        int itemIndex = UiUtil.indexOfInt(itemId, itemIds);
        // Items from the loaded list may post their text as a chat line from the target, put an
        // overlay on the target's avatar and announce the item by name.
        if (itemIndex != -1) {
            if (itemTexts[itemIndex] != null && itemTexts[itemIndex].length() > 0) {
                onChatMessage(-1, playerIds[target], 0, itemTexts[itemIndex], playerNames[target], 0);
            }
            s = itemNames[itemIndex];
            seatAvatars[target].setOverlayId(itemId);
        } else {
            switch (itemId) {
            // Item 606 marks the seat and makes its avatar glow. Marking seat 0 bans chat for this
            // player.
            case 606:
                s = "";
                seatTaken[target] = true;
                seatAvatars[target].setGlowing(true);
                break;
            case 702:
                return true;
            default:
                break;
            }
        }
        if (s != null) {
            // A target at seat 0, the own seat, is left out of the announcement.
            AppController.openTypedPage(7,
                    new StringBuffer().append("").append(playerNames[actor]).append("").append("")
                    .append(target == 0 ? ""
                    : new StringBuffer().append("").append(playerNames[target]).append("").toString())
                    .append("").append(s).append("").toString());
            return true;
        }
        // Codes 651 to 656 show a tip on the target's avatar, matching the popup codes from
        // addItemMenu.
        switch (itemId) {
        case 651:
            s = "";
            seatAvatars[target].setTipId(itemId);
            break;
        case 652:
            s = "";
            seatAvatars[target].setTipId(itemId);
            break;
        case 653:
            s = "";
            seatAvatars[target].setTipId(itemId);
            break;
        case 654:
            s = "";
            seatAvatars[target].setTipId(itemId);
            break;
        case 655:
            s = "";
            seatAvatars[target].setTipId(itemId);
            break;
        case 656:
            s = "";
            seatAvatars[target].setTipId(itemId);
            break;
        default:
            break;
        }
        if (s != null) {
            AppController.openSimplePage(new StringBuffer().append("").append(playerNames[actor]).append("").append("")
                    .append(s).append("").toString());
            return true;
        }
        return false;
    }

    /**
     * This order is the index used by versions, names, urls, defaultVersions and gameName.
     */
    public static int[] supportedGames() {
        return new int[] {1001, 1009, 1082, 1081, 1016, 1012};
    }

    public static String gameName(int index) {
        return (new String[] { "", "", "", "", "", "" })[index];
    }

    /**
     * Games whose mode list is null or has one entry use the plain label. Otherwise the mode's
     * position picks the name. For example, game 1082 (index 2) with mode 31 gives modeIndex 1.
     */
    public static String gameModeName(int gameId, int modeId) {
        String[] labels = { "", "", "", "", "", "" };
        int index = UiUtil.indexOfInt(gameId, supportedGames());
        int[][] modes = { { 2, 1, 7, 41 }, null, { 21, 31, 41, 1 }, { 2, 3, 1 }, { 2, 1 }, null };
        String s;
        if (modes[index] == null || modes[index].length == 1) {
            s = labels[index];
        } else {
            String[][] modeNames = { { "", "", "", "" }, null,
                    { "", "", "", "" },
                    { "", "", "" },
                    { "", "" }, null };
            int modeIndex = UiUtil.indexOfInt(modeId, modes[index]);
            s = modeNames[index][modeIndex];
        }
        return s;
    }

    /**
     * After the wait dialog closes, allowed leaves reset the globals and watch mode and return to
     * region select. Otherwise a refusal is shown.
     */
    public void leaveRoom(boolean allowed) {
        AppController.hideWaitDialog();
        if (allowed) {
            resetGlobals();
            resetWatchMode(roomId);
            HomeScreen.openRegionSelect();
        } else {
            DialogPanel.showMessage("\u4f3a\u670d\u5668\u66ab\u4e0d\u5141\u8a31\u60a8\u96e2\u958b\u904a\u6232\u3002");
        }
    }

    /**
     * Enters the room from the saved invite. It restores the globals, picks the game class by room
     * id, sends the acceptance and shows the room. Room 1082 creates no room.
     */
    public static void enterSavedRoom() {
        busy = false;
        roomId = savedRoomId;
        roomLevel = savedRoomLevel;
        playerCount = savedPlayerCount;
        roomType = savedRoomType;
        levelCap = savedLevelCap;
        phase = 1;
        GameRoom room = null;
        if (roomId == 1001) {
            room = new CardGameCanvas();
        } else if (roomId == 1016) {
            room = new GameScreen2();
        } else if (roomId == 1081) {
            room = new ChessRoomGame();
        } else if (roomId == 1082) {
            // 1082：此版本沒有該遊戲的類別
        } else if (roomId == 1009) {
            room = new ThreeCardsGame();
        } else if (roomId == 1012) {
            room = new ChessGame();
        }
        answerInvite(true);
        AppController.setScreen(room);
    }

    /**
     * Clears the static room state shared by every room, including the selected region.
     */
    public static void resetGlobals() {
        busy = false;
        roomState = 0;
        phase = 0;
        spectatorCount = 0;
        roomType = 0;
        playerCount = 0;
        extraCount = 0;
        levelCap = 0;
        specialMode = false;
        stake = 0;
        FriendPanel.selectedRegion = 0;
    }

    /**
     * 3 header bytes plus the room id and the own id: 11 bytes.
     */
    public static final void sendRoomEnter() {
        ByteWriter writer = new ByteWriter(11);
        writer.writeBytes(new byte[] {6, 1, 6});
        writer.writeInt(roomId);
        writer.writeInt(AppController.settings.getInt(0));
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * The wait dialog stays until a leave reply arrives and handleMessage closes it through
     * leaveRoom.
     */
    public void leaveGame() {
        AppController.showWaitDialog((String) null);
        sendLeave();
    }

    public void sendLeave() {
        ByteWriter writer = new ByteWriter(17);
        writer.writeBytes(new byte[] {6, 1, 2});
        writer.writeInt(roomId);
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeString("3061");
        // The last byte is 1 only in watch mode for a non-spectator.
        writer.writeByte(isWatchMode() && !spectator ? 1 : 0);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * 3 header bytes plus four ints: 19 bytes.
     */
    public static void sendPlayerJoin(int kind, int room, int level, String text) {
        ByteWriter writer = new ByteWriter(19);
        writer.writeBytes(new byte[] {6, 1, 11});
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeInt(kind);
        writer.writeInt(room);
        writer.writeInt(level);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * 3 header bytes plus three ints: 15 bytes.
     */
    public static void sendRoomInvite(int room, int targetId) {
        ByteWriter writer = new ByteWriter(15);
        writer.writeBytes(new byte[] {6, 1, 12});
        writer.writeInt(room);
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeInt(targetId);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    public static void rejoinRoom(int kind, String text) {
        joinRoom(kind, text, lastCode);
    }

    /**
     * Reads the game's version state by its position in supportedGames, so versions must be set up
     * by initVersions and roomId must be listed.
     */
    public static void joinRoom(int kind, String text, int code) {
        lastCode = code;
        int index = UiUtil.indexOfInt(roomId, supportedGames());
        String version = versions[index];
        // Without the "ok" token, it queries the server with the game id, build and version, and
        // waits on a progress screen until setGameSource records the answer.
        if (version.indexOf("ok") == -1) {
            String[] gameVersions = { "3.2.2", "3.2.2", "3.2.2", "3.2.2", "3.2.2", "3.2.2" };
            int[] gameIds = {1001, 1009, 1082, 1081, 1016, 1012};
            int build = 3061131;
            ByteWriter writer = new ByteWriter();
            writer.writeBytes(new byte[] {2, 1, 7});
            writer.writeInt(AppController.getUserSp());
            writer.writeShort(AppController.getUserOp());
            writer.writeInt(gameIds[index]);
            writer.writeInt(build);
            writer.writeString(gameVersions[index]);
            writer.writeString("");
            PacketHandler.sendPacket(writer.toByteArray());
            ProgressPanel wait = new ProgressPanel("\u6b63\u5728\u7372\u53d6\u904a\u6232\u623f\u9593...");
            wait.setBackComponent(AppController.getTopScreen());
            AppController.setScreen(wait);
        } else {
            TextButton params = new TextButton(null, "");
            // "update" and "download" close any progress screen and offer the game's url. The
            // update case keeps the join kind and text on params.
            if (version.indexOf("update") != -1) {
                params.setInt(1, kind);
                params.setObject(2, text);
                Widget current = AppController.getTopScreen();
                if (current instanceof ProgressPanel) {
                    AppController.setScreen(current.getBackComponent());
                }
                AppController.showChoiceDialog(urls[index], false, params);
            } else if (version.indexOf("download") != -1) {
                Widget current = AppController.getTopScreen();
                if (current instanceof ProgressPanel) {
                    AppController.setScreen(current.getBackComponent());
                }
                AppController.showChoiceDialog(urls[index], true, params);
            } else {
                // A plain "ok" shows a progress screen if none is up and sends the join request.
                Widget current = AppController.getTopScreen();
                if (!(current instanceof ProgressPanel)) {
                    ProgressPanel wait = new ProgressPanel("\u6b63\u5728\u7372\u53d6\u904a\u6232\u623f\u9593...");
                    wait.setBackComponent(current);
                    AppController.setScreen(wait);
                }
                sendJoinRequest(kind, text, code);
            }
        }
    }

    public static void sendJoinRequest(int kind, String text, int code) {
        ByteWriter writer = new ByteWriter();
        writer.writeBytes(new byte[] {6, 1, 2}).writeInt(roomId);
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeByte(kind);
        writer.writeString(text);
        writer.writeShort(code);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * The name and url arrays are created on first use, sized to versions. Kinds 0, 1 and 2 set
     * the tokens joinRoom reads, and any other kind leaves the version unchanged.
     */
    public static void setGameSource(int kind, int index, String name, String url) {
        if (names == null) {
            names = new String[versions.length];
            urls = new String[versions.length];
        }
        names[index] = name;
        urls[index] = url;
        switch (kind) {
        case 0:
            versions[index] = "ok";
            break;
        case 1:
            versions[index] = "ok update";
            break;
        case 2:
            versions[index] = "ok download";
            break;
        default:
            break;
        }
    }

    public static void initVersions() {
        if (defaultVersions != null) {
            versions = new String[defaultVersions.length];
            System.arraycopy(defaultVersions, 0, versions, 0, defaultVersions.length);
        }
    }

    /**
     * The text field is appended only when non-empty, so an empty command is 3 + 12 + 1 = 16
     * bytes.
     */
    public static void sendRoomCommand(int command, int flag, String text) {
        ByteWriter writer = new ByteWriter(16);
        writer.writeBytes(new byte[] {6, 1, 4});
        writer.writeInt(roomId);
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeInt(command);
        writer.writeByte(flag);
        if (text != null && text.length() > 0) {
            writer.writeString(text);
        }
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * Besides sending the packet, it sets skipConfirm and resets phase to 0. Callers that need
     * another phase set it afterwards.
     */
    public static void setAutoPlay(int room, int userId, boolean skip) {
        GameRoom.skipConfirm = skip;
        phase = 0;
        ByteWriter writer = new ByteWriter(11);
        writer.writeBytes(new byte[] {6, 1, 9});
        writer.writeInt(room);
        writer.writeInt(userId);
        PacketHandler.sendPacket(writer.toByteArray());
    }

    /**
     * Sends byte 0 to accept and 1 to decline. Declining clears the saved invite, and accepting
     * copies it into the room globals.
     */
    public static void answerInvite(boolean accept) {
        ByteWriter writer = new ByteWriter(20);
        writer.writeBytes(new byte[] {6, 1, 7});
        writer.writeInt(savedRoomId);
        writer.writeInt(savedRoomLevel);
        writer.writeInt(savedLevel);
        writer.writeInt(AppController.settings.getInt(0));
        writer.writeByte(accept ? 0 : 1);
        PacketHandler.sendPacket(writer.toByteArray());
        if (!accept) {
            clearInvite();
        } else {
            roomId = savedRoomId;
            roomLevel = savedRoomLevel;
            playerCount = savedPlayerCount;
            roomType = savedRoomType;
        }
    }

    public static void onInvite(int type, ByteReader data) {
        int gameId = data.readInt();
        int roomLevelValue = data.readInt();
        int tableId = data.readInt();
        String inviter = data.readString();
        data.readInt();
        String title = data.readString();
        String description = data.readString();
        data.readString();
        int players = data.readUnsignedByte();
        int kind = data.readByte();
        int cap = data.readUnsignedByte();
        // Invites are ignored during a game unless spectating.
        if (busy && spectatorCount <= 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer(128);
        buffer.append(inviter).append("").append("\n");
        buffer.append(title).append(description);
        buffer.append("").append("\n");
        // The invite is saved before the support check, so a decline sends the invite's own ids.
        saveInvite(gameId, roomLevelValue, tableId, players, kind, cap);
        if (UiUtil.indexOfInt(gameId, supportedGames()) == -1) {
            buffer.append("\u4f46\u60a8\u7684\u624b\u6a5f\u4e0a\u6c92\u6709\u8a72\u6b3e\u904a\u6232\uff01");
            DialogPanel.showMessage(buffer.toString());
            answerInvite(false);
        } else {
            buffer.append("\u60a8\u662f\u5426\u63a5\u53d7\uff1f");
            AppController.showMessage(buffer.toString());
        }
    }

    public static void saveInvite(int gameId, int roomLevelValue, int tableId, int players, int kind, int cap) {
        savedRoomId = gameId;
        savedRoomLevel = roomLevelValue;
        savedLevel = tableId;
        savedPlayerCount = players;
        savedRoomType = kind;
        savedLevelCap = cap;
    }

    public static void clearInvite() {
        savedRoomId = 0;
        savedRoomLevel = 0;
        savedLevel = 0;
        savedPlayerCount = 0;
        savedRoomType = 0;
    }

    /**
     * Opens a three-row list whose left key is noLabel. dispatchCommand reads its focus index to
     * choose sound, group or tab settings.
     */
    private void openSettingsMenu() {
        ChoiceList list = null;
        if (list == null) {
            list = new ChoiceList();
            list.gradientColors = getBarColors();
            list.setButtonLabel(null, "");
            int rowWidth = list.getWidth2() - list.getScrollBarWidth();
            AnimatedImage icons = UiUtil.createSprites(new int[] { 38 }, "comm.pak")[0];
            icons.setImageFrames(icons.getImage(), 2);
            RichTextLabel soundLabel = new RichTextLabel("");
            RichTextLabel friendLabel = new RichTextLabel("");
            RichTextLabel tabLabel = new RichTextLabel("");
            Widget[] rows = { FriendPanel.buildRow(icons, soundLabel, rowWidth),
                    FriendPanel.buildRow(icons, friendLabel, rowWidth),
                    FriendPanel.buildRow(icons, tabLabel, rowWidth) };
            list.setButtons(noLabel, list.getBackButton());
            list.setIconFrames(icons, new int[] { 0, 1 });
            list.setItems(0, rows);
            list.onScrollChanged();
        }
        list.setBackComponent(AppController.getTopScreen());
        list.setNextHandler(this);
        list.setFocusedItem(this);
        AppController.setScreen(list);
    }

    /**
     * The two rows are created once and reused, because dispatchCommand recognises them by
     * identity. The preselected row follows SoundPlayer.enabled.
     */
    private void openSettingDialog() {
        ChoiceList list = null;
        if (list == null) {
            list = new ChoiceList();
            list.gradientColors = getBarColors();
            list.setButtonLabel(null, "");
            if (okButton == null || cancelButton2 == null) {
                okButton = new RichTextLabel("");
                okButton.textColor = 0;
                cancelButton2 = new RichTextLabel("");
                cancelButton2.textColor = 0;
            }
            Widget[] items = { okButton, cancelButton2 };
            list.setButtons(list.getOkButton(), list.getBackButton());
            list.setItems(1, items);
            list.onScrollChanged();
        }
        list.setBackComponent(AppController.getTopScreen());
        list.setNextHandler(this);
        list.setFocusedItem(this);
        list.setSelected(SoundPlayer.enabled == 1 ? 0 : 1, true);
        AppController.setScreen(list);
    }

    /**
     * Opens the group message screen for this room and level cap, returning to the current top
     * screen.
     */
    private void openFriendDialog() {
        GroupMessageMenu screen = new GroupMessageMenu();
        screen.setContent(new TextButton(""));
        screen.sendGroupAction(roomId, levelCap);
        screen.setBackComponent(AppController.getTopScreen());
        screen.setButtons(null, screen.getBackButton());
        AppController.setScreen(screen);
    }

    /**
     * Builds the tab list from menuItems only when none exists. The tab choice in dispatchCommand
     * drops it again, and the current tabIndex is preselected.
     */
    private void openMenuDialog() {
        if (tabList == null && menuItems != null) {
            tabList = new ChoiceList();
            tabList.gradientColors = getBarColors();
            tabList.setButtonLabel(null, "");
            RichTextLabel[] labels = new RichTextLabel[menuItems.length];
            for (int i = 0; i < menuItems.length; i++) {
                labels[i] = new RichTextLabel(menuItems[i]);
                labels[i].textColor = 0;
            }
            tabList.setButtons(tabList.getOkButton(), tabList.getBackButton());
            tabList.setItems(1, labels);
            tabList.onScrollChanged();
        }
        tabList.setBackComponent(AppController.getTopScreen());
        tabList.setNextHandler(this);
        tabList.setFocusedItem(this);
        tabList.setSelected(tabIndex, true);
        AppController.setScreen(tabList);
    }

    /**
     * Each entry carries its item code in int 1, which the popup branch of dispatchCommand sends
     * as an item use. The full item list entry comes last.
     */
    public void addItemMenu(PopupMenu menu) {
        RichTextLabel item651 = new RichTextLabel("");
        item651.setInt(1, 651);
        RichTextLabel item652 = new RichTextLabel("");
        item652.setInt(1, 652);
        RichTextLabel item653 = new RichTextLabel("");
        item653.setInt(1, 653);
        RichTextLabel item654 = new RichTextLabel("");
        item654.setInt(1, 654);
        RichTextLabel item655 = new RichTextLabel("");
        item655.setInt(1, 655);
        RichTextLabel item656 = new RichTextLabel("");
        item656.setInt(1, 656);
        RichTextLabel[] items = { item654, item652, item655, item651, item653, item656, itemButton };
        menu.addSubmenu(propsMenuLabel, items);
    }

    /**
     * Pack name prefix used by loadImages and loadSprites.
     */
    public static void setAssetPrefix(String prefix) {
        GameRoom.assetPrefix = prefix;
    }

    public static Image[] loadImages(int[] ids) {
        return UiUtil.createImages(ids, assetPrefix);
    }

    public static AnimatedImage[] loadSprites(int[] ids) {
        return UiUtil.createSprites(ids, assetPrefix);
    }

    public void showPopup(PopupMenu menu, int index) {
        menu.scrollTo(0);
        // While the VIP table is not loaded, the entry at index gets setItemSelectedAt(index,
        // false).
        if (ShopScreen.vipLevelTable == null) {
            menu.setItemSelectedAt(index, false);
        }
        menu.resize();
        menu.setPosition(0, height - getBarHeight() - menu.getHeight2());
        menu.attachToCurrent();
    }

    /**
     * Watch mode exists only in room 1001 with mode 2.
     */
    public boolean isWatchMode() {
        if (roomId == 1001 && mode == 2) {
            return true;
        }
        return false;
    }

    public void resetWatchMode(int room) {
        if (room == 1001 && mode == 2) {
            mode = 1;
        }
    }

    /**
     * Builds the bottom panel for room 1001: a frame half the height above the bar minus 6, an
     * inner area inset 3 pixels, and a marquee inset 3 more.
     */
    public Widget buildChatPanel() {
        Widget panel = new Widget();
        panel.setSize(width - 6, (height - getBarHeight()) / 2 - 6);
        panel.setBackgroundColor(28870);
        panel.cornerRadius = 5;
        Widget inner = new Widget();
        inner.setBounds(3, 3, panel.getWidth2() - 6, panel.getHeight2() - 6);
        inner.setBackgroundColor(9301247);
        inner.cornerRadius = 5;
        inner.selectable = false;
        // Scrolling tips; a new tip is loaded after each pass.
        TextField2 marquee = new TextField2() {
            public void onScrollEnd() {
                super.onScrollEnd();
                setTextWrapped(FlashMessagePage.nextFlashMessage(5, 20), true);
            }
        };
        marquee.getTextBlock().setAlign(0);
        marquee.setAutoScroll(true, 100);
        marquee.setScrollStep2(6);
        marquee.setBounds(inner.getX() + 3, inner.getY() + 3, inner.getWidth2() - 6, inner.getHeight2() - 6);
        marquee.setTextWrapped(FlashMessagePage.nextFlashMessage(5, 10), true);
        panel.addChild(inner);
        panel.addChild(marquee);
        panel.setSelected(marquee);
        return panel;
    }

    /**
     * Places a static sprite with a 4-frame animation to its right, centred vertically, in a panel
     * that cannot be selected.
     */
    public Widget buildAvatarPanel() {
        Widget panel = new Widget();
        AnimatedImage[] sprites = UiUtil.createSprites(new int[] { 70, 1 }, "gameComm.pak");
        TextPanel anim = new TextPanel(150, -1);
        anim.setImageGrid(sprites[1].getImage(), 4, 1);
        anim.start();
        panel.setSize(sprites[0].getWidth2() + anim.getWidth2(), sprites[0].getHeight2());
        sprites[0].setPosition(0, 0);
        anim.setPosition(sprites[0].getWidth2(), (sprites[0].getHeight2() - anim.getHeight2()) / 2);
        panel.addChild(sprites[0]);
        panel.addChild(anim);
        panel.selectable = false;
        return panel;
    }

    /** ScreenHost.setScreen calls onShow() on the screen it shows; the room's own return work is in resume(). */
    public void onShow() {
        resume();
    }

    public void resume() {
        // The base class runs first, then a return from the recharge shop goes to the score panel
        // and clears the reward.
        super.onShow();
        if (resumePending) {
            resumePending = false;
            goHome();
            clearReward();
        }
    }

    /** Game message held back in the queue until it may be handled. */
    private static class PendingMessage {
        /**
         * Packet type and the reader positioned as it was received, replayed later by update()
         * through onMessage.
         */
        public int type;
        public ByteReader data;

        PendingMessage(int type, ByteReader data) {
            this.type = type;
            this.data = data;
        }
    }
}
