/*
 * Lists sale candidates and creates sales orders for stocked vehicle products, checking role
 * permissions at each step through the shared VehicleConsumptionService. options fills the
 * customer, price-list and document-type pickers. vehicles returns one page of products with at
 * least one unit on hand in a warehouse, plus the earlier sales orders for each product. create
 * validates the request and then, inside one transaction, runs saveBatch, which rechecks every
 * reference, locks and checks stock, and writes one consolidated order or one order per vehicle.
 * Each public entry point calls access.resetAccess() before running any check.
 */
package org.telnolia.consumption;

import static org.telnolia.consumption.VehicleConsumptionService.error;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.DocumentLineTaxBatch;
import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPricing;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.Env;

public final class VehicleSalesService {
  /**
   * Matches standard sales orders; previousNotes repeats the same three conditions against the
   * joined C_DocType alias.
   */
  private static final String STANDARD_ORDER =
      "DocBaseType='SOO' AND IsSOTrx='Y' AND DocSubTypeSO='SO'";
  /**
   * Upper bound on vehicles per create call; the error text in create repeats this value as 100.
   */
  private static final int MAX_SELECTION = 100;

  /**
   * Input to create: the IDs are checked again inside the transaction by saveBatch, and
   * consolidated chooses one order holding every line over one order per line.
   */
  public record Header(
      Timestamp date,
      int orgId,
      int warehouseId,
      int categoryId,
      int partnerId,
      int priceListId,
      int docTypeId,
      String description,
      boolean consolidated) {}

  /**
   * A null price keeps the price-list price; a non-null price must be positive and replaces it
   * after the list price has been confirmed.
   */
  public record Line(int productId, BigDecimal price, String description) {}

  public record Note(int id, String number) {}

  public record Vehicle(int productId, String code, String name, BigDecimal stock) {}

  /**
   * notes is keyed by product ID, total counts every matching vehicle, and page is the page index
   * that was actually used, which may differ from the one requested.
   */
  public record Page(
      List<Vehicle> vehicles, Map<Integer, List<Note>> notes, int total, int page) {}

  /**
   * physical is the summed QtyOnHand; visible counts only storage and locator rows the role may
   * read.
   */
  private record Stock(BigDecimal physical, BigDecimal visible) {}

  private final Properties ctx;
  private final int clientId;
  private final VehicleConsumptionService access;

  public VehicleSalesService(Properties ctx, VehicleConsumptionService access) {
    this.ctx = ctx;
    this.access = access;
    // Read once, so every query in this instance filters on the client that was in ctx at
    // construction.
    this.clientId = Env.getAD_Client_ID(ctx);
  }

  /**
   * A non-matching search still returns the selected row, because the filter also accepts
   * _ID=selected and ORDER BY puts that row first; this keeps the current choice visible while
   * filtering.
   */
  public List<VehicleConsumptionService.Option> options(
      String kind, int organizationId, String search, int selected) {
    access.resetAccess();
    String ref;
    String label = "Name";
    String condition;
    switch (kind) {
      case "customer" -> {
        ref = "C_BPartner";
        // Customers show "Value · Name", built in SQL so the same expression serves for display
        // and for ILIKE matching.
        label = "Value||' \u00b7 '||Name";
        condition = "IsCustomer='Y'";
      }
      case "priceList" -> {
        ref = "M_PriceList";
        condition = "IsSOPriceList='Y'";
      }
      case "docType" -> {
        ref = "C_DocType";
        condition = STANDARD_ORDER;
      }
      default -> throw error("Lista de ventas no admitida.");
    }
    // The table name and label are concatenated into SQL, so kind must map to one of the three
    // fixed references above; any other kind has already thrown.
    checkReferenceFields(ref);
    String term = "%" + search.strip() + "%";
    String sql =
        "SELECT "
            + ref
            + "_ID,"
            + label
            + " FROM "
            + ref
            + " WHERE AD_Client_ID=?"
            + " AND AD_Org_ID IN (0,?) AND IsActive='Y' AND "
            + condition
            + " AND "
            + ref
            + "_ID IN ("
            + access.readable(ref)
            + ")"
            + " AND ("
            + label
            + " ILIKE ? OR "
            + ref
            + "_ID=?) ORDER BY CASE WHEN "
            + ref
            + "_ID=? THEN 0 ELSE 1 END,Name,"
            + ref
            + "_ID"
            + ("customer".equals(kind) ? " LIMIT 30" : "");
    // Parameters bind in SQL order: client, organization, search term, then selected twice (filter
    // and sort).
    return access.query(
        sql,
        null,
        rs -> new VehicleConsumptionService.Option(rs.getInt(1), rs.getString(2)),
        clientId,
        organizationId,
        term,
        selected,
        selected);
  }

