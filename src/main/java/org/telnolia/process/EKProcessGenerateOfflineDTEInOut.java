/*
 * Creates, or keeps unchanged, a signed offline TED for a completed shipment whose document type
 * has SII code 52, and stores it on the shipment with the CAF id, a fingerprint hash and status
 * "P". doIt locks the shipment row and checks client, status, type and folio. It builds the DTE
 * through EKProcessSendOfflineDTEInOut to read the total and first item. It then either checks a
 * stored TED against a recomputed hash, or picks the single active CAF covering the folio, signs a
 * new DD block with the CAF private key and verifies it with the CAF public key. ensureTed runs
 * the same path inside a caller's context and transaction.
 */
package org.telnolia.process;

import TelraNia.SiiDte.DTE;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.Documento;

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
import org.telnolia.regression.RegressionExternalGuard;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.compiere.model.MBPartner;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MOrg;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Generates and persists an idempotent offline TED for a shipment/delivery guide. */
public class EKProcessGenerateOfflineDTEInOut extends SvrProcess {

    /**
     * Set by prepare from the launching record or by ensureTed; doIt rejects zero or negative
     * values.
     */
    private int shipmentId;
    /**
     * When non-null, these two fields override the process context and transaction through ctx()
     * and trx().
     */
    private Properties callerContext;
    private String callerTrxName;

    /** Generates or keeps the TED for a shipment within the caller's context and transaction. */
    public String ensureTed(int id, Properties context, String trxName) throws Exception {
        // A non-empty transaction name is required so that the row lock and the final save happen
        // in the caller's transaction.
        if (id <= 0 || context == null || trxName == null || trxName.isEmpty()) {
            throw new AdempiereException("Falta el contexto de transacción para generar el TED.");
        }
        shipmentId = id;
        callerContext = context;
        callerTrxName = trxName;
        // The fields stay set after return, so a later doIt on the same instance reuses the
        // caller's context and transaction.
        return doIt();
    }

    private Properties ctx() {
        return callerContext == null ? getCtx() : callerContext;
    }

    private String trx() {
        return callerTrxName == null ? get_TrxName() : callerTrxName;
    }

