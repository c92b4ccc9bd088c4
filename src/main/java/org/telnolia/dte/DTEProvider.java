/*
 * Contract that emits an invoice's electronic document and returns a DTEResult.
 */
package org.telnolia.dte;

import org.compiere.model.MInvoice;

public interface DTEProvider {
	DTEResult send(MInvoice invoice) throws Exception;
}
