package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.RechargeScreen;
import unnamed.ScreenHost;
import unnamed.TextField2;
import unnamed.TopUpScreen;
import unnamed.Widget;

/**
 * The recharge centre's other payment paths, each to a billing stand-in that answers unpaid, and the client showing
 * it: recharging a friend's id (PacketHandler.sendShopRequest 0x640101 -> 0x640102, the amount, its consent, then the
 * HTTP billing), the phone card (sendFormData 0x640105 -> 0x640106, posted to billing.py, which refuses it), the direct
 * charge (RechargeCheckTask's check, refused by billing.py), the payment platform's login (LoginSession, refused
 * by billing.py) and the SMS top-up (the phone's number typed, PacketHandler.sendPhoneRequest 0x010111 -> 0x010112,
 * whose SMS MicroEmulator does not send).
 */
public class RechargePathsTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void everyPathIsRefused() throws Exception {
        RechargeScreen centre = toCentre(path);

        // a friend's id: B's, then the first amount, its consent, and the HTTP billing's refusal
        friendId(centre, String.valueOf(path.peer.uid));
        Phone.waitFor(TopUpScreen.class, 5000);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u70ba\u597d\u53cb" + path.peer.uid + "\u5145\u503c100", 3000);
        Phone.press(Phone.LEFT_SOFT);
        TextField2 answer = (TextField2) Phone.waitFor(TextField2.class, 8000);
        assertTrue(answer.getText(), answer.getText().startsWith("\u6263\u8cbb\u5931\u6557"));
        assertEquals(500, AppController.settings.getInt(21));

        // the direct charge: RechargeCheckTask's check is refused by the billing
        openPath(3);
        waitForTip("(\u72c0\u614b\u78bc\uff1a100)");

        // the payment platform: LoginSession's login is refused
        openPath(4);
        waitForTip("\u8a71\u8cbb\u76f4\u5145\u5931\u6557\uff01\u7591\u8a62\u5ba2\u670d");
        assertEquals(500, AppController.settings.getInt(21));

        // the phone card: its form, then the card billing the game server names refuses it
        openPath(2);
        Form form = (Form) SocialPath.shown(Form.class, 3000);
        ((TextField) form.get(1)).setString("1234567890");
        ((TextField) form.get(2)).setString("987654");
        SocialPath.ok(form);
        waitForTip("\u5145\u503c\u5931\u6557\uff0c\u5361\u865f\u6216\u5bc6\u78bc\u7121\u6548");
        assertEquals(500, AppController.settings.getInt(21));

        // the SMS top-up: the billing gives no number, so the phone's is typed; the game server answers the SMS to send
        openPath(5);
        Phone.waitFor(unnamed.ScrollableList.class, 5000);
        Thread.sleep(300);
        SocialPath.keys("13800000000");
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u5f8c\u81fa\u6b63\u5728\u8655\u7406\u60a8\u7684\u555f\u52d5\u86d9\u865f", 5000);
        assertTrue("the wait dialog is closed", !ScreenHost.isWaitDialogShown());
    }

    /** The billing stand-in started, A on HomeScreen, and the recharge centre from its cell 101. */
    static RechargeScreen toCentre(LoginPath path) throws Exception {
        path.standIn("billing.py");
        return (RechargeScreen) SocialPath.openCell(SocialPath.settle(path), 101, RechargeScreen.class);
    }

    /** The friend's-id path (the centre's second entry): its field's text box, the id typed, then the left key. */
    static void friendId(RechargeScreen centre, String id) throws Exception {
        choose(centre, 1);
        Phone.press(Phone.FIRE);
        SocialPath.type(id);
        Thread.sleep(300);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** Back to the centre, its entry (a payment path), then the left key of the path's screen. */
    private static void openPath(int index) throws Exception {
        choose(backToCentre(), index);
        Phone.waitFor(TopUpScreen.class, 5000);
        Thread.sleep(300);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** Moves the centre's focus to its entry, and chooses it. */
    static void choose(RechargeScreen centre, int index) throws Exception {
        for (int i = 0; i < 8 && centre.getFocusIndex() != index; i++) {
            Phone.press(index > centre.getFocusIndex() ? Phone.DOWN : Phone.UP);
        }
        assertEquals(index, centre.getFocusIndex());
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
    }

    /** Goes back (the right soft key) until the recharge centre is on top again, closing what is open. */
    private static RechargeScreen backToCentre() throws Exception {
        for (int i = 0; i < 6 && !(ScreenHost.getTopScreen() instanceof RechargeScreen); i++) {
            if (ScreenHost.getDisplay().getCurrent() != ScreenHost.canvas) {
                ScreenHost.getDisplay().setCurrent(ScreenHost.canvas);
            }
            Phone.press(Phone.RIGHT_SOFT);
            Thread.sleep(300);
        }
        Widget top = ScreenHost.getTopScreen();
        while (top.getPopupCount() > 0) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        return (RechargeScreen) Phone.waitFor(RechargeScreen.class, 3000);
    }

    /** A RichTextLabel's text, its laid-out lines (and those of its parts in other colours) joined. */
    static String labelText(Object label) throws Exception {
        String[] lines = (String[]) SocialPath.field(label, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(lines[i]);
        }
        for (int i = 0; i < ((Widget) label).getChildCount(); i++) {
            text.append(labelText(((Widget) label).getChild(i)));
        }
        return text.toString();
    }

    /** Waits for AppController's queued tip (openTypedPage) whose text holds the words. */
    static void waitForTip(String words) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        StringBuffer seen = new StringBuffer();
        while (System.currentTimeMillis() < end) {
            seen.setLength(0);
            Object[] tips;
            synchronized (AppController.pendingMessages) {
                tips = new Object[AppController.pendingMessages.size()];
                AppController.pendingMessages.copyInto(tips);
            }
            for (int i = 0; i < tips.length; i++) {
                Object content = SocialPath.field(tips[i], "content");
                String text = content instanceof unnamed.RichTextLabel ? labelText(content) : null;
                seen.append(text).append('|');
                if (text != null && text.indexOf(words) >= 0) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no tip saying " + words + "; tips: " + seen);
    }
}
