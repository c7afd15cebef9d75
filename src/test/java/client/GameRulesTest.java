package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.GameScreen;
import unnamed.TextField2;
import unnamed.Widget;

/** The game hall's rules tab (GroupMessageMenu) asks the stand-in for the focused game's rules and opens a page. */
public class GameRulesTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void rulesTabShowsTheGamesRules() throws Exception {
        GameScreen hall = (GameScreen) path.login(0, "--user", LoginPath.A);
        Widget rules = hall.getItem(1);
        long end = System.currentTimeMillis() + 5000;
        // No pause between presses; only the five-second limit bounds the loop, and the assertion
        // after it fails if the focus never reaches index 1.
        while (hall.getSelectedIndex() != 1 && System.currentTimeMillis() < end) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("the rules tab has the focus", 1, hall.getSelectedIndex());
        ChoiceList pages = null;
        end = System.currentTimeMillis() + 10000;
        while (pages == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            for (int i = 0; i < rules.getChildCount(); i++) {
                if (rules.getChild(i) instanceof ChoiceList) {
                    pages = (ChoiceList) rules.getChild(i);
                }
            }
        }
        assertTrue("the rules pages arrived", pages != null && pages.getItems().length > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(TextField2.class, 5000);
    }
}
