package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ImpresionDetalle extends XmlGeneratedClass {
	protected BigInteger _personNroLinDet;
	protected boolean _isValidDetPersonAFN_01;
	protected String _detPersonAFN_01;
	protected boolean _isValidDetPersonAFN_02;
	protected String _detPersonAFN_02;
	protected boolean _isValidDetPersonAFN_03;
	protected String _detPersonAFN_03;
	protected boolean _isValidDetPersonAFN_04;
	protected String _detPersonAFN_04;
	protected boolean _isValidDetPersonAFN_05;
	protected String _detPersonAFN_05;
	protected boolean _isValidDetPersonAFN_06;
	protected String _detPersonAFN_06;
	protected boolean _isValidDetPersonNUE_01;
	protected BigInteger _detPersonNUE_01;
	protected boolean _isValidDetPersonNUE_02;
	protected BigInteger _detPersonNUE_02;
	protected boolean _isValidDetPersonNUE_03;
	protected BigInteger _detPersonNUE_03;
	protected boolean _isValidDetPersonNUE_04;
	protected BigInteger _detPersonNUE_04;
	protected boolean _isValidDetPersonNUE_05;
	protected BigInteger _detPersonNUE_05;
	protected boolean _isValidDetPersonNUE_06;
	protected BigInteger _detPersonNUE_06;
	protected boolean _isValidDetPersonNUD_01;
	protected BigDecimal _detPersonNUD_01;
	protected boolean _isValidDetPersonNUD_02;
	protected BigDecimal _detPersonNUD_02;
	protected boolean _isValidDetPersonNUD_03;
	protected BigDecimal _detPersonNUD_03;
	protected boolean _isValidDetPersonNUD_04;
	protected BigDecimal _detPersonNUD_04;
	protected boolean _isValidDetPersonNUD_05;
	protected BigDecimal _detPersonNUD_05;
	protected boolean _isValidDetPersonNUD_06;
	protected BigDecimal _detPersonNUD_06;
	protected boolean _isValidDetPersonFEC_01;
	protected DateTime _detPersonFEC_01;
	protected boolean _isValidDetPersonFEC_02;
	protected DateTime _detPersonFEC_02;


	public ImpresionDetalle() {
		setElementName("ImpresionDetalle");
		init();
	}

	public ImpresionDetalle(String elementName) {
		setElementName(elementName );
		init();
	}

	protected void init(){
		try {
			// This static indicator is reset on every construction, by every instance of this
			// class.
			Registration.iRegistrationIndicator = 0;
			_personNroLinDet = BigInteger.ZERO;
			_detPersonAFN_01 = "";
			_isValidDetPersonAFN_01 = false;

			_detPersonAFN_02 = "";
			_isValidDetPersonAFN_02 = false;

			_detPersonAFN_03 = "";
			_isValidDetPersonAFN_03 = false;

			_detPersonAFN_04 = "";
			_isValidDetPersonAFN_04 = false;

			_detPersonAFN_05 = "";
			_isValidDetPersonAFN_05 = false;

			_detPersonAFN_06 = "";
			_isValidDetPersonAFN_06 = false;

			_detPersonNUE_01 = BigInteger.ZERO;
			_isValidDetPersonNUE_01 = false;

			_detPersonNUE_02 = BigInteger.ZERO;
			_isValidDetPersonNUE_02 = false;

			_detPersonNUE_03 = BigInteger.ZERO;
			_isValidDetPersonNUE_03 = false;

			_detPersonNUE_04 = BigInteger.ZERO;
			_isValidDetPersonNUE_04 = false;

			_detPersonNUE_05 = BigInteger.ZERO;
			_isValidDetPersonNUE_05 = false;

			_detPersonNUE_06 = BigInteger.ZERO;
			_isValidDetPersonNUE_06 = false;

			// Decimals start at zero with scale 0, matching the value the invalidate path stores.
			_detPersonNUD_01 = new java.math.BigDecimal(0);
			_isValidDetPersonNUD_01 = false;

			_detPersonNUD_02 = new java.math.BigDecimal(0);
			_isValidDetPersonNUD_02 = false;

			_detPersonNUD_03 = new java.math.BigDecimal(0);
			_isValidDetPersonNUD_03 = false;

			_detPersonNUD_04 = new java.math.BigDecimal(0);
			_isValidDetPersonNUD_04 = false;

			_detPersonNUD_05 = new java.math.BigDecimal(0);
			_isValidDetPersonNUD_05 = false;

			_detPersonNUD_06 = new java.math.BigDecimal(0);
			_isValidDetPersonNUD_06 = false;

			// Dates start as date-only values; the setters keep this type because they copy into
			// this object.
			_detPersonFEC_01 = new DateTime(DateTimeType.date);
			_isValidDetPersonFEC_01 = false;

			_detPersonFEC_02 = new DateTime(DateTimeType.date);
			_isValidDetPersonFEC_02 = false;

			// Calling the info getters here builds the static tables on the first construction, so
			// setters that index _elementInfo never see it null afterwards.
			getClassAttributeInfo();
			getClassElementInfo();

		} catch(com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			throw new InternalError();
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	public Object clone() throws CloneNotSupportedException{
		try {
			ImpresionDetalle newObject = null;

			// super.clone copies the fields by reference, then init resets every field to defaults
			// so the copy shares nothing with the source before the values are copied back.
			newObject = (ImpresionDetalle)super.clone();
			newObject.init();

			// copy all member variables
			newObject._personNroLinDet = new BigInteger(this._personNroLinDet.toString());
			// Only valid values are copied; for an invalid property the copy keeps the default
			// that init assigned, not the source's leftover value.
			if (this._isValidDetPersonAFN_01)
				newObject._detPersonAFN_01 = this._detPersonAFN_01;
			newObject._isValidDetPersonAFN_01 = this._isValidDetPersonAFN_01;
			if (this._isValidDetPersonAFN_02)
				newObject._detPersonAFN_02 = this._detPersonAFN_02;
			newObject._isValidDetPersonAFN_02 = this._isValidDetPersonAFN_02;
			if (this._isValidDetPersonAFN_03)
				newObject._detPersonAFN_03 = this._detPersonAFN_03;
			newObject._isValidDetPersonAFN_03 = this._isValidDetPersonAFN_03;
			if (this._isValidDetPersonAFN_04)
				newObject._detPersonAFN_04 = this._detPersonAFN_04;
			newObject._isValidDetPersonAFN_04 = this._isValidDetPersonAFN_04;
			if (this._isValidDetPersonAFN_05)
				newObject._detPersonAFN_05 = this._detPersonAFN_05;
			newObject._isValidDetPersonAFN_05 = this._isValidDetPersonAFN_05;
			if (this._isValidDetPersonAFN_06)
				newObject._detPersonAFN_06 = this._detPersonAFN_06;
			newObject._isValidDetPersonAFN_06 = this._isValidDetPersonAFN_06;
			if (this._isValidDetPersonNUE_01)
				newObject._detPersonNUE_01 = new BigInteger(this._detPersonNUE_01.toString());
			newObject._isValidDetPersonNUE_01 = this._isValidDetPersonNUE_01;
			if (this._isValidDetPersonNUE_02)
				newObject._detPersonNUE_02 = new BigInteger(this._detPersonNUE_02.toString());
			newObject._isValidDetPersonNUE_02 = this._isValidDetPersonNUE_02;
			if (this._isValidDetPersonNUE_03)
				newObject._detPersonNUE_03 = new BigInteger(this._detPersonNUE_03.toString());
			newObject._isValidDetPersonNUE_03 = this._isValidDetPersonNUE_03;
			if (this._isValidDetPersonNUE_04)
				newObject._detPersonNUE_04 = new BigInteger(this._detPersonNUE_04.toString());
			newObject._isValidDetPersonNUE_04 = this._isValidDetPersonNUE_04;
			if (this._isValidDetPersonNUE_05)
				newObject._detPersonNUE_05 = new BigInteger(this._detPersonNUE_05.toString());
			newObject._isValidDetPersonNUE_05 = this._isValidDetPersonNUE_05;
			if (this._isValidDetPersonNUE_06)
				newObject._detPersonNUE_06 = new BigInteger(this._detPersonNUE_06.toString());
			newObject._isValidDetPersonNUE_06 = this._isValidDetPersonNUE_06;
			if (this._isValidDetPersonNUD_01)
				newObject._detPersonNUD_01 = new BigDecimal(this._detPersonNUD_01.toString());
			newObject._isValidDetPersonNUD_01 = this._isValidDetPersonNUD_01;
			if (this._isValidDetPersonNUD_02)
				newObject._detPersonNUD_02 = new BigDecimal(this._detPersonNUD_02.toString());
			newObject._isValidDetPersonNUD_02 = this._isValidDetPersonNUD_02;
			if (this._isValidDetPersonNUD_03)
				newObject._detPersonNUD_03 = new BigDecimal(this._detPersonNUD_03.toString());
			newObject._isValidDetPersonNUD_03 = this._isValidDetPersonNUD_03;
			if (this._isValidDetPersonNUD_04)
				newObject._detPersonNUD_04 = new BigDecimal(this._detPersonNUD_04.toString());
			newObject._isValidDetPersonNUD_04 = this._isValidDetPersonNUD_04;
			if (this._isValidDetPersonNUD_05)
				newObject._detPersonNUD_05 = new BigDecimal(this._detPersonNUD_05.toString());
			newObject._isValidDetPersonNUD_05 = this._isValidDetPersonNUD_05;
			if (this._isValidDetPersonNUD_06)
				newObject._detPersonNUD_06 = new BigDecimal(this._detPersonNUD_06.toString());
			newObject._isValidDetPersonNUD_06 = this._isValidDetPersonNUD_06;
			// DateTime is mutable and its setter changes it in place, so the copy takes its own
			// clone instead of sharing the source instance.
			if (this._isValidDetPersonFEC_01)
				newObject._detPersonFEC_01 = (DateTime) this._detPersonFEC_01.clone();
			newObject._isValidDetPersonFEC_01 = this._isValidDetPersonFEC_01;
			if (this._isValidDetPersonFEC_02)
				newObject._detPersonFEC_02 = (DateTime) this._detPersonFEC_02.clone();
			newObject._isValidDetPersonFEC_02 = this._isValidDetPersonFEC_02;

			return newObject;
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
			throw new InternalError();
		}
	}

	public String getTargetNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	/**
	* Value of '/ImpresionDetalle/PersonNroLinDet' element.
	*/
	public java.math.BigInteger getPersonNroLinDet() throws com.daltenex.ltxmllib12.exceptions.LtException{
		return _personNroLinDet;
	}
	/**
	* Sets value of '/ImpresionDetalle/PersonNroLinDet' element.
	*/
	public void setPersonNroLinDet(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// Unlike the optional setters, this one has no validity flag to set; the restriction at
		// index 0 is the only check before storing.
		_elementInfo[0].checkRestriction(value);
		_personNroLinDet = value;
		return;
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonAFN_01' element if it is valid
	* (see #isValidDetPersonAFN_01()); otherwise throws an LtInvalidStateException.
	*/
	public java.lang.String getDetPersonAFN_01() throws com.daltenex.ltxmllib12.exceptions.LtException{
		// An unset optional element throws instead of returning the default, so callers must check
		// isValidDetPersonAFN_01 first.
		if (_isValidDetPersonAFN_01 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_01 is not valid. Set DetPersonAFN_01Valid = true");
		return _detPersonAFN_01;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonAFN_01' element and marks it as valid.
	*/
	public void setDetPersonAFN_01(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		// The value passes through whitespace handling before the restriction check, so the check
		// sees the same text that is stored.
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// The restriction check runs before the flag and field change, so a rejected value leaves
		// both the old value and the old flag untouched.
		_elementInfo[1].checkRestriction(value);
		_isValidDetPersonAFN_01 = true;
		_detPersonAFN_01 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonAFN_01' is valid.
	*/
	public boolean isValidDetPersonAFN_01() {
		return _isValidDetPersonAFN_01;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonAFN_01' valid or invalid.
	*/
	public void setValidDetPersonAFN_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// The reset only happens on a real change of state; setting the same flag twice keeps the
		// current value. Going from valid to invalid or back always leaves the value at the empty
		// string.
		if (value != this._isValidDetPersonAFN_01) {
			// we are changing the state so clear the value
			setDetPersonAFN_01("");
			_isValidDetPersonAFN_01 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonAFN_02' element if it is valid
	* (see #isValidDetPersonAFN_02()); otherwise throws an LtInvalidStateException.
	*/
	public java.lang.String getDetPersonAFN_02() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonAFN_02 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_02 is not valid. Set DetPersonAFN_02Valid = true");
		return _detPersonAFN_02;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonAFN_02' element and marks it as valid.
	*/
	public void setDetPersonAFN_02(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		_elementInfo[2].checkRestriction(value);
		_isValidDetPersonAFN_02 = true;
		_detPersonAFN_02 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonAFN_02' is valid.
	*/
	public boolean isValidDetPersonAFN_02() {
		return _isValidDetPersonAFN_02;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonAFN_02' valid or invalid.
	*/
	public void setValidDetPersonAFN_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonAFN_02) {
			// we are changing the state so clear the value
			setDetPersonAFN_02("");
			_isValidDetPersonAFN_02 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonAFN_03' element if it is valid
	* (see #isValidDetPersonAFN_03()); otherwise throws an LtInvalidStateException.
	*/
	public java.lang.String getDetPersonAFN_03() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonAFN_03 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_03 is not valid. Set DetPersonAFN_03Valid = true");
		return _detPersonAFN_03;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonAFN_03' element and marks it as valid.
	*/
	public void setDetPersonAFN_03(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		_elementInfo[3].checkRestriction(value);
		_isValidDetPersonAFN_03 = true;
		_detPersonAFN_03 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonAFN_03' is valid.
	*/
	public boolean isValidDetPersonAFN_03() {
		return _isValidDetPersonAFN_03;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonAFN_03' valid or invalid.
	*/
	public void setValidDetPersonAFN_03(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonAFN_03) {
			// we are changing the state so clear the value
			setDetPersonAFN_03("");
			_isValidDetPersonAFN_03 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonAFN_04' element if it is valid
	* (see #isValidDetPersonAFN_04()); otherwise throws an LtInvalidStateException.
	*/
	public java.lang.String getDetPersonAFN_04() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonAFN_04 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_04 is not valid. Set DetPersonAFN_04Valid = true");
		return _detPersonAFN_04;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonAFN_04' element and marks it as valid.
	*/
	public void setDetPersonAFN_04(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		_elementInfo[4].checkRestriction(value);
		_isValidDetPersonAFN_04 = true;
		_detPersonAFN_04 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonAFN_04' is valid.
	*/
	public boolean isValidDetPersonAFN_04() {
		return _isValidDetPersonAFN_04;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonAFN_04' valid or invalid.
	*/
	public void setValidDetPersonAFN_04(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonAFN_04) {
			// we are changing the state so clear the value
			setDetPersonAFN_04("");
			_isValidDetPersonAFN_04 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonAFN_05' element if it is valid
	* (see #isValidDetPersonAFN_05()); otherwise throws an LtInvalidStateException.
	*/
	public java.lang.String getDetPersonAFN_05() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonAFN_05 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_05 is not valid. Set DetPersonAFN_05Valid = true");
		return _detPersonAFN_05;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonAFN_05' element and marks it as valid.
	*/
	public void setDetPersonAFN_05(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		_elementInfo[5].checkRestriction(value);
		_isValidDetPersonAFN_05 = true;
		_detPersonAFN_05 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonAFN_05' is valid.
	*/
	public boolean isValidDetPersonAFN_05() {
		return _isValidDetPersonAFN_05;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonAFN_05' valid or invalid.
	*/
	public void setValidDetPersonAFN_05(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonAFN_05) {
			// we are changing the state so clear the value
			setDetPersonAFN_05("");
			_isValidDetPersonAFN_05 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonAFN_06' element if it is valid
	* (see #isValidDetPersonAFN_06()); otherwise throws an LtInvalidStateException.
	*/
	public java.lang.String getDetPersonAFN_06() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonAFN_06 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_06 is not valid. Set DetPersonAFN_06Valid = true");
		return _detPersonAFN_06;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonAFN_06' element and marks it as valid.
	*/
	public void setDetPersonAFN_06(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		_elementInfo[6].checkRestriction(value);
		_isValidDetPersonAFN_06 = true;
		_detPersonAFN_06 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonAFN_06' is valid.
	*/
	public boolean isValidDetPersonAFN_06() {
		return _isValidDetPersonAFN_06;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonAFN_06' valid or invalid.
	*/
	public void setValidDetPersonAFN_06(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonAFN_06) {
			// we are changing the state so clear the value
			setDetPersonAFN_06("");
			_isValidDetPersonAFN_06 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUE_01' element if it is valid
	* (see #isValidDetPersonNUE_01()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigInteger getDetPersonNUE_01() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUE_01 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_01 is not valid. Set DetPersonNUE_01Valid = true");
		return _detPersonNUE_01;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUE_01' element and marks it as valid.
	*/
	public void setDetPersonNUE_01(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[7].checkRestriction(value);
		_isValidDetPersonNUE_01 = true;
		_detPersonNUE_01 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUE_01' is valid.
	*/
	public boolean isValidDetPersonNUE_01() {
		return _isValidDetPersonNUE_01;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUE_01' valid or invalid.
	*/
	public void setValidDetPersonNUE_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUE_01) {
			// we are changing the state so clear the value
			setDetPersonNUE_01(BigInteger.ZERO);
			_isValidDetPersonNUE_01 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUE_02' element if it is valid
	* (see #isValidDetPersonNUE_02()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigInteger getDetPersonNUE_02() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUE_02 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_02 is not valid. Set DetPersonNUE_02Valid = true");
		return _detPersonNUE_02;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUE_02' element and marks it as valid.
	*/
	public void setDetPersonNUE_02(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[8].checkRestriction(value);
		_isValidDetPersonNUE_02 = true;
		_detPersonNUE_02 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUE_02' is valid.
	*/
	public boolean isValidDetPersonNUE_02() {
		return _isValidDetPersonNUE_02;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUE_02' valid or invalid.
	*/
	public void setValidDetPersonNUE_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUE_02) {
			// we are changing the state so clear the value
			setDetPersonNUE_02(BigInteger.ZERO);
			_isValidDetPersonNUE_02 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUE_03' element if it is valid
	* (see #isValidDetPersonNUE_03()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigInteger getDetPersonNUE_03() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUE_03 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_03 is not valid. Set DetPersonNUE_03Valid = true");
		return _detPersonNUE_03;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUE_03' element and marks it as valid.
	*/
	public void setDetPersonNUE_03(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[9].checkRestriction(value);
		_isValidDetPersonNUE_03 = true;
		_detPersonNUE_03 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUE_03' is valid.
	*/
	public boolean isValidDetPersonNUE_03() {
		return _isValidDetPersonNUE_03;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUE_03' valid or invalid.
	*/
	public void setValidDetPersonNUE_03(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUE_03) {
			// we are changing the state so clear the value
			setDetPersonNUE_03(BigInteger.ZERO);
			_isValidDetPersonNUE_03 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUE_04' element if it is valid
	* (see #isValidDetPersonNUE_04()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigInteger getDetPersonNUE_04() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUE_04 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_04 is not valid. Set DetPersonNUE_04Valid = true");
		return _detPersonNUE_04;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUE_04' element and marks it as valid.
	*/
	public void setDetPersonNUE_04(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[10].checkRestriction(value);
		_isValidDetPersonNUE_04 = true;
		_detPersonNUE_04 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUE_04' is valid.
	*/
	public boolean isValidDetPersonNUE_04() {
		return _isValidDetPersonNUE_04;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUE_04' valid or invalid.
	*/
	public void setValidDetPersonNUE_04(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUE_04) {
			// we are changing the state so clear the value
			setDetPersonNUE_04(BigInteger.ZERO);
			_isValidDetPersonNUE_04 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUE_05' element if it is valid
	* (see #isValidDetPersonNUE_05()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigInteger getDetPersonNUE_05() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUE_05 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_05 is not valid. Set DetPersonNUE_05Valid = true");
		return _detPersonNUE_05;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUE_05' element and marks it as valid.
	*/
	public void setDetPersonNUE_05(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[11].checkRestriction(value);
		_isValidDetPersonNUE_05 = true;
		_detPersonNUE_05 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUE_05' is valid.
	*/
	public boolean isValidDetPersonNUE_05() {
		return _isValidDetPersonNUE_05;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUE_05' valid or invalid.
	*/
	public void setValidDetPersonNUE_05(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUE_05) {
			// we are changing the state so clear the value
			setDetPersonNUE_05(BigInteger.ZERO);
			_isValidDetPersonNUE_05 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUE_06' element if it is valid
	* (see #isValidDetPersonNUE_06()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigInteger getDetPersonNUE_06() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUE_06 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_06 is not valid. Set DetPersonNUE_06Valid = true");
		return _detPersonNUE_06;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUE_06' element and marks it as valid.
	*/
	public void setDetPersonNUE_06(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[12].checkRestriction(value);
		_isValidDetPersonNUE_06 = true;
		_detPersonNUE_06 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUE_06' is valid.
	*/
	public boolean isValidDetPersonNUE_06() {
		return _isValidDetPersonNUE_06;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUE_06' valid or invalid.
	*/
	public void setValidDetPersonNUE_06(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUE_06) {
			// we are changing the state so clear the value
			setDetPersonNUE_06(BigInteger.ZERO);
			_isValidDetPersonNUE_06 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUD_01' element if it is valid
	* (see #isValidDetPersonNUD_01()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigDecimal getDetPersonNUD_01() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUD_01 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_01 is not valid. Set DetPersonNUD_01Valid = true");
		return _detPersonNUD_01;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUD_01' element and marks it as valid.
	*/
	public void setDetPersonNUD_01(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[13].checkRestriction(value);
		_isValidDetPersonNUD_01 = true;
		_detPersonNUD_01 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUD_01' is valid.
	*/
	public boolean isValidDetPersonNUD_01() {
		return _isValidDetPersonNUD_01;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUD_01' valid or invalid.
	*/
	public void setValidDetPersonNUD_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUD_01) {
			// we are changing the state so clear the value
			setDetPersonNUD_01(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_01 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUD_02' element if it is valid
	* (see #isValidDetPersonNUD_02()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigDecimal getDetPersonNUD_02() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUD_02 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_02 is not valid. Set DetPersonNUD_02Valid = true");
		return _detPersonNUD_02;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUD_02' element and marks it as valid.
	*/
	public void setDetPersonNUD_02(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[14].checkRestriction(value);
		_isValidDetPersonNUD_02 = true;
		_detPersonNUD_02 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUD_02' is valid.
	*/
	public boolean isValidDetPersonNUD_02() {
		return _isValidDetPersonNUD_02;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUD_02' valid or invalid.
	*/
	public void setValidDetPersonNUD_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUD_02) {
			// we are changing the state so clear the value
			setDetPersonNUD_02(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_02 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUD_03' element if it is valid
	* (see #isValidDetPersonNUD_03()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigDecimal getDetPersonNUD_03() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUD_03 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_03 is not valid. Set DetPersonNUD_03Valid = true");
		return _detPersonNUD_03;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUD_03' element and marks it as valid.
	*/
	public void setDetPersonNUD_03(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[15].checkRestriction(value);
		_isValidDetPersonNUD_03 = true;
		_detPersonNUD_03 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUD_03' is valid.
	*/
	public boolean isValidDetPersonNUD_03() {
		return _isValidDetPersonNUD_03;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUD_03' valid or invalid.
	*/
	public void setValidDetPersonNUD_03(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUD_03) {
			// we are changing the state so clear the value
			setDetPersonNUD_03(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_03 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUD_04' element if it is valid
	* (see #isValidDetPersonNUD_04()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigDecimal getDetPersonNUD_04() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUD_04 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_04 is not valid. Set DetPersonNUD_04Valid = true");
		return _detPersonNUD_04;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUD_04' element and marks it as valid.
	*/
	public void setDetPersonNUD_04(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[16].checkRestriction(value);
		_isValidDetPersonNUD_04 = true;
		_detPersonNUD_04 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUD_04' is valid.
	*/
	public boolean isValidDetPersonNUD_04() {
		return _isValidDetPersonNUD_04;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUD_04' valid or invalid.
	*/
	public void setValidDetPersonNUD_04(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUD_04) {
			// we are changing the state so clear the value
			setDetPersonNUD_04(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_04 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUD_05' element if it is valid
	* (see #isValidDetPersonNUD_05()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigDecimal getDetPersonNUD_05() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUD_05 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_05 is not valid. Set DetPersonNUD_05Valid = true");
		return _detPersonNUD_05;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUD_05' element and marks it as valid.
	*/
	public void setDetPersonNUD_05(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[17].checkRestriction(value);
		_isValidDetPersonNUD_05 = true;
		_detPersonNUD_05 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUD_05' is valid.
	*/
	public boolean isValidDetPersonNUD_05() {
		return _isValidDetPersonNUD_05;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUD_05' valid or invalid.
	*/
	public void setValidDetPersonNUD_05(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUD_05) {
			// we are changing the state so clear the value
			setDetPersonNUD_05(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_05 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonNUD_06' element if it is valid
	* (see #isValidDetPersonNUD_06()); otherwise throws an LtInvalidStateException.
	*/
	public java.math.BigDecimal getDetPersonNUD_06() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonNUD_06 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_06 is not valid. Set DetPersonNUD_06Valid = true");
		return _detPersonNUD_06;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonNUD_06' element and marks it as valid.
	*/
	public void setDetPersonNUD_06(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[18].checkRestriction(value);
		_isValidDetPersonNUD_06 = true;
		_detPersonNUD_06 = value;
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonNUD_06' is valid.
	*/
	public boolean isValidDetPersonNUD_06() {
		return _isValidDetPersonNUD_06;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonNUD_06' valid or invalid.
	*/
	public void setValidDetPersonNUD_06(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonNUD_06) {
			// we are changing the state so clear the value
			setDetPersonNUD_06(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_06 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonFEC_01' element if it is valid
	* (see #isValidDetPersonFEC_01()); otherwise throws an LtInvalidStateException.
	*/
	public com.daltenex.ltxmllib12.DateTime getDetPersonFEC_01() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonFEC_01 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonFEC_01 is not valid. Set DetPersonFEC_01Valid = true");
		return _detPersonFEC_01;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonFEC_01' element and marks it as valid.
	*/
	public void setDetPersonFEC_01(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[19].checkRestriction(value);
		_isValidDetPersonFEC_01 = true;
		// The stored DateTime object is updated in place with its own type rather than replaced,
		// so it keeps DateTimeType.date whatever type the argument has. A caller holding the
		// object returned by the getter sees this change.
		_detPersonFEC_01.setDateTime(value, _detPersonFEC_01.getType() );
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonFEC_01' is valid.
	*/
	public boolean isValidDetPersonFEC_01() {
		return _isValidDetPersonFEC_01;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonFEC_01' valid or invalid.
	*/
	public void setValidDetPersonFEC_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		// Clearing stores a fresh date directly, since an unset date fails the setter's date
		// range; the flag is then written with the requested value.
		if (value != this._isValidDetPersonFEC_01) {
			// we are changing the state so clear the value
			_detPersonFEC_01 = new DateTime(DateTimeType.date);
			_isValidDetPersonFEC_01 = value;
		}
	}
	/**
	* Gets the value of the '/ImpresionDetalle/DetPersonFEC_02' element if it is valid
	* (see #isValidDetPersonFEC_02()); otherwise throws an LtInvalidStateException.
	*/
	public com.daltenex.ltxmllib12.DateTime getDetPersonFEC_02() throws com.daltenex.ltxmllib12.exceptions.LtException{
		if (_isValidDetPersonFEC_02 != true)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonFEC_02 is not valid. Set DetPersonFEC_02Valid = true");
		return _detPersonFEC_02;
	}
	/**
	* Sets value of '/ImpresionDetalle/DetPersonFEC_02' element and marks it as valid.
	*/
	public void setDetPersonFEC_02(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException {

		_elementInfo[20].checkRestriction(value);
		_isValidDetPersonFEC_02 = true;
		_detPersonFEC_02.setDateTime(value, _detPersonFEC_02.getType() );
		return;
	}
	/**
	* Whether the property '/ImpresionDetalle/DetPersonFEC_02' is valid.
	*/
	public boolean isValidDetPersonFEC_02() {
		return _isValidDetPersonFEC_02;
	}
	/**
	* Makes the property '/ImpresionDetalle/DetPersonFEC_02' valid or invalid.
	*/
	public void setValidDetPersonFEC_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
		if (value != this._isValidDetPersonFEC_02) {
			// we are changing the state so clear the value
			_detPersonFEC_02 = new DateTime(DateTimeType.date);
			_isValidDetPersonFEC_02 = value;
		}
	}

	public java.lang.String		getNamespace( ) {
		return "http://www.sii.cl/SiiDte";
	}

	public com.daltenex.ltxmllib12.XmlObjectBase		getBase( ) {
      return this;
	}

	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object eventData) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException{
	}

	private static ParentElementInfo _parentElementInfo = null;

	private static ElementInfo[] _elementInfo = null;

	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Built lazily on first use and shared by all instances through a static field.
	 */
	protected ParentElementInfo		getClassInfo( ) throws java.lang.Exception{
		// This check and the assignment are not synchronized, so two threads can each build the
		// info; both results are the same, so either one may be kept.
		if (_parentElementInfo == null) {
         _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,  XmlElementType.Element, "ImpresionDetalle", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
      }
		return _parentElementInfo;
	}

	protected ElementInfo[]		getClassElementInfo( ) throws java.lang.Exception{
		int i = 0;
		// The table is filled in a local array and stored in the static field only after all 21
		// entries exist, so another thread never sees a half-built table. The index order must
		// match the _elementInfo[n] lookups in the setters: 0 is PersonNroLinDet, 1 to 6 the AFN
		// strings, 7 to 12 the NUE integers, 13 to 18 the NUD decimals, 19 and 20 the FEC dates.
		if (_elementInfo == null){
			// built completely before being published in the static field
			ElementInfo[] elementInfo = new ElementInfo[21];
			// PersonNroLinDet is the only mandatory element and has no validity getter; every
			// other entry is optional and passes its isValid method so the library can skip it
			// when the flag is false.
			elementInfo[i] = new ElementInfoSeqPrimMnd("PersonNroLinDet", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getPersonNroLinDet"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setPersonNroLinDet", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "1", "", "", "", "-1"));
			i++;

			// String elements use WhitespaceRule.Preserve to match the WhitespaceUtils.preserve
			// call in their setters; changing one without the other makes parsed and set values
			// disagree.
			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonAFN_01", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonAFN_01"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonAFN_01", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_01"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonAFN_02", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonAFN_02"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonAFN_02", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_02"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonAFN_03", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonAFN_03"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonAFN_03", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_03"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonAFN_04", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonAFN_04"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonAFN_04", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_04"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonAFN_05", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonAFN_05"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonAFN_05", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_05"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonAFN_06", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonAFN_06"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonAFN_06", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_06"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUE_01", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUE_01"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUE_01", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_01"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUE_02", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUE_02"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUE_02", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_02"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUE_03", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUE_03"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUE_03", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_03"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUE_04", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUE_04"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUE_04", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_04"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUE_05", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUE_05"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUE_05", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_05"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUE_06", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUE_06"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUE_06", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_06"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUD_01", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUD_01"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUD_01", "java.math.BigDecimal"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_01"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUD_02", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUD_02"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUD_02", "java.math.BigDecimal"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_02"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUD_03", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUD_03"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUD_03", "java.math.BigDecimal"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_03"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUD_04", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUD_04"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUD_04", "java.math.BigDecimal"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_04"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUD_05", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUD_05"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUD_05", "java.math.BigDecimal"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_05"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonNUD_06", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonNUD_06"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonNUD_06", "java.math.BigDecimal"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_06"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"));
			i++;

			// The two date elements carry the bounds 2000-01-01 and 2050-12-31 in their
			// restrictions, so setDetPersonFEC_01 and setDetPersonFEC_02 reject dates outside that
			// range through checkRestriction.
			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonFEC_01", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonFEC_01"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonFEC_01", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonFEC_01"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));
			i++;

			elementInfo[i] = new ElementInfoSeqPrimOpt("DetPersonFEC_02", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "getDetPersonFEC_02"), findSetterMethod("MiveTro.SiiDte.ImpresionDetalle", "setDetPersonFEC_02", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("MiveTro.SiiDte.ImpresionDetalle", "isValidDetPersonFEC_02"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));
			i++;

			_elementInfo = elementInfo;
		}
		return _elementInfo;
	}

	protected com.daltenex.ltxmllib12.AttributeInfo[]		getClassAttributeInfo( ) throws java.lang.Exception{
		// The element has no attributes, so an empty array is cached to avoid building it again.
		if (_attributeInfo == null){
			_attributeInfo  = new AttributeInfo[0];
		}
		return _attributeInfo;
	}

}
