/*
 * Holds up to twenty-nine optional values for an XML element named Impresion by default, each kept
 * as a value field plus a boolean flag that says whether the value is present. Slots 01–20 are
 * strings, 21–23 BigInteger, 24–26 BigDecimal and 27–29 date-typed DateTime. Every setter checks
 * its value against the matching entry of a static, lazily built element table before storing it
 * and raising the flag, and every getter refuses a slot whose flag is down. Both constructors call
 * init, which resets all slots and builds that table before any setter can index it; clone reuses
 * init and then copies back only the present values.
 */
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
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Subclass of the XML library's generated-class base. Each instance holds only the value/flag
 * pairs. The protected methods at the end return metadata shared by the whole class: the parent
 * element info, the element table and an empty attribute table.
 */
public class Impresion extends XmlGeneratedClass
{
  /**
   * Each _isValidPersonalizado_NN flag pairs with the field declared right after it. False means
   * the slot is absent: its getter throws and clone does not copy the value, even though the field
   * still holds a default such as an empty string, zero or a fresh date.
   */
  protected boolean _isValidPersonalizado_01; 
	/**
	 * String slots 01 to 20 start as an empty string after init, and setValid resets them by
	 * passing an empty string through the setter.
	 */
	protected String _personalizado_01;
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
  /**
   * Slots 21 to 23 hold whole numbers that start at BigInteger.ZERO; their setters have no
   * whitespace step, unlike the string slots.
   */
  protected boolean _isValidPersonalizado_21; 
	protected BigInteger _personalizado_21;
  protected boolean _isValidPersonalizado_22; 
	protected BigInteger _personalizado_22;
  protected boolean _isValidPersonalizado_23; 
	protected BigInteger _personalizado_23;
  /**
   * Slots 24 to 26 hold decimals, initially new BigDecimal(0) with scale 0; clone rebuilds them
   * from their text form so the scale survives, e.g. 1.50 stays 1.50 rather than becoming 1.5.
   */
  protected boolean _isValidPersonalizado_24; 
	protected BigDecimal _personalizado_24;
  protected boolean _isValidPersonalizado_25; 
	protected BigDecimal _personalizado_25;
  protected boolean _isValidPersonalizado_26; 
	protected BigDecimal _personalizado_26;
  /**
   * Slots 27 to 29 are mutable DateTime objects of the date type, each owned by one instance and
   * created in init. The setters write into the existing object, while setValid swaps in a new
   * one.
   */
  protected boolean _isValidPersonalizado_27; 
	protected DateTime _personalizado_27;
  protected boolean _isValidPersonalizado_28; 
	protected DateTime _personalizado_28;
  protected boolean _isValidPersonalizado_29; 
	protected DateTime _personalizado_29;

  
  /**
   * The default element name is set first, then init resets every slot and makes sure the static
   * tables exist.
   */
  public Impresion()
  {
    setElementName("Impresion");
    init();
  }
  
  
  /**
   * Gives the same content model a different element name. Only the name differs; init runs
   * exactly as in the default constructor.
   */
  public Impresion(String elementName)
  {
    setElementName(elementName);
    init();
  }
  
