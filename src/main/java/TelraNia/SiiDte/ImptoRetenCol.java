package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Typed list of ImptoReten items that reads and writes one repeated XML element under a single
 * element name and namespace.
 */
@SuppressWarnings("serial")
public class ImptoRetenCol extends XmlCollectionBase
{
  /**
   * The min and max occurrence bounds are only stored here; they are checked by validateCount when
   * writing, not when items are added.
   */
  public ImptoRetenCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
  {
    _targetNamespace = targetNamespace;
    setElementName(elementName);
    _minOccurs = minOccurs;
    _maxOccurs = maxOccurs;
  }

  /**
   * add an optional element at the end
   */
  public ImptoReten add(ImptoReten newCls) throws LtException
  {
    return add(_coll.size(), newCls);
  }

  /**
   * add an optional element at the given index
   */
  public ImptoReten add(int index, ImptoReten newCls) throws LtException
  {
    // Renames the incoming item to this collection's element name, so an item built under another
    // name is written under the name of this collection.
    setElementName(newCls.getBase(), this.getElementName());
    _coll.add(index, newCls);
    fireOnCollectionChange();
    return newCls;
  }

  /**
   * add an optional element at the end
   */
  public ImptoReten add() throws LtException
  {
    // Creates a fresh ImptoReten named after this collection and appends it at the end.
    return add(_coll.size());
  }

  /**
   * add an optional element at the given index
   */
  public ImptoReten add(int index) throws LtException
  {
    // Index follows List.add rules: zero up to the current size, anything else throws.
    ImptoReten newObject = new ImptoReten(this.getElementName());
    _coll.add(index, newObject);
    fireOnCollectionChange();
    return newObject;
  }

  /**
   * get the element at the given index
   */
  public ImptoReten getItem(int index)
  {
    return (ImptoReten) _coll.get(index);
  }

  /**
   * Make a deep clone of this object
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {

    try
    {
      // super.clone shares the same backing list, so each item is cloned and added to the copy's
      // list.
      ImptoRetenCol newObject = (ImptoRetenCol) super.clone();

      for (@SuppressWarnings("rawtypes")
      Iterator itr = this._coll.iterator(); itr.hasNext();)
      {
        newObject._coll.add(((ImptoReten) itr.next()).clone());
      }

      return newObject;
    }
    catch (CloneNotSupportedException e)
    {
      // should not hit this point
      e.printStackTrace();
      throw new InternalError();
    }
  }

  protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
  {
  }

  protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri,
      XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
  {
    // Fails before anything is written if the item count is outside the min and max given to the
    // constructor.
    validateCount(context);

    // write each element
    for (@SuppressWarnings("rawtypes")
    Iterator itr = _coll.iterator(); itr.hasNext();)
    {
      ImptoReten oObj = (ImptoReten) itr.next();
      // Each item is written in the collection's target namespace, not its own.
      toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
    }
  }

  /**
   * Consumes consecutive sibling elements that match this name and namespace, and stops at the
   * first one that does not match or at the end. Returns that element so the parent can keep
   * parsing from it. With a null child nothing is read.
   */
  protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context,
      boolean isOptionalChoice) throws LtException
  {
    // now get each Base Element
    while (xmlChild != null && CompareElement(context, xmlChild, this.getElementName(), _targetNamespace))
    {
      // create a new element
      ImptoReten newObj = new ImptoReten(this.getElementName());

      // from XML within this element
      fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);

      // store it
      _coll.add(newObj);

      // Fires once per parsed item, not once per batch.
      fireOnCollectionChange();

      // get the next one
      xmlChild = xmlChild.getNextSiblingElement();
    }

    // return the first element that was not consumed
    return xmlChild;
  }

  public String getTargetNamespace()
  {
    return _targetNamespace;
  }

  public String getNamespace()
  {
    return _targetNamespace;
  }

  protected String _targetNamespace;
}
