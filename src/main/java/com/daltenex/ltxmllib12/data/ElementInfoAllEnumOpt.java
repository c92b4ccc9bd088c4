/*
 * Reads and writes one optional element whose text becomes a value through a static conversion
 * method found by reflection, and stores that value on the owning object through the inherited
 * reflective setter. Writing is handed to the inherited elementToXmlEnumOpt helper together with
 * the PropInfoIsValid method. Reading checks the xsi:nil attribute first and converts the text
 * only when nil is absent or false. validate accepts every outcome, so a missing element is never
 * reported as an error here.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

/**
 * An structure describing on element (optional) in an "all"
 */
public class ElementInfoAllEnumOpt extends ElementInfoAllNonCol
{
	/**
	 * Static method invoked with a null target and the element's text; its return value is what
	 * gets passed to PropInfoSet.
	 */
	public Method FromStringMethodInfo;

	/**
	 * Used only on the write path, where it is handed to elementToXmlEnumOpt.
	 */
	public Method PropInfoIsValid;
	
	
	public ElementInfoAllEnumOpt(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, Method propInfoIsValid, Method propInfoSetNil, Method propInfoGetNil, Method fromStringMethodInfo)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo, propInfoSetNil, propInfoGetNil);
		this.FromStringMethodInfo = fromStringMethodInfo;
		this.PropInfoIsValid = propInfoIsValid;
	}
	

	
		
	protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{
		return elementToXmlEnumOpt(context, obj, writer, this.PropInfoIsValid);
	}


	protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase obj, XmlElement parent, XmlElement elem, String defaultNamespace, XmlElementType nextSiblingType) throws Exception
	{
		boolean foundIt = false;
		XmlAttribute attr = null;

		if (this.isThisElement(context, elem))					// the element or substitution group element
		{
			foundIt = true;

			// ********* Handle the nil attribute - if found *************
			attr = elem.getAttributes().getItem("http://www.w3.org/2001/XMLSchema-instance", "nil");
			// An xsi:nil attribute counts only when its value is neither "false" nor "0" in any
			// letter case; for example nil="FALSE" falls through to normal text conversion, while
			// nil="yes" enters this branch and is rejected below.
			if ( (attr != null) && !attr.getValue().equalsIgnoreCase("false") && !attr.getValue().equalsIgnoreCase("0"))
			{
				// xsi:nil is used - make sure this element can be nillable
				if (this._propInfoSetNil == null)	// not nillable
				{
					throw new LtValidationException("Invalid use of 'nil' attibute in non-nillable element [" + this.ElementName + "]");
				}

				if (attr.getValue().equalsIgnoreCase("true") || attr.getValue().equalsIgnoreCase("1"))
				{
					this._propInfoSetNil.invoke(obj, true);		// reflection
				}
				else
				{
					throw new LtValidationException("Unexpected Value [" + attr.getValue() + "] for 'nil' Attribute found.");
				}
			}
			else
			{
				Object localObj;
				localObj = this.FromStringMethodInfo.invoke(null, elem.getElementText());	// reflection
				
				this.PropInfoSet.invoke(obj, localObj);		// reflection
			}

			// Step past the consumed element so the caller resumes at the next sibling; when
			// nothing matched, the same element is handed back unchanged instead.
			elem = elem.getNextSiblingElement();
			return new XmlReturn(elem, foundIt);
		}

		// ******* Ignore, not a matching element
		return new XmlReturn(elem, foundIt);
	}

	// do nothing
	protected boolean validate(XmlSerializationContext context, XmlObjectBase obj, boolean anyFound, boolean anyMandatory) throws Exception
	{
		return true;
	}

}
