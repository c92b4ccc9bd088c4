/*
 * Builds cost and margin comparison projections from read-only SQL queries. For receipts,
 * `receipts` grades each candidate receipt line's cost evidence, `groupReceipts` merges the lines
 * into groups and derives unit costs, and `compareReceipts` pairs each recorded group with an
 * older group of the same scope. For sales, `sales` loads invoice lines with their shipment cost
 * and revenue, and `compareSales` locates the finding's own invoice line and the next comparable
 * older sale. `compareMonths` applies the same price and cost split to monthly totals. Every query
 * binds its parameters in one order: accounting schema id, cost type id, the candidate ids, and
 * for sales the organization, warehouse and attribute set instance.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

/** Builds receipt and sales comparison projections. */
final class CostReviewComparison {
  // Sum of a cost detail's amount and adjustment columns.
  private static final String NATIVE_AMOUNT =
      "COALESCE(d.CostAmt,0)+COALESCE(d.CostAdjustment,0)"
          + "+COALESCE(d.CostAmtLL,0)+COALESCE(d.CostAdjustmentLL,0)";

  // Links a cost detail to the document line, accounting schema and cost type.
  private static final String DETAIL_LINK =
      "d.AD_Client_ID=l.AD_Client_ID AND d.M_Product_ID=l.M_Product_ID"
          + " AND d.M_InOutLine_ID=l.M_InOutLine_ID"
          + " AND d.C_AcctSchema_ID=s.C_AcctSchema_ID"
          + " AND d.M_CostType_ID=native_type.id";

  /**
   * Only static members are declared, so no instance is ever created.
   */
  private CostReviewComparison() {}

