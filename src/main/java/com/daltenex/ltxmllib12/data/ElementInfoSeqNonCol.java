/*
 * Abstract base for single-valued sequence entries, adding the reflective setter PropInfoSet that
 * subclasses call to store a value read from XML. Its three constructors differ only in how much
 * they pass up to ElementInfoSeq: the getter alone, the getter plus nil accessors, or those plus
 * conversion type, data type, whitespace rule and facets.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;

import java.lang.reflect.Method;

public abstract class ElementInfoSeqNonCol extends ElementInfoSeq {
  public Method PropInfoSet;
  
  public ElementInfoSeqNonCol(String elementName, String elementNs, Method propInfoGet, Method propInfoSet) {
    super(elementName, elementNs, propInfoGet);
    PropInfoSet = propInfoSet;
  }
  
  public ElementInfoSeqNonCol(String elementName, String elementNs, Method propInfoGet, Method propInfoSet, Method propInfoGetNil, Method propInfoSetNil) {
    super(elementName, elementNs, propInfoGet, propInfoGetNil, propInfoSetNil);
    PropInfoSet = propInfoSet;
  }

  public ElementInfoSeqNonCol(String elementName, String elementNs, Method propInfoGet, Method propInfoSet,
      Method propInfoGetNil, Method propInfoSetNil, ConversionType conversionType, String dataType,
      WhitespaceRule wsRule, PrimitiveRestrictions facets) {
    super(elementName, elementNs, propInfoGet, propInfoGetNil, propInfoSetNil, conversionType, dataType, wsRule, facets);
    PropInfoSet = propInfoSet;
  }
  
}
