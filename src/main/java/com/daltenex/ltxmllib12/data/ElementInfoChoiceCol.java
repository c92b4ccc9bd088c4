/*
 * Maps a collection-valued member of a choice group to and from XML. Writing hands off to the
 * inherited collection writer. Reading gets the existing collection from the owning object through
 * the getter and lets the inherited fromXml fill it, starting at the current element. It then
 * reports whether any element was consumed. The caller's element type decides whether a bad item
 * count goes to validateCount or just makes this choice fail to match.
 */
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
 * @exclude 
 */
public class ElementInfoChoiceCol extends ElementInfoChoice
  {
    /**
     * Collection members take only a getter, because items are read into the instance the owner
     * already holds.
     */
    public ElementInfoChoiceCol (String nameP, String nsP, Method getP)
      {
        super(nameP, nsP, getP);
      }

    protected boolean elementToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP)
            throws Exception
      {
        return elementToXmlCol(xmlContextP, dataObjectP, writerP);
      }
    
    protected XmlReturn elementFromXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlElement parentElementP, XmlElement lastElementP, String defaultNSpaceP, XmlElementType attTypeP) 
                                         throws Exception
    {
        // The collection comes from the owning object and is not created here, so fromXml works
        // directly on that instance.
        XmlCollectionBase    pPropObject  = (XmlCollectionBase) PropInfoGet.invoke(dataObjectP, (Object[]) null);
        XmlElement           pNewElement  = fromXml (pPropObject, parentElementP, lastElementP, xmlContextP, false);      
        
        // This is an identity check: if fromXml returns the same element it was given, nothing was
        // consumed.
        if (pNewElement != lastElementP)
              {
                // For an Element parent, the count check is left to validateCount. What it does on
                // failure is decided there.
                if (attTypeP == XmlElementType.Element)
                  {
                    pPropObject.validateCount(xmlContextP);
                  }
                else
                  {
                    // In the lenient branch, a bad count is reported as no match and the original
                    // cursor is kept, so another choice can be tried.
                    if (!pPropObject.isValidCount(xmlContextP))
                          {
                            return new XmlReturn (lastElementP, false);
                          }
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
