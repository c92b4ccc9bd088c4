/*
 * Holds one XML element of the SiiDte namespace as typed Java fields: a required line number plus
 * six strings, six integers, six decimals and two dates. Each of the optional values is paired
 * with a boolean flag that records whether it is present. Construction runs init, which resets
 * every field and, once per class, builds a shared table of element descriptors that ties each
 * child name to its getter, setter and presence method by name. Setters find their descriptor by a
 * fixed array position, check the value, then store it and raise the flag; getters of optional
 * values throw until the flag is raised. clone resets the copy through init and then copies back
 * only the flagged values.
 */
package TelraNia.SiiDte;

public class ImpresionDetalle extends com.daltenex.ltxmllib12.XmlGeneratedClass 
{

	//---- Public Constructors   ----
	public ImpresionDetalle()
	{
		// The element name is assigned before init, which resets all field values and fills the
		// static descriptor tables if they are still null.
		setElementName("ImpresionDetalle");
		init();
	}

	/**
	 * Same as the no-argument constructor but with a caller-chosen element name; the class
	 * descriptor from getClassInfo still names the element ImpresionDetalle.
	 */
	public ImpresionDetalle(String elementName)
	{
		setElementName(elementName);
		init();
	}

	//----  Protected Members     ----
	protected java.math.BigInteger _personNroLinDet;

	/**
	 * Each optional value has a flag that its getter checks and its setter raises. While the flag
	 * is false, the value field holds init's default: an empty string, zero or an empty date-typed
	 * DateTime.
	 */
	protected boolean _isValidDetPersonAFN_01;
	protected java.lang.String _detPersonAFN_01;

	protected boolean _isValidDetPersonAFN_02;
	protected java.lang.String _detPersonAFN_02;

	protected boolean _isValidDetPersonAFN_03;
	protected java.lang.String _detPersonAFN_03;

	protected boolean _isValidDetPersonAFN_04;
	protected java.lang.String _detPersonAFN_04;

	protected boolean _isValidDetPersonAFN_05;
	protected java.lang.String _detPersonAFN_05;

	protected boolean _isValidDetPersonAFN_06;
	protected java.lang.String _detPersonAFN_06;

	/**
	 * Integer values, checked against descriptors 7 to 12 and reset to BigInteger.ZERO when their
	 * flag is toggled.
	 */
	protected boolean _isValidDetPersonNUE_01;
	protected java.math.BigInteger _detPersonNUE_01;

	protected boolean _isValidDetPersonNUE_02;
	protected java.math.BigInteger _detPersonNUE_02;

	protected boolean _isValidDetPersonNUE_03;
	protected java.math.BigInteger _detPersonNUE_03;

	protected boolean _isValidDetPersonNUE_04;
	protected java.math.BigInteger _detPersonNUE_04;

	protected boolean _isValidDetPersonNUE_05;
	protected java.math.BigInteger _detPersonNUE_05;

	protected boolean _isValidDetPersonNUE_06;
	protected java.math.BigInteger _detPersonNUE_06;

	/**
	 * Decimal values, checked against descriptors 13 to 18 and reset to a zero BigDecimal when
	 * their flag is toggled.
	 */
	protected boolean _isValidDetPersonNUD_01;
	protected java.math.BigDecimal _detPersonNUD_01;

	protected boolean _isValidDetPersonNUD_02;
	protected java.math.BigDecimal _detPersonNUD_02;

	protected boolean _isValidDetPersonNUD_03;
	protected java.math.BigDecimal _detPersonNUD_03;

	protected boolean _isValidDetPersonNUD_04;
	protected java.math.BigDecimal _detPersonNUD_04;

	protected boolean _isValidDetPersonNUD_05;
	protected java.math.BigDecimal _detPersonNUD_05;

	protected boolean _isValidDetPersonNUD_06;
	protected java.math.BigDecimal _detPersonNUD_06;

	/**
	 * Date values, checked against descriptors 19 and 20; each field holds its own DateTime object
	 * that the setter writes into instead of replacing it.
	 */
	protected boolean _isValidDetPersonFEC_01;
	protected com.daltenex.ltxmllib12.DateTime _detPersonFEC_01;

	protected boolean _isValidDetPersonFEC_02;
	protected com.daltenex.ltxmllib12.DateTime _detPersonFEC_02;


