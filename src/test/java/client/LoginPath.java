package client;

import java.lang.reflect.Field;

import unnamed.StartupScreen;

/** The start-up steps the login tests share: the program's start, its sound prompt and StartupScreen's menu. */
final class LoginPath {

    private LoginPath() {
    }

    /** Starts the program and answers its sound prompt; returns StartupScreen showing its menu. */
    static StartupScreen toMenu() throws Exception {
        Phone.start();
        StartupScreen startup = (StartupScreen) Phone.waitFor(StartupScreen.class, 10000);
        waitForState(startup, 11, 15000);
        Phone.press(Phone.FIRE);
        waitForState(startup, 12, 5000);
        return startup;
    }

    /** Chooses the menu's entry (0: login to the game hall, 1: login to the home screen, 2: help, 4: exit). */
    static void choose(int entry) throws Exception {
        Field selected = StartupScreen.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        // a press the menu takes while it still sets itself up is lost: press DOWN until the entry has the focus
        for (int i = 0; selected.getInt(null) < entry && i < 3 * entry; i++) {
            Phone.press(Phone.DOWN);
        }
        if (selected.getInt(null) != entry) {
            throw new AssertionError("the menu's focus is on entry " + selected.getInt(null) + ", not " + entry);
        }
        Phone.press(Phone.FIRE);
    }

    /** Waits for StartupScreen's state (1-10 splash, 11 sound prompt, 12 menu). */
    private static void waitForState(StartupScreen startup, int state, long ms) throws Exception {
        Field field = StartupScreen.class.getDeclaredField("state");
        field.setAccessible(true);
        long end = System.currentTimeMillis() + ms;
        while (field.getInt(startup) != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (field.getInt(startup) != state) {
            throw new AssertionError("StartupScreen stayed in state " + field.getInt(startup) + ", not " + state);
        }
    }
}
