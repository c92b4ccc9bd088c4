/*
 * Serves the cost review form. Each public static method checks form access and then returns JSON
 * or a status message, running most of its reads inside AssistantSecurity.readAuthorized. browse
 * and topProducts build parameterized SQL over AJ_CostReviewIssue joined to M_Product for the
 * configured number of whole months ending before the current month, and give each finding a
 * pending reason. detail assembles one finding with its last analysis, product, documents,
 * reprocess date and permission flags. The write paths (mark, finish, reprocess, reanalyze,
 * execute, executeTop and the demo pair) require editable form access first, then hand off to
 * CostReviewHumanReview, CostReviewCorrection or CostReviewService.
 */
package org.telnolia.costreview;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.telnolia.ai.integration.ollama.OllamaModelCatalog;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry points of the cost review form.
 */
public final class CostReviewWorkbench {

	/**
	 * requireForm looks up this Classname in AD_Form; the form registered under it decides read
	 * and write access for every entry point.
	 */
	public static final String FORM_CLASS = "org.telnolia.apps.form.WCostReview";
	/**
	 * Table name passed to CostReviewSecurity for the column scope and result-field checks on
	 * findings.
	 */
	private static final String ISSUE = "AJ_CostReviewIssue";

	private CostReviewWorkbench() {
	}

	/**
	 * Returns an empty array when the client is not enabled. Otherwise it returns only
	 * chat-capable catalog entries, each as id, alias (the entry label) and technicalName. The id
	 * is what reanalyze, execute and executeTop later match against the same catalog.
	 */
	public static JSONArray models(Properties ctx) {
		requireForm(ctx, false);
		return AssistantSecurity.readAuthorized(ctx, () -> {
			if (!PIAClientAccess.isEnabled(ctx))
				return new JSONArray();
			JSONArray out = new JSONArray();
			for (OllamaModelCatalog.ModelEntry model : new OllamaModelCatalog().list(ctx))
				if (model.isChatCapable())
					out.put(new JSONObject()
							.put("id", model.getId())
							.put("alias", model.getLabel())
							.put("technicalName", model.getTechnicalName()));
			return out;
		});
	}

