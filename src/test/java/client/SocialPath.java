package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;

import unnamed.AddressSelectScreen;
import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.DialogPanel;
import unnamed.FriendPanel;
import unnamed.HomeScreen;
import unnamed.LayoutPanel;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.SubMenuScreen;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * The steps on the phone that the social, shop and recharge tests share (LoginPath starts the stand-ins and logs the
 * users in).
 */
final class SocialPath {

    /** Presses the keypad's keys of the text (digits, as a user types them into the program's own fields). */
    static void keys(String text) throws Exception {
        for (char c : text.toCharArray()) {
            Phone.press(c);
        }
    }

    /** Types text into the text box the program opened, and gives its OK command (the phone's soft key). */
    static void type(String text) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!(ScreenHost.getDisplay().getCurrent() instanceof TextBox)
                && !(ScreenHost.getDisplay().getCurrent() instanceof Form) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Displayable box = ScreenHost.getDisplay().getCurrent();
        if (box instanceof TextBox) {
            ((TextBox) box).setString(text);
        } else {
            Form form = (Form) box;
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof TextField) {
                    ((TextField) form.get(i)).setString(text);
                    break;
                }
            }
        }
        ok(box);
    }

    /** Gives the OK command(s) of the text box or form shown (the phone's soft key). */
    static void ok(Displayable box) throws Exception {
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(box);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getCommandType() == Command.OK) {
                ((CommandListener) listener.get(box)).commandAction(c, box);
            }
        }
    }

    /** Waits until the phone shows a screen of the type (an Alert, a Form ...) in place of the canvas; returns it. */
    static Displayable shown(Class type, long ms) throws Exception {
        assertTrue("no " + type.getName() + " shown",
                LoginPath.until(ms, () -> type.isInstance(ScreenHost.getDisplay().getCurrent())));
        return ScreenHost.getDisplay().getCurrent();
    }

    /**
     * Waits until a message dialog holding the text is shown over the top screen, its tab page (a confirmation a page
     * attaches to itself) or every screen (attachToCurrent).
     */
    static DialogPanel waitForDialog(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        StringBuffer seen = new StringBuffer();
        do {
            seen.setLength(0);
            Widget top = ScreenHost.getTopScreen();
            Widget[] hosts = {top, top instanceof LayoutPanel ? ((LayoutPanel) top).getSelectedItem() : null,
                ScreenHost.getCurrentScreen()};
            for (int h = 0; h < hosts.length; h++) {
                for (int i = 0; hosts[h] != null && i < hosts[h].getPopupCount(); i++) {
                    Widget w = hosts[h].getPopup(i);
                    Object content = w instanceof DialogPanel ? field(w, "content2") : null;
                    String t = content instanceof TextField2 ? ((TextField2) content).getText() : null;
                    seen.append(t).append('|');
                    if (t != null && t.indexOf(text) >= 0) {
                        return (DialogPanel) w;
                    }
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no dialog saying " + text + " over " + ScreenHost.getTopScreen() + "; dialogs: " + seen);
    }

    /** A private field of the program's object (by name, in its class or a superclass). */
    static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Chooses the entry (a field of the program's) in the popup menu over the page with DOWN and FIRE, as a user does. */
    static void pick(Widget page, Object entry) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        Widget menu = null;
        while (!(menu instanceof PopupMenu) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            menu = page.getTopPopup() != null ? page.getTopPopup() : ScreenHost.getCurrentScreen().getTopPopup();
        }
        ChoiceList items = ((PopupMenu) menu).itemList;
        for (int i = 0; i < items.getItems().length && items.getFocusedChild() != entry; i++) {
            Phone.press(Phone.DOWN);
        }
        if (items.getFocusedChild() != entry) {
            throw new AssertionError("no such entry in the menu");
        }
        Phone.press(Phone.FIRE);
    }

    static Widget top() {
        return ScreenHost.getTopScreen();
    }

    /** Waits for a top screen of the type other than the ones given (the list before it ...); returns it. */
    static Widget waitForAnother(Class type, Widget... not) throws Exception {
        assertTrue("no other " + type.getName() + " on top: " + top(), LoginPath.until(5000,
                () -> type.isInstance(top()) && !java.util.Arrays.asList(not).contains(top())));
        return top();
    }

    /** Waits until the screen has no popup left over it (a message that goes by itself ...). */
    static void waitForNoPopup(Widget screen, long ms) throws Exception {
        LoginPath.until(ms, () -> screen.getTopPopup() == null);
    }

    /**
     * Fire on the empty city box of an area form shown on `over`: the stand-in's provinces (the phone's own names are
     * blank) open; the first (蛙東省) brings its cities, of which the first (青蛙市) is picked.
     */
    static void pickFirstCity(Widget over, AddressSelectScreen area) throws Exception {
        Phone.press(Phone.FIRE);
        assertTrue(LoginPath.until(3000, () -> over.getTopPopup() == area.findLevelBox(1).getItemGroup()));
        Phone.press(Phone.FIRE);
        assertEquals(2, rows(area.findLevelBox(2).getItemGroup(), 2, 3000));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("蛙東省", area.getSelectedName(1));
        assertEquals("青蛙市", area.getSelectedName(2));
    }

    /** Waits until the list has n rows; returns how many it has. */
    static int rows(ChoiceList list, int n, long ms) throws Exception {
        LoginPath.until(ms, () -> list.getItems().length == n);
        return list.getItems().length;
    }

    /** Waits until the program's setting (AppController.settings' slot: 16 mute, 21 coins ...) has the value; returns it. */
    static int setting(int slot, int value, long ms) throws Exception {
        LoginPath.until(ms, () -> unnamed.AppController.settings.getInt(slot) == value);
        return unnamed.AppController.settings.getInt(slot);
    }

    /** The stand-in's --user arguments: A, B and n more users (85260000010, 85260000011 ...). */
    static String[] users(int n) {
        String[] users = new String[2 * n + 4];
        for (int i = 0; i < n + 2; i++) {
            users[2 * i] = "--user";
            users[2 * i + 1] = i == 0 ? LoginPath.A : i == 1 ? LoginPath.B : "852600000" + (8 + i);
        }
        return users;
    }

    /** The peer makes A (uid 100001) its friend, and A the peer's (0x030105, op 1). */
    static void befriend(SocialPeer p) throws Exception {
        p.send(SocialPeer.packet(0x030105).s32(p.uid).s32(100001).u8(0).s32(1).u8(1).str(""));
        assertNotNull(p.next(0x000000, 3000));
    }

    /**
     * A's friend list from HomeScreen's first cell (100), once the peers made A their friend: the friends' top page,
     * its area dialog closed (its cancel key) where A has no area, and the page's first row.
     */
    static SubMenuScreen friendList(SocialPeer... friends) throws Exception {
        for (int i = 0; i < friends.length; i++) {
            befriend(friends[i]);
        }
        Widget page = Phone.pressUntil(Phone.FIRE, FriendPanel.class, 5000);
        if (AppController.settings.getInt(17) == 0) {
            assertTrue("no area dialog", LoginPath.until(3000, () -> page.getTopPopup() instanceof DialogPanel));
            Phone.press(Phone.RIGHT_SOFT);
            waitForNoPopup(page, 3000);
        }
        Phone.press(Phone.FIRE);
        return (SubMenuScreen) Phone.waitFor(SubMenuScreen.class, 5000);
    }

    /** The add-friend form (MessageDialog) open: its confirm key opens the note's text box, its send key sends. */
    static void addFriend() throws Exception {
        Phone.waitFor(unnamed.MessageDialog.class, 3000);
        enter("交個朋友");
    }

    /** The left key (a chat's input or a form's confirm key opens a text box), the text typed, the left key again. */
    static void enter(String text) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        type(text);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** The peer's chat line (0x040A14) to a user (kind 1), the world (to 0, kind 2) or a group (kind 4). */
    static void say(SocialPeer p, int to, int kind, String text) throws Exception {
        p.send(SocialPeer.packet(0x040A14).s32(p.uid).str("B").s32(1).s32(0).str(null).s16(0).str(null).s32(to)
                .u8(kind).u8(0).str(text).u8(0).str(null).s16(0));
    }

    /** The next chat line (0x040A14) the peer receives, as text (what: whose line, should none come). */
    static String heard(SocialPeer p, String what) throws Exception {
        byte[] line = p.next(0x040A14, 3000);
        assertNotNull(what, line);
        return new String(line, "UTF-8");
    }

    /** A on HomeScreen (LoginPath.toHome, users A and B), once its first answers are in. */
    static HomeScreen settle(LoginPath path) throws Exception {
        path.toHome();
        Thread.sleep(1500);
        return (HomeScreen) Phone.waitFor(HomeScreen.class, 3000);
    }

    /** Opens HomeScreen's cell (101: the recharge centre, 102: the shop) as its grid hands it on; its screen. */
    static Widget openCell(HomeScreen home, int cell, Class screen) throws Exception {
        Method open = HomeScreen.class.getDeclaredMethod("dispatchItemAction", new Class[] {int.class});
        open.setAccessible(true);
        open.invoke(home, new Object[] {new Integer(cell)});
        return Phone.waitFor(screen, 5000);
    }
}
