/*
 * Checks two static helpers of NativeSchedulerQueue: how a queue type string picks a Lane, and
 * that a schedule ID cannot enter its lane again while a run of it is still inside.
 */
package org.compiere.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** The lanes the Scheduler runs its schedules in. */
class NativeSchedulerQueueTest {

	@Test
	void queueTypesChooseTheirLane() {
		// Surrounding spaces and lower case are accepted here, null and "ERP" both fall to
		// STANDARD, and an unknown type throws.
		assertEquals(NativeSchedulerQueue.Lane.AI, NativeSchedulerQueue.laneForQueueType(" ai "));
		assertEquals(NativeSchedulerQueue.Lane.STANDARD, NativeSchedulerQueue.laneForQueueType(null));
		assertEquals(NativeSchedulerQueue.Lane.STANDARD, NativeSchedulerQueue.laneForQueueType("ERP"));
		assertThrows(IllegalArgumentException.class, () -> NativeSchedulerQueue.laneForQueueType("XYZ"));
	}

	@Test
	void aScheduleRunsOnceAtATimeInItsLane() {
		AtomicBoolean nested = new AtomicBoolean(true);
		// The nested call with the same lane and ID 42 returns false while the outer call holds
		// the slot; after the outer call returns, a new call succeeds again.
		assertTrue(NativeSchedulerQueue.execute(NativeSchedulerQueue.Lane.EML, 42,
				() -> nested.set(NativeSchedulerQueue.execute(NativeSchedulerQueue.Lane.EML, 42, () -> {}))));
		assertFalse(nested.get());
		assertTrue(NativeSchedulerQueue.execute(NativeSchedulerQueue.Lane.EML, 42, () -> {}));
	}
}
