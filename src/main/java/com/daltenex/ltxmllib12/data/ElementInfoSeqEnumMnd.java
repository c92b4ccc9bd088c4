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
 * Mandatory enum member; the text is turned into a value by the static FromStringMethodInfo,
 * invoked with a null target.
 */
public class ElementInfoSeqEnumMnd extends ElementInfoSeqNonCol {
  
  public Method FromStringMethodInfo;
  public Method ToStringMethodInfo;
  
  
  public ElementInfoSeqEnumMnd(String _elementName, String _elementNs,
                               Method _fInfoGet,
                               Method _fInfoSet,
                               Method _fInfoGetNil,
                               Method _fInfoSetNil,
                               Method _FromStringMethodInfo) {
    super(_elementName, _elementNs, _fInfoGet, _fInfoSet, _fInfoGetNil, _fInfoSetNil);
    FromStringMethodInfo = _FromStringMethodInfo;
  }

  protected boolean elementToXml(XmlSerializationContext context,
                                 XmlObjectBase objSource,
                                 XmlTextWriter writer) throws Exception{
    return elementToXmlEnum(context, objSource, writer);
  }

  protected XmlReturn elementFromXml(XmlSerializationContext context,
                                     XmlObjectBase objDestContainer,
                                     XmlElement sourceElementParent,
                                     XmlElement sourceElement,
                                     String oldTypeDefName,
                                     XmlElementType sourceElementType) throws Exception{
    
    // Under a real element the loop skips unknown siblings only if allowed; otherwise a missing
    // member throws.
    if (sourceElementType == XmlElementType.Element) {
      //As the content in the source document may be in an indefinite order, we have to
      //scan the source element collection while looking for the expected element as
      //any unknown elements not matching this element are ignored
      //<-- Real Element Node (within real Element) -->
      //---------------------------------------------

      //Until we reach the desired element
      while (!this.isThisElement(context, sourceElement)) {
        //if the element is not mandatory in the source document return without error
        if (context.getIgnoreMissingMandatoryElements()) {
          // Position unchanged so later members can still match this element.
          return new XmlReturn(sourceElement, true);
        }

        //if we are ignoring any extra elements we're not expecting
        if (context.getIgnoreUnknownElements() && (sourceElement != null)) {
          //move to the next one
          sourceElement = sourceElement.getNextSiblingElement();
        } else {
          //error - unexpected end of elements or unknown element type
          //unknown element type should cause the abandoning of the search of this object
          throw new LtValidationException("Failed to find a required element [" + this.ElementName + "]");
        }
      }
    }
    //<-- Real Element Node (within Attribute) -->
    else {
      //We don't have to scan as the lack of the right elemnt, will cause return of false


      //Until we reach the desired element -else
      if(!this.isThisElement(context, sourceElement)){
        // No scanning here: a mismatch is reported as absent and the position is not moved.
        return new XmlReturn(sourceElement, false);
      }
    }
    
    
    // Past this point sourceElement is known to match, so it is not null.
    XmlAttribute pNillAttr = sourceElement.getAttributes().getItem("http://www.w3.org/2001/XMLSchema-instance", "nil");
    // xsi:nil of "false" or "0", in any case, counts as not nil and falls through to reading text.
    if ((pNillAttr != null) && !pNillAttr.getValue().equalsIgnoreCase("false") && !pNillAttr.getValue().equalsIgnoreCase("0")) {
      // we have a nillable schema instance check
      if (this._propInfoSetNil == null)
        throw new LtValidationException("Invalid use of 'nil' attibute in non-nillable element [" + this.ElementName + "]");

      // Only "true" or "1" mark nil; other values were not filtered above and are rejected.
      if (pNillAttr.getValue().equalsIgnoreCase("true") || pNillAttr.getValue().equalsIgnoreCase("1")) {
        //Tell our parents that this element *is* nil and ignore any value here
        this._propInfoSetNil.invoke(objDestContainer,true);
      } else {
        // This path is reached for any nil value outside true/1/false/0, e.g. "yes".
        throw new LtValidationException("Unexpected Value [" + pNillAttr.getValue() + "] for 'nil' Attribute found.");
      }
    } else {
      //look for a enum string value
      String dataValue = sourceElement.getElementText();

      //convert the string value to an object
      Object returnObj  = FromStringMethodInfo.invoke(null, dataValue);
      PropInfoSet.invoke(objDestContainer,returnObj);
    }
    // The sibling is consumed both for a nil element and for one with text.
    sourceElement = sourceElement.getNextSiblingElement();

    return new XmlReturn(sourceElement, true);
  }
}