    @Override
    protected void prepare() {
        shipmentId = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        if (shipmentId <= 0)
            throw new AdempiereException("Ejecute el proceso desde una entrega guardada.");

        // SELECT ... FOR UPDATE holds the row until the transaction ends, so concurrent runs on
        // one shipment take turns; the shipment is loaded only after the lock is held.
        lockShipment();
        MInOut ship = new MInOut(ctx(), shipmentId, trx());
        if (ship.get_ID() <= 0 || ship.getAD_Client_ID() != Env.getAD_Client_ID(ctx()))
            throw new AdempiereException("Entrega inexistente o de otro cliente.");
        RegressionExternalGuard.requireFiscalDeliveryAllowed(ship);
        if (ship.getAD_Org_ID() <= 0 || ship.getMovementDate() == null)
            throw new AdempiereException("La entrega requiere organización y fecha de movimiento.");
        if (!"CO".equals(ship.getDocStatus()))
            throw new AdempiereException("Complete la entrega antes de emitir el DTE.");

        // "S" or "E" blocks all work. "P" must come with a stored TED, and any other status must
        // come without one; the checks below enforce both rules.
        String status = ship.get_ValueAsString("AJ_OfflineStatus");
        if ("S".equals(status) || "E".equals(status))
            throw new AdempiereException("Este folio ya fue enviado o requiere conciliación; no se generó otro TED.");
        MDocType docType = new MDocType(ctx(), ship.getC_DocType_ID(), trx());
        String dteType = docType.get_ValueAsString("EK_SIICode");
        if (!"52".equals(dteType))
            throw new AdempiereException("La emisión offline de entregas admite solo guía de despacho electrónica (52).");
        int folio;
        try {
            // For example, DocumentNo "000123" gives folio 123, while "0", "-5" or "A12" are
            // rejected.
            folio = Integer.parseInt(ship.getDocumentNo());
            if (folio <= 0)
                throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            throw new AdempiereException("DocumentNo debe ser un folio numérico positivo.", ex);
        }

        // The built DTE is read only for the first detail name and the total; nothing from it is
        // saved here.
        DTE dte = new EKProcessSendOfflineDTEInOut().buildDte(ship);
        Documento doc = dte.getDTE_Choice().getDocumento();
        if (doc.getDetalle().count() == 0)
            throw new AdempiereException("La guía no tiene líneas DTE para timbrar.");
        Detalle first = (Detalle) doc.getDetalle().get(0);
        String firstItem = required(first.getNmbItem(), "primer ítem DTE");
        BigInteger total = doc.getEncabezado().getTotales().getMntTotal();
        if (total == null || total.signum() < 0)
            throw new AdempiereException("Monto total de la guía inválido.");

        String emisorRut = required(
                MOrg.get(ctx(), ship.getAD_Org_ID()).get_ValueAsString("EK_Value"), "RUT emisor");
        MBPartner bpartner = new MBPartner(ctx(), ship.getC_BPartner_ID(), trx());
        String receiverRut = required(bpartner.getValue(), "RUT receptor");
        // Quotes are stripped before use, so the hash and the signed RSR hold the same text.
        String receiverName = required(bpartner.getName(), "razón social receptor")
                .replace("'", "").replace("\"", "");
        String transactionDate = DateTimeFormatter.ISO_LOCAL_DATE
                .format(ship.getMovementDate().toLocalDateTime());
        String storedTed = ship.get_ValueAsString("AJ_OfflineTED");
        boolean noStoredTed = storedTed == null || storedTed.trim().isEmpty();
        if (noStoredTed && "P".equals(status))
            throw new AdempiereException("La entrega está pendiente pero no tiene TED.");
        if (!noStoredTed && !"P".equals(status))
            throw new AdempiereException("Existe un TED sin estado pendiente; revise la entrega.");
        int cafId = 0;
        PO caf;
        if (noStoredTed) {
            caf = findCaf(ship, folio);
        } else {
            // An existing TED reuses the CAF recorded when it was generated, not a new folio
            // search. That CAF must still match the shipment's client and organization.
            caf = MTable.get(ctx(), "AJ_DTECAF").getPO(ship.get_ValueAsInt("AJ_OfflineCAF_ID"), trx());
            if (caf == null || caf.get_ID() <= 0 || caf.getAD_Client_ID() != ship.getAD_Client_ID()
                    || caf.get_ValueAsInt("AD_Org_ID") != ship.getAD_Org_ID())
                throw new AdempiereException(
                        "El TED existente no tiene un CAF asociado a esta organización.");
        }
        String cafXml = required((String) caf.get_Value("CAF_XML"), "CAF_XML");
        if (!normalizeRut(emisorRut).equals(normalizeRut(caf.get_ValueAsString("RUTEmisor"))))
            throw new AdempiereException("El RUT del CAF no coincide con el RUT de la organización.");
        cafId = caf.get_ID();
        // Fingerprints every value signed into DD except TSTED, plus a digest of the whole CAF
        // XML, joined by newlines. A stored TED is kept only while this matches AJ_OfflineHash, so
        // any edit to these values after generation is refused.
        String tedHash = sha256(ship.getAD_Client_ID() + "\n" + ship.getAD_Org_ID() + "\n" + dteType + "\n"
                + folio + "\n" + transactionDate + "\n" + emisorRut + "\n" + receiverRut + "\n"
                + receiverName + "\n" + total + "\n" + firstItem + "\n" + sha256(cafXml));

        if (!noStoredTed) {
            if (!tedHash.equals(ship.get_ValueAsString("AJ_OfflineHash")))
                throw new AdempiereException(
                        "Ya existe un TED y cambiaron los datos de la guía; no se regeneró.");
            // The stored TED is returned without re-signing, so its TSTED keeps the time of first
            // generation.
            validateTstedPosition(storedTed);
            return "TED existente conservado. Folio " + folio;
        }
        String generated = createTed(cafXml, emisorRut, dteType, folio, transactionDate,
                receiverRut, receiverName, total, firstItem);
        // The four columns are set together and saved once in the caller's transaction; any
        // exception before saveEx leaves them unwritten.
        validateTstedPosition(generated);
        ship.set_CustomColumn("AJ_OfflineTED", generated);
        ship.set_CustomColumn("AJ_OfflineCAF_ID", cafId);
        ship.set_CustomColumn("AJ_OfflineHash", tedHash);
        ship.set_CustomColumn("AJ_OfflineStatus", "P");
        ship.saveEx(trx());
        return "TED de guía generado y guardado; envío pendiente. Folio " + folio;
    }

