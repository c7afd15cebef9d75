/*
 * The XML pull parser WmlBrowser reads pages with: kXML2's KXmlParser (net.sf.kxml:kxml2, packed into the
 * MIDlet jar) under the name the code uses, answering the TokenReader names that KXmlParser spells otherwise.
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser extends KXmlParser implements TokenReader {

	public int getDepthPosition(int depth) throws XmlPullParserException {
		return getNamespaceCount(depth);
	}

	public int getNamespaceCount() {
		return getNamespaceCount(getDepth());
	}

	public boolean isEmptyElement() throws XmlPullParserException {
		return isEmptyElementTag();
	}

	public String getPublicId() {
		return null;
	}

	public String getSystemId() {
		return null;
	}

	public void setProperty(int eventType, String name, String ns) throws XmlPullParserException, IOException {
		require(eventType, ns, name);
	}
}
