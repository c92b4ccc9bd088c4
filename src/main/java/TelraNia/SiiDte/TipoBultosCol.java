/*
 * Keeps an ordered list of TipoBultos items that share one element name and namespace, with
 * occurrence bounds fixed at construction. It is filled through the add overloads or through
 * fromXml, and each insertion fires a change notification. On output, toXml checks the count
 * against the bounds, then writes each item in list order under the collection's namespace.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.exceptions.LtException;

public class TipoBultosCol extends XmlCollectionBase
{
protected String _targetNamespace;

public TipoBultosCol(String elementName, String ns, int nMinOccurs, int nMaxOccurs)
{
    _targetNamespace = ns;

    setElementName(elementName);
    // These bounds are only enforced through validateCount when the list is written.
    _minOccurs = nMinOccurs;
    _maxOccurs = nMaxOccurs;
}

public TipoBultos add(TipoBultos newCls)
throws LtException
{
    return add(_coll.size(), newCls);
}

public TipoBultos add(int index, TipoBultos newCls)
throws LtException
{
    // Gives the supplied item the collection's element name before inserting it at the requested
    // position.
    setElementName(newCls.getBase(), this.getElementName());
    _coll.add(index, newCls);
    fireOnCollectionChange();
    return newCls;
}

public TipoBultos add()
throws LtException
{
    return add(_coll.size());
}

public TipoBultos add(int index)
throws LtException 
{
// The new item is constructed with the collection's element name.
final TipoBultos newObject = new TipoBultos(getElementName());

    _coll.add(index, newObject);
    fireOnCollectionChange();

    return newObject;
}

public TipoBultos getItem(int index)
{
    return (TipoBultos)_coll.get(index);
}

public Object clone()
throws CloneNotSupportedException
{
    try
    {
       TipoBultosCol newObject = (TipoBultosCol)super.clone();
    
        // Each item is cloned through its own clone method.
        java.util.Iterator itr = _coll.iterator();
        while (itr.hasNext())
           newObject._coll.add(((TipoBultos)itr.next()).clone());
           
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
      final TipoBultos oObj = (TipoBultos)itr.next();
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
    // Reads matching siblings until the name or namespace differs or the siblings end. The first
    // non-matching element, or null, is returned so the caller resumes parsing from that point.
    while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
    {
        TipoBultos newObj = new TipoBultos(getElementName());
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
