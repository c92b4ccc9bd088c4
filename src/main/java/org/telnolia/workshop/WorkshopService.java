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
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.compiere.model.MColumn;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.json.JSONObject;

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
					+ "candidate.DateInvoiced DESC,candidate.C_Invoice_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1) invoice ON TRUE ";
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
					+ " ORDER BY " + order + " " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 30 OFFSET ?";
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

	/*
	 * Manages the workshop catalog (standard jobs and their lines, stages, areas) and reads order
	 * history and warehouse stock, using role, column and record checks from WorkshopPolicy before
	 * each query or write. Reads go through the list helper and return Row maps; writes are validated
	 * first and then run inside transact, which passes a transaction name down to the InTx methods.
	 * createAndApplyJob chains lock, order check, validation, activity replacement, job save and
	 * activity creation on that one transaction name. saveJobInTx keeps job lines positioned by SeqNo
	 * in steps of 10, reusing rows at matching positions and deactivating the surplus.
	 */

  /**
   * Maps each requested product id to its name within the context client, failing on the first row
   * the role cannot see by organization or record. A product of another client is simply not
   * returned, so the final size check catches it: asking for {10, 20} and getting only 10 gives 1
   * against 2 and throws.
   */
  Map<Integer, String> productNames(Properties ctx, Set<Integer> ids) {
    Map<Integer, String> names = new LinkedHashMap<>();
    if (ids.isEmpty())
      return names;
    WorkshopPolicy.columns(ctx, "M_Product", false, "M_Product_ID", "Name", "AD_Client_ID", "AD_Org_ID");
    MRole role = WorkshopPolicy.require(ctx, false);
    int table = MTable.get(ctx, "M_Product").get_ID();
    String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
    try (PreparedStatement p = DB.prepareStatement("SELECT M_Product_ID,AD_Org_ID,Name FROM adempiere.M_Product WHERE AD_Client_ID=? AND M_Product_ID IN (" + marks + ")", null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      // Binding starts at index 2 because index 1 holds the client id.
      int n = 2;
      for (int id : ids)
        p.setInt(n++, id);
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next()) {
          if (!role.isOrgAccess(rows.getInt(2), false) || !role.isRecordAccess(table, rows.getInt(1), true))
            throw new SecurityException("No tienes acceso a uno de los productos de la orden.");
          names.put(rows.getInt(1), rows.getString(3));
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudieron consultar los productos del taller.", ex);
    }
    if (names.size() != ids.size())
      throw new SecurityException("Uno de los productos no pertenece a la compañía de la orden.");
    return names;
  }

  /**
   * Collects each material's warehouse with the order organization from the same row; if a
   * warehouse repeats, the last row's organization wins. Every warehouse must be selectable and
   * belong to that organization before any stock is read.
   */
  private Map<String, BigDecimal> stocks(Properties ctx, List<Row> materials) {
    Map<Integer, Integer> warehouses = new LinkedHashMap<>();
    Set<Integer> products = new LinkedHashSet<>();
    for (Row m : materials) {
      if (m.id("M_Warehouse_ID") > 0 && m.id("M_Product_ID") > 0) {
        warehouses.put(m.id("M_Warehouse_ID"), m.id("AD_Org_ID"));
        products.add(m.id("M_Product_ID"));
      }
    }
    Map<String, BigDecimal> result = new LinkedHashMap<>();
    if (warehouses.isEmpty())
      return result;
    for (Map.Entry<Integer, Integer> entry : warehouses.entrySet()) {
      requireChoice(ctx, "M_Warehouse", entry.getKey(), false);
      if (po(ctx, "M_Warehouse", entry.getKey(), null).getAD_Org_ID() != entry.getValue())
        throw new IllegalArgumentException("La bodega debe pertenecer a la organización de la OT.");
    }
    WorkshopPolicy.columns(ctx, "M_Storage", false, "M_Product_ID", "M_Locator_ID", "QtyOnHand", "QtyReserved", "AD_Client_ID", "AD_Org_ID");
    WorkshopPolicy.columns(ctx, "M_Locator", false, "M_Warehouse_ID", "M_Locator_ID", "AD_Client_ID", "AD_Org_ID");
    MRole role = WorkshopPolicy.require(ctx, false);
    int locatorTable = MTable.get(ctx, "M_Locator").get_ID();
    String whMarks = String.join(",", Collections.nCopies(warehouses.size(), "?"));
    String productMarks = String.join(",", Collections.nCopies(products.size(), "?"));
    // Groups by locator, so a warehouse with several locators returns several rows for one
    // product; the merges below add them under the same key.
    String sql = "SELECT l.M_Locator_ID,l.AD_Org_ID,l.M_Warehouse_ID,s.M_Product_ID,"
        + "SUM(s.QtyOnHand-COALESCE(s.QtyReserved,0)),SUM(s.QtyOnHand) "
        + "FROM adempiere.M_Storage s JOIN adempiere.M_Locator l "
        + "ON l.M_Locator_ID=s.M_Locator_ID AND l.AD_Client_ID=s.AD_Client_ID AND l.AD_Org_ID=s.AD_Org_ID "
        + "WHERE s.AD_Client_ID=? AND l.M_Warehouse_ID IN (" + whMarks + ") "
        + "AND s.M_Product_ID IN (" + productMarks + ") "
        + "GROUP BY l.M_Locator_ID,l.AD_Org_ID,l.M_Warehouse_ID,s.M_Product_ID";
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      int n = 2;
      for (int wh : warehouses.keySet())
        p.setInt(n++, wh);
      for (int product : products)
        p.setInt(n++, product);
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next()) {
          // Each row's organization must equal the one recorded for its warehouse, and the role
          // needs organization and locator access; one failing row rejects the whole result rather
          // than hiding part of the stock.
          if (rows.getInt(2) != warehouses.get(rows.getInt(3))
              || !role.isOrgAccess(rows.getInt(2), false)
              || !role.isRecordAccess(locatorTable, rows.getInt(1), true))
            throw new SecurityException("No tienes acceso al stock completo de esta bodega.");
          // Keyed by org:warehouse:product (available qty); the ":onhand" entry holds the on-hand qty
          String key = rows.getInt(2) + ":" + rows.getInt(3) + ":" + rows.getInt(4);
          // For example, locators with 3 and 5 available and 4 and 6 on hand yield 8 under
          // "org:wh:product" and 10 under its ":onhand" key.
          result.merge(key, rows.getBigDecimal(5), BigDecimal::add);
          result.merge(key + ":onhand", rows.getBigDecimal(6), BigDecimal::add);
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudo consultar el stock del taller.", ex);
    }
    return result;
  }

  public List<Row> history(Properties ctx, int id) {
    // The order is checked for access before its events are read, oldest first with the event id
    // breaking ties on equal Created.
    WorkshopPolicy.requireOrder(ctx, id, null, false, false);
    return list(ctx, "AJ_WorkshopEvent", "AJ_WorkshopOrder_ID=?", new Object[] { id }, "Created,AJ_WorkshopEvent_ID", 0, 501, false);
  }

  /**
   * Takes the newest event for the order and its organization whose description starts with the
   * "Actividades agregadas: " prefix and returns the text after it, e.g. "Actividades agregadas:
   * Cambio de aceite" gives "Cambio de aceite"; no such event gives an empty string.
   */
  public String lastAppliedJobName(Properties ctx, int orderId) {
    return AssistantSecurity.readAuthorized(ctx, () -> {
      PO order = WorkshopPolicy.requireOrder(ctx, orderId, null, false, false);
      List<Row> events = list(ctx, "AJ_WorkshopEvent",
          "AJ_WorkshopOrder_ID=? AND AD_Org_ID=? AND Description LIKE ?",
          new Object[] { orderId, order.getAD_Org_ID(), "Actividades agregadas: %" },
          "Created DESC,AJ_WorkshopEvent_ID DESC", 0, 1, false);
      return events.isEmpty() ? ""
          : events.get(0).text("Description").substring("Actividades agregadas: ".length());
    });
  }

  public List<Row> jobs(Properties ctx) {
    return list(ctx, "AJ_WorkshopJob", "IsActive='Y'", new Object[0], "Category,Name,AJ_WorkshopJob_ID", 0, 501, false);
  }

  /**
   * Passing 502 and rejecting more than 501 lets a 502nd row signal an oversized configuration.
   * Only active stages are validated: organization 0, a trimmed code of at most 20 characters, a
   * name, and code and sequence unique among them.
   */
  public List<Row> stages(Properties ctx) {
    List<Row> all = list(ctx, "AJ_WorkshopStage", "1=1", new Object[0], "SeqNo,Value,AJ_WorkshopStage_ID", 0, 502, false);
    if (all.size() > 501)
      throw new IllegalArgumentException("Hay más de 501 etapas configuradas; revisa la configuración del taller.");
    List<Row> result = new ArrayList<>();
    for (Row stage : all)
      if (stage.yes("IsActive"))
        result.add(stage);
    if (result.size() > 100)
      throw new IllegalArgumentException("Configura hasta 100 etapas de taller.");
    Set<String> codes = new HashSet<>();
    Set<BigDecimal> sequences = new HashSet<>();
    for (Row stage : result) {
      String code = stage.text("Value");
      if (stage.id("AD_Org_ID") != 0 || code.trim().isEmpty() || !code.equals(code.trim())
          || code.length() > 20 || stage.text("Name").trim().isEmpty()
          || !codes.add(code)
          || !sequences.add(stage.number("SeqNo").stripTrailingZeros()))
        throw new IllegalArgumentException(
            "Revisa las etapas del taller: código, nombre y secuencia deben ser válidos y únicos.");
    }
    // The first and last positions rely on the query ordering by SeqNo, so R must have the lowest
    // active sequence and L the highest.
    if (!codes.containsAll(Arrays.asList("R", "W", "L")) || !"R".equals(result.get(0).text("Value"))
        || !"L".equals(result.get(result.size() - 1).text("Value")))
      throw new IllegalArgumentException("Configura las etapas activas del taller: Recepción (R) primero, "
          + "En proceso (W) entre ellas y Terminado (L) al final.");
    // Returns every stage, inactive ones included; activeStages filters the same list again.
    return all;
  }

  public List<Row> activeStages(Properties ctx) {
    List<Row> result = new ArrayList<>();
    for (Row stage : stages(ctx))
      if (stage.yes("IsActive"))
        result.add(stage);
    return result;
  }

  /**
   * Gives the position of a stage code within the list passed in, so callers can compare positions
   * to judge order.
   */
  private static int stageIndex(List<Row> stages, String code) {
    for (int i = 0; i < stages.size(); i++)
      if (code.equals(stages.get(i).text("Value")))
        return i;
    throw new IllegalArgumentException("La etapa de la orden no está activa en la configuración del taller.");
  }

  public int saveJob(Properties ctx, int source, String name, int product, String area, List<Map<String, String>> lines) {
    BigDecimal hours = validateJob(ctx, name, product, area, lines);
    // jobLines is called only for its check: it throws unless the source is an active job visible
    // to this role; the returned lines are discarded.
    if (source > 0)
      jobLines(ctx, source);
    return transact(ctx, tx -> saveJobInTx(ctx, source, name, product, area, lines, hours, tx));
  }

  public int createAndApplyJob(Properties ctx, int orderId, String name, int product, String area,
      List<Map<String, String>> lines) {
    return createAndApplyJob(ctx, orderId, name, product, area, lines, null);
  }

  /**
   * The shared workflow lock and the order checks come first on the transaction; validation then
   * runs inside it, unlike saveJob. Activities are replaced before the new job, saved with source
   * 0, is added to the order, and the new job id is returned.
   */
  public int createAndApplyJob(Properties ctx, int orderId, String name, int product, String area,
      List<Map<String, String>> lines, List<Integer> replaceIds) {
    return transact(ctx, tx -> {
      WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
      PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
      WorkshopPolicy.commercialEditable(ctx, order, tx);
      BigDecimal hours = validateJob(ctx, name, product, area, lines);
      replaceActivitiesInTx(ctx, order, replaceIds, tx);
      int jobId = saveJobInTx(ctx, 0, name, product, area, lines, hours, tx);
      addActivityInTx(ctx, order, jobId, 0, tx);
      return jobId;
    });
  }

  /**
   * Requires a name and 1 to 100 lines, each with a name, a valid area, hours and price. Returns
   * the summed hours that saveJobInTx stores on the header, e.g. lines of 1.5 and 2 give 3.5.
   */
  private BigDecimal validateJob(Properties ctx, String name, int product, String area, List<Map<String, String>> lines) {
    if (clean(name).isEmpty() || lines == null || lines.isEmpty() || lines.size() > 100)
      throw new IllegalArgumentException("Indica el nombre y al menos una actividad.");
    validateArea(area);
    if (product > 0) {
      requireChoice(ctx, "M_Product", product, false);
      validateSettings(ctx, Map.of("M_Product_ID", product));
    }
    BigDecimal total = BigDecimal.ZERO;
    for (Map<String, String> line : lines) {
      if (clean(line.get("Name")).isEmpty())
        throw new IllegalArgumentException("Completa el nombre de cada actividad.");
      validateArea(line.get("Area"));
      BigDecimal duration = decimal(line.get("StandardHours"));
      positive(duration, true);
      positive(decimal(line.get("PriceActual")), true);
      total = total.add(duration);
      // A blank reference means no material; a positive id must be a stocked item or a non-stocked
      // service.
      int material = parseReference(line.get("M_Product_ID"));
      if (material > 0)
        requireJobProduct(ctx, material);
    }
    positive(total, false);
    return total;
  }

  private int saveJobInTx(Properties ctx, int source, String name, int product, String area,
      List<Map<String, String>> lines, BigDecimal hours, String tx) {
    // The FOR UPDATE select locks the existing job for this transaction and also rejects a job of
    // another client, since any result other than the id itself fails the comparison.
    if (source > 0
        && DB.getSQLValueEx(tx,
            "SELECT AJ_WorkshopJob_ID FROM adempiere.AJ_WorkshopJob WHERE AJ_WorkshopJob_ID=? AND AD_Client_ID=? FOR UPDATE",
            source, Env.getAD_Client_ID(ctx)) != source)
      throw new IllegalArgumentException("Standard Job no disponible.");
    PO header = po(ctx, "AJ_WorkshopJob", source, tx);
    if (source > 0)
      WorkshopPolicy.record(ctx, header, true);
    else {
      WorkshopPolicy.columns(ctx, "AJ_WorkshopJob", true, "Value");
      header.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
      header.setAD_Org_ID(0);
      // A new job gets organization 0 and a code of "WS-" plus the first 16 characters of a random
      // UUID, 19 characters in all.
      header.set_ValueOfColumn("Value", "WS-" + UUID.randomUUID().toString().substring(0, 16));
    }
    Map<String, Object> values = new LinkedHashMap<>();
    values.put("Name", clean(name));
    // Editing keeps the existing category; only a new job takes its category from the area.
    values.put("Category", source > 0 ? header.get_ValueAsString("Category") : clean(area));
    values.put("Area", clean(area));
    values.put("M_Product_ID", product > 0 ? product : null);
    values.put("StandardHours", hours);
    put(ctx, header, values);
    header.saveEx();
    WorkshopPolicy.columns(ctx, "AJ_WorkshopJobLine", true,
        "Name", "SubArea", "SubActivity", "MaterialName", "M_Product_ID", "Area",
        "StandardHours", "PriceActual", "SeqNo", "AJ_WorkshopJob_ID", "IsActive");
    // Line positions are 10, 20, 30 and so on. A row already at a position is updated in place,
    // otherwise a new one is created with the header's client and organization; with three
    // definitions, positions 10 to 30 are written and any active line at 40 or above is
    // deactivated below.
    int seq = 0;
    for (Map<String, String> definition : lines) {
      seq += 10;
      int current = DB.getSQLValueEx(tx,
          "SELECT AJ_WorkshopJobLine_ID FROM adempiere.AJ_WorkshopJobLine WHERE AJ_WorkshopJob_ID=? AND SeqNo=?",
          header.get_ID(), seq);
      // A missing line comes back as a negative value, which max turns into 0 so po creates a new
      // record.
      PO line = po(ctx, "AJ_WorkshopJobLine", Math.max(0, current), tx);
      if (current > 0)
        WorkshopPolicy.record(ctx, line, true);
      else {
        line.set_ValueOfColumn("AD_Client_ID", header.getAD_Client_ID());
        line.setAD_Org_ID(header.getAD_Org_ID());
      }
      int material = parseReference(definition.get("M_Product_ID"));
      // A referenced product's name overrides any free-text material name sent with the line.
      String materialName = material > 0 ? choiceName(ctx, "M_Product", material) : clean(definition.get("MaterialName"));
      Map<String, Object> fields = new LinkedHashMap<>();
      fields.put("AJ_WorkshopJob_ID", header.get_ID());
      fields.put("SeqNo", seq);
      fields.put("Name", clean(definition.get("Name")));
      // SubArea and SubActivity are set only when the definition carries the key, so omitting them
      // leaves the stored values of a reused line untouched.
      if (definition.containsKey("SubArea"))
        fields.put("SubArea", clean(definition.get("SubArea")));
      if (definition.containsKey("SubActivity"))
        fields.put("SubActivity", clean(definition.get("SubActivity")));
      fields.put("MaterialName", materialName);
      fields.put("M_Product_ID", material > 0 ? material : null);
      fields.put("Area", clean(definition.get("Area")));
      fields.put("StandardHours", decimal(definition.get("StandardHours")));
      fields.put("PriceActual", decimal(definition.get("PriceActual")));
      put(ctx, line, fields);
      // Reactivates a reused line that an earlier, shorter save had deactivated.
      line.set_ValueOfColumn("IsActive", true);
      line.saveEx();
    }
    // Surplus lines are deactivated, not deleted, so a later save with more lines can bring them
    // back.
    try (PreparedStatement p = DB.prepareStatement(
        "SELECT AJ_WorkshopJobLine_ID FROM adempiere.AJ_WorkshopJobLine WHERE AJ_WorkshopJob_ID=? AND SeqNo>? AND IsActive='Y'", tx)) {
      p.setInt(1, header.get_ID());
      p.setInt(2, seq);
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next()) {
          PO line = po(ctx, "AJ_WorkshopJobLine", rows.getInt(1), tx);
          WorkshopPolicy.record(ctx, line, true);
          line.set_ValueOfColumn("IsActive", false);
          line.saveEx();
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudo actualizar el catálogo.", ex);
    }
    return header.get_ID();
  }

  private static void validateArea(String area) {
    // The area must be non-empty after clean and at most 80 characters.
    if (clean(area).isEmpty() || clean(area).length() > 80)
      throw new IllegalArgumentException("Indica un área válida de hasta 80 caracteres.");
  }

  /**
   * Builds a sorted, duplicate-free union of six built-in area names, the active values of the "AJ
   * Workshop Areas" reference (translated name when non-empty, else the base name) and the areas
   * used by active jobs. TreeSet sorts by plain string order, so accented initials sort after
   * unaccented ones.
   */
  public List<String> areas(Properties ctx) {
    WorkshopPolicy.require(ctx, false);
    Set<String> values = new TreeSet<>(Arrays.asList(
        "Mecánica", "Diagnóstico", "Lubricación", "Electricidad", "Pintura", "Desabolladura"));
    String sql = "SELECT COALESCE(NULLIF(t.Name,''),l.Name) FROM adempiere.AD_Ref_List l "
        + "JOIN adempiere.AD_Reference r ON r.AD_Reference_ID=l.AD_Reference_ID "
        + "LEFT JOIN adempiere.AD_Ref_List_Trl t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID "
        + "AND t.AD_Language=? WHERE r.Name='AJ Workshop Areas' AND r.IsActive='Y' "
        + "AND l.IsActive='Y' AND l.AD_Client_ID=0 ORDER BY l.Value";
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setString(1, Env.getAD_Language(ctx));
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next())
          values.add(rows.getString(1));
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudieron consultar las áreas del taller.", ex);
    }
    for (Row job : jobs(ctx))
      if (!job.text("Area").isEmpty())
        values.add(job.text("Area"));
    return new ArrayList<>(values);
  }

  private static int parseReference(String id) {
    // A blank value means no product (0); a non-numeric value throws NumberFormatException, and a
    // negative one is rejected below.
    int value = clean(id).isEmpty() ? 0 : Integer.parseInt(id);
    if (value < 0)
      throw new IllegalArgumentException("Selecciona un producto válido.");
    return value;
  }

  private static void requireStockMaterial(Properties ctx, int id) {
    requireChoice(ctx, "M_Product", id, false);
    WorkshopPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
    PO product = po(ctx, "M_Product", id, null);
    if (!"I".equals(product.get_ValueAsString("ProductType")) || !product.get_ValueAsBoolean("IsStocked"))
      throw new IllegalArgumentException("Selecciona un producto almacenable para el material previsto.");
  }

  /**
   * Accepts either a stocked item (type I) or a non-stocked service (type S), rejecting stocked
   * services and non-stocked items; returns true only for the service case.
   */
  private static boolean requireJobProduct(Properties ctx, int id) {
    requireChoice(ctx, "M_Product", id, false);
    WorkshopPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
    PO product = po(ctx, "M_Product", id, null);
    boolean service = "S".equals(product.get_ValueAsString("ProductType")) && !product.get_ValueAsBoolean("IsStocked");
    if (!service && (!"I".equals(product.get_ValueAsString("ProductType")) || !product.get_ValueAsBoolean("IsStocked")))
      throw new IllegalArgumentException("Selecciona un material almacenable o un servicio no almacenable.");
    return service;
  }

  public List<Row> jobLines(Properties ctx, int jobId) {
    // The job must be among the active jobs that jobs(ctx) returns, which covers both existence
    // and visibility; its active lines are then returned in SeqNo order.
    Row job = jobs(ctx).stream().filter(j -> j.id("AJ_WorkshopJob_ID") == jobId).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Standard Job no disponible."));
    return list(ctx, "AJ_WorkshopJobLine", "AJ_WorkshopJob_ID=? AND IsActive='Y'",
        new Object[] { job.id("AJ_WorkshopJob_ID") }, "SeqNo,AJ_WorkshopJobLine_ID", 0, 201, false);
  }

	/*
	 * Reads and validates workshop data for the caller's role and client: vehicles, visits, job lines,
	 * operators, customer defaults and reception settings. Most reads go through WorkshopPolicy checks
	 * and the shared list helper, which return Row maps whose keys are lower-case column names.
	 * Configuration comes from AJ_WorkshopConfig rows. A client-wide row (organization 0) applies only
	 * when its WorkshopOrg_ID is empty or matches, and an organization-specific row overrides it.
	 * applyDefaults must be called inside the order's own transaction, and it saves only orders that
	 * already have an ID.
	 */

	/** Active lines of the jobs visible to the caller. */
	public List<Row> jobLines(Properties ctx){
		var jobs=jobs(ctx);
		// Returning early avoids building an "IN ()" clause, which would be invalid SQL when the
		// caller can see no jobs.
		if(jobs.isEmpty()) return new ArrayList<>();
		List<Integer> ids=new ArrayList<>();
		for(Row j:jobs) ids.add(j.id("AJ_WorkshopJob_ID"));
		// One placeholder per job ID, so the IN list is bound in the same order as the ids array;
		// three jobs give "?,?,?".
		String marks=String.join(",",Collections.nCopies(ids.size(),"?"));
		return list(ctx,"AJ_WorkshopJobLine","AJ_WorkshopJob_ID IN ("+marks+") AND IsActive='Y'",ids.toArray(),"AJ_WorkshopJob_ID,SeqNo,AJ_WorkshopJobLine_ID",0,2001,false);
	}

	/**
	 * No customer filter (0), first page, no date range.
	 */
	public List<Row> vehicles(Properties ctx,String search){ return vehicles(ctx,search,0,0); }
	public List<Row> vehicles(Properties ctx,String search,int customerId,int offset){
		return vehicles(ctx,search,customerId,offset,null,null);
	}
	public List<Row> vehicles(Properties ctx,String search,int customerId,int offset,Timestamp createdFrom,Timestamp createdUntilExclusive){
		// Zero means "no filter" for the customer and "start" for the offset, so only negative
		// values are rejected.
		if(customerId<0||offset<0) throw new IllegalArgumentException("Filtro de veh\u00edculos no v\u00e1lido.");
		// The range is half-open and must be non-empty; equal bounds fail here because from is not
		// strictly before until.
		if(createdFrom!=null&&createdUntilExclusive!=null&&!createdFrom.before(createdUntilExclusive)) throw new IllegalArgumentException("La fecha inicial debe ser anterior al t\u00e9rmino del rango.");
		return AssistantSecurity.readAuthorized(ctx,()->{
			if(customerId>0) requirePartner(ctx,customerId,false);
			String pattern="%"+clean(search)+"%";
			// The same pattern is bound four times, once for each ILIKE placeholder in the order
			// they appear in the WHERE text below.
			List<Object> args=new ArrayList<>(Arrays.asList(pattern,pattern,pattern,pattern));
			String where="IsActive='Y' AND (Value ILIKE ? OR VIN ILIKE ? OR Brand ILIKE ? OR Model ILIKE ?)";
			// The customer ID is appended after the four patterns to match the placeholder order.
			if(customerId>0){ where+=" AND C_BPartner_ID=?"; args.add(customerId); }
			// Keep only vehicles whose latest visit in the role's organizations falls within the range.
			if(createdFrom!=null||createdUntilExclusive!=null){
				WorkshopPolicy.columns(ctx,"AJ_WorkshopOrder",false,"AJ_WorkshopVehicle_ID","DateDoc","AD_Client_ID","AD_Org_ID");
				MRole role=WorkshopPolicy.require(ctx,false);
				// Can be null, in which case the visit subquery has no role organization filter.
				String orgs=role.getOrgWhere(false);
				where+=" AND AJ_WorkshopVehicle_ID IN (SELECT visit.AJ_WorkshopVehicle_ID FROM adempiere.AJ_WorkshopOrder visit WHERE visit.AD_Client_ID=? AND visit.AJ_WorkshopVehicle_ID IS NOT NULL AND (visit.AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org owner WHERE owner.AD_Org_ID=visit.AD_Org_ID AND owner.AD_Client_ID=visit.AD_Client_ID))"+(orgs==null?"":" AND ("+orgs.replace("AD_Org_ID","visit.AD_Org_ID")+")")+" GROUP BY visit.AJ_WorkshopVehicle_ID HAVING 1=1";
				// The client ID must be added before the date bounds because its placeholder comes
				// first in the subquery.
				args.add(Env.getAD_Client_ID(ctx));
				if(createdFrom!=null){ where+=" AND MAX(visit.DateDoc)>=?"; args.add(createdFrom); }
				if(createdUntilExclusive!=null){ where+=" AND MAX(visit.DateDoc)<?"; args.add(createdUntilExclusive); }
				where+=")";
			}
			List<Row> result=list(ctx,"AJ_WorkshopVehicle",where,args.toArray(),"Value,Brand,Model,AJ_WorkshopVehicle_ID",offset,51,false);
			// Runs after the page is loaded, so names are looked up only for the vehicles actually
			// returned.
			vehicleCustomerNames(ctx,result);
			return result;
		});
	}

	/** Adds each vehicle's customer name when the role may read customer names; otherwise leaves it empty. */
	private static void vehicleCustomerNames(Properties ctx,List<Row> vehicles){
		Map<Integer,String> names=new LinkedHashMap<>();
		for(Row vehicle:vehicles){
			// Every row gets the key up front, so it stays "" whenever this method returns early.
			vehicle.put("customername","");
			// The map deduplicates partner IDs; ten vehicles of one customer bind a single
			// placeholder.
			if(vehicle.id("C_BPartner_ID")>0) names.put(vehicle.id("C_BPartner_ID"),"");
		}
		if(names.isEmpty()) return;
		MRole role=WorkshopPolicy.require(ctx,false);
		int table=MTable.getTable_ID("C_BPartner");
		if(!role.isTableAccess(table,true)) return;
		for(String column:new String[]{"C_BPartner_ID","AD_Client_ID","AD_Org_ID","Name"}){
			int columnId=MColumn.getColumn_ID("C_BPartner",column);
			// Stops silently if any required column is missing or unreadable, leaving all names
			// empty rather than failing the vehicle search.
			if(columnId<=0||!role.isColumnAccess(table,columnId,true)) return;
		}
		String marks=String.join(",",Collections.nCopies(names.size(),"?"));
		String sql=role.addAccessSQL("SELECT customer.C_BPartner_ID,customer.Name FROM adempiere.C_BPartner customer WHERE customer.AD_Client_ID=? AND customer.C_BPartner_ID IN ("+marks+")","customer",true,false);
		try(var statement=DB.prepareStatement(sql,null)){
			statement.setInt(1,Env.getAD_Client_ID(ctx));
			// Parameter 1 is the client, so partner IDs start at index 2.
			int index=2;
			for(Integer id:names.keySet()) statement.setInt(index++,id);
			try(var rows=statement.executeQuery()){
				while(rows.next()) names.put(rows.getInt(1),rows.getString(2));
			}
		}catch(SQLException failure){
			throw new IllegalStateException("No se pudieron cargar los clientes de los veh\u00edculos.",failure);
		}
		// Partners the access SQL filtered out keep the "" placeholder value set in the first
		// loop.
		for(Row vehicle:vehicles) vehicle.put("customername",names.getOrDefault(vehicle.id("C_BPartner_ID"),""));
	}

	/** Returns the vehicle's latest visit, or an empty row when it has none. */
	public Row lastVisit(Properties ctx,int vehicleId){
		// The vehicle record is checked through WorkshopPolicy before its orders are listed.
		WorkshopPolicy.record(ctx,po(ctx,"AJ_WorkshopVehicle",vehicleId,null),false);
		// The ID breaks ties between visits on the same DateDoc, so the most recently created
		// order of that date wins.
		List<Row> visits=list(ctx,"AJ_WorkshopOrder","AJ_WorkshopVehicle_ID=?",new Object[]{vehicleId},"DateDoc DESC,AJ_WorkshopOrder_ID DESC",0,51,false);
		return visits.isEmpty()?new Row():visits.get(0);
	}

	/**
	 * Checks the vehicle record through WorkshopPolicy, then throws if the filtered list returns
	 * nothing.
	 */
	public Row vehicle(Properties ctx,int vehicleId){ WorkshopPolicy.record(ctx,po(ctx,"AJ_WorkshopVehicle",vehicleId,null),false); return list(ctx,"AJ_WorkshopVehicle","AJ_WorkshopVehicle_ID=?",new Object[]{vehicleId},"AJ_WorkshopVehicle_ID",0,1,false).stream().findFirst().orElseThrow(()->new IllegalArgumentException("Veh\u00edculo no disponible.")); }

	public static int operatingOrganization(Properties ctx){ return operatingOrganization(ctx,null); }
	/** The workshop organization from the client-wide configuration, falling back to the login organization. */
	private static int operatingOrganization(Properties ctx,String tx){
		MRole role=WorkshopPolicy.require(ctx,false);
		WorkshopPolicy.columns(ctx,"AJ_WorkshopConfig",false,"WorkshopOrg_ID","IsActive","AD_Org_ID");
		// A non-positive result means there is no active client-wide configuration, and the login
		// organization stays in use.
		int configId=DB.getSQLValueEx(tx,"SELECT AJ_WorkshopConfig_ID FROM adempiere.AJ_WorkshopConfig WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",Env.getAD_Client_ID(ctx));
		int org=Env.getAD_Org_ID(ctx);
		if(configId>0){
			PO c=po(ctx,"AJ_WorkshopConfig",configId,tx);
			WorkshopPolicy.record(ctx,c,false);
			// A configured organization replaces the login one only when it is positive.
			if(value(c,"WorkshopOrg_ID")>0) org=value(c,"WorkshopOrg_ID");
		}
		if(org<=0) throw new IllegalArgumentException("Selecciona una organizaci\u00f3n de trabajo en la configuraci\u00f3n del taller.");
		requireChoice(ctx,"AD_Org",org,false);
		WorkshopPolicy.columns(ctx,"AD_Org",false,"Name","IsActive");
		// The true flag requires the role to have read-write organization access, not only read
		// access.
		if(!role.isOrgAccess(org,true)) throw new SecurityException("Tu rol no puede trabajar en la organizaci\u00f3n configurada del taller.");
		return org;
	}

	/** Defaults for new customers: group and a consistent country, region and commune, plus the workshop organization. */
	public static Row customerDefaults(Properties ctx){
		int org=operatingOrganization(ctx);
		Row defaults=new Row();
		// Ordered by AD_Org_ID, so an organization-specific row is visited after the client-wide
		// row and its non-empty fields overwrite it.
		for(Row c:new WorkshopService().list(ctx,"AJ_WorkshopConfig","IsActive='Y' AND AD_Org_ID IN(0,?) AND (AD_Org_ID<>0 OR WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?)",new Object[]{org,org},"AD_Org_ID,AJ_WorkshopConfig_ID",0,2,false))
			for(String field:new String[]{"C_BP_Group_ID","C_Country_ID","C_Region_ID","C_City_ID"})
				if(c.id(field)>0) defaults.put(field.toLowerCase(),c.id(field));
		int group=defaults.id("C_BP_Group_ID"),country=defaults.id("C_Country_ID"),region=defaults.id("C_Region_ID"),city=defaults.id("C_City_ID");
		if(group>0){
			requireChoice(ctx,"C_BP_Group",group,false);
			int groupOrg=po(ctx,"C_BP_Group",group,null).getAD_Org_ID();
			if(groupOrg!=0&&groupOrg!=org) throw new IllegalArgumentException("El grupo de nuevos clientes debe pertenecer a la organizaci\u00f3n del taller o ser compartido.");
		}
		// The commune is authoritative. For example, a configured country of 5 with a commune in
		// country 7 is rejected; with no configured country, 7 is adopted.
		if(city>0){
			PO commune=geography(ctx,"C_City",city,"C_Country_ID","C_Region_ID");
			int cityCountry=value(commune,"C_Country_ID"),cityRegion=value(commune,"C_Region_ID");
			if((country>0&&country!=cityCountry)||(region>0&&region!=cityRegion)) throw new IllegalArgumentException("La comuna de nuevos clientes no coincide con el pa\u00eds y la regi\u00f3n configurados.");
			country=cityCountry; region=cityRegion;
		}
		// Uses the region taken from the commune when one was set, so the country is checked
		// against the whole chain.
		if(region>0){
			PO area=geography(ctx,"C_Region",region,"C_Country_ID");
			int regionCountry=value(area,"C_Country_ID");
			if(country>0&&country!=regionCountry) throw new IllegalArgumentException("La regi\u00f3n de nuevos clientes no pertenece al pa\u00eds configurado.");
			country=regionCountry;
		}
		if(country>0) geography(ctx,"C_Country",country);
		// These overwrite the entries copied from configuration with the values derived above.
		defaults.put("c_country_id",country); defaults.put("c_region_id",region); defaults.put("ad_org_id",org);
		return defaults;
	}

	/** Whether the standard job is hidden at reception (default: shown). */
	public static boolean isReceptionStandardJobHidden(Properties ctx,int organization){
		JSONObject settings=receptionSettings(ctx,organization);
		// Only "Y" hides the job; a missing or null setting means shown.
		return "Y".equals(settings.optString("hide"));
	}
	/** Order-age thresholds in days; invalid settings fall back to 5 and 10. */
	public record OrderAgeThresholds(int orangeDays,int redDays){}
	public static OrderAgeThresholds receptionAgeThresholds(Properties ctx,int organization){
		JSONObject settings=receptionSettings(ctx,organization);
		int orange=settings.optInt("orange",5),red=settings.optInt("red",10);
		// Orange must be non-negative and strictly below red. For example, 12 and 8, or -1 and 10,
		// both revert to 5 and 10.
		return orange>=0&&orange<red?new OrderAgeThresholds(orange,red):new OrderAgeThresholds(5,10);
	}
	/** Reception settings from the most specific active configuration row of the organization. */
	private static JSONObject receptionSettings(Properties ctx,int organization){
		MRole role=WorkshopPolicy.require(ctx,false);
		// Organization 0 or below yields empty settings, so callers get the defaults.
		if(organization<=0) return new JSONObject();
		if(!role.isOrgAccess(organization,false)) throw new SecurityException("Tu rol no tiene acceso a esa organizaci\u00f3n.");
		// Reading through to_jsonb(c) returns JSON nulls instead of SQL errors for absent fields.
		// Ordering by AD_Org_ID DESC picks the organization's row over the client-wide one, and
		// the newest ID breaks ties.
		String value=DB.getSQLValueStringEx(null,"SELECT jsonb_build_object('hide',to_jsonb(c)->'aj_hidereceptionstandardjob', 'orange',to_jsonb(c)->'aj_orderorangedays','red',to_jsonb(c)->'aj_orderreddays')::text FROM adempiere.AJ_WorkshopConfig c WHERE c.AD_Client_ID=? AND c.IsActive='Y' AND c.AD_Org_ID IN(0,?) AND (c.AD_Org_ID<>0 OR c.WorkshopOrg_ID IS NULL OR c.WorkshopOrg_ID=?) ORDER BY c.AD_Org_ID DESC,c.AJ_WorkshopConfig_ID DESC FETCH FIRST 1 ROW ONLY",Env.getAD_Client_ID(ctx),organization,organization);
		return new JSONObject(value==null?"{}":value);
	}

	private static PO geography(Properties ctx,String table,int id,String...columns){
		List<String> required=new ArrayList<>(Arrays.asList("Name","IsActive")); required.addAll(Arrays.asList(columns));
		WorkshopPolicy.columns(ctx,table,false,required.toArray(String[]::new));
		PO row=po(ctx,table,id,null);
		MRole role=WorkshopPolicy.require(ctx,false);
		// Client 0 rows count as shared. Any other client, an inactive row, or missing
		// organization or record access rejects the default location.
		if(!row.isActive() || (row.getAD_Client_ID()!=0&&row.getAD_Client_ID()!=Env.getAD_Client_ID(ctx)) || !role.isOrgAccess(row.getAD_Org_ID(),false) || !role.isRecordAccess(row.get_Table_ID(),id,true)) throw new SecurityException("La ubicaci\u00f3n predeterminada de nuevos clientes no est\u00e1 autorizada.");
		return row;
	}

	/** Fills the order's empty fields from the workshop configuration without overwriting values already set. */
	public static void applyDefaults(Properties ctx,PO order,String tx){
		// The order must already be bound to a transaction, and the caller must pass that same
		// name.
		if(tx==null||!tx.equals(order.get_TrxName())) throw new IllegalArgumentException("La configuraci\u00f3n requiere la transacci\u00f3n de la orden.");
		WorkshopPolicy.record(ctx,order,true);
		Map<String,Object> values=configuredDefaults(ctx,order);
		// Keeps existing values: a default is dropped when the order already holds a positive ID
		// for that column.
		values.entrySet().removeIf(entry->order.get_ValueAsInt(entry.getKey())>0);
		// The configured labor product is applied only to orders with a vehicle.
		if(value(order,"AJ_WorkshopVehicle_ID")<=0) values.remove("M_Product_ID");
		if(values.isEmpty()) return;
		validateOrderSettings(ctx,order,values);
		put(ctx,order,values);
		// New orders are only filled in; saving them is left to the caller.
		if(order.get_ID()>0) order.saveEx();
	}

	/** Organization-specific rows override the client-wide row. */
	private static Map<String,Object> configuredDefaults(Properties ctx,PO order){
		Map<String,Object> values=new LinkedHashMap<>();
		int orgId=order.getAD_Org_ID();
		// The client-wide row is read first, so the organization row's fields win in the map.
		for(Row config:new WorkshopService().list(ctx,"AJ_WorkshopConfig","IsActive='Y' AND AD_Org_ID IN(0,?) AND (AD_Org_ID<>0 OR WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?)",new Object[]{orgId,orgId},"AD_Org_ID,AJ_WorkshopConfig_ID",0,2,false))
			for(String field:new String[]{"M_Warehouse_ID","M_PriceList_ID","C_Charge_ID","SalesCharge_ID","C_UOM_ID","M_Product_ID"}) if(config.id(field)>0) values.put(field,config.id(field));
		return values;
	}

	/** Labor product: the order's own when it has a vehicle, otherwise the configured one. */
	static int defaultLaborProduct(Properties ctx,PO order){
		// With a vehicle, the order's own product is used even when it is 0; without one, the
		// configured product is used.
		return value(order,"AJ_WorkshopVehicle_ID")>0?value(order,"M_Product_ID"):integer(configuredDefaults(ctx,order).get("M_Product_ID"));
	}

	/** Responsible user of the active stage with the given code. */
	private int stageResponsible(Properties ctx,String stage){ var stages=activeStages(ctx); return stageResponsible(ctx,stages.get(stageIndex(stages,stage))); }
	/**
	 * Stage "W" never has a responsible user; otherwise a positive user must pass the operator
	 * check.
	 */
	private int stageResponsible(Properties ctx,Row stage){ if("W".equals(stage.text("Value"))) return 0; int user=stage.id("AD_User_ID"); if(user>0) requireResponsible(ctx,user,null); return user; }

	/** Active operators of the client that the role may see. */
	public List<Row> responsibleUsers(Properties ctx){
		WorkshopPolicy.columns(ctx,"AD_User",false,"AD_User_ID","AD_Client_ID","AD_Org_ID","Name","Value","Type","IsActive");
		MRole role=WorkshopPolicy.require(ctx,false);
		int table=MTable.get(ctx,"AD_User").get_ID();
		List<Row> result=new ArrayList<>();
		String base="SELECT AD_User_ID,AD_Org_ID,COALESCE(NULLIF(Name,''),Value) AS Name FROM adempiere.AD_User AD_User WHERE AD_Client_ID=? AND IsActive='Y' AND Type='OPE'";
		// One row over the cap is fetched so that an overflow can be detected below.
		String sql=role.addAccessSQL(base,"AD_User",false,false)+" ORDER BY Name,AD_User_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 502";
		try(var statement=DB.prepareStatement(sql,null)){
			statement.setInt(1,Env.getAD_Client_ID(ctx));
			// The Java check adds organization and record access per row on top of the access SQL.
			// A row's id and ad_user_id hold the same value.
			try(var rows=statement.executeQuery()){ while(rows.next()){ if(role.isOrgAccess(rows.getInt(2),false)&&role.isRecordAccess(table,rows.getInt(1),true)){ Row row=new Row(); row.put("id",rows.getInt(1)); row.put("ad_user_id",rows.getInt(1)); row.put("name",rows.getString(3)); result.add(row); } } }
		}catch(SQLException failure){ throw new IllegalStateException("No se pudieron consultar los operarios.",failure); }
		// More than 501 visible operators is treated as an error rather than a truncated list.
		if(result.size()>501) throw new IllegalArgumentException("Hay m\u00e1s de 501 responsables disponibles; acota la configuraci\u00f3n de acceso del taller.");
		return result;
	}

	/**
	 * The user must be active with Type "OPE", the same condition responsibleUsers uses for its
	 * list.
	 */
	private static void requireResponsible(Properties ctx,int id,String tx){ requireChoice(ctx,"AD_User",id,false); WorkshopPolicy.columns(ctx,"AD_User",false,"Type","IsActive"); PO user=po(ctx,"AD_User",id,tx); if(!user.isActive()||!"OPE".equals(user.get_ValueAsString("Type"))) throw new IllegalArgumentException("Selecciona un operario activo como responsable."); }

	/**
	 * A null filter applies no service-flag condition.
	 */
	public List<Row> choices(Properties ctx,String table,String search){ return choices(ctx,table,search,null); }

	/** Product search for job lines, filtered by the service flag. */
	public List<Row> jobProducts(Properties ctx,String search,boolean service){ return choices(ctx,"M_Product",search,Boolean.valueOf(service)); }

	/*
	 * Reads and writes workshop records (vehicles, jewelry items, work orders and their contacts) for
	 * the login client, checking the role's table, column, organization and record access at each
	 * step. Read paths build SQL against the adempiere schema limited to the client, then drop rows
	 * the MRole cannot see and return Row maps keyed by lowercase column names. Write paths run inside
	 * transact under a shared workflow lock: they resolve the operating organization, validate
	 * references, save the vehicle if there is one and create the order through createReception. That
	 * method also logs an event and can add a first activity. WorkshopPolicy.columns is called before
	 * each group of column reads.
	 */
	/**
	 * Selector search over a fixed set of tables, which also limits the table name that is
	 * concatenated into the SQL. The query caps results at 51. Rows that then fail the org or
	 * record access check are not replaced, so fewer may be returned.
	 */
	private List<Row> choices(Properties ctx, String table, String search, Boolean service) {
		if (!Arrays.asList("C_BPartner", "M_Product", "M_Warehouse", "M_PriceList",
				"C_Charge", "AD_User", "M_Locator", "M_AttributeSetInstance").contains(table))
			throw new IllegalArgumentException("Selector no disponible.");
		boolean locator = "M_Locator".equals(table), asi = "M_AttributeSetInstance".equals(table);
		// Locators are labelled by Value, attribute set instances by Description and all others by
		// Name; choiceName applies the same rule.
		String label = locator ? "Value" : asi ? "Description" : "Name";
		WorkshopPolicy.columns(ctx, table, false, table + "_ID", "AD_Client_ID", "AD_Org_ID", label);
		boolean code = "M_Product".equals(table) || "C_BPartner".equals(table);
		if (code) WorkshopPolicy.columns(ctx, table, false, "Value");
		// For products and partners the code is joined to the label, so value "P01" and name
		// "Ring" show as "P01 · Ring". The search matches this combined text, so typing a code
		// also finds the row. Price lists are limited to sales lists.
		String display = code ? "COALESCE(Value,'')||' · '||" + label : label,
				filter = "M_PriceList".equals(table) ? " AND IsSOPriceList='Y'" : "";
		// A null service adds no type filter; true keeps non-stocked services and false keeps
		// stocked items. The added clause names product columns.
		if (service != null) {
			WorkshopPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
			filter += service
					? " AND ProductType='S' AND IsStocked='N'"
					: " AND ProductType='I' AND IsStocked='Y'";
		}
		List<Row> found = new ArrayList<>();
		MRole role = WorkshopPolicy.require(ctx, false);
		int tid = MTable.get(ctx, table).get_ID();
		// Ordering by label, then id, keeps the order stable among equal labels; ILIKE makes the
		// match case-insensitive.
		try (PreparedStatement p = DB.prepareStatement("SELECT " + table + "_ID,AD_Org_ID," + display
				+ " FROM adempiere." + table + " WHERE AD_Client_ID=? AND IsActive='Y' AND COALESCE(" + display
				+ ",'') ILIKE ?" + filter + " ORDER BY " + label + "," + table + "_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 51", null)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			p.setString(2, "%" + clean(search) + "%");
			try (ResultSet r = p.executeQuery()) {
				// Access is checked per row in Java, after the query has run.
				while (r.next())
					if (role.isOrgAccess(r.getInt(2), false)
							&& role.isRecordAccess(tid, r.getInt(1), true)) {
						Row row = new Row();
						row.put("id", r.getInt(1));
						row.put("name", r.getString(3));
						found.add(row);
					}
			}
			return found;
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo consultar el selector.", ex);
		}
	}
	/**
	 * Ids of 0 or less return "" without a query; otherwise requireChoice checks access before the
	 * record is loaded.
	 */
	public String choiceName(Properties ctx, String table, int id) {
		if (id <= 0)
			return "";
		requireChoice(ctx, table, id, false);
		String label = "M_Locator".equals(table) ? "Value"
				: "M_AttributeSetInstance".equals(table) ? "Description" : "Name";
		WorkshopPolicy.columns(ctx, table, false, label);
		return po(ctx, table, id, null).get_ValueAsString(label);
	}
	/**
	 * Collects the distinct positive AD_User_ID values of the activities and reads them in one
	 * query. The ids {5,9} give "?,?", bound at positions 2 and 3 after the client at position 1.
	 * Users failing the access checks are left out, so the map may lack some ids.
	 */
	public Map<Integer, String> userNames(Properties ctx, List<Row> activities) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (Row a : activities)
			if (a.id("AD_User_ID") > 0)
				ids.add(a.id("AD_User_ID"));
		Map<Integer, String> names = new LinkedHashMap<>();
		if (ids.isEmpty())
			return names;
		WorkshopPolicy.columns(ctx, "AD_User", false, "AD_User_ID", "Name", "AD_Client_ID", "AD_Org_ID");
		MRole role = WorkshopPolicy.require(ctx, false);
		int table = MTable.get(ctx, "AD_User").get_ID();
		String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
		try (PreparedStatement p = DB.prepareStatement(
				"SELECT AD_User_ID,Name,AD_Org_ID FROM adempiere.AD_User WHERE AD_Client_ID=? AND AD_User_ID IN ("
						+ marks + ")", null)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			int n = 2;
			for (int id : ids)
				p.setInt(n++, id);
			try (ResultSet r = p.executeQuery()) {
				while (r.next())
					if (role.isOrgAccess(r.getInt(3), false)
							&& role.isRecordAccess(table, r.getInt(1), true))
						names.put(r.getInt(1), r.getString(2));
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron consultar los responsables.", ex);
		}
		return names;
	}
	/**
	 * True only when the dictionary has both the brand and the flavor column on the vehicle table.
	 */
	public static boolean hasVehicleCatalogs() {
		return MColumn.getColumn_ID("AJ_WorkshopVehicle", "AJ_Brand_ID") > 0
				&& MColumn.getColumn_ID("AJ_WorkshopVehicle", "AJ_Flavor_ID") > 0;
	}
	/**
	 * Requires table read access plus column access to the id, Name, Value and IsActive of both
	 * catalogs. An unknown table or column, which has an id of 0 or less, gives false.
	 */
	public static boolean canReadVehicleCatalogs(Properties ctx) {
		MRole role = WorkshopPolicy.require(ctx, false);
		for (String table : new String[] { "AJ_Brand", "AJ_Flavor" }) {
			int tableId = MTable.getTable_ID(table);
			if (tableId <= 0 || !role.isTableAccess(tableId, true))
				return false;
			for (String column : new String[] { table + "_ID", "Name", "Value", "IsActive" }) {
				int columnId = MColumn.getColumn_ID(table, column);
				if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true))
					return false;
			}
		}
		return true;
	}
	/**
	 * Same as the transactional overload, with no transaction name.
	 */
	private List<Row> list(Properties ctx, String table, String where, Object[] args, String order, int offset, int limit, boolean shared) {
		return list(ctx, table, where, args, order, offset, limit, shared, null);
	}
	/**
	 * Generic paged read. where and order are inserted as SQL text, and args bind from position 2,
	 * after the client id.
	 */
	private List<Row> list(Properties ctx, String table, String where, Object[] args, String order, int offset, int limit, boolean shared, String tx) {
		WorkshopPolicy.require(ctx, false);
		String fields = FIELDS.get(table);
		if (fields == null)
			throw new IllegalArgumentException("Catálogo no disponible.");
		// Without readable catalogs the brand and flavor ids are dropped from the select; this
		// relies on the entry containing the exact text ",AJ_Brand_ID,AJ_Flavor_ID".
		if ("AJ_WorkshopVehicle".equals(table) && (!hasVehicleCatalogs() || !canReadVehicleCatalogs(ctx)))
			fields = fields.replace(",AJ_Brand_ID,AJ_Flavor_ID", "");
		String cols = table + "_ID,AD_Client_ID,AD_Org_ID," + fields;
		WorkshopPolicy.columns(ctx, table, false, cols.split(","));
		MRole role = WorkshopPolicy.require(ctx, false);
		String allowedOrgs = role.getOrgWhere(false);
		// Keeps rows of org 0 or of an org owned by the same client. The role's org clause is
		// qualified with the table name so it does not bind to the subquery alias owner.
		String sql = "SELECT " + cols + " FROM adempiere." + table
				+ " WHERE AD_Client_ID=? AND (AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org owner "
				+ "WHERE owner.AD_Org_ID=" + table + ".AD_Org_ID AND owner.AD_Client_ID=" + table
				+ ".AD_Client_ID))"
				+ (allowedOrgs == null ? ""
						: " AND (" + allowedOrgs.replace("AD_Org_ID", table + ".AD_Org_ID") + ")")
				+ " AND (" + where + ") ORDER BY " + order;
		// Paging takes 1-based first and last row numbers: offset 20 with limit 10 gives rows 21
		// to 30, and a negative offset counts as 0.
		sql = DB.getDatabase().addPagingSQL(sql, Math.max(0, offset) + 1, Math.max(0, offset) + limit);
		List<Row> result = new ArrayList<>();
		try (PreparedStatement p = DB.prepareStatement(sql, tx)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			int n = 2;
			for (Object arg : args)
				p.setObject(n++, arg);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					// Skipped rows are not replaced, so a page can come back short.
					if (!role.isOrgAccess(r.getInt("AD_Org_ID"), false))
						continue;
					Row row = new Row();
					for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
						row.put(r.getMetaData().getColumnLabel(i).toLowerCase(), r.getObject(i));
					result.add(row);
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron cargar los datos del taller.", ex);
		}
		WorkshopPolicy.require(ctx, false);
		return result;
	}
	/**
	 * Receives with no standard job; a jobId of 0 means none.
	 */
	public int receive(Properties ctx, int vehicleId, Map<String, Object> vehicle, Map<String, Object> order) {
		return receive(ctx, vehicleId, vehicle, order, 0);
	}
	public int receive(Properties ctx, int vehicleId, Map<String, Object> vehicle, Map<String, Object> order, int jobId) {
		return receive(ctx, vehicleId, vehicle, order, jobId, null);
	}
	/**
	 * A null inspection saves no inspection data.
	 */
	public int receive(Properties ctx, int vehicleId, Map<String, Object> vehicle,
			Map<String, Object> order, int jobId, String inspection) {
		if (jobId < 0)
			throw new IllegalArgumentException("Trabajo estándar no válido.");
		return transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			int orgId = operatingOrganization(ctx, tx);
			Map<String, Object> v = new LinkedHashMap<>(vehicle);
			// VIN and Value go through clean and are uppercased with the root locale, so the
			// result does not depend on the default locale.
			for (String key : new String[] { "VIN", "Value" })
				v.put(key, clean(v.get(key)).toUpperCase(Locale.ROOT));
			int partner = integer(order.get("C_BPartner_ID"));
			requirePartner(ctx, partner, false);
			// A positive vehicleId must match a row of the client. FOR UPDATE locks that row until
			// the transaction ends, so concurrent receptions of the same vehicle wait.
			if (vehicleId > 0 && DB.getSQLValueEx(tx, "SELECT AJ_WorkshopVehicle_ID FROM adempiere.AJ_WorkshopVehicle "
					+ "WHERE AJ_WorkshopVehicle_ID=? AND AD_Client_ID=? FOR UPDATE",
					vehicleId, Env.getAD_Client_ID(ctx)) != vehicleId)
				throw new IllegalArgumentException("Vehículo no disponible.");
			PO car = po(ctx, "AJ_WorkshopVehicle", vehicleId, tx);
			// For an existing vehicle, write access is checked and, when catalogs exist but no
			// catalog id was sent, the stored Brand and Model text is kept.
			if (vehicleId > 0) {
				WorkshopPolicy.record(ctx, car, true);
				if (hasVehicleCatalogs()) {
					if (!v.containsKey("AJ_Brand_ID"))
						v.put("Brand", car.get_ValueAsString("Brand"));
					if (!v.containsKey("AJ_Flavor_ID"))
						v.put("Model", car.get_ValueAsString("Model"));
				}
			} else {
				// A new vehicle takes the login client and the operating organization.
				car.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
				car.setAD_Org_ID(orgId);
			}
			// Catalog ids replace the Brand and Model text with the catalog name, capped at 60 and
			// 80 code points.
			int brandId = integer(v.get("AJ_Brand_ID")), flavorId = integer(v.get("AJ_Flavor_ID"));
			if (brandId > 0)
				v.put("Brand", vehicleCatalogName(ctx, "AJ_Brand", brandId, orgId, tx, 60));
			if (flavorId > 0)
				v.put("Model", vehicleCatalogName(ctx, "AJ_Flavor", flavorId, orgId, tx, 80));
			validateReception(v, order);
			v.put("C_BPartner_ID", partner);
			put(ctx, car, v);
			car.saveEx();
			// Any active, undelivered order on the vehicle blocks the reception; the check runs
			// after the vehicle is saved.
			if (DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopOrder WHERE "
					+ "AJ_WorkshopVehicle_ID=? AND AD_Client_ID=? "
					+ "AND IsDelivered='N' AND IsActive='Y'",
					car.get_ID(), Env.getAD_Client_ID(ctx)) > 0)
				throw new IllegalArgumentException("Este vehículo ya tiene una orden abierta.");
			// The order map is copied because createReception writes into the map it receives.
			int orderId = createReception(ctx, orgId, partner, car.get_ID(), 0,
					snapshot(v), new LinkedHashMap<>(order), jobId, tx);
			// The inspection is saved against the order as fetched again through requireOrder.
			if (inspection != null)
				VehicleInspection.save(WorkshopPolicy.requireOrder(ctx, orderId, tx, true, true), inspection);
			return orderId;
		});
	}

	/**
	 * Resolves the name (or, failing that, the value) of a vehicle catalog entry,
	 * truncated to at most maxLength code points.
	 */
	private static String vehicleCatalogName(Properties ctx, String table, int id, int orgId,
			String tx, int maxLength) {
		WorkshopPolicy.columns(ctx, table, false, "Name", "Value", "IsActive");
		PO entry = receptionReference(ctx, table, id, orgId, tx);
		String name = clean(entry.get_Value("Name"));
		if (name.isEmpty())
			name = clean(entry.get_Value("Value"));
		// Counting code points keeps surrogate pairs whole: a 62-code-point name with limit 60
		// keeps its first 60.
		int points = name.codePointCount(0, name.length());
		return points <= maxLength ? name : name.substring(0, name.offsetByCodePoints(0, maxLength));
	}

	/**
	 * Fields are validated before the transaction opens; a missing product is recorded as "joya"
	 * alongside whatever validateReceptionFields adds.
	 */
	public int receiveJewelry(Properties ctx, int productId, int partnerId, String reason, String comments, int jobId) {
		List<String> missing = new ArrayList<>();
		if (productId <= 0)
			missing.add("joya");
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("C_BPartner_ID", partnerId);
		data.put("Description", reason);
		data.put("InternalComments", comments);
		validateReceptionFields(data, missing);
		if (jobId < 0)
			throw new IllegalArgumentException("Trabajo estándar no válido.");
		return transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			int orgId = operatingOrganization(ctx, tx);
			WorkshopPolicy.columns(ctx, "C_BPartner", false, "IsCustomer", "IsActive");
			PO partner = receptionReference(ctx, "C_BPartner", partnerId, orgId, tx);
			// The partner must be flagged as a customer, and the product must be of type I.
			if (!partner.get_ValueAsBoolean("IsCustomer"))
				throw new IllegalArgumentException("Selecciona un socio habilitado como cliente.");
			WorkshopPolicy.columns(ctx, "M_Product", false, "Name", "Value", "ProductType", "IsActive");
			PO product = receptionReference(ctx, "M_Product", productId, orgId, tx);
			if (!"I".equals(product.get_ValueAsString("ProductType")))
				throw new IllegalArgumentException("Selecciona un producto de tipo Artículo para la joya.");
			String code = clean(product.get_Value("Value")), name = clean(product.get_Value("Name"));
			// Code "J12" and name "Ring" give "J12 · Ring"; an empty code gives the name alone.
			String identity = code.isEmpty() ? name : code + " · " + name;
			return createReception(ctx, orgId, partnerId, 0, productId, identity, data, jobId, tx);
		});
	}

	/**
	 * Loads the record and checks read access. It then requires the record to be active and to
	 * belong to org 0 or to the workshop's org.
	 */
	private static PO receptionReference(Properties ctx, String table, int id, int orgId, String tx) {
		PO row = po(ctx, table, id, tx);
		WorkshopPolicy.record(ctx, row, false);
		if (!row.isActive() || row.getAD_Org_ID() != 0 && row.getAD_Org_ID() != orgId)
			throw new IllegalArgumentException(
					"Selecciona un registro activo y disponible para la organización del taller.");
		return row;
	}

	/**
	 * Fills data, so the caller's map is changed. The order is saved once to get its id, with a
	 * random "N-" number as placeholder. It is saved again with DocumentNo "OT-" followed by that
	 * id.
	 */
	private int createReception(Properties ctx, int orgId, int partner, int vehicleId,
			int jewelryId, String identity, Map<String, Object> data, int jobId, String tx) {
		PO visit = po(ctx, "AJ_WorkshopOrder", 0, tx);
		visit.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
		visit.setAD_Org_ID(orgId);
		data.put("C_BPartner_ID", partner);
		validateOrderSettings(ctx, visit, data);
		// Jewelry orders store the product, have no vehicle and clear KmReading.
		data.put("AJ_WorkshopVehicle_ID", vehicleId > 0 ? vehicleId : null);
		if (jewelryId > 0) {
			data.put("M_Product_ID", jewelryId);
			data.put("KmReading", null);
		}
		data.put("DateDoc", new Timestamp(System.currentTimeMillis()));
		// New orders start in status R, unapproved and undelivered; a stageResponsible result of 0
		// or less leaves them unassigned.
		data.put("WorkshopStatus", "R");
		data.put("IsApproved", false);
		data.put("IsDelivered", false);
		int owner = stageResponsible(ctx, "R");
		data.put("AD_User_ID", owner > 0 ? owner : null);
		data.put("VehicleSnapshot", identity);
		data.put("ClientSnapshot", customerSnapshot(ctx, partner, tx));
		data.put("DocumentNo", "N-" + UUID.randomUUID().toString().substring(0, 20));
		put(ctx, visit, data);
		applyDefaults(ctx, visit, tx);
		// The context warehouse is used only when the defaults set none. It must also pass
		// requireChoice and belong to the same org, and it is validated as an order setting first.
		int warehouseId = Env.getContextAsInt(ctx, "#M_Warehouse_ID");
		if (value(visit, "M_Warehouse_ID") == 0 && warehouseId > 0) {
			requireChoice(ctx, "M_Warehouse", warehouseId, false);
			if (po(ctx, "M_Warehouse", warehouseId, tx).getAD_Org_ID() == orgId) {
				Map<String, Object> warehouse = Map.of("M_Warehouse_ID", warehouseId);
				validateOrderSettings(ctx, visit, warehouse);
				put(ctx, visit, warehouse);
			}
		}
		visit.saveEx();
		visit.set_ValueOfColumn("DocumentNo", "OT-" + visit.get_ID());
		visit.saveEx();
		WorkshopPolicy.event(ctx, visit.get_ID(), vehicleId > 0 ? "Vehículo recepcionado" : "Joya recepcionada",
				tx);
		// The standard job's activity is added in the same transaction.
		if (jobId > 0)
			addActivityInTx(ctx, visit, jobId, 0, tx);
		return visit.get_ID();
	}

	/**
	 * Checks access to the partner, then reads without a transaction.
	 */
	public Row customerInfo(Properties ctx, int id) {
		requirePartner(ctx, id, false);
		return customerInfo(ctx, id, null);
	}
	/**
	 * Returns the partner's name and taxid plus the name and phone of its first accessible active
	 * contact, in AD_User_ID order. With no such contact those keys are absent, and text reads
	 * them as "".
	 */
	private static Row customerInfo(Properties ctx, int id, String tx) {
		PO partner = po(ctx, "C_BPartner", id, tx);
		WorkshopPolicy.record(ctx, partner, false);
		WorkshopPolicy.columns(ctx, "C_BPartner", false, "Name", "TaxID");
		Row row = new Row();
		row.put("name", partner.get_Value("Name"));
		row.put("taxid", partner.get_Value("TaxID"));
		WorkshopPolicy.columns(ctx, "AD_User", false, "Name", "Phone", "C_BPartner_ID");
		MRole role = WorkshopPolicy.require(ctx, false);
		int tid = MTable.get(ctx, "AD_User").get_ID();
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_User_ID,AD_Org_ID,Name,Phone FROM adempiere.AD_User "
				+ "WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y' ORDER BY AD_User_ID", tx)) {
			p.setInt(1, id);
			p.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet r = p.executeQuery()) {
				// The first accessible contact supplies the name and phone.
				while (r.next())
					if (role.isOrgAccess(r.getInt(2), false)
							&& role.isRecordAccess(tid, r.getInt(1), true)) {
						row.put("contact", r.getString(3));
						row.put("phone", r.getString(4));
						break;
					}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo cargar el contacto del cliente.", ex);
		}
		return row;
	}
	/**
	 * Appends non-empty parts in the order taxid, phone, contact: name "Client A", taxid "1-9" and
	 * phone "555" give "Client A · RUT 1-9 · Tel. 555".
	 */
	private static String customerSnapshot(Properties ctx, int id, String tx) {
		Row row = customerInfo(ctx, id, tx);
		String name = row.text("name");
		for (String key : new String[] { "taxid", "phone", "contact" })
			if (!row.text(key).isEmpty())
				name += " · " + ("taxid".equals(key) ? "RUT " : "phone".equals(key) ? "Tel. " : "Contacto ")
						+ row.text(key);
		return name;
	}
	/**
	 * Runs in its own transaction under the shared lock and fetches the order through requireOrder
	 * before adding the activity.
	 */
	public void addActivity(Properties ctx, int orderId, int jobId, int jobLineId) {
		transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			addActivityInTx(ctx, order, jobId, jobLineId, tx);
			return null;
		});
	}

	/*
	 * Implements the workshop-order commands for applying a standard job, deleting or replacing
	 * activities, editing an activity, finishing it and assigning its responsible. Each public command
	 * checks its arguments first and then does all database work inside one transact call, passing the
	 * transaction name to every helper. Most commands take the shared workflow lock and load the order
	 * through WorkshopPolicy.requireOrder before any activity row is touched. The private InTx helpers
	 * must run inside that same transaction, because they lock rows with FOR UPDATE and then delete or
	 * save them. Finishing an activity can also sync material consumption and move the order to its
	 * next stage.
	 */

	/**
	 * A missing job is rejected before any transaction opens. A null replaceIds skips replacement;
	 * otherwise the listed activities are removed before the job's activities are added, all in
	 * the same transaction.
	 */
	public void applyJob(Properties ctx, int orderId, int jobId, List<Integer> replaceIds) {
		if (jobId <= 0) throw new IllegalArgumentException("Selecciona un trabajo estándar.");
		transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO o = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.commercialEditable(ctx, o, tx);
			replaceActivitiesInTx(ctx, o, replaceIds, tx);
			addActivityInTx(ctx, o, jobId, 0, tx);
			return null;
		});
	}

	public void deleteActivity(Properties ctx, int orderId, int activityId) {
		if (activityId <= 0) throw new IllegalArgumentException("Selecciona una actividad.");
		transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO o = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.commercialEditable(ctx, o, tx);
			// The name is taken from the map that removal returns, keyed by activity id, because
			// the row no longer exists once this call returns.
			String activityName = removeActivitiesInTx(ctx, o, List.of(activityId), tx).get(activityId);
			WorkshopPolicy.event(ctx, orderId, "Actividad eliminada: " + activityName, tx);
			return null;
		});
	}

	private void replaceActivitiesInTx(Properties ctx, PO order,
			List<Integer> replaceIds, String tx) {
		// Null means keep the existing activities. An empty list still runs the check below, so it
		// only passes when the order has no active activities.
		if (replaceIds == null) return;
		HashSet<Integer> requested = new HashSet<>();
		for (Integer id : replaceIds) {
			// Each id must be non-null, positive and unique; [5, 5] or [0] throws before any query
			// runs.
			if (id != null && id > 0 && requested.add(id)) continue;
			throw new IllegalArgumentException("La selección de actividades para reemplazar no es válida.");
		}
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID", "IsActive");
		List<Integer> visibleActiveIds = new ArrayList<>();
		// Locks the order's active activities in id order, so a concurrent change cannot slip in
		// between the comparison and the deletion.
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' ORDER BY AJ_WorkshopActivity_ID FOR UPDATE", tx)) {
			statement.setInt(1, order.get_ID());
			statement.setInt(2, order.getAD_Client_ID());
			statement.setInt(3, order.getAD_Org_ID());
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) visibleActiveIds.add(rows.getInt(1));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No se pudieron comprobar las actividades de la OT.", e);
		}
		// The caller must name exactly the current active set. If the screen showed {5, 7} and {5,
		// 7, 9} are now active, the whole replacement fails and nothing is removed.
		if (!requested.equals(new HashSet<>(visibleActiveIds))) {
			throw new IllegalArgumentException("Las actividades cambiaron. Actualiza la OT y vuelve a confirmar el reemplazo.");
		}
		removeActivitiesInTx(ctx, order, visibleActiveIds, tx);
		// An event is written only when something was actually replaced.
		if (!visibleActiveIds.isEmpty())
			WorkshopPolicy.event(ctx, order.get_ID(), "Actividades reemplazadas: " + visibleActiveIds.size(), tx);
	}

	private Map<Integer, String> removeActivitiesInTx(Properties ctx, PO order,
			List<Integer> requestedIds, String tx) {
		// An empty request returns an immutable empty map, so callers must not add to the result.
		if (requestedIds.isEmpty()) return Map.of();
		HashSet<Integer> requested = new HashSet<>(requestedIds);
		List<PO> activities = new ArrayList<>();
		Map<Integer, String> names = new LinkedHashMap<>();
		// Every activity is loaded and checked for org and active state before anything is
		// deleted, so one bad id rejects the whole request. Names are kept in request order.
		for (Integer activityId : requestedIds) {
			PO a = child(ctx,
					"AJ_WorkshopActivity", activityId, "AJ_WorkshopOrder_ID", order.get_ID(), tx);
			if (a.getAD_Org_ID() != order.getAD_Org_ID()) throw new SecurityException(
					"La actividad no pertenece a la organización de la OT.");
			if (!a.isActive()) throw new IllegalArgumentException("La actividad ya no está activa. Actualiza la OT.");
			activities.add(a);
			names.put(activityId, a.get_ValueAsString("Name"));
		}
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID", "QtyUsed", "IsConsumed",
				"M_RequisitionLine_ID", "M_InventoryLine_ID");
		// One placeholder per requested id, e.g. three ids give "?,?,?"; the same string is reused
		// in the invoice query below.
		String placeholders = String.join(",", Collections.nCopies(requestedIds.size(), "?"));
		List<PO> materials = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial WHERE AJ_WorkshopActivity_ID IN (" + placeholders + ") ORDER BY AJ_WorkshopMaterial_ID FOR UPDATE", tx)) {
			int index = 1; for (Integer id : requestedIds) statement.setInt(index++, id);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					PO material = po(ctx, "AJ_WorkshopMaterial", rows.getInt(1), tx);
					WorkshopPolicy.record(ctx, material, true);
					// Each locked material must share the order's org and belong to one of the
					// requested activities.
					if (material.getAD_Org_ID() != order.getAD_Org_ID() || !requested.contains(value(material, "AJ_WorkshopActivity_ID")))
						throw new SecurityException("El material no pertenece a las actividades de la OT.");
					// A linked requisition or inventory line, the consumed flag or any non-zero
					// QtyUsed blocks the whole deletion, including the other activities.
					if (value(material, "M_RequisitionLine_ID") > 0 || value(material, "M_InventoryLine_ID") > 0 || material.get_ValueAsBoolean("IsConsumed")
							|| decimal(material.get_ValueAsString("QtyUsed")).signum() != 0)
						throw new IllegalArgumentException("No se puede eliminar una actividad con materiales consumidos o documentos ERP vinculados.");
					materials.add(material);
				}
			}
		} catch (SQLException e) { throw new IllegalStateException("No se pudieron comprobar los materiales de la OT.", e); }
		List<Object> references = new ArrayList<>();
		// The binding order must match the placeholders in the invoice query: client first, then
		// activity ids, then material ids.
		references.add(order.getAD_Client_ID()); references.addAll(requestedIds);
		String materialCondition = "";
		if (!materials.isEmpty()) {
			materialCondition = " OR line.AJ_WorkshopMaterial_ID IN ("
					+ String.join(",", Collections.nCopies(materials.size(), "?")) + ")";
			for (PO material : materials) references.add(material.get_ID());
		}
		// Invoice lines are checked across the whole client, regardless of organization.
		if (DB.getSQLValueEx(tx, "SELECT CASE WHEN EXISTS(SELECT 1 FROM adempiere.C_InvoiceLine line WHERE line.AD_Client_ID=? AND (line.AJ_WorkshopActivity_ID IN (" + placeholders + ")" + materialCondition + ")) THEN 1 ELSE 0 END", references.toArray()) == 1)
			throw new IllegalArgumentException("No se puede eliminar una actividad vinculada a una factura, aunque esté anulada.");
		// Materials are deleted before their activities, and only after every check above has
		// passed.
		for (PO material : materials) material.deleteEx(true);
		for (PO a : activities) a.deleteEx(true);
		return names;
	}

	private void addActivityInTx(Properties ctx, PO o, int jobId,
			int selectedJobLineId, String tx) {
		WorkshopPolicy.commercialEditable(ctx, o, tx);
		int orderId = o.get_ID();
		// The job must exist and be active; an inactive job fails here with the same message as a
		// missing one.
		Row job = list(ctx, "AJ_WorkshopJob", "AJ_WorkshopJob_ID=? AND IsActive='Y'", new Object[] { jobId }, "AJ_WorkshopJob_ID", 0, 1, false, tx).stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Standard Job no disponible."));
		if (job.id("M_Product_ID") > 0) validateSettings(ctx, Map.of("M_Product_ID", job.id("M_Product_ID")));
		List<Row> jobLines = list(ctx, "AJ_WorkshopJobLine", "AJ_WorkshopJob_ID=? AND IsActive='Y'", new Object[] { jobId }, "SeqNo,AJ_WorkshopJobLine_ID", 0, 201, false, tx);
		// With a selected line, only that line is kept. applyJob passes 0, which keeps all lines.
		if (selectedJobLineId > 0) jobLines.removeIf(selected -> selected.id("AJ_WorkshopJobLine_ID") != selectedJobLineId);
		Map<Integer, Boolean> approvedServices = new LinkedHashMap<>();
		// requireJobProduct runs once per distinct product id; later lines with the same product
		// reuse the cached answer.
		for (Row line : jobLines) if (line.id("M_Product_ID") > 0) approvedServices
				.computeIfAbsent(line.id("M_Product_ID"), t -> requireJobProduct(ctx, t));
		// This also catches a selected line id that matched nothing, but only after the product
		// checks above have run.
		if (jobLines.isEmpty()) throw new IllegalArgumentException("Selecciona una actividad.");
		for (Row line : jobLines) {
			PO a = po(ctx, "AJ_WorkshopActivity", 0, tx);
			a.set_ValueOfColumn("AD_Client_ID", o.getAD_Client_ID());
			a.setAD_Org_ID(o.getAD_Org_ID());
			// An approved line product becomes the activity's service. Otherwise the job's product
			// is used, and the line's product becomes a material instead. Example: line product
			// 100 not approved and job product 50 give an activity with product 50 and a material
			// for 100 with quantity 1.
			boolean approvedService = Boolean.TRUE.equals(approvedServices.get(line.id("M_Product_ID")));
			int productId = approvedService ? line.id("M_Product_ID") : job.id("M_Product_ID");
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("AJ_WorkshopOrder_ID", orderId);
			values.put("Name", line.text("Name"));
			values.put("SubArea", line.text("SubArea"));
			values.put("SubActivity", line.text("SubActivity"));
			// A blank Area falls back to "Mecánica".
			values.put("Area", line.text("Area").isEmpty() ? "Mecánica" : line.text("Area"));
			values.put("StandardHours", line.number("StandardHours"));
			values.put("PriceActual", line.number("PriceActual"));
			values.put("Qty", BigDecimal.ONE);
			// A product id of 0 is stored as null, not as 0.
			values.put("M_Product_ID", productId > 0 ? productId : null);
			values.put("AD_User_ID", null);
			values.put("IsDone", false);
			put(ctx, a, values); a.saveEx();
			if (!approvedService
					&& (line.id("M_Product_ID") > 0 || !line.text("MaterialName").isEmpty()))
				addMaterialInTx(ctx, o, a.get_ID(), line.id("M_Product_ID"),
						line.text("MaterialName"), BigDecimal.ONE, 0, tx);
		}
		// Adding work to an active, unapproved, undelivered order whose status lies beyond "W" in
		// the active stage order moves it back to "W".
		List<Row> stages = activeStages(ctx);
		if (o.isActive() && !o.get_ValueAsBoolean("IsApproved") && !o.get_ValueAsBoolean("IsDelivered") && stageIndex(stages, o.get_ValueAsString("WorkshopStatus")) > stageIndex(stages, "W"))
			transition(ctx, o, "W", tx);
		WorkshopPolicy.event(ctx, orderId, "Actividades agregadas: " + job.text("Name"), tx);
	}

	public void activity(Properties ctx, int orderId, int id, String area, int user, BigDecimal hours, int product, BigDecimal priceActual) {
		// Arguments are validated before the transaction opens, so invalid input never locks
		// anything.
		validateArea(area); positive(hours, true);
		if (priceActual != null) positive(priceActual, true);
		if (product > 0) requireChoice(ctx, "M_Product", product, false);
		// A user of 0 means unassigned; only negative values are rejected.
		if (user < 0) throw new IllegalArgumentException("Selecciona un responsable válido o deja la actividad sin asignar.");
		transact(ctx, tx -> {
			PO o = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.commercialEditable(ctx, o, tx);
			PO activityPo = child(ctx, "AJ_WorkshopActivity", id, "AJ_WorkshopOrder_ID", orderId, tx);
			if (activityPo.getAD_Org_ID() != o.getAD_Org_ID()) throw new SecurityException("La actividad no pertenece a la organización de la orden.");
			// Only a newly chosen user is validated; saving the current responsible again skips
			// the check.
			if (user > 0 && user != value(activityPo, "AD_User_ID")) requireResponsible(ctx, user, tx);
			// A finished activity cannot be cleared back to no responsible.
			if (activityPo.get_ValueAsBoolean("IsDone") && user == 0) throw new IllegalArgumentException("Una actividad terminada debe conservar un responsable. Selecciona un operario válido para guardar los cambios.");
			Map<String, Object> values = new LinkedHashMap<>(); values.put("Area", clean(area)); values.put("AD_User_ID", user > 0 ? user : null);
			values.put("StandardHours", hours); values.put("M_Product_ID", product > 0 ? product : null); values.put("PriceActual", priceActual);
			WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "Name", "Area", "AD_User_ID", "StandardHours", "M_Product_ID", "PriceActual");
			Map<String, String> labels = Map.of("Area", "área", "AD_User_ID", "responsable", "StandardHours", "tiempo estándar", "M_Product_ID", "servicio", "PriceActual", "tarifa");
			List<String> changed = new ArrayList<>();
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				Object before = activityPo.get_Value(entry.getKey()), after = entry.getValue();
				// Numbers are compared with compareTo, so 2 and 2.00 count as equal; other values
				// use Objects.equals, so null against null is unchanged.
				boolean equal = before instanceof Number && after instanceof Number ? new BigDecimal(before.toString()).compareTo(new BigDecimal(after.toString())) == 0 : Objects.equals(before, after);
				if (!equal) changed.add(labels.get(entry.getKey()));
			}
			// If nothing changed, nothing is saved and no event is written.
			if (changed.isEmpty()) return null;
			put(ctx, activityPo, values); activityPo.saveEx();
			WorkshopPolicy.event(ctx, orderId, "Actividad «" + activityPo.get_ValueAsString("Name") + "»: cambio de " + String.join(", ", changed) + ".", tx); return null;
		});
	}

	/**
	 * Runs the same completion and discards the result.
	 */
	public void finish(Properties ctx, int orderId, int activityId) { finishWithResult(ctx, orderId, activityId); }

	/** Complete an activity and advance the order's stage when no active activity remains pending. */
	public CompletionResult finishWithResult(Properties ctx, int orderId, int activityId) {
		return transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.record(ctx, order, true);
			boolean invoiced = WorkshopPolicy.hasCurrentInvoice(ctx, order, tx);
			String before = order.get_ValueAsString("WorkshopStatus");
			// Computed before the activity is finished. Only an active, uninvoiced, unapproved,
			// undelivered order in stage "W" can advance afterwards.
			boolean operationalWork = !invoiced && order.isActive() && !order.get_ValueAsBoolean("IsApproved") && !order.get_ValueAsBoolean("IsDelivered") && "W".equals(before);
			// Active orders must be in "W" or "L"; an inactive order skips this check.
			if (order.isActive() && !"W".equals(before) && !"L".equals(before))
				throw new IllegalArgumentException("La orden debe estar En proceso o terminada para completar sus actividades.");
			// The stage name is looked up in the full stage list rather than only the active
			// stages.
			List<Row> stages = stages(ctx); String previousStage = stages.get(stageIndex(stages, before)).text("Name");
			PO activity = child(ctx, "AJ_WorkshopActivity", activityId, "AJ_WorkshopOrder_ID", orderId, tx);
			// Reports 0 when the activity was already done, so repeating the call is harmless.
			int finished = finishActivityInTx(ctx, order, activity, tx) ? 1 : 0;
			// Consumption is synced even when nothing new was finished.
			WorkshopDocuments.ConsumptionResult consumption = WorkshopDocuments.syncConsumptionResult(ctx, orderId, tx);
			boolean stageAdvanced = false;
			// The pending count runs in the same transaction, so it already sees the activity just
			// marked done.
			if (operationalWork && DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND IsActive='Y' AND IsDone='N'", orderId) == 0)
				stageAdvanced = transition(ctx, order, null, tx, consumption);
			// stageRequest is always false on this path.
			return new CompletionResult(finished, false, previousStage, stageAdvanced, consumption, value(activity, "AD_User_ID"));
		});
	}

	private static boolean finishActivityInTx(Properties ctx, PO order, PO activityPo, String tx) {
		// Client, org and parent order must all match the order that was passed in.
		if (activityPo.getAD_Client_ID() != order.getAD_Client_ID() || activityPo.getAD_Org_ID() != order.getAD_Org_ID()
				|| value(activityPo, "AJ_WorkshopOrder_ID") != order.get_ID())
			throw new SecurityException("La actividad no pertenece a la compañía y organización de la orden.");
		WorkshopPolicy.record(ctx, activityPo, true);
		if (!activityPo.isActive()) throw new IllegalArgumentException("La actividad está inactiva y no se puede terminar.");
		// An already finished activity is left unchanged and reported as not finished now.
		if (activityPo.get_ValueAsBoolean("IsDone")) return false;
		Map<String, Object> changes = new LinkedHashMap<>();
		changes.put("IsDone", true);
		// An unassigned activity takes the session user as its responsible.
		if (value(activityPo, "AD_User_ID") <= 0) {
			int currentUser = Env.getAD_User_ID(ctx);
			// The session user must be active and belong to the order's client (or the system client).
			if (currentUser <= 0 || DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND IsActive='Y' AND AD_Client_ID IN(0,?)", currentUser, order.getAD_Client_ID()) != 1)
				throw new SecurityException("El usuario de la sesión no está activo o no pertenece a la compañía de la actividad.");
			changes.put("AD_User_ID", currentUser);
		} else {
			// An existing responsible must still be a valid choice and active, or finishing fails.
			requireChoice(ctx, "AD_User", value(activityPo, "AD_User_ID"), false);
			if (!po(ctx, "AD_User", value(activityPo, "AD_User_ID"), tx).isActive())
				throw new IllegalArgumentException("El responsable de la actividad está inactivo.");
		}
		put(ctx, activityPo, changes); activityPo.saveEx();
		WorkshopPolicy.event(ctx, order.get_ID(), "Actividad terminada: " + activityPo.get_ValueAsString("Name"), tx);
		return true;
	}

	/** Assign, correct or deliberately clear the operational responsible of an open child activity. */
	public void assignResponsible(Properties ctx, int orderId, int activityId, int userId) {
		if (userId < 0) throw new IllegalArgumentException("Selecciona un responsable válido o deja la actividad sin asignar.");
		transact(ctx, tx -> {
			PO order = WorkshopPolicy
					.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.record(ctx, order, true);
			// Called for its checks only; the returned value is not used here.
			WorkshopPolicy.hasCurrentInvoice(ctx, order, tx);
			PO activity = child(ctx,
					"AJ_WorkshopActivity", activityId, "AJ_WorkshopOrder_ID", orderId, tx);
			if (activity.getAD_Org_ID() != order.getAD_Org_ID())
				throw new SecurityException("La actividad no pertenece a la organización de la orden.");
			// Only pending active activities can change responsible; finished ones keep theirs.
			if (!activity.isActive() || activity.get_ValueAsBoolean("IsDone"))
				throw new IllegalArgumentException("El responsable operativo solo se puede asignar a una actividad pendiente y activa.");
			if (userId > 0) requireResponsible(ctx, userId, tx);
			// Assigning the current value does nothing and writes no event.
			if (value(activity, "AD_User_ID") == userId) return null;
			// Map.of rejects null values, so clearing the responsible goes through nullValue()
			// instead of null.
			put(ctx, activity, Map.of("AD_User_ID", userId > 0 ? userId : nullValue()));
			activity.saveEx();
			WorkshopPolicy.event(ctx, orderId, "Responsable de actividad actualizado: «" + activity.get_ValueAsString("Name") + "».", tx);
			return null;
		});
	}

	/*
	 * Runs each workshop-order workflow operation inside a single transaction through transact:
	 * advancing, finishing or moving a stage, closing, deleting, delivering, vehicle inspection and
	 * material edits. Every stage change goes through transition. It reads the ordered list of active
	 * stages and allows staying put, a single step forward or any step backward, with activity checks
	 * around the work stage "W". It then writes the status and responsible user and logs an event.
	 * Stage-changing calls take the client's shared workflow lock before loading the order, and
	 * several callers pass the stage they last saw so a stale board is rejected. Row gives typed reads
	 * of query rows, and CompletionResult carries the outcome of finishing a stage.
	 */
    /**
     * Moves the order one stage forward, since a null requested stage makes transition pick the
     * next active stage. It throws if the order is already in the last stage.
     */
    public void advance(Properties ctx, int orderId) { transact(ctx, trx -> {
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true);
        transition(ctx, order, null, trx); return null; }); }
    /** Finishes only the verified current stage and its pending activities. */
    public void finishStage(Properties ctx, int orderId, String expectedStage) {
        // Discards the CompletionResult; the checks and the transaction are the same as in
        // finishStageWithResult.
        finishStageWithResult(ctx, orderId, expectedStage);
    }

    /** Finishes the verified current stage atomically and reports stock outcome. */
    public CompletionResult finishStageWithResult(Properties ctx,
            final int orderId, final String expectedStage) { return transact(ctx, trx -> {
        // The lock is taken before the order is loaded so that stage operations for the same
        // client run in a consistent order.
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true);
        String current = order.get_ValueAsString("WorkshopStatus");
        // The caller's expectedStage guards against a concurrent change. If the board showed "W"
        // but the order is now in a later stage, the call fails instead of finishing the wrong
        // stage.
        if (!current.equals(expectedStage)) throw new IllegalArgumentException("La orden cambió de etapa. Actualiza el tablero antes de terminar otra etapa.");
        if ("L".equals(current)) throw new IllegalArgumentException("Una orden terminada no tiene otra tarea de etapa.");
        WorkshopPolicy.editable(order);
        WorkshopPolicy.commercialEditable(ctx, order, trx);

        int finished = 0;
        List<Row> stages = activeStages(ctx);
        int currentIndex = stageIndex(stages, current);
        // workIndex marks the work stage "W"; stages from there on take part in stock consumption.
        int workIndex = stageIndex(stages, "W");
        String currentStageName = stages.get(currentIndex).text("Name");
        if ("W".equals(current)) {
            WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
                    "AJ_WorkshopOrder_ID","IsActive","IsDone","AD_User_ID");
            // Pending activities are locked FOR UPDATE in id order. LIMIT 2001 is one more than
            // the cap, so an overflow is detected without reading every row: 2001 rows trip the
            // check below, and 2000 rows pass.
            int[] pending = DB.getIDsEx(trx, "SELECT AJ_WorkshopActivity_ID"
                    + " FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=?"
                    + " AND AD_Client_ID=? AND IsActive='Y' AND IsDone='N'"
                    + " ORDER BY AJ_WorkshopActivity_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 2001 FOR UPDATE",
                    orderId, order.getAD_Client_ID());
            if (pending.length > 2000) throw new IllegalArgumentException("La etapa tiene más de 2.000 actividades pendientes; revisa la orden antes de terminarla.");
            for (int activityId : pending) {
                PO activity = child(ctx, "AJ_WorkshopActivity", activityId,
                        "AJ_WorkshopOrder_ID", orderId, trx);
                // finished counts only the activities for which finishActivityInTx reports a
                // change, so it can be lower than pending.length.
                if (finishActivityInTx(ctx, order, activity, trx)) finished++;
            }
        }
        // Consumption is synced here only at or after "W". Before "W" it stays null, and the
        // result then reports no stock outcome.
        WorkshopDocuments.ConsumptionResult consumption =
                currentIndex >= workIndex
                ? WorkshopDocuments.syncConsumptionResult(ctx, orderId, trx)
                : null;
        // Passing the consumption result stops transition from syncing a second time when it moves
        // past "W". A null requested stage means the next stage.
        boolean advanced = transition(ctx, order, null, trx, consumption);
        // The event is logged only when the stage really changed. In "W" it also records how many
        // activities were finished.
        if (advanced)
            WorkshopPolicy.event(ctx, orderId, "Etapa terminada: [" + current
                    + "] " + currentStageName
                    + ("W".equals(current) ? "; actividades finalizadas: " + finished
                    : ""), trx);
        return new CompletionResult(finished, true, currentStageName,
                advanced, consumption);
    }); }
    public void move(Properties ctx, int orderId, String expectedStatus, String status) {
        // A blank destination is rejected before any transaction or lock is opened.
        if (status == null || status.trim().isEmpty()) throw new IllegalArgumentException("Selecciona una etapa de destino.");
        transact(ctx, trx -> {
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true);
        if (!order.get_ValueAsString("WorkshopStatus").equals(expectedStatus))
            throw new IllegalArgumentException("La orden cambió de etapa. Actualiza el tablero e inténtalo nuevamente.");
        // Through transition the destination may be the next stage or any earlier one. Choosing
        // the current stage changes nothing and logs no event.
        transition(ctx, order, status, trx); return null; }); }

    public void close(Properties ctx, int orderId) { transact(ctx, trx -> {
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        // The access check runs before the active test, so an inactive order the user cannot edit
        // still fails. An already inactive order returns unchanged, which makes a repeated close
        // harmless.
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, false, true);
        WorkshopPolicy.record(ctx, order, true);
        if (!order.isActive()) return null;
        WorkshopPolicy.commercialEditable(ctx, order, trx);
        if (!"L".equals(order.get_ValueAsString("WorkshopStatus"))) {
            // Reaching "L" this way only works when "L" is the very next stage; otherwise
            // transition throws. Moving to "L" also sets IsApproved.
            if (!transition(ctx, order, "L", trx)) return null;
        } else if (!order.get_ValueAsBoolean("IsApproved")) {
            throw new IllegalArgumentException("La orden debe completar la aprobación de la etapa Terminado antes de cerrarla.");
        }
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", true, "IsActive");
        // Closing only clears IsActive; the order and its details stay in the database.
        order.set_ValueOfColumn("IsActive", false); order.saveEx();
        WorkshopPolicy.event(ctx, orderId, "OT terminada (L), cerrada y retirada del taller operativo", trx);
        return null; }); }

    public boolean hasErpDocuments(Properties ctx, int orderId) {
        // Runs outside any transaction, so it reads only committed data.
        return hasErpDocuments(ctx, WorkshopPolicy.requireOrder(ctx, orderId, null, false, false), null);
    }

    private boolean hasErpDocuments(Properties ctx, PO order, String transactionName) {
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "C_Invoice_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID","M_InventoryLine_ID","M_RequisitionLine_ID","IsConsumed","QtyUsed");
        // A linked invoice on the order itself answers without a query.
        if (value(order, "C_Invoice_ID") > 0) return true;
        // The query returns 1 if any invoice points at the order, or if any material on any of its
        // activities has a requisition line, an inventory line, the consumed flag or a used
        // quantity above zero. Inactive activities and materials count too, because there is no
        // IsActive filter.
        String sql = "SELECT CASE WHEN EXISTS(SELECT 1 FROM adempiere.C_Invoice i WHERE i.AJ_WorkshopOrder_ID=?) OR EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopActivity a JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID WHERE a.AJ_WorkshopOrder_ID=? AND (COALESCE(m.M_RequisitionLine_ID,0)>0 OR COALESCE(m.M_InventoryLine_ID,0)>0 OR m.IsConsumed='Y' OR COALESCE(m.QtyUsed,0)>0)) THEN 1 ELSE 0 END";
        return DB.getSQLValueEx(transactionName, sql, order.get_ID(), order.get_ID()) == 1;
    }

    public void deleteWithoutDocuments(Properties ctx, int orderId) { transact(ctx, trx -> {
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, false, true);
        WorkshopPolicy.record(ctx, order, true);
        // The document check and all deletions share one transaction, so the order is checked and
        // removed together.
        if (hasErpDocuments(ctx, order, trx)) throw new IllegalArgumentException("La OT tiene documentos ERP vinculados y no se puede eliminar.");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", true, "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", true, "AJ_WorkshopActivity_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopEvent", true, "AJ_WorkshopOrder_ID");
        // Delete bottom-up (materials, activities, then events), checking each child before it is deleted.
        try (PreparedStatement a = DB.prepareStatement("SELECT AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? ORDER BY AJ_WorkshopActivity_ID DESC", trx)) {
            a.setInt(1, orderId); a.setInt(2, Env.getAD_Client_ID(ctx));
            try (ResultSet activities = a.executeQuery()) { while (activities.next()) { int activityId = activities.getInt(1);
                try (PreparedStatement m = DB.prepareStatement("SELECT AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial WHERE AJ_WorkshopActivity_ID=? AND AD_Client_ID=? ORDER BY AJ_WorkshopMaterial_ID DESC", trx)) {
                    m.setInt(1, activityId); m.setInt(2, Env.getAD_Client_ID(ctx));
                    try (ResultSet materials = m.executeQuery()) { while (materials.next()) deleteOrderChild(ctx, order, "AJ_WorkshopMaterial", materials.getInt(1), trx); }
                }
                deleteOrderChild(ctx, order, "AJ_WorkshopActivity", activityId, trx); } }
            try (PreparedStatement e = DB.prepareStatement("SELECT AJ_WorkshopEvent_ID FROM adempiere.AJ_WorkshopEvent WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? ORDER BY AJ_WorkshopEvent_ID DESC", trx)) {
                e.setInt(1, orderId); e.setInt(2, Env.getAD_Client_ID(ctx));
                try (ResultSet events = e.executeQuery()) { while (events.next()) deleteOrderChild(ctx, order, "AJ_WorkshopEvent", events.getInt(1), trx); }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No se pudo revisar la jerarquía de la OT.", ex); }
        // The order is checked again after its children are gone and then deleted last.
        WorkshopPolicy.record(ctx, order, true); order.deleteEx(true); return null; }); }

    private void deleteOrderChild(Properties ctx, PO order, String tableName, int id, String transactionName) {
        // Each child is loaded and permission-checked on its own. A child in another organization
        // stops the whole delete with a SecurityException.
        PO child = po(ctx, tableName, id, transactionName);
        WorkshopPolicy.record(ctx, child, true);
        if (child.getAD_Org_ID() != order.getAD_Org_ID()) throw new SecurityException("El detalle no pertenece a la organización de la orden.");
        child.deleteEx(true);
    }
    private boolean transition(Properties ctx, PO order, String requested, String trx) {
        return transition(ctx, order, requested, trx, null);
    }
    private boolean transition(Properties ctx, PO order, String requested, String trx, WorkshopDocuments.ConsumptionResult consumptionResult) {
        WorkshopPolicy.editable(order); WorkshopPolicy.commercialEditable(ctx, order, trx);
        List<Row> stages = activeStages(ctx); String current = order.get_ValueAsString("WorkshopStatus"); int source = stageIndex(stages, current); int maximumWork = stageIndex(stages, "W"); int orderId = order.get_ID();
        // With no requested stage, the next one in list order is chosen. For example, an order at
        // index 2 moves to the Value at index 3, and an order at the last index throws instead.
        if (requested == null) { if (source == stages.size() - 1) throw new IllegalArgumentException("La orden ya está terminada."); requested = stages.get(source + 1).text("Value"); }
        int destination = stageIndex(stages, requested);
        if (source == destination) return false;
        // Forward jumps are limited to one step. At index 2, asking for index 4 fails and names
        // stage 3, while asking for index 0 is allowed.
        if (destination > source + 1) throw new IllegalArgumentException("Primero mueve la orden a " + stages.get(source + 1).text("Name") + ".");
        // Entering "W" or any later stage, backward moves included, needs at least one active
        // activity.
        if (destination >= maximumWork && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND IsActive='Y'", orderId) <= 0) throw new IllegalArgumentException("Agrega al menos una actividad.");
        // Going past "W" needs every active activity done. Moving into "W" itself does not.
        if (destination > maximumWork && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND IsActive='Y' AND IsDone='N'", orderId) > 0) throw new IllegalArgumentException("Termina las actividades pendientes.");
        // Moving past the work stage syncs consumption unless the caller already did.
        if (destination > maximumWork && consumptionResult == null)
            WorkshopDocuments.syncConsumptionResult(ctx, orderId, trx);
        // A destination stage without a responsible user clears AD_User_ID instead of keeping the
        // previous person.
        Map<String,Object> values=new LinkedHashMap<>(); values.put("WorkshopStatus",requested); int responsible=stageResponsible(ctx,stages.get(destination)); values.put("AD_User_ID",responsible>0?responsible:null);
        // Entering "L" always sets IsApproved, which close and deliver both require.
        if("L".equals(requested)) values.put("IsApproved",true); put(ctx,order,values); order.saveEx();
        WorkshopPolicy.event(ctx,orderId,"Estado: ["+current+"] "+stages.get(source).text("Name")+" → ["+requested+"] "+stages.get(destination).text("Name"),trx); return true; }

    /** Marks a terminado vehicle/jewelry order as physically delivered. */
    public void deliver(Properties properties, int orderId) { transact(properties, transactionName -> { PO order = WorkshopPolicy.requireOrder(properties, orderId, transactionName, false, true); WorkshopPolicy.record(properties, order, true); if (order.get_ValueAsBoolean("IsDelivered")) return null;
        // Delivery needs the order finished in "L", approved and holding a current invoice. An
        // order already delivered returned above without change.
        if (!order.get_ValueAsBoolean("IsApproved") || !"L".equals(order.get_ValueAsString("WorkshopStatus")) || !WorkshopPolicy.hasCurrentInvoice(properties, order, transactionName)) throw new IllegalArgumentException("La OT debe estar terminada (L), aprobada y tener una factura vigente antes de registrar la entrega.");
        // The event text depends only on whether a vehicle is linked; with no vehicle, a jewelry
        // delivery is logged.
        put(properties, order, Map.of("IsDelivered", true)); order.saveEx(); WorkshopPolicy.event(properties, orderId, value(order, "AJ_WorkshopVehicle_ID") > 0 ? "Vehículo entregado" : "Joya entregada", transactionName); return null; }); }

    /** Updates the promised delivery date. */
    public void promise(Properties ctx, int orderId, Timestamp promised) { transact(ctx, trx -> { PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, false, true); WorkshopPolicy.commercialEditable(ctx, order, trx); Map<String,Object> values=new LinkedHashMap<>(); values.put("DatePromised",promised==null?nullValue():promised); put(ctx,order,values); order.saveEx(); WorkshopPolicy.event(ctx,orderId,"Fecha de entrega actualizada",trx); return null; }); }
    /**
     * Read-only, with no transaction, lock or stage check.
     */
    public String vehicleInspection(Properties ctx, int orderId) {
        PO order=WorkshopPolicy.requireOrder(ctx, orderId, null, false, false);
        return VehicleInspection.load(order);
    }

    public String saveVehicleInspection(Properties ctx, final int orderId,
            final String loadedPayload, final String payload) {
        if(payload==null) throw new IllegalArgumentException("La inspección del vehículo no es válida.");
        // Unlike promise, this takes the workflow lock and requires an editable order, because
        // inspection depends on the stage.
        return transact(ctx, trx -> { WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx); PO order=WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true); WorkshopPolicy.editable(order);
        // The inspection can change only while the order is in "R".
        if(!"R".equals(order.get_ValueAsString("WorkshopStatus"))) throw new IllegalArgumentException("La inspección visual solo se puede modificar durante la recepción."); WorkshopPolicy.commercialEditable(ctx,order,trx);
        if(value(order,"AJ_WorkshopVehicle_ID")<=0) throw new IllegalArgumentException("La orden no corresponde a un vehículo.");
        String currentPayload=VehicleInspection.load(order);
        // loadedPayload must match what is stored now, so two users editing at once cannot
        // overwrite each other.
        if(!Objects.equals(loadedPayload,currentPayload)) throw new IllegalArgumentException("La inspección cambió. Vuelve a abrirla antes de guardar tus cambios.");
        // An unchanged payload returns without saving or logging an event.
        if(Objects.equals(payload,currentPayload)) return currentPayload;
        // The stored, canonical form from VehicleInspection.save is returned rather than the
        // caller's payload.
        String canonical=VehicleInspection.save(order,payload); WorkshopPolicy.event(ctx,orderId,"Inspección visual actualizada",trx); return canonical; }); }

    /**
     * Quantity, product and partner are validated before the transaction opens. A product of 0 or
     * less skips the stock check and a partner of 0 or less skips the partner check. The activity
     * must belong to this order and to the order's organization.
     */
    public void addMaterial(Properties properties, int orderId, int activityId, int productId, String description, BigDecimal quantity, int partnerId) { positive(quantity,false); if(productId>0) requireStockMaterial(properties,productId); if(partnerId>0) requirePartner(properties,partnerId,true); transact(properties, transactionName -> { PO order=WorkshopPolicy.requireOrder(properties, orderId, transactionName, false, true); WorkshopPolicy.commercialEditable(properties,order,transactionName); PO activity=child(properties,"AJ_WorkshopActivity",activityId,"AJ_WorkshopOrder_ID",orderId,transactionName); if(activity.getAD_Org_ID()!=order.getAD_Org_ID()) throw new SecurityException("La actividad no pertenece a la organización de la orden."); addMaterialInTx(properties,order,activityId,productId,description,quantity,partnerId,transactionName); WorkshopPolicy.event(properties,orderId,"Material comercial agregado",transactionName); return null; }); }
    /**
     * The product is always checked here. After a material has inventory or requisition lines or
     * is marked consumed, its product cannot change, and a requisition link also fixes the
     * partner. Draft consumption is updated before and after the change. The material is reloaded
     * in between so the update starts from the row as stored at that point. A partner of 0 or less
     * is stored as nullValue().
     */
    public void specifyMaterial(Properties properties, int orderId, int materialId, int productId, int partnerId, BigDecimal quantity) { positive(quantity,false); requireStockMaterial(properties,productId); if(partnerId>0) requirePartner(properties,partnerId,true); transact(properties, transactionName -> { PO order=WorkshopPolicy.requireOrder(properties, orderId, transactionName, false, true); WorkshopPolicy.commercialEditable(properties,order,transactionName); PO material=po(properties,"AJ_WorkshopMaterial",materialId,transactionName); WorkshopPolicy.record(properties,material,true); PO activity=child(properties,"AJ_WorkshopActivity",value(material,"AJ_WorkshopActivity_ID"),"AJ_WorkshopOrder_ID",orderId,transactionName); if(material.getAD_Org_ID()!=order.getAD_Org_ID()||activity.getAD_Org_ID()!=order.getAD_Org_ID()) throw new SecurityException("El material no pertenece a la organización de la orden."); boolean posted=value(material,"M_InventoryLine_ID")>0||value(material,"M_RequisitionLine_ID")>0||material.get_ValueAsBoolean("IsConsumed"); if(posted&&value(material,"M_Product_ID")!=productId) throw new IllegalArgumentException("El producto tiene documentos ERP vinculados y debe conservar su referencia original."); if(value(material,"M_RequisitionLine_ID")>0&&value(material,"C_BPartner_ID")!=partnerId) throw new IllegalArgumentException("El proveedor tiene una solicitud vinculada y debe conservar su referencia original."); WorkshopDocuments.updateDraftConsumption(properties,orderId,transactionName); material=po(properties,"AJ_WorkshopMaterial",materialId,transactionName); put(properties,material,Map.of("M_Product_ID",productId,"C_BPartner_ID",partnerId>0?partnerId:nullValue(),"QtyPlanned",quantity)); material.saveEx(); WorkshopDocuments.updateDraftConsumption(properties,orderId,transactionName); WorkshopPolicy.event(properties,orderId,"Cantidad y referencia comercial de material actualizadas",transactionName); return null; }); }

	/*
	 * Runs workshop-order operations on ADempiere PO records. Each public operation loads the order
	 * and its related rows by id, checks role and record access through WorkshopPolicy, validates the
	 * input, writes only whitelisted columns through put, and hands document creation to
	 * WorkshopDocuments. Operations that change data run inside a lambda given to transact and pass
	 * its trx name to every lookup and save, so reads and writes share it. Static helpers turn raw map
	 * values and PO columns into ints, strings or decimals, so a missing or non-numeric entry reads as
	 * 0 or an empty string.
	 */

    /**
     * Sets or clears the source locator and attribute set instance of one material. The order must
     * be commercially editable, and the material must belong to an activity of this order. A
     * material already tied to an inventory line, or marked consumed, is refused. A locator or asi
     * of 0 or less clears its column.
     */
    public void materialOrigin(Properties ctx, int orderId, int materialId, int locator, int asi) {
        transact(ctx, tx -> {
            PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
            WorkshopPolicy.commercialEditable(ctx, order, tx);
            applyDefaults(ctx, order, tx);
            PO material = po(ctx, "AJ_WorkshopMaterial", materialId, tx);
            WorkshopPolicy.record(ctx, material, true);
            PO activity = child(ctx, "AJ_WorkshopActivity", value(material, "AJ_WorkshopActivity_ID"),
                    "AJ_WorkshopOrder_ID", orderId, tx);
            // Both the material and its activity are compared with the order's org, so rows linked
            // by id but moved to another org are still refused.
            if (material.getAD_Org_ID() != order.getAD_Org_ID() || activity.getAD_Org_ID() != order.getAD_Org_ID())
                throw new SecurityException("El material no pertenece a la organización de la orden.");
            if (value(material, "M_InventoryLine_ID") > 0 || material.get_ValueAsBoolean("IsConsumed"))
                throw new IllegalArgumentException("El origen tiene un consumo preparado y debe conservar su ubicación y atributos originales.");
            if (locator > 0) {
                requireChoice(ctx, "M_Locator", locator, false);
                PO origin = po(ctx, "M_Locator", locator, tx);
                // Checks that the role may read M_Warehouse_ID on M_Locator before the locator's
                // warehouse is compared with the order's.
                WorkshopPolicy.columns(ctx, "M_Locator", false, "M_Warehouse_ID");
                // A locator in warehouse 100 fails for an order in warehouse 101, and so does a
                // locator in the right warehouse but a different org.
                if (value(origin, "M_Warehouse_ID") != value(order, "M_Warehouse_ID")
                        || origin.getAD_Org_ID() != order.getAD_Org_ID())
                    throw new IllegalArgumentException("Selecciona una ubicación de la bodega y organización de la OT.");
            }
            if (asi > 0) requireChoice(ctx, "M_AttributeSetInstance", asi, false);
            // Map.of rejects null values, so a clear is passed as the NULL marker, which put turns
            // back into a database null.
            put(ctx, material, Map.of(
                    "M_Locator_ID", locator > 0 ? locator : nullValue(),
                    "M_AttributeSetInstance_ID", asi > 0 ? asi : nullValue()));
            material.saveEx();
            return null;
        });
    }

    /**
     * Only the six listed keys are accepted. validateSettings runs first with no trx; inside the
     * transaction validateOrderSettings repeats those checks and adds the org checks against the
     * order.
     */
    public void settings(Properties ctx, int id, Map<String, Object> settings) {
        if (!Arrays.asList("M_Warehouse_ID", "M_PriceList_ID", "M_Product_ID", "C_Charge_ID",
                "SalesCharge_ID", "C_UOM_ID").containsAll(settings.keySet()))
            throw new IllegalArgumentException("Campo de configuración no disponible.");
        validateSettings(ctx, settings);
        transact(ctx, tx -> {
            PO order = WorkshopPolicy.requireOrder(ctx, id, tx, false, true); WorkshopPolicy.commercialEditable(ctx, order, tx);
            // The labor product can only change when the order has a vehicle
            // (AJ_WorkshopVehicle_ID > 0).
            if (settings.containsKey("M_Product_ID") && value(order, "AJ_WorkshopVehicle_ID") <= 0)
                throw new IllegalArgumentException("La orden conserva la joya recepcionada. Selecciona el servicio en la actividad.");
            // A warehouse change is blocked only when the new id differs from the current one and
            // some material of this order, within this client, already has an inventory line, a
            // requisition line or IsConsumed='Y'.
            if (settings.containsKey("M_Warehouse_ID") && integer(settings.get("M_Warehouse_ID")) != value(order, "M_Warehouse_ID")
                    && DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM adempiere.AJ_WorkshopMaterial m JOIN adempiere.AJ_WorkshopActivity a "
                            + "ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? "
                            + "AND (COALESCE(m.M_InventoryLine_ID,0)>0 OR COALESCE(m.M_RequisitionLine_ID,0)>0 OR m.IsConsumed='Y')",id,order.getAD_Client_ID())>0)
                throw new IllegalArgumentException("La bodega tiene documentos ERP vinculados y debe conservar su referencia original.");
            validateOrderSettings(ctx, order, settings); put(ctx, order, settings); order.saveEx();
            // The event is logged in the same trx, after the save succeeds.
            WorkshopPolicy.event(ctx, id, "Configuración de la orden actualizada", tx); return null;
        });
    }

    public int consume(Properties ctx, int id, int material, BigDecimal qty, int locator, int asi) {
        return transact(ctx, tx -> {
            // The order must pass requireOrder and editable before the consumption is handed on;
            // the id WorkshopDocuments returns is passed back unchanged.
            WorkshopPolicy.editable(WorkshopPolicy.requireOrder(ctx, id, tx, true, true));
            return WorkshopDocuments.consume(ctx, id, material, qty, locator, asi, tx);
        });
    }

    public int request(Properties ctx, int id, int material) {
        return transact(ctx, tx -> WorkshopDocuments.request(ctx, id, material, tx));
    }

    public int requestMaterials(Properties ctx, List<Integer> materials, boolean fullQuantity) {
        return transact(ctx, tx -> WorkshopDocuments.requestMaterials(ctx, materials, fullQuantity, tx));
    }

    /**
     * Read-only lookup with no trx. Every hop (material, activity, order, line, header) is checked
     * for read access, and the id of the linked header is returned. With consumption true,
     * M_InventoryLine_ID is loaded and its M_Inventory_ID is returned; with false, the requisition
     * is used the same way.
     */
    public int materialDocument(Properties ctx, int materialId, boolean consumption) {
        PO material = po(ctx, "AJ_WorkshopMaterial", materialId, null); WorkshopPolicy.record(ctx, material, false);
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID", consumption ? "M_InventoryLine_ID" : "M_RequisitionLine_ID");
        PO activity = po(ctx, "AJ_WorkshopActivity", value(material, "AJ_WorkshopActivity_ID"), null); WorkshopPolicy.record(ctx, activity, false);
        WorkshopPolicy.requireOrder(ctx, value(activity, "AJ_WorkshopOrder_ID"), null, false, false);
        String table = consumption ? "M_Inventory" : "M_Requisition", lineTable = table + "Line";
        int line = value(material, lineTable + "_ID");
        // value() reads a missing link as 0, so a material with no document lands here.
        if (line <= 0) throw new IllegalArgumentException("El material aún no tiene documento asociado.");
        PO detail = po(ctx, lineTable, line, null); WorkshopPolicy.record(ctx, detail, false);
        WorkshopPolicy.columns(ctx, lineTable, false, table + "_ID"); int id = value(detail, table + "_ID");
        WorkshopPolicy.nativeDocument(ctx, table, id, false, null);
        return id;
    }

    /**
     * Defaults to not allowing additional invoicing.
     */
    public int invoice(Properties ctx, int id) { return invoice(ctx, id, false); }

    /**
     * Takes the shared workflow lock for the client before loading the order. An inactive order
     * whose status is not L, or that is not approved, is forced to L and approved, and an event
     * records the old status. Only then is the invoice created.
     */
    public int invoice(Properties ctx, int id, boolean allowAdditional) {
        return transact(ctx, tx -> {
            WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
            PO order = WorkshopPolicy.requireOrder(ctx, id, tx, false, true); WorkshopPolicy.record(ctx, order, true);
            if (!order.isActive()) {
                String state = order.get_ValueAsString("WorkshopStatus");
                if (!"L".equals(state) || !order.get_ValueAsBoolean("IsApproved")) {
                    put(ctx, order, Map.of("WorkshopStatus", "L", "IsApproved", true));
                    order.saveEx();
                    WorkshopPolicy.event(ctx, id,
                            "OT archivada reconocida como terminada para facturación: [" + state + "] → [L].", tx);
                }
            }
            return WorkshopDocuments.invoice(ctx, id, allowAdditional, tx);
        });
    }

    public void approveRequest(Properties ctx, int requisition) {
        transact(ctx, tx -> {
            WorkshopDocuments.approveReq(ctx, requisition, tx);
            return null;
        });
    }

    public List<Integer> consolidate(Properties ctx, List<Integer> requisitions) {
        // Between 1 and 201 requisition ids are accepted; the same cap of 201 applies to the lines
        // gathered below.
        if (requisitions == null || requisitions.isEmpty() || requisitions.size() > 201)
            throw new IllegalArgumentException("Selecciona las solicitudes aprobadas que deseas consolidar.");
        return transact(ctx, tx -> {
            // Each requisition header passes nativeDocument with write access before any line is
            // read.
            for (int id : requisitions) WorkshopPolicy.nativeDocument(ctx, "M_Requisition", id, true, null);
            // One placeholder per id: three ids give "?,?,?", bound from parameter 2 onward
            // because the client id takes parameter 1.
            String marks = String.join(",", Collections.nCopies(requisitions.size(), "?"));
            List<Integer> ids = new ArrayList<>();
            // Only active lines of completed, approved requisitions that are not yet linked to an
            // order line are picked, in id order. Other lines are skipped without error.
            try (PreparedStatement p = DB.prepareStatement("SELECT rl.M_RequisitionLine_ID FROM adempiere.M_RequisitionLine rl JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "
                    + "WHERE rl.AD_Client_ID=? AND r.AD_Client_ID=rl.AD_Client_ID AND rl.M_Requisition_ID IN (" + marks
                    + ") AND rl.IsActive='Y' AND rl.C_OrderLine_ID IS NULL AND r.DocStatus='CO' AND r.IsApproved='Y' ORDER BY rl.M_RequisitionLine_ID", tx)) {
                p.setInt(1, Env.getAD_Client_ID(ctx)); int n = 2; for (int id : requisitions) p.setInt(n++, id);
                try (ResultSet rows = p.executeQuery()) {
                    while (rows.next()) {
                        ids.add(rows.getInt(1));
                        // The check follows the add, so reading a 202nd line throws.
                        if (ids.size() > 201) throw new IllegalArgumentException("Consolida como máximo 201 líneas por vez.");
                    }
                }
            } catch (SQLException ex) {
                throw new IllegalStateException("No se pudieron consolidar las solicitudes.", ex);
            }
            // The collected line ids, which may be empty, go to purchaseOrders.
            return WorkshopDocuments.purchaseOrders(ctx, ids, tx);
        });
    }

    /**
     * Rejects id 0 or below before loading, loads with no trx, checks record access with the given
     * write flag, then refuses inactive rows.
     */
    public static void requireChoice(Properties ctx,String table,int id,boolean write){if(id<=0)throw new IllegalArgumentException("Selecciona un registro válido.");PO row=po(ctx,table,id,null);WorkshopPolicy.record(ctx,row,write);if(!row.isActive())throw new IllegalArgumentException("El registro seleccionado está inactivo.");}
    /**
     * Runs requireChoice on the partner, then requires IsVendor or IsCustomer to be true,
     * depending on the vendor flag.
     */
    private static void requirePartner(Properties ctx,int id,boolean vendor){requireChoice(ctx,"C_BPartner",id,false);String flag=vendor?"IsVendor":"IsCustomer";WorkshopPolicy.columns(ctx,"C_BPartner",false,flag);if(!po(ctx,"C_BPartner",id,null).get_ValueAsBoolean(flag))throw new IllegalArgumentException(vendor?"Selecciona un socio habilitado como proveedor.":"Selecciona un socio habilitado como cliente.");}
    /**
     * Resolves the table through MTable and loads the row in the given trx. Id 0 is allowed
     * through so callers get a new row, as addMaterialInTx does. For a positive id, a row whose id
     * differs is treated as not found.
     */
    public static PO po(Properties ctx, String table, int id, String tx) {
        MTable t = MTable.get(ctx, table);
        if (t == null) throw new IllegalStateException("Falta instalar el diccionario del taller.");
        PO row = t.getPO(id, tx);
        if (row == null || (id > 0 && row.get_ID() != id)) throw new IllegalArgumentException("Registro no disponible.");
        return row;
    }
    /**
     * A null or non-numeric value gives 0, which is why callers test links with > 0.
     */
    public static int value(PO row, String column) {
        Object value = row.get_Value(column);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
    /**
     * Loads a row with write access and refuses it unless its parent column equals parentId.
     */
    private static PO child(Properties ctx, String table, int id, String parent, int parentId, String tx) {
        PO row = po(ctx, table, id, tx); WorkshopPolicy.record(ctx, row, true); if (value(row, parent) != parentId)
            throw new SecurityException("El registro no pertenece a esta orden."); return row;
    }
    /**
     * Every key must appear in the table's FIELDS list, then column write access and record write
     * access are checked, then the values are set. No save happens here; the caller saves.
     */
    private static void put(Properties ctx, PO row, Map<String, Object> values) {
        String allowed = FIELDS.get(row.get_TableName()); if (allowed == null) throw new IllegalArgumentException("Tabla no disponible.");
        for (String key : values.keySet()) if (!Arrays.asList(allowed.split(",")).contains(key))
            throw new IllegalArgumentException("Campo no editable.");
        WorkshopPolicy.columns(ctx,row.get_TableName(),true,values.keySet().toArray(new String[0]));
        WorkshopPolicy.record(ctx,row,true); values.forEach((column, value) -> row.set_ValueOfColumn(column, value == NULL ? null : value));
    }
    /**
     * qty must be positive and non-zero. A blank description falls back to the product name, and
     * the result must be 1 to 255 characters long. A new material row gets the order's client and
     * org, the planned qty, zero used, IsConsumed false, and a product or vendor only when its id
     * is positive.
     */
    private static void addMaterialInTx(Properties ctx,PO order,int activity,int product,String text,BigDecimal qty,int vendor,String tx){positive(qty,false);String description=clean(text);if(description.isEmpty()&&product>0){WorkshopPolicy.columns(ctx,"M_Product",false,"Name");PO reference=po(ctx,"M_Product",product,tx);WorkshopPolicy.record(ctx,reference,false);description=reference.get_ValueAsString("Name");}if(description.isEmpty()||description.length()>255)throw new IllegalArgumentException("Selecciona un producto o indica una descripción de material de hasta 255 caracteres.");PO row=po(ctx,"AJ_WorkshopMaterial",0,tx);row.set_ValueOfColumn("AD_Client_ID",order.getAD_Client_ID());row.setAD_Org_ID(order.getAD_Org_ID());Map<String,Object> fields=new LinkedHashMap<>();fields.put("AJ_WorkshopActivity_ID",activity);fields.put("M_Product_ID",product>0?product:null);fields.put("Description",description);fields.put("QtyPlanned",qty);fields.put("QtyUsed",BigDecimal.ZERO);fields.put("IsConsumed",false);fields.put("C_BPartner_ID",vendor>0?vendor:null);put(ctx,row,fields);row.saveEx();}
    /**
     * Each positive id must name an active, accessible row; a missing or zero id skips its check.
     * The product must be of type S and not stocked, the price list must be a sales list,
     * SalesCharge_ID is checked as a C_Charge, and C_UOM_ID goes through requireLaborUnit.
     */
    private static void validateSettings(Properties ctx,Map<String,Object> fields){if(integer(fields.get("C_UOM_ID"))>0)requireLaborUnit(ctx,integer(fields.get("C_UOM_ID")));if(integer(fields.get("SalesCharge_ID"))>0)requireChoice(ctx,"C_Charge",integer(fields.get("SalesCharge_ID")),false);for(String table:new String[]{"M_Warehouse","M_PriceList","M_Product","C_Charge"})if(fields.containsKey(table+"_ID")&&integer(fields.get(table+"_ID"))>0){int id=integer(fields.get(table+"_ID"));requireChoice(ctx,table,id,false);if("M_Product".equals(table)){WorkshopPolicy.columns(ctx,table,false,"ProductType","IsStocked");PO p=po(ctx,table,id,null);if(!"S".equals(p.get_ValueAsString("ProductType"))||p.get_ValueAsBoolean("IsStocked"))throw new IllegalArgumentException("Selecciona un producto de tipo Servicio para la mano de obra.");}if("M_PriceList".equals(table)){WorkshopPolicy.columns(ctx,table,false,"IsSOPriceList");if(!po(ctx,table,id,null).get_ValueAsBoolean("IsSOPriceList"))throw new IllegalArgumentException("La facturación requiere una lista de precios de venta.");}}}
    /**
     * Unknown codes, null included, are returned unchanged.
     */
    public static String stateName(String code){return "R".equals(code)?"Recepción":"W".equals(code)?"En proceso":"L".equals(code)?"Terminado":code;}
    private static void positive(BigDecimal n, boolean zero) {
        // Rejects null, negatives, zero unless zero is true, more than 18 digits, or more than 6
        // decimals. For example, 1.2345678 has scale 7 and fails.
        if (n == null || n.signum() < 0 || !zero && n.signum() == 0 || n.precision() > 18 || n.scale() > 6)
            throw new IllegalArgumentException("Revisa la cantidad o el importe.");
    }
    /**
     * Gathers every missing field first so a single message lists them all. The mileage must be a
     * whole number from 0 to 999999999999: "1200.00" strips to scale -1 and passes, while "12.5"
     * has scale 1 and fails.
     */
    public static void validateReception(Map<String, Object> vehicle, Map<String, Object> order) {
        List<String> missing = new ArrayList<>();
        for (String[] field : new String[][]{{"Value", "patente"}, {"Brand", "marca"}, {"Model", "modelo"}})
            if (clean(vehicle.get(field[0])).isEmpty()) missing.add(field[1]);
        if (clean(order.get("KmReading")).isEmpty()) missing.add("kilometraje / horas");
        validateReceptionFields(order, missing);
        BigDecimal mileage;
        try { mileage = decimal(order.get("KmReading")); }
        catch (NumberFormatException ex) { throw new IllegalArgumentException("Ingresa un kilometraje / horas válido.", ex); }
        if (mileage.signum() < 0 || mileage.stripTrailingZeros().scale() > 0 || mileage.compareTo(new BigDecimal("999999999999")) > 0)
            throw new IllegalArgumentException("El kilometraje / horas debe ser un número entero entre 0 y 999999999999.");
    }
    /**
     * Appends the missing client and reason, throws if anything is missing, then applies the
     * 2000-character limits. The description is measured untrimmed, the comments trimmed.
     */
    private static void validateReceptionFields(Map<String,Object> order,List<String> missing){if(integer(order.get("C_BPartner_ID"))<=0)missing.add("cliente");if(clean(order.get("Description")).isEmpty())missing.add("motivo de ingreso");if(!missing.isEmpty())throw new IllegalArgumentException("Completa los campos obligatorios: "+String.join(", ",missing)+".");if(order.get("Description").toString().length()>2000)throw new IllegalArgumentException("El motivo de ingreso admite hasta 2.000 caracteres.");if(clean(order.get("InternalComments")).length()>2000)throw new IllegalArgumentException("Los comentarios internos admiten hasta 2.000 caracteres.");}
    /**
     * Joins the non-empty trimmed fields with " · " and drops duplicates. Value "AB12", Brand
     * "Ford" and a blank Model give "AB12 · Ford".
     */
    private static String snapshot(Map<String,Object> fields){return Stream.of(clean(fields.get("Value")),clean(fields.get("VIN")),(clean(fields.get("Brand"))+" "+clean(fields.get("Model"))).trim(),clean(fields.get("ModelYear")),clean(fields.get("Color"))).filter(v->!v.isEmpty()).distinct().collect(Collectors.joining(" · "));}
    private static String clean(Object v){return v==null?"":v.toString().trim();}
    /**
     * Accepts an active unit of client 0 or of the current client, within the role's org access
     * and record access; any other unit is rejected with one message.
     */
    public static void requireLaborUnit(Properties ctx,int id){WorkshopPolicy.columns(ctx,"C_UOM",false,"C_UOM_ID","StdPrecision","IsActive");PO unit=po(ctx,"C_UOM",id,null);MRole role=WorkshopPolicy.require(ctx,false);if(id<=0||!unit.isActive()||unit.getAD_Client_ID()!=0&&unit.getAD_Client_ID()!=Env.getAD_Client_ID(ctx)||!role.isOrgAccess(unit.getAD_Org_ID(),false)||!role.isRecordAccess(unit.get_Table_ID(),id,true))throw new IllegalArgumentException("Selecciona una unidad de mano de obra activa y autorizada.");}
    /**
     * The table is the field name minus "_ID" (M_PriceList_ID gives M_PriceList), and
     * SalesCharge_ID maps to C_Charge. A warehouse must sit in exactly the order's org; other
     * references may also be in org 0.
     */
    private static void validateOrderSettings(Properties ctx,PO order,Map<String,Object> fields){validateSettings(ctx,fields);for(String field:new String[]{"M_Warehouse_ID","M_PriceList_ID","M_Product_ID","C_Charge_ID","SalesCharge_ID","C_UOM_ID"}){int id=integer(fields.get(field));if(id>0){String table="SalesCharge_ID".equals(field)?"C_Charge":field.substring(0,field.length()-3);PO row=po(ctx,table,id,order.get_TrxName());int org=row.getAD_Org_ID();if("M_Warehouse_ID".equals(field)?org!=order.getAD_Org_ID():org!=0&&org!=order.getAD_Org_ID())throw new IllegalArgumentException("La bodega, los cargos y las referencias deben corresponder a la organización de la OT.");}}}
    /**
     * decimal turns null into ZERO but throws NumberFormatException on text that is not a number,
     * which validateReception rewraps as an input error.
     */
    private static int integer(Object v){return v instanceof Number?((Number)v).intValue():0;}private static BigDecimal decimal(Object v){return v==null?BigDecimal.ZERO:new BigDecimal(v.toString());}private static Object nullValue(){return NULL;}

}
