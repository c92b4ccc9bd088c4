/*
 * Keeps an ordered list of Subcantidad items under a single element name and namespace, and
 * serializes them as a run of repeated sibling elements. All add overloads insert into the
 * inherited _coll list and then fire the collection-change event. fromXml appends parsed items to
 * that same list. toXml calls validateCount with the context before it writes the items in list
 * order, each under the collection's target namespace.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubcantidadCol extends XmlCollectionBase {

    protected String _targetNamespace;

    /**
     * Stores the namespace used for both matching and writing elements, and keeps minOccurs and
     * maxOccurs in the inherited count fields.
     */
    public SubcantidadCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs) {
        super();

        this._targetNamespace = targetNamespace;
        this.setElementName(elementName);
        this._minOccurs = minOccurs;
        this._maxOccurs = maxOccurs;;
    }

    public Subcantidad add(Subcantidad newCls) throws LtException {
        // Passing the current size as the index puts the new item at the end of the list.
        return this.add(this._coll.size(), newCls);
    }

    public Subcantidad add(int index, Subcantidad newCls) throws LtException {
        // Forcing the collection's element name onto the item keeps every member under the same
        // tag, whatever name the item was created with.
        setElementName(newCls.getBase(), getElementName());
        this._coll.add(index, newCls);
        this.fireOnCollectionChange();
        return newCls;
    }

    public Subcantidad add() throws LtException {
        return this.add(this._coll.size());
    }

    public Subcantidad add(int index) throws LtException {
        // A new empty item is named after the collection so that it fits the run without renaming.
        Subcantidad newObject = new Subcantidad(this.getElementName());
        this._coll.add(index, newObject);
        this.fireOnCollectionChange();

        return newObject;
    }

    public Subcantidad getItem(int index) {
        return (Subcantidad) _coll.get(index);
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            SubcantidadCol newObject = (SubcantidadCol) super.clone();

            // Each existing item is cloned and added, in the same order, to the copy's list.
            for (Iterator itr = _coll.iterator(); itr.hasNext();) {
                newObject._coll.add(((Subcantidad) itr.next()).clone());
            }

            return newObject;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context)
            throws LtException, IOException {
        // no attributes
    }

    protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri,
            XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException {
        this.validateCount(context);

        for (Iterator itr = _coll.iterator(); itr.hasNext();) {
            Subcantidad oObj = (Subcantidad) itr.next();
            // Items are written without namespace registration, each under the collection's target
            // namespace.
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
    }

    protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context,
            boolean isOptionalChoice) throws LtException {
        // Reads while the current sibling matches this collection's name and namespace. Each match
        // becomes a new item parsed from its first child element. For siblings X, X, Y with
        // element name X, two items are added and Y is returned for the caller to continue from.
        // Null is returned when no sibling follows.
        while (xmlChild != null
                && CompareElement(context, xmlChild, getElementName(), _targetNamespace)) {
            Subcantidad newObj = new Subcantidad(getElementName());
            fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
            _coll.add(newObj);
            this.fireOnCollectionChange();
            xmlChild = xmlChild.getNextSiblingElement();
        }

        return xmlChild;
    }

    public String getTargetNamespace() {
        return _targetNamespace;
    }

    public String getNamespace() {
        return _targetNamespace;
    }
}
