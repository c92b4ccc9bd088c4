/*
 * Creates or updates an internal-use inventory document that consumes the materials of a workshop
 * order, and completes it when conditions allow. syncConsumptionResult locks the order's active
 * material rows and checks that each one belongs to the order's organization and to its linked
 * consumption. It then groups the finished, unconsumed materials by product, locator and attribute
 * set instance. It reuses the order's single draft or creates a new one, and writes one line per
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
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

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
		// activity still has a product material; inventoryId tracks the one allowed draft and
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
						// Only one draft consumption is allowed per order. Materials pointing at
						// two different drafts abort the sync.
						if (inventoryId > 0 && inventoryId != parent)
							throw new AdempiereException("La OT tiene más de un consumo pendiente. "
									+ "Revisa sus documentos.");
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

}
