/*
 * Builds SQL fragments that decide whether an imported vendor invoice counts as rejected and how
 * its final state is labeled, and enforces that rule before a claim is sent. rejectedSql combines
 * a confirmed claim with a state row whose local decision, provider codes, descriptions or claim
 * action match the rejection sets. finalStateSql reuses it as the first branch of a labeling CASE.
 * The table alias is concatenated into the SQL, so each public builder accepts only three known
 * aliases. requireEligible locks the import row and runs rejectedSql in the caller's transaction.
 */
package org.telnolia.process.gdexpress;

import java.util.Set;
import java.util.stream.Collectors;

import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/** Identifies rejected vendor invoices excluded from matching and generation. */
public final class VendorInvoiceEligibility
{
	/**
	 * These values are compared after upper(trim()) in SQL, so they must stay uppercase and
	 * trimmed here; they are inlined as quoted literals.
	 */
	private static final Set<String> REJECTED_CODES = Set.of("REJECTED", "RECHAZADO");
	private static final Set<String> REJECTED_DESCRIPTIONS = Set.of(
		"RECHAZADO", "DTE RECHAZADO", "DOCUMENTO RECHAZADO", "RECHAZADO COMERCIALMENTE",
		"RECHAZADO POR EL RECEPTOR", "RECHAZADO POR EL SII", "RECHAZADO ANTE EL SII");
	private static final Set<String> REJECTED_ACTIONS = Set.of("RCD", "RFP", "RFT", "1", "3", "4");
	
	private VendorInvoiceEligibility() { }
	
	/** SQL fragment selecting documents rejected by a confirmed claim, local Eureka review or reported state. */
	public static String rejectedSql(String alias) {
		// Only these three aliases are accepted; any other throws, and null throws a
		// NullPointerException from the set lookup.
		if (!Set.of("vii", "ii", "AJC_VendorInvoiceImport").contains(alias))
			throw new IllegalArgumentException("Alias de importación no permitido.");
		// A state row counts only when client, org, import id and external id all match the
		// import, so a row describing a different external id never marks the document rejected.
		return "(" + confirmedClaimSql(alias) + " OR EXISTS (SELECT 1 FROM adempiere.AJ_VendorInvoiceState vs" +
			" WHERE vs.AD_Client_ID=" + alias + ".AD_Client_ID AND vs.AD_Org_ID=" + alias + ".AD_Org_ID" +
			" AND vs.AJC_VendorInvoiceImport_ID=" + alias + ".AJC_VendorInvoiceImport_ID" +
			" AND vs.ExternalId=" + alias + ".AJ_GDExpressCode" +
			" AND (vs.LocalDecision='REJECTED' OR " + in("vs.CommercialCode", REJECTED_CODES) + " OR " +
			in("vs.FiscalCode", REJECTED_CODES) + " OR " + in("vs.CommercialDescription", REJECTED_DESCRIPTIONS) +
			" OR " + in("vs.FiscalDescription", REJECTED_DESCRIPTIONS) + " OR " +
			in("vs.ClaimAction", REJECTED_ACTIONS) + ")))";
	}
	
	/** SQL condition linking a local claim to exactly one imported document identity. */
	public static String claimIdentitySql(String alias) {
		if (!Set.of("vii", "ii", "AJC_VendorInvoiceImport").contains(alias))
			throw new IllegalArgumentException("Alias de importación no permitido.");
		// The claim's numeric type and folio are cast to text to compare with the import's text
		// columns; for example, DocumentType 33 and Folio 1500 match EK_SIICode '33' and AJ_DocNo
		// '1500'.
		return "vc.AD_Client_ID=" + alias + ".AD_Client_ID AND vc.AD_Org_ID=" + alias + ".AD_Org_ID" +
			" AND vc.AJC_VendorInvoiceImport_ID=" + alias + ".AJC_VendorInvoiceImport_ID" +
			" AND vc.DocumentType::text=" + alias + ".EK_SIICode AND vc.Folio::text=" + alias + ".AJ_DocNo" +
			" AND vc.SupplierRut=" + alias + ".Value";
	}
	
	private static String confirmedClaimSql(String alias) {
		// Only CONFIRMED claims count as a rejection. finalStateSql labels SENDING and UNCERTAIN
		// separately, and FAILED claims are not considered at all.
		return "EXISTS (SELECT 1 FROM adempiere.AJ_VendorInvoiceClaim vc WHERE " + claimIdentitySql(alias) +
			" AND vc.Status='CONFIRMED')";
	}
	