	/**
	 * Lists the login client's active organizations with ID above 0, narrowed by the role's access
	 * SQL. They are ordered by name and then ID, so equal names keep a stable order. The form
	 * check runs inside the authorized read.
	 */
	public static JSONArray organizations(Properties ctx) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			requireForm(ctx, false);
			CostReviewSecurity.requireOrganizationLabels(ctx);
			String sql = "SELECT o.AD_Org_ID,o.Name FROM adempiere.AD_Org o "
					+ "WHERE o.AD_Client_ID=" + Env.getAD_Client_ID(ctx)
					+ " AND o.AD_Org_ID>0 AND o.IsActive='Y'";
			// The role filter is added before ORDER BY is appended, so its conditions join the
			// WHERE clause.
			sql = AssistantSecurity.requireRole(ctx).addAccessSQL(sql, "o", true, false)
					+ " ORDER BY o.Name,o.AD_Org_ID";
			JSONArray out = new JSONArray();
			try (
					java.sql.Connection c = DB.getConnectionRO();
					java.sql.PreparedStatement p = c.prepareStatement(sql);
					java.sql.ResultSet r = p.executeQuery()) {
				while (r.next())
					out.put(new JSONObject().put("id", r.getInt(1)).put("name", r.getString(2)));
			} catch (java.sql.SQLException ex) {
				throw new AdempiereException("No fue posible leer las organizaciones de la revisión.", ex);
			}
			return out;
		});
	}

	/**
	 * Lists unresolved findings one page at a time. offset is clamped to at least 0 and limit to
	 * 1..50; for example, limit 0 becomes 1 and limit 200 becomes 50. A null search counts as
	 * empty, which turns the text filter off.
	 */
	public static JSONObject browse(
			Properties ctx,
			String search,
			String type,
			String status,
			int offset,
			int limit) {
		requireForm(ctx, false);
		int page = Math.max(0, offset);
		int size = Math.max(1, Math.min(50, limit));
		String needle = search == null ? "" : search.trim();
		return AssistantSecurity.readAuthorized(ctx, () -> {
			// Scope SQL for the finding alias i. The same columns, plus the numeric and status
			// ones, must also be readable as result fields, or requireResultFields stops the
			// request.
			String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
					"AJ_CostReviewIssue_ID", "Value", "IssueType", "AnalysisStatus",
					"DateAcct", "M_Product_ID", "Description", "Diagnosis",
					"SuggestedAction");
			CostReviewSecurity.requireResultFields(ctx, ISSUE,
					"AJ_CostReviewIssue_ID", "Value", "IssueType", "AnalysisStatus",
					"DateAcct", "M_Product_ID", "Description", "Diagnosis",
					"SuggestedAction", "ActualValue", "ReferenceValue",
					"PercentChange", "CorrectionStatus", "IsResolved");
			CostReviewSecurity.requireProductLabels(ctx);
			String productScope = "p.AD_Client_ID=" + Env.getAD_Client_ID(ctx);
			// Binding an empty string to a criterion's first placeholder turns that criterion off,
			// so one statement serves every combination of filters. The needle is bound bare once
			// and wrapped in % four times for ILIKE.
			String filter = " AND (?='' OR i.Value ILIKE ? OR i.Description ILIKE ?"
					+ " OR p.Value ILIKE ? OR p.Name ILIKE ?)"
					+ " AND (?='' OR i.IssueType=?)"
					+ " AND (?='' OR i.AnalysisStatus=?)";
			CostReviewConfig config = CostReviewConfig.load(ctx);
			// The period ends at the first day of the current month in the America/Santiago zone
			// and starts config.months earlier. With months=3 it covers the three full months
			// before the current one; the current month is never included because the upper bound
			// is exclusive.
			LocalDate end = LocalDate.now(ZoneId.of("America/Santiago")).withDayOfMonth(1);
			LocalDate start = end.minusMonths(config.months);
			// Only unresolved findings of the configured period are listed.
			String from = " FROM adempiere.AJ_CostReviewIssue i LEFT JOIN adempiere.M_Product p "
					+ "ON p.M_Product_ID=i.M_Product_ID AND p.AD_Client_ID=i.AD_Client_ID "
					+ "WHERE " + scope + " AND " + productScope
					+ " AND i.IsResolved='N'"
					+ " AND i.DateAcct>=? AND i.DateAcct<?";
			String historyScope = CostReviewSecurity.scope(ctx,
					"AJ_CostReviewHistory", "eh", "AJ_CostReviewHistory_ID",
					"AJ_CostReviewIssue_ID", "AD_Client_ID", "AccessStamp",
					"Created", "EventType");
			// True when, for the finding's current AccessStamp, an EVIDENCE_CHANGED history row is
			// newer than the latest AI_ANALYSIS row. If there is no analysis at all, the epoch
			// default makes any evidence change count.
			String evidenceChanged = "EXISTS (SELECT 1 FROM adempiere.AJ_CostReviewHistory eh"
					+ " WHERE eh.AJ_CostReviewIssue_ID=i.AJ_CostReviewIssue_ID"
					+ " AND eh.AD_Client_ID=i.AD_Client_ID"
					+ " AND eh.AccessStamp=i.AccessStamp"
					+ " AND eh.EventType='EVIDENCE_CHANGED'"
					+ " AND eh.Created>COALESCE((SELECT MAX(ai.Created)"
					+ " FROM adempiere.AJ_CostReviewHistory ai"
					+ " WHERE ai.AJ_CostReviewIssue_ID=i.AJ_CostReviewIssue_ID"
					+ " AND ai.AD_Client_ID=i.AD_Client_ID"
					+ " AND ai.AccessStamp=i.AccessStamp"
					+ " AND ai.EventType='AI_ANALYSIS'),TIMESTAMP 'epoch')"
					+ " AND " + historyScope + ")";
			// The count and data statements share from and filter, so both bind the same eleven
			// leading arguments.
			String countSql = "SELECT count(*)" + from + filter;
			// Column 17 is the evidence-change flag. LIMIT and OFFSET are the 12th and 13th
			// placeholders, set after the shared arguments.
			String dataSql = "SELECT i.AJ_CostReviewIssue_ID,i.Value,i.IssueType,"
					+ "i.AnalysisStatus,i.DateAcct,i.M_Product_ID,p.Value,p.Name,i.Description,"
					+ "i.ActualValue,i.ReferenceValue,i.PercentChange,i.Diagnosis,"
					+ "i.SuggestedAction,i.CorrectionStatus,i.IsResolved,"
					+ evidenceChanged + " AS PendingNeedsReanalysis" + from + filter
					+ " ORDER BY i.DateAcct DESC,i.AJ_CostReviewIssue_ID DESC LIMIT ? OFFSET ?";
			JSONObject out = new JSONObject();
			// The order must follow the placeholders: the two period bounds in from, then the
			// needle and its four patterns, then type twice and status twice. status goes through
			// typeOrEmpty, which trims the same way statusOrEmpty does.
			java.util.List<Object> args = java.util.List.of(
					java.sql.Date.valueOf(start),
					java.sql.Date.valueOf(end),
					needle, '%' + needle + '%', '%' + needle + '%',
					'%' + needle + '%', '%' + needle + '%',
					typeOrEmpty(type), typeOrEmpty(type),
					typeOrEmpty(status), typeOrEmpty(status));
			try (
					java.sql.Connection connection = DB.getConnectionRO();
					java.sql.PreparedStatement p = connection.prepareStatement(countSql)) {
				bind(p, args);
				try (java.sql.ResultSet r = p.executeQuery()) {
					// count(*) always returns exactly one row, so the result of next() is not
					// checked.
					r.next();
					out.put("total", r.getInt(1));
				}
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException("No fue posible contar los hallazgos.", e);
			}
			JSONArray rows = new JSONArray();
			try (
					java.sql.Connection connection = DB.getConnectionRO();
					java.sql.PreparedStatement p = connection.prepareStatement(dataSql)) {
				bind(p, args);
				p.setInt(12, size);
				p.setInt(13, page);
				try (java.sql.ResultSet r = p.executeQuery()) {
					while (r.next()) {
						// A finding needs reanalysis when its evidence changed after the last
						// analysis or when its correction status is RECHECK_PENDING.
						boolean reanalysis = r.getBoolean(17)
								|| "RECHECK_PENDING".equals(r.getString(15));
						rows.put(new JSONObject()
								.put("id", r.getInt(1))
								.put("value", r.getString(2))
								.put("type", r.getString(3))
								.put("status", r.getString(4))
								.put("date", r.getDate(5).toString())
								.put("productId", r.getObject(6))
								.put("productValue", r.getString(7))
								.put("productName", r.getString(8))
								.put("description", r.getString(9))
								.put("actual", r.getBigDecimal(10))
								.put("reference", r.getBigDecimal(11))
								.put("percentChange", r.getBigDecimal(12))
								.put("diagnosis", r.getString(13))
								.put("suggestedAction", r.getString(14))
								.put("correctionStatus", r.getString(15))
								.put("resolved", "Y".equals(r.getString(16)))
								.put("pendingNeedsReanalysis", reanalysis)
								.put("pendingReason", pendingReason(r.getString(4),
										r.getString(15), reanalysis)));
					}
				}
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException("No fue posible leer los hallazgos.", e);
			}
			out.put("rows", rows);
			// Status counts reuse the same from, filter and arguments, so they describe the whole
			// filtered set rather than only the current page.
			out.put("counts", counts(ctx, from, filter, args));
			out.put("lastRun", lastRun(ctx));
			out.put("period", period(config));
			out.put("months", config.months);
			out.put("enabled", config.enabled);
			out.put("piaEnabled", PIAClientAccess.isEnabled(ctx));
			// A missing model is sent as JSON null so the key is always present.
			out.put("configuredModel", config.model == null ? JSONObject.NULL : config.model);
			return out;
		});
	}

	/**
	 * Overload without an organization; it passes 0, which disables the organization filter.
	 */
	public static JSONObject topProducts(
			Properties ctx,
			String search,
			String type,
			String status,
			int offset,
			int limit) {
		return topProducts(ctx, search, type, status, offset, limit, 0);
	}

	/** organizationId=0 means all organizations. */
	public static JSONObject topProducts(
			Properties ctx,
			String search,
			String type,
			String status,
			int offset,
			int limit,
			int organizationId) {
		// The form check runs before the authorized read, while the organization check runs inside
		// it.
		requireForm(ctx, false);
		int page = Math.max(0, offset);
		String needle = search == null ? "" : search.trim();
		return AssistantSecurity.readAuthorized(ctx, () -> {
			requireOrganizationFilter(ctx, organizationId);
			CostReviewConfig config = CostReviewConfig.load(ctx);
			int maxProducts = config.maxProducts;
			// Page size is clamped to 1..maxProducts, so no page is larger than the ranking
			// itself; with maxProducts 20, a limit of 50 gives 20.
			int size = Math.max(1, Math.min(maxProducts, limit));
			String scope = CostReviewSecurity.scope(ctx, ISSUE, "i",
					"AJ_CostReviewIssue_ID", "Value", "IssueType", "AnalysisStatus",
					"DateAcct", "M_Product_ID", "Description", "Diagnosis",
					"SuggestedAction");
			String historyScope = CostReviewSecurity.scope(ctx,
					"AJ_CostReviewHistory", "eh", "AJ_CostReviewHistory_ID",
					"AJ_CostReviewIssue_ID", "AD_Client_ID", "AccessStamp",
					"Created", "EventType");
			String evidenceChanged = "EXISTS (SELECT 1 FROM adempiere.AJ_CostReviewHistory eh"
					+ " WHERE eh.AJ_CostReviewIssue_ID=i.AJ_CostReviewIssue_ID"
					+ " AND eh.AD_Client_ID=i.AD_Client_ID"
					+ " AND eh.AccessStamp=i.AccessStamp"
					+ " AND eh.EventType='EVIDENCE_CHANGED'"
					+ " AND eh.Created>COALESCE((SELECT MAX(ai.Created)"
					+ " FROM adempiere.AJ_CostReviewHistory ai"
					+ " WHERE ai.AJ_CostReviewIssue_ID=i.AJ_CostReviewIssue_ID"
					+ " AND ai.AD_Client_ID=i.AD_Client_ID"
					+ " AND ai.AccessStamp=i.AccessStamp"
					+ " AND ai.EventType='AI_ANALYSIS'),TIMESTAMP 'epoch')"
					+ " AND " + historyScope + ")";
			CostReviewSecurity.requireResultFields(ctx, ISSUE,
					"AJ_CostReviewIssue_ID", "Value", "IssueType", "AnalysisStatus",
					"DateAcct", "M_Product_ID", "Description", "Diagnosis",
					"SuggestedAction", "ActualValue", "ReferenceValue",
					"PercentChange", "CorrectionStatus", "IsResolved");
			CostReviewSecurity.requireProductLabels(ctx);
			String productScope = "p.AD_Client_ID=" + Env.getAD_Client_ID(ctx);
			LocalDate end = LocalDate.now(ZoneId.of("America/Santiago")).withDayOfMonth(1);
			LocalDate start = end.minusMonths(config.months);
			// CostReviewHumanReview supplies its own eligibility condition, which depends on
			// includePending. It is appended to base, so it applies to every CTE built on signals.
			String humanFilter = CostReviewHumanReview.eligibleSql("i", config.includePending);
			// (?=0 OR i.AD_Org_ID=?) binds organizationId twice; a value of 0 turns the filter
			// off.
			String base = " FROM adempiere.AJ_CostReviewIssue i LEFT JOIN adempiere.M_Product p "
					+ "ON p.M_Product_ID=i.M_Product_ID AND p.AD_Client_ID=i.AD_Client_ID "
					+ "WHERE " + scope + " AND " + productScope
					+ " AND i.IsResolved='N' AND i.DateAcct>=? AND i.DateAcct<? "
					+ "AND (?=0 OR i.AD_Org_ID=?)" + humanFilter;
			// This filter runs over CTE columns rather than the aliases i and p. It matches the
			// needle against product value, description and product name only.
			String filter = " WHERE (''=? OR ProductValue ILIKE ? OR Description ILIKE ? OR ProductName ILIKE ?)"
					+ " AND (''=? OR IssueType=?)"
					+ " AND (''=? OR AnalysisStatus=?)";
			// signals holds every eligible finding of the period with its effective origin date
			// and organization. Columns 1 to 17 are in the same order as in browse, so the same
			// indexes read both results.
			String signals = "signals AS ("
					+ "SELECT i.AJ_CostReviewIssue_ID,i.Value,i.IssueType,i.AnalysisStatus,"
					+ "i.DateAcct,i.M_Product_ID,p.Value AS ProductValue,p.Name AS ProductName,"
					+ "i.Description,i.ActualValue,i.ReferenceValue,i.PercentChange,"
					+ "i.Diagnosis,i.SuggestedAction,i.CorrectionStatus,i.IsResolved,"
					+ evidenceChanged + " AS PendingNeedsReanalysis,"
					+ CostReviewHumanReview.effectiveDateSql("i")
					+ " AS OriginDate,i.AD_Org_ID AS FindingOrg" + base
					+ ")";
			// ProductAlertCount is computed before representatives are chosen, so it counts every
			// signal of the product, including types the ranking later drops.
			String countedSignals = "signals_counted AS ("
					+ "SELECT s.*,count(*) OVER (PARTITION BY s.M_Product_ID) AS ProductAlertCount "
					+ "FROM signals s)";
			// Keeps one representative per product, picked by prioritySql from the listed issue
			// types. COST_CHANGE and MARGIN_CHANGE rows need a PercentChange; the other three
			// types qualify without one. Findings without a product are excluded.
			String representatives = "representatives AS ("
					+ "SELECT s.*,row_number() OVER (PARTITION BY s.M_Product_ID"
					+ " ORDER BY " + CostReviewHumanReview.prioritySql("s") + ") AS rn "
					+ "FROM signals_counted s "
					+ "WHERE s.M_Product_ID IS NOT NULL"
					+ " AND s.IssueType IN ('COST_CHANGE','MARGIN_CHANGE','ZERO_COST',"
					+ "'NEGATIVE_CLOSING_STOCK','PRODUCTION_COST_CHANGE')"
					+ " AND (s.PercentChange IS NOT NULL OR s.IssueType IN "
					+ "('ZERO_COST','NEGATIVE_CLOSING_STOCK','PRODUCTION_COST_CHANGE')))";
			// Ranks the representatives across all products with the same priority ordering, so
			// rank 1 is the highest-priority product.
			String prioritized = "prioritized AS ("
					+ "SELECT r.*,row_number() OVER (ORDER BY "
					+ CostReviewHumanReview.prioritySql("r") + ") AS rank "
					+ "FROM representatives r WHERE r.rn=1)";
			// The ranking is capped at maxProducts before the text, type and status filters run.
			// Filtering therefore narrows the top list and never pulls in lower-ranked products.
			String capped = "capped AS (SELECT * FROM prioritized WHERE rank<=?)";
			String filtered = "filtered AS (SELECT * FROM capped" + filter + ")";
			// Three breakdowns: statuses after filtering, statuses of the whole capped ranking,
			// and issue types of all signals before ranking.
			String counterCtes = "filtered_counts AS ("
					+ "SELECT AnalysisStatus,count(*) AS n FROM filtered GROUP BY AnalysisStatus),"
					+ " prioritized_counts AS ("
					+ "SELECT AnalysisStatus,count(*) AS n FROM capped GROUP BY AnalysisStatus),"
					+ " signal_counts AS ("
					+ "SELECT IssueType,count(*) AS n FROM signals GROUP BY IssueType)";
			// Builds a single summary row. COALESCE around jsonb_object_agg yields {} instead of
			// null when a group is empty, and null statuses or types are keyed as an empty string.
			String summary = "summary AS ("
					+ "SELECT (SELECT count(*) FROM filtered) AS filtered_total,"
					+ "(SELECT count(*) FROM signals) AS all_signals,"
					+ "(SELECT count(DISTINCT M_Product_ID) FROM signals WHERE M_Product_ID IS NOT NULL) AS products_total,"
					+ "(SELECT count(*) FROM capped) AS prioritized_total,"
					+ "(SELECT COALESCE(jsonb_object_agg(COALESCE(AnalysisStatus,''),n),'{}'::jsonb) FROM filtered_counts) AS filtered_counts,"
					+ "(SELECT COALESCE(jsonb_object_agg(COALESCE(AnalysisStatus,''),n),'{}'::jsonb) FROM prioritized_counts) AS prioritized_counts,"
					+ "(SELECT COALESCE(jsonb_object_agg(COALESCE(IssueType,''),n),'{}'::jsonb) FROM signal_counts) AS signal_counts)";
			String cte = "WITH " + signals + ", " + countedSignals + ", " + representatives + ", "
					+ prioritized + ", " + capped + ", " + filtered + ", " + counterCtes + ", "
					+ summary + " ";
			// Arguments follow placeholder order: the period bounds and organization twice in
			// base, maxProducts in capped, then the four search values, type twice and status
			// twice in filtered.
			java.util.List<Object> args = java.util.List.of(
					java.sql.Date.valueOf(start), java.sql.Date.valueOf(end),
					organizationId, organizationId,
					maxProducts,
					needle, '%' + needle + '%', '%' + needle + '%', '%' + needle + '%',
					typeOrEmpty(type), typeOrEmpty(type),
					statusOrEmpty(status), statusOrEmpty(status));
			// Joining the one-row summary to filtered with LEFT JOIN ON TRUE always returns at
			// least one row, so totals arrive even when no finding matches. Rows are ordered by
			// rank, with that empty case last.
			String sql = cte + "SELECT f.*,s.filtered_total,s.all_signals,s.products_total,"
					+ "s.prioritized_total,s.filtered_counts,s.prioritized_counts,"
					+ "s.signal_counts FROM summary s LEFT JOIN filtered f ON TRUE "
					+ "ORDER BY f.rank NULLS LAST";
			JSONArray allRows = new JSONArray();
			int total = 0;
			int totalSignals = 0;
			int productsTotal = 0;
			int prioritizedTotal = 0;
			JSONObject counts = new JSONObject();
			JSONObject prioritizedCounts = new JSONObject();
			JSONObject signalCounts = new JSONObject();
			boolean summaryRead = false;
			try (
					java.sql.Connection connection = DB.getConnectionRO();
					java.sql.PreparedStatement p = connection.prepareStatement(sql)) {
				// The whole CTE runs as one statement, bounded to 30 seconds.
				p.setQueryTimeout(30);
				bind(p, args);
				try (java.sql.ResultSet r = p.executeQuery()) {
					while (r.next()) {
						// Every row repeats the summary columns, so they are read only from the
						// first row.
						if (!summaryRead) {
							total = r.getInt("filtered_total");
							totalSignals = r.getInt("all_signals");
							productsTotal = r.getInt("products_total");
							prioritizedTotal = r.getInt("prioritized_total");
							counts = new JSONObject(r.getString("filtered_counts"));
							prioritizedCounts = new JSONObject(r.getString("prioritized_counts"));
							signalCounts = new JSONObject(r.getString("signal_counts"));
							summaryRead = true;
						}
						// A null first column marks the summary-only row produced when filtered is
						// empty.
						if (r.getObject(1) == null)
							continue;
						boolean reanalysis = r.getBoolean(17)
								|| "RECHECK_PENDING".equals(r.getString(15));
						allRows.put(new JSONObject()
								.put("id", r.getInt(1))
								.put("value", r.getString(2))
								.put("type", r.getString(3))
								.put("status", r.getString(4))
								.put("date", r.getDate(5).toString())
								.put("originDate", r.getDate("OriginDate").toString())
								.put("orgId", r.getInt("FindingOrg"))
								.put("productId", r.getObject(6))
								.put("productValue", r.getString(7))
								.put("productName", r.getString(8))
								.put("description", r.getString(9))
								.put("actual", r.getBigDecimal(10))
								.put("reference", r.getBigDecimal(11))
								.put("percentChange", r.getBigDecimal(12))
								.put("diagnosis", r.getString(13))
								.put("suggestedAction", r.getString(14))
								.put("correctionStatus", r.getString(15))
								.put("resolved", "Y".equals(r.getString(16)))
								.put("pendingNeedsReanalysis", reanalysis)
								.put("pendingReason", pendingReason(r.getString(4),
										r.getString(15), reanalysis))
								.put("productAlertCount", r.getInt("ProductAlertCount"))
								.put("totalSignals", totalSignals)
								.put("rank", r.getInt("rank"))
								.put("productsTotal", productsTotal));
					}
				}
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException("No fue posible leer el ranking de productos.", e);
			}
			JSONArray rows = new JSONArray();
			// All filtered rows are loaded and then paged in memory. For example, with 25 rows,
			// offset 20 and size 10, from is 20 and to is 25; an offset past the end gives an
			// empty page. Using long keeps from plus size from overflowing.
			long from = Math.min((long) page, (long) allRows.length());
			long to = Math.min(from + size, allRows.length());
			for (long i = from; i < to; i++)
				rows.put(allRows.getJSONObject((int) i));
			try {
				// Case data is attached only to the returned page, not to every ranked row.
				CostReviewHumanReview.attachCases(ctx, rows);
			} catch (SecurityException ignored) {
				// Rows are returned without case data when the role may not read it.
			}
			// canExecute is true only when both the process check and editable form access pass. A
			// denial turns into false instead of failing the read.
			boolean canExecute = true;
			try {
				CostReviewSecurity.requireProcess(ctx);
				requireForm(ctx, true);
			} catch (SecurityException ex) {
				canExecute = false;
			}
			JSONObject out = new JSONObject()
					.put("rows", rows)
					.put("total", total)
					.put("totalSignals", totalSignals)
					.put("productsTotal", productsTotal)
					.put("prioritizedTotal", prioritizedTotal)
					.put("maxProducts", maxProducts)
					.put("offset", page)
					.put("limit", size)
					.put("limitInfo", "Mostrando hasta " + maxProducts + " productos prioritarios de "
							+ productsTotal + ". Las señales no son errores confirmados.")
					.put("basis", "Mayor variación absoluta de costo, margen o señal de producción")
					.put("counts", counts)
					.put("prioritizedCounts", prioritizedCounts)
					.put("signalCounts", signalCounts)
					.put("lastRun", lastRun(ctx))
					.put("period", period(config))
					.put("months", config.months)
					.put("canReview", canHumanReview(ctx));
			// movePointRight(2) scales each threshold by 100, so 0.15 is sent as 15.
			out.put("enabled", config.enabled)
					.put("canExecute", canExecute)
					.put("piaEnabled", PIAClientAccess.isEnabled(ctx))
					.put("configuredModel", config.model == null ? JSONObject.NULL : config.model)
					.put("costThreshold", config.costThreshold.movePointRight(2))
					.put("marginThreshold", config.marginThreshold.movePointRight(2))
					.put("productionThreshold", config.productionThreshold.movePointRight(2))
					.put("canPrepareDemo", CostReviewDemo.canPrepare(ctx));
			return out.put("organizationFilter", organizationId);
		});
	}

	// Same as topProducts without an organization filter.
	public static JSONObject browseTopProducts(
			Properties ctx,
			String search,
			String type,
			String status,
			int offset,
			int limit) {
		return topProducts(ctx, search, type, status, offset, limit);
	}

	/**
	 * Runs readDetail inside the authorized read; all the checks happen there.
	 */
	public static JSONObject detail(Properties ctx, int issueId) {
		return AssistantSecurity.readAuthorized(ctx, () -> readDetail(ctx, issueId));
	}

	private static JSONObject readDetail(Properties ctx, int issueId) {
		requireForm(ctx, false);
		// The finding and its last analysis are loaded first, because both feed reprocessDate and
		// the document references below.
		JSONObject out = CostReviewRepository.issue(ctx, issueId);
		JSONObject analysis = CostReviewRepository.lastAnalysis(ctx, issueId);
		CostReviewSecurity.requireProductLabels(ctx);
		// Product name and code are added only when the product belongs to the login client;
		// otherwise those keys are absent. A finding without M_Product_ID binds 0 through optInt.
		try (java.sql.PreparedStatement product = DB.prepareStatement(
				"SELECT Name,Value FROM adempiere.M_Product WHERE M_Product_ID=? AND AD_Client_ID=?",
				null)) {
			product.setInt(1, out.optInt("M_Product_ID"));
			product.setInt(2, Env.getAD_Client_ID(ctx));
			try (java.sql.ResultSet r = product.executeQuery()) {
				if (r.next())
					out.put("productName", r.getString(1))
							.put("productValue", r.getString(2))
							.put("productId", out.optInt("M_Product_ID"));
			}
		} catch (java.sql.SQLException ex) {
			throw new AdempiereException("No fue posible leer el producto de la revisión.", ex);
		}
		// The reprocessDate keys are merged into the result at top level.
		JSONObject date = reprocessDate(ctx, out, analysis);
		for (String key : date.keySet())
			out.put(key, date.get(key));
		// IsResolvedString defaults to N when the finding has no IsResolved value.
		out.put("IsResolvedString", out.optString("IsResolved", "N"))
				.put("lastAnalysis", analysis)
				.put("lastCorrection", CostReviewRepository.lastCorrectionEvidence(ctx, issueId));
		JSONObject documents = CostReviewDocuments.describe(ctx, out);
		out.put("documents", documents.optJSONArray("documents"));
		if (documents.has("financialComparison"))
			out.put("financialComparison", documents.get("financialComparison"));
		for (String label : new String[] { "currencyCode", "uomName" })
			if (documents.has(label))
				out.put(label, documents.get(label));
		// References are built only for an ANALYZED finding whose last analysis was found;
		// otherwise an empty array is sent.
		out.put("documentReferences",
				"ANALYZED".equals(out.optString("AnalysisStatus"))
						&& analysis.optBoolean("Found")
								? CostReviewDocuments.references(ctx, out, analysis.optJSONObject("Analysis"))
								: new JSONArray());
		// The evidence check is tied to the finding's current AccessStamp, so history recorded
		// under another stamp does not count.
		boolean reanalysis = "RECHECK_PENDING".equals(out.optString("CorrectionStatus"))
				|| pendingEvidenceChange(ctx, issueId, out.optString("AccessStamp"));
		out.put("pendingNeedsReanalysis", reanalysis)
				.put("pendingReason", pendingReason(out.optString("AnalysisStatus"),
						out.optString("CorrectionStatus"), reanalysis));
		// When the role may not read human review cases, humanCase is left out and canReview is
		// false, instead of the whole detail failing.
		try {
			JSONObject human = CostReviewHumanReview.forIssue(ctx, issueId);
			out.put("humanCase", human).put("canReview", canHumanReview(ctx));
		} catch (SecurityException denied) {
			out.put("canReview", false);
		}
		// canReprocess needs both a valid date and every permission checked by canNativeReprocess.
		out.put("canReprocess", date.optBoolean("reprocessDateValid") && canNativeReprocess(ctx))
				.put("canAnalyze", canAnalyze(ctx));
		return out;
	}

	/**
	 * Requires editable form access before handing the review to CostReviewHumanReview.
	 */
	public static JSONObject mark(
			Properties ctx,
			int issueId,
			String reason,
			boolean finished,
			LocalDate reviewedThrough) {
		requireForm(ctx, true);
		return CostReviewHumanReview.mark(ctx, issueId, reason, finished, reviewedThrough);
	}

	/**
	 * Adds canReview to the history page returned by CostReviewHumanReview; no form check is made
	 * in this method.
	 */
	public static JSONObject history(
			Properties ctx,
			String status,
			LocalDate from,
			LocalDate to,
			int offset,
			int limit) {
		JSONObject out = CostReviewHumanReview.history(ctx, status, from, to, offset, limit);
		out.put("canReview", canHumanReview(ctx));
		return out;
	}

	/**
	 * Checks only read access to the form before delegating.
	 */
	public static JSONObject seen(Properties ctx, int caseId) {
		requireForm(ctx, false);
		return CostReviewHumanReview.seen(ctx, caseId);
	}

	/**
	 * Requires editable form access before delegating with the given reason and date.
	 */
	public static JSONObject finish(
			Properties ctx,
			int caseId,
			String reason,
			LocalDate through) {
		requireForm(ctx, true);
		return CostReviewHumanReview.finish(ctx, caseId, reason, through);
	}

	/**
	 * Passes straight through to CostReviewHumanReview.
	 */
	public static JSONArray roles(Properties ctx) {
		return CostReviewHumanReview.roles(ctx);
	}

	public static void saveRoles(Properties ctx, Set<Integer> selected) {
		CostReviewHumanReview.saveRoles(ctx, selected);
	}

	public static JSONArray pending(Properties ctx, int offset, int limit) {
		return CostReviewHumanReview.pending(ctx, offset, limit);
	}

	/**
	 * The steps run in a fixed order: editable form access, the finding, the reprocess date, the
	 * execution identity, then the reprocess permissions. An invalid date stops with
	 * IllegalArgumentException before any permission beyond the form is checked.
	 */
	public static String reprocess(Properties ctx, int issueId, Consumer<String> log) {
		requireForm(ctx, true);
		JSONObject issue = CostReviewRepository.issue(ctx, issueId);
		JSONObject date = reprocessDate(ctx, issue, CostReviewRepository.lastAnalysis(ctx, issueId));
		if (!date.optBoolean("reprocessDateValid"))
			throw new IllegalArgumentException("La fecha de recosteo no está dentro del período permitido.");
		LocalDate from = LocalDate.parse(date.getString("reprocessFrom"));
		// The identity is captured here and handed to the follow-up check that
		// CostReviewCorrection runs through the supplied callback.
		String stamp = CostReviewSecurity.executionIdentity(ctx);
		if (!canNativeReprocess(ctx))
			throw new SecurityException("El rol no tiene permisos para recostear manualmente.");
		CostReviewCorrection.applyManual(ctx, issueId, issue, from, () -> CostReviewService.check(ctx, stamp));
		// log is optional; the same message is also returned.
		if (log != null)
			log.accept("Recosteo manual confirmado desde " + from + '.');
		return "Recosteo manual confirmado desde " + from + '.';
	}

	/**
	 * canAnalyze swallows its own failures, so a missing permission or a disabled client always
	 * surfaces as this SecurityException. modelFor then requires the model id to exist in the
	 * catalog.
	 */
	public static String reanalyze(Properties ctx, int issueId, int modelId, Consumer<String> log) {
		requireForm(ctx, true);
		if (!canAnalyze(ctx))
			throw new SecurityException("Pía no está habilitada para este formulario.");
		String model = modelFor(ctx, modelId);
		return CostReviewService.executeSingleWithModel(ctx, issueId, model, log);
	}

	/**
	 * Mode D runs detection only and ignores modelId. For other modes, a positive modelId is
	 * resolved to its technical name, and a null or non-positive id passes a null model to
	 * CostReviewService.
	 */
	public static String execute(
			Properties ctx,
			String mode,
			boolean rebuild,
			Integer modelId,
			Consumer<String> log) {
		requireForm(ctx, true);
		if ("D".equals(mode))
			return CostReviewService.detectFromWorkbench(ctx, rebuild, log);
		String model = null;
		if (modelId != null && modelId.intValue() > 0)
			model = AssistantSecurity.readAuthorized(ctx, () -> {
				for (OllamaModelCatalog.ModelEntry entry : new OllamaModelCatalog().list(ctx))
					if (entry.getId() == modelId.intValue())
						return entry.getTechnicalName();
				throw new SecurityException("El modelo de Pía seleccionado no está disponible para este endpoint.");
			});
		return CostReviewService.executeWithModel(ctx, mode, rebuild, model, log);
	}

	public static String executeTop(
			Properties ctx,
			int modelId,
			int limit,
			Consumer<String> log) {
		return executeTop(ctx, modelId, limit, 0, log);
	}

	/**
	 * Ranks through topProducts with empty filters from offset 0, so the same organization check
	 * and maxProducts cap apply. The ids of that first page are analyzed in rank order.
	 */
	public static String executeTop(
			Properties ctx,
			int modelId,
			int limit,
			int organizationId,
			Consumer<String> log) {
		requireForm(ctx, true);
		String model = AssistantSecurity.readAuthorized(ctx, () -> {
			for (OllamaModelCatalog.ModelEntry entry : new OllamaModelCatalog().list(ctx))
				if (entry.getId() == modelId)
					return entry.getTechnicalName();
			throw new SecurityException("El modelo de Pía seleccionado no está disponible para este endpoint.");
		});
		JSONObject ranking = topProducts(ctx, "", "", "", 0, limit, organizationId);
		// LinkedHashSet keeps the rank order and drops any repeated id.
		Set<Integer> ids = new LinkedHashSet<>();
		JSONArray rows = ranking.optJSONArray("rows");
		if (rows != null)
			for (int i = 0; i < rows.length(); i++)
				ids.add(rows.getJSONObject(i).getInt("id"));
		return CostReviewService.executeTopWithModel(ctx, model, ids, log);
	}

	/**
	 * Uses maxProducts as the limit, so the whole capped ranking across all organizations is
	 * analyzed.
	 */
	public static String executeTop(Properties ctx, int modelId, Consumer<String> log) {
		return executeTop(ctx, modelId, CostReviewConfig.load(ctx).maxProducts, log);
	}

	/**
	 * Prepares demo cost details, then runs detection mode D without a model. If detection fails,
	 * the prepared data stays in place and the error says detection must be run again.
	 */
	public static String prepareDemo(Properties ctx, Consumer<String> log) {
		requireForm(ctx, true);
		JSONObject prepared = CostReviewDemo.prepare(ctx);
		log.accept("Se prepararon " + prepared.getJSONArray("rows").length()
				+ " detalles de costo de demostración; sus valores originales quedaron respaldados.");
		try {
			CostReviewService.executeWithModel(ctx, "D", false, null, log);
			return "Dos casos de demostración preparados y revisados. Ejecuta Pía para que investigue los cambios.";
		} catch (RuntimeException failure) {
			throw new IllegalStateException(
					"Los casos de demostración quedaron preparados, pero Revisar datos no terminó. "
							+ "Vuelve a ejecutar Revisar datos antes de analizar.",
					failure);
		}
	}

	/**
	 * Analyzes each demo finding in turn with the chosen model and reports progress as cases done
	 * out of cases.length.
	 */
	public static String analyzeDemo(Properties ctx, int modelId, Consumer<String> log) {
		requireForm(ctx, true);
		if (!canAnalyze(ctx))
			throw new SecurityException("Pía no está habilitada para esta compañía.");
		String model = modelFor(ctx, modelId);
		int[] cases = CostReviewDemo.issueIds(ctx);
		CostReviewProgress.report(log, "ANALYSIS", 0, cases.length,
				"Preparando análisis de productos de demostración.");
		for (int n = 0; n < cases.length; n++) {
			// Effectively final copy of n, so the anonymous listener can use it.
			int batchIndex = n;
			log.accept("Pía: analizando producto de demostración " + (n + 1) + " de " + cases.length + '.');
			CostReviewService.executeSingleWithModel(ctx, cases[n], model, new CostReviewProgress.Listener() {
				@Override
				public void accept(String message) {
					if (log != null)
						log.accept(message);
				}

				@Override
				public void progress(CostReviewProgress.Update update) {
					if (update.issueId > 0 && update.analysisStatus != null) {
						// A case counts as done once its status leaves PROCESSING. With two cases,
						// the second reports 1 of 2 while it is processing and 2 of 2 afterwards.
						int done = "PROCESSING".equals(update.analysisStatus) ? batchIndex : batchIndex + 1;
						CostReviewProgress.reportIssue(log, "ANALYSIS", done, cases.length,
								update.message, update.issueId, update.analysisStatus);
					}
				}
			});
			// Sent after each case returns, so the count reaches cases.length even if the listener
			// never saw a status.
			CostReviewProgress.report(log, "ANALYSIS", n + 1, cases.length,
					"Analizando producto " + (n + 1) + " de " + cases.length);
		}
		return "Los dos productos de demostración tienen diagnóstico de Pía disponible.";
	}

	/**
	 * Finds the active form registered under FORM_CLASS at client 0. Write access needs a positive
	 * id and an explicit TRUE from the role's form access. Read access is left to requireFormRead,
	 * using the id as found.
	 */
	private static void requireForm(Properties ctx, boolean write) {
		int id = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form "
				+ "WHERE Classname=? AND IsActive='Y' AND AD_Client_ID=0", FORM_CLASS);
		if (write) {
			if (id <= 0 || !Boolean.TRUE.equals(AssistantSecurity.requireRole(ctx).getFormAccess(id)))
				throw new SecurityException("El rol no tiene acceso editable al monitor de costos.");
		} else
			AssistantSecurity.requireFormRead(ctx, id);
	}

	/** Accepts only an active organization of the current client that the role may access. */
	private static void requireOrganizationFilter(Properties ctx, int organizationId) {
		// For example, -1 is rejected as invalid, 0 passes at once, and 5 passes only if the role
		// may access it and exactly one active organization 5 exists for the login client.
		if (organizationId < 0)
			throw new IllegalArgumentException("Selecciona una organización válida.");
		if (organizationId == 0)
			return; // 0 selects all organizations.
		if (AssistantSecurity.requireRole(ctx).isOrgAccess(organizationId, false)
				&& DB.getSQLValueEx(null,
						"SELECT COUNT(*) FROM adempiere.AD_Org "
								+ "WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
						organizationId, Env.getAD_Client_ID(ctx)) == 1)
			return;
		throw new SecurityException("La organización no está disponible para este rol y compañía.");
	}

	/**
	 * Maps null to an empty string and trims, so a blank value turns its SQL criterion off.
	 */
	private static String typeOrEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	private static String statusOrEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Returns null for null, blank or unparsable text, so callers treat a bad date as missing.
	 */
	private static LocalDate isoDate(String value) {
		try {
			return value == null || value.trim().isEmpty() ? null
					: LocalDate.parse(value.trim());
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/**
	 * Any failure, including denied form access, yields false. true needs editable form access,
	 * the module enabled in config and the client enabled.
	 */
	private static boolean canAnalyze(Properties ctx) {
		try {
			requireForm(ctx, true);
			return CostReviewConfig.load(ctx).enabled && PIAClientAccess.isEnabled(ctx);
		} catch (RuntimeException ex) {
			return false;
		}
	}

	private static boolean canHumanReview(Properties ctx) {
		return CostReviewHumanReview.canReview(ctx);
	}

	/**
	 * For ZERO_COST and NEGATIVE_CLOSING_STOCK the problem date is the evidence SourceDate when
	 * evidence exists, falling back to DateAcct; other types always use DateAcct.
	 */
	private static JSONObject reprocessDate(Properties ctx, JSONObject issue, JSONObject last) {
		String status = issue.optString("AnalysisStatus", "");
		JSONObject evidence = issue.optJSONObject("Evidence");
		boolean closing = "ZERO_COST".equals(issue.optString("IssueType"))
				|| "NEGATIVE_CLOSING_STOCK".equals(issue.optString("IssueType"));
		LocalDate problem = isoDate(closing && evidence != null
				? evidence.optString("SourceDate", issue.optString("DateAcct", ""))
				: issue.optString("DateAcct", ""));
		// While an analysis is running, no date is offered at all.
		if ("PROCESSING".equals(status))
			return new JSONObject()
					.put("reprocessFrom", JSONObject.NULL)
					.put("reprocessFromISO", JSONObject.NULL)
					.put("reprocessDateSource", "Pía")
					.put("reprocessDateValid", false)
					.put("reprocessDateError",
							"El análisis de Pía está en curso; espera a que termine antes de recostear.");
		JSONObject answer = last.optJSONObject("Analysis");
		String issueHash = issue.optString("ContextHash", "").trim();
		String analysisHash = last.optString("ContextHash", "").trim();
		// The analysis fromDate is used only when the finding is ANALYZED, the last analysis was
		// found, and both context hashes are non-empty and equal. A proposal made on older
		// evidence is therefore ignored.
		boolean current = "ANALYZED".equals(status)
				&& last.optBoolean("Found")
				&& !issueHash.isEmpty() && !analysisHash.isEmpty()
				&& issueHash.equals(analysisHash)
				&& answer != null;
		String proposed = current ? answer.optString("fromDate", "").trim() : "";
		boolean hasProposal = !proposed.isEmpty();
		// Without a proposal, the default is the day before the problem date.
		LocalDate chosen = hasProposal ? isoDate(proposed)
				: problem == null ? null : problem.minusDays(1);
		// The earliest allowed date is the day before the period start. Example: a finding dated
		// on the first day of the period with no proposal gives chosen equal to earliest, which is
		// valid. A proposal after the problem date, or before earliest, is rejected.
		LocalDate earliest = LocalDate.now(ZoneId.of("America/Santiago")).withDayOfMonth(1)
				.minusMonths(CostReviewConfig.load(ctx).months)
				.minusDays(1);
		boolean valid = chosen != null && problem != null
				&& !chosen.isAfter(problem)
				&& !chosen.isBefore(earliest);
		// reprocessFrom and reprocessFromISO carry the same ISO text; both are JSON null when the
		// date is invalid.
		return new JSONObject()
				.put("reprocessFrom", valid ? chosen.toString() : JSONObject.NULL)
				.put("reprocessFromISO", valid ? chosen.toString() : JSONObject.NULL)
				.put("reprocessDateSource",
						hasProposal ? "Pía" : "Día anterior al hallazgo")
				.put("reprocessDateValid", valid)
				.put("reprocessDateError", valid ? JSONObject.NULL
						: hasProposal
								? "La fecha propuesta por Pía no está dentro del período permitido."
								: "No hay una fecha válida para recostear dentro del período permitido.");
	}

	/**
	 * Every gate must pass: module enabled, editable form access, process permission, write access
	 * to M_CostDetail, and role access to the lowest active AD_Process with the GenerateCostDetail
	 * class. Any exception means false.
	 */
	private static boolean canNativeReprocess(Properties ctx) {
		try {
			CostReviewConfig cfg = CostReviewConfig.load(ctx);
			if (!cfg.enabled)
				return false;
			requireForm(ctx, true);
			CostReviewSecurity.requireProcess(ctx);
			AssistantSecurity.requireTableWrite(ctx,
					org.compiere.model.MTable.getTable_ID("M_CostDetail"));
			int id = DB.getSQLValueEx(null, "SELECT MIN(AD_Process_ID) FROM adempiere.AD_Process "
					+ "WHERE Classname='org.eevolution.manufacturing.process.GenerateCostDetail' "
					+ "AND IsActive='Y'");
			return id > 0 && Boolean.TRUE.equals(
					AssistantSecurity.requireRole(ctx).getProcessAccess(id));
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * Maps a catalog id to its technical name; an id missing from the catalog raises
	 * SecurityException.
	 */
	private static String modelFor(Properties ctx, int modelId) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			for (OllamaModelCatalog.ModelEntry entry : new OllamaModelCatalog().list(ctx))
				if (entry.getId() == modelId)
					return entry.getTechnicalName();
			throw new SecurityException("El modelo de Pía seleccionado no está disponible.");
		});
	}

	/**
	 * Binds values in list order to positions 1 upward; callers set any later placeholders
	 * themselves.
	 */
	private static void bind(java.sql.PreparedStatement p, java.util.List<Object> args) throws java.sql.SQLException {
		for (int i = 0; i < args.size(); i++)
			p.setObject(i + 1, args.get(i));
	}

	/**
	 * Returns one entry per AnalysisStatus for the whole filtered set, independent of paging.
	 */
	private static JSONObject counts(Properties ctx, String from, String filter, java.util.List<Object> args) {
		JSONObject o = new JSONObject();
		String sql = "SELECT i.AnalysisStatus,count(*)" + from + filter + " GROUP BY i.AnalysisStatus";
		try (
				java.sql.Connection c = DB.getConnectionRO();
				java.sql.PreparedStatement p = c.prepareStatement(sql)) {
			bind(p, args);
			try (java.sql.ResultSet r = p.executeQuery()) {
				while (r.next())
					o.put(java.util.Objects.toString(r.getString(1), ""), r.getInt(2));
			}
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException("No fue posible resumir hallazgos.", e);
		}
		return o;
	}

	/**
	 * Returns the latest run within the role scope, chosen by highest ID, or an empty object when
	 * no run is visible.
	 */
	private static JSONObject lastRun(Properties ctx) {
		JSONObject o = new JSONObject();
		String scope = CostReviewSecurity.scope(ctx, "AJ_CostReviewRun", "r",
				"AJ_CostReviewRun_ID", "Status", "StartedAt", "FinishedAt", "Summary",
				"DateFrom", "DateTo", "ElapsedMs", "ReviewMode");
		String sql = "SELECT r.AJ_CostReviewRun_ID,r.Status,r.StartedAt,r.FinishedAt,r.Summary,"
				+ "r.DateFrom,r.DateTo,r.ElapsedMs,r.ReviewMode "
				+ "FROM adempiere.AJ_CostReviewRun r WHERE " + scope
				+ " ORDER BY r.AJ_CostReviewRun_ID DESC LIMIT 1";
		try (java.sql.Connection c = DB.getConnectionRO()) {
			try (
					java.sql.PreparedStatement p = c.prepareStatement(sql);
					java.sql.ResultSet r = p.executeQuery()) {
				if (r.next())
					return o.put("id", r.getInt(1))
							.put("status", r.getString(2))
							.put("started", r.getTimestamp(3))
							.put("finished", r.getTimestamp(4))
							.put("summary", r.getString(5))
							.put("from", r.getDate(6))
							.put("to", r.getDate(7))
							.put("elapsedMs", r.getBigDecimal(8))
							.put("reviewMode", r.getString(9));
			}
			return o;
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException("No fue posible leer la última ejecución.", e);
		}
	}

	/**
	 * Checks in order of precedence: reanalysis first, then running, then failed or cancelled,
	 * then analyzed. Anything else, including null, reads as not analyzed yet.
	 */
	private static String pendingReason(String analysisStatus, String correctionStatus,
			boolean reanalysis) {
		if (reanalysis || "RECHECK_PENDING".equals(correctionStatus))
			return "La evidencia cambió; requiere nuevo análisis.";
		if ("PROCESSING".equals(analysisStatus))
			return "Pía está revisando este producto";
		if ("FAILED".equals(analysisStatus) || "CANCELLED".equals(analysisStatus))
			return "El análisis no terminó";
		if ("ANALYZED".equals(analysisStatus))
			return "Informe disponible";
		return "Aún no analizado por Pía";
	}

	/**
	 * Applies the same rule as the evidenceChanged subquery in the listings, for one finding and
	 * stamp; the CASE makes the query return 1 or 0.
	 */
	private static boolean pendingEvidenceChange(Properties ctx, int issueId, String stamp) {
		String scope = CostReviewSecurity.scope(ctx, "AJ_CostReviewHistory", "h",
				"AJ_CostReviewHistory_ID", "AJ_CostReviewIssue_ID", "AD_Client_ID",
				"AccessStamp", "Created", "EventType");
		String sql = "SELECT CASE WHEN EXISTS(SELECT 1 FROM adempiere.AJ_CostReviewHistory h "
				+ "WHERE h.AJ_CostReviewIssue_ID=? AND h.AD_Client_ID=? "
				+ "AND h.AccessStamp=? AND h.EventType='EVIDENCE_CHANGED' AND h.Created>COALESCE("
				+ "(SELECT MAX(a.Created) FROM adempiere.AJ_CostReviewHistory a "
				+ "WHERE a.AJ_CostReviewIssue_ID=h.AJ_CostReviewIssue_ID "
				+ "AND a.AD_Client_ID=h.AD_Client_ID AND a.AccessStamp=h.AccessStamp "
				+ "AND a.EventType='AI_ANALYSIS'),TIMESTAMP 'epoch') AND " + scope
				+ ") THEN 1 ELSE 0 END";
		return DB.getSQLValueEx(null, sql, issueId, Env.getAD_Client_ID(ctx), stamp) != 0;
	}

	/**
	 * to is the day before the exclusive upper bound, the last day of the previous month, so the
	 * range shown matches the range queried.
	 */
	private static JSONObject period(CostReviewConfig config) {
		LocalDate end = LocalDate.now(ZoneId.of("America/Santiago")).withDayOfMonth(1);
		return new JSONObject()
				.put("from", end.minusMonths(config.months).toString())
				.put("to", end.minusDays(1).toString())
				.put("months", config.months);
	}

}
