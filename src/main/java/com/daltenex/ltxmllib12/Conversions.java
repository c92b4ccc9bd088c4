package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtInvalidParamException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts the basic xsd datatypes to and from their string equivalents.
 * 
 * The result of these conversions, if number, date, binary, or Boolean, are all 
 * strongly typed Java objects.
 * The formatting for numbers is the normal number formatting supported by the Java
 * runtime. Booleans are written as true/false.
 * 
 * Explicit type codes are required for cases when two basic xsd types are represented
 * by the same Java type. For example, ui1 and i2 are both represented as java.lang.Short
 * objects, so when converting them to strings there needs to be a way to tell which is which.
 */
public final class Conversions
{
	
	/**
	 * These three tokens are shared by the r4/r8 writers and readers, so a special value that is
	 * written out reads back as the same value. The readers compare them case-sensitively, so
	 * "inf" or "nan" are not matched here and go to the Java number parser instead.
	 */
	static private String NaNTxt = "NaN";
    static private String NegInfTxt = "-INF";
    static private String PosInfTxt = "INF" ;
      
    
    //----------------------
    // To String Functions
    //----------------------
    /**
     * Converts a hex binary data object to a string
     * @param value The binary data
     * @return String xsd encoded string (hex format)
     */
	static public String convertHexBinaryToString(BinaryData value)
    {
		return value.getAsHexString();
    }

	/**
     * Converts a Base64 binary data object to a string
     * @param value The binary data
     * @return String xsd encoded string (Base 64 format)
     */
	static public String convertBase64BinaryToString(BinaryData value)
    {
		return value.getAsBase64();
    }


    /**
     * Converts a named type i1 to a string
     * @param value i1
     * @return String xsd encoded string
     */
	static public String convertI1ToString(byte value)
    {
        return convertI1ToString(new Byte(value));
    }

    /**
     * Converts a named type i1 to a string
     * @param value i1
     * @return String xsd encoded string
     */
	static public String convertI1ToString(Byte value)
    {
		return value.toString();
    }

    /**
     * Converts a named type i2 to a string
     * @param value i2
     * @return String xsd encoded string
     */
	static public String convertI2ToString(short value)
    {
		return convertI2ToString(new Short(value));
    }

    /**
     * Converts a named type i2 to a string
     * @param value i2
     * @return String xsd encoded string
     */
	static public String convertI2ToString(Short value)
    {
		return value.toString();
    }

    /**
     * Converts a named type i4 to a string
     * @param value i4
     * @return String xsd encoded string
     */
	static public String convertI4ToString(int value)
    {
        return convertI4ToString(new Integer(value));
    }

    /**
     * Converts a named type i4 to a string
     * @param value i4
     * @return String xsd encoded string
     */
	static public String convertI4ToString(Integer value)
    {
		return value.toString();
    }

    /**
     * Converts a named type i8 to a string
     * @param value i8
     * @return String xsd encoded string
     */
	static public String convertI8ToString(long value)
    {
		return convertI8ToString(new Long(value));
    }

    /**
     * Converts a named type i8 to a string
     * @param value i8
     * @return String xsd encoded string
     */
	static public String convertI8ToString(Long value)
    {
		return value.toString();
    }

    /**
     * Converts a named type ui1 to a string
     * @param value ui1
     * @return String xsd encoded string
     */
	static public String convertUI1ToString(short value) throws LtInvalidValueException
    {
        // The primitive overloads box and delegate, so each range check lives only in the wrapper
        // overload.
        return convertUI1ToString(new Short(value));
    }

    /**
     * Converts a named type ui1 to a string
     * @param value ui1
     * @return String xsd encoded string
     */
	static public String convertUI1ToString(Short value) throws LtInvalidValueException
    {
		// ui1 is 0..255, which is more than a signed byte can hold, so it is carried as a Short
		// and the range is enforced here rather than by the type.
		if ((value.shortValue() < 0) || (value.shortValue() > 255))
		{
			throw new LtInvalidValueException("The value [" + value.toString() +"] does not fit in a "
				+ "ui1");
		}

		return value.toString();
    }

    /**
     * Converts a named type ui2 to a string
     * @param value ui2
     * @return String xsd encoded string
     */
	static public String convertUI2ToString(int value) throws LtInvalidValueException
    {
        return convertUI2ToString(new Integer(value));
    }

    /**
     * Converts a named type ui2 to a string
     * @param value ui2
     * @return String xsd encoded string
     */
	static public String convertUI2ToString(Integer value) throws LtInvalidValueException
    {
		// ui2 is 0..65535 (2^16−1), which is beyond short's 32767, so it is carried as an Integer.
		if ((value.intValue() < 0) || (value.intValue() > 65535))
		{
			throw new LtInvalidValueException("The value [" + value +"] does not fit in a "
				+ "ui2");
		}

		return value.toString();
    }

