package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.io.Serializable;

/**
 * A signed XML Schema duration, held as years, months, days, hours, minutes,
 * seconds and fractions of a second down to nanoseconds.
 *
 */
public final class Duration implements Serializable, Cloneable
{
    /**
     * Every component is held as a non-negative magnitude; the sign is kept only in the negative
     * flag.
     */
    private short	years = 0;
    private int 	months = 0;
    private int 	days = 0;
    private int 	hours = 0;
    private long 	minutes = 0;
    private long 	seconds = 0;
    private short 	milliSeconds = 0;
    private short 	microSeconds = 0;
    private short 	nanoSeconds = 0;
    private boolean negative = false;
    private static final long serialVersionUID = -1805341038797231542L;
   
    /**
     * Create an instance of the class with a representation of Empty Duration.
     */
    public Duration()
    {
    }

    /**
     * Create an instance based on hours, minutes and seconds.
     * @param hours - Hours
     * @param minutes - Minutes
     * @param seconds - Seconds
     */
    public Duration(int hours, long minutes, long seconds)
    {
    	// Date parts and fractions start at zero.
    	setDuration(hours, minutes, seconds);
    }
 
    /**
     * Create an instance based on years, months, days, hours, minutes and seconds.
     * @param years - Years
     * @param months - Months
     * @param days - Days
     * @param hours - Hours
     * @param minutes - Minutes
     * @param seconds - Seconds
     */
    public Duration(short years, int months, int days, int hours, long minutes, long seconds)
    {
    	setDuration(years, months, days, hours, minutes, seconds);
    }
    
    /**
     * Create an instance based on all components.
     * @param years - Years
     * @param months - Months
     * @param days - Days
     * @param hours - Hours
     * @param minutes - Minutes
     * @param seconds - Seconds
     * @param milli - Milliseconds
     * @param micro - Microseconds
     * @param nano - Nanoseconds
     */
    public Duration(short years, int months, int days, 
    				int hours, long minutes, long seconds, 
    				short milli, short micro, short nano)
    {
    	setDuration(years, months, days, hours, minutes, seconds, milli, micro, nano);
    }    

    /**
     * Returns true is duration is negative otherwise false.
     */
    public final boolean isNegative()
    {
    	return negative;
    }

    /**
     * Return years duration component.
     */
    public final short getYears()
    {
    	return years;
    }

    /**
     * Return months duration component.
     */
    public final int getMonths()
    {
    	return months;
    }

    /**
     * Return Days duration component.
     */
    public final int getDays()
    {
    	return days;
    }

    /**
     * Return Hours duration component.
     */
    public final int getHours()
    {
    	return hours;
    }

    /**
     * Return Minutes duration component.
     */
    public final long getMinutes()
    {
    	return minutes;
    }

    /**
     * Return Seconds duration component.
     */
    public final long getSeconds()
    {
    	return seconds;
    }

    /**
     * Return MilliSeconds duration component.
     */
    public final short getMilliSeconds()
    {
    	return milliSeconds;
    }

    /**
     * Return MicroSeconds duration component.
     */
    public final short getMicroSeconds()
    {
    	return microSeconds;
    }
    /**
     * Return NanoSeconds duration component.
     */    
    public final short getNanoSeconds()
    {
    	return nanoSeconds;
    }

    /**
     * Reverse the current +ve/-ve value of the duration.
     */
    public final void negate()
    {
    	// Flips only the sign; the components keep their values.
    	negative = !negative;
    }

    /**
     * Sets the days component.
     * @param value new days component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */
    public final void setDays(int value) throws LtInvalidValueException
    {
    	// Components are magnitudes, so a negative value is rejected; use negate for a negative
    	// duration.
    	if(value < 0)
    		throw new LtInvalidValueException("Invalid Days (0 <= Days");
    	
    	days = value;
    }

    /**
     * Sets the hours component.
     * @param value new hours component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */
    public final void setHours(int value) throws LtInvalidValueException
    {
    	if(value < 0)
    		throw new LtInvalidValueException("Invalid Hours (0 <= Hours");
    	
    	hours = value;
    }

