package com.daltenex.ltxmllib12;

import java.util.Vector;

/**
 * Miscellaneous helper functions
 */
public final class Util
{
	// --------------------------------------------------------------------------------
	/**
	 * pad a number to an exact length (e.g. 0005)
	 */
	static String padWithZeros(int number, int padLength)
	{
		// A number already at or over padLength is returned as is, and a minus sign gets zeros put
		// before it, e.g. -5 with length 3 gives "0-5".
		StringBuffer sb = new StringBuffer(Integer.toString(number));
		while (sb.length() < padLength)
		{
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	// --------------------------------------------------------------------------------
	/**
	 * is this a digit (0-9)
	 */
	static boolean isDigit(char c)
	{
		if (c >= '0' && c <= '9')
		{
			return true;
		}
		return false;
	}

	// --------------------------------------------------------------------------------
	/**
	 * Remove trailing zeros, always keeping the first character
	 *
	 * @param strSrc - string to trim
	 *
	 * @return resulting string
	 */
	private static String trimTrailingZeros(String strSrc)
	{
		int i;
		// The loop stops at index 0, so "000" becomes "0" and an empty string throws.
		for (i = strSrc.length() - 1; i > 0 && strSrc.charAt(i) == '0'; i--)
		{
			// do nothing
		}
		return strSrc.substring(0, i + 1);
	}

	// --------------------------------------------------------------------------------
	/**
	 * Builds a '.'-prefixed suffix of 3-digit zero-padded groups, with trailing zeros of the last group removed
	 * (e.g. 2, 5, 20 turns into '.00200502'). Returns an empty string when no part is positive.
	 *
	 * @param major - first group
	 * @param minor - second group
	 * @param build - third group
	 *
	 * @return the formatted suffix
	 */
	static String formatVersionSuffix(short major, short minor, short build)
	{
		StringBuffer sb = new StringBuffer();
		// The highest positive group decides how many groups are written; a group before it is
		// written even when it is zero, e.g. 0, 0, 7 gives ".000000007".
		if (build > 0)
		{
			sb.append('.');
			sb.append(padWithZeros(major, 3));
			sb.append(padWithZeros(minor, 3));
			sb.append(trimTrailingZeros(padWithZeros(build, 3)));
		}
		else if (minor > 0)
		{
			sb.append('.');
			sb.append(padWithZeros(major, 3));
			sb.append(trimTrailingZeros(padWithZeros(minor, 3)));
		}
		else if (major > 0)
		{
			sb.append('.');
			// For example 1, 0, 0 gives ".001" and 10 gives ".01".
			sb.append(trimTrailingZeros(padWithZeros(major, 3)));
		}
		return sb.toString();
	}

	// --------------------------------------------------------------------------------
	/**
	 * Function splits a string in the manner of string.split.
	 *
	 * @param strSrc - string to split
	 * @param delimiter - delimiter
	 *
	 * @return String[] - split out string
	 */
	public static String[] split(String strSrc, char delimiter)
	{
		// Unlike String.split, empty pieces are kept at both ends, so "a,,b," gives four items and
		// "" gives one empty item.
		Vector vect = new Vector();
		String strItem = new String();

		for (int i = 0; i < strSrc.length(); i++)
		{
			if (strSrc.charAt(i) == delimiter)
			{
				vect.add(strItem);
				strItem = new String();
			}
			else
			{
				strItem = new StringBuffer().append(strItem).append(strSrc.charAt(i)).toString();
			}
		}
		vect.add(strItem);
		String[] arrSplit = new String[vect.size()];
		vect.copyInto(arrSplit);
		return arrSplit;
	}
}
