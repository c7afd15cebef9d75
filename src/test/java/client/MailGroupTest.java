package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;

/**
 * 群發信息 from the mailbox: to one's team without a team the client says so; to one's friends the message costs
 * the price of the stand-in's table (786) and arrives in the friend's personal box. (To one's team:
 * MailGroupTeamTest, A in a team from the login on.)
 */
public class MailGroupTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void sendAGroupMessageToOnesFriends() throws Exception {
        SocialPeer peer = MailBoxTest.toHome(path);
        // the other user adds this one as a friend (FriendPanel.sendFriendRequest's packet, op 1)
        peer.send(SocialPeer.packet(0x030105).s32(100002).s32(100001).u8(0).s32(1).u8(1).str(null));
        assertEquals("friends", 0, peer.result(0x030105));

        MailBoxTest.openMailbox();
        assertEquals(500, AppController.settings.getInt(0x15));
        MailBoxTest.entry(6);
        Phone.waitFor(ChoiceList.class, 5000);

        // the mistake: one's team, without a team
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u4f60\u9084\u6c92\u6709\u52a0\u5165\u4efb\u4f55\u7ad9\u968a", 3000);
        Phone.press(Phone.RIGHT_SOFT);

        Phone.press(Phone.UP);
        assertEquals("the group message's price is taken off", 480, send(peer, "週六聚餐"));
    }

    /** The group list's focused group chosen, the text typed and sent: the peer gets it; the coins left after. */
    static int send(SocialPeer peer, String text) throws Exception {
        Phone.press(Phone.FIRE);
        SettingsPersonalTest.typePhrase(text);
        assertEquals(text, MailReplyTest.nextPushTitle(peer));
        LoginPath.until(3000, () -> AppController.settings.getInt(0x15) != 500);
        return AppController.settings.getInt(0x15);
    }
}
