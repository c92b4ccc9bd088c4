/*
 * Optional class-typed child whose object is created afresh by createClass from ClsType and
 * ElementName each time it is read, then stored through PropInfoSet. Element mode requires a
 * matching child and reads that child's children. PseudoElement mode reads from the parent's
 * children at the current node, skipping a null node, and stores the object only if the pointer
 * moved. validate always returns true, so absence is accepted.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

/**
 * Internal Class
 * AtrtributeClass type and optional
 */
public class ElementInfoAllClsOpt extends ElementInfoAllNonCol
{
    public XmlElementType AttributeClassElementType;
    public Class ClsType;

    public ElementInfoAllClsOpt(String respectiveName, String respectiveNamespace, Method propInfoGet, Method propInfoSet, XmlElementType attrClsElmType, Class clsType)
    
    {
    	super(respectiveName, respectiveNamespace, propInfoGet,  propInfoSet);
        AttributeClassElementType = attrClsElmType;
        ClsType = clsType;
    }
  
    protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        return this.elementToXmlCls(context, xObject, xtw, false);		
    }

    protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase xBase, XmlElement theParentNode, XmlElement currentNode, String childNamespace, XmlElementType childElementType) throws Exception
    {
        boolean found = false;
        XmlElement tempNodePointer;
        XmlElement currentNode2 = currentNode;
        if (AttributeClassElementType == XmlElementType.Element)
        {
            if (this.isThisElement(context, currentNode2) == true) //Child?
            {
                // The new instance replaces the property's value once its children have been read.
                XmlObjectBase newClass = createClass(ClsType,  this.ElementName);
                tempNodePointer = this.fromXml(newClass, currentNode2, currentNode2.getFirstChildElement(), context, false);
                currentNode2 = currentNode2.getNextSiblingElement(); //Else move to Next sibling
                PropInfoSet.invoke(xBase, newClass);
                found = true;
            }
        }
        else
        {
        	if(currentNode != null) //Take the next attribute node in the list and pass this on.
        	{
                XmlObjectBase newClass = createClass(ClsType,  this.ElementName);
                tempNodePointer = this.fromXml(newClass, theParentNode, currentNode, context, false);
                // An unchanged pointer means nothing was read; the new object is dropped and the
                // property keeps its earlier value.
                if(tempNodePointer != currentNode)
                {
                    PropInfoSet.invoke(xBase, newClass);
                    found = true;
                }
                currentNode2 = tempNodePointer;
        	}
        }

        return new XmlReturn(currentNode2, found);
    }

    protected boolean validate(XmlSerializationContext context, XmlObjectBase xBase, boolean found, boolean mandatory) throws Exception
    {
        // No failure on absence, regardless of found or mandatory.
        return true;
    }


    protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
        {
        	XmlObjectBase theValue = (XmlObjectBase)PropInfoGet.invoke(xObject, null);
            // A null property value writes no attributes.
            if(theValue != null)
            {
                this.attributesToXml(theValue, xtw, context);
            }
        }      
    }

}
