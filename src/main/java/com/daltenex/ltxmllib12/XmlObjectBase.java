package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlDocument;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidNamespaceException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidParamException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Objects;

/**
 * 
 * <font size=5><b>A base Xml definition of a set of xml data</b></font>
 * <hr>
 * <p>
 * Base class of the objects that are read from and written to xml.
 * </p>
 */
public abstract class XmlObjectBase implements XmlObjectInterface
{
    /**
     * Instances are serializable through XmlObjectInterface. Changing this value makes streams
     * serialized with the old value fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 3339742386612079976L;

    /** Set of events reported against 'lists' of objects as changes are made */
    public static final int CollectionChangeEvent = 0;

    /**
     * Initializes a new instance of the {@link XmlObjectBase} class.
     * 
     */
    public XmlObjectBase()
    {
    }

    /**
     * Get the base object; this can be used to allow a low common level to be used to do very low level actions on
     * subclassed objects
     * 
     * @return the base object
     */
    public abstract XmlObjectBase getBase();

    /*** 
     * A string representation of the default namespace of this class; most 
     * generated classes have a default namespace, however if this class allows 
     * in-line schemas the namespace may be redefined at that point
     
     */
    public abstract String getTargetNamespace();

    /*** 
     * A string representation of the default namespace of this class; most 
     * generated classes have a default namespace, however if this class allows 
     * in-line schemas the namespace may be redefined at that point
     
     */
    public abstract String getNamespace();
    
    /** 
     * Internal method. Write the attributes for this type to the underlying xml stream.
     * @param xtw  target stream
     * @param context The context 
     * @throws LtException If the class is not valid 
     * @throws IOException If other IO error occurs 
     */
    protected abstract void attributesToXml(XmlTextWriter xtw, XmlSerializationContext context) throws LtException, IOException;

    /**
     * Internal method. Write the attributes of the base object of the given object.
     * 
     * @param me The base element of the object calling this method.
     * @param xtw  The target stream
     * @param context The context 
     * @throws LtException If the class is not valid 
     * @throws IOException If other IO error occurs 
     */
    protected final void attributesToXml(XmlObjectBase me, XmlTextWriter xtw, XmlSerializationContext context) throws LtException, IOException
    {
        // This dispatches through getBase(), so the attributes written are those of the object
        // that getBase() returns, which need not be me itself.
        me.getBase().attributesToXml(xtw, context);
    }

    /** 
     * Internal method. Write the contents of this object to the stream.
     * 
     * @param xtw - target stream
     * @param bRreserveDefaultNS
     * @param outerNS
     * @param context The context
     * @param bElementNillable
     * @throws LtException
     * @throws IOException
     */
    protected abstract void toXml(XmlTextWriter xtw, boolean bRreserveDefaultNS, String outerNS, XmlSerializationContext context, boolean bElementNillable) throws LtException, IOException;

    /** 
     * Internal method. Write the contents of the given object to the stream.
     *  
     * @param me the base element of the object calling this method.
     * @param xtw the target stream
     * @param bRreserveDefaultNS if true, do not write out a default (blank) namespace stub like xmlns="". 
     * @param outerNS the default namespace is a xmlns="" or xmlns="http://..." notation is needed 
     * @param context The context 
     * @param bElementNillable if true and the element has no value, then output xsi:nil="true" as an attribute 
     * @throws LtException If the class is not valid 
     * @throws IOException If other IO error occurs 
     */
    protected final void toXml(XmlObjectBase me, XmlTextWriter xtw, boolean bRreserveDefaultNS, String outerNS, XmlSerializationContext context, boolean bElementNillable) throws LtException, IOException
    {
        // Unlike the attribute helper, this calls me directly rather than me.getBase(), so the
        // override of the passed object's own class runs.
        me.toXml(xtw, bRreserveDefaultNS, outerNS, context, bElementNillable);
    }

    /**
     * Internal method. Parse the contents of a class from an XmlElement which represents the class.
     * 
     * @param xElement is the initial starting point for parsing
     * @param xNext is the initial starting point for parsing
     * @param context The context
     * @param bMatchingConstruct
     * @return the next 'un parsed' element - this may be the same as the input element not parsed it the data is not
     *         valid
     * @throws LtException If the class is not valid 
     */
    protected abstract XmlElement fromXml(XmlElement xElement, XmlElement xNext, XmlSerializationContext context, boolean bMatchingConstruct) throws LtException;