    /**
     * Sets the nano seconds component.
     * @param value new nano seconds component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */    
    public final void setNanoSeconds(short value) throws LtInvalidValueException
    {
    	// Only the lower bound is checked; no upper limit is enforced here.
    	if( value < 0)
    		throw new LtInvalidValueException("Invalid NanoSeconds (0 <= NanoSeconds <= 999");
					
    	nanoSeconds = value;
    }

    /**
     * Sets the micro seconds component.
     * @param value new micro seconds component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */
    public final void setMicroSeconds(short value) throws LtInvalidValueException
    {
    	if( value < 0)
    		throw new LtInvalidValueException("Invalid MicroSeconds (0 <= MicroSeconds <= 999");
					
    	microSeconds = value;
    }

    /**
     * Sets the milli seconds component.
     * @param value new milli seconds component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */
    public final void setMilliSeconds(short value) throws LtInvalidValueException
    {
    	if( value < 0)
    		throw new LtInvalidValueException("Invalid MilliSeconds (0 <= MilliSeconds <= 999");
			
    	milliSeconds = value;
    }

    /**
     * Sets the minutes component.
     * @param value new minutes component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */    
    public final void setMinutes(long value) throws LtInvalidValueException
    {
    	if(value < 0)
    		throw new LtInvalidValueException("Invalid Minutes (0 <= Minutes");
					
    	minutes = value;
    }

    /**
     * Sets the months component.
     * @param value new months component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */
    public final void setMonths(int value) throws LtInvalidValueException
    {
    	if(value < 0)
    		throw new LtInvalidValueException("Invalid Months (0 <= Months");
					
    	months = value;
    }

    /**
     * Sets the seconds component.
     * @param value new seconds component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */
    public final void setSeconds(long value) throws LtInvalidValueException
    {
    	if(value < 0)
    		throw new LtInvalidValueException("Invalid Seconds (0 <= Seconds");
					
    	seconds = value;
    }
   
    /**
     * Sets the years component.
     * @param value new years component value.
     * @throws LtInvalidValueException If less than zero is passed.
     */
    public final void setYears(short value) throws LtInvalidValueException
    {
    	if(value < 0)
    		throw new LtInvalidValueException("Invalid Years (0 <= Years");
					
    	years = value;
    }
    
    /**
     * Returns a clone of the duration instance.
     */
    public final Object clone()
    {
		try
		{
		    // A shallow copy is a full copy, as every field is a primitive.
		    return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		    e.printStackTrace();
		}

		throw new InternalError();
    }
  
    /**
     * Returns true if the durations are equal by comparison otherwise false.
     * (Uses the compareTo() method) 
     */
	public final boolean equals(Object other) 
	{
		if ( !(other instanceof Duration ) )
		    return false;
		
		// Durations the comparison cannot order, such as one month against thirty days, are not
		// equal.
		return (this.compareTo((Duration) other ) == CompareResult.equal);
	}

	/**
	 * Return a hashcode of the duration for embedding into objects needing hashing.
	 */
    public final int hashCode()
    {
		// Combines the total months and the whole days the duration moves a date by, as compareTo
		// compares the dates it reaches, so durations that compare equal, such as one day and
		// twenty-four hours, share a hash code.
		long hash = 0;
	
		long totalMonths = this.years * 12L + this.months;
		long timeSeconds = (this.hours * 60L + this.minutes) * 60L + this.seconds;
		long totalDays = this.days + timeSeconds / 86400;
		if( negative )
		{
			totalMonths = -totalMonths;
			// Going back, a part of a day moves the date back a whole day.
			totalDays = -totalDays - ((((timeSeconds % 86400) != 0) || ((this.milliSeconds + this.microSeconds + this.nanoSeconds) != 0)) ? 1 : 0);
		}
		hash = totalMonths * 31 + totalDays;
	
		return (int) hash;
    }

    /**
     * Returns true if this duration is shorter than the duration passed. 
     * (Uses the compareTo() method) 
     * @param other Duration to compare to 
     */
    public final boolean shorter(Duration other)
    {
		return (this.compareTo(other) == CompareResult.lessThan);
    }