  /**
   * Requires read access to the columns each reference query or check uses; an unknown table
   * throws instead of being let through.
   */
  private void checkReferenceFields(String ref) {
    switch (ref) {
      case "C_BPartner" ->
          access.tableAccess(
              ref, false, "C_BPartner_ID", "Name", "Value", "IsCustomer", "IsActive", "AD_Org_ID");
      case "M_PriceList" ->
          access.tableAccess(
              ref, false, "M_PriceList_ID", "Name", "IsSOPriceList", "IsActive", "AD_Org_ID");
      case "C_DocType" ->
          access.tableAccess(
              ref,
              false,
              "C_DocType_ID",
              "Name",
              "DocBaseType",
              "IsSOTrx",
              "DocSubTypeSO",
              "IsActive",
              "AD_Org_ID");
      default -> throw error("Referencia de ventas no admitida.");
    }
  }

  /**
   * The same base clause feeds both the count and the page query, so both bind the same eight
   * parameters in the same order: client, org, category, warehouse, org, then the term three
   * times.
   */
  public Page vehicles(
      int organizationId, int warehouseId, int categoryId, String search, int page, int size) {
    access.resetAccess();
    VehicleConsumptionService.validatePage(page, size);
    requireWarehouse(organizationId, warehouseId, null);
    requireCategory(categoryId, organizationId, null);
    requireStockRead();
    // Sum of the readable quantity only; the HAVING clause requires both this sum and the raw
    // on-hand sum to reach 1.
    String stock = "SUM(" + visibleStock() + ")";
    String base =
        " FROM M_Product p"
            + " JOIN M_Storage s ON s.M_Product_ID=p.M_Product_ID AND s.AD_Client_ID=p.AD_Client_ID"
            + " JOIN M_Locator l ON l.M_Locator_ID=s.M_Locator_ID AND l.AD_Client_ID=s.AD_Client_ID"
            + " WHERE p.AD_Client_ID=? AND p.AD_Org_ID IN (0,?) AND p.M_Product_Category_ID=?"
            + " AND p.IsActive='Y' AND p.IsSold='Y' AND p.IsStocked='Y' AND p.ProductType='I'"
            + " AND p.M_Product_ID IN ("
            + access.readable("M_Product")
            + ")"
            + " AND l.M_Warehouse_ID=? AND l.AD_Org_ID=?"
            + " AND (p.Value ILIKE ? OR p.Name ILIKE ? OR p.Description ILIKE ?)"
            + " GROUP BY p.M_Product_ID,p.Value,p.Name HAVING SUM(s.QtyOnHand)>=1 AND "
            + stock
            + ">=1";
    String term = "%" + search.strip() + "%";
    int total =
        access
            .query(
                "SELECT COUNT(*) FROM (SELECT p.M_Product_ID" + base + ") vehicles",
                null,
                rs -> rs.getInt(1),
                clientId,
                organizationId,
                categoryId,
                warehouseId,
                organizationId,
                term,
                term,
                term)
            .get(0);
    // With no matches page 0 is used without calling adjustedPage; otherwise, for example,
    // effective 2 with size 20 gives OFFSET 40.
    int effective = total == 0 ? 0 : VehicleConsumptionService.adjustedPage(page, size, total);
    List<Vehicle> vehicles =
        access.query(
            "SELECT p.M_Product_ID,p.Value,p.Name,"
                + stock
                + base
                + " ORDER BY p.Value,p.M_Product_ID LIMIT "
                + size
                + " OFFSET "
                + (effective * size),
            null,
            rs -> new Vehicle(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getBigDecimal(4)),
            clientId,
            organizationId,
            categoryId,
            warehouseId,
            organizationId,
            term,
            term,
            term);
    // Earlier orders are looked up only for the vehicles on this page.
    return new Page(vehicles, previousNotes(vehicles), total, effective);
  }

