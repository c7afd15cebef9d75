package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;
import unnamed.FriendPanel;
import unnamed.PlayerProfileScreen;
import unnamed.RichTextLabel;
import unnamed.Widget;

/**
 * The friends' top page of a user with a partner and a team (the stand-in's GS_PARTNERS and GS_TEAMS): A's login
 * profile carries the team (setting 23); the second row (the partner, "1/1)") opens B's profile, which names A as B's
 * partner (婚戀), B's guild and team and the gender GS_PROFILES gives; the third row (the team: B of one, online) lists
 * the teammates (list 4), A not among them.
 */
public class SocialPartnerTeamTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void partnersProfileAndTeammates() throws Exception {
        String team = LoginPath.A + " 7 青蛙隊\n" + LoginPath.B + " 7 青蛙隊\n";
        path.env = new String[] {"GS_PROFILES", LoginPath.A + " 1 20 100101\n" + LoginPath.B + " 2 20",
            "GS_TEAMS", team, "GS_PARTNERS", LoginPath.A + " " + LoginPath.B + " 1",
            "GS_GUILDS", LoginPath.B + " 8 蛙蛙幫 0"};
        path.toHome();
        assertEquals("the team's id in the login profile", 7, AppController.settings.getInt(23));
        FriendPanel page = (FriendPanel) Phone.pressUntil(Phone.FIRE, FriendPanel.class, 5000);
        assertEquals("1/1)", line(page, 1));
        assertEquals("1/1)", line(page, 2));

        // the partner's row: B's profile
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        PlayerProfileScreen profile = (PlayerProfileScreen) Phone.waitFor(PlayerProfileScreen.class, 5000);
        LoginPath.until(5000, () -> SocialPath.field(profile, "nickname") != null);
        assertEquals("婚戀", "蛙友" + LoginPath.A.substring(7), SocialPath.field(profile, "guildName"));
        assertEquals("幫會", "蛙蛙幫", SocialPath.field(profile, "partyName"));
        assertEquals("戰隊", "青蛙隊", SocialPath.field(profile, "teamName"));
        assertEquals(Integer.valueOf(2), SocialPath.field(profile, "gender"));

        // back to the page; the team's row: the teammates
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(FriendPanel.class, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        LoginPath.until(5000, () -> SocialPath.field(page, "giftListView") == SocialPath.top());
        ChoiceList mates = (ChoiceList) SocialPath.top();
        assertEquals(1, SocialPath.rows(mates, 1, 3000));
        assertEquals(path.peer.uid, ((Widget) mates.getItems()[0].getObject(0)).getInt(0));
    }

    private static String line(FriendPanel page, int row) {
        return ((RichTextLabel) page.getItems()[row].getChild(0)).getFirstLine();
    }
}
