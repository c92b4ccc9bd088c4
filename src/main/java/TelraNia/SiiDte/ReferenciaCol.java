/*
 * Holds an ordered list of Referencia items that share one element name and target namespace, and
 * moves them to and from XML. Items enter through the add overloads or through fromXml, which
 * reads consecutive matching sibling elements; toXml writes them back in list order. Each
 * insertion fires the collection-change notification. minOccurs and maxOccurs are stored in
 * inherited fields.
 */
package TelraNia.SiiDte;

public class ReferenciaCol extends com.daltenex.ltxmllib12.XmlCollectionBase
{
  protected java.lang.String _targetNamespace;

  public ReferenciaCol(java.lang.String elementName, java.lang.String targetNamespace, int minOccurs, int maxOccurs)
  {
    // The namespace set here is used both to match elements in fromXml and to write each item in
    // toXml.
    _targetNamespace = targetNamespace;
    setElementName(elementName);
    _minOccurs = minOccurs;
    _maxOccurs = maxOccurs;
  }

  public Referencia add(Referencia newCls) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Passing the current size as the index appends the item at the end.
    return add(_coll.size(), newCls);
  }

  public Referencia add(int index, Referencia newCls) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Renames the supplied item to this collection's element name, so it is written under the same
    // tag as items created by add().
    setElementName(newCls.getBase(), getElementName());
    _coll.add(index, newCls);
    fireOnCollectionChange();
    return newCls;
  }

  public Referencia add() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return add(_coll.size());
  }

  public Referencia add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // The new item takes the collection's element name at construction, so no renaming is needed
    // here.
    Referencia newObject = new Referencia(getElementName());
    _coll.add(index, newObject);
    fireOnCollectionChange();
    return newObject;
  }

  public Referencia getItem(int index)
  {
    return (Referencia) _coll.get(index);
  }

  public java.lang.Object clone() throws CloneNotSupportedException
  {
    try
    {
      ReferenciaCol newObject = (ReferenciaCol)super.clone();
      java.util.Iterator itr = _coll.iterator();
      while (itr.hasNext())
      {
        // Each Referencia is cloned on its own and appended to the copy's list.
        newObject._coll.add(((Referencia) itr.next()).clone());
      }
      return newObject;
    }
    catch(CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut,
    com.daltenex.ltxmllib12.XmlSerializationContext context) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException
  {
  }

  protected void toXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, boolean bRegisterNamespaces, java.lang.String namespaceUri,
    com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException
  {
    // The item count is checked before anything is written for this collection.
    validateCount(context);
    java.util.Iterator itr = _coll.iterator();
    while(itr.hasNext())
    {
      TelraNia.SiiDte.Referencia oObj = (TelraNia.SiiDte.Referencia)itr.next();
      toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
    }
  }

  protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(com.daltenex.ltxmllib12.dom.XmlElement xmlParent, com.daltenex.ltxmllib12.dom.XmlElement xmlChild,
    com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice)throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Consumes siblings only while they match the element name and namespace. The first sibling
    // that does not match, or null at the end, is returned so the caller can carry on from there.
    // With no match, xmlChild comes back unchanged and nothing is added.
    while (
      xmlChild != null &&
      CompareElement(context, xmlChild, getElementName(), _targetNamespace))
    {
      TelraNia.SiiDte.Referencia newObj = new TelraNia.SiiDte.Referencia(getElementName());
      fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
      _coll.add(newObj);
      fireOnCollectionChange();
      xmlChild = xmlChild.getNextSiblingElement();
    }
    return xmlChild;
  }

  //******************************************************
  //* XmlCollection methods
  //******************************************************
  public java.lang.String getTargetNamespace()
  {
    return _targetNamespace;
  }

  public java.lang.String getNamespace()
  {
    return _targetNamespace;
  }
}
