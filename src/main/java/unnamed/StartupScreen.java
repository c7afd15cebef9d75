/*
 * Runs the startup flow and the main menu, then starts login and handles the server's replies. The
 * splash image fades in from a black overlay while deactivate() counts calls. After that the
 * screen shows either a sound prompt (state 11) or the five-entry menu (state 12), and
 * paintContent and handleKey branch on the same state field. Picking a login entry opens a
 * subscription screen; once that screen is clickable, deactivate() sends the login packet through
 * sendLogin. Replies arrive in dispatchAction, which stores account data and starts a resource
 * download; onChildSelected then parses the item list and moves on.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 啟動畫面 / 選單畫面
 */
public class StartupScreen extends CommandBar implements CommandListener {
    /**
     * Splash image drawn in states up to 10; releaseBackground drops it once the prompt or menu
     * takes over.
     */
    private Image backgroundImage; // 背景圖片

    /**
     * Shared label sprite cut into five cells, one per menu entry; paintContent moves and reframes
     * it for every unselected row in turn.
     */
    private AnimatedImage optionButton;
    /**
     * Same role as optionButton, but used only for the selected row.
     */
    private AnimatedImage selectedOptionButton;

    /**
     * Logo drawn centred at the top of the menu; its height decides whether a background colour is
     * set.
     */
    private AnimatedImage logoSprite;

    /**
     * One frame sprite per menu entry, each cut into two cells: cell 0 for the selected look, cell
     * 1 for the others.
     */
    private AnimatedImage[] optionButtons = new AnimatedImage[5];

    /**
     * Left and right pointers beside the selected entry; both blink by switching between their two
     * cells.
     */
    private AnimatedImage[] arrowSprites = new AnimatedImage[2];

    /**
     * Up and down scroll hints; entry 0 always shows cell 0 and entry 1 cell 1.
     */
    private AnimatedImage[] scrollArrows = new AnimatedImage[2];

    /**
     * Marker drawn beside the focused sound row; loaded lazily the first time layoutMenu runs.
     */
    private AnimatedImage soundIcon; 

    private final String soundPromptText; // "是否打開聲音？"

    /**
     * Text drawn on the first sound row of the prompt (row1Y).
     */
    private final String emptyLabel;
    /**
     * Text drawn on the second sound row of the prompt (row2Y).
     */
    private final String blankLabel;

    private final String dontShowAgainText; // "以後不再提示"

    private final String spaceText;

    private int menuTop; // 聲音提示菜單頂部 Y 坐標
    private int checkboxX; // 複選框 X 坐標
    private int row1Y; // 聲音開關行 Y 坐標
    private int row2Y; // 聲音關閉行 Y 坐標
    private int checkRowY; // 複選框行 Y 坐標
    private int selectedCode; // 選中的聲音等級
    private int levelIndex; // 等級索引
    private boolean checkboxChecked; // 「以後不再提示」複選框狀態
    private int[] levelOptions = { 20, 40, 60, 80, 100 }; // 可選等級列表
    /**
     * Alpha of the black overlay over the splash image: 255 hides the image fully and 0 leaves it
     * fully visible.
     */
    private int fadeAlpha;

    /**
     * Static, so the offset outlives one StartupScreen instance and is shared by all of them.
     */
    private static int scrollOffset; // 選項列表滾動偏移
    /**
     * Meaning depends on state: in the prompt it is the focused row (0 and 1 the sound rows, 2 the
     * checkbox), in the menu the focused entry 0 to 4. Being static and shared, it is reset by
     * both constructor paths.
     */
    private static int selectedIndex = 0;

    // 1-10: 啟動圖淡出, 11: 聲音提示, 12: 主選單
    private int state;

    /**
     * Line height of the primary theme font; every row step in the sound prompt is built from it.
     */
    private final int fontHeight;

    public boolean loading;

    /**
     * Time of the last arrow blink; paintContent toggles the arrows once at least 301 ms have
     * passed since then.
     */
    private long lastBlinkTime;

    private boolean ready;
    /**
     * Set by activateSelected: 1 for the first menu entry, 0 for the second. onChildSelected later
     * uses it to open the home screen (0) or region select (1).
     */
    private int pendingAction;
    /**
     * Counts deactivate calls. During the splash it gates the state change (more than 14 calls);
     * in the menu it paces the label animation and wraps after 10000.
     */
    private long frameCounter;
    /**
     * Login screen opened from the menu; deactivate() watches it and clears it as soon as it
     * becomes clickable.
     */
    private LoginScreen pendingPanel;

    private boolean visible2;

    private TextField inputField;
    private TextField countryCodeField;
    private ChoiceGroup optionGroup;

    /**
     * Selects the form commandAction handles: 0 for the password form, 4 for the phone number
     * form.
     */
    private int formMode;

    /**
     * Carries the init packet's reader through the resource download so that onChildSelected can
     * parse it afterwards; it is matched there by identity.
     */
    private Widget pendingRequest;

    /**
     * Set to 1 when a recharge check reports success in onChildSelected.
     */
    public static int bonusFlag;

    private boolean firstLaunch;

    static {
        scrollOffset = 0;
        bonusFlag = 0;
    }

    /**
     * With showSplash the splash images and fade run first. Without it the menu is built at once,
     * as handleServerReply does when type 65797 reports a non-zero status.
     */
    public StartupScreen(boolean showSplash) {
        this.soundPromptText = "\u662F\u5426\u6253\u958B\u8072\u97F3\uFF1F";
        this.emptyLabel = "";
        this.blankLabel = "";
        this.dontShowAgainText = "\u4EE5\u5F8C\u4E0D\u518D\u63D0\u793A";
        this.spaceText = " ";
        this.levelOptions = new int[] { 20, 40, 60, 80, 100 };
        this.fadeAlpha = 255;
        // -1 means no phase yet; one of the two calls below replaces it with 1 or 12.
        this.state = -1;
        this.fontHeight = Theme.getPrimaryHeight();
        this.loading = false;
        this.ready = false;
        this.pendingAction = 0;
        this.visible2 = true;
        this.inputField = null;
        this.countryCodeField = null;
        this.optionGroup = null;
        this.formMode = -1;
        this.barHeightValue = 0;
        if (showSplash) {
            this.loadResources();
        } else {
            this.initMenu();
        }
    }

