/*
 * Handles an all-group entry backed by a collection that the getter returns. Writing first checks
 * the item count through validateCount, unless the context ignores invalid counts, then delegates
 * to elementToXmlCol. Reading fills that same collection via fromXml from the current node and
 * never reports found. The decision is left to validate, which re-runs the count check.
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

public class ElementInfoAllCol extends ElementInfoAllNonCol
{
    // Setter for the collection property
    public Method PropInfoSet;
	
    public ElementInfoAllCol(String respectiveName, String respectiveNamespace, Method propInfoGet,  Method propInfoSet)
    {
    	super(respectiveName, respectiveNamespace, propInfoGet,  propInfoSet);
        // Also kept in this class's own field; the reading and writing paths here use only the
        // getter.
        PropInfoSet = propInfoSet;
    }
    
    protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        // Only validate collection if context.getIgnoreInvalidCollectionCounts() == false
        if (context.getIgnoreInvalidCollectionCounts() == false)
        {
	        XmlCollectionBase col = (XmlCollectionBase)this.PropInfoGet.invoke(xObject, null);
	        // If validateCount throws, the exception ends the write before elementToXmlCol runs.
	        col.validateCount(context);
        }

        return elementToXmlCol(context, xObject, xtw);		
    }

    protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase xBase, XmlElement theParentNode, XmlElement currentNode, String childNamespace, XmlElementType childElementType) throws Exception
    {
        XmlCollectionBase col = (XmlCollectionBase)this.PropInfoGet.invoke(xBase, null);
        XmlElement tempNodePointer = this.fromXml(col, theParentNode, currentNode, context, false);
        XmlReturn xr = new XmlReturn(tempNodePointer, false); //Not reported as found; the collection is checked in validate
        return xr;
    }

    protected boolean validate(XmlSerializationContext context, XmlObjectBase xBase, boolean found, boolean mandatory) throws Exception
    {
        XmlCollectionBase col = (XmlCollectionBase)PropInfoGet.invoke(xBase, null);
        // With the ignore flag set, the count is not checked and true is returned.
        if (context.getIgnoreInvalidCollectionCounts() == false)
        {
           try
           {
              col.validateCount(context);
           }
           catch(Exception e)
           {
               // A mandatory entry rethrows the count error. An optional one reports false
               // instead, so a bad count in an optional collection just yields false.
               if(mandatory)
               {
                   throw e;
               }
               else
               {
                   return false;
               }
           }
        }
        
        return true;
    }
}
