/*
 * Records and lists human review cases for product cost issues, keyed by client, organization and
 * product. The write paths (mark, seen, finish, saveRoles) check permissions first, then open a
 * transaction. Inside it they take a per-product advisory lock and a row lock on the issue, and
 * re-read the issue before they change anything. They send a pg_notify carrying the client id
 * whenever something changed. The read paths share the WHERE fragment built by scope, which adds
 * role access SQL for both the case and its product, and pass it to query, which maps fixed column
 * positions into JSON rows. Public SQL fragments let other queries filter and order issues by the
 * same effective-date rule that effectiveDate applies in Java.
 */
package org.telnolia.costreview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Visibility-aware human review persistence for product-wide cost-monitor cases. */
public final class CostReviewHumanReview {
	/**
	 * Table name used for sequence lookups, the table id and record write checks on cases.
	 */
	private static final String CASE = "AJ_CostReviewCase";
	/**
	 * Table name for the analyst role assignments, used for its table id, column access checks and
	 * sequence.
	 */
	private static final String ROLES = "AJ_CostReviewAnalystRole";
	/**
	 * query reads these columns by position: 1-3 ids, 4-5 product name and value, 6-7 status and
	 * reason, 8-13 the six dates, 14-17 the user names. query appends AD_Org_ID as column 18, so
	 * reordering anything here shifts every mapping.
	 */
	private static final String SELECT = "SELECT c.AJ_CostReviewCase_ID,c.AJ_CostReviewIssue_ID,c.M_Product_ID,p.Name,p.Value,"
			+ "c.Status,c.Reason,c.RequestedAt,c.SeenAt,c.AnalyzedAt,"
			+ "c.FinishedAt,c.ReviewedThrough,c.IssueDate,req.Name,seen.Name,analyst.Name,fin.Name";
	/**
	 * The product join also matches AD_Client_ID, so a case never pairs with another client's
	 * product. The user joins are LEFT, so cases with an empty SeenBy or FinishedBy still appear,
	 * with a null name.
	 */
	private static final String FROM = " FROM adempiere.AJ_CostReviewCase c JOIN adempiere.M_Product p "
			+ "ON p.M_Product_ID=c.M_Product_ID AND p.AD_Client_ID=c.AD_Client_ID "
			+ "LEFT JOIN adempiere.AD_User req ON req.AD_User_ID=c.RequestedBy "
			+ "LEFT JOIN adempiere.AD_User seen ON seen.AD_User_ID=c.SeenBy "
			+ "LEFT JOIN adempiere.AD_User analyst ON analyst.AD_User_ID=c.AnalyzedBy "
			+ "LEFT JOIN adempiere.AD_User fin ON fin.AD_User_ID=c.FinishedBy";

	/**
	 * Only static members; no instances.
	 */
	private CostReviewHumanReview() {
	}

	/** Marks one product issue for human analysis or finishes it through a validated date. */
	public static JSONObject mark(Properties ctx, int issueId, String reason, boolean finish,
			LocalDate throughArg) {
		// The write permission and the reason are checked before any issue lookup, so a bad
		// request fails without touching the database.
		requireWrite(ctx);
		String explanation = reason(reason);
		JSONObject issue = authorizedIssue(ctx, issueId);
		// Without an explicit date, finishing covers the issue only up to its own effective date.
		LocalDate through = throughArg != null ? throughArg : effectiveDate(issue);
		if (finish) {
			// This early check fails fast on the pre-lock read; it is repeated inside the
			// transaction against fresh data.
			validateThrough(issue, through);
		}
		return transaction(ctx, trx -> {
			// The transaction-scoped advisory lock on client and product serializes case creation
			// for one product and is released at commit or rollback. Product then issue is the
			// same lock order that finish uses.
			lockProduct(ctx, issue.getInt("M_Product_ID"), trx);
			lockIssue(ctx, issueId, trx);
			// The issue is re-read after the locks are held. If it moved to another product or
			// organization in the meantime, the IllegalStateException rolls the transaction back.
			JSONObject current = authorizedIssue(ctx, issueId);
			if (current.optInt("M_Product_ID") != issue.optInt("M_Product_ID")
					|| current.optInt("AD_Org_ID") != issue.optInt("AD_Org_ID")) {
				throw new IllegalStateException("El caso cambió. Actualiza la lista antes de revisarlo.");
			}
			if (finish) {
				validateThrough(current, through);
			}
			// Picks the case to reuse. It prefers the highest-id active pending case; when
			// finishing, only pending cases with IssueDate on or before through count, otherwise
			// any pending case does. Failing that, it takes the highest-id finished case whose
			// ReviewedThrough reaches the issue's effective date, else 0. Example: with pending
			// case 40 and covering finished case 55, a non-finishing mark reuses 40; with only 55,
			// it returns 55.
			int caseId = DB.getSQLValueEx(trx,
					"SELECT COALESCE(MAX(CASE WHEN Status='PENDING' AND (?='N' OR IssueDate<=?) "
					+ "THEN AJ_CostReviewCase_ID END),MAX(CASE WHEN Status='FINISHED' AND ReviewedThrough>=? "
					+ "THEN AJ_CostReviewCase_ID END),0) FROM adempiere.AJ_CostReviewCase "
					+ "WHERE AD_Client_ID=? AND AD_Org_ID=? AND M_Product_ID=? AND IsActive='Y'",
					finish ? "Y" : "N", Timestamp.valueOf(through.atStartOfDay()),
					Timestamp.valueOf(effectiveDate(current).atStartOfDay()), Env.getAD_Client_ID(ctx),
					current.optInt("AD_Org_ID"), current.getInt("M_Product_ID"));
			if (caseId > 0) {
				requireCaseWrite(ctx, caseId);
				JSONObject existing = readCase(ctx, caseId, trx);
				// A finished case already covers the issue, so it comes back unchanged: the reason
				// is ignored and no notification is sent.
				if ("FINISHED".equals(existing.optString("status"))) {
					return existing;
				}
				// For a pending case only the reason changes. The Status guard leaves the row
				// alone if another transaction has already finished it.
				DB.executeUpdateEx("UPDATE adempiere.AJ_CostReviewCase SET Reason=?,Updated=CURRENT_TIMESTAMP,"
						+ "UpdatedBy=? WHERE AJ_CostReviewCase_ID=? AND AD_Client_ID=? AND Status='PENDING'",
						new Object[] { explanation, Env.getAD_User_ID(ctx), caseId, Env.getAD_Client_ID(ctx) }, trx);
			} else {
				// No reusable case exists, so a new one is inserted, already FINISHED when
				// finishing.
				caseId = insertCase(ctx, current, explanation, finish, through, trx);
			}
			if (finish) {
				// Closes every active pending case of this client, organization and product with
				// IssueDate on or before through. A case inserted above as FINISHED is not touched
				// again.
				finishRows(ctx, current, explanation, through, trx);
			}
			// PostgreSQL delivers the notification only if this transaction commits.
			notifyInbox(ctx, trx);
			// Re-read inside the transaction so the returned row shows the updates and a fresh
			// canMarkSeen.
			return readCase(ctx, caseId, trx);
		});
	}

