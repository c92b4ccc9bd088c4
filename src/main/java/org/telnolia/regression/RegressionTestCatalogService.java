/*
 * Keeps a catalog of versioned regression test definitions in AJ_TestFlow, where each test key
 * (Value) can have several versions whose lifecycle state lives in JSON inside FlowDefinition.
 * Read paths list companies, list tests and find one test. Write paths create a draft, open, edit
 * or contextualize a single pending candidate, and accept or reject it. Every write runs in its
 * own transaction through owned: it authorizes, takes a per-key advisory lock, reloads the row,
 * changes it and then calls Grant.revalidate before commit. All rows go through read, which
 * rejects metadata that breaks the catalog's rules, so stored state and the IsPublished flag must
 * always be written together.
 */
package org.telnolia.regression;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

public final class RegressionTestCatalogService {
	static final String WINDOW_UUID = "a6159360-2c46-43ad-9132-5f163f1697bd";
	/**
	 * Column order matters: read takes columns by position, with 1 as the id, 2 the client, 3
	 * Value, 4 Name, 5 VersionNo, 6 IsPublished and 7 FlowDefinition.
	 */
	private static final String FIELDS = "AJ_TestFlow_ID,AD_Client_ID,Value,Name,VersionNo,IsPublished,FlowDefinition,Description";
	/**
	 * Columns the role must be able to read on AJ_TestFlow; requireColumns checks them on every
	 * authorization.
	 */
	private static final String[] READ_FIELDS = { "AJ_TestFlow_ID", "AD_Client_ID", "AD_Org_ID", "Value", "Name",
			"VersionNo", "IsPublished", "FlowDefinition", "Description", "IsActive" };
	/**
	 * Columns the role must also be able to update before any write is allowed.
	 */
	private static final String[] WRITE_FIELDS = { "Value", "Name", "VersionNo", "IsPublished", "FlowDefinition",
			"Description", "IsActive" };

	private RegressionTestCatalogService() {
	}

	public static List<RegressionTestCatalogModels.Company> listCompanies(Properties ctx) {
		return AssistantSecurity.readAuthorized(ctx, () -> authorizedCompanies(ctx));
	}

	/**
	 * Returns the active companies where the session user has an active role of Type '0'.
	 * Non-global sessions are narrowed to their current client and role.
	 */
	private static List<RegressionTestCatalogModels.Company> authorizedCompanies(Properties ctx) {
		// The authorization stamp is taken before the query so that a session change made while it
		// runs is caught at the end.
		var stamp = AssistantSecurity.authorizationStamp(ctx);
		var principal = EurekaTasksSecurity.resolvePrincipal(ctx);
		// Global mode here only checks systemUser. The full principal validation in isGlobal is
		// repeated after the query, so the wider result is only returned once that passes.
		var global = principal != null && principal.systemUser;
		var sql = "SELECT DISTINCT c.AD_Client_ID,c.Name FROM adempiere.AD_Client c"
				+ " JOIN adempiere.AD_Role r ON r.AD_Client_ID=c.AD_Client_ID AND r.Type='0' AND r.IsActive='Y'"
				+ " JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.AD_Client_ID=c.AD_Client_ID AND ur.IsActive='Y'"
				+ " WHERE c.IsActive='Y' AND c.AD_Client_ID>0 AND ur.AD_User_ID=? " + (global ? ""
						: "AND c.AD_Client_ID=? AND r.AD_Role_ID=? ")
				+ "ORDER BY c.Name,c.AD_Client_ID";
		var companies = new java.util.ArrayList<RegressionTestCatalogModels.Company>();
		try (var use = DB.prepareStatement(sql, null)) {
			use.setInt(1, Env.getAD_User_ID(ctx));
			if (!global) {
				use.setInt(2, Env.getAD_Client_ID(ctx));
				use.setInt(3, Env.getAD_Role_ID(ctx));
			}
			try (var rs = use.executeQuery()) {
				while (rs.next())
					companies.add(new RegressionTestCatalogModels.Company(rs.getInt(1), rs.getString(2)));
			}
		} catch (SQLException ex) {
			throw failure(ex);
		}
		// Throws if the authorization state changed between the start and the end of the query, so
		// a stale list is never returned.
		if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
			throw denied();
		if (global && !isGlobal(ctx))
			throw denied();
		return Collections.unmodifiableList(companies);
	}

