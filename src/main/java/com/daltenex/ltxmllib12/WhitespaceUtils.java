package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtInvalidParamException;

/**
 * used to handle extra whitespace
 */
public final class WhitespaceUtils
{
	/**
	 * Mark as preserve; converts CR and CRLF to LF.  Otherwise unchanged.
	 */
	public static String preserve(String s)
	{
		// The input itself is returned when it holds no CR, so no copy is made.
		if (s.indexOf('\r') == -1)
		{
			// no carriage returns to convert
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0, j = s.length(); i < j; ++i)
		{
			if (s.charAt(i) == '\r')
			{
				// A CR and the LF after it become one LF, e.g. "a\r\nb" gives "a\nb".
				if (i + 1 < j && s.charAt(i + 1) == '\n')
				{
					i++;
				}
				sb.append('\n');
			}
			else
			{
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Mark as replace; CR, CRLF, tab and line feed are each replaced with a space. Otherwise unchanged
	 */
	public static String replace(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0, j = s.length(); i < j; ++i)
		{
			if (s.charAt(i) == '\r')
			{
				// A CRLF pair becomes a single space, so the output can be shorter than the input.
				if (i + 1 < j && s.charAt(i + 1) == '\n')
				{
					i++;
				}
				sb.append(' ');
			}
			else if (s.charAt(i) == '\t' || s.charAt(i) == '\n')
			{
				sb.append(' ');
			}
			else
			{
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Mark as collapse; each run of CR, LF, tab and space becomes a single space, and leading and trailing
	 * spaces are removed
	 */
	public static String collapse(String s)
	{
		// The first pass only checks whether a rebuild is needed: a leading space, a run of two,
		// or any CR, LF or tab.
		boolean startsOrEndsWithSpaceOrSimilar = false;
		// Starting true means a space at index 0 counts as leading.
		boolean followsSpaceOrSimilar = true;
		for (int i = 0, j = s.length(); i < j; ++i)
		{
			char c;
			if ((c = s.charAt(i)) == '\r' || c == '\t' || c == '\n' || c == ' ')
			{
				if (followsSpaceOrSimilar)
				{
					startsOrEndsWithSpaceOrSimilar = true;
					break;
				}
				else
				{
					if (c != ' ')
					{
						startsOrEndsWithSpaceOrSimilar = true;
						break;
					}
					else
					{
						followsSpaceOrSimilar = true;
					}
				}
			}
			else
			{
				followsSpaceOrSimilar = false;
			}
		}
		if (startsOrEndsWithSpaceOrSimilar)
		{
			StringBuffer sb = new StringBuffer(s.length());
			// Each run of whitespace gives one space, and no space is written before the first
			// other character.
			boolean isLeading = true;
			for (int i = 0, j = s.length(); i < j; ++i)
			{
				char c;
				if ((c = s.charAt(i)) != '\r' && c != '\t' && c != '\n' && c != ' ')
				{
					isLeading = false;
					sb.append(c);
				}
				else
				{
					if (!isLeading)
					{
						isLeading = true;
						sb.append(' ');
					}
					else
					{
						isLeading = true;
					}
				}
			}
			// At most one space can be left at the end, so dropping a single character is enough.
			if (sb.length() > 0)
			{
				if (sb.charAt(sb.length() - 1) == ' ')
				{
					// strip off the trailing space
					return sb.substring(0, sb.length() - 1);
				}
			}
			return sb.toString();
		}
		else
		{
			// Here the input can only end in a single space, so only that one is removed.
			if (s.length() > 0)
			{
				if (s.charAt(s.length() - 1) == ' ')
				{
					// strip off the trailing space
					return s.substring(0, s.length() - 1);
				}
			}
			return s;
		}
	}

	/**
	 * The rule is compared by reference, so only the four shared instances match; null or any
	 * other value throws.
	 */
	public static String applyRule(WhitespaceRule wsRule, String s) throws LtInvalidParamException
	{
		if (wsRule == WhitespaceRule.None)
		{
			// no rule to apply, string is unchanged
			return s;
		}
		else if (wsRule == WhitespaceRule.Collapse)
		{
			return collapse(s);
		}
		else if (wsRule == WhitespaceRule.Preserve)
		{
			return preserve(s);
		}
		else if (wsRule == WhitespaceRule.Replace)
		{
			return replace(s);
		}
		else
		{
			throw new LtInvalidParamException("Unknown WhitespaceRule " + wsRule);
		}
	}
}
