/*
 * Reads an element into a freshly built Element value and stores it on the owner only when parsing
 * consumed something, so a failed match leaves the property as it was. The value's namespace comes
 * from getAnyDefaultNamespace, applied to the restriction, the default namespace passed in and the
 * target namespace. Writing uses elementToXmlCls, and validate accepts every outcome.
 */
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
 * An structure descibing on element in an "all"
 */
public class ElementInfoAllUntpdOpt extends ElementInfoAllNonCol
{
	/**
	 * Both are passed to getAnyDefaultNamespace and to the Element constructor when reading.
	 */
	public String NamespaceRestriction;
	public String TargetNamespace;


	public ElementInfoAllUntpdOpt(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, String namespaceRestriction, String targetNamespace)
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
			Element elemValueObject;
			elemValueObject = new Element(this.ElementName,
										getAnyDefaultNamespace(this.NamespaceRestriction, defaultNamespace, this.TargetNamespace), 
										this.NamespaceRestriction,
										this.TargetNamespace);
			XmlElement unmatchedChild = elem;
			
			// Matching succeeds when the entry's name is AnyElement or equals the current
			// element's local name.
			if ((elem != null) && ( (this.ElementName == "AnyElement") || this.ElementName.equals(elem.getLocalName())))
			{
				unmatchedChild = this.fromXml(elemValueObject, parent, elem, context, false);
			}

			// Getting the same element back from fromXml means nothing was consumed; the new
			// Element is then discarded instead of being stored.
			if (unmatchedChild != elem)	// it worked
			{
				this.PropInfoSet.invoke(obj, elemValueObject);		// reflection
				return new XmlReturn(unmatchedChild, true);
			}
		}
		
		return new XmlReturn(elem, false);
	}

	protected boolean validate(XmlSerializationContext context, XmlObjectBase obj, boolean anyFound, boolean anyMandatory) throws Exception
	{
		return true;
	}

}