    /**
     * Internal method, Parse the contents of a class from an XmlElement which represents the class.
     * 
     * @param me The object instance
     * @param xElement is the initial starting point for parsing
     * @param xNext is the initial starting point for parsing
     * @param context The context
     * @return the next 'un parsed' element, this may be the same as the input element not parsed
     *        it the data is not valid
     * @throws LtException If the class is not valid 
     */
    protected static final XmlElement fromXml(XmlObjectBase me, XmlElement xElement, XmlElement xNext, XmlSerializationContext context) throws LtException
    {
        // This always passes false for bMatchingConstruct. Callers that need true must call the
        // instance method instead.
        return me.fromXml(xElement, xNext, context, false);
    }

    /**
     * Write out the structure of this object as an Xml file, using indented format
     *  
     * @param strFilename The filename to write the data to, any existing data will be over written 
     
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException If the file cannot be found
     * @throws IOException If other IO error occur 
     */
    public final void toXmlFile(String strFilename) throws LtException, FileNotFoundException, IOException
    {
        try
        {
            // The defaults are a declaration, indented output, UTF-8, CRLF line ends and the
            // shared Default context.
            toXmlFile(strFilename, true, Formatting.Indented, Encoding.UTF8, EOLType.CRLF, XmlSerializationContext.Default);
        }
        catch (UnsupportedEncodingException e)  // UTF-8 is always supported, so this cannot normally happen
        {
            throw new InternalError();
        }
    }
    
    /**
     * Write out the structure of this object as an Xml file, using indented format
     *  
     * @param strFilename The filename to write the data to, any existing data will be over written 
     * @param nEolType Specifies the type of end of line to use
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException If the file cannot be found
     * @throws IOException If other IO error occur 
     */
    public final void toXmlFile(String strFilename, EOLType nEolType) throws LtException, FileNotFoundException, IOException
    {
        try
        {
            // These are the same defaults as the single-argument overload, except that the caller
            // chooses the line ending.
            toXmlFile(strFilename, true, Formatting.Indented, Encoding.UTF8, nEolType, XmlSerializationContext.Default);
        }
        catch (UnsupportedEncodingException e) // UTF-8 is always supported, so this cannot normally happen
        {
            throw new InternalError();
        }
    }

    /**
     * Write out the structure of this object as an Xml file
     * 
     * @param strFilename The filename to write the data to, any existing data will be over written 
     * @param bAddDeclaration if true, add the xml version and encoding details to the top of the document 
     * @param outFmt Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding Specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException If the file cannot be found
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform 
     * @throws IOException If other IO error occur 
     */
    public final void toXmlFile(String strFilename, boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType) throws LtException, FileNotFoundException, UnsupportedEncodingException, IOException
    {
        toXmlFile(strFilename, bAddDeclaration, outFmt, encoding, eolType, XmlSerializationContext.Default);
    }

    /**
     * Write out the structure of this object as an Xml file
     * 
     * @param strFilename The filename to write the data to, any existing data will be over written 
     * @param bAddDeclaration if true, add the xml version and encoding details to the top of the document 
     * @param outFmt Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding Specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @param context The context
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException If the file cannot be found
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform 
     * @throws IOException If other IO error occur 
     */
    public final void toXmlFile(String strFilename, boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType,
			    XmlSerializationContext context) throws LtException, FileNotFoundException, UnsupportedEncodingException, IOException
    {
	// The licence check runs before the stream is opened, so when it fails no file is created or
	// truncated.
	LicenseChecker.printLicenseStatus();
	if (LicenseChecker.isUnregistered())
	    throw new LtException("Trial License Expired");

	Writer writer;
	// Opening the stream truncates any existing file at once, before any XML is produced. An
	// exception later in this method leaves only what was flushed so far.
	FileOutputStream fileOut = new FileOutputStream(strFilename);
	try
	{
	// Encoding.NONE leaves the writer on the platform default charset. Any other value is passed
	// by its toString() as a charset name, and an unknown name raises UnsupportedEncodingException
	// here, after the file has already been truncated.
	if (encoding == Encoding.NONE)
	    writer = new BufferedWriter(new OutputStreamWriter(fileOut), 2048);
	else
	    writer = new BufferedWriter(new OutputStreamWriter(fileOut, encoding.toString()), 2048);

	XmlTextWriter xtw = new XmlTextWriter(writer, eolType);
	xtw.formatting(outFmt);

	// The declaration goes ahead of the header comment because XML allows a declaration only at
	// the very start of a document.
	if (bAddDeclaration == true)
	    xtw.writeStartDocument(encoding);

	PrimitiveValidator.writeHeaderComment(xtw);
	// True reserves the default namespace at the root, and the target namespace is the outer
	// namespace. The final false means the root is not written as nillable.
	toXml(xtw, true, getTargetNamespace(), context, false);

	// Ending the document is paired with starting it, so both happen only when a declaration is
	// requested.
	if (bAddDeclaration == true)
	    xtw.writeEndDocument();
	// Closing flushes the 2048-character buffer into the file. Without it, the tail of the
	// document would never reach the file.
	writer.close();
	}
	finally
	{
	    fileOut.close();
	}
    }

