package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChatScreen2;
import unnamed.ChoiceList;
import unnamed.LayoutPanel;
import unnamed.RichTextLabel;

/**
 * World chat (ChatScreen2, the '9' key): A sends a line that the stand-in relays to B; a second line within 10
 * seconds is refused by the client's send limit and nothing goes out; an empty input sends nothing either. The
 * guild tab says A is in no guild.
 */
public class SocialWorldChatTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void aWorldLineGoesOutAndTheNextWaitsTenSeconds() throws Exception {
        ChatScreen2 chat = SocialChannelTest.worldChat(path);
        // the input box, then its editor; with nothing typed the left key stays the input's (nothing is sent)
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("");
        SocialPath.enter("大家好");
        assertTrue(SocialPath.heard(path.peer, "B receives A's world line").indexOf("大家好") > 0);

        // the send limit: a second line at once
        SocialPath.enter("再說一次");
        SocialPath.waitForDialog("\u767c\u8a00\u904e\u5feb", 3000);
        assertNull("nothing more goes out", path.peer.next(0x040A14, 1000));

        // the guild tab: A is in no guild (the profile's guild number is 0), which its only line says; the message
        // goes by itself, the input closes (right soft key), the tabs take RIGHT
        SocialPath.waitForNoPopup(chat, 4000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        ChoiceList guild = (ChoiceList) SocialPath.field(chat, "tongList");
        assertEquals(guild, ((LayoutPanel) SocialPath.field(chat, "chatForm")).getSelectedItem());
        assertEquals(1, guild.getItems().length);
        assertEquals("\u6c92\u6709\u52a0\u5165\u4efb\u4f55\u5e6b\u6703",
                ((RichTextLabel) guild.getItems()[0].getChild(1)).getFirstLine());
    }
}
