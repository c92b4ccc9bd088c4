/*
 * Manages Ilwa dashboards stored in the ABI tables. A draft JSON definition of queries and charts
 * is validated and published into abi_dashboard, abi_chart and abi_chartcustomization rows, while
 * each query's SQL and metadata go to aj_ilwaquery. Reads go through load, which rebuilds that
 * JSON from the rows and merges template charts with the company's customizations; beginEdit,
 * view, presentation and publish all consume it. Each public write runs in its own transaction. An
 * ilwaRevision counter kept in configurationjson makes a caller holding an old revision fail
 * instead of overwriting. Company dashboards hang off a System template or an internal technical
 * root, and System templates can be made from company dashboards and copied back into companies.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.compiere.model.MClientCustomization;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns validated ABI dashboard creation and revision-safe save/load.
 * Published documents are stored by ABI tables plus private aj_ilwaquery
 * executable rows.
 */
public final class IlwaDashboards {
	/**
	 * Key in configurationjson that marks the internal System root built by technicalRoot;
	 * loadSystem tests the same key by its literal name, so the root is not offered as a copyable
	 * template.
	 */
	private static final String TECHNICAL_ROOT_MARKER = "ilwaTechnicalRoot";
	/**
	 * Dashboard type used when a definition has no dashboardType; classification accepts it as one
	 * of its allowed values.
	 */
	private static final String DEFAULT_CLASSIFICATION = "General";

	/**
	 * The class holds only static methods and is never instantiated.
	 */
	private IlwaDashboards() {
	}

	/** Identity and revision of an Ilwa dashboard. */
	public static final class Dashboard {
		public final int id;
		/**
		 * Value of ilwaRevision from configurationjson, read as 1 when the key is absent; callers
		 * pass it back to view, presentation and deactivate, which reject a mismatch.
		 */
		public final int revision;
		public final String name;

		private Dashboard(int id, int revision, String name) {
			this.id = id;
			this.revision = revision;
			this.name = name;
		}
	}

	/**
	 * Active client publication that can serve as the source of a System
	 * template.
	 */
	public static final class TemplateSource {
		public final int clientId;
		public final int dashboardId;
		public final int revision;
		public final String clientName;
		public final String dashboardName;

		/**
		 * Arguments arrive in the column order of the systemTemplateSources query (client id,
		 * client name, dashboard id, revision, dashboard name), which differs from the field
		 * order.
		 */
		private TemplateSource(int clientId, String clientName, int dashboardId,
				int revision, String dashboardName) {
			this.clientId = clientId;
			this.clientName = clientName;
			this.dashboardId = dashboardId;
			this.revision = revision;
			this.dashboardName = dashboardName;
		}
	}

