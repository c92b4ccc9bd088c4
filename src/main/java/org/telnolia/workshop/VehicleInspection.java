/*
 * Checks and stores the inspection sketch JSON on a workshop order row, and reads it back. save
 * rejects oversized input, orders without a transaction and orders without a vehicle, then runs
 * validate, then writes the text into a jsonb column and returns what the database stored. load
 * reads the same column using the same order, client and organization keys.
 */
package org.telnolia.workshop;

import java.util.Set;

import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guarda la matriz/croquis de la inspección vehicular asociada a una orden de
 * servicio.
 */
final class VehicleInspection {
	private VehicleInspection() {}

	static String save(PO order, String json) {
		String trx = order.get_TrxName();
		// The 2,000,000 limit is counted in UTF-8 bytes, not characters, so multibyte text reaches
		// it sooner.
		if (json == null || json.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2_000_000 || trx == null || trx.isBlank())
			throw new IllegalArgumentException("La inspección del vehículo no es válida.");
		if (order.get_ValueAsInt("AJ_WorkshopVehicle_ID") <= 0)
			throw new IllegalArgumentException("La orden no corresponde a un vehículo.");
		// Malformed JSON makes the JSONObject constructor throw, so nothing is written.
		validate(new JSONObject(json));
		// Matching on client and organization as well as the order id keeps the write inside the
		// order's own scope; RETURNING yields null when no row matched.
		String stored = DB.getSQLValueStringEx(trx,
				"UPDATE adempiere.AJ_WorkshopOrder SET AJ_VehicleInspection=CAST(? AS jsonb), Updated=NOW(),UpdatedBy=? "
						+ "WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? AND AD_Org_ID=? RETURNING AJ_VehicleInspection::text",
				json, Env.getAD_User_ID(order.getCtx()), order.get_ID(), order.getAD_Client_ID(), order.getAD_Org_ID());
		if (stored == null) throw new org.adempiere.exceptions.AdempiereException(
				"No fue posible guardar la inspección en la orden.");
		return stored;
	}

	/**
	 * Returns null when the row is not found or no inspection has been saved.
	 */
	static String load(PO order) {
		return DB.getSQLValueStringEx(order.get_TrxName(),
				"SELECT AJ_VehicleInspection::text FROM adempiere.AJ_WorkshopOrder "
						+ "WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? AND AD_Org_ID=?",
				order.get_ID(), order.getAD_Client_ID(), order.getAD_Org_ID());
	}

	private static void validate(JSONObject root) {
		// fuelPercent is optional. A value that is present but not numeric leaves fuel null and is
		// rejected. The range is 0 to 100 inclusive, so 100 passes and 100.5 fails.
		java.math.BigDecimal fuel = root.optBigDecimal("fuelPercent", null);
		if ((!root.isNull("fuelPercent") && fuel == null) || (fuel != null && (fuel.signum() < 0 || fuel.compareTo(java.math.BigDecimal.valueOf(100)
				) > 0)) || root.optString("observations", "").length() > 2_000)
			throw new IllegalArgumentException("Revise el combustible (0–100 %) y las observaciones (máximo 2.000 caracteres).");
		// A JSON null or a number fails here because only a String value is accepted.
		if (root.has("additionalComments") && (!(root.opt("additionalComments") instanceof String value) || value.length() > 2_000))
			throw new IllegalArgumentException("Los comentarios adicionales deben tener hasta 2.000 caracteres.");
		JSONObject views = root.optJSONObject("views");
		// views is required and may use only the five named keys; an empty views object passes.
		if (views == null || !views.keySet().stream().allMatch(k -> Set.of("front", "rear", "left", "right", "top").contains(k)))
			throw new IllegalArgumentException("El croquis de inspección no es válido.");
		for (String view : views.keySet()) {
			// Each view holds JSON array text, which is parsed a second time.
			String raw = views.optString(view, "");
			if (raw.length() > 600_000) throw new IllegalArgumentException("El croquis supera el tamaño permitido.");
			JSONArray paths = new JSONArray(raw);
			// At most 100 paths per view and 300 points per path, each point being exactly [x, y].
			if (paths.length() > 100) throw new IllegalArgumentException("La inspección contiene demasiados trazos.");
			for (int i = 0; i < paths.length(); i++) {
				JSONArray path = paths.optJSONArray(i);
				if (path == null || path.length() > 300) throw new IllegalArgumentException("El trazo de inspección no es válido.");
				for (int j = 0; j < path.length(); j++) {
					JSONArray point = path.optJSONArray(j);
					if (point == null || point.length() != 2) throw new IllegalArgumentException("El punto de inspección no es válido.");
					// A missing or non-numeric coordinate becomes NaN and is rejected by the check
					// below.
					double x = point.optDouble(0, Double.NaN), y = point.optDouble(1, Double.NaN);
					// Each point must lie within the 640x360 sketch area
					if (!Double.isFinite(x) || !Double.isFinite(y) || x < 0 || x > 640 || y < 0 || y > 360)
						throw new IllegalArgumentException("La marca de daño queda fuera del croquis.");
				}
			}
		}
	}
}
