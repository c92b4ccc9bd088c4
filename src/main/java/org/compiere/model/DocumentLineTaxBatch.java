/*
 * Defers a document's line tax recalculation to the end of the outermost scope opened for that
 * header on the current thread. begin registers shared State in a thread-local map keyed by the
 * header's record, transaction and session context. The first begin for a key owns it and later
 * ones join it. defer stores the update in that State, and only the last stored update runs.
 * complete on the owner unregisters the key and then runs the update, while close discards it.
 * Both must be called on the creating thread.
 */
package org.compiere.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.adempiere.exceptions.AdempiereException;

/**
 * Defers line tax recalculation for one document header until the owner batch completes.
 */
public final class DocumentLineTaxBatch implements AutoCloseable {
	private static final ThreadLocal<Map<Key, State>> ACTIVE = new ThreadLocal<>();

	private final Key key;
	private final PO header;
	private final State state;
	private final boolean owner;
	/**
	 * Captured at construction so complete and close can reject calls made from any other thread.
	 */
	private final Thread thread = Thread.currentThread();
	private boolean closed;

	private DocumentLineTaxBatch(PO header, Key key, State state, boolean owner) {
		this.header = header;
		this.key = key;
		this.state = state;
		this.owner = owner;
	}

	/**
	 * Open a per-header deferral scope for the current thread.
	 *
	 * <p>The first scope for a header owns deferred update execution; nested scopes just join it.</p>
	 *
	 * @param header Saved unprocessed parent document.
	 * @return Scope for the current operation.
	 */
	public static DocumentLineTaxBatch begin(PO header) {
		String transaction = header.get_TrxName();
		// Unsaved, transactionless or processed headers get an inert scope with null key and
		// state, so defer finds nothing for them and complete only marks the scope closed.
		if (header.get_ID() <= 0 || transaction == null || transaction.isEmpty()
				|| header.get_ValueAsBoolean("Processed"))
			return new DocumentLineTaxBatch(header, null, null, false);
		Key key = new Key(header);
		Map<Key, State> active = ACTIVE.get();
		if (active == null) {
			active = new HashMap<>();
			ACTIVE.set(active);
		}
		State state = active.get(key);
		boolean owner = state == null;
		if (owner) {
			state = new State();
			active.put(key, state);
		}
		return new DocumentLineTaxBatch(header, key, state, owner);
	}

	/**
	 * Stores a recalculation to run when the owner scope completes.
	 *
	 * @param header Line parent.
	 * @param update Recalculation operation.
	 * @return {@code true} when the current thread defers the update; otherwise {@code false}.
	 */
	public static boolean defer(PO header, BooleanSupplier update) {
		Map<Key, State> active = ACTIVE.get();
		if (active == null)
			return false;
		State state = active.get(new Key(header));
		if (state == null)
			return false;
		// Replaces any earlier supplier, so a batch runs at most one recalculation: the most
		// recently deferred one.
		state.update = Objects.requireNonNull(update, "update");
		return true;
	}

	/**
	 * Commits the scope and executes the deferred update only for the owner scope.
	 */
	public void complete() {
		requireOwnerThread();
		if (closed)
			throw new IllegalStateException("Line batch already closed");
		// Rebuilding the key detects a header whose ID, transaction or session context changed
		// since begin; the scope is discarded first, so the deferred update never runs.
		if (key != null && !key.equals(new Key(header))) {
			close();
			throw new SecurityException("La identidad o transacci\u00f3n del documento cambi\u00f3 durante el lote");
		}
		if (owner) {
			// The key is unregistered and the update cleared before it runs, so a defer for this
			// header during the update returns false. Because closed is set first, a later close
			// does nothing even if the update fails.
			remove();
			closed = true;
			BooleanSupplier update = state.update;
			state.update = null;
			if (update != null && !update.getAsBoolean())
				throw new AdempiereException("No fue posible recalcular los impuestos del documento");
		} else {
			closed = true;
		}
	}

	/**
	 * Discards deferred state and ends the scope.
	 */
	@Override
	public void close() {
		requireOwnerThread();
		if (closed)
			return;
		if (owner) {
			remove();
			state.update = null;
		}
		closed = true;
	}

	private void requireOwnerThread() {
		if (Thread.currentThread() != thread)
			throw new IllegalStateException("Line batch belongs to another thread");
	}

	private void remove() {
		Map<Key, State> active = ACTIVE.get();
		// The identity check avoids removing an entry that a later begin re-created for the same
		// key.
		if (active != null && active.get(key) == state) {
			active.remove(key);
			if (active.isEmpty())
				ACTIVE.remove();
		}
	}

	private record Key(int table, int record, int client, int organization, String transaction,
			String user, String role, String sessionClient, String sessionOrganization) {
		private Key(PO header) {
			this(header.get_Table_ID(), header.get_ID(), header.getAD_Client_ID(), header.getAD_Org_ID(),
					header.get_TrxName(), header.getCtx().getProperty("#AD_User_ID", ""),
					header.getCtx().getProperty("#AD_Role_ID", ""),
					header.getCtx().getProperty("#AD_Client_ID", ""),
					header.getCtx().getProperty("#AD_Org_ID", ""));
		}
	}

	private static final class State {
		private BooleanSupplier update;
	}

}
