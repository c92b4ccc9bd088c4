package com.daltenex.ltxmllib12.exceptions;

/**
 * Thrown when a method is given an argument it cannot use.
 */
public class LtInvalidParamException extends LtException
{
	private static final long serialVersionUID = 1L;

	public LtInvalidParamException(String message)
	{
		super(message);
	}

	public LtInvalidParamException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
