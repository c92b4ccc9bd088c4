/*
 * Holds an optional daily window, in Santiago local time, during which the API may be queried. It
 * is parsed from the apiHours setting and tested against the current time.
 */
package org.telnolia.integration.hub;

import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONObject;

/**
 * Ventana local de consulta.
 */
record HubApiHours(LocalTime from, LocalTime until) {

	private static final ZoneId API_ZONE = ZoneId.of("America/Santiago");

	static HubApiHours read(JSONObject input) {
		// A missing key means no restriction and gives null; a present key that is not an object,
		// or that lacks either time, fails the check below.
		if (!input.has("apiHours")) {
			return null;
		}
		JSONObject hours = input.optJSONObject("apiHours");
		String from = hours == null ? "" : hours.optString("from");
		String until = hours == null ? "" : hours.optString("until");
		if (!isTime(from) || !isTime(until)) {
			throw new IllegalArgumentException(
					"Completa ambas horas de consulta en formato HH:mm (00:00 a 23:59).");
		}
		if (from.equals(until)) {
			throw new IllegalArgumentException(
					"Las horas desde y hasta deben ser distintas. Déjalas vacías "
							+ "para permitir consultas todo el día.");
		}
		return new HubApiHours(LocalTime.parse(from), LocalTime.parse(until));
	}

	private static boolean isTime(String value) {
		return value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]");
	}

	boolean isOpenNow() {
		return includes(LocalTime.now(API_ZONE));
	}

	String outsideHoursMessage() {
		String overnight = until.isBefore(from) ? " del día siguiente" : "";
		return "La API está fuera de su horario de consulta. Puedes consultarla todos los días desde "
				+ "las " + from + " hasta las " + until + overnight
				+ " (hora de Santiago).";
	}

	boolean includes(LocalTime now) {
		boolean afterStart = !now.isBefore(from);
		boolean beforeEnd = now.isBefore(until);
		// The start is inclusive and the end exclusive. When until is before from the window wraps
		// past midnight: 22:00 to 06:00 includes 23:00 and 05:59 but not 12:00.
		return from.isBefore(until) ? afterStart && beforeEnd : afterStart || beforeEnd;
	}
}