    /**
     * Converts a named type ui4 to a string
     * @param value ui4
     * @return String xsd encoded string
     */
	static public String convertUI4ToString(long value) throws LtInvalidValueException
    {
        return convertUI4ToString(new Long(value));
    }

    /**
     * Converts a named type ui4 to a string
     * @param value ui4
     * @return String xsd encoded string
     */
	static public String convertUI4ToString(Long value) throws LtInvalidValueException
    {
		// 4294967295 is 2^32−1, the top of ui4, and needs a Long to hold it.
		if ((value < 0 ) || (value > 4294967295L))
		{
			throw new  LtInvalidValueException("The value [" + value +"] does not fit in a "
				+ "ui4");
		}
		return value.toString();
    }

    /**
     * Converts a named type ui8 to a string
     * @param value ui8
     * @return String xsd encoded string
     */
	static public String convertUI8ToString(long value) throws LtInvalidValueException
    {
		return convertUI8ToString(new Long(value));
    }

    /**
     * Converts a named type ui8 to a string
     * @param value ui8
     * @return String xsd encoded string
     */
	static public String convertUI8ToString(Long value) throws LtInvalidValueException
    {
		// Only the sign is checked. The upper bound is Long.MAX_VALUE (2^63−1), because that is
		// the most a Long can carry.
		if (value < 0)
		{
			throw new LtInvalidValueException("The value [" + value +"] does not fit in a "
				+ "ui8");
		}
      
        return value.toString();
    }

    /**
     * Converts a named type r4 to a string
     * @param value r4
     * @return String xsd encoded string
     */
	static public String convertR4ToString(float  value)
    {
		return convertR4ToString(value, null);
    }

    /**
     * Converts a named type r4 to a string
     * @param value r4
     * @return String xsd encoded string
     */
	static public String convertR4ToString(Float value)
    {
		return convertR4ToString(value.floatValue(), null);
    }

   /**
     * Converts a named type r4 to a canonical string
     * @param value r4
     * @return String xsd encoded string
     */
	static public String convertR4ToString(float  value, String rounding)
    {
		// NaN must be tested with isNaN because NaN compares unequal to everything, itself
		// included. The infinities must be caught before the fall-through, because Float.toString
		// would write them as "Infinity" and "-Infinity" instead of the INF tokens.
		if (Float.isNaN(value))
        {
            return NaNTxt;
        }

        if (Float.NEGATIVE_INFINITY == value)
        {
            return NegInfTxt;
        }

        if (Float.POSITIVE_INFINITY == value)
        {
            return PosInfTxt;
        }

        // NOTE: we simply call toString on the Java primitive. This does not provide 
        // any of the features required to perform rounding etc for XML.
        return Float.toString(value);
    }

   /**
     * Converts a named type r4 to a string
     * @param value r4
     * @return String xsd encoded string
     */
	static public String convertR4ToString(Float  value, String rounding)
    {
		return convertR4ToString(value.floatValue(), rounding);
    }

   /**
     * Converts a named type r8 to a string
     * @param value r8
     * @return String xsd encoded string
     */
	static public String convertR8ToString(double value)
    {
		return convertR8ToString(value, null);
    }


    /**
     * Converts a named type r8 to a string
     * @param value r8
     * @return String xsd encoded string
     */
	static public String convertR8ToString(Double value)
    {
		return convertR8ToString(value.doubleValue(), null);
    }


  /**
     * Converts a named type r8 to a canonical string
     * @param value r8
     * @return String xsd encoded string
     */
	static public String convertR8ToString(double value, String rounding)
    {
		if (Double.isNaN(value))
        {
            return NaNTxt;
        }

        if (Double.NEGATIVE_INFINITY == value)
        {
            return NegInfTxt;
        }

        if (Double.POSITIVE_INFINITY == value)
        {
            return PosInfTxt;
        }

        // Finite values use Java's own form, which always has a decimal point and switches to
        // exponent notation outside 10^-3 to 10^7. For example, 5 becomes "5.0", 12345678 becomes
        // "1.2345678E7" and 0.0001 becomes "1.0E-4".
        return Double.toString(value);

    }

    /**
     * Converts a named type r8 to a string
     * @param value r8
     * @return String xsd encoded string
     */
	static public String convertR8ToString(Double value, String rounding)
    {
		return convertR8ToString(value.doubleValue(), rounding);
    }

    /**
     * Converts a duration object to a string
     * @param value duration
     * @return String xsd encoded string
     */
	static public String convertDurationToString(Duration value)
    {
        return value.toString();
    }

