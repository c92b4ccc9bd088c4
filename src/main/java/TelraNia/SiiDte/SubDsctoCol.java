package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

/**
 * Typed list of SubDscto elements that all share one element name and the namespace passed to the
 * constructor; the size limits are checked only when writing.
 */
public class SubDsctoCol extends XmlCollectionBase
{

   /** target namespace for the elements that this collection contains */
   protected String _targetNamespace;





   /**
    * constructor, sets the target namespace
    */
   /** 
    * Constructor 
    * @param elementName element name for the elements that this collection contains 
    * @param targetNamespace target namespace for the elements that this collection contains 
    * @param minOccurs minimum occurrences of element 
    * @param maxOccurs maximum occurrences  
    */ 
  public SubDsctoCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
   {
	 _targetNamespace = targetNamespace;
	 setElementName(elementName);
	 // The bounds are not checked here or in add; validateCount checks them only when the
	 // collection is written out.
	 _minOccurs = minOccurs;
	 _maxOccurs = maxOccurs;
   }

   /**
	* add a SubDscto to the end of this collection, by object
    * @param newCls object added to the collection
    * @return element object
    */
   public SubDscto add(SubDscto newCls) throws LtException
   {
      // Appending passes the current size as the index, so the insert lands after the last item.
      return add(_coll.size(), newCls);
   }

   /**
    * add an object in the collection, by object and zero based position in array
    * @param newCls object added to collection, whose positio we know
    * @param index int zero based position of which we insert this new object
    * @return element object
    */
   public SubDscto add(int index, SubDscto newCls) throws LtException
   {
      // The item is renamed to this collection's element name so that it is written under that
      // name, whatever name it was created with.
      setElementName(newCls.getBase(), this.getElementName());
      // The index must lie in the range zero to size, or the list throws
      // IndexOutOfBoundsException.
      _coll.add(index, newCls);
      fireOnCollectionChange();
      return newCls;
   }

   /**
    * add a new object to the end of the collection
    * @return element object
    */
   public SubDscto add() throws LtException
   {
      return add(_coll.size());
   }

   /**
    * add a new object to the collection at the given position
    * @param index int zero based position of which we insert this new object
    * @return element object
    */
   public SubDscto add(int index) throws LtException
   {
      // A new item takes this collection's element name, so no rename is needed before inserting
      // it.
      SubDscto newObject = new SubDscto(getElementName());
      _coll.add(index, newObject);
      fireOnCollectionChange();
      return newObject;
   }

   /**
    * return the item at index i
    * @param index int zero based position of the item
    * @return element found at the specified index
    */
   public SubDscto getItem(int index)
   {
      return (SubDscto)_coll.get(index);
   }
  
   public Object clone() throws java.lang.CloneNotSupportedException
   {
      try
      {
         // The cloned items are added to newObject._coll after the superclass clone. That list
         // must start empty, or the items would appear twice.
         SubDsctoCol newObject = (SubDsctoCol)super.clone();
         java.util.Iterator itr = _coll.iterator();
         while(itr.hasNext())
            newObject._coll.add(((SubDscto)itr.next()).clone());
         return newObject;
      }
      catch(CloneNotSupportedException e)
      {
         e.printStackTrace();
         // This class supports cloning, so this branch is not expected to run; it is turned into
         // an InternalError.
         throw new InternalError();
      }
   }

   protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context)  throws LtException, java.io.IOException
   {

   }

   protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces,
      String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, java.io.IOException
   {
      // This throws before anything is written if the item count is outside minOccurs to
      // maxOccurs.
      validateCount(context);
      java.util.Iterator itr = _coll.iterator();
      while(itr.hasNext())
      {
         SubDscto oObj = (SubDscto)itr.next();
         // Each item is written with this collection's namespace instead of the namespaceUri
         // argument; namespaces are not registered again for each item.
         toXml(oObj.getBase(), xmlOut, false, this.getTargetNamespace(), context, isOptionalChoice);
      }
   }

   protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild,
                                      XmlSerializationContext context, boolean isOptionalChoice) throws LtException
   {

      // This occurs when we have maxOccurs > 1
      // keep loading 'children' using ourselves as the 'parent', until 
      // we reach some child that is not part of our collection
      while(xmlChild != null && CompareElement(context, xmlChild, this.getElementName(), _targetNamespace))
      {
         // create a new child object
         SubDscto newObj =
                               new SubDscto(getElementName());
         // The item is read from the matched element's own children, starting at its first child
         // element.
         fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
         _coll.add(newObj);
         fireOnCollectionChange();
         
         // move to the next (sibling) element. The parent will be unchanged 'xmlParent'
         xmlChild = xmlChild.getNextSiblingElement();
      }
      // The first sibling that does not belong to this collection is returned to the caller, which
      // continues parsing from there. The value is null if the siblings ran out.
      return xmlChild;
   }

   /**
    * get the target namespace of the elements that this collection contains
    * @return string representing the target namespace
    */
   public String getTargetNamespace()
   {
      // return the child namespace which will represent the array for this collection      
      return _targetNamespace;
   }

   /**
    * get the target namespace of the elements that this collection contains
    * @return string representing the target namespace
    */
   public String getNamespace()
   {
      // return the child namespace which will represent the array for this collection      
      return _targetNamespace;
   }


}
