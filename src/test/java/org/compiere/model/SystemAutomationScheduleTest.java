/*
 * Pins down SystemAutomationSchedule's pure rules: which frequency type, unit, interval and start
 * time each named automation accepts, which queue type each must use, and the default minutes for
 * an unknown name. No host or database is started.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Cadence and queue rules of the System automations, which MScheduler enforces on save. */
class SystemAutomationScheduleTest {

	/**
	 * A fixed time of day, used as the configured run time of a daily automation.
	 */
	private static final Timestamp AT_SIX = Timestamp.valueOf("2025-03-10 06:00:00");

	@Test
	void dailyAutomationsRunOnceADayAtAConfiguredTime() {
		// Daily with an interval of 1 passes only when a time is given, and the mail automation
		// refuses a 60-minute cadence.
		assertTrue(SystemAutomationSchedule.validCadence("CustomerCreditNightly", "F", "D", 1, AT_SIX));
		assertFalse(SystemAutomationSchedule.validCadence("CustomerCreditNightly", "F", "D", 1, null));
		assertFalse(SystemAutomationSchedule.validCadence("CollectionMailAutomation", "F", "M", 60, AT_SIX));
	}

	@Test
	void minuteAutomationsRunEveryOneTo1440Minutes() {
		// A 5-minute cadence passes and 1441 fails the 1440 bound. CHAT still accepts 5000, and
		// PIA refuses once the second argument is "C" instead of "F".
		assertTrue(SystemAutomationSchedule.validCadence("EurekaExecutionSupervision", "F", "M", 5, null));
		assertFalse(SystemAutomationSchedule.validCadence("EurekaExecutionSupervision", "F", "M", 1441, null));
		assertTrue(SystemAutomationSchedule.validCadence(SystemAutomationSchedule.CHAT, "F", "M", 5000, null));
		assertFalse(SystemAutomationSchedule.validCadence(SystemAutomationSchedule.PIA, "C", "M", 5, null));
	}

	@Test
	void eachAutomationHasItsQueue() {
		assertEquals("COL", SystemAutomationSchedule.expectedQueueType("CollectionMailAutomation"));
		assertEquals("ERP", SystemAutomationSchedule.expectedQueueType("EurekaExecutionSupervision"));
		assertEquals("AI", SystemAutomationSchedule.expectedQueueType(SystemAutomationSchedule.CHAT));
		// A name outside the known automations has no queue type and a default of 0 minutes.
		assertNull(SystemAutomationSchedule.expectedQueueType("SomeOtherProcess"));
		assertEquals(0, SystemAutomationSchedule.defaultMinutes("SomeOtherProcess"));
	}
}
