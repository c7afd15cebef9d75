/*
 * A dialog built on CommandBar. It has a title row with a shared icon, a content widget placed
 * under that row, and an optional button bar, and it is centred on the canvas. Presses on its ok
 * or cancel button become okResult or cancelResult and go to the next handler, after an optional
 * close. The dialog appears when it is added to a widget's popup list through attachTo, and close
 * removes it. Static helpers build message and confirmation dialogs, and deactivate enforces an
 * optional timeout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogPanel extends CommandBar {
    private Widget cancelCommand;
    private Widget okCommand;
    private Object okResult;
    private Object cancelResult;
    public Widget listener;
    /**
     * Loaded on the first construction and then shared by every dialog's title icon.
     */
    private static Image iconImage;
    private long timeoutMillis;
    private long startTime;
    private boolean autoClose;
    public boolean closeOnAction;
    public boolean showBackground;
    public int type;
    private Widget content2;

    public DialogPanel(String title, Widget handler, Object resultCode) {
        cancelCommand = new TextButton((AnimatedImage) null, "取消");
        okCommand = new TextButton((AnimatedImage) null, "確定");
        timeoutMillis = -1L;
        closeOnAction = true;
        showBackground = true;
        type = -1;
        gap = 1;
        leftMargin = 1;
        if (iconImage == null) {
            iconImage = UiUtil.createImages(new int[]{7}, "/local.pak")[0];
        }

        AnimatedImage img = new AnimatedImage();
        img.setImageFrames(iconImage, 1);
        // Creates the title row that the code then reaches as content; the TextButton casts below
        // assume setButton built a TextButton.
        super.setButton(img, title, 4);
        content.setBackgroundColor(-1);
        content.gradientColors = null;
        ((TextButton) content).drawBorder = false;
        ((TextButton) content).drawBackground = false;
        super.setBarColor(-1);
        setNextHandler(handler);
        setOkResult(resultCode);

        setButtons(this.okCommand, this.cancelCommand);
        setBarColor(-1);
        // Makes the buttons 4 px shorter than the bar so they fit inside it.
        setButtonSize(buttonSlot, barHeightValue - 4);
        setItemHeight(iconImage.getHeight() + 4);
        fillColor = 48127;
        borderColors = new int[]{35773};
        cornerRadius = 8;
        // 85% of the canvas width plus 4, with a floor of 110: a 240 px canvas gives 204 + 4 =
        // 208, while a 120 px canvas gives 106, which is raised to 110.
        int w = ScreenHost.canvas.getWidth() * 17 / 20 + 4;
        if (w < 110) {
            w = 110;
        }

        // Starts at 75% of the canvas height, e.g. 320 gives 240; createTextArea may shrink it
        // later.
        int h = ScreenHost.canvas.getHeight() * 15 / 20;
        setSize(w, h);
        layoutContent();
    }

    public void layoutContent() {
        // Centres on the canvas, e.g. canvas 240 wide and dialog 208 wide gives x = 16.
        setBounds((ScreenHost.canvas.getWidth() - width) / 2,
                (ScreenHost.canvas.getHeight() - height) / 2, width, height);
    }

    public void setOkResult(Object result) {
        okResult = result;
    }

    public void setCancelResult(Object result) {
        cancelResult = result;
    }

    public Object getResult() {
        return cancelResult;
    }

    /**
     * Keeps the command fields equal to the buttons on the bar, because dispatchCommand compares
     * commands against these fields. With both buttons null the bar collapses to height 0 and the
     * content is re-laid out to use that space.
     */
    public void setButtons(Widget okButton, Widget cancelButton) {
        super.setButtons(okButton, cancelButton);
        cancelCommand = cancelButton;
        okCommand = okButton;
        if (okButton == null && cancelButton == null) {
            barHeightValue = 0;
            if (content2 != null) {
                setContent2(content2);
            }
        }

    }

    public TextField2 createTextArea(String text) {
        return createTextArea(text, true);
    }

    public TextField2 createTextArea(String text, boolean setText) {
        TextField2 content = new TextField2();
        content.borderColors = new int[]{10085631};
        content.cornerRadius = 8;
        // Puts the text into a bordered text area and then makes the dialog shorter when the text
        // needs less room.
        content.gradientColors = new int[]{14940671, '\ud7ff'};
        this.setContent2(content);
        content.setTextWrapped(text, setText);

        content.scrollable = false;
        // When the text fits, textHeight is the spare space inside the area. The dialog shrinks by
        // that amount but not below about 8/23 of the canvas height, and never below 50 px; e.g. a
        // 320 px canvas gives 111. The second setContent2 call refits the area to the new size.
        if (!content.canScroll()) {
            int textHeight = content.getHeight2() - content.getTextBlock().getHeight2()
                    - 2 * content.paddingY;
            int h = height - textHeight;
            int minHeight = ScreenHost.canvas.getHeight() * 8 / 23;
            if (minHeight < 50) {
                minHeight = 50;
            }

            if (h < minHeight) {
                h = minHeight;
            }

            setSize(width, h);
            this.setContent2(content);
        }

        // Type 3 dialogs show red text. If the text still scrolls, the dialog is resized and the
        // text area is rebuilt, and the rebuilt area is what the method returns.
        if (type == 3) {
            content.setTextColor(16711680);
            if (content.canScroll()) {
                setSize(width, content.getContentLength() + 6 + getContentWidth() + this.getBarHeight());
                content = createTextArea(text, setText);
            }
        }

        return content;
    }

    /**
     * Replaces any earlier content widget. The new one sits 1 px below the title row with 4 px
     * side margins and fills down to the bar, or to 2 px from the bottom when there is no bar.
     * E.g. a 208x240 dialog with a 20 px title and a 24 px bar gives bounds (4, 21, 200, 195).
     */
    public void setContent2(Widget widget) {
        if (content2 != null) {
            this.removeChild(content2);
        }

        content2 = widget;
        if (content2 != null) {
            int w = this.getWidth2();
            int h = this.getHeight2();
            int margin = 4;
            int theY = 1 + content.getHeight2();
            widget.setBounds(margin, theY,
                    w - 2 * margin, h - theY -
                            (this.getBarHeight() > 0 ? this.getBarHeight() : 2));
            this.addChild(widget);
            updateFocus();
            // Re-centres the dialog on the canvas after the content is placed.
            this.layoutContent();
        }
    }

    public Widget getContent() {
        return content2;
    }

    /**
     * With no next handler the superclass gets the command first, and the dialog closes if it
     * handled it. Otherwise the ok and cancel buttons are matched. The cancel press forwards only
     * a set cancelResult. The ok press forwards okResult, or the ok button itself when okResult is
     * null.
     */
    public boolean dispatchCommand(Object command, Widget source) {
        if (nextHandler == null && super.dispatchCommand(command, source)) {
            if (closeOnAction) {
                this.close();
            }

            return true;
        } else {
            Widget target;
            Object base;
            if (cancelCommand != null && cancelCommand.equals(command)) {
                // Read before close, because close sets nextHandler to null.
                target = nextHandler;
                if (closeOnAction) {
                    this.close();
                }

                if (target != null && cancelResult != null) {
                    target.dispatchCommand(cancelResult, source);
                }

                return true;
            } else if (okCommand != null && okCommand.equals(command)) {
                target = nextHandler;
                if (closeOnAction) {
                    this.close();
                }

                base = okResult;
                if (base == null) {
                    base = okCommand;
                }

                if (target != null && base != null) {
                    target.dispatchCommand(base, source);
                }

                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Shows the dialog over the handler given to the constructor.
     */
    public void attachToCurrent() {
    	attachTo(nextHandler);
    }

    /**
     * Leaves any previous host first. If the new host already has popups, this dialog is removed
     * from it before being added again, so it is listed once and on top.
     */
    public void attachTo(Widget widget) {
        if (listener != null) {
            listener.removePopup(this);
        }

        listener = widget;
        if (listener != null) {
            if (listener.getPopupCount() > 0) {
                listener.removePopup(this);
            }

            listener.addPopup(this);
        }

    }

    /**
     * The same as attachTo, except the dialog is inserted at the given popup position instead of
     * on top.
     */
    public void attachTo(int index, Widget widget) {
        if (listener != null) {
            listener.removePopup(this);
        }

        listener = widget;
        if (listener != null) {
            if (listener.getPopupCount() > 0) {
                listener.removePopup(this);
            }

            listener.insertPopup(this, index);
        }

    }

    public void close() {
        if (listener != null) {
            listener.removePopup(this);
        }

        listener = null;
        nextHandler = null;
    }

    /**
     * Resets the translation to the origin so the dim fill covers the whole current screen rather
     * than just the dialog, then restores the translation.
     */
    public void paintBackground(Graphics g) {
        if (showBackground && listener != null) {
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            g.translate(-tx, -ty);
            UiUtil.fillColorRect(g, 0, 0, AppController
                    .getCurrentScreen().getWidth2(),
                    AppController.getCurrentScreen().getHeight2(), -1728053248);
            g.translate(tx, ty);
        }

    }

    public void paintFill(Graphics g) {
        paintBackground(g);
        super.paintFill(g);
    }

    public void setTimeout(long timeoutMillis) {
        setTimeout(timeoutMillis, false);
    }

    /**
     * Arms the timeout. With autoClose false it is compared against wall-clock time since this
     * call; with autoClose true it counts down in steps in deactivate.
     */
    public void setTimeout(long timeoutMillis, boolean autoClose) {
        this.autoClose = autoClose;
        this.timeoutMillis = timeoutMillis;
        startTime = System.currentTimeMillis();
    }

    /**
     * Auto mode takes 100 from the timeout on each call and closes once it goes negative: 500
     * closes on the sixth call (400, 300, 200, 100, 0, -100). Wall-clock mode closes on the first
     * call after the time has passed. A negative timeout, the default -1, disables both.
     */
    public void deactivate() {
        super.deactivate();
        if (timeoutMillis >= 0L) {
            if (autoClose) {
                timeoutMillis -= 100L;
                if (timeoutMillis < 0L) {
                    close();
                }
            } else if (System.currentTimeMillis() - startTime > timeoutMillis) {
                close();
            }
        }

    }

    /**
     * A message with no buttons, which closes in deactivate once the time has run out.
     */
    public static DialogPanel showTimed(int timeoutMillis, String message) {
        DialogPanel dialog = showMessage(message);
        dialog.setButtons((Widget) null, (Widget) null);
        dialog.setTimeout((long) timeoutMillis);
        return dialog;
    }

    public static DialogPanel show(String title, String message) {
        return show(title, message, true);
    }

    /**
     * The only button sits in the cancel slot and cancelResult stays null, so pressing it closes
     * the dialog and forwards nothing.
     */
    public static DialogPanel show(String title, String message, boolean visibleButton) {
        if (title == null) {
            title = "提示";
        }

        DialogPanel dialog = new DialogPanel(title, ScreenHost.getTopScreen(), (Object) null);
        dialog.createTextArea(message, visibleButton);
        dialog.setButtons((Widget) null, new TextButton("關閉"));
        dialog.attachToCurrent();
        ScreenHost.setScreen(ScreenHost.getTopScreen());
        return dialog;
    }

    /**
     * The two buttons double as the result objects, so the handler receives whichever button was
     * pressed.
     */
    public static DialogPanel showConfirm(int type, String title,
                                          String message,
                                          TextButton confirmButton, TextButton cancelButton) {
        if (title == null) {
            title = "提示";
        }

        DialogPanel dialog = new DialogPanel(title, ScreenHost.getCurrentScreen(), (Object) null);
        dialog.createTextArea(message);
        dialog.type = type;
        dialog.setOkResult((Object) confirmButton);
        dialog.setCancelResult((Object) cancelButton);
        dialog.setButtons(confirmButton, cancelButton);
        dialog.attachTo((Widget) ScreenHost.getCurrentScreen());
        return dialog;
    }

    public static DialogPanel showMessage(String message) {
        return DialogPanel.show("提示", message);
    }
}