  /**
   * Returns one grouped row for each receipt that matches the candidate lines, newest first.
   * `check` is run once for each fetched row before that row is graded.
   */
  static JSONArray receipts(
      Properties ctx, JSONObject finding, JSONArray candidates, Runnable check) throws SQLException {
    // Only positive `M_InOutLine_ID` values are kept, so candidates with the key missing or zero
    // drop out here.
    var ids = ids(candidates, "M_InOutLine_ID");
    // An empty id list, or a finding without a positive schema id and cost type id, yields an
    // empty array without opening a connection.
    if (ids.isEmpty() || !hasCostScope(finding)) return new JSONArray();
    var receipt =
        scope(
            ctx,
            "M_InOutLine",
            "l",
            "M_InOutLine_ID",
            "M_InOut_ID",
            "AD_Client_ID",
            "AD_Org_ID",
            "M_Product_ID",
            "M_AttributeSetInstance_ID",
            "MovementQty");
    // The sibling condition is used inside `denied_sibling`. It flags a line when any other
    // positive-quantity line of the same shipment, product, organization and attribute set
    // instance fails this condition, so a group is never totalled from only the lines that pass.
    var sibling =
        scope(
            ctx,
            "M_InOutLine",
            "sibling",
            "M_InOutLine_ID",
            "M_InOut_ID",
            "AD_Client_ID",
            "AD_Org_ID",
            "M_Product_ID",
            "M_AttributeSetInstance_ID",
            "MovementQty");
    var header =
        scope(
            ctx,
            "M_InOut",
            "i",
            "M_InOut_ID",
            "AD_Client_ID",
            "DocumentNo",
            "DateAcct",
            "IsSOTrx",
            "DocStatus",
            "MovementType",
            "M_Warehouse_ID");
    var movement =
        scope(
            ctx,
            "M_Transaction",
            "x",
            "M_Transaction_ID",
            "AD_Client_ID",
            "M_InOutLine_ID",
            "M_Product_ID",
            "MovementQty",
            "MovementType");
    // The purchase variant adds the allocation, transaction, quantity and date fields that the
    // lateral subqueries below read.
    var details = detailScope(ctx, true);
    var allocation =
        scope(
            ctx,
            "C_LandedCostAllocation",
            "a",
            "C_LandedCostAllocation_ID",
            "AD_Client_ID",
            "M_InOutLine_ID",
            "M_Product_ID",
            "C_InvoiceLine_ID");
    var chargeLine =
        scope(
            ctx, "C_InvoiceLine", "il", "C_InvoiceLine_ID", "C_Invoice_ID", "AD_Client_ID");
    var charge =
        scope(ctx, "C_Invoice", "iv", "C_Invoice_ID", "AD_Client_ID", "IsSOTrx", "DocStatus");
    // The seed `EXISTS` widens the candidates to every line of the same shipment and product, so
    // `groupReceipts` can total the whole receipt. Lateral `n` splits the allowed native amounts
    // into `base` (no allocation) and `charges` (allocation id above zero), and sets `denied` when
    // any detail fails its condition. `xcheck` sums positive V+ transactions. `acheck` sets
    // `pending` when an allocation lacks a completed purchase invoice or its own cost detail.
    // Allocations whose invoice is voided or reversed are ignored. Binding assumes the only `?`
    // markers are the two from `accounting` followed by the id list.
    var sql =
        """
        SELECT l.M_InOutLine_ID,i.DocumentNo,i.DateAcct,l.AD_Org_ID,l.M_AttributeSetInstance_ID,
               p.C_UOM_ID,l.MovementQty,c.ISO_Code,n.base,n.charges,n.denied,n.last_cost_date,
               acheck.pending,acheck.denied AS denied_charge,i.M_InOut_ID,xcheck.matched_quantity,
               xcheck.incomplete,i.M_Warehouse_ID,
               EXISTS (SELECT 1 FROM adempiere.M_InOutLine sibling
                   WHERE sibling.AD_Client_ID=l.AD_Client_ID AND sibling.M_InOut_ID=l.M_InOut_ID
                     AND sibling.M_Product_ID=l.M_Product_ID AND sibling.AD_Org_ID=l.AD_Org_ID
                     AND COALESCE(sibling.M_AttributeSetInstance_ID,0)=COALESCE(l.M_AttributeSetInstance_ID,0)
                     AND sibling.MovementQty>0 AND NOT (%s)) AS denied_sibling
        FROM adempiere.M_InOutLine l
        JOIN adempiere.M_InOut i ON i.M_InOut_ID=l.M_InOut_ID AND i.AD_Client_ID=l.AD_Client_ID
        %s
        CROSS JOIN LATERAL (
            SELECT SUM(amount) FILTER (WHERE COALESCE(d.C_LandedCostAllocation_ID,0)=0 AND allowed) AS base,
                   SUM(amount) FILTER (WHERE d.C_LandedCostAllocation_ID>0 AND allowed) AS charges,
                   BOOL_OR(NOT allowed) AS denied,MAX(d.DateAcct) FILTER (WHERE allowed) AS last_cost_date
            FROM adempiere.M_CostDetail d
            CROSS JOIN LATERAL (SELECT (%s) AS allowed,ROUND(%s,c.CostingPrecision) AS amount) v
            WHERE %s
        ) n
        CROSS JOIN LATERAL (
            SELECT SUM(x.MovementQty) FILTER (WHERE (%s)) AS matched_quantity,
                   BOOL_OR(NOT (%s) OR NOT EXISTS (
                       SELECT 1 FROM adempiere.M_CostDetail d
                       WHERE %s AND d.M_Transaction_ID=x.M_Transaction_ID
                         AND d.Qty>0 AND COALESCE(d.C_LandedCostAllocation_ID,0)=0)) AS incomplete
            FROM adempiere.M_Transaction x
            WHERE x.AD_Client_ID=l.AD_Client_ID AND x.M_InOutLine_ID=l.M_InOutLine_ID
              AND x.M_Product_ID=l.M_Product_ID AND x.MovementType='V+' AND x.MovementQty>0
        ) xcheck
        CROSS JOIN LATERAL (
            SELECT BOOL_OR(iv.C_Invoice_ID IS NULL OR iv.IsSOTrx<>'N' OR iv.DocStatus NOT IN ('CO','CL') OR NOT EXISTS (
                       SELECT 1 FROM adempiere.M_CostDetail d
                       WHERE d.C_LandedCostAllocation_ID=a.C_LandedCostAllocation_ID
                         AND d.AD_Client_ID=l.AD_Client_ID AND d.M_Product_ID=l.M_Product_ID
                         AND d.M_InOutLine_ID=l.M_InOutLine_ID AND d.C_AcctSchema_ID=s.C_AcctSchema_ID
                         AND d.M_CostType_ID=native_type.id)) AS pending,
                   BOOL_OR(NOT (%s) OR (il.C_InvoiceLine_ID IS NOT NULL AND NOT (%s))
                       OR (iv.C_Invoice_ID IS NOT NULL AND NOT (%s))) AS denied
            FROM adempiere.C_LandedCostAllocation a
            LEFT JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=a.C_InvoiceLine_ID
                                                 AND il.AD_Client_ID=a.AD_Client_ID
            LEFT JOIN adempiere.C_Invoice iv ON iv.C_Invoice_ID=il.C_Invoice_ID
                                            AND iv.AD_Client_ID=il.AD_Client_ID
            WHERE a.AD_Client_ID=l.AD_Client_ID AND a.M_InOutLine_ID=l.M_InOutLine_ID
              AND a.M_Product_ID=l.M_Product_ID AND (iv.DocStatus IS NULL OR iv.DocStatus NOT IN ('VO','RE'))
        ) acheck
        WHERE EXISTS (SELECT 1 FROM adempiere.M_InOutLine seed
            WHERE seed.AD_Client_ID=l.AD_Client_ID AND seed.M_InOut_ID=l.M_InOut_ID
              AND seed.M_Product_ID=l.M_Product_ID AND seed.M_InOutLine_ID IN (%s))
          AND %s AND %s
          AND i.IsSOTrx='N' AND i.MovementType='V+' AND i.DocStatus IN ('CO','CL') AND l.MovementQty>0
        ORDER BY i.DateAcct DESC,l.M_InOutLine_ID DESC
        """
            .formatted(
                sibling,
                product(ctx, "l") + accounting(ctx, "l"),
                details,
                NATIVE_AMOUNT,
                DETAIL_LINK,
                movement,
                movement,
                DETAIL_LINK,
                allocation,
                chargeLine,
                charge,
                placeholders(ids),
                receipt,
                header);
    var rows = new JSONArray();
    try (var connection = DB.getConnectionRO();
        var statement = connection.prepareStatement(sql)) {
      // Caps the query at 120 seconds.
      statement.setQueryTimeout(120);
      statement.setInt(1, finding.getInt("C_AcctSchema_ID"));
      statement.setInt(2, finding.getInt("M_CostType_ID"));
      bindIds(statement, 3, ids);
      try (var r = statement.executeQuery()) {
        while (r.next()) {
          check.run();
          var quantity = r.getBigDecimal(7);
          // This value is null when the line has no positive V+ transaction, and the check below
          // treats that as insufficient evidence.
          var transactionQuantity = r.getBigDecimal("matched_quantity");
          var row =
              new org.json.JSONObject()
                  .put("M_InOutLine_ID", r.getInt(1))
                  .put("M_InOut_ID", r.getInt("M_InOut_ID"))
                  .put("DocumentNo", r.getString(2))
                  .put("DateAcct", r.getDate(3))
                  .put("Organization", r.getInt(4))
                  .put("ProductInstance", r.getInt(5))
                  .put("Warehouse", r.getInt("M_Warehouse_ID"))
                  .put("UOM", r.getInt(6))
                  .put("Quantity", r.getBigDecimal(7))
                  .put("Currency", r.getString(8));
          // Any denial, an incomplete transaction, a transaction quantity different from the line
          // quantity, or no base cost makes the line `INSUFFICIENT_EVIDENCE`, with no totals. The
          // comparison uses `compareTo`, so 5 and 5.00 count as equal. For example, a line of 10
          // with transactions summing to 6 is insufficient.
          if (r.getBoolean("denied")
              || r.getBoolean("denied_charge")
              || r.getBoolean("denied_sibling")
              || r.getBoolean("incomplete")
              || transactionQuantity == null
              || transactionQuantity.compareTo(quantity) != 0
              || r.getBigDecimal("base") == null) {
            rows.put(row.put("Status", "INSUFFICIENT_EVIDENCE"));
            continue;
          }
          var base = r.getBigDecimal("base");
          var charges = r.getBigDecimal("charges");
          // A line with no allowed allocation details has a null sum, so its landed total is
          // treated as zero.
          if (charges == null) charges = BigDecimal.ZERO;
          // An open allocation leaves the line `PROVISIONAL`. Such a line is still totalled but is
          // later skipped by `compareReceipts`.
          rows.put(
              row.put("Status", r.getBoolean("pending") ? "PROVISIONAL" : "RECORDED")
                  .put("LastCostDate", r.getDate("last_cost_date"))
                  .put("BaseTotal", base)
                  .put("LandedTotal", charges));
        }
      }
    }
    return groupReceipts(rows, ids);
  }

