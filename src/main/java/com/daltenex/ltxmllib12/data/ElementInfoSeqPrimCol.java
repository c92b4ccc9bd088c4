/*
 * Collection-valued primitive element entry; it only forwards its constructor arguments, so all
 * reading and writing comes from ElementInfoSeqCol.
 */
package com.daltenex.ltxmllib12.data;

import java.lang.reflect.Method;

public class ElementInfoSeqPrimCol extends ElementInfoSeqCol {
  public ElementInfoSeqPrimCol(String _elementName, String _elementNs,
                               Method _fInfoGet) {
    super(_elementName, _elementNs, _fInfoGet);
  }
}
