/*
 * Holds an ordered list of DscRcgGlobalA items that share one element name and target namespace,
 * with occurrence limits given at construction. Each add inserts into the inherited _coll list and
 * then fires the change notification. toXml checks the item count and then writes every item in
 * list order. fromXml reads consecutive matching sibling elements into new items and returns the
 * first sibling it did not consume, so the caller can continue from there.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class DscRcgGlobalACol extends XmlCollectionBase {
	
	protected     String     _targetNamespace;
	
	
	public DscRcgGlobalACol(String elementName, 
							String targetNamespace,
							int minOccurs,
							int maxOccurs)
	{
		_targetNamespace = targetNamespace;		
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	
	/**
	 * Appends by inserting at the current size.
	 */
	public DscRcgGlobalA add(DscRcgGlobalA newCls) throws LtException
	{
		return add(_coll.size(), newCls);
	}	
	
	public DscRcgGlobalA add(int index, DscRcgGlobalA newCls) throws LtException
	{
		// The passed object is renamed to the collection's element name, so it is written under
		// that name whatever name it was created with.
		setElementName(newCls.getBase(), this.getElementName());
		
		_coll.add(index, newCls);

		fireOnCollectionChange();

		return newCls;
	}

	
	public DscRcgGlobalA add() throws LtException
	{
		return add(_coll.size());
	}	
	
	/**
	 * Creates an item that is already named after the collection, inserts it at index and returns
	 * it so the caller can fill it in.
	 */
	public DscRcgGlobalA add(int index) throws LtException
	{
		DscRcgGlobalA newObject = new DscRcgGlobalA(this.getElementName());

		_coll.add(index, newObject);

		fireOnCollectionChange();

		return newObject;

	}	
	

	public DscRcgGlobalA getItem(int index)
	{
		return (DscRcgGlobalA) _coll.get(index);
	}	

	
	public Object clone() throws CloneNotSupportedException
	{
		try
	    {
			// do a shallow copy
			DscRcgGlobalACol newObject= (DscRcgGlobalACol) super.clone();


			// need to clone each value in the collection
			Iterator itr = _coll.iterator();
			while (itr.hasNext()) {
			    // Each item is copied with DscRcgGlobalA.clone before being added to the copy's
			    // list.
			    newObject._coll.add(((DscRcgGlobalA) itr.next()).clone());
			}
			
			return newObject;
	    }
		catch(CloneNotSupportedException e)
	    {
		    e.printStackTrace();
		    throw new InternalError();
	    } 
	}

	/* ------------------------------------------------------------------------------------------------------
	   -----------       methods for loading and saving the class instance to XML                   ----------- 
	   ------------------------------------------------------------------------------------------------------
	 */

	protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
	{
	}


	
	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice)
		  throws LtException, IOException
	{
		// The count is checked against the occurrence limits before any item is written.
		this.validateCount(context);

		Iterator itr = _coll.iterator();
		while (itr.hasNext()) {
			DscRcgGlobalA oObj = (DscRcgGlobalA) itr.next();
			toXml(oObj.getBase(), xmlOut, false, this.getTargetNamespace(), context, isOptionalChoice);
		}
	}

	protected XmlElement fromXml(XmlElement xmlParent, 
								XmlElement xmlChild,
								XmlSerializationContext context,
								boolean isOptionalChoice) throws LtException
	{
        // Stops at the end of the siblings or at the first element whose name or namespace
        // differs; for siblings DscRcgGlobal, DscRcgGlobal, X, it adds two items and returns X.
        while (xmlChild != null && 
           CompareElement(context, xmlChild, this.getElementName(), _targetNamespace))
		{
			DscRcgGlobalA newObj = new DscRcgGlobalA(this.getElementName());
			// Each item is filled from its element's own children, starting at the first child
			// element.
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
 			_coll.add(newObj);
			fireOnCollectionChange();
			
		    // move to the next element			  		    
		    xmlChild = xmlChild.getNextSiblingElement();  		  	
		  	
		}

		return xmlChild;
	}


    public String getTargetNamespace() { return _targetNamespace; }
	public String getNamespace() { return _targetNamespace; }
}
