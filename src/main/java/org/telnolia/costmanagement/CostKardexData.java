/*
 * Builds a window of cost-ledger movements for one product around a delivery, a purchase receipt
 * or a stock movement, with the matching movements marked. Each public entry point checks
 * organization scope and record access, then chooses an Anchor that says which ledger column
 * identifies the incident. It then passes through around, which checks product and view-field
 * access, and read, which runs one query over RV_M_Transaction_Costing. That query keeps a single
 * costing stream, numbers its rows and returns context rows around the match. When nothing
 * matches, it returns the nearest rows on each side of the incidence date with a marker row
 * between them.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostType;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.CPreparedStatement;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class CostKardexData {

  /**
   * Number of rows kept before the first and after the last matching row, and the cap on each side
   * when nothing matches; it is both formatted into the SQL and bound as params.context_rows.
   */
  private static final int CONTEXT_ROWS = 7;

  private CostKardexData() {}

  /**
   * Each constant holds a SQL expression over alias k that is compared with the bound reference to
   * set the incident flag; RECEIPT flags only rows with nonzero quantity.
   */
  private enum Anchor {
    DELIVERY("k.m_inout_id"),
    RECEIPT("CASE WHEN k.qty<>0 THEN k.m_inout_id END"),
    TRANSACTION("k.m_transaction_id"),
    COST_DETAIL("k.m_costdetail_id");

    /**
     * Inserted verbatim into the ledger query, so it may only use columns of the view alias k.
     */
    private final String referenceExpression;

    Anchor(String referenceExpression) {
      this.referenceExpression = referenceExpression;
    }
  }

  /**
   * One ledger line; additionalCost is read from costadjustment (result column 15), and folio is a
   * document number or a fallback id.
   */
  public record Movement(
      int sequence,
      LocalDate date,
      String type,
      BigDecimal initialQuantity,
      BigDecimal quantity,
      BigDecimal finalQuantity,
      BigDecimal initialAmount,
      BigDecimal amount,
      BigDecimal additionalCost,
      BigDecimal finalAmount,
      BigDecimal movementAverage,
      BigDecimal finalAverage,
      String folio) {}

  /**
   * movement is null only for the marker row, and marked is true both for incident rows and for
   * that marker.
   */
  public record Row(Movement movement, boolean marked) {}

  public static List<Row> aroundDelivery(
      Properties ctx, int orgId, int deliveryId, int productId, LocalDate incidence) {
    // The delivery's organization comes from CostReconciliationScope, and the window then covers
    // that single organization.
    int organization = CostReconciliationScope.deliveryOrganization(ctx, orgId, deliveryId);
    AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_InOut"), deliveryId);
    return around(ctx, List.of(organization), Anchor.DELIVERY, deliveryId, productId, incidence);
  }

  public static List<Row> aroundReceipt(
      Properties ctx, int orgId, int receiptId, int productId, LocalDate incidence) {
    CostImportReconciliation.accessStamp(ctx, orgId);
    AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_InOut"), receiptId);
    // Returns the organization only for this client's vendor receipts or returns in the listed
    // statuses; any other document yields a non-positive value that the check below rejects.
    int organization =
        DB.getSQLValueEx(
            null,
            """
            SELECT AD_Org_ID FROM adempiere.M_InOut
            WHERE M_InOut_ID=? AND AD_Client_ID=? AND IsSOTrx='N'
              AND MovementType IN ('V+','V-')
              AND DocStatus IN ('CO','CL','VO','RE')
            """,
            receiptId,
            Env.getAD_Client_ID(ctx));
    // An orgId of 0 accepts any organization; otherwise it must match, so orgId 5 with a receipt
    // in org 7 throws.
    if (organization <= 0 || (orgId != 0 && organization != orgId)) {
      throw new SecurityException("El documento no es una recepción de compra válida.");
    }
    return around(
        ctx, List.of(organization), Anchor.RECEIPT, receiptId, productId, incidence);
  }

  public static List<Row> aroundStock(
      Properties ctx,
      int selectedOrg,
      NegativeStockData.Source source,
      NegativeStockData.Row row,
      LocalDate incidence) {
    int rowOrg = row.organizationId();
    // Cost-detail rows stored in org 0 are accepted under any selected organization, so
    // selectedOrg 3 with rowOrg 0 passes for COST_DETAIL but throws for a transaction source.
    if (selectedOrg > 0
        && rowOrg != selectedOrg
        && (rowOrg != 0 || source != NegativeStockData.Source.COST_DETAIL)) {
      throw new SecurityException("El movimiento no pertenece a la organización seleccionada.");
    }
    // The row's organization wins when positive; when both are 0, every organization from
    // CostReconciliationData.organizations is searched.
    int scope = rowOrg > 0 ? rowOrg : selectedOrg;
    CostReconciliationScope.requireAccess(ctx, scope, false);
    List<Integer> orgs =
        scope > 0
            ? List.of(scope)
            : List.copyOf(CostReconciliationData.organizations(ctx).keySet());
    Anchor anchor =
        source == NegativeStockData.Source.COST_DETAIL ? Anchor.COST_DETAIL : Anchor.TRANSACTION;
    return around(
        ctx, orgs, anchor, row.movementReference(), row.productId(), incidence);
  }

  private static List<Row> around(
      Properties ctx,
      List<Integer> orgs,
      Anchor anchor,
      int reference,
      int productId,
      LocalDate incidence) {
    // Product read access and the configured view fields are checked before any query runs; read
    // then executes inside readAuthorized.
    AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_Product"), productId);
    int view = MTable.getTable_ID("RV_M_Transaction_Costing");
    AssistantSecurity.requireConfiguredViewFields(
        ctx,
        view,
        "SeqNo",
        "DateAcct",
        "MovementType",
        "BeginningQtyBalance",
        "Qty",
        "EndingQtyBalance",
        "BeginningBalance",
        "CostAmt",
        "CostAdjustment",
        "EndingBalance",
        "CurrentCostPrice",
        "calculatedavgecost",
        "DocumentNo",
        "M_InOut_ID",
        "M_Production_ID",
        "M_Inventory_ID",
        "M_Movement_ID",
        "C_ProjectIssue_ID",
        "PP_Cost_Collector_ID",
        "M_Transaction_ID");
    return AssistantSecurity.readAuthorized(
        ctx, () -> read(ctx, orgs, anchor, reference, productId, incidence));
  }

  private static List<Row> read(
      Properties ctx,
      List<Integer> orgs,
      Anchor anchor,
      int reference,
      int product,
      LocalDate incidence) {
    MRole role = AssistantSecurity.requireRole(ctx);
    // Stays 0 except for receipts, where it becomes the cost type of the client's primary
    // accounting schema for this product and the first organization; 0 makes the query use the
    // schema's own cost type rule.
    int receiptCostType = 0;
    if (anchor == Anchor.RECEIPT) {
      int schemaId =
          DB.getSQLValueEx(
              null,
              "SELECT C_AcctSchema1_ID FROM adempiere.AD_ClientInfo WHERE AD_Client_ID=?",
              Env.getAD_Client_ID(ctx));
      if (schemaId > 0) {
        receiptCostType =
            MCostType.get(MAcctSchema.get(ctx, schemaId), product, orgs.get(0)).get_ID();
      }
    }
    // The role's access filter is applied to alias k. The subquery reads from the params CTE, so
    // it is only valid inside the outer WITH. EXISTS limits rows to the client's primary schema
    // and to material cost elements.
    String ledger =
        role.addAccessSQL(
            """
                SELECT k.seqno, k.dateacct, k.movementtype, k.beginningqtybalance, k.qty, k.endingqtybalance,
                       k.beginningbalance, k.costamt, k.costadjustment, k.endingbalance, k.currentcostprice, k.calculatedavgecost,
                       k.documentno, k.m_inout_id, k.m_production_id, k.m_inventory_id, k.m_movement_id,
                       k.pp_cost_collector_id, k.c_projectissue_id, k.m_transaction_id, k.m_costdetail_id, k.m_costelement_id, k.ad_org_id,
                       COALESCE(%s=(SELECT reference FROM params), false) AS incident
                FROM adempiere.RV_M_Transaction_Costing k
                WHERE k.ad_client_id=(SELECT tenant FROM params)
                  AND k.ad_org_id=ANY((SELECT organizations FROM params)::int[])
                  AND k.m_product_id=(SELECT product FROM params) AND k.m_costdetail_id IS NOT NULL AND k.dateacct IS NOT NULL
                  AND EXISTS (
                    SELECT 1 FROM adempiere.ad_clientinfo ci JOIN adempiere.c_acctschema s
                      ON s.c_acctschema_id=ci.c_acctschema1_id
                    JOIN adempiere.m_costelement ce ON ce.m_costelement_id=k.m_costelement_id
                    WHERE ci.ad_client_id=k.ad_client_id AND s.c_acctschema_id=k.c_acctschema_id
                      AND CASE WHEN (SELECT receipt_cost_type FROM params)>0
                               THEN k.m_costtype_id=(SELECT receipt_cost_type FROM params)
                               ELSE (s.m_costtype_id IS NULL OR s.m_costtype_id=0 OR s.m_costtype_id=k.m_costtype_id)
                          END
                      AND ce.costelementtype='M'
                  )
                """
                .formatted(anchor.referenceExpression),
            "k",
            true,
            false);
    // stream keeps one organization and cost-element pair: one holding an incident row, else the
    // latest dated before incident_day, else the earliest. With matches at ordinals 20 and 22,
    // rows 13 to 29 come back with edge 0. A zero reference becomes NULL, so no row matches. The
    // window is then up to 7 rows before the day (edge -1) and 7 from the day on (edge 1), ordered
    // oldest first.
    String sql =
        """
        WITH params AS (SELECT ?::int tenant, ?::int[] organizations, NULLIF(?::int,0) reference,
                           ?::int product, ?::date incident_day, ?::text lang, ?::int context_rows,
                           ?::int receipt_cost_type),
        raw AS MATERIALIZED (%s),
        stream AS (
          SELECT ad_org_id, m_costelement_id FROM raw CROSS JOIN params
          ORDER BY incident DESC, CASE WHEN dateacct<incident_day THEN dateacct END DESC NULLS LAST,
                   dateacct, m_costelement_id, ad_org_id LIMIT 1
        ),
        ledger AS MATERIALIZED (
          SELECT raw.*, row_number() OVER (ORDER BY seqno, dateacct, m_costdetail_id, m_transaction_id) AS ordinal
          FROM raw JOIN stream USING (ad_org_id,m_costelement_id)
        ),
        bounds AS (SELECT min(ordinal) FILTER (WHERE incident) first, max(ordinal) FILTER (WHERE incident) last FROM ledger),
        picked AS (
          SELECT l.*, 0 edge FROM ledger l CROSS JOIN bounds CROSS JOIN params
          WHERE l.ordinal BETWEEN first-context_rows AND last+context_rows
          UNION ALL
          SELECT * FROM (
            SELECT l.*, -1 edge FROM ledger l CROSS JOIN bounds CROSS JOIN params
            WHERE first IS NULL AND l.dateacct<incident_day ORDER BY l.dateacct DESC, l.ordinal DESC
            LIMIT %d
          ) prior
          UNION ALL
          SELECT * FROM (
            SELECT l.*, 1 edge FROM ledger l CROSS JOIN bounds CROSS JOIN params
            WHERE first IS NULL AND l.dateacct>=incident_day ORDER BY l.dateacct, l.ordinal
            LIMIT %d
          ) subsequent
        )
        SELECT x.seqno, x.dateacct::date, COALESCE(tr.name,r.name,x.movementtype), x.beginningqtybalance, x.qty,
               x.endingqtybalance, x.beginningbalance, x.costamt, x.endingbalance, x.currentcostprice,
               x.calculatedavgecost, CASE WHEN x.m_production_id>0 THEN
                 COALESCE(NULLIF(trim(p.documentno),''), x.m_production_id::text)
               ELSE COALESCE(NULLIF(trim(x.documentno),''),
                 NULLIF(x.m_inout_id,0)::text, NULLIF(x.m_inventory_id,0)::text, NULLIF(x.m_movement_id,0)::text,
                 NULLIF(x.pp_cost_collector_id,0)::text, NULLIF(x.c_projectissue_id,0)::text, x.m_transaction_id::text)
               END, x.incident, x.edge, x.costadjustment
        FROM picked x CROSS JOIN params
        LEFT JOIN (%s) p ON p.m_production_id=x.m_production_id
        LEFT JOIN adempiere.ad_ref_list r ON r.ad_reference_id=189 AND r.value=x.movementtype AND r.isactive='Y'
        LEFT JOIN adempiere.ad_ref_list_trl tr ON tr.ad_ref_list_id=r.ad_ref_list_id AND tr.ad_language=params.lang
        ORDER BY x.edge, CASE WHEN x.edge<>0 THEN x.dateacct END, x.ordinal
        """
            .formatted(ledger, CONTEXT_ROWS, CONTEXT_ROWS, productionFolios(ctx, role));
    // hasMarker turns true at the first incident row or the first later-side row, so at most one
    // marker row is ever added.
    List<Row> result = new ArrayList<>();
    boolean hasMarker = false;
    try (CPreparedStatement ps = DB.prepareStatement(sql, null)) {
      // Parameters are bound in the column order of the params CTE.
      ps.setQueryTimeout(60);
      ps.setInt(1, Env.getAD_Client_ID(ctx));
      // The organizations travel as an array literal, so orgs 3 and 5 become the text {3,5}, which
      // the query casts to int[].
      ps.setString(
          2,
          orgs.stream().map(String::valueOf).collect(Collectors.joining(",", "{", "}")));
      ps.setInt(3, reference);
      ps.setInt(4, product);
      ps.setDate(5, Date.valueOf(incidence));
      ps.setString(6, Env.getAD_Language(ctx));
      ps.setInt(7, CONTEXT_ROWS);
      ps.setInt(8, receiptCostType);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          // Without a matching movement, a marker row separates earlier from later movements
          if (!hasMarker && rs.getInt(14) == 1) {
            result.add(new Row(null, true));
            hasMarker = true;
          }
          // Column 13 is the incident flag computed from the anchor expression.
          boolean matched = rs.getBoolean(13);
          result.add(
              new Row(
                  new Movement(
                      rs.getInt(1),
                      rs.getDate(2).toLocalDate(),
                      rs.getString(3),
                      rs.getBigDecimal(4),
                      rs.getBigDecimal(5),
                      rs.getBigDecimal(6),
                      rs.getBigDecimal(7),
                      rs.getBigDecimal(8),
                      rs.getBigDecimal(15),
                      rs.getBigDecimal(9),
                      rs.getBigDecimal(10),
                      rs.getBigDecimal(11),
                      rs.getString(12)),
                  matched));
          // Any matched row means the window is centred on real movements, so no marker is
          // appended later.
          hasMarker |= matched;
        }
      }
    } catch (SQLException e) {
      // Timeouts and other SQL failures surface as a single AdempiereException with the cause
      // kept.
      throw new AdempiereException("No fue posible consultar los movimientos del Kardex.", e);
    }
    // Reached with no match and no later rows, so the marker goes last; an empty ledger yields a
    // list holding only the marker.
    if (!hasMarker) {
      result.add(new Row(null, true));
    }
    // Callers receive an unmodifiable list.
    return List.copyOf(result);
  }

  /**
   * Returns a subquery of production document numbers filtered by role access and the params
   * tenant and organizations. Without read access to DocumentNo, it returns an always-empty set of
   * the same shape. The join then finds nothing, and the folio falls back to the production id.
   */
  private static String productionFolios(Properties ctx, MRole role) {
    try {
      AssistantSecurity.requireFields(
          ctx, MTable.getTable_ID("M_Production"), "DocumentNo");
      return role.addAccessSQL(
          """
          SELECT p.m_production_id,p.documentno FROM adempiere.M_Production p
          WHERE p.ad_client_id=(SELECT tenant FROM params)
            AND p.ad_org_id=ANY((SELECT organizations FROM params)::int[])
          """,
          "p",
          true,
          false);
    } catch (SecurityException forbidden) {
      return "SELECT NULL::numeric m_production_id,NULL::varchar documentno WHERE false";
    }
  }
}
