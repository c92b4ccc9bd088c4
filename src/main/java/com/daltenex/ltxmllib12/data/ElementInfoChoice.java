/*
 * Abstract base for entries in a choice. Its constructors forward the name, namespace and
 * reflective accessors to ElementInfo, and the longest form also forwards primitive type,
 * whitespace and restriction data. Unlike the entries above, validate here throws a plain
 * Exception on every call.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;

import java.lang.reflect.Method;

/**
 * An structure describing one element in a "choice"
 */
public abstract class ElementInfoChoice extends ElementInfo 
{

	// ********** nillable element ctor **********
	public ElementInfoChoice(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, Method propInfoSetNil, ConversionType dataPrimitiveType, String dataPrimitiveTypeName, WhitespaceRule wsRule, PrimitiveRestrictions primitiveRestrictions)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo, propInfoSetNil, dataPrimitiveType, dataPrimitiveTypeName, wsRule, primitiveRestrictions);
	}
	
	public ElementInfoChoice(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, Method propInfoSetNil)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo, propInfoSetNil);
	}

	public ElementInfoChoice(String elementName, String namespace, Method propInfo)
	{
		super(elementName, namespace, propInfo);
	}

	/**
	 * Any subclass that is reached through validate must override this, since the base version
	 * always throws.
	 */
	protected boolean validate(XmlSerializationContext context, XmlObjectBase obj, boolean anyFound, boolean anyMandatory) throws Exception
	{
		throw new Exception("Not implemented, should never be called");
	}

}
