package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ElementCol;
import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

/**
 * Binds a collection property of untyped (any) elements to the child elements
 * in the xml stream and deserializes them into that collection.
 */
public class ElementInfoSeqUntpdCol extends ElementInfoSeqCol {

	/**
	 * @param elementName
	 *            The local name for the element
	 * @param elementNamespace
	 *            the namespace for the element
	 * @param propInfoGet
	 *            The getter of the collection property we bind to
	 */
	public ElementInfoSeqUntpdCol(String elementName, String elementNamespace,
			Method propInfoGet) {
		super(elementName, elementNamespace, propInfoGet);
	}

	/**
	 * Reads the run of child elements for this collection property. When eType is Element, a count
	 * outside the collection's limits is reported by validateCount. Otherwise the count check only
	 * sets the success flag of the result.
	 */
	@Override
	protected XmlReturn elementFromXml(XmlSerializationContext context,
			XmlObjectBase target, XmlElement elementRoot,
			XmlElement xmlElementChild, String namespace, XmlElementType eType)
			throws Exception {
		// CollectionBase of the type specified at DT time for the property
		XmlCollectionBase aCol = (XmlCollectionBase) PropInfoGet.invoke(target,
				null);
		XmlElement e2 = null;

		// if its a special any we delegate
		if (ElementName.equals("AnyElement")) {
			// "AnyElement" marks a wildcard binding, so children are read whatever their name.
			e2 = fromXml(aCol, elementRoot, xmlElementChild, context, false);
		} else { // read the elements locked to this element name
			// Only children with this local name are read; the namespace passed is the child's
			// own, or "" when there is no child.
			e2 = ((ElementCol) aCol).fromXmlLockElementName(ElementName,
					(xmlElementChild != null ? xmlElementChild
							.getNamespaceURI() : ""), elementRoot,
					xmlElementChild, context);
		}

		if (eType == XmlElementType.Element) {
			// the number of items read must satisfy the collection's limits
			aCol.validateCount(context);
			return new XmlReturn(e2, true);
		} else {
			return new XmlReturn(e2, aCol.isValidCount(context));
		}
	}
}
