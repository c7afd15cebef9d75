/*
 * Runs one two-seat round of a tile-pairing game on an 8x8 grid. Two tiles of the same type are
 * cleared when findPath joins them with at most three straight segments through empty cells, and
 * those segments may pass one cell outside the grid. A start message fills the item tables and
 * board, openSettingDialog builds the round, and onPrepared sets playing. After that, tick runs
 * updateState and repaints only the region gathered by markDirty. Keys move a cursor, clearDialogs
 * pairs the cursor with the marked cell, sendState reports progress to the server, and levelCap
 * picks one of three gauge rules.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The per-frame work (tick, updateState, paintScreen) shares its state with the key and message
 * handlers through these fields. Only clearDialogs and refreshSeat are synchronized.
 */
public class ChessRoomGame extends GameRoom {
   /**
    * paintBackground draws this centred at the top. selectBackground sets it to null before each
    * load, so the previous image is no longer referenced while the next one loads.
    */
   private Image backgroundImage;

   private Image barImage;

   private Image backdropImage;

   private Image centerIcon;

   /**
    * Holds two frames: drawBubble uses frame 0 for vertical path pieces and frame 1 for horizontal
    * ones.
    */
   private AnimatedImage lineSprite;

   /**
    * True from onPrepared until showResult. It gates the cursor drawing, key handling, timers and
    * the state messages.
    */
   private boolean playing;

   private Image tileImage;

   private AnimatedImage menuButton;

   /**
    * Tile sprites indexed [row][col], 8x8, built by rebuildBoard. A null cell is empty and lets
    * paths through. The board is dropped when the result dialog closes.
    */
   private AnimatedImage[][] board;

   /**
    * Index 0 is the blinking cursor and index 1 the fixed marker over the selected cell. A
    * non-null array also tells onBeforePaint that setup has already run.
    */
   private AnimatedImage[] cursorSprites;

   /**
    * Ten-frame digit strips that drawNumber picks by index. Easy mode loads two strips and the
    * other modes load one.
    */
   private AnimatedImage[] countSprites;

   private AnimatedImage pathSprite;

   /**
    * Indexes 0 and 1 hold the cursor's column and row. Indexes 2 and 3 hold the column and row of
    * the marked cell that clearDialogs tries to pair with the cursor.
    */
   private int[] cursorPos = new int[4];

   /**
    * Segments of the first solvable pair that hasSolution found. refreshSeat item 0 shows them as
    * a hint.
    */
   private byte[][] hintPath;

   /**
    * {col1, row1, col2, row2} of that pair. hasSolution checks it again before scanning the whole
    * board.
    */
   private int[] hintPos;

   /**
    * Counts occupied cells rather than pairs: rebuildBoard adds one per non-zero cell, and every
    * match later takes 2 from remaining[0].
    */
   private int pairCount;

   /**
    * Tile kinds 1 to 6 of cleared tiles, stored as strings. updateState takes one per pass and
    * sends it as the action of a state message.
    */
   private Vector pendingMatches;

   /**
    * Owned item counts shown in the counter slots. The order follows the number keys in
    * sendRoomRequest.
    */
   private int[] itemCounts;

   /**
    * Uses left this round for item ids 618, 619 and 621 at indexes 0, 1 and 2. useItem decrements
    * them, and readGameStart fills them from the start message.
    */
   private int[] itemLimits;

   /**
    * Milliseconds left on the cover effect. While it is positive, paintScreen hides the board area
    * under the backdrop and shows the seconds.
    */
   private long introTimer;

   /**
    * Milliseconds left on the lock effect. While it is positive, clearDialogs returns at once, so
    * nothing can be selected or matched.
    */
   private long fixedTimer;

   private AnimatedImage hitMarker;

   private AnimatedImage timerDigits;

   private AnimatedImage timerPanel;

   public String statusMessage;

   /**
    * Winning user id from the game-over message. A value of 0 or less means no single winner.
    */
   private int winnerId;

   /**
    * Index 0 is the local tile count and index 1 the last count the opponent reported. Both start
    * equal in rebuildBoard.
    */
   private int[] remaining;

   /**
    * Bonus points gathered since the last sendState. They are sent and then reset to 0.
    */
   private int pendingScore;

   /**
    * Type of the tile in the latest match, sent along with the score.
    */
   private int lastCellValue;

   private byte[] initialCells;

   private AnimatedImage[] playerSprites;

   private Image sheetImage;

   private Image sparkImage;

   private Image bubbleImage;

   private Image altBubbleImage;

   private Random random = new Random();

   private boolean muted;

   /**
    * Only the length (8) is read here: onItemUsed ignores item numbers outside 0 to 7.
    */
   private static final String[] itemNames = {
           "提示", "重列", "蒙眼術", "", "冰凍術", "小血瓶", "暗器", "加速"
   };

   private int menuWidth;

   private int menuHeight;

   private AnimatedImage menuIcon;

   /**
    * Set when the two bubble images could not be loaded. It also keeps bubble.suppressed false.
    */
   private boolean lowMemory;

   /**
    * Path segments currently on screen, whether for a match or a hint. While it is non-null, no
    * new match can start and number-key items are refused.
    */
   private byte[][] activePath;

   /**
    * Updates left before the path disappears: 2 for a match and 8 for a hint. When it reaches 0
    * during a match, the two tiles are removed.
    */
   private int animTicks;

   /**
    * Together with fromRow, toCol and toRow, these hold the grid cells of the pair being removed.
    * They stay valid until the removal in updateState.
    */
   private int fromCol;

   private int fromRow;

   private int toCol;

   private int toRow;

   /**
    * True while a matched pair animates. The match is completed only when animTicks reaches 0 with
    * this still set.
    */
   private boolean moving;

   /**
    * True when a non-empty cell is marked at cursorPos[2], cursorPos[3].
    */
   private boolean selecting;

   /**
    * Number of upcoming matches whose bonus is doubled. refreshSeat item 7 sets it from
    * bonusValues[2].
    */
   public int hintCount;

   /**
    * Set after the board changes. The next updateState clears it and reshuffles when hasSolution
    * finds no pair. While set, it holds back queued actions and number-key items.
    */
   private boolean skipUpdate;

   private AnimatedImage[] nameSprites;

   /**
    * Start of the current time window. It is reset after every match, and timeLimit is measured
    * from it.
    */
   private long turnStart;

   /**
    * Key-repeat buffer read by updateState. A held key is skipped on its first pass (keyHeld only
    * becomes true), then fed to handleKey2 on every later pass.
    */
   private int heldKey;

   private int heldKeyArg;

   private int pendingKey;

   private int pendingKeyArg;

   private boolean keyHeld;

   /**
    * Per-limit values from the start message. Index 0 is the heal amount in restoreGauge, index 1
    * the damage in applyGaugeDamage, and index 2 the hint count in refreshSeat.
    */
   private int[] bonusValues;

   /**
    * Starts at 200 and is replaced by itemGauges[0] each round. In easy mode, or when that value
    * is not positive, rebuildBoard derives it from the tiles instead.
    */
   private int maxGauge = 200;

   /**
    * Index 0 is the local seat and index 1 the opponent. Java runs field initializers in
    * declaration order, so maxGauge is already 200 here.
    */
   private int[] gauges = {
           maxGauge, maxGauge
   };

   private Image extraImage;

   /**
    * Per-seat result bytes read at game over. They are indexed by seat, and buildScoreScreen turns
    * them into the score rows.
    */
   private byte[] bloodStats;

   private byte[] darkStats;

   private byte[] weightStats;

   private ImageFont bloodFont;

   /**
    * This and the parallel item arrays below have one entry per item, read by readGameStart and
    * passed to buildBoard.
    */
   private int[] itemIds;

   public String[] itemLabels;

   public int[] itemPrices;

   public int[] itemSizes;

   public int[] itemKinds;

   public int[] itemGroups;

   public int[] itemLevels;

   public int[] itemGauges;

   public int roundId;

   public int maxTurns;

   /**
    * Turn time in milliseconds. The message carries seconds, so a value of 30 becomes 30000.
    */
   public int timeLimit;

   /**
    * Raw cell bytes in row-major order for the 8x8 grid. A 0 byte is an empty cell, and setInfo
    * decodes the others.
    */
   public byte[] initialBoard;

   public int[] itemExtras;

   /**
    * Title given to the in-game popup menu.
    */
   private String hideMenuHint = "hide munu bar";

   /**
    * Item numbers (as strings) waiting to take effect. updateState runs one per pass, only when no
    * path is showing and skipUpdate is clear.
    */
   private Vector queuedActions = new Vector();

   /**
    * The two result panels, one per seat. While non-null, the board is dimmed, the opponent
    * drawing is skipped and the confirm soft key is shown.
    */
   public AnimatedImage[] dialogButtons;

   public RichTextLabel loadingLabel;

   /**
    * Set by the game-over message. The next updateState calls showResult, so the result UI is
    * built on the update path rather than in the message handler.
    */
   private boolean layoutPending;

   /**
    * Default result dialog sizes. showResult replaces them with 250, 95 and 140 before laying out.
    */
   public int dialogHeight = 180;

   public int boxWidth = 65;

   public int boxHeight = 100;

   /**
    * Width and height of the larger result title image. The boxes, labels and avatars inside each
    * panel are laid out against these.
    */
   public int panelWidth;

   public int panelHeight;

   private long nowTime;

   private long prevTime;

   /**
    * A state message is sent again once nowTime has run more than moveDelay milliseconds past
    * lastMoveTime. Own sends and opponent moves both reset lastMoveTime.
    */
   private long lastMoveTime;

   private long moveDelay = 5347L;

   /**
    * Dirty region as {left, top, right, bottom}. A right edge of 0 means nothing is dirty yet.
    */
   private int[] dirtyRect = new int[4];

   private boolean needsRepaint;

   /**
    * True from openSettingDialog until onPrepared. While set, paintScreen draws nothing and tick
    * skips updateState and the repaint.
    */
   private boolean suspended;

   public Vector effectSprites = new Vector();

   private int[] spare = new int[2];

   /**
    * Local tile count carried by the last state message. A change in remaining[0] triggers the
    * next send.
    */
   private int lastPairCount;

   /**
    * Keeps the timeout message to a single send per round.
    */
   private boolean timedOut;

   /**
    * This field and the flags below remember what updateState saw last. When the observed value
    * changes, the whole screen is marked dirty once.
    */
   private Widget focusedComponent;

   private boolean pendingVisible;

   private boolean effectsVisible;

   private boolean dialogOpen;

   private boolean selectionChanged;

   /**
    * Current 500 ms slot number. When levelCap is 1, each new slot repaints the time-bar area.
    */
   private long blinkSlot;

   private int lastConnectionCount;

   /**
    * Set when the local board empties outside easy mode. The next idle update refills it from
    * initialCells and shuffles.
    */
   public boolean outOfMoves;

   /**
    * {dx, dy} steps in the order up, down, left, right, walked by findTurnPath.
    */
   private int[][] directions = {
           {
                   0, -1
           }, {
                   0, 1
           }, {
                   -1, 0
           }, {
                   1, 0
           }
   };

   public TextButton confirmButton;

   /**
    * Frame loop for the path animation, which centerSprite copies onto matched tiles.
    */
   private static final int[] frameIndices = {
           0, 1, 2
   };

   /**
    * Medium-mode gauge bars as {x, y, width, height}. The left bar shrinks toward its right end
    * and the right bar toward its left end.
    */
   private int[][] gaugeRects = {
           {
                   13, 235, 91, 6
           }, {
                   136, 235, 91, 6
           }
   };

   /**
    * Only the y values are read: medium-mode player sprites sit at these heights.
    */
   private static final int[][] playerSlots = {
           {
                   20, 284
           }, {
                   190, 284
           }
   };

   /**
    * Positions of the item counters outside easy mode.
    */
   private static final int[][] counterSlots = {
           {
                   60, 307
           }, {
                   126, 307
           }, {
                   188, 307
           }
   };

   private static final int[][] unusedSlots = {
           {
                   30, 304, 55, 13
           }, {
                   94, 304, 55, 13
           }, {
                   153, 304, 55, 13
           }
   };

   /**
    * Hard-mode track for each seat. The sprite's x moves from index 0 toward index 2 as that
    * seat's gauge drops, and y is index 1.
    */
   private static final int[][] sideSlots = {
           {
                   19, 244, 192, 232
           }, {
                   19, 270, 192, 258
           }
   };

