package com.daltenex.ltxmllib12;

import java.io.Serializable;

/**
 * Identifies a kind of schema (XSD, XDR or DTD).
 */
public class SchemaType implements Serializable
{
	private static final long serialVersionUID = -5180514961579045991L;
	
	/**
	 * These instances are compared by reference, and no readResolve is shown, so a deserialized
	 * copy is a distinct object.
	 */
	public static SchemaType XSD = new SchemaType();
	public static SchemaType XDR = new SchemaType();
	public static SchemaType DTD = new SchemaType();
}
