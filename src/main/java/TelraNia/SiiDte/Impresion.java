/*
 * Holds an optional group of twenty-nine custom XML child elements (twenty strings, three
 * integers, three decimals and three dates), each stored as a value plus a validity flag, and
 * describes them to the base XmlGeneratedClass through static metadata that is built lazily.
 * Construction and clone both run init, which resets every value to its default, clears every flag
 * and forces the metadata arrays into existence so that setters can index _elementInfo. A setter
 * runs the value past the matching ElementInfo restriction and then marks it valid, while a getter
 * refuses to return a value whose flag is false. The setValid methods switch an element on with a
 * default value or off again, and the metadata array binds each element name to its getter, setter
 * and isValid method by name.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Impresion extends XmlGeneratedClass {

	//--- The XML properties which may be set
	// Personalizado_01 of type xs_string
	protected String _personalizado_01;
	/**
	 * Every value field below is paired with a validity flag that starts false. Its getter throws
	 * while the flag is false, and the element metadata reads the same flag through the matching
	 * isValid method.
	 */
	protected boolean _isValidPersonalizado_01 = false;

	// Personalizado_02 of type xs_string
	protected String _personalizado_02;
	protected boolean _isValidPersonalizado_02 = false;

	// Personalizado_03 of type xs_string
	protected String _personalizado_03;
	protected boolean _isValidPersonalizado_03 = false;

	// Personalizado_04 of type xs_string
	protected String _personalizado_04;
	protected boolean _isValidPersonalizado_04 = false;

	// Personalizado_05 of type xs_string
	protected String _personalizado_05;
	protected boolean _isValidPersonalizado_05 = false;

	// Personalizado_06 of type xs_string
	protected String _personalizado_06;
	protected boolean _isValidPersonalizado_06 = false;

	// Personalizado_07 of type xs_string
	protected String _personalizado_07;
	protected boolean _isValidPersonalizado_07 = false;

	// Personalizado_08 of type xs_string
	protected String _personalizado_08;
	protected boolean _isValidPersonalizado_08 = false;

	// Personalizado_09 of type xs_string
	protected String _personalizado_09;
	protected boolean _isValidPersonalizado_09 = false;

	// Personalizado_10 of type xs_string
	protected String _personalizado_10;
	protected boolean _isValidPersonalizado_10 = false;

	// Personalizado_11 of type xs_string
	protected String _personalizado_11;
	protected boolean _isValidPersonalizado_11 = false;

	// Personalizado_12 of type xs_string
	protected String _personalizado_12;
	protected boolean _isValidPersonalizado_12 = false;

	// Personalizado_13 of type xs_string
	protected String _personalizado_13;
	protected boolean _isValidPersonalizado_13 = false;

	// Personalizado_14 of type xs_string
	protected String _personalizado_14;
	protected boolean _isValidPersonalizado_14 = false;

	// Personalizado_15 of type xs_string
	protected String _personalizado_15;
	protected boolean _isValidPersonalizado_15 = false;

	// Personalizado_16 of type xs_string
	protected String _personalizado_16;
	protected boolean _isValidPersonalizado_16 = false;

	// Personalizado_17 of type xs_string
	protected String _personalizado_17;
	protected boolean _isValidPersonalizado_17 = false;

	// Personalizado_18 of type xs_string
	protected String _personalizado_18;
	protected boolean _isValidPersonalizado_18 = false;

	// Personalizado_19 of type xs_string
	protected String _personalizado_19;
	protected boolean _isValidPersonalizado_19 = false;

	// Personalizado_20 of type xs_string
	protected String _personalizado_20;
	protected boolean _isValidPersonalizado_20 = false;

	// Personalizado_21 of type xs_integer
	protected BigInteger _personalizado_21;
	/**
	 * The three integer elements use BigInteger, so stored values have no fixed size limit and
	 * cannot overflow. While invalid they hold BigInteger.ZERO from init.
	 */
	protected boolean _isValidPersonalizado_21 = false;

	// Personalizado_22 of type xs_integer
	protected BigInteger _personalizado_22;
	protected boolean _isValidPersonalizado_22 = false;

	// Personalizado_23 of type xs_integer
	protected BigInteger _personalizado_23;
	protected boolean _isValidPersonalizado_23 = false;

	// Personalizado_24 of type xs_decimal
	protected BigDecimal _personalizado_24;
	/**
	 * The three decimal elements use BigDecimal and keep whatever scale the caller supplies, since
	 * the setter stores the given object unchanged.
	 */
	protected boolean _isValidPersonalizado_24 = false;

	// Personalizado_25 of type xs_decimal
	protected BigDecimal _personalizado_25;
	protected boolean _isValidPersonalizado_25 = false;

	// Personalizado_26 of type xs_decimal
	protected BigDecimal _personalizado_26;
	protected boolean _isValidPersonalizado_26 = false;

	// Personalizado_27 of type Date
	protected DateTime _personalizado_27;
	/**
	 * The three date elements hold a DateTime built with DateTimeType.date. Their setters write
	 * into this held instance rather than replacing it, so its date type survives every set.
	 */
	protected boolean _isValidPersonalizado_27 = false;

	// Personalizado_28 of type Date
	protected DateTime _personalizado_28;
	protected boolean _isValidPersonalizado_28 = false;

	// Personalizado_29 of type Date
	protected DateTime _personalizado_29;
	protected boolean _isValidPersonalizado_29 = false;

	// The constructor
	public Impresion() {
		super();
		// The default element name is the same one getClassInfo records for the class.
		setElementName("Impresion");
		// init fills every field with its default and builds the static metadata that every setter
		// indexes into, so it must run before any setter can be used.
		init();
	}
	
	// Constructor with a custom element name
	public Impresion(String elementName) {
		super();
		// A caller-chosen element name replaces the default for this instance only. The parent
		// metadata from getClassInfo still records the fixed default name.
		setElementName(elementName);
		init();
	}
	

	// init
	protected void init() {
		// Any failure while resetting fields or loading metadata is printed and turned into an
		// InternalError, so a constructor whose init fails throws instead of returning a
		// half-built object.
		try {
			// Writes zero to a static field of Registration on every init, which includes each
			// construction and each clone.
			Registration.iRegistrationIndicator = 0;
			// String elements default to the empty string rather than null, so the clone and
			// setValid paths always work with a non-null text value.
			_personalizado_01 = "";
			_isValidPersonalizado_01 = false;
			_personalizado_02 = "";
			_isValidPersonalizado_02 = false;
			_personalizado_03 = "";
			_isValidPersonalizado_03 = false;
			_personalizado_04 = "";
			_isValidPersonalizado_04 = false;
			_personalizado_05 = "";
			_isValidPersonalizado_05 = false;
			_personalizado_06 = "";
			_isValidPersonalizado_06 = false;
			_personalizado_07 = "";
			_isValidPersonalizado_07 = false;
			_personalizado_08 = "";
			_isValidPersonalizado_08 = false;
			_personalizado_09 = "";
			_isValidPersonalizado_09 = false;
			_personalizado_10 = "";
			_isValidPersonalizado_10 = false;
			_personalizado_11 = "";
			_isValidPersonalizado_11 = false;
			_personalizado_12 = "";
			_isValidPersonalizado_12 = false;
			_personalizado_13 = "";
			_isValidPersonalizado_13 = false;
			_personalizado_14 = "";
			_isValidPersonalizado_14 = false;
			_personalizado_15 = "";
			_isValidPersonalizado_15 = false;
			_personalizado_16 = "";
			_isValidPersonalizado_16 = false;
			_personalizado_17 = "";
			_isValidPersonalizado_17 = false;
			_personalizado_18 = "";
			_isValidPersonalizado_18 = false;
			_personalizado_19 = "";
			_isValidPersonalizado_19 = false;
			_personalizado_20 = "";
			_isValidPersonalizado_20 = false;
			// Personalizado_21 of type xs_integer
			_personalizado_21 = BigInteger.ZERO;
			_isValidPersonalizado_21 = false;
	
			// Personalizado_22 of type xs_integer
			_personalizado_22 = BigInteger.ZERO;
			_isValidPersonalizado_22 = false;
	
			// Personalizado_23 of type xs_integer
			_personalizado_23 = BigInteger.ZERO;
			_isValidPersonalizado_23 = false;
	
			// Personalizado_24 of type xs_decimal
			_personalizado_24 = new BigDecimal(0);
			_isValidPersonalizado_24 = false;
	
	
			// Personalizado_25 of type xs_decimal
			_personalizado_25 = new BigDecimal(0);
			_isValidPersonalizado_25 = false;
	
	
			// Personalizado_26 of type xs_decimal
			_personalizado_26 = new BigDecimal(0);
			_isValidPersonalizado_26 = false;
	
	
			// Personalizado_27 of type Date
			_personalizado_27 = new DateTime(DateTimeType.date);
			_isValidPersonalizado_27 = false;
	

			// Personalizado_28 of type Date
			_personalizado_28 = new DateTime(DateTimeType.date);
			_isValidPersonalizado_28 = false;
	

			// Personalizado_29 of type Date
			_personalizado_29 = new DateTime(DateTimeType.date);
			_isValidPersonalizado_29 = false;
	
			// Both metadata getters are called for their side effect. The static arrays are built
			// when the first instance initialises, and every setter later dereferences
			// _elementInfo by index, which would fail if the array were still null.
			getClassAttributeInfo();
			getClassElementInfo();
		} catch (LtException xmle) {
			xmle.printStackTrace();
			// Library exceptions and all other exceptions end the same way: the stack trace is
			// printed and an InternalError without a message is thrown.
			throw new java.lang.InternalError();
		} catch (Exception e) {
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	// clone
	public Object clone() throws CloneNotSupportedException {
		try {
			// super.clone gives a field-by-field copy, so at this point the copy shares every
			// value object with this instance, including the mutable DateTime objects.
			Impresion newObject = (Impresion) super.clone();
			// init then overwrites every value on the copy with fresh defaults and clears every
			// flag. Only elements whose source flag is true carry a value across, so an invalid
			// element in the source comes out holding its default, not a stale source value.
			newObject.init();
			// Strings are immutable, so sharing the reference is enough and no duplicate is made.
			if (_isValidPersonalizado_01)
				newObject._personalizado_01 = _personalizado_01;
			newObject._isValidPersonalizado_01 = _isValidPersonalizado_01;
			if (_isValidPersonalizado_02)
				newObject._personalizado_02 = _personalizado_02;
			newObject._isValidPersonalizado_02 = _isValidPersonalizado_02;
			if (_isValidPersonalizado_03)
				newObject._personalizado_03 = _personalizado_03;
			newObject._isValidPersonalizado_03 = _isValidPersonalizado_03;
			if (_isValidPersonalizado_04)
				newObject._personalizado_04 = _personalizado_04;
			newObject._isValidPersonalizado_04 = _isValidPersonalizado_04;
			if (_isValidPersonalizado_05)
				newObject._personalizado_05 = _personalizado_05;
			newObject._isValidPersonalizado_05 = _isValidPersonalizado_05;
			if (_isValidPersonalizado_06)
				newObject._personalizado_06 = _personalizado_06;
			newObject._isValidPersonalizado_06 = _isValidPersonalizado_06;
			if (_isValidPersonalizado_07)
				newObject._personalizado_07 = _personalizado_07;
			newObject._isValidPersonalizado_07 = _isValidPersonalizado_07;
			if (_isValidPersonalizado_08)
				newObject._personalizado_08 = _personalizado_08;
			newObject._isValidPersonalizado_08 = _isValidPersonalizado_08;
			if (_isValidPersonalizado_09)
				newObject._personalizado_09 = _personalizado_09;
			newObject._isValidPersonalizado_09 = _isValidPersonalizado_09;
			if (_isValidPersonalizado_10)
				newObject._personalizado_10 = _personalizado_10;
			newObject._isValidPersonalizado_10 = _isValidPersonalizado_10;
			if (_isValidPersonalizado_11)
				newObject._personalizado_11 = _personalizado_11;
			newObject._isValidPersonalizado_11 = _isValidPersonalizado_11;
			if (_isValidPersonalizado_12)
				newObject._personalizado_12 = _personalizado_12;
			newObject._isValidPersonalizado_12 = _isValidPersonalizado_12;
			if (_isValidPersonalizado_13)
				newObject._personalizado_13 = _personalizado_13;
			newObject._isValidPersonalizado_13 = _isValidPersonalizado_13;
			if (_isValidPersonalizado_14)
				newObject._personalizado_14 = _personalizado_14;
			newObject._isValidPersonalizado_14 = _isValidPersonalizado_14;
			if (_isValidPersonalizado_15)
				newObject._personalizado_15 = _personalizado_15;
			newObject._isValidPersonalizado_15 = _isValidPersonalizado_15;
			if (_isValidPersonalizado_16)
				newObject._personalizado_16 = _personalizado_16;
			newObject._isValidPersonalizado_16 = _isValidPersonalizado_16;
			if (_isValidPersonalizado_17)
				newObject._personalizado_17 = _personalizado_17;
			newObject._isValidPersonalizado_17 = _isValidPersonalizado_17;
			if (_isValidPersonalizado_18)
				newObject._personalizado_18 = _personalizado_18;
			newObject._isValidPersonalizado_18 = _isValidPersonalizado_18;
			if (_isValidPersonalizado_19)
				newObject._personalizado_19 = _personalizado_19;
			newObject._isValidPersonalizado_19 = _isValidPersonalizado_19;
			if (_isValidPersonalizado_20)
				newObject._personalizado_20 = _personalizado_20;
			newObject._isValidPersonalizado_20 = _isValidPersonalizado_20;
			// Personalizado_21 of type xs_integer
			if (_isValidPersonalizado_21)
				newObject._personalizado_21 = new BigInteger(_personalizado_21.toString());
			// A valid integer is rebuilt from its decimal string, so a source value of 42 gives
			// the copy an equal but distinct 42. The flag is copied whether or not the value was.
			newObject._isValidPersonalizado_21 = _isValidPersonalizado_21;
	
			// Personalizado_22 of type xs_integer
			if (_isValidPersonalizado_22)
				newObject._personalizado_22 = new BigInteger(_personalizado_22.toString());
			newObject._isValidPersonalizado_22 = _isValidPersonalizado_22;
	
			// Personalizado_23 of type xs_integer
			if (_isValidPersonalizado_23)
				newObject._personalizado_23 = new BigInteger(_personalizado_23.toString());
			newObject._isValidPersonalizado_23 = _isValidPersonalizado_23;
	
			// Personalizado_24 of type xs_decimal
			if (_isValidPersonalizado_24)
				newObject._personalizado_24 = new BigDecimal(_personalizado_24.toString());
			// BigDecimal is rebuilt from its toString form, which keeps both the unscaled value
			// and the scale, so 1.50 in the source stays 1.50 in the copy rather than becoming
			// 1.5.
			newObject._isValidPersonalizado_24 = _isValidPersonalizado_24;
	
			// Personalizado_25 of type xs_decimal
			if (_isValidPersonalizado_25)
				newObject._personalizado_25 = new BigDecimal(_personalizado_25.toString());
			newObject._isValidPersonalizado_25 = _isValidPersonalizado_25;
	
			// Personalizado_26 of type xs_decimal
			if (_isValidPersonalizado_26)
				newObject._personalizado_26 = new BigDecimal(_personalizado_26.toString());
			newObject._isValidPersonalizado_26 = _isValidPersonalizado_26;
	
			// Dates are cloned rather than shared because the setters mutate the held DateTime in
			// place. A shared instance would let a set on one object change the other.
			if (_isValidPersonalizado_27)
				newObject._personalizado_27 = (DateTime)_personalizado_27.clone();
			newObject._isValidPersonalizado_27 = _isValidPersonalizado_27;
			if (_isValidPersonalizado_28)
				newObject._personalizado_28 = (DateTime)_personalizado_28.clone();
			newObject._isValidPersonalizado_28 = _isValidPersonalizado_28;
			if (_isValidPersonalizado_29)
				newObject._personalizado_29 = (DateTime)_personalizado_29.clone();
			newObject._isValidPersonalizado_29 = _isValidPersonalizado_29;
			return newObject;
		} catch (CloneNotSupportedException e) {
			// CloneNotSupportedException is printed and rethrown as InternalError, so this body
			// never lets the declared checked exception reach the caller.
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	// getTargetNamespace
	public String getTargetNamespace() {
		// Returns the same namespace string that getNamespace returns and that every element entry
		// in the metadata is registered under.
		return "http://www.sii.cl/SiiDte";
	}

	// getPersonalizado_01
	public String getPersonalizado_01() throws LtException {
		// Reading an unset element is an error rather than a silent empty default. On a new object
		// this throws until setPersonalizado_01 or setValidPersonalizado_01(true) has run.
		if (!_isValidPersonalizado_01) {
			throw new LtInvalidStateException("The Property Personalizado_01 is not valid. Set Personalizado_01Valid = true");
		}
		return _personalizado_01;
	}

	// setPersonalizado_01
	public void setPersonalizado_01(String value) throws LtException {
		// The value first goes through WhitespaceUtils.preserve, matching the Preserve rule in
		// this element's metadata, so the restriction check sees the same text that is stored.
		value = WhitespaceUtils.preserve(value);
		// Index 0 is this element's entry in _elementInfo, and throughout the class entry N-1
		// serves Personalizado_N. The check runs before any field changes, so a rejected value
		// throws and leaves both the old value and the flag as they were.
		_elementInfo[0].checkRestriction(value);
		_isValidPersonalizado_01 = true;
		_personalizado_01 = value;
	}

	// isValidPersonalizado_01
	public boolean isValidPersonalizado_01() {
		return _isValidPersonalizado_01;
	}
	
	/**
	 * Only a change of state does anything. Switching on stores the empty string through the
	 * setter, making the element valid and empty. Switching off also stores the empty string
	 * through the setter, which briefly sets the flag true before the next line sets it back to
	 * false. Passing the current state keeps the stored text.
	 */
	public void setValidPersonalizado_01(boolean value) throws LtException {
		if (value != _isValidPersonalizado_01) {
			// Because this goes through the setter, the empty string must pass the element's
			// restriction. If it does not, the call throws and the flag stays unchanged.
			setPersonalizado_01("");
			_isValidPersonalizado_01 = value;
		}
	}

	// getPersonalizado_02
	public String getPersonalizado_02() throws LtException {
		// Same guard as the first string element: reading before a set or setValid(true) throws
		// LtInvalidStateException.
		if (!_isValidPersonalizado_02) {
			throw new LtInvalidStateException("The Property Personalizado_02 is not valid. Set Personalizado_02Valid = true");
		}
		return _personalizado_02;
	}

	// setPersonalizado_02
	public void setPersonalizado_02(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Checks against entry 1, the Personalizado_02 metadata, after whitespace handling and
		// before any state changes.
		_elementInfo[1].checkRestriction(value);
		_isValidPersonalizado_02 = true;
		_personalizado_02 = value;
	}

	// isValidPersonalizado_02
	public boolean isValidPersonalizado_02() {
		return _isValidPersonalizado_02;
	}
	
	/**
	 * Switching on yields an empty but valid element. Switching off clears the text to empty and
	 * the flag to false.
	 */
	public void setValidPersonalizado_02(boolean value) throws LtException {
		if (value != _isValidPersonalizado_02) {
			setPersonalizado_02("");
			_isValidPersonalizado_02 = value;
		}
	}

	// getPersonalizado_03
	public String getPersonalizado_03() throws LtException {
		// Throws for an element that was never set or was switched off with
		// setValidPersonalizado_03(false).
		if (!_isValidPersonalizado_03) {
			throw new LtInvalidStateException("The Property Personalizado_03 is not valid. Set Personalizado_03Valid = true");
		}
		return _personalizado_03;
	}

	// setPersonalizado_03
	public void setPersonalizado_03(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 2 governs Personalizado_03. A value the restriction rejects throws before the flag
		// is set.
		_elementInfo[2].checkRestriction(value);
		_isValidPersonalizado_03 = true;
		_personalizado_03 = value;
	}

	// isValidPersonalizado_03
	public boolean isValidPersonalizado_03() {
		return _isValidPersonalizado_03;
	}
	
	public void setValidPersonalizado_03(boolean value) throws LtException {
		if (value != _isValidPersonalizado_03) {
			setPersonalizado_03("");
			_isValidPersonalizado_03 = value;
		}
	}

	// getPersonalizado_04
	public String getPersonalizado_04() throws LtException {
		if (!_isValidPersonalizado_04) {
			throw new LtInvalidStateException("The Property Personalizado_04 is not valid. Set Personalizado_04Valid = true");
		}
		return _personalizado_04;
	}

	// setPersonalizado_04
	public void setPersonalizado_04(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 3 holds the Personalizado_04 metadata, so this index must stay aligned with the
		// fourth array entry.
		_elementInfo[3].checkRestriction(value);
		_isValidPersonalizado_04 = true;
		_personalizado_04 = value;
	}

	// isValidPersonalizado_04
	public boolean isValidPersonalizado_04() {
		return _isValidPersonalizado_04;
	}
	
	/**
	 * The reset uses the setter, so the element ends up holding the empty string whichever
	 * direction the flag moves.
	 */
	public void setValidPersonalizado_04(boolean value) throws LtException {
		if (value != _isValidPersonalizado_04) {
			setPersonalizado_04("");
			_isValidPersonalizado_04 = value;
		}
	}

	// getPersonalizado_05
	public String getPersonalizado_05() throws LtException {
		if (!_isValidPersonalizado_05) {
			throw new LtInvalidStateException("The Property Personalizado_05 is not valid. Set Personalizado_05Valid = true");
		}
		return _personalizado_05;
	}

	// setPersonalizado_05
	public void setPersonalizado_05(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Validated against entry 4. Because the flag is only set after the check passes, a failed
		// call never marks the element present.
		_elementInfo[4].checkRestriction(value);
		_isValidPersonalizado_05 = true;
		_personalizado_05 = value;
	}

	// isValidPersonalizado_05
	public boolean isValidPersonalizado_05() {
		return _isValidPersonalizado_05;
	}
	
	public void setValidPersonalizado_05(boolean value) throws LtException {
		if (value != _isValidPersonalizado_05) {
			setPersonalizado_05("");
			_isValidPersonalizado_05 = value;
		}
	}

	// getPersonalizado_06
	public String getPersonalizado_06() throws LtException {
		if (!_isValidPersonalizado_06) {
			throw new LtInvalidStateException("The Property Personalizado_06 is not valid. Set Personalizado_06Valid = true");
		}
		return _personalizado_06;
	}

	// setPersonalizado_06
	public void setPersonalizado_06(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 5 is Personalizado_06, the sixth element in the metadata sequence.
		_elementInfo[5].checkRestriction(value);
		_isValidPersonalizado_06 = true;
		_personalizado_06 = value;
	}

	// isValidPersonalizado_06
	public boolean isValidPersonalizado_06() {
		return _isValidPersonalizado_06;
	}
	
	public void setValidPersonalizado_06(boolean value) throws LtException {
		if (value != _isValidPersonalizado_06) {
			setPersonalizado_06("");
			_isValidPersonalizado_06 = value;
		}
	}

	// getPersonalizado_07
	public String getPersonalizado_07() throws LtException {
		if (!_isValidPersonalizado_07) {
			throw new LtInvalidStateException("The Property Personalizado_07 is not valid. Set Personalizado_07Valid = true");
		}
		return _personalizado_07;
	}

	// setPersonalizado_07
	public void setPersonalizado_07(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 6 belongs to Personalizado_07. The stored text is the preserved form, not
		// necessarily the exact argument.
		_elementInfo[6].checkRestriction(value);
		_isValidPersonalizado_07 = true;
		_personalizado_07 = value;
	}

	// isValidPersonalizado_07
	public boolean isValidPersonalizado_07() {
		return _isValidPersonalizado_07;
	}
	
	public void setValidPersonalizado_07(boolean value) throws LtException {
		if (value != _isValidPersonalizado_07) {
			setPersonalizado_07("");
			_isValidPersonalizado_07 = value;
		}
	}

	// getPersonalizado_08
	public String getPersonalizado_08() throws LtException {
		if (!_isValidPersonalizado_08) {
			throw new LtInvalidStateException("The Property Personalizado_08 is not valid. Set Personalizado_08Valid = true");
		}
		return _personalizado_08;
	}

	// setPersonalizado_08
	public void setPersonalizado_08(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Uses entry 7. Like every string setter it accepts the empty string only if that entry's
		// restriction does.
		_elementInfo[7].checkRestriction(value);
		_isValidPersonalizado_08 = true;
		_personalizado_08 = value;
	}

	// isValidPersonalizado_08
	public boolean isValidPersonalizado_08() {
		return _isValidPersonalizado_08;
	}
	
	public void setValidPersonalizado_08(boolean value) throws LtException {
		if (value != _isValidPersonalizado_08) {
			setPersonalizado_08("");
			_isValidPersonalizado_08 = value;
		}
	}

	// getPersonalizado_09
	public String getPersonalizado_09() throws LtException {
		// Returns the stored text unchanged once the flag is true, including an empty string
		// stored by setValidPersonalizado_09(true).
		if (!_isValidPersonalizado_09) {
			throw new LtInvalidStateException("The Property Personalizado_09 is not valid. Set Personalizado_09Valid = true");
		}
		return _personalizado_09;
	}

	// setPersonalizado_09
	public void setPersonalizado_09(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 8 carries the Personalizado_09 rules, so the checked index is the element number
		// minus one.
		_elementInfo[8].checkRestriction(value);
		_isValidPersonalizado_09 = true;
		_personalizado_09 = value;
	}

	// isValidPersonalizado_09
	public boolean isValidPersonalizado_09() {
		return _isValidPersonalizado_09;
	}
	
	public void setValidPersonalizado_09(boolean value) throws LtException {
		if (value != _isValidPersonalizado_09) {
			setPersonalizado_09("");
			_isValidPersonalizado_09 = value;
		}
	}

	// getPersonalizado_10
	public String getPersonalizado_10() throws LtException {
		if (!_isValidPersonalizado_10) {
			throw new LtInvalidStateException("The Property Personalizado_10 is not valid. Set Personalizado_10Valid = true");
		}
		return _personalizado_10;
	}

	// setPersonalizado_10
	public void setPersonalizado_10(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 9 belongs to Personalizado_10, the last single-digit index among the string
		// entries.
		_elementInfo[9].checkRestriction(value);
		_isValidPersonalizado_10 = true;
		_personalizado_10 = value;
	}

	// isValidPersonalizado_10
	public boolean isValidPersonalizado_10() {
		return _isValidPersonalizado_10;
	}
	
	public void setValidPersonalizado_10(boolean value) throws LtException {
		if (value != _isValidPersonalizado_10) {
			setPersonalizado_10("");
			_isValidPersonalizado_10 = value;
		}
	}

	// getPersonalizado_11
	public String getPersonalizado_11() throws LtException {
		if (!_isValidPersonalizado_11) {
			throw new LtInvalidStateException("The Property Personalizado_11 is not valid. Set Personalizado_11Valid = true");
		}
		return _personalizado_11;
	}

	// setPersonalizado_11
	public void setPersonalizado_11(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 10 serves Personalizado_11. Moving this entry in the array would make this call
		// check the wrong element's rules.
		_elementInfo[10].checkRestriction(value);
		_isValidPersonalizado_11 = true;
		_personalizado_11 = value;
	}

	// isValidPersonalizado_11
	public boolean isValidPersonalizado_11() {
		return _isValidPersonalizado_11;
	}
	
	public void setValidPersonalizado_11(boolean value) throws LtException {
		if (value != _isValidPersonalizado_11) {
			setPersonalizado_11("");
			_isValidPersonalizado_11 = value;
		}
	}

	// getPersonalizado_12
	public String getPersonalizado_12() throws LtException {
		if (!_isValidPersonalizado_12) {
			throw new LtInvalidStateException("The Property Personalizado_12 is not valid. Set Personalizado_12Valid = true");
		}
		return _personalizado_12;
	}

	// setPersonalizado_12
	public void setPersonalizado_12(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 11 is the Personalizado_12 metadata.
		_elementInfo[11].checkRestriction(value);
		_isValidPersonalizado_12 = true;
		_personalizado_12 = value;
	}

	// isValidPersonalizado_12
	public boolean isValidPersonalizado_12() {
		return _isValidPersonalizado_12;
	}
	
	/**
	 * Calling with true twice in a row does nothing the second time, so any text set in between
	 * survives.
	 */
	public void setValidPersonalizado_12(boolean value) throws LtException {
		if (value != _isValidPersonalizado_12) {
			setPersonalizado_12("");
			_isValidPersonalizado_12 = value;
		}
	}

	// getPersonalizado_13
	public String getPersonalizado_13() throws LtException {
		if (!_isValidPersonalizado_13) {
			throw new LtInvalidStateException("The Property Personalizado_13 is not valid. Set Personalizado_13Valid = true");
		}
		return _personalizado_13;
	}

	// setPersonalizado_13
	public void setPersonalizado_13(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 12 serves Personalizado_13. State changes only after the check succeeds.
		_elementInfo[12].checkRestriction(value);
		_isValidPersonalizado_13 = true;
		_personalizado_13 = value;
	}

	// isValidPersonalizado_13
	public boolean isValidPersonalizado_13() {
		return _isValidPersonalizado_13;
	}
	
	public void setValidPersonalizado_13(boolean value) throws LtException {
		if (value != _isValidPersonalizado_13) {
			setPersonalizado_13("");
			_isValidPersonalizado_13 = value;
		}
	}

	// getPersonalizado_14
	public String getPersonalizado_14() throws LtException {
		if (!_isValidPersonalizado_14) {
			throw new LtInvalidStateException("The Property Personalizado_14 is not valid. Set Personalizado_14Valid = true");
		}
		return _personalizado_14;
	}

	// setPersonalizado_14
	public void setPersonalizado_14(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Worked index: Personalizado_14 uses entry 14 - 1 = 13.
		_elementInfo[13].checkRestriction(value);
		_isValidPersonalizado_14 = true;
		_personalizado_14 = value;
	}

	// isValidPersonalizado_14
	public boolean isValidPersonalizado_14() {
		return _isValidPersonalizado_14;
	}
	
	public void setValidPersonalizado_14(boolean value) throws LtException {
		if (value != _isValidPersonalizado_14) {
			setPersonalizado_14("");
			_isValidPersonalizado_14 = value;
		}
	}

	// getPersonalizado_15
	public String getPersonalizado_15() throws LtException {
		if (!_isValidPersonalizado_15) {
			throw new LtInvalidStateException("The Property Personalizado_15 is not valid. Set Personalizado_15Valid = true");
		}
		return _personalizado_15;
	}

	// setPersonalizado_15
	public void setPersonalizado_15(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 14 governs Personalizado_15.
		_elementInfo[14].checkRestriction(value);
		_isValidPersonalizado_15 = true;
		_personalizado_15 = value;
	}

	// isValidPersonalizado_15
	public boolean isValidPersonalizado_15() {
		return _isValidPersonalizado_15;
	}
	
	public void setValidPersonalizado_15(boolean value) throws LtException {
		if (value != _isValidPersonalizado_15) {
			setPersonalizado_15("");
			_isValidPersonalizado_15 = value;
		}
	}

	// getPersonalizado_16
	public String getPersonalizado_16() throws LtException {
		if (!_isValidPersonalizado_16) {
			throw new LtInvalidStateException("The Property Personalizado_16 is not valid. Set Personalizado_16Valid = true");
		}
		return _personalizado_16;
	}

	// setPersonalizado_16
	public void setPersonalizado_16(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 15 is the Personalizado_16 metadata. The order of preserve, check, flag and store
		// matches the other string setters.
		_elementInfo[15].checkRestriction(value);
		_isValidPersonalizado_16 = true;
		_personalizado_16 = value;
	}

	// isValidPersonalizado_16
	public boolean isValidPersonalizado_16() {
		return _isValidPersonalizado_16;
	}
	
	public void setValidPersonalizado_16(boolean value) throws LtException {
		if (value != _isValidPersonalizado_16) {
			setPersonalizado_16("");
			_isValidPersonalizado_16 = value;
		}
	}

	// getPersonalizado_17
	public String getPersonalizado_17() throws LtException {
		if (!_isValidPersonalizado_17) {
			throw new LtInvalidStateException("The Property Personalizado_17 is not valid. Set Personalizado_17Valid = true");
		}
		return _personalizado_17;
	}

	// setPersonalizado_17
	public void setPersonalizado_17(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 16 belongs to Personalizado_17.
		_elementInfo[16].checkRestriction(value);
		_isValidPersonalizado_17 = true;
		_personalizado_17 = value;
	}

	// isValidPersonalizado_17
	public boolean isValidPersonalizado_17() {
		return _isValidPersonalizado_17;
	}
	
	public void setValidPersonalizado_17(boolean value) throws LtException {
		if (value != _isValidPersonalizado_17) {
			setPersonalizado_17("");
			_isValidPersonalizado_17 = value;
		}
	}

	// getPersonalizado_18
	public String getPersonalizado_18() throws LtException {
		if (!_isValidPersonalizado_18) {
			throw new LtInvalidStateException("The Property Personalizado_18 is not valid. Set Personalizado_18Valid = true");
		}
		return _personalizado_18;
	}

	// setPersonalizado_18
	public void setPersonalizado_18(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 17 serves Personalizado_18.
		_elementInfo[17].checkRestriction(value);
		_isValidPersonalizado_18 = true;
		_personalizado_18 = value;
	}

	// isValidPersonalizado_18
	public boolean isValidPersonalizado_18() {
		return _isValidPersonalizado_18;
	}
	
	public void setValidPersonalizado_18(boolean value) throws LtException {
		if (value != _isValidPersonalizado_18) {
			setPersonalizado_18("");
			_isValidPersonalizado_18 = value;
		}
	}

	// getPersonalizado_19
	public String getPersonalizado_19() throws LtException {
		if (!_isValidPersonalizado_19) {
			throw new LtInvalidStateException("The Property Personalizado_19 is not valid. Set Personalizado_19Valid = true");
		}
		return _personalizado_19;
	}

	// setPersonalizado_19
	public void setPersonalizado_19(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 18 holds the Personalizado_19 rules.
		_elementInfo[18].checkRestriction(value);
		_isValidPersonalizado_19 = true;
		_personalizado_19 = value;
	}

	// isValidPersonalizado_19
	public boolean isValidPersonalizado_19() {
		return _isValidPersonalizado_19;
	}
	
	public void setValidPersonalizado_19(boolean value) throws LtException {
		if (value != _isValidPersonalizado_19) {
			setPersonalizado_19("");
			_isValidPersonalizado_19 = value;
		}
	}

	// getPersonalizado_20
	public String getPersonalizado_20() throws LtException {
		// Last string getter. Like the others it hands back the stored reference, which is
		// immutable text.
		if (!_isValidPersonalizado_20) {
			throw new LtInvalidStateException("The Property Personalizado_20 is not valid. Set Personalizado_20Valid = true");
		}
		return _personalizado_20;
	}

	// setPersonalizado_20
	public void setPersonalizado_20(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		// Entry 19 is the final string entry. Entry 20 onward in the array holds the numeric and
		// date elements.
		_elementInfo[19].checkRestriction(value);
		_isValidPersonalizado_20 = true;
		_personalizado_20 = value;
	}

	// isValidPersonalizado_20
	public boolean isValidPersonalizado_20() {
		return _isValidPersonalizado_20;
	}
	
	/**
	 * Switching off leaves Personalizado_20 holding the empty string with its flag false.
	 */
	public void setValidPersonalizado_20(boolean value) throws LtException {
		if (value != _isValidPersonalizado_20) {
			setPersonalizado_20("");
			_isValidPersonalizado_20 = value;
		}
	}

	// getPersonalizado_21
	public BigInteger getPersonalizado_21() throws LtException {
		// Returns the stored BigInteger once valid. While invalid it throws even though ZERO is
		// stored.
		if (!_isValidPersonalizado_21) {
			throw new LtInvalidStateException("The Property Personalizado_21 is not valid. Set Personalizado_21Valid = true");
		}
		return _personalizado_21;
	}

	// setPersonalizado_21
	public void setPersonalizado_21(BigInteger value) throws LtException {
	
		// Integer values are not text, so there is no whitespace step here. Entry 20 carries this
		// element's integer conversion and Collapse whitespace rule.
		_elementInfo[20].checkRestriction(value);
	
		_isValidPersonalizado_21 = true;
	
		// The caller's BigInteger is stored by reference. BigInteger is immutable, so later
		// activity by the caller cannot change this stored value.
		_personalizado_21 = value;
	}

	// isValidPersonalizado_21
	public boolean isValidPersonalizado_21() {
		return _isValidPersonalizado_21;
	}
	
	public void setValidPersonalizado_21(boolean value) throws LtException {
		if (value != _isValidPersonalizado_21) {
			// Switching on stores ZERO through the setter, so ZERO must pass entry 20's
			// restriction. Switching off also leaves ZERO stored with the flag false.
			setPersonalizado_21(BigInteger.ZERO);
			_isValidPersonalizado_21 = value;
		}
	}
	// getPersonalizado_22
	public BigInteger getPersonalizado_22() throws LtException {
		if (!_isValidPersonalizado_22) {
			throw new LtInvalidStateException("The Property Personalizado_22 is not valid. Set Personalizado_22Valid = true");
		}
		return _personalizado_22;
	}

	// setPersonalizado_22
	public void setPersonalizado_22(BigInteger value) throws LtException {
	
		// Entry 21 holds the Personalizado_22 integer metadata. The check precedes the flag and
		// the store.
		_elementInfo[21].checkRestriction(value);
	
		_isValidPersonalizado_22 = true;
	
		_personalizado_22 = value;
	}

	// isValidPersonalizado_22
	public boolean isValidPersonalizado_22() {
		return _isValidPersonalizado_22;
	}
	
	public void setValidPersonalizado_22(boolean value) throws LtException {
		if (value != _isValidPersonalizado_22) {
			setPersonalizado_22(BigInteger.ZERO);
			_isValidPersonalizado_22 = value;
		}
	}
	// getPersonalizado_23
	public BigInteger getPersonalizado_23() throws LtException {
		if (!_isValidPersonalizado_23) {
			throw new LtInvalidStateException("The Property Personalizado_23 is not valid. Set Personalizado_23Valid = true");
		}
		return _personalizado_23;
	}

	// setPersonalizado_23
	public void setPersonalizado_23(BigInteger value) throws LtException {
	
		// Entry 22 is the last integer entry. Entries 23 to 25 are the decimals.
		_elementInfo[22].checkRestriction(value);
	
		_isValidPersonalizado_23 = true;
	
		_personalizado_23 = value;
	}

	// isValidPersonalizado_23
	public boolean isValidPersonalizado_23() {
		return _isValidPersonalizado_23;
	}
	
	public void setValidPersonalizado_23(boolean value) throws LtException {
		if (value != _isValidPersonalizado_23) {
			setPersonalizado_23(BigInteger.ZERO);
			_isValidPersonalizado_23 = value;
		}
	}
	// getPersonalizado_24
	public BigDecimal getPersonalizado_24() throws LtException {
		if (!_isValidPersonalizado_24) {
			throw new LtInvalidStateException("The Property Personalizado_24 is not valid. Set Personalizado_24Valid = true");
		}
		return _personalizado_24;
	}

	// setPersonalizado_24
	public void setPersonalizado_24(BigDecimal value) throws LtException {
	
		// Entry 23 governs Personalizado_24 with the decimal conversion and Collapse rule.
		_elementInfo[23].checkRestriction(value);
	
		_isValidPersonalizado_24 = true;
	
		// The supplied BigDecimal keeps its own scale: 2.50 stays 2.50 and is not normalised here.
		_personalizado_24 = value;
	}

	// isValidPersonalizado_24
	public boolean isValidPersonalizado_24() {
		return _isValidPersonalizado_24;
	}
	
	public void setValidPersonalizado_24(boolean value) throws LtException {
		if (value != _isValidPersonalizado_24) {
			// The default passed through the setter is 0 with scale 0, the same value init stores,
			// so it must satisfy entry 23's restriction.
			setPersonalizado_24(new BigDecimal(0));
			_isValidPersonalizado_24 = value;
		}
	}
	// getPersonalizado_25
	public BigDecimal getPersonalizado_25() throws LtException {
		if (!_isValidPersonalizado_25) {
			throw new LtInvalidStateException("The Property Personalizado_25 is not valid. Set Personalizado_25Valid = true");
		}
		return _personalizado_25;
	}

	// setPersonalizado_25
	public void setPersonalizado_25(BigDecimal value) throws LtException {
	
		// Entry 24 holds the Personalizado_25 decimal rules.
		_elementInfo[24].checkRestriction(value);
	
		_isValidPersonalizado_25 = true;
	
		_personalizado_25 = value;
	}

	// isValidPersonalizado_25
	public boolean isValidPersonalizado_25() {
		return _isValidPersonalizado_25;
	}
	
	public void setValidPersonalizado_25(boolean value) throws LtException {
		if (value != _isValidPersonalizado_25) {
			setPersonalizado_25(new BigDecimal(0));
			_isValidPersonalizado_25 = value;
		}
	}
	// getPersonalizado_26
	public BigDecimal getPersonalizado_26() throws LtException {
		if (!_isValidPersonalizado_26) {
			throw new LtInvalidStateException("The Property Personalizado_26 is not valid. Set Personalizado_26Valid = true");
		}
		return _personalizado_26;
	}

	// setPersonalizado_26
	public void setPersonalizado_26(BigDecimal value) throws LtException {
	
		// Entry 25 is the last decimal entry before the three date entries.
		_elementInfo[25].checkRestriction(value);
	
		_isValidPersonalizado_26 = true;
	
		_personalizado_26 = value;
	}

	// isValidPersonalizado_26
	public boolean isValidPersonalizado_26() {
		return _isValidPersonalizado_26;
	}
	
	public void setValidPersonalizado_26(boolean value) throws LtException {
		if (value != _isValidPersonalizado_26) {
			setPersonalizado_26(new BigDecimal(0));
			_isValidPersonalizado_26 = value;
		}
	}
	// getPersonalizado_27
	public DateTime getPersonalizado_27() throws LtException {
		// Returns the held DateTime itself, not a copy, so changes the caller makes to it change
		// this object's stored date.
		if (!_isValidPersonalizado_27) {
			throw new LtInvalidStateException("The Property Personalizado_27 is not valid. Set Personalizado_27Valid = true");
		}
		return _personalizado_27;
	}

	// setPersonalizado_27
	public void setPersonalizado_27(DateTime value) throws LtException {
	
		// Entry 26 holds the date conversion, the Collapse rule and the date bounds that apply to
		// Personalizado_27.
		_elementInfo[26].checkRestriction(value);
	
		_isValidPersonalizado_27 = true;
	
		// The value is written into the existing instance using that instance's own type, which is
		// date, instead of keeping the caller's reference. The field's DateTime object and its
		// date type therefore stay the same across sets.
		_personalizado_27.setDateTime(value, _personalizado_27.getType());
	}

	// isValidPersonalizado_27
	public boolean isValidPersonalizado_27() {
		return _isValidPersonalizado_27;
	}
	
	/**
	 * Unlike the string and number versions, this method does not call the setter. It swaps in a
	 * fresh date-typed DateTime, so no restriction check runs, and after switching on, the getter
	 * returns that newly built default.
	 */
	public void setValidPersonalizado_27(boolean value) throws LtException {
		if (value != _isValidPersonalizado_27) {
			// A new object replaces the old one, so a DateTime returned earlier by the getter is
			// no longer this element's value.
			_personalizado_27 = new DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidPersonalizado_27 = value;
		}
	}
	// getPersonalizado_28
	public DateTime getPersonalizado_28() throws LtException {
		if (!_isValidPersonalizado_28) {
			throw new LtInvalidStateException("The Property Personalizado_28 is not valid. Set Personalizado_28Valid = true");
		}
		return _personalizado_28;
	}

	// setPersonalizado_28
	public void setPersonalizado_28(DateTime value) throws LtException {
	
		// Entry 27 holds the Personalizado_28 date rules, and the same in-place write follows the
		// check.
		_elementInfo[27].checkRestriction(value);
	
		_isValidPersonalizado_28 = true;
	
		_personalizado_28.setDateTime(value, _personalizado_28.getType());
	}

	// isValidPersonalizado_28
	public boolean isValidPersonalizado_28() {
		return _isValidPersonalizado_28;
	}
	
	public void setValidPersonalizado_28(boolean value) throws LtException {
		if (value != _isValidPersonalizado_28) {
			// Switching either way discards the previous DateTime instance for Personalizado_28.
			_personalizado_28 = new DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidPersonalizado_28 = value;
		}
	}
	// getPersonalizado_29
	public DateTime getPersonalizado_29() throws LtException {
		if (!_isValidPersonalizado_29) {
			throw new LtInvalidStateException("The Property Personalizado_29 is not valid. Set Personalizado_29Valid = true");
		}
		return _personalizado_29;
	}

	// setPersonalizado_29
	public void setPersonalizado_29(DateTime value) throws LtException {
	
		// Entry 28 is the last entry in _elementInfo, so the array holds twenty-nine entries,
		// indexes 0 to 28.
		_elementInfo[28].checkRestriction(value);
	
		_isValidPersonalizado_29 = true;
	
		// Writes in place, keeping the date type set when init built this instance.
		_personalizado_29.setDateTime(value, _personalizado_29.getType());
	}

	// isValidPersonalizado_29
	public boolean isValidPersonalizado_29() {
		return _isValidPersonalizado_29;
	}
	
	public void setValidPersonalizado_29(boolean value) throws LtException {
		if (value != _isValidPersonalizado_29) {
			// The replacement is built with the same date type that init uses, so a later setter
			// writes into an instance of the expected type.
			_personalizado_29 = new DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidPersonalizado_29 = value;
		}
	}

	// getNamespace
	public String getNamespace() {
		// Same value as getTargetNamespace, and the namespace under which the parent and every
		// child entry are registered.
		return "http://www.sii.cl/SiiDte";
	}

	// getBase
	public XmlObjectBase getBase() {
		// The object acts as its own base, so base-level operations work directly on this
		// instance.
		return this;
	}

	// Events from this object are ignored
	protected void onEvent(XmlObjectBase msgSource, int msgId, Object data)
		throws LtInvalidStateException {
	}

	
	
	//Info objects needed for the parsing and other utilities
	static private ParentElementInfo _parentElementInfo = null;
	/**
	 * The metadata arrays are static, built once and shared by all instances. _elementInfo is
	 * volatile, so a thread that reads a non-null reference also sees the array contents written
	 * before the assignment.
	 */
	static private volatile ElementInfo[] _elementInfo = null;
	static private AttributeInfo[] _attributeInfo = null;
		
	// getClassInfo
	protected ParentElementInfo getClassInfo() throws Exception {
		// Built on first request and then reused. It declares the class as a sequence group of
		// child elements under the fixed element name and the class namespace.
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Impresion", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	// getClassElementInfo
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
			// Entry order defines the indexes the setters use: entry 0 is Personalizado_01 and
			// entry 28 is Personalizado_29, so inserting or reordering entries would make setters
			// check values against another element's rules. Each entry links its element to a
			// getter, setter and isValid method by name strings, so those strings, including the
			// setter parameter type, must keep matching the declared methods. String entries use
			// the Preserve whitespace rule, while integer, decimal and date entries use Collapse.
			_elementInfo = new ElementInfo[] {					
				new ElementInfoSeqPrimOpt("Personalizado_01", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_01"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_01", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_01"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_02", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_02"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_02", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_02"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_03", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_03"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_03", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_03"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_04", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_04"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_04", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_04"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_05", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_05"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_05", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_05"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_06", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_06"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_06", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_06"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_07", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_07"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_07", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_07"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_08", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_08"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_08", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_08"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_09", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_09"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_09", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_09"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_10", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_10"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_10", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_10"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_11", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_11"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_11", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_11"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_12", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_12"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_12", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_12"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_13", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_13"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_13", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_13"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_14", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_14"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_14", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_14"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_15", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_15"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_15", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_15"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_16", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_16"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_16", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_16"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_17", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_17"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_17", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_17"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_18", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_18"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_18", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_18"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_19", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_19"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_19", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_19"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_20", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_20"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_20", "java.lang.String"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_20"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_21", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_21"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_21", "java.math.BigInteger"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_21"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_22", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_22"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_22", "java.math.BigInteger"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_22"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_23", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_23"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_23", "java.math.BigInteger"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_23"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_24", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_24"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_24", "java.math.BigDecimal"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_24"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_25", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_25"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_25", "java.math.BigDecimal"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_25"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_26", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_26"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_26", "java.math.BigDecimal"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_26"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_27", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_27"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_27", "com.daltenex.ltxmllib12.DateTime"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_27"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","2000-01-01","2050-12-31","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_28", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_28"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_28", "com.daltenex.ltxmllib12.DateTime"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_28"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","2000-01-01","2050-12-31","","","-1"))
        		,new ElementInfoSeqPrimOpt("Personalizado_29", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Impresion","getPersonalizado_29"),findSetterMethod("TelraNia.SiiDte.Impresion","setPersonalizado_29", "com.daltenex.ltxmllib12.DateTime"),findGetterMethod("TelraNia.SiiDte.Impresion","isValidPersonalizado_29"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","2000-01-01","2050-12-31","","","-1"))
        	};
		}
		// Every caller and every instance receives the same shared array, so an element's entry is
		// one object for the whole class.
		return _elementInfo;
	}

	// getClassAttributeInfo
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		// The element declares no XML attributes, so the array is built once and stays empty.
		if (_attributeInfo == null) {
			_attributeInfo = new AttributeInfo[] {
			};
		}
		return _attributeInfo;
	}
	

};
