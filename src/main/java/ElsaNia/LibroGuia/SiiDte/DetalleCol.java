/*
 * Holds an ordered list of Detalle items that are all read and written as repeated sibling XML
 * elements under one element name and namespace. Items enter through the add overloads or through
 * fromXml, and each insertion fires fireOnCollectionChange. toXml checks the item count against
 * the min/max occurs set in the constructor, then writes every item in list order.
 */
package ElsaNia.LibroGuia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DetalleCol extends XmlCollectionBase
{
	protected String _targetNamespace;

	public DetalleCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		this._minOccurs = minOccurs;
		this._maxOccurs=maxOccurs;
	}

	public Detalle add(Detalle obj) throws LtException
	{
		return add(_coll.size(), obj);
	}

	/**
	 * Renames the given item to this collection's element name so it serializes under that name,
	 * whatever name it was created with.
	 */
	public Detalle add(int i, Detalle obj) throws LtException
	{
		setElementName(obj.getBase(), getElementName());
		_coll.add(i, obj);
		fireOnCollectionChange();

		return obj;
	}

	public Detalle add() throws LtException
	{
		return add(_coll.size());
	}

	/**
	 * Creates a new Detalle already named after the collection, inserts it at index i and returns
	 * it for the caller to fill in.
	 */
	public Detalle add(int i) throws LtException
	{
		Detalle obj = new Detalle(getElementName());
		_coll.add(i, obj);
		fireOnCollectionChange();

		return obj;
	}

	public Detalle getItem(int i)
	{
		return (Detalle)_coll.get(i);
	}

	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			DetalleCol copy = (DetalleCol) super.clone();

			// Deep clone elements
			Iterator iterator = _coll.iterator();
			while (iterator.hasNext())
			{
				// Each Detalle is cloned and appended to the copy, so edits to copied items do not
				// reach this collection's items.
				copy._coll.add(((Detalle) iterator.next()).clone());
			}

			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw (java.lang.InternalError) new java.lang.InternalError();
		}
	}

	protected void attributesToXml(XmlTextWriter writer, XmlSerializationContext context) throws LtException, IOException
	{
	}

	protected void toXml(XmlTextWriter writer, boolean writeNamespace, String overrideNamespace, XmlSerializationContext context, boolean includeDefaults) throws LtException, IOException
	{
		// check the min or max occurs
		validateCount(context);

		for (Detalle obj : (ArrayList<Detalle>) _coll)
		{
			// Every item is written with this collection's target namespace and with
			// writeNamespace false.
			toXml(obj.getBase(), writer, false, this.getTargetNamespace(), context, includeDefaults);
		}
	}

	protected XmlElement fromXml(XmlElement parentElement, XmlElement element, XmlSerializationContext context, boolean isRoot) throws LtException
	{
		XmlElement child = element;

		// Consumes consecutive siblings that match the element name and namespace, then returns
		// the first sibling that does not match, or null. For siblings Detalle, Detalle,
		// TotTraslado, two items are added and the TotTraslado element is returned for the caller
		// to keep parsing.
		while (child != null && CompareElement(context, child, getElementName(), this._targetNamespace))
		{
			Detalle obj = new Detalle(getElementName());

			XmlElement firstChild = child.getFirstChildElement();

			fromXml(obj.getBase(), child, firstChild, context);

			_coll.add(obj);
			fireOnCollectionChange();

			child = child.getNextSiblingElement();
		}

		return child;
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
