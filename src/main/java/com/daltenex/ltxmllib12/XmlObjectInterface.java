package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.xml.sax.SAXException;

/**
 * <font size=5><b>A base Xml definition of a set of xml data</b></font>
 * <hr>
 * This interface is to provide access to the class and its subtypes
 *
 * Users should not generally need to interact with this interface, but is used to define the strongly typed 
 * collection 
 */
public interface XmlObjectInterface extends Serializable, Cloneable
{

	/**
	 * Get the base object
	 * @return The object
	 */
	public XmlObjectBase getBase();

	/**
	 * Get the namespace
	 * @return The namespace associated with this object instance
	 */
	public String getNamespace();

	/**
	 * Get the target namespace
	 * @return The target namespace associated with this object instance
	 */
	public String getTargetNamespace();

	/**
	 * Creates a copy of this object
	 * @return The cloned object
	 * @throws CloneNotSupportedException if the clone is not supported.
	 */
	public Object clone() throws CloneNotSupportedException;

    /**
     * Write out the structure of this object to a string, using indented format
     * 
     * @return The Xml as a String
     * @throws LtException If the class is not valid 
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur 
     */
    public String toXml() throws LtException, UnsupportedEncodingException, IOException;

    /**
     * Write out the structure of this object to a string, set the format of the line ending
     * 
     * @param eolType Specifies the type of end of line to use
     * @return The Xml as a String
     * @throws LtException If the class is not valid 
     * @throws IOException If other IO error occur 
     */
    public String toXml(EOLType eolType) throws LtException, IOException;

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
    public String toXml(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType) throws LtException, UnsupportedEncodingException, IOException;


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
    public String toXml(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType, XmlSerializationContext context) throws LtException, UnsupportedEncodingException, IOException;


    /**
     * Write out the structure of this object as an Xml file, using indented format
     *  
     * @param strFilename The filename to write the data to, any existing data will be over written 
     
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException Cases various file name erorrs
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur 
     */
    public void toXmlFile(String strFilename) throws LtException, FileNotFoundException, UnsupportedEncodingException, IOException;

    /**
     * Write out the structure of this object as an Xml file, using indented format
     *  
     * @param strFilename The filename to write the data to, any existing data will be over written 
     * @param eolType the type of end of line to use
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException Cases various file name erorrs
     * @throws IOException If other IO error occur 
     */
    public void toXmlFile(String strFilename, EOLType eolType) throws LtException, FileNotFoundException, IOException;

    /**
     * Write out the structure of this object as an Xml file
     * 
     * @param strFilename The filename to write the data to, any existing data will be over written 
     * @param bAddDeclaration if true, add the xml version and encoding details to the top of the document 
     * @param tabIndentation Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding Specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException Cases various file name erorrs
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur
     */
    public void toXmlFile(String strFilename, boolean bAddDeclaration, Formatting tabIndentation, Encoding encoding, EOLType eolType) 
		    throws LtException, FileNotFoundException, UnsupportedEncodingException, IOException;
    
    /**
     * Write out the structure of this object as an Xml file
     * 
     * @param strFilename The filename to write the data to, any existing data will be over written 
     * @param bAddDeclaration if true, add the xml version and encoding details to the top of the document 
     * @param tabIndentation Specifies how white space (carriage returns, tabs, spaces) should be written to the xml
     * @param encoding Specifies the encoding of the output document.
     * @param eolType Specifies the type of end of line to use
     * @param context The context
     * @throws LtException If the class is not valid, or there is an exception writing to the file 
     * @throws FileNotFoundException Cases various file name erorrs
     * @throws UnsupportedEncodingException If the encoding requested is not supported on the local platform
     * @throws IOException If other IO error occur
     */
    public void toXmlFile(String strFilename, boolean bAddDeclaration, Formatting tabIndentation, Encoding encoding, EOLType eolType, XmlSerializationContext context) 
		throws LtException, FileNotFoundException, UnsupportedEncodingException, IOException;

    /**
     * Write out the structure of this object to a stream, using indented format
     * 
     * @return The stream containing the xml
     * @throws LtException If the class is not valid 
     * @throws IOException If other IO error occur 
     */
    public byte[] toXmlStream() throws LtException, IOException;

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
    public byte[] toXmlStream(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType) throws LtException, UnsupportedEncodingException, IOException;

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
    public byte[] toXmlStream(boolean bAddDeclaration, Formatting outFmt, Encoding encoding, EOLType eolType, XmlSerializationContext context) throws LtException, UnsupportedEncodingException, IOException;
    
	/**
	 * Parse from an  Xml string
	 * 
	 * @param xml The Xml string content to parse 
	 * @throws LtException Represents a general error from the library
	 * @throws SAXException Errors produced while reading an XML document
	 * @throws IOException IO errors
	 */
	public void fromXml(String xml) throws LtException, SAXException, IOException;

	/**
	 * Parse from an  Xml string
	 * 
	 * @param xml The Xml string content to parse 
	 * @param context The context
	 * @throws LtException Represents a general error from the library
	 * @throws IOException IO errors
	 */
	public void fromXml(String xml, XmlSerializationContext context) throws LtException, IOException;

	/**
	 * Parse from Xml in a file
	 * 
	 * @param filename The name of the file to read the Xml from 
	 * @throws LtException Represents a general error from the library
	 * @throws SAXException Errors produced while reading an XML document
	 * @throws IOException If an IO error occurs (e.g. file not found) 
	 */
	public void fromXmlFile(String filename) throws LtException, SAXException, IOException;

	/**
	 * Parse from Xml in a file
	 * 
	 * @param filename The name of the file to read the Xml from 
	 * @param context The context
	 * @throws LtException Represents a general error from the library
	 * @throws IOException If an IO error occurs (e.g. file not found) 
	 */
	public void fromXmlFile(String filename, XmlSerializationContext context) throws LtException, IOException;

	/**
	 * Parse an Xml element and its children
	 * 
	 * @param xElement The element tree to parse from 
	 * @throws LtException Represents a general error from the library
	 * @throws IOException If an IO error occurs  
	 */
	public void fromXmlElement(XmlElement xElement) throws LtException, IOException;

	/**
	 * Parse an Xml element and its children
	 * 
	 * @param xElement The element from which to parse Xml data 
	 * @param context The context
	 * @throws LtException Represents a general error from the library
	 * @throws IOException If an IO error occurs 
	 */
	public void fromXmlElement(XmlElement xElement, XmlSerializationContext context) throws LtException, IOException;

	/**
	 * Parse from a byte stream containing Xml data
	 * 
	 * @param xml The byte stream containing Xml data 
	 * @throws LtException Represents a general error from the library
	 * @throws IOException If an IO error occurs 
	 */
	public void fromXmlStream(byte[] xml) throws LtException, IOException;

	/**
	 * Parse from a byte stream containing Xml data
	 * 
	 * @param xml The byte stream containing Xml data 
	 * @param context The context
	 * @throws LtException Represents a general error from the library
	 * @throws IOException If an IO error occurs 
	 */
	public void fromXmlStream(byte[] xml, XmlSerializationContext context) throws LtException, IOException;
}
