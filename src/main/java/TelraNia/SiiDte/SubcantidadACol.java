/*
 * Keeps an ordered list of SubcantidadA items that share one element name and namespace, and reads
 * and writes them as consecutive XML elements. The add overloads insert a supplied or a new item
 * at an index, the end by default, and each call fires fireOnCollectionChange. fromXml appends one
 * item for each matching sibling in the run. toXml calls validateCount and then writes the items
 * in order. The name, namespace and occurrence bounds come only from the constructor.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubcantidadACol extends XmlCollectionBase  
{  
   protected String _targetNamespace;

   public SubcantidadACol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
   {
      _targetNamespace = targetNamespace;
      setElementName(elementName); 
      _minOccurs = minOccurs;
      _maxOccurs = maxOccurs;
   }   

   public SubcantidadA add(SubcantidadA newCls) throws LtException
   {
      // Passing the current size as the index appends the item after all existing ones.
      return add(_coll.size(), newCls);
   }     
    
   public SubcantidadA add(int index, SubcantidadA newCls) throws LtException
   {
	   // The supplied item takes this collection's element name before insertion, so it is written
	   // under that name.
	   setElementName(newCls.getBase(), getElementName());

       _coll.add(index, newCls);

       fireOnCollectionChange();

       return newCls;
   }  
   
   public SubcantidadA add() throws LtException
   {
      return add(_coll.size());
   }

   public SubcantidadA add(int index)throws LtException
   {
      SubcantidadA newObject;

      // The new item is built with the collection's element name, so it needs no renaming.
      newObject = new SubcantidadA(getElementName());

      _coll.add(index, newObject);

      fireOnCollectionChange();

      return newObject;
   }

   public SubcantidadA getItem(int index)
   {
      return (SubcantidadA)_coll.get(index);
   }
   
   public Object clone() throws CloneNotSupportedException
    {
       try
       {
          SubcantidadACol newObject = (SubcantidadACol) super.clone();
    
          Iterator itr = _coll.iterator();
          
          while (itr.hasNext())
          {
             // Each item is cloned through SubcantidadA.clone and appended to the new collection's
             // list.
             newObject._coll.add(((SubcantidadA) itr.next()).clone());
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
      // The count is checked before any item is written.
      validateCount(context);

      Iterator itr = _coll.iterator();
      
      while(itr.hasNext())
      {
         SubcantidadA oObj = (SubcantidadA) itr.next();
         // Items are written with namespace registration off and under the collection's namespace;
         // the namespaceUri parameter is ignored.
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

         SubcantidadA newObj = new SubcantidadA(getElementName());
         // Each matching element is loaded from its own first child into a new item built with the
         // collection's element name.
         fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);

         _coll.add(newObj);

         fireOnCollectionChange();

         xmlChild = xmlChild.getNextSiblingElement();
      }

      // Returns the first non-matching sibling, or null, for the caller to go on with. Existing
      // items are kept and new ones are appended after them.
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
