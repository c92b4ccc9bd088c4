/*
 * Collection-valued enum element entry that adds no behaviour, inheriting ElementInfoSeqCol's
 * count checks and collection reading unchanged.
 */
package com.daltenex.ltxmllib12.data;

import java.lang.reflect.Method;

public class ElementInfoSeqEnumCol extends ElementInfoSeqCol {
  
  public ElementInfoSeqEnumCol(String _elementName, String _elementNs,
                               Method _fInfoGet) {
    super(_elementName, _elementNs, _fInfoGet);
  }
}
