package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Serializes to an XML representation into a document format.
 * </p>
 * 
 */
public final class XmlTextWriter extends FilterWriter 
{
	private final class OpenElement
	{
		OpenElement(String name)
		{
			_name = name;
			_ns2 = new HashMap();
		}

		private String _name = "";
		private OpenElement _parent = null;
		private String _ns = "";
		private HashMap _ns2 = null;
		private int _depth = 0;
		private int _childCount = 0;
		private boolean _open = true;
		private String _prefix = "";
		
		static String setNs(OpenElement oe, String ns) { return oe._ns = ns; }
		static String getNs(OpenElement oe) { return oe._ns; }
		static HashMap getNs2(OpenElement oe) { return oe._ns2; }
		static int nextChildIndex(OpenElement oe) { return oe._childCount++; }
		static boolean isOpen(OpenElement oe) { return oe._open; }
		static boolean setOpen(OpenElement oe, boolean value) { return oe._open = value; }
		static OpenElement setParent(OpenElement oe, OpenElement pe) { return oe._parent = pe; }
		static HashMap setNs2(OpenElement oe, HashMap ns) { return oe._ns2 = ns; }
		static int setDepth(OpenElement oe, int depth) { return oe._depth = depth; }
		static int getDepth(OpenElement oe) { return oe._depth; }
		static String setPrefix(OpenElement oe, String prefix) { return oe._prefix = prefix; }
		static int getChildCount(OpenElement oe) { return oe._childCount; }
		static String getPrefix(OpenElement oe) { return oe._prefix; }
		static String getName(OpenElement oe) { return oe._name; }
		static OpenElement getParent(OpenElement oe) { return oe._parent; }
	}
	
    /**
     * The &lt;![CDATA[ start tag
     */
	public static final String _CDATA_startTag = "<![CDATA[";
	
    /**
     * The ]]> end tag
     */
	public static final String _CDATA_endTag = "]]>";
	
    private EOLType _eolType = null;
    private Formatting _formatting = Formatting.None;
    private HashMap _namespaces = null;
    private OpenElement _openElement = null;
    private String _defaultNamespace = "";
    private Encoding _encoding = null;

    protected final static String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    
    /**
     * Creates a new XmlTextWriter for the given stream
     * 
     * @param out The stream to write to
     * @param eolType The end of line to use for new lines
     */
    public XmlTextWriter(Writer out, EOLType eolType)
    {
    	super(out);
    	
    	_eolType = eolType;
    	_namespaces = new HashMap();
		
		addNamespace("xml", XML_NAMESPACE);
    }

   
	/**
	 * Sets the default namespace for this scope. Default namespaces are used
	 * for elements where an explicit namespace has not been set.
	 * 
	 * @param str
	 *            the new default namespace
	 */
	public final void setDefaultNamespace(String str)
	{
		if (_openElement == null)
			_defaultNamespace = str;
		else
			OpenElement.setNs(_openElement, str);
	}

   /**
     * Returns the current default namespace for this scope. Default namespaces are used
     * for elements where an explicit namespace has not been set.
     * 
     * @return default namespace
     */
	public final String getDefaultNamespace()
	{
		if (_openElement == null)
			return _defaultNamespace;
		else
			return OpenElement.getNs(_openElement);
	}

	/**
	 * Adds a namespace for this scope
	 * 
	 * @param shortForm
	 *            the short form (or PREFIX) of the namespace
	 * @param longForm
	 *            the long form (or URI) of the namespace
	 */
	public final void addNamespace(String shortForm, String longForm)
	{
		if (_openElement == null)
			_namespaces.put(longForm, shortForm);
		else
			OpenElement.getNs2(_openElement).put(longForm, shortForm);
	}
	
	final HashMap getNs2()
	{
		if (_openElement == null)
			return _namespaces;
		else
			return OpenElement.getNs2(_openElement);
	}
	
	
    /**
     * Gets the EOLType used when writing new lines
     * 
     * @return the EOLType used when writing new lines
     */
	public final EOLType getEOLType() { return _eolType; }

