/*
 * Keeps an ordered list of ReferenciaB items that share one element name and namespace, and reads
 * and writes them as consecutive sibling elements. Every add path gives the item the collection's
 * element name and then calls fireOnCollectionChange.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class ReferenciaBCol extends XmlCollectionBase
{
 protected String _targetNamespace;
 
 /**
  * minOccurs and maxOccurs are stored in the base-class fields for the count check done before
  * writing.
  */
 public ReferenciaBCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
 {
   _targetNamespace = targetNamespace;
   setElementName(elementName);
   _minOccurs = minOccurs;
   _maxOccurs = maxOccurs; 
 }
 
 public ReferenciaB add(ReferenciaB newCls) throws LtException
 {
   return add(_coll.size(), newCls);
 }
 
 /**
  * A supplied item is renamed to the collection's element name before insertion, so it matches the
  * siblings it is written with.
  */
 public ReferenciaB add(int index, ReferenciaB newCls) throws LtException
 {
   setElementName(newCls.getBase(), getElementName());
   _coll.add(index, newCls);
   fireOnCollectionChange();
   return newCls;
 }
 
 public ReferenciaB add() throws LtException
 {
   return add(_coll.size());
 }
 
 /**
  * The item is created with the collection's name through the constructor, so no rename step is
  * needed.
  */
 public ReferenciaB add(int index) throws LtException
 {
   ReferenciaB newObject = new ReferenciaB(getElementName());
   _coll.add(index, newObject);
   fireOnCollectionChange();
   return newObject;
 }
 
 
 
 public ReferenciaB getItem(int index)
 {
   return (ReferenciaB)_coll.get(index);
 }
 
 
 /**
  * Each item is cloned through ReferenciaB.clone and appended to the new collection's list.
  */
 public Object clone() throws CloneNotSupportedException
 {
    try
    {
   ReferenciaBCol newObject =
      (ReferenciaBCol)super.clone();
      
      for (Iterator itr = _coll.iterator(); itr.hasNext();)
      { 
         ReferenciaB oObj = (ReferenciaB)itr.next();
         newObject._coll.add(oObj.clone());
      }
      
      return newObject;
   }
   catch(CloneNotSupportedException  ie)
   {
      ie.printStackTrace();
      throw new InternalError();
   }
 }
 
 
//------------------------------------------------------
// XML Serialization
//------------------------------------------------------
  
 protected void attributesToXml(
    XmlTextWriter xmlOut, XmlSerializationContext context)
    throws LtException, IOException
 {
   // has no attributes
 }  
 
 protected void toXml(XmlTextWriter xmlOut, 
     boolean bRegisterNamespaces,
   String namespaceUri,
    XmlSerializationContext context, 
    boolean isOptionalChoice)
      throws LtException, IOException
 {
 // The count is validated before any item is written.
 validateCount(context);
 
 
 for (Iterator itr = _coll.iterator(); itr.hasNext();)
 {
   ReferenciaB oObj = (ReferenciaB)itr.next();
    // Items are written in list order with the collection's namespace, and false is passed for
    // namespace registration.
    toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice); 
 }
 }  
 
 protected XmlElement 
     fromXml(XmlElement xmlParent,
     XmlElement xmlChild,
     XmlSerializationContext context, boolean isOptionalChoice)
      throws LtException 
 { 
    // Consumes the run of consecutive siblings that match the name and namespace. For siblings
    // Referencia, Referencia, Other it adds two items and returns Other, or returns null when the
    // run reaches the end, so the caller continues from the right element.
    while(xmlChild != null &&
       CompareElement(context, xmlChild, getElementName(), _targetNamespace))
    {
       ReferenciaB newObj = new ReferenciaB(getElementName());
       // Each new item is filled from the first child element of its element.
       fromXml(newObj.getBase(), xmlChild, 
      xmlChild.getFirstChildElement(), context);
       _coll.add(newObj);
       fireOnCollectionChange();
       xmlChild = xmlChild.getNextSiblingElement();
    }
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
 
}// end of class
