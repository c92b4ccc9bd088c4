/*
 * Reports negative stock for one client and a scope of organizations, as monthly counts and one
 * month's detail rows. It reads three sources: running transaction balances, cost-detail rows
 * whose cumulated quantity turns negative, and storage rows with negative on-hand quantity. Every
 * query is PARAMS followed by a source fragment and a tail, bound by prepare in one fixed order.
 * Each source is read only when canRead passes. Detail rows are then given current stock and a
 * document folio that the role can see. An Analysis carries an access stamp, which canReuse
 * compares against a freshly built scope.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Monthly count and detail rows for negative stock from three local sources. */
public final class NegativeStockData {
	/**
	 * Defines "today", which decides the current month, the last counted month and the exclusive
	 * upper date bound.
	 */
	private static final ZoneId SANTIAGO = ZoneId.of("America/Santiago");
	/**
	 * The six placeholders are, in order: client, organization array literal, start date,
	 * exclusive through date, last month and company-wide flag; prepare binds them in exactly this
	 * order. Products of organization 0 are shared and always included.
	 */
	private static final String PARAMS = """
		WITH params AS NOT MATERIALIZED (SELECT ?::int AS client, ?::int[] AS organizations, ?::date AS start_date,
		                      ?::date AS through, ?::int AS last_month, ?::boolean AS company_wide),
		products AS NOT MATERIALIZED (
		    SELECT m_product_id, m_product_category_id, value, name
		    FROM adempiere.m_product pr CROSS JOIN params p
		    WHERE pr.ad_client_id=p.client AND (pr.ad_org_id=0 OR pr.ad_org_id=ANY(p.organizations))
		)
		""";
	/**
	 * Movements before start_date fall into bucket 0, so with start_date on January 1 they form
	 * the opening balance and later movements fall into buckets 1 to 12. Only through bounds the
	 * history from above.
	 */
	private static final String TX = """
		, movements AS (
		    SELECT t.m_product_id, t.movementqty, t.movementdate, t.m_transaction_id, t.ad_org_id,
		           CASE WHEN t.movementdate < p.start_date THEN 0
		                ELSE extract(month FROM t.movementdate)::int END AS bucket
		    FROM adempiere.m_transaction t CROSS JOIN params p
		    JOIN products pr ON pr.m_product_id=t.m_product_id
		    WHERE t.ad_client_id=p.client AND t.ad_org_id=ANY(p.organizations) AND t.movementdate<p.through
		)
		""";
	/**
	 * Uses the client's first accounting schema and material cost elements only. Costing level and
	 * method come from the category account for the row's organization, then the organization-0
	 * category account, then the schema. Organization-0 rows count only in a company-wide scope.
	 * Level 'W' rows need a warehouse of a selected organization unless the scope is company-wide.
	 * A row qualifies when cumulatedqty+qty is below zero.
	 */
	private static final String COST = """
		, negative_cost AS (
		    SELECT c.m_product_id, c.dateacct, c.seqno, c.m_costdetail_id, c.ad_org_id,
		           c.cumulatedqty+c.qty AS balance
		    FROM params p
		    JOIN adempiere.ad_clientinfo ci ON ci.ad_client_id=p.client
		    JOIN adempiere.c_acctschema s ON s.c_acctschema_id=ci.c_acctschema1_id
		    JOIN adempiere.m_costdetail c ON c.ad_client_id=p.client AND c.c_acctschema_id=s.c_acctschema_id
		      AND c.m_costtype_id=s.m_costtype_id
		    JOIN adempiere.m_costelement e ON e.m_costelement_id=c.m_costelement_id AND e.costelementtype='M'
		    JOIN products pr ON pr.m_product_id=c.m_product_id
		    LEFT JOIN adempiere.m_product_category_acct a ON a.m_product_category_id=pr.m_product_category_id
		      AND a.c_acctschema_id=s.c_acctschema_id AND a.ad_org_id=c.ad_org_id
		    LEFT JOIN adempiere.m_product_category_acct d ON d.m_product_category_id=pr.m_product_category_id
		      AND d.c_acctschema_id=s.c_acctschema_id AND d.ad_org_id=0
		    CROSS JOIN LATERAL (
		      SELECT coalesce(a.costinglevel,d.costinglevel,s.costinglevel) AS level,
		        coalesce(a.costingmethod,d.costingmethod,s.costingmethod) AS method
		    ) config
		    WHERE ((p.company_wide AND c.ad_org_id=0) OR c.ad_org_id=ANY(p.organizations))
		      AND (config.level<>'W' OR p.company_wide OR EXISTS (
		        SELECT 1 FROM adempiere.m_warehouse w WHERE w.m_warehouse_id=c.m_warehouse_id
		          AND w.ad_client_id=p.client AND w.ad_org_id=ANY(p.organizations)))
		      AND c.dateacct>=p.start_date AND c.dateacct<p.through AND c.processing='N'
		      AND c.costingmethod=config.method AND config.level IN ('C','O','W','B')
		      AND c.cumulatedqty+c.qty<0
		)
		""";
	/**
	 * Only FROM and WHERE; callers add their own SELECT. There is no date filter, so it always
	 * reflects the present on-hand state.
	 */
	private static final String STORAGE = """
		FROM adempiere.m_storage s CROSS JOIN params p
		JOIN products pr ON pr.m_product_id=s.m_product_id
		WHERE s.ad_client_id=p.client AND s.ad_org_id=ANY(p.organizations) AND s.qtyonhand<0
		""";

