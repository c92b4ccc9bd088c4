/*
 * Turns an XML document into the matching typed object by parsing it into a DOM and then picking a
 * class from the root element's name and namespace. The string, file and byte-array entry points
 * all parse with a fresh XmlDocument and then hand the document element to the same dispatch
 * method. That method chooses among classes from two namespaces, the SiiDte namespace and the XML
 * signature namespace, creates an empty instance and lets it load itself from the element. Each
 * overload without a context uses the shared XmlSerializationContext.Default, so settings changed
 * on that object affect every such call.
 */
package MiveTro.EnvioBOLETA_v11Lib;

import MiveTro.SiiDte.BOLETADefType;
import MiveTro.SiiDte.CAF;
import MiveTro.SiiDte.CampoFecha;
import MiveTro.SiiDte.CampoNumero;
import MiveTro.SiiDte.CampoString;
import MiveTro.SiiDte.Caratula;
import MiveTro.SiiDte.CdgItem;
import MiveTro.SiiDte.DA;
import MiveTro.SiiDte.DA_Choice;
import MiveTro.SiiDte.DD;
import MiveTro.SiiDte.DSAPK;
import MiveTro.SiiDte.Detalle;
import MiveTro.SiiDte.DocPersonalizado;
import MiveTro.SiiDte.Documento;
import MiveTro.SiiDte.DscRcgGlobal;
import MiveTro.SiiDte.Emisor;
import MiveTro.SiiDte.Encabezado;
import MiveTro.SiiDte.EnvioBOLETA;
import MiveTro.SiiDte.FRMA;
import MiveTro.SiiDte.FRMT;
import MiveTro.SiiDte.GeoRefEmision;
import MiveTro.SiiDte.IdDoc;
import MiveTro.SiiDte.Impresion;
import MiveTro.SiiDte.ImpresionDetalle;
import MiveTro.SiiDte.InfoTicket;
import MiveTro.SiiDte.Personalizados;
import MiveTro.SiiDte.RNG;
import MiveTro.SiiDte.RSAPK;
import MiveTro.SiiDte.Receptor;
import MiveTro.SiiDte.Referencia;
import MiveTro.SiiDte.SetDTE;
import MiveTro.SiiDte.SubTotDTE;
import MiveTro.SiiDte.SubTotInfo;
import MiveTro.SiiDte.TED;
import MiveTro.SiiDte.Totales;
import MiveTro.ds.CanonicalizationMethod;
import MiveTro.ds.DSAKeyValue;
import MiveTro.ds.DigestMethod;
import MiveTro.ds.KeyInfo;
import MiveTro.ds.KeyValue;
import MiveTro.ds.RSAKeyValue;
import MiveTro.ds.Reference;
import MiveTro.ds.Signature;
import MiveTro.ds.SignatureMethod;
import MiveTro.ds.SignedInfo;
import MiveTro.ds.Transform;
import MiveTro.ds.Transforms;
import MiveTro.ds.X509Data;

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

/**
 * ClassFactory is used to create class instances to store and access the Xml data.
 * 
 */
final public class ClassFactory extends ClassFactoryBase
{

    /**
     * Uses the shared default context for parsing and loading.
     */
    static public XmlObjectBase  fromXml(String xmlIn) throws LtException, IOException
    {
        return fromXml(xmlIn, XmlSerializationContext.Default);
    }

    /**
     * The string is first turned back into bytes so that the parser reads it as it would read a
     * file.
     */
    static public XmlObjectBase  fromXml(String xmlIn, XmlSerializationContext context) throws LtException, IOException
    {
        XmlDocument parser = new XmlDocument(context);
        // The bytes are produced in the encoding named by the document's own declaration, so the
        // parser decodes them with the charset it expects. If the declared name is not a charset
        // Java supports, getBytes throws UnsupportedEncodingException, which is an IOException.
        ByteArrayInputStream baStream = new ByteArrayInputStream(xmlIn.getBytes(declaredEncoding(xmlIn)));
        parser.parse(baStream);

        return ClassFactory.fromXmlElement(parser.getDocumentElement(), context);
    }

