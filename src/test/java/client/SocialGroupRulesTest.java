package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ByteReader;
import unnamed.ChoiceList;
import unnamed.GroupManager;
import unnamed.ScreenHost;

/**
 * The group manager's rules (GroupManager in its managing mode): after an operation's success the group list asked
 * for again is taken, with or without a message in the answer; a group whose category is not among the categories
 * is viewed with that row blank.
 */
public class SocialGroupRulesTest {

    @Test
    public void reloadAfterSuccessAndViewWithoutCategory() throws Exception {
        Phone.start();
        GroupManager groups = new GroupManager(true);
        // quitting a group succeeded (0x030205, op 6), with no message
        groups.dispatchAction(197125, new ByteReader(new SocialPeer.Packet().u8(0).str(null).u8(6).s32(7).toByteArray()));
        SocialPeer.Packet list = new SocialPeer.Packet().s32(0).s16(1);
        list.s32(8).str("g").s16(9).str(null).str(null).s32(1).s16(1).s16(20).s16(0).u8(0);
        assertTrue(groups.dispatchAction(197123, new ByteReader(list.toByteArray())));
        assertEquals("the group list's two head rows and the group", 3, groups.getItems().length);

        groups.setFocusIndex(2);
        groups.dispatchCommand(SocialPath.field(groups, "viewItem"), groups);
        ChoiceList view = (ChoiceList) ScreenHost.getTopScreen();
        assertEquals("id, name, category, intro, notice", 5, view.getItems().length);
    }
}
