/*
 * Holds an ordered list of Detalle items that share one element name and namespace, and moves them
 * to and from XML. Each add overload inserts into the inherited _coll and then fires the
 * collection-change event. fromXml fills the same list from consecutive matching sibling elements.
 * toXml calls validateCount and then writes every item under the stored target namespace.
 */
package TorreTix.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

public class DetalleCol extends XmlCollectionBase
{
	protected java.lang.String	_targetNamespace;

	/**
	 * The occurrence bounds go into inherited fields. targetNamespace is used both to match
	 * incoming elements in fromXml and as the parent namespace when items are written.
	 */
	public DetalleCol(java.lang.String elementName, java.lang.String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace	= targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public Detalle add(Detalle newValue) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return this.add(_coll.size(), newValue);
	}

	/**
	 * Renames the supplied item to this collection's element name before inserting it, so an item
	 * built under another name is written as a member of this list. A null newValue fails at
	 * getBase() before the list changes. The list's positional add rejects an index outside
	 * 0..size.
	 */
	public Detalle add(int index, Detalle newValue) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		setElementName(newValue.getBase(), this.getElementName());
		_coll.add(index, newValue);
		fireOnCollectionChange();
		return newValue;
	}

	public Detalle add() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return this.add(_coll.size());
	}

	/**
	 * The new item is built with the collection's element name, so no renaming step is needed,
	 * unlike the overload that takes an existing item.
	 */
	public Detalle add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		final Detalle newValue = new Detalle(this.getElementName());
		_coll.add(index, newValue);
		fireOnCollectionChange();
		return newValue;
	}

	public Detalle getItem(int index)
	{
		return (Detalle) _coll.get(index);
	}

	/**
	 * Each item is cloned separately and appended to the copy in source order. A
	 * CloneNotSupportedException from any step is printed and rethrown as InternalError.
	 */
	public java.lang.Object clone() throws java.lang.CloneNotSupportedException
	{
		try
		{
			final DetalleCol cloned = (DetalleCol) super.clone();

			for (java.util.Iterator iter = _coll.iterator(); iter.hasNext();)
			{
				final Detalle tempClone = (Detalle) ((Detalle) iter.next()).clone();
				cloned._coll.add(tempClone);
			}
			return cloned;
		}
		catch (java.lang.CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}

	}

	protected void attributesToXml(XmlTextWriter writer, XmlSerializationContext context) throws LtException, java.io.IOException
	{

	}

	protected void toXml(XmlTextWriter writer, boolean bIgnoreRootElement, java.lang.String nsOfParent, XmlSerializationContext context,
			boolean serializeChildAttributes) throws LtException, java.io.IOException
	{
		validateCount(context);

		// Items are written in list order, each passing this collection's target namespace as the
		// parent namespace.
		for (Detalle tempClass : (java.util.ArrayList<Detalle>) _coll)
		{
			super.toXml(tempClass.getBase(), writer, false, getTargetNamespace(), context, serializeChildAttributes);
		}
	}

	protected XmlElement fromXml(XmlElement elChild, XmlElement elCurrent, XmlSerializationContext context, boolean makeMyNS) throws LtException
	{
		// Consumes siblings for as long as both name and namespace match. For example, the
		// siblings Detalle, Detalle, Otro yield two items, and Otro is returned so the caller
		// resumes parsing there. It returns null when the matches run to the end.
		while (elCurrent != null && CompareElement(context, elCurrent, getElementName(), _targetNamespace))
		{
			final Detalle obj = new Detalle(this.getElementName());
			fromXml(obj.getBase(), elCurrent, elCurrent.getFirstChildElement(), context);
			_coll.add(obj);
			fireOnCollectionChange();
			elCurrent = elCurrent.getNextSiblingElement();
		}
		return elCurrent;
	}

	/**
	 * Returns the targetNamespace of the schema which defined Collection&lt;Detalle&gt;
	 */
	public java.lang.String getTargetNamespace()
	{
		return _targetNamespace;
	}

	/**
	 * Returns the same constructor-supplied value as getTargetNamespace.
	 */
	public java.lang.String getNamespace()
	{
		return _targetNamespace;
	}
}