	public static List<RegressionTestCatalogModels.TestDefinition> listTests(Properties ctx, int companyId, int limit) {
		return AssistantSecurity.readAuthorized(ctx, () -> authorizedTests(ctx, companyId, limit));
	}

	private static List<RegressionTestCatalogModels.TestDefinition> authorizedTests(Properties ctx, int companyId,
			int limit) {
		// Clamps the limit to between 1 and 500; for example 0 becomes 1 and 1000 becomes 500.
		var max = Math.max(1, Math.min(limit, 500));
		// A companyId of 0 means every company the session can reach. A non-zero id is wrapped
		// with an empty name and is checked later by authorize.
		var companies = companyId == 0 ? listCompanies(ctx)
				: Collections.singletonList(new RegressionTestCatalogModels.Company(companyId, ""));
		var result = new java.util.ArrayList<RegressionTestCatalogModels.TestDefinition>();
		for (var company : companies) {
			// Each company is authorized separately, so one denied company makes the whole listing
			// fail instead of being skipped.
			var grant = authorize(ctx, company.id, false, 0, null);
			var sql = grant.role
					.addAccessSQL("SELECT " + FIELDS + " FROM adempiere.AJ_TestFlow f"
							+ " WHERE f.AD_Client_ID=? AND f.AD_Org_ID=0 AND f.IsActive='Y' AND f.FlowDefinition::jsonb->>'catalogSchema'='1'"
							+ " AND f.FlowDefinition::jsonb->>'state' NOT IN ('ARCHIVED','REJECTED')", "f", true, false)
					+ " ORDER BY f.Name,f.Value,f.VersionNo DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT ?";
			try (var use = DB.prepareStatement(sql, null)) {
				use.setInt(1, company.id);
				// The LIMIT passed is what is left of the overall budget; with max 50 and 30 rows
				// already collected, this company may add at most 20.
				use.setInt(2, max - result.size());
				try (var rs = use.executeQuery()) {
					while (rs.next())
						if (grant.role.isRecordAccess(grant.tableId, rs.getInt(1), true))
							result.add(read(rs));
				}
			} catch (SQLException ex) {
				throw failure(ex);
			}
			// Revalidates after reading, so rows collected under a role that changed during the
			// query are not returned.
			grant.revalidate(ctx, false, 0, null);
			if (result.size() >= max)
				break;
		}
		return Collections.unmodifiableList(result);
	}

	public static RegressionTestCatalogModels.TestDefinition findTest(Properties ctx, int testId) {
		// Ids of zero or below are refused up front with the same denial used for missing rows.
		if (testId <= 0)
			throw denied();
		AssistantSecurity.requireRole(ctx);
		// Looks up the owning client without any access check; authorize then refuses the request
		// if this lookup returns no positive client.
		var client = DB.getSQLValueEx(null,
				"SELECT AD_Client_ID FROM adempiere.AJ_TestFlow WHERE AJ_TestFlow_ID=? AND AD_Org_ID=0 AND IsActive='Y'",
				testId);
		var grant = authorize(ctx, client, false, testId, null);
		// Loading runs outside a transaction, so the row is read as committed data.
		var result = load(testId, null);
		grant.revalidate(ctx, false, testId, null);
		return result;
	}

	public static RegressionTestCatalogModels.TestDefinition createTest(Properties ctx, int companyId, String name) {
		// The name is trimmed and must not be empty, as checked by text.
		var label = text(name, 255, false);
		return owned(tx -> {
			var grant = authorize(ctx, companyId, true, 0, tx);
			// A new test gets a random UUID as its key, version 1, DRAFT state, and empty route
			// and description.
			var result = insert(ctx, companyId, UUID.randomUUID().toString(), label, 1,
					RegressionTestCatalogModels.State.DRAFT, "", "", tx);
			grant.revalidate(ctx, true, result.id, tx);
			return result;
		});
	}

