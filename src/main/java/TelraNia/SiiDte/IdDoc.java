/*
 * Models one XML element, IdDoc, in a fixed namespace. It holds three mandatory values and many
 * optional children, and each optional child is stored as a value plus a boolean presence flag.
 * There is also one repeating child collection, MntPagos. Setters for restricted values validate
 * through a per-class ElementInfo table, which is built once, shared by all instances, and indexed
 * by position. The same table maps each child name to its getter, setter and flag method for the
 * library. Constructors run init, which must complete before any setter, and getters of optional
 * children throw until the child is marked present.
 */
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
 * Each optional child's flag, not its stored value, decides whether its getter succeeds. The
 * fields follow the same order as the child entries in the element table.
 */
public class IdDoc extends XmlGeneratedClass {
	
	
	/**
	 * The three mandatory children keep no flag, so their getters never throw on state. init gives
	 * them n33, zero and an empty date-typed DateTime before any caller can read them.
	 */
	protected DTEType	_tipoDTE;
	/**
	 * setFolio checks this value against element table entry 1, but init assigns its zero default
	 * directly.
	 */
	protected java.math.BigInteger	_folio;
	/**
	 * The DateTime instance is created in init and then updated in place by setFchEmis. A caller
	 * holding the object returned by getFchEmis therefore sees later changes.
	 */
	protected DateTime	_fchEmis;
	protected IdDoc_IndNoRebaja	_indNoRebaja;
	/**
	 * Each _isValid flag belongs to the value next to it. False means the optional child is
	 * absent, and the matching getter throws LtInvalidStateException instead of returning the
	 * placeholder default.
	 */
	protected boolean	_isValidIndNoRebaja;
	protected IdDoc_TipoDespacho	_tipoDespacho;
	protected boolean	_isValidTipoDespacho;
	protected IdDoc_IndTraslado	_indTraslado;
	protected boolean	_isValidIndTraslado;
	protected IdDoc_TpoImpresion	_tpoImpresion;
	protected boolean	_isValidTpoImpresion;
	protected IdDoc_IndServicio	_indServicio;
	protected boolean	_isValidIndServicio;
	protected IdDoc_MntBruto	_mntBruto;
	protected boolean	_isValidMntBruto;
	protected TipoTransCOMPRA	_tpoTranCompra;
	protected boolean	_isValidTpoTranCompra;
	protected TipoTransVENTA	_tpoTranVenta;
	protected boolean	_isValidTpoTranVenta;
	protected IdDoc_FmaPago	_fmaPago;
	protected boolean	_isValidFmaPago;
	protected boolean	_isValidFmaPagExp;
	protected java.math.BigInteger	_fmaPagExp;
	protected boolean	_isValidFchCancel;
	protected DateTime	_fchCancel;
	protected boolean	_isValidMntCancel;
	protected java.math.BigInteger	_mntCancel;
	protected boolean	_isValidSaldoInsol;
	protected java.math.BigInteger	_saldoInsol;
	/**
	 * The repeating child has no flag and no setter. It is assigned only in init, so getMntPagos
	 * hands out the live collection of this object.
	 */
	protected MntPagosCol	_mntPagos;	//array
	protected boolean	_isValidPeriodoDesde;
	protected DateTime	_periodoDesde;
	protected boolean	_isValidPeriodoHasta;
	protected DateTime	_periodoHasta;
	protected MedioPagoType	_medioPago;
	protected boolean	_isValidMedioPago;
	protected IdDoc_TpoCtaPago	_tpoCtaPago;
	protected boolean	_isValidTpoCtaPago;
	protected boolean	_isValidNumCtaPago;
	protected java.lang.String	_numCtaPago;
	protected boolean	_isValidBcoPago;
	protected java.lang.String	_bcoPago;
	protected boolean	_isValidTermPagoCdg;
	protected java.lang.String	_termPagoCdg;
	protected boolean	_isValidTermPagoGlosa;
	protected java.lang.String	_termPagoGlosa;
	protected boolean	_isValidTermPagoDias;
	protected java.math.BigInteger	_termPagoDias;
	protected boolean	_isValidFchVenc;
	protected DateTime	_fchVenc;
	protected IdDoc_TipoFactEsp	_tipoFactEsp;
	protected boolean	_isValidTipoFactEsp;
	
	
	/**
	 * init must run here before any setter is used, because the setters read the static element
	 * table that init forces into existence.
	 */
	public IdDoc() {
		this.setElementName("IdDoc");
		init();
	}
	
	
	/**
	 * Behaves the same as the no-argument constructor, except that the element name comes from the
	 * caller. The namespace and the child table stay unchanged.
	 */
	public IdDoc(java.lang.String partName) {
		this.setElementName(partName);
		init();
	}
	
	
	/**
	 * Resets every field to its default and clears all optional flags. clone calls it on the copy
	 * to obtain fresh mutable DateTime objects and a fresh collection before the values are copied
	 * in.
	 */
	protected void init() {
		
		try {
			// initialize transient fields
			Registration.iRegistrationIndicator = 0;
	
			
			// initialize generated fields
			_tipoDTE = DTEType.n33;
			_folio = java.math.BigInteger.ZERO;
			// Each date field gets its own DateTime of type date. The setters later copy into it
			// using that object's own type, so the type stays date.
			_fchEmis =  new DateTime(DateTimeType.date);
			_indNoRebaja = IdDoc_IndNoRebaja.n1;
			_isValidIndNoRebaja = false;
			_tipoDespacho = IdDoc_TipoDespacho.n1;
			_isValidTipoDespacho = false;
			_indTraslado = IdDoc_IndTraslado.n1;
			_isValidIndTraslado = false;
			_tpoImpresion = IdDoc_TpoImpresion.N;
			_isValidTpoImpresion = false;
			_indServicio = IdDoc_IndServicio.n1;
			_isValidIndServicio = false;
			_mntBruto = IdDoc_MntBruto.n1;
			_isValidMntBruto = false;
			_tpoTranCompra = TipoTransCOMPRA.n1;
			_isValidTpoTranCompra = false;
			_tpoTranVenta = TipoTransVENTA.n1;
			_isValidTpoTranVenta = false;
			_fmaPago = IdDoc_FmaPago.n1;
			_isValidFmaPago = false;
			_fmaPagExp = java.math.BigInteger.ZERO;
			_isValidFmaPagExp = false;
			// Optional date fields start as an empty date-typed DateTime with the flag false,
			// which is the same state the setValid methods restore when they turn a child off.
			_fchCancel =  new DateTime(DateTimeType.date);
			_isValidFchCancel = false;
			_mntCancel = java.math.BigInteger.ZERO;
			_isValidMntCancel = false;
			_saldoInsol = java.math.BigInteger.ZERO;
			_isValidSaldoInsol = false;
			// The collection receives the child name, the namespace and the numbers 0 and 30, and
			// it starts empty. clone then fills its fresh copy one item at a time.
			_mntPagos = new MntPagosCol("MntPagos", "http://www.sii.cl/SiiDte", 0, 30);
			_periodoDesde =  new DateTime(DateTimeType.date);
			_isValidPeriodoDesde = false;
			_periodoHasta =  new DateTime(DateTimeType.date);
			_isValidPeriodoHasta = false;
			_medioPago = MedioPagoType.CH;
			_isValidMedioPago = false;
			_tpoCtaPago = IdDoc_TpoCtaPago.AHORRO;
			_isValidTpoCtaPago = false;
			// The string defaults are the empty string rather than null, so a value is stored even
			// while the flag is false.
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
			_fchVenc =  new DateTime(DateTimeType.date);
			_isValidFchVenc = false;
			_tipoFactEsp = IdDoc_TipoFactEsp.n1;
			_isValidTipoFactEsp = false;
			// Building both tables here means a setter's _elementInfo[n] lookup finds a built
			// array. The first instance builds the static arrays, and later instances reuse them.
			getClassAttributeInfo();	// forces the initialization of the array of AttributeInfo
			getClassElementInfo();		// forces the initialization of the array of ElementInfo
		} catch (LtException ex) {
			ex.printStackTrace();
			throw new java.lang.InternalError();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	
	/**
	 * Produces a deep copy. Mutable parts get new objects, immutable values and enum constants are
	 * shared, and each optional value is copied only while its flag is set.
	 */
	public java.lang.Object clone() throws java.lang.CloneNotSupportedException {
	
		try {
			// super.clone copies every field shallowly, including the references to the DateTime
			// objects and to the collection. init on the next line replaces those shared
			// references.
			IdDoc newObject = (IdDoc)super.clone();
			// initialize generated fields of the clone
			newObject.init();
			newObject._tipoDTE = _tipoDTE;
			// The BigInteger is rebuilt from its decimal text. For example, a folio of 1500
			// becomes a new BigInteger 1500 that is equal to the original.
			newObject._folio = new BigInteger(_folio.toString());
			// The setters update DateTime in place, so the clone needs its own copy. Otherwise a
			// later setFchEmis on either object would change both.
			newObject._fchEmis = (DateTime)_fchEmis.clone();
			// Enum values are constants, so both objects can refer to the same one.
			newObject._indNoRebaja = _indNoRebaja;
			newObject._isValidIndNoRebaja = _isValidIndNoRebaja;
			newObject._tipoDespacho = _tipoDespacho;
			newObject._isValidTipoDespacho = _isValidTipoDespacho;
			newObject._indTraslado = _indTraslado;
			newObject._isValidIndTraslado = _isValidIndTraslado;
			newObject._tpoImpresion = _tpoImpresion;
			newObject._isValidTpoImpresion = _isValidTpoImpresion;
			newObject._indServicio = _indServicio;
			newObject._isValidIndServicio = _isValidIndServicio;
			newObject._mntBruto = _mntBruto;
			newObject._isValidMntBruto = _isValidMntBruto;
			newObject._tpoTranCompra = _tpoTranCompra;
			newObject._isValidTpoTranCompra = _isValidTpoTranCompra;
			newObject._tpoTranVenta = _tpoTranVenta;
			newObject._isValidTpoTranVenta = _isValidTpoTranVenta;
			newObject._fmaPago = _fmaPago;
			newObject._isValidFmaPago = _isValidFmaPago;
			// When the flag is false, the clone keeps the default from init, which matches what
			// the setValid methods reset to.
			if (_isValidFmaPagExp) {
				newObject._fmaPagExp = new BigInteger(_fmaPagExp.toString());
			}
			// The flag is copied whatever its value, after the conditional value copy, so an
			// absent child stays absent in the clone.
			newObject._isValidFmaPagExp = _isValidFmaPagExp;
			if (_isValidFchCancel) {
				newObject._fchCancel = (DateTime)_fchCancel.clone();
			}
			newObject._isValidFchCancel = _isValidFchCancel;
			if (_isValidMntCancel) {
				newObject._mntCancel = new BigInteger(_mntCancel.toString());
			}
			newObject._isValidMntCancel = _isValidMntCancel;
			if (_isValidSaldoInsol) {
				newObject._saldoInsol = new BigInteger(_saldoInsol.toString());
			}
			newObject._isValidSaldoInsol = _isValidSaldoInsol;
			// Items are cloned into the clone's own collection, which init created empty. Without
			// init, these adds would append to this object's collection, because the shallow copy
			// shares it.
			for (int x = 0; x < _mntPagos.count(); x++) {
				newObject._mntPagos.add((MntPagos)_mntPagos.getItem(x).clone());
			}
			if (_isValidPeriodoDesde) {
				newObject._periodoDesde = (DateTime)_periodoDesde.clone();
			}
			newObject._isValidPeriodoDesde = _isValidPeriodoDesde;
			if (_isValidPeriodoHasta) {
				newObject._periodoHasta = (DateTime)_periodoHasta.clone();
			}
			newObject._isValidPeriodoHasta = _isValidPeriodoHasta;
			newObject._medioPago = _medioPago;
			newObject._isValidMedioPago = _isValidMedioPago;
			newObject._tpoCtaPago = _tpoCtaPago;
			newObject._isValidTpoCtaPago = _isValidTpoCtaPago;
			if (_isValidNumCtaPago) {
				// Strings are immutable, so sharing the reference is enough.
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
				newObject._termPagoDias = new BigInteger(_termPagoDias.toString());
			}
			newObject._isValidTermPagoDias = _isValidTermPagoDias;
			if (_isValidFchVenc) {
				newObject._fchVenc = (DateTime)_fchVenc.clone();
			}
			newObject._isValidFchVenc = _isValidFchVenc;
			newObject._tipoFactEsp = _tipoFactEsp;
			newObject._isValidTipoFactEsp = _isValidTipoFactEsp;
			return newObject;
		} catch (java.lang.CloneNotSupportedException ex) {
			ex.printStackTrace();
			throw new java.lang.InternalError();
		} catch (LtException ex) {
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	
	/**
	 * This string must equal the namespace used by getNamespace, getClassInfo and every entry of
	 * the element table.
	 */
	public java.lang.String getTargetNamespace() {
		return "http://www.sii.cl/SiiDte";
	}
	
	
	public DTEType	getTipoDTE() {
		return _tipoDTE;
	}
	
	
	public void setTipoDTE(DTEType inValue) {
		_tipoDTE = inValue;
	}
	
	
	/**
	 * Returns the stored reference. BigInteger is immutable, so a caller cannot change the folio
	 * through it.
	 */
	public java.math.BigInteger	getFolio() throws LtException {
		// just the get very simple simple do not need to check

		return _folio;
	}
	
	
	/**
	 * checkRestriction runs first, so a rejected value throws and the previous folio stays in
	 * place. The restrictions built for Folio carry the string 1.
	 */
	public void setFolio(java.math.BigInteger inValue) throws LtException {
		_elementInfo[1].checkRestriction(inValue);
		_folio = inValue;
	}
	
	
	public DateTime	getFchEmis() throws LtException {
		// just the get very simple simple do not need to check

		return _fchEmis;
	}
	
	
	/**
	 * Copies the checked value into the existing DateTime rather than storing inValue, so this
	 * object never holds the caller's instance. The restrictions for this entry carry 2000-01-01
	 * and 2050-12-31.
	 */
	public void setFchEmis(DateTime inValue) throws LtException {
		_elementInfo[2].checkRestriction(inValue);
		_fchEmis.setDateTime(inValue, _fchEmis.getType());
	}
	
	
	/**
	 * After init the field holds n1, but this getter still throws until setIndNoRebaja or
	 * setValidIndNoRebaja(true) has run.
	 */
	public IdDoc_IndNoRebaja	getIndNoRebaja() throws LtException {
		// this optional property needs to be checked

		if (_isValidIndNoRebaja == false) {
			throw new LtInvalidStateException("The Property IndNoRebaja is not valid. Set IndNoRebajaValid = true");
		}
		return _indNoRebaja;
	}
	
	
	/**
	 * No restriction check is made for enum children. Storing a value also marks the child present
	 * in the same call.
	 */
	public void setIndNoRebaja(IdDoc_IndNoRebaja inValue) throws LtException {
		_indNoRebaja = inValue;
		_isValidIndNoRebaja = true;
	}
	
	
	public boolean isValidIndNoRebaja()	{
		return _isValidIndNoRebaja;
	}
	
	
	/**
	 * Acts only when the state changes. Switching on from off yields n1, and switching off resets
	 * the value to n1 so an old value cannot return later. Calling with the current state leaves
	 * the stored value alone.
	 */
	public void setValidIndNoRebaja(boolean inValue) throws LtException {
		if (inValue != _isValidIndNoRebaja) {
			_indNoRebaja = IdDoc_IndNoRebaja.n1;
			_isValidIndNoRebaja = inValue;
		}
	}
	
	
	public IdDoc_TipoDespacho	getTipoDespacho() throws LtException {
		// this optional property needs to be checked

		if (_isValidTipoDespacho == false) {
			throw new LtInvalidStateException("The Property TipoDespacho is not valid. Set TipoDespachoValid = true");
		}
		return _tipoDespacho;
	}
	
	
	/**
	 * Follows the same pattern as setIndNoRebaja. Table entry 4 describes this child, but this
	 * setter never reads it.
	 */
	public void setTipoDespacho(IdDoc_TipoDespacho inValue) throws LtException {
		_tipoDespacho = inValue;
		_isValidTipoDespacho = true;
	}
	
	
	public boolean isValidTipoDespacho()	{
		return _isValidTipoDespacho;
	}
	
	
	public void setValidTipoDespacho(boolean inValue) throws LtException {
		if (inValue != _isValidTipoDespacho) {
			_tipoDespacho = IdDoc_TipoDespacho.n1;
			_isValidTipoDespacho = inValue;
		}
	}
	
	
	public IdDoc_IndTraslado	getIndTraslado() throws LtException {
		// this optional property needs to be checked

		if (_isValidIndTraslado == false) {
			throw new LtInvalidStateException("The Property IndTraslado is not valid. Set IndTrasladoValid = true");
		}
		return _indTraslado;
	}
	
	
	public void setIndTraslado(IdDoc_IndTraslado inValue) throws LtException {
		_indTraslado = inValue;
		_isValidIndTraslado = true;
	}
	
	
	public boolean isValidIndTraslado()	{
		return _isValidIndTraslado;
	}
	
	
	public void setValidIndTraslado(boolean inValue) throws LtException {
		if (inValue != _isValidIndTraslado) {
			_indTraslado = IdDoc_IndTraslado.n1;
			_isValidIndTraslado = inValue;
		}
	}
	
	
	public IdDoc_TpoImpresion	getTpoImpresion() throws LtException {
		// this optional property needs to be checked

		if (_isValidTpoImpresion == false) {
			throw new LtInvalidStateException("The Property TpoImpresion is not valid. Set TpoImpresionValid = true");
		}
		return _tpoImpresion;
	}
	
	
	public void setTpoImpresion(IdDoc_TpoImpresion inValue) throws LtException {
		_tpoImpresion = inValue;
		_isValidTpoImpresion = true;
	}
	
	
	public boolean isValidTpoImpresion()	{
		return _isValidTpoImpresion;
	}
	
	
	/**
	 * Resets to N, the same default that init uses, whenever the flag actually changes.
	 */
	public void setValidTpoImpresion(boolean inValue) throws LtException {
		if (inValue != _isValidTpoImpresion) {
			_tpoImpresion = IdDoc_TpoImpresion.N;
			_isValidTpoImpresion = inValue;
		}
	}
	
	
	public IdDoc_IndServicio	getIndServicio() throws LtException {
		// this optional property needs to be checked

		if (_isValidIndServicio == false) {
			throw new LtInvalidStateException("The Property IndServicio is not valid. Set IndServicioValid = true");
		}
		return _indServicio;
	}
	
	
	public void setIndServicio(IdDoc_IndServicio inValue) throws LtException {
		_indServicio = inValue;
		_isValidIndServicio = true;
	}
	
	
	public boolean isValidIndServicio()	{
		return _isValidIndServicio;
	}
	
	
	public void setValidIndServicio(boolean inValue) throws LtException {
		if (inValue != _isValidIndServicio) {
			_indServicio = IdDoc_IndServicio.n1;
			_isValidIndServicio = inValue;
		}
	}
	
	
	public IdDoc_MntBruto	getMntBruto() throws LtException {
		// this optional property needs to be checked

		if (_isValidMntBruto == false) {
			throw new LtInvalidStateException("The Property MntBruto is not valid. Set MntBrutoValid = true");
		}
		return _mntBruto;
	}
	
	
	public void setMntBruto(IdDoc_MntBruto inValue) throws LtException {
		_mntBruto = inValue;
		_isValidMntBruto = true;
	}
	
	
	public boolean isValidMntBruto()	{
		return _isValidMntBruto;
	}
	
	
	public void setValidMntBruto(boolean inValue) throws LtException {
		if (inValue != _isValidMntBruto) {
			_mntBruto = IdDoc_MntBruto.n1;
			_isValidMntBruto = inValue;
		}
	}
	
	
	/**
	 * This flag and the flag for TpoTranVenta are independent of each other, and nothing in this
	 * class links them.
	 */
	public TipoTransCOMPRA	getTpoTranCompra() throws LtException {
		// this optional property needs to be checked

		if (_isValidTpoTranCompra == false) {
			throw new LtInvalidStateException("The Property TpoTranCompra is not valid. Set TpoTranCompraValid = true");
		}
		return _tpoTranCompra;
	}
	
	
	public void setTpoTranCompra(TipoTransCOMPRA inValue) throws LtException {
		_tpoTranCompra = inValue;
		_isValidTpoTranCompra = true;
	}
	
	
	public boolean isValidTpoTranCompra()	{
		return _isValidTpoTranCompra;
	}
	
	
	public void setValidTpoTranCompra(boolean inValue) throws LtException {
		if (inValue != _isValidTpoTranCompra) {
			_tpoTranCompra = TipoTransCOMPRA.n1;
			_isValidTpoTranCompra = inValue;
		}
	}
	
	
	public TipoTransVENTA	getTpoTranVenta() throws LtException {
		// this optional property needs to be checked

		if (_isValidTpoTranVenta == false) {
			throw new LtInvalidStateException("The Property TpoTranVenta is not valid. Set TpoTranVentaValid = true");
		}
		return _tpoTranVenta;
	}
	
	
	public void setTpoTranVenta(TipoTransVENTA inValue) throws LtException {
		_tpoTranVenta = inValue;
		_isValidTpoTranVenta = true;
	}
	
	
	public boolean isValidTpoTranVenta()	{
		return _isValidTpoTranVenta;
	}
	
	
	public void setValidTpoTranVenta(boolean inValue) throws LtException {
		if (inValue != _isValidTpoTranVenta) {
			_tpoTranVenta = TipoTransVENTA.n1;
			_isValidTpoTranVenta = inValue;
		}
	}
	
	
	public IdDoc_FmaPago	getFmaPago() throws LtException {
		// this optional property needs to be checked

		if (_isValidFmaPago == false) {
			throw new LtInvalidStateException("The Property FmaPago is not valid. Set FmaPagoValid = true");
		}
		return _fmaPago;
	}
	
	
	/**
	 * Table entry 11 belongs to this child, but the enum setter does not consult it.
	 */
	public void setFmaPago(IdDoc_FmaPago inValue) throws LtException {
		_fmaPago = inValue;
		_isValidFmaPago = true;
	}
	
	
	public boolean isValidFmaPago()	{
		return _isValidFmaPago;
	}
	
	
	public void setValidFmaPago(boolean inValue) throws LtException {
		if (inValue != _isValidFmaPago) {
			_fmaPago = IdDoc_FmaPago.n1;
			_isValidFmaPago = inValue;
		}
	}
	
	
	public java.math.BigInteger	getFmaPagExp() throws LtException {
		// this optional property needs to be checked

		if (_isValidFmaPagExp == false) {
			throw new LtInvalidStateException("The Property FmaPagExp is not valid. Set FmaPagExpValid = true");
		}
		return _fmaPagExp;
	}
	
	
	/**
	 * Unlike setFolio, this sets the flag before the value, and both after the check against entry
	 * 12. If checkRestriction throws, neither field changes.
	 */
	public void setFmaPagExp(java.math.BigInteger inValue) throws LtException {
		_elementInfo[12].checkRestriction(inValue);
		_isValidFmaPagExp = true;
		_fmaPagExp = inValue;
	}
	
	
	public boolean isValidFmaPagExp()	{
		return _isValidFmaPagExp;
	}
	
	
	/**
	 * The zero default is stored directly, since it fails the minimum that setFmaPagExp checks,
	 * and inValue is then assigned to the flag.
	 */
	public void setValidFmaPagExp(boolean inValue) throws LtException {
		// Because of the guard, setValidFmaPagExp(true) on a child that is already present keeps
		// the value that was set.
		if (inValue != _isValidFmaPagExp) {
			_fmaPagExp = java.math.BigInteger.ZERO;
			_isValidFmaPagExp = inValue;
		}
	}
	
	
	public DateTime	getFchCancel() throws LtException {
		// this optional property needs to be checked

		if (_isValidFchCancel == false) {
			throw new LtInvalidStateException("The Property FchCancel is not valid. Set FchCancelValid = true");
		}
		return _fchCancel;
	}
	
	
	/**
	 * Copies into the field's DateTime, as setFchEmis does. setValidFchCancel swaps in a new
	 * object, so a DateTime obtained earlier from getFchCancel stops tracking this field after a
	 * state change.
	 */
	public void setFchCancel(DateTime inValue) throws LtException {
		_elementInfo[13].checkRestriction(inValue);
		_isValidFchCancel = true;
		_fchCancel.setDateTime(inValue, _fchCancel.getType());
	}
	
	
	public boolean isValidFchCancel()	{
		return _isValidFchCancel;
	}
	
	
	/**
	 * This resets the date to a new, empty date-typed DateTime directly, since it fails the
	 * setter's date range, then applies the requested flag.
	 */
	public void setValidFchCancel(boolean inValue) throws LtException {
		if (inValue != _isValidFchCancel) {
			_fchCancel = new DateTime(DateTimeType.date);
			_isValidFchCancel = inValue;
		}
	}
	
	
	public java.math.BigInteger	getMntCancel() throws LtException {
		// this optional property needs to be checked

		if (_isValidMntCancel == false) {
			throw new LtInvalidStateException("The Property MntCancel is not valid. Set MntCancelValid = true");
		}
		return _mntCancel;
	}
	
	
	/**
	 * Entry 14 carries the restriction string 0 where the Folio and FmaPagExp entries carry 1.
	 */
	public void setMntCancel(java.math.BigInteger inValue) throws LtException {
		_elementInfo[14].checkRestriction(inValue);
		_isValidMntCancel = true;
		_mntCancel = inValue;
	}
	
	
	public boolean isValidMntCancel()	{
		return _isValidMntCancel;
	}
	
	
	public void setValidMntCancel(boolean inValue) throws LtException {
		if (inValue != _isValidMntCancel) {
			// The zero goes through setMntCancel, so it is checked, and the flag is briefly set
			// true before inValue overwrites it. If the check threw, the flag would keep its old
			// state.
			setMntCancel(java.math.BigInteger.ZERO);
			_isValidMntCancel = inValue;
		}
	}
	
	
	public java.math.BigInteger	getSaldoInsol() throws LtException {
		// this optional property needs to be checked

		if (_isValidSaldoInsol == false) {
			throw new LtInvalidStateException("The Property SaldoInsol is not valid. Set SaldoInsolValid = true");
		}
		return _saldoInsol;
	}
	
	
	public void setSaldoInsol(java.math.BigInteger inValue) throws LtException {
		_elementInfo[15].checkRestriction(inValue);
		_isValidSaldoInsol = true;
		_saldoInsol = inValue;
	}
	
	
	public boolean isValidSaldoInsol()	{
		return _isValidSaldoInsol;
	}
	
	
	public void setValidSaldoInsol(boolean inValue) throws LtException {
		if (inValue != _isValidSaldoInsol) {
			// Follows the same route as setValidMntCancel. Entry 15 carries the same restriction
			// string 0 as MntCancel.
			setSaldoInsol(java.math.BigInteger.ZERO);
			_isValidSaldoInsol = inValue;
		}
	}
	
	
	/**
	 * Callers change the payment items through the returned collection. Its contents are the only
	 * state of this child.
	 */
	public MntPagosCol	getMntPagos() {
		return _mntPagos;
	}
	
	
	public DateTime	getPeriodoDesde() throws LtException {
		// this optional property needs to be checked

		if (_isValidPeriodoDesde == false) {
			throw new LtInvalidStateException("The Property PeriodoDesde is not valid. Set PeriodoDesdeValid = true");
		}
		return _periodoDesde;
	}
	
	
	/**
	 * Nothing here compares PeriodoDesde with PeriodoHasta. Each date is checked only against its
	 * own entry, 17 and 18.
	 */
	public void setPeriodoDesde(DateTime inValue) throws LtException {
		_elementInfo[17].checkRestriction(inValue);
		_isValidPeriodoDesde = true;
		_periodoDesde.setDateTime(inValue, _periodoDesde.getType());
	}
	
	
	public boolean isValidPeriodoDesde()	{
		return _isValidPeriodoDesde;
	}
	
	
	public void setValidPeriodoDesde(boolean inValue) throws LtException {
		if (inValue != _isValidPeriodoDesde) {
			// Replaces the DateTime instance rather than resetting it. References obtained earlier
			// from getPeriodoDesde then point to a detached object.
			_periodoDesde = new DateTime(DateTimeType.date);
			_isValidPeriodoDesde = inValue;
		}
	}
	
	
	public DateTime	getPeriodoHasta() throws LtException {
		// this optional property needs to be checked

		if (_isValidPeriodoHasta == false) {
			throw new LtInvalidStateException("The Property PeriodoHasta is not valid. Set PeriodoHastaValid = true");
		}
		return _periodoHasta;
	}
	
	
	public void setPeriodoHasta(DateTime inValue) throws LtException {
		// Checked against entry 18, then copied into the existing instance with its date type
		// kept.
		_elementInfo[18].checkRestriction(inValue);
		_isValidPeriodoHasta = true;
		_periodoHasta.setDateTime(inValue, _periodoHasta.getType());
	}
	
	
	public boolean isValidPeriodoHasta()	{
		return _isValidPeriodoHasta;
	}
	
	
	public void setValidPeriodoHasta(boolean inValue) throws LtException {
		if (inValue != _isValidPeriodoHasta) {
			_periodoHasta = new DateTime(DateTimeType.date);
			_isValidPeriodoHasta = inValue;
		}
	}
	
	
	public MedioPagoType	getMedioPago() throws LtException {
		// this optional property needs to be checked

		if (_isValidMedioPago == false) {
			throw new LtInvalidStateException("The Property MedioPago is not valid. Set MedioPagoValid = true");
		}
		return _medioPago;
	}
	
	
	public void setMedioPago(MedioPagoType inValue) throws LtException {
		_medioPago = inValue;
		_isValidMedioPago = true;
	}
	
	
	public boolean isValidMedioPago()	{
		return _isValidMedioPago;
	}
	
	
	public void setValidMedioPago(boolean inValue) throws LtException {
		if (inValue != _isValidMedioPago) {
			// Resets to CH, which matches the default set in init.
			_medioPago = MedioPagoType.CH;
			_isValidMedioPago = inValue;
		}
	}
	
	
	public IdDoc_TpoCtaPago	getTpoCtaPago() throws LtException {
		// this optional property needs to be checked

		if (_isValidTpoCtaPago == false) {
			throw new LtInvalidStateException("The Property TpoCtaPago is not valid. Set TpoCtaPagoValid = true");
		}
		return _tpoCtaPago;
	}
	
	
	public void setTpoCtaPago(IdDoc_TpoCtaPago inValue) throws LtException {
		_tpoCtaPago = inValue;
		_isValidTpoCtaPago = true;
	}
	
	
	public boolean isValidTpoCtaPago()	{
		return _isValidTpoCtaPago;
	}
	
	
	public void setValidTpoCtaPago(boolean inValue) throws LtException {
		if (inValue != _isValidTpoCtaPago) {
			// Resets to AHORRO, which matches the default set in init.
			_tpoCtaPago = IdDoc_TpoCtaPago.AHORRO;
			_isValidTpoCtaPago = inValue;
		}
	}
	
	
	public java.lang.String	getNumCtaPago() throws LtException {
		// this optional property needs to be checked

		if (_isValidNumCtaPago == false) {
			throw new LtInvalidStateException("The Property NumCtaPago is not valid. Set NumCtaPagoValid = true");
		}
		return _numCtaPago;
	}
	
	
	public void setNumCtaPago(java.lang.String inValue) throws LtException {
		// preserve runs before the check, so the string that is checked is the one stored. Entry
		// 21 uses WhitespaceRule.Preserve, and its restrictions carry 20.
		inValue = WhitespaceUtils.preserve(inValue);
		_elementInfo[21].checkRestriction(inValue);
		_isValidNumCtaPago = true;
		_numCtaPago = inValue;
	}
	
	
	public boolean isValidNumCtaPago()	{
		return _isValidNumCtaPago;
	}
	
	
	public void setValidNumCtaPago(boolean inValue) throws LtException {
		if (inValue != _isValidNumCtaPago) {
			// Sends the empty string through setNumCtaPago, so it passes the same preserve and
			// check steps as a caller's value before the flag takes inValue.
			setNumCtaPago("");
			_isValidNumCtaPago = inValue;
		}
	}
	
	
	public java.lang.String	getBcoPago() throws LtException {
		// this optional property needs to be checked

		if (_isValidBcoPago == false) {
			throw new LtInvalidStateException("The Property BcoPago is not valid. Set BcoPagoValid = true");
		}
		return _bcoPago;
	}
	
	
	public void setBcoPago(java.lang.String inValue) throws LtException {
		// Takes the same steps as setNumCtaPago, against entry 22, whose restrictions carry 40.
		inValue = WhitespaceUtils.preserve(inValue);
		_elementInfo[22].checkRestriction(inValue);
		_isValidBcoPago = true;
		_bcoPago = inValue;
	}
	
	
	public boolean isValidBcoPago()	{
		return _isValidBcoPago;
	}
	
	
	public void setValidBcoPago(boolean inValue) throws LtException {
		if (inValue != _isValidBcoPago) {
			setBcoPago("");
			_isValidBcoPago = inValue;
		}
	}
	
	
	public java.lang.String	getTermPagoCdg() throws LtException {
		// this optional property needs to be checked

		if (_isValidTermPagoCdg == false) {
			throw new LtInvalidStateException("The Property TermPagoCdg is not valid. Set TermPagoCdgValid = true");
		}
		return _termPagoCdg;
	}
	
	
	public void setTermPagoCdg(java.lang.String inValue) throws LtException {
		// Checked against entry 23, whose restrictions carry 4, after whitespace preservation.
		inValue = WhitespaceUtils.preserve(inValue);
		_elementInfo[23].checkRestriction(inValue);
		_isValidTermPagoCdg = true;
		_termPagoCdg = inValue;
	}
	
	
	public boolean isValidTermPagoCdg()	{
		return _isValidTermPagoCdg;
	}
	
	
	public void setValidTermPagoCdg(boolean inValue) throws LtException {
		if (inValue != _isValidTermPagoCdg) {
			setTermPagoCdg("");
			_isValidTermPagoCdg = inValue;
		}
	}
	
	
	public java.lang.String	getTermPagoGlosa() throws LtException {
		// this optional property needs to be checked

		if (_isValidTermPagoGlosa == false) {
			throw new LtInvalidStateException("The Property TermPagoGlosa is not valid. Set TermPagoGlosaValid = true");
		}
		return _termPagoGlosa;
	}
	
	
	public void setTermPagoGlosa(java.lang.String inValue) throws LtException {
		// Checked against entry 24, whose restrictions carry 100, after whitespace preservation.
		inValue = WhitespaceUtils.preserve(inValue);
		_elementInfo[24].checkRestriction(inValue);
		_isValidTermPagoGlosa = true;
		_termPagoGlosa = inValue;
	}
	
	
	public boolean isValidTermPagoGlosa()	{
		return _isValidTermPagoGlosa;
	}
	
	
	public void setValidTermPagoGlosa(boolean inValue) throws LtException {
		if (inValue != _isValidTermPagoGlosa) {
			setTermPagoGlosa("");
			_isValidTermPagoGlosa = inValue;
		}
	}
	
	
	public java.math.BigInteger	getTermPagoDias() throws LtException {
		// this optional property needs to be checked

		if (_isValidTermPagoDias == false) {
			throw new LtInvalidStateException("The Property TermPagoDias is not valid. Set TermPagoDiasValid = true");
		}
		return _termPagoDias;
	}
	
	
	public void setTermPagoDias(java.math.BigInteger inValue) throws LtException {
		// Entry 25 carries the same restriction string 1 as Folio and FmaPagExp.
		_elementInfo[25].checkRestriction(inValue);
		_isValidTermPagoDias = true;
		_termPagoDias = inValue;
	}
	
	
	public boolean isValidTermPagoDias()	{
		return _isValidTermPagoDias;
	}
	
	
	public void setValidTermPagoDias(boolean inValue) throws LtException {
		if (inValue != _isValidTermPagoDias) {
			// Unlike the MntCancel pair, zero is assigned directly here without calling
			// setTermPagoDias, so no check runs on it.
			_termPagoDias = java.math.BigInteger.ZERO;
			_isValidTermPagoDias = inValue;
		}
	}
	
	
	public DateTime	getFchVenc() throws LtException {
		// this optional property needs to be checked

		if (_isValidFchVenc == false) {
			throw new LtInvalidStateException("The Property FchVenc is not valid. Set FchVencValid = true");
		}
		return _fchVenc;
	}
	
	
	public void setFchVenc(DateTime inValue) throws LtException {
		// Checked against entry 26, which carries the same two date strings as the other date
		// entries.
		_elementInfo[26].checkRestriction(inValue);
		_isValidFchVenc = true;
		_fchVenc.setDateTime(inValue, _fchVenc.getType());
	}
	
	
	public boolean isValidFchVenc()	{
		return _isValidFchVenc;
	}
	
	
	public void setValidFchVenc(boolean inValue) throws LtException {
		if (inValue != _isValidFchVenc) {
			// Replaces the DateTime object with a fresh empty one before applying the requested
			// flag.
			_fchVenc = new DateTime(DateTimeType.date);
			_isValidFchVenc = inValue;
		}
	}
	
	
	public IdDoc_TipoFactEsp	getTipoFactEsp() throws LtException {
		// this optional property needs to be checked

		if (_isValidTipoFactEsp == false) {
			throw new LtInvalidStateException("The Property TipoFactEsp is not valid. Set TipoFactEspValid = true");
		}
		return _tipoFactEsp;
	}
	
	
	public void setTipoFactEsp(IdDoc_TipoFactEsp inValue) throws LtException {
		// Table entry 27 describes this child, but no check is made before storing.
		_tipoFactEsp = inValue;
		_isValidTipoFactEsp = true;
	}
	
	
	public boolean isValidTipoFactEsp()	{
		return _isValidTipoFactEsp;
	}
	
	
	public void setValidTipoFactEsp(boolean inValue) throws LtException {
		if (inValue != _isValidTipoFactEsp) {
			_tipoFactEsp = IdDoc_TipoFactEsp.n1;
			_isValidTipoFactEsp = inValue;
		}
	}
	
	
	/**
	 * Returns the same namespace string as getTargetNamespace.
	 */
	public java.lang.String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}
	
	
	public XmlObjectBase getBase() {
		// The class serves as its own XmlObjectBase, so this returns the object itself.
		return this;
	}
	
	
	protected void onEvent(XmlObjectBase source, int eventValue, Object extra) throws LtInvalidStateException {
		
		// To handle an event, you must write an event handler in your derived class.
		// We recommend that events are casts to a specific class type and decoded using switch-case
	}
	
	
	/**
	 * These class-wide caches are built lazily by the three getClass methods below and shared by
	 * every instance. The setters reach _elementInfo by position.
	 */
	private static ParentElementInfo	_parentElementInfo = null;
	/**
	 * The array order is part of the contract, because setters use fixed indices. For example,
	 * setFmaPagExp reads entry 12, which must be FmaPagExp, and inserting an entry earlier would
	 * shift every later index.
	 */
	private static volatile ElementInfo[]	_elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	/**
	 * Describes IdDoc itself as a Sequence element named IdDoc in the namespace. It is built on
	 * the first call and reused afterwards.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
	
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "IdDoc", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}
	
	/**
	 * Lists the children in sequence: 28 entries, from TipoDTE at 0 to TipoFactEsp at 27, with
	 * MntPagos at 16. Mnd entries pass a getter and a setter, Opt entries also pass the isValid
	 * method, and the collection entry passes only its getter.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		
		if (_elementInfo == null) {
			// Methods are located by class name, method name and parameter type strings. Renaming
			// a method or changing its parameter type must therefore be matched in these strings.
			_elementInfo = new ElementInfo[] {
			  new ElementInfoSeqEnumMnd("TipoDTE", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTipoDTE"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTipoDTE", "TelraNia.SiiDte.DTEType"), 
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.DTEType") ) ,
			  new ElementInfoSeqPrimMnd("Folio", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getFolio"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setFolio", "java.math.BigInteger"), 
			    null,
			    null,
			    ConversionType.type_Integer,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimMnd("FchEmis", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getFchEmis"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setFchEmis", "com.daltenex.ltxmllib12.DateTime"), 
			    null,
			    null,
			    ConversionType.type_Date,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1" ) ) ,
			  new ElementInfoSeqEnumOpt("IndNoRebaja", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getIndNoRebaja"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setIndNoRebaja", "TelraNia.SiiDte.IdDoc_IndNoRebaja"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidIndNoRebaja"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_IndNoRebaja") ) ,
			  new ElementInfoSeqEnumOpt("TipoDespacho", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTipoDespacho"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTipoDespacho", "TelraNia.SiiDte.IdDoc_TipoDespacho"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTipoDespacho"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_TipoDespacho") ) ,
			  new ElementInfoSeqEnumOpt("IndTraslado", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getIndTraslado"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setIndTraslado", "TelraNia.SiiDte.IdDoc_IndTraslado"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidIndTraslado"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_IndTraslado") ) ,
			  new ElementInfoSeqEnumOpt("TpoImpresion", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTpoImpresion"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTpoImpresion", "TelraNia.SiiDte.IdDoc_TpoImpresion"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTpoImpresion"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_TpoImpresion") ) ,
			  new ElementInfoSeqEnumOpt("IndServicio", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getIndServicio"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setIndServicio", "TelraNia.SiiDte.IdDoc_IndServicio"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidIndServicio"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_IndServicio") ) ,
			  new ElementInfoSeqEnumOpt("MntBruto", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getMntBruto"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setMntBruto", "TelraNia.SiiDte.IdDoc_MntBruto"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidMntBruto"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_MntBruto") ) ,
			  new ElementInfoSeqEnumOpt("TpoTranCompra", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTpoTranCompra"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTpoTranCompra", "TelraNia.SiiDte.TipoTransCOMPRA"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTpoTranCompra"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.TipoTransCOMPRA") ) ,
			  new ElementInfoSeqEnumOpt("TpoTranVenta", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTpoTranVenta"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTpoTranVenta", "TelraNia.SiiDte.TipoTransVENTA"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTpoTranVenta"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.TipoTransVENTA") ) ,
			  new ElementInfoSeqEnumOpt("FmaPago", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getFmaPago"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setFmaPago", "TelraNia.SiiDte.IdDoc_FmaPago"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidFmaPago"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_FmaPago") ) ,
			  new ElementInfoSeqPrimOpt("FmaPagExp", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getFmaPagExp"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setFmaPagExp", "java.math.BigInteger"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidFmaPagExp"),
			    null,
			    null,
			    ConversionType.type_Integer,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("FchCancel", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getFchCancel"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setFchCancel", "com.daltenex.ltxmllib12.DateTime"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidFchCancel"),
			    null,
			    null,
			    ConversionType.type_Date,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("MntCancel", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getMntCancel"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setMntCancel", "java.math.BigInteger"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidMntCancel"),
			    null,
			    null,
			    ConversionType.type_Integer,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("SaldoInsol", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getSaldoInsol"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setSaldoInsol", "java.math.BigInteger"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidSaldoInsol"),
			    null,
			    null,
			    ConversionType.type_Integer,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqClsCol("MntPagos", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getMntPagos"),
			    com.daltenex.ltxmllib12.XmlElementType.Element ) ,
			  new ElementInfoSeqPrimOpt("PeriodoDesde", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getPeriodoDesde"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setPeriodoDesde", "com.daltenex.ltxmllib12.DateTime"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidPeriodoDesde"),
			    null,
			    null,
			    ConversionType.type_Date,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("PeriodoHasta", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getPeriodoHasta"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setPeriodoHasta", "com.daltenex.ltxmllib12.DateTime"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidPeriodoHasta"),
			    null,
			    null,
			    ConversionType.type_Date,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1" ) ) ,
			  new ElementInfoSeqEnumOpt("MedioPago", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getMedioPago"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setMedioPago", "TelraNia.SiiDte.MedioPagoType"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidMedioPago"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.MedioPagoType") ) ,
			  new ElementInfoSeqEnumOpt("TpoCtaPago", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTpoCtaPago"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTpoCtaPago", "TelraNia.SiiDte.IdDoc_TpoCtaPago"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTpoCtaPago"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_TpoCtaPago") ) ,
			  new ElementInfoSeqPrimOpt("NumCtaPago", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getNumCtaPago"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setNumCtaPago", "java.lang.String"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidNumCtaPago"),
			    null,
			    null,
			    ConversionType.type_String,
			    null,
			    WhitespaceRule.Preserve,
			    new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("BcoPago", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getBcoPago"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setBcoPago", "java.lang.String"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidBcoPago"),
			    null,
			    null,
			    ConversionType.type_String,
			    null,
			    WhitespaceRule.Preserve,
			    new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("TermPagoCdg", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTermPagoCdg"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTermPagoCdg", "java.lang.String"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTermPagoCdg"),
			    null,
			    null,
			    ConversionType.type_String,
			    null,
			    WhitespaceRule.Preserve,
			    new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("TermPagoGlosa", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTermPagoGlosa"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTermPagoGlosa", "java.lang.String"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTermPagoGlosa"),
			    null,
			    null,
			    ConversionType.type_String,
			    null,
			    WhitespaceRule.Preserve,
			    new PrimitiveRestrictions("", "-1", "100", "", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("TermPagoDias", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTermPagoDias"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTermPagoDias", "java.math.BigInteger"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTermPagoDias"),
			    null,
			    null,
			    ConversionType.type_Integer,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1" ) ) ,
			  new ElementInfoSeqPrimOpt("FchVenc", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getFchVenc"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setFchVenc", "com.daltenex.ltxmllib12.DateTime"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidFchVenc"),
			    null,
			    null,
			    ConversionType.type_Date,
			    null,
			    WhitespaceRule.Collapse,
			    new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1" ) ) ,
			  new ElementInfoSeqEnumOpt("TipoFactEsp", "http://www.sii.cl/SiiDte",
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "getTipoFactEsp"),
			    findSetterMethod("TelraNia.SiiDte.IdDoc", "setTipoFactEsp", "TelraNia.SiiDte.IdDoc_TipoFactEsp"), 
			    findGetterMethod("TelraNia.SiiDte.IdDoc", "isValidTipoFactEsp"),
			    null,
			    null,
			    getEnumFromString("TelraNia.SiiDte.IdDoc_TipoFactEsp") ) 
			};
		}
		return _elementInfo;
	}
	
	/**
	 * IdDoc declares no attributes, so this table is empty but not null. init still calls it so
	 * the array exists.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {

		if (_attributeInfo == null) {
			_attributeInfo = new AttributeInfo[] {
			};
		}
		return _attributeInfo;
	}
}
