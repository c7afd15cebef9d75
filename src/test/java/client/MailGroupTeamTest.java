package client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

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
        assertEquals("the team message's price (787) is taken off", 470, MailGroupTest.send(peer, "隊內集合"));
    }
}
