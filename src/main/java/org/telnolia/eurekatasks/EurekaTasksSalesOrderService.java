/*
 * Creates, inspects and links a sales order for a finished task on behalf of a support principal,
 * always within the fixed SALES_CLIENT and never the caller's own login client. Each public entry
 * point first checks the principal's session, then builds a commercial context by trying the
 * user's active roles in that client until one passes the client, organization, window and field
 * checks. Catalog reads are filtered through role access SQL and record checks. Creation runs in
 * one named transaction: it locks the task, builds a header and one line, completes the document,
 * then writes the order id back to the task row only if its preconditions still hold. Credit
 * rejections raised while completing surface as CreditFailure, which creditDecision later
 * re-verifies, and change events are sent only after commit.
 */
package org.telnolia.eurekatasks;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.CustomerCreditService;
import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;
import org.compiere.util.Trx;

public final class EurekaTasksSalesOrderService {
  /**
   * Every query, context and access check in this class is pinned to this client id.
   */
  private static final int SALES_CLIENT = 1000057;
  private static final CLogger LOG = CLogger.getCLogger(EurekaTasksSalesOrderService.class);
  /**
   * Order header columns a role must be allowed to write before commercialContext accepts it for a
   * write operation.
   */
  private static final String[] HEADER_FIELDS = {"AD_Org_ID", "IsSOTrx", "C_DocTypeTarget_ID",
      "C_BPartner_ID", "C_BPartner_Location_ID", "Bill_BPartner_ID", "Bill_Location_ID",
      "M_Warehouse_ID", "M_PriceList_ID", "C_Currency_ID", "IsTaxIncluded", "DateOrdered",
      "DateAcct", "DatePromised", "Description", "SalesRep_ID", "C_PaymentTerm_ID",
      "PaymentRule", "DeliveryRule", "DeliveryViaRule", "InvoiceRule", "AD_User_ID",
      "IsDiscountPrinted"};
  /**
   * Order line columns checked the same way as HEADER_FIELDS when a write context is built.
   */
  private static final String[] LINE_FIELDS = {"C_Order_ID", "AD_Org_ID", "M_Product_ID",
      "C_Charge_ID", "C_UOM_ID", "QtyEntered", "QtyOrdered", "PriceEntered", "PriceActual",
      "PriceList", "PriceLimit", "C_Tax_ID", "Description"};

  /**
   * Form input for create. validateRequest requires positive partner, price list, organization and
   * warehouse ids, exactly one positive id among product and charge, a positive quantity, a
   * non-negative price and a non-blank description.
   */
  public static final class Request {
    public int businessPartnerId;
    public int priceListId;
    public int organizationId;
    public int warehouseId;
    public int productId;
    public int chargeId;
    public LocalDate date;
    public BigDecimal quantity;
    public BigDecimal price;
    public String description;
  }

  /**
   * orderId is 0 and documentNo is null when no order is linked. excluded mirrors the task's
   * no-sales-order flag, and finished is true only when the resolution state is FINISHED.
   */
  public static final class State {
    public final int orderId;
    public final String documentNo;
    public final boolean excluded;
    public final boolean finished;

    State(int orderId, String documentNo, boolean excluded, boolean finished) {
      this.orderId = orderId;
      this.documentNo = documentNo;
      this.excluded = excluded;
      this.finished = finished;
    }
  }

  public static final class Result {
    public final int orderId;
    public final String documentNo;

    Result(int orderId, String documentNo) {
      this.orderId = orderId;
      this.documentNo = documentNo;
    }
  }

  /**
   * Client, role and organization are read from the commercial context, not the session context,
   * so the order window opens under the role that passed the checks.
   */
  public static final class Navigation {
    public final int clientId;
    public final int roleId;
    public final int organizationId;
    public final int windowId;
    public final int orderId;
    public final String documentNo;

    private Navigation(Properties ctx, int windowId, Result order) {
      clientId = Env.getAD_Client_ID(ctx);
      roleId = Env.getAD_Role_ID(ctx);
      organizationId = Env.getAD_Org_ID(ctx);
      this.windowId = windowId;
      orderId = order.orderId;
      documentNo = order.documentNo;
    }
  }

  /**
   * Carries a credit rejection out of the rolled-back transaction, together with the task id and
   * the order's id, organization and partner captured while the order was still in memory. Its
   * constructor and fields are private, so only this class can build one that creditDecision will
   * accept.
   */
  public static final class CreditFailure extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final CustomerCreditService.ValidationException failure;
    private final int ticketId;
    private final int orderId;
    private final int organizationId;
    private final int partnerId;

