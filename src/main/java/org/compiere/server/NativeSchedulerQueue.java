package org.compiere.server;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Small live scheduler queue with four independent lanes.
 *
 * Each lane runs at most one piece of work at a time. A scheduler that is already
 * waiting or running in a lane cannot be queued there a second time.
 */
public final class NativeSchedulerQueue {

	public enum Lane {
		STANDARD,
		AI,
		EML,
		ABI
	}

	/**
	 * Each lane has its own gate and waiting set, so work in one lane never blocks another.
	 */
	private static final ReentrantLock STANDARD_GATE = new ReentrantLock(true);
	private static final ReentrantLock AI_GATE = new ReentrantLock(true);
	private static final ReentrantLock EML_GATE = new ReentrantLock(true);
	private static final ReentrantLock ABI_GATE = new ReentrantLock(true);
	private static final Set<Integer> STANDARD_WAITING = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> AI_WAITING = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> EML_WAITING = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> ABI_WAITING = ConcurrentHashMap.newKeySet();

	private NativeSchedulerQueue() {}

	public static Lane laneForQueueType(String queueType) {
		// Matching is case-insensitive and ignores surrounding spaces, so " ai " selects AI; null
		// and blank select STANDARD, the same as "ERP".
		String normalized = queueType == null ? "" : queueType.trim().toUpperCase(java.util.Locale.ROOT);
		if (normalized.length() == 0 || "ERP".equals(normalized)) {
			return Lane.STANDARD;
		} else if ("AI".equals(normalized)) {
			return Lane.AI;
		} else if ("EML".equals(normalized)) {
			return Lane.EML;
		} else if ("ABI".equals(normalized)) {
			return Lane.ABI;
		} else {
			throw new IllegalArgumentException("Unsupported scheduler queue type: " + queueType);
		}
	}

	public static boolean execute(int schedulerId, Runnable work) {
		return execute(Lane.STANDARD, schedulerId, work);
	}

	/**
	 * Execute work in the supplied scheduler lane.
	 *
	 * @return false when the scheduler is already queued in this lane or the wait was interrupted
	 */
	public static boolean execute(Lane lane, int schedulerId, Runnable work) {
		if (lane == null) {
			throw new IllegalArgumentException("lane is required");
		}
		if (work == null) {
			throw new IllegalArgumentException("work is required");
		}
		ReentrantLock gate = gateFor(lane);
		Set<Integer> waiting = waitingFor(lane);
		// Adding before taking the gate makes a second call for the same scheduler return false at
		// once, whether the first is still waiting or already running.
		if (!waiting.add(schedulerId)) {
			return false;
		}
		boolean acquired = false;
		try {
			// Fair locks hand the lane to waiters in arrival order; an interrupt while waiting
			// ends the wait without running the work.
			gate.lockInterruptibly();
			acquired = true;
			work.run();
			return true;
		} catch (InterruptedException interrupted) {
			// Restore the interrupt flag so callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			return false;
		} finally {
			// Unlock only when the gate was taken, since unlocking a lock this thread does not
			// hold throws IllegalMonitorStateException.
			if (acquired) {
				gate.unlock();
			}
			// Removal runs on every exit, including exceptions from the work, so the scheduler can
			// be queued again afterwards.
			waiting.remove(schedulerId);
		}
	}

	private static ReentrantLock gateFor(Lane lane) {
		if (lane == Lane.ABI) {
			return ABI_GATE;
		} else if (lane == Lane.EML) {
			return EML_GATE;
		} else if (lane == Lane.AI) {
			return AI_GATE;
		} else {
			return STANDARD_GATE;
		}
	}

	private static Set<Integer> waitingFor(Lane lane) {
		if (lane == Lane.ABI) {
			return ABI_WAITING;
		} else if (lane == Lane.EML) {
			return EML_WAITING;
		} else if (lane == Lane.AI) {
			return AI_WAITING;
		} else {
			return STANDARD_WAITING;
		}
	}
}
