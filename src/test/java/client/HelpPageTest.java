package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import unnamed.HelpPage;
import unnamed.StartupScreen;

/** StartupScreen's help entry opens HelpPage with its entries; 返回 brings the menu back. */
public class HelpPageTest {

    @Test
    public void helpPageOpensAndGoesBack() throws Exception {
        StartupScreen menu = LoginPath.toMenu();
        LoginPath.choose(2);
        HelpPage help = (HelpPage) Phone.waitFor(HelpPage.class, 5000);
        assertEquals(0, help.getFocusIndex());
        Phone.press(Phone.DOWN);
        assertEquals(1, help.getFocusIndex());
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.waitFor(StartupScreen.class, 5000));
    }
}