	/** Negative-stock source family. */
	public enum Source { TRANSACTIONS, COST_DETAIL, LOCATIONS }
	/** One fixed monthly source count; null means unavailable. @param month value @param transactions count @param costDetail count @param locations count */
	public record Month(int month, Integer transactions, Integer costDetail, Integer locations) {}
	/** Source availability and counts for one organization scope. */
	public record Analysis(List<Month> months, String access) {}
	/** One visible product balance or movement; source-specific fields may be null or 0. */
	public record Row(int productId, String code, String product, BigDecimal balance, String location, String lot,
			LocalDate date, int tableId, int recordId, String document, int organizationId, int movementReference,
			BigDecimal currentStock) {}
	/**
	 * NONE marks rows with no resolvable or visible document: table 0, record 0, empty folio.
	 */
	private record Document(int tableId, int recordId, String folio) {
		private static final Document NONE = new Document(0, 0, "");
	}
	/**
	 * organizations holds a PostgreSQL array literal such as "{11,12}" from intArray. companyWide
	 * is true when the selection covers every organization above 0.
	 */
	private record Scope(int client, String organizations, boolean companyWide) {}
	private NegativeStockData() {}

	/** Returns the monthly counts of {@link #analyze}. */
	public static List<Month> months(Properties ctx, int organization, int year) {
		return analyze(ctx, organization, year).months();
	}

