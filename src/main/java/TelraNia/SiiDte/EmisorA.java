/*
 * Holds the issuer block of a document in the SiiDte namespace as typed fields, backed by a static
 * table of element descriptors that ties each child element name to its getter, setter and value
 * restrictions. Setters normalize whitespace, check the value against the descriptor at a fixed
 * array index, and only then store it. Optional fields carry a separate validity flag that their
 * getters require before returning. Two repeated children live in collections that callers change
 * through the returned object. The descriptor tables are built on first construction and shared by
 * all instances, so the array order must stay in step with the indices the setters use.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.IntegerCol;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.StringCol;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

/**
 * Each instance starts from the defaults set in init: mandatory strings empty, optional fields
 * marked not valid, and CdgSIISucur at zero.
 */
public class EmisorA extends XmlGeneratedClass {

    protected String _rUTEmisor;	//Mandatory String Member
    protected String _rznSoc;	//Mandatory String Member
    protected String _giroEmis;	//Mandatory String Member
    protected StringCol _telefono; //Collection of 0-2 strings
    /**
     * Each _isValid flag pairs with the optional field below it; while false, that field's getter
     * throws and clone skips copying its value.
     */
    protected boolean _isValidCorreoEmisor;
    protected String _correoEmisor;	//Optional String Member
    protected IntegerCol _acteco; //Collection of 1-4 integers
    protected boolean _isValidSucursal;
    protected String _sucursal;	//Optional String Member
    protected boolean _isValidCdgSIISucur;
    protected BigInteger _cdgSIISucur;	//Optional Integer Member
    protected String _dirOrigen;	//Mandatory String Member
    protected boolean _isValidCmnaOrigen;
    protected String _cmnaOrigen;	//Optional String Member
    protected boolean _isValidCiudadOrigen;
    protected String _ciudadOrigen;	//Optional String Member
    protected boolean _isValidCdgVendedor;
    protected String _cdgVendedor;	//Optional String Member

    /**
     * Uses the element name "Emisor", which matches the name in getClassInfo; init then fills
     * defaults and builds the shared descriptor tables.
     */
    public EmisorA() {
        super();
        setElementName("Emisor");
        init();
    }

    /**
     * The name given here only sets this instance's element name; the static parent descriptor
     * from getClassInfo still says "Emisor".
     */
    public EmisorA(java.lang.String elementName) {
        super();
        setElementName(elementName);
        init();
    }

