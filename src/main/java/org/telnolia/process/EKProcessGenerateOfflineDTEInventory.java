/*
 * Builds, signs and stores the electronic delivery guide stamp (TED) for a completed inventory, or
 * keeps an existing one when its inputs are unchanged. doIt locks the inventory row, validates
 * status, document type and folio, builds the DTE through EKProcessSendOfflineDTEInventory, and
 * picks a CAF record. createTed then signs the DD block with the CAF's RSA key and checks the
 * result against the CAF's public key. The TED, CAF id, an input hash and status P are saved
 * together in one transaction. State is shared through inventoryId and the optional caller context
 * and transaction, which ctx() and trx() resolve.
 */
package org.telnolia.process;

import TelraNia.SiiDte.DTE;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.Receptor;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.compiere.model.MDocType;
import org.compiere.model.MInventory;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Generates and stores the Guía de Despacho Electrónica TED for an
 * inventory. It never submits the document to SII.
 */
public class EKProcessGenerateOfflineDTEInventory extends SvrProcess {

	/**
	 * Set by prepare when run as a process, or by ensureTed when called from other code; doIt
	 * rejects zero or negative values.
	 */
	private int inventoryId;
	private Properties callerContext;
	private String callerTrxName;

	/**
	 * Lets other code run the stamping inside its own transaction, so the TED is saved or rolled
	 * back with the caller's work; every argument must be present before doIt runs.
	 */
	public String ensureTed(int currentInventoryId, Properties ctx, String trxName) throws Exception {
		if (currentInventoryId <= 0 || ctx == null || trxName == null || trxName.isEmpty())
			throw new AdempiereException("Falta el contexto de transacción para generar el TED.");
		inventoryId = currentInventoryId;
		callerContext = ctx;
		callerTrxName = trxName;
		return doIt();
	}

	/**
	 * Falls back to the process context when ensureTed was not used; trx() does the same for the
	 * transaction name.
	 */
	private Properties ctx() { return callerContext == null ? getCtx() : callerContext; }

	private String trx() { return callerTrxName == null ? get_TrxName() : callerTrxName; }

