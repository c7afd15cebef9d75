package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChatScreen2;
import unnamed.ChoiceList;
import unnamed.PacketHandler;
import unnamed.SettingsScreen;
import unnamed.ShopScreen;
import unnamed.TextButton;
import unnamed.Widget;

/**
 * Channel switching (ChatScreen2's channel entry, SettingsScreen as the picker): the chat's title names the channel
 * the login put A in (the profile's); the number of that channel (the code's own check sends nothing), then a group's
 * channels (0x03010E) and the second of them (0x03010A), which the title and the profile asked for again name; B's
 * world line shows at A only once B is in the same channel; A, at level 2 (the stand-in's GS_LEVELS), may use 失聲丸
 * on B's line, and the chat's paid items follow.
 */
public class SocialChannelTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void switchChannelAndHearItsLines() throws Exception {
        path.env = new String[] {"GS_LEVELS", LoginPath.A + " 2"};
        ChatScreen2 chat = worldChat(path);
        assertEquals("the login's channel", "1-聊天一台", title(chat));
        SettingsScreen picker = picker(chat);
        ChoiceList groups = (ChoiceList) SocialPath.field(picker, "list");
        assertEquals(1, groups.getItems().length);

        // the mistake: the number of the channel A is in (1, the profile's); nothing is sent, a message shows
        SocialPath.enter("1");
        Object said = SocialPath.field(SocialPath.waitForDialog("", 3000), "content2");
        assertEquals("the check's (emptied) message, not the stand-in's", "", ((unnamed.TextField2) said).getText());
        assertEquals(1, AppController.settings.getInt(27));
        SocialPath.waitForNoPopup(picker, 4000);
        toChannelTwo(picker);
        assertEquals(2, AppController.settings.getInt(27));
        assertEquals("2-聊天二台", title(chat));
        // the profile asked for again (PacketHandler.sendCancel, as a VIP bought asks it) names the channel too
        chat.updateTitle(0, null);
        PacketHandler.sendCancel(10);
        assertTrue(LoginPath.until(3000, () -> "2-聊天二台".equals(title(chat))));

        // B's world lines: from channel 1 (the login's) A does not show it, from channel 2 it does
        ChoiceList lines = (ChoiceList) SocialPath.field(chat, "chatList");
        int before = lines.getItems().length;
        SocialPath.say(path.peer, 0, 2, "不在二台");
        Thread.sleep(1000);
        assertEquals(before, lines.getItems().length);
        joinChannelTwo(path.peer);
        SocialPath.say(path.peer, 0, 2, "二台見");
        assertEquals(before + 1, SocialPath.rows(lines, before + 1, 3000));

        // 失聲丸 on B's line (ChatScreen2.sendReport kind 1, offered from level 2): B is told it has taken its first
        SocialPath.waitForNoPopup(chat, 3000);
        choose(chat, "muteItem");
        SocialPath.waitForDialog("失聲丸", 3000);
        Phone.press(Phone.LEFT_SOFT);
        byte[] silenced = path.peer.next(0x03010B, 3000);
        assertNotNull("B is told", silenced);
        assertEquals("by A", 100001, java.nio.ByteBuffer.wrap(silenced).getInt(3));
        assertEquals("失聲丸", 1, silenced[7]);
        assertEquals("the first", 1, java.nio.ByteBuffer.wrap(silenced).getInt(8));

        // the paid items on B's line (ChatScreen2.sendReport, 0x030116): 啞巴藥 mutes B for an hour (B and A are told)
        SocialPath.waitForNoPopup(chat, 3000);
        choose(chat, "drugItem");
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
        choose(chat, "revokeItem");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, SocialPath.setting(16, 0, 3000));
        SocialPath.waitForDialog("", 3000);
        // who used them on A: B
        Phone.press(Phone.RIGHT_SOFT);
        choose(chat, "infoItem");
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("玩家蛙號為：" + path.peer.uid, 3000);
        assertEquals("less 還聲丹's 20 and the look's 5", 445, AppController.settings.getInt(21));
        // with fewer coins than the look's 5 (A buys 44 鮮花 for 440 and looks once more), the look brings the
        // coins-short offer (0x110302 result 1 only), and once it is closed the chat's keys reach the chat again
        ShopScreen.sendPurchase(5, 501, 10, 1, 0, 44, null);
        for (String shown : new String[] {"玩家蛙號為：" + path.peer.uid, "是否立即獲取蛙幣"}) {
            Phone.press(Phone.RIGHT_SOFT);
            choose(chat, "infoItem");
            Phone.press(Phone.LEFT_SOFT);
            SocialPath.waitForDialog(shown, 3000);
        }
        assertEquals(0, AppController.settings.getInt(21));
        Phone.press(Phone.RIGHT_SOFT);
        choose(chat, "infoItem");
        SocialPath.waitForDialog(String.valueOf(ShopScreen.lookupShopCode(713)), 3000);
    }

    /** A logged in (LoginPath.toHome), then the world chat (the '9' key). */
    static ChatScreen2 worldChat(LoginPath path) throws Exception {
        path.toHome();
        Phone.press('9');
        return (ChatScreen2) Phone.waitFor(ChatScreen2.class, 3000);
    }

    /** The world chat's channel picker (SettingsScreen), from the chat's menu (its channel entry). */
    static SettingsScreen picker(ChatScreen2 chat) throws Exception {
        choose(chat, "helpItem");
        return (SettingsScreen) Phone.waitFor(SettingsScreen.class, 3000);
    }

    /** In the picker: the first group's channels (0x03010E), then the second of them (0x03010A, 聊天二台). */
    static void toChannelTwo(SettingsScreen picker) throws Exception {
        ChoiceList groups = (ChoiceList) SocialPath.field(picker, "list");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.rows(groups, 2, 3000);
        assertEquals("the group's channels", 2, ((ChoiceList) groups.getItems()[1]).getItems().length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SocialPath.waitForDialog("聊天二台", 3000);
    }

    /** The world chat's title (its first tab's): the channel's number and name. */
    static String title(ChatScreen2 chat) throws Exception {
        return ((TextButton) ((Widget) SocialPath.field(chat, "chatForm")).getChild(0)).getText();
    }

    /** The chat's menu (right soft key), the entry named (a field of ChatScreen2's), chosen with its keys. */
    static void choose(ChatScreen2 chat, String entry) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.pick(chat, SocialPath.field(chat, entry));
    }

    /** The peer goes to the second channel too (0x03010A). */
    static void joinChannelTwo(SocialPeer p) throws Exception {
        p.send(SocialPeer.packet(0x03010A).s32(1).s32(2).str(null));
        assertNotNull(p.next(0x03010A, 3000));
    }
}
