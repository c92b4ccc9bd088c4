/*
 * Maps an XML element, named RSAPK by default, holding a sequence of two base64 binary children, M
 * and E, onto an object with two BinaryData fields named modulus and exponent. The metadata for
 * the child elements and the empty attribute list is built the first time any instance runs init
 * and is then shared by every instance through static fields. Setters check each value against
 * that metadata before storing it, so init must have run, which both constructors ensure. Cloning
 * rebuilds each binary value with the BinaryData constructor.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class RSAPK extends XmlGeneratedClass
{


    /**
     * Uses RSAPK as the tag. The String constructor lets a parent give this content a different
     * element name.
     */
    public RSAPK()
    {
        this.setElementName("RSAPK");

        this.init();
    }

    public RSAPK(String elemName)
    {
        this.setElementName(elemName);

        this.init();
    }


    /**
     * Sets both binary values to the empty BinaryData and ensures the static metadata exists. Any
     * exception is printed and rethrown as an InternalError, so construction failures surface as
     * an Error.
     */
    protected void init()
    {
        try
        {
            // Writes 0 to the static field shared through Registration each time an instance is
            // constructed or cloned.
            Registration.iRegistrationIndicator = 0;
            modulus = BinaryData.getEmpty();
            exponent = BinaryData.getEmpty();
            // The attribute list is empty for this element, but it is built once here alongside
            // the element list.
            getClassAttributeInfo();
            // Needed before setM or setE, which read entries 0 and 1 of this array.
            getClassElementInfo();
        }
        catch (LtException ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    /**
    * Creates a duplicate of the object (deep clone).
    *
    * @return A copy of this object
    */
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            if (false)
            {
                throw (LtException) null;
            }
            // super.clone copies the field references. init then replaces them with the empty
            // BinaryData before the lines below assign new objects.
            RSAPK newObj = (RSAPK)super.clone();

            newObj.init();

             // Each field of the copy is built by passing this object's value to the BinaryData
             // constructor, replacing the empty placeholder set by init.
             newObj.modulus = new BinaryData( this.modulus);
    newObj.exponent = new BinaryData( this.exponent);
            return newObj;
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
        catch( LtException ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
    }
    /**
     * Binary content of the M child, initially the empty BinaryData.
     */
    protected BinaryData modulus;
     /**
      * Binary content of the E child, initially the empty BinaryData.
      */
     protected BinaryData exponent;

    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    public BinaryData getM() throws LtException
    {

         return this.modulus;

     }

    public void setM(BinaryData value) throws LtException
    {

        // Entry 0 is the M description. The value is stored only if this check returns without
        // throwing.
        this._elementInfo[0].checkRestriction(value);

         this.modulus = value;

     }

    public BinaryData getE() throws LtException
    {

         return this.exponent;

     }

    public void setE(BinaryData value) throws LtException
    {

        // Entry 1 is the E description, so reordering the entries in getClassElementInfo would
        // check E against M's rules.
        this._elementInfo[1].checkRestriction(value);

         this.exponent = value;

     }

    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase()
    {
        return this;
    }

    /**
     * Empty, so events passed in by the base class are ignored.
     */
    protected void onEvent(XmlObjectBase valueBase, int eventType, Object obj) throws LtInvalidStateException
    {
    }

    /**
     * Static caches, one set for this class, filled on first use. RSAPKA keeps its own set for an
     * element with the same name.
     */
    private static ParentElementInfo _parentElementInfo = null;
    /**
     * volatile guarantees that other threads see the array fully built once it has been assigned.
     */
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    protected ParentElementInfo getClassInfo() throws Exception
    {
        // Created on the first call and returned unchanged afterwards.
        if (_parentElementInfo == null)
        {
            // Describes the element as a sequence group named RSAPK in this class's namespace.
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "RSAPK", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        // Built once, in a fixed order: M at index 0 for setM and E at index 1 for setE.
        if (_elementInfo == null)
        {
            // Getter and setter are found from class and method names given as strings, so a
            // rename means updating these strings. Each child's text is converted as base64 binary
            // after whitespace is collapsed.
            _elementInfo = new ElementInfo[] {
            new ElementInfoSeqPrimMnd("M", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.RSAPK", "getM"), findSetterMethod( "TelraNia.SiiDte.RSAPK", "setM", "com.daltenex.ltxmllib12.BinaryData"),
            null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "" , "-1" , "-1" , "" , "" , "" , "" , "-1" )),
            new ElementInfoSeqPrimMnd("E", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.RSAPK", "getE"), findSetterMethod( "TelraNia.SiiDte.RSAPK", "setE", "com.daltenex.ltxmllib12.BinaryData"),
            null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "" , "-1" , "-1" , "" , "" , "" , "" , "-1" ))
        };
        }
        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
             // An empty array, not null, because the element has no attributes.
             _attributeInfo = new AttributeInfo[] {
        };
        }
        return _attributeInfo;
    }
}
