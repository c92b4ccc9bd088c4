/*
 * Carries the value restrictions for a primitive, namely pattern, length limits and inclusive or
 * exclusive bounds, each kept as an unparsed string in a public field.
 */
package com.daltenex.ltxmllib12;

public class PrimitiveRestrictions
{
	public String Pattern;
	public String MinLen;
	public String MaxLen;
	public String MinInclusive;
	public String MaxInclusive;
	public String MinExclusive;
	public String MaxExclusive;
	public String Len;

	/**
	 * Leaves every restriction null.
	 */
	public PrimitiveRestrictions()
	{
	}

	public PrimitiveRestrictions(String pattern, String minLen, String maxLen,
			String minInclusive, String maxInclusive, String minExclusive, String maxExclusive,
			String len)
	{
		super();
		Pattern = pattern;
		MinLen = minLen;
		MaxLen = maxLen;
		MinInclusive = minInclusive;
		MaxInclusive = maxInclusive;
		MinExclusive = minExclusive;
		MaxExclusive = maxExclusive;
		Len = len;
	}
}
