/*
 * Runs one two-player networked round of a tile-swapping, match-three game on an 8x8 board, built
 * on the inherited GameScreen framework. Server packets arrive through handlePacket. readStartInfo
 * fills the round data and calls startRound, applyRemoteResult applies the opponent's clears and
 * bonuses, and readRoundSetup sets resultPending so the next updateState opens showResult. Every
 * update runs updateState, which animates tiles through isBoardSettled, undoes failed swaps,
 * resolves matches, drains queued actions one at a time and reports local clears with onUseResult.
 * It then repaints only the rectangle that markDirty has gathered. Each tile is an Icon whose
 * value slots hold its colour, motion state and carried bonus, and whose data slot holds the pixel
 * target it moves toward.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2
    extends GameRoom
{

    /**
     * Left soft key shown while the round runs; its width and height, with two font lines added,
     * give the soft-key area size menuX and menuY.
     */
    private AnimatedImage menuButton;
    /**
     * One Icon per seat, built by layoutPlayerSlots; in gameMode 2 they are the points that attack
     * icons fly from and toward, and they are nudged two pixels on impact.
     */
    private AnimatedImage[] playerSlots;
    private Image arrowImage;
    private Image itemImage,
    effectImage,
    flashImage;

    /**
     * Filled by readRoundSetup: each reported player id is stored at the index where that id
     * appears in userIds.
     */
    public int[] slotIds;

    /**
     * Both scores are reset from initialScoreA and initialScoreB in startRound; scoreB is the
     * first int of every use-result and round-result packet this class sends.
     */
    public int scoreA;
    public int scoreB;
    public Image topBanner;
    public Image backgroundImage;
    public Image countdownIcon;
    public Image boardFrameImage;
    public Image tileSheet;
    /**
     * Result of the last isBoardSettled call; swapCells and processCell clear it, and input,
     * queued actions and match reporting all wait for it to be true.
     */
    private boolean boardSettled; //格子全部静止

    private AnimatedImage selectButton;
    /**
     * Holds the image that cleared tiles switch to; processCell compares a tile's image with it to
     * tell the first clearing phase from the second.
     */
    private AnimatedImage spawnTile;
    private Random random = new Random();

    /**
     * Value of matchCounts[0] at the last report; updateState sends the difference as the combo.
     */
    private int lastMatchCount;
    /**
     * Indexed [row][column], 8x8; on each tile, value 0 is the colour, value 1 is -1 while moving
     * to the int[] target in data 0, 0 at rest and 1 once matched, value 2 is set to 2 when
     * falling and 0 on arrival, and value 3 is the bonus type (0 for none).
     */
    private AnimatedImage[][] board;
    /**
     * Index 0 is the cursor and index 1 the selection marker; data 0 of each holds the tile under
     * it, or null when nothing is selected.
     */
    private AnimatedImage[] selectors;
    /**
     * Digit strips drawn by drawNumber; index 0 draws item prices, and index 1, loaded only in
     * gameMode 1, draws the per-seat scores.
     */
    private AnimatedImage[] itemButtons;
    private AnimatedImage comboBadge;
    private AnimatedImage timerText;
    private AnimatedImage timerPanel;

    /**
     * Prices from getItemPrice, in the same order as the ids given to setupItems; paint draws them
     * under the item slots and handleItemKey passes them to buyItem as the price.
     */
    private int[] itemIds;
    /**
     * Number of cleared bonus tiles per bonus index since the last report; sent with onUseResult
     * and zeroed straight after.
     */
    private byte[] itemUseCounts = new byte[5];
    /**
     * Milliseconds left of the effect started by runAction case 2; while positive, paint covers
     * the board area with boardFrameImage and shows the remaining whole seconds.
     */
    private long hintTimer;
    /**
     * Milliseconds left of the effect started by runAction case 3; while positive, swapSelected
     * and trySwap return without swapping, and paint shows a countdown.
     */
    private long reshuffleTimer;
    private long speedBoostTimer;
    /**
     * Set to roundDuration by startGame and lowered in updateState; reaching zero sends the round
     * result once, guarded by timeUpFired.
     */
    private long roundTimeLeft; //单局剩余时间
    /**
     * Holds cursor column and row in [0] and [1], and the selected tile's column and row in [2]
     * and [3].
     */
    private int[] selectedPos = new int[4];
    /**
     * Swap, as two column/row pairs, that updateState undoes once the board settles while
     * hasPendingSwap is set.
     */
    private int[] savedSwap = new int[4];
    /**
     * First swap findAnyMove found that makes a triple, as column, row, column, row; all four are
     * -1 when none exists.
     */
    private int[] pendingSwap = new int[4];
    private boolean hasPendingSwap;
    /**
     * Time of the last report; when autoMatchInterval ms pass with no clear, updateState sends a
     * report with a zero count.
     */
    private long lastAutoMatchTime;
    private long autoMatchInterval = 7006L;
    /**
     * Index 0 counts cells this side has cleared; index 1 adds up combos reported by the opponent.
     */
    private int[] matchCounts;
    /**
     * Replaced in startRound: gameMode 1 uses roundSeconds times 1000, and paint draws the
     * countdown bar only in gameMode 1.
     */
    private long roundDuration = 72057594037927935L;
    private long roundStartMs;
    private boolean timeUpFired;
    private boolean running;
    /**
     * FIFO of action numbers stored as strings; updateState passes one per settled frame to
     * runAction, so queued effects never run while tiles are moving.
     */
    private Vector pendingMessages = new Vector();

    private int menuX;
    private int menuY;
    /**
     * Per-round effect numbers from readStartInfo: index 0 is what addSliderValue adds and index 1
     * is the damage applyAttack sends.
     */
    private int[] itemValues;
    private Image cursorImage;

    /**
     * Looked up by the action numbers used in onItemUsed, applyRemoteResult and processCell to
     * build the on-screen notices.
     */
    private static final String[] itemNames = new String[]
        {
        "提示", "重列", "蒙眼術", "冰凍術",
        "暴力刷屏", "大血瓶", "小血瓶", "暗器",
    };

    /**
     * Purchases still allowed this round for item 615 (index 0) and 616 (index 1); buyItem lowers
     * them and refuses at zero.
     */
    private int[] itemLimits;

    /**
     * Seat name labels that paint creates on first use in gameMode 2; startRound clears them so
     * they are rebuilt for the new players.
     */
    private AnimatedImage[] playerLabels;
    private boolean clearPlayed;
    /**
     * Set when the extra effect images were not loaded; other images are then reused for effects,
     * and flash animation is turned off.
     */
    private boolean lowMemory;
    /**
     * Divides the 29-pixel cell pitch to give the step per frame: 1 moves a tile a whole cell per
     * frame, 2 moves it 14 pixels (29 / 2 in int maths).
     */
    private int animSpeed = 1;

    /**
     * Set after a clear or a runAction so the next settled frame with no new match checks whether
     * any move remains and reshuffles if not.
     */
    private boolean needsMatchCheck;
    /**
     * Set when the board changes from moving to settled, so updateState runs exactly one real
     * match pass for that change.
     */
    private boolean checkMatchesPending;

    private int maxSliderValue = 200;
    /**
     * Per-side bar value; addSliderValue caps it at maxSliderValue, and the gameMode 1 path of
     * launchEffect stops it at 0.
     */
    private int[] sliderValues =
        new int[]
        {
        maxSliderValue, maxSliderValue
    };
    public String opponentName;
    public int winnerId;

    /**
     * Non-null while the result screen is up; paint then dims the screen and draws these panels,
     * and refreshButtons swaps in the OK soft key.
     */
    public AnimatedImage[] resultPanels;
    public RichTextLabel loadingLabel;
    public boolean resultPending;
    /**
     * Defaults used by the result layout; showResult overwrites all three with 250, 95 and 140
     * before using them.
     */
    public int dialogHeight = 180;
    public int barWidth = 65;
    public int rowHeight = 100;

    /**
     * Width and height of the widest and tallest result panel image; children and the avatar
     * arriving later are centred with them.
     */
    public int dialogWidth;
    public int dialogContentHeight;
    /**
     * Timestamps of the last two update calls; updateState uses their difference as the frame time
     * for all countdowns.
     */
    private long lastFrameMs = System.currentTimeMillis();
    private long prevFrameMs;
    /**
     * Holds left, top, right and bottom of the area to repaint, with right equal to 0 meaning
     * empty; it is static, so every instance writes to the same array.
     */
    public static final int[] dirtyRect = new int[4];
    public boolean needsRedraw = true;
    /**
     * True while startRound rebuilds the round; update and paint return at once so they never see
     * a half-built board.
     */
    private boolean initializing;
    /**
     * Icons drawn and advanced by paint: flash icons that use effectImage or flashImage, and
     * moving attack icons that use itemImage.
     */
    public Vector flyingEffects = new Vector();
    /**
     * Settled frames counted since the last change; a clear is reported only once this runs past
     * 2.
     */
    private int idleFrames;
    /**
     * Cached states from the last frame; when one of them changes, updateState marks the whole
     * screen dirty once.
     */
    private Widget cachedFocus;
    private boolean hasActiveSlot;
    private boolean hasEffects;
    private boolean hasDialog;
    private boolean hadOverlay;
    private long lastTimerSecond;
    private int lastEventCount;
    /**
     * Strings "3" and "4", bonusCount of each per round; pickBonusType draws them without
     * replacement, so bonus tiles are limited per round.
     */
    private Vector bonusPool = new Vector();
    /**
     * Number of new triples findMatches marked since the last report; it picks the spawn frame of
     * cleared tiles and is reset when a report is sent.
     */
    private int comboCount;
    public TextButton okCommand;
    private String menuTitle = "hide munu bar";
    private int winnerCode;
    private String opponentNameBuf;
    /**
     * Per-seat stats from readRoundSetup, shown by buildScoreboard; seats the packet does not
     * cover stay 0.
     */
    private byte[] playerStatA;
    private byte[] playerStatB;
    private byte[] playerStatC;
    private ImageFont titleCache;
    /**
     * Background image bytes sent by the server; in gameMode 2 startRound uses them in place of
     * the packed background only when there are more than 500 bytes.
     */
    private byte[] backgroundBytes;
    /**
     * Player data read by readStartInfo and handed unchanged to setupPlayers in startRound.
     */
    private int[] playerIdList;
    private String[] playerNames;
    private int[] playerLevels;
    private int[] playerScores;
    private int[] playerFlags;
    private int[] playerMaxScores;
    private int[] playerRanks;
    private int initialScoreA;
    private int initialScoreB;
    private int roundSeconds;
    /**
     * One byte per cell, row by row from the top left, decoded by setTileType; cells past the end
     * of the array start empty.
     */
    private byte[] boardTileCodes;
    /**
     * Bar maximum and bonus count for the round, read in readStartInfo and applied in startRound.
     */
    private int sliderMax;
    private int bonusCount;
    public int[] playerSkills;
    public AnimatedImage bannerSprite;

    /**
     * Prefixes passed to putHeader: onUseResult uses itemUseHeader and sendRoundResult uses
     * roundResultHeader.
     */
    public byte[] itemUseHeader = new byte[]
        {
        0x17, 0x1, 0x2
    };
    public byte[] itemHeader = new byte[]
        {
        0x17, 0x1, 0x3
    };
    public byte[] roundResultHeader = new byte[]
        {
        0x17, 0x1, 0x5
    };

    /**
     * Bar rectangles as x, y, width, height for seat 0 and seat 1; paint fills each in proportion
     * to sliderValues.
     */
    private int[][] barRects = new int[][]
        {
        {31, 238, 80, 11},
        {131, 238, 80, 11},
    };
    /**
     * layoutPlayerSlots reads only the y of each entry; x is worked out from the screen width.
     */
    private static final int[][] buttonPositions = new int[][]
    {
        {20,284},
        {190,284}
    };

    /**
     * Price positions for gameMode 2; gameMode 1 uses singleSlotPositions.
     */
    private static final int[][] itemSlotPositions = new int[][]
    {
        {57,308},
        {125,308},
        {189,308},
    };

    private static final int[][] itemLabelRects = new int[][]
        {
        {27, 306, 55, 13},
        {93, 306, 55, 13},
        {154, 306, 55, 13},
    };
    private static final int[][] singleSlotPositions =
        new int[][]
        {
        {93, 303}, {174, 303}
    };
    private static final int[][] buttonRects = new int[][]
        { {53, 301, 60, 23}, {132, 301, 60, 23},
    };

    /**
     * Countdown bar as x, y, full width, height; paint shortens the width as time runs out.
     */
    private static final int[] timerBarRect =
        new int[]
        {
        51, 237, 179, 12
    };

    /**
     * Seat positions in gameMode 1; the second x works out to 202.
     */
    public int[][] iconPositions = new int[][]
        {
        {10 + 1, 264},
        {256 - 50 - 4, 264}
    };

    /**
     * Where paint draws each seat's three-digit score in gameMode 1.
     */
    public int[][] barPositions = new int[][]
        {
        {49, 268},
        {142, 268},
    };

    /**
     * Sets up the pack and game type, then reads prices for the mode's items in the same order
     * setupItems later registers them; only one theme is listed, so the theme menu is turned off.
     */
    public GameScreen2()
    {
        setAssetPrefix("pong.pak");
        initSeats(2);

        if ( levelCap == 1 ) {
            itemIds = new int[]
                {
                lookupShopCode( 601 ), lookupShopCode( 602 )
            };
        } else if ( levelCap == 2 )
        {
            itemIds = new int[]
                {
                lookupShopCode( 615 ), lookupShopCode( 616 ), lookupShopCode( 602 ), lookupShopCode( 601 )
            };
        }
        menuItems = new String[]
            {
            "默認背景"
        };
        setReady(false);
    }

    public void onBeforePaint()
    {
        //已加载则跳过
        if ( backgroundImage != null ) {
            return;
        }

        // Loads topBanner for the current theme before the other images.
        setTab( tabIndex );

        // Loaded images by index: 0 background, 1 soft-key buttons, 2 price digits, 3 selector, 4
        // board frame, 5 spawn tile, 6 seat arrows, 7 second digit strip in gameMode 1 or the
        // attack icon otherwise, and 8 bonus badge.
        Image[] tempImages = loadImages( new int[]
                                {
                                ( levelCap == 1 ? 4 : 3), 12, 20, 18, 24,
                                0, 1, ( levelCap == 1 ? 21 : 2), 7}
        );

        backgroundImage = tempImages[0];
        selectButton = new AnimatedImage();
        selectButton.setImageFrames( tempImages[1], 2);
        selectButton.setFrameValue(1);

        if ( levelCap == 1 ) {
            itemButtons = new AnimatedImage[2];
            itemButtons[0] = new AnimatedImage();
            itemButtons[0].setImageFrames( tempImages[2], 10);
            itemButtons[1] = new AnimatedImage();
            itemButtons[1].setImageFrames( tempImages[7], 10);
        } else
        {
            itemButtons = new AnimatedImage[1];
            itemButtons[0] = new AnimatedImage();
            itemButtons[0].setImageFrames( tempImages[2], 10);
            itemImage = tempImages[7];
        }

        selectors = new AnimatedImage[2];
        Image anImage = tempImages[3];
        int[] frameInd0 = new int[]
            {
            0, 0, 0, 1, 1, 1
        };
        selectors[0] = new AnimatedImage(); //光标
        selectors[0].setImageFrames( anImage, 2);
        selectors[0].setFrameSequence( frameInd0 );
        selectors[1] = new AnimatedImage(); //已选中的格子
        selectors[1].setImageFrames( anImage, 2);
        selectors[1].setFrameValue(1);

        boardFrameImage = tempImages[4];
        menuButton = new AnimatedImage();
        menuButton.setImageFrames( tempImages[1], 2);
        menuButton.setFrameValue(0);
        // The soft-key area is the button size plus two font lines, held below softKeyHeight.
        menuX = menuButton.getWidth2();
        menuY = menuButton.getHeight2() + shared.getPrimaryHeight()
            * 2;

        if ( menuY >= CommandBar.barHeight ) {
            menuY = barHeight
                - 1;
        }
        spawnTile = new AnimatedImage();
        anImage = tempImages[5];
        spawnTile.setImageFrames( anImage ,9);
        arrowImage = tempImages[6];

        comboBadge = new AnimatedImage();
        comboBadge.setImageFrames( tempImages[8], 2);
        // Extra effect images load only when the runtime reports more than 2 MB of total memory
        // and the mode is not 1; otherwise already loaded images stand in and lowMemory stays set.
        long usedMemory = Runtime.getRuntime().
            totalMemory();

        if ( usedMemory > 2048 * 1024 &&
            levelCap != 1 ) {
            Image[] moreImages =
                loadImages(new int[]
                    {
                    8, 9}
            );

            effectImage = moreImages[0];
            flashImage = moreImages[1];
        } else {
            lowMemory = true;
            effectImage = boardFrameImage;
            flashImage = selectors[0].getImage();
        }

        // Registers the purchasable items for this mode; the id order matches itemIds and the
        // digit keys in handleItemKey.
        if ( levelCap == 1 ) {
            setItemConfig(new int[]
                {
                601, 602},
                new String[]
                {
                "提示道具，自動尋找遊戲中的可以消去的對子。\n您確定購買嗎？",
                "重列道具，將遊戲中的所有對子重新排列一次。\n您確定購買嗎？"}
            ,
            new int[]
                {
                0, 0}, 6, 4,
                new int[]
                {
                2, 3
            });

        } else if ( levelCap == 2 ) {
            setItemConfig(new int[]
                {615, 616, 601, 602},
                new String[]
                {
                "小血瓶道具，使用後可恢復我方100的生命值。\n您確定購買嗎？",
                "暗器道具，使用後可減少敵方20點生命值。\n您確定購買嗎？",
                "提示道具，自動尋找遊戲中的可以消去的對子。\n您確定購買嗎？",
                "重列道具，將遊戲中的所有對子重新排列一次。\n您確定購買嗎？"}
            ,
            new int[]
                {
                0, 1, 0, 0}, 6, 4,
                new int[]
                {
                0, 1, 2, 3
            });
        }
    }

    //数字键购买道具
    public void handleItemKey(int keyCode)
    {
        // Purchases are accepted only while the board is still and no move check is pending;
        // nothing happens before the shop catalog exists.
        if (this.boardSettled && !this.needsMatchCheck)
        {
            if (ShopScreen.vipLevelTable == null)
            {
                return;
            }

            // Key '1' buys the first item, '3' the second, and '7' the third in gameMode 2; other
            // keys are ignored.
            switch (keyCode)
            {
            case '1':
                if (levelCap == 1) {
                    sendServerMsg(601,
                       itemIds[0], 1, playerIds[0]);
                }

                else if (levelCap == 2)
                {
                    sendServerMsg(615,
                       itemIds[0], 1, playerIds[0]);
                }

                break;

            case '3':
                if (levelCap == 1) {
                    sendServerMsg(602,
                       itemIds[1], 1, playerIds[0]);
                }

                else if (levelCap == 2)
                {
                    sendServerMsg(616,
                       itemIds[1], 1, playerIds[1]);
                }

                break;

            case '7':
                if (levelCap == 2)
                {
                    sendServerMsg(602,
                       itemIds[2], 1, playerIds[0]);
                }

                break;
            }
        }
    }

    /**
     * Applies one queued action number; updateState calls it only on a settled board with no swap
     * to undo, and nothing happens without a board or while the round is not running.
     */
    public void runAction(int action)
    {

        if ((this.board != null) && running) {
            switch (action)
            {
            // Hint: plays the swap findAnyMove found and sets hasPendingSwap, so updateState swaps
            // it back once the tiles settle, showing the move as a short animation.
            case 0:
                System.arraycopy(pendingSwap, 0, savedSwap, 0,
                                 pendingSwap.length);
                swapTiles(pendingSwap[0],
                     pendingSwap[1], pendingSwap[2], pendingSwap[3]);
                hasPendingSwap = true;
                AppController.logEvent("hint", 1);

                break;

            case 1:
                reshuffleBoard();
                break;

            // Starts five seconds of board cover that paint draws over the play area.
            case 2:
                hintTimer
                    = 5000L;
                break;

            // Starts five seconds in which swaps are refused.
            case 3:
                reshuffleTimer = 5000L;
                break;

            case 4:
                reshuffleBoard();
                break;

            // Raises this side's bar by itemValues[0].
            case 5:
                this.addSliderValue(0);
                break;

            // Sends an attack from seat 1 carrying itemValues[1].
            case 6:
                this.applyAttack(1, 0);
                break;
            }

            // Every action forces a redraw and a later check for a remaining move.
            needsRedraw = true;
            needsMatchCheck = true;
        }
    }

    /**
     * Adds itemValues[0] to the chosen bar and caps it; for example 150 plus 100 with a maximum of
     * 200 becomes 200. Nothing happens unless at least two item values were received.
     */
    public void addSliderValue(int idx)
    {
        if (itemValues == null || itemValues.length <= 1)
        {
            return;
        }

        sliderValues[idx] += itemValues[0];

        if (sliderValues[idx] > maxSliderValue)
        {
            sliderValues[idx] = maxSliderValue;
        }
    }

    /**
     * Sends itemValues[1] as damage through launchEffect with frame 0, under the same two-value
     * rule as addSliderValue.
     */
    public void applyAttack(int target, int idx)
    {
        if (itemValues == null || itemValues.length <= 1)
        {
            return;
        }

        launchEffect(target, idx, itemValues[1], 0);
    }

    //格子左上角坐标,高32位为x,低32位为y
    public long cellPosition(int col, int row)
    {
        // Cells are 29 pixels apart, starting at (5, 2); column 3, row 2 gives x 92 and y 60,
        // packed as (92 << 32) | 60, and callers take x with >> 32 and y by casting to int.
        int x = 5 + col * 29;

        int y = 2 + row * 29;

        return (long) x << 32 | y ;
    }

    /**
     * Moves the cursor to a cell and marks both its old and new rectangles for repaint. If a tile
     * is already selected and the new cell is directly next to it, the swap is tried at once, so
     * moving onto a neighbour performs the swap.
     */
    public void moveSelector(int col, int row)
    {
        markDirty(selectors[0].getX(), selectors[0].getY(), selectors[0].getWidth2(), selectors[0].getHeight2());

        selectedPos[0] = col;
        selectedPos[1] = row;
        AnimatedImage v = board[selectedPos[1]][selectedPos[0]];
        selectors[0].setObject( 0, v);

        if (selectors[1].getObject(0) != null)
        {
            if (Math.abs(selectedPos[0] - selectedPos[2]) +
                Math.abs(selectedPos[1] - selectedPos[3]) ==
                1)
            {
                trySwap();
            }
        }

        // Centres the cursor inside the 29-pixel cell; a 25-pixel selector, for example, is offset
        // by 2.
        selectors[0].setPosition( 5 + col * 29 +
                         (29 - selectors[0].getWidth2()) / 2,
                         2 + row * 29 +
                         (29 - selectors[0].getHeight2()) / 2);

        markDirty(selectors[0].getX(),
                     selectors[0].getY(), selectors[0].getWidth2(), selectors[0].getHeight2());
    }

    /**
     * Handles the select key: it marks the old selection for repaint, then deselects, swaps with
     * the adjacent selected tile, or selects the cursor cell.
     */
    public void swapSelected()
    {

        AnimatedImage v = board[selectedPos[3]][
            selectedPos[2]];

        if (v != null)
        {
            markDirty(v.getX(), v.getY(), 29,
                         29);
        }

        if(selectors[1] != null)
            markDirty(selectors[1].getX(),
                     selectors[1].getY(), selectors[1].getWidth2(), selectors[1].getHeight2());

        // The repaint areas are marked before this check so a blocked press still redraws the
        // selection.
        if (reshuffleTimer > 0)
        {
            return;
        }

        //只能与相邻格子交换
        int move = (Math.abs(selectedPos[0] -
                             selectedPos[2]) +
                    Math.abs(selectedPos[1] -
                             selectedPos[3]));

        // With a selection and a tile under the cursor, distance 0 means the same cell was pressed
        // again and 1 means a neighbour; any other distance falls through and moves the selection
        // to the cursor.
        if ((selectors[1].getObject(0) != null) &&
            (board[selectedPos[1]][
             selectedPos[0]] != null) && move <= 1)
        {

            if (move == 0) {
                selectors[1].setObject( 0, (AnimatedImage) null);
            }

            else {
                trySwap();
            }
        } else
        {

            selectedPos[2] = selectedPos[0];
            selectedPos[3] = selectedPos[1];
            selectors[1].setObject( 0,
                                             board[selectedPos[3]][
                                             selectedPos[2]]);
            selectors[1].setPosition( 5 + selectedPos[2] * 29 + (29 - selectors[1].getWidth2()) / 2, 2 + selectedPos[3] * 29 + (29 - selectors[1].getHeight2()) / 2);
        }
    }

    /**
     * 尝试交换
     */
    public void trySwap()
    {
        // Swaps the cursor tile with the selected tile and animates both. A swap that makes no
        // triple is remembered so updateState can undo it once both tiles arrive.
        if (reshuffleTimer > 0)
        {
            return;
        }

        swapTiles(selectedPos[0],
             selectedPos[1], selectedPos[2
             ], selectedPos[3]);

        // Only tests for a triple here; the real match pass runs after the tiles settle.
        boolean matched = false;

        matched = findMatches(false);

        if (!matched) //无消除时记住交换,稍后换回
        {
            System.arraycopy(selectedPos, 0,
                                  savedSwap, 0, selectedPos.length);
            hasPendingSwap = true;
        }

        // The selection is cleared and the swap animates at half a cell per frame.
        selectors[1].setObject( 0, (AnimatedImage) null);
        animSpeed = 2;
    }

    //从右往左逐位绘制数字
    private void drawNumber(Graphics g, int value, int digits, int x, int y, int spriteIndex, int gap)
    {
        // Draws the lowest digit at the rightmost position and works left, so 125 with 3 digits
        // draws 5, then 2, then 1; extra digits show as leading zeros and higher digits are
        // dropped.
        int base = 10;
        for (int i = 0; i < digits; i++)
        {
            int digit = value % base;
            itemButtons[spriteIndex].setFrameValue(digit);
            itemButtons[spriteIndex].setPosition(x + (digits - 1 - i) * (itemButtons[spriteIndex].getWidth2() + gap), y);
            itemButtons[spriteIndex].paint(g);
            value /= base;
        }
    }

    /**
     * Runs once per frame: game state first, then a repaint of only the gathered dirty rectangle,
     * then the frame timestamps are moved on for the next delta.
     */
    public void update()
    {
        super.update();

        // While startRound rebuilds the board, no state is updated or repainted.
        if (initializing)
        {
            return;
        }

        updateState();

        // Any overlay, a stopped round or this screen not being on top forces a full redraw, since
        // those parts are not tracked cell by cell.
        if (!this.needsRedraw)
        {

            this.needsRedraw = resultPanels != null || !running || getPopupCount() > 0 ||
                AppController.getCurrentScreen().getPopupCount() > 0 || AppController.getActiveScreen() != null ||
                AppController.getTopScreen() != this;
        }

        // A running board cover or countdown also redraws everything each frame.
        if (this.needsRedraw || hintTimer > 0 || reshuffleTimer > 0)
        {
            this.needsRedraw = false;
            this.markDirty(0, 0, getWidth2(), getHeight2());
        }

        // The rectangle is stored as corners, so width and height are right minus left and bottom
        // minus top; it is reset afterwards so the next frame starts empty.
        AppController.canvas.setDirtyRegion(dirtyRect[0], dirtyRect[1],
                               dirtyRect
                               [2] - dirtyRect[0], dirtyRect[3] - dirtyRect[1]);
        dirtyRect[0] = dirtyRect[1] = dirtyRect[2] = dirtyRect[3] = 0;
        this.prevFrameMs = lastFrameMs;
        this.lastFrameMs = System.currentTimeMillis();
    }

    /*标记脏区域*/
    public void markDirty(int x, int y, int w, int h)
    {

        // Grows the pending repaint rectangle to include this area. For example, (10,10,29,29)
        // into an empty rectangle stores 10,10,39,39, and adding (50,5,29,29) then gives
        // 10,5,79,39.
        if (dirtyRect[2] == 0)
        {
            dirtyRect[0] = x;
            dirtyRect[1]
                = y;
            dirtyRect[2] =
                x + w;
            dirtyRect[3] =
                y + h;
        } else {

            w += x;
            h += y;

            dirtyRect[0] = Math.min(x,
                                               dirtyRect[0]);
            dirtyRect[1] = Math.min(y,
                                               dirtyRect[1]);
            dirtyRect[2] = Math.max(w,
                                               dirtyRect[2]);
            dirtyRect[3] = Math.max(h,
                                               dirtyRect[3]);
        }
    }

    public void launchEffect(int target, int side
                                   , int type, int frameIdx)
    {
        // In gameMode 1 an attack only lowers the attacked side's bar, stopping at 0, with no
        // animation.
        if (levelCap == 1)
        {
            sliderValues[side] -= type;
            if (sliderValues[side] < 0)
            {
                sliderValues[side] = 0;
            }

            needsRedraw = true;

            return;
        }

        // The attacking seat's arrow animation is restarted by one frame step.
        playerSlots[target].nextFrame();
        //-- 攻击图标
        AnimatedImage effect = new AnimatedImage();

        // The attack icon carries its side in value 0, its damage in value 2 and its horizontal
        // step in value 1.
        effect.setImageFrames( itemImage, 4);

        effect.setInt(0, side);
        effect.setInt(2, type);
        boolean left2Right = target == 0;

        effect.setFrameValue(
            left2Right ? 0x20000 |
                               frameIdx : frameIdx);
        // Moves one eighth of the screen width per painted frame, for example 30 pixels on a
        // 240-pixel screen, to the right when the target is seat 0 and to the left otherwise.
        effect.setInt(1, getWidth2() / 8 *
                         (left2Right ? 1 : -1)); //步长
        // Starts just beside the seat, on the side it travels toward, and just above it.
        effect.setPosition( playerSlots[target].getX() +
                         (left2Right ? playerSlots[target].getWidth2() :
                          -effect.getWidth2()),
                         playerSlots[target].getY() -
                         effect.getHeight2());

        // A launch flash is queued first and holds the attack icon in data 0; paint adds the
        // attack icon to flyingEffects only when the flash reaches its middle frame.
        AnimatedImage flash = new AnimatedImage(effectImage);
        flash.setPosition( playerSlots[target].getX() +
                         (left2Right ? playerSlots[target].getWidth2() :
                          -flash.getWidth2()),
                         playerSlots[target].getY() -
                         flash.getHeight2());

        // Ten frames long; with (10 + 1) / 2 the attack is released at frame index 5.
        flash.setFrameSequence(new int[]
                             {
                             0, 0, 0, 0, 0, 0,
                             0, 0, 0, 0}
        );

        flash.setObject( 0, effect);

        flash.setInt(0, side);

        // The flash animates with a chance of about damage in 200, for example 20 in 200 for 20
        // damage, and never in low-memory mode.
        flash.clipEnabled = Math.abs(random.nextInt()) %
            200 < type && !lowMemory;

        flyingEffects.addElement(flash);
    }

    public void launchAttack(int target, int dummy, int value)
    {
        // Chooses the attack icon frame from the combo size: up to 6 gives 1, 7 to 10 gives 2 and
        // larger gives 3, so a combo of 8 uses frame 2.
        int type = 3;
        if (value <= 6)
        {
            type = 1;
        } else if (value <= 10)
        {
            type = 2;
        }

        launchEffect(target, dummy, value, type);
    }

    /**
     * Advances the game by one frame and gathers repaint areas. Overlay changes come first, then
     * queued actions, match reports, timers, settling and match resolution, in that order, because
     * each step depends on the settled state left by the steps before it.
     */
    public void updateState()
    {
        // A change in the number of popups rebuilds the soft keys and redraws everything.
        if (lastEventCount != getPopupCount())
        {
            lastEventCount = getPopupCount();
            this.refreshButtons();
            markDirty(0, 0, getWidth2(),
                         getHeight2());
        }

        // All steps below need a running round.
        if(!running)return;

        // The countdown bar is repainted only when the whole-second value changes.
        if (levelCap == 1)
        {
            if (lastTimerSecond - roundTimeLeft / 1000 != 0)
            {
                lastTimerSecond = roundTimeLeft /
                    1000;
                markDirty(timerBarRect[0],
                             timerBarRect[1], timerBarRect[2], timerBarRect[3]);
            }
        }

        if (selectors[0] != null)
        {
            markDirty(selectors[0].getX(),
                         selectors[0].getY(), selectors[0
                         ].getWidth2(), selectors[0].getHeight2(
            ));
        }

        // Seat effects or messages are redrawn every frame while any is showing, and once more
        // when the last one ends.
        boolean hasJunk = false;
        if(this.seatAvatars != null) {
           for (int i = 0; i < seatAvatars.length && !hasJunk; i++) {
            // mended: onGameStart's initSeats leaves every seat view null until the seats are painted, and this
            // threw before the first paint on every frame (ChessRoomGame's same loop skips a null seat)
            if (seatAvatars[i] != null && (seatAvatars[i].overlayId != -1 || seatAvatars[i].tipId != -1)) {
                hasJunk = true;
            }
        }
        }

        if (hadOverlay != hasJunk)
        {
            hadOverlay = hasJunk;
            markDirty(0, 0, getWidth2(),
                         getHeight2());
        } else if (hasJunk)
        {
            markDirty(0, 0, getWidth2(),
                         getHeight2());
        }

        if (hasDialog != AppController.getCurrentScreen().getPopupCount() > 0)
        {
            hasDialog = AppController.getCurrentScreen().getPopupCount() > 0;
            markDirty(0, 0, getWidth2(),
                         getHeight2());
        }

        // A change of popup redraws everything; a popup that stays open only redraws its own area.
        if (cachedFocus != getTopPopup())
        {
            cachedFocus = getTopPopup();
            markDirty(0, 0, getWidth2(),
                         getHeight2());
        } else if (getTopPopup() != null)
        {
            markDirty(getTopPopup().getX(),
                         getTopPopup().getY(), getTopPopup().getWidth2(),
                         getTopPopup().getHeight2());
        }

        if (hasEffects != (flyingEffects.size() > 0))
        {
            hasEffects = flyingEffects.size() > 0;
            markDirty(0, 0, getWidth2(),
                         getHeight2());
        } else if (flyingEffects.size() > 0) {

            markDirty(0, 0, getWidth2(),
                             getHeight2());
        }
        // While messages are queued only the bottom bar strip is redrawn, inset by the bar height
        // on each side.
        if (hasActiveSlot != (AppController.pendingMessages.size() > 0))
        {
            hasActiveSlot = AppController.pendingMessages.size() > 0;
            markDirty(0, 0, getWidth2(),
                         getHeight2());
        } else if (AppController.pendingMessages.size() > 0) {

            int off = getBarHeight();
            markDirty(off, getHeight2()-getBarHeight(), getWidth2()-2*off, getBarHeight());

        }
        if (AppController.toolbarMiddle.visible)
        {
            markDirty(AppController.toolbarMiddle.getX(), AppController.toolbarMiddle.getY(),
                         AppController.toolbarMiddle.getWidth2(), AppController.toolbarMiddle.getHeight2());
        }
        if (AppController.toolbarLeft.visible)
        {
            markDirty(AppController.toolbarLeft.getX(),
                         AppController.toolbarLeft.getY(),
                         AppController.toolbarLeft.getWidth2(),
                         AppController.toolbarLeft.getHeight2());
        }
        if (AppController.toolbarRight.visible)
        {
            markDirty(AppController.toolbarRight.getX(),
                         AppController.toolbarRight.getY(),
                         AppController.toolbarRight.getWidth2(),
                         AppController.toolbarRight.getHeight2());
        }

        if ((hintTimer > 0 || reshuffleTimer > 0) &&
            timerPanel != null)
        {
            markDirty(timerPanel.getX(),
                         timerPanel.getY(),
                         timerPanel.getWidth2(),
                         timerPanel.getHeight2());
        }

        // One queued action is run per frame, only on a still board with no swap to undo, so its
        // effect never interrupts an animation.
        if (running && boardSettled && board != null && pendingMessages.size() > 0 && !hasPendingSwap)
        {
            String command = (String)pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            runAction(Integer.parseInt(command));
        }

        // Any movement restarts the idle count, so a cascade of clears is reported as one combo
        // after it finishes.
        if (!boardSettled)
        {
            idleFrames = 0;
        }

        // Once the board has been still past the idle count and cells were cleared, the difference
        // is sent as the combo with the bonus counts, then sent as an attack at the opponent. For
        // example, 12 cleared against a last count of 3 sends 9, which launchAttack draws with
        // frame 2.
        if (board != null && lastMatchCount != matchCounts[0] && running && boardSettled && idleFrames++ > 2)
        {
            //通知对方本方消除数
            int combo = matchCounts[0] - lastMatchCount;
            onUseResult(scoreB, playerIds[0], combo, itemUseCounts);
            lastMatchCount = matchCounts[0];

            for (int i = 0; i < itemUseCounts.length; i++)
            {
                itemUseCounts[i] = 0;
            }

            lastAutoMatchTime = this.lastFrameMs;
            launchAttack(0, 1, combo);
            comboCount = 0;
        }
        else if (board != null && boardSettled && running && lastFrameMs - lastAutoMatchTime > autoMatchInterval)
        {
            onUseResult(scoreB,
                 playerIds[0], 0, itemUseCounts);
            lastAutoMatchTime = lastFrameMs;
        }

        // Timers need a previous frame time, which startGame sets, so the first frame does not use
        // the whole time since launch.
        if (running && roundTimeLeft > 0 && prevFrameMs != 0)
        {
            long rawDelta = lastFrameMs - prevFrameMs;
            // The round clock runs at double rate while speedBoostTimer is positive; the other two
            // timers always use real time.
            long gameDelta = this.speedBoostTimer > 0 ? rawDelta * 2 :
                rawDelta;

            this.roundTimeLeft = decayTimer(this.roundTimeLeft, gameDelta);

            this.hintTimer = decayTimer(this.hintTimer, rawDelta);

            this.reshuffleTimer = decayTimer(this.reshuffleTimer, rawDelta);

            // The round result is sent once when time runs out; the result screen itself waits for
            // the server's reply packet.
            if (roundTimeLeft <= 0 && !timeUpFired) {
                timeUpFired = true;
                sendRoundResult(scoreB, playerIds[0], (
                    byte[]) null);

                needsRedraw = true;
            }
        }

        // Tiles are moved and cleared one step inside isBoardSettled, so it runs every frame even
        // when its result is unchanged.
        boolean settled = this.isBoardSettled();

        if (settled != boardSettled)
        {
            boardSettled = settled;

            if (boardSettled)
            {
                checkMatchesPending = true;
            }
        }

        // Work below runs only on a still board: first undo a failed swap, otherwise run the one
        // match pass due since the board settled.
        if ((board != null) && boardSettled && running)
        {

            boolean didAction = false;

            if (hasPendingSwap)
            {
                //未形成有效交换,换回
                hasPendingSwap = false;
                swapTiles(savedSwap[0],
                     savedSwap[1], savedSwap[
                     2], savedSwap[3]);
                selectors[1].setObject( 0, (AnimatedImage) null);
            }

            else if (checkMatchesPending)
            {

                checkMatchesPending = false;
                didAction = findMatches(true);
            }

            // Refreshes the cursor so it points at the tile now in its cell, which may have
            // changed through clears or swaps.
            moveSelector(selectedPos[0], selectedPos[1]);

            // After a clear or action, if this frame found no new match, the board is reshuffled
            // when no valid swap remains.
            if (this.needsMatchCheck && !didAction)
            {
                this.needsMatchCheck = false;
                if (!findAnyMove())
                {
                    reshuffleBoard();
                }
            }
        }

        // Set by readRoundSetup from the packet thread of control, so the result screen opens
        // during a normal frame.
        if (resultPending)
        {
            resultPending = false;
            showResult();
        }

    }

    /**
     * Subtracts the frame time from a positive countdown and stops at 0, asking for a redraw at
     * that moment; for example 300 minus 450 gives 0. Zero or negative values are returned
     * unchanged.
     */
    public long decayTimer(long remaining, long delta)
    {
        if (remaining > 0)
        {
            remaining -= delta;
            if (remaining <= 0)
            {
                remaining = 0;
                needsRedraw = true;
            }
        }

        return remaining;
    }

    /**
     * Moves every tile one animation step and reports whether none is moving, matched or missing.
     * It scans from the bottom row upward so falling tiles are handled below before above, then
     * refills the top row.
     */
    public boolean isBoardSettled()
    {

        if ((board != null) && running)
        {

            // Clears made during this pass are detected by comparing against this count
            // afterwards.
            int beforeCount = matchCounts[0];
            boolean settled = true;

            for (int i = board.length - 1; i >= 0; i--)
            {
                for (int j = board[i].length - 1; j >= 0; j--)
                {
                    AnimatedImage v = board[i][j];
                    if (v != null)
                    {
                        // A matched tile goes one clearing step further, which may leave the cell
                        // empty.
                        processCell(i, j);
                        switch (v.getInt(1))
                        {
                        // A moving tile steps toward its target one axis at a time, x before y,
                        // and stops moving once it sits exactly on the target.
                        case -1:
                            markDirty(v.getX(), v.getY(), 29, 29);

                            int[] t = (int[]) v.getObject(0);

                            if (v.getX() > t[0])
                            {
                                settled = false;
                                v.setPosition( v.getX() - (29 / animSpeed),
                                                 v.getY());
                            } else if (v.getX() < t[0])
                            {
                                settled = false;
                                v.setPosition( v.getX() + (29 / animSpeed),
                                                 v.getY());
                            } else if (v.getY() > t[1])
                            {
                                settled = false;
                                v.setPosition( v.getX(), v.getY() -
                                                 (29 / animSpeed));
                            } else if (v.getY() < t[1])
                            {
                                settled = false;
                                v.setPosition( v.getX(), v.getY() +
                                                 (29 / animSpeed));
                            } else { //到槽位置
                                v.setInt(2, 0);
                                v.setInt(1, 0);
                            }

                            // Snaps to the target when closer than one step; with a step of 14 and
                            // 5 pixels left, it lands exactly instead of going past.
                            if ((Math.abs(v.getX() -
                                          t[0]) +
                                 Math.abs(v.getY() - t[1])) <
                                (29 / animSpeed)) {
                                v.setPosition( t[0],
                                                 t[1]);
                            }
                            markDirty(v.getX(), v.getY(), 29, 29);
                            break;
                        // A resting tile drops to the lowest empty cell below it, if any.
                        case 0:
                            fallTile(i,j);
                            break;
                        case 1:
                            settled = false;
                            break;
                        }
                    } else {
                        // An empty cell means a refill is still to come, so the board is not still
                        // yet.
                        settled = false;
                    }
                }
            }

            refillTopRow();

            // New clears during this pass play the clear sound and force a redraw.
            if (beforeCount < matchCounts[0])
            {
                if (running && !clearPlayed)
                {
                    AppController.logEvent("/clear.amr", 1);
                }
                needsRedraw = true;
            }

            return settled;

        }
        return false;
    }

    /**
     * Flags a tile as matched so processCell starts clearing it; null is ignored.
     */
    private void markMatched(AnimatedImage v)
    {
        if (v == null)
        {
            return;
        }

        v.setInt(1, 1);
    }

    /**
     * Runs one clearing step of a matched tile. It first plays the tile's own frames, then
     * switches it to the spawn image, and after that frame removes it, counting it and applying
     * any bonus it carries.
     */
    public void processCell(int i, int j)
    {

        if ( board[i][j] == null)
        {
            return;
        }

        if (board[i][j].getInt(1) == 1)
        {

            markDirty(board[i][j].getX(),
                board[i][j].getY(), 29, 29);

            if (board[i][j].getImage() != spawnTile.getImage())
            {

                // Until the tile's own frames are used up, it steps one frame per call.
                if (board[i][j].getFrameCursor() < board[i][j].getFrameSequence().length - 1) {
                    board[i][j].nextFrame();
                }

                else
                {
                    // The spawn frame follows the combo so far, held between 0 and the last frame;
                    // for example comboCount 3 shows frame 2, and 0 shows frame 0.
                    board[i][j].setImageFrames( spawnTile.getImage(),spawnTile.getFrameCount());
                    int ci = comboCount - 1;
                    if(ci < 0)ci = 0;
                    else if(ci >= spawnTile.getFrameCount())ci = spawnTile.getFrameCount()-1;
                    board[i][j].setFrameSequence(new int[]{ci});
                }

            }
            else
            {

                // The spawn sequence has one frame, so the tile is removed on the next call after
                // the switch.
                if (board[i][j].getFrameCursor() == board[i][j].getFrameSequence().length - 1) {
                    // Selectors still pointing at the removed tile are cleared so they never refer
                    // to a cell that is gone.
                    if (selectors[0].getObject(0) == board[i][j])
                    {
                        markDirty(selectors[0].getX(),
                            selectors[0].getY(),
                            selectors[0].getWidth2(), selectors[0].getHeight2());

                        selectors[0].setObject( 0,
                                           ( AnimatedImage) null);
                    }

                    if (selectors[1].getObject(0) == board[i][j])
                    {
                        markDirty(selectors[1].getX(),
                            selectors[1].getY(), selectors[1].getWidth2(), selectors[1].getHeight2());
                        selectors[1].setObject( 0, (AnimatedImage)
                                           null);
                    }

                    //格子携带的道具
                    int bonus = board[i][j].getInt(3) - 1;
                    // A bonus value of 1 or 2 queues action 0 or 1 for this side; higher values
                    // only show a notice here and are counted in itemUseCounts, which the next
                    // report sends to the opponent.
                    if (bonus >= 0)
                    {

                        if ((bonus == 0) || (bonus == 1))
                        {
                            pendingMessages.addElement(bonus +"");
                        }

                        else
                        {

                            AppController.showTip("［" + super.playerNames[0] +
                                "］" + "對" + "［" +
                                super.playerNames[1] + "］" + "使用了" +
                                itemNames[bonus]);
                        }
                        itemUseCounts[board[i][j].getInt(3) - 1]++;
                    }
                    // The empty cell, clear flag and count make the next settling pass drop tiles,
                    // refill and check moves.
                    board[i][j] = null;
                    needsMatchCheck = true;
                    boardSettled = false;
                    matchCounts[0]++;

                } else {
                    board[i][j].nextFrame();
                }
            }
        }

    }

    /**
     * Fills with a mode colour, then draws the background centred on the bottom edge and the
     * banner centred on the top edge (MIDP anchors 33 and 17) when both images are loaded.
     */
    public void drawBackground(Graphics g)
    {
        Image top = topBanner;
        Image middle = backgroundImage;

        if (levelCap == 1)
        {
            g.setColor(0x4f95);
        }
        else
        {
            g.setColor(0x2788FF);
        }

        g.fillRect(0, 0, width, height);

        if ((top != null) && (middle != null))
        {

            g.drawImage(
                middle,
                getWidth2() / 2, getHeight2(), 33);

            g.drawImage(top, getWidth2() / 2, 0, 17);
        }
    }

    /**
     * Draws the frame in layers: background, timer or bars, prices, tiles with badges, seats and
     * flying effects, selectors, timer overlays and finally the result panels. Drawing the flying
     * effects also moves them and applies their damage.
     */
    public void paintFill(Graphics g)
    {
        if (initializing)
        {
            return;
        }

        super.paintFill(g);

        drawBackground(g);

        // 绘制计时器
        if (board != null)
        {
            if (levelCap == 1)
            {
                g.setColor(0x95CB67);
                // Width is the share of time left; a 60-second round 15 seconds in gives 179 *
                // 45000 / 60000 = 134 pixels, and nothing is drawn once the share reaches zero.
                int w = (int) (timerBarRect[2] *
                    (this.roundDuration - (System.
                        currentTimeMillis() -
                        this.roundStartMs))
                    / this.roundDuration);

                if (w > 0)
                {
                    g.fillRect(timerBarRect[0],
                        timerBarRect[1], w, timerBarRect
                        [3]);
                }

            } else {
                g.setColor(0xff0000);

                // Seat 0's bar grows from the right edge and seat 1's from the left; a value of
                // 100 out of 200 gives 40 of 80 pixels, so seat 0's bar starts at 31 + 40 = 71.
                int w = barRects[0][2] *
                    sliderValues[0] /
                    maxSliderValue;
                g.fillRect(barRects[
                    0][0] + (barRects[0][2] - w),
                    barRects[0][1], w, barRects[0][
                    3]);
                w = barRects[1][2] *
                    sliderValues[1] /
                    maxSliderValue;

                g.fillRect(barRects[1][0],
                    barRects[1][1], w, barRects[1][
                    3]);
            }
        }

        int[][] slots = GameScreen2.itemSlotPositions;

        if (levelCap == 1)
        {
            slots = singleSlotPositions;
        }

        if ( (this.itemIds != null) && (slots != null))
        {
            for (int i = 0; (i < this.itemIds.length) && (i < slots.length); i++)
            {
                // Prices below 100 use 2 digits, below 1000 use 3 and larger ones 4.
                drawNumber(g, this.itemIds[i],
                    (itemIds[i] < 1000) ? ( (itemIds[i] < 100) ? 2 : 3) : 4,
                    slots[i][0], slots[i][1], 0, 1);
            }
        }

        if ( this.board != null)
        {
            for (int i = 0; i < this.board.length; i++)
            {
                for (int j = 0; j < this.board[i].length; j++)
                {
                    if (this.board[i][j] != null)
                    {
                        this.board[i][j].paint(g);
                        // Bonus values 3 and 4 show badge frames 0 and 1 in the tile's
                        // bottom-right corner.
                        if ( (this.board[i][j].getInt(3) > 0) && (comboBadge != null))
                        {
                            comboBadge.setFrameValue(this.board[i][j].getInt(3) -
                                3);
                            comboBadge.setPosition(this.board[i][j].getX() +
                                (this.board[i][j].getWidth2() -
                                 comboBadge.getWidth2()),
                                this.board[i][j].getY() +
                                (this.board[i][j].getHeight2() -
                                 comboBadge.getHeight2()));
                            comboBadge.paint(g);
                        }
                    }
                }
            }
        }

        if ( (this.playerSlots != null) && (seatAvatars != null))
        {

            for (int i = 0; i < this.playerSlots.length; i++)
            {
                if ( (this.seatAvatars[i] == null) || (this.playerSlots[i] == null))
                {
                    continue;
                }

                if (levelCap == 1)
                {

                    if (running && (this.seatAvatars[i] != null))
                    {
                        this.seatAvatars[i].setPosition(this.playerSlots[i].getX(), this.playerSlots[i].getY());
                        this.seatAvatars[i].paint(g);
                        // In gameMode 1 each seat shows the maximum minus the other seat's bar;
                        // with a maximum of 200 and the opponent at 150, it shows 050.
                        int score = maxSliderValue - sliderValues[i == 0 ? 1 : 0];
                        drawNumber(g, score, 3, barPositions[i][0], barPositions[i][1], 1, 1);
                    }
                }
                else
                {
                    this.playerSlots[i].paint(g);
                    // A seat's arrow plays through its frames once after each attack and then
                    // rests on the last frame.
                    if (this.playerSlots[i].getFrameSequence() != null) {
                        if (this.playerSlots[i].getFrameCursor() != this.playerSlots[i].getFrameSequence().length - 1) {
                            this.playerSlots[i].nextFrame();
                        }
                    }
                    if(playerLabels == null)
                        playerLabels = new AnimatedImage[playerCount];
                    if(playerLabels[i] == null)
                        this.playerLabels[i] = super.getRankBadge(super.extraIds[i]);
                    int spw;
                    int y;
                    if(this.playerLabels[i] != null)
                    {
                        spw = 2;
                        y = this.playerSlots[i].getY() - CardView.getSmallHeight() + ((CardView.getSmallHeight() - this.playerLabels[i].getHeight2()) / 2) + 4;
                        if(this.playerSlots[i].getX() > width / 2)
                        {
                            // Seats on the right half put their label against the right screen
                            // edge, 2 pixels in.
                            spw = width - this.playerLabels[i].getWidth2() - spw;
                        }
                        this.playerLabels[i].setPosition( spw, y);
                        this.playerLabels[i].paint(g);
                    }
                }
            }

            // Walks backward so removals do not skip entries, and icons added during the walk are
            // first drawn on the next frame.
            for (int i = this.flyingEffects.size() - 1; i >= 0; i--)
            {
                AnimatedImage e = (AnimatedImage) this.flyingEffects.elementAt(i);

                e.paint(g);

                int idx = e.getInt(0);
                boolean outBand = idx == 0;

                // Flash icons only animate; at the middle frame an effectImage flash releases its
                // carried attack icon, while a flashImage flash moves the hit seat back the 2
                // pixels it was pushed.
                if ( (e.getImage() == this.effectImage) || (e.getImage() == this.flashImage))//到槽爆炸效果
                {

                    if (e.getFrameCursor() < e.getFrameSequence().length - 1) {
                        e.nextFrame();
                    }
                    else
                    {
                        this.flyingEffects.removeElementAt(i);
                    }

                    if (e.getFrameCursor() == (e.getFrameSequence().length +
                        1) / 2)
                    {

                        if (e.getImage() == this.effectImage)
                        {
                            Object carried = e.getObject(0);
                            this.flyingEffects.addElement(carried);
                        }
                        else
                        {
                            if (outBand)
                            {
                                this.playerSlots[idx].setPosition(
                                    this.playerSlots[idx].getX() + 2,
                                    this.playerSlots[idx].getY());
                            }
                            else
                            {
                                this.playerSlots[idx].setPosition(
                                    this.playerSlots[idx].getX() - 2,
                                    this.playerSlots[idx].getY());
                            }

                        }

                    }

                    continue;

                }

                // Attack icons move by their step and hit once they pass the target seat's x;
                // multiplying both sides by the step makes the same comparison work in either
                // direction.
                int dx = e.getInt(1);

                e.setPosition( e.getX() + dx,
                    e.getY());

                int velocity = e.getInt(2);

                // The bar that loses the damage is chosen by travel direction: rightward hits seat
                // 1's bar, leftward seat 0's.
                int idx1 = dx > 0 ? 1 : 0;

                int remove = this.playerSlots[idx].getX();

                if (e.getX() * dx > remove * dx)
                {

                    this.flyingEffects.removeElementAt(i);

                    // The hit seat is pushed 2 pixels, and an impact flash at the seat undoes the
                    // push at its middle frame.
                    if (outBand)
                    {
                        this.playerSlots[idx].setPosition(this.playerSlots[idx].getX() - 2,
                            this.playerSlots[idx].getY());
                    }
                    else
                    {
                        this.playerSlots[idx].setPosition(this.playerSlots[idx].getX() + 2,
                            this.playerSlots[idx].getY());
                    }

                    this.sliderValues[idx1] -= velocity;

                    AnimatedImage fEffect = new AnimatedImage(this.flashImage);

                    fEffect.setPosition(this.playerSlots[idx].getX() +
                        (outBand ? this.playerSlots[idx].getWidth2() : -fEffect.getWidth2())
                        , this.playerSlots[idx].getY() - fEffect.getHeight2());

                    fEffect.setFrameSequence(new int[]
                              {
                              0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    );
                    fEffect.clipEnabled = Math.abs(this.random.nextInt()) %
                        200 < velocity && !this.lowMemory;

                    fEffect.setInt(0, idx);

                    this.flyingEffects.addElement(fEffect);
                }
            }
        }

        // Selectors show only on a still board with no undo pending; the selection marker wins
        // over the cursor, and only over a resting tile.
        if ( (this.selectors != null) && this.boardSettled && !this.hasPendingSwap)
        {

            for (int i = this.selectors.length - 1; i >= 0;
                 i--)
            {
                if (this.selectors[i] != null)
                {
                    AnimatedImage swap = (AnimatedImage) this.selectors[i].getObject(0);

                    if ( (swap != null) && (swap.getInt(1) == 0))
                    {
                        selectors[i].paint(g);
                        break;
                    }
                }

            }

            this.selectors[0].nextFrame();
        }

        // The board cover fills the 232-pixel play area with the frame image, then draws the
        // remaining whole seconds centred on the board.
        if (hintTimer > 0)
        {

            if ( (timerPanel) == null)
            {
                initTimerPanel();
            }
            UiUtil.tileImage(g, boardFrameImage,
                5, 2, 232, 232);

            timerText.setFrameValue( (int)
                              hintTimer / 1000);

            timerPanel.setPosition(
                121 - timerPanel.getWidth2() / 2,
                118 - timerPanel.getHeight2() / 2);

            timerPanel.paint(g);
        }

        if (reshuffleTimer > 0)
        {

            if ( (timerPanel) == null)
            {
                initTimerPanel();
            }

            // The countdown image is loaded on first use and dropped again once the countdown
            // ends.
            if (countdownIcon == null)
            {
                countdownIcon = loadImages(new int[]
                                                   {10})[0];
            }

            timerPanel.setPosition(
                121 - timerPanel.getWidth2() / 2,
                118 - timerPanel.getHeight2() / 2);

            if (countdownIcon != null)
            {
                g.drawImage(countdownIcon,
                    timerPanel.getX() + timerPanel.getWidth2() / 2, timerPanel.getY() + timerPanel.getHeight2() / 2
                    , 3);
            }

            timerText.
                setFrameValue( (int)
                    reshuffleTimer / 1000);

            timerPanel.paint(g);

        }
        else
        {

            countdownIcon = null;
        }

        // With both countdowns over, the panel is dropped and built again the next time one
        // starts.
        if (reshuffleTimer <= 0 && hintTimer <= 0)
        {
            timerPanel = null;
            timerText = null;
        }

        AnimatedImage[] expansionPanels = this.resultPanels;

        if ( expansionPanels != null)
        {

            UiUtil.fillColorRect(g, 0, 0, width, height
                                  - getBarHeight(), 0xB4000000);

            for (int i = 0; i < expansionPanels.length; i++)
            {
                if (expansionPanels[i] != null)
                {
                    expansionPanels[i].paint(g);
                }
            }
        }
    }

    /**
     * Builds the countdown panel and its six-frame digit child, placing the digit centred
     * horizontally 44 pixels down the panel.
     */
    private void initTimerPanel()
    {
        timerPanel = new AnimatedImage();
        timerText = new AnimatedImage();
        timerPanel.addChild( timerText);
        Image[] timerImages = loadImages(new int[]
                                    {25, 19});
        timerPanel.setImageFrames( timerImages[0], 1);
        timerText.setImageFrames( timerImages[1], 6);
        timerText.setPosition((timerPanel.getWidth2() - timerText.getWidth2()) / 2, 44);
    }

    /**
     * The inherited handler gets the key first; only keys it does not use reach the board.
     */
    public boolean handleKey(int keyCode, int state)
    {

        if (super.handleKey(keyCode, state))
        {
            return true;
        }

        return handleKeyInput(keyCode, state);
    }

    public boolean handleKeyInput(int keyCode, int state)
    {
        // A call with no key and no state does nothing.
        if (keyCode == 0 && state == 0)
        {
            return false;
        }

        if (selectors[0] != null)
        {
            markDirty(selectors[0].getX(),
                selectors[0].getY(),
                selectors[0].getWidth2(),
                selectors[0].getHeight2());

        }

        // Keys are ignored while tiles move or a failed swap waits to be undone.
        if (this.boardSettled && !this.hasPendingSwap)
        {

            // Digit keys 0, 1, 3 and 7 go to item purchase; other keys move the cursor or select.
            if ( (keyCode != '0') && (keyCode != '1') &&
                (keyCode != '3') && (keyCode != '7'))
            {
                if ( (this.board != null) && (this.selectors != null))
                {
                    // The fire key and key 5 both mean select; 2, 4, 6 and 8 give up, left, right
                    // and down, and a state passed in by the caller is used when none of these
                    // match.
                    if (AppController.canvas.getGameAction(keyCode) == ScreenCanvas.FIRE)
                    {
                        state = 8;
                    }
                    switch (keyCode)
                    {
                    case '2':
                        state = 1;
                        break;
                    case '4':
                        state = 2;
                        break;
                    case '5':
                        state = 8;
                        break;
                    case '6':
                        state = 5;
                        break;
                    case '8':
                        state = 6;
                        break;
                    }

                    if (state != 0)
                    {
                        switch (state)
                        {
                        // Movement wraps around: up from row 0 goes to the last row, and right
                        // from the last column goes to column 0.
                        case 1:
                            if (selectedPos[1] <= 0)
                            {
                                selectedPos[1] = this.board.length - 1;
                            }
                            else
                            {
                                selectedPos[1]--;
                            }
                            break;

                        case 2:
                            if (selectedPos[0] <= 0)
                            {
                                selectedPos[0] = this.board[selectedPos[1]].length - 1;
                            }
                            else
                            {
                                selectedPos[0]--;
                            }
                            break;

                        case 5:
                            if (selectedPos[0] >= this.board[selectedPos[1]].length - 1)
                            {
                                selectedPos[0] = 0;
                            }
                            else
                            {
                                selectedPos[0]++;
                            }
                            break;

                        case 6:
                            if (selectedPos[1] >= this.board.length - 1)
                            {
                                selectedPos[1] = 0;
                            }
                            else
                            {
                                selectedPos[1]++;
                            }
                            break;

                        case 8:
                            swapSelected();
                            break;
                        }

                        // Moving the cursor may also perform a swap when a selected neighbour is
                        // entered.
                        moveSelector(selectedPos[0], selectedPos[1]);

                        return true;
                    }
                }
            }
            else
            { //使用道具
                // Item keys are handled but the method still returns false.
                handleItemKey(keyCode);
            }

            return false;
        }

        return false;
    }

    /**
     * Applies an opponent report from packet 0x170102; reports about this side are ignored. Combos
     * are added to matchCounts[1] and, while running, each bonus use count is replayed.
     */
    public void applyRemoteResult(int total, int src, int combo, byte[] stat)
    {

        if (src != playerIds[0])
        {
            this.matchCounts[1] += combo;

            if (stat != null && this.running)
            {
                for (int i = 0; i < stat.length; i++)
                {
                    for (int j = 0; j < stat[i]; j++)
                    {

                        // For each use, indices 0 and 1 only show a notice, and 2 to 4 queue that
                        // action on this board, so the opponent's cleared bonus tiles take effect
                        // here.
                        switch (i)
                        {
                        case 0:
                        case 1:
                            AppController.showTip("［" + super.playerNames[1] +
                                "］" + "使用了" +
                                itemNames[i]);

                            break;
                        case 2:
                        case 3:
                        case 4:
                            pendingMessages.addElement(i+"");
                            break;
                        }
                    }
                }

                // A positive combo is drawn as an attack from the opponent's seat.
                if (combo > 0)
                {
                    launchAttack(1, 0, combo);
                }
            }
            this.needsRedraw = true;
        }
    }

    /**
     * 重置场景,建桌
     */
    private void startRound()
    {

        // Rebuilds the round from the data readStartInfo stored; initializing keeps update and
        // paint away until it is complete.
        this.initializing = true;
        this.hasPendingSwap = false;
        this.playerLabels = null;
        this.flyingEffects.removeAllElements();

        this.scoreA = this.initialScoreA;
        this.scoreB = this.initialScoreB;

        if (levelCap == 1)
        {

            this.roundDuration = this.roundSeconds * 1000;
            this.roundStartMs = System.currentTimeMillis();
        }
        else
        {
            // gameMode 2 has no countdown and keeps this fixed large duration.
            this.roundDuration = 72057594037927935L;
        }

        this.matchCounts = new int[2];
        this.lastMatchCount = 0;
        this.maxSliderValue = this.sliderMax;
        this.sliderValues = new int[]
            {maxSliderValue, maxSliderValue};
        this.pendingMessages.removeAllElements();

        onGameStart(playerIdList, playerNames, playerLevels, playerScores,
            playerFlags, playerMaxScores, playerRanks, playerSkills, initialScoreB,
            300, true);

        // The server background replaces the packed one only in gameMode 2 and when it has more
        // than 500 bytes.
        if ( (levelCap != 1) &&
            (backgroundBytes != null) && (backgroundBytes.length > 500))
        {
            backgroundImage = null;
            backgroundImage =
                Image.createImage(backgroundBytes, 0, backgroundBytes.length
                );
        }

        if (tileSheet == null)
        {
            tileSheet = loadImages(new int[]{5})[0];
        }

        int idx = 0;
        // Tiles start one board height plus one cell above their target (9 × 29 = 261 pixels) with
        // motion state -1, so the opening board falls into place.
        AnimatedImage[][] b = new AnimatedImage[8][8];

        if (this.boardTileCodes != null)
        {

            for (int i = 0; i < b.length; i++)
            {

                for (int j = 0; j < b[i].length; j++)
                {

                    // Cells past the end of the tile codes stay empty and are refilled from the
                    // top once play begins.
                    if (idx < this.boardTileCodes.length)
                    {
                        AnimatedImage tile = new AnimatedImage();
                        setTileType(tile, this.boardTileCodes[idx++]);
                        b[i][j] = tile;

                        long pos = cellPosition(j, i);
                        b[i][j].setPosition((int) (pos >> 32)
                                   + (29 - b[i][j].getWidth2()) / 2,
                                   (int) (pos
                                              & ~0L) +
                                   (29 - b[i][j].getHeight2()) / 2
                        );

                        //目标位置
                        b[i][j].setObject( 0,
                                       new int[]
                                           {b[i][j].getX(), b[i][j].getY()
                        });

                        //从棋盘上方落下
                        b[i][j].setPosition(b[i][j].getX(),
                                   b[i][j].getY() -
                                   (b.length + 1) * 29);

                        b[i][j].setInt(1, -1);
                    }
                }
            }
        }

        this.board = b;

        // Primes pendingSwap so a hint action works from the start.
        this.findAnyMove();
        moveSelector(3, 3);

        this.bonusPool = new Vector();

        // With bonusCount 2 the pool holds "3", "3", "4", "4".
        for (int i = 3; i <= 4; i++) {
            for (int j = 0; j < this.bonusCount; j++) {
                this.bonusPool.addElement("" + i);
            }
        }

        this.timeUpFired = false;
        this.refreshButtons();

        this.layoutPlayerSlots();

        this.initializing = false;
    }

    /**
     * Seat data changes move the seat icons, so they are laid out again after the inherited setup.
     */
    public void onSeatChange(int index, int userId, int level, String name,
                   int score, int flags, int maxScore, int rank, int skill)
    {

        super.onSeatChange(index, userId, level, name, score,
            flags, maxScore, rank, skill);

        layoutPlayerSlots();
    }

    /**
     * Builds a new Icon for every seat; empty seats (id 0) stay blank. In gameMode 1 a seat is
     * only positioned, while in other modes it gets a four-frame arrow and a PlayerInfo child that
     * draws the seat's info or a warning.
     */
    public void layoutPlayerSlots()
    {
        AnimatedImage[] infos = new AnimatedImage[avatarIds.length];

        for (int i = 0; i < this.avatarIds.length; i++)
        {
            infos[i] = new AnimatedImage();

            if (avatarIds[i] == 0) {
                continue;
            }

            if (levelCap == 1)
            {
                infos[i].setPosition(
                    iconPositions[i][0], iconPositions[i][1]);
            }
            else {
                infos[i].setImageFrames( this.arrowImage,
                                    4);
                // Even seats play frames 0,1,1,0 and odd seats 3,2,2,3; starting at the last index
                // leaves the arrow still until an attack advances it.
                if (i % 2 == 0)
                {
                    infos[i].setFrameSequence(new int[]{0, 1, 1, 0});
                } else {
                    infos[i].setFrameSequence(new int[]{3, 2, 2, 3});
                }
                infos[i].setFrameCursor(infos[i].getFrameSequence().length - 1);

                final int index = i;
                //生命值过低时显示警示动画,否则显示玩家信息
                CardView v = new CardView(avatarIds[i], -1,
                                     -1) {

                    public AnimatedImage icon;

                    public void paintContent(Graphics g)
                    {

                        if (GameScreen2.this.seatAvatars != null
                            && GameScreen2.this.seatAvatars[index] != null)
                        {
                            // At or below 30 percent of the maximum, for example 60 of 200, and
                            // with no seat message or effect, a warning icon with a random one of
                            // three frames is drawn in place of the player info.
                            if (GameScreen2.this.sliderValues[index] <= GameScreen2.this.maxSliderValue *
                                 30 / 100 &&
                                GameScreen2.this.seatAvatars[index].tipId == -1 &&
                                GameScreen2.this.seatAvatars[index].overlayId == -1)
                            {

                                if (GameScreen2.this.cursorImage == null)
                                {
                                    Image[] images = GameRoom.loadImages
                                        (
                                        new int[]
                                        {14});
                                    GameScreen2.this.cursorImage = images[0];
                                }
                                if (icon == null)
                                {
                                    icon = new AnimatedImage();
                                    icon.setImageFrames( GameScreen2.this.cursorImage, 3);
                                    icon.setFrameValue(Math.abs(GameScreen2.this.random.nextInt()) %
                                                       3);
                                }

                                icon.paintContent(g);
                                return;
                            }

                            // Highlight and animation are switched off before drawing the shared
                            // seat info inside this child.
                            CardView table =
                                GameScreen2.this.seatAvatars[index];
                            GameScreen2.this.seatAvatars[index].actionFrame
                                = -1;

                            table.speechFrame = -1;

                            GameScreen2.this.seatAvatars[index].paintContent(g);
                        }
                    }
                };

                v.setPosition( (infos[i].getWidth2() - CardView.getSmallWidth()) / 2,
                        -CardView.getIconHeight(false) + 2);
                infos[i].addChild( v);

                // Seat 0 sits 16 pixels from the left edge; other seats sit 16 pixels from the
                // right edge, allowing for the wider of the arrow and the info box.
                int x = 16;
                if (i != 0) {
                    x = width - x - Math.max(infos[i].getWidth2(), CardView.getSmallWidth());
                }
                infos[i].setPosition(x, buttonPositions[i][1]);
            }
        }

        this.playerSlots = infos;
        needsRedraw = true;
    }

    /**
     * 游戏开始
     */
    public void onPrepared()
    {

        // A failure to play the start sound does not stop the game from starting.
        try
        {

            AppController.logEvent("/go.wav", 1);
        }
        catch (Exception ex) {
        }

        this.comboCount = 0;
        this.hintTimer = 0;
        this.reshuffleTimer = 0;
        this.speedBoostTimer = 0;
        // The round clock starts from the duration startRound set for this mode.
        this.roundTimeLeft = roundDuration;
        running = true;
        this.refreshButtons();

        needsRedraw = true;
        this.animSpeed = 1;
        // Sets the previous frame time so the first countdown step only counts time since now.
        this.prevFrameMs = System.currentTimeMillis();
    }

    /**
     * 游戏结束,显示结果
     */
    public void showResult()
    {
        // Stops play and builds the two result panels; the running check makes sure this happens
        // only once per round. It asks the server for each player's avatar, which onAvatarReceived
        // places later.
        if (!running)
        {
            return;
        }
        running = false;

        this.dialogHeight = 250;
        this.barWidth = 95;
        rowHeight = 140;

        // Panels are centred vertically, but never closer than 2 pixels to the top.
        int by = (getHeight2() - dialogHeight) / 2;
        if (by < 2)
        {
            by = 2;
        }

        // With a winner, this side's panel gets image 23 when it won and image 13 when it lost;
        // the other panel gets the other image.
        if (winnerId > 0)
        {
            Image[] tempImages =
                loadImages
                (new int[]
                 {23, 13});

            this.resultPanels = new AnimatedImage[] {new AnimatedImage(), new AnimatedImage()};

            if (winnerId == playerIds[0])
            {
                this.resultPanels[0].setImageFrames( tempImages[0], 1);
                this.resultPanels[1].setImageFrames( tempImages[1], 1);
            }
            else
            {
                this.resultPanels[0].setImageFrames( tempImages[1], 1);
                this.resultPanels[1].setImageFrames( tempImages[0], 1);
            }

            dialogWidth = Math.max(resultPanels[0].getWidth2(),
                                   resultPanels[1].getWidth2());
            dialogContentHeight = Math.max(resultPanels[0].getHeight2(),
                                           resultPanels[1].getHeight2());

            resultPanels[0].setPosition(getWidth2() / 4
                                   - dialogWidth / 2, by);
            resultPanels[1].setPosition(getWidth2() * 3 / 4
                                   - dialogWidth / 2, by);

        } else
        {
            // With no winner both panels show the same image.
            Image[] temp = loadImages
                (new int[] {15}
            );

            resultPanels = new AnimatedImage[]
                {new AnimatedImage(), new AnimatedImage()};

            resultPanels[0].setImageFrames( temp[0],
                         1);
            resultPanels[1].setImageFrames( temp[0],
                         1);

            dialogWidth = resultPanels[0].getWidth2();
            dialogContentHeight = resultPanels[0].getHeight2();

            resultPanels[0].setPosition(getWidth2() / 4
                                   - dialogWidth / 2, by);
            resultPanels[1].setPosition(getWidth2() * 3 / 4
                                   - dialogWidth / 2, by);
        }

        //头像框
        Widget coverPanel = new Widget();
        // A single frame component and a single loading label are added to both panels.
        coverPanel.cornerRadius = 8;
        coverPanel.gradientColors = new int[]
            {16382463, 13035007};
        coverPanel.borderColors = new int[]
            {167904, 16777215, 16777215, 873871
        };
        coverPanel.setSize(barWidth, rowHeight);
        coverPanel.setPosition((dialogWidth - coverPanel.getWidth2()) / 2,
            dialogContentHeight + 2);
        this.resultPanels[0].addChild( coverPanel);
        this.resultPanels[1].addChild( coverPanel);

        loadingLabel = new RichTextLabel("讀取中");
        loadingLabel.setPosition((dialogWidth - loadingLabel.getWidth2()) / 2,
            dialogContentHeight + rowHeight / 2 - 10
        );

        resultPanels[0].addChild( loadingLabel);
        resultPanels[1].addChild( loadingLabel);

        RichTextLabel c1 = new RichTextLabel();
        c1.layout( super.playerNames[0], width / 2, false);
        RichTextLabel c2 = new RichTextLabel();
        c2.layout( super.playerNames[1], width / 2, false);
        c1.setTextColor( seatColors[0] == 0x0 ? 0xFFFFFF :
                            shared.getColor(seatColors[0]));

        c2.setTextColor( seatColors[1] == 0x0 ? 0xFFFFFF :
                            shared.getColor(seatColors[1]));
        c1.setPosition((dialogWidth - c1.getWidth2()) / 2,
              coverPanel.getY() + coverPanel.getHeight2() + 2);

        c2.setPosition((dialogWidth - c2.getWidth2()) / 2,
              coverPanel.getY() + coverPanel.getHeight2() + 2);

        resultPanels[0].addChild( c1);
        resultPanels[1].addChild( c2);

        // Avatar replies arrive as packet 0x1010A and are handled by onAvatarReceived.
        for (int i = 0; i < playerIds.length; i++)
        {
            PacketHandler.sendQuery(
                playerIds[i], 8, 3, 0);
        }

        if (winnerId == playerIds[0])
        {
            AppController.logEvent("win", 1);
        }
        else
        {
            AppController.logEvent("fail", 1);
        }

        this.refreshButtons();
        // The soft keys now show OK, which closeResult handles through handleDialog.
        resetAfterRound();
    }

    /**
     * 释放图像
     */
    public void releaseImages()
    {

        // Clearing backgroundImage makes the next loadResources call load everything again.
        boardFrameImage = null;
        tileSheet = null;
        countdownIcon = null;
        backgroundImage = null;
        topBanner = null;
    }

    /**
     * 关闭结果
     */
    public void closeResult()
    {

        // Does nothing unless the result screen is up; otherwise it drops the panels and images
        // and leaves the game.
        if (resultPanels == null) {
            return;
        }

        this.resultPanels = null;

        releaseImages();

        finishRound();
        this.board = null;
    }

    public void onUseResult(int gatewayId, int userId, int matchCount, byte[] counts)
    {
        // Packet layout: header, int scoreB, int user id, short clear count, then the bonus count
        // bytes; the opponent reads it back as packet 0x170102.
        PacketHandler.sendPacket(new ByteWriter().writeBytes(itemUseHeader).writeInt(gatewayId)
            .writeInt(userId).writeShort(matchCount).writeLengthPrefixed(
                counts).toByteArray());
    }

    public boolean handleMessage(int gatewayId, ByteReader reader)
    {

        // Routes round packets by id and hands every other id to the inherited handler.
        switch (gatewayId)
        {
        case 0x1010A:
            onAvatarReceived(gatewayId, reader);
            return true;
        case 0x170101:
            readStartInfo(gatewayId, reader);
            return true;
        case 0x170102:
            applyRemoteResult(reader.readInt(), reader.readInt(), reader.readUnsignedShort(), reader.readLengthPrefixedBytes());
            return true;
        case 0x170104:
            readRoundSetup(gatewayId, reader);
            return true;
        default:
            return super.handleMessage(gatewayId, reader);
        }
    }

    /**
     * Reads the end-of-round packet: per-player records from which only the id is kept, then the
     * winner, then three stat bytes per player. It sets resultPending so the next updateState
     * opens the result screen.
     */
    private void readRoundSetup(int gatewayId, ByteReader reader)
    {
        int count = reader.readByte();
        slotIds = new int[count];
        int[] ids = new int[count];

        for (int i = 0; i < count; i++)
        {
            int pid = reader.readInt();
            ids[i] = pid;
            // Ids not found in userIds, or outside the array, are not stored.
            int slot = UiUtil.indexOfInt(pid, playerIds);

            if (slot >= 0 && slot < slotIds.length)
            {
                slotIds[slot] = pid;
            }
            // The remaining fields of each record are read only to move past them.
            reader.readInt();
            reader.readInt();
            reader.readUnsignedShort();
            reader.readInt();
            reader.readInt();
            reader.skip(2);
            reader.readInt();
            reader.readInt();
            reader.readString();
        }

        reader.readInt();
        winnerCode = reader.readInt();
        reader.readString();
        opponentNameBuf = reader.readString();

        winnerId = winnerCode;
        if (winnerId > 0)
        {
            // The losing side's bar drops to 0 (seat 1 when this side won), and both drop to 0
            // when there is no winner.
            sliderValues[winnerId == playerIds[0] ? 1 : 0] = 0;
        } else {
            sliderValues[1] = 0;
            sliderValues[0] = 0;
        }

        opponentName = opponentNameBuf;
        resultPending = true;

        playerStatA = new byte[count];
        playerStatB = new byte[count];
        playerStatC = new byte[count];

        // A packet that ends early stops the loop, and stats not yet read stay 0.
        try
        {
            for (int i = 0; i < count; i++)
            {
                int slot = UiUtil.indexOfInt(ids[i], playerIds);
                byte statA = (byte) reader.readByte();
                byte statB = (byte) reader.readByte();
                byte statC = (byte) reader.readByte();
                if (slot < 0 || slot >= count)
                {
                    continue;
                }
                playerStatA[slot] = statA;
                playerStatB[slot] = statB;
                playerStatC[slot] = statC;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Adds one stat row per player after the inherited scoreboard: three columns in gameMode 2 and
     * two otherwise.
     */
    public ScoreScreen wrapPanel(ScoreScreen board)
    {
        super.wrapPanel(board);

        for (int i = 0; i < this.playerCount; i++)
        {

            Widget row;

            if (this.levelCap == 2)
            {
                row = buildStatRow3(board, playerStatA[i], playerStatB[i], playerStatC[i]);
            }
            else
            {
                row = buildStatRow2(board, playerStatA[i], playerStatB[i]);
            }

            board.addItem(board.buildRow(i, row));
        }

        return board;
    }

    private ImageFont getTitleLabel()
    {
        // The title image is loaded on the first call and cached for every later row.
        if(titleCache == null)
        {
            Image image =
                loadImages
                (new int[] {11 })[0];
            titleCache = new ImageFont(image, "血暗重提");
        }
        return titleCache;

    }

    private Widget buildStatRow3(ScoreScreen board, int now, int sum, int last)
    {
        // Each of the three cells gets a third of the content width.
        int piece = board.getListWidth() / 3;
        Widget row = new Widget();
        row.setSize(board.getListWidth(), height);
        row.addChild(buildScoreRow(board, getTitleLabel(), "血", now +
                                                                   "" , piece));
        row.addChild(buildScoreRow(board, getTitleLabel(), "暗", sum +
                                   "" , piece));
        row.addChild(buildScoreRow(board, getTitleLabel(), "重",
                                                                               last +
                                                                               "",
                                                                               piece));

        return RowLayout.arrange(row);
    }

    private Widget buildStatRow2(ScoreScreen board, int now, int sum)
    {
        // Each of the two cells gets half the content width.
        int piece = board.getListWidth() / 2;
        Widget row = new Widget();
        row.setSize(board.getListWidth(), height);
        row.addChild(buildScoreRow(board, getTitleLabel(), "提",
                                   now + "" , piece));
        row.addChild(buildScoreRow(board, getTitleLabel(), "重",
                                   sum + "",
                                          piece));

        return RowLayout.arrange(row);
    }

    /**
     * Reads the round start packet in a fixed order: scores, round length, two player records,
     * item limits and values, tile codes, bar maximum, bonus count, background bytes, and
     * optionally each player's skill byte. It then shows the screen and starts the round.
     */
    private void readStartInfo(int gatewayId, ByteReader reader)
    {
        initialScoreA = reader.readInt();
        initialScoreB = reader.readInt();
        roundSeconds = reader.readUnsignedShort();
        int players = 2;
        this.playerIdList = new int[players];
        this.playerNames = new String[players];
        this.playerLevels = new int[players];
        this.playerScores = new int[players];
        this.playerFlags = new int[players];
        this.playerMaxScores = new int[players];
        this.playerRanks = new int[players];
        this.playerSkills = new int[players];

        for (int i = 0; i < 2; i++)
        {
            this.playerIdList[i] = reader.readInt();
            this.playerNames[i] = reader.readString();
            this.playerLevels[i] = reader.readInt();
            this.playerScores[i] = reader.readUnsignedShort();
            this.playerFlags[i] = reader.readByte();
            this.playerMaxScores[i] = reader.readInt();
            this.playerRanks[i] = reader.readUnsignedShort();
        }

        // With no items both arrays keep their old values except itemLimits, which is set to null,
        // so buyItem applies no limit.
        short itemCount = reader.readShort();
        itemLimits = null;
        if (itemCount > 0)
        {
            itemLimits = new int[itemCount];
            itemValues = new int[itemCount];

            for (int i = 0; i < itemCount; i++)
            {
                itemLimits[i] = reader.readShort(); //上限
                itemValues[i] = reader.readShort(); //效果数值
            }
        }
        boardTileCodes = reader.readLengthPrefixedBytes();

        sliderMax = reader.readUnsignedShort();
        bonusCount = reader.readUnsignedShort();
        backgroundBytes = reader.readLengthPrefixedBytes();

        // Skill bytes may be missing; a failed read leaves that skill unchanged.
        for (int i = 0; i < players; i++)
        {
            try
            {
                playerSkills[i] = reader.readByte();
            } catch (Exception ex) {
            }
        }

        AppController.setScreen(this);
        startRound();
    }

    public void onAvatarReceived(int gatewayId, ByteReader reader)
    {
        // Places an avatar on the result panel of the matching player. Replies for unknown users,
        // or when no result screen is up, are ignored, and any read error is dropped.
        try
        {
            int slot = UiUtil.indexOfInt(reader.readInt(), playerIds);
            AnimatedImage[] panels = this.resultPanels;
            if (slot == -1 || panels == null)
            {
                return;
            }
            reader.skip(reader.readUnsignedShort());
            byte[] bytes = reader.readLengthPrefixedBytes();
            Image image = null;
            // More than 100 bytes are decoded as an image; shorter data uses a default picture
            // from comm.pak, and a failed decode leaves no avatar.
            if (bytes != null && bytes.length > 100)
            {
                try
                {
                    image = Image.createImage(bytes, 0, bytes.length);
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                image = UiUtil.createImages(new int[]{80}, "comm.pak")[0];
            }
            if (image != null)
            {
                bannerSprite = new AnimatedImage();
                bannerSprite.setImageFrames(image, 1);
                // Centres the avatar in the frame area below the panel image and replaces the
                // loading label on that panel.
                bannerSprite.setPosition((dialogWidth - bannerSprite.getWidth2() + 1) / 2,
                    dialogContentHeight + 2 + (rowHeight - bannerSprite.getHeight2()) / 2);
                panels[slot].addChild(bannerSprite);
                panels[slot].removeChild(loadingLabel);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Packet layout: header, int scoreB, int user id, then the item count bytes (null when time
     * runs out).
     */
    public void sendRoundResult(int gatewayId, int userId, byte[] itemCounts)
    {
        PacketHandler.sendPacket(
            new ByteWriter().writeBytes(roundResultHeader).writeInt(gatewayId).writeInt(userId).
            writeLengthPrefixed(itemCounts).toByteArray());
    }

    //type高3位为类型,低5位为颜色
    public void setTileType(AnimatedImage tile, int type)
    {
        // Splits a code into its top three bits and its low five bits; for example 0x43 gives 2
        // and 3. The low five bits end up in value 0, which findMatches compares.
        int tempId = type >> 5 & 0x7;
        int index = type & 0x1F;
        tile.setFrameValue(index - 1);
        tile.setInt(0, tempId);
        tile.setInt(0, index);
        // The tile sheet holds six equal rows, and the tile uses the row at the colour index,
        // split into two frames that alternate.
        tile.setImageRegion( tileSheet, 0, index *
                                        (tileSheet.getHeight() / 6), tileSheet.getWidth(),
                           (tileSheet.getHeight() / 6), 2);
        tile.setFrameSequence(new int[]
                                      {0, 1});
    }

    /**
     * 查找可消除的交换,结果存入pendingSwap
     * @return boolean
     */
    public boolean findAnyMove()
    {

        // Tries each swap with the left and upper neighbour, from the bottom-right, using
        // swapCells so nothing animates. Each trial swap is undone, but swapCells still clears
        // boardSettled.
        for (int i = board.length - 1; i >= 0; i--)
        {
            for (int j = board[i].length - 1; j >= 0; j--)
            {
                if (j > 0)
                {
                    // A swap that forms a triple is undone and recorded as the first cell then its
                    // neighbour.
                    swapCells(j, i, j - 1, i);

                    if (findMatches(false))
                    {
                        swapCells(j, i, j - 1, i);
                        pendingSwap[0] = j;
                        pendingSwap[1] = i;
                        pendingSwap[2] = j - 1;
                        pendingSwap[3] = i;
                        return true;
                    }
                    swapCells(j, i, j - 1, i);
                }

                if (i > 0)
                {
                    swapCells(j, i, j, i - 1);

                    if (findMatches(false))
                    {
                        swapCells(j, i, j, i - 1);

                        pendingSwap[0] = j;
                        pendingSwap[1] = i;
                        pendingSwap[2] = j;
                        pendingSwap[3] = i - 1;

                        return true;
                    }
                    swapCells(j, i, j, i - 1);
                }
            }
        }
        // No swap works: all entries are set to -1.
        pendingSwap[0] = pendingSwap[1] = pendingSwap[2] = pendingSwap[3] = -1;
        return false;
    }

    public void setTab(int theme)
    {
        // Re-selecting the loaded theme does nothing; an out-of-range theme falls back to 0.
        if ( (theme == tabIndex) && (this.topBanner != null))
        {
            return;
        }
        if ( (menuItems == null) || (theme > menuItems.length - 1))
        {
            theme = 0;
        }
        super.setTab(theme);
        topBanner = null;
        int[] startId;
        if ( levelCap == 1 )
        {
            startId = new int[]
                {17};
        }
        else
        {
            startId = new int[]
                {16};
        }
        // The banner image differs by mode and is reloaded for every theme change.
        topBanner = loadImages(startId)[0];
        needsRedraw = true;
    }

    /**
     * 交换两格并设置各自的移动目标
     * @param x1 int
     * @param y1 int
     * @param x2 int
     * @param y2 int
     */
    public void swapTiles(int x1, int y1, int x2, int y2)
    {
        // Each tile gets the other cell's centred position as its target and motion state -1, then
        // the array cells are exchanged, so the board holds the final layout while the icons still
        // slide toward it. An empty cell is skipped.
        if (board[y1][x1] != null)
        {
            long pos = cellPosition(x2, y2);
            board[y1][x1].setObject( 0,
                new int[]
                {
                (int) (pos >> 32)
                + (29 -
                   board[y1][x1].getWidth2()) / 2
                ,
                (int) (pos & ~
                    0L) +
                (29 - board[y1][x1].getHeight2()) / 2
                });

            board[y1][x1].setInt(1, -1);
        }

        if (board[y2][x2] != null)
        {
            long pos = cellPosition(x1, y1);
            board[y2][x2].setObject( 0,
                                             new int[]
                                                 {
                                             (int) (pos >>
                                             32) + (29 -
                                                                         board[y2][x2].
                                                                         getWidth2()) / 2,
                                             (int) (pos & ~0L) +
                                             (29 - board[y2][x2].getHeight2()) / 2
            });

            board[y2][x2].setInt(1, -1);
        }

        swapCells(x1, y1, x2, y2);
    }

    private void swapCells(int j, int i, int n, int m)
    {
        // Exchanges two cells given as column, row, column, row without changing any tile's
        // target; clearing boardSettled makes the next frame check the board again.
        AnimatedImage a = board[i][j];
        board[i][j] = board[m][n];
        board[m][n] = a;
        boardSettled = false;
    }

    /**
     * 重新生成棋盘,直到无初始消除且存在可消除的交换
     */
    public void reshuffleBoard()
    {
        // Refills every cell in place with random colours, snapping each tile to its cell. It
        // rejects any colour that would start a triple with the two tiles to the left or above,
        // and repeats the whole board until findAnyMove finds a valid swap.
        AppController.logEvent("reset", 1);
        this.boardSettled = true;

        do
        {

            if (board == null)
            {
                board = new AnimatedImage[8][8];
            }

            for (int i = 0; i < board.length; i++)
            {
                for (int j = 0; j < board[i].length; j++)
                {
                    if (board[i][j] == null)
                    {
                        AnimatedImage v = new AnimatedImage();
                        board[i][j] = v;
                    }
                    // Tiles are placed exactly on their cells, with no fall animation.
                    long pos = cellPosition(j, i);
                    board[i][j].setPosition(
                        (int)(pos >>
                            32) +
                        (29 - board[i][j].getWidth2()) / 2,
                        (int)(pos &
                              ~0L) +
                        (29 - board[i][j].getHeight2()) / 2
                    );

                    boolean hm, vm;
                    do {

                        int index = Math.abs(random.nextInt()) % 6; //6色
                        setTileType(this.board[i][j], index);
                        // Left and upper neighbours were already coloured in this pass, so a fresh
                        // tile is only compared with finished tiles.
                        hm = j >= 2 && index == board[i][j - 1].getInt(0) &&
                            index == board[i][j - 2].getInt(0);
                        vm = i >= 2 && index == board[i - 1][j].getInt(0) &&
                            index == board[i - 2][j].getInt(0);

                    } while (hm || vm);
                }
            }

        } while (!findAnyMove());

        // Cleared so the next frame runs a full settling pass over the new board.
        this.boardSettled = false;

    }

    public void fallTile(int i,int j)
    {
        AnimatedImage tile = board[i][j];

        // Finds the lowest empty cell directly below in the same column and sends the tile there
        // with an animated swap; a tile resting on another tile or on the bottom row stays put.
        int nexti = i;

        while ((nexti + 1 <= board.length -1) && (board[nexti+1][j]==null))
        {
            nexti++;
        }

        if (nexti != i)
        {
            swapTiles(j, i, j, nexti);
            tile.setInt(2, 2);
        }

    }

    public void refillTopRow()
    {

        // For each column, keeps adding tiles above row 0 until row 0 holds one. Each new tile is
        // placed a further 29 pixels higher, so a column missing three cells gets tiles starting
        // 29, 58 and 87 pixels up; the first falls to row 2 and the last stays in row 0.
        for (int i = 0; i < board[0].length; i++)
        {
            int fillRow = 0;

            while (board[0][i] == null)
            {

                fillRow++;
                AnimatedImage v = new AnimatedImage();
                setTileType(v, Math.abs(random.nextInt()) % 6);

                long pos = cellPosition(i, 0);
                int x = (int) (pos >> 32) + (29 - v.getWidth2()) / 2;

                int y = (int) (pos & ~0L) + (29 - v.getHeight2()) / 2;

                v.setPosition(x, y - 29 * fillRow);
                v.setObject( 0, new int[]
                               {x, y});

                v.setInt(1, -1);

                //10%几率携带道具
                if (Math.abs(random.nextInt()) % 100 < 10)
                {
                    v.setInt(3, pickBonusType());
                }
                board[0][i] = v;

                boardSettled = false;
                fallTile(0, i);
                animSpeed = 1;
            }
        }
    }

    public int pickBonusType()
    {

        // Takes a random entry out of the pool and returns it as a number, or 0 when the pool is
        // empty.
        int size = this.bonusPool.size();

        if (size > 0)
        {
            int index = Math.abs(random.nextInt()) % size;
            int id = Integer.parseInt( (String) this.bonusPool.elementAt(index));
            bonusPool.removeElementAt(index);
            return id;
        } else {
            return 0;
        }
    }

    /**
     * 查找三连;forReal为false时只判断是否存在
     *
     * @param forReal boolean
     * @return boolean
     */
    public boolean findMatches(boolean forReal)
    {
        // Finds triples by checking, for each tile, the two tiles to its left and the two above,
        // scanning from the bottom-right. With forReal false it returns true at the first triple;
        // otherwise it marks every tile in every triple.
        boolean matched = false;

        if (board != null)
        {
            for (int i = board.length - 1; i >= 0; i--)
            {
                for (int j = board[i].length - 1; j >= 0; j--)
                {

                    if ( (board[i][j] == null))
                    {
                        continue;
                    }
                    int type = this.board[i][j].getInt(0);

                    // A triple counts toward comboCount only when none of its tiles was already
                    // marked, so a row of four counts once: the triple ending at its right end is
                    // new, and the overlapping triple one step left contains a marked tile.
                    if ( (j >= 2) && (board[i][j - 1] != null) &&
                        (board[i][j - 2] != null) &&
                        type == this.board[i][j - 1].getInt(0) &&
                        type == this.board[i][j - 2].getInt(0))
                    {

                        if (!forReal)
                        {
                            return true;
                        }
                        if (board[i][j]
                            != null && board[
                            i][j].getInt(1) !=
                            1 && board[i][j - 1].getInt(1) != 1 && board[i][j - 2].getInt(1) != 1) {
                            comboCount++;
                        }
                        markMatched(board[i][j]);
                        markMatched(this.
                            board[i][j - 1]);
                        markMatched(this.board[i][j - 2]);
                        matched = true;
                    }

                    // The vertical check uses the same rules as the horizontal one.
                    if ( (i >= 2) && (this.board[i - 1][j] != null) &&
                        (this.board[i - 2][j] != null) &&
                        (type == this.board[i - 1][j].getInt(0)) &&
                        (type == this.board[i - 2][j].getInt(0)))
                    {
                        if (!forReal)
                        {
                            return true;
                        }

                        if (this.board[i][j] != null && this.board[i][j].getInt(1) != 1&&
                            this.board[i - 1][j].getInt(1) != 1 &&
                            this.board[i - 2][j].getInt(1) != 1 ) {

                            comboCount++;
                        }
                        markMatched(this.board[i][j]);
                        markMatched(this.board[i - 1][j]);
                        markMatched(this.board[i - 2][j]);
                        matched = true;
                    }

                }
            }

        }

        return matched;
    }

    public void refreshButtons()
    {
        // The soft keys depend on state: OK while results show, the game buttons while the round
        // runs or the result is due and no popup is open, and the default style while an action
        // menu is open.
        if (resultPanels != null)
        {
            if(okCommand == null)okCommand = new TextButton(null, "確定");
            setButtons(okCommand, null);
            setBarColor(defaultBarColor);
            setButtonSize(buttonWidth, barHeight);
        }
        else if ((getPopupCount() == 0) && (this.running || this.resultPending)) {
            setBarColor(-1);
            setButtons(menuButton, this.selectButton);
            setButtonSize(menuX, menuY);

        } else if (getTopPopup() instanceof PopupMenu) {
            setBarColor(defaultBarColor);
            setButtonSize(buttonWidth, barHeight);
        }
    }

    public final void sendServerMsg(int itemId, int price, int amount, int userId) {

           // Items 615 and 616 use index 0 and 1 of the round limits; when a limit is used up an
           // alert is shown and nothing is bought. The limit is lowered before the purchase goes
           // ahead.
           int[] w = itemLimits;

           if (w != null)
           {
               int idx = -1;

               if (itemId == 615) {
                   idx = 0;
               }
               if (itemId == 616) {
                   idx = 1;
               }

               if ( idx >= 0 && idx < w.length)
               {
                   if (w[idx] <= 0)
                   {
                       DialogPanel.showMessage("很遺憾,該道具在本局遊戲中已達到使用上限,不可繼續購買!");
                       return;
                   }

                   w[idx]--;
               }

           }

           super.sendServerMsg( itemId, price, amount, userId);
       }

    /**
     * 道具使用通知
     * @param itemId int
     * @param quantity int
     * @param playerId int
     * @return boolean
     */
    public boolean onItemUsed(int itemId, int quantity, int playerId)
    {

        // Items the inherited handler does not use are mapped to action numbers: 601 to 0, 602 to
        // 1, 615 to 5, 616 to 6, and other ids to id minus one.
        if (super.onItemUsed(itemId, quantity, playerId))
        {
            return true;
        }

        int meta;

        if (itemId == 601) {
            meta = 0;
        }
        else if (itemId == 602) {
            meta = 1;
        }

        else if (itemId == 615) {
            meta = 5;
        } else if (itemId == 616) {
            meta = 6;
        }

        else {
            meta = itemId - 1;
        }

        if ( (meta >= 0) && (meta < itemNames.length))
        {
            // An opponent's use only shows a notice, except that 6 sends an attack at seat 0 and 5
            // raises the opponent's bar.
            if (playerId != playerIds[0]) {

                if (meta == 6) {

                    applyAttack(0, 1);

                    AppController.openTypedPage(7,
                        "［" + super.playerNames[0] + "］" + "對" +
                        "［" + super.playerNames[1] + "］" + "使用了" +
                        itemNames[meta]);

                } else {
                    if (meta == 5)
                    {
                        addSliderValue(1);
                    }
                    AppController.openTypedPage(7, "［" + super.playerNames[1] + "］" + "使用了" + itemNames[meta]);
                }
                return true;
            }
            // This side's own use is queued and applied by runAction on a still board, and the
            // method returns false.
            pendingMessages.addElement(meta+"");
        }

        return false;
    }

    public boolean dispatchCommand(Object source, Widget item)
    {
        // Soft keys are refreshed before anything else so they match the popup state after any
        // dialog action.
        refreshButtons();

        if (super.dispatchCommand(source, item))
        {
            markDirty(0, 0, getWidth2(), getHeight2());

            return true;
        }

        // OK on the result screen closes it and leaves the game.
        if (source == okCommand)
        {
            this.okCommand = null;
            closeResult();
            return true;
        }
        // Outside a round (GameRoom.busy is set when it starts), every other source is treated as handled.
        if (!GameRoom.busy)
        {
            return true;
        }
        // The menu key opens the game menu unless it is locked, switching to the default soft-key
        // style while the menu is open.
        if (source == menuButton)
        {
            if (this.spectator)
            {
                return true;
            }

            setBarColor(defaultBarColor);
            setButtonSize(buttonWidth, barHeight);

            RichTextLabel[] menuItems =
                new RichTextLabel[]
                {this.changeSeatButton,
                this.
                chatButton,
                this.exitButton,
                this.settingsButton};

            // The theme item is disabled when there are no themes; settings and quit are put at
            // the top.
            PopupMenu menu = new PopupMenu(menuItems, this);
            menu.setItemSelected( this.chatButton,
                                !isChatBanned());
            menu.setItemSelected( changeSeatButton,
                                !GameRoom.specialMode);
            menu.addItem( super.menuButton, 0);
            addItemMenu(menu);
            menu.addItem(giftButton, 0);

            menu.setButtonLabel((AnimatedImage) null, this.menuTitle);
            super.showPopup(menu, 0);
            return true;
        }
        else if (source == selectButton)
        {
            // The right soft key works like the fire key on the board.
            swapSelected();
            return true;
        }
        else
        {
            return false;
        }
    }

    public void onShow()
    {

        // Marks the app as suspended while this screen is shown and redraws everything.
        super.onShow();
        ((AppController) AppController.getCurrentScreen()).paused = true;
        markDirty(0, 0, getWidth2(), getHeight2());

    }

    public void onHide()
    {
        // Lifts the suspended flag when the screen is hidden.
        super.onHide();
        markDirty(0, 0, getWidth2(), getHeight2());
        ((AppController) AppController.getCurrentScreen()).paused = false;
    }

    public void removePopup(Widget popup)
    {
        // After a popup closes the soft keys are rebuilt and everything is redrawn.
        super.removePopup( popup);

        refreshButtons();
        markDirty(0, 0, getWidth2(), getHeight2());
    }

}
