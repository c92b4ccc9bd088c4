/*
 * Holds the issuer block of a document as an XML-bound object. It has three plain text fields, two
 * repeating lists (Telefono strings and Acteco integers) and nine fields that each carry a
 * validity flag. Every setter applies a whitespace rule, checks the value against that field's
 * entry in a shared static metadata array, and only then stores it, so a rejected value leaves the
 * object unchanged. Flagged getters throw until their flag is on. The metadata array is built
 * once, on the first construction; setters reach their rule by array position and the metadata
 * reaches the getters and setters by name.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

/**
 * Supplies its element metadata through the getClassInfo, getClassElementInfo and
 * getClassAttributeInfo overrides near the end, and init depends on those being callable from the
 * constructors.
 */
public class EmisorB extends com.daltenex.ltxmllib12.XmlGeneratedClass {

	// Property Elements

	// RUT Emisor
	protected String _rUTEmisor;

	// Razon Social
	protected String _rznSoc;

	// Giro del Emisor
	protected String _giroEmis;

	// Telefono de facturacion del Emisor
	protected com.daltenex.ltxmllib12.StringCol _telefono;

	// Correo para realizar envio de DTE al emisor
	protected boolean _isValidCorreoEmisor;

	/**
	 * Meaningful only while _isValidCorreoEmisor is true; after init or a flag toggle it holds "".
	 */
	protected String _correoEmisor;

	// Codigo Actividad economica correspondiente al giro del Emisor. Puede
	// contener un máximo de 4 códigos de actividad.
	protected com.daltenex.ltxmllib12.IntegerCol _acteco;

	// Sucursal del sii del Vendedor

	protected boolean _isValidSucursal;

	protected String _sucursal;

	// Codigo otorgado por el SII a la Sucursal

	protected boolean _isValidCdgSIISucur;

	/**
	 * Defaults to BigInteger.ZERO rather than null, so once the flag is turned on without a set,
	 * the getter returns ZERO.
	 */
	protected java.math.BigInteger _cdgSIISucur;

	// Codigo interno de la sucursal del Emisor que emite el documento

	protected boolean _isValidCodAdicSucur;

	protected String _codAdicSucur;

	// Dirección Origen : Dirección del punto donde se generó la venta o se prestó
	// el servicio.

	protected boolean _isValidDirOrigen;

	protected String _dirOrigen;

	// Comuna de Origen del domicilio o sucursal de origen de la transacción

	protected boolean _isValidCmnaOrigen;

	protected String _cmnaOrigen;

	// Ciudad del domicilio o sucursal de origen de la transacción

	protected boolean _isValidCiudadOrigen;

	protected String _ciudadOrigen;

	// Código de Vendedor

	protected boolean _isValidCdgVendedor;

	protected String _cdgVendedor;

	// Identificador Adicional del Emisor.

	protected boolean _isValidIdAdicEmisor;

	protected String _idAdicEmisor;

	/**
	 * Binds the object to the element name "Emisor"; the name is set before init runs the field
	 * defaults and metadata setup.
	 */
	public EmisorB() {

		// Set the typename
		setElementName("Emisor");

		init();
	}

	/**
	 * Same as the default constructor but under a caller-chosen element name; namespace and field
	 * rules stay the same.
	 */
	public EmisorB(String elementName) {

		// Set the typename
		setElementName(elementName);

		init();

	}

