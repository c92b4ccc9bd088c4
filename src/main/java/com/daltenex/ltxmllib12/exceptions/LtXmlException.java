package com.daltenex.ltxmllib12.exceptions;

/**
 * Thrown when the XML text cannot be parsed.
 */
public class LtXmlException extends LtException
{
	private static final long serialVersionUID = 1L;

	public LtXmlException(String message)
	{
		super(message);
	}

	public LtXmlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