	protected void init()
	{
		try
		{
			// Assigns zero to a static field of another class on every init, including the one
			// clone runs. Every construction or copy of this type therefore resets that shared
			// value.
			TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
			// The line number has no presence flag, so zero is what its getter returns until a
			// setter call replaces it.
			_personNroLinDet = java.math.BigInteger.ZERO;

			// Strings start as the empty string, so after init none of them is null.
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

			_detPersonNUE_01 = java.math.BigInteger.ZERO;
			_isValidDetPersonNUE_01 = false;

			_detPersonNUE_02 = java.math.BigInteger.ZERO;
			_isValidDetPersonNUE_02 = false;

			_detPersonNUE_03 = java.math.BigInteger.ZERO;
			_isValidDetPersonNUE_03 = false;

			_detPersonNUE_04 = java.math.BigInteger.ZERO;
			_isValidDetPersonNUE_04 = false;

			_detPersonNUE_05 = java.math.BigInteger.ZERO;
			_isValidDetPersonNUE_05 = false;

			_detPersonNUE_06 = java.math.BigInteger.ZERO;
			_isValidDetPersonNUE_06 = false;

			// new BigDecimal(0) has scale 0, the same zero the NUD toggles store.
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

			// Each instance gets its own DateTime objects. The date setters write into these
			// objects in place, so sharing one between instances would tie their dates together.
			_detPersonFEC_01 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidDetPersonFEC_01 = false;

			_detPersonFEC_02 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidDetPersonFEC_02 = false;


			// Fills the static attribute and element tables only if they are still null, so only
			// the first construction pays for the reflection lookups. The setters index
			// _elementInfo directly, so this call must have run before any setter, which both
			// constructors ensure.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException ex) 
		{
			// Any exception raised while resetting fields or building the tables is printed and
			// rethrown as an unchecked InternalError, which is why the constructors declare no
			// checked exceptions.
			ex.printStackTrace();
			throw new java.lang.InternalError();			// This should never happen
		}
		catch (java.lang.Exception ex) 
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();			// This should never happen
		}
	}