  /**
   * Puts every value/flag pair back to its default and makes sure the static attribute and element
   * tables exist. Both constructors call it, and clone calls it again on the copy, so anything
   * added here also affects copies. Any failure is printed and turned into InternalError, so a
   * constructor never returns an object whose tables could not be built.
   */
  protected void init()
  {
    try
    {
// Writes zero into a static field of Registration each time an instance is built or cloned. That
// field is shared across the whole program, not kept per object.
Registration.iRegistrationIndicator = 0;
// Every flag below starts false, so a fresh object reports every slot as absent and every getter
// throws until a setter or setValid(true) is called for that slot.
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
// Numeric defaults are zero values. When a slot is switched on through setValid, it shows zero
// rather than an earlier value, because setValid also resets to zero.
_personalizado_21 = BigInteger.ZERO;
_isValidPersonalizado_21 = false;
_personalizado_22 = BigInteger.ZERO;
_isValidPersonalizado_22 = false;
_personalizado_23 = BigInteger.ZERO;
_isValidPersonalizado_23 = false;
// new BigDecimal(0) has scale 0, so a reset decimal slot prints as 0 and not as 0.00.
_personalizado_24 = new BigDecimal(0);
_isValidPersonalizado_24 = false;
_personalizado_25 = new BigDecimal(0);
_isValidPersonalizado_25 = false;
_personalizado_26 = new BigDecimal(0);
_isValidPersonalizado_26 = false;
// Each init call creates a new DateTime for each date slot, so two instances never share one. This
// matters because the date setters change that object in place.
_personalizado_27 = new DateTime(DateTimeType.date);
_isValidPersonalizado_27 = false;
_personalizado_28 = new DateTime(DateTimeType.date);
_isValidPersonalizado_28 = false;
_personalizado_29 = new DateTime(DateTimeType.date);
_isValidPersonalizado_29 = false;

      // Fetching both tables here makes the lazy static builders run during construction. The
      // setters index _elementInfo directly and would fail on a null array if it had never been
      // built.
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch (LtException e)
    {
      // Both catch blocks behave the same way: they print the trace and throw InternalError, an
      // unchecked Error, so neither constructor has to declare the checked exceptions the table
      // builders can throw.
      e.printStackTrace();
      throw new InternalError();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    } 
  }



/**
 * Produces an independent copy. super.clone makes a shallow copy, init then replaces every field
 * of the copy with fresh defaults, and only slots whose flag is set get their value copied back.
 * Flags are copied for every slot, so an absent slot stays absent with default contents. A
 * CloneNotSupportedException becomes InternalError.
 */
public Object clone() throws CloneNotSupportedException
  {
		// Non-null by the time it is returned, because every path that fails to assign it throws
		// instead.
		Impresion newObject = null; 

		try
			{
      
			if (true)
			{
      // At this point the copy shares the original's BigInteger, BigDecimal and DateTime
      // references; the init call below replaces all of them.
      newObject = (Impresion)super.clone();
			// Besides resetting the copy, this call writes zero to the static Registration field
			// again and re-checks the static tables, which already exist by now.
			newObject.init();
// Strings are immutable, so the reference is copied as is. The value is taken only when the flag
// is set; otherwise the copy keeps the empty string from init.
if (_isValidPersonalizado_01)
{
newObject._personalizado_01 = _personalizado_01;
}
// In every pair the flag is copied after the value. Direct field assignment bypasses the setters,
// so no restriction check runs during cloning.
newObject._isValidPersonalizado_01 = _isValidPersonalizado_01;
if (_isValidPersonalizado_02)
{
newObject._personalizado_02 = _personalizado_02;
}
newObject._isValidPersonalizado_02 = _isValidPersonalizado_02;
if (_isValidPersonalizado_03)
{
newObject._personalizado_03 = _personalizado_03;
}
newObject._isValidPersonalizado_03 = _isValidPersonalizado_03;
if (_isValidPersonalizado_04)
{
newObject._personalizado_04 = _personalizado_04;
}
newObject._isValidPersonalizado_04 = _isValidPersonalizado_04;
if (_isValidPersonalizado_05)
{
newObject._personalizado_05 = _personalizado_05;
}
newObject._isValidPersonalizado_05 = _isValidPersonalizado_05;
if (_isValidPersonalizado_06)
{
newObject._personalizado_06 = _personalizado_06;
}
newObject._isValidPersonalizado_06 = _isValidPersonalizado_06;
if (_isValidPersonalizado_07)
{
newObject._personalizado_07 = _personalizado_07;
}
newObject._isValidPersonalizado_07 = _isValidPersonalizado_07;
if (_isValidPersonalizado_08)
{
newObject._personalizado_08 = _personalizado_08;
}
newObject._isValidPersonalizado_08 = _isValidPersonalizado_08;
if (_isValidPersonalizado_09)
{
newObject._personalizado_09 = _personalizado_09;
}
newObject._isValidPersonalizado_09 = _isValidPersonalizado_09;
if (_isValidPersonalizado_10)
{
newObject._personalizado_10 = _personalizado_10;
}
newObject._isValidPersonalizado_10 = _isValidPersonalizado_10;
if (_isValidPersonalizado_11)
{
newObject._personalizado_11 = _personalizado_11;
}
newObject._isValidPersonalizado_11 = _isValidPersonalizado_11;
if (_isValidPersonalizado_12)
{
newObject._personalizado_12 = _personalizado_12;
}
newObject._isValidPersonalizado_12 = _isValidPersonalizado_12;
if (_isValidPersonalizado_13)
{
newObject._personalizado_13 = _personalizado_13;
}
newObject._isValidPersonalizado_13 = _isValidPersonalizado_13;
if (_isValidPersonalizado_14)
{
newObject._personalizado_14 = _personalizado_14;
}
newObject._isValidPersonalizado_14 = _isValidPersonalizado_14;
if (_isValidPersonalizado_15)
{
newObject._personalizado_15 = _personalizado_15;
}
newObject._isValidPersonalizado_15 = _isValidPersonalizado_15;
if (_isValidPersonalizado_16)
{
newObject._personalizado_16 = _personalizado_16;
}
newObject._isValidPersonalizado_16 = _isValidPersonalizado_16;
if (_isValidPersonalizado_17)
{
newObject._personalizado_17 = _personalizado_17;
}
newObject._isValidPersonalizado_17 = _isValidPersonalizado_17;
if (_isValidPersonalizado_18)
{
newObject._personalizado_18 = _personalizado_18;
}
newObject._isValidPersonalizado_18 = _isValidPersonalizado_18;
if (_isValidPersonalizado_19)
{
newObject._personalizado_19 = _personalizado_19;
}
newObject._isValidPersonalizado_19 = _isValidPersonalizado_19;
if (_isValidPersonalizado_20)
{
newObject._personalizado_20 = _personalizado_20;
}
newObject._isValidPersonalizado_20 = _isValidPersonalizado_20;
// For the numeric slots, an absent value is not copied, so the copy holds zero from init rather
// than whatever the original field contains.
if (_isValidPersonalizado_21)
{
// Rebuilding from toString gives an equal value in a separate object; for example, 42 becomes a
// new BigInteger with value 42.
newObject._personalizado_21 =  new BigInteger(_personalizado_21.toString());
}
newObject._isValidPersonalizado_21 = _isValidPersonalizado_21;
if (_isValidPersonalizado_22)
{
newObject._personalizado_22 =  new BigInteger(_personalizado_22.toString());
}
newObject._isValidPersonalizado_22 = _isValidPersonalizado_22;
if (_isValidPersonalizado_23)
{
newObject._personalizado_23 =  new BigInteger(_personalizado_23.toString());
}
newObject._isValidPersonalizado_23 = _isValidPersonalizado_23;
if (_isValidPersonalizado_24)
{
// The BigDecimal text keeps the scale, so 2.500 is rebuilt as 2.500 with scale 3. The copy is
// therefore equal under equals, which compares scale as well as value.
newObject._personalizado_24 =  new BigDecimal(_personalizado_24.toString());
}
newObject._isValidPersonalizado_24 = _isValidPersonalizado_24;
if (_isValidPersonalizado_25)
{
newObject._personalizado_25 =  new BigDecimal(_personalizado_25.toString());
}
newObject._isValidPersonalizado_25 = _isValidPersonalizado_25;
if (_isValidPersonalizado_26)
{
newObject._personalizado_26 =  new BigDecimal(_personalizado_26.toString());
}
newObject._isValidPersonalizado_26 = _isValidPersonalizado_26;
if (_isValidPersonalizado_27)
{
// DateTime is mutable and the date setters write into it in place, so the copy gets its own clone
// instead of sharing the original's object.
newObject._personalizado_27 =  (DateTime)_personalizado_27.clone();
}
newObject._isValidPersonalizado_27 = _isValidPersonalizado_27;
if (_isValidPersonalizado_28)
{
newObject._personalizado_28 =  (DateTime)_personalizado_28.clone();
}
newObject._isValidPersonalizado_28 = _isValidPersonalizado_28;
if (_isValidPersonalizado_29)
{
newObject._personalizado_29 =  (DateTime)_personalizado_29.clone();
}
newObject._isValidPersonalizado_29 = _isValidPersonalizado_29;
			}
			}
    catch (CloneNotSupportedException ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
		return newObject;
  }
  
  /**
   * Returns the same constant as getNamespace, and it matches the namespace given to every entry
   * in the element table below.
   */
  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }
  
	/**
	 * Returns the first string slot only while its flag is set. With the flag down it throws
	 * LtInvalidStateException even though the field holds a default, so for an optional slot
	 * callers check isValidPersonalizado_01 first.
	 */
	public String getPersonalizado_01()
  throws
    LtException
	{
    // The flag alone decides the outcome; an empty string stored while the flag is true is
    // returned normally.
    if(!_isValidPersonalizado_01)
    {
      throw new LtInvalidStateException("The Property Personalizado_01 is not valid. Set Personalizado_01Valid = true");
    }


		return _personalizado_01;
	}
  
  /**
   * Applies the whitespace helper, checks the result against table entry 0, and only then raises
   * the flag and stores the value.
   */
  public void setPersonalizado_01(
		String value
    )
  throws
    LtException
	{
    // The string entries declare WhitespaceRule.Preserve in the table, and this call uses the
    // matching helper, so the stored text is the same text the check received.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 0 is the Personalizado_01 entry; in general slot NN uses index NN minus 1. Inserting
    // or reordering table entries would make each setter check the wrong entry. If this call
    // throws, neither the flag nor the value has changed yet.
    _elementInfo[0].checkRestriction(value);
    
    // Setting the flag before storing the value does no harm, because nothing between the two
    // steps can throw.
    _isValidPersonalizado_01 = true;
		
    _personalizado_01 = value;
	}

	/**
	 * Plain read of the flag. It never throws, unlike the getter.
	 */
	public boolean isValidPersonalizado_01()
  {
		return _isValidPersonalizado_01;
	}
  
	/**
	 * Changes presence only when the requested state differs from the current one. Calling it with
	 * the current state leaves the stored value untouched.
	 */
	public void setValidPersonalizado_01(
		boolean value
    )
  throws
    LtException
	{
    // Example: the slot holds "abc" with the flag true, and setValid(false) is called. The setter
    // stores "" and sets the flag true, then the next line sets it false, so the getter now
    // throws. A later setValid(true) stores "" again and leaves the flag true.
    if (value != _isValidPersonalizado_01)
    {
      // The reset goes through the setter, so the empty string is itself run through the
      // restriction check. If that check throws, both the flag and the value stay unchanged.
      setPersonalizado_01("");
      
      // Needed because the setter above always leaves the flag true; this assignment is what
      // actually turns a slot off.
      _isValidPersonalizado_01 = value;
    }
  
	}
	public String getPersonalizado_02()
  throws
    LtException
	{
    // The same guard appears in each string getter: a slot that was never set, or was switched
    // off, throws rather than returning its empty default.
    if(!_isValidPersonalizado_02)
    {
      throw new LtInvalidStateException("The Property Personalizado_02 is not valid. Set Personalizado_02Valid = true");
    }


		return _personalizado_02;
	}
  
  public void setPersonalizado_02(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Entry 1 belongs to Personalizado_02. Each string setter repeats this pattern with its own
    // index, so the setter and the table must stay in step.
    _elementInfo[1].checkRestriction(value);
    
    _isValidPersonalizado_02 = true;
		
    _personalizado_02 = value;
	}

	public boolean isValidPersonalizado_02()
  {
		return _isValidPersonalizado_02;
	}
  
	public void setValidPersonalizado_02(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_02)
    {
      // Resets through the setter with an empty string before the flag is adjusted, following the
      // same steps as slot 01.
      setPersonalizado_02("");
      
      _isValidPersonalizado_02 = value;
    }
  
	}
	public String getPersonalizado_03()
  throws
    LtException
	{
    if(!_isValidPersonalizado_03)
    {
      throw new LtInvalidStateException("The Property Personalizado_03 is not valid. Set Personalizado_03Valid = true");
    }


		return _personalizado_03;
	}
  
