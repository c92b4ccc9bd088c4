package com.daltenex.ltxmllib12.dom;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlSerializationContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * An implementation of the DOM (Document Object Model) element.
 * Supports the main parts of the DOM specification that are required by the LtXmlLib library.
 */
public class XmlElement {
	private Element element = null;
	private XmlAttributeCol attributes = null;
	private XmlElement firstChild = null;
	private XmlElement nextSibling = null;
	private XmlElement parent = null;
	private XmlSerializationContext context = null;

	/**
	 * Wraps the whole subtree eagerly: every descendant element is wrapped recursively here, so
	 * later changes to the DOM are not seen. Text, comments and other non-element nodes are left
	 * out of the sibling chain.
	 */
	XmlElement(Element element, XmlElement parent,
			XmlSerializationContext context) {

		this.element = element;
		this.parent = parent;
		this.context = context;

		this.attributes = new XmlAttributeCol();

		// add all the attributes to the attribute collection
		NamedNodeMap atts = element.getAttributes();

		for (int j = 0; j < atts.getLength(); j++) {
			this.attributes.addAttribute(new XmlAttribute((Attr) atts.item(j)));
		}

		// loop through all the childnodes and set the next and first values
		XmlElement prevElement = null;
		
		Node child = this.element.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Each child points back to this element, which getNamespaceOfPrefix uses to walk
				// upward.
				XmlElement childElement = new XmlElement((Element) child, this, context);
				if (prevElement != null) {
					prevElement.nextSibling = childElement;
				}

				if (firstChild == null) {
					firstChild = childElement;
				}
				prevElement = childElement;
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Get the first child that is an element, or null if there is none.
	 */
	public XmlElement getFirstChildElement() {
		return firstChild;

	}

	/**
	 * Get the next element AFTER this element that has the same parent.
	 */
	public XmlElement getNextSiblingElement() {
		return nextSibling;
	}

	/**
	 * Get the local name of this element.
	 * 
	 * @return String
	 */
	public String getLocalName() {
		return element.getLocalName();
	}

	/**
	 * Get the name of this element.
	 * 
	 * @return String
	 */
	public String getName() {
		return element.getNodeName();
	}

	/** Get the namespace of this element */
	public String getNamespaceURI() {
		return element.getNamespaceURI();
	}

	/**
	 * Get the value of an element
	 * 
	 * @return String
	 */
	public String getElementText() {

		String final_val = "";
		String text_value = "";

		NodeList list = element.getChildNodes();

		int len = list.getLength();

		for (int i = 0; i < len; i++) {

			Node child = list.item(i);
			text_value = "";

			if (child.getNodeType() == Node.TEXT_NODE
					|| (child.getNodeType() == Node.CDATA_SECTION_NODE && context
							.getStripCDATA()))
				text_value = ((Text) child).getNodeValue();

			// A whitespace-only CDATA section is kept wrapped even when stripping is on.
			if (WhitespaceUtils.collapse(text_value).length() > 0) {
				final_val += text_value;
			} else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
				final_val += "<![CDATA[" + ((Text) child).getNodeValue()
						+ "]]>";
			}
		}

		return final_val;
	}

	/**
	 * Get the list of attributes
	 */
	public XmlAttributeCol getAttributes() {
		return attributes;
	}

	/**
	 * Get the namespace for the given prefix. If there is none then keep
	 * looking up the tree; an empty string is returned if none is found.
	 * 
	 * @param prefix
	 * @return The namespace for the prefix
	 */
	public String getNamespaceOfPrefix(String prefix) {
		NamedNodeMap atts = element.getAttributes();

		for (int j = 0; j < atts.getLength(); j++) {
			Node node = atts.item(j);

			// only xmlns declarations bind prefixes
			if (node.getNamespaceURI() != null
					&& node.getNamespaceURI().equals(
							"http://www.w3.org/2000/xmlns/")) {
				if (node.getLocalName() != null
						&& node.getLocalName().equals(prefix)) 
					return node.getNodeValue();				
			}
		}

		// Reaching the root without a match gives "" rather than null.
		if (parent == null)
			return "";
		return parent.getNamespaceOfPrefix(prefix);
	}
}
