/*
 * Represents one XML element made of a mandatory integer line number followed by twenty optional
 * typed values: six strings, six integers, six decimals and two dates. Each optional value has its
 * own validity flag, and reading it throws until that flag is set. Each setter first checks its
 * value against the matching entry in a static element table and only then stores it. That table
 * is shared by all instances, built lazily by the first init, and lists the elements in sequence
 * order with their accessors named by string, so the XmlGeneratedClass base can reach them
 * reflectively. Constructors set the element name and call init, which resets every field; clone
 * also runs init before copying state across.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Every optional value follows one four-method pattern. The getter throws LtInvalidStateException
 * while the flag is false. The setter validates the value, then sets the flag true and stores the
 * value. isValid reads the flag. setValid toggles the flag and resets the value to a typed
 * default.
 */
public class ImpresionDetalleA extends XmlGeneratedClass {

// **************************************************
// Constructors and Initializers
// **************************************************
	public ImpresionDetalleA() {
		// Uses ImpresionDetalle, the same local name that getClassInfo declares for the parent
		// info.
		super();
		(this).setElementName("ImpresionDetalle");
		(this).init();
	}

	/**
	 * Lets the same content be written under a caller-chosen tag. Fields and static tables are
	 * identical to those of the default constructor.
	 */
	public ImpresionDetalleA(String elementName) {
		super();
		(this).setElementName(elementName);
		(this).init();
	}

