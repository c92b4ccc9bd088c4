package com.daltenex.ltxmllib12.dom;

import java.util.ArrayList;

/**
 * The collection of attributes of an element in the DOM model
 */
public class XmlAttributeCol {
	private ArrayList attributes = new ArrayList();

	/**
	 * Adds an attribute to the collection
	 * 
	 * @param a
	 */
	final void addAttribute(XmlAttribute a) {
		attributes.add(a);
	}

	/**
	 * The number of attibutes in this element
	 * 
	 * @return an integer containing the number of Attributes in the list
	 *         If collection is empty, it will have a count of 0 and this
	 *         method will return 0.
	 */
	public int getLength() {
		return attributes.size();
	}

	/**
	 * Get the item based on its index. Index starts at zero.
	 * 
	 * @param index
	 * @return The XmlAttribute for the given index.
	 */
	public XmlAttribute getItem(int index) {
		return (XmlAttribute) attributes.get(index);
	}

	/** Get an attribute using the local name and the namespace */
	public XmlAttribute getItem(String namespace, String name) {

		if (namespace == null)
			namespace = "";

		for (int i = 0; i < attributes.size(); i++) {
			String ns = ((XmlAttribute) attributes.get(i)).getNamespaceURI();

			if (ns == null)
				ns = "";

			// for attributes compare namespaces -- must be equal
			if (((XmlAttribute) attributes.get(i)).getLocalName().equals(name)
					&& ns.equals(namespace))
				return (XmlAttribute) attributes.get(i);
		}

		return null;
	}

}
