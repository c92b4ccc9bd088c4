/*
 * Reads and writes an optional, single-valued primitive element. Serialisation goes through
 * elementToXmlPrimOpt with the PropInfoIsValid method, while deserialisation inspects only the
 * current sibling. If that sibling matches, the value is either marked nil or parsed by
 * Conversions.fromString using the stored data type and whitespace rule and stored via
 * PropInfoSet, and then the cursor moves one sibling on. A non-matching element is left for the
 * next entry and the property is not written.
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

public class ElementInfoSeqPrimOpt extends ElementInfoSeqNonCol {

  public Method PropInfoIsValid;

  public ElementInfoSeqPrimOpt(String _elementName,
                               String _elementNs, Method _fInfoGet, Method _fInfoSet,
                               Method _fInfoIsValid,
                               Method _fInfoGetNil,
                               Method _fInfoSetNil,
                               ConversionType _conversionType,
                               String _primitiveDataType,
                               WhitespaceRule _wsRule,
                               PrimitiveRestrictions _facets) {
    super(_elementName, _elementNs, _fInfoGet, _fInfoSet, _fInfoGetNil, _fInfoSetNil, _conversionType, _primitiveDataType, _wsRule, _facets);
    PropInfoIsValid = _fInfoIsValid;
  }

  public ElementInfoSeqPrimOpt(String _elementName,
                               String _elementNs,
                               Method _fInfoGet, Method _fInfoSet, 
                               Method _fInfoIsValid,
                               ConversionType _conversionType,
                               String _primitiveDataType,
                               WhitespaceRule _wsRule,
                               PrimitiveRestrictions _facets) {
    // No nil accessors are passed here, so a document that marks this element xsi:nil="true" is
    // rejected by the check below rather than stored.
    super(_elementName, _elementNs, _fInfoGet, _fInfoSet, null, null, _conversionType, _primitiveDataType, _wsRule, _facets);
    PropInfoIsValid = _fInfoIsValid;
  }

  protected boolean elementToXml(XmlSerializationContext context,
                                 XmlObjectBase objSource,
                                 XmlTextWriter writer) throws Exception{
    // PropInfoIsValid matters only for writing; the reading path below never calls it.
    return elementToXmlPrimOpt(context, objSource, writer, PropInfoIsValid);
  }

  protected XmlReturn elementFromXml(XmlSerializationContext context,
                                     XmlObjectBase objDestContainer,
                                     XmlElement sourceElementParent,
                                     XmlElement sourceElement,
                                     String oldTypeDefName,
                                     XmlElementType sourceElementType) throws Exception {

    //is the target input element this element
    if (this.isThisElement(context, sourceElement)) {
      //<-- Real Element or Attribute -->


      XmlAttribute pNillAttr = sourceElement.getAttributes().getItem("http://www.w3.org/2001/XMLSchema-instance", "nil");
      // Case-insensitive test: nil="False" or "0" is treated as absent and the text is parsed,
      // while any other value is a nil claim.
      if ((pNillAttr != null) && !pNillAttr.getValue().equalsIgnoreCase("false") && !pNillAttr.getValue().equalsIgnoreCase("0")) {
        // we have a nillable schema instance check
        if (this._propInfoSetNil == null)
          throw new LtValidationException("Invalid use of 'nil' attibute in non-nillable element [" + this.ElementName + "]");

        // Only true/1 set the nil flag; the setter receives Boolean true through autoboxing.
        if (pNillAttr.getValue().equalsIgnoreCase("true") || pNillAttr.getValue().equalsIgnoreCase("1")) {
          //Tell our parents that this element *is* nil and ignore any value here
          this._propInfoSetNil.invoke(objDestContainer, true);
        } else {
          // Reached for values like "yes", which are neither false/0 nor true/1.
          throw new LtValidationException("Unexpected Value [" + pNillAttr.getValue() + "] for 'nil' Attribute found.");
        }


      } else {
        // Text is converted with the data type and whitespace rule given to the constructor; any
        // exception the conversion throws propagates to the caller.
        Object objSerialise = Conversions.fromString(this._dataType, sourceElement.getElementText(), this._wsRule);
        PropInfoSet.invoke(objDestContainer, objSerialise);
      }

      //move to the next child of the parent element
      sourceElement = sourceElement.getNextSiblingElement();
    } else {
      // The cursor stays on the non-matching element and the returned flag is still true, so
      // absence is never an error for this entry.
      ; //don't move on
    }

    //return the params
    return new XmlReturn(sourceElement, true);
  }
}
