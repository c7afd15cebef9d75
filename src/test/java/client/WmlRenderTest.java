/*
 * Gives WmlBrowser a parsed WML deck by reflection instead of a loaded one, and ties that deck to
 * a GET connection for a page URL so relative links have a base. The tests then check URL
 * resolution, $(name) substitution, postfield collection with the form body it produces, and the
 * layout left by painting onto a 240x320 image. The layout and focus checks only make sense after
 * a paint, so each test that reads element boxes or inputs paints first. Phone.start runs once
 * before any test.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Element;
import unnamed.HttpConnectionImpl;
import unnamed.WmlBrowser;
import unnamed.XmlDocument;

/**
 * The rules the browser's jobs rest on, on a deck put in place of a loaded one: relative links, WML variables,
 * postfields and form bodies, and the layout that paints links, fields and wrapped text and gives the focus order.
 */
public class WmlRenderTest {

    /**
     * Indexes used below follow this card's order: child 0 holds the absolute link, 1 the relative
     * link, 2 the text and then the input q (child 1), 3 the anchor posting q, and 4 the paragraph
     * long enough to wrap.
     */
    private static final String DECK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><card id=\"c1\" title=\"One\">"
            + "<p><a href=\"/two.wml\">Two</a></p><p><a href=\"three.wml\">Three</a></p>"
            + "<p>Name: <input name=\"q\" value=\"frog\"/></p>"
            + "<p><anchor>Send<go href=\"/post\" method=\"post\"><postfield name=\"q\" value=\"$(q)\"/></go></anchor></p>"
            + "<p>one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen</p>"
            + "</card><card id=\"c2\" title=\"Two\"><p>x</p></card></wml>";

    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
    }

    static WmlBrowser browserOn(String wml, String url) throws Exception {
        WmlBrowser browser = new WmlBrowser("t");
        XmlDocument deck = WmlParseTest.parse(wml);
        // This connection's URL is the base that resolveUrl resolves against, so each test's page
        // URL decides where "/two.wml" or "three.wml" lead.
        deck.data = new HttpConnectionImpl(url, "GET", null, null);
        // currentDeck is set through reflection, so the browser runs on this deck without any
        // request.
        Field f = WmlBrowser.class.getDeclaredField("currentDeck");
        f.setAccessible(true);
        f.set(browser, deck);
        return browser;
    }

    static Element card(WmlBrowser browser) throws Exception {
        // Reads the deck back and takes the root's first child, the card c1.
        return ((XmlDocument) SocialPath.field(browser, "currentDeck")).getRoot().getElementAt(0);
    }

    static void paint(WmlBrowser browser) {
        // The width of this image decides where the long paragraph wraps.
        Graphics g = Image.createImage(240, 320).getGraphics();
        browser.paint(g);
    }

    @Test
    public void relativeLinksResolveAgainstThePage() throws Exception {
        WmlBrowser browser = browserOn(DECK, "http://wap.portal.example/dir/page.wml");
        assertEquals("http://wap.portal.example/two.wml", browser.resolveUrl("/two.wml"));
        assertEquals("http://wap.portal.example/dir/three.wml", browser.resolveUrl("three.wml"));
        // The ".." segment is collapsed, so "/a/../b.wml" ends up at the host's "/b.wml".
        assertEquals("http://wap.portal.example/b.wml", browser.resolveUrl("/a/../b.wml"));
        assertEquals("http://other.example/z", browser.resolveUrl("http://other.example/z"));
        // "#card" stays in the deck: no request, the card to show changes
        assertNull(browser.resolveUrl("#c2"));
        // A "#c2" link returns null and instead stores the card id in the deck's name2.
        assertEquals("c2", ((XmlDocument) SocialPath.field(browser, "currentDeck")).name2);
    }

    @Test
    public void postfieldsTakeTheFieldsValues() throws Exception {
        WmlBrowser browser = browserOn(DECK, "http://wap.portal.example/dir/page.wml");
        // Paint first, so the input checked below is on a laid-out card.
        paint(browser);
        Element input = card(browser).getElementAt(2).getElementAt(1);
        assertEquals("input", input.getTagName());
        assertEquals("frog", input.text);
        input.text = "toad";
        // After the text is changed to "toad", "$(q)" in "/s?q=$(q)&x=1" becomes "toad" and the
        // rest is kept.
        assertEquals("/s?q=toad&x=1", browser.substituteVariables("/s?q=$(q)&x=1"));
        Element go = card(browser).getElementAt(3).getElementAt(0).findElement(null, "go");
        Vector params = browser.collectPostfields(go, null);
        assertEquals(1, params.size());
        assertEquals("q", ((Object[]) params.elementAt(0))[0]);
        // The collected value is still the raw "$(q)"; the field's value appears only in the body
        // written below, "q=toad".
        assertEquals("$(q)", ((Object[]) params.elementAt(0))[1]);
        HttpConnectionImpl post = browser.createRequest("/post", "POST", params, null);
        // "/post" is absolute on the path, so only the host of the page URL is kept.
        assertEquals("http://wap.portal.example/post", post.getURL());
        assertEquals("POST", post.getRequestMethod());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        post.writeBody(body);
        assertEquals("q=toad", body.toString());
        assertEquals("application/x-www-form-urlencoded", post.getRequestHeaders().get("Content-Type"));
    }

    @Test
    public void layoutPlacesLinksAndGivesTheFocusOrder() throws Exception {
        WmlBrowser browser = browserOn(DECK, "http://wap.portal.example/dir/page.wml");
        paint(browser);
        Element card = card(browser);
        Element two = card.getElementAt(0).getElementAt(0);
        Element three = card.getElementAt(1).getElementAt(0);
        Element input = card.getElementAt(2).getElementAt(1);
        assertEquals("a", two.getTagName());
        // each link's box: on screen, inside the view, one below the other
        assertTrue(two.flags[1] >= browser.getViewY());
        assertTrue(two.flags[2] > 0 && two.flags[3] > 0);
        assertTrue(three.flags[1] > two.flags[1]);
        assertTrue(input.flags[1] > three.flags[1]);
        assertTrue(input.flags[2] > 0);
        // the long paragraph wraps: one box per line
        Element long_ = card.getElementAt(4);
        // Eight or more values mean at least two boxes of four, one per wrapped line.
        assertTrue(long_.flags.length >= 8);
        // The second line's y (index 5) is the first box's y plus its height minus one: for y 20
        // and height 15 it would be 34.
        assertEquals(long_.flags[1] + long_.flags[3] - 1, long_.flags[5]);
        // nothing focused: no left soft key; the down key (game action 6) goes in the page's order
        assertNull(browser.leftItem);
        // A true result means the key was handled; the first DOWN moves focus from nothing to the
        // first link and puts okButton on the left soft key.
        assertTrue(browser.onKeyAction(Phone.DOWN, 6));
        assertSame(two, SocialPath.field(browser, "focusNode"));
        assertSame(SocialPath.field(browser, "okButton"), browser.leftItem);
        // Each further DOWN moves focus to the next focusable element in the card's order: the
        // relative link, then the input.
        assertTrue(browser.onKeyAction(Phone.DOWN, 6));
        assertSame(three, SocialPath.field(browser, "focusNode"));
        assertTrue(browser.onKeyAction(Phone.DOWN, 6));
        assertSame(input, SocialPath.field(browser, "focusNode"));
    }
}
