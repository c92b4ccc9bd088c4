/*
 * Models one XML sequence element with six optional children: two integer counts or codes and four
 * text values. Each child is a protected field paired with a validity flag. Getters throw while
 * the flag is false, and setters check the value against the static element metadata before
 * storing it and raising the flag. The metadata arrays are static and built lazily on the first
 * init, so every instance shares them. Setters index into _elementInfo, so they rely on init
 * having run, which both constructors ensure.
 */
package TelraNia.SiiDte;

import java.math.BigInteger;

public class TipoBultos extends com.daltenex.ltxmllib12.XmlGeneratedClass {

	public TipoBultos() {
        super();
        // The element name must be set before init, because init builds metadata that the base
        // class may read through the instance.
        this.setElementName("TipoBultos");
        init();
    }

    public TipoBultos(String name) {
        super();
        this.setElementName(name);
        init();
    }

    /**
     * Resets every child to its default value (zero or empty) with its flag cleared, then makes
     * sure the shared attribute and element metadata exist. Any failure, checked or not, is
     * printed and rethrown as InternalError, so a constructor never returns a half-initialised
     * object.
     */
    protected void init() {
        try {
			// Writes a shared static before anything else runs; the metadata builders below run
			// afterwards.
			TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
			_codTpoBultos = BigInteger.ZERO;
			_isValidCodTpoBultos = false;
			_cantBultos = BigInteger.ZERO;
			_isValidCantBultos = false;
			_marcas = "";
			_isValidMarcas = false;
			_idContainer = "";
			_isValidIdContainer = false;
			_sello = "";
			_isValidSello = false;
			_emisorSello = "";
			_isValidEmisorSello = false;
			getClassAttributeInfo();
			getClassElementInfo();
        } catch (com.daltenex.ltxmllib12.exceptions.LtException error) {
            error.printStackTrace();
            throw new InternalError();
        } catch (Exception e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * super.clone gives a shallow field copy; init then wipes it back to defaults, and only
     * children whose flag is set get their values copied back. A cleared child in the copy
     * therefore holds zero or "" rather than whatever stale value the source held.
     */
    public Object clone() throws java.lang.CloneNotSupportedException {
        TipoBultos newObject = null;
        try {
            newObject = (TipoBultos) super.clone();
            newObject.init();
            if(this._isValidCodTpoBultos){
				// Rebuilding the BigInteger from its decimal text gives the copy its own instance
				// with an equal value. The Strings below are shared directly, since Java strings
				// cannot be changed.
				newObject._codTpoBultos = new BigInteger(_codTpoBultos.toString());
            }
            newObject._isValidCodTpoBultos = this._isValidCodTpoBultos;
            
            if(this._isValidCantBultos){
				newObject._cantBultos = new BigInteger(_cantBultos.toString());
            }
            newObject._isValidCantBultos = this._isValidCantBultos;
            
            if(this._isValidMarcas){
				newObject._marcas = _marcas;
            }
            newObject._isValidMarcas = this._isValidMarcas;
            
            if(this._isValidIdContainer){
				newObject._idContainer = _idContainer;
            }
            newObject._isValidIdContainer = this._isValidIdContainer;
            
            if(this._isValidSello){
				newObject._sello = _sello;
            }
            newObject._isValidSello = this._isValidSello;
            
            if(this._isValidEmisorSello){
				newObject._emisorSello = _emisorSello;
            }
            newObject._isValidEmisorSello = this._isValidEmisorSello;
            
        } catch (java.lang.CloneNotSupportedException cns) {
            cns.printStackTrace();
            throw new InternalError();

        }
        return newObject;
    }

    /**
     * Returns the same namespace string as getNamespace and the metadata entries.
     */
    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    protected java.math.BigInteger _codTpoBultos;
    protected boolean _isValidCodTpoBultos;

    /**
     * Callers must check isValidCodTpoBultos first; reading an unset child throws
     * LtInvalidStateException instead of returning the zero placeholder.
     */
    public java.math.BigInteger getCodTpoBultos() throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (!_isValidCodTpoBultos) {
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodTpoBultos is not valid. Set CodTpoBultosValid = true");
        }

        return _codTpoBultos;
    }

    public void setCodTpoBultos(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Index 0 is the CodTpoBultos entry in getClassElementInfo. If the restriction check
        // throws, neither the value nor the flag changes.
        _elementInfo[0].checkRestriction(value);
        _isValidCodTpoBultos = true;
        _codTpoBultos = value;
    }

    public boolean isValidCodTpoBultos() {
        return _isValidCodTpoBultos;
    }

    /**
     * Only acts when the flag actually changes; the value is reset to zero in either direction, so
     * toggling a field off and back on loses its previous value. Zero fails the setter's minimum,
     * so the reset is assigned directly, and then the flag takes the requested state.
     */
    public void setValidCodTpoBultos(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (value != _isValidCodTpoBultos) {
            this._codTpoBultos = BigInteger.ZERO;
            _isValidCodTpoBultos = value;
        }
    }

    protected java.math.BigInteger _cantBultos;
    protected boolean _isValidCantBultos;

    /**
     * Same guard as getCodTpoBultos: throws until a value has been set or the flag has been
     * raised.
     */
    public java.math.BigInteger getCantBultos() throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (!_isValidCantBultos) {
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CantBultos is not valid. Set CantBultosValid = true");
        }

        return _cantBultos;
    }

