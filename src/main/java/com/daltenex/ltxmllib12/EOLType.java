/*
 * Offers the two line-ending strings as shared instances, with toString returning the characters
 * themselves. readResolve maps a deserialized copy back to CRLF or LF by its text and yields null
 * for any other text.
 */
package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

/*
 * End of Line Types
 *
 */
public class EOLType implements Serializable
{
    private static final long serialVersionUID = -4103289301124852318L;
	public static EOLType CRLF = new EOLType("\r\n");
    public static EOLType LF = new EOLType("\n");
    private final String text;

    private EOLType(String t)
    {
		text = t;
    }

    public String toString()
    {
		return text;
    }

    private Object readResolve() throws ObjectStreamException
    {
		if (text.compareTo("\r\n") == 0)
		    return CRLF;

		if (text.compareTo("\n") == 0)
		    return LF;

		return null;
    }
}
