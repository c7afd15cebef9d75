package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import unnamed.HomeScreen;
import unnamed.MailListener;
import unnamed.MailMenu;
import unnamed.MessageDialog;
import unnamed.MessageScreen;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * A mail read from the personal box is answered (回複: the dialog has the sender's id already) and forwarded (轉發:
 * the phone's form asks for the recipient's id); both arrive in the other user's personal box.
 */
public class MailReplyTest {

    private Process server;
    private SubscribedCarrier carrier;
    private MailPeer peer;

    @After
    public void stopStandIns() throws Exception {
        if (peer != null) {
            peer.close();
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /** Opens the mail screen's menu and picks its entry. */
    static void menu(MessageScreen mail, int entry) throws Exception {
        for (int tries = 0; tries < 3 && !(mail.getTopPopup() instanceof PopupMenu); tries++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertTrue("the mail's menu", mail.getTopPopup() instanceof PopupMenu);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** The text (title) of the next mail the other user is told of. */
    static String nextPushTitle(MailPeer peer) throws Exception {
        DataInputStream push = peer.waitFor(0x04020C);
        push.skip(9);
        push.skip(push.readUnsignedShort());
        return MailPeer.readStr(push);
    }

    @Test
    public void replyAndForwardAMail() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85261230002",
                "--hall", "106,103,114,116");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);
        peer = new MailPeer("85261230002");
        peer.send(new MailPeer.Packet(0x04020D).s32(100001).u8(1).str("借我五十蛙幣").u8(1));
        assertEquals("sent", 0, peer.result(0x04020D));

        Phone.press(Phone.FIRE);
        Phone.waitFor(MailMenu.class, 10000);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(MailListener.class, 10000);
        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);

        // 回複: the recipient is the sender already; the body is typed in the phone's editor
        menu(mail, 0);
        MessageDialog dialog = (MessageDialog) Phone.waitFor(MessageDialog.class, 5000);
        Widget recipient = dialog.getFocusedChild();
        assertEquals("100002", ((TextField2) recipient).getText());
        for (int i = 0; i < 3 && dialog.getFocusedChild() == recipient; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Widget form = (Widget) MailSendTest.field(MessageDialog.class, dialog, "form");
        MailSendTest.typeInEditor((TextField2) MailSendTest.field(form.getClass(), form, "inputField"), "好的明天給你");
        Phone.waitFor(MessageDialog.class, 5000);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("好的明天給你", nextPushTitle(peer));

        // 轉發: the mail's body goes to the id typed in the form
        for (int tries = 0; tries < 4 && ScreenHost.getTopScreen() != mail; tries++) {
            Phone.press(Phone.RIGHT_SOFT);
            Thread.sleep(300);
        }
        Phone.waitFor(MessageScreen.class, 100);
        menu(mail, 1);
        long end = System.currentTimeMillis() + 5000;
        Displayable shown = ScreenHost.display.getCurrent();
        while (!(shown instanceof Form) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shown = ScreenHost.display.getCurrent();
        }
        ((TextField) ((Form) shown).get(0)).setString("100002");
        mail.commandAction((Command) MailSendTest.field(MessageScreen.class, mail, "sendCommand"), shown);
        assertEquals("借我五十蛙幣", nextPushTitle(peer));
    }
}
