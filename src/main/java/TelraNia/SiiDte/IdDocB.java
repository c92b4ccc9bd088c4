package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

/**
 * IdDoc element of the SiiDte schema
 */
@SuppressWarnings("all")
public class IdDocB extends XmlGeneratedClass {

	protected EXPType _tipoDTE;
	protected java.math.BigInteger _folio;
	protected DateTime _fchEmis;
	protected IdDocB_TipoDespacho _tipoDespacho;
	protected boolean _isValidTipoDespacho;
	protected IdDocB_IndServicio _indServicio;
	protected boolean _isValidIndServicio;
	protected TipoTransVENTA _tpoTranVenta;
	protected boolean _isValidTpoTranVenta;
	protected IdDocB_FmaPago _fmaPago;
	protected boolean _isValidFmaPago;
	protected java.math.BigInteger _fmaPagExp;
	protected boolean _isValidFmaPagExp;
	protected DateTime _fchCancel;
	protected boolean _isValidFchCancel;
	protected java.math.BigInteger _mntCancel;
	protected boolean _isValidMntCancel;
	protected java.math.BigInteger _saldoInsol;
	protected boolean _isValidSaldoInsol;
	protected MntPagosBCol _mntPagos;
	protected DateTime _periodoDesde;
	protected boolean _isValidPeriodoDesde;
	protected DateTime _periodoHasta;
	protected boolean _isValidPeriodoHasta;
	protected MedioPagoType _medioPago;
	protected boolean _isValidMedioPago;
	protected IdDocB_TpoCtaPago _tpoCtaPago;
	protected boolean _isValidTpoCtaPago;
	protected String _numCtaPago;
	protected boolean _isValidNumCtaPago;
	protected String _bcoPago;
	protected boolean _isValidBcoPago;
	protected String _termPagoCdg;
	protected boolean _isValidTermPagoCdg;
	protected String _termPagoGlosa;
	protected boolean _isValidTermPagoGlosa;
	protected java.math.BigInteger _termPagoDias;
	protected boolean _isValidTermPagoDias;
	protected DateTime _fchVenc;
	protected boolean _isValidFchVenc;

	public IdDocB() throws InternalError {
		setElementName("IdDoc");
		init();
	}

	/**
	 * @param elementName {@link String}
	 */
	public IdDocB(String elementName) throws InternalError {
		setElementName(elementName);
		init();
	}

	protected void init() throws InternalError {

		try {
			// Resets a shared static flag in Registration each time an instance is initialised, so
			// construction has a process-wide side effect.
			Registration.iRegistrationIndicator = 0;

			// Mandatory fields (TipoDTE, Folio, FchEmis) have no validity flag. They start with
			// placeholder values and are always treated as present.
			_tipoDTE = EXPType.n110;
			_folio = java.math.BigInteger.ZERO;
			_fchEmis = new DateTime(DateTimeType.date);
			_tipoDespacho = IdDocB_TipoDespacho.n1;
			_isValidTipoDespacho = false;
			_indServicio = IdDocB_IndServicio.n3;
			_isValidIndServicio = false;
			_tpoTranVenta = TipoTransVENTA.n1;
			_isValidTpoTranVenta = false;
			_fmaPago = IdDocB_FmaPago.n1;
			_isValidFmaPago = false;
			_fmaPagExp = java.math.BigInteger.ZERO;
			_isValidFmaPagExp = false;
			_fchCancel = new DateTime(DateTimeType.date);
			_isValidFchCancel = false;
			_mntCancel = java.math.BigInteger.ZERO;
			_isValidMntCancel = false;
			_saldoInsol = java.math.BigInteger.ZERO;
			_isValidSaldoInsol = false;
			// The collection is created with 0 and 30 as its count limits for the MntPagos element
			// in the SiiDte namespace.
			_mntPagos = new MntPagosBCol("MntPagos", "http://www.sii.cl/SiiDte", 0, 30);
			_periodoDesde = new DateTime(DateTimeType.date);
			_isValidPeriodoDesde = false;
			_periodoHasta = new DateTime(DateTimeType.date);
			_isValidPeriodoHasta = false;
			_medioPago = MedioPagoType.CH;
			_isValidMedioPago = false;
			_tpoCtaPago = IdDocB_TpoCtaPago.AHORRO;
			_isValidTpoCtaPago = false;
			_numCtaPago = "";
			_isValidNumCtaPago = false;
			_bcoPago = "";
			_isValidBcoPago = false;
			_termPagoCdg = "";
			_isValidTermPagoCdg = false;
			_termPagoGlosa = "";
			_isValidTermPagoGlosa = false;
			_termPagoDias = java.math.BigInteger.ZERO;
			_isValidTermPagoDias = false;
			_fchVenc = new DateTime(DateTimeType.date);
			_isValidFchVenc = false;

			// Building the descriptor tables here means the first constructed instance populates
			// the shared statics, and any setter that indexes _elementInfo relies on this having
			// run.
			getClassAttributeInfo();
			getClassElementInfo();

		} // try
		catch (LtException xmlEx) {
			xmlEx.printStackTrace();
			throw new InternalError();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new InternalError();
		}

	}

