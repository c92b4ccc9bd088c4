/*
 * Runs a callback on a new daemon thread with execution resources bound under a 15-second
 * deadline, and waits for it for at most 18 seconds. A runtime failure of the callback reaches the
 * caller unchanged, and other failures are wrapped. On timeout the task is cancelled with an
 * interrupt and IllegalStateException is thrown. Interrupts during the wait are deferred and
 * restored before returning.
 */
package org.telnolia.costreview;

import java.time.Instant;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.compiere.process.ExecutionResources;

final class CostReviewFinalizer {

	private CostReviewFinalizer() {
	}

	static void run(Runnable metadata) {
		ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "CostReview-finalize");
			t.setDaemon(true);
			return t;
		});
		Future<?> future = executor.submit(() -> {
			ExecutionResources resources = new ExecutionResources(Instant.now().plusSeconds(15));
			try (ExecutionResources.Binding binding = resources.bind()) {
				metadata.run();
			} finally {
				resources.closeResources();
			}
		});
		// Clearing the flag keeps get from failing at once; the flag is restored in finally.
		boolean interrupted = Thread.interrupted();
		// This leaves three seconds beyond the task's own 15-second resource deadline.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(18);
		try {
			while (true) {
				try {
					long remaining = end - System.nanoTime();
					if (remaining <= 0)
						throw new TimeoutException();
					future.get(remaining, TimeUnit.NANOSECONDS);
					return;
				} catch (InterruptedException e) {
					// Waiting resumes against the same fixed deadline, so interrupts cannot extend
					// it.
					interrupted = true;
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException)
						throw (RuntimeException) cause;
					throw new IllegalStateException("Falló la finalización del monitor.", cause);
				}
			}
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new IllegalStateException("Se agotó el tiempo de finalización del monitor.", e);
		} finally {
			executor.shutdownNow();
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}
}
