/*
 * Binds an optional enum-valued member of a choice group. Writing passes the validity getter to
 * the inherited enum writer. Reading first checks that the current element belongs to this member.
 * If it does, an xsi:nil marker calls the nil setter; otherwise the element text is turned into an
 * enum value by a static method and stored through the setter. After a match the cursor moves to
 * the next sibling element.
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

/**
 * @exclude 
 */
public class ElementInfoChoiceEnumOpt extends ElementInfoChoiceNonCol
  {
    /**
     * Passed only to the inherited writer, which uses it to decide whether the member has a value
     * to write.
     */
    public Method   PropInfoIsValid;
    /**
     * Invoked with a null target, so it must be a static method that takes the element text.
     */
    public Method   FromStringMethodInfo;
    
    public ElementInfoChoiceEnumOpt (String nameP, String nsP, Method getP, Method setP, Method isValidP, Method setNilP, Method isNilP,  Method fromStringMethodInfoP) 
      {
        super(nameP, nsP, getP,  setP, setNilP, isNilP);
        FromStringMethodInfo = fromStringMethodInfoP;
        PropInfoIsValid = isValidP;
      }
    protected boolean elementToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP)
                          throws Exception
      {
        return elementToXmlEnumOpt (xmlContextP, dataObjectP, writerP, PropInfoIsValid);
      }

    protected XmlReturn elementFromXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlElement parentElementP, XmlElement lastElementP, String defaultNSpaceP, XmlElementType attTypeP) throws Exception
      {      
        if (isThisElement (xmlContextP, lastElementP))
          {
            XmlAttribute    oNil = lastElementP.getAttributes().getItem ("http://www.w3.org/2001/XMLSchema-instance", "nil");
            // The nil path is taken when the attribute is present and is not "false" or "0",
            // compared case-insensitively. For example, nil="TRUE" takes this path, while nil="0"
            // falls through to parsing the text.
            if (oNil != null && !oNil.getValue().equalsIgnoreCase ("false") && !oNil.getValue().equalsIgnoreCase ("0"))
              {
                // A missing nil setter marks the member as non-nillable, so any active nil
                // attribute is rejected.
                if (_propInfoSetNil == null)
                  {
                    throw new LtValidationException ("Invalid use of 'nil' attibute in non-nillable element [" + ElementName + "]");
                  }

        // Only "true" and "1" are accepted here. A value such as nil="yes" passes the check above
        // but throws.
        if (oNil.getValue().equalsIgnoreCase ("true") || oNil.getValue().equalsIgnoreCase ("1"))
                          _propInfoSetNil.invoke(dataObjectP, Boolean.TRUE);
                          else
                          throw new LtValidationException ("Unexpected Value [" + oNil.getValue() + "] for 'nil' Attribute found.");                  
              }
            else
              {
                // We will just interpret the Element Text as an enum
                Object newValue = FromStringMethodInfo.invoke(null, lastElementP.getElementText());
                // The converted value goes straight to the setter. Conversion errors from the
                // static method come out of invoke.
                PropInfoSet.invoke(dataObjectP, newValue);
              }
            
              
            // Get Next Element
            XmlElement newLastElement = lastElementP.getNextSiblingElement();
            
            // True tells the caller this choice matched and gives it the new cursor.
            return new XmlReturn (newLastElement, true);
          }
        
        // No match: the cursor is unchanged and false is returned, so the caller can try the next
        // alternative.
        return new XmlReturn (lastElementP, false);
      }
  }
