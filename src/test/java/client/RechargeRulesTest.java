/*
 * Drives TopUpScreen and LoginSession directly, with no server behind them: private fields are
 * replaced and private methods called through reflection, and each result is read from what the
 * screen shows (ShopRulesTest.lastDialog or an Alert) or from LoginSession's fields and static
 * getters. The login test depends on its order, because a successful parse changes static state
 * that isLoggedIn(0) reads.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.InputField;
import unnamed.TopUpScreen;

/**
 * TopUpScreen's checks before a payment leaves the phone: the SMS top-up's phone number must have 11 digits, and the
 * phone-card form refuses an empty card number (an Alert, nothing sent); the payment platform's login
 * (LoginSession) holds only with hRet=0 and a user id and key, and keeps the platform's status code otherwise.
 */
public class RechargeRulesTest {

    /**
     * Runs once for the class; unlike the other tests here, no LoginPath rule is used.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void smsPhoneNumberNeedsElevenDigits() throws Exception {
        // Ten digits, twelve digits and empty: each one breaks the eleven-digit rule.
        String[] wrong = {"1381234567", "138123456789", ""};
        for (int i = 0; i < wrong.length; i++) {
            // A fresh screen each round, so each number is checked on its own.
            TopUpScreen screen = new TopUpScreen();
            set(screen, "phoneNumberField", new InputField(wrong[i], 12, 2));
            // Dispatching the screen's own OK command runs the same check as the key would.
            screen.dispatchCommand(SocialPath.field(screen, "phoneOkCommand"), screen);
            assertEquals(wrong[i], "\u624b\u673a\u53f7\u7801\u8f93\u5165\u932f\u8aa4\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01",
                    ShopRulesTest.lastDialog());
        }
    }

    @Test
    public void phoneCardFormRefusesAnEmptyCardNumber() throws Exception {
        TopUpScreen screen = new TopUpScreen();
        Method build = TopUpScreen.class.getDeclaredMethod("buildRechargeForm", new Class[] {String.class});
        build.setAccessible(true);
        // The card number is left as the form builds it; only the password is filled in below.
        Form form = (Form) build.invoke(screen, new Object[] {""});
        ((javax.microedition.lcdui.TextField) SocialPath.field(screen, "cardPasswordField")).setString("123456");
        screen.commandAction(new Command("", Command.OK, 1), form);
        assertEquals("\u60a8\u7684\u795e\u5dde\u884c\u5361\u5e8f\u5217\u865f\u8f38\u5165\u6709\u8aa4\uff01",
                ((Alert) SocialPath.shown(Alert.class, 2000)).getString());
    }

    @Test
    public void paymentPlatformLoginNeedsHRetZeroWithUserAndKey() throws Exception {
        Method parse = unnamed.LoginSession.class.getDeclaredMethod("parseResponse", new Class[] {String.class});
        parse.setAccessible(true);
        unnamed.LoginSession refused = new unnamed.LoginSession(null);
        // hRet=1 is refused, and the status= line's value, 1876, is kept.
        assertEquals(Boolean.FALSE, parse.invoke(refused, new Object[] {"hRet=1\r\nstatus=1876\r\n"}));
        assertEquals(1876, ((Integer) SocialPath.field(refused, "status")).intValue());
        // hRet=0 with userId given as "null" is still refused, so isLoggedIn(0) stays false.
        assertEquals(Boolean.FALSE, parse.invoke(new unnamed.LoginSession(null), new Object[] {"hRet=0\nuserId=null\nkey=k1\n"}));
        assertTrue(!unnamed.LoginSession.isLoggedIn(0));
        unnamed.LoginSession noNumber = new unnamed.LoginSession(null);
        // An answer with no hRet line is refused, and 1875 is taken from its text.
        assertEquals(Boolean.FALSE, parse.invoke(noNumber, new Object[] {"error 1875"}));
        assertEquals(1875, ((Integer) SocialPath.field(noNumber, "status")).intValue());
        // (only this test makes the platform answer yes)
        assertEquals(Boolean.TRUE, parse.invoke(new unnamed.LoginSession(null), new Object[] {"hRet=0\nuserId=u42\nkey=k42\n"}));
        // These checks must come after the false one above, since the success is kept in static
        // state.
        assertTrue(unnamed.LoginSession.isLoggedIn(0));
        assertEquals("u42", unnamed.LoginSession.getUid(0));
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, so an inherited field is not
        // found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