	/** Lists review history visible to the actor with pagination. */
	public static JSONObject history(Properties ctx, String status, LocalDate from, LocalDate to,
			int offset, int limit) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			CostReviewSecurity.requireHumanReviewRead(ctx);
			// A reversed range is rejected; equal dates select one whole day.
			if (from != null && to != null && to.isBefore(from)) {
				throw new IllegalArgumentException("Revisa el rango de fechas.");
			}
			// Null or empty means all statuses; anything other than the two stored values is
			// rejected.
			if (status != null && !status.isEmpty()
					&& !Arrays.asList("PENDING", "FINISHED").contains(status)) {
				throw new IllegalArgumentException("Estado de revisión inválido.");
			}
			// scope itself throws when the actor lacks review read or product label rights.
			String where = scope(ctx);
			java.util.List<Object> parameters = new java.util.ArrayList<>();
			if (status != null && !status.isEmpty()) {
				where += " AND c.Status=?";
				parameters.add(status);
			}
			if (from != null) {
				where += " AND c.RequestedAt>=?";
				parameters.add(Timestamp.valueOf(from.atStartOfDay()));
			}
			if (to != null) {
				where += " AND c.RequestedAt<?";
				// The upper bound is the start of the day after to, which makes the whole to day
				// inclusive. Example: from and to on the same day give that day's midnight up to
				// the next midnight.
				parameters.add(Timestamp.valueOf(to.plusDays(1).atStartOfDay()));
			}
			// The count uses the same FROM and filters without paging, so total is the full match
			// count while rows holds one page of at most 100.
			int total = DB.getSQLValueEx(null,
					"SELECT COUNT(*)" + FROM + " WHERE " + where, parameters.toArray());
			return new JSONObject().put("total", total).put("canReview", canReview(ctx))
					.put("rows", query(ctx, where, parameters, null, offset, limit));
		});
	}

	/** Marks a pending case as seen and notifies the tenant inbox. */
	public static JSONObject seen(Properties ctx, int caseId) {
		// Visibility is checked through scope before any write check; a case the role cannot see
		// throws SecurityException here.
		JSONObject row = AssistantSecurity.readAuthorized(ctx, () -> readCase(ctx, caseId, null));
		// When the case is not pending or the actor lacks seen rights or analyst status, the row
		// is returned unchanged rather than raising an error.
		if (!row.optBoolean("canMarkSeen")) {
			return row;
		}
		// The seen-write and record checks are repeated explicitly, because canMarkSeen was
		// computed with denials swallowed.
		CostReviewSecurity.requireHumanSeenWrite(ctx);
		requireCaseWrite(ctx, caseId);
		return transaction(ctx, trx -> {
			// SeenAt IS NULL makes the first viewer win; later calls update zero rows and send no
			// notification.
			int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_CostReviewCase SET SeenAt=CURRENT_TIMESTAMP,"
					+ "SeenBy=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_CostReviewCase_ID=? "
					+ "AND AD_Client_ID=? AND Status='PENDING' AND SeenAt IS NULL",
					new Object[] { Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), caseId, Env.getAD_Client_ID(ctx) }, trx);
			if (changed > 0) {
				notifyInbox(ctx, trx);
			}
			return readCase(ctx, caseId, trx);
		});
	}

	/** Finishes one human-review case through a validated date and notifies the tenant inbox. */
	public static JSONObject finish(Properties ctx, int caseId, String reason, LocalDate through) {
		requireWrite(ctx);
		String explanation = reason(reason);
		// The case must be visible to the role; its issueId then drives the issue checks.
		JSONObject row = AssistantSecurity.readAuthorized(ctx, () -> readCase(ctx, caseId, null));
		// The issue must still be authorized as well, even when the case itself is visible.
		JSONObject issue = authorizedIssue(ctx, row.getInt("issueId"));
		// through must lie between the case's stored IssueDate and today, both inclusive.
		validateCaseThrough(row, through);
		return transaction(ctx, trx -> {
			// Same product-then-issue lock order as mark.
			lockProduct(ctx, issue.getInt("M_Product_ID"), trx);
			lockIssue(ctx, row.getInt("issueId"), trx);
			JSONObject currentIssue = authorizedIssue(ctx, row.getInt("issueId"));
			if (currentIssue.optInt("M_Product_ID") != issue.optInt("M_Product_ID")
					|| currentIssue.optInt("AD_Org_ID") != issue.optInt("AD_Org_ID")) {
				throw new IllegalStateException("El caso cambió. Actualiza la lista antes de terminarlo.");
			}
			// Record write access is checked only after the locks are held, against the current
			// row.
			requireCaseWrite(ctx, caseId);
			JSONObject current = readCase(ctx, caseId, trx);
			validateCaseThrough(current, through);
			// An already finished case is returned as is, without a notification.
			if ("FINISHED".equals(current.getString("status"))) {
				return current;
			}
			// Finishing works per product and organization, not per case: every pending case for
			// them with IssueDate up to through is closed, including this one, since its IssueDate
			// was validated to be no later than through.
			finishRows(ctx, currentIssue, explanation, through, trx);
			notifyInbox(ctx, trx);
			return readCase(ctx, caseId, trx);
		});
	}

	/** Returns the current row that may be reviewed for an authorized issue. */
	public static JSONObject forIssue(Properties ctx, int issueId) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			JSONObject issue = authorizedIssue(ctx, issueId);
			// Finds a pending case, or a finished one covering the issue's effective date. query
			// orders pending rows first and then the newest RequestedAt, and the limit of one
			// keeps only that first row.
			JSONArray rows = query(ctx, scope(ctx) + " AND c.M_Product_ID=? AND c.AD_Org_ID=?"
					+ " AND (c.Status='PENDING' OR (c.Status='FINISHED' AND c.ReviewedThrough>=?))",
					Arrays.<Object>asList(issue.getInt("M_Product_ID"), issue.optInt("AD_Org_ID"),
							Timestamp.valueOf(effectiveDate(issue).atStartOfDay())),
					null, 0, 1);
			// An empty object, not null, means no case applies.
			return rows.isEmpty() ? new JSONObject() : rows.getJSONObject(0);
		});
	}

	/** Returns one human-review row only when it belongs to the authorized issue. */
	public static JSONObject caseForIssue(Properties ctx, int caseId, int issueId) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			JSONObject row = readCase(ctx, caseId, null);
			// The case is visible, but it is refused when it belongs to a different issue rather
			// than returned.
			if (row.getInt("issueId") != issueId) {
				throw new SecurityException("La revisión no corresponde a ese hallazgo.");
			}
			return row;
		});
	}

	/** Annotates a bounded page of product-wide findings with their pending human cases. */
	public static void attachCases(Properties ctx, JSONArray findings) {
		// Null or empty input returns without a query and adds nothing.
		if (findings == null || findings.length() == 0) {
			return;
		}
		JSONArray cases = AssistantSecurity.readAuthorized(ctx, () -> {
			// Capped at 100 because query never returns more than 100 rows, and each finding adds
			// two parameters.
			if (findings.length() > 100) {
				throw new IllegalArgumentException("Página de productos demasiado grande.");
			}
			java.util.List<Object> parameters = new java.util.ArrayList<>();
			java.util.List<String> conditions = new java.util.ArrayList<>();
			for (int i = 0; i < findings.length(); i++) {
				JSONObject finding = findings.getJSONObject(i);
				// One OR group per finding; a missing orgId becomes 0 through optInt.
				conditions.add("(c.M_Product_ID=? AND c.AD_Org_ID=?)");
				parameters.add(finding.getInt("productId"));
				parameters.add(finding.optInt("orgId"));
			}
			return query(ctx, scope(ctx) + " AND c.Status='PENDING' AND (" + String.join(" OR ", conditions) + ")",
					parameters, null, 0, 100);
		});
		// Key is productId and orgId joined by a colon; product 12 in org 0 gives 12:0.
		java.util.Map<String, JSONObject> byProduct = new java.util.HashMap<>();
		for (int i = 0; i < cases.length(); i++) {
			JSONObject row = cases.getJSONObject(i);
			// putIfAbsent keeps the first row per key. Rows arrive ordered by newest RequestedAt,
			// so the newest pending case wins.
			byProduct.putIfAbsent(row.getInt("productId") + ":" + row.optInt("orgId"), row);
		}
		// Findings without a pending case get no humanCase key at all.
		for (int i = 0; i < findings.length(); i++) {
			JSONObject finding = findings.getJSONObject(i);
			JSONObject human = byProduct.get(finding.getInt("productId") + ":" + finding.optInt("orgId"));
			if (human != null) {
				finding.put("humanCase", human);
			}
		}
	}

	/** Lists active client roles and whether each one is assigned as an analyst role. */
	public static JSONArray roles(Properties ctx) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			CostReviewSecurity.requireFormRead(ctx);
			CostReviewSecurity.requireMonitorPreferences(ctx);
			JSONArray rows = new JSONArray();
			// Lists only active roles of the current client and flags each with an active
			// assignment. Ordering by name then id keeps the order stable when names repeat.
			try (PreparedStatement ps = DB.prepareStatement(
					"SELECT r.AD_Role_ID,r.Name,EXISTS(SELECT 1 FROM adempiere.AJ_CostReviewAnalystRole ar "
							+ "WHERE ar.AD_Client_ID=r.AD_Client_ID AND ar.AD_Role_ID=r.AD_Role_ID "
							+ "AND ar.IsActive='Y') FROM adempiere.AD_Role r WHERE r.AD_Client_ID=? AND r.IsActive='Y' "
							+ "ORDER BY r.Name,r.AD_Role_ID",
					null)) {
				ps.setInt(1, Env.getAD_Client_ID(ctx));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						rows.put(new JSONObject().put("id", rs.getInt(1)).put("name", rs.getString(2))
								.put("selected", rs.getBoolean(3)));
					}
				}
			} catch (SQLException e) {
				throw failure(e);
			}
			return rows;
		});
	}

	/** Replaces the active analyst-role set after checking the actor's role access on each row. */
	public static void saveRoles(Properties ctx, java.util.Set<Integer> selectedRaw) {
		CostReviewSecurity.requireConfigurationWrite(ctx);
		// A null input becomes an empty set, which deactivates every assignment. The TreeSet
		// removes duplicates and processes ids in ascending order.
		java.util.Set<Integer> selected = selectedRaw == null ? java.util.Collections.emptySet()
				: new java.util.TreeSet<>(selectedRaw);
		// The cap applies to distinct ids after de-duplication.
		if (selected.size() > 200) {
			throw new IllegalArgumentException("Selecciona hasta 200 roles de analistas.");
		}
		MRole role = AssistantSecurity.requireRole(ctx);
		int table = MTable.getTable_ID(ROLES);
		// A table absent from the dictionary or without table write access refuses the save.
		if (table <= 0 || !role.isTableAccess(table, false)) {
			throw new SecurityException("El rol no puede modificar la asignación de analistas.");
		}
		// Every column this method writes needs column write access. Exactly three active matching
		// columns must exist, otherwise the dictionary is incomplete.
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' "
						+ "AND lower(ColumnName) IN ('ad_role_id','isactive','name')", null)) {
			ps.setInt(1, table);
			int columns = 0;
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					columns++;
					if (!role.isColumnAccess(table, rs.getInt(1), false)) {
						throw new SecurityException("El rol no puede modificar los campos de asignación de analistas.");
					}
				}
			}
			if (columns != 3) {
				throw new IllegalStateException("Falta actualizar el diccionario de roles de analistas.");
			}
		} catch (SQLException e) {
			throw failure(e);
		}
		transaction(ctx, trx -> {
			// A transaction-scoped advisory lock on the table name and client makes concurrent
			// saves for one client run one after another.
			DB.getSQLValueEx(trx, "SELECT 1 FROM pg_advisory_xact_lock(hashtext('AJ_CostReviewAnalystRole'),?::int)",
					Env.getAD_Client_ID(ctx));
			// Each selected id must be an active role of this client. One bad id aborts the whole
			// save and rolls it back.
			for (Integer roleId : selected) {
				if (roleId == null || DB.getSQLValueEx(trx,
						"SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y'",
						roleId, Env.getAD_Client_ID(ctx)) != 1) {
					throw new SecurityException("El rol de analista no pertenece a esta empresa.");
				}
			}
			java.util.Map<Integer, Integer> existing = new java.util.LinkedHashMap<>();
			java.util.Map<Integer, Boolean> active = new java.util.LinkedHashMap<>();
			// FOR UPDATE locks the client's current assignments. Both maps are keyed by
			// AD_Role_ID: one holds the row id, the other the active flag.
			try (PreparedStatement read = DB.prepareStatement(
					"SELECT AJ_CostReviewAnalystRole_ID,AD_Role_ID,IsActive FROM adempiere.AJ_CostReviewAnalystRole "
							+ "WHERE AD_Client_ID=? ORDER BY AD_Role_ID FOR UPDATE", trx)) {
				read.setInt(1, Env.getAD_Client_ID(ctx));
				try (ResultSet rs = read.executeQuery()) {
					while (rs.next()) {
						existing.put(rs.getInt(2), rs.getInt(1));
						active.put(rs.getInt(2), "Y".equals(rs.getString(3)));
					}
				}
			} catch (SQLException e) {
				throw failure(e);
			}
			int changed = 0;
			// Only rows whose active flag differs from the selection are updated, each after a
			// record access check. Example: active role 5 left unselected becomes N, inactive role
			// 7 now selected becomes Y, the rest are skipped.
			for (java.util.Map.Entry<Integer, Integer> entry : existing.entrySet()) {
				boolean shouldBeActive = selected.contains(entry.getKey());
				if (shouldBeActive == active.get(entry.getKey())) {
					continue;
				}
				if (!role.isRecordAccess(table, entry.getValue(), false)) {
					throw new SecurityException("El rol no puede modificar esta asignación de analista.");
				}
				changed += DB.executeUpdateEx("UPDATE adempiere.AJ_CostReviewAnalystRole SET IsActive=?,"
						+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_CostReviewAnalystRole_ID=? "
						+ "AND AD_Client_ID=?",
						new Object[] { shouldBeActive ? "Y" : "N", Env.getAD_User_ID(ctx), entry.getValue(),
								Env.getAD_Client_ID(ctx) }, trx);
			}
			// Inserts only roles that have no row at all; an inactive row is reactivated above
			// instead, so a client keeps one row per role.
			for (Integer roleId : selected) {
				if (!existing.containsKey(roleId)) {
					int id = DB.getNextID(Env.getAD_Client_ID(ctx), ROLES, trx);
					if (id <= 0) {
						throw new IllegalStateException("Falta la secuencia de roles de analistas.");
					}
					DB.executeUpdateEx("INSERT INTO adempiere.AJ_CostReviewAnalystRole "
							+ "(AJ_CostReviewAnalystRole_ID,AD_Client_ID,AD_Org_ID,AD_Role_ID,Name,"
							+ "IsActive,Created,CreatedBy,Updated,UpdatedBy,UUID) VALUES "
							+ "(?,?,0,?,'Analista de costos','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?)",
							new Object[] { id, Env.getAD_Client_ID(ctx), roleId, Env.getAD_User_ID(ctx),
									Env.getAD_User_ID(ctx), UUID.randomUUID().toString() }, trx);
					changed++;
				}
			}
			// The notification is sent only when at least one row was inserted or changed.
			if (changed > 0) {
				notifyInbox(ctx, trx);
			}
			// transaction needs a result, so null is returned.
			return null;
		});
	}

	/** Re-checks a page of pending cases immediately before it is delivered. */
	public static void requirePendingDelivery(Properties ctx, JSONArray rows) {
		AssistantSecurity.readAuthorized(ctx, () -> {
			CostReviewSecurity.requireHumanReviewRead(ctx);
			// Unlike pending, which returns an empty list, a role that is no longer an analyst
			// throws here.
			if (!isAnalyst(ctx)) {
				throw new SecurityException("El rol ya no es analista de costos.");
			}
			requireDelivery(ctx, rows, true);
			return null;
		});
	}

	/** Re-checks every row just before a history page is delivered. */
	public static void requireHistoryDelivery(Properties ctx, JSONArray rows) {
		AssistantSecurity.readAuthorized(ctx, () -> {
			requireDelivery(ctx, rows, false);
			return null;
		});
	}

	/** Verifies that every delivered case is still active and visible to the current role. */
	private static void requireDelivery(Properties ctx, JSONArray rows, boolean pendingOnly) {
		// Read permission is required even for an empty list.
		CostReviewSecurity.requireHumanReviewRead(ctx);
		if (rows == null || rows.length() == 0) {
			return;
		}
		// More than the 100-row page limit cannot be a delivered page and is refused.
		if (rows.length() > 100) {
			throw new SecurityException("Lista de revisiones inválida.");
		}
		java.util.List<Object> parameters = new java.util.ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			// Every row must carry caseId; getInt throws when it is missing.
			parameters.add(rows.getJSONObject(i).getInt("caseId"));
		}
		// Counts how many of the given ids still pass scope, and when asked also still have
		// PENDING status.
		String sql = "SELECT COUNT(*)" + FROM + " WHERE " + scope(ctx)
				+ (pendingOnly ? " AND c.Status='PENDING'" : "")
				+ " AND c.AJ_CostReviewCase_ID IN ("
				+ String.join(",", java.util.Collections.nCopies(parameters.size(), "?")) + ")";
		// Any shortfall throws. A repeated caseId also fails, since IN matches each case only
		// once, so the count stays below the number of parameters.
		if (DB.getSQLValueEx(null, sql, parameters.toArray()) != parameters.size()) {
			throw new SecurityException("Los permisos o los casos pendientes cambiaron.");
		}
	}

	/** Returns pending rows only for a currently active configured analyst role. */
	public static JSONArray pending(Properties ctx, int offset, int limit) {
		// With no client or no case table, an empty list is returned before any security check.
		if (Env.getAD_Client_ID(ctx) <= 0 || MTable.getTable_ID(CASE) <= 0) {
			return new JSONArray();
		}
		return AssistantSecurity.readAuthorized(ctx, () -> {
			CostReviewSecurity.requireHumanReviewRead(ctx);
			// Non-analysts get an empty list, not an exception.
			if (!isAnalyst(ctx)) {
				return new JSONArray();
			}
			return query(ctx, scope(ctx) + " AND c.Status='PENDING'", java.util.Collections.emptyList(),
					null, offset, limit);
		});
	}

	/** Indicates whether the actor may submit any analysis without exposing specific product data. */
	public static boolean canReview(Properties ctx) {
		// Only SecurityException becomes false; any other exception from the permission check
		// propagates.
		try {
			requireWrite(ctx);
			return true;
		} catch (SecurityException inaccessible) {
			return false;
		}
	}

	/** Returns the database expression used to group and validate implicated dates. */
	public static String effectiveDateSql(String issueAlias) {
		// The alias is concatenated into the SQL, so it must be a plain identifier.
		identifier(issueAlias);
		// Mirrors effectiveDate: for the two listed issue types a non-empty Evidence SourceDate
		// wins, otherwise DateAcct is used.
		return "CASE WHEN " + issueAlias + ".IssueType IN ('ZERO_COST','NEGATIVE_CLOSING_STOCK') "
				+ "THEN COALESCE(NULLIF(" + issueAlias + ".Evidence::jsonb->>'SourceDate','')::date,"
				+ issueAlias + ".DateAcct) ELSE " + issueAlias + ".DateAcct END";
	}

	/** Excludes issues covered by a finished review and, unless requested, those with a pending one. */
	public static String eligibleSql(String issueAlias, boolean includePending) {
		identifier(issueAlias);
		// An issue counts as covered when an active finished case for the same client,
		// organization and product has ReviewedThrough on or after the issue's effective date.
		String sql = " AND NOT EXISTS (SELECT 1 FROM adempiere.AJ_CostReviewCase hc "
				+ "WHERE hc.AD_Client_ID=" + issueAlias + ".AD_Client_ID AND hc.AD_Org_ID="
				+ issueAlias + ".AD_Org_ID AND hc.M_Product_ID=" + issueAlias + ".M_Product_ID "
				+ "AND hc.IsActive='Y' AND hc.Status='FINISHED' AND hc.ReviewedThrough>="
				+ effectiveDateSql(issueAlias) + ")";
		// Without includePending, any active pending case for the product also excludes the issue,
		// whatever its date.
		return includePending ? sql : sql + " AND NOT EXISTS (SELECT 1 FROM adempiere.AJ_CostReviewCase hp "
				+ "WHERE hp.AD_Client_ID=" + issueAlias + ".AD_Client_ID AND hp.AD_Org_ID="
				+ issueAlias + ".AD_Org_ID AND hp.M_Product_ID=" + issueAlias + ".M_Product_ID "
				+ "AND hp.IsActive='Y' AND hp.Status='PENDING')";
	}

	/** Shared automatic priority used by review lists. */
	public static String prioritySql(String issueAlias) {
		identifier(issueAlias);
		// Returns comma-separated ORDER BY terms without the keyword: the two listed types first,
		// then the largest absolute PercentChange with null taken as 0, then the newest DateAcct
		// and the highest id.
		return "CASE WHEN " + issueAlias + ".IssueType IN ('ZERO_COST','NEGATIVE_CLOSING_STOCK') "
				+ "THEN 0 ELSE 1 END,ABS(COALESCE(" + issueAlias + ".PercentChange,0)) DESC,"
				+ issueAlias + ".DateAcct DESC," + issueAlias + ".AJ_CostReviewIssue_ID DESC";
	}

	/**
	 * A case that does not exist and one the role cannot see both raise the same
	 * SecurityException.
	 */
	private static JSONObject readCase(Properties ctx, int caseId, String trx) {
		JSONArray rows = query(ctx, scope(ctx) + " AND c.AJ_CostReviewCase_ID=?",
				Arrays.<Object>asList(caseId), trx, 0, 1);
		if (rows.isEmpty()) {
			throw new SecurityException("La revisión no está disponible para tu rol.");
		}
		return rows.getJSONObject(0);
	}

	private static String scope(Properties ctx) {
		// Rights are checked on every call, so every reader that builds a WHERE through scope is
		// checked too.
		CostReviewSecurity.requireHumanReviewRead(ctx);
		CostReviewSecurity.requireProductLabels(ctx);
		MRole role = AssistantSecurity.requireRole(ctx);
		// addAccessSQL appends the role's restrictions to a subquery on alias cc, and the EXISTS
		// ties that subquery to the outer case row.
		String caseAccess = role.addAccessSQL("SELECT 1 FROM adempiere.AJ_CostReviewCase cc "
				+ "WHERE cc.AJ_CostReviewCase_ID=c.AJ_CostReviewCase_ID AND cc.AD_Client_ID="
				+ Env.getAD_Client_ID(ctx), "cc", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO);
		String productAccess = role.addAccessSQL("SELECT 1 FROM adempiere.M_Product cp "
				+ "WHERE cp.M_Product_ID=c.M_Product_ID AND cp.AD_Client_ID="
				+ Env.getAD_Client_ID(ctx), "cp", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO);
		// The client id is an int, so it is concatenated rather than bound.
		return "c.IsActive='Y' AND c.AD_Client_ID=" + Env.getAD_Client_ID(ctx)
				+ " AND EXISTS(" + caseAccess + ") AND EXISTS(" + productAccess + ")";
	}

	private static JSONObject authorizedIssue(Properties ctx, int issueId) {
		CostReviewSecurity.requireHumanReviewRead(ctx);
		JSONObject issue = CostReviewRepository.issue(ctx, issueId);
		MRole role = AssistantSecurity.requireRole(ctx);
		// Organization access and issue record access must both pass before the product is
		// examined.
		if (!role.isOrgAccess(issue.optInt("AD_Org_ID"), false)
				|| !role.isRecordAccess(MTable.getTable_ID("AJ_CostReviewIssue"), issueId, true)) {
			throw new SecurityException("La revisión no pertenece a una organización autorizada.");
		}
		CostReviewSecurity.requireProductLabels(ctx);
		int product = issue.optInt("M_Product_ID");
		// The role-filtered count must be exactly 1; a product id of 0 or below is refused without
		// running the query.
		String access = role.addAccessSQL("SELECT COUNT(*) FROM adempiere.M_Product crp "
				+ "WHERE crp.M_Product_ID=? AND crp.AD_Client_ID=?", "crp",
				MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO);
		if (product <= 0 || DB.getSQLValueEx(null, access, product, Env.getAD_Client_ID(ctx)) != 1) {
			throw new SecurityException("El producto no está disponible para tu rol.");
		}
		return issue;
	}

	private static JSONArray query(Properties ctx, String where, java.util.List<Object> parameters,
			String trxName, int offset, int limit) {
		JSONArray rows = new JSONArray();
		// Appends AD_Org_ID as column 18. Rows come pending first, then newest RequestedAt, then
		// highest id.
		String sql = SELECT + ",c.AD_Org_ID" + FROM + " WHERE " + where
				+ " ORDER BY CASE WHEN c.Status='PENDING' THEN 0 ELSE 1 END,"
				+ "c.RequestedAt DESC,c.AJ_CostReviewCase_ID DESC LIMIT ? OFFSET ?";
		// Computed once per query: true only when the actor has seen-write rights and is an
		// analyst. A denial yields false instead of an error.
		boolean canSee;
		try {
			CostReviewSecurity.requireHumanSeenWrite(ctx);
			canSee = isAnalyst(ctx);
		} catch (SecurityException denied) {
			canSee = false;
		}
		// Without a transaction a read-only connection is used and closed in finally. With one,
		// the transaction's connection is used and left open, so reads see that transaction's own
		// uncommitted writes.
		Connection connection = trxName == null ? DB.getConnectionRO()
				: Trx.get(trxName, false).getConnection();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setQueryTimeout(30);
			int index = 1;
			for (Object parameter : parameters) {
				ps.setObject(index++, parameter);
			}
			// limit is clamped to 1..100 and offset to at least 0; limit 0 becomes 1, 500 becomes
			// 100, offset -5 becomes 0.
			ps.setInt(index++, Math.max(1, Math.min(100, limit)));
			ps.setInt(index, Math.max(0, offset));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					JSONObject row = new JSONObject()
							.put("caseId", rs.getInt(1)).put("issueId", rs.getInt(2))
							.put("productId", rs.getInt(3)).put("orgId", rs.getInt(18))
							.put("productName", rs.getString(4)).put("productValue", rs.getString(5))
							.put("status", rs.getString(6)).put("reason", rs.getString(7));
					// The six dates come from columns 8 to 13 as toString of the JDBC objects;
					// null values leave their key out.
					String[] dates = { "requestedAt", "seenAt", "analyzedAt", "finishedAt",
							"reviewedThrough", "issueDate" };
					for (int i = 0; i < dates.length; i++) {
						Object value = rs.getObject(8 + i);
						if (value != null) {
							row.put(dates[i], value.toString());
						}
					}
					// User names come from columns 14 to 17; a missing user leaves its key out.
					String[] users = { "requestedByName", "seenByName", "analyzedByName", "finishedByName" };
					for (int i = 0; i < users.length; i++) {
						String value = rs.getString(14 + i);
						if (value != null) {
							row.put(users[i], value);
						}
					}
					row.put("canMarkSeen", "PENDING".equals(row.getString("status")) && canSee);
					rows.put(row);
				}
			}
		} catch (SQLException e) {
			throw failure(e);
		} finally {
			if (trxName == null) {
				try {
					connection.close();
				} catch (SQLException e) {
					throw failure(e);
				}
			}
		}
		return rows;
	}

	private static void lockProduct(Properties ctx, int productId, String trxName) {
		// The lock key needs a real product; zero or negative ids are refused.
		if (productId <= 0) {
			throw new IllegalArgumentException("La revisión debe corresponder a un producto.");
		}
		// The two-integer advisory lock is keyed by a hash of the text plus client id, and by the
		// product id. It is held until the transaction ends.
		DB.getSQLValueEx(trxName, "SELECT 1 FROM pg_advisory_xact_lock("
				+ "hashtext('AJ_CostReviewCase:'||?::text),?::int)",
				Env.getAD_Client_ID(ctx), productId);
	}

	private static int insertCase(Properties ctx, JSONObject issue, String reason, boolean finish,
			LocalDate through, String trxName) {
		// The id comes from the client's sequence; a non-positive value means no usable sequence.
		int id = DB.getNextID(Env.getAD_Client_ID(ctx), CASE, trxName);
		if (id <= 0) {
			throw new IllegalStateException("Falta la secuencia de revisiones de costos.");
		}
		int user = Env.getAD_User_ID(ctx);
		// One timestamp serves Created, Updated and RequestedAt, and AnalyzedAt and FinishedAt
		// when finishing.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The LinkedHashMap keeps keys and values in insertion order, so the column list and the
		// parameters line up.
		java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
		values.put("AJ_CostReviewCase_ID", id);
		values.put("AD_Client_ID", Env.getAD_Client_ID(ctx));
		values.put("AD_Org_ID", issue.optInt("AD_Org_ID"));
		values.put("IsActive", "Y");
		values.put("Created", now);
		values.put("CreatedBy", user);
		values.put("Updated", now);
		values.put("UpdatedBy", user);
		values.put("AD_User_ID", user);
		values.put("AD_Role_ID", Env.getAD_Role_ID(ctx));
		values.put("AJ_CostReviewIssue_ID", issue.getInt("AJ_CostReviewIssue_ID"));
		values.put("M_Product_ID", issue.getInt("M_Product_ID"));
		// Stored as the effective date at midnight, matching later IssueDate comparisons and
		// validateCaseThrough.
		values.put("IssueDate", Timestamp.valueOf(effectiveDate(issue).atStartOfDay()));
		values.put("Status", finish ? "FINISHED" : "PENDING");
		values.put("Reason", reason);
		values.put("RequestedAt", now);
		values.put("RequestedBy", user);
		values.put("UUID", UUID.randomUUID().toString());
		// Only a case finished on creation gets analysis, finish and ReviewedThrough values; a
		// pending case leaves them null.
		if (finish) {
			values.put("AnalyzedAt", now);
			values.put("AnalyzedBy", user);
			values.put("FinishedAt", now);
			values.put("FinishedBy", user);
			values.put("ReviewedThrough", Timestamp.valueOf(through.atStartOfDay()));
		}
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_CostReviewCase (" + String.join(",", values.keySet())
				+ ") VALUES (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")",
				values.values().toArray(), trxName);
		return id;
	}

	private static void lockIssue(Properties ctx, int issueId, String trxName) {
		// FOR UPDATE holds the issue row until the transaction ends. No row returns a value other
		// than the id, and that counts as unavailable.
		if (DB.getSQLValueEx(trxName, "SELECT AJ_CostReviewIssue_ID FROM adempiere.AJ_CostReviewIssue "
				+ "WHERE AJ_CostReviewIssue_ID=? AND AD_Client_ID=? FOR UPDATE",
				issueId, Env.getAD_Client_ID(ctx)) != issueId) {
			throw new SecurityException("El caso ya no está disponible.");
		}
	}

	private static void requireCaseWrite(Properties ctx, int caseId) {
		if (!AssistantSecurity.requireRole(ctx).isRecordAccess(MTable.getTable_ID(CASE),
				caseId, false)) {
			throw new SecurityException("Tu rol no puede modificar esta revisión.");
		}
	}

	private static void finishRows(Properties ctx, JSONObject issue, String reason, LocalDate through,
			String trxName) {
		// Ids are listed first so record write access can be checked on each. One denial throws
		// before anything is updated.
		int[] ids = DB.getIDsEx(trxName, "SELECT AJ_CostReviewCase_ID FROM adempiere.AJ_CostReviewCase "
				+ "WHERE AD_Client_ID=? AND AD_Org_ID=? AND M_Product_ID=? AND IssueDate<=? "
				+ "AND Status='PENDING' AND IsActive='Y'", Env.getAD_Client_ID(ctx),
				issue.optInt("AD_Org_ID"), issue.getInt("M_Product_ID"),
				Timestamp.valueOf(through.atStartOfDay()));
		for (int id : ids) {
			requireCaseWrite(ctx, id);
		}
		// Same filter as the id list, now setting the finish fields, the shared reason and through
		// on every matching row.
		DB.executeUpdateEx("UPDATE adempiere.AJ_CostReviewCase SET Status='FINISHED',Reason=?,"
				+ "AnalyzedAt=CURRENT_TIMESTAMP,AnalyzedBy=?,FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,"
				+ "ReviewedThrough=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_Client_ID=? "
				+ "AND AD_Org_ID=? AND M_Product_ID=? AND IssueDate<=? AND Status='PENDING' "
				+ "AND IsActive='Y'", new Object[] { reason, Env.getAD_User_ID(ctx),
						Env.getAD_User_ID(ctx), Timestamp.valueOf(through.atStartOfDay()),
						Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx),
						issue.optInt("AD_Org_ID"), issue.getInt("M_Product_ID"),
						Timestamp.valueOf(through.atStartOfDay()) }, trxName);
	}

	private static boolean isAnalyst(Properties ctx) {
		MRole role = AssistantSecurity.requireRole(ctx);
		// Includes the role itself plus its active included roles from the same client; any one
		// active assignment makes the actor an analyst.
		java.util.Set<Integer> roleIds = new java.util.LinkedHashSet<Integer>();
		roleIds.add(role.getAD_Role_ID());
		for (MRole included : role.getIncludedRoles(true)) {
			if (included.isActive() && included.getAD_Client_ID() == Env.getAD_Client_ID(ctx)) {
				roleIds.add(included.getAD_Role_ID());
			}
		}
		String placeholders = String.join(",", java.util.Collections.nCopies(roleIds.size(), "?"));
		java.util.List<Object> parameters = new java.util.ArrayList<Object>();
		parameters.add(Env.getAD_Client_ID(ctx));
		parameters.addAll(roleIds);
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AJ_CostReviewAnalystRole "
				+ "WHERE AD_Client_ID=? AND IsActive='Y' AND AD_Role_ID IN (" + placeholders + ")",
				parameters.toArray()) > 0;
	}

	private static void requireWrite(Properties ctx) {
		// Used both as a hard check and, through canReview, as a yes or no flag.
		CostReviewSecurity.requireHumanReviewWrite(ctx);
	}

	private static void validateThrough(JSONObject issue, LocalDate through) {
		// Both bounds are inclusive, with today taken in the America/Santiago zone: a through
		// equal to the effective date passes, the day before fails.
		if (through == null || through.isBefore(effectiveDate(issue))
				|| through.isAfter(LocalDate.now(ZoneId.of("America/Santiago")))) {
			throw new IllegalArgumentException("La fecha revisada debe estar entre el origen del caso y hoy.");
		}
	}

	private static void validateCaseThrough(JSONObject currentCase, LocalDate through) {
		// Same rule, but bounded by the case's stored issueDate, which must parse as a plain ISO
		// date.
		if (through == null || through.isBefore(LocalDate.parse(currentCase.getString("issueDate")))
				|| through.isAfter(LocalDate.now(ZoneId.of("America/Santiago")))) {
			throw new IllegalArgumentException("La fecha revisada debe estar entre el origen de esta revisión y hoy.");
		}
	}

	private static LocalDate effectiveDate(JSONObject issue) {
		// For the two listed issue types a non-blank Evidence SourceDate is used; otherwise the
		// first ten characters of DateAcct, which must begin with an ISO date.
		JSONObject evidence = issue.optJSONObject("Evidence");
		String source = evidence == null ? "" : evidence.optString("SourceDate");
		return LocalDate.parse(Arrays.asList("ZERO_COST", "NEGATIVE_CLOSING_STOCK")
				.contains(issue.optString("IssueType")) && !source.isBlank() ? source
						: issue.getString("DateAcct").substring(0, 10));
	}

	private static String reason(String reason) {
		// The trimmed length must be 1 to 2000; the trimmed text is what gets stored.
		if (reason == null || reason.trim().isEmpty() || reason.trim().length() > 2000) {
			throw new IllegalArgumentException("Escribe un motivo de hasta 2000 caracteres.");
		}
		return reason.trim();
	}

	private static void notifyInbox(Properties ctx, String trxName) {
		// The payload is the client id as text; inside a transaction it goes out only on commit.
		DB.getSQLValueStringEx(trxName, "SELECT pg_notify('aj_credit_pending',?::text)",
				Integer.toString(Env.getAD_Client_ID(ctx)));
	}

	private static <T> T transaction(Properties ctx, Function<String, T> work) {
		// Each call gets a fresh named transaction; the work receives its name for every
		// statement.
		String name = Trx.createTrxName("CostReviewHuman");
		Trx trx = Trx.get(name, true);
		try {
			// SET LOCAL limits both timeouts to this transaction only.
			DB.executeUpdateEx("SET LOCAL lock_timeout='2s'", name);
			DB.executeUpdateEx("SET LOCAL statement_timeout='30s'", name);
			T result = work.apply(name);
			// A failed commit throws, so callers never receive a result that was not saved.
			if (!trx.commit(true)) {
				throw new IllegalStateException("No se pudo guardar la revisión.");
			}
			return result;
		} catch (RuntimeException e) {
			trx.rollback();
			throw e;
		} catch (Exception e) {
			trx.rollback();
			throw new AdempiereException("No se pudo guardar la revisión.", e);
		} finally {
			trx.close();
		}
	}

	private static void identifier(String value) {
		// A letter followed by letters, digits or underscores; i is accepted, i.x is rejected.
		if (value == null || !value.matches("[A-Za-z][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Alias inválido.");
		}
	}

	/**
	 * Wraps SQL errors in an AdempiereException with a fixed message and the original cause.
	 */
	private static RuntimeException failure(SQLException cause) {
		return new AdempiereException(
				"No fue posible consultar el seguimiento de costos.", cause);
	}
}
