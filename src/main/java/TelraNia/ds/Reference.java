/*
 * Models a reference inside an XML signature: a URI attribute, a Transforms child that starts
 * absent, a DigestMethod child that init always creates, and a base64 DigestValue. Constructors
 * set the element name and call init, which fills in defaults and builds the static attribute and
 * element tables. Setters index into those tables by position, using attribute 0 for URI and
 * element 2 for DigestValue. Child objects passed to setTransforms and setDigestMethod are renamed
 * to the element they occupy before they are stored. clone resets a shallow copy through init and
 * then clones each child, so the copy holds separate child objects.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Reference extends XmlGeneratedClass
{

    public Reference()
    {
        super();
        setElementName("Reference");
        init();
    }
    /**
     * Takes a custom element name; init runs after it, so the tables and defaults exist either
     * way.
     */
    public Reference(String sElementName)
    {
        super();
        setElementName(sElementName);
        init();
    }

    // -------------------------------------
    // CLASS MEMBERS
    // -------------------------------------

    // Declare the class members that correspond to XML attributes
    protected String _uRI;
    // Declare the class members that correspond to XML elements
    protected Transforms _transforms;
    protected DigestMethod _digestMethod;
    protected BinaryData _digestValue;

    // -------------------------------------
    // PROPERTIES ( MEMBER METHODS )
    // -------------------------------------
    protected void init()
    {
        // Transforms starts null, which means the element is absent. DigestMethod starts as a new
        // object named DigestMethod, so a fresh Reference already has that child. URI and
        // DigestValue start empty rather than null. Building the tables here makes _attributeInfo
        // and _elementInfo ready before setURI or setDigestValue index into them.
        try
        {
            Registration.iRegistrationIndicator = 0;
            _uRI = "";
            _transforms = null;
            _digestMethod = new DigestMethod("DigestMethod");
            _digestValue = BinaryData.getEmpty();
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
            // After super.clone the copy still points at this object's children, and init replaces
            // them with defaults. The lines below then give the copy clones of Transforms and
            // DigestMethod, a new BinaryData for the digest, and the same URI string, which is
            // safe to share because strings are immutable.
            Reference retClass = (Reference) super.clone();
            retClass.init();
            retClass._uRI = _uRI;
            retClass._transforms = null;
            if (_transforms != null)
                retClass._transforms = (Transforms) _transforms.clone();
            // Left null when the source has no DigestMethod, instead of keeping the fresh default
            // that init created.
            retClass._digestMethod = null;
            if (_digestMethod != null)
                retClass._digestMethod = (DigestMethod) _digestMethod.clone();
            retClass._digestValue = new BinaryData(_digestValue);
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
     * Get the value of the attribute URI (java.lang.String) as java.lang.String
     * type
     */
    public String getURI() throws LtException
    {
        return _uRI;
    }
    /**
     * Set the value of the attribute URI (java.lang.String) as java.lang.String
     * type
     */
    public void setURI(String value) throws LtException
    {
        // Whitespace is collapsed before the restriction check, so the check and the stored value
        // both see the collapsed form. For example, "  a   b " becomes "a b" under the XML Schema
        // collapse rule.
        value = WhitespaceUtils.collapse(value);
        // Entry 0 of the attribute table is the URI attribute. A rejected value leaves _uRI
        // unchanged, because the assignment comes after the check.
        AttributeInfoPrimitive aiPrimitive = (AttributeInfoPrimitive)_attributeInfo[0];
        aiPrimitive.checkRestriction(value);
        _uRI = value;
    }
    /**
     * Get the value of the element Transforms as its base Transforms class. This
     * method will return null if the element is not present.
     */
    public Transforms getTransforms()
    {
        return _transforms;
    }
    /**
     * Set the value of the element Transforms as its base Transforms class. To
     * remove the element, set it to null.
     */
    public void setTransforms( Transforms value) throws LtException
    {
        // Null removes the element. Otherwise the given object's element name is set to
        // Transforms, whatever name it was constructed with.
        if(value == null)
        {
            _transforms = null;
        }
        else
        {
            setElementName(value.getBase(), "Transforms");
            _transforms = value;
        }
    }
    /**
     * Get the value of the element DigestMethod as a DigestMethod class
     */
    public DigestMethod getDigestMethod()
    {
        return _digestMethod;
    }
    /**
     * Set the value of the element DigestMethod as a DigestMethod class
     */
    public void setDigestMethod(DigestMethod value) throws LtException
    {
        // The null test runs first, and then the child is renamed DigestMethod before it is
        // stored.
        throw_IfPropertyIsNull(value, "DigestMethod");
        if(value != null)
            setElementName(value.getBase(), "DigestMethod");
        _digestMethod = value;
    }
    /**
     * Get the value of the element DigestValue (base64Binary) as BinaryData
     */
    public BinaryData getDigestValue() throws LtException
    {
        return _digestValue;
    }
    /**
     * Set the value of the element DigestValue (base64Binary) as BinaryData
     */
    public void setDigestValue(BinaryData value) throws LtException
    {
        // Index 2 is the DigestValue entry in getClassElementInfo. Reordering that table would
        // make this line check against the wrong element.
        ElementInfo ei = _elementInfo[2];
        ei.checkRestriction(value);
        _digestValue = value;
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
     * Shared by every instance and built on first use. It is filled as a local array before this
     * volatile field is assigned, so other threads never read a partly filled table.
     */
    private static volatile ElementInfo[] _elementInfo = null;

    private static AttributeInfo[] _attributeInfo = null;

    protected ParentElementInfo getClassInfo() throws Exception
    {
        if(_parentElementInfo == null)
        {
            // Sequence group: the children follow the order of the element table, which is
            // Transforms, DigestMethod, then DigestValue.
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Reference", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
        }

        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if(_elementInfo == null)
        {
            // Three entries: entries 0 and 1 use different element info classes, each tied to its
            // child class, and entry 2 describes a base64 primitive with collapsed whitespace. The
            // setters rely on these positions.
            ElementInfo[] elementInfo = new ElementInfo[3];

            elementInfo[0] = new ElementInfoSeqClsOpt("Transforms", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.ds.Reference", "getTransforms"), findSetterMethod("TelraNia.ds.Reference", "setTransforms", "TelraNia.ds.Transforms"), XmlElementType.Element, Class.forName("TelraNia.ds.Transforms"));

            elementInfo[1] = new ElementInfoSeqClsMnd("DigestMethod", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.ds.Reference", "getDigestMethod"), findSetterMethod("TelraNia.ds.Reference", "setDigestMethod", "TelraNia.ds.DigestMethod"), XmlElementType.Element, Class.forName("TelraNia.ds.DigestMethod"), false);

            elementInfo[2] = new ElementInfoSeqPrimMnd("DigestValue", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.ds.Reference", "getDigestValue"), findSetterMethod("TelraNia.ds.Reference", "setDigestValue", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
            _elementInfo = elementInfo;

        }

        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if(_attributeInfo == null)
        {
            _attributeInfo = new AttributeInfo[1];

            // The namespace argument is empty here, while the elements carry the signature
            // namespace, so URI is registered without a namespace. The getter and setter are found
            // by name strings, so renaming either method breaks this lookup.
            _attributeInfo[0] = new AttributeInfoPrimitive("URI", "", findGetterMethod("TelraNia.ds.Reference", "getURI"), findSetterMethod("TelraNia.ds.Reference", "setURI", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);
        }

        return _attributeInfo;
    }

}