    /**
     * Loads the first splash image and enters state 1. It preselects the volume currently in
     * SoundPlayer, so the prompt's level steps start from that value.
     */
    private void loadResources() {
        int[] imageIds = { 17 };
        this.backgroundImage = UiUtil.createImages(imageIds, "/local.pak")[0];
        this.state = 1;
        StartupScreen.selectedIndex = 0;
        this.selectedCode = SoundPlayer.volume;
        // Position of the current volume in levelOptions; key handling steps this index and wraps
        // it around the five levels.
        this.levelIndex = UiUtil.indexOfInt(this.selectedCode, this.levelOptions);
    }

    /**
     * Loads the menu sprites and enters state 12. The sprites come back in the order of
     * resourceIds, so i must be consumed in that order: logo, normal label, selected label, button
     * frame, pointer arrows, scroll arrows.
     */
    private void initMenu() {
        String resourceFile = "/local.pak";
        int[] resourceIds = { 4, 23, 24, 1, 8, 18 };
        AnimatedImage[] sprites = UiUtil.createSprites(resourceIds, resourceFile);
        int i = 0;
        (this.logoSprite = sprites[i++])
                .setPosition((this.getWidth2() - this.logoSprite.getWidth2()) / 2, 0);
        // A logo shorter than the screen leaves a gap below it, which is filled with background
        // colour 0x3FB2DF.
        if (this.logoSprite.getHeight2() < this.getHeight2()) {
            this.setBackgroundColor(4174559);
        }
        this.optionButton = sprites[i++];
        this.selectedOptionButton = sprites[i++];
        AnimatedImage animatedImage = sprites[i++];
        // Both label sprites are cut into five cells; paintContent picks cell frameIdx so each row
        // shows its own label.
        this.optionButton.setImageGrid(this.optionButton.getImage(), 1, 5);
        this.selectedOptionButton.setImageGrid(this.selectedOptionButton.getImage(), 1, 5);
        // All frame sprites share one image; they start hidden, and paintContent makes each one
        // visible when it draws it.
        for (int j = 0; j < this.optionButtons.length; ++j) {
            this.optionButtons[j] = new AnimatedImage();
            this.optionButtons[j].setImageGrid(animatedImage.getImage(), 1, 2);
            this.optionButtons[j].visible = false;
        }
        AnimatedImage animatedImage2 = sprites[i++];
        (this.arrowSprites[0] = new AnimatedImage()).setImageGrid(animatedImage2.getImage(), 2, 1);
        (this.arrowSprites[1] = new AnimatedImage()).setImageGrid(animatedImage2.getImage(), 2, 1);
        AnimatedImage animatedImage3 = sprites[i++];
        (this.scrollArrows[0] = new AnimatedImage()).setImageGrid(animatedImage3.getImage(), 1, 2);
        // The up hint uses cell 0 and the down hint cell 1 of the same two-cell image.
        this.scrollArrows[0].setFrameValue(0);
        (this.scrollArrows[1] = new AnimatedImage()).setImageGrid(animatedImage3.getImage(), 1, 2);
        this.scrollArrows[1].setFrameValue(1);
        this.state = 12;
        // Both static indexes restart at zero, so the first entry is focused and no rotation is
        // applied.
        StartupScreen.selectedIndex = 0;
        StartupScreen.scrollOffset = 0;
    }

    private void releaseBackground() {
        this.backgroundImage = null;
    }

    /**
     * Drops the image and field references; applyLoginData calls this once login data has arrived.
     */
    public void releaseResources() {
        this.releaseBackground();
        this.logoSprite = null;
        this.optionButton = null;
        this.selectedOptionButton = null;
        this.inputField = null;
        this.countryCodeField = null;
    }

    /**
     * Lowers the overlay alpha by 8 and clamps it at 0. Starting from 255 this takes 32 calls: 255
     * - 8*31 = 7, then -1 is clamped to 0.
     */
    private void fadeOut() {
        this.fadeAlpha -= 8;
        if (this.fadeAlpha <= 0) {
            this.fadeAlpha = 0;
        }
    }

    /**
     * Computes the prompt geometry. menuTop centres four rows of fontHeight + 10: a 320 pixel high
     * screen with fontHeight 20 gives (320 - 4*30) / 2 = 100. checkboxX sits a 10 pixel box plus a
     * 3 pixel gap left of the centred checkbox text.
     */
    private void layoutMenu() {
        this.menuTop = (this.getHeight2() - (this.fontHeight + 10) * 4) / 2;
        this.checkboxX = (this.getWidth2()
                - UiUtil.stringWidth(this.dontShowAgainText, Theme.getPrimaryFont())) / 2 - 10 - 3;
        if (this.soundIcon == null) {
            String resourceFile = "/local.pak";
            int[] resourceIds = { 7 };
            this.soundIcon = UiUtil.createSprites(resourceIds, resourceFile)[0];
        }
    }

