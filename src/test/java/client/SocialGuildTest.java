package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChatScreen2;
import unnamed.ChoiceList;
import unnamed.RichTextLabel;
import unnamed.ScreenHost;
import unnamed.Widget;

/**
 * The world chat's guild tab (ChatScreen2's tongList): A (副幫主) and B in guild 8 (the stand-in's GS_GUILDS), C in
 * none. B's lines fill more than a page of the board; the tab reads its newest page (0x040A17), the next and the
 * previous; A's line reaches B and not C, B's shows at A; A deletes B's line (0x040A19), and the board's page read
 * again no longer holds it.
 */
public class SocialGuildTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void theTabReadsTheBoardTalksToTheGuildAndAnOfficerDeletes() throws Exception {
        path.env = new String[] {"GS_GUILDS", LoginPath.A + " 8 蛙蛙幫 1\n" + LoginPath.B + " 8 蛙蛙幫 0\n"};
        path.toHome(SocialPath.users(1));
        SocialPeer c = path.peer("85260000010");
        assertEquals("the profile's guild, its name and A's role", 8, AppController.settings.getInt(24));
        assertEquals("蛙蛙幫", AppController.settings.getObject(1));
        assertEquals(1, AppController.settings.getInt(13));
        for (int i = 1; i <= 21; i++) {
            SocialPath.say(path.peer, 8, 3, "第" + i + "句");
        }
        Phone.press('9');
        ChatScreen2 chat = (ChatScreen2) Phone.waitFor(ChatScreen2.class, 3000);
        Phone.press(Phone.RIGHT);
        ChoiceList guild = (ChoiceList) SocialPath.field(chat, "tongList");
        // the newest page (its 20 lines, oldest first); the next holds the first line, the previous the 20 again
        page(chat, "nextPageItem", guild, "第1句");
        page(chat, "prevPageItem", guild, "第21句");
        assertEquals(20, guild.getItems().length);
        assertEquals("第2句", line(guild, 0));

        // A's line goes to B, not to C; B's line shows at A
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.enter("幫會見");
        assertTrue(SocialPath.heard(path.peer, "B receives A's guild line").indexOf("幫會見") > 0);
        assertNull("C is in no guild", c.next(0x040A14, 1000));
        SocialPath.say(path.peer, 8, 3, "收到");
        assertTrue(LoginPath.until(3000, () -> "收到".equals(line(guild, guild.getItems().length - 1))));

        // the input closed, A deletes B's line (the newest, focused); the newest page read again ends with A's line
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("收到", line(guild, guild.getFocusIndex()));
        SocialChannelTest.choose(chat, "deleteItem");
        Phone.press(Phone.LEFT_SOFT);
        page(chat, "nextPageItem", guild, "第2句");
        page(chat, "prevPageItem", guild, "幫會見");
    }

    /** Once the page asked before is in, chooses the menu's page entry; waits until the list ends with the line last. */
    static void page(ChatScreen2 chat, String entry, ChoiceList guild, String last) throws Exception {
        assertTrue(LoginPath.until(3000, () -> !ScreenHost.isWaitDialogShown()));
        SocialPath.waitForNoPopup(chat, 3000);
        SocialChannelTest.choose(chat, entry);
        assertTrue("the page's last line: " + last,
                LoginPath.until(3000, () -> last.equals(line(guild, guild.getItems().length - 1))));
    }

    /** The text of the list's line i (its second label), or null. */
    static String line(ChoiceList list, int i) {
        Widget[] lines = list.getItems();
        return i < 0 || i >= lines.length ? null : ((RichTextLabel) lines[i].getChild(1)).getFirstLine();
    }
}
