/*
 * Holds an ordered list of SubTotInfoB items that share one element name and namespace, with
 * minimum and maximum counts checked when writing. Objects added from outside are renamed to the
 * collection's element name. Writing checks the count and then writes each item in order. Reading
 * consumes consecutive matching sibling elements and returns the first one that does not match, so
 * the caller can continue from there.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubTotInfoBCol extends XmlCollectionBase {

    protected String _targetNamespace;

    /**
     * minOccurs and maxOccurs are only stored here; validateCount enforces them when the list is
     * written.
     */
    public SubTotInfoBCol(final String elementName, final String targetNamespace, final int minOccurs, final int maxOccurs) {
        _targetNamespace = targetNamespace;
        setElementName(elementName);
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }

    /**
     * Appends by inserting at the current size.
     */
    public SubTotInfoB add(final SubTotInfoB newCls) throws LtException {
        return add(_coll.size(), newCls);
    }

    public SubTotInfoB add(final int index, final SubTotInfoB newCls) throws LtException {
        // Renames the supplied object to the collection's element name, so it is written under
        // that name whatever name it was built with.
        setElementName(newCls.getBase(), getElementName());
        _coll.add(index, newCls);
        fireOnCollectionChange();
        return newCls;
    }

    public SubTotInfoB add() throws LtException {
        return add(_coll.size());
    }

    public SubTotInfoB add(final int index) throws LtException {
        // A new object is built with the collection's name, so no renaming is needed.
        SubTotInfoB newObject = new SubTotInfoB(getElementName());
        _coll.add(index, newObject);
        fireOnCollectionChange();
        return newObject;
    }

    public SubTotInfoB getItem(final int index) {
        return (SubTotInfoB) _coll.get(index);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            SubTotInfoBCol newObject = (SubTotInfoBCol) super.clone();
            // Adds a separate clone of each item, in order, so the copy shares no items with this
            // list.
            for (Iterator itr = _coll.iterator(); itr.hasNext();) {
                newObject._coll.add(((SubTotInfoB) itr.next()).clone());
            }
            return newObject;
        }
        catch (final CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    @Override
    protected void attributesToXml(final XmlTextWriter xmlOut, final XmlSerializationContext context) throws LtException, IOException {

    }

    @Override
    protected void toXml(final XmlTextWriter xmlOut, final boolean bRegisterNamespaces, final String namespaceUri,
            final XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException {

        // Runs before any item is written, so a count outside the bounds fails before partial
        // output.
        validateCount(context);

        for (final Iterator itr = _coll.iterator(); itr.hasNext();) {
            final SubTotInfoB oObj = (SubTotInfoB) itr.next();
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
    }

    @Override
    protected XmlElement fromXml(final XmlElement xmlParent, XmlElement xmlChild, final XmlSerializationContext context,
            boolean isOptionalChoice) throws LtException {

        XmlElement nextChild = xmlChild;
        // Stops at the first sibling whose name or namespace differs, or at the end. For example,
        // three SubTotInfo elements followed by another element add three items and return that
        // element; a null xmlChild adds nothing and returns null.
        while (nextChild != null && CompareElement(context, nextChild, getElementName(), _targetNamespace)) {
            SubTotInfoB newObj = new SubTotInfoB(getElementName());
            // Reads the item's contents starting at its first child element.
            fromXml(newObj.getBase(), nextChild, nextChild.getFirstChildElement(), context);
            _coll.add(newObj);
            fireOnCollectionChange();
            // Moves to the next sibling element; this becomes the return value once the loop
            // stops.
            nextChild = nextChild.getNextSiblingElement();
        }
        return nextChild;
    }

    @Override
    public String getTargetNamespace() {
        return _targetNamespace;
    }

    public String getNamespace() {
        return _targetNamespace;
    }
}
