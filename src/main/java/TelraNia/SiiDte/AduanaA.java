package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;

/**
 * Generated binding for the customs element "Aduana" in the SiiDte namespace. Each optional child
 * is held as a value plus an _isValid flag; the flag, not the value, decides whether the child
 * counts as present. The position of each child in _elementInfo is fixed, and the setters index
 * that array by number.
 */
public class AduanaA extends com.daltenex.ltxmllib12.XmlGeneratedClass {
	
	// Members
	protected boolean _isValidCodModVenta;
	/** Opcional */
	protected java.math.BigInteger _codModVenta;
	protected boolean _isValidCodClauVenta;
	/** Opcional */
	protected java.math.BigInteger _codClauVenta;
	protected boolean _isValidTotClauVenta;
	/** Opcional */
	protected java.math.BigDecimal _totClauVenta;
	protected boolean _isValidCodViaTransp;
	/** Opcional */
	protected java.math.BigInteger _codViaTransp;
	protected boolean _isValidNombreTransp;
	/** Opcional */
	protected java.lang.String _nombreTransp;
	protected boolean _isValidRUTCiaTransp;
	/** Opcional */
	protected java.lang.String _rUTCiaTransp;
	protected boolean _isValidNomCiaTransp;
	/** Opcional */
	protected java.lang.String _nomCiaTransp;
	protected boolean _isValidIdAdicTransp;
	/** Opcional */
	protected java.lang.String _idAdicTransp;
	protected boolean _isValidBooking;
	/** Opcional */
	protected java.lang.String _booking;
	protected boolean _isValidOperador;
	/** Opcional */
	protected java.lang.String _operador;
	protected boolean _isValidCodPtoEmbarque;
	/** Opcional */
	protected java.math.BigInteger _codPtoEmbarque;
	protected boolean _isValidIdAdicPtoEmb;
	/** Opcional */
	protected java.lang.String _idAdicPtoEmb;
	protected boolean _isValidCodPtoDesemb;
	/** Opcional */
	protected java.math.BigInteger _codPtoDesemb;
	protected boolean _isValidIdAdicPtoDesemb;
	/** Opcional */
	protected java.lang.String _idAdicPtoDesemb;
	protected boolean _isValidTara;
	/** Opcional */
	protected java.math.BigInteger _tara;
	protected boolean _isValidCodUnidMedTara;
	/** Opcional */
	protected java.math.BigInteger _codUnidMedTara;
	protected boolean _isValidPesoBruto;
	/** Opcional */
	protected java.math.BigDecimal _pesoBruto;
	protected boolean _isValidCodUnidPesoBruto;
	/** Opcional */
	protected java.math.BigInteger _codUnidPesoBruto;
	protected boolean _isValidPesoNeto;
	/** Opcional */
	protected java.math.BigDecimal _pesoNeto;
	protected boolean _isValidCodUnidPesoNeto;
	/** Opcional */
	protected java.math.BigInteger _codUnidPesoNeto;
	protected boolean _isValidTotItems;
	/** Opcional */
	protected java.math.BigInteger _totItems;
	protected boolean _isValidTotBultos;
	/** Opcional */
	protected java.math.BigInteger _totBultos;
	/** Opcional, maxOccurs="10" */
	protected TipoBultosACol _tipoBultos;
	protected boolean _isValidMntFlete;
	/** Opcional */
	protected java.math.BigDecimal _mntFlete;
	protected boolean _isValidMntSeguro;
	/** Opcional */
	protected java.math.BigDecimal _mntSeguro;
	protected boolean _isValidCodPaisRecep;
	/** Opcional */
	protected java.math.BigInteger _codPaisRecep;
	protected boolean _isValidCodPaisDestin;
	/** Opcional */
	protected java.math.BigInteger _codPaisDestin;
	
	// CONSTRUCTORS
	
	public AduanaA() {
		// The no-argument constructor binds to the element name "Aduana"; the other constructor
		// lets a caller use the same structure under a different element name.
		setElementName("Aduana");
		// init must run after the element name is set, because it fills the static metadata that
		// the setters read through _elementInfo.
		init();
	}
	
	/**
	 * Takes the element name verbatim; it is stored before init runs, just as in the default
	 * constructor.
	 */
	public AduanaA(String elementName) {
		setElementName(elementName);
		init();
	}
	
