package com.daltenex.ltxmllib12;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The namespace prefixes (aliases) a serialization context declares on every root element written,
 * kept in the order they were added. Adding an alias again replaces its namespace.
 */
public class AliasNamespaceDictionary
{
	private final LinkedHashMap<String, String> _aliases = new LinkedHashMap<String, String>();

	public AliasNamespaceDictionary()
	{
	}

	/**
	 * @param alias the prefix, e.g. "ds"
	 * @param namespaceURI the namespace the prefix stands for
	 */
	public void add(String alias, String namespaceURI)
	{
		_aliases.put(alias, namespaceURI);
	}

	/**
	 * @return the aliases (prefix strings), in the order they were added
	 */
	public Set<String> getAliases()
	{
		return _aliases.keySet();
	}

	/**
	 * @return the namespace of the alias, or null if the alias is unknown
	 */
	public String getNamespaceURI(String alias)
	{
		return _aliases.get(alias);
	}
}
