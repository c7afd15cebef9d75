/*
 * Shows a horizontal strip of game rooms sent by the server, lets the user scroll through them and
 * pick one, and starts joining the chosen room. onRoomListReceived parses the room list into
 * parallel arrays and passes them to populateRooms. populateRooms builds one AnimatedImage cell
 * per room, storing the numeric fields in int slots 0–8 and a {name, description} pair in object
 * slot 0. selectRoom then moves the selector, fills the info panel and description, and refreshes
 * the soft buttons. The selector's object slot 0 holds the current cell, and scrolling, button
 * choice and every command read it. enter must run first, because populateRooms does nothing while
 * cellImage is still null; both command paths end in enterRoom, which copies the room's fields
 * into GameRoom statics and sends the request.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class QuickMatchScreen extends CommandBar implements CommandListener {
    /**
     * Horizontal gap between cells; starts at 3 and is widened once in enter so the visible cells
     * fill the strip exactly.
     */
    private int spacing;
    private final RichTextLabel superQuickButton;
    private final RichTextLabel battleListButton;
    private final RichTextLabel backMenuItem;
    private final TextButton cancelCommand;
    private TextButton quickCommand;
    private TextButton okCommand;
    private TextButton menuCommand;
    private String okLabel;
    private String backLabel;
    private AnimatedImage badge;
    private Image badgeImage;
    /**
     * Shared prefix for the command bar label, set from outside this class.
     */
    public static String nickname;
    private Image cellImage;
    private AnimatedImage leftArrow;
    private AnimatedImage rightArrow;
    private AnimatedImage enterIcon;
    /**
     * One cell per room in server order; scrolling moves all of their x positions together, so
     * list index and on-screen order always match.
     */
    private Vector roomCells;
    private Widget roomPanel;
    private Widget infoPanel;
    private RichTextLabel roomNameButton;
    private TextField2 descriptionList;
    /**
     * Highlight frame around the current cell; its object slot 0 is the only record of which room
     * is selected.
     */
    private final AnimatedImage selector;
    private int listX;
    private int listY;
    /**
     * Number of cells that fit between the two arrows at once, and so the width of the scroll
     * window.
     */
    private int cellStep;
    /**
     * Join mode passed to the server, mirrored into GameRoom.phase; 3 marks a password join from
     * the form.
     */
    private int mode;
    /**
     * commandAction drops form commands that arrive within one second of this time.
     */
    private long lastKeyTime;
    private TextField passwordField;
    private Image backgroundImage;

    public QuickMatchScreen() {
        this.spacing = 3;
        this.superQuickButton = new RichTextLabel("\u8d85\u7d1a\u901f\u914d");
        this.battleListButton = new RichTextLabel("\u7d04\u6230\u5217\u8868");
        this.backMenuItem = new RichTextLabel("\u8fd4\u56de");
        this.cancelCommand = new TextButton("\u53d6\u6d88");
        this.quickCommand = new TextButton(null, "\u901f\u914d");
        this.okCommand = new TextButton(null, "\u78ba\u5b9a");
        this.menuCommand = new TextButton(null, "\u83dc\u55ae");
        this.okLabel = "\u78ba\u5b9a";
        this.backLabel = "\u8fd4\u56de";
        this.roomCells = new Vector();
        this.selector = new AnimatedImage();
    }

    /**
     * On the first call, loads the arrow and cell images and fixes cellStep and spacing; every
     * call clears old children and cells and rebuilds the name, info and description panels for
     * the new mode.
     */
    public void enter(int newMode) {
        this.innerX = 2;
        this.innerWidth = this.width - this.innerX * 2;
        if (this.cellImage == null) {
            final Image[] images = UiUtil.createImages(new int[] { 17, 43 }, "comm.pak");
            (this.leftArrow = new AnimatedImage()).setImageFrames(images[0], 1);
            (this.rightArrow = new AnimatedImage()).setImageFrames(images[0], 1);
            this.rightArrow.setFrameValue(131072);
            this.cellImage = images[1];
            // The cell image holds two frames side by side, so half its width is one cell.
            // Example: innerWidth 236, arrow width 10, image width 60 gives (236 - 20) / (30 + 3)
            // = 6 cells.
            this.cellStep = (this.innerWidth - this.leftArrow.getWidth2() * 2) / (this.cellImage.getWidth() / 2 + this.spacing);
            // Spreads the leftover width over the gaps. Continuing the example, 216 % 33 = 18 and
            // 18 / 6 = 3, so spacing becomes 6, and 6 * (30 + 6) fills the 216 pixels exactly.
            this.spacing += (this.innerWidth - this.leftArrow.getWidth2() * 2) % (this.cellImage.getWidth() / 2 + this.spacing) / this.cellStep;
        }
        super.clearChildren();
        this.roomCells.removeAllElements();
        this.mode = newMode;
        GameRoom.phase = this.mode;
        super.setButtonLabel(null, new StringBuffer().append(QuickMatchScreen.nickname).append("\u901f\u914d\u958b\u5c40").toString());
        final int innerY = this.innerY;
        this.listX = this.innerX + this.leftArrow.getWidth2();
        this.listY = innerY + 2;
        // Each arrow's int slot 0 holds an edge of the visible window: the index of the first cell
        // on the left and the last cell on the right, here 0 and cellStep - 1.
        this.leftArrow.setInt(0, 0);
        // Centers both arrows vertically on the cell row.
        this.leftArrow.setPosition(0, this.listY + (this.cellImage.getHeight() - this.leftArrow.getHeight2()) / 2);
        this.rightArrow.setInt(0, this.cellStep - 1);
        this.rightArrow.setPosition(this.width - this.rightArrow.getWidth2(), this.listY + (this.cellImage.getHeight() - this.leftArrow.getHeight2()) / 2);
        // The room panel starts 8 pixels below the cell strip.
        final int panelY = this.listY + this.cellImage.getHeight() + 8;
        final Image[] images2 = UiUtil.createImages(new int[] { 41, 42, 65 }, "comm.pak");
        this.badge = new AnimatedImage();
        this.badgeImage = images2[1];
        this.badge.setImageFrames(images2[0], 1);
        this.badge.setFrameValue(0);
        (this.roomPanel = new Widget()).cornerRadius = 15;
        this.roomPanel.fillColor = 11070458;
        this.roomPanel.borderColors = new int[] { 1545920 };
        // The panel stretches down to 3 pixels above the command bar.
        this.roomPanel.setBounds(this.innerX, panelY, this.innerWidth, this.height - panelY - this.getBarHeight() - 3);
        (this.roomNameButton = new RichTextLabel("\u623f")).textColor = 0;
        this.roomNameButton.setAlign(1);
        this.roomNameButton.selectable = false;
        this.roomNameButton.color = 0;
        this.roomNameButton.textColor = 0;
        this.roomNameButton.setPosition((this.roomPanel.getWidth2() - this.roomNameButton.getWidth2()) / 2, 3);
        (this.infoPanel = new Widget()).setBounds(0, this.roomNameButton.getY() + this.roomNameButton.getHeight2() + 3, this.innerWidth, Math.max(this.badge.getHeight2(), this.badgeImage.getHeight()));
        (this.descriptionList = new TextField2()).getTextBlock().setAlign(0);
        this.descriptionList.gradientColors = null;
        final int descY = this.infoPanel.getY() + this.infoPanel.getHeight2() + 3;
        // The description takes the rest of the panel below the info row, with a 3 pixel margin on
        // each side.
        this.descriptionList.setBounds(3, descY, this.innerWidth - 6, this.roomPanel.getHeight2() - descY - 3);
        this.descriptionList.wordWrap = false;
        this.roomPanel.addChild(this.roomNameButton);
        this.roomPanel.addChild(this.infoPanel);
        this.roomPanel.addChild(this.descriptionList);
        (this.enterIcon = new AnimatedImage()).setImageFrames(images2[2], 1);
        // Overlaps the panel top by one pixel; selectRoom recenters its x over the selected cell.
        this.enterIcon.setPosition(this.x, this.roomPanel.getY() - this.enterIcon.getHeight2() + 1);
        super.addChild(this.roomPanel);
        super.addChild(this.enterIcon);
        this.refreshButtons();
    }

    /**
     * The right soft button becomes the menu only when the selected room's slot 7 is 1; with no
     * selection, or any other value, it is the back button.
     */
    public void refreshButtons() {
        if (this.selector != null) {
            final AnimatedImage room = (AnimatedImage) this.selector.getObject(0);
            if (room != null && room.getInt(7) == 1) {
                this.setButtons(this.quickCommand, this.menuCommand);
                return;
            }
        }
        this.setButtons(this.quickCommand, this.getBackButton());
    }

    /**
     * Every non-null array is read at the same index as pairs, so each must be at least as long as
     * pairs. Slot layout per cell: 0 id, 1 state, 2 levelCaps, 3 stakes, 4 phases, 5 extraCounts,
     * 6 modes, 7 extraBytes, 8 playerCounts.
     */
    public void populateRooms(final String[][] pairs, final int[] roomIds, final int[] roomStates, final int[] levelCaps, final int[] playerCounts, final int[] stakes, final int[] phases, final int[] extraCounts, final int[] modes, final int[] extraBytes) {
        if (pairs == null || pairs.length == 0 || this.cellImage == null) {
            return;
        }
        // Replaces any earlier list instead of appending to it.
        this.roomCells.removeAllElements();
        final int count = pairs.length;
        final int halfWidth = this.cellImage.getWidth() / 2;
        for (int i = 0; i < count; ++i) {
            final AnimatedImage cell = new AnimatedImage();
            cell.setImageFrames(this.cellImage, 2);
            // State 1 shows the second frame of the two-frame cell image.
            if (roomStates[i] == 1) {
                cell.setFrameValue(1);
            }
            if (pairs != null) {
                cell.setObject(0, pairs[i]);
            }
            if (roomIds != null) {
                cell.setInt(0, roomIds[i]);
            }
            if (roomStates != null) {
                cell.setInt(1, roomStates[i]);
            }
            if (playerCounts != null) {
                cell.setInt(8, playerCounts[i]);
            }
            if (levelCaps != null) {
                cell.setInt(2, levelCaps[i]);
            }
            if (stakes != null) {
                cell.setInt(3, stakes[i]);
            }
            if (phases != null) {
                cell.setInt(4, phases[i]);
            }
            if (extraCounts != null) {
                cell.setInt(5, extraCounts[i]);
            }
            if (modes != null) {
                cell.setInt(6, modes[i]);
            }
            if (extraBytes != null) {
                cell.setInt(7, extraBytes[i]);
            }
            // Lays the cells in a row starting at listX. Example with halfWidth 30 and spacing 6:
            // cell 0 at listX + 3 and cell 2 at listX + 75. Cells past cellStep sit off to the
            // right and are clipped in paintFill.
            cell.setPosition(this.listX + this.spacing / 2 + (halfWidth + this.spacing) * i, this.listY);
            this.roomCells.addElement(cell);
        }
        // The first room always starts selected, which also sets the arrows and buttons.
        this.selectRoom((AnimatedImage) this.roomCells.firstElement());
    }

    /**
     * Moves the selection one step (dir is -1 or 1) and clamps it to the list ends. When the
     * target leaves the window, every cell shifts and both window edges move by the same amount.
     * Example: with cellStep 6, window 0..5 and cell 5 selected, pressing right gives target 6 and
     * shift 1. Every cell then moves left by one cell pitch, and the window becomes 1..6.
     */
    private void scrollRooms(final int dir) {
        final AnimatedImage current = (AnimatedImage) this.selector.getObject(0);
        final int leftLimit = this.leftArrow.getInt(0);
        final int rightLimit = this.rightArrow.getInt(0);
        final int curIndex = this.roomCells.indexOf(current);
        final int size = this.roomCells.size();
        int target = curIndex + dir;
        if (target < 0) {
            target = 0;
        }
        if (target >= size) {
            target = size - 1;
        }
        // At either end the clamp makes target equal curIndex, so shift is 0 and nothing moves.
        final int shift = target - curIndex;
        int cellDelta = 0;
        // The cell pitch is measured from the first two cells, so a single-cell list never shifts.
        if (size > 1) {
            cellDelta = ((AnimatedImage) this.roomCells.elementAt(1)).getX() - ((AnimatedImage) this.roomCells.elementAt(0)).getX();
        }
        if (target < leftLimit || target > rightLimit) {
            for (int j = this.roomCells.size() - 1; j >= 0; --j) {
                final AnimatedImage cell = (AnimatedImage) this.roomCells.elementAt(j);
                cell.setPosition(cell.getX() - shift * cellDelta, cell.getY());
            }
            this.leftArrow.setInt(0, leftLimit + shift);
            this.rightArrow.setInt(0, rightLimit + shift);
        }
        if (target != -1) {
            this.selectRoom((AnimatedImage) this.roomCells.elementAt(target));
        }
    }

    /**
     * Lowers the previous cell by 2 pixels and raises the new one by 2, so only the selected cell
     * stands raised. Reselecting the same cell lowers and then raises it, with no net move.
     */
    public void selectRoom(final AnimatedImage room) {
        final AnimatedImage prev = (AnimatedImage) this.selector.getObject(0);
        final int offset = 2;
        if (prev != null) {
            prev.setPosition(prev.getX(), prev.getY() + offset);
        }
        room.setPosition(room.getX(), room.getY() - offset);
        final int pad = 3;
        // The selector is the cell plus 3 pixels on each side horizontally and 9 pixels extra
        // height.
        this.selector.setImageRegion(null, 0, 0, room.getWidth2() + 2 * pad, room.getHeight2() + 3 * pad, 1);
        this.selector.setPosition(room.getX() - pad, room.getY());
        this.selector.setObject(0, room);
        this.enterIcon.setPosition(this.selector.getX() + (this.selector.getWidth2() - this.enterIcon.getWidth2()) / 2, this.enterIcon.getY());
        // The info row is rebuilt from scratch on each selection, so old digits do not pile up.
        this.infoPanel.clearChildren();
        // The count from slot 8 is drawn with a 10-frame digit sheet, one sprite per digit, after
        // the badge. The row is centered using the width of all digits plus the badge. Example:
        // 125 gives three sprites showing frames 1, 2 and 5.
        final String text = Integer.toString(room.getInt(8));
        final int digitsWidth = text.length() * (this.badgeImage.getWidth() / 10) + this.badge.getWidth2();
        this.badge.setPosition((this.infoPanel.getWidth2() - digitsWidth) / 2, 0);
        this.infoPanel.addChild(this.badge);
        final AnimatedImage[] digits = new AnimatedImage[text.length()];
        int digitX = this.badge.getX() + this.badge.getWidth2();
        final int digitY = this.badge.getY();
        for (int k = 0; k < digits.length; ++k) {
            (digits[k] = new AnimatedImage()).setImageFrames(this.badgeImage, 10);
            final int digit = Integer.parseInt(text.substring(k, k + 1));
            digits[k].setFrameValue(digit);
            digits[k].setPosition(digitX, digitY);
            digitX = digits[k].getX() + digits[k].getWidth2();
            this.infoPanel.addChild(digits[k]);
        }
        // Object slot 0 holds {name, description}, as built in onRoomListReceived.
        final String[] lines = (String[]) room.getObject(0);
        this.roomNameButton.setText(lines[0]);
        this.roomNameButton.setPosition((this.roomPanel.getWidth2() - this.roomNameButton.getWidth2()) / 2, this.roomNameButton.getY());
        this.descriptionList.setTextWrapped(lines[1], true);
        if (this.roomCells.size() > 0) {
            final int leftLimit = this.leftArrow.getInt(0);
            final int rightLimit = this.rightArrow.getInt(0);
            // The right arrow stays visible while cells exist past the window; the left arrow
            // stays visible while cells exist before it.
            this.rightArrow.visible = (rightLimit < this.roomCells.size() - 1);
            this.leftArrow.visible = (leftLimit > 0);
        }
        this.refreshButtons();
    }

    /**
     * Draws the backdrop, the box behind the selected cell, then the cells clipped to the window,
     * and then the arrows.
     */
    public void paintFill(final Graphics graphics) {
        final int margin = 10;
        graphics.setColor(1999811);
        graphics.fillRect(0, 0, this.width, this.height);
        if (this.backgroundImage == null) {
            // Loaded lazily on the first paint and reused afterwards.
            this.backgroundImage = UiUtil.createImages(new int[] { 0 }, "/local.pak")[0];
        }
        UiUtil.tileImage(graphics, this.backgroundImage, 0, this.getContentWidth(), this.width, this.roomPanel.getY() - this.getContentWidth());
        final int boxX = this.selector.getX() - 2;
        final int boxY = this.listY - 2;
        final int boxW = this.selector.getWidth2() + 2;
        final int boxH = this.cellImage.getHeight() + 2;
        UiUtil.fillGradientRect(graphics, boxX + 1, boxY + 1, boxW - 2, boxH - 2, 8707387, 8707387, true);
        graphics.setColor(11857569);
        graphics.drawRoundRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 8, 8);
        graphics.setColor(3838240);
        graphics.drawRoundRect(boxX, boxY, boxW, boxH, 8, 8);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Clips to exactly cellStep cells from listX, for example 6 * (30 + 6) = 216 pixels, so
        // shifted cells outside the window are hidden. The previous clip is restored afterwards.
        graphics.setClip(this.listX, 0, this.cellStep * (this.cellImage.getWidth() / 2 + this.spacing), this.height);
        for (int k = this.roomCells.size() - 1; k >= 0; --k) {
            ((AnimatedImage) this.roomCells.elementAt(k)).paint(graphics);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Arrows are drawn only when at least one cell exists.
        if (this.roomCells.size() != 0) {
            this.leftArrow.paint(graphics);
            this.rightArrow.paint(graphics);
        }
    }

    public void paintChildren(final Graphics graphics) {
        super.paintChildren(graphics);
    }

    public boolean handleKey(final int keyCode, final int action) {
        // The time is stamped before delegating, so keys consumed by the base class also start the
        // one-second command lockout.
        this.lastKeyTime = System.currentTimeMillis();
        if (super.handleKey(keyCode, action)) {
            return true;
        }
        // Action 2 moves the selection one cell left and action 5 one cell right; the strip
        // scrolls when the selection leaves the window.
        if (action == 2) {
            this.scrollRooms(-1);
            return true;
        }
        if (action == 5) {
            this.scrollRooms(1);
            return true;
        }
        return false;
    }

    public boolean dispatchCommand(final Object o, final Widget sender) {
        // Quick join acts only in modes 0 and 1. In mode 1 it also needs slot 7 of the room to be
        // 1. Other modes, or no selection, still consume the command.
        if (this.quickCommand.equals(o)) {
            final AnimatedImage room = (AnimatedImage) this.selector.getObject(0);
            switch (this.mode) {
                case 0:
                case 1: {
                    if (room != null) {
                        room.getInt(1);
                        final boolean open = room.getInt(7) == 1;
                        if (this.mode != 1 || open) {
                            this.enterRoom(room, "");
                            break;
                        }
                        DialogPanel.showMessage("\u8a72\u623f\u9593\u4e0d\u5141\u8a31\u7d04\u6230\uff01");
                        break;
                    }
                    break;
                }
            }
            return true;
        }
        if (this.menuCommand.equals(o)) {
            super.setButtonLabel(null, new StringBuffer().append(QuickMatchScreen.nickname).append("\u901f\u914d\u958b\u5c40").toString());
            final PopupMenu menu = new PopupMenu(null, this);
            menu.setItems(new RichTextLabel[] { this.superQuickButton, this.battleListButton, this.backMenuItem });
            // Anchors the popup at the bottom-right corner, just above the command bar.
            menu.setPosition(this.width - menu.getWidth2(), this.height - this.getBarHeight() - menu.getHeight2());
            menu.attachToCurrent();
            return true;
        }
        // Reached from the CommandBar built in the superQuickButton branch, whose next handler is
        // this screen. Opens a native Form whose password field accepts at most 8 characters; its
        // OK and BACK commands come back through commandAction.
        if (this.okCommand.equals(o)) {
            ScreenHost.setScreen(this);
            final Form form = new Form(this.superQuickButton.getFirstLine());
            this.passwordField = new TextField("\u8acb\u8f38\u5165\u53e3\u4ee4\uff1a", "", 8, 0);
            form.append("\u6b61\u8fce\u9032\u5165\u8d85\u7d1a\u901f\u914d\uff01");
            form.append(this.passwordField);
            form.append("\u8acb\u8f38\u5165\u6578\u4f4d\u6216\u5b57\u6bcd\uff0c8\u500b\u5b57\u5143\u4ee5\u5167\uff01");
            form.addCommand(new Command(this.okLabel, 4, 1));
            form.addCommand(new Command(this.backLabel, 2, 2));
            form.setCommandListener(this);
            this.passwordField.setString("");
            ScreenHost.setScreen(form);
            return true;
        }
        // Shows the text for the password join and an OK button, but only if the selected room
        // passes checkRoomAccess.
        if (this.superQuickButton.equals(o)) {
            if (!this.checkRoomAccess((AnimatedImage) this.selector.getObject(0))) {
                return true;
            }
            final String text = PakReader.loadString(38);
            final CommandBar cmdBar = new CommandBar();
            cmdBar.gradientColors = this.getBarColors();
            cmdBar.setButtonLabel(null, this.superQuickButton.getFirstLine());
            final TextField2 field = new TextField2();
            field.setBounds(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
            field.setText(text);
            cmdBar.addChild(field);
            cmdBar.setButtons(this.okCommand, null);
            cmdBar.setNextHandler(this);
            ScreenHost.setScreen(cmdBar);
            return true;
        }
        // Switches to mode 0 with GameRoom.phase 1 and loads the room's settings. It then overlays
        // the friend list for the current game.
        if (this.battleListButton.equals(o)) {
            final AnimatedImage room = (AnimatedImage) this.selector.getObject(0);
            if (!this.checkRoomAccess(room)) {
                return true;
            }
            this.mode = 0;
            GameRoom.phase = 1;
            this.applyRoomSettings(room);
            final FriendPanel friends = new FriendPanel();
            friends.showDetail(this, GameRoom.roomId);
            this.setOverlay(friends);
            FriendPanel.loadList(12, 0);
            return true;
        } else {
            // The back menu item and the bar's back button both return to region selection.
            if (this.backMenuItem.equals(o) || o == this.getBackButton()) {
                HomeScreen.openRegionSelect();
                return true;
            }
            return false;
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // Ignores form commands within 1000 ms of the last key press on this screen.
        if (System.currentTimeMillis() - this.lastKeyTime < 1000L) {
            return;
        }
        final String label = command.getLabel();
        // Only the OK and back labels are handled. OK with a non-null entry is validated and
        // joins; back, or a null entry, just returns to the canvas.
        if (this.okLabel.equals(label) || this.backLabel.equals(label)) {
            final String input = this.passwordField.getString();
            if (input != null && this.okLabel.equals(label)) {
                // Empty input is invalid, and so is any character outside ASCII 0–9, a–z and A–Z.
                // For example, "ab12" passes and "a b" fails.
                boolean invalid = input.length() == 0;
                for (int k = input.length() - 1; k >= 0; --k) {
                    final char ch = input.charAt(k);
                    if (ch < '0' || ch > '9') {
                        if (ch < 'a' || ch > 'z') {
                            if (ch < 'A' || ch > 'Z') {
                                invalid = true;
                                break;
                            }
                        }
                    }
                }
                if (invalid) {
                    // Shows an error for 2000 ms; no join is sent and the user can enter the
                    // password again.
                    final Alert alert = new Alert("", "\u53e3\u4ee4\u683c\u5f0f\u6216\u5b57\u6578\u932f\u8aa4\uff0c\u8acb\u91cd\u65b0\u8f38\u5165\u3002", null, AlertType.ERROR);
                    alert.setTimeout(2000);
                    ScreenHost.setScreen(alert);
                    return;
                }
                // Mode 3 makes enterRoom show the waiting page and pass the password to the
                // server.
                this.mode = 3;
                GameRoom.phase = this.mode;
                this.enterRoom((AnimatedImage) this.selector.getObject(0), input);
                ScreenHost.setScreen(ScreenHost.canvas);
            } else {
                ScreenHost.setScreen(ScreenHost.canvas);
            }
        }
    }

    /**
     * Copies the cell's slots into GameRoom statics: slot 0 to roomLevel, 2 to playerCount, 4 to
     * extraCount, 3 to levelCap and 1 to roomType. specialMode is true when slot 6 equals 1. A
     * null room leaves the statics unchanged.
     */
    private void applyRoomSettings(final AnimatedImage room) {
        if (room != null) {
            GameRoom.roomLevel = room.getInt(0);
            GameRoom.playerCount = room.getInt(2);
            GameRoom.extraCount = room.getInt(4);
            GameRoom.levelCap = room.getInt(3);
            GameRoom.roomType = room.getInt(1);
            GameRoom.specialMode = (room.getInt(6) == 1);
        }
    }

    /**
     * Each row lists the slot 3 values allowed for one game, and the row is chosen by the position
     * of GameRoom.roomId in supportedGames(). A null row allows any value. Example: with row {2,
     * 3, 1}, value 2 passes, while 4 shows string 18 and returns false.
     */
    private boolean checkRoomAccess(final AnimatedImage room) {
        final int level = room.getInt(3);
        final int[][] allowed = null;
        final int[][] allowedLevels = { { 2, 1, 7, 41 }, null, { 21, 31, 41, 1 }, { 2, 3, 1 }, { 2, 1 }, null };
        final int[] allowedLevels2 = allowedLevels[UiUtil.indexOfInt(GameRoom.roomId, GameRoom.supportedGames())];
        if (allowedLevels2 != null && UiUtil.indexOfInt(level, allowedLevels2) == -1) {
            DialogPanel.showMessage(PakReader.loadString(18));
            return false;
        }
        return true;
    }

    /**
     * Checks access and loads the settings, then picks the game screen from GameRoom.roomId; an id
     * not listed leaves roomScreen null.
     */
    public void enterRoom(final AnimatedImage room, final String password) {
        if (room != null) {
            if (!this.checkRoomAccess(room)) {
                return;
            }
            this.applyRoomSettings(room);
            GameRoom roomScreen = null;
            if (GameRoom.roomId == 1001) {
                roomScreen = new CardGameCanvas();
            } else if (GameRoom.roomId == 1016) {
                roomScreen = new GameScreen2();
            } else if (GameRoom.roomId == 1081) {
                roomScreen = new ChessRoomGame();
            } else if (GameRoom.roomId == 1082) {
                // 1082：此版本沒有該遊戲的類別
            } else if (GameRoom.roomId == 1009) {
                roomScreen = new ThreeCardsGame();
            } else if (GameRoom.roomId == 1012) {
                roomScreen = new ChessGame();
            }
            // Phase 1 with a non-zero stake joins directly with the stake, unless slot 6 of the
            // room is 1, which shows a refusal instead.
            if (GameRoom.phase == 1 && GameRoom.stake != 0) {
                final boolean hasSpecial = room.getInt(6) == 1;
                if (hasSpecial) {
                    DialogPanel.showMessage("\u8a72\u623f\u9593\u4e0d\u5141\u8a31\u7d04\u6230\uff01");
                } else {
                    GameRoom.sendPlayerJoin(GameRoom.stake, GameRoom.roomId, GameRoom.roomLevel, "");
                    ScreenHost.setScreen(roomScreen);
                }
            } else {
                // Mode 3 shows the game screen with a waiting page. Other modes show a progress
                // panel that falls back to the game screen. Both then send the room id from slot 0
                // with the mode and password.
                if (this.mode == 3) {
                    ScreenHost.setScreen(ScreenHost.canvas);
                    AppController.setScreen(roomScreen);
                    AppController.openSimplePage("\u6b63\u5728\u7b49\u5f85\u5176\u4ed6\u73a9\u5bb6\uff0c\u8acb\u7a0d\u4faf.");
                } else {
                    final ProgressPanel progress = new ProgressPanel("\u6b63\u5728\u901f\u914d...", 5, 20);
                    progress.setBackComponent(roomScreen);
                    AppController.setScreen(progress);
                }
                GameRoom.sendRoomCommand(room.getInt(0), this.mode, password);
            }
        }
    }

    /**
     * Kind 2 is passed to the shop handler; any other kind shows a dialog with a single cancel
     * button.
     */
    public void showMessage(final int kind, final String message) {
        this.setBackComponent(null);
        if (kind == 2) {
            AppController.handleShopAction(0, message);
        } else {
            final DialogPanel dialog = new DialogPanel("\u63d0\u793a", this, null);
            dialog.createTextArea(message);
            dialog.setButtons(null, this.cancelCommand);
            dialog.attachToCurrent();
        }
    }

    /**
     * Each record is read in a fixed order: int id, string name, unsigned byte state, unsigned
     * byte type, string description, five unsigned shorts, and an unsigned byte mode. The leading
     * int is read and discarded.
     */
    public void onRoomListReceived(final int type, final ByteReader reader) {
        reader.readInt();
        final int count = reader.readUnsignedShort();
        final int[] roomIds = new int[count];
        final String[] roomNames = new String[count];
        final int[] roomStates = new int[count];
        final int[] roomTypes = new int[count];
        final String[] roomDescs = new String[count];
        final int[] playerCounts = new int[count];
        final int[] levelCaps = new int[count];
        final int[] stakes = new int[count];
        final int[] phases = new int[count];
        final int[] extraCounts = new int[count];
        final int[] modes = new int[count];
        final int[] extraBytes = new int[count];
        for (int i = 0; i < count; ++i) {
            roomIds[i] = reader.readInt();
            roomNames[i] = reader.readString();
            roomStates[i] = reader.readUnsignedByte();
            roomTypes[i] = reader.readUnsignedByte();
            roomDescs[i] = reader.readString();
            playerCounts[i] = reader.readUnsignedShort();
            levelCaps[i] = reader.readUnsignedShort();
            stakes[i] = reader.readUnsignedShort();
            phases[i] = reader.readUnsignedShort();
            extraCounts[i] = reader.readUnsignedShort();
            modes[i] = reader.readUnsignedByte();
        }
        // The list is read in full but dropped while GameRoom.busy is set.
        if (GameRoom.busy) {
            return;
        }
        // An empty list returns to region selection and shows a failure message.
        if (count <= 0) {
            HomeScreen.openRegionSelect();
            DialogPanel.show((String) null, "\u7372\u53d6\u904a\u6232\u5340\u5931\u6557\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\uff01");
            return;
        }
        reader.readString();
        try {
            // An optional trailing block of bytes fills slot 7 of each room in order. Any read
            // exception ends the block quietly, and rooms not reached keep 0.
            final int extraLen = reader.readUnsignedShort();
            for (int i = 0; i < extraLen; ++i) {
                extraBytes[i] = reader.readByte();
            }
        }
        catch (Exception ex) {}
        final String[][] pairs = new String[count][];
        for (int i = 0; i < count; ++i) {
            pairs[i] = new String[] { roomNames[i], roomDescs[i].toString() };
        }
        this.populateRooms(pairs, roomIds, roomStates, levelCaps, playerCounts, stakes, phases, extraCounts, modes, extraBytes);
        // Shows this screen once the cells are populated.
        AppController.setScreen(this);
    }
}
