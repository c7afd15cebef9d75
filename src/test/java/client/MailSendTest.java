package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.DialogPanel;
import unnamed.MailMenu;
import unnamed.MailListener;
import unnamed.MessageDialog;
import unnamed.MessageScreen;
import unnamed.RichTextLabel;
import unnamed.ScreenHost;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * 發送資訊 from the mailbox (MessageDialog.openAskId): without a recipient the dialog asks for one; with the other
 * user's id the mail goes out and arrives in that user's personal box (the other client is told and lists it); the
 * outbox, for VIP members only, shows it with its recipient.
 */
public class MailSendTest {

    @Rule
    public final LoginPath path = new LoginPath();

    static Object field(Class type, Object of, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** The text of the dialog that the top screen shows, or null. */
    static String dialogText() throws Exception {
        Widget top = ScreenHost.getTopScreen();
        for (int i = top.getPopupCount() - 1; i >= 0; i--) {
            if (top.getPopup(i) instanceof DialogPanel) {
                return ((TextField2) field(DialogPanel.class, top.getPopup(i), "content2")).getText();
            }
        }
        return null;
    }

    /** Types a text into the phone's own editor (the TextBox the program opened) and confirms it. */
    static void typeInEditor(TextField2 field, String text) throws Exception {
        LoginPath.until(5000, () -> ScreenHost.display.getCurrent() instanceof TextBox
                || ScreenHost.display.getCurrent() instanceof Form);
        Displayable shown = ScreenHost.display.getCurrent();
        if (shown instanceof TextBox) {
            ((TextBox) shown).setString(text);
        } else {
            for (int i = 0; i < ((Form) shown).size(); i++) {
                if (((Form) shown).get(i) instanceof TextField) {
                    ((TextField) ((Form) shown).get(i)).setString(text);
                    break;
                }
            }
        }
        field.commandAction((Command) field(TextField2.class, field, "okCommand"), shown);
    }

    /** Moves the dialog's focus from the recipient's field down to the body. */
    static void body(MessageDialog dialog, Widget recipient) throws Exception {
        for (int i = 0; i < 3 && dialog.getFocusedChild() == recipient; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void sendAMailToAnotherUser() throws Exception {
        SocialPeer peer = MailBoxTest.toHome(path);
        MailBoxTest.openMailbox();
        MailBoxTest.entry(4);
        MessageDialog dialog = (MessageDialog) Phone.waitFor(MessageDialog.class, 10000);

        // the body first, with no recipient: the dialog asks for the recipient's id
        Widget recipient = dialog.getFocusedChild();
        body(dialog, recipient);
        SettingsPersonalTest.typePhrase("明晚八點老地方見");
        assertEquals("請輸入對方蛙號", dialogText());
        Phone.press(Phone.RIGHT_SOFT);

        for (int i = 0; i < 3 && dialog.getFocusedChild() != recipient; i++) {
            Phone.press(Phone.UP);
        }
        for (char c : "100002".toCharArray()) {
            Phone.press(c);
        }
        assertEquals("100002", ((TextField2) recipient).getText());
        body(dialog, recipient);
        Phone.press(Phone.LEFT_SOFT);

        DataInputStream push = peer.waitFor(0x04020C);
        assertEquals("the new mail's box", 3, (push.readInt() > 0 ? push.readUnsignedByte() : -1));
        peer.send(SocialPeer.packet(0x040101).u8(3).s16(1).s16(100));
        DataInputStream list = peer.waitFor(0x040102);
        assertEquals("one mail in the other user's personal box", 1, list.readUnsignedShort());
        list.readInt();
        assertEquals("from this user", 100001, list.readInt());
        list.skip(5);
        SocialPeer.readStr(list);
        assertTrue(SocialPeer.readStr(list).startsWith("明晚八點"));

        // the outbox (發件箱, after 發送資訊) is for VIP members: this user is none, and is asked to become one
        MailBoxTest.back(MailMenu.class);
        MailBoxTest.entry(1);
        ShopBuyTest.waitForConfirm("\u6703\u54e1\u624d\u80fd\u4f7f\u7528", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        // a VIP member (the test stands for one, as SubscribedCarrier for a subscriber) sees the mail sent
        AppController.settings.setInt(5, 1);
        Phone.press(Phone.FIRE);
        MailListener outbox = (MailListener) Phone.waitFor(MailListener.class, 5000);
        assertEquals(1, ((int[]) field(MailListener.class, outbox, "ids")).length);
        Phone.press(Phone.FIRE);
        MessageScreen sent = (MessageScreen) Phone.waitFor(MessageScreen.class, 5000);
        assertTrue(((String) field(MessageScreen.class, sent, "sender")).endsWith("明晚八點老地方見"));
        String head = ((RichTextLabel) sent.getChild(0)).getFirstLine();
        assertTrue(head, head.startsWith("\u6536\u4ef6\u4eba:") && head.endsWith("0002"));
    }
}