	public static RegressionTestCatalogModels.TestDefinition prepareCandidate(Properties ctx, int testId,
			String registeredRouteId, String description) {
		var route = text(registeredRouteId, 120, true);
		var detail = text(description, 2000, true);
		// The first read only supplies the company and key needed to lock. The row is loaded again
		// inside the transaction after the lock, because it may have changed in between.
		var initial = findTest(ctx, testId);
		return owned(tx -> {
			var grant = authorize(ctx, initial.companyId, true, testId, tx);
			lock(initial.companyId, initial.testKey, tx);
			var base = load(testId, tx);
			// A candidate may only branch from a draft, the official version or a backup;
			// candidates, archived and rejected versions cannot be used.
			if (base.state != RegressionTestCatalogModels.State.DRAFT
					&& base.state != RegressionTestCatalogModels.State.OFFICIAL
					&& base.state != RegressionTestCatalogModels.State.BACKUP)
				throw new IllegalArgumentException(
						"Seleccione la prueba oficial o el borrador para crear una candidata.");
			// An empty route is allowed for a candidate. Only accepting it requires a registered
			// route.
			if (!route.isEmpty() && !RegressionRouteCatalog.isRegistered(base.companyId, route))
				throw new IllegalArgumentException(
						"El recorrido todavía no está registrado en el código de Eureka.");
			// At most one pending candidate per key. This count is only reliable because the
			// advisory lock above stops a concurrent candidate from being inserted between the
			// check and the insert.
			if (count(base.companyId, base.testKey, RegressionTestCatalogModels.State.CANDIDATE, tx) != 0)
				throw new IllegalStateException("La prueba ya tiene una candidata pendiente de aceptar o descartar.");
			// The next version is counted over all versions of the key in any state; with versions
			// 1, 2 and 3 present, the candidate gets 4.
			var version = DB.getSQLValueEx(tx,
					"SELECT MAX(VersionNo)+1 FROM adempiere.AJ_TestFlow WHERE AD_Client_ID=? AND Value=?",
					base.companyId, base.testKey);
			// The candidate inherits the name and the organization and warehouse context of the
			// version it branches from.
			var result = insert(ctx, base.companyId, base.testKey, base.name, version,
					RegressionTestCatalogModels.State.CANDIDATE, route, detail,
					base.organizationId, base.warehouseId, tx);
			grant.revalidate(ctx, true, result.id, tx);
			return result;
		});
	}

	public static RegressionTestCatalogModels.TestDefinition updateCandidate(Properties ctx, int candidateId,
			String registeredRouteId, String description) {
		var route = text(registeredRouteId, 120, true);
		var detail = text(description, 2000, true);
		var initial = findTest(ctx, candidateId);
		return owned(tx -> {
			var grant = authorize(ctx, initial.companyId, true, candidateId, tx);
			lock(initial.companyId, initial.testKey, tx);
			var candidate = load(candidateId, tx);
			if (candidate.state != RegressionTestCatalogModels.State.CANDIDATE)
				throw new IllegalStateException("Sólo puede editarse la candidata pendiente.");
			if (!route.isEmpty() && !RegressionRouteCatalog.isRegistered(candidate.companyId, route))
				throw new IllegalArgumentException(
						"El recorrido todavía no está registrado en el código de Eureka.");
			// Rewrites the whole metadata object and keeps the stored context. Description is
			// written both inside the JSON and to its own column.
			var changed = DB.executeUpdateEx("UPDATE adempiere.AJ_TestFlow SET FlowDefinition=?,Description=?,"
					+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_TestFlow_ID=? AND AD_Client_ID=? AND AD_Org_ID=0",
					new Object[] { metadata(RegressionTestCatalogModels.State.CANDIDATE, route, detail,
							candidate.organizationId, candidate.warehouseId), detail,
							Env.getAD_User_ID(ctx), candidateId, candidate.companyId }, tx);
			// The update is filtered by client and organization 0, so zero rows means the record
			// moved out of scope and is treated as a denial.
			if (changed != 1)
				throw denied();
			grant.revalidate(ctx, true, candidateId, tx);
			return load(candidateId, tx);
		});
	}

