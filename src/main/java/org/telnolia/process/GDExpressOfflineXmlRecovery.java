/*
 * Fetches the already-issued XML of an offline-sent electronic tax document from the GDExpress
 * service through the dteboxcliente client, writes it to the organization's export folder and
 * records its public URL on the invoice. recover validates its inputs, skips work that is already
 * done and calls the service. writeXml stores the text through a temporary file and a move.
 * saveUrl persists the URL inside the caller's transaction under a savepoint. Every failure in
 * recover comes back as a returned Spanish message, never as a thrown exception.
 */
package org.telnolia.process;

import dteboxcliente.GrupoBusqueda;
import dteboxcliente.ResultadoRecuperarXML;
import dteboxcliente.Servicio;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.Savepoint;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.compiere.model.MDocType;
import org.compiere.model.MOrg;
import org.compiere.model.MSysConfig;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Trx;

final class GDExpressOfflineXmlRecovery {
    private static final CLogger LOG = CLogger.getCLogger(GDExpressOfflineXmlRecovery.class);
    private static final String XML_COLUMN = "EK_URLXML";
    /**
     * Captures the quote character in group 1 and the encoding name in group 2, and only matches
     * when the XML declaration opens the text.
     */
    static final Pattern XML_ENCODING = Pattern.compile(
            "^\\s*<\\?xml\\s+[^?]*?\\bencoding\\s*=\\s*(['\"])([^'\"]+)\\1", Pattern.CASE_INSENSITIVE);

    private GDExpressOfflineXmlRecovery() {}

