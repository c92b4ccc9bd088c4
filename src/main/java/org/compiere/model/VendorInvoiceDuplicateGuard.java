/*
 * Rejects a vendor invoice whose document number another invoice of the same client, organization
 * and business partner already uses, through one count query in the invoice's own transaction.
 */
package org.compiere.model;

import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * Prevents two purchase invoices of the same vendor, document type and organization
 * from using the same SII folio.
 */
public final class VendorInvoiceDuplicateGuard
{
	private VendorInvoiceDuplicateGuard()
	{
	}

	public static void validate(MInvoice invoice) throws AdempiereUserError
	{
		// Sales invoices are refused outright.
		if (invoice.isSOTrx())
			throw new AdempiereUserError(
				"La conciliación SII de compras requiere una factura de proveedor.");

		String documentNo = invoice.getDocumentNo();
		// A whitespace-only number is rejected, but the query below compares the number untrimmed.
		if (documentNo == null || documentNo.trim().isEmpty())
			throw new AdempiereUserError("El documento SII no tiene un folio válido.");

		// Uncommitted rows of the same transaction count. The invoice's own ID is excluded, and a
		// new invoice with ID 0 excludes nothing. Another row matches when its non-zero C_DocType_ID
		// equals this doc type or its target type equals this target type. Voided and reversed
		// invoices are ignored; no active filter applies.
		int duplicate = DB.getSQLValueEx(invoice.get_TrxName(),
			"SELECT COUNT(*) FROM C_Invoice "
			+ "WHERE AD_Client_ID=? AND AD_Org_ID=? AND C_BPartner_ID=? "
			+ "AND DocumentNo=? AND C_Invoice_ID<>? "
			+ "AND DocStatus NOT IN ('VO','RE') "
			+ "AND ((C_DocType_ID=? AND C_DocType_ID<>0) OR C_DocTypeTarget_ID=?)",
			invoice.getAD_Client_ID(), invoice.getAD_Org_ID(),
			invoice.getC_BPartner_ID(), documentNo, invoice.getC_Invoice_ID(),
			invoice.getC_DocType_ID(), invoice.getC_DocTypeTarget_ID());
		if (duplicate > 0)
			throw new AdempiereUserError(
				"El folio SII ya está registrado para este proveedor, tipo de documento "
				+ "y organización. Revise la factura existente y la asociación de la conciliación.");
	}
}
