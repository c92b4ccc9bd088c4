/*
 * Wraps the mobile settings JSON kept in the client customization and checks its shape when it is
 * built. read and parse fall back to a default document that is disabled and has empty maps and an
 * empty window list. parse accepts only version 1, a boolean enabled flag, homeByRole and
 * homeByRoleType maps whose values are UUID strings, and a windows list of UUID strings. The query
 * methods apply this parsed content to the session context and to role, user and window-access
 * rows in the database. validateForCompany adds company-level database checks before the JSON is
 * accepted.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Strict immutable view over the MobileConfiguration JSON stored in the client customization. */
public final class MobileConfiguration {
	/**
	 * Name of the customization column that holds the raw JSON.
	 */
	public static final String COLUMN = "MobileConfiguration";
	/**
	 * Used when the column is null or blank, so a company with no settings gets a disabled
	 * configuration instead of a parse error.
	 */
	private static final String DEFAULT =
			"{\"version\":1,\"enabled\":false,\"homeByRoleType\":{},\"homeByRole\":{},\"windows\":[]}";
	private final JSONObject json;
	/**
	 * The re-serialised text of the parsed object, returned by json() and reparsed by copy().
	 */
	private final String source;

	private MobileConfiguration(JSONObject json, String source) {
		this.json = json;
		this.source = source;
	}

	public static MobileConfiguration read(Properties ctx) {
		// A missing client entry is treated as an error, not as a default.
		if (ctx == null || !ctx.containsKey("#AD_Client_ID"))
			throw new AdempiereException("Falta la compañía.");
		MClientCustomization customization = MClientCustomization.read(ctx);
		String raw = customization.get_ValueAsString(COLUMN);
		return parse(raw == null ? DEFAULT : raw);
	}

	public static MobileConfiguration parse(String rawValue) {
		JSONObject value;
		try {
			// Both null and whitespace-only input fall back to DEFAULT; any parser failure becomes
			// an AdempiereException.
			value = new JSONObject(rawValue == null || rawValue.trim().isEmpty() ? DEFAULT : rawValue);
		} catch (RuntimeException ex) {
			throw new AdempiereException("MobileConfiguration no es JSON válido.", ex);
		}
		// The version must be a JSON number equal to one by value, so 1 and 1.0 both pass
		// (BigDecimal("1.0").compareTo(ONE) is 0), while the string "1" or the number 2 are
		// rejected.
		if (!(value.opt("version") instanceof Number) || new BigDecimal(value.get("version").toString()).compareTo(BigDecimal.ONE) != 0)
			throw new AdempiereException("Versión móvil inválida.");
		if (value.has("enabled") && !(value.get("enabled") instanceof Boolean))
			throw new AdempiereException("enabled debe ser booleano.");
		validateMap(value, "homeByRoleType");
		validateMap(value, "homeByRole");
		JSONArray windows = value.optJSONArray("windows");
		// The type check runs after optJSONArray because optJSONArray returns null for a non-array
		// value, which would otherwise hide a wrong type.
		if (value.has("windows") && !(value.get("windows") instanceof JSONArray))
			throw new AdempiereException("windows debe ser una lista.");
		if (windows != null) for (int i = 0; i < windows.length(); i++) {
			if (!(windows.get(i) instanceof String))
				throw new AdempiereException("windows contiene un valor inválido.");
			// Each entry must be a string and must also parse as a UUID, so one bad item rejects
			// the whole document.
			uuid(windows.getString(i), "windows");
		}
		return new MobileConfiguration(value, value.toString());
	}

	public boolean isEnabled() {
		// A missing enabled key counts as false.
		return json.optBoolean("enabled", false);
	}

	/** Exact role first, then role type. */
	public UUID homeDashboard(Properties ctx) {
		if (!isEnabled() || ctx == null)
			return null;
		String roleUuid = roleUuid(ctx);
		JSONObject byRole = json.optJSONObject("homeByRole");
		String candidate = roleUuid != null && byRole != null ? byRole.optString(roleUuid, null) : null;
		if (candidate != null)
			return uuid(candidate, "homeByRole");
		String roleType = roleType(ctx);
		JSONObject byType = json.optJSONObject("homeByRoleType");
		candidate = roleType != null && byType != null ? byType.optString(roleType, null) : null;
		return candidate == null ? null : uuid(candidate, "homeByRoleType");
	}

	public boolean isWindowEnabled(Properties ctx, int windowId) {
		if (!isEnabled() || ctx == null || windowId <= 0)
			return false;
		// The window ID is turned into its UUID because the configuration lists windows by UUID.
		// An inactive or unknown window yields null and therefore false.
		String uuid = DB.getSQLValueString(null, "SELECT UUID FROM adempiere.AD_Window WHERE AD_Window_ID=? AND IsActive='Y'", windowId);
		if (uuid == null || !containsWindow(uuid))
			return false;
		int roleId = Env.getAD_Role_ID(ctx);
		if (roleId <= 0)
			return false;
		// Counts active links from the session user to the session role within the session client,
		// with active window access for that role. Any count above zero allows the window.
		return DB.getSQLValueEx(null, """
				SELECT COUNT(*)
				FROM adempiere.AD_User_Roles ur
				JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=? AND r.IsActive='Y'
				JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.AD_Client_ID IN (0,r.AD_Client_ID) AND u.IsActive='Y'
				JOIN adempiere.AD_Window_Access wa ON wa.AD_Role_ID=r.AD_Role_ID AND wa.AD_Window_ID=? AND wa.IsActive='Y'
				WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y'""",
				Env.getAD_Client_ID(ctx), windowId, Env.getAD_User_ID(ctx), roleId) > 0;
	}