	/** Counts negative balances per month through the current month in Santiago; locations only for the current month. */
	public static Analysis analyze(Properties ctx, int organization, int year) {
		// Rejects years outside 2000 to 2200 before any authorization or database work.
		checkYear(year);
		return AssistantSecurity.readAuthorized(ctx, () -> {
			var scope = scope(ctx, organization);
			var today = LocalDate.now(SANTIAGO);
			// Indexed by month number 1 to 12, with slot 0 unused; a null slot means the source
			// was not read for that month.
			var tx = new Integer[13];
			var cost = new Integer[13];
			Integer locations = null;
			// A past year counts all 12 months, the current year counts through today's month, and
			// a future year counts none. For example, if today is in month 5 of the requested
			// year, months 6 to 12 stay null.
			int last = year < today.getYear() ? 12 : year == today.getYear() ? today.getMonthValue() : 0;
			if (last > 0) {
				var from = LocalDate.of(year, 1, 1);
				// The bound is exclusive, so today's movements count in the current year; for a
				// past year it is January 1 of the following year.
				var through = year == today.getYear() ? today.plusDays(1) : from.plusYears(1);
				// Per product, deltas sum each bucket, and the running window sum is the balance
				// from that bucket until next_bucket, or 13 for the last one. Example: -5 in
				// bucket 0 and +8 in month 3 give -5 for months 1 and 2, then +3 from month 3, so
				// the product counts only in months 1 and 2.
				if (canRead(ctx, Source.TRANSACTIONS))
					readCounts(tx, scope, from, through, last, TX + """
						, deltas AS (
						    SELECT m_product_id,bucket,sum(movementqty) AS delta FROM movements GROUP BY 1,2
						), periods AS (
						    SELECT m_product_id,bucket,lead(bucket,1,13) OVER w AS next_bucket,
						           sum(delta) OVER w AS balance
						    FROM deltas WINDOW w AS (PARTITION BY m_product_id ORDER BY bucket)
						)
						SELECT m.month,count(DISTINCT b.m_product_id)
						FROM params p CROSS JOIN LATERAL generate_series(1,p.last_month) m(month)
						LEFT JOIN periods b ON b.balance<0 AND m.month>=b.bucket AND m.month<b.next_bucket
						GROUP BY m.month
						""");
				// Counts negative cost-detail rows per month, not distinct products, and runs only
				// when canReadCostScope allows the scope.
				if (canRead(ctx, Source.COST_DETAIL) && canReadCostScope(scope))
					readCounts(cost, scope, from, through, last, COST + """
						, counts AS (
						    SELECT extract(month FROM dateacct)::int AS month,count(*) AS movements
						    FROM negative_cost GROUP BY 1
						)
						SELECT m.month,coalesce(c.movements,0)
						FROM params p CROSS JOIN LATERAL generate_series(1,p.last_month) m(month)
						LEFT JOIN counts c ON c.month=m.month
						""");
				// Storage is a present snapshot, so it is counted only for the current year and
				// shown only in the current month.
				if (year == today.getYear() && canRead(ctx, Source.LOCATIONS))
					try (var s = prepare("SELECT count(DISTINCT s.m_product_id) " + STORAGE, scope, from, through, last);
							var rs = s.executeQuery()) {
						// count always returns one row, so locations becomes non-null whenever
						// this query runs.
						if (rs.next()) locations = rs.getInt(1);
					} catch (SQLException e) { throw queryFailure(e); }
			}
			// Always returns twelve months; months that were not read keep null counts.
			var result = new ArrayList<Month>(12);
			for (int month = 1; month <= 12; month++)
				result.add(new Month(month, tx[month], cost[month],
						year == today.getYear() && month == today.getMonthValue() ? locations : null));
			// The stamp lets canReuse detect later changes in authorization or scope.
			return new Analysis(List.copyOf(result), analysisAccess(ctx, scope));
		});
	}

	/** Checks whether an analysis still matches the current authorization and organization scope. */
	public static boolean canReuse(Properties ctx, int organization, Analysis analysis) {
		// Rebuilding the scope re-runs the organization access check, so lost access throws
		// instead of returning false.
		return AssistantSecurity.readAuthorized(ctx,
				() -> analysis.access().equals(analysisAccess(ctx, scope(ctx, organization))));
	}

	private static String analysisAccess(Properties ctx, Scope scope) {
		// Any change in the authorization stamp, the organization list or the company-wide flag
		// yields a different string.
		return AssistantSecurity.authorizationStamp(ctx) + ":" + scope.organizations() + ":"
				+ scope.companyWide();
	}

