package com.daltenex.ltxmllib12.exceptions;

/**
 * Thrown when an item is found in a namespace the schema does not allow there.
 */
public class LtInvalidNamespaceException extends LtException
{
	private static final long serialVersionUID = 1L;

	public LtInvalidNamespaceException(String message)
	{
		super(message);
	}

	public LtInvalidNamespaceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