  /**
   * Merges lines that share shipment, organization and attribute set instance. `LinkedHashMap`
   * keeps first-seen order, which is the query's newest-first order.
   */
  private static JSONArray groupReceipts(JSONArray lines, List<Integer> selected) {
    var grouped = new java.util.LinkedHashMap<List<Integer>, JSONObject>();
    for (var i = 0; i < lines.length(); i++) {
      var line = lines.getJSONObject(i);
      var key =
          List.of(
              line.getInt("M_InOut_ID"),
              line.getInt("Organization"),
              line.getInt("ProductInstance"));
      var group = grouped.get(key);
      if (group == null) {
        // The first line of a key becomes the group object itself, so later lines are folded into
        // that line's JSON object.
        grouped.put(key, line.put("ReceiptLineIds", new JSONArray().put(line.getInt("M_InOutLine_ID"))));
      } else {
        var lineId = line.getInt("M_InOutLine_ID");
        group.getJSONArray("ReceiptLineIds").put(lineId);
        // If the group's representative id was not a selected candidate, it is switched to the
        // first selected line that joins the group.
        if (!selected.contains(group.getInt("M_InOutLine_ID")) && selected.contains(lineId)) {
          group.put("M_InOutLine_ID", lineId);
        }
        // Quantity is summed in every case, including for insufficient groups.
        group.put("Quantity", group.getBigDecimal("Quantity").add(line.getBigDecimal("Quantity")));
        var oldStatus = group.getString("Status");
        var lineStatus = line.getString("Status");
        // Insufficient evidence on either side marks the whole group and removes its totals.
        // Because `oldStatus` then stays insufficient, every later line of that group takes this
        // branch too.
        if ("INSUFFICIENT_EVIDENCE".equals(oldStatus)
            || "INSUFFICIENT_EVIDENCE".equals(lineStatus)) {
          group.put("Status", "INSUFFICIENT_EVIDENCE").remove("BaseTotal");
          group.remove("LandedTotal");
          group.remove("LastCostDate");
        } else {
          // `PROVISIONAL` is never downgraded back to `RECORDED` once any line carries it.
          if ("PROVISIONAL".equals(lineStatus)) group.put("Status", lineStatus);
          // Dates are compared by their string form. The ISO `yyyy-mm-dd` form of a
          // `java.sql.Date` sorts in chronological order, so the later cost date is kept.
          if (line.get("LastCostDate").toString().compareTo(group.get("LastCostDate").toString()) > 0) {
            group.put("LastCostDate", line.get("LastCostDate"));
          }
          group.put(
              "BaseTotal", group.getBigDecimal("BaseTotal").add(line.getBigDecimal("BaseTotal")));
          group.put(
              "LandedTotal",
              group.getBigDecimal("LandedTotal").add(line.getBigDecimal("LandedTotal")));
        }
      }
    }
    var rows = new JSONArray();
    for (var group : grouped.values()) {
      // Unit values are derived only for groups with totals. For example, base 100, charges 20 and
      // quantity 8 give a recorded total of 120, with units 12.5, 2.5 and 15. Each line has a
      // positive quantity, so the division is never by zero.
      if (!"INSUFFICIENT_EVIDENCE".equals(group.getString("Status"))) {
        var base = group.getBigDecimal("BaseTotal");
        var charges = group.getBigDecimal("LandedTotal");
        var quantity = group.getBigDecimal("Quantity");
        var total = base.add(charges);
        group
            .put("RecordedTotal", total)
            .put("BaseUnit", unit(base, quantity))
            .put("LandedUnit", unit(charges, quantity))
            .put("RecordedUnit", unit(total, quantity));
      }
      rows.put(group);
    }
    return rows;
  }

