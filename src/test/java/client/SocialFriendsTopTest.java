package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AddressSelectScreen;
import unnamed.AppController;
import unnamed.DialogPanel;
import unnamed.FriendPanel;
import unnamed.HomeScreen;
import unnamed.RichTextLabel;
import unnamed.SubMenuScreen;
import unnamed.Widget;

/**
 * The friends' top page from HomeScreen's cell 100 (FriendPanel.reload, 0x030106 -> 0x030107): B, A's friend and
 * online, counts as one friend of one online; A, whose area the stand-in does not know, is asked for it over the page
 * (the stand-in's province and city chosen: 0x01010D, after which B's search by that city finds A); the page's back
 * key goes to the home screen, and the cell opened again shows the page without asking; its first row opens the friend
 * list, whose back entry returns to the page.
 */
public class SocialFriendsTopTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void figuresAreaDialogAndBack() throws Exception {
        path.toHome();
        SocialPath.befriend(path.peer);
        FriendPanel page = (FriendPanel) Phone.pressUntil(Phone.FIRE, FriendPanel.class, 5000);
        assertEquals(6, page.getItems().length);
        assertEquals("1/1)", ((RichTextLabel) page.getItems()[0].getChild(0)).getFirstLine());

        // the area dialog: its city box, the first province's first city (SocialPath.pickFirstCity)
        assertTrue(LoginPath.until(3000, () -> page.getTopPopup() instanceof DialogPanel));
        DialogPanel dialog = (DialogPanel) page.getTopPopup();
        AddressSelectScreen area = (AddressSelectScreen) dialog.getContent().getChild(1);
        Phone.press(Phone.DOWN);
        SocialPath.pickFirstCity(dialog.getContent(), area);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForNoPopup(page, 3000);
        assertEquals(100101, AppController.settings.getInt(17));
        path.peer.send(SocialPeer.packet(0x030109).s32(path.peer.uid).str(null).u8(3).s16(1).s16(21).u8(0).s16(0)
                .s16(0).s32(100101).u8(3));
        byte[] found = path.peer.next(0x030102, 3000);
        assertNotNull(found);
        assertEquals("B's search by that city finds A", 1, found[4] << 8 | found[5]);

        // back to the home screen; the cell again: the page, not asking
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(HomeScreen.class, 3000);
        Widget again = Phone.pressUntil(Phone.FIRE, FriendPanel.class, 5000);
        Thread.sleep(500);
        assertNull(again.getTopPopup());

        // its first row: the friend list, whose back entry returns to the page
        Phone.press(Phone.FIRE);
        Phone.waitFor(SubMenuScreen.class, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(FriendPanel.instance.friendMenu, FriendPanel.instance.friendMenu.getBackCommand());
        assertEquals(again, Phone.waitFor(FriendPanel.class, 3000));
    }
}
