package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.Element;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

/**
 * Binds a single optional property holding an untyped (any) element that is
 * not in a collection to a single element in the xml stream, and reads and
 * writes it.
 */
public class ElementInfoSeqUntpdOpt extends ElementInfoSeqNonCol {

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
	public ElementInfoSeqUntpdOpt(String elementName, String elementNamespace,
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
	 * Reads the optional element. A missing or non-matching child is never an error: the result is
	 * always true, and the position is left where it was.
	 */
	@Override
	protected XmlReturn elementFromXml(XmlSerializationContext context,
			XmlObjectBase target, XmlElement elementRoot,
			XmlElement xmlElementChild, String namespace, XmlElementType eType)
			throws Exception {

		Element elementToRenderOver;

		if (xmlElementChild != null) {
			// we need a default object to draw any data into
			elementToRenderOver = new Element(ElementName,
					this.getAnyDefaultNamespace(NamespaceRestriction, namespace,
							TargetNamespace), NamespaceRestriction,
					TargetNamespace);

			// draw the anonymous element
			XmlElement elementRoot2 = xmlElementChild;

			if ((xmlElementChild != null)
					&& ((ElementName == "AnyElement") || (ElementName
							.equals(xmlElementChild.getLocalName())))) {

				elementRoot2 = fromXml(elementToRenderOver, elementRoot,
						xmlElementChild, context, false);
			}

			// only assign the property if something was read
			if (elementRoot2 != xmlElementChild) {
				PropInfoSet.invoke(target, elementToRenderOver);
				// Move the returned position past what fromXml consumed.
				xmlElementChild = elementRoot2;
			}
		}

		return new XmlReturn(xmlElementChild, true);
	}
}
