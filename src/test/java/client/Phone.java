package client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.UiUtil;
import unnamed.Widget;

/**
 * Test harness: the MIDlet on MicroEmulator's headless device (one start per test JVM, as surefire forks one per
 * class), key presses through the program's own canvas, and the stand-ins of stubs/ as child processes.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Phone() {
    }

    /** Starts client.MainApp as the README's start does: a 240x320 screen, the jad's application properties. */
    public static void start() throws Exception {
        String jad = new File("portal.jad").getAbsolutePath();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system",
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

    /** Presses a key (up to 3 times: a press the busy canvas takes is lost) until a screen of the type is on top. */
    public static Widget pressUntil(int keyCode, Class type, long ms) throws InterruptedException {
        for (int tries = 0; tries < 3 && !type.isInstance(ScreenHost.getTopScreen()); tries++) {
            press(keyCode);
            long end = System.currentTimeMillis() + 2000;
            while (!type.isInstance(ScreenHost.getTopScreen()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        return waitFor(type, ms);
    }

    /** Presses a key until the canvas's next frame has handed it on (arrows repeat only two frames later). */
    public static void press(int keyCode) throws InterruptedException {
        long t = System.currentTimeMillis();
        // press between two frames (after the frame's update: 400, or its repaint: 500): a key pressed while a frame
        // handles the previous one would be cleared with it
        while (UiUtil.loadStage != 400 && UiUtil.loadStage != 500 && System.currentTimeMillis() < t + 2000) {
            Thread.sleep(5);
        }
        t = System.currentTimeMillis();
        ScreenHost.canvas.keyPressed(keyCode);
        while (ScreenHost.canvas.getLastFrameTime() <= t && System.currentTimeMillis() < t + 2000) {
            Thread.sleep(5);
        }
        Thread.sleep(30);
        ScreenHost.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses the key (up to 3 times: a press the busy canvas takes is lost) until a popup menu is over the page. */
    public static PopupMenu openMenu(Widget page, int keyCode) throws InterruptedException {
        for (int tries = 0; tries < 3 && !(page.getTopPopup() instanceof PopupMenu); tries++) {
            press(keyCode);
        }
        if (!(page.getTopPopup() instanceof PopupMenu)) {
            throw new AssertionError("no menu over " + page + " after the key " + keyCode);
        }
        return (PopupMenu) page.getTopPopup();
    }

    /** Opens the page's menu with the key and picks its entry (DOWN to it, FIRE). */
    public static void menu(Widget page, int keyCode, int entry) throws InterruptedException {
        openMenu(page, keyCode);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Starts a stand-in (python3 stubs/NAME args...) and waits for its first output line ("ready ..."); while the
     * previous test's stand-in still holds the port, tries again for a few seconds.
     */
    public static Process standIn(String name, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "python3";
        cmd[1] = "stubs/" + name;
        System.arraycopy(args, 0, cmd, 2, args.length);
        for (int attempt = 0;; attempt++) {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            for (int i = 0; extraEnv != null && i < extraEnv.length; i += 2) {
                pb.environment().put(extraEnv[i], extraEnv[i + 1]);
            }
            Process p = pb.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line = out.readLine();
            if (line != null && line.startsWith("ready")) {
                drain(out);
                return p;
            }
            StringBuffer why = new StringBuffer();
            for (; line != null; line = out.readLine()) {
                why.append(line).append('\n');
            }
            p.destroy();
            if (why.indexOf("Address already in use") < 0 || attempt == 25) {
                throw new IllegalStateException(name + " did not start: " + why);
            }
            Thread.sleep(200);
        }
    }

    /** Starts a stand-in as standIn does, with more variables in its environment (name, value, name, value...). */
    public static Process standInWith(String[] env, String name, String... args) throws Exception {
        extraEnv = env;
        try {
            return standIn(name, args);
        } finally {
            extraEnv = null;
        }
    }

    private static String[] extraEnv;

    /** Stores a placeholder pak (stubs/makepak.py: a blank image under ids 0..maxId) as the download would. */
    public static void installPak(String name, int maxId) throws Exception {
        File f = File.createTempFile("pak", ".pak");
        Process p = new ProcessBuilder("python3", "stubs/makepak.py", f.getPath(), "0-" + maxId).inheritIO().start();
        org.junit.Assert.assertEquals(0, p.waitFor());
        byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
        f.delete();
        org.junit.Assert.assertTrue(UiUtil.saveRecord(unnamed.PakReader.pakName(name, 0), data, 0, data.length));
    }

    private static void drain(final BufferedReader log) {
        // the stand-in's log goes on to the test's output, so its pipe never fills
        Thread drain = new Thread() {
            public void run() {
                try {
                    for (String l = log.readLine(); l != null; l = log.readLine()) {
                        System.err.println(l);
                    }
                } catch (Exception e) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
    }
}
