package com.daltenex.ltxmllib12.exceptions;

/**
 * Thrown when a document or object fails validation against its schema while reading or writing XML.
 */
public class LtValidationException extends LtException
{
	private static final long serialVersionUID = 1L;

	public LtValidationException(String message)
	{
		super(message);
	}

	public LtValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