  /**
   * Each `RECORDED` group with a positive UOM is paired with the first later group in the array,
   * which is older under the query order, that is also `RECORDED` and in the same scope. At most
   * one comparison is produced per group. The changes are actual minus prior, so a recorded unit
   * of 15 against 14 gives 1.
   */
  static JSONObject compareReceipts(JSONArray rows) {
    var comparisons = new JSONArray();
    for (var i = 0; i + 1 < rows.length(); i++) {
      var actual = rows.getJSONObject(i);
      if (!"RECORDED".equals(actual.getString("Status")) || actual.getInt("UOM") <= 0) continue;
      for (var j = i + 1; j < rows.length(); j++) {
        var prior = rows.getJSONObject(j);
        if (!"RECORDED".equals(prior.getString("Status")) || !sameReceiptScope(actual, prior)) continue;
        comparisons.put(
            new org.json.JSONObject()
                .put("Actual", actual.getInt("M_InOutLine_ID"))
                .put("Prior", prior.getInt("M_InOutLine_ID"))
                .put("RecordedUnitChange", delta(actual, prior, "RecordedUnit"))
                .put("BaseUnitChange", delta(actual, prior, "BaseUnit"))
                .put("LandedUnitChange", delta(actual, prior, "LandedUnit")));
        break;
      }
    }
    return new org.json.JSONObject().put("Receipts", rows).put("Comparisons", comparisons);
  }

  private static boolean sameReceiptScope(JSONObject actual, JSONObject prior) {
    // Only receipts from different shipments with the same scope are compared.
    return actual.getInt("M_InOut_ID") != prior.getInt("M_InOut_ID")
        && actual.getInt("Organization") == prior.getInt("Organization")
        && actual.getInt("Warehouse") == prior.getInt("Warehouse")
        && actual.getInt("ProductInstance") == prior.getInt("ProductInstance")
        && actual.getInt("UOM") == prior.getInt("UOM")
        && actual.getString("Currency").equals(prior.getString("Currency"));
  }

