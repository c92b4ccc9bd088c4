package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class TEDB extends XmlGeneratedClass {

    public TEDB() {
        // Set the name of the element that this generated class represents
        setElementName("TED");

        // Init variables etc.
        init();
    }

    /**
	 * @param elementName  - the name of the element that we are reading/creating
	 */
    public TEDB(String elementName) {
        // Set the name of the element that this generated class represents
        setElementName(elementName);

        // Init variables etc.
        init();
    }

    /**
	 * Initialise all variables etc.
	 */
    protected void init() {
        // Assigning the static indicator forces the Registration class to load and run its static
        // initialisation before any class metadata below is built.
        try {
            // Make sure that our class information is registered before we use it.
            TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;

            // Init attributes
            _version = Conversions.convertStringFromString("1.0", WhitespaceRule.Collapse);

            // Init elements
            _dD = new TelraNia.SiiDte.DDB("DD");
            // Both child elements start as empty objects, so a fresh TED always has a DD and an
            // FRMT to fill in.
            _fRMT = new TelraNia.SiiDte.FRMTB("FRMT");

            // init class information
            getClassAttributeInfo();
            // Building the metadata here means a failure in the reflection lookups shows up at
            // construction time, not at the first read or write.
            getClassElementInfo();
        } catch (LtException ltEx) {
            ltEx.printStackTrace();
            // Any failure during setup is rethrown as an unchecked InternalError, so the
            // constructors declare no checked exceptions.
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    /**
	 * @see java.lang.Object#clone()
	 */
    public Object clone() throws CloneNotSupportedException {
        // init() runs on the copy first and resets its children, so the copy must then be given
        // its own values from this object.
        try {
            // Make our cloned object
            TEDB newObject = (TEDB) super.clone();

            // Re init the object, so users internal variables are setup
            newObject.init();

            // Clone attributes
            newObject._version = this._version;

            // Clone elements
            newObject._dD = null;
            if (this._dD != null) {
                // Child elements are cloned, so the copy and the original never share a DD or FRMT
                // instance.
                newObject._dD = (TelraNia.SiiDte.DDB) this._dD.clone();
            }
            newObject._fRMT = null;
            if (this._fRMT != null) {
                newObject._fRMT = (TelraNia.SiiDte.FRMTB) this._fRMT.clone();
            }

            // Return our cloned object
            return newObject;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // A clone failure becomes an unchecked InternalError even though the method still
            // declares CloneNotSupportedException.
            throw new InternalError();
        }
    }

    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    /**
	 * @return  - the "version" attribute
	 */
    public String getVersion() throws LtException {
        // Get the value
        return _version;
    }

    /**
	 * @param value - set the "version" attribute
	 */
    public void setVersion(String value) throws LtException {
        // Check this is a readonly attribute with fixed value
        if (!Conversions.convertStringToString(value).equals(Conversions.convertStringToString(_version))) {
            // The value is never stored: a matching value changes nothing and any other value is
            // rejected, so version stays "1.0".
            throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
        }
    }

    /**
	 * @return  - the "DD" element
	 */
    public TelraNia.SiiDte.DDB getDD() {
        // Get the value
        return _dD;
    }

    /**
	 * @param value - set the "DD" element
	 */
    public void setDD(TelraNia.SiiDte.DDB value) throws LtException {
        // Is a required property set
        throw_IfPropertyIsNull(value, "DD");

        // Adjust the element name as might come from a different parent and have a different name
        if (value != null) {
            // The incoming object is renamed to "DD" so it serialises under this parent's element
            // name, whatever name it had before.
            setElementName(value.getBase(), "DD");
        }
        _dD = value;
    }

    /**
	 * @return  - the "FRMT" element
	 */
    public TelraNia.SiiDte.FRMTB getFRMT() {
        // Get the value
        return _fRMT;
    }

    /**
	 * @param value - set the "FRMT" element
	 */
    public void setFRMT(TelraNia.SiiDte.FRMTB value) throws LtException {
        // Is a required property set
        throw_IfPropertyIsNull(value, "FRMT");

        // Adjust the element name as might come from a different parent and have a different name
        if (value != null) {
            // The incoming object is renamed to "FRMT" so it serialises under this parent's
            // element name, whatever name it had before.
            setElementName(value.getBase(), "FRMT");
        }
        _fRMT = value;
    }

    public String getNamespace() {
        // Get the value
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase() {
        // Get the value
        return this;
    }

    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
    }

    /**
	 * Return the class information - this includes the name, type and info about all sub properties
	 * @see com.daltenex.ltxmllib12.XmlObjectBase#getClassInfo()
	 */
    protected ParentElementInfo getClassInfo() throws Exception {
        // Metadata is static and built once, so every TEDB instance shares the same
        // ParentElementInfo.
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "TED", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    /**
	 * Return the element information - this includes the name, type and info about all class level elements
	 * @see com.daltenex.ltxmllib12.XmlObjectBase#getClassElementInfo()
	 */
    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            // The order of this array matches the sequence DD then FRMT. Getter and setter names
            // are looked up by string, so renaming those methods or this class breaks the lookup.
            _elementInfo = new ElementInfo[] { new ElementInfoSeqClsMnd("DD", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TEDB", "getDD"), findSetterMethod("TelraNia.SiiDte.TEDB", "setDD", "TelraNia.SiiDte.DDB"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.DDB"), true), new ElementInfoSeqClsMnd("FRMT", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TEDB", "getFRMT"), findSetterMethod("TelraNia.SiiDte.TEDB", "setFRMT", "TelraNia.SiiDte.FRMTB"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.FRMTB"), false) };
        }

        return _elementInfo;
    }

    /**
	 * Return the attribute information - this includes the name, type and info for all this classes attributes
	 * @see com.daltenex.ltxmllib12.XmlObjectBase#getClassAttributeInfo()
	 */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            // The attribute is bound to getVersion/setVersion by name. Whitespace is collapsed on
            // read, so the fixed-value check in setVersion compares collapsed text.
            _attributeInfo = new AttributeInfo[] { new AttributeInfoPrimitive("version", "", findGetterMethod("TelraNia.SiiDte.TEDB", "getVersion"), findSetterMethod("TelraNia.SiiDte.TEDB", "setVersion", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null) };
        }

        return _attributeInfo;
    }

    // class attribute metadata
    private static ParentElementInfo _parentElementInfo = null;

    /**
     * Shared by all instances and filled lazily by getClassElementInfo.
     */
    private static volatile ElementInfo[] _elementInfo = null;

    /**
     * Shared by all instances and filled lazily by getClassAttributeInfo.
     */
    private static AttributeInfo[] _attributeInfo = null;

    // attributes (name, type)

    protected String _version;

    // elements ( name, type)

    protected TelraNia.SiiDte.DDB _dD;

    protected TelraNia.SiiDte.FRMTB _fRMT;
}