	public static RegressionTestCatalogModels.TestDefinition recordCandidateContext(Properties ctx, int candidateId,
			int organizationId, int warehouseId) {
		var initial = findTest(ctx, candidateId);
		// The context can only be recorded from a session in the candidate's own client whose
		// current organization and warehouse are the ones being stored. Both ids must be positive.
		if (initial.companyId != Env.getAD_Client_ID(ctx) || organizationId <= 0 || warehouseId <= 0
				|| Env.getAD_Org_ID(ctx) != organizationId
				|| Env.getContextAsInt(ctx, "#M_Warehouse_ID") != warehouseId)
			throw denied();
		RegressionSecurity.requireExecution(ctx, initial.companyId);
		return owned(tx -> {
			var grant = authorize(ctx, initial.companyId, true, candidateId, tx);
			lock(initial.companyId, initial.testKey, tx);
			var candidate = load(candidateId, tx);
			if (candidate.state != RegressionTestCatalogModels.State.CANDIDATE)
				throw new IllegalStateException("Sólo puede guardarse el contexto de una candidata pendiente.");
			// Looks up table ids so that record-level read access to the chosen organization and
			// warehouse can be checked for the role.
			var orgTable = DB.getSQLValueEx(tx,
					"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='AD_Org' AND IsActive='Y'");
			var warehouseTable = DB.getSQLValueEx(tx,
					"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='M_Warehouse' AND IsActive='Y'");
			AssistantSecurity.requireRecordRead(ctx, orgTable, organizationId, tx);
			AssistantSecurity.requireRecordRead(ctx, warehouseTable, warehouseId, tx);
			// Requires the warehouse to belong to the given organization in the candidate's
			// client, with both active; a warehouse from another organization gives 0 and is
			// denied.
			if (DB.getSQLValueEx(tx,
					"SELECT COUNT(*) FROM adempiere.M_Warehouse w JOIN adempiere.AD_Org o"
							+ " ON o.AD_Org_ID=w.AD_Org_ID AND o.AD_Client_ID=w.AD_Client_ID"
							+ " WHERE w.M_Warehouse_ID=? AND w.AD_Org_ID=? AND w.AD_Client_ID=?"
							+ " AND w.IsActive='Y' AND o.IsActive='Y'",
					warehouseId, organizationId, candidate.companyId) != 1)
				throw denied();
			var changed = DB.executeUpdateEx("UPDATE adempiere.AJ_TestFlow SET FlowDefinition=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
					+ " WHERE AJ_TestFlow_ID=? AND AD_Client_ID=? AND AD_Org_ID=0",
					new Object[] { metadata(RegressionTestCatalogModels.State.CANDIDATE, candidate.registeredRouteId,
							candidate.description, organizationId, warehouseId), Env.getAD_User_ID(ctx), candidateId,
							candidate.companyId }, tx);
			// The session context must still match the recorded organization and warehouse
			if (changed != 1 || Env.getAD_Org_ID(ctx) != organizationId
					|| Env.getContextAsInt(ctx, "#M_Warehouse_ID") != warehouseId)
				throw denied();
			grant.revalidate(ctx, true, candidateId, tx);
			return load(candidateId, tx);
		});
	}

	public static RegressionTestCatalogModels.TestDefinition acceptCandidate(Properties ctx, int candidateId) {
		return transition(ctx, candidateId, true);
	}

	public static RegressionTestCatalogModels.TestDefinition rejectCandidate(Properties ctx, int candidateId) {
		return transition(ctx, candidateId, false);
	}

	private static RegressionTestCatalogModels.TestDefinition transition(Properties ctx, int candidateId,
			boolean accept) {
		// Shared by accept and reject. It follows the same lock-then-reload order as the other
		// write paths.
		var initial = findTest(ctx, candidateId);
		return owned(tx -> {
			var grant = authorize(ctx, initial.companyId, true, candidateId, tx);
			lock(initial.companyId, initial.testKey, tx);
			var candidate = load(candidateId, tx);
			// Repeating an already applied transition returns the current state
			if (accept && candidate.state == RegressionTestCatalogModels.State.OFFICIAL
					|| !accept && candidate.state == RegressionTestCatalogModels.State.REJECTED) {
				grant.revalidate(ctx, true, candidateId, tx);
				return candidate;
			}
			if (candidate.state != RegressionTestCatalogModels.State.CANDIDATE)
				throw new IllegalStateException("La versión seleccionada ya no es una candidata pendiente.");
			// Accepting needs a registered route, because read refuses an OFFICIAL or BACKUP
			// version without one.
			if (accept) {
				if (!candidate.hasRoute
						|| !RegressionRouteCatalog.isRegistered(candidate.companyId,
								candidate.registeredRouteId))
					throw new IllegalStateException(
							"Falta implementar y registrar el recorrido Java antes de aceptar esta candidata.");
				// The order of these steps matters. Old backups are archived first, so the
				// official version can then become the only backup. Doing it the other way round
				// would archive the version that was just demoted. Drafts are then archived, and
				// the candidate is promoted last.
				changeGroup(ctx, candidate.companyId, candidate.testKey,
						RegressionTestCatalogModels.State.BACKUP, RegressionTestCatalogModels.State.ARCHIVED, tx);
				changeGroup(ctx, candidate.companyId, candidate.testKey,
						RegressionTestCatalogModels.State.OFFICIAL, RegressionTestCatalogModels.State.BACKUP, tx);
				changeGroup(ctx, candidate.companyId, candidate.testKey,
						RegressionTestCatalogModels.State.DRAFT, RegressionTestCatalogModels.State.ARCHIVED, tx);
				change(ctx, candidate, RegressionTestCatalogModels.State.OFFICIAL, tx);
			} else
				change(ctx, candidate, RegressionTestCatalogModels.State.REJECTED, tx);
			grant.revalidate(ctx, true, candidateId, tx);
			return load(candidateId, tx);
		});
	}

