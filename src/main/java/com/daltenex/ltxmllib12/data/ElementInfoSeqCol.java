package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

/**
 * Sequence member backed by a collection; the collection is obtained from the getter and filled in
 * place.
 */
public class ElementInfoSeqCol extends ElementInfoSeq{
  public ElementInfoSeqCol(String _elementName, String _elementNs, Method _fInfoGet) {
    super(_elementName, _elementNs, _fInfoGet);
  }

  protected boolean elementToXml(XmlSerializationContext context,
                                 XmlObjectBase objSource,
                                 XmlTextWriter writer) throws Exception {

    // Count validation on write is skipped only when invalid collection counts are ignored.
    if (!context.getIgnoreInvalidCollectionCounts()) {
      //get the collection
      XmlCollectionBase coll = (XmlCollectionBase) PropInfoGet.invoke(objSource, (Object[]) null);
      //check the range of the collection
      coll.validateCount(context);
    }

    //now serialize any elements
    return elementToXmlCol(context, objSource, writer);
  }

  protected XmlReturn elementFromXml(XmlSerializationContext context,
                                     XmlObjectBase objDestContainer,
                                     XmlElement sourceElementParent,
                                     XmlElement sourceElement,
                                     String oldTypeDefName,
                                     XmlElementType sourceElementType) throws Exception{
    
    XmlCollectionBase coll = (XmlCollectionBase) PropInfoGet.invoke(objDestContainer, (Object[]) null);
    // The collection reads as many matching siblings as it can and returns the first node it did
    // not consume.
    XmlElement nodeAfterComplexCol = fromXml(coll, sourceElementParent, sourceElement, context, false);

    //there may be an argument that a element expected min=1/max=3 and found 2,3 - it could be optional/invalid
    // but even if so - it is an invalid instance doc - so we dont make optional (element) of those with combinations
    //of being treated as 1..*
    //We only flag optional if a PseudoElement, or elements within explicit min=1/max=1 is an optinal, or invalid count

    if (sourceElementType == XmlElementType.Element) {
      // Under a real element a bad count is left to validateCount, so the result is always flagged
      // true.
      coll.validateCount(context);
      return new XmlReturn(nodeAfterComplexCol, true);
    }else  //<-- PseudoAttribute = Attribute -->
    {
      //has a valid number of children, or allows invalids to try and read them
      boolean bOptional = coll.isValidCount(  context);
      // Under an attribute-style parent a bad count is reported as false instead of raising.
      return new XmlReturn(nodeAfterComplexCol, bOptional);
    }
  }
}
