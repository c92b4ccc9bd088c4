/*
 * Creates or updates an internal-use inventory document that consumes the materials of a workshop
 * order, and completes it when conditions allow. syncConsumptionResult locks the order's active
 * material rows and checks that each one belongs to the order's organization and to its linked
 * consumption. It then groups the finished, unconsumed materials by product, locator and attribute
 * set instance. It reuses the order's first draft or creates a new one, and writes one line per
 * group holding the summed quantity. Materials are linked back to their lines, and the document is
 * completed only when every activity that has a product material is done, no shortage is reported
 * and the period is open. All reads and writes go through the caller's transaction tx.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.adempiere.util.ProcessUtil;
import org.compiere.model.MBPartner;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPInstance;
import org.compiere.model.MPInstancePara;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MPeriod;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPricing;
import org.compiere.model.MRequisition;
import org.compiere.model.MRequisitionLine;
import org.compiere.model.MRole;
import org.compiere.model.MUOM;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.RequisitionPOCreate;
import org.compiere.process.RequisitionPOCreateAbstract;
import org.compiere.util.Trx;

public final class WorkshopDocuments
{
	/**
	 * Table names passed to MTable and WorkshopPolicy.columns when loading and validating rows.
	 */
	private static final String ORDER = "AJ_WorkshopOrder";
	private static final String ACTIVITY = "AJ_WorkshopActivity";
	private static final String MATERIAL = "AJ_WorkshopMaterial";

	/**
	 * Stock figures for one product of a consumption; the consumptionShortages helper builds the
	 * list of these.
	 */
	public static final class ConsumptionShortage
	{
		public final int productId;
		public final String productName;
		public final BigDecimal qty;
		public final BigDecimal stock;
		public final BigDecimal projected;

		private ConsumptionShortage(int productId, String productName, BigDecimal qty, BigDecimal stock)
		{
			this.productId = productId;
			this.productName = productName;
			this.qty = qty;
			this.stock = stock;
			// Derived as stock minus qty: with stock 3 and qty 5, projected is -2.
			projected = stock.subtract(qty);
		}
	}

	/**
	 * Outcome of a sync. completed is true only when this call moved the inventory to CO;
	 * otherwise periodClosed and shortages explain why it stayed a draft.
	 */
	public static final class ConsumptionResult
	{
		public final int inventoryId;
		public final String documentNo;
		public final boolean completed;
		public final boolean periodClosed;
		public final List<ConsumptionShortage> shortages;

		private ConsumptionResult(int inventoryId, String documentNo, boolean completed,
				boolean periodClosed, List<ConsumptionShortage> shortages)
		{
			this.inventoryId = inventoryId;
			this.documentNo = documentNo;
			this.completed = completed;
			this.periodClosed = periodClosed;
			// The list is copied, so later changes to the caller's list do not reach this result.
			this.shortages = Collections.unmodifiableList(new ArrayList<>(shortages));
		}
	}

	/**
	 * Carries the id and number of an already completed invoice together with a count of unbilled
	 * items, so a caller can ask the user to confirm a separate invoice.
	 */
	public static final class AdditionalInvoiceRequiredException extends AdempiereException
	{
		private static final long serialVersionUID = 1L;

		public final int invoiceId;
		public final int unbilledCount;
		public final String documentNo;

		private AdditionalInvoiceRequiredException(int invoiceId, String documentNo, int unbilledCount)
		{
			super("La factura " + documentNo
					+ " ya está completada. Confirma la creación de otra factura sólo para los trabajos "
					+ "nuevos.");
			this.invoiceId = invoiceId;
			this.documentNo = documentNo;
			this.unbilledCount = unbilledCount;
		}
	}

	public static final class DocumentLink
	{
		public final String type;
		public final String tableName;
		public final int tableId;
		public final int recordId;
		public final String documentNo;
		public final String status;

		private DocumentLink(String type, String tableName, int recordId, String documentNo, String status)
		{
			this.type = type;
			this.tableName = tableName;
			// The table id is looked up from tableName when the link is built, so it matches the
			// tableName that was passed in.
			tableId = MTable.getTable_ID(tableName);
			this.recordId = recordId;
			this.documentNo = documentNo;
			this.status = status;
		}
	}

	private WorkshopDocuments()
	{
	}

	public static int syncConsumption(Properties ctx, int orderId, String tx)
	{
		// Keeps only the inventory id from the full result and discards the status and shortage
		// details.
		return syncConsumptionResult(ctx, orderId, tx).inventoryId;
	}

	public static ConsumptionResult syncConsumptionResult(Properties ctx, int orderId, String tx)
	{
		requireTransaction(tx);
		PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
		WorkshopPolicy.record(ctx, order, true);
		WorkshopPolicy.hasCurrentInvoice(ctx, order, tx);
		WorkshopPolicy.columns(ctx, ACTIVITY, false, "AJ_WorkshopOrder_ID", "IsDone", "IsActive");
		WorkshopPolicy.columns(ctx, MATERIAL, true, "AJ_WorkshopActivity_ID", "M_Product_ID",
				"QtyPlanned", "QtyUsed", "M_Locator_ID", "M_AttributeSetInstance_ID", "IsConsumed",
				"M_InventoryLine_ID", "Description");
		// pending holds finished, unconsumed materials; allDone turns false once an unfinished
		// activity still has a product material; inventoryId tracks the draft this sync maintains and
		// completedInventoryId the last completed consumption seen.
		List<PO> pending = new ArrayList<>();
		boolean allDone = true;
		int inventoryId = 0;
		int completedInventoryId = 0;
		// FOR UPDATE OF m locks only the material rows, in id order. Two runs for the same order
		// therefore wait on each other instead of both building lines. The locks last until tx
		// ends.
		String sql = "SELECT m.AJ_WorkshopMaterial_ID,a.AJ_WorkshopActivity_ID,a.IsDone FROM "
				+ "adempiere.AJ_WorkshopMaterial m JOIN adempiere.AJ_WorkshopActivity a ON "
				+ "a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE a.AJ_WorkshopOrder_ID=? "
				+ "AND a.IsActive='Y' AND m.IsActive='Y' ORDER BY m.AJ_WorkshopMaterial_ID FOR UPDATE OF m";
		try (PreparedStatement p = DB.prepareStatement(sql, tx))
		{
			p.setInt(1, orderId);
			try (ResultSet rows = p.executeQuery())
			{
				while (rows.next())
				{
					int activityId = rows.getInt(2);
					PO activity = MTable.get(ctx, ACTIVITY).getPO(activityId, tx);
					WorkshopPolicy.record(ctx, activity, false);
					PO material = MTable.get(ctx, MATERIAL).getPO(rows.getInt(1), tx);
					WorkshopPolicy.record(ctx, material, true);
					if (activity.getAD_Org_ID() != order.getAD_Org_ID()
							|| material.getAD_Org_ID() != order.getAD_Org_ID())
						throw new AdempiereException("El material y la actividad deben pertenecer a la "
								+ "organización de la OT.");
					boolean finished = "Y".equals(rows.getString(3));
					// Consumed materials are skipped before the allDone check, so they never hold
					// back completion.
					if (material.get_ValueAsBoolean("IsConsumed"))
						continue;
					// A finished activity cannot carry a material without a product. An unfinished
					// one without a product is ignored and leaves allDone unchanged.
					if (finished && material.get_ValueAsInt("M_Product_ID") <= 0)
						throw new AdempiereException("Asocia el material «"
								+ text(material.get_Value("Description"), "sin producto")
								+ "» a un producto real antes de terminar la actividad.");
					if (!finished && material.get_ValueAsInt("M_Product_ID") > 0)
						allDone = false;
					int lineId = material.get_ValueAsInt("M_InventoryLine_ID");
					if (lineId > 0)
					{
						MInventoryLine line = new MInventoryLine(ctx, lineId, tx);
						WorkshopPolicy.record(ctx, line, true);
						int parent = line.getM_Inventory_ID();
						WorkshopPolicy.nativeDocument(ctx, "M_Inventory", parent, true, null, tx);
						// Locks the parent inventory and confirms it has the order's client and
						// organization; a missing or foreign row returns a different id and fails.
						if (DB.getSQLValueEx(tx, "SELECT M_Inventory_ID FROM adempiere.M_Inventory "
								+ "WHERE M_Inventory_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE",
								parent, order.getAD_Client_ID(), order.getAD_Org_ID()) != parent)
							throw new AdempiereException("El consumo vinculado no pertenece a la "
									+ "organización de la OT.");
						MInventory linked = new MInventory(ctx, parent, tx);
						// Materials on a completed or closed consumption are reconciled and
						// skipped, so they never enter pending.
						if (linked.isProcessed() && Arrays.asList("CO", "CL").contains(
								linked.getDocStatus()))
						{
							if (!line.isActive())
								throw new AdempiereException("El material apunta a una línea inactiva "
										+ "del consumo completado.");
							reconcileCompletedConsumption(ctx, order, linked, tx);
							completedInventoryId = parent;
							continue;
						}
						// The first draft found is the one this sync maintains. Materials already
						// on another draft stay with that draft and are skipped here.
						if (inventoryId > 0 && inventoryId != parent)
							continue;
						inventoryId = parent;
					}
					// Finished materials already on a draft line are still queued, so their
					// quantity is rewritten below.
					if (finished)
						pending.add(material);
				}
			}
		}
		catch (SQLException ex)
		{
			throw new AdempiereException("No fue posible preparar el consumo del taller.", ex);
		}
		// With nothing to post, the draft id is returned if there is one, otherwise the last
		// completed consumption's id, which may be 0.
		if (pending.isEmpty())
			return consumptionResult(ctx, inventoryId > 0 ? inventoryId : completedInventoryId,
					tx, Collections.emptyList());
		WorkshopService.applyDefaults(ctx, order, tx);
		WorkshopPolicy.columns(ctx, ORDER, false, "M_Warehouse_ID", "C_Charge_ID", "DocumentNo");
		int warehouse = order.get_ValueAsInt("M_Warehouse_ID");
		int charge = order.get_ValueAsInt("C_Charge_ID");
		if (warehouse <= 0 || charge <= 0)
			throw new AdempiereException("Configura la bodega y el cargo de consumo en los "
					+ "predeterminados del taller.");
		PO wh = authorizedChild(ctx, "M_Warehouse", warehouse, tx);
		PO chargeRow = authorizedChild(ctx, "C_Charge", charge, tx);
		// The warehouse must belong to the order's organization. The charge may belong to
		// organization 0 or to the order's organization.
		if (wh.getAD_Org_ID() != order.getAD_Org_ID() || (chargeRow.getAD_Org_ID() != 0
				&& chargeRow.getAD_Org_ID() != order.getAD_Org_ID()))
			throw new AdempiereException("La bodega y el cargo deben corresponder a la "
					+ "organización de la OT.");

		// Materials are grouped by product, locator and attribute set instance
		Map<String, BigDecimal> quantities = new LinkedHashMap<>();
		// materialKeys maps each material id to its group. origins keeps the first material of
		// each group, which supplies the product, locator and attribute set instance for a new
		// line.
		Map<Integer, String> materialKeys = new LinkedHashMap<>();
		Map<String, PO> origins = new LinkedHashMap<>();
		for (PO material : pending)
		{
			int product = material.get_ValueAsInt("M_Product_ID");
			BigDecimal qty = decimal(material, "QtyPlanned");
			if (qty.signum() < 0)
				throw new AdempiereException("La cantidad de material no puede ser negativa.");
			// A zero planned quantity is marked consumed at once and gets no group key, so it is
			// never linked to a line.
			if (qty.signum() == 0)
			{
				material.set_ValueOfColumn("QtyUsed", Env.ZERO);
				material.set_ValueOfColumn("IsConsumed", true);
				material.saveEx();
				continue;
			}
			validateQuantity(stockedProduct(ctx, order, product, tx), qty);
			int locator = material.get_ValueAsInt("M_Locator_ID");
			if (locator <= 0)
				locator = defaultLocator(order, product, warehouse, tx);
			int asi = material.get_ValueAsInt("M_AttributeSetInstance_ID");
			requireStockOrigin(ctx, order, product, warehouse, locator, asi, tx);
			material.set_ValueOfColumn("M_Locator_ID", locator);
			// Product 100, locator 200 and no attribute set instance give the key "100:200:0". Two
			// such materials of 2 and 3 merge into 5.
			String key = product + ":" + locator + ":" + asi;
			quantities.merge(key, qty, BigDecimal::add);
			materialKeys.put(material.get_ID(), key);
			origins.putIfAbsent(key, material);
		}
		// Reached when every pending material had a zero quantity.
		if (quantities.isEmpty())
			return consumptionResult(ctx, inventoryId, tx, Collections.emptyList());

		WorkshopPolicy.nativeDocument(ctx, "M_Inventory", inventoryId, true, null, tx);
		WorkshopPolicy.columns(ctx, "M_Inventory", true, "M_Warehouse_ID", "C_DocType_ID",
				"MovementDate", "Description");
		WorkshopPolicy.columns(ctx, "M_InventoryLine", true, "M_Inventory_ID", "M_Locator_ID",
				"M_Product_ID", "M_AttributeSetInstance_ID", "C_UOM_ID", "C_Charge_ID",
				"QtyInternalUse", "Description");
		MInventory inventory = new MInventory(ctx, inventoryId, tx);
		// A new draft takes the order's organization and warehouse, the current time, and a
		// description built from the order number.
		if (inventoryId == 0)
		{
			inventory.setAD_Org_ID(order.getAD_Org_ID());
			inventory.setM_Warehouse_ID(warehouse);
			inventory.setC_DocType_ID(consumptionDocumentType(ctx, order.getAD_Org_ID(), tx));
			inventory.setMovementDate(new Timestamp(System.currentTimeMillis()));
			inventory.setDescription("Consumo taller " + order.get_ValueAsString("DocumentNo"));
			inventory.saveEx();
		}
		else if (inventory.isProcessed()
				|| !Arrays.asList("DR", "IP").contains(inventory.getDocStatus())
				|| inventory.getM_Warehouse_ID() != warehouse
				|| inventory.getAD_Org_ID() != order.getAD_Org_ID())
		{
			throw new AdempiereException("El consumo vinculado ya no es un borrador de la bodega "
					+ "de esta OT.");
		}

		Map<String, MInventoryLine> lines = new LinkedHashMap<>();
		for (MInventoryLine line : inventory.getLines(true))
		{
			WorkshopPolicy.record(ctx, line, true);
			String key = line.getM_Product_ID() + ":" + line.getM_Locator_ID() + ":"
					+ line.getM_AttributeSetInstance_ID();
			// Every existing line must match a current group and the order's charge, with at most
			// one line per key; otherwise the sync aborts.
			if (!quantities.containsKey(key) || line.getC_Charge_ID() != charge)
				throw new AdempiereException("El borrador contiene líneas ajenas a los materiales "
						+ "de la OT.");
			if (lines.put(key, line) != null)
				throw new AdempiereException("El borrador tiene líneas duplicadas para el mismo "
						+ "producto, ubicación y atributos.");
		}
		for (Map.Entry<String, BigDecimal> entry : quantities.entrySet())
		{
			PO origin = origins.get(entry.getKey());
			MInventoryLine line = lines.get(entry.getKey());
			if (line == null)
			{
				line = new MInventoryLine(ctx, 0, tx);
				line.setM_Inventory_ID(inventory.get_ID());
				line.setAD_Org_ID(order.getAD_Org_ID());
				line.setM_Product_ID(origin.get_ValueAsInt("M_Product_ID"));
				line.setM_Locator_ID(origin.get_ValueAsInt("M_Locator_ID"));
				line.setM_AttributeSetInstance_ID(origin.get_ValueAsInt("M_AttributeSetInstance_ID"));
				line.setC_Charge_ID(charge);
				line.setDescription(inventory.getDescription());
			}
			line.set_ValueOfColumn("C_UOM_ID", consumptionUom(ctx, order, origin.get_ValueAsInt("M_Product_ID"), tx));
			// The quantity is overwritten with the group total rather than added to it, so
			// repeated syncs do not double the consumption.
			line.setQtyInternalUse(entry.getValue());
			line.saveEx();
			lines.put(entry.getKey(), line);
		}
		for (PO material : pending)
		{
			String key = materialKeys.get(material.get_ID());
			if (key != null)
			{
				// Links each grouped material to the line saved for its key; this save also stores
				// a defaulted locator.
				material.set_ValueOfColumn("M_InventoryLine_ID", lines.get(key).get_ID());
				material.saveEx();
			}
		}
		List<ConsumptionShortage> shortages = consumptionShortages(ctx, inventory, tx);
		boolean periodClosed = consumptionPeriodClosed(ctx, inventory, tx);
		// The document stays a draft when an activity with a product material is unfinished, a
		// shortage is reported or the period is closed.
		if (!allDone || !shortages.isEmpty() || periodClosed)
			return new ConsumptionResult(inventory.get_ID(), inventory.getDocumentNo(), false,
					periodClosed, shortages);
		// Requeries the lines so that processing sees the lines just saved.
		inventory.getLines(true);
		requireAction(ctx, order.getAD_Client_ID(), inventory.getC_DocType_ID(), "CO");
		inventory.setDocAction("CO");
		// A failed process, or any resulting status other than CO, throws with the document's
		// process message or a default text.
		if (!inventory.processIt("CO") || !"CO".equals(inventory.getDocStatus()))
			throw new AdempiereException(text(inventory.getProcessMsg(),
					"No fue posible completar el consumo del taller."));
		inventory.saveEx();
		// Only grouped materials are marked used, with QtyUsed set to their planned quantity, and
		// only after the document completes.
		for (PO material : pending)
			if (materialKeys.containsKey(material.get_ID()))
			{
				material.set_ValueOfColumn("QtyUsed", decimal(material, "QtyPlanned"));
				material.set_ValueOfColumn("IsConsumed", true);
				material.saveEx();
			}
		WorkshopPolicy.event(ctx, orderId, "Consumo interno " + inventory.getDocumentNo()
				+ " completado.", tx);
		return new ConsumptionResult(inventory.get_ID(), inventory.getDocumentNo(), true, false,
				Collections.emptyList());
	}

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

	/*
	 * Builds purchase requisitions for workshop order materials, and checks internal-use inventory
	 * lines against locked storage stock. Both requisition paths work out a shortage as demand minus
	 * existing supply and, optionally, warehouse stock. They then return an existing requisition, grow
	 * a reusable draft line, or create a new requisition whose lines are linked back to the materials
	 * through M_RequisitionLine_ID. Each public requisition entry point first calls
	 * requireTransaction. Locks taken with FOR UPDATE are held until that transaction ends, so
	 * concurrent callers touching the same storage or warehouse rows wait on each other.
	 */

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
    boolean ownLineActive = false;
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
        if (row.get_ID() == material.get_ID()) ownLineActive = true;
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
    // A material keeps its active line, so a new line needs a material of the product without a
    // line to carry it; otherwise its supply would not be counted and the shortage asked again.
    if (ownLineActive && sameProduct.stream().allMatch(row -> row.get_ValueAsInt("M_RequisitionLine_ID") > 0))
      throw new AdempiereException("El material ya tiene una solicitud de compra activa; agrega otro material para el faltante.");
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
    // Sin línea activa previa, o si este material ya tiene la suya, se vinculan los materiales del
    // producto sin línea; si no, sólo este material.
    if (activeLineId == 0 || ownLineActive) {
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

	/*
	 * Creates or extends a draft sales invoice for a workshop order from its unbilled activity time
	 * and materials, and lists the ERP documents linked to that order. invoice validates the order and
	 * its linked invoice, then takes one of four paths: reuse a fully billed invoice, append to the
	 * newest open draft, refuse until the user confirms an extra invoice, or build a new draft. The
	 * order's C_Invoice_ID column is the shared state: every path that returns an invoice points the
	 * order at that invoice. links runs one UNION query over the invoice, inventory, requisition and
	 * purchase-order tables, removes duplicate documents and drops rows the role may not access.
	 */

    /**
     * Create a draft sales invoice from billable service time and unbilled internal material. A second invoice for an
     * already completed invoice is created only when the user explicitly confirms that only new work is being billed.
     */
    public static int invoice(Properties ctx, int orderId, boolean createAdditionalInvoice, String trxName) {
        // Checked before any read or write, because the FOR UPDATE lock and every saveEx below run
        // inside trxName.
        requireTransaction(trxName);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trxName, false, true);
        WorkshopPolicy.record(ctx, order, true);
        WorkshopService.applyDefaults(ctx, order, trxName);
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", true, "C_BPartner_ID", "M_PriceList_ID", "M_Product_ID",
                "C_Invoice_ID", "DocumentNo", "WorkshopStatus", "IsApproved", "IsDelivered", "SalesCharge_ID",
                "C_Charge_ID", "C_UOM_ID");
        // Only an approved order whose WorkshopStatus is exactly "L" can be billed; a null status
        // becomes "" through text and fails this check.
        if (!order.get_ValueAsBoolean("IsApproved") || !"L".equals(text(order.get_Value("WorkshopStatus"), ""))) {
            throw new AdempiereException("La OT debe estar terminada (L) y aprobada para generar su factura.");
        }
        int linkedInvoiceId = order.get_ValueAsInt("C_Invoice_ID");
        // The count must be exactly 1: the linked invoice must be a sales invoice of the same
        // client and organization, either untagged or tagged with this order. An invoice that
        // belongs to another order counts 0 and is refused.
        if (linkedInvoiceId > 0 && DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? AND AD_Org_ID=? "
                        + "AND IsSOTrx='Y' AND (COALESCE(AJ_WorkshopOrder_ID,0)=0 OR AJ_WorkshopOrder_ID=?)",
                Integer.valueOf(linkedInvoiceId), Integer.valueOf(order.getAD_Client_ID()),
                Integer.valueOf(order.getAD_Org_ID()), Integer.valueOf(orderId)) != 1) {
            throw new SecurityException("La factura vinculada no corresponde a esta OT, compañía y organización.");
        }
        WorkshopPolicy.columns(ctx, "C_InvoiceLine", true, "AJ_WorkshopActivity_ID", "AJ_WorkshopMaterial_ID");
        validateInvoiceTraces(ctx, order, trxName);
        // The number of billable activities and materials not yet on any invoice; it selects the
        // path below and is reported in AdditionalInvoiceRequiredException.
        int unbilledSources = countUnbilledSources(order, trxName);
        // The CASE in ORDER BY ranks the order's linked invoice ahead of newer ones. For example,
        // with linked invoice 100 and a newer invoice 120 tagged with this order, 100 is chosen.
        // When linkedInvoiceId is 0 no invoice has that id, so the newest invoice tagged with the
        // order wins. Voided and reversed invoices are never reused.
        int reusableInvoiceId = DB.getSQLValueEx(trxName,
                "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE AD_Client_ID=? AND AD_Org_ID=? AND IsSOTrx='Y' "
                        + "AND IsActive='Y' AND DocStatus NOT IN('VO','RE') AND (C_Invoice_ID=? OR AJ_WorkshopOrder_ID=?) "
                        + "ORDER BY CASE WHEN C_Invoice_ID=? THEN 0 ELSE 1 END,DateInvoiced DESC,C_Invoice_ID DESC "
                        + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",
                Integer.valueOf(order.getAD_Client_ID()), Integer.valueOf(order.getAD_Org_ID()),
                Integer.valueOf(linkedInvoiceId), Integer.valueOf(orderId), Integer.valueOf(linkedInvoiceId));
        if (reusableInvoiceId > 0) {
            // Checks native access to the existing sales invoice.
            WorkshopPolicy.nativeDocument(ctx, "C_Invoice", reusableInvoiceId, false, Boolean.TRUE, trxName);
            // Nothing is left to bill, so the existing invoice is returned; the order is
            // re-pointed only when the chosen invoice differs from its current link.
            if (unbilledSources == 0) {
                if (linkedInvoiceId != reusableInvoiceId) {
                    order.set_ValueOfColumn("C_Invoice_ID", Integer.valueOf(reusableInvoiceId));
                    order.saveEx();
                }
                return reusableInvoiceId;
            }
            /*
             * Pending work is appended to the newest open draft. Otherwise another invoice is created only after the
             * user confirms it.
             */
            int draftInvoiceId = DB.getSQLValueEx(trxName,
                "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE AD_Client_ID=? AND AD_Org_ID=? AND IsSOTrx='Y' "
                    + "AND IsActive='Y' AND Processed='N' AND Processing='N' AND DocStatus IN('DR','IP') "
                    + "AND (C_Invoice_ID=? OR AJ_WorkshopOrder_ID=?) "
                    + "ORDER BY CASE WHEN C_Invoice_ID=? THEN 0 ELSE 1 END,DateInvoiced DESC,C_Invoice_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",
                Integer.valueOf(order.getAD_Client_ID()), Integer.valueOf(order.getAD_Org_ID()),
                Integer.valueOf(linkedInvoiceId), Integer.valueOf(orderId), Integer.valueOf(linkedInvoiceId));
            // The FOR UPDATE select locks the draft row until trxName ends, so two concurrent
            // calls cannot both append the same pending work.
            if (draftInvoiceId > 0) {
                DB.getSQLValueEx(trxName, "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? FOR UPDATE",
                        Integer.valueOf(draftInvoiceId));
                MInvoice draft = new MInvoice(ctx, draftInvoiceId, trxName);
                // The draft is re-read after the lock because its state may have changed since the
                // unlocked query. If it became completed or closed without confirmation, the
                // caller gets the confirmation exception; any other change is a plain error.
                if (draft.isProcessed() || draft.isProcessing()
                        || !Arrays.asList(new String[] { "DR", "IP" }).contains(draft.getDocStatus())) {
                    if (Arrays.asList(new String[] { "CO", "CL" }).contains(draft.getDocStatus())
                            && !createAdditionalInvoice) {
                        throw new AdditionalInvoiceRequiredException(draftInvoiceId, draft.getDocumentNo(),
                                unbilledSources);
                    }
                    throw new AdempiereException(
                        "La factura cambió mientras la abrías. Actualiza la OT y vuelve a generar sus trabajos pendientes.");
                }
                validateSalesInvoiceDocumentType(ctx, order, draft.getC_DocTypeTarget_ID(), trxName);
                MPriceList draftPriceList = MPriceList.get(ctx, draft.getM_PriceList_ID(), trxName);
                WorkshopPolicy.columns(ctx, "M_PriceList", false, "AD_Client_ID", "AD_Org_ID", "IsActive",
                    "IsSOPriceList", "C_Currency_ID", "IsTaxIncluded");
                MRole priceAccessRole = WorkshopPolicy.require(ctx, false);
                // A price list of client 0 is accepted for any client. Otherwise it must belong to
                // the order's client, and the role needs organization access plus record access,
                // where the true argument makes read access enough.
                if (!(draftPriceList.getAD_Client_ID() == 0 || draftPriceList.getAD_Client_ID() == order.getAD_Client_ID())
                        || !priceAccessRole.isOrgAccess(draftPriceList.getAD_Org_ID(), false) || !priceAccessRole
                            .isRecordAccess(MTable.get(ctx, "M_PriceList").get_ID(), draftPriceList.get_ID(), true)) {
                    throw new SecurityException(
                        "La lista de precios de la factura no está autorizada para esta compañía y rol.");
                }
                // Appending is allowed only when the draft still bills the order's customer and
                // its price list is active, for sales, in the draft's currency and has the same
                // tax-included setting as the draft.
                boolean draftPriceListMatches = draft.getC_BPartner_ID() == order.get_ValueAsInt("C_BPartner_ID")
                        && draftPriceList.isActive() && draftPriceList.isSOPriceList()
                        && draftPriceList.getC_Currency_ID() == draft.getC_Currency_ID()
                        && draftPriceList.isTaxIncluded() == draft.isTaxIncluded();
                if (!draftPriceListMatches) {
                    throw new AdempiereException(
                        "La factura en borrador tiene cliente, moneda o impuestos incompatibles con su lista de precios. "
                                + "Revísala en ERP antes de agregar trabajos.");
                }
                WorkshopPolicy.record(ctx, draft, true);
                validateInvoiceReadiness(ctx, order, trxName);
                // appendedLines is the total of the two helpers' counts. When it is zero, taxes
                // are not recalculated and no event is logged, but the draft is still linked and
                // returned.
                int appendedLines = addActivityLines(ctx, order, draft, trxName)
                        + addMaterialLines(ctx, order, draft, trxName);
                if (appendedLines > 0) {
                    if (!draft.calculateTaxTotal()) {
                        throw new AdempiereException("No fue posible recalcular los impuestos de las líneas nuevas.");
                    }
                    draft.saveEx();
                    WorkshopPolicy.event(ctx, orderId, "Factura " + draft.getDocumentNo() + ": " + appendedLines
                            + " líneas nuevas de trabajos terminados.", trxName);
                }
                // Compares against the order's current column value rather than linkedInvoiceId,
                // so an unchanged link causes no extra save.
                if (order.get_ValueAsInt("C_Invoice_ID") != draftInvoiceId) {
                    order.set_ValueOfColumn("C_Invoice_ID", Integer.valueOf(draftInvoiceId));
                    order.saveEx();
                }
                return draftInvoiceId;
            }
            // Reached only when work is pending and no open draft exists. A completed or closed
            // invoice needs confirmation and then falls through to create a new invoice; any other
            // status stops here.
            MInvoice existing = new MInvoice(ctx, reusableInvoiceId, trxName);
            if (Arrays.asList(new String[] { "CO", "CL" }).contains(existing.getDocStatus())) {
                if (!createAdditionalInvoice) {
                    throw new AdditionalInvoiceRequiredException(reusableInvoiceId, existing.getDocumentNo(),
                            unbilledSources);
                }
            } else {
                throw new AdempiereException("La factura " + existing.getDocumentNo()
                        + " debe regularizarse en ERP antes de generar otra por trabajos adicionales.");
            }
        }
        // Reached when no reusable invoice exists or an extra invoice was confirmed; with nothing
        // pending there is nothing to create.
        if (unbilledSources == 0) {
            throw new AdempiereException(
                    "La OT no tiene actividades terminadas con horas ni materiales pendientes de facturar.");
        }
        int partnerId = order.get_ValueAsInt("C_BPartner_ID");
        if (partnerId <= 0) {
            throw new AdempiereException("La OT requiere cliente antes de facturar.");
        }
        validateInvoiceReadiness(ctx, order, trxName);
        int billToId = customerLocation(ctx, order, partnerId, trxName);
        MBPartner customer = new MBPartner(ctx, partnerId, trxName);
        int priceListId = salesPriceList(ctx, order, customer, order.get_ValueAsInt("M_PriceList_ID"), trxName);
        int targetDocTypeId = salesInvoiceDocumentType(ctx, order, trxName);
        // Checks the right to create a new sales invoice.
        WorkshopPolicy.nativeDocument(ctx, "C_Invoice", 0, true, Boolean.TRUE, trxName);
        WorkshopPolicy.columns(ctx, "C_Invoice", true, "C_BPartner_ID", "C_BPartner_Location_ID", "C_DocTypeTarget_ID",
                "DateInvoiced", "DateAcct", "M_PriceList_ID", "IsTaxIncluded", "C_PaymentTerm_ID", "Description",
                "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "C_InvoiceLine", true, "C_Invoice_ID", "M_Product_ID", "C_Charge_ID", "Description",
                "AJ_WorkshopActivity_ID", "AJ_WorkshopMaterial_ID", "QtyEntered", "QtyInvoiced", "C_UOM_ID",
                "PriceEntered", "PriceActual", "C_Tax_ID");
        // One timestamp is used for both the invoice date and the accounting date, so the two
        // always match.
        Timestamp today = new Timestamp(System.currentTimeMillis());
        MInvoice invoice = new MInvoice(ctx, 0, trxName);
        invoice.setClientOrg(order.getAD_Client_ID(), order.getAD_Org_ID());
        invoice.setIsSOTrx(true);
        invoice.setC_DocTypeTarget_ID(targetDocTypeId);
        invoice.setC_BPartner_ID(partnerId);
        invoice.setC_BPartner_Location_ID(billToId);
        invoice.setM_PriceList_ID(priceListId);
        // IsTaxIncluded is copied from the chosen price list, which keeps the new invoice
        // consistent with the same rule the draft path checks above.
        invoice.setIsTaxIncluded(MPriceList.get(ctx, priceListId, trxName).isTaxIncluded());
        // The customer's payment term comes first and the system default second. If neither yields
        // an id above 0 the invoice is refused, because it is never saved without a term.
        int paymentTermId = customer.getC_PaymentTerm_ID();
        if (paymentTermId <= 0) {
            MPaymentTerm defaultPaymentTerm = MPaymentTerm.getPaymentTermByDefault(ctx, trxName);
            paymentTermId = defaultPaymentTerm == null ? 0 : defaultPaymentTerm.getC_PaymentTerm_ID();
        }
        if (paymentTermId <= 0) {
            throw new AdempiereException("No existe una condición de pago para la factura.");
        }
        invoice.setC_PaymentTerm_ID(paymentTermId);
        if (customer.getPaymentRule() != null) {
            invoice.setPaymentRule(customer.getPaymentRule());
        }
        // The sales representative is the user running the request, taken from the context.
        invoice.setSalesRep_ID(Env.getAD_User_ID(ctx));
        // Tagging the invoice with the order is what lets later calls find it through
        // AJ_WorkshopOrder_ID, even after the order's C_Invoice_ID points elsewhere.
        invoice.set_ValueOfColumn("AJ_WorkshopOrder_ID", Integer.valueOf(orderId));
        invoice.setDateInvoiced(today);
        invoice.setDateAcct(today);
        invoice.setDescription(
                "Servicios y materiales de OT " + text(order.get_Value("DocumentNo"), String.valueOf(orderId)));
        WorkshopPolicy.record(ctx, invoice, true);
        // The header is saved before any lines so that it has a C_Invoice_ID the lines can
        // reference.
        invoice.saveEx();
        int copiedLines = addActivityLines(ctx, order, invoice, trxName);
        copiedLines += addMaterialLines(ctx, order, invoice, trxName);
        // The header is already saved in trxName; this exception leaves undoing it to the rollback
        // of that transaction.
        if (copiedLines == 0) {
            throw new AdempiereException(
                    "La OT no tiene horas de trabajo ni materiales con cantidad para facturar.");
        }
        // Taxes are computed only after every line exists; a false result aborts the whole
        // invoice.
        if (!invoice.calculateTaxTotal()) {
            throw new AdempiereException("No fue posible calcular los impuestos de la factura.");
        }
        invoice.saveEx();
        order.set_ValueOfColumn("C_Invoice_ID", Integer.valueOf(invoice.getC_Invoice_ID()));
        order.saveEx();
        // Lines with PriceActual 0 are counted only for a warning in the order event; they do not
        // stop the invoice.
        int missingPriceLines = DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM adempiere.C_InvoiceLine WHERE C_Invoice_ID=? AND PriceActual=0",
                Integer.valueOf(invoice.get_ID()));
        WorkshopPolicy.event(ctx, orderId,
                "Factura borrador " + invoice.getDocumentNo() + " creada."
                        + (missingPriceLines > 0
                                ? " Revisa " + missingPriceLines + " líneas sin precio antes de completarla."
                                : ""),
                trxName);
        return invoice.getC_Invoice_ID();
    }

    /**
     * Return the invoice, inventory, requisition and purchase-order documents linked to the order that the current
     * role may access.
     */
    public static List<DocumentLink> links(Properties ctx, int orderId, String trxName) {
        // Unlike invoice, this opens the order for reading only, and every column check below
        // passes false.
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trxName, false, false);
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "C_Invoice_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID", "M_InventoryLine_ID",
                "M_RequisitionLine_ID");
        WorkshopPolicy.columns(ctx, "M_InventoryLine", false, "M_Inventory_ID");
        WorkshopPolicy.columns(ctx, "M_RequisitionLine", false, "M_Requisition_ID", "C_OrderLine_ID");
        WorkshopPolicy.columns(ctx, "C_OrderLine", false, "C_Order_ID");
        List<DocumentLink> result = new ArrayList<DocumentLink>();
        // Holds "table#id" tokens so a document reached through several material lines appears
        // once, in first-seen order.
        Set<String> added = new LinkedHashSet<String>();
        // Each SELECT DISTINCT returns one row per linked line (child_id), so a document with
        // several lines appears several times; the invoice branch has child_id 0. Client and
        // organization are compared on every joined header, and inactive rows are dropped.
        String sql =
                "SELECT 'Factura' type,'C_Invoice' table_name,i.C_Invoice_ID id,i.DocumentNo,i.DocStatus,0 child_id "
                        + "FROM adempiere.C_Invoice i WHERE i.C_Invoice_ID=? AND i.AD_Client_ID=? AND i.AD_Org_ID=? "
                    + "UNION ALL SELECT DISTINCT 'Consumo interno','M_Inventory',i.M_Inventory_ID,i.DocumentNo,i.DocStatus,il.M_InventoryLine_ID "
                        + "FROM adempiere.AJ_WorkshopActivity a "
                        + "JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID "
                        + "JOIN adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID "
                        + "JOIN adempiere.M_Inventory i ON i.M_Inventory_ID=il.M_Inventory_ID "
                        + "WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? "
                        + "AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID "
                        + "AND il.AD_Client_ID=a.AD_Client_ID AND i.AD_Client_ID=a.AD_Client_ID "
                        + "AND i.AD_Org_ID=a.AD_Org_ID AND a.IsActive='Y' AND m.IsActive='Y' "
                        + "AND il.IsActive='Y' AND i.IsActive='Y' "
                    + "UNION ALL SELECT DISTINCT 'Solicitud de compra','M_Requisition',r.M_Requisition_ID,r.DocumentNo,r.DocStatus,rl.M_RequisitionLine_ID "
                        + "FROM adempiere.AJ_WorkshopActivity a "
                        + "JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID "
                        + "JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID "
                        + "JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "
                        + "WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? "
                        + "AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID "
                        + "AND rl.AD_Client_ID=a.AD_Client_ID AND r.AD_Client_ID=a.AD_Client_ID "
                        + "AND r.AD_Org_ID=a.AD_Org_ID AND a.IsActive='Y' AND m.IsActive='Y' "
                        + "AND rl.IsActive='Y' AND r.IsActive='Y' "
                    + "UNION ALL SELECT DISTINCT 'Orden de compra','C_Order',po.C_Order_ID,po.DocumentNo,po.DocStatus,ol.C_OrderLine_ID "
                        + "FROM adempiere.AJ_WorkshopActivity a "
                        + "JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID "
                        + "JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID "
                        + "JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID "
                        + "JOIN adempiere.C_Order po ON po.C_Order_ID=ol.C_Order_ID "
                        + "WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? "
                        + "AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID "
                        + "AND rl.AD_Client_ID=a.AD_Client_ID AND ol.AD_Client_ID=a.AD_Client_ID "
                        + "AND po.AD_Client_ID=a.AD_Client_ID AND po.AD_Org_ID=a.AD_Org_ID "
                        + "AND po.IsSOTrx='N' AND a.IsActive='Y' AND m.IsActive='Y' "
                        + "AND rl.IsActive='Y' AND ol.IsActive='Y' AND po.IsActive='Y'";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            int parameter = 1;
            // Parameters follow the UNION order: positions 1–3 belong to the invoice branch and
            // positions 4–6, 7–9 and 10–12 to the three line branches, twelve in all. An order
            // with no linked invoice binds 0, so that branch returns no row.
            ps.setInt(parameter++, order.get_ValueAsInt("C_Invoice_ID"));
            ps.setInt(parameter++, order.getAD_Client_ID());
            ps.setInt(parameter++, order.getAD_Org_ID());
            for (int source = 0; source < 3; source++) {
                ps.setInt(parameter++, orderId);
                ps.setInt(parameter++, order.getAD_Client_ID());
                ps.setInt(parameter++, order.getAD_Org_ID());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("table_name");
                    int recordId = rs.getInt("id");
                    String token = tableName + '#' + recordId;
                    // A token is added only after a row passes the access checks, so if one line
                    // of a document is rejected, a later accessible line of the same document can
                    // still add it.
                    if (added.contains(token)) {
                        continue;
                    }
                    // Documents or workshop rows the role may not access are skipped.
                    int childId = rs.getInt("child_id");
                    try {
                        if (childId > 0) {
                            // Skipped for the invoice row, whose child_id is 0; for the other rows
                            // the specific workshop-linked line is checked through the table that
                            // childTable returns.
                            authorizedChild(ctx, childTable(tableName), childId, trxName);
                        }
                        // The Boolean is TRUE for invoices and FALSE for purchase orders, matching
                        // the IsSOTrx side each query selects, and null for inventory and
                        // requisition documents.
                        WorkshopPolicy.nativeDocument(ctx, tableName, recordId, false,
                                "C_Invoice".equals(tableName) ? Boolean.TRUE : "C_Order".equals(tableName) ? Boolean.FALSE : null,
                                trxName);
                    } catch (AdempiereException invisible) {
                        continue;
                    }
                    added.add(token);
                    result.add(new DocumentLink(rs.getString("type"), tableName, recordId,
                            rs.getString("DocumentNo"), rs.getString("DocStatus")));
                }
            }
        } catch (RuntimeException permission) {
            throw permission;
        } catch (Exception error) {
            throw new AdempiereException("No fue posible consultar los documentos de la OT.", error);
        }
        return result;
    }

    /** Return the workshop supply documents matching the search and status, for every table. */
    public static List<WorkshopService.Row> documents(Properties ctx, String search, String type) {
        // Delegates to supplyDocuments with an empty string as its fourth argument.
        return supplyDocuments(ctx, search, type, "");
    }

	/*
	 * Lists ERP documents tied to workshop orders for one of four document tables, returning one
	 * display row per document and work order. documents checks the requested table and sends
	 * requisitions and purchase orders to supplyDocuments, and internal-use inventories and sales
	 * invoices to linkedDocuments. Both paths call WorkshopPolicy for the tables, columns and document
	 * types they read, then run one query scoped to the context client. They skip rows the role cannot
	 * reach by org or record, merge line-level rows by document and work order, and filter by status
	 * scope, keeping at most 201 rows.
	 */

	/**
	 * A null table becomes "" and fails the membership test, so every call either throws
	 * IllegalArgumentException or gets a list from one of the two private paths.
	 */
	public static List<WorkshopService.Row> documents(Properties ctx, String search, String status, String table) {
		String requested = table == null ? "" : table.trim();
		// Only these document tables can be listed.
		if (!Arrays.asList(
			"M_Requisition",
			"C_Order",
			"M_Inventory",
			"C_Invoice").contains(requested))
			throw new IllegalArgumentException("Tipo documental no disponible.");
		// Requisitions and purchase orders share one query because a purchase order is reached
		// only through a requisition line's C_OrderLine_ID.
		if ("M_Requisition".equals(requested)
				|| "C_Order".equals(requested))
			return supplyDocuments(ctx, search, status, requested);
		return linkedDocuments(ctx, search, status, requested);
	}

	private static List<WorkshopService.Row> supplyDocuments(Properties ctx, String search, String status,
			String table) {
		// Each call names exactly the tables and columns the SQL below joins or selects, so a new
		// column in the query needs a matching entry here.
		WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "DocumentNo",
				"AD_Org_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
				"AJ_WorkshopOrder_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
				"AJ_WorkshopActivity_ID",
				"M_RequisitionLine_ID");
		WorkshopPolicy.columns(ctx, "M_Requisition", false,
				"DocumentNo", "DocStatus", "IsApproved", "Description");
		WorkshopPolicy.columns(ctx, "M_RequisitionLine", false,
				"M_Requisition_ID",
				"C_OrderLine_ID",
				"C_BPartner_ID", "Qty");
		WorkshopPolicy.columns(ctx, "C_Order", false,
				"DocumentNo", "DocStatus", "C_BPartner_ID",
				"Description", "IsSOTrx");
		WorkshopPolicy.columns(ctx, "C_OrderLine", false,
				"C_Order_ID", "QtyOrdered", "QtyDelivered");
		WorkshopPolicy.columns(ctx, "C_BPartner", false,
				"Name");
		WorkshopPolicy.nativeDocument(ctx, "M_Requisition", 0, false, null);
		// Boolean.FALSE goes with the query's po.IsSOTrx='N' filter, which restricts this path to
		// purchase-side orders.
		WorkshopPolicy.nativeDocument(ctx, "C_Order", 0, false, Boolean.FALSE);
		String scope = documentScope(status);
		String term = search == null ? "" : search.trim();
		// The CTE unions requisition lines and purchase order lines reached from workshop
		// materials. Every joined record must share the work order's client and org, and the
		// partner is joined only at org 0 or the order's org. Otherwise partnerorg is 0 and a
		// fallback provider text is used. A requisition line is 'complete' once its order line has
		// delivered at least its Qty. Only a completed, approved requisition line with a partner
		// and no order line yet is eligible.
		String sql = "WITH docs AS ("
			+ "SELECT 'Solicitud de compra' type,'M_Requisition' table_name,r.M_Requisition_ID id,"
			+ "r.DocumentNo,r.DocStatus,o.AJ_WorkshopOrder_ID otid,o.DocumentNo otno,o.AD_Org_ID,"
			+ "a.AJ_WorkshopActivity_ID activityid,m.AJ_WorkshopMaterial_ID materialid,"
			+ "rl.M_RequisitionLine_ID childid,rl.C_BPartner_ID partnerid,"
			+ "COALESCE(bp.AD_Org_ID,0) partnerorg,COALESCE(bp.Name,'Sin proveedor sugerido') provider,"
			+ "COALESCE(r.Description,'') description,"
			+ "CASE WHEN rl.C_OrderLine_ID IS NOT NULL AND COALESCE(ol.QtyDelivered,0)>=rl.Qty THEN 'complete' "
			+ "WHEN r.DocStatus='CO' AND r.IsApproved='Y' THEN 'approved' ELSE 'pending' END linescope,"
			+ "CASE WHEN r.DocStatus='CO' AND r.IsApproved='Y' "
			+ "AND rl.C_OrderLine_ID IS NULL AND rl.C_BPartner_ID>0 THEN 'Y' ELSE 'N' END eligible"
			+ " FROM adempiere.AJ_WorkshopOrder o"
			+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID"
			+ " JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID"
			+ " JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID"
			+ " JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID"
			+ " LEFT JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID"
			+ " LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=rl.C_BPartner_ID"
			+ " AND bp.AD_Client_ID=o.AD_Client_ID AND bp.AD_Org_ID IN (0,o.AD_Org_ID)"
			+ " WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND a.IsActive='Y' AND m.IsActive='Y'"
			+ " AND rl.IsActive='Y' AND r.IsActive='Y' AND a.AD_Client_ID=o.AD_Client_ID"
			+ " AND a.AD_Org_ID=o.AD_Org_ID AND m.AD_Client_ID=o.AD_Client_ID"
			+ " AND m.AD_Org_ID=o.AD_Org_ID AND rl.AD_Client_ID=o.AD_Client_ID"
			+ " AND rl.AD_Org_ID=o.AD_Org_ID AND r.AD_Client_ID=o.AD_Client_ID"
			+ " AND r.AD_Org_ID=o.AD_Org_ID"
			+ " UNION ALL"
			+ " SELECT 'Orden de compra','C_Order',po.C_Order_ID,po.DocumentNo,po.DocStatus,"
			+ "o.AJ_WorkshopOrder_ID,o.DocumentNo,o.AD_Org_ID,a.AJ_WorkshopActivity_ID,"
			+ "m.AJ_WorkshopMaterial_ID,ol.C_OrderLine_ID,po.C_BPartner_ID,"
			+ "COALESCE(bp.AD_Org_ID,0),COALESCE(bp.Name,'Sin proveedor'),COALESCE(po.Description,''),"
			+ "CASE WHEN po.DocStatus IN ('CO','CL') AND COALESCE(ol.QtyDelivered,0)>=ol.QtyOrdered "
			+ "THEN 'complete' WHEN po.DocStatus IN ('CO','CL') THEN 'approved' ELSE 'pending' END,'N'"
			+ " FROM adempiere.AJ_WorkshopOrder o"
			+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID"
			+ " JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID"
			+ " JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID"
			+ " JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID"
			+ " JOIN adempiere.C_Order po ON po.C_Order_ID=ol.C_Order_ID"
			+ " LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=po.C_BPartner_ID"
			+ " AND bp.AD_Client_ID=o.AD_Client_ID AND bp.AD_Org_ID IN (0,o.AD_Org_ID)"
			+ " WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND a.IsActive='Y' AND m.IsActive='Y'"
			+ " AND rl.IsActive='Y' AND ol.IsActive='Y' AND po.IsActive='Y'"
			+ " AND po.IsSOTrx='N' AND a.AD_Client_ID=o.AD_Client_ID"
			+ " AND a.AD_Org_ID=o.AD_Org_ID AND m.AD_Client_ID=o.AD_Client_ID"
			+ " AND m.AD_Org_ID=o.AD_Org_ID AND rl.AD_Client_ID=o.AD_Client_ID"
			+ " AND rl.AD_Org_ID=o.AD_Org_ID AND ol.AD_Client_ID=o.AD_Client_ID"
			+ " AND ol.AD_Org_ID=o.AD_Org_ID AND po.AD_Client_ID=o.AD_Client_ID"
			+ " AND po.AD_Org_ID=o.AD_Org_ID)"
			+ " SELECT * FROM docs WHERE (?='' OR table_name=?)"
			+ " AND (?='' OR DocumentNo ILIKE ? OR otno ILIKE ?"
			+ " OR provider ILIKE ? OR description ILIKE ?)"
			+ " ORDER BY DocumentNo DESC,id DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1001";
		// The LinkedHashMap keeps the SQL order, newest DocumentNo first, while merging lines into
		// one row per key.
		Map<String, WorkshopService.Row> authorized = new LinkedHashMap<>();
		MRole role = WorkshopPolicy.require(ctx, false);
		// Table IDs are resolved once, before the loop, for the per-row record access checks.
		int otTableId = MTable.getTable_ID("AJ_WorkshopOrder");
		int activityTableId = MTable.getTable_ID("AJ_WorkshopActivity");
		int materialTableId = MTable.getTable_ID("AJ_WorkshopMaterial");
		int requisitionTableId = MTable.getTable_ID(
				"M_Requisition");
		int requisitionLineTableId = MTable.getTable_ID(
				"M_RequisitionLine");
		int orderTableId = MTable.getTable_ID(
				"C_Order");
		int orderLineTableId = MTable.getTable_ID(
				"C_OrderLine");
		int partnerTableId = MTable.getTable_ID(
				"C_BPartner");
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// Nine placeholders in order: the client twice, once per union half, then the table
			// twice, the raw term once, and the %term% pattern four times.
			int i = 1;
			ps.setInt(i++, Env.getAD_Client_ID(ctx));
			ps.setInt(i++, Env.getAD_Client_ID(ctx));
			// table is always M_Requisition or C_Order here, so the table_name filter keeps just
			// one half of the union.
			ps.setString(i++, table);
			ps.setString(i++, table);
			// The raw term feeds the ?='' test, so an empty search matches every row without using
			// the ILIKE patterns.
			ps.setString(i++, term);
			for (int index = 0; index < 4; index++)
				ps.setString(i++, "%" + term + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt("id");
					int otId = rs.getInt("otid");
					String sourceTable = rs.getString("table_name");
					// Any table_name other than M_Requisition is treated as C_Order, which holds
					// because the union yields only these two values.
					boolean requisition = "M_Requisition".equals(sourceTable);
					int nativeTableId = requisition ? requisitionTableId : orderTableId;
					int childTableId = requisition ? requisitionLineTableId : orderLineTableId;
					int partnerId = rs.getInt("partnerid");
					int partnerOrgId = rs.getInt("partnerorg");
					// A row is dropped unless the role reaches the work order's org, the partner's
					// org and every record on the path from work order to document line. The
					// partner checks run only when a partner is set.
					if (!role.isOrgAccess(rs.getInt("AD_Org_ID"), false)
							|| (partnerId > 0 && !role.isOrgAccess(partnerOrgId, false))
							|| !role.isRecordAccess(otTableId, otId, true)
							|| !role.isRecordAccess(activityTableId, rs.getInt("activityid"), true)
							|| !role.isRecordAccess(materialTableId, rs.getInt("materialid"), true)
							|| !role.isRecordAccess(childTableId, rs.getInt("childid"), true)
							|| !role.isRecordAccess(nativeTableId, id, true)
							|| (partnerId > 0 && !role.isRecordAccess(partnerTableId, partnerId, true)))
						continue;
					// One row per document and work order; further lines only merge scope and eligibility.
					String key = sourceTable + "#" + id + "#" + otId;
					// Example: requisition 1000 with three material lines for work order 55 gives
					// three SQL rows but one entry under "M_Requisition#1000#55". The later rows
					// only update scope and eligible.
					WorkshopService.Row existing = authorized.get(key);
					if (existing == null) {
						existing = new WorkshopService.Row();
						existing.put("type", rs.getString("type"));
						existing.put("table", sourceTable);
						existing.put("id", id);
						existing.put("documentno", rs.getString("DocumentNo"));
						existing.put("docstatus", rs.getString("DocStatus"));
						existing.put("otid", otId);
						existing.put("otno", rs.getString("otno"));
						String provider = rs.getString("provider");
						String description = rs.getString("description");
						existing.put("provider", provider);
						// A blank description falls back to the provider text, so a row always
						// shows at least the partner name or its fallback label.
						existing.put("description", description == null || description.trim().isEmpty()
								? provider
								: description.trim() + optional(" · ", provider));
						existing.put("scope", rs.getString("linescope"));
						existing.put("eligible", rs.getString("eligible"));
						authorized.put(key, existing);
					} else {
						existing.put("scope", mergeScope(existing.text("scope"),
								rs.getString("linescope")));
						// Eligibility is sticky: once any line of the document is eligible, later
						// 'N' lines cannot clear it.
						if ("Y".equals(rs.getString("eligible")))
							existing.put("eligible", "Y");
					}
				}
			}
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked ones, such as SQL errors, are
			// wrapped with a workshop-specific message.
			throw e instanceof RuntimeException runtime
				? runtime
				: new AdempiereException("No fue posible consultar el abastecimiento del taller.", e);
		}
		// The role is required again after the query; its result is not used here.
		WorkshopPolicy.require(ctx, false);
		List<WorkshopService.Row> rows = new ArrayList<>();
		for (WorkshopService.Row row : authorized.values()) {
			String rowScope = row.text("scope");
			// 'all' keeps every row. 'pending' keeps anything not 'complete', so approved rows are
			// included. Any other scope must equal the row's merged scope exactly.
			boolean matches = "all".equals(scope)
				|| ("pending".equals(scope) && !"complete".equals(rowScope))
				|| scope.equals(rowScope);
			if (matches) rows.add(row);
			// The SQL limit of 1001 counts line rows before merging, while this cap of 201 counts
			// merged, filtered rows.
			if (rows.size() == 201) break;
		}
		return rows;
	}

	/**
	 * Unlike supplyDocuments, rows here are never eligible, and repeated keys keep only the first
	 * SQL row.
	 */
	private static List<WorkshopService.Row> linkedDocuments(Properties ctx, String search, String status,
			String table) {
		WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "DocumentNo",
				"AD_Org_ID");
		String scope = documentScope(status);
		String term = search == null ? "" : search.trim();
		// Any table other than M_Inventory falls to the invoice branch; documents only ever passes
		// C_Invoice here.
		boolean inventory = "M_Inventory".equals(table);
		String sql;
		if (inventory) {
			WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
					"AJ_WorkshopOrder_ID");
			WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
					"AJ_WorkshopActivity_ID",
					"M_InventoryLine_ID");
			WorkshopPolicy.columns(ctx, "M_Inventory", false, "DocumentNo", "DocStatus",
					"Description");
			WorkshopPolicy.columns(ctx, "M_InventoryLine", false, "M_Inventory_ID");
			WorkshopPolicy.nativeDocument(ctx, "M_Inventory", 0, false, null);
			// Inventory documents are found through workshop material lines. The scope comes from
			// the header DocStatus alone: VO or RE is 'historical', CO or CL is 'complete', AP is
			// 'approved', and anything else is 'pending'.
			sql = """
				SELECT 'Consumo interno' type,'M_Inventory' table_name,i.M_Inventory_ID id,
				i.DocumentNo,i.DocStatus,o.AJ_WorkshopOrder_ID otid,o.DocumentNo otno,o.AD_Org_ID,
				a.AJ_WorkshopActivity_ID activityid,m.AJ_WorkshopMaterial_ID materialid,
				il.M_InventoryLine_ID childid,0 partnerid,0 partnerorg,'' provider,
				COALESCE(i.Description,'') description,
				CASE WHEN i.DocStatus IN ('VO','RE') THEN 'historical'
				WHEN i.DocStatus IN ('CO','CL') THEN 'complete'
				WHEN i.DocStatus='AP' THEN 'approved' ELSE 'pending' END linescope,'N' eligible
				FROM adempiere.AJ_WorkshopOrder o
				JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID
				JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID
				JOIN adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID
				JOIN adempiere.M_Inventory i ON i.M_Inventory_ID=il.M_Inventory_ID
				WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND a.IsActive='Y' AND m.IsActive='Y'
				AND il.IsActive='Y' AND i.IsActive='Y' AND a.AD_Client_ID=o.AD_Client_ID
				AND a.AD_Org_ID=o.AD_Org_ID AND m.AD_Client_ID=o.AD_Client_ID
				AND m.AD_Org_ID=o.AD_Org_ID AND il.AD_Client_ID=o.AD_Client_ID
				AND il.AD_Org_ID=o.AD_Org_ID AND i.AD_Client_ID=o.AD_Client_ID
				AND i.AD_Org_ID=o.AD_Org_ID
				AND (?='' OR i.DocumentNo ILIKE ? OR o.DocumentNo ILIKE ? OR i.Description ILIKE ?)
				ORDER BY i.DocumentNo DESC,i.M_Inventory_ID DESC """ + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 201";
		} else {
			WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false,
					"C_Invoice_ID");
			WorkshopPolicy.columns(ctx, "C_Invoice", false, "DocumentNo", "DocStatus",
					"Description", "C_BPartner_ID", "IsSOTrx");
			WorkshopPolicy.columns(ctx, "C_BPartner",
					false, "Name");
			// Boolean.TRUE goes with the query's inv.IsSOTrx='Y', so only sales invoices are
			// listed.
			WorkshopPolicy.nativeDocument(ctx, "C_Invoice", 0, false, Boolean.TRUE);
			// An invoice links directly from the work order's C_Invoice_ID. Activity, material and
			// child ids are therefore returned as 0, which skips their access checks below.
			sql = """
				SELECT 'Factura de venta' type,'C_Invoice' table_name,inv.C_Invoice_ID id,
				inv.DocumentNo,inv.DocStatus,o.AJ_WorkshopOrder_ID otid,o.DocumentNo otno,o.AD_Org_ID,
				0 activityid,0 materialid,0 childid,inv.C_BPartner_ID partnerid,
				COALESCE(bp.AD_Org_ID,0) partnerorg,COALESCE(bp.Name,'') provider,
				COALESCE(inv.Description,'') description,
				CASE WHEN inv.DocStatus IN ('VO','RE') THEN 'historical'
				WHEN inv.DocStatus IN ('CO','CL') THEN 'complete'
				WHEN inv.DocStatus='AP' THEN 'approved' ELSE 'pending' END linescope,'N' eligible
				FROM adempiere.AJ_WorkshopOrder o
				JOIN adempiere.C_Invoice inv ON inv.C_Invoice_ID=o.C_Invoice_ID
				LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=inv.C_BPartner_ID
				AND bp.AD_Client_ID=o.AD_Client_ID AND bp.AD_Org_ID IN (0,o.AD_Org_ID)
				WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND inv.IsActive='Y' AND inv.IsSOTrx='Y'
				AND inv.AD_Client_ID=o.AD_Client_ID AND inv.AD_Org_ID=o.AD_Org_ID
				AND (?='' OR inv.DocumentNo ILIKE ? OR o.DocumentNo ILIKE ?
				OR bp.Name ILIKE ? OR inv.Description ILIKE ?)
				ORDER BY inv.DocumentNo DESC,inv.C_Invoice_ID DESC """ + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 201";
		}
		Map<String, WorkshopService.Row> authorized = new LinkedHashMap<>();
		MRole role = WorkshopPolicy.require(ctx, false);
		int otTableId = MTable.getTable_ID("AJ_WorkshopOrder");
		int activityTableId = MTable.getTable_ID("AJ_WorkshopActivity");
		int materialTableId = MTable.getTable_ID("AJ_WorkshopMaterial");
		int nativeTableId = MTable.getTable_ID(table);
		// The invoice path has no child table; its id 0 is never used, because childid is always 0
		// there.
		int childTableId = inventory ? MTable.getTable_ID("M_InventoryLine") : 0;
		int partnerTableId = MTable.getTable_ID(
				"C_BPartner");
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// Inventory binds five placeholders (client, term, three patterns); the invoice path
			// binds six, with one more pattern for the partner name.
			int i = 1;
			ps.setInt(i++, Env.getAD_Client_ID(ctx));
			ps.setString(i++, term);
			ps.setString(i++, "%" + term + "%");
			ps.setString(i++, "%" + term + "%");
			// This extra pattern fills the invoice query's bp.Name test; the final pattern always
			// matches the description.
			if (!inventory)
				ps.setString(i++, "%" + term + "%");
			ps.setString(i++, "%" + term + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt("id");
					int otId = rs.getInt("otid");
					int activityId = rs.getInt("activityid");
					int materialId = rs.getInt("materialid");
					int childId = rs.getInt("childid");
					int partnerId = rs.getInt("partnerid");
					int partnerOrgId = rs.getInt("partnerorg");
					// The activity, material and child checks run only for positive ids. The
					// partner's org and record are checked only when an invoice carries a partner.
					if (!role.isOrgAccess(rs.getInt("AD_Org_ID"), false)
							|| !role.isRecordAccess(otTableId, otId, true)
							|| (activityId > 0
									&& !role.isRecordAccess(activityTableId, activityId, true))
							|| (materialId > 0
									&& !role.isRecordAccess(materialTableId, materialId, true))
							|| (childId > 0 && !role.isRecordAccess(childTableId, childId, true))
							|| !role.isRecordAccess(nativeTableId, id, true)
							|| (partnerId > 0 && (!role.isOrgAccess(partnerOrgId, false)
							|| !role.isRecordAccess(partnerTableId, partnerId, true))))
						continue;
					// Inventory gives one SQL row per line, so a document with several lines for
					// the same work order keeps only its first row.
					String key = table + "#" + id + "#" + otId;
					WorkshopService.Row existing = authorized.get(key);
					if (existing == null) {
						existing = new WorkshopService.Row();
						existing.put("type", rs.getString("type"));
						existing.put("table", table);
						existing.put("id", id);
						existing.put("documentno", rs.getString("DocumentNo"));
						existing.put("docstatus", rs.getString("DocStatus"));
						existing.put("otid", otId);
						existing.put("otno", rs.getString("otno"));
						String provider = rs.getString("provider");
						String description = rs.getString("description");
						existing.put("provider", provider);
						existing.put("description", description == null || description.trim().isEmpty()
								? provider
								: description.trim() + optional(" · ", provider));
						existing.put("scope", rs.getString("linescope"));
						// Neither document type here offers eligibility, so the value is fixed at
						// 'N'.
						existing.put("eligible", "N");
						authorized.put(key, existing);
					}
				}
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException runtime
				? runtime
				: new AdempiereException("No fue posible consultar los documentos ERP del taller.", e);
		}
		WorkshopPolicy.require(ctx, false);
		List<WorkshopService.Row> rows = new ArrayList<>();
		for (WorkshopService.Row row : authorized.values()) {
			String rowScope = row.text("scope");
			// Scopes match exactly here, so 'pending' excludes approved documents, unlike the
			// supply path.
			if ("all".equals(scope) || scope.equals(rowScope)) rows.add(row);
			if (rows.size() == 201) break;
		}
		return rows;
	}

	/*
	 * Drives the native requisition and purchase-order documents behind workshop orders, always inside
	 * a transaction the caller names. approveReq locks a requisition's lines, confirms each one hangs
	 * off an active workshop material, activity and order, and then completes the requisition and logs
	 * an event on each workshop order. eligibleRequisitionLines lists the approved, not yet ordered
	 * requisition lines of one workshop order. purchaseOrders takes such a selection, re-validates and
	 * locks each line, groups the lines, and runs the standard requisition-to-PO process once per
	 * group. It then forces each order line's quantities to the summed requisition quantities and
	 * recalculates the orders, with WorkshopPolicy checks before every read or write.
	 */
	/**
	 * Normalizes a status filter: null or blank becomes "pending", anything else is trimmed and
	 * lower-cased, so " Approved " yields "approved". Any value outside pending, approved,
	 * complete and all raises IllegalArgumentException.
	 */
	private static String documentScope(String status){
		String scope=status!=null&&!status.trim().isEmpty()?status.trim().toLowerCase():"pending";
		if(!Arrays.asList(new String[]{"pending","approved","complete","all"}).contains(scope))
			throw new IllegalArgumentException("Filtro documental no disponible.");
		return scope;
	}
	/**
	 * Completes a drafted requisition whose every active line is tied to active workshop records,
	 * and returns the same id. Every check runs before processIt, so a failing check leaves the
	 * document untouched in the caller's transaction.
	 */
	public static int approveReq(Properties ctx, int id, String tx) {
		requireTransaction(tx);
		WorkshopPolicy.nativeDocument(ctx, MRequisition.Table_Name, id, true,
				null, tx);
		WorkshopPolicy.columns(ctx, MRequisition.Table_Name, true,
				MRequisition.COLUMNNAME_C_DocType_ID,
				MRequisition.COLUMNNAME_DocStatus,
				MRequisition.COLUMNNAME_DocAction,
				MRequisition.COLUMNNAME_IsApproved);
		WorkshopPolicy.columns(ctx, MRequisitionLine.Table_Name, false,
				MRequisitionLine.COLUMNNAME_M_Requisition_ID,
				MRequisitionLine.COLUMNNAME_C_BPartner_ID);
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
				"AJ_WorkshopOrder_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
				"AJ_WorkshopActivity_ID",
				"M_RequisitionLine_ID");
		// Lock the requisition's lines while validating the workshop chain.
		String sql = "SELECT o.AJ_WorkshopOrder_ID,a.AJ_WorkshopActivity_ID,"
				+ "m.AJ_WorkshopMaterial_ID,rl.M_RequisitionLine_ID,rl.C_BPartner_ID "
				+ "FROM adempiere.M_RequisitionLine rl JOIN "
				+ "adempiere.AJ_WorkshopMaterial m ON m.M_RequisitionLine_ID"
				+ "=rl.M_RequisitionLine_ID"
				+ " JOIN adempiere.AJ_WorkshopActivity a ON a."
				+ "AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " JOIN adempiere.AJ_WorkshopOrder o ON o."
				+ "AJ_WorkshopOrder_ID=a.AJ_WorkshopOrder_ID"
				+ " WHERE rl.M_Requisition_ID"
				+ "=? AND rl.AD_Client_ID"
				+ "=? AND rl.IsActive='Y'"
				+ " AND m.IsActive='Y'"
				+ " AND a.IsActive='Y'"
				+ " AND o.IsActive"
				+ "='Y' FOR UPDATE OF rl";
		// A LinkedHashSet keeps each workshop order once, in first-seen order, even when several
		// lines or materials point to the same order.
		Set<Integer> orders = new LinkedHashSet<Integer>();
		try (PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,id);
			statement.setInt(2,Env.getAD_Client_ID(ctx));
			try (ResultSet result=statement.executeQuery()){
				while(result.next()){
					orders.add(result.getInt(1));
					authorizedChild(ctx,"AJ_WorkshopActivity",
							result.getInt(2),tx);
					authorizedChild(ctx,"AJ_WorkshopMaterial",
							result.getInt(3),tx);
					authorizedChild(ctx,MRequisitionLine.Table_Name,
							result.getInt(4),tx);
					// A partner id of zero or less means the line has no vendor yet, so only set
					// partners are checked.
					if(result.getInt(5)>0)
						authorizedChild(ctx,"C_BPartner",result.getInt(5),tx);
				}
			}
		} catch(Exception failure){
			// Runtime failures, including policy rejections, pass through unchanged, while checked
			// SQL errors are wrapped with a readable message.
			throw failure instanceof RuntimeException?(RuntimeException)failure
					:new AdempiereException(
							"No fue posible validar la solicitud de compra.",failure);
		}
		int lines=DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "
				+"adempiere.M_RequisitionLine WHERE "
				+"M_Requisition_ID=? AND "
				+"AD_Client_ID=? AND "
				+"IsActive='Y'",
				Integer.valueOf(id),Integer.valueOf(Env.getAD_Client_ID(ctx)));
		// Every active line of the requisition must belong to a workshop material.
		int linked=DB.getSQLValueEx(tx,"SELECT COUNT(DISTINCT rl."
				+"M_RequisitionLine_ID) FROM "
				+"adempiere.M_RequisitionLine rl JOIN "
				+"adempiere.AJ_WorkshopMaterial m ON m."
				+"M_RequisitionLine_ID=rl."
				+"M_RequisitionLine_ID WHERE rl."
				+"M_Requisition_ID=? AND rl."
				+"AD_Client_ID=? AND rl."
				+"IsActive='Y' AND m."
				+"IsActive='Y'",
				Integer.valueOf(id),Integer.valueOf(Env.getAD_Client_ID(ctx)));
		// An empty set means no active line reached an active workshop order, which covers a
		// missing, foreign-client or fully unlinked requisition.
		if(orders.isEmpty()||lines!=linked)
			throw new AdempiereException("La solicitud contiene líneas ajenas al taller o ya no está disponible.");
		for(Integer orderId:orders)
			WorkshopPolicy.requireOrder(ctx,orderId.intValue(),tx,true,true);
		MRequisition requisition=new MRequisition(ctx,id,tx);
		if(!MRequisition.DOCSTATUS_Drafted.equals(requisition.getDocStatus()))
			throw new AdempiereException("La solicitud debe estar en borrador para aprobarla.");
		// The role must be allowed the CO action on this client and document type before processIt
		// is attempted.
		requireAction(ctx,requisition.getAD_Client_ID(),requisition.getC_DocType_ID(),"CO");
		requisition.setDocAction("CO");
		// processIt can return true without reaching Completed, so the status is checked as well;
		// either failure surfaces the document's own process message when it has one.
		if(!requisition.processIt("CO")
				||!MRequisition.DOCSTATUS_Completed.equals(requisition.getDocStatus()))
			throw new AdempiereException(text(requisition.getProcessMsg(),"No fue posible aprobar la solicitud."));
		requisition.saveEx();
		for(Integer orderId:orders)
			WorkshopPolicy.event(ctx,orderId.intValue(),"Solicitud de compra "
					+requisition.getDocumentNo()+" aprobada.",tx);
		return id;
	}
	/**
	 * Returns at most 201 line ids, the same cap purchaseOrders accepts, in ascending line id
	 * order. Only lines of completed and approved requisitions, with a vendor and no order line
	 * yet, that belong to the workshop order's client and organization are listed.
	 */
	public static List<Integer> eligibleRequisitionLines(Properties ctx,int orderId,String transactionName){
		PO order=WorkshopPolicy.requireOrder(ctx,orderId,transactionName,false,false);
		WorkshopPolicy.columns(ctx,"AJ_WorkshopMaterial",false,"AJ_WorkshopActivity_ID","M_RequisitionLine_ID");
		WorkshopPolicy.columns(ctx,MRequisitionLine.Table_Name,false,MRequisitionLine.COLUMNNAME_M_Requisition_ID,MRequisitionLine.COLUMNNAME_C_BPartner_ID,MRequisitionLine.COLUMNNAME_C_OrderLine_ID);
		List<Integer> ids=new ArrayList<>();
		String sql="SELECT DISTINCT rl.M_RequisitionLine_ID,rl.M_Requisition_ID,rl.C_BPartner_ID FROM adempiere.AJ_WorkshopActivity a JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? AND a.IsActive='Y' AND m.IsActive='Y' AND rl.IsActive='Y' AND r.DocStatus='CO' AND r.IsApproved='Y' AND rl.C_OrderLine_ID IS NULL AND rl.C_BPartner_ID>0 ORDER BY rl.M_RequisitionLine_ID";
		try (PreparedStatement statement=DB.prepareStatement(sql,transactionName)){
			statement.setInt(1,orderId);
			statement.setInt(2,order.getAD_Client_ID());
			statement.setInt(3,order.getAD_Org_ID());
			try (ResultSet result=statement.executeQuery()){
				// result.next() runs before the size test, so the loop stops once 201 ids are
				// collected.
				while(result.next()&&ids.size()<201){
					int lineId=result.getInt(1);
					// Each row is re-authorized one by one, so a single forbidden line, partner or
					// requisition makes the whole listing fail instead of being silently dropped.
					authorizedChild(ctx,MRequisitionLine.Table_Name,lineId,transactionName);
					authorizedChild(ctx,"C_BPartner",result.getInt(3),transactionName);
					WorkshopPolicy.nativeDocument(ctx,MRequisition.Table_Name,result.getInt(2),false,null,transactionName);
					ids.add(Integer.valueOf(lineId));}
			}
		} catch(Exception failure){throw failure instanceof RuntimeException?(RuntimeException)failure:new AdempiereException("No fue posible listar las solicitudes aptas para OC.",failure);}
		return ids;
	}
	/**
	 * Selected lines must be 1 to 201 ids; the method returns the ids of the purchase orders that
	 * now hold them, in first-seen order.
	 */
	public static List<Integer> purchaseOrders(Properties ctx,List<Integer> requisitionLineIds,String transactionName){
		requireTransaction(transactionName);
		if(requisitionLineIds==null||requisitionLineIds.isEmpty()||requisitionLineIds.size()>201)
			throw new IllegalArgumentException("Selecciona entre 1 y 201 líneas de solicitud.");
		// Table-level permissions, passed with id 0, are checked before any row is read.
		WorkshopPolicy.nativeDocument(ctx,MRequisition.Table_Name,0,true,null,transactionName);
		WorkshopPolicy.nativeDocument(ctx,MOrder.Table_Name,0,true,Boolean.FALSE,transactionName);
		WorkshopPolicy.columns(ctx,MRequisitionLine.Table_Name,true,MRequisitionLine.COLUMNNAME_M_Requisition_ID,MRequisitionLine.COLUMNNAME_C_BPartner_ID,MRequisitionLine.COLUMNNAME_C_OrderLine_ID);
		Set<Integer> selected=new LinkedHashSet<>();Set<Integer> workshops=new LinkedHashSet<>();Map<String,List<Integer>> groups=new LinkedHashMap<>();
		WorkshopPolicy.columns(ctx,MRequisition.Table_Name,false,MRequisition.COLUMNNAME_DateRequired,MRequisition.COLUMNNAME_M_PriceList_ID,MRequisition.COLUMNNAME_M_Warehouse_ID);
		WorkshopPolicy.columns(ctx,MOrder.Table_Name,true,MOrder.COLUMNNAME_C_BPartner_ID,MOrder.COLUMNNAME_C_BPartner_Location_ID,MOrder.COLUMNNAME_M_Warehouse_ID,MOrder.COLUMNNAME_M_PriceList_ID,MOrder.COLUMNNAME_C_DocTypeTarget_ID,"DatePromised",MOrder.COLUMNNAME_Description);
		WorkshopPolicy.columns(ctx,MOrderLine.Table_Name,true,MOrderLine.COLUMNNAME_C_Order_ID,MOrderLine.COLUMNNAME_M_Product_ID,MOrderLine.COLUMNNAME_M_AttributeSetInstance_ID,MOrderLine.COLUMNNAME_QtyEntered,MOrderLine.COLUMNNAME_QtyOrdered,MOrderLine.COLUMNNAME_PriceEntered,MOrderLine.COLUMNNAME_PriceActual,MOrderLine.COLUMNNAME_C_UOM_ID,MOrderLine.COLUMNNAME_C_Tax_ID);
		for(Integer id:requisitionLineIds){
			// A null id becomes 0, which matches no row and therefore fails validation below.
			int requisitionId=id==null?0:id.intValue();int workshopId=0;
			String validation="SELECT rl.M_RequisitionLine_ID,o."
					+"AJ_WorkshopOrder_ID FROM adempiere.M_RequisitionLine rl JOIN "
					+"adempiere.M_Requisition r ON r.M_Requisition_ID=rl."
					+"M_Requisition_ID JOIN adempiere.AJ_WorkshopMaterial"
					+" m ON m.M_RequisitionLine_ID=rl."
					+"M_RequisitionLine_ID JOIN adempiere.AJ_WorkshopActivity"
					+" a ON a.AJ_WorkshopActivity_ID=m."
					+"AJ_WorkshopActivity_ID JOIN adempiere.AJ_WorkshopOrder"
					+" o ON o.AJ_WorkshopOrder_ID=a."
					+"AJ_WorkshopOrder_ID"
					+" WHERE rl.M_RequisitionLine_ID=? AND o."
					+"AD_Client_ID=? AND r."
					+"DocStatus='CO' AND r."
					+"IsApproved='Y' AND rl."
					+"IsActive='Y' AND rl."
					+"C_OrderLine_ID IS NULL AND rl."
					+"C_BPartner_ID>0 FOR UPDATE OF rl,r";
			// FOR UPDATE OF rl,r locks both the line and its requisition, so their status and
			// order link cannot change until the transaction ends.
			try (PreparedStatement statement=DB.prepareStatement(validation,transactionName)){
				statement.setInt(1,requisitionId);statement.setInt(2,Env.getAD_Client_ID(ctx));
				try (ResultSet result=statement.executeQuery()){
					while(result.next()){int foundWorkshop=result.getInt(2);
						// workshopId stays 0 when no row qualifies and becomes -1 when a line's
						// materials reach two different workshop orders, such as 7 and 9; both
						// cases are rejected just below.
						if(workshopId==0)workshopId=foundWorkshop;else if(workshopId!=foundWorkshop){workshopId=-1;break;}}
				}
			} catch(Exception validationFailure){throw validationFailure instanceof RuntimeException?(RuntimeException)validationFailure:new AdempiereException("No fue posible validar la solicitud seleccionada.",validationFailure);}
			if(workshopId<=0)throw new AdempiereException("Una solicitud cambió, no está aprobada o ya tiene OC.");
			WorkshopPolicy.requireOrder(ctx,workshopId,transactionName,true,true);
			MRequisitionLine line=new MRequisitionLine(ctx,requisitionId,transactionName);
			WorkshopPolicy.record(ctx,line,true);
			WorkshopPolicy.nativeDocument(ctx,MRequisition.Table_Name,line.getM_Requisition_ID(),true,null,transactionName);
			authorizedChild(ctx,"C_BPartner",line.getC_BPartner_ID(),transactionName);
			selected.add(Integer.valueOf(requisitionId));workshops.add(Integer.valueOf(workshopId));
			// Lines whose requisitions share organization, warehouse, price list and required
			// date, and that share a line vendor, get the same key. A key such as 11:50:118:101
			// followed by the date gathers them into one process run.
			MRequisition source=line.getParent();
			String key=source.getAD_Org_ID()+":"+source.getM_Warehouse_ID()+":"
					+line.getC_BPartner_ID()+":"+source.getM_PriceList_ID()+":"
					+source.getDateRequired();
			groups.computeIfAbsent(key,k->new ArrayList<>()).add(Integer.valueOf(requisitionId));
		}
		// Each group runs the PO-creation process separately, in the order its key first appeared.
		for(List<Integer> group:groups.values())createPurchaseGroup(ctx,group,transactionName);
		Set<Integer> orders=new LinkedHashSet<>();
		for(Integer requisitionLineId:selected){
			// After the process, every selected line must carry an order line; a line left
			// unlinked yields a non-positive value and aborts the whole selection.
			int orderId=DB.getSQLValueEx(transactionName,"SELECT ol.C_Order_ID FROM adempiere.M_RequisitionLine rl JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID WHERE rl.M_RequisitionLine_ID=?",requisitionLineId);
			if(orderId<=0)throw new AdempiereException("El proceso no vinculó todas las solicitudes.");
			WorkshopPolicy.nativeDocument(ctx,MOrder.Table_Name,orderId,false,Boolean.FALSE,transactionName);orders.add(Integer.valueOf(orderId));}
		// Quantities are corrected only after every group's process has run and every order id is
		// known.
		normalizePurchaseQuantities(ctx,selected,orders,transactionName);
		for(Integer workshopId:workshops)WorkshopPolicy.event(ctx,workshopId.intValue(),"Órdenes de compra creadas desde solicitudes aprobadas.",transactionName);
		return new ArrayList<>(orders);
	}
	/** Sets each purchase line's quantity to the sum of its source requisition
	 * lines and recalculates the created orders. */
	private static void normalizePurchaseQuantities(Properties ctx,
			Set<Integer> requisitionLineIds,Set<Integer> orderIds,
			String transactionName){
		// Several requisition lines can be consolidated into one order line, so their quantities
		// are summed per order line; for example, 3 and 2 on the same order line give 5.
		Map<Integer,java.math.BigDecimal> totals=new LinkedHashMap<>();
		for(Integer id:requisitionLineIds){MRequisitionLine requisitionLine=new MRequisitionLine(ctx,id.intValue(),transactionName);
			int orderLineId=requisitionLine.getC_OrderLine_ID();
			totals.merge(orderLineId,requisitionLine.getQty(),java.math.BigDecimal::add);}
		for(Map.Entry<Integer,java.math.BigDecimal> entry:totals.entrySet()){
			PurchaseLine purchaseLine=new PurchaseLine(ctx,entry.getKey().intValue(),transactionName);
			MOrder order=purchaseLine.getParent();
			WorkshopPolicy.record(ctx,purchaseLine,true);
			WorkshopPolicy.nativeDocument(ctx,MOrder.Table_Name,order.get_ID(),true,Boolean.FALSE,transactionName);
			// Only orders created in this call that are still unprocessed drafts may be edited.
			if(!orderIds.contains(Integer.valueOf(order.get_ID()))
					||!MOrder.DOCSTATUS_Drafted.equals(order.getDocStatus())
					||order.isProcessed())
				throw new AdempiereException("La orden de compra creada ya no es un borrador editable.");
			MProduct product=new MProduct(ctx,purchaseLine.getM_Product_ID(),transactionName);
			// Requested and ordered quantities must use the product's unit.
			if(purchaseLine.getC_UOM_ID()!=product.getC_UOM_ID())
				throw new AdempiereException("La unidad de compra difiere de la solicitud.");
			validateQuantity(product,entry.getValue());
			purchaseLine.setQtyEntered(entry.getValue());
			// Writes the same total into QtyOrdered after QtyEntered, so both columns hold the
			// requisition sum.
			purchaseLine.setDerivedQuantity(entry.getValue());
			purchaseLine.saveEx();
			// Re-reads both quantities after saveEx; compareTo ignores scale, so 5.00 still
			// matches 5, but any change made during the save aborts the call.
			if(purchaseLine.getQtyOrdered().compareTo(entry.getValue())!=0
					||purchaseLine.getQtyEntered().compareTo(entry.getValue())!=0)
				throw new AdempiereException("La cantidad de compra no coincide con las solicitudes.");
		}
		// Tax and totals are recalculated once per order, after all of its lines carry their final
		// quantities.
		for(Integer orderId:orderIds){MOrder order=new MOrder(ctx,orderId.intValue(),transactionName);
			if(!order.calculateTaxTotal())throw new AdempiereException("No fue posible calcular la orden de compra.");
			order.saveEx();}
	}
	/** Order line whose QtyOrdered can be set directly. */
	private static final class PurchaseLine extends MOrderLine {
		private static final long serialVersionUID=1L;
		PurchaseLine(Properties ctx,int id,String transactionName){
			super(ctx,id,transactionName);
		}
		/**
		 * Used only by normalizePurchaseQuantities, where the post-save comparison confirms the
		 * value was kept.
		 */
		void setDerivedQuantity(java.math.BigDecimal quantity){
			set_ValueNoCheck(COLUMNNAME_QtyOrdered,quantity);
		}
	}
	/**
	 * Runs the requisition-to-PO process for one group of line ids. Every line in the group shares
	 * the key's organization, so the first line's requisition decides the document type.
	 */
	private static void createPurchaseGroup(Properties ctx,List<Integer> group,String transactionName){
		MRequisitionLine first=new MRequisitionLine(ctx,group.get(0).intValue(),transactionName);
		// The document type comes from the organization's purchasing
		// configuration; sales types are rejected.
		int documentTypeId=purchaseDocumentType(ctx,first.getParent().getAD_Org_ID(),transactionName);
		// The role from WorkshopPolicy.require must have explicit access to the process; a null
		// answer counts as no access.
		int processId=RequisitionPOCreateAbstract.getProcessId();MRole role=WorkshopPolicy.require(ctx,true);
		if(!Boolean.TRUE.equals(role.getProcessAccess(processId)))throw new AdempiereException("Tu rol no permite crear órdenes desde solicitudes.");
		// Store the parameters on a process instance.
		MPInstance instance=new MPInstance(ctx,processId,0);instance.saveEx();
		MPInstancePara consolidate=new MPInstancePara(instance,10);
		consolidate.setParameter("ConsolidateDocument",true);consolidate.saveEx();
		MPInstancePara purchaseType=new MPInstancePara(instance,20);
		purchaseType.setParameter("C_DocType_ID",documentTypeId);purchaseType.saveEx();
		ProcessInfo info=new ProcessInfo("Crear OC desde solicitudes del taller",processId);
		// Pass the configured type explicitly.
		info.setParameter(new ProcessInfoParameter[]{new ProcessInfoParameter("ConsolidateDocument","Y",null,null,null),new ProcessInfoParameter("C_DocType_ID",java.math.BigDecimal.valueOf(documentTypeId),null,null,null)});
		info.setAD_PInstance_ID(instance.getAD_PInstance_ID());info.setAD_Client_ID(Env.getAD_Client_ID(ctx));info.setAD_User_ID(Env.getAD_User_ID(ctx));
		// Pass a copy of the validated request lines as the process selection.
		info.setSelectionKeys(new ArrayList<>(group));
		// Unmanaged execution on the caller's transaction keeps the created orders uncommitted, so
		// a later failure in purchaseOrders can still roll them back.
		info.setClassName(RequisitionPOCreate.class.getName());info.setTransactionName(transactionName);info.setManagedTransaction(false);
		// A false return or an error flag both abort, with the process summary as the message when
		// it has one.
		if(!ProcessUtil.startJavaProcess(ctx,info,Trx.get(transactionName,false),false)||info.isError())
			throw new AdempiereException(text(info.getSummary(),"No fue posible crear las órdenes de compra."));
	}
	/** Resolves the standard purchase order type for the organization. */
	private static int purchaseDocumentType(Properties ctx,int organization,String transactionName){
		// A configured type is tried first; the lookup below runs only when none is found.
		int id=configuredDocumentType(ctx,organization,"C_DocType_ID",transactionName);
		WorkshopPolicy.columns(ctx,"C_DocType",false,"DocBaseType","DocSubTypeSO","IsSOTrx","IsActive");
		// Sorting by AD_Org_ID DESC puts the organization's own type ahead of client-wide ones
		// with org 0. IsDefault DESC then prefers default types, and the lowest id breaks any tie
		// that remains.
		if(id<=0)id=DB.getSQLValueEx(transactionName,
				"SELECT C_DocType_ID FROM adempiere.C_DocType WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y' AND IsSOTrx='N' AND DocBaseType='POO' AND DocSubTypeSO='SO' ORDER BY AD_Org_ID DESC,IsDefault DESC,C_DocType_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",
				Integer.valueOf(Env.getAD_Client_ID(ctx)),Integer.valueOf(organization));
		if(id<=0)throw new AdempiereException("Configura un tipo normal de orden de compra en los predeterminados del taller.");
		PO type=authorizedChild(ctx,"C_DocType",id,transactionName);
		// The type is re-checked whether it was configured or looked up. It must be active, a
		// standard purchase order (POO with subtype SO), not a sales transaction, and owned by org
		// 0 or by this organization.
		if(!type.isActive()||!"POO".equals(type.get_ValueAsString("DocBaseType"))||!"SO".equals(type.get_ValueAsString("DocSubTypeSO"))||type.get_ValueAsBoolean("IsSOTrx")||(type.getAD_Org_ID()!=0&&type.getAD_Org_ID()!=organization))
			throw new AdempiereException("El taller requiere una OC normal de su organización, con recepción y factura separadas.");
		return id;
	}

	/**
	 * A configured ConsumptionDocType_ID takes priority and the query below is only a fallback.
	 * Whichever ID is chosen is then re-checked, so an unsuitable configured ID raises an error;
	 * it is never silently replaced by the fallback.
	 */
	private static int consumptionDocumentType(Properties ctx,int organization,String tx) {
		int id=configuredDocumentType(ctx,organization,"ConsumptionDocType_ID",tx);
		WorkshopPolicy.columns(ctx,"C_DocType",false,"DocBaseType","Description","IsActive");
		// The fallback takes an active MMI type whose description contains "Consumo" in any case.
		// AD_Org_ID DESC ranks the organization's own types before organization 0, then default
		// types, then the lowest ID.
		if(id <= 0)id=DB.getSQLValueEx(tx,"SELECT C_DocType_ID FROM adempiere.C_DocType WHERE "+"AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y' AND "+"DocBaseType='MMI' AND Description ILIKE '%Consumo%' ORDER BY "+"AD_Org_ID DESC,IsDefault DESC,C_DocType_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",Env.getAD_Client_ID(ctx),organization);
		// A result of zero or below means neither the configuration nor the fallback found a type.
		if(id <= 0)throw new AdempiereException("Configura el tipo de consumo en los predeterminados del taller.");
		PO type=authorizedChild(ctx,"C_DocType",id,tx);
		// This rejects the type if it is inactive, is not MMI, lacks "consumo" in its lowercased
		// description, or belongs to an organization other than 0 or the given one.
		if(!type.isActive() || !"MMI".equals(type.get_ValueAsString("DocBaseType")) || !type.get_ValueAsString("Description").toLowerCase(Locale.ROOT).contains("consumo") || (type.getAD_Org_ID() != 0 && type.getAD_Org_ID() != organization))throw new AdempiereException("Selecciona un tipo de consumo interno activo de la organización.");
		return id;
	}

	/**
	 * Returns the last positive value of field across the applicable active workshop
	 * configurations, or 0 when none has one.
	 */
	private static int configuredDocumentType(Properties ctx,int organization,
			String field,String tx) {
		// Only the two document-type columns are accepted. Any other name fails with
		// IllegalArgumentException before any query runs.
		if(!Arrays.asList("C_DocType_ID","ConsumptionDocType_ID").contains(field))
			throw new IllegalArgumentException("Predeterminado no disponible.");
		WorkshopPolicy.columns(ctx,"AJ_WorkshopConfig",false,field,"IsActive",
				"AD_Org_ID","WorkshopOrg_ID");
		int configured=0;
		// Organization-0 rows qualify only when WorkshopOrg_ID is null or equals the organization.
		// Because of ORDER BY AD_Org_ID, organization-0 rows are read first, so an
		// organization-specific value replaces them. Example: an org-0 row holding 100 and an
		// org-5 row holding 200 give 200. If the org-5 value is 0, the result stays 100.
		try(PreparedStatement p=DB.prepareStatement(
				"SELECT AJ_WorkshopConfig_ID FROM adempiere.AJ_WorkshopConfig WHERE "+
						"AD_Client_ID=? AND AD_Org_ID IN (0,?) AND (AD_Org_ID<>0 OR "+
						"WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?) AND IsActive='Y' "+
						"ORDER BY AD_Org_ID,AJ_WorkshopConfig_ID",tx)){
			p.setInt(1,Env.getAD_Client_ID(ctx));
			p.setInt(2,organization);p.setInt(3,organization);
			try(ResultSet rows=p.executeQuery()){
				while(rows.next()){
					PO config=MTable.get(ctx,"AJ_WorkshopConfig").
							getPO(rows.getInt(1),tx);
					// Each configuration row goes through WorkshopPolicy.record before its value
					// is read.
					WorkshopPolicy.record(ctx,config,false);
					// later rows (organization-specific) override earlier ones
					if(config.get_ValueAsInt(field) > 0)
						configured=config.get_ValueAsInt(field);
				}
			}
		}catch(SQLException ex){
			// The checked SQLException is wrapped, so callers only deal with AdempiereException.
			throw new AdempiereException(
					"No se pudieron consultar los tipos de documento del taller.",
					ex);
		}
		return configured;
	}

	/**
	 * Confirms that the material belongs to an active activity of this order, in the order's
	 * client and organization. FOR UPDATE OF m then keeps the material row, not the activity row,
	 * locked until the transaction ends.
	 */
	private static PO lockedMaterial(Properties ctx,PO order,int materialId,
			String tx) {
		final String sql="SELECT m.AJ_WorkshopMaterial_ID FROM "+
				"adempiere.AJ_WorkshopMaterial m JOIN adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"m.AJ_WorkshopMaterial_ID=? AND a.AJ_WorkshopOrder_ID=? AND "+
				"m.AD_Client_ID=? AND m.AD_Org_ID=? AND "+
				"a.AD_Client_ID=m.AD_Client_ID AND a.AD_Org_ID=m.AD_Org_ID AND "+
				"m.IsActive='Y' AND a.IsActive='Y' FOR UPDATE OF m";
		// With no matching row the query does not return materialId, so a material that was moved,
		// deactivated or belongs to another order is rejected here.
		if(DB.getSQLValueEx(tx,sql,materialId,order.get_ID(),order.getAD_Client_ID(),
				order.getAD_Org_ID()) != materialId)
			throw new AdempiereException("El material ya no pertenece a la OT.");
		PO material=MTable.get(ctx,"AJ_WorkshopMaterial").getPO(materialId,tx);
		WorkshopPolicy.record(ctx,material,true);
		return material;
	}

	/**
	 * Checks run in a fixed order: required IDs, then a stocked item product, then the locator
	 * inside the warehouse, then attribute-instance consistency. Only after all of these are the
	 * storage rows locked.
	 */
	private static void requireStockOrigin(Properties ctx,PO order,int productId,
			int warehouseId,int locatorId,int asiId,String tx) {
		if(productId <= 0 || warehouseId <= 0 || locatorId <= 0)
			throw new AdempiereException(
					"Producto, almacén y ubicación son obligatorios para consumir.");
		MProduct product=stockedProduct(ctx,order,productId,tx);
		WorkshopPolicy.columns(ctx,"M_Locator",false,"M_Warehouse_ID","IsActive");
		// The warehouse must belong to the order's client and to organization 0 or the order's
		// organization. The locator must be active and sit in that warehouse.
		if(DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
				"adempiere.M_Locator l JOIN "+
				"adempiere.M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID WHERE "+
				"l.M_Locator_ID=? AND l.M_Warehouse_ID=? AND l.IsActive='Y' AND "+
				"w.AD_Client_ID=? AND w.AD_Org_ID IN (0,?)",locatorId,warehouseId,
				order.getAD_Client_ID(),order.getAD_Org_ID()) != 1)
			throw new AdempiereException(
					"La ubicación no pertenece al almacén de la OT.");
		authorizedChild(ctx,"M_Locator",locatorId,tx);
		// Counts whether the product's attribute set uses instance attributes. A product without
		// an attribute set joins no row and counts 0.
		int requiresAsi=DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
				"adempiere.M_Product p JOIN "+
				"adempiere.M_AttributeSet a ON a.M_AttributeSet_ID=p.M_AttributeSet_ID "+
				"WHERE p.M_Product_ID=? AND a.IsInstanceAttribute='Y'",productId);
		// These two checks make the ASI mandatory exactly when the attribute set requires it, and
		// forbidden otherwise.
		if(requiresAsi > 0 && asiId <= 0)
			throw new AdempiereException("Seleccione los atributos del producto.");
		if(requiresAsi == 0 && asiId > 0)
			throw new AdempiereException(
					"El producto no admite atributos de instancia.");
		if(asiId > 0){
			WorkshopPolicy.columns(ctx,"M_AttributeSetInstance",false,
					"M_AttributeSet_ID","Description");
			// The instance must belong to the product's attribute set and to client 0 or the
			// order's client, and to organization 0 or the order's organization.
			int validAsi=DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
					"adempiere.M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=? "+
					"AND M_AttributeSet_ID=? AND AD_Client_ID IN (0,?) AND "+
					"AD_Org_ID IN (0,?)",asiId,
					product.getM_AttributeSet_ID(),order.getAD_Client_ID(),
					order.getAD_Org_ID());
			if(validAsi != 1)throw new AdempiereException(
					"Los atributos no corresponden al producto y organización.");
			authorizedChild(ctx,"M_AttributeSetInstance",asiId,tx);
		}
		// locks the matching storage rows for the rest of the transaction
		String stock="SELECT 1 FROM adempiere.M_Storage s WHERE s.M_Locator_ID=? AND "+
				"s.M_Product_ID=? AND COALESCE(s.M_AttributeSetInstance_ID,0)=? "+
				"FOR UPDATE";
		// The rows are read only to take the locks. When no storage row exists, nothing is locked
		// and no error is raised.
		try(PreparedStatement statement=DB.prepareStatement(stock,tx)){
			statement.setInt(1,locatorId);statement.setInt(2,productId);
			// Math.max maps a missing ASI to 0, matching the COALESCE. A product without instance
			// attributes therefore matches storage rows whose instance is null or 0.
			statement.setInt(3,Math.max(0,asiId));
			try(ResultSet rows=statement.executeQuery()){while(rows.next()){}}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible validar la existencia del producto.",
							failure);
		}
	}

	/**
	 * Chooses an active locator in the warehouse, preferring one where on-hand minus reserved
	 * quantity for the product is above zero, then the lowest ID. The LEFT JOIN keeps locators
	 * that have no storage; they count as 0 and rank after stocked ones.
	 */
	private static int defaultLocator(PO order,int productId,int warehouseId,
			String tx) {
		int id=DB.getSQLValueEx(tx,"SELECT l.M_Locator_ID FROM "+
				"adempiere.M_Locator l LEFT JOIN "+
				"adempiere.M_Storage s ON s.M_Locator_ID=l.M_Locator_ID AND "+
				"s.M_Product_ID=? WHERE l.M_Warehouse_ID=? AND l.AD_Client_ID=? "+
				"AND l.AD_Org_ID IN (0,?) AND l.IsActive='Y' ORDER BY CASE WHEN "+
				"COALESCE(s.QtyOnHand,0)-COALESCE(s.QtyReserved,0)>0 THEN 0 ELSE 1 "+
				"END,l.M_Locator_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",productId,warehouseId,
				order.getAD_Client_ID(),order.getAD_Org_ID());
		// A negative result from the query is normalized to 0, which callers receive as "no
		// locator".
		return id > 0 ? id : 0;
	}

	private static MProduct activeProduct(Properties ctx,PO order,int productId,
			String tx) {
		// WorkshopPolicy.nativeDocument runs before the product is loaded, so its outcome comes
		// before any product checks.
		WorkshopPolicy.nativeDocument(ctx,"M_Product",productId,false,null,tx);
		MProduct product=new MProduct(ctx,productId,tx);
		// An ID of zero or below after loading means the product does not exist. A product from
		// another client or an inactive one is treated the same way.
		if(product.getM_Product_ID() <= 0 ||
				product.getAD_Client_ID() != order.getAD_Client_ID() ||
				!product.isActive())
			throw new AdempiereException("El producto ya no está disponible.");
		return product;
	}

	private static MProduct stockedProduct(Properties ctx,PO order,int productId,
			String tx) {
		MProduct product=activeProduct(ctx,order,productId,tx);
		// Both conditions must hold, so a stocked service or an unstocked item is rejected.
		if(product.isStocked() && MProduct.PRODUCTTYPE_Item
				.equals(product.getProductType()))return product;
		throw new AdempiereException(
				"El material debe ser un producto de inventario con stock.");
	}

	private static MProduct serviceProduct(Properties ctx,PO order,int productId,
			String tx) {
		MProduct product=activeProduct(ctx,order,productId,tx);
		// This is the reverse of stockedProduct: the product must be unstocked and of service
		// type.
		if(!product.isStocked() && MProduct.PRODUCTTYPE_Service
				.equals(product.getProductType()))return product;
		throw new AdempiereException(
				"La actividad debe usar un producto de tipo servicio sin stock.");
	}

	/**
	 * Loads and locks every active material of the order that uses the given product, and returns
	 * an empty list when there are none.
	 */
	private static List<PO> sameProductMaterials(Properties ctx,PO order,
			int productId,String tx) {
		List<PO> result=new ArrayList<>();
		// Taking the row locks in material-ID order means concurrent callers acquire them in the
		// same sequence.
		final String sql="SELECT m.AJ_WorkshopMaterial_ID FROM "+
				"adempiere.AJ_WorkshopMaterial m JOIN "+
				"adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"a.AJ_WorkshopOrder_ID=? AND m.M_Product_ID=? AND "+
				"a.AD_Client_ID=? AND a.AD_Org_ID=? AND "+
				"m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID AND "+
				"a.IsActive='Y' AND m.IsActive='Y' ORDER BY "+
				"m.AJ_WorkshopMaterial_ID FOR UPDATE OF m";
		try(PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,order.get_ID());statement.setInt(2,productId);
			statement.setInt(3,order.getAD_Client_ID());
			statement.setInt(4,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next()){
					PO row=MTable.get(ctx,"AJ_WorkshopMaterial").
							getPO(rows.getInt(1),tx);
					WorkshopPolicy.record(ctx,row,true);
					result.add(row);
				}
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible calcular la demanda del material.",
							failure);
		}
		return result;
	}

	/**
	 * Sums on-hand minus reserved quantity over the product's storage rows in the warehouse's
	 * active locators, locking those rows. Rows with a negative balance reduce the total. Example:
	 * rows of 10-2 and -3 give 5. The result can itself be negative.
	 */
	private static BigDecimal warehouseStock(PO order,int productId,
			int warehouseId,String tx) {
		BigDecimal result=Env.ZERO;
		final String sql="SELECT s.QtyOnHand-COALESCE(s.QtyReserved,0) FROM "+
				"adempiere.M_Storage s JOIN "+
				"adempiere.M_Locator l ON l.M_Locator_ID=s.M_Locator_ID WHERE "+
				"l.M_Warehouse_ID=? AND s.M_Product_ID=? AND l.AD_Client_ID=? "+
				"AND l.AD_Org_ID IN (0,?) AND l.IsActive='Y' FOR UPDATE OF s";
		try(PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,warehouseId);statement.setInt(2,productId);
			statement.setInt(3,order.getAD_Client_ID());
			statement.setInt(4,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next())result=result.add(rows.getBigDecimal(1));
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible calcular el stock del almacén.",
							failure);
		}
		return result;
	}

	/**
	 * Totals the quantity still expected from requisition lines linked to this order's active
	 * materials for the product. It skips inactive lines and requisitions that are voided,
	 * reversed or in another organization.
	 */
	private static BigDecimal pendingSupply(PO order,int productId,String tx) {
		// A line not yet on a purchase order counts its full Qty. An ordered line counts min(Qty,
		// max(ordered minus delivered, 0)), or 0 when its purchase order is voided or reversed.
		// Example: Qty 10, ordered 8, delivered 3 gives min(10, 5) = 5. DISTINCT stops a line
		// shared by several materials from being counted twice.
		final String sql="SELECT COALESCE(SUM(x.pending),0) FROM "+
				"(SELECT rl.M_RequisitionLine_ID,CASE WHEN rl.C_OrderLine_ID IS "+
				"NULL THEN rl.Qty WHEN po.DocStatus NOT IN ('VO','RE') THEN "+
				"LEAST(rl.Qty,GREATEST(ol.QtyOrdered-COALESCE(ol.QtyDelivered,0),"+
				"0)) ELSE 0 END pending FROM "+
				"adempiere.M_RequisitionLine rl JOIN "+
				"adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "+
				"LEFT JOIN "+
				"adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID "+
				"LEFT JOIN "+
				"adempiere.C_Order po ON po.C_Order_ID=ol.C_Order_ID WHERE "+
				"rl.M_RequisitionLine_ID IN (SELECT DISTINCT "+
				"m.M_RequisitionLine_ID FROM "+
				"adempiere.AJ_WorkshopMaterial m JOIN "+
				"adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"a.AJ_WorkshopOrder_ID=? AND m.M_Product_ID=? AND "+
				"a.AD_Client_ID=? AND a.AD_Org_ID=? AND m.IsActive='Y' AND "+
				"a.IsActive='Y' AND m.M_RequisitionLine_ID IS NOT NULL) AND "+
				"rl.AD_Client_ID=? AND r.AD_Client_ID=? AND r.AD_Org_ID=? AND "+
				"rl.IsActive='Y' AND r.DocStatus NOT IN ('VO','RE')) x";
		try(PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,order.get_ID());statement.setInt(2,productId);
			statement.setInt(3,order.getAD_Client_ID());
			statement.setInt(4,order.getAD_Org_ID());
			// Parameters 5 to 7 restrict the requisition line's client and the requisition's
			// client and organization. Parameters 1 to 4 apply to the material subquery.
			statement.setInt(5,order.getAD_Client_ID());
			statement.setInt(6,order.getAD_Client_ID());
			statement.setInt(7,order.getAD_Org_ID());
			try(ResultSet row=statement.executeQuery()){
				BigDecimal value=row.next() ? row.getBigDecimal(1) : Env.ZERO;
				// A null sum or a negative sum is reported as zero.
				return value == null ? Env.ZERO : value.max(Env.ZERO);
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible calcular las compras pendientes.",
							failure);
		}
	}

	/**
	 * True only for an active line whose requisition is still a draft in the order's organization
	 * and which is not yet tied to a purchase order line, so it can still be edited.
	 */
	private static boolean isReusableDraftLine(PO order,int lineId,String tx) {
		return DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
				"adempiere.M_RequisitionLine rl JOIN "+
				"adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "+
				"WHERE rl.M_RequisitionLine_ID=? AND rl.AD_Client_ID=? AND "+
				"r.AD_Org_ID=? AND r.DocStatus='DR' AND rl.C_OrderLine_ID IS "+
				"NULL AND rl.IsActive='Y'",lineId,order.getAD_Client_ID(),
				order.getAD_Org_ID())==1;
	}

	/**
	 * Materials that already point to a requisition line keep it. The others get lineId and are
	 * saved one by one, so a failed save leaves the earlier rows already updated in tx.
	 */
	private static void linkUnlinkedMaterials(List<PO> materials,int lineId) {
		for(PO row : materials){
			if(row.get_ValueAsInt("M_RequisitionLine_ID") > 0)continue;
			row.set_ValueOfColumn("M_RequisitionLine_ID",lineId);row.saveEx();
		}
	}

	/**
	 * Mismatches return false instead of throwing. This covers a line that is missing, inactive,
	 * in another client or for a different product, and a requisition that is voided, reversed or
	 * in another organization. Draft and completed requisitions are accepted.
	 */
	private static boolean activeRequisitionLine(Properties ctx,PO order,
			PO material,int lineId,String tx) {
		MRequisitionLine line=new MRequisitionLine(ctx,lineId,tx);
		if(line.getM_RequisitionLine_ID()<=0||!line.isActive()||
				line.getAD_Client_ID()!=order.getAD_Client_ID()||
				line.getM_Product_ID()!=material.get_ValueAsInt("M_Product_ID"))
			return false;
		MRequisition requisition=line.getParent();
		if(requisition.getAD_Org_ID()!=order.getAD_Org_ID()||
				MRequisition.DOCSTATUS_Voided.equals(requisition.getDocStatus())||
				MRequisition.DOCSTATUS_Reversed.equals(requisition.getDocStatus()))
			return false;
		// WorkshopPolicy.nativeDocument is reached only after every check has passed, so it runs
		// only for a requisition that can still be used.
		WorkshopPolicy.nativeDocument(ctx,"M_Requisition",
				requisition.getM_Requisition_ID(),false,null,tx);
		return true;
	}

	/**
	 * Locks all active activities of the order in ID order and requires at least one with IsDone
	 * set. It then locks every active material of the order. Each activity and material row goes
	 * through authorizedChild, whether done or not.
	 */
	private static void validateInvoiceReadiness(Properties ctx,PO order,
			String tx) {
		WorkshopPolicy.columns(ctx,"AJ_WorkshopActivity",false,
				"AJ_WorkshopOrder_ID","IsDone");
		WorkshopPolicy.columns(ctx,"AJ_WorkshopMaterial",false,
				"AJ_WorkshopActivity_ID","IsConsumed");
		int activities=0;
		final String activitySql="SELECT AJ_WorkshopActivity_ID,IsDone FROM "+
				"adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND "+
				"AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' ORDER BY "+
				"AJ_WorkshopActivity_ID FOR UPDATE";
		try(PreparedStatement statement=DB.prepareStatement(activitySql,tx)){
			statement.setInt(1,order.get_ID());
			statement.setInt(2,order.getAD_Client_ID());
			statement.setInt(3,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next()){
					authorizedChild(ctx,"AJ_WorkshopActivity",rows.getInt(1),tx);
					if("Y".equals(rows.getString(2)))activities++;
				}
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible validar las actividades de la OT.",
							failure);
		}
		// The order is rejected when it has no activities, or when none of its activities is done.
		if(activities==0)throw new AdempiereException(
				"La OT debe tener al menos una actividad terminada para facturar.");
		final String materialSql="SELECT m.AJ_WorkshopMaterial_ID,m.IsConsumed "+
				"FROM adempiere.AJ_WorkshopMaterial m JOIN "+
				"adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND "+
				"a.AD_Org_ID=? AND a.IsActive='Y' AND "+
				"m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID AND "+
				"m.IsActive='Y' ORDER BY m.AJ_WorkshopMaterial_ID FOR UPDATE OF m";
		// Materials are locked only after the activity check has passed, so an order with nothing
		// done fails before any material row is locked.
		try(PreparedStatement statement=DB.prepareStatement(materialSql,tx)){
			statement.setInt(1,order.get_ID());
			statement.setInt(2,order.getAD_Client_ID());
			statement.setInt(3,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next())authorizedChild(ctx,"AJ_WorkshopMaterial",
						rows.getInt(1),tx);
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible validar los materiales de la OT.",
							failure);
		}
	}

	/*
	 * Turns finished workshop-order work into sales invoice lines and keeps any source row from being
	 * billed twice. The activity and material queries share one NOT EXISTS fragment. It hides rows
	 * that an active, non-voided, non-reversed sales invoice line already traces, whether that invoice
	 * belongs to the same order or is the order's current invoice. Every line created here stores the
	 * activity or material id that this fragment later looks for. Both line builders read rows for the
	 * order's client and organization, skip zero quantities and pass each row to one line factory,
	 * which settles the charge, unit, quantity precision, price and tax before saving. A trace check
	 * counts invoice lines without a valid origin, and a helper picks a vendor's preferred active
	 * address.
	 */

	/**
	 * SQL condition that is true when the source row is not yet billed on an active sales invoice of the
	 * same order. The trace column is checked against a fixed list because it is concatenated into the SQL.
	 * The returned fragment expects one parameter: the order's current invoice id.
	 */
	private static String unbilledSource(String source, String trace, String owner) {
		if (!Arrays.asList("AJ_WorkshopActivity_ID", "AJ_WorkshopMaterial_ID").contains(trace))
			throw new IllegalArgumentException("Origen de factura no válido.");
		// The owner alias must expose AD_Client_ID, AD_Org_ID and AJ_WorkshopOrder_ID. A line
		// counts as billing the source only when both the line and its invoice match that row's
		// client and organization.
		return "NOT EXISTS(SELECT 1 FROM adempiere.C_InvoiceLine billed"
				+ " JOIN adempiere.C_Invoice bill ON bill.C_Invoice_ID=billed.C_Invoice_ID"
				+ " WHERE billed." + trace + "=" + source + " AND billed.IsActive='Y'"
				+ " AND billed.AD_Client_ID=" + owner + ".AD_Client_ID"
				+ " AND billed.AD_Org_ID=" + owner + ".AD_Org_ID AND bill.AD_Client_ID=" + owner + ".AD_Client_ID"
				+ " AND bill.AD_Org_ID=" + owner + ".AD_Org_ID AND bill.IsActive='Y' AND bill.IsSOTrx='Y'"
				+ " AND bill.DocStatus NOT IN('VO','RE')"
				+ " AND (bill.AJ_WorkshopOrder_ID=" + owner + ".AJ_WorkshopOrder_ID OR bill.C_Invoice_ID=?))";
	}

	/**
	 * Counts activities with positive StandardHours and materials with positive QtyPlanned, both
	 * under done, active activities of the order, that no sales invoice bills yet. UNION ALL keeps
	 * an activity and a material that share an id value from collapsing into one counted row.
	 */
	private static int countUnbilledSources(PO order, String tx) {
		final String sql = "SELECT COUNT(*) FROM ("
				+ "SELECT a.AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity a"
				+ " WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? AND a.IsActive='Y'"
				+ " AND a.IsDone='Y' AND a.StandardHours>0 AND "
				+ unbilledSource("a.AJ_WorkshopActivity_ID", "AJ_WorkshopActivity_ID", "a")
				+ " UNION ALL"
				+ " SELECT m.AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial m"
				+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=?"
				+ " AND a.IsActive='Y' AND a.IsDone='Y' AND m.AD_Client_ID=a.AD_Client_ID"
				+ " AND m.AD_Org_ID=a.AD_Org_ID AND m.IsActive='Y' AND m.QtyPlanned>0 AND "
				+ unbilledSource("m.AJ_WorkshopMaterial_ID", "AJ_WorkshopMaterial_ID", "a")
				+ ") due";
		// Values follow placeholder order: order id, client, org, then the current invoice id for
		// the unbilled fragment, repeated once for each UNION branch. When the order has no
		// invoice, 0 is passed, so only the AJ_WorkshopOrder_ID test can match.
		return DB.getSQLValueEx(tx, sql, order.get_ID(), order.getAD_Client_ID(), order.getAD_Org_ID(),
				order.get_ValueAsInt("C_Invoice_ID"), order.get_ID(), order.getAD_Client_ID(),
				order.getAD_Org_ID(), order.get_ValueAsInt("C_Invoice_ID"));
	}

	/**
	 * Refuses to go on when any active line of the order's live sales invoices belongs to another
	 * client or organization, has neither trace id, or points to an activity or material outside
	 * this order.
	 */
	private static void validateInvoiceTraces(Properties ctx, PO order, String tx) {
		final String sql = "SELECT COUNT(*) FROM adempiere.C_InvoiceLine l"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID"
				+ " WHERE i.AD_Client_ID=? AND i.AD_Org_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y'"
				+ " AND i.DocStatus NOT IN('VO','RE') AND (i.C_Invoice_ID=? OR i.AJ_WorkshopOrder_ID=?)"
				+ " AND l.IsActive='Y' AND (l.AD_Client_ID<>i.AD_Client_ID OR l.AD_Org_ID<>i.AD_Org_ID"
				+ " OR (l.AJ_WorkshopActivity_ID IS NULL AND l.AJ_WorkshopMaterial_ID IS NULL)"
				+ " OR (l.AJ_WorkshopActivity_ID IS NOT NULL AND NOT EXISTS(SELECT 1"
				+ " FROM adempiere.AJ_WorkshopActivity a WHERE a.AJ_WorkshopActivity_ID=l.AJ_WorkshopActivity_ID"
				+ " AND a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=i.AD_Client_ID AND a.AD_Org_ID=i.AD_Org_ID))"
				+ " OR (l.AJ_WorkshopMaterial_ID IS NOT NULL AND NOT EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopMaterial m"
				+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " WHERE m.AJ_WorkshopMaterial_ID=l.AJ_WorkshopMaterial_ID AND a.AJ_WorkshopOrder_ID=?"
				+ " AND a.AD_Client_ID=i.AD_Client_ID AND a.AD_Org_ID=i.AD_Org_ID"
				+ " AND m.AD_Client_ID=i.AD_Client_ID AND m.AD_Org_ID=i.AD_Org_ID)))";
		// The six values fill client, org, current invoice id and the order id for the invoice
		// match, then the order id again for each of the two trace subqueries.
		if (DB.getSQLValueEx(tx, sql, order.getAD_Client_ID(), order.getAD_Org_ID(),
				order.get_ValueAsInt("C_Invoice_ID"), order.get_ID(),
				order.get_ID(), order.get_ID()) > 0) {
			throw new AdempiereException("La factura existente contiene líneas sin trazabilidad de taller o de otro origen."
					+ " Revisa y vincula sus líneas antes de agregar trabajos; no se cobrarán de nuevo por su descripción.");
		}
	}

	/**
	 * Creates one invoice line for each done, active, unbilled activity of the order and returns
	 * how many it created. Activities whose hours are null or zero are skipped and not counted.
	 */
	private static int addActivityLines(Properties ctx, PO order, MInvoice invoice, String tx) {
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
				"AJ_WorkshopOrder_ID", "Name", "SubArea", "SubActivity", "Area", "StandardHours", "M_Product_ID", "PriceActual", "IsDone");
		// FOR UPDATE locks the selected activity rows in tx, so a second billing run on the same
		// activities waits until this transaction ends.
		final String sql = "SELECT Name,SubArea,SubActivity,Area,StandardHours,M_Product_ID,PriceActual,"
				+ "AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity"
				+ " WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? AND AD_Org_ID=?"
				+ " AND IsActive='Y' AND IsDone='Y' AND " + unbilledSource(
						"AJ_WorkshopActivity.AJ_WorkshopActivity_ID", "AJ_WorkshopActivity_ID", "AJ_WorkshopActivity")
				+ " ORDER BY AJ_WorkshopActivity_ID FOR UPDATE";
		int created = 0;
		try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
			statement.setInt(1, order.get_ID());
			statement.setInt(2, order.getAD_Client_ID());
			statement.setInt(3, order.getAD_Org_ID());
			// The fourth placeholder belongs to the unbilled fragment and receives the order's
			// current invoice id.
			statement.setInt(4, order.get_ValueAsInt("C_Invoice_ID"));
			try (ResultSet rows = statement.executeQuery()) {
				// Looked up on the first activity without a product and reused for later rows in
				// the same call.
				Integer defaultLaborProduct = null;
				while (rows.next()) {
					int productId = rows.getInt(6);
					BigDecimal quantity = rows.getBigDecimal(5);
					if (quantity == null)
						quantity = Env.ZERO;
					if (quantity.signum() < 0)
						throw new AdempiereException("Las horas de la actividad no pueden ser negativas.");
					if (quantity.signum() == 0)
						continue;
					if (productId <= 0) {
						if (defaultLaborProduct == null)
							defaultLaborProduct = WorkshopService.defaultLaborProduct(ctx, order);
						productId = defaultLaborProduct;
					}
					// A null PriceActual makes createInvoiceLine fall back to list pricing for the
					// product.
					BigDecimal price = rows.getBigDecimal(7);
					createInvoiceLine(ctx, order, invoice, productId, quantity, price,
							text(rows.getString(1), "Servicio") + optional(" · ", rows.getString(2))
							+ optional(" · ", rows.getString(3)) + optional(" · ", rows.getString(4))
							+ " · OT " + text(order.get_Value("DocumentNo"), String.valueOf(order.get_ID())),
							true, rows.getInt("AJ_WorkshopActivity_ID"), 0, tx);
					created++;
				}
			}
		} catch (Exception e) {
			// Validation errors pass through with their own message; only checked exceptions, such
			// as SQLException, are wrapped.
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new AdempiereException("No fue posible facturar las actividades.", e);
		}
		return created;
	}

	/**
	 * Creates one line for each active, unbilled material of the order's done activities. Unlike
	 * activities, a null or negative quantity or a missing product stops the whole run instead of
	 * being skipped.
	 */
	private static int addMaterialLines(Properties ctx, PO order, MInvoice invoice, String tx) {
		WorkshopPolicy.columns(ctx, "M_Product", false, "Value", "Name", "C_UOM_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
				"AJ_WorkshopActivity_ID", "M_Product_ID", "Description", "QtyPlanned",
				"M_InventoryLine_ID", "M_Locator_ID", "M_AttributeSetInstance_ID");
		WorkshopPolicy.columns(ctx, "M_InventoryLine", false,
				"M_InventoryLine_ID", "M_Inventory_ID", "M_Product_ID", "M_Locator_ID",
				"M_AttributeSetInstance_ID", "QtyInternalUse", "C_UOM_ID");
		WorkshopPolicy.columns(ctx, "M_Inventory", false, "DocStatus", "M_Warehouse_ID");

		// A linked inventory line only counts when it matches the material's product, locator, ASI, base unit and the order's warehouse
		final String sql = "SELECT m.M_Product_ID,m.Description,m.QtyPlanned,a.Name,a.SubActivity,"
				+ "p.Value,p.Name,m.M_InventoryLine_ID,il.M_InventoryLine_ID,i.M_Inventory_ID,"
				+ "m.AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial m"
				+ " JOIN adempiere.AJ_WorkshopActivity a"
				+ " ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " LEFT JOIN adempiere.M_Product p ON p.M_Product_ID=m.M_Product_ID"
				+ " LEFT JOIN adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID"
				+ " AND il.AD_Client_ID=m.AD_Client_ID AND il.AD_Org_ID=m.AD_Org_ID"
				+ " AND il.M_Product_ID=m.M_Product_ID AND il.M_Locator_ID=m.M_Locator_ID"
				+ " AND COALESCE(il.M_AttributeSetInstance_ID,0)=COALESCE(m.M_AttributeSetInstance_ID,0)"
				+ " AND (COALESCE(il.C_UOM_ID,0)=0 OR il.C_UOM_ID=p.C_UOM_ID)"
				+ " LEFT JOIN adempiere.M_Inventory i ON i.M_Inventory_ID=il.M_Inventory_ID"
				+ " AND i.AD_Client_ID=m.AD_Client_ID AND i.AD_Org_ID=m.AD_Org_ID"
				+ " AND i.M_Warehouse_ID=? WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=?"
				+ " AND a.IsActive='Y' AND a.IsDone='Y' AND m.IsActive='Y' AND a.AD_Org_ID=?"
				+ " AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID AND "
				+ unbilledSource("m.AJ_WorkshopMaterial_ID", "AJ_WorkshopMaterial_ID", "a")
				+ " ORDER BY m.AJ_WorkshopMaterial_ID";
		int created = 0;
		try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
			// The warehouse is bound first because its placeholder sits in the M_Inventory join,
			// ahead of the WHERE placeholders.
			statement.setInt(1, order.get_ValueAsInt("M_Warehouse_ID"));
			statement.setInt(2, order.get_ID());
			statement.setInt(3, order.getAD_Client_ID());
			statement.setInt(4, order.getAD_Org_ID());
			statement.setInt(5, order.get_ValueAsInt("C_Invoice_ID"));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					BigDecimal quantity = rows.getBigDecimal(3);
					// Column 8 is the material's own inventory-line link, while columns 9 and 10
					// come from the filtered joins. For example, a material linked to an inventory
					// line in another locator has a positive column 8 but a null column 9, read as
					// 0, so the run fails.
					if (rows.getInt(8) > 0 && (rows.getInt(9) <= 0 || rows.getInt(10) <= 0))
						throw new AdempiereException("El consumo vinculado al material no "
								+ "corresponde a esta OT y su unidad base.");
					if (quantity == null || quantity.signum() < 0)
						throw new AdempiereException("Revisa la cantidad registrada del material antes de facturar.");
					if (quantity.signum() == 0)
						continue;
					if (rows.getInt(1) <= 0)
						throw new AdempiereException("Asocia un producto real al material antes de facturar.");
					// Materials pass no explicit price, so their price comes from product pricing.
					createInvoiceLine(ctx, order, invoice, rows.getInt(1), quantity, null,
							text(rows.getString(6), "Material") + optional(" · ", rows.getString(7))
							+ optional(" · ", rows.getString(2)) + optional(" · Actividad ", rows.getString(4))
							+ optional(" · ", rows.getString(5)) + " · OT "
							+ text(order.get_Value("DocumentNo"), String.valueOf(order.get_ID())),
							false, 0, rows.getInt(11), tx);
					created++;
				}
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new AdempiereException("No fue posible facturar los materiales.", e);
		}
		return created;
	}

	/**
	 * Builds and saves one invoice line: it settles product and charge, checks the quantity
	 * against the unit, sets the trace ids, then sets price, description and tax.
	 */
	private static void createInvoiceLine(Properties ctx, PO order, MInvoice invoice,
			int productId, BigDecimal quantity, BigDecimal explicitPrice, String description,
			boolean service, int activityId, int materialId, String tx) {
		MProduct product = productId > 0
				? (service ? serviceProduct(ctx, order, productId, tx) : stockedProduct(ctx, order, productId, tx)) : null;
		// SalesCharge_ID wins; C_Charge_ID is used only when it is 0 or unset. The charge must be
		// active, belong to the order's client and sit in organization 0 or the order's
		// organization, with exactly one match.
		int chargeId = order.get_ValueAsInt("SalesCharge_ID");
		if (chargeId <= 0)
			chargeId = order.get_ValueAsInt("C_Charge_ID");
		if (chargeId <= 0 || DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.C_Charge WHERE C_Charge_ID=? "
				+ "AND AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y'",
				chargeId, order.getAD_Client_ID(), order.getAD_Org_ID()) != 1)
			throw new AdempiereException("Configura el cargo de trabajos de taller antes de facturar.");
		authorizedChild(ctx, "C_Charge", chargeId, tx);
		// With a product, its UOM precision is checked as well; without one, only positivity is
		// checked here.
		if (product != null)
			validateQuantity(product, quantity);
		else if (quantity == null || quantity.signum() <= 0)
			throw new AdempiereException("La cantidad debe ser mayor que cero.");
		MInvoiceLine line = new MInvoiceLine(invoice);
		// These trace ids are what unbilledSource searches for, so once the line is saved its
		// activity or material is hidden from later runs. An id of 0 is stored as null.
		line.set_ValueOfColumn("AJ_WorkshopActivity_ID", activityId > 0 ? Integer.valueOf(activityId) : null);
		line.set_ValueOfColumn("AJ_WorkshopMaterial_ID", materialId > 0 ? Integer.valueOf(materialId) : null);
		line.setC_Charge_ID(chargeId);
		// Without a product, the unit comes from the order's C_UOM_ID.
		int uom = product != null ? product.getC_UOM_ID() : order.get_ValueAsInt("C_UOM_ID");
		if (uom <= 0)
			throw new AdempiereException("Configura la unidad de mano de obra en los predeterminados del taller.");
		WorkshopService.requireLaborUnit(ctx, uom);
		MUOM unit = MUOM.get(ctx, uom);
		try {
			// Example: 1.25 hours with a unit precision of 1 cannot be rescaled without rounding,
			// so an ArithmeticException is raised and reported; 1.50 passes as 1.5.
			quantity.setScale(unit.getStdPrecision(), RoundingMode.UNNECESSARY);
		} catch (ArithmeticException e) {
			throw new AdempiereException("La unidad de mano de obra no admite las fracciones de hora indicadas.");
		}
		line.setC_UOM_ID(uom);
		line.setQty(quantity);
		// setQty may round to the unit precision; refuse the line when the stored quantity differs
		if (line.getQtyInvoiced().compareTo(quantity) != 0
				|| line.getQtyEntered().compareTo(quantity) != 0)
			throw new AdempiereException("La unidad del producto no permite la cantidad indicada.");
		// Price precedence: the explicit activity price comes first, then the product's standard
		// price for the invoice's partner, price list and date, then the charge's ChargeAmt. A
		// zero explicit price is accepted.
		if (explicitPrice != null) {
			if (explicitPrice.signum() < 0)
				throw new AdempiereException("El precio no puede ser negativo: " + description + ".");
			line.setPrice(explicitPrice);
		} else if (product != null) {
			MProductPricing pricing = new MProductPricing(productId,
					invoice.getC_BPartner_ID(), quantity, true, tx);
			pricing.setM_PriceList_ID(invoice.getM_PriceList_ID());
			pricing.setPriceDate(invoice.getDateInvoiced());
			if (!pricing.calculatePrice() || pricing.getPriceStd() == null)
				throw new AdempiereException("No existe un precio de venta vigente para " + description
						+ " en la lista de precios de la OT.");
			line.setPrice(pricing.getPriceStd());
		} else {
			WorkshopPolicy.columns(ctx, "C_Charge", false, "ChargeAmt");
			PO charge = authorizedChild(ctx, "C_Charge", chargeId, tx);
			line.setPrice(decimal(charge, "ChargeAmt"));
		}
		// Rejects a missing or negative price from any of the three paths.
		if (line.getPriceActual() == null || line.getPriceActual().signum() < 0)
			throw new AdempiereException("No existe un precio de venta vigente para " + description + ".");
		line.setDescription(description);
		// Tax is set after the price and description. A false result stops the line from being
		// saved.
		if (!line.setTax())
			throw new AdempiereException("No fue posible determinar el impuesto de " + description + ".");
		WorkshopPolicy.record(ctx, line, true);
		line.saveEx();
	}

	/**
	 * Requires a positive quantity with no more decimals than the product's UOM precision. With
	 * precision 0, 2.0 passes and 2.5 fails.
	 */
	private static void validateQuantity(MProduct product, BigDecimal quantity) {
		if (quantity == null || quantity.signum() <= 0)
			throw new AdempiereException("La cantidad debe ser mayor que cero.");
		try {
			quantity.setScale(product.getUOMPrecision(), RoundingMode.UNNECESSARY);
		} catch (ArithmeticException e) {
			throw new AdempiereException("La unidad del producto permite hasta "
					+ product.getUOMPrecision() + " decimales. Para facturar horas parciales, configura "
					+ "una unidad que admita esa precisión.");
		}
	}

	/**
	 * Returns the vendor's first active location, preferring remit-to, then ship-to, then the
	 * lowest id. The partner must be an active vendor of the order's client.
	 */
	private static int vendorLocation(Properties ctx, PO order, int vendorId, String tx) {
		WorkshopPolicy.nativeDocument(ctx, "C_BPartner", vendorId, false, null, tx);
		WorkshopPolicy.columns(ctx, "C_BPartner_Location", false,
				"C_BPartner_ID", "IsRemitTo", "IsShipTo");
		int location = DB.getSQLValueEx(tx, "SELECT l.C_BPartner_Location_ID"
				+ " FROM adempiere.C_BPartner bp"
				+ " JOIN adempiere.C_BPartner_Location l ON l.C_BPartner_ID=bp.C_BPartner_ID"
				+ " WHERE bp.C_BPartner_ID=? AND bp.AD_Client_ID=? AND bp.IsActive='Y'"
				+ " AND bp.IsVendor='Y' AND l.IsActive='Y'"
				+ " ORDER BY l.IsRemitTo DESC,l.IsShipTo DESC,l.C_BPartner_Location_ID",
				vendorId, order.getAD_Client_ID());
		// When no row matches, a non-positive value comes back and is reported as a missing
		// address.
		if (location <= 0)
			throw new AdempiereException("El proveedor sugerido no tiene una dirección activa.");
		authorizedChild(ctx, "C_BPartner_Location", location, tx);
		return location;
	}

	/*
	 * Resolves and checks the master data that workshop documents rely on: purchase and sales price
	 * lists, the customer's billing location, the sales invoice document type, generic document types,
	 * and the role's right to run a document action. Each resolver first asks WorkshopPolicy to check
	 * column access for the tables it reads. It then queries inside the caller's transaction and hands
	 * the record it finds to WorkshopPolicy before returning its ID. Failures surface as
	 * AdempiereException with Spanish user messages. Small helpers map parent tables to line tables,
	 * merge scope strings and normalise read values.
	 */

	/**
	 * Tries the vendor's own purchase list first, but only when the partner is an active vendor
	 * and the list belongs to the order's client and is an active purchase list. A partnerId of
	 * zero or less goes straight to the client default.
	 */
	private static int purchasePriceList(Properties ctx, PO order, int partnerId, String trx) {
		WorkshopPolicy.columns(ctx, "M_PriceList", false, "IsSOPriceList", "IsDefault", "IsActive");
		int id = 0;
		if (partnerId > 0) id = DB.getSQLValueEx(trx,
				"SELECT pl.M_PriceList_ID FROM adempiere.C_BPartner bp "
						+ "JOIN adempiere.M_PriceList pl "
						+ "ON pl.M_PriceList_ID=bp.PO_PriceList_ID WHERE bp.C_BPartner_ID=? "
						+ "AND bp.AD_Client_ID=? AND bp.IsVendor='Y' AND bp.IsActive='Y' "
						+ "AND pl.AD_Client_ID=? AND pl.IsSOPriceList='N' AND pl.IsActive='Y'",
				partnerId, order.getAD_Client_ID(), order.getAD_Client_ID());
		if (id <= 0) {
			// Fall back to the single default purchase price list of the client
			String sql = "SELECT M_PriceList_ID FROM adempiere"
					+ ".M_PriceList WHERE AD_Client_ID=? AND IsSOPriceList='N' "
					+ "AND IsDefault='Y' AND IsActive='Y'";
			try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
				ps.setInt(1, order.getAD_Client_ID());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						id = rs.getInt(1);
						// A second matching row means the default is ambiguous, so it refuses
						// rather than pick one.
						if (rs.next()) throw new AdempiereException("Existe más de una lista de compra predeterminada.");
					}
				}
			} catch (Exception e) {
				// Runtime exceptions, including the ambiguity error above, pass through unchanged;
				// only checked JDBC errors are wrapped.
				throw (e instanceof RuntimeException) ? (RuntimeException) e
						: new AdempiereException("No fue posible resolver la lista de precios de compra.", e);
			}
		}
		if (id <= 0) throw new AdempiereException("Configure una lista de compra en el proveedor o una lista de compra predeterminada.");
		// The policy check runs on the chosen list whichever route found it.
		WorkshopPolicy.nativeDocument(ctx, "M_PriceList", id, false, null, trx);
		return id;
	}

	private static int salesPriceList(Properties ctx, PO order, MBPartner partner, int configured, String trx) {
		WorkshopPolicy.columns(ctx, "M_PriceList", false, "IsSOPriceList", "IsActive");
		// The ternary only calls partner.getM_PriceList_ID() when configured is zero or less. With
		// configured 0 and a partner list of 0, the sales default from MPriceList.getDefault is
		// used.
		int id = configured > 0 ? configured : partner.getM_PriceList_ID();
		MPriceList list = id > 0 ? new MPriceList(ctx, id, trx) : MPriceList.getDefault(ctx, true, trx);
		if (list == null || list.getM_PriceList_ID() <= 0) {
			throw new AdempiereException("No existe una lista de precios de venta para facturar.");
		}
		WorkshopPolicy.nativeDocument(ctx, "M_PriceList", list.getM_PriceList_ID(), false, null, trx);
		// A list with organisation 0 is shared by all organisations; any other organisation must
		// equal the order's.
		if (!list.isActive() || !list.isSOPriceList()
				|| list.getAD_Client_ID() != order.getAD_Client_ID()
				|| (list.getAD_Org_ID() != 0 && list.getAD_Org_ID() != order.getAD_Org_ID())) {
			throw new AdempiereException("La lista de precios de venta no está disponible para esta orden.");
		}
		return list.getM_PriceList_ID();
	}

	private static int customerLocation(Properties ctx, PO order, int businessPartnerId, String trx) {
		WorkshopPolicy.nativeDocument(ctx, "C_BPartner", businessPartnerId, false, null, trx);
		WorkshopPolicy.columns(ctx, "C_BPartner_Location", false, "C_BPartner_ID", "IsBillTo", "IsShipTo");
		// Only the first row is used, so the ORDER BY decides: bill-to first, then ship-to, then
		// the lowest ID. With locations 10 (ship-to only) and 12 (bill-to), 12 is returned.
		int id = DB.getSQLValueEx(trx, "SELECT l.C_BPartner_Location_ID FROM "
				+ "adempiere.C_BPartner bp JOIN adempiere"
				+ ".C_BPartner_Location l ON l.C_BPartner_ID=bp.C_BPartner_ID "
				+ "WHERE bp.C_BPartner_ID=? AND bp.AD_Client_ID=? AND bp.IsActive='Y' "
				+ "AND bp.IsCustomer='Y' AND l.IsActive='Y' "
				+ "ORDER BY l.IsBillTo DESC,l.IsShipTo DESC,l.C_BPartner_Location_ID",
				businessPartnerId, order.getAD_Client_ID());
		if (id <= 0) {
			throw new AdempiereException("El cliente no tiene una dirección de facturación activa.");
		}
		// The chosen location is reloaded and passed through the policy as well.
		authorizedChild(ctx, "C_BPartner_Location", id, trx);
		return id;
	}

	private static int salesInvoiceDocumentType(Properties ctx, PO order, String trx) {
		WorkshopPolicy.columns(ctx, "AJ_WorkshopConfig", false, "AD_Client_ID", "AD_Org_ID",
				"IsActive", "WorkshopOrg_ID", "SalesInvoiceDocType_ID");
		// An organisation-specific row beats an organisation 0 row. An organisation 0 row only
		// applies when its WorkshopOrg_ID is empty or equals the order's organisation. Rows
		// without a document type are ignored, and the highest ID breaks ties.
		int configId = DB.getSQLValueEx(trx, "SELECT AJ_WorkshopConfig_ID FROM "
				+ "adempiere.AJ_WorkshopConfig WHERE AD_Client_ID=? AND IsActive='Y' "
				+ "AND AD_Org_ID IN(0,?) AND (AD_Org_ID<>0 OR WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?) "
				+ "AND COALESCE(SalesInvoiceDocType_ID,0)>0 ORDER BY AD_Org_ID DESC,AJ_WorkshopConfig_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",
				order.getAD_Client_ID(), order.getAD_Org_ID(), order.getAD_Org_ID());
		if (configId <= 0) {
			throw new AdempiereException("Configura el tipo de factura de venta afecta del taller para la organización de la OT. No se ha creado ninguna factura.");
		}
		PO config = MTable.get(ctx, "AJ_WorkshopConfig").getPO(configId, trx);
		WorkshopPolicy.record(ctx, config, false);
		int documentTypeId = config.get_ValueAsInt("SalesInvoiceDocType_ID");
		// The configured type is validated even though the query already required it to be set,
		// because the query does not check what kind of document it is.
		validateSalesInvoiceDocumentType(ctx, order, documentTypeId, trx);
		return documentTypeId;
	}

	private static void validateSalesInvoiceDocumentType(Properties ctx, PO order, int documentTypeId, String trx) {
		WorkshopPolicy.columns(ctx, "C_DocType", false, "AD_Client_ID", "AD_Org_ID", "IsActive",
				"DocBaseType", "IsSOTrx", "IsTaxExempt", "EK_SiiCode");
		if (documentTypeId <= 0) {
			throw new AdempiereException("Configura un tipo de factura de venta afecta antes de generar la factura del taller.");
		}
		MDocType documentType = new MDocType(ctx, documentTypeId, trx);
		WorkshopPolicy.record(ctx, documentType, false);
		// The type must match the order's client, have organisation 0 or the order's organisation,
		// be active, be an AR invoice for sales, not be tax exempt, and have a trimmed EK_SiiCode
		// of "33".
		if (documentType.getAD_Client_ID() != order.getAD_Client_ID()
				|| (documentType.getAD_Org_ID() != 0 && documentType.getAD_Org_ID() != order.getAD_Org_ID())
				|| !documentType.isActive()
				|| !MDocType.DOCBASETYPE_ARInvoice.equals(documentType.getDocBaseType())
				|| !documentType.isSOTrx()
				|| documentType.get_ValueAsBoolean("IsTaxExempt")
				|| !"33".equals(documentType.get_ValueAsString("EK_SiiCode").trim())) {
			throw new AdempiereException("El tipo configurado debe ser una factura de venta afecta SII33 de la compañía y organización de la OT. No se aceptan tipos de exportación ni exentos.");
		}
	}

	private static int documentType(Properties ctx, int organizationId, String base, boolean sales, String trx) {
		WorkshopPolicy.columns(ctx, "C_DocType", false, "AD_Org_ID", "DocBaseType", "IsSOTrx", "IsActive", "IsDefault");
		// Uses the context client rather than an order's client. It prefers the organisation's own
		// type over organisation 0, then the default, then the lowest ID.
		int id = DB.getSQLValueEx(trx, "SELECT C_DocType_ID FROM adempiere"
				+ ".C_DocType WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) "
				+ "AND IsActive='Y' AND DocBaseType=? AND IsSOTrx=? "
				+ "ORDER BY AD_Org_ID DESC,IsDefault DESC,C_DocType_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",
				Env.getAD_Client_ID(ctx), organizationId, base, sales ? "Y" : "N");
		if (id <= 0) throw new AdempiereException("No existe un tipo de documento activo para " + base + " en la organización de la OT.");
		authorizedChild(ctx, "C_DocType", id, trx);
		return id;
	}

	private static void requireAction(Properties ctx, int documentTypeClientId,
			int docTypeId, String action) {
		MRole role = WorkshopPolicy.require(ctx, true);
		// Loaded with no transaction name, so it reads outside the caller's transaction.
		MDocType docType = new MDocType(ctx, docTypeId, null);
		if (documentTypeClientId != Env.getAD_Client_ID(ctx)
				|| docType.getAD_Client_ID() != documentTypeClientId || !docType.isActive()
				|| !role.isOrgAccess(docType.getAD_Org_ID(), false)) {
			throw new AdempiereException("El tipo de documento no está activo o no pertenece a la compañía y organización autorizadas.");
		}
		// The role must keep the requested action unless the workshop policy owns it
		String[] actions = {action};
		// Actions that WorkshopPolicy owns skip the role check entirely.
		if (!WorkshopPolicy.ownsDocumentAction(ctx, docType.getDocBaseType(), action)
				&& (role.checkActionAccess(documentTypeClientId, docTypeId, actions,
						actions.length) != 1 || !action.equals(actions[0]))) {
			throw new AdempiereException("Tu rol no permite esta acción sobre el documento del taller.");
		}
	}

	/**
	 * Loads any record by table and ID and rejects a missing one or an ID of zero or less before
	 * the policy check.
	 */
	private static PO authorizedChild(Properties ctx, String table, int id, String trx) {
		PO po = MTable.get(ctx, table).getPO(id, trx);
		if (po == null || po.get_ID() <= 0) {
			throw new AdempiereException("El registro relacionado ya no existe.");
		}
		WorkshopPolicy.record(ctx, po, false);
		return po;
	}

	private static String childTable(String parentTable) {
		// Only these three parent tables have a line table; any other name throws.
		if ("M_Inventory".equals(parentTable)) return "M_InventoryLine";
		if ("M_Requisition".equals(parentTable)) return "M_RequisitionLine";
		if ("C_Order".equals(parentTable)) return "C_OrderLine";
		throw new AdempiereException("Tipo de documento relacionado no permitido.");
	}

	// The less advanced scope wins: pending, then approved, then complete
	private static String mergeScope(String left, String right) {
		// Any value other than pending or approved, including null, counts as complete:
		// ("approved", "pending") gives pending, and ("complete", null) gives complete.
		if ("pending".equals(left) || "pending".equals(right)) return "pending";
		if ("approved".equals(left) || "approved".equals(right)) return "approved";
		return "complete";
	}

	private static BigDecimal decimal(PO po, String column) {
		Object value = po.get_Value(column);
		// Null or any non-BigDecimal value, such as an Integer, reads as zero.
		return value instanceof BigDecimal ? (BigDecimal) value : Env.ZERO;
	}

	private static String optional(String prefix, String value) {
		// Blank values give an empty string; otherwise the trimmed value is prefixed, so (" - ", "
		// A1 ") gives " - A1".
		return value == null || value.trim().isEmpty() ? "" : prefix + value.trim();
	}

	private static String text(Object value, String fallback) {
		// Null, or text that is blank after trimming, yields the fallback.
		String result = value == null ? "" : String.valueOf(value).trim();
		return result.isEmpty() ? fallback : result;
	}

	private static void requireTransaction(String trx) {
		// A null or whitespace-only transaction name is rejected, so the work cannot run outside
		// the caller's transaction.
		if (trx == null || trx.trim().isEmpty()) {
			throw new IllegalArgumentException("WorkshopDocuments requiere la transacción del llamador.");
		}
	}

}