    /**
     * Write out the structure of this object as an Xml stream
     * 
     * @param bAddDeclaration if true, add the xml version and encoding details to the top of the document 
     * @param outFmt Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @return The byte stream of Xml
     * @throws LtException If the class is not valid 
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur 
     */
    public final byte[] toXmlStream(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType) throws LtException, UnsupportedEncodingException, IOException
    {
        return toXmlStream(bAddDeclaration, outFmt, encoding, eolType, XmlSerializationContext.Default);
    }

    /**
     * Write out the structure of this object as an Xml stream
     * 
     * @param bAddDeclaration if true, add the xml version and encoding details to the top of the document 
     * @param outFmt Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @param context The context
     * @return The byte stream of Xml
     * @throws LtException If the class is not valid 
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur 
     */
    public final byte[] toXmlStream(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType, XmlSerializationContext context) throws LtException, UnsupportedEncodingException, IOException
    {
	// This follows the same sequence as toXmlFile, but the output goes to memory instead of a
	// file.
	LicenseChecker.printLicenseStatus();
	if (LicenseChecker.isUnregistered())
	    throw new LtException("Trial License Expired");

	Writer writer;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	// The encoding rule is the same as for files. An unknown charset name throws before anything
	// has been written.
	if (encoding == Encoding.NONE)
	    writer = new BufferedWriter(new OutputStreamWriter(baos), 2048);
	else
	    writer = new BufferedWriter(new OutputStreamWriter(baos, encoding.toString()), 2048);

	XmlTextWriter xtw = new XmlTextWriter(writer, eolType);

	xtw.formatting(outFmt);

	if (bAddDeclaration == true)
	    xtw.writeStartDocument(encoding);

	PrimitiveValidator.writeHeaderComment(xtw);
	toXml(xtw, true, getTargetNamespace(), context, false);

	if (bAddDeclaration == true)
	    xtw.writeEndDocument();
	// The writer must be closed before toByteArray(). Otherwise up to 2048 buffered characters are
	// missing from the returned bytes.
	writer.close();

	return baos.toByteArray();
    }

    /**
     * Write out the structure of this object to a stream, using indented format
     * 
     * @return The stream containing the xml
     * @throws LtException If the class is not valid 
     * @throws IOException if other IO error occurs 
     */
    public final byte[] toXmlStream() throws LtException, IOException
    {
        byte[] strReturn = null;
        try
        {
            // The defaults are a declaration, indented output, UTF-8 and CRLF line ends.
            strReturn = toXmlStream(true, Formatting.Indented, Encoding.UTF8, EOLType.CRLF);
        }
        catch (UnsupportedEncodingException e) // UTF-8 is always supported, so this cannot normally happen
        {
            throw new InternalError();
        }
        return strReturn;
    }

