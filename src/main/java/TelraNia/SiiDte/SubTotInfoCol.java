/*
 * Keeps an ordered list of SubTotInfo items that share one element name and namespace, and moves
 * them to and from XML. Items come in through the add overloads or through fromXml, which reads
 * matching sibling elements in a run. Each insertion calls fireOnCollectionChange. toXml calls
 * validateCount and then writes the items in list order. The element name, namespace and
 * occurrence bounds are fixed when the collection is constructed.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubTotInfoCol extends XmlCollectionBase  
{  
   protected String _targetNamespace;

   public SubTotInfoCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
   {
      _targetNamespace = targetNamespace;
      setElementName(elementName); 
      _minOccurs = minOccurs;
      _maxOccurs = maxOccurs;
   }   

   public SubTotInfo add(SubTotInfo newCls) throws LtException
   {
      // The current size is used as the index, so the item lands after all existing ones; in an
      // empty collection it goes to index 0.
      return add(_coll.size(), newCls);
   }     
    
   public SubTotInfo add(int index, SubTotInfo newCls) throws LtException
   {
	   // The supplied item is given this collection's element name before it is inserted, so it is
	   // written under that name whatever name it was built with.
	   setElementName(newCls.getBase(), getElementName());

       _coll.add(index, newCls);

       fireOnCollectionChange();

       return newCls;
   }  
   
   public SubTotInfo add() throws LtException
   {
      return add(_coll.size());
   }

   public SubTotInfo add(int index)throws LtException
   {
      SubTotInfo newObject;

      // The new item is built with the collection's element name, so no renaming step is needed
      // here.
      newObject = new SubTotInfo(getElementName());

      _coll.add(index, newObject);

      fireOnCollectionChange();

      return newObject;
   }

   public SubTotInfo getItem(int index)
   {
      return (SubTotInfo)_coll.get(index);
   }
   
   public Object clone() throws CloneNotSupportedException
    {
       try
       {
          SubTotInfoCol newObject = (SubTotInfoCol) super.clone();
    
          Iterator itr = _coll.iterator();
          
          while (itr.hasNext())
          {
             // Each item is cloned through SubTotInfo.clone and appended to the new collection's
             // list.
             newObject._coll.add(((SubTotInfo) itr.next()).clone());
          }
    
          return newObject;
       }
    
       catch(CloneNotSupportedException e)
       {
           e.printStackTrace();
    
           throw new java.lang.InternalError();
       }
    }    

   protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
   {

   }  

   protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
   {
      validateCount(context);

      Iterator itr = _coll.iterator();
      
      while(itr.hasNext())
      {
         SubTotInfo oObj = (SubTotInfo) itr.next();
         // Items are written with namespace registration off and under this collection's
         // namespace; the namespaceUri argument is not used.
         toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);        
      }
   }  

   protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
   {
      //loop while starting elements match the element name of this collection 
      while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
      {
         //Load this element
         //Add it to the collection

         SubTotInfo newObj = new SubTotInfo(getElementName());
         // The element's first child is passed as the starting point, so the new item is filled
         // from the element's own contents.
         fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);

         _coll.add(newObj);

         fireOnCollectionChange();

         xmlChild = xmlChild.getNextSiblingElement();
      }

      // Returns the first sibling that does not match, or null, so the caller resumes parsing
      // there. For example, with siblings matching, matching, other, two items are appended and
      // other is returned. If nothing matches, the collection is unchanged.
      return xmlChild;
   }

   public String getTargetNamespace()
   {
     return _targetNamespace;
   }  

   public String getNamespace()
   {
      return _targetNamespace;
   }    
}
