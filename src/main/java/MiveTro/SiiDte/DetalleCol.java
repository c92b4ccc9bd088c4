/*
 * A list of Detalle items that reads and writes them as repeated elements sharing one element name
 * and namespace. The name, namespace and allowed occurrence bounds are given at construction.
 * Every add path stores the item under the collection's element name and fires a change notice.
 * toXml writes the items in list order, and fromXml reads consecutive matching siblings into new
 * items.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class DetalleCol extends XmlCollectionBase {
    protected String _targetNamespace;

    public DetalleCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs) {
        _targetNamespace = targetNamespace;
        setElementName(elementName);
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }

    public Detalle add(Detalle newCls) throws LtException {
        // Appends by inserting at the current size.
        return add(_coll.size(), newCls);
    }

    public Detalle add(final int index, Detalle newCls) throws LtException {
        // An item passed in takes the collection's element name, so whatever name it had, it is
        // written as one of these repeated elements.
        setElementName(newCls.getBase(), getElementName());
        _coll.add(index, newCls);
        fireOnCollectionChange();
        return newCls;
    }

    public Detalle add() throws LtException {
        return add(_coll.size());
    }

    public Detalle add(final int index) throws LtException {
        // Builds a new item with the collection's element name and returns it for the caller to
        // fill in.
        Detalle newObject = new Detalle(getElementName());
        _coll.add(index, newObject);
        fireOnCollectionChange();
        return newObject;
    }

    public Detalle getItem(final int index) {
        return (Detalle) _coll.get(index);
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            DetalleCol newObject = (DetalleCol) super.clone();

            Iterator itr = _coll.iterator();
            while (itr.hasNext()) {
                newObject._coll.add(((Detalle) itr.next()).clone());
            }
            return newObject;
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException {
        // do nothing
    }

    protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException {
        // validateCount runs before the loop, so if it throws, nothing of this collection is
        // written.
        validateCount(context);
        Iterator itr = _coll.iterator();
        while (itr.hasNext()) {
            Detalle oObj = (Detalle) itr.next();
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
    }

    protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException {
        // Calling functions supply us with the first element they think may
        // be an instance of our type. This means we just have to keep looking for more
        // as long as we find them
        while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace)) {
            Detalle newObj = new Detalle(getElementName());
            // The new item reads from the matched element's first child element, that is, its own
            // contents.
            fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
            _coll.add(newObj);
            fireOnCollectionChange();
            // Stepping to the next sibling lets a run of matching elements fill the list. The loop
            // stops at null or at the first element with another name or namespace.
            xmlChild = xmlChild.getNextSiblingElement();
        }
        // The returned element, possibly null, is where the caller resumes parsing.
        return xmlChild;
    }

    public String getTargetNamespace() { return _targetNamespace; }
    public String getNamespace() { return _targetNamespace; }
}
