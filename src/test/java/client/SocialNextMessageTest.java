package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.ChoiceList;
import unnamed.HomeScreen;

/**
 * The '#' key: with no private message queued it does nothing (the code's own check); a line B sends to A while A
 * is on HomeScreen waits in the queue, and '#' opens it in a private chat with B.
 */
public class SocialNextMessageTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void hashOpensTheQueuedPrivateMessage() throws Exception {
        path.toHome();
        Phone.press('#');
        Phone.waitFor(HomeScreen.class, 1000);

        SocialPath.say(path.peer, 100001, 1, "在嗎？");
        long end = System.currentTimeMillis() + 3000;
        while (ChatScreen.chatQueue.size() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, ChatScreen.chatQueue.size());
        Phone.press('#');
        ChatScreen chat = (ChatScreen) Phone.waitFor(ChatScreen.class, 3000);
        ChoiceList lines = (ChoiceList) SocialPath.field(chat, "panel");
        assertEquals(1, lines.getItems().length);
        assertEquals(path.peer.uid, ((unnamed.Widget) SocialPath.field(chat, "target")).getInt(0));
    }
}
