/*
 * Shared base for single-valued entries that adds one reflective setter, PropInfoSet, which the
 * readers use to store a parsed value on the owning object. The three constructors differ only in
 * how much nil, data type, whitespace and restriction information they pass up to ElementInfoAll.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;

import java.lang.reflect.Method;

/**
 * An structure descibing on element in an "all"
 */
public abstract class ElementInfoAllNonCol extends ElementInfoAll
{
	/**
	 * Filled from each constructor's exemplarPropInfo argument; subclasses invoke it with the
	 * owning object and the converted value.
	 */
	public Method PropInfoSet;

	// ********** nillable element ctor **********
	public ElementInfoAllNonCol(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, Method propInfoSetNil, Method propInfoGetNil, ConversionType dataPrimitiveType, String dataPrimitiveTypeName, WhitespaceRule wsRule, PrimitiveRestrictions primitiveRestrictions)
	{
		super(elementName, namespace, propInfo, propInfoSetNil, propInfoGetNil, dataPrimitiveType, dataPrimitiveTypeName, wsRule, primitiveRestrictions);
		this.PropInfoSet = exemplarPropInfo;
	}
	
	public ElementInfoAllNonCol(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, Method propInfoSetNil, Method propInfoGetNil)
	{
		super(elementName, namespace, propInfo, propInfoSetNil, propInfoGetNil);
		this.PropInfoSet = exemplarPropInfo;
	}


	public ElementInfoAllNonCol(String elementName, String namespace, Method propInfo, Method exemplarPropInfo)
	{
		super(elementName, namespace, propInfo);
		this.PropInfoSet = exemplarPropInfo;
	}

}
