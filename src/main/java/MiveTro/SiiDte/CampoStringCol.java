package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Typed list of CampoString elements that share one element name and namespace; the item count is
 * checked against minOccurs and maxOccurs only when written out, not when items are added.
 */
public class CampoStringCol extends XmlCollectionBase
{
    
    /**
     * The namespace, shared by all the items in the collection
     * 
     */
    protected String _targetNamespace;
    
    ///<summary> Construct a new collection of CampoString</summary>   
    public CampoStringCol(String elementName, String targetNamespace,
        int minOccurs, int maxOccurs)
    {
        // Items are matched on read and written on output under this namespace, so it must equal
        // the namespace of the enclosing schema element.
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
    public CampoString add(CampoString newCls) throws LtException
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
    public CampoString add(int index, CampoString newCls) throws LtException
    {
        // make sure that the collection's element name overrides any 
        // element name in the object which may already have been set
        setElementName(newCls.getBase(), getElementName());
        
        // add it to our list
        _coll.add(index, newCls);
        
        // let any listeners know that the collection changed
        fireOnCollectionChange();
        
    
        // Returns the same instance that was passed in, now renamed to the collection's element
        // name.
        return newCls;
    }
    
    ///<summary> Add a new element to the collection </summary>
    /**
     * @return the new object
     * @throws LtException 
     */
    public CampoString add() throws LtException
    {
        // Appending at the current size puts the new item last; an index past the size fails in
        // the underlying list.
        return add(_coll.size());
    }
    
    ///<summary> Add a new element to the collection </summary>
    /**
     * @param index  the zero based index to insert the new element
     * @return the new object
     * @throws LtException 
     */
    public CampoString add(int index) throws LtException
    {
        // create a new object and add it to our list
        CampoString newObject = new CampoString(getElementName());
        
        // The new item already carries the collection's element name, so unlike add(index, newCls)
        // no renaming is needed.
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
    public CampoString getItem(int index)
    {
        // Throws if the index is out of range; the cast relies on only CampoString items being
        // stored.
        return (CampoString)_coll.get(index);
    }

    /**
     * The new collection holds cloned items rather than shared ones, so edits to either copy do
     * not reach the other.
     */
    public Object clone() throws CloneNotSupportedException
    {
        try 
        {
            CampoStringCol newObject = (CampoStringCol)super.clone();
            Iterator itr = _coll.iterator();
            while(itr.hasNext())
            {
                // The items are appended to the list that super.clone() returned.
                newObject._coll.add(((CampoString)itr.next()).clone());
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
     * Fails before any output is written if the item count is outside minOccurs..maxOccurs; items
     * are then written in list order.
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
    	   CampoString oObj = (CampoString)itr.next();
           toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, 
                   isOptionalChoice);
       } 
    }
            
    /**
     * Consumes consecutive siblings that match this element name and namespace, and returns the
     * first one that does not match (or null) so the parent can continue from there.
     */
    protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, 
            XmlSerializationContext context, boolean isOptionalChoice) 
                	throws LtException
    {
        while ((xmlChild != null) 
            	&& CompareElement(context, xmlChild, getElementName(),
        			_targetNamespace))
        {            
            // Every item read gets the collection's element name, whatever it was called in the
            // input.
            CampoString newObj = new CampoString(getElementName());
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
