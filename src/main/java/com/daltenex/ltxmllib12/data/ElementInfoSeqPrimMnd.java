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
 * Mandatory primitive member; text is converted by Conversions.fromString using the stored data
 * type and whitespace rule.
 */
public class ElementInfoSeqPrimMnd extends ElementInfoSeqNonCol {

  
  /**
   * With no nil accessors, any xsi:nil other than false/0 raises a validation error.
   */
  public ElementInfoSeqPrimMnd(String elementName, String elementNs, Method propInfoGet, Method propInfoSet,
      ConversionType conversionType, String dataType, WhitespaceRule wsRule, PrimitiveRestrictions facets) {
    super(elementName, elementNs, propInfoGet, propInfoSet, null, null, conversionType, dataType, wsRule, facets);
  }

  public ElementInfoSeqPrimMnd(String elementName, String elementNs, Method propInfoGet, Method propInfoSet,
      Method propInfoGetNil, Method propInfoSetNil, ConversionType conversionType, String dataType, WhitespaceRule wsRule,
      PrimitiveRestrictions facets) {
    super(elementName, elementNs, propInfoGet, propInfoSet, propInfoGetNil, propInfoSetNil, conversionType, dataType,
        wsRule, facets);
    
  }

  @Override
  protected boolean elementToXml (XmlSerializationContext context,
                                  XmlObjectBase source,
                                  XmlTextWriter writer) throws Exception{
    return elementToXmlPrim(context, source, writer);
  }

  @Override
  protected XmlReturn elementFromXml (
      XmlSerializationContext context,
      XmlObjectBase objDestContainer,
      XmlElement sourceElementParent,
      XmlElement sourceElement,
      String oldTypeDefName,
      XmlElementType sourceElementType) throws Exception{
    // Unlike the enum form, missing mandatory elements are never ignored here; a missing match
    // always throws.
    if (sourceElementType == XmlElementType.Element) {
      //As the content in the source document may be in an indefinite order, we have to
      //scan the source element collection while looking for the expected element as
      //any unknown elements not matching this element are ignored
      //<-- Real Element Node (within real Element) -->
      //---------------------------------------------

      //Until we reach the desired element
      while (!this.isThisElement(context, sourceElement)) {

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
      //Until we reach the desired element
      while (!this.isThisElement(context, sourceElement)) {

        // Under an attribute-style parent unknown siblings may still be skipped before giving up.
        if (context.getIgnoreUnknownElements() && (sourceElement != null)) {
          sourceElement = sourceElement.getNextSiblingElement();
        } else {
          // The returned node is where scanning stopped, which may differ from the node passed in.
          return new XmlReturn(sourceElement, false);
        }
      }
    }

    // The loops above leave sourceElement on a matching, non-null element.
    XmlAttribute pNillAttr = sourceElement.getAttributes().getItem("http://www.w3.org/2001/XMLSchema-instance", "nil");
    // "false" and "0", in any case, are read as a normal value.
    if ((pNillAttr != null) && !pNillAttr.getValue().equalsIgnoreCase("false") && !pNillAttr.getValue().equalsIgnoreCase("0")) {
      // we have a nillable schema instance check
      if (this._propInfoSetNil == null)
        throw new LtValidationException("Invalid use of 'nil' attibute in non-nillable element [" + this.ElementName + "]");

      // Only "true" or "1" set nil; the property value itself is not touched.
      if (pNillAttr.getValue().equalsIgnoreCase("true") || pNillAttr.getValue().equalsIgnoreCase("1")) {
        //Tell our parents that this element *is* nil and ignore any value here
        this._propInfoSetNil.invoke(objDestContainer, true);
      } else {
        // Any other nil value, such as an empty one, is rejected.
        throw new LtValidationException("Unexpected Value [" + pNillAttr.getValue() + "] for 'nil' Attribute found.");
      }
    } else {
      // Conversion failures from fromString propagate to the caller unchanged.
      Object objSerialise = Conversions.fromString(this._dataType, sourceElement.getElementText(), this._wsRule);
      this.PropInfoSet.invoke(objDestContainer,objSerialise);  
    }

    //move to the next child of the parent element
    sourceElement = sourceElement.getNextSiblingElement();
    return new XmlReturn(sourceElement, true);

  }
  
}
