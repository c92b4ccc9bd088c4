/*
 * Collection entry for abstract-class items that adds one setting, AttributeClassElementType, to
 * ElementInfoAllCol's reading, writing and count validation.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;

import java.lang.reflect.Method;

/**
 * Internal Class
 * Element info for a collection of class items
 */
public class ElementInfoAllAbsClsCol extends ElementInfoAllCol
{
    /**
     * Element or PseudoElement; only PseudoElement makes pseudoChildAttributeToXml write anything.
     */
    public XmlElementType AttributeClassElementType;

    public ElementInfoAllAbsClsCol(String respectiveName, String respectiveNamespace, Method propInfoGet, Method propInfoSet, XmlElementType attrClsElmType)
    
    {
    	super(respectiveName, respectiveNamespace, propInfoGet, propInfoSet);
        AttributeClassElementType = attrClsElmType;
    }
    
    protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
        {
            // For a pseudo element, the collection's attributes are written through
            // attributesToXml onto the element currently being written.
            XmlCollectionBase theValue = (XmlCollectionBase)PropInfoGet.invoke(xObject, null);
            attributesToXml(theValue, xtw, context);
        }      
    }
}
