/*
 * Holds an ordered list of SubTotInfo objects that are written and read as repeated sibling
 * elements sharing the collection's element name and namespace. Every add path gives its item that
 * element name, either by renaming a supplied object or by constructing a new one with it, and
 * then fires a collection-change event. Writing first checks the item count against the bounds
 * given at construction. Reading consumes matching siblings until one does not match.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubTotInfoCol extends XmlCollectionBase {
  
//#region MemberVariables
    // Begin Member Variables

    protected String _targetNamespace;

    // End Member Variables

//#endregion MemberVariables

//#region Constructors

  public SubTotInfoCol( String   elementName, String  targetNamespace, int minOccurs, int maxOccurs) 
  {
          _targetNamespace = targetNamespace;
          setElementName(elementName);
          // These occurrence bounds are what validateCount checks when the collection is written.
          _minOccurs = minOccurs;
          _maxOccurs = maxOccurs;
  
  }

//#endregion Constructors

//#region General Implementation

    public SubTotInfo add(SubTotInfo newCls) throws LtException {
        SubTotInfo iRetObj = null;
    
            // Appends at the end by inserting at the current size.
            iRetObj = this.add(_coll.size(), newCls);
    
        return iRetObj;
    }

    public SubTotInfo add(int index, SubTotInfo newCls) throws LtException {
        SubTotInfo iRetObj = newCls;
        // The supplied object is renamed to the collection's element name so it serializes under
        // that name whatever it was created with; the object itself is stored, not a copy.
        this.setElementName(iRetObj.getBase(), this.getElementName());
        _coll.add(index, newCls);
    
        this.fireOnCollectionChange( );
        return iRetObj;
    }

    public SubTotInfo add() throws LtException {
        SubTotInfo iRetObj = null;
    
        iRetObj = this.add(_coll.size());
    
        return iRetObj;
    }

    public SubTotInfo add(int index) throws LtException {
        SubTotInfo iRetObj;
        // A new item is constructed with the collection's element name, so it needs no renaming.
        iRetObj = new SubTotInfo(this.getElementName());
        _coll.add(index, iRetObj);
    
        this.fireOnCollectionChange( );
        return iRetObj;
    }

    public SubTotInfo getItem(int index) {
        SubTotInfo iRetObj = null;
    
        iRetObj = (SubTotInfo)_coll.get(index);
    
        return iRetObj;
    }

    public Object clone() throws CloneNotSupportedException
    {
      try {
        SubTotInfoCol newObject = (SubTotInfoCol)super.clone();

        // Each item is cloned with SubTotInfo.clone in iteration order and appended to the new
        // collection's list.
        Iterator itr = _coll.iterator();
        while (itr.hasNext()) {
          newObject._coll.add((SubTotInfo)((SubTotInfo)itr.next()).clone());
        }
        return newObject;
      }  
      catch (CloneNotSupportedException e)
      {
        e.printStackTrace();
        throw new InternalError();
      }
      
    }

//#endregion General Implementation

//#region Serialization

    public String getNamespace() {
        return _targetNamespace;
    }

    public String getTargetNamespace()
    {
        return this._targetNamespace;
    }

    protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
    {
        //No attributes , let aggregated object handle these themselves
    }

    protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String  namespaceUri, XmlSerializationContext context, boolean  isOptionalChoice) throws LtException, IOException
    {   
        // The count bounds are checked before any item is written.
        this.validateCount(context);

        Iterator itr = _coll.iterator();

        while (itr.hasNext())
        {
              SubTotInfo oObj = (SubTotInfo)itr.next();
              // Serialize using our Namespace URI here.
              this.toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }

    }

    protected XmlElement fromXml(XmlElement xmlParent, XmlElement currNode, XmlSerializationContext context, boolean  isOptionalChoice) throws LtException
    {
        XmlElement wRetObj = null;

        XmlElement xmlChild = currNode;

        // Reading stops at the end of the siblings or at the first one whose name or namespace
        // differs from the collection's.
        while (xmlChild != null && this.CompareElement(context, xmlChild, this.getElementName(), this._targetNamespace))
        {
            // Create a new instance of the SubTotInfo class and deserialize that
            SubTotInfo newObj = new SubTotInfo(this.getElementName());

            this.fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);

            _coll.add(newObj);
            this.fireOnCollectionChange();
  
            // The next element to deserialize is the sibling node
            xmlChild = xmlChild.getNextSiblingElement();
        }

        // The first element not consumed, or null, is returned so the caller resumes parsing from
        // there.
        wRetObj = xmlChild;
        return wRetObj; 

    }

//#endregion Serialization

}