    private CreditFailure(CustomerCreditService.ValidationException failure, int ticketId,
        MOrder order) {
      super(failure.getMessage(), failure);
      this.failure = failure;
      this.ticketId = ticketId;
      // The order already has an id from its first saveEx; after create rolls back, the id only
      // identifies what the failure was raised for.
      orderId = order.get_ID();
      organizationId = order.getAD_Org_ID();
      partnerId = order.getC_BPartner_ID();
    }
  }

  /**
   * Returns the decision attached to a credit rejection only after confirming that it belongs to
   * this task, that it still matches a freshly built write context for the same order, and that
   * its partner is still a readable customer. salesOrderState is called only for its access
   * checks, and any mismatch raises SecurityException.
   */
  public CustomerCreditService.Decision creditDecision(EurekaTasksDtos.Principal principal,
      int ticketId, CreditFailure rejected) {
    requireActor(principal);
    EurekaTasksService.salesOrderState(principal, ticketId, null);
    // The task id comparison stops a rejection raised for one task from being replayed against
    // another.
    if (rejected == null || rejected.ticketId != ticketId)
      throw new SecurityException("El aviso de crédito no corresponde a esta tarea.");
    Properties ctx = commercialContext(principal, true, rejected.organizationId);
    // If the roles available now produce a context the failure no longer matches, the user is told
    // the commercial session changed.
    if (!rejected.failure.matches(ctx, MOrder.Table_ID, rejected.orderId))
      throw new SecurityException(
          "La sesión comercial cambió. Vuelve a intentar la operación.");
    requireSelection(ctx, "C_BPartner", rejected.partnerId, "IsCustomer='Y'", null);
    return rejected.failure.decision;
  }

  /**
   * Any valid session may read the state of a linked order through navigation's read checks. When
   * no order is linked, the caller must also be support and own a usable sales role.
   */
  public State state(EurekaTasksDtos.Principal principal, int ticketId) {
    requireSessionActor(principal);
    Map<String, Object> ticket = EurekaTasksService.salesOrderState(principal, ticketId, null);
    int orderId = number(ticket, "sales_c_order_id");
    String documentNo;
    if (orderId > 0) documentNo = navigation(principal, ticketId).documentNo;
    else {
      requireActor(principal);
      // The context is discarded; the call runs only for the SecurityException it raises when no
      // role qualifies.
      commercialContext(principal, false, 0);
      documentNo = null;
    }
    return new State(orderId, documentNo, "Y".equals(ticket.get("isnosalesorder")),
        "FINISHED".equals(ticket.get("resolutionstate")));
  }

  public Navigation navigation(EurekaTasksDtos.Principal principal, int ticketId) {
    return navigation(principal, ticketId, null);
  }

  /**
   * trxName lets a caller holding a transaction see a link that is not yet committed; the public
   * overload passes null.
   */
  Navigation navigation(EurekaTasksDtos.Principal principal, int ticketId, String trxName) {
    requireSessionActor(principal);
    Map<String, Object> ticket = EurekaTasksService.salesOrderState(principal, ticketId, trxName);
    int orderId = number(ticket, "sales_c_order_id");
    if (orderId <= 0)
      throw new IllegalStateException("La tarea todavía no tiene una nota de venta creada.");
    // Reads the order's organization directly, limited to the sales client and sales transactions;
    // a negative value is treated as "no such order".
    int orderOrganizationId =
        DB.getSQLValueEx(trxName, "SELECT AD_Org_ID FROM adempiere.C_Order "
            + "WHERE C_Order_ID=? AND AD_Client_ID=? AND IsSOTrx='Y'", orderId, SALES_CLIENT);
    if (orderOrganizationId < 0)
      throw new SecurityException("La nota de venta vinculada no está disponible.");
    // Passing orderId makes commercialContext also require record-level read access to this exact
    // order.
    Properties ctx = commercialContext(principal, false, orderOrganizationId, orderId);
    MRole role = AssistantSecurity.requireRole(ctx);
    // With write false, salesWindow returns the first sales window the role can at least read.
    return new Navigation(ctx, salesWindow(role, false),
        orderResult(ctx, orderId, trxName));
  }

  /**
   * Builds the choice lists for the creation form, allowed only for a finished, non-excluded task
   * with no linked order. Authorization stamps of the session and commercial contexts are taken
   * before the reads and compared afterwards, so a permission change in between discards the whole
   * result instead of returning mixed data.
   */
  public Map<String, List<Map<String, Object>>> options(EurekaTasksDtos.Principal principal,
      int ticketId) {
    State state = state(principal, ticketId);
    if (!state.finished || state.excluded || state.orderId > 0)
      throw new IllegalStateException("La tarea no permite crear una nota de venta.");
    // Re-read because State does not carry the source client id needed for customer choices.
    Map<String, Object> ticket = EurekaTasksService.salesOrderState(principal, ticketId, null);
    String sourceStamp = AssistantSecurity.authorizationStamp(Env.getCtx());
    Properties ctx = commercialContext(principal, true, 0);
    String salesStamp = AssistantSecurity.authorizationStamp(ctx);
    List<Map<String, Object>> customers = EurekaTasksSalesOrderCustomer
        .choices(principal, number(ticket, "sourceclientid"), ctx, null);
    // If no customer has a positive id, each customer's error becomes one "name: error" line of
    // the message; for example, two rejected customers give two lines.
    if (customers.stream().noneMatch(customer -> number(customer, "id") > 0))
      throw new IllegalArgumentException(customers.stream()
          .map(customer -> text(customer, "name") + ": " + text(customer, "error"))
          .collect(Collectors.joining("\n")));
    Map<String, List<Map<String, Object>>> options =
        AssistantSecurity.readAuthorized(ctx, () -> {
      // LinkedHashMap keeps the lists in the order the form expects them.
      Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
      result.put("partners", customers);
      // The extra field arrays name the columns each condition filters on, so catalog also checks
      // read access to them.
      result.put("organizations", catalog(ctx, "AD_Org",
          "AD_Org_ID>0 AND IsSummary='N'", new String[] {"IsSummary"}));
      result.put("warehouses", catalog(ctx, "M_Warehouse", "1=1", new String[0]));
      result.put("pricelists", catalog(ctx, "M_PriceList", "IsSOPriceList='Y'",
          new String[] {"IsSOPriceList"}));
      result.put("products", catalog(ctx, "M_Product", "IsSold='Y'", new String[] {"IsSold"}));
      result.put("charges", catalog(ctx, "C_Charge", "1=1", new String[0]));
      return result;
    });
    if (!sourceStamp.equals(AssistantSecurity.authorizationStamp(Env.getCtx()))
        || !salesStamp.equals(AssistantSecurity.authorizationStamp(ctx)))
      throw new SecurityException(
          "Los permisos cambiaron mientras se preparaba el formulario. Vuelve a abrirlo.");
    return options;
  }

  /**
   * Runs createInTransaction in its own transaction, committing only once the order is completed
   * and linked and rolling back on any failure, so no half-built order or link survives. Runtime
   * exceptions, including CreditFailure, are rethrown unchanged; checked ones are wrapped by
   * propagate.
   */
  public Result create(EurekaTasksDtos.Principal principal, int ticketId, Request request) {
    requireActor(principal);
    validateRequest(request);
    String tx = Trx.createTrxName("EKTSalesOrder");
    Trx trx = Trx.get(tx, true);
    Result result;
    try {
      result = createInTransaction(principal, ticketId, request, tx);
      trx.commit(true);
    } catch (Exception failure) {
      trx.rollback();
      throw propagate("No fue posible crear la nota de venta.", failure);
    } finally {
      trx.close();
    }
    // Runs after close so listeners only ever see committed data.
    notifyChanged(ticketId);
    return result;
  }

  /**
   * Requires a caller-owned transaction and repeats the actor and request checks because it can be
   * called without create. If the task already has an order, that order is returned instead of
   * creating a second one.
   */
  Result createInTransaction(EurekaTasksDtos.Principal principal, int ticketId, Request request,
      String tx) throws SQLException {
    requireActor(principal);
    validateRequest(request);
    if (tx == null)
      throw new IllegalArgumentException("La creación requiere una transacción.");
    // Locking before reading the state keeps two concurrent creators from both seeing "no order"
    // and each creating one.
    EurekaTasksService.lockTicketAccess(principal, ticketId, tx);
    Map<String, Object> ticket = EurekaTasksService.salesOrderState(principal, ticketId, tx);
    requireFinished(ticket);
    Properties ctx = commercialContext(principal, true, request.organizationId);
    int existing = number(ticket, "sales_c_order_id");
    // A retry after a lost response gets back the existing order, still subject to orderResult's
    // read check.
    if (existing > 0) return orderResult(ctx, existing, tx);
    if ("Y".equals(ticket.get("isnosalesorder")))
      throw new IllegalStateException("Desmarca XX para crear una nota de venta.");
    // Customer choices are rebuilt inside the transaction, and resolve must return the same
    // partner the form submitted; otherwise the mapping changed after options was served.
    int billingPartner = EurekaTasksSalesOrderCustomer.resolve(
        EurekaTasksSalesOrderCustomer.choices(principal, number(ticket, "sourceclientid"), ctx, tx),
        request.businessPartnerId);
    if (billingPartner != request.businessPartnerId)
      throw new IllegalArgumentException(
          "El cliente asociado al RUT de la empresa cambió. Vuelve a abrir el formulario.");
    // Checks every selected id and returns the first authorized standard sales order document
    // type.
    int documentType = validateSelections(ctx, request, tx);
    // For example, code 42 and description "  Repair " give "42 · Repair".
    String description = lineDescription(text(ticket, "ticketno"), request.description);
    // The limit comes from the dictionary definition of the order line Description column; a
    // result of zero or less skips the length check.
    int descriptionLength = DB.getSQLValueEx(tx, "SELECT FieldLength FROM adempiere.AD_Column "
        + "WHERE AD_Table_ID=? AND ColumnName='Description' AND IsActive='Y'",
        MOrderLine.Table_ID);
    if (descriptionLength > 0 && description.length() > descriptionLength)
      throw new IllegalArgumentException(
          "La descripción, incluido el número del requerimiento, no puede superar "
              + descriptionLength + " caracteres.");

    MBPartner partner = new MBPartner(ctx, request.businessPartnerId, tx);
    MOrder order = new MOrder(ctx, 0, tx);
    order.setAD_Org_ID(request.organizationId);
    order.setIsSOTrx(true);
    order.setBPartner(partner);
    order.setBill_BPartner_ID(partner.get_ID());
    // Both locations come from partnerLocation, so only addresses this role can read end up on the
    // order.
    int shipTo = partnerLocation(ctx, partner.get_ID(), "IsShipTo", tx);
    int billTo = partnerLocation(ctx, partner.get_ID(), "IsBillTo", tx);
    order.setC_BPartner_Location_ID(shipTo);
    order.setBill_Location_ID(billTo);
    order.setM_PriceList_ID(request.priceListId);
    order.setM_Warehouse_ID(request.warehouseId);
    order.setC_DocTypeTarget_ID(documentType);
    // One midnight timestamp of the requested day is used as the ordered, accounting and promised
    // date.
    Timestamp date = Timestamp.valueOf(request.date.atStartOfDay());
    order.setDateOrdered(date);
    order.setDateAcct(date);
    order.setDatePromised(date);
    // The acting user becomes sales rep only when nothing else has already set one.
    if (order.getSalesRep_ID() <= 0) order.setSalesRep_ID(principal.adUserId);
    // The header carries only the task code; the line carries the code plus the user's text.
    order.setDescription(text(ticket, "ticketno"));
    // The header must be saved first so the line gets a valid order id.
    order.saveEx();

    MOrderLine line = new MOrderLine(order);
    // validateRequest guarantees exactly one of product and charge is positive, so the else branch
    // always has a positive charge id.
    if (request.productId > 0) line.setM_Product_ID(request.productId, true);
    else line.setC_Charge_ID(request.chargeId);
    line.setQty(request.quantity);
    line.setPrice(request.price);
    line.setDescription(description);
    if (!line.setTax()) throw new IllegalStateException("No se pudo determinar el impuesto de la línea.");
    line.saveEx();
    // Totals are recalculated after the line is saved, and the header is saved again before
    // processing.
    if (!order.calculateTaxTotal())
      throw new IllegalStateException("No se pudieron calcular los impuestos de la nota de venta.");
    order.saveEx();
    order.setDocAction("CO");
    try {
      // Both the return value and the resulting status are checked. The message uses the
      // translated process message when there is one, otherwise the status reached.
      if (!order.processIt("CO") || !"CO".equals(order.getDocStatus()))
        throw new IllegalStateException("No se pudo completar la nota de venta: "
            + (order.getProcessMsg() == null
                ? "estado " + order.getDocStatus()
                : Msg.parseTranslation(ctx, order.getProcessMsg())));
    } catch (CustomerCreditService.ValidationException rejected) {
      // Wraps the credit rejection with the ids still in memory; create then rolls everything
      // back.
      throw new CreditFailure(rejected, ticketId, order);
    }
    // If completing the document moved the order date away from the requested day, the order is
    // rejected rather than kept with a different date.
    if (!order.getDateOrdered().toLocalDateTime().toLocalDate().equals(request.date))
      throw new IllegalStateException("El tipo de documento cambia la fecha al completar. "
          + "Revisa su configuración antes de usar otra fecha.");
    order.saveEx();
    // The conditional UPDATE repeats every precondition in SQL: no order yet linked, not excluded,
    // and finished. Exactly one row must change, otherwise the transaction rolls back, completed
    // order included.
    int linked = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET "
        + "Sales_C_Order_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
        + "WHERE EKT_Ticket_ID=? AND Sales_C_Order_ID IS NULL "
        + "AND IsNoSalesOrder='N' AND ResolutionState='FINISHED'",
        new Object[] {order.get_ID(), principal.adUserId, ticketId}, tx);
    if (linked != 1)
      throw new IllegalStateException(
          "La relación comercial de la tarea cambió. Actualiza antes de reintentar.");
    return new Result(order.get_ID(), order.getDocumentNo());
  }

  /**
   * Compare-and-set on the no-sales-order flag: expected is the value the caller last saw and
   * value is the new one. For example, expected false and value true sets 'Y' only if the row
   * still holds 'N'.
   */
  public void setNoSalesOrder(EurekaTasksDtos.Principal principal, int ticketId,
      boolean expected, boolean value) {
    requireActor(principal);
    // The context is discarded; the call only requires that some role could write sales orders.
    commercialContext(principal, true, 0);
    String tx = Trx.createTrxName("EKTNoSalesOrder");
    Trx trx = Trx.get(tx, true);
    try {
      EurekaTasksService.lockTicketAccess(principal, ticketId, tx);
      Map<String, Object> ticket = EurekaTasksService.salesOrderState(principal, ticketId, tx);
      requireFinished(ticket);
      // The flag is frozen once an order is linked.
      if (number(ticket, "sales_c_order_id") > 0)
        throw new IllegalStateException("La tarea ya tiene una nota de venta creada.");
      if ("Y".equals(ticket.get("isnosalesorder")) != expected)
        throw new IllegalStateException("La marca XX cambió en otra vista. Actualiza la tarea.");
      // Repeating the expected value in the WHERE clause makes a concurrent change leave zero rows
      // updated, which fails below.
      int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET "
          + "IsNoSalesOrder=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
          + "WHERE EKT_Ticket_ID=? AND Sales_C_Order_ID IS NULL "
          + "AND ResolutionState='FINISHED' AND IsNoSalesOrder=?",
          new Object[] {value ? "Y" : "N", principal.adUserId, ticketId, expected ? "Y" : "N"}, tx);
      if (changed != 1)
        throw new IllegalStateException("No se pudo guardar la marca XX de la tarea.");
      trx.commit(true);
    } catch (Exception failure) {
      trx.rollback();
      throw propagate("No se pudo guardar la marca XX.", failure);
    } finally {
      trx.close();
    }
    notifyChanged(ticketId);
  }

  /**
   * Adds the support-user requirement on top of the session checks.
   */
  private static void requireActor(EurekaTasksDtos.Principal principal) {
    requireSessionActor(principal);
    if (!principal.isSupport())
      throw new SecurityException(
          "La sesión no tiene autorización para administrar notas de venta de Tasks.");
  }

  /**
   * Rejects a null principal, one not bound to a session, and one EurekaTasksSecurity no longer
   * accepts.
   */
  private static void requireSessionActor(EurekaTasksDtos.Principal principal) {
    if (principal == null || !principal.sessionBound
        || !EurekaTasksSecurity.isValidPrincipal(principal))
      throw new SecurityException("La sesión de Eureka Tasks cambió. Vuelve a abrir la tarea.");
  }

  /**
   * Same as the four-argument form without a record check on any order.
   */
  private static Properties commercialContext(
      EurekaTasksDtos.Principal principal, boolean write, int organization) {
    return commercialContext(principal, write, organization, 0);
  }

  /**
   * Tries the user's active roles in the sales client in ascending id order and returns a context
   * for the first that passes every check. Each candidate gets a fresh copy of the global context
   * with client, role, organization and IsSOTrx overridden, so the shared context is never
   * changed. An organization of 0 skips the organization check.
   */
  private static Properties commercialContext(
      EurekaTasksDtos.Principal principal, boolean write, int organization, int orderId) {
    List<Map<String, Object>> roles = rows(null,
        "SELECT r.AD_Role_ID AS id FROM adempiere.AD_Role r JOIN adempiere.AD_User_Roles ur "
            + "ON ur.AD_Role_ID=r.AD_Role_ID WHERE ur.AD_User_ID=? AND ur.IsActive='Y' "
            + "AND r.AD_Client_ID=? AND r.IsActive='Y' ORDER BY r.AD_Role_ID",
        principal.adUserId, SALES_CLIENT);
    for (Map<String, Object> candidate : roles) {
      Properties ctx = new Properties();
      ctx.putAll(Env.getCtx());
      Env.setContext(ctx, "#AD_Client_ID", SALES_CLIENT);
      Env.setContext(ctx, "#AD_Role_ID", number(candidate, "id"));
      Env.setContext(ctx, "#AD_Org_ID", organization);
      Env.setContext(ctx, "IsSOTrx", "Y");
      try {
        MRole role = AssistantSecurity.requireRole(ctx);
        // Write mode requires write access to the client and organization; read mode accepts read
        // access.
        if (!role.isClientAccess(SALES_CLIENT, write)) continue;
        if (organization > 0 && !role.isOrgAccess(organization, write)) continue;
        int window = salesWindow(role, write);
        if (window <= 0) continue;
        if (write) {
          // Write mode needs window write plus table and column write on both header and line;
          // read mode below only needs window read and the order's key fields.
          AssistantSecurity.requireWindowWrite(ctx, window);
          AssistantSecurity.requireTableWrite(ctx, MOrder.Table_ID);
          AssistantSecurity.requireFieldsWrite(ctx, MOrder.Table_ID, HEADER_FIELDS);
          AssistantSecurity.requireTableWrite(ctx, MOrderLine.Table_ID);
          AssistantSecurity.requireFieldsWrite(ctx, MOrderLine.Table_ID, LINE_FIELDS);
        } else {
          AssistantSecurity.requireWindowRead(ctx, window);
          AssistantSecurity.requireFields(ctx, MOrder.Table_ID,
              "C_Order_ID", "DocumentNo", "AD_Client_ID", "AD_Org_ID", "IsSOTrx");
        }
        if (orderId > 0) AssistantSecurity.requireRecordRead(ctx, MOrder.Table_ID, orderId);
        return ctx;
      } catch (SecurityException ignored) {
        // Try the next assigned role.
      }
    }
    throw new SecurityException(
        "Necesitas un rol de ventas asignado y autorizado en Norvale para esta operación.");
  }

  /**
   * Scans active sales windows that have an active tab on the order table, lowest id first. Write
   * mode needs access exactly TRUE, while read mode accepts any non-null entry, including
   * read-only. Returns 0 when none match, which commercialContext treats as a rejection.
   */
  private static int salesWindow(MRole role, boolean write) {
    for (Map<String, Object> row : rows(null,
        "SELECT DISTINCT w.AD_Window_ID AS id FROM adempiere.AD_Window w JOIN adempiere.AD_Tab t "
            + "ON t.AD_Window_ID=w.AD_Window_ID WHERE w.IsActive='Y' AND w.IsSOTrx='Y' "
            + "AND t.IsActive='Y' AND t.AD_Table_ID=? ORDER BY w.AD_Window_ID",
        MOrder.Table_ID)) {
      int id = number(row, "id");
      Boolean access = role.getWindowAccess(id);
      if (write ? Boolean.TRUE.equals(access) : access != null) return id;
    }
    return 0;
  }

  /**
   * Returns the active rows of a table in the sales client that meet the condition and the scope
   * predicate, wrapped in role access SQL and sorted by name, then id. Each row has the keys id,
   * name and orgid, because rows lowercases the labels.
   */
  private static List<Map<String, Object>> catalog(Properties ctx, String table, String condition,
      String[] extraFields) {
    MTable metadata = MTable.get(ctx, table);
    int tableId = metadata.get_ID();
    List<String> fields = new ArrayList<>();
    fields.add(table + "_ID");
    fields.add("Name");
    fields.add("AD_Client_ID");
    fields.add("AD_Org_ID");
    for (String field : extraFields) fields.add(field);
    // Read access is checked for the key, name, client and organization columns plus any extra
    // condition columns before querying.
    AssistantSecurity.requireFields(ctx, tableId, fields.toArray(new String[0]));
    MRole role = AssistantSecurity.requireRole(ctx);
    String sql = "SELECT " + table + "." + table + "_ID AS id," + table + ".Name AS name,"
        + table + ".AD_Org_ID AS orgid FROM adempiere." + table + " " + table
        + " WHERE " + table + ".AD_Client_ID=? AND " + table + ".IsActive='Y' AND (" + condition + ")"
        + " AND " + AssistantSecurity.scopePredicate(ctx, tableId, table)
        + " ORDER BY " + table + ".Name," + table + "." + table + "_ID";
    List<Map<String, Object>> values = rows(null,
        role.addAccessSQL(sql, table, true, false), SALES_CLIENT);
    // A second filter removes rows blocked by record-level rules that the access SQL does not
    // cover.
    values.removeIf(row -> !role.isRecordAccess(tableId, number(row, "id"), true));
    return values;
  }

  /**
   * First checks that the role may create header and line records in the chosen organization, then
   * that every selected record is readable and valid. The warehouse must belong to exactly that
   * organization, while other records may also be shared under organization 0.
   */
  private static int validateSelections(Properties ctx, Request request, String tx) {
    MRole role = AssistantSecurity.requireRole(ctx);
    if (!role.canUpdate(SALES_CLIENT, request.organizationId, MOrder.Table_ID, 0, false)
        || !role.canUpdate(SALES_CLIENT, request.organizationId, MOrderLine.Table_ID, 0, false))
      throw new SecurityException(
          "El rol comercial no permite crear documentos en esta organización.");
    requireSelection(ctx, "AD_Org", request.organizationId, "AD_Org_ID>0 AND IsSummary='N'", tx);
    requireSelection(ctx, "C_BPartner", request.businessPartnerId, "IsCustomer='Y'", tx);
    requireSelection(ctx, "M_PriceList", request.priceListId, "IsSOPriceList='Y'", tx);
    requireSelection(ctx, "M_Warehouse", request.warehouseId,
        "AD_Org_ID=" + request.organizationId, tx);
    if (request.productId > 0)
      requireSelection(ctx, "M_Product", request.productId, "IsSold='Y'", tx);
    else requireSelection(ctx, "C_Charge", request.chargeId, "1=1", tx);
    // Types of the chosen organization come before shared ones, then lowest id. For organization
    // 5, a type in org 5 wins over any type in org 0, and the first one this role can read is
    // returned.
    for (Map<String, Object> row : rows(tx,
        "SELECT C_DocType_ID AS id FROM adempiere.C_DocType "
            + "WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y' "
            + "AND DocBaseType='SOO' AND DocSubTypeSO='SO' "
            + "ORDER BY CASE WHEN AD_Org_ID=? THEN 0 ELSE 1 END,C_DocType_ID",
        SALES_CLIENT, request.organizationId, request.organizationId)) {
      int id = number(row, "id");
      try {
        requireSelection(ctx, "C_DocType", id, "DocBaseType='SOO' AND DocSubTypeSO='SO'", tx);
        return id;
      } catch (SecurityException ignored) {
        // Try the next organization-specific or shared standard type.
      }
    }
    throw new IllegalStateException(
        "Norvale no tiene un tipo de nota de venta estándar autorizado para esta organización.");
  }

  /**
   * Requires record read access, then an active row in the sales client meeting the condition. The
   * record's organization must be 0 or the context organization, except for AD_Org rows, whose own
   * organization is not compared.
   */
  private static void requireSelection(Properties ctx, String table, int id, String condition,
      String tx) {
    int tableId = MTable.get(ctx, table).get_ID();
    AssistantSecurity.requireRecordRead(ctx, tableId, id, tx);
    int recordOrganizationId = DB.getSQLValueEx(tx,
        "SELECT AD_Org_ID FROM adempiere." + table + " WHERE " + table
            + "_ID=? AND AD_Client_ID=? AND IsActive='Y' AND (" + condition + ")",
        id, SALES_CLIENT);
    // A negative value means no row matched the client, active flag and condition.
    if (recordOrganizationId < 0)
      throw new IllegalArgumentException(
          "Uno de los datos comerciales seleccionados no pertenece a Norvale o ya no está activo.");
    if (recordOrganizationId != 0 && recordOrganizationId != Env.getAD_Org_ID(ctx)
        && !"AD_Org".equals(table))
      throw new IllegalArgumentException(
          "La selección comercial pertenece a otra organización.");
  }

  /**
   * purpose is the flag column, IsShipTo or IsBillTo. Returns the lowest-id active location with
   * that flag that the role can read, and the error message names billing or shipping accordingly.
   */
  private static int partnerLocation(Properties ctx, int partner, String purpose, String tx) {
    for (Map<String, Object> row : rows(tx,
        "SELECT C_BPartner_Location_ID AS id FROM adempiere.C_BPartner_Location "
            + "WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y' AND " + purpose
            + "='Y' ORDER BY C_BPartner_Location_ID",
        partner, SALES_CLIENT)) {
      int id = number(row, "id");
      try {
        AssistantSecurity.requireRecordRead(ctx,
            MTable.get(ctx, "C_BPartner_Location").get_ID(), id, tx);
        return id;
      } catch (SecurityException ignored) {
        // Continue with another active location allowed by this role.
      }
    }
    throw new IllegalArgumentException("El cliente necesita una dirección autorizada de "
        + ("IsBillTo".equals(purpose) ? "facturación" : "despacho") + ".");
  }

  private static void requireFinished(Map<String, Object> ticket) {
    if (!"FINISHED".equals(ticket.get("resolutionstate")))
      throw new IllegalStateException(
          "La nota de venta sólo se puede gestionar desde una tarea terminada.");
  }

  /**
   * Zero price is accepted, zero quantity is not. Product 3 with charge 0 passes, while both
   * positive or both zero fail.
   */
  private static void validateRequest(Request request) {
    if (request == null || request.date == null || request.businessPartnerId <= 0
        || request.priceListId <= 0 || request.organizationId <= 0 || request.warehouseId <= 0)
      throw new IllegalArgumentException(
          "Completa fecha, cliente, organización, bodega y lista de precios.");
    if ((request.productId > 0) == (request.chargeId > 0))
      throw new IllegalArgumentException("Selecciona un producto o un cargo.");
    if (request.quantity == null || request.quantity.signum() <= 0 || request.price == null
        || request.price.signum() < 0)
      throw new IllegalArgumentException(
          "La cantidad debe ser mayor que cero y el precio no puede ser negativo.");
    if (request.description == null || request.description.trim().isEmpty())
      throw new IllegalArgumentException("Completa la descripción de la línea.");
  }

  /**
   * Only the description is trimmed, not the code; a non-null description is assured by
   * validateRequest before create uses it.
   */
  static String lineDescription(String code, String description) {
    return code + " · " + description.trim();
  }

  /**
   * Requires record read access and a sales transaction row in the sales client; an empty result
   * is reported as unavailable to the actor.
   */
  private static Result orderResult(Properties ctx, int orderId, String tx) {
    AssistantSecurity.requireRecordRead(ctx, MOrder.Table_ID, orderId, tx);
    List<Map<String, Object>> values = rows(tx,
        "SELECT C_Order_ID AS id,DocumentNo FROM adempiere.C_Order "
            + "WHERE C_Order_ID=? AND AD_Client_ID=? AND IsSOTrx='Y'", orderId, SALES_CLIENT);
    if (values.isEmpty())
      throw new SecurityException("La nota de venta vinculada no está disponible para el actor.");
    // The key is lowercase "documentno" because rows lowercases column labels.
    return new Result(orderId, text(values.get(0), "documentno"));
  }

  /**
   * The data is already committed at this point, so a failed notification is logged as a warning
   * instead of being thrown to the caller.
   */
  private static void notifyChanged(int ticketId) {
    try {
      EurekaTasksEvents.changed(ticketId);
    } catch (RuntimeException failure) {
      LOG.log(Level.WARNING, "Cambio comercial confirmado; no se pudo notificar el ticket "
          + ticketId, failure);
    }
  }

  /**
   * Runtime exceptions pass through unchanged so their type, such as SecurityException or
   * CreditFailure, reaches the caller; checked ones get the given message.
   */
  private static RuntimeException propagate(String message, Exception failure) {
    return failure instanceof RuntimeException
        ? (RuntimeException) failure : new IllegalStateException(message, failure);
  }

  /**
   * Binds parameters by position starting at 1 and maps each row by its column label lowercased
   * with Locale.ROOT, so "DocumentNo" becomes "documentno". A SQLException is wrapped in
   * IllegalStateException.
   */
  private static List<Map<String, Object>> rows(String tx, String sql, Object... parameters) {
    List<Map<String, Object>> values = new ArrayList<>();
    try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
      for (int index = 0; index < parameters.length; index++)
        statement.setObject(index + 1, parameters[index]);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          Map<String, Object> row = new LinkedHashMap<>();
          for (int index = 1; index <= result.getMetaData().getColumnCount(); index++)
            row.put(result.getMetaData().getColumnLabel(index).toLowerCase(Locale.ROOT),
                result.getObject(index));
          values.add(row);
        }
      }
    } catch (SQLException failure) {
      throw new IllegalStateException("No fue posible consultar los datos comerciales de la tarea.",
          failure);
    }
    return values;
  }

  private static int number(Map<String, Object> row, String key) {
    Object value = row.get(key);
    // Missing and non-numeric values become 0, which callers treat as "none"; any Number, whatever
    // its type, is narrowed with intValue.
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  private static String text(Map<String, Object> row, String key) {
    Object value = row.get(key);
    // Null becomes an empty string, so message building and concatenation never see null.
    return value == null ? "" : String.valueOf(value);
  }
}