    /**
     * Returns true if this duration is longer than the duration passed. 
     * (Uses the compareTo() method) 
     * @param other Duration to compare to 
     */
    public final boolean longer(Duration other)
    {
		return (this.compareTo(other) == CompareResult.greaterThan);
    }

    /**
    * Returns the duration as negative (does not change)
    * This method returns a duration that is the negative of the current duration.
	* @return a duration with the negative value of the current one 
    */
    public final Duration getAsNegative()
    {
    	// Always sets the sign negative, even if this duration is already negative.
    	Duration dur = (Duration) this.clone();
    	dur.negative = true;
    	return dur;
    }

    /**
     * Set duration based on Hours, Minutes, Seconds.
     * @param newHours new number of hours.
     * @param newMinutes new number of minutes.
     * @param newSeconds new number of seconds.
     */
    public final void setDuration(int newHours, long newMinutes, long newSeconds)
    {
    	setDuration( (short) 0 , 0, 0, newHours, newMinutes, newSeconds, (short) 0, (short) 0, (short) 0);
    }

    /**
     * Set duration based on Years, Months, Days, Hours, Minutes, Seconds.
     * @param newYears new number of years.
     * @param newMonths new number of months.
     * @param newDays new number of days.
     * @param newHours new number of hours.
     * @param newMinutes new number of minutes.
     * @param newSeconds new number of seconds.
     */
    public final void setDuration(short newYears, int newMonths, int newDays, int newHours, long newMinutes, long newSeconds)
    {
    	setDuration( newYears, newMonths, newDays, newHours, newMinutes, newSeconds, (short) 0, (short) 0, (short) 0);
    }
   
    /**
     * Set duration based on all components.
     * @param newYears new number of years.
     * @param newMonths new number of months.
     * @param newDays new number of days.
     * @param newHours new number of hours.
     * @param newMinutes new number of minutes.
     * @param newSecs new number of seconds.
     * @param milli new number of milli seconds.
     * @param micro new number of micro seconds.
     * @param nano new number of nano seconds.
     */
    public final void setDuration(short newYears, int newMonths, int newDays,
    							  int newHours, long newMinutes, long newSecs, 
    							  short milli, short micro, short nano)
    {
		// Clears the sign too, so setting new components always gives a positive duration.
		reset();
		
		years = newYears;
		months = newMonths;
		days = newDays;
		hours = newHours;
		minutes = newMinutes;
		seconds = newSecs;
		milliSeconds = milli;
		microSeconds = micro;
		nanoSeconds = nano;		
    }   
    
    /**
     * Returns the Duration as XML Schema Duration Format
     * @return Xml Schema duration format string
     */
    public final String toString()
    {
    	StringBuffer buf = new StringBuffer();
    	
    	// Zero components are left out, so an empty duration prints just "P" and 1 hour 30 seconds
    	// prints "PT1H30S".
    	buf.append( negative ? "-P" : "P" );
    	
    	if( years > 0 )
    	{
    		buf.append(years);
    		buf.append('Y');
    	}
    	
    	if( months > 0 )
    	{
    		buf.append(months);
    		buf.append('M');
    	}
    	
    	if( days > 0 )
    	{
    		buf.append(days);
    		buf.append('D');
    	}
    	
    	// Add Time Part
    	
    	if( 	hours > 0 || 
    			minutes > 0 || 
    			seconds > 0 || 
    			milliSeconds > 0 || 
    			microSeconds > 0 || 
    			nanoSeconds > 0)
    	{
    		buf.append('T');
    		if( hours > 0 )
    		{
    			buf.append(hours);
    			buf.append('H');
    		}
    		if( minutes > 0 )
    		{
    			buf.append(minutes);
    			buf.append('M');
    		}
    		if( 	seconds > 0 || 
    				milliSeconds > 0 || 
    				microSeconds > 0 || 
    				nanoSeconds > 0)
    		{
    			buf.append(seconds);
    			// Seconds and fractions together form the S part, e.g. 5 seconds and 250
    			// milliseconds give the seconds field plus the fraction suffix.
    			buf.append(Util.formatVersionSuffix(milliSeconds, microSeconds, nanoSeconds));
    			buf.append('S');
    		}
    	}
	
    	return buf.toString();
    }    

