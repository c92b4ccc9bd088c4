/*
 * Reads untyped, any-element collections in a choice group. If the member name is "AnyElement",
 * elements of any name go to the inherited fromXml. Otherwise the collection is cast to ElementCol
 * and read with the member's fixed name, using the namespace of the current element. After
 * reading, the same rule as the typed collection applies: the result and the count check decide
 * between a match and no change.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ElementCol;
import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

/**
 * @exclude 
 */
public class ElementInfoChoiceUntpdCol extends ElementInfoChoiceCol
  {
    public ElementInfoChoiceUntpdCol (String nameP, String nsP, Method getP)
      {
        super(nameP, nsP, getP);
      }
    protected XmlReturn elementFromXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlElement parentElementP, XmlElement lastElementP, String defaultNSpaceP, XmlElementType attTypeP) throws Exception
      {
        // The existing collection is fetched from the owner and filled in place.
        XmlCollectionBase    pPropObject = (XmlCollectionBase) PropInfoGet.invoke(dataObjectP, (Object[]) null);
        XmlElement           pNewElement;
    
        // "AnyElement" accepts elements of any name; otherwise the element name is fixed
        if (ElementName.equals ("AnyElement"))
          {
            // With the wildcard name, the collection's own fromXml decides how many elements it
            // takes.
            pNewElement  = fromXml (pPropObject, parentElementP, lastElementP, xmlContextP, false);      
          }
        else
          {
            // With no element left there is nothing to read. Keeping the cursor null leads to the
            // no-change return below.
            if (lastElementP == null)
              {
                pNewElement  = lastElementP;
              }
            else
              {
                // The cast expects the getter to return an ElementCol. The namespace comes from
                // the element being read, so only the local name is fixed.
                pNewElement  = ((ElementCol)pPropObject).fromXmlLockElementName (ElementName, lastElementP.getNamespaceURI(), parentElementP, lastElementP, xmlContextP);
              }
          }
        
        // Identity comparison: a different element means at least one item was consumed.
        if (pNewElement != lastElementP)
          {
            // For an Element parent the count is passed to validateCount; otherwise an invalid
            // count becomes no match.
            if (attTypeP == XmlElementType.Element)
              {
                pPropObject.validateCount (xmlContextP);
              }
            else if (!pPropObject.isValidCount (xmlContextP))
              {
               return new XmlReturn (lastElementP, false);
              }

            // new element
            return new XmlReturn (pNewElement, true);
          }
        else
          {
            // no change
            return new XmlReturn (lastElementP, false);
          }      
     }  
  }
