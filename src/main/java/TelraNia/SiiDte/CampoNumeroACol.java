/*
 * Holds an ordered list of CampoNumeroA items that share one element name and one namespace, both
 * given to the constructor along with the occurrence bounds. The add overloads insert items and
 * fire a collection-change event. toXml writes the items in list order. fromXml fills the list
 * from a run of matching sibling elements.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class CampoNumeroACol extends XmlCollectionBase
{
  	
	/**
	 * Used both to match elements in fromXml and as the namespace each item is written with in
	 * toXml.
	 */
	protected String _targetNamespace;
	public CampoNumeroACol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		//Initialize the object's members
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}
	
	public CampoNumeroA add(CampoNumeroA newCls) throws LtException
	{
		return add(this._coll.size(), newCls);
	}
	
	public CampoNumeroA add(int index, CampoNumeroA newCls) throws LtException
	{
		// Renames the supplied item to this collection's element name, so it is written under that
		// name whatever name it had before.
		setElementName(newCls.getBase(), getElementName());
		this._coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}
	
	public CampoNumeroA add() throws LtException
	{		
		return add(this._coll.size());
	}
	
	public CampoNumeroA add(int index) throws LtException
	{		
		// The new item is built with the collection's element name already set, so no renaming
		// step is needed here.
		CampoNumeroA newObject = new CampoNumeroA(getElementName());

		this._coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}
	
	public CampoNumeroA getItem(int index)
	{
		return (CampoNumeroA)this._coll.get(index);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try 
		{
			CampoNumeroACol newObject = (CampoNumeroACol) super.clone();
			Iterator itr = this._coll.iterator();
			while (itr.hasNext())
			{
				// Each item's own clone is appended to the copy's list, keeping the original
				// order.
				newObject._coll.add(((CampoNumeroA)itr.next()).clone());
			}
			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new InternalError();
		} 
	}
	
    protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException 
    {
    }
  
    protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException 
    { 
       	// The count check runs before any item is written.
       	validateCount(context);
       
    	CampoNumeroA oObj = null;
		Iterator itr = this._coll.iterator();  
		while (itr.hasNext())
		{
			oObj = (CampoNumeroA)itr.next();	
			// The namespaceUri argument is not used; every item is written with this collection's
			// own namespace.
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);			
		}	
    }
	
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException 
	{
		// Consumes consecutive siblings that match name and namespace. For example, with element
		// name X, siblings X, X, Y add two items and return Y for the caller to parse next; null
		// comes back when the siblings run out.
		while (xmlChild!= null && CompareElement(context,xmlChild, getElementName(), _targetNamespace))
		{
			CampoNumeroA newObj = new CampoNumeroA(getElementName());
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			this._coll.add(newObj);  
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
