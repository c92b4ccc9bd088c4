package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Typed list of CdgItem elements that share one element name and namespace; the occurrence limits
 * are enforced only on output.
 */
public class CdgItemCol extends XmlCollectionBase
{
    
    /**
     * The namespace, shared by all the items in the collection
     * 
     */
    protected String _targetNamespace;
    
    ///<summary> Construct a new collection of CdgItem</summary>   
    public CdgItemCol(String elementName, String targetNamespace,
        int minOccurs, int maxOccurs)
    {
        // Elements are matched on read and written on output under this namespace.
        _targetNamespace = targetNamespace;
        setElementName(elementName);
        this._minOccurs = minOccurs;
        this._maxOccurs = maxOccurs;
    }
    
    ///<summary> Add a new element to the collection </summary>
    /**
     * @param newCls  the item to add 
     * @return  the object added
     * @throws LtException 
     */
    public CdgItem add(CdgItem newCls) throws LtException
    {
        // add to the end of the collection
        return add(_coll.size(), newCls);
    }
    
    ///<summary> Add a new element to the collection </summary>
    /**
     * @param index  the zero based index to insert the new element
     * @param newCls  the item to add 
     * @return  the object added
     * @throws LtException 
     */
    public CdgItem add(int index, CdgItem newCls) throws LtException
    {
        // make sure that the collection's element name overrides any 
        // element name in the object which may already have been set
        setElementName(newCls.getBase(), getElementName());
        
        // add it to our list
        _coll.add(index, newCls);
        
        // let any listeners know that the collection changed
        fireOnCollectionChange();
        
    
        // The caller's object itself is stored and renamed, not a copy of it.
        return newCls;
    }
    
    ///<summary> Add a new element to the collection </summary>
    /**
     * @return the new object
     * @throws LtException 
     */
    public CdgItem add() throws LtException
    {
        // Appending at the current size places the new item last.
        return add(_coll.size());
    }
    
    ///<summary> Add a new element to the collection </summary>
    /**
     * @param index  the zero based index to insert the new element
     * @return the new object
     * @throws LtException 
     */
    public CdgItem add(int index) throws LtException
    {
        // create a new object and add it to our list
        CdgItem newObject = new CdgItem(getElementName());
        
        // The new item is created with the collection's element name, so no renaming is needed.
        _coll.add(index, newObject);
        
        // let any listeners know that the collection changed
        fireOnCollectionChange();
        
    
        return newObject;
    }
    
    ///<summary>Return the item stored at index n</summary>
    /**
     * @param index  The zero based index of the item to extract from the 
     * collection 
     * @return  The item stored in the collection at index
     */    
    public CdgItem getItem(int index)
    {
        // Throws if the index is out of range; the cast assumes only CdgItem items are stored.
        return (CdgItem)_coll.get(index);
    }

    /**
     * The items are deep-copied into the list that super.clone() returned, so the two collections
     * share no items.
     */
    public Object clone() throws CloneNotSupportedException
    {
        try 
        {
            CdgItemCol newObject = (CdgItemCol)super.clone();
            Iterator itr = _coll.iterator();
            while(itr.hasNext())
            {
                newObject._coll.add(((CdgItem)itr.next()).clone());
            }
            return newObject;
        } catch (CloneNotSupportedException e) 
        {
            e.printStackTrace();
            throw new InternalError();
        }
    }   
    
    protected void attributesToXml(XmlTextWriter xmlOut, 
            XmlSerializationContext context) 
            		throws LtException, IOException
    {
        // no attributes
    } 
    
    /**
     * Throws before writing anything if the item count violates minOccurs or maxOccurs; items are
     * written in list order.
     */
    protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, 
            String namespaceUri, XmlSerializationContext context, 
            boolean isOptionalChoice) 
            	throws LtException, IOException
    { 
       // validate the count of items in the collection and write out 
       // the xml
    	validateCount(context);
    	Iterator itr = _coll.iterator();
       while(itr.hasNext())
       {
    	   CdgItem oObj = (CdgItem)itr.next();
           toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, 
                   isOptionalChoice);
       } 
    }
            
    /**
     * Reads matching siblings in sequence and returns the first non-matching element, or null, for
     * the parent parser to continue with.
     */
    protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, 
            XmlSerializationContext context, boolean isOptionalChoice) 
                	throws LtException
    {
        while ((xmlChild != null) 
            	&& CompareElement(context, xmlChild, getElementName(),
        			_targetNamespace))
        {            
            // Each item read takes the collection's element name.
            CdgItem newObj = new CdgItem(getElementName());
            fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(),
                    context);
            _coll.add(newObj);            
            
        	fireOnCollectionChange();
            
            // goto the next object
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
