package BravaRen;

import EvraTix.SiiDte.ConsumoFolios;
import EvraTix.SiiDte.DocumentoConsumoFolios;
import EvraTix.SiiDte.RangoAnulados;
import EvraTix.SiiDte.RangoUtilizados;
import EvraTix.SiiDte.Resumen;

import com.daltenex.ltxmllib12.ClassFactoryBase;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.dom.XmlDocument;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class ClassFactory extends ClassFactoryBase
{

	/**
	 * Create a EvraTix_v10.XmlSerializationContext.Default based object from the XML string.
	 *	
	 * @param xmlIn XML to create the object from
	 *
	 * @return XmlObjectBase. The root class type will be returned
	 */
	static public XmlObjectBase  fromXml(String xmlIn) throws LtException, IOException
	{
		// Uses the shared default context, so namespace aliases registered in Registration apply.
		return fromXml(xmlIn, XmlSerializationContext.Default);
	}
	
/**
	 * Create a EvraTix_v10.XmlSerializationContext.Default based object from the XML string.
	 *	
	 * @param xmlIn XML to create the object from
	 * @param context XMLSerializationContext to resolve any name space issues
	 *
	 * @return XmlObjectBase. The root class type will be returned
	 */
	static public XmlObjectBase  fromXml(String xmlIn, XmlSerializationContext context) throws LtException, IOException
	{
		XmlDocument parser = new XmlDocument(context);
		// The text is encoded with the encoding named in the XML declaration (UTF-8 if none),
		// so the bytes match what the parser expects.
		parser.parse(new ByteArrayInputStream(xmlIn.getBytes(declaredEncoding(xmlIn))));

		return ClassFactory.fromXmlElement(parser.getDocumentElement(), context);
	}

	private static String declaredEncoding(String xml)
	{
		Matcher m = Pattern.compile("^\\uFEFF?\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']").matcher(xml);
		return m.find() ? m.group(1) : "UTF-8";
	}

	static public XmlObjectBase  fromXmlFile(String FileName) throws LtException, IOException
	{
		return fromXmlFile(FileName, XmlSerializationContext.Default);
	}

	static public XmlObjectBase  fromXmlFile(String FileName, XmlSerializationContext context) throws LtException, IOException
	{
		XmlDocument parser = new XmlDocument(context);
		parser.parse(FileName);

		return ClassFactory.fromXmlElement(parser.getDocumentElement(), context);
	}


    static public XmlObjectBase  fromXmlStream(byte[] data) throws LtException, IOException
    {
        return fromXmlStream(data, XmlSerializationContext.Default);
    }

    /**
     * The byte array is handed to the parser unchanged, so the encoding declared in the XML
     * applies rather than the platform default.
     */
    static public XmlObjectBase  fromXmlStream(byte[] data, XmlSerializationContext context) throws LtException, IOException
    {
        XmlDocument parser = new XmlDocument(context);
        ByteArrayInputStream baStream = new ByteArrayInputStream(data);

        parser.parse(baStream);
        return ClassFactory.fromXmlElement(parser.getDocumentElement(), context);
    }

	static public XmlObjectBase  fromXmlElement(XmlElement xmlParent) throws LtException, IOException
	{
		return fromXmlElement(xmlParent, XmlSerializationContext.Default);
	}

  

	/**
	 * Create a EvraTix_v10.XmlSerializationContext.Default based object from an Xml Element
	 *	
	 * @param xmlParent XML element to create the object from
	 * @param context XML Serialization context
	 *
	 * @return XmlObjectBase. The root class type will be returned
	 */
	static public XmlObjectBase  fromXmlElement(XmlElement xmlParent, XmlSerializationContext context) throws LtException, IOException
	{
		XmlObjectBase retVal = null;

		String elementName;
		String elementNamespaceUri;

		// An explicit element type on the element takes precedence over its own tag name and
		// namespace when choosing the class.
		if (getElementType(xmlParent).equals(""))
		{
			elementName = xmlParent.getLocalName();
			elementNamespaceUri = xmlParent.getNamespaceURI();
		}
		else
		{
			elementName = getElementType(xmlParent);
			elementNamespaceUri = getElementTypeNamespaceUri(xmlParent);
		}

		// The == comparison matches only the interned empty literal; an empty string built at
		// runtime is not caught here and falls through to the unknown-element error.
		if (elementName == null || elementName == "")
			throw new LtException("The element to load has no name");

		// Each check requires both the exact name and the SiiDte namespace, so an element with the
		// right name in another namespace is rejected.
		if (retVal == null && elementName.equals("ConsumoFolios") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte"))
			retVal = new ConsumoFolios();

		if (retVal == null && elementName.equals("DocumentoConsumoFolios") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte"))
			retVal = new DocumentoConsumoFolios();

		if (retVal == null && elementName.equals("RangoAnulados") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte"))
			retVal = new RangoAnulados();

		if (retVal == null && elementName.equals("RangoUtilizados") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte"))
			retVal = new RangoUtilizados();

		if (retVal == null && elementName.equals("Resumen") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte"))
			retVal = new Resumen();

		// Reached for any name and namespace pair not listed above, including a correct name under
		// a different namespace.
		if (retVal == null) throw new LtException("Failed load the element " + elementName + ":" + elementNamespaceUri + ". No appropriate class exists to load the data into. Ensure that the XML document complies with the schema.");

		// The instance is only created here; its content is loaded from the element after the type
		// is chosen.
		retVal.fromXmlElement(xmlParent, context);

		return retVal;
	}

}
