/*
 * Keeps an ordered list of CampoFechaA items that share the element name and namespace given at
 * construction, along with the occurrence limits. Items come in through add, which either creates
 * a fresh item or renames a passed-in one to the collection's element name, and each insert fires
 * the collection-change notice. toXml runs the count check and then writes the items in list
 * order. fromXml reads consecutive matching sibling elements into new items.
 */
package TelraNia.SiiDte;

public class CampoFechaACol  extends com.daltenex.ltxmllib12.XmlCollectionBase 
{
	protected String _targetNamespace;

	public CampoFechaACol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public CampoFechaA add(CampoFechaA newCls)  throws com.daltenex.ltxmllib12.exceptions.LtException 
	{
		return add(_coll.size(), newCls);
	}

	public CampoFechaA add(int index, CampoFechaA newCls) throws com.daltenex.ltxmllib12.exceptions.LtException 
	{
		// Renaming the passed item means it is written under this collection's element name,
		// whatever name it was built with.
		setElementName(newCls.getBase(), getElementName());
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}

	public CampoFechaA add() throws com.daltenex.ltxmllib12.exceptions.LtException 
	{
		return add(_coll.size());
	}


	public CampoFechaA add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException 
	{
		// The new item takes the collection's element name rather than the default that the
		// no-argument constructor would give it.
		CampoFechaA newObject = new CampoFechaA(getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}


	public CampoFechaA getItem(int index)
	{
		return (CampoFechaA)_coll.get(index);
	}


	//overridden Clone that clones entire collection and items
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			CampoFechaACol newObject = (CampoFechaACol)super.clone(); //shallow copy all members in base class
			// clone/copy the objects in the collection aswell
			java.util.Iterator itr = _coll.iterator();
			while(itr.hasNext())
			{
				CampoFechaA source =  (CampoFechaA)itr.next();
				// Each item goes through its own clone, so the new collection is filled with
				// copies in the original order.
				Object oObj = source.clone();
				newObject._coll.add(oObj);
			}

			return newObject;
		}
		catch(CloneNotSupportedException ex1)
		{
			// this should never happen. Only if Cloneable is not implemented
			ex1.printStackTrace();
			throw new InternalError();
		}
	}


	// the collection itself has no attributes to write
	protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, com.daltenex.ltxmllib12.XmlSerializationContext context) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException 
	{
	}
	
	protected void toXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException 
	{
		validateCount(context);

		//do all the objects
		java.util.Iterator itr = _coll.iterator();
		while(itr.hasNext())
		{
			CampoFechaA oObj = (CampoFechaA)itr.next();
			// Every item is written in the collection's target namespace; the namespaceUri and
			// bRegisterNamespaces arguments are not passed on.
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}

	protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(com.daltenex.ltxmllib12.dom.XmlElement xmlParent, com.daltenex.ltxmllib12.dom.XmlElement xmlChild, com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice) throws com.daltenex.ltxmllib12.exceptions.LtException 
	{
		// Consumes matching siblings one at a time and returns the first one that does not match,
		// or null, so the caller can resume there. For example, with siblings campoFecha,
		// campoFecha, other it adds two items and returns other.
		while ((xmlChild != null) &&  (CompareElement(context, xmlChild, getElementName(), _targetNamespace)))
		{
			CampoFechaA newObj = new CampoFechaA(getElementName());
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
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
