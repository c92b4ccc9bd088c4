package com.daltenex.ltxmllib12.dom;

import com.daltenex.ltxmllib12.EOLType;
import com.daltenex.ltxmllib12.Encoding;
import com.daltenex.ltxmllib12.Formatting;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtXmlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Text reader based on DOM Parsing.
 */
public class XmlDocument {
	/**
	 * Replaced by each successful parse; null until one succeeds.
	 */
	private XmlElement root = null;
	private XmlSerializationContext context = null;
	private DocumentBuilder builder = null;
	

	public XmlDocument() {
		context = XmlSerializationContext.Default;
	}

	public XmlDocument(XmlSerializationContext context) {
		this.context = context;
	}

	/**
	 * Parse the XML from the given system id (URI).
	 * <p>
	 * Any existing root element will be overwritten.
	 * 
	 * @param filename
	 * @throws LtXmlException
	 * @throws IOException
	 *             if the input cannot be read
	 */
	public void parse(String filename) throws LtXmlException, IOException {

		parseInput(new InputSource(filename));
	}

	/**
	 * Parse the XML from the given Reader.
	 * <p>
	 * Any existing root element will be overwritten.
	 * 
	 * @param in
	 * @throws LtXmlException
	 * @throws IOException
	 *             if the input cannot be read
	 */
	public void parse(Reader in) throws LtXmlException, IOException {

		parseInput(new InputSource(in));
	}

	/**
	 * Parse the XML from the given byte stream, encoding will be detected.
	 * 
	 * @param in
	 * @throws LtXmlException
	 * @throws IOException
	 *             if the input cannot be read
	 */
	public void parse(InputStream in) throws LtXmlException, IOException {

		parseInput(new InputSource(in));
	}

	/**
	 * Parse the XML from the given DOM element
	 * 
	 * @param propInfoEl
	 * @throws LtXmlException
	 * @throws IOException
	 */
	public void parse(Element propInfoEl) throws LtXmlException, IOException {

		// Wraps an element already in memory with this document's context; no parsing happens. Any
		// failure becomes an LtXmlException carrying only the message.
		try {
			root = new XmlElement(propInfoEl, null, context);
		} catch (Exception e) {
			throw new LtXmlException(e.getMessage());
		}
	}

	/**
	 * Parse the XML produced by serializing the given object
	 * 
	 * @param source
	 * @param defaultNamespaceURI
	 * @throws LtException
	 * @throws IOException
	 *             if the input cannot be read
	 */
	public void parse(XmlObjectBase source, String defaultNamespaceURI)
			throws LtException, IOException {

		// A separate context is used for serializing, so the default namespace does not alter this
		// document's own context. That context still wraps the parsed result.
		XmlSerializationContext context = new XmlSerializationContext();
		context.setDefaultNamespaceURI(defaultNamespaceURI);
		String aString = source.toXml(false, Formatting.None, Encoding.UTF8,
				EOLType.LF, context);
		parseInput(new InputSource(new StringReader(aString)));
	}

	/**
	 * Get the XMLElement for the root element.
	 */
	public XmlElement getDocumentElement() {
		return root;
	}

	/**
	 * Parse the given input source with the JAXP parser provider.
	 * 
	 * @param inputSource
	 * @throws LtXmlException
	 * @throws IOException
	 */
	private void parseInput(InputSource inputSource) throws LtXmlException,
			IOException {

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Needed so getLocalName and getNamespaceURI return values. The attribute and prefix
			// lookups depend on them.
			factory.setNamespaceAware(true);
			factory.setValidating(false);

			builder = factory.newDocumentBuilder();
			// Every external entity and DTD reference is answered with empty content, so the
			// document parses as if they were empty.
			builder.setEntityResolver(new EntityResolver() {
				/**
				 * Trap out references to external entities (such as the W3C
				 * schemas). Result is that we neither try to load the schemas
				 * themselves, nor do we try to load W3C-supplied DTDs.
				 */
				public final InputSource resolveEntity(String publicId,
						String systemId) throws SAXException, IOException {

					return new InputSource(new StringReader(""));
				}
			});

			Document doc = builder.parse(inputSource);
			root = new XmlElement(doc.getDocumentElement(), null, context);

		} catch (SAXException ex) {
			// A SAXException that wraps another exception keeps it as the cause; otherwise only
			// the message is carried over.
			String msg = ex.getMessage();

			if (ex.getException() == null)
				throw new LtXmlException(msg);
			else
				throw new LtXmlException(msg, ex.getException());

		} catch (ParserConfigurationException ex) {
			throw new LtXmlException(ex.getMessage());
		}
	}
}