  /**
   * Returns an empty map instead of failing when a permission check throws a FunctionalError, so
   * the listing still works for roles without order access; any other exception propagates.
   */
  private Map<Integer, List<Note>> previousNotes(List<Vehicle> vehicles) {
    Map<Integer, List<Note>> result = new LinkedHashMap<>();
    if (vehicles.isEmpty()) return result;
    try {
      salesWindow(false);
      access.tableAccess(
          "C_Order",
          false,
          "C_Order_ID",
          "DocumentNo",
          "DocStatus",
          "C_DocType_ID",
          "C_DocTypeTarget_ID",
          "IsSOTrx",
          "DateOrdered",
          "IsActive");
      access.tableAccess(
          "C_OrderLine", false, "C_OrderLine_ID", "C_Order_ID", "M_Product_ID", "IsActive");
      checkReferenceFields("C_DocType");
    } catch (AdempiereException denied) {
      if (denied instanceof VehicleConsumptionService.FunctionalError) return result;
      throw denied;
    }
    // The client ID binds first, then one product ID per placeholder from
    // placeholders(vehicles.size()).
    List<Object> parameters = new ArrayList<>();
    parameters.add(clientId);
    vehicles.forEach(vehicle -> parameters.add(vehicle.productId()));
    String sql =
        "SELECT DISTINCT ol.M_Product_ID,o.C_Order_ID,o.DocumentNo,o.DateOrdered"
            + " FROM C_OrderLine ol"
            + " JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID AND o.AD_Client_ID=ol.AD_Client_ID"
            + " JOIN C_DocType d ON d.C_DocType_ID=COALESCE(NULLIF(o.C_DocType_ID,0),o.C_DocTypeTarget_ID)"
            + " WHERE o.AD_Client_ID=? AND ol.M_Product_ID IN ("
            + placeholders(vehicles.size())
            + ") AND ol.IsActive='Y' AND o.IsActive='Y' AND o.IsSOTrx='Y'"
            + " AND o.DocStatus NOT IN ('VO','RE') AND d.DocBaseType='SOO'"
            + " AND d.IsSOTrx='Y' AND d.DocSubTypeSO='SO'"
            + " AND o.C_Order_ID IN ("
            + access.readable("C_Order")
            + ")"
            + " AND ol.C_OrderLine_ID IN ("
            + access.readable("C_OrderLine")
            + ")"
            + " AND d.C_DocType_ID IN ("
            + access.readable("C_DocType")
            + ") ORDER BY ol.M_Product_ID,o.DateOrdered DESC,o.C_Order_ID DESC";
    access.query(
        sql,
        null,
        rs -> {
          result
              .computeIfAbsent(rs.getInt(1), ignored -> new ArrayList<>())
              .add(new Note(rs.getInt(2), rs.getString(3)));
          // The returned list is not used; the rows are gathered into result as a side effect.
          return Boolean.TRUE;
        },
        parameters.toArray());
    return result;
  }

  /**
   * Only FunctionalError means false; other exceptions from the checks propagate.
   */
  public boolean canCreate() {
    access.resetAccess();
    try {
      requireWrite();
      return true;
    } catch (VehicleConsumptionService.FunctionalError denied) {
      return false;
    }
  }

  public List<Note> create(Header header, List<Line> requests) {
    access.resetAccess();
    requireWrite();
    // All input checks run before the transaction opens, so invalid requests never start one.
    if (header.date() == null) throw error("Seleccione la fecha de la nota de venta.");
    if (requests.isEmpty() || requests.size() > MAX_SELECTION)
      throw error("Seleccione entre 1 y 100 veh\u00edculos.");
    Map<Integer, Line> selected = new LinkedHashMap<>();
    for (Line request : requests) {
      // putIfAbsent returns the earlier entry for a repeated product ID, so any duplicate rejects
      // the whole request.
      if (selected.putIfAbsent(request.productId(), request) != null)
        throw error("Cada veh\u00edculo se puede marcar una sola vez por generaci\u00f3n.");
      if (request.price() != null && request.price().signum() <= 0)
        throw error("Ingrese un precio unitario mayor que cero.");
    }
    // The lines are passed on in their first-seen request order.
    return access.transaction("VehicleSales", trx -> saveBatch(header, List.copyOf(selected.values()), trx));
  }

