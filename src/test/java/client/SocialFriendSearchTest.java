package client;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AddressSelectScreen;
import unnamed.ChoiceList;
import unnamed.CommandBar;
import unnamed.FriendPanel;
import unnamed.Widget;

/**
 * Friend search (FriendPanel.sendSearch, 0x030109) from the friend list's popup: by number with nothing typed (the
 * code's own check), by B's number, by a part of the nickname, by gender and age (the form's first gender, ages
 * 16-22, its area 1021: the stand-in's GS_PROFILES give B a match, A another gender, C another age, D a city of
 * another province), and by area: with no city chosen (the code's own check), then with a province and a city picked
 * from the stand-in's regions (AddressSelectScreen.requestRegions, 0x010113 -> 0x010114), which finds D, who lives
 * there; and the users online (list 2), B alone.
 */
public class SocialFriendSearchTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void searchByNumberNicknameGenderAndArea() throws Exception {
        path.env = new String[] {"GS_PROFILES", LoginPath.A + " 2 20\n" + LoginPath.B + " 1 20\n85261234569 1 35\n"
                + "85261234560 1 20 100101"};
        path.toHome(new String[] {"--user", LoginPath.A, "--user", LoginPath.B, "--user", "85261234569", "--user",
                "85261234560"});
        int b = path.peer.uid;
        SocialPath.friendList(path.peer);

        // by number: the popup's search entry opens the eight ways to search; the first asks for a number
        SocialFriendsTest.choose("refreshLabel");
        ChoiceList ways = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class);
        assertEquals(8, ways.getItems().length);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("");
        assertEquals("\u60a8\u8f38\u5165\u7684\u641c\u7d22\u95dc\u9375\u5b57\u6709\u8aa4\uff01",
                ((Alert) SocialPath.shown(Alert.class, 3000)).getString());
        Thread.sleep(3300);
        SocialPath.type(String.valueOf(b));
        ChoiceList found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, ways);
        assertEquals(1, found.getItems().length);
        assertEquals(b, ((Widget) found.getItems()[0].getObject(0)).getInt(0));

        // by nickname: the four users' nicknames hold 蛙友
        back(ways);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("蛙友");
        found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, ways);
        assertEquals(4, found.getItems().length);

        // by gender and age (the eighth way)
        back(ways);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.type("");
        found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, ways);
        assertEquals(1, found.getItems().length);
        assertEquals(b, ((Widget) found.getItems()[0].getObject(0)).getInt(0));

        // by area (the fourth way) with no province and city chosen (back from the list first)
        back(ways);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.LEFT_SOFT);
        long end = System.currentTimeMillis() + 3000;
        while (SocialPath.top() == ways && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        CommandBar form = (CommandBar) SocialPath.top();
        Phone.press(Phone.LEFT_SOFT);
        SocialPath.waitForDialog("\u8acb\u9078\u64c7\u7701\u4efd\u548c\u57ce\u5e02", 3000);

        // the empty city box (DOWN from the form's text to the province box, DOWN again): its first province's first
        // city (SocialPath.pickFirstCity) is D's
        AddressSelectScreen area = (AddressSelectScreen) SocialPath.field(FriendPanel.instance, "searchPanel");
        SocialPath.waitForNoPopup(form, 4000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        SocialPath.pickFirstCity(form, area);
        Phone.press(Phone.LEFT_SOFT);
        found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, ways);
        assertEquals(1, found.getItems().length);
        assertEquals(b + 2, ((Widget) found.getItems()[0].getObject(0)).getInt(0));

        // the users online (the third way, 0x030101 list 2): B, the phone not among them
        back(ways);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        found = (ChoiceList) SocialPath.waitForAnother(ChoiceList.class, ways, found);
        assertEquals(1, found.getItems().length);
        assertEquals(b, ((Widget) found.getItems()[0].getObject(0)).getInt(0));
    }

    /** Back from a result list to the ways to search: the list's popup, its last entry (the back command). */
    private static void back(ChoiceList ways) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        waitFor(ways);
    }

    private static void waitFor(Widget screen) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (SocialPath.top() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(screen, SocialPath.top());
    }
}
