package com.daltenex.ltxmllib12;

import java.io.Serializable;

/**
 * Typesafe enumeration of the value conversions a collection applies; the public constants are not
 * final, so reassigning one changes what later comparisons match.
 */
public class ConversionType implements Serializable
{
    private static final long serialVersionUID = 4081869684095440574L;
    /**
     * Each constant is a distinct instance compared by identity; there is no readResolve here, so
     * a deserialized copy will not be == to any of these constants.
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
}
