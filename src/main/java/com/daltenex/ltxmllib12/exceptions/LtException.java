package com.daltenex.ltxmllib12.exceptions;

/**
 * Base of every exception the XML data binding library throws; the generated classes
 * declare and catch it.
 */
public class LtException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LtException()
	{
		super();
	}

	public LtException(String message)
	{
		super(message);
	}

	public LtException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
