/*
 * Maps one optional element whose text is converted with Conversions.fromString, using the data
 * type and whitespace rule from its single, nillable constructor. Writing hands the
 * PropInfoIsValid method to elementToXmlPrimOpt. Reading matches the element or a
 * substitution-group member, applies xsi:nil or stores the converted text, then steps to the next
 * sibling. validate returns true whatever was found, so the absence of this element never raises
 * an error.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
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
 * An structure descibing on element in an "all"
 */
public class ElementInfoAllPrimOpt extends ElementInfoAllNonCol
{

	/**
	 * Used only on the write path, where it is passed to elementToXmlPrimOpt.
	 */
	public Method PropInfoIsValid;
	
	
	// ********** nillable element ctor **********
	public ElementInfoAllPrimOpt(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, Method propInfoIsValid, Method propInfoSetNil, Method propInfoGetNil, ConversionType dataPrimitiveType, String dataPrimitiveTypeName, WhitespaceRule wsRule, PrimitiveRestrictions primitiveRestrictions)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo, propInfoSetNil, propInfoGetNil, dataPrimitiveType, dataPrimitiveTypeName, wsRule, primitiveRestrictions);
		this.PropInfoIsValid = propInfoIsValid;
	}


	
	
	protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{
		return elementToXmlPrimOpt(context, obj, writer, this.PropInfoIsValid);
	}

	protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase obj, XmlElement parent, XmlElement elem, String defaultNamespace, XmlElementType nextSiblingType) throws Exception
	{
		boolean foundIt = false;
		XmlAttribute attr = null;
		Object localObj;

		if (this.isThisElement(context, elem))					// the element or substitution group element
		{
			foundIt = true;

			// ********* Handle the nil attribute - if found *************
			attr = elem.getAttributes().getItem("http://www.w3.org/2001/XMLSchema-instance", "nil");
			// For example xsi:nil="0" or "False" is treated as no nil and the text is converted;
			// xsi:nil="TRUE" calls SetNil with true; any other value such as "yes" throws, as does
			// any nil on an entry built without a SetNil method.
			if ( (attr != null) && !attr.getValue().equalsIgnoreCase("false") && !attr.getValue().equalsIgnoreCase("0") )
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
				// Any exception from Conversions.fromString ends reading; whatever it returns is
				// passed straight to PropInfoSet.
				localObj = Conversions.fromString(this._dataType, elem.getElementText(), this._wsRule);	// convert the element text to the primitive value
				this.PropInfoSet.invoke(obj, localObj);		// reflection
			}
			
			// Moving past the consumed element lets the caller continue from the next sibling;
			// with no match the same element is returned unchanged.
			elem = elem.getNextSiblingElement();
			return new XmlReturn(elem, foundIt);
		}

		// ******* Ignore, not a matching element
		return new XmlReturn(elem, foundIt);
	}

	// Do nothing
	protected boolean validate(XmlSerializationContext context, XmlObjectBase obj, boolean anyFound, boolean anyMandatory) throws Exception
	{
		return true;
	}

}