   /**
    * Hard-mode positions of each seat's percentage, two digits below 100 and three at 100.
    */
   private static final int[][] gaugeBars = {
           {
                   206, 250
           }, {
                   206, 276
           }
   };

   /**
    * Easy-mode positions of the item counters.
    */
   private static final int[][] pieceSlots = {
           {
                   91, 303
           }, {
                   167, 303
           }
   };

   private static final int[][] buttonSlots = {
           {
                   51, 301, 66, 23
           }, {
                   130, 301, 66, 23
           }
   };

   /**
    * Easy-mode time bar as {x, y, full width, height}.
    */
   private static final int[] bloodBarRect = {
           38, 234, 182, 8
   };

   /**
    * Player sprite positions used when levelCap is 1.
    */
   public int[][] roomSlots = {
           {6, 255}, {210, 255}
   };

   /**
    * Positions of each seat's three-digit damage total when levelCap is 1.
    */
   public int[][] focusSlots = {
           {45, 259}, {147, 259}
   };

   /**
    * Loads the pack, declares two seats and reads the owned count of each item. The array order
    * matches sendRoomRequest: key 1 uses index 0, key 3 index 1, key 7 index 2.
    */
   public ChessRoomGame() {
      setAssetPrefix("findSame.pak");
      initSeats(2);
      if (isEasyMode()) {
         itemCounts = new int[] { lookupShopCode(603), lookupShopCode(604)};
      } else if (isMediumMode()) {
         itemCounts = new int[] { lookupShopCode(618), lookupShopCode(619), lookupShopCode(604)};
      } else {
         itemCounts = new int[] { lookupShopCode(621), lookupShopCode(604), lookupShopCode(603)};
      }
      menuItems = new String[] {
              "默認背景"
      };
      setReady(false);
   }

   public void selectBackground(int type) {
      // The type argument is not read: index is 0. So this returns early when tab 0 is current and
      // an image is already loaded, and otherwise reloads.
      int index = 0;
      if (index == tabIndex && backgroundImage != null) {
         return;
      } else if (menuItems == null || index > menuItems.length - 1) {
         index = 0;
      }

      super.setTab(index);
      backgroundImage = null;
      // The old image reference is dropped and a collection is requested before the replacement is
      // loaded.
      System.gc();

      int[] ids;

      // Image ids differ by mode. With index 0 they are 6 in easy, 1 in medium and 2 otherwise.
      if (isEasyMode()) {
         ids = new int[] { 6};
      } else if (isMediumMode()) {
         ids = new int[] { 1 + index};
      } else {
         ids = new int[] { 2 + index};
      }

      backgroundImage = loadImages(ids)[0];
      needsRepaint = true;
   }

   // GameRoom's background menu calls setTab.
   public void setTab(int type) {
      selectBackground(type);
   }

   public void onBeforePaint() {
      // One-time setup before the first paint. The nine ids load in one call and are used by
      // position: 0 backdrop, 2 digits, 3 path animation, 4 cursor, 5 bottom bar, 6 hit marker, 7
      // line pieces. Position 8 is a second digit strip in easy mode or the player sheet in medium
      // mode, and position 1 is sparks in medium mode.
      if (cursorSprites != null) {
         return;
      }
      selectBackground(tabIndex);
      Image[] images = loadImages(new int[]{27, 19, 24, 10, !isHardMode() ? 21 : 20, !isHardMode() ? isEasyMode() ? 5 : 3 : 4, 25, 15,
              isEasyMode() ? 23 : 0});
      backdropImage = images[0];

      if (isEasyMode()) {
         countSprites = new AnimatedImage[2];
         Image digitImage = images[2];
         countSprites[0] = new AnimatedImage();
         countSprites[0].setImageFrames(digitImage, 10);
         Image altDigitImage = images[8];
         countSprites[1] = new AnimatedImage();
         countSprites[1].setImageFrames(altDigitImage, 10);
      } else {
         countSprites = new AnimatedImage[1];
         Image digitImage = images[2];
         countSprites[0] = new AnimatedImage();
         countSprites[0].setImageFrames(digitImage, 10);
      }

      menuButton = new AnimatedImage();
      // A zero-sized sprite at the bottom-right corner. showSettingsAreaIfNeeded registers it as a
      // soft key, and onCommand treats it as the select action.
      menuButton.setSize(0, 0);
      menuButton.setPosition(getWidth() - menuButton.getWidth(), getHeight() - menuButton.getHeight());
      pathSprite = new AnimatedImage();
      Image pathImage = images[3];
      pathSprite.setImageFrames(pathImage, 3);
      // The three-frame loop set here is what centerSprite later copies onto both matched tiles.
      pathSprite.setFrameSequence(frameIndices);
      cursorSprites = new AnimatedImage[2];
      Image cursorImage = images[4];
      // Six frames of 0 then six of 1. Since paintScreen advances the cursor once per paint, it
      // blinks with a twelve-paint period.
      int[] blinkFrames = new int[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1 };
      cursorSprites[0] = new AnimatedImage();
      cursorSprites[0].setImageFrames(cursorImage, 2);
      cursorSprites[0].setFrameSequence(blinkFrames);
      cursorSprites[1] = new AnimatedImage();
      cursorSprites[1].setImageFrames(cursorImage, 2);
      // The second sprite stays on frame 1 and marks the selected cell without animating.
      cursorSprites[1].setFrameValue(1);
      barImage = images[5];
      lineSprite = new AnimatedImage();
      lineSprite.setImageFrames(images[7], 2);

      if (isMediumMode()) {
         sheetImage = images[8];
      }

      hitMarker = new AnimatedImage();
      hitMarker.setImageFrames(images[6], 2);
      if (isMediumMode()) {
         sparkImage = images[1];
         // The separate bubble images load only when the runtime reports more than 2097152 bytes
         // (2 MiB) in total.
         if (Runtime.getRuntime().totalMemory() > 2097152L && levelCap != 1) {
            Image[] bubbleImages = loadImages(new int[]{11, 12});
            bubbleImage = bubbleImages[0];
            altBubbleImage = bubbleImages[1];
         } else {
            lowMemory = true;
            bubbleImage = backdropImage;
            altBubbleImage = cursorSprites[0].getImage();
         }
      }

      menuIcon = new AnimatedImage();
      // The menu area is half the screen width and two-thirds of its height. The height is then
      // capped one pixel short of the screen.
      menuIcon.setSize(buttonWidth / 2, barHeight * 2 / 3);
      menuIcon.setFrameValue(0);
      menuWidth = menuIcon.getWidth();
      menuHeight = menuIcon.getHeight();
      if (menuHeight >= barHeight) {
         menuHeight = barHeight - 1;
      }

      // Registers the purchasable ids of the current mode with their texts. The id lists match the
      // ids that sendRoomRequest passes to useItem in the same mode.
      if (isEasyMode()) {
         setItemConfig(
                 new int[]{603, 604},
                 new String[]{
                         "提示道具，自動尋找遊戲中的可以消去的對子。\n您確定購買嗎？",
                         "重列道具，將遊戲中的所有對子重新排列一次。\n您確定購買嗎？"
                 }
                 , new int[]{0, 0}, 9, 5, new int[]{4, 2});
      } else if (isMediumMode()) {
         setItemConfig(
                 new int[]{618, 619, 603, 604},
                 new String[]{
                         "小血瓶道具，使用後可恢復我方100的生命值。\n您確定購買嗎？"
                         , "暗器道具，使用後可減少敵方20點生命值。\n您確定購買嗎？"
                         , "提示道具，自動尋找遊戲中的可以消去的對子。\n您確定購買嗎？"
                         , "重列道具，將遊戲中的所有對子重新排列一次。\n您確定購買嗎？"
                 }
                 , new int[]{0, 1, 0, 0}, 9, 5, new int[]{0, 1, 4, 2});
      } else if (isHardMode()) {
         setItemConfig(
                 new int[]{621, 603, 604},
                 new String[]{
                         "大加速"
                         , "提示道具，自動尋找遊戲中的可以消去的對子。\n您確定購買嗎？"
                         , "重列道具，將遊戲中的所有對子重新排列一次。\n您確定購買嗎？"
                 }
                 , new int[]{0, 0, 0}, 9, 5, new int[]{3, 4, 2});
      }
   }

   /**
    * Builds the countdown panel shared by the cover and lock effects. paintScreen creates it
    * lazily and drops it again once both timers reach zero.
    */
   private void initTimerDisplay() {
      timerPanel = new AnimatedImage();
      timerDigits = new AnimatedImage();
      timerPanel.addChild(timerDigits);
      Image[] images = loadImages(new int[]{28, 22});
      timerPanel.setImageFrames(images[0], 1);
      timerDigits.setImageFrames(images[1], 6);
      // Digits are centred 44 px below the panel top. With six frames, frame n shows whole seconds
      // left: a 5000 ms timer shows 5, and 3400 ms shows 3.
      timerDigits.setPosition((timerPanel.getWidth() - timerDigits.getWidth()) / 2, 44);
   }

   public void moveCursor(int col, int row) {
      // Both the old and the new cursor rectangles go into the dirty region, so the cursor is
      // erased and redrawn in one repaint.
      markDirty(cursorSprites[0].getX(), cursorSprites[0].getY(), cursorSprites[0].getWidth(), cursorSprites[0]
              .getHeight());
      cursorPos[0] = col;
      cursorPos[1] = row;
      // Cells are 28 px squares with the grid origin at (9, 7), and the sprite is centred in its
      // cell. For example, column 2 and row 3 start at (65, 91).
      cursorSprites[0].setPosition(9 + col * 28 + (28 - cursorSprites[0].getWidth()) / 2, 7 + row * 28 +
              (28 - cursorSprites[0].getHeight()) / 2);
      markDirty(cursorSprites[0].getX(), cursorSprites[0].getY(), cursorSprites[0].getWidth(), cursorSprites[0]
              .getHeight());
   }

   /**
    * Turns a matched tile into the path animation and keeps it centred on the same spot. The shift
    * is computed from the tile's own size before its frames are replaced.
    */
   private void centerSprite(AnimatedImage sprite) {
      if (sprite == null) {
         return;
      }
      sprite.setPosition(sprite.getX() + (sprite.getWidth() - pathSprite.getWidth()) / 2, sprite.getY() + (sprite.getHeight() -
              pathSprite.getHeight()) / 2);
      sprite.setImageFrames(pathSprite.getImage(), pathSprite.getFrameCount());
      sprite.setFrameSequence(pathSprite.getFrameSequence());
   }

   /**
    * Easy mode gives 4 for every tile. Elsewhere, types 17, 18 and 19 give 10, 20 and 30, and any
    * other type gives 4.
    */
   public int getBonus(int type) {
      if (isEasyMode()) {
         return 4;
      }
      switch (type) {
         case 17:
            return 10;
         case 18:
            return 20;
         case 19:
            return 30;
         default:
            return 4;
      }
   }

   /**
    * Select action. It either clears the selection, starts removing the pair joined to the cursor
    * by a path, or marks the cursor cell. Nothing happens while the lock timer runs.
    */
   public synchronized void clearDialogs() {
      if (fixedTimer > 0L) {
         return;
      } else {
         // Dirties the marker's old rectangle before its position or visibility changes.
         if (selecting && cursorSprites[1] != null) {
            markDirty(cursorSprites[1].getX(), cursorSprites[1].getY(), cursorSprites[1].getWidth(), cursorSprites[1].getHeight());
         }
         // Selecting the marked cell a second time clears the selection.
         if (Math.abs(cursorPos[0] - cursorPos[2]) + Math.abs(cursorPos[1] - cursorPos[3]) == 0 && selecting) {
            selecting = false;
         } else if (activePath == null) {
            // The search runs even when nothing is marked, but its result is only used while
            // selecting is true. Otherwise control falls through and the cursor cell becomes the
            // new mark.
            byte[][] path = findPath(cursorPos[0], cursorPos[1], cursorPos[2], cursorPos[3]);
            if (path != null && selecting) {
               fromCol = cursorPos[0];
               fromRow = cursorPos[1];
               toCol = cursorPos[2];
               toRow = cursorPos[3];
               activePath = path;
               // Two updates pass before updateState removes the pair, which keeps the path and
               // tile animation on screen briefly.
               animTicks = 2;
               moving = true;
               lastCellValue = board[fromRow][fromCol].getFrameCell();
               int bonus = getBonus(lastCellValue);
               // A pending hint charge doubles this match. For example, a type-18 tile outside
               // easy mode gives 20, and with hintCount 1 it adds 40 and uses up the charge.
               if (hintCount > 0) {
                  --hintCount;
                  bonus *= 2;
               }

               // The amount shown in the attack effect is the running unsent total, so two matches
               // between sends show their sum on the second one.
               pendingScore += bonus;
               addEffect(0, 1, pendingScore, lastCellValue);
               centerSprite(board[fromRow][fromCol]);
               centerSprite(board[toRow][toCol]);
               if (playing && !muted) {
                  AppController.logEvent("/elec.amr", 1);
               }
               // The selection flags stay as they are here; updateState clears them when the pair
               // is removed.
               return;
            }

            // Marks the cursor cell, moving the fixed marker to the same cell geometry as
            // moveCursor.
            cursorPos[2] = cursorPos[0];
            cursorPos[3] = cursorPos[1];
            cursorSprites[1].setPosition(9 + cursorPos[2] * 28 + (28 - cursorSprites[0].getWidth()) / 2, 7 + cursorPos[3] * 28 + (28 - cursorSprites[0].getHeight()) / 2);
            // Marking an empty cell leaves nothing selected.
            if (board[cursorPos[3]][cursorPos[2]] != null) {
               selecting = true;
            } else {
               selecting = false;
            }
         }

      }
   }