	/**
	 * Resets every field to its empty state and makes sure the shared static metadata exists; both
	 * constructors and clone go through here.
	 */
	protected void init() {
		try {

			// Writes 0 to a static field on Registration each time an instance is built or cloned,
			// since clone also calls init.
			Registration.iRegistrationIndicator = 0;

			// Initialise any element properties
			_rUTEmisor = "";
			_rznSoc = "";
			_giroEmis = "";
			_telefono = new com.daltenex.ltxmllib12.StringCol("Telefono", "http://www.sii.cl/SiiDte", 0, 2, "", "-1",
					"20", "", "", "", "", "-1", com.daltenex.ltxmllib12.WhitespaceRule.Preserve, null);
			_correoEmisor = "";
			// Each flagged field starts with its flag false, so its getter throws
			// LtInvalidStateException until a setter or a setValid call turns it on.
			_isValidCorreoEmisor = false;
			_acteco = new com.daltenex.ltxmllib12.IntegerCol("Acteco", "http://www.sii.cl/SiiDte", 1, 4, "", "-1", "-1",
					"1", "", "", "", "-1", com.daltenex.ltxmllib12.WhitespaceRule.Collapse, null);
			_sucursal = "";
			_isValidSucursal = false;
			_cdgSIISucur = java.math.BigInteger.ZERO;
			_isValidCdgSIISucur = false;
			_codAdicSucur = "";
			_isValidCodAdicSucur = false;
			_dirOrigen = "";
			_isValidDirOrigen = false;
			_cmnaOrigen = "";
			_isValidCmnaOrigen = false;
			_ciudadOrigen = "";
			_isValidCiudadOrigen = false;
			_cdgVendedor = "";
			_isValidCdgVendedor = false;
			_idAdicEmisor = "";
			_isValidIdAdicEmisor = false;

			// Initialise the childen
			getClassAttributeInfo();
			getClassElementInfo();

		} catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			throw new java.lang.InternalError();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	/**
	 * Builds an independent copy in three steps: a field-level copy from super.clone, init to
	 * replace the shared references, then a copy of each value.
	 */
	public Object clone() throws CloneNotSupportedException {
		try {
			EmisorB newObject = (EmisorB) super.clone();
			// init swaps in new empty Telefono and Acteco collections, so the items added below go
			// into the copy's lists, not the original's; it also resets every flagged field to its
			// default.
			newObject.init();

			// Clone any element properties
			newObject._rUTEmisor = _rUTEmisor;
			newObject._rznSoc = _rznSoc;
			newObject._giroEmis = _giroEmis;

			// Items are read and added in index order, so the copy keeps the original order of
			// phone numbers.
			for (int i = 0; i < _telefono.count(); i++) {
				newObject._telefono.add(_telefono.getItem(i));
			}

			// A flagged value is copied only while its flag is on; otherwise the copy keeps the ""
			// set by init.
			if (_isValidCorreoEmisor) {
				newObject._correoEmisor = _correoEmisor;
			}
			// The flag is copied whether or not the value was, so the copy's flag always matches
			// the original's.
			newObject._isValidCorreoEmisor = _isValidCorreoEmisor;

			for (int i = 0; i < _acteco.count(); i++) {
				// Each activity code is rebuilt as a new BigInteger from its decimal text, giving
				// an equal but separate object.
				newObject._acteco.add(new java.math.BigInteger(_acteco.getItem(i).toString()));
			}

			if (_isValidSucursal) {
				newObject._sucursal = _sucursal;
			}
			newObject._isValidSucursal = _isValidSucursal;
			if (_isValidCdgSIISucur) {
				// Same rebuild-from-text as the Acteco items; with the flag off the copy keeps
				// ZERO from init.
				newObject._cdgSIISucur = new java.math.BigInteger(_cdgSIISucur.toString());
			}
			newObject._isValidCdgSIISucur = _isValidCdgSIISucur;
			if (_isValidCodAdicSucur) {
				newObject._codAdicSucur = _codAdicSucur;
			}
			newObject._isValidCodAdicSucur = _isValidCodAdicSucur;
			if (_isValidDirOrigen) {
				newObject._dirOrigen = _dirOrigen;
			}
			newObject._isValidDirOrigen = _isValidDirOrigen;
			if (_isValidCmnaOrigen) {
				newObject._cmnaOrigen = _cmnaOrigen;
			}
			newObject._isValidCmnaOrigen = _isValidCmnaOrigen;
			if (_isValidCiudadOrigen) {
				newObject._ciudadOrigen = _ciudadOrigen;
			}
			newObject._isValidCiudadOrigen = _isValidCiudadOrigen;
			if (_isValidCdgVendedor) {
				newObject._cdgVendedor = _cdgVendedor;
			}
			newObject._isValidCdgVendedor = _isValidCdgVendedor;
			if (_isValidIdAdicEmisor) {
				newObject._idAdicEmisor = _idAdicEmisor;
			}
			newObject._isValidIdAdicEmisor = _isValidIdAdicEmisor;

			return newObject;

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new java.lang.InternalError();
		} catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			throw new java.lang.InternalError();
		}

	}

