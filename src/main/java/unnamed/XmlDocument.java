/*
 * Extends TaggedText with document-level parsing and tracks where the root element sits among its
 * children. parse requires the parser at START_DOCUMENT and records the encoding and the
 * standalone property. It then lets the superclass read the children and insists on END_DOCUMENT.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlDocument extends TaggedText
{

	public XmlDocument()
	{
		attributes = new Hashtable();
		rootIndex = -1;
	}

	public void insert(int i, int j, Object obj)
	{
		// j == 2 (XmlPullParser.START_TAG) makes the inserted child the root; inserting at or
		// before the root shifts it, e.g. root 3 with an insert at 1 gives 4.
		if (j == 2)
			rootIndex = i;
		else
		if (rootIndex >= i)
			rootIndex++;
		super.insert(i, j, obj);
	}

	public void parse(XmlPullParser tokenReader) throws IOException, XmlPullParserException
	{
		tokenReader.require(XmlPullParser.START_DOCUMENT, null, null);
		tokenReader.nextToken();
		inputEncoding = tokenReader.getInputEncoding();
		standalone = (Boolean)tokenReader.getProperty("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");
		super.parse(tokenReader);
		if (tokenReader.getEventType() != XmlPullParser.END_DOCUMENT)
			throw new RuntimeException("Document end expected!");
		else
			return;
	}

	public Element getRoot()
	{
		if (rootIndex == -1)
			throw new RuntimeException("Document has no root element!");
		return (Element)elementAt(rootIndex);
	}

	public Object data;
	public String name2;
	public Hashtable attributes;
	public int rootIndex;
	public String inputEncoding;
	public Boolean standalone;
}