   /**
    * Draws value as exactly digits places, least significant digit at the right. For example, 47
    * with 3 digits draws 0, 4, 7 left to right. Higher digits that do not fit are not drawn.
    */
   // mended: the last two parameters were declared the other way round from the callers (GameScreen2's twin takes the
   // strip, then the gap), so medium and hard rooms, which load one strip, threw on every paint
   private void drawNumber(Graphics graphics, int value, int digits, int x, int y, int index, int spacing) {
      int base = 10;
      for (int digit = 0; digit < digits; digit++) {
         int digitValue = value % base;
         countSprites[index].setFrameValue(digitValue);
         countSprites[index].setPosition(x + (digits - 1 - digit) * (countSprites[index].getWidth() +
                 spacing), y);
         countSprites[index].paint(graphics);
         value /= base;
      }
   }

   public void paintBackground(Graphics graphics) {
      Image bar = barImage;
      Image background = backgroundImage;
      if (bar != null && background != null) {
         // Anchors are the MIDP constants HCENTER|TOP (17) and TOP|LEFT (20), so the bar sits
         // directly below the background.
         graphics.drawImage(background, width / 2, 0, 17);
         graphics.drawImage(bar, 0, background.getHeight(), 20);
      }
   }

   /**
    * Paint order: background, gauges, item counts, path under tiles during a match, tiles, cursor,
    * path over tiles for a hint, players and effects, timers, result panels, menu button.
    */
   public void paintScreen(Graphics graphics) {
      if (suspended) {
         return;
      } else {
         super.paintFill(graphics);
         paintBackground(graphics);
         if (board != null && busy) {
            if (isHardMode()) {
               for (int i = 0; i < playerIds.length; i++) {
                  // Shows the percentage of the gauge lost: with maxGauge 200 and gauge 50, (200 -
                  // 50) * 100 / 200 = 75.
                  int lost = (maxGauge - gauges[i]) * 100 / maxGauge;
                  drawNumber(graphics, lost, lost < 100 ? 2 : 3,
                          gaugeBars[i][0], gaugeBars[i][1], 0, 1);
               }
            } else if (isEasyMode()) {
               graphics.setColor(10932862);
               if (timeLimit > 0) {
                  // The bar shrinks with time spent in the window. With timeLimit 60000 and 15000
                  // ms elapsed, 182 * 45000 / 60000 = 136 px. A non-positive width draws nothing.
                  int barWidth = (int) (bloodBarRect[2] * (timeLimit - (System.currentTimeMillis() - turnStart)) / timeLimit);
                  if (barWidth > 0) {
                     graphics.fillRect(bloodBarRect[0], bloodBarRect[1], barWidth, bloodBarRect[3]);
                  }
               }
            } else {
               graphics.setColor(11072257);
               int[] rect = gaugeRects[0];
               // The left bar keeps its right edge fixed. With gauge 100 of 200, the width is 91 *
               // 100 / 200 = 45 and it starts 46 px into the rectangle.
               int leftWidth = gaugeRects[0][2] * gauges[0] / maxGauge;
               graphics.fillRect(rect[0] + (gaugeRects[0][2] - leftWidth), rect[1], leftWidth, rect[3]);
               rect = gaugeRects[1];
               int rightWidth = gaugeRects[1][2] * gauges[1] / maxGauge;
               graphics.fillRect(rect[0], rect[1], rightWidth, rect[3]);
            }
         }

         // Easy mode draws counters at pieceSlots and the other modes at counterSlots. The loop
         // stops at the shorter of the counts and the slots.
         int[][] slots = counterSlots;
         int[] counts = itemCounts;
         if (isEasyMode()) {
            slots = pieceSlots;
         }

         if (counts != null && slots != null) {
            for (int i = 0; i < itemCounts.length && i < slots.length; i++) {
               // Two digits below 100, three below 1000, otherwise four. So 7 shows as 07 and 250
               // as 250.
               drawNumber(graphics, itemCounts[i], itemCounts[i] < 1000 ? itemCounts[i] < 100 ? 2 : 3 : 4, slots[i][0], slots[i][1], 0, 1);
            }
         }

         // During a match the path is drawn before the tiles so they cover it. A hint path (not
         // moving) is drawn after them below.
         if (moving) {
            drawBubble(graphics);
         }

         AnimatedImage[][] grid = this.board;
         if (grid != null) {

            for (int row = 0; row < grid.length; row++) {
               for (int col = 0; col < grid[row].length; col++) {
                  if (grid[row][col] != null) {
                     grid[row][col].paint(graphics);
                     if (grid[row][col].getInt(0) > 0 && hitMarker != null) {
                        // data 0 holds the tile kind from setInfo. Kind 3 shows marker frame 0,
                        // kind 5 frame 1, and other kinds pass -1 to setFrame. The marker sits in
                        // the tile's bottom-right corner.
                        int marker = grid[row][col].getInt(0) - 3;
                        if (marker == 0) {
                           hitMarker.setFrameValue(0);
                        } else if (marker == 2) {
                           hitMarker.setFrameValue(1);
                        } else {
                           hitMarker.setFrameValue(-1);
                        }

                        hitMarker.setPosition(grid[row][col].getX() + (grid[row][col].getWidth() - hitMarker.getWidth()), grid[row][col].getY() + (grid[row][col].getHeight() - hitMarker.getHeight()));
                        hitMarker.paint(graphics);
                     }
                  }
               }
            }
         }

         // Painting the matched pair a second time keeps their enlarged path animation above
         // neighbouring tiles.
         if (moving) {
            AnimatedImage from = grid[fromRow][fromCol];
            if (from != null) {
               from.paint(graphics);
            }
            AnimatedImage to = grid[toRow][toCol];
            if (to != null) {
               to.paint(graphics);
            }
         }

         // The cursor is hidden while a path is on screen. The blinking cursor is skipped only
         // when it sits exactly on the marker, so the marker stays visible.
         if (playing && grid != null && cursorSprites != null && activePath == null) {
            if (selecting) {
               cursorSprites[1].paint(graphics);
            }
            if (!selecting || cursorSprites[1].getX() != cursorSprites[0].getX() || cursorSprites[1].getY() != cursorSprites[0].getY()) {
               cursorSprites[0].paint(graphics);
               cursorSprites[0].nextFrame();
            }
         }

         if (!moving) {
            drawBubble(graphics);
         }

         CardView[] current = this.seatAvatars;
         if (grid != null && this.dialogButtons == null && playerSprites != null && current != null) {
            // draw the opponent first while only they are acting, so they stay on top
            int step = 1;
            if (current[1] != null && current[1].tipId == -1 && current[0] != null && current[0].tipId != -1) {
               step = -1;
            }

            for (int index = step > 0 ? 0 : playerSprites.length - 1; index < playerSprites.length && index >= 0; index += step) {
               // With levelCap 1, each seat shows its card plus the gauge its opponent has lost,
               // which is the damage this seat dealt.
               if (levelCap == 1) {
                  if (playing && current[index] != null) {
                     current[index].setPosition(playerSprites[index].getX(), playerSprites[index].getY());
                     current[index].paint(graphics);
                     drawNumber(graphics, maxGauge - gauges[index == 0 ? 1 : 0], 3, focusSlots[index][0], focusSlots[index][1], 1, 1);
                  }
               } else if (playerSprites[index] != null) {
                  if (playing && busy) {
                     // Name sprites are created on first use and cleared in openSettingDialog, so
                     // each round builds them again.
                     if (nameSprites == null) {
                        nameSprites = new AnimatedImage[playerCount];
                     }

                     if (nameSprites[index] == null) {
                        nameSprites[index] = super.getRankBadge(extraIds[index]);
                     }

                     if (nameSprites[index] != null) {
                        int nameX = 2;
                        int nameY;
                        // Hard mode centres the name on the card height at x 2. Otherwise it sits
                        // above the sprite, and seats right of centre align it to the right edge.
                        if (isHardMode()) {
                           nameY = playerSprites[index].getY() + (CardView.getIconHeight(false) - nameSprites[index].getHeight()) / 2;
                        } else {
                           nameY = playerSprites[index].getY() - CardView.getIconHeight(false) + (CardView.getIconHeight(false) -
                                   nameSprites[index].getHeight()) / 2 + 4;
                           if (playerSprites[index].getX() > width / 2) {
                              nameX = width - nameSprites[index].getWidth() - nameX;
                           }
                        }

                        nameSprites[index].setPosition(nameX, nameY);
                        nameSprites[index].paint(graphics);
                     }
                  }

                  playerSprites[index].paint(graphics);
                  // The player sequence plays once and then holds on its last entry; addEffect
                  // restarts it with nextFrame.
                  if (playerSprites[index].getFrameSequence() != null && playerSprites[index].getFrameCursor() != playerSprites[index].getFrameSequence().length - 1) {
                     playerSprites[index].nextFrame();
                  }
               }
            }

            // The loop runs backwards, so removing the current element skips nothing. Elements
            // appended during the loop land past it and are first handled on the next paint.
            for (int index = effectSprites.size() - 1; index >= 0; --index) {
               AnimatedImage effect = (AnimatedImage) effectSprites.elementAt(index);
               effect.paint(graphics);
               int target = effect.getInt(0);
               boolean leftSide = target == 0;
               // Bubbles play a ten-entry sequence and are then removed. Sparks play their
               // sequence and are removed. Any other effect is a flying projectile.
               if (effect.getImage() == bubbleImage || effect.getImage() == altBubbleImage) {
                  if (effect.getFrameCursor() < effect.getFrameSequence().length - 1) {
                     effect.nextFrame();
                  } else {
                     effectSprites.removeElementAt(index);
                  }

                  // At the middle of the sequence ((10 + 1) / 2 = 5), a launch bubble releases its
                  // stored projectile. A hit bubble shifts the target 2 px back, undoing the
                  // knock-back applied on impact.
                  if (effect.getFrameCursor() == (effect.getFrameSequence().length + 1) / 2) {
                     if (effect.getImage() == bubbleImage) {
                        Object projectile = effect.getObject(0);
                        effectSprites.addElement(projectile);
                     } else {
                        if (leftSide) {
                           playerSprites[target].setPosition(playerSprites[target].getX() + 2, playerSprites[target].getY());
                        } else {
                           playerSprites[target].setPosition(playerSprites[target].getX() - 2, playerSprites[target].getY());
                        }
                     }
                  }
               } else if (effect.getImage() == sparkImage) {
                  if (effect.getFrameCursor() < effect.getFrameSequence().length - 1) {
                     effect.nextFrame();
                  } else {
                     effectSprites.removeElementAt(index);
                  }
               } else {
                  // data 1 is the signed speed in px per paint, data 2 the damage, and data 0 the
                  // target seat.
                  int speed = effect.getInt(1);
                  effect.setPosition(effect.getX() + speed, effect.getY());
                  int damage = effect.getInt(2);
                  // Multiplying both sides by speed makes one test work in both directions. With
                  // speed 30 it fires when x passes the target's x. With speed -30 the inequality
                  // flips, so it fires when x falls below it.
                  if (effect.getX() * speed > playerSprites[target].getX() * speed) {
                     effectSprites.removeElementAt(index);
                     AnimatedImage spark = new AnimatedImage();
                     spark.setImageFrames(sparkImage, 2);
                     spark.setPosition(playerSprites[target].getX() + (playerSprites[target].getWidth() - spark.getWidth()) / 2, playerSprites[target].getY() - spark.getHeight());
                     effectSprites.addElement(spark);
                     if (leftSide) {
                        playerSprites[target].setPosition(playerSprites[target].getX() - 2, playerSprites[target].getY());
                     } else {
                        playerSprites[target].setPosition(playerSprites[target].getX() + 2, playerSprites[target].getY());
                     }

                     // A rightward projectile hits seat 1 and a leftward one seat 0. The hit also
                     // spawns a spark and a hit bubble over the target.
                     gauges[speed > 0 ? 1 : 0] -= damage;
                     AnimatedImage bubble = new AnimatedImage(altBubbleImage);
                     bubble.setPosition(playerSprites[target].getX() + (leftSide ? playerSprites[target].getWidth() : -bubble.getWidth()), playerSprites[target].getY() - bubble.getHeight());
                     bubble.setFrameSequence(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                     // The chance grows with damage: 20 damage gives 20 of 200 draws, or 10%.
                     bubble.clipEnabled = Math.abs(random.nextInt()) % 200 < damage && !lowMemory;
                     bubble.setInt(0, target);
                     effectSprites.addElement(bubble);
                  }
               }
            }
         }

         // The board area is 224 px square because 8 cells of 28 px start at (9, 7). Its centre,
         // (121, 119), is where the panel goes.
         if (introTimer > 0L) {
            if (timerPanel == null) {
               initTimerDisplay();
            }

            UiUtil.tileImage(graphics, backdropImage, 9, 7, 224, 224);
            // Casting to int before dividing makes the frame equal to whole seconds left.
            timerDigits.setFrameValue((int) introTimer / 1000);
            timerPanel.setPosition(121 - timerPanel.getWidth() / 2, 119 - timerPanel.getHeight() / 2);
            timerPanel.paint(graphics);
         }

         // The lock panel draws the centre icon behind the digits. The icon is loaded on demand
         // and released once the timer ends.
         if (fixedTimer > 0L) {
            if (timerPanel == null) {
               initTimerDisplay();
            }

            if (centerIcon == null) {
               centerIcon = loadImages(new int[]{13})[0];
            }

            timerPanel.setPosition(121 - timerPanel.getWidth() / 2, 119 - timerPanel.getHeight() / 2);
            if (centerIcon != null) {
               graphics.drawImage(centerIcon, timerPanel.getX() + timerPanel.getWidth() / 2, timerPanel.getY() + timerPanel.getHeight() / 2, 3);
            }

            timerDigits.setFrameValue((int) fixedTimer / 1000);
            timerPanel.paint(graphics);
         } else {
            centerIcon = null;
         }

         // With both timers finished the panel is released, and the next effect rebuilds it in
         // initTimerDisplay.
         if (fixedTimer <= 0L && introTimer <= 0L) {
            timerPanel = null;
            timerDigits = null;
         }

         AnimatedImage[] panels = this.dialogButtons;
         if (panels != null) {
            // Dims everything above the bottom margin before drawing the two result panels.
            UiUtil.fillColorRect(graphics, 0, 0, width, height - getBarHeight(), -1275068416);

            for (int i = 0; i < panels.length; i++) {
               if (panels[i] != null) {
                  panels[i].paint(graphics);
               }
            }
         }

         // The zero-sized menu button is painted last, after everything else.
         menuButton.paint(graphics);
      }
   }

   // Widget.paintContent draws the game through paintFill.
   public void paintFill(Graphics graphics) {
      paintScreen(graphics);
   }

   /**
    * Draws each segment {col, row, steps, direction} as steps line pieces of one cell each,
    * starting at the centre of the start cell. A segment whose start is on the border row or
    * column can lie partly off screen, which clampSprite limits.
    */
   public void drawBubble(Graphics graphics) {
      byte[][] path = activePath;
      if (path != null) {
         for (int i = 0; i < path.length; i++) {
            int centerX = 9 + path[i][0] * 28 + 14;
            int centerY = 7 + path[i][1] * 28 + 14;
            byte steps = path[i][2];
            int offset;
            // Up and left pieces are placed one cell before the step (k * 28 + 28), so they cover
            // the span toward the target. Down and right pieces start at the centre itself.
            switch (path[i][3]) {
               case 1:
                  offset = centerX - lineSprite.getWidth() / 2;
                  for (int k = 0; k < steps; k++) {
                     lineSprite.setFrameValue(0);
                     lineSprite.setPosition(offset, centerY - k * 28 - 28);
                     clampSprite(lineSprite);
                     lineSprite.paint(graphics);
                  }
                  break;
               case 2:
                  offset = centerX - lineSprite.getWidth() / 2;
                  for (int k = 0; k < steps; k++) {
                     lineSprite.setFrameValue(0);
                     lineSprite.setPosition(offset, centerY + k * 28);
                     clampSprite(lineSprite);
                     lineSprite.paint(graphics);
                  }
                  break;
               case 3:
                  offset = centerY - lineSprite.getHeight() / 2;
                  for (int k = 0; k < steps; k++) {
                     lineSprite.setFrameValue(1);
                     lineSprite.setPosition(centerX - k * 28 - 28, offset);
                     clampSprite(lineSprite);
                     lineSprite.paint(graphics);
                  }
                  break;
               case 4:
                  offset = centerY - lineSprite.getHeight() / 2;
                  for (int k = 0; k < steps; k++) {
                     lineSprite.setFrameValue(1);
                     lineSprite.setPosition(centerX + k * 28, offset);
                     clampSprite(lineSprite);
                     lineSprite.paint(graphics);
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Allows at most a third of the sprite past the left, right or top edge. For a 30 px wide
    * sprite, x never goes below -10. The bottom edge is not limited.
    */
   public void clampSprite(AnimatedImage sprite) {
      int x = sprite.getX();
      int y = sprite.getY();
      if (x < -sprite.getWidth() / 3) {
         x = -sprite.getWidth() / 3;
      } else if (x + sprite.getWidth() > width + sprite.getWidth() / 3) {
         x = width + sprite.getWidth() / 3 - sprite.getWidth();
      }

      if (y < -sprite.getHeight() / 3) {
         y = -sprite.getHeight() / 3;
      }

      sprite.setPosition(x, y);
   }

   /**
    * Keys the base room consumes never reach the board handler.
    */
   public boolean handleKey(int key, int keyCode) {
      if (super.handleKey(key, keyCode)) {
         return true;
      } else {
         return handleKey2(key, keyCode);
      }
   }

   /**
    * Number keys 1, 3 and 7 (codes 49, 51, 55) use the mode's items. Nothing is sent without a
    * connection, while a path or match is running, before a pending solvability check, or once the
    * local board is empty.
    */
   public void sendRoomRequest(int key) {
      if (AppController.getConnection() == null) {
         return;
      } else if (activePath == null && !moving && !skipUpdate && remaining[0] > 0) {
         switch (key) {
            case 49:
               if (isEasyMode()) {
                  useItem(603, itemCounts[0], 1, playerIds[0]);
               } else if (isHardMode()) {
                  if (canBuyItem()) {
                     useItem(621, itemCounts[0], 1, playerIds[0]);
                  }
               } else {
                  if (canBuyItem()) {
                     useItem(618, itemCounts[0], 1, playerIds[0]);
                  }
               }
               break;
            case 51:
               if (isEasyMode()) {
                  useItem(604, itemCounts[1], 1, playerIds[0]);
               } else if (isHardMode()) {
                  useItem(604, itemCounts[1], 1, playerIds[0]);
               } else {
                  if (canBuyItem()) {
                     // In medium mode, item 619 is aimed at the opponent's id; every other use
                     // targets the local player.
                     useItem(619, itemCounts[1], 1, playerIds[1]);
                  }
               }
               break;
            case 55:
               if (isEasyMode()) {
                  break;
               } else if (isHardMode()) {
                  useItem(603, itemCounts[2], 1, playerIds[0]);
               } else {
                  useItem(604, itemCounts[2], 1, playerIds[0]);
               }
               break;
            default:
         }
         return;
      }

   }

   public boolean handleKey2(int key, int keyCode) {
      // updateState calls this every pass with (0, 0) when no key is pending. That call returns at
      // once.
      if (key == 0 && keyCode == 0) {
         return true;
      }

      if (playing && !layoutPending) {
         // Item keys are routed before the board keys and always count as handled while playing.
         if (key == 49 || key == 51 || key == 55) {
            sendRoomRequest(key);
            return true;
         }


         if (board != null && cursorSprites != null) {
            // A held key turns into the select code. The number-key switch below then overrides
            // that for keys 2, 4, 5, 6 and 8.
            if (ScreenHost.canvas.getGameAction(key) == 8) {
               keyCode = 8;
            }
            // Keys 2, 4, 6 and 8 map to the MIDP game actions UP (1), LEFT (2), RIGHT (5) and DOWN
            // (6), and key 5 to FIRE (8). A keyCode passed in with those values is handled the
            // same way.
            switch (key) {
               case 50:
                  keyCode = 1;
                  break;
               case 52:
                  keyCode = 2;
                  break;
               case 53:
                  keyCode = 8;
                  break;
               case 54:
                  keyCode = 5;
                  break;
               case 56:
                  keyCode = 6;
                  break;

               default:
            }

            if (keyCode != 0) {
               switch (keyCode) {
                  case 1:
                     // The cursor wraps around: moving up from row 0 goes to the last row, and the
                     // other three directions wrap the same way.
                     if (cursorPos[1] <= 0) {
                        cursorPos[1] = board.length - 1;
                     } else {
                        --cursorPos[1];
                     }
                     break;
                  case 2:
                     if (cursorPos[0] <= 0) {
                        cursorPos[0] = board[cursorPos[1]].length - 1;
                     } else {
                        --cursorPos[0];
                     }
                     break;
                  case 5:
                     if (cursorPos[0] >= board[cursorPos[1]].length - 1) {
                        cursorPos[0] = 0;
                     } else {
                        ++cursorPos[0];
                     }
                     break;
                  case 6:
                     if (cursorPos[1] >= board.length - 1) {
                        cursorPos[1] = 0;
                     } else {
                        ++cursorPos[1];
                     }
                     break;
                  case 8:
                     // Select is ignored while a path is still counting down, so a new match
                     // cannot start on top of one in progress.
                     if (animTicks == 0) {
                        clearDialogs();
                     }
                     break;
               }

               // The cursor is repositioned for every handled key, including select, which also
               // repaints its cell.
               moveCursor(cursorPos[0], cursorPos[1]);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Applies item effect number item to the local board. 0 shows the cached hint path for 8
    * updates, 1 reshuffles, 2 starts the 5 s cover and 4 the 5 s lock. 5 heals, 6 attacks the
    * opponent, and 7 arms doubled bonuses.
    */
   public synchronized void refreshSeat(int item) {
      if(board != null && remaining[0] > 0) {
         switch(item) {
            case 0:
               // When hasSolution has not cached a pair, hintPath is null and no path appears.
               activePath = hintPath;
               animTicks = 8;
               AppController.logEvent("hint", 1);
               break;
            case 1:
               reshuffleBoard();
               break;
            case 2:
               introTimer = 5000L;
               break;
            case 4:
               fixedTimer = 5000L;
               break;
            case 5:
               restoreGauge(0);
               break;
            case 6:
               applyGaugeDamage(1, 0);
               break;
            case 7:
               hintCount = bonusValues[2];
         }

         // Every effect forces a solvability check on the next update.
         needsRepaint = true;
         skipUpdate = true;
      }
   }

   /**
    * Adds the heal amount and caps it at maxGauge. For example, 150 + 100 with a maximum of 200
    * gives 200.
    */
   public void restoreGauge(int side) {
      if(bonusValues != null && bonusValues.length > 1) {
         gauges[side] += bonusValues[0];
         if(gauges[side] > maxGauge) {
            gauges[side] = maxGauge;
         }
      }
   }

   /**
    * Builds one player sprite per seat. With levelCap 1 it is just a position. Otherwise a card
    * view is attached whose drawing follows the seat's avatar and gauge.
    */
   public void buildButtons() {
      AnimatedImage[] sprites = new AnimatedImage[avatarIds.length];

      for(int seat = 0; seat < avatarIds.length; ++seat) {
         sprites[seat] = new AnimatedImage();
         final int slot = seat;
         if(levelCap == 1) {
            sprites[seat].setPosition(roomSlots[seat][0], roomSlots[seat][1]);
         } else {
            // slot is captured by the anonymous card class so each card always reads its own
            // seat's avatar and gauge.
            CardView heroCard = new CardView(avatarIds[seat], -1, -1) {
               public AnimatedImage shieldSprite;

               public void draw(Graphics graphics) {
                  if(ChessRoomGame.this.seatAvatars != null && ChessRoomGame.this.seatAvatars[slot] != null && ChessRoomGame.this.playing) {
                     if(ChessRoomGame.this.isHardMode()) {
                        ChessRoomGame.this.seatAvatars[slot].faceIndex = 0;
                     } else if(ChessRoomGame.this.gauges[slot] <= ChessRoomGame.this.maxGauge * 30 / 100 && ChessRoomGame.this.seatAvatars[slot].tipId == -1 && ChessRoomGame.this.seatAvatars[slot].overlayId == -1) {
                        // low health: show a hurt face instead of the avatar
                        if(ChessRoomGame.this.extraImage == null) {
                           Image[] images = GameRoom.loadImages(new int[]{17});
                           ChessRoomGame.this.extraImage = images[0];
                        }

                        if(this.shieldSprite == null) {
                           this.shieldSprite = new AnimatedImage();
                           this.shieldSprite.setImageFrames(ChessRoomGame.this.extraImage, 3);
                           // The hurt-face frame is chosen once at random when the sprite is
                           // created and keeps that frame afterwards.
                           this.shieldSprite.setFrameValue(Math.abs(ChessRoomGame.this.random.nextInt()) % 3);
                        }

                        int cardWidth = CardView.getIconWidth(false);
                        this.shieldSprite.setPosition((cardWidth - this.shieldSprite.getWidth()) / 2, 0);
                        this.shieldSprite.paint(graphics);
                        return;
                     }

                     CardView avatar = ChessRoomGame.this.seatAvatars[slot];
                     ChessRoomGame.this.seatAvatars[slot].actionFrame = -1;
                     avatar.speechFrame = -1;
                     ChessRoomGame.this.seatAvatars[slot].paintContent(graphics);
                  }

               }

               // Widget.paint draws a card through paintContent.
               public void paintContent(Graphics graphics) {
                  draw(graphics);
               }
            };
            // Hard-mode sprites take the card's size and start at the left end of their side
            // track, where addEffect moves them.
            if(isHardMode()) {
               sprites[seat].addChild(heroCard);
               sprites[seat].setSize(heroCard.getWidth(), heroCard.getHeight());
               sprites[seat].setPosition(sideSlots[seat][0], sideSlots[seat][1]);
            } else if(avatarIds[seat] != 0) {
               // Without sheetImage, which only medium mode loads, the seat's sprite gets no
               // frames or position here.
               if(sheetImage != null) {
                  sprites[seat].setImageFrames(sheetImage, 2);
                  if(seat % 2 == 0) {
                     sprites[seat].setFrameSequence(new int[]{0});
                  } else {
                     sprites[seat].setFrameSequence(new int[]{1});
                  }

                  // Parking the sequence on its last entry keeps the player still until addEffect
                  // advances it.
                  sprites[seat].setFrameCursor(sprites[seat].getFrameSequence().length - 1);
                  heroCard.setPosition((sprites[seat].getWidth() - CardView.getIconWidth(false)) / 2, -CardView.getIconHeight(false) + 2);
                  sprites[seat].addChild(heroCard);
                  // Seat 0 sits 16 px from the left edge. Other seats sit 16 px from the right,
                  // measured by the wider of the sprite and the card face.
                  int x = 16;
                  if(seat != 0) {
                     x = width - x - Math.max(sprites[seat].getWidth(), CardView.getIconWidth(false));
                  }

                  sprites[seat].setPosition(x, playerSlots[seat][1]);
               }
            }
         }
      }

      this.playerSprites = sprites;
      needsRepaint = true;
   }

   /**
    * Launches an attack from side toward target with the configured damage, using tile frame 19 as
    * the projectile image.
    */
   public void applyGaugeDamage(int side, int target) {
      if(bonusValues != null && bonusValues.length > 1) {
         addEffect(side, target, bonusValues[1], 19);
      }
   }

   /**
    * Game messages: avatar images for the result panels, round start, opponent progress and game
    * over. Anything else goes to the base room.
    */
   public boolean handleMessage(int type, ByteReader reader) {
      switch (type) {
         case 65802:
            try {
               // Avatars arriving with no result panels open, or for an id outside the current
               // players, are skipped.
               int seat = UiUtil.indexOfInt(reader.readInt(), this.playerIds);
               AnimatedImage[] panels = this.dialogButtons;
               if (seat == -1 || panels == null) {
                  return true;
               } else {
                  reader.skip(reader.readShort());
                  byte[] data = reader.readLengthPrefixedBytes();
                  Image avatar = null;
                  // Payloads over 100 bytes are decoded as an image; anything shorter uses the
                  // default avatar from comm.pak. A decode failure leaves the loading text in
                  // place.
                  if (data != null && data.length > 100) {
                     try {
                        avatar = Image.createImage(data, 0, data.length);
                     } catch (Exception e) {
                     }
                  } else {
                     avatar = UiUtil.createImages(new int[] { 80}, "comm.pak")[0];
                  }

                  if (avatar != null) {
                     AnimatedImage avatarSprite = new AnimatedImage();
                     avatarSprite.setImageFrames(avatar, 1);
                     // The avatar is centred in the box that sits 2 px below the title image.
                     avatarSprite.setPosition((panelWidth - avatarSprite.getWidth() + 1) / 2, panelHeight + 2 + (boxHeight - avatarSprite.getHeight()) / 2);
                     panels[seat].addChild(avatarSprite);
                     // Replaces the shared loading label on this seat's panel only.
                     panels[seat].removeChild(loadingLabel);
                  }
               }
            } catch (Exception e) {
            }
            return true;
         case 1966337:
            readGameStart(type, reader);
            return true;
         case 1966338:
            reader.skip(4);
            // Java evaluates arguments left to right, so the fields are read in the order the
            // parameters list them.
            onOpponentMove(reader.readInt(), reader.readShort(), reader.readByte(), reader.readShort(), reader.readByte());
            return true;
         case 1966339:
            readGameOver(type, reader);
            return true;
      }
      return super.handleMessage(type, reader);
   }

   /**
    * Reads one record per player but keeps only the user id. It then reads the winner and message,
    * and finally the trailing per-seat stat bytes.
    */
   private void readGameOver(int type, ByteReader reader) {
      int count = reader.readByte();
      int[] ids = new int[count];

      for (int i = 0; i < count; i++) {
         ids[i] = reader.readInt();
         reader.readInt();
         reader.readInt();
         reader.readShort();
         reader.readInt();
         reader.readInt();
         reader.readShort();
         reader.readInt();
         reader.readInt();
         reader.readString();
      }

      reader.readInt();
      int winner = reader.readInt();
      reader.readString();
      String message = reader.readString();
      this.winnerId = winner;
      // Empties the loser's gauge: the opponent's when the local player won, the local one
      // otherwise. With no winner both are emptied.
      if (this.winnerId > 0) {
         this.gauges[this.winnerId == this.playerIds[0] ? 1 : 0] = 0;
      } else {
         this.gauges[1] = 0;
         this.gauges[0] = 0;
      }

      statusMessage = message;
      // The result screen is built by the next updateState instead of inside this message handler.
      layoutPending = true;
      bloodStats = new byte[count];
      darkStats = new byte[count];
      weightStats = new byte[count];
      int i = 0;

      // Stats go to the seat that matches each id. If the trailing bytes are missing, the
      // exception is swallowed and unread seats stay 0.
      try {
         while (i < count) {
            int seat = UiUtil.indexOfInt(ids[i], this.playerIds);
            bloodStats[seat] = (byte) reader.readByte();
            darkStats[seat] = (byte) reader.readByte();
            weightStats[seat] = (byte) reader.readByte();
            i++;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Adds one row per player. Medium and hard modes show three stats, easy mode shows the first
    * two.
    */
   public ScoreScreen buildScoreScreen(ScoreScreen screen) {
      super.wrapPanel(screen);
      for (int i = 0; i < playerCount; i++) {
         Widget row;
         if (isMediumMode()) {
            row = buildBloodRow(screen, bloodStats[i], darkStats[i], weightStats[i]);
         } else if (isHardMode()) {
            row = buildSpeedRow(screen, bloodStats[i], darkStats[i], weightStats[i]);
         } else {
            row = buildTwoRow(screen, bloodStats[i], darkStats[i]);
         }
         screen.addItem(screen.buildRow(i, row));
      }
      return screen;
   }

   // GameRoom builds the score screen through wrapPanel.
   public ScoreScreen wrapPanel(ScoreScreen screen) {
      return buildScoreScreen(screen);
   }

   /**
    * The font can render only the five glyphs in this string, so every label used in the rows must
    * be one of them.
    */
   private ImageFont getBloodFont() {
      if (bloodFont == null) {
         Image image = loadImages(new int[]{14})[0];
         bloodFont = new ImageFont(image, "血暗重提速");
      }
      return bloodFont;
   }

   /**
    * Three equal columns, each a glyph label and the number as text.
    */
   private Widget buildBloodRow(ScoreScreen screen, int x, int y, int value) {
      int colW = screen.getListWidth() / 3;
      Widget row = new Widget();
      row.setSize(screen.getListWidth(), height);
      row.addChild(buildScoreRow(screen, getBloodFont(), "血", new StringBuffer().append(x).append("").toString(), colW));
      row.addChild(buildScoreRow(screen, getBloodFont(), "暗", new StringBuffer().append(y).append("").toString(), colW));
      row.addChild(buildScoreRow(screen, getBloodFont(), "重", new StringBuffer().append(value).append("").toString(), colW));
      return RowLayout.arrange(row);
   }

   private Widget buildSpeedRow(ScoreScreen screen, int x, int y, int value) {
      int colW = screen.getListWidth() / 3;
      Widget row = new Widget();
      row.setSize(screen.getListWidth(), height);
      row.addChild(buildScoreRow(screen, getBloodFont(), "速", new StringBuffer().append(x).append("").toString(), colW));
      row.addChild(buildScoreRow(screen, getBloodFont(), "提", new StringBuffer().append(y).append("").toString(), colW));
      row.addChild(buildScoreRow(screen, getBloodFont(), "重", new StringBuffer().append(value).append("").toString(), colW));
      return RowLayout.arrange(row);
   }

   private Widget buildTwoRow(ScoreScreen screen, int x, int y) {
      int colW = screen.getListWidth() / 2;
      Widget row = new Widget();
      row.setSize(screen.getListWidth(), height);
      row.addChild(buildScoreRow(screen, getBloodFont(), "提", new StringBuffer().append(x).append("").toString(), colW));
      row.addChild(buildScoreRow(screen, getBloodFont(), "重", new StringBuffer().append(y).append("").toString(), colW));
      return RowLayout.arrange(row);
   }

   /**
    * Reads the item table, round settings, the initial board and per-limit pairs. It ends by
    * building the round, which stays suspended until onPrepared.
    */
   private void readGameStart(int type, ByteReader reader) {
      int count = reader.readByte();
      itemIds = new int[count];
      itemLabels = new String[count];
      itemPrices = new int[count];
      itemSizes = new int[count];
      itemKinds = new int[count];
      itemGroups = new int[count];
      itemLevels = new int[count];
      itemGauges = new int[count];
      itemExtras = new int[count];

      for (int i = 0; i < count; i++) {
         itemIds[i] = reader.readInt();
         itemLabels[i] = reader.readString();
         itemPrices[i] = reader.readInt();
         itemSizes[i] = reader.readShort();
         itemKinds[i] = reader.readByte();
         itemGroups[i] = reader.readInt();
         itemLevels[i] = reader.readShort();
         itemGauges[i] = reader.readShort();
      }

      roundId = reader.readInt();
      maxTurns = reader.readInt();
      timeLimit = reader.readShort() * 1000;
      initialBoard = reader.readLengthPrefixedBytes();
      // Each pair gives a use limit and a bonus value at the same index, which useItem and the
      // gauge methods use.
      int limitCount = reader.readShort();
      if (limitCount > 0) {
         itemLimits = new int[limitCount];
         bonusValues = new int[limitCount];

         for (int i = 0; i < limitCount; i++) {
            itemLimits[i] = reader.readShort();
            bonusValues[i] = reader.readShort();
         }
      }

      // The start board is kept in initialCells, so rebuildBoard can refill from it when the board
      // is cleared.
      initialCells = initialBoard;
      // This byte array is read only to move past it to the trailing per-item bytes.
      reader.readLengthPrefixedBytes();
      for (int i = 0; i < count; i++) {
         itemExtras[i] = reader.readByte();
      }

      AppController.setScreen(this);
      this.openSettingDialog();
   }

   /**
    * Sends a progress message only while playing. It also restarts the idle timer that triggers
    * periodic resends.
    */
   public void sendState(int tableId, int userId, int remainingCount, int action, int score, int cellValue) {
      if (playing) {
         lastMoveTime = nowTime;
         // Size is 3 header bytes + 4 + 4 + 2 + 1 + 2 + 1 = 17.
         ByteWriter writer = new ByteWriter(17);
         writer.writeBytes(new byte[]{30, 1, 2});
         writer.writeInt(tableId);
         writer.writeInt(userId);
         writer.writeShort(remainingCount);
         writer.writeByte(action);
         writer.writeShort(score);
         writer.writeByte(cellValue);
         PacketHandler.sendPacket(writer.toByteArray());
      }
   }

   public boolean canBuyItem() {
      if (isEasyMode()) {
         DialogPanel.showMessage("此道具在本房間暫時無法購買使用！");
         return false;
      }
      return true;
   }

   /**
    * Modes depend only on levelCap: at most 1 is easy, 2 is medium, 3 is hard. Other values match
    * none of these checks.
    */
   public boolean isEasyMode() {
      return levelCap <= 1;
   }

   public boolean isMediumMode() {
      return levelCap == 2;
   }

   public boolean isHardMode() {
      return levelCap == 3;
   }

   /**
    * Ids 618, 619 and 621 draw on the round limits at indexes 0, 1 and 2. A limit is used up
    * before the base class handles the request, and at 0 a message is shown instead. Other ids, or
    * a missing limit entry, are unlimited.
    */
   public final void useItem(int itemId, int count, int amount, int targetId) {
      if (itemLimits != null) {
         int limitIndex = -1;
         if (itemId == 618) {
            limitIndex = 0;
         }
         if (itemId == 619) {
            limitIndex = 1;
         }
         if (itemId == 621) {
            limitIndex = 2;
         }
         if (limitIndex >= 0 && limitIndex < itemLimits.length) {
            if (itemLimits[limitIndex] <= 0) {
               DialogPanel.showMessage("很遺憾,該道具在本局遊戲中已達到使用上限,不可繼續購買!");
               return;
            }

            itemLimits[limitIndex] = itemLimits[limitIndex] - 1;
         }
      }
      super.sendServerMsg(itemId, count, amount, targetId);
   }

   // GameRoom's props menu sends items through sendServerMsg, so they pass the limits above.
   public void sendServerMsg(int itemId, int count, int amount, int targetId) {
      useItem(itemId, count, amount, targetId);
   }

   /**
    * Order matters: the soft keys are refreshed first and base-room commands win. The result
    * confirm comes next. When the room is not busy, every remaining command is swallowed.
    */
   public boolean onCommand(Object source, Widget widget) {
      showSettingsAreaIfNeeded();
      if (super.dispatchCommand(source, widget)) {
         markDirty(0, 0, getWidth(), getHeight());
         return true;
      }
      if (source == confirmButton) {
         confirmButton = null;
         closeResultDialog();
         return true;
      }

      if (!busy) {
         return true;
      } else if (source == this.menuIcon) {
         // Spectators get no in-game menu.
         if (spectator) {
            return true;
         } else {
            setBarColor(defaultBarColor);
            setButtonSize(buttonWidth, barHeight);
            RichTextLabel[] items = {changeSeatButton, chatButton, exitButton, settingsButton};
            PopupMenu popup = new PopupMenu(items, this);
            popup.setItemSelected(chatButton, !isChatBanned());
            popup.setItemSelected(changeSeatButton, !specialMode);
            popup.addItem(super.menuButton, 0);
            addItemMenu(popup);
            popup.addItem(giftButton, 0);
            popup.setButtonLabel(null, hideMenuHint);
            super.showPopup(popup, 0);
            return true;
         }
      } else if (source == menuButton) {
         // The bottom-right soft key acts as the select action.
         clearDialogs();
         return true;
      } else {
         return false;
      }
   }

   // The framework hands soft-key and menu commands to dispatchCommand.
   public boolean dispatchCommand(Object source, Widget widget) {
      return onCommand(source, widget);
   }

   /**
    * Dropping the board stops board and gauge drawing until the next round builds a new one.
    */
   public void closeResultDialog() {
      if (this.dialogButtons != null) {
         this.dialogButtons = null;
         finishRound();
         board = (AnimatedImage[][]) null;
      }
   }

   /**
    * Handles the opponent's progress message; the local player's own echo is ignored. A remaining
    * count of -1, which is what a timeout sends, never triggers an attack.
    */
   public void onOpponentMove(int userId, int remainingMoves, int action, int score, int cellValue) {
      if (userId != playerIds[0]) {
         lastMoveTime = nowTime;

         if (remainingMoves >= 0 && remaining[1] != remainingMoves) {
            if (isEasyMode()) {
               // In easy mode the damage comes from the cleared count. For example, 40 down to 38
               // gives 4 * 2 / 2 = 4.
               score = getBonus(0) * (remaining[1] - remainingMoves) / 2;
            }
            addEffect(1, 0, score, cellValue);
            remaining[1] = remainingMoves;
         }
         // The opponent's action is a tile kind. Subtracting 1 maps kinds 3 and 5 to the cover (2)
         // and lock (4) effects, which are queued against the local player while tiles remain.
         if (action > 0 && remaining[0] > 0) {
            int item = action - 1;
            switch(item) {
               case 2:
               case 4:
                  this.queuedActions.addElement(new StringBuffer().append(item).append("").toString());
                  break;
               default:
                  break;
            }
         }

         needsRepaint = true;
      }
   }

   /**
    * Resets per-round state and builds the board, gauges, cursor and player sprites. The screen
    * stays suspended until onPrepared.
    */
   public void openSettingDialog() {
      suspended = true;
      nameSprites = null;
      activePath = (byte[][]) null;
      animTicks = 0;
      moving = false;
      pendingMatches = new Vector();
      effectSprites.removeAllElements();
      onGameStart(itemIds, itemLabels, itemPrices, itemSizes, itemKinds, itemGroups, itemLevels, itemExtras, maxTurns, 300, true);
      queuedActions.removeAllElements();
      AppController.openSimplePage(null);
      // The round's gauge size comes from the first item entry, so at least one item is expected.
      maxGauge = itemGauges[0];
      gauges = new int[] {
              maxGauge, maxGauge
      };
      // The tile image is loaded once and reused by every later round and by setInfo.
      if (tileImage == null) {
         tileImage = loadImages(new int[] {
                 !isHardMode() ? 8 : 7
         })[0];
      }

      timedOut = false;
      UiUtil.indexOfInt(playerIds[0], itemIds);
      initialCells = initialBoard;
      // Clearing remaining makes rebuildBoard set both counts, so the opponent starts equal.
      remaining = (int[]) null;
      rebuildBoard();
      lastPairCount = pairCount;
      skipUpdate = true;
      winnerId = 0;
      showSettingsAreaIfNeeded();
      // The cursor starts at the bottom-left cell.
      moveCursor(0, board.length - 1);
      buildButtons();
   }

   /**
    * Fills the 8x8 grid row by row from initialCells, one byte per cell, where 0 means empty. It
    * resets any path and refreshes remaining[0].
    */
   public void rebuildBoard() {
      activePath = (byte[][]) null;
      animTicks = 0;
      moving = false;
      // Easy mode, or a non-positive maxGauge, derives the gauge from the tiles instead.
      int derivedGauge = maxGauge > 0 && !isEasyMode() ? 0 : 1;
      int total = 0;
      int k = 0;
      pairCount = 0;
      AnimatedImage[][] grid = new AnimatedImage[8][8];
      AnimatedImage cell;
      if (initialCells != null) {
         for (int j = 0; j < grid.length; j++) {
            for (int i2 = 0; i2 < grid[j].length; i2++) {
               if (k < initialCells.length) {
                  if (initialCells[k] != 0) {
                     pairCount++;
                     cell = new AnimatedImage();
                     setInfo(cell, initialCells[k]);
                     grid[j][i2] = cell;
                     int offsetX = (28 - grid[j][i2].getWidth()) / 2;
                     int offsetY = (28 - grid[j][i2].getHeight()) / 2;
                     grid[j][i2].setPosition(offsetX + 9 + i2 * 28, offsetY + 7 + j * 28);
                     if (derivedGauge != 0) {
                        total += getBonus(grid[j][i2].getFrameCell());
                     }
                  }
                  k++;
               }
            }
         }
      }
      if (derivedGauge != 0) {
         // Half the summed bonus: 64 easy-mode tiles give 64 * 4 / 2 = 128.
         maxGauge = total / 2;
         gauges = new int[] {
                 maxGauge, maxGauge
         };
      }
      if (remaining == null) {
         remaining = new int[] {
                 pairCount, pairCount
         };
      } else {
         remaining[0] = pairCount;
      }
      board = grid;
   }

   /**
    * Builds the two result panels once per round; the playing check stops a second build.
    */
   public void showResult() {
      if (!playing) {
         return;
      } else {
         playing = false;
         selecting = false;
         activePath = (byte[][]) null;
         animTicks = 0;
         moving = false;
         showSettingsAreaIfNeeded();
         dialogHeight = 250;
         boxWidth = 95;
         boxHeight = 140;
         int y = (getHeight() - dialogHeight) / 2;
         // The dialog top is kept at least 2 px from the screen top.
         if (y < 2) {
            y = 2;
         }

         Image[] images;
         if (winnerId > 0) {
            images = loadImages(new int[]{26, 16});
            dialogButtons = new AnimatedImage[]{new AnimatedImage(), new AnimatedImage()};
            // Each panel gets the winner or loser title from the local player's point of view. A
            // draw uses the same image for both.
            if (winnerId == playerIds[0]) {
               dialogButtons[0].setImageFrames(images[0], 1);
               dialogButtons[1].setImageFrames(images[1], 1);
            } else {
               dialogButtons[0].setImageFrames(images[1], 1);
               dialogButtons[1].setImageFrames(images[0], 1);
            }

            panelWidth = Math.max(dialogButtons[0].getWidth(), dialogButtons[1].getWidth());
            panelHeight = Math.max(dialogButtons[0].getHeight(), dialogButtons[1].getHeight());
            dialogButtons[0].setPosition(getWidth() / 4 - panelWidth / 2, y);
            dialogButtons[1].setPosition(getWidth() * 3 / 4 - panelWidth / 2, y);
         } else {
            images = loadImages(new int[]{18});
            dialogButtons = new AnimatedImage[]{new AnimatedImage(), new AnimatedImage()};
            dialogButtons[0].setImageFrames(images[0], 1);
            dialogButtons[1].setImageFrames(images[0], 1);
            panelWidth = dialogButtons[0].getWidth();
            panelHeight = dialogButtons[0].getHeight();
            dialogButtons[0].setPosition(getWidth() / 4 - panelWidth / 2, y);
            dialogButtons[1].setPosition(getWidth() * 3 / 4 - panelWidth / 2, y);
         }

         Widget panel = new Widget();
         panel.cornerRadius = 8;
         panel.gradientColors = new int[]{16382463, 13035007};
         panel.borderColors = new int[]{167904, 16777215, 16777215, 873871};
         panel.setSize(boxWidth, boxHeight);
         panel.setPosition((panelWidth - panel.getWidth()) / 2, panelHeight + 2);
         dialogButtons[0].addChild(panel);
         // The same box and loading label objects are children of both panels, so one avatar
         // arrival removes the label only from the panel it was added to.
         dialogButtons[1].addChild(panel);
         loadingLabel = new RichTextLabel("讀取中");
         loadingLabel.setPosition((panelWidth - loadingLabel.getWidth()) / 2, panelHeight + boxHeight / 2 - 10);
         dialogButtons[0].addChild(loadingLabel);
         dialogButtons[1].addChild(loadingLabel);

         RichTextLabel label1 = new RichTextLabel();
         label1.layout(playerNames[0], width / 2, false);
         RichTextLabel label2 = new RichTextLabel();
         label2.layout(playerNames[1], width / 2, false);
         label1.setTextColor(seatColors[0] == 0 ? 16777215 : Widget.shared.getColor(seatColors[0]));
         label2.setTextColor(seatColors[1] == 0 ? 16777215 : Widget.shared.getColor(seatColors[1]));
         label1.setPosition((panelWidth - label1.getWidth()) / 2, panel.getY() + panel.getHeight() + 2);
         label2.setPosition((panelWidth - label2.getWidth()) / 2, panel.getY() + panel.getHeight() + 2);
         dialogButtons[0].addChild(label1);
         dialogButtons[1].addChild(label2);

         for (int i = 0; i < playerIds.length; i++) {
            // Asks for every player's avatar image; the replies arrive as message 65802 in
            // handleMessage.
            PacketHandler.sendQuery(playerIds[i], 8, 3, 0);
         }

         AppController.logEvent(this.winnerId == this.playerIds[0] ? "win" : "fail", 1);
         showSettingsAreaIfNeeded();
         resetAfterRound();
      }
   }

   /**
    * Starts play. prevTime and turnStart are set to now so the first elapsed time and the turn
    * window start here.
    */
   public void onPrepared() {
      suspended = false;
      try {
         AppController.logEvent("/go.wav", 1);
      } catch (Exception e) {
      }
      introTimer = 0L;
      fixedTimer = 0L;
      playing = true;
      showSettingsAreaIfNeeded();
      needsRepaint = true;
      turnStart = System.currentTimeMillis();
      prevTime = System.currentTimeMillis();
   }

   /**
    * Per-frame driver: update, decide on a full repaint, then repaint only the gathered rectangle
    * and empty it. nowTime is refreshed after updateState, so the elapsed time there is the
    * previous frame's length.
    */
   public void tick() {
      super.deactivate();
      if (!suspended) {
         updateState();
         if (!needsRepaint) {
            // Overlays such as popups, results or another screen on top always force a full
            // repaint, since the partial region cannot track them.
            needsRepaint = dialogButtons != null || !playing || getPopupCount() > 0 || AppController.getCurrentScreen().getPopupCount() > 0 || AppController.getActiveScreen() != null || AppController.getTopScreen() != this;
         }

         if (needsRepaint || introTimer > 0L || fixedTimer > 0L) {
            needsRepaint = false;
            markDirty(0, 0, getWidth(), getHeight());
         }

         // Repaints right minus left by bottom minus top. With nothing dirty this is an empty
         // repaint.
         ScreenHost.canvas.setDirtyRegion(dirtyRect[0], dirtyRect[1], dirtyRect[2] - dirtyRect[0], dirtyRect[3] - dirtyRect[1]);
         dirtyRect[0] = 0;
         dirtyRect[1] = 0;
         dirtyRect[2] = 0;
         dirtyRect[3] = 0;
         prevTime = nowTime;
         nowTime = System.currentTimeMillis();
      }
   }

   // The canvas calls deactivate once per frame; the per-frame work is tick.
   public void deactivate() {
      tick();
   }

   /**
    * Grows the dirty rectangle to cover the new area. For example, {10, 10, 40, 40} plus (30, 5,
    * 20, 20) becomes {10, 5, 50, 40}.
    */
   public void markDirty(int x, int y, int width, int height) {
      if (dirtyRect[2] == 0) {
         dirtyRect[0] = x;
         dirtyRect[1] = y;
         dirtyRect[2] = x + width;
         dirtyRect[3] = y + height;
      } else {
         int right = x + width;
         int bottom = y + height;
         dirtyRect[0] = Math.min(x, dirtyRect[0]);
         dirtyRect[1] = Math.min(y, dirtyRect[1]);
         dirtyRect[2] = Math.max(right, dirtyRect[2]);
         dirtyRect[3] = Math.max(bottom, dirtyRect[3]);
      }
   }

   /**
    * Maps the confirmed item id to an effect number; unknown ids become id - 1. Opponent heals and
    * attacks are applied at once. The local player's own items are queued and return false so the
    * base handling continues.
    */
   public boolean onItemUsed(int itemId, int userId, int count) {
      if (super.onItemUsed(itemId, userId, count)) {
         return true;
      } else {
         int item;
         if (itemId == 603) {
            item = 0;
         } else if (itemId == 604) {
            item = 1;
         } else if (itemId == 618) {
            item = 5;
         } else if (itemId == 619) {
            item = 6;
         } else if (itemId == 621) {
            item = 7;
         } else {
            item = itemId - 1;
         }

         if (item >= 0 && item < itemNames.length) {
            if (userId != playerIds[0]) {
               if (item == 6) {
                  applyGaugeDamage(0, 1);
               } else if (item == 5) {
                  restoreGauge(1);
               }
               return true;
            } else {
               queuedActions.addElement(new StringBuffer().append(item).append("").toString());
               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Subtracts the elapsed time and stops at 0; reaching 0 requests one more repaint. For example,
    * 5000 with a delta of 120 gives 4880.
    */
   public long decayTimer(long value, long delta) {
      if (value > 0L) {
         value -= delta;
         if (value <= 0L) {
            value = 0L;
            needsRepaint = true;
         }
      }
      return value;
   }

   /**
    * Applies a match or attack by mode. Easy mode takes damage straight from the target's gauge.
    * Hard mode takes it from the side's own gauge and slides its sprite. Medium mode launches an
    * animated projectile.
    */
   public void addEffect(int side, int target, int damage, int frame) {
      if(isEasyMode()) {
         int index = target;
         gauges[index] -= damage;
         if(gauges[index] < 0) {
            gauges[index] = 0;
         }

         needsRepaint = true;
      } else if(isHardMode()) {
         gauges[side] -= damage;
         if(gauges[side] < 0) {
            gauges[side] = 0;
         }

         // The sprite moves along the track in proportion to gauge lost. For example, start 19,
         // end 192, 100 of 200 lost gives 19 + 100 * 173 / 200 = 105.
         playerSprites[side].setPosition(sideSlots[side][0] + (maxGauge - gauges[side]) * (sideSlots[side][2] - sideSlots[side][0]) / maxGauge, sideSlots[side][1]);
         needsRepaint = true;
      } else {
         playerSprites[side].nextFrame();
         AnimatedImage projectile = new AnimatedImage();
         projectile.setImageFrames(tileImage, 20);
         projectile.setFrameValue(frame);
         projectile.setInt(0, target);
         projectile.setInt(2, damage);
         boolean leftSide = side == 0;
         // Speed is one eighth of the screen width per paint, signed by direction: 30 px on a 240
         // px screen.
         projectile.setInt(1, getWidth() / 8 * (leftSide?1:-1));
         projectile.setPosition(playerSprites[side].getX() + (leftSide?playerSprites[side].getWidth():-projectile.getWidth()), playerSprites[side].getY() - projectile.getHeight());
         AnimatedImage bubble;
         (bubble = new AnimatedImage(bubbleImage)).setPosition(playerSprites[side].getX() + (leftSide?playerSprites[side].getWidth():-bubble.getWidth()), playerSprites[side].getY() - bubble.getHeight());
         bubble.setFrameSequence(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
         // The bubble holds the projectile until the middle of its sequence, when paintScreen
         // releases it.
         bubble.setObject(0, projectile);
         bubble.setInt(0, target);
         bubble.clipEnabled = Math.abs(random.nextInt()) % 200 < damage && !lowMemory;
         effectSprites.addElement(bubble);
      }
   }

   /**
    * Per-frame game logic. It marks dirty areas, runs queued effects, decays timers and the turn
    * limit, and finishes matches. It then sends state, handles buffered keys, checks solvability
    * and opens the result screen.
    */
   public void updateState() {
      if(lastConnectionCount != this.getPopupCount()) {
         lastConnectionCount = this.getPopupCount();
         showSettingsAreaIfNeeded();
         markDirty(0, 0, getWidth(), getHeight());
      }

      if(!playing) {
         return;
      }

      long currentTime = System.currentTimeMillis();
      // Differs from zero whenever a new 500 ms slot begins.
      if(levelCap == 1 && blinkSlot - currentTime / 500L != 0L) {
         blinkSlot = currentTime / 500L;
         markDirty(bloodBarRect[0], bloodBarRect[1], bloodBarRect[2], bloodBarRect[3]);
      }

      for(int i = 0; i < cursorSprites.length; ++i) {
         if(cursorSprites[i] != null) {
            markDirty(cursorSprites[i].getX(), cursorSprites[i].getY(), cursorSprites[i].getWidth(), cursorSprites[i].getHeight());
         }
      }

      boolean animating = false;
      if(seatAvatars != null) {
         for(int i = 0; i < seatAvatars.length && !animating; ++i) {
            if(seatAvatars[i] != null) {
               animating = seatAvatars[i].overlayId != -1 || seatAvatars[i].tipId != -1;
            }
         }
      }

      if(selectionChanged != animating) {
         selectionChanged = animating;
         markDirty(0, 0, getWidth(), getHeight());
      } else if(animating) {
         markDirty(0, 0, getWidth(), getHeight());
      }

      if(dialogOpen != AppController.getCurrentScreen().getPopupCount() > 0) {
         dialogOpen = AppController.getCurrentScreen().getPopupCount() > 0;
         markDirty(0, 0, getWidth(), getHeight());
      }

      if(focusedComponent != chatBubble) {
         focusedComponent = chatBubble;
         markDirty(0, 0, getWidth(), getHeight());
      } else if(chatBubble != null) {
         markDirty(chatBubble.getX(), chatBubble.getY(), chatBubble.getWidth(), chatBubble.getHeight());
      }

      if(effectsVisible != effectSprites.size() > 0) {
         effectsVisible = effectSprites.size() > 0;
         markDirty(0, 0, getWidth(), getHeight());
      } else if(effectSprites.size() > 0) {
         markDirty(0, 0, getWidth(), getHeight());
      }

      if(pendingVisible != AppController.pendingMessages.size() > 0) {
         pendingVisible = AppController.pendingMessages.size() > 0;
         markDirty(0, 0, getWidth(), getHeight());
      } else if(AppController.pendingMessages.size() > 0) {
         int inset = getBarHeight();
         markDirty(inset, getHeight() - getBarHeight(), getWidth() - 2 * inset, getBarHeight());
      }

      if(AppController.toolbarMiddle.visible) {
         markDirty(AppController.toolbarMiddle.getX(), AppController.toolbarMiddle.getY(), AppController.toolbarMiddle.getWidth(), AppController.toolbarMiddle.getHeight());
      }

      if(AppController.toolbarLeft.visible) {
         markDirty(AppController.toolbarLeft.getX(), AppController.toolbarLeft.getY(), AppController.toolbarLeft.getWidth(), AppController.toolbarLeft.getHeight());
      }

      if(AppController.toolbarRight.visible) {
         markDirty(AppController.toolbarRight.getX(), AppController.toolbarRight.getY(), AppController.toolbarRight.getWidth(), AppController.toolbarRight.getHeight());
      }

      // Queued effects wait until no path is showing and any solvability check has run.
      if(playing && !skipUpdate && animTicks == 0 && board != null && queuedActions.size() > 0) {
         String action = (String) queuedActions.elementAt(0);
         queuedActions.removeElementAt(0);
         refreshSeat(Integer.parseInt(action));
      }

      if(playing && prevTime != 0L) {
         long elapsed = nowTime - prevTime;
         introTimer = decayTimer(introTimer, elapsed);
         fixedTimer = decayTimer(fixedTimer, elapsed);
         // On timeout a single message with remaining -1 is sent; turnStart is only reset by a
         // match.
         if((int) (timeLimit - (System.currentTimeMillis() - turnStart)) <= 0 && !timedOut) {
            timedOut = true;
            sendState(turnTime, playerIds[0], -1, 0, 0, 0);
            needsRepaint = true;
         }
      }

      if(board != null && activePath != null && moving) {
         AnimatedImage from = board[fromRow][fromCol];
         if(from != null) {
            from.nextFrame();
         }

         AnimatedImage to = board[toRow][toCol];
         if(to != null) {
            to.nextFrame();
         }
      }

      if(animTicks > 0 && board != null) {
         --animTicks;
         if(activePath != null) {
            for(int i = 0; i < activePath.length; i++) {
               int x = 9 + activePath[i][0] * 28;
               int y = 7 + activePath[i][1] * 28;
               byte steps = activePath[i][2];
               switch(activePath[i][3]) {
                  case 1:
                     markDirty(x, y - steps * 28, 28, (steps + 1) * 28);
                     break;
                  case 2:
                     markDirty(x, y, 28, (steps + 1) * 28);
                     break;
                  case 3:
                     markDirty(x - steps * 28, y, (steps + 1) * 28, 28);
                     break;
                  case 4:
                     markDirty(x, y, (steps + 1) * 28, 28);
                     break;
                  default:
                     break;
               }
            }
         }

         // Removing the pair happens here, after the path display ends. Kinds 1 to 6 of the
         // removed tiles are queued to be sent as actions.
         if(animTicks == 0) {
            if(moving) {
               moving = false;
               AnimatedImage[] matched = {board[fromRow][fromCol], board[toRow][toCol]};
               for(int i = 0; i < matched.length; i++) {
                  if(matched[i] != null) {
                     markDirty(matched[i].getX(), matched[i].getY(), matched[i].getWidth(), matched[i].getHeight());
                     int bonus = matched[i].getInt(0);
                     if(bonus >= 1 && bonus <= 6) {
                        pendingMatches.addElement(new StringBuffer().append(bonus).append("").toString());
                     }
                  }
               }

               board[fromRow][fromCol] = null;
               board[toRow][toCol] = null;
               selecting = false;
               remaining[0] -= 2;
               turnStart = System.currentTimeMillis();
               // A solvability check is only needed while tiles remain.
               if(remaining[0] > 0) {
                  skipUpdate = true;
               }
            }

            activePath = (byte[][]) null;
         }
      }

      // Sends when the tile count changed, when the idle gap exceeds moveDelay, or when a kind is
      // pending. Each pass sends at most one kind.
      if(playing && board != null && (lastPairCount != remaining[0] || nowTime - lastMoveTime > moveDelay || pendingMatches.size() > 0)) {
         lastPairCount = remaining[0];
         int action = 0;
         if(pendingMatches.size() > 0) {
            action = Integer.parseInt((String) pendingMatches.firstElement());
            // Kinds 1 and 2 also affect the local player at once: reshuffle and cover.
            if(action <= 2) {
               refreshSeat(action);
            }

            pendingMatches.removeElementAt(0);
         }

         sendState(turnTime, playerIds[0], lastPairCount, action, pendingScore, lastCellValue);
         pendingScore = 0;
         if(!isEasyMode() && remaining[0] == 0) {
            outOfMoves = true;
         }
      }

      // The refill waits until no animation is counting down.
      if(outOfMoves && animTicks == 0) {
         outOfMoves = false;
         rebuildBoard();
         reshuffleBoard();
      }

      // The first pass with a held key only sets keyHeld. Later passes copy it into pendingKey so
      // it repeats every update.
      if(pendingKey == 0) {
         if(keyHeld) {
            pendingKey = heldKey;
            pendingKeyArg = heldKeyArg;
         } else if(heldKey != 0) {
            keyHeld = true;
         }
      }

      handleKey2(pendingKey, pendingKeyArg);
      pendingKeyArg = 0;
      pendingKey = 0;
      // After any board change, a board with no joinable pair is shuffled.
      if(playing && skipUpdate) {
         skipUpdate = false;
         if(!hasSolution()) {
            reshuffleBoard();
         }
      }

      if(layoutPending) {
         layoutPending = false;
         showResult();
      }
   }

   /**
    * Reuses the cached pair while it still connects. Otherwise it scans every ordered pair once,
    * first later cells in the same row and then all cells in later rows, and caches the first hit.
    */
   public boolean hasSolution() {
      if (hintPos != null
              && findPath(hintPos[0], hintPos[1], hintPos[2], hintPos[3]) != null) {
         return true;
      }
      for (int i = 0; i < board.length; i++) {
         for (int x = 0; x < board[i].length; x++) {
            for (int k = x + 1; k < board[i].length; k++) {
               byte[][] path = findPath(x, i, k, i);
               if (path != null) {
                  hintPath = path;
                  hintPos = new int[] {
                          x, i, k, i
                  };
                  return true;
               }
            }
            for (int k = i + 1; k < board.length; k++) {
               for (int l = 0; l < board[k].length; l++) {
                  byte[][] path = findPath(x, i, l, k);
                  if (path != null) {
                     hintPath = path;
                     hintPos = new int[] {
                             x, i, l, k
                     };
                     return true;
                  }
               }
            }
         }
      }
      hintPath = (byte[][]) null;
      hintPos = null;
      return false;
   }

   public byte[][] findPath(int col1, int row1, int col2, int row2) {
      // Both cells must hold tiles of the same type. Otherwise the result is null without any
      // search.
      if (board[row1][col1] != null && board[row2][col2] != null
              && board[row1][col1].getFrameCell() == board[row2][col2].getFrameCell()) {
         // pad the board with an empty border so paths may run around its edge
         AnimatedImage[][] grid = new AnimatedImage[board.length + 2][board[0].length + 2];
         // The copy is 10x10, so the original cell (c, r) is at (c + 1, r + 1) and every edge cell
         // has an empty neighbour outside.
         for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
               grid[i + 1][j + 1] = board[i][j];
            }

         }
         int col1Padded = col1 + 1;
         int row1Padded = row1 + 1;
         int col2Padded = col2 + 1;
         int row2Padded = row2 + 1;
         byte[][] path = (byte[][]) null;
         // Tries the simplest shape first: one straight segment, then one turn, then two turns.
         // The first shape found wins, not the shortest.
         byte[] line = findStraightLine(col1Padded, row1Padded, col2Padded, row2Padded, grid);
         if (line != null) {
            path = new byte[][] {
                    line
            };
         }

         if (path == null) {
            path = findCornerPath(col1Padded, row1Padded, col2Padded, row2Padded, grid);
         }

         if (path == null) {
            path = findTurnPath(col1Padded, row1Padded, col2Padded, row2Padded, grid);
         }

         if (path != null) {
            // Converts segment starts back to board coordinates. Segments running along the
            // padding get -1 or 8 here.
            for (int i = 0; i < path.length; i++) {
               path[i][0]--;
               path[i][1]--;
            }

         }

         return path;
      } else {
         return (byte[][]) null;
      }
   }

   /**
    * Walks from the start cell through empty cells in each direction, up, down, left, right. From
    * each empty cell it tries a one-turn path to the target, and returns the straight run followed
    * by the two corner segments.
    */
   public byte[][] findTurnPath(int col1, int row1, int col2, int row2, AnimatedImage[][] grid) {
      for (int i = 0; i < directions.length; i++) {
         int col = col1 + directions[i][0];
         int row = row1 + directions[i][1];
         // The walk stops at the first occupied cell or the padded edge.
         while (row >= 0 && row < grid.length && col >= 0 && col < grid[row].length) {
            if (grid[row][col] != null) {
               break;
            }
            byte[][] corner = findCornerPath(col, row, col2, row2, grid);
            if (corner != null) {
               byte[] line = findStraightLine(col1, row1, col, row, grid);
               return new byte[][] {
                       line, corner[0], corner[1]
               };
            }

            col += directions[i][0];
            row += directions[i][1];
         }
      }
      return (byte[][]) null;
   }

   /**
    * Tries the L that goes vertical first, through (col1, row2), then the one that goes horizontal
    * first, through (col2, row1).
    */
   public byte[][] findCornerPath(int col1, int row1, int col2, int row2, AnimatedImage[][] grid) {
      // The corner is checked here because findStraightLine never tests its own end cell.
      if (grid[row2][col1] == null) {
         byte[] line1 = findStraightLine(col1, row1, col1, row2, grid);
         byte[] line2 = findStraightLine(col1, row2, col2, row2, grid);
         if (line1 != null && line2 != null) {
            return new byte[][] {
                    line1, line2
            };
         }
      }
      if (grid[row1][col2] == null) {
         byte[] line1 = findStraightLine(col1, row1, col2, row1, grid);
         byte[] line2 = findStraightLine(col2, row1, col2, row2, grid);
         if (line1 != null && line2 != null) {
            return new byte[][] {
                    line1, line2
            };
         }
      }
      return (byte[][]) null;
   }

   // returns {col, row, steps, direction} (1 up, 2 down, 3 left, 4 right) or null when blocked
   public byte[] findStraightLine(int col1, int row1, int col2, int row2, AnimatedImage[][] grid) {
      // Only cells strictly between the ends must be empty; the end cell itself is never tested.
      // For example, (2, 3) to (5, 3) checks (3, 3) and (4, 3) and returns {2, 3, 3, 4}. Identical
      // ends or a diagonal return null.
      if (col1 != col2 && row1 != row2) {
         return null;
      }
      int dx = 0;
      int dy = 0;
      if (col1 != col2) {
         if (col1 < col2) {
            dx = 1;
         } else {
            dx = -1;
         }
      }
      if (row1 != row2) {
         if (row1 < row2) {
            dy = 1;
         } else {
            dy = -1;
         }
      }
      int steps = 0;
      int col = col1;
      int row = row1;
      while (col != col2 || row != row2) {
         steps++;
         col += dx;
         row += dy;
         if (col == col2 && row == row2) {
            return new byte[] {
                    (byte) col1, (byte) row1, (byte) steps, (byte) (dx != 0 ? dx > 0 ? 4 : 3 : dy > 0 ? 2 : 1)
            };
         }

         if (grid[row][col] != null) {
            return null;
         }
      }

      return null;
   }

   /**
    * Shuffles the occupied cells in place, so empty cells stay empty. It tries up to six shuffles
    * (i from 0 to 5) and stops at the first one hasSolution accepts; after six failures the last
    * shuffle stays.
    */
   public void reshuffleBoard() {
      Random rnd = new Random();
      int i = 0;
      while (i++ <= 5) {
         Vector vector = new Vector(80);
         for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
               if (board[row][col] != null) {
                  vector.addElement(board[row][col]);
               }
            }
         }

         // With two tiles or fewer it returns at once, leaving selecting and the repaint flag
         // untouched.
         if (vector.size() <= 2) {
            return;
         }
         for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
               if (board[row][col] != null) {
                  // Each occupied cell takes a random tile from the remaining pool, and that tile
                  // is then removed from the pool.
                  int pick = Math.abs(rnd.nextInt()) % vector.size();
                  board[row][col] = (AnimatedImage) vector.elementAt(pick);
                  vector.removeElementAt(pick);
                  int offsetX = (28 - board[row][col].getWidth()) / 2;
                  int offsetY = (28 - board[row][col].getHeight()) / 2;
                  board[row][col].setPosition(offsetX + 9 + col * 28, offsetY + 7 + row * 28);
               }
            }
         }

         if (hasSolution()) {
            break;
         }
      }

      selecting = false;
      needsRepaint = true;
   }

   /**
    * Bits 0 to 4 hold the frame number plus 1 and bits 5 to 7 the tile kind. For example, 67 gives
    * kind 2 and frame 2. A byte passed in negative still yields its top three bits, because the
    * value is masked with 7 after the shift.
    */
   public void setInfo(AnimatedImage sprite, int raw) {
      sprite.setImageFrames(tileImage, 20);
      int kind = raw >> 5 & 7;
      int index = (raw & 31) - 1;
      sprite.setFrameValue(index);
      sprite.setInt(0, kind);
   }

   /**
    * Chooses the soft keys and menu area. The result dialog gets a confirm button. Active play
    * with no popup gets the menu icon and the zero-sized select button. Anything else uses the
    * full screen.
    */
   public void showSettingsAreaIfNeeded() {
      if (dialogButtons != null) {
         if (confirmButton == null) {
            confirmButton = new TextButton(null, "確定");
         }
         setButtons(confirmButton, null);
         setBarColor(defaultBarColor);
         setButtonSize(buttonWidth, barHeight);
      } else if (getPopupCount() == 0 && (playing || layoutPending)) {
         setBarColor(-1);
         setButtons(menuIcon, menuButton);
         setButtonSize(menuWidth, menuHeight);
      } else {
         setBarColor(defaultBarColor);
         setButtonSize(buttonWidth, barHeight);
      }
   }

   public void onShow() {
      super.onShow();
      // Showing, hiding and layout changes all invalidate the whole screen, since the partial
      // region does not track them.
      markDirty(0, 0, getWidth(), getHeight());
   }

   public void onHide() {
      super.onHide();
      markDirty(0, 0, getWidth(), getHeight());
   }

   public void onLayoutChanged(Widget changed) {
      super.removePopup(changed);
      showSettingsAreaIfNeeded();
      markDirty(0, 0, getWidth(), getHeight());
   }

   // A closing popup calls removePopup; onLayoutChanged then refreshes the soft keys.
   public void removePopup(Widget popup) {
      onLayoutChanged(popup);
   }
}
