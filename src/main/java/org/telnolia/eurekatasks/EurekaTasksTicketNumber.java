/*
 * Formats and converts ticket numbers as a one-letter prefix by task type, C for CHAT and R for
 * REQUEST, followed by a zero-padded sequence.
 */
package org.telnolia.eurekatasks;

import java.util.Locale;

/** Public ticket identifiers by task type. */
public final class EurekaTasksTicketNumber {
	private EurekaTasksTicketNumber() {
	}

	public static String format(final String taskType, final long sequence) {
		// Accepted sequences run from 50 to 99999. Padding to four digits gives "C0050" for 50 and
		// "R12345" for 12345.
		if (sequence < 50L || sequence > 99_999L) {
			throw new IllegalStateException(
					"Se agotó o es inválido el correlativo de Eureka Tasks");
		}
		return prefix(taskType) + String.format(Locale.ROOT, "%04d", sequence);
	}

	public static String convert(final String ticketNumber,
			final String targetTaskType) {
		// The target type is checked first, so an unknown type throws even for a null or
		// non-matching number. Otherwise such numbers come back unchanged, and "R0123" converted
		// to CHAT becomes "C0123".
		final String prefix = prefix(targetTaskType);
		if (ticketNumber == null || !ticketNumber.matches("[RC][0-9]{4,5}")) {
			return ticketNumber;
		}
		return prefix + ticketNumber.substring(1);
	}

	private static String prefix(final String taskType) {
		if ("CHAT".equals(taskType)) {
			return "C";
		}
		if ("REQUEST".equals(taskType)) {
			return "R";
		}
		throw new IllegalArgumentException("Tipo de tarea inválido");
	}
}