    /**
     * Write out the structure of this object to a string, using indented format
     * 
     * @return The Xml as a String
     * @throws LtException If the class is not valid 
     * @throws IOException If other IO error occur 
     */
    public final String toXml() throws LtException, IOException
    {
        String strReturn = null;
        try
        {
            // The defaults are a declaration, indented output, UTF-8 and CRLF line ends, with the
            // shared Default context.
            strReturn = toXml(true, Formatting.Indented, Encoding.UTF8, EOLType.CRLF, XmlSerializationContext.Default);
        }
        catch (UnsupportedEncodingException e) // UTF-8 is always supported, so this cannot normally happen
        {
            throw new InternalError();
        }
        return strReturn;
    }
    
    /**
     * Write out the structure of this object to a string, using indented format
     * 
     * @param eolType Specifies the type of end of line to use
     * @return The Xml as a String
     * @throws LtException If the class is not valid 
     * @throws IOException If other IO error occur 
     */
    public final String toXml(EOLType eolType) throws LtException, IOException
    {
        String strReturn = null;
        try
        {
            strReturn = toXml(true, Formatting.Indented, Encoding.UTF8, eolType, XmlSerializationContext.Default);
        }
        catch (UnsupportedEncodingException e) // UTF-8 is always supported, so this cannot normally happen
        {
            throw new InternalError();
        }
        return strReturn;
    }

    /**
     * Write out the structure of this object to a string, specify formatting
     * 
     * @param bAddDeclaration If true, add the xml version and encoding details to the top of the document 
     * @param outFmt Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding Specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @return The Xml as a String
     * @throws LtException If the class is not valid 
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur 
     */ 
    public final String toXml(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType) throws LtException, UnsupportedEncodingException, IOException
    {
        return toXml(bAddDeclaration, outFmt, encoding, eolType, XmlSerializationContext.Default);
    }
    
    /**
     * Write out the structure of this object to a string, specify formatting
     * 
     * @param bAddDeclaration If true, add the xml version and encoding details to the top of the document 
     * @param outFmt Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding Specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @param context The context
     * @return The Xml as a String
     * @throws LtException If the class is not valid 
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur 
     */    
    public final String toXml(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType, XmlSerializationContext context) throws LtException, UnsupportedEncodingException, IOException
    {
	LicenseChecker.printLicenseStatus();
	if (LicenseChecker.isUnregistered())
	    throw new LtException("Trial License Expired");

	// The result is a String, so nothing is encoded to bytes here. The encoding only reaches
	// writeStartDocument, which governs what the declaration states.
	StringWriter writer = new StringWriter(2048);
	XmlTextWriter xtw = new XmlTextWriter(writer, eolType);
	xtw.formatting(outFmt);
	if (bAddDeclaration == true)
	    xtw.writeStartDocument(encoding);

	PrimitiveValidator.writeHeaderComment(xtw);
	toXml(xtw, true, getTargetNamespace(), context, false);
	if (bAddDeclaration == true)
	    xtw.writeEndDocument();

	// Flushing a StringWriter has no effect, because toString() already holds everything written.
	writer.flush();
	return writer.toString();
    }

    /**
     * Parse the contents of a class from a file.
     * 
     * @param filename The file to read the Xml data from
     * @throws LtException If the class is not valid 
     * @throws IOException If the file cannot be found or opened, or there is another IO error 
     */
    public final void fromXmlFile(String filename) throws LtException, IOException
    {
        fromXmlFile(filename, XmlSerializationContext.Default);
    }

    /**
     * Parse the contents of a class from a file.
     * 
     * @param strFilename The file to read the Xml data from
     * @param context The context
     * @throws LtException If the class is not valid 
     * @throws IOException If the file cannot be found or opened, or there is another IO error 
     */    
    public final void fromXmlFile(String strFilename, XmlSerializationContext context) throws LtException, IOException
    {
	// The licence check comes before the file is read, so a failed check never touches the file.
	LicenseChecker.printLicenseStatus();
	if (LicenseChecker.isUnregistered())
	    throw new LtException("Trial License Expired");

	// The root element stands for this object itself, and parsing of its content starts at the
	// root's first child element.
	XmlDocument xmlDocument = new XmlDocument(context);
	xmlDocument.parse(strFilename);
	XmlElement startElement;
	startElement = xmlDocument.getDocumentElement();
	startElement = startElement.getFirstChildElement();

	// This passes false for bMatchingConstruct, and the returned next unparsed element is
	// discarded.
	fromXml(xmlDocument.getDocumentElement(), startElement, context, false);
    }

