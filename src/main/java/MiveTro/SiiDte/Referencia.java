/*
 * Holds one Referencia element of the SiiDte namespace as a mandatory integer line number plus six
 * optional strings. Each optional string is paired with a validity flag that its getter checks.
 * Every setter runs its value through the restriction stored at the matching index of a static
 * ElementInfo array, so init builds that array before any setter can run. That array, the class
 * info and an empty attribute list are built once per class, shared by all instances, and name the
 * getters and setters by string. Clone re-runs init on the copy and then copies each value and
 * flag across.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class Referencia extends XmlGeneratedClass
{


    /**
     * Uses the tag name Referencia; setElementName runs before init, which resets the fields and
     * builds the shared metadata.
     */
    public Referencia(){
        setElementName("Referencia");
        init();

    }


    /**
     * ReferenciaCol calls this with its own element name, both in add(int) and while reading XML,
     * so each member takes the collection's tag rather than Referencia.
     */
    public Referencia(String elementName)
    {
        setElementName(elementName); // Allows the element name to be overridden by its parent
        init();
    }

    @Override
    protected void init() {
        try {

            // Every construction and every clone set the shared static
            // Registration.iRegistrationIndicator back to zero.
            Registration.iRegistrationIndicator = 0x00;
            // NroLinRef has no validity flag and starts at zero rather than null, so getNroLinRef
            // and clone have a value even when no setter ran.
            _nroLinRef = BigInteger.ZERO;
            // Each optional string starts empty with its flag false, so its getter throws until a
            // setter or a setValid call turns the flag on.
            _tpoDocRef = "";
            _isValidTpoDocRef = false;
            _folioRef = "";
            _isValidFolioRef = false;
            _codRef = "";
            _isValidCodRef = false;
            _razonRef = "";
            _isValidRazonRef = false;
            _codVndor = "";
            _isValidCodVndor = false;
            _codCaja = "";
            _isValidCodCaja = false;

            //need the following for serialization++++
            getClassAttributeInfo();
            // Setters call checkRestriction on _elementInfo by index, so the static array must
            // exist before the first setter runs; building it during construction guarantees that.
            getClassElementInfo();
            //need the following for serialization----

        } catch (LtException e)  {
            // Any exception while building the metadata is printed and rethrown as InternalError,
            // so the constructor never returns a partly initialised object.
            e.printStackTrace();
            throw  new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * The copy does not rely on the shallow copy from super.clone: init resets every field on it,
     * and then each value is copied explicitly.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            if (false) {
                throw (LtException) null;
            }
            Referencia newObject = (Referencia) super.clone(); // clone up the class hierarchy first
            // The metadata arrays are static and already built, so on the copy init only resets
            // the instance fields and the registration indicator.
            newObject.init();

            // The number is rebuilt from its decimal string, so the copy holds its own BigInteger
            // with the same value.
            newObject._nroLinRef = new BigInteger(_nroLinRef.toString());
            // A string is copied only when its flag is set, and the flag itself is copied
            // unconditionally on the following line, so the copy's valid and invalid states match
            // the source.
            if (_isValidTpoDocRef)
            {
                newObject._tpoDocRef = _tpoDocRef;
            }
            newObject._isValidTpoDocRef = _isValidTpoDocRef;
            if (_isValidFolioRef)
            {
                newObject._folioRef = _folioRef;
            }
            newObject._isValidFolioRef = _isValidFolioRef;
            if (_isValidCodRef)
            {
                newObject._codRef = _codRef;
            }
            newObject._isValidCodRef = _isValidCodRef;
            if (_isValidRazonRef)
            {
                newObject._razonRef = _razonRef;
            }
            newObject._isValidRazonRef = _isValidRazonRef;
            if (_isValidCodVndor)
            {
                newObject._codVndor = _codVndor;
            }
            newObject._isValidCodVndor = _isValidCodVndor;
            if (_isValidCodCaja)
            {
                newObject._codCaja = _codCaja;
            }
            newObject._isValidCodCaja = _isValidCodCaja;

            return newObject;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw  new InternalError();
        } catch (LtException e) {
            e.printStackTrace();
            throw  new InternalError();
        }
    }

    @Override
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }


    /**
     * Mandatory line number, checked against element entry 0 on set; the getter returns it without
     * any validity check.
     */
    protected BigInteger _nroLinRef;

    public BigInteger getNroLinRef() throws LtException
    {
        return _nroLinRef;
    }

    /**
     * The restriction check runs before the assignment, so if the check throws, the previous
     * number stays in place.
     */
    public void setNroLinRef(BigInteger value) throws LtException
    {
        _elementInfo[0].checkRestriction(value);
        _nroLinRef = value;
    }

    /**
     * While this is false, getTpoDocRef refuses to return the stored string.
     */
    protected boolean _isValidTpoDocRef;
    protected String _tpoDocRef;

    public String getTpoDocRef() throws LtException
    {
        if (!_isValidTpoDocRef)
        {
            throw new LtInvalidStateException("The Property TpoDocRef is not valid. Set TpoDocRefValid = true");
        }
        return _tpoDocRef;
    }

    /**
     * Applies the Preserve whitespace rule that entry 1 also declares, checks the result against
     * entry 1, and only then marks the property valid, so a failed check changes neither the flag
     * nor the stored string.
     */
    public void setTpoDocRef(String value) throws LtException
    {
        value = WhitespaceUtils.preserve(value);

        _elementInfo[1].checkRestriction(value);
        _isValidTpoDocRef = true;
        _tpoDocRef = value;
    }

    public boolean isValidTpoDocRef()
    {
        return _isValidTpoDocRef;
    }

    /**
     * When the flag changes, an empty string is first stored through setTpoDocRef. Turning the
     * flag on therefore yields a valid empty value, and turning it off clears the old text: "ABC"
     * with the flag true becomes "" with the flag false. Passing the current flag value changes
     * nothing.
     */
    public void setValidTpoDocRef(boolean value) throws LtException
    {
        if (value != _isValidTpoDocRef)
        {
            setTpoDocRef("");
        }
        _isValidTpoDocRef = value;
    }
    /**
     * FolioRef repeats the TpoDocRef pattern, with a flag guarding the string and its restriction
     * taken from entry 2 of the metadata.
     */
    protected boolean _isValidFolioRef;
    protected String _folioRef;

    public String getFolioRef() throws LtException
    {
        if (!_isValidFolioRef)
        {
            throw new LtInvalidStateException("The Property FolioRef is not valid. Set FolioRefValid = true");
        }
        return _folioRef;
    }

    public void setFolioRef(String value) throws LtException
    {
        value = WhitespaceUtils.preserve(value);

        _elementInfo[2].checkRestriction(value);
        _isValidFolioRef = true;
        _folioRef = value;
    }

    public boolean isValidFolioRef()
    {
        return _isValidFolioRef;
    }

    /**
     * setFolioRef("") sets the flag to true as a side effect, so the final assignment is what
     * leaves the requested state.
     */
    public void setValidFolioRef(boolean value) throws LtException
    {
        if (value != _isValidFolioRef)
        {
            setFolioRef("");
        }
        _isValidFolioRef = value;
    }
    /**
     * CodRef follows the same flag pattern, with its restriction at entry 3.
     */
    protected boolean _isValidCodRef;
    protected String _codRef;

    public String getCodRef() throws LtException
    {
        if (!_isValidCodRef)
        {
            throw new LtInvalidStateException("The Property CodRef is not valid. Set CodRefValid = true");
        }
        return _codRef;
    }

    public void setCodRef(String value) throws LtException
    {
        value = WhitespaceUtils.preserve(value);

        _elementInfo[3].checkRestriction(value);
        _isValidCodRef = true;
        _codRef = value;
    }

    public boolean isValidCodRef()
    {
        return _isValidCodRef;
    }

    public void setValidCodRef(boolean value) throws LtException
    {
        if (value != _isValidCodRef)
        {
            setCodRef("");
        }
        _isValidCodRef = value;
    }
    /**
     * RazonRef follows the same pattern, with its restriction at entry 4.
     */
    protected boolean _isValidRazonRef;
    protected String _razonRef;

    public String getRazonRef() throws LtException
    {
        if (!_isValidRazonRef)
        {
            throw new LtInvalidStateException("The Property RazonRef is not valid. Set RazonRefValid = true");
        }
        return _razonRef;
    }

    public void setRazonRef(String value) throws LtException
    {
        value = WhitespaceUtils.preserve(value);

        _elementInfo[4].checkRestriction(value);
        _isValidRazonRef = true;
        _razonRef = value;
    }

    public boolean isValidRazonRef()
    {
        return _isValidRazonRef;
    }

    public void setValidRazonRef(boolean value) throws LtException
    {
        if (value != _isValidRazonRef)
        {
            setRazonRef("");
        }
        _isValidRazonRef = value;
    }
    /**
     * CodVndor follows the same pattern, with its restriction at entry 5.
     */
    protected boolean _isValidCodVndor;
    protected String _codVndor;

    public String getCodVndor() throws LtException
    {
        if (!_isValidCodVndor)
        {
            throw new LtInvalidStateException("The Property CodVndor is not valid. Set CodVndorValid = true");
        }
        return _codVndor;
    }

    public void setCodVndor(String value) throws LtException
    {
        value = WhitespaceUtils.preserve(value);

        _elementInfo[5].checkRestriction(value);
        _isValidCodVndor = true;
        _codVndor = value;
    }

    public boolean isValidCodVndor()
    {
        return _isValidCodVndor;
    }

    public void setValidCodVndor(boolean value) throws LtException
    {
        if (value != _isValidCodVndor)
        {
            setCodVndor("");
        }
        _isValidCodVndor = value;
    }
    /**
     * CodCaja uses entry 6, the last element entry, so the metadata array holds seven entries
     * indexed 0 to 6.
     */
    protected boolean _isValidCodCaja;
    protected String _codCaja;

    public String getCodCaja() throws LtException
    {
        if (!_isValidCodCaja)
        {
            throw new LtInvalidStateException("The Property CodCaja is not valid. Set CodCajaValid = true");
        }
        return _codCaja;
    }

    public void setCodCaja(String value) throws LtException
    {
        value = WhitespaceUtils.preserve(value);

        _elementInfo[6].checkRestriction(value);
        _isValidCodCaja = true;
        _codCaja = value;
    }

    public boolean isValidCodCaja()
    {
        return _isValidCodCaja;
    }

    public void setValidCodCaja(boolean value) throws LtException
    {
        if (value != _isValidCodCaja)
        {
            setCodCaja("");
        }
        _isValidCodCaja = value;
    }








    /**
     * Returns the same namespace as getTargetNamespace and as every entry in the element metadata.
     */
    @Override
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * Returns this object itself; ReferenciaCol passes getBase() when renaming and serializing its
     * members.
     */
    @Override
    public XmlObjectBase getBase()
    {
        return this;
    }


    // this class does not react to events
    @Override
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {

    }

    // The following fields are initialized the 1st time getClassInfo, getClassElementInfo and getClassAttributeInfo are called
    private static  ParentElementInfo _parentElementInfo = null;
    /**
     * Shared by all Referencia instances and built on the first getClassElementInfo call. The
     * setters use each entry's position as their index, so reordering the entries requires
     * changing those indexes too.
     */
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    @Override
    protected ParentElementInfo getClassInfo()  throws Exception {
        // Built on the first call and reused afterwards; it describes Referencia as a
        // sequence-group element in the SiiDte namespace.
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,
                    XmlElementType.Element,
                    "Referencia",
                    "http://www.sii.cl/SiiDte",
                    true,
                    false,
                    null,
                    null,
                    ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    @Override
    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            // Entries run in the order NroLinRef, TpoDocRef, FolioRef, CodRef, RazonRef, CodVndor,
            // CodCaja. Method lookups use literal class and method names, so renaming a getter, a
            // setter or the package must be matched in these strings. Only the first entry is of
            // the mandatory kind and takes no isValid getter; the six optional entries each pass
            // theirs.
            _elementInfo = new ElementInfo[] {
                // Sequence Primitive Mandatory
                new ElementInfoSeqPrimMnd (
                     "NroLinRef", // element name
                     "http://www.sii.cl/SiiDte", // namespace
                     findGetterMethod("MiveTro.SiiDte.Referencia", "getNroLinRef"),
                     findSetterMethod("MiveTro.SiiDte.Referencia", "setNroLinRef", "java.math.BigInteger"),
                     null,
                     null,
                     ConversionType.type_Integer,
                     null,
                     WhitespaceRule.Collapse,
                 new PrimitiveRestrictions(
                        "",
                        "-1",
                        "-1",
                        "1",
                        "40",
                        "",
                        "",
                        "-1")),
                // Sequence Primitive Optional
                new ElementInfoSeqPrimOpt (
                     "TpoDocRef", // element name
                     "http://www.sii.cl/SiiDte", // namespace
                     findGetterMethod("MiveTro.SiiDte.Referencia", "getTpoDocRef"),
                     findSetterMethod("MiveTro.SiiDte.Referencia", "setTpoDocRef", "java.lang.String"),
                     findGetterMethod("MiveTro.SiiDte.Referencia", "isValidTpoDocRef"),
                     null,
                     null,
                     ConversionType.type_String,null, WhitespaceRule.Preserve,
                 new PrimitiveRestrictions(
                        "",
                        "-1",
                        "3",
                        "",
                        "",
                        "",
                        "",
                        "-1")),
                // Sequence Primitive Optional
                new ElementInfoSeqPrimOpt (
                     "FolioRef", // element name
                     "http://www.sii.cl/SiiDte", // namespace
                     findGetterMethod("MiveTro.SiiDte.Referencia", "getFolioRef"),
                     findSetterMethod("MiveTro.SiiDte.Referencia", "setFolioRef", "java.lang.String"),
                     findGetterMethod("MiveTro.SiiDte.Referencia", "isValidFolioRef"),
                     null,
                     null,
                     ConversionType.type_String,null, WhitespaceRule.Preserve,
                 new PrimitiveRestrictions(
                        "",
                        "-1",
                        "18",
                        "",
                        "",
                        "",
                        "",
                        "-1")),
                // Sequence Primitive Optional
                new ElementInfoSeqPrimOpt (
                     "CodRef", // element name
                     "http://www.sii.cl/SiiDte", // namespace
                     findGetterMethod("MiveTro.SiiDte.Referencia", "getCodRef"),
                     findSetterMethod("MiveTro.SiiDte.Referencia", "setCodRef", "java.lang.String"),
                     findGetterMethod("MiveTro.SiiDte.Referencia", "isValidCodRef"),
                     null,
                     null,
                     ConversionType.type_String,null, WhitespaceRule.Preserve,
                 new PrimitiveRestrictions(
                        "",
                        "-1",
                        "18",
                        "",
                        "",
                        "",
                        "",
                        "-1")),
                // Sequence Primitive Optional
                new ElementInfoSeqPrimOpt (
                     "RazonRef", // element name
                     "http://www.sii.cl/SiiDte", // namespace
                     findGetterMethod("MiveTro.SiiDte.Referencia", "getRazonRef"),
                     findSetterMethod("MiveTro.SiiDte.Referencia", "setRazonRef", "java.lang.String"),
                     findGetterMethod("MiveTro.SiiDte.Referencia", "isValidRazonRef"),
                     null,
                     null,
                     ConversionType.type_String,null, WhitespaceRule.Preserve,
                 new PrimitiveRestrictions(
                        "",
                        "-1",
                        "90",
                        "",
                        "",
                        "",
                        "",
                        "-1")),
                // Sequence Primitive Optional
                new ElementInfoSeqPrimOpt (
                     "CodVndor", // element name
                     "http://www.sii.cl/SiiDte", // namespace
                     findGetterMethod("MiveTro.SiiDte.Referencia", "getCodVndor"),
                     findSetterMethod("MiveTro.SiiDte.Referencia", "setCodVndor", "java.lang.String"),
                     findGetterMethod("MiveTro.SiiDte.Referencia", "isValidCodVndor"),
                     null,
                     null,
                     ConversionType.type_String,null, WhitespaceRule.Preserve,
                 new PrimitiveRestrictions(
                        "",
                        "-1",
                        "8",
                        "",
                        "",
                        "",
                        "",
                        "-1")),
                // Sequence Primitive Optional
                new ElementInfoSeqPrimOpt (
                     "CodCaja", // element name
                     "http://www.sii.cl/SiiDte", // namespace
                     findGetterMethod("MiveTro.SiiDte.Referencia", "getCodCaja"),
                     findSetterMethod("MiveTro.SiiDte.Referencia", "setCodCaja", "java.lang.String"),
                     findGetterMethod("MiveTro.SiiDte.Referencia", "isValidCodCaja"),
                     null,
                     null,
                     ConversionType.type_String,null, WhitespaceRule.Preserve,
                 new PrimitiveRestrictions(
                        "",
                        "-1",
                        "8",
                        "",
                        "",
                        "",
                        "",
                        "-1")),

            };
        }
        return _elementInfo;
    }

    @Override
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        // Referencia has no XML attributes, so the shared array is empty but non-null, which stops
        // this lazy check from rebuilding it on later calls.
        if (_attributeInfo == null) {
            _attributeInfo = new AttributeInfo[] {
            };
        }

        return _attributeInfo;
    }
}