	/**
	 * Same string as getNamespace and as every metadata entry; keep them in step when changing any
	 * one.
	 */
	public String getTargetNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	public String getRUTEmisor() throws com.daltenex.ltxmllib12.exceptions.LtException {
		return _rUTEmisor;
	}

	/**
	 * Order is whitespace handling, then the check against entry 0 (RUTEmisor), then assignment;
	 * if the check throws, the old value stays.
	 */
	public void setRUTEmisor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[0].checkRestriction(value);

		_rUTEmisor = value;
	}

	public String getRznSoc() throws com.daltenex.ltxmllib12.exceptions.LtException {
		return _rznSoc;
	}

	/**
	 * Checked against entry 1 of _elementInfo, the RznSoc entry; the index must match that entry's
	 * position in the array.
	 */
	public void setRznSoc(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[1].checkRestriction(value);

		_rznSoc = value;
	}

	public String getGiroEmis() throws com.daltenex.ltxmllib12.exceptions.LtException {
		return _giroEmis;
	}

	/**
	 * Checked against entry 2, the GiroEmis entry.
	 */
	public void setGiroEmis(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[2].checkRestriction(value);

		_giroEmis = value;
	}

	/**
	 * Returns the live collection, not a copy, so what callers add here is what clone and the
	 * Telefono metadata entry see.
	 */
	public com.daltenex.ltxmllib12.StringCol getTelefono() {
		return _telefono;
	}

	/**
	 * Throws while the flag is off, even if a value was stored earlier and the flag later cleared.
	 */
	public String getCorreoEmisor() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidCorreoEmisor == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property CorreoEmisor is not valid. Set CorreoEmisorValid = true");
		}
		return _correoEmisor;
	}

	/**
	 * A successful set also turns the flag on. The index is 4 because entry 3 is Telefono, so
	 * indexes count collection entries as well as scalar fields.
	 */
	public void setCorreoEmisor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[4].checkRestriction(value);

		_isValidCorreoEmisor = true;
		_correoEmisor = value;
	}

	public boolean isValidCorreoEmisor() {
		return _isValidCorreoEmisor;
	}

	/**
	 * Acts only on a real change. The reset goes through setCorreoEmisor(""), which turns the flag
	 * on, and then the flag is set to the requested value. If the check on "" throws, the
	 * exception escapes and the flag stays as it was.
	 */
	public void setValidCorreoEmisor(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidCorreoEmisor) {
			setCorreoEmisor("");
			_isValidCorreoEmisor = value;
		}
	}

	/**
	 * Live collection, as with getTelefono; entry 5 in the metadata names only this getter and has
	 * no setter.
	 */
	public com.daltenex.ltxmllib12.IntegerCol getActeco() {
		return _acteco;
	}

	public String getSucursal() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidSucursal == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property Sucursal is not valid. Set SucursalValid = true");
		}
		return _sucursal;
	}

	/**
	 * Entry 6 is the Sucursal rule; the flag and value change only after the check passes.
	 */
	public void setSucursal(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[6].checkRestriction(value);

		_isValidSucursal = true;
		_sucursal = value;
	}

	public boolean isValidSucursal() {
		return _isValidSucursal;
	}

	/**
	 * Same reset path as setValidCorreoEmisor: "" goes through setSucursal and its rule check
	 * before the flag takes the requested value.
	 */
	public void setValidSucursal(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidSucursal) {
			setSucursal("");
			_isValidSucursal = value;
		}
	}

	/**
	 * Returns the stored BigInteger itself; BigInteger is immutable, so callers cannot alter the
	 * field through it.
	 */
	public java.math.BigInteger getCdgSIISucur()
			throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidCdgSIISucur == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property CdgSIISucur is not valid. Set CdgSIISucurValid = true");
		}
		return _cdgSIISucur;
	}

	/**
	 * No whitespace step, unlike the string setters, since the value arrives as a number; checked
	 * against entry 7.
	 */
	public void setCdgSIISucur(java.math.BigInteger value)
			throws com.daltenex.ltxmllib12.exceptions.LtException {

		// Check if the element has a restriction
		_elementInfo[7].checkRestriction(value);

		_isValidCdgSIISucur = true;
		_cdgSIISucur = value;
	}

	public boolean isValidCdgSIISucur() {
		return _isValidCdgSIISucur;
	}

	/**
	 * Turning the flag on or off first stores ZERO directly, since ZERO fails the CdgSIISucur
	 * check, then sets the flag.
	 */
	public void setValidCdgSIISucur(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidCdgSIISucur) {
			_cdgSIISucur = java.math.BigInteger.ZERO;
			_isValidCdgSIISucur = value;
		}
	}

	public String getCodAdicSucur() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidCodAdicSucur == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property CodAdicSucur is not valid. Set CodAdicSucurValid = true");
		}
		return _codAdicSucur;
	}

	/**
	 * Entry 8, the CodAdicSucur rule; same check-then-store order as the other setters.
	 */
	public void setCodAdicSucur(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[8].checkRestriction(value);

		_isValidCodAdicSucur = true;
		_codAdicSucur = value;
	}

	public boolean isValidCodAdicSucur() {
		return _isValidCodAdicSucur;
	}

	public void setValidCodAdicSucur(boolean value)
			throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidCodAdicSucur) {
			setCodAdicSucur("");
			_isValidCodAdicSucur = value;
		}
	}

	public String getDirOrigen() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidDirOrigen == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property DirOrigen is not valid. Set DirOrigenValid = true");
		}
		return _dirOrigen;
	}

	/**
	 * Entry 9, the DirOrigen rule.
	 */
	public void setDirOrigen(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[9].checkRestriction(value);

		_isValidDirOrigen = true;
		_dirOrigen = value;
	}

	public boolean isValidDirOrigen() {
		return _isValidDirOrigen;
	}

	/**
	 * The reset passes "" through setDirOrigen, so it obeys the same rule check as a caller's
	 * value.
	 */
	public void setValidDirOrigen(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidDirOrigen) {
			setDirOrigen("");
			_isValidDirOrigen = value;
		}
	}

	public String getCmnaOrigen() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidCmnaOrigen == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property CmnaOrigen is not valid. Set CmnaOrigenValid = true");
		}
		return _cmnaOrigen;
	}

	/**
	 * Entry 10, the CmnaOrigen rule.
	 */
	public void setCmnaOrigen(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[10].checkRestriction(value);

		_isValidCmnaOrigen = true;
		_cmnaOrigen = value;
	}

	public boolean isValidCmnaOrigen() {
		return _isValidCmnaOrigen;
	}

	public void setValidCmnaOrigen(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidCmnaOrigen) {
			setCmnaOrigen("");
			_isValidCmnaOrigen = value;
		}
	}

	public String getCiudadOrigen() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidCiudadOrigen == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property CiudadOrigen is not valid. Set CiudadOrigenValid = true");
		}
		return _ciudadOrigen;
	}

	/**
	 * Entry 11, the CiudadOrigen rule.
	 */
	public void setCiudadOrigen(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[11].checkRestriction(value);

		_isValidCiudadOrigen = true;
		_ciudadOrigen = value;
	}

	public boolean isValidCiudadOrigen() {
		return _isValidCiudadOrigen;
	}

	public void setValidCiudadOrigen(boolean value)
			throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidCiudadOrigen) {
			setCiudadOrigen("");
			_isValidCiudadOrigen = value;
		}
	}

	public String getCdgVendedor() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidCdgVendedor == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property CdgVendedor is not valid. Set CdgVendedorValid = true");
		}
		return _cdgVendedor;
	}

	/**
	 * Entry 12, the CdgVendedor rule.
	 */
	public void setCdgVendedor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[12].checkRestriction(value);

		_isValidCdgVendedor = true;
		_cdgVendedor = value;
	}

	public boolean isValidCdgVendedor() {
		return _isValidCdgVendedor;
	}

	public void setValidCdgVendedor(boolean value)
			throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidCdgVendedor) {
			setCdgVendedor("");
			_isValidCdgVendedor = value;
		}
	}

	/**
	 * Like the other flagged getters, throws LtInvalidStateException while the flag is off.
	 */
	public String getIdAdicEmisor() throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (_isValidIdAdicEmisor == false) {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException(
					"The Property IdAdicEmisor is not valid. Set IdAdicEmisorValid = true");
		}
		return _idAdicEmisor;
	}

	/**
	 * Entry 13, the last in the array and the IdAdicEmisor rule.
	 */
	public void setIdAdicEmisor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Check if the element has a restriction
		_elementInfo[13].checkRestriction(value);

		_isValidIdAdicEmisor = true;
		_idAdicEmisor = value;
	}

	public boolean isValidIdAdicEmisor() {
		return _isValidIdAdicEmisor;
	}

	/**
	 * The reset stores "" directly, since "" is shorter than this field's minimum length of 1,
	 * then sets the flag.
	 */
	public void setValidIdAdicEmisor(boolean value)
			throws com.daltenex.ltxmllib12.exceptions.LtException {
		// else don't do anything
		if (value != _isValidIdAdicEmisor) {
			// Because this assignment bypasses setIdAdicEmisor, no rule check runs here and the
			// reset itself cannot throw.
			_idAdicEmisor = "";
			_isValidIdAdicEmisor = value;
		}
	}

	public String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	/**
	 * Returns this object itself as the library base type.
	 */
	public com.daltenex.ltxmllib12.XmlObjectBase getBase() {
		return this;
	}
	/**
	 * Ignores every event passed in; this element reacts to none of them.
	 */
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource,
			final int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {
	}

	/**
	 * Static, so it is shared by every instance and built once, on the first getClassInfo call.
	 */
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;

	/**
	 * Index order here is binding for the setters, which read _elementInfo[0] to [13] by position.
	 * Inserting or reordering entries would check values against another field's rule.
	 */
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo()
			throws Exception {
		// Lazy creation: the first call builds the Sequence-grouped Emisor entry, and later calls
		// return that same object.
		if(_parentElementInfo == null) {
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "Emisor", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
		if(_elementInfo == null) {
			// Each entry binds a field to its getter and setter by name, and flagged entries also
			// name their isValid method, so these strings must match the methods exactly. The
			// RUTEmisor pattern accepts 12345678-9 or 12345678-K but not 12345678-k, since only
			// uppercase K is listed.
			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("RUTEmisor", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getRUTEmisor"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setRUTEmisor", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("RznSoc", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getRznSoc"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setRznSoc", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "100", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("GiroEmis", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getGiroEmis"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setGiroEmis", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "80", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimCol("Telefono", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getTelefono")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CorreoEmisor", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getCorreoEmisor"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setCorreoEmisor", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidCorreoEmisor"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimCol("Acteco", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getActeco")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("Sucursal", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getSucursal"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setSucursal", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidSucursal"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CdgSIISucur", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getCdgSIISucur"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setCdgSIISucur", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidCdgSIISucur"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CodAdicSucur", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getCodAdicSucur"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setCodAdicSucur", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidCodAdicSucur"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DirOrigen", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getDirOrigen"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setDirOrigen", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidDirOrigen"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CmnaOrigen", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getCmnaOrigen"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setCmnaOrigen", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidCmnaOrigen"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CiudadOrigen", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getCiudadOrigen"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setCiudadOrigen", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidCiudadOrigen"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CdgVendedor", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getCdgVendedor"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setCdgVendedor", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidCdgVendedor"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "60", "", "", "", "", "-1")), 
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("IdAdicEmisor", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.EmisorB", "getIdAdicEmisor"), findSetterMethod("TelraNia.SiiDte.EmisorB", "setIdAdicEmisor", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.EmisorB", "isValidIdAdicEmisor"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1"))			};
		}
		// Later calls skip construction and return the cached array.
		return _elementInfo;
	}
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception {
		if(_attributeInfo == null) {
			// Empty: the element has no attributes, so only the child elements above carry data.
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {		};
		}
		return _attributeInfo;
	}
}