    /**
     * Draws the prompt on black from top to bottom: question, first sound row, second sound row,
     * checkbox row. It records row1Y, row2Y and checkRowY as it goes.
     */
    private void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth2(), this.getHeight2());
        int currentY = this.menuTop;
        int iconY = 0;
        graphics.setColor(16777215);
        // Anchor 17 is HCENTER | TOP and 20 is LEFT | TOP in MIDP Graphics.
        graphics.drawString(this.soundPromptText, this.getWidth2() / 2, currentY, 17);
        currentY += this.fontHeight + 10;
        this.row1Y = currentY;
        // iconY follows the focused row, so the sound marker lands beside it.
        if (StartupScreen.selectedIndex == 0) {
            iconY = currentY;
        }
        graphics.setColor(16711680);
        graphics.drawString(this.emptyLabel, this.getWidth2() / 2, currentY, 20);
        currentY += this.fontHeight + 10;
        this.row2Y = currentY;
        if (StartupScreen.selectedIndex == 1) {
            iconY = currentY;
        }
        graphics.drawString(this.blankLabel, this.getWidth2() / 2, currentY, 20);
        // The marker is placed 3 pixels left of the centre line and centred vertically on its row.
        if (StartupScreen.selectedIndex == 0 || StartupScreen.selectedIndex == 1) {
            this.soundIcon.setPosition(this.getWidth2() / 2 - 3 - this.soundIcon.getWidth2(),
                    iconY + (this.fontHeight - this.soundIcon.getHeight2()) / 2);
            this.soundIcon.paint(graphics);
        }
        // The checkbox row gets a larger gap (fontHeight + 20) than the sound rows.
        currentY += this.fontHeight + 20;
        // Centres the 10 pixel box on the text line: with fontHeight 20 the box starts 5 pixels
        // below the row top.
        int boxY = currentY + (this.fontHeight - 10) / 2;
        graphics.setColor(16777215);
        // When the checkbox row is focused, a white rounded bar covers box and text, and the
        // colour switches to black so both show on top of it.
        if (StartupScreen.selectedIndex == 2) {
            graphics.fillRoundRect(this.checkboxX - 3, currentY - 3,
                    10 + UiUtil.stringWidth(this.dontShowAgainText, Theme.getPrimaryFont()) + 9,
                    this.fontHeight + 6, 3, 3);
            graphics.setColor(0);
        }
        this.checkRowY = currentY;
        graphics.drawRect(this.checkboxX, boxY, 10, 10);
        graphics.drawString(this.dontShowAgainText, this.getWidth2() / 2, currentY, 17);
        int inset = 3;
        if (this.checkboxChecked) {
            // The check mark is a square inset 3 pixels on each side: 10 - 6 + 1 = 5 pixels wide.
            graphics.fillRect(this.checkboxX + inset, boxY + inset, 10 - inset * 2 + 1, 10 - inset * 2 + 1);
        }
        currentY += this.fontHeight + 20;
        if (StartupScreen.selectedIndex == 0) {
            // 3145728 bytes is 3 MiB; above that the hint is drawn in grey 0xCCCCCC, otherwise in
            // the current colour.
            if (Runtime.getRuntime().totalMemory() > 3145728L) {
                graphics.setColor(13421772);
            }
            graphics.drawString(this.spaceText, this.getWidth2() / 2, currentY, 17);
        }
    }

    /**
     * Branches on state: up to 10 it draws the splash with its overlay (state -1 draws nothing,
     * having no image), 11 the sound prompt, 12 the menu.
     */
    public void paintContent(final Graphics graphics) {
        if (this.state <= 10) {
            if (this.backgroundImage != null) {
                int color = 0;
                if (this.state == 2) {
                    color = 0;
                }
                graphics.setColor(color);
                graphics.fillRect(0, 0, this.getWidth2(), this.getHeight2());
                // The image is centred, then covered by a black rectangle of the same bounds whose
                // alpha is fadeAlpha, so the image appears as fadeAlpha falls.
                graphics.drawImage(this.backgroundImage,
                        (this.getWidth2() - this.backgroundImage.getWidth()) / 2,
                        (this.getHeight2() - this.backgroundImage.getHeight()) / 2, 20);
                // The shift puts fadeAlpha in the top byte of an ARGB value; 255 << 24 is negative
                // as an int but still carries the right bits.
                final int alpha = this.fadeAlpha << 24;
                UiUtil.fillColorRect(graphics,
                        (this.getWidth2() - this.backgroundImage.getWidth()) / 2,
                        (this.getHeight2() - this.backgroundImage.getHeight()) / 2,
                        this.backgroundImage.getWidth(), this.backgroundImage.getHeight(),
                        alpha | color);
            }
        }else if(this.state == 11){
            this.drawSoundPrompt(graphics);
        } else if (this.state == 12) {
            super.paintContent(graphics);
           if (this.logoSprite != null) {
               this.logoSprite.paint(graphics);
            }
            graphics.setColor(0xFF);
            graphics.drawString("", 4, height-4, Graphics.LEFT | Graphics.BOTTOM);
            // The first row starts at 121 plus one frame height; each later row sits 2 pixels
            // below the one before it.
            int posY = 121;
            AnimatedImage buttonBase = null;
            posY += this.optionButtons[0].getHeight2();
            for (int i = 0; i < 5; i++) {
                // frameIdx rotates the entries by scrollOffset: with offset 1 the rows show
                // entries 1, 2, 3, 4, 0.
                int frameIdx = (i + StartupScreen.scrollOffset) % 5;
                this.optionButtons[frameIdx].setPosition(
                        (this.width - this.optionButtons[frameIdx].getWidth2()) / 2, posY);
                // The label sprites are shared, so each row repositions and reframes one before
                // painting it; the selected row uses the highlighted sprite.
                if (frameIdx == StartupScreen.selectedIndex) {
                    buttonBase = this.selectedOptionButton;
                } else {
                    buttonBase = this.optionButton;
                }
                buttonBase.setPosition(
                        (this.width - buttonBase.getWidth2() + 1) / 2,
                        posY + (this.optionButtons[frameIdx].getHeight2() - buttonBase
                                .getHeight2()) / 2);
                // Frame cell 0 marks the selected row and cell 1 the others; the label's cell is
                // the entry index itself.
                this.optionButtons[frameIdx].setFrameValue((frameIdx == StartupScreen.selectedIndex) ? 0 : 1);
                buttonBase.setFrameValue(frameIdx);
                this.optionButtons[frameIdx].visible = true;
                this.optionButtons[frameIdx].paint(graphics);
                buttonBase.paint(graphics);
                if (frameIdx == StartupScreen.selectedIndex) {
                    // Blink: once 301 ms or more have passed, XOR flips both arrows between cells
                    // 0 and 1.
                    final long now = System.currentTimeMillis();
                    if (System.currentTimeMillis() - this.lastBlinkTime >= 301L) {
                        this.lastBlinkTime = now;
                        this.arrowSprites[0].setFrameValue(this.arrowSprites[0].getFrameCell() ^ 0x1);
                        this.arrowSprites[1].setFrameValue(this.arrowSprites[1].getFrameCell() ^ 0x1);
                    }
                    // The arrows sit 3 pixels outside the left and right edges of the selected
                    // frame, centred vertically on it.
                    this.arrowSprites[0].setPosition(this.optionButtons[frameIdx].getX()
                            - this.arrowSprites[0].getWidth2() - 3,
                            this.optionButtons[frameIdx].getY()
                                    + (this.optionButtons[frameIdx].getHeight2() - this.arrowSprites[0]
                                            .getHeight2()) / 2);
                    this.arrowSprites[0].paint(graphics);
                    this.arrowSprites[1].setPosition(this.optionButtons[frameIdx].getX()
                            + this.optionButtons[frameIdx].getWidth2() + 3,
                            this.optionButtons[frameIdx].getY()
                                    + (this.optionButtons[frameIdx].getHeight2() - this.arrowSprites[1]
                                            .getHeight2()) / 2);
                    this.arrowSprites[1].paint(graphics);
                }
                posY += 2 + this.optionButtons[frameIdx].getHeight2();
                // The up hint appears above the first shown row only when the list has been
                // scrolled.
                if (i == 0 && StartupScreen.scrollOffset > 0) {
                    this.scrollArrows[0].setPosition(
                            this.optionButtons[frameIdx].getX()
                                    + (this.optionButtons[frameIdx].getWidth2() - this.scrollArrows[0]
                                            .getWidth2()) / 2,
                            this.optionButtons[StartupScreen.scrollOffset].getY()
                                    - this.scrollArrows[0].getHeight2() - 3);
                    this.scrollArrows[0].paint(graphics);
                }
                if (i == 4 && StartupScreen.scrollOffset + 5 < 5) {
                    this.scrollArrows[1].setPosition(
                            this.optionButtons[frameIdx].getX()
                                    + (this.optionButtons[frameIdx].getWidth2() - this.scrollArrows[1]
                                            .getWidth2()) / 2,
                            this.optionButtons[frameIdx].getY()
                                    + this.optionButtons[frameIdx].getHeight2() + 3);
                    this.scrollArrows[1].paint(graphics);
                }
            }
        }
    }

    /**
     * The base class sees each key first in every state; only keys it leaves unhandled reach this
     * screen. The prompt consumes every key, the menu returns false after its own handling, and
     * other states return whatever the base returned. Key values 1, 2, 5, 6 and 8 match MIDP
     * Canvas UP, LEFT, RIGHT, DOWN and FIRE.
     */
    public boolean handleKey(final int code, final int key) {
        if (this.state == 11) {
            if (super.handleKey(code, key)) {
                return true;
            }
            if (key == 2) {
                // Left and right change the level only on the first sound row. Adding the length
                // before the modulo wraps index 0 back to 4, so level 20 steps to 100.
                if (StartupScreen.selectedIndex == 0) {
                    this.levelIndex = (this.levelIndex + this.levelOptions.length - 1)
                            % this.levelOptions.length;
                    this.selectedCode = this.levelOptions[this.levelIndex];
                }
            } else if (key == 5) {
                if (StartupScreen.selectedIndex == 0) {
                    this.levelIndex = (this.levelIndex + 1) % this.levelOptions.length;
                    this.selectedCode = this.levelOptions[this.levelIndex];
                }
            } else if (key == 6) {
                // Up and down cycle through the three rows, wrapping from the checkbox back to the
                // first row.
                StartupScreen.selectedIndex = (StartupScreen.selectedIndex + 1) % 3;
            } else if (key == 1) {
                StartupScreen.selectedIndex = (StartupScreen.selectedIndex + 3 - 1) % 3;
            } else if (ScreenHost.canvas.isLeftSoftKey(code) || key == 8) {
                // Confirm on the checkbox toggles it; on either sound row it applies the choice
                // and leaves the prompt.
                if (StartupScreen.selectedIndex == 2) {
                    this.checkboxChecked = !this.checkboxChecked;
                } else {
                    this.confirmChoice(StartupScreen.selectedIndex);
                }
            }
            return true;
        }
        if (this.state == 12) {
            if (super.handleKey(code, key)) {
                return true;
            }
            System.out.println("key11111111111111111");
            // Either soft key or confirm activates the focused entry; up and down move within five
            // entries.
            if (ScreenHost.canvas.isLeftSoftKey(code) || ScreenHost.canvas.isRightSoftKey(code) || key == 8) {
                this.activateSelected();
            } else if (key == 6) {
                this.moveSelection(1, 5);
            } else if (key == 1) {
                this.moveSelection(-1, 5);
            }
        } else {
            if (super.handleKey(code, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the focus one step without wrapping: it stops at index 0 and at count - 1. The offset
     * shifts only when moving down from the last shown row or up from the first shown row. The row
     * scrolled out is then hidden.
     */
    private void moveSelection(final int direction, final int count) {
        if (direction == 1) {
            if (StartupScreen.selectedIndex >= count - 1) {
                return;
            }
            if ((StartupScreen.scrollOffset + 5 - 1) % count == StartupScreen.selectedIndex) {
                this.optionButtons[StartupScreen.scrollOffset].visible = false;
                StartupScreen.scrollOffset = (StartupScreen.scrollOffset + 1) % count;
            }
        } else if (direction == -1) {
            if (StartupScreen.selectedIndex <= 0) {
                return;
            }
            if (StartupScreen.scrollOffset == StartupScreen.selectedIndex) {
                this.optionButtons[StartupScreen.scrollOffset].visible = false;
                StartupScreen.scrollOffset = (StartupScreen.scrollOffset + count - 1) % count;
            }
        }
        // Adding count keeps the sum non-negative before the modulo: moving up from 2 gives (2 - 1
        // + 5) % 5 = 1.
        StartupScreen.selectedIndex = (StartupScreen.selectedIndex + direction + count) % count;

    }

    /**
     * Leaves the prompt for the menu, then stores the sound choice: row 0 enables sound at the
     * chosen level, row 1 disables it.
     */
    private void confirmChoice(final int choice) {
        this.initMenu();
        StartupScreen.selectedIndex = 0;
        if (choice == 0) {
            SoundPlayer.enabled = 1;
            SoundPlayer.volume = this.selectedCode;
        } else {
            SoundPlayer.enabled = 0;
        }
        // A ticked box sets clientType to 0. deactivate shows this prompt only when clientType is
        // 1, so the prompt is skipped while the value stays 0.
        AppController.clientType = (this.checkboxChecked ? 0 : 1);
    }

    /**
     * Acts only in the menu. The first two entries open a subscription screen and record in
     * pendingAction where to go after login; deactivate picks the login up from there.
     */
    private void activateSelected() {
        if (this.state != 12) {
            return;
        }
        switch (StartupScreen.selectedIndex) {
            case 0: {
                this.pendingAction = 1;
                (this.pendingPanel = this.createPanel()).onRefresh();
                break;
            }
            case 1: {
                this.pendingAction = 0;
                (this.pendingPanel = this.createPanel()).onRefresh();
                break;
            }
            case 2: {
                this.openSettingsPanel();
                break;
            }
            case 3: {
                this.showVersionInfo();
                break;
            }
            case 4: {
                this.startGame();
                break;
            }
            case 5: {
                this.startGame();
                break;
            }
            case 6: {
                this.startGame();
                break;
            }
        }
    }

    /**
     * Reports no command as handled, so nothing is consumed here.
     */
    public boolean dispatchCommand(final Object o, final Widget widget) {
        return false;
    }

    /**
     * Opens a help page whose back target is this screen.
     */
    private void openSettingsPanel() {
        HelpPage helpPage = new HelpPage();
        helpPage.setBackComponent(this);
        AppController.setScreen(helpPage);
    }

    /**
     * Joins two pak strings with the version text between them and shows the result in a text
     * screen that returns here.
     */
    private void showVersionInfo() {
        TextField2 textField2 = new TextField2();
        textField2.gradientColors = this.getBarColors();
        textField2.setButtonLabel(null, "");
        String s = null;
        final String[] array = PakReader.loadStrings(new int[] { 13, 31 });
        s = "3.2.30";
        final StringBuffer sb;
        (sb = new StringBuffer(128)).append(array[0]);
        sb.append(s);
        sb.append(array[1]);
        textField2.setText(sb.toString());
        textField2.setBackComponent(this);
        textField2.setButtons(null, textField2.getBackButton());
        AppController.setScreen(textField2);
    }

    /**
     * Ends the application through the main app's exit().
     */
    private void startGame() {
        AppController.getMainApp().exit();
    }

    /**
     * Advances the screen's phases on each call. Below state 10 it fades and counts until
     * fadeAlpha is 0 and more than 14 calls have passed, then loads the second image into state
     * 10. State 10 chooses the prompt or the menu and drops the image. In the menu, the first call
     * that finds the pending login screen clickable sends the login, and every call animates the
     * labels.
     */
    public void deactivate() {
        super.deactivate();
        if (this.state == 10) {
            AppController.getResourceList();
        }
        if (this.state < 10) {
            this.fadeOut();
            ++this.frameCounter;
            if (this.fadeAlpha == 0 && this.frameCounter > 14L) {
                // Resets the fade and the counter, so state 10 starts with the second image fully
                // covered.
                if (this.state == 1) {
                    this.state = 10;
                    this.fadeAlpha = 255;
                    this.frameCounter = 0L;
                    final int[] imageIds = { 22 };
                    this.backgroundImage = UiUtil.createImages(imageIds, "/local.pak")[0];
                } else if (this.state == 2) {
                    this.backgroundImage = null;
                    this.state = 10;
                }
            }
        } else if (this.state == 10) {
            // clientType 1 means the prompt should appear. selectedIndex = enabled ^ 1 focuses the
            // first row when sound is on (1 becomes 0) and the second row when it is off.
            if (AppController.clientType == 1) {
                this.layoutMenu();
                this.state = 11;
                StartupScreen.selectedIndex = (SoundPlayer.enabled ^ 0x1);
            } else {
                this.initMenu();
            }
            this.releaseBackground();
        } else if (this.state == 12) {
            if (this.pendingPanel != null && this.pendingPanel.isClickable()) {
                this.pendingPanel = null; // the check passes once: one login per check
                if (this.pendingAction == 1) {
                    // Setting 9 holds the bound phone. A value starting with 852 loses those three
                    // characters only in the progress text; the full value goes into the login
                    // packet. A missing or empty value shows a message instead of logging in.
                    String phoneBind = (String) AppController.settings.getObject(9);
                    String phone = null;
                    if (phoneBind != null && phoneBind.startsWith("852"))
                        phone = phoneBind.substring(3, phoneBind.length());
                    ProgressPanel.create((phone != null ? phone : phoneBind) + "");
                    if (phoneBind != null && phoneBind.length() > 0) {
                        sendLogin(phoneBind, null, 8);
                    } else {
                        DialogPanel.showMessage("");
                    }
                } else if (this.pendingAction == 0) {
                    String phoneBind = (String) AppController.settings.getObject(9);
                    String phone = null;
                    if (phoneBind != null && phoneBind.startsWith("852"))
                        phone = phoneBind.substring(3, phoneBind.length());
                    ProgressPanel.create((phone != null ? phone : phoneBind) + "");
                    if (phoneBind != null && phoneBind.length() > 0) {
                        sendLogin(phoneBind, null, 8);
                    } else {
                        DialogPanel.showMessage("");
                    }
                }
            }
            ++this.frameCounter;
            if (this.frameCounter > 10000L) {
                this.frameCounter = 0L;
            }
            // The label sprite advances one frame on every third call.
            if (this.frameCounter % 3L == 0L) {
                this.optionButton.nextFrame();
            }
        }
    }

    /**
     * Creates the subscription screen, sets this as its back target and shows it at once.
     */
    public LoginScreen createPanel() {
        final LoginScreen loginScreen = new SubscriptionScreen();
        loginScreen.setBackComponent(this);
        AppController.setScreen(loginScreen);
        return loginScreen;
    }

    /**
     * Handles the native form commands according to formMode. In MIDP, command type 4 is
     * Command.OK and 2 is Command.BACK.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (this.formMode == 0) {
            if (command.getCommandType() == 4) {
                final String string = this.inputField.getString();
                final int selectedIndex = this.optionGroup.getSelectedIndex();
                Alert alert = null;
                // The password must be 6 to 10 alphanumeric characters; otherwise an error alert
                // shows for 3 seconds and nothing is sent.
                if (string == null || string.length() < 6 || string.length() > 10
                        || !UiUtil.isAlphanumeric(string)) {
                    alert = new Alert("");
                    alert.setString("\u60A8\u7684\u5BC6\u78BC\u8F38\u5165\u6709\u8AA4\uFF01");
                }
                // Turns the choice index into a client type: choice 0 gives 2, choice 1 gives 1.
                final int clientType = (selectedIndex ^ 0x1) + 1;
                if (alert != null) {
                    alert.setType(AlertType.ERROR);
                    alert.setTimeout(3000);
                    AppController.getDisplay().setCurrent(alert);
                } else {
                    ((Form) displayable).removeCommand(command);
                    AppController.setScreen(ScreenHost.canvas);
                    ProgressPanel.create("");
                    AppController.settings.setInt(2, clientType);
                    AppController.settings.setObject(6, string);
                    sendEnterRoom(string, clientType);
                }
            } else if (command.getCommandType() == 2) {
                AppController.setScreen(this);
            }
        } else if (this.formMode == 4) {
            if (command.getCommandType() == 4) {
                final String trim = this.inputField.getString().trim();
                Alert alert = null;
                // A phone entry is accepted when it is empty or exactly 11 characters long.
                if (trim == null || trim != null && trim.length() > 0 && trim.length() != 11) {
                    alert = new Alert("");
                    alert.setString("\u60A8\u7684\u624B\u6A5F\u865F\u8F38\u5165\u6709\u8AA4\uFF01");
                }
                if (alert != null) {
                    alert.setType(AlertType.ERROR);
                    alert.setTimeout(3000);
                    AppController.getDisplay().setCurrent(alert);
                    return;
                }
                // The SMS request is sent with its result display turned off; the screen then
                // returns here whether or not OK was chosen.
                final SmsPurchase httpRequest = new SmsPurchase();
                httpRequest.showResult = false;
                httpRequest.sendSmsBatch(this.inputField.getString(), this.countryCodeField.getString()
                        + "http://wap.portal.example:80", 1);
            }
            AppController.setScreen(this);
        }
    }

    /**
     * Handles the packet types this screen knows and passes the rest to the base class. Java
     * evaluates arguments left to right, so each call reads the reader in the order the packet
     * lays out its fields.
     */
    public boolean dispatchAction(final int packetType, final ByteReader byteReader) {
        switch (packetType) {
            case 0: {
                // A type 0 reply carries a 24-bit result type, 4 skipped bytes, a status byte, a
                // message and a short. If handleServerReply does not claim it, the reader is reset
                // to its mark before the base class gets it.
                final int resultType = byteReader.readUInt24();
                byteReader.skip(4);
                if (this.handleServerReply(resultType, byteReader.readByte(), byteReader.readString(),
                        byteReader.readShort())) {
                    return true;
                }
                byteReader.resetToMark();
                break;
            }
            case 3: {
                // Type 3 shows the server's message, returns to this screen and disconnects.
                final String string = byteReader.readString();
                AppController.setScreen(this);
                DialogPanel.show((String) null, string);
                AppController.disconnect();
                return true;
            }
            case 131330: {
                // A first byte of 1 or more sets the WAP host. With 1 an alert is shown and the
                // login data is still applied; with 2 the client disconnects, shows an alert and
                // stops.
                final int unsignedByte = byteReader.readUnsignedByte();
                final String string2 = byteReader.readString();
                final String string3 = byteReader.readString();
                if (unsignedByte >= 1) {
                    AppController.wapHost = string2;
                    if (unsignedByte == 1) {
                        AppController.showAlert(string3, false);
                    } else if (unsignedByte == 2) {
                        AppController.setScreen(this);
                        AppController.disconnect();
                        AppController.showAlert(string3, true);
                        return true;
                    }
                }
                // Reads the user id, the login code and four unsigned bytes, in that order.
                this.applyLoginData(byteReader.readInt(), byteReader.readString(), byteReader.readUnsignedByte(),
                        byteReader.readUnsignedByte(), byteReader.readUnsignedByte(),
                        byteReader.readUnsignedByte());
                return true;
            }
            case 131332: {
                byteReader.skip(4);
                this.showResultMessage(byteReader.readUnsignedByte(), byteReader.readInt(), byteReader.readInt(),
                        byteReader.readInt(), byteReader.readInt(), byteReader.readInt(),
                        byteReader.readUnsignedShort(), byteReader.readUnsignedByte());
                AppController.disconnect();
                return true;
            }
            case 131337: {
                // An unsigned short count is followed by that many name and value string pairs.
                final int count = byteReader.readUnsignedShort();
                final String[] names = new String[count];
                final String[] values = new String[count];
                for (int i = 0; i < count; ++i) {
                    names[i] = byteReader.readString();
                    values[i] = byteReader.readString();
                }
                AppController.syncResourceList(names, values);
                return true;
            }
            case 131340: {
                // The reader is handed on unread, so the item list is later parsed from this
                // position.
                this.requestInit(packetType, byteReader);
                return true;
            }
        }
        return super.dispatchAction(packetType, byteReader);
    }

    /**
     * Builds a summary message. It prepends the nickname from setting object 0 when present, adds
     * playCount, adds an extra line when doubleExpFlag is 1, then appends secondValue, firstValue
     * and fourthValue in that order.
     */
    private void showResultMessage(final int status, final int firstValue, final int secondValue,
            final int thirdValue, final int fourthValue, final int fifthValue, final int playCount,
            final int doubleExpFlag) {
        final StringBuffer sb;
        (sb = new StringBuffer(128)).append("");
        final String s;
        if ((s = (String) AppController.settings.getObject(0)) != null) {
            sb.append(s);
        }
        sb.append("");
        sb.append("\u60A8\u5728\u672C\u904A\u6232\u5A1B\u6A02\u4E86[").append(playCount).append("");
        if (doubleExpFlag == 1) {
            sb.append("\u4F7F\u7528\u4E86\u96D9\u500D\u7D93\u9A57\u503C\u9053\u5177\uFF0C");
        }
        sb.append("").append(secondValue).append("");
        sb.append("").append(firstValue).append("");
        sb.append("").append(fourthValue).append("");
        sb.append("");
        AppController.setScreen(this);
        DialogPanel.showMessage(sb.toString());
    }

    /**
     * Parks the reader in slot 0 of a new Widget and starts downloading comm.pak with this screen
     * as the listener. onChildSelected recognises that widget by identity and parses the packet
     * then.
     */
    private void requestInit(final int packetType, final ByteReader byteReader) {
        UiUtil.splitString("lord_threeCards_ermj_findSame_pong_chess", "_");
        String resCachePaks = "comm.pak";
        this.pendingRequest = new Widget();
        this.pendingRequest.setObject(0, byteReader);
        AppController.startResourceDownload(resCachePaks, this, this.pendingRequest, "\u9996\u6B21\u904B\u884C\u521D\u59CB\u5316\n");
    }

    /**
     * Receives finished child tasks. A recharge check reporting 1 sets bonusFlag and starts a new
     * login session. The init widget from requestInit triggers parsing of the stored item list and
     * the move past the startup screen.
     */
    public void onChildSelected(final Widget widget) {
        if (widget instanceof RechargeCheckTask) {
            if (widget.getInt(0) == 1) {
                StartupScreen.bonusFlag = 1;
                AppController.getCurrentScreen().onPause();
                new LoginSession(null).start2(2);
            }
        } else if (widget != null && widget == this.pendingRequest) {
            final ByteReader byteReader = (ByteReader) widget.getObject(0);
            ((AppController) AppController.getCurrentScreen()).layoutToolbar();
            // Item list layout: a count, then for each item 4 skipped bytes, an id, a block
            // skipped by its preceding length, a state byte, a URL and two length-prefixed byte
            // arrays. The three HomeScreen arrays are replaced by new ones of this size.
            final int unsignedShort = byteReader.readUnsignedShort();
            int activeCount = 0;
            HomeScreen.itemIds = new int[unsignedShort];
            HomeScreen.itemStates = new int[unsignedShort];
            HomeScreen.itemUrls = new String[unsignedShort];
            final byte[][] itemData = new byte[unsignedShort][];
            final byte[][] itemExtra = new byte[unsignedShort][];
            for (int i = 0; i < unsignedShort; ++i) {
                byteReader.skip(4);
                HomeScreen.itemIds[i] = byteReader.readInt();
                byteReader.skip(byteReader.readUnsignedShort());
                HomeScreen.itemStates[i] = byteReader.readUnsignedByte();
                HomeScreen.itemUrls[i] = byteReader.readString();
                itemData[i] = byteReader.readLengthPrefixedBytes();
                itemExtra[i] = byteReader.readLengthPrefixedBytes();
                // Items with state 2 are counted so the second pass can size its arrays exactly.
                if (HomeScreen.itemStates[i] == 2) {
                    ++activeCount;
                }
            }
            final String[] activeKeys = new String[activeCount];
            final byte[][] activeData = new byte[activeCount][];
            int j = 0;
            int activeIndex = 0;
            while (j < unsignedShort) {
                if (HomeScreen.itemStates[j] == 2) {
                    // The key is the item id with suffix _1 (id 7 becomes 7_1), paired with that
                    // item's first byte array.
                    activeKeys[activeIndex] = HomeScreen.itemIds[j] + "_1";
                    activeData[activeIndex] = itemData[j];
                    ++activeIndex;
                }
                ++j;
            }
            HomeScreen.loadItemNames(activeKeys, activeData);
            AppController.loggedIn = true;
            // pendingAction from the menu decides the destination: 0 the home screen, 1 region
            // select.
            switch (this.pendingAction) {
                case 0: {
                    AppController.setScreen(new HomeScreen());
                    break;
                }
                case 1: {
                    HomeScreen.openRegionSelect();
                    break;
                }
            }
            // Only on an HTTP connection is the last link error reported, followed by a confirm
            // dialog built from pak string 56.
            if (AppController.getConnection() instanceof HttpWorker) {
                final StringBuffer sb;
                if (ServerLink.lastError != null) {
                    (sb = new StringBuffer(256)).append("");
                    sb.append("").append(ServerLink.lastUrl);
                    ScreenHost.getCurrentScreen().onError(ServerLink.lastError,
                            sb.toString());
                }
                DialogPanel.showConfirm(12, null, PakReader.loadString(56), new TextButton(null,
                        ""), new TextButton(null, ""));
            }
            // Shows the account dialog once: user id, login code, password and a client type line,
            // each value in red after a blue label.
            if (this.firstLaunch) {
                this.firstLaunch = false;
                final String[] texts = PakReader.loadStrings(new int[] { 0, 5, 65 });
                DialogPanel.show(
                        texts[0],
                        texts[1]
                                + "[meta fontColor=\"0xFF\" /]"
                                + ""
                                + "[meta fontColor=\"0xFF0000\" /]"
                                + AppController.settings.getInt(0)
                                + "\n[meta fontColor=\"0xFF\" /]"
                                + ""
                                + "[meta fontColor=\"0xFF0000\" /]"
                                + AppController.settings.getObject(0)
                                + "\n[meta fontColor=\"0xFF\" /]"
                                + ""
                                + "[meta fontColor=\"0xFF0000\" /]"
                                + AppController.settings.getObject(6)
                                + "\n[meta fontColor=\"0xFF\" /]"
                                + ""
                                + "[meta fontColor=\"0xFF0000\" /]"
                                + ((AppController.settings.getInt(2) == 1) ? ""
                                        : "")
                                + texts[2]).attachTo(ScreenHost.getCurrentScreen());
            }
            final String s = "gameComm.pak";
            // After the item list, the shared game resources are downloaded with no listener.
            AppController.startResourceDownload(s,null,null,"\u6B63\u5728\u8F09\u5165\u8CC7\u6E90...\n");
        }
    }

    /**
     * Returns true for the two result types it owns, even when nothing else happens. 65797 is
     * 0x010105, the header sendEnterRoom writes; 131329 is 0x020101, the header sendLogin writes.
     */
    private boolean handleServerReply(final int resultType, final int status, final String s, final int newNumber) {
        if (resultType == 65797) {
            // Success leads straight to login with the stored phone. Failure clears the stored
            // password, rebuilds the menu without the splash and shows an error.
            if (status == 0) {
                sendLogin((String) AppController.settings.getObject(9), null, 8);
            } else {
                AppController.settings.setObject(6, null);
                AppController.setScreen(new StartupScreen(false));
                AppController.showErrorDialog("\u66AB\u6642\u7121\u6CD5\u8A3B\u518A");
            }
            return true;
        }
        if (resultType == 131329) {
            if (status != 0) {
                final String s2 = (String) AppController.settings.getObject(9);
                // Code -3 with a stored phone retries entry with a freshly generated password and
                // client type 2.
                if (newNumber == -3 && s2 != null) {
                    // 以隨機長度 (6-9) 生成新密碼重新進入
                    final int abs = Math.abs(new Random().nextInt() % 10);
                    final String randomAlphanumString = UiUtil.randomAlphanumString((abs < 6) ? 6 : abs);
                    AppController.settings.setObject(6, randomAlphanumString);
                    sendEnterRoom(randomAlphanumString, 2);
                } else {
                    AppController.setScreen(this);
                    AppController.showErrorDialog(s);
                    AppController.disconnect();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the login results in settings: int 0 user id, object 0 login code, int 2 client type,
     * int 5 login flag. A flag of 0 or above 2 also resets the text editor defaults. It then frees
     * this screen's images, pauses the current screen and sends a ping.
     */
    private void applyLoginData(final int userId, final String loginCode, final int clientType, final int loginFlag,
            final int audioEnabled, final int audioVolume) {
        AppController.settings.setInt(0, userId);
        AppController.settings.setObject(0, loginCode);
        AppController.settings.setInt(2, clientType);
        AppController.settings.setInt(5, loginFlag);
        if (loginFlag == 0 || loginFlag > 2) {
            MetaTextEditor.initDefaults();
        }
        this.releaseResources();
        AppController.getCurrentScreen().onPause();
        PacketHandler.sendPing();
    }

    /**
     * Resets game state, connects and sends a login packet at once, with the field order fixed by
     * the writes below. The resource count is 0 when the list is missing, so it always equals the
     * number of names that follow.
     */
    public static void sendLogin(final String s, final String s2, final int loginMode) {
        GameRoom.resetGlobals();
        GameRoom.initVersions();
        AppController.connect();
        final String[][] resultArray = null;
        final String[][] resourceList;
        final int length = (resourceList = AppController.getResourceList()) != null ? resourceList.length : 0;
        final ByteWriter byteWriter;
        (byteWriter = new ByteWriter()).writeBytes(new byte[] { 0x02, 0x01, 0x01 });
        byteWriter.writeString(s);
        byteWriter.writeString(s2);
        byteWriter.writeByte(loginMode);
        byteWriter.writeInt(AppController.getUserSp());
        byteWriter.writeShort(AppController.getUserOp());
        byteWriter.writeInt(3061);
        byteWriter.writeByte(2);
        byteWriter.writeInt(3061131);
        byteWriter.writeString("3.2.30");
        byteWriter.writeString("");
        byteWriter.writeByte(0);
        byteWriter.writeByte(0);
        byteWriter.writeByte(3);
        byteWriter.writeString((String) null);
        byteWriter.writeString((String) null);
        byteWriter.writeString((String) null);
        // Canvas width and height are written as shorts, then the screen size string.
        byteWriter.writeShort(AppController.canvas.getWidth());
        byteWriter.writeShort(AppController.canvas.getHeight());
        byteWriter.writeString(AppController.getScreenSize());
        byteWriter.writeShort(length);
        if (resourceList != null) {
            for (int i = 0; i < resourceList.length; ++i) {
                byteWriter.writeString(resourceList[i][0]);
            }
        }
        PacketHandler.sendPacket(byteWriter.toByteArray());
    }

    /**
     * Builds an enter-room packet from the given password and client type plus the phone in
     * setting 9. It calls connect() itself but leaves the bytes in AppController.pendingPackage
     * rather than sending them here.
     */
    public static void sendEnterRoom(final String loginCode, final int clientType) {
        GameRoom.initVersions();
        AppController.connect();
        final String phone = (String) AppController.settings.getObject(9);
        final ByteWriter byteWriter;
        (byteWriter = new ByteWriter()).writeBytes(new byte[] { 0x01, 0x01, 0x05 });
        byteWriter.writeByte(1);
        byteWriter.writeByte(0);
        byteWriter.writeString(loginCode);
        byteWriter.writeString((String) null);
        byteWriter.writeString(phone);
        byteWriter.writeByte(2);
        byteWriter.writeString((String) null);
        byteWriter.writeByte(clientType);
        byteWriter.writeInt(0);
        byteWriter.writeInt(2);
        byteWriter.writeShort(AppController.getUserOp());
        byteWriter.writeInt(AppController.getUserSp());
        byteWriter.writeString("");
        byteWriter.writeString(phone);
        byteWriter.writeByte(2);
        AppController.pendingPackage = byteWriter.toByteArray();
    }

    /**
     * Sends a fixed header, the user id from setting int 0 and the byte 1; each ByteWriter call
     * returns the writer, which makes the chain possible.
     */
    public static void sendHeartbeat() {
        PacketHandler.sendPacket(new ByteWriter(11).writeBytes(new byte[] { 0x02, 0x01, 0x03 }).writeInt(AppController.settings.getInt(0)).writeByte(1).toByteArray());
    }
}