    /**
     * Gets the Formatting mode used when writing new lines
     * 
     * @return the Formatting mode used when writing new lines
     */
	public final Formatting getFormatting() { return _formatting; }
    
    /**
     * <p>
     * Sets the Formatting mode used when writing new lines. To indent, set the mode
     * to Formatting.Indented, otherwise for un-indented set to
     * Formatting.None (the default).
     * </p>
     * 
     * @param f the formatting mode
     */
    public final void formatting(Formatting f) { _formatting = f; } 


    /**
     * Writes the start of a document
     * 
     * @param e The <i>encoding</i> applied to the document
     * @throws IOException Thrown on a stream error
     */
	public final void writeStartDocument(Encoding e) throws java.io.IOException
	{
		_encoding = e;

		out.write("<?xml version=\"1.0\"");
		
		if (_encoding != null && _encoding != Encoding.NONE)
		{
			out.write(" encoding=\"");
			out.write(_encoding.toString());
			out.write('"');
		}

		out.write("?>");
		out.write(_eolType.toString());
	}

   /**
     * Writes the header directive to the start of a document. It must be 
     * called before any Element has been written.
     * 
     * @param s The header directive
     * @throws IOException Thrown on a stream error
     * @throws LtException Thrown if an Element has already been written
     */
	public final void writeHeaderDirective(String s) throws java.io.IOException, LtException
	{
		if (_openElement != null)
			throw new LtException("Headed directives must appear before an Element has been added.");

		out.write(s);
		out.write(_eolType.toString());
	}


   /**
     * Checks that every element has been closed at the end of the document
     * 
     * @throws LtException Thrown if an element is still open
     */
	public final void writeEndDocument() throws LtException
	{
		if (_openElement != null)
			throw new LtException("An Element has not been closed.");
	}

   /**
     * Writes the comment
     * 
     * @param s The text of the comment
     * @throws IOException Thrown on a stream error
     */
	public final void WriteComment(String s) throws java.io.IOException
	{
		out.write("<!--");
		out.write(s);
		out.write("-->");
		out.write(_eolType.toString());
	}

   /**
     * Writes a processing instruction
     * 
     * @param s The instruction
     * @throws IOException Thrown on a stream error
     */
	public final void WritePI(String s) throws java.io.IOException
	{
		out.write(s);
		out.write(_eolType.toString());
	}

    /**
     * Writes the in-line schema.
     * 
     * @param s The schema to write in-line
     */
	public final void WriteInlineSchema(String s) throws java.io.IOException
	{
		out.write(" ");
		out.write(_eolType.toString());
		
		out.write(s);
		out.write(_eolType.toString());
	}

    /**
     * Writes the string of XML directly to this XmlTextWriter
     * 
     * @param s XML directly to write
     * @throws IOException Thrown on a stream error
     */
	public final void WriteRawElement(String s) throws java.io.IOException
	{
		out.write(s);

		if (_formatting == Formatting.Indented)
			out.write(_eolType.toString());
	}

   final void closeStartTag() throws java.io.IOException
	{
		if (_openElement != null)
		{
			OpenElement.nextChildIndex(_openElement);

			if (OpenElement.isOpen(_openElement))
			{
				OpenElement.setOpen(_openElement, false);

				out.write(">");
				
				if (_formatting == Formatting.Indented)
					out.write(_eolType.toString());
			}
		}
	}

