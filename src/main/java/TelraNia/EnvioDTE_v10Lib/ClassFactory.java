/*
 * Turns XML text, a file, a byte array or an already parsed element into a typed object from the
 * SiiDte or XML Signature object model. Each entry point builds its own XmlDocument parser from a
 * serialization context, parses the input, and passes the root element to fromXmlElement.
 * fromXmlElement picks a class by the element's name and namespace, creates it, and lets that
 * object load itself from the element with the same context. Overloads without a context use
 * XmlSerializationContext.Default, and calls share no state. An element with no name, or with a
 * name and namespace that no branch accepts, raises LtException.
 */
package TelraNia.EnvioDTE_v10Lib;

import TelraNia.SiiDte.Aduana;
import TelraNia.SiiDte.AduanaA;
import TelraNia.SiiDte.CAF;
import TelraNia.SiiDte.CAFA;
import TelraNia.SiiDte.CAFB;
import TelraNia.SiiDte.CampoFecha;
import TelraNia.SiiDte.CampoNumero;
import TelraNia.SiiDte.CampoString;
import TelraNia.SiiDte.CdgItem;
import TelraNia.SiiDte.CdgItemA;
import TelraNia.SiiDte.CdgItemB;
import TelraNia.SiiDte.Chofer;
import TelraNia.SiiDte.ChoferA;
import TelraNia.SiiDte.Comisiones;
import TelraNia.SiiDte.ComisionesA;
import TelraNia.SiiDte.ComisionesB;
import TelraNia.SiiDte.ComisionesC;
import TelraNia.SiiDte.DA;
import TelraNia.SiiDte.DA0_Choice;
import TelraNia.SiiDte.DA1_Choice;
import TelraNia.SiiDte.DAA;
import TelraNia.SiiDte.DAB;
import TelraNia.SiiDte.DA_Choice;
import TelraNia.SiiDte.DD;
import TelraNia.SiiDte.DDA;
import TelraNia.SiiDte.DDB;
import TelraNia.SiiDte.DSAPK;
import TelraNia.SiiDte.DSAPKA;
import TelraNia.SiiDte.DSAPKB;
import TelraNia.SiiDte.DTE;
import TelraNia.SiiDte.DTE_Choice;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.DetalleA;
import TelraNia.SiiDte.DetalleB;
import TelraNia.SiiDte.DocPersonalizado;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.DscRcgGlobal;
import TelraNia.SiiDte.DscRcgGlobalA;
import TelraNia.SiiDte.Emisor;
import TelraNia.SiiDte.EmisorA;
import TelraNia.SiiDte.EmisorB;
import TelraNia.SiiDte.Encabezado;
import TelraNia.SiiDte.EncabezadoA;
import TelraNia.SiiDte.EncabezadoB;
import TelraNia.SiiDte.Exportaciones;
import TelraNia.SiiDte.Extranjero;
import TelraNia.SiiDte.ExtranjeroA;
import TelraNia.SiiDte.FRMA;
import TelraNia.SiiDte.FRMAA;
import TelraNia.SiiDte.FRMAB;
import TelraNia.SiiDte.FRMT;
import TelraNia.SiiDte.FRMTA;
import TelraNia.SiiDte.FRMTB;
import TelraNia.SiiDte.GuiaExport;
import TelraNia.SiiDte.IdDoc;
import TelraNia.SiiDte.IdDocA;
import TelraNia.SiiDte.IdDocB;
import TelraNia.SiiDte.ImpRetOtrMnda;
import TelraNia.SiiDte.Impresion;
import TelraNia.SiiDte.ImpresionDetalle;
import TelraNia.SiiDte.ImptoReten;
import TelraNia.SiiDte.ImptoRetenA;
import TelraNia.SiiDte.Liquidacion;
import TelraNia.SiiDte.MntPagos;
import TelraNia.SiiDte.MntPagosA;
import TelraNia.SiiDte.MntPagosB;
import TelraNia.SiiDte.OtrMnda;
import TelraNia.SiiDte.OtrMndaA;
import TelraNia.SiiDte.OtraMoneda;
import TelraNia.SiiDte.OtraMonedaA;
import TelraNia.SiiDte.Personalizados;
import TelraNia.SiiDte.RNG;
import TelraNia.SiiDte.RNGA;
import TelraNia.SiiDte.RNGB;
import TelraNia.SiiDte.RSAPK;
import TelraNia.SiiDte.RSAPKA;
import TelraNia.SiiDte.RSAPKB;
import TelraNia.SiiDte.Receptor;
import TelraNia.SiiDte.ReceptorA;
import TelraNia.SiiDte.ReceptorB;
import TelraNia.SiiDte.Referencia;
import TelraNia.SiiDte.ReferenciaA;
import TelraNia.SiiDte.ReferenciaB;
import TelraNia.SiiDte.Retenedor;
import TelraNia.SiiDte.SubDscto;
import TelraNia.SiiDte.SubDsctoA;
import TelraNia.SiiDte.SubRecargo;
import TelraNia.SiiDte.SubRecargoA;
import TelraNia.SiiDte.SubTotInfo;
import TelraNia.SiiDte.SubTotInfoA;
import TelraNia.SiiDte.SubTotInfoB;
import TelraNia.SiiDte.Subcantidad;
import TelraNia.SiiDte.SubcantidadA;
import TelraNia.SiiDte.SubcantidadB;
import TelraNia.SiiDte.TED;
import TelraNia.SiiDte.TEDA;
import TelraNia.SiiDte.TEDB;
import TelraNia.SiiDte.TipoBultos;
import TelraNia.SiiDte.TipoBultosA;
import TelraNia.SiiDte.Totales;
import TelraNia.SiiDte.TotalesA;
import TelraNia.SiiDte.TotalesB;
import TelraNia.SiiDte.Transporte;
import TelraNia.SiiDte.TransporteA;
import TelraNia.ds.CanonicalizationMethod;
import TelraNia.ds.DSAKeyValue;
import TelraNia.ds.DigestMethod;
import TelraNia.ds.KeyInfo;
import TelraNia.ds.KeyValue;
import TelraNia.ds.RSAKeyValue;
import TelraNia.ds.Reference;
import TelraNia.ds.Signature;
import TelraNia.ds.SignatureMethod;
import TelraNia.ds.SignedInfo;
import TelraNia.ds.Transform;
import TelraNia.ds.Transforms;
import TelraNia.ds.X509Data;

