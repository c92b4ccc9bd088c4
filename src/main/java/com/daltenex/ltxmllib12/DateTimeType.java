/*
 * Gives the XML Schema date and time kinds as shared instances whose text is the kind's name, with
 * yearZero marking an invalid year of zero. readResolve maps a deserialized copy back to the
 * shared instance with the same text, so these instances can be compared by identity.
 */
package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class DateTimeType implements Serializable
{
    private static final long serialVersionUID = 3900160970864360596L;
    public static DateTimeType yearZero = new DateTimeType("Invalid Year Zero");
    public static DateTimeType dateTime = new DateTimeType("dateTime");
    public static DateTimeType date = new DateTimeType("date");
    public static DateTimeType gYearMonth = new DateTimeType("gYearMonth");
    public static DateTimeType gYear = new DateTimeType("gYear");
    public static DateTimeType time = new DateTimeType("time");
    public static DateTimeType gDay = new DateTimeType("gDay");
    public static DateTimeType gMonth = new DateTimeType("gMonth");
    public static DateTimeType gMonthDay = new DateTimeType("gMonthDay");
    
    private final String text;
    
    private DateTimeType(String t) 
    {
    	text = t;
    }

	/**
	 * Returns the label given at construction, for example "gYearMonth".
	 */
	public final String toString() 
	{
		return text;
    }
	
    /**
     * Each literal here must stay equal to the matching constructor argument. Text that matches
     * none of them resolves to null rather than to a constant.
     */
    private Object readResolve() throws ObjectStreamException 
    {
    	if (text.compareTo("Invalid Year Zero") == 0)
    	    return yearZero;
    	
    	if (text.compareTo("dateTime") == 0)
    	    return dateTime;
    	
    	if (text.compareTo("date") == 0)
    	    return date;
    	
    	if (text.compareTo("gYearMonth") == 0)
    	    return gYearMonth;
    	
    	if (text.compareTo("gYear") == 0)
    	    return gYear;
    	
    	if (text.compareTo("time") == 0)
    	    return time;
    	
    	if (text.compareTo("gDay") == 0)
    	    return gDay;
    	
    	if (text.compareTo("gMonth") == 0)
    	    return gMonth;
    	
    	if (text.compareTo("gMonthDay") == 0)
    	    return gMonthDay;
		
    	return null;
    }

}
