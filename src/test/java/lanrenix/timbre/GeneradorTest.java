/*
 * Builds one CAF in memory with a fresh RSA key before any test, then checks stamps from Generador
 * two ways: by running its main method in a child JVM and by calling GenerarTimbre directly. Every
 * stamp passes through assertSigned, which verifies the FRMT signature over DD with the public
 * half of that key, tying each result to the key pair made in caf(). The key and the CAF bytes are
 * static and shared by all tests.
 */
package lanrenix.timbre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.openssl.PEMWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Offline TED stamps with a CAF made for the run (RUT 76123456-0, invoices 33, folios 2001-3000). */
class GeneradorTest {

	/**
	 * Its public half goes into RSAPK and verifies stamps; the whole pair is written as PEM into
	 * RSASK.
	 */
	private static KeyPair cafKey;
	private static byte[] caf;

	@BeforeAll
	static void caf() throws Exception {
		// A new 1024-bit pair each run, so no stamp from an earlier run can pass verification.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		cafKey = generator.generateKeyPair();
		StringWriter pem = new StringWriter();
		try (PEMWriter writer = new PEMWriter(pem)) {
			writer.writeObject(cafKey);
		}
		RSAPublicKey pub = (RSAPublicKey) cafKey.getPublic();
		// The modulus and exponent are Base64 of BigInteger.toByteArray, which may carry a leading
		// zero byte. The bytes use ISO-8859-1, the charset the tests also use to read and verify
		// stamps. The range 2001 to 3000 is what the folio checks below rely on.
		caf = ("<?xml version=\"1.0\"?><AUTORIZACION><CAF version=\"1.0\"><DA><RE>76123456-0</RE><RS>EMPRESA DE PRUEBA</RS>"
				+ "<TD>33</TD><RNG><D>2001</D><H>3000</H></RNG><FA>2026-01-02</FA><RSAPK><M>"
				+ Base64.getEncoder().encodeToString(pub.getModulus().toByteArray()) + "</M><E>"
				+ Base64.getEncoder().encodeToString(pub.getPublicExponent().toByteArray())
				+ "</E></RSAPK><IDK>100</IDK></DA><FRMA algoritmo=\"SHA1withRSA\">AAAA</FRMA></CAF><RSASK>" + pem
				+ "</RSASK></AUTORIZACION>").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The job: Generador.main reads its CAF from C:\Temp\test\test_ted.xml and writes 26 stamps with their PDF417 images. */
	@Test
	void mainStampsAndWritesPdf417Images(@TempDir Path dir) throws Exception {
		// main's Windows paths are plain file names here, resolved in the working directory of its run
		Files.write(dir.resolve("C:\\Temp\\test\\test_ted.xml"), caf);
		// The child uses the same java.home and class path, with dir as its working directory, so
		// main's plain file names resolve inside dir.
		Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Generador.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).start();
		// Output is read to the end before waitFor so the child cannot block on a full pipe;
		// stderr is merged into it so a failure shows both streams.
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(0, run.waitFor(), output);

		File[] stamps = dir.toFile().listFiles((d, name) -> name.startsWith("T33_76123456-0_2150_") && name.endsWith(".xml"));
		File[] images = dir.toFile().listFiles((d, name) -> name.startsWith("T33_76123456-0_2150_") && name.endsWith(".jpeg"));
		// Each stamp file must have a matching image, and at least one of each must exist.
		assertTrue(stamps.length > 0 && stamps.length == images.length, output);
		assertSigned(Files.readString(stamps[0].toPath(), StandardCharsets.ISO_8859_1), "<F>2150</F>");
		assertTrue(ImageIO.read(images[0]).getWidth() > 100, images[0].getName());
		// main must leave no imagen.jpg behind in its working directory.
		assertFalse(new File(dir.toFile(), "imagen.jpg").exists());
	}

	/** As EKProcessGenerateOfflineDTEInvoice calls it: font-encoded PDF417, TED kept on the invoice. */
	@Test
	void stampAsTheOfflineInvoiceProcessCallsIt(@TempDir Path dir) throws Exception {
		// Folio 2001 is the first in the CAF's range.
		TED ted = Generador.GenerarTimbre("76123456-0", TipoDocumento.FacturaElectronica, new Date(), 2001, "11111111-1",
				"CLIENTE LTDA", 119000L, "Servicio", caf, 1, 18, 2, false, "JPEG", dir.toString() + File.separator);
		assertSigned(ted.getValor(), "<MNT>119000</MNT>");
		assertTrue(ted.getValor().matches("(?s)<TED version=\"1.0\"><DD>.*<TSTED>[^<]+</TSTED></DD><FRMT.*"), ted.getValor());

		// Folio 3001 is one past the upper bound 3000, and the message names the range.
		Exception outOfRange = assertThrows(Exception.class, () -> Generador.GenerarTimbre("76123456-0", TipoDocumento.FacturaElectronica,
				new Date(), 3001, "11111111-1", "X", 1L, "X", caf, 1, 18, 2, false, "JPEG", ""));
		assertTrue(outOfRange.getMessage().contains("rango"), outOfRange.getMessage());
		// This receiver RUT differs from the accepted one only in its final character, and the
		// refusal names the receiver.
		Exception badRut = assertThrows(Exception.class, () -> Generador.GenerarTimbre("76123456-0", TipoDocumento.FacturaElectronica,
				new Date(), 2001, "11111111-2", "X", 1L, "X", caf, 1, 18, 2, false, "JPEG", ""));
		assertTrue(badRut.getMessage().contains("Rut Receptor"), badRut.getMessage());
	}

	/** A receiver name and item with XML's special characters stay text of a well-formed, signed stamp. */
	@Test
	void receiverNameAndItemAreEscaped(@TempDir Path dir) throws Exception {
		TED ted = Generador.GenerarTimbre("76123456-0", TipoDocumento.FacturaElectronica, new Date(), 2002, "11111111-1",
				"PEREZ & HIJOS", 1190L, "Tuerca <M8>", caf, 1, 18, 2, false, "JPEG", dir.toString() + File.separator);
		assertSigned(ted.getValor(), "<RSR>PEREZ &amp; HIJOS</RSR>");
		// Parsing proves the stamp is well-formed; getTextContent returns the characters
		// unescaped.
		Document stamp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(ted.getValor().getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("PEREZ & HIJOS", stamp.getElementsByTagName("RSR").item(0).getTextContent());
		assertEquals("Tuerca <M8>", stamp.getElementsByTagName("IT1").item(0).getTextContent());
	}

	/** FRMT is the CAF key's SHA1withRSA signature of DD, TSTED included. */
	private static void assertSigned(String ted, String expectedInDd) throws Exception {
		// Group 1 is DD exactly as signed and group 2 the Base64 signature; (?s) lets the dot span
		// newlines.
		Matcher m = Pattern.compile("(?s)<TED version=\"1.0\">(<DD>.*</DD>)<FRMT algoritmo=\"SHA1withRSA\">([^<]+)</FRMT></TED>").matcher(ted);
		assertTrue(m.matches(), ted);
		assertTrue(m.group(1).contains(expectedInDd) && m.group(1).contains("<TSTED>"), ted);
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify((PublicKey) cafKey.getPublic());
		// DD is encoded as ISO-8859-1 before verifying, so a stamp signed over different bytes
		// fails.
		check.update(m.group(1).getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(check.verify(Base64.getDecoder().decode(m.group(2))), ted);
	}
}
