/*
 * Reads a mandatory class-typed child into the object the getter already returns, instead of
 * creating one, so no setter is invoked while reading. Element mode fills that object from the
 * matching child's own children and moves to the next sibling. PseudoElement mode fills it from
 * the parent's children at the current position and counts it as found only if the pointer moved.
 * validate throws for a missing mandatory entry, except for a pseudo element whose class holds no
 * mandatory elements.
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

public class ElementInfoAllClsMnd extends ElementInfoAllNonCol
{
    public Class ClsType;
    /**
     * Read only by validate, to let a missing pseudo element pass when nothing inside it is
     * mandatory.
     */
    public boolean DoesClassContainMandatoryElements;
    public XmlElementType AttributeClassElementType;

    public ElementInfoAllClsMnd(String respectiveName, String respectiveNamespace, Method propInfoGet, Method propInfoSet, XmlElementType attrClsElmType, Class clsType, boolean doesClassContainMandatoryElements)
    
    {
    	super(respectiveName, respectiveNamespace, propInfoGet,  propInfoSet);
        AttributeClassElementType = attrClsElmType;
        DoesClassContainMandatoryElements = doesClassContainMandatoryElements;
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
              XmlObjectBase val = (XmlObjectBase)PropInfoGet.invoke(xBase, null); //No need to set it, already set
              tempNodePointer = this.fromXml(val, currentNode2, currentNode2.getFirstChildElement(), context, false);
              currentNode2 = currentNode2.getNextSiblingElement(); //Else move to Next sibling
              found = true;
            }
        }
        else
        {
          XmlObjectBase val = (XmlObjectBase)PropInfoGet.invoke(xBase, null); //No need to set it, already set
          tempNodePointer = this.fromXml(val, theParentNode, currentNode, context, false);
          // Getting the same node back means nothing matched, so found stays false and the pointer
          // is returned unchanged.
          if(tempNodePointer != currentNode)
          {
        	  found = true;
          }
          currentNode2 = tempNodePointer;
        }

        return new XmlReturn(currentNode2, found);
    }

    protected  boolean validate(XmlSerializationContext context, XmlObjectBase xBase, boolean found, boolean mandatory) throws Exception
    {
        if (found == false)
        {
	        if(mandatory)
	        {
	        	// Worked case: mandatory, not found, PseudoElement and
	        	// DoesClassContainMandatoryElements false returns true. In Element mode, or when
	        	// the class has mandatory content, it throws.
	        	if(AttributeClassElementType == XmlElementType.PseudoElement)
	        	{
		            if(DoesClassContainMandatoryElements == false)
		            {
		                //Nothing mandatory inside the pseudo element, so its absence is valid
		                return true;
		            }        		
	        	}
	            throw new LtValidationException("Failed to find the mandatory element [" + this.ElementName+"]");
	        }
        }
       
        // Reached with found true, or with found false for a non-mandatory entry, so false is
        // returned only in the optional case.
        return found;
    }

    protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
        {
        	XmlObjectBase theValue = (XmlObjectBase)PropInfoGet.invoke(xObject, null);
            // A null value writes no attributes.
            if(theValue != null)
            {
                this.attributesToXml(theValue, xtw, context);
            }
        }      
    }

}
