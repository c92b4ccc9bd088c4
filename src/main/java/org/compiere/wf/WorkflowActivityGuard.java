/*
 * Holds a per-thread, reference-counted PostgreSQL transaction-level advisory lock, keyed by
 * NAMESPACE and a workflow process id. The constructor either shares an entry already held on this
 * thread for the same transaction, or tries the lock without waiting in the given transaction or
 * in a new one it owns. close decrements the count. At zero it forgets the entry and rolls back
 * and closes an owned transaction, which releases the lock.
 */
package org.compiere.wf;

import java.util.HashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Trx;

final class WorkflowActivityGuard implements AutoCloseable
{
	private static final int NAMESPACE = 1464226371;
	private static final ThreadLocal<Map<Integer, Entry>> HELD =
		ThreadLocal.withInitial(HashMap::new);

	private static final class Entry
	{
		final Trx transaction;
		final boolean owned;
		int references = 1;

		Entry(Trx transaction, boolean owned)
		{
			this.transaction = transaction;
			this.owned = owned;
		}
	}

	private final int processId;
	private final Entry entry;
	private boolean closed;

	WorkflowActivityGuard(int processId, Trx requestedTransaction)
	{
		this.processId = processId;
		if (requestedTransaction != null)
		{
			String transactionName = requestedTransaction.getTrxName();
			// The transaction passed in must still be the one registered under its name.
			if (Trx.get(transactionName, false) != requestedTransaction)
				throw new AdempiereException(
					"La transacción del flujo ya no está disponible.");
		}
		Entry existing = HELD.get().get(processId);
		// A transaction-level lock lasts until its transaction ends. A nested guard on the same
		// thread therefore only shares the entry and counts one more reference.
		if (existing != null)
		{
			if (requestedTransaction != null
				&& existing.transaction != requestedTransaction)
				throw new AdempiereException(
					"El flujo sigue activo en otra transacción de esta ejecución.");
			entry = existing;
			entry.references++;
			return;
		}

		boolean createdTransaction = requestedTransaction == null;
		Trx lockTransaction = createdTransaction
			? Trx.get(Trx.createTrxName("WFActivityGuard"), true)
			: requestedTransaction;
		try
		{
			int acquired = DB.getSQLValueEx(lockTransaction.getTrxName(),
				"SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END",
				NAMESPACE, processId);
			if (acquired != 1)
			{
				throw new AdempiereException(
					"El flujo todavía está siendo atendido. Espera a que termine e intenta nuevamente.");
			}
			entry = new Entry(lockTransaction, createdTransaction);
			HELD.get().put(processId, entry);
		}
		catch (RuntimeException | Error failure)
		{
			if (createdTransaction)
			{
				try
				{
					lockTransaction.rollback();
				}
				finally
				{
					lockTransaction.close();
				}
			}
			// The thread-local map is dropped once empty, so a failed attempt leaves no map on the
			// thread.
			if (HELD.get().isEmpty())
				HELD.remove();
			throw failure;
		}
	}

	@Override
	public void close()
	{
		// A second close is a no-op, so each guard gives up its reference only once.
		if (closed)
			return;
		closed = true;
		entry.references--;
		if (entry.references > 0)
			return;
		Map<Integer, Entry> held = HELD.get();
		held.remove(processId);
		if (held.isEmpty())
			HELD.remove();
		if (entry.owned)
		{
			try
			{
				entry.transaction.rollback();
			}
			finally
			{
				entry.transaction.close();
			}
		}
	}
}
