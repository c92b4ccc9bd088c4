package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ordered list of CampoFecha elements that all share this collection's element name and namespace,
 * bounded by minOccurs and maxOccurs.
 */
public class CampoFechaCol extends XmlCollectionBase
{

			

	protected String _targetNamespace;
	
	/**
	 * Target namespace 
	 * @return Target namespace
	 */
	public String getTargetNamespace()
	{
		return _targetNamespace;
	}	
	
	public CampoFechaCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)  
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}
	
	
	/**
	 * Appends at the end; the index form throws if the index is out of range.
	 */
	public CampoFecha add(CampoFecha newCls) throws LtException
	{
		return add(_coll.size(), newCls);
	}
	
	public CampoFecha add(int index, CampoFecha newCls) throws LtException
	{
		// Renames the added item to this collection's element name, so it serializes under that
		// name whatever name it had.
		setElementName(newCls.getBase(), this.getElementName());
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return  newCls;
	}
	
	public CampoFecha add() throws LtException
	{
		return add(_coll.size());
	}
	
	public CampoFecha add(int index) throws LtException
	{
		CampoFecha newObject = new CampoFecha(getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}
			
	public CampoFecha getItem(int index)
	{
		return (CampoFecha) _coll.get(index);
	}
			
	public String getNamespace()
	{
		return _targetNamespace;
	}



	/**
	 * Clones the contents of this instance and all owned instances to a new object 
	 * All attibutes, primative-element values and properties are carried over to the new object 
	 * @return A new object as an object 
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// Each item is cloned into the new collection so the copies don't share elements with
			// the original.
			CampoFechaCol newObject = (CampoFechaCol) super.clone();
			Iterator itr = _coll.iterator();
			for (;itr.hasNext();)
			{
				newObject._coll.add(((CampoFecha) itr.next()).clone());
			}
			
			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			// Should not happen
			e.printStackTrace();
			throw new InternalError();		
		}
	}
	

		
	protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException 
	{
				
	}
						

	/* This method is used to write out the xml for the this elements children
	 * @param xmlOut An XmlTextWriter object
	 */	
	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
	{
		// Checks the item count against minOccurs/maxOccurs before anything is written.
		validateCount(context);
		Iterator itr = _coll.iterator();
		for (; itr.hasNext();)
		{
			CampoFecha oObj = (CampoFecha) itr.next();
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}
	
	/* This method is used to load the class from xml
	 * @param xmlParent The parent XmlElement containing the object <code>xmlChild</code>
	 * @param xmlChild The first optional XmlElement for use by this object
	 * @return XmlElement the first element not consumed by this collection
	 */	
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	{
		// Takes consecutive matching siblings and stops at the first one that doesn't match,
		// returning it to the caller for the next field.
		while ((xmlChild != null) && (CompareElement(context, xmlChild, getElementName(), _targetNamespace)))
		{
			CampoFecha newObj = new CampoFecha(getElementName());
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			_coll.add(newObj);
			fireOnCollectionChange();

			xmlChild = xmlChild.getNextSiblingElement();
		}
		
		return xmlChild;
	}
	
}
