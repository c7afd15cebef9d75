/*
 * Singleton full-screen canvas that drives the screens from its own thread. Each frame, run marks
 * the whole screen dirty, hands a pending or repeating key to the current screen and calls that
 * screen's deactivate. It then repaints synchronously unless suspended and waits out the rest of a
 * 90 ms frame, or 300 ms while suspended. keyPressed and keyReleased, called on the system event
 * thread, only set fields that the next frame reads, and direction keys also start auto-repeat.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas implements Runnable {
    private static ScreenCanvas instance;
    private Widget currentScreen;
    public int dirtyX;
    public int dirtyY;
    public int dirtyWidth;
    public int dirtyHeight;
    private long lastFrameTime = System.currentTimeMillis();
    private long sleepTime;
    private Thread thread;
    private boolean paused;
    private boolean stopped;
    private int heldKey;
    private int heldAction;
    private int repeatDelay;
    private int pressedKey;
    private int pressedAction;
    // ---- Softkey codes filtered from game input ----

    public static final int[] leftSoftKeys = {-6};

    /**
     * Last entry of each softkey table; with one entry each, these are -6 and -7.
     */
    public static final int lastLeftSoftKey = leftSoftKeys[leftSoftKeys.length - 1];

    public static final int[] rightSoftKeys = {-7};

    public static final int lastRightSoftKey = rightSoftKeys[rightSoftKeys.length - 1];

    private ScreenCanvas() {
        setFullScreenMode(true);
    }

    public static ScreenCanvas getInstance() {
        if (instance == null) {
            instance = new ScreenCanvas();
        }
        return instance;
    }

    // ---- Thread control ----

    public void start() {
        paused = false;
        stopped = false;
        // A thread is created only when none is recorded; stop clears it, so a later start makes a
        // new one.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        paused = true;
        stopped = true;
        thread = null;
    }

    public void setScreen(Widget screen) {
        currentScreen = screen;
    }

    // ---- Game loop ----

    public void tick() {
        // The whole canvas is marked for redraw every frame, so flushDirty repaints all of it
        // whenever the canvas has a size.
        setDirtyRegion(0, 0, getWidth(), getHeight());

        UiUtil.loadStage = 100;
        dispatchHeldKey();

        Widget screen = currentScreen;
        if (!stopped && screen != null) {
            UiUtil.loadStage = 300;
            screen.deactivate();
        }
        UiUtil.loadStage = 400;
    }

    public void dispatchHeldKey() {
        Widget screen = currentScreen;

        if (pressedKey != 0) {
            // the key is taken before it is handled: a handler that threw left it pressed, handled again every frame
            int key = pressedKey, action = pressedAction;
            pressedAction = 0;
            pressedKey = 0;
            if (screen != null) {
                screen.handleKey(key, action);
            }
        } else if (heldKey != 0) {
            // Repeat waits out repeatDelay frames. With the delay of 2 from queueKey, the press is
            // handled on its own frame and the next two frames count down. Repeats follow every
            // frame after that, about 270 ms after the press at 90 ms per frame.
            if (repeatDelay > 0) {
                repeatDelay--;
            } else if (screen != null) {
                screen.handleKey(heldKey, heldAction);
            }
        }
    }

    // ---- Rendering ----

    public void paint(Graphics g) {
        Widget screen = currentScreen;
        if (!stopped && screen != null) {
            // Screens draw with the shared primary font unless they set another.
            g.setFont(Widget.shared.getPrimaryFont());
            screen.paint(g);
        }
    }

    public void flushDirty() {
        if (stopped || dirtyWidth <= 0 || dirtyHeight <= 0) {
            return;
        }
        UiUtil.loadStage = 500;
        repaint(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
        // serviceRepaints blocks until paint has run, so drawing finishes within the game thread's
        // frame.
        serviceRepaints();
    }

    public void setDirtyRegion(int x, int y, int w, int h) {
        dirtyX = x;
        dirtyY = y;
        dirtyWidth = w;
        dirtyHeight = h;
    }

    // ---- Key input ----

    public void queueKey(int key, int action) {
        // A key pressed while another is held doesn't replace the repeating key.
        if (heldKey == 0) {
            heldKey = key;
            heldAction = action;
            repeatDelay = 2;
        }
    }

    public void clearKeys() {
        heldKey = 0;
        heldAction = 0;
    }

    public void hideNotify() {
        super.hideNotify();
        // Stops auto-repeat when the canvas is hidden, because the release may never arrive.
        clearKeys();
    }

    public void keyPressed(int keyCode) {
        // the action first: the game thread takes the key as soon as pressedKey is set
        pressedAction = getGameAction(keyCode);
        pressedKey = keyCode;

        // Only the four directions auto-repeat; other keys are handled once.
        if (pressedAction == RIGHT || pressedAction == DOWN
                || pressedAction == LEFT || pressedAction == UP) {
            queueKey(pressedKey, pressedAction);
        }
    }

    public void keyReleased(int keyCode) {
        clearKeys();
    }

    // ---- Softkey detection ----

    public boolean isLeftSoftKey(int keyCode) {
        if (isReservedKey(keyCode)) return false;
        return UiUtil.indexOfInt(keyCode, leftSoftKeys) != -1;
    }

    public boolean isRightSoftKey(int keyCode) {
        if (isReservedKey(keyCode)) return false;
        return UiUtil.indexOfInt(keyCode, rightSoftKeys) != -1;
    }

    /** Returns true for digit, * and # keys and for keys mapped to a direction or fire. */
    public boolean isReservedKey(int keyCode) {
        int gameAction = 0;
        try {
            // Calls Canvas.getGameAction directly rather than the override below, which calls back
            // into this method through the softkey checks.
            gameAction = super.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        // A key that maps to FIRE is not reserved when it is -6 or -7, so it can still be
        // recognised as a softkey.
        return keyCode == 35 || keyCode == 42
                || (keyCode >= 48 && keyCode <= 57)
                || gameAction == LEFT || gameAction == DOWN
                || gameAction == RIGHT || gameAction == UP
                || (gameAction == FIRE && keyCode != -6 && keyCode != -7);
    }

    // ---- Game action translation ----

    public int getGameAction(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
        // Softkeys map to no action, so they never act as a direction or fire.
        if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode)) {
            return 0;
        }
        // Canvas.getGameAction throws IllegalArgumentException for a code that isn't a valid key;
        // that case returns 0.
        try {
            return super.getGameAction(keyCode);
        } catch (Exception ignored) {
            return 0;
        }
    }

    // ---- Display metrics ----

    public int getWidth() {
        return super.getWidth();
    }

    public int getHeight() {
        return super.getHeight();
    }

    public int getScreenHeight() {
        return super.getHeight();
    }

    public int getScreenWidth() {
        return super.getWidth();
    }

    public boolean isSuspended() {
        return paused || ScreenHost.getDisplay().getCurrent() != this || !isShown();
    }

    public long getLastFrameTime() {
        return lastFrameTime;
    }

    // ---- Game thread ----

    public void run() {
        Object waiter = new Object();
        while (!stopped) {
            lastFrameTime = System.currentTimeMillis();
            try {
                tick();
                if (!isSuspended()) {
                    flushDirty();
                }
            } catch (Throwable error) {
                // A failing frame is reported to the current screen and the loop carries on.
                ScreenHost.getCurrentScreen().onError(error, "canvas handle");
            }
            // Target ~11fps
            sleepTime = lastFrameTime + 90L - System.currentTimeMillis();
            if (isSuspended()) {
                sleepTime = 300L;
            }
            synchronized (waiter) {
                try {
                    // waiter is local, so nothing can notify it and the wait acts as a timed
                    // sleep.
                    waiter.wait(sleepTime < 5L ? 5L : sleepTime);
                } catch (Throwable interrupted) {
                }
            }
        }
    }

    // AppController.buildDebugReport: the class name of the current top screen
    public String getCurrentName() {
        Widget top = ScreenHost.getTopScreen();
        return top == null ? "null" : top.getClass().getName();
    }
}