    /** Recovers the emitted XML from GDExpress and stores it locally; the DTE is not resent. */
    static String recover(PO invoice, String folio, int siiCodeDocType, String gdUrl,
            String gdPass, String gdAmbiente) {
        // Only invoices whose offline status is "S" get past this point; any other status,
        // including null, returns at once.
        if (!"S".equals(invoice.get_ValueAsString("AJ_OfflineStatus")))
            return "XML no recuperado: el DTE no tiene envío confirmado.";
        String warning = "DTE enviado; XML pendiente de recuperar. ";
        try {
            MOrg emisor = new MOrg(invoice.getCtx(), invoice.getAD_Org_ID(), invoice.get_TrxName());
            MDocType doctype = new MDocType(invoice.getCtx(), siiCodeDocType, invoice.get_TrxName());
            int docType = doctype.get_ValueAsInt("EK_SIICode");
            String rut = emisor.get_ValueAsString("EK_Value");
            // A non-numeric folio throws NumberFormatException, which the catch below turns into
            // the retry message.
            long numero = Long.parseLong(folio);
            // The RUT must be plain digits, a hyphen and one check character (digit or K), with no
            // dots.
            if (docType <= 0 || numero <= 0 || rut == null || !rut.matches("[0-9]+-[0-9Kk]"))
                return warning + "RUT emisor, folio o tipo DTE inválido.";

            // Uses the folio string as given rather than numero, so leading zeros survive: folio
            // "007" with type 33 gives "T33F007E" followed by the RUT and ".xml", while the
            // service is asked for number 7.
            String filename = "T" + docType + "F" + folio + "E" + rut + ".xml";
            String folder = emisor.get_ValueAsString("EK_ExportPath");
            Path target = Paths.get(blank(folder) ? "/opt/pdf/" : folder).resolve(filename);
            String host = InetAddress.getLocalHost().getHostName();
            // Known local host names are mapped to fixed public host names; any other host name is
            // used unchanged in the URL.
            if (host.contains("ad2211"))
                host = "dte.example";
            else if (host.contains("ad2217"))
                host = "dte-dev.example";
            String remoteURL = "https://" + host + "/pdf/" + filename;
            // Returns early only when the stored URL matches and the file exists and is non-empty;
            // an empty or missing file triggers a new download.
            if (invoice.get_ColumnIndex(XML_COLUMN) >= 0 && remoteURL.equals(
                    invoice.get_ValueAsString(XML_COLUMN)) && Files.isRegularFile(target)
                    && Files.size(target) > 0)
                return "XML ya disponible: " + filename;

            // Explicit arguments take precedence over system configuration for the URL, the
            // credential and the environment.
            String apiURL = gdUrl != null ? gdUrl : MSysConfig.getValue("DTEBoxServer",
                    "http://203.0.113.10/api/Core.svc/Core");
            String apiAuth = gdPass != null ? gdPass : MSysConfig.getValue("DTEBoxPass",
                    "YOUR_DTEBOX_PASS");
            String environment = gdAmbiente != null ? gdAmbiente :
                    emisor.get_ValueAsString("AJ_DTEBoxEnvironment");
            if (blank(apiURL) || blank(apiAuth) || blank(environment))
                return warning + "Falta configuración GDExpress.";

            Servicio service = new Servicio(apiURL, apiAuth);
            ResultadoRecuperarXML response = service.RecuperarXml(environment,
                    GrupoBusqueda.Emitidos, rut, docType, numero, true);
            if (response == null || response.getResultadoServicio() == null)
                return warning + "GDExpress no devolvió resultado de recuperación.";
            // Only estado 0 is treated as success; any other value returns the service's own
            // description.
            if (response.getResultadoServicio().getEstado() != 0)
                return warning + response.getResultadoServicio().getDescripcion();
            String xml = response.getDatos();
            if (blank(xml))
                return warning + "GDExpress devolvió un XML vacío.";

            // The file is written before the URL is saved, so if saving fails the file remains and
            // a later run downloads again because the URL still differs.
            writeXml(xml, target);
            if (invoice.get_ColumnIndex(XML_COLUMN) < 0)
                return "XML recuperado: " + remoteURL + ". Sin columna EK_URLXML en "
                        + invoice.get_TableName() + "; no se guardó el enlace en el registro.";
            // The record is saved only when the URL changes, which avoids a needless update on
            // reruns.
            if (!remoteURL.equals(invoice.get_ValueAsString(XML_COLUMN)))
                saveUrl(invoice, remoteURL);
            return "XML recuperado correctamente: " + filename;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "No se pudo recuperar/guardar XML del DTE "
                    + invoice.get_ID(), e);
            return warning + "Vuelva a ejecutar el proceso para recuperar el XML, sin reenviar el DTE.";
        }
    }

    private static void writeXml(String xml, Path target) throws Exception {
        // A leading byte order mark would stop the anchored pattern from matching, so it is
        // stripped for the match only; the full text, mark included, is still encoded below.
        Matcher enc = XML_ENCODING.matcher(xml.startsWith("\ufeff") ? xml.substring(1) : xml);
        // An unknown encoding name makes Charset.forName throw, and a new encoder reports
        // unmappable characters as an exception; both reach the catch in recover.
        Charset charset = enc.find() ? Charset.forName(enc.group(2)) : StandardCharsets.UTF_8;
        // Encode with the declared charset so the XML declaration stays true.
        ByteBuffer buffer = charset.newEncoder().encode(CharBuffer.wrap(xml));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        Path parent = target.toAbsolutePath().getParent();
        // The temporary file sits in the target's own directory so the move stays on one file
        // store and can be atomic.
        Path temp = Files.createTempFile(parent, ".dte-", ".tmp");
        try {
            Files.write(temp, bytes);
            if (Files.getFileStore(temp).supportsFileAttributeView("posix"))
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-r--r--"));
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Replacement is still complete (never truncated), though not atomic.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Requires an existing named transaction and saves inside it, so the URL is committed with the
     * caller's work, not on its own.
     */
    private static void saveUrl(PO invoice, String remoteURL) throws Exception {
        String trxName = invoice.get_TrxName();
        Trx trx = Trx.get(trxName, false);
        if (trx == null)
            throw new IllegalStateException("No existe transacción activa para guardar URL XML.");
        Connection connection = trx.getConnection();
        // The savepoint lets a failed save be undone without rolling back the rest of the
        // enclosing transaction.
        Savepoint savepoint = connection.setSavepoint();
        try {
            invoice.set_CustomColumn(XML_COLUMN, remoteURL);
            invoice.saveEx(trxName);
        } catch (Exception e) {
            try {
                connection.rollback(savepoint);
            } catch (Exception rollback) {
                // The original save error is rethrown with any rollback failure attached as
                // suppressed.
                e.addSuppressed(rollback);
                LOG.log(Level.SEVERE, "No se pudo aislar el error de guardar URL XML; concilie el envío.", rollback);
            }
            throw e;
        } finally {
            try {
                connection.releaseSavepoint(savepoint);
            } catch (Exception release) {
                // A savepoint that cannot be released is only logged, so the save result stands.
                LOG.log(Level.FINE, "No se pudo liberar el savepoint de URL XML.", release);
            }
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