    /**
     * Reads the encoding name from the XML declaration at the very start of the text, or falls
     * back to UTF-8.
     */
    private static String declaredEncoding(String xml)
    {
        // Allows an optional byte-order mark and leading whitespace, then an XML declaration whose
        // encoding attribute comes before its closing bracket, quoted with either quote kind. For
        // example, a string that starts with an XML declaration giving encoding "ISO-8859-1"
        // captures ISO-8859-1. A declaration without an encoding attribute, or text without a
        // declaration, does not match.
        Matcher m = Pattern.compile("^\\uFEFF?\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']").matcher(xml);
        // The regex pattern is compiled on every call. A failed match gives UTF-8.
        return m.find() ? m.group(1) : "UTF-8";
    }

    /**
     * Same as the two-argument form, using the shared default context.
     */
    static public XmlObjectBase  fromXmlFile(String FileName) throws LtException, IOException
    {
        return fromXmlFile(FileName, XmlSerializationContext.Default);
    }

    /**
     * The parser reads the named file itself, so the file's bytes and its declared encoding are
     * used unchanged.
     */
    static public XmlObjectBase  fromXmlFile(String FileName, XmlSerializationContext context) throws LtException, IOException
    {
        XmlDocument parser = new XmlDocument(context);
        parser.parse(FileName);

        return ClassFactory.fromXmlElement(parser.getDocumentElement(), context);
    }


    /**
     * Same as the two-argument form, using the shared default context.
     */
    static public XmlObjectBase  fromXmlStream(byte[] data) throws LtException, IOException
    {
        return fromXmlStream(data, XmlSerializationContext.Default);
    }

    /**
     * The bytes go to the parser unchanged, so it works out their encoding from the content,
     * unlike fromXml, which first encodes a string.
     */
    static public XmlObjectBase  fromXmlStream(byte[] data, XmlSerializationContext context) throws LtException, IOException
    {
        XmlDocument parser = new XmlDocument(context);
        ByteArrayInputStream baStream = new ByteArrayInputStream(data);

        parser.parse(baStream);
        return ClassFactory.fromXmlElement(parser.getDocumentElement(), context);
    }

    /**
     * Dispatches with the shared default context, for callers that already hold a parsed element.
     */
    static public XmlObjectBase  fromXmlElement(XmlElement xmlParent) throws LtException, IOException
    {
        return fromXmlElement(xmlParent, XmlSerializationContext.Default);
    }

