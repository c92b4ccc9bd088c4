/*
 * Keeps an ordered list of ComisionesA items that share one element name and namespace, along with
 * minimum and maximum counts. Each insertion either renames the given item or creates a new one
 * under the collection's element name, and then fires the collection change notice. Writing
 * validates the count first and then writes the items in list order; reading consumes matching
 * sibling elements one after another and returns the first sibling that does not match.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

public class ComisionesACol extends com.daltenex.ltxmllib12.XmlCollectionBase
{

    protected String _targetNamespace;

    /**
     * The namespace is kept here and is returned by both getTargetNamespace and getNamespace.
     */
    public ComisionesACol(String elementName, String targetNamespace, int minOccur, int maxOccur)
    {
        _targetNamespace = targetNamespace;
        setElementName(elementName);
        _minOccurs = minOccur;
        _maxOccurs = maxOccur;
    }

    /**
     * The current size used as the index makes this an append.
     */
    public ComisionesA add(ComisionesA newCls)
            throws LtException
    {
        return add(_coll.size(), newCls);
    }

    public ComisionesA add(int nIndex, ComisionesA newCls)
            throws LtException
    {
        // The item's element name is overwritten with the collection's, so an object built under
        // another name is written under this one.
        setElementName(newCls.getBase(), getElementName());
        _coll.add(nIndex, newCls);
        fireOnCollectionChange();
        return newCls;
    }

    public ComisionesA add()
            throws LtException
    {
        return add(_coll.size());
    }

    /**
     * A new item built with the collection's element name needs no rename before insertion.
     */
    public ComisionesA add(int nIndex)
            throws LtException
    {
        ComisionesA newObject = new ComisionesA(getElementName());
        _coll.add(nIndex, newObject);
        fireOnCollectionChange();
        return newObject;
    }

    public ComisionesA getItem(int index)
    {
        return (ComisionesA)_coll.get(index);
    }

    /**
     * Each item is copied through ComisionesA.clone and appended to the copy's list. The final
     * throw is reached only when super.clone fails, because the try block returns otherwise.
     */
    public java.lang.Object clone()
            throws java.lang.CloneNotSupportedException
    {
        try
        {
            ComisionesACol newObject = (ComisionesACol)super.clone();
            for(java.util.Iterator itr = _coll.iterator(); itr.hasNext();)
                newObject._coll.add(((ComisionesA)itr.next()).clone());

            return newObject;
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
        }
        throw new InternalError();
    }

    protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, com.daltenex.ltxmllib12.XmlSerializationContext context)
            throws LtException, java.io.IOException
    {
    }

    protected void toXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, boolean bRegisterNamespaces, java.lang.String namespaceUri, com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice)
            throws LtException, java.io.IOException
    {
        // The count is validated before any item is written.
        validateCount(context);
        for(java.util.Iterator itr = _coll.iterator(); itr.hasNext();)
        {
            ComisionesA oObj = (ComisionesA)itr.next();
            // Each item is written with namespace registration off and under the collection's
            // namespace.
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }

    }

    protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(com.daltenex.ltxmllib12.dom.XmlElement xmlParent, com.daltenex.ltxmllib12.dom.XmlElement xmlChild, com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice)
            throws LtException
    {
        // Consumes matching siblings in a row. Example: children Comisiones, Comisiones, Resumen
        // add two items and return the Resumen element. With a null start, nothing is added and
        // null is returned.
        while(xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace)) 
        {
            ComisionesA newObj = new ComisionesA(getElementName());
            XmlElement nextChild = xmlChild.getFirstChildElement();
            // Each item is filled starting from the first child element of its own element.
            fromXml(newObj.getBase(), xmlChild, nextChild, context);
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
