package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.GroupManager;
import unnamed.GroupSearchScreen;
import unnamed.RichTextLabel;
import unnamed.SubMenuScreen;
import unnamed.Widget;

/**
 * The group search's other ways and its pages (GroupSearchScreen, 10 groups a page at the stand-in): B has made
 * eleven 蛙友 groups of the first kind and a chess club of the second; A searches by kind (the club alone), then by
 * name (ten on the first of two pages: no page before, a page after), and the next page (one group: a page before,
 * none after).
 */
public class SocialGroupSearchTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void byKindByNameAndThePages() throws Exception {
        path.toHome();
        for (int i = 0; i < 12; i++) {
            path.peer.send(SocialPeer.packet(0x030204).u8(1).s32(0).str(i < 11 ? "蛙友群" + i : "象棋社")
                    .s16(i < 11 ? 1 : 2).str("簡介").str("公告"));
            assertNotNull(path.peer.next(0x030205, 3000));
        }
        SubMenuScreen friends = SocialPath.friendList();
        // A has no friends: the message's key; the group tab (its categories load as it shows), its search entry
        SocialPath.waitForDialog("\u60a8\u9084\u6c92\u6709\u597d\u53cb", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        long end = System.currentTimeMillis() + 3000;
        while (GroupManager.categoryCodes == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        SocialGroupTest.focus((GroupManager) friends.getItem(1), 1);
        Phone.press(Phone.FIRE);
        GroupSearchScreen search = (GroupSearchScreen) Phone.waitFor(GroupSearchScreen.class, 3000);

        // by kind: the second kind
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        ((ChoiceGroup) ((Form) SocialPath.shown(Form.class, 3000)).get(0)).setSelectedIndex(1, true);
        SocialPath.type("");
        ChoiceList found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, search);
        assertEquals(1, found.getItems().length);
        assertTrue(((RichTextLabel) found.getItems()[0].getChild(1)).getFirstLine().startsWith("象棋社"));
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(found, found.getBackCommand());
        Phone.waitFor(GroupSearchScreen.class, 3000);

        // by name: two pages
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        SocialPath.type("蛙友");
        found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, search, found);
        assertEquals(10, found.getItems().length);
        assertFalse("no page before", ((Widget) SocialPath.field(search, "prevPageItem")).selectable);
        assertTrue("a page after", ((Widget) SocialPath.field(search, "nextPageItem")).selectable);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(found, SocialPath.field(search, "nextPageItem"));
        found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, search, found);
        assertEquals(1, found.getItems().length);
        assertTrue("a page before", ((Widget) SocialPath.field(search, "prevPageItem")).selectable);
        assertFalse("no page after", ((Widget) SocialPath.field(search, "nextPageItem")).selectable);
    }
}