    public void setCantBultos(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Index 1 is the CantBultos entry; the check runs before any state changes, so a rejected
        // value leaves the old one in place.
        _elementInfo[1].checkRestriction(value);
        _isValidCantBultos = true;
        _cantBultos = value;
    }

    public boolean isValidCantBultos() {
        return _isValidCantBultos;
    }

    /**
     * Same reset pattern: zero is written directly, then the flag is set to the requested value.
     */
    public void setValidCantBultos(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (value != _isValidCantBultos) {
            this._cantBultos = BigInteger.ZERO;
            _isValidCantBultos = value;
        }
    }

    protected String _marcas;
    protected boolean _isValidMarcas;

    public String getMarcas() throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (!_isValidMarcas) {
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Marcas is not valid. Set MarcasValid = true");
        }

        return _marcas;
    }

    /**
     * The text first goes through the whitespace-preserve rule that matches this entry's
     * WhitespaceRule.Preserve, and only then is it checked against entry 2. The value stored is
     * the processed text.
     */
    public void setMarcas(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
        _elementInfo[2].checkRestriction(value);
        _isValidMarcas = true;
        _marcas = value;
    }

    public boolean isValidMarcas() {
        return _isValidMarcas;
    }

    /**
     * Unlike the integer children, the reset goes through setMarcas(""), so the empty string runs
     * through the restriction check and raises the flag briefly before the flag takes the
     * requested state. If the check rejects "", the exception propagates and the flag keeps its
     * old value. Example: with "ABC" set, setValidMarcas(false) leaves "" and false, and a later
     * setValidMarcas(true) leaves "" and true, so the old text is lost.
     */
    public void setValidMarcas(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (value != _isValidMarcas) {
            this.setMarcas("");
            _isValidMarcas = value;
        }
    }

    protected String _idContainer;
    protected boolean _isValidIdContainer;

    public String getIdContainer() throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (!_isValidIdContainer) {
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdContainer is not valid. Set IdContainerValid = true");
        }

        return _idContainer;
    }

    public void setIdContainer(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
        // Entry 3 supplies the restriction for IdContainer.
        _elementInfo[3].checkRestriction(value);
        _isValidIdContainer = true;
        _idContainer = value;
    }

    public boolean isValidIdContainer() {
        return _isValidIdContainer;
    }

    /**
     * Same reset-through-setter pattern as setValidMarcas, checking "" against entry 3.
     */
    public void setValidIdContainer(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (value != _isValidIdContainer) {
            this.setIdContainer("");
            _isValidIdContainer = value;
        }
    }

    protected String _sello;
    protected boolean _isValidSello;

    public String getSello() throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (!_isValidSello) {
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Sello is not valid. Set SelloValid = true");
        }

        return _sello;
    }

    public void setSello(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
        // Entry 4 supplies the restriction for Sello.
        _elementInfo[4].checkRestriction(value);
        _isValidSello = true;
        _sello = value;
    }

    public boolean isValidSello() {
        return _isValidSello;
    }

    /**
     * Resets through setSello(""), so the empty string is checked against entry 4 before the flag
     * takes the requested value.
     */
    public void setValidSello(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (value != _isValidSello) {
            this.setSello("");
            _isValidSello = value;
        }
    }

    protected String _emisorSello;
    protected boolean _isValidEmisorSello;

    public String getEmisorSello() throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (!_isValidEmisorSello) {
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property EmisorSello is not valid. Set EmisorSelloValid = true");
        }

        return _emisorSello;
    }

    public void setEmisorSello(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
        // Entry 5, the last in the array, supplies the restriction for EmisorSello.
        _elementInfo[5].checkRestriction(value);
        _isValidEmisorSello = true;
        _emisorSello = value;
    }

    public boolean isValidEmisorSello() {
        return _isValidEmisorSello;
    }

    /**
     * Same pattern again: setEmisorSello("") runs the check and raises the flag, then the flag is
     * overwritten with the requested value.
     */
    public void setValidEmisorSello(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        if (value != _isValidEmisorSello) {
            this.setEmisorSello("");
            _isValidEmisorSello = value;
        }
    }

    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * The object is its own base, so callers asking for the underlying XmlObjectBase get this
     * instance.
     */
    public com.daltenex.ltxmllib12.XmlObjectBase getBase() {
        return this;
    }

    /**
     * No events are handled; any event from child objects is ignored.
     */
    protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase sourceObj,
            int eventID, java.lang.Object custom)
            throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {
        // nothing to do
    }

    /*
     * Meta Data
     */
    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    /**
     * Shared by all instances and filled on the first call to getClassElementInfo. The position of
     * each entry is the index the matching setter uses.
     */
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

    /**
     * Built on first use only. It describes this element as a sequence-group element named
     * TipoBultos in the same namespace as getNamespace.
     */
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception {
        if (_parentElementInfo == null) {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "TipoBultos", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    /**
     * Each entry ties a child element name to its getter, setter and validity getter, which are
     * looked up by method name and parameter type strings. Renaming or retyping any accessor means
     * changing these strings too. The array order fixes the setters' indices (0 to 5) and, within
     * the sequence group, the order of the children. Integer children use the Integer conversion
     * with whitespace collapse; text children use the String conversion with whitespace preserve.
     */
    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception {
        if (_elementInfo == null) {
            _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CodTpoBultos", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TipoBultos", "getCodTpoBultos"), findSetterMethod("TelraNia.SiiDte.TipoBultos", "setCodTpoBultos", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TipoBultos", "isValidCodTpoBultos"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CantBultos", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TipoBultos", "getCantBultos"), findSetterMethod("TelraNia.SiiDte.TipoBultos", "setCantBultos", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TipoBultos", "isValidCantBultos"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("Marcas", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TipoBultos", "getMarcas"), findSetterMethod("TelraNia.SiiDte.TipoBultos", "setMarcas", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TipoBultos", "isValidMarcas"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "255", "", "", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("IdContainer", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TipoBultos", "getIdContainer"), findSetterMethod("TelraNia.SiiDte.TipoBultos", "setIdContainer", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TipoBultos", "isValidIdContainer"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "25", "", "", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("Sello", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TipoBultos", "getSello"), findSetterMethod("TelraNia.SiiDte.TipoBultos", "setSello", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TipoBultos", "isValidSello"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("EmisorSello", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TipoBultos", "getEmisorSello"), findSetterMethod("TelraNia.SiiDte.TipoBultos", "setEmisorSello", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TipoBultos", "isValidEmisorSello"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1"))
            };
        }
        return _elementInfo;
    }

    /**
     * The element has no attributes, so an empty array is cached and returned rather than null.
     */
    protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception {
        if (_attributeInfo == null) {
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
        }
        return _attributeInfo;
    }
}
