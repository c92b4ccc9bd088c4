/*
 * Builds a TED XML string from document data and a CAF XML, signs its DD part and attaches a
 * PDF417 encoding. GenerarTimbre parses the CAF and checks both Rut values and the CAF's issuer,
 * folio range and type. It then assembles DD as text around the CAF's inner XML and a timestamp.
 * DD is signed with SHA1withRSA using the PEM key in RSASK, loaded through KeyHandler. The
 * finished XML becomes PDF417 font text or a Base64 image read back from a temporary file.
 */
package lanrenix.timbre;

import IDautomationPDFE.PDF417Encoder;

import com.idautomation.pdf417.PDF417;
import com.idautomation.pdf417.encoder.barCodeEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Generador {

	/**
	 * Reads the whole file into an array sized by File.length(). Because read may return fewer
	 * bytes than asked, the loop resumes at the new offset until the array is full or read returns
	 * -1. An empty file gives a zero-length array.
	 */
	public static byte[] leerBytes(String filename) throws IOException {
		File file = new File(filename);
		InputStream is = new FileInputStream(file);
		try {
		long length = file.length();
		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}
		return bytes;
		} finally {
			is.close();
		}
	}

	/**
	 * Returns the data of the first child when it is a text or CDATA node, otherwise "?". Only
	 * that first child is read.
	 */
	private static String getStringDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}

	/**
	 * Mode 0 and truncation are fixed here; only the column count and error-correction level come
	 * from the caller.
	 */
	private static String getPDF417FontCode(String dataToEncode,
			int pdfColumnas, int pdfECLevels) {
		PDF417Encoder pdfe = new PDF417Encoder();
		pdfe.PDFColumns = pdfColumnas;
		pdfe.PDFECLevel = pdfECLevels;
		pdfe.PDFMode = 0;
		pdfe.truncated = true;
		return pdfe.fontEncode(dataToEncode);
	}

	/**
	 * pdf417Params holds, in order, columns, error-correction level, truncation ("true" in any
	 * case), image format and a directory prefix. The prefix is joined to "imagen.jpg" with no
	 * separator, so a directory must end in one. Right after barCodeEncoder is constructed, the
	 * image is read back from that file, Base64-encoded and deleted.
	 */
	private static String getPDF417GraphicCode(String dataToEncode,
			String[] pdf417Params) throws MalformedURLException,
			URISyntaxException, ClassNotFoundException, IOException {
		PDF417 pdfe;

		pdfe = new PDF417();
		pdfe.code = dataToEncode;
		pdfe.PDFColumns = Integer.parseInt(pdf417Params[0]);
		pdfe.PDFECLevel = Integer.parseInt(pdf417Params[1]);
		pdfe.PDFMode = 0;
		pdfe.truncated = pdf417Params[2].equalsIgnoreCase("true");
		String format = pdf417Params[3];
		String file = pdf417Params[4] + "imagen.jpg";
		new barCodeEncoder(pdfe, format, file);
		String result = "";
		result = Base64.encode(leerBytes(file));

		File f = new File(file);
		f.delete();

		pdfe.setEnabled(false);
		return result;
	}

	/**
	 * Serializes only the children, so the node's own tag is dropped and GenerarTimbre can rebuild
	 * it.
	 */
	private static String getInnerXml(Node node) {
		String s = "";
		NodeList childs = node.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			s += serializeNode(childs.item(i));
		}
		return s;

	}

	/**
	 * Text nodes return their value as is. Other nodes become a tag with each attribute as
	 * name="value", self-closed when they have no children, so <E></E> comes back as <E/>.
	 */
	private static String serializeNode(Node node) {
		String s = "";
		if (node.getNodeName().equals("#text")) {
			s = node.getNodeValue();
			return s;
		}
		s += "<" + node.getNodeName() + "";
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				s += " " + attributes.item(i).getNodeName() + "=\""
						+ attributes.item(i).getNodeValue() + "\"";
			}
		}
		NodeList childs = node.getChildNodes();
		if (childs == null || childs.getLength() == 0) {
			s += "/>";
			return s;
		}
		s += ">";
		for (int i = 0; i < childs.getLength(); i++) {
			s += serializeNode(childs.item(i));
		}
		s += "</" + node.getNodeName() + ">";
		return s;
	}

	/** Text as an XML text node holds it: &, < and > as entities. */
	private static String escapeXml(String text) {
		// & goes first so that the & inside the &lt; and &gt; added afterwards is not escaped
		// again: "A&B<C" becomes "A&amp;B&lt;C".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The "BC" provider must already be registered, or getInstance throws NoSuchProviderException.
	 * KeyHandler.getPrivateKeyPEM registers it, and GenerarTimbre evaluates that call as an
	 * argument before this method runs.
	 */
	private static byte[] signSHA1withRSA(byte[] data, PrivateKey privKey)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException {
		Signature sharsa = Signature.getInstance("SHA1withRSA", "BC");
		sharsa.initSign(privKey);
		sharsa.update(data);
		return sharsa.sign();
	}

	/**
	 * Defaults to the graphic barcode with 18 columns, error-correction level 5, truncation on, an
	 * empty format and an empty directory, so the temporary image path is relative to the working
	 * directory.
	 */
	public static TED GenerarTimbre(String rutEmisor, TipoDocumento tipoDTE,
			Date fechaEmision, int folio, String rutReceptor,
			String nombreReceptor, long montoTotal,
			String descripcionPrimeraLinea, byte[] caf)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException,
			UnsupportedEncodingException, ParserConfigurationException,
			SAXException, IOException, InvalidKeySpecException,
			MalformedURLException, URISyntaxException, ClassNotFoundException,
			Exception {
		return Generador.GenerarTimbre(rutEmisor, tipoDTE, fechaEmision, folio,
				rutReceptor, nombreReceptor, montoTotal,
				descripcionPrimeraLinea, caf, Enums.TipoPdf417.GRAFICO, 18, 5, true, "", "");
	}

	/**
	 * Throws a plain Exception when either Rut fails validateRut or the CAF disagrees on issuer,
	 * folio or type. The Rut strings go into the XML exactly as passed, not in validateRut's
	 * stripped form.
	 */
	public static TED GenerarTimbre(String rutEmisor, TipoDocumento tipoDTE,
			Date fechaEmision, int folio, String rutReceptor,
			String nombreReceptor, long montoTotal,
			String descripcionPrimeraLinea, byte[] caf, int tipoPdf417,
			int pdfColumas, int pdfNivelCorreccion, boolean pdfTruncar,
			String pdfFormato, String directorioTemporal)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException,
			UnsupportedEncodingException, ParserConfigurationException,
			SAXException, IOException, InvalidKeySpecException,
			MalformedURLException, URISyntaxException, ClassNotFoundException,
			Exception {
		String xmlDoc = "", ddElement = "";
		Node cafTag;
		SimpleDateFormat frmt;

		// Cargar el documento
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Sin entidades externas al leer el CAF
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource sis = new InputSource();
		sis.setByteStream(new ByteArrayInputStream(caf));
		Document doc = db.parse(sis);

		// Validaciones
		if (!validateRut(rutEmisor))
			throw new Exception(
					"El formato del par\ufffdmetro Rut Emisor no es v\ufffdlido. Ejem (12345678-5)");
		if (!validateRut(rutReceptor))
			throw new Exception(
					"El formato del par\ufffdmetro Rut Receptor no es v\ufffdlido. Ejem (12345678-5)");
		validateCaf(rutEmisor, tipoDTE, folio, doc);

		// Empezar a construir el TED
		xmlDoc = "";
		xmlDoc = "<TED version=\"1.0\">";
		ddElement = "<DD>";
		ddElement += "<RE>" + rutEmisor + "</RE>";
		ddElement += "<TD>" + tipoDTE.toString() + "</TD>";
		ddElement += "<F>" + folio + "</F>";
		frmt = new SimpleDateFormat("yyyy-MM-dd");
		ddElement += "<FE>" + frmt.format(fechaEmision) + "</FE>";
		ddElement += "<RR>" + rutReceptor + "</RR>";
		// The receiver name and first item description are cut to 40 characters, then XML
		// escaped.
		ddElement += "<RSR>"
				+ escapeXml(nombreReceptor.length() > 40 ? nombreReceptor.substring(0,
						40) : nombreReceptor) + "</RSR>";
		ddElement += "<MNT>" + montoTotal + "</MNT>";
		// Cutting happens before escaping, so the stored text can exceed 40 characters: 40
		// characters holding one & become 44.
		ddElement += "<IT1>"
				+ escapeXml(descripcionPrimeraLinea.length() > 40 ? descripcionPrimeraLinea
						.substring(0, 40) : descripcionPrimeraLinea) + "</IT1>";

		// Only the first CAF element's children are copied; the tag itself is rebuilt with a fixed
		// version attribute.
		cafTag = doc.getElementsByTagName("CAF").item(0);
		// OJO, PEDIR LA VERSIÓN REAL DEL CAF
		ddElement += "<CAF version=\"1.0\">" + getInnerXml(cafTag) + "</CAF>";
		// Timestamp: the last element of DD, so the FRMT signature covers it
		frmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The pattern's space becomes T, joining date and time, both in the JVM's default time
		// zone.
		ddElement += "<TSTED>" + frmt.format(new Date()).replaceAll(" ", "T")
				+ "</TSTED>";
		ddElement += "</DD>";

		xmlDoc += ddElement;
		// La firma FRMT

		String ddContent = ddElement.replace("\n", "");
		// The signed bytes come from a copy of DD with every LF and CR removed. That exact
		// default-namespace declaration is also deleted wherever serializeNode copied it from the
		// CAF.
		ddContent = ddContent.replace("\r", "");
		ddContent = ddContent.replace(" xmlns=\"http://www.sii.cl/SiiDte\"", "");
		// ISO-8859-1 encoding turns any character outside Latin-1 into '?' before signing.
		byte[] ddXmlNode = ddContent.getBytes("ISO-8859-1");

		// Without an RSASK element no FRMT is added and the TED stays unsigned.
		if (doc.getElementsByTagName("RSASK").item(0) != null) {
			String strRSASK = getStringDataFromElement((Element) doc
					.getElementsByTagName("RSASK").item(0));

			// Firmar ddXmlNode con la clave privada RSA
			byte[] signature = signSHA1withRSA(ddXmlNode,
					KeyHandler.getPrivateKeyPEM(strRSASK));

			// Agregarla al TED
			xmlDoc += "<FRMT algoritmo=\"SHA1withRSA\">";
			xmlDoc += Base64.encode(signature);
			xmlDoc += "</FRMT>";

		}
		xmlDoc += "</TED>";

		// Retornar el resultado
		TED ted = new TED();
		ted.setValor(xmlDoc);
		// Any tipoPdf417 other than FUENTE takes the image path, and only that path uses
		// pdfTruncar, pdfFormato and the directory.
		if (tipoPdf417 == Enums.TipoPdf417.FUENTE) {
			ted.setCodigo(getPDF417FontCode(ted.getValor(), pdfColumas,
					pdfNivelCorreccion));
		} else {
			File f = new File(directorioTemporal);
			if (!f.exists()) {
				directorioTemporal = "";
			}
			String[] params = { String.valueOf(pdfColumas),
					String.valueOf(pdfNivelCorreccion),
					String.valueOf(pdfTruncar), pdfFormato,
					directorioTemporal };
			ted.setCodigo(getPDF417GraphicCode(ted.getValor(), params));
		}

		return ted;
	}

	/**
	 * Writes 26 pairs of TED XML and barcode files (i from 0 to 25) from one CAF and fixed inputs.
	 * The first exception ends the loop and is printed.
	 */
	public static void main(String[] args) {
		try {
			String rutEmisor = "76123456-0";
			TipoDocumento tipoDTE = TipoDocumento.FacturaElectronica;
			Date fechaEmision = new Date();
			int folio = 2150;
			String rutReceptor = "11111111-1";
			String nombreReceptor = "PEDRO SOTO MUNOZ";
			int montoTotal = 219557;
			String descripcionPrimeraLinea = "Pisco papel 350";
			byte[] caf = Generador.leerBytes("C:\\Temp\\test\\test_ted.xml");
			int tipoPdf417 = Enums.TipoPdf417.GRAFICO;
			int pdfColumas = 18;
			int pdfNivelCorreccion = 5;
			boolean pdfTruncado = true;
			String pdfFormato = Enums.FormatoPdf417.JPEG;
			String directorioTemporal = "C:\\Temp\\test_ted\\Timbre_Java\\";
			File f = new File(directorioTemporal);
			if (!f.exists()) {
				directorioTemporal = "";
			}

			for (int i = 0; i <= 25; i++) {
				TED tedGenerado;

				tedGenerado = Generador.GenerarTimbre(rutEmisor, tipoDTE,
						fechaEmision, folio, rutReceptor, nombreReceptor,
						montoTotal, descripcionPrimeraLinea, caf, tipoPdf417,
						pdfColumas, pdfNivelCorreccion, pdfTruncado,
						pdfFormato, directorioTemporal);

				String extJpeg = "jpeg";
				String ext = "xml";

				String tedValor = tedGenerado.getValor();

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmssSSS");
				String strDate = dateFormat.format(new Date());
				// Gives names like T33_<rutEmisor>_2150_<millisecond timestamp>.xml; the String[]
				// serves as the varargs array, one element per %s.
				String pdf417CaminoFichero = String
						.format("T%s_%s_%s_%s.%s",
								new String[] {
										TipoDocumento.FacturaElectronica
												.toString(), rutEmisor,
										String.valueOf(folio), strDate,
										ext });
				
				String pdf417CaminoFicheroJpeg = String
						.format("T%s_%s_%s_%s.%s",
								new String[] {
										TipoDocumento.FacturaElectronica
												.toString(), rutEmisor,
										String.valueOf(folio), strDate,
										extJpeg });

				WriteAllTextToFile(directorioTemporal + pdf417CaminoFichero, tedValor);
				WriteAllBytesToFile(directorioTemporal + pdf417CaminoFicheroJpeg, tedGenerado.codigoComoBytes());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Errors are only printed; the stream is closed in any case.
	 */
	public static void WriteAllBytesToFile(String filePath, byte[] bytes) {
		File file = new File(filePath);
		FileOutputStream outStream = null;
		try {
			
			outStream = new FileOutputStream(file);
			outStream.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * PrintStream writes in the platform default charset and does not throw on write errors.
	 * Closing it also closes the FileOutputStream, so only a failure to open the file is thrown.
	 */
	private static void WriteAllTextToFile(String filePath, String msgStr) throws FileNotFoundException {
	    OutputStream os = new FileOutputStream(filePath);
	    PrintStream printStream = new PrintStream(os);
	    printStream.print(msgStr);
	    printStream.close();
	}
	
	/**
	 * Compares against the first RE, D, H and TD elements anywhere in the CAF. The issuer must
	 * equal rutEmisor exactly, and the folio must lie in the inclusive range D..H (D=1, H=100
	 * accepts 100 and rejects 101). TD must equal tipoDTE's numeric code.
	 */
	private static void validateCaf(String rutEmisor, TipoDocumento tipoDTE,
			int folio, Document docCaf) throws Exception {
		String cafRutEmi = docCaf.getElementsByTagName("RE").item(0)
				.getTextContent();
		int folioI = Integer.parseInt(docCaf.getElementsByTagName("D").item(0)
				.getTextContent());
		int folioF = Integer.parseInt(docCaf.getElementsByTagName("H").item(0)
				.getTextContent());
		String tipoDoc = docCaf.getElementsByTagName("TD").item(0)
				.getTextContent();

		if (!cafRutEmi.equals(rutEmisor))
			throw new Exception(
					"El Rut Emisor especificado no coincide con el campo Rut del Caf suministrado.");
		if (!(folio >= folioI && folio <= folioF))
			throw new Exception(
					"El folio especificado no se encuentra en el rango del Caf suministrado.");
		if (tipoDTE.getValue() != Integer.parseInt(tipoDoc))
			throw new Exception(
					"El tipo de documento especificado no coincide con el campo tipo de "
							+ "documento del Caf suministrador.");
	}

	/**
	 * Strips dots and hyphens, takes the last character as the check digit and the rest as an int,
	 * then computes a modulo-11 digit. Weights 9 down to 4 repeat from the rightmost digit on a
	 * sum seeded with 1. s maps to '0'..'9' as s+47, or to 'K' when 0. Null, short, non-numeric or
	 * over-int input returns false through the catches.
	 */
	private static boolean validateRut(String rut) {
		boolean validacion = false;
		try {
			rut = rut.toUpperCase();
			rut = rut.replace(".", "");
			rut = rut.replace("-", "");
			int rutAux = Integer.parseInt(rut.substring(0, rut.length() - 1));

			char dv = rut.charAt(rut.length() - 1);

			int m = 0, s = 1;
			for (; rutAux != 0; rutAux /= 10) {
				// For 12345678-5, digits 8,7,6,5,4,3,2,1 with weights 9,8,7,6,5,4,9,8 move s
				// through 7,8,6,3,1,2,9,6. 6+47 is '5', so the check passes.
				s = (s + rutAux % 10 * (9 - m++ % 6)) % 11;
			}
			if (dv == (char) (s != 0 ? s + 47 : 75)) {
				validacion = true;
			}
		} catch (java.lang.NumberFormatException e) {
		} catch (Exception e) {
		}
		return validacion;
	}
}