  /**
   * Every check runs before any order is saved, so a failure on the last vehicle still rolls back
   * without partial orders, and stock is read with the transaction name so its row locks are held
   * until commit.
   */
  private List<Note> saveBatch(Header header, List<Line> lines, String trx) {
    MRole role = access.identity(true);
    if (!role.isClientAccess(clientId, true) || !role.isOrgAccess(header.orgId(), true))
      throw error("Su rol no permite crear notas de venta en esta organizaci\u00f3n.");
    requireWarehouse(header.orgId(), header.warehouseId(), trx);
    requireCategory(header.categoryId(), header.orgId(), trx);
    MBPartner partner = (MBPartner) reference("C_BPartner", header.partnerId(), header.orgId(), trx);
    if (!partner.isCustomer()) throw error("Seleccione un socio del negocio que sea cliente.");
    MPriceList priceList =
        (MPriceList) reference("M_PriceList", header.priceListId(), header.orgId(), trx);
    // The price list must have a version valid on the order date, since line pricing uses that
    // date.
    if (!priceList.isSOPriceList() || priceList.getPriceListVersion(header.date()) == null)
      throw error(
          "Seleccione una lista de precios de venta con una versi\u00f3n vigente a la fecha indicada.");
    PO type = reference("C_DocType", header.docTypeId(), header.orgId(), trx);
    if (!"SOO".equals(type.get_ValueAsString("DocBaseType"))
        || !type.get_ValueAsBoolean("IsSOTrx")
        || !"SO".equals(type.get_ValueAsString("DocSubTypeSO")))
      throw error("Seleccione un tipo de documento de nota de venta est\u00e1ndar.");
    requireStockRead();
    // Locking stock in ascending product ID order means concurrent batches sharing products take
    // the row locks in the same order.
    List<Integer> ordered =
        lines.stream().map(Line::productId).sorted().toList();
    for (int productId : ordered) requireStock(header, productId, trx);
    // A price limit applies only when the list enforces it and the role may not override it.
    boolean applyLimit = priceList.isEnforcePriceLimit() && !role.isOverwritePriceLimit();
    if (header.consolidated())
      return List.of(saveOrder(header, partner, applyLimit, lines, trx));
    List<Note> notes = new ArrayList<>();
    for (Line line : lines) notes.add(saveOrder(header, partner, applyLimit, List.of(line), trx));
    // One note per line, in request order.
    return List.copyOf(notes);
  }

  /**
   * getWindowAccess gives null for no access and false for read-only, so reading needs any grant
   * while writing needs true; a table with no window always fails.
   */
  private void salesWindow(boolean write) {
    MRole role = access.identity(write);
    int window = MTable.get(ctx, "C_Order").getAD_Window_ID();
    Boolean access = window > 0 ? role.getWindowAccess(window) : null;
    if (access == null || (write && !access))
      throw error("Su rol no dispone de acceso a la ventana Nota de Venta.");
  }

  /**
   * Column-level write checks for every order and line field that saveOrder sets.
   */
  private void requireWrite() {
    salesWindow(true);
    access.tableAccess(
        "C_Order",
        true,
        "AD_Org_ID",
        "IsSOTrx",
        "C_BPartner_ID",
        "Bill_BPartner_ID",
        "C_BPartner_Location_ID",
        "Bill_Location_ID",
        "M_PriceList_ID",
        "M_Warehouse_ID",
        "C_DocTypeTarget_ID",
        "DateOrdered",
        "DatePromised",
        "DateAcct",
        "Description");
    access.tableAccess(
        "C_OrderLine",
        true,
        "C_Order_ID",
        "M_Product_ID",
        "QtyEntered",
        "QtyOrdered",
        "PriceEntered",
        "PriceActual",
        "Description");
  }

  /**
   * The warehouse must belong to the organization itself; unlike other references, organization 0
   * does not pass here.
   */
  private void requireWarehouse(int organizationId, int warehouseId, String trx) {
    PO warehouse = reference("M_Warehouse", warehouseId, organizationId, trx);
    if (organizationId <= 0 || warehouse.getAD_Org_ID() != organizationId)
      throw error("Seleccione una bodega de la organizaci\u00f3n indicada.");
  }

