/*
 * Abstract base for the all-group element entries. It adds no state or behaviour, and each of its
 * three constructors passes its arguments unchanged to the ElementInfo constructor of the same
 * shape.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;

import java.lang.reflect.Method;

public abstract class ElementInfoAll extends ElementInfo
{
    public ElementInfoAll(String respectiveName, String respectiveNamespace, Method propInfoGet)
    {
        super(respectiveName, respectiveNamespace, propInfoGet);
    }

    public ElementInfoAll(String respectiveName, String respectiveNamespace, Method propInfoGet, Method propInfoSet, Method propInfoSetNil)
    {
        super(respectiveName, respectiveNamespace, propInfoGet, propInfoSet, propInfoSetNil);
    }

    /**
     * Full form used for simple-typed entries: conversion type, default value, whitespace rule and
     * restrictions all go to ElementInfo.
     */
    public ElementInfoAll(String respectiveName, String respectiveNamespace, 
    		Method propInfoGet, Method propInfoSet, Method propInfoSetNil, ConversionType conversionType, 
    		String defaultValue, WhitespaceRule whitespaceRule, PrimitiveRestrictions restrictions)
    {
        super(respectiveName, respectiveNamespace, propInfoGet, propInfoSet, propInfoSetNil, conversionType, defaultValue, whitespaceRule, restrictions);
    }
}
