/*
 * Stores, checks and serves tenant data definitions: each row holds a JSON schema that
 * HubDataSchema parses and HubDataProjection turns into pages of JSON, for an admin preview or for
 * an API call. The admin entry points run the HubPolicy guards first and then filter through MRole
 * org and record access. Writes use optimistic locking on Revision: each save or state change adds
 * one to it, and callers must send back the revision they read. The API path, query, finds a
 * definition by client and code, builds its own context with the definition's role, and checks the
 * row and API access again after reading, so a change during the query fails the call.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAccessPolicy;
import org.telnolia.api.ApiOperation;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Tenant-scoped Hub data definitions with strict AD_Client_ID boundaries. */
public final class HubDataDefinitions {

	/**
	 * Every statement uses this name in its SQL, and the primary key column is always this name
	 * plus "_ID".
	 */
	public static final String TABLE = "AJ_DataDefinition";

	public static final String API_PATH = "/api/v1/data/";

	/**
	 * Upper bound for DefaultPageSize, enforced in validateDefinition; it is also the page size a
	 * new Definition starts with.
	 */
	public static final int MAX_PAGE_SIZE = 100_000;

	/**
	 * A lowercase letter, then up to 59 lowercase letters, digits or hyphens, so 1 to 60
	 * characters in all: "cambios-sn" matches, while "Cambios" and "9x" do not.
	 */
	private static final Pattern API_CODE = Pattern.compile("[a-z][a-z0-9-]{0,59}");

	/**
	 * Columns passed to HubPolicy.columns before list, get and save; the boolean there marks a
	 * read check or a write check.
	 */
	private static final String[] FIELDS = { "Value", "Name", "DefinitionJSON", "Revision",
			"IsActive", "IsAPIEnabled", "APIRole_ID", "IsCreate", "IsUpdate", "IsDelete",
			"IsRefresh", "IntervalMinutes", "ObservedTables", "NextRunAt", "ScanCursor",
			"RefreshRunKey", "ScheduleLeaseAt", "LastMessage", "DefaultPageSize" };

	private HubDataDefinitions() {}

	/**
	 * Mutable holder filled by decode from a row, or by a caller before save; the defaults
	 * describe a new active definition with create and update on, and API, delete and refresh off.
	 */
	public static final class Definition {

		public int id;
		public int client;
		public int org;
		/**
		 * Revision as read; save and setActive put it in WHERE Revision=?, so a stale copy changes
		 * zero rows and the call fails.
		 */
		public int revision = 1;
		public int apiRole;
		/**
		 * Minutes between scheduled refreshes, 0 to 525600; validateDefinition rejects a non-zero
		 * value unless refresh is also set.
		 */
		public int interval;
		public int pageSize = MAX_PAGE_SIZE;
		public String code = "";
		public String name = "";
		public String json = "";
		public String message = "";
		public boolean active = true;
		public boolean api;
		public boolean create = true;
		public boolean update = true;
		public boolean delete;
		public boolean refresh;
	}