	@Override
	protected void prepare() {
		inventoryId = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		if (inventoryId <= 0)
			throw new AdempiereException("Ejecute el proceso desde un inventario guardado.");
		// The row lock is taken before the TED and status are read, so two concurrent runs cannot
		// both see an empty TED and each store a different one; the lock lasts until trx() ends.
		lockInventory();
		MInventory inv = new MInventory(ctx(), inventoryId, trx());
		if (inv.get_ID() <= 0 || inv.getAD_Client_ID() != Env.getAD_Client_ID(ctx()))
			throw new AdempiereException("Inventario inexistente o de otro cliente.");
		if (inv.getAD_Org_ID() <= 0 || inv.getMovementDate() == null)
			throw new AdempiereException("El inventario requiere organización y fecha de movimiento.");
		if (!"CO".equals(inv.getDocStatus()))
			throw new AdempiereException("Complete el inventario antes de emitir el DTE.");
		String status = inv.get_ValueAsString("AJ_OfflineStatus");
		// S and E block any new stamp, since the folio is already sent or awaits reconciliation.
		if ("S".equals(status) || "E".equals(status))
			throw new AdempiereException("Este folio ya fue enviado o requiere conciliación; no se generó otro TED.");
		MDocType dt = new MDocType(ctx(), inv.getC_DocType_ID(), trx());
		String dte = dt.get_ValueAsString("EK_SIICode");
		if (!"52".equals(dte))
			throw new AdempiereException("La emisión offline de inventarios admite solo guía de despacho electrónica (52).");
		final int folio;
		// The DocumentNo is the folio; text such as "A12", or a value of 0, fails here.
		try { folio = Integer.parseInt(inv.getDocumentNo()); if (folio <= 0) throw new NumberFormatException(); }
		catch (NumberFormatException ex) { throw new AdempiereException("DocumentNo debe ser un folio numérico positivo.", ex); }
		DTE deliveryGuide = new EKProcessSendOfflineDTEInventory().buildDte(inv);
		Documento document = deliveryGuide.getDTE_Choice().getDocumento();
		if (document.getDetalle().count() == 0) throw new AdempiereException("La guía de inventario no tiene líneas DTE para timbrar.");
		Detalle firstDetail = (Detalle)document.getDetalle().get(0);
		String firstItem = required(firstDetail.getNmbItem(), "primer ítem DTE");
		BigInteger total = document.getEncabezado().getTotales().getMntTotal();
		if (total == null || total.signum() < 0) throw new AdempiereException("Monto total de la guía de inventario inválido.");
		String issuer = required(document.getEncabezado().getEmisor().getRUTEmisor(), "RUT emisor DTE");
		Receptor buyer = document.getEncabezado().getReceptor();
		String buyerDocument = required(buyer.getRUTRecep(), "RUT receptor DTE");
		String buyerName = required(buyer.getRznSocRecep(), "razón social receptor DTE");
		String date = DateTimeFormatter.ISO_LOCAL_DATE.format(inv.getMovementDate().toLocalDateTime());
		String existing = inv.get_ValueAsString("AJ_OfflineTED");
		// An empty TED with status P, or a TED with any other status, is inconsistent, and the run
		// stops rather than overwrite it.
		if ((existing == null || existing.trim().isEmpty()) && "P".equals(status))
			throw new AdempiereException("El inventario está pendiente pero no tiene TED.");
		if (existing != null && !existing.trim().isEmpty() && !"P".equals(status))
			throw new AdempiereException("Existe un TED sin estado pendiente; revise el inventario.");
		int cafId;
		PO caf;
		// A stored TED must be checked against the CAF that signed it, not one found again by
		// folio range, and that CAF must still belong to this client and organization.
		if (existing != null && !existing.trim().isEmpty()) {
			cafId = inv.get_ValueAsInt("AJ_OfflineCAF_ID");
			caf = MTable.get(ctx(), "AJ_DTECAF").getPO(cafId, trx());
			if (caf == null || caf.get_ID() <= 0 || caf.getAD_Client_ID() != inv.getAD_Client_ID() || caf.get_ValueAsInt("AD_Org_ID") != inv.getAD_Org_ID())
				throw new AdempiereException("El TED existente no tiene un CAF asociado a esta organización.");
		} else {
			caf = findCaf(inv, folio);
		}
		String cafXml = required((String)caf.get_Value("CAF_XML"), "CAF_XML");
		if (!normalizeRut(issuer).equals(normalizeRut(caf.get_ValueAsString("RUTEmisor"))))
			throw new AdempiereException("El RUT del CAF no coincide con el RUT de la organización.");
		// Fingerprints every value the TED carries plus the CAF content, joined with newlines; the
		// TSTED timestamp is left out, so a later run with the same data yields the same hash and
		// keeps the stored TED.
		String inputHash = sha256(inv.getAD_Client_ID() + "\n" + inv.getAD_Org_ID() + "\n" + dte + "\n" + folio + "\n" + date + "\n" + issuer + "\n" + buyerDocument + "\n" + buyerName + "\n" + total + "\n" + firstItem + "\n" + sha256(cafXml));
		if (existing != null && !existing.trim().isEmpty()) {
			if (!inputHash.equals(inv.get_ValueAsString("AJ_OfflineHash")))
				throw new AdempiereException("Ya existe un TED y cambiaron los datos de la guía de inventario; no se regeneró.");
			// The stored TED is returned unchanged only after its hash matches and its TSTED sits
			// inside DD.
			validateTstedPosition(existing);
			return "TED existente conservado. Folio " + folio;
		}
		String ted = createTed(cafXml, issuer, dte, folio, date, buyerDocument, buyerName, total, firstItem);
		validateTstedPosition(ted);
		// TED, CAF id, hash and status P are written in one save, so a failure in saveEx leaves
		// none of them stored.
		inv.set_CustomColumn("AJ_OfflineTED", ted);
		inv.set_CustomColumn("AJ_OfflineCAF_ID", caf.get_ID());
		inv.set_CustomColumn("AJ_OfflineHash", inputHash);
		inv.set_CustomColumn("AJ_OfflineStatus", "P");
		inv.saveEx(trx());
		return "TED de guía de inventario generado y guardado; envío pendiente. Folio " + folio;
	}

