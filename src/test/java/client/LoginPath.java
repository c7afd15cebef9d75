package client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

import unnamed.GameScreen;
import unnamed.HomeScreen;
import unnamed.StartupScreen;
import unnamed.Widget;

/**
 * The start-up steps the tests share: the program's start, its sound prompt and StartupScreen's menu; and the
 * fixture most tests stand on: the game-server stand-in and the subscribed carrier started, user A logged in on the
 * phone, peers and other stand-ins beside it, and all of it stopped in one call after the test (a test class holds it
 * as its JUnit @Rule).
 */
final class LoginPath extends ExternalResource {

    static final String A = "85261234567", B = "85261234568";

    Process server;
    SubscribedCarrier carrier;
    /** B as a second client, after toHome. */
    SocialPeer peer;
    /** More variables for the game-server stand-in's environment (name, value ...), or null. */
    String[] env;
    private final List<Object> others = new ArrayList<Object>();

    /** Starts the stand-ins with users A and B, logs A in to HomeScreen (cells: 100 first), and B in as a peer. */
    HomeScreen toHome() throws Exception {
        return toHome(new String[] {"--user", A, "--user", B});
    }

    /** The same with the stand-in's users given as its --user arguments (A and B among them). */
    HomeScreen toHome(String[] users) throws Exception {
        String[] args = new String[users.length + 2];
        System.arraycopy(users, 0, args, 0, users.length);
        args[users.length] = "--hall";
        args[users.length + 1] = "100,104,106";
        HomeScreen home = (HomeScreen) login(1, args);
        peer = peer(B);
        return home;
    }

    /** Starts the stand-ins with users A and B, logs A in to the game hall, and B in as a peer. */
    GameScreen toHall() throws Exception {
        GameScreen hall = (GameScreen) login(0, "--user", A, "--user", B);
        peer = peer(B);
        return hall;
    }

    /**
     * Starts the game-server stand-in with the given arguments (its users, cells ...) and the carrier that has A
     * subscribed, and logs A in by the menu's entry (0: the game hall, 1: the home screen); returns that screen.
     */
    Widget login(int entry, String... serverArgs) throws Exception {
        start(serverArgs);
        toMenu();
        choose(entry);
        return Phone.waitFor(entry == 0 ? GameScreen.class : HomeScreen.class, 20000);
    }

    /**
     * Starts the game-server stand-in with the given arguments and the carrier that has A subscribed; stop ends them.
     * A game server the test has started already (server set) is kept.
     */
    void start(String... serverArgs) throws Exception {
        if (server == null) {
            server = Phone.standInWith(env, "gameserver.py", serverArgs);
        }
        carrier = SubscribedCarrier.start(A);
    }

    /** Logs a second user in as a socket client; stop closes it. */
    SocialPeer peer(String mdn) throws Exception {
        SocialPeer p = new SocialPeer(mdn);
        others.add(p);
        return p;
    }

    /** Starts one more stand-in (wap.py, billing.py ...); stop ends it. */
    Process standIn(String name, String... args) throws Exception {
        Process p = Phone.standIn(name, args);
        others.add(p);
        return p;
    }

    /** After the test: stops all that the fixture started (peers, other stand-ins, the carrier and the game server). */
    protected void after() {
        for (Object o : others) {
            if (o instanceof SocialPeer) {
                try {
                    ((SocialPeer) o).close();
                } catch (java.io.IOException e) {
                    // closed already
                }
            } else {
                ((Process) o).destroy();
            }
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /** Waits until done holds, at most ms; returns whether it holds (the caller asserts what it waited for). */
    static boolean until(long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call().booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return done.call().booleanValue();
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