	// Serializes changes to the same test key for the rest of the transaction
	private static void lock(int client, String key, String tx) {
		// pg_advisory_xact_lock is keyed by the client and a hash of the key. It is released only
		// when the transaction ends, so the lock only serializes when tx is a real transaction.
		// Different keys that hash to the same value also wait for each other.
		DB.getSQLValueEx(tx, "SELECT 1 FROM (SELECT pg_advisory_xact_lock(?,hashtext(?))) regression_lock",
				client, key);
	}

	/**
	 * Counts versions of a key in a state, across active and inactive rows and across all
	 * organizations.
	 */
	private static int count(int client, String key, RegressionTestCatalogModels.State state, String tx) {
		return DB.getSQLValueEx(tx,
				"SELECT COUNT(*) FROM adempiere.AJ_TestFlow"
						+ " WHERE AD_Client_ID=? AND Value=? AND FlowDefinition::jsonb->>'state'=?",
				client, key, state.name());
	}

	/**
	 * Moves every version of a key from one state to another inside the transaction.
	 */
	private static void changeGroup(Properties ctx, int client, String key,
			RegressionTestCatalogModels.State from, RegressionTestCatalogModels.State to, String tx) {
		var revisions = new java.util.ArrayList<RegressionTestCatalogModels.TestDefinition>();
		// FOR UPDATE locks the matching rows. They are collected first, so the result set is
		// closed before any update runs.
		try (var use = DB.prepareStatement("SELECT " + FIELDS + " FROM adempiere.AJ_TestFlow"
				+ " WHERE AD_Client_ID=? AND Value=? AND FlowDefinition::jsonb->>'state'=? FOR UPDATE", tx)) {
			use.setInt(1, client);
			use.setString(2, key);
			use.setString(3, from.name());
			try (var rs = use.executeQuery()) {
				while (rs.next())
					revisions.add(read(rs));
			}
		} catch (SQLException ex) {
			throw failure(ex);
		}
		for (var revision : revisions) {
			// Each row is authorized for write on its own record, so one inaccessible version
			// makes the whole transition fail and roll back.
			authorize(ctx, client, true, revision.id, tx);
			change(ctx, revision, to, tx);
		}
	}

	private static void change(Properties ctx, RegressionTestCatalogModels.TestDefinition test,
			RegressionTestCatalogModels.State state, String tx) {
		// IsPublished is set to 'Y' only for OFFICIAL, which keeps the state and publication
		// pairing that read checks.
		var changed = DB.executeUpdateEx("UPDATE adempiere.AJ_TestFlow SET FlowDefinition=?,IsPublished=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
				+ " WHERE AJ_TestFlow_ID=? AND AD_Client_ID=? AND AD_Org_ID=0",
				new Object[] { metadata(state, test.registeredRouteId, test.description,
						test.organizationId, test.warehouseId),
						state == RegressionTestCatalogModels.State.OFFICIAL ? "Y" : "N", Env.getAD_User_ID(ctx),
						test.id, test.companyId }, tx);
		if (changed != 1)
			throw denied();
	}

	private static RegressionTestCatalogModels.TestDefinition insert(Properties ctx, int client, String key,
			String name, int version, RegressionTestCatalogModels.State state, String route, String description,
			String tx) {
		return insert(ctx, client, key, name, version, state, route, description, 0, 0, tx);
	}