import com.daltenex.ltxmllib12.ClassFactoryBase;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.dom.XmlDocument;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields. The getElementType and getElementTypeNamespaceUri
 * helpers used in fromXmlElement are inherited from ClassFactoryBase.
 */
public final class ClassFactory extends ClassFactoryBase {
   /**
    * Same as the two-argument overload with XmlSerializationContext.Default. The input must be a
    * complete XML document whose root element maps to one of the classes tested in fromXmlElement.
    */
   public static XmlObjectBase fromXml(String xmlIn) throws LtException, IOException {
      return fromXml(xmlIn, XmlSerializationContext.Default);
   }

   /**
    * The string is turned into bytes with the encoding named in its XML declaration, or UTF-8
    * when none is named, so the bytes match the encoding the parser reads from the document.
    */
   public static XmlObjectBase fromXml(String xmlIn, XmlSerializationContext context) throws LtException, IOException {
      // A new parser is made on every call, so concurrent calls do not share parse state.
      XmlDocument parser = new XmlDocument(context);
      // The text is encoded before parsing because the parser reads bytes. If the declaration
      // names ISO-8859-1 and the parser follows it, a character such as é becomes one byte and is
      // read back as é; encoding that text as UTF-8 instead would give two bytes, which an
      // ISO-8859-1 reader would decode as two different characters.
      parser.parse(new ByteArrayInputStream(xmlIn.getBytes(declaredCharset(xmlIn))));
      // Only the root element is mapped here; whatever lies below it is loaded by the chosen
      // object's own fromXmlElement.
      return fromXmlElement(parser.getDocumentElement(), context);
   }