	/** Checks role-window permission against the database on every call. */
	public Set<Integer> authorizedWindowIds(Properties ctx) {
		// Returns an empty set when the configuration is disabled, the context is null, there is
		// no role, or no windows are listed.
		List<String> configured = windows();
		int roleId = ctx == null ? 0 : Env.getAD_Role_ID(ctx);
		if (!isEnabled() || ctx == null || roleId <= 0 || configured.isEmpty())
			return Collections.emptySet();
		// Parameters 1 to 3 are client, user and role. The IN list gets one placeholder per
		// configured UUID. For example, two windows give "IN (?,?)" bound at positions 4 and 5.
		// This keeps the UUIDs out of the SQL text.
		StringBuilder sql = new StringBuilder("""
				SELECT DISTINCT w.AD_Window_ID
				FROM adempiere.AD_Window w
				JOIN adempiere.AD_Window_Access wa ON wa.AD_Window_ID=w.AD_Window_ID AND wa.IsActive='Y'
				JOIN adempiere.AD_Role r ON r.AD_Role_ID=wa.AD_Role_ID AND r.AD_Client_ID=? AND r.IsActive='Y'
				JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.AD_User_ID=? AND ur.IsActive='Y'
				JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.AD_Client_ID IN (0,r.AD_Client_ID) AND u.IsActive='Y'
				WHERE w.IsActive='Y' AND r.AD_Role_ID=? AND w.UUID IN (""");
		for (int i = 0; i < configured.size(); i++) {
			if (i > 0) sql.append(',');
			sql.append('?');
		}
		sql.append(") ORDER BY w.AD_Window_ID");
		// LinkedHashSet keeps the ORDER BY window-ID order, and DISTINCT avoids duplicate IDs from
		// several access rows.
		Set<Integer> readable = new LinkedHashSet<>();
		try (PreparedStatement statement = DB.prepareStatement(sql.toString(), null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setInt(2, Env.getAD_User_ID(ctx));
			statement.setInt(3, roleId);
			for (int i = 0; i < configured.size(); i++) statement.setString(4 + i, configured.get(i));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) readable.add(rows.getInt(1));
			}
		} catch (Exception ex) {
			throw new AdempiereException("No se pudieron resolver las ventanas móviles autorizadas.", ex);
		}
		return Collections.unmodifiableSet(readable);
	}

	public Map<String,String> assignments(String key) {
		// Returns the named map, such as homeByRole, as an unmodifiable copy in key order, or an
		// empty map when the key is absent.
		JSONObject nested = json.optJSONObject(key);
		if (nested == null) return Collections.emptyMap();
		Map<String,String> result = new LinkedHashMap<>();
		for (String name : nested.keySet()) result.put(name, nested.optString(name, null));
		return Collections.unmodifiableMap(result);
	}

	public List<String> windows() {
		JSONArray array = json.optJSONArray("windows");
		List<String> result = new ArrayList<>();
		// Keeps the configured order. Duplicates are not removed.
		if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
		return Collections.unmodifiableList(result);
	}

	public String json() { return source; }
	/**
	 * Parses the stored text again, so the caller can edit the result without changing this
	 * instance.
	 */
	public JSONObject copy() { return new JSONObject(source); }

	/**
	 * Runs parse first, then requires that each role UUID matches exactly one active role of the
	 * client. Each role Type key must match exactly one active list value referenced by the
	 * AD_Role Type column. Each assigned dashboard must be active and belong to the client. Throws
	 * on the first failure.
	 */
	public static void validateForCompany(String json, int clientId, String trxName) {
		MobileConfiguration parsed = parse(json);
		JSONObject roles = parsed.json.optJSONObject("homeByRole");
		if (roles != null) for (String uuid : roles.keySet())
			if (DB.getSQLValueEx(trxName,
					"SELECT COUNT(*) FROM adempiere.AD_Role WHERE UUID=? AND AD_Client_ID=? AND IsActive='Y'",
					uuid, clientId) != 1)
				throw new AdempiereException("El rol móvil no pertenece a la compañía.");
		JSONObject roleTypes = parsed.json.optJSONObject("homeByRoleType");
		if (roleTypes != null) for (String type : roleTypes.keySet())
			if (DB.getSQLValueEx(trxName, """
					SELECT COUNT(*) FROM adempiere.AD_Ref_List l
					JOIN adempiere.AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID
					WHERE c.AD_Table_ID=(SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='AD_Role')
					AND c.ColumnName='Type' AND l.Value=? AND l.IsActive='Y'""",
					type) != 1)
				throw new AdempiereException("El tipo de rol móvil no existe o está inactivo: " + type);
		for (String key : new String[]{"homeByRole","homeByRoleType"}) {
			JSONObject assignments = parsed.json.optJSONObject(key);
			if (assignments == null) continue;
			for (String uuid : assignments.keySet())
				if (DB.getSQLValueEx(trxName,
						"SELECT COUNT(*) FROM adempiere.ABI_Dashboard WHERE UUID=? AND AD_Client_ID=? AND IsActive='Y'",
						assignments.getString(uuid), clientId) != 1)
					throw new AdempiereException("El dashboard móvil no pertenece a la compañía.");
		}
		// Each listed window must be an active sales window with active tabs on both C_Order and
		// C_OrderLine.
		for (String uuid : parsed.windows())
			if (DB.getSQLValueEx(trxName, """
					SELECT COUNT(*) FROM adempiere.AD_Window w
					WHERE w.UUID=? AND w.IsActive='Y' AND w.IsSOTrx='Y'
					AND EXISTS (SELECT 1 FROM adempiere.AD_Tab t JOIN adempiere.AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID AND tb.IsActive='Y'
						WHERE t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y' AND tb.TableName='C_Order')
					AND EXISTS (SELECT 1 FROM adempiere.AD_Tab t JOIN adempiere.AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID AND tb.IsActive='Y'
						WHERE t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y' AND tb.TableName='C_OrderLine')""",
					uuid) != 1)
				throw new AdempiereException("La ventana móvil debe ser una ventana de pedidos de venta con cabecera y líneas.");
	}

	private boolean containsWindow(String uuid) {
		JSONArray array = json.optJSONArray("windows");
		if (array == null) return false;
		// Case-insensitive, unlike the exact-key lookups in homeDashboard.
		for (int i = 0; i < array.length(); i++) if (uuid.equalsIgnoreCase(array.optString(i))) return true;
		return false;
	}

	/**
	 * An absent key is allowed. A present key must be an object whose keys pass the per-map rules
	 * and whose values are UUID strings.
	 */
	private static void validateMap(JSONObject value, String key) {
		if (!value.has(key)) return;
		if (!(value.get(key) instanceof JSONObject))
			throw new AdempiereException(key + " debe ser un objeto.");
		JSONObject nested = value.getJSONObject(key);
		for (String name : nested.keySet()) {
			if ("homeByRole".equals(key) && !validRoleIdentifier(name))
				throw new AdempiereException("Identificador de rol inválido: " + name);
			// Role type keys must not be blank and are limited to 40 characters.
			if ("homeByRoleType".equals(key) && (name == null || name.trim().isEmpty() || name.length() > 40))
				throw new AdempiereException("Tipo de rol inválido: " + name);
			if (!(nested.get(name) instanceof String)) throw new AdempiereException("UUID inválido en " + key);
			uuid(nested.getString(name), key);
		}
	}

	private static boolean validRoleIdentifier(String value) {
		// Accepts 1 to 60 characters with no leading or trailing spaces and no control characters.
		// The UUID form is not required here; validateForCompany checks it against AD_Role.
		if (value == null || value.isEmpty() || value.length() > 60 || !value.equals(value.trim()))
			return false;
		for (int i = 0; i < value.length(); i++) {
			char current = value.charAt(i);
			if (Character.isISOControl(current)) return false;
		}
		return true;
	}

	/**
	 * Turns every parse failure, including null input, into an AdempiereException that names the
	 * field and the raw value.
	 */
	private static UUID uuid(String raw, String field) {
		try {
			return UUID.fromString(raw);
		} catch (Exception ex) {
			throw new AdempiereException("UUID inválido en " + field + ": " + raw);
		}
	}

	/**
	 * Returns null unless the session user has an active link to an active role of the session
	 * client. roleType applies the same joins and returns the Type column instead.
	 */
	private static String roleUuid(Properties ctx) {
		int roleId = Env.getAD_Role_ID(ctx);
		if (roleId <= 0) return null;
		return DB.getSQLValueString(null, """
				SELECT r.UUID FROM adempiere.AD_Role r
				JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.AD_User_ID=? AND ur.IsActive='Y'
				JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' AND u.AD_Client_ID IN (0,r.AD_Client_ID)
				WHERE r.AD_Role_ID=? AND r.AD_Client_ID=? AND r.IsActive='Y'""",
			Env.getAD_User_ID(ctx), roleId, Env.getAD_Client_ID(ctx));
	}

	private static String roleType(Properties ctx) {
		int roleId = Env.getAD_Role_ID(ctx);
		if (roleId <= 0) return null;
		return DB.getSQLValueString(null, """
				SELECT r.Type FROM adempiere.AD_Role r
				JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.AD_User_ID=? AND ur.IsActive='Y'
				JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' AND u.AD_Client_ID IN (0,r.AD_Client_ID)
				WHERE r.AD_Role_ID=? AND r.AD_Client_ID=? AND r.IsActive='Y'""",
			Env.getAD_User_ID(ctx), roleId, Env.getAD_Client_ID(ctx));
	}
}