  public void setPersonalizado_03(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 2 matches Personalizado_03; a failing check leaves the earlier value and flag in
    // place.
    _elementInfo[2].checkRestriction(value);
    
    _isValidPersonalizado_03 = true;
		
    _personalizado_03 = value;
	}

	public boolean isValidPersonalizado_03()
  {
		return _isValidPersonalizado_03;
	}
  
	public void setValidPersonalizado_03(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_03)
    {
      setPersonalizado_03("");
      
      _isValidPersonalizado_03 = value;
    }
  
	}
	public String getPersonalizado_04()
  throws
    LtException
	{
    if(!_isValidPersonalizado_04)
    {
      throw new LtInvalidStateException("The Property Personalizado_04 is not valid. Set Personalizado_04Valid = true");
    }


		return _personalizado_04;
	}
  
  public void setPersonalizado_04(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 3 belongs to Personalizado_04; the check runs on the text after the whitespace helper
    // has processed it.
    _elementInfo[3].checkRestriction(value);
    
    _isValidPersonalizado_04 = true;
		
    _personalizado_04 = value;
	}

	public boolean isValidPersonalizado_04()
  {
		return _isValidPersonalizado_04;
	}
  
	public void setValidPersonalizado_04(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_04)
    {
      setPersonalizado_04("");
      
      _isValidPersonalizado_04 = value;
    }
  
	}
	public String getPersonalizado_05()
  throws
    LtException
	{
    if(!_isValidPersonalizado_05)
    {
      throw new LtInvalidStateException("The Property Personalizado_05 is not valid. Set Personalizado_05Valid = true");
    }


		return _personalizado_05;
	}
  
  public void setPersonalizado_05(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Entry 4 is Personalizado_05's table row; like all string rows it carries empty restriction
    // strings.
    _elementInfo[4].checkRestriction(value);
    
    _isValidPersonalizado_05 = true;
		
    _personalizado_05 = value;
	}

	public boolean isValidPersonalizado_05()
  {
		return _isValidPersonalizado_05;
	}
  
	public void setValidPersonalizado_05(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_05)
    {
      setPersonalizado_05("");
      
      _isValidPersonalizado_05 = value;
    }
  
	}
	public String getPersonalizado_06()
  throws
    LtException
	{
    if(!_isValidPersonalizado_06)
    {
      throw new LtInvalidStateException("The Property Personalizado_06 is not valid. Set Personalizado_06Valid = true");
    }


		return _personalizado_06;
	}
  
  public void setPersonalizado_06(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 5 matches slot 06; the value is stored only after this check returns.
    _elementInfo[5].checkRestriction(value);
    
    _isValidPersonalizado_06 = true;
		
    _personalizado_06 = value;
	}

	public boolean isValidPersonalizado_06()
  {
		return _isValidPersonalizado_06;
	}
  
	public void setValidPersonalizado_06(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_06)
    {
      setPersonalizado_06("");
      
      _isValidPersonalizado_06 = value;
    }
  
	}
	public String getPersonalizado_07()
  throws
    LtException
	{
    if(!_isValidPersonalizado_07)
    {
      throw new LtInvalidStateException("The Property Personalizado_07 is not valid. Set Personalizado_07Valid = true");
    }


		return _personalizado_07;
	}
  
  public void setPersonalizado_07(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 6 matches slot 07.
    _elementInfo[6].checkRestriction(value);
    
    _isValidPersonalizado_07 = true;
		
    _personalizado_07 = value;
	}

	public boolean isValidPersonalizado_07()
  {
		return _isValidPersonalizado_07;
	}
  
	public void setValidPersonalizado_07(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_07)
    {
      setPersonalizado_07("");
      
      _isValidPersonalizado_07 = value;
    }
  
	}
	public String getPersonalizado_08()
  throws
    LtException
	{
    if(!_isValidPersonalizado_08)
    {
      throw new LtInvalidStateException("The Property Personalizado_08 is not valid. Set Personalizado_08Valid = true");
    }


		return _personalizado_08;
	}
  
  public void setPersonalizado_08(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 7 matches slot 08; the flag is raised only if the check passes.
    _elementInfo[7].checkRestriction(value);
    
    _isValidPersonalizado_08 = true;
		
    _personalizado_08 = value;
	}

	public boolean isValidPersonalizado_08()
  {
		return _isValidPersonalizado_08;
	}
  
	public void setValidPersonalizado_08(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_08)
    {
      setPersonalizado_08("");
      
      _isValidPersonalizado_08 = value;
    }
  
	}
	public String getPersonalizado_09()
  throws
    LtException
	{
    if(!_isValidPersonalizado_09)
    {
      throw new LtInvalidStateException("The Property Personalizado_09 is not valid. Set Personalizado_09Valid = true");
    }


		return _personalizado_09;
	}
  
  public void setPersonalizado_09(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 8 matches slot 09.
    _elementInfo[8].checkRestriction(value);
    
    _isValidPersonalizado_09 = true;
		
    _personalizado_09 = value;
	}

	public boolean isValidPersonalizado_09()
  {
		return _isValidPersonalizado_09;
	}
  
	public void setValidPersonalizado_09(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_09)
    {
      setPersonalizado_09("");
      
      _isValidPersonalizado_09 = value;
    }
  
	}
	public String getPersonalizado_10()
  throws
    LtException
	{
    if(!_isValidPersonalizado_10)
    {
      throw new LtInvalidStateException("The Property Personalizado_10 is not valid. Set Personalizado_10Valid = true");
    }


		return _personalizado_10;
	}
  
  public void setPersonalizado_10(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 9 matches slot 10; two-digit slot numbers still map to index NN minus 1.
    _elementInfo[9].checkRestriction(value);
    
    _isValidPersonalizado_10 = true;
		
    _personalizado_10 = value;
	}

	public boolean isValidPersonalizado_10()
  {
		return _isValidPersonalizado_10;
	}
  
	public void setValidPersonalizado_10(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_10)
    {
      setPersonalizado_10("");
      
      _isValidPersonalizado_10 = value;
    }
  
	}
	public String getPersonalizado_11()
  throws
    LtException
	{
    if(!_isValidPersonalizado_11)
    {
      throw new LtInvalidStateException("The Property Personalizado_11 is not valid. Set Personalizado_11Valid = true");
    }


		return _personalizado_11;
	}
  
  public void setPersonalizado_11(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 10 matches slot 11.
    _elementInfo[10].checkRestriction(value);
    
    _isValidPersonalizado_11 = true;
		
    _personalizado_11 = value;
	}

	public boolean isValidPersonalizado_11()
  {
		return _isValidPersonalizado_11;
	}
  
	public void setValidPersonalizado_11(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_11)
    {
      setPersonalizado_11("");
      
      _isValidPersonalizado_11 = value;
    }
  
	}
	public String getPersonalizado_12()
  throws
    LtException
	{
    if(!_isValidPersonalizado_12)
    {
      throw new LtInvalidStateException("The Property Personalizado_12 is not valid. Set Personalizado_12Valid = true");
    }


		return _personalizado_12;
	}
  
  public void setPersonalizado_12(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 11 matches slot 12.
    _elementInfo[11].checkRestriction(value);
    
    _isValidPersonalizado_12 = true;
		
    _personalizado_12 = value;
	}

	public boolean isValidPersonalizado_12()
  {
		return _isValidPersonalizado_12;
	}
  
	public void setValidPersonalizado_12(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_12)
    {
      setPersonalizado_12("");
      
      _isValidPersonalizado_12 = value;
    }
  
	}
	public String getPersonalizado_13()
  throws
    LtException
	{
    if(!_isValidPersonalizado_13)
    {
      throw new LtInvalidStateException("The Property Personalizado_13 is not valid. Set Personalizado_13Valid = true");
    }


		return _personalizado_13;
	}
  
  public void setPersonalizado_13(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 12 matches slot 13.
    _elementInfo[12].checkRestriction(value);
    
    _isValidPersonalizado_13 = true;
		
    _personalizado_13 = value;
	}

	public boolean isValidPersonalizado_13()
  {
		return _isValidPersonalizado_13;
	}
  
	public void setValidPersonalizado_13(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_13)
    {
      setPersonalizado_13("");
      
      _isValidPersonalizado_13 = value;
    }
  
	}
	public String getPersonalizado_14()
  throws
    LtException
	{
    if(!_isValidPersonalizado_14)
    {
      throw new LtInvalidStateException("The Property Personalizado_14 is not valid. Set Personalizado_14Valid = true");
    }


		return _personalizado_14;
	}
  
  public void setPersonalizado_14(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 13 matches slot 14.
    _elementInfo[13].checkRestriction(value);
    
    _isValidPersonalizado_14 = true;
		
    _personalizado_14 = value;
	}

	public boolean isValidPersonalizado_14()
  {
		return _isValidPersonalizado_14;
	}
  
	public void setValidPersonalizado_14(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_14)
    {
      setPersonalizado_14("");
      
      _isValidPersonalizado_14 = value;
    }
  
	}
	public String getPersonalizado_15()
  throws
    LtException
	{
    if(!_isValidPersonalizado_15)
    {
      throw new LtInvalidStateException("The Property Personalizado_15 is not valid. Set Personalizado_15Valid = true");
    }


		return _personalizado_15;
	}
  
  public void setPersonalizado_15(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 14 matches slot 15.
    _elementInfo[14].checkRestriction(value);
    
    _isValidPersonalizado_15 = true;
		
    _personalizado_15 = value;
	}

	public boolean isValidPersonalizado_15()
  {
		return _isValidPersonalizado_15;
	}
  
	public void setValidPersonalizado_15(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_15)
    {
      setPersonalizado_15("");
      
      _isValidPersonalizado_15 = value;
    }
  
	}
	public String getPersonalizado_16()
  throws
    LtException
	{
    if(!_isValidPersonalizado_16)
    {
      throw new LtInvalidStateException("The Property Personalizado_16 is not valid. Set Personalizado_16Valid = true");
    }


		return _personalizado_16;
	}
  
  public void setPersonalizado_16(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 15 matches slot 16.
    _elementInfo[15].checkRestriction(value);
    
    _isValidPersonalizado_16 = true;
		
    _personalizado_16 = value;
	}

	public boolean isValidPersonalizado_16()
  {
		return _isValidPersonalizado_16;
	}
  
	public void setValidPersonalizado_16(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_16)
    {
      setPersonalizado_16("");
      
      _isValidPersonalizado_16 = value;
    }
  
	}
	public String getPersonalizado_17()
  throws
    LtException
	{
    if(!_isValidPersonalizado_17)
    {
      throw new LtInvalidStateException("The Property Personalizado_17 is not valid. Set Personalizado_17Valid = true");
    }


		return _personalizado_17;
	}
  
  public void setPersonalizado_17(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 16 matches slot 17.
    _elementInfo[16].checkRestriction(value);
    
    _isValidPersonalizado_17 = true;
		
    _personalizado_17 = value;
	}

	public boolean isValidPersonalizado_17()
  {
		return _isValidPersonalizado_17;
	}
  
	public void setValidPersonalizado_17(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_17)
    {
      setPersonalizado_17("");
      
      _isValidPersonalizado_17 = value;
    }
  
	}
	public String getPersonalizado_18()
  throws
    LtException
	{
    if(!_isValidPersonalizado_18)
    {
      throw new LtInvalidStateException("The Property Personalizado_18 is not valid. Set Personalizado_18Valid = true");
    }


		return _personalizado_18;
	}
  
  public void setPersonalizado_18(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 17 matches slot 18.
    _elementInfo[17].checkRestriction(value);
    
    _isValidPersonalizado_18 = true;
		
    _personalizado_18 = value;
	}

	public boolean isValidPersonalizado_18()
  {
		return _isValidPersonalizado_18;
	}
  
	public void setValidPersonalizado_18(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_18)
    {
      setPersonalizado_18("");
      
      _isValidPersonalizado_18 = value;
    }
  
	}
	public String getPersonalizado_19()
  throws
    LtException
	{
    if(!_isValidPersonalizado_19)
    {
      throw new LtInvalidStateException("The Property Personalizado_19 is not valid. Set Personalizado_19Valid = true");
    }


		return _personalizado_19;
	}
  
  public void setPersonalizado_19(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 18 matches slot 19.
    _elementInfo[18].checkRestriction(value);
    
    _isValidPersonalizado_19 = true;
		
    _personalizado_19 = value;
	}

	public boolean isValidPersonalizado_19()
  {
		return _isValidPersonalizado_19;
	}
  
	public void setValidPersonalizado_19(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_19)
    {
      setPersonalizado_19("");
      
      _isValidPersonalizado_19 = value;
    }
  
	}
	public String getPersonalizado_20()
  throws
    LtException
	{
    if(!_isValidPersonalizado_20)
    {
      throw new LtInvalidStateException("The Property Personalizado_20 is not valid. Set Personalizado_20Valid = true");
    }


		return _personalizado_20;
	}
  
  public void setPersonalizado_20(
		String value
    )
  throws
    LtException
	{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		
    // Index 19 is the last string entry; from index 20 on, the entries are numeric and date
    // entries with other conversion types.
    _elementInfo[19].checkRestriction(value);
    
    _isValidPersonalizado_20 = true;
		
    _personalizado_20 = value;
	}

	public boolean isValidPersonalizado_20()
  {
		return _isValidPersonalizado_20;
	}
  
	public void setValidPersonalizado_20(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_20)
    {
      setPersonalizado_20("");
      
      _isValidPersonalizado_20 = value;
    }
  
	}
	/**
	 * First BigInteger slot. The getter returns the stored object itself, which is immutable, so
	 * callers cannot change the slot through it.
	 */
	public BigInteger getPersonalizado_21()
  throws
    LtException
	{
    if(!_isValidPersonalizado_21)
    {
      throw new LtInvalidStateException("The Property Personalizado_21 is not valid. Set Personalizado_21Valid = true");
    }


		return _personalizado_21;
	}
  
  /**
   * Unlike the string setters, there is no whitespace step: the value goes straight to entry 20's
   * check, and then the flag and the value are set.
   */
  public void setPersonalizado_21(
		BigInteger value
    )
  throws
    LtException
	{
		
    // Entry 20 is declared type_Integer with WhitespaceRule.Collapse in the table below.
    _elementInfo[20].checkRestriction(value);
    
    _isValidPersonalizado_21 = true;
		
    _personalizado_21 = value;
	}

	public boolean isValidPersonalizado_21()
  {
		return _isValidPersonalizado_21;
	}
  
	public void setValidPersonalizado_21(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_21)
    {
      // Resets with BigInteger.ZERO, so after setValid(true) on an absent slot the getter returns
      // 0 instead of throwing.
      setPersonalizado_21(BigInteger.ZERO);
      
      _isValidPersonalizado_21 = value;
    }
  
	}
	public BigInteger getPersonalizado_22()
  throws
    LtException
	{
    if(!_isValidPersonalizado_22)
    {
      throw new LtInvalidStateException("The Property Personalizado_22 is not valid. Set Personalizado_22Valid = true");
    }


		return _personalizado_22;
	}
  
  public void setPersonalizado_22(
		BigInteger value
    )
  throws
    LtException
	{
		
    // Entry 21 belongs to Personalizado_22, the second whole-number slot.
    _elementInfo[21].checkRestriction(value);
    
    _isValidPersonalizado_22 = true;
		
    _personalizado_22 = value;
	}

	public boolean isValidPersonalizado_22()
  {
		return _isValidPersonalizado_22;
	}
  
	public void setValidPersonalizado_22(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_22)
    {
      // As for slot 21, switching presence in either direction leaves the value at zero.
      setPersonalizado_22(BigInteger.ZERO);
      
      _isValidPersonalizado_22 = value;
    }
  
	}
	public BigInteger getPersonalizado_23()
  throws
    LtException
	{
    if(!_isValidPersonalizado_23)
    {
      throw new LtInvalidStateException("The Property Personalizado_23 is not valid. Set Personalizado_23Valid = true");
    }


		return _personalizado_23;
	}
  
  public void setPersonalizado_23(
		BigInteger value
    )
  throws
    LtException
	{
		
    // Entry 22 is the last type_Integer entry.
    _elementInfo[22].checkRestriction(value);
    
    _isValidPersonalizado_23 = true;
		
    _personalizado_23 = value;
	}

	public boolean isValidPersonalizado_23()
  {
		return _isValidPersonalizado_23;
	}
  
	public void setValidPersonalizado_23(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_23)
    {
      setPersonalizado_23(BigInteger.ZERO);
      
      _isValidPersonalizado_23 = value;
    }
  
	}
	/**
	 * First decimal slot; it follows the whole-number pattern but holds BigDecimal values.
	 */
	public BigDecimal getPersonalizado_24()
  throws
    LtException
	{
    if(!_isValidPersonalizado_24)
    {
      throw new LtInvalidStateException("The Property Personalizado_24 is not valid. Set Personalizado_24Valid = true");
    }


		return _personalizado_24;
	}
  
  public void setPersonalizado_24(
		BigDecimal value
    )
  throws
    LtException
	{
		
    // Entry 23 is declared type_Decimal with whitespace collapse.
    _elementInfo[23].checkRestriction(value);
    
    _isValidPersonalizado_24 = true;
		
    _personalizado_24 = value;
	}

	public boolean isValidPersonalizado_24()
  {
		return _isValidPersonalizado_24;
	}
  
	public void setValidPersonalizado_24(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_24)
    {
      // A new zero BigDecimal with scale 0 is stored on every state change, including when the
      // slot is switched off.
      setPersonalizado_24(new BigDecimal(0));
      
      _isValidPersonalizado_24 = value;
    }
  
	}
	public BigDecimal getPersonalizado_25()
  throws
    LtException
	{
    if(!_isValidPersonalizado_25)
    {
      throw new LtInvalidStateException("The Property Personalizado_25 is not valid. Set Personalizado_25Valid = true");
    }


		return _personalizado_25;
	}
  
  public void setPersonalizado_25(
		BigDecimal value
    )
  throws
    LtException
	{
		
    // Entry 24 belongs to Personalizado_25.
    _elementInfo[24].checkRestriction(value);
    
    _isValidPersonalizado_25 = true;
		
    _personalizado_25 = value;
	}

	public boolean isValidPersonalizado_25()
  {
		return _isValidPersonalizado_25;
	}
  
	public void setValidPersonalizado_25(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_25)
    {
      // Same reset as slot 24: the value becomes 0 with scale 0 whether the slot is turned on or
      // off.
      setPersonalizado_25(new BigDecimal(0));
      
      _isValidPersonalizado_25 = value;
    }
  
	}
	public BigDecimal getPersonalizado_26()
  throws
    LtException
	{
    if(!_isValidPersonalizado_26)
    {
      throw new LtInvalidStateException("The Property Personalizado_26 is not valid. Set Personalizado_26Valid = true");
    }


		return _personalizado_26;
	}
  
  public void setPersonalizado_26(
		BigDecimal value
    )
  throws
    LtException
	{
		
    // Entry 25 is the last type_Decimal entry.
    _elementInfo[25].checkRestriction(value);
    
    _isValidPersonalizado_26 = true;
		
    _personalizado_26 = value;
	}

	public boolean isValidPersonalizado_26()
  {
		return _isValidPersonalizado_26;
	}
  
	public void setValidPersonalizado_26(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_26)
    {
      setPersonalizado_26(new BigDecimal(0));
      
      _isValidPersonalizado_26 = value;
    }
  
	}
	/**
	 * Returns this instance's own DateTime, not a copy, so changes made through the returned
	 * reference show up in this object and in later getter calls.
	 */
	public DateTime getPersonalizado_27()
  throws
    LtException
	{
    if(!_isValidPersonalizado_27)
    {
      throw new LtInvalidStateException("The Property Personalizado_27 is not valid. Set Personalizado_27Valid = true");
    }


		return _personalizado_27;
	}
  
  /**
   * Checks the argument against entry 26, one of the three entries whose restriction strings carry
   * the dates 2000-01-01 and 2050-12-31, then raises the flag and passes the argument to the
   * existing field object's setDateTime.
   */
  public void setPersonalizado_27(
		DateTime value
    )
  throws
    LtException
	{
		
    _elementInfo[26].checkRestriction(value);
    
    _isValidPersonalizado_27 = true;
		
		// The field reference is not replaced. The object's own type, set to date by init or
		// setValid, is passed as the second argument.
		_personalizado_27.setDateTime(value, _personalizado_27.getType());
	}

	public boolean isValidPersonalizado_27()
  {
		return _isValidPersonalizado_27;
	}
  
	/**
	 * Resets the value to a fresh date-type DateTime directly, without the date-bounds check,
	 * and then assigns the requested flag.
	 */
	public void setValidPersonalizado_27(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_27)
    {
      // Replacing the reference instead of writing into the old object means a DateTime obtained
      // earlier from the getter is no longer tied to this slot.
      _personalizado_27 = new DateTime(DateTimeType.date);
      
      _isValidPersonalizado_27 = value;
    }
  
	}
	/**
	 * Like slot 27, this getter returns the live field object, so the caller and this instance see
	 * the same DateTime.
	 */
	public DateTime getPersonalizado_28()
  throws
    LtException
	{
    if(!_isValidPersonalizado_28)
    {
      throw new LtInvalidStateException("The Property Personalizado_28 is not valid. Set Personalizado_28Valid = true");
    }


		return _personalizado_28;
	}
  
  public void setPersonalizado_28(
		DateTime value
    )
  throws
    LtException
	{
		
    // Entry 27 carries the same pair of dates as entries 26 and 28.
    _elementInfo[27].checkRestriction(value);
    
    _isValidPersonalizado_28 = true;
		
		// Writes into the object created by init, by clone or by the last setValid state change,
		// keeping its date type.
		_personalizado_28.setDateTime(value, _personalizado_28.getType());
	}

	public boolean isValidPersonalizado_28()
  {
		return _isValidPersonalizado_28;
	}
  
	public void setValidPersonalizado_28(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_28)
    {
      // Like slot 27, changing state swaps in a fresh date-typed object and skips the restriction
      // check, so no setter call is involved.
      _personalizado_28 = new DateTime(DateTimeType.date);
      
      _isValidPersonalizado_28 = value;
    }
  
	}
	/**
	 * Last slot; its getter follows the same flag guard as the others.
	 */
	public DateTime getPersonalizado_29()
  throws
    LtException
	{
    if(!_isValidPersonalizado_29)
    {
      throw new LtInvalidStateException("The Property Personalizado_29 is not valid. Set Personalizado_29Valid = true");
    }


		return _personalizado_29;
	}
  
  public void setPersonalizado_29(
		DateTime value
    )
  throws
    LtException
	{
		
    // Entry 28 is the final table entry; the array is 29 long, so this is the highest index any
    // setter uses.
    _elementInfo[28].checkRestriction(value);
    
    _isValidPersonalizado_29 = true;
		
		// Same in-place write as the other date setters; only the field's current type is passed
		// along with the argument.
		_personalizado_29.setDateTime(value, _personalizado_29.getType());
	}

	public boolean isValidPersonalizado_29()
  {
		return _isValidPersonalizado_29;
	}
  
	public void setValidPersonalizado_29(
		boolean value
    )
  throws
    LtException
	{
    if (value != _isValidPersonalizado_29)
    {
      // A new date-typed object replaces the old one on every state change, so a switched-off date
      // slot never keeps the old object.
      _personalizado_29 = new DateTime(DateTimeType.date);
      
      _isValidPersonalizado_29 = value;
    }
  
	}

  // abstract method implementations
  public String getNamespace()
  {
    // Returns the same constant as getTargetNamespace.
    return "http://www.sii.cl/SiiDte";
  }
  
 
  public XmlObjectBase getBase()
  {
    // The object serves as its own base, so code that works through the base type acts directly on
    // this instance.
    return this;
  }
  /**
   * Empty handler: this class ignores every event it receives and never throws from here.
   */
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
  {
  }
   
  // static instances of ElementInfo array 
  private static ParentElementInfo _parentElementInfo = null;
  /**
   * Built once and shared by all instances; volatile makes the array reference written by one
   * thread visible to other threads.
   */
  private static volatile ElementInfo _elementInfo[] = null;
  /**
   * Stays an empty array for this class, because the element declares no attributes.
   */
  private static AttributeInfo _attributeInfo[] = null;
  
	/**
	 * Describes the whole element as a sequence named Impresion. It is built lazily on first call
	 * and, unlike the two tables, is not fetched during init.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
  {
		if (_parentElementInfo  == null)
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Impresion", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
 		return _parentElementInfo;
	}
  
	protected ElementInfo[] getClassElementInfo() throws Exception
  {
    // The first init pays for all the reflective lookups below; every later instance gets the
    // array that already exists.
    if(_elementInfo == null)
    {
// Twenty-nine entries in slot order. Each entry looks up the getter, the setter and the flag
// reader by class name and method name as strings, so renaming the class or any of these methods
// without updating the strings breaks the lookup. Entries 1–20 use type_String with Preserve,
// 21–23 type_Integer, 24–26 type_Decimal and 27–29 type_Date, all with Collapse.
_elementInfo = new ElementInfo[]{
			new ElementInfoSeqPrimOpt("Personalizado_01", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_01" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_01", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_01" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_02", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_02" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_02", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_02" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_03", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_03" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_03", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_03" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_04", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_04" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_04", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_04" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_05", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_05" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_05", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_05" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_06", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_06" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_06", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_06" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_07", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_07" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_07", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_07" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_08", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_08" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_08", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_08" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_09", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_09" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_09", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_09" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_10", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_10" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_10", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_10" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_11", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_11" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_11", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_11" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_12", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_12" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_12", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_12" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_13", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_13" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_13", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_13" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_14", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_14" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_14", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_14" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_15", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_15" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_15", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_15" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_16", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_16" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_16", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_16" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_17", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_17" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_17", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_17" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_18", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_18" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_18", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_18" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_19", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_19" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_19", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_19" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_20", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_20" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_20", "java.lang.String" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_20" ), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_21", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_21" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_21", "java.math.BigInteger" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_21" ), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_22", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_22" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_22", "java.math.BigInteger" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_22" ), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_23", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_23" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_23", "java.math.BigInteger" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_23" ), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_24", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_24" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_24", "java.math.BigDecimal" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_24" ), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_25", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_25" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_25", "java.math.BigDecimal" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_25" ), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_26", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_26" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_26", "java.math.BigDecimal" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_26" ), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","","","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_27", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_27" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_27", "com.daltenex.ltxmllib12.DateTime" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_27" ), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","2000-01-01","2050-12-31","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_28", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_28" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_28", "com.daltenex.ltxmllib12.DateTime" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_28" ), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","2000-01-01","2050-12-31","","","-1")), 
			new ElementInfoSeqPrimOpt("Personalizado_29", "http://www.sii.cl/SiiDte", findGetterMethod( "MiveTro.SiiDte.Impresion", "getPersonalizado_29" ), findSetterMethod( "MiveTro.SiiDte.Impresion", "setPersonalizado_29", "com.daltenex.ltxmllib12.DateTime" ), findGetterMethod( "MiveTro.SiiDte.Impresion", "isValidPersonalizado_29" ), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1","-1","2000-01-01","2050-12-31","","","-1")) 
};
}
// Returns the shared array itself, so a change to any entry would affect every instance.
return _elementInfo;
 }
  
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    if(_attributeInfo == null)
    {
      // A zero-length array rather than null, so code that loops over the attributes simply finds
      // none.
      _attributeInfo = new AttributeInfo[0];
    }
    return _attributeInfo;
  }
  
}