	/**
	 * Lists active Ilwa publications of client companies that grant access to
	 * at least one active role with an active user. Requires a System user.
	 */
	public static List<TemplateSource> systemTemplateSources(Properties ctx) {
		// Only an authenticated user on an active System-level role of client 0 may list sources.
		requireSystem(ctx);
		// Picks active Ilwa dashboards of active companies above client 0 whose active access rows
		// reach an active role of the same company held by an active user, so the source has a
		// role that template creation can later borrow for validation. The revision falls back to
		// 1 when ilwaRevision is missing, and at most 1000 rows are returned.
		final String sql = "SELECT d.ad_client_id,c.name,d.abi_dashboard_id,"
				+ "COALESCE((d.configurationjson::jsonb->>'ilwaRevision')::int,1),d.name "
				+ "FROM adempiere.abi_dashboard d JOIN adempiere.ad_client c "
				+ "ON c.ad_client_id=d.ad_client_id AND c.isactive='Y' "
				+ "WHERE d.ad_client_id>0 AND d.isactive='Y' "
				+ "AND COALESCE(d.configurationjson::jsonb->>'ilwa','N')='Y' "
				+ "AND EXISTS (SELECT 1 FROM adempiere.abi_dashboard_access a "
				+ "JOIN adempiere.ad_role r ON r.ad_role_id=a.ad_role_id "
				+ "AND r.ad_client_id=a.ad_client_id AND r.isactive='Y' "
				+ "JOIN adempiere.ad_user_roles ur ON ur.ad_role_id=a.ad_role_id AND ur.isactive='Y' "
				+ "JOIN adempiere.ad_user u ON u.ad_user_id=ur.ad_user_id AND u.isactive='Y' "
				+ "WHERE a.abi_dashboard_id=d.abi_dashboard_id AND a.ad_client_id=d.ad_client_id "
				+ "AND a.isactive='Y') ORDER BY c.name,d.name,d.abi_dashboard_id LIMIT 1000";
		final List<TemplateSource> result = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, null);
				ResultSet rows = statement.executeQuery()) {
			while (rows.next()) {
				result.add(new TemplateSource(rows.getInt(1), rows.getString(2),
						rows.getInt(3), rows.getInt(4), rows.getString(5)));
			}
			return Collections.unmodifiableList(result);
		} catch (Exception ex) {
			// Any SQL or driver failure is rethrown wrapped, so callers see a single exception
			// type.
			throw new AdempiereException("No se pudo cargar el catálogo de publicaciones ABI.", ex);
		}
	}

	/**
	 * Lists active Ilwa dashboards of the current client that were created by
	 * the current user or are shared with the current role.
	 */
	public static List<Dashboard> catalog(Properties ctx, int offset) {
		IlwaSecurity.requireRole(ctx);
		// Offsets step through pages of 200 rows, so offset 400 returns the third page; values
		// outside 0 to 1,000,000 are refused before any query runs.
		if (offset < 0 || offset > 1_000_000) {
			throw new AdempiereException("Página inválida.");
		}
		// A dashboard is listed only if it has at least one aj_ilwaquery row and the current user
		// created it or the current role has an active access row; the revision column is
		// ilwaRevision or 1.
		final String sql = "SELECT d.abi_dashboard_id,d.name,COALESCE((d.configurationjson::jsonb->>'ilwaRevision')::int,1) "
				+ "FROM adempiere.abi_dashboard d WHERE d.ad_client_id=? AND d.isactive='Y' "
				+ "AND COALESCE(d.configurationjson::jsonb->>'ilwa','N')='Y' "
				+ "AND EXISTS (SELECT 1 FROM adempiere.aj_ilwaquery q "
				+ "WHERE q.abi_dashboard_id=d.abi_dashboard_id AND q.ad_client_id=d.ad_client_id) "
				+ "AND (d.createdby=? OR EXISTS (SELECT 1 FROM adempiere.abi_dashboard_access a "
				+ "WHERE a.abi_dashboard_id=d.abi_dashboard_id AND a.ad_role_id=? AND a.isactive='Y')) "
				+ "ORDER BY d.name,d.abi_dashboard_id LIMIT 200 OFFSET ?";
		final List<Dashboard> result = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setInt(2, Env.getAD_User_ID(ctx));
			statement.setInt(3, Env.getAD_Role_ID(ctx));
			statement.setInt(4, offset);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					// Column 3 (revision) and column 2 (name) are passed in the constructor's id,
					// revision, name order.
					result.add(new Dashboard(rows.getInt(1), rows.getInt(3), rows.getString(2)));
				}
			}
			return Collections.unmodifiableList(result);
		} catch (Exception ex) {
			throw new AdempiereException("No se pudo cargar el catálogo ABI Ilwa.", ex);
		}
	}

	/** Starts a durable owned draft from the persisted revision. */
	public static IlwaDrafts.Draft beginEdit(Properties ctx, int dashboardId) {
		// A named transaction makes the draft row durable before returning; any RuntimeException
		// rolls it back, and close runs on every path.
		final String tx = Trx.createTrxName("IlwaDashboardRead");
		final Trx trx = Trx.get(tx, true);
		try {
			final Definition definition = loadEditable(ctx, dashboardId, tx);
			// The persisted revision becomes the draft's base version string, which publish later
			// compares with the then-current revision to detect a concurrent publish.
			final IlwaDrafts.Draft draft = IlwaDrafts.create(ctx, "DASHBOARD",
					dashboardId, Integer.toString(definition.revision), definition.json.toString(), tx);
			commit(trx);
			return draft;
		} catch (RuntimeException ex) {
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}

	/**
	 * Same as the public beginEdit but joins the caller's transaction and leaves commit and
	 * rollback to the caller.
	 */
	static IlwaDrafts.Draft beginEdit(Properties ctx, int dashboardId, String tx) {
		final Definition definition = loadEditable(ctx, dashboardId, tx);
		return IlwaDrafts.create(ctx, "DASHBOARD", dashboardId,
				Integer.toString(definition.revision), definition.json.toString(), tx);
	}

	/**
	 * Creates a new dashboard or replaces an existing one. The draft must belong
	 * to the user and still match the expected revision.
	 */
	public static Dashboard publish(Properties ctx, int draftId, int expectedRevision) {
		// Commits only after the draft row is closed inside the same transaction, so a failure at
		// any step leaves neither dashboard rows nor draft changes behind.
		final String tx = Trx.createTrxName("IlwaDashboardPublish");
		final Trx trx = Trx.get(tx, true);
		try {
			final Dashboard result = publish(ctx, draftId, expectedRevision, tx);
			commit(trx);
			return result;
		} catch (RuntimeException ex) {
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}

	/**
	 * Steps run in order: capability check, replay of an already published draft, draft type and
	 * revision check, definition validation, company lock, insert or update of the dashboard
	 * header, persistence of queries and charts, access grant for a new dashboard, and closing the
	 * draft. The caller owns the transaction.
	 */
	static Dashboard publish(Properties ctx, int draftId, int expectedRevision, String tx) {
		if (!AssistantCapabilities.ilwaExecute(ctx)) {
			throw new SecurityException("Ilwa no tiene permiso de ejecución/publicación.");
		}
		// If this draft was already published at this revision (inactive with a published_id), the
		// earlier result is returned unchanged, so repeating the call after a lost reply does not
		// create a second dashboard.
		final Dashboard receipt = receipt(ctx, draftId, expectedRevision, tx);
		if (receipt != null) {
			return receipt;
		}
		final IlwaDrafts.Draft draft = IlwaDrafts.load(ctx, draftId, tx);
		// The draft revision must equal the one the caller reviewed; for example, a draft edited
		// to revision 5 while the caller still holds 4 is refused.
		if (!"DASHBOARD".equals(draft.type)
				|| draft.revision != expectedRevision) {
			throw new AdempiereException("El borrador cambió; vuelva a revisar la propuesta.");
		}
		final JSONObject definition = validateDefinition(ctx, new JSONObject(draft.definitionJson));
		final int client = Env.getAD_Client_ID(ctx);
		final int user = Env.getAD_User_ID(ctx);
		// Locking the company's ad_client row serializes publishes of one company among callers
		// that take the same lock, so two callers cannot both pass the active-dashboard quota
		// check below.
		lockClient(tx, client);
		int dashboardId = draft.targetId;
		final boolean newDashboard = dashboardId == 0;
		final int revision;
		// A targetId of 0 takes the create branch; any other value edits that dashboard.
		if (dashboardId == 0) {
			// The quota counts every active dashboard of the company, Ilwa or not; with a limit of
			// 10 and 10 active rows, the new dashboard is refused.
			final int maximum = MClientCustomization.requireLimit(tx, client,
					MClientCustomization.Limit.MAX_ACTIVE_DASHBOARDS);
			final int active = DB.getSQLValueEx(tx,
					"SELECT COUNT(*) FROM adempiere.abi_dashboard WHERE ad_client_id=? AND isactive='Y'", client);
			if (active >= maximum) {
				throw new AdempiereException("Se alcanzó el máximo de dashboards activos.");
			}
			// A new company dashboard gets the shared technical root as its template, because
			// upsertAddCustomization requires a template id for every company chart.
			final int templateId = technicalRoot(tx, user);
			dashboardId = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_dashboard_seq')");
			revision = 1;
			// configurationjson receives only the header (schema, ilwa flag, revision 1, name);
			// queries and charts live in their own tables.
			DB.executeUpdateEx("INSERT INTO adempiere.abi_dashboard (abi_dashboard_id,ad_client_id,ad_org_id,"
					+ "template_abi_dashboard_id,name,description,dashboardtype,maxitemsperrow,gridcolumns,"
					+ "isshowfilterbar,isactive,created,createdby,updated,updatedby,uuid,configurationjson) "
					+ "VALUES (?,?,0,?,?,?,? ,6,12,'Y','Y',now(),?,now(),?,?,?)",
					new Object[] { dashboardId, client, templateId, definition.optString("name", "Dashboard Ilwa"),
							definition.optString("description", null), classification(definition), user, user,
							UUID.randomUUID().toString(), header(definition, revision) }, tx);
		} else {
			final Definition current = loadEditable(ctx, dashboardId, tx);
			// The base version is a string, so current revision 3 must match baseVersion "3"; the
			// new revision then becomes 4, and a publish that already moved the dashboard to 4
			// makes this comparison fail.
			if (!Integer.toString(current.revision).equals(draft.baseVersion)) {
				throw new AdempiereException("El dashboard cambió; vuelva a iniciar su edición.");
			}
			revision = current.revision + 1;
			// The update is limited to this company's active row.
			DB.executeUpdateEx("UPDATE adempiere.abi_dashboard SET name=?,description=?,dashboardtype=?,"
					+ "configurationjson=?,updated=now(),updatedby=? WHERE abi_dashboard_id=? AND ad_client_id=? "
					+ "AND isactive='Y'", new Object[] { definition.optString("name", "Dashboard Ilwa"),
							definition.optString("description", null), classification(definition),
							header(definition, revision), user, dashboardId, client }, tx);
		}
		// The final flag true makes persistQueriesAndCharts describe every query under the
		// caller's context and check chart fields against the returned columns.
		persistQueriesAndCharts(ctx, tx, client, user, dashboardId, definition, true);
		if (newDashboard) {
			// Only a newly created dashboard grants access to the caller's role; edits keep the
			// existing access rows.
			assignCreatorRole(tx, client, user, dashboardId, Env.getAD_Role_ID(ctx));
		}
		// This conditional update closes the draft and records the result that receipt reads back;
		// if another call changed or closed the draft in the meantime, no row matches and the
		// exception rolls back the whole publish.
		final int changed = DB.executeUpdateEx("UPDATE adempiere.aj_ilwadraft SET isactive='N',"
				+ "published_id=?,publishedrevision=?,updated=now(),updatedby=? WHERE aj_ilwadraft_id=? "
				+ "AND ad_client_id=? AND createdby=? AND revision=? AND isactive='Y'",
				new Object[] { dashboardId, revision, user, draftId, client, user, expectedRevision }, tx);
		if (changed != 1) {
			throw new AdempiereException("El borrador cambió durante la publicación.");
		}
		return new Dashboard(dashboardId, revision, definition.optString("name", "Dashboard Ilwa"));
	}

	/**
	 * Executes every dashboard query, reading at most 200 rows each. The
	 * dashboard revision prevents a stale catalog from reading a replaced
	 * definition.
	 */
	public static Map<String, IlwaSqlQuery.Page> view(Properties ctx, int dashboardId,
			int revision, Map<String, Map<String, Object>> parameters) {
		// Passes a null transaction, so the reads run outside any named transaction.
		return view(ctx, dashboardId, revision, parameters, null);
	}

	/**
	 * Returns a copy of the persisted definition with every SQL string removed.
	 */
	public static String presentation(Properties ctx, int dashboardId, int revision) {
		// Visibility is the same as in view: the caller must be the creator or hold a role with an
		// active access row.
		final Definition definition = loadVisible(ctx, dashboardId, null);
		if (definition.revision != revision) {
			throw new AdempiereException("El dashboard cambió; actualice el catálogo.");
		}
		// The definition is copied by serializing it, so removing the sql keys does not touch the
		// loaded definition.
		final JSONObject copy = new JSONObject(definition.json.toString());
		final JSONArray queries = copy.optJSONArray("queries");
		if (queries != null) {
			for (int i = 0; i < queries.length(); i++) {
				queries.getJSONObject(i).remove("sql");
			}
		}
		return copy.toString();
	}

	static Map<String, IlwaSqlQuery.Page> view(Properties ctx, int dashboardId,
			int revision, Map<String, Map<String, Object>> parameters, String tx) {
		final Definition definition = loadVisible(ctx, dashboardId, tx);
		if (definition.revision != revision) {
			throw new AdempiereException("El dashboard cambió; actualice el catálogo.");
		}
		final Map<String, IlwaSqlQuery.Page> pages = new LinkedHashMap<>();
		// load always sets a queries array, possibly empty, so this lookup does not fail for a
		// loaded definition.
		final JSONArray queries = definition.json.getJSONArray("queries");
		final Set<String> queryKeys = new LinkedHashSet<>();
		for (int i = 0; i < queries.length(); i++) {
			queryKeys.add(queries.getJSONObject(i).getString("key"));
		}
		// Parameter maps are keyed by query key. A key that matches none of the dashboard's
		// queries is refused before anything runs; for example, entries for sales and old fail
		// when only sales exists. A null map leaves every query on its defaults.
		if (parameters != null && !queryKeys.containsAll(parameters.keySet())) {
			throw new AdempiereException("Hay filtros para una consulta inexistente.");
		}
		for (int i = 0; i < queries.length(); i++) {
			final JSONObject query = queries.getJSONObject(i);
			final String key = query.getString("key");
			final Map<String, Object> supplied = parameters == null ? null : parameters.get(key);
			try {
				// The query's metadata turns the supplied filters into bound values; a query
				// without an entry in the map gets null supplied values.
				final Map<String, Object> values = IlwaReportParameters.values(
						query.getJSONObject("metadata"), supplied, false);
				// Each query reads from row 0 with at most 200 rows, and the LinkedHashMap keeps
				// the pages in definition order.
				pages.put(key, IlwaSqlQuery.execute(ctx, query.getString("sql"), values, 0, 200));
			} catch (IllegalArgumentException ex) {
				throw new AdempiereException("Los filtros de " + key
						+ " no cumplen su definición.", ex);
			}
		}
		return Collections.unmodifiableMap(pages);
	}

	/** Deactivates a dashboard created by the caller and advances its revision. */
	public static void deactivate(Properties ctx, int dashboardId, int revision) {
		final String tx = Trx.createTrxName("IlwaDashboardDeactivate");
		final Trx trx = Trx.get(tx, true);
		try {
			// The company lock comes before the load, so the revision check and the update see no
			// concurrent publish from callers that take the same lock.
			lockClient(tx, Env.getAD_Client_ID(ctx));
			// Only the creator may deactivate, while editing also allows roles with an access row.
			final Definition current = loadOwned(ctx, dashboardId, tx);
			if (current.revision != revision) {
				throw new AdempiereException("El dashboard cambió.");
			}
			// The revision advances, for example from 7 to 8, and configurationjson is reduced to
			// the header built from the current name.
			final JSONObject header = new JSONObject(header(current.json, revision + 1));
			final int n = DB.executeUpdateEx("UPDATE adempiere.abi_dashboard SET isactive='N',"
					+ "configurationjson=?::jsonb,updated=now(),updatedby=? WHERE abi_dashboard_id=? "
					+ "AND ad_client_id=? AND isactive='Y'",
					new Object[] { header.toString(), Env.getAD_User_ID(ctx), dashboardId,
							Env.getAD_Client_ID(ctx) }, tx);
			// Zero rows means the row was deactivated between the load and this update.
			if (n != 1) {
				throw new AdempiereException("El dashboard ya no está activo.");
			}
			commit(trx);
		} catch (RuntimeException ex) {
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}

	/** Copies an active System template into the current company. */
	public static Dashboard copySystemTemplate(Properties ctx, int templateId) {
		// A company must be selected; client 0 (System) and negative ids are refused before any
		// transaction is opened.
		if (Env.getAD_Client_ID(ctx) <= 0) {
			throw new SecurityException("Seleccione una compañía.");
		}
		IlwaSecurity.requireRole(ctx);
		if (!AssistantCapabilities.ilwaExecute(ctx)) {
			throw new SecurityException("Ilwa no tiene permiso de publicación.");
		}
		final String tx = Trx.createTrxName("IlwaDashboardTemplate");
		final Trx trx = Trx.get(tx, true);
		try {
			final Dashboard result = copySystemTemplate(ctx, templateId, tx);
			commit(trx);
			return result;
		} catch (RuntimeException ex) {
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}

	/**
	 * Transaction-joining form; it repeats the role and capability checks because callers that
	 * pass their own transaction skip the public method.
	 */
	static Dashboard copySystemTemplate(Properties ctx, int templateId, String tx) {
		IlwaSecurity.requireRole(ctx);
		if (!AssistantCapabilities.ilwaExecute(ctx)) {
			throw new SecurityException("Ilwa no tiene permiso de publicación.");
		}
		lockClient(tx, Env.getAD_Client_ID(ctx));
		// Only an active Ilwa dashboard of client 0 that has no parent template and lacks the
		// technical root marker qualifies.
		final Definition source = loadSystem(ctx, templateId, tx);
		final int client = Env.getAD_Client_ID(ctx);
		final int user = Env.getAD_User_ID(ctx);
		final int max = MClientCustomization.requireLimit(tx, client,
				MClientCustomization.Limit.MAX_ACTIVE_DASHBOARDS);
		// Same quota rule as publish: every active dashboard of the company counts against
		// MAX_ACTIVE_DASHBOARDS.
		if (DB.getSQLValueEx(tx,
				"SELECT COUNT(*) FROM adempiere.abi_dashboard WHERE ad_client_id=? AND isactive='Y'", client) >= max) {
			throw new AdempiereException("Se alcanzó el máximo de dashboards activos.");
		}
		final int id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_dashboard_seq')");
		// The copy starts at revision 1 and takes the template's name.
		final JSONObject header = new JSONObject(header(source.json, 1));
		// template_abi_dashboard_id points at the System template, and load later pulls that
		// template's charts as inherited charts through this link.
		DB.executeUpdateEx("INSERT INTO adempiere.abi_dashboard (abi_dashboard_id,ad_client_id,ad_org_id,"
				+ "template_abi_dashboard_id,name,description,dashboardtype,maxitemsperrow,gridcolumns,"
				+ "isshowfilterbar,isactive,created,createdby,updated,updatedby,uuid,configurationjson) "
				+ "VALUES (?,?,0,?,?,?,?,6,12,'Y','Y',now(),?,now(),?,?,?)",
				new Object[] { id, client, templateId, source.json.optString("name", "Dashboard Ilwa"),
						source.json.optString("description", null),
						classification(source.json), user, user, UUID.randomUUID().toString(), header.toString() }, tx);
		// Charts are emptied before persisting, so no local abi_chart rows are written; the
		// template's charts appear through inheritance, while the queries are copied and described
		// under the company context.
		final JSONObject localDefinition = new JSONObject(source.json.toString())
				.put("charts", new JSONArray());
		persistQueriesAndCharts(ctx, tx, client, user, id, localDefinition, true);
		// The caller's role must be an active role of this company, and it receives access to the
		// copy.
		assignCreatorRole(tx, client, user, id, Env.getAD_Role_ID(ctx));
		return new Dashboard(id, 1, source.json.optString("name", "Dashboard Ilwa"));
	}

	/** Publishes an active client dashboard as a new System template. */
	public static Dashboard createSystemTemplate(Properties ctx, int sourceClient,
			int dashboardId, int revision, String name) {
		// Requires System context and positive ids for the source company and dashboard, checked
		// before a transaction is opened.
		if (Env.getAD_Client_ID(ctx) != 0 || sourceClient <= 0 || dashboardId <= 0) {
			throw new SecurityException("La creación de templates requiere contexto System y compañía fuente.");
		}
		requireSystem(ctx);
		final String tx = Trx.createTrxName("IlwaSystemTemplate");
		final Trx trx = Trx.get(tx, true);
		try {
			final Dashboard result = createSystemTemplate(ctx, sourceClient, dashboardId,
					revision, name, tx);
			commit(trx);
			return result;
		} catch (RuntimeException ex) {
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}

	static Dashboard createSystemTemplate(Properties ctx, int sourceClient,
			int dashboardId, int revision, String name, String tx) {
		// Checked again for callers that pass their own transaction.
		requireSystem(ctx);
		// The source must be an active Ilwa dashboard of the given company; no creator or role
		// filter applies here because the caller is a System user.
		final Definition source = load(ctx, dashboardId, tx,
				"d.ad_client_id=? AND d.isactive='Y' AND COALESCE(d.configurationjson::jsonb->>'ilwa','N')='Y'",
				sourceClient);
		if (source.revision != revision) {
			throw new AdempiereException("El dashboard fuente cambió.");
		}
		// The name is trimmed, so "  Ventas  " becomes "Ventas"; a blank name or one longer than
		// 120 characters is refused.
		final String title = name == null ? "" : name.trim();
		if (title.isEmpty() || title.length() > 120) {
			throw new AdempiereException("Nombre de template inválido.");
		}
		// Queries are validated under a role and user of the source company, not under the System
		// user.
		final Properties sourceContext = sourceValidationContext(tx, sourceClient, dashboardId);
		final JSONArray sourceQueries = source.json.getJSONArray("queries");
		for (int i = 0; i < sourceQueries.length(); i++) {
			final JSONObject sourceQuery = sourceQueries.getJSONObject(i);
			final String sql = sourceQuery.getString("sql");
			// Each SQL is first refused if it hard-codes a nonzero record id, then validated with
			// the values its metadata yields for an empty map and the flag set to true, as publish
			// does.
			requirePortableSql(sql);
			final Map<String, Object> values;
			try {
				values = IlwaReportParameters.values(sourceQuery.getJSONObject("metadata"),
						Collections.emptyMap(), true);
			} catch (IllegalArgumentException ex) {
				throw new AdempiereException("Los filtros del template no son válidos.", ex);
			}
			IlwaSqlQuery.validate(sourceContext, sql, values);
		}
		// Role data is dropped and inherited charts become plain charts, because
		// persistQueriesAndCharts refuses template chart references when the client is 0.
		source.json.remove("roles");
		detachInheritedCharts(source.json);
		final int id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_dashboard_seq')");
		// The template's header starts at revision 1 and carries the new title rather than the
		// source name.
		final JSONObject header = new JSONObject().put("schemaVersion", 1).put("ilwa", "Y")
				.put("ilwaRevision", 1).put("name", title);
		// The template row is created for client 0 with no parent template, 12 grid columns and
		// the source company id in its description.
		DB.executeUpdateEx("INSERT INTO adempiere.abi_dashboard (abi_dashboard_id,ad_client_id,ad_org_id,"
				+ "name,description,dashboardtype,maxitemsperrow,gridcolumns,isshowfilterbar,isactive,"
				+ "created,createdby,updated,updatedby,uuid,configurationjson) VALUES (?,0,0,?,?,?,?,12,'Y','Y',"
				+ "now(),?,now(),?,?,?)",
				new Object[] { id, title, "Template Ilwa creado desde compañía " + sourceClient,
						classification(source.json), 12, Env.getAD_User_ID(ctx),
						Env.getAD_User_ID(ctx), UUID.randomUUID().toString(), header.toString() }, tx);
		// Client 0 with validation off: the queries were validated above, and ADD customizations
		// and deactivation of missing charts are skipped for client 0.
		persistQueriesAndCharts(ctx, tx, 0, Env.getAD_User_ID(ctx), id, source.json, false);
		return new Dashboard(id, 1, title);
	}

	/** Turns inherited charts into local ones by dropping their template chart reference. */
	private static void detachInheritedCharts(JSONObject definition) {
		// A definition without a charts array is left as it is.
		final JSONArray charts = definition.optJSONArray("charts");
		if (charts == null) {
			return;
		}
		for (int i = 0; i < charts.length(); i++) {
			charts.getJSONObject(i).remove("templateChartId");
		}
	}

	/** Persists private executable queries and reconciles local ADD/MOVE chart state. */
	private static void persistQueriesAndCharts(Properties ctx, String tx, int client,
			int user, int dashboardId, JSONObject definition, boolean validateSql) {
		// Works in two phases: it first upserts queries by key and deletes the ones that were
		// dropped, then writes each chart either as template customizations or as a local
		// abi_chart row, and finally deactivates local charts whose keys disappeared. A missing
		// queries or charts array throws.
		final JSONArray queries = definition.getJSONArray("queries");
		final Set<String> queryKeys = new LinkedHashSet<>();
		final Map<String, Set<String>> queryColumns = new LinkedHashMap<>();
		for (int i = 0; i < queries.length(); i++) {
			final JSONObject query = queries.getJSONObject(i);
			final String key = query.getString("key");
			// Duplicate keys are refused; two queries keyed sales fail on the second one.
			if (!queryKeys.add(key)) {
				throw new AdempiereException("Cada consulta necesita una clave única.");
			}
			// Missing metadata becomes a minimal object holding only schemaVersion 1, and that
			// object is what gets stored.
			JSONObject metadata = query.optJSONObject("metadata");
			if (metadata == null) {
				metadata = new JSONObject().put("schemaVersion", 1);
			}
			// Column names are stored lower-cased so chart field aliases match without regard to
			// case; column Total matches field key total.
			if (validateSql) {
				final Set<String> columns = new HashSet<>();
				final Map<String, Object> values;
				try {
					values = IlwaReportParameters.values(metadata, Collections.emptyMap(), true);
				} catch (IllegalArgumentException ex) {
					throw new AdempiereException("Los filtros de " + key
							+ " no son válidos.", ex);
				}
				for (IlwaSqlQuery.Column column : IlwaSqlQuery.describeQuery(
						ctx, query.getString("sql"), values)) {
					columns.add(column.key.toLowerCase(Locale.ROOT));
				}
				queryColumns.put(key, columns);
			}
			// Upsert by query key: the update runs first and bumps that row's own revision, and an
			// insert at revision 1 happens only when no row matched.
			final int changed = DB.executeUpdateEx("UPDATE adempiere.aj_ilwaquery SET sqltext=?,"
					+ "metadatajson=?::jsonb,revision=revision+1,updated=now(),updatedby=? "
					+ "WHERE abi_dashboard_id=? AND ad_client_id=? AND querykey=?",
					new Object[] { query.getString("sql"), metadata.toString(), user,
							dashboardId, client, key }, tx);
			if (changed == 0) {
				final int id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.aj_ilwaquery_seq')");
				DB.executeUpdateEx("INSERT INTO adempiere.aj_ilwaquery (aj_ilwaquery_id,ad_client_id,"
						+ "abi_dashboard_id,querykey,sqltext,metadatajson,revision,created,createdby,"
						+ "updated,updatedby) VALUES (?,?,?,?,?,?::jsonb,1,now(),?,now(),?)",
						new Object[] { id, client, dashboardId, key, query.getString("sql"),
								metadata.toString(), user, user }, tx);
			}
		}
		// Keys that left the definition are deleted only after all retained keys are written.
		removeMissingQueries(tx, client, dashboardId, queryKeys);
		final JSONArray charts = definition.getJSONArray("charts");
		final Set<String> chartKeys = new LinkedHashSet<>();
		for (int i = 0; i < charts.length(); i++) {
			final JSONObject chart = charts.getJSONObject(i);
			// A positive templateChartId marks a chart inherited from the template; it is stored
			// as MOVE and OVERRIDE customizations instead of an abi_chart row, and its key never
			// enters chartKeys.
			final int templateChart = chart.optInt("templateChartId", 0);
			if (templateChart > 0) {
				if (client <= 0) {
					throw new AdempiereException("Un template System no puede heredar charts de otro template.");
				}
				persistInheritedOverrides(tx, client, user, dashboardId, templateChart, chart);
				continue;
			}
			// Without a key, the key comes from the query key and the 1-based position: a chart at
			// index 2 on query sales becomes sales_3, and one without a query becomes chart_3.
			final String chartKey = chart.optString("key",
					chart.optString("queryKey", "chart") + "_" + (i + 1));
			// Keys must start with a letter and hold at most 64 letters, digits or underscores,
			// and each key may appear only once.
			if (!chartKey.matches("[A-Za-z][A-Za-z0-9_]{0,63}") || !chartKeys.add(chartKey)) {
				throw new AdempiereException("Cada chart dinámico necesita una clave única.");
			}
			final String queryKey = chart.optString("queryKey", "");
			// TITLE charts need no query; every other type must reference a query of this
			// definition.
			if (!"TITLE".equals(chart.optString("type")) && !queryKeys.contains(queryKey)) {
				throw new AdempiereException("El chart referencia una consulta inexistente.");
			}
			if (validateSql && !"TITLE".equals(chart.optString("type"))) {
				final JSONArray fields = chart.optJSONArray("fields");
				if (fields == null || fields.length() == 0) {
					throw new AdempiereException("El chart dinámico necesita campos.");
				}
				for (int field = 0; field < fields.length(); field++) {
					final String alias = fields.getJSONObject(field).optString("key", "");
					// With validation on, queryColumns has an entry for every query key, so any
					// key that passed the earlier check finds its column set.
					if (!queryColumns.get(queryKey).contains(alias.toLowerCase(Locale.ROOT))) {
						throw new AdempiereException("El campo " + alias
								+ " no existe en la consulta " + queryKey + ".");
					}
				}
			}
			// Finds an existing chart of this dashboard with the same ilwaChartKey, active or not,
			// so a returning key reuses and reactivates its row; 0 means insert.
			int id = DB.getSQLValueEx(tx, "SELECT COALESCE(MAX(abi_chart_id),0) FROM adempiere.abi_chart "
					+ "WHERE abi_dashboard_id=? AND ad_client_id=? AND configurationjson::jsonb->>'ilwaChartKey'=?",
					dashboardId, client, chartKey);
			final String name = chart.optString("name", "Chart " + (i + 1));
			final String itemType = chart.optString("type", "TABLE");
			// Defaults follow the position: the third chart (i = 2) defaults to row 3, sequence
			// 30, width 6 and height 2, while explicit values outside their ranges throw.
			final int row = bounded(chart.optInt("row", i + 1), 1, 10_000, "Fila de chart inválida.");
			final int seq = bounded(chart.optInt("sequence", (i + 1) * 10), 1, 1_000_000,
					"Secuencia de chart inválida.");
			final int width = bounded(chart.optInt("width", 6), 1, 24, "Ancho de chart inválido.");
			final int height = bounded(chart.optInt("height", 2), 1, 8, "Alto de chart inválido.");
			// The stored configuration is the full chart JSON plus ilwaChartKey and ilwaQueryKey,
			// which the key lookup above and deactivateMissingLocalCharts rely on.
			final JSONObject configuration = new JSONObject(chart.toString())
					.put("ilwaChartKey", chartKey).put("ilwaQueryKey", queryKey);
			if (id > 0) {
				// charttype receives the dashboard classification, not the chart's own type, which
				// goes to itemtype.
				DB.executeUpdateEx("UPDATE adempiere.abi_chart SET name=?,charttype=?,itemtype=?,"
						+ "rowno=?,seqno=?,widthunits=?,heightunits=?,configurationjson=?,isactive='Y',"
						+ "updated=now(),updatedby=? WHERE abi_chart_id=? AND abi_dashboard_id=? "
						+ "AND ad_client_id=?",
						new Object[] { name, classification(definition), itemType, row, seq, width, height,
								configuration.toString(), user, id, dashboardId, client }, tx);
			} else {
				id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_chart_seq')");
				DB.executeUpdateEx("INSERT INTO adempiere.abi_chart (abi_chart_id,ad_client_id,ad_org_id,"
						+ "abi_dashboard_id,name,charttype,itemtype,rowno,seqno,widthunits,heightunits,created,"
						+ "createdby,updated,updatedby,uuid,configurationjson) VALUES (?,?,0,?,?,?,?,?,?,?,?,now(),?,"
						+ "now(),?,?,?)",
						new Object[] { id, client, dashboardId, name, classification(definition), itemType, row, seq,
								width, height, user, user, UUID.randomUUID().toString(), configuration.toString() }, tx);
			}
			// Company charts also get an ADD customization that places them in the layout; System
			// templates skip this step.
			if (client > 0) {
				upsertAddCustomization(tx, client, user, dashboardId, id, row, seq, width);
			}
		}
		// Runs after every chart is written, so chartKeys holds the complete set of retained local
		// keys.
		deactivateMissingLocalCharts(tx, client, user, dashboardId, chartKeys);
	}

	/**
	 * Reads the stored query keys and deletes each one missing from the retained set, within the
	 * caller's transaction.
	 */
	private static void removeMissingQueries(String tx, int client, int dashboardId,
			Set<String> retained) {
		try (PreparedStatement s = DB.prepareStatement("SELECT querykey FROM adempiere.aj_ilwaquery "
				+ "WHERE abi_dashboard_id=? AND ad_client_id=?", tx)) {
			s.setInt(1, dashboardId);
			s.setInt(2, client);
			try (ResultSet r = s.executeQuery()) {
				while (r.next()) {
					if (!retained.contains(r.getString(1))) {
						DB.executeUpdateEx("DELETE FROM adempiere.aj_ilwaquery WHERE abi_dashboard_id=? AND "
								+ "ad_client_id=? AND querykey=?", new Object[] { dashboardId, client, r.getString(1) }, tx);
					}
				}
			}
		} catch (Exception ex) {
			throw new AdempiereException("No se pudieron reconciliar las consultas Ilwa.", ex);
		}
	}

	private static void upsertAddCustomization(String tx, int client, int user, int dashboardId,
			int chartId, int row, int seq, int width) {
		// Every company dashboard created in this class gets either a System template or the
		// technical root as its template, and the ADD row needs that id.
		final int template = DB.getSQLValueEx(tx, "SELECT COALESCE(template_abi_dashboard_id,0) "
				+ "FROM adempiere.abi_dashboard WHERE abi_dashboard_id=? AND ad_client_id=?", dashboardId, client);
		if (template <= 0) {
			throw new AdempiereException("El dashboard de compañía no tiene raíz System.");
		}
		// Reuses the highest existing ADD row for this local chart, reactivating it and clearing
		// its tab; otherwise a new ADD row is inserted.
		int id = DB.getSQLValueEx(tx, "SELECT COALESCE(MAX(abi_chartcustomization_id),0) "
				+ "FROM adempiere.abi_chartcustomization WHERE abi_dashboard_id=? AND ad_client_id=? "
				+ "AND customizationtype='ADD' AND local_abi_chart_id=?", dashboardId, client, chartId);
		if (id > 0) {
			DB.executeUpdateEx("UPDATE adempiere.abi_chartcustomization SET template_abi_dashboard_id=?,"
					+ "rowno=?,seqno=?,widthunits=?,abi_dashboardtab_id=NULL,isactive='Y',updated=now(),"
					+ "updatedby=? WHERE abi_chartcustomization_id=? AND ad_client_id=?",
					new Object[] { template, row, seq, width, user, id, client }, tx);
		} else {
			id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_chartcustomization_seq')");
			DB.executeUpdateEx("INSERT INTO adempiere.abi_chartcustomization (abi_chartcustomization_id,"
					+ "ad_client_id,ad_org_id,abi_dashboard_id,template_abi_dashboard_id,customizationtype,"
					+ "local_abi_chart_id,rowno,seqno,widthunits,isactive,created,createdby,updated,updatedby,uuid) "
					+ "VALUES (?,?,0,?,?, 'ADD',?,?,?,?, 'Y',now(),?,now(),?,?)", new Object[] { id, client,
							dashboardId, template, chartId, row, seq, width, user, user, UUID.randomUUID().toString() }, tx);
		}
	}

	private static void deactivateMissingLocalCharts(String tx, int client, int user, int dashboardId,
			Set<String> retained) {
		// Client 0 returns at once, so System templates never have charts deactivated here.
		if (client <= 0) {
			return;
		}
		// Only charts whose configuration carries an ilwaChartKey are considered; other rows of
		// the dashboard are left untouched.
		try (PreparedStatement s = DB.prepareStatement("SELECT abi_chart_id,configurationjson::jsonb->>'ilwaChartKey' "
				+ "FROM adempiere.abi_chart WHERE abi_dashboard_id=? AND ad_client_id=? "
				+ "AND jsonb_exists(configurationjson::jsonb,'ilwaChartKey')", tx)) {
			s.setInt(1, dashboardId);
			s.setInt(2, client);
			try (ResultSet r = s.executeQuery()) {
				while (r.next()) {
					// A chart whose key left the definition is deactivated together with its ADD
					// customization rather than deleted, so reusing the key later reactivates the
					// same row.
					if (!retained.contains(r.getString(2))) {
						DB.executeUpdateEx("UPDATE adempiere.abi_chart SET isactive='N',updated=now(),updatedby=? "
								+ "WHERE abi_chart_id=? AND ad_client_id=?",
								new Object[] { user, r.getInt(1), client }, tx);
						DB.executeUpdateEx("UPDATE adempiere.abi_chartcustomization SET isactive='N',"
								+ "updated=now(),updatedby=? WHERE abi_dashboard_id=? AND ad_client_id=? "
								+ "AND customizationtype='ADD' AND local_abi_chart_id=?",
								new Object[] { user, dashboardId, client, r.getInt(1) }, tx);
					}
				}
			}
		} catch (Exception ex) {
			throw new AdempiereException("No se pudieron reconciliar los charts Ilwa.", ex);
		}
	}

	private static void persistInheritedOverrides(String tx, int client, int user, int dashboardId,
			int templateChart, JSONObject chart) {
		// The template chart must be an active client-0 chart of this dashboard's own template;
		// otherwise the company could customize charts of a template it does not inherit from.
		final int template = DB.getSQLValueEx(tx, "SELECT COALESCE(template_abi_dashboard_id,0) "
				+ "FROM adempiere.abi_dashboard WHERE abi_dashboard_id=? AND ad_client_id=?", dashboardId, client);
		if (template <= 0 || DB.getSQLValueEx(tx,
				"SELECT COUNT(*) FROM adempiere.abi_chart WHERE abi_chart_id=? AND abi_dashboard_id=? "
				+ "AND ad_client_id=0 AND isactive='Y'", templateChart, template) != 1) {
			throw new SecurityException("El chart heredado no pertenece al template asignado.");
		}
		// These defaults are fixed (row 1, sequence 10, width 6) rather than position-derived as
		// for local charts.
		final int row = bounded(chart.optInt("row", 1), 1, 10_000, "Fila de chart inválida.");
		final int seq = bounded(chart.optInt("sequence", 10), 1, 1_000_000, "Secuencia de chart inválida.");
		final int width = bounded(chart.optInt("width", 6), 1, 24, "Ancho de chart inválido.");
		// A MOVE row is written for every inherited chart, holding its current position and width.
		upsertTemplateCustomization(tx, client, user, dashboardId, template, templateChart,
				"MOVE", null, null, row, seq, width);
		// OVERRIDE rows are written only for the keys present in the chart JSON.
		if (chart.has("name")) {
			upsertTemplateCustomization(tx, client, user, dashboardId, template, templateChart,
					"OVERRIDE", "Name", chart.optString("name", ""), 0, 0, 0);
		}
		if (chart.has("title")) {
			upsertTemplateCustomization(tx, client, user, dashboardId, template, templateChart,
					"OVERRIDE", "Title", chart.optString("title", ""), 0, 0, 0);
		}
		if (chart.has("description")) {
			upsertTemplateCustomization(tx, client, user, dashboardId, template, templateChart,
					"OVERRIDE", "Description", chart.optString("description", ""), 0, 0, 0);
		}
	}

	private static void upsertTemplateCustomization(String tx, int client, int user, int dashboardId,
			int templateDashboard, int templateChart, String type, String property, String value,
			int row, int seq, int width) {
		// Lookup by dashboard, type, template chart and property name, with null and empty
		// property names treated alike, so repeated saves update one row per MOVE or per property
		// instead of adding rows.
		int id = DB.getSQLValueEx(tx, "SELECT COALESCE(MAX(abi_chartcustomization_id),0) "
				+ "FROM adempiere.abi_chartcustomization WHERE abi_dashboard_id=? AND ad_client_id=? "
				+ "AND customizationtype=? AND template_abi_chart_id=? AND COALESCE(propertyname,'')=COALESCE(?,'')",
				dashboardId, client, type, templateChart, property);
		if (id > 0) {
			// Zero positions are stored as NULL, so OVERRIDE rows, which are passed 0, 0, 0, carry
			// no layout; loadInheritedCharts reads them back as 0 and ignores them.
			DB.executeUpdateEx("UPDATE adempiere.abi_chartcustomization SET valuestring=?,"
					+ "rowno=NULLIF(?,0),seqno=NULLIF(?,0),widthunits=NULLIF(?,0),isactive='Y',"
					+ "updated=now(),updatedby=? WHERE abi_chartcustomization_id=? AND ad_client_id=?",
					new Object[] { value, row, seq, width, user, id, client }, tx);
		} else {
			id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_chartcustomization_seq')");
			DB.executeUpdateEx("INSERT INTO adempiere.abi_chartcustomization (abi_chartcustomization_id,ad_client_id,"
					+ "ad_org_id,abi_dashboard_id,template_abi_dashboard_id,customizationtype,template_abi_chart_id,"
					+ "propertyname,valuestring,rowno,seqno,widthunits,isactive,created,createdby,updated,updatedby,uuid) "
					+ "VALUES (?,?,0,?,?,?,?,?,?,NULLIF(?,0),NULLIF(?,0),NULLIF(?,0),'Y',now(),?,now(),?,?)",
					new Object[] { id, client, dashboardId, templateDashboard, type, templateChart, property,
							value, row, seq, width, user, user, UUID.randomUUID().toString() }, tx);
		}
	}

	private static int technicalRoot(String tx, int user) {
		// Locking the System client row first lets two companies creating their first dashboard at
		// the same time find or create a single root.
		DB.getSQLValueEx(tx, "SELECT ad_client_id FROM adempiere.ad_client WHERE ad_client_id=0 FOR UPDATE");
		// If several active roots exist, the lowest id is used.
		int id = DB.getSQLValueEx(tx, "SELECT COALESCE(MIN(abi_dashboard_id),0) FROM adempiere.abi_dashboard "
				+ "WHERE ad_client_id=0 AND template_abi_dashboard_id IS NULL AND isactive='Y' "
				+ "AND (configurationjson::jsonb->>?)='Y'", TECHNICAL_ROOT_MARKER);
		if (id > 0) {
			return id;
		}
		id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_dashboard_seq')");
		// The root's configuration holds only the marker, without the ilwa flag, so the Ilwa
		// catalogs do not list it.
		final JSONObject marker = new JSONObject().put("schemaVersion", 1).put(TECHNICAL_ROOT_MARKER, "Y");
		DB.executeUpdateEx("INSERT INTO adempiere.abi_dashboard (abi_dashboard_id,ad_client_id,ad_org_id,name,"
				+ "description,dashboardtype,maxitemsperrow,gridcolumns,isshowfilterbar,isactive,created,createdby,"
				+ "updated,updatedby,uuid,configurationjson) VALUES (?,0,0,? ,?,'General',12,12,'Y','Y',now(),?,now(),?,?,?)",
				new Object[] { id, "Base técnica Ilwa", "Raíz interna para dashboards propios de compañías.",
						user, user, UUID.randomUUID().toString(), marker.toString() }, tx);
		return id;
	}

	private static String classification(JSONObject definition) {
		// The match is exact and case-sensitive: "Ventas" passes, "ventas" throws, and a missing
		// dashboardType yields General.
		final String value = definition.optString("dashboardType", DEFAULT_CLASSIFICATION);
		for (String allowed : new String[] { "General", "Compras", "Logística", "Producción",
				"Ventas", "Contabilidad", "Finanzas", "IFRS" }) {
			if (allowed.equals(value)) {
				return value;
			}
		}
		throw new AdempiereException("Clasificación de dashboard inválida.");
	}

	private static int bounded(int value, int minimum, int maximum, String message) {
		// The range is inclusive: with 1 to 24, width 24 passes while 25 or 0 throws.
		if (value < minimum || value > maximum) {
			throw new AdempiereException(message);
		}
		return value;
	}

	private static void requireSystem(Properties ctx) {
		// Requires a client-0 context with a positive user and a non-negative role, and exactly
		// one active assignment of that active user to that active role of client 0 whose trimmed
		// userlevel is S; the count runs outside any transaction.
		if (ctx == null || Env.getAD_Client_ID(ctx) != 0 || Env.getAD_User_ID(ctx) <= 0
				|| Env.getAD_Role_ID(ctx) < 0 || DB.getSQLValueEx(null,
						"SELECT COUNT(*) FROM adempiere.ad_role r JOIN adempiere.ad_user_roles ur ON "
						+ "ur.ad_role_id=r.ad_role_id AND ur.ad_user_id=? AND ur.isactive='Y' "
						+ "JOIN adempiere.ad_user u ON u.ad_user_id=ur.ad_user_id AND u.isactive='Y' "
						+ "WHERE r.ad_role_id=? AND r.ad_client_id=0 AND r.isactive='Y' AND trim(r.userlevel)='S'",
						Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx)) != 1) {
			throw new SecurityException("Solo un usuario System autenticado puede crear templates ABI.");
		}
	}

	private static Properties sourceValidationContext(String tx, int client, int dashboardId) {
		// Validates as the lowest-numbered active role with access to the source
		// dashboard, using one of its active users.
		final String sql = "SELECT a.ad_role_id,MIN(ur.ad_user_id) FROM adempiere.abi_dashboard_access a "
				+ "JOIN adempiere.ad_role r ON r.ad_role_id=a.ad_role_id AND r.ad_client_id=a.ad_client_id "
				+ "AND r.isactive='Y' JOIN adempiere.ad_user_roles ur ON ur.ad_role_id=a.ad_role_id AND ur.isactive='Y' "
				+ "JOIN adempiere.ad_user u ON u.ad_user_id=ur.ad_user_id AND u.isactive='Y' "
				+ "AND u.ad_client_id IN (0,a.ad_client_id) WHERE a.abi_dashboard_id=? AND a.ad_client_id=? "
				+ "AND a.isactive='Y' GROUP BY a.ad_role_id ORDER BY a.ad_role_id "
				+ "FETCH FIRST 1 ROW ONLY";
		try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
			statement.setInt(1, dashboardId);
			statement.setInt(2, client);
			try (ResultSet row = statement.executeQuery()) {
				// The returned context holds only the client, org 0, the chosen role and the
				// smallest id among that role's active users that belong to System or to the
				// source company.
				if (row.next()) {
					final Properties result = new Properties();
					Env.setContext(result, "#AD_Client_ID", client);
					Env.setContext(result, "#AD_Org_ID", 0);
					Env.setContext(result, "#AD_Role_ID", row.getInt(1));
					Env.setContext(result, "#AD_User_ID", row.getInt(2));
					return result;
				}
			}
		} catch (Exception ex) {
			throw new AdempiereException("No se pudo validar el contexto fuente del template.", ex);
		}
		// No row means no eligible role and user, so the template cannot be validated and is
		// refused.
		throw new SecurityException("El dashboard fuente no tiene un rol activo para validar su template.");
	}

	/**
	 * Rejects ID predicates such as `C_BPartner_ID=5`.
	 */
	private static void requirePortableSql(String sql) {
		// Both orders are caught, so 5 = C_BPartner_ID is refused as well; comparing an id with 0
		// or with a parameter does not match, because the number must start with a digit from 1 to
		// 9.
		if (sql.matches("(?is).*\\b[A-Za-z][A-Za-z0-9_]*_ID\\s*=\\s*[1-9][0-9]*\\b.*")
				|| sql.matches("(?is).*\\b[1-9][0-9]*\\s*=\\s*[A-Za-z][A-Za-z0-9_]*_ID\\b.*")) {
			throw new AdempiereException("La consulta contiene una referencia de negocio específica "
					+ "y no puede compartirse como template.");
		}
	}

	private static void assignCreatorRole(String tx, int client, int user, int dashboardId,
			int role) {
		// The role must be an active role of the same company before it is granted access.
		if (DB.getSQLValueEx(tx,
				"SELECT COUNT(*) FROM adempiere.ad_role WHERE ad_role_id=? AND ad_client_id=? AND isactive='Y'",
				role, client) != 1) {
			throw new SecurityException("El rol creador no pertenece a la compañía.");
		}
		// Each call inserts a new access row; the method is only reached for a dashboard that was
		// just created.
		final int id = DB.getSQLValueEx(tx, "SELECT nextval('adempiere.abi_dashboard_access_seq')");
		DB.executeUpdateEx("INSERT INTO adempiere.abi_dashboard_access (abi_dashboard_access_id,ad_client_id,"
				+ "ad_org_id,abi_dashboard_id,ad_role_id,isactive,created,createdby,updated,updatedby,uuid) "
				+ "VALUES (?,?,0,?,?,'Y',now(),?,now(),?,?)",
				new Object[] { id, client, dashboardId, role, user, user, UUID.randomUUID().toString() }, tx);
	}

	private static JSONObject validateDefinition(Properties ctx, JSONObject definition) {
		// Only schema version 1 is accepted; a missing version reads as 0 and is refused.
		if (definition.optInt("schemaVersion", 0) != 1) {
			throw new AdempiereException("Definición Ilwa inválida.");
		}
		final JSONArray queries = definition.optJSONArray("queries");
		final JSONArray charts = definition.optJSONArray("charts");
		final int client = Env.getAD_Client_ID(ctx);
		// Both arrays must exist, at least one chart is required, and the counts must stay within
		// the company's configured limits, which are read outside the transaction.
		if (queries == null || charts == null || charts.length() == 0
				|| queries.length() > MClientCustomization.requireLimit(null, client, MClientCustomization.Limit.MAX_DASHBOARD_QUERIES)
				|| charts.length() > MClientCustomization.requireLimit(null, client, MClientCustomization.Limit.MAX_CHARTS_PER_DASHBOARD)) {
			throw new AdempiereException("La definición excede los cupos configurados.");
		}
		for (int i = 0; i < queries.length(); i++) {
			final JSONObject q = queries.getJSONObject(i);
			// Query keys follow the same pattern as chart keys: a leading letter followed by up to
			// 63 letters, digits or underscores.
			if (!q.getString("key").matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
				throw new AdempiereException("Clave de consulta inválida.");
			}
		}
		// Without queries, every chart must be inherited; a definition with no queries and one
		// chart lacking templateChartId is refused.
		if (queries.length() == 0) {
			for (int i = 0; i < charts.length(); i++) {
				if (charts.getJSONObject(i).optInt("templateChartId", 0) <= 0) {
					throw new AdempiereException("Un chart dinámico requiere una consulta aprobada.");
				}
			}
		}
		return definition;
	}

	private static String header(JSONObject definition, int revision) {
		// Builds only the stored header, for example header(definition, 4) gives schemaVersion 1,
		// ilwa Y, ilwaRevision 4 and the definition's name, so any other configuration keys are
		// dropped.
		return new JSONObject().put("schemaVersion", 1).put("ilwa", "Y")
				.put("ilwaRevision", revision)
				.put("name", definition.optString("name", "Dashboard Ilwa")).toString();
	}

	private static Definition loadOwned(Properties ctx, int id, String tx) {
		IlwaSecurity.requireRole(ctx);
		// Creator-only scope that also requires the ilwa flag; deactivate relies on it.
		return load(ctx, id, tx, "d.ad_client_id=? AND d.createdby=? AND COALESCE(d.configurationjson::jsonb->>'ilwa','N')='Y'",
				Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx));
	}

	private static Definition loadEditable(Properties ctx, int id, String tx) {
		IlwaSecurity.requireRole(ctx);
		// Creator or shared-role scope; unlike loadVisible it does not require the ilwa flag.
		return load(ctx, id, tx,
				"d.ad_client_id=? AND (d.createdby=? OR EXISTS "
						+ "(SELECT 1 FROM adempiere.abi_dashboard_access a WHERE "
						+ "a.abi_dashboard_id=d.abi_dashboard_id AND a.ad_role_id=? "
						+ "AND a.isactive='Y'))",
				Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx));
	}

	private static Definition loadVisible(Properties ctx, int id) {
		// Reads outside any named transaction.
		return loadVisible(ctx, id, null);
	}

	private static Definition loadVisible(Properties ctx, int id, String tx) {
		IlwaSecurity.requireRole(ctx);
		return load(ctx, id, tx,
				"d.ad_client_id=? AND COALESCE(d.configurationjson::jsonb->>'ilwa','N')='Y' "
						+ "AND (d.createdby=? OR EXISTS "
						+ "(SELECT 1 FROM adempiere.abi_dashboard_access a WHERE "
						+ "a.abi_dashboard_id=d.abi_dashboard_id AND a.ad_role_id=? "
						+ "AND a.isactive='Y'))",
				Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx));
	}

	private static Definition loadSystem(Properties ctx, int id, String tx) {
		// Scope for copyable System templates: client 0, no parent, the ilwa flag set and the
		// technical root excluded.
		return load(ctx, id, tx, "d.ad_client_id=0 AND d.template_abi_dashboard_id IS NULL "
				+ "AND COALESCE(d.configurationjson::jsonb->>'ilwa','N')='Y' "
				+ "AND COALESCE(d.configurationjson::jsonb->>'ilwaTechnicalRoot','N')<>'Y'");
	}

	private static Definition load(Properties ctx, int id, String tx, String scope, Object... values) {
		// The scope fragment is appended after the id and active checks, so every loader is
		// limited to active rows and adds its own client and access rules.
		final String sql = "SELECT d.configurationjson::text,COALESCE((d.configurationjson::jsonb->>'ilwaRevision')::int,1),"
				+ "d.name,d.description,d.dashboardtype,COALESCE(d.template_abi_dashboard_id,0),d.ad_client_id "
				+ "FROM adempiere.abi_dashboard d WHERE d.abi_dashboard_id=? AND d.isactive='Y' AND " + scope;
		try (PreparedStatement s = DB.prepareStatement(sql, tx)) {
			// Placeholder 1 is always the id, and the scope values follow in order, so their count
			// must match the placeholders inside scope.
			int p = 1;
			s.setInt(p++, id);
			for (Object value : values) {
				s.setObject(p++, value);
			}
			try (ResultSet r = s.executeQuery()) {
				if (r.next()) {
					// The stored JSON is overlaid with the row's columns, so the revision, name,
					// description and type are taken from the table row, not from whatever the
					// JSON held.
					final JSONObject json = (r.getString(1) == null ? new JSONObject()
							: new JSONObject(r.getString(1))).put("schemaVersion", 1)
							.put("revision", r.getInt(2)).put("name", r.getString(3))
							.put("description", r.getString(4)).put("dashboardType", r.getString(5));
					final int templateId = r.getInt(6);
					final JSONArray queries = new JSONArray();
					try (PreparedStatement q = DB.prepareStatement("SELECT querykey,sqltext,metadatajson::text "
							+ "FROM adempiere.aj_ilwaquery WHERE abi_dashboard_id=? AND ad_client_id=? "
							+ "ORDER BY aj_ilwaquery_id", tx)) {
						q.setInt(1, id);
						// Queries and charts are read with the dashboard's own client id (column
						// 7), not with the caller's.
						q.setInt(2, r.getInt(7));
						try (ResultSet qr = q.executeQuery()) {
							while (qr.next()) {
								queries.put(new JSONObject().put("key", qr.getString(1))
										.put("sql", qr.getString(2)).put("metadata", new JSONObject(qr.getString(3))));
							}
						}
					}
					final JSONArray charts = new JSONArray();
					// Inherited charts are added before local ones, so the charts array lists
					// template charts first.
					if (templateId > 0) {
						loadInheritedCharts(tx, templateId, id, r.getInt(7), charts);
					}
					try (PreparedStatement c = DB.prepareStatement("SELECT configurationjson::text,name,itemtype,"
							+ "rowno,seqno,COALESCE(widthunits,6),heightunits FROM adempiere.abi_chart WHERE "
							+ "abi_dashboard_id=? AND ad_client_id=? AND isactive='Y' ORDER BY rowno,seqno,abi_chart_id", tx)) {
						c.setInt(1, id);
						c.setInt(2, r.getInt(7));
						try (ResultSet cr = c.executeQuery()) {
							while (cr.next()) {
								// A chart row without configuration still yields an object holding
								// its name, type, position and size.
								final JSONObject value = cr.getString(1) == null ? new JSONObject()
										: new JSONObject(cr.getString(1));
								value.put("name", cr.getString(2)).put("type", cr.getString(3))
										.put("row", cr.getInt(4)).put("sequence", cr.getInt(5))
										.put("width", cr.getInt(6)).put("height", cr.getInt(7));
								charts.put(value);
							}
						}
					}
					json.put("queries", queries).put("charts", charts);
					return new Definition(json);
				}
			}
		} catch (Exception ex) {
			throw new AdempiereException("No se pudo leer el dashboard Ilwa.", ex);
		}
		throw new SecurityException("Dashboard Ilwa inexistente o no autorizado.");
	}

	/** Loads the template's charts and applies this company's customizations to them. */
	private static void loadInheritedCharts(String tx, int templateId, int dashboardId, int client,
			JSONArray target) throws Exception {
		// Template charts are keyed by chart id in template layout order, so customizations can
		// find them and the output keeps that order.
		final Map<Integer, JSONObject> inherited = new LinkedHashMap<>();
		try (PreparedStatement c = DB.prepareStatement("SELECT abi_chart_id,configurationjson::text,name,title,"
				+ "description,itemtype,rowno,seqno,COALESCE(widthunits,6),heightunits FROM adempiere.abi_chart "
				+ "WHERE abi_dashboard_id=? AND ad_client_id=0 AND isactive='Y' ORDER BY rowno,seqno,abi_chart_id", tx)) {
			c.setInt(1, templateId);
			try (ResultSet r = c.executeQuery()) {
				while (r.next()) {
					final JSONObject value = r.getString(2) == null ? new JSONObject()
							: new JSONObject(r.getString(2));
					value.put("templateChartId", r.getInt(1)).put("name", r.getString(3))
							.put("title", r.getString(4)).put("description", r.getString(5))
							.put("type", r.getString(6)).put("row", r.getInt(7))
							.put("sequence", r.getInt(8)).put("width", r.getInt(9))
							.put("height", r.getInt(10));
					inherited.put(r.getInt(1), value);
				}
			}
		}
		// Customizations are applied in order of update time, so for the same chart and property
		// the most recently updated row wins.
		try (PreparedStatement s = DB.prepareStatement("SELECT template_abi_chart_id,customizationtype,"
				+ "propertyname,valuestring,COALESCE(rowno,0),COALESCE(seqno,0),COALESCE(widthunits,0) "
				+ "FROM adempiere.abi_chartcustomization WHERE abi_dashboard_id=? AND ad_client_id=? "
				+ "AND isactive='Y' AND template_abi_chart_id IS NOT NULL ORDER BY updated,abi_chartcustomization_id", tx)) {
			s.setInt(1, dashboardId);
			s.setInt(2, client);
			try (ResultSet r = s.executeQuery()) {
				while (r.next()) {
					final JSONObject value = inherited.get(r.getInt(1));
					// Customizations pointing at charts that are inactive in the template, or
					// already removed by a REMOVE row, are skipped.
					if (value == null) {
						continue;
					}
					if ("REMOVE".equals(r.getString(2))) {
						inherited.remove(r.getInt(1));
					} else if ("MOVE".equals(r.getString(2))) {
						// Only positive positions replace the template's values; NULL columns come
						// back as 0 through COALESCE and are ignored.
						if (r.getInt(5) > 0) {
							value.put("row", r.getInt(5));
						}
						if (r.getInt(6) > 0) {
							value.put("sequence", r.getInt(6));
						}
						if (r.getInt(7) > 0) {
							value.put("width", r.getInt(7));
						}
					} else if ("OVERRIDE".equals(r.getString(2))) {
						final String property = r.getString(3);
						// Only the Name, Title and Description properties are mapped; any other
						// property name is ignored.
						final String key = "Name".equals(property) ? "name"
								: "Title".equals(property) ? "title"
										: "Description".equals(property) ? "description" : null;
						if (key != null) {
							value.put(key, r.getString(4));
						}
					}
				}
			}
		}
		for (JSONObject value : inherited.values()) {
			target.put(value);
		}
	}

	private static void lockClient(String tx, int client) {
		// Takes a row lock on the company's ad_client row for the rest of the transaction; if the
		// row is missing, the returned value differs from the id and the call throws.
		if (DB.getSQLValueEx(tx, "SELECT ad_client_id FROM adempiere.ad_client "
				+ "WHERE ad_client_id=? FOR UPDATE", client) != client) {
			throw new AdempiereException("La compañía no está disponible.");
		}
	}

	private static Dashboard receipt(Properties ctx, int draftId, int revision, String tx) {
		// Matches only an inactive DASHBOARD draft of this user and company, at the given
		// revision, whose published dashboard row still exists, which is the state publish leaves
		// behind.
		final String sql = "SELECT d.published_id,d.publishedrevision,b.name "
				+ "FROM adempiere.aj_ilwadraft d JOIN adempiere.abi_dashboard b "
				+ "ON b.abi_dashboard_id=d.published_id AND b.ad_client_id=d.ad_client_id "
				+ "WHERE d.aj_ilwadraft_id=? AND d.ad_client_id=? AND d.createdby=? "
				+ "AND d.revision=? AND d.drafttype='DASHBOARD' AND d.isactive='N' "
				+ "AND d.published_id IS NOT NULL";
		try (PreparedStatement s = DB.prepareStatement(sql, tx)) {
			s.setInt(1, draftId);
			s.setInt(2, Env.getAD_Client_ID(ctx));
			s.setInt(3, Env.getAD_User_ID(ctx));
			s.setInt(4, revision);
			try (ResultSet r = s.executeQuery()) {
				if (r.next()) {
					return new Dashboard(r.getInt(1), r.getInt(2), r.getString(3));
				}
			}
		} catch (Exception ex) {
			throw new AdempiereException("No se pudo recuperar el recibo del dashboard Ilwa.", ex);
		}
		// Null tells publish that no earlier publication exists and the full publish must run.
		return null;
	}

	private static void commit(Trx trx) {
		try {
			// A false return and a thrown exception are both reported as the same failure, and the
			// caller's catch block then rolls back.
			if (!trx.commit()) {
				throw new AdempiereException("No se pudo confirmar el dashboard Ilwa.");
			}
		} catch (Exception ex) {
			throw new AdempiereException("No se pudo confirmar el dashboard Ilwa.", ex);
		}
	}

	private static final class Definition {
		final JSONObject json;
		final int revision;

		Definition(JSONObject json) {
			this.json = json;
			// Reads the revision key that load writes from ilwaRevision, and 1 if it is missing.
			this.revision = json.optInt("revision", 1);
		}
	}
}