  /**
   * Returns the matching sales rows and at most one comparison. It returns an empty object when
   * there are no invoice line ids or no positive cost scope.
   */
  static JSONObject sales(
      Properties ctx, JSONObject finding, JSONArray candidates, Runnable check) throws SQLException {
    var ids = ids(candidates, "C_InvoiceLine_ID");
    if (ids.isEmpty() || !hasCostScope(finding)) return new org.json.JSONObject();
    CostReviewSource.requireRevenueFields(ctx);
    var invoiceLine =
        scope(
            ctx,
            "C_InvoiceLine",
            "il",
            "C_InvoiceLine_ID",
            "C_Invoice_ID",
            "AD_Client_ID",
            "AD_Org_ID",
            "M_InOutLine_ID",
            "M_Product_ID",
            "QtyInvoiced",
            "LineNetAmt",
            "C_Tax_ID",
            "TaxAmt");
    var invoice =
        scope(
            ctx,
            "C_Invoice",
            "i",
            "C_Invoice_ID",
            "AD_Client_ID",
            "DocumentNo",
            "DateAcct",
            "C_Currency_ID",
            "C_ConversionType_ID",
            "IsTaxIncluded",
            "IsSOTrx",
            "DocStatus",
            "C_DocType_ID");
    var shipmentLine =
        scope(
            ctx,
            "M_InOutLine",
            "l",
            "M_InOutLine_ID",
            "M_InOut_ID",
            "AD_Client_ID",
            "M_Product_ID",
            "MovementQty",
            "CurrentCostPrice",
            "M_AttributeSetInstance_ID");
    var type = scope(ctx, "C_DocType", "dt", "C_DocType_ID", "DocBaseType", "AD_Client_ID");
    var shipment =
        scope(
            ctx,
            "M_InOut",
            "io",
            "M_InOut_ID",
            "AD_Client_ID",
            "DocumentNo",
            "M_Warehouse_ID",
            "IsSOTrx",
            "DocStatus",
            "MovementType");
    var movement =
        scope(
            ctx,
            "M_Transaction",
            "x",
            "M_Transaction_ID",
            "AD_Client_ID",
            "M_InOutLine_ID",
            "M_Product_ID",
            "MovementQty");
    // The sales variant omits the purchase-only fields, because only the summed total and the
    // denial flag are read.
    var details = detailScope(ctx, false);
    // An invoice line joins only to a shipment line whose `MovementQty` equals `QtyInvoiced`, so
    // the shipment's full cost belongs to the invoiced quantity. The query requires a completed or
    // closed customer invoice of base type ARI and a completed or closed C- shipment. Lateral `n`
    // sums the rounded allowed native amounts and flags any denied detail. The `EXISTS` clause
    // requires a nonzero transaction that satisfies the movement condition.
    var sql =
        """
        SELECT il.C_InvoiceLine_ID,il.AD_Org_ID,il.QtyInvoiced,il.LineNetAmt,il.C_Tax_ID,il.TaxAmt,
               i.DateAcct,i.C_Currency_ID,i.C_ConversionType_ID,i.IsTaxIncluded,i.DocumentNo AS InvoiceNo,
               io.DocumentNo AS ShipmentNo,p.C_UOM_ID,l.M_InOutLine_ID,c.ISO_Code,s.C_Currency_ID AS TargetCurrency,
               l.CurrentCostPrice,n.total,n.denied
        FROM adempiere.C_InvoiceLine il
        JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID AND i.AD_Client_ID=il.AD_Client_ID
        JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=il.M_InOutLine_ID AND l.AD_Client_ID=il.AD_Client_ID
             AND l.M_Product_ID=il.M_Product_ID AND l.MovementQty=il.QtyInvoiced
        JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID AND io.AD_Client_ID=l.AD_Client_ID
        JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID AND dt.AD_Client_ID=i.AD_Client_ID
        %s
        CROSS JOIN LATERAL (
            SELECT SUM(ROUND(%s,c.CostingPrecision)) FILTER (WHERE allowed) AS total,
                   BOOL_OR(NOT allowed) AS denied
            FROM adempiere.M_CostDetail d
            CROSS JOIN LATERAL (SELECT (%s) AS allowed) v
            WHERE %s
        ) n
        WHERE il.C_InvoiceLine_ID IN (%s) AND %s AND %s AND %s AND %s AND %s AND dt.DocBaseType='ARI'
          AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL')
          AND io.IsSOTrx='Y' AND io.MovementType='C-' AND io.DocStatus IN ('CO','CL')
          AND il.QtyInvoiced>0 AND il.AD_Org_ID=? AND COALESCE(io.M_Warehouse_ID,0)=?
          AND COALESCE(l.M_AttributeSetInstance_ID,0)=?
          AND EXISTS (SELECT 1 FROM adempiere.M_Transaction x WHERE x.AD_Client_ID=l.AD_Client_ID
              AND x.M_InOutLine_ID=l.M_InOutLine_ID AND x.M_Product_ID=l.M_Product_ID
              AND x.MovementQty<>0 AND %s)
        ORDER BY i.DateAcct DESC,il.C_InvoiceLine_ID DESC
        """
            .formatted(
                product(ctx, "il") + accounting(ctx, "il"),
                NATIVE_AMOUNT,
                details,
                DETAIL_LINK,
                placeholders(ids),
                invoiceLine,
                invoice,
                shipmentLine,
                shipment,
                type,
                movement);
    var rows = new JSONArray();
    try (var connection = DB.getConnectionRO();
        var statement = connection.prepareStatement(sql)) {
      statement.setQueryTimeout(120);
      statement.setInt(1, finding.getInt("C_AcctSchema_ID"));
      statement.setInt(2, finding.getInt("M_CostType_ID"));
      // `bindIds` returns the next free index, and the three filter markers follow the id list in
      // exactly this order.
      var next = bindIds(statement, 3, ids);
      // Restrict sales to the finding's organization, warehouse and attribute set instance.
      statement.setInt(next++, finding.optInt("AD_Org_ID"));
      statement.setInt(next++, finding.optInt("M_Warehouse_ID"));
      statement.setInt(next, finding.optInt("M_AttributeSetInstance_ID"));
      try (var r = statement.executeQuery()) {
        while (r.next()) {
          check.run();
          // Unlike receipts, a sale with any denied cost detail is dropped rather than reported as
          // insufficient.
          if (r.getBoolean("denied")) continue;
          var quantity = r.getBigDecimal("QtyInvoiced");
          var manual = r.getBigDecimal("CurrentCostPrice");
          var override = manual != null && manual.signum() > 0;
          // A positive manual cost price replaces the recorded cost details.
          var cost = override ? manual.multiply(quantity) : r.getBigDecimal("total");
          // A null total means there are no allowed cost details, and such a row is skipped.
          if (cost == null || r.getBigDecimal("LineNetAmt") == null) continue;
          // Revenue is requested in the accounting schema's currency. Null, zero or negative
          // revenue drops the row, which also keeps the per-unit price meaningful.
          var net = CostReviewSource.revenue(ctx, r, r.getInt("TargetCurrency"));
          if (net == null || net.signum() <= 0) continue;
          rows.put(
              new org.json.JSONObject()
                  .put("C_InvoiceLine_ID", r.getInt("C_InvoiceLine_ID"))
                  .put("M_InOutLine_ID", r.getInt("M_InOutLine_ID"))
                  .put("InvoiceNo", r.getString("InvoiceNo"))
                  .put("ShipmentNo", r.getString("ShipmentNo"))
                  .put("DateAcct", r.getTimestamp("DateAcct"))
                  .put("UOM", r.getInt("C_UOM_ID"))
                  .put("Currency", r.getString("ISO_Code"))
                  .put("Quantity", quantity)
                  .put("NetSales", net)
                  .put("ShipmentCost", cost)
                  .put("NetUnitPrice", unit(net, quantity))
                  .put("UnitShipmentCost", unit(cost, quantity))
                  .put("Margin", CostReviewMath.margin(net, cost))
                  .put("ManualCostOverride", override));
        }
      }
    }
    return compareSales(finding, rows);
  }

