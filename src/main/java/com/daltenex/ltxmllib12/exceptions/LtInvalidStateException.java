package com.daltenex.ltxmllib12.exceptions;

/**
 * Thrown when an object is not in a state that allows the operation (a mandatory item is missing, a choice is already taken, ...).
 */
public class LtInvalidStateException extends LtException
{
	private static final long serialVersionUID = 1L;

	public LtInvalidStateException(String message)
	{
		super(message);
	}

	public LtInvalidStateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
