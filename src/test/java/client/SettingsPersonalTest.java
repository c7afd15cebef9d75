package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.GameRoom;
import unnamed.MessageDialog;
import unnamed.RichTextLabel;
import unnamed.ScreenHost;
import unnamed.SettingsScreen2;
import unnamed.SoundPlayer;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * 個人設置 (HomeScreen's cell 116) → 聊天語設置: a chat phrase is edited, one added after it and one deleted; the
 * list is saved in record store "nchat3" and read back from it when the page opens again; at 20 phrases none can be
 * added. 遊戲設置 turns the sound
 * and the friend notices on and off, and allows watching: at a table with B, a third user may watch A but not B.
 */
public class SettingsPersonalTest {

    @Rule
    public final LoginPath path = new LoginPath();

    /** Picks the settings page's entry (0 game settings, 1 chat phrases, 2 hot keys); returns the page it opens. */
    static Widget pick(int entry, Class page) throws Exception {
        SettingsScreen2 settings = (SettingsScreen2) Phone.waitFor(SettingsScreen2.class, 5000);
        for (int tries = 0; tries < 6 && settings.getFocusIndex() != entry; tries++) {
            Phone.press(settings.getFocusIndex() < entry ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (!(page.isInstance(ScreenHost.getTopScreen()) && ScreenHost.getTopScreen() != settings)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("" + ScreenHost.getTopScreen(), ScreenHost.getTopScreen() != settings);
        return Phone.waitFor(page, 100);
    }

    static ChoiceList openPhrases() throws Exception {
        return (ChoiceList) pick(1, ChoiceList.class);
    }

    static void typePhrase(String text) throws Exception {
        MessageDialog dialog = (MessageDialog) Phone.waitFor(MessageDialog.class, 5000);
        Phone.press(Phone.FIRE);
        Widget form = (Widget) MailSendTest.field(MessageDialog.class, dialog, "form");
        MailSendTest.typeInEditor((TextField2) MailSendTest.field(form.getClass(), form, "inputField"), text);
        Phone.waitFor(MessageDialog.class, 5000);
        Phone.press(Phone.LEFT_SOFT);
    }

    static String phrase(ChoiceList list, int i) {
        return ((RichTextLabel) list.getItems()[i]).getFirstLine();
    }

    @Test
    public void chatPhrasesAndGameSettings() throws Exception {
        path.login(1, "--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261234569", "--hall", "116,106");
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        ChoiceList list = openPhrases();
        int n = list.getItems().length;
        String fourth = phrase(list, 3);

        Phone.menu(list, Phone.LEFT_SOFT, 0);
        typePhrase("大家晚上好");
        Phone.waitFor(ChoiceList.class, 5000);
        assertTrue(phrase(list, 0), phrase(list, 0).endsWith("大家晚上好"));

        Phone.menu(list, Phone.LEFT_SOFT, 1);
        typePhrase("再來一局");
        Phone.waitFor(ChoiceList.class, 5000);
        assertEquals(n + 1, list.getItems().length);
        assertTrue(phrase(list, 1), phrase(list, 1).endsWith("再來一局"));

        // delete the focused one (the phrase just added)
        Phone.menu(list, Phone.LEFT_SOFT, 2);
        SocialPath.waitForDialog("確認刪除嗎?", 3000);
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(300);
        assertEquals(n, list.getItems().length);

        // back and again: the list is read from "nchat3"
        Phone.press(Phone.RIGHT_SOFT);
        ChoiceList again = openPhrases();
        assertTrue(again != list);
        assertEquals(n, again.getItems().length);
        assertTrue(phrase(again, 0), phrase(again, 0).endsWith("大家晚上好"));
        assertEquals(fourth, phrase(again, 3));

        // at 20 phrases the menu offers no 新增
        String[] twenty = new String[20];
        for (int i = 0; i < 20; i++) {
            twenty[i] = "phrase " + i;
        }
        AppController.saveChatHistory(twenty);
        Phone.press(Phone.RIGHT_SOFT);
        ChoiceList full = openPhrases();
        assertEquals(20, full.getItems().length);
        Widget[] entries = Phone.openMenu(full, Phone.LEFT_SOFT).itemList.getItems();
        assertEquals(2, entries.length);
        assertEquals("刪除", ((RichTextLabel) entries[1]).getFirstLine());
        Phone.press(Phone.RIGHT_SOFT);

        // 遊戲設置: sound off and on, friend notices off (kept in the settings' record store "nconfig")
        Phone.press(Phone.RIGHT_SOFT);
        ChoiceList game = (ChoiceList) pick(0, ChoiceList.class);
        int sound = SoundPlayer.enabled;
        assertEquals(sound == 1, game.isSelected(0));
        Phone.press(Phone.FIRE);
        assertEquals(1 - sound, SoundPlayer.enabled);
        assertEquals(sound != 1, game.isSelected(0));
        Phone.press(Phone.FIRE);
        assertEquals(sound, SoundPlayer.enabled);
        for (int tries = 0; tries < 6 && game.getFocusIndex() != 3; tries++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(1, SettingsScreen2.soundFlag);
        Phone.press(Phone.FIRE);
        assertEquals(0, SettingsScreen2.soundFlag);

        // 允許旁觀 on (PacketHandler.sendTransaction); then B challenges A to Xiangqi and A accepts
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, SettingsScreen2.notifyFlag);
        SocialPeer b = path.peer(LoginPath.B);
        SocialPeer c = path.peer("85261234569");
        int me = AppController.settings.getInt(0);
        b.send(SocialPeer.packet(0x06010B).s32(b.uid).s32(me).s32(1012).s32(1));
        for (long end = System.currentTimeMillis() + 5000; GameRoom.savedRoomId != 1012 && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertNotNull("the round starts", b.next(0x090101, 10000));
        assertEquals("B allows no watching", 1, watch(c, b.uid));
        assertEquals("A allows it", 0, watch(c, me));
        assertNotNull("the watcher gets the board", c.next(0x090101, 3000));
    }

    /** C asks to watch a user's Xiangqi table (0x06010C); returns the stand-in's status. */
    private static int watch(SocialPeer c, int user) throws Exception {
        c.send(SocialPeer.packet(0x06010C).s32(1012).s32(c.uid).s32(user));
        return c.next(0, 3000)[10];
    }
}