  private void requireCategory(int categoryId, int organizationId, String trx) {
    reference("M_Product_Category", categoryId, organizationId, trx);
  }

  /**
   * Shared lookup: rejects IDs of 0 or less, checks table, column and record read access, and
   * accepts a record only if it loaded with the requested ID, is active and belongs to
   * organization 0 or to the given organization.
   */
  private PO reference(String table, int id, int organizationId, String trx) {
    if (id <= 0) throw error("Complete los datos de la nota de venta.");
    if (List.of("C_BPartner", "M_PriceList", "C_DocType").contains(table)) checkReferenceFields(table);
    access.tableAccess(table, false, table + "_ID", "AD_Org_ID", "IsActive");
    PO record = MTable.get(ctx, table).getPO(id, trx);
    access.recordAccess(record, false, table + "_ID");
    if (record.get_ID() != id
        || !record.isActive()
        || (record.getAD_Org_ID() != 0 && record.getAD_Org_ID() != organizationId))
      throw error("Un dato de la nota de venta ya no est\u00e1 disponible en esta organizaci\u00f3n.");
    return record;
  }

  /**
   * A partner with no location gives ID 0, which reference rejects as incomplete data.
   */
  private void requirePartnerLocation(
      int locationId, int partnerId, int organizationId, String trx) {
    access.tableAccess("C_BPartner_Location", false, "C_BPartner_ID");
    PO location = reference("C_BPartner_Location", locationId, organizationId, trx);
    if (location.get_ValueAsInt("C_BPartner_ID") != partnerId)
      throw error("La direcci\u00f3n de la nota de venta no pertenece al cliente.");
  }

  private void requireStockRead() {
    access.tableAccess(
        "M_Product",
        false,
        "Value",
        "Name",
        "Description",
        "M_Product_Category_ID",
        "IsActive",
        "IsSold",
        "IsStocked",
        "ProductType");
    access.tableAccess(
        "M_Storage", false, "M_Storage_ID", "M_Product_ID", "M_Locator_ID", "QtyOnHand");
    access.tableAccess("M_Locator", false, "M_Locator_ID", "M_Warehouse_ID", "AD_Org_ID");
  }

  /**
   * Quantity counted only when both the locator and the storage row are readable; otherwise the
   * row counts as 0.
   */
  private String visibleStock() {
    return "CASE WHEN l.M_Locator_ID IN ("
        + access.readable("M_Locator")
        + ") AND s.M_Storage_ID IN ("
        + access.readable("M_Storage")
        + ") THEN s.QtyOnHand ELSE 0 END";
  }

  /**
   * Rechecks the product against the header category and organization, then locks its storage rows
   * in the warehouse with FOR NO KEY UPDATE so the balance cannot change before the transaction
   * ends.
   */
  private void requireStock(Header header, int productId, String trx) {
    MProduct product = new MProduct(ctx, productId, trx);
    access.recordAccess(product, false, "M_Product_ID");
    if (productId <= 0
        || product.get_ID() != productId
        || !product.isActive()
        || !product.isSold()
        || !product.isStocked()
        || !"I".equals(product.getProductType())
        || product.getM_Product_Category_ID() != header.categoryId()
        || (product.getAD_Org_ID() != 0 && product.getAD_Org_ID() != header.orgId()))
      throw error("Un veh\u00edculo seleccionado ya no est\u00e1 disponible para la venta en esta categor\u00eda.");
    List<Stock> balances =
        access.query(
            "SELECT s.QtyOnHand,"
                + visibleStock()
                + " FROM M_Storage s"
                + " JOIN M_Locator l ON l.M_Locator_ID=s.M_Locator_ID AND l.AD_Client_ID=s.AD_Client_ID"
                + " WHERE s.AD_Client_ID=? AND s.M_Product_ID=? AND l.M_Warehouse_ID=? AND l.AD_Org_ID=?"
                + " ORDER BY s.M_Locator_ID,s.M_AttributeSetInstance_ID"
                + " FOR NO KEY UPDATE OF s",
            trx,
            rs -> new Stock(rs.getBigDecimal(1), rs.getBigDecimal(2)),
            clientId,
            productId,
            header.warehouseId(),
            header.orgId());
    BigDecimal physical = BigDecimal.ZERO;
    BigDecimal visible = BigDecimal.ZERO;
    for (Stock balance : balances) {
      physical = physical.add(balance.physical());
      visible = visible.add(balance.visible());
    }
    // Both sums must reach 1: for example, physical 3 with visible 0 gives min 0, which is below 1
    // and is rejected.
    if (physical.min(visible).compareTo(BigDecimal.ONE) < 0)
      throw error(
          "No hay stock suficiente de "
              + product.getValue()
              + " en la bodega para generar la nota de venta.");
  }

