/*
 * Keeps an ordered list of MntPagos items under one element name and namespace, with min and max
 * occurrence stored in inherited fields. The add overloads insert items and fire a change notice,
 * fromXml reads consecutive matching elements into new items, and toXml writes the items back in
 * list order.
 */
package TelraNia.SiiDte;

public class MntPagosCol extends com.daltenex.ltxmllib12.XmlCollectionBase
{
    protected String _targetNamespace;
    
    public MntPagosCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
    {
        _targetNamespace = targetNamespace;
        
        setElementName(elementName);
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }
    
    public MntPagos add(MntPagos newCls) throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        return add(_coll.size(), newCls);
    }
    
    public MntPagos add(int index, MntPagos newCls) throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        // A supplied item is given the collection's element name before it is inserted.
        setElementName(newCls.getBase(), getElementName());
        
        _coll.add(index, newCls);
        fireOnCollectionChange();
        return newCls;
    }
    
    public MntPagos add() throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        return add(_coll.size());
    }
    
    public MntPagos add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        // The collection's element name is passed to the MntPagos constructor instead of renaming
        // afterwards.
        MntPagos newObject = new MntPagos(getElementName());
        
        _coll.add(index, newObject);
        fireOnCollectionChange();
        return newObject;
    }
    
    public MntPagos getItem(int index)
    {
        return (MntPagos)(_coll.get(index));
    }
    
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            MntPagosCol newObject = (MntPagosCol)(super.clone());
            
            java.util.Iterator itr = _coll.iterator();
            
            while (itr.hasNext())
            {
                // Fills the copy with a clone of each item, in the original order.
                newObject._coll.add(((MntPagos)(itr.next())).clone());
            }
            
            return newObject;
        }
        catch (java.lang.CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, com.daltenex.ltxmllib12.XmlSerializationContext context) throws com.daltenex.ltxmllib12.exceptions.LtException,java.io.IOException
    {
        // no attributes
    }
    
    protected void toXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut,
    boolean bRegisterNamespaces,
    String namespaceUri,
    com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice) 
    throws com.daltenex.ltxmllib12.exceptions.LtException,java.io.IOException
    {
        // Called before anything is written. Each item goes out with namespace registration off
        // and the collection's own namespace, not the bRegisterNamespaces or namespaceUri
        // arguments.
        validateCount(context);
        
        java.util.Iterator itr = _coll.iterator();
        
        while (itr.hasNext())
        {
            MntPagos oObj = (MntPagos)(itr.next());
            
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
    }
    
    protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(com.daltenex.ltxmllib12.dom.XmlElement xmlParent, 
    com.daltenex.ltxmllib12.dom.XmlElement xmlChild, com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice)
    throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Stops at the first sibling whose name or namespace differs, or at null, and returns it
        // so the caller resumes there; each matching element becomes one item filled from its
        // first child element. Example: MntPagos, MntPagos, Other yields two items and returns
        // Other.
        while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
        {
            MntPagos newObj =  new MntPagos(getElementName());
            fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
            // Added straight to _coll, skipping add's rename, since the constructor got the
            // collection's name.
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
