/*
 * Holds an ordered list of OtrosImp items that read and write as a run of repeated sibling XML
 * elements sharing one element name and namespace. The add overloads either adopt a caller's item,
 * renaming its element to the collection's name, or create a new item under that name, and each
 * insertion fires a collection-change event. toXml runs the count check and then writes every item
 * in list order. fromXml appends one item per consecutive matching sibling and hands back the
 * first sibling it did not consume, so the caller can carry on parsing from there.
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

public class OtrosImpCol extends XmlCollectionBase
{

	//---------------------------------------------------------------
	//--- CONSTRUCTOR: OtrosImpCol
	//---------------------------------------------------------------
	public OtrosImpCol( String elementName, String namespace, int minOccurs, int maxOccurs )
	{ super();
 	  // The namespace is kept in this class and is used both to match elements in fromXml and as
 	  // the namespace handed to each item in toXml.
 	  this._targetNamespace = namespace;
		this.setElementName( elementName );
		this._minOccurs = minOccurs;
		this._maxOccurs= maxOccurs;
	}

  //---------------------------------------------------------------
  //--- METHOD: add
	//--- add items
  //---------------------------------------------------------------
	public OtrosImp add( OtrosImp item ) throws LtException
	{
		// Appends by inserting at the current size, so an empty list gets its first item at index
		// 0, and all naming and event logic stays in the two-argument overload.
		return this.add( this._coll.size(), item ); 
	}

	public OtrosImp add( int index, OtrosImp item) throws LtException
	{
		// The item is renamed before insertion, so it is written under the collection's element
		// name whatever name it had before; if the index is out of range the insert throws, but
		// the rename has already happened.
		setElementName( item.getBase(), this.getElementName());
		// _coll is an ArrayList (toXml casts it to one), so index may range from 0 to size
		// inclusive: with 2 items, index 2 appends and index 3 throws IndexOutOfBoundsException.
		this._coll.add( index, item );
		this.fireOnCollectionChange();
		return item;
	}

	public OtrosImp add() throws LtException
	{
		return this.add( this._coll.size());
	}

	public OtrosImp add( int index ) throws LtException
	{ 
		// A new item takes the collection's element name when it is constructed, so no rename step
		// is needed here.
		OtrosImp item = new OtrosImp( this.getElementName());
		this._coll.add( index, item );
		this.fireOnCollectionChange();
		return item;
	}

  //---------------------------------------------------------------
  //--- GETTER: getItem(s)
	//--- get items
  //---------------------------------------------------------------
	public OtrosImp getItem( int index )
	{	return (OtrosImp)_coll.get( index ); }

  //---------------------------------------------------------------
  //--- METHOD: clone
	//--- 
  //---------------------------------------------------------------
	public Object clone() throws CloneNotSupportedException
	{ 	
		OtrosImpCol retval;		
		try {
			retval = (OtrosImpCol)super.clone(); 		
			Iterator iterator = _coll.iterator();
			while( iterator.hasNext() )  
			{
				// Each source item is cloned on its own, and its clone, not the original, is added
				// to the copy.
				retval._coll.add( ((OtrosImp)iterator.next()).clone() );
			}
		} catch ( CloneNotSupportedException e) {
			// The checked exception is printed and turned into InternalError, so it never leaves
			// this method as a CloneNotSupportedException.
			e.printStackTrace();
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
		// validateCount is called before the loop, so the count check runs before any item is
		// written.
		this.validateCount( context ); 		
		for( OtrosImp val : (ArrayList<OtrosImp>)this._coll )
		{
			// Items are written in list order, with xsi type output turned off and this
			// collection's target namespace.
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
			// Each matching sibling yields a new item named after the collection, and its content
			// is read starting from the sibling's first child element.
			OtrosImp item = new OtrosImp( this.getElementName() );
			fromXml( item.getBase(), element, 
					element.getFirstChildElement(),			
					context ); 
			// Parsed items are appended after any items already in the list, and each one fires
			// its own change event.
			_coll.add( item );
  		this.fireOnCollectionChange();
			element = element.getNextSiblingElement();
		}
		// For siblings A, A, B with this collection named A, two items are added and B is
		// returned; a first element that does not match is returned unchanged with nothing added,
		// and null comes back when the run reaches the last sibling.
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
