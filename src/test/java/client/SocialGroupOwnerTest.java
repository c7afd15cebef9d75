package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.FriendPanel;
import unnamed.GroupManager;
import unnamed.ScreenHost;

/**
 * An owner's group jobs from the phone (GroupManager, a VIP's): A creates a group (the list's first row, the form's
 * OK: op 1), edits it (the row's popup: op 2, the form that holds the group's number), invites B from the friend
 * list's popup (op 9: B accepts the invitation mail, 0x04010D), lists the members, removes B (op 8) and dissolves the
 * group (op 7).
 */
public class SocialGroupOwnerTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void createEditInviteRemoveDissolve() throws Exception {
        path.toHome();
        // a VIP member (the test stands for one, as SubscribedCarrier for a subscriber); B is A's friend
        AppController.settings.setInt(5, 1);
        path.peer.send(SocialPeer.packet(0x030105).s32(path.peer.uid).s32(100001).u8(0).s32(1).u8(1).str(""));
        assertNotNull(path.peer.next(0x000000, 3000));
        GroupManager groups = (GroupManager) SocialGroupTest.openGroups(2).getItem(1);

        // create: the first row's form (name, kind, intro, notice)
        SocialGroupTest.focus(groups, 0);
        Phone.press(Phone.FIRE);
        fill("蛙友群", 4);
        SocialGroupTest.waitForRows(groups, 3);
        assertEquals("蛙友群", GroupManager.groupNames[0]);

        // edit: the row's popup, its edit entry; the form holds the group's number first
        SocialGroupTest.rowMenu(groups, 2, "editItem");
        fill("象棋社", 5);
        SocialPath.waitForDialog("修改成功", 3000);
        assertTrue(new String(SocialGroupJoinTest.listByNumber(path.peer), "UTF-8").indexOf("象棋社") > 0);

        // invite B: the friend list's tab, B's row, its popup's invite entry, the group in the dialog, OK
        settle(groups);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(FriendPanel.instance.friendMenu, SocialPath.field(FriendPanel.instance, "infoLabel"));
        Thread.sleep(500);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("已邀請", 3000);
        // B accepts the invitation in its mail with the packet the phone's 接受 sends (s32 mail id, u8 1)
        byte[] invitation = path.peer.next(0x04020C, 3000);
        path.peer.send(SocialPeer.packet(0x04010D).s32(java.nio.ByteBuffer.wrap(invitation, 3, 4).getInt()).u8(1));
        settle(groups);

        // the members (the row's popup), then remove B: the member list's second row, its popup
        Phone.press(Phone.RIGHT);
        SocialGroupTest.members(groups);
        SocialGroupTest.focus(groups, 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(groups, SocialPath.field(groups, "removeMemberItem"));
        Phone.press(Phone.LEFT_SOFT);
        LoginPath.until(3000, () -> ((ChoiceList) groups.getItems()[3]).getItems().length == 1);
        assertEquals("A alone", 1, ((ChoiceList) groups.getItems()[3]).getItems().length);

        // dissolve: the row's popup, the confirmation; A's groups reload empty
        SocialGroupTest.rowMenu(groups, 2, "dissolveItem");
        Phone.press(Phone.LEFT_SOFT);
        SocialGroupTest.waitForRows(groups, 2);
    }

    /** Types the name into the group form (and an intro and a notice where they are blank), then its OK. */
    private static void fill(String name, int size) throws Exception {
        LoginPath.until(3000, () -> ScreenHost.getDisplay().getCurrent() instanceof Form);
        Form form = (Form) ScreenHost.getDisplay().getCurrent();
        assertEquals(size, form.size());
        for (int i = size - 2; i < size; i++) {
            if (((TextField) form.get(i)).getString().length() == 0) {
                ((TextField) form.get(i)).setString("我們的群");
            }
        }
        SocialPath.type(name);
    }

    /** Waits until the timed message over the list has gone. */
    private static void settle(GroupManager groups) throws Exception {
        LoginPath.until(4000, () -> groups.getTopPopup() == null && SocialPath.top().getTopPopup() == null
                && ScreenHost.getCurrentScreen().getTopPopup() == null);
    }
}
