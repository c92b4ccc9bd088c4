/*
 * Collection of class-typed elements in a sequence. Reading and writing come from
 * ElementInfoSeqCol. The one addition: when the element-type setting is PseudoElement, the
 * collection's attributes are written onto the parent element.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;

import java.lang.reflect.Method;

/**
 * @exclude 
 */
public class ElementInfoSeqClsCol extends ElementInfoSeqCol
  {
    /**
     * Only compared against PseudoElement to decide whether attributes go onto the parent.
     */
    public XmlElementType AttributeClassElementType;

    public ElementInfoSeqClsCol (String nameP, String nsP, Method getP, XmlElementType attrClassTypeP)
      {
        super(nameP, nsP, getP);
        AttributeClassElementType = attrClassTypeP;
      }


    // Writes the attributes of a pseudo element's collection onto the parent
    protected void pseudoChildAttributeToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP) throws Exception
      {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
          {
            // The collection comes from the getter with no null check, so the owner must always
            // hold an instance.
            attributesToXml ((XmlCollectionBase) PropInfoGet.invoke(dataObjectP, (Object[]) null), writerP, xmlContextP);
          }        
      }
  }
