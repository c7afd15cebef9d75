package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.HomeScreen;
import unnamed.ScreenHost;
import unnamed.SettingsScreen2;
import unnamed.StartupScreen;
import unnamed.TextField2;
import unnamed.TopUpScreen;

/**
 * 個人設置 (cell 116): 熱鍵說明 opens; 遊戲設置 turns the sound, the start-up prompt and the friend notices off. The
 * home screen's exit ends the session (0x020103): a friend is told the user went offline. StartupScreen's exit entry
 * ends the MIDlet, and the MIDlet started again (a class loader of its own, so nothing of the first run stays but the
 * record stores) reads those settings and the last phone number back from "nconfig": no start-up prompt.
 */
public class MenuExitTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void homeExitEndsTheSessionAndSettingsHoldAcrossARestart() throws Throwable {
        path.login(1, "--user", LoginPath.A, "--user", LoginPath.B, "--hall", "116");
        SocialPeer friend = path.peer(LoginPath.B);
        friend.send(SocialPeer.packet(0x030105).s32(friend.uid).s32(100001).u8(0).s32(1).u8(1).str(""));
        friend.next(0x000000, 3000);
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);

        assertEquals("", ((TextField2) SettingsPersonalTest.pick(2, TextField2.class)).getText());
        Phone.press(Phone.RIGHT_SOFT);
        ChoiceList game = (ChoiceList) SettingsPersonalTest.pick(0, ChoiceList.class);
        // the SMS top-up's phone form keeps its number the same way (TopUpScreen:394)
        TopUpScreen.lastPhoneNumber = "13800138000";
        for (int item = 0; item < 4; item++) {
            for (int tries = 0; tries < 3 && game.getFocusIndex() != item; tries++) {
                Phone.press(Phone.DOWN);
            }
            if (item != 2) {
                Phone.press(Phone.FIRE);
                assertFalse("item " + item, game.isSelected(item));
            }
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(SettingsScreen2.class, 5000);
        Phone.press(Phone.RIGHT_SOFT);

        Phone.waitFor(HomeScreen.class, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        SocialPath.waitForDialog("您確定要退出嗎？", 3000);
        Phone.press(Phone.LEFT_SOFT);
        byte[] notice = friend.next(0x020105, 5000);
        assertEquals("A offline", 100001, (notice[3] & 0xFF) << 24 | (notice[4] & 0xFF) << 16 | (notice[5] & 0xFF) << 8 | notice[6] & 0xFF);
        assertEquals(0, notice[7]);
        Phone.waitFor(StartupScreen.class, 5000);
        assertFalse(AppController.loggedIn);
        assertNull(AppController.getConnection());

        // the session's summary (StartupScreen case 131332) over the menu
        for (int tries = 0; tries < 3 && ScreenHost.getTopScreen().getTopPopup() != null; tries++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        MIDlet midlet = ScreenHost.getMidlet();
        LoginPath.choose(4);
        CarrierStandIn.waitForEnd(midlet, 5000);

        Common phone = (Common) MIDletBridge.getMicroEmulator();
        Object config = field(Common.class, "mIDletClassLoaderConfig").get(phone);
        field(config.getClass(), "delegationType").setInt(config, 1);
        phone.initMIDlet(true);
        ClassLoader again = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Class startup = again.loadClass("unnamed.StartupScreen");
        Object top = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            top = MethodHandles.publicLookup().findStatic(again.loadClass("unnamed.ScreenHost"), "getTopScreen",
                    MethodType.methodType(again.loadClass("unnamed.Widget"))).invoke();
            if (startup.isInstance(top) && field(startup, "state").getInt(top) == 12) {
                break;
            }
        }
        assertEquals("no start-up prompt: the menu", 12, field(startup, "state").getInt(top));
        assertEquals(0, again.loadClass("unnamed.SoundPlayer").getField("enabled").get(null));
        assertEquals(0, again.loadClass("unnamed.SettingsScreen2").getField("soundFlag").get(null));
        assertEquals("13800138000", again.loadClass("unnamed.TopUpScreen").getField("lastPhoneNumber").get(null));
    }

    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
