/*
 * Gathers a bounded, role-filtered JSON bundle of database rows for one cost-review finding, and
 * later checks that record references in an AI answer point only at rows that bundle contained.
 * collect drives the flow: it copies the finding's own Evidence, derives a date window, runs every
 * Tool through evidenceQuery and query, adds a monthly summary and currency ISO codes, and then
 * adds receipt or sales comparisons according to IssueType. Every read goes through
 * CostReviewSecurity.scope on a read-only connection, and the caller's check callback runs between
 * steps, so any exception it throws stops the work. referenceChoices, supplied and
 * validateReferences rely on the same table, key-column and tool-name mapping that labels the
 * query rows.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** AI-invocable, role-filtered evidence for cost-review analysis. */
public final class CostReviewEvidence
{
	/**
	 * Each constant is one evidence query. Its name() becomes the key of its rows in the result,
	 * and tableForKey maps that key back to the source table for rows that carry no SourceTable.
	 * collect runs the queries in declaration order.
	 */
	public enum Tool
	{
		COST_TIMELINE, STOCK_TIMELINE, RECEIPTS, LANDED_COSTS, PRODUCTION_INPUTS, SALES
	}

	/**
	 * collect clamps maxCases into 1..20, and evidenceQuery rejects any limit outside that range.
	 */
	private static final int MAX_ROWS_PER_TOOL = 20;
	/**
	 * Concatenated as a literal LIMIT into the rules SQL.
	 */
	private static final int MAX_RULES = 20;
	/**
	 * Holds the six tables that table(tool) yields. These are the only tables an AI reference may
	 * cite, and the only ones referenceChoices offers.
	 */
	private static final Set<String> SOURCE_TABLES = new HashSet<>();
	/**
	 * Runs after the field initializer, so the set exists before it is filled.
	 */
	static
	{
		for (Tool tool : Tool.values())
			SOURCE_TABLES.add(table(tool));
	}

	private CostReviewEvidence()
	{
	}

	static JSONArray referenceTables()
	{
		// Sorted so the output order does not depend on HashSet iteration.
		List<String> names = new ArrayList<>(SOURCE_TABLES);
		Collections.sort(names);
		return new JSONArray(names);
	}

	public static JSONObject collect(Properties ctx, JSONObject finding, int maxCases, Runnable check)
	{
		// Uses a six-month window by default.
		return collect(ctx, finding, maxCases, 6, check);
	}

	public static JSONObject collect(Properties ctx, JSONObject finding, int maxCases, int months, Runnable check)
	{
		if (ctx == null || finding == null || check == null)
			throw new IllegalArgumentException("Contexto, hallazgo y comprobación son obligatorios.");
		// The role is required before any query or scope is built.
		AssistantSecurity.requireRole(ctx);
		// Clamps the row limit into 1..20. For example, maxCases 0 becomes 1 and maxCases 50
		// becomes 20.
		int limit = Math.max(1, Math.min(MAX_ROWS_PER_TOOL, maxCases));
		// The result starts as a sanitized copy of the finding's Evidence. Tool keys written later
		// replace any entries of the same name.
		JSONObject result = snapshot(finding.optJSONObject("Evidence"));
		Window window = window(finding, months);
		// positive maps negative ids to 0, so a missing, zero or negative product is rejected by
		// the next test.
		int product = positive(finding.optInt("M_Product_ID", 0));
		if (product <= 0)
			throw new IllegalArgumentException("El hallazgo requiere un producto válido.");
		for (Tool tool : Tool.values())
		{
			// The callback runs before every tool query. An exception from it is not caught here
			// and aborts the whole collection.
			check.run();
			try
			{
				result.put(tool.name(), query(ctx, tool, finding, product, window.from, window.to, limit));
			}
			catch (SecurityException denied)
			{
				// A denied tool must remain indistinguishable from an absent permitted tool.
				result.put(tool.name(), unavailable());
			}
			catch (IllegalStateException unavailable)
			{
				// Read failures are likewise reported as missing evidence.
				result.put(tool.name(), unavailable());
			}
		}
		check.run();
		try
		{
			// Uses the same window as the tool queries. A failure becomes the same marker as a
			// denied tool.
			result.put("MONTHLY_SUMMARY", monthlySummary(ctx, finding, product, window.from, window.to));
		}
		catch (SecurityException denied)
		{
			result.put("MONTHLY_SUMMARY", unavailable());
		}
		catch (IllegalStateException unavailable)
		{
			result.put("MONTHLY_SUMMARY", unavailable());
		}
		// Must run after the tool queries, because it annotates the RECEIPTS, SALES and
		// COST_TIMELINE rows in place. It does nothing for tools that were replaced by the
		// unavailable marker, since those are objects rather than arrays.
		attachCurrencyCodes(ctx, result, check);
		String kind = finding.optString("IssueType");
		if ("COST_CHANGE".equals(kind) || "MARGIN_CHANGE".equals(kind))
		{
			check.run();
			try
			{
				// optJSONArray returns null when RECEIPTS holds the unavailable marker instead of
				// rows.
				JSONArray receipts = CostReviewComparison.receipts(ctx, finding, result.optJSONArray("RECEIPTS"), check);
				result.put("RECEIPT_COST_COMPARISON", CostReviewComparison.compareReceipts(receipts));
			}
			catch (SQLException | SecurityException | IllegalStateException denied)
			{
				// The callback runs again on the failure path, so a pending stop is still honoured
				// before the marker is written.
				check.run();
				result.put("RECEIPT_COST_COMPARISON", unavailable());
			}
		}
		if ("MARGIN_CHANGE".equals(kind))
		{
			check.run();
			try
			{
				JSONObject findingEvidence = finding.optJSONObject("Evidence");
				// The MONTH_WEIGHTED basis compares against the MONTHLY_SUMMARY rows. Any other
				// basis compares against the SALES rows.
				if (findingEvidence != null && "MONTH_WEIGHTED".equals(findingEvidence.optString("Basis")))
				{
					// Looks up the currency of the finding's accounting schema. A lookup failure
					// yields "UNKNOWN", and a schema not returned yields null from get.
					String currency = schemaCurrencyLookup(ctx, Set.of(finding.optInt("C_AcctSchema_ID")), check)
							.get(finding.optInt("C_AcctSchema_ID"));
					result.put("SALES_COMPARISON", CostReviewComparison.compareMonths(finding,
							result.optJSONArray("MONTHLY_SUMMARY"), currency));
				}
				else
					result.put("SALES_COMPARISON", CostReviewComparison.sales(ctx, finding,
							result.optJSONArray("SALES"), check));
			}
			catch (SQLException | SecurityException | IllegalStateException | JSONException denied)
			{
				check.run();
				result.put("SALES_COMPARISON", unavailable());
			}
		}
		// A final stop check before the bundle is handed back.
		check.run();
		return result;
	}

