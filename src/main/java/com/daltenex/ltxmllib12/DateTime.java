package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * <p> The DateTime object represents a range of XSD Date/Time types.<br>
 * The types are: dateTime, time, date, gYearMonth, gYear, gMonthDay,
 * gDay, gMonth </p>
 * 
 */
public final class DateTime implements Serializable, Cloneable
{

  private static final long serialVersionUID = -8634299546041258567L;

  // time fields
  private DateTimeType          type        = DateTimeType.dateTime;
  /**
   * For types with a year it lies in -9999..9999 and is non-zero, with negative values for BC
   * years. Types without a year keep 0.
   */
  private short                 year        = 0;
  /**
   * 1..12 where the type has a month, otherwise 0. The same rule of 0 for an absent field holds
   * for every field below.
   */
  private byte                  month       = 0;
  private byte                  day         = 0;
  private byte                  hour        = 0;
  private byte                  minute      = 0;
  private byte                  second      = 0;
  /**
   * Each fraction field holds 0..999. Milli, micro and nano together give nine digits of a second.
   */
  private short                 milliSecond = 0;
  private short                 microSecond = 0;
  private short                 nanoSecond  = 0;
  /**
   * utc is true for any zone marker, whether 'Z' or a numeric offset. timeZoneSet is true only for
   * a numeric offset. toString, compareTo and the zone getters rely on this split.
   */
  private boolean               utc         = false;
  private boolean               timeZoneSet = false;
  /**
   * The offset's sign lives in zoneHour, which ranges over -23..23; zoneMinute is 0..59.
   */
  private byte                  zoneMinute  = 0;
  private byte                  zoneHour    = 0;

  /**
   * Days before each month in a common year, indexed by month - 1. The last entry is the year
   * total.
   */
  private static final short    cumulativeDays[] =
                                                     {
      // @formatter:off
      0,31,59,90,120,151,181,212,243,273,304,334,365, 
      // @formatter:on
                                                     };
  /**
   * February holds 29 so that gMonthDay can accept 29 February. The date checks reject the leap
   * day separately in common years.
   */
  private static final byte     daysInMonth[]    = {
      // @formatter:off
      31,29,31,30,31,30,31,31,30,31,30,31, 
      // @formatter:on
                                                 };

  // -------------------------------------------------------------------------
  // API Methods
  // -------------------------------------------------------------------------
  /**
   * returns the current system date/time
   * 
   * @param useTimeZone
   * @return DateTime object
   */
  public static DateTime getCurrentTime(boolean useTimeZone)
  {
    DateTime dt = new DateTime();

    try
    {
      // Takes the current time in the default zone. setAll beneath it validates the fields.
      dt.setDateTime(new GregorianCalendar(), useTimeZone);
    }
    catch (LtInvalidValueException e)
    {
      e.printStackTrace();
    }
    catch (LtInvalidStateException e)
    {
      e.printStackTrace();
    }

    return dt;
  }

  /**
   * constructs a DateTime object set to the zero date of type DateTimeType.yearZero. (<b>This is the
   * default.</b>)
   */
  public DateTime()
  {
    reset();
  }

  /**
   * constructs a DateTime object set to the zero date of the specified type.
   * @param returnType format of datetime
   * 
   */
  public DateTime(final DateTimeType returnType)
  {
    reset();
    this.type = returnType;
  }

  /**
   * constructs a DateTime object using the specified DateTimeType, New datetime string
   * @param returnType    format of datetime
   * @param dateTimeStr   datetime string
   * @throws LtInvalidValueException invalid date 
   */
  public DateTime(final DateTimeType returnType, final String dateTimeStr)
      throws LtInvalidValueException
  {
    // Types other than dateTime and time go to parseXSDDate, which takes the type from the
    // string's form, not from returnType. Example: DateTime(gYear, "2004-04") yields a gYearMonth.
    if (returnType == DateTimeType.dateTime)
    {
      parseXSDDateTime(dateTimeStr);
    }
    else if (returnType == DateTimeType.time)
    {
      parseXSDTime(dateTimeStr);
    }
    else
    {
      parseXSDDate(dateTimeStr);
    }
  }

