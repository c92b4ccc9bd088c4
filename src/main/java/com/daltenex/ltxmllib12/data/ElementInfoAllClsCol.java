/*
 * Collection entry for concrete-class items. On top of ElementInfoAllCol it stores
 * AttributeClassElementType. When that type is PseudoElement, pseudoChildAttributeToXml writes the
 * attributes of the collection returned by the getter onto the parent element through
 * attributesToXml.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;

import java.lang.reflect.Method;

public class ElementInfoAllClsCol extends ElementInfoAllCol
{
    /**
     * Only PseudoElement triggers attribute output in pseudoChildAttributeToXml.
     */
    public XmlElementType AttributeClassElementType;

    public ElementInfoAllClsCol(String respectiveName, String respectiveNamespace, Method propInfoGet, Method propInfoSet, XmlElementType attrClsElmType)
    {
    	super(respectiveName, respectiveNamespace, propInfoGet, propInfoSet);
        AttributeClassElementType = attrClsElmType;
    }
    
    protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
        {
            XmlCollectionBase theValue = (XmlCollectionBase)PropInfoGet.invoke(xObject, null);
            attributesToXml(theValue, xtw, context);
        }      
    }
}