	/**
	 * Returns a deep copy of this object
	 */
	public Object clone() throws CloneNotSupportedException {

		IdDocB newObject = null;
		try {
			newObject = (IdDocB) super.clone();
			// init runs again on the copy so it gets its own DateTime objects and an empty
			// MntPagos collection, instead of sharing the references that super.clone copied. The
			// loop below then deep-copies each payment item into that fresh collection.
			newObject.init();
			newObject._tipoDTE = _tipoDTE;
			// The BigInteger is rebuilt from its decimal text; for example a folio of 42 becomes a
			// new BigInteger parsed from "42".
			newObject._folio = new java.math.BigInteger(_folio.toString());
			newObject._fchEmis = (DateTime) _fchEmis.clone();
			newObject._tipoDespacho = _tipoDespacho;
			newObject._isValidTipoDespacho = _isValidTipoDespacho;
			newObject._indServicio = _indServicio;
			newObject._isValidIndServicio = _isValidIndServicio;
			newObject._tpoTranVenta = _tpoTranVenta;
			newObject._isValidTpoTranVenta = _isValidTpoTranVenta;
			newObject._fmaPago = _fmaPago;
			newObject._isValidFmaPago = _isValidFmaPago;
			// Optional values are only copied when present. Otherwise the copy keeps the default
			// that init just set, which matches what the setValid methods would reset the field
			// to.
			if (_isValidFmaPagExp) {
				newObject._fmaPagExp = new java.math.BigInteger(_fmaPagExp.toString());
			}
			newObject._isValidFmaPagExp = _isValidFmaPagExp;
			if (_isValidFchCancel) {
				newObject._fchCancel = (DateTime) _fchCancel.clone();
			}
			newObject._isValidFchCancel = _isValidFchCancel;
			if (_isValidMntCancel) {
				newObject._mntCancel = new java.math.BigInteger(_mntCancel.toString());
			}
			newObject._isValidMntCancel = _isValidMntCancel;
			if (_isValidSaldoInsol) {
				newObject._saldoInsol = new java.math.BigInteger(_saldoInsol.toString());
			}
			newObject._isValidSaldoInsol = _isValidSaldoInsol;
			for (int i = 0; i < _mntPagos.count(); i++) {
				newObject._mntPagos.add((MntPagosB) (_mntPagos.getItem(i)).clone());
			}
			if (_isValidPeriodoDesde) {
				newObject._periodoDesde = (DateTime) _periodoDesde.clone();
			}
			newObject._isValidPeriodoDesde = _isValidPeriodoDesde;
			if (_isValidPeriodoHasta) {
				newObject._periodoHasta = (DateTime) _periodoHasta.clone();
			}
			newObject._isValidPeriodoHasta = _isValidPeriodoHasta;
			newObject._medioPago = _medioPago;
			newObject._isValidMedioPago = _isValidMedioPago;
			newObject._tpoCtaPago = _tpoCtaPago;
			newObject._isValidTpoCtaPago = _isValidTpoCtaPago;
			if (_isValidNumCtaPago) {
				newObject._numCtaPago = _numCtaPago;
			}
			newObject._isValidNumCtaPago = _isValidNumCtaPago;
			if (_isValidBcoPago) {
				newObject._bcoPago = _bcoPago;
			}
			newObject._isValidBcoPago = _isValidBcoPago;
			if (_isValidTermPagoCdg) {
				newObject._termPagoCdg = _termPagoCdg;
			}
			newObject._isValidTermPagoCdg = _isValidTermPagoCdg;
			if (_isValidTermPagoGlosa) {
				newObject._termPagoGlosa = _termPagoGlosa;
			}
			newObject._isValidTermPagoGlosa = _isValidTermPagoGlosa;
			if (_isValidTermPagoDias) {
				newObject._termPagoDias = new java.math.BigInteger(_termPagoDias.toString());
			}
			newObject._isValidTermPagoDias = _isValidTermPagoDias;
			if (_isValidFchVenc) {
				newObject._fchVenc = (DateTime) _fchVenc.clone();
			}
			newObject._isValidFchVenc = _isValidFchVenc;

		} // try
		catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			throw new InternalError();
		} catch (LtException xmlEx) {
			xmlEx.printStackTrace();
			throw new InternalError();
		}
		return newObject;

	}

	/**
	 * @return {@link String} target namespace
	 */
	public String getTargetNamespace() {

		return "http://www.sii.cl/SiiDte";

	}

	/**
	 * @return {@link EXPType}
	 */
	public EXPType getTipoDTE() {

		return _tipoDTE;

	}

	/**
	 * @param value {@link EXPType}
	 */
	public void setTipoDTE(EXPType value) {
		_tipoDTE = value;
	}

	/**
	 * @return {@link java.math.BigInteger}
	 */
	public java.math.BigInteger getFolio() throws LtException {

		return _folio;

	}

	/**
	 * @param value {@link java.math.BigInteger}
	 */
	public void setFolio(java.math.BigInteger value) throws LtException {

		// The restriction on slot 1 has a lower bound of "1", so a folio of zero is rejected here.
		// The default of zero set in init bypasses this check and stays in place until a valid
		// folio is assigned.
		_elementInfo[1].checkRestriction(value);

		_folio = value;

	}

	/**
	 * @return {@link DateTime}
	 */
	public DateTime getFchEmis() throws LtException {

		return _fchEmis;

	}

	/**
	 * @param value {@link DateTime}
	 */
	public void setFchEmis(DateTime value) throws LtException {

		// FchEmis accepts dates from 2000-01-01 through 2050-12-31 inclusive, so for example
		// 1999-12-31 fails before the field is changed.
		_elementInfo[2].checkRestriction(value);

		// The value is copied into the existing DateTime, keeping that field's date-only type,
		// rather than storing the caller's object. Later changes to the argument therefore do not
		// affect this element.
		_fchEmis.setDateTime(value, _fchEmis.getType());

	}

	/**
	 * @return {@link IdDocB_TipoDespacho}
	 */
	public IdDocB_TipoDespacho getTipoDespacho() throws LtException {

		// An optional field that is absent throws rather than returning its default. Callers
		// should test isValidTipoDespacho first.
		if (!_isValidTipoDespacho) {
			throw (new LtInvalidStateException("The Property TipoDespacho is not valid. Set TipoDespachoValid = true"));
		}

		return _tipoDespacho;

	}

	/**
	 * @param value {@link IdDocB_TipoDespacho}
	 */
	public void setTipoDespacho(IdDocB_TipoDespacho value) throws LtException {

		// Enum setters do no restriction check and always mark the field valid, so assigning any
		// value, including the default, makes it present.
		_tipoDespacho = value;
		_isValidTipoDespacho = true;

	}

	/**
	 * @return {@link boolean} denotes whether the TipoDespacho property is valid
	 */
	public boolean isValidTipoDespacho() {

		return _isValidTipoDespacho;

	}

	/**
	 * @param value {@link boolean} - set whether the TipoDespacho property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidTipoDespacho(boolean value) throws LtException {

		// The flag only changes when the requested state differs from the current one. In either
		// direction the enum goes back to its default, so toggling off and on again loses any
		// value set before.
		if (value != _isValidTipoDespacho) {
			_tipoDespacho = IdDocB_TipoDespacho.n1;
			_isValidTipoDespacho = value;
		}

	}

	/**
	 * @return {@link IdDocB_IndServicio}
	 */
	public IdDocB_IndServicio getIndServicio() throws LtException {

		if (!_isValidIndServicio) {
			throw (new LtInvalidStateException("The Property IndServicio is not valid. Set IndServicioValid = true"));
		}

		return _indServicio;

	}

	/**
	 * @param value {@link IdDocB_IndServicio}
	 */
	public void setIndServicio(IdDocB_IndServicio value) throws LtException {

		_indServicio = value;
		_isValidIndServicio = true;

	}

	/**
	 * @return {@link boolean} denotes whether the IndServicio property is valid
	 */
	public boolean isValidIndServicio() {

		return _isValidIndServicio;

	}

	/**
	 * @param value {@link boolean} - set whether the IndServicio property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidIndServicio(boolean value) throws LtException {

		if (value != _isValidIndServicio) {
			_indServicio = IdDocB_IndServicio.n3;
			_isValidIndServicio = value;
		}

	}

	/**
	 * @return {@link TipoTransVENTA}
	 */
	public TipoTransVENTA getTpoTranVenta() throws LtException {

		if (!_isValidTpoTranVenta) {
			throw (new LtInvalidStateException(
					"The Property TpoTranVenta is not valid. Set TpoTranVentaValid = true"));
		}

		return _tpoTranVenta;

	}

	/**
	 * @param value {@link TipoTransVENTA}
	 */
	public void setTpoTranVenta(TipoTransVENTA value) throws LtException {

		_tpoTranVenta = value;
		_isValidTpoTranVenta = true;

	}

	/**
	 * @return {@link boolean} denotes whether the TpoTranVenta property is valid
	 */
	public boolean isValidTpoTranVenta() {

		return _isValidTpoTranVenta;

	}

	/**
	 * @param value {@link boolean} - set whether the TpoTranVenta property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidTpoTranVenta(boolean value) throws LtException {

		if (value != _isValidTpoTranVenta) {
			_tpoTranVenta = TipoTransVENTA.n1;
			_isValidTpoTranVenta = value;
		}

	}

	/**
	 * @return {@link IdDocB_FmaPago}
	 */
	public IdDocB_FmaPago getFmaPago() throws LtException {

		if (!_isValidFmaPago) {
			throw (new LtInvalidStateException("The Property FmaPago is not valid. Set FmaPagoValid = true"));
		}

		return _fmaPago;

	}

	/**
	 * @param value {@link IdDocB_FmaPago}
	 */
	public void setFmaPago(IdDocB_FmaPago value) throws LtException {

		_fmaPago = value;
		_isValidFmaPago = true;

	}

	/**
	 * @return {@link boolean} denotes whether the FmaPago property is valid
	 */
	public boolean isValidFmaPago() {

		return _isValidFmaPago;

	}

	/**
	 * @param value {@link boolean} - set whether the FmaPago property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidFmaPago(boolean value) throws LtException {

		if (value != _isValidFmaPago) {
			_fmaPago = IdDocB_FmaPago.n1;
			_isValidFmaPago = value;
		}

	}

	/**
	 * @return {@link java.math.BigInteger}
	 */
	public java.math.BigInteger getFmaPagExp() throws LtException {

		if (!_isValidFmaPagExp) {
			throw (new LtInvalidStateException(
					"The Property FmaPagExp is not valid. Set FmaPagExpValid = true"));
		}

		return _fmaPagExp;

	}

	/**
	 * @param value {@link java.math.BigInteger}
	 */
	public void setFmaPagExp(java.math.BigInteger value) throws LtException {

		// The check runs before the validity flag is set, so a rejected value leaves both the flag
		// and the old value unchanged.
		_elementInfo[7].checkRestriction(value);

		_isValidFmaPagExp = true;
		_fmaPagExp = value;

	}

	/**
	 * @return {@link boolean} denotes whether the FmaPagExp property is valid
	 */
	public boolean isValidFmaPagExp() {

		return _isValidFmaPagExp;

	}

	/**
	 * @param value {@link boolean} - set whether the FmaPagExp property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidFmaPagExp(boolean value) throws LtException {

		if (value != _isValidFmaPagExp) {
			// The reset assigns the field directly, as init does, so the restriction check on
			// slot 7 (lower bound "1") does not run against the zero default.
			_fmaPagExp = java.math.BigInteger.ZERO;
			_isValidFmaPagExp = value;
		}

	}

	/**
	 * @return {@link DateTime}
	 */
	public DateTime getFchCancel() throws LtException {

		if (!_isValidFchCancel) {
			throw (new LtInvalidStateException(
					"The Property FchCancel is not valid. Set FchCancelValid = true"));
		}

		return _fchCancel;

	}

	/**
	 * @param value {@link DateTime}
	 */
	public void setFchCancel(DateTime value) throws LtException {

		_elementInfo[8].checkRestriction(value);

		_isValidFchCancel = true;
		_fchCancel.setDateTime(value, _fchCancel.getType());

	}

	/**
	 * @return {@link boolean} denotes whether the FchCancel property is valid
	 */
	public boolean isValidFchCancel() {

		return _isValidFchCancel;

	}

	/**
	 * @param value {@link boolean} - set whether the FchCancel property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidFchCancel(boolean value) throws LtException {

		if (value != _isValidFchCancel) {
			// A fresh date-only DateTime is assigned directly, as init does, so the 2000-01-01 to
			// 2050-12-31 range check does not run against the unset date.
			_fchCancel = new DateTime(DateTimeType.date);
			_isValidFchCancel = value;
		}

	}

	/**
	 * @return {@link java.math.BigInteger}
	 */
	public java.math.BigInteger getMntCancel() throws LtException {

		if (!_isValidMntCancel) {
			throw (new LtInvalidStateException(
					"The Property MntCancel is not valid. Set MntCancelValid = true"));
		}

		return _mntCancel;

	}

	/**
	 * @param value {@link java.math.BigInteger}
	 */
	public void setMntCancel(java.math.BigInteger value) throws LtException {

		_elementInfo[9].checkRestriction(value);

		_isValidMntCancel = true;
		_mntCancel = value;

	}

	/**
	 * @return {@link boolean} denotes whether the MntCancel property is valid
	 */
	public boolean isValidMntCancel() {

		return _isValidMntCancel;

	}

	/**
	 * @param value {@link boolean} - set whether the MntCancel property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidMntCancel(boolean value) throws LtException {

		if (value != _isValidMntCancel) {
			// MntCancel has a lower bound of "0", so resetting to zero passes the check; the flag
			// is then overwritten with the requested value.
			setMntCancel(java.math.BigInteger.ZERO);
			_isValidMntCancel = value;
		}

	}

	/**
	 * @return {@link java.math.BigInteger}
	 */
	public java.math.BigInteger getSaldoInsol() throws LtException {

		if (!_isValidSaldoInsol) {
			throw (new LtInvalidStateException(
					"The Property SaldoInsol is not valid. Set SaldoInsolValid = true"));
		}

		return _saldoInsol;

	}

	/**
	 * @param value {@link java.math.BigInteger}
	 */
	public void setSaldoInsol(java.math.BigInteger value) throws LtException {

		_elementInfo[10].checkRestriction(value);

		_isValidSaldoInsol = true;
		_saldoInsol = value;

	}

	/**
	 * @return {@link boolean} denotes whether the SaldoInsol property is valid
	 */
	public boolean isValidSaldoInsol() {

		return _isValidSaldoInsol;

	}

	/**
	 * @param value {@link boolean} - set whether the SaldoInsol property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidSaldoInsol(boolean value) throws LtException {

		if (value != _isValidSaldoInsol) {
			// SaldoInsol also has a lower bound of "0", so this reset is accepted whichever way
			// the flag moves.
			setSaldoInsol(java.math.BigInteger.ZERO);
			_isValidSaldoInsol = value;
		}

	}

	/**
	 * @return {@link MntPagosBCol}
	 */
	public MntPagosBCol getMntPagos() {

		return _mntPagos;

	}

	/**
	 * @return {@link DateTime}
	 */
	public DateTime getPeriodoDesde() throws LtException {

		if (!_isValidPeriodoDesde) {
			throw (new LtInvalidStateException(
					"The Property PeriodoDesde is not valid. Set PeriodoDesdeValid = true"));
		}

		return _periodoDesde;

	}

	/**
	 * @param value {@link DateTime}
	 */
	public void setPeriodoDesde(DateTime value) throws LtException {

		_elementInfo[12].checkRestriction(value);

		_isValidPeriodoDesde = true;
		_periodoDesde.setDateTime(value, _periodoDesde.getType());

	}

	/**
	 * @return {@link boolean} denotes whether the PeriodoDesde property is valid
	 */
	public boolean isValidPeriodoDesde() {

		return _isValidPeriodoDesde;

	}

	/**
	 * @param value {@link boolean} - set whether the PeriodoDesde property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidPeriodoDesde(boolean value) throws LtException {

		if (value != _isValidPeriodoDesde) {
			_periodoDesde = new DateTime(DateTimeType.date);
			_isValidPeriodoDesde = value;
		}

	}

	/**
	 * @return {@link DateTime}
	 */
	public DateTime getPeriodoHasta() throws LtException {

		if (!_isValidPeriodoHasta) {
			throw (new LtInvalidStateException(
					"The Property PeriodoHasta is not valid. Set PeriodoHastaValid = true"));
		}

		return _periodoHasta;

	}

	/**
	 * @param value {@link DateTime}
	 */
	public void setPeriodoHasta(DateTime value) throws LtException {

		_elementInfo[13].checkRestriction(value);

		_isValidPeriodoHasta = true;
		_periodoHasta.setDateTime(value, _periodoHasta.getType());

	}

	/**
	 * @return {@link boolean} denotes whether the PeriodoHasta property is valid
	 */
	public boolean isValidPeriodoHasta() {

		return _isValidPeriodoHasta;

	}

	/**
	 * @param value {@link boolean} - set whether the PeriodoHasta property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidPeriodoHasta(boolean value) throws LtException {

		if (value != _isValidPeriodoHasta) {
			_periodoHasta = new DateTime(DateTimeType.date);
			_isValidPeriodoHasta = value;
		}

	}

	/**
	 * @return {@link MedioPagoType}
	 */
	public MedioPagoType getMedioPago() throws LtException {

		if (!_isValidMedioPago) {
			throw (new LtInvalidStateException(
					"The Property MedioPago is not valid. Set MedioPagoValid = true"));
		}

		return _medioPago;

	}

	/**
	 * @param value {@link MedioPagoType}
	 */
	public void setMedioPago(MedioPagoType value) throws LtException {

		_medioPago = value;
		_isValidMedioPago = true;

	}

	/**
	 * @return {@link boolean} denotes whether the MedioPago property is valid
	 */
	public boolean isValidMedioPago() {

		return _isValidMedioPago;

	}

	/**
	 * @param value {@link boolean} - set whether the MedioPago property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidMedioPago(boolean value) throws LtException {

		if (value != _isValidMedioPago) {
			_medioPago = MedioPagoType.CH;
			_isValidMedioPago = value;
		}

	}

	/**
	 * @return {@link IdDocB_TpoCtaPago}
	 */
	public IdDocB_TpoCtaPago getTpoCtaPago() throws LtException {

		if (!_isValidTpoCtaPago) {
			throw (new LtInvalidStateException(
					"The Property TpoCtaPago is not valid. Set TpoCtaPagoValid = true"));
		}

		return _tpoCtaPago;

	}

	/**
	 * @param value {@link IdDocB_TpoCtaPago}
	 */
	public void setTpoCtaPago(IdDocB_TpoCtaPago value) throws LtException {

		_tpoCtaPago = value;
		_isValidTpoCtaPago = true;

	}

	/**
	 * @return {@link boolean} denotes whether the TpoCtaPago property is valid
	 */
	public boolean isValidTpoCtaPago() {

		return _isValidTpoCtaPago;

	}

	/**
	 * @param value {@link boolean} - set whether the TpoCtaPago property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidTpoCtaPago(boolean value) throws LtException {

		if (value != _isValidTpoCtaPago) {
			_tpoCtaPago = IdDocB_TpoCtaPago.AHORRO;
			_isValidTpoCtaPago = value;
		}

	}

	/**
	 * @return {@link String}
	 */
	public String getNumCtaPago() throws LtException {

		if (!_isValidNumCtaPago) {
			throw (new LtInvalidStateException(
					"The Property NumCtaPago is not valid. Set NumCtaPagoValid = true"));
		}

		return _numCtaPago;

	}

	/**
	 * @param value {@link String}
	 */
	public void setNumCtaPago(String value) throws LtException {

		// WhitespaceUtils.preserve matches the Preserve rule registered for slot 16, so the
		// maximum length of 20 is checked against the text exactly as it will be written.
		value = WhitespaceUtils.preserve(value);

		_elementInfo[16].checkRestriction(value);

		_isValidNumCtaPago = true;
		_numCtaPago = value;

	}

	/**
	 * @return {@link boolean} denotes whether the NumCtaPago property is valid
	 */
	public boolean isValidNumCtaPago() {

		return _isValidNumCtaPago;

	}

	/**
	 * @param value {@link boolean} - set whether the NumCtaPago property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidNumCtaPago(boolean value) throws LtException {

		if (value != _isValidNumCtaPago) {
			// The empty string passes the length-20 limit. The setter marks the field valid, and
			// the next line then sets the flag to the requested value.
			setNumCtaPago("");
			_isValidNumCtaPago = value;
		}

	}

	/**
	 * @return {@link String}
	 */
	public String getBcoPago() throws LtException {

		if (!_isValidBcoPago) {
			throw (new LtInvalidStateException(
					"The Property BcoPago is not valid. Set BcoPagoValid = true"));
		}

		return _bcoPago;

	}

	/**
	 * @param value {@link String}
	 */
	public void setBcoPago(String value) throws LtException {

		// BcoPago keeps its whitespace as given and is limited to 40 characters by slot 17.
		value = WhitespaceUtils.preserve(value);

		_elementInfo[17].checkRestriction(value);

		_isValidBcoPago = true;
		_bcoPago = value;

	}

	/**
	 * @return {@link boolean} denotes whether the BcoPago property is valid
	 */
	public boolean isValidBcoPago() {

		return _isValidBcoPago;

	}

	/**
	 * @param value {@link boolean} - set whether the BcoPago property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidBcoPago(boolean value) throws LtException {

		if (value != _isValidBcoPago) {
			setBcoPago("");
			_isValidBcoPago = value;
		}

	}

	/**
	 * @return {@link String}
	 */
	public String getTermPagoCdg() throws LtException {

		if (!_isValidTermPagoCdg) {
			throw (new LtInvalidStateException(
					"The Property TermPagoCdg is not valid. Set TermPagoCdgValid = true"));
		}

		return _termPagoCdg;

	}

	/**
	 * @param value {@link String}
	 */
	public void setTermPagoCdg(String value) throws LtException {

		// TermPagoCdg is limited to 4 characters by slot 18; a five-character code makes
		// checkRestriction fail before anything is stored.
		value = WhitespaceUtils.preserve(value);

		_elementInfo[18].checkRestriction(value);

		_isValidTermPagoCdg = true;
		_termPagoCdg = value;

	}

	/**
	 * @return {@link boolean} denotes whether the TermPagoCdg property is valid
	 */
	public boolean isValidTermPagoCdg() {

		return _isValidTermPagoCdg;

	}

	/**
	 * @param value {@link boolean} - set whether the TermPagoCdg property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidTermPagoCdg(boolean value) throws LtException {

		if (value != _isValidTermPagoCdg) {
			setTermPagoCdg("");
			_isValidTermPagoCdg = value;
		}

	}

	/**
	 * @return {@link String}
	 */
	public String getTermPagoGlosa() throws LtException {

		if (!_isValidTermPagoGlosa) {
			throw (new LtInvalidStateException(
					"The Property TermPagoGlosa is not valid. Set TermPagoGlosaValid = true"));
		}

		return _termPagoGlosa;

	}

	/**
	 * @param value {@link String}
	 */
	public void setTermPagoGlosa(String value) throws LtException {

		// TermPagoGlosa allows at most 100 characters, per slot 19.
		value = WhitespaceUtils.preserve(value);

		_elementInfo[19].checkRestriction(value);

		_isValidTermPagoGlosa = true;
		_termPagoGlosa = value;

	}

	/**
	 * @return {@link boolean} denotes whether the TermPagoGlosa property is valid
	 */
	public boolean isValidTermPagoGlosa() {

		return _isValidTermPagoGlosa;

	}

	/**
	 * @param value {@link boolean} - set whether the TermPagoGlosa property is valid to true or false. If
	 * the property is of an object type, the object is created.
	 */
	public void setValidTermPagoGlosa(boolean value) throws LtException {

		if (value != _isValidTermPagoGlosa) {
			setTermPagoGlosa("");
			_isValidTermPagoGlosa = value;
		}

	}

	/**
	 * @return {@link java.math.BigInteger}
	 */
	public java.math.BigInteger getTermPagoDias() throws LtException {

		if (!_isValidTermPagoDias) {
			throw (new LtInvalidStateException(
					"The Property TermPagoDias is not valid. Set TermPagoDiasValid = true"));
		}

		return _termPagoDias;

	}

	/**
	 * @param value {@link java.math.BigInteger}
	 */
	public void setTermPagoDias(java.math.BigInteger value) throws LtException {

		_elementInfo[20].checkRestriction(value);

		_isValidTermPagoDias = true;
		_termPagoDias = value;

	}

	/**
	 * @return {@link boolean} denotes whether the TermPagoDias property is valid
	 */
	public boolean isValidTermPagoDias() {

		return _isValidTermPagoDias;

	}

	/**
	 * @param value {@link boolean} - set whether the TermPagoDias property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidTermPagoDias(boolean value) throws LtException {

		if (value != _isValidTermPagoDias) {
			// TermPagoDias has a lower bound of "1", so this reset assigns the field directly,
			// as FmaPagExp does.
			_termPagoDias = java.math.BigInteger.ZERO;
			_isValidTermPagoDias = value;
		}

	}

	/**
	 * @return {@link DateTime}
	 */
	public DateTime getFchVenc() throws LtException {

		if (!_isValidFchVenc) {
			throw (new LtInvalidStateException(
					"The Property FchVenc is not valid. Set FchVencValid = true"));
		}

		return _fchVenc;

	}

	/**
	 * @param value {@link DateTime}
	 */
	public void setFchVenc(DateTime value) throws LtException {

		_elementInfo[21].checkRestriction(value);

		_isValidFchVenc = true;
		_fchVenc.setDateTime(value, _fchVenc.getType());

	}

	/**
	 * @return {@link boolean} denotes whether the FchVenc property is valid
	 */
	public boolean isValidFchVenc() {

		return _isValidFchVenc;

	}

	/**
	 * @param value {@link boolean} - set whether the FchVenc property is valid to true or false. If the
	 * property is of an object type, the object is created.
	 */
	public void setValidFchVenc(boolean value) throws LtException {

		if (value != _isValidFchVenc) {
			_fchVenc = new DateTime(DateTimeType.date);
			_isValidFchVenc = value;
		}

	}

	/**
	 * (Inherited from {@link XmlObjectBase}) Returns the namespace for this {@link XmlGeneratedClass}
	 * 
	 * @return {@link String}
	 */
	public String getNamespace() {

		return "http://www.sii.cl/SiiDte";

	}

	/**
	 * Returns a reference to this object as an {@link XmlObjectBase}
	 * 
	 * @return {@link XmlObjectBase}
	 */
	public XmlObjectBase getBase() {

		return this;

	}

	/**
	 * Event callback; this class does not react to any event.
	 * 
	 * @param msgSource {@link XmlObjectBase} The object that has generated the message
	 * @param msgType {@link int}
	 * @param data {@link Object}
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
	}

	// XmlGenerated Code
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * These tables are static and built lazily on first use, so every IdDocB instance shares one
	 * set of element and attribute descriptors; the null check is not synchronized.
	 */
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {

		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element,
					"IdDoc", "http://www.sii.cl/SiiDte", true, false, null, null,
					ConversionType.type_None, null, false);
		}

		return _parentElementInfo;

	}

	protected ElementInfo[] getClassElementInfo() throws Exception {

		if (_elementInfo == null) {
			// The slots are indexed by position in the IdDoc sequence, and setters validate
			// through fixed indices (Folio uses slot 1, FchVenc slot 21), so reordering or
			// inserting an element here means renumbering every checkRestriction call that follows
			// it.
			_elementInfo = new ElementInfo[22];

			_elementInfo[0] = new ElementInfoSeqEnumMnd("TipoDTE", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getTipoDTE"),
					findSetterMethod("TelraNia.SiiDte.IdDocB", "setTipoDTE",
							"TelraNia.SiiDte.EXPType"),
					null, null, getEnumFromString("TelraNia.SiiDte.EXPType"));

			// The PrimitiveRestrictions argument carries a maximum length in the third place ("-1"
			// means no limit) and a lower bound in the fourth, for example "1" for Folio, "0" for
			// amounts, and date bounds for date fields.
			_elementInfo[1] = new ElementInfoSeqPrimMnd("Folio", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getFolio"),
					findSetterMethod("TelraNia.SiiDte.IdDocB", "setFolio", "java.math.BigInteger"),
					null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

			_elementInfo[2] = new ElementInfoSeqPrimMnd("FchEmis", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getFchEmis"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setFchEmis",
							"com.daltenex.ltxmllib12.DateTime"),
					null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));

			_elementInfo[3] = new ElementInfoSeqEnumOpt("TipoDespacho", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getTipoDespacho"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setTipoDespacho",
							"TelraNia.SiiDte.IdDocB_TipoDespacho"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidTipoDespacho"), null, null,
					getEnumFromString("TelraNia.SiiDte.IdDocB_TipoDespacho"));

			_elementInfo[4] = new ElementInfoSeqEnumOpt("IndServicio", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getIndServicio"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setIndServicio",
							"TelraNia.SiiDte.IdDocB_IndServicio"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidIndServicio"), null, null,
					getEnumFromString("TelraNia.SiiDte.IdDocB_IndServicio"));

			_elementInfo[5] = new ElementInfoSeqEnumOpt("TpoTranVenta", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getTpoTranVenta"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setTpoTranVenta",
							"TelraNia.SiiDte.TipoTransVENTA"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidTpoTranVenta"), null, null,
					getEnumFromString("TelraNia.SiiDte.TipoTransVENTA"));

			_elementInfo[6] = new ElementInfoSeqEnumOpt("FmaPago", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getFmaPago"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setFmaPago",
							"TelraNia.SiiDte.IdDocB_FmaPago"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidFmaPago"), null, null,
					getEnumFromString("TelraNia.SiiDte.IdDocB_FmaPago"));

			_elementInfo[7] = new ElementInfoSeqPrimOpt("FmaPagExp", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getFmaPagExp"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setFmaPagExp", "java.math.BigInteger"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidFmaPagExp"), null, null,
					ConversionType.type_Integer, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

			_elementInfo[8] = new ElementInfoSeqPrimOpt("FchCancel", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getFchCancel"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setFchCancel",
							"com.daltenex.ltxmllib12.DateTime"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidFchCancel"), null, null,
					ConversionType.type_Date, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));

			_elementInfo[9] = new ElementInfoSeqPrimOpt("MntCancel", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getMntCancel"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setMntCancel", "java.math.BigInteger"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidMntCancel"), null, null,
					ConversionType.type_Integer, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1"));

			_elementInfo[10] = new ElementInfoSeqPrimOpt("SaldoInsol", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getSaldoInsol"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setSaldoInsol", "java.math.BigInteger"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidSaldoInsol"), null, null,
					ConversionType.type_Integer, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1"));

			// MntPagos is a collection slot registered with only a getter. Items are added through
			// the collection returned by getMntPagos, never assigned directly.
			_elementInfo[11] = new ElementInfoSeqClsCol("MntPagos", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getMntPagos"), XmlElementType.Element);

			_elementInfo[12] = new ElementInfoSeqPrimOpt("PeriodoDesde", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getPeriodoDesde"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setPeriodoDesde",
							"com.daltenex.ltxmllib12.DateTime"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidPeriodoDesde"), null, null,
					ConversionType.type_Date, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));

			_elementInfo[13] = new ElementInfoSeqPrimOpt("PeriodoHasta", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getPeriodoHasta"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setPeriodoHasta",
							"com.daltenex.ltxmllib12.DateTime"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidPeriodoHasta"), null, null,
					ConversionType.type_Date, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));

			_elementInfo[14] = new ElementInfoSeqEnumOpt("MedioPago", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getMedioPago"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setMedioPago",
							"TelraNia.SiiDte.MedioPagoType"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidMedioPago"), null, null,
					getEnumFromString("TelraNia.SiiDte.MedioPagoType"));

			_elementInfo[15] = new ElementInfoSeqEnumOpt("TpoCtaPago", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getTpoCtaPago"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setTpoCtaPago",
							"TelraNia.SiiDte.IdDocB_TpoCtaPago"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidTpoCtaPago"), null, null,
					getEnumFromString("TelraNia.SiiDte.IdDocB_TpoCtaPago"));

			_elementInfo[16] = new ElementInfoSeqPrimOpt("NumCtaPago", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getNumCtaPago"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setNumCtaPago", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidNumCtaPago"), null, null,
					ConversionType.type_String, null, WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));

			_elementInfo[17] = new ElementInfoSeqPrimOpt("BcoPago", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getBcoPago"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setBcoPago", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidBcoPago"), null, null,
					ConversionType.type_String, null, WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1"));

			_elementInfo[18] = new ElementInfoSeqPrimOpt("TermPagoCdg", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getTermPagoCdg"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setTermPagoCdg", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidTermPagoCdg"), null, null,
					ConversionType.type_String, null, WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1"));

			_elementInfo[19] = new ElementInfoSeqPrimOpt("TermPagoGlosa", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getTermPagoGlosa"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setTermPagoGlosa", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidTermPagoGlosa"), null, null,
					ConversionType.type_String, null, WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "-1", "100", "", "", "", "", "-1"));

			_elementInfo[20] = new ElementInfoSeqPrimOpt("TermPagoDias", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getTermPagoDias"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setTermPagoDias", "java.math.BigInteger"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidTermPagoDias"), null, null,
					ConversionType.type_Integer, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

			_elementInfo[21] = new ElementInfoSeqPrimOpt("FchVenc", "http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.IdDocB", "getFchVenc"), findSetterMethod(
							"TelraNia.SiiDte.IdDocB", "setFchVenc",
							"com.daltenex.ltxmllib12.DateTime"),
					findGetterMethod("TelraNia.SiiDte.IdDocB", "isValidFchVenc"), null, null,
					ConversionType.type_Date, null, WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));

		}

		return _elementInfo;

	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception {

		if (_attributeInfo == null) {

			// IdDoc declares no attributes, so the attribute table stays empty.
			_attributeInfo = new AttributeInfo[0];

		}

		return _attributeInfo;

	}

} // end of IdDocB class definition
