/*
 * Keeps an ordered list of SubDsctoA items under one element name and namespace, with minimum and
 * maximum occurrence counts. Each add or parsed item triggers fireOnCollectionChange. toXml
 * validates the count and then writes each item in order. fromXml reads consecutive matching
 * sibling elements and hands back the first one that does not match.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubDsctoACol extends XmlCollectionBase
{


	protected String _targetNamespace;

	public SubDsctoACol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public SubDsctoA add(SubDsctoA newCls) throws LtException
	{
		// Appends by inserting at the current size.
		return add(_coll.size(), newCls);
	}

	public SubDsctoA add(int index, SubDsctoA newCls) throws LtException
	{
		// Renames the supplied object to this collection's element name so it is written under
		// that name.
		setElementName(newCls.getBase(), getElementName());
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}

	public SubDsctoA add() throws LtException
	{
		return add(_coll.size());
	}

	public SubDsctoA add(int index) throws LtException
	{
		// Creates a default item named after the collection.
		SubDsctoA newObject = new SubDsctoA(getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}

	public SubDsctoA getItem(int index)
	{
		return (SubDsctoA) _coll.get(index);
	}

	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			SubDsctoACol newObject = (SubDsctoACol) super.clone();
			java.util.Iterator itr = _coll.iterator();
			while (itr.hasNext())
			{
				newObject._coll.add(((SubDsctoA) itr.next()).clone());
			}
			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
	{
	}

	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
	{
		// The count is validated against the occurrence bounds before anything is written.
		validateCount(context);
		Iterator itr = _coll.iterator();
		while (itr.hasNext())
		{
			SubDsctoA oObj = (SubDsctoA) itr.next();
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}

	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	{
		// Reads while the siblings match. For example, siblings SubDscto, SubDscto, Foo add two
		// items and return Foo to the caller.
		while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
		{
			SubDsctoA newObj = new SubDsctoA(getElementName());
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			_coll.add(newObj);
			// Fires once for each parsed item, not once per batch.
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
