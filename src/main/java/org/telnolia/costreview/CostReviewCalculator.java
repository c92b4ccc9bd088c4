/*
 * Builds one month's cost review for each cost scope (organization, product, warehouse, attribute
 * instance, accounting schema and cost type) from cost details, shipments, invoices, stock
 * movements and production lines. calculate checks its arguments, then runs the phases through
 * AssistantSecurity.readAuthorized. The phase order matters: costs fill the per-scope Snapshot
 * map, shipments builds the shipment map that sales reads, and stock and production add their own
 * findings. finish then turns each non-empty Snapshot into a month row and adds the cost and
 * monthly margin findings. Earlier month rows, matched by ScopeKey, supply the medians and
 * averages that values are compared against.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.Env;
import org.json.JSONObject;

public final class CostReviewCalculator {
	/**
	 * Result of one run: month rows and issue rows, exposed as unmodifiable views over the lists
	 * finish builds.
	 */
	public static final class Batch {
		public final List<JSONObject> months, issues;
		Batch(List<JSONObject> months, List<JSONObject> issues) {
			this.months = Collections.unmodifiableList(months); this.issues = Collections.unmodifiableList(issues);
		}
	}

	/**
	 * Order is significant: Snapshot maps its varargs onto these names by position, and snapshot()
	 * passes them in the same order. The key string is built in this order, so reordering would
	 * change every ScopeKey and break matching with stored history.
	 */
	private static final String[] DIMENSIONS = {
			"AD_Org_ID", "M_Product_ID", "M_Warehouse_ID", "M_AttributeSetInstance_ID", "C_AcctSchema_ID", "M_CostType_ID"};

	private CostReviewCalculator() {}

	/**
	 * The month may be any day; it is normalised to the first of the month. check is run before
	 * any query and again for each snapshot in finish, so it can stop a long run by throwing.
	 * history holds earlier month rows, and a null list simply means no history.
	 */
	public static Batch calculate(Properties ctx, LocalDate month, CostReviewConfig cfg, List<JSONObject> history, Runnable check) {
		// Fails fast before any authorization or query work; history is the only argument allowed
		// to be null.
		if (ctx == null || month == null || cfg == null || check == null) throw new IllegalArgumentException("Parámetros inválidos del monitor.");
		return AssistantSecurity.readAuthorized(ctx, () -> {
			CostReviewSecurity.requireProcess(ctx);
			check.run();
			CostReviewSource source = new CostReviewSource(ctx, month.withDayOfMonth(1), check);
			Calculation calculation = new Calculation(source, cfg, history);
			// shipments() must run before sales(), because sales looks invoice lines up in the
			// shipment map and falls back to "no linked shipment" when it is empty.
			calculation.costs();
			calculation.shipments();
			calculation.sales();
			calculation.stock();
			calculation.production();
			return calculation.finish();
		});
	}

	/**
	 * Mutable state for a single run, shared by all phases. snapshots keeps insertion order, so
	 * month rows come out in the order scopes were first seen, and issues collects findings from
	 * every phase in phase order.
	 */
	private static final class Calculation {
		final CostReviewSource source;
		final CostReviewConfig cfg;
		final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
		final Map<String, List<JSONObject>> history = new HashMap<>();
		final Map<Integer, Shipment> shipments = new HashMap<>();
		final List<JSONObject> issues = new ArrayList<>();

		/**
		 * Reduces prior rows to at most one per ScopeKey and month, and only for months before the
		 * reviewed one. Rows without a ScopeKey, or whose DateAcct is shorter than ten characters,
		 * are ignored. A row dated in the reviewed month or later is dropped, so a rerun does not
		 * compare against itself.
		 */
		Calculation(CostReviewSource source, CostReviewConfig config, List<JSONObject> prior) {
			this.source = source;
			this.cfg = config;
			// Keeps one earlier row per scope and month; later rows of the same month replace earlier ones
			Map<String, Map<String, JSONObject>> distinct = new HashMap<>();
			if (prior != null) for (JSONObject row : prior) {
				String date = row.optString("DateAcct");
				String key = row.optString("ScopeKey");
				if (date.length() < 10 || key.isEmpty()) continue;
				// Only the first ten characters are parsed as an ISO date, so a timestamp string
				// such as a date followed by a time still works; anything unparseable throws
				// DateTimeParseException.
				LocalDate m = LocalDate.parse(date.substring(0, 10)).withDayOfMonth(1);
				if (m.isBefore(source.from)) distinct.computeIfAbsent(key, k -> new LinkedHashMap<>())
						.put(m.toString(), row);
			}
			for (Map.Entry<String, Map<String, JSONObject>> entry : distinct.entrySet())
				history.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
		}

		/**
		 * Rebuilds each scope's unit cost through the month. A first query loads the last known
		 * price of every cost element before the month. A second query replays the month's details
		 * event by event, recording the summed unit cost after each event. Only details whose cost
		 * type is the native type for their product and source organization are used.
		 */
		void costs() {
			String columns = "d.AD_Org_ID,d.M_Product_ID,d.M_Warehouse_ID,d.M_AttributeSetInstance_ID," +
					"d.C_AcctSchema_ID,d.M_CostType_ID,d.M_CostElement_ID,d.M_CostDetail_ID,d.M_Transaction_ID," +
					"d.DateAcct,d.SeqNo,d.CurrentCostPrice,d.CurrentCostPriceLL,d.CumulatedQty,d.Qty," +
					"COALESCE(x.AD_Org_ID,d.AD_Org_ID) AS SourceOrg";
			String join = " FROM adempiere.M_CostDetail d " +
					"JOIN adempiere.M_Product p ON p.M_Product_ID=d.M_Product_ID AND p.AD_Client_ID=d.AD_Client_ID " +
					"LEFT JOIN adempiere.M_Transaction x ON x.M_Transaction_ID=d.M_Transaction_ID " +
					"AND x.AD_Client_ID=d.AD_Client_ID AND " + source.transactionScope +
					" WHERE " + source.costScope + " AND " + source.productScope +
					" AND COALESCE(p.AJ_IsCostReviewExcluded,'N')<>'Y' AND d.C_AcctSchema_ID=?";
			String dimensions = "d.AD_Org_ID,d.M_Product_ID,d.M_Warehouse_ID," +
					"d.M_AttributeSetInstance_ID,d.C_AcctSchema_ID,d.M_CostType_ID,d.M_CostElement_ID";
			// Last cost detail per element before the month gives the opening state
			String opening = "SELECT DISTINCT ON (" + dimensions + ") " + columns + join +
					" AND d.DateAcct<? ORDER BY " + dimensions +
					",d.DateAcct DESC,d.SeqNo DESC,d.M_CostDetail_ID DESC";
			source.query(opening,
					new Object[]{source.schema.getC_AcctSchema_ID(), source.from}, r -> {
				// A detail of a non-native cost type would mix costing methods into the same
				// scope, so it is skipped before it can create a snapshot.
				if (!nativeCost(r)) return;
				Snapshot snap = snapshot(r.getInt(1), r.getInt(2), r.getInt(3), r.getInt(4),
						r.getInt(5), r.getInt(6));
				snap.elements.put(r.getInt(7), unit(r));
				snap.recordLatest(r);
			});
			// Scopes without monthly activity keep the opening price as their closing cost; their
			// count stays zero, so no COST_CHANGE comparison is made for them.
			for (Snapshot row : snapshots.values()) {
				row.closing = row.currentUnit();
			}
			// Details of the same transaction share an event; a detail without a transaction is
			// its own event via its negated id. EventSeq is the lowest SeqNo in the event, so all
			// of an event's details sort together even if their own sequence numbers interleave
			// with other events.
			String eventDimensions = "d.AD_Org_ID,d.M_Product_ID,d.M_Warehouse_ID," +
					"d.M_AttributeSetInstance_ID,d.C_AcctSchema_ID,d.M_CostType_ID,d.DateAcct," +
					"CASE WHEN d.M_Transaction_ID>0 THEN d.M_Transaction_ID ELSE -d.M_CostDetail_ID END";
			String monthly = "SELECT cr.* FROM ("
					+ "SELECT " + columns + ",MIN(d.SeqNo) OVER(PARTITION BY " + eventDimensions
					+ ") AS EventSeq" + join + " AND d.DateAcct>=? AND d.DateAcct<?) cr ORDER BY "
					+ "cr.DateAcct,cr.EventSeq,cr.M_Transaction_ID,cr.SeqNo,cr.M_CostDetail_ID";
			source.query(monthly, new Object[]{
					source.schema.getC_AcctSchema_ID(), source.from, source.to}, r -> {
				if (!nativeCost(r)) return;
				Snapshot snap = snapshot(r.getInt(1), r.getInt(2), r.getInt(3), r.getInt(4),
						r.getInt(5), r.getInt(6));
				// An event groups all element details of one transaction (or one standalone detail)
				String event = r.getTimestamp(10) + ":" + (r.getInt(9) > 0
						? r.getInt(9) : "d" + r.getInt(8));
				// When the event changes, the previous event is complete and its summed unit is
				// observed before this detail is applied. Elements not touched by the new event
				// keep their earlier price.
				if (snap.event != null && !snap.event.equals(event)) snap.observe();
				snap.elements.put(r.getInt(7), unit(r));
				snap.event = event;
				snap.recordLatest(r);
			});
			// The last event of each scope has no successor to trigger observe(), so it is flushed
			// here.
			for (Snapshot row : snapshots.values()) if (row.event != null) row.observe();
		}

		BigDecimal closingQuantity(ResultSet r) throws SQLException {
			BigDecimal opening = r.getBigDecimal(14);
			BigDecimal movement = r.getBigDecimal(15);
			return opening == null || movement == null ? null : opening.add(movement);
		}

		/**
		 * Returns true only when the row's cost type (column 6) equals the native type for its
		 * product and SourceOrg.
		 */
		boolean nativeCost(ResultSet r) throws SQLException {
			return r.getInt(6) == source.nativeType(r.getInt(2), r.getInt("SourceOrg"));
		}

		/**
		 * Unit price of one element is CurrentCostPrice plus CurrentCostPriceLL, for example 10
		 * plus 2 gives 12. Returns null if either is null, so currentUnit() will treat the whole
		 * scope as incomplete.
		 */
		BigDecimal unit(ResultSet r) throws SQLException {
			BigDecimal cost = r.getBigDecimal(12), costLL = r.getBigDecimal(13);
			return cost == null || costLL == null ? null : cost.add(costLL);
		}

		/**
		 * Loads candidate shipment lines and fills in their native cost and physical movement. It
		 * aborts the whole run if a native-type detail of a candidate lies outside the user's cost
		 * scope. Lines dated in the month that have a physical movement but no native cost detail
		 * are reported as MISSING_COST.
		 */
		void shipments() {
			source.query(source.candidates(), source.candidateParameters(), r -> {
				Shipment shipment = new Shipment(r.getInt(1), r.getInt(2), r.getInt(3), r.getInt(4),
						r.getInt(5), r.getBigDecimal(6), r.getBigDecimal(7), r.getDate(8).toLocalDate());
				shipment.type = source.nativeType(shipment.product, shipment.org);
				shipments.put(shipment.id, shipment);
			});
			// Native cost details outside the user's access make the shipment cost unverifiable
			String denied = "WITH candidates AS (" + source.candidates() + ") SELECT DISTINCT c.M_InOutLine_ID,d.M_CostType_ID " +
					"FROM adempiere.M_CostDetail d JOIN candidates c ON c.M_InOutLine_ID=d.M_InOutLine_ID " +
					"AND c.M_Product_ID=d.M_Product_ID " +
					"WHERE d.AD_Client_ID=? AND d.C_AcctSchema_ID=? AND NOT(" + source.costScope + ")";
			// Parameter order follows the SQL text: the two date pairs for the candidates CTE come
			// first, then client and schema for the outer WHERE.
			source.query(denied, new Object[]{source.from, source.to, source.from, source.to,
					Env.getAD_Client_ID(source.ctx), source.schema.getC_AcctSchema_ID()}, r -> {
				Shipment shipment = shipments.get(r.getInt(1));
				// Only details of the shipment's own native type block the run; inaccessible
				// details of other cost types are ignored.
				if (shipment != null && shipment.type == r.getInt(2)) throw new SecurityException(
						"No tiene acceso a todos los detalles necesarios para verificar el costo del despacho.");
			});
			// Per line and cost type this gives the detail count, the sum of amounts rounded to
			// the schema's costing precision, and the lowest detail id, which is used as the
			// source record.
			String sql = "WITH candidates AS (" + source.candidates() + ") " +
					"SELECT d.M_InOutLine_ID,d.M_Product_ID,d.M_CostType_ID,COUNT(*)," +
					"SUM(ROUND(COALESCE(d.CostAmt,0)+COALESCE(d.CostAdjustment,0)+" +
					"COALESCE(d.CostAmtLL,0)+COALESCE(d.CostAdjustmentLL,0)," +
					source.schema.getCostingPrecision() + ")),MIN(d.M_CostDetail_ID) " +
					"FROM adempiere.M_CostDetail d JOIN candidates c " +
					"ON c.M_InOutLine_ID=d.M_InOutLine_ID AND c.M_Product_ID=d.M_Product_ID " +
					"WHERE " + source.costScope + " AND d.C_AcctSchema_ID=? " +
					"GROUP BY d.M_InOutLine_ID,d.M_Product_ID,d.M_CostType_ID";
			source.query(sql, new Object[]{source.from, source.to, source.from, source.to,
					source.schema.getC_AcctSchema_ID()}, r -> {
				Shipment shipment = shipments.get(r.getInt(1));
				// Rows for another product or a non-native cost type are discarded, so details
				// stays 0 and cost() falls back to the manual price or null.
				if (shipment != null && shipment.product == r.getInt(2)
						&& shipment.type == r.getInt(3)) {
					shipment.details = r.getInt(4); shipment.nativeCost = r.getBigDecimal(5);
					shipment.costRecord = r.getInt(6);
				}
			});
			// A line counts as physically moved only if it has a transaction with non-zero
			// quantity. The lowest such transaction id is kept as evidence.
			String physical = "WITH candidates AS (" + source.candidates() + ") " +
					"SELECT x.M_InOutLine_ID,MIN(x.M_Transaction_ID) " +
					"FROM adempiere.M_Transaction x JOIN candidates c " +
					"ON c.M_InOutLine_ID=x.M_InOutLine_ID AND c.M_Product_ID=x.M_Product_ID " +
					"WHERE " + source.transactionScope + " AND x.MovementQty<>0 " +
					"GROUP BY x.M_InOutLine_ID";
			source.query(physical, source.candidateParameters(), r -> {
				Shipment shipment = shipments.get(r.getInt(1));
				if (shipment != null) shipment.transaction = r.getInt(2);
			});
			// Candidates may be dated outside the month, but only lines dated within it, with a
			// movement and no native detail, are reported.
			for (Shipment line : shipments.values()) if (!line.date.isBefore(source.from)
					&& line.date.isBefore(source.to) && line.transaction > 0 && line.details == 0) {
				Snapshot row = snapshot(line.org, line.product, line.warehouse, line.asi,
						source.schema.getC_AcctSchema_ID(), line.type);
				issues.add(issue(row, "MISSING_COST", "M_InOutLine", line.id, line.date,
						null, null, null, "Despacho completado con movimiento físico y sin detalles del costo nativo.",
						new JSONObject().put("M_InOutLine_ID", line.id).put("M_Transaction_ID", line.transaction)
								.put("ManualCostOverride", line.override())));
			}
		}

		/**
		 * Checks each completed customer invoice line of the month against its linked shipment.
		 * Lines that cannot be costed or valued are counted under a skip reason. Valid lines add
		 * their revenue and shipment cost to the scope, and each line's margin is compared with
		 * the scope's median historical margin.
		 */
		void sales() {
			String sql = "SELECT il.C_InvoiceLine_ID,il.AD_Org_ID,il.M_Product_ID,il.M_InOutLine_ID," +
					"il.QtyInvoiced,il.LineNetAmt,il.C_Tax_ID,il.TaxAmt,i.DateAcct,i.C_Currency_ID," +
					"i.C_ConversionType_ID,i.IsTaxIncluded,io.M_Warehouse_ID,l.M_AttributeSetInstance_ID," +
					"l.MovementQty,l.M_Product_ID AS ShipmentProduct,io.DocStatus AS ShipmentStatus," +
					"io.MovementType,io.IsSOTrx AS ShipmentSales,dt.DocBaseType FROM adempiere.C_InvoiceLine il " +
					"JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID " +
					"AND i.AD_Client_ID=il.AD_Client_ID JOIN adempiere.C_DocType dt " +
					"ON dt.C_DocType_ID=i.C_DocType_ID AND dt.AD_Client_ID IN(0,i.AD_Client_ID) " +
					"JOIN adempiere.M_Product p ON p.M_Product_ID=il.M_Product_ID AND p.AD_Client_ID=il.AD_Client_ID " +
					"LEFT JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=il.M_InOutLine_ID " +
					"AND l.AD_Client_ID=il.AD_Client_ID AND " + source.shipmentScope +
					" LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID " +
					"AND io.AD_Client_ID=l.AD_Client_ID AND " + source.shipmentHeaderScope +
					" WHERE " + source.invoiceScope + " AND " + source.invoiceHeaderScope +
					" AND " + source.productScope + " AND i.IsSOTrx='Y' AND i.DocStatus IN('CO','CL') AND dt.DocBaseType='ARI' AND COALESCE(p.AJ_IsCostReviewExcluded,'N')<>'Y' " +
					"AND i.DateAcct>=? AND i.DateAcct<? ORDER BY i.DateAcct,il.C_InvoiceLine_ID";
			source.query(sql, new Object[]{source.from, source.to}, r -> {
				int org = r.getInt("AD_Org_ID"), product = r.getInt("M_Product_ID"), id = r.getInt("C_InvoiceLine_ID");
				Shipment line = shipments.get(r.getInt("M_InOutLine_ID"));
				// Without a linked shipment, the warehouse and attribute instance from the left
				// joins read as 0. Without one, or when it holds another product, the cost type is
				// resolved from the invoice line's product and organization.
				Snapshot row = snapshot(org, product, r.getInt("M_Warehouse_ID"),
						r.getInt("M_AttributeSetInstance_ID"), source.schema.getC_AcctSchema_ID(),
						line == null || line.product != product ? source.nativeType(product, org) : line.type);
				String reason = null;
				// Reasons are checked in order and the first one wins. For example, a line whose
				// quantity differs from its shipment is skipped for quantity even if it also has
				// no cost.
				if (line == null || line.product != product) reason = "Sin despacho de venta completado enlazado al mismo producto";
				else if (r.getBigDecimal("QtyInvoiced").compareTo(line.qty) != 0) reason = "La cantidad facturada difiere del despacho";
				else if (line.transaction <= 0) reason = "El despacho no tiene movimiento físico autorizado";
				BigDecimal cost = line == null ? null : line.cost();
				if (reason == null && cost == null) reason = "Sin costo nativo ni precio manual positivo";
				// Revenue is only computed once the line is otherwise valid; a null from
				// source.revenue is recorded as unverifiable conversion or net amount.
				BigDecimal revenue = reason == null ? source.revenue(r) : null;
				if (reason == null && revenue == null) reason = "Sin tasa de conversión o importe neto verificable";
				if (reason == null && revenue.signum() == 0) reason = "Importe de venta cero; margen no calculable";
				if (reason != null) { row.skip(reason); return; }
				row.valid++;
				row.sales = row.sales.add(revenue);
				row.shipmentCost = row.shipmentCost.add(cost);
				row.salesRecord = id;
				row.salesDate = r.getDate("DateAcct").toLocalDate();
				// Per-line evidence is kept beside the monthly totals; finish compares the totals
				// again as a weighted monthly margin.
				row.recordSalesQuantity(line.qty, revenue);
				BigDecimal actual = CostReviewMath.margin(revenue, cost);
				BigDecimal reference = reference(row, "Margin");
				compare(row, "MARGIN_CHANGE", "C_InvoiceLine", id, row.salesDate, actual, reference,
						cfg.marginThreshold, "Margen de línea de factura fuera del historial de esta dimensión.",
						new JSONObject().put("M_InOutLine_ID", line.id).put("SalesAmt", revenue)
								.put("ShipmentCost", cost).put("ManualCostOverride", line.override())
								.put("Basis", "INVOICE_LINE"));
			});
		}

		/**
		 * Tracks running physical balances per organization, product, warehouse and attribute
		 * instance, and reports negative stock. The opening balance is the sum of all earlier
		 * movements. Month movements are then replayed in date and transaction order. Each
		 * dimension gets at most one issue, which keeps the lowest balance reached.
		 */
		void stock() {
			String join = " FROM adempiere.M_Transaction x JOIN adempiere.M_Locator loc " +
					"ON loc.M_Locator_ID=x.M_Locator_ID AND loc.AD_Client_ID=x.AD_Client_ID WHERE " +
					source.transactionScope + " AND " + source.locatorScope;
			String dimensions = "x.AD_Org_ID,x.M_Product_ID,loc.M_Warehouse_ID,x.M_AttributeSetInstance_ID";
			Map<String, BigDecimal> balances = new HashMap<>();
			// One negative stock issue per dimension, updated with the lowest balance reached
			Map<String, JSONObject> episodes = new LinkedHashMap<>();
			source.query("SELECT " + dimensions + ",SUM(x.MovementQty),MAX(x.M_Transaction_ID)" + join +
					" AND x.MovementDate<? GROUP BY " + dimensions, new Object[]{source.from}, r -> {
				String key = stockKey(r);
				BigDecimal balance = r.getBigDecimal(5);
				balances.put(key, balance);
				if (balance.signum() < 0) {
					// Stock snapshots use schema and cost type 0, so they are separate scopes from
					// cost scopes. finish drops them as empty months, but their key still
					// identifies the issue.
					Snapshot row = snapshot(r.getInt(1), r.getInt(2), r.getInt(3), r.getInt(4), 0, 0);
					JSONObject found = issue(row, "NEGATIVE_STOCK", "M_Transaction", r.getInt(6),
							source.from, balance, BigDecimal.ZERO, null,
							"El mes comienza con existencia física negativa.",
							new JSONObject().put("Basis", "OPENING_BALANCE")
									.put("OpeningBalance", balance).put("LowestBalance", balance));
					episodes.put(key, found);
					issues.add(found);
				}
			});
			source.query("SELECT " + dimensions + ",x.MovementQty,x.MovementDate,x.M_Transaction_ID" + join +
					" AND x.MovementDate>=? AND x.MovementDate<? ORDER BY x.MovementDate,x.M_Transaction_ID",
					new Object[]{source.from, source.to}, r -> {
				String key = stockKey(r);
				// A dimension with no earlier movements starts at zero. For example, opening 5 and
				// a movement of -8 give -3, which opens an issue.
				BigDecimal before = balances.getOrDefault(key, BigDecimal.ZERO);
				BigDecimal after = before.add(r.getBigDecimal(5));
				balances.put(key, after);
				if (after.signum() < 0) {
					Snapshot row = snapshot(r.getInt(1), r.getInt(2), r.getInt(3), r.getInt(4), 0, 0);
					JSONObject found = episodes.get(key);
					if (found == null) {
						found = issue(row, "NEGATIVE_STOCK", "M_Transaction", r.getInt(7), r.getDate(6).toLocalDate(),
								after, BigDecimal.ZERO, null, "Existencia física negativa durante el mes.",
								new JSONObject().put("OpeningBalance", before).put("MovementQty", r.getBigDecimal(5))
										.put("LowestBalance", after));
						episodes.put(key, found);
						issues.add(found);
					} else if (after.compareTo(number(found, "ActualValue")) < 0) {
						found.put("ActualValue", after);
						found.getJSONObject("Evidence").put("LowestBalance", after)
								.put("LowestBalanceTransaction_ID", r.getInt(7));
					}
				}
			});
		}
		/**
		 * One production end-product line: its header, date, dimensions and output quantity, plus
		 * the count and sum of its native-type cost amounts gathered across joined detail rows.
		 */
		final class ProductionObservation {
			final int id, production, org, product, asi; final LocalDate date; final BigDecimal qty;
			int nativeDetails; BigDecimal total = BigDecimal.ZERO;
			ProductionObservation(ResultSet r) throws SQLException {
				id = r.getInt(1); production = r.getInt(2); date = r.getDate(3).toLocalDate();
				org = r.getInt(4); product = r.getInt(5); asi = r.getInt(6); qty = r.getBigDecimal(7);
			}
		}

		/**
		 * Production history is grouped by organization, product and attribute instance only;
		 * warehouse, schema and cost type are not part of this key.
		 */
		String productionKey(int org, int product, int asi) {
			return org + ":" + product + ":" + asi;
		}

		/**
		 * Computes a unit cost per completed end-product production line over the history window
		 * plus the reviewed month. It reports lines of the reviewed month whose unit cost departs
		 * from the average of earlier comparable lines by more than the production threshold.
		 */
		void production() {
			// The window covers cfg.months months including the reviewed one. For example, 6
			// starts five months earlier, while 0 or 1 starts at the reviewed month, leaving no
			// history.
			LocalDate historyFrom = source.from.minusMonths(Math.max(1, cfg.months) - 1);
			String sql = "SELECT pl.M_ProductionLine_ID,pl.M_Production_ID,pr.MovementDate,pl.AD_Org_ID," +
					"pl.M_Product_ID,pl.M_AttributeSetInstance_ID,pl.MovementQty,cd.M_CostType_ID," +
					"COALESCE(cd.CostAmt,0),COALESCE(cd.CostAdjustment,0),COALESCE(cd.CostAmtLL,0)," +
					"COALESCE(cd.CostAdjustmentLL,0) FROM adempiere.M_ProductionLine pl " +
					"JOIN adempiere.M_Production pr ON pr.M_Production_ID=pl.M_Production_ID " +
					"AND pr.AD_Client_ID=pl.AD_Client_ID JOIN adempiere.M_Product p " +
					"ON p.M_Product_ID=pl.M_Product_ID AND p.AD_Client_ID=pl.AD_Client_ID " +
					"JOIN adempiere.M_CostDetail cd ON cd.M_ProductionLine_ID=pl.M_ProductionLine_ID " +
					"AND cd.AD_Client_ID=pl.AD_Client_ID AND cd.C_AcctSchema_ID=? " +
					"WHERE " + source.productionScope + " AND " + source.productionHeaderScope +
					" AND " + source.productScope + " " +
					"AND COALESCE(p.AJ_IsCostReviewExcluded,'N')<>'Y' " +
					"AND pr.DocStatus IN('CO','CL') AND pl.IsEndProduct='Y' AND pl.MovementQty>0 " +
					"AND pr.MovementDate>=? AND pr.MovementDate<? AND " + source.productionCostScope +
					" ORDER BY pr.MovementDate,pl.M_ProductionLine_ID";
			// Lines with native cost details outside the user's access are left out entirely
			Set<Integer> deniedLines = new HashSet<>();
			String denied = "SELECT DISTINCT pl.M_ProductionLine_ID,pl.M_Product_ID,pl.AD_Org_ID,cd.M_CostType_ID " +
					"FROM adempiere.M_ProductionLine pl " +
					"JOIN adempiere.M_Production pr ON pr.M_Production_ID=pl.M_Production_ID " +
					"AND pr.AD_Client_ID=pl.AD_Client_ID JOIN adempiere.M_Product p " +
					"ON p.M_Product_ID=pl.M_Product_ID AND p.AD_Client_ID=pl.AD_Client_ID " +
					"JOIN adempiere.M_CostDetail cd ON cd.M_ProductionLine_ID=pl.M_ProductionLine_ID " +
					"AND cd.AD_Client_ID=pl.AD_Client_ID WHERE " + source.productionScope +
					" AND " + source.productionHeaderScope + " AND " + source.productScope + " " +
					"AND COALESCE(p.AJ_IsCostReviewExcluded,'N')<>'Y' " +
					"AND pr.DocStatus IN('CO','CL') AND pl.IsEndProduct='Y' AND pl.MovementQty>0 " +
					"AND pr.MovementDate>=? AND pr.MovementDate<? AND cd.C_AcctSchema_ID=? " +
					"AND NOT(" + source.productionCostScope + ")";
			// A line is excluded only if the inaccessible detail has the native cost type for that
			// line's product and organization.
			source.query(denied, new Object[]{historyFrom, source.to, source.schema.getC_AcctSchema_ID()}, deniedRow -> {
				if (deniedRow.getInt(4) == source.nativeType(deniedRow.getInt(2), deniedRow.getInt(3)))
					deniedLines.add(deniedRow.getInt(1));
			});
			Map<Integer, ProductionObservation> observations = new LinkedHashMap<>();
			// Several detail rows per line are folded into one observation. The first row creates
			// it from the line columns, and later rows only add amounts.
			source.query(sql,
					new Object[]{source.schema.getC_AcctSchema_ID(), historyFrom, source.to}, rs -> {
				if (deniedLines.contains(rs.getInt(1))) return;
				ProductionObservation observation = observations.get(rs.getInt(1));
				if (observation == null) {
					observation = new ProductionObservation(rs);
					observations.put(rs.getInt(1), observation);
				}
				// Only native-type details contribute, so a line whose details are all of other
				// types keeps nativeDetails 0 and is skipped below.
				if (rs.getInt(8) == source.nativeType(observation.product, observation.org)) {
					observation.nativeDetails++;
					observation.total = observation.total.add(rs.getBigDecimal(9))
							.add(rs.getBigDecimal(10)).add(rs.getBigDecimal(11)).add(rs.getBigDecimal(12));
				}
			});
			// Earlier months build the history; lines of the reviewed month are compared against it
			Map<String, List<BigDecimal>> prior = new HashMap<>();
			// Observations keep the query's date order, so all earlier-month units are collected
			// before any reviewed-month line is compared. Reviewed-month lines are never added to
			// the history.
			for (ProductionObservation r : observations.values()) {
				BigDecimal qty = r.qty, total = r.total;
				if (qty == null || qty.signum() <= 0 || total == null || r.nativeDetails == 0) continue;
				// Unit cost is total divided by output quantity at twelve decimals. For example,
				// 250 over 100 gives 2.500000000000.
				BigDecimal unit = total.divide(qty, 12, RoundingMode.HALF_UP);
				String key = productionKey(r.org, r.product, r.asi);
				LocalDate date = r.date;
				if (date.isBefore(source.from)) {
					prior.computeIfAbsent(key, k -> new ArrayList<>()).add(unit);
					continue;
				}
				List<BigDecimal> values = prior.get(key);
				// Lines with fewer than cfg.minHistory earlier samples are not judged.
				if (values == null || values.size() < cfg.minHistory) continue;
				BigDecimal average = CostReviewMath.average(values);
				BigDecimal change = CostReviewMath.relativeChange(unit, average);
				if (CostReviewMath.exceeds(change, cfg.productionThreshold)) {
					// The issue scope uses warehouse 0, because production lines carry no
					// warehouse here.
					Snapshot row = snapshot(r.org, r.product, 0, r.asi, source.schema.getC_AcctSchema_ID(), source.nativeType(r.product, r.org));
					issues.add(issue(row, "PRODUCTION_COST_CHANGE", "M_ProductionLine", r.id, date, unit, average, change,
							"Costo unitario de producción fuera del promedio histórico comparable.",
							new JSONObject().put("Basis", "PRODUCTION_UNIT")
									.put("M_Production_ID", r.production).put("OutputQty", qty)
									.put("TotalCost", total).put("UnitCost", unit)
									.put("HistoricalAverage", average).put("HistoricalSamples", values.size())
									.put("ReferenceMethod", "AVERAGE")));
				}
			}
		}

		/**
		 * Returns the median of a metric across this scope's earlier month rows, or null when
		 * fewer than cfg.minHistory rows have a non-null value. Non-numeric values make number()
		 * throw.
		 */
		BigDecimal reference(Snapshot row, String metric) {
			List<BigDecimal> values = new ArrayList<>();
			List<JSONObject> prior = history.get(row.key);
			if (prior != null) for (JSONObject item : prior) {
				BigDecimal value = number(item, metric);
				if (value != null) values.add(value);
			}
			return values.size() < cfg.minHistory ? null : CostReviewMath.median(values);
		}

		/**
		 * Adds an issue when the relative change between actual and reference exceeds the
		 * threshold. The passed evidence object is modified to record how many history rows held
		 * the metric.
		 */
		void compare(Snapshot row, String kind, String table, int record, LocalDate date, BigDecimal actual,
				BigDecimal reference, BigDecimal threshold, String description, JSONObject evidence) {
			BigDecimal change = CostReviewMath.relativeChange(actual, reference);
			// A zero median is noted in the scope's quality object so the absence of a finding can
			// be explained.
			if (reference != null && reference.signum() == 0) row.quality.put("ZeroReference_" + kind,
					"La mediana histórica es cero; no permite calcular variación porcentual.");
			if (CostReviewMath.exceeds(change, threshold)) {
				String metric = "COST_CHANGE".equals(kind) ? "ClosingCost" : "Margin";
				int references = 0;
				List<JSONObject> prior = history.get(row.key);
				if (prior != null) for (JSONObject item : prior) if (number(item, metric) != null) references++;
				issues.add(issue(row, kind, table, record, date, actual, reference, change, description,
						evidence.put("ReferenceMonths", references).put("ReferenceMethod", "MEDIAN")));
			}
		}

		/**
		 * Emits one month row per snapshot that holds any cost or sales data, after adding cost
		 * change, zero cost, negative closing quantity and monthly margin findings. check runs
		 * before each snapshot.
		 */
		Batch finish() {
			List<JSONObject> months = new ArrayList<>();
			for (Snapshot row : snapshots.values()) {
				source.check.run();
				// Snapshots created only for stock or production issues have none of these values
				// and are not emitted as months.
				if (row.count == 0 && row.closing == null && row.valid == 0 && row.skipped == 0 && row.closingQuantity == null) continue;
				if (row.count > 0) compare(row, "COST_CHANGE", "M_CostDetail", row.costRecord, row.costDate,
						row.closing, reference(row, "ClosingCost"), cfg.costThreshold,
						"Costo de cierre fuera del historial de esta dimensión.", row.costEvidence());
				if (row.costRecord > 0 && row.closingQuantity != null) {
					// Dated on the last day of the month, because source.to is the exclusive end
					// of the month used by the queries.
					if (row.closingQuantity.signum() > 0 && row.closing != null && row.closing.signum() == 0)
						issues.add(issue(row, "ZERO_COST", "M_CostDetail", row.costRecord,
								source.to.minusDays(1L), row.closingQuantity, BigDecimal.ZERO, null,
								"La cantidad final positiva del detalle de costo quedó con costo unitario cero.",
								row.costEvidence().put("Basis", "COST_DETAIL_CLOSING")
										.put("ClosingQuantity", row.closingQuantity)
										.put("SourceDate", row.costDate.toString())));
					if (row.closingQuantity.signum() < 0)
						issues.add(issue(row, "NEGATIVE_CLOSING_STOCK", "M_CostDetail", row.costRecord,
								source.to.minusDays(1L), row.closingQuantity, BigDecimal.ZERO, null,
								"La cantidad final del detalle de costo quedó negativa.",
								row.costEvidence().put("Basis", "COST_DETAIL_CLOSING")
										.put("ClosingQuantity", row.closingQuantity)
										.put("SourceDate", row.costDate.toString())));
				}
				if (row.valid > 0) compare(row, "MARGIN_CHANGE", "C_InvoiceLine", row.salesRecord, row.salesDate,
						CostReviewMath.margin(row.sales, row.shipmentCost), reference(row, "Margin"), cfg.marginThreshold,
						"Margen mensual ponderado fuera del historial de esta dimensión.",
						row.monthlyMarginEvidence());
				// Issues are added before the month row is built, but they are returned
				// separately; json() does not include them.
				months.add(row.json());
			}
			return new Batch(months, issues);
		}

		/**
		 * Returns the existing snapshot for these dimensions or registers a new one. The key
		 * ignores the month, so the same scope gets the same key in every month.
		 */
		Snapshot snapshot(int org, int product, int warehouse, int asi, int schema, int type) {
			Snapshot candidate = new Snapshot(source.from, org, product, warehouse, asi, schema, type);
			return snapshots.computeIfAbsent(candidate.key, k -> candidate);
		}
	}

	/**
	 * Candidate shipment line. type, details, costRecord, transaction and nativeCost are filled in
	 * by the later shipment queries; zero means not found.
	 */
	private static final class Shipment {
		final int id, org, product, warehouse, asi; final BigDecimal qty, price; final LocalDate date;
		int type, details, costRecord, transaction; BigDecimal nativeCost;
		Shipment(int id, int org, int product, int warehouse, int asi, BigDecimal qty, BigDecimal price, LocalDate date) {
			this.id = id; this.org = org; this.product = product; this.warehouse = warehouse;
			this.asi = asi; this.qty = qty; this.price = price; this.date = date;
		}
		boolean override() { return price != null && price.signum() > 0; }
		/**
		 * A positive manual price wins over native cost. For example, price 3 and quantity 10 give
		 * 30. Otherwise native cost is used only if at least one native detail was matched, and
		 * null means the line cannot be costed.
		 */
		BigDecimal cost() { return override() ? price.multiply(qty) : details > 0 ? nativeCost : null; }
	}

	/**
	 * Per-scope accumulator for one month. It holds the latest price of each cost element, running
	 * statistics of observed unit costs, the latest cost detail's closing quantity, and sales
	 * totals with skip counts.
	 */
	private static final class Snapshot {
		final JSONObject dimensions = new JSONObject();
		final Map<Integer, BigDecimal> elements = new HashMap<>();
		final Map<String, Integer> skipReasons = new LinkedHashMap<>();
		final JSONObject quality = new JSONObject();
		final String key; String event; int count, valid, skipped, costRecord, salesRecord;
		LocalDate costDate, salesDate, latestQuantityDate; int latestQuantitySeq, latestQuantityId;
		BigDecimal sum = BigDecimal.ZERO, squares = BigDecimal.ZERO, closing, closingQuantity, min, max,
				sales = BigDecimal.ZERO, shipmentCost = BigDecimal.ZERO, salesQuantity = BigDecimal.ZERO;
		boolean comparableSales = true;

		/**
		 * values must follow DIMENSIONS order. The key hashes a string such as
		 * AD_Org_ID=1;M_Product_ID=2; and so on, without the month, which is then stored as
		 * DateAcct.
		 */
		Snapshot(LocalDate month, int... values) {
			for (int i = 0; i < DIMENSIONS.length; i++) dimensions.put(DIMENSIONS[i], values[i]);
			StringBuilder scope = new StringBuilder();
			for (String d : DIMENSIONS) scope.append(d).append('=').append(dimensions.getInt(d)).append(';');
			key = CostReviewRepository.hash(scope.toString());
			dimensions.put("ScopeKey", key).put("DateAcct", month.toString());
		}
		/**
		 * Keeps the detail that is latest by date, then SeqNo, then detail id. Both the opening
		 * and monthly queries feed it, so a monthly detail replaces the opening one.
		 */
		void recordLatest(ResultSet r) throws SQLException {
			LocalDate date = r.getDate(10).toLocalDate();
			int seq = r.getInt(11), id = r.getInt(8);
			if (latestQuantityDate == null || date.isAfter(latestQuantityDate) || date.equals(latestQuantityDate)
					&& (seq > latestQuantitySeq || seq == latestQuantitySeq && id > latestQuantityId)) {
				latestQuantityDate = date; latestQuantitySeq = seq; latestQuantityId = id;
				closingQuantity = closingQuantity(r); costRecord = id; costDate = date;
			}
		}

		/**
		 * Closing quantity is CumulatedQty plus Qty of that detail. For example, 40 and -5 give
		 * 35, and it is null if either is null.
		 */
		private BigDecimal closingQuantity(ResultSet r) throws SQLException {
			BigDecimal opening = r.getBigDecimal(14), movement = r.getBigDecimal(15);
			return opening == null || movement == null ? null : opening.add(movement);
		}
		/**
		 * closing is set even when the value is null, so an incomplete last event leaves the scope
		 * without a closing cost and adds no sample.
		 */
		void observe() {
			BigDecimal value = currentUnit(); closing = value;
			if (value == null) {
				quality.put("IncompleteElementPrice", "Hay un precio de elemento sin valor; se omite esa observación."); return;
			}
			sum = sum.add(value); squares = squares.add(value.multiply(value));
			min = min == null ? value : min.min(value); max = max == null ? value : max.max(value); count++;
		}
		/**
		 * Sums the current price of every element. For example, 12 and 3 give 15. Returns null if
		 * there are no elements or any element price is null.
		 */
		BigDecimal currentUnit() {
			if (elements.isEmpty()) return null;
			BigDecimal value = BigDecimal.ZERO;
			for (BigDecimal element : elements.values()) {
				if (element == null) return null; value = value.add(element);
			}
			return value;
		}
		JSONObject costEvidence() {
			JSONObject prices = new JSONObject();
			for (Map.Entry<Integer, BigDecimal> entry : elements.entrySet())
				prices.put(entry.getKey().toString(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
			return new JSONObject().put("Basis", "MONTH_CLOSING").put("CostSamples", count)
					.put("ElementUnitPrices", prices)
					.put("ClosingQuantity", closingQuantity == null ? JSONObject.NULL : closingQuantity);
		}
		void skip(String reason) { skipped++; skipReasons.put(reason, skipReasons.getOrDefault(reason, 0) + 1); }
		void recordSalesQuantity(BigDecimal quantity, BigDecimal net) {
			// SalesQuantity is only reported while every valid line has positive quantity and
			// positive net amount; one exception switches it off for the month.
			salesQuantity = salesQuantity.add(quantity); comparableSales = comparableSales && quantity.signum() > 0 && net.signum() > 0;
		}
		JSONObject monthlyMarginEvidence() {
			return new JSONObject().put("Basis", "MONTH_WEIGHTED").put("SalesAmt", sales)
					.put("ShipmentCost", shipmentCost).put("ValidLines", valid)
					.put("SalesQuantity", comparableSales ? salesQuantity : JSONObject.NULL);
		}
		JSONObject json() {
			// Copies dimensions through a string round trip so later puts do not change the
			// snapshot's own dimensions.
			JSONObject out = new JSONObject(dimensions.toString());
			put(out, "ClosingCost", closing);
			// The average uses twelve decimals and is null when there are no samples, rather than
			// dividing by zero.
			put(out, "AverageCost", count == 0 ? null : sum.divide(BigDecimal.valueOf(count), 12, RoundingMode.HALF_UP));
			put(out, "CostVariance", CostReviewMath.variance(sum, squares, count));
			put(out, "MinimumCost", min); put(out, "MaximumCost", max); out.put("CostSamples", count);
			out.put("SalesAmt", sales).put("ShipmentCost", shipmentCost).put("ValidLines", valid).put("SkippedLines", skipped);
			put(out, "Margin", valid == 0 ? null : CostReviewMath.margin(sales, shipmentCost));
			JSONObject reasons = new JSONObject();
			for (Map.Entry<String, Integer> e : skipReasons.entrySet()) reasons.put(e.getKey(), e.getValue());
			out.put("Evidence", new JSONObject()
					.put("CostSource", "M_CostDetail.CurrentCostPrice + CurrentCostPriceLL, por elemento")
					.put("LastCostDetail_ID", costRecord).put("LastInvoiceLine_ID", salesRecord)
					.put("SkippedReasons", reasons).put("Quality", quality)
					.put("SalesQuantity", valid > 0 && comparableSales ? salesQuantity : JSONObject.NULL));
			return out;
		}
	}

	/**
	 * Builds an issue row from the scope's dimensions. record must be positive. DateAcct and
	 * DateFrom become the issue date, but Value hashes the scope's month, so reruns of the same
	 * month give the same identity.
	 */
	private static JSONObject issue(Snapshot row, String type, String table, int record, LocalDate date,
			BigDecimal actual, BigDecimal reference, BigDecimal change, String description, JSONObject evidence) {
		if (record <= 0) throw new IllegalArgumentException("El hallazgo requiere un registro de origen real.");
		JSONObject out = new JSONObject(row.dimensions.toString());
		out.put("DateAcct", date.toString()).put("DateFrom", date.toString()).put("IssueType", type)
				.put("SourceTable", table).put("Record_ID", record).put("Description", description)
				.put("Evidence", evidence);
		// Stable identity so that the same finding of the same month hashes to the same value
		String basis = evidence.optString("Basis");
		// Negative stock has one identity per scope and month, matching the single episode kept in
		// stock(). MONTH_ bases identify monthly findings. Everything else is keyed by source
		// record and basis, so the per-line and monthly margin findings stay distinct.
		String identity = "NEGATIVE_STOCK".equals(type) ? "MONTH_STOCK"
				: basis.startsWith("MONTH_") ? basis
						: table + "|" + record + "|" + basis;
		out.put("Value", CostReviewRepository.hash(type + "|" + row.key + "|" +
				row.dimensions.getString("DateAcct") + "|" + identity));
		put(out, "ActualValue", actual); put(out, "ReferenceValue", reference); put(out, "PercentChange", change);
		return out;
	}
	private static String stockKey(ResultSet r) throws SQLException {
		return r.getInt(1) + ":" + r.getInt(2) + ":" + r.getInt(3) + ":" + r.getInt(4);
	}
	/**
	 * Absent keys and JSON nulls give null. Other values go through toString into BigDecimal, so
	 * numbers stored as strings are accepted.
	 */
	private static BigDecimal number(JSONObject row, String name) { return row.has(name) && !row.isNull(name) ? new BigDecimal(row.get(name).toString()) : null; }
	/**
	 * A null value is written as JSONObject.NULL so the key is always present in the output.
	 */
	private static void put(JSONObject row, String name, BigDecimal value) { row.put(name, value == null ? JSONObject.NULL : value); }
}
