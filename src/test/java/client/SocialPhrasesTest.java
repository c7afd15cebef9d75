package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.ChatScreen2;
import unnamed.ChoiceList;
import unnamed.ResultListScreen;

/**
 * 撩撩 (ResultListScreen, from a world line's popup; on A's own line the menu leaves it out): on B's line the
 * phrase kinds (0x110501) and the first kind's phrases (0x110503) load, and the first (free) phrase goes out as a
 * world line naming A and B; then A adds B as a friend from B's line, and opens a private chat with B from it.
 */
public class SocialPhrasesTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void aPhraseGoesToTheWorld() throws Exception {
        ChatScreen2 chat = SocialChannelTest.worldChat(path);
        ChoiceList lines = (ChoiceList) SocialPath.field(chat, "chatList");
        // A and B are in the first channel from the login on (the menu's entries on a line need one)
        SocialPath.say(path.peer, 0, 2, "有人嗎");
        SocialPath.rows(lines, 1, 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.enter("我在");
        SocialPath.heard(path.peer, null);
        assertEquals(2, lines.getItems().length);

        // the input closes (right soft key)
        Phone.press(Phone.RIGHT_SOFT);

        // B's line
        Phone.press(Phone.UP);
        assertEquals(0, lines.getFocusIndex());
        SocialChannelTest.choose(chat, "privateItem");
        ResultListScreen phrases = (ResultListScreen) Phone.waitFor(ResultListScreen.class, 3000);
        long end = System.currentTimeMillis() + 3000;
        while ((phrases.getItem(0) == null || ((ChoiceList) phrases.getItem(0)).getItems().length == 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("the kinds", phrases.getItem(1));
        assertEquals("the first kind's phrases", 2, ((ChoiceList) phrases.getItem(0)).getItems().length);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("", 3000);
        Phone.press(Phone.LEFT_SOFT);
        String line = SocialPath.heard(path.peer, "B receives the phrase");
        assertTrue(line, line.indexOf("\u5411B\u63ee\u624b\u554f\u597d") > 0);
        Phone.waitFor(ChatScreen2.class, 3000);

        // add B as a friend from B's line (the menu's add-friend entry opens the add-friend form)
        assertEquals(0, lines.getFocusIndex());
        SocialChannelTest.choose(chat, "blacklistItem");
        SocialPath.addFriend();
        assertEquals("B's list holds A", 1, SocialFriendsTest.friendCount(path.peer));

        // whisper to B from B's line: a private chat with B
        Phone.waitFor(ChatScreen2.class, 3000);
        SocialChannelTest.choose(chat, "mailItem");
        ChatScreen whisper = (ChatScreen) Phone.waitFor(ChatScreen.class, 3000);
        assertEquals(1, ((Integer) SocialPath.field(whisper, "messageType")).intValue());
    }
}
