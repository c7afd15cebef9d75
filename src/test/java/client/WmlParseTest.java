package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.kxml2.io.KXmlParser;

import unnamed.Element;
import unnamed.XmlDocument;

/**
 * The tree the browser paints from: XmlDocument/Element/TaggedText built by kXML2's parser (KXmlParser) as
 * WmlBrowser's loader builds it, with an end marker (kind 1) closing each element that has content.
 */
public class WmlParseTest {

    static XmlDocument parse(String wml) throws Exception {
        XmlDocument document = new XmlDocument();
        KXmlParser parser = new KXmlParser();
        parser.setInput(new ByteArrayInputStream(wml.getBytes("UTF-8")), null);
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        document.parse(parser);
        return document;
    }

    private static final String DECK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
            + "<wml><card id=\"c1\" title=\"One\"><p><a href=\"/two.wml\">Two</a> a &amp; b</p>"
            + "<p><img src=\"/i.png\" alt=\"i\"/></p></card><card id=\"c2\" title=\"Two\"><p>x</p></card></wml>";

    @Test
    public void elementsAttributesAndEndMarkers() throws Exception {
        XmlDocument deck = parse(DECK);
        Element wml = deck.getRoot();
        assertEquals("wml", wml.getTagName());
        assertEquals(0, wml.getType());
        // two cards, then the end marker of <wml>
        assertEquals(3, wml.size());
        Element c1 = wml.getElementAt(0);
        assertEquals("card", c1.getTagName());
        assertEquals("One", c1.findAttributeValue(null, "title"));
        assertEquals("c1", c1.findAttributeValue(null, "id"));
        Element end = wml.getElementAt(2);
        assertEquals("wml", end.getTagName());
        assertEquals(1, end.getType());
        assertSame(wml, c1.getParent());
    }

    @Test
    public void firstChildIsNotSkippedAndTextsJoin() throws Exception {
        Element c1 = parse(DECK).getRoot().getElementAt(0);
        Element p = c1.getElementAt(0);
        assertEquals("p", p.getTagName());
        // <a> is the first token inside <p>: the reader reads it once, not past it
        Element a = p.getElementAt(0);
        assertEquals("a", a.getTagName());
        assertEquals("/two.wml", a.findAttributeValue(null, "href"));
        assertEquals("Two", a.getString(0));
        assertEquals(1, a.getElementAt(1).getType());
        // " a ", the entity "&" and " b" are one text
        assertEquals(4, p.typeAt(1));
        assertEquals(" a & b", p.getString(1));
        assertEquals("p", p.getElementAt(2).getTagName());
        assertEquals(1, p.getElementAt(2).getType());
        assertEquals(3, p.size());
    }

    @Test
    public void emptyElementHasNoEndMarker() throws Exception {
        Element c1 = parse(DECK).getRoot().getElementAt(0);
        Element img = c1.getElementAt(1).getElementAt(0);
        assertEquals("img", img.getTagName());
        assertEquals("/i.png", img.findAttributeValue(null, "src"));
        // <img .../> is an empty tag: no children, no end marker
        assertEquals(0, img.size());
        // <p></p> has content (nothing): only its end marker
        Element p = parse("<wml><p></p></wml>").getRoot().getElementAt(0);
        assertEquals(1, p.size());
        assertEquals("p", p.getElementAt(0).getTagName());
        assertEquals(1, p.getElementAt(0).getType());
    }

    @Test
    public void findElementWantsExactlyOne() throws Exception {
        Element wml = parse(DECK).getRoot();
        assertNull("two cards: no single one", wml.findElement(null, "card"));
        Element c2 = wml.getElementAt(1);
        assertEquals("Two", c2.findAttributeValue(null, "title"));
        assertEquals("p", c2.findElement(null, "p").getTagName());
        assertTrue(wml.findElement(null, "head") == null);
    }
}
