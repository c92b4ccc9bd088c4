/*
 * Records, for each AJ_DataEvent row, which schema field paths a saved record changed, and keeps
 * that list encrypted in EncryptedChanges. append runs in the caller's transaction: it locks the
 * event row, decrypts the state and reduces it through metadata. It then adds one item per changed
 * field with the node index and key values, and writes the state back encrypted while clearing
 * ChangesAuthorizationStamp. publish later decrypts the same state and puts into the payload's
 * "cambios" only the paths whose row appears in the projection, or top-level paths present in
 * "datos".
 */
package org.telnolia.integration.hub;

import java.util.Properties;

import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.SecureEngine;
import org.json.JSONArray;
import org.json.JSONObject;

/** Tracks changed field paths per data event, stored encrypted. */
final class HubDataChanges {
	/**
	 * Caps on the stored state; a state that exceeds either cap is replaced by an empty one, not
	 * truncated.
	 */
	private static final int MAX_ENTRIES = 200;
	private static final int MAX_BYTES = 128 * 1024;

	private HubDataChanges() { }

	static void append(final Properties ctx, final int eventId, final HubDataSchema schema,
		final PO po, final int onEvent, final String trx) {
		// FOR UPDATE holds the event row until trx ends, so concurrent appends do not overwrite
		// each other's items.
		final String enc = DB.getSQLValueStringEx(trx,
			"SELECT EncryptedChanges FROM adempiere.AJ_DataEvent WHERE AJ_DataEvent_ID=? FOR UPDATE", eventId);
		JSONObject state = enc == null ? empty() : metadata(new JSONObject(SecureEngine.decrypt(enc)));
		// Only records from the context's client, and only onEvent 5 or 2, add items; otherwise
		// the existing state is just reduced and rewritten.
		if (po != null && po.getAD_Client_ID() == Env.getAD_Client_ID(ctx)
			&& (onEvent == ModelValidator.TYPE_AFTER_CHANGE || onEvent == ModelValidator.TYPE_BEFORE_CHANGE)) {
			final JSONArray items = state.getJSONArray("items");
			// View nodes are skipped; every other node mapped to the record's table is examined.
			for (final HubDataSchema.Node n : schema.nodes) if (!n.view && n.table.equals(po.get_TableName())) {
				final JSONObject keys = new JSONObject();
				for (final String k : n.keys) {
					final Object v = po.get_Value(k);
					keys.put(k, v == null ? JSONObject.NULL : v);
				}
				for (final java.util.Map.Entry<String,String> f : n.fields.entrySet())
					if (!n.expandedFields.contains(f.getKey()) && po.is_ValueChanged(f.getValue())) {
						final String path = path(n) + f.getKey();
						boolean exists = false;
						// Treats an item as a duplicate when its node index, path and serialized
						// key object all match, so repeated saves of one row do not add entries.
						for (int i = 0; i < items.length(); i++) {
							final JSONObject old = items.getJSONObject(i);
							if (old.optInt("__node",-1) == schema.nodes.indexOf(n)
								&& path.equals(old.optString("ruta"))
								&& keys.toString().equals(old.getJSONObject("__keys").toString())) {
								exists = true;
								break;
							}
						}
						if (!exists) items.put(new JSONObject().put("ruta",path)
							.put("__node",schema.nodes.indexOf(n)).put("__keys",keys));
					}
			}
		}
		// For example, a 201st item or more than 128 KiB of UTF-8 resets the state, and publish
		// then reports an empty "cambios".
		if (state.getJSONArray("items").length() > MAX_ENTRIES
			|| state.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_BYTES)
			state = empty();
		DB.executeUpdateEx("UPDATE adempiere.AJ_DataEvent SET EncryptedChanges=?,ChangesAuthorizationStamp=NULL "
			+ "WHERE AJ_DataEvent_ID=?", new Object[]{SecureEngine.encrypt(state.toString()), eventId}, trx);
	}

	static void publish(final JSONObject payload, final String enc, final HubDataProjection projection) {
		final java.util.Set<String> out = new java.util.LinkedHashSet<>();
		if (enc != null) {
			final JSONObject state = metadata(new JSONObject(SecureEngine.decrypt(enc)));
			final JSONArray items = state.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.getJSONObject(i);
				final String path = item.optString("ruta");
				final int node = item.optInt("__node",-1);
				if (path.isEmpty()) continue;
				// Items with a node index need the projection to contain their row. Items without
				// one count only for dotless paths that exist in "datos".
				if (node >= 0 && projection != null && projection.containsRow(node, item.getJSONObject("__keys")))
					out.add(path);
				else if (node < 0 && path.indexOf('.') < 0
					&& payload.getJSONObject("datos").has(path)) out.add(path);
			}
		}
		payload.put("cambios", new JSONArray(out));
	}

	/**
	 * Keeps only "ruta" and, when both are present, "__node" and "__keys", for at most the first
	 * 200 items.
	 */
	private static JSONObject metadata(final JSONObject raw) {
		final JSONObject state = empty();
		final JSONArray items = raw.optJSONArray("items");
		if (items == null) return state;
		for (int i = 0; i < Math.min(items.length(), MAX_ENTRIES); i++) {
			final JSONObject item = items.getJSONObject(i);
			final JSONObject safe = new JSONObject().put("ruta",item.optString("ruta"));
			if (item.has("__node") && item.optJSONObject("__keys") != null)
				safe.put("__node",item.getInt("__node")).put("__keys",item.getJSONObject("__keys"));
			state.getJSONArray("items").put(safe);
		}
		return state;
	}

	/**
	 * The root contributes "", a child named "lines" with many set contributes "lines[].", and
	 * flattened nodes contribute nothing.
	 */
	private static String path(final HubDataSchema.Node n) {
		if (n.parent == null) return "";
		return path(n.parent) + (n.flatten ? "" : n.name + (n.many ? "[]" : "") + ".");
	}

	private static JSONObject empty() { return new JSONObject().put("items", new JSONArray()); }
}