	/** Lists one month; documents are only attached when visible to the current role. */
	public static List<Row> details(Properties ctx, int organization, int year, int month,
			Source source) {
		checkYear(year);
		// YearMonth.of throws for a month outside 1 to 12.
		var selected = YearMonth.of(year, month);
		var today = LocalDate.now(SANTIAGO);
		var current = YearMonth.from(today);
		return AssistantSecurity.readAuthorized(ctx, () -> {
			var scope = scope(ctx, organization);
			// Future months, and any month but the current one for LOCATIONS, return empty before
			// the permission check runs.
			if (selected.isAfter(current) || (source == Source.LOCATIONS && !selected.equals(current)))
				return List.of();
			// Unlike analyze, which leaves such counts null, an unreadable source here throws.
			if (!canRead(ctx, source)
					|| (source == Source.COST_DETAIL && !canReadCostScope(scope)))
				throw new SecurityException("El saldo de esta fuente no está disponible para el alcance seleccionado.");
			// A past month ends at the first day of the next month; the current month includes
			// today.
			var through = selected.equals(current) ? today.plusDays(1) : selected.plusMonths(1).atDay(1);
			// Storage rows get a last-transaction date and reference only when transactions are
			// also readable.
			var locationDocuments = source == Source.LOCATIONS && canRead(ctx, Source.TRANSACTIONS);
			String query = switch (source) {
				// Sums every movement before through, so the balance is the product's total at the
				// end of the selected month. DISTINCT ON keeps the latest movement, by date and
				// then id, to supply the date and reference.
				case TRANSACTIONS -> TX + """
						, balances AS (
						    SELECT m_product_id,sum(movementqty) AS balance FROM movements GROUP BY 1 HAVING sum(movementqty)<0
						), latest AS (
						    SELECT DISTINCT ON (m.m_product_id) m.m_product_id,b.balance,
						           m.movementdate AS balance_date,m.m_transaction_id AS reference,m.ad_org_id
						    FROM movements m JOIN balances b USING(m_product_id)
						    ORDER BY m.m_product_id,m.movementdate DESC,m.m_transaction_id DESC
						)
						SELECT l.m_product_id, pr.value, pr.name, l.balance, NULL, NULL, l.balance_date, l.reference, l.ad_org_id
						FROM latest l JOIN products pr USING(m_product_id)
						ORDER BY pr.value, l.m_product_id
						""";
				// Lists every negative cost-detail row of the selected month in accounting order.
				case COST_DETAIL -> COST + """
						SELECT c.m_product_id, pr.value, pr.name, c.balance, NULL, NULL, c.dateacct, c.m_costdetail_id, c.ad_org_id
						FROM negative_cost c JOIN products pr USING(m_product_id)
						ORDER BY pr.value,c.m_product_id,c.dateacct,c.seqno,c.m_costdetail_id
						""";
				// The first formatting embeds STORAGE, which holds no '%'. The second fills result
				// columns 7 and 8: the last matching transaction's date and id, or the storage
				// update time and 0. It also adds the optional lateral lookup on the same locator
				// and attribute-set instance, with null treated as 0.
				case LOCATIONS -> ", negative AS (SELECT s.* %s)\n".formatted(STORAGE) + """
						SELECT s.m_product_id, pr.value, pr.name, s.qtyonhand,
						       concat_ws(' / ', w.name, l.value), a.lot, %s, s.ad_org_id
						FROM negative s
						CROSS JOIN params p
						JOIN products pr ON pr.m_product_id=s.m_product_id
						LEFT JOIN adempiere.m_locator l ON l.m_locator_id=s.m_locator_id AND l.ad_client_id=s.ad_client_id
						    AND (l.ad_org_id=0 OR l.ad_org_id=ANY(p.organizations))
						LEFT JOIN adempiere.m_warehouse w ON w.m_warehouse_id=l.m_warehouse_id AND w.ad_client_id=s.ad_client_id
						    AND (w.ad_org_id=0 OR w.ad_org_id=ANY(p.organizations))
						LEFT JOIN adempiere.m_attributesetinstance a ON a.m_attributesetinstance_id=s.m_attributesetinstance_id
						    AND a.ad_client_id=s.ad_client_id AND (a.ad_org_id=0 OR a.ad_org_id=ANY(p.organizations))
						%s
						ORDER BY pr.value,l.value,a.lot,s.m_storage_id
						""".formatted(
						locationDocuments ? "coalesce(last.movementdate,s.updated), last.m_transaction_id" : "s.updated, 0",
						locationDocuments ? """
								LEFT JOIN LATERAL (
								    SELECT t.movementdate,t.m_transaction_id FROM adempiere.m_transaction t
								    WHERE t.ad_client_id=s.ad_client_id AND t.ad_org_id=s.ad_org_id
								      AND t.m_product_id=s.m_product_id AND t.m_locator_id=s.m_locator_id
								      AND coalesce(t.m_attributesetinstance_id,0)=coalesce(s.m_attributesetinstance_id,0)
								      AND t.movementdate<p.through
								    ORDER BY t.movementdate DESC,t.m_transaction_id DESC LIMIT 1
								) last ON true
								""" : "");
			};
			var balances = new ArrayList<Row>();
			// Cost detail is limited to the selected month; the other sources start on January 1.
			// The month is bound as last_month.
			var from = source == Source.COST_DETAIL ? selected.atDay(1) : LocalDate.of(year, 1, 1);
			try (var s = prepare(query, scope, from, through, month); var rs = s.executeQuery()) {
				while (rs.next()) balances.add(readRow(rs));
			} catch (SQLException e) { throw queryFailure(e); }
			// Without transaction access, storage rows are returned without documents or current
			// stock.
			if (source == Source.LOCATIONS && !locationDocuments) return List.copyOf(balances);
			// Current stock is added only to history-based rows and only when storage is readable;
			// products with no entry get null.
			var stock = source != Source.LOCATIONS && canRead(ctx, Source.LOCATIONS)
					? currentStock(scope, balances) : java.util.Map.<Integer, BigDecimal>of();
			// Storage rows carry transaction ids, so their documents resolve through the
			// transaction path.
			var documents = sourceDocuments(ctx, scope, locationDocuments ? Source.TRANSACTIONS : source, balances);
			var rows = new ArrayList<Row>(balances.size());
			for (var row : balances) {
				// References of 0, or with no visible document, fall back to NONE.
				var doc = documents.getOrDefault(row.movementReference(), Document.NONE);
				rows.add(new Row(row.productId(), row.code(), row.product(), row.balance(), row.location(), row.lot(),
						row.date(), doc.tableId(), doc.recordId(), doc.folio(), row.organizationId(),
						row.movementReference(), stock.get(row.productId())));
			}
			return List.copyOf(rows);
		});
	}

