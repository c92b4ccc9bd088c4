/*
 * Keeps an ordered list of TipoBultosA items that share one element name and namespace, with
 * occurrence bounds fixed at construction. Items enter through the add overloads or through
 * fromXml, and each insertion fires a change notification. toXml checks the item count against the
 * bounds, then writes each item in list order under the collection's namespace.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.exceptions.LtException;

public class TipoBultosACol extends XmlCollectionBase
{
protected String _targetNamespace;

public TipoBultosACol(String elementName, String ns, int nMinOccurs, int nMaxOccurs)
{
    _targetNamespace = ns;

    setElementName(elementName);
    // The bounds are checked by validateCount when the list is written, not when items are added.
    _minOccurs = nMinOccurs;
    _maxOccurs = nMaxOccurs;
}

public TipoBultosA add(TipoBultosA newCls)
throws LtException
{
    return add(_coll.size(), newCls);
}

public TipoBultosA add(int index, TipoBultosA newCls)
throws LtException
{
    // Renames the supplied item to the collection's element name before inserting it, so an item
    // built under any name is written under this one.
    setElementName(newCls.getBase(), this.getElementName());
    _coll.add(index, newCls);
    fireOnCollectionChange();
    return newCls;
}

public TipoBultosA add()
throws LtException
{
    return add(_coll.size());
}

public TipoBultosA add(int index)
throws LtException 
{
// The new item takes the collection's element name, so it serializes consistently with the other
// items.
final TipoBultosA newObject = new TipoBultosA(getElementName());

    _coll.add(index, newObject);
    fireOnCollectionChange();

    return newObject;
}

public TipoBultosA getItem(int index)
{
    return (TipoBultosA)_coll.get(index);
}

public Object clone()
throws CloneNotSupportedException
{
    try
    {
       TipoBultosACol newObject = (TipoBultosACol)super.clone();
    
        // Each item is copied through TipoBultosA.clone, which copies only the values whose flag
        // is set.
        java.util.Iterator itr = _coll.iterator();
        while (itr.hasNext())
           newObject._coll.add(((TipoBultosA)itr.next()).clone());
           
        return newObject;
    }
    catch (CloneNotSupportedException e)
    {
        e.printStackTrace();
        throw new java.lang.InternalError();
    }
}

protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, 
                               com.daltenex.ltxmllib12.XmlSerializationContext context)
throws LtException, java.io.IOException
{
}

protected void toXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut,
                  boolean onlyChildren,
                  String parentTargetNamespace,
                  com.daltenex.ltxmllib12.XmlSerializationContext context,
                  boolean isOptionalChoice)
throws LtException, java.io.IOException
{
   // The count is checked before any item is written.
   validateCount( context);
   java.util.Iterator itr = _coll.iterator();
   while (itr.hasNext())
   {
      final TipoBultosA oObj = (TipoBultosA)itr.next();
      toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
   }
}

protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(
            com.daltenex.ltxmllib12.dom.XmlElement xmlParent,
            com.daltenex.ltxmllib12.dom.XmlElement xmlChild,
                  com.daltenex.ltxmllib12.XmlSerializationContext context,
                  boolean bParseOptionalChoice)
   throws LtException
{
    // Consumes consecutive siblings whose name and namespace match. Example: children TipoBultos,
    // TipoBultos, then another element give two items, and the third element is returned so the
    // caller continues from there. A null return means the siblings ran out.
    while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
    {
        TipoBultosA newObj = new TipoBultosA(getElementName());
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

public String getNamespace()
{
    return _targetNamespace;
}

}
