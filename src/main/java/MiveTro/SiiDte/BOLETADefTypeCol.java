/*
 * Ordered list of BOLETADefType items that share the collection's element name and target
 * namespace. Items enter through the add overloads, which call fireOnCollectionChange after each
 * insert. They can also come from fromXml, which reads consecutive matching sibling elements.
 * toXml checks the occurrence bounds and then writes the items in list order, and clone adds a
 * clone of each item to the copy.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

public class BOLETADefTypeCol extends XmlCollectionBase
{
  protected String _targetNamespace;

  // collection constructor
  public BOLETADefTypeCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
  {
    // minOccurs and maxOccurs are kept for validateCount, which toXml calls before writing any
    // item.
    _targetNamespace = targetNamespace;
    setElementName(elementName);
    _minOccurs = minOccurs;
    _maxOccurs = maxOccurs;
  }
  // collection Add methods

  public BOLETADefType add(BOLETADefType newCls) throws LtException
  {
    // Appending inserts at the current size, e.g. index 2 when the list holds two items.
    return add(_coll.size(), newCls);
  }
  public BOLETADefType add(int index, BOLETADefType newCls) throws LtException
  {
    // The item is renamed to the collection's element name so that every entry carries the same
    // tag.
    setElementName(newCls.getBase(), getElementName());
    _coll.add(index, newCls);
    fireOnCollectionChange();
    return newCls;
  }
  public BOLETADefType add() throws LtException
  {
    return  add(_coll.size());
  }
  public BOLETADefType add(int index) throws LtException
  {
    // A fresh item is built under the collection's element name, so it needs no renaming.
    final BOLETADefType newObject = new BOLETADefType(getElementName());
    _coll.add(index, newObject);
    fireOnCollectionChange();
    return newObject;
  }

  public BOLETADefType getItem(int index)
  {
    return (BOLETADefType)_coll.get(index);
  }

  public Object clone() throws CloneNotSupportedException
  {
    try
    {
      final BOLETADefTypeCol newObject =
        (BOLETADefTypeCol) super.clone();

      final java.util.Iterator itr = _coll.iterator();
      while (itr.hasNext())
      {
        // Each item is cloned separately and added to the copy's list.
        newObject._coll.add(((BOLETADefType)itr.next()).clone());
      }
      return newObject;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new InternalError(); // should never get here, it is an internal error
    }
  }
  /**
   * The collection writes no attributes of its own.
   */
  protected void attributesToXml(
    XmlTextWriter xmlOut
    , com.daltenex.ltxmllib12.XmlSerializationContext context) throws LtException, java.io.IOException
  {
  }

  protected void toXml(
    XmlTextWriter xmlOut
    , boolean bRegisterNamespaces, String namespaceUri
    , com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice) throws LtException, java.io.IOException
  {
    validateCount(context);

    final java.util.Iterator itr = _coll.iterator();
    while (itr.hasNext())
    {
      final BOLETADefType oObj = (BOLETADefType)itr.next();
      // Each item is written with namespace registration off and under the collection's target
      // namespace.
      toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
    }
  }

  protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild
    , XmlSerializationContext context, boolean isOptionalChoice) throws LtException
  {
    // Consumes consecutive sibling elements that match the collection's name and namespace, and
    // returns the first one that does not match, or null. For siblings A, A, B this adds two items
    // and returns B, so the caller carries on from B.
    while (xmlChild != null
        && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
    {
      final BOLETADefType newObj = new BOLETADefType(getElementName());
      fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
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
  // Implementation of XmlNamespace
  public String getNamespace()
  {
    return _targetNamespace;
  }
}
