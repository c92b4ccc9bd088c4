/*
 * Runs the workshop's order queries and wraps write work in a database transaction. Table names
 * key a map of column lists, and query results come back as Row maps whose typed getters return
 * defaults instead of null. transact opens a named transaction, runs the caller's work under
 * WorkshopPolicy authorization, and always commits or rolls back before closing. orders builds a
 * WHERE clause and its positional arguments side by side, then hands both to list. boardSummary
 * counts orders per stage in one grouped SQL query, run under read authorization and the role's
 * organization filter.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class WorkshopService {
  /**
   * Table names double as keys into FIELDS, and ORDER also serves as the outer table alias in the
   * correlated subqueries built below.
   */
  public static final String VEHICLE = "AJ_WorkshopVehicle";
  public static final String ORDER = "AJ_WorkshopOrder";
  public static final String ACTIVITY = "AJ_WorkshopActivity";
  public static final String MATERIAL = "AJ_WorkshopMaterial";
  public static final String JOB = "AJ_WorkshopJob";
  public static final String JOBLINE = "AJ_WorkshopJobLine";
  public static final String EVENT = "AJ_WorkshopEvent";
  public static final String STAGE = "AJ_WorkshopStage";
  public static final String CONFIG = "AJ_WorkshopConfig";
  /**
   * Comma-separated column lists per table, kept in the insertion order of the static block below.
   */
  private static final Map<String, String> FIELDS = new LinkedHashMap<>();
  private static final String APPLIED_JOB_EVENT_PREFIX = "Actividades agregadas: ";
  private static final Object NULL = new Object();

  static {
    FIELDS.put(VEHICLE, "Value,VIN,Brand,Model,ModelYear,Color,C_BPartner_ID,AJ_Brand_ID,AJ_Flavor_ID");
    FIELDS.put(ORDER, "DocumentNo,AJ_WorkshopVehicle_ID,C_BPartner_ID,DateDoc,DatePromised,KmReading,Description,InternalComments,WorkshopStatus,IsApproved,IsDelivered,M_Warehouse_ID,M_PriceList_ID,M_Product_ID,C_UOM_ID,C_Charge_ID,SalesCharge_ID,C_Invoice_ID,VehicleSnapshot,ClientSnapshot,AD_User_ID,IsActive");
    FIELDS.put(ACTIVITY, "AJ_WorkshopOrder_ID,Name,SubArea,SubActivity,Area,AD_User_ID,StandardHours,IsDone,M_Product_ID,Qty,PriceActual,Updated");
    FIELDS.put(MATERIAL, "AJ_WorkshopActivity_ID,M_Product_ID,Description,QtyPlanned,QtyUsed,M_Locator_ID,M_AttributeSetInstance_ID,IsConsumed,M_InventoryLine_ID,M_RequisitionLine_ID,C_BPartner_ID");
    FIELDS.put(JOB, "Name,Value,Category,Area,M_Product_ID,StandardHours");
    FIELDS.put(JOBLINE, "AJ_WorkshopJob_ID,Name,SubArea,SubActivity,Area,MaterialName,M_Product_ID,StandardHours,PriceActual,SeqNo");
    FIELDS.put(EVENT, "AJ_WorkshopOrder_ID,Description,Created,CreatedBy");
    FIELDS.put(STAGE, "Value,Name,SeqNo,IsActive,AD_User_ID");
    FIELDS.put(CONFIG,
        "Name,IsActive,WorkshopOrg_ID,C_BP_Group_ID,C_Country_ID,C_Region_ID,C_City_ID,C_DocType_ID,ConsumptionDocType_ID,SalesInvoiceDocType_ID,M_Warehouse_ID,M_PriceList_ID,C_Charge_ID,SalesCharge_ID,C_UOM_ID,M_Product_ID");
  }

  /**
   * Getters lowercase the requested name before lookup, so values must be stored under lowercase
   * keys or every getter falls back to its default.
   */
  public static final class Row extends LinkedHashMap<String, Object> {
    /** Java serialization identifier for this row holder. */
    private static final long serialVersionUID = 1L;

    /**
     * A missing key or a null value both yield the empty string.
     */
    public String text(final String name) {
      final Object v = get(name.toLowerCase());
      return v == null ? "" : v.toString();
    }

    /**
     * Only Number values count, so a String "42" returns 0, and a long id is narrowed by intValue.
     */
    public int id(final String name) {
      final Object v = get(name.toLowerCase());
      return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /**
     * Parses through toString, so a Double 0.1 becomes 0.1 exactly; text that is not numeric
     * throws NumberFormatException, and null gives ZERO.
     */
    public BigDecimal number(final String name) {
      final Object v = get(name.toLowerCase());
      return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /**
     * True only for "Y" or "true"; "N", "yes", "TRUE" and a missing value are all false.
     */
    public boolean yes(final String name) {
      return "Y".equals(text(name)) || "true".equals(text(name));
    }
  }

  public static final class CompletionResult {
    public final int finishedActivities;
    public final boolean stageRequest;
    public final String stageName;
    public final boolean stageAdvanced;
    public final int actualResponsibleId;
    public final WorkshopDocuments.ConsumptionResult consumption;

    /**
     * Leaves actualResponsibleId at 0 for callers that have no responsible user to report.
     */
    private CompletionResult(final int finished, final boolean pending, final String name,
        final boolean advanced,
        final WorkshopDocuments.ConsumptionResult consumption) {
      this(finished, pending, name, advanced, consumption, 0);
    }

    private CompletionResult(final int finished, final boolean pending, final String name,
        final boolean advanced,
        final WorkshopDocuments.ConsumptionResult consumption, final int actualResponsibleId) {
      this.finishedActivities = finished;
      this.stageRequest = pending;
      this.stageName = name;
      this.stageAdvanced = advanced;
      this.consumption = consumption;
      this.actualResponsibleId = actualResponsibleId;
    }
  }

  /**
   * The constructor copies rows and stageCounts into unmodifiable views, so later changes to the
   * caller's collections do not show through.
   */
  public static final class BoardPage {
    public final List<Row> rows;
    public final int page;
    public final int pages;
    public final int total;
    public final int activeTotal;
    public final Map<String, Integer> stageCounts;

    private BoardPage(final List<Row> rows, final int page, final int pages, final int total,
        final int active, final Map<String, Integer> stageCounts) {
      this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
      this.page = page;
      this.pages = pages;
      this.total = total;
      activeTotal = active;
      this.stageCounts = Collections.unmodifiableMap(new LinkedHashMap<>(stageCounts));
    }
  }

  public static final class BoardSummary {
    /** Orders in the period that are not yet delivered. */
    public final int inWorkshop;
    /** Orders in the period that are invoiced and still have open activities. */
    public final int invoicedWithPending;
    /**
     * Keys are stage codes, with "L" standing for every order that is inactive or delivered.
     */
    public final Map<String, Integer> stageCounts;

    private BoardSummary(final int inWorkshop, final int invoicedWithPending, final Map<String, Integer> stageCounts) {
      this.inWorkshop = inWorkshop;
      this.invoicedWithPending = invoicedWithPending;
      this.stageCounts = Collections.unmodifiableMap(new LinkedHashMap<>(stageCounts));
    }
  }

  /**
   * The work function receives the transaction name. A RuntimeException, including one from
   * transactionAuthorized, is rolled back and rethrown unchanged. A checked exception, such as an
   * SQLException from commit(true), is rolled back and wrapped. close runs in every case.
   */
  public <T> T transact(final Properties ctx, final Function<String, T> work) {
    final String trx = Trx.createTrxName("Workshop");
    final Trx transaction = Trx.get(trx, true);
    try {
      final T result =
          WorkshopPolicy.transactionAuthorized(ctx, trx, () -> work.apply(trx));
      transaction.commit(true);
      return result;
    } catch (final RuntimeException e) {
      transaction.rollback();
      throw e;
    } catch (final Exception e) {
      transaction.rollback();
      throw new IllegalStateException("No se pudo guardar la operación del taller.", e);
    } finally {
      transaction.close();
    }
  }

  /**
   * Defaults closedRange to false, so the date filter applies to DateDoc.
   */
  public List<Row> orders(final Properties ctx, final String scope, final String search,
      final Timestamp from, final Timestamp to, final String area, final int offset) {
    return orders(ctx, scope, search, from, to, area, offset, false);
  }

  public List<Row> orders(final Properties ctx, final String scope, final String search,
      final Timestamp from, final Timestamp to, final String area, final int offset,
      final boolean closedRange) {
    return orders(ctx, scope, search, from, to, area, offset, closedRange, 0);
  }

  /**
   * Organization 0 means no organization filter is added.
   */
  public List<Row> orders(final Properties ctx, final String scope, final String search,
      final Timestamp from, final Timestamp to, final String area, final int offset,
      final boolean closedRange, final int organizationId) {
    // An empty stage adds no stage filter.
    return orders(ctx, scope, search, from, to, area, offset, closedRange, organizationId, "");
  }

  /**
   * Each "?" appended to where is matched by an args.add in the same order, because parameters
   * bind by position. Equal from and to are rejected, since the range is half-open and would be
   * empty.
   */
  public List<Row> orders(final Properties ctx, final String scope, final String search,
      final Timestamp from, final Timestamp to, final String area, final int offset,
      final boolean closedRange, final int organizationId, final String stage) {
    if (from != null && to != null && !from.before(to)) {
      throw new IllegalArgumentException("Revisa el rango de fechas de ingreso.");
    }
    final List<Object> args = new ArrayList<>();
    String where = "1=1";
    // Access to the organization is checked against the role before the filter is added, so an
    // unreachable organization fails instead of returning nothing.
    if (organizationId > 0) {
      if (!WorkshopPolicy.require(ctx, false).isOrgAccess(organizationId, false)) {
        throw new SecurityException("No tienes acceso a esa organización.");
      }
      where += " AND AD_Org_ID=?";
      args.add(organizationId);
    }
    if ("active".equals(scope))
      where += " AND IsActive='Y' AND IsDelivered='N'";
    else if ("history".equals(scope) || "closed".equals(scope))
      where += " AND (IsActive='N' OR IsDelivered='Y')";
    else if ("pending".equals(scope))
      where += " AND IsActive='Y' AND IsDelivered='N' AND IsApproved='N'";
    else if ("all".equals(scope) || activeStages(ctx).stream().anyMatch(stageRow -> stageRow.text("Value").equals(scope))) {
      if (!"all".equals(scope)) {
        where += " AND IsActive='Y' AND IsDelivered='N' AND WorkshopStatus=?";
        args.add(scope);
      }
    } else
      throw new IllegalArgumentException("Selecciona una situación válida.");
    // The stage filter combines with the scope filter, so, for example, scope "history" with stage
    // "workshop" leaves only inactive orders that are not delivered.
    if ("workshop".equals(stage)) {
      where += " AND IsDelivered='N'";
    } else if ("invoiced_pending".equals(stage)) {
      // Column access on the activity table is verified before pendingWorkExists reads it.
      WorkshopPolicy.columns(ctx, ACTIVITY, false, "AJ_WorkshopOrder_ID", "AD_Client_ID", "AD_Org_ID",
          "IsActive", "IsDone");
      where += " AND " + invoiceExists(ORDER) + " AND " + pendingWorkExists(ORDER);
    } else if (stage != null && !stage.isEmpty() && !"purchases".equals(stage)
        && activeStages(ctx).stream().anyMatch(stageRow -> stageRow.text("Value").equals(stage))) {
      where += " AND (CASE WHEN IsActive='N' OR IsDelivered='Y' THEN 'L' ELSE WorkshopStatus END)=?";
      args.add(stage);
    } else if ("purchases".equals(stage)) {
      // Matches orders whose materials led, through requisition lines, to a purchase order that is
      // not voided or reversed and is either still open or short-delivered: a completed line with
      // QtyOrdered 5 and QtyDelivered 3 matches, while 5 of 5 does not.
      WorkshopPolicy.columns(ctx, "C_Order", false, "DocStatus", "IsSOTrx");
      WorkshopPolicy.columns(ctx, "C_OrderLine", false, "QtyOrdered", "QtyDelivered");
      where += " AND EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopActivity a"
          + " JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID"
          + " AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID"
          + " JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID"
          + " AND rl.AD_Client_ID=m.AD_Client_ID"
          + " JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID"
          + " AND ol.AD_Client_ID=m.AD_Client_ID"
          + " JOIN adempiere.C_Order po ON po.C_Order_ID=ol.C_Order_ID"
          + " AND po.AD_Client_ID=" + ORDER + ".AD_Client_ID AND po.AD_Org_ID=" + ORDER + ".AD_Org_ID"
          + " WHERE a.AJ_WorkshopOrder_ID=" + ORDER + ".AJ_WorkshopOrder_ID"
          + " AND a.AD_Client_ID=" + ORDER + ".AD_Client_ID AND a.AD_Org_ID=" + ORDER + ".AD_Org_ID"
          + " AND po.IsSOTrx='N' AND po.DocStatus NOT IN('VO','RE')"
          + " AND (po.DocStatus NOT IN('CO','CL') OR COALESCE(ol.QtyDelivered,0)<ol.QtyOrdered))";
    } else if (stage != null && !stage.isEmpty())
      throw new IllegalArgumentException("Selecciona una etapa válida.");
    // closedRange switches the date filter to DatePromised; from is inclusive and to is exclusive.
    final String dateColumn = closedRange ? "DatePromised" : "DateDoc";
    if (from != null) {
      where += " AND " + dateColumn + ">=?";
      args.add(from);
    }
    if (to != null) {
      where += " AND " + dateColumn + "<?";
      args.add(to);
    }
    // The trimmed text, wrapped in %, is bound three times, once for each PostgreSQL ILIKE
    // placeholder; % or _ typed by the user still act as wildcards.
    if (search != null && !search.trim().isEmpty()) {
      where += " AND (DocumentNo ILIKE ? OR VehicleSnapshot ILIKE ? OR ClientSnapshot ILIKE ?)";
      for (int i = 0; i < 3; i++)
        args.add("%" + search.trim() + "%");
    }
    if (area != null && !area.isEmpty()) {
      where += " AND EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopActivity a WHERE a.AJ_WorkshopOrder_ID="
          + ORDER + ".AJ_WorkshopOrder_ID AND a.AD_Client_ID=" + ORDER + ".AD_Client_ID AND a.AD_Org_ID="
          + ORDER + ".AD_Org_ID AND a.Area=? AND a.IsActive='Y')";
      args.add(area);
    }
    // Newest first by DateDoc, with the id breaking ties between orders on the same date.
    return list(ctx, ORDER, where, args.toArray(), "DateDoc DESC,AJ_WorkshopOrder_ID DESC", offset, 101, false);
  }

  /**
   * Orders that are active, undelivered and not at stage "L" sort ahead of all others, and within
   * each group the newest come first.
   */
  public List<Row> boardOrders(final Properties ctx) {
    return list(ctx, ORDER, "1=1", new Object[0],
        "CASE WHEN IsActive='Y' AND IsDelivered='N' AND WorkshopStatus<>'L' THEN 0 ELSE 1 END,"
            + "DateDoc DESC,AJ_WorkshopOrder_ID DESC",
        0, 101, false);
  }

  /**
   * Matches an active sales invoice in the order's client and organization that is not voided or
   * reversed. It is either the order's own C_Invoice_ID, when that invoice links to no workshop
   * order or to this one, or any invoice that links back to this order. Example: C_Invoice_ID
   * pointing to an invoice linked to another order does not match.
   */
  private static String invoiceExists(final String orderAlias) {
    return "EXISTS(SELECT 1 FROM adempiere.C_Invoice bi WHERE bi.AD_Client_ID="
        + orderAlias + ".AD_Client_ID AND bi.AD_Org_ID=" + orderAlias + ".AD_Org_ID"
        + " AND bi.IsActive='Y' AND bi.IsSOTrx='Y' AND bi.DocStatus NOT IN('VO','RE')"
        + " AND ((bi.C_Invoice_ID=" + orderAlias + ".C_Invoice_ID AND COALESCE(bi.AJ_WorkshopOrder_ID,0)"
        + " IN(0," + orderAlias + ".AJ_WorkshopOrder_ID)) OR bi.AJ_WorkshopOrder_ID=" + orderAlias + ".AJ_WorkshopOrder_ID))";
  }

  /**
   * True while at least one active activity of the order is not done.
   */
  private static String pendingWorkExists(final String orderAlias) {
    return "EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopActivity ba WHERE ba.AJ_WorkshopOrder_ID="
        + orderAlias + ".AJ_WorkshopOrder_ID AND ba.AD_Client_ID=" + orderAlias + ".AD_Client_ID"
        + " AND ba.AD_Org_ID=" + orderAlias + ".AD_Org_ID AND ba.IsActive='Y' AND ba.IsDone='N')";
  }

  /**
   * The period is validated before authorization, using the same half-open rule as orders.
   */
  public BoardSummary boardSummary(final Properties ctx, final Timestamp from, final Timestamp to) {
    if (from != null && to != null && !from.before(to))
      throw new IllegalArgumentException("Revisa el período del resumen del taller.");
    return AssistantSecurity.readAuthorized(ctx, () -> {
      final MRole role = WorkshopPolicy.require(ctx, false);
      WorkshopPolicy.columns(ctx, ORDER, false, "AJ_WorkshopOrder_ID", "AD_Client_ID", "AD_Org_ID",
          "IsActive", "IsDelivered", "WorkshopStatus", "DateDoc", "C_Invoice_ID");
      WorkshopPolicy.columns(ctx, ACTIVITY, false, "AJ_WorkshopOrder_ID", "AD_Client_ID", "AD_Org_ID",
          "IsActive", "IsDone");
      // The role's organization clause is rewritten to the "o" alias so it cannot bind to an
      // unqualified column in the subqueries; null adds no restriction.
      final String orgWhere = role.getOrgWhere(false);
      // One row per computed stage. The FILTER counts split each group, and the loop sums them
      // across groups into totals. An order must belong to organization 0 or to an organization of
      // its own client.
      String sql = "SELECT CASE WHEN o.IsActive='N' OR o.IsDelivered='Y' THEN 'L'"
          + " ELSE o.WorkshopStatus END AS stage,COUNT(*) AS stage_count,"
          + "COUNT(*) FILTER(WHERE o.IsDelivered='N') AS in_workshop,"
          + "COUNT(*) FILTER(WHERE " + invoiceExists("o") + " AND " + pendingWorkExists("o")
          + ") AS invoiced_pending"
          + " FROM adempiere.AJ_WorkshopOrder o WHERE o.AD_Client_ID=?"
          + " AND (o.AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org owner"
          + " WHERE owner.AD_Org_ID=o.AD_Org_ID AND owner.AD_Client_ID=o.AD_Client_ID))"
          + (orgWhere == null ? "" : " AND (" + orgWhere.replace("AD_Org_ID", "o.AD_Org_ID") + ")");
      final List<Object> parameters = new ArrayList<>();
      // The client from the context is always the first parameter, ahead of the optional dates.
      parameters.add(Env.getAD_Client_ID(ctx));
      if (from != null) {
        sql += " AND o.DateDoc>=?";
        parameters.add(from);
      }
      if (to != null) {
        sql += " AND o.DateDoc<?";
        parameters.add(to);
      }
      // "1" refers to the first select item, the computed stage expression.
      sql += " GROUP BY 1";
      int physicalWork = 0;
      int invoicedWithPending = 0;
      final Map<String, Integer> counts = new LinkedHashMap<>();
      // A null transaction name runs the read outside any workshop transaction.
      try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
        int index = 1;
        for (final Object parameter : parameters)
          statement.setObject(index++, parameter);
        try (ResultSet result = statement.executeQuery()) {
          while (result.next()) {
            counts.put(result.getString("stage"), result.getInt("stage_count"));
            // addExact throws ArithmeticException on int overflow instead of wrapping to a
            // negative total.
            physicalWork = Math.addExact(physicalWork, result.getInt("in_workshop"));
            invoicedWithPending = Math.addExact(invoicedWithPending, result.getInt("invoiced_pending"));
          }
        }
      } catch (final SQLException e) {
        throw new IllegalStateException("No se pudo consultar el resumen del taller.", e);
      }
      return new BoardSummary(physicalWork, invoicedWithPending, counts);
    });
  }

}
