/*
 * Holds an ordered list of child nodes, each a String or an Element, with a matching type code per
 * node stored as a char in typeChars. parse fills the list from an XmlPullParser. Start tags
 * become Elements that parse their own content, adjacent text is merged, and parsing stops at an
 * end tag or at the end of the document.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TaggedText {

	public int[] flags;

	public String name;

	public Object value;

	public Vector elements;

	public StringBuffer typeChars;

	public String text;

	public int type;

	public TaggedText() {
		flags = new int[4];
	}

	/**
	 * Keeps elements and typeChars aligned: both are created together on the first insert and
	 * always receive the same index. Type 2 requires an Element, whose parent becomes this node;
	 * every other type requires a String.
	 */
	public void insert(int index, int type, Object what) {
		if (what == null) {
			throw new NullPointerException();
		}
		if (elements == null) {
			elements = new Vector();
			typeChars = new StringBuffer();
		}
		if (type == 2) {
			if (!(what instanceof Element)) {
				throw new RuntimeException("Element obj expected)");
			}
			((Element)what).setParent(this);
		} else if (!(what instanceof String)) {
			throw new RuntimeException("String expected");
		}
		elements.insertElementAt(what, index);
		typeChars.insert(index, (char)type);
	}

	public void append2(int type, Object what) {
		insert(size(), type, what);
	}

	public Element newElement(String tag, String value, int kind) {
		Element e = new Element();
		e.namespace = tag == null?"":tag;
		e.tagName = value;
		e.type2 = kind;
		return e;
	}

	public Object elementAt(int index) {
		return elements.elementAt(index);
	}

	public void setAt(Object what, int index) {
		elements.setElementAt(what, index);
	}

	public int size() {
		return elements == null?0:elements.size();
	}

	public boolean isStringAt(int index) {
		int type = typeAt(index);
		// Codes 4, 5 and 7 are XmlPullParser TEXT, CDSECT and IGNORABLE_WHITESPACE.
		return type == 4
			|| type == 7
			|| type == 5;
	}

	public String getString(int index) {
		return isStringAt(index)?(String)elementAt(index):null;
	}

	public Element getElementAt(int index) {
		Object obj = elementAt(index);
		return obj instanceof Element?(Element)obj:null;
	}

	public int indexOf(String tag, String value, int startIndex) {
		int size = size();
		for(int i = startIndex; i < size; i++) {
			Element e = getElementAt(i);
			if (e != null && value.equals(e.getTagName())
					&& (tag == null || tag.equals(e.getNamespace()))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the matching element only when exactly one exists; none or several give null.
	 */
	public Element findElement(String tag, String value) {
		int n = indexOf(tag, value, 0);
		int n2 = indexOf(tag, value, n + 1);
		if (n != -1 && n2 == -1) {
			return getElementAt(n);
		}
		return null;
	}

	public int typeAt(int i) {
		return (int)typeChars.charAt(i);
	}

	/**
	 * Only the default branch advances the parser itself; after a start tag, the loop continues
	 * from wherever the nested Element.parse left the parser.
	 */
	public void parse(XmlPullParser tokReader) throws IOException, XmlPullParserException {
		boolean running = true;

		Element elt;
		while (running) {
			int tagId = tokReader.getEventType();
			switch (tagId) {
				case XmlPullParser.END_DOCUMENT: {
					running = false;
					break;
				}
				case XmlPullParser.START_TAG: {
					elt = newElement(tokReader.getNamespace(), tokReader.getName(), 0);
					append2(2, elt);
					elt.parse(tokReader);
					break;
				}
				case XmlPullParser.END_TAG: {
					append2(2, newElement(tokReader.getNamespace(), tokReader.getName(), 1));
					running = false;
					break;
				}
				default: {
					int type;
					String text;
					if (tokReader.getText() != null){
						// an entity reference is stored as text; consecutive texts are joined
						type = tagId == XmlPullParser.ENTITY_REF ? XmlPullParser.TEXT : tagId;
						text = tokReader.getText();
						// Texts "a" then "b" arriving in a row end up as a single entry "ab".
						if (type == XmlPullParser.TEXT && size() > 0 && typeAt(size() - 1) == XmlPullParser.TEXT) {
							String prevValue = (String)elementAt(size() - 1);
							setAt(new StringBuffer().append(prevValue).append(text).toString(), size() - 1);
						} else {
							append2(type, text);
						}
					}
					tokReader.nextToken();
				}
			}
		}
		
	}

}
