/*
 * Reads and writes a mandatory child whose object is built by a static factory,
 * CreateObjectMethodInfo, called with the current node. In Element mode the child must match this
 * entry's name and is filled from its own children. In PseudoElement mode the object's content is
 * read directly from the parent's child list, and its attributes are written onto the parent.
 * elementFromXml reports whether anything was consumed, and validate turns a mandatory entry that
 * was not found into an LtValidationException.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

public class ElementInfoAllAbsClsMnd extends ElementInfoAllNonCol
{
    public Method CreateObjectMethodInfo;
    public Method PropInfoSet;
    public XmlElementType AttributeClassElementType;

    public ElementInfoAllAbsClsMnd(String respectiveName, String respectiveNamespace, Method propInfoGet,  Method propInfoSet, XmlElementType attrClsElmType, Method createObjectMethodInfo)
    {
    	super(respectiveName, respectiveNamespace, propInfoGet,  propInfoSet);
        // Kept in this class's own field, which the reading path below invokes to store each newly
        // built object.
        PropInfoSet = propInfoSet;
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
        // Element mode consumes the child only when the current node matches. For example, with
        // <a/> current and <b/> next, a match returns (b, true), and a mismatch returns the
        // unchanged node and false.
        if (AttributeClassElementType == XmlElementType.Element)
        {
            if (this.isThisElement(context,currentNode2) == true) //Child?
            {
                // The factory is static (null target) and receives the current node as its single
                // argument.
                XmlObjectBase newClass = (XmlObjectBase)CreateObjectMethodInfo.invoke(null, currentNode);
                tempNodePointer = this.fromXml(newClass, currentNode2, currentNode2.getFirstChildElement(), context, false);
                currentNode2 = currentNode2.getNextSiblingElement(); //Else move to Next sibling
                PropInfoSet.invoke(xBase, newClass);
                found = true;
            }
        }
        else
        {
            // Pseudo mode: the new object reads straight from the parent's children, starting at
            // currentNode.
            XmlObjectBase newClass = (XmlObjectBase)CreateObjectMethodInfo.invoke(null, currentNode);
            tempNodePointer = this.fromXml(newClass, theParentNode, currentNode, context, false);
            // An unchanged pointer means fromXml consumed nothing, so the object is not stored and
            // found stays false.
            if(tempNodePointer != currentNode)
            {
                PropInfoSet.invoke(xBase, newClass);
                found = true;
            }
            currentNode2 = tempNodePointer;
        }

        return new XmlReturn(currentNode2, found);
    }

    protected  boolean validate(XmlSerializationContext context, XmlObjectBase xBase, boolean found, boolean mandatory) throws LtValidationException
    {
        // When the child was not found, only a mandatory entry throws; an optional one just
        // returns false.
        if (found == false)
        {
	        if(mandatory)
	        {
	            throw new LtValidationException("Failed to find the mandatory element [" + this.ElementName+"]");
	        }
        }
        
        return found;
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
