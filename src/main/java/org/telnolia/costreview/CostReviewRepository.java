/*
 * Persists and reads the results of a cost review: run records, monthly cost summaries, detected
 * issues, and a history of events on each issue, all as SQL against tables in the adempiere
 * schema. Writes go through transaction, which checks write permission for the target table, sets
 * short lock and statement timeouts, and commits or rolls back everything together. Reads run
 * inside AssistantSecurity.readAuthorized on a read-only connection, and each adds a role scope
 * condition from CostReviewSecurity to its WHERE clause. An issue moves through analysis states
 * via claim, analyzed and releaseClaim, where a claim UUID and the issue's ContextHash guard every
 * write. It moves through correction states whose updates invalidate month summaries, so that
 * replaceMonth recomputes them.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

public final class CostReviewRepository {
	/**
	 * Table names are concatenated straight into SQL, and insert accepts only these six, so a new
	 * table must be added here and to the list that insert checks.
	 */
	private static final String MONTH = "AJ_CostReviewMonth", ISSUE = "AJ_CostReviewIssue",
			RUN = "AJ_CostReviewRun", HISTORY = "AJ_CostReviewHistory",
			CASE = "AJ_CostReviewCase", ANALYST = "AJ_CostReviewAnalystRole";
	/**
	 * Key columns copied between JSON rows and tables. They are read with getInt, so SQL NULL
	 * arrives as 0, and written through idOrNull, so 0 goes back as NULL.
	 */
	private static final String[] DIMENSIONS = { "AD_Org_ID", "M_Product_ID",
			"M_Warehouse_ID", "M_AttributeSetInstance_ID", "C_AcctSchema_ID",
			"M_CostType_ID" };
	/**
	 * Numeric summary columns copied one to one between batch rows and the month table. Margin
	 * alone is stored as a percentage and converted back to a fraction on read.
	 */
	private static final String[] METRICS = { "ClosingCost", "AverageCost",
			"CostVariance", "MinimumCost", "MaximumCost", "CostSamples",
			"SalesAmt", "ShipmentCost", "Margin", "ValidLines", "SkippedLines" };

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private CostReviewRepository() {
	}

	/**
	 * Delegates to the overload below with a freshly generated random UUID as the run key.
	 */
	public static int start(Properties ctx, LocalDate from, LocalDate to,
			String mode) {
		return start(ctx, from, to, mode, UUID.randomUUID().toString());
	}

	public static int start(Properties ctx, LocalDate from, LocalDate to,
			String mode, String runKey) {
		// Throws IllegalArgumentException before any database work when runKey is not a UUID,
		// because finishOwned later finds the run by this key.
		UUID.fromString(runKey);
		// The stamp is computed outside the transaction and stored on the run row as its
		// AccessStamp.
		String stamp = CostReviewSecurity.companyStamp(ctx);
		// The run table goes through transaction, which first checks output-write permission on
		// it, and the new row ID is returned.
		return transaction(ctx, RUN, tx -> {
			Map<String, Object> values = base(ctx, 0);
			values.put("AccessStamp", stamp);
			values.put("Value", runKey);
			values.put("Name", "Análisis de costos " + from + " / " + to);
			values.put("DateFrom", from);
			values.put("DateTo", to);
			values.put("ReviewMode", mode);
			// RUNNING is the only status that finishOwned will move a run away from.
			values.put("Status", "RUNNING");
			values.put("StartedAt", new Timestamp(System.currentTimeMillis()));
			return insert(ctx, RUN, values, tx);
		});
	}

	/**
	 * Closes a run and records its stage durations and total in milliseconds. The UPDATE matches
	 * only a RUNNING row with this ID and key that belongs to the session's client, role and user,
	 * so a run can be finished only once and only by the session that started it.
	 */
	public static void finishOwned(Properties ctx, int run, String runKey,
			String status, long detection, long analysis, long correction,
			long total, String summary) {
		UUID.fromString(runKey);
		// Only the three terminal states are accepted; RUNNING or any other value is rejected
		// before the database is touched.
		if (!java.util.Arrays
				.asList("COMPLETED", "FAILED", "CANCELLED")
				.contains(status)) {
			throw new IllegalArgumentException("Estado terminal inválido.");
		}
		// The update is given no transaction name, so it is not part of any transaction the caller
		// may have open, and it runs through CostReviewFinalizer.run.
		CostReviewFinalizer.run(() -> {
			int changed = DB.executeUpdateEx(
					"UPDATE adempiere." + RUN
							+ " SET Status=?,DetectionMs=?,AnalysisMs=?,CorrectionMs=?,ElapsedMs=?,Summary=?,FinishedAt=CURRENT_TIMESTAMP,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_CostReviewRun_ID=? AND Value=? AND AD_Client_ID=? AND AD_Role_ID=? AND AD_User_ID=? AND Status='RUNNING'",
					new Object[] { status, BigDecimal.valueOf(detection),
							BigDecimal.valueOf(analysis),
							BigDecimal.valueOf(correction),
							BigDecimal.valueOf(total), summary,
							Env.getAD_User_ID(ctx), run, runKey,
							Env.getAD_Client_ID(ctx), Env.getAD_Role_ID(ctx),
							Env.getAD_User_ID(ctx) },
					null);
			// Zero rows means the run is already finished, belongs to another user, role or
			// client, or has a different key; this is raised as an error, not ignored.
			if (changed != 1) {
				throw new IllegalStateException(
						"La ejecución ya no pertenece a este finalizador.");
			}
		});
	}

	/**
	 * Returns the stored month rows with DateAcct in the half-open range from inclusive to to
	 * exclusive, with the given stamp and rules version, ordered by date then ScopeKey. Each row
	 * is a JSON object shaped like the calculator's batch rows.
	 */
	public static List<JSONObject> months(Properties ctx, LocalDate from,
			LocalDate to, String stamp, String version) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
		List<JSONObject> result = new ArrayList<>();
		List<String> projection = new ArrayList<>(
				Arrays.asList(DIMENSIONS));
		projection.addAll(Arrays.asList(METRICS));
		projection.addAll(Arrays.asList("ScopeKey", "DateAcct", "Evidence",
				"AccessStamp", "RulesVersion"));
		String scope = CostReviewSecurity.scope(ctx, MONTH, "m",
				projection.toArray(new String[0]));
		// Rows from another stamp or rules version are excluded, so rows marked INVALIDATED by a
		// correction never come back from here.
		String sql = "SELECT m.* FROM adempiere." + MONTH + " m "
				+ "WHERE m.DateAcct>=? AND m.DateAcct<? AND m." + "AccessStamp"
				+ "=? AND m." + "RulesVersion" + "=? AND " + scope
				+ " ORDER BY m." + "DateAcct" + ",m." + "ScopeKey";
		try {
		try (Connection connection = DB.getConnectionRO();
				PreparedStatement p = connection.prepareStatement(sql)) {
			p.setDate(1, Date.valueOf(from));
			p.setDate(2, Date.valueOf(to));
			p.setString(3, stamp);
			p.setString(4, version);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					JSONObject row = new JSONObject();
					// A NULL dimension comes back as 0, because getInt maps SQL NULL to 0.
					for (String d : DIMENSIONS)
						row.put(d, r.getInt(d));
					row.put("ScopeKey", r.getString("ScopeKey"));
					row.put("DateAcct", r.getDate("DateAcct").toString());
					for (String k : METRICS) {
						BigDecimal n = r.getBigDecimal(k);
						// fromPercent reverses the storage conversion: a stored 12.5 becomes
						// 0.125, the fraction the calculator produced.
						if ("Margin".equals(k))
							n = fromPercent(n);
						// SQL NULL metrics become JSONObject.NULL, so every metric key is present
						// in every row.
						row.put(k, n == null ? JSONObject.NULL : n);
					}
					// Evidence is stored as JSON text; replaceMonth writes at least an empty
					// object, which parses here.
					row.put("Evidence",
							new JSONObject(r.getString("Evidence")));
					result.add(row);
				}
			}
		}
		return result;
		} catch (SQLException e) {
			throw failure(e);
		}
		});
	}

	/**
	 * Tells whether the stored months for the range can be reused. It is true only when exactly
	 * expectedMonths distinct dates carry the current version and no row in the range carries any
	 * other version.
	 */
	public static boolean completeCache(Properties ctx, LocalDate from,
			LocalDate to, String stamp, String version, int expectedMonths) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			String scope = CostReviewSecurity.scope(ctx, MONTH, "m",
					"DateAcct", "AccessStamp", "RulesVersion");
			// The first count covers distinct months under this version. The second counts rows
			// under any other version, including a NULL version, because IS DISTINCT FROM treats
			// NULL as different.
			String sql = "SELECT COUNT(DISTINCT m.DateAcct) "
					+ "FILTER(WHERE m.RulesVersion=?),"
					+ "COUNT(*) FILTER(WHERE m.RulesVersion IS DISTINCT FROM ?) "
					+ "FROM adempiere." + MONTH + " m "
					+ "WHERE m.DateAcct>=? AND m.DateAcct<? AND m.AccessStamp=? AND "
					+ scope;
			try (Connection connection = DB.getConnectionRO();
					PreparedStatement p = connection.prepareStatement(sql)) {
				// The two version parameters come first because their FILTER clauses appear before
				// the WHERE clause in the SQL text.
				p.setString(1, version);
				p.setString(2, version);
				p.setDate(3, Date.valueOf(from));
				p.setDate(4, Date.valueOf(to));
				p.setString(5, stamp);
				try (ResultSet r = p.executeQuery()) {
					// Example: three months expected and all three stored under the current
					// version gives 3 and 0, so the result is true. If a correction marked one
					// month INVALIDATED, the counts become 2 and a nonzero number, and the result
					// is false.
					return r.next() && r.getInt(1) == expectedMonths
							&& r.getInt(2) == 0;
				}
			} catch (SQLException e) {
				throw failure(e);
			}
		});
	}

	/**
	 * Rebuilds one month inside one transaction. It deletes that month's summaries, inserts the
	 * batch rows, and upserts the batch issues. It then resolves open issues of that month that
	 * the new batch no longer reports.
	 */
	public static void replaceMonth(Properties ctx, int run, LocalDate month,
			CostReviewCalculator.Batch batch, long elapsed, String stamp,
			String version) {
		transaction(ctx, MONTH, tx -> {
			// transaction checked only the month table. This method also writes issues and
			// history, so both are checked here, before the delete runs.
			CostReviewSecurity.requireOutputWrite(ctx, ISSUE);
			CostReviewSecurity.requireOutputWrite(ctx, HISTORY);
			int client = Env.getAD_Client_ID(ctx);
			// Every organization in the batch is validated before anything is deleted, so a batch
			// that is out of scope changes nothing.
			requireBatchOrganizations(ctx, batch);
			String monthScope = CostReviewSecurity.scope(ctx, MONTH, "m",
					"AD_Org_ID", "DateAcct");
			// Removes this client's rows with exactly this DateAcct within the role scope. The
			// month is bound as a midnight Timestamp.
			DB.executeUpdateEx("DELETE FROM adempiere." + MONTH
					+ " m WHERE m.AD_Client_ID=? AND m.DateAcct=? AND "
					+ monthScope,
					new Object[] { client,
							Timestamp.valueOf(month.atStartOfDay()) },
					tx);
			List<JSONObject> rows = new ArrayList<>(batch.months);
			// An empty batch still stores one placeholder row for organization 0. Its ScopeKey is
			// hashed from the month, it has no metrics, and its evidence marks it as an empty
			// month, so completeCache still counts the month as present.
			if (rows.isEmpty()) {
				JSONObject empty = new JSONObject().put("AD_Org_ID", 0)
						.put("ScopeKey", hash("EMPTY:" + month))
						.put("DateAcct", month.toString())
						.put("Evidence",
								new JSONObject().put("emptyMonth", true));
				rows.add(empty);
			}
			for (JSONObject row : rows) {
				Map<String, Object> v = base(ctx, row.optInt("AD_Org_ID"));
				for (String d : DIMENSIONS)
					v.put(d, idOrNull(row.optInt(d)));
				// This is written again as a plain int because idOrNull in the loop above would
				// have stored organization 0 as NULL.
				v.put("AD_Org_ID", row.optInt("AD_Org_ID"));
				v.put("Name", month + " · " + row.optInt("M_Product_ID"));
				v.put("ScopeKey", row.getString("ScopeKey"));
				v.put("DateAcct", month);
				for (String k : METRICS)
					v.put(k, number(row, k));
				// ValidLines and SkippedLines are overwritten as integers that default to 0, so a
				// row without them stores 0, not NULL.
				v.put("ValidLines", row.optInt("ValidLines", 0));
				v.put("SkippedLines", row.optInt("SkippedLines", 0));
				// Evidence is stored as JSON text and defaults to an empty object, so months can
				// always parse it back.
				v.put("Evidence",
						row.optJSONObject("Evidence") == null ? "{}"
								: row.getJSONObject("Evidence").toString());
				// This overrides the Margin set in the METRICS loop. The batch holds a fraction
				// and the column holds a percentage, so 0.125 is stored as 12.5.
				v.put("Margin", toPercent(number(row, "Margin")));
				v.put("RulesVersion", version);
				v.put("AccessStamp", stamp);
				// Every row of the month records the same elapsed time and the ID of the run that
				// produced it.
				v.put("ElapsedMs", elapsed);
				v.put("AJ_CostReviewRun_ID", run);
				insert(ctx, MONTH, v, tx);
			}
			// Holds the Values of issues present in the new batch. An open issue of this month
			// whose Value is missing here is treated as no longer detected.
			Set<String> seen = new HashSet<>();
			for (JSONObject issue : batch.issues) {
				seen.add(issue.getString("Value"));
				upsertIssue(ctx, run, issue, stamp, version, tx);
			}
			String issueScope = CostReviewSecurity.scope(ctx, ISSUE, "i",
					"AJ_CostReviewIssue_ID", "Value", "CorrectionStatus",
					"DateAcct", "AccessStamp", "IsResolved");
			// Reads inside the same transaction, so the issues just upserted are visible, and the
			// seen set skips them.
			String sql = "SELECT i.AJ_CostReviewIssue_ID,i.Value,i.CorrectionStatus "
					+ "FROM adempiere." + ISSUE + " i "
					+ "WHERE i.AD_Client_ID=? AND i.DateAcct>=? AND i.DateAcct<? AND i.AccessStamp=? AND i."
					+ "IsResolved" + "='N' AND " + issueScope;
			try (PreparedStatement p = DB.prepareStatement(sql, tx)) {
				p.setInt(1, client);
				// The window runs from month inclusive to one month later exclusive.
				p.setDate(2, Date.valueOf(month));
				p.setDate(3, Date.valueOf(month.plusMonths(1)));
				p.setString(4, stamp);
				try (ResultSet r = p.executeQuery()) {
					while (r.next())
						if (!seen.contains(r.getString(2))) {
							int id = r.getInt(1);
							event(ctx, id, "RECHECK", new JSONObject(),
									new JSONObject().put("IsResolved", true), 0,
									"La señal ya no aparece al recalcular el mes.",
									tx);
							Map<String, Object> v = new LinkedHashMap<>();
							v.put("IsResolved", "Y");
							v.put("CorrectionNote",
									"La señal ya no aparece al recalcular; consulte el historial.");
							if ("RECHECK_PENDING".equals(r.getString(3)))
								v.put("CorrectionStatus", "RESOLVED");
							update(ctx, ISSUE, id, v, tx);
						}
				}
			} catch (SQLException e) {
				throw failure(e);
			}
			// The transaction helper needs a return value, and this path has none to give.
			return null;
		});
	}

	/**
	 * Collects every organization referenced by the batch's months and issues and checks each one.
	 * It throws SecurityException on the first organization that fails, before any data is
	 * written.
	 */
	private static void requireBatchOrganizations(Properties ctx,
			CostReviewCalculator.Batch batch) {
		Set<Integer> organizations = new HashSet<>();
		for (JSONObject row : batch.months)
			organizations.add(row.optInt("AD_Org_ID"));
		for (JSONObject row : batch.issues)
			organizations.add(row.optInt("AD_Org_ID"));
		MRole role = AssistantSecurity.requireRole(ctx);
		for (int organization : organizations) {
			// Negative IDs are rejected outright. The role must have access to each organization,
			// and each positive organization must exist for this client. Organization 0 skips the
			// existence lookup and needs only role access.
			if (organization < 0 || !role.isOrgAccess(organization, false)
					|| (organization > 0 && DB.getSQLValueEx(null,
							"SELECT COUNT(*) FROM adempiere.AD_Org "
									+ "WHERE AD_Org_ID=? AND AD_Client_ID=?",
							organization,
							Env.getAD_Client_ID(ctx)) != 1))
				throw new SecurityException(
						"El lote contiene una organización fuera del alcance autorizado.");
		}
	}

	/**
	 * Inserts a new issue or refreshes an existing one from a calculator row. On refresh it
	 * decides whether the saved analysis is still valid by comparing the ContextHash and the
	 * stamp.
	 */
	private static void upsertIssue(Properties ctx, int run, JSONObject row,
			String stamp, String version, String tx) {
		int client = Env.getAD_Client_ID(ctx);
		// Issues are matched across runs only by client and Value, so the same signal found again
		// updates the existing row. When no row exists the result is not positive, and the insert
		// branch runs instead.
		int id = DB.getSQLValueEx(tx,
				"SELECT AJ_CostReviewIssue_ID FROM adempiere." + ISSUE
						+ " WHERE AD_Client_ID=? AND Value=?",
				client, row.getString("Value"));
		String evidence = row.optJSONObject("Evidence") == null ? "{}"
				: row.getJSONObject("Evidence").toString();
		// The hash covers the whole incoming JSON plus the rules version. Any change in figures,
		// evidence or version therefore gives a new ContextHash, and the branch below then
		// discards the previous analysis.
		String hash = hash(row.toString() + ":" + version);
		Map<String, Object> v = new LinkedHashMap<>();
		for (String d : DIMENSIONS)
			v.put(d, idOrNull(row.optInt(d)));
		v.put("AD_Org_ID", row.optInt("AD_Org_ID"));
		// The name is the description, or the issue type when there is no description, cut to 255
		// characters.
		v.put("Name", truncate(
				row.optString("Description", row.getString("IssueType")), 255));
		v.put("IssueType", row.getString("IssueType"));
		// Only the first ten characters, the yyyy-MM-dd part, are parsed, so timestamp strings are
		// also accepted. DateFrom falls back to DateAcct.
		v.put("DateAcct",
				LocalDate.parse(row.getString("DateAcct").substring(0, 10)));
		v.put("DateFrom", LocalDate.parse(row.optString("DateFrom",
				row.getString("DateAcct")).substring(0, 10)));
		v.put("ScopeKey", row.optString("ScopeKey"));
		v.put("Description", row.optString("Description"));
		v.put("Evidence", evidence);
		v.put("ActualValue", number(row, "ActualValue"));
		v.put("ReferenceValue", number(row, "ReferenceValue"));
		v.put("PercentChange", number(row, "PercentChange"));
		// PercentChange is stored as a percentage, so a fraction of 0.3 becomes 30. readIssue
		// divides it back.
		v.put("PercentChange", toPercent(number(row, "PercentChange")));
		// Margin issues compare margins, so their actual and reference values get the same
		// percentage conversion, and readIssue reverses it by issue type.
		if ("MARGIN_CHANGE".equals(row.getString("IssueType"))) {
			v.put("ActualValue", toPercent(number(row, "ActualValue")));
			v.put("ReferenceValue", toPercent(number(row, "ReferenceValue")));
		}
		// The ID from MTable.getTable_ID is kept only when positive; otherwise the column is NULL.
		v.put("AD_Table_ID",
				idOrNull(MTable.getTable_ID(row.optString("SourceTable"))));
		v.put("Record_ID", idOrNull(row.optInt("Record_ID")));
		v.put("AJ_CostReviewRun_ID", run);
		v.put("AccessStamp", stamp);
		// Being detected again always reopens the issue, even one that was resolved earlier.
		v.put("IsResolved", "N");
		if (id > 0) {
			String correction = DB.getSQLValueStringEx(tx,
					"SELECT CorrectionStatus FROM adempiere." + ISSUE
							+ " WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=?",
					id, client);
			// The issue survived the recalculation that followed a correction, so its recheck ends
			// as PERSISTS.
			if ("RECHECK_PENDING".equals(correction)) {
				v.put("CorrectionStatus", "PERSISTS");
				v.put("CorrectionNote",
						"La señal persiste tras el recosteo y la nueva evaluación.");
			}
			String beforeHash = DB.getSQLValueStringEx(tx,
					"SELECT ContextHash FROM adempiere." + ISSUE
							+ " WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=?",
					id, client);
			String previousStamp = DB.getSQLValueStringEx(tx,
					"SELECT AccessStamp FROM adempiere." + ISSUE
							+ " WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=?",
					id, client);
			// New evidence or a different stamp invalidates the saved diagnosis. An event is
			// logged, analysis goes back to PENDING, and any claim is dropped. An analyzed call
			// still in flight then fails its claim and hash checks and cannot overwrite the reset.
			if (!hash.equals(beforeHash) || !stamp.equals(previousStamp)) {
				// The before payload carries only a marker, not the old row, so no data from the
				// previous scope is copied into the event.
				JSONObject before = new JSONObject().put("PreviousScopeHidden",
						true);
				event(ctx, id, "EVIDENCE_CHANGED", before, row, 0,
						"Cambió la evidencia o el alcance; se requiere un nuevo diagnóstico.",
						tx);
				v.put("AnalysisStatus", "PENDING");
				v.put("Diagnosis", null);
				v.put("SuggestedAction", null);
				v.put("ClaimUUID", null);
				v.put("ClaimedAt", null);
				// Under a new stamp the model, the note and the correction state are also reset.
				// This overrides the PERSISTS value set above.
				if (!stamp.equals(previousStamp)) {
					DB.executeUpdateEx("UPDATE adempiere." + ISSUE
							+ " SET AccessStamp=? WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=?",
							new Object[] { stamp, id, client }, tx);
					v.put("AIModel", null);
					v.put("CorrectionNote", null);
					v.put("CorrectionStatus", "DISABLED");
				}
			}
			// The hash is always refreshed, so the next run compares against the latest evidence.
			v.put("ContextHash", hash);
			update(ctx, ISSUE, id, v, tx);
		} else {
			// A new issue starts with the standard columns. It then takes every field built above,
			// plus its Value and hash, in PENDING analysis with correction DISABLED.
			Map<String, Object> insert = base(ctx, row.optInt("AD_Org_ID"));
			insert.putAll(v);
			insert.put("Value", row.getString("Value"));
			insert.put("ContextHash", hash);
			insert.put("AnalysisStatus", "PENDING");
			insert.put("CorrectionStatus", "DISABLED");
			insert(ctx, ISSUE, insert, tx);
		}
	}

	/**
	 * Returns up to limit issue IDs that are ready to analyze, most urgent first.
	 */
	public static List<Integer> pending(Properties ctx, LocalDate from,
			LocalDate to, int limit, String stamp) {
		// limit is concatenated into the SQL, so it is checked to lie between 1 and 500 first.
		if (limit < 1 || limit > 500)
			throw new IllegalArgumentException("Límite de casos inválido.");
		return AssistantSecurity.readAuthorized(ctx, () -> {
		List<Integer> rows = new ArrayList<>();
		String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
				"AnalysisStatus", "DateAcct", "AccessStamp", "ClaimedAt",
				"IsResolved");
		String human = CostReviewHumanReview.eligibleSql("i",
				CostReviewConfig.load(ctx).includePending);
		// Eligible issues are open, in the range and stamp, and either PENDING, FAILED, or stuck
		// in PROCESSING for more than two hours. They are ordered by blocking issue types first,
		// PENDING before FAILED, largest absolute PercentChange, newest date, and then ID.
		String sql = "SELECT i.AJ_CostReviewIssue_ID FROM adempiere." + ISSUE
				+ " i WHERE i.DateAcct>=? AND i.DateAcct<? "
				+ "AND i.AccessStamp=? AND i." + "IsResolved" + "='N' "
				+ "AND (i.AnalysisStatus IN ('PENDING','FAILED') OR (i.AnalysisStatus='PROCESSING' AND i.ClaimedAt<CURRENT_TIMESTAMP-INTERVAL '2 hours')) AND "
				+ scope + human + " ORDER BY "
				+ "CASE WHEN i.IssueType IN ('ZERO_COST','NEGATIVE_CLOSING_STOCK','PRODUCTION_COST_CHANGE') THEN 0 ELSE 1 END,"
				+ "CASE WHEN i.AnalysisStatus='FAILED' THEN 1 ELSE 0 END,"
				+ "ABS(COALESCE(i.PercentChange,0)) DESC,i.DateAcct DESC,i.AJ_CostReviewIssue_ID"
				+ " LIMIT " + limit;
		try {
		try (Connection connection = DB.getConnectionRO();
				PreparedStatement p = connection.prepareStatement(sql)) {
			p.setDate(1, Date.valueOf(from));
			p.setDate(2, Date.valueOf(to));
			p.setString(3, stamp);
			try (ResultSet r = p.executeQuery()) {
				while (r.next())
					rows.add(r.getInt(1));
			}
		}
		return rows;
		} catch (SQLException e) {
			throw failure(e);
		}
		});
	}

	/**
	 * Same selection rules as pending, restricted to the given issue IDs and ordered by ID. Any
	 * selected ID that is not eligible is silently dropped.
	 */
	public static List<Integer> pendingSelected(Properties ctx, LocalDate from,
			LocalDate to, Set<Integer> selected, String stamp) {
		// An empty, null or oversized selection is rejected before building a placeholder list;
		// the limit is 100 IDs.
		if (selected == null || selected.isEmpty() || selected.size() > 100)
			throw new IllegalArgumentException("Selección de productos inválida.");
		return AssistantSecurity.readAuthorized(ctx, () -> {
			List<Integer> rows = new ArrayList<>();
			String scope = CostReviewSecurity.scope(ctx, ISSUE, "i", "AJ_CostReviewIssue_ID",
					"AnalysisStatus", "DateAcct", "AccessStamp", "ClaimedAt", "IsResolved");
			String placeholders = String.join(",", Collections.nCopies(selected.size(), "?"));
			String sql = "SELECT i.AJ_CostReviewIssue_ID FROM adempiere." + ISSUE
					+ " i WHERE i.AJ_CostReviewIssue_ID IN (" + placeholders + ") AND i.DateAcct>=? AND i.DateAcct<? "
					+ "AND i.AccessStamp=? AND i.IsResolved='N' AND (i.AnalysisStatus IN ('PENDING','FAILED') "
					+ "OR (i.AnalysisStatus='PROCESSING' AND i.ClaimedAt<CURRENT_TIMESTAMP-INTERVAL '2 hours')) AND "
					+ scope + CostReviewHumanReview.eligibleSql("i", CostReviewConfig.load(ctx).includePending)
					+ " ORDER BY i.AJ_CostReviewIssue_ID";
			try {
			try (Connection connection = DB.getConnectionRO();
					PreparedStatement p = connection.prepareStatement(sql)) {
				// Parameters are bound in SQL order: one per selected ID, then from, to and stamp.
				int n = 1;
				for (Integer id : selected)
					p.setInt(n++, id);
				p.setDate(n++, Date.valueOf(from));
				p.setDate(n++, Date.valueOf(to));
				p.setString(n, stamp);
				try (ResultSet r = p.executeQuery()) {
					while (r.next())
						rows.add(r.getInt(1));
				}
			}
			return rows;
			} catch (SQLException e) {
				throw failure(e);
			}
		});
	}

	/**
	 * Counts open PENDING and FAILED issues with the same scope and eligibility as pending. Unlike
	 * pending, it does not count PROCESSING claims older than two hours.
	 */
	public static int pendingCount(Properties ctx, LocalDate from,
			LocalDate to, String stamp) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
					"AnalysisStatus", "DateAcct", "AccessStamp",
					"IsResolved");
			return DB.getSQLValueEx(null,
					"SELECT COUNT(*) FROM adempiere." + ISSUE + " i "
							+ "WHERE i.DateAcct>=? AND i.DateAcct<? AND i.AccessStamp=? AND i."
							+ "IsResolved" + "='N' AND i.AnalysisStatus IN ('PENDING','FAILED') AND "
							+ scope + CostReviewHumanReview.eligibleSql("i",
									CostReviewConfig.load(ctx).includePending),
					Timestamp.valueOf(from.atStartOfDay()),
					Timestamp.valueOf(to.atStartOfDay()), stamp);
		});
	}

	/**
	 * Picks MISSING_COST issues that may be corrected. It takes the top products from the ranking,
	 * at most ten, keeps only those whose representative signal is ANALYZED, then returns their
	 * analyzed, open MISSING_COST issues that are not yet rechecking or resolved, oldest first.
	 */
	public static List<Integer> correctionCandidates(Properties ctx,
			LocalDate from, LocalDate to, int limit) {
		if (limit < 1 || limit > 500)
			throw new IllegalArgumentException("Límite de correcciones inválido.");
		return AssistantSecurity.readAuthorized(ctx, () -> {
			List<Integer> ids = new ArrayList<>();
			String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
					"AJ_CostReviewIssue_ID", "AnalysisStatus",
					"CorrectionStatus", "IssueType", "IsResolved", "DateAcct",
					"AccessStamp");
			String stamp = CostReviewSecurity.companyStamp(ctx);
			// The ranking limit never exceeds ten products, whatever limit is passed. The final
			// LIMIT uses limit itself, checked above to be between 1 and 500.
			int topN = Math.min(10, limit);
			// MISSING_COST is not among the ranked types, so a product qualifies through its other
			// signals, and only then are its MISSING_COST issues collected.
			String sql = rankedCandidates(ctx, scope) + ", top_products AS ("
					+ "SELECT M_Product_ID,AnalysisStatus FROM representatives "
					+ "WHERE global_rank<=?), " + "candidates AS ("
					+ "SELECT i.AJ_CostReviewIssue_ID,i.DateAcct FROM adempiere." + ISSUE
					+ " i JOIN top_products t ON t.M_Product_ID=i.M_Product_ID AND t.AnalysisStatus='ANALYZED' "
					+ "WHERE " + scope + " AND i.AccessStamp=? AND i.DateAcct>=? AND i.DateAcct<? "
					+ "AND i.AnalysisStatus='ANALYZED' AND i.IssueType='MISSING_COST' AND i.IsResolved='N' "
					+ "AND i.CorrectionStatus NOT IN ('RECHECK_PENDING','RESOLVED')"
					+ CostReviewHumanReview.eligibleSql("i", CostReviewConfig.load(ctx).includePending)
					+ ") SELECT AJ_CostReviewIssue_ID FROM candidates "
					+ "ORDER BY DateAcct,AJ_CostReviewIssue_ID LIMIT " + limit;
			try (Connection c = DB.getConnectionRO();
					PreparedStatement p = c.prepareStatement(sql)) {
				// The first three values fill the ranking prefix. The fourth caps global_rank. The
				// last three repeat stamp, from and to for the candidates clause.
				int n = 1;
				p.setString(n++, stamp);
				p.setDate(n++, Date.valueOf(from));
				p.setDate(n++, Date.valueOf(to));
				p.setInt(n++, topN);
				p.setString(n++, stamp);
				p.setDate(n++, Date.valueOf(from));
				p.setDate(n++, Date.valueOf(to));
				try (ResultSet r = p.executeQuery()) {
					while (r.next())
						ids.add(r.getInt(1));
				}
			} catch (SQLException ex) {
				throw failure(ex);
			}
			return ids;
		});
	}

	/**
	 * Returns the representative issue of each of the highest-priority products, in ranking order,
	 * at most ten.
	 */
	public static List<Integer> rankedIssueIds(Properties ctx,
			LocalDate from, LocalDate to, int limit) {
		// A non-positive limit returns an empty list without querying.
		if (limit < 1)
			return new ArrayList<>();
		return AssistantSecurity.readAuthorized(ctx, () -> {
		List<Integer> ids = new ArrayList<>();
		String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
				"AJ_CostReviewIssue_ID", "AnalysisStatus", "DateAcct",
				"AccessStamp", "IsResolved", "IssueType", "PercentChange",
				"M_Product_ID");
		String sql = rankedCandidates(ctx, scope)
				+ " SELECT AJ_CostReviewIssue_ID FROM representatives "
				+ "WHERE global_rank<=? ORDER BY global_rank";
		try (Connection c = DB.getConnectionRO();
				PreparedStatement p = c.prepareStatement(sql)) {
			p.setString(1, CostReviewSecurity.companyStamp(ctx));
			p.setDate(2, Date.valueOf(from));
			p.setDate(3, Date.valueOf(to));
			// Never more than ten IDs are returned, even when limit is larger.
			p.setInt(4, Math.min(10, limit));
			try (ResultSet r = p.executeQuery()) {
				while (r.next())
					ids.add(r.getInt(1));
			}
		} catch (SQLException ex) {
			throw failure(ex);
		}
		return ids;
		});
	}

	/**
	 * Builds the shared WITH prefix with no final SELECT, so callers append their own. Whatever
	 * they append is bound after three parameters that must come first: stamp, from and to.
	 */
	private static String rankedCandidates(Properties ctx, String scope) {
		// Una señal por producto (la de mayor prioridad) y, entre ellas,
		// un orden global por prioridad.
		CostReviewSecurity.requireResultFields(ctx, ISSUE, "IssueType",
				"PercentChange", "M_Product_ID", "DateAcct", "Evidence");
		boolean include = CostReviewConfig.load(ctx).includePending;
		return "WITH signals AS (SELECT i.*,row_number() OVER "
				+ "(PARTITION BY i.M_Product_ID ORDER BY "
				+ CostReviewHumanReview.prioritySql("i") + ") AS product_rank "
				+ "FROM adempiere." + ISSUE + " i "
				+ "WHERE " + scope + " AND i.AccessStamp=? AND i.DateAcct>=? AND i.DateAcct<? "
				+ "AND i.IsResolved='N' AND i.M_Product_ID IS NOT NULL AND i.IssueType "
				+ "IN ('COST_CHANGE','MARGIN_CHANGE','ZERO_COST','NEGATIVE_CLOSING_STOCK','PRODUCTION_COST_CHANGE') "
				+ "AND (i.PercentChange IS NOT NULL OR i.IssueType IN ('ZERO_COST','NEGATIVE_CLOSING_STOCK'))"
				+ CostReviewHumanReview.eligibleSql("i", include) + "), "
				+ "representatives AS (SELECT s.*,row_number() OVER (ORDER BY "
				+ CostReviewHumanReview.prioritySql("s") + ") AS global_rank "
				+ "FROM signals s WHERE product_rank=1)";
	}

	/**
	 * Tries to take an issue for analysis. It returns the issue row when this claim won, or null
	 * when the issue is not claimable or another worker took it first. The conditional UPDATE
	 * makes the race atomic.
	 */
	public static JSONObject claim(Properties ctx, int id, String claim,
			String stamp) {
		return transaction(ctx, ISSUE, tx -> {
			JSONObject row = readIssue(ctx, id, tx);
			// A stamp mismatch is a SecurityException, not a null return, so callers can tell a
			// scope change from a lost race.
			if (!stamp.equals(row.optString("AccessStamp")))
				throw new SecurityException(
						"Cambió el alcance del hallazgo.");
			// Requiring the ContextHash that was just read means evidence changed by a concurrent
			// replaceMonth makes the claim fail. A PROCESSING claim older than two hours counts as
			// abandoned and can be taken over.
			int changed = DB.executeUpdateEx(
					"UPDATE adempiere." + ISSUE + " SET "
							+ "AnalysisStatus='PROCESSING',ClaimUUID=?,"
							+ "ClaimedAt=CURRENT_TIMESTAMP,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=? AND AccessStamp=? AND ContextHash=? "
							+ "AND IsResolved='N' AND (AnalysisStatus IN ('PENDING','FAILED') OR (AnalysisStatus='PROCESSING' "
							+ "AND ClaimedAt<CURRENT_TIMESTAMP-INTERVAL '2 hours'))",
					new Object[] { claim, Env.getAD_User_ID(ctx), id,
							Env.getAD_Client_ID(ctx), stamp,
							row.optString("ContextHash") },
					tx);
			return changed == 1 ? row : null;
		});
	}

	/**
	 * Like claim, but for redoing an analysis. It accepts any status except a live PROCESSING
	 * claim, resolved issues included, and it throws IllegalArgumentException first when claim is
	 * not a UUID.
	 */
	public static JSONObject claimReanalysis(Properties ctx, int id,
			String claim, String stamp) {
		UUID.fromString(claim);
		return transaction(ctx, ISSUE, tx -> {
			JSONObject row = readIssue(ctx, id, tx);
			if (!stamp.equals(row.optString("AccessStamp")))
				throw new SecurityException("Cambió el alcance del hallazgo.");
			int changed = DB.executeUpdateEx(
					"UPDATE adempiere." + ISSUE + " SET "
							+ "AnalysisStatus='PROCESSING',ClaimUUID=?,"
							+ "ClaimedAt=CURRENT_TIMESTAMP,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=? AND AccessStamp=? "
							+ "AND ContextHash=? AND (AnalysisStatus<>'PROCESSING' "
							+ "OR ClaimedAt<CURRENT_TIMESTAMP-INTERVAL '2 hours')",
					new Object[] { claim, Env.getAD_User_ID(ctx), id,
							Env.getAD_Client_ID(ctx), stamp,
							row.optString("ContextHash") },
					tx);
			return changed == 1 ? row : null;
		});
	}

	/**
	 * Saves the outcome of an analysis, or its error, onto a claimed issue, and logs it. A null
	 * error means success, and result must then be present. With an error, result may be null.
	 */
	public static void analyzed(Properties ctx, int id, String claim,
			String expectedHash, JSONObject result, String model, long elapsed,
			String error) {
		transaction(ctx, ISSUE, tx -> {
			JSONObject before = readIssue(ctx, id, tx);
			// Refuses to save when the claim was lost or the evidence hash changed since the
			// claim, so an answer computed from stale data is discarded.
			if (!claim.equals(before.optString("ClaimUUID"))
					|| !expectedHash.equals(before.optString("ContextHash")))
				throw new IllegalStateException(
						"El hallazgo cambió durante el análisis; no se "
								+ "guardó una respuesta desactualizada.");
			Map<String, Object> v = new LinkedHashMap<>();
			v.put("AnalysisStatus", error == null ? "ANALYZED" : "FAILED");
			v.put("AIModel", model);
			v.put("AnalysisMs", elapsed);
			// On success the diagnosis text is built from the result. On failure the error message
			// itself is stored.
			v.put("Diagnosis",
					error == null ? diagnosisText(result) : error);
			v.put("SuggestedAction",
					error == null ? result.optString("suggestion") : null);
			v.put("ClaimUUID", null);
			v.put("ClaimedAt", null);
			// before holds the full issue row, including ContextHash, which lastAnalysis later
			// matches against the current hash.
			event(ctx, id, error == null ? "AI_ANALYSIS" : "AI_FAILED", before,
					result == null ? new JSONObject() : result, elapsed,
					error == null ? "Análisis de Pí guardado."
							: error,
					tx);
			// The write is repeated under the same claim, hash and stamp conditions, and it fails
			// unless exactly one row still matches.
			updateClaimed(ctx, ISSUE, id, v, claim, expectedHash,
					before.optString("AccessStamp"), tx);
			return null;
		});
	}

	/**
	 * Records a correction event and sets the issue's correction status and note in one
	 * transaction. The state is stored exactly as given.
	 */
	public static void correction(Properties ctx, int id, String state,
			String note, JSONObject before, JSONObject after, long elapsed) {
		transaction(ctx, ISSUE, tx -> {
			event(ctx, id, "CORRECTION", before, after, elapsed, note, tx);
			Map<String, Object> v = new LinkedHashMap<>();
			v.put("CorrectionStatus", state);
			v.put("CorrectionNote", note);
			update(ctx, ISSUE, id, v, tx);
			return null;
		});
	}

	/**
	 * Runs inside the caller's transaction, so it shares the commit or rollback of the recosting
	 * it records.
	 */
	public static void correctionInTransaction(Properties ctx, int id,
			JSONObject before, JSONObject after, long elapsed,
			LocalDate from, String tx) {
		CostReviewSecurity.requireOutputWrite(ctx, ISSUE);
		CostReviewSecurity.requireOutputWrite(ctx, HISTORY);
		// Called only for its check: readIssue throws when the issue is not visible to this role
		// and stamp, before anything is written.
		readIssue(ctx, id, tx);
		event(ctx, id, "CORRECTION", before, after, elapsed,
				"Recosteo confirmado; se requiere nueva evaluación.", tx);
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("CorrectionStatus", "RECHECK_PENDING");
		values.put("CorrectionNote",
				"Recosteo confirmado; resúmenes invalidados para volver a evaluar.");
		update(ctx, ISSUE, id, values, tx);
		// Marks every month summary of the client from the first day of from's month onward as
		// INVALIDATED. completeCache then returns false, and the next replaceMonth either resolves
		// the issue or marks it PERSISTS.
		DB.executeUpdateEx("UPDATE adempiere." + MONTH
				+ " SET RulesVersion='INVALIDATED',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE AD_Client_ID=? AND DateAcct>=?",
				new Object[] { Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx),
						Timestamp.valueOf(from.withDayOfMonth(1).atStartOfDay()) },
				tx);
	}

	/**
	 * Logs a demo preparation on the issue, resets its correction state, and invalidates month
	 * summaries from the affected month onward, inside the caller's transaction.
	 */
	public static void recordDemoInTransaction(Properties ctx, int id,
			JSONObject before, JSONObject after, String tx) {
		CostReviewSecurity.requireOutputWrite(ctx, ISSUE);
		CostReviewSecurity.requireOutputWrite(ctx, HISTORY);
		readIssue(ctx, id, tx);
		event(ctx, id, "DEMO_PREPARED", before, after, 0,
				"Demostración local preparada; requiere recosteo manual.", tx);
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("CorrectionStatus", "DISABLED");
		values.put("CorrectionNote",
				"Nueva demostración preparada; aún no se ha reprocesado este caso.");
		update(ctx, ISSUE, id, values, tx);
		// before must carry a dateAcct key whose first ten characters form a yyyy-MM-dd date;
		// invalidation starts at the first day of that month.
		LocalDate changed = LocalDate.parse(
				before.get("dateAcct").toString().substring(0, 10)).withDayOfMonth(1);
		DB.executeUpdateEx("UPDATE adempiere." + MONTH
				+ " SET RulesVersion='INVALIDATED',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE AD_Client_ID=? AND DateAcct>=?",
				new Object[] { Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx),
						Timestamp.valueOf(changed.atStartOfDay()) },
				tx);
	}

	/**
	 * Returns the latest DEMO_PREPARED event of the issue with its parsed before and after data,
	 * or an object with Found false when there is none.
	 */
	public static JSONObject lastDemo(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			// readIssue is called first, so an issue that is not visible throws instead of
			// returning Found false.
			JSONObject current = readIssue(ctx, id, null);
			JSONObject result = new JSONObject()
					.put("AJ_CostReviewIssue_ID", id).put("Found", false);
			String scope = CostReviewSecurity.scope(ctx, HISTORY, "h",
					"AJ_CostReviewIssue_ID", "BeforeData", "AfterData", "Created",
					"Description", "AccessStamp", "EventType");
			String sql = "SELECT h.BeforeData,h.AfterData,h.Created,h.Description "
					+ "FROM adempiere." + HISTORY + " h WHERE h.AJ_CostReviewIssue_ID=? "
					+ "AND h.AD_Client_ID=? AND h.AccessStamp=? AND h.EventType='DEMO_PREPARED' "
					+ "AND " + scope
					+ " ORDER BY h.Created DESC,h.AJ_CostReviewHistory_ID DESC LIMIT 1";
			try (Connection connection = DB.getConnectionRO();
					PreparedStatement p = connection.prepareStatement(sql)) {
				p.setInt(1, id);
				p.setInt(2, Env.getAD_Client_ID(ctx));
				p.setString(3, CostReviewSecurity.companyStamp(ctx));
				try (ResultSet r = p.executeQuery()) {
					if (!r.next())
						return result;
					String b = r.getString(1), a = r.getString(2);
					if (b != null)
						result.put("Before", new JSONObject(b));
					if (a != null)
						result.put("After", new JSONObject(a));
					return result.put("Found", true)
							.put("Created", r.getTimestamp(3))
							.put("Description", r.getString(4))
							.put("ContextHash", current.optString("ContextHash"));
				}
			} catch (SQLException e) {
				throw failure(e);
			}
		});
	}

	/**
	 * Returns a claimed issue to PENDING. Nothing happens when the claim no longer holds or the
	 * issue has left PROCESSING, and the row count is not checked.
	 */
	public static void releaseClaim(Properties ctx, int id, String claim) {
		UUID.fromString(claim);
		CostReviewFinalizer.run(() -> DB.executeUpdateEx(
				"UPDATE adempiere." + ISSUE + " SET AnalysisStatus='PENDING',"
						+ "ClaimUUID=NULL,ClaimedAt=NULL,Updated=CURRENT_TIMESTAMP "
						+ "WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=? "
						+ "AND AccessStamp=? AND ClaimUUID=? AND "
						+ "AnalysisStatus='PROCESSING'",
				new Object[] { id, Env.getAD_Client_ID(ctx),
						CostReviewSecurity.companyStamp(ctx), claim },
				null));
	}

	/**
	 * Unlike releaseClaim, this frees every PROCESSING claim of this client and stamp, whatever
	 * its owner or age. Issues still being analyzed become claimable again, and their later
	 * analyzed call fails the claim check.
	 */
	public static void recoverClaims(Properties ctx) {
		transaction(ctx, ISSUE, tx -> {
			DB.executeUpdateEx(
					"UPDATE adempiere." + ISSUE + " SET AnalysisStatus='PENDING',"
							+ "ClaimUUID=NULL,ClaimedAt=NULL,Updated=CURRENT_TIMESTAMP "
							+ "WHERE AD_Client_ID=? AND AccessStamp=? AND "
							+ "AnalysisStatus='PROCESSING'",
					new Object[] { Env.getAD_Client_ID(ctx),
							CostReviewSecurity.companyStamp(ctx) },
					tx);
			return null;
		});
	}

	/**
	 * Reads one issue within the authorized-read wrapper, throwing SecurityException when it is
	 * not visible.
	 */
	public static JSONObject issue(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx,
				() -> readIssue(ctx, id, null));
	}

	/**
	 * Returns the ID of the newest open issue for the product, with ties broken by the highest ID.
	 */
	public static int latestIssueForProduct(Properties ctx, int product) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
					"AJ_CostReviewIssue_ID", "AccessStamp", "M_Product_ID",
					"IsResolved", "DateAcct");
			return DB.getSQLValueEx(null,
					"SELECT i.AJ_CostReviewIssue_ID FROM adempiere." + ISSUE + " i "
							+ "WHERE i.AD_Client_ID=? AND i.AccessStamp=? "
							+ "AND i.M_Product_ID=? AND i.IsResolved='N' AND "
							+ scope
							+ " ORDER BY i.DateAcct DESC,i.AJ_CostReviewIssue_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",
					Env.getAD_Client_ID(ctx),
					CostReviewSecurity.companyStamp(ctx), product);
		});
	}

	/**
	 * Returns the latest AI_ANALYSIS event whose stored issue had the same ContextHash as the
	 * issue now. An analysis made on older evidence is therefore reported as not found.
	 */
	public static JSONObject lastAnalysis(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			JSONObject current = readIssue(ctx, id, null);
			CostReviewSecurity.requireResultFields(ctx, HISTORY,
					"AJ_CostReviewHistory_ID", "AJ_CostReviewIssue_ID",
					"AD_Client_ID", "AccessStamp", "BeforeData", "AfterData",
					"Created", "ElapsedMs", "Description", "EventType");
			String historyScope = CostReviewSecurity.scope(ctx, HISTORY, "h",
					"AJ_CostReviewHistory_ID", "AJ_CostReviewIssue_ID",
					"AD_Client_ID", "AccessStamp", "BeforeData", "AfterData",
					"Created", "ElapsedMs", "Description", "EventType");
			String sql = "SELECT h.AfterData,h.Created,h.ElapsedMs,h.Description "
					+ "FROM adempiere." + HISTORY + " h WHERE h.AJ_CostReviewIssue_ID=? "
					+ "AND h.AD_Client_ID=? AND h.AccessStamp=? AND h.EventType='AI_ANALYSIS' "
					+ "AND " + historyScope + " AND h.BeforeData::jsonb->>'ContextHash'=? "
					+ "ORDER BY h.Created DESC,h.AJ_CostReviewHistory_ID DESC LIMIT 1";
			JSONObject result = new JSONObject();
			result.put("AJ_CostReviewIssue_ID", id)
					.put("DateFrom", current.optString("DateFrom"))
					.put("ContextHash", current.optString("ContextHash"))
					.put("AnalysisStatus", current.optString("AnalysisStatus"))
					.put("CorrectionStatus", current.optString("CorrectionStatus"));
			try (Connection connection = DB.getConnectionRO();
					PreparedStatement p = connection.prepareStatement(sql)) {
				// The history reads are capped at 30 seconds each.
				p.setQueryTimeout(30);
				p.setInt(1, id);
				p.setInt(2, Env.getAD_Client_ID(ctx));
				p.setString(3, CostReviewSecurity.companyStamp(ctx));
				p.setString(4, current.optString("ContextHash"));
				try (ResultSet r = p.executeQuery()) {
					if (!r.next())
						return result.put("Found", false);
					String data = r.getString(1);
					if (data != null && !data.trim().isEmpty())
						result.put("Analysis", new JSONObject(data));
					return result.put("Found", true)
							.put("Created", r.getTimestamp(2))
							.put("ElapsedMs", r.getLong(3))
							.put("Description", r.getString(4));
				}
			} catch (SQLException e) {
				throw failure(e);
			}
		});
	}

	/**
	 * Returns the latest CORRECTION event with its before and after data. It also attaches the
	 * analysis the correction was based on, taken from the newest AI_ANALYSIS at or before the
	 * correction time.
	 */
	public static JSONObject lastCorrectionEvidence(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			JSONObject current = readIssue(ctx, id, null);
			JSONObject result = new JSONObject().put("AJ_CostReviewIssue_ID", id)
					.put("Found", false).put("CorrectionStatus",
							current.optString("CorrectionStatus"));
			CostReviewSecurity.requireResultFields(ctx, HISTORY,
					"AJ_CostReviewHistory_ID", "AJ_CostReviewIssue_ID",
					"AD_Client_ID", "AccessStamp", "BeforeData", "AfterData",
					"Created", "ElapsedMs", "Description", "EventType");
			String historyScope = CostReviewSecurity.scope(ctx, HISTORY, "h",
					"AJ_CostReviewHistory_ID", "AJ_CostReviewIssue_ID",
					"AD_Client_ID", "AccessStamp", "BeforeData", "AfterData",
					"Created", "ElapsedMs", "Description", "EventType");
			String sql = "SELECT h.BeforeData,h.AfterData,h.Created,h.ElapsedMs,h.Description "
					+ "FROM adempiere." + HISTORY + " h WHERE h.AJ_CostReviewIssue_ID=? "
					+ "AND h.AD_Client_ID=? AND h.AccessStamp=? AND h.EventType='CORRECTION' "
					+ "AND " + historyScope
					+ " ORDER BY h.Created DESC,h.AJ_CostReviewHistory_ID DESC LIMIT 1";
			try (Connection connection = DB.getConnectionRO();
					PreparedStatement p = connection.prepareStatement(sql)) {
				p.setQueryTimeout(30);
				p.setInt(1, id);
				p.setInt(2, Env.getAD_Client_ID(ctx));
				p.setString(3, CostReviewSecurity.companyStamp(ctx));
				try (ResultSet r = p.executeQuery()) {
					if (!r.next())
						return result;
					String before = r.getString(1), after = r.getString(2);
					if (before != null && !before.trim().isEmpty())
						result.put("Before", new JSONObject(before));
					if (after != null && !after.trim().isEmpty())
						result.put("After", new JSONObject(after));
					return result.put("Found", true)
							.put("Created", r.getTimestamp(3))
							.put("ElapsedMs", r.getLong(4))
							.put("Description", r.getString(5))
							.put("BeforeAnalysis", analysisBefore(ctx, id, r.getTimestamp(3)));
				}
			} catch (SQLException e) {
				throw failure(e);
			}
		});
	}

	/**
	 * Finds the newest analysis event no later than at. It returns that event's key figures under
	 * Finding and the analysis result under Analysis, or an empty object when none exists.
	 */
	private static JSONObject analysisBefore(Properties ctx, int id,
			Timestamp at) {
		String scope = CostReviewSecurity.scope(ctx, HISTORY, "h", "BeforeData",
				"AfterData", "Created", "EventType");
		String sql = "SELECT h.BeforeData,h.AfterData FROM adempiere." + HISTORY
				+ " h WHERE h.AJ_CostReviewIssue_ID=? AND h.Created<=? "
				+ "AND h.EventType='AI_ANALYSIS' AND " + scope
				+ " ORDER BY h.Created DESC,h.AJ_CostReviewHistory_ID DESC LIMIT 1";
		try (Connection c = DB.getConnectionRO();
				PreparedStatement p = c.prepareStatement(sql)) {
			p.setQueryTimeout(30);
			p.setInt(1, id);
			p.setTimestamp(2, at);
			try (ResultSet r = p.executeQuery()) {
				if (!r.next())
					return new JSONObject();
				// BeforeData is the issue row saved by analyzed, so only the listed finding fields
				// that are present are copied.
				JSONObject saved = new JSONObject(r.getString(1));
				JSONObject finding = new JSONObject();
				for (String key : new String[] { "ActualValue", "ReferenceValue",
						"PercentChange", "DateAcct", "IssueType" })
					if (saved.has(key))
						finding.put(key, saved.get(key));
				return new JSONObject().put("Finding", finding)
						.put("Analysis", new JSONObject(r.getString(2)));
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * Loads one issue as JSON with its stored percentages turned back into fractions. It throws
	 * SecurityException when the ID is not in this client, the company stamp or the role scope.
	 * Passing a transaction name lets writers read rows they have not committed yet.
	 */
	private static JSONObject readIssue(Properties ctx, int id, String tx) {
		List<String> fields = new ArrayList<>(Arrays.asList(DIMENSIONS));
		fields.addAll(Arrays.asList("Value", "IssueType", "Description",
				"ScopeKey", "ContextHash", "AccessStamp", "AnalysisStatus",
				"Diagnosis", "SuggestedAction", "CorrectionStatus",
				"CorrectionNote", "ClaimUUID", "IsResolved", "DateAcct", "DateFrom",
				"Evidence", "Record_ID", "AD_Table_ID", "ActualValue",
				"ReferenceValue", "PercentChange"));
		String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
				fields.toArray(new String[0]));
		String sql = "SELECT i.*,t.TableName FROM adempiere." + ISSUE + " i "
				+ "LEFT JOIN adempiere.AD_Table t ON t.AD_Table_ID=i.AD_Table_ID "
				+ "WHERE i.AJ_CostReviewIssue_ID=? AND i.AD_Client_ID=? AND i.AccessStamp=? AND "
				+ scope;
		try (PreparedStatement p = DB.prepareStatement(sql, tx)) {
			p.setInt(1, id);
			p.setInt(2, Env.getAD_Client_ID(ctx));
			p.setString(3, CostReviewSecurity.companyStamp(ctx));
			try (ResultSet r = p.executeQuery()) {
				if (!r.next())
					throw new SecurityException(
							"El hallazgo no está disponible para este rol.");
				JSONObject row = new JSONObject();
				for (String d : DIMENSIONS)
					row.put(d, r.getInt(d));
				for (String k : Arrays.asList("Value", "IssueType",
						"Description", "ScopeKey", "ContextHash", "AccessStamp",
						"AnalysisStatus", "Diagnosis", "SuggestedAction",
						"CorrectionStatus", "CorrectionNote", "ClaimUUID",
						"IsResolved"))
					row.put(k, r.getString(k) == null ? JSONObject.NULL
							: r.getString(k));
				for (String k : Arrays.asList("ActualValue", "ReferenceValue",
						"PercentChange")) {
					BigDecimal v = r.getBigDecimal(k);
					// PercentChange is always divided by 100. Actual and reference values are
					// divided only for MARGIN_CHANGE, mirroring how upsertIssue stored them.
					if ("PercentChange".equals(k)
							|| "MARGIN_CHANGE".equals(r.getString("IssueType")))
						v = fromPercent(v);
					row.put(k, v == null ? JSONObject.NULL : v);
				}
				row.put("DateAcct", r.getDate("DateAcct").toString());
				row.put("DateFrom", r.getDate("DateFrom").toString());
				row.put("Evidence", new JSONObject(r.getString("Evidence")));
				row.put("Record_ID", r.getInt("Record_ID"));
				// An issue with no source table gets an empty string, not null.
				row.put("SourceTable", r.getString("TableName") == null ? ""
						: r.getString("TableName"));
				row.put("AJ_CostReviewIssue_ID", id);
				return row;
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * Appends one history event for an issue. Its organization and AccessStamp are copied from the
	 * issue row in the same transaction, so history follows the issue's scope.
	 */
	private static void event(Properties ctx, int issue, String type,
			JSONObject before, JSONObject after, long elapsed, String text,
			String tx) {
		int client = Env.getAD_Client_ID(ctx);
		Map<String, Object> v = base(ctx,
				DB.getSQLValueEx(tx,
						"SELECT AD_Org_ID FROM adempiere." + ISSUE
								+ " WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=?",
						issue, client));
		v.put("AccessStamp",
				DB.getSQLValueStringEx(tx, "SELECT " + "AccessStamp"
						+ " FROM adempiere." + ISSUE
						+ " WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=?",
						issue, client));
		v.put("AJ_CostReviewIssue_ID", issue);
		// eventName throws for an unknown type before the insert runs, which rolls back the
		// surrounding transaction.
		v.put("Name", eventName(type));
		v.put("EventType", type);
		v.put("BeforeData", before.toString());
		v.put("AfterData", after.toString());
		v.put("ElapsedMs", elapsed);
		v.put("Description", text);
		insert(ctx, HISTORY, v, tx);
	}

	/**
	 * Runs action in a new named transaction and returns its result. The human-review tables need
	 * review permission; every other table needs output-write permission on that table.
	 */
	private static <T> T transaction(Properties ctx, String table,
			Function<String, T> action) {
		if (CASE.equals(table) || ANALYST.equals(table))
			CostReviewSecurity.requireHumanReviewWrite(ctx);
		else
			CostReviewSecurity.requireOutputWrite(ctx, table);
		String name = Trx.createTrxName("CostReview");
		Trx trx = Trx.get(name, true);
		try {
			// SET LOCAL lasts only for this transaction. A write waits at most two seconds for a
			// lock, and any statement is cancelled after 120 seconds, which rolls back the whole
			// action.
			DB.executeUpdateEx("SET LOCAL lock_timeout = '2s'", name);
			DB.executeUpdateEx("SET LOCAL statement_timeout = '120s'", name);
			T value = action.apply(name);
			// A commit that returns false is raised as an error, so callers never treat an unsaved
			// result as saved.
			if (!trx.commit(true))
				throw new IllegalStateException(
						"No fue posible confirmar el resultado del monitor.");
			return value;
		} catch (Exception error) {
			trx.rollback();
			if (error instanceof RuntimeException)
				throw (RuntimeException) error;
			throw new AdempiereException(error);
		} finally {
			// The transaction is closed on every path, committed or not.
			trx.close();
		}
	}

	/**
	 * Builds the standard columns for a new row: client, organization, role, user, active flag,
	 * audit fields and a random UUID. Created and Updated are separate timestamps taken a moment
	 * apart.
	 */
	private static Map<String, Object> base(Properties ctx, int org) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("AD_Client_ID", Env.getAD_Client_ID(ctx));
		v.put("AD_Org_ID", org);
		v.put("AD_Role_ID", Env.getAD_Role_ID(ctx));
		v.put("AD_User_ID", Env.getAD_User_ID(ctx));
		v.put("IsActive", "Y");
		v.put("Created", new Timestamp(System.currentTimeMillis()));
		v.put("CreatedBy", Env.getAD_User_ID(ctx));
		v.put("Updated", new Timestamp(System.currentTimeMillis()));
		v.put("UpdatedBy", Env.getAD_User_ID(ctx));
		v.put("UUID", UUID.randomUUID().toString());
		return v;
	}

	/**
	 * Inserts one row with a newly assigned ID and returns that ID.
	 */
	private static int insert(Properties ctx, String table,
			Map<String, Object> values, String tx) {
		// Only known tables are accepted, because the table name is concatenated into the SQL.
		if (!Arrays.asList(MONTH, ISSUE, RUN, HISTORY, CASE, ANALYST)
				.contains(table))
			throw new IllegalArgumentException("Tabla inválida.");
		// Siguiente identificador de la tabla para el cliente actual.
		int id = DB.getNextID(Env.getAD_Client_ID(ctx), table, tx);
		// A non-positive ID means no sequence could be obtained, and nothing is inserted.
		if (id <= 0)
			throw new IllegalStateException(
					"No se pudo asignar el identificador del resultado; "
							+ "revise la instalación del monitor.");
		Map<String, Object> v = new LinkedHashMap<>();
		// The ID column goes first and is named after the table, so MONTH's key is
		// AJ_CostReviewMonth_ID. Any ID key in values then overrides it.
		v.put(table + "_ID", id);
		v.putAll(values);
		// The column list and the jdbc values both come from the same LinkedHashMap, so their
		// orders always line up.
		String columns = String.join(",", v.keySet());
		String params = String.join(",",
				Collections.nCopies(v.size(), "?"));
		DB.executeUpdateEx(
				"INSERT INTO adempiere." + table + "(" + columns + ") VALUES("
						+ params + ")",
				jdbc(v), tx);
		return id;
	}

	/**
	 * Updates the given columns of one row, adds Updated and UpdatedBy, and requires exactly one
	 * changed row.
	 */
	private static void update(Properties ctx, String table, int id,
			Map<String, Object> values, String tx) {
		Map<String, Object> v = new LinkedHashMap<>(values);
		v.put("Updated", new Timestamp(System.currentTimeMillis()));
		v.put("UpdatedBy", Env.getAD_User_ID(ctx));
		List<String> set = new ArrayList<>();
		for (String key : v.keySet())
			set.add(key + "=?");
		List<Object> args = new ArrayList<>(Arrays.asList(jdbc(v)));
		args.add(id);
		args.add(Env.getAD_Client_ID(ctx));
		args.add(CostReviewSecurity.companyStamp(ctx));
		// The WHERE clause uses the current company stamp, so a row stored under any other stamp
		// cannot be updated and raises SecurityException.
		if (DB.executeUpdateEx(
				"UPDATE adempiere." + table + " SET " + String.join(",", set)
						+ " WHERE " + table + "_ID=? AND AD_Client_ID=? AND AccessStamp=?",
				args.toArray(), tx) != 1)
			throw new SecurityException(
					"El resultado ya no está disponible para esta compañía.");
	}

	/**
	 * Like update, but it matches the claim and ContextHash instead of the company stamp. It
	 * raises IllegalStateException when the claim was lost or the evidence changed.
	 */
	private static void updateClaimed(Properties ctx, String table, int id,
			Map<String, Object> values, String claim, String contextHash,
			String accessStamp, String tx) {
		Map<String, Object> v = new LinkedHashMap<>(values);
		v.put("Updated", new Timestamp(System.currentTimeMillis()));
		v.put("UpdatedBy", Env.getAD_User_ID(ctx));
		List<String> set = new ArrayList<>();
		for (String key : v.keySet())
			set.add(key + "=?");
		List<Object> args = new ArrayList<>(Arrays.asList(jdbc(v)));
		args.add(id);
		args.add(Env.getAD_Client_ID(ctx));
		args.add(claim);
		args.add(contextHash);
		args.add(accessStamp);
		if (DB.executeUpdateEx("UPDATE adempiere." + table + " SET "
				+ String.join(",", set) + " WHERE " + table
				+ "_ID=? AND AD_Client_ID=? AND ClaimUUID=? AND ContextHash=? AND AccessStamp=?",
				args.toArray(), tx) != 1)
			throw new IllegalStateException(
					"El hallazgo cambió durante el análisis; no se "
							+ "guardó una respuesta desactualizada.");
	}

	/**
	 * Converts map values for binding, in map order. A LocalDate becomes a Timestamp at midnight.
	 * A Long or other number that is neither Integer nor BigDecimal becomes a BigDecimal from its
	 * text, so a Long 1500 binds as 1500.
	 */
	private static Object[] jdbc(Map<String, Object> values) {
		List<Object> args = new ArrayList<>();
		for (Object v : values.values()) {
			if (v instanceof LocalDate)
				v = Timestamp.valueOf(((LocalDate) v).atStartOfDay());
			else if (v instanceof Number && !(v instanceof Integer)
					&& !(v instanceof BigDecimal))
				v = new BigDecimal(v.toString());
			args.add(v);
		}
		return args.toArray();
	}

	/**
	 * Zero or a negative ID means none, so it becomes NULL.
	 */
	private static Integer idOrNull(int id) {
		return id > 0 ? id : null;
	}

	/**
	 * A missing key or a JSON null gives null. Other values are parsed from their text, so the
	 * integer 3 and the string "3" give the same BigDecimal.
	 */
	private static BigDecimal number(JSONObject row, String key) {
		return row.has(key) && !row.isNull(key)
				? new BigDecimal(row.get(key).toString()) : null;
	}

	/**
	 * Shifts the decimal point two places without rounding: 0.125 becomes 12.5.
	 */
	private static BigDecimal toPercent(BigDecimal fraction) {
		return fraction == null ? null : fraction.movePointRight(2);
	}

	/**
	 * The inverse of toPercent: 12.5 becomes 0.125.
	 */
	private static BigDecimal fromPercent(BigDecimal percent) {
		return percent == null ? null : percent.movePointLeft(2);
	}

	/**
	 * Returns the SHA-256 digest of the UTF-8 text as 64 lowercase hex digits. It is used for
	 * ContextHash and for the placeholder ScopeKey.
	 */
	public static String hash(String value) {
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder out = new StringBuilder();
			for (byte b : bytes)
				out.append(String.format("%02x", b));
			return out.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Cuts by UTF-16 code units, not by characters as displayed.
	 */
	private static String truncate(String value, int length) {
		return value.length() <= length ? value : value.substring(0, length);
	}

	/**
	 * Maps each event type to the name stored on its history row. Any other type throws, so only
	 * these six can be logged.
	 */
	private static String eventName(String type) {
		switch (type) {
			case "AI_ANALYSIS":
				return "Análisis de Pí";
			case "AI_FAILED":
				return "Análisis fallido";
			case "EVIDENCE_CHANGED":
				return "Actualización de evidencia";
			case "RECHECK":
				return "Nueva evaluación";
			case "CORRECTION":
				return "Corrección";
			case "DEMO_PREPARED":
				return "Demostración local preparada";
			default:
				throw new IllegalArgumentException("Evento de revisión inválido.");
		}
	}

	/**
	 * Builds the stored diagnosis from the result's status label, its confidence shown as a
	 * percentage, and its cause. An unknown status throws, which aborts analyzed.
	 */
	private static String diagnosisText(JSONObject result) {
		String label;
		switch (result.getString("status")) {
			case "EXPLAINED":
				label = "Causa explicada";
				break;
			case "NEEDS_REVIEW":
				label = "Requiere revisión";
				break;
			case "INSUFFICIENT_EVIDENCE":
				label = "Evidencia insuficiente";
				break;
			default:
				throw new IllegalArgumentException("Conclusión de Pí inválida.");
		}
		// The confidence fraction becomes a percentage rounded half up to one decimal, with
		// trailing zeros removed and a comma as the decimal separator. So 0.8765 gives "87,7" and
		// 0.9 gives "90".
		String confidence = new BigDecimal(result.get("confidence").toString())
				.movePointRight(2).setScale(1, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString().replace('.', ',');
		return label + ". Confianza estimada: " + confidence + " %.\n\n"
				+ result.getString("cause");
	}

	/**
	 * Wraps database errors in one generic message that keeps the original cause.
	 */
	private static AdempiereException failure(SQLException e) {
		return new AdempiereException(
				"No fue posible guardar o consultar los resultados del monitor.", e);
	}

}
