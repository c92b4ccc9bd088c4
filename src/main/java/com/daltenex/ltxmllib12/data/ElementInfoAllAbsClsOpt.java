/*
 * Optional counterpart of the factory-built child entry. It reads Element and PseudoElement
 * children the same way, with a static CreateObjectMethodInfo building each object from the
 * current node. However, validate always returns true, so absence is accepted. In PseudoElement
 * mode a null current node skips creation and returns (null, false).
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

public class ElementInfoAllAbsClsOpt extends ElementInfoAllNonCol
{
    public Method CreateObjectMethodInfo;
    public XmlElementType AttributeClassElementType;

    public ElementInfoAllAbsClsOpt(String respectiveName, String respectiveNamespace, Method propInfoGet, Method propInfoSet, XmlElementType attrClsElmType, Method createObjectMethodInfo)
    
    {
    	super(respectiveName, respectiveNamespace, propInfoGet, propInfoSet);
        AttributeClassElementType = attrClsElmType;
        CreateObjectMethodInfo = createObjectMethodInfo; 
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
        // Element mode moves past the matched child to its next sibling and stores the new object
        // with PropInfoSet.
        if (AttributeClassElementType == XmlElementType.Element)
        {
            if (this.isThisElement(context, currentNode2) == true) //Child?
            {
                XmlObjectBase newClass = (XmlObjectBase)CreateObjectMethodInfo.invoke(null, currentNode);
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
	            XmlObjectBase newClass = (XmlObjectBase)CreateObjectMethodInfo.invoke(null, currentNode);
	            tempNodePointer = this.fromXml(newClass, theParentNode, currentNode, context, false);
	            // If fromXml returns the same node, nothing was read and the property is left
	            // unset.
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

    /**
     * Returns true whatever found and mandatory hold, so this entry never fails validation.
     */
    protected  boolean validate(XmlSerializationContext context, XmlObjectBase xBase, boolean found, boolean mandatory)
    {
        return true;
    }
    
    protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
        {
        	XmlObjectBase theValue = (XmlObjectBase)PropInfoGet.invoke(xObject, null);
            // Skips attribute output when the property is null.
            if(theValue != null)
            {
                this.attributesToXml(theValue, xtw, context);
            }
        }      
    }

}
