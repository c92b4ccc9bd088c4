/*
 * Reconciles pending credit rows in status P for the session's client in batches of 100,
 * optionally narrowed to one partner, invoice, order or shipment given as process parameters. doIt
 * first checks permission through authorized. It then fixes an upper bound on the row ID, so rows
 * created during the run are left out. Finally it pages forward by ID, passing each ID to
 * CustomerCreditPendingService.reconcile and summing what that returns. All queries and
 * reconciliation use the process transaction.
 */
package org.telnolia.credit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CustomerCreditPendingService;
import org.compiere.model.CustomerCreditService;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Concilia por lotes los pendientes de crédito en estado P de la compañía, hasta el último existente al iniciar. */
public final class CustomerCreditPendingReconcileProcess extends SvrProcess {
	/**
	 * Filter IDs read in prepare; zero means no filter on that column, because the batch query
	 * tests ?=0 OR column=?.
	 */
	private int partnerId;
	private int invoiceId;
	private int orderId;
	private int inOutId;

	@Override
	protected void prepare() {
		if (getParameter() == null) return;
		for (ProcessInfoParameter p : getParameter()) {
			if (p.getParameter() == null) continue;
			// Each non-null parameter is cast to Number, so a value of another type throws
			// ClassCastException.
			int value = ((Number) p.getParameter()).intValue();
			if ("C_BPartner_ID".equals(p.getParameterName())) partnerId = value;
			else if ("C_Invoice_ID".equals(p.getParameterName())) invoiceId = value;
			else if ("C_Order_ID".equals(p.getParameterName())) orderId = value;
			else if ("M_InOut_ID".equals(p.getParameterName())) inOutId = value;
		}
	}

	@Override
	protected String doIt() {
		if (!authorized()) throw new AdempiereException("La sesión no tiene permiso para conciliar crédito.");
		long last = 0;
		final long upperBound;
		// Takes the highest pending ID at start; COALESCE gives 0 when there is none, so the first
		// batch is empty and the loop ends at once.
		try (PreparedStatement ps = DB.prepareStatement("SELECT COALESCE(MAX(AJ_CreditPending_ID),0) FROM adempiere.AJ_CreditPending WHERE AD_Client_ID=? AND Status='P'", get_TrxName())) {
			ps.setInt(1, Env.getAD_Client_ID(getCtx()));
			try (ResultSet rs = ps.executeQuery()) { rs.next(); upperBound = rs.getLong(1); }
		} catch (Exception ex) {
			throw new AdempiereException("No fue posible delimitar la conciliación.", ex);
		}
		int inspected = 0;
		int changed = 0;
		for (;;) {
			// Keyset paging: each batch starts after the last ID handled, so rows that reconcile
			// moves out of status P do not shift later pages; e.g. with pending IDs 5, 9 and 12,
			// the first batch reads all three and sets last to 12, and the second batch is empty.
			try (PreparedStatement ps = DB.prepareStatement("SELECT AJ_CreditPending_ID FROM adempiere.AJ_CreditPending WHERE AD_Client_ID=? AND Status='P' AND AJ_CreditPending_ID>? AND (?=0 OR C_BPartner_ID=?) AND (?=0 OR C_Invoice_ID=?) AND (?=0 OR C_Order_ID=?) AND (?=0 OR M_InOut_ID=?) AND AJ_CreditPending_ID<=? ORDER BY AJ_CreditPending_ID LIMIT 100", get_TrxName())) {
				ps.setInt(1, Env.getAD_Client_ID(getCtx())); ps.setLong(2,last); ps.setInt(3,partnerId); ps.setInt(4,partnerId); ps.setInt(5,invoiceId); ps.setInt(6,invoiceId); ps.setInt(7,orderId); ps.setInt(8,orderId); ps.setInt(9,inOutId); ps.setInt(10,inOutId); ps.setLong(11,upperBound);
				boolean any=false;
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) { any=true; last=rs.getLong(1); inspected++; changed += CustomerCreditPendingService.reconcile(getCtx(), last, get_TrxName()); }
				}
				// An empty batch is the only way out of the loop.
				if (!any) break;
			} catch (Exception ex) {
				throw new AdempiereException("No fue posible conciliar la bandeja de crédito.", ex);
			}
		}
		return "Conciliación: " + changed + " resueltos, " + inspected + " revisados.";
	}

	private boolean authorized() {
		// With a partner given, permission comes only from canEditCredit for that partner;
		// otherwise the client's first active standard credit configuration must exist and
		// requireConfigurationConfigure must not throw, and any RuntimeException counts as a
		// denial.
		if (partnerId > 0) return CustomerCreditPendingService.canEditCredit(getCtx(), partnerId, get_TrxName());
		try {
			int config = DB.getSQLValueEx(get_TrxName(), "SELECT AJ_CreditConfiguration_ID FROM adempiere.AJ_CreditConfiguration WHERE AD_Client_ID=? AND IsStandard='Y' AND IsActive='Y' ORDER BY AJ_CreditConfiguration_ID LIMIT 1", Env.getAD_Client_ID(getCtx()));
			if (config <= 0) return false;
			CustomerCreditService.requireConfigurationConfigure(getCtx(), config, get_TrxName());
			return true;
		} catch (RuntimeException denied) { return false; }
	}
}