	/**
	 * Result columns 8 and 9 are read as reference and organization. Document fields and current
	 * stock are placeholders filled in by details.
	 */
	private static Row readRow(ResultSet rs) throws SQLException {
		var date = rs.getDate(7);
		return new Row(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getBigDecimal(4),
				rs.getString(5), rs.getString(6), date == null ? null : date.toLocalDate(), 0, 0, "",
				rs.getInt(9), rs.getInt(8), null);
	}

	/**
	 * unnest with a left join yields one row per requested product, and coalesce gives 0 when it
	 * has no storage. Quantities are summed over all selected organizations.
	 */
	private static Map<Integer, BigDecimal> currentStock(Scope scope, List<Row> rows) {
		if (rows.isEmpty()) return java.util.Map.of();
		var products = rows.stream().map(Row::productId).distinct().toList();
		var stock = new HashMap<Integer, BigDecimal>();
		String sql = """
				SELECT requested.id,coalesce(sum(s.qtyonhand),0)
				FROM unnest(?::int[]) requested(id)
				LEFT JOIN adempiere.m_storage s ON s.m_product_id=requested.id
				  AND s.ad_client_id=? AND s.ad_org_id=ANY(?::int[])
				GROUP BY requested.id
				""";
		try (var s = DB.prepareStatement(sql, null)) {
			s.setQueryTimeout(60);
			s.setString(1, intArray(products)); s.setInt(2, scope.client()); s.setString(3, scope.organizations());
			try (var rs = s.executeQuery()) { while (rs.next()) stock.put(rs.getInt(1), rs.getBigDecimal(2)); }
		} catch (SQLException e) { throw queryFailure(e); }
		return stock;
	}

