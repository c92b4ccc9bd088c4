/*
 * Checks EurekaTasksRecurrenceService.nextCycle. Monthly cycles keep their anchor day, falling
 * back to the month's last day when needed, and every cycle keeps 09:00 local time in
 * America/Santiago.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class EurekaTasksRecurrenceServiceTest {
	private static final ZoneId SANTIAGO = ZoneId.of("America/Santiago");

	/**
	 * Reads the local date-time as Santiago wall-clock time, so each case is written the way a
	 * user sees it.
	 */
	private static Timestamp at(String local) {
		return Timestamp.from(LocalDateTime.parse(local).atZone(SANTIAGO).toInstant());
	}

	private static String next(String local, String type, int interval, int anchor) {
		Timestamp next = EurekaTasksRecurrenceService.nextCycle(at(local), type, interval, anchor, "America/Santiago");
		return LocalDateTime.ofInstant(next.toInstant(), SANTIAGO).toString();
	}

	@Test
	void monthlyCyclesKeepTheirAnchorDayAndWallClockTime() {
		// Anchor 31 falls to February 29 in 2024 and returns to March 31 in the next cycle.
		assertEquals("2024-02-29T09:00", next("2024-01-31T09:00", "M", 1, 31));
		assertEquals("2024-03-31T09:00", next("2024-02-29T09:00", "M", 1, 31));
		// Across the April change of offset the local time stays 09:00.
		assertEquals("2024-04-10T09:00", next("2024-03-27T09:00", "W", 2, 27));
		assertEquals("2024-03-28T09:00", next("2024-03-27T09:00", "D", 1, 27));
	}
}
