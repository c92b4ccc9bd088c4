/*
 * Stores, validates and returns the exact PDF received for an invoice emission, kept as Base64 in
 * two invoice columns: one holds the encoded bytes and one holds the dispatch attempt that
 * produced them. save writes inside a caller-supplied transaction. It first checks write rights
 * and that the attempt is an EMIT dispatch of this sales invoice in SENT or UNCERTAIN status.
 * current and load read the PDF back under read authorization and decode it through decode, which
 * applies the same size and header rules as save. guardModel stops ordinary model saves from
 * setting or editing the two columns.
 */
package org.telnolia.dte;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInvoice;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Exact PDF exchanged with BCN, stored on the invoice together with its dispatch attempt.
 */
public final class DTEInvoicePdf {

	public static final String DATA = "DTE_PDFBase64";
	public static final String ATTEMPT = "DTE_PDFDispatch_ID";
	/**
	 * Longest Base64 text a 20 MiB PDF can produce. Padded Base64 writes 4 characters per started
	 * 3-byte group, so 20971520 bytes give 6990507 groups and 27962028 characters. Checking length
	 * first rejects oversize text before decoding allocates it.
	 */
	private static final int MAX_ENCODED = ((20 * 1024 * 1024 + 2) / 3) * 4;

	private DTEInvoicePdf() {
	}

	/**
	 * Returns null for null or blank text, so an empty column reads as absent rather than as an
	 * error. Other text goes through the basic decoder and must then pass the PDF checks.
	 */
	public static byte[] decode(String encoded) {
		if (encoded == null || encoded.isBlank()) {
			return null;
		}
		if (encoded.length() > MAX_ENCODED) {
			throw new IllegalArgumentException("El PDF Base64 supera el límite de 20 MiB.");
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException invalid) {
			throw new IllegalArgumentException("El PDF guardado no contiene Base64 válido.");
		}
		validate(bytes);
		return bytes;
	}

	/**
	 * Rejects null and anything shorter than five bytes before indexing, then requires the %PDF-
	 * signature that PDF files begin with and a size of at most 20 MiB.
	 */
	private static void validate(byte[] pdf) {
		if (pdf == null || pdf.length < 5 || pdf.length > 20 * 1024 * 1024
				|| pdf[0] != '%' || pdf[1] != 'P' || pdf[2] != 'D' || pdf[3] != 'F' || pdf[4] != '-') {
			throw new IllegalArgumentException("El contenido guardado no es un PDF válido o supera 20 MiB.");
		}
	}

	/**
	 * A non-null transaction is required so that the row lock taken below and the final update
	 * belong to one unit of work. Content and permission checks run before any query.
	 */
	static void save(Properties ctx, int invoice, int attempt, byte[] pdf, String tx) {
		if (tx == null) throw new IllegalArgumentException("El guardado del PDF requiere una transacción propia del servicio.");
		validate(pdf);
		AssistantSecurity.requireRecordWrite(ctx, MInvoice.Table_ID, invoice, tx);
		AssistantSecurity.requireFieldsWrite(ctx, MInvoice.Table_ID, DATA, ATTEMPT);
		int client = Env.getAD_Client_ID(ctx);
		// A non-null status proves several things at once: the attempt belongs to this invoice
		// with the same client and organization, it is an EMIT dispatch in SENT or UNCERTAIN, and
		// the invoice is a sales transaction. Any mismatch yields null.
		String status = DB.getSQLValueStringEx(tx,
				"SELECT d.Status FROM adempiere.AJ_DTEDispatch d "
				+ "JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=d.C_Invoice_ID "
				+ "AND i.AD_Client_ID=d.AD_Client_ID AND i.AD_Org_ID=d.AD_Org_ID "
				+ "WHERE d.AJ_DTEDispatch_ID=? AND d.C_Invoice_ID=? AND d.AD_Client_ID=? "
				+ "AND d.Action='EMIT' AND d.Status IN('SENT','UNCERTAIN') AND i.IsSOTrx='Y'",
				attempt, invoice, client);
		if (status == null) {
			throw new SecurityException("El PDF no corresponde a una respuesta BCN de esta factura.");
		}
		// FOR UPDATE locks the invoice row, so the comparison against the stored PDF and attempt
		// happens while the row is held.
		String current = DB.getSQLValueStringEx(tx,
				"SELECT DTE_PDFBase64 FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE",
				invoice, client);
		// coalesce turns an empty attempt column into 0, which later means that no attempt has
		// been stored yet.
		int previous = DB.getSQLValueEx(tx,
				"SELECT coalesce(DTE_PDFDispatch_ID,0) FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=?",
				invoice, client);
		String encoded = Base64.getEncoder().encodeToString(pdf);
		// Saving the same attempt again with identical bytes passes and rewrites the same values.
		// Different bytes for an attempt that is already stored are refused.
		if (previous == attempt && current != null && !current.equals(encoded)) {
			throw new IllegalArgumentException("El PDF de este intento ya existe con contenido diferente; no se reemplazó.");
		}
		// A newer uncertainty probe may have found an older accepted PDF. Keep the
		// current official representation unless this attempt is an actual success.
		if (previous != 0 && previous != attempt && current != null && !"SENT".equals(status)
				&& "SENT".equals(DB.getSQLValueStringEx(tx,
					"SELECT Status FROM adempiere.AJ_DTEDispatch WHERE AJ_DTEDispatch_ID=? AND C_Invoice_ID=? AND AD_Client_ID=?",
					previous, invoice, client))) {
			// Leaves the stored PDF and attempt untouched. For example, if stored attempt 7 is
			// SENT and this call brings attempt 9 in UNCERTAIN, attempt 7's PDF stays.
			return;
		}
		// Record and field write rights are checked again right before the update, while the row
		// lock is held.
		AssistantSecurity.requireRecordWrite(ctx, MInvoice.Table_ID, invoice, tx);
		AssistantSecurity.requireFieldsWrite(ctx, MInvoice.Table_ID, DATA, ATTEMPT);
		int changed = DB.executeUpdateEx(
				"UPDATE adempiere.C_Invoice SET DTE_PDFBase64=?,DTE_PDFDispatch_ID=? "
				+ "WHERE C_Invoice_ID=? AND AD_Client_ID=? AND IsSOTrx='Y'",
				new Object[] { encoded, attempt, invoice, client }, tx);
		// Exactly one row must change; otherwise an error is raised instead of returning normally.
		if (changed != 1) throw new SecurityException("La factura cambió; no se guardó el PDF.");
	}

