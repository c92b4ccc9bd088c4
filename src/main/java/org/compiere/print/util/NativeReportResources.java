/*
 * Collects the temporary AutoCloseable resources of one native report run and closes them only
 * once the group is closed and no Binding or Lease remains. bind makes the group current on the
 * thread so register can attach resources created there; retain keeps the group alive for work
 * outside the binding. Whichever of close, Binding.close or Lease.close finds the group closing
 * with zero bindings drains the resources and closes them, gathering failures into one exception.
 */
package org.compiere.print.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;

/**
 * Agrupa los recursos temporales de una lectura o exportación nativa y los
 * libera cuando el grupo está cerrado y no quedan vínculos ni arriendos activos.
 */
public final class NativeReportResources implements AutoCloseable {

	/**
	 * The group that register attaches to; each Binding restores the prior one, so groups nest.
	 */
	private static final ThreadLocal<NativeReportResources> CURRENT = new ThreadLocal<>();

	/**
	 * Identity-based, so distinct instances that compare equal are each kept and closed.
	 */
	private final Set<AutoCloseable> resources = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Open bindings plus leases; resources are released only when this is zero.
	 */
	private int bindings;

	private boolean closing;

	/**
	 * Vincula este grupo al hilo actual y, al cerrarse, restaura el grupo previo.
	 * El binding debe cerrarse en el mismo hilo y en orden LIFO.
	 *
	 * @return asignación que restaura el grupo anterior
	 */
	public synchronized Binding bind() {
		if (closing)
			throw new IllegalStateException("El reporte ya fue cerrado.");
		var previous = CURRENT.get();
		bindings++;
		CURRENT.set(this);
		return new Binding(previous);
	}

	/** Mantiene vivo el grupo aunque la asignación original ya se haya cerrado. */
	public synchronized Lease retain() {
		if (closing)
			throw new IllegalStateException("El reporte ya fue cerrado.");
		bindings++;
		return new Lease();
	}

	/**
	 * Agrega un recurso al grupo activo, si lo hay.
	 *
	 * @param resource recurso no nulo que se liberará con el reporte
	 * @return grupo dueño del recurso, o null si el llamador debe cerrarlo
	 */
	static NativeReportResources register(AutoCloseable resource) {
		var owner = CURRENT.get();
		if (owner != null)
			synchronized (owner) {
				// A closed group still accepts resources while a binding or lease keeps it open.
				if (owner.closing && owner.bindings == 0)
					throw new IllegalStateException("El reporte ya fue cerrado.");
				owner.resources.add(resource);
			}
		// A null owner tells the caller to close the resource itself.
		return owner;
	}

	synchronized void unregister(AutoCloseable resource) {
		resources.remove(resource);
	}

	@Override
	public void close() {
		List<AutoCloseable> release;
		synchronized (this) {
			// Resources are collected under the lock but closed outside it.
			closing = true;
			release = drain();
		}
		release(release);
	}

	private List<AutoCloseable> drain() {
		var release = new ArrayList<AutoCloseable>();
		// Returns an empty list while bindings remain, which defers release to the last Binding or
		// Lease close.
		if (closing && bindings == 0)
			release.addAll(resources);
		return release;
	}

	private void release(List<AutoCloseable> release) {
		RuntimeException failure = null;
		// Every resource is attempted; only those that closed without error leave the set, and the
		// first failure carries the later ones as suppressed exceptions.
		for (var resource : release) {
			try {
				resource.close();
				synchronized (this) {
					resources.remove(resource);
				}
			} catch (Exception problem) {
				if (failure == null)
					failure = new AdempiereException("No fue posible liberar los temporales del reporte.", problem);
				else
					failure.addSuppressed(problem);
			}
		}
		if (failure != null)
			throw failure;
	}

	/** Restaura el hilo al grupo previo. Debe cerrarse desde el hilo de la asignación. */
	public final class Binding implements AutoCloseable {

		private final NativeReportResources previous;

		private final Thread thread = Thread.currentThread();

		private boolean closed;

		private Binding(NativeReportResources previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			if (closed)
				return;
			// Checked before closed is set, so a misplaced close throws and can still be repeated
			// correctly.
			if (thread != Thread.currentThread() || CURRENT.get() != NativeReportResources.this)
				throw new IllegalStateException(
						"El recurso del reporte debe liberarse en su hilo y orden original.");
			closed = true;
			if (previous == null)
				CURRENT.remove();
			else
				CURRENT.set(previous);
			List<AutoCloseable> release;
			synchronized (NativeReportResources.this) {
				bindings--;
				release = drain();
			}
			NativeReportResources.this.release(release);
		}
	}

	/** Mantiene el grupo abierto y libera, si ya fue cerrado, al soltar el último arriendo. */
	public final class Lease implements AutoCloseable {

		private boolean closed;

		private Lease() {
		}

		@Override
		public void close() {
			List<AutoCloseable> release;
			synchronized (NativeReportResources.this) {
				// The closed flag is checked under the group lock, so a lease decrements bindings
				// at most once, even across threads.
				if (closed)
					return;
				closed = true;
				bindings--;
				release = drain();
			}
			NativeReportResources.this.release(release);
		}
	}
}