    /**
     * Parse the contents of a class from a byte array.
     * 
     * @param xml The stream of Xml data to parse
     * @throws LtException If the class is not valid 
     * @throws IOException If the XML stream cannot be interpreted at all 
     */
    public final void fromXmlStream(byte[] xml) throws LtException, IOException
    {
        fromXmlStream(xml, XmlSerializationContext.Default);
    }
    
    /**
     * Parse the contents of a class from a byte array.
     * 
     * @param xml The stream of Xml data to parse
     * @param context The context
     * @throws LtException If the class is not valid 
     * @throws IOException If the XML stream cannot be interpreted at all 
     */
    public final void fromXmlStream(byte[] xml, XmlSerializationContext context) throws LtException, IOException
    {
	LicenseChecker.printLicenseStatus();
	if (LicenseChecker.isUnregistered())
	    throw new LtException("Trial License Expired");

	// The same root and first-child arrangement is used as for files, reading from an in-memory
	// copy of the bytes.
	XmlDocument xmlDocument = new XmlDocument(context);
	xmlDocument.parse(new ByteArrayInputStream(xml));
	XmlElement startElement;
	startElement = xmlDocument.getDocumentElement();
	startElement = startElement.getFirstChildElement();

	fromXml(xmlDocument.getDocumentElement(), startElement, context, false);
    }

    /**
     * Parse the contents of a class from an Xml string stream.
     * 
     * @param xml The Xml string to parse
     * @throws LtException If the class is not valid 
     * @throws IOException If the XML cannot be interpreted at all 
     */
    public void fromXml(String xml) throws LtException, IOException
    {
        fromXml(xml, XmlSerializationContext.Default);
    }

    /**
     * Parse the contents of a class from an Xml string stream.
     * 
     * @param xml The Xml string to parse
     * @param context The context
     * @throws LtException If the class is not valid 
     * @throws IOException If the XML cannot be interpreted at all 
     */
    public void fromXml(String xml, XmlSerializationContext context) throws LtException, IOException
    {
        LicenseChecker.printLicenseStatus();
        if (LicenseChecker.isUnregistered())
            throw new LtException("Trial License Expired");

        XmlDocument xmlDocument = new XmlDocument(context);
        // A null xml fails here, in the StringReader constructor, with a NullPointerException.
        xmlDocument.parse(new StringReader(xml));
        XmlElement startElement;
        startElement = xmlDocument.getDocumentElement();
        startElement = startElement.getFirstChildElement();

        fromXml(xmlDocument.getDocumentElement(), startElement, context, false);
    }
    
    /**
     * Parse the contents of a class from an XmlElement which represents the class.
     * 
     * @param xElement the element tree to parse from 
     * @throws LtException If the class is not valid 
     * @throws IOException If an IO error occurs 
     */
    public final void fromXmlElement(XmlElement xElement) throws LtException, IOException
    {
        fromXmlElement(xElement, XmlSerializationContext.Default);
    }    
    
    /**
     * Parse the contents of a class from an XmlElement which represents the class.
     * 
     * @param xElement the element tree to parse from 
     * @param context The context
     * @throws LtException If the class is not valid 
     * @throws IOException If an IO error occurs 
     */
    public final void fromXmlElement(XmlElement xElement, XmlSerializationContext context) throws LtException, IOException
    {
	LicenseChecker.printLicenseStatus();
	if (LicenseChecker.isUnregistered())
	    throw new LtException("Trial License Expired");

	// xElement stands for this object, and parsing of its content starts at its first child
	// element, as with the document root elsewhere.
	XmlElement xNext = xElement.getFirstChildElement();
	fromXml(xElement, xNext, context, false);

    }

    /**
     * Parse the contents of a class from an Element which represents the class.
     * 
     * @param eElement The top level element from which to start the parse 
     * @throws LtException If the class is not valid 
     * @throws IOException If an IO error occurs 
     */
    public final void fromXmlElement(Element eElement) throws LtException, IOException
    {
        fromXmlElement(eElement, XmlSerializationContext.Default);
    }
    