  /**
   * Rows are expected newest first. Rows before the finding's own invoice line (`Record_ID`) are
   * ignored. If that line's amounts no longer match the evidence, the status becomes
   * `FINDING_AMOUNTS_CHANGED` and no comparison is made. Otherwise the first later row from a
   * different shipment line with the same positive UOM and currency becomes the prior sale. If the
   * source line is absent, only `Sales` is returned.
   */
  static JSONObject compareSales(JSONObject finding, JSONArray rows) {
    var result = new org.json.JSONObject().put("Sales", rows);
    var source = finding.optInt("Record_ID");
    org.json.JSONObject actual = null;
    for (var i = 0; i < rows.length(); i++) {
      var row = rows.getJSONObject(i);
      if (actual == null) {
        if (row.getInt("C_InvoiceLine_ID") != source) continue;
        if (!matchesFinding(finding.optJSONObject("Evidence"), row)) {
          return result.put("Status", "FINDING_AMOUNTS_CHANGED");
        }
        actual = row;
      } else if (row.getInt("M_InOutLine_ID") != actual.getInt("M_InOutLine_ID")
          && row.getInt("UOM") > 0
          && row.getInt("UOM") == actual.getInt("UOM")
          && row.getString("Currency").equals(actual.getString("Currency"))) {
        return result.put(
            "Comparison",
            marginEffects(actual, row)
                .put("Actual", actual.getInt("C_InvoiceLine_ID"))
                .put("Prior", row.getInt("C_InvoiceLine_ID")));
      }
    }
    return result;
  }

