package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import unnamed.AppController;
import unnamed.GameScreen;
import unnamed.GridMenuScreen;
import unnamed.ScreenHost;
import unnamed.UiUtil;

/**
 * Behind the subscription check: the menu's other login entry logs in and opens the game hall (GameScreen). Picking
 * a game downloads its pak; with four paks stored and the phone's storage full, a game's pak that can't be stored
 * is only reported (the shared paks comm.pak and gameComm.pak would end the program), and the error report
 * (AppController.onError) reaches the server.
 */
public class LoginGameHallTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void loginOpensTheGameHall() throws Exception {
        final StringBuffer log = new StringBuffer();
        System.setErr(new PrintStream(System.err, true) {
            public void println(String line) {
                synchronized (log) {
                    log.append(line).append('\n');
                }
                super.println(line);
            }
        });
        GameScreen hall = (GameScreen) path.login(0, "--user", LoginPath.A);
        assertTrue(AppController.loggedIn);
        waitForPak("gameComm.pak");
        assertNotNull("gameComm.pak in the record store", UiUtil.loadRecords("gameComm.pak0"));

        // the landlord game's and mahjong's paks (each game's entry opens its modes: FIRE again closes them)
        GridMenuScreen games = (GridMenuScreen) SocialPath.field(hall, "game");
        pick(games, 0, "lord.pak");
        pick(games, 2, "ermj.pak");
        assertEquals(4, AppController.getResourceList().length);

        // the phone's storage is full from here on
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        Field stores = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        stores.setAccessible(true);
        stores.set(full, stores.get(phone.getRecordStoreManager()));
        phone.setRecordStoreManager(full);
        for (int tries = 0; tries < 3 && games.getFocusIndex() != 3; tries++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("a message, not the dialog that quits", SocialPath.waitForDialog("资源包下载失败", 10000).type != 8);
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(500);
        assertTrue(ScreenHost.getMidlet() != null && ScreenHost.getTopScreen() == hall);
        LoginPath.until(3000, () -> log.indexOf("error report") >= 0);
        // the store's refusal (UiUtil.saveRecord) as onError reports it, logged by the stand-in
        assertTrue(log.toString(), log.toString().matches("(?s).*error report from uid 100001: [^\n]*rmsName:findSame\\.pak0.*"));
    }

    /** Picks the hall's game at index (its entry first), waits for its pak, and closes the entry's modes. */
    private static void pick(GridMenuScreen games, int index, String pak) throws Exception {
        for (int tries = 0; tries < 3 && games.getFocusIndex() != index; tries++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(index, games.getFocusIndex());
        Phone.press(Phone.FIRE);
        waitForPak(pak);
        Phone.press(Phone.FIRE);
    }

    private static void waitForPak(String pak) throws Exception {
        assertTrue(pak, LoginPath.until(10000, () -> AppController.isResourceReady(pak)));
    }
}
