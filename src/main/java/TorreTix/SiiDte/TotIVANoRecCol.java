/*
 * Manages an ordered list of TotIVANoRec items that are read and written as a run of repeated
 * sibling XML elements sharing one element name and namespace. The add overloads either take a
 * caller's item and rename its element to the collection's name or build a new item under that
 * name, and each insertion fires a collection-change event. toXml runs the count check before
 * writing every item in order. fromXml appends one item for each consecutive matching sibling and
 * returns the first sibling it leaves unread, which is where the caller resumes.
 */
package TorreTix.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class TotIVANoRecCol extends XmlCollectionBase
{

	//---------------------------------------------------------------
	//--- CONSTRUCTOR: TotIVANoRecCol
	//---------------------------------------------------------------
	public TotIVANoRecCol( String elementName, String namespace, int minOccurs, int maxOccurs )
	{ super();
 	  // This namespace is used to match sibling elements in fromXml and is passed to each item
 	  // when toXml writes it.
 	  this._targetNamespace = namespace;
		this.setElementName( elementName );
		this._minOccurs = minOccurs;
		this._maxOccurs= maxOccurs;
	}

  //---------------------------------------------------------------
  //--- METHOD: add
	//--- add items
  //---------------------------------------------------------------
	public TotIVANoRec add( TotIVANoRec item ) throws LtException
	{
		// An append is an insert at the current size, so the renaming and event firing live only
		// in the two-argument overload.
		return this.add( this._coll.size(), item ); 
	}

	public TotIVANoRec add( int index, TotIVANoRec item) throws LtException
	{
		// Renaming first means the item is always written under this collection's name; if the
		// insert then throws for a bad index, the rename has still taken effect.
		setElementName( item.getBase(), this.getElementName());
		// _coll is an ArrayList, so an index from 0 to size is accepted: with 1 item, index 1
		// appends and index 2 throws IndexOutOfBoundsException.
		this._coll.add( index, item );
		this.fireOnCollectionChange();
		return item;
	}

	public TotIVANoRec add() throws LtException
	{
		return this.add( this._coll.size());
	}

	public TotIVANoRec add( int index ) throws LtException
	{ 
		// A fresh item carries init's defaults: code n1, an unset TotOpIVANoRec and a
		// TotMntIVANoRec of zero.
		TotIVANoRec item = new TotIVANoRec( this.getElementName());
		this._coll.add( index, item );
		this.fireOnCollectionChange();
		return item;
	}

  //---------------------------------------------------------------
  //--- GETTER: getItem(s)
	//--- get items
  //---------------------------------------------------------------
	public TotIVANoRec getItem( int index )
	{	return (TotIVANoRec)_coll.get( index ); }

  //---------------------------------------------------------------
  //--- METHOD: clone
	//--- 
  //---------------------------------------------------------------
	public Object clone() throws CloneNotSupportedException
	{ 	
		TotIVANoRecCol retval;		
		try {
			retval = (TotIVANoRecCol)super.clone(); 		
			Iterator iterator = _coll.iterator();
			while( iterator.hasNext() )  
			{
				// Each element is copied by TotIVANoRec.clone, which re-runs init on the copy
				// before copying the values, and the copy is what gets added.
				retval._coll.add( ((TotIVANoRec)iterator.next()).clone() );
			}
		} catch ( CloneNotSupportedException e) {
			e.printStackTrace();
			// The checked exception is printed and replaced by InternalError, so callers never
			// receive it as CloneNotSupportedException.
			throw new InternalError();			
		}
		return retval;
	}

  //---------------------------------------------------------------
  //--- METHOD: attributesToXml
	//--- 
  //---------------------------------------------------------------
	protected void attributesToXml( XmlTextWriter writer, XmlSerializationContext context )
	throws LtException, IOException
	{
	}

  //---------------------------------------------------------------
  //--- METHOD: toXml
	//--- 
  //---------------------------------------------------------------
	protected void toXml( XmlTextWriter writer, 
			boolean addXsiType, 
			String uniqueNs, 
			XmlSerializationContext context,
			boolean isGlobalDef)
			throws LtException, IOException {
		// validateCount runs first, so the count check comes before any output.
		this.validateCount( context ); 		
		for( TotIVANoRec val : (ArrayList<TotIVANoRec>)this._coll )
		{
			// Items are written in list order, with xsi type output off and this collection's
			// target namespace.
			toXml( val.getBase(), writer, false, this.getTargetNamespace(), context, isGlobalDef);
		}
	}

  //---------------------------------------------------------------
  //--- METHOD: fromXml
	//--- 
  //---------------------------------------------------------------
	protected XmlElement fromXml( XmlElement elementParent,
			XmlElement element,
			XmlSerializationContext context, 
			boolean isNextElementRequired )
	throws LtException
	{		
		// read consecutive sibling elements that match this collection's element name
		while( element != null && this.CompareElement( context, element, this.getElementName(), _targetNamespace ))
		{
			// Every matching sibling produces a new item under the collection's name, whose
			// content is read from that sibling's first child element.
			TotIVANoRec item = new TotIVANoRec( this.getElementName() );
			fromXml( item.getBase(), element, 
					element.getFirstChildElement(),			
					context ); 
			// New items land after any already in the list, and each addition fires a change
			// event.
			_coll.add( item );
  		this.fireOnCollectionChange();
			element = element.getNextSiblingElement();
		}
		// For siblings T, T, U with the collection named T, two items are added and U is returned;
		// if the first element does not match it is returned untouched, and null is returned after
		// the last sibling is consumed.
		return element;
	}

  //---------------------------------------------------------------
  //--- GETTER: getTargetNamespace
	//--- 
  //---------------------------------------------------------------
	public String getTargetNamespace() {
		return _targetNamespace;
	}

  //---------------------------------------------------------------
  //--- GETTER: getNamespace
	//--- 
  //---------------------------------------------------------------
	public String getNamespace()  {return _targetNamespace;}

  //---------------------------------------------------------------
  //--- MEMBER VARIABLES
	//--- 
  //---------------------------------------------------------------
	protected String	_targetNamespace;	
}