  /**
   * Compares the finding's month with an earlier month, using monthly totals. A missing history,
   * an empty scope key, or a blank or `UNKNOWN` currency returns `INSUFFICIENT_EVIDENCE` at once.
   */
  static JSONObject compareMonths(
      JSONObject finding, JSONArray history, String currency) {
    var result = new org.json.JSONObject().put("Basis", "MONTH_WEIGHTED");
    var scope = finding.optString("ScopeKey");
    if (history == null
        || scope.isEmpty()
        || currency == null
        || currency.isBlank()
        || "UNKNOWN".equals(currency)) {
      return result.put("Status", "INSUFFICIENT_EVIDENCE");
    }
    // `LocalDate.parse` needs a plain ISO date, so a `DateAcct` with a time part throws here and
    // at the history rows below.
    var current = java.time.YearMonth.from(LocalDate.parse(finding.getString("DateAcct")));
    var recorded = finding.getJSONObject("Evidence");
    // The finding's own evidence is used first. A history row is consulted only when the evidence
    // lacks a positive quantity, a positive sales amount or a cost.
    var actual = monthlyUnitAmounts(recorded, current, currency);
    org.json.JSONObject prior = null;
    // Walk the history backwards, considering only rows with the finding's scope key.
    for (var i = history.length() - 1; i >= 0; i--) {
      var row = history.getJSONObject(i);
      if (!scope.equals(row.optString("ScopeKey"))) continue;
      var month = java.time.YearMonth.from(LocalDate.parse(row.get("DateAcct").toString()));
      // A same-month history row stands in for the actual month only if its sales amount and
      // shipment cost equal the evidence exactly.
      if (actual == null && month.equals(current) && sameTotals(recorded, row, "SalesAmt", "ShipmentCost")) {
        actual = monthlyUnitAmounts(row, month, currency);
      }
      // The prior month is the first earlier-month row met while walking backwards, which is the
      // last such row in the array's order.
      if (month.isBefore(current) && prior == null) {
        prior = monthlyUnitAmounts(row, month, currency);
      }
      if (actual != null && prior != null) break;
    }
    result.put("ActualMonth", actual);
    // `ActualMonth` is absent from the result when no actual month was found, because `put` with
    // null removes the key.
    if (actual == null || prior == null) return result.put("Status", "INSUFFICIENT_EVIDENCE");
    return result.put("PriorMonth", prior).put("Comparison", marginEffects(actual, prior));
  }

  /**
   * Missing values on either side fail the match. `compareTo` ignores scale, so 10 and 10.0 count
   * as equal.
   */
  private static boolean sameTotals(
      org.json.JSONObject left, org.json.JSONObject right, String... fields) {
    for (var field : fields) {
      var first = left.optBigDecimal(field, null);
      var second = right.optBigDecimal(field, null);
      if (first == null || second == null || first.compareTo(second) != 0) return false;
    }
    return true;
  }

  /**
   * Returns null unless the quantity and sales amount are positive and a cost is present. A cost
   * of zero or below is still accepted.
   */
  private static org.json.JSONObject monthlyUnitAmounts(
      org.json.JSONObject data, java.time.YearMonth month, String currency) {
    var quantity = data.optBigDecimal("SalesQuantity", null);
    var net = data.optBigDecimal("SalesAmt", null);
    var cost = data.optBigDecimal("ShipmentCost", null);
    if (quantity == null || quantity.signum() <= 0 || net == null
        || net.signum() <= 0 || cost == null) {
      return null;
    }
    return new org.json.JSONObject()
        .put("Month", month.toString())
        .put("Currency", currency)
        .put("Quantity", quantity)
        .put("NetSales", net)
        .put("ShipmentCost", cost)
        .put("Margin", CostReviewMath.margin(net, cost))
        .put("NetUnitPrice", unit(net, quantity))
        .put("UnitShipmentCost", unit(cost, quantity));
  }

  /**
   * For example, unit prices of 12 against 10 give +2, and unit costs of 7 against 6 give -1, for
   * a margin change of 1 per unit. The margin difference is multiplied by 100, so 0.0125 becomes
   * 1.25 points.
   */
  private static org.json.JSONObject marginEffects(JSONObject actual, JSONObject prior) {
    var priceEffect = delta(actual, prior, "NetUnitPrice");
    // A higher unit cost lowers the margin, so the cost effect is prior minus actual.
    var costEffect = delta(prior, actual, "UnitShipmentCost");
    return new org.json.JSONObject()
        .put("PriceEffectPerUnit", priceEffect)
        .put("CostEffectPerUnit", costEffect)
        .put("MarginChangePerUnit", priceEffect.add(costEffect))
        .put("MarginChangePercentagePoints", delta(actual, prior, "Margin").movePointRight(2));
  }