	/**
	 * Returns up to MAX_RULES active rules flagged for AI context that are either generic
	 * (IssueType null or empty) or match the finding's IssueType.
	 */
	public static JSONArray rules(Properties ctx, JSONObject finding, Runnable check)
	{
		if (ctx == null || finding == null || check == null)
			throw new IllegalArgumentException("Contexto, hallazgo y comprobación son obligatorios.");
		check.run();
		// With an empty IssueType only generic rules qualify. The ordering then ranks rules stored
		// with '' ahead of those stored with NULL.
		String issue = finding.optString("IssueType", "").trim();
		String scope = CostReviewSecurity.scope(ctx, "AJ_CostReviewRule", "r", "AJ_CostReviewRule_ID",
				"Value", "Name", "RuleText", "IssueType", "IsAIContext");
		// The CASE puts rules specific to this issue type first, then orders by id, so generic
		// rules fill only the slots left under the limit.
		String sql = "SELECT r.Value,r.Name,r.RuleText,r.IssueType FROM adempiere.AJ_CostReviewRule r WHERE "
				+ scope + " AND r.IsActive='Y' AND r.IsAIContext='Y' AND (r.IssueType IS NULL OR r.IssueType='' OR r.IssueType=?)"
				+ " ORDER BY CASE WHEN r.IssueType=? THEN 0 ELSE 1 END,r.AJ_CostReviewRule_ID LIMIT " + MAX_RULES;
		JSONArray result = new JSONArray();
		try (Connection connection = DB.getConnectionRO(); PreparedStatement ps = connection.prepareStatement(sql))
		{
			// The same value is bound twice: once for the filter and once for the ORDER BY CASE.
			ps.setString(1, issue);
			ps.setString(2, issue);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					result.put(new JSONObject().put("Value", safe(rs.getString(1))).put("Name", safe(rs.getString(2)))
							.put("RuleText", safe(rs.getString(3))).put("IssueType", safe(rs.getString(4))));
			}
		}
		catch (SQLException ex)
		{
			throw new IllegalStateException("No fue posible leer las directrices de análisis de costos.", ex);
		}
		return result;
	}

	/**
	 * Accepts an answer only if every cited row names a source table, has a positive integer id,
	 * appears in the supplied evidence, maps to an existing table and is readable by the role. It
	 * throws on the first entry that fails.
	 */
	public static void validateReferences(Properties ctx, JSONObject answer, JSONObject evidence, Runnable check)
	{
		if (ctx == null || answer == null || evidence == null || check == null)
			throw new IllegalArgumentException("Validación de evidencia inválida.");
		AssistantSecurity.requireRole(ctx);
		JSONArray refs = answer.optJSONArray("evidence");
		// A missing array is rejected. An empty array passes, because the loop then checks
		// nothing.
		if (refs == null)
			throw new SecurityException("La respuesta IA no contiene evidencia válida.");
		for (int i = 0; i < refs.length(); i++)
		{
			check.run();
			JSONObject ref = refs.optJSONObject(i);
			String tableName = ref == null ? "" : ref.optString("table", "");
			// referenceId throws IllegalStateException for a non-integer id, before the membership
			// test is reached.
			int id = ref == null ? 0 : referenceId(ref);
			// A row that was not supplied raises IllegalStateException, whose message asks for the
			// diagnosis to be repeated. Table problems raise SecurityException instead.
			if (!SOURCE_TABLES.contains(tableName) || id <= 0 || !supplied(evidence, tableName, id))
				throw new IllegalStateException("Pía citó una fila que no fue suministrada al análisis; debe repetir ese diagnóstico.");
			int tableId = MTable.getTable_ID(tableName);
			if (tableId <= 0)
				throw new SecurityException("La referencia IA no pertenece a una tabla activa.");
			// The per-record read check still applies after the membership check, because being in
			// the bundle does not by itself grant access.
			AssistantSecurity.requireRecordRead(ctx, tableId, id, null);
		}
	}

	/**
	 * recordId must be a JSON number, so the string "42" is rejected. Going through BigDecimal,
	 * 42.0 strips to scale 0 and becomes 42, while 42.5, 0, -3 and 3000000000 are all rejected.
	 * intValueExact is therefore reached only with an in-range whole number.
	 */
	static int referenceId(JSONObject row)
	{
		Object value = row.opt("recordId");
		if (!(value instanceof Number))
			throw new IllegalStateException("La referencia de Pía requiere un identificador entero.");
		BigDecimal number = new BigDecimal(value.toString());
		if (number.signum() <= 0 || number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0
				|| number.stripTrailingZeros().scale() > 0)
			throw new IllegalStateException("El identificador de la referencia de Pía es inválido.");
		return number.intValueExact();
	}

	/** Lists, per source table, the record ids present in the supplied evidence. */
	static JSONArray referenceChoices(JSONObject evidence)
	{
		// Scans every array value in the evidence, including those copied from the finding
		// snapshot. Arrays whose key is not a Tool name contribute only rows that carry their own
		// SourceTable, because tableForKey gives "" for other keys.
		JSONArray choices = new JSONArray();
		if (evidence == null)
			return choices;
		for (String name : evidence.keySet())
		{
			Object value = evidence.opt(name);
			if (!(value instanceof JSONArray rows))
				continue;
			// Insertion-ordered sets drop duplicate ids and keep first-seen order. Choices are
			// grouped per evidence key, so one table can appear once for each array that holds its
			// rows.
			Map<String, Set<Integer>> ids = new LinkedHashMap<>();
			for (int i = 0; i < rows.length(); i++)
			{
				JSONObject row = rows.optJSONObject(i);
				if (row == null)
					continue;
				String table = row.optString("SourceTable", tableForKey(name));
				if (!SOURCE_TABLES.contains(table))
					continue;
				// rowId matches the key column case-insensitively and returns 0 when it is absent,
				// so such rows are skipped.
				int id = rowId(row, keyId(table));
				if (id > 0)
					ids.computeIfAbsent(table, k -> new LinkedHashSet<>()).add(id);
			}
			for (Map.Entry<String, Set<Integer>> entry : ids.entrySet())
				choices.put(new JSONObject().put("table", entry.getKey()).put("recordIds", new JSONArray(entry.getValue())));
		}
		return choices;
	}

	private static JSONArray query(Properties ctx, Tool tool, int product, LocalDate from, LocalDate to, int limit)
	{
		return query(ctx, tool, new JSONObject(), product, from, to, limit);
	}

	/**
	 * Reads the stored monthly rows for the product inside [from, to). Only rows for the current
	 * company stamp that are not marked INVALIDATED qualify, optionally narrowed by the finding's
	 * dimensions and ScopeKey, in date order.
	 */
	private static JSONArray monthlySummary(Properties ctx, JSONObject finding, int product, LocalDate from,
			LocalDate to)
	{
		String scope = CostReviewSecurity.scope(ctx, "AJ_CostReviewMonth", "m", "AJ_CostReviewMonth_ID",
				"DateAcct", "M_Product_ID", "AD_Org_ID", "ScopeKey", "ClosingCost", "AverageCost", "CostVariance",
				"MinimumCost", "MaximumCost", "CostSamples", "Margin", "SalesAmt", "ShipmentCost",
				"AccessStamp", "RulesVersion", "Evidence");
		// InheritedWithoutSamples is 'Y' when CostSamples is null or 0.
		StringBuilder sql = new StringBuilder("SELECT m.DateAcct,m.M_Product_ID,m.AD_Org_ID,m.ScopeKey,m.ClosingCost,m.AverageCost,m.CostVariance,m.MinimumCost,m.MaximumCost,m.CostSamples,m.Margin,m.SalesAmt,m.ShipmentCost,CASE WHEN COALESCE(m.CostSamples,0)=0 THEN 'Y' ELSE 'N' END AS InheritedWithoutSamples,m.Evidence FROM adempiere.AJ_CostReviewMonth m WHERE ")
				.append(scope).append(" AND m.M_Product_ID=?").append(from != null ? " AND m.DateAcct>=?" : "")
				.append(to != null ? " AND m.DateAcct<?" : "").append(" AND m.AccessStamp=? AND m.RulesVersion<>'INVALIDATED'");
		// A dimension filters only when it is positive. For example, AD_Org_ID 0 or missing leaves
		// the organisation unrestricted, unlike the strict handling in costDimensions.
		int[] ids = {finding.optInt("AD_Org_ID", 0), finding.optInt("M_Warehouse_ID", 0),
			finding.optInt("M_AttributeSetInstance_ID", 0), finding.optInt("C_AcctSchema_ID", 0),
			finding.optInt("M_CostType_ID", 0)};
		// Parallel to ids. The binding loop below walks both arrays in the same index order that
		// was used to append the placeholders.
		String[] cols = {"AD_Org_ID", "M_Warehouse_ID", "M_AttributeSetInstance_ID", "C_AcctSchema_ID", "M_CostType_ID"};
		for (int i = 0; i < ids.length; i++)
			if (ids[i] > 0)
				sql.append(" AND m.").append(cols[i]).append("=?");
		String scopeKey = finding.optString("ScopeKey", "");
		if (!scopeKey.isEmpty())
			sql.append(" AND m.ScopeKey=?");
		sql.append(" ORDER BY m.DateAcct");
		JSONArray rows = new JSONArray();
		try (Connection c = DB.getConnectionRO(); PreparedStatement p = c.prepareStatement(sql.toString()))
		{
			// The binding order must mirror the SQL text: product, each present bound of from and
			// to, company stamp, each positive dimension, then ScopeKey.
			int n = 1;
			p.setInt(n++, product);
			if (from != null)
				p.setDate(n++, Date.valueOf(from));
			if (to != null)
				p.setDate(n++, Date.valueOf(to));
			p.setString(n++, CostReviewSecurity.companyStamp(ctx));
			for (int i = 0; i < ids.length; i++)
				if (ids[i] > 0)
					p.setInt(n++, ids[i]);
			if (!scopeKey.isEmpty())
				p.setString(n, scopeKey);
			try (ResultSet r = p.executeQuery())
			{
				while (r.next())
				{
					// org.json drops a put with a null value, so a null date or string column
					// leaves its key absent.
					JSONObject row = new JSONObject().put("DateAcct", r.getDate(1)).put("M_Product_ID", r.getInt(2))
							.put("AD_Org_ID", r.getInt(3)).put("ScopeKey", r.getString(4))
							.put("ClosingCost", r.getBigDecimal(5)).put("AverageCost", r.getBigDecimal(6))
							.put("CostVariance", r.getBigDecimal(7)).put("MinimumCost", r.getBigDecimal(8))
							.put("MaximumCost", r.getBigDecimal(9)).put("CostSamples", r.getInt(10))
							.put("Margin", r.getBigDecimal(11)).put("SalesAmt", r.getBigDecimal(12))
							.put("ShipmentCost", r.getBigDecimal(13)).put("InheritedWithoutSamples", "Y".equals(r.getString(14)));
					String details = r.getString(15);
					// Only SalesQuantity is taken from the stored Evidence JSON. When it is
					// missing, the null put leaves the key out.
					if (details != null && !details.isBlank())
						row.put("SalesQuantity", new JSONObject(details).optBigDecimal("SalesQuantity", null));
					rows.put(row);
				}
			}
			return rows;
		}
		catch (SQLException ex)
		{
			throw new IllegalStateException("No fue posible cargar el resumen mensual autorizado.", ex);
		}
	}

	/**
	 * Adds a sibling "<field>ISO" code to each currency field of RECEIPTS and SALES rows, and a
	 * CurrencyISO code to cost rows from their accounting schema. Ids that could not be resolved
	 * are marked "UNKNOWN".
	 */
	private static void attachCurrencyCodes(Properties ctx, JSONObject evidence, Runnable check)
	{
		Map<Integer, String> codes = new LinkedHashMap<>();
		for (String name : new String[] {"RECEIPTS", "SALES"})
		{
			JSONArray rows = evidence.optJSONArray(name);
			if (rows == null)
				continue;
			for (String field : new String[] {"OrderCurrency", "InvoiceCurrency", "C_Currency_ID"})
			{
				Set<Integer> ids = new LinkedHashSet<>();
				// At most three distinct ids per field are looked up. For example, with currencies
				// 100, 101, 102 and 103, the row with 103 gets "UNKNOWN" unless an earlier field
				// already resolved it.
				for (int i = 0; i < rows.length() && ids.size() < 3; i++)
				{
					int id = rows.optJSONObject(i) == null ? 0 : rows.optJSONObject(i).optInt(field, 0);
					if (id > 0)
						ids.add(id);
				}
				// codes accumulates across fields and arrays, so an id resolved for OrderCurrency
				// is reused for InvoiceCurrency and for SALES.
				codes.putAll(currencyLookup(ctx, ids, check));
				for (int i = 0; i < rows.length(); i++)
				{
					JSONObject row = rows.optJSONObject(i);
					if (row != null)
					{
						int id = row.optInt(field, 0);
						if (id > 0)
							row.put(field + "ISO", codes.getOrDefault(id, "UNKNOWN"));
					}
				}
			}
		}
		JSONArray costs = evidence.optJSONArray("COST_TIMELINE");
		if (costs != null)
		{
			Set<Integer> schemas = new LinkedHashSet<>();
			// Applies the same three-id cap to accounting schemas. Rows with an unlisted or
			// missing schema get "UNKNOWN".
			for (int i = 0; i < costs.length() && schemas.size() < 3; i++)
			{
				int id = costs.optJSONObject(i) == null ? 0 : costs.optJSONObject(i).optInt("C_AcctSchema_ID", 0);
				if (id > 0)
					schemas.add(id);
			}
			// Cost rows take the currency of their accounting schema.
			Map<Integer, String> schemaCodes = schemaCurrencyLookup(ctx, schemas, check);
			for (int i = 0; i < costs.length(); i++)
			{
				JSONObject row = costs.optJSONObject(i);
				if (row != null)
					row.put("CurrencyISO", schemaCodes.getOrDefault(row.optInt("C_AcctSchema_ID", 0), "UNKNOWN"));
			}
		}
	}

	/**
	 * Resolves currency ids to ISO codes. It checks field permission, restricts to system client 0
	 * or the login client under role access SQL, and checks record read per row. Ids that are not
	 * returned are left out, so callers default them to "UNKNOWN".
	 */
	private static Map<Integer, String> currencyLookup(Properties ctx, Set<Integer> ids, Runnable check)
	{
		Map<Integer, String> out = new LinkedHashMap<>();
		if (ids.isEmpty())
			return out;
		try
		{
			AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_Currency"), "C_Currency_ID", "ISO_Code", "AD_Client_ID");
			// One placeholder per id. For example, three ids give "?,?,?".
			String qs = String.join(",", Collections.nCopies(ids.size(), "?"));
			String sql = "SELECT c.C_Currency_ID,c.ISO_Code FROM adempiere.C_Currency c WHERE c.C_Currency_ID IN ("
					+ qs + ") AND c.AD_Client_ID IN (0,?)";
			sql = MRole.getDefault(ctx, false).addAccessSQL(sql, "c", true, false);
			try (Connection c = DB.getConnectionRO(); PreparedStatement p = c.prepareStatement(sql))
			{
				int n = 1;
				for (Integer id : ids)
					p.setInt(n++, id);
				// The client id is bound last, after all the ids, matching its position in the
				// SQL.
				p.setInt(n, Env.getAD_Client_ID(ctx));
				try (ResultSet r = p.executeQuery())
				{
					while (r.next())
					{
						check.run();
						int id = r.getInt(1);
						AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("C_Currency"), id, null);
						out.put(id, safe(r.getString(2)));
					}
				}
			}
		}
		catch (SQLException | SecurityException ex)
		{
			// Any SQL or permission failure marks every requested id "UNKNOWN", overwriting codes
			// already read in this call.
			for (Integer id : ids)
				out.put(id, "UNKNOWN");
		}
		return out;
	}

	/**
	 * Builds an EXISTS clause that ties alias.C_Currency_ID to a currency visible to the role and
	 * belonging to client 0 or the login client. The extra attributes are permission-checked
	 * together with the base currency fields.
	 */
	static String currencyScope(Properties ctx, String alias, String... attributes)
	{
		List<String> fields = new ArrayList<>(List.of("C_Currency_ID", "AD_Client_ID", "ISO_Code"));
		fields.addAll(List.of(attributes));
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_Currency"),
				fields.toArray(String[]::new));
		MRole role = AssistantSecurity.requireRole(ctx);
		String sql = "SELECT 1 FROM adempiere.C_Currency cur WHERE cur.C_Currency_ID=" + alias
				+ ".C_Currency_ID AND cur.AD_Client_ID IN (0," + Env.getAD_Client_ID(ctx) + ")";
		return "EXISTS (" + role.addAccessSQL(sql, "cur", true, false) + ")";
	}

	/**
	 * Resolves accounting schema ids to the ISO code of each schema's currency. Both the schema
	 * scope and the currency scope must pass, and any failure marks every requested id "UNKNOWN".
	 */
	private static Map<Integer, String> schemaCurrencyLookup(Properties ctx, Set<Integer> ids, Runnable check)
	{
		Map<Integer, String> out = new LinkedHashMap<>();
		if (ids.isEmpty())
			return out;
		try
		{
			String as = CostReviewSecurity.scope(ctx, "C_AcctSchema", "a", "C_AcctSchema_ID", "C_Currency_ID");
			String cs = currencyScope(ctx, "c");
			String qs = String.join(",", Collections.nCopies(ids.size(), "?"));
			String sql = "SELECT a.C_AcctSchema_ID,c.ISO_Code FROM adempiere.C_AcctSchema a JOIN adempiere.C_Currency c ON c.C_Currency_ID=a.C_Currency_ID WHERE a.C_AcctSchema_ID IN ("
					+ qs + ") AND " + as + " AND " + cs;
			try (Connection c = DB.getConnectionRO(); PreparedStatement p = c.prepareStatement(sql))
			{
				int n = 1;
				for (Integer id : ids)
					p.setInt(n++, id);
				try (ResultSet r = p.executeQuery())
				{
					while (r.next())
					{
						check.run();
						out.put(r.getInt(1), safe(r.getString(2)));
					}
				}
			}
		}
		catch (SQLException | SecurityException ex)
		{
			for (Integer id : ids)
				out.put(id, "UNKNOWN");
		}
		return out;
	}

	/**
	 * Runs the built query with a 120-second timeout and binds parameters by position. Each row
	 * keeps only its non-null columns, under labels normalised by canonicalLabel, because
	 * PostgreSQL returns unquoted aliases in lower case.
	 */
	private static JSONArray query(Properties ctx, Tool tool, JSONObject finding, int product, LocalDate from, LocalDate to, int limit)
	{
		EvidenceQuery query = evidenceQuery(ctx, tool, finding, product, from, to, limit);
		JSONArray rows = new JSONArray();
		try (Connection connection = DB.getConnectionRO(); PreparedStatement ps = connection.prepareStatement(query.sql))
		{
			ps.setQueryTimeout(120);
			for (int n = 0; n < query.parameters.size(); n++)
				ps.setObject(n + 1, query.parameters.get(n));
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					JSONObject row = new JSONObject();
					for (int c = 1; c <= md.getColumnCount(); c++)
						if (rs.getObject(c) != null)
							row.put(canonicalLabel(tool, md.getColumnLabel(c)), rs.getObject(c));
					rows.put(row);
				}
			}
		}
		catch (SQLException ex)
		{
			throw new IllegalStateException("No fue posible cargar evidencia " + tool.name() + ".", ex);
		}
		return rows;
	}

	/**
	 * Assembles one tool's SQL. parameters grows in exactly the order placeholders appear in the
	 * text: select-list window (landed costs only), extraScope product ids (production only),
	 * product, cost dimensions, the sales margin clause, the WHERE window, and finally the ORDER
	 * BY source id.
	 */
	private static EvidenceQuery evidenceQuery(Properties ctx, Tool tool, JSONObject finding,
			int product, LocalDate from, LocalDate to, int limit)
	{
		if (limit < 1 || limit > MAX_ROWS_PER_TOOL)
			throw new IllegalArgumentException("Límite de evidencia inválido.");
		// RECEIPTS, PRODUCTION_INPUTS and SALES share alias "l", which matches their FROM clauses.
		String table = table(tool), alias = alias(tool), dateColumn = dateColumn(tool);
		String scope = CostReviewSecurity.scope(ctx, table, alias, requiredColumns(tool));
		boolean balancedCost = tool == Tool.COST_TIMELINE, landed = tool == Tool.LANDED_COSTS;
		// Non-zero only when the finding's SourceTable is this tool's table. The finding's own row
		// then bypasses the date window and sorts first.
		int sourceId = sourceId(finding, table, keyColumn(tool));
		// The window's parameters are kept apart because landed costs place the window text in the
		// SELECT list, ahead of WHERE, while the other tools place it at the end of WHERE.
		List<Object> dateParameters = new ArrayList<>(), parameters = new ArrayList<>();
		String dateFilter = dateFilter(tool, sourceId, from, to, dateParameters);
		// For cost rows, each calendar month is ranked newest first. For landed costs, the query
		// counts candidate landed costs per allocation, ranks them, and flags the allocation if
		// any candidate row passes the window.
		String select = columns(tool)
				+ (balancedCost ? ",ROW_NUMBER() OVER (PARTITION BY date_trunc('month',d.DateAcct) "
						+ "ORDER BY d.DateAcct DESC,d.M_CostElement_ID NULLS LAST,d.M_CostDetail_ID DESC) "
						+ "AS EvidenceMonthRank" : "")
				+ (landed ? ",COUNT(lc.C_LandedCost_ID) OVER (PARTITION BY a.C_LandedCostAllocation_ID) "
						+ "AS LandedCostCandidateCount,ROW_NUMBER() OVER (PARTITION BY a.C_LandedCostAllocation_ID "
						+ "ORDER BY lc.C_LandedCost_ID NULLS LAST) AS LandedCostCandidateRank,"
						+ "MAX(CASE WHEN " + dateFilter + " THEN 1 ELSE 0 END) "
						+ "OVER (PARTITION BY a.C_LandedCostAllocation_ID) AS AllocationInWindow"
					: "");
		if (landed)
			parameters.addAll(dateParameters);
		StringBuilder sql = new StringBuilder("SELECT ").append(select)
				.append(" FROM ").append(fromSql(tool)).append(" WHERE ").append(scope)
				.append(extraScope(ctx, tool));
		// Both placeholders in the production extraScope take the product. Lines of that product
		// are excluded, while the production must contain a line of it, so the rows are the other
		// lines of those productions.
		if (tool == Tool.PRODUCTION_INPUTS)
		{
			parameters.add(product);
			parameters.add(product);
		}
		else if (product > 0)
		{
			sql.append(" AND ").append(alias).append(".M_Product_ID=?");
			parameters.add(product);
		}
		if (balancedCost)
		{
			for (Map.Entry<String, Integer> dimension : costDimensions(finding).entrySet())
			{
				sql.append(" AND ").append(dimension.getKey()).append("=?");
				parameters.add(dimension.getValue());
			}
		}
		LocalDate findingDate = date(finding.optString("DateAcct"));
		// For margin findings, sales are limited to the finding's organisation and to invoices
		// accounted before the finding date, plus the finding's own line. With sourceId 0, that
		// last test matches nothing.
		if (tool == Tool.SALES && findingDate != null
				&& "MARGIN_CHANGE".equals(finding.optString("IssueType")))
		{
			sql.append(" AND l.AD_Org_ID=? AND (i.DateAcct<? OR l.C_InvoiceLine_ID=?)");
			parameters.add(finding.optInt("AD_Org_ID"));
			parameters.add(Date.valueOf(findingDate));
			parameters.add(sourceId);
		}
		if (!landed)
		{
			sql.append(" AND ").append(dateFilter);
			parameters.addAll(dateParameters);
		}
		if (balancedCost)
			sql = new StringBuilder("SELECT * FROM (").append(sql)
					.append(") cost_month WHERE EvidenceMonthRank<=4 ORDER BY DateAcct DESC NULLS LAST,"
							+ "M_CostDetail_ID DESC LIMIT ").append(limit);
		else if (landed)
			sql = new StringBuilder("SELECT * FROM (").append(sql)
					.append(") landed_candidates WHERE LandedCostCandidateRank=1 AND AllocationInWindow=1"
							+ " ORDER BY COALESCE(ForcedCostDate,InvoiceDate,ReceiptDate) DESC NULLS LAST,"
							+ "C_LandedCostAllocation_ID DESC LIMIT ").append(limit);
		else
		{
			// Sorting the finding's own row first keeps it within the LIMIT. When there is no
			// source row, -1 keeps the placeholder bound while matching no key.
			sql.append(" ORDER BY CASE WHEN ").append(alias).append(".").append(keyColumn(tool)).append("=? THEN 0 ELSE 1 END,")
					.append(dateColumn).append(" DESC NULLS LAST,").append(alias).append(".")
					.append(keyColumn(tool)).append(" DESC LIMIT ").append(limit);
			parameters.add(sourceId > 0 ? sourceId : -1);
		}
		return new EvidenceQuery(sql.toString(), parameters);
	}

	/** Builds the date-window condition; the finding's own source row always qualifies. */
	private static String dateFilter(Tool tool, int sourceId, LocalDate from, LocalDate to,
			List<Object> parameters)
	{
		if (from == null && to == null)
			return "TRUE";
		List<String> alternatives = new ArrayList<>();
		// Landed costs qualify when any of their candidate dates falls inside the window.
		String[] dates = tool == Tool.LANDED_COSTS
				? new String[] {"lc.AJ_ForcedCostDate", "inv.DateAcct", "io.DateAcct"}
				: new String[] {dateColumn(tool)};
		for (String date : dates)
		{
			List<String> bounds = new ArrayList<>();
			if (from != null)
			{
				bounds.add(date + ">=?");
				parameters.add(Date.valueOf(from));
			}
			if (to != null)
			{
				bounds.add(date + "<?");
				parameters.add(Date.valueOf(to));
			}
			// With one bound missing, the group holds a single condition. The upper bound is
			// exclusive.
			alternatives.add("(" + String.join(" AND ", bounds) + ")");
		}
		if (sourceId > 0)
		{
			alternatives.add(alias(tool) + "." + keyColumn(tool) + "=?");
			parameters.add(sourceId);
		}
		return "(" + String.join(" OR ", alternatives) + ")";
	}

	/**
	 * Maps SQL column expressions to ids for the cost-row filter. COST_CHANGE is strict: org,
	 * warehouse and attribute instance are matched even at 0 when the finding has the key
	 * explicitly, using COALESCE so NULL counts as 0. Other issue types never filter org and
	 * filter other columns only when positive.
	 */
	private static Map<String, Integer> costDimensions(JSONObject finding)
	{
		Map<String, Integer> result = new LinkedHashMap<>();
		boolean strict = "COST_CHANGE".equals(finding.optString("IssueType", ""));
		for (String column : new String[]{"AD_Org_ID", "M_Warehouse_ID", "M_AttributeSetInstance_ID",
				"C_AcctSchema_ID", "M_CostType_ID", "M_CostElement_ID"})
		{
			boolean exactZero = strict && ("AD_Org_ID".equals(column) || "M_Warehouse_ID".equals(column)
					|| "M_AttributeSetInstance_ID".equals(column));
			if ("AD_Org_ID".equals(column) && !strict)
				continue;
			int id = finding.optInt(column, 0);
			// Example: a strict finding with M_Warehouse_ID 0 present adds
			// "COALESCE(d.M_Warehouse_ID,0)=?" bound to 0. If the key is absent or null, no filter
			// is added.
			if (id > 0 || (exactZero && finding.has(column) && !finding.isNull(column)))
				result.put(id == 0 ? "COALESCE(d." + column + ",0)" : "d." + column, id);
		}
		return result;
	}

	/**
	 * Carries the SQL text together with its positional values, which query binds as 1..n in list
	 * order.
	 */
	private static final class EvidenceQuery
	{
		final String sql;
		final List<Object> parameters;
		EvidenceQuery(String sql, List<Object> parameters)
		{
			this.sql = sql;
			this.parameters = parameters;
		}
	}

	private static int sourceId(JSONObject finding, String table, String key)
	{
		// Only a finding whose SourceTable equals this tool's table lends its Record_ID.
		if (!table.equals(finding.optString("SourceTable", "")))
			return 0;
		int id = finding.optInt("Record_ID", 0);
		return id > 0 && id <= Integer.MAX_VALUE && key != null ? id : 0;
	}

	/**
	 * Adds the joins' own conditions. Receipts need IsSOTrx 'N' and a CO or CL status; sales need
	 * IsSOTrx 'Y', CO or CL and DocBaseType 'ARI'. Optional joins are scoped only when they
	 * matched a row.
	 */
	private static String extraScope(Properties ctx, Tool tool)
	{
		if (tool == Tool.STOCK_TIMELINE)
			return " AND " + optionalScope(ctx, "M_Locator", "loc", "M_Locator_ID", "M_Warehouse_ID");
		if (tool == Tool.RECEIPTS)
			return " AND i.IsSOTrx='N' AND i.DocStatus IN ('CO','CL') AND "
					+ CostReviewSecurity.scope(ctx, "M_InOut", "i", "M_InOut_ID", "IsSOTrx", "DocStatus",
							"DateAcct", "MovementDate") + " AND "
					+ optionalScope(ctx, "C_OrderLine", "ol", "C_OrderLine_ID", "C_Order_ID", "QtyOrdered", "PriceActual", "C_Currency_ID") + " AND "
					+ optionalScope(ctx, "C_Order", "oh", "C_Order_ID", "DocStatus", "DateOrdered", "C_Currency_ID") + " AND "
					+ optionalScope(ctx, "C_InvoiceLine", "il", "C_InvoiceLine_ID", "C_Invoice_ID", "QtyInvoiced", "PriceActual") + " AND "
					+ optionalScope(ctx, "C_Invoice", "ih", "C_Invoice_ID", "DocStatus", "DateAcct", "C_Currency_ID");
		if (tool == Tool.SALES)
			return " AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL') AND dt.DocBaseType='ARI' AND "
					+ CostReviewSecurity.scope(ctx, "C_Invoice", "i", "C_Invoice_ID", "IsSOTrx", "DocStatus",
							"DateAcct", "C_Currency_ID")
					+ " AND " + CostReviewSecurity.scope(ctx, "C_DocType", "dt", "C_DocType_ID", "DocBaseType");
		if (tool == Tool.LANDED_COSTS)
			return " AND " + optionalScope(ctx, "C_LandedCost", "lc", "C_LandedCost_ID", "AJ_ForcedCostDate",
					"C_InvoiceLine_ID", "M_CostElement_ID", "C_LandedCostType_ID", "M_InOutLine_ID", "M_InOut_ID", "M_Product_ID")
					+ " AND " + optionalScope(ctx, "M_InOutLine", "l", "M_InOutLine_ID", "M_InOut_ID", "M_Product_ID")
					+ " AND " + optionalScope(ctx, "M_InOut", "io", "M_InOut_ID", "DateAcct", "MovementDate")
					+ " AND " + optionalScope(ctx, "C_InvoiceLine", "il", "C_InvoiceLine_ID", "C_Invoice_ID")
					+ " AND " + optionalScope(ctx, "C_Invoice", "inv", "C_Invoice_ID", "DateAcct");
		if (tool == Tool.PRODUCTION_INPUTS)
			return " AND p.DocStatus IN ('CO','CL') AND l.M_Product_ID<>? AND "
					+ CostReviewSecurity.scope(ctx, "M_Production", "p", "M_Production_ID", "DocStatus", "MovementDate")
					+ " AND EXISTS (SELECT 1 FROM adempiere.M_ProductionLine suspect WHERE suspect.AD_Client_ID=l.AD_Client_ID AND suspect.M_Production_ID=l.M_Production_ID AND suspect.M_Product_ID=? AND "
					+ CostReviewSecurity.scope(ctx, "M_ProductionLine", "suspect", "M_ProductionLine_ID", "M_Production_ID", "M_Product_ID") + ")";
		return "";
	}

	/** Rows without the optional joined record pass; otherwise the joined record must be accessible. */
	private static String optionalScope(Properties ctx, String table, String alias, String id, String... columns)
	{
		// The key column is appended to the projection, so it is permission-checked along with the
		// listed columns.
		String[] projection = Arrays.copyOf(columns, columns.length + 1);
		projection[columns.length] = id;
		return "(" + alias + "." + id + " IS NULL OR "
				+ CostReviewSecurity.scope(ctx, table, alias, projection) + ")";
	}

	private static Window window(JSONObject finding)
	{
		return window(finding, 6);
	}

	/**
	 * Example with months 6 and an acct date in month M: start is the first day of M minus five
	 * months, and end is the first day of M+1, which is exclusive. A configured DateFrom replaces
	 * start only if it is not later, so it can widen the window but not narrow it.
	 */
	private static Window window(JSONObject finding, int months)
	{
		LocalDate acct = date(finding.optString("DateAcct", "")); // Persisted accounting date, never machine-local today.
		if (acct == null)
			return new Window(date(finding.optString("DateFrom", "")), null);
		LocalDate end = YearMonth.from(acct).atEndOfMonth().plusDays(1), start = acct.withDayOfMonth(1)
				.minusMonths(Math.max(1, months) - 1);
		LocalDate configured = date(finding.optString("DateFrom", ""));
		return new Window(configured != null && !configured.isAfter(start) ? configured : start, end);
	}

	/**
	 * Scans every array in the evidence. A row matches when its SourceTable, or the table implied
	 * by its array key, equals tableName and its key column equals id.
	 */
	private static boolean supplied(JSONObject evidence, String tableName, int id)
	{
		String key = keyId(tableName);
		for (String name : evidence.keySet())
		{
			Object value = evidence.get(name);
			if (!(value instanceof JSONArray rows))
				continue;
			for (int i = 0; i < rows.length(); i++)
			{
				JSONObject row = rows.optJSONObject(i);
				if (row != null && tableName.equals(row.optString("SourceTable", tableForKey(name)))
						&& id == rowId(row, key))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first case-insensitive match. optInt yields 0 for a non-numeric value.
	 */
	private static int rowId(JSONObject row, String key)
	{
		for (String name : row.keySet())
			if (key.equalsIgnoreCase(name))
				return row.optInt(name, 0);
		return 0;
	}

	/**
	 * Restores the mixed-case names that referenceChoices, supplied and attachCurrencyCodes look
	 * up. Unlisted labels pass through as the driver returned them.
	 */
	private static String canonicalLabel(Tool tool, String label)
	{
		String lower = label == null ? "" : label.toLowerCase(Locale.ROOT);
		String[] names = {"m_costdetail_id:M_CostDetail_ID", "m_transaction_id:M_Transaction_ID",
				"m_inoutline_id:M_InOutLine_ID", "c_landedcostallocation_id:C_LandedCostAllocation_ID",
				"m_productionline_id:M_ProductionLine_ID", "c_invoiceline_id:C_InvoiceLine_ID",
				"m_inout_id:M_InOut_ID", "c_order_id:C_Order_ID", "c_invoice_id:C_Invoice_ID",
				"m_production_id:M_Production_ID", "ordercurrency:OrderCurrency",
				"invoicecurrency:InvoiceCurrency", "c_currency_id:C_Currency_ID",
				"c_acctschema_id:C_AcctSchema_ID", "m_costelement_id:M_CostElement_ID",
				"c_landedcost_id:C_LandedCost_ID", "forcedcostdate:ForcedCostDate",
				"invoicedate:InvoiceDate", "receiptdate:ReceiptDate",
				"candidateapplicationdate:CandidateApplicationDate",
				"candidatedatesource:CandidateDateSource",
				"candidatedatealternativesdiffer:CandidateDateAlternativesDiffer",
				"landedcostcandidatecount:LandedCostCandidateCount"};
		for (String pair : names)
		{
			String[] parts = pair.split(":");
			if (parts[0].equals(lower))
				return parts[1];
		}
		return label;
	}

	private static String tableForKey(String key)
	{
		try
		{
			// Tool.valueOf throws for names such as MONTHLY_SUMMARY, which then map to "" and so
			// to no source table.
			return table(Tool.valueOf(key));
		}
		catch (RuntimeException ex)
		{
			return "";
		}
	}

	private static String keyId(String tableName)
	{
		// Any other name, including "", falls through to C_InvoiceLine_ID.
		return "M_CostDetail".equals(tableName) ? "M_CostDetail_ID" : "M_Transaction".equals(tableName) ? "M_Transaction_ID"
				: "M_InOutLine".equals(tableName) ? "M_InOutLine_ID" : "C_LandedCostAllocation".equals(tableName) ? "C_LandedCostAllocation_ID"
				: "M_ProductionLine".equals(tableName) ? "M_ProductionLine_ID" : "C_InvoiceLine_ID";
	}

	private static JSONObject unavailable()
	{
		// A single marker covers denial, read failure and absence, so they cannot be told apart.
		return new JSONObject().put("status", "INSUFFICIENT_EVIDENCE");
	}

	/**
	 * Copies the finding's Evidence while dropping "Description" and "Descripción general" keys,
	 * case-insensitively, at every depth through sanitize.
	 */
	private static JSONObject snapshot(JSONObject source)
	{
		JSONObject result = new JSONObject();
		if (source != null)
			for (String key : source.keySet())
				if (key != null && !"Description".equalsIgnoreCase(key)
						&& !"Descripción general".equalsIgnoreCase(key))
					result.put(key, sanitize(source.get(key)));
		return result;
	}

	private static Object sanitize(Object value)
	{
		if (value instanceof JSONObject)
		{
			JSONObject result = new JSONObject();
			JSONObject source = (JSONObject) value;
			for (String key : source.keySet())
				if (!"Description".equalsIgnoreCase(key) && !"Descripción general".equalsIgnoreCase(key))
					result.put(key, sanitize(source.get(key)));
			return result;
		}
		if (value instanceof JSONArray)
		{
			JSONArray result = new JSONArray();
			JSONArray source = (JSONArray) value;
			for (int i = 0; i < source.length(); i++)
				result.put(sanitize(source.get(i)));
			return result;
		}
		return value;
	}

	private static String table(Tool tool)
	{
		// SALES and any unmatched value fall through to C_InvoiceLine.
		return tool == Tool.COST_TIMELINE ? "M_CostDetail" : tool == Tool.STOCK_TIMELINE ? "M_Transaction"
				: tool == Tool.RECEIPTS ? "M_InOutLine" : tool == Tool.LANDED_COSTS ? "C_LandedCostAllocation"
				: tool == Tool.PRODUCTION_INPUTS ? "M_ProductionLine" : "C_InvoiceLine";
	}

	private static String alias(Tool tool)
	{
		return tool == Tool.COST_TIMELINE ? "d" : tool == Tool.STOCK_TIMELINE ? "t" : tool == Tool.LANDED_COSTS ? "a" : "l";
	}

	private static String keyColumn(Tool tool)
	{
		return tool == Tool.COST_TIMELINE ? "M_CostDetail_ID" : tool == Tool.STOCK_TIMELINE ? "M_Transaction_ID"
				: tool == Tool.RECEIPTS ? "M_InOutLine_ID" : tool == Tool.LANDED_COSTS ? "C_LandedCostAllocation_ID"
				: tool == Tool.PRODUCTION_INPUTS ? "M_ProductionLine_ID" : "C_InvoiceLine_ID";
	}

	private static String columns(Tool tool)
	{
		// For landed costs, when an allocation matches more than one landed cost, the id, forced
		// date and application date are nulled and the source is 'AMBIGUOUS'.
		// CandidateDateAlternativesDiffer is true when any two non-null candidate dates differ.
		return tool == Tool.COST_TIMELINE ? "d.M_CostDetail_ID,d.DateAcct,d.C_AcctSchema_ID,d.M_CostType_ID,d.M_CostElement_ID,d.M_Warehouse_ID,d.M_AttributeSetInstance_ID,d.M_Product_ID,d.AD_Org_ID,d.Qty,d.CurrentCostPrice,d.CurrentCostPriceLL,d.CostAdjustment,d.CostAmt,d.CostAmtLL,d.CostAdjustmentLL,d.CumulatedQty,d.SeqNo"
				: tool == Tool.STOCK_TIMELINE ? "t.M_Transaction_ID,t.M_Product_ID,t.AD_Org_ID,t.MovementDate,t.MovementQty,t.MovementType,t.M_AttributeSetInstance_ID,t.M_Locator_ID,loc.M_Warehouse_ID"
				: tool == Tool.RECEIPTS ? "l.M_InOutLine_ID,i.M_InOut_ID,i.DateAcct,i.MovementDate,l.M_Product_ID,l.MovementQty,ol.C_Order_ID,ol.QtyOrdered,ol.PriceActual AS OrderPrice,oh.C_Currency_ID AS OrderCurrency,l.C_InvoiceLine_ID,il.C_Invoice_ID,il.QtyInvoiced,il.PriceActual AS InvoicePrice,ih.C_Currency_ID AS InvoiceCurrency"
				: tool == Tool.LANDED_COSTS ? "a.C_LandedCostAllocation_ID,a.M_Product_ID,a.M_InOutLine_ID,a.C_InvoiceLine_ID,a.M_CostElement_ID,a.Amt,CASE WHEN COUNT(lc.C_LandedCost_ID) OVER (PARTITION BY a.C_LandedCostAllocation_ID)>1 THEN NULL ELSE lc.C_LandedCost_ID END AS C_LandedCost_ID,CASE WHEN COUNT(lc.C_LandedCost_ID) OVER (PARTITION BY a.C_LandedCostAllocation_ID)>1 THEN NULL ELSE lc.AJ_ForcedCostDate END AS ForcedCostDate,inv.DateAcct AS InvoiceDate,io.DateAcct AS ReceiptDate,CASE WHEN COUNT(lc.C_LandedCost_ID) OVER (PARTITION BY a.C_LandedCostAllocation_ID)>1 THEN NULL ELSE COALESCE(lc.AJ_ForcedCostDate,inv.DateAcct,io.DateAcct) END AS CandidateApplicationDate,CASE WHEN COUNT(lc.C_LandedCost_ID) OVER (PARTITION BY a.C_LandedCostAllocation_ID)>1 THEN 'AMBIGUOUS' WHEN lc.AJ_ForcedCostDate IS NOT NULL THEN 'FORCED' WHEN inv.DateAcct IS NOT NULL THEN 'INVOICE' WHEN io.DateAcct IS NOT NULL THEN 'RECEIPT' ELSE 'NONE' END AS CandidateDateSource,CASE WHEN (lc.AJ_ForcedCostDate IS NOT NULL AND inv.DateAcct IS NOT NULL AND lc.AJ_ForcedCostDate<>inv.DateAcct) OR (lc.AJ_ForcedCostDate IS NOT NULL AND io.DateAcct IS NOT NULL AND lc.AJ_ForcedCostDate<>io.DateAcct) OR (inv.DateAcct IS NOT NULL AND io.DateAcct IS NOT NULL AND inv.DateAcct<>io.DateAcct) THEN TRUE ELSE FALSE END AS CandidateDateAlternativesDiffer,a.AD_Org_ID"
				: tool == Tool.PRODUCTION_INPUTS ? "l.M_ProductionLine_ID,p.M_Production_ID,p.MovementDate,l.M_Product_ID,l.MovementQty,l.AD_Org_ID"
				: "l.C_InvoiceLine_ID,i.C_Invoice_ID,i.DateAcct,l.M_Product_ID,l.QtyInvoiced,l.LineNetAmt,i.C_Currency_ID";
	}

	private static String fromSql(Tool tool)
	{
		// Every join also matches AD_Client_ID. A landed cost matches an allocation by invoice
		// line, cost element and type (null as 0), and then by exact receipt line, by receipt with
		// a blank or equal product, or by product alone.
		return tool == Tool.COST_TIMELINE ? "adempiere.M_CostDetail d"
				: tool == Tool.STOCK_TIMELINE ? "adempiere.M_Transaction t LEFT JOIN adempiere.M_Locator loc ON loc.AD_Client_ID=t.AD_Client_ID AND loc.M_Locator_ID=t.M_Locator_ID"
				: tool == Tool.RECEIPTS ? "adempiere.M_InOutLine l JOIN adempiere.M_InOut i ON i.AD_Client_ID=l.AD_Client_ID AND i.M_InOut_ID=l.M_InOut_ID LEFT JOIN adempiere.C_OrderLine ol ON ol.AD_Client_ID=l.AD_Client_ID AND ol.C_OrderLine_ID=l.C_OrderLine_ID LEFT JOIN adempiere.C_Order oh ON oh.AD_Client_ID=ol.AD_Client_ID AND oh.C_Order_ID=ol.C_Order_ID LEFT JOIN adempiere.C_InvoiceLine il ON il.AD_Client_ID=l.AD_Client_ID AND il.C_InvoiceLine_ID=l.C_InvoiceLine_ID LEFT JOIN adempiere.C_Invoice ih ON ih.AD_Client_ID=il.AD_Client_ID AND ih.C_Invoice_ID=il.C_Invoice_ID"
				: tool == Tool.LANDED_COSTS ? "adempiere.C_LandedCostAllocation a LEFT JOIN adempiere.M_InOutLine l ON l.AD_Client_ID=a.AD_Client_ID AND l.M_InOutLine_ID=a.M_InOutLine_ID LEFT JOIN adempiere.M_InOut io ON io.AD_Client_ID=l.AD_Client_ID AND io.M_InOut_ID=l.M_InOut_ID LEFT JOIN adempiere.C_InvoiceLine il ON il.AD_Client_ID=a.AD_Client_ID AND il.C_InvoiceLine_ID=a.C_InvoiceLine_ID LEFT JOIN adempiere.C_Invoice inv ON inv.AD_Client_ID=il.AD_Client_ID AND inv.C_Invoice_ID=il.C_Invoice_ID LEFT JOIN adempiere.C_LandedCost lc ON lc.AD_Client_ID=a.AD_Client_ID AND lc.C_InvoiceLine_ID=a.C_InvoiceLine_ID AND COALESCE(lc.M_CostElement_ID,0)=COALESCE(a.M_CostElement_ID,0) AND COALESCE(lc.C_LandedCostType_ID,0)=COALESCE(a.C_LandedCostType_ID,0) AND ((lc.M_InOutLine_ID>0 AND lc.M_InOutLine_ID=a.M_InOutLine_ID) OR (COALESCE(lc.M_InOutLine_ID,0)=0 AND lc.M_InOut_ID=io.M_InOut_ID AND (COALESCE(lc.M_Product_ID,0)=0 OR lc.M_Product_ID=a.M_Product_ID)) OR (COALESCE(lc.M_InOutLine_ID,0)=0 AND COALESCE(lc.M_InOut_ID,0)=0 AND lc.M_Product_ID=a.M_Product_ID))" : tool == Tool.PRODUCTION_INPUTS ? "adempiere.M_ProductionLine l JOIN adempiere.M_Production p ON p.AD_Client_ID=l.AD_Client_ID AND p.M_Production_ID=l.M_Production_ID"
				: "adempiere.C_InvoiceLine l JOIN adempiere.C_Invoice i ON i.AD_Client_ID=l.AD_Client_ID AND i.C_Invoice_ID=l.C_Invoice_ID JOIN adempiere.C_DocType dt ON dt.AD_Client_ID=i.AD_Client_ID AND dt.C_DocType_ID=i.C_DocType_ID";
	}

	private static String dateColumn(Tool tool)
	{
		// The landed-cost date uses the same forced, invoice, receipt precedence as
		// CandidateApplicationDate.
		return tool == Tool.COST_TIMELINE ? "d.DateAcct" : tool == Tool.STOCK_TIMELINE ? "t.MovementDate"
				: tool == Tool.PRODUCTION_INPUTS ? "p.MovementDate"
				: tool == Tool.LANDED_COSTS ? "COALESCE(lc.AJ_ForcedCostDate,inv.DateAcct,io.DateAcct)" : "i.DateAcct";
	}

	private static String[] requiredColumns(Tool tool)
	{
		// Passed to CostReviewSecurity.scope as the columns of the tool's main table.
		return tool == Tool.COST_TIMELINE ? new String[] {"M_CostDetail_ID", "AD_Client_ID", "AD_Org_ID", "DateAcct", "C_AcctSchema_ID", "M_CostType_ID", "M_CostElement_ID", "M_Warehouse_ID", "M_AttributeSetInstance_ID", "M_Product_ID", "Qty", "CurrentCostPrice", "CurrentCostPriceLL", "CostAdjustment", "CostAmt", "CostAmtLL", "CostAdjustmentLL", "CumulatedQty", "SeqNo"}
				: tool == Tool.STOCK_TIMELINE ? new String[] {"M_Transaction_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "MovementDate", "MovementQty", "MovementType", "M_AttributeSetInstance_ID", "M_Locator_ID"}
				: tool == Tool.RECEIPTS ? new String[] {"M_InOutLine_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "MovementQty", "C_OrderLine_ID", "C_InvoiceLine_ID"}
				: tool == Tool.LANDED_COSTS ? new String[] {"C_LandedCostAllocation_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "M_InOutLine_ID", "C_InvoiceLine_ID", "M_CostElement_ID", "C_LandedCostType_ID", "Amt"}
				: tool == Tool.PRODUCTION_INPUTS ? new String[] {"M_ProductionLine_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "MovementQty"}
				: new String[] {"C_InvoiceLine_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "QtyInvoiced", "LineNetAmt"};
	}

	private static int positive(int value)
	{
		return value > 0 ? value : 0;
	}

	private static LocalDate date(String value)
	{
		try
		{
			// Accepts ISO yyyy-MM-dd text. Blank or unparsable text gives null instead of an
			// exception.
			return value == null || value.trim().isEmpty() ? null : LocalDate.parse(value.trim());
		}
		catch (RuntimeException ex)
		{
			return null;
		}
	}

	private static String safe(String value)
	{
		return value == null ? "" : value.trim();
	}

	/**
	 * Holds the evidence window: from is inclusive and to is exclusive, and either may be null.
	 */
	private static final class Window
	{
		final LocalDate from, to;
		Window(LocalDate from, LocalDate to)
		{
			this.from = from;
			this.to = to;
		}
	}
}
