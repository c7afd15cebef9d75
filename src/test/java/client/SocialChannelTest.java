package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChatScreen2;
import unnamed.ChoiceList;
import unnamed.SettingsScreen;

/**
 * Channel switching (ChatScreen2's channel entry, SettingsScreen as the picker): the number of the channel A is in
 * (the code's own check sends nothing), then a group's channels (0x03010E) and the first of them (0x03010A); B's
 * world line shows at A only once B is in the same channel.
 */
public class SocialChannelTest {

    private final LoginPath path = new LoginPath();

    @After
    public void stopStandIns() throws Exception {
        path.stop();
    }

    @Test
    public void switchChannelAndHearItsLines() throws Exception {
        path.toHome();
        Phone.press('9');
        ChatScreen2 chat = (ChatScreen2) Phone.waitFor(ChatScreen2.class, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(chat, SocialPath.field(chat, "helpItem"));
        SettingsScreen picker = (SettingsScreen) Phone.waitFor(SettingsScreen.class, 3000);
        ChoiceList groups = (ChoiceList) SocialPath.field(picker, "list");
        assertEquals(1, groups.getItems().length);

        // the mistake: the number of the channel A is in (0); nothing is sent, a message shows
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("0");
        Phone.press(Phone.LEFT_SOFT);
        Object said = SocialPath.field(SocialPath.waitForDialog("", 3000), "content2");
        assertEquals("the check's (emptied) message, not the stand-in's", "", ((unnamed.TextField2) said).getText());
        assertEquals(0, AppController.settings.getInt(27));
        long end = System.currentTimeMillis() + 4000;
        while (picker.getTopPopup() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        // the group's channels, then the first one
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        end = System.currentTimeMillis() + 3000;
        while (groups.getItems().length < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the group's channels", 2, ((ChoiceList) groups.getItems()[1]).getItems().length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("聊天一台", 3000);
        assertEquals(1, AppController.settings.getInt(27));

        // B's world lines: from channel 0 A does not show it, from channel 1 it does
        ChoiceList lines = (ChoiceList) SocialPath.field(chat, "chatList");
        int before = lines.getItems().length;
        say("不在一台");
        Thread.sleep(1000);
        assertEquals(before, lines.getItems().length);
        path.peer.send(SocialPeer.packet(0x03010A).s32(0).s32(1).str(null));
        assertNotNull(path.peer.next(0x03010A, 3000));
        say("一台見");
        end = System.currentTimeMillis() + 3000;
        while (lines.getItems().length == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, lines.getItems().length);

        // the paid items on B's line (ChatScreen2.sendReport, 0x030116): 啞巴藥 mutes B for an hour (B and A are told)
        end = System.currentTimeMillis() + 3000;
        while (chat.getTopPopup() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(chat, SocialPath.field(chat, "drugItem"));
        Phone.press(Phone.LEFT_SOFT);
        byte[] muted = path.peer.next(0x03010B, 3000);
        assertNotNull("B is told", muted);
        assertEquals("an hour", 3600, java.nio.ByteBuffer.wrap(muted).getInt(8));
        SocialPath.waitForDialog(String.valueOf(path.peer.uid), 3000);
        assertEquals("500 coins less 啞巴藥's 30", 470, AppController.settings.getInt(21));
        Phone.press(Phone.RIGHT_SOFT);
        // B's 啞巴藥 on A: A's 還聲丹 ends A's mute
        path.peer.send(SocialPeer.packet(0x030116).s32(100001).u8(2).s32(30));
        SocialPath.waitForDialog("還聲丹", 3000);
        assertEquals(3600, AppController.settings.getInt(16));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(chat, SocialPath.field(chat, "revokeItem"));
        Phone.press(Phone.LEFT_SOFT);
        end = System.currentTimeMillis() + 3000;
        while (AppController.settings.getInt(16) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, AppController.settings.getInt(16));
        SocialPath.waitForDialog("", 3000);
        // who used them on A: B
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(chat, SocialPath.field(chat, "infoItem"));
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("玩家蛙號為：" + path.peer.uid, 3000);
        assertEquals("less 還聲丹's 20 and the look's 5", 445, AppController.settings.getInt(21));
    }

    private void say(String text) throws Exception {
        path.peer.send(SocialPeer.packet(0x040A14).s32(path.peer.uid).str("B").s32(1).s32(0).str(null).s16(0)
                .str(null).s32(0).u8(2).u8(0).str(text).u8(0).str(null).s16(0));
    }
}
