/*
 * Keeps an ordered list of ReferenciaA items that all serialize under the collection's element
 * name and namespace, with the count bounded by the minOccurs and maxOccurs given at construction.
 * Items come in through add or through fromXml, and each change calls fireOnCollectionChange.
 * toXml checks the count before it writes the items in list order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class ReferenciaACol extends XmlCollectionBase
{
    public ReferenciaACol(String p_ElementName
                                                , String p_Ns
                                                , int minOccurs
                                                , int maxOccurs) 
	{
		super();
	
		_targetNamespace = p_Ns;
		setElementName(p_ElementName);
		
		_minOccurs =  minOccurs;
		_maxOccurs =  maxOccurs;
	}
	
	public ReferenciaA add(ReferenciaA newCls) throws LtException
	{
		return add(_coll.size(), newCls);
	}
	
	public ReferenciaA add(int index, ReferenciaA newCls) throws LtException
	{
		// Renames the added item so it is written under this collection's element name, whatever
		// name it was built with.
		setElementName(newCls.getBase(), getElementName());
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}

	public ReferenciaA add() throws LtException
	{
		// Appends a new item built with this collection's element name.
		return add(_coll.size());
	}

	public ReferenciaA add(int index) throws LtException
	{
		ReferenciaA newObject = new ReferenciaA(getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}

	public ReferenciaA getItem(int index)
	{
		return (ReferenciaA)_coll.get(index);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			ReferenciaACol newObject = (ReferenciaACol) super.clone();
	
			Iterator itr = _coll.iterator();
			while (itr.hasNext())
			{
				// Each item is cloned and then appended to the copy's list, so the copy holds its
				// own item objects.
				newObject._coll.add(((ReferenciaA)itr.next()).clone());
			}
	
			return newObject;
		} catch (CloneNotSupportedException cnse)
		{
			cnse.printStackTrace();
			throw new InternalError();
		}
	}
	
	protected void attributesToXml(XmlTextWriter xmlOut,XmlSerializationContext context) throws LtException, IOException  
	{
	}
	
	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
	{
		
		// Count rules from minOccurs and maxOccurs are checked before any item is written.
		validateCount(context);
	
		Iterator itr = _coll.iterator();
		while (itr.hasNext()) 
		{
		    ReferenciaA oObj = (ReferenciaA)itr.next();
	
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}
	
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	{
		// Consumes consecutive sibling elements that match this name and namespace. For example,
		// three Referencia siblings followed by another element give three items, and that other
		// element is returned so the caller can continue from it; null means the children ran out.
		while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
		{
			ReferenciaA newObj = new ReferenciaA(getElementName());
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
	
			_coll.add(newObj);
			fireOnCollectionChange();
	
			xmlChild=xmlChild.getNextSiblingElement();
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

	protected String _targetNamespace;
	
}
