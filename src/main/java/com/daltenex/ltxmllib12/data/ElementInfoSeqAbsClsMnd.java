/*
 * Binds a mandatory member in a sequence whose concrete class is chosen at read time. A static
 * factory looks at the current element and returns the object to fill, or null if none fits. The
 * object's content is parsed from the element's first child, then stored through the setter, and
 * the cursor moves on one sibling. With an Element parent, a missing or unrecognised element
 * throws LtValidationException; otherwise the member reports no match. When the element type is
 * PseudoElement, the stored object's attributes are written onto the parent.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

/**
 * @exclude 
 */
public class ElementInfoSeqAbsClsMnd extends ElementInfoSeqNonCol
  {
    /**
     * A static factory taking the current element and returning the concrete object, or null when
     * the element fits no known class.
     */
    public Method CreateObjectMethodInfo;
    /**
     * Only compared against PseudoElement when writing attributes to the parent.
     */
    public XmlElementType AttributeClassElementType;

    public ElementInfoSeqAbsClsMnd (String nameP, String nsP, Method getP, Method setP, XmlElementType attrClassTypeP, Method createObjectP)
      {
        super(nameP, nsP, getP, setP);
        AttributeClassElementType = attrClassTypeP;
        CreateObjectMethodInfo = createObjectP;
      }
   
    protected boolean elementToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP) throws Exception
      {
        return elementToXmlCls (xmlContextP, dataObjectP, writerP, false);
      }    

    protected XmlReturn elementFromXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlElement parentElementP, XmlElement lastElementP, String defaultNSpaceP, XmlElementType attTypeP) throws Exception
      {
        // Strict branch: inside a real element this member must be present.
        if (attTypeP == XmlElementType.Element)
          {
            // A missing or different element is an error here, not a skip.
            if (!isThisElement (xmlContextP, lastElementP))
              {
                throw new LtValidationException ("Failed to find a suitable substitution element for [<%=oAttrib.Name%>]");
              }
            else
              {
                // The null target makes it a static call. The element is passed so the factory can
                // pick the subclass.
                XmlObjectBase oClassObject = (XmlObjectBase)CreateObjectMethodInfo.invoke(null, lastElementP);
                // A matching name whose content fits no known class is also rejected in the strict
                // branch.
                if (oClassObject == null)
                  {
                    throw new LtValidationException ("Failed to find an suitable substitution element for [<%=oAttrib.Name%>]");
                  }
                else
                  {
                    // The new element becomes the parent, and reading starts at its first child
                    // element.
                    fromXml (oClassObject, lastElementP, lastElementP.getFirstChildElement(), xmlContextP, false);              
                    // The setter runs only if parsing returned without throwing, so a failed parse
                    // never stores a half-filled object.
                    PropInfoSet.invoke(dataObjectP, oClassObject);
        
                    // Exactly one sibling element is consumed.
                    XmlElement newLastElement = lastElementP.getNextSiblingElement();
            
                    return new XmlReturn (newLastElement, true);
                  }              
              }              
          }
        else
          {
            // Lenient branch: failures are reported to the caller as no match.
            if (isThisElement (xmlContextP, lastElementP))
              {
                XmlObjectBase oClassObject = (XmlObjectBase)CreateObjectMethodInfo.invoke(null, lastElementP);
                if (oClassObject == null)
                  {
                    // The factory found no fitting class, so the cursor stays and false is
                    // returned instead of an error.
                    return new XmlReturn (lastElementP, false);
                  }
                else
                  {
                    // Same as the strict branch: parse the content, then store it, then advance.
                    fromXml (oClassObject, lastElementP, lastElementP.getFirstChildElement(), xmlContextP, false);              
                    PropInfoSet.invoke(dataObjectP, oClassObject);

                    XmlElement newLastElement = lastElementP.getNextSiblingElement();

                    return new XmlReturn (newLastElement, true);
                  }
              }
            else
              {
                // The element belongs to another member; leave the cursor for it.
                return new XmlReturn (lastElementP, false);
              }
          }
 
      }
    
    // Writes the attributes of a pseudo element's object onto the parent
    protected void pseudoChildAttributeToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP) throws Exception
    {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
          {
            // The getter may return null here, since the member may not have been filled yet.
            XmlObjectBase oData2 = (XmlObjectBase) PropInfoGet.invoke(dataObjectP, (Object[]) null );
        
            // An unset member adds no attributes.
            if (oData2 != null)
              {
                attributesToXml (oData2, writerP, xmlContextP);
              }
          }        
    }
  }