	/**
	 * Puts every optional child back to its default value with its flag cleared, creates an empty
	 * TipoBultos collection, and makes sure the shared metadata arrays exist. clone also calls
	 * this to get fresh nested objects, so it must never copy state from another instance.
	 */
	protected void init() {
		
		// Any library or reflection failure here is printed and then turned into an InternalError.
		// A half-built instance is never returned to the caller.
		try {
			// FIELDS
			TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
			
			// Numeric defaults are zero and string defaults are empty. They only matter while the
			// matching flag is false, because the getters throw in that state.
			_codModVenta = java.math.BigInteger.ZERO;
			_isValidCodModVenta = false;
			_codClauVenta = java.math.BigInteger.ZERO;
			_isValidCodClauVenta = false;
			_totClauVenta = new java.math.BigDecimal(0);
			_isValidTotClauVenta = false;
			_codViaTransp = java.math.BigInteger.ZERO;
			_isValidCodViaTransp = false;
			_nombreTransp = "";
			_isValidNombreTransp = false;
			_rUTCiaTransp = "";
			_isValidRUTCiaTransp = false;
			_nomCiaTransp = "";
			_isValidNomCiaTransp = false;
			_idAdicTransp = "";
			_isValidIdAdicTransp = false;
			_booking = "";
			_isValidBooking = false;
			_operador = "";
			_isValidOperador = false;
			_codPtoEmbarque = java.math.BigInteger.ZERO;
			_isValidCodPtoEmbarque = false;
			_idAdicPtoEmb = "";
			_isValidIdAdicPtoEmb = false;
			_codPtoDesemb = java.math.BigInteger.ZERO;
			_isValidCodPtoDesemb = false;
			_idAdicPtoDesemb = "";
			_isValidIdAdicPtoDesemb = false;
			_tara = java.math.BigInteger.ZERO;
			_isValidTara = false;
			_codUnidMedTara = java.math.BigInteger.ZERO;
			_isValidCodUnidMedTara = false;
			_pesoBruto = new java.math.BigDecimal(0);
			_isValidPesoBruto = false;
			_codUnidPesoBruto = java.math.BigInteger.ZERO;
			_isValidCodUnidPesoBruto = false;
			_pesoNeto = new java.math.BigDecimal(0);
			_isValidPesoNeto = false;
			_codUnidPesoNeto = java.math.BigInteger.ZERO;
			_isValidCodUnidPesoNeto = false;
			_totItems = java.math.BigInteger.ZERO;
			_isValidTotItems = false;
			_totBultos = java.math.BigInteger.ZERO;
			_isValidTotBultos = false;
			// The collection has its own element name and namespace, and it accepts between 0 and
			// 10 TipoBultos entries. It is created new on each init call, so a clone does not
			// share the original's list.
			_tipoBultos = new TipoBultosACol("TipoBultos", "http://www.sii.cl/SiiDte", 0, 10);
			
			_mntFlete = new java.math.BigDecimal(0);
			_isValidMntFlete = false;
			_mntSeguro = new java.math.BigDecimal(0);
			_isValidMntSeguro = false;
			_codPaisRecep = java.math.BigInteger.ZERO;
			_isValidCodPaisRecep = false;
			_codPaisDestin = java.math.BigInteger.ZERO;
			_isValidCodPaisDestin = false;
			
			// Builds the static metadata on first use. After this call, _elementInfo[n] exists for
			// every setter that indexes it.
			getClassAttributeInfo();
			// Must run before any setter call, because every setter reads _elementInfo by fixed
			// position to check restrictions.
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException led) {
			// The stack trace is printed before the rethrow because InternalError is raised
			// without a message or cause.
			led.printStackTrace();
			throw new java.lang.InternalError();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
		
	}
	
	
	
	/** Deep copy clone. */
	@Override
	public Object clone() throws java.lang.CloneNotSupportedException {
		try {
			// super.clone gives a shallow copy. Without the init call that follows, the copy would
			// share the original's TipoBultos collection.
			AduanaA newObject = (AduanaA)super.clone();
			
			// Replaces the shared references from the shallow copy with fresh defaults. Each value
			// below then overwrites its default only when the source value is flagged valid.
			newObject.init(); // need to create the nested objects
			// When a value is flagged valid, a new BigInteger is built from its decimal text, so
			// the clone holds its own instance. An invalid value keeps the zero default set by
			// init.
			if (_isValidCodModVenta) {
				newObject._codModVenta = new java.math.BigInteger(_codModVenta.toString());				
			}
			// The flag is copied whether or not the value was copied. This keeps the clone's
			// presence state identical to the source.
			newObject._isValidCodModVenta = _isValidCodModVenta;
			if (_isValidCodClauVenta) {
				newObject._codClauVenta = new java.math.BigInteger(_codClauVenta.toString());				
			}
			newObject._isValidCodClauVenta = _isValidCodClauVenta;
			if (_isValidTotClauVenta) {
				// A BigDecimal rebuilt from toString keeps both the digits and the scale, so
				// "12.50" stays "12.50" and does not become "12.5".
				newObject._totClauVenta = new java.math.BigDecimal(_totClauVenta.toString());				
			}
			newObject._isValidTotClauVenta = _isValidTotClauVenta;
			if (_isValidCodViaTransp) {
				newObject._codViaTransp = new java.math.BigInteger(_codViaTransp.toString());				
			}
			newObject._isValidCodViaTransp = _isValidCodViaTransp;
			if (_isValidNombreTransp) {
				// The String reference is shared rather than copied. Sharing is enough here
				// because java.lang.String is immutable.
				newObject._nombreTransp = _nombreTransp;				
			}
			newObject._isValidNombreTransp = _isValidNombreTransp;
			if (_isValidRUTCiaTransp) {
				newObject._rUTCiaTransp = _rUTCiaTransp;				
			}
			newObject._isValidRUTCiaTransp = _isValidRUTCiaTransp;
			if (_isValidNomCiaTransp) {
				newObject._nomCiaTransp = _nomCiaTransp;				
			}
			newObject._isValidNomCiaTransp = _isValidNomCiaTransp;
			if (_isValidIdAdicTransp) {
				newObject._idAdicTransp = _idAdicTransp;				
			}
			newObject._isValidIdAdicTransp = _isValidIdAdicTransp;
			if (_isValidBooking) {
				newObject._booking = _booking;				
			}
			newObject._isValidBooking = _isValidBooking;
			if (_isValidOperador) {
				newObject._operador = _operador;				
			}
			newObject._isValidOperador = _isValidOperador;
			if (_isValidCodPtoEmbarque) {
				newObject._codPtoEmbarque = new java.math.BigInteger(_codPtoEmbarque.toString());				
			}
			newObject._isValidCodPtoEmbarque = _isValidCodPtoEmbarque;
			if (_isValidIdAdicPtoEmb) {
				newObject._idAdicPtoEmb = _idAdicPtoEmb;				
			}
			newObject._isValidIdAdicPtoEmb = _isValidIdAdicPtoEmb;
			if (_isValidCodPtoDesemb) {
				newObject._codPtoDesemb = new java.math.BigInteger(_codPtoDesemb.toString());				
			}
			newObject._isValidCodPtoDesemb = _isValidCodPtoDesemb;
			if (_isValidIdAdicPtoDesemb) {
				newObject._idAdicPtoDesemb = _idAdicPtoDesemb;				
			}
			newObject._isValidIdAdicPtoDesemb = _isValidIdAdicPtoDesemb;
			if (_isValidTara) {
				newObject._tara = new java.math.BigInteger(_tara.toString());				
			}
			newObject._isValidTara = _isValidTara;
			if (_isValidCodUnidMedTara) {
				newObject._codUnidMedTara = new java.math.BigInteger(_codUnidMedTara.toString());				
			}
			newObject._isValidCodUnidMedTara = _isValidCodUnidMedTara;
			if (_isValidPesoBruto) {
				newObject._pesoBruto = new java.math.BigDecimal(_pesoBruto.toString());				
			}
			newObject._isValidPesoBruto = _isValidPesoBruto;
			if (_isValidCodUnidPesoBruto) {
				newObject._codUnidPesoBruto = new java.math.BigInteger(_codUnidPesoBruto.toString());				
			}
			newObject._isValidCodUnidPesoBruto = _isValidCodUnidPesoBruto;
			if (_isValidPesoNeto) {
				newObject._pesoNeto = new java.math.BigDecimal(_pesoNeto.toString());				
			}
			newObject._isValidPesoNeto = _isValidPesoNeto;
			if (_isValidCodUnidPesoNeto) {
				newObject._codUnidPesoNeto = new java.math.BigInteger(_codUnidPesoNeto.toString());				
			}
			newObject._isValidCodUnidPesoNeto = _isValidCodUnidPesoNeto;
			if (_isValidTotItems) {
				newObject._totItems = new java.math.BigInteger(_totItems.toString());				
			}
			newObject._isValidTotItems = _isValidTotItems;
			if (_isValidTotBultos) {
				newObject._totBultos = new java.math.BigInteger(_totBultos.toString());				
			}
			newObject._isValidTotBultos = _isValidTotBultos;
			// Each TipoBultos entry is cloned on its own and added to the fresh collection in the
			// same order. Entry count and order stay the same, within the collection's 0 to 10
			// limit.
			for ( int i = 0; i < _tipoBultos.count(); i++ ) {
				newObject._tipoBultos.add( (TipoBultosA)_tipoBultos.getItem(i).clone() );
			}
			if (_isValidMntFlete) {
				newObject._mntFlete = new java.math.BigDecimal(_mntFlete.toString());				
			}
			newObject._isValidMntFlete = _isValidMntFlete;
			if (_isValidMntSeguro) {
				newObject._mntSeguro = new java.math.BigDecimal(_mntSeguro.toString());				
			}
			newObject._isValidMntSeguro = _isValidMntSeguro;
			if (_isValidCodPaisRecep) {
				newObject._codPaisRecep = new java.math.BigInteger(_codPaisRecep.toString());				
			}
			newObject._isValidCodPaisRecep = _isValidCodPaisRecep;
			if (_isValidCodPaisDestin) {
				newObject._codPaisDestin = new java.math.BigInteger(_codPaisDestin.toString());				
			}
			newObject._isValidCodPaisDestin = _isValidCodPaisDestin;
			
			// Any failure during cloning surfaces as an InternalError, not as
			// CloneNotSupportedException.
			return newObject;
		}
		catch (java.lang.CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException led)
		{
			led.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	
	
	
	/** Returns the namespace of this message as defined in the schema */
	public java.lang.String getTargetNamespace() { return "http://www.sii.cl/SiiDte";	}
	
	
// *********************************************************************
// GETTERS / SETTERS
// *********************************************************************
	
	/** Type: xs:integer, Optional property accessor 'CodModVenta'.
	*/   
	public java.math.BigInteger getCodModVenta()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		// An optional value can be read only while its flag is set. Otherwise the getter throws
		// instead of returning the placeholder default.
		if(_isValidCodModVenta) {
			return _codModVenta;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodModVenta is not valid. Set CodModVentaValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodModVenta'.
	*/  
		public void  setCodModVenta(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// The check runs before any state changes. If the value breaks the rule (here the
			// minimum of 1), the exception leaves both the old value and the old flag untouched.
			_elementInfo[ 0 ].checkRestriction(value); 
			// A successful set always marks the property as present.
			_isValidCodModVenta = true; 
			_codModVenta = value;
		} 
	
	/* Property Validator 'CodModVenta' provides validation state of the property.
	*/
	public boolean  isValidCodModVenta() { return _isValidCodModVenta; }
	
	/** Sets whether CodModVenta is valid or not*/
	public void setValidCodModVenta(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodModVenta) { 
			// reset the value to the default before applying the new flag
			_codModVenta = java.math.BigInteger.ZERO;
			// The default is stored directly, as in init(), since it lies below the restriction.
			// This line then sets the requested state, so clearing leaves the flag false.
			_isValidCodModVenta = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodClauVenta'.
	*/   
	public java.math.BigInteger getCodClauVenta()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodClauVenta) {
			return _codClauVenta;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodClauVenta is not valid. Set CodClauVentaValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodClauVenta'.
	*/  
		public void  setCodClauVenta(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Uses index 1 of _elementInfo, which is the CodClauVenta entry. The order of the
			// metadata array must match these indices.
			_elementInfo[ 1 ].checkRestriction(value); 
			_isValidCodClauVenta = true; 
			_codClauVenta = value;
		} 
	
	/* Property Validator 'CodClauVenta' provides validation state of the property.
	*/
	public boolean  isValidCodClauVenta() { return _isValidCodClauVenta; }
	
	/** Sets whether CodClauVenta is valid or not*/
	public void setValidCodClauVenta(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodClauVenta) { 
			// Stores the default directly, then sets the flag to the requested state. This only
			// happens when the state actually changes.
			_codClauVenta = java.math.BigInteger.ZERO;
			_isValidCodClauVenta = valid;
		}
	}
	
	/** Type: xs:decimal, Optional property accessor 'TotClauVenta'.
	*/   
	public java.math.BigDecimal getTotClauVenta()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidTotClauVenta) {
			return _totClauVenta;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotClauVenta is not valid. Set TotClauVentaValid = true");
		}
	}
	
	/** Type: xs:decimal, Optional property modifier 'TotClauVenta'.
	*/  
		public void  setTotClauVenta(final java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 2 holds the decimal range from 0.01 to 9999999999999999.99, both ends
			// inclusive.
			_elementInfo[ 2 ].checkRestriction(value); 
			_isValidTotClauVenta = true; 
			_totClauVenta = value;
		} 
	
	/* Property Validator 'TotClauVenta' provides validation state of the property.
	*/
	public boolean  isValidTotClauVenta() { return _isValidTotClauVenta; }
	
	/** Sets whether TotClauVenta is valid or not*/
	public void setValidTotClauVenta(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidTotClauVenta) { 
			// The BigDecimal default is zero with scale 0.
			_totClauVenta = new java.math.BigDecimal(0);
			_isValidTotClauVenta = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodViaTransp'.
	*/   
	public java.math.BigInteger getCodViaTransp()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodViaTransp) {
			return _codViaTransp;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodViaTransp is not valid. Set CodViaTranspValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodViaTransp'.
	*/  
		public void  setCodViaTransp(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 3 of _elementInfo requires a value of at least 1.
			_elementInfo[ 3 ].checkRestriction(value); 
			_isValidCodViaTransp = true; 
			_codViaTransp = value;
		} 
	
	/* Property Validator 'CodViaTransp' provides validation state of the property.
	*/
	public boolean  isValidCodViaTransp() { return _isValidCodViaTransp; }
	
	/** Sets whether CodViaTransp is valid or not*/
	public void setValidCodViaTransp(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodViaTransp) { 
			_codViaTransp = java.math.BigInteger.ZERO;
			_isValidCodViaTransp = valid;
		}
	}
	
	/** Type: xs:string, min len: 0, max len: 40 Optional property accessor 'NombreTransp'.
	*/   
	public java.lang.String getNombreTransp()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidNombreTransp) {
			return _nombreTransp;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property NombreTransp is not valid. Set NombreTranspValid = true");
		}
	}
	