	private String createTed(String cafXml, String expectedIssuer, String expectedDte, int folio, String date,
			String customerRut, String customerName, BigInteger total, String firstItem) throws Exception {
		// The CAF element is taken whole, because it is embedded verbatim in DD and also supplies
		// the public key for verification.
		String caf = capture(cafXml, "(?s)<CAF\\b[^>]*>.*?</CAF>", "CAF");
		String authorization = capture(caf, "(?s)<DA>.*?</DA>", "datos del CAF");
		if (!normalizeRut(expectedIssuer).equals(normalizeRut(capture(authorization, "<RE>(.*?)</RE>", "emisor CAF", 1))) ||
				!expectedDte.equals(capture(authorization, "<TD>(.*?)</TD>", "tipo CAF", 1).trim()))
			throw new AdempiereException("Emisor o tipo DTE no coincide con el contenido del CAF.");
		// For example, D=1 and H=100 accept folios 1 through 100 inclusive; folio 101 is rejected.
		int from = Integer.parseInt(capture(authorization, "<D>([0-9]+)</D>", "folio inicial CAF", 1));
		int to = Integer.parseInt(capture(authorization, "<H>([0-9]+)</H>", "folio final CAF", 1));
		if (folio < from || folio > to)
			throw new AdempiereException("El folio no está dentro del rango firmado en el CAF.");
		// Whitespace between tags is removed so that the signed bytes and the embedded CAF are the
		// same compact text.
		caf = caf.replaceAll(">\\s+<", "><");
		String privatePem = capture(cafXml, "(?s)<RSASK\\b[^>]*>(.*?)</RSASK>", "llave privada del CAF", 1).trim();
		// A PEM key wrapped in CDATA is unwrapped: 9 characters for the opening marker and 3 for
		// the closing one.
		if (privatePem.startsWith("<![CDATA[") && privatePem.endsWith("]]>"))
			privatePem = privatePem.substring(9, privatePem.length() - 3).trim();
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		Object parsed;
		try (PEMReader reader = new PEMReader(new StringReader(privatePem))) { parsed = reader.readObject(); }
		// PEMReader may return a key pair or a bare private key; anything else, or a non-RSA key,
		// ends with the error below.
		PrivateKey privateKey = parsed instanceof KeyPair ? ((KeyPair)parsed).getPrivate() : parsed instanceof PrivateKey ? (PrivateKey)parsed : null;
		if (!(privateKey instanceof RSAPrivateKey))
			throw new AdempiereException("La llave privada RSA del CAF no es legible.");
		String signedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
		// Element order and spelling are fixed here, and exactly these ISO-8859-1 bytes are
		// signed, so any change to this string changes the signature.
		String dd = "<DD><RE>" + escape(expectedIssuer) + "</RE><TD>" + escape(expectedDte) + "</TD><F>" + folio + "</F><FE>" + date + "</FE><RR>" + escape(customerRut) + "</RR><RSR>" + escape(customerName) + "</RSR><MNT>" + total + "</MNT><IT1>" + escape(firstItem) + "</IT1>" + caf + "<TSTED>" + signedAt + "</TSTED></DD>";
		Signature tedSignature = Signature.getInstance("SHA1withRSA");
		tedSignature.initSign(privateKey);
		tedSignature.update(dd.getBytes(StandardCharsets.ISO_8859_1));
		byte[] signature = tedSignature.sign();
		// Signing and then verifying with the CAF's public modulus and exponent catches a private
		// key that does not match the CAF before anything is saved.
		verifyTedSignature(dd, signature, caf);
		return "<TED version=\"1.0\">" + dd + "<FRMT algoritmo=\"SHA1withRSA\">" + Base64.getEncoder().encodeToString(signature) + "</FRMT></TED>";
	}

	/**
	 * Checks only string positions: both DD tags must exist, TSTED must open after DD, close after
	 * its own opening tag, and end no later than the start of the DD closing tag.
	 */
	private void validateTstedPosition(String ted) {
		int ddStart = ted.indexOf("<DD>"), ddEnd = ted.indexOf("</DD>");
		int tstedStart = ted.indexOf("<TSTED>"), tstedEnd = ted.indexOf("</TSTED>");
		if (ddStart < 0 || ddEnd < 0 || tstedStart <= ddStart || tstedEnd < tstedStart + "<TSTED>".length() || tstedEnd + "</TSTED>".length() > ddEnd)
			throw new AdempiereException("TED offline inválido: TSTED debe estar dentro de DD.");
	}

