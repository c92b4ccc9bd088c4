/*
 * Keeps an ordered list of Comisiones objects that map to repeated sibling elements sharing one
 * element name and namespace. The add overloads insert at a given position, or at the end by
 * default, and fire a collection-change event. fromXml reads consecutive matching siblings into
 * new items and hands back the first sibling that does not match. toXml validates the item count
 * and then writes each item in list order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class ComisionesCol extends XmlCollectionBase {

	protected String _targetNamespace;

	public ComisionesCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs) {
		_targetNamespace = targetNamespace;
		setElementName( elementName );
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	/**
	 * Appends by inserting at the current size.
	 */
	public Comisiones add(Comisiones newCls) throws LtException {
		return( add(  _coll.size(), newCls ) );
	}

	public Comisiones add(int index, Comisiones newCls) throws LtException {
		// The added object is renamed to the collection's element name, so it is written under
		// that name whatever name it was created with.
		setElementName(newCls.getBase(), getElementName());
		_coll.add( index, newCls);
		fireOnCollectionChange();
		return( newCls );
	}

	public Comisiones add() throws LtException {
		return( add(  _coll.size() ) );
	}

	/**
	 * The new item is created with the collection's element name, so it matches the siblings
	 * fromXml reads.
	 */
	public Comisiones add(int index) throws LtException {
		Comisiones newObject = new Comisiones( getElementName() );
		_coll.add( index, newObject );
		fireOnCollectionChange();
		return( newObject );
	}

	public Comisiones getItem(int index) {
		return ( ( Comisiones ) ( _coll.get( index ) ) );
	}

	/**
	 * Each item is added to the copy through its own clone, so the two collections do not share
	 * items.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try {
			ComisionesCol newObject = ( ComisionesCol ) super.clone();
			Iterator itr = _coll.iterator();
			while( itr.hasNext() ) {
				newObject._coll.add( ( ( Comisiones ) itr.next() ).clone() );
			}
			return( newObject );
		}
		catch ( CloneNotSupportedException e ) {
			e.printStackTrace();
			throw new InternalError();
		}
	}


	protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException {
	}

	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws
		LtException, IOException {
			// The count is checked before anything is written, so a failing check throws before
			// any item reaches the writer.
			validateCount(context);
			Iterator itr = _coll.iterator();
			while( itr.hasNext() ) {
				Comisiones oObj = ( Comisiones ) itr.next();
				toXml( oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice );
			}	}

	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws
		LtException {
			// For example, three Comisiones siblings followed by an element of another name give
			// three new items, and that other element is returned so the caller can go on parsing
			// from it. A null child ends the loop at once and adds nothing.
			while( ( xmlChild != null ) && CompareElement( context, xmlChild, getElementName(), _targetNamespace ) ) {
				Comisiones newObj = new Comisiones( getElementName() );
				fromXml( newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context );
				_coll.add(newObj);
				fireOnCollectionChange();
				xmlChild = xmlChild.getNextSiblingElement();
			}
			return ( xmlChild );
	}
	public String getTargetNamespace() {
		// Return the targetNamespace
		return _targetNamespace;
	}

	public String getNamespace() {
		return _targetNamespace;
	}

}
