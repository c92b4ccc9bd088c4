/*
 * Holds an ordered list of ImpresionDetalle objects that share one element name and namespace, and
 * moves them to and from XML. Items enter through the add overloads or through fromXml, and each
 * insertion fires the collection-change notification. toXml first checks the stored occurrence
 * limits through validateCount, then writes the items in list order.
 */
package MiveTro.SiiDte;

public class ImpresionDetalleCol extends com.daltenex.ltxmllib12.XmlCollectionBase
  
{
	// namespace of the elements held in this collection
	protected String  _targetNamespace  ;

	
	
	
    /**
     * The minOccurs and maxOccurs values are stored for validateCount, which runs before any item
     * is written.
     */
    public ImpresionDetalleCol(String elementName, String targetNamespace, int minOccurs,int maxOccurs  )
    {
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
    }


    
	public ImpresionDetalle add(ImpresionDetalle newCls) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
		// Appends by inserting at the current size; the indexed overload accepts positions 0
		// through size.
		return add(_coll.size(), newCls);
    }
    
    /**
     * Renames the given object's element to this collection's name before inserting it, so an
     * object built under another tag is written under this one.
     */
    public ImpresionDetalle add(int index, ImpresionDetalle newCls) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // make sure the item has the collection's element name
        setElementName(newCls.getBase(), getElementName());

        _coll.add(index, newCls);
        fireOnCollectionChange();
        return newCls;
    }
    
    public  ImpresionDetalle    add() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
    		return add(_coll.size()) ;
    }
    
    public  ImpresionDetalle    add(int  index) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // The new item takes the collection's element name, so it needs no renaming.
        ImpresionDetalle newObject = new ImpresionDetalle(getElementName());

        _coll.add(index, newObject);
        fireOnCollectionChange();
        return newObject;
    }
      
    
    public ImpresionDetalle    getItem(int index)
    {
      return (ImpresionDetalle)_coll.get(index);
    }      
    

    public Object clone() throws java.lang.CloneNotSupportedException
    {
    	try
        {
        	ImpresionDetalleCol newObject = (ImpresionDetalleCol)super.clone();
  
	 		for(java.util.Iterator itr = _coll.iterator() ; itr.hasNext();) 
	      	{
	            // Each item is cloned and added to the copy's list.
	            newObject._coll.add( ((ImpresionDetalle)itr.next()).clone() );
	      	}
	      	    
            return newObject;
        }
        catch (java.lang.CloneNotSupportedException e)
        {
            e.printStackTrace();
            // The checked exception is turned into an InternalError, so this method never throws
            // CloneNotSupportedException itself.
            throw new java.lang.InternalError();
        }
        
    }
    


	protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, com.daltenex.ltxmllib12.XmlSerializationContext context) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException
    {
        // no attributes to write
    }


	protected void toXml(
		com.daltenex.ltxmllib12.XmlTextWriter xmlOut,
		boolean	bRegisterNamespaces,
		String	namespaceUri,
		com.daltenex.ltxmllib12.XmlSerializationContext context,
		boolean isOptionalChoice) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException
    {
 		//make sure that the expected value counts have been met
		validateCount(context);
        
        // get each object and convert to xml  
 		for(java.util.Iterator itr = _coll.iterator() ; itr.hasNext();) 
      	{
            ImpresionDetalle	oObj = (ImpresionDetalle)itr.next();
            // Namespace registration is off for each item, and every item is written under the
            // collection's target namespace.
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
      	}
      
    }
    
    
	protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(
		com.daltenex.ltxmllib12.dom.XmlElement		xmlParent,
		com.daltenex.ltxmllib12.dom.XmlElement		xmlChild,
		com.daltenex.ltxmllib12.XmlSerializationContext context,
		boolean isOptionalChoice) throws com.daltenex.ltxmllib12.exceptions.LtException    
    {
		// Reading stops at the first sibling that is missing or does not match the name and
		// namespace; for siblings A, A, B with element name A, two items are added and B is
		// returned.
		while(
			xmlChild != null && 
			CompareElement(context, xmlChild, getElementName(), _targetNamespace) 		 
		  )
    	{
    		ImpresionDetalle newObj = new ImpresionDetalle(getElementName());        // make sure the element tag name is set
    		
    		// the element itself is passed along with its first child element, so the object reads its own content
    		fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
    		_coll.add(newObj);
            fireOnCollectionChange();

			// get the next xml child
			xmlChild = xmlChild.getNextSiblingElement();
    	}

		// The caller continues parsing from this element, or gets null when the siblings ran out.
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