	private void verifyTedSignature(String dd, byte[] signature, String caf) throws Exception {
		// The modulus and exponent are Base64 and may contain line breaks, which is why the MIME
		// decoder is used; signum 1 keeps the values positive.
		String modulus = capture(caf, "(?s)<M>(.*?)</M>", "módulo público del CAF", 1).trim();
		String exponent = capture(caf, "(?s)<E>(.*?)</E>", "exponente público del CAF", 1).trim();
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
			new BigInteger(1, Base64.getMimeDecoder().decode(modulus)),
			new BigInteger(1, Base64.getMimeDecoder().decode(exponent))));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(publicKey);
		verifier.update(dd.getBytes(StandardCharsets.ISO_8859_1));
		if (!verifier.verify(signature))
			throw new AdempiereException("El TED generado no verifica con la llave pública del CAF.");
	}

	/**
	 * Counting first means no CAF and overlapping active CAFs give separate errors; only when
	 * exactly one row matches is its id read with the same filter.
	 */
	private PO findCaf(MInventory inv, int folio) {
		String from = " FROM AJ_DTECAF WHERE AD_Client_ID=? AND AD_Org_ID=? AND EK_SIICode='52' AND ? BETWEEN FolioDesde AND FolioHasta AND IsActive='Y'";
		int matches = DB.getSQLValue(trx(), "SELECT COUNT(*)" + from, inv.getAD_Client_ID(), inv.getAD_Org_ID(), folio);
		if (matches != 1) throw new AdempiereException(matches == 0 ? "No existe CAF activo para este folio 52." : "Hay CAF activos superpuestos para este folio.");
		int cafId = DB.getSQLValue(trx(), "SELECT AJ_DTECAF_ID" + from, inv.getAD_Client_ID(), inv.getAD_Org_ID(), folio);
		PO caf = MTable.get(ctx(), "AJ_DTECAF").getPO(cafId, trx());
		if (caf == null || caf.get_ID() <= 0) throw new AdempiereException("No se pudo cargar el CAF.");
		return caf;
	}

	private void lockInventory() throws Exception {
		PreparedStatement ps = null; ResultSet rs = null;
		try {
			ps = DB.prepareStatement("SELECT M_Inventory_ID FROM M_Inventory WHERE M_Inventory_ID=? AND AD_Client_ID=? FOR UPDATE", trx());
			ps.setInt(1, inventoryId); ps.setInt(2, Env.getAD_Client_ID(ctx())); rs = ps.executeQuery();
			if (!rs.next()) throw new AdempiereException("No se encontró el inventario.");
		} finally { DB.close(rs, ps); }
	}

	/**
	 * Group 0 returns the whole match, for example the full CAF element with its tags.
	 */
	private static String capture(String text, String pattern, String label) { return capture(text, pattern, label, 0); }
	private static String capture(String text, String pattern, String label, int group) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		// Any missing element raises an error naming the part of the CAF that was not found.
		if (!matcher.find()) throw new AdempiereException("Falta " + label + " en el CAF.");
		return matcher.group(group);
	}
	/**
	 * Text outside ISO-8859-1 is rejected, because getBytes would otherwise replace it silently
	 * and the signed text would differ from the stored one. The five XML special characters are
	 * then escaped, with ampersand first so later entities are not escaped twice.
	 */
	private static String escape(String text) {
		if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(text))
			throw new AdempiereException("El TED contiene caracteres fuera de ISO-8859-1.");
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	/**
	 * Returns the trimmed value, so the trimmed text is what gets hashed and signed.
	 */
	private static String required(String value, String label) {
		if (value == null || value.trim().isEmpty()) throw new AdempiereException("Falta " + label + ".");
		return value.trim();
	}
	/**
	 * Lets differently formatted RUTs compare equal, for example "76.123.456-k" becomes
	 * "76123456K"; null becomes an empty string.
	 */
	private static String normalizeRut(String value) { return value == null ? "" : value.replace(".", "").replace("-", "").trim().toUpperCase(Locale.ROOT); }
	/**
	 * Produces 64 lowercase hex characters from the UTF-8 bytes; masking with 0xff turns byte -1
	 * into "ff" instead of a negative value.
	 */
	private static String sha256(String value) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(64);
		for (byte current : digest) hex.append(String.format("%02x", current & 0xff));
		return hex.toString();
	}
}
