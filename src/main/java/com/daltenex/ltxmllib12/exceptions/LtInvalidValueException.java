package com.daltenex.ltxmllib12.exceptions;

/**
 * Thrown when a value does not meet the rules of its schema type (format, facets, enumeration).
 */
public class LtInvalidValueException extends LtException
{
	private static final long serialVersionUID = 1L;

	public LtInvalidValueException(String message)
	{
		super(message);
	}

	public LtInvalidValueException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
