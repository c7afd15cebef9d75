/*
 * Builds a tree node from a token reader and answers attribute and namespace queries on it. parse
 * copies the namespace declarations that belong to the current depth, then copies the attributes
 * and calls the onBeginElement hook. It then either steps past an empty tag or lets
 * TaggedText.parse read the children before consuming the closing token. Attributes are kept as
 * String[3] triples of namespace, name and value in insertion order, so the index-based getters
 * and findAttributeValue all read the same vector.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Element extends TaggedText {
	public String tagName;
	public String namespace;
	public TaggedText parent;
	public int type2;
	public Vector namespaceDecls;
	public Vector attributes;

	public void onBeginElement() {
	}

	/**
	 * Creation is passed up to the parent, so a whole tree builds its children through the root's
	 * TaggedText.newElement.
	 */
	public Element newElement(String text, String namespace, int property) {
		if (parent == null) {
			return super.newElement(text, namespace, property);
		} else {
			return parent.newElement(text, namespace, property);
		}
	}

	public int getAttributeCount() {
		// A null vector means no attribute has been set yet, which reads as zero.
		return attributes == null ? 0 : attributes.size();
	}

	public String getAttributeNamespace(int index) {
		return ((String[]) attributes.elementAt(index))[0];
	}

	public String getAttributeName(int index) {
		return ((String[]) attributes.elementAt(index))[1];
	}

	public String getAttributeValue(int index) {
		return ((String[]) attributes.elementAt(index))[2];
	}

	/**
	 * A null namespace matches any namespace; the first match in index order wins.
	 */
	public String findAttributeValue(String namespace, String tagName) {
		for (int i = 0; i < getAttributeCount(); ++i) {
			if (tagName.equals(getAttributeName(i))) {
				if (namespace == null || namespace.equals(getAttributeNamespace(i))) {
					return getAttributeValue(i);
				}
			}
		}
		return null;
	}

	public String getNamespace() {
		return namespace;
	}

	public int getType() {
		return type2;
	}

	public String getTagName() {
		return tagName;
	}

	public TaggedText getParent() {
		return parent;
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The declarations added at this depth are the positions from depth-1 up to depth. For
		// example, positions 2 and 5 yield declarations 2, 3 and 4.
		int elementNamespaceCount = parser.getNamespaceCount(parser.getDepth() - 1);
		int namespaceCount = parser.getNamespaceCount(parser.getDepth());

		for (int i = elementNamespaceCount; i < namespaceCount; ++i) {
			addNamespaceDecl(parser.getNamespacePrefix(i), parser.getNamespaceUri(i));
		}

		int attributeCount = parser.getAttributeCount();

		for (int i = 0; i < attributeCount; ++i) {
			// Each attribute goes through setAttribute, so a repeated namespace and name pair
			// overwrites the earlier value instead of adding a second entry.
			setAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		onBeginElement();

		if (parser.isEmptyElementTag()) {
			parser.nextToken();
		} else {
			parser.nextToken();
			super.parse(parser);

			// An element that gets no children still receives one entry of kind 7 with empty text.
			if (size() == 0) {
				append2(7, "");
			}
		}
		// The reader must stand on this element's end tag (its name and namespace) before the final
		// token is consumed.
		parser.require(XmlPullParser.END_TAG, getNamespace(), getTagName());
		parser.nextToken();
	}

	public void setAttribute(String namespace, String name, String value) {
		if (attributes == null) {
			attributes = new Vector();
		}
		// A null namespace is stored as an empty string, so the equals checks below never see null
		// in slot 0.
		if (namespace == null) {
			namespace = "";
		}
		for (int index = attributes.size() - 1; index >= 0; index--) {
			String[] att = (String[]) attributes.elementAt(index);

			if (att[0].equals(namespace) && att[1].equals(name)) {
				// A null value removes a matching attribute. If nothing matches, the triple is
				// still appended with its null value.
				if (value == null) {
					attributes.removeElementAt(index);
				} else {
					att[2] = value;
				}
				return;
			}
		}
		attributes.addElement(new String[] {namespace, name, value});
	}

	public void addNamespaceDecl(String prefix, String value) {
		if (namespaceDecls == null) {
			namespaceDecls = new Vector();
		}
		namespaceDecls.addElement(new String[] {prefix, value});
	}

	public void setParent(TaggedText parent) {
		this.parent = parent;
	}

}