	private static RegressionTestCatalogModels.TestDefinition insert(Properties ctx, int client, String key,
			String name, int version, RegressionTestCatalogModels.State state, String route, String description,
			int organizationId, int warehouseId, String tx) {
		// The id is taken from the table's sequence inside the transaction.
		var id = DB.getNextID(client, "AJ_TestFlow", tx);
		if (id <= 0)
			throw new IllegalStateException(
					"No fue posible obtener un identificador válido para la prueba; revise su secuencia nativa.");
		// IsPublished is always 'N' here, so only non-official states such as DRAFT or CANDIDATE
		// can be inserted without read refusing the row. MailMode and SiiMode get fixed values.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_TestFlow (AJ_TestFlow_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,"
				+ "Updated,UpdatedBy,UUID,Value,Name,Description,VersionNo,IsPublished,FlowDefinition,MailMode,SiiMode) "
				+ "VALUES (?," + "?,0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?,?,?,?,?,'N',?,'DISABLED','BLOCKED')",
				new Object[] { id, client, Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), UUID.randomUUID().toString(),
						key, name, description, version,
						metadata(state, route, description, organizationId, warehouseId) }, tx);
		// The new row is read back through read, so invalid metadata fails before commit.
		return load(id, tx);
	}

	/**
	 * Only active rows in organization 0 can be loaded. A missing row throws the same
	 * SecurityException as a denial, so callers cannot tell not-found from forbidden.
	 */
	private static RegressionTestCatalogModels.TestDefinition load(int id, String tx) {
		try (var use = DB.prepareStatement("SELECT " + FIELDS + " FROM adempiere.AJ_TestFlow WHERE AJ_TestFlow_ID=? "
				+ "AND AD_Org_ID=0 AND IsActive='Y'", tx)) {
			use.setInt(1, id);
			try (var rs = use.executeQuery()) {
				if (rs.next())
					return read(rs);
			}
		} catch (SQLException ex) {
			throw failure(ex);
		}
		throw denied();
	}

	// Validates the catalog metadata stored in FlowDefinition before building the definition
	private static RegressionTestCatalogModels.TestDefinition read(ResultSet row) throws SQLException {
		var meta = new JSONObject(row.getString(7));
		// The metadata must have exactly the four keys, plus optionally "context" as a fifth.
		// Schema must be the number 1 and the three text fields must be strings. Any extra or
		// missing key rejects the row.
		if (meta.optInt("catalogSchema", 0) != 1
				|| (meta.length() != 4 && (meta.length() != 5 || !meta.has("context")))
				|| !(meta.get("catalogSchema") instanceof Number) || !(meta.get("state") instanceof String)
				|| !(meta.get("registeredRouteId") instanceof String)
				|| !(meta.get("description") instanceof String))
			throw new IllegalStateException("Definición de prueba incompatible con el catálogo.");
		// valueOf throws for any state name that the enum does not define.
		var state = RegressionTestCatalogModels.State.valueOf(meta.getString("state"));
		// The row must be OFFICIAL if and only if IsPublished is 'Y'; an official row with 'N', or
		// a draft with 'Y', is rejected.
		if (state == RegressionTestCatalogModels.State.OFFICIAL != "Y".equals(row.getString(6)))
			throw new IllegalStateException("Estado y publicación de la prueba no coinciden.");
		var client = row.getInt(2);
		var route = text(meta.getString("registeredRouteId"), 120, true);
		// A route must be empty or start with "C" plus the row's own client; for client 11,
		// "C11_SalesOrder" passes while "C12_SalesOrder" or "C11_9x" do not. VersionNo must be
		// positive.
		if (client <= 0 || row.getInt(5) <= 0 || !(route.isEmpty() || route.matches("C" + client + "_[A-Za-z][A-Za-z0-9_]*"))
				|| ((state == RegressionTestCatalogModels.State.OFFICIAL
						|| state == RegressionTestCatalogModels.State.BACKUP) && route.isEmpty()))
			throw new IllegalStateException("La versión o compañía del recorrido no es válida.");
		var organizationId = 0;
		var warehouseId = 0;
		// Without a context object both ids stay 0, which matches how metadata leaves the context
		// out when both are 0.
		if (meta.has("context")) {
			var nativeContext = meta.getJSONObject("context");
			// The context must hold exactly the two id keys.
			if (nativeContext.length() != 2)
				throw new IllegalStateException("Contexto de autoría inválido.");
			organizationId = contextId(nativeContext, "organizationId");
			warehouseId = contextId(nativeContext, "warehouseId");
		}
		return new RegressionTestCatalogModels.TestDefinition(row.getInt(1), client, row.getString(3), row.getString(4),
				row.getInt(5), state, route, text(meta.getString("description"), 2000, true),
				organizationId, warehouseId);
	}

	private static String metadata(RegressionTestCatalogModels.State state, String route, String description) {
		return metadata(state, route, description, 0, 0);
	}

	/**
	 * Builds the JSON that read accepts. The context is added only when at least one id is
	 * positive, so (0, 0) gives the four-key form.
	 */
	private static String metadata(RegressionTestCatalogModels.State state, String route, String description,
			int organizationId, int warehouseId) {
		var meta = new JSONObject();
		meta.put("catalogSchema", 1);
		meta.put("state", state.name());
		meta.put("registeredRouteId", route);
		meta.put("description", description);
		if (organizationId > 0 || warehouseId > 0) {
			var context = new JSONObject();
			context.put("organizationId", organizationId);
			context.put("warehouseId", warehouseId);
			meta.put("context", context);
		}
		return meta.toString();
	}

	/**
	 * Reads a context id that must be a non-negative whole number that fits in an int.
	 */
	private static int contextId(org.json.JSONObject context, String key) {
		var value = context.get(key);
		if (!(value instanceof Number))
			throw new IllegalStateException("Contexto de autoría inválido.");
		// Going through BigDecimal makes intValueExact reject fractions and overflow; for example
		// 3.5 or 3000000000 fail, while 7 and 0 pass.
		var decimal = new java.math.BigDecimal(value.toString());
		try {
			var id = decimal.intValueExact();
			if (id < 0)
				throw new ArithmeticException();
			return id;
		} catch (ArithmeticException ex) {
			throw new IllegalStateException("Contexto de autoría inválido.", ex);
		}
	}

	/**
	 * Confirms the session may read or, when write is set, change AJ_TestFlow rows of a client,
	 * and optionally one record. It returns a Grant that records the role and stamp used.
	 */
	private static Grant authorize(Properties ctx, int client, boolean write, int record, String tx) {
		var stamp = AssistantSecurity.authorizationStamp(ctx);
		// Another client is only allowed for a global principal. A client of zero or below is
		// always refused.
		if (client <= 0 || client != Env.getAD_Client_ID(ctx) && !isGlobal(ctx))
			throw denied();
		var sql = "SELECT r.AD_Role_ID FROM adempiere.AD_Role r"
				+ " JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.AD_Client_ID=r.AD_Client_ID AND ur.IsActive='Y'"
				+ " JOIN adempiere.AD_Client c ON c.AD_Client_ID=r.AD_Client_ID AND c.IsActive='Y'"
				+ " WHERE r.AD_Client_ID=? AND r.Type='0' AND r.IsActive='Y' AND ur.AD_User_ID=? "
				+ (client == Env.getAD_Client_ID(ctx) ? "AND r.AD_Role_ID=" + Env.getAD_Role_ID(ctx) + " " : "")
				+ "ORDER BY r.AD_Role_ID";
		var roleId = DB.getSQLValueEx(tx, sql, client, Env.getAD_User_ID(ctx));
		// A negative value means no matching active role assignment was found.
		if (roleId < 0)
			throw denied();
		var role = MRole.get(ctx, roleId, Env.getAD_User_ID(ctx), true);
		var table = DB.getSQLValueEx(tx,
				"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='AJ_TestFlow' AND IsActive='Y'");
		var window = DB.getSQLValueEx(tx, "SELECT AD_Window_ID FROM adempiere.AD_Window WHERE UUID=? AND IsActive='Y'",
				WINDOW_UUID);
		// Window access must exist; for write it must be read-write (TRUE). The role also needs
		// access to organization 0 and to the table, plus record access when a record is given.
		// The second argument of the table and record checks is the read-only flag, hence !write.
		if (role == null || !role.isActive() || role.getAD_Client_ID() != client || table <= 0 || window <= 0
				|| role.getWindowAccess(window) == null || write && !Boolean.TRUE.equals(role.getWindowAccess(window))
				|| !role.isOrgAccess(0, write) || !role.isTableAccess(table, !write)
				|| record > 0 && !role.isRecordAccess(table, record, !write))
			throw denied();
		requireColumns(role, table, READ_FIELDS, false, tx);
		if (write)
			requireColumns(role, table, WRITE_FIELDS, true, tx);
		// The record must belong to the authorized client and organization 0, so an id from
		// another company cannot pass under this grant.
		if (record > 0 && DB.getSQLValueEx(tx,
				"SELECT COUNT(*) FROM adempiere.AJ_TestFlow WHERE AJ_TestFlow_ID=? AND AD_Client_ID=? "
						+ "AND AD_Org_ID=0", record, client) != 1)
			throw denied();
		return new Grant(client, roleId, table, stamp, role);
	}

	/**
	 * Each listed column must exist on the table as an active, unencrypted, non-virtual column. It
	 * must not be protected and the role must have column access to it. If any column is left
	 * over, the request is denied.
	 */
	private static void requireColumns(MRole role, int table, String[] fields, boolean write, String tx) {
		var pending = new HashSet<>(Arrays.asList(fields));
		try (var use = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM adempiere.AD_Column "
				+ "WHERE AD_Table_ID=? AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL",
				tx)) {
			use.setInt(1, table);
			try (var rs = use.executeQuery()) {
				while (rs.next()) {
					var name = rs.getString(2);
					if (pending.contains(name) && !AssistantSecurity.isProtectedColumnName(name)
							&& role.isColumnAccess(table, rs.getInt(1), !write))
						pending.remove(name);
				}
			}
		} catch (SQLException ex) {
			throw failure(ex);
		}
		if (!pending.isEmpty())
			throw denied();
	}

	/**
	 * Global access needs a resolved principal that is a system user and that EurekaTasksSecurity
	 * accepts as valid.
	 */
	private static boolean isGlobal(Properties ctx) {
		var principal = EurekaTasksSecurity.resolvePrincipal(ctx);
		return principal != null && principal.systemUser && EurekaTasksSecurity.isValidPrincipal(principal);
	}

	/**
	 * Keeps the result of one authorization so that the same check can be run again before a read
	 * returns or a write commits.
	 */
	private static final class Grant {
		final int client;
		final int roleId;
		final int tableId;
		final String stamp;
		final MRole role;

		Grant(int client, int roleId, int tableId, String stamp, MRole role) {
			this.client = client;
			this.roleId = roleId;
			this.tableId = tableId;
			this.stamp = stamp;
			this.role = role;
		}

		// Fails if the role or the session authorization changed since the grant was issued
		void revalidate(Properties ctx, boolean write, int record, String tx) {
			var current = authorize(ctx, client, write, record, tx);
			if (roleId != current.roleId || !stamp.equals(current.stamp))
				throw denied();
		}
	}

	/**
	 * Trims the value and treats null as empty. It rejects empty values unless allowed, anything
	 * longer than the maximum, and any NUL character; for example "  Ventas  " becomes "Ventas".
	 */
	private static String text(String value, int maximum, boolean empty) {
		var result = value == null ? "" : value.trim();
		if (!empty && result.isEmpty() || result.length() > maximum || result.indexOf(0) >= 0)
			throw new IllegalArgumentException("Nombre o descripción de prueba inválidos.");
		return result;
	}

	// Runs the action in its own transaction, committing on success and rolling back on failure
	private static <T> T owned(Function<String, T> action) {
		var name = Trx.createTrxName("AJTestCatalog");
		var transaction = Trx.get(name, true);
		try {
			var result = action.apply(name);
			// A commit that reports false is turned into an exception, so the catch block rolls
			// back and the caller never gets a result that was not saved.
			if (!transaction.commit(true))
				throw new IllegalStateException("No fue posible guardar la configuración de la prueba.");
			return result;
		} catch (Exception ex) {
			transaction.rollback();
			// Runtime exceptions such as denials keep their type. Only checked exceptions are
			// wrapped.
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw new AdempiereException("No fue posible guardar la configuración de la prueba.", ex);
		} finally {
			// The transaction is always closed after either commit or rollback.
			transaction.close();
		}
	}

	/**
	 * Used both for missing permissions and for rows that are missing or out of scope.
	 */
	private static SecurityException denied() {
		return new SecurityException("La sesión no tiene un rol Administrador General asignado"
				+ " con acceso a la configuración de estas pruebas.");
	}

	/**
	 * Wraps JDBC errors with a generic catalog message and keeps the cause.
	 */
	private static AdempiereException failure(SQLException ex) {
		return new AdempiereException("No fue posible consultar el catálogo de pruebas.", ex);
	}
}
