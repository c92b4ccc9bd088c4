/*
 * Builds purchase requisitions for workshop order materials, and checks internal-use inventory
 * lines against locked storage stock. Both requisition paths work out a shortage as demand minus
 * existing supply and, optionally, warehouse stock. They then return an existing requisition, grow
 * a reusable draft line, or create a new requisition whose lines are linked back to the materials
 * through M_RequisitionLine_ID. Each public requisition entry point first calls
 * requireTransaction. Locks taken with FOR UPDATE are held until that transaction ends, so
 * concurrent callers touching the same storage or warehouse rows wait on each other.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRequisition;
import org.compiere.model.MRequisitionLine;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Holds only static operations, and every caller passes the context and transaction name
 * explicitly.
 */
public final class WorkshopDocuments {

  /**
   * Immutable result row for one product, locator and attribute-instance group whose available
   * stock is below the summed internal-use quantity; its private constructor means only this class
   * creates it.
   */
  public static final class ConsumptionShortage {

    public final int productId;
    public final String productName;
    public final BigDecimal qty;
    public final BigDecimal stock;
    /**
     * Stock left after the consumption, always stock minus qty; for a reported shortage it is
     * negative, e.g. stock 5 and qty 7 give -2.
     */
    public final BigDecimal projected;

    private ConsumptionShortage(int productId, String productName, BigDecimal qty, BigDecimal stock) {
      this.productId = productId;
      this.productName = productName;
      this.qty = qty;
      this.stock = stock;
      this.projected = stock.subtract(qty);
    }
  }

  /** Calcula los faltantes de stock de las líneas activas de consumo, bloqueando el almacenamiento. */
  private static List<ConsumptionShortage> consumptionShortages(Properties ctx, MInventory inventory, String tx) {
    // Lines are grouped by product, locator and attribute instance, so two lines of 3 and 4 units
    // with the same key are checked as 7 against one stock figure; insertion-ordered maps keep
    // results in first-appearance order.
    List<ConsumptionShortage> result = new ArrayList<>();
    Map<String, BigDecimal> quantities = new LinkedHashMap<>();
    Map<String, MInventoryLine> origins = new LinkedHashMap<>();
    for (MInventoryLine line : inventory.getLines(true)) {
      if (line.isActive()) {
        String key = line.getM_Product_ID() + ":" + line.getM_Locator_ID() + ":" + line.getM_AttributeSetInstance_ID();
        quantities.merge(key, line.getQtyInternalUse(), BigDecimal::add);
        // The first line of each key supplies the ids used for the stock query and the product
        // lookup.
        origins.putIfAbsent(key, line);
      }
    }
    for (Map.Entry<String, BigDecimal> entry : quantities.entrySet()) {
      MInventoryLine line = origins.get(entry.getKey());
      BigDecimal stock = Env.ZERO;
      // Stock disponible descontando reservas, bloqueado para la transacción.
      try (PreparedStatement statement = DB.prepareStatement(
        "SELECT QtyOnHand-COALESCE(QtyReserved,0) FROM adempiere.M_Storage "
          + "WHERE M_Locator_ID=? AND M_Product_ID=? "
          + "AND COALESCE(M_AttributeSetInstance_ID,0)=? FOR UPDATE", tx)) {
        statement.setInt(1, line.getM_Locator_ID());
        statement.setInt(2, line.getM_Product_ID());
        statement.setInt(3, line.getM_AttributeSetInstance_ID());
        // All matching storage rows are added; with none, stock stays zero, so any positive
        // quantity is short. COALESCE lets an instance id of 0 also match rows whose instance is
        // null.
        try (ResultSet rows = statement.executeQuery()) {
          while (rows.next()) stock = stock.add(rows.getBigDecimal(1));
        }
      } catch (SQLException ex) {
        throw new AdempiereException("No fue posible comprobar el stock del consumo.", ex);
      }
      BigDecimal qty = entry.getValue();
      // Equal stock is enough; only a strictly smaller stock is reported.
      if (stock.compareTo(qty) < 0) {
        MProduct product = new MProduct(ctx, line.getM_Product_ID(), tx);
        result.add(new ConsumptionShortage(product.get_ID(), product.getName(), qty, stock));
      }
    }
    return result;
  }