    private String createTed(String cafXml, String emisorRut, String dteType, int folio,
            String transactionDate, String receiverRut, String receiverName, BigInteger total,
            String firstItem) throws Exception {
        // Uses regular expressions, not an XML parser: it takes the first CAF element and then the
        // first DA block inside it.
        String cafElement = capture(cafXml, "(?s)<CAF\\b[^>]*>.*?</CAF>", "CAF");
        String da = capture(cafElement, "(?s)<DA>.*?</DA>", "datos del CAF");
        if (!normalizeRut(emisorRut).equals(normalizeRut(capture(da, "<RE>(.*?)</RE>", "emisor CAF", 1)))
                || !dteType.equals(capture(da, "<TD>(.*?)</TD>", "tipo CAF", 1).trim()))
            throw new AdempiereException("Emisor o tipo DTE no coincide con el contenido del CAF.");
        // For example, D=100 and H=199 accept folios 100 to 199 inclusive. A digit string too
        // large for an int throws NumberFormatException here.
        int from = Integer.parseInt(capture(da, "<D>([0-9]+)</D>", "folio inicial CAF", 1));
        int to = Integer.parseInt(capture(da, "<H>([0-9]+)</H>", "folio final CAF", 1));
        if (folio < from || folio > to)
            throw new AdempiereException("El folio no está dentro del rango firmado en el CAF.");
        // Whitespace between tags is removed, and this compacted CAF is the text both signed and
        // verified.
        cafElement = cafElement.replaceAll(">\\s+<", "><");
        // RSASK is searched in the whole CAF XML, not only inside the CAF element.
        String pemKey = capture(cafXml, "(?s)<RSASK\\b[^>]*>(.*?)</RSASK>", "llave privada del CAF", 1)
                .trim();
        // Substring 9 skips the "<![CDATA[" prefix, and the last 3 characters drop "]]>".
        if (pemKey.startsWith("<![CDATA[") && pemKey.endsWith("]]>"))
            pemKey = pemKey.substring(9, pemKey.length() - 3).trim();
        // Registers the BouncyCastle provider only if it is absent, before PEMReader reads the
        // key.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        Object pem;
        try (PEMReader reader = new PEMReader(new StringReader(pemKey))) {
            pem = reader.readObject();
        }
        // The PEM text may decode to a key pair or a bare private key; any other object becomes
        // null and is rejected as unreadable.
        PrivateKey privateKey = pem instanceof KeyPair ? ((KeyPair) pem).getPrivate()
                : pem instanceof PrivateKey ? (PrivateKey) pem : null;
        if (!(privateKey instanceof RSAPrivateKey))
            throw new AdempiereException("La llave privada RSA del CAF no es legible.");
        // Local server time with second precision and no zone.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        String dd = "<DD><RE>" + escape(emisorRut) + "</RE><TD>" + escape(dteType) + "</TD><F>" + folio
                + "</F><FE>" + transactionDate + "</FE><RR>" + escape(receiverRut) + "</RR><RSR>"
                + escape(receiverName) + "</RSR><MNT>" + total + "</MNT><IT1>" + escape(firstItem)
                + "</IT1>" + cafElement + "<TSTED>" + stamp + "</TSTED></DD>";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(privateKey);
        // escape has already rejected characters outside ISO-8859-1, so the text fits this charset
        // when it is turned into the bytes to sign.
        signer.update(dd.getBytes(StandardCharsets.ISO_8859_1));
        byte[] signature = signer.sign();
        // Checking against the CAF's own modulus and exponent rejects a private key that does not
        // match the CAF, before anything is stored.
        verifyTedSignature(dd, signature, cafElement);
        return "<TED version=\"1.0\">" + dd + "<FRMT algoritmo=\"SHA1withRSA\">"
                + Base64.getEncoder().encodeToString(signature) + "</FRMT></TED>";
    }

    /**
     * Uses the first occurrence of each tag. A TED whose TSTED opens after DD opens and closes
     * before DD closes passes; a missing tag or a reversed order fails.
     */
    private void validateTstedPosition(String ted) {
        int ddStart = ted.indexOf("<DD>");
        int ddEnd = ted.indexOf("</DD>");
        int start = ted.indexOf("<TSTED>");
        int end = ted.indexOf("</TSTED>");
        if (ddStart < 0 || ddEnd < 0 || start <= ddStart || end < start + "<TSTED>".length()
                || end + "</TSTED>".length() > ddEnd)
            throw new AdempiereException(
                    "TED offline inválido: TSTED debe estar dentro de DD.");
    }

