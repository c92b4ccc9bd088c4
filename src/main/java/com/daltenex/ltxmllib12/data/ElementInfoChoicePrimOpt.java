/*
 * Binds an optional primitive-valued member of a choice group. Writing passes the validity getter
 * to the inherited primitive writer. Reading matches the current element and then does one of two
 * things. Without an active xsi:nil it converts the text with the configured conversion type and
 * whitespace rule and stores it through the setter. With nil set it calls the nil setter. After a
 * match the cursor moves to the next sibling element.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

/**
 * @exclude 
 */
public class ElementInfoChoicePrimOpt extends ElementInfoChoiceNonCol
  {
    /**
     * Used only when writing, passed through to elementToXmlPrimOpt.
     */
    public Method   PropInfoIsValid;
    
    public ElementInfoChoicePrimOpt (String nameP, String nsP, Method getP, Method setP, Method isValidP, Method setNilP, 
                                     Method isNilP, ConversionType dataTypeP, String defaultValueP, WhitespaceRule wsRuleP, 
                                     PrimitiveRestrictions restrictionsP) 
      {
        super(nameP, nsP, getP,  setP, setNilP, isNilP, dataTypeP, defaultValueP, wsRuleP, restrictionsP);
        PropInfoIsValid = isValidP;
      }
    
    protected boolean elementToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP,
    		XmlTextWriter writerP) throws Exception
    {
        return elementToXmlPrimOpt (xmlContextP, dataObjectP, writerP, PropInfoIsValid);
    } 
    
    /**
     * The parent element, default namespace and element type are not used; matching rests on
     * isThisElement alone.
     */
    protected  XmlReturn elementFromXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, 
                                          XmlElement parentElementP, XmlElement lastElementP, String defaultNSpaceP, 
                                          XmlElementType attTypeP) throws Exception
    {
        if (isThisElement (xmlContextP, lastElementP))
              {
                XmlAttribute    oNil = lastElementP.getAttributes().getItem ("http://www.w3.org/2001/XMLSchema-instance", "nil"); 
                // The test mirrors the enum member's test. A missing attribute, "false" or "0"
                // (any case) means the element carries a real value.
                if (oNil == null || oNil.getValue().equalsIgnoreCase ("false") || oNil.getValue().equalsIgnoreCase ("0"))
                      {
                        String pVal = lastElementP.getElementText();
                        // The text is converted using the conversion type and whitespace rule
                        // supplied through the constructor before it reaches the setter.
                        PropInfoSet.invoke(dataObjectP, Conversions.fromString (_dataType, pVal, _wsRule));            
                      }
                else // Nil is set
                      {
                        // A missing nil setter means the member is not nillable, so an active nil
                        // attribute is a validation error.
                        if (_propInfoSetNil == null)
                              {
                                throw new LtValidationException ("Invalid use of 'nil' attibute in non-nillable element [" + ElementName + "]");
                              }

                        // Only "true" or "1" actually set nil. Any other non-false value, for
                        // example "maybe", throws.
                        if (oNil.getValue().equalsIgnoreCase ("true") || oNil.getValue().equalsIgnoreCase ("1"))
                          _propInfoSetNil.invoke(dataObjectP, Boolean.TRUE);
                        else throw new LtValidationException ("Unexpected Value [" + oNil.getValue() + "] for 'nil' Attribute found.");
                      }
            
                XmlElement newLastElement = lastElementP.getNextSiblingElement();
                
                // Both the value path and the nil path consume exactly one element.
                return new XmlReturn (newLastElement, true);
              }
        
        // No match: the cursor is returned unchanged with false.
        return new XmlReturn (lastElementP, false);
    }
}
