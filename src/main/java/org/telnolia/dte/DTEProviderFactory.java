/*
 * Picks the emitter for a sales invoice of the current client. It rejects unsaved, purchase or
 * foreign invoices before reading the configured handler.
 */
package org.telnolia.dte;

import org.compiere.model.MInvoice;
import org.compiere.util.Env;

public final class DTEProviderFactory {
	private DTEProviderFactory() {
	}

	public static DTEProvider getProvider(MInvoice invoice, GDExpressProvider.LegacySender legacy) {
		if (invoice == null || invoice.get_ID() <= 0
				|| !invoice.isSOTrx()
				|| invoice.getAD_Client_ID() != Env.getAD_Client_ID(invoice.getCtx())) {
			throw new SecurityException("Selecciona una factura de venta de la compañía actual.");
		}
		String handler = DTEConfiguration.selection(invoice.getCtx(), null).handler();
		// GDEXPRESS is used only when requireNoBcnEmission passes for the invoice. Any other
		// handler value, including null, falls through to BCN billing.
		if ("GDEXPRESS".equals(handler)) {
			DTEBillingService.requireNoBcnEmission(invoice.getCtx(), invoice.getC_Invoice_ID());
			return new GDExpressProvider(legacy);
		}
		// The returned lambda ignores its own checks and delegates to DTEBillingService.emit with
		// the document's context and id.
		return document -> new DTEBillingService()
				.emit(document.getCtx(), document.getC_Invoice_ID());
	}
}
