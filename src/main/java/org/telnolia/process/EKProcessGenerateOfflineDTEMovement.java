/*
 * Produces and stores a signed stamp block for a completed movement with SII code 52. It runs
 * either as a server process on the current record or through ensureTed with the caller's context
 * and transaction. doIt locks the movement row, checks client, organization, status and folio, and
 * builds the DTE through EKProcessSendOfflineDTEMovement. It then either keeps a stored TED whose
 * input hash still matches, or finds a single active CAF, signs a new TED with its RSA key and
 * saves it with status P.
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
import org.compiere.model.MMovement;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessGenerateOfflineDTEMovement extends SvrProcess {
	/**
	 * Set by prepare or by ensureTed; while callerContext and callerTrxName are null, ctx() and
	 * trx() fall back to the process's own context and transaction.
	 */
	private int movementId;
	private Properties callerContext;
	private String callerTrxName;

	/** Genera o conserva el TED usando el contexto y la transacción del llamador. */
	public String ensureTed(int id, Properties ctx, String trxName) throws Exception {
		// A transaction name is required so that the row lock and the final save both happen
		// inside the caller's transaction.
		if (id <= 0 || ctx == null || trxName == null || trxName.isEmpty()) throw new AdempiereException("Falta el contexto de transacción para generar el TED.");
		// The values stay on the instance afterwards, so reusing it for another movement
		// overwrites them.
		movementId = id; callerContext = ctx; callerTrxName = trxName; return doIt();
	}

	private Properties ctx() { return callerContext == null ? getCtx() : callerContext; }
	private String trx() { return callerTrxName == null ? get_TrxName() : callerTrxName; }

	@Override
	protected void prepare() { movementId = getRecord_ID(); }

	@Override
	protected String doIt() throws Exception {
		if (movementId <= 0) throw new AdempiereException("Ejecute el proceso desde un movimiento guardado.");
		// Locking before loading makes a concurrent run on the same movement wait, so the status
		// and stored-TED checks below see what a finished run saved.
		lockMovement();
		MMovement mov = new MMovement(ctx(), movementId, trx());
		if (mov.get_ID() <= 0 || mov.getAD_Client_ID() != Env.getAD_Client_ID(ctx())) throw new AdempiereException("Movimiento inexistente o de otro cliente.");
		if (mov.getAD_Org_ID() <= 0 || mov.getMovementDate() == null) throw new AdempiereException("El movimiento requiere organización y fecha de movimiento.");
		if (!"CO".equals(mov.getDocStatus())) throw new AdempiereException("Complete el movimiento antes de emitir el DTE.");
		String status = mov.get_ValueAsString("AJ_OfflineStatus");
		// Statuses S and E stop any further work; any other status, including the P written below,
		// may continue.
		if ("S".equals(status) || "E".equals(status)) throw new AdempiereException("Este folio ya fue enviado o requiere conciliación; no se generó otro TED.");
		MDocType type = new MDocType(ctx(), mov.getC_DocType_ID(), trx());
		String siiCode = type.get_ValueAsString("EK_SIICode");
		if (!"52".equals(siiCode)) throw new AdempiereException("La emisión offline de movimientos admite solo guía de despacho electrónica (52).");
		int folio;
		// The document number is the folio: for example "A-12" fails parseInt and "0" is rejected
		// by the thrown NumberFormatException, both ending in the same error.
		try { folio = Integer.parseInt(mov.getDocumentNo()); if (folio <= 0) throw new NumberFormatException(); }
		catch (NumberFormatException e) { throw new AdempiereException("DocumentNo debe ser un folio numérico positivo.", e); }

		DTE dte = new EKProcessSendOfflineDTEMovement().buildDte(mov);
		Documento doc = dte.getDTE_Choice().getDocumento();
		if (doc.getDetalle().count() == 0) throw new AdempiereException("La guía de movimiento no tiene líneas DTE para timbrar.");
		// Only the first detail line feeds the TED.
		Detalle firstDetail = (Detalle) doc.getDetalle().get(0);
		String firstItem = required(firstDetail.getNmbItem(), "primer ítem DTE");
		BigInteger total = doc.getEncabezado().getTotales().getMntTotal();
		// A zero total is accepted; only null or negative amounts are rejected.
		if (total == null || total.signum() < 0) throw new AdempiereException("Monto total de la guía de movimiento inválido.");
		String issuer = required(doc.getEncabezado().getEmisor().getRUTEmisor(), "RUT emisor DTE");
		Receptor receptor = doc.getEncabezado().getReceptor();
		String receiver = required(receptor.getRUTRecep(), "RUT receptor DTE");
		String receiverName = required(receptor.getRznSocRecep(), "razón social receptor DTE");
		String date = DateTimeFormatter.ISO_LOCAL_DATE.format(mov.getMovementDate().toLocalDateTime());

		String stored = mov.get_ValueAsString("AJ_OfflineTED");
		// A stored TED and status P must agree: P without a TED, or a TED with any other status,
		// stops the run as inconsistent.
		if ((stored == null || stored.trim().isEmpty()) && "P".equals(status)) throw new AdempiereException("El movimiento está pendiente pero no tiene TED.");
		if (stored != null && !stored.trim().isEmpty() && !"P".equals(status)) throw new AdempiereException("Existe un TED sin estado pendiente; revise el movimiento.");

		PO caf;
		// An existing TED is checked against the CAF recorded with it, not a fresh lookup, and
		// that CAF must share the movement's client and organization.
		if (stored != null && !stored.trim().isEmpty()) {
			caf = MTable.get(ctx(), "AJ_DTECAF").getPO(mov.get_ValueAsInt("AJ_OfflineCAF_ID"), trx());
			if (caf == null || caf.get_ID() <= 0 || caf.getAD_Client_ID() != mov.getAD_Client_ID() || caf.get_ValueAsInt("AD_Org_ID") != mov.getAD_Org_ID()) {
				throw new AdempiereException("El TED existente no tiene un CAF asociado a esta organización.");
			}
		} else caf = findCaf(mov, folio);

		String cafXml = required((String) caf.get_Value("CAF_XML"), "CAF_XML");
		// RUTs are compared without dots or dashes and upper-cased, so "1.234-k" matches "1234K".
		if (!normalizeRut(issuer).equals(normalizeRut(caf.get_ValueAsString("RUTEmisor")))) throw new AdempiereException("El RUT del CAF no coincide con el RUT de la organización.");
		// The hash joins with newlines every value placed in DD plus client, organization and a
		// hash of the CAF XML. A later run uses it to tell whether the guide still matches the
		// stored TED. The TSTED timestamp is not included.
		String inputHash = sha256(mov.getAD_Client_ID() + "\n" + mov.getAD_Org_ID() + "\n" + siiCode + "\n" + folio + "\n" + date + "\n" + issuer + "\n" + receiver + "\n" + receiverName + "\n" + total + "\n" + firstItem + "\n" + sha256(cafXml));
		if (stored != null && !stored.trim().isEmpty()) {
			if (!inputHash.equals(mov.get_ValueAsString("AJ_OfflineHash"))) throw new AdempiereException("Ya existe un TED y cambiaron los datos de la guía de movimiento; no se regeneró.");
			// A kept TED is returned unchanged after a structural check and is never re-signed.
			validateTstedPosition(stored);
			return "TED existente conservado. Folio " + folio;
		}

		String ted = createTed(cafXml, issuer, siiCode, folio, date, receiver, receiverName, total, firstItem);
		validateTstedPosition(ted);
		// The TED, its CAF id, the input hash and status P are written in a single save.
		mov.set_CustomColumn("AJ_OfflineTED", ted); mov.set_CustomColumn("AJ_OfflineCAF_ID", caf.get_ID());
		mov.set_CustomColumn("AJ_OfflineHash", inputHash); mov.set_CustomColumn("AJ_OfflineStatus", "P");
		mov.saveEx(trx());
		return "TED de guía de movimiento generado y guardado; envío pendiente. Folio " + folio;
	}

	private String createTed(String cafXml, String issuer, String type, int folio, String date, String receiver, String receiverName, BigInteger total, String item) throws Exception {
		String caf = capture(cafXml, "(?s)<CAF\\b[^>]*>.*?</CAF>", "CAF");
		String da = capture(caf, "(?s)<DA>.*?</DA>", "datos del CAF");
		// The CAF's own RE and TD must match the issuer and type, independently of the RUTEmisor
		// column checked in doIt.
		if (!normalizeRut(issuer).equals(normalizeRut(capture(da, "<RE>(.*?)</RE>", "emisor CAF", 1))) || !type.equals(capture(da, "<TD>(.*?)</TD>", "tipo CAF", 1).trim())) throw new AdempiereException("Emisor o tipo DTE no coincide con el contenido del CAF.");
		// D and H bound the folio range inclusively: with D=1 and H=100, folio 100 passes and 101
		// fails.
		int from = Integer.parseInt(capture(da, "<D>([0-9]+)</D>", "folio inicial CAF", 1)), to = Integer.parseInt(capture(da, "<H>([0-9]+)</H>", "folio final CAF", 1));
		if (folio < from || folio > to) throw new AdempiereException("El folio no está dentro del rango firmado en el CAF.");
		// Whitespace between tags is removed before embedding, so the signed bytes do not depend
		// on how the stored XML was indented.
		caf = caf.replaceAll(">\\s+<", "><");

		// The key comes from the full CAF XML. An enclosing CDATA wrapper is stripped, where 9 and
		// 3 are the lengths of "<![CDATA[" and "]]>".
		String pem = capture(cafXml, "(?s)<RSASK\\b[^>]*>(.*?)</RSASK>", "llave privada del CAF", 1).trim();
		if (pem.startsWith("<![CDATA[") && pem.endsWith("]]>")) pem = pem.substring(9, pem.length() - 3).trim();
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		Object key;
		try (PEMReader reader = new PEMReader(new StringReader(pem))) { key = reader.readObject(); }
		// The PEM may yield a key pair or a bare private key; anything else leaves null and fails
		// the RSA check.
		PrivateKey privateKey = key instanceof KeyPair ? ((KeyPair) key).getPrivate() : key instanceof PrivateKey ? (PrivateKey) key : null;
		if (!(privateKey instanceof RSAPrivateKey)) throw new AdempiereException("La llave privada RSA del CAF no es legible.");

		// TSTED uses server local time to the second, with no zone.
		String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
		// DD is one string with no whitespace, and its exact ISO-8859-1 bytes are what gets
		// signed, so any change to order or escaping changes the signature.
		String dd = "<DD><RE>" + escape(issuer) + "</RE><TD>" + escape(type) + "</TD><F>" + folio + "</F><FE>" + date + "</FE><RR>" + escape(receiver) + "</RR><RSR>" + escape(receiverName) + "</RSR><MNT>" + total + "</MNT><IT1>" + escape(item) + "</IT1>" + caf + "<TSTED>" + timestamp + "</TSTED></DD>";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey);
		signature.update(dd.getBytes(StandardCharsets.ISO_8859_1));
		byte[] signed = signature.sign();
		// Verifying against the public key inside the CAF catches a private key that does not
		// belong to that CAF before anything is stored.
		verifyTedSignature(dd, signed, caf);
		return "<TED version=\"1.0\">" + dd + "<FRMT algoritmo=\"SHA1withRSA\">" + Base64.getEncoder().encodeToString(signed) + "</FRMT></TED>";
	}

	private void validateTstedPosition(String ted) {
		// Only the first occurrence of each tag counts; TSTED must open after DD opens and close
		// before DD closes.
		int ddStart = ted.indexOf("<DD>"), ddEnd = ted.indexOf("</DD>");
		int tstedStart = ted.indexOf("<TSTED>"), tstedEnd = ted.indexOf("</TSTED>");
		if (ddStart < 0 || ddEnd < 0 || tstedStart <= ddStart || tstedEnd < tstedStart + "<TSTED>".length() || tstedEnd + "</TSTED>".length() > ddEnd) {
			throw new AdempiereException("TED offline inválido: TSTED debe estar dentro de DD.");
		}
	}

	private void verifyTedSignature(String dd, byte[] signed, String caf) throws Exception {
		String modulus = capture(caf, "(?s)<M>(.*?)</M>", "módulo público del CAF", 1).trim();
		String exponent = capture(caf, "(?s)<E>(.*?)</E>", "exponente público del CAF", 1).trim();
		// M and E are base64 big-endian values. The MIME decoder tolerates line breaks, and signum
		// 1 keeps a leading high bit from making them negative.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, Base64.getMimeDecoder().decode(modulus)),
				new BigInteger(1, Base64.getMimeDecoder().decode(exponent))));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(key);
		verifier.update(dd.getBytes(StandardCharsets.ISO_8859_1));
		if (!verifier.verify(signed)) throw new AdempiereException("El TED generado no verifica con la llave pública del CAF.");
	}

	private PO findCaf(MMovement mov, int folio) {
		// The count and the id query share one condition, so a folio covered by overlapping active
		// CAFs is refused rather than resolved to one of them.
		String condition = " FROM AJ_DTECAF WHERE AD_Client_ID=? AND AD_Org_ID=? AND EK_SIICode='52' AND ? BETWEEN FolioDesde AND FolioHasta AND IsActive='Y'";
		int count = DB.getSQLValue(trx(), "SELECT COUNT(*)" + condition, mov.getAD_Client_ID(), mov.getAD_Org_ID(), folio);
		if (count != 1) throw new AdempiereException(count == 0 ? "No existe CAF activo para este folio 52." : "Hay CAF activos superpuestos para este folio.");
		int id = DB.getSQLValue(trx(), "SELECT AJ_DTECAF_ID" + condition, mov.getAD_Client_ID(), mov.getAD_Org_ID(), folio);
		PO caf = MTable.get(ctx(), "AJ_DTECAF").getPO(id, trx());
		if (caf == null || caf.get_ID() <= 0) throw new AdempiereException("No se pudo cargar el CAF.");
		return caf;
	}

	private void lockMovement() throws Exception {
		PreparedStatement stmt = null; ResultSet rs = null;
		try {
			// Filtering by client reports another client's movement as not found before it is
			// loaded.
			stmt = DB.prepareStatement("SELECT M_Movement_ID FROM M_Movement WHERE M_Movement_ID=? AND AD_Client_ID=? FOR UPDATE", trx());
			stmt.setInt(1, movementId); stmt.setInt(2, Env.getAD_Client_ID(ctx()));
			rs = stmt.executeQuery();
			if (!rs.next()) throw new AdempiereException("No se encontró la movimiento.");
		} finally { DB.close(rs, stmt); }
	}

	private static String capture(String text, String regex, String label) { return capture(text, regex, label, 0); }
	private static String capture(String text, String regex, String label, int group) {
		// Group 0 returns the whole match, such as the full CAF element; a missing match always
		// raises an error naming the label.
		Matcher matcher = Pattern.compile(regex).matcher(text);
		if (!matcher.find()) throw new AdempiereException("Falta " + label + " en el CAF.");
		return matcher.group(group);
	}
	private static String escape(String text) {
		// Text outside ISO-8859-1 is rejected because DD is signed in that charset. The ampersand
		// is escaped first so that the entities produced afterwards are not escaped again.
		if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) throw new AdempiereException("El TED contiene caracteres fuera de ISO-8859-1.");
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	/**
	 * Returns the trimmed value, so surrounding spaces never reach the TED or the hash.
	 */
	private static String required(String text, String label) { if (text == null || text.trim().isEmpty()) throw new AdempiereException("Falta " + label + "."); return text.trim(); }
	private static String normalizeRut(String rut) { return rut == null ? "" : rut.replace(".", "").replace("-", "").trim().toUpperCase(Locale.ROOT); }
	private static String sha256(String value) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder builder = new StringBuilder(64);
		// Masking with 0xff prints negative bytes as two hex digits, giving 64 lowercase
		// characters for the value stored in AJ_OfflineHash.
		for (byte b : digest) builder.append(String.format("%02x", b & 0xff));
		return builder.toString();
	}
}
