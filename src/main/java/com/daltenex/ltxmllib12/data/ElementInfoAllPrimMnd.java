/*
 * Maps one mandatory element whose text is turned into a typed value by Conversions.fromString,
 * using the data type and whitespace rule supplied at construction. Writing goes through the
 * inherited elementToXmlPrim helper. Reading matches the element or a substitution-group member,
 * applies xsi:nil or stores the converted text, then moves on to the next sibling. validate turns
 * an absent element into an LtValidationException when the caller reports that a mandatory one is
 * expected.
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
public class ElementInfoAllPrimMnd extends ElementInfoAllNonCol
{

	// ********** nillable element ctor **********
	public ElementInfoAllPrimMnd(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, Method propInfoSetNil, Method propInfoGetNil, ConversionType dataPrimitiveType, String dataPrimitiveTypeName, WhitespaceRule wsRule, PrimitiveRestrictions primitiveRestrictions)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo, propInfoSetNil, propInfoGetNil, dataPrimitiveType, dataPrimitiveTypeName, wsRule, primitiveRestrictions);
	}


	
	
	protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{
		return elementToXmlPrim(context, obj, writer);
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
			// A present value other than "false" or "0" (case-insensitive) selects the nil path;
			// there only "true" or "1" is accepted, and an entry built without a SetNil method
			// rejects any nil outright.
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
				// Any exception thrown by Conversions.fromString ends reading; whatever it returns
				// is passed straight to the setter.
				localObj = Conversions.fromString(this._dataType, elem.getElementText(), this._wsRule);	// convert the element text to the primitive value
				this.PropInfoSet.invoke(obj, localObj);		// reflection
			}
			
			// Advancing past the consumed element lets the caller continue from the next sibling;
			// on no match the same element goes back so it can be tried elsewhere.
			elem = elem.getNextSiblingElement();

			return new XmlReturn(elem, foundIt);
		}

		// ******* Ignore, not a matching element
		return new XmlReturn(elem, foundIt);
	}

	protected boolean validate(XmlSerializationContext context, XmlObjectBase obj, boolean anyFound, boolean anyMandatory) throws Exception
	{
		// Example: anyFound=false with anyMandatory=true throws; anyFound=false with
		// anyMandatory=false returns false, so the absence is reported to the caller without an
		// error.
		if (!anyFound && anyMandatory)
		{
			throw new LtValidationException("Failed to find the mandatory element [" + this.ElementName + "]");
		}

		
		return anyFound;
	}

}
