/*
 * Keeps an ordered list of Resumen items that appear in XML as repeated sibling elements sharing
 * one element name and namespace. Items are added directly, created empty, or read in from a run
 * of matching siblings, and each add fires a collection-change notification. On write the count is
 * validated first, then each item is written in list order under the collection's namespace. The
 * occurrence limits are fixed at construction.
 */
package EvraTix.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class ResumenCol extends XmlCollectionBase
{
	/**
	 * The namespace used to match sibling elements when reading and to write items; both getters
	 * return it.
	 */
	protected String _targetNamespace = null;
	public Resumen add(Resumen  node) throws LtException
	{
		// Appends at the end by inserting at the current size.
		return add(_coll.size(), node);
	}
	public Resumen add(int position, Resumen  node) throws LtException
	{
		// Renames the supplied node so that it serializes under this collection's element name,
		// whatever name it was created with.
		setElementName(node.getBase(), this.getElementName());
		_coll.add(position, node);
		fireOnCollectionChange();
		return node;
 	}

	public Resumen add() throws LtException
	{
		return add(_coll.size());
	}

	public Resumen add(int position) throws LtException
	{
		// The new item is created already carrying the collection's element name, so it needs no
		// renaming.
		Resumen  newNode = new Resumen(this.getElementName());
		_coll.add(position, newNode);
		fireOnCollectionChange();
		return newNode;
 	}

	public Resumen getItem(int position)
	{
		return (Resumen)_coll.get(position);
	}

	public ResumenCol(String elementName_, String targetNamespace_, int minOccurs, int maxOccurs)
	{
        _targetNamespace = targetNamespace_;
		this.setElementName(elementName_);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			ResumenCol newObj = (ResumenCol) super.clone();

			// A clone of every item is appended to the copy's collection.
			Iterator it = this._coll.iterator();
			while(it.hasNext())
			{
				Resumen item= (Resumen)it.next();
				newObj._coll.add(item.clone());
			}
			return newObj;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
            throw new InternalError();
		}
	}

    /**
     * The collection writes no attributes of its own; each item's content is written through the
     * loop in toXml.
     */
    protected void attributesToXml(XmlTextWriter oXTW, XmlSerializationContext context)  throws LtException, IOException
	{
	}

    protected void toXml(XmlTextWriter oXTW, boolean writeAliasMapping, String defaultNamespace, XmlSerializationContext context, boolean writeNullity)  throws LtException, IOException
	{
		// Validation runs before the loop, so a count problem is reported before any item is
		// written.
		validateCount(context);
		for(Iterator it = _coll.iterator(); it.hasNext();)
		{
			toXml(((Resumen)it.next()).getBase(), oXTW, false, getTargetNamespace(), context, writeNullity);
		}
	}

    protected XmlElement fromXml(XmlElement parentElement, XmlElement startElement, XmlSerializationContext context, boolean isNullable)  throws LtException
	{
		XmlElement lastParsedElement = startElement;

        // Consumes consecutive siblings while they match the element name and namespace. For
        // example, siblings Resumen, Resumen, Other yield two items and return Other, so the
        // caller can continue parsing from there. A null start element leaves the list unchanged
        // and returns null.
        while(lastParsedElement != null && CompareElement(context, lastParsedElement, getElementName(), _targetNamespace))
		{
			Resumen item = new Resumen(this.getElementName());
			// Each item's content is parsed from the first child element of its own element.
			XmlElement childstartElement = lastParsedElement.getFirstChildElement();
			fromXml(item.getBase(), lastParsedElement, childstartElement, context);

			_coll.add(item);
			fireOnCollectionChange();
			lastParsedElement = lastParsedElement.getNextSiblingElement();
        }

        return lastParsedElement;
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