	/**
	 * Returns every field to its empty state: the line number to zero, and each optional value to
	 * a typed default with its flag false, so a new or cloned object reports no optional value
	 * present. It then calls both table getters so _elementInfo exists before any setter indexes
	 * into it.
	 */
	protected void init() {
		try {
			// Writes a static field of another class on every construction and every clone, since
			// clone also calls init.
			Registration.iRegistrationIndicator = 0;
			
			// The mandatory value has no flag. It holds zero until setPersonNroLinDet runs, and
			// its getter returns that zero without complaint.
			_personNroLinDet = BigInteger.ZERO;
			// Each string default is the empty string with a false flag, the same pair a
			// setValid(false) toggle leaves behind.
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
			// Integer defaults are BigInteger.ZERO, the same value the NUE toggles write.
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
			// Decimal defaults are new BigDecimal(0), with scale 0, matching what the NUD toggles
			// write.
			_detPersonNUD_01 = new BigDecimal(0);
			_isValidDetPersonNUD_01 = false;
			_detPersonNUD_02 = new BigDecimal(0);
			_isValidDetPersonNUD_02 = false;
			_detPersonNUD_03 = new BigDecimal(0);
			_isValidDetPersonNUD_03 = false;
			_detPersonNUD_04 = new BigDecimal(0);
			_isValidDetPersonNUD_04 = false;
			_detPersonNUD_05 = new BigDecimal(0);
			_isValidDetPersonNUD_05 = false;
			_detPersonNUD_06 = new BigDecimal(0);
			_isValidDetPersonNUD_06 = false;
			// Date fields start as empty date-typed instances. The date setters write into this
			// existing instance through setDateTime, so it must be non-null before any date setter
			// runs.
			_detPersonFEC_01 = new DateTime(DateTimeType.date);
			_isValidDetPersonFEC_01 = false;
			_detPersonFEC_02 = new DateTime(DateTimeType.date);
			_isValidDetPersonFEC_02 = false;

			(this).getClassAttributeInfo();
			(this).getClassElementInfo();
			return;
		} catch (LtException e) {
			// Failures from the table builders, which look up accessors by name, land here. The
			// object cannot work without those tables, so construction stops with an unchecked
			// InternalError after printing the trace.
			e.printStackTrace();
			throw new InternalError();
		} catch (Exception ex) {
			// Any other exception gets the same treatment, so constructors never throw a checked
			// exception.
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * Starts from the shallow copy made by super.clone, then calls init so the copy holds fresh
	 * defaults and shares no field instances with this object. An optional value is copied only
	 * when its flag is set, but the flag itself is always copied, so an unset value in the copy
	 * keeps init's default. Numbers are rebuilt from their string form and dates are cloned, so
	 * the copy owns its own instances.
	 */
	public Object clone() throws CloneNotSupportedException {
		try {
			// The init call must come before the copies below, because init overwrites every field
			// and would wipe anything copied earlier.
			ImpresionDetalleA newObject = (ImpresionDetalleA) super.clone();
			(newObject).init();
			// The mandatory value is copied unconditionally by rebuilding it from its decimal
			// string, so 3 becomes a separate BigInteger equal to 3.
			newObject._personNroLinDet = new BigInteger((_personNroLinDet).toString());
			// Strings are immutable, so the copy shares the reference directly.
			if (_isValidDetPersonAFN_01)
				newObject._detPersonAFN_01 = _detPersonAFN_01;
			// The flag is copied even when false, which keeps the copy's presence state identical
			// to this object's.
			newObject._isValidDetPersonAFN_01 = _isValidDetPersonAFN_01;
			if (_isValidDetPersonAFN_02)
				newObject._detPersonAFN_02 = _detPersonAFN_02;
			newObject._isValidDetPersonAFN_02 = _isValidDetPersonAFN_02;
			if (_isValidDetPersonAFN_03)
				newObject._detPersonAFN_03 = _detPersonAFN_03;
			newObject._isValidDetPersonAFN_03 = _isValidDetPersonAFN_03;
			if (_isValidDetPersonAFN_04)
				newObject._detPersonAFN_04 = _detPersonAFN_04;
			newObject._isValidDetPersonAFN_04 = _isValidDetPersonAFN_04;
			if (_isValidDetPersonAFN_05)
				newObject._detPersonAFN_05 = _detPersonAFN_05;
			newObject._isValidDetPersonAFN_05 = _isValidDetPersonAFN_05;
			if (_isValidDetPersonAFN_06)
				newObject._detPersonAFN_06 = _detPersonAFN_06;
			newObject._isValidDetPersonAFN_06 = _isValidDetPersonAFN_06;
			// Building a new BigInteger from toString keeps the exact value; for example, 12 is
			// copied as 12.
			if (_isValidDetPersonNUE_01)
				newObject._detPersonNUE_01 = new BigInteger((_detPersonNUE_01).toString());
			newObject._isValidDetPersonNUE_01 = _isValidDetPersonNUE_01;
			if (_isValidDetPersonNUE_02)
				newObject._detPersonNUE_02 = new BigInteger((_detPersonNUE_02).toString());
			newObject._isValidDetPersonNUE_02 = _isValidDetPersonNUE_02;
			if (_isValidDetPersonNUE_03)
				newObject._detPersonNUE_03 = new BigInteger((_detPersonNUE_03).toString());
			newObject._isValidDetPersonNUE_03 = _isValidDetPersonNUE_03;
			if (_isValidDetPersonNUE_04)
				newObject._detPersonNUE_04 = new BigInteger((_detPersonNUE_04).toString());
			newObject._isValidDetPersonNUE_04 = _isValidDetPersonNUE_04;
			if (_isValidDetPersonNUE_05)
				newObject._detPersonNUE_05 = new BigInteger((_detPersonNUE_05).toString());
			newObject._isValidDetPersonNUE_05 = _isValidDetPersonNUE_05;
			if (_isValidDetPersonNUE_06)
				newObject._detPersonNUE_06 = new BigInteger((_detPersonNUE_06).toString());
			newObject._isValidDetPersonNUE_06 = _isValidDetPersonNUE_06;
			// BigDecimal.toString followed by the String constructor keeps the scale, so 1.50 is
			// copied as 1.50 and not 1.5.
			if (_isValidDetPersonNUD_01)
				newObject._detPersonNUD_01 = new BigDecimal((_detPersonNUD_01).toString());
			newObject._isValidDetPersonNUD_01 = _isValidDetPersonNUD_01;
			if (_isValidDetPersonNUD_02)
				newObject._detPersonNUD_02 = new BigDecimal((_detPersonNUD_02).toString());
			newObject._isValidDetPersonNUD_02 = _isValidDetPersonNUD_02;
			if (_isValidDetPersonNUD_03)
				newObject._detPersonNUD_03 = new BigDecimal((_detPersonNUD_03).toString());
			newObject._isValidDetPersonNUD_03 = _isValidDetPersonNUD_03;
			if (_isValidDetPersonNUD_04)
				newObject._detPersonNUD_04 = new BigDecimal((_detPersonNUD_04).toString());
			newObject._isValidDetPersonNUD_04 = _isValidDetPersonNUD_04;
			if (_isValidDetPersonNUD_05)
				newObject._detPersonNUD_05 = new BigDecimal((_detPersonNUD_05).toString());
			newObject._isValidDetPersonNUD_05 = _isValidDetPersonNUD_05;
			if (_isValidDetPersonNUD_06)
				newObject._detPersonNUD_06 = new BigDecimal((_detPersonNUD_06).toString());
			newObject._isValidDetPersonNUD_06 = _isValidDetPersonNUD_06;
			// DateTime is mutable, and the setters write into the held instance. Cloning gives the
			// copy its own instance, so a later set on one object cannot change the other.
			if (_isValidDetPersonFEC_01)
				newObject._detPersonFEC_01 = (DateTime) _detPersonFEC_01.clone();
			newObject._isValidDetPersonFEC_01 = _isValidDetPersonFEC_01;
			if (_isValidDetPersonFEC_02)
				newObject._detPersonFEC_02 = (DateTime) _detPersonFEC_02.clone();
			newObject._isValidDetPersonFEC_02 = _isValidDetPersonFEC_02;

			return newObject;
		} catch (CloneNotSupportedException e) {
			// A CloneNotSupportedException from super.clone is printed and converted to
			// InternalError. An InternalError thrown by init passes straight through.
			e.printStackTrace();
			throw new InternalError();
		}
	}

// **************************************************
// Methods
// **************************************************
	public String getTargetNamespace() {
		// Same namespace that getNamespace returns and that getClassInfo and every element entry
		// declare.
		return "http://www.sii.cl/SiiDte";
	}

	// ---------------------------------
	// Property Methods for PersonNroLinDet 
	protected BigInteger _personNroLinDet;

	/**
	 * There is no validity check, because the value is mandatory. It returns zero on a fresh
	 * object.
	 */
	public BigInteger getPersonNroLinDet() throws LtException 	{
		return this._personNroLinDet;
	}

	/**
	 * Checks against entry 0, the only mandatory entry, before storing. A rejected value throws
	 * and leaves the previous number in place.
	 */
	public void setPersonNroLinDet(BigInteger value) throws LtException 	{
		(this)._elementInfo[0].checkRestriction(value);
		(this)._personNroLinDet = value;
	}

	// ---------------------------------
	// Property Methods for DetPersonAFN_01 (Optional Value)
	protected boolean _isValidDetPersonAFN_01;
	/**
	 * The flag, not the value, decides whether this element counts as present. An empty string
	 * with the flag set is present; the same string with the flag false is not.
	 */
	protected String _detPersonAFN_01;

	/**
	 * Throws until the flag is true, even though the field always holds a string from init or a
	 * toggle.
	 */
	public String getDetPersonAFN_01() throws LtException 	{
		if (!(this)._isValidDetPersonAFN_01)
			throw new LtInvalidStateException("The Property DetPersonAFN_01 is not valid. Set DetPersonAFN_01Valid = true");
		return this._detPersonAFN_01;
	}

	/**
	 * Normalizes the value with the preserve rule, which matches entry 1's
	 * WhitespaceRule.Preserve, and then checks it. The flag and the value change only after
	 * checkRestriction returns, so a rejected value leaves both untouched.
	 */
	public void setDetPersonAFN_01(String value) throws LtException 	{
		value = WhitespaceUtils.preserve(value);
		(this)._elementInfo[1].checkRestriction(value);
		(this)._isValidDetPersonAFN_01 = true;
		(this)._detPersonAFN_01 = value;
	}

	/**
	 * The table entry for this element names this method as its validity getter.
	 */
	public boolean isValidDetPersonAFN_01() {
		return this._isValidDetPersonAFN_01;
	}

	/**
	 * Acts only when the requested state differs from the current one. Either way it writes ""
	 * through the setter, which sets the flag true, and then overwrites the flag with the request.
	 * Example: with "abc" set, setValid(false) leaves "" and false, and a later setValid(true)
	 * gives "" and true, not "abc".
	 */
	public void setValidDetPersonAFN_01(boolean value) throws LtException {
		// Requesting the state the flag already has changes nothing, so setValid(true) on a set
		// value keeps that value.
		if (value != (this)._isValidDetPersonAFN_01) {
			(this).setDetPersonAFN_01("");
			(this)._isValidDetPersonAFN_01 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonAFN_02 (Optional Value)
	protected boolean _isValidDetPersonAFN_02;
	protected String _detPersonAFN_02;

	/**
	 * Same guard as the first string getter: it throws until the flag for this value is true.
	 */
	public String getDetPersonAFN_02() throws LtException 	{
		if (!(this)._isValidDetPersonAFN_02)
			throw new LtInvalidStateException("The Property DetPersonAFN_02 is not valid. Set DetPersonAFN_02Valid = true");
		return this._detPersonAFN_02;
	}

	/**
	 * Same steps as setDetPersonAFN_01 but checked against entry 2. The index has to match this
	 * element's position in getClassElementInfo.
	 */
	public void setDetPersonAFN_02(String value) throws LtException 	{
		value = WhitespaceUtils.preserve(value);
		(this)._elementInfo[2].checkRestriction(value);
		(this)._isValidDetPersonAFN_02 = true;
		(this)._detPersonAFN_02 = value;
	}

	public boolean isValidDetPersonAFN_02() {
		return this._isValidDetPersonAFN_02;
	}

	/**
	 * Same toggle rule as DetPersonAFN_01: a real change resets the value to "" and leaves the
	 * flag at the requested state.
	 */
	public void setValidDetPersonAFN_02(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonAFN_02) {
			(this).setDetPersonAFN_02("");
			(this)._isValidDetPersonAFN_02 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonAFN_03 (Optional Value)
	protected boolean _isValidDetPersonAFN_03;
	protected String _detPersonAFN_03;

	/**
	 * Throws LtInvalidStateException until a set or setValid(true) has made this value present.
	 */
	public String getDetPersonAFN_03() throws LtException 	{
		if (!(this)._isValidDetPersonAFN_03)
			throw new LtInvalidStateException("The Property DetPersonAFN_03 is not valid. Set DetPersonAFN_03Valid = true");
		return this._detPersonAFN_03;
	}

	/**
	 * Whitespace step first, then the entry 3 check, then flag and value, in that order.
	 */
	public void setDetPersonAFN_03(String value) throws LtException 	{
		value = WhitespaceUtils.preserve(value);
		(this)._elementInfo[3].checkRestriction(value);
		(this)._isValidDetPersonAFN_03 = true;
		(this)._detPersonAFN_03 = value;
	}

	public boolean isValidDetPersonAFN_03() {
		return this._isValidDetPersonAFN_03;
	}

	/**
	 * A toggle in either direction discards the current string and leaves "".
	 */
	public void setValidDetPersonAFN_03(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonAFN_03) {
			(this).setDetPersonAFN_03("");
			(this)._isValidDetPersonAFN_03 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonAFN_04 (Optional Value)
	protected boolean _isValidDetPersonAFN_04;
	protected String _detPersonAFN_04;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public String getDetPersonAFN_04() throws LtException 	{
		if (!(this)._isValidDetPersonAFN_04)
			throw new LtInvalidStateException("The Property DetPersonAFN_04 is not valid. Set DetPersonAFN_04Valid = true");
		return this._detPersonAFN_04;
	}

	/**
	 * Checked against entry 4. Reordering the table without updating this index would validate
	 * against another element's rules.
	 */
	public void setDetPersonAFN_04(String value) throws LtException 	{
		value = WhitespaceUtils.preserve(value);
		(this)._elementInfo[4].checkRestriction(value);
		(this)._isValidDetPersonAFN_04 = true;
		(this)._detPersonAFN_04 = value;
	}

	public boolean isValidDetPersonAFN_04() {
		return this._isValidDetPersonAFN_04;
	}

	/**
	 * A toggle to false still writes "" through the setter before clearing the flag.
	 */
	public void setValidDetPersonAFN_04(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonAFN_04) {
			(this).setDetPersonAFN_04("");
			(this)._isValidDetPersonAFN_04 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonAFN_05 (Optional Value)
	protected boolean _isValidDetPersonAFN_05;
	protected String _detPersonAFN_05;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public String getDetPersonAFN_05() throws LtException 	{
		if (!(this)._isValidDetPersonAFN_05)
			throw new LtInvalidStateException("The Property DetPersonAFN_05 is not valid. Set DetPersonAFN_05Valid = true");
		return this._detPersonAFN_05;
	}

	/**
	 * Checked against entry 5 after whitespace handling. A failed check keeps the earlier value
	 * and flag.
	 */
	public void setDetPersonAFN_05(String value) throws LtException 	{
		value = WhitespaceUtils.preserve(value);
		(this)._elementInfo[5].checkRestriction(value);
		(this)._isValidDetPersonAFN_05 = true;
		(this)._detPersonAFN_05 = value;
	}

	public boolean isValidDetPersonAFN_05() {
		return this._isValidDetPersonAFN_05;
	}

	/**
	 * No effect when the requested state equals the current flag.
	 */
	public void setValidDetPersonAFN_05(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonAFN_05) {
			(this).setDetPersonAFN_05("");
			(this)._isValidDetPersonAFN_05 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonAFN_06 (Optional Value)
	protected boolean _isValidDetPersonAFN_06;
	protected String _detPersonAFN_06;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public String getDetPersonAFN_06() throws LtException 	{
		if (!(this)._isValidDetPersonAFN_06)
			throw new LtInvalidStateException("The Property DetPersonAFN_06 is not valid. Set DetPersonAFN_06Valid = true");
		return this._detPersonAFN_06;
	}

	/**
	 * Checked against entry 6, the last of the six string entries in the table.
	 */
	public void setDetPersonAFN_06(String value) throws LtException 	{
		value = WhitespaceUtils.preserve(value);
		(this)._elementInfo[6].checkRestriction(value);
		(this)._isValidDetPersonAFN_06 = true;
		(this)._detPersonAFN_06 = value;
	}

	public boolean isValidDetPersonAFN_06() {
		return this._isValidDetPersonAFN_06;
	}

	/**
	 * Same toggle rule as the other strings: a real change leaves "" with the requested flag.
	 */
	public void setValidDetPersonAFN_06(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonAFN_06) {
			(this).setDetPersonAFN_06("");
			(this)._isValidDetPersonAFN_06 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUE_01 (Optional Value)
	protected boolean _isValidDetPersonNUE_01;
	protected BigInteger _detPersonNUE_01;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true, even though the field
	 * holds BigInteger.ZERO from init.
	 */
	public BigInteger getDetPersonNUE_01() throws LtException 	{
		if (!(this)._isValidDetPersonNUE_01)
			throw new LtInvalidStateException("The Property DetPersonNUE_01 is not valid. Set DetPersonNUE_01Valid = true");
		return this._detPersonNUE_01;
	}

	/**
	 * Numeric setters skip the whitespace call that string setters make and go straight to the
	 * entry 7 check. The first integer entry follows the six strings.
	 */
	public void setDetPersonNUE_01(BigInteger value) throws LtException 	{
		(this)._elementInfo[7].checkRestriction(value);
		(this)._isValidDetPersonNUE_01 = true;
		(this)._detPersonNUE_01 = value;
	}

	public boolean isValidDetPersonNUE_01() {
		return this._isValidDetPersonNUE_01;
	}

	/**
	 * The reset goes through the setter with BigInteger.ZERO, so zero is checked against entry 7
	 * before the flag is set to the request. A toggle to true yields 0, not an earlier value.
	 */
	public void setValidDetPersonNUE_01(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUE_01) {
			(this).setDetPersonNUE_01(BigInteger.ZERO);
			(this)._isValidDetPersonNUE_01 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUE_02 (Optional Value)
	protected boolean _isValidDetPersonNUE_02;
	protected BigInteger _detPersonNUE_02;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigInteger getDetPersonNUE_02() throws LtException 	{
		if (!(this)._isValidDetPersonNUE_02)
			throw new LtInvalidStateException("The Property DetPersonNUE_02 is not valid. Set DetPersonNUE_02Valid = true");
		return this._detPersonNUE_02;
	}

	/**
	 * Checked against entry 8 and only then stored, with the flag set true.
	 */
	public void setDetPersonNUE_02(BigInteger value) throws LtException 	{
		(this)._elementInfo[8].checkRestriction(value);
		(this)._isValidDetPersonNUE_02 = true;
		(this)._detPersonNUE_02 = value;
	}

	public boolean isValidDetPersonNUE_02() {
		return this._isValidDetPersonNUE_02;
	}

	/**
	 * Resets to zero whenever the requested state differs from the current flag.
	 */
	public void setValidDetPersonNUE_02(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUE_02) {
			(this).setDetPersonNUE_02(BigInteger.ZERO);
			(this)._isValidDetPersonNUE_02 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUE_03 (Optional Value)
	protected boolean _isValidDetPersonNUE_03;
	protected BigInteger _detPersonNUE_03;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigInteger getDetPersonNUE_03() throws LtException 	{
		if (!(this)._isValidDetPersonNUE_03)
			throw new LtInvalidStateException("The Property DetPersonNUE_03 is not valid. Set DetPersonNUE_03Valid = true");
		return this._detPersonNUE_03;
	}

	/**
	 * Checked against entry 9. A rejected value leaves this field and its flag unchanged.
	 */
	public void setDetPersonNUE_03(BigInteger value) throws LtException 	{
		(this)._elementInfo[9].checkRestriction(value);
		(this)._isValidDetPersonNUE_03 = true;
		(this)._detPersonNUE_03 = value;
	}

	public boolean isValidDetPersonNUE_03() {
		return this._isValidDetPersonNUE_03;
	}

	/**
	 * A toggle discards the stored integer and leaves zero.
	 */
	public void setValidDetPersonNUE_03(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUE_03) {
			(this).setDetPersonNUE_03(BigInteger.ZERO);
			(this)._isValidDetPersonNUE_03 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUE_04 (Optional Value)
	protected boolean _isValidDetPersonNUE_04;
	protected BigInteger _detPersonNUE_04;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigInteger getDetPersonNUE_04() throws LtException 	{
		if (!(this)._isValidDetPersonNUE_04)
			throw new LtInvalidStateException("The Property DetPersonNUE_04 is not valid. Set DetPersonNUE_04Valid = true");
		return this._detPersonNUE_04;
	}

	/**
	 * Checked against entry 10, which declares ConversionType.type_Integer like the other NUE
	 * entries.
	 */
	public void setDetPersonNUE_04(BigInteger value) throws LtException 	{
		(this)._elementInfo[10].checkRestriction(value);
		(this)._isValidDetPersonNUE_04 = true;
		(this)._detPersonNUE_04 = value;
	}

	public boolean isValidDetPersonNUE_04() {
		return this._isValidDetPersonNUE_04;
	}

	/**
	 * Same toggle rule as the other integers.
	 */
	public void setValidDetPersonNUE_04(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUE_04) {
			(this).setDetPersonNUE_04(BigInteger.ZERO);
			(this)._isValidDetPersonNUE_04 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUE_05 (Optional Value)
	protected boolean _isValidDetPersonNUE_05;
	protected BigInteger _detPersonNUE_05;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigInteger getDetPersonNUE_05() throws LtException 	{
		if (!(this)._isValidDetPersonNUE_05)
			throw new LtInvalidStateException("The Property DetPersonNUE_05 is not valid. Set DetPersonNUE_05Valid = true");
		return this._detPersonNUE_05;
	}

	/**
	 * Checked against entry 11 before the flag and value change.
	 */
	public void setDetPersonNUE_05(BigInteger value) throws LtException 	{
		(this)._elementInfo[11].checkRestriction(value);
		(this)._isValidDetPersonNUE_05 = true;
		(this)._detPersonNUE_05 = value;
	}

	public boolean isValidDetPersonNUE_05() {
		return this._isValidDetPersonNUE_05;
	}

	/**
	 * No effect when the requested state equals the current flag.
	 */
	public void setValidDetPersonNUE_05(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUE_05) {
			(this).setDetPersonNUE_05(BigInteger.ZERO);
			(this)._isValidDetPersonNUE_05 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUE_06 (Optional Value)
	protected boolean _isValidDetPersonNUE_06;
	protected BigInteger _detPersonNUE_06;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigInteger getDetPersonNUE_06() throws LtException 	{
		if (!(this)._isValidDetPersonNUE_06)
			throw new LtInvalidStateException("The Property DetPersonNUE_06 is not valid. Set DetPersonNUE_06Valid = true");
		return this._detPersonNUE_06;
	}

	/**
	 * Checked against entry 12, the last integer entry before the decimals start at 13.
	 */
	public void setDetPersonNUE_06(BigInteger value) throws LtException 	{
		(this)._elementInfo[12].checkRestriction(value);
		(this)._isValidDetPersonNUE_06 = true;
		(this)._detPersonNUE_06 = value;
	}

	public boolean isValidDetPersonNUE_06() {
		return this._isValidDetPersonNUE_06;
	}

	/**
	 * A real toggle leaves zero with the requested flag.
	 */
	public void setValidDetPersonNUE_06(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUE_06) {
			(this).setDetPersonNUE_06(BigInteger.ZERO);
			(this)._isValidDetPersonNUE_06 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUD_01 (Optional Value)
	protected boolean _isValidDetPersonNUD_01;
	protected BigDecimal _detPersonNUD_01;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true, even though the field
	 * holds a zero BigDecimal from init.
	 */
	public BigDecimal getDetPersonNUD_01() throws LtException 	{
		if (!(this)._isValidDetPersonNUD_01)
			throw new LtInvalidStateException("The Property DetPersonNUD_01 is not valid. Set DetPersonNUD_01Valid = true");
		return this._detPersonNUD_01;
	}

	/**
	 * Checked against entry 13, the first decimal entry. The BigDecimal is stored as given, scale
	 * included.
	 */
	public void setDetPersonNUD_01(BigDecimal value) throws LtException 	{
		(this)._elementInfo[13].checkRestriction(value);
		(this)._isValidDetPersonNUD_01 = true;
		(this)._detPersonNUD_01 = value;
	}

	public boolean isValidDetPersonNUD_01() {
		return this._isValidDetPersonNUD_01;
	}

	/**
	 * The reset value is new BigDecimal(0), with scale 0. After a toggle, getDetPersonNUD_01
	 * returns 0, not 0.00.
	 */
	public void setValidDetPersonNUD_01(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUD_01) {
			(this).setDetPersonNUD_01(new BigDecimal(0));
			(this)._isValidDetPersonNUD_01 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUD_02 (Optional Value)
	protected boolean _isValidDetPersonNUD_02;
	protected BigDecimal _detPersonNUD_02;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigDecimal getDetPersonNUD_02() throws LtException 	{
		if (!(this)._isValidDetPersonNUD_02)
			throw new LtInvalidStateException("The Property DetPersonNUD_02 is not valid. Set DetPersonNUD_02Valid = true");
		return this._detPersonNUD_02;
	}

	/**
	 * Checked against entry 14 before storing.
	 */
	public void setDetPersonNUD_02(BigDecimal value) throws LtException 	{
		(this)._elementInfo[14].checkRestriction(value);
		(this)._isValidDetPersonNUD_02 = true;
		(this)._detPersonNUD_02 = value;
	}

	public boolean isValidDetPersonNUD_02() {
		return this._isValidDetPersonNUD_02;
	}

	/**
	 * Same toggle rule as the other decimals.
	 */
	public void setValidDetPersonNUD_02(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUD_02) {
			(this).setDetPersonNUD_02(new BigDecimal(0));
			(this)._isValidDetPersonNUD_02 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUD_03 (Optional Value)
	protected boolean _isValidDetPersonNUD_03;
	protected BigDecimal _detPersonNUD_03;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigDecimal getDetPersonNUD_03() throws LtException 	{
		if (!(this)._isValidDetPersonNUD_03)
			throw new LtInvalidStateException("The Property DetPersonNUD_03 is not valid. Set DetPersonNUD_03Valid = true");
		return this._detPersonNUD_03;
	}

	/**
	 * Checked against entry 15. A rejected value leaves the old one present.
	 */
	public void setDetPersonNUD_03(BigDecimal value) throws LtException 	{
		(this)._elementInfo[15].checkRestriction(value);
		(this)._isValidDetPersonNUD_03 = true;
		(this)._detPersonNUD_03 = value;
	}

	public boolean isValidDetPersonNUD_03() {
		return this._isValidDetPersonNUD_03;
	}

	/**
	 * A toggle in either direction drops the stored decimal.
	 */
	public void setValidDetPersonNUD_03(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUD_03) {
			(this).setDetPersonNUD_03(new BigDecimal(0));
			(this)._isValidDetPersonNUD_03 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUD_04 (Optional Value)
	protected boolean _isValidDetPersonNUD_04;
	protected BigDecimal _detPersonNUD_04;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigDecimal getDetPersonNUD_04() throws LtException 	{
		if (!(this)._isValidDetPersonNUD_04)
			throw new LtInvalidStateException("The Property DetPersonNUD_04 is not valid. Set DetPersonNUD_04Valid = true");
		return this._detPersonNUD_04;
	}

	/**
	 * Checked against entry 16 before the flag and value change.
	 */
	public void setDetPersonNUD_04(BigDecimal value) throws LtException 	{
		(this)._elementInfo[16].checkRestriction(value);
		(this)._isValidDetPersonNUD_04 = true;
		(this)._detPersonNUD_04 = value;
	}

	public boolean isValidDetPersonNUD_04() {
		return this._isValidDetPersonNUD_04;
	}

	/**
	 * No effect when the requested state equals the current flag.
	 */
	public void setValidDetPersonNUD_04(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUD_04) {
			(this).setDetPersonNUD_04(new BigDecimal(0));
			(this)._isValidDetPersonNUD_04 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUD_05 (Optional Value)
	protected boolean _isValidDetPersonNUD_05;
	protected BigDecimal _detPersonNUD_05;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigDecimal getDetPersonNUD_05() throws LtException 	{
		if (!(this)._isValidDetPersonNUD_05)
			throw new LtInvalidStateException("The Property DetPersonNUD_05 is not valid. Set DetPersonNUD_05Valid = true");
		return this._detPersonNUD_05;
	}

	/**
	 * Checked against entry 17 before storing.
	 */
	public void setDetPersonNUD_05(BigDecimal value) throws LtException 	{
		(this)._elementInfo[17].checkRestriction(value);
		(this)._isValidDetPersonNUD_05 = true;
		(this)._detPersonNUD_05 = value;
	}

	public boolean isValidDetPersonNUD_05() {
		return this._isValidDetPersonNUD_05;
	}

	/**
	 * A real toggle leaves a zero decimal with the requested flag.
	 */
	public void setValidDetPersonNUD_05(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUD_05) {
			(this).setDetPersonNUD_05(new BigDecimal(0));
			(this)._isValidDetPersonNUD_05 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonNUD_06 (Optional Value)
	protected boolean _isValidDetPersonNUD_06;
	protected BigDecimal _detPersonNUD_06;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true.
	 */
	public BigDecimal getDetPersonNUD_06() throws LtException 	{
		if (!(this)._isValidDetPersonNUD_06)
			throw new LtInvalidStateException("The Property DetPersonNUD_06 is not valid. Set DetPersonNUD_06Valid = true");
		return this._detPersonNUD_06;
	}

	/**
	 * Checked against entry 18, the last decimal entry. The dates follow at 19 and 20.
	 */
	public void setDetPersonNUD_06(BigDecimal value) throws LtException 	{
		(this)._elementInfo[18].checkRestriction(value);
		(this)._isValidDetPersonNUD_06 = true;
		(this)._detPersonNUD_06 = value;
	}

	public boolean isValidDetPersonNUD_06() {
		return this._isValidDetPersonNUD_06;
	}

	/**
	 * Same toggle rule as the other decimals.
	 */
	public void setValidDetPersonNUD_06(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonNUD_06) {
			(this).setDetPersonNUD_06(new BigDecimal(0));
			(this)._isValidDetPersonNUD_06 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonFEC_01 (Optional Value)
	protected boolean _isValidDetPersonFEC_01;
	/**
	 * Mutable DateTime owned by this object. Setters write into it, while a toggle replaces it
	 * with a new instance.
	 */
	protected DateTime _detPersonFEC_01;

	/**
	 * Returns the held instance itself, so a caller that changes the returned DateTime changes
	 * this object's value.
	 */
	public DateTime getDetPersonFEC_01() throws LtException 	{
		if (!(this)._isValidDetPersonFEC_01)
			throw new LtInvalidStateException("The Property DetPersonFEC_01 is not valid. Set DetPersonFEC_01Valid = true");
		return this._detPersonFEC_01;
	}

	/**
	 * Checked against entry 19. The field keeps its own instance and takes value's date through
	 * setDateTime, passing the field's current type rather than value's, so the stored kind stays
	 * date.
	 */
	public void setDetPersonFEC_01(DateTime value) throws LtException 	{
		(this)._elementInfo[19].checkRestriction(value);
		(this)._isValidDetPersonFEC_01 = true;
		(this)._detPersonFEC_01.setDateTime(value, (this)._detPersonFEC_01.getType());
	}

	/**
	 * The table entry for this element names this method as its validity getter.
	 */
	public boolean isValidDetPersonFEC_01() {
		return this._isValidDetPersonFEC_01;
	}

	/**
	 * Same toggle rule as the other optional values. The reset value is an empty date-typed
	 * DateTime, assigned directly since it would fail the entry 19 check.
	 */
	public void setValidDetPersonFEC_01(boolean value) throws LtException {
		// A DateTime returned earlier by the getter stops tracking this field once the toggle
		// swaps in a new instance.
		if (value != (this)._isValidDetPersonFEC_01) {
			(this)._detPersonFEC_01 = new DateTime(DateTimeType.date);
			(this)._isValidDetPersonFEC_01 = value;
		}
	}

	// ---------------------------------
	// Property Methods for DetPersonFEC_02 (Optional Value)
	protected boolean _isValidDetPersonFEC_02;
	protected DateTime _detPersonFEC_02;

	/**
	 * Throws LtInvalidStateException until the flag for this value is true. When valid, it returns
	 * the held instance.
	 */
	public DateTime getDetPersonFEC_02() throws LtException 	{
		if (!(this)._isValidDetPersonFEC_02)
			throw new LtInvalidStateException("The Property DetPersonFEC_02 is not valid. Set DetPersonFEC_02Valid = true");
		return this._detPersonFEC_02;
	}

	/**
	 * Checked against entry 20, then copied into the existing instance with the field's own type,
	 * as for the first date.
	 */
	public void setDetPersonFEC_02(DateTime value) throws LtException 	{
		(this)._elementInfo[20].checkRestriction(value);
		(this)._isValidDetPersonFEC_02 = true;
		(this)._detPersonFEC_02.setDateTime(value, (this)._detPersonFEC_02.getType());
	}

	public boolean isValidDetPersonFEC_02() {
		return this._isValidDetPersonFEC_02;
	}

	/**
	 * Same toggle rule as setValidDetPersonFEC_01: a new empty date-typed instance is assigned
	 * directly, and the flag is set to the request.
	 */
	public void setValidDetPersonFEC_02(boolean value) throws LtException {
		if (value != (this)._isValidDetPersonFEC_02) {
			(this)._detPersonFEC_02 = new DateTime(DateTimeType.date);
			(this)._isValidDetPersonFEC_02 = value;
		}
	}

	/**
	 * Same namespace as getTargetNamespace.
	 */
	public String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	/**
	 * Returns this object itself, with no wrapper.
	 */
	public XmlObjectBase getBase() {
		return this;
	}

	/**
	 * Ignores every event and changes no state.
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
	}

	// **************************************************
	// Class Info Stuff
	// **************************************************
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Element table shared by all instances and indexed by position in every setter. The volatile
	 * field makes a non-null reference visible with its finished array. The null check is
	 * unsynchronized, so concurrent first calls may each build an equivalent table.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	/**
	 * Attribute table, built lazily like the element table.
	 */
	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Built once and shared. It always describes a sequence element named ImpresionDetalle,
	 * whichever name the constructor was given.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
		if (_parentElementInfo == null)
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "ImpresionDetalle", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
		return _parentElementInfo;
	}

	/**
	 * Array order is the element sequence and also the index each setter passes to _elementInfo: 0
	 * is the line number, 1 to 6 the strings, 7 to 12 the integers, 13 to 18 the decimals, and 19
	 * to 20 the dates. Inserting or moving an entry shifts those indexes. Accessors are found by
	 * class and method name strings, so renaming the class or any accessor requires updating these
	 * literals.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null)
		{
			// Only entry 0 uses ElementInfoSeqPrimMnd and has no validity getter; the other
			// entries also name their isValid method. Strings use WhitespaceRule.Preserve,
			// matching their setters. Numbers and dates use Collapse. Entry 0 and the two date
			// entries differ from the rest in their restriction arguments.
			_elementInfo = new ElementInfo[] {
					new ElementInfoSeqPrimMnd("PersonNroLinDet", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getPersonNroLinDet"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setPersonNroLinDet", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonAFN_01", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonAFN_01"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonAFN_01", "java.lang.String"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonAFN_01"), null, null,  ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonAFN_02", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonAFN_02"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonAFN_02", "java.lang.String"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonAFN_02"), null, null,  ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonAFN_03", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonAFN_03"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonAFN_03", "java.lang.String"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonAFN_03"), null, null,  ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonAFN_04", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonAFN_04"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonAFN_04", "java.lang.String"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonAFN_04"), null, null,  ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonAFN_05", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonAFN_05"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonAFN_05", "java.lang.String"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonAFN_05"), null, null,  ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonAFN_06", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonAFN_06"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonAFN_06", "java.lang.String"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonAFN_06"), null, null,  ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUE_01", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUE_01"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUE_01", "java.math.BigInteger"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUE_01"), null, null,  ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUE_02", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUE_02"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUE_02", "java.math.BigInteger"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUE_02"), null, null,  ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUE_03", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUE_03"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUE_03", "java.math.BigInteger"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUE_03"), null, null,  ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUE_04", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUE_04"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUE_04", "java.math.BigInteger"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUE_04"), null, null,  ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUE_05", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUE_05"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUE_05", "java.math.BigInteger"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUE_05"), null, null,  ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUE_06", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUE_06"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUE_06", "java.math.BigInteger"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUE_06"), null, null,  ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUD_01", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUD_01"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUD_01", "java.math.BigDecimal"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUD_01"), null, null,  ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUD_02", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUD_02"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUD_02", "java.math.BigDecimal"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUD_02"), null, null,  ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUD_03", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUD_03"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUD_03", "java.math.BigDecimal"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUD_03"), null, null,  ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUD_04", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUD_04"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUD_04", "java.math.BigDecimal"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUD_04"), null, null,  ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUD_05", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUD_05"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUD_05", "java.math.BigDecimal"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUD_05"), null, null,  ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonNUD_06", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonNUD_06"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonNUD_06", "java.math.BigDecimal"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonNUD_06"), null, null,  ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonFEC_01", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonFEC_01"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonFEC_01", "com.daltenex.ltxmllib12.DateTime"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonFEC_01"), null, null,  ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),
					new ElementInfoSeqPrimOpt("DetPersonFEC_02", "http://www.sii.cl/SiiDte", (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "getDetPersonFEC_02"), (this).findSetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "setDetPersonFEC_02", "com.daltenex.ltxmllib12.DateTime"), (this).findGetterMethod("TelraNia.SiiDte.ImpresionDetalleA", "isValidDetPersonFEC_02"), null, null,  ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"))
					};
		}
		return _elementInfo;
	}

	/**
	 * The element carries no attributes, so the table is an empty array, cached after the first
	 * call.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null)
		{
			_attributeInfo = new AttributeInfo[] {
					};
		}
		return _attributeInfo;
	}

}