    private void verifyTedSignature(String dd, byte[] signature, String cafElement) throws Exception {
        String modulus = capture(cafElement, "(?s)<M>(.*?)</M>", "módulo público del CAF", 1).trim();
        String exponent = capture(cafElement, "(?s)<E>(.*?)</E>", "exponente público del CAF", 1).trim();
        // The MIME decoder accepts line breaks in the Base64 text, and signum 1 reads the bytes as
        // an unsigned magnitude.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getMimeDecoder().decode(modulus)),
                new BigInteger(1, Base64.getMimeDecoder().decode(exponent))));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(publicKey);
        verifier.update(dd.getBytes(StandardCharsets.ISO_8859_1));
        if (!verifier.verify(signature))
            throw new AdempiereException("El TED generado no verifica con la llave pública del CAF.");
    }

    private PO findCaf(MInOut ship, int folio) {
        // The count and the id query share this clause, so the id comes from the single row that
        // was counted.
        String where = " FROM AJ_DTECAF WHERE AD_Client_ID=? AND AD_Org_ID=? AND EK_SIICode='52' "
                + "AND ? BETWEEN FolioDesde AND FolioHasta AND IsActive='Y'";
        int count = DB.getSQLValue(trx(), "SELECT COUNT(*)" + where,
                ship.getAD_Client_ID(), ship.getAD_Org_ID(), folio);
        // Zero matches and overlapping matches raise different errors; only exactly one CAF is
        // used.
        if (count != 1)
            throw new AdempiereException(count == 0 ? "No existe CAF activo para este folio 52."
                    : "Hay CAF activos superpuestos para este folio.");
        int id = DB.getSQLValue(trx(), "SELECT AJ_DTECAF_ID" + where,
                ship.getAD_Client_ID(), ship.getAD_Org_ID(), folio);
        PO caf = MTable.get(ctx(), "AJ_DTECAF").getPO(id, trx());
        if (caf == null || caf.get_ID() <= 0)
            throw new AdempiereException("No se pudo cargar el CAF.");
        return caf;
    }

    private void lockShipment() throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(
                    "SELECT M_InOut_ID FROM M_InOut WHERE M_InOut_ID=? AND AD_Client_ID=? FOR UPDATE",
                    trx());
            pstmt.setInt(1, shipmentId);
            pstmt.setInt(2, Env.getAD_Client_ID(ctx()));
            rs = pstmt.executeQuery();
            if (!rs.next())
                throw new AdempiereException("No se encontró la entrega.");
        } finally {
            // Closes the result set and statement only; the row lock lasts until the transaction
            // ends.
            DB.close(rs, pstmt);
        }
    }

    private static String capture(String xml, String pattern, String missingLabel) {
        return capture(xml, pattern, missingLabel, 0);
    }

    private static String capture(String xml, String pattern, String missingLabel, int group) {
        // The pattern is compiled on every call; find takes the first match, and group 0 returns
        // the whole matched text.
        Matcher matcher = Pattern.compile(pattern).matcher(xml);
        if (!matcher.find())
            throw new AdempiereException("Falta " + missingLabel + " en el CAF.");
        return matcher.group(group);
    }

    private static String escape(String value) {
        // Checks encodability before escaping. Ampersand is replaced first so the entities added
        // afterwards are not escaped again.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(value))
            throw new AdempiereException("El TED contiene caracteres fuera de ISO-8859-1.");
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String required(String value, String label) {
        // Returns the trimmed value, so callers sign and hash it without surrounding spaces.
        if (value == null || value.trim().isEmpty())
            throw new AdempiereException("Falta " + label + ".");
        return value.trim();
    }

    private static String normalizeRut(String value) {
        // For example, "76.123.456-k" becomes "76123456K", so formatted and bare RUTs compare
        // equal.
        return value == null ? "" : value.replace(".", "").replace("-", "").trim()
                .toUpperCase(Locale.ROOT);
    }

    private static String sha256(String value) throws Exception {
        // Hashes the UTF-8 bytes. Masking with 0xff stops negative bytes from being sign-extended,
        // giving 64 lowercase hex characters.
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(64);
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
