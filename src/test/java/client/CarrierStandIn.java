package client;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ScreenHost;
import unnamed.SubscriptionScreen;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * The carrier stand-in (stubs/carrier.py) as the subscription tests use it: its log of requests and answers, and
 * SubscriptionScreen's dialogs on top of the program's screen stack.
 */
final class CarrierStandIn {

    private final List<String> log = new ArrayList<String>();
    /** SubscriptionScreen's offer, after toOffer. */
    TextField2 offer;

    private CarrierStandIn() {
    }

    /**
     * Starts stubs/carrier.py as one of path's stand-ins (its log lines, which Phone.standIn passes on to System.err,
     * are kept here too) and the program, and chooses the login to the game hall: SubscriptionScreen asks the
     * stand-in; returns once it shows the stand-in's offer.
     */
    static CarrierStandIn toOffer(LoginPath path) throws Exception {
        final CarrierStandIn carrier = new CarrierStandIn();
        System.setErr(new PrintStream(System.err, true) {
            public void println(String line) {
                synchronized (carrier.log) {
                    carrier.log.add(line);
                }
                super.println(line);
            }
        });
        path.standIn("carrier.py");
        LoginPath.toMenu();
        LoginPath.choose(0);
        String offer = carrier.waitForAnswer("/preload_3_getinfo.jsp", 15000);
        carrier.offer = waitForDialog(offer.substring(offer.indexOf('#') + 1), 5000);
        return carrier;
    }

    /** 確定 on the offer: the stand-in refuses the order; returns SubscriptionScreen's dialog that says so. */
    static TextField2 order() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        return waitForDialog("未能訂購遊戲服務", 10000);
    }

    /** The stand-in's log lines ("METHOD host/path?query -> status body") for requests whose path contains part. */
    List<String> answers(String part) {
        List<String> found = new ArrayList<String>();
        synchronized (log) {
            for (String line : log) {
                if (line.indexOf(" -> ") > 0 && line.substring(0, line.indexOf(" -> ")).contains(part)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    /** Waits until the stand-in has answered a request whose path contains part; returns its last such body. */
    String waitForAnswer(String part, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (answers(part).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<String> found = answers(part);
        if (found.isEmpty()) {
            throw new AssertionError("the carrier stand-in was not asked " + part);
        }
        String line = found.get(found.size() - 1);
        return line.substring(line.indexOf(" -> ") + 8);
    }

    /** Waits until SubscriptionScreen shows a dialog whose text starts with start; returns the dialog. */
    static TextField2 waitForDialog(String start, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Widget top = ScreenHost.getTopScreen();
            if (top instanceof TextField2 && top.nextHandler instanceof SubscriptionScreen
                    && ((TextField2) top).getText() != null && ((TextField2) top).getText().startsWith(start)) {
                return (TextField2) top;
            }
            Thread.sleep(50);
        }
        Widget top = ScreenHost.getTopScreen();
        throw new AssertionError("no dialog starting \"" + start + "\"; on top: " + top
                + (top instanceof TextField2 ? " " + ((TextField2) top).getText() : ""));
    }

    /** Waits until the MIDlet has ended (MainApp.destroyApp and notifyDestroyed); fails after ms. */
    static void waitForEnd(javax.microedition.midlet.MIDlet midlet, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while ((ScreenHost.getMidlet() != null || org.microemu.MIDletBridge.getMIDletContext(midlet) != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (ScreenHost.getMidlet() != null || org.microemu.MIDletBridge.getMIDletContext(midlet) != null) {
            throw new AssertionError("the MIDlet is still running");
        }
    }
}