    /**
     * Set the duration instance's values based on a string in the XSD Duration format.
     * @param value XML Schema Duration to parse.
     * @throws LtInvalidValueException If an invalid XSD Duration is passed that cannot be parsed.
     */
    public final void parseXSDDuration(String value) throws LtInvalidValueException
    {
    	boolean valid = false;
    	
    	// Clears earlier values first, so a failed parse leaves a zero duration behind.
    	reset();
    	
		if( value != null )
	    {
			int P = 0;
			
			int 	len = value.length();
			if( len > 0 )
			{
			    char chars[] = value.toCharArray();
		
			    // An optional leading minus comes before the P designator.
			    if (chars[P] == '-')
			    {
			    	negative = true;
			    	P++;
			    }
			    
			    if (P < len && chars[P] == 'P')
			    {
			    	P++;
					valid = true;
					
					// The states rise in order, so each designator is accepted only after those
					// that may come before it.
					final int YEAR = 1;
					final int MONTH = 2;
					final int DAY = 3;
					final int TIME_START = 4;
					final int HOUR = 5;
					final int MINUTE = 6;
					final int SECOND = 7;
					final int MILLI = 8;
					
					int state = 0;   //... expect one of the above enumerations that means nothing has been entered yet
					char c;
					
					long longVal = 0;
					while( valid && P < len )
					{
						longVal = 0;
						 
						// Digits build up a number without a length limit; a very long run wraps
						// the long.
						while (P < len && Util.isDigit( c = chars[P]) ) 
						{
							longVal *= 10;
							longVal += c - '0';
							P++;
						}
						
						//... a number must be followed by a designator
						if( P >= len )
						{
							valid = false;
							break;
						}
				
					    switch (c = chars[P++])
					    {
							case 'Y':
							    years = (short) longVal;
							    state = YEAR;
							    break;
								
							case 'M':
							    // M after any state later than year is taken as minutes, and is
							    // valid only straight after T or H; otherwise it is months.
							    if( YEAR < state )
							    {
							    	// Month Componet of Date or Minute in Time
							    	
							    	if( state < TIME_START || state > HOUR)
							    		valid = false;
							    	else
							    	{
							    		state = MINUTE;							    		
							    		// Minutes are cut to int even though the field is a long.
							    		minutes = (int) longVal;
							    	}
							    }
							    else
							    {
							    	months = (int) longVal;
							    	state = MONTH;
							    }
								break;
								
							case 'D':
							    // D is allowed only before any earlier day or time designator.
							    if(DAY <= state )
									valid = false;
							    else
							    {						    	
							    	days = (int) longVal;							    	 
									state = DAY;
							    }
							    break;
								
							case 'T':
							    // T may follow only the date part, never a second T or a time
							    // designator.
							    if( DAY < state  )
									valid = false;
							    else
									state = TIME_START;
							    break;
								
							case 'H':
							    if( TIME_START == state  )
							    {
									state = HOUR;
									hours = (int) longVal;
				    	
								}
								else
								    valid = false;
								
								break;
											    		
								
							case 'S':
							case '.':
				
							    // Seconds may follow T, H or M; a '.' starts seconds whose
							    // fraction comes next.
							    if( TIME_START <= state && state <= MINUTE)
								{
							    	state = SECOND;
								    seconds = (int) longVal;
								    
								    //... Check for fractional part
								    if( (P < len) && (chars[P-1]=='.') )
								    {
								    	int fp = 0;
								    	// Each group of three fraction digits fills one field:
								    	// ".25" adds 2*100 + 5*10, giving 250 milliseconds.
								    	int mult = 100; 	//... multiplier for 0.001
								    	while( (P < len) && Util.isDigit(chars[P]) )
								    	{
								    		
								    		// The multiplier restarts at 100 for digits 4 to 6, so
								    		// those fill microseconds the same way.
								    		if( fp == 3 || fp == 6 )
								    			mult = 100;	//... reset multiplier (one set for milli then reset to 100 for micro) 
								    		
								    		// A tenth fraction digit throws at once instead of
								    		// clearing valid.
								    		if( fp < 3)
								    			milliSeconds += (chars[P] - '0') * mult;
								    		else if( fp < 6 )
								    			microSeconds += (chars[P] - '0') * mult;
								    		else if( fp < 9 )
								    			nanoSeconds += (chars[P] - '0') * mult;
								    		else
								    			throw new LtInvalidValueException("Invalid XSD Duration [" + value + "] Fraction part too ulong");		
								    		
								    		mult /= 10;
								    		fp++;
								    		P++;
								    	}
								    	
								    	// After a fraction no other designator may follow, so only
								    	// S is accepted as the next character.
								    	state = MILLI;
								    	
									    //... For duration, we must now have a "S" follow.
								    	
								    	if(!((P < len) && (chars[P++]=='S')))
								    		valid = false;
								    	
								    }
								}
								else
								    valid = false;
								
								break;
							default:
							    valid = false;
							    break;
					    }
					}
					
					// Requires at least one designator, and a bare T with nothing after it, as in
					// "P1DT", is rejected.
					if( !( state > 0 && state != TIME_START) )
						valid = false;		    	
			    }
			    if( !valid )
				    throw new LtInvalidValueException("Invalid XSD Duration [" + value + "] expected [-]P[nY][nM][nD][T[nH][nM][nS.ff]]" ); 
			}
			else    
			    throw new LtInvalidValueException("Invalid XSD Duration (Empty String)" );  		    
		}
		else
		    throw new LtInvalidValueException("Invalid XSD Duration (Null String)" );    	
    }
    
    
    /**
     * Orders durations by adding both to fixed start dates and comparing the results; the answer
     * stands only if every date agrees.
     */
    public final CompareResult compareTo(Duration otherDuration)
    {
		try
		{
		    CompareResult returnValue = CompareResult.indeterminate;
		    CompareResult prevReturnValue = CompareResult.indeterminate;
		    
		    DateTime d = new DateTime();
		
		    //... add both durations to several reference dates; the result only counts if every date agrees
		    d.setDate((short) 1696, (byte) 9, (byte) 1); 
		    d.setUTC();
		    // Each start date differs in month length and leap year, so one month against thirty
		    // days gives different results and ends indeterminate.
		    returnValue = d.add(this).compareTo(d.add(otherDuration));
		    if (returnValue != CompareResult.indeterminate)
		    {
			    d.setDate((short) 1697, (byte) 2, (byte) 1);
			    d.setUTC();
			    if ( (prevReturnValue = d.add(this).compareTo(d.add(otherDuration))) != CompareResult.indeterminate && 
			    	  prevReturnValue == returnValue)
			    {
			    	d.setDate((short) 1903, (byte) 3, (byte) 1);
			    	d.setUTC();
			    	if ( (prevReturnValue = d.add(this).compareTo(d.add(otherDuration))) != CompareResult.indeterminate && 
			    		  prevReturnValue == returnValue)
			    	{
			    		d.setDate((short) 1903, (byte) 7, (byte) 1);
			    		d.setUTC();
			    		if ( (prevReturnValue = d.add(this).compareTo(d.add(otherDuration))) != CompareResult.indeterminate && 
			    			  prevReturnValue == returnValue)
			    			return returnValue;
			    	}
			    }
		    }
		}
		catch (LtInvalidValueException e)
		{
		    e.printStackTrace();    
		}
		catch (LtInvalidStateException e)
		{
		    e.printStackTrace();    
		}
		
		// Also returned when a date operation throws, so a failure looks like an ordering that
		// could not be decided.
		return CompareResult.indeterminate;
    }
    
    private void reset()
    {
		years = 0;
		months = 0;
		days = 0;
		hours = 0;
		minutes = 0;
		seconds = 0;
		milliSeconds = 0;
		microSeconds = 0;
		nanoSeconds = 0;
		negative = false;    	    	
    }    
}
