package client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import unnamed.ScreenHost;
import unnamed.Widget;

/**
 * Test harness: the MIDlet on MicroEmulator's headless device (one start per test JVM, as surefire forks one per
 * class), key presses through the program's own canvas, and the stand-ins of stubs/ as child processes.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Phone() {
    }

    /** Starts client.MainApp as the README's start does, with the jad's application properties. */
    public static void start() throws Exception {
        String jad = new File("portal.jad").getAbsolutePath();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "client.MainApp", "--propertiesjad", jad});
    }

    /** Waits until the top screen is of the given type, and returns it; fails after ms. */
    public static Widget waitFor(Class type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Widget top = ScreenHost.getTopScreen();
        while (!type.isInstance(top) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            top = ScreenHost.getTopScreen();
        }
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getName() + " on top, found " + top);
        }
        return top;
    }

    /** Presses and releases a key; the canvas hands it to the screens on its next frame. */
    public static void press(int keyCode) throws InterruptedException {
        ScreenHost.canvas.keyPressed(keyCode);
        Thread.sleep(250);
        ScreenHost.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Starts a stand-in (python3 stubs/NAME args...) and waits for its first output line ("ready ..."). */
    public static Process standIn(String name, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "python3";
        cmd[1] = "stubs/" + name;
        System.arraycopy(args, 0, cmd, 2, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String line = out.readLine();
        if (line == null || !line.startsWith("ready")) {
            p.destroy();
            throw new IllegalStateException(name + " did not start: " + line);
        }
        return p;
    }
}
