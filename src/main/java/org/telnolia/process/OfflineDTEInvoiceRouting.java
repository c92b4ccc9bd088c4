/*
 * SQL fragments and a guard that keep a classic send away from sales invoices already handled by
 * the offline send process. lockForClassicSend locks the invoice row and throws when it already
 * has an offline TED or a send status. The fragments use the aliases i and dt, so they only work
 * inside queries that define both.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.util.DB;

final class OfflineDTEInvoiceRouting
{
	/**
	 * Must list the same codes as INVOICE_TYPES; the SQL and Java checks rely on the two agreeing.
	 */
	static final String INVOICE_TYPE_SQL = "('33','34','110')";
	private static final Set<String> INVOICE_TYPES = Set.of("33","34","110");
	/**
	 * Yields NULL unless the trimmed document number is all digits, so a NULL folio makes the
	 * BETWEEN tests false: " 150 " gives 150, "F-150" gives NULL.
	 */
	private static final String FOLIO_SQL = "(CASE WHEN btrim(i.DocumentNo) ~ '^[0-9]+$' THEN btrim(i.DocumentNo)::numeric END)";
	/**
	 * A CAF counts only when it and its organization are active, the organization has an
	 * environment set, the SII code matches, and the folio lies within the CAF range and the
	 * positive int range.
	 */
	static final String AVAILABLE_CAF_SQL = "EXISTS (SELECT 1 FROM adempiere.AJ_DTECAF caf JOIN adempiere.AD_Org o ON "
			+ "o.AD_Org_ID=caf.AD_Org_ID AND o.AD_Client_ID=caf.AD_Client_ID WHERE caf.AD_Client_ID=i.AD_Client_ID "
			+ "AND caf.AD_Org_ID=i.AD_Org_ID AND caf.IsActive='Y' AND o.IsActive='Y' "
			+ "AND NULLIF(btrim(o.AJ_DTEBoxEnvironment),'') IS NOT NULL AND caf.EK_SIICode=dt.EK_SIICode "
			+ "AND " + FOLIO_SQL + " BETWEEN caf.FolioDesde AND caf.FolioHasta "
			+ "AND " + FOLIO_SQL + " BETWEEN 1 AND 2147483647)";
	static final String HAS_OFFLINE_TED_SQL = "NULLIF(btrim(i.AJ_OfflineTED),'') IS NOT NULL";

	private OfflineDTEInvoiceRouting()
	{
	}

	/** True for sales documents whose SII code is 33, 34 or 110. */
	static boolean isSalesInvoice(MInvoice invoice, String siiCodeDocType)
	{
		return invoice.isSOTrx() && INVOICE_TYPES.contains(siiCodeDocType);
	}

	/**
	 * While the offline send process is active, locks the invoice row and refuses a classic send
	 * when the invoice already has an offline TED or send status.
	 */
	static void lockForClassicSend(MInvoice invoice)
	{
		MDocType target = MDocType.get(invoice.getCtx(), invoice.getC_DocTypeTarget_ID());
		// Returns without locking when the target type is not 33, 34 or 110, or when no active
		// process with this value and class name is registered.
		if (!isSalesInvoice(invoice, target.get_ValueAsString("EK_SIICode")) || DB.getSQLValueEx(
				invoice.get_TrxName(), "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE "
						+ "Value=? AND Classname=? AND IsActive='Y'",
				"AJ_SendPendingGDExpressInvoices", EKProcessSendPendingGDExpressInvoices.class.getName()) <= 0)
		{
			return;
		}
		String sql = "SELECT i.AJ_OfflineStatus, " + HAS_OFFLINE_TED_SQL + " FROM adempiere.C_Invoice i "
				+ "JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocTypeTarget_ID AND dt.AD_Client_ID=i.AD_Client_ID "
				+ "WHERE i.C_Invoice_ID=? AND i.AD_Client_ID=? AND i.IsSOTrx='Y' AND dt.EK_SIICode IN " + INVOICE_TYPE_SQL
				+ " AND (" + HAS_OFFLINE_TED_SQL + " OR i.AJ_OfflineStatus IN ('P','E','S') OR " + AVAILABLE_CAF_SQL
				+ ") FOR UPDATE OF i";
		try (PreparedStatement ps = DB.prepareStatement(sql, invoice.get_TrxName()))
		{
			ps.setInt(1, invoice.getC_Invoice_ID());
			ps.setInt(2, invoice.getAD_Client_ID());
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					String status = rs.getString(1);
					// Throws when a non-blank TED is present or the status is P, E or S.
					if (rs.getBoolean(2)
							|| (status != null && Set.of("P","E","S").contains(status)))
						throw new AdempiereException("La factura ya tiene un TED o estado de envío con CAF. Revise el proceso de envío offline.");
				}
			}
		}
		catch (SQLException ex)
		{
			throw new AdempiereException("No se pudo comprobar si la factura tiene un envío con CAF.", ex);
		}
	}
}
