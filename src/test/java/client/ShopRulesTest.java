/*
 * Tests the shop's rules directly on the program's classes, with no server peer. One MainMenu is
 * built once in start, holds one item priced 50, and is shared by the tests that use it. Each test
 * feeds a widget either a value or a hand-built byte reply. It then reads the outcome from
 * AppController.settings, from a static of ShopScreen or MessageDialog, or from the dialog text
 * that lastDialog picks off the popups and closes. The page and the settings outlive each test, so
 * the test that changes settings slot 5 sets it back to 0.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ByteReader;
import unnamed.DialogPanel;
import unnamed.MainMenu;
import unnamed.MessageDialog;
import unnamed.ScreenHost;
import unnamed.ShopScreen;
import unnamed.TextField2;
import unnamed.Widget;

/**
 * The shop's rules, on the program's own classes: the quantity a buyer types (1-3 digits, above 0; TradeScreen's
 * count dialog), the price table with its VIP discount (ShopScreen.lookupShopCode, MessageDialog's broadcast price),
 * the coin check of a backpack action (state 1: the recharge prompt, the coins untouched), and the gift form's
 * recipient id and count.
 */
public class ShopRulesTest {

    /**
     * Shared across tests and searched last by lastDialog; since it is built only once, a dialog
     * left open by one test would still sit on it for the next, which is why lastDialog closes
     * what it reads.
     */
    private static MainMenu page;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        page = new MainMenu();
        Widget item = new Widget();
        // Int slot 2 is the unit price the count dialog multiplies by: typing 12 later yields the
        // confirmation's 12x50.
        item.setInt(2, 50);
        item.setObject(0, "X");
        page.itemList.setItems(0, new Widget[] {item});
    }

    /** A batch of item icons (0x010107, CachedIcon.loadBatch) in which an entry has no image: the others are kept. */
    @Test
    public void iconBatchKeepsTheOthersOfAnEntryWithoutImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // The batch holds two icons: id 11 with an image length of 0, and id 12 with the 1x1 PNG's
        // length and bytes; the check is only that 12 still reaches the cache in spite of 11.
        SocialPeer.Packet batch = new SocialPeer.Packet().u8(4).s16(2);
        batch.s32(11).u8(0).s16(0).s32(0);
        batch.s32(12).u8(0).s16(png.size()).bytes(png.toByteArray()).s32(0);
        batch.s32(0).u8(4).str(null).str(null);
        unnamed.CachedIcon.loadBatch(0x010107, new ByteReader(batch.toByteArray()));
        assertTrue(unnamed.CachedIcon.getCached("12", 4) != null);
    }

    @Test
    public void quantityMustBeOneToThreeDigitsAboveZero() throws Exception {
        // Each case breaks a different rule: 0 is not above zero, the empty text has no digits,
        // 1000 has four digits, and 000 has three digits but a value of 0.
        String[] wrong = {"0", "", "1000", "000"};
        for (int i = 0; i < wrong.length; i++) {
            page.openBuyCountDialog();
            page.countInput.setText(wrong[i]);
            page.dispatchCommand(page.inputOkButton, page);
            assertEquals(wrong[i], "\u8d2d\u4e70\u7684\u6570\u91cf\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01", lastDialog());
            // Cancel closes the count dialog so the next round opens a fresh one.
            page.dispatchCommand(page.cancelButton, page);
        }
        page.openBuyCountDialog();
        page.countInput.setText("12");
        page.dispatchCommand(page.inputOkButton, page);
        String confirm = lastDialog();
        assertTrue(confirm, confirm.startsWith("\u60a8\u786e\u5b9a\u82b1\u8d3912x50\u86d9\u5e01\u8d2d\u4e7012\u4e2a"));
    }

    @Test
    public void priceTableAndVipDiscount() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count of 2, then the two entries; the lookups below expect 781 to give 100 and 786 to
        // give 55, and 787, which is absent from the table, to give 0.
        out.writeShort(2);
        out.writeInt(781);
        out.writeShort(0);
        out.writeInt(100);
        out.writeShort(0);
        out.writeInt(786);
        out.writeShort(1);
        out.writeInt(55);
        out.writeShort(0);
        ShopScreen.loadVipLevels(0x110204, new ByteReader(bytes.toByteArray()));
        assertEquals(100, ShopScreen.lookupShopCode(781));
        assertEquals(55, ShopScreen.lookupShopCode(786));
        assertEquals("no price", 0, ShopScreen.lookupShopCode(787));
        AppController.settings.setInt(5, 0);
        MessageDialog.openBroadcast();
        assertEquals(100, MessageDialog.price);
        // With slot 5 at 1 the broadcast price of 100 becomes 80, the 80 % asserted; the reset
        // afterwards leaves later tests without a discount.
        AppController.settings.setInt(5, 1);
        MessageDialog.openBroadcast();
        assertEquals("VIP 1 pays 80 %", 80, MessageDialog.price);
        AppController.settings.setInt(5, 0);
    }

    @Test
    public void tooFewCoinsForABackpackActionAsksToRecharge() throws Exception {
        // Coins start at 20, and the reply carries a result of 1 with its own message; the coins
        // must still be 20 afterwards because the action is refused, not charged.
        AppController.settings.setInt(21, 20);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeUTF("\u86d9\u5e63\u4e0d\u8db3");
        out.writeInt(0);
        out.writeInt(999);
        page.tradeType = 7;
        assertTrue(page.dispatchAction(0x110704, new ByteReader(bytes.toByteArray())));
        assertEquals(20, AppController.settings.getInt(21));
        assertEquals("\u86d9\u5e63\u4e0d\u8db3", lastDialog());
    }

    @Test
    public void giftFormNeedsAnIdAndACountAboveZero() throws Exception {
        unnamed.TradeForm form = new unnamed.TradeForm(ScreenHost.getTopScreen(), page);
        form.showInquiryForm("", true);
        Object send = SocialPath.field(form, "sendButton");
        ((TextField2) SocialPath.field(form, "nameInput")).setText("");
        // The empty id is checked first; only once an id is given does the zero count get its own
        // message, and neither case may leave a confirmation popup on the page.
        form.dispatchCommand(send, form);
        assertEquals("\u8bf7\u8f93\u5165\u86d9\u53f7\uff01", lastDialog());
        ((TextField2) SocialPath.field(form, "nameInput")).setText("100002");
        ((TextField2) SocialPath.field(form, "countInput")).setText("0");
        form.dispatchCommand(send, form);
        assertEquals("\u6570\u91cf\u4e0d\u80fd\u4e3a0\uff01", lastDialog());
        assertTrue("no gift confirmation", page.getPopupCount() == 0);
    }

    /** The text of the last dialog over the whole screen, the top screen or the page (closed once read). */
    static String lastDialog() throws Exception {
        // Hosts are searched in this order, each host's popups from the newest down, so the latest
        // dialog of the first host that has one wins; the result is null if no DialogPanel with a
        // TextField2 body is found.
        Widget[] hosts = {ScreenHost.getCurrentScreen(), ScreenHost.getTopScreen(), page};
        String text = null;
        for (int h = 0; h < hosts.length && text == null; h++) {
            for (int i = hosts[h] == null ? -1 : hosts[h].getPopupCount() - 1; i >= 0 && text == null; i--) {
                if (hosts[h].getPopup(i) instanceof DialogPanel) {
                    Object content = SocialPath.field(hosts[h].getPopup(i), "content2");
                    if (content instanceof TextField2) {
                        // Closing the dialog right after reading it keeps the same dialog from
                        // answering the next call.
                        text = ((TextField2) content).getText();
                        ((DialogPanel) hosts[h].getPopup(i)).close();
                    }
                }
            }
        }
        return text;
    }
}
