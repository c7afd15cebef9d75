package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.DialogPanel;
import unnamed.HelpPage;
import unnamed.StartupScreen;
import unnamed.TextField2;

/**
 * StartupScreen's help entry opens HelpPage; each of its entries opens its page with the string table's (blank)
 * text, 新手必看11問 its 11 questions and an answer; 返回 brings the menu back, whose version entry shows the version
 * between strings 13 and 31.
 */
public class HelpPageTest {

    @Test
    public void helpPagesAndVersionOpen() throws Exception {
        StartupScreen menu = LoginPath.toMenu();
        LoginPath.choose(2);
        HelpPage help = (HelpPage) Phone.waitFor(HelpPage.class, 5000);
        assertEquals(0, help.getFocusIndex());
        for (int entry = 0; entry < 6; entry++) {
            for (int tries = 0; tries < 3 && help.getFocusIndex() != entry; tries++) {
                Phone.press(Phone.DOWN);
            }
            assertEquals(entry, help.getFocusIndex());
            Phone.press(Phone.FIRE);
            if (entry == 1) {
                ChoiceList questions = (ChoiceList) Phone.waitFor(ChoiceList.class, 5000);
                assertTrue(questions != help);
                assertEquals(11, questions.getItems().length);
                Phone.press(Phone.FIRE);
                assertEquals("", ((TextField2) Phone.waitFor(TextField2.class, 5000)).getText());
                Phone.press(Phone.RIGHT_SOFT);
                assertSame(questions, Phone.waitFor(ChoiceList.class, 5000));
            } else if (entry == 4) {
                // 訪問WAP社區: a dialog over the page (string 15), whose 取消 closes it
                assertTrue(help.getTopPopup() instanceof DialogPanel);
            } else {
                TextField2 page = (TextField2) Phone.waitFor(TextField2.class, 5000);
                assertEquals("", page.getText());
            }
            Phone.press(Phone.RIGHT_SOFT);
            assertSame(help, Phone.waitFor(HelpPage.class, 5000));
            assertTrue(help.getTopPopup() == null);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.waitFor(StartupScreen.class, 5000));
        LoginPath.choose(3);
        assertEquals("3.2.30", ((TextField2) Phone.waitFor(TextField2.class, 5000)).getText());
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.waitFor(StartupScreen.class, 5000));
    }
}