   /**
    * Returns the charset that the string's XML declaration names, UTF-8 when there is no
    * declaration or it names no encoding, and the JVM default charset when the name is well formed
    * but not supported.
    */
   private static Charset declaredCharset(String xmlIn) {
      // The match is tried only at the very start of the text. After an optional byte order mark
      // and whitespace it needs "<?xml", then the shortest run of characters other than '>' up to
      // "encoding", an optional-space "=", and a quoted name. Because '>' cannot be crossed, an
      // encoding attribute after the declaration closes is never picked up. Example: <?xml
      // version="1.0" encoding='windows-1252'?> captures windows-1252.
      Matcher m = Pattern.compile("^\\uFEFF?\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9][A-Za-z0-9._:+-]*)[\"']").matcher(xmlIn);
      // find() fails when the text starts with anything other than optional whitespace and a
      // declaration, for example "<DTE ..." straight away or a comment first. It also fails when
      // the declaration has no encoding attribute.
      if (!m.find()) {
         // UTF-8 is the fallback that XML itself assumes for a document that declares no encoding.
         return Charset.forName("UTF-8");
      }
      // Group 1 is the bare name without its quotes. It begins with a letter or digit and
      // continues only with letters, digits and the characters . _ : + -.
      String name = m.group(1);
      // Those are exactly the characters Java allows in charset names, so isSupported does not
      // throw IllegalCharsetNameException for a captured name. A legal but unknown name such as
      // "x-unknown" falls back to the default charset instead of failing here.
      return Charset.isSupported(name) ? Charset.forName(name) : Charset.defaultCharset();
   }

   /**
    * Same as the two-argument overload with XmlSerializationContext.Default. FileName is passed to
    * the parser unchanged.
    */
   public static XmlObjectBase fromXmlFile(String FileName) throws LtException, IOException {
      return fromXmlFile(FileName, XmlSerializationContext.Default);
   }

   /**
    * Unlike fromXml(String), there is no charset step here. The parser reads the file's bytes
    * itself and handles the declared encoding on its own.
    */
   public static XmlObjectBase fromXmlFile(String FileName, XmlSerializationContext context) throws LtException, IOException {
      XmlDocument parser = new XmlDocument(context);
      // I/O problems opening or reading the file surface as IOException from this call. Problems
      // in the XML itself surface as whatever the parser raises.
      parser.parse(FileName);
      return fromXmlElement(parser.getDocumentElement(), context);
   }

   /**
    * Same as the two-argument overload with XmlSerializationContext.Default.
    */
   public static XmlObjectBase fromXmlStream(byte[] data) throws LtException, IOException {
      return fromXmlStream(data, XmlSerializationContext.Default);
   }

   /**
    * The bytes are parsed as given. Because no string-to-byte conversion happens, the byte order
    * mark and declared encoding in the data reach the parser untouched.
    */
   public static XmlObjectBase fromXmlStream(byte[] data, XmlSerializationContext context) throws LtException, IOException {
      XmlDocument parser = new XmlDocument(context);
      // Wrapping the array in a ByteArrayInputStream lets the same stream-based parse call serve
      // both this method and fromXml(String).
      ByteArrayInputStream baStream = new ByteArrayInputStream(data);
      parser.parse(baStream);
      return fromXmlElement(parser.getDocumentElement(), context);
   }

   /**
    * Same as the two-argument overload with XmlSerializationContext.Default. It is useful when the
    * caller already holds a parsed element, for example a child element of a larger document.
    */
   public static XmlObjectBase fromXmlElement(XmlElement xmlParent) throws LtException, IOException {
      return fromXmlElement(xmlParent, XmlSerializationContext.Default);
   }

