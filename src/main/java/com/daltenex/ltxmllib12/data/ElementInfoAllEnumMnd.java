/*
 * Reads and writes a mandatory enumeration child. Reading claims the current node when
 * isThisElement matches. It then either marks the property nil through _propInfoSetNil, driven by
 * an xsi:nil attribute, or converts the element text with the static FromStringMethodInfo and
 * stores it through PropInfoSet. Either way the pointer moves to the next sibling. Writing
 * delegates to elementToXmlEnum, and validate throws when a mandatory element was not found.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

public class ElementInfoAllEnumMnd extends ElementInfoAllNonCol
{
    /**
     * Static conversion from element text to the enumeration value; it is invoked with a null
     * target.
     */
    public Method FromStringMethodInfo;
    
    public ElementInfoAllEnumMnd(String respectiveName, String respectiveNamespace, Method propInfoGet, Method propInfoSet, Method propInfoSetNil, Method propInfoIsValid, 
    		Method fromStringMethodInfo)
    {
    	super(respectiveName, respectiveNamespace, propInfoGet, propInfoSet, propInfoSetNil, propInfoIsValid);
    	FromStringMethodInfo = fromStringMethodInfo;
    }
      
    protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
      return elementToXmlEnum(context, xObject, xtw);		
    }

    protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase xBase, XmlElement theParentNode, XmlElement currentNode, String childNamespace, XmlElementType childElementType) throws Exception
    {
        XmlAttribute theAttributeNode;
        if (isThisElement(context,currentNode)) //Child?
        {              
          //Check for the xsi:nil attribute
          theAttributeNode = currentNode.getAttributes().getItem("http://www.w3.org/2001/XMLSchema-instance", "nil");
          // Values compare without case. An absent attribute, "false" or "0" falls through to
          // reading the text; any other value is handled as a nil request.
          if (theAttributeNode != null && 
              theAttributeNode.getValue().equalsIgnoreCase("false") == false &&
              theAttributeNode.getValue().equalsIgnoreCase("0") == false
              )
          {
              // A null nil setter marks the element as not nillable, so any nil request fails.
              if(_propInfoSetNil == null)
              {
                  throw new LtValidationException("Invalid use of 'nil' attibute in non-nillable element [" + ElementName + "]");
              }

              // For example, nil="TRUE" or "1" sets nil, while nil="yes" throws the
              // unexpected-value exception.
              if(theAttributeNode.getValue().equalsIgnoreCase("true") == true ||
                  theAttributeNode.getValue().equalsIgnoreCase("1") == true
                  )
              {
                  Object[] argsSet =  new Object[1];
                  argsSet[0] = Boolean.valueOf(true);
                  _propInfoSetNil.invoke(xBase, argsSet);
              }
              else
              {
                  throw new LtValidationException("Unexpected Value [" + theAttributeNode.getValue() + "] for 'nil' Attribute found.");
              }

          }
          else
          {
              Object[] args = new Object[1];
              args[0] = currentNode.getElementText();
              Object val = FromStringMethodInfo.invoke(null, args);
              Object[] argsSet =  new Object[1];
              argsSet[0] = val;
              PropInfoSet.invoke(xBase, argsSet);
          }

          XmlElement tempNodePointer = currentNode.getNextSiblingElement(); //Else move to Next sibling
          return new XmlReturn(tempNodePointer, true);
        }

        // No match: the node is returned unchanged and found is false.
        return new XmlReturn(currentNode, false);
    }

    protected  boolean validate(XmlSerializationContext context, XmlObjectBase xBase, boolean found, boolean mandatory) throws Exception
    {
        if (found == false)
        {
	        if(mandatory)
	        {
	            throw new LtValidationException("Failed to find the mandatory element [" + this.ElementName+"]");
	        }
        }
       
        // Reached only when found is true or the entry is optional, so false signals an absent
        // optional element.
        return found;
    }
}