    /**
     * Converts a YearMonth object containing a gYearMonth value to a string
     * @param value gYearMonth (represented as a DateTime object of type gYearMonth)
     * @return String xsd encoded string
     */
	static public String convertYearMonthToString(DateTime value) throws LtInvalidValueException
    {
		// The value's own type must match exactly. A dateTime value is rejected here rather than
		// narrowed to a gYearMonth, and the same rule holds for each date writer below.
		if (value.getType() != DateTimeType.gYearMonth)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "gYearMonth");
		}
		return value.toString("s");
    }
    
    /**
     * Converts a MonthDay object containing a gMonthDay value to a string
     * @param value gMonthDay (represented as a DateTime object of type gMonthDay)
     * @return String xsd encoded string
     */
	static public String convertMonthDayToString(DateTime value) throws LtInvalidValueException
    {
		if (value.getType() != DateTimeType.gMonthDay)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "gMonthDay");
		}
		return value.toString("s");

    }

    /**
     * Converts a Year object containing a gYear value to a string
     * @param value gYear (represented as a DateTime object of type gYear)
     * @return String xsd encoded string
     */
	static public String convertYearToString(DateTime value) throws LtInvalidValueException
    {
		if (value.getType() != DateTimeType.gYear)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "gYear");
		}
		return value.toString("s");
    }

    /**
     * Converts a Month object containing a gMonth value to a string
     * @param value gMonth (represented as a DateTime object of type gMonth)
     * @return String xsd encoded string
     */
	static public String convertMonthToString(DateTime value) throws LtInvalidValueException
    {
		if (value.getType() != DateTimeType.gMonth)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "gMonth");
		}
		return value.toString("s");
    }

    /**
     * Converts a gDay object to a string
     * @param value gDay (represented as a DateTime object of type gDay)
     * @return String xsd encoded string
     */
	static public String convertDayToString(DateTime value) throws LtInvalidValueException
    {
		if (value.getType() != DateTimeType.gDay)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "gDay");
		}
		return value.toString("s");
    }

        
    /**
     * Converts a date object containing a date value to a string
     * @param value date (represented as a DateTime object of type date)
     * @return String xsd encoded string
     */
	static public String convertDateToString(DateTime value) throws LtInvalidValueException
    {
		if (value.getType() != DateTimeType.date)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "date");
		}
		return value.toString("s");
    }

    /**
     * Converts a datetime object containing a datetime value to a string
     * @param value date (represented as a DateTime object of type DateTime)
     * @return String xsd encoded string
     */
	static public String convertDateTimeToString(DateTime value) throws LtInvalidValueException
    {
		if (value.getType() != DateTimeType.dateTime)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "dateTime");
		}
		return value.toString("s");
    }
    
    /**
     * Converts a datetime object containing a time value to a string
     * @param value date (represented as a DateTime object of type Time)
     * @return String xsd encoded string
     */
	static public String convertTimeToString(DateTime value) throws LtInvalidValueException
    {
		if (value.getType() != DateTimeType.time)
		{
			throw new LtInvalidValueException("The value [" + value.toString("s") + "] must be type "
				+ "time");
		}
		return value.toString("s");
    }   
    
    /**
    * Converts a char to a string
    * @param value char
    * @return String xsd encoded string
    */
	static public String convertCharToString(char value)
    {
		return convertCharToString(new Character(value));
    }

    /**
     * Converts a char to a string
     * @param value char
     * @return String xsd encoded string
     */
	static public String convertCharToString(Character value)
    {
      return value.toString() ;  
    }

    /**
     * Converts a String to a string (ie just returns the string)
     * @param value String
     * @return String xsd encoded string
     */
	static public String convertStringToString(String value)
    {
		return value;
    }

    /**
     * Converts a boolean to a string
     * @param value boolean
     * @return String xsd encoded string
     */
	static public String convertBooleanToString(boolean value)
    {
		// The output is always lowercase, which is one of the forms the reader accepts.
		return value ? "true" : "false";
    }

    /**
     * Converts a boolean to a string
     * @param value boolean
     * @return String xsd encoded string
     */
	static public String convertBooleanToString(Boolean value)
    {
        return convertBooleanToString(value.booleanValue());
    }

    /**
     * Converts a BigDecimal to a string
     * @param value BigDecimal
     * @return String xsd encoded string
     */
	static public String convertDecimalToString(BigDecimal value)
    {
		// toString may use exponent notation, for example "1E+3". The overload that takes rounding
		// writes the plain form instead.
		return value.toString();
    }

    /**
     * Converts a BigDecimal to a string
     * @param value BigDecimal
     * @return String xsd encoded string
     */
	static public String convertDecimalToString(BigDecimal value, String rounding)
    {
		// This goes through BigDecimalToString, so a value such as 1E+3 is written as "1000".
		return BigDecimalToString(value);
    }

    /**
     * Converts a BigInteger to a string
     * @param value BigInteger
     * @return String xsd encoded string
     */
	static public String convertIntegerToString(BigInteger value)
    {
		return value.toString();
    }

    // ----------------------------
    // Generic ToString Function
    //-----------------------------

	/** 
     * A generic function to convert a supplied value to the string representation for the XML (xsd) type that
     * is listed as the first argument.
     *   
     * @param type Method called will base on this type code
     * @param valueToConvert An object of the (Java) type to be converted. 
     *        WARNING: Passing in the incorrect type will raise an exception
     * @param rounding Passed on to the r4, r8 and decimal conversions.
     * @return The xsd string representation of the date type
     *     
     * @throws LtInvalidValueException
     *    	Thrown if the value does not fit the type or the type code is unknown
     */
	static public String toString(ConversionType type, Object valueToConvert, String rounding)
     throws LtInvalidValueException
    {
		if (type == ConversionType.type_HexBinary)
		{
			// Each branch casts to the exact wrapper that fromString returns for the same type
			// code. A value of another Java type, such as an Integer passed for type_I8, raises
			// ClassCastException rather than being widened.
			return Conversions.convertHexBinaryToString((com.daltenex.ltxmllib12.BinaryData) valueToConvert);
		}
		
		if (type == ConversionType.type_Base64Binary)
		{
			return Conversions.convertBase64BinaryToString((com.daltenex.ltxmllib12.BinaryData) valueToConvert);
		}
	       
		if (type == ConversionType.type_I1)
		{
			return Conversions.convertI1ToString((Byte) valueToConvert);
		}
	    
		if (type == ConversionType.type_I2)
		{
			return Conversions.convertI2ToString((Short) valueToConvert);
		}
	    
		if (type == ConversionType.type_I4)
		{
			return Conversions.convertI4ToString((Integer) valueToConvert);
		}
	    
		if (type == ConversionType.type_I8)
		{
			return Conversions.convertI8ToString((Long) valueToConvert);
		}
        
		// The unsigned codes take the next larger wrapper, matching what fromString produces: ui1
		// is a Short, ui2 an Integer, and ui4 and ui8 a Long.
		if (type == ConversionType.type_UI1)
		{
			return Conversions.convertUI1ToString((Short) valueToConvert);
		}
	    
		if (type == ConversionType.type_UI2)
		{
			return Conversions.convertUI2ToString((Integer) valueToConvert);
		}
	    
		if (type == ConversionType.type_UI4)
		{
			return Conversions.convertUI4ToString((Long) valueToConvert);
		}
	    
		if (type == ConversionType.type_UI8)
		{
			return Conversions.convertUI8ToString((Long) valueToConvert);
		}
       
		if (type == ConversionType.type_R4)
		{
			return Conversions.convertR4ToString((Float) valueToConvert,rounding);
		}
	    
		if (type == ConversionType.type_R8)
		{
			return Conversions.convertR8ToString((Double) valueToConvert,rounding);
		}

		if (type == ConversionType.type_Duration)
		{
			return Conversions.convertDurationToString((Duration) valueToConvert);
		}
	    
		if (type == ConversionType.type_YearMonth)
		{
			return Conversions.convertYearMonthToString((DateTime) valueToConvert);
		}
	    
		if (type == ConversionType.type_MonthDay)
		{
			return Conversions.convertMonthDayToString((DateTime) valueToConvert);
		}
	    
		if (type == ConversionType.type_Year)
		{
			return Conversions.convertYearToString((DateTime) valueToConvert);
		}
	    
		if (type == ConversionType.type_Month)
		{
			return Conversions.convertMonthToString((DateTime) valueToConvert);
		}
	    
		if (type == ConversionType.type_Day)
		{
			return Conversions.convertDayToString((DateTime) valueToConvert);
		}
	    
		if (type == ConversionType.type_Date)
		{
			return Conversions.convertDateToString((DateTime) valueToConvert);
		}
	    
		if (type == ConversionType.type_DateTime)
		{
			return Conversions.convertDateTimeToString((DateTime) valueToConvert);
		}

		if (type == ConversionType.type_Time)
		{
			return Conversions.convertTimeToString((DateTime) valueToConvert);
		}

		if (type == ConversionType.type_Char)
		{
			return Conversions.convertCharToString((Character) valueToConvert);
		}
        
		if (type == ConversionType.type_String)
		{
			// A null String is returned unchanged. The other branches call methods on the value
			// and so need it non-null.
			return Conversions.convertStringToString((String) valueToConvert);
		}
        
		if (type == ConversionType.type_Boolean)
		{
			return convertBooleanToString((Boolean) valueToConvert);
		}
	        
		if (type == ConversionType.type_Decimal)
		{
			return Conversions.convertDecimalToString( (BigDecimal) valueToConvert,rounding);
		}
	    
		if (type == ConversionType.type_Integer)
		{
			return Conversions.convertIntegerToString((BigInteger) valueToConvert);
		}
       // invalid as no caller should do this
        
		throw new LtInvalidValueException("unknown conversion type [" + type.toString() + "]");
    }

    //--------------------------
    // From String Conversions
    //--------------------------
    /**
     * Convert a string to a binary hex value
     * @param value The string to convert 
     * @param whitespaces The whitespace rule applied to the string before it is decoded
     * @return The binary data, or null if it could not be created
     */
	static public com.daltenex.ltxmllib12.BinaryData convertHexBinaryFromString(String value, WhitespaceRule whitespaces)
    {
		// If the binary data cannot be built, the result is null rather than an exception, so
		// callers must check it. The "Hex" and "Base64" arguments select the encoding BinaryData
		// decodes.
		com.daltenex.ltxmllib12.BinaryData return_hexBinaryData = null;
		
		try
		{
			return_hexBinaryData = new BinaryData(WhitespaceUtils.applyRule(whitespaces, value), "Hex");
		} catch (LtInvalidParamException lv)
		{
			lv.printStackTrace();
		}
		
		return return_hexBinaryData;
    }

    /**
     * Convert a string to a binary Base64 value 
     * @param value The string to convert 
     * @param whitespaces The whitespace rule applied to the string before it is decoded
     * @return The binary data, or null if it could not be created
     */
	static public com.daltenex.ltxmllib12.BinaryData convertBase64BinaryFromString(String value, WhitespaceRule whitespaces)
    {
		com.daltenex.ltxmllib12.BinaryData return_base64BinaryData =  null;
		
		try
		{
			return_base64BinaryData = new BinaryData(WhitespaceUtils.applyRule(whitespaces, value), "Base64");
		} catch (LtInvalidParamException lv)
		{
			lv.printStackTrace();
		}
		return return_base64BinaryData;
    }


    /** 
     * Converts a string to the i1 primitive
     * @param value the string to convert
     * @return the i1 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to i1
     */ 
	static public byte convertI1FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
    	// This starts empty so that, if the whitespace rule cannot be applied, the parse sees an
    	// empty string. The number parse rejects it, and the error reports the caller's original
    	// value.
    	String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        try
        {
            // Only decimal digits with an optional sign are accepted, in the range -128..127.
            // "128" or "0x10" raise NumberFormatException. This parse does not trim, so any spaces
            // the whitespace rule leaves make the value invalid.
            return (new Byte (_input)).byteValue();                
        }
        catch (java.lang.NumberFormatException nfe)
        {
			throw new LtInvalidValueException("The value [" + value + "] can not be converted to a i1");
        }
    }

    
    /** 
     * Converts a string to the i2 primitive
     * @param value the string to convert
     * @return the i2 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to i2
     */ 
	static public short convertI2FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
    	String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}

        try
        {
            return new Short(_input).shortValue(); 
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value [" + value + "] can not be converted to a i2");
        }
    }


    /** 
     * Converts a string to the i4 primitive
     * @param value the string to convert
     * @return the i4 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to i4
     */ 
	static public int convertI4FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		
    	String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        try
        {
            return new Integer(_input).intValue(); 
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value [" + value + "] can not be converted to a i4");
        }
    }

    
    /** 
     * Converts a string to the i8 primitive
     * @param value the string to convert
     * @return the i8 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to i8
     */ 
	static public long convertI8FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        try
        {
            return new Long(_input).longValue(); 
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value [" + value + "] can not be converted to a i8");
        }
    }

        
    /** 
     * Converts a string to the ui1 primitive
     * @param value the string to convert
     * @return the ui1 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to ui1
     */ 
	static public short convertUI1FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        try
        {
			// Parsing as a short first means "300" parses and then fails the 0..255 check, while
			// "40000" fails the parse itself; both end with the same message. The range exception
			// thrown inside the try is not a NumberFormatException, so it passes the catch
			// unchanged.
			short val = new Short(_input).shortValue();
			if ((val < 0) || (val > 255))
			{
				throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui1");
			}
			return val;
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui1");
        }
        
    }

        
    /** 
     * Converts a string to the ui2 primitive
     * @param value the string to convert
     * @return the ui2 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to ui2
     */ 
	static public int convertUI2FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
		
        try
        {
			// "70000" and "-1" both pass the int parse and then fail the 0..65535 check.
			int val = new Integer(_input).intValue();
			if ((val < 0) || (val > 65535))
			{
				throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui2");
			}
			return val;
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui2");
        }
 
    }


    /** 
     * Converts a string to the ui4 primitive
     * @param value the string to convert
     * @return the ui4 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to ui4
     */ 
	static public long convertUI4FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        try
        {
			// Parsed as a long so that values up to 4294967295 fit. "4294967296" parses but is out
			// of range.
			long val = new Long(_input).longValue();
			if ((val < 0) || (val > 4294967295L))
			{
				throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui4");
			}
			return val;
        }
        catch (java.lang.NumberFormatException nfe)
        {
			throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui4");
        }
    }
        
    /** 
     * Converts a string to the ui8 primitive
     * @param value the string to convert
     * @return the ui8 extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to ui8
     */ 
	static public long convertUI8FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
		
        try
        {
			// Values above 9223372036854775807 fail the long parse and are reported as not
			// convertible, so the readable range is 0..2^63−1.
			long val = new Long(_input).longValue();
			if (val < 0)
			{
				throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui8");
			}
			return val;
        }
        catch (java.lang.NumberFormatException nfe)
        {
			throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a ui8");
        }
    }

        
    /** 
     * Converts a string to the r4 primitive
     * @param value the string to convert
     * @return the r4 extracted from input
     * @throws LtInvalidValueException if the string cannot be converted to r4
     */ 
	static public float convertR4FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException

    {
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
		
		
        try
        {
			float val;
			// The XML tokens are checked before the numeric parse because Java's parser rejects
			// "INF" and "-INF". Anything else goes to new Float, which also accepts Java forms
			// such as "Infinity", "1.5f" or hex floats, and which ignores leading and trailing
			// spaces.
			if(NaNTxt.equals(_input))
			{
				val = Float.NaN;
			}
			else if (NegInfTxt.equals(_input))
			{
				val = Float.NEGATIVE_INFINITY;
			}
			else if (PosInfTxt.equals(_input))
			{
				val = Float.POSITIVE_INFINITY;
			}
			else
			{
				// A value beyond float range, such as "1e39", gives infinity rather than an
				// exception, and a very small value rounds to 0.0.
				val = new Float(_input).floatValue();
			}
            return val;
        }
        catch (java.lang.NumberFormatException nfe)
        {
			throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a i4");
        }
    }

    
    /** 
     * Converts a string to the r8 primitive
     * @param value the string to convert
     * @return the r8 extracted from input
     * @throws LtInvalidValueException if the string cannot be converted to r8
     */ 
	static public double convertR8FromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
		
        try
        {
        	double val;
        	// The same order as the r4 reader applies here. A value beyond double range, such as
        	// "1e400", parses to infinity rather than failing.
        	if (NaNTxt.equals(_input))
        	{
        		val = Double.NaN;
        	}
        	else if (NegInfTxt.equals(_input))
        	{
        		val = Double.NEGATIVE_INFINITY;
        	}
        	else if (PosInfTxt.equals(_input))
        	{
         		val = Double.POSITIVE_INFINITY;
        	}
        	else
        	{
        		val = new Double (_input).doubleValue();
        	}
        	
            return  val;
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value ["+ value +"] can not be converted to a i4");
        }
    }

    
    /** 
     * Converts a string to a duration primitive
     * @param value the string to convert
     * @return the duration extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to duration
     */ 
	static public Duration convertDurationFromString (String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        // Whitespace is applied before parseXSDDuration, and the Duration is returned as that
        // parse filled it in.
        Duration dur = new Duration();
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        dur.parseXSDDuration(_input);
        return dur;
    }

    
    /** 
     * Converts a string to a yearmonth type primitive
     * @param value the string to convert
     * @return the yearMonth extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to yearMonth
     */ 
	static public DateTime convertYearMonthFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        // The DateTime is given its target type before parsing. gYearMonth, gMonthDay, gYear,
        // gMonth, gDay and date all go through parseXSDDate, while dateTime and time use
        // parseXSDDateTime and parseXSDTime.
        DateTime temp = new DateTime(DateTimeType.gYearMonth);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        temp.parseXSDDate(_input);
        return temp;
    }
    
    /** 
     * Converts a string to a monthday type primitive
     * @param value the string to convert
     * @return the monthDay extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to monthDay
     */ 
	static public DateTime convertMonthDayFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        DateTime temp = new DateTime(DateTimeType.gMonthDay);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        temp.parseXSDDate(_input);
        return temp;
    }

    
    
        
    /** 
     * Converts a string to a year type primitive
     * @param value the string to convert
     * @return the year extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to year
     */ 
	static public DateTime convertYearFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        DateTime temp = new DateTime(DateTimeType.gYear);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        temp.parseXSDDate(_input);
        return temp;
    }
    
    
        
    /** 
     * Converts a string to a gmonth type primitive
     * @param value the string to convert
     * @return the gmonth extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to gmonth
     */ 
	static public DateTime convertMonthFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        DateTime temp = new DateTime(DateTimeType.gMonth);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}

        temp.parseXSDDate(_input);
        return temp;
    }
    
    
    /** 
     * Converts a string to a day type primitive
     * @param value the string to convert
     * @return the day extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to day
     */ 
	static public DateTime convertDayFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        DateTime temp = new DateTime(DateTimeType.gDay);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        temp.parseXSDDate(_input);
        return temp;
    }
    
    
        
    /** 
     * Converts a string to a datetime type primitive
     * @param value the string to convert
     * @return the datetime extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to datetime
     */ 
	static public DateTime convertDateTimeFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        DateTime temp = new DateTime(DateTimeType.dateTime);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        temp.parseXSDDateTime(_input);
        return temp;
    }
    
    
    /** 
     * Converts a string to a time type primitive
     * @param value the string to convert
     * @return the time extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to time
     */ 
	static public DateTime convertTimeFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        DateTime temp = new DateTime(DateTimeType.time);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        temp.parseXSDTime(_input);
        return temp;
    }
    
    


    
    
    /** 
     * Converts a string to a date type primitive
     * @param value the string to convert
     * @return the date extracted from input 
     * @throws LtInvalidValueException if the string cannot be converted to date
     */ 
	static public DateTime convertDateFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
        DateTime temp = new DateTime(DateTimeType.date);
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        temp.parseXSDDate(_input);
        return temp;
    }

    
     
    

    /**
     * Converts a string to a char
     * @param value the string to convert
     * @return char extracted from input
     * @throws LtInvalidValueException if the string cannot be converted
     */
 
	static public char convertCharFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
	{
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
		// if its is only one char long
		if (_input.length() == 1)
		{
			return _input.charAt(0);           
		}
		else
		{
			throw new LtInvalidValueException("The value [" + value +"] can not be a char as it is either empty of greater than 1 char long");
		}

    }

    /**
     * Converts a string to a string (applies the whitespace rule only)
     * @param value the string to convert
     * @return string after the whitespace rule has been applied
     * @throws LtInvalidValueException if the string cannot be converted
     */
	static public String convertStringFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		// If the whitespace rule fails, the result is the empty string rather than the input.
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
		
        return _input;
    }
        
    /**
     * Converts a string to a boolean. Valid values are 'true', 'false', '1', or '0'
     * @param value the string to convert
     * @return the boolean extracted from input
     * @throws LtInvalidValueException if the string cannot be converted
     */
	static public boolean convertBooleanFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
    	String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        // The comparison ignores case, so "TRUE" and "False" are accepted as well as the lowercase
        // forms. "yes" or an empty string is rejected.
        if( _input.equalsIgnoreCase("true") || _input.equalsIgnoreCase("1"))             
            return true;
        else if  (_input.equalsIgnoreCase("false") || _input.equalsIgnoreCase("0"))
            return false;
        else
            throw new LtInvalidValueException("A Boolean Value read from an XML document was invalid [" + value + "]. Valid values are 'true', 'false', '1', or '0'");
    }




    /**
     * Converts a string to a decimal
     * @param value the string to convert
     * @return BigDecimal extracted from input
     * @throws LtInvalidValueException if the string cannot be converted
     */
	static public BigDecimal convertDecimalFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		String _input = "";

    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        try
        {
            // BigDecimal accepts exponent forms such as "1.5E3" and keeps the scale, so "1.50" is
            // held with two decimal places.
            return new BigDecimal(_input); 
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value [" + value + "] can not be converted to a BigDecimal");
        }
    }


     /**
     * Converts a string to a integer
     * @param value the string to convert
     * @return BigInteger extracted from input
     * @throws LtInvalidValueException if the string cannot be converted
     */
	static public BigInteger convertIntegerFromString(String value, WhitespaceRule whitespaces) throws LtInvalidValueException
    {
		String _input = "";
    	
    	try
    	{
   	    	_input = WhitespaceUtils.applyRule(whitespaces, value);
    	} catch (LtInvalidParamException lv)
    	{
    		lv.printStackTrace();
    	}
        try
        {
            // Only whole numbers are accepted: "10" parses, while "10.0" and "1E3" do not.
            return new BigInteger(_input); 
        }
        catch (java.lang.NumberFormatException nfe)
        {
            throw new LtInvalidValueException("The value [" + value + "] can not be converted to a BigInteger");
        }
    }

    //----------------------------
    // Generic FromString function
    // ----------------------------
    /**
     * Converts a string to the type specified in the first argument. Weak type return types are
     * returned as <i>Object</i> references, but these are always a the equivalent strong type.
     * 
     * @param type a conversion type code
     * @param input The string to attempt to convert
     * @param whitespaces The whitespace rule applied to the string before it is converted
     * @return An object, of the strong type matching the conversion type. Will throw an exception if the string does not match the type for the conversion
     */
	static public Object fromString(ConversionType type, String input, WhitespaceRule whitespaces)
     throws LtInvalidValueException
    {
		// Each branch returns the wrapper that toString casts to for the same code, so a value
		// read here can be written back with the same code. The base64 branch can return
		// null where decoding failed.
		if (type == ConversionType.type_HexBinary)
		{
			com.daltenex.ltxmllib12.BinaryData hexValue = convertHexBinaryFromString(input, whitespaces);
			if (hexValue == null)
			{
				throw new LtInvalidValueException("The value [" + input + "] can not be converted to a hexBinary");
			}
			return hexValue;
		}
		
		if (type == ConversionType.type_Base64Binary)
		{
			return convertBase64BinaryFromString(input, whitespaces);
		}
	    
		if (type == ConversionType.type_I1)
		{
			return new Byte(convertI1FromString(input, whitespaces));
		}
	    
		if (type == ConversionType.type_I2)
		{
			return new Short(convertI2FromString(input, whitespaces));
		}
	    
		if (type == ConversionType.type_I4)
		{
			return new Integer(convertI4FromString(input, whitespaces));
		}
	    
		if (type == ConversionType.type_I8)
		{
			return new Long (convertI8FromString(input, whitespaces));
		}
        
		if (type == ConversionType.type_UI1)
		{
			return new Short(convertUI1FromString(input, whitespaces));
		}
	    
		if (type == ConversionType.type_UI2)
		{
			return new Integer(convertUI2FromString(input, whitespaces));
		}
	    
		if (type == ConversionType.type_UI4)
		{
			return new Long (convertUI4FromString(input, whitespaces));
		}
	    
		if (type == ConversionType.type_UI8)
		{
			return new Long (convertUI8FromString(input, whitespaces));
		}
       
		if (type == ConversionType.type_R4)
		{
			return new Float(convertR4FromString(input, whitespaces));
		}
	    
		if (type == ConversionType.type_R8)
		{
			return new Double (convertR8FromString(input, whitespaces));
		}
        
		if (type == ConversionType.type_Duration)
		{
			return convertDurationFromString(input, whitespaces);
		}

		if (type == ConversionType.type_YearMonth)
		{
			 return convertYearMonthFromString(input, whitespaces);
		}
        
		if (type == ConversionType.type_MonthDay)
		{
			return convertMonthDayFromString(input, whitespaces);
		}
        
		if (type == ConversionType.type_Year)
		{
			return convertYearFromString(input, whitespaces);
		}
        
		if (type == ConversionType.type_Month)
		{
			return convertMonthFromString(input, whitespaces);
		}
        
		if (type == ConversionType.type_Day)
		{
			return convertDayFromString(input, whitespaces);
		}
        
		if (type == ConversionType.type_Date)
		{
			return convertDateFromString(input, whitespaces);
		}
        
		if (type == ConversionType.type_DateTime)
		{
			return convertDateTimeFromString(input, whitespaces);
		}

		if (type == ConversionType.type_Time)
		{
			return convertTimeFromString(input, whitespaces);
		}

		if (type == ConversionType.type_Char)
		{
			return new Character(convertCharFromString(input, whitespaces));
		}
        
		if (type == ConversionType.type_String)
		{
			return convertStringFromString(input, whitespaces);
		}
        
		if (type == ConversionType.type_Boolean)
		{
			return new Boolean(convertBooleanFromString(input, whitespaces));
		}
	        
		if (type == ConversionType.type_Decimal)
		{
			return convertDecimalFromString(input, whitespaces);
		}
	    
		if (type == ConversionType.type_Integer)
		{
			return convertIntegerFromString(input, whitespaces);
		}
       // invalid as no caller should do this
        
		throw new LtInvalidValueException("unknown conversion type [" + type.toString() + "]");
    }



