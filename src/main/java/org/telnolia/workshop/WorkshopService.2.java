/*
 * Builds the read-only views of a workshop (taller): a paged order board, team order lists, order
 * details, activities, materials and a projected material plan. Every query runs inside
 * `WorkshopPolicy` checks, and some also run inside `AssistantSecurity.readAuthorized`, before any
 * SQL touches the order, invoice, activity or material tables. Results come back as `Row` maps
 * keyed by lower-case column labels, and callers read them through the typed accessors.
 * `materialPlan` chains the other reads: orders, then their permitted activities, then materials,
 * then stock. It then walks the materials in promise-date order so each line sees the balance left
 * by earlier ones.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopService {

	/**
	 * Holds per-table column lists as comma-separated text; `boardPage` appends the
	 * `AJ_WorkshopOrder` entry to the key columns for both the access check and the projection.
	 */
	private static final Map<String, String> FIELDS = new LinkedHashMap<>();
	/**
	 * Row keys are stored lower-case, and every accessor lower-cases its argument, so
	 * `id("M_Product_ID")` and `id("m_product_id")` read the same entry; missing or null values
	 * give "", 0 or zero instead of throwing.
	 */
	public static final class Row extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;
		public String text(String key) { Object v = get(key.toLowerCase()); return v == null ? "" : v.toString(); }
		public int id(String key) { Object v = get(key.toLowerCase()); return v instanceof Number ? ((Number) v).intValue() : 0; }
		/**
		 * Parses through `toString`, so any numeric type works, but non-numeric text throws
		 * `NumberFormatException`.
		 */
		public BigDecimal number(String key) { Object v = get(key.toLowerCase()); return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString()); }
		/**
		 * Accepts both the 'Y' flag text and a JDBC `Boolean` true, whose `toString` is "true".
		 */
		public boolean yes(String key) { return "Y".equals(text(key)) || "true".equals(text(key)); }
	}
	/**
	 * Immutable snapshot of one board page; the constructor copies the rows and stage counts so
	 * later changes to the caller's collections do not leak in.
	 */
	public static final class BoardPage {
		public final List<Row> rows;
		public final int page;
		public final int pages;
		public final int total;
		public final int activeTotal;
		public final Map<String, Integer> stageCounts;
		private BoardPage(List<Row> rows, int page, int pages, int total, int activeTotal,
				Map<String, Integer> stageCounts) {
			this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
			this.page = page;
			this.pages = pages;
			this.total = total;
			this.activeTotal = activeTotal;
			this.stageCounts = Collections.unmodifiableMap(new LinkedHashMap<>(stageCounts));
		}
	}
	/**
	 * Runs two queries over the same FROM/WHERE text: a grouped count that yields totals per
	 * stage, and a 30-row page. Both bind the same parameters in the same order.
	 */
	public BoardPage boardPage(Properties ctx, boolean invoiced, boolean completedOnly, Timestamp from,
			Timestamp until, int page) {
		if (page < 0) throw new IllegalArgumentException("La página del tablero no puede ser negativa.");
		// The period is half-open, from inclusive and until exclusive, so equal bounds would
		// select nothing and are rejected.
		if (from != null && until != null && !from.before(until)) throw new IllegalArgumentException("Revisa el período del tablero.");
		return AssistantSecurity.readAuthorized(ctx, () -> {
			MRole role = WorkshopPolicy.require(ctx, false);
			String columns = "AJ_WorkshopOrder_ID,AD_Client_ID,AD_Org_ID," + FIELDS.get("AJ_WorkshopOrder");
			// Column access is checked for every column that either query reads, before any SQL is
			// built, so a missing permission fails before touching the database.
			WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, columns.split(","));
			WorkshopPolicy.columns(ctx, "C_Invoice", false, "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID",
					"AJ_WorkshopOrder_ID", "IsActive", "IsSOTrx", "DocStatus", "DateInvoiced", "DocumentNo",
					"IsPaid");
			WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID", "AD_Client_ID",
					"AD_Org_ID", "IsActive", "IsDone");
			String orgWhere = role.getOrgWhere(false);
			// Latest sales invoice per order; drafted as 'DR' unless every candidate is completed or closed
			String joins = " FROM adempiere.AJ_WorkshopOrder o LEFT JOIN LATERAL "
					+ "(SELECT candidate.C_Invoice_ID,candidate.DateInvoiced,candidate.DocumentNo,"
					+ "candidate.board_status AS DocStatus,candidate.invoice_paid FROM "
					+ "(SELECT i.C_Invoice_ID,i.DateInvoiced,i.DocumentNo,"
					+ "CASE WHEN BOOL_AND(i.DocStatus IN ('CO','CL')) OVER() THEN i.DocStatus ELSE 'DR' END "
					+ "AS board_status,BOOL_AND(i.IsPaid='Y' AND i.DocStatus IN ('CO','CL')) OVER() AS "
					+ "invoice_paid,BOOL_AND(i.DocStatus IN ('CO','CL')) OVER() AS all_completed FROM "
					+ "adempiere.C_Invoice i WHERE i.AD_Client_ID=o.AD_Client_ID AND i.AD_Org_ID=o.AD_Org_ID "
					+ "AND i.IsActive='Y' AND i.IsSOTrx='Y' AND i.DocStatus NOT IN ('VO','RE') AND "
					+ "((i.C_Invoice_ID=o.C_Invoice_ID AND COALESCE(i.AJ_WorkshopOrder_ID,0) IN (0,o.AJ_WorkshopOrder_ID)) "
					+ "OR i.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID) ) candidate "
					+ (completedOnly ? "WHERE candidate.all_completed " : "") + "ORDER BY "
					+ "candidate.DateInvoiced DESC,candidate.C_Invoice_ID DESC LIMIT 1) invoice ON TRUE ";
			// Keeps orders of org 0 or of an organization owned by the same client, then narrows
			// by the role's org rule. `invoiced` chooses orders that do or do not have a surviving
			// lateral invoice candidate.
			String filters = "WHERE o.AD_Client_ID=? AND (o.AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org "
					+ "owner WHERE owner.AD_Org_ID=o.AD_Org_ID AND owner.AD_Client_ID=o.AD_Client_ID)) "
					+ (orgWhere == null ? ""
							: "AND (" + orgWhere.replace("AD_Org_ID", "o.AD_Org_ID") + ") ")
					+ "AND invoice.C_Invoice_ID IS " + (invoiced ? "NOT " : "") + "NULL";
			List<Object> parameters = new ArrayList<>();
			parameters.add(Env.getAD_Client_ID(ctx));
			// Invoiced boards filter on the chosen invoice's date, others on the order date; the
			// bounds are appended as `?` so they follow the client id in `parameters`.
			String date = invoiced ? "invoice.DateInvoiced" : "o.DateDoc";
			if (from != null) { filters += " AND " + date + ">=?"; parameters.add(from); }
			if (until != null) { filters += " AND " + date + "<?"; parameters.add(until); }
			String relation = joins + filters;
			int total = 0;
			int activeTotal = 0;
			Map<String, Integer> stageCounts = new LinkedHashMap<>();
			// Stage 'L' absorbs inactive or delivered orders whatever their `WorkshopStatus`;
			// `active_count` counts only undelivered rows, so `activeTotal` can be below `total`.
			String counts = "SELECT CASE WHEN o.IsActive='N' OR o.IsDelivered='Y' THEN 'L' ELSE "
					+ "o.WorkshopStatus END AS board_stage,COUNT(*) AS stage_count,"
					+ "COUNT(*) FILTER(WHERE o.IsDelivered='N') AS active_count" + relation + " GROUP BY 1";
			try (var statement = DB.prepareStatement(counts, null)) {
				int index = 1;
				for (Object value : parameters) statement.setObject(index++, value);
				try (var groups = statement.executeQuery()) {
					while (groups.next()) {
						int count = groups.getInt("stage_count");
						stageCounts.put(groups.getString("board_stage"), count);
						// `addExact` throws `ArithmeticException` instead of wrapping if the
						// summed group counts overflow an int.
						total = Math.addExact(total, count);
						activeTotal = Math.addExact(activeTotal, groups.getInt("active_count"));
					}
				}
			} catch (SQLException ex) {
				throw new IllegalStateException("No se pudieron contar las órdenes del tablero del taller.", ex);
			}
			// Ceiling division by the page size 30 in long arithmetic, never below 1; for example,
			// 61 orders give (61+29)/30 = 3 pages, and 0 orders still give 1.
			int pages = Math.max(1, (int) ((total + 29L) / 30L));
			// An out-of-range page is clamped to the last one: asking for page 5 of 3 pages
			// returns page 2.
			int current = Math.min(page, pages - 1);
			String projection = Arrays.stream(columns.split(",")).map(column -> "o." + column)
					.collect(Collectors.joining(","));
			// Ties on date fall back to descending order id so paging is stable; non-invoiced
			// boards list still-open, undelivered, non-'L' orders first.
			String order = invoiced ? "invoice.DateInvoiced DESC,o.AJ_WorkshopOrder_ID DESC"
					: "CASE WHEN o.IsActive='Y' AND o.IsDelivered='N' AND o.WorkshopStatus<>'L' THEN 0 ELSE 1 END,"
					+ "o.DateDoc DESC,o.AJ_WorkshopOrder_ID DESC";
			// Adds per-order counts of active activities and of those not done; it binds no
			// parameters, so inserting it does not shift the `?` positions shared with the count
			// query.
			String workJoin = "LEFT JOIN LATERAL (SELECT COUNT(*) FILTER(WHERE a.IsDone='N') AS pending_activities,"
					+ "COUNT(*) AS active_activities FROM adempiere.AJ_WorkshopActivity a WHERE "
					+ "a.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID AND a.AD_Client_ID=o.AD_Client_ID AND "
					+ "a.AD_Org_ID=o.AD_Org_ID AND a.IsActive='Y') work ON TRUE ";
			// `has_pending_work` and `work_completed` are computed in SQL from the lateral counts;
			// an order counts as completed only when nothing is pending and it is inactive,
			// delivered or in stage 'L'.
			String sql = "SELECT " + projection + ",invoice.DateInvoiced AS invoice_date,"
					+ "invoice.DocumentNo AS invoice_documentno,invoice.DocStatus AS invoice_docstatus,"
					+ "invoice.C_Invoice_ID AS invoice_id,invoice.invoice_paid AS invoice_paid,"
					+ "work.pending_activities,work.active_activities,(work.pending_activities>0) AS "
					+ "has_pending_work,(work.pending_activities=0 AND (o.IsActive='N' OR o.IsDelivered='Y' OR "
					+ "o.WorkshopStatus='L')) AS work_completed" + joins + workJoin + filters
					+ " ORDER BY " + order + " LIMIT 30 OFFSET ?";
			List<Row> result = new ArrayList<>();
			try (var statement = DB.prepareStatement(sql, null)) {
				int index = 1;
				for (Object value : parameters) statement.setObject(index++, value);
				// The OFFSET is the last placeholder, after the filter parameters; `current` times
				// 30 is computed as a long.
				statement.setLong(index, current * 30L);
				try (var rows = statement.executeQuery()) {
					while (rows.next()) {
						Row row = new Row();
						// Labels are lower-cased to match the `Row` accessor convention, so
						// aliases such as `invoice_id` are read as written.
						for (int column = 1; column <= rows.getMetaData().getColumnCount(); column++)
							row.put(rows.getMetaData().getColumnLabel(column).toLowerCase(),
									rows.getObject(column));
						result.add(row);
					}
				}
			} catch (SQLException ex) {
				throw new IllegalStateException("No se pudo consultar la página del tablero del taller.", ex);
			}
			return new BoardPage(result, current, pages, total, activeTotal, stageCounts);
		});
	}
	/**
	 * Both bounds are required here, unlike the board; orders qualify if they are still open, or
	 * if one of their active activities was marked done with `Updated` inside the period.
	 */
	public List<Row> teamOrders(Properties ctx, Timestamp from, Timestamp until) {
		if (from == null || until == null || !from.before(until))
			throw new IllegalArgumentException("Revisa el período de Equipo.");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID", "AD_Client_ID",
				"AD_Org_ID", "IsActive", "IsDone", "Updated");
		return list(ctx, "AJ_WorkshopOrder", "IsActive='Y' AND ((IsDelivered='N' AND WorkshopStatus<>'L') "
				+ "OR EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopActivity a WHERE "
				+ "a.AJ_WorkshopOrder_ID=AJ_WorkshopOrder.AJ_WorkshopOrder_ID AND "
				+ "a.AD_Client_ID=AJ_WorkshopOrder.AD_Client_ID AND "
				+ "a.AD_Org_ID=AJ_WorkshopOrder.AD_Org_ID AND a.IsActive='Y' AND a.IsDone='Y' AND "
				+ "a.Updated>=? AND a.Updated<?))", new Object[] { from, until },
				"DateDoc DESC,AJ_WorkshopOrder_ID DESC", 0, 101, false);
	}
	/**
	 * `requireOrder` runs first so an inaccessible id fails there; if `list` then returns nothing,
	 * the caller gets `IllegalArgumentException` rather than null.
	 */
	public Row order(Properties ctx, int id) {
		WorkshopPolicy.requireOrder(ctx, id, null, false, false);
		return list(ctx, "AJ_WorkshopOrder", "AJ_WorkshopOrder_ID=?", new Object[] { id },
				"AJ_WorkshopOrder_ID", 0, 1, false).stream().findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Orden no disponible."));
	}
	/**
	 * Answers false rather than throwing for the soft cases: no write-level org access, or a
	 * non-zero organization that is not exactly one active row of the order's client.
	 */
	public boolean canEditOrder(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			PO order = WorkshopPolicy.requireOrder(ctx, id, null, false, false);
			MRole role = WorkshopPolicy.require(ctx, false);
			if (!role.isOrgAccess(order.getAD_Org_ID(), true)) return false;
			if (order.getAD_Org_ID() > 0 && DB.getSQLValueEx(null,
					"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
					order.getAD_Org_ID(), order.getAD_Client_ID()) != 1) return false;
			// Once a current invoice exists the order is treated as not editable, whatever the
			// role allows.
			return !WorkshopPolicy.hasCurrentInvoice(ctx, order, null);
		});
	}
	public Row currentInvoice(Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> WorkshopPolicy.currentInvoice(ctx,
				WorkshopPolicy.requireOrder(ctx, id, null, false, false), null));
	}
	/**
	 * The order check precedes the activity query, so activities of a forbidden order are never
	 * read.
	 */
	public List<Row> activities(Properties ctx, int id) {
		WorkshopPolicy.requireOrder(ctx, id, null, false, false);
		return list(ctx, "AJ_WorkshopActivity", "AJ_WorkshopOrder_ID=? AND IsActive='Y'", new Object[] { id },
				"AJ_WorkshopActivity_ID", 0, 501, false);
	}
	/**
	 * Resolves the ids through the order `list` first and queries activities only for ids that
	 * came back, so ids that `list` does not return contribute nothing.
	 */
	public List<Row> activities(Properties ctx, List<Integer> ids) {
		if (ids.isEmpty()) return new ArrayList<>();
		if (ids.size() > 101) throw new IllegalArgumentException("Consulta demasiadas órdenes.");
		String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
		List<Row> allowed = list(ctx, "AJ_WorkshopOrder", "AJ_WorkshopOrder_ID IN (" + marks + ")", ids.toArray(),
				"AJ_WorkshopOrder_ID", 0, 101, false);
		List<Integer> valid = new ArrayList<>();
		for (Row row : allowed) valid.add(row.id("AJ_WorkshopOrder_ID"));
		// Returning early avoids building an `IN ()` clause with no placeholders.
		if (valid.isEmpty()) return new ArrayList<>();
		marks = String.join(",", Collections.nCopies(valid.size(), "?"));
		return list(ctx, "AJ_WorkshopActivity", "AJ_WorkshopOrder_ID IN (" + marks + ") AND IsActive='Y'",
				valid.toArray(), "AJ_WorkshopOrder_ID,AJ_WorkshopActivity_ID", 0, 2001, false);
	}
	/**
	 * Checks the activity record itself and then its parent order before reading its materials.
	 */
	public List<Row> materials(Properties ctx, int activityId) {
		PO a = po(ctx, "AJ_WorkshopActivity", activityId, null);
		WorkshopPolicy.record(ctx, a, false);
		WorkshopPolicy.requireOrder(ctx, value(a, "AJ_WorkshopOrder_ID"), null, false, false);
		return list(ctx, "AJ_WorkshopMaterial", "AJ_WorkshopActivity_ID=? AND IsActive='Y'",
				new Object[] { activityId }, "AJ_WorkshopMaterial_ID", 0, 201, false);
	}
	/**
	 * Reuses `activities(ctx, orderId)` for the order check; the empty case returns early so no
	 * empty `IN ()` is built.
	 */
	public List<Row> orderMaterials(Properties ctx, int orderId) {
		List<Row> allowed = activities(ctx, orderId);
		if (allowed.isEmpty()) return new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (Row a : allowed) ids.add(a.id("AJ_WorkshopActivity_ID"));
		String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
		return list(ctx, "AJ_WorkshopMaterial", "AJ_WorkshopActivity_ID IN (" + marks + ") AND IsActive='Y'",
				ids.toArray(), "AJ_WorkshopActivity_ID,AJ_WorkshopMaterial_ID", 0, 2001, false);
	}
	/**
	 * Duplicate order ids collapse to the last `Row` given for them, and only orders whose
	 * activities pass the access filter contribute materials.
	 */
	public List<Row> materialPlan(Properties ctx, List<Row> orders) {
		if (orders.size() > 101) throw new IllegalArgumentException("Acota la selección a 100 órdenes.");
		Map<Integer, Row> parents = new LinkedHashMap<>();
		for (Row order : orders) parents.put(order.id("AJ_WorkshopOrder_ID"), order);
		List<Row> activities = activities(ctx, new ArrayList<>(parents.keySet()));
		if (activities.isEmpty()) return new ArrayList<>();
		Map<Integer, Row> tasks = new LinkedHashMap<>();
		for (Row activity : activities) tasks.put(activity.id("AJ_WorkshopActivity_ID"), activity);
		// The 2001 bounds are one more than the 2000 accepted, so a result that reaches the bound
		// trips these checks instead of being silently cut.
		if (activities.size() > 2000) throw new IllegalArgumentException("Acota la consulta: hay más de 2.000 actividades.");
		String marks = String.join(",", Collections.nCopies(tasks.size(), "?"));
		List<Row> materials = list(ctx, "AJ_WorkshopMaterial", "AJ_WorkshopActivity_ID IN (" + marks + ") AND IsActive='Y'",
				tasks.keySet().toArray(), "AJ_WorkshopMaterial_ID", 0, 2001, false);
		if (materials.size() > 2000) throw new IllegalArgumentException("Acota la consulta: hay más de 2.000 materiales.");
		// Configs are ordered by `AD_Org_ID`, which matters for the warehouse fallback below.
		List<Row> configs = list(ctx, "AJ_WorkshopConfig", "IsActive='Y'", new Object[0], "AD_Org_ID,AJ_WorkshopConfig_ID",
				0, 1001, false);
		Set<Integer> products = new LinkedHashSet<>();
		for (Row m : materials) if (m.id("M_Product_ID") > 0) products.add(m.id("M_Product_ID"));
		Map<Integer, String> names = productNames(ctx, products);
		Map<String, BigDecimal> stocks = new LinkedHashMap<>();
		List<Row> result = new ArrayList<>();
		for (Row material : materials) {
			Row activity = tasks.get(material.id("AJ_WorkshopActivity_ID"));
			Row order = parents.get(activity.id("AJ_WorkshopOrder_ID"));
			if (material.id("AD_Org_ID") != order.id("AD_Org_ID") || activity.id("AD_Org_ID") != order.id("AD_Org_ID"))
				throw new SecurityException("Material fuera de la organización de su orden.");
			int warehouse = order.id("M_Warehouse_ID");
			if (warehouse == 0) {
				// Fall back to the last matching configuration warehouse (shared or same organization)
				for (Row config : configs) {
					// Later matches overwrite earlier ones, so with configs for org 0 (warehouse
					// 5) and org 12 (warehouse 9), an order of org 12 gets 9 and an order of org 7
					// gets 5.
					if ((config.id("AD_Org_ID") == 0 || config.id("AD_Org_ID") == order.id("AD_Org_ID"))
							&& config.id("M_Warehouse_ID") > 0)
						warehouse = config.id("M_Warehouse_ID");
				}
			}
			material.put("aj_workshoporder_id", order.id("AJ_WorkshopOrder_ID"));
			material.put("documentno", order.text("DocumentNo"));
			material.put("datepromised", order.get("datepromised"));
			material.put("activityname", activity.text("Name"));
			material.put("m_warehouse_id", warehouse);
			int product = material.id("M_Product_ID");
			// Materials without a product get a placeholder name; the name map is consulted only
			// for positive ids.
			material.put("productname", product > 0 ? names.get(product) : "Selecciona un producto real");
			result.add(material);
		}
		// Stock is looked up once for all rows, keyed "org:warehouse:product", with a ":onhand"
		// suffix for the on-hand figure.
		stocks.putAll(stocks(ctx, result));
		for (Row m : result) {
			String key = m.id("AD_Org_ID") + ":" + m.id("M_Warehouse_ID") + ":" + m.id("M_Product_ID");
			m.put("stock", stocks.getOrDefault(key, BigDecimal.ZERO));
			m.put("onhand", stocks.getOrDefault(key + ":onhand", BigDecimal.ZERO));
		}
		// A null promise date sorts last via the maximum timestamp; order id and material id break
		// ties so the consumption order is deterministic.
		result.sort(Comparator.comparing((Row m) -> m.get("datepromised") == null ? new Timestamp(Long.MAX_VALUE)
				: (Timestamp) m.get("datepromised")).thenComparingInt(m -> m.id("AJ_WorkshopOrder_ID"))
						.thenComparingInt(m -> m.id("AJ_WorkshopMaterial_ID")));
		// Consume stock in promise-date order to project balances and shortages per warehouse and product
		Map<String, BigDecimal> balances = new LinkedHashMap<>(stocks);
		// Tracks the physical balance per key; its first value comes from the row's "onhand",
		// which the loop above has just overwritten with the looked-up on-hand stock.
		Map<String, BigDecimal> physical = new LinkedHashMap<>();
		for (Row m : result) {
			String key = m.id("AD_Org_ID") + ":" + m.id("M_Warehouse_ID") + ":" + m.id("M_Product_ID");
			BigDecimal before = balances.getOrDefault(key, BigDecimal.ZERO);
			// Materials already consumed require nothing further, but they still pass through so
			// their key's balance is carried.
			BigDecimal required = m.yes("IsConsumed") ? BigDecimal.ZERO : m.number("QtyPlanned");
			BigDecimal after = before.subtract(required);
			m.put("required", required);
			m.put("availableprojected", after);
			BigDecimal physicalAfter = physical.getOrDefault(key, m.number("OnHand")).subtract(required);
			m.put("projected", physicalAfter);
			physical.put(key, physicalAfter);
			// Shortage is only the deficit this line adds: with before 3 and required 5, after is
			// -2, so the shortage is 2; the next line, with required 4, goes from -2 to -6 and
			// adds 4.
			m.put("shortage", after.negate().max(BigDecimal.ZERO).subtract(before.negate().max(BigDecimal.ZERO)).max(BigDecimal.ZERO));
			// For a consumed line that meets a negative balance, the whole carried deficit is
			// reported as its shortage, and the balance is reset to zero for later lines of the
			// same key.
			if (m.yes("IsConsumed") && before.signum() < 0) {
				m.put("shortage", before.negate());
				after = BigDecimal.ZERO;
			}
			balances.put(key, after);
		}
		return result;
	}
}