	/**
	 * For each reference, keeps the first positive document id in the order invoice, shipment,
	 * inventory, movement, production. On the transaction path the invoice join is ON false, so
	 * invoices never match. Cost detail falls back to its transaction's line ids when its own are
	 * null or 0. Ids are then grouped by table, and only visible folios are kept.
	 */
	private static Map<Integer, Document> sourceDocuments(Properties ctx, Scope scope, Source source, List<Row> rows) {
		if (rows.isEmpty()) return java.util.Map.of();
		String from = source == Source.TRANSACTIONS ? """
				FROM adempiere.m_transaction r
				LEFT JOIN adempiere.m_inoutline io ON io.m_inoutline_id=r.m_inoutline_id AND io.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.m_inventoryline iv ON iv.m_inventoryline_id=r.m_inventoryline_id AND iv.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.m_movementline mv ON mv.m_movementline_id=r.m_movementline_id AND mv.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.m_productionline pr ON pr.m_productionline_id=r.m_productionline_id AND pr.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.c_invoiceline il ON false
				WHERE r.ad_client_id=? AND r.m_transaction_id=ANY(?::int[])
				""" : """
				FROM adempiere.m_costdetail r
				LEFT JOIN adempiere.m_transaction t ON t.m_transaction_id=r.m_transaction_id AND t.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.m_inoutline io ON io.m_inoutline_id=coalesce(nullif(r.m_inoutline_id,0),t.m_inoutline_id) AND io.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.m_inventoryline iv ON iv.m_inventoryline_id=coalesce(nullif(r.m_inventoryline_id,0),t.m_inventoryline_id) AND iv.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.m_movementline mv ON mv.m_movementline_id=coalesce(nullif(r.m_movementline_id,0),t.m_movementline_id) AND mv.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.m_productionline pr ON pr.m_productionline_id=coalesce(nullif(r.m_productionline_id,0),t.m_productionline_id) AND pr.ad_client_id=r.ad_client_id
				LEFT JOIN adempiere.c_invoiceline il ON il.c_invoiceline_id=r.c_invoiceline_id AND il.ad_client_id=r.ad_client_id
				WHERE r.ad_client_id=? AND r.m_costdetail_id=ANY(?::int[])
				""";
		String key = source == Source.TRANSACTIONS ? "m_transaction_id" : "m_costdetail_id";
		String sql = "SELECT r." + key + ",il.c_invoice_id,io.m_inout_id,iv.m_inventory_id,"
				+ "mv.m_movement_id,pr.m_production_id " + from;
		String[] tables = {"C_Invoice", "M_InOut", "M_Inventory", "M_Movement", "M_Production"};
		Map<String, Map<Integer, Integer>> references = new LinkedHashMap<>();
		try (var statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, scope.client());
			statement.setString(2, intArray(rows.stream().map(Row::movementReference).distinct().toList()));
			try (var rs = statement.executeQuery()) {
				while (rs.next())
					for (int index = 0; index < tables.length; index++) {
						// getInt returns 0 for SQL NULL, so unmatched joins are skipped.
						int record = rs.getInt(index + 2);
						if (record <= 0)
							continue;
						references.computeIfAbsent(tables[index], ignored -> new HashMap<>())
								.put(rs.getInt(1), record);
						// Stops at the first match, so each reference maps to at most one
						// document.
						break;
					}
			}
		} catch (SQLException e) {
			throw queryFailure(e);
		}
		var result = new HashMap<Integer, Document>();
		references.forEach((table, matches) -> {
			int tableId = MTable.getTable_ID(table);
			var folios = visibleFolios(ctx, scope, table, tableId, matches);
			matches.forEach((reference, recordId) -> {
				// References whose record the role cannot see are left out and later show as NONE.
				if (folios.containsKey(recordId))
					result.put(reference, new Document(tableId, recordId, folios.get(recordId)));
			});
		});
		return result;
	}

	/**
	 * Reads DocumentNo only for records passing the field requirement, the scope predicate, the
	 * role's access SQL and a per-record access check.
	 */
	private static Map<Integer, String> visibleFolios(Properties ctx, Scope scope, String table, int tableId,
			Map<Integer, Integer> references) {
		try {
			AssistantSecurity.requireFields(ctx, tableId, "DocumentNo");
			var role = AssistantSecurity.requireRole(ctx);
			String scopeSQL = AssistantSecurity.scopePredicate(ctx, tableId, "doc");
			// Relies on the key column being named after the table, for example doc.M_InOut_ID.
			String key = "doc." + table + "_ID";
			String sql = role.addAccessSQL("SELECT " + key + ",doc.DocumentNo FROM adempiere." + table + " doc WHERE "
					+ key + "=ANY(?::int[]) AND doc.AD_Client_ID=? AND " + scopeSQL, "doc", true, false);
			var result = new HashMap<Integer, String>();
			try (var statement = DB.prepareStatement(sql, null)) {
				statement.setString(1, intArray(references.values().stream().distinct().toList()));
				statement.setInt(2, scope.client());
				try (var rs = statement.executeQuery()) {
					while (rs.next()) {
						int record = rs.getInt(1);
						if (role.isRecordAccess(tableId, record, true))
							result.put(record, rs.getString(2));
					}
				}
			}
			return result;
		} catch (SecurityException inaccessibleDocument) {
			return java.util.Map.of();
		} catch (SQLException e) {
			throw queryFailure(e);
		}
	}

	/**
	 * Each returned row fills counts at its month index; months after last are never returned and
	 * stay null.
	 */
	private static void readCounts(Integer[] counts, Scope scope, LocalDate from, LocalDate through, int last,
			String data) {
		try (var s = prepare(data, scope, from, through, last); var rs = s.executeQuery()) {
			while (rs.next()) counts[rs.getInt(1)] = rs.getInt(2);
		} catch (SQLException e) { throw queryFailure(e); }
	}

	/**
	 * The caller owns and closes the statement; the 60-second timeout applies to every
	 * parameterized query.
	 */
	private static PreparedStatement prepare(String data, Scope scope, LocalDate from, LocalDate through, int last)
			throws SQLException {
		var s = DB.prepareStatement(PARAMS + data, null);
		s.setQueryTimeout(60);
		s.setInt(1, scope.client()); s.setString(2, scope.organizations());
		s.setDate(3, Date.valueOf(from)); s.setDate(4, Date.valueOf(through));
		s.setInt(5, last); s.setBoolean(6, scope.companyWide());
		return s;
	}

	/**
	 * Organization 0 means every organization in CostReconciliationData.organizations, sorted so
	 * the array string stays stable for the access stamp. Example: a client with three
	 * organizations, queried with 0, gives three ids and companyWide true.
	 */
	private static Scope scope(Properties ctx, int organization) {
		if (organization < 0) throw new IllegalArgumentException("Organización inválida.");
		CostReconciliationScope.requireAccess(ctx, organization, false);
		int client = Env.getAD_Client_ID(ctx);
		var organizations = CostReconciliationData.organizations(ctx);
		int all = DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.AD_Org WHERE AD_Client_ID=? AND AD_Org_ID>0", client);
		var selected = organization == 0 ? organizations.keySet().stream().sorted().toList() : List.of(organization);
		return new Scope(client, intArray(selected), all == selected.size());
	}

	/**
	 * A partial scope is refused whenever the schema, or a category account for organization 0 or
	 * a selected organization, uses costing level 'C' or 'B'.
	 */
	private static boolean canReadCostScope(Scope scope) {
		if (scope.companyWide()) return true;
		String sql = """
				SELECT count(*) FROM adempiere.ad_clientinfo ci
				JOIN adempiere.c_acctschema s ON s.c_acctschema_id=ci.c_acctschema1_id
				WHERE ci.ad_client_id=? AND (
				    s.costinglevel IN ('C','B') OR EXISTS (
				        SELECT 1 FROM adempiere.m_product_category_acct a
				        WHERE a.c_acctschema_id=s.c_acctschema_id AND a.costinglevel IN ('C','B')
				          AND (a.ad_org_id=0 OR a.ad_org_id=ANY(?::int[]))))
				""";
		return DB.getSQLValueEx(null, sql, scope.client(), scope.organizations()) == 0;
	}

	/**
	 * Builds a PostgreSQL array literal, for example [3, 7] becomes "{3,7}" and an empty list
	 * becomes "{}".
	 */
	private static String intArray(List<Integer> values) {
		return values.stream().map(String::valueOf).collect(Collectors.joining(",", "{", "}"));
	}

	/**
	 * A missing field permission ends in false through the caught SecurityException. Any active
	 * record-access rule on a source table, held by the role or any role it includes, also makes
	 * the source unreadable.
	 */
	private static boolean canRead(Properties ctx, Source source) {
		try {
			fields(ctx, "M_Product", "Value", "Name");
			String tableList = switch (source) {
				case TRANSACTIONS -> { fields(ctx, "M_Transaction", "M_Product_ID", "MovementDate", "MovementQty"); yield "{m_product,m_transaction}"; }
				case COST_DETAIL -> { fields(ctx, "M_CostDetail", "M_Product_ID", "DateAcct", "Qty", "CumulatedQty"); yield "{m_product,m_costdetail}"; }
				case LOCATIONS -> {
					fields(ctx, "M_Storage", "M_Product_ID", "QtyOnHand", "M_Locator_ID", "M_AttributeSetInstance_ID");
					fields(ctx, "M_Locator", "Value"); fields(ctx, "M_Warehouse", "Name"); fields(ctx, "M_AttributeSetInstance", "Lot");
					yield "{m_product,m_storage,m_locator,m_warehouse,m_attributesetinstance}";
				}
			};
			int roleId = AssistantSecurity.requireRole(ctx).getAD_Role_ID();
			// UNION removes duplicates, so cycles of included roles end the recursion.
			return DB.getSQLValueEx(null, """
					WITH RECURSIVE roles(id) AS (
					  SELECT ?::numeric UNION
					  SELECT i.included_role_id FROM adempiere.ad_role_included i
					  JOIN roles r ON r.id=i.ad_role_id WHERE i.isactive='Y'
					)
					SELECT count(*) FROM adempiere.ad_record_access a JOIN roles r ON r.id=a.ad_role_id
					JOIN adempiere.ad_table t ON t.ad_table_id=a.ad_table_id
					WHERE a.isactive='Y' AND lower(t.tablename)=ANY(?::text[])
					""", roleId, tableList) == 0;
		} catch (SecurityException noSourceAccess) {
			return false;
		}
	}

	private static void fields(Properties ctx, String table, String... columns) {
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID(table), columns);
	}
	private static void checkYear(int year) { if (year < 2000 || year > 2200) throw new IllegalArgumentException("Año inválido."); }
	/**
	 * Keeps the SQLException as the cause, with a fixed user-facing message.
	 */
	private static AdempiereException queryFailure(SQLException failure) {
		return new AdempiereException("No fue posible consultar el stock negativo.", failure);
	}
}