	/** SQL fragment classifying imported vendor documents by their final state. */
	public static String finalStateSql(String alias) {
		final String repair = "('ACEPTADO CON REPAROS','ACEPTADA CON REPAROS','ACCEPTED_WITH_REPAIRS','ACCEPTED_WITH_OBJECTIONS')";
		final String accepted = "('ACEPTADO','ACEPTADA','ACCEPTED','ACEPTADO EL CONTENIDO DEL DOCUMENTO','ACEPTA CONTENIDO DTE')";
		String repairCondition = "", acceptedCondition = "";
		// Builds two OR chains over the four provider columns, each normalized with COALESCE, trim
		// and upper, so NULL compares as an empty string and never matches.
		for (String column : new String[] { "CommercialCode", "CommercialDescription", "FiscalCode", "FiscalDescription" }) {
			String value = "upper(trim(COALESCE(vs." + column + ",'')))";
			repairCondition += (repairCondition.isEmpty() ? "" : " OR ") + value + " IN " + repair;
			acceptedCondition += (acceptedCondition.isEmpty() ? "" : " OR ") + value + " IN " + accepted;
		}
		final String identity = "vs.AD_Client_ID=" + alias + ".AD_Client_ID AND vs.AD_Org_ID=" + alias +
			".AD_Org_ID AND vs.AJC_VendorInvoiceImport_ID=" + alias + ".AJC_VendorInvoiceImport_ID" +
			" AND vs.ExternalId=" + alias + ".AJ_GDExpressCode";
		// Branch order sets precedence: rejected, then pending claim, then accepted with
		// objections, then accepted, else Pendiente. A claim action of 0, 2, ACD or ERM also
		// counts as accepted.
		return "(CASE WHEN " + rejectedSql(alias) + " THEN 'Rechazado'" +
			" WHEN EXISTS (SELECT 1 FROM adempiere.AJ_VendorInvoiceClaim vc WHERE " + claimIdentitySql(alias) +
			" AND vc.Status IN ('SENDING','UNCERTAIN')) THEN 'Rechazo pendiente de confirmación'" +
			" WHEN EXISTS (SELECT 1 FROM adempiere.AJ_VendorInvoiceState vs WHERE " + identity +
			" AND (" + repairCondition + ")) THEN 'Aceptado con reparos'" +
			" WHEN EXISTS (SELECT 1 FROM adempiere.AJ_VendorInvoiceState vs WHERE " + identity +
			" AND ((" + acceptedCondition + ") OR upper(trim(COALESCE(vs.ClaimAction,''))) IN ('0','2','ACD','ERM')))" +
			" THEN 'Aceptado' ELSE 'Pendiente' END)";
	}
	
	private static String in(String column, Set<String> values) {
		// Sorted so the generated SQL text is the same on every call, whatever the set's iteration
		// order.
		return "upper(trim(COALESCE(" + column + ",''))) IN (" +
			values.stream().sorted().map(value -> "'" + value + "'").collect(Collectors.joining(",")) + ")";
	}
	
	/** Locks the imported row itself and rejects documents already excluded from generation/reconciliation. */
	public static void requireEligible(X_AJC_VendorInvoiceImport source) throws AdempiereUserError {
		String tx = source.get_TrxName();
		// The import must be bound to a transaction, because the FOR UPDATE lock below lasts only
		// as long as that transaction.
		if (tx == null)
			throw new IllegalArgumentException("La operación requiere una transacción sobre la importación.");
		int id = DB.getSQLValueEx(tx,
			"SELECT vii.AJC_VendorInvoiceImport_ID FROM adempiere.AJC_VendorInvoiceImport vii" +
				" WHERE vii.AJC_VendorInvoiceImport_ID=? AND vii.AD_Client_ID=? FOR UPDATE",
			source.get_ID(), source.getAD_Client_ID());
		if (id != source.get_ID())
			throw new AdempiereUserError("No se encontró la importación de la compañía.");
		// Evaluated on the locked row within the caller's transaction; any matching rejection
		// source refuses the operation.
		if (DB.getSQLValueEx(tx,
			"SELECT COUNT(*) FROM adempiere.AJC_VendorInvoiceImport vii" +
				" WHERE vii.AJC_VendorInvoiceImport_ID=? AND vii.AD_Client_ID=? AND " + rejectedSql("vii"),
			source.get_ID(), source.getAD_Client_ID()) > 0)
			throw new AdempiereUserError("La factura está rechazada y excluida de conciliación y generación de facturas.");
	}
}
