package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.ChatScreen2;
import unnamed.ChoiceList;
import unnamed.MessageDialog;
import unnamed.ResultListScreen;

/**
 * 撩撩 (ResultListScreen, from a world line's popup; on A's own line the menu leaves it out): on B's line the
 * phrase kinds (0x110501) and the first kind's phrases (0x110503) load, and the first (free) phrase goes out as a
 * world line naming A and B; then A adds B as a friend from B's line, and opens a private chat with B from it.
 */
public class SocialPhrasesTest {

    private final LoginPath path = new LoginPath();

    @After
    public void stopStandIns() throws Exception {
        path.stop();
    }

    @Test
    public void aPhraseGoesToTheWorld() throws Exception {
        path.toHome();
        Phone.press('9');
        ChatScreen2 chat = (ChatScreen2) Phone.waitFor(ChatScreen2.class, 3000);
        ChoiceList lines = (ChoiceList) SocialPath.field(chat, "chatList");
        // A and B in the first channel (the menu's entries on a line need one): the menu's channel entry, as in
        // SocialChannelTest
        choose(chat, "helpItem");
        ChoiceList groups = (ChoiceList) SocialPath.field(Phone.waitFor(unnamed.SettingsScreen.class, 3000), "list");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (groups.getItems().length < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("聊天一台", 3000);
        end = System.currentTimeMillis() + 4000;
        while (SocialPath.top().getTopPopup() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.waitFor(ChatScreen2.class, 3000);
        path.peer.send(SocialPeer.packet(0x03010A).s32(0).s32(1).str(null));
        assertNotNull(path.peer.next(0x03010A, 3000));
        path.peer.send(SocialPeer.packet(0x040A14).s32(path.peer.uid).str("B").s32(1).s32(0).str(null).s16(0)
                .str(null).s32(0).u8(2).u8(0).str("有人嗎").u8(0).str(null).s16(0));
        end = System.currentTimeMillis() + 3000;
        while (lines.getItems().length < 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("我在");
        Phone.press(Phone.LEFT_SOFT);
        assertNotNull(path.peer.next(0x040A14, 3000));
        assertEquals(2, lines.getItems().length);

        // the input closes (right soft key)
        Phone.press(Phone.RIGHT_SOFT);

        // B's line
        Phone.press(Phone.UP);
        assertEquals(0, lines.getFocusIndex());
        choose(chat);
        ResultListScreen phrases = (ResultListScreen) Phone.waitFor(ResultListScreen.class, 3000);
        end = System.currentTimeMillis() + 3000;
        while ((phrases.getItem(0) == null || ((ChoiceList) phrases.getItem(0)).getItems().length == 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("the kinds", phrases.getItem(1));
        assertEquals("the first kind's phrases", 2, ((ChoiceList) phrases.getItem(0)).getItems().length);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("", 3000);
        Phone.press(Phone.LEFT_SOFT);
        byte[] relayed = path.peer.next(0x040A14, 3000);
        assertNotNull("B receives the phrase", relayed);
        String line = new String(relayed, "UTF-8");
        assertTrue(line, line.indexOf("\u5411B\u63ee\u624b\u554f\u597d") > 0);
        Phone.waitFor(ChatScreen2.class, 3000);

        // add B as a friend from B's line (the menu's add-friend entry opens the add-friend form)
        assertEquals(0, lines.getFocusIndex());
        choose(chat, "blacklistItem");
        Phone.waitFor(MessageDialog.class, 3000);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("交個朋友");
        Phone.press(Phone.LEFT_SOFT);
        path.peer.send(SocialPeer.packet(0x030101).s32(path.peer.uid).s32(99).u8(3).s16(1).s16(21));
        byte[] page = path.peer.next(0x030102, 3000);
        assertEquals("B's list holds A", 1, ((page[4] & 0xFF) << 8) | (page[5] & 0xFF));

        // whisper to B from B's line: a private chat with B
        Phone.waitFor(ChatScreen2.class, 3000);
        choose(chat, "mailItem");
        ChatScreen whisper = (ChatScreen) Phone.waitFor(ChatScreen.class, 3000);
        assertEquals(1, ((Integer) SocialPath.field(whisper, "messageType")).intValue());
    }

    /** The chat's menu (right soft key), its 撩撩 entry. */
    private static void choose(ChatScreen2 chat) throws Exception {
        choose(chat, "privateItem");
    }

    /** The chat's menu (right soft key), the entry named, chosen with its keys. */
    private static void choose(ChatScreen2 chat, String entry) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(chat, SocialPath.field(chat, entry));
    }
}
