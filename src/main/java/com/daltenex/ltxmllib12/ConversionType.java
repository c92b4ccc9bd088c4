/*
 * Defines a fixed set of shared ConversionType instances that tag which value conversion a
 * collection uses; for example, DateCol passes type_Date to its superclass. The constants are
 * compared by identity, so serialization must hand back the same instances. To do that, each
 * constant records its declaration position as its ordinal, and readResolve swaps a deserialized
 * copy for the constant with that ordinal.
 */
package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class ConversionType implements Serializable
{
    private static final long serialVersionUID = 4081869684095440574L;

    /**
     * Incremented once per constant as the static initializers run in textual order, so type_None
     * gets 0, type_HexBinary gets 1 and type_Integer gets 26.
     */
    private static int nextOrdinal = 0;

    /**
     * Serialized with each instance. Deserialization does not rerun this initializer, so a copy
     * that is read back keeps the ordinal it was written with, and nextOrdinal does not advance.
     */
    private final int ordinal = nextOrdinal++;

    /**
     * Each constant is a distinct instance compared by identity; readResolve maps a deserialized
     * copy back to the constant declared in the same place.
     */
    public static ConversionType type_None = new ConversionType();
    public static ConversionType type_HexBinary = new ConversionType();
    public static ConversionType type_Base64Binary = new ConversionType();
    public static ConversionType type_I1 = new ConversionType();
    public static ConversionType type_I2 = new ConversionType();
    public static ConversionType type_I4 = new ConversionType();
    public static ConversionType type_I8 = new ConversionType();
    public static ConversionType type_UI1 = new ConversionType();
    public static ConversionType type_UI2 = new ConversionType();
    public static ConversionType type_UI4 = new ConversionType();
    public static ConversionType type_UI8 = new ConversionType();
    public static ConversionType type_R4 = new ConversionType();
    public static ConversionType type_R8 = new ConversionType();
    public static ConversionType type_Duration = new ConversionType();
    public static ConversionType type_YearMonth = new ConversionType();
    public static ConversionType type_MonthDay = new ConversionType();
    public static ConversionType type_Year = new ConversionType();
    public static ConversionType type_Month = new ConversionType();
    public static ConversionType type_Day = new ConversionType();
    public static ConversionType type_Date = new ConversionType();
    public static ConversionType type_DateTime = new ConversionType();
    public static ConversionType type_Time = new ConversionType();
    public static ConversionType type_Char = new ConversionType();
    public static ConversionType type_String = new ConversionType();
    public static ConversionType type_Boolean = new ConversionType();
    public static ConversionType type_Decimal = new ConversionType();
    public static ConversionType type_Integer = new ConversionType();

    /**
     * Each case must match a constant's declaration position. Inserting a constant above
     * type_Integer shifts every later ordinal, so streams written earlier would resolve to
     * different constants unless these cases are renumbered to match.
     */
    private Object readResolve() throws ObjectStreamException
    {
        switch (ordinal)
        {
            case 0: return type_None;
            case 1: return type_HexBinary;
            case 2: return type_Base64Binary;
            case 3: return type_I1;
            case 4: return type_I2;
            case 5: return type_I4;
            case 6: return type_I8;
            case 7: return type_UI1;
            case 8: return type_UI2;
            case 9: return type_UI4;
            case 10: return type_UI8;
            case 11: return type_R4;
            case 12: return type_R8;
            case 13: return type_Duration;
            case 14: return type_YearMonth;
            case 15: return type_MonthDay;
            case 16: return type_Year;
            case 17: return type_Month;
            case 18: return type_Day;
            case 19: return type_Date;
            case 20: return type_DateTime;
            case 21: return type_Time;
            case 22: return type_Char;
            case 23: return type_String;
            case 24: return type_Boolean;
            case 25: return type_Decimal;
            case 26: return type_Integer;
        }
        // An ordinal outside 0 to 26 falls through, and the deserialized copy itself is returned,
        // which is not identical to any constant.
        return this;
    }
}
