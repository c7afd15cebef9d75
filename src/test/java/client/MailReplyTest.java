package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;

import unnamed.MailListener;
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

    @Rule
    public final LoginPath path = new LoginPath();

    /** Opens the mail screen's menu (left soft key) and picks its entry. */
    static void menu(Widget mail, int entry) throws Exception {
        for (int tries = 0; tries < 3 && !(mail.getTopPopup() instanceof PopupMenu); tries++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertTrue("the mail's menu", mail.getTopPopup() instanceof PopupMenu);
        MailBoxTest.entry(entry);
    }

    /** The text (title) of the next mail the other user is told of. */
    static String nextPushTitle(SocialPeer peer) throws Exception {
        DataInputStream push = peer.waitFor(0x04020C);
        push.skip(9);
        push.skip(push.readUnsignedShort());
        return SocialPeer.readStr(push);
    }

    @Test
    public void replyAndForwardAMail() throws Exception {
        SocialPeer peer = MailBoxTest.toHome(path);
        MailBoxTest.mail(peer, "借我五十蛙幣");
        MailBoxTest.openMailbox();
        MailBoxTest.entry(3);
        Phone.waitFor(MailListener.class, 10000);
        Phone.press(Phone.FIRE);
        MessageScreen mail = (MessageScreen) Phone.waitFor(MessageScreen.class, 10000);

        // 回複: the recipient is the sender already; the body is typed in the phone's editor
        menu(mail, 0);
        MessageDialog dialog = (MessageDialog) Phone.waitFor(MessageDialog.class, 5000);
        Widget recipient = dialog.getFocusedChild();
        assertEquals("100002", ((TextField2) recipient).getText());
        MailSendTest.body(dialog, recipient);
        SettingsPersonalTest.typePhrase("好的明天給你");
        assertEquals("好的明天給你", nextPushTitle(peer));

        // 轉發: the mail's body goes to the id typed in the form
        MailBoxTest.back(MessageScreen.class);
        menu(mail, 1);
        LoginPath.until(5000, () -> ScreenHost.display.getCurrent() instanceof Form);
        Displayable shown = ScreenHost.display.getCurrent();
        ((TextField) ((Form) shown).get(0)).setString("100002");
        mail.commandAction((Command) MailSendTest.field(MessageScreen.class, mail, "sendCommand"), shown);
        assertEquals("借我五十蛙幣", nextPushTitle(peer));
    }
}
