package client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;

import unnamed.ChoiceList;
import unnamed.DialogPanel;
import unnamed.PopupMenu;
import unnamed.ScreenHost;
import unnamed.TextField2;
import unnamed.Widget;

/** The steps the social tests share on the phone (LoginPath starts the stand-ins and logs the users in). */
final class SocialPath {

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

    /** Waits until a message dialog holding the text is shown over the top screen (a popup of it). */
    static DialogPanel waitForDialog(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        StringBuffer seen = new StringBuffer();
        do {
            seen.setLength(0);
            Widget top = ScreenHost.getTopScreen();
            Widget root = ScreenHost.getCurrentScreen();
            int onTop = top == null ? 0 : top.getPopupCount();
            // the top screen's popups, then the ones over every screen (attachToCurrent)
            for (int i = 0; i < onTop + (root == null ? 0 : root.getPopupCount()); i++) {
                Widget w = i < onTop ? top.getPopup(i) : root.getPopup(i - onTop);
                if (w instanceof DialogPanel) {
                    Object content = field(w, "content2");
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
}
