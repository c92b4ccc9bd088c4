package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * This collection can only contain classes of type Referencia.
 */

public class ReferenciaCol extends XmlCollectionBase
{

    /**
     * Namespace for member elements; fromXml matches children against it together with the element
     * name.
     */
    protected String _targetNamespace;

    /**
     * Constructor indicating the XML element name specific to this collection and XSD related information
     */
    public ReferenciaCol(String elementName, String targetNamespace, int minOcurrs, int maxOccurs) {
        _targetNamespace = targetNamespace;
        setElementName(elementName);
        _minOccurs = minOcurrs;
        _maxOccurs = maxOccurs;
    }


    /**
     * Appends at the end; same as add(count, newCls).
     */
    public Referencia add(Referencia  newCls) throws LtException
    {
        return add(_coll.size(), newCls);
    }

    /**
     * Use this to add an existing instance of Referencia
     *
     * @param index The collection position of where to add the object
     * @param newCls The Object to add to the collection
     * @return The new member of the collection
     * @throws LtException
     */
    public Referencia add(int index,  Referencia newCls) throws LtException
    {
        // give the new object this collection's element name
        setElementName(newCls.getBase(), getElementName());

        // Index must lie within 0 to the current size, or the list throws; minOccurs and maxOccurs
        // are not checked here.
        _coll.add(index, newCls);
        fireOnCollectionChange();
        return newCls;
    }

    /**
     * Use this to add a new instance of Referencia
     * @return The new member of the collection
     * @throws LtException
     */
    public Referencia  add() throws LtException
    {
        return add(_coll.size());
    }

    /**
     * Use this to add a new instance of Referencia at a certain index
     *
     * @param index The position where to add the new member
     * @return The new member of the collection
     * @throws LtException
     */
    public Referencia  add(int index) throws LtException
    {
        // A fresh member already carries the collection's element name, so no rename is needed.
        Referencia newObject = new Referencia(getElementName());
        _coll.add(index, newObject);
        fireOnCollectionChange();
        return newObject;
    }

    public Referencia  getItem( int index)
    {
        return (Referencia ) _coll.get(index);
    }


    /**
 * Override the clone method;
 */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        try {


        // The copy is filled below by appending into newObject._coll, so the superclass clone is
        // expected to leave that list empty; if it shared or copied the list, members would appear
        // twice.
        ReferenciaCol newObject =  (ReferenciaCol) super.clone();

        Iterator itr = _coll.iterator();

        while (itr.hasNext()) {
            // Each member is cloned in turn, so the copy holds no Referencia objects in common
            // with the source.
            newObject._coll.add(((Referencia ) itr.next()).clone());
        }

        return newObject;
        } catch (CloneNotSupportedException e)  {
             e.printStackTrace();
            throw  new InternalError();
        }
    }
    // Base methods
    @ Override
    protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
    {
    }

    @ Override
    protected void toXml(XmlTextWriter xmlOut,  boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException {

        // Fails serialization when the member count lies outside minOccurs and maxOccurs, before
        // anything is written.
        validateCount(context);


        Iterator itr = _coll.iterator();
        while (itr.hasNext() ) {
            Referencia  oObj = (Referencia ) itr.next();
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
    }


    @ Override
    protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
    {
        // Consumes consecutive siblings that match name and namespace; stops at the first
        // non-matching element and returns it so the parent can continue its sequence from there.
        while (xmlChild != null && CompareElement(context,xmlChild, getElementName(), _targetNamespace) ) {
            Referencia  oObj = new Referencia (getElementName());

            // Children of each element are read into the new member before it is added, so a parse
            // failure leaves it out of the collection.
            fromXml(oObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);

            _coll.add(oObj);
            fireOnCollectionChange();

            xmlChild = xmlChild.getNextSiblingElement();

        }
        return xmlChild;
    }

    @Override
    public String getTargetNamespace()
    {
        return _targetNamespace;
    }

    @Override
    public String getNamespace()
    {
        return _targetNamespace;
    }
}
