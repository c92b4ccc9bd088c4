/*
 * Maps a Caratula element in the SiiDte namespace to an object holding eight mandatory values and
 * three optional ones, in a fixed sequence. Mandatory values are plain fields that init gives
 * defaults. Each optional value is paired with a boolean flag, and its getter throws until a
 * setter or setValid call turns the flag on. Setters for strings, dates and integers validate
 * against the static element metadata by array index, so the entry order in getClassElementInfo
 * must match those indices. That metadata is built once and shared, and it names every accessor
 * for reflective use, including the isValid methods for the optional values.
 */
package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class Caratula extends XmlGeneratedClass {

	/**
	 * Default constructor (no namespace)
	 */
	public Caratula() {
		setElementName("Caratula");
		init();
	}

	/**
	 * Constructor using cutome Element name and no namespace
	 */
	public Caratula(String elName) {
		setElementName(elName);
		init();
	}

	protected void init() {
		try {
			// init resets every field to a default and every optional flag to false; the
			// constructors and clone both depend on this, and clone then overwrites the defaults.
			Registration.iRegistrationIndicator = 0;
			_rutEmisorLibro = "";
			_rutEnvia = "";
			// The setters pass getType() back in, so the DateTime type fixed here is kept:
			// PeriodoTributario stays a year-month and FchResol stays a date.
			_periodoTributario = new DateTime(DateTimeType.gYearMonth);
			_fchResol = new DateTime(DateTimeType.date);
			_nroResol = BigInteger.ZERO;

			// The enum fields start on a fixed constant rather than null, so a new object already
			// has a value for each mandatory choice.
			_tipoOperacion = Caratula_TipoOperacion.COMPRA;
			_tipoLibro = Caratula_TipoLibro.MENSUAL;
			_tipoEnvio = Caratula_TipoEnvio.PARCIAL;
			_nroSegmento = BigInteger.ZERO;
			// Optional values start with a zero or empty placeholder and a false flag, so a new
			// object reports them as not valid.
			_isValidNroSegmento = false;

			_folioNotificacion = BigInteger.ZERO;
			_isValidFolioNotificacion = false;

			_codAutRec = "";
			_isValidCodAutRec = false;

			getClassAttributeInfo();
			getClassElementInfo();
		} catch (LtException lte) {
			lte.printStackTrace();
			throw new InternalError();
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError();
		}
	}

	public Object clone() throws CloneNotSupportedException {
		try {
			// This dead throw only keeps the LtException catch below legal.
			if (false) {
				throw (LtException) null;
			}
			Caratula newObj = (Caratula) super.clone();
			// init discards the DateTime objects the shallow copy shares with the original and
			// clears the optional flags; the steps below then copy or clone each value.
			newObj.init();

			// RutEmisorLibro (IMPLIEDMEMBER) (MANDATORY)
			newObj._rutEmisorLibro = _rutEmisorLibro;

			// RutEnvia (IMPLIEDMEMBER) (MANDATORY)
			newObj._rutEnvia = _rutEnvia;

			// PeriodoTributario (IMPLIEDMEMBER) (MANDATORY)
			newObj._periodoTributario = (DateTime) _periodoTributario.clone();

			// FchResol (IMPLIEDMEMBER) (MANDATORY)
			newObj._fchResol = (DateTime) _fchResol.clone();
			// NroResol (IMPLIEDMEMBER) (MANDATORY)
			newObj._nroResol = new BigInteger(_nroResol.toString());

			// TipoOperacion (IMPLIEDMEMBER) (MANDATORY)
			newObj._tipoOperacion = _tipoOperacion;
			// TipoLibro (IMPLIEDMEMBER) (MANDATORY)
			newObj._tipoLibro = _tipoLibro;
			// TipoEnvio (IMPLIEDMEMBER) (MANDATORY)
			newObj._tipoEnvio = _tipoEnvio;

			// NroSegmento (IMPLIEDMEMBER) (Optional)
			if (_isValidNroSegmento) {
				// The value is copied only when it is set; otherwise the copy keeps the zero
				// default from init. The flag is copied in either case.
				newObj._nroSegmento = new BigInteger(_nroSegmento.toString());
			}
			newObj._isValidNroSegmento = _isValidNroSegmento;

			// FolioNotificacion (IMPLIEDMEMBER) (Optional)
			if (_isValidFolioNotificacion) {
				newObj._folioNotificacion = new BigInteger(_folioNotificacion.toString());
			}
			newObj._isValidFolioNotificacion = _isValidFolioNotificacion;

			// CodAutRec (IMPLIEDMEMBER) (Optional)
			if (_isValidCodAutRec) {
				newObj._codAutRec = _codAutRec;
			}
			newObj._isValidCodAutRec = _isValidCodAutRec;

			return newObj;
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();
			throw new InternalError();
		} catch (LtException lte) {
			lte.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * Returns the target namespace
	 * 
	 * @return the target namespace
	 */
	public String getTargetNamespace() {
		// getNamespace returns the same URI.
		return "http://www.sii.cl/SiiDte";
	}

// *******************
// Member Declarations
// *******************

	// RutEmisorLibro (IMPLIEDMEMBER) (MANDATORY)
	protected String _rutEmisorLibro;

	// RutEnvia (IMPLIEDMEMBER) (MANDATORY)
	protected String _rutEnvia;

	// PeriodoTributario (IMPLIEDMEMBER) (MANDATORY)
	protected DateTime _periodoTributario;

	// FchResol (IMPLIEDMEMBER) (MANDATORY)
	protected DateTime _fchResol;
	// NroResol (IMPLIEDMEMBER) (MANDATORY)
	protected BigInteger _nroResol;

	// TipoOperacion (IMPLIEDMEMBER) (MANDATORY) -- ENUM TYPE
	protected Caratula_TipoOperacion _tipoOperacion;

	// TipoLibro (IMPLIEDMEMBER) (MANDATORY) -- ENUM TYPE
	protected Caratula_TipoLibro _tipoLibro;

	// TipoEnvio (IMPLIEDMEMBER) (MANDATORY) -- ENUM TYPE
	protected Caratula_TipoEnvio _tipoEnvio;

	// (Optional) NroSegmento (IMPLIEDMEMBER)
	protected BigInteger _nroSegmento;
	protected boolean _isValidNroSegmento;

	// (Optional) FolioNotificacion (IMPLIEDMEMBER)
	protected BigInteger _folioNotificacion;
	protected boolean _isValidFolioNotificacion;

	// (Optional) CodAutRec (IMPLIEDMEMBER)
	protected String _codAutRec;
	protected boolean _isValidCodAutRec;

// *******************

// *******************
// Member Properties
// *******************

	public String getRutEmisorLibro() throws LtException {
		return _rutEmisorLibro;
	}

	public void setRutEmisorLibro(String value) throws LtException {
		// Whitespace is handled by the preserve rule before validation. Entry 0 is RutEmisorLibro,
		// whose pattern requires digits, a hyphen, then one digit or K.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[0].checkRestriction(value);

		_rutEmisorLibro = value;
	}

	public String getRutEnvia() throws LtException {
		return _rutEnvia;
	}

	public void setRutEnvia(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 1 is RutEnvia, which has the same pattern and restrictions as RutEmisorLibro.
		_elementInfo[1].checkRestriction(value);

		_rutEnvia = value;
	}

	public DateTime getPeriodoTributario() throws LtException {
		return _periodoTributario;
	}

	public void setPeriodoTributario(DateTime value) throws LtException {
		_elementInfo[2].checkRestriction(value);

		// The value is written into the existing DateTime instead of replacing it, so the type set
		// by init is kept, and a reference obtained earlier from the getter is the same object.
		_periodoTributario.setDateTime(value, _periodoTributario.getType());
	}

	public DateTime getFchResol() throws LtException {
		return _fchResol;
	}

	public void setFchResol(DateTime value) throws LtException {
		_elementInfo[3].checkRestriction(value);
		// This is the same in-place update as setPeriodoTributario, and it keeps the date type.
		_fchResol.setDateTime(value, _fchResol.getType());
	}

	public BigInteger getNroResol() throws LtException {
		return _nroResol;
	}

	public void setNroResol(BigInteger value) throws LtException {
		// Entry 4 is NroResol; the value is stored as given once the check passes.
		_elementInfo[4].checkRestriction(value);

		_nroResol = value;
	}

	public Caratula_TipoOperacion getTipoOperacion() {
		return _tipoOperacion;
	}

	/**
	 * The enum setters run no restriction check, so entries 5 to 7 are never indexed by any
	 * setter.
	 */
	public void setTipoOperacion(Caratula_TipoOperacion value) {
		_tipoOperacion = value;
	}

	public Caratula_TipoLibro getTipoLibro() {
		return _tipoLibro;
	}

	public void setTipoLibro(Caratula_TipoLibro value) {
		_tipoLibro = value;
	}

	public Caratula_TipoEnvio getTipoEnvio() {
		return _tipoEnvio;
	}

	public void setTipoEnvio(Caratula_TipoEnvio value) {
		_tipoEnvio = value;
	}

	// (Optional) NroSegmento
	public BigInteger getNroSegmento() throws LtException {
		// Reading an unset optional value throws instead of returning the zero placeholder.
		if (_isValidNroSegmento == false) {
			throw new LtInvalidStateException("The Property NroSegmento is not valid. Set NroSegmentoValid = true");
		}
		return _nroSegmento;
	}

	public void setNroSegmento(BigInteger value) throws LtException {
		// Validation runs before the flag is set, so a rejected value leaves both the flag and the
		// old value unchanged.
		_elementInfo[8].checkRestriction(value);

		_isValidNroSegmento = true;
		_nroSegmento = value;
	}

	/**
	 * This method is registered in the metadata as the validity getter for NroSegmento.
	 */
	public boolean isValidNroSegmento() {
		return _isValidNroSegmento;
	}

	/**
	 * Acts only on a change of state and resets the value to zero either way. The value is assigned
	 * directly because zero would fail the setter's restriction check.
	 */
	public void setValidNroSegmento(boolean isValid) throws LtException {
		if (isValid != _isValidNroSegmento) {
			_nroSegmento = BigInteger.ZERO;
			_isValidNroSegmento = isValid;
		}
	}

	// (Optional) FolioNotificacion
	public BigInteger getFolioNotificacion() throws LtException {
		if (_isValidFolioNotificacion == false) {
			throw new LtInvalidStateException(
					"The Property FolioNotificacion is not valid. Set FolioNotificacionValid = true");
		}
		return _folioNotificacion;
	}

	public void setFolioNotificacion(BigInteger value) throws LtException {
		// Entry 9 is FolioNotificacion; as with NroSegmento, the flag turns on only after the
		// check passes.
		_elementInfo[9].checkRestriction(value);

		_isValidFolioNotificacion = true;
		_folioNotificacion = value;
	}

	public boolean isValidFolioNotificacion() {
		return _isValidFolioNotificacion;
	}

	/**
	 * Same pattern as setValidNroSegmento: value reset to zero directly, then the flag assigned.
	 */
	public void setValidFolioNotificacion(boolean isValid) throws LtException {
		if (isValid != _isValidFolioNotificacion) {
			_folioNotificacion = BigInteger.ZERO;
			_isValidFolioNotificacion = isValid;
		}
	}

	// (Optional) CodAutRec
	public String getCodAutRec() throws LtException {
		if (_isValidCodAutRec == false) {
			throw new LtInvalidStateException("The Property CodAutRec is not valid. Set CodAutRecValid = true");
		}
		return _codAutRec;
	}

	public void setCodAutRec(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 10 is CodAutRec, checked after preserve whitespace handling, and the flag turns on
		// only after the check passes.
		_elementInfo[10].checkRestriction(value);

		_isValidCodAutRec = true;
		_codAutRec = value;
	}

	public boolean isValidCodAutRec() {
		return _isValidCodAutRec;
	}

	public void setValidCodAutRec(boolean isValid) throws LtException {
		if (isValid != _isValidCodAutRec) {
			// This goes through the setter, which validates the empty string and forces the flag
			// true; the next line then sets the flag to the requested state. If the empty string
			// failed the check, the toggle would throw before the flag changed.
			setCodAutRec("");
			_isValidCodAutRec = isValid;
		}
	}

// *******************

	public String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	public XmlObjectBase getBase() {
		return this;
	}

	/**
	 * Child events are ignored.
	 */
	protected void onEvent(XmlObjectBase childBase, int typeID, Object eventArgs) throws LtInvalidStateException {
	}

	// static ParentElementInfo
	private static ParentElementInfo _parentElementInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {
		// Built on the first call and kept in a static field, so all instances share one
		// ParentElementInfo that describes a sequence named Caratula.
		if (Caratula._parentElementInfo == null) {
			Caratula._parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element,
					"Caratula", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null,
					false);
		}
		return Caratula._parentElementInfo;
	}

	// static ElementInfo array
	private static ElementInfo[] _elementInfo = null;

	/**
	 * The setters depend on this entry order: 0 RutEmisorLibro, 1 RutEnvia, 2 PeriodoTributario, 3
	 * FchResol, 4 NroResol, 5 to 7 the enums, 8 NroSegmento, 9 FolioNotificacion, 10 CodAutRec.
	 * Each optional entry also takes the isValid getter for its flag.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (Caratula._elementInfo == null) {
			Caratula._elementInfo = new ElementInfo[] {
					new ElementInfoSeqPrimMnd("RutEmisorLibro", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getRutEmisorLibro"),
							this.findSetterMethod("TorreTix.SiiDte.Caratula", "setRutEmisorLibro", "java.lang.String"),
							null, null, ConversionType.type_String, null, WhitespaceRule.Preserve,
							new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")),
					new ElementInfoSeqPrimMnd("RutEnvia", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getRutEnvia"),
							this.findSetterMethod("TorreTix.SiiDte.Caratula", "setRutEnvia", "java.lang.String"), null,
							null, ConversionType.type_String, null, WhitespaceRule.Preserve,
							new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")),
					new ElementInfoSeqPrimMnd("PeriodoTributario", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getPeriodoTributario"), this.findSetterMethod(
									"TorreTix.SiiDte.Caratula", "setPeriodoTributario", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_YearMonth, null,
							WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimMnd("FchResol", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getFchResol"), this.findSetterMethod(
									"TorreTix.SiiDte.Caratula", "setFchResol", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_Date, null,
							WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimMnd("NroResol", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getNroResol"),
							this.findSetterMethod("TorreTix.SiiDte.Caratula", "setNroResol", "java.math.BigInteger"), null, null,
							ConversionType.type_Integer, null, WhitespaceRule.Collapse,
							new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")),
					new ElementInfoSeqEnumMnd("TipoOperacion", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getTipoOperacion"), this.findSetterMethod(
									"TorreTix.SiiDte.Caratula", "setTipoOperacion", "TorreTix.SiiDte.Caratula_TipoOperacion"), null, null,
							getEnumFromString("TorreTix.SiiDte.Caratula_TipoOperacion")),
					new ElementInfoSeqEnumMnd("TipoLibro", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getTipoLibro"), this.findSetterMethod("TorreTix.SiiDte.Caratula",
									"setTipoLibro", "TorreTix.SiiDte.Caratula_TipoLibro"), null, null, getEnumFromString("TorreTix.SiiDte.Caratula_TipoLibro")),
					new ElementInfoSeqEnumMnd("TipoEnvio", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getTipoEnvio"), this.findSetterMethod("TorreTix.SiiDte.Caratula",
									"setTipoEnvio", "TorreTix.SiiDte.Caratula_TipoEnvio"), null, null, getEnumFromString("TorreTix.SiiDte.Caratula_TipoEnvio")),

					new ElementInfoSeqPrimOpt("NroSegmento", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getNroSegmento"),
							this.findSetterMethod("TorreTix.SiiDte.Caratula", "setNroSegmento", "java.math.BigInteger"),
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "isValidNroSegmento"), null, null,
							ConversionType.type_Integer, null, WhitespaceRule.Collapse,
							new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("FolioNotificacion", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getFolioNotificacion"),
							this.findSetterMethod("TorreTix.SiiDte.Caratula", "setFolioNotificacion", "java.math.BigInteger"),
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "isValidFolioNotificacion"), null, null,
							ConversionType.type_Integer, null, WhitespaceRule.Collapse,
							new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("CodAutRec", "http://www.sii.cl/SiiDte",
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "getCodAutRec"),
							this.findSetterMethod("TorreTix.SiiDte.Caratula", "setCodAutRec", "java.lang.String"),
							this.findGetterMethod("TorreTix.SiiDte.Caratula", "isValidCodAutRec"), null, null, ConversionType.type_String, null,
							WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "10", "", "", "", "", "-1")), };
		}
		return Caratula._elementInfo;
	}

	// static AttributeInfo array
	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Caratula has no attributes; the empty array is built once.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (Caratula._attributeInfo == null) {
			Caratula._attributeInfo = new AttributeInfo[] {};
		}
		return Caratula._attributeInfo;
	}

}