	/** Type: xs:string, min len: 0, max len: 40 Optional property modifier 'NombreTransp'.
	*/  
		public void  setNombreTransp(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			// String values go through the library's whitespace "preserve" handling before the
			// length check. For this field the limit is 40 characters, with no minimum.
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			_elementInfo[ 4 ].checkRestriction(value); 
			_isValidNombreTransp = true; 
			_nombreTransp = value;
		} 
	
	/* Property Validator 'NombreTransp' provides validation state of the property.
	*/
	public boolean  isValidNombreTransp() { return _isValidNombreTransp; }
	
	/** Sets whether NombreTransp is valid or not*/
	public void setValidNombreTransp(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidNombreTransp) { 
			setNombreTransp( "" );
			_isValidNombreTransp = valid;
		}
	}
	
	/** Type: xs:string, validation expression: [0-9]+-([0-9]|K), min len: 3, max len: 10 Optional property accessor 'RUTCiaTransp'.
	*/   
	public java.lang.String getRUTCiaTransp()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidRUTCiaTransp) {
			return _rUTCiaTransp;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RUTCiaTransp is not valid. Set RUTCiaTranspValid = true");
		}
	}
	
	/** Type: xs:string, validation expression: [0-9]+-([0-9]|K), min len: 3, max len: 10 Optional property modifier 'RUTCiaTransp'.
	*/  
		public void  setRUTCiaTransp(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			// The value must match [0-9]+-([0-9]|K) and be 3 to 10 characters long. For example,
			// "12345678-K" passes at 10 characters, while "1-2" is the shortest allowed form.
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			_elementInfo[ 5 ].checkRestriction(value); 
			_isValidRUTCiaTransp = true; 
			_rUTCiaTransp = value;
		} 
	
	/* Property Validator 'RUTCiaTransp' provides validation state of the property.
	*/
	public boolean  isValidRUTCiaTransp() { return _isValidRUTCiaTransp; }
	
	/** Sets whether RUTCiaTransp is valid or not*/
	public void setValidRUTCiaTransp(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidRUTCiaTransp) { 
			// The empty reset value is stored directly; it would fail the pattern and length rule
			// that the setter checks.
			_rUTCiaTransp = "";
			_isValidRUTCiaTransp = valid;
		}
	}
	
	/** Type: xs:string, min len: 0, max len: 40 Optional property accessor 'NomCiaTransp'.
	*/   
	public java.lang.String getNomCiaTransp()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidNomCiaTransp) {
			return _nomCiaTransp;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property NomCiaTransp is not valid. Set NomCiaTranspValid = true");
		}
	}
	
	/** Type: xs:string, min len: 0, max len: 40 Optional property modifier 'NomCiaTransp'.
	*/  
		public void  setNomCiaTransp(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			// Index 6 allows up to 40 characters, and an empty value is accepted.
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			_elementInfo[ 6 ].checkRestriction(value); 
			_isValidNomCiaTransp = true; 
			_nomCiaTransp = value;
		} 
	
	/* Property Validator 'NomCiaTransp' provides validation state of the property.
	*/
	public boolean  isValidNomCiaTransp() { return _isValidNomCiaTransp; }
	
	/** Sets whether NomCiaTransp is valid or not*/
	public void setValidNomCiaTransp(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidNomCiaTransp) { 
			setNomCiaTransp( "" );
			_isValidNomCiaTransp = valid;
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property accessor 'IdAdicTransp'.
	*/   
	public java.lang.String getIdAdicTransp()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidIdAdicTransp) {
			return _idAdicTransp;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdAdicTransp is not valid. Set IdAdicTranspValid = true");
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property modifier 'IdAdicTransp'.
	*/  
		public void  setIdAdicTransp(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			// Index 7 requires between 1 and 20 characters.
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			_elementInfo[ 7 ].checkRestriction(value); 
			_isValidIdAdicTransp = true; 
			_idAdicTransp = value;
		} 
	
	/* Property Validator 'IdAdicTransp' provides validation state of the property.
	*/
	public boolean  isValidIdAdicTransp() { return _isValidIdAdicTransp; }
	
	/** Sets whether IdAdicTransp is valid or not*/
	public void setValidIdAdicTransp(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidIdAdicTransp) { 
			_idAdicTransp = "";
			_isValidIdAdicTransp = valid;
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property accessor 'Booking'.
	*/   
	public java.lang.String getBooking()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidBooking) {
			return _booking;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Booking is not valid. Set BookingValid = true");
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property modifier 'Booking'.
	*/  
		public void  setBooking(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			// Index 8 requires between 1 and 20 characters.
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			_elementInfo[ 8 ].checkRestriction(value); 
			_isValidBooking = true; 
			_booking = value;
		} 
	
	/* Property Validator 'Booking' provides validation state of the property.
	*/
	public boolean  isValidBooking() { return _isValidBooking; }
	
	/** Sets whether Booking is valid or not*/
	public void setValidBooking(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidBooking) { 
			_booking = "";
			_isValidBooking = valid;
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property accessor 'Operador'.
	*/   
	public java.lang.String getOperador()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidOperador) {
			return _operador;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Operador is not valid. Set OperadorValid = true");
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property modifier 'Operador'.
	*/  
		public void  setOperador(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			// Index 9 requires between 1 and 20 characters.
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			_elementInfo[ 9 ].checkRestriction(value); 
			_isValidOperador = true; 
			_operador = value;
		} 
	
	/* Property Validator 'Operador' provides validation state of the property.
	*/
	public boolean  isValidOperador() { return _isValidOperador; }
	
	/** Sets whether Operador is valid or not*/
	public void setValidOperador(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidOperador) { 
			_operador = "";
			_isValidOperador = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodPtoEmbarque'.
	*/   
	public java.math.BigInteger getCodPtoEmbarque()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodPtoEmbarque) {
			return _codPtoEmbarque;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPtoEmbarque is not valid. Set CodPtoEmbarqueValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodPtoEmbarque'.
	*/  
		public void  setCodPtoEmbarque(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 10 requires a value of at least 1.
			_elementInfo[ 10 ].checkRestriction(value); 
			_isValidCodPtoEmbarque = true; 
			_codPtoEmbarque = value;
		} 
	
	/* Property Validator 'CodPtoEmbarque' provides validation state of the property.
	*/
	public boolean  isValidCodPtoEmbarque() { return _isValidCodPtoEmbarque; }
	
	/** Sets whether CodPtoEmbarque is valid or not*/
	public void setValidCodPtoEmbarque(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodPtoEmbarque) { 
			_codPtoEmbarque = java.math.BigInteger.ZERO;
			_isValidCodPtoEmbarque = valid;
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property accessor 'IdAdicPtoEmb'.
	*/   
	public java.lang.String getIdAdicPtoEmb()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidIdAdicPtoEmb) {
			return _idAdicPtoEmb;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdAdicPtoEmb is not valid. Set IdAdicPtoEmbValid = true");
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property modifier 'IdAdicPtoEmb'.
	*/  
		public void  setIdAdicPtoEmb(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			// Index 11 requires between 1 and 20 characters.
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			_elementInfo[ 11 ].checkRestriction(value); 
			_isValidIdAdicPtoEmb = true; 
			_idAdicPtoEmb = value;
		} 
	
	/* Property Validator 'IdAdicPtoEmb' provides validation state of the property.
	*/
	public boolean  isValidIdAdicPtoEmb() { return _isValidIdAdicPtoEmb; }
	
	/** Sets whether IdAdicPtoEmb is valid or not*/
	public void setValidIdAdicPtoEmb(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidIdAdicPtoEmb) { 
			_idAdicPtoEmb = "";
			_isValidIdAdicPtoEmb = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodPtoDesemb'.
	*/   
	public java.math.BigInteger getCodPtoDesemb()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodPtoDesemb) {
			return _codPtoDesemb;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPtoDesemb is not valid. Set CodPtoDesembValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodPtoDesemb'.
	*/  
		public void  setCodPtoDesemb(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 12 requires a value of at least 1.
			_elementInfo[ 12 ].checkRestriction(value); 
			_isValidCodPtoDesemb = true; 
			_codPtoDesemb = value;
		} 
	
	/* Property Validator 'CodPtoDesemb' provides validation state of the property.
	*/
	public boolean  isValidCodPtoDesemb() { return _isValidCodPtoDesemb; }
	
	/** Sets whether CodPtoDesemb is valid or not*/
	public void setValidCodPtoDesemb(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodPtoDesemb) { 
			_codPtoDesemb = java.math.BigInteger.ZERO;
			_isValidCodPtoDesemb = valid;
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property accessor 'IdAdicPtoDesemb'.
	*/   
	public java.lang.String getIdAdicPtoDesemb()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidIdAdicPtoDesemb) {
			return _idAdicPtoDesemb;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdAdicPtoDesemb is not valid. Set IdAdicPtoDesembValid = true");
		}
	}
	
	/** Type: xs:string, min len: 1, max len: 20 Optional property modifier 'IdAdicPtoDesemb'.
	*/  
		public void  setIdAdicPtoDesemb(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{
			value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
			// Index 13 requires between 1 and 20 characters.
			_elementInfo[ 13 ].checkRestriction(value); 
			_isValidIdAdicPtoDesemb = true; 
			_idAdicPtoDesemb = value;
		} 
	
	/* Property Validator 'IdAdicPtoDesemb' provides validation state of the property.
	*/
	public boolean  isValidIdAdicPtoDesemb() { return _isValidIdAdicPtoDesemb; }
	
	/** Sets whether IdAdicPtoDesemb is valid or not*/
	public void setValidIdAdicPtoDesemb(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidIdAdicPtoDesemb) { 
			_idAdicPtoDesemb = "";
			_isValidIdAdicPtoDesemb = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'Tara'.
	*/   
	public java.math.BigInteger getTara()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidTara) {
			return _tara;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Tara is not valid. Set TaraValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'Tara'.
	*/  
		public void  setTara(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 14 requires a value of at least 1.
			_elementInfo[ 14 ].checkRestriction(value); 
			_isValidTara = true; 
			_tara = value;
		} 
	
	/* Property Validator 'Tara' provides validation state of the property.
	*/
	public boolean  isValidTara() { return _isValidTara; }
	
	/** Sets whether Tara is valid or not*/
	public void setValidTara(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidTara) { 
			_tara = java.math.BigInteger.ZERO;
			_isValidTara = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodUnidMedTara'.
	*/   
	public java.math.BigInteger getCodUnidMedTara()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodUnidMedTara) {
			return _codUnidMedTara;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodUnidMedTara is not valid. Set CodUnidMedTaraValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodUnidMedTara'.
	*/  
		public void  setCodUnidMedTara(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 15 requires a value of at least 1.
			_elementInfo[ 15 ].checkRestriction(value); 
			_isValidCodUnidMedTara = true; 
			_codUnidMedTara = value;
		} 
	
	/* Property Validator 'CodUnidMedTara' provides validation state of the property.
	*/
	public boolean  isValidCodUnidMedTara() { return _isValidCodUnidMedTara; }
	
	/** Sets whether CodUnidMedTara is valid or not*/
	public void setValidCodUnidMedTara(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodUnidMedTara) { 
			_codUnidMedTara = java.math.BigInteger.ZERO;
			_isValidCodUnidMedTara = valid;
		}
	}
	
	/** Type: xs:decimal, Optional property accessor 'PesoBruto'.
	*/   
	public java.math.BigDecimal getPesoBruto()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidPesoBruto) {
			return _pesoBruto;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PesoBruto is not valid. Set PesoBrutoValid = true");
		}
	}
	
	/** Type: xs:decimal, Optional property modifier 'PesoBruto'.
	*/  
		public void  setPesoBruto(final java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 16 sets no numeric range, so any decimal passes.
			_elementInfo[ 16 ].checkRestriction(value); 
			_isValidPesoBruto = true; 
			_pesoBruto = value;
		} 
	
	/* Property Validator 'PesoBruto' provides validation state of the property.
	*/
	public boolean  isValidPesoBruto() { return _isValidPesoBruto; }
	
	/** Sets whether PesoBruto is valid or not*/
	public void setValidPesoBruto(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidPesoBruto) { 
			setPesoBruto( new java.math.BigDecimal(0) );
			_isValidPesoBruto = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodUnidPesoBruto'.
	*/   
	public java.math.BigInteger getCodUnidPesoBruto()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodUnidPesoBruto) {
			return _codUnidPesoBruto;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodUnidPesoBruto is not valid. Set CodUnidPesoBrutoValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodUnidPesoBruto'.
	*/  
		public void  setCodUnidPesoBruto(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 17 requires a value of at least 1.
			_elementInfo[ 17 ].checkRestriction(value); 
			_isValidCodUnidPesoBruto = true; 
			_codUnidPesoBruto = value;
		} 
	
	/* Property Validator 'CodUnidPesoBruto' provides validation state of the property.
	*/
	public boolean  isValidCodUnidPesoBruto() { return _isValidCodUnidPesoBruto; }
	
	/** Sets whether CodUnidPesoBruto is valid or not*/
	public void setValidCodUnidPesoBruto(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodUnidPesoBruto) { 
			_codUnidPesoBruto = java.math.BigInteger.ZERO;
			_isValidCodUnidPesoBruto = valid;
		}
	}
	
	/** Type: xs:decimal, Optional property accessor 'PesoNeto'.
	*/   
	public java.math.BigDecimal getPesoNeto()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidPesoNeto) {
			return _pesoNeto;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PesoNeto is not valid. Set PesoNetoValid = true");
		}
	}
	
	/** Type: xs:decimal, Optional property modifier 'PesoNeto'.
	*/  
		public void  setPesoNeto(final java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 18 sets no numeric range, so any decimal passes.
			_elementInfo[ 18 ].checkRestriction(value); 
			_isValidPesoNeto = true; 
			_pesoNeto = value;
		} 
	
	/* Property Validator 'PesoNeto' provides validation state of the property.
	*/
	public boolean  isValidPesoNeto() { return _isValidPesoNeto; }
	
	/** Sets whether PesoNeto is valid or not*/
	public void setValidPesoNeto(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidPesoNeto) { 
			setPesoNeto( new java.math.BigDecimal(0) );
			_isValidPesoNeto = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodUnidPesoNeto'.
	*/   
	public java.math.BigInteger getCodUnidPesoNeto()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodUnidPesoNeto) {
			return _codUnidPesoNeto;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodUnidPesoNeto is not valid. Set CodUnidPesoNetoValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodUnidPesoNeto'.
	*/  
		public void  setCodUnidPesoNeto(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 19 requires a value of at least 1.
			_elementInfo[ 19 ].checkRestriction(value); 
			_isValidCodUnidPesoNeto = true; 
			_codUnidPesoNeto = value;
		} 
	
	/* Property Validator 'CodUnidPesoNeto' provides validation state of the property.
	*/
	public boolean  isValidCodUnidPesoNeto() { return _isValidCodUnidPesoNeto; }
	
	/** Sets whether CodUnidPesoNeto is valid or not*/
	public void setValidCodUnidPesoNeto(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodUnidPesoNeto) { 
			_codUnidPesoNeto = java.math.BigInteger.ZERO;
			_isValidCodUnidPesoNeto = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'TotItems'.
	*/   
	public java.math.BigInteger getTotItems()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidTotItems) {
			return _totItems;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotItems is not valid. Set TotItemsValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'TotItems'.
	*/  
		public void  setTotItems(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 20 requires a value of at least 1.
			_elementInfo[ 20 ].checkRestriction(value); 
			_isValidTotItems = true; 
			_totItems = value;
		} 
	
	/* Property Validator 'TotItems' provides validation state of the property.
	*/
	public boolean  isValidTotItems() { return _isValidTotItems; }
	
	/** Sets whether TotItems is valid or not*/
	public void setValidTotItems(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidTotItems) { 
			_totItems = java.math.BigInteger.ZERO;
			_isValidTotItems = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'TotBultos'.
	*/   
	public java.math.BigInteger getTotBultos()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidTotBultos) {
			return _totBultos;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotBultos is not valid. Set TotBultosValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'TotBultos'.
	*/  
		public void  setTotBultos(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 21 requires a value of at least 1.
			_elementInfo[ 21 ].checkRestriction(value); 
			_isValidTotBultos = true; 
			_totBultos = value;
		} 
	
	/* Property Validator 'TotBultos' provides validation state of the property.
	*/
	public boolean  isValidTotBultos() { return _isValidTotBultos; }
	
	/** Sets whether TotBultos is valid or not*/
	public void setValidTotBultos(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidTotBultos) { 
			_totBultos = java.math.BigInteger.ZERO;
			_isValidTotBultos = valid;
		}
	}
	
	/** Type: TipoBultosA, Optional array property accessor 'TipoBultos'.
	*/            	
	public TipoBultosACol getTipoBultos() {
		
		// Returns the live collection, not a copy. Entries added through it become part of this
		// element; the collection itself enforces the limit of 10.
		return _tipoBultos;
	}
	
	
	
	/** Type: xs:decimal, Optional property accessor 'MntFlete'.
	*/   
	public java.math.BigDecimal getMntFlete()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidMntFlete) {
			return _mntFlete;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntFlete is not valid. Set MntFleteValid = true");
		}
	}
	
	/** Type: xs:decimal, Optional property modifier 'MntFlete'.
	*/  
		public void  setMntFlete(final java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 23, not 22: position 22 of _elementInfo is the TipoBultos collection entry.
			// The range here is 0.0001 to 99999999999999.9999.
			_elementInfo[ 23 ].checkRestriction(value); 
			_isValidMntFlete = true; 
			_mntFlete = value;
		} 
	
	/* Property Validator 'MntFlete' provides validation state of the property.
	*/
	public boolean  isValidMntFlete() { return _isValidMntFlete; }
	
	/** Sets whether MntFlete is valid or not*/
	public void setValidMntFlete(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidMntFlete) { 
			_mntFlete = new java.math.BigDecimal(0);
			_isValidMntFlete = valid;
		}
	}
	
	/** Type: xs:decimal, Optional property accessor 'MntSeguro'.
	*/   
	public java.math.BigDecimal getMntSeguro()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidMntSeguro) {
			return _mntSeguro;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntSeguro is not valid. Set MntSeguroValid = true");
		}
	}
	
	/** Type: xs:decimal, Optional property modifier 'MntSeguro'.
	*/  
		public void  setMntSeguro(final java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 24 uses the same range as MntFlete, from 0.0001 to 99999999999999.9999.
			_elementInfo[ 24 ].checkRestriction(value); 
			_isValidMntSeguro = true; 
			_mntSeguro = value;
		} 
	
	/* Property Validator 'MntSeguro' provides validation state of the property.
	*/
	public boolean  isValidMntSeguro() { return _isValidMntSeguro; }
	
	/** Sets whether MntSeguro is valid or not*/
	public void setValidMntSeguro(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidMntSeguro) { 
			_mntSeguro = new java.math.BigDecimal(0);
			_isValidMntSeguro = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodPaisRecep'.
	*/   
	public java.math.BigInteger getCodPaisRecep()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodPaisRecep) {
			return _codPaisRecep;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPaisRecep is not valid. Set CodPaisRecepValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodPaisRecep'.
	*/  
		public void  setCodPaisRecep(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 25 requires a value of at least 1.
			_elementInfo[ 25 ].checkRestriction(value); 
			_isValidCodPaisRecep = true; 
			_codPaisRecep = value;
		} 
	
	/* Property Validator 'CodPaisRecep' provides validation state of the property.
	*/
	public boolean  isValidCodPaisRecep() { return _isValidCodPaisRecep; }
	
	/** Sets whether CodPaisRecep is valid or not*/
	public void setValidCodPaisRecep(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodPaisRecep) { 
			_codPaisRecep = java.math.BigInteger.ZERO;
			_isValidCodPaisRecep = valid;
		}
	}
	
	/** Type: xs:integer, Optional property accessor 'CodPaisDestin'.
	*/   
	public java.math.BigInteger getCodPaisDestin()  throws com.daltenex.ltxmllib12.exceptions.LtException {
		if(_isValidCodPaisDestin) {
			return _codPaisDestin;
		}
		else {
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPaisDestin is not valid. Set CodPaisDestinValid = true");
		}
	}
	
	/** Type: xs:integer, Optional property modifier 'CodPaisDestin'.
	*/  
		public void  setCodPaisDestin(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
		{ 
			// Index 26 is the last entry in _elementInfo and requires a value of at least 1.
			_elementInfo[ 26 ].checkRestriction(value); 
			_isValidCodPaisDestin = true; 
			_codPaisDestin = value;
		} 
	
	/* Property Validator 'CodPaisDestin' provides validation state of the property.
	*/
	public boolean  isValidCodPaisDestin() { return _isValidCodPaisDestin; }
	
	/** Sets whether CodPaisDestin is valid or not*/
	public void setValidCodPaisDestin(boolean valid) throws com.daltenex.ltxmllib12.exceptions.LtException { 
		// if change from current state
		if( valid != _isValidCodPaisDestin) { 
			_codPaisDestin = java.math.BigInteger.ZERO;
			_isValidCodPaisDestin = valid;
		}
	}
	
	
	/** Returns the namespace of this message as defined in the schema */	
	public java.lang.String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}
	
	/**
	 * The generated object acts as its own XmlObjectBase.
	 */
	public com.daltenex.ltxmllib12.XmlObjectBase getBase() {
		return this;
	}
	
	
	/** A method that is called when an object in the message hierachy wishes to notify its parent that something
	has changed. As the objects on which this method is called are aware only of their parent the notifier may
	optionally provide information specific to the targets that parent may need. */
	protected void onEvent(
	com.daltenex.ltxmllib12.XmlObjectBase msgSource, 
	int msgType, 
	java.lang.Object data ) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException 
	{
		// Default handler: nothing to do.
	}
	
	
	/** 
	This method gets information about the class (element) itself as a ParentElementInfo object.
	This work is performed one time and the same object is then passed whenever an request is made for data.
	@see ParentElementInfo for a full description of this object.
	*/
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Built once and then shared by all instances, because the field is static. It describes a
	 * sequence-type element named "Aduana" in the SiiDte namespace.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(
			XmlElementGroupType.Sequence,
			XmlElementType.Element,
			"Aduana",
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
	This method gets information about the child elements as an array of ElementInfo objects. There is one ElementInfo
	object per child element contained within the class (element). This work is performed one time and the same object is then passed
	whenever an request is made for data.
	@see ElementInfo for a full description of this object.
	*/
	private static volatile ElementInfo _elementInfo[] = null;
	/**
	 * Built once and shared by all instances. Array positions 0 to 26 must stay in the same order
	 * as the setters' indices and the schema sequence. Inserting or moving an entry would make a
	 * setter check its value against another field's restrictions. Getters and setters are located
	 * by name through reflection, so renaming a method also breaks this array.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		
		// Integer and decimal entries use Collapse whitespace, and string entries use Preserve. In
		// the restrictions, "-1" means there is no length limit and "" means there is no bound.
		if (_elementInfo == null) {
			_elementInfo = new ElementInfo[] {
			
			new ElementInfoSeqPrimOpt( "CodModVenta",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodModVenta"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodModVenta", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodModVenta"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodClauVenta",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodClauVenta"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodClauVenta", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodClauVenta"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "TotClauVenta",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getTotClauVenta"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setTotClauVenta", "java.math.BigDecimal"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidTotClauVenta"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Decimal, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"0.01", 												// minIn
					"9999999999999999.99", 												// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodViaTransp",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodViaTransp"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodViaTransp", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodViaTransp"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "NombreTransp",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getNombreTransp"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setNombreTransp", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidNombreTransp"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"40", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "RUTCiaTransp",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getRUTCiaTransp"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setRUTCiaTransp", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidRUTCiaTransp"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"[0-9]+-([0-9]|K)", 												// pattern
					"3", 												// minLen
					"10", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "NomCiaTransp",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getNomCiaTransp"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setNomCiaTransp", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidNomCiaTransp"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"40", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "IdAdicTransp",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getIdAdicTransp"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setIdAdicTransp", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidIdAdicTransp"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"1", 												// minLen
					"20", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "Booking",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getBooking"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setBooking", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidBooking"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"1", 												// minLen
					"20", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "Operador",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getOperador"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setOperador", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidOperador"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"1", 												// minLen
					"20", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodPtoEmbarque",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodPtoEmbarque"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodPtoEmbarque", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodPtoEmbarque"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "IdAdicPtoEmb",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getIdAdicPtoEmb"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setIdAdicPtoEmb", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidIdAdicPtoEmb"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"1", 												// minLen
					"20", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodPtoDesemb",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodPtoDesemb"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodPtoDesemb", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodPtoDesemb"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "IdAdicPtoDesemb",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getIdAdicPtoDesemb"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setIdAdicPtoDesemb", "java.lang.String"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidIdAdicPtoDesemb"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_String, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"1", 												// minLen
					"20", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "Tara",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getTara"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setTara", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidTara"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodUnidMedTara",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodUnidMedTara"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodUnidMedTara", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodUnidMedTara"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "PesoBruto",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getPesoBruto"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setPesoBruto", "java.math.BigDecimal"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidPesoBruto"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Decimal, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodUnidPesoBruto",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodUnidPesoBruto"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodUnidPesoBruto", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodUnidPesoBruto"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "PesoNeto",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getPesoNeto"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setPesoNeto", "java.math.BigDecimal"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidPesoNeto"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Decimal, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodUnidPesoNeto",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodUnidPesoNeto"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodUnidPesoNeto", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodUnidPesoNeto"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "TotItems",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getTotItems"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setTotItems", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidTotItems"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "TotBultos",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getTotBultos"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setTotBultos", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidTotBultos"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
					
			
			new ElementInfoSeqClsCol( "TipoBultos", 							// name
				"http://www.sii.cl/SiiDte", 							// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getTipoBultos"), XmlElementType.Element
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "MntFlete",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getMntFlete"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setMntFlete", "java.math.BigDecimal"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidMntFlete"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Decimal, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"0.0001", 												// minIn
					"99999999999999.9999", 												// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "MntSeguro",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getMntSeguro"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setMntSeguro", "java.math.BigDecimal"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidMntSeguro"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Decimal, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"0.0001", 												// minIn
					"99999999999999.9999", 												// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodPaisRecep",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodPaisRecep"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodPaisRecep", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodPaisRecep"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			
			new ElementInfoSeqPrimOpt( "CodPaisDestin",  							// name
				"http://www.sii.cl/SiiDte", 								// namespace
				findGetterMethod("TelraNia.SiiDte.AduanaA", "getCodPaisDestin"), 							// getter
				findSetterMethod("TelraNia.SiiDte.AduanaA", "setCodPaisDestin", "java.math.BigInteger"),	// setter
				findGetterMethod("TelraNia.SiiDte.AduanaA", "isValidCodPaisDestin"), 						// Validity get
				null, 											// Validity set
				null, 										// default
				ConversionType.type_Integer, 									// type of the underlying data
				null,
				com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 							// whitespace handling rule
				new PrimitiveRestrictions (
					"", 												// pattern
					"-1", 												// minLen
					"-1", 												// maxLen
					"1", 													// minIn
					"", 													// maxIn
					"", 											// enum
					"", 												// fixed value
					"-1" 
				)
			),// end of ElementInfo.
			
			}; // end of array. 
			
		}
		return _elementInfo;
	}
	
	/** 
	This method gets information about the attributes of the class as an array of AttributeInfo objects. This element has no
	attributes, so the array is empty. This work is performed one time and the same object is then passed
	whenever an request is made for data.
	@see AttributeInfo for a full description of this object.
	*/
	private static AttributeInfo[] _attributeInfo = null;
	/**
	 * This element has no attributes, so the array is empty. It is still created once, so that
	 * callers always get a non-null array.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
			_attributeInfo = new AttributeInfo[]  {
			}; // end of array.
		}
		return _attributeInfo;
	}
}