	/**
	 * Makes a copy whose mutable values are independent of this object. super.clone copies the
	 * field references, init then overwrites every field with fresh defaults (new DateTime objects
	 * included), and each flagged value is copied back. For every absent value the copy holds
	 * init's default.
	 */
	public Object clone() throws CloneNotSupportedException
	{

		try 
		{
			ImpresionDetalle newObject = (ImpresionDetalle)super.clone();
			// Without this reset the copy would keep this object's DateTime instances for
			// unflagged dates, and a later date setter on either object would change both.
			newObject.init();
			// The line number is always copied because it has no flag; the round trip through its
			// decimal text gives an equal BigInteger, so 12 becomes a new BigInteger 12.
			newObject._personNroLinDet = new java.math.BigInteger(_personNroLinDet.toString());

			// Strings cannot be changed, so copying the reference is enough.
			if (_isValidDetPersonAFN_01) {
				newObject._detPersonAFN_01 = _detPersonAFN_01;
			}
			// The flag is copied even when false, so the copy's getter throws for exactly the
			// values that throw here.
			newObject._isValidDetPersonAFN_01 = _isValidDetPersonAFN_01;

			if (_isValidDetPersonAFN_02) {
				newObject._detPersonAFN_02 = _detPersonAFN_02;
			}
			newObject._isValidDetPersonAFN_02 = _isValidDetPersonAFN_02;

			if (_isValidDetPersonAFN_03) {
				newObject._detPersonAFN_03 = _detPersonAFN_03;
			}
			newObject._isValidDetPersonAFN_03 = _isValidDetPersonAFN_03;

			if (_isValidDetPersonAFN_04) {
				newObject._detPersonAFN_04 = _detPersonAFN_04;
			}
			newObject._isValidDetPersonAFN_04 = _isValidDetPersonAFN_04;

			if (_isValidDetPersonAFN_05) {
				newObject._detPersonAFN_05 = _detPersonAFN_05;
			}
			newObject._isValidDetPersonAFN_05 = _isValidDetPersonAFN_05;

			if (_isValidDetPersonAFN_06) {
				newObject._detPersonAFN_06 = _detPersonAFN_06;
			}
			newObject._isValidDetPersonAFN_06 = _isValidDetPersonAFN_06;

			if (_isValidDetPersonNUE_01) {
				// Copied through its decimal text; the new BigInteger compares equal to the
				// original.
				newObject._detPersonNUE_01 = new java.math.BigInteger(_detPersonNUE_01.toString());
			}
			newObject._isValidDetPersonNUE_01 = _isValidDetPersonNUE_01;

			if (_isValidDetPersonNUE_02) {
				newObject._detPersonNUE_02 = new java.math.BigInteger(_detPersonNUE_02.toString());
			}
			newObject._isValidDetPersonNUE_02 = _isValidDetPersonNUE_02;

			if (_isValidDetPersonNUE_03) {
				newObject._detPersonNUE_03 = new java.math.BigInteger(_detPersonNUE_03.toString());
			}
			newObject._isValidDetPersonNUE_03 = _isValidDetPersonNUE_03;

			if (_isValidDetPersonNUE_04) {
				newObject._detPersonNUE_04 = new java.math.BigInteger(_detPersonNUE_04.toString());
			}
			newObject._isValidDetPersonNUE_04 = _isValidDetPersonNUE_04;

			if (_isValidDetPersonNUE_05) {
				newObject._detPersonNUE_05 = new java.math.BigInteger(_detPersonNUE_05.toString());
			}
			newObject._isValidDetPersonNUE_05 = _isValidDetPersonNUE_05;

			if (_isValidDetPersonNUE_06) {
				newObject._detPersonNUE_06 = new java.math.BigInteger(_detPersonNUE_06.toString());
			}
			newObject._isValidDetPersonNUE_06 = _isValidDetPersonNUE_06;

			if (_isValidDetPersonNUD_01) {
				// Rebuilding from toString keeps the scale. For example 1.50 (scale 2) comes back
				// as 1.50, not 1.5, so equals still holds between original and copy.
				newObject._detPersonNUD_01 = new java.math.BigDecimal(_detPersonNUD_01.toString());
			}
			newObject._isValidDetPersonNUD_01 = _isValidDetPersonNUD_01;

			if (_isValidDetPersonNUD_02) {
				newObject._detPersonNUD_02 = new java.math.BigDecimal(_detPersonNUD_02.toString());
			}
			newObject._isValidDetPersonNUD_02 = _isValidDetPersonNUD_02;

			if (_isValidDetPersonNUD_03) {
				newObject._detPersonNUD_03 = new java.math.BigDecimal(_detPersonNUD_03.toString());
			}
			newObject._isValidDetPersonNUD_03 = _isValidDetPersonNUD_03;

			if (_isValidDetPersonNUD_04) {
				newObject._detPersonNUD_04 = new java.math.BigDecimal(_detPersonNUD_04.toString());
			}
			newObject._isValidDetPersonNUD_04 = _isValidDetPersonNUD_04;

			if (_isValidDetPersonNUD_05) {
				newObject._detPersonNUD_05 = new java.math.BigDecimal(_detPersonNUD_05.toString());
			}
			newObject._isValidDetPersonNUD_05 = _isValidDetPersonNUD_05;

			if (_isValidDetPersonNUD_06) {
				newObject._detPersonNUD_06 = new java.math.BigDecimal(_detPersonNUD_06.toString());
			}
			newObject._isValidDetPersonNUD_06 = _isValidDetPersonNUD_06;

			if (_isValidDetPersonFEC_01) {
				// The date is copied with its own clone because the setter writes into the
				// existing DateTime; sharing it would tie the two objects' dates.
				newObject._detPersonFEC_01 = (com.daltenex.ltxmllib12.DateTime)_detPersonFEC_01.clone();
			}
			newObject._isValidDetPersonFEC_01 = _isValidDetPersonFEC_01;

			if (_isValidDetPersonFEC_02) {
				newObject._detPersonFEC_02 = (com.daltenex.ltxmllib12.DateTime)_detPersonFEC_02.clone();
			}
			newObject._isValidDetPersonFEC_02 = _isValidDetPersonFEC_02;

			return newObject;
		}
		catch (CloneNotSupportedException ex) 
		{
			ex.printStackTrace();
			// A CloneNotSupportedException from super.clone is printed and rethrown as an
			// unchecked InternalError instead of reaching the caller.
			throw new java.lang.InternalError();			// This should never happen
		}
	}

	public String getTargetNamespace()
	{
		// Returns the same namespace string as getNamespace and every descriptor, so all of them
		// must change together.
		return "http://www.sii.cl/SiiDte";
	}