  /**
   * Evidence that is missing, or whose basis is not `INVOICE_LINE`, is accepted unchecked.
   * Otherwise both amounts must be present and equal the sale's values by `compareTo`.
   */
  private static boolean matchesFinding(JSONObject evidence, JSONObject sale) {
    if (evidence == null || !"INVOICE_LINE".equals(evidence.optString("Basis"))) return true;
    var net = evidence.optBigDecimal("SalesAmt", null);
    var cost = evidence.optBigDecimal("ShipmentCost", null);
    return net != null && cost != null
        && net.compareTo(sale.getBigDecimal("NetSales")) == 0
        && cost.compareTo(sale.getBigDecimal("ShipmentCost")) == 0;
  }

  /**
   * Joins the product on id and client, and adds its scope condition, which supplies `p.C_UOM_ID`
   * to the select lists.
   */
  private static String product(Properties ctx, String document) {
    return "JOIN adempiere.M_Product p ON p.M_Product_ID="
        + document
        + ".M_Product_ID AND p.AD_Client_ID="
        + document
        + ".AD_Client_ID AND "
        + scope(ctx, "M_Product", "p", "M_Product_ID", "AD_Client_ID", "C_UOM_ID")
        + " ";
  }

  /**
   * `native_type.id` exposes the bound cost type as a column for `DETAIL_LINK`, and
   * `c.CostingPrecision` sets the rounding of each cost amount.
   */
  private static String accounting(Properties ctx, String document) {
    // Binds the accounting schema id first, then the cost type id.
    return "JOIN adempiere.C_AcctSchema s ON s.AD_Client_ID="
        + document
        + ".AD_Client_ID AND s.C_AcctSchema_ID=? AND "
        + scope(ctx, "C_AcctSchema", "s", "C_AcctSchema_ID", "AD_Client_ID", "C_Currency_ID")
        + " JOIN adempiere.C_Currency c ON c.C_Currency_ID=s.C_Currency_ID AND "
        + CostReviewEvidence.currencyScope(ctx, "c", "CostingPrecision")
        + " CROSS JOIN (SELECT CAST(? AS numeric) AS id) native_type";
  }

  /**
   * The base fields cover the link columns and the four amount columns summed by `NATIVE_AMOUNT`.
   */
  private static String detailScope(Properties ctx, boolean purchase) {
    var fields =
        new ArrayList<>(
            List.of(
                "M_CostDetail_ID",
                "AD_Client_ID",
                "M_Product_ID",
                "M_InOutLine_ID",
                "C_AcctSchema_ID",
                "M_CostType_ID",
                "CostAmt",
                "CostAdjustment",
                "CostAmtLL",
                "CostAdjustmentLL"));
    if (purchase)
      fields.addAll(
          List.of("C_LandedCostAllocation_ID", "M_Transaction_ID", "Qty", "DateAcct"));
    return scope(ctx, "M_CostDetail", "d", fields.toArray(String[]::new));
  }

  /**
   * Returns a SQL condition for the alias. Callers embed it after `AND` or inside `NOT (...)`, so
   * it must stay a self-contained boolean expression.
   */
  private static String scope(Properties ctx, String table, String alias, String... fields) {
    return CostReviewSecurity.scope(ctx, table, alias, fields);
  }

  /**
   * Both ids must be positive, because they are bound as the first two query parameters.
   */
  private static boolean hasCostScope(JSONObject finding) {
    return finding.optInt("C_AcctSchema_ID") > 0
        && finding.optInt("M_CostType_ID") > 0;
  }

  /**
   * A null array yields an empty list. Ids that are zero, negative or missing are dropped, and
   * duplicates are kept and each bound.
   */
  private static List<Integer> ids(JSONArray rows, String key) {
    var ids = new ArrayList<Integer>();
    if (rows == null) return ids;
    for (var i = 0; i < rows.length(); i++) {
      var id = rows.getJSONObject(i).optInt(key);
      if (id > 0) ids.add(id);
    }
    return ids;
  }

  /**
   * An empty list gives an empty string, which would break `IN ()`. Both callers return earlier in
   * that case.
   */
  private static String placeholders(List<Integer> ids) {
    return String.join(",", Collections.nCopies(ids.size(), "?"));
  }

  /**
   * For example, starting at 3 with two ids binds positions 3 and 4 and returns 5.
   */
  private static int bindIds(PreparedStatement statement, int position, List<Integer> ids)
      throws SQLException {
    for (var id : ids) statement.setInt(position++, id);
    return position;
  }

  /**
   * Divides to 12 decimal places with `HALF_UP`. Every caller passes a quantity already known to
   * be positive, so the division cannot be by zero.
   */
  private static BigDecimal unit(BigDecimal amount, BigDecimal quantity) {
    return amount.divide(quantity, 12, RoundingMode.HALF_UP);
  }

  /**
   * Throws if either object lacks the field or holds a value that is not numeric.
   */
  private static BigDecimal delta(JSONObject actual, JSONObject prior, String field) {
    return actual.getBigDecimal(field).subtract(prior.getBigDecimal(field));
  }
}