    /**
     * Maps the element to one of the known classes, creates an instance and lets it populate
     * itself from the element. The result is declared as XmlObjectBase, so callers cast it to the
     * expected type.
     */
    static public XmlObjectBase  fromXmlElement(XmlElement xmlParent, XmlSerializationContext context) throws LtException, IOException
    {
        XmlObjectBase retVal = null;

        String elementName;
        String elementNamespaceUri;

        // When the base class reports no element type (an empty string), the element's own local
        // name and namespace choose the class.
        if (getElementType(xmlParent).equals(""))
        {
            elementName = xmlParent.getLocalName();
            elementNamespaceUri = xmlParent.getNamespaceURI();
        }
        else
        {
            // Otherwise the reported type name and its namespace choose the class, in place of the
            // element's own name.
            elementName = getElementType(xmlParent);
            elementNamespaceUri = getElementTypeNamespaceUri(xmlParent);
        }

        // An element with no name cannot be dispatched, so it fails before any class lookup.
        if (elementName == null || elementName == "") throw new LtException("The element to load has no name");

        // Each check needs both the name and the namespace URI to match. Once retVal is set, every
        // later check is skipped, so the first match wins. Every name and namespace pair in this
        // list is distinct, so at most one check can match. A new class is added with one more
        // line of the same shape.
        if (retVal == null && elementName.equals("BOLETADefType") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new BOLETADefType();
        if (retVal == null && elementName.equals("CAF") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new CAF();
        // The three campo names are matched in lower camel case while the classes they create
        // start with a capital letter, so the XML name must be written exactly as shown.
        if (retVal == null && elementName.equals("campoFecha") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new CampoFecha();
        if (retVal == null && elementName.equals("campoNumero") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new CampoNumero();
        if (retVal == null && elementName.equals("campoString") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new CampoString();
        // Signature types are matched against the XML signature namespace. An element with a name
        // from this list but the wrong namespace matches none of these lines and ends in the
        // exception below.
        if (retVal == null && elementName.equals("CanonicalizationMethod") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new CanonicalizationMethod();
        if (retVal == null && elementName.equals("Caratula") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Caratula();
        if (retVal == null && elementName.equals("CdgItem") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new CdgItem();
        if (retVal == null && elementName.equals("DA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new DA();
        if (retVal == null && elementName.equals("DA_Choice") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new DA_Choice();
        if (retVal == null && elementName.equals("DD") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new DD();
        if (retVal == null && elementName.equals("Detalle") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Detalle();
        if (retVal == null && elementName.equals("DigestMethod") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new DigestMethod();
        if (retVal == null && elementName.equals("DocPersonalizado") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new DocPersonalizado();
        if (retVal == null && elementName.equals("Documento") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Documento();
        if (retVal == null && elementName.equals("DSAKeyValue") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new DSAKeyValue();
        if (retVal == null && elementName.equals("DSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new DSAPK();
        if (retVal == null && elementName.equals("DscRcgGlobal") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new DscRcgGlobal();
        if (retVal == null && elementName.equals("Emisor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Emisor();
        if (retVal == null && elementName.equals("Encabezado") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Encabezado();
        if (retVal == null && elementName.equals("EnvioBOLETA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new EnvioBOLETA();
        if (retVal == null && elementName.equals("FRMA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new FRMA();
        if (retVal == null && elementName.equals("FRMT") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new FRMT();
        if (retVal == null && elementName.equals("GeoRefEmision") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new GeoRefEmision();
        if (retVal == null && elementName.equals("IdDoc") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new IdDoc();
        if (retVal == null && elementName.equals("Impresion") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Impresion();
        if (retVal == null && elementName.equals("ImpresionDetalle") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new ImpresionDetalle();
        if (retVal == null && elementName.equals("InfoTicket") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new InfoTicket();
        if (retVal == null && elementName.equals("KeyInfo") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new KeyInfo();
        if (retVal == null && elementName.equals("KeyValue") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new KeyValue();
        if (retVal == null && elementName.equals("Personalizados") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Personalizados();
        if (retVal == null && elementName.equals("Receptor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Receptor();
        // Reference (signature namespace) and Referencia (SiiDte namespace) are separate entries,
        // each with its own class.
        if (retVal == null && elementName.equals("Reference") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new Reference();
        if (retVal == null && elementName.equals("Referencia") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Referencia();
        if (retVal == null && elementName.equals("RNG") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new RNG();
        if (retVal == null && elementName.equals("RSAKeyValue") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new RSAKeyValue();
        if (retVal == null && elementName.equals("RSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new RSAPK();
        if (retVal == null && elementName.equals("SetDTE") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new SetDTE();
        if (retVal == null && elementName.equals("Signature") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new Signature();
        if (retVal == null && elementName.equals("SignatureMethod") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new SignatureMethod();
        if (retVal == null && elementName.equals("SignedInfo") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new SignedInfo();
        if (retVal == null && elementName.equals("SubTotDTE") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new SubTotDTE();
        if (retVal == null && elementName.equals("SubTotInfo") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new SubTotInfo();
        if (retVal == null && elementName.equals("TED") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new TED();
        if (retVal == null && elementName.equals("Totales") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) retVal = new Totales();
        if (retVal == null && elementName.equals("Transform") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new Transform();
        if (retVal == null && elementName.equals("Transforms") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new Transforms();
        if (retVal == null && elementName.equals("X509Data") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) retVal = new X509Data();

        // No pair matched. The exception names both the element name and the namespace, so the
        // failing element can be found in the input.
        if (retVal == null) throw new LtException("Failed load the element " + elementName + ":" + elementNamespaceUri + ". No appropriate class exists to load the data into. Ensure that the XML document complies with the schema.");

        // Loading is done by the instance itself with the same context used for parsing, so any
        // namespace settings in that context also apply while its children are read.
        retVal.fromXmlElement(xmlParent, context);
        return retVal;
    }

}