  /**
   * Solicita el faltante de un material de la OT, reutilizando una línea de solicitud en borrador si existe.
   */
  public static int request(Properties ctx, int orderId, int materialId, String tx) {
    // Returns a requisition line id, or 0 when nothing is requested, unlike requestMaterials,
    // which returns a requisition id.
    requireTransaction(tx);
    PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
    WorkshopPolicy.record(ctx, order, true);
    WorkshopPolicy.commercialEditable(ctx, order, tx);
    WorkshopService.applyDefaults(ctx, order, tx);
    WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", true, "M_Warehouse_ID", "DocumentNo");
    WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", true, "AJ_WorkshopActivity_ID", "M_Product_ID",
      "Description", "QtyPlanned", "QtyUsed", "M_RequisitionLine_ID", "C_BPartner_ID");
    PO material = lockedMaterial(ctx, order, materialId, tx);
    int warehouseId = order.get_ValueAsInt("M_Warehouse_ID");
    if (warehouseId <= 0)
      throw new AdempiereException("La OT requiere almacén antes de solicitar materiales.");
    int productId = material.get_ValueAsInt("M_Product_ID");
    MProduct product = stockedProduct(ctx, order, productId, tx);
    // Demand is taken across every material of the order with the same product, not just the
    // selected one.
    List<PO> sameProduct = sameProductMaterials(ctx, order, productId, tx);
    BigDecimal required = Env.ZERO;
    int reusableLineId = 0;
    int activeLineId = 0;
    for (PO row : sameProduct) {
      // Only positive remainders count: planned 10 with used 4 adds 6, while planned 5 with used 6
      // adds nothing rather than subtracting 1.
      BigDecimal remainder = decimal(row, "QtyPlanned").subtract(decimal(row, "QtyUsed"));
      if (remainder.signum() > 0) required = required.add(remainder);
      int lineId = row.get_ValueAsInt("M_RequisitionLine_ID");
      // When several rows carry active lines, the last one seen wins for both the active and the
      // reusable id.
      if (lineId > 0 && activeRequisitionLine(ctx, order, row, lineId, tx)) {
        activeLineId = lineId;
        if (isReusableDraftLine(order, lineId, tx)) reusableLineId = lineId;
      }
    }
    // Example: required 6, warehouse stock 2 and pending supply 1 give a shortage of 3; a result
    // of 0 or less means nothing new is requested.
    BigDecimal shortage = required.subtract(warehouseStock(order, productId, warehouseId, tx))
      .subtract(pendingSupply(order, productId, tx));
    if (shortage.signum() <= 0) {
      // An already active line is returned unchanged, so the caller gets the line that covers the
      // material.
      if (activeLineId > 0) return activeLineId;
      // Stock y compras pendientes cubren el consumo previsto; no se crea una solicitud vacía.
      WorkshopPolicy.event(ctx, orderId, "Stock y compras pendientes cubren el material solicitado.", tx);
      return 0;
    }
    if (reusableLineId > 0) {
      MRequisitionLine reusable = new MRequisitionLine(ctx, reusableLineId, tx);
      // The shortage is added on top of the draft line's current quantity; the parent
      // requisition's totals are then recalculated and saved.
      reusable.setQty(reusable.getQty().add(shortage));
      WorkshopPolicy.record(ctx, reusable, true);
      reusable.saveEx();
      linkUnlinkedMaterials(sameProduct, reusableLineId);
      reusable.getParent().calculateTaxTotal();
      reusable.getParent().saveEx();
      WorkshopPolicy.event(ctx, orderId, "Solicitud de compra actualizada por el faltante calculado.", tx);
      return reusableLineId;
    }
    int partnerId = material.get_ValueAsInt("C_BPartner_ID");
    // Without a vendor on the material, no partner location is looked up and the new line gets no
    // partner.
    int partnerLocationId = partnerId > 0 ? vendorLocation(ctx, order, partnerId, tx) : 0;
    int priceListId = purchasePriceList(ctx, order, partnerId, tx);
    WorkshopPolicy.nativeDocument(ctx, "M_Requisition", 0, true, null, tx);
    WorkshopPolicy.columns(ctx, "M_Requisition", true, "AD_User_ID", "C_DocType_ID", "DateDoc",
      "DateRequired", "Description", "M_PriceList_ID", "M_Warehouse_ID");
    WorkshopPolicy.columns(ctx, "M_RequisitionLine", true, "M_Requisition_ID", "M_Product_ID",
      "C_UOM_ID", "Qty", "PriceActual", "Description", "C_BPartner_ID", "C_BPartner_Location_ID");
    int docTypeId = documentType(ctx, order.getAD_Org_ID(), "POR", false, tx);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    MRequisition requisition = new MRequisition(ctx, 0, tx);
    requisition.setAD_Org_ID(order.getAD_Org_ID());
    requisition.setAD_User_ID(Env.getAD_User_ID(ctx));
    requisition.setC_DocType_ID(docTypeId);
    requisition.setDateDoc(now);
    // The required date is today at midnight, while DateDoc keeps the current time.
    requisition.setDateRequired(Timestamp.valueOf(now.toLocalDateTime().toLocalDate().atStartOfDay()));
    requisition.setM_PriceList_ID(priceListId);
    requisition.setM_Warehouse_ID(warehouseId);
    requisition.setDescription("Material para OT " + text(order.get_Value("DocumentNo"), String.valueOf(orderId)));
    WorkshopPolicy.record(ctx, requisition, true);
    requisition.saveEx();
    MRequisitionLine line = new MRequisitionLine(requisition);
    line.setM_Product_ID(product.getM_Product_ID());
    line.setC_UOM_ID(product.getC_UOM_ID());
    line.setQty(shortage);
    line.setDescription(text(material.get_Value("Description"), "Material de taller"));
    if (partnerId > 0) {
      line.setC_BPartner_ID(partnerId);
      line.setC_BPartner_Location_ID(partnerLocationId);
    }
    // Prices are set only after product, UOM and quantity are in place, and before the line is
    // saved.
    line.setPrice();
    WorkshopPolicy.record(ctx, line, true);
    line.saveEx();
    // Totals are recalculated once the line exists, and the header is saved again to store them.
    requisition.calculateTaxTotal();
    requisition.saveEx();
    // Sin línea activa previa se vinculan los materiales del producto; si no, sólo este material.
    if (activeLineId == 0) {
      linkUnlinkedMaterials(sameProduct, line.getM_RequisitionLine_ID());
    } else {
      material.set_ValueOfColumn("M_RequisitionLine_ID", line.getM_RequisitionLine_ID());
      material.saveEx();
    }
    WorkshopPolicy.event(ctx, orderId, "Solicitud de compra " + requisition.getDocumentNo() + " creada.", tx);
    return line.getM_RequisitionLine_ID();
  }

  /**
   * Genera una solicitud consolidada para los materiales seleccionados.
   * Si no queda faltante, devuelve la solicitud ya vinculada o 0.
   */
  public static int requestMaterials(Properties ctx, List<Integer> materialIds, boolean fullQty, String tx) {
    // With fullQty the whole planned quantity is requested, ignoring warehouse stock, consumed
    // flags and purchase-order progress; without it, those reduce the request.
    requireTransaction(tx);
    // The limit is checked before duplicates are removed, so 150 ids each listed twice fail even
    // though only 150 are distinct.
    if (materialIds == null || materialIds.isEmpty() || materialIds.size() > 201
      || materialIds.stream().anyMatch(id -> id == null || id <= 0))
      throw new IllegalArgumentException("Selecciona entre 1 y 201 materiales del taller.");
    // Sorting and removing duplicates means materials, and later their orders, are always
    // processed in ascending id order.
    List<Integer> ids = new ArrayList<>(new TreeSet<>(materialIds));
    Map<Integer, Integer> owners = new LinkedHashMap<>();
    for (int id : ids) {
      // A material resolves to an order only if it and its activity are active, belong to the
      // current client and share organization; otherwise the whole call fails.
      int orderId = DB.getSQLValueEx(tx,
        "SELECT a.AJ_WorkshopOrder_ID FROM adempiere.AJ_WorkshopMaterial m "
          + "JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID "
          + "AND a.AD_Client_ID=m.AD_Client_ID AND a.AD_Org_ID=m.AD_Org_ID "
          + "WHERE m.AJ_WorkshopMaterial_ID=? AND m.AD_Client_ID=? AND m.IsActive='Y' AND a.IsActive='Y'", id,
        Env.getAD_Client_ID(ctx));
      if (orderId <= 0) throw new AdempiereException("Un material seleccionado ya no está disponible.");
      owners.put(id, orderId);
    }
    Map<Integer, PO> orders = new LinkedHashMap<>();
    PO first = null;
    for (int id : new TreeSet<>(owners.values())) {
      PO order = WorkshopPolicy.requireOrder(ctx, id, tx, false, true);
      WorkshopPolicy.record(ctx, order, true);
      WorkshopPolicy.commercialEditable(ctx, order, tx);
      WorkshopService.applyDefaults(ctx, order, tx);
      // The order with the lowest id is the reference, and every other order must match its
      // organization and warehouse so that one requisition can serve them all.
      if (first == null) first = order;
      else if (first.getAD_Org_ID() != order.getAD_Org_ID()
        || first.get_ValueAsInt("M_Warehouse_ID") != order.get_ValueAsInt("M_Warehouse_ID"))
        throw new AdempiereException("Selecciona materiales de la misma organización y bodega.");
      orders.put(id, order);
    }
    int warehouse = first.get_ValueAsInt("M_Warehouse_ID");
    if (warehouse <= 0) throw new AdempiereException("Configura la bodega del taller antes de solicitar.");
    PO wh = authorizedChild(ctx, "M_Warehouse", warehouse, tx);
    if (wh.getAD_Org_ID() != first.getAD_Org_ID())
      throw new AdempiereException("La bodega debe pertenecer a la organización de la OT.");
    // Bloquea la bodega para serializar solicitudes simultáneas.
    DB.getSQLValueEx(tx, "SELECT M_Warehouse_ID FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? FOR UPDATE", warehouse);
    WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", true, "AJ_WorkshopActivity_ID", "M_Product_ID",
      "QtyPlanned", "QtyUsed", "IsConsumed", "M_RequisitionLine_ID", "Description", "C_BPartner_ID");
    Map<Integer, List<PO>> byProduct = new LinkedHashMap<>();
    Map<Integer, BigDecimal> demand = new LinkedHashMap<>();
    Map<Integer, BigDecimal> supply = new LinkedHashMap<>();
    Set<Integer> linked = new LinkedHashSet<>();
    Set<Integer> seenLines = new LinkedHashSet<>();
    int existingRequest = 0;
    for (int id : ids) {
      PO order = orders.get(owners.get(id));
      PO m = lockedMaterial(ctx, order, id, tx);
      int product = m.get_ValueAsInt("M_Product_ID");
      if (product <= 0) throw new AdempiereException("Asocia cada material seleccionado a un producto real.");
      stockedProduct(ctx, order, product, tx);
      byProduct.computeIfAbsent(product, k -> new ArrayList<>()).add(m);
      // Without fullQty, a consumed material adds zero demand but is still grouped and can still
      // receive a requisition line.
      BigDecimal qty = !fullQty && m.get_ValueAsBoolean("IsConsumed")
        ? Env.ZERO : decimal(m, "QtyPlanned");
      demand.merge(product, qty, BigDecimal::add);
      int lineId = m.get_ValueAsInt("M_RequisitionLine_ID");
      if (lineId > 0 && activeRequisitionLine(ctx, order, m, lineId, tx)) {
        linked.add(id);
        MRequisitionLine line = new MRequisitionLine(ctx, lineId, tx);
        WorkshopPolicy.record(ctx, line, false);
        // The first active line found decides which requisition is returned when no new quantity
        // is needed.
        if (existingRequest == 0) existingRequest = line.getM_Requisition_ID();
        // A requisition line shared by several materials counts as supply only once.
        if (seenLines.add(lineId)) {
          BigDecimal supplied = line.getQty();
          // The purchase order is consulted only without fullQty; with fullQty the full
          // requisition quantity counts as supply.
          if (!fullQty && line.getC_OrderLine_ID() > 0) {
            MOrderLine purchaseLine = new MOrderLine(ctx, line.getC_OrderLine_ID(), tx);
            WorkshopPolicy.record(ctx, purchaseLine, false);
            MOrder purchase = purchaseLine.getParent();
            WorkshopPolicy.nativeDocument(ctx, MOrder.Table_Name, purchase.get_ID(), false, false, tx);
            // Compras anuladas o revertidas no aportan; el resto aporta lo pendiente de entrega.
            supplied = Arrays.asList(MOrder.DOCSTATUS_Voided,
              MOrder.DOCSTATUS_Reversed).contains(purchase.getDocStatus())
                ? Env.ZERO
                : supplied.min(purchaseLine.getQtyOrdered().subtract(purchaseLine.getQtyDelivered()).max(Env.ZERO));
          }
          // Example: a requisition qty of 10 turned into a purchase line ordered 8 with 5
          // delivered supplies 3; over-delivery is floored at 0.
          supply.merge(product, supplied, BigDecimal::add);
        }
      }
    }
    Map<Integer, BigDecimal> quantities = new LinkedHashMap<>();
    for (var entry : byProduct.entrySet()) {
      int product = entry.getKey();
      // Per product, the shortage is demand minus linked supply, minus warehouse stock when
      // fullQty is off, floored at zero.
      BigDecimal shortage = demand.get(product).subtract(supply.getOrDefault(product, Env.ZERO));
      if (!fullQty) shortage = shortage.subtract(warehouseStock(first, product, warehouse, tx));
      shortage = shortage.max(Env.ZERO);
      List<PO> candidates = new ArrayList<>();
      // Materials already linked to an active line never get a new line.
      for (PO m : entry.getValue()) if (!linked.contains(m.get_ID())) candidates.add(m);
      for (int n = 0; n < candidates.size() && shortage.signum() > 0; n++) {
        PO m = candidates.get(n);
        // Each candidate takes up to its planned quantity, and the last one takes whatever is
        // left, which can exceed its plan: a shortage of 7 over plans 3 and 2 gives 3 and 4. With
        // no candidates, the shortage is dropped.
        BigDecimal amount = n == candidates.size() - 1 ? shortage
          : shortage.min(decimal(m, "QtyPlanned"));
        // A zero plan gives a zero amount, and that material gets no line.
        if (amount.signum() > 0) {
          quantities.put(m.get_ID(), amount);
          shortage = shortage.subtract(amount);
        }
      }
    }
    // existingRequest can itself be 0 when no selected material had an active line.
    if (quantities.isEmpty()) return existingRequest;
    WorkshopPolicy.nativeDocument(ctx, MRequisition.Table_Name, 0, true, null, tx);
    WorkshopPolicy.columns(ctx, MRequisition.Table_Name, true, "AD_User_ID",
      "C_DocType_ID", "DateDoc", "DateRequired", "Description", "M_PriceList_ID", "M_Warehouse_ID");
    WorkshopPolicy.columns(ctx, MRequisitionLine.Table_Name, true, "M_Requisition_ID",
      "M_Product_ID", "C_UOM_ID", "Qty", "PriceActual", "Description",
      "C_BPartner_ID", "C_BPartner_Location_ID");
    MRequisition req = new MRequisition(ctx, 0, tx);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    req.setAD_Org_ID(first.getAD_Org_ID());
    req.setAD_User_ID(Env.getAD_User_ID(ctx));
    req.setC_DocType_ID(documentType(ctx, first.getAD_Org_ID(), "POR", false, tx));
    req.setDateDoc(now);
    // Here the required date is the full current timestamp, unlike request, which uses midnight.
    req.setDateRequired(now);
    // The price list is looked up with partner 0, so it does not depend on any material's vendor.
    req.setM_PriceList_ID(purchasePriceList(ctx, first, 0, tx));
    req.setM_Warehouse_ID(warehouse);
    // Document numbers appear in ascending order-id order.
    req.setDescription("Materiales de taller: " + orders.values().stream()
      .map(owner -> owner.get_ValueAsString("DocumentNo")).collect(Collectors.joining(", ")));
    WorkshopPolicy.record(ctx, req, true);
    req.saveEx();
    // Lines are created grouped by product in first-seen order, and only for materials that were
    // given a quantity.
    for (var group : byProduct.values()) {
      for (PO m : group) {
        BigDecimal qty = quantities.get(m.get_ID());
        if (qty == null) continue;
        PO order = orders.get(owners.get(m.get_ID()));
        MProduct product = stockedProduct(ctx, order, m.get_ValueAsInt("M_Product_ID"), tx);
        validateQuantity(product, qty);
        MRequisitionLine line = new MRequisitionLine(req);
        line.setM_Product_ID(product.get_ID());
        line.setC_UOM_ID(product.getC_UOM_ID());
        line.setQty(qty);
        line.setDescription("OT " + order.get_ValueAsString("DocumentNo") + " · "
          + text(m.get_Value("Description"), product.getName()));
        int vendor = m.get_ValueAsInt("C_BPartner_ID");
        if (vendor > 0) {
          line.setC_BPartner_ID(vendor);
          line.setC_BPartner_Location_ID(vendorLocation(ctx, order, vendor, tx));
        }
        line.setPrice();
        WorkshopPolicy.record(ctx, line, true);
        line.saveEx();
        // Each material now points at its new line, so while that line stays active it is counted
        // as linked on later calls instead of as a candidate.
        m.set_ValueOfColumn("M_RequisitionLine_ID", line.get_ID());
        m.saveEx();
      }
    }
    // A false result aborts with an exception before the header is saved a second time.
    if (!req.calculateTaxTotal()) throw new AdempiereException("No se pudieron calcular los importes de la solicitud.");
    req.saveEx();
    for (PO order : orders.values())
      WorkshopPolicy.event(ctx, order.get_ID(), "Solicitud consolidada " + req.getDocumentNo() + " creada.", tx);
    // Returns the new requisition id, not a line id.
    return req.get_ID();
  }

  /**
   * Delegates to the four-argument overload, passing false as its flag.
   */
  public static int invoice(Properties ctx, int orderId, String tx) {
    return invoice(ctx, orderId, false, tx);
  }

}