    /**
     * Parse the contents of a class from an Element which represents the class.
     * 
     * @param eElement The top level element from which to start the parse 
     * @param context The context
     * @throws LtException If the class is not valid 
     * @throws IOException If an IO error occurs 
     */
    public final void fromXmlElement(Element eElement, XmlSerializationContext context) throws LtException, IOException
    {
        LicenseChecker.printLicenseStatus();
        if (LicenseChecker.isUnregistered())
            throw new LtException("Trial License Expired");

        // The Element is written out as text (no declaration, no indentation, UTF-8, LF) and
        // parsed again. The object is therefore built from a fresh document, not from eElement's
        // own nodes.
        String strXml = eElement.toXml(false, Formatting.None, Encoding.UTF8, EOLType.LF, context);
        // fromXml(String, ...) is not final, so a subclass override takes over here. It also
        // repeats the licence check.
        fromXml(strXml, context);
    }

    /**
     * Get the name of the element represented by the given object
     * 
     * @param XMlBase Target object to retrieve the element name from 
     * @return The element name as a String
     */
    protected final String getElementName(XmlObjectBase XMlBase)
    {
        // This reads the field of the given instance itself; getBase() is not applied to it.
        return XMlBase.elementName;
    }

    /**
     * Get the name of the element represented by this object
     * 
     * @return the name of the element represented by this object
     */
    protected final String getElementName()
    {
        return elementName;
    }

    /**
     * Internal method to allow a strongly typed assignment to complex types
     * 
     * @param XMlBase The complex type to set the element name value against 
     * @param value The 'new' element name for the supplied object
     */
    protected final void setElementName(XmlObjectBase XMlBase, String value)
    {
        // The value is stored on the given instance as passed, without getBase() and without any
        // null or empty check.
        XMlBase.elementName = value;
    }

    /**
     * Set the name of the element represented by this object
     * 
     * @param value the value to set the element name to
     */
    protected final void setElementName(String value)
    {

        elementName = value;
    }

    /**
     * Called to assert a given element within a choice is set
     * 
     * @param sNewValue is the name to set the choice to if valid (i.e.the external element name)
     * @param xOldValue is xml element common object to test the setting of
     * @param sCurrentValue is the current value of the element within the choice
     * @return is the correct value for the current value
     * @throws LtInvalidStateException if another element of the choice is already set
     */
    protected final String choice_SelectElement(String sNewValue, Object xOldValue, String sCurrentValue) throws LtInvalidStateException
    {
        // sCurrentValue must not be null, and "" means no element of the choice is selected.
        // Examples: ("A", x, "") gives "A"; ("A", null, "A") gives "", clearing the choice; ("B",
        // non-null, "A") throws; ("B", null, "A") keeps "A".
        String sFinalValue = sCurrentValue;
        if (sCurrentValue.equals(sNewValue))
        {
            if (xOldValue == null)
                sFinalValue = "";
        }
        else
        {
            if (sCurrentValue.equals(""))
                sFinalValue = sNewValue;
            else
            {
                if (xOldValue != null)
                    throw new LtInvalidStateException("The Property [" + sCurrentValue + "] is already set. Only one element within this class bay be set at a time");
            }
        }

        return sFinalValue;
    }

    /**
     * Get the name of the choice element after it has been set or cleared
     * 
     * @param bIsValid If the current value is set
     * @param sNewValue The value to set
     * @param sOrigValue The original value
     * @return the new value if set, otherwise an empty string
     * @throws LtInvalidStateException if a different element of the choice is already set
     */
    protected final String choice_SetElementValid(boolean bIsValid, String sNewValue, String sOrigValue) throws LtInvalidStateException
    {
        String sRealResult;
        // Examples: (true, "A", "A") gives "A"; (true, "B", "A") throws; (true, "B", "") also
        // throws, since only an exact match passes; (false, any, any) gives "".
        if (bIsValid)
        {
            if (!sOrigValue.equals(sNewValue))
                throw new LtInvalidStateException("The Property " + sOrigValue + " is already set. Only one element within this class bay be set at a time");

            sRealResult = sNewValue;
        }
        else
            sRealResult = "";
        return sRealResult;
    }

