package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

/**
 * Binds a single mandatory property holding an untyped (any) element that is
 * not in a collection to a single element in the xml stream, and reads and
 * writes it.
 */
public class ElementInfoSeqUntpdMnd extends ElementInfoSeqNonCol {

	public String NamespaceRestriction;
	public String TargetNamespace;

	/**
	 * @param elementName
	 *            The local name for the element
	 * @param elementNamespace
	 *            the namespace for the element
	 * @param propInfoGet
	 *            The getter of the property we bind to
	 * @param propInfoSet
	 *            The setter of the property we bind to
	 * @param NamespaceRestriction
	 *            The namespace restriction of the any element
	 * @param TargetNamespace
	 *            The target namespace
	 */
	public ElementInfoSeqUntpdMnd(String elementName, String elementNamespace,
			Method propInfoGet, Method propInfoSet, String NamespaceRestriction,
			String TargetNamespace) {
		super(elementName, elementNamespace, propInfoGet, propInfoSet);
		this.NamespaceRestriction = NamespaceRestriction;
		this.TargetNamespace = TargetNamespace;
	}

	@Override
	protected boolean elementToXml(XmlSerializationContext context,
			XmlObjectBase srcObj, XmlTextWriter dest) throws Exception {
		return elementToXmlCls(context, srcObj, dest, false);
	}

	/**
	 * Reads the single required element into the object the property already holds. The setter is
	 * never called here.
	 */
	@Override
	protected XmlReturn elementFromXml(XmlSerializationContext context,
			XmlObjectBase target, XmlElement elementRoot,
			XmlElement xmlElementChild, String namespace, XmlElementType eType)
			throws Exception {

		// elementNext starts at the child so that an unchanged position afterwards means nothing
		// was read.
		XmlElement elementNext = xmlElementChild;

		// if we have no child to render then die
		if (xmlElementChild == null)
			throw new LtValidationException(
					"Failed to find a required element ["
							+ ElementName + "]");

		XmlObjectBase elementToRenderOver = (XmlObjectBase) PropInfoGet
				.invoke(target, null);

		// if special type then render the field
		if ((xmlElementChild != null)
				&& ((ElementName == "AnyElement") || (ElementName
						.equals(xmlElementChild.getLocalName())))) {

			// draw the anonymous element
			elementNext = fromXml(elementToRenderOver, elementRoot,
					xmlElementChild, context, false);
		}

		// A missing element throws only when eType is Element. For other types it returns the
		// unchanged child with a false flag and does not advance.
		if (eType == XmlElementType.Element) {
			// nothing was read, so the required element is missing
			if (xmlElementChild == elementNext)
				throw new LtValidationException( 
						"Failed to find the required element from namespace ["
								+ ElementNamespace + "]");
		}
		else {
			// nothing was read; report failure without moving on
			if (xmlElementChild == elementNext)
				return new XmlReturn(xmlElementChild, false);
		}
		return new XmlReturn(elementNext, true);
	}

}