	/**
	 * Reads at most 101 rows of the context client, ordered by Name then id, and keeps those the
	 * role may read record by record; the row cap is applied in SQL before that per-row filter.
	 */
	public static List<Definition> list(Properties ctx) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.require(ctx, false);
		HubPolicy.columns(ctx, TABLE, false, FIELDS);
		return AssistantSecurity.readAuthorized(ctx, () -> {
			List<Definition> out = new ArrayList<>();
			MRole role = HubPolicy.require(ctx, false);
			// The base query goes through HubPolicy.access first, and ORDER BY and FETCH are
			// appended after it, so they end the final statement.
			String sql = HubPolicy.access(role, "SELECT * FROM adempiere." + TABLE
					+ " WHERE IsDeleted='N' AND AD_Client_ID=?", TABLE) + " ORDER BY Name,"
					+ TABLE + "_ID FETCH FIRST 101 ROWS ONLY";
			try (PreparedStatement p = DB.prepareStatement(sql, null)) {
				p.setInt(1, Env.getAD_Client_ID(ctx));

				try (ResultSet r = p.executeQuery()) {
					while (r.next()) {
						Definition d = decode(r);
						if (role.isRecordAccess(HubPolicy.table(TABLE), d.id, true)) out.add(d);
					}
				}
			} catch (SQLException e) {
				throw new IllegalStateException("No se pudieron cargar las definiciones.", e);
			}
			return out;
		});
	}

	/**
	 * Authorized single load used by most other methods: load throws IllegalArgumentException when
	 * the row is missing, deleted or of another client, then org and record read access are
	 * required or SecurityException is thrown.
	 */
	public static Definition get(Properties ctx, int id) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.require(ctx, false);
		HubPolicy.columns(ctx, TABLE, false, FIELDS);
		Definition d = load(Env.getAD_Client_ID(ctx), id, null);
		MRole role = HubPolicy.require(ctx, false);
		if (!role.isOrgAccess(d.org, false) || !role.isRecordAccess(HubPolicy.table(TABLE), id,
				true)) throw new SecurityException("Definición no autorizada.");
		return d;
	}

	/**
	 * Applies no role checks, only the client, id and IsDeleted filters, so callers must
	 * authorize. A null tx reads outside any transaction.
	 */
	static Definition load(int client, int id, String tx) {
		try (PreparedStatement p = DB.prepareStatement("SELECT * FROM adempiere." + TABLE
				+ " WHERE IsDeleted='N' AND AD_Client_ID=? AND " + TABLE + "_ID=?", tx)) {
			p.setInt(1, client);
			p.setInt(2, id);
			try (ResultSet r = p.executeQuery()) {
				if (!r.next())
					throw new IllegalArgumentException(
							"La definición no está disponible para esta empresa.");
				return decode(r);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No se pudo leer la definición.", e);
		}
	}

	/**
	 * FOR SHARE inside tx holds a row lock until that transaction ends; any returned value other
	 * than the id, such as when no row matches, means the definition is gone.
	 */
	static void lockAvailable(int client, int id, String tx) {
		if (DB.getSQLValueEx(tx, "SELECT " + TABLE + "_ID FROM adempiere." + TABLE
				+ " WHERE AD_Client_ID=? AND " + TABLE + "_ID=? AND IsDeleted='N' FOR SHARE",
				client, id) != id)
			throw new IllegalArgumentException("La definición fue eliminada. Actualiza el configurador.");
	}

	/**
	 * Every Y/N column becomes true only for "Y", so null or "N" gives false; a null APIRole_ID or
	 * IntervalMinutes reads as 0 through JDBC getInt.
	 */
	private static Definition decode(ResultSet r) throws SQLException {
		Definition d = new Definition();
		d.id = r.getInt(TABLE + "_ID");
		d.client = r.getInt("AD_Client_ID");
		d.org = r.getInt("AD_Org_ID");
		d.revision = r.getInt("Revision");
		d.apiRole = r.getInt("APIRole_ID");
		d.interval = r.getInt("IntervalMinutes");
		d.pageSize = r.getInt("DefaultPageSize");
		d.code = r.getString("Value");
		d.name = r.getString("Name");
		d.json = r.getString("DefinitionJSON");
		d.message = r.getString("LastMessage");
		d.active = "Y".equals(r.getString("IsActive"));
		d.api = "Y".equals(r.getString("IsAPIEnabled"));
		d.create = "Y".equals(r.getString("IsCreate"));
		d.update = "Y".equals(r.getString("IsUpdate"));
		d.delete = "Y".equals(r.getString("IsDelete"));
		d.refresh = "Y".equals(r.getString("IsRefresh"));
		return d;
	}

	/**
	 * Idempotent by the code proveedores: an existing row is returned only after get confirms the
	 * caller may read it; otherwise the template is stored through save, which applies every
	 * check, including the C_BPartner root rule.
	 */
	public static int installSuppliers(Properties ctx) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		int existing = DB.getSQLValueEx(null, "SELECT " + TABLE + "_ID FROM adempiere." + TABLE
				+ " WHERE IsDeleted='N' AND AD_Client_ID=? AND Value='proveedores'",
				Env.getAD_Client_ID(ctx));
		if (existing > 0) {
			get(ctx, existing);
			return existing;
		}
		Definition d = new Definition();
		d.code = "proveedores";
		d.name = "Proveedores";
		d.json = HubDataTemplates.suppliers().toString();
		return save(ctx, d);
	}

	/**
	 * Null and anything outside the API_CODE pattern are rejected.
	 */
	public static boolean isValidCode(String code) {
		return code != null && API_CODE.matcher(code).matches();
	}

	/**
	 * Validation and the hundred-definition cap run before the transaction; lookup, access checks
	 * and the insert or update run inside it, and any failure rolls everything back.
	 */
	public static int save(Properties ctx, Definition d) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		HubPolicy.columns(ctx, TABLE, true, FIELDS);
		// The cap applies only to new definitions (id 0), and only non-deleted rows of the client
		// count; at 100 existing rows, a new one is refused.
		if (d.id == 0 && DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere." + TABLE
				+ " WHERE IsDeleted='N' AND AD_Client_ID=?", Env.getAD_Client_ID(ctx)) >= 100)
			throw new IllegalArgumentException("Esta empresa alcanzó el límite de cien definiciones.");
		HubDataSchema schema = validateDefinition(ctx, d);
		HubDataValidator.watch(schema.observed);
		// The interval schedules work only while active: active=false with interval=60 gives 0, so
		// NextRunAt is stored as NULL while IntervalMinutes keeps 60.
		int scheduledInterval = d.active ? d.interval : 0;
		String tx = Trx.createTrxName("DataDefinitionSave");
		Trx trx = Trx.get(tx, true);
		try {
			// get runs inside the try so its exceptions also go through rollback; it also requires
			// read access to the stored row.
			Definition old = d.id == 0 ? null : get(ctx, d.id);
			int client = Env.getAD_Client_ID(ctx);
			// New definitions are always created in org 0, and updates keep the stored org, so the
			// caller's data never sets it.
			int org = old == null ? 0 : old.org;
			if (!HubPolicy.require(ctx, true).isOrgAccess(org, true)) throw new SecurityException(
					"No puedes modificar la organización de esta definición.");
			// The code is fixed once stored; a different code needs a new definition.
			if (old != null && !old.code.equals(d.code)) throw new IllegalArgumentException(
					"Crea otra definición para cambiar el código de una API publicada.");
			if (old != null && !HubPolicy.require(ctx, true).isRecordAccess(HubPolicy.table(TABLE), old.id, false))
				throw new SecurityException("Definición protegida.");
			JSONArray observed = new JSONArray();
			for (String table : schema.observed) observed.put(table);
			// New ids come from getNextID within the same transaction as the insert.
			int id = old == null ? DB.getNextID(client, TABLE, tx) : old.id;
			// An apiRole of 0 or less is stored as NULL; scheduledInterval drives only the CASE
			// that sets NextRunAt to now().
			if (old == null) DB.executeUpdateEx("INSERT INTO adempiere." + TABLE + "(" + TABLE
					+ "_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
					+ "Value,Name,DefinitionJSON,ObservedTables,IsActive,IsAPIEnabled,APIRole_ID,IsCreate,"
					+ "IsUpdate,IsDelete,IsRefresh,IntervalMinutes,NextRunAt,DefaultPageSize) " + "VALUES("
					+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,CASE WHEN ? > 0 THEN now() ELSE NULL END,?)",
					new Object[] { id, client, org, Env.getAD_User_ID(ctx),
							Env.getAD_User_ID(ctx), d.code, d.name, schema.json.toString(),
							observed.toString(), yn(d.active), yn(d.api),
							d.apiRole > 0 ? d.apiRole : null, yn(d.create), yn(d.update),
							yn(d.delete), yn(d.refresh), d.interval, scheduledInterval,
							d.pageSize }, tx);
			else if (DB.executeUpdateEx("UPDATE adempiere." + TABLE
					+ " SET DefaultPageSize=?,Name=?,DefinitionJSON=?,ObservedTables=?,IsActive=?,"
					+ "IsAPIEnabled=?,APIRole_ID=?,IsCreate=?,"
					+ "IsUpdate=?,IsDelete=?,IsRefresh=?,IntervalMinutes=?,"
					+ "NextRunAt=CASE WHEN ?>0 THEN now() ELSE NULL END," + "ScanCursor=0,RefreshRunKey=NULL,"
					+ "ScheduleLeaseAt=NULL,Revision=Revision+1,Updated=now(),UpdatedBy=? WHERE "
					+ TABLE + "_ID=? AND AD_Client_ID=? AND Revision=?", new Object[] {
							d.pageSize, d.name, schema.json.toString(), observed.toString(),
							yn(d.active), yn(d.api), d.apiRole > 0 ? d.apiRole : null, yn(d.create),
							yn(d.update), yn(d.delete), yn(d.refresh), d.interval,
							scheduledInterval, Env.getAD_User_ID(ctx), id, client,
							d.revision }, tx) != 1)
				throw new IllegalArgumentException("La definición cambió. Actualiza antes de guardar.");
			trx.commit(true);
			return id;
		} catch (Exception e) {
			// Runtime exceptions are rethrown unchanged after rollback; checked ones are wrapped
			// in IllegalStateException.
			trx.rollback();
			throw e instanceof RuntimeException re ? re
					: new IllegalStateException("No se pudo guardar la definición.", e);
		} finally {
			// Runs on every path, after commit or after rollback.
			trx.close();
		}
	}

	/**
	 * Cheap field checks run first; parsing the schema and checking its sources, which read the
	 * database, come after them.
	 */
	private static HubDataSchema validateDefinition(Properties ctx, Definition d) {
		if (!isValidCode(d.code))
			throw new IllegalArgumentException("El código debe empezar con una letra minúscula y "
					+ "contener hasta 60 caracteres: minúsculas, números o guiones. Ejemplo: "
					+ "cambios-sn. La URL de recepción se configura en Destinos webhook.");
		if (d.name.isBlank() || d.name.length() > 120)
			throw new IllegalArgumentException("Escribe un nombre de entre 1 y 120 caracteres.");
		if (d.pageSize < 1 || d.pageSize > MAX_PAGE_SIZE)
			throw new IllegalArgumentException(
					"Los registros por página deben estar entre 1 y 100.000.");
		// Interval 0 always passes; interval 60 passes only with refresh enabled; 525601 fails.
		if (d.interval < 0 || d.interval > 525_600 || (d.interval > 0 && !d.refresh))
			throw new IllegalArgumentException("El intervalo debe ser entre 1 y 525.600 minutos, o cero sin programación; habilita sincronización para programar.");
		HubDataSchema schema = new HubDataSchema(d.json);
		validateSources(ctx, schema);
		// Ties the proveedores code to C_BPartner as the root table, whatever JSON is supplied.
		if ("proveedores".equals(d.code) && !"C_BPartner".equals(schema.root.table))
			throw new IllegalArgumentException("La definición de proveedores debe usar C_BPartner como origen principal.");
		// Runs when the API is enabled or any role is given; exactly one active role with that id
		// must exist in the current client.
		if ((d.api || d.apiRole > 0) && DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.AD_Role "
				+ "WHERE AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y'", d.apiRole,
				Env.getAD_Client_ID(ctx)) != 1)
			throw new IllegalArgumentException("Selecciona un rol activo de esta empresa para la definición.");
		// With the API enabled, the root's first key column must be among the projected columns.
		if (d.api && !schema.root.columns.containsKey(schema.root.keys.get(0)))
			throw new IllegalArgumentException("Falta la clave pública.");
		return schema;
	}

	/**
	 * Calls requireFields on every node inside readAuthorized, so each source must pass the
	 * caller's field checks.
	 */
	static void validateSources(Properties ctx, HubDataSchema schema) {
		AssistantSecurity.readAuthorized(ctx, () -> {
			for (HubDataSchema.Node node : schema.nodes) node.requireFields(ctx);
			return null;
		});
	}

	/**
	 * Without view nodes the actor context is returned as is. Otherwise a copy gets #AD_Role_ID
	 * set to the definition's role, so the actor's own Properties are never changed.
	 */
	static Properties viewReadContext(Properties actor, Definition definition, HubDataSchema schema) {
		if (schema.nodes.stream().noneMatch(node -> node.view)) return actor;
		if (definition.apiRole <= 0)
			throw new IllegalArgumentException(
					"Selecciona el rol de acceso a datos en la definición que usa vistas.");
		Properties context = new Properties();
		context.putAll(actor);
		Env.setContext(context, "#AD_Role_ID", definition.apiRole);
		AssistantSecurity.requireRole(context);
		return context;
	}

	public record Preview(JSONObject data, JSONObject example) {}

	/**
	 * First page only: no parameters, cursor 0, three rows.
	 */
	public static JSONObject preview(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			Definition definition = get(ctx, id);
			HubDataSchema schema = new HubDataSchema(definition.json);
			validateSources(ctx, schema);
			return new HubDataProjection(ctx, schema, null).page(Map.of(), 0L, 3);
		});
	}

	/**
	 * Same three-row page as preview, plus an example built from the schema; the sources are
	 * checked before the result is returned.
	 */
	public static Preview previewWithExample(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			Definition definition = get(ctx, id);
			HubDataSchema schema = new HubDataSchema(definition.json);
			JSONObject data = new HubDataProjection(ctx, schema, null).page(Map.of(), 0L, 3);
			validateSources(ctx, schema);
			return new Preview(data, HubDataJson.example(schema));
		});
	}

	/**
	 * Needs administrator rights inside readAuthorized; the bytes come from HubDataQueryManual,
	 * built with the parameter captions.
	 */
	public static byte[] queryManual(Properties ctx, int id, String applicationUrl, byte[] logo) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			HubPolicy.requireAdministrator(ctx);
			Definition definition = get(ctx, id);
			HubDataSchema schema = new HubDataSchema(definition.json);
			validateSources(ctx, schema);
			return HubDataQueryManual.generate(definition, schema, queryParameterCaptions(schema),
					applicationUrl, logo);
		});
	}

	/**
	 * Looks at root table columns only, and matches each column name against the parameter map's
	 * values, not its keys. A blank es_CL translation falls back to the column's base name.
	 */
	private static Map<String, String> queryParameterCaptions(HubDataSchema schema) {
		if (schema.parameters.isEmpty()) return Map.of();
		Map<String, String> captions = new HashMap<>();
		String sql = """
				SELECT c.ColumnName,COALESCE(NULLIF(btrim(tr.Name),''),c.Name)
				FROM adempiere.AD_Column c
				LEFT JOIN adempiere.AD_Column_Trl tr ON tr.AD_Column_ID=c.AD_Column_ID AND tr.AD_Language='es_CL'
				WHERE c.AD_Table_ID=? AND c.IsActive='Y'
				""";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, schema.root.tableId);
			try (ResultSet rows = p.executeQuery()) {
				while (rows.next()) {
					String column = rows.getString(1);
					if (schema.parameters.containsValue(column))
						captions.put(column, rows.getString(2));
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron leer los nombres de los parámetros.", ex);
		}
		return captions;
	}

	/**
	 * Order matters: access checks, then a revision match against the loaded row, then an early
	 * return when the state is unchanged; only activation runs validateDefinition again.
	 */
	public static void setActive(Properties ctx, int id, int revision, boolean active) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		Definition d = get(ctx, id);
		MRole role = HubPolicy.require(ctx, true);
		HubPolicy.columns(ctx, TABLE, true, "IsActive", "Revision", "NextRunAt",
				"ScheduleLeaseAt", "RefreshRunKey", "ScanCursor");
		if (!role.isOrgAccess(d.org, true)
				|| !role.isRecordAccess(HubPolicy.table(TABLE), id, false))
			throw new SecurityException("Definición protegida.");
		String stale = "La definición cambió. Actualiza antes de cambiar su estado.";
		if (d.revision != revision) throw new IllegalArgumentException(stale);
		if (d.active == active) return;
		if (active) HubDataValidator.watch(validateDefinition(ctx, d).observed);
		// NextRunAt becomes now() only when activating a row with refresh on and a positive
		// interval; deactivating clears it, together with the lease, the run key and the cursor.
		String sql = "UPDATE adempiere." + TABLE + " SET IsActive=?, Revision=Revision+1,"
				+ " NextRunAt=CASE WHEN ?='Y' AND IsRefresh='Y' AND IntervalMinutes>0 THEN now() ELSE NULL END,"
				+ " ScanCursor=0, ScheduleLeaseAt=NULL, RefreshRunKey=NULL, Updated=now(), UpdatedBy=?"
				+ " WHERE " + TABLE + "_ID=? AND AD_Client_ID=? AND Revision=?"
				+ " AND IsDeleted='N'";
		String state = yn(active);
		// state binds twice: once for IsActive and once for the CASE that decides NextRunAt.
		if (DB.executeUpdateEx(sql,
				new Object[] { state, state, Env.getAD_User_ID(ctx), id, d.client,
						revision },
				null) != 1)
			throw new IllegalArgumentException(stale);
	}

	/**
	 * Convenience form with a no-op hook; the int limit is boxed, so it never falls back to the
	 * default page size.
	 */
	public static JSONObject query(int user, int client, String code,
			Map<String, String> parameters, long cursor, int limit) {
		return query(user, client, code, parameters, cursor, limit, definition -> { });
	}

	public static JSONObject query(int user, int client, String code,
			Map<String, String> parameters, long cursor, int limit,
			Consumer<Definition> beforeRead) {
		return query(user, client, code, parameters, cursor, Integer.valueOf(limit), beforeRead);
	}

	public static JSONObject query(int user, int client, String code,
			Map<String, String> parameters, long cursor, Integer limit,
			Consumer<Definition> beforeRead) {
		// An invalid client or code gets the same message as a definition that is missing,
		// inactive or has the API off.
		if (client <= 0 || !isValidCode(code)) throw new SecurityException("API no disponible.");
		int id = DB.getSQLValueEx(null, "SELECT " + TABLE + "_ID FROM adempiere." + TABLE
				+ " WHERE IsDeleted='N' AND AD_Client_ID=? AND Value=? AND IsActive='Y' "
				+ "AND IsAPIEnabled='Y'", client, code);
		if (id <= 0) throw new SecurityException("API no disponible.");
		Definition d = load(client, id, null);
		// A fresh context holding only the client, the definition's org, the user and the
		// definition's API role; nothing comes from the caller's session.
		Properties ctx = new Properties();
		Env.setContext(ctx, "#AD_Client_ID", client);
		Env.setContext(ctx, "#AD_Org_ID", d.org);
		Env.setContext(ctx, "#AD_User_ID", user);
		Env.setContext(ctx, "#AD_Role_ID", d.apiRole);
		if (!ApiAccessPolicy.resolve(user, client,
				ApiOperation.CONFIGURED_DATA_READ).isAllowed())
			throw new SecurityException("Acceso API revocado.");
		// The hook sees the loaded definition after the first access check and before the schema
		// is parsed.
		beforeRead.accept(d);
		HubDataSchema schema = new HubDataSchema(d.json);
		// Outside the configured hours, requireRole is still called on the built context before
		// the hours exception is thrown.
		if (schema.apiHours != null && !schema.apiHours.isOpenNow()) {
			AssistantSecurity.requireRole(ctx);
			throw new OutsideApiHoursException(schema.apiHours);
		}
		// A null limit falls back to the definition's DefaultPageSize.
		JSONObject result = new HubDataProjection(ctx, schema, null).page(parameters, cursor,
				limit == null ? d.pageSize : limit);
		// The row is read again after paging; if it was deactivated, its API was turned off or its
		// revision moved, the page is dropped and SecurityException is thrown.
		Definition current = load(client, id, null);
		if (!current.active || !current.api || current.revision != d.revision)
			throw new SecurityException("La definición cambió durante la consulta.");
		// API access is checked again after the read, so a grant withdrawn mid-query also fails
		// the call.
		if (!ApiAccessPolicy.resolve(user, client,
				ApiOperation.CONFIGURED_DATA_READ).isAllowed())
			throw new SecurityException("Acceso API revocado.");
		AssistantSecurity.requireRole(ctx);
		// The returned page is tagged with the code and the revision it was read under.
		return result.put("api", d.code).put("revision", d.revision);
	}

	public static final class OutsideApiHoursException extends SecurityException {

		private static final long serialVersionUID = 1L;

		private OutsideApiHoursException(HubApiHours hours) {
			super(hours.outsideHoursMessage());
		}
	}

	/**
	 * Queues a run by setting NextRunAt to now, resetting the cursor and storing a new random run
	 * key. The update matches only with no lease and no run key, so a second call before the first
	 * run clears them fails. Revision is left unchanged.
	 */
	public static void synchronize(Properties ctx, int id) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		Definition d = get(ctx, id);
		if (!d.active || !d.refresh)
			throw new IllegalArgumentException("Habilita sincronización en la definición.");
		MRole role = HubPolicy.require(ctx, true);
		if (!role.isOrgAccess(d.org, true)
				|| !role.isRecordAccess(HubPolicy.table(TABLE), id, false))
			throw new SecurityException("Definición protegida.");
		HubPolicy.columns(ctx, TABLE, true, "NextRunAt", "ScanCursor", "RefreshRunKey",
				"ScheduleLeaseAt");
		if (DB.executeUpdateEx("UPDATE adempiere." + TABLE
				+ " SET NextRunAt=now(),ScanCursor=0,RefreshRunKey=?,Updated=now(),UpdatedBy=? WHERE "
				+ TABLE
				+ "_ID=? AND AD_Client_ID=? AND Revision=? AND ScheduleLeaseAt IS NULL AND RefreshRunKey IS NULL",
				new Object[] { UUID.randomUUID().toString(), Env.getAD_User_ID(ctx), id,
						d.client, d.revision },
				null) != 1)
			throw new IllegalArgumentException(
					"Hay una sincronización en curso o la definición cambió.");
	}

	/**
	 * Up to 200 active roles of the client, ordered by Name, kept only if the role may read that
	 * AD_Role record; the LinkedHashMap keeps the name order.
	 */
	public static Map<Integer, String> roles(Properties ctx) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		AssistantSecurity.requireFields(ctx, HubPolicy.table("AD_Role"), "AD_Role_ID", "Name");
		Map<Integer, String> result = new LinkedHashMap<>();
		MRole role = HubPolicy.require(ctx, false);
		String sql = HubPolicy.access(role,
				"SELECT AD_Role_ID,Name FROM adempiere.AD_Role WHERE AD_Client_ID=? AND IsActive='Y'", "AD_Role") + " ORDER BY Name FETCH FIRST 200 ROWS ONLY";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			try (ResultSet r = p.executeQuery()) {
				while (r.next())
					if (role.isRecordAccess(HubPolicy.table("AD_Role"), r.getInt(1), true))
						result.put(r.getInt(1), r.getString(2));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No se pudieron cargar los roles.", e);
		}
		return result;
	}

	/** Returns active AD_Table sources that exist in the adempiere schema with an AD_Client_ID column. */
	public static Map<String, String> sources(Properties ctx) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		Map<String, String> out = new LinkedHashMap<>();
		// The catalog joins keep only relations in the adempiere schema with a live ad_client_id
		// column; relkind r, p, v and m cover tables, partitioned tables, views and materialized
		// views.
		String sql = """
			SELECT t.TableName,COALESCE(NULLIF(btrim(tr.Name),''),t.Name)
			FROM adempiere.AD_Table t
			LEFT JOIN adempiere.AD_Table_Trl tr ON tr.AD_Table_ID=t.AD_Table_ID AND tr.AD_Language='es_CL'
			JOIN pg_class r ON r.relname=lower(t.TableName)
			JOIN pg_namespace ns ON ns.oid=r.relnamespace AND ns.nspname='adempiere'
			JOIN pg_attribute a ON a.attrelid=r.oid AND a.attname='ad_client_id' AND a.attnum>0 AND NOT a.attisdropped
			WHERE t.IsActive='Y' AND r.relkind IN ('r','p','v','m') ORDER BY t.TableName
			""";
		try (PreparedStatement p = DB.prepareStatement(sql, null);
				ResultSet r = p.executeQuery()) {
			while (r.next()) out.put(r.getString(1), r.getString(2));
		} catch (SQLException e) {
			throw new IllegalStateException("No se pudieron cargar los orígenes.", e);
		}
		return out;
	}

	/**
	 * Builds the field list and key list for one source. Columns must be readable for the caller,
	 * active, not computed, not encrypted and physically present, and one named column is skipped.
	 */
	public static JSONObject source(Properties ctx, String table) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		HubDataSchema.identifier(table);
		int tid = HubPolicy.table(table);
		Set<Integer> allowed = AssistantSecurity.readableConfiguredSourceColumns(ctx, tid);
		JSONArray fields = new JSONArray();
		JSONArray keys = new JSONArray();
		JSONArray viewKeys = new JSONArray();
		String sql = "SELECT c.AD_Column_ID,c.ColumnName,coalesce(nullif(btrim(tr.Name),''),c.Name),"
				+ "c.IsKey,t.IsView FROM adempiere.AD_Column c "
				+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
				+ "LEFT JOIN adempiere.AD_Column_Trl tr ON tr.AD_Column_ID=c.AD_Column_ID "
				+ "AND tr.AD_Language='es_CL' WHERE c.AD_Table_ID=? AND c.IsActive='Y' "
				+ "AND c.ColumnSQL IS NULL AND coalesce(c.IsEncrypted,'N')='N' AND EXISTS("
				+ "SELECT 1 FROM information_schema.columns s WHERE s.table_schema='adempiere' "
				+ "AND s.table_name=lower(?) AND s.column_name=lower(c.ColumnName)) "
				+ "ORDER BY c.ColumnName";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, tid);
			p.setString(2, table);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					String name = r.getString(2);
					if (!allowed.contains(r.getInt(1)) || "EurekaJoinScopes".equalsIgnoreCase(name))
						continue;
					fields.put(new JSONObject().put("column", name).put("label", r.getString(3)));
					// A column flagged as key in a view becomes a fallback key, used only if no
					// primary key constraint is found.
					if ("Y".equals(r.getString(4)) && "Y".equals(r.getString(5))) viewKeys.put(name);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No se pudieron cargar los campos.", e);
		}
		// Primary key columns in constraint order; a key is added only if it is among the listed
		// fields, using the field's own spelling.
		try (PreparedStatement p = DB.prepareStatement("SELECT a.attname FROM pg_constraint c "
				+ "JOIN pg_class t ON t.oid=c.conrelid JOIN pg_namespace ns ON "
				+ "ns.oid=t.relnamespace JOIN unnest(c.conkey) WITH ORDINALITY k(num,ord) ON true "
				+ "JOIN pg_attribute a ON a.attrelid=t.oid AND a.attnum=k.num "
				+ "WHERE ns.nspname='adempiere' AND t.relname=lower(?) AND c.contype='p' "
				+ "ORDER BY k.ord", null)) {
			p.setString(1, table);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					String column = r.getString(1);
					for (int i = 0; i < fields.length(); i++)
						if (fields.getJSONObject(i).getString("column")
								.equalsIgnoreCase(column))
							keys.put(fields.getJSONObject(i).getString("column"));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No se pudieron cargar las claves.", e);
		}
		// Views have no primary key constraint, so for them the list falls back to viewKeys.
		return new JSONObject().put("fields", fields)
				.put("keys", keys.length() == 0 ? viewKeys : keys);
	}

	private static String yn(boolean value) {
		return value ? "Y" : "N";
	}
}