	final void writeNode(Node xn) throws java.io.IOException, DOMException, LtException
	{
		switch (xn.getNodeType())
		{
		case org.w3c.dom.Node.ELEMENT_NODE:
			{
				writeStartElement(xn.getLocalName(), xn.getNamespaceURI());

				NamedNodeMap atts = xn.getAttributes();
				int i=0;
				for(i = 0; i < atts.getLength(); i++)
					writeNode(atts.item(i));

				NodeList nl = xn.getChildNodes();
				for(i = 0; i < nl.getLength(); i++)
					writeNode(nl.item(i));

				writeEndElement();
			}
			break;

		case org.w3c.dom.Node.ATTRIBUTE_NODE:
			if ((xn.getNamespaceURI() == null || !xn.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/")) &&
				(xn.getPrefix() == null || !xn.getPrefix().equals("xmlns")))
				
				writeAttributeString(xn.getLocalName(), xn.getNamespaceURI(), xn.getNodeValue());
			
			break;

		case org.w3c.dom.Node.TEXT_NODE:
			writeString(xn.getNodeValue());
			break;
		}
	}

	
   /**
     * Writes the text appropriate for an end-of-line. That is, text
     * appropriate for the EOLType of this XmlTextWriter.
     * 
     * @throws IOException Thrown on a stream error
     */
	public final void WriteEOL() throws java.io.IOException
	{
		out.write(_eolType.toString());
	}

    /**
     * <p>
     * Writes the beginning of an Element with the specified <i>localName</i> and
     * in the namespace URI.
     * </p>
     * <p>
     * namespace should be the full namespace URI, not the prefix.
     * </p>
     * 
     * @param localName Name of the element, without any prefix.
     * @param namespaceURI Namespace of the start element.
     * @throws IOException Thrown on a stream error
     */
	public final void writeStartElement(String localName, String namespaceURI) throws java.io.IOException
	{
		OpenElement newOpenElement = null;
		String newPrefix = null;
		boolean generatingNewPrefix = false;

		closeStartTag();

		newOpenElement = new OpenElement(localName);

		OpenElement.setParent(newOpenElement, _openElement);
		
		if (_openElement != null)
		{
			OpenElement.setNs(newOpenElement, OpenElement.getNs(_openElement));
			OpenElement.setNs2(newOpenElement, (HashMap)OpenElement.getNs2(_openElement).clone());
			OpenElement.setDepth(newOpenElement, OpenElement.getDepth(_openElement) + 1);
			OpenElement.setPrefix(newOpenElement, namespaceURI);
		}
		else
		{
			OpenElement.setNs(newOpenElement, _defaultNamespace);
			OpenElement.setNs2(newOpenElement, (HashMap)_namespaces.clone());

			//Start at zero for first depth
			OpenElement.setDepth(newOpenElement, 0);
			OpenElement.setPrefix(newOpenElement, namespaceURI);
		}

		OpenElement.setOpen(newOpenElement, true);

		if (_formatting == Formatting.Indented)
        {
		  for(int i = 0; i < OpenElement.getDepth(newOpenElement); i++)
				out.write("\t");
        }


		out.write("<");

		if (namespaceURI != null && namespaceURI.length() > 0 && !namespaceURI.equals(OpenElement.getNs(newOpenElement)))
		{
			if (!OpenElement.getNs2(newOpenElement).containsKey(namespaceURI))
        	{
        		generatingNewPrefix = true;
				
        		newPrefix = generatePrefix(OpenElement.getNs2(newOpenElement));

				OpenElement.getNs2(newOpenElement).put(namespaceURI, newPrefix);
        		
        	}

       		out.write(OpenElement.getNs2(newOpenElement).get(namespaceURI).toString());
       		out.write(":");
       		out.write(localName);
  
			if (generatingNewPrefix)
  			{
				out.write(" ");
				out.write("xmlns");
				out.write(":");
				out.write(newPrefix);
				out.write("=\"");
				out.write(namespaceURI);
				out.write("\"");
			}
		}
		else
			out.write(localName);


        //If this is the top level element, output the namespaces
		if (_openElement == null)
		{
			if (_defaultNamespace.length() != 0)
			{
				out.write(" ");
				out.write("xmlns=\"");
				out.write(_defaultNamespace);
				out.write("\"");
			}

       		Iterator ni = _namespaces.keySet().iterator();
           	while(ni.hasNext())
			{
           		Object ns = ni.next();
           		
           		//No need to write out xml url
           		if (ns.toString().compareTo(XML_NAMESPACE) != 0)
           		{
	        		out.write(" ");
	        		out.write("xmlns:");
	        		out.write(_namespaces.get(ns).toString());
					out.write("=\"");
					out.write(ns.toString());
					out.write("\"");	
           		}
			}
		}
		
		_openElement = newOpenElement;
	}

    /**
     * Writes a string. Escape characters (such as <,>,&,",etc) are replaced if
     * necessary. To print raw XML, see WriteRawElement.
     * 
     * @param str String to be written
     * @throws IOException Thrown on a stream error
     */
	public final void writeString(String str) throws java.io.IOException
	{
		if (str.length() == 0)
			return;

		if (OpenElement.isOpen(_openElement))
		{
			out.write(">");
			OpenElement.setOpen(_openElement, false);
		}

		//If we can find CData, do not escape it since it should not be modified
		if (str.length() > _CDATA_startTag.length() && _CDATA_startTag.compareTo(str.substring(0, _CDATA_startTag.length())) == 0)
			out.write(str);
		else
			writeEscaped(str, false);
	}

    /**
     *  Writes end of current element.
     * @throws IOException Thrown on a stream error 
     */
	public final void writeEndElement() throws java.io.IOException
	{
		OpenElement parent = null;

		if (OpenElement.isOpen(_openElement))
		{
			out.write("/>");

			if (_formatting == Formatting.Indented)
				out.write(_eolType.toString());
		}
		else
		{
			if (_formatting == Formatting.Indented && OpenElement.getChildCount(_openElement) > 0)
			{
				//Write a tab for every depth
				int i = OpenElement.getDepth(_openElement);
				while(i-- > 0)
					out.write("\t");
			}

			out.write("</");
			
			if (OpenElement.getPrefix(_openElement) != null && OpenElement.getPrefix(_openElement).length() != 0 && !OpenElement.getPrefix(_openElement).equals(OpenElement.getNs(_openElement)))
			{
				out.write(OpenElement.getNs2(_openElement).get(OpenElement.getPrefix(_openElement)).toString());
				out.write(":");
			}

			out.write(OpenElement.getName(_openElement));
			out.write(">");

			if (_formatting == Formatting.Indented)
				out.write(_eolType.toString());
		}

		parent = OpenElement.getParent(_openElement);
		OpenElement.setParent(_openElement, null);
		_openElement = null;

		_openElement = parent;
	}

   /**
     * Writes an Attribute of an Element (or an xmlns namespace tag)
     * 
     * @param localName Local name of the attribute, without any prefix
     * @param namespaceURI Namespace of the attribute
     * @param str Value of the attribute
     * @throws IOException Thrown on a stream error
     * @throws LtException Thrown if the start tag of the current element has already been closed
     */
	public final void writeAttributeString(String localName, String namespaceURI, String str)
		throws LtException, java.io.IOException
	{
		if (!OpenElement.isOpen(_openElement))
			throw new LtException("Attributes must be added before elements");

		out.write(" ");

		if (namespaceURI != null && namespaceURI.length() > 0)
		{
			//Add the namespace to the list
       		if (!OpenElement.getNs2(_openElement).containsKey(namespaceURI))
        	{
	        	String newPrefix = generatePrefix(OpenElement.getNs2(_openElement));

				OpenElement.getNs2(_openElement).put(namespaceURI, newPrefix);

				out.write("xmlns:");
				out.write(newPrefix);
				out.write("=\"");
				out.write(namespaceURI);
				out.write("\" ");
        	}
		
			//output the short form->long form mapping
			out.write(OpenElement.getNs2(_openElement).get(namespaceURI).toString());
			out.write(":");
		}

		out.write(localName);
		out.write("=\"");

		writeEscaped(str, true);

		out.write("\"");
	}

   /**
     * Writes the xsi:type attribute, qualified with namespace and type 
     * 
     * @param nsHref namespaceURI
     * @param typeName type name
     * @throws LtException Thrown if the start tag of the current element has already been closed
     * @throws IOException Thrown on a stream error
     */
	public final void writeAttributeType(String nsHref, String typeName)
		throws LtException, java.io.IOException
	{
		if (!OpenElement.isOpen(_openElement))
			throw new LtException("Attributes must be added before elements");

		//If the xsi:type namespace was not default then we must add it
		if (nsHref.equals("") || nsHref.equals(OpenElement.getNs(_openElement)))
		{
			writeAttributeString("type", "http://www.w3.org/2001/XMLSchema-instance", typeName);
		}
		else
		{
        	if (!OpenElement.getNs2(_openElement).containsKey(nsHref))
        	{
        		String newPrefix = generatePrefix(OpenElement.getNs2(_openElement));

				OpenElement.getNs2(_openElement).put(nsHref, newPrefix);

        		out.write(" ");
				out.write("xmlns:");
				out.write(newPrefix);
				out.write("=\"");
				out.write(nsHref);
				out.write("\" ");		
        	}

			writeAttributeString("type", "http://www.w3.org/2001/XMLSchema-instance", 
				OpenElement.getNs2(_openElement).get(nsHref) + ":" + typeName);
		}
	}

    /**
     * Writes an xsi:nil attribute to the current element 
     * 
     * @throws LtException Thrown if the start tag of the current element has already been closed
     * @throws IOException Thrown on a stream error
     */
	public final void writeAttributeNil()
		throws LtException, java.io.IOException
	{
		if (!OpenElement.isOpen(_openElement))
			throw new LtException("Attributes must be added before elements");

		writeAttributeString("nil", "http://www.w3.org/2001/XMLSchema-instance", "true");
	}


   //Escapes markup characters; CRs are dropped and LFs become &#xA; in attributes or the EOL text elsewhere
	private void writeEscaped(String text, boolean inAttribute) throws java.io.IOException
	{
		char[] carr = text.toCharArray();
		int pos = 0, start = 0, count = text.length();
		char c;

		for(; pos < count; pos++)
		{
			c = carr[pos];

			switch(c)
			{
				case '&' :
					out.write(carr, start, pos - start);
					start = pos + 1;
					out.write("&amp;");
					break;

				case '>' :
					out.write(carr, start, pos - start);
					start = pos + 1;
					out.write("&gt;");
					break;

				case '<' :
					out.write(carr, start, pos - start);
					start = pos + 1;
					out.write("&lt;");
					break;

					
				case '\"' :
					out.write(carr, start, pos - start);
					start = pos + 1;
					
					if (inAttribute)
						out.write("&quot;");
					else
						out.write("\"");
					
					break;
				
				case '\r' :
					//CR + LF = EOL, so skip the CR
					out.write(carr, start, pos - start);
					start = pos + 1;
			
					break;		
					
				case '\n' :
					out.write(carr, start, pos - start);
					start = pos + 1;
					
					if (inAttribute)
						out.write("&#xA;");
					else
						out.write(_eolType.toString());
					
					break;
							
			}
		}

		out.write(carr, start, count - start);
	}

	private String generatePrefix(HashMap h)
	{
		int index = 0;
		String newPrefix = "";

		//Make up a new prefix
    	newPrefix = prefixForIndex(index);

    	while (h.containsValue((java.lang.Object)newPrefix))
    	{
    		index++;
    		newPrefix = prefixForIndex(index);
    	}

    	return newPrefix;
	}

    private static String prefixForIndex(int index)
    {

    	char[] ca = new char[2];
    	ca[0] = 'A';
    	ca[1] = 'A';

    	//Generate next prefix
    	ca[0] = (char)(ca[0] + index / 26);
    	ca[1] = (char)(ca[1] + index % 26);

    	return new String(ca);
    }
}
