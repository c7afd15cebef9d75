package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.ChoiceList;

/**
 * Private chat (ChatScreen, type 1) between A on the phone and B (a second client speaking the protocol): B makes
 * A a friend, A opens the chat from the friend list, tries to send nothing (the code's own check), sends a line that
 * the stand-in relays to B, and shows the line B sends back.
 */
public class SocialPrivateChatTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void aLineGoesToTheOtherClientAndBack() throws Exception {
        path.toHome();
        SocialPath.friendList(path.peer);
        Phone.press(Phone.LEFT_SOFT);
        ChatScreen chat = (ChatScreen) Phone.waitFor(ChatScreen.class, 3000);
        ChoiceList lines = (ChoiceList) SocialPath.field(chat, "panel");

        // the mistake: with nothing typed the left key is 聊天 (it opens the input), and nothing is sent
        SocialPath.enter("");
        SocialPath.type("你好，B");
        assertEquals(0, lines.getItems().length);

        Phone.press(Phone.LEFT_SOFT);
        assertTrue(SocialPath.heard(path.peer, "B receives A's line").indexOf("你好，B") > 0);
        assertEquals(1, lines.getItems().length);

        // B answers: the same packet, B to A
        SocialPath.say(path.peer, 100001, 1, "你好，A");
        assertEquals("A shows B's line", 2, SocialPath.rows(lines, 2, 3000));
    }
}
