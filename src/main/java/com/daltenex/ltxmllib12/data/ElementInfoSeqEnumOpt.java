/*
 * Reads and writes an optional, single-valued enum element. Writing delegates to
 * elementToXmlEnumOpt with the PropInfoIsValid method. Reading checks only the current sibling, so
 * a non-matching or absent element leaves the cursor where it is and the value untouched. A
 * matching element either sets the nil flag through the nil setter or has its text turned into an
 * enum value by FromStringMethodInfo and stored through PropInfoSet.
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

public class ElementInfoSeqEnumOpt extends ElementInfoSeqNonCol {

  /**
   * Invoked with a null target, so it must be a static method that takes the element text and
   * returns the enum value.
   */
  public Method FromStringMethodInfo;
  public Method PropInfoIsValid;
  public ElementInfoSeqEnumOpt(String _elementName, String _elementNs,
                               Method _fInfoGet,
                               Method _fInfoSet,
                               Method _fInfoIsValid,
                               Method _fInfoGetNil,
                               Method _fInfoSetNil,
                               Method fromStringMethodInfo) {
    super(_elementName, _elementNs, _fInfoGet, _fInfoSet, _fInfoGetNil, _fInfoSetNil);
    FromStringMethodInfo = fromStringMethodInfo;
    PropInfoIsValid = _fInfoIsValid;
  }

  protected boolean elementToXml(XmlSerializationContext context,
                                 XmlObjectBase objSource,
                                 XmlTextWriter writer) throws Exception{
    // PropInfoIsValid is used only here; the reading path never consults it.
    return elementToXmlEnumOpt(context, objSource, writer, PropInfoIsValid);
  }

  protected XmlReturn elementFromXml(XmlSerializationContext context,
                                     XmlObjectBase objDestContainer,
                                     XmlElement sourceElementParent,
                                     XmlElement sourceElement,
                                     String oldTypeDefName,
                                     XmlElementType sourceElementType) throws Exception{
    
    //is the target input element this element
    if (this.isThisElement(context, sourceElement)) {
      
      
      XmlAttribute pNillAttr = sourceElement.getAttributes().getItem("http://www.w3.org/2001/XMLSchema-instance", "nil");
      // Any xsi:nil that is present and is not "false" or "0" (case-insensitive) counts as a nil
      // claim; for example nil="FALSE" falls through to normal enum parsing.
      if ((pNillAttr != null) && !pNillAttr.getValue().equalsIgnoreCase("false") && !pNillAttr.getValue().equalsIgnoreCase("0")) {
        // we have a nillable schema instance check
        if (this._propInfoSetNil == null)
          throw new LtValidationException("Invalid use of 'nil' attibute in non-nillable element [" + this.ElementName + "]");

        if (pNillAttr.getValue().equalsIgnoreCase("true") || pNillAttr.getValue().equalsIgnoreCase("1")) {
          //Tell our parents that this element *is* nil and ignore any value here
          this._propInfoSetNil.invoke(objDestContainer,true);
        } else {
          // Values such as "yes" reach here, because they are neither false/0 nor true/1.
          throw new LtValidationException("Unexpected Value [" + pNillAttr.getValue() + "] for 'nil' Attribute found.");
        }
      } else {
        //look for a enum string value
        String dataValue = sourceElement.getElementText();

        //convert the string value to an object
        Object returnObj  = FromStringMethodInfo.invoke(null, dataValue);
        PropInfoSet.invoke(objDestContainer,returnObj);
      }
      //move to the next child of the parent element
      sourceElement = sourceElement.getNextSiblingElement();
    } else {
      // Unknown siblings are not skipped, so the next entry in the sequence is given the same
      // element to try.
      ; //don't change sourceElement to  go to next sibling - as already at it
    }

    return new XmlReturn(sourceElement, true);
    
  }
}