  private Note saveOrder(
      Header header, MBPartner partner, boolean applyLimit, List<Line> lines, String trx) {
    // setBPartner fills the ship and bill locations from the partner; both are then checked to
    // belong to the partner in this organization.
    MOrder order = new MOrder(ctx, 0, trx);
    order.setAD_Org_ID(header.orgId());
    order.setIsSOTrx(true);
    order.setBPartner(partner);
    requirePartnerLocation(
        order.getC_BPartner_Location_ID(), partner.get_ID(), header.orgId(), trx);
    // The bill location is checked only when it differs, saving a repeated lookup.
    if (order.getBill_Location_ID() != order.getC_BPartner_Location_ID())
      requirePartnerLocation(order.getBill_Location_ID(), partner.get_ID(), header.orgId(), trx);
    order.setBill_BPartner_ID(partner.get_ID());
    order.setM_PriceList_ID(header.priceListId());
    order.setM_Warehouse_ID(header.warehouseId());
    order.setC_DocTypeTarget_ID(header.docTypeId());
    order.setDateOrdered(header.date());
    order.setDatePromised(header.date());
    order.setDateAcct(header.date());
    order.setDescription(header.description());
    order.saveEx();
    // complete() runs only after every line has saved; an exception leaves the try block without
    // calling it.
    try (DocumentLineTaxBatch taxBatch = DocumentLineTaxBatch.begin(order)) {
      int number = 0;
      for (Line request : lines) {
        MOrderLine line = new MOrderLine(order);
        // Line numbers step by 10 (10, 20, 30), and the error messages use the same number.
        line.setLine(number += 10);
        line.setM_Product_ID(request.productId(), true);
        line.setQty(Env.ONE);
        line.setPrice();
        // Runs before the request price overrides, so a product with no price on the list is
        // rejected even when a price was typed in.
        requireListedPrice(line, header.priceListId());
        if (request.price() != null) line.setPrice(request.price());
        // A zero limit means no minimum, so only a nonzero limit is compared with the final price.
        if (applyLimit
            && line.getPriceLimit().signum() != 0
            && line.getPriceActual().compareTo(line.getPriceLimit()) < 0)
          throw error(
              "El precio de la l\u00ednea "
                  + number
                  + " es menor al m\u00ednimo de la lista de precios.");
        line.setDescription(request.description());
        if (!line.setTax())
          throw error("No se pudo determinar el impuesto para la l\u00ednea " + number + '.');
        line.saveEx();
      }
      taxBatch.complete();
    }
    return new Note(order.get_ID(), order.getDocumentNo());
  }

  /**
   * Zero actual, list and limit prices after setPrice could mean a real zero price or no price
   * entry; running the pricing again tells them apart, and only an uncalculated result is
   * rejected.
   */
  private void requireListedPrice(MOrderLine line, int priceListId) {
    if (line.getPriceActual().signum() != 0
        || line.getPriceList().signum() != 0
        || line.getPriceLimit().signum() != 0) return;
    MProductPricing pricing =
        new MProductPricing(
            line.getM_Product_ID(),
            line.getC_BPartner_ID(),
            line.getQtyOrdered(),
            true,
            line.get_TrxName());
    pricing.setM_PriceList_ID(priceListId);
    pricing.setPriceDate(line.getDateOrdered());
    pricing.calculatePrice();
    if (!pricing.isCalculated())
      throw error("El veh\u00edculo de la l\u00ednea " + line.getLine() + " no tiene precio en la lista de venta seleccionada.");
  }

  /**
   * Gives size comma-separated markers, for example 3 gives "?,?,?".
   */
  private static String placeholders(int size) {
    return String.join(",", Collections.nCopies(size, "?"));
  }
}
