package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlElement;

/**
 * Internal helper type, used for returning parsing states
 */
public class XmlReturn
{
	/*** the current child element to parse */
	public XmlElement XmlChild = null;
	
	/*** the result of the parse operation */
	public boolean Result = false;
	
    /**
     * Xml Return value used for complex type parsing
     * 
     * @param xElement to pass in the next element in the sequence
     * @param bResult to pass back the success of a parse operation
     */
	public XmlReturn(XmlElement xElement, boolean bResult)
	{
		// The element and the flag are stored exactly as given. A null element is allowed, and
		// Result is not checked against it.
		XmlChild = xElement;
		Result = bResult;
	}
}
