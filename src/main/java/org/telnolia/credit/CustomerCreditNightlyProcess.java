/*
 * Runs as a server process with no parameters and passes its context, table ID and record ID to
 * CustomerCreditNoticeService, returning that service's message as the process result.
 */
package org.telnolia.credit;

import org.compiere.process.SvrProcess;

/** Ejecuta el servicio de avisos de crédito de clientes sobre el registro del proceso. */
public final class CustomerCreditNightlyProcess extends SvrProcess {
	public static final String PROCESS_VALUE = "CustomerCreditNightly";

	@Override
	protected void prepare() {
		// Sin parámetros.
	}

	@Override
	protected String doIt() {
		return new CustomerCreditNoticeService().execute(getCtx(), getTable_ID(), getRecord_ID());
	}
}
