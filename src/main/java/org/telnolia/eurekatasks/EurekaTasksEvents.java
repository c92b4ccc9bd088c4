/*
 * Keeps a process-wide set of callbacks and runs all of them, on the caller's thread, whenever
 * changed is called.
 */
package org.telnolia.eurekatasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

import org.compiere.util.CLogger;

/** Process-local change notifications for EurekaTasks subscribers. */
public final class EurekaTasksEvents {
	private static final CLogger log = CLogger.getCLogger(EurekaTasksEvents.class);
	/**
	 * Copy-on-write: changed iterates a snapshot, so callbacks may subscribe or close during
	 * notification, and adding the same Runnable twice keeps one entry.
	 */
	private static final Set<Runnable> subscribers = new CopyOnWriteArraySet<>();

	private EurekaTasksEvents() {
	}

	public static AutoCloseable subscribe(Runnable callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Falta el destinatario del aviso.");
		}
		subscribers.add(callback);
		return () -> subscribers.remove(callback);
	}

	public static void changed(int ticketId) {
		for (Runnable callback : subscribers) {
			try {
				callback.run();
			} catch (RuntimeException failure) {
				log.log(Level.WARNING, "No fue posible actualizar una vista de soporte.", failure);
			}
		}
	}
}
