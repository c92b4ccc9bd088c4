package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlElement;

/**
 * state kept while reading elements
 */
public final class ReadState
{
	/**
	 * Count of elements read so far, with the current child element kept beside it.
	 */
	public long elementsRead;
	public XmlElement xmlChild;
}
