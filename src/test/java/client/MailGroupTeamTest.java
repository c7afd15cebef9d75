package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceList;

/**
 * 群發信息 to 我的戰隊, MailGroupTest's other group: A and the other user in one team (the stand-in's GS_TEAMS), the
 * message costs the price of the stand-in's table (787) and arrives in the teammate's personal box.
 */
public class MailGroupTeamTest {

    @Rule
    public final LoginPath path = new LoginPath();

    @Test
    public void sendAGroupMessageToOnesTeam() throws Exception {
        path.env = new String[] {"GS_TEAMS", LoginPath.A + " 7 青蛙隊\n" + MailBoxTest.PEER + " 7 青蛙隊\n"};
        SocialPeer peer = MailBoxTest.toHome(path);
        MailBoxTest.openMailbox();
        MailBoxTest.entry(6);
        Phone.waitFor(ChoiceList.class, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        SettingsPersonalTest.typePhrase("隊內集合");
        assertEquals("隊內集合", MailReplyTest.nextPushTitle(peer));
        LoginPath.until(3000, () -> AppController.settings.getInt(0x15) != 500);
        assertEquals("the team message's price (787) is taken off", 470, AppController.settings.getInt(0x15));
    }
}
