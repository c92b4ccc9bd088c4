/*
 * Holds an ordered list of SubTotDTE items that all share the collection's element name and
 * namespace, together with minimum and maximum occurrence counts. Items enter through add, which
 * creates them or renames them to that element name, or through fromXml, which reads consecutive
 * matching siblings. toXml checks the count and writes the items in list order. Every addition
 * fires a collection-change event.
 */
package TelraNia.SiiDte;

import java.util.Iterator;


public class SubTotDTECol extends com.daltenex.ltxmllib12.XmlCollectionBase{

	protected String _targetNamespace;

	public SubTotDTECol(String elementName, String namespace, int minOcc, int maxOcc){

		// One namespace string serves as both the target namespace and the namespace reported by
		// the getters below.
		_targetNamespace = namespace;
		this.setElementName(elementName);
		_minOccurs = minOcc;
		_maxOccurs = maxOcc;

	}

	public TelraNia.SiiDte.SubTotDTE add(TelraNia.SiiDte.SubTotDTE newCls) throws com.daltenex.ltxmllib12.exceptions.LtException{

		// Appends by inserting at the current size.
		return add(_coll.size(), newCls);
	}

	public TelraNia.SiiDte.SubTotDTE add(int index, TelraNia.SiiDte.SubTotDTE newCls) throws com.daltenex.ltxmllib12.exceptions.LtException{

		// The item is renamed to the collection's element name so it is written as a member of
		// this collection; for example, an item built as SubTotDTE and added to a collection named
		// X is written as X.
		super.setElementName(newCls.getBase(), getElementName());
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}

	public TelraNia.SiiDte.SubTotDTE add() throws com.daltenex.ltxmllib12.exceptions.LtException{

		return add(_coll.size());
	}

	public TelraNia.SiiDte.SubTotDTE add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException{

		// New items take the collection's element name directly, so no renaming step is needed.
		SubTotDTE newObject = new SubTotDTE(getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}

	public TelraNia.SiiDte.SubTotDTE getItem(int index){

		return (TelraNia.SiiDte.SubTotDTE)_coll.get(index);
	}


	public Object clone() throws CloneNotSupportedException   
	{
		try{

			SubTotDTECol newObject = (SubTotDTECol)super.clone();

			Iterator itr = _coll.iterator();
			while (itr.hasNext()){
				// Each item is cloned into the copy's list, so the copy and the original hold
				// separate item objects.
				newObject._coll.add(((TelraNia.SiiDte.SubTotDTE)itr.next()).clone());
			}

			return newObject;

		}catch(CloneNotSupportedException e){
			e.printStackTrace(); throw new InternalError(); }  
	}

	protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, com.daltenex.ltxmllib12.XmlSerializationContext context) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException{

		// nothing to add as it is a collection
	}

	protected void toXml(com.daltenex.ltxmllib12.XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, com.daltenex.ltxmllib12.XmlSerializationContext context, boolean isOptionalChoice) throws com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException{

		// The count is checked before any item is written.
		validateCount(context);
		Iterator itr = _coll.iterator();
		while (itr.hasNext()){
			TelraNia.SiiDte.SubTotDTE oObj = (TelraNia.SiiDte.SubTotDTE)itr.next();
			// Each item is written in the collection's target namespace, without registering
			// namespaces.
			toXml(oObj.getBase(),xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		} 

	}

	protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(
			com.daltenex.ltxmllib12.dom.XmlElement xmlParent, 
			com.daltenex.ltxmllib12.dom.XmlElement xmlChild, 
			com.daltenex.ltxmllib12.XmlSerializationContext context, 
			boolean isOptionalChoice) throws com.daltenex.ltxmllib12.exceptions.LtException{

		// read back all of the xmlChild that match our element name
		while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace)){

			TelraNia.SiiDte.SubTotDTE newObj = new TelraNia.SiiDte.SubTotDTE(getElementName());
			// The new item's contents are read starting from the matched element's first child
			// element.
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context); // pass in the first known child element
			_coll.add(newObj);
			fireOnCollectionChange();

			xmlChild = xmlChild.getNextSiblingElement();
		}

		// return the current node that we are on 
		return xmlChild;
	}

	public String getTargetNamespace(){

		return _targetNamespace;
	}  

	public String getNamespace(){

		return _targetNamespace;
	}
}