// if big decimals are present, we should use toPlainString if
// it is available via reflection
	static private Method plainStringMethod = null;

	/**
	 * Writes the decimal without an exponent when the runtime's BigDecimal has toPlainString. For
	 * example, new BigDecimal("1E+3") gives "1000" rather than the "1E+3" that toString produces.
	 * The method is found by reflection and cached in plainStringMethod, so the lookup normally
	 * runs once. If the lookup throws, the field stays null and the lookup is tried again on the
	 * next call.
	 */
	static protected String BigDecimalToString (BigDecimal value)
	{
		if (plainStringMethod == null)
		{
			try
			{
				Method[] allMethods;

				Class bigDecimalClass = Class.forName("java.math.BigDecimal");
				allMethods = bigDecimalClass.getMethods();
				// find the method
				for (int i = 0; i < allMethods.length; i++)
				{
					// Matching on the name alone is enough because BigDecimal declares a single
					// toPlainString, with no arguments, and the invoke below depends on that.
					if (allMethods[i].getName().equals("toPlainString"))
					{
						plainStringMethod = allMethods[i];
						break;
					}
				}
				if (plainStringMethod == null)
				{
					// Falling back to the toString Method keeps the invoke path the same. The
					// output then matches value.toString(), exponent form included.
					plainStringMethod =	bigDecimalClass.getMethod("toString");
				}
			}
			catch (java.lang.Throwable tr)
			{
				// this is ok, we will just use toString
				System.out.println(tr);
			}
		}

		// Reached only when the reflective lookup threw. In that case the output may be in
		// exponent form.
		if (plainStringMethod == null)
		{
 			return value.toString();
		}


		try
		{
			// Invoked with no arguments on the given value. Any failure here drops back to plain
			// toString below.
			return (String) plainStringMethod.invoke(value);
		}
		catch (java.lang.Throwable tr)
		{
			return value.toString();
		}
	}
}
