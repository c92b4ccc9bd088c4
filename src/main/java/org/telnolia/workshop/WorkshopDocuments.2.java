/*
 * Records material consumed on a workshop order as internal-use inventory documents (M_Inventory
 * lines with QtyInternalUse charged to the order's consumption charge), and keeps those documents
 * in step with the order's material rows. consume checks the order, material, stock origin,
 * charge, document type and column access, then creates a header with one line and links that line
 * to the material. It completes the document unless a stock shortage or a closed period leaves it
 * as a draft. updateDraftConsumption later walks every inventory linked to the order: it resets
 * draft line quantities from the linked materials' planned quantities, and for completed documents
 * it checks them and marks any pending materials as consumed. Every step runs in the caller's
 * transaction tx and takes row locks with FOR UPDATE.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MPeriod;
import org.compiere.model.MProduct;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopDocuments {

	/**
	 * One product whose stock does not cover the requested quantity; projected is derived once as
	 * stock minus qty, so stock 3 and qty 5 give -2.
	 */
	public static final class ConsumptionShortage {

		public final int productId;
		public final String productName;
		public final BigDecimal qty;
		public final BigDecimal stock;
		public final BigDecimal projected;
		private ConsumptionShortage(int productId, String productName, BigDecimal qty, BigDecimal stock) {
			this.productId = productId;
			this.productName = productName;
			this.qty = qty;
			this.stock = stock;
			this.projected = stock.subtract(qty);
		}
	}

	/**
	 * Immutable outcome of a consumption; the shortages list is copied, so later changes to the
	 * caller's list do not show through.
	 */
	public static final class ConsumptionResult {

		public final int inventoryId;
		public final String documentNo;
		public final boolean completed;
		/**
		 * Only set when the document is not completed and its movement-date period is closed.
		 */
		public final boolean periodClosed;
		public final List<ConsumptionShortage> shortages;
		private ConsumptionResult(int inventoryId, String documentNo, boolean completed, boolean periodClosed, List<ConsumptionShortage> shortages) {
			this.inventoryId = inventoryId;
			this.documentNo = documentNo;
			this.completed = completed;
			this.periodClosed = periodClosed;
			this.shortages = Collections.unmodifiableList(new java.util.ArrayList<>(shortages));
		}
	}

	/**
	 * Returns the new inventory ID, or 0 when qty is zero and the material is only marked unused.
	 * On the draft path it returns the ID with the material linked to the line but QtyUsed and
	 * IsConsumed left unchanged.
	 */
	public static int consume(Properties ctx, int orderId, int materialId, BigDecimal qty, int locatorId, int asiId, String tx) {
		WorkshopDocuments.requireTransaction(tx);
		PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, true, true);
		WorkshopService.applyDefaults(ctx, order, tx);
		WorkshopPolicy.editable(order);
		WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", true, "M_Warehouse_ID", "C_Charge_ID", "DocumentNo");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", true, "AJ_WorkshopActivity_ID", "M_Product_ID", "QtyPlanned", "QtyUsed",
				"M_Locator_ID", "M_AttributeSetInstance_ID", "IsConsumed", "M_InventoryLine_ID");
		// A null or negative quantity is rejected before the material is loaded; zero is allowed
		// and means the material was not used.
		if (qty == null || qty.signum() < 0)
			throw new AdempiereException("La cantidad usada no puede ser negativa.");
		PO material = lockedMaterial(ctx, order, materialId, tx);
		// Either flag blocks the call: a draft left by an earlier call has M_InventoryLine_ID set
		// while IsConsumed is still false, so this check stops a second document for the same
		// material.
		if (material.get_ValueAsBoolean("IsConsumed") || material.get_ValueAsInt("M_InventoryLine_ID") > 0)
			throw new AdempiereException("El material ya fue consumido.");
		int productId = material.get_ValueAsInt("M_Product_ID");
		// Zero quantity clears locator, attributes and line link, and marks the material consumed
		// without creating any inventory document.
		if (qty.signum() == 0) {
			material.set_ValueOfColumn("QtyUsed", Env.ZERO);
			material.set_ValueOfColumn("M_Locator_ID", null);
			material.set_ValueOfColumn("M_AttributeSetInstance_ID", null);
			material.set_ValueOfColumn("IsConsumed", true);
			material.set_ValueOfColumn("M_InventoryLine_ID", null);
			material.saveEx();
			WorkshopPolicy.event(ctx, orderId, "Material marcado sin uso.", tx);
			return 0;
		}
		MProduct product = stockedProduct(ctx, order, productId, tx);
		WorkshopDocuments.validateQuantity(product, qty);
		int warehouseId = order.get_ValueAsInt("M_Warehouse_ID");
		int chargeId = order.get_ValueAsInt("C_Charge_ID");
		WorkshopDocuments.requireStockOrigin(ctx, order, productId, warehouseId, locatorId, asiId, tx);
		// The charge must be positive and match exactly one active row of the order's client in
		// org 0 or the order's org; a non-positive ID fails without querying.
		if (chargeId <= 0 || DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.C_Charge"
				+ " WHERE C_Charge_ID=? AND AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y'",
				chargeId, order.getAD_Client_ID(), order.getAD_Org_ID()) != 1)
			throw new AdempiereException("Configura el cargo de consumo en Configuración predeterminada del taller mecánico.");
		int docTypeId = WorkshopDocuments.consumptionDocumentType(ctx, order.getAD_Org_ID(), tx);
		WorkshopPolicy.nativeDocument(ctx, "M_Inventory", 0, true, null, tx);
		WorkshopPolicy.columns(ctx, "M_InventoryLine", true, "M_Inventory_ID", "M_Locator_ID", "M_Product_ID",
				"M_AttributeSetInstance_ID", "C_UOM_ID", "C_Charge_ID", "QtyInternalUse", "Description");
		// The completion action is checked before anything is saved, so a refused action leaves no
		// orphan header or line.
		WorkshopDocuments.requireAction(ctx, order.getAD_Client_ID(), docTypeId, "CO");
		// The movement date is the current time, which is also the date consumptionPeriodClosed
		// tests.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		MInventory inventory = new MInventory(ctx, 0, tx);
		inventory.setAD_Org_ID(order.getAD_Org_ID());
		inventory.setM_Warehouse_ID(warehouseId);
		inventory.setC_DocType_ID(docTypeId);
		inventory.setMovementDate(now);
		inventory.setDescription("Consumo taller " + WorkshopDocuments.text(order.get_Value("DocumentNo"), String.valueOf(orderId)));
		WorkshopPolicy.record(ctx, inventory, true);
		inventory.saveEx();
		MInventoryLine line = new MInventoryLine(ctx, 0, tx);
		line.setM_Inventory_ID(inventory.getM_Inventory_ID());
		line.setAD_Org_ID(order.getAD_Org_ID());
		line.setM_Locator_ID(locatorId);
		line.setM_Product_ID(productId);
		// The line's unit is always the product's own UOM, checked by consumptionUom.
		line.set_ValueOfColumn("C_UOM_ID", consumptionUom(ctx, order, productId, tx));
		// The attribute instance is only set when positive; otherwise the line keeps its default
		// of 0.
		if (asiId > 0)
			line.setM_AttributeSetInstance_ID(asiId);
		line.setC_Charge_ID(chargeId);
		line.setQtyInternalUse(qty);
		line.setDescription(inventory.getDescription());
		WorkshopPolicy.record(ctx, line, true);
		line.saveEx();
		// The material is linked before the shortage and period checks, so the draft path still
		// leaves the link that updateDraftConsumption later follows.
		material.set_ValueOfColumn("M_Locator_ID", locatorId);
		material.set_ValueOfColumn("M_AttributeSetInstance_ID", asiId > 0 ? asiId : null);
		material.set_ValueOfColumn("M_InventoryLine_ID", line.get_ID());
		material.saveEx();
		List<ConsumptionShortage> shortages = WorkshopDocuments.consumptionShortages(ctx, inventory, tx);
		// Short stock or a closed period leaves the consumption as a draft linked to the material
		if (!shortages.isEmpty() || WorkshopDocuments.consumptionPeriodClosed(ctx, inventory, tx))
			return inventory.get_ID();
		inventory.setDocAction("CO");
		// Completion must both succeed and end in status CO; otherwise the process message, or the
		// default text when it is empty, is thrown.
		if (!inventory.processIt("CO") || !"CO".equals(inventory.getDocStatus()))
			throw new AdempiereException(WorkshopDocuments.text(inventory.getProcessMsg(), "No fue posible completar el consumo."));
		inventory.saveEx();
		// Only after completion does the material record the used quantity and become consumed.
		material.set_ValueOfColumn("QtyUsed", qty);
		material.set_ValueOfColumn("M_Locator_ID", locatorId);
		material.set_ValueOfColumn("M_AttributeSetInstance_ID", asiId > 0 ? asiId : null);
		material.set_ValueOfColumn("IsConsumed", true);
		material.set_ValueOfColumn("M_InventoryLine_ID", line.getM_InventoryLine_ID());
		material.saveEx();
		WorkshopPolicy.event(ctx, orderId, "Consumo interno " + inventory.getDocumentNo() + " registrado.", tx);
		return inventory.getM_Inventory_ID();
	}
	/**
	 * An inventoryId of 0 or less stands for the zero-quantity path and reports completed with an
	 * empty document number. Otherwise completion means status CO or CL, and the period is only
	 * checked for documents that are not completed.
	 */
	private static ConsumptionResult consumptionResult(Properties ctx, int inventoryId, String tx, List<ConsumptionShortage> shortages) {
		if (inventoryId <= 0)
			return new ConsumptionResult(0, "", true, false, shortages);
		MInventory inventory = new MInventory(ctx, inventoryId, tx);
		boolean completed = Arrays.asList("CO", "CL").contains(inventory.getDocStatus());
		return new ConsumptionResult(inventoryId, inventory.getDocumentNo(), completed, !completed && consumptionPeriodClosed(ctx, inventory, tx), shortages);
	}

	public static void updateDraftConsumption(Properties ctx, int orderId, String tx) {
		WorkshopDocuments.requireTransaction(tx);
		PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
		WorkshopPolicy.record(ctx, order, true);
		WorkshopPolicy.commercialEditable(ctx, order, tx);
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID", "M_InventoryLine_ID", "M_Product_ID",
				"M_Locator_ID", "M_AttributeSetInstance_ID", "QtyPlanned", "IsConsumed");
		WorkshopPolicy.columns(ctx, "M_InventoryLine", true, "M_Inventory_ID", "M_Product_ID", "M_Locator_ID",
				"M_AttributeSetInstance_ID", "C_UOM_ID", "QtyInternalUse");
		// Collects each inventory reached through the order's active materials and activities in
		// the order's client and org. Ordering by ID makes every call lock the headers in the same
		// sequence.
		int[] inventories = DB.getIDsEx(tx,
				"SELECT DISTINCT il.M_Inventory_ID"
				+ " FROM adempiere.AJ_WorkshopMaterial m"
				+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " JOIN adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID"
				+ " WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=?"
				+ " AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID"
				+ " AND m.IsActive='Y' AND a.IsActive='Y'"
				+ " ORDER BY il.M_Inventory_ID", orderId, order.getAD_Client_ID(), order.getAD_Org_ID());
		for (int inventoryId : inventories) {
			// Locks the header and confirms its client and org in one query; a missing or foreign
			// row returns a value other than inventoryId.
			if (DB.getSQLValueEx(tx, "SELECT M_Inventory_ID FROM adempiere.M_Inventory"
					+ " WHERE M_Inventory_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE",
					inventoryId, order.getAD_Client_ID(), order.getAD_Org_ID()) != inventoryId)
				throw new AdempiereException("El consumo no pertenece a la compañía y organización de la OT.");
			MInventory inventory = new MInventory(ctx, inventoryId, tx);
			// Completed or closed documents are reconciled; any other processed status is skipped
			// without change.
			if (inventory.isProcessed()) {
				if (Arrays.asList("CO", "CL").contains(inventory.getDocStatus()))
					reconcileCompletedConsumption(ctx, order, inventory, tx);
				continue;
			}
			// Unprocessed documents must be in DR or IP and not already processing before their
			// quantities are rewritten.
			if (!Arrays.asList("DR", "IP").contains(inventory.getDocStatus()) || inventory.isProcessing())
				throw new AdempiereException("El consumo debe estar en borrador y sin otra operación en curso para actualizar su cantidad.");
			if (inventory.getM_Warehouse_ID() != order.get_ValueAsInt("M_Warehouse_ID"))
				throw new AdempiereException("La bodega del consumo no corresponde a la OT.");
			WorkshopPolicy.nativeDocument(ctx, "M_Inventory", inventoryId, true, null, tx);
			for (MInventoryLine line : inventory.getLines(true)) {
				if (!line.isActive())
					continue;
				WorkshopPolicy.record(ctx, line, true);
				// Locks every active material of this order linked to the line, in ID order, so
				// the quantity sum below cannot change under this call.
				int[] ids = DB.getIDsEx(tx,
						"SELECT m.AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial m"
						+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
						+ " WHERE m.M_InventoryLine_ID=? AND a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=?"
						+ " AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID"
						+ " AND m.IsActive='Y' AND a.IsActive='Y'"
						+ " ORDER BY m.AJ_WorkshopMaterial_ID FOR UPDATE OF m",
						line.get_ID(), orderId, order.getAD_Client_ID(), order.getAD_Org_ID());
				if (ids.length == 0)
					throw new AdempiereException("El borrador contiene una línea ajena a los materiales activos de la OT.");
				BigDecimal quantity = Env.ZERO;
				for (int id : ids) {
					PO material = MTable.get(ctx, "AJ_WorkshopMaterial").getPO(id, tx);
					WorkshopPolicy.record(ctx, material, false);
					// get_ValueAsInt reads a null attribute instance as 0, which matches a line
					// saved without one, since consume stores null when asiId is not positive.
					if (material.get_ValueAsBoolean("IsConsumed")
							|| material.get_ValueAsInt("M_Product_ID") != line.getM_Product_ID()
							|| material.get_ValueAsInt("M_Locator_ID") != line.getM_Locator_ID()
							|| material.get_ValueAsInt("M_AttributeSetInstance_ID") != line.getM_AttributeSetInstance_ID())
						throw new AdempiereException("Conserva el producto, ubicación y atributos del consumo vinculado; modifica su cantidad comercial.");
					BigDecimal planned = WorkshopDocuments.decimal(material, "QtyPlanned");
					if (planned.signum() < 0)
						throw new AdempiereException("La cantidad comercial del material no puede ser negativa.");
					// Several materials may share one line: planned 2 and 3 give a line quantity
					// of 5.
					quantity = quantity.add(planned);
				}
				WorkshopDocuments.validateQuantity(stockedProduct(ctx, order, line.getM_Product_ID(), tx), quantity);
				// The unit is refreshed from the product so it matches what
				// reconcileCompletedConsumption later expects.
				line.set_ValueOfColumn("C_UOM_ID", consumptionUom(ctx, order, line.getM_Product_ID(), tx));
				line.setQtyInternalUse(quantity);
				line.saveEx();
			}
		}
	}

	/**
	 * Checks that a completed document still agrees with the order's client, org, warehouse,
	 * charge, units and material quantities. Then it marks linked materials that are not yet
	 * consumed as consumed at their planned quantity.
	 */
	private static void reconcileCompletedConsumption(Properties ctx, PO order, MInventory inventory, String tx) {
		if (inventory.getAD_Client_ID() != order.getAD_Client_ID()
				|| inventory.getAD_Org_ID() != order.getAD_Org_ID()
				|| inventory.getM_Warehouse_ID() != order.get_ValueAsInt("M_Warehouse_ID"))
			throw new AdempiereException("El consumo completado no corresponde a la organización y bodega de la OT.");
		// Materials are only updated after every line passes its checks, so a mismatch on a later
		// line throws before any material is changed.
		List<PO> materials = new java.util.ArrayList<>();
		for (MInventoryLine line : inventory.getLines(true)) {
			if (!line.isActive())
				continue;
			WorkshopPolicy.record(ctx, line, false);
			if (line.getAD_Client_ID() != order.getAD_Client_ID()
					|| line.getAD_Org_ID() != order.getAD_Org_ID()
					|| line.getC_Charge_ID() != order.get_ValueAsInt("C_Charge_ID")
					|| line.get_ValueAsInt("C_UOM_ID") != consumptionUom(ctx, order, line.getM_Product_ID(), tx))
				throw new AdempiereException("La unidad o cargo del consumo completado no coincide con la OT.");
			BigDecimal expected = Env.ZERO;
			int count = 0;
			int[] ids = DB.getIDsEx(tx,
					"SELECT m.AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial m"
					+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
					+ " WHERE m.M_InventoryLine_ID=? AND a.AJ_WorkshopOrder_ID=? AND m.AD_Client_ID=? AND m.AD_Org_ID=?"
					+ " AND a.AD_Client_ID=m.AD_Client_ID AND a.AD_Org_ID=m.AD_Org_ID"
					+ " AND m.IsActive='Y' AND a.IsActive='Y' ORDER BY m.AJ_WorkshopMaterial_ID FOR UPDATE OF m",
					line.get_ID(), order.get_ID(), order.getAD_Client_ID(), order.getAD_Org_ID());
			for (int id : ids) {
				PO material = MTable.get(ctx, "AJ_WorkshopMaterial").getPO(id, tx);
				WorkshopPolicy.record(ctx, material, true);
				if (material.get_ValueAsInt("M_Product_ID") != line.getM_Product_ID()
						|| material.get_ValueAsInt("M_Locator_ID") != line.getM_Locator_ID()
						|| material.get_ValueAsInt("M_AttributeSetInstance_ID") != line.getM_AttributeSetInstance_ID())
					throw new AdempiereException("El consumo completado tiene materiales o atributos distintos de la OT.");
				// Consumed materials count with QtyUsed and pending ones with QtyPlanned: used 2
				// plus planned 1 requires a line quantity of 3.
				BigDecimal qty = WorkshopDocuments.decimal(material, material.get_ValueAsBoolean("IsConsumed") ? "QtyUsed" : "QtyPlanned");
				if (qty.signum() < 0)
					throw new AdempiereException("La cantidad del material no puede ser negativa.");
				expected = expected.add(qty);
				count++;
				if (!material.get_ValueAsBoolean("IsConsumed"))
					materials.add(material);
			}
			// compareTo ignores scale, so 3.0 and 3.00 match; a line with no linked materials or a
			// non-positive quantity is rejected.
			if (count == 0 || line.getQtyInternalUse().signum() <= 0 || line.getQtyInternalUse().compareTo(expected) != 0)
				throw new AdempiereException("La cantidad del consumo completado no coincide con los materiales capturados en la OT.");
		}
		for (PO material : materials) {
			// The pending material takes its planned quantity as used, the same figure it added to
			// expected above.
			material.set_ValueOfColumn("QtyUsed", WorkshopDocuments.decimal(material, "QtyPlanned"));
			material.set_ValueOfColumn("IsConsumed", true);
			material.saveEx();
		}
	}
	private static boolean consumptionPeriodClosed(Properties ctx, MInventory inventory, String tx) {
		// MMI is the document base type passed to the period check, for the document's org and
		// movement date.
		return !MPeriod.isOpen(ctx, inventory.getMovementDate(), "MMI", inventory.getAD_Org_ID(), tx);
	}
	/**
	 * Returns the product's UOM only if it is positive, active, belongs to client 0 or the order's
	 * client and org 0 or the order's org, and passes the role's record-access check for C_UOM.
	 */
	private static int consumptionUom(Properties ctx, PO order, int productId, String tx) {
		WorkshopPolicy.columns(ctx, "M_Product", false, "C_UOM_ID");
		MProduct product = stockedProduct(ctx, order, productId, tx);
		int uom = product.getC_UOM_ID();
		WorkshopPolicy.columns(ctx, "C_UOM", false, "C_UOM_ID", "AD_Client_ID", "AD_Org_ID", "IsActive");
		// uom of 0 or less short-circuits before the count query, and the access check only runs
		// when exactly one matching row exists.
		if (uom <= 0 || DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.C_UOM WHERE C_UOM_ID=? AND IsActive='Y'"
				+ " AND AD_Client_ID IN(0,?) AND AD_Org_ID IN(0,?)", uom, order.getAD_Client_ID(), order.getAD_Org_ID()) != 1
				|| !WorkshopPolicy.require(ctx, false).isRecordAccess(MTable.get(ctx, "C_UOM").get_ID(), uom, true))
			throw new AdempiereException("El producto debe tener una unidad de medida activa y autorizada para la compañía de la OT.");
		return uom;
	}
}
