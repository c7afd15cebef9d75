package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Alert;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.GroupManager;
import unnamed.GroupSearchScreen;
import unnamed.ScreenHost;
import unnamed.SubMenuScreen;

/**
 * Groups: B creates a group (GroupManager.sendCreateGroup's packet, from the second client); A opens the friend
 * screen's group tab and its group search (GroupSearchScreen), searches by number with nothing typed (the code's
 * own check), lists the groups and joins B's group; the stand-in then counts A among its members.
 */
public class SocialGroupJoinTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void searchListAndJoinAGroup() throws Exception {
        path.toHome();
        create(path.peer);

        SubMenuScreen friends = SocialPath.friendList();
        // the second tab is the group manager (A has no friends yet: a message says so over the first); its search entry
        SocialPath.waitForDialog("\u60a8\u9084\u6c92\u6709\u597d\u53cb", 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        SocialGroupTest.focus((GroupManager) friends.getItem(1), 1);
        Phone.press(Phone.FIRE);
        GroupSearchScreen search = (GroupSearchScreen) Phone.waitFor(GroupSearchScreen.class, 3000);

        // the mistake: search by number with nothing typed
        Phone.press(Phone.FIRE);
        SocialPath.type("");
        LoginPath.until(3000, () -> ScreenHost.getDisplay().getCurrent() instanceof Alert);
        assertEquals("資訊不能為空!", ((Alert) ScreenHost.getDisplay().getCurrent()).getString());
        Thread.sleep(1500);

        // the group list (third entry), then join the first group
        Phone.waitFor(GroupSearchScreen.class, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        ChoiceList found = (ChoiceList) waitForList(search);
        assertEquals(1, found.getItems().length);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("已加入該群", 3000);

        // B asks for the list by number: the group now has two members
        byte[] list = listByNumber(path.peer);
        assertNotNull(list);
        // u24 type, u16 pages, u16 page, u16 count, s32 id, str name (2 + 9 bytes), u16 category, str intro (2 + 6),
        // str notice (2 + 6), s32 owner, then u16 members
        int at = 3 + 2 + 2 + 2 + 4 + 11 + 2 + 8 + 8 + 4;
        assertEquals(2, ((list[at] & 0xFF) << 8) | (list[at + 1] & 0xFF));
    }

    /** B creates a group (GroupManager.sendCreateGroup's packet 0x030204): 蛙友群, number 5001; done (status 0). */
    static void create(SocialPeer b) throws Exception {
        b.send(SocialPeer.packet(0x030204).u8(1).s32(0).str("蛙友群").s16(1).str("簡介").str("公告"));
        byte[] created = b.next(0x030205, 3000);
        assertNotNull(created);
        assertEquals(0, created[3]);
    }

    /** B asks for the groups by number (0x030202 op 1, "5001"); the list 0x030203, or null. */
    static byte[] listByNumber(SocialPeer b) throws Exception {
        b.send(SocialPeer.packet(0x030202).u8(1).s32(0).s32(b.uid).str("5001").u8(1));
        return b.next(0x030203, 3000);
    }

    private static ChoiceList waitForList(GroupSearchScreen search) throws Exception {
        LoginPath.until(3000, () -> SocialPath.top() != search && SocialPath.top() instanceof ChoiceList);
        return (ChoiceList) SocialPath.top();
    }
}
