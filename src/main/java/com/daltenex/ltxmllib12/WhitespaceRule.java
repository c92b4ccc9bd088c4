package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Defines how white space characters are handled for string content
 */
public final class WhitespaceRule implements Serializable
{
	/**
	 * Keep this value fixed so already serialized rules still deserialize.
	 */
	private static final long serialVersionUID = -9105236426808605441L;

	/**
	 * WhiteSpaceRule setting for No special handling
	 */
	public static WhitespaceRule None = new WhitespaceRule("None");

	/**
	 * WhiteSpaceRule setting to preserve white space, only normalising line endings to LF
	 */
	public static WhitespaceRule Preserve = new WhitespaceRule("Preserve");

	/**
	 * WhiteSpaceRule setting to replace each white space character with a space
	 */
	public static WhitespaceRule Replace = new WhitespaceRule("Replace");

	/**
	 * WhiteSpaceRule setting to collapse all white space where
	 * <LI>All white space characters become a space character
	 * <LI>Starts and ends are trimmed
	 * <LI>Multiple spaces become a single space
	 */
	public static WhitespaceRule Collapse = new WhitespaceRule("Collapse");

	private final String name;

	private WhitespaceRule(String nameIn)
	{
		name = nameIn;
	}

	public final String toString()
	{
		return name;
	}

	/**
	 * Maps a deserialized copy back to its shared instance, so the identity checks in
	 * WhitespaceUtils.applyRule still match.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		if (name.compareTo("None") == 0)
		{
			return None;
		}
		else if (name.compareTo("Preserve") == 0)
		{
			return Preserve;
		}
		else if (name.compareTo("Replace") == 0)
		{
			return Replace;
		}
		else if (name.compareTo("Collapse") == 0)
		{
			return Collapse;
		}
		else
		{
			// An unknown name deserializes to null.
			return null;
		}
	}
}
