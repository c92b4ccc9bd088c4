/*
 * Holds the optional child values of one XML element: twenty strings, three BigIntegers, three
 * BigDecimals and three date-typed DateTime values, each paired with a flag saying whether it is
 * present. Both constructors and clone run init, which resets every value and flag and makes sure
 * the static per-class metadata has been built. Each setter finds its own metadata entry by
 * position in the static element array and checks the value against it before storing anything.
 * Getters refuse to return a value whose flag is false, and the setValid methods switch a value on
 * or off, resetting it to a default when they do. The metadata also records each child's name,
 * namespace and accessors, the accessors looked up by class and method name.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;

public class ImpresionA extends XmlGeneratedClass
{
  //Property Declarations:
  protected boolean _isValidPersonalizado_01;
  /**
   * Each value field pairs with the _isValid flag declared just before it. The value means
   * something to callers only while that flag is true, because the getter throws otherwise. String
   * values start as empty text, never null.
   */
  protected String _personalizado_01;
  /**
   * Personalizado_02 through _20 follow the same String pattern. Property n is checked against
   * _elementInfo[n-1], so _02 uses index 1 and _20 uses index 19.
   */
  protected boolean _isValidPersonalizado_02;
  protected String _personalizado_02;
  protected boolean _isValidPersonalizado_03;
  protected String _personalizado_03;
  protected boolean _isValidPersonalizado_04;
  protected String _personalizado_04;
  protected boolean _isValidPersonalizado_05;
  protected String _personalizado_05;
  protected boolean _isValidPersonalizado_06;
  protected String _personalizado_06;
  protected boolean _isValidPersonalizado_07;
  protected String _personalizado_07;
  protected boolean _isValidPersonalizado_08;
  protected String _personalizado_08;
  protected boolean _isValidPersonalizado_09;
  protected String _personalizado_09;
  protected boolean _isValidPersonalizado_10;
  protected String _personalizado_10;
  protected boolean _isValidPersonalizado_11;
  protected String _personalizado_11;
  protected boolean _isValidPersonalizado_12;
  protected String _personalizado_12;
  protected boolean _isValidPersonalizado_13;
  protected String _personalizado_13;
  protected boolean _isValidPersonalizado_14;
  protected String _personalizado_14;
  protected boolean _isValidPersonalizado_15;
  protected String _personalizado_15;
  protected boolean _isValidPersonalizado_16;
  protected String _personalizado_16;
  protected boolean _isValidPersonalizado_17;
  protected String _personalizado_17;
  protected boolean _isValidPersonalizado_18;
  protected String _personalizado_18;
  protected boolean _isValidPersonalizado_19;
  protected String _personalizado_19;
  protected boolean _isValidPersonalizado_20;
  protected String _personalizado_20;
  protected boolean _isValidPersonalizado_21;
  /**
   * Properties 21 to 23 hold BigInteger values and start at BigInteger.ZERO. Their setters skip
   * the whitespace step that the String setters apply.
   */
  protected java.math.BigInteger _personalizado_21;
  protected boolean _isValidPersonalizado_22;
  protected java.math.BigInteger _personalizado_22;
  protected boolean _isValidPersonalizado_23;
  protected java.math.BigInteger _personalizado_23;
  protected boolean _isValidPersonalizado_24;
  /**
   * Properties 24 to 26 hold BigDecimal values, starting from new BigDecimal(0), which has scale
   * 0.
   */
  protected java.math.BigDecimal _personalizado_24;
  protected boolean _isValidPersonalizado_25;
  protected java.math.BigDecimal _personalizado_25;
  protected boolean _isValidPersonalizado_26;
  protected java.math.BigDecimal _personalizado_26;
  protected boolean _isValidPersonalizado_27;
  /**
   * Properties 27 to 29 hold date-typed DateTime objects. Unlike the other fields, their setters
   * write into this object instead of replacing the reference, so the field keeps its date type.
   */
  protected com.daltenex.ltxmllib12.DateTime _personalizado_27;
  protected boolean _isValidPersonalizado_28;
  protected com.daltenex.ltxmllib12.DateTime _personalizado_28;
  protected boolean _isValidPersonalizado_29;
  protected com.daltenex.ltxmllib12.DateTime _personalizado_29;

  /**
   * Builds an instance for the element name Impresion, the same name the static parent metadata
   * uses. init runs after setElementName so defaults and metadata are ready before any setter can
   * run.
   */
  public ImpresionA()
  {
    setElementName("Impresion");
    init();
  }

  /**
   * Builds an instance bound to a name the caller chooses, for content that appears under a
   * different tag. The name is stored before init resets the values, exactly as in the default
   * constructor.
   */
  public ImpresionA(String elementName)
  {
    setElementName(elementName);
    init();
  }

  /**
   * Resets every value to its default and every flag to false, then makes sure the static
   * attribute and element metadata exist. Both constructors and clone call it, so a copy starts
   * from the same blank state as a new object. Any failure is printed and turned into
   * InternalError, an unchecked error, so the constructors declare no checked exceptions from
   * here.
   */
  protected void init()
  {
    try
    {
      
    // Sets a static field of Registration each time init runs, which includes every clone. The
    // field is shared by everything that reads it, not kept per instance.
    Registration.iRegistrationIndicator = 0;
    
    // Flags are cleared together with the values, so after init every getter throws
    // LtInvalidStateException until a setter or a setValid call marks its property present.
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
    // BigInteger.ZERO is a shared constant. BigInteger is immutable, so sharing it between
    // instances cannot carry a change from one to another.
    _personalizado_21 = java.math.BigInteger.ZERO;
    _isValidPersonalizado_21 = false;
    _personalizado_22 = java.math.BigInteger.ZERO;
    _isValidPersonalizado_22 = false;
    _personalizado_23 = java.math.BigInteger.ZERO;
    _isValidPersonalizado_23 = false;
    // Each decimal default is a new zero with scale 0. It is the same value the setValid methods
    // for 24 to 26 restore.
    _personalizado_24 = new java.math.BigDecimal(0);
    _isValidPersonalizado_24 = false;
    _personalizado_25 = new java.math.BigDecimal(0);
    _isValidPersonalizado_25 = false;
    _personalizado_26 = new java.math.BigDecimal(0);
    _isValidPersonalizado_26 = false;
    // Each date field gets its own DateTime created with DateTimeType.date. The in-place
    // setDateTime calls in the setters therefore only touch this instance's object, and getType
    // later reports the date type.
    _personalizado_27 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
    _isValidPersonalizado_27 = false;
    _personalizado_28 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
    _isValidPersonalizado_28 = false;
    _personalizado_29 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
    _isValidPersonalizado_29 = false;

    // Attribute metadata is built first. The returned array is ignored here; the call only makes
    // sure the static field is filled.
    getClassAttributeInfo();
    // Fills the static _elementInfo array that every setter indexes into. If this call were
    // skipped on the first construction, the first setter call would dereference a null array.
    // Later instances reuse the cached array.
    getClassElementInfo();
    }

    catch(com.daltenex.ltxmllib12.exceptions.LtException  ex)
    {
      
      // An LtException is printed, then replaced by an InternalError created with no message or
      // cause. The printed stack trace is therefore where the original reason appears.
      ex.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch(java.lang.Exception ex)
    {
      // Any other exception takes the same path. This includes anything thrown by the method
      // lookups inside getClassElementInfo, which declares Exception.
      ex.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  /**
   * Produces a separate copy. init resets the shallow copy from super.clone, then each present
   * value is copied across, with numbers rebuilt and dates cloned so the copy holds no value
   * object of this instance except immutable strings. Absent values keep the defaults init
   * assigned. CloneNotSupportedException and LtException are printed and converted to
   * InternalError.
   */
  public java.lang.Object clone() throws java.lang.CloneNotSupportedException
  {
    try
    {
      // keeps the LtException handler below reachable
      if (false)
        throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
      // super.clone copies fields shallowly. At this point the copy's DateTime fields point at the
      // same objects as this instance's.
      ImpresionA newObject = (ImpresionA) super.clone();
      
      // init gives every field of the copy a fresh default, breaking the sharing left by the
      // shallow copy. Without it, an absent date in the copy would still be this instance's
      // DateTime, and an in-place setDateTime on either object would change both.
      newObject.init();
      // Values are copied only when present. An absent value in the copy stays at init's default
      // instead of carrying over whatever this instance holds in that field.
      if (this._isValidPersonalizado_01)
        newObject._personalizado_01 = _personalizado_01;
      // The flag is copied whether or not the value was, so the copy reports the same presence
      // state as the source for every property.
      newObject._isValidPersonalizado_01 = _isValidPersonalizado_01;
      if (this._isValidPersonalizado_02)
        newObject._personalizado_02 = _personalizado_02;
      newObject._isValidPersonalizado_02 = _isValidPersonalizado_02;
      if (this._isValidPersonalizado_03)
        newObject._personalizado_03 = _personalizado_03;
      newObject._isValidPersonalizado_03 = _isValidPersonalizado_03;
      if (this._isValidPersonalizado_04)
        newObject._personalizado_04 = _personalizado_04;
      newObject._isValidPersonalizado_04 = _isValidPersonalizado_04;
      if (this._isValidPersonalizado_05)
        newObject._personalizado_05 = _personalizado_05;
      newObject._isValidPersonalizado_05 = _isValidPersonalizado_05;
      if (this._isValidPersonalizado_06)
        newObject._personalizado_06 = _personalizado_06;
      newObject._isValidPersonalizado_06 = _isValidPersonalizado_06;
      if (this._isValidPersonalizado_07)
        newObject._personalizado_07 = _personalizado_07;
      newObject._isValidPersonalizado_07 = _isValidPersonalizado_07;
      if (this._isValidPersonalizado_08)
        newObject._personalizado_08 = _personalizado_08;
      newObject._isValidPersonalizado_08 = _isValidPersonalizado_08;
      if (this._isValidPersonalizado_09)
        newObject._personalizado_09 = _personalizado_09;
      newObject._isValidPersonalizado_09 = _isValidPersonalizado_09;
      if (this._isValidPersonalizado_10)
        newObject._personalizado_10 = _personalizado_10;
      newObject._isValidPersonalizado_10 = _isValidPersonalizado_10;
      if (this._isValidPersonalizado_11)
        newObject._personalizado_11 = _personalizado_11;
      newObject._isValidPersonalizado_11 = _isValidPersonalizado_11;
      if (this._isValidPersonalizado_12)
        newObject._personalizado_12 = _personalizado_12;
      newObject._isValidPersonalizado_12 = _isValidPersonalizado_12;
      if (this._isValidPersonalizado_13)
        newObject._personalizado_13 = _personalizado_13;
      newObject._isValidPersonalizado_13 = _isValidPersonalizado_13;
      if (this._isValidPersonalizado_14)
        newObject._personalizado_14 = _personalizado_14;
      newObject._isValidPersonalizado_14 = _isValidPersonalizado_14;
      if (this._isValidPersonalizado_15)
        newObject._personalizado_15 = _personalizado_15;
      newObject._isValidPersonalizado_15 = _isValidPersonalizado_15;
      if (this._isValidPersonalizado_16)
        newObject._personalizado_16 = _personalizado_16;
      newObject._isValidPersonalizado_16 = _isValidPersonalizado_16;
      if (this._isValidPersonalizado_17)
        newObject._personalizado_17 = _personalizado_17;
      newObject._isValidPersonalizado_17 = _isValidPersonalizado_17;
      if (this._isValidPersonalizado_18)
        newObject._personalizado_18 = _personalizado_18;
      newObject._isValidPersonalizado_18 = _isValidPersonalizado_18;
      if (this._isValidPersonalizado_19)
        newObject._personalizado_19 = _personalizado_19;
      newObject._isValidPersonalizado_19 = _isValidPersonalizado_19;
      if (this._isValidPersonalizado_20)
        newObject._personalizado_20 = _personalizado_20;
      newObject._isValidPersonalizado_20 = _isValidPersonalizado_20;
      // The number is rebuilt from its decimal text, giving an equal but separate object. For
      // example 42 gives "42", which parses back to a new BigInteger of 42.
      if (this._isValidPersonalizado_21)
        newObject._personalizado_21 = new java.math.BigInteger(_personalizado_21.toString());
      newObject._isValidPersonalizado_21 = _isValidPersonalizado_21;
      if (this._isValidPersonalizado_22)
        newObject._personalizado_22 = new java.math.BigInteger(_personalizado_22.toString());
      newObject._isValidPersonalizado_22 = _isValidPersonalizado_22;
      if (this._isValidPersonalizado_23)
        newObject._personalizado_23 = new java.math.BigInteger(_personalizado_23.toString());
      newObject._isValidPersonalizado_23 = _isValidPersonalizado_23;
      // Rebuilding from toString keeps the scale as well as the value. For example 1.50 gives
      // "1.50", which parses back to a BigDecimal with scale 2, so the copy prints the same
      // digits.
      if (this._isValidPersonalizado_24)
        newObject._personalizado_24 = new java.math.BigDecimal(_personalizado_24.toString());
      newObject._isValidPersonalizado_24 = _isValidPersonalizado_24;
      if (this._isValidPersonalizado_25)
        newObject._personalizado_25 = new java.math.BigDecimal(_personalizado_25.toString());
      newObject._isValidPersonalizado_25 = _isValidPersonalizado_25;
      if (this._isValidPersonalizado_26)
        newObject._personalizado_26 = new java.math.BigDecimal(_personalizado_26.toString());
      newObject._isValidPersonalizado_26 = _isValidPersonalizado_26;
      // The date is cloned rather than shared. The date setters change the stored DateTime in
      // place, so a shared object would let a set on one instance alter the other.
      if (this._isValidPersonalizado_27)
        newObject._personalizado_27 = (com.daltenex.ltxmllib12.DateTime) _personalizado_27.clone();
      newObject._isValidPersonalizado_27 = _isValidPersonalizado_27;
      if (this._isValidPersonalizado_28)
        newObject._personalizado_28 = (com.daltenex.ltxmllib12.DateTime) _personalizado_28.clone();
      newObject._isValidPersonalizado_28 = _isValidPersonalizado_28;
      if (this._isValidPersonalizado_29)
        newObject._personalizado_29 = (com.daltenex.ltxmllib12.DateTime) _personalizado_29.clone();
      newObject._isValidPersonalizado_29 = _isValidPersonalizado_29;

      // Returned as Object, as the clone signature requires. Callers cast it back to ImpresionA.
      return newObject;
    }
    catch(java.lang.CloneNotSupportedException  e)
    {
      // A CloneNotSupportedException from super.clone is printed and converted to InternalError.
      // Callers therefore never receive the checked exception that the signature declares.
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException  ex)
    {
      // Handled the same way as a clone failure: printed, then turned into InternalError.
      ex.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  /**
   * Returns the same namespace text as getNamespace and as the parent and element metadata. A
   * change here must be matched in all of them or they will disagree.
   */
  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  /**
   * Returns Personalizado_01, or throws LtInvalidStateException while its flag is false. This
   * keeps an absent value apart from an empty one: after setPersonalizado_01("") the getter
   * returns "", but after setValidPersonalizado_01(false) it throws.
   */
  public String getPersonalizado_01()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // The comparison uses only the flag; the stored text is never inspected, so an empty string
    // counts as a real value.
    if (_isValidPersonalizado_01 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_01 is not valid. Set Personalizado_01Valid = true");
    return _personalizado_01;
  }

  /**
   * Stores Personalizado_01 in three ordered steps: apply the preserve whitespace rule, check the
   * result against _elementInfo[0], then set the flag and value. Because the check comes first, a
   * rejected value throws before either field changes, and the previous value and flag survive the
   * failed call.
   */
  public void setPersonalizado_01(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Applies the preserve rule, matching WhitespaceRule.Preserve in this property's metadata
    // entry. The numeric and date setters have no such step, and their entries use Collapse.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Index 0 is this property's slot in the static element array. The array order must match
    // these indexes: inserting an entry earlier in getClassElementInfo would make every later
    // setter check against the wrong rules.
    _elementInfo[0].checkRestriction(value);
    // The flag is set only after the check has passed, and together with the value, so a
    // successful set always leaves the property present.
    _isValidPersonalizado_01 = true;
    _personalizado_01 = value;
  }

  /**
   * Plain flag read that never throws. Callers can test presence here before calling the throwing
   * getter.
   */
  public boolean isValidPersonalizado_01()
  {
    return _isValidPersonalizado_01;
  }

  /**
   * Switches Personalizado_01 on or off. Nothing happens when the requested state equals the
   * current one, so enabling an already present value keeps its text. On a change, the value is
   * reset to empty text through the normal setter, and then the flag is overwritten with the
   * requested state.
   */
  public void setValidPersonalizado_01(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // This comparison makes repeated calls with the same state harmless. The reset below happens
    // only on an actual change of state.
    if (value != _isValidPersonalizado_01)
    {
      // The reset goes through setPersonalizado_01, which sets the flag to true as a side effect.
      // If the restriction check rejected empty text, the exception would leave both fields as
      // they were.
      this.setPersonalizado_01("");
      // Overwriting the flag after the reset is what makes disabling work. Trace: present with
      // "abc", setValidPersonalizado_01(false) resets to "" with the flag true, then sets the flag
      // false, so the getter throws. From absent, setValidPersonalizado_01(true) leaves "" with
      // the flag true.
      _isValidPersonalizado_01 = value;
    }
  }

  /**
   * Same presence rule as Personalizado_01: the flag decides, and an empty string set by a caller
   * is returned normally.
   */
  public String getPersonalizado_02()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_02 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_02 is not valid. Set Personalizado_02Valid = true");
    return _personalizado_02;
  }

  public void setPersonalizado_02(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_02 is checked against _elementInfo[1], the second entry built in
    // getClassElementInfo.
    _elementInfo[1].checkRestriction(value);
    _isValidPersonalizado_02 = true;
    _personalizado_02 = value;
  }

  public boolean isValidPersonalizado_02()
  {
    return _isValidPersonalizado_02;
  }

  public void setValidPersonalizado_02(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_02)
    {
      // The same reset-then-overwrite sequence as property 01. Toggling from false to true leaves
      // Personalizado_02 present with empty text.
      this.setPersonalizado_02("");
      _isValidPersonalizado_02 = value;
    }
  }

  public String getPersonalizado_03()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_03 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_03 is not valid. Set Personalizado_03Valid = true");
    return _personalizado_03;
  }

  public void setPersonalizado_03(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_03 uses slot 2. Preserve runs first, so the check sees the text exactly as it
    // will be stored.
    _elementInfo[2].checkRestriction(value);
    _isValidPersonalizado_03 = true;
    _personalizado_03 = value;
  }

  public boolean isValidPersonalizado_03()
  {
    return _isValidPersonalizado_03;
  }

  public void setValidPersonalizado_03(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_03)
    {
      this.setPersonalizado_03("");
      _isValidPersonalizado_03 = value;
    }
  }

  public String getPersonalizado_04()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_04 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_04 is not valid. Set Personalizado_04Valid = true");
    return _personalizado_04;
  }

  public void setPersonalizado_04(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_04 uses slot 3. A failed check here leaves the earlier value and flag in
    // place.
    _elementInfo[3].checkRestriction(value);
    _isValidPersonalizado_04 = true;
    _personalizado_04 = value;
  }

  public boolean isValidPersonalizado_04()
  {
    return _isValidPersonalizado_04;
  }

  public void setValidPersonalizado_04(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_04)
    {
      this.setPersonalizado_04("");
      _isValidPersonalizado_04 = value;
    }
  }

  public String getPersonalizado_05()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_05 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_05 is not valid. Set Personalizado_05Valid = true");
    return _personalizado_05;
  }

  public void setPersonalizado_05(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_05 uses slot 4 of the static array.
    _elementInfo[4].checkRestriction(value);
    _isValidPersonalizado_05 = true;
    _personalizado_05 = value;
  }

  public boolean isValidPersonalizado_05()
  {
    return _isValidPersonalizado_05;
  }

  public void setValidPersonalizado_05(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_05)
    {
      // For property 05, disabling leaves the stored text as "" and not the last value set, so
      // re-enabling later does not bring the old text back.
      this.setPersonalizado_05("");
      _isValidPersonalizado_05 = value;
    }
  }

  public String getPersonalizado_06()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_06 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_06 is not valid. Set Personalizado_06Valid = true");
    return _personalizado_06;
  }

  public void setPersonalizado_06(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_06 uses slot 5.
    _elementInfo[5].checkRestriction(value);
    _isValidPersonalizado_06 = true;
    _personalizado_06 = value;
  }

  public boolean isValidPersonalizado_06()
  {
    return _isValidPersonalizado_06;
  }

  public void setValidPersonalizado_06(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_06)
    {
      this.setPersonalizado_06("");
      _isValidPersonalizado_06 = value;
    }
  }

  public String getPersonalizado_07()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_07 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_07 is not valid. Set Personalizado_07Valid = true");
    return _personalizado_07;
  }

  public void setPersonalizado_07(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_07 uses slot 6. The index is one less than the property number, as for every
    // property.
    _elementInfo[6].checkRestriction(value);
    _isValidPersonalizado_07 = true;
    _personalizado_07 = value;
  }

  public boolean isValidPersonalizado_07()
  {
    return _isValidPersonalizado_07;
  }

  public void setValidPersonalizado_07(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_07)
    {
      this.setPersonalizado_07("");
      _isValidPersonalizado_07 = value;
    }
  }

  public String getPersonalizado_08()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_08 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_08 is not valid. Set Personalizado_08Valid = true");
    return _personalizado_08;
  }

  public void setPersonalizado_08(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_08 uses slot 7.
    _elementInfo[7].checkRestriction(value);
    _isValidPersonalizado_08 = true;
    _personalizado_08 = value;
  }

  public boolean isValidPersonalizado_08()
  {
    return _isValidPersonalizado_08;
  }

  public void setValidPersonalizado_08(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_08)
    {
      this.setPersonalizado_08("");
      _isValidPersonalizado_08 = value;
    }
  }

  public String getPersonalizado_09()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_09 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_09 is not valid. Set Personalizado_09Valid = true");
    return _personalizado_09;
  }

  public void setPersonalizado_09(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_09 uses slot 8.
    _elementInfo[8].checkRestriction(value);
    _isValidPersonalizado_09 = true;
    _personalizado_09 = value;
  }

  public boolean isValidPersonalizado_09()
  {
    return _isValidPersonalizado_09;
  }

  public void setValidPersonalizado_09(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_09)
    {
      this.setPersonalizado_09("");
      _isValidPersonalizado_09 = value;
    }
  }

  public String getPersonalizado_10()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_10 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_10 is not valid. Set Personalizado_10Valid = true");
    return _personalizado_10;
  }

  public void setPersonalizado_10(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_10 uses slot 9. The two-digit suffix does not change the rule: 10 minus 1
    // gives 9.
    _elementInfo[9].checkRestriction(value);
    _isValidPersonalizado_10 = true;
    _personalizado_10 = value;
  }

  public boolean isValidPersonalizado_10()
  {
    return _isValidPersonalizado_10;
  }

  public void setValidPersonalizado_10(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_10)
    {
      this.setPersonalizado_10("");
      _isValidPersonalizado_10 = value;
    }
  }

  public String getPersonalizado_11()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_11 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_11 is not valid. Set Personalizado_11Valid = true");
    return _personalizado_11;
  }

  public void setPersonalizado_11(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_11 uses slot 10.
    _elementInfo[10].checkRestriction(value);
    _isValidPersonalizado_11 = true;
    _personalizado_11 = value;
  }

  public boolean isValidPersonalizado_11()
  {
    return _isValidPersonalizado_11;
  }

  public void setValidPersonalizado_11(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_11)
    {
      this.setPersonalizado_11("");
      _isValidPersonalizado_11 = value;
    }
  }

  public String getPersonalizado_12()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_12 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_12 is not valid. Set Personalizado_12Valid = true");
    return _personalizado_12;
  }

  public void setPersonalizado_12(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_12 uses slot 11.
    _elementInfo[11].checkRestriction(value);
    _isValidPersonalizado_12 = true;
    _personalizado_12 = value;
  }

  public boolean isValidPersonalizado_12()
  {
    return _isValidPersonalizado_12;
  }

  public void setValidPersonalizado_12(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_12)
    {
      this.setPersonalizado_12("");
      _isValidPersonalizado_12 = value;
    }
  }

  public String getPersonalizado_13()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_13 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_13 is not valid. Set Personalizado_13Valid = true");
    return _personalizado_13;
  }

  public void setPersonalizado_13(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_13 uses slot 12.
    _elementInfo[12].checkRestriction(value);
    _isValidPersonalizado_13 = true;
    _personalizado_13 = value;
  }

  public boolean isValidPersonalizado_13()
  {
    return _isValidPersonalizado_13;
  }

  public void setValidPersonalizado_13(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_13)
    {
      this.setPersonalizado_13("");
      _isValidPersonalizado_13 = value;
    }
  }

  public String getPersonalizado_14()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_14 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_14 is not valid. Set Personalizado_14Valid = true");
    return _personalizado_14;
  }

  public void setPersonalizado_14(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_14 uses slot 13.
    _elementInfo[13].checkRestriction(value);
    _isValidPersonalizado_14 = true;
    _personalizado_14 = value;
  }

  public boolean isValidPersonalizado_14()
  {
    return _isValidPersonalizado_14;
  }

  public void setValidPersonalizado_14(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_14)
    {
      this.setPersonalizado_14("");
      _isValidPersonalizado_14 = value;
    }
  }

  public String getPersonalizado_15()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_15 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_15 is not valid. Set Personalizado_15Valid = true");
    return _personalizado_15;
  }

  public void setPersonalizado_15(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_15 uses slot 14.
    _elementInfo[14].checkRestriction(value);
    _isValidPersonalizado_15 = true;
    _personalizado_15 = value;
  }

  public boolean isValidPersonalizado_15()
  {
    return _isValidPersonalizado_15;
  }

  public void setValidPersonalizado_15(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_15)
    {
      this.setPersonalizado_15("");
      _isValidPersonalizado_15 = value;
    }
  }

  public String getPersonalizado_16()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_16 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_16 is not valid. Set Personalizado_16Valid = true");
    return _personalizado_16;
  }

  public void setPersonalizado_16(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_16 uses slot 15.
    _elementInfo[15].checkRestriction(value);
    _isValidPersonalizado_16 = true;
    _personalizado_16 = value;
  }

  public boolean isValidPersonalizado_16()
  {
    return _isValidPersonalizado_16;
  }

  public void setValidPersonalizado_16(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_16)
    {
      this.setPersonalizado_16("");
      _isValidPersonalizado_16 = value;
    }
  }

  public String getPersonalizado_17()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_17 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_17 is not valid. Set Personalizado_17Valid = true");
    return _personalizado_17;
  }

  public void setPersonalizado_17(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_17 uses slot 16.
    _elementInfo[16].checkRestriction(value);
    _isValidPersonalizado_17 = true;
    _personalizado_17 = value;
  }

  public boolean isValidPersonalizado_17()
  {
    return _isValidPersonalizado_17;
  }

  public void setValidPersonalizado_17(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_17)
    {
      this.setPersonalizado_17("");
      _isValidPersonalizado_17 = value;
    }
  }

  public String getPersonalizado_18()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_18 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_18 is not valid. Set Personalizado_18Valid = true");
    return _personalizado_18;
  }

  public void setPersonalizado_18(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_18 uses slot 17.
    _elementInfo[17].checkRestriction(value);
    _isValidPersonalizado_18 = true;
    _personalizado_18 = value;
  }

  public boolean isValidPersonalizado_18()
  {
    return _isValidPersonalizado_18;
  }

  public void setValidPersonalizado_18(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_18)
    {
      this.setPersonalizado_18("");
      _isValidPersonalizado_18 = value;
    }
  }

  public String getPersonalizado_19()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_19 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_19 is not valid. Set Personalizado_19Valid = true");
    return _personalizado_19;
  }

  public void setPersonalizado_19(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_19 uses slot 18.
    _elementInfo[18].checkRestriction(value);
    _isValidPersonalizado_19 = true;
    _personalizado_19 = value;
  }

  public boolean isValidPersonalizado_19()
  {
    return _isValidPersonalizado_19;
  }

  public void setValidPersonalizado_19(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_19)
    {
      this.setPersonalizado_19("");
      _isValidPersonalizado_19 = value;
    }
  }

  public String getPersonalizado_20()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_20 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_20 is not valid. Set Personalizado_20Valid = true");
    return _personalizado_20;
  }

  public void setPersonalizado_20(String value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
    // Personalizado_20 uses slot 19, the last String entry. Entries from index 20 on describe the
    // numeric and date properties.
    _elementInfo[19].checkRestriction(value);
    _isValidPersonalizado_20 = true;
    _personalizado_20 = value;
  }

  public boolean isValidPersonalizado_20()
  {
    return _isValidPersonalizado_20;
  }

  public void setValidPersonalizado_20(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_20)
    {
      this.setPersonalizado_20("");
      _isValidPersonalizado_20 = value;
    }
  }

  /**
   * Returns the stored BigInteger reference itself. BigInteger is immutable, so handing it out
   * cannot change this instance.
   */
  public java.math.BigInteger getPersonalizado_21()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_21 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_21 is not valid. Set Personalizado_21Valid = true");
    return _personalizado_21;
  }

  /**
   * Integer setter. It applies no whitespace handling and checks the value against
   * _elementInfo[20], whose entry converts with type_Integer under the Collapse rule.
   */
  public void setPersonalizado_21(java.math.BigInteger value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    _elementInfo[20].checkRestriction(value);
    _isValidPersonalizado_21 = true;
    _personalizado_21 = value;
  }

  public boolean isValidPersonalizado_21()
  {
    return _isValidPersonalizado_21;
  }

  public void setValidPersonalizado_21(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_21)
    {
      // The reset value is BigInteger.ZERO, the same default init assigns, so a disabled integer
      // property holds zero rather than null.
      this.setPersonalizado_21(java.math.BigInteger.ZERO);
      // As with the String properties, this overwrite undoes the true that the setter call just
      // set, whenever the request was to disable.
      _isValidPersonalizado_21 = value;
    }
  }

  public java.math.BigInteger getPersonalizado_22()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_22 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_22 is not valid. Set Personalizado_22Valid = true");
    return _personalizado_22;
  }

  public void setPersonalizado_22(java.math.BigInteger value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Personalizado_22 uses slot 21, under the same integer conversion as 21.
    _elementInfo[21].checkRestriction(value);
    _isValidPersonalizado_22 = true;
    _personalizado_22 = value;
  }

  public boolean isValidPersonalizado_22()
  {
    return _isValidPersonalizado_22;
  }

  public void setValidPersonalizado_22(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_22)
    {
      this.setPersonalizado_22(java.math.BigInteger.ZERO);
      _isValidPersonalizado_22 = value;
    }
  }

  public java.math.BigInteger getPersonalizado_23()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_23 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_23 is not valid. Set Personalizado_23Valid = true");
    return _personalizado_23;
  }

  public void setPersonalizado_23(java.math.BigInteger value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Personalizado_23 uses slot 22, the last integer entry.
    _elementInfo[22].checkRestriction(value);
    _isValidPersonalizado_23 = true;
    _personalizado_23 = value;
  }

  public boolean isValidPersonalizado_23()
  {
    return _isValidPersonalizado_23;
  }

  public void setValidPersonalizado_23(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_23)
    {
      this.setPersonalizado_23(java.math.BigInteger.ZERO);
      _isValidPersonalizado_23 = value;
    }
  }

  public java.math.BigDecimal getPersonalizado_24()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_24 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_24 is not valid. Set Personalizado_24Valid = true");
    return _personalizado_24;
  }

  /**
   * Decimal setter checked against _elementInfo[23]. The caller's BigDecimal reference is stored
   * as it is, so its scale is kept until clone or a reset rebuilds it.
   */
  public void setPersonalizado_24(java.math.BigDecimal value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    _elementInfo[23].checkRestriction(value);
    _isValidPersonalizado_24 = true;
    _personalizado_24 = value;
  }

  public boolean isValidPersonalizado_24()
  {
    return _isValidPersonalizado_24;
  }

  public void setValidPersonalizado_24(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_24)
    {
      // Resets to new BigDecimal(0), matching init. A decimal property that held 2.50 and is then
      // disabled and enabled again reads as 0 with scale 0.
      this.setPersonalizado_24(new java.math.BigDecimal(0));
      _isValidPersonalizado_24 = value;
    }
  }

  public java.math.BigDecimal getPersonalizado_25()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_25 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_25 is not valid. Set Personalizado_25Valid = true");
    return _personalizado_25;
  }

  public void setPersonalizado_25(java.math.BigDecimal value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Personalizado_25 uses slot 24.
    _elementInfo[24].checkRestriction(value);
    _isValidPersonalizado_25 = true;
    _personalizado_25 = value;
  }

  public boolean isValidPersonalizado_25()
  {
    return _isValidPersonalizado_25;
  }

  public void setValidPersonalizado_25(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_25)
    {
      this.setPersonalizado_25(new java.math.BigDecimal(0));
      _isValidPersonalizado_25 = value;
    }
  }

  public java.math.BigDecimal getPersonalizado_26()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_26 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_26 is not valid. Set Personalizado_26Valid = true");
    return _personalizado_26;
  }

  public void setPersonalizado_26(java.math.BigDecimal value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Personalizado_26 uses slot 25, the last decimal entry.
    _elementInfo[25].checkRestriction(value);
    _isValidPersonalizado_26 = true;
    _personalizado_26 = value;
  }

  public boolean isValidPersonalizado_26()
  {
    return _isValidPersonalizado_26;
  }

  public void setValidPersonalizado_26(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_26)
    {
      this.setPersonalizado_26(new java.math.BigDecimal(0));
      _isValidPersonalizado_26 = value;
    }
  }

  /**
   * Returns the stored DateTime object itself, not a copy. Any change a caller makes through it is
   * a change to this instance's date.
   */
  public com.daltenex.ltxmllib12.DateTime getPersonalizado_27()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_27 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_27 is not valid. Set Personalizado_27Valid = true");
    return _personalizado_27;
  }

  /**
   * Checks the date against _elementInfo[26], whose restrictions carry a lower and an upper date
   * bound. It then writes into the existing DateTime using that object's own type, rather than
   * storing the caller's reference.
   */
  public void setPersonalizado_27(com.daltenex.ltxmllib12.DateTime value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // The check runs before the flag or the stored date change, so a date outside the bounds
    // throws and leaves the property as it was.
    _elementInfo[26].checkRestriction(value);
    _isValidPersonalizado_27 = true;
    // getType is read from the stored object, which init and setValidPersonalizado_27 both create
    // as DateTimeType.date. The stored field therefore stays a date.
    _personalizado_27.setDateTime(value, _personalizado_27.getType());
  }

  public boolean isValidPersonalizado_27()
  {
    return _isValidPersonalizado_27;
  }

  /**
   * Unlike the other setValid methods, the date versions reset by assigning a new object directly
   * instead of calling the setter. No check runs and the flag is not touched until the next line.
   */
  public void setValidPersonalizado_27(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_27)
    {
      // The reset is an empty date-typed DateTime, assigned directly since it fails the 2000-2050
      // range check.
      this._personalizado_27 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
      // This line is the only place the flag changes in this method. Enabling leaves an empty
      // date-typed DateTime, which the getter will then return.
      _isValidPersonalizado_27 = value;
    }
  }

  public com.daltenex.ltxmllib12.DateTime getPersonalizado_28()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_28 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_28 is not valid. Set Personalizado_28Valid = true");
    return _personalizado_28;
  }

  public void setPersonalizado_28(com.daltenex.ltxmllib12.DateTime value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Personalizado_28 uses slot 27 with the same date bounds. Its setter then writes in place as
    // property 27 does.
    _elementInfo[27].checkRestriction(value);
    _isValidPersonalizado_28 = true;
    _personalizado_28.setDateTime(value, _personalizado_28.getType());
  }

  public boolean isValidPersonalizado_28()
  {
    return _isValidPersonalizado_28;
  }

  public void setValidPersonalizado_28(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_28)
    {
      // A fresh object replaces the old one. A DateTime obtained earlier from getPersonalizado_28
      // is no longer linked to this instance after the reset.
      this._personalizado_28 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
      _isValidPersonalizado_28 = value;
    }
  }

  public com.daltenex.ltxmllib12.DateTime getPersonalizado_29()
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (_isValidPersonalizado_29 == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Personalizado_29 is not valid. Set Personalizado_29Valid = true");
    return _personalizado_29;
  }

  public void setPersonalizado_29(com.daltenex.ltxmllib12.DateTime value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Property 29 is the last slot, _elementInfo[28]. The array holds 29 entries, with indexes 0
    // to 28.
    _elementInfo[28].checkRestriction(value);
    _isValidPersonalizado_29 = true;
    _personalizado_29.setDateTime(value, _personalizado_29.getType());
  }

  public boolean isValidPersonalizado_29()
  {
    return _isValidPersonalizado_29;
  }

  public void setValidPersonalizado_29(boolean value)
  throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (value != _isValidPersonalizado_29)
    {
      // Same direct reset as properties 27 and 28, so it skips the range check.
      this._personalizado_29 = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
      _isValidPersonalizado_29 = value;
    }
  }

  /**
   * Same namespace text as getTargetNamespace.
   */
  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  /**
   * Empty handler: this class takes no action on events passed to it and never throws the declared
   * LtInvalidStateException.
   */
  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, java.lang.Object data)
  throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {
  }

  /**
   * Returns this instance itself as its XmlObjectBase view.
   */
  public com.daltenex.ltxmllib12.XmlObjectBase getBase()
  {
    return this;
  }

  //---------- Class info below ------------

  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  /**
   * Static, so one metadata array serves every instance. getClassElementInfo builds it on first
   * need and never rebuilds it. The setters index it directly, so it must be filled before any
   * setter runs, which init ensures.
   */
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  /**
   * Static attribute metadata. getClassAttributeInfo fills it with an empty array on first use.
   */
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

  /**
   * Lazily creates the parent metadata describing this element as a sequence group named Impresion
   * in the class namespace. Later calls return the cached object.
   */
  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo()
  throws java.lang.Exception
  {
    // The null test means the object is built once. Every later call, from any instance, gets that
    // same object.
    if (_parentElementInfo == null)
    {
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
		XmlElementGroupType.Sequence,
		XmlElementType.Element,
		"Impresion",
		"http://www.sii.cl/SiiDte",
		true,
		false,
		null,
		null,
		ConversionType.type_None,
		null,
		false);
    }

    // The same object is returned on every call after the first.
    return _parentElementInfo;
  }

  /**
   * Builds, once, the 29 entries that describe the child elements in order. Each entry holds the
   * name, namespace, getter, setter and flag getter (looked up by class and method name), the
   * conversion type, the whitespace rule and the value restrictions. An entry's position is the
   * index its setter uses, so the entries must stay in the order 01 to 29.
   */
  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo()
  throws java.lang.Exception
  {
    // Only the first call builds the array. init calls this on every construction and clone, and
    // after the first time it simply returns the cached array.
    if (_elementInfo == null)
    {
    // String entries use type_String with Preserve, while the integer, decimal and date entries
    // use type_Integer, type_Decimal and type_Date with Collapse. Only the date entries put a
    // lower and upper date into the restrictions. Setter lookups name the parameter type, so
    // renaming an accessor or changing a setter's parameter type must be matched here.
    _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
		new ElementInfoSeqPrimOpt(
		"Personalizado_01",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_01"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_01", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_01"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_02",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_02"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_02", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_02"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_03",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_03"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_03", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_03"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_04",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_04"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_04", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_04"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_05",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_05"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_05", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_05"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_06",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_06"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_06", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_06"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_07",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_07"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_07", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_07"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_08",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_08"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_08", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_08"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_09",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_09"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_09", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_09"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_10",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_10"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_10", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_10"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_11",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_11"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_11", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_11"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_12",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_12"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_12", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_12"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_13",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_13"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_13", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_13"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_14",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_14"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_14", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_14"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_15",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_15"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_15", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_15"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_16",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_16"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_16", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_16"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_17",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_17"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_17", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_17"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_18",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_18"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_18", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_18"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_19",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_19"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_19", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_19"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_20",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_20"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_20", "java.lang.String"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_20"),
		null,
		null,
		ConversionType.type_String,
		null,
		WhitespaceRule.Preserve,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_21",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_21"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_21", "java.math.BigInteger"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_21"),
		null,
		null,
		ConversionType.type_Integer,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_22",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_22"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_22", "java.math.BigInteger"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_22"),
		null,
		null,
		ConversionType.type_Integer,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_23",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_23"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_23", "java.math.BigInteger"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_23"),
		null,
		null,
		ConversionType.type_Integer,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_24",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_24"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_24", "java.math.BigDecimal"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_24"),
		null,
		null,
		ConversionType.type_Decimal,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_25",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_25"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_25", "java.math.BigDecimal"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_25"),
		null,
		null,
		ConversionType.type_Decimal,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_26",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_26"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_26", "java.math.BigDecimal"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_26"),
		null,
		null,
		ConversionType.type_Decimal,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"",
			"",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_27",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_27"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_27", "com.daltenex.ltxmllib12.DateTime"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_27"),
		null,
		null,
		ConversionType.type_Date,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"2000-01-01",
			"2050-12-31",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_28",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_28"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_28", "com.daltenex.ltxmllib12.DateTime"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_28"),
		null,
		null,
		ConversionType.type_Date,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"2000-01-01",
			"2050-12-31",
			"",
			"",
			"-1")),
		new ElementInfoSeqPrimOpt(
		"Personalizado_29",
		"http://www.sii.cl/SiiDte",
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "getPersonalizado_29"),
		findSetterMethod("TelraNia.SiiDte.ImpresionA", "setPersonalizado_29", "com.daltenex.ltxmllib12.DateTime"),
		findGetterMethod("TelraNia.SiiDte.ImpresionA", "isValidPersonalizado_29"),
		null,
		null,
		ConversionType.type_Date,
		null,
		WhitespaceRule.Collapse,
		new PrimitiveRestrictions(
			"",
			"-1",
			"-1",
			"2000-01-01",
			"2050-12-31",
			"",
			"",
			"-1"))
		};
    }

		// Returns the shared static array, the same object every instance and every setter uses.
		return _elementInfo;
  }

  /**
   * Lazily creates the attribute metadata. This element is described only by child elements, so
   * the array has no entries.
   */
  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo()
  throws java.lang.Exception
  {
    if (_attributeInfo == null)
    {
      // The field is set to an empty array rather than left null, so the null test above is false
      // on every later call and nothing is rebuilt.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {};
    }

    return _attributeInfo;
  }
}