    /**
     * Also called from clone on the copy, so it must replace every member rather than rely on
     * constructor state. Any exception, including one from building the descriptor tables, is
     * printed and turned into InternalError.
     */
    protected void init() {

        try {
            // Writes a static field of another class on every construction and every clone, so
            // each new object resets it to zero.
            Registration.iRegistrationIndicator = 0;
            _rUTEmisor = "";
            _rznSoc = "";
            _giroEmis = "";
            // A fresh collection on each call matters: clone relies on it so the copy does not
            // share the original's list. The arguments 0 and 2 match the bounds noted on the
            // field.
            _telefono = new StringCol("Telefono", "http://www.sii.cl/SiiDte", 0, 2, "", "-1", "20", "", "", "", "", "-1", WhitespaceRule.Preserve, null);
            _correoEmisor = "";
            _isValidCorreoEmisor = false;
            // Same for Acteco, with bounds 1 and 4 and the Collapse whitespace rule rather than
            // Preserve.
            _acteco = new IntegerCol("Acteco", "http://www.sii.cl/SiiDte", 1, 4, "", "-1", "-1", "1", "", "", "", "-1", WhitespaceRule.Collapse, null);
            _sucursal = "";
            _isValidSucursal = false;
            // Zero is only a placeholder while the flag is false; the getter refuses to return it.
            _cdgSIISucur = BigInteger.ZERO;
            _isValidCdgSIISucur = false;
            _dirOrigen = "";
            _cmnaOrigen = "";
            _isValidCmnaOrigen = false;
            _ciudadOrigen = "";
            _isValidCiudadOrigen = false;
            _cdgVendedor = "";
            _isValidCdgVendedor = false;

            // These calls build the static tables on first use; setters index _elementInfo
            // directly, so it must exist before any setter runs.
            getClassAttributeInfo();
            getClassElementInfo();
        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    public Object clone() throws CloneNotSupportedException {

        try {
            // super.clone copies field references, so the copy would share _telefono and _acteco
            // with this object until init below replaces them.
            EmisorA newObject = (EmisorA) super.clone();

            //re-initialize the members of the new object
            newObject.init();

            //Note: clone does not deep copy simple arrays
            // the _elementInfo are static between clones
            // so all InfoElements are also shared between clones

            newObject._rUTEmisor = this._rUTEmisor;
            // Strings are immutable, so assigning the same instance does not let one copy change
            // the other.
            newObject._rznSoc = this._rznSoc;
            newObject._giroEmis = this._giroEmis;
            // Copies items one by one into the new empty collection; two phone numbers on the
            // original give a count of 2 on the copy, in the same order.
            for (int i = 0; i < this._telefono.count(); i++) {
                newObject._telefono.add(this._telefono.getItem(i));
            }
            // When the flag is false the copy keeps the empty string from init instead of the old
            // value; the flag is copied afterwards either way.
            if (this._isValidCorreoEmisor) {
                newObject._correoEmisor = this._correoEmisor;
            }
            newObject._isValidCorreoEmisor = this._isValidCorreoEmisor;
            for (int i = 0; i < this._acteco.count(); i++) {
                // Each number is rebuilt from its decimal text, giving the copy its own BigInteger
                // objects with equal values.
                newObject._acteco.add(new BigInteger(this._acteco.getItem(i).toString()));
            }
            if (this._isValidSucursal) {
                newObject._sucursal = this._sucursal;
            }
            newObject._isValidSucursal = this._isValidSucursal;
            if (this._isValidCdgSIISucur) {
                // Same text round trip for the branch code; when it is not valid the copy keeps
                // ZERO from init.
                newObject._cdgSIISucur = new BigInteger(this._cdgSIISucur.toString());
            }
            newObject._isValidCdgSIISucur = this._isValidCdgSIISucur;
            newObject._dirOrigen = this._dirOrigen;
            if (this._isValidCmnaOrigen) {
                newObject._cmnaOrigen = this._cmnaOrigen;
            }
            newObject._isValidCmnaOrigen = this._isValidCmnaOrigen;
            if (this._isValidCiudadOrigen) {
                newObject._ciudadOrigen = this._ciudadOrigen;
            }
            newObject._isValidCiudadOrigen = this._isValidCiudadOrigen;
            if (this._isValidCdgVendedor) {
                newObject._cdgVendedor = this._cdgVendedor;
            }
            newObject._isValidCdgVendedor = this._isValidCdgVendedor;

            return newObject;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * Same URI as getNamespace and as the namespace given to every descriptor.
     */
    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * Only returns the field, so it never throws despite the declaration; it gives "" until a
     * value is set.
     */
    public String getRUTEmisor() throws LtException {

        return _rUTEmisor;

    }

    /**
     * The check runs before the assignment, so a rejected value throws and leaves the old value in
     * place. Descriptor 0 carries the pattern digits, hyphen, then one digit or K: "1234-5"
     * matches, while "1234-55" or a value without the hyphen does not, and the K as written is
     * uppercase only.
     */
    public void setRUTEmisor(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[0].checkRestriction(value);


        _rUTEmisor = value;
    }

    public String getRznSoc() throws LtException {

        return _rznSoc;

    }

    /**
     * Uses descriptor 1; the index must match the RznSoc entry in getClassElementInfo.
     */
    public void setRznSoc(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[1].checkRestriction(value);


        _rznSoc = value;
    }

    public String getGiroEmis() throws LtException {

        return _giroEmis;

    }

    /**
     * Descriptor 2; index 3 is skipped by the setters because Telefono has no setter.
     */
    public void setGiroEmis(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[2].checkRestriction(value);

        _giroEmis = value;
    }

    /**
     * Returns the live collection, not a copy, so adds and removals made through it change this
     * object directly.
     */
    public StringCol getTelefono() {
        return _telefono;
    }

    /**
     * Throws LtInvalidStateException until setCorreoEmisor or setValidCorreoEmisor(true) has run.
     */
    public String getCorreoEmisor() throws LtException {
        if (_isValidCorreoEmisor == false) {
            throw new LtInvalidStateException("The Property CorreoEmisor is not valid. Set CorreoEmisorValid = true");
        }
        return _correoEmisor;

    }

    /**
     * Storing a value also marks the field valid, so setting it is enough to include it; a
     * rejected value leaves both the flag and the value as they were.
     */
    public void setCorreoEmisor(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[4].checkRestriction(value);

        _isValidCorreoEmisor = true;

        _correoEmisor = value;
    }

    public boolean isValidCorreoEmisor() {
        return _isValidCorreoEmisor;
    }

    /**
     * Works through setCorreoEmisor(""), which sets the value to "" and the flag to true, then
     * overwrites the flag. For example, if the field is valid with "a@b", passing false leaves ""
     * and false, so the getter then throws; passing true while already true does nothing and keeps
     * "a@b". The empty string also goes through descriptor 4's check.
     */
    public void setValidCorreoEmisor(boolean value) throws LtException {

        if (value != _isValidCorreoEmisor) {
            // the 'isValid' flag is changing, reset the value and set it
            setCorreoEmisor("");
            _isValidCorreoEmisor = value;
        }

    }

    /**
     * A live collection like getTelefono; index 5 has no setter, so setSucursal uses index 6.
     */
    public IntegerCol getActeco() {
        return _acteco;
    }

    /**
     * Same guard as getCorreoEmisor: valid only after a successful set or setValidSucursal(true).
     */
    public String getSucursal() throws LtException {
        if (_isValidSucursal == false) {
            throw new LtInvalidStateException("The Property Sucursal is not valid. Set SucursalValid = true");
        }
        return _sucursal;

    }

    /**
     * Descriptor 6, with the same check-then-store order; a successful call sets the flag.
     */
    public void setSucursal(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[6].checkRestriction(value);

        _isValidSucursal = true;

        _sucursal = value;
    }

    public boolean isValidSucursal() {
        return _isValidSucursal;
    }

    /**
     * Same reset pattern as setValidCorreoEmisor, ending with Sucursal at "" and the flag equal to
     * value.
     */
    public void setValidSucursal(boolean value) throws LtException {

        if (value != _isValidSucursal) {
            // the 'isValid' flag is changing, reset the value and set it
            setSucursal("");
            _isValidSucursal = value;
        }

    }

    /**
     * Guards the ZERO placeholder; this returns only after setCdgSIISucur accepts a value or the
     * flag is set true.
     */
    public BigInteger getCdgSIISucur() throws LtException {
        if (_isValidCdgSIISucur == false) {
            throw new LtInvalidStateException("The Property CdgSIISucur is not valid. Set CdgSIISucurValid = true");
        }
        return _cdgSIISucur;

    }

    /**
     * Unlike the string setters there is no WhitespaceUtils step; the BigInteger goes straight to
     * descriptor 7's check, and a rejected value leaves the flag and the old value unchanged.
     */
    public void setCdgSIISucur(BigInteger value) throws LtException {

        _elementInfo[7].checkRestriction(value);

        _isValidCdgSIISucur = true;

        _cdgSIISucur = value;
    }

    public boolean isValidCdgSIISucur() {
        return _isValidCdgSIISucur;
    }

    /**
     * The value resets to BigInteger.ZERO directly, since zero fails the setter's restriction,
     * before the flag is assigned.
     */
    public void setValidCdgSIISucur(boolean value) throws LtException {

        // Turning the flag on this way leaves ZERO as the value, which the getter will then
        // return.
        if (value != _isValidCdgSIISucur) {
            // the 'isValid' flag is changing, reset the value and set it
            _cdgSIISucur = BigInteger.ZERO;
            _isValidCdgSIISucur = value;
        }

    }

    /**
     * Mandatory like RUTEmisor; returns "" until set.
     */
    public String getDirOrigen() throws LtException {

        return _dirOrigen;

    }

    /**
     * Descriptor 8; indices 8 to 11 follow the field order.
     */
    public void setDirOrigen(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[8].checkRestriction(value);


        _dirOrigen = value;
    }

    /**
     * Throws until CmnaOrigen has been set or its flag turned on.
     */
    public String getCmnaOrigen() throws LtException {
        if (_isValidCmnaOrigen == false) {
            throw new LtInvalidStateException("The Property CmnaOrigen is not valid. Set CmnaOrigenValid = true");
        }
        return _cmnaOrigen;

    }

    /**
     * Descriptor 9; success marks the field valid.
     */
    public void setCmnaOrigen(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[9].checkRestriction(value);

        _isValidCmnaOrigen = true;

        _cmnaOrigen = value;
    }

    public boolean isValidCmnaOrigen() {
        return _isValidCmnaOrigen;
    }

    /**
     * Ends with CmnaOrigen at "" and the flag equal to value, using the same reset pattern as the
     * other optional strings.
     */
    public void setValidCmnaOrigen(boolean value) throws LtException {

        if (value != _isValidCmnaOrigen) {
            // the 'isValid' flag is changing, reset the value and set it
            setCmnaOrigen("");
            _isValidCmnaOrigen = value;
        }

    }

    /**
     * Throws until CiudadOrigen has been set or its flag turned on.
     */
    public String getCiudadOrigen() throws LtException {
        if (_isValidCiudadOrigen == false) {
            throw new LtInvalidStateException("The Property CiudadOrigen is not valid. Set CiudadOrigenValid = true");
        }
        return _ciudadOrigen;

    }

    /**
     * Descriptor 10; success marks the field valid.
     */
    public void setCiudadOrigen(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[10].checkRestriction(value);

        _isValidCiudadOrigen = true;

        _ciudadOrigen = value;
    }

    public boolean isValidCiudadOrigen() {
        return _isValidCiudadOrigen;
    }

    /**
     * Resets CiudadOrigen to "" through its setter before storing the new flag.
     */
    public void setValidCiudadOrigen(boolean value) throws LtException {

        if (value != _isValidCiudadOrigen) {
            // the 'isValid' flag is changing, reset the value and set it
            setCiudadOrigen("");
            _isValidCiudadOrigen = value;
        }

    }

    /**
     * Throws until CdgVendedor has been set or its flag turned on.
     */
    public String getCdgVendedor() throws LtException {
        if (_isValidCdgVendedor == false) {
            throw new LtInvalidStateException("The Property CdgVendedor is not valid. Set CdgVendedorValid = true");
        }
        return _cdgVendedor;

    }

    /**
     * Descriptor 11, the last entry in the table.
     */
    public void setCdgVendedor(String value) throws LtException {

        value = WhitespaceUtils.preserve(value);
        _elementInfo[11].checkRestriction(value);

        _isValidCdgVendedor = true;

        _cdgVendedor = value;
    }

    public boolean isValidCdgVendedor() {
        return _isValidCdgVendedor;
    }

    /**
     * Resets CdgVendedor to "" through its setter before storing the new flag.
     */
    public void setValidCdgVendedor(boolean value) throws LtException {

        if (value != _isValidCdgVendedor) {
            // the 'isValid' flag is changing, reset the value and set it
            setCdgVendedor("");
            _isValidCdgVendedor = value;
        }

    }

    /**
     * Returns the same URI as getTargetNamespace.
     */
    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * The object serves as its own base.
     */
    public XmlObjectBase getBase() {
        return this;
    }

    /**
     * The body is empty, so messages from other objects are ignored here.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
    }

    /**
     * Static descriptor state shared by every instance and every clone, built on first request and
     * not rebuilt afterwards.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    /**
     * Lazily creates the descriptor for the parent element, a Sequence named "Emisor"; later calls
     * return the same object.
     */
    protected ParentElementInfo getClassInfo() throws Exception {
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(
                    XmlElementGroupType.Sequence,
                    XmlElementType.Element,
                    "Emisor",
                    "http://www.sii.cl/SiiDte",
                    true,
                    false,
                    null,
                    null,
                    ConversionType.type_None,
                    null,
                    false);
        }
        return _parentElementInfo;
    }

    /**
     * The array order defines the index each setter passes to _elementInfo, so inserting or
     * reordering entries shifts every later index. Getters and setters are named here by class and
     * method strings, so renaming the class or a method means changing these strings too.
     */
    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {

            _elementInfo = new ElementInfo[]{
                        // elementIndex =0
                        new ElementInfoSeqPrimMnd(
                        "RUTEmisor",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getRUTEmisor"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setRUTEmisor", "java.lang.String"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")),
                        // elementIndex =1
                        new ElementInfoSeqPrimMnd(
                        "RznSoc",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getRznSoc"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setRznSoc", "java.lang.String"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "1", "100", "", "", "", "", "-1")),
                        // elementIndex =2
                        new ElementInfoSeqPrimMnd(
                        "GiroEmis",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getGiroEmis"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setGiroEmis", "java.lang.String"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "1", "80", "", "", "", "", "-1")),
                        // elementIndex =3
                        new ElementInfoSeqPrimCol(
                        "Telefono",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getTelefono")),
                        // elementIndex =4
                        new ElementInfoSeqPrimOpt(
                        "CorreoEmisor",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getCorreoEmisor"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setCorreoEmisor", "java.lang.String"),
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "isValidCorreoEmisor"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1")),
                        // elementIndex =5
                        new ElementInfoSeqPrimCol(
                        "Acteco",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getActeco")),
                        // elementIndex =6
                        new ElementInfoSeqPrimOpt(
                        "Sucursal",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getSucursal"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setSucursal", "java.lang.String"),
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "isValidSucursal"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")),
                        // elementIndex =7
                        new ElementInfoSeqPrimOpt(
                        "CdgSIISucur",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getCdgSIISucur"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setCdgSIISucur", "java.math.BigInteger"),
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "isValidCdgSIISucur"),
                        null,
                        null,
                        ConversionType.type_Integer,
                        null,
                        WhitespaceRule.Collapse,
                        new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
                        // elementIndex =8
                        new ElementInfoSeqPrimMnd(
                        "DirOrigen",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getDirOrigen"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setDirOrigen", "java.lang.String"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1")),
                        // elementIndex =9
                        new ElementInfoSeqPrimOpt(
                        "CmnaOrigen",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getCmnaOrigen"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setCmnaOrigen", "java.lang.String"),
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "isValidCmnaOrigen"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")),
                        // elementIndex =10
                        new ElementInfoSeqPrimOpt(
                        "CiudadOrigen",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getCiudadOrigen"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setCiudadOrigen", "java.lang.String"),
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "isValidCiudadOrigen"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")),
                        // elementIndex =11
                        new ElementInfoSeqPrimOpt(
                        "CdgVendedor",
                        "http://www.sii.cl/SiiDte",
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "getCdgVendedor"),
                        findSetterMethod("TelraNia.SiiDte.EmisorA", "setCdgVendedor", "java.lang.String"),
                        findGetterMethod("TelraNia.SiiDte.EmisorA", "isValidCdgVendedor"),
                        null,
                        null,
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Preserve,
                        new PrimitiveRestrictions("", "-1", "60", "", "", "", "", "-1"))
                    };
        }
        // The same array is returned to every instance once it has been built.
        return _elementInfo;
    }

    /**
     * No attributes are declared, so this returns an empty array, built once and shared.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {

            _attributeInfo = new AttributeInfo[]{
                    };
        }
        return _attributeInfo;
    }
}
