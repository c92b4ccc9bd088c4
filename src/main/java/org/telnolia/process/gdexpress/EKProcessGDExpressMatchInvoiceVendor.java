/*
 * Links vendor invoice import rows to completed or closed C_Invoice records of the same client,
 * partner, document type and invoice date, all inside the process transaction. doIt first clears
 * match flags left on rows that lost their link, then fills missing partner and document type on
 * import rows, and only then scans every import row that is not yet an exact match. For each row
 * the first candidate invoice that fits one of three rules (exact, document number with total
 * within 5%, or same total) is linked. setMatchStatus writes the link on both records and releases
 * any previous partner of either.
 */
package org.telnolia.process.gdexpress;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.compiere.model.MInvoice;
import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessGDExpressMatchInvoiceVendor extends SvrProcess {

	/**
	 * Read from the context once; 0 removes the client filter from every statement below, so all
	 * clients are processed.
	 */
	private final int p_AD_Client_ID = Env.getAD_Client_ID(Env.getCtx());

	@Override
	protected void prepare() {
	}

	@Override
	protected String doIt() throws Exception {

		// Cleaning comes first so rows whose link vanished are unflagged, and partner and document
		// type are filled before the query below, which skips rows where either is still null.
		cleanMissRecordsMatched();
		updatePartnerID();
		updateDocTypeID();

		// Rows already matched as MA or MD are selected again, so a later run can replace a
		// partial match with an exact one.
		String sql = "SELECT AJC_VendorInvoiceImport_ID, AD_Client_ID, C_BPartner_ID, C_DocType_ID, AJ_DocNo, GrandTotal, DateInvoiced "
			+ "FROM AJC_VendorInvoiceImport WHERE IsActive='Y' "
			+ "AND (AJ_MatchType <> 'EM' OR AJ_MatchType IS NULL) "
			+ "AND C_BPartner_ID IS NOT NULL "
			+ "AND C_DocType_ID IS NOT NULL "
			+ "AND AJ_DocNo IS NOT NULL "
			+ "AND GrandTotal IS NOT NULL";

		if (p_AD_Client_ID != 0)
			sql += " AND AD_Client_ID=" + p_AD_Client_ID;

		sql += " ORDER BY AD_Client_ID, DateInvoiced, AJ_DocNo";

		PreparedStatement pstmImport = DB.prepareStatement(sql, get_TrxName());
		ResultSet rsImport = pstmImport.executeQuery();

		int exMatchCount = 0;
		int paMatchCount = 0;

		while (rsImport.next()) {
			int import_client_id = rsImport.getInt("AD_Client_ID");
			int import_bp_id = rsImport.getInt("C_BPartner_ID");
			int import_dt_id = rsImport.getInt("C_DocType_ID");
			String import_docNo = rsImport.getString("AJ_DocNo");
			BigDecimal import_total = rsImport.getBigDecimal("GrandTotal");
			Timestamp import_date = rsImport.getTimestamp("DateInvoiced");

			// Candidates must share client, partner, document type and exact invoice date;
			// document number and total are compared in Java. An invoice linked to another import
			// row is a candidate only as this row's exact match, which takes it over.
			sql = "SELECT C_Invoice_ID, DocumentNo, GrandTotal "
				+ "FROM C_Invoice "
				+ "WHERE IsActive='Y' "
				+ "AND AD_Client_ID=? "
				+ "AND DocStatus IN ('CO','CL') "
				+ "AND C_BPartner_ID=? "
				+ "AND C_DocType_ID=? "
				+ "AND DateInvoiced =? "
				+ "AND (AJC_VendorInvoiceImport_ID IS NULL OR AJC_VendorInvoiceImport_ID=? "
				+ "OR ((AJ_MatchType <> 'EM' OR AJ_MatchType IS NULL) AND DocumentNo=? AND GrandTotal=?)) "
				+ "ORDER BY AD_Client_ID, DateInvoiced, Documentno";

			PreparedStatement pstmInvoice = DB.prepareStatement(sql, get_TrxName());
			pstmInvoice.setInt(1, import_client_id);
			pstmInvoice.setInt(2, import_bp_id);
			pstmInvoice.setInt(3, import_dt_id);
			pstmInvoice.setTimestamp(4, import_date);
			pstmInvoice.setInt(5, rsImport.getInt("AJC_VendorInvoiceImport_ID"));
			pstmInvoice.setString(6, import_docNo);
			pstmInvoice.setBigDecimal(7, import_total);
			ResultSet rsInvoice = pstmInvoice.executeQuery();

			// Candidates are tried in query order and each is tested against the exact, tolerance
			// and same-total rules in turn; the first that fits any rule wins and ends the loop.
			// For example, if invoice A has the same total but another number and invoice B is an
			// exact match, A is reached first and the row is linked to A as MD.
			while (rsInvoice.next()) {
				String invoice_docNo = rsInvoice.getString("DocumentNo");
				BigDecimal invoice_total = rsInvoice.getBigDecimal("GrandTotal");

				// import_docNo is never null here because the outer query requires AJ_DocNo; a
				// null invoice number simply compares unequal.
				boolean sameDocNo = import_docNo.equals(invoice_docNo);
				boolean sameTotal = import_total.compareTo(invoice_total) == 0;
				if (sameDocNo && sameTotal) {
					X_AJC_VendorInvoiceImport ii = new X_AJC_VendorInvoiceImport(getCtx(),
						rsImport.getInt("AJC_VendorInvoiceImport_ID"), get_TrxName());
					MInvoice i = new MInvoice(getCtx(), rsInvoice.getInt("C_Invoice_ID"), get_TrxName());

					if (setMatchStatus(ii, i, "EM")) {}

					// Counted whatever setMatchStatus returns, while the two partial branches
					// count only successful saves.
					exMatchCount++;

					DB.close(rsInvoice, pstmInvoice);
					break;
				}

				// Imported total within 5% of the invoice total
				BigDecimal fromTotal = invoice_total.subtract(invoice_total.multiply(new BigDecimal(0.05)));
				BigDecimal toTotal = invoice_total.add(invoice_total.multiply(new BigDecimal(0.05)));
				boolean sameTotalTolerance = import_total.compareTo(fromTotal) >= 0 && import_total.compareTo(toTotal) <= 0;

				// Reached only after the exact test failed, so here the numbers agree but the
				// totals differ by at most 5%.
				if (sameDocNo && sameTotalTolerance) {
					X_AJC_VendorInvoiceImport ii = new X_AJC_VendorInvoiceImport(getCtx(),
						rsImport.getInt("AJC_VendorInvoiceImport_ID"), get_TrxName());
					MInvoice i = new MInvoice(getCtx(), rsInvoice.getInt("C_Invoice_ID"), get_TrxName());

					if (setMatchStatus(ii, i, "MA")) paMatchCount++;

					DB.close(rsInvoice, pstmInvoice);
					break;
				}

				// Also reached when the numbers differ by more than the tolerance rule allows, so
				// equal totals alone are enough for MD.
				if (sameTotal) {
					X_AJC_VendorInvoiceImport ii = new X_AJC_VendorInvoiceImport(getCtx(),
						rsImport.getInt("AJC_VendorInvoiceImport_ID"), get_TrxName());
					MInvoice i = new MInvoice(getCtx(), rsInvoice.getInt("C_Invoice_ID"), get_TrxName());

					if (setMatchStatus(ii, i, "MD")) paMatchCount++;

					DB.close(rsInvoice, pstmInvoice);
					break;
				}
			}
			DB.close(rsInvoice, pstmInvoice);
		}
		DB.close(rsImport, pstmImport);

		return "Se asosian " + exMatchCount + " Coincidencias Exactas y " + paMatchCount + " Parciales.";
	}

	/**
	 * Writes the link in both directions, so each record points at the other and carries the same
	 * match type; another import row or invoice still linked to either of them is released.
	 */
	private boolean setMatchStatus(X_AJC_VendorInvoiceImport ii, MInvoice i, String matchType) {
		// Both updates bind these two values in the same order: first the invoice id, then the
		// import row id.
		Object[] link = { i.getC_Invoice_ID(), ii.getAJC_VendorInvoiceImport_ID() };
		DB.executeUpdateEx("UPDATE AJC_VendorInvoiceImport SET C_Invoice_ID=NULL, AJ_IsMatched='N', AJ_MatchType=NULL "
			+ "WHERE C_Invoice_ID=? AND AJC_VendorInvoiceImport_ID<>?", link, get_TrxName());
		DB.executeUpdateEx("UPDATE C_Invoice SET AJC_VendorInvoiceImport_ID=NULL, AJ_IsMatched='N', AJ_MatchType=NULL "
			+ "WHERE C_Invoice_ID<>? AND AJC_VendorInvoiceImport_ID=?", link, get_TrxName());
		ii.setC_Invoice_ID(i.getC_Invoice_ID());
		ii.setAJ_MatchType(matchType);
		ii.setAJ_IsMatched(true);

		i.set_CustomColumn("AJC_VendorInvoiceImport_ID", ii.getAJC_VendorInvoiceImport_ID());
		i.set_CustomColumn("AJ_MatchType", matchType);
		i.set_CustomColumn("AJ_IsMatched", true);

		// The import row is saved first; if that save fails, the invoice is not saved at all.
		return ii.save() && i.save();
	}

	private void updatePartnerID() {
		// i.Value is used as the LIKE pattern and MAX keeps the highest partner id among matches;
		// when nothing matches the column stays null and the row is skipped by the matching query.
		String sql = "UPDATE AJC_VendorInvoiceImport i "
			+ "SET C_BPartner_ID = ("
			+ "SELECT MAX(cbp.C_BPartner_ID) "
			+ "FROM C_BPartner cbp "
			+ "WHERE cbp.Value LIKE i.Value "
			+ "AND cbp.AD_Client_ID=i.AD_Client_ID) "
			+ "WHERE C_BPartner_ID IS NULL AND IsActive='Y'";

		if (p_AD_Client_ID != 0)
			sql += " AND AD_Client_ID=" + p_AD_Client_ID;

		DB.executeUpdate(sql, get_TrxName());
	}

	private void updateDocTypeID() {
		// Same approach for the document type: EK_SIICode is the pattern matched against SerNo
		// within the row's client.
		String sql = "UPDATE AJC_VendorInvoiceImport i "
			+ "SET C_DocType_ID = ("
			+ "SELECT MAX(cdt.C_DocType_ID) "
			+ "FROM C_DocType cdt "
			+ "WHERE cdt.SerNo LIKE i.EK_SIICode "
			+ "AND cdt.AD_Client_ID=i.AD_Client_ID) "
			+ "WHERE C_DocType_ID IS NULL AND IsActive='Y'";

		if (p_AD_Client_ID != 0)
			sql += " AND AD_Client_ID=" + p_AD_Client_ID;

		DB.executeUpdate(sql, get_TrxName());
	}

	/**
	 * A row keeps AJ_IsMatched or AJ_MatchType only while its link column is filled; each of the
	 * two tables is reset on its own link column.
	 */
	private void cleanMissRecordsMatched() {
		String sql = "UPDATE AJC_VendorInvoiceImport i "
			+ "SET AJ_IsMatched = 'N', AJ_MatchType = NULL "
			+ "WHERE C_Invoice_ID IS NULL "
			+ "AND (AJ_IsMatched='Y' OR AJ_MatchType IS NOT NULL)";

		if (p_AD_Client_ID != 0)
			sql += " AND AD_Client_ID=" + p_AD_Client_ID;

		DB.executeUpdate(sql, get_TrxName());

		sql = "UPDATE C_Invoice i "
			+ "SET AJ_IsMatched = 'N', AJ_MatchType = NULL "
			+ "WHERE AJC_VendorInvoiceImport_ID IS NULL "
			+ "AND (AJ_IsMatched='Y' OR AJ_MatchType IS NOT NULL)";

		if (p_AD_Client_ID != 0)
			sql += " AND AD_Client_ID=" + p_AD_Client_ID;

		DB.executeUpdate(sql, get_TrxName());
	}
}