    /**
     * Get the name of the choice element after a collection within the choice has changed
     * 
     * @param sNewValue The name to set the element name to
     * @param lCollectionCount the current the collection count value
     * @param sOldValue the old element name
     * @return the name
     * @throws LtInvalidStateException an exception if the one already contains a value
     */
    protected final String choice_CollectionChanged(String sNewValue, long lCollectionCount, String sOldValue) throws LtInvalidStateException
    {
        String sReturn;

        // Examples: old "L" and new "L" gives "" for count 0 and keeps "L" for count 3. Old "" and
        // new "L" gives "L" for count 2 and keeps "" for count 0. Old "M" and new "L" keeps "M"
        // for count 0 and throws for any other count.
        if (sOldValue.equals(sNewValue) == true)
        {
            if (lCollectionCount == 0)
                sReturn = "";
            else
                sReturn = sOldValue;
        }
        else
        {
            if (sOldValue.equals(""))
            {
                // This tests > 0, while the branch below tests != 0. A negative count therefore
                // selects nothing when no choice is set, but throws when a different choice is
                // already set.
                if (lCollectionCount > 0)
                    sReturn = sNewValue;
                else
                    sReturn = sOldValue;
            }
            else
            {
                if (lCollectionCount != 0)
                    throw new LtInvalidStateException("The Property " + sOldValue + " is already set. Only one element within this class bay be set at a time");
                else
                    sReturn = sOldValue;
            }
        }

        return sReturn;
    }

    /**
     * Validate an Object property to determine if it is null, will throw an exception if it is null
     * 
     * @param Object the Object to test
     * @param PropName the name of the property - used in the exception generation
     * @exception LtInvalidParamException when element is null
     */
    protected final void throw_IfPropertyIsNull(Object Object, String PropName) throws LtInvalidParamException
    {
        // Only null is rejected; an empty string or an empty object passes.
        if (Object == null)
            throw new LtInvalidParamException("The Property [" + PropName + "] is mandatory, it may not be null");
    }

    /**
     * Called to assert a given object's element name is set correctly
     * 
     * @param obj is the dom child node to test the name of
     * @param sRequiredName is the name to check the node has
     * @throws LtInvalidParamException throws exception if the schema does not allow for the supplied element
     */
    protected final void throw_IfElementNameDiffers(XmlObjectInterface obj, String sRequiredName) throws LtInvalidParamException
    {
        // A null obj is accepted without any name check.
        if (obj != null)
            if (!Objects.equals(getElementName(obj.getBase()), sRequiredName))
                throw new LtInvalidParamException("This property requires an element with the name " + sRequiredName + " the element being set has the element name " + getElementName(obj.getBase()));
    }

    /**
     * Reads a collection within a choice, unless elements have already been read
     * 
     * @param myList - collection reading from
     * @param xElement - the current working element
     * @param xNext - the next element to examine
     * @param lexistingCount - the number of elements already read
     * @param context The context
     * @throws LtException if the data is not valid
     * @throws LtValidationException throws exception if the collection count is not valid
     * @return the read state after the attempt
     */
    protected final ReadState choice_Read_Collection(XmlCollectionBase myList, XmlElement xElement, XmlElement xNext,
	    long lexistingCount, XmlSerializationContext context) throws LtException, LtValidationException
    {
	// elementsRead starts from the caller's count and xmlChild from xNext, so an early return
	// hands both back unchanged.
	ReadState myRet = new ReadState();

	myRet.elementsRead = lexistingCount;
	myRet.xmlChild = xNext;

	// If an earlier branch of the choice already read elements, nothing is parsed. Only one branch
	// of a choice can consume input.
	if (myRet.elementsRead > 0)
	    return myRet;

	XmlElement xSkipped = myList.fromXml(xElement, myRet.xmlChild, context, false);
	// Progress is detected by reference. If the list returns the same element it was given,
	// nothing was consumed, the count is not validated, and elementsRead stays put.
	if (xSkipped != myRet.xmlChild)
	{
	    myRet.xmlChild = xSkipped;
	    // The count is validated only after something was read, so this method never count-checks
	    // a collection that matched nothing.
	    myList.validateCount(context);
	    // The whole collection counts as one element read, however many items it consumed.
	    myRet.elementsRead++;
	}

	return myRet;
    }

