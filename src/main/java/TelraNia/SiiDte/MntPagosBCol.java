/*
 * Keeps MntPagosB items in insertion order under a single element name and namespace, storing min
 * and max occurrence in inherited fields. Every add overload inserts and then fires a change
 * notice, fromXml reads matching elements into new items, and toXml writes the list back out in
 * order.
 */
package TelraNia.SiiDte;

public class MntPagosBCol extends com.daltenex.ltxmllib12.XmlCollectionBase
{
    protected String _targetNamespace;
    
    public MntPagosBCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
    {
        _targetNamespace = targetNamespace;
        
        setElementName(elementName);
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }
    
    public MntPagosB add(MntPagosB newCls) throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        return add(_coll.size(), newCls);
    }
    
    public MntPagosB add(int index, MntPagosB newCls) throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        // Renames the supplied item to this collection's element name first, so it is written
        // under that name rather than the one it was created with.
        setElementName(newCls.getBase(), getElementName());
        
        _coll.add(index, newCls);
        fireOnCollectionChange();
        return newCls;
    }
    
    public MntPagosB add() throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        return add(_coll.size());
    }
    
    public MntPagosB add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException 
    {
        // Created with the collection's element name, so unlike the other add there is nothing to
        // rename.
        MntPagosB newObject = new MntPagosB(getElementName());
        
        _coll.add(index, newObject);
        fireOnCollectionChange();
        return newObject;
    }
    
    public MntPagosB getItem(int index)
    {
        return (MntPagosB)(_coll.get(index));
    }
    
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            MntPagosBCol newObject = (MntPagosBCol)(super.clone());
            
            java.util.Iterator itr = _coll.iterator();
            
            while (itr.hasNext())
            {
                // Appends a clone of every item to the copy, keeping the original order.
                newObject._coll.add(((MntPagosB)(itr.next())).clone());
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
        // Called before anything is written. Each item is written with the collection's namespace
        // and registration off; the method's own bRegisterNamespaces and namespaceUri values are
        // ignored.
        validateCount(context);
        
        java.util.Iterator itr = _coll.iterator();
        
        while (itr.hasNext())
        {
            MntPagosB oObj = (MntPagosB)(itr.next());
            
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
    }
    
    protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(com.daltenex.ltxmllib12.dom.XmlElement xmlParent, 
    com.daltenex.ltxmllib12.dom.XmlElement xmlChild, com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice)
    throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Keeps reading while the current sibling matches the name and namespace, making one item
        // per element from its first child element, and returns the first non-matching sibling, or
        // null at the end, so the caller resumes there. Example: MntPagos, MntPagos, Other yields
        // two items and returns Other.
        while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
        {
            MntPagosB newObj =  new MntPagosB(getElementName());
            fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
            // Goes straight into _coll instead of through add, since the item already carries the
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
