/*
 * Coordinates workshop stage changes per client through PostgreSQL transaction-scoped advisory
 * locks: shared holders run together, an exclusive holder waits for and blocks them, and the
 * database releases the lock only at commit or rollback.
 */
package org.telnolia.workshop;

import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Client-wide advisory workflow protection for transaction-bound changes. */
final class WorkshopWorkflowLock {

	private WorkshopWorkflowLock() {
	}

	/** Takes the client's workflow lock in shared mode until the transaction ends. */
	static void shared(int clientId, String transaction) {
		lock(clientId, transaction, true);
	}

	/** Takes the client's workflow lock in exclusive mode until the transaction ends. */
	static void exclusive(int clientId, String transaction) {
		lock(clientId, transaction, false);
	}

	private static void lock(int clientId, String transaction, boolean shared) {
		// Trx.get with false never creates a transaction, so a name with no open transaction is
		// rejected.
		if (clientId <= 0 || transaction == null || Trx.get(transaction, false) == null) {
			throw new IllegalArgumentException(
					"La configuración y los cambios de etapa requieren una transacción activa de la compañía.");
		}
		String function = shared ? "pg_advisory_xact_lock_shared" : "pg_advisory_xact_lock";
		// The key pairs a hash of a fixed name with the client id, so different clients never
		// contend.
		DB.getSQLValueEx(transaction,
				"SELECT 1 FROM (SELECT " + function + "(hashtext('AJ_WorkshopStage'),?)) workflow_lock",
				clientId);
	}
}