    /**
     * validate that the namespace is the same as the one expected for this element
     * 
     * @param strTargetNS is the actual namespace being read
     * @param strExpectedNS is the namespace that is expected
     * @param strElementName is the element that the namespace is being testing
     * @throws LtInvalidNamespaceException throws an exception if the test fails
     */
    protected static final void testNamespace(String strTargetNS, String strExpectedNS, String strElementName) throws LtInvalidNamespaceException
    {
        PrimitiveValidator.requireNamespace(strTargetNS, strExpectedNS, strElementName);
    }

    /**
     * validate that the namespace is the same as the one expected for this element
     * 
     * @param strTargetNS is the actual namespace being read
     * @param strExpectedNS is the namespace that is expected
     * @param strElementName is the element that the namespace is being testing
     * @return is true if the namespaces match
     */
    protected static final boolean isNamespaceValid(String strTargetNS, String strExpectedNS, String strElementName)
    {
        return PrimitiveValidator.matchesNamespace(strTargetNS, strExpectedNS, strElementName);
    }

    /**
     * Method to receive collection specific events
     * 
     * @param sender The sender
     * @param theEvent The event
     * @param paramObj any related event parameter
     * @throws LtInvalidStateException if the event leaves the object in an invalid state
     */
    protected void onEvent(XmlObjectBase sender, int theEvent, Object paramObj) throws LtInvalidStateException
    {
        // null method
    }

    /**
     * notify the object that some kind of collection event has occurred
     * 
     * @param objectFor The object
     * @param eventFor The event associated with objectFor
     * @throws LtInvalidStateException if the event leaves the object in an invalid state
     */
    static void notifyCollectionEvent(XmlObjectBase objectFor, XmlCollectionBase eventFor) throws LtInvalidStateException
    {
        // This always reports CollectionChangeEvent with a null parameter. The sender passed is
        // the collection's base object, not the collection itself.
        objectFor.onEvent(eventFor.getBase(), CollectionChangeEvent, null);
    }

    /**
     * Registers the supplied details with the library
     * 
     * @param strSchemaName The schema name
     * @param strExpectedNS The expected
     * @param strCodedNS The merged result
     */
    public static void register(String strSchemaName, String strExpectedNS, String strCodedNS)
    {
	PrimitiveValidator.warnNamespace(strSchemaName, strExpectedNS, strCodedNS);
    }

    /**
     * method to disable the no register warning message
     */
    public static void noBanner()
    {
	LicenseChecker.markEvaluation();
    }

    /*
     * internal element tracking string for a given instance
     */
    private String elementName;

    /**
     * Creates a shallow copy of this object
     * 
     * @return A new object that is a copy of this instance. 
     * @throws CloneNotSupportedException if the clone is not supported.
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies fields, so objects referenced by subclass fields are shared between
        // original and copy. It cannot throw CloneNotSupportedException here, because
        // XmlObjectInterface extends Cloneable.
        return super.clone();
    }

    /** 
     * Internal method, used to help parsing of elements. Basically tests if the XmlElement 'e' is the same as the
     * supplied set of parameters
     * @param context The context 
     * @param e element to compare 
     * @param elementName element name to compare 
     * @param targetNamespaceURI namespace to compare 
     * @return returns true if they are the same 
     */
    protected static boolean CompareElement(XmlSerializationContext context, XmlElement e, String elementName, String targetNamespaceURI)
    {
	// get the namespace/element name
	if (e == null || e.getLocalName() == null)
	    return false;

        // For DTDs, getName() is compared instead of the local name, and namespaces are never
        // consulted.
        if (context.getSchemaType() == SchemaType.DTD)
            return e.getName().equals(elementName);
        else
        {
            if (e.getLocalName().equals(elementName) == false)
                return false;

            // An element without a namespace matches only if namespaces are ignored or the target
            // namespace is "". targetNamespaceURI must be non-null unless namespaces are ignored.
            if (e.getNamespaceURI() == null)
            {
                // if we are not using a namespace and a namespace was supplied the elements will not match
                if (context.getIgnoreNamespaces() == false && targetNamespaceURI.equals("") == false)
                    return false;

                return true;
            }

            // URIs are compared as exact strings, so the prefix used in the document does not
            // matter.
            if (context.getIgnoreNamespaces() == false && e.getNamespaceURI().equals(targetNamespaceURI) == false)
            {
                return false;
            }

            return true;
        }
    }
}