	/**
	 * Decoded PDF together with the dispatch id and status it was stored under.
	 */
	public record Stored(byte[] bytes, int attempt, String status) {
	}

	/**
	 * Returns the stored PDF only when its attempt is an EMIT dispatch of the same invoice, client
	 * and organization in SENT, UNCERTAIN or RESOLVED. Otherwise it returns null. A blank stored
	 * column also decodes to null and is reported the same way.
	 */
	static Stored current(Properties ctx, int invoice) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoice, null);
			AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, DATA, ATTEMPT);
			String sql = "SELECT i.DTE_PDFBase64,d.AJ_DTEDispatch_ID,d.Status FROM adempiere.C_Invoice i "
				+ "JOIN adempiere.AJ_DTEDispatch d ON d.AJ_DTEDispatch_ID=i.DTE_PDFDispatch_ID "
				+ "AND d.C_Invoice_ID=i.C_Invoice_ID AND d.AD_Client_ID=i.AD_Client_ID "
				+ "AND d.AD_Org_ID=i.AD_Org_ID "
				+ "WHERE i.C_Invoice_ID=? AND i.AD_Client_ID=? AND i.IsSOTrx='Y' "
				+ "AND d.Action='EMIT' AND d.Status IN('SENT','UNCERTAIN','RESOLVED')";
			try (PreparedStatement p = DB.prepareStatement(sql, null)) {
				p.setInt(1, invoice);
				p.setInt(2, Env.getAD_Client_ID(ctx));
				try (ResultSet r = p.executeQuery()) {
					if (!r.next()) return null;
					byte[] bytes = decode(r.getString(1));
					return bytes == null ? null
						: new Stored(bytes, r.getInt(2), r.getString(3));
				}
			} catch (SQLException ex) {
				throw new AdempiereException("No se pudo recuperar el PDF Base64 de la factura.", ex);
			}
		});
	}

	/**
	 * Unlike current, this returns bytes only when the stored PDF belongs to the requested attempt
	 * and that attempt is SENT. In every other case the query finds no value and the result is
	 * null.
	 */
	static byte[] load(Properties ctx, int invoice, int attempt) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoice, null);
			AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, DATA, ATTEMPT);
			String encoded = DB.getSQLValueStringEx(null,
				"SELECT i.DTE_PDFBase64 FROM adempiere.C_Invoice i "
				+ "JOIN adempiere.AJ_DTEDispatch d ON d.AJ_DTEDispatch_ID=i.DTE_PDFDispatch_ID "
				+ "AND d.C_Invoice_ID=i.C_Invoice_ID AND d.AD_Client_ID=i.AD_Client_ID "
				+ "AND d.AD_Org_ID=i.AD_Org_ID "
				+ "WHERE i.C_Invoice_ID=? AND i.AD_Client_ID=? AND i.IsSOTrx='Y' "
				+ "AND d.AJ_DTEDispatch_ID=? AND d.Action='EMIT' AND d.Status='SENT'",
				invoice, Env.getAD_Client_ID(ctx), attempt);
			return decode(encoded);
		});
	}

	/**
	 * Skips models that lack either column. On a new invoice it clears both columns, so no PDF
	 * value arrives with a new record. On an existing invoice it refuses any change to either
	 * column.
	 */
	public static void guardModel(MInvoice invoice, boolean newRecord) {
		if (invoice.get_ColumnIndex(DATA) < 0 || invoice.get_ColumnIndex(ATTEMPT) < 0) {
			return;
		}
		if (newRecord) {
			invoice.set_ValueOfColumn(DATA, null);
			invoice.set_ValueOfColumn(ATTEMPT, null);
		} else if (invoice.is_ValueChanged(DATA) || invoice.is_ValueChanged(ATTEMPT)) {
			throw new AdempiereException("El PDF BCN se administra desde el servicio de facturación; no se edita manualmente.");
		}
	}
}
