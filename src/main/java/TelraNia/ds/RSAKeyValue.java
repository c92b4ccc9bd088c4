/*
 * Holds the Modulus and Exponent children of an RSA key element as base64 binary values, bound to
 * the XML base class through metadata tables built once per class. Each constructor names the
 * element and calls init, which sets both values to empty BinaryData and builds the static
 * attribute and element tables. The setters then look up their own entry in the element table by
 * position and check the value before storing it. clone rebuilds a shallow copy through init and
 * gives it its own BinaryData objects, and the empty onEvent ignores every library event.
 */
package TelraNia.ds;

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

public class RSAKeyValue extends XmlGeneratedClass
{

    public RSAKeyValue()
    {
        super();
        setElementName("RSAKeyValue");
        init();
    }
    /**
     * Takes a caller-chosen element name instead of RSAKeyValue; init still runs afterwards, so
     * the tables exist before any setter is used.
     */
    public RSAKeyValue(String sElementName)
    {
        super();
        setElementName(sElementName);
        init();
    }

    // -------------------------------------
    // CLASS MEMBERS
    // -------------------------------------

    // Declare the class members that correspond to XML elements
    protected BinaryData _modulus;
    protected BinaryData _exponent;

    // -------------------------------------
    // PROPERTIES ( MEMBER METHODS )
    // -------------------------------------
    protected void init()
    {
        // Both values start as BinaryData.getEmpty() rather than null, so the getters return a
        // value on a fresh object. Building the tables here makes _elementInfo non-null before
        // setModulus or setExponent index into it. Any failure is printed and rethrown as an
        // InternalError, so construction does not finish with the tables missing.
        try
        {
            Registration.iRegistrationIndicator = 0;
            _modulus = BinaryData.getEmpty();
            _exponent = BinaryData.getEmpty();
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch (LtException ltExc)
        {
            ltExc.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            // super.clone copies the fields shallowly and init then resets them. The next two
            // lines give the copy new BinaryData objects built from this instance's values, so the
            // two objects do not share the same BinaryData references.
            RSAKeyValue retClass = (RSAKeyValue) super.clone();
            retClass.init();
            retClass._modulus = new BinaryData(_modulus);
            retClass._exponent = new BinaryData(_exponent);
            return retClass;
        }
        catch (CloneNotSupportedException ltExc)
        {
            ltExc.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    public String getTargetNamespace()
    {
        return "http://www.w3.org/2000/09/xmldsig#";
    }
    /**
     * Get the value of the element Modulus (base64Binary) as BinaryData
     */
    public BinaryData getModulus() throws LtException
    {
        return _modulus;
    }
    /**
     * Set the value of the element Modulus (base64Binary) as BinaryData
     */
    public void setModulus(BinaryData value) throws LtException
    {
        // Index 0 must stay the Modulus entry in getClassElementInfo. The check runs before the
        // assignment, so a rejected value leaves the old modulus in place.
        ElementInfo ei = _elementInfo[0];
        ei.checkRestriction(value);
        _modulus = value;
    }
    /**
     * Get the value of the element Exponent (base64Binary) as BinaryData
     */
    public BinaryData getExponent() throws LtException
    {
        return _exponent;
    }
    /**
     * Set the value of the element Exponent (base64Binary) as BinaryData
     */
    public void setExponent(BinaryData value) throws LtException
    {
        // Index 1 is the Exponent entry. As in setModulus, a value that fails the check is not
        // stored.
        ElementInfo ei = _elementInfo[1];
        ei.checkRestriction(value);
        _exponent = value;
    }

    // -------------------------------------
    // XML LINKAGE METHODS
    // -------------------------------------
    public String getNamespace()
    {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    public XmlObjectBase getBase()
    {
        return this;
    }

    protected void onEvent(XmlObjectBase source, int eventCode, Object eventArgs) throws LtInvalidStateException
    {
    }

    // -------------------------------------
    // CLASS METHODS AND DATA
    // -------------------------------------

    private static ParentElementInfo _parentElementInfo = null;

    /**
     * Shared by all instances and built lazily. Because the table is filled in a local array
     * before this volatile field is set, other threads read either null or the complete table,
     * never a half-filled one.
     */
    private static volatile ElementInfo[] _elementInfo = null;

    private static AttributeInfo[] _attributeInfo = null;

    protected ParentElementInfo getClassInfo() throws Exception
    {
        if(_parentElementInfo == null)
        {
            // Sequence group: Modulus comes before Exponent, in the order of the element table.
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "RSAKeyValue", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
        }

        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if(_elementInfo == null)
        {
            // The array order fixes the positions that setModulus and setExponent read. The getter
            // and setter names are passed as strings, so they must match the real method names for
            // the lookups to find them.
            ElementInfo[] elementInfo = new ElementInfo[2];

            elementInfo[0] = new ElementInfoSeqPrimMnd("Modulus", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.ds.RSAKeyValue", "getModulus"), findSetterMethod("TelraNia.ds.RSAKeyValue", "setModulus", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));

            elementInfo[1] = new ElementInfoSeqPrimMnd("Exponent", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.ds.RSAKeyValue", "getExponent"), findSetterMethod("TelraNia.ds.RSAKeyValue", "setExponent", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
            _elementInfo = elementInfo;

        }

        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if(_attributeInfo == null)
        {
            // An empty but non-null table, because this element has no attributes.
            _attributeInfo = new AttributeInfo[0];

        }

        return _attributeInfo;
    }

}