	// Property PersonNroLinDet
	public java.math.BigInteger getPersonNroLinDet() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// No presence check: before any setter call this returns the ZERO stored by init.
		return _personNroLinDet;
	}
	public void setPersonNroLinDet(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 0 is the first entry of getClassElementInfo. The check runs before the
		// assignment, so if it throws, the old line number stays.
		_elementInfo[0].checkRestriction(value);
		_personNroLinDet = value; 
	}

	// Property DetPersonAFN_01
	public java.lang.String getDetPersonAFN_01() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Reading an absent value throws LtInvalidStateException rather than returning the empty
		// default.
		if (!_isValidDetPersonAFN_01)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_01 is not valid. Set DetPersonAFN_01Valid = true");
		return _detPersonAFN_01;
	}
	public void setDetPersonAFN_01(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// The value passes through the library's preserve step, matching the Preserve rule in
		// descriptor 1, before the restriction check sees it.
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Index 1 must stay aligned with the DetPersonAFN_01 entry of the descriptor array. Each
		// later setter uses the next index, up to 20 for DetPersonFEC_02.
		_elementInfo[1].checkRestriction(value);

		// The flag is raised only after the check passes, so a value that makes the check throw
		// leaves both flag and value unchanged.
		_isValidDetPersonAFN_01 = true;
		_detPersonAFN_01 = value; 
	}

	/**
	 * This method is also passed by name to descriptor 1 alongside the getter and setter.
	 */
	public boolean isValidDetPersonAFN_01() 
	{
		return _isValidDetPersonAFN_01;
	}

	/**
	 * Acts only when the flag changes. Both directions first store an empty string through the
	 * setter, which raises the flag, and then assign the requested flag. True therefore leaves an
	 * empty present value, false clears the value and makes the getter throw. A call with the
	 * current flag keeps the value as it is.
	 */
	public void setValidDetPersonAFN_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonAFN_01)
		{
			// Going through the setter rather than the field runs the whitespace step and the
			// restriction check on the empty string.
			setDetPersonAFN_01("");
			_isValidDetPersonAFN_01 = value;
		}
	}

	// Property DetPersonAFN_02
	public java.lang.String getDetPersonAFN_02() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Same presence rule as DetPersonAFN_01; the message names the flag to set.
		if (!_isValidDetPersonAFN_02)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_02 is not valid. Set DetPersonAFN_02Valid = true");
		return _detPersonAFN_02;
	}
	public void setDetPersonAFN_02(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Descriptor 2; whitespace step first, then check, then flag and value.
		_elementInfo[2].checkRestriction(value);

		_isValidDetPersonAFN_02 = true;
		_detPersonAFN_02 = value; 
	}

	public boolean isValidDetPersonAFN_02() 
	{
		return _isValidDetPersonAFN_02;
	}

	public void setValidDetPersonAFN_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Example: flag true with value "abc". setValidDetPersonAFN_02(false) stores "" and then
		// clears the flag, so a later setValidDetPersonAFN_02(true) gives "" rather than "abc".
		if(value != _isValidDetPersonAFN_02)
		{
			setDetPersonAFN_02("");
			_isValidDetPersonAFN_02 = value;
		}
	}

	// Property DetPersonAFN_03
	public java.lang.String getDetPersonAFN_03() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonAFN_03)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_03 is not valid. Set DetPersonAFN_03Valid = true");
		return _detPersonAFN_03;
	}
	public void setDetPersonAFN_03(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Descriptor 3, the third string entry.
		_elementInfo[3].checkRestriction(value);

		_isValidDetPersonAFN_03 = true;
		_detPersonAFN_03 = value; 
	}

	public boolean isValidDetPersonAFN_03() 
	{
		return _isValidDetPersonAFN_03;
	}

	public void setValidDetPersonAFN_03(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Same toggle as DetPersonAFN_01: any change of flag discards the stored text.
		if(value != _isValidDetPersonAFN_03)
		{
			setDetPersonAFN_03("");
			_isValidDetPersonAFN_03 = value;
		}
	}

	// Property DetPersonAFN_04
	public java.lang.String getDetPersonAFN_04() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonAFN_04)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_04 is not valid. Set DetPersonAFN_04Valid = true");
		return _detPersonAFN_04;
	}
	public void setDetPersonAFN_04(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Descriptor 4, the fourth string entry.
		_elementInfo[4].checkRestriction(value);

		_isValidDetPersonAFN_04 = true;
		_detPersonAFN_04 = value; 
	}

	public boolean isValidDetPersonAFN_04() 
	{
		return _isValidDetPersonAFN_04;
	}

	public void setValidDetPersonAFN_04(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonAFN_04)
		{
			setDetPersonAFN_04("");
			_isValidDetPersonAFN_04 = value;
		}
	}

	// Property DetPersonAFN_05
	public java.lang.String getDetPersonAFN_05() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonAFN_05)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_05 is not valid. Set DetPersonAFN_05Valid = true");
		return _detPersonAFN_05;
	}
	public void setDetPersonAFN_05(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Descriptor 5, the fifth string entry.
		_elementInfo[5].checkRestriction(value);

		_isValidDetPersonAFN_05 = true;
		_detPersonAFN_05 = value; 
	}

	public boolean isValidDetPersonAFN_05() 
	{
		return _isValidDetPersonAFN_05;
	}

	public void setValidDetPersonAFN_05(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonAFN_05)
		{
			setDetPersonAFN_05("");
			_isValidDetPersonAFN_05 = value;
		}
	}

	// Property DetPersonAFN_06
	public java.lang.String getDetPersonAFN_06() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonAFN_06)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonAFN_06 is not valid. Set DetPersonAFN_06Valid = true");
		return _detPersonAFN_06;
	}
	public void setDetPersonAFN_06(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

		// Descriptor 6, the last string entry; index 7 starts the integer entries.
		_elementInfo[6].checkRestriction(value);

		_isValidDetPersonAFN_06 = true;
		_detPersonAFN_06 = value; 
	}

	public boolean isValidDetPersonAFN_06() 
	{
		return _isValidDetPersonAFN_06;
	}

	public void setValidDetPersonAFN_06(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonAFN_06)
		{
			setDetPersonAFN_06("");
			_isValidDetPersonAFN_06 = value;
		}
	}

	// Property DetPersonNUE_01
	public java.math.BigInteger getDetPersonNUE_01() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Same presence rule as the string getters; returns the stored BigInteger itself.
		if (!_isValidDetPersonNUE_01)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_01 is not valid. Set DetPersonNUE_01Valid = true");
		return _detPersonNUE_01;
	}
	public void setDetPersonNUE_01(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 7 declares integer conversion with a collapse whitespace rule. No whitespace
		// step runs in this setter because the value arrives as a BigInteger, not text.
		_elementInfo[7].checkRestriction(value);

		_isValidDetPersonNUE_01 = true;
		_detPersonNUE_01 = value; 
	}

	public boolean isValidDetPersonNUE_01() 
	{
		return _isValidDetPersonNUE_01;
	}

	public void setValidDetPersonNUE_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Toggling stores ZERO through the setter before assigning the flag. Turning the flag on
		// yields 0, and turning it off discards the old number.
		if(value != _isValidDetPersonNUE_01)
		{
			setDetPersonNUE_01(java.math.BigInteger.ZERO);
			_isValidDetPersonNUE_01 = value;
		}
	}

	// Property DetPersonNUE_02
	public java.math.BigInteger getDetPersonNUE_02() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUE_02)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_02 is not valid. Set DetPersonNUE_02Valid = true");
		return _detPersonNUE_02;
	}
	public void setDetPersonNUE_02(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 8, the second integer entry.
		_elementInfo[8].checkRestriction(value);

		_isValidDetPersonNUE_02 = true;
		_detPersonNUE_02 = value; 
	}

	public boolean isValidDetPersonNUE_02() 
	{
		return _isValidDetPersonNUE_02;
	}

	public void setValidDetPersonNUE_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Example: on a fresh object setValidDetPersonNUE_02(true) checks and stores 0 and ends
		// with the flag true, so the getter returns 0; a second identical call does nothing.
		if(value != _isValidDetPersonNUE_02)
		{
			setDetPersonNUE_02(java.math.BigInteger.ZERO);
			_isValidDetPersonNUE_02 = value;
		}
	}

	// Property DetPersonNUE_03
	public java.math.BigInteger getDetPersonNUE_03() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUE_03)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_03 is not valid. Set DetPersonNUE_03Valid = true");
		return _detPersonNUE_03;
	}
	public void setDetPersonNUE_03(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 9, the third integer entry.
		_elementInfo[9].checkRestriction(value);

		_isValidDetPersonNUE_03 = true;
		_detPersonNUE_03 = value; 
	}

	public boolean isValidDetPersonNUE_03() 
	{
		return _isValidDetPersonNUE_03;
	}

	public void setValidDetPersonNUE_03(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUE_03)
		{
			setDetPersonNUE_03(java.math.BigInteger.ZERO);
			_isValidDetPersonNUE_03 = value;
		}
	}

	// Property DetPersonNUE_04
	public java.math.BigInteger getDetPersonNUE_04() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUE_04)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_04 is not valid. Set DetPersonNUE_04Valid = true");
		return _detPersonNUE_04;
	}
	public void setDetPersonNUE_04(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 10, the fourth integer entry.
		_elementInfo[10].checkRestriction(value);

		_isValidDetPersonNUE_04 = true;
		_detPersonNUE_04 = value; 
	}

	public boolean isValidDetPersonNUE_04() 
	{
		return _isValidDetPersonNUE_04;
	}

	public void setValidDetPersonNUE_04(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUE_04)
		{
			setDetPersonNUE_04(java.math.BigInteger.ZERO);
			_isValidDetPersonNUE_04 = value;
		}
	}

	// Property DetPersonNUE_05
	public java.math.BigInteger getDetPersonNUE_05() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUE_05)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_05 is not valid. Set DetPersonNUE_05Valid = true");
		return _detPersonNUE_05;
	}
	public void setDetPersonNUE_05(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 11, the fifth integer entry.
		_elementInfo[11].checkRestriction(value);

		_isValidDetPersonNUE_05 = true;
		_detPersonNUE_05 = value; 
	}

	public boolean isValidDetPersonNUE_05() 
	{
		return _isValidDetPersonNUE_05;
	}

	public void setValidDetPersonNUE_05(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUE_05)
		{
			setDetPersonNUE_05(java.math.BigInteger.ZERO);
			_isValidDetPersonNUE_05 = value;
		}
	}

	// Property DetPersonNUE_06
	public java.math.BigInteger getDetPersonNUE_06() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUE_06)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUE_06 is not valid. Set DetPersonNUE_06Valid = true");
		return _detPersonNUE_06;
	}
	public void setDetPersonNUE_06(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 12, the last integer entry; index 13 starts the decimal entries.
		_elementInfo[12].checkRestriction(value);

		_isValidDetPersonNUE_06 = true;
		_detPersonNUE_06 = value; 
	}

	public boolean isValidDetPersonNUE_06() 
	{
		return _isValidDetPersonNUE_06;
	}

	public void setValidDetPersonNUE_06(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUE_06)
		{
			setDetPersonNUE_06(java.math.BigInteger.ZERO);
			_isValidDetPersonNUE_06 = value;
		}
	}

	// Property DetPersonNUD_01
	public java.math.BigDecimal getDetPersonNUD_01() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Same presence rule; returns the stored BigDecimal instance, which cannot be altered
		// through its own methods.
		if (!_isValidDetPersonNUD_01)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_01 is not valid. Set DetPersonNUD_01Valid = true");
		return _detPersonNUD_01;
	}
	public void setDetPersonNUD_01(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 13 is the first decimal entry; the check runs before flag and value change.
		_elementInfo[13].checkRestriction(value);

		_isValidDetPersonNUD_01 = true;
		_detPersonNUD_01 = value; 
	}

	public boolean isValidDetPersonNUD_01() 
	{
		return _isValidDetPersonNUD_01;
	}

	public void setValidDetPersonNUD_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// The zero stored here is new BigDecimal(0) with scale 0, so after a toggle the getter
		// returns 0, not 0.00.
		if(value != _isValidDetPersonNUD_01)
		{
			setDetPersonNUD_01(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_01 = value;
		}
	}

	// Property DetPersonNUD_02
	public java.math.BigDecimal getDetPersonNUD_02() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUD_02)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_02 is not valid. Set DetPersonNUD_02Valid = true");
		return _detPersonNUD_02;
	}
	public void setDetPersonNUD_02(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 14, the second decimal entry.
		_elementInfo[14].checkRestriction(value);

		_isValidDetPersonNUD_02 = true;
		_detPersonNUD_02 = value; 
	}

	public boolean isValidDetPersonNUD_02() 
	{
		return _isValidDetPersonNUD_02;
	}

	public void setValidDetPersonNUD_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUD_02)
		{
			setDetPersonNUD_02(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_02 = value;
		}
	}

	// Property DetPersonNUD_03
	public java.math.BigDecimal getDetPersonNUD_03() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUD_03)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_03 is not valid. Set DetPersonNUD_03Valid = true");
		return _detPersonNUD_03;
	}
	public void setDetPersonNUD_03(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 15, the third decimal entry.
		_elementInfo[15].checkRestriction(value);

		_isValidDetPersonNUD_03 = true;
		_detPersonNUD_03 = value; 
	}

	public boolean isValidDetPersonNUD_03() 
	{
		return _isValidDetPersonNUD_03;
	}

	public void setValidDetPersonNUD_03(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUD_03)
		{
			setDetPersonNUD_03(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_03 = value;
		}
	}

	// Property DetPersonNUD_04
	public java.math.BigDecimal getDetPersonNUD_04() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUD_04)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_04 is not valid. Set DetPersonNUD_04Valid = true");
		return _detPersonNUD_04;
	}
	public void setDetPersonNUD_04(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 16, the fourth decimal entry.
		_elementInfo[16].checkRestriction(value);

		_isValidDetPersonNUD_04 = true;
		_detPersonNUD_04 = value; 
	}

	public boolean isValidDetPersonNUD_04() 
	{
		return _isValidDetPersonNUD_04;
	}

	public void setValidDetPersonNUD_04(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUD_04)
		{
			setDetPersonNUD_04(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_04 = value;
		}
	}

	// Property DetPersonNUD_05
	public java.math.BigDecimal getDetPersonNUD_05() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUD_05)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_05 is not valid. Set DetPersonNUD_05Valid = true");
		return _detPersonNUD_05;
	}
	public void setDetPersonNUD_05(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 17, the fifth decimal entry.
		_elementInfo[17].checkRestriction(value);

		_isValidDetPersonNUD_05 = true;
		_detPersonNUD_05 = value; 
	}

	public boolean isValidDetPersonNUD_05() 
	{
		return _isValidDetPersonNUD_05;
	}

	public void setValidDetPersonNUD_05(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUD_05)
		{
			setDetPersonNUD_05(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_05 = value;
		}
	}

	// Property DetPersonNUD_06
	public java.math.BigDecimal getDetPersonNUD_06() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonNUD_06)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonNUD_06 is not valid. Set DetPersonNUD_06Valid = true");
		return _detPersonNUD_06;
	}
	public void setDetPersonNUD_06(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 18, the last decimal entry; indexes 19 and 20 are the dates.
		_elementInfo[18].checkRestriction(value);

		_isValidDetPersonNUD_06 = true;
		_detPersonNUD_06 = value; 
	}

	public boolean isValidDetPersonNUD_06() 
	{
		return _isValidDetPersonNUD_06;
	}

	public void setValidDetPersonNUD_06(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonNUD_06)
		{
			setDetPersonNUD_06(new java.math.BigDecimal(0));
			_isValidDetPersonNUD_06 = value;
		}
	}

	// Property DetPersonFEC_01
	public com.daltenex.ltxmllib12.DateTime getDetPersonFEC_01() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonFEC_01)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonFEC_01 is not valid. Set DetPersonFEC_01Valid = true");
		// Returns the internal DateTime, not a copy, so a caller holding it sees later writes made
		// by the setter.
		return _detPersonFEC_01;
	}
	public void setDetPersonFEC_01(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 19 carries lower and upper date bounds; the check runs on the incoming value
		// before any state changes.
		_elementInfo[19].checkRestriction(value);

		_isValidDetPersonFEC_01 = true;
		// Writes into the field's existing DateTime, keeping that object's own type (date, from
		// init), instead of replacing the field with the argument.
		_detPersonFEC_01.setDateTime(value, _detPersonFEC_01.getType()); 
	}

	public boolean isValidDetPersonFEC_01() 
	{
		return _isValidDetPersonFEC_01;
	}

	/**
	 * Both directions reset the date to a fresh date-typed DateTime directly, without the 2000-2050
	 * range check, and then assign the flag.
	 */
	public void setValidDetPersonFEC_01(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonFEC_01)
		{
			// Unlike the setter, this replaces the object, so a DateTime returned earlier by the
			// getter no longer reflects this field.
			_detPersonFEC_01 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidDetPersonFEC_01 = value;
		}
	}

	// Property DetPersonFEC_02
	public com.daltenex.ltxmllib12.DateTime getDetPersonFEC_02() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidDetPersonFEC_02)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DetPersonFEC_02 is not valid. Set DetPersonFEC_02Valid = true");
		// Returns the internal DateTime, as for DetPersonFEC_01.
		return _detPersonFEC_02;
	}
	public void setDetPersonFEC_02(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Descriptor 20, the last entry of the table, with the same date bounds as descriptor 19.
		_elementInfo[20].checkRestriction(value);

		_isValidDetPersonFEC_02 = true;
		// Writes into the existing date object with its own type, as for DetPersonFEC_01.
		_detPersonFEC_02.setDateTime(value, _detPersonFEC_02.getType()); 
	}

	public boolean isValidDetPersonFEC_02() 
	{
		return _isValidDetPersonFEC_02;
	}

	/**
	 * Same toggle as FEC_01: a change of flag resets the date directly, without the range check.
	 */
	public void setValidDetPersonFEC_02(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(value != _isValidDetPersonFEC_02)
		{
			_detPersonFEC_02 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidDetPersonFEC_02 = value;
		}
	}

	public String getNamespace()
	{
		// Same string as getTargetNamespace and the descriptors.
		return "http://www.sii.cl/SiiDte";
	}

	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return this;
	}

	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException 
	{
	}

	/**
	 * Static, so one descriptor set is shared by every instance and is built on the first call to
	 * the matching getter while it is still null.
	 */
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	/**
	 * Setters index this array by position; the entry order in getClassElementInfo fixes those
	 * positions.
	 */
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception 
	{
		if (_parentElementInfo == null)
		{
			// Describes the element as a sequence named ImpresionDetalle in the SiiDte namespace.
			// This name does not change with the name passed to the one-argument constructor.
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "ImpresionDetalle", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			// Entries are positional: index 0 is PersonNroLinDet, 1 to 6 the strings, 7 to 12 the
			// integers, 13 to 18 the decimals, and 19 and 20 the dates, matching the hard-coded
			// setter indexes. Each entry finds its getter, setter and, for optional values,
			// isValid method by name string, so a method rename must be mirrored here.
			// PersonNroLinDet uses a different descriptor class and passes no isValid method, in
			// line with its missing flag.
			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] 
			{
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("PersonNroLinDet", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getPersonNroLinDet"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setPersonNroLinDet", "java.math.BigInteger"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonAFN_01", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonAFN_01"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonAFN_01", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_01"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonAFN_02", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonAFN_02"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonAFN_02", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_02"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonAFN_03", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonAFN_03"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonAFN_03", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_03"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonAFN_04", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonAFN_04"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonAFN_04", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_04"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonAFN_05", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonAFN_05"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonAFN_05", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_05"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonAFN_06", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonAFN_06"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonAFN_06", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonAFN_06"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUE_01", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUE_01"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUE_01", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_01"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUE_02", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUE_02"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUE_02", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_02"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUE_03", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUE_03"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUE_03", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_03"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUE_04", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUE_04"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUE_04", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_04"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUE_05", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUE_05"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUE_05", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_05"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUE_06", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUE_06"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUE_06", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUE_06"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUD_01", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUD_01"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUD_01", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_01"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUD_02", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUD_02"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUD_02", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_02"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUD_03", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUD_03"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUD_03", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_03"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUD_04", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUD_04"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUD_04", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_04"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUD_05", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUD_05"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUD_05", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_05"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonNUD_06", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonNUD_06"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonNUD_06", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonNUD_06"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonFEC_01", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonFEC_01"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonFEC_01", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonFEC_01"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DetPersonFEC_02", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "getDetPersonFEC_02"), findSetterMethod("TelraNia.SiiDte.ImpresionDetalle", "setDetPersonFEC_02", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("TelraNia.SiiDte.ImpresionDetalle", "isValidDetPersonFEC_02"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"))
			};
		}
		// Built once; later calls return the same shared array.
		return _elementInfo;
	}
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception 
	{
		if (_attributeInfo == null)
		{
			// No attributes: the array is empty but not null, so after the first call the null
			// test skips rebuilding it.
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] 
			{
			};
		}
		return _attributeInfo;
	}
}
