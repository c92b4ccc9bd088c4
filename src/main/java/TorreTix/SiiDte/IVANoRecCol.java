/*
 * Keeps an ordered list of IVANoRec entries under a single element name and namespace, and
 * converts that list to and from XML. Entries join through the add overloads, and each insertion
 * fires the collection-change event. fromXml appends one entry per consecutive matching sibling
 * element. toXml calls validateCount before writing the entries in order, so the occurrence bounds
 * given to the constructor travel with the list.
 */
package TorreTix.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

public class IVANoRecCol extends XmlCollectionBase
{
	protected java.lang.String	_targetNamespace;

	/**
	 * minOccurs and maxOccurs are stored in inherited fields. targetNamespace serves both for
	 * matching elements on read and as the namespace passed when writing.
	 */
	public IVANoRecCol(java.lang.String elementName, java.lang.String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace	= targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public IVANoRec add(IVANoRec newValue) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return this.add(_coll.size(), newValue);
	}

	/**
	 * The supplied entry is first renamed to the collection's element name, so it is written under
	 * that name whatever it was built with. A null argument fails at getBase() before anything is
	 * inserted. An index outside 0..size is rejected by the list.
	 */
	public IVANoRec add(int index, IVANoRec newValue) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		setElementName(newValue.getBase(), this.getElementName());
		_coll.add(index, newValue);
		fireOnCollectionChange();
		return newValue;
	}

	public IVANoRec add() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return this.add(_coll.size());
	}

	/**
	 * The new entry is created already carrying the collection's element name and its init
	 * defaults, code n1 and amount zero.
	 */
	public IVANoRec add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		final IVANoRec newValue = new IVANoRec(this.getElementName());
		_coll.add(index, newValue);
		fireOnCollectionChange();
		return newValue;
	}

	public IVANoRec getItem(int index)
	{
		return (IVANoRec) _coll.get(index);
	}

	/**
	 * Clones every entry individually and appends the copies in their original order. A
	 * CloneNotSupportedException is printed and turned into an InternalError.
	 */
	public java.lang.Object clone() throws java.lang.CloneNotSupportedException
	{
		try
		{
			final IVANoRecCol cloned = (IVANoRecCol) super.clone();

			for (java.util.Iterator iter = _coll.iterator(); iter.hasNext();)
			{
				final IVANoRec tempClone = (IVANoRec) ((IVANoRec) iter.next()).clone();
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

		// Each entry is written in list order, with this collection's target namespace as the
		// parent namespace.
		for (IVANoRec tempClass : (java.util.ArrayList<IVANoRec>) _coll)
		{
			super.toXml(tempClass.getBase(), writer, false, getTargetNamespace(), context, serializeChildAttributes);
		}
	}

	protected XmlElement fromXml(XmlElement elChild, XmlElement elCurrent, XmlSerializationContext context, boolean makeMyNS) throws LtException
	{
		// Reads matching siblings until the first non-match or the end. For example, IVANoRec,
		// IVANoRec, Otro adds two entries and returns Otro for the caller to continue from. The
		// return value is null when all remaining siblings matched.
		while (elCurrent != null && CompareElement(context, elCurrent, getElementName(), _targetNamespace))
		{
			final IVANoRec obj = new IVANoRec(this.getElementName());
			fromXml(obj.getBase(), elCurrent, elCurrent.getFirstChildElement(), context);
			_coll.add(obj);
			fireOnCollectionChange();
			elCurrent = elCurrent.getNextSiblingElement();
		}
		return elCurrent;
	}

	/**
	 * Returns the targetNamespace of the schema which defined Collection&lt;IVANoRec&gt;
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