   /**
    * The element decides both which class is created and what data it receives. The class is
    * chosen only by name and namespace, and the returned object is then filled from the whole
    * element.
    */
   public static XmlObjectBase fromXmlElement(XmlElement xmlParent, XmlSerializationContext context) throws LtException, IOException {
      XmlObjectBase retVal = null;
      String elementName;
      String elementNamespaceUri;
      // An empty result from getElementType means no separate type is reported for this element.
      // In that case its own local name and namespace URI select the class; otherwise the reported
      // type name and its namespace are used instead.
      if (getElementType(xmlParent).equals("")) {
         elementName = xmlParent.getLocalName();
         elementNamespaceUri = xmlParent.getNamespaceURI();
      } else {
         // On this branch the element's own local name is ignored for class selection. The element
         // itself is still what gets loaded at the end.
         elementName = getElementType(xmlParent);
         elementNamespaceUri = getElementTypeNamespaceUri(xmlParent);
      }

      // A missing name skips every check and goes straight to the "has no name" exception at the
      // end.
      if (elementName != null && elementName != "") {
         // Every check below runs only while retVal is still null. Once a branch creates an
         // object, all later checks are skipped, so the first branch in this sequence that matches
         // a given name and namespace pair decides the class. The order of the blocks matters
         // wherever two of them test the same pair. Comparisons are exact and case-sensitive on
         // both name and namespace.
         if (retVal == null && elementName.equals("Aduana") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Aduana();
         }

         if (retVal == null && elementName.equals("Aduana") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new AduanaA();
         }

         if (retVal == null && elementName.equals("CAF") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CAF();
         }

         if (retVal == null && elementName.equals("CAF") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CAFA();
         }

         if (retVal == null && elementName.equals("CAF") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CAFB();
         }

         // Element names and class names can differ in case. The lower-case element name
         // campoFecha maps to class CampoFecha, and campoNumero and campoString follow the same
         // pattern.
         if (retVal == null && elementName.equals("campoFecha") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CampoFecha();
         }

         if (retVal == null && elementName.equals("campoNumero") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CampoNumero();
         }

         if (retVal == null && elementName.equals("campoString") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CampoString();
         }

         // This branch tests the XML Signature namespace rather than the SiiDte namespace. A
         // CanonicalizationMethod element in any other namespace falls through to the exception.
         if (retVal == null && elementName.equals("CanonicalizationMethod") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new CanonicalizationMethod();
         }

         if (retVal == null && elementName.equals("CdgItem") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CdgItem();
         }

         if (retVal == null && elementName.equals("CdgItem") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CdgItemA();
         }

         if (retVal == null && elementName.equals("CdgItem") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new CdgItemB();
         }

         if (retVal == null && elementName.equals("Chofer") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Chofer();
         }

         if (retVal == null && elementName.equals("Chofer") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ChoferA();
         }

         if (retVal == null && elementName.equals("Comisiones") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Comisiones();
         }

         if (retVal == null && elementName.equals("Comisiones") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ComisionesA();
         }

         if (retVal == null && elementName.equals("Comisiones") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ComisionesB();
         }

         if (retVal == null && elementName.equals("Comisiones") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ComisionesC();
         }

         if (retVal == null && elementName.equals("DA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DA();
         }

         // The choice names DA_Choice, DA0_Choice and DA1_Choice are each matched by their own
         // exact name, so an element named DA does not select them.
         if (retVal == null && elementName.equals("DA_Choice") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DA_Choice();
         }

         if (retVal == null && elementName.equals("DA0_Choice") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DA0_Choice();
         }

         if (retVal == null && elementName.equals("DA1_Choice") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DA1_Choice();
         }

         if (retVal == null && elementName.equals("DA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DAA();
         }

         if (retVal == null && elementName.equals("DA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DAB();
         }

         if (retVal == null && elementName.equals("DD") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DD();
         }

         if (retVal == null && elementName.equals("DD") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DDA();
         }

         if (retVal == null && elementName.equals("DD") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DDB();
         }

         if (retVal == null && elementName.equals("Detalle") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Detalle();
         }

         if (retVal == null && elementName.equals("Detalle") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DetalleA();
         }

         if (retVal == null && elementName.equals("Detalle") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DetalleB();
         }

         // DigestMethod, like the other classes from the ds package, is accepted only under the
         // XML Signature namespace.
         if (retVal == null && elementName.equals("DigestMethod") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new DigestMethod();
         }

         if (retVal == null && elementName.equals("DocPersonalizado") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DocPersonalizado();
         }

         if (retVal == null && elementName.equals("Documento") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Documento();
         }

         if (retVal == null && elementName.equals("DSAKeyValue") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new DSAKeyValue();
         }

         if (retVal == null && elementName.equals("DSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DSAPK();
         }

         if (retVal == null && elementName.equals("DSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DSAPKA();
         }

         if (retVal == null && elementName.equals("DSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DSAPKB();
         }

         if (retVal == null && elementName.equals("DscRcgGlobal") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DscRcgGlobal();
         }

         if (retVal == null && elementName.equals("DscRcgGlobal") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DscRcgGlobalA();
         }

         // DTE and DTE_Choice are tested by separate exact names, so a root element named DTE
         // creates a DTE object here.
         if (retVal == null && elementName.equals("DTE") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DTE();
         }

         if (retVal == null && elementName.equals("DTE_Choice") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new DTE_Choice();
         }

         if (retVal == null && elementName.equals("Emisor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Emisor();
         }

         if (retVal == null && elementName.equals("Emisor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new EmisorA();
         }

         if (retVal == null && elementName.equals("Emisor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new EmisorB();
         }

         if (retVal == null && elementName.equals("Encabezado") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Encabezado();
         }

         if (retVal == null && elementName.equals("Encabezado") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new EncabezadoA();
         }

         if (retVal == null && elementName.equals("Encabezado") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new EncabezadoB();
         }

         if (retVal == null && elementName.equals("Exportaciones") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Exportaciones();
         }

         if (retVal == null && elementName.equals("Extranjero") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Extranjero();
         }

         if (retVal == null && elementName.equals("Extranjero") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ExtranjeroA();
         }

         if (retVal == null && elementName.equals("FRMA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new FRMA();
         }

         if (retVal == null && elementName.equals("FRMA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new FRMAA();
         }

         if (retVal == null && elementName.equals("FRMA") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new FRMAB();
         }

         if (retVal == null && elementName.equals("FRMT") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new FRMT();
         }

         if (retVal == null && elementName.equals("FRMT") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new FRMTA();
         }

         if (retVal == null && elementName.equals("FRMT") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new FRMTB();
         }

         if (retVal == null && elementName.equals("GuiaExport") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new GuiaExport();
         }

         if (retVal == null && elementName.equals("IdDoc") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new IdDoc();
         }

         if (retVal == null && elementName.equals("IdDoc") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new IdDocA();
         }

         if (retVal == null && elementName.equals("IdDoc") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new IdDocB();
         }

         if (retVal == null && elementName.equals("Impresion") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Impresion();
         }

         if (retVal == null && elementName.equals("ImpresionDetalle") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ImpresionDetalle();
         }

         if (retVal == null && elementName.equals("ImpRetOtrMnda") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ImpRetOtrMnda();
         }

         if (retVal == null && elementName.equals("ImptoReten") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ImptoReten();
         }

         if (retVal == null && elementName.equals("ImptoReten") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ImptoRetenA();
         }

         if (retVal == null && elementName.equals("KeyInfo") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new KeyInfo();
         }

         if (retVal == null && elementName.equals("KeyValue") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new KeyValue();
         }

         if (retVal == null && elementName.equals("Liquidacion") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Liquidacion();
         }

         if (retVal == null && elementName.equals("MntPagos") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new MntPagos();
         }

         if (retVal == null && elementName.equals("MntPagos") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new MntPagosA();
         }

         if (retVal == null && elementName.equals("MntPagos") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new MntPagosB();
         }

         if (retVal == null && elementName.equals("OtraMoneda") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new OtraMoneda();
         }

         if (retVal == null && elementName.equals("OtraMoneda") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new OtraMonedaA();
         }

         if (retVal == null && elementName.equals("OtrMnda") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new OtrMnda();
         }

         if (retVal == null && elementName.equals("OtrMnda") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new OtrMndaA();
         }

         if (retVal == null && elementName.equals("Personalizados") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Personalizados();
         }

         if (retVal == null && elementName.equals("Receptor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Receptor();
         }

         if (retVal == null && elementName.equals("Receptor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ReceptorA();
         }

         if (retVal == null && elementName.equals("Receptor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ReceptorB();
         }

         // Reference in the XML Signature namespace and Referencia in the SiiDte namespace are
         // distinct pairs. Each maps only to its own class family.
         if (retVal == null && elementName.equals("Reference") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new Reference();
         }

         if (retVal == null && elementName.equals("Referencia") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Referencia();
         }

         if (retVal == null && elementName.equals("Referencia") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ReferenciaA();
         }

         if (retVal == null && elementName.equals("Referencia") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new ReferenciaB();
         }

         if (retVal == null && elementName.equals("Retenedor") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Retenedor();
         }

         if (retVal == null && elementName.equals("RNG") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new RNG();
         }

         if (retVal == null && elementName.equals("RNG") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new RNGA();
         }

         if (retVal == null && elementName.equals("RNG") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new RNGB();
         }

         if (retVal == null && elementName.equals("RSAKeyValue") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new RSAKeyValue();
         }

         if (retVal == null && elementName.equals("RSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new RSAPK();
         }

         if (retVal == null && elementName.equals("RSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new RSAPKA();
         }

         if (retVal == null && elementName.equals("RSAPK") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new RSAPKB();
         }

         // A Signature root element in the signature namespace creates a Signature object, so
         // detached signature documents can also be loaded through this factory.
         if (retVal == null && elementName.equals("Signature") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new Signature();
         }

         if (retVal == null && elementName.equals("SignatureMethod") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new SignatureMethod();
         }

         if (retVal == null && elementName.equals("SignedInfo") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new SignedInfo();
         }

         if (retVal == null && elementName.equals("Subcantidad") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Subcantidad();
         }

         if (retVal == null && elementName.equals("Subcantidad") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubcantidadA();
         }

         if (retVal == null && elementName.equals("Subcantidad") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubcantidadB();
         }

         if (retVal == null && elementName.equals("SubDscto") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubDscto();
         }

         if (retVal == null && elementName.equals("SubDscto") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubDsctoA();
         }

         if (retVal == null && elementName.equals("SubRecargo") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubRecargo();
         }

         if (retVal == null && elementName.equals("SubRecargo") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubRecargoA();
         }

         if (retVal == null && elementName.equals("SubTotInfo") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubTotInfo();
         }

         if (retVal == null && elementName.equals("SubTotInfo") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubTotInfoA();
         }

         if (retVal == null && elementName.equals("SubTotInfo") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new SubTotInfoB();
         }

         if (retVal == null && elementName.equals("TED") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TED();
         }

         if (retVal == null && elementName.equals("TED") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TEDA();
         }

         if (retVal == null && elementName.equals("TED") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TEDB();
         }

         if (retVal == null && elementName.equals("TipoBultos") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TipoBultos();
         }

         if (retVal == null && elementName.equals("TipoBultos") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TipoBultosA();
         }

         if (retVal == null && elementName.equals("Totales") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Totales();
         }

         if (retVal == null && elementName.equals("Totales") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TotalesA();
         }

         if (retVal == null && elementName.equals("Totales") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TotalesB();
         }

         if (retVal == null && elementName.equals("Transform") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new Transform();
         }

         if (retVal == null && elementName.equals("Transforms") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new Transforms();
         }

         if (retVal == null && elementName.equals("Transporte") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new Transporte();
         }

         if (retVal == null && elementName.equals("Transporte") && elementNamespaceUri.equals("http://www.sii.cl/SiiDte")) {
            retVal = new TransporteA();
         }

         // This is the last mapping. Anything still unmatched after it leaves retVal null.
         if (retVal == null && elementName.equals("X509Data") && elementNamespaceUri.equals("http://www.w3.org/2000/09/xmldsig#")) {
            retVal = new X509Data();
         }

         // A null retVal means no branch matched the name and namespace pair. Example: an element
         // named Factura in the SiiDte namespace gives the message "Failed load the element
         // Factura:" followed by the namespace and the schema hint.
         if (retVal == null) {
            // The message names the exact pair that was tried, which may be the type reported by
            // getElementType rather than the element's own tag name.
            throw new LtException((new StringBuffer("Failed load the element ")).append(elementName).append(":").append(elementNamespaceUri).append(". No appropriate class exists to load the data into. Ensure that the XML document complies with the schema.").toString());
         } else {
            // The factory only picks the class; the new object reads its attributes and children
            // from the same element with the same context. The result is typed as XmlObjectBase,
            // so callers cast it to the class they expect.
            retVal.fromXmlElement(xmlParent, context);
            return retVal;
         }
      } else {
         // Raised when the chosen name is null, so nothing can be matched.
         throw new LtException("The element to load has no name");
      }
   }
}
