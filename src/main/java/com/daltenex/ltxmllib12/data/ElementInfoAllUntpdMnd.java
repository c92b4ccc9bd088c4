/*
 * Reads an element into a child object that already exists on the owner, fetched through the
 * reflective getter, and writes it back through elementToXmlCls. A match is tried only when the
 * entry's name is AnyElement or equals the current element's local name, and success is judged by
 * whether fromXml consumed anything. validate raises LtValidationException when nothing was found
 * but a mandatory element was required; otherwise it returns anyFound.
 */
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
 * An structure descibing on element in an "all"
 */
public class ElementInfoAllUntpdMnd extends ElementInfoAllNonCol
{
	public String NamespaceRestriction;
	public String TargetNamespace;


	public ElementInfoAllUntpdMnd(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, String namespaceRestriction, String targetNamespace)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo);
		this.NamespaceRestriction = namespaceRestriction;
		this.TargetNamespace = targetNamespace;
	}

		
	protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{

		return elementToXmlCls(context, obj, writer, false);
	}

	protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase obj, XmlElement parent, XmlElement elem, String defaultNamespace, XmlElementType nextSiblingType) throws Exception
	{
		if (elem != null)
		{
			XmlObjectBase objChild;
			// A null argument array calls the getter with no arguments; the returned object is
			// filled in place by fromXml, so no setter call follows.
			objChild = (XmlObjectBase)this.PropInfoGet.invoke(obj, null);		// reflection
			XmlElement unmatchedChild = elem;

			if ((elem != null) && ( (this.ElementName == "AnyElement") || this.ElementName.equals(elem.getLocalName())))
			{
				unmatchedChild = this.fromXml(objChild, parent, elem, context, false);
			}

			// fromXml returns the first element it did not consume, so getting back the same
			// element means nothing matched and the entry reports not found.
			if (elem != unmatchedChild)	// it worked
			{
				
				return new XmlReturn( unmatchedChild, true);
			}
		}
		
		return new XmlReturn(elem, false);
	}

	protected boolean validate(XmlSerializationContext context, XmlObjectBase obj, boolean anyFound, boolean anyMandatory) throws Exception
	{
		if (!anyFound && anyMandatory)
		{
			throw new LtValidationException("Failed to find the mandatory element [" + this.ElementName + "]");
		}

		
		return anyFound;
	}

}
