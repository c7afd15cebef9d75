/*
 * Declares the pull-style reader that Element.parse steps through: depth and per-depth namespace
 * positions, namespace and attribute accessors, token advancing, and a setProperty call that takes
 * an event code with a name and namespace.
 * Nothing implements it: the parse methods take the library's XmlPullParser (org.xmlpull.v1), which it mirrors.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public interface TokenReader {
	/**
	 * Printable event names, indexed 0 to 10, starting with START_DOCUMENT.
	 */
	public final static String[] EVENT_NAMES = new String[] { 
		"START_DOCUMENT", 
		"END_DOCUMENT", 
		"START_TAG", 
		"END_TAG", 
		"TEXT", 
		"CDSECT", 
		"ENTITY_REF", 
		"IGNORABLE_WHITESPACE", 
		"PROCESSING_INSTRUCTION", 
		"COMMENT",
		"DOCDECL" 
	};
	
	Object getProperty(String name);

	String getInputEncoding();
	
	/**
	 * Element.parse reads this at depth-1 and at depth. The two results bound the namespace
	 * indexes passed to getNamespacePrefix and getNamespaceUri.
	 */
	int getDepthPosition(int i) throws XmlPullParserException;

	String getNamespacePrefix(int i) throws XmlPullParserException;

	String getNamespaceUri(int i) throws XmlPullParserException;

	int getDepth();

	String getText();

	int getAttributeCount();

	int getLineNumber();

	String getName();
	
	String getPublicId();
	
	String getSystemId();

	boolean isEmptyElement() throws XmlPullParserException;

	int getNamespaceCount();

	String getAttributeNamespace(int index);

	String getAttributePrefix(int index);

	String getAttributeValue(int index);

	int next() throws XmlPullParserException, IOException;
	
	int nextToken() throws XmlPullParserException, IOException;

	void setProperty(int eventType, String name, String ns) throws XmlPullParserException, IOException;

	void require(int eventType, String ns, String name) throws XmlPullParserException, IOException;

	int getEventType() throws XmlPullParserException;

	String getNamespace();

	String getAttributeName(int index);
}