  /**
   * constructs a DateTime object using the specified GregorianCalendar date,
   * 
   * @param dateTime New gregorian calendar datetime
   * @param isUTC indicates if the calendar's time zone is used
   * @throws LtInvalidValueException invalid date
   */
  public DateTime(final GregorianCalendar dateTime, final boolean isUTC)
      throws LtInvalidValueException
  {
    try
    {
      setDateTime(dateTime, isUTC);
    }
    catch (LtInvalidStateException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * constructs a date type XmlDateTime object.
   *
   * @param year
   *          the year
   * @param month
   *          the month
   * @param day
   *          the day
   * @throws LtInvalidValueException
   */
  public DateTime(final short year, final byte month, final byte day)
      throws LtInvalidValueException
  {
    try
    {
      setAll(DateTimeType.date, year, month, day, (byte) 0, (byte) 0, (byte) 0, (short) 0,
          (short) 0, (short) 0);
    }
    catch (LtInvalidStateException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * constructs a date-time type XmlDateTime object.
   *
   * @param year
   *          the year
   * @param month
   *          the month
   * @param day
   *          the day
   * @param hour
   *          the hour
   * @param minute
   *          the minute
   * @param second
   *          the second
   * @throws LtInvalidValueException
   */
  public DateTime(final short year, final byte month, final byte day, final byte hour,
      final byte minute, final byte second) throws LtInvalidValueException
  {
    try
    {
      setAll(DateTimeType.dateTime, year, month, day, hour, minute, second, (short) 0, (short) 0,
          (short) 0);
    }
    catch (LtInvalidStateException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * constructs a date-time type DateTime object.
   *
   * @param year
   *          the year
   * @param month
   *          the month
   * @param day
   *          the day
   * @param hour
   *          the hour
   * @param minute
   *          the minute
   * @param second
   *          the second
   * @param milli
   *          the milli second
   * @param micro
   *          the micro second
   * @param nano
   *          the nano second
   * @throws LtInvalidValueException
   */
  public DateTime(final short year, final byte month, final byte day, final byte hour,
      final byte minute, final byte second, final short milli, final short micro, final short nano)
      throws LtInvalidValueException
  {
    try
    {
      setAll(DateTimeType.dateTime, year, month, day, hour, minute, second, milli, micro, nano);
    }
    catch (LtInvalidStateException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Use this method to access the native DataTimeType type enumeration. DateTime instance stores
   * values. The type controls the visibility of certain values and the way they are represented.
   * 
   * @return the date time type
   * 
   * @see DateTimeType
   */
  public final DateTimeType getType()
  {
    return type;
  }

  /**
   * returns the date and time as a GregorianCalendar object.
   * 
   * @param includeTimeZone
   *          if true a time zone component will be added to the returned object
   * @return the date and time as a GregorianCalendar object.
   * @throws LtInvalidStateException
   */
  public final GregorianCalendar getCalendar(final boolean includeTimeZone)
      throws LtInvalidStateException
  {
    GregorianCalendar gCalendar = new GregorianCalendar();
    if ((type == DateTimeType.date) || (type == DateTimeType.dateTime))
    {
      // Calendar months are 0-based, hence month - 1. Microseconds and nanoseconds are dropped,
      // since the calendar is set to millisecond resolution.
      gCalendar.set(year, month - 1, day, hour, minute, second);
      gCalendar.set(GregorianCalendar.MILLISECOND, milliSecond);

      // Example: +05:30 gives (60 * 5 + 30) * 1000 * 60 = 19,800,000 ms; the minute takes the
      // hour's sign, so -03:30 gives -12,600,000 ms.
      if (includeTimeZone)
      {
        // zone offset in milliseconds
        gCalendar.set(GregorianCalendar.ZONE_OFFSET,
            (60 * zoneHour + (zoneHour < 0 ? -zoneMinute : zoneMinute)) * 1000 * 60);
        gCalendar.set(GregorianCalendar.DST_OFFSET, 0);
      }
    }
    else
    {
      throw new LtInvalidStateException("Failed to getCalendar. Invalid Date Type: "
          + type.toString());
    }
    return gCalendar;
  }

  /**
   * Retrieves the value of the designated <code>year</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>year</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final short getYear() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gYearMonth) || (type == DateTimeType.gYear))
    {
      return year;
    }
    throw new LtInvalidStateException("Failed to getYear. Invalid Date Type: " + type.toString());
  }

  /**
   * Sets the value of the designated <code>year</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newYear
   *          new <code>year</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setYear(final short newYear) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gYearMonth) || (type == DateTimeType.gYear))
    {
      year = newYear;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getYear. Invalid Date Type: " + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>month</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>month</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final byte getMonth() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gYearMonth) || (type == DateTimeType.gMonthDay)
        || (type == DateTimeType.gMonth))
    {
      return month;
    }
    throw new LtInvalidStateException("Failed to getMonth. Invalid Date Type: " + type.toString());
  }

  /**
   * Sets the value of the designated <code>month</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newMonth
   *          new <code>month</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setMonth(final byte newMonth) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gYearMonth) || (type == DateTimeType.gMonthDay)
        || (type == DateTimeType.gMonth))
    {
      month = newMonth;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getMonth. Invalid Date Type: " + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>day</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>day</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final byte getDay() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gDay) || (type == DateTimeType.gMonthDay))
    {
      return day;
    }
    throw new LtInvalidStateException("Failed to getDay. Invalid Date Type: " + type.toString());
  }

  /**
   * Sets the value of the designated <code>day</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newDay
   *          new <code>day</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setDay(final byte newDay) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gDay) || (type == DateTimeType.gMonthDay))
    {
      day = newDay;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getDay. Invalid Date Type: " + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>hour</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>hour</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final byte getHour() throws LtInvalidStateException
  {

    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      return hour;
    }
    throw new LtInvalidStateException("Failed to getHour. Invalid Date Type: " + type.toString());
  }

  /**
   * Sets the value of the designated <code>hour</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newHour
   *          new <code>hour</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setHour(final byte newHour) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      hour = newHour;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getHour. Invalid Date Type: " + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>minute</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>minute</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final byte getMinute() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      return minute;
    }
    throw new LtInvalidStateException("Failed to getMinute. Invalid Date Type: " + type.toString());

  }

  /**
   * Sets the value of the designated <code>minute</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newMinute
   *          new <code>minute</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setMinute(final byte newMinute) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      minute = newMinute;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getMinute. Invalid Date Type: "
          + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>second</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>second</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final byte getSecond() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      return second;
    }
    throw new LtInvalidStateException("Failed to getSecond. Invalid Date Type: " + type.toString());

  }

  /**
   * Sets the value of the designated <code>second</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newSecond
   *          new <code>second</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setSecond(final byte newSecond) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      second = newSecond;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getSecond. Invalid Date Type: "
          + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>second</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * <p>
   * This value is calculated from the integer second value plus any fractional seconds.
   * </p>
   * 
   * @return the <code>second</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final double getRealSecond() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      // Example: 24 s, 134 ms, 25 µs and 1 ns give about 24.134025001. A double cannot hold every
      // such sum exactly.
      return second + (milliSecond / 1000.0) + (microSecond / 1000000.0) + (nanoSecond / 1000000000.0);

    }
    throw new LtInvalidStateException("Failed to getSecond. Invalid Date Type: " + type.toString());
  }

  /**
   * Retrieves the value of the designated <code>milliSecond</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>milliSecond</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final short getMilliSecond() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      return milliSecond;
    }
    throw new LtInvalidStateException("Failed to getMilliSecond. Invalid Date Type: "
        + type.toString());
  }

  /**
   * Sets the value of the designated <code>milliSecond</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newMilli
   *          new <code>milliSecond</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setMilliSecond(final short newMilli) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      milliSecond = newMilli;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getMilliSecond. Invalid Date Type: "
          + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>microSecond</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>microSecond</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final short getMicroSecond() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      return microSecond;
    }
    throw new LtInvalidStateException("Failed to getMicroSecond. Invalid Date Type: "
        + type.toString());
  }

  /**
   * Sets the value of the designated <code>microSecond</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newMicro
   *          new <code>microSecond</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setMicroSecond(final short newMicro) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      microSecond = newMicro;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getMicroSecond. Invalid Date Type: "
          + type.toString());
    }
  }

  /**
   * Retrieves the value of the designated <code>nanoSecond</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @return the <code>nanoSecond</code> field value
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final short getNanoSecond() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      return nanoSecond;
    }
    throw new LtInvalidStateException("Failed to getNanoSecond. Invalid Date Type: "
        + type.toString());
  }

  /**
   * Sets the value of the designated <code>nanoSecond</code> field in this DateTime object.
   * <p>
   * The object does verify that it is of the correct <code>DateTimeType</code> type first.
   * </p>
   * 
   * @param newNano
   *          new <code>nanoSecond</code>
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setNanoSecond(final short newNano) throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.time))
    {
      nanoSecond = newNano;
    }
    else
    {
      throw new LtInvalidStateException("Failed to getNanoSecond. Invalid Date Type: "
          + type.toString());
    }
  }

  /**
   * Calculates and returns the day of the week for this DateTime instance.
   * 
   * @return the day of the week for this DateTime instance
   * @throws LtInvalidStateException
   *           is thrown if the DateTime instance does not contain enough date/time information to
   *           calculate day of week.
   */
  public final byte getDayOfWeek() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date))
    {
      // Uses Calendar's DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday. The offset is
      // passed on only when a numeric offset is set.
      return (byte) getCalendar(hasTimeZone()).get(GregorianCalendar.DAY_OF_WEEK);
    }
    throw new LtInvalidStateException("Failed to getDayOfWeek. Invalid Date Type: "
        + type.toString());
  }

  /**
   * Calculates and returns the day of the year for this DateTime instance. Values are 1 <= day <=
   * 366
   * 
   * @return the day of the year for this DateTime instance
   * @throws LtInvalidStateException
   */
  public final short getDayOfYear() throws LtInvalidStateException
  {
    if ((type == DateTimeType.dateTime) || (type == DateTimeType.date))
    {
      // cumulativeDays gives the days before the month in a common year, and one is added past
      // February in leap years. Example: 1 March 2004 gives 59 + 1 + 1 = 61.
      return (short) (cumulativeDays[month - 1] + day + ((isLeapYear2(year) && (month > 2)) ? 1
          : 0));
    }
    throw new LtInvalidStateException("Failed to getDayOfYear. Invalid Date Type: "
        + type.toString());
  }

  /**
   * Returns true if the DateTime instance is expressed as UTC. and false otherwise
   *
   * @return True, if is UTC
   * @see #hasTimeZone()
   */
  public final boolean isUTC()
  {
    return utc;
  }

  /**
   * Returns true if the DateTime instance has specified a time zone. and false otherwise
   * 
   * @return True, if time zone has been set
   * @see #isUTC()
   */
  public final boolean hasTimeZone()
  {
    return timeZoneSet;
  }

  /**
   * Returns the Hour component of the time zone This value will normally be between -12 and 12 (if
   * hasTimeZone() returns true)
   *<p>
   * The value can be in the range +/-23 but such values would be invalid according to the
   * XSD specifications.
   * @return the Hour of the time zone
   * @throws LtInvalidStateException
   */
  public final int getZoneHour() throws LtInvalidStateException
  {
    // Only numeric offsets count here; a value parsed with 'Z' throws.
    if (timeZoneSet)
    {
      return zoneHour;
    }
    else
    {
      throw new LtInvalidStateException("TimeZone is not been used");
    }
  }
  
  /**
   * Returns the Minute component of the time zone This value will be between 0 and 59 (if
   * hasTimeZone() returns true)
   *
   * @return the Minute of the time zone
   * @throws LtInvalidStateException
   */
  public final int getZoneMinute() throws LtInvalidStateException
  {
    if (timeZoneSet)
    {
      return zoneMinute;
    }
    else
    {
      throw new LtInvalidStateException("TimeZone is not been used");
    }
  }

  /*
   * Overrides java.lang.Object.clone
   * 
   * @see java.lang.Object#clone()
   */
  @Override
  public final Object clone()
  {
    try
    {
      // For non-Object values this is a shallow copy and fine with the internal 
      // data values of this class
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new InternalError();
    }
  }

  /*
   * Overrides java.lang.Object.equals
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public final boolean equals(final Object obj)
  {
    boolean isEqual = false;
    if (obj instanceof DateTime)
    {
      DateTime xmlDTObj = (DateTime) obj;
      // Values with different offsets are equal when they match after normalizing. An
      // indeterminate result counts as not equal.
      if (compareTo(xmlDTObj) == CompareResult.equal)
      {
        isEqual = true;
      }
    }

    return (isEqual);
  }

  /*
   * Overrides java.lang.Object.hashCode
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public final int hashCode()
  {
    // Uses the normalized fields that compareTo looks at, so values that equals() reports as
    // equal share a hash code.
    DateTime n = getNormalized();
    boolean hasYear = (type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gYearMonth) || (type == DateTimeType.gYear);
    boolean hasMonth = (type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gYearMonth) || (type == DateTimeType.gMonthDay)
        || (type == DateTimeType.gMonth);
    boolean hasDay = (type == DateTimeType.dateTime) || (type == DateTimeType.date)
        || (type == DateTimeType.gDay) || (type == DateTimeType.gMonthDay);
    boolean hasTime = (type == DateTimeType.dateTime) || (type == DateTimeType.time);
    return ((hasYear ? n.year : 0) + (hasMonth ? n.month : 0) + (hasDay ? n.day : 0))
        ^ (hasTime ? ((n.hour + n.minute + n.second)
            ^ (n.milliSecond + n.microSecond + n.nanoSecond)) : 0);
  }

  /**
   * <p>
   * determines if this DateTime is before that DateTime.
   * </p>
   * 
   * @param dateTime1
   *          the date time to compare to this DateTime.
   * @return true if this DateTime is before that DateTime otherwise false
   * @throws LtInvalidStateException
   */
  public final boolean before(final DateTime dateTime1) throws LtInvalidStateException
  {
    boolean compareResult = false;
    if (dateTime1 == null)
    {
      throw new IllegalArgumentException("DateTime cannot be null");
    }

    // An indeterminate comparison makes before, beforeEqual, after and afterEqual all return
    // false.
    if (compareTo(dateTime1) == CompareResult.lessThan)
    {
      compareResult = true;
    }

    return compareResult;
  }

  /**
   * <p>
   * determines if this DateTime is before or the same as that DateTime.
   * </p>
   * 
   * @param dateTime1
   *          the date time to compare to this DateTime.
   * @return true if this DateTime is before or the same as that DateTime otherwise false
   * @throws LtInvalidStateException
   * @see CompareResult
   */
  public final boolean beforeEqual(final DateTime dateTime1) throws LtInvalidStateException
  {
    boolean compareResult = false;
    CompareResult result;

    if (dateTime1 == null)
    {
      throw new IllegalArgumentException("DateTime cannot be null");
    }

    result = compareTo(dateTime1);
    if ((result == CompareResult.lessThan) || (result == CompareResult.equal))
    {
      compareResult = true;
    }
    return compareResult;
  }

  /**
   * <p>
   * determines if this DateTime is after that DateTime.
   * </p>
   * 
   * @param dateTime1 the date time to compare to this DateTime.
   * @return true if this XmlDateTime is after that XmlDateTime otherwise false
   * @throws LtInvalidStateException
   * @see CompareResult
   */
  public final boolean after(final DateTime dateTime1) throws LtInvalidStateException
  {
    boolean compareResult = false;
    if (dateTime1 == null)
    {
      throw new IllegalArgumentException("DateTime cannot be null");
    }

    if (compareTo(dateTime1) == CompareResult.greaterThan)
    {
      compareResult = true;
    }
    return compareResult;
  }

  /**
   * <p>
   * determines if this DateTime is after or the same as that DateTime.
   * </p>
   * 
   * @param dateTime1
   *          the date time to compare to this DateTime.
   * @return true if this XmlDateTime is after or the same as dateTime1 otherwise false
   * @throws LtInvalidStateException
   * @see CompareResult
   */
  public final boolean afterEqual(final DateTime dateTime1) throws LtInvalidStateException
  {
    boolean compareResult = false;
    CompareResult result;

    if (dateTime1 == null)
    {
      throw new IllegalArgumentException("DateTime cannot be null");
    }

    result = compareTo(dateTime1);
    if ((result == CompareResult.greaterThan) || (result == CompareResult.equal))
    {
      compareResult = true;
    }
    return compareResult;
  }

  /**
   * <p>
   * Adds (returns) a Duration value to the DateTime.
   * </p>
   * <p>
   * Note: the type of DateTime is maintained.
   * </p>
   * 
   * @param duration
   *          the value to add to this DateTime
   * @return a new DateTime object with the adjust value
   */
  public final DateTime add(final Duration duration) throws LtInvalidValueException
  {
    DateTime date;
    if (duration == null)
    {
      throw new IllegalArgumentException("Duration cannot be null");
    }
    // Works on a copy and leaves this object unchanged.
    date = (DateTime) clone();
    date.applyDuration(duration);
    return date;
  }

  /**
   * <p>
   * Adds (updates). this DateTime's value with the supplied Duration's value.
   * </p>
   * <p>
   * Note: the type of DateTime is maintained.
   * </p>
   * 
   * @param duration
   *          the value to add to this DateTime
   */
  public final void increaseBy(final Duration duration) throws LtInvalidValueException
  {
    if (duration == null)
    {
      throw new IllegalArgumentException("Duration cannot be null");
    }
    // Fields change in place, the type is kept, and validate() is not run.
    applyDuration(duration);
  }

  /**
   * <p>
   * Subtracts a Duration value from this DateTime (returns a new DateTime with result).
   * </p>
   * <p>
   * Note: the type of DateTime is maintained.
   * </p>
   * 
   * @param duration
   *          the Duration value to subtract
   * @return a new DateTime with the result of the subtraction
   */
  public final DateTime subtract(final Duration duration) throws LtInvalidValueException
  {
    DateTime date;
    if (duration == null)
    {
      throw new IllegalArgumentException("Duration cannot be null");
    }
    date = (DateTime) clone();
    // Same as add with the negated duration; applyDuration takes the direction from isNegative().
    date.applyDuration(duration.getAsNegative());
    return date;
  }

  /**
   * <p>
   * Subtracts a Duration value from this DateTime (updates this DateTime).
   * </p>
   * <p>
   * Note: the type of DateTime is maintained.
   * </p>
   * 
   * @param duration
   *          the value to subtract
   */
  public final void decreaseBy(final Duration duration) throws LtInvalidValueException
  {
    if (duration == null)
    {
      throw new IllegalArgumentException("Duration cannot be null");
    }
    applyDuration(duration.getAsNegative());
  }

  /**
   * sets the DateTime value using the supplied DateTime object. Note: The DateTime type is set to
   * the value that is supplied in the DataTimeType argument.
   * 
   * @param srcDateTime
   *          the source DateTime object to use as a source.
   * @param createAsType
   *          the type to create the copied DateTime as.
   * @throws LtInvalidStateException
   */
  public final void setDateTime(final DateTime srcDateTime, final DateTimeType createAsType)
      throws LtInvalidStateException
  {
    boolean copyData = false;

    // Check if we can make this conversion...

    // Get the src's DateTimeType
    // ...if it is the same type or the target is yearZero then allow the copy
    // ...if it is a default, zero value then do not allow the copy
    // ...if it is a dateTime then allow the copy
    // ...if it is a date, gYearMonth or gMonthDay then allow a limited number of copies
    // ...if it is a time, gYear, gDay or gMonth then do not allow the copy
    // ...any other type throw a invalid state error and do not do the copy
    //
    DateTimeType srcDTType = srcDateTime.getType();
    // A yearZero target accepts any source, and a same-type copy always passes. Both are checked
    // before the source type is looked at.
    if ((srcDTType == createAsType) || (createAsType == DateTimeType.yearZero))
    {
      copyData = true;
    }
    else if (srcDTType == DateTimeType.yearZero)
    {
      copyData = false;
    }
    else if (srcDTType == DateTimeType.dateTime)
    {
      // A dateTime source can become any type, including time.
      copyData = true;
    }
    else if (srcDTType == DateTimeType.date)
    {
      // Can't convert to a non date type
      if ((createAsType == DateTimeType.gDay) || (createAsType == DateTimeType.gMonth)
          || (createAsType == DateTimeType.gYear) || (createAsType == DateTimeType.gMonthDay)
          || (createAsType == DateTimeType.gYearMonth))
      {
        copyData = true;
      }
    }
    else if (srcDTType == DateTimeType.gYearMonth)
    {
      // From a gYearMonth we can only grab gMonth or gYear
      if ((createAsType == DateTimeType.gMonth) || (createAsType == DateTimeType.gYear))
      {
        copyData = true;
      }
    }
    else if (srcDTType == DateTimeType.gYear)
    {
      // a gYear can't be converted to any other type
    }
    else if (srcDTType == DateTimeType.time)
    {
      // can't convert a time to any other type
    }
    else if (srcDTType == DateTimeType.gDay)
    {
      // a gDay can't be converted to any other type
    }
    else if (srcDTType == DateTimeType.gMonth)
    {
      // a gMonth can't be converted to any other type
    }
    else if (srcDTType == DateTimeType.gMonthDay)
    {
      // You can make a gDay or gMonth out of a gMonthDay
      if ((createAsType == DateTimeType.gDay) || (createAsType == DateTimeType.gMonth))
      {
        copyData = true;
      }
    }
    else
    {
      throw new LtInvalidStateException("Unknown date type " + srcDTType.toString());
    }

    if (copyData)
    {
      // Every field is copied as it is. Fields the new type does not show, such as month and day
      // when converting to gYear, are kept rather than zeroed, and validate() is not run.
      type = createAsType; // Note this may well change the type of the data 
      //   so that the data we are about to copy in is valid!
      year = srcDateTime.year;
      month = srcDateTime.month;
      day = srcDateTime.day;
      hour = srcDateTime.hour;
      minute = srcDateTime.minute;
      second = srcDateTime.second;
      milliSecond = srcDateTime.milliSecond;
      microSecond = srcDateTime.microSecond;
      nanoSecond = srcDateTime.nanoSecond;
      utc = srcDateTime.utc;
      timeZoneSet = srcDateTime.timeZoneSet;
      zoneMinute = srcDateTime.zoneMinute;
      zoneHour = srcDateTime.zoneHour;
    }
    else
    {
      throw new LtInvalidStateException("Attempting to set a Datetime of type "
          + createAsType.toString() + " using an XmlDateTime of type "
          + srcDateTime.getType().toString()
          + ". The source XmlDateTime does not contian enough data to allow the conversion.");
    }
  }

  /**
   * sets the DateTime value using the supplied GregorianCalendar object
   * <p>
   * Note The DateTime's type is set to DateTimeType.dateTime
   * </p>
   * 
   * @param calendarDate
   *          the calendar Date to build the DateTime with
   * @param includeTimeZone
   *          if true the calendarDate's timezone info is also used otherwise it is ignored
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setDateTime(final GregorianCalendar calendarDate,
      final boolean includeTimeZone) throws LtInvalidValueException, LtInvalidStateException
  {
    short yearVal;

    if (calendarDate == null)
    {
      throw new IllegalArgumentException("GregorianCalendar cannot be null");
    }

    // Years in the BC era are stored as negative values
    if (calendarDate.get(GregorianCalendar.ERA) == GregorianCalendar.BC)
    {
      yearVal = (short) -calendarDate.get(GregorianCalendar.YEAR);
    }
    else
    {
      yearVal = (short) calendarDate.get(GregorianCalendar.YEAR);
    }

    // setAll resets the object and drops any time zone, so the zone has to be set after this call.
    setAll(DateTimeType.dateTime, yearVal,
        (byte) (calendarDate.get(GregorianCalendar.MONTH) + 1),
        (byte) calendarDate.get(GregorianCalendar.DATE),
        (byte) calendarDate.get(GregorianCalendar.HOUR_OF_DAY),
        (byte) calendarDate.get(GregorianCalendar.MINUTE),
        (byte) calendarDate.get(GregorianCalendar.SECOND),
        (short) calendarDate.get(GregorianCalendar.MILLISECOND), (short) 0, (short) 0);

    if (includeTimeZone)
    {
      // ZONE_OFFSET plus DST_OFFSET is the zone's offset in milliseconds at the calendar's time,
      // daylight saving included. Example: 19,800,000 ms is 330 minutes, stored as hour 5 and
      // minute 30.
      int zoneInMin = (calendarDate.get(GregorianCalendar.ZONE_OFFSET)
          + calendarDate.get(GregorianCalendar.DST_OFFSET)) / (60 * 1000);
      setTimeZone((byte) (zoneInMin / 60), (byte) Math.abs(zoneInMin % 60));
    }
  }

  /**
   * sets the DateTime value using the supplied arguments:
   * 
   * @param year
   *          the year value
   * @param month
   *          the month value
   * @param day
   *          the day value
   * @param hour
   *          the hour value
   * @param minute
   *          the minute value
   * @param second
   *          the second value
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setDateTime(final short year, final byte month, final byte day,
      final byte hour, final byte minute, final byte second) throws LtInvalidValueException,
      LtInvalidStateException
  {
    setAll(DateTimeType.dateTime, year, month, day, hour, minute, second, (short) 0, (short) 0,
        (short) 0);
  }

  /**
   * sets the DateTime value using the supplied arguments:
   * 
   * @param year
   *          the year value
   * @param month
   *          the month value
   * @param day
   *          the day value
   * @param hour
   *          the hour value
   * @param minute
   *          the minute value
   * @param second
   *          the second value
   * @param milliSecond
   *          the milliSeconds value
   * @param microSecond
   *          the microSeconds value
   * @param nanoSecond
   *          the nanoSeconds value
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   * @see DateTimeType
   */
  public final void setDateTime(final short year, final byte month, final byte day,
      final byte hour, final byte minute, final byte second, final short milliSecond,
      final short microSecond, final short nanoSecond) throws LtInvalidValueException,
      LtInvalidStateException
  {
    setAll(DateTimeType.dateTime, year, month, day, hour, minute, second, milliSecond, microSecond,
        nanoSecond);
  }

  /**
   * <p>
   * Sets the DateTime's type to gYear and sets the year
   * </p>
   * 
   * @param year
   *          the year to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setGYear(final short year) throws LtInvalidValueException,
      LtInvalidStateException
  {
    setAll(DateTimeType.gYear, year, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0,
        (short) 0, (short) 0);
  }

  /**
   * <p>
   * Sets the DateTime's type to gYearMonth and sets the year and month
   * </p>
   * 
   * @param year
   *          the year to be set
   * @param month
   *          the month to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setGYearMonth(final short year, final byte month)
      throws LtInvalidValueException, LtInvalidStateException
  {
    setAll(DateTimeType.gYearMonth, year, month, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0,
        (short) 0, (short) 0);
  }

  /**
   * <p>
   * Sets the DateTime's type to gMonth and sets the month
   * </p>
   * 
   * @param month
   *          the month to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setGMonth(final byte month) throws LtInvalidValueException,
      LtInvalidStateException
  {
    setAll(DateTimeType.gMonth, (short) 0, month, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0,
        (short) 0, (short) 0);
  }

  /**
   * <p>
   * Sets the DateTime's type to gMonthDay and sets the month and day
   * </p>
   * 
   * @param month
   *          the month to be set
   * @param day
   *          the day to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setGMonthDay(final byte month, final byte day) throws LtInvalidValueException,
      LtInvalidStateException
  {
    setAll(DateTimeType.gMonthDay, (short) 0, month, day, (byte) 0, (byte) 0, (byte) 0, (short) 0,
        (short) 0, (short) 0);
  }

  /**
   * <p>
   * Sets the DateTime's type to gDay and sets the day
   * </p>
   * 
   * @param day
   *          the day to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setGDay(final byte day) throws LtInvalidValueException, LtInvalidStateException
  {
    setAll(DateTimeType.gDay, (short) 0, (byte) 0, day, (byte) 0, (byte) 0, (byte) 0, (short) 0,
        (short) 0, (short) 0);
  }

  /**
   * <p>
   * Sets the DateTime's type to date and sets the year, month and day.
   * </p>
   * 
   * @param year
   *          the year to be set
   * @param month
   *          the month to be set
   * @param day
   *          the day to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setDate(final short year, final byte month, final byte day)
      throws LtInvalidValueException, LtInvalidStateException
  {
    setAll(DateTimeType.date, year, month, day, (byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 0,
        (short) 0);
  }

  /**
   * <p>
   * Sets the DateTime's type to time and sets the hour, minute, second accordingly
   * </p>
   * 
   * @param hour
   *          the hour value to be set
   * @param minute
   *          the minute value to be set
   * @param second
   *          the second value to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setTime(final byte hour, final byte minute, final byte second)
      throws LtInvalidValueException, LtInvalidStateException
  {
    setAll(DateTimeType.time, (short) 0, (byte) 0, (byte) 0, hour, minute, second, (short) 0,
        (short) 0, (short) 0);
  }

  /**
   * <p>
   * Sets the DateTime's type to time and sets the hour, minute, second, milisecond, microsecond,
   * nanosecond accordingly
   * </p>
   * 
   * @param hour
   *          the hour value to be set
   * @param minute
   *          the minute value to be set
   * @param second
   *          the second value to be set
   * @param milliSecond
   *          the milliSecond value to be set
   * @param microSecond
   *          the microSecond value to be set
   * @param nanoSecond
   *          the nanoSecond value to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setTime(final byte hour, final byte minute, final byte second,
      final short milliSecond, final short microSecond, final short nanoSecond)
      throws LtInvalidValueException, LtInvalidStateException
  {
    setAll(DateTimeType.time, (short) 0, (byte) 0, (byte) 0, hour, minute, second, milliSecond,
        microSecond, nanoSecond);
  }

  /**
   * <p>
   * Sets the DateTime's type to time and sets the milisecond, microsecond, nanosecond accordingly
   * </p>
   * 
   * @param milliSecond
   *          the milliSecond value to be set
   * @param microSecond
   *          the microSecond value to be set
   * @param nanoSecond
   *          the nanoSecond value to be set
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  public final void setFracTime(final short milliSecond, final short microSecond,
      final short nanoSecond) throws LtInvalidValueException, LtInvalidStateException
  {
    setAll(DateTimeType.time, (short) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        milliSecond, microSecond, nanoSecond);
  }

  /**
   * sets the time zone information for this DateTime
   * 
   * @param hour
   *          the hour value of the time zone
   *          <p>
   *          Hour can be a Byte value in the range +/-0 to +/-23 but such long values would be
   *          invalid according to the XSD specifications. see hasTimeZone()
   * @param minute
   *          the minute value of the time zone
   * 
   * @see #hasTimeZone()
   */
  public final void setTimeZone(final byte hour, final byte minute) throws LtInvalidValueException
  {
    // Also sets utc, so a value with an offset always prints a zone suffix.
    if (!((hour < -23) || (hour > 23) || (minute < 0) || (minute > 59)))
    {
      utc = true;
      timeZoneSet = true;
      zoneHour = hour;
      zoneMinute = minute;
    }
    else
    {
      throw new LtInvalidValueException("Invalid TimeZone [" + hour + ":" + minute + "]");
    }
  }

  /**
   * Clears out any current time zone data and just flags the XmlDateTime as UTC.
   * 
   * @see #hasTimeZone()
   */
  public final void setUTC() throws LtInvalidValueException
  {
    // Drops the numeric offset, after which getZoneHour and getZoneMinute throw.
    utc = true;
    timeZoneSet = false;
    zoneHour = 0;
    zoneMinute = 0;
  }

  /**
   * returns a new DateTime object which match this current DateTime instance with its timezone
   * normalized to that of UTC (time zone = 0:00) (if the values are not already normalized)
   *<p>
   * The date time values are adjusted accordingly and the time zone is set to 0:00
   *
   * @return the normalized DateTime object
   * @see #isUTC()
   * @see #hasTimeZone()
   */
  public final DateTime getNormalized()
  {
    DateTime normalizedXmlDate = (DateTime) clone();
    if (timeZoneSet)
    {
      try
      {
        //Remove any Time Zone
        Duration dur = new Duration(Math.abs(zoneHour), zoneMinute, 0L);
        // Subtracting the offset gives UTC: 10:00+02:30 becomes 07:30. For a negative zone hour
        // the magnitude is added instead: 10:00 with zone hour -5 and minute 30 becomes 15:30.
        if (zoneHour < 0)
        {
          normalizedXmlDate.increaseBy(dur);
        }
        else
        {
          normalizedXmlDate.decreaseBy(dur);
        }

        // Force time zone to zero so it is not repeated inadvertently 
        normalizedXmlDate.setTimeZone((byte) 0, (byte) 0);
      }
      catch (LtInvalidValueException e)
      {
        e.printStackTrace();
      }

    }
    return normalizedXmlDate;
  }

  /**
   * parseXSDDateTime parses a string into this instance as a XSD dateTime.
   * 
   * @throws LtInvalidValueException
   */
  public final void parseXSDDateTime(final String dateStr) throws LtInvalidValueException
  {
    String dateString = dateStr;
    int timeIndex = -1;

    if (dateString == null)
    {
      throw new LtInvalidValueException("Invalid DateTime (Null String)");
    }

    // Look for Date  Time separator
    timeIndex = dateString.indexOf('T');
    // Splits at the first 'T'. A string without one is rejected before any field is reset.
    if (timeIndex == -1)
    {
      throw new LtInvalidValueException("Invalid XSD DateTime [" + dateString + "]");
    }

    // Cleared only after the 'T' check, so a string without 'T' leaves this object unchanged.
    reset();

    parseDate(dateString.substring(0, timeIndex));
    // Only the full CCYY-MM-DD form is accepted before the 'T'. This check has to run before
    // parseTime, which overwrites type with time.
    if (type != DateTimeType.date)
    {
      throw new LtInvalidValueException("Invalid XSD DateTime [" + dateString
          + "] expected CCYY-MM-DDThh:mm:ss[.ff]");
    }

    parseTime(dateString.substring(timeIndex + 1));

    // Mark it as datetime and validate it!
    type = DateTimeType.dateTime;
    // Validating as dateTime checks the date and the time fields together, for example 29 February
    // against the parsed year.
    validate();
  }

  /**
   * parseXSDDate parses a string into this instance as one of the XSD date types.
   * 
   * @param dateStr
   *          the string to parse
   * @throws LtInvalidValueException
   */
  public final void parseXSDDate(final String dateStr) throws LtInvalidValueException
  {
    reset();
    parseDate(dateStr);
    validate();
  }

  /**
   * parseXSDTime parses a string into this instance as a XSD time.
   * 
   * @throws LtInvalidValueException
   */
  public final void parseXSDTime(final String timeStr) throws LtInvalidValueException
  {
    reset();
    parseTime(timeStr);
    validate();
  }

  /**
   * compareTo compares this DateTime instance to a second DateTime instance. Instances that have a
   * time zone are normalized to UTC before their fields are compared.
   * 
   * @param toTime
   *          the time to compare with
   * @return one of the CompareResult enumeration values indicating the result of the comparison
   * @see CompareResult
   * @see DateTimeType
   */
  public final CompareResult compareTo(final DateTime toTime)
  {
    DateTime dt1;
    DateTime dt2;
    if (toTime == null)
    {
      throw new IllegalArgumentException("Invalud DateTime (null)");
    }

    // Only values with a numeric offset are shifted. Values marked just 'Z' already have offset 0
    // and are only cloned. Example: 12:00+01:00 normalizes to 11:00 and compares equal to 11:00Z.
    if (hasTimeZone())
    {
      dt1 = getNormalized();
    }
    else
    {
      dt1 = (DateTime) clone();
    }

    if (toTime.hasTimeZone())
    {
      dt2 = toTime.getNormalized();
    }
    else
    {
      dt2 = (DateTime) toTime.clone();
    }

    return compareFields(dt1, dt2);
  }

  /*
   * Overrides java.lang.Object.toString
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString()
  {
    String retStr = "";
    try
    {
      // Uses the schema form. An unset value returns the exception message instead of throwing.
      retStr = toString("s");
    }
    catch (LtInvalidValueException e)
    {
      retStr = e.getMessage();
    }
    return retStr;
  }

  /**
   * returns the DateTime as a string in the specified format. By default DateTime type values are
   * formatted in the locale specific format, otherwise values are formated in a string suitable for
   * XML DOM parsing 'schema'.
   * 
   * @param format
   *          the desired format
   * <p>
   * Format is a type of java.lang.String and can be either "" (empty), "G" or "s" as follows:
   * </p>
   * <table>
   * <tr>
   * <td>
   * "" or "G"</td> <td>use the default format for the computer currently running the application</td>
   * </tr>
   * <tr>
   * <td>"s"</td> <td>use a standard XML schema format for date and time entities</td>
   * </tr>
   * </table>
   * 
   * @return the date and time as a string in the specified format
   * @throws LtInvalidValueException
   *           is thrown if the DateTimeType is zero indicating the current value is not set.
   * @see DateTimeType#yearZero
   */
  public final String toString(final String format) throws LtInvalidValueException
  {
    StringBuffer valString = new StringBuffer();
    String dateStr = "";

    // A time may be all zero (midnight), but any other type with every field zero counts as unset
    // and throws.
    if ((type == DateTimeType.yearZero)
        || ((type != DateTimeType.time)
            && ((year == 0) && (month == 0) && (day == 0) && (hour == 0) && (minute == 0)
                && (second == 0) && (milliSecond == 0) && (microSecond == 0) && (nanoSecond == 0))

        ))
    {
      throw new LtInvalidValueException("Date Not Set");
    }
    // null, "" and "G" use the locale's default date-time format, and only for date and dateTime.
    // The stored offset (0 for 'Z') is applied only when the value has a zone.
    if (((format == null) || ("".equals(format)) || ("G".equals(format)))
        && (type == DateTimeType.date || type == DateTimeType.dateTime))
    {
      try
      {
        dateStr = DateFormat.getInstance().format(getCalendar(utc).getTime());
        valString.append(dateStr);
      }
      catch (LtInvalidStateException e)
      {
        e.printStackTrace();
      }
    }
    else if ("s".equals(format))
    {
      if (type == DateTimeType.date)
      {
        // Years are padded to four digits, with a leading '-' for negative years, so -44 prints as
        // "-0044".
        valString.append((year < 0 ? "-" : "")
            + Util.padWithZeros(Math.abs(year), 4)
            + "-"
            + Util.padWithZeros(month, 2)
            + "-"
            + Util.padWithZeros(day, 2));
      }
      else if (type == DateTimeType.dateTime)
      {
        valString.append((year < 0 ? "-" : "")
            + Util.padWithZeros(Math.abs(year), 4)
            + "-"
            + Util.padWithZeros(month, 2)
            + "-"
            + Util.padWithZeros(day, 2)
            + "T"
            + Util.padWithZeros(hour, 2)
            + ":"
            + Util.padWithZeros(minute, 2)
            + ":"
            + Util.padWithZeros(second, 2)
            + Util.formatVersionSuffix(milliSecond, microSecond, nanoSecond));
      }
      else if (type == DateTimeType.gDay)
      {
        // gDay, gMonth and gMonthDay print with leading dashes: "---05", "--05" and "--05-12".
        valString.append("---" + Util.padWithZeros(day, 2));
      }
      else if (type == DateTimeType.gMonth)
      {
        valString.append("--" + Util.padWithZeros(month, 2));
      }
      else if (type == DateTimeType.gMonthDay)
      {
        valString.append("--" + Util.padWithZeros(month, 2) + "-" + Util.padWithZeros(day, 2));
      }
      else if (type == DateTimeType.time)
      {
        valString.append(Util.padWithZeros(hour, 2)
            + ":"
            + Util.padWithZeros(minute, 2)
            + ":"
            + Util.padWithZeros(second, 2)
            + Util.formatVersionSuffix(milliSecond, microSecond, nanoSecond));
      }
      else if (type == DateTimeType.gYear)
      {
        valString.append((year < 0 ? "-" : "") + Util.padWithZeros(Math.abs(year), 4));
      }
      else if (type == DateTimeType.gYearMonth)
      {
        valString.append((year < 0 ? "-" : "")
            + Util.padWithZeros(Math.abs(year), 4)
            + "-"
            + Util.padWithZeros(month, 2));
      }

      // A zone suffix is written only when utc is set. A numeric offset prints from the hour's
      // sign, as in "+05:30" or "-05:30"; a bare UTC flag prints "Z".
      if (utc)
      {
        // write the time zone info
        if (timeZoneSet)
        {
          valString.append((zoneHour < 0 ? "-" : "+")
              + Util.padWithZeros(Math.abs(zoneHour), 2)
              + ":"
              + Util.padWithZeros(zoneMinute, 2));
        }
        else
        {
          valString.append("Z");
        }
      }
    }
    else
    {
      // Other format strings, and locale formats on types other than date and dateTime, return
      // this text instead of throwing.
      valString.append("Invalid Format for type: " + type.toString());
    }

    return valString.toString();
  }

  /**
   * sets all of the DateTime fields to their respective values and validates them. Type is also
   * updated. The Time Zone is reset to zero (no longer set)
   * 
   * @param setType
   *          the new type
   * 
   * @throws LtInvalidValueException
   * @throws LtInvalidStateException
   */
  private void setAll(final DateTimeType setType, final short setYear, final byte setMonth,
      final byte setDay, final byte setHour, final byte setMinute, final byte setSecond,
      final short setMilli, final short setMicro, final short setNano) throws LtInvalidValueException,
      LtInvalidStateException
  {
    // reset() runs first, so the previous fields and any time zone are cleared before the new
    // values go in.
    reset();
    if ((type == DateTimeType.yearZero) || (type == setType))
    {
      type = setType;
      year = setYear;
      month = setMonth;
      day = setDay;
      hour = setHour;
      minute = setMinute;
      second = setSecond;
      milliSecond = setMilli;
      microSecond = setMicro;
      nanoSecond = setNano;
      // Type and fields are assigned before validation, so on failure the object keeps the
      // rejected values under the new type.
      validate();
    }
    else
    {
      throw new LtInvalidStateException("Failed to copy CDateTime. Invalid Date Type: "
          + type.toString() + " expected: " + setType.toString());
    }
  }

  /**
   * Parses a string formatted date part of an XSD date. This parseDate parses a valid xsd:date
   * string and populates the data fields according to the data found. Date should be of the form
   * CCYY-MM-DD or a supported variant (-CCYY-MM-DD is valid) etc) followed optionally by a time
   * zone.
   * 
   * @param dateStr
   *          the date part of a XSD date string
   * @throws LtInvalidValueException
   *           will be thrown if invalid characters are found or the parseDate string is in error.
   */
  private void parseDate(final String dateStr) throws LtInvalidValueException
  {
    String strBuffer = dateStr;
    boolean hasTimeZone = false;
    boolean hasColon = false;
    int bufSize;
    int charInd;
    int dateMarkerPos;
    char[] chArray;
    byte sign;

    DateTimeType retType = DateTimeType.yearZero;
    if (strBuffer == null)
    {
      throw new LtInvalidValueException("Invalid Date (Null String)");
    }

    bufSize = strBuffer.length();

    if (bufSize == 0)
    {
      throw new LtInvalidValueException("Invalid Date (Empty String)");
    }

    charInd = 0;
    chArray = strBuffer.toCharArray();

    // A trailing 'Z' marks UTC.
    if (strBuffer.charAt(bufSize - 1) == 'Z')
    {
      // time zone
      hasTimeZone = true;
    }

    // A ':' can only come from a "+hh:mm" or "-hh:mm" offset, since none of the date forms contain
    // one.
    if (strBuffer.indexOf(':') != -1)
    {
      hasColon = true;
    }

    // Make sure we don't have T
    if (strBuffer.indexOf('T') != -1)
    {
      throw new LtInvalidValueException("Invalid Date ('T' not allowed)");
    }

    // A 'Z' and a numeric offset cannot both be present.
    if (hasTimeZone && hasColon)
    {
      throw new LtInvalidValueException("Invalid Date (Bad Zone value)");
    }

    // Remove end Zone Demark
    if (hasTimeZone)
    {
      // From here bufSize counts only the date characters. The zone text stays in dateStr and is
      // parsed at the end.
      --bufSize;
    }
    else
    {
      // Example: "2004-04-12+05:00" has 16 characters; taking off 6 leaves 10, the full date form.
      if (hasColon)
      {
        // remove '-hh:mm' or '+hh:mm'
        bufSize -= 6;
      }
    }

    // Two leading dashes select the forms without a year. The number of characters left after them
    // decides the type.
    if ((chArray.length > 1) && (chArray[charInd] == '-') && (chArray[charInd + 1] == '-'))
    {
      // Patterns: "--MM" - gMonth, "---DD" - gDay, "--MM??" - gMonth, "--MM-DD" - gMonthDay
      charInd += 2;
      // "--MM" needs exactly two digits after the dashes.
      if (bufSize == (charInd + 2))
      {
        if ((Util.isDigit(chArray[charInd])) && (Util.isDigit(chArray[charInd + 1])))
        {
          retType = DateTimeType.gMonth;
          month = (byte) (((chArray[charInd] - '0') * 10) + (chArray[charInd + 1] - '0'));
          charInd += 2;
        }
      }
      else if ((bufSize == (charInd + 3)) && (chArray[charInd] == '-'))
      { // a '-' precedes the day
        // "---DD" needs a third dash and then two digits for the day.
        if ((Util.isDigit(chArray[charInd + 1])) && (Util.isDigit(chArray[charInd + 2])))
        {
          retType = DateTimeType.gDay;
          day = (byte) (((chArray[charInd + 1] - '0') * 10) + (chArray[charInd + 2] - '0'));
          charInd += 3;
        }

      }
      else if (bufSize == (charInd + 4))
      { // '-' is not present
        // In the six-character "--MM??" form only the two month digits are read. The last two
        // characters are not examined.
        if ((Util.isDigit(chArray[charInd])) && (Util.isDigit(chArray[charInd + 1])))
        {
          retType = DateTimeType.gMonth;
          month = (byte) (((chArray[charInd] - '0') * 10) + (chArray[charInd + 1] - '0'));
          charInd += 4;
        }
      }
      else if (bufSize == (charInd + 5))
      { // --mm-dd
        // need a digit, a '-' and 2 digits
        if ((Util.isDigit(chArray[charInd]))
            && (Util.isDigit(chArray[charInd + 1]))
            && (chArray[charInd + 2] == '-')
            && (Util.isDigit(chArray[charInd + 3])) && (Util.isDigit(chArray[charInd + 4])))
        {
          retType = DateTimeType.gMonthDay;
          month = (byte) (((chArray[charInd] - '0') * 10) + (chArray[charInd + 1] - '0'));
          day = (byte) (((chArray[charInd + 3] - '0') * 10) + (chArray[charInd + 4] - '0'));
          charInd += 5;
        }
      }
    }
    else
    {

      sign = 0;
      // A single leading '-' means a negative year. It is dropped and the array rebuilt so that
      // index 0 is the first year digit, and the year is negated after parsing. Example: "-0044"
      // gives year -44.
      if (chArray[charInd] == '-')
      {
        // drop the leading '-'; positions below refer to the remaining characters
        --bufSize;
        strBuffer = dateStr.substring(1);
        chArray = strBuffer.toCharArray();
        sign = 1; // set to 1 so we know in the end we need to negate the year
      }

      // Exactly four year digits are required. A length of 4 means gYear, 7 means gYearMonth and
      // 10 means date; any other length leaves the type unset and throws below.
      if (bufSize == (charInd + 4))
      {
        if ((Util.isDigit(chArray[charInd])) && (Util.isDigit(chArray[charInd + 1]))
            && (Util.isDigit(chArray[charInd + 2])) && (Util.isDigit(chArray[charInd + 3])))
        {
          retType = DateTimeType.gYear;
          year = (short) (((chArray[charInd] - '0') * 1000)
              + ((chArray[charInd + 1] - '0') * 100)
              + ((chArray[charInd + 2] - '0') * 10) + (chArray[charInd + 3] - '0'));
          charInd += 4;
        }
      }
      else if (bufSize == (charInd + 7))
      { // need a year, '-' and month

        if ((Util.isDigit(chArray[charInd])) && (Util.isDigit(chArray[charInd + 1]))
            && (Util.isDigit(chArray[charInd + 2])) && (Util.isDigit(chArray[charInd + 3]))
            && (chArray[charInd + 4] == '-') && (Util.isDigit(chArray[charInd + 5]))
            && (Util.isDigit(chArray[charInd + 6])))
        {
          retType = DateTimeType.gYearMonth;
          year = (short) (((chArray[charInd] - '0') * 1000)
              + ((chArray[charInd + 1] - '0') * 100)
              + ((chArray[charInd + 2] - '0') * 10) + (chArray[charInd + 3] - '0'));
          month = (byte) (((chArray[charInd + 5] - '0') * 10) + (chArray[charInd + 6] - '0'));
          charInd += 7;
        }
      }
      else if (bufSize == (charInd + 10))
      {
        // need a year, '-' month, '-', day with the '-' elements
        if ((Util.isDigit(chArray[charInd])) && (Util.isDigit(chArray[charInd + 1]))
            && (Util.isDigit(chArray[charInd + 2])) && (Util.isDigit(chArray[charInd + 3]))
            && (chArray[charInd + 4] == '-') && (Util.isDigit(chArray[charInd + 5]))
            && (Util.isDigit(chArray[charInd + 6])) && (chArray[charInd + 7] == '-')
            && (Util.isDigit(chArray[charInd + 8])) && (Util.isDigit(chArray[charInd + 9])))
        {
          retType = DateTimeType.date;
          year = (short) (((chArray[charInd] - '0') * 1000)
              + ((chArray[charInd + 1] - '0') * 100)
              + ((chArray[charInd + 2] - '0') * 10) + (chArray[charInd + 3] - '0'));
          month = (byte) (((chArray[charInd + 5] - '0') * 10) + (chArray[charInd + 6] - '0'));
          day = (byte) (((chArray[charInd + 8] - '0') * 10) + (chArray[charInd + 9] - '0'));
          charInd += 10;
        }
      }
      if (sign != 0)
      {
        year = (short) -year;
      }
    }

    // Check DateTime is of a known type
    if (retType == DateTimeType.yearZero)
    {
      throw new LtInvalidValueException("Invalid XSD Date [" + dateStr
          + "] expected CCYY-MM-DD[Z|[+|-]hh:mm]");
    }

    // Only the type is set here. Range checks are left to validate(), which the public parse
    // methods call afterwards.
    type = retType;

    dateMarkerPos = 0;
    if (hasTimeZone || hasColon)
    {
      dateMarkerPos = charInd;
      parseZone(strBuffer.substring(dateMarkerPos));
    }
  }

  /**
   * Parses a formatted time string typically part of a XSD dateTime construct which is of the form
   * 'hh:mm:ss'. fraction of seconds can also be included and are considered valid. the fraction
   * part should be separated from the main time by a single period.
   * 
   * @param timeStr
   *          the time string to parse
   * @throws LtInvalidValueException
   *           any of the time fields is invalid or the string doesn't parse correctly
   */
  private void parseTime(final String timeStr) throws LtInvalidValueException
  {
    char[] chArray = null;
    short fracFactor;
    int bufSize;
    int timeZoneInd;
    boolean okFlag = false;
    String strBuffer = timeStr;

    if (strBuffer == null)
    {
      throw new LtInvalidValueException("Invalid Time (Null String)");
    }

    bufSize = strBuffer.length();

    chArray = strBuffer.toCharArray();

    if (bufSize == 0)
    {
      throw new LtInvalidValueException("Invalid XSD Time (Empty String)");
    }

    fracFactor = 100;

    // The first eight characters must be exactly "hh:mm:ss", so shorter strings fail.
    if ((bufSize > 7) && (Util.isDigit(chArray[0]))
        && (Util.isDigit(chArray[1]))
        && (chArray[2] == ':')
        && (Util.isDigit(chArray[3])) && (Util.isDigit(chArray[4])) && (chArray[5] == ':')
        && (Util.isDigit(chArray[6])) && (Util.isDigit(chArray[7])))
    {
      hour = (byte) (((chArray[0] - '0') * 10) + (chArray[1] - '0'));
      minute = (byte) (((chArray[3] - '0') * 10) + (chArray[4] - '0'));
      second = (byte) (((chArray[6] - '0') * 10) + (chArray[7] - '0'));

      // Hour 24 and second 60 are rejected, so "24:00:00" and leap seconds do not parse.
      if ((hour < 24) && (minute < 60) && (second < 60))
      {

        okFlag = true;
        timeZoneInd = 8;

        if (bufSize > 8)
        {
          // There can be some fraction for the seconds, the format should be:
          //   ss.ff
          //   separated by a period (not a comma as with some european countries)
          if (chArray[8] == '.')
          {
            // Fraction digits start at index 9. Indexes 9-11 give milliseconds, 12-14 microseconds
            // and 15-17 nanoseconds; an 18th position throws. Example: "12:00:24.134025001" gives
            // 134 ms, 25 µs and 1 ns.
            timeZoneInd = 9;

            // We have some fraction to process
            for (; (timeZoneInd < bufSize) && (Util.isDigit(chArray[timeZoneInd])); ++timeZoneInd)
            {
              // each group of three digits starts again at 100
              // 24.134 025 001
              if ((timeZoneInd == 12) || (timeZoneInd == 15))
              {
                fracFactor = 100;
              }

              // Fraction part of second can't handle more than 9 digits (nano seconds)
              if (timeZoneInd < 12)
              {
                milliSecond += ((chArray[timeZoneInd] - '0') * fracFactor);
              }
              else if (timeZoneInd < 15)
              {
                microSecond += ((chArray[timeZoneInd] - '0') * fracFactor);
              }
              else if (timeZoneInd < 18)
              {
                nanoSecond += ((chArray[timeZoneInd] - '0') * fracFactor);
              }
              else
              {
                throw new LtInvalidValueException("Invalid XSD Time [" + timeStr
                    + "] Fraction part too long");
              }

              // Weights run 100, 10, 1 within each group of three digits, so a short fraction such
              // as ".5" gives 500 ms.
              fracFactor /= 10;
            }
          }
        }

        // Whatever follows the seconds or the fraction goes to parseZone, which ignores text that
        // starts with anything other than 'Z', '+' or '-'.
        if (timeZoneInd < bufSize)
        {
          // We have a time zone of some sort to parse so lets do it
          parseZone(strBuffer.substring(timeZoneInd));
        }
      }
    }

    // okFlag is false when the fixed hh:mm:ss pattern or its ranges fail. The fields may already
    // hold the parsed numbers when this throws.
    if (okFlag == false)
    {
      throw new LtInvalidValueException("Invalid XSD Time [" + timeStr + "] expected hh:mm:ss[.ff]");
    }

    // save the type
    type = DateTimeType.time;
  }

  /**
   * parseZone parses a variant of the possible trailing time zone strings. Valid time zone strings
   * can come in two flavors they are trailing Z and +hh:mm. The parseZone simply takes one of these
   * strings as its parameter.
   * 
   * <p>
   * Time zones should conform to one of the following
   * <ul>
   * <li>Z</li>
   * <li>+hh:mm</li>
   * <li>-hh:mm</li>
   * </ul>
   * Strings starting with any other character are ignored.
   * </p>
   * <p>
   * hh should be from 0 - 24 mm should be from 0 - 59
   * </p>
   * 
   * @param tZoneStr
   *          the time zone string
   * @throws LtInvalidValueException
   */
  private void parseZone(final String tZoneStr) throws LtInvalidValueException
  {
    int strLen = tZoneStr.length();
    boolean timeZoneIsValid = false;
    char[] timeZoneCharArray = tZoneStr.toCharArray();
    char tzChar = timeZoneCharArray[0];

    // 'Z' clears any numeric offset and sets only the UTC flag. hasTimeZone() therefore stays
    // false and the value prints as "Z".
    if (tzChar == 'Z')
    {
      setUTC();
      timeZoneIsValid = true;
    }
    else if ((tzChar == '+') || (tzChar == '-'))
    {
      // Exactly six characters in the form "±hh:mm". The sign goes on the hour only and the minute
      // stays non-negative. Example: "-05:30" gives zone hour -5 and zone minute 30.
      if ((strLen == 6) && (Util.isDigit(timeZoneCharArray[1]))
          && (Util.isDigit(timeZoneCharArray[2]))
          && (timeZoneCharArray[3] == ':')
          && (Util.isDigit(timeZoneCharArray[4])) && (Util.isDigit(timeZoneCharArray[5])))
      {
        byte tzHour = (byte) ((timeZoneCharArray[1] - '0') * 10 + (timeZoneCharArray[2] - '0'));
        byte tzMinute = (byte) ((timeZoneCharArray[4] - '0') * 10 + (timeZoneCharArray[5] - '0'));

        if (tzHour == 24)
        {
          // An offset hour of 24 is stored as 0.
          tzHour = 0;
        }

        if (tzChar == '-')
        {
          tzHour = (byte) -tzHour;
        }

        // Hours beyond ±23 or minutes over 59 throw from setTimeZone, so "+25:00" is rejected.
        setTimeZone(tzHour, tzMinute);
        timeZoneIsValid = true;
      }
    }
    else
    {
      // not a time zone marker, nothing to set
      timeZoneIsValid = true;
    }

    if (timeZoneIsValid == false)
    {
      throw new LtInvalidValueException("Invalid XSD Time Zone [" + tZoneStr + "]");
    }
  }

  /*
   * Compares the fields of two DateTime objects, most significant first. A field the type does not
   * have counts as -1, or Short.MIN_VALUE for the year; when only one value has the field the
   * result is indeterminate.
   */
  private static CompareResult compareFields(final DateTime dt1, final DateTime dt2)
  {
    short year1;
    try
    {
      year1 = dt1.getYear();
    }
    catch (LtInvalidStateException e)
    {
      year1 = Short.MIN_VALUE;
    }
    short year2;
    try
    {
      year2 = dt2.getYear();
    }
    catch (LtInvalidStateException e)
    {
      year2 = Short.MIN_VALUE;
    }
    // A field the type lacks reads as -1. If only one side lacks it, the product is negative and
    // the result is indeterminate; a date against a time stops here. If both sides lack it, the
    // product is 1 and the field counts as equal. BC years are negative, so a missing year reads
    // as Short.MIN_VALUE and is tested directly rather than by the product.
    if ((year1 == Short.MIN_VALUE) != (year2 == Short.MIN_VALUE))
    {
      return CompareResult.indeterminate;
    }
    if (year1 < year2)
    {
      return CompareResult.lessThan;
    }
    if (year1 > year2)
    {
      return CompareResult.greaterThan;
    }

    short month1;
    try
    {
      month1 = (short) dt1.getMonth();
    }
    catch (LtInvalidStateException e)
    {
      month1 = -1;
    }
    short month2;
    try
    {
      month2 = (short) dt2.getMonth();
    }
    catch (LtInvalidStateException e)
    {
      month2 = -1;
    }
    if (month1 * month2 < 0)
    {
      return CompareResult.indeterminate;
    }
    if (month1 < month2)
    {
      return CompareResult.lessThan;
    }
    if (month1 > month2)
    {
      return CompareResult.greaterThan;
    }

    short day1;
    try
    {
      day1 = (short) dt1.getDay();
    }
    catch (LtInvalidStateException e)
    {
      day1 = -1;
    }
    short day2;
    try
    {
      day2 = (short) dt2.getDay();
    }
    catch (LtInvalidStateException e)
    {
      day2 = -1;
    }
    if (day1 * day2 < 0)
    {
      return CompareResult.indeterminate;
    }
    if (day1 < day2)
    {
      return CompareResult.lessThan;
    }
    if (day1 > day2)
    {
      return CompareResult.greaterThan;
    }

    short hour1;
    try
    {
      hour1 = (short) dt1.getHour();
    }
    catch (LtInvalidStateException e)
    {
      hour1 = -1;
    }
    short hour2;
    try
    {
      hour2 = (short) dt2.getHour();
    }
    catch (LtInvalidStateException e)
    {
      hour2 = -1;
    }
    if (hour1 * hour2 < 0)
    {
      return CompareResult.indeterminate;
    }
    if (hour1 < hour2)
    {
      return CompareResult.lessThan;
    }
    if (hour1 > hour2)
    {
      return CompareResult.greaterThan;
    }

    short minute1;
    try
    {
      minute1 = (short) dt1.getMinute();
    }
    catch (LtInvalidStateException e)
    {
      minute1 = -1;
    }
    short minute2;
    try
    {
      minute2 = (short) dt2.getMinute();
    }
    catch (LtInvalidStateException e)
    {
      minute2 = -1;
    }
    if (minute1 * minute2 < 0)
    {
      return CompareResult.indeterminate;
    }
    if (minute1 < minute2)
    {
      return CompareResult.lessThan;
    }
    if (minute1 > minute2)
    {
      return CompareResult.greaterThan;
    }

    double second1;
    try
    {
      // Seconds are compared together with their fractions, for example 24.134025001 against
      // 24.134.
      second1 = dt1.getRealSecond();
    }
    catch (LtInvalidStateException e)
    {
      second1 = -1.0;
    }
    double second2;
    try
    {
      second2 = dt2.getRealSecond();
    }
    catch (LtInvalidStateException e)
    {
      second2 = -1.0;
    }
    if (second1 * second2 < 0.0)
    {
      return CompareResult.indeterminate;
    }
    if (second1 < second2)
    {
      return CompareResult.lessThan;
    }
    if (second1 > second2)
    {
      return CompareResult.greaterThan;
    }
    return CompareResult.equal;
  }

  /**
   * 
   * @param year
   *          the year to be tested for leap year status
   * @return true if the year is a leap year otherwise false
   */
  private static boolean isLeapYear2(final int year)
  {
    // Uses GregorianCalendar's default change-over date, so years before 1582 follow the
    // every-fourth-year rule. 1500 counts as a leap year; 1900 does not.
    return new GregorianCalendar().isLeapYear(year);
  }

  /*
   * Validate the date, month, year and time fields for the current type
   * 
   * @throws LtInvalidValueException
   */
  private void validate() throws LtInvalidValueException
  {
    if (type == DateTimeType.yearZero)
    {
      // invalid date and time was not parsed in
      throw new LtInvalidValueException(DateTimeType.yearZero.toString());
    }

    if ((type == DateTimeType.date) || (type == DateTimeType.dateTime)
        || (type == DateTimeType.gMonth) || (type == DateTimeType.gMonthDay)
        || (type == DateTimeType.gYearMonth))
    {
      // Month is checked before day because the day check indexes daysInMonth with month - 1.
      if ((month <= 0) || (month > 12))
      {
        throw new LtInvalidValueException("Invalid Month [" + month + "] (1 <= month <= 12)");
      }
    }
    else if (month != 0)
    {
      throw new LtInvalidValueException("Invalid Month [" + month + "] for " + type.toString());
    }

    if ((type == DateTimeType.date) || (type == DateTimeType.dateTime)
        || (type == DateTimeType.gYear) || (type == DateTimeType.gYearMonth))
    {
      // Year 0 is rejected; years run from -9999 to 9999.
      if ((year == 0) || (year < -9999) || (year > 9999))
      {
        throw new LtInvalidValueException("Invalid Year [" + year + "] (-9999" + " <= year <= 9999"
            + " && year != 0)");
      }

    }
    else if (year != 0)
    {
      throw new LtInvalidValueException("Invalid Year [" + year + "] for " + type.toString());
    }

    if ((type == DateTimeType.date) || (type == DateTimeType.dateTime))
    {
      if ((day <= 0) || (day > daysInMonth[month - 1]) ||
      // 29 February only in leap years
          ((day == 29) && (month == 2) && (!isLeapYear2(year))))
      {
        throw new LtInvalidValueException("Invalid Day [" + day + "] (1 <= day <= days in month)");
      }
    }
    else if (type == DateTimeType.gMonthDay)
    {
      // A gMonthDay has no year, so 29 February is always accepted for it.
      if ((day <= 0) || (day > daysInMonth[month - 1]))
      {
        throw new LtInvalidValueException("Invalid Day [" + day + "] (1 <= day <= days in month)");
      }
    }
    else if (type == DateTimeType.gDay)
    {
      if ((day <= 0) || (day > 31))
      {
        throw new LtInvalidValueException("Invalid Day [" + day + "] (1 <= day <= 31)");
      }
    }
    else if (day != 0)
    {
      throw new LtInvalidValueException("Invalid Day [" + day + "] for " + type.toString());
    }

    // Check the valid times of day
    if ((type == DateTimeType.time) || (type == DateTimeType.dateTime))
    {
      if ((hour < 0) || (hour > 23))
      {
        throw new LtInvalidValueException("Invalid Hour [" + hour + "] (0 <= hour <= 23)");
      }
      if ((minute < 0) || (minute > 59))
      {
        throw new LtInvalidValueException("Invalid Minute [" + minute + "] (0 <= minute <= 59)");
      }
      if ((second < 0) || (second > 59))
      {
        throw new LtInvalidValueException("Invalid Second [" + second + "] (0 <= second <= 59)");
      }
      if ((milliSecond < 0) || (milliSecond > 999))
      {
        throw new LtInvalidValueException("Invalid Milli-Second [" + milliSecond
            + "] (0 <= milli <= 999)");
      }
      if ((microSecond < 0) || (microSecond > 999))
      {
        throw new LtInvalidValueException("Invalid Micro-Second [" + microSecond
            + "] (0 <= micro <= 999)");
      }
      if ((nanoSecond < 0) || (nanoSecond > 999))
      {
        throw new LtInvalidValueException("Invalid Nano-Second [" + nanoSecond
            + "] (0 <= nano <= 999)");
      }

    }
    else if (hour != 0)
    {
      // For types without a time part every time field must be zero. Only the first non-zero one
      // is reported.
      throw new LtInvalidValueException("Invalid Hour [" + hour + "] for " + type.toString());
    }
    else if (minute != 0)
    {
      throw new LtInvalidValueException("Invalid Minute [" + minute + "] for " + type.toString());
    }
    else if (second != 0)
    {
      throw new LtInvalidValueException("Invalid Second [" + second + "] for " + type.toString());
    }
    else if (milliSecond != 0)
    {
      throw new LtInvalidValueException("Invalid Milli-Second [" + milliSecond + "] for "
          + type.toString());
    }
    else if (microSecond != 0)
    {
      throw new LtInvalidValueException("Invalid Micro-Second [" + microSecond + "] for "
          + type.toString());
    }
    else if (nanoSecond != 0)
    {
      throw new LtInvalidValueException("Invalid Nano-Second [" + nanoSecond + "] for "
          + type.toString());
    }
  }

  /*
   * Internal method to apply a duration as a postive or negative
   * 
   * @param duration 
   *           the duration to be applied
   *           
   * @throws LtInvalidValueException
   */
  private void applyDuration(final Duration duration) throws LtInvalidValueException
  {
    // Months and years are applied first. The time fields follow, from nanoseconds up to hours,
    // each passing its carry or borrow to the next larger unit. The hour carry joins the
    // duration's days, which are walked month by month last, so month lengths come from the
    // already shifted month and year.
    final int PRIMEPOINT = 1;
    long tmp = 0L;
    int overFlow = 0;
    int daysToDo = 0;
    int sign = 1;

    // Set the sign
    if (duration.isNegative())
    {
      sign = -1;
    }

    // Strip the overflow (Months) and years
    overFlow = 0;
    // Months are shifted to 0..11 by PRIMEPOINT so that floored division by 12 yields the year
    // carry. Example: month 11 plus 3 months gives tmp 13, a carry of 1 and month 2 of the next
    // year. Month 1 minus 2 months gives tmp -2, a carry of -1 and month 11 of the previous year.
    tmp = (long) ((sign * duration.getMonths()) + month - PRIMEPOINT);
    overFlow = floorDivide(tmp, 12);
    month = (byte) (floorMod(tmp, 12) + PRIMEPOINT);

    tmp = (long) ((sign * duration.getYears()) + year + overFlow);
    year = (short) tmp; // Truncate

    // A day past the end of the shifted month is clamped to that month's last day.
    if (day > daysInMonth[month - 1])
    {
      day = daysInMonth[month - 1];
    }
    if (((type == DateTimeType.date) || (type == DateTimeType.dateTime)) && (month == 2)
        && (day == 29) && (!isLeapYear2(year)))
    {
      day = 28;
    }

    // Strip the overflow (nano seconds) upwards
    overFlow = 0;
    tmp = (long) ((sign * duration.getNanoSeconds()) + nanoSecond);
    overFlow = floorDivide(tmp, 1000); // 1000 nanoSeconds per microSecond
    // Floored division keeps each remainder in 0..999 and turns a negative result into a borrow
    // from the next unit. Example: 100 ns minus 300 ns gives tmp -200, a carry of -1 and 800 ns.
    nanoSecond = (short) floorMod(tmp, 1000);

    // Strip the overflow (micro seconds) upwards
    tmp = (long) ((sign * duration.getMicroSeconds()) + overFlow + microSecond);
    overFlow = floorDivide(tmp, 1000); // 1000 microSeconds per milliSecond
    microSecond = (short) floorMod(tmp, 1000);

    // Strip the overflow (milli seconds) upwards
    tmp = (long) ((sign * duration.getMilliSeconds()) + overFlow + milliSecond);
    overFlow = floorDivide(tmp, 1000); // 1000 milliSeconds per second
    milliSecond = (short) floorMod(tmp, 1000);

    // Strip the overflow (seconds) upwards
    tmp = (sign * duration.getSeconds()) + overFlow + second;
    overFlow = floorDivide(tmp, 60); // 60 second per minute
    second = (byte) floorMod(tmp, 60);

    // Strip the overflow (minutes) upwards
    tmp = (sign * duration.getMinutes()) + overFlow + minute;
    overFlow = floorDivide(tmp, 60); // 60 minutes per hour
    minute = (byte) floorMod(tmp, 60);

    // Strip the overflow (hours) upwards
    tmp = (long) ((sign * duration.getHours()) + overFlow + hour);
    overFlow = floorDivide(tmp, 24); // 24 hours per day
    // The carry out of the hours is a whole number of days added to or removed from the date.
    // Example: hour 22 plus 5 hours gives tmp 27, a carry of 1 day and hour 3.
    hour = (byte) floorMod(tmp, 24);

    // Put in the days
    daysToDo = (sign * duration.getDays()) + overFlow;

    // Are we going down or forward?
    while (daysToDo != 0)
    {
      // Each pass either finishes inside the current month or moves to the next or previous one,
      // so the loop ends once daysToDo reaches 0.
      if (daysToDo > 0)
      {
        byte discard = 0;
        // Up the datetime shall we

        // 1-12
        if (month == 0)
        {
          discard = daysInMonth[0];
        }
        else if ((month == 2) && (!isLeapYear2(year)))
        {
          // February counts 28 days outside leap years, because daysInMonth holds 29 for it.
          discard = 28;
        }
        else
        {
          discard = daysInMonth[month - 1];
        }

        // Would this overflow a month?
        if ((day + daysToDo) > discard)
        {
          // Try another month
          daysToDo -= (discard + 1) - day;
          // Reaching day 1 of the next month uses (discard + 1) - day days, which were just taken
          // off daysToDo. Example: 30 April plus 3 days leaves 2 to do from 1 May, ending on 3
          // May.
          day = 1;
          ++month;
          // Cross the year
          if (month == 13)
          {
            month = 1;
            ++year;
          }
        }
        else
        {
          // Fits in this month
          day += (byte) daysToDo;
          daysToDo = 0;
        }
      }
      else
      { // Go back

        // Staying in the month needs day - 1 >= |daysToDo|, so day never drops below 1. Going back
        // past the 1st uses day days and lands on the last day of the previous month. Example: 3
        // March minus 5 days becomes -2 still to do at 28 February in a common year, then ends on
        // 26 February.
        if ((day - 1) >= Math.abs(daysToDo))
        {
          // Can move back daysToDo, no month/year change
          day += (byte) daysToDo;
          daysToDo = 0;
        }
        else
        {
          // Gain enough days in this month
          daysToDo += (day);
          // Move backwards a month
          --month;
          // Cross the year
          if ((month == 0) || (month == -1))
          {
            month = 12;
            --year;
          }
          // Go to the last day of the month
          if (month == 0)
          {
            day = daysInMonth[12 - 1];
          }
          else if ((month == 2) && (!isLeapYear2(year)))
          {
            day = 28;
          }
          else
          {
            day = daysInMonth[month - 1];
          }
        }
      }

      // Just in case we go up or down.
      if (month == 0)
      {
        month = 12;
        --year;
      }
      else if (month == 13)
      {
        month = 1;
        ++year;
      }
    }
  }

  // Floored division
  private static int floorDivide(final long numerator, final int denominator)
  {
    // Rounds toward negative infinity, unlike Java integer division, which truncates toward zero:
    // floorDivide(-1, 60) is -1 where -1 / 60 is 0.
    return (int) Math.floor(((float) numerator / (float) denominator));
  }

  // Floored modulo
  private static long floorMod(final long numerator, final int denominator)
  {
    // The result takes the sign of the denominator, so floorMod(-1, 60) is 59 rather than -1. That
    // is what lets a negative field borrow from the next unit.
    return (numerator - (floorDivide(numerator, denominator) * denominator));
  }

  /*
   * Worker routine to prepare the object for a new parsing operation.
   */
  private void reset()
  {
    type = DateTimeType.yearZero;
    year = 0;
    month = 0;
    day = 0;
    hour = 0;
    minute = 0;
    second = 0;
    milliSecond = 0;
    microSecond = 0;
    nanoSecond = 0;
    utc = false;
    timeZoneSet = false;
    zoneMinute = 0;
    zoneHour = 0;
  }
}
