package com.daltenex.ltxmllib12;

/**
 * One attribute held in an AttributeCol (an xs:anyAttribute value or an extra root attribute).
 */
public final class Attribute implements Cloneable
{
	private final String _name;
	private final String _namespace;
	private final String _value;

	public Attribute(String name, String namespace, String value)
	{
		_name = name;
		_namespace = (namespace != null) ? namespace : "";
		_value = value;
	}

	/** @return the local name */
	public String getName()
	{
		return _name;
	}

	/** @return the namespace, "" when none */
	public String getNamespace()
	{
		return _namespace;
	}

	/** @return the value */
	public String getValue()
	{
		return _value;
	}
}
