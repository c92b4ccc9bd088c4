package com.daltenex.ltxmllib12.dom;

import com.daltenex.ltxmllib12.SchemaType;
import com.daltenex.ltxmllib12.XmlSerializationContext;

import org.w3c.dom.Attr;

/**
 * A read-only wrapper around a DOM attribute.
 */
public class XmlAttribute {
	private Attr attr = null;

	XmlAttribute(Attr attr) {
		this.attr = attr;
	}

	/** Get the local name */
	public String getLocalName() {
		return attr.getLocalName();
	}

	/** Get the full name */
	public String getName() {
		return attr.getNodeName();
	}

	/** Get the value */
	public String getValue() {

		return attr.getValue();
	}

	/**
	 * Get the prefix
	 * 
	 * @return String - The namespace prefix
	 */
	public String getPrefix() {
		return attr.getPrefix();
	}

	/** Get the namespace */
	public String getNamespaceURI() {
		return attr.getNamespaceURI();
	}

	/**
	 * Returns true for xmlns declarations and for xsi type and schema location attributes. Nothing
	 * counts for DTD schemas, and an attribute without a namespace URI never matches.
	 */
	public boolean isNamespaceAttribute(XmlSerializationContext context) {
		// namespace declarations and xsi:type / xsi:schemaLocation style attributes
		// in the schema instance or xmlns namespaces count as namespace attributes
		if (context.getSchemaType() != SchemaType.DTD) {
			if ((attr.getNamespaceURI() != null)
					&& (attr.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema-instance") ||
					attr.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/"))) {
				// The prefix test catches xmlns:p declarations, whose local name is p. The local
				// name test catches a plain xmlns.
				if (((attr.getPrefix() != null) && attr.getPrefix()
						.equals("xmlns"))
						|| attr.getLocalName().equals(
								"xmlns")
						|| attr.getLocalName().equals(
								"type")
						|| attr.getLocalName()
								.equals("schemaLocation")
						|| attr.getLocalName()
								.equals("noNamespaceSchemaLocation"))
					return true;
			}
		}
		return false;
	}

	/**
	 * xsi:nil is recognised by the local name "nil" in either namespace. Always false for DTD
	 * schemas.
	 */
	public boolean isNilAttribute(XmlSerializationContext context) {
		if (context.getSchemaType() != SchemaType.DTD) {
			if ( (attr.getNamespaceURI() != null)
					&& (attr.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema-instance") ||
					attr.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/"))) {
				if (attr.getLocalName().equals("nil")) 
					return true;
			}
		}
		return false;
	}

}
