/*
 * Holds one OtrMnda XML element in the SiiDte namespace: a price and a currency code that must be
 * present, plus four optional decimal amounts, each guarded by its own validity flag. Construction
 * runs init, which zeroes the fields and builds the class-wide static element and attribute tables
 * that each value setter uses to check its input against schema bounds. The library reads and
 * writes the element through getters and setters it finds by name in those tables, so method names
 * and table indices must stay in step. Reading an optional amount that has not been set or flagged
 * valid throws LtInvalidStateException.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class OtrMnda extends com.daltenex.ltxmllib12.XmlGeneratedClass {

	// --- Member variables
	protected java.math.BigDecimal _prcOtrMon;
	/**
	 * Mandatory currency code; starts as an empty string from init.
	 */
	protected java.lang.String _moneda;
	/**
	 * Becomes true after setFctConv or setValidFctConv(true); getFctConv, clone and the library
	 * (through isValidFctConv) all consult it.
	 */
	protected boolean _isValidFctConv;
	protected java.math.BigDecimal _fctConv;
	protected boolean _isValidDctoOtrMnda;
	protected java.math.BigDecimal _dctoOtrMnda;
	protected boolean _isValidRecargoOtrMnda;
	protected java.math.BigDecimal _recargoOtrMnda;
	protected boolean _isValidMontoItemOtrMnda;
	protected java.math.BigDecimal _montoItemOtrMnda;

	// --- Construction
	public OtrMnda() {
		// --- set our element name
		setElementName("OtrMnda");
		// init runs after the element name is set, so each new instance starts with zeroed fields
		// and built tables.
		init();
	}

	/**
	 * Same setup as the default constructor, but under a caller-chosen element name.
	 */
	public OtrMnda(String elementName) {
		// --- set our element name
		setElementName(elementName);
		// --- Init instance variables
		init();
	}

	//Inicializa variables
	protected void init() {
		try{
			// Writes zero to a static field of the registration class on every construction and
			// every clone.
			TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
			_prcOtrMon = new java.math.BigDecimal(0);
			_moneda = "";
			_fctConv = new java.math.BigDecimal(0);
			_isValidFctConv = false;
			_dctoOtrMnda = new java.math.BigDecimal(0);
			_isValidDctoOtrMnda = false;
			_recargoOtrMnda = new java.math.BigDecimal(0);
			_isValidRecargoOtrMnda = false;
			_montoItemOtrMnda = new java.math.BigDecimal(0);
			_isValidMontoItemOtrMnda = false;

			//Inicializa la Información de Atributos
			getClassAttributeInfo();
			//Inicializa la Información de Elementos
			getClassElementInfo();
			
		}catch(LtException e){
			e.printStackTrace();
			// Any failure is printed and rethrown as InternalError, so construction fails instead
			// of returning an object without its tables.
			throw(new java.lang.InternalError());
		}catch(Exception ex){
			ex.printStackTrace();
			throw(new java.lang.InternalError());
		}
	}

	
	public Object clone() throws CloneNotSupportedException {
		try{
			// super.clone gives a shallow copy, and init then resets every field, so each field
			// must be copied back below; a new field left out here would come back zeroed.
			OtrMnda newObject = (OtrMnda) super.clone();	
			//Incializa variables
			newObject.init();
			
			// Rebuilding the BigDecimal from its string keeps both value and scale, e.g. 12.50
			// stays 12.50 with scale 2.
			newObject._prcOtrMon = new java.math.BigDecimal(this._prcOtrMon.toString());

			// Strings are immutable, so the clone shares the same reference.
			newObject._moneda = this._moneda;
			
			if (this._isValidFctConv == true) 
				newObject._fctConv = new java.math.BigDecimal(this._fctConv.toString());
				
					// This assignment runs regardless of the if above, which covers only the
					// BigDecimal copy; with a false flag the clone keeps init's zero and false.
					newObject._isValidFctConv = this._isValidFctConv;
			
			if (this._isValidDctoOtrMnda == true) 
				newObject._dctoOtrMnda = new java.math.BigDecimal(this._dctoOtrMnda.toString());
				
					newObject._isValidDctoOtrMnda = this._isValidDctoOtrMnda;
			
			if (this._isValidRecargoOtrMnda == true) 
				newObject._recargoOtrMnda = new java.math.BigDecimal(this._recargoOtrMnda.toString());
				
					newObject._isValidRecargoOtrMnda = this._isValidRecargoOtrMnda;
			
			if (this._isValidMontoItemOtrMnda == true) 
				newObject._montoItemOtrMnda = new java.math.BigDecimal(this._montoItemOtrMnda.toString());
				
					newObject._isValidMontoItemOtrMnda = this._isValidMontoItemOtrMnda;
			
			return newObject;
		
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
			// Wraps the checked exception in InternalError, so callers never see
			// CloneNotSupportedException from here.
			throw(new java.lang.InternalError());
		}
		
	}
	
	
	// --- Properties
	public String getTargetNamespace() {
		// Returns the same URI as getNamespace.
		return "http://www.sii.cl/SiiDte";
	}

	/**
	 * Precio en Otra Moneda
	 * r, Range: .000001 to 999999999999.999999, OccTimes: 1
	 */
	public java.math.BigDecimal getPrcOtrMon() throws LtException {
		// No validity check, since the element is mandatory.
		return _prcOtrMon;
	}

	public void setPrcOtrMon( java.math.BigDecimal value ) throws LtException {
		// Entry 0 carries the bounds 0.000001 to 999999999999.999999; if checkRestriction throws,
		// the stored price is unchanged.
		_elementInfo[0].checkRestriction(value);
		_prcOtrMon = value;
	}

	/**
	 * Moneda Otra Moneda
	 * w3.x2001.String, Range: 3,3, OccTimes: 1
	 */
	public java.lang.String getMoneda() throws LtException {
		return _moneda;
	}

	public void setMoneda( java.lang.String value ) throws LtException {
		// The value passes through the library's preserve rule, matching the Preserve rule
		// registered for entry 1, before the three-character length check.
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		_elementInfo[1].checkRestriction(value);
		_moneda = value;
	}

	/**
	 * Factor de Conversión
	 * r, Range: .0001 to 999999.9999, OccTimes: 0..1
	 * <p/>
	 * Note the isValidFctConv. This element is optional e.g. occurs [0..1] times
	 */
	public java.math.BigDecimal getFctConv() throws LtException {
		// E.g. on a fresh instance getFctConv throws, even though the field already holds zero.
		if (_isValidFctConv == false) {
			throw new LtInvalidStateException(
					"The Property FctConv is not valid. Set FctConvValid = true");
		}
		return _fctConv;
	}

	public void setFctConv( java.math.BigDecimal value ) throws LtException {
		_elementInfo[2].checkRestriction(value);
		// The flag is set only after the check returns, so a rejected value leaves both flag and
		// value as they were.
		_isValidFctConv = true;
		_fctConv = value;
	}

	/**
	 * The library finds this method by name through entry 2 to decide whether FctConv is written.
	 */
	public boolean isValidFctConv() {
		return _isValidFctConv;
	}

	/**
	 * Passing the current state does nothing: after setFctConv(2.5), setValidFctConv(true) keeps
	 * 2.5, while setValidFctConv(false) then setValidFctConv(true) leaves zero marked valid.
	 */
	public void setValidFctConv(boolean value) throws LtException {
		// The value is reset to zero directly, since zero fails setFctConv's 0.0001 minimum, and
		// then the flag takes the requested state.
		if (value != _isValidFctConv) {
			this._fctConv = new java.math.BigDecimal(0);
			_isValidFctConv = value;
		}
	}

	/**
	 * Descuento en Otra Moneda
	 * r, Range: .0001 to 99999999999999.9999, OccTimes: 0..1
	 * <p/>
	 * Note the isValidDctoOtrMnda. This element is optional e.g. occurs [0..1] times
	 */
	public java.math.BigDecimal getDctoOtrMnda() throws LtException {
		// Same guard as getFctConv, for the discount amount.
		if (_isValidDctoOtrMnda == false) {
			throw new LtInvalidStateException(
					"The Property DctoOtrMnda is not valid. Set DctoOtrMndaValid = true");
		}
		return _dctoOtrMnda;
	}

	public void setDctoOtrMnda( java.math.BigDecimal value ) throws LtException {
		// Entry 3 bounds are 0.0001 to 99999999999999.9999; the flag is set only after the check.
		_elementInfo[3].checkRestriction(value);
		_isValidDctoOtrMnda = true;
		_dctoOtrMnda = value;
	}

	public boolean isValidDctoOtrMnda() {
		return _isValidDctoOtrMnda;
	}

	/**
	 * As with setValidFctConv, calling with the current state keeps the stored amount.
	 */
	public void setValidDctoOtrMnda(boolean value) throws LtException {
		// Same as setValidFctConv: the value is reset directly, and the next line then stores the
		// requested state.
		if (value != _isValidDctoOtrMnda) {
			this._dctoOtrMnda = new java.math.BigDecimal(0);
			_isValidDctoOtrMnda = value;
		}
	}

	/**
	 * Recargo en Otra Moneda
	 * r, Range: .0001 to 99999999999999.9999, OccTimes: 0..1
	 * <p/>
	 * Note the isValidRecargoOtrMnda. This element is optional e.g. occurs [0..1] times
	 */
	public java.math.BigDecimal getRecargoOtrMnda() throws LtException {
		// Same guard as getFctConv, for the surcharge amount.
		if (_isValidRecargoOtrMnda == false) {
			throw new LtInvalidStateException(
					"The Property RecargoOtrMnda is not valid. Set RecargoOtrMndaValid = true");
		}
		return _recargoOtrMnda;
	}

	public void setRecargoOtrMnda( java.math.BigDecimal value ) throws LtException {
		// Checked against entry 4, which has the same bounds as the discount.
		_elementInfo[4].checkRestriction(value);
		_isValidRecargoOtrMnda = true;
		_recargoOtrMnda = value;
	}

	public boolean isValidRecargoOtrMnda() {
		return _isValidRecargoOtrMnda;
	}

	/**
	 * A change of state replaces the surcharge with zero.
	 */
	public void setValidRecargoOtrMnda(boolean value) throws LtException {
		// Same as setValidFctConv: the value is reset directly, and the following assignment
		// stores the requested state.
		if (value != _isValidRecargoOtrMnda) {
			this._recargoOtrMnda = new java.math.BigDecimal(0);
			_isValidRecargoOtrMnda = value;
		}
	}

	/**
	 * Monto Item en Otra Moneda
	 * r, Range: .0001 to 99999999999999.9999, OccTimes: 0..1
	 * <p/>
	 * Note the isValidMontoItemOtrMnda. This element is optional e.g. occurs [0..1] times
	 */
	public java.math.BigDecimal getMontoItemOtrMnda() throws LtException {
		// Same guard as getFctConv, for the item amount.
		if (_isValidMontoItemOtrMnda == false) {
			throw new LtInvalidStateException(
					"The Property MontoItemOtrMnda is not valid. Set MontoItemOtrMndaValid = true");
		}
		return _montoItemOtrMnda;
	}

	public void setMontoItemOtrMnda( java.math.BigDecimal value ) throws LtException {
		// Checked against entry 5 before the flag and value change.
		_elementInfo[5].checkRestriction(value);
		_isValidMontoItemOtrMnda = true;
		_montoItemOtrMnda = value;
	}

	public boolean isValidMontoItemOtrMnda() {
		return _isValidMontoItemOtrMnda;
	}

	/**
	 * A change of state replaces the item amount with zero.
	 */
	public void setValidMontoItemOtrMnda(boolean value) throws LtException {
		// Same as setValidFctConv: the value is reset directly, and the following assignment
		// stores the requested state.
		if (value != _isValidMontoItemOtrMnda) {
			this._montoItemOtrMnda = new java.math.BigDecimal(0);
			_isValidMontoItemOtrMnda = value;
		}
	}

	public String getNamespace() {
		// Same URI as getTargetNamespace and the one registered in the class and element tables.
		return "http://www.sii.cl/SiiDte";
	}

	public com.daltenex.ltxmllib12.XmlObjectBase getBase() {
		// The object serves as its own base.
		return this;
	}

	/**
	 * Every event is ignored; the body is empty.
	 */
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource,
			int msgType, java.lang.Object data) throws LtInvalidStateException {
	}

	/**
	 * Static tables shared by all instances and built lazily on first use.
	 */
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo()
			throws Exception {
		// --- Get the parent element info 	
		if(_parentElementInfo == null ){
			// Describes OtrMnda as a sequence of child elements in the SiiDte namespace.
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
				com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
				com.daltenex.ltxmllib12.XmlElementType.Element,
				"OtrMnda", "http://www.sii.cl/SiiDte",
				true, false, null, null,
				com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
		}	    
		return _parentElementInfo;
	}
	
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
		// --- Get all the elements info; published only once fully built
		if( _elementInfo == null ){
			// Six entries; index order must match the indices used by the setters and the child
			// element order.
			com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[6];
			// The two mandatory entries (0 and 1) use the Mnd variant and carry no validity
			// getter.
			elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(	"PrcOtrMon", "http://www.sii.cl/SiiDte",
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "getPrcOtrMon"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMnda", "setPrcOtrMon", "java.math.BigDecimal"),
			null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1"));
			// The restriction holds the length 3 that setMoneda enforces, with Preserve whitespace
			// in place of Collapse.
			elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(	"Moneda", "http://www.sii.cl/SiiDte",
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "getMoneda"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMnda", "setMoneda", "java.lang.String"),
			null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "3", "", "", "", "", "-1"));
			// Optional entries use the Opt variant, which adds the isValid getter so the library
			// can skip unset amounts.
			elementInfo[2] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(	"FctConv", "http://www.sii.cl/SiiDte",
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "getFctConv"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMnda", "setFctConv", "java.math.BigDecimal"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "isValidFctConv"),
			null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "999999.9999", "", "", "-1"));
			elementInfo[3]= new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(	"DctoOtrMnda", "http://www.sii.cl/SiiDte",
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "getDctoOtrMnda"), 
			com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMnda", "setDctoOtrMnda", "java.math.BigDecimal"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "isValidDctoOtrMnda"), 
			null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"));
			elementInfo[4] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(	"RecargoOtrMnda", "http://www.sii.cl/SiiDte",
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "getRecargoOtrMnda"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMnda", "setRecargoOtrMnda", "java.math.BigDecimal"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "isValidRecargoOtrMnda"), 
			null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"));
			elementInfo[5] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(	"MontoItemOtrMnda", "http://www.sii.cl/SiiDte",
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "getMontoItemOtrMnda"), 
			com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMnda", "setMontoItemOtrMnda", "java.math.BigDecimal"),
			com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMnda", "isValidMontoItemOtrMnda"), 
			null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"));
			// The filled local array replaces null only here, after every entry is built.
			_elementInfo = elementInfo;
		}
		
		return _elementInfo;
	}
	
	
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception {
		// --- Get all the attribute info
		if( _attributeInfo == null ){
			// OtrMnda has no attributes, so the table is an empty array, not null.
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
		}
		return _attributeInfo;
	}

}
