package client;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.HomeScreen;
import unnamed.MailMenu;
import unnamed.MessageDialog;
import unnamed.Widget;

/**
 * 群發信息 from the mailbox: to one's team without a team the client says so; to one's friends the message costs
 * the price of the stand-in's table (786) and arrives in the friend's personal box.
 */
public class MailGroupTest {

    private Process server;
    private SubscribedCarrier carrier;
    private MailPeer peer;

    @After
    public void stopStandIns() throws Exception {
        if (peer != null) {
            peer.close();
        }
        if (carrier != null) {
            carrier.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void sendAGroupMessageToOnesFriends() throws Exception {
        server = Phone.standIn("gameserver.py", "--user", "85261234567", "--user", "85261230002",
                "--hall", "106,103,114,116");
        carrier = SubscribedCarrier.start("85261234567");
        LoginPath.toMenu();
        LoginPath.choose(1);
        Phone.waitFor(HomeScreen.class, 20000);
        peer = new MailPeer("85261230002");
        // the other user adds this one as a friend (FriendPanel.sendFriendRequest's packet, op 1)
        peer.send(new MailPeer.Packet(0x030105).s32(100002).s32(100001).u8(0).s32(1).u8(1).str(null));
        assertEquals("friends", 0, peer.result(0x030105));

        Phone.press(Phone.FIRE);
        Phone.waitFor(MailMenu.class, 10000);
        assertEquals(500, AppController.settings.getInt(0x15));
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        ChoiceList groups = (ChoiceList) Phone.waitFor(ChoiceList.class, 5000);

        // the mistake: one's team, without a team
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("\u4f60\u9084\u6c92\u6709\u52a0\u5165\u4efb\u4f55\u7ad9\u968a", 3000);
        Phone.press(Phone.RIGHT_SOFT);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        MessageDialog dialog = (MessageDialog) Phone.waitFor(MessageDialog.class, 5000);
        Phone.press(Phone.FIRE);
        Widget form = (Widget) MailSendTest.field(MessageDialog.class, dialog, "form");
        MailSendTest.typeInEditor((unnamed.TextField2) MailSendTest.field(form.getClass(), form, "inputField"), "週六聚餐");
        Phone.waitFor(MessageDialog.class, 5000);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("週六聚餐", MailReplyTest.nextPushTitle(peer));
        long end = System.currentTimeMillis() + 3000;
        while (AppController.settings.getInt(0x15) == 500 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the group message's price is taken off", 480, AppController.settings.getInt(0x15));
    }
}
