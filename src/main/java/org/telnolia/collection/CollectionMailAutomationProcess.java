/*
 * Runs as a server process with no parameters, the one the schedule names (Value
 * CollectionMailAutomation), and returns the collection-mail pass's summary as the process result.
 */
package org.telnolia.collection;

import org.compiere.process.SvrProcess;

/** Ejecuta la pasada diaria de correos de cobranza. */
public final class CollectionMailAutomationProcess extends SvrProcess {
	public static final String PROCESS_VALUE = "CollectionMailAutomation";

	@Override
	protected void prepare() {
		// Sin parámetros.
	}

	@Override
	protected String doIt() {
		return CollectionMailAutomation.execute(getCtx());
	}
}
