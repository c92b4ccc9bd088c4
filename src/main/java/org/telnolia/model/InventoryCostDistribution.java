/*
 * Moves the cost of an inventory document's consumption lines onto the product named in the
 * header's M_Product_ID column, and does nothing when that column is empty. On prepare it rebuilds
 * the AJ_InvCostDist rows, one per consumption line, each valued at current cost times absolute
 * quantity. Before complete it checks those rows and the target product's cost record for each
 * accounting schema, and stamps each row with the schema, cost type and cost element. After
 * complete it adds a zero-quantity adjustment line marked with HEADER_COST_ADJUSTMENT_TEXT and a
 * zero-quantity MTransaction linked to that line. The three stages share state only through the
 * database rows, so prepare has to run before complete, which fails when no rows exist.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.domains.models.X_AJ_InvCostDist;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MClient;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MProduct;
import org.compiere.model.MTransaction;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Distribuye el costo de las lineas de consumo al producto de la cabecera en AJ_InvCostDist.
 * Al completar crea una linea de ajuste y una MTransaction con cantidad cero linkeada a esa linea.
 */
public class InventoryCostDistribution implements ModelValidator {

	private static final CLogger log = CLogger.getCLogger(InventoryCostDistribution.class);

	private static final String HEADER_COST_ADJUSTMENT_TEXT = "AJ_COST_HEADER_ADJUSTMENT";
	private static final String HEADER_COST_ADJUSTMENT_DESC = "Ajuste de costo producto final desde consumo";

	/**
	 * Stays -1 when the engine passes no client; otherwise it holds the client given at
	 * initialization.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null)
			m_AD_Client_ID = client.getAD_Client_ID();

		// Only document-validation events for inventory are registered, so docValidate is the
		// single entry point that does work.
		engine.addDocValidate(MInventory.Table_Name, this);

		log.info("InventoryCostDistribution initialized. AD_Client_ID=" + m_AD_Client_ID);
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	/**
	 * Always returns null. Failures reach the caller as AdempiereException thrown from the stage
	 * methods, not as a returned message.
	 */
	@Override
	public String docValidate(PO po, int timing) {
		if (!(po instanceof MInventory inventory))
			return null;

		// get_ValueAsInt gives 0 when the header column is empty, so inventories without a target
		// product pass through every timing untouched.
		int targetProductId = getTargetProductId(inventory);

		if (targetProductId <= 0)
			return null;

		if (timing == ModelValidator.TIMING_BEFORE_PREPARE) {
			prepareDistributionLines(inventory);
			return null;
		}

		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE) {
			validateBeforeComplete(inventory);
			return null;
		}

		if (timing == ModelValidator.TIMING_AFTER_COMPLETE) {
			createHeaderAdjustmentLineAndTransaction(inventory);
			return null;
		}

		// Other timings, such as after prepare or void, are ignored.
		return null;
	}

	/**
	 * Prepare.
	 */
	private void prepareDistributionLines(MInventory inventory) {
		validateInventory(inventory);

		int targetProductId = getTargetProductId(inventory);

		if (targetProductId <= 0)
			return;

		validateTargetProduct(inventory, targetProductId);

		// Deletes the unprocessed rows before regenerating them, so preparing again replaces the
		// earlier distribution instead of adding to it.
		deleteDraftDistributions(inventory);

		MInventoryLine[] lines = inventory.getLines(false);

		if (lines == null || lines.length == 0)
			throw new AdempiereException("No existen lineas de consumo para generar la distribucion de costos.");

		for (MInventoryLine line : lines)
			createDistributionLineFromInventoryLine(inventory, line, targetProductId);

		// Fails the prepare when every line was skipped (no product or zero quantity), which
		// leaves no rows or a zero total.
		validateGeneratedDistributions(inventory);
	}

	/**
	 * Before complete.
	 */
	private void validateBeforeComplete(MInventory inventory) {
		validateInventory(inventory);

		int targetProductId = getTargetProductId(inventory);

		if (targetProductId <= 0)
			return;

		validateTargetProduct(inventory, targetProductId);
		// Checks the rows written at prepare: at least one must exist, every Qty must be zero, and
		// every M_Product_ID must be the header's target product.
		validateDistributionsBeforeComplete(inventory, targetProductId);

		BigDecimal totalAmt = getTotalDistributionAmt(inventory);

		if (totalAmt == null || totalAmt.signum() <= 0)
			throw new AdempiereException("El total de distribucion de costos debe ser mayor a cero.");

		MProduct targetProduct = new MProduct(inventory.getCtx(), targetProductId, inventory.get_TrxName());

		MAcctSchema[] acctSchemas = MAcctSchema.getClientAcctSchema(inventory.getCtx(), inventory.getAD_Client_ID(), inventory.get_TrxName());

		if (acctSchemas == null || acctSchemas.length == 0)
			throw new AdempiereException("No existen esquemas contables para el cliente.");

		// Each schema must have a cost type and an initialized M_Cost row for the target product;
		// any schema missing either aborts completion.
		for (MAcctSchema as : acctSchemas) {
			MCostType costType = resolveCostType(as, targetProductId, inventory.getAD_Org_ID());

			// Gives the same element on every pass, since the lookup depends only on the client.
			MCostElement costElement = getMaterialCostElement(inventory.getCtx(), inventory.get_TrxName(), inventory.getAD_Client_ID());

			validateTargetProductCostExists(inventory, targetProduct, as, costType, costElement);

			updateDistributionCostContext(inventory, as, costType, costElement);
		}
	}

	/** Tipo de costo del esquema contable con que se costea el producto en la organizacion. */
	public static MCostType resolveCostType(MAcctSchema as, int productId, int orgId) {
		MCostType costType = as.getM_CostType_ID() > 0 ? MCostType.get(as.getCtx(), as.getM_CostType_ID()) : null;
		if (costType == null || costType.get_ID() <= 0)
			throw new AdempiereException("El esquema contable " + as.getName() + " no tiene tipo de costo para el producto " + productId + " en la organizacion " + orgId + ".");
		return costType;
	}

	/**
	 * Adds at most one distribution row for a consumption line. Lines without an id, product or
	 * quantity are skipped, and so is the marker adjustment line, so a later prepare never
	 * distributes it.
	 */
	private void createDistributionLineFromInventoryLine(MInventory inventory, MInventoryLine line, int targetProductId) {
		if (line == null || line.get_ID() <= 0)
			return;

		if (isHeaderAdjustmentLine(line))
			return;

		if (line.getM_Product_ID() <= 0)
			return;

		// Consuming the target product itself would move its cost onto itself, so this is
		// rejected.
		if (line.getM_Product_ID() == targetProductId)
			throw new AdempiereException("El producto destino no puede ser igual al producto consumido en la linea " + line.getLine() + ".");

		BigDecimal movementQty = getMovementQty(line);

		if (movementQty == null || movementQty.signum() == 0)
			return;

		BigDecimal currentCostPrice = getCurrentCostPrice(inventory, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID());

		if (currentCostPrice == null || currentCostPrice.signum() <= 0)
			throw new AdempiereException("No existe costo actual para el producto de la linea " + line.getLine() + ". Producto_ID=" + line.getM_Product_ID());

		// Example: QtyInternalUse 0, QtyCount 7 and QtyBook 10 give a movement of -3, and a cost
		// of 2.50 times 3 gives Amt 7.50.
		BigDecimal costAmt = currentCostPrice.multiply(movementQty.abs());

		if (costAmt.signum() <= 0)
			return;

		X_AJ_InvCostDist dist = new X_AJ_InvCostDist(inventory.getCtx(), 0, inventory.get_TrxName());

		dist.setAD_Org_ID(inventory.getAD_Org_ID());
		dist.setM_Inventory_ID(inventory.getM_Inventory_ID());
		dist.setM_InventoryLine_ID(line.getM_InventoryLine_ID());

		// The row belongs to the target product with no attribute instance and zero quantity,
		// which is exactly what validateDistributionsBeforeComplete requires.
		dist.setM_Product_ID(targetProductId);
		dist.setM_AttributeSetInstance_ID(0);

		dist.setAmt(costAmt);
		dist.setQty(Env.ZERO);
		dist.setProcessed(false);

		dist.setDescription("Distribucion de costo desde consumo. Linea origen: " + line.getLine() + ", Producto origen: " + line.getM_Product().getName() + ", Costo actual: " + currentCostPrice
				+ ", Cantidad: " + movementQty.abs());

		// These source details are written only when the table has the columns; otherwise they
		// survive only in the description text.
		setOptionalValue(dist, "Source_Product_ID", line.getM_Product_ID());
		setOptionalValue(dist, "Source_Qty", movementQty.abs());
		setOptionalValue(dist, "Source_CurrentCostPrice", currentCostPrice);

		dist.saveEx();
	}

	private void createHeaderAdjustmentLineAndTransaction(MInventory inventory) {
		validateInventory(inventory);

		int targetProductId = getTargetProductId(inventory);

		if (targetProductId <= 0)
			return;

		BigDecimal totalAmt = getTotalDistributionAmt(inventory);

		// Nothing distributed means no adjustment line or transaction is created.
		if (totalAmt == null || totalAmt.signum() <= 0)
			return;

		MInventoryLine adjustmentLine = getOrCreateHeaderAdjustmentLine(inventory, targetProductId);

		ensureHeaderAdjustmentTransaction(inventory, adjustmentLine, targetProductId);
	}

	private MInventoryLine getOrCreateHeaderAdjustmentLine(MInventory inventory, int targetProductId) {
		// Finds an earlier adjustment line for the target product by the marker text in its
		// description, so running this stage again reuses the line instead of adding a second one.
		int existingLineId = DB.getSQLValue(inventory.get_TrxName(), "SELECT MIN(il.M_InventoryLine_ID)" + " FROM M_InventoryLine il" + " WHERE il.AD_Client_ID=?" + " AND il.M_Inventory_ID=?"
				+ " AND il.M_Product_ID=?" + " AND il.Description LIKE ?", inventory.getAD_Client_ID(), inventory.getM_Inventory_ID(), targetProductId, "%" + HEADER_COST_ADJUSTMENT_TEXT + "%");

		if (existingLineId > 0)
			return new MInventoryLine(inventory.getCtx(), existingLineId, inventory.get_TrxName());

		// The locator is taken from the existing lines; this throws if none has a locator and a
		// product.
		int locatorId = getReferenceLocatorId(inventory);
		int nextLineNo = getNextLineNo(inventory);

		MInventoryLine line = new MInventoryLine(inventory.getCtx(), 0, inventory.get_TrxName());

		line.setAD_Org_ID(inventory.getAD_Org_ID());
		line.setM_Inventory_ID(inventory.getM_Inventory_ID());
		line.setLine(nextLineNo);
		line.setM_Locator_ID(locatorId);
		line.setM_Product_ID(targetProductId);
		line.setM_AttributeSetInstance_ID(0);

		/*
		 * Importante: no modifica saldo inventario.
		 */
		line.setQtyBook(Env.ZERO);
		line.setQtyCount(Env.ZERO);
		line.setQtyInternalUse(Env.ZERO);

		line.setDescription(HEADER_COST_ADJUSTMENT_TEXT + " M_Inventory_ID=" + inventory.getM_Inventory_ID() + " - " + HEADER_COST_ADJUSTMENT_DESC + " " + inventory.getDocumentNo());

		// Marked processed only if the column exists on the line table.
		setOptionalValue(line, "Processed", "Y");

		line.saveEx();

		return line;
	}

	private void ensureHeaderAdjustmentTransaction(MInventory inventory, MInventoryLine adjustmentLine, int targetProductId) {
		// An existing zero-quantity transaction for this line and product means the work is done,
		// so the stage stays idempotent.
		int existingTrxId = DB.getSQLValue(inventory.get_TrxName(), "SELECT MIN(t.M_Transaction_ID)" + " FROM M_Transaction t" + " WHERE t.AD_Client_ID=?" + " AND t.M_InventoryLine_ID=?"
				+ " AND t.M_Product_ID=?" + " AND COALESCE(t.MovementQty,0)=0", inventory.getAD_Client_ID(), adjustmentLine.getM_InventoryLine_ID(), targetProductId);

		if (existingTrxId > 0)
			return;

		// The transaction uses movement type I+ with a zero quantity and the document's movement
		// date, on the adjustment line's locator and attribute instance, so it records a cost
		// event without changing on-hand stock.
		MTransaction trx = new MTransaction(inventory.getCtx(), inventory.getAD_Org_ID(), "I+", adjustmentLine.getM_Locator_ID(), targetProductId, adjustmentLine.getM_AttributeSetInstance_ID(), Env.ZERO,
				inventory.getMovementDate(), inventory.get_TrxName());

		trx.setM_InventoryLine_ID(adjustmentLine.getM_InventoryLine_ID());

		setOptionalValue(trx, "DateAcct", inventory.getMovementDate());
		setOptionalValue(trx, "Description",
				HEADER_COST_ADJUSTMENT_TEXT + " M_Inventory_ID=" + inventory.getM_Inventory_ID() + " - " + HEADER_COST_ADJUSTMENT_DESC + " " + inventory.getDocumentNo());

		trx.saveEx(inventory.get_TrxName());
	}

	private int getReferenceLocatorId(MInventory inventory) {
		// Chooses the lowest locator id among lines that have both a locator and a product.
		int locatorId = DB.getSQLValue(inventory.get_TrxName(), "SELECT MIN(M_Locator_ID)" + " FROM M_InventoryLine" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?"
				+ " AND M_Locator_ID IS NOT NULL" + " AND M_Product_ID IS NOT NULL", inventory.getAD_Client_ID(), inventory.getM_Inventory_ID());

		if (locatorId <= 0)
			throw new AdempiereException("No existe ubicacion valida en las lineas del consumo para crear la transaccion de ajuste de costo.");

		return locatorId;
	}

	private int getNextLineNo(MInventory inventory) {
		int lineNo = DB.getSQLValue(inventory.get_TrxName(), "SELECT COALESCE(MAX(Line),0)+10" + " FROM M_InventoryLine" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?", inventory.getAD_Client_ID(),
				inventory.getM_Inventory_ID());

		// A non-positive result from the query falls back to 10.
		return lineNo > 0 ? lineNo : 10;
	}

	private void validateTargetProductCostExists(MInventory inventory, MProduct targetProduct, MAcctSchema as, MCostType costType, MCostElement costElement) {
		// Only the organization-0 cost with attribute instance 0 counts, matching the attribute
		// instance 0 set on the distribution rows.
		int count = DB.getSQLValue(inventory.get_TrxName(), "SELECT COUNT(*)" + " FROM M_Cost" + " WHERE AD_Client_ID=?" + " AND AD_Org_ID=0" + " AND M_Product_ID=?" + " AND M_AttributeSetInstance_ID=0"
				+ " AND C_AcctSchema_ID=?" + " AND M_CostType_ID=?" + " AND M_CostElement_ID=?", inventory.getAD_Client_ID(), targetProduct.getM_Product_ID(), as.getC_AcctSchema_ID(),
				costType.getM_CostType_ID(), costElement.getM_CostElement_ID());

		if (count <= 0)
			throw new AdempiereException("El producto de cabecera no tiene costo inicializado. " + "Debe inicializar el costo del producto antes de completar el consumo. " + "Producto_ID="
					+ targetProduct.getM_Product_ID() + ", Esquema Contable_ID=" + as.getC_AcctSchema_ID() + ", Tipo Costo_ID=" + costType.getM_CostType_ID() + ", Elemento Costo_ID="
					+ costElement.getM_CostElement_ID());
	}

	private void updateDistributionCostContext(MInventory inventory, MAcctSchema as, MCostType costType, MCostElement costElement) {
		// A row is one per consumption line and its amount is summed per line and document, so it
		// holds one schema's context: the first schema (the client's primary) sets it and a later
		// schema does not overwrite it.
		DB.executeUpdateEx("UPDATE AJ_InvCostDist" + " SET C_AcctSchema_ID=?," + " M_CostType_ID=?," + " M_CostElement_ID=?," + " Updated=now()," + " UpdatedBy=?" + " WHERE AD_Client_ID=?"
				+ " AND M_Inventory_ID=?" + " AND IsActive='Y'" + " AND Processed='N'" + " AND C_AcctSchema_ID IS NULL", new Object[] { as.getC_AcctSchema_ID(), costType.getM_CostType_ID(), costElement.getM_CostElement_ID(),
						inventory.getUpdatedBy(), inventory.getAD_Client_ID(), inventory.getM_Inventory_ID() },
				inventory.get_TrxName());
	}

	private BigDecimal getTotalDistributionAmt(MInventory inventory) {
		// Only active rows are summed; with none, COALESCE returns 0 instead of null.
		BigDecimal total = DB.getSQLValueBD(inventory.get_TrxName(), "SELECT COALESCE(SUM(Amt),0)" + " FROM AJ_InvCostDist" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?" + " AND IsActive='Y'",
				inventory.getAD_Client_ID(), inventory.getM_Inventory_ID());

		return total != null ? total : Env.ZERO;
	}

	/**
	 * QtyInternalUse is preferred. If reading it throws, or it is null or zero, the quantity
	 * becomes QtyCount minus QtyBook with nulls read as zero, so the result may be negative and
	 * callers use its absolute value.
	 */
	private BigDecimal getMovementQty(MInventoryLine line) {
		BigDecimal movementQty = null;

		try {
			movementQty = line.getQtyInternalUse();
		} catch (Exception e) {
			movementQty = null;
		}

		if (movementQty == null || movementQty.signum() == 0) {
			BigDecimal qtyCount = line.getQtyCount() != null ? line.getQtyCount() : Env.ZERO;
			BigDecimal qtyBook = line.getQtyBook() != null ? line.getQtyBook() : Env.ZERO;

			movementQty = qtyCount.subtract(qtyBook);
		}

		return movementQty;
	}

	private BigDecimal getCurrentCostPrice(MInventory inventory, int productId, int asiId) {
		// The product id and the document's movement date go to the database function getcost; a
		// null result becomes zero, which the caller rejects as a missing cost.
		BigDecimal cost = DB.getSQLValueBD(inventory.get_TrxName(), "select getcost(?,?); ", productId, inventory.getMovementDate());

		return cost != null ? cost : Env.ZERO;
	}

	private void validateInventory(MInventory inventory) {
		if (inventory == null || inventory.get_ID() <= 0)
			throw new AdempiereException("No existe documento de consumo valido.");
	}

	private int getTargetProductId(MInventory inventory) {
		return inventory.get_ValueAsInt("M_Product_ID");
	}

	/**
	 * The target must exist, be active and be a stocked product; any failure stops prepare or
	 * complete.
	 */
	private void validateTargetProduct(MInventory inventory, int targetProductId) {
		MProduct product = new MProduct(inventory.getCtx(), targetProductId, inventory.get_TrxName());

		if (product.get_ID() <= 0)
			throw new AdempiereException("El producto destino informado en la cabecera no existe.");

		if (!product.isActive())
			throw new AdempiereException("El producto destino informado en la cabecera no esta activo.");

		if (!product.isStocked())
			throw new AdempiereException("El producto destino debe ser un producto almacenable.");
	}

	private void deleteDraftDistributions(MInventory inventory) {
		DB.executeUpdateEx("DELETE FROM AJ_InvCostDist" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?" + " AND Processed='N'", new Object[] { inventory.getAD_Client_ID(), inventory.getM_Inventory_ID() },
				inventory.get_TrxName());
	}

	private void validateGeneratedDistributions(MInventory inventory) {
		// Counts only active rows, while the delete before it removes all unprocessed rows
		// whatever their active flag.
		int count = DB.getSQLValue(inventory.get_TrxName(), "SELECT COUNT(*)" + " FROM AJ_InvCostDist" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?" + " AND IsActive='Y'", inventory.getAD_Client_ID(),
				inventory.getM_Inventory_ID());

		if (count <= 0)
			throw new AdempiereException("No se generaron lineas de distribucion de costos. Revise que las lineas tengan producto, cantidad y costo actual.");

		BigDecimal total = getTotalDistributionAmt(inventory);

		if (total == null || total.signum() <= 0)
			throw new AdempiereException("El total distribuido debe ser mayor a cero.");
	}

	/**
	 * Each failing count names a different reason in its error: no rows (prepare was never run), a
	 * nonzero quantity, or a foreign product.
	 */
	private void validateDistributionsBeforeComplete(MInventory inventory, int targetProductId) {
		int count = DB.getSQLValue(inventory.get_TrxName(), "SELECT COUNT(*)" + " FROM AJ_InvCostDist" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?" + " AND IsActive='Y'",
				inventory.getAD_Client_ID(), inventory.getM_Inventory_ID());

		if (count <= 0)
			throw new AdempiereException("No existen lineas de distribucion de costos. Debe preparar el documento antes de completar.");

		// Unlike the first count, the quantity and product checks also include inactive rows.
		int invalidQty = DB.getSQLValue(inventory.get_TrxName(), "SELECT COUNT(*)" + " FROM AJ_InvCostDist" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?" + " AND COALESCE(Qty,0)<>0",
				inventory.getAD_Client_ID(), inventory.getM_Inventory_ID());

		if (invalidQty > 0)
			throw new AdempiereException("Existen lineas de distribucion con cantidad distinta de cero.");

		int invalidTarget = DB.getSQLValue(inventory.get_TrxName(), "SELECT COUNT(*)" + " FROM AJ_InvCostDist" + " WHERE AD_Client_ID=?" + " AND M_Inventory_ID=?" + " AND M_Product_ID<>?",
				inventory.getAD_Client_ID(), inventory.getM_Inventory_ID(), targetProductId);

		if (invalidTarget > 0)
			throw new AdempiereException("Existen lineas de distribucion asociadas a un producto distinto al producto destino de la cabecera.");
	}

	private boolean isHeaderAdjustmentLine(MInventoryLine line) {
		if (line == null || line.getDescription() == null)
			return false;

		// A plain substring test on the description, the same marker that
		// getOrCreateHeaderAdjustmentLine looks for with LIKE.
		return line.getDescription().indexOf(HEADER_COST_ADJUSTMENT_TEXT) >= 0;
	}

	private MCostElement getMaterialCostElement(Properties ctx, String trxName, int adClientId) {
		// Takes the first active material-type element, preferring a client-specific one over a
		// system one (AD_Client_ID DESC), then the lowest id.
		MCostElement ce = new Query(ctx, MCostElement.Table_Name, "AD_Client_ID IN (0,?) AND CostElementType='M' AND IsActive='Y'", trxName).setParameters(adClientId).setOrderBy("AD_Client_ID DESC, M_CostElement_ID")
				.first();

		if (ce != null && ce.get_ID() > 0)
			return ce;

		throw new AdempiereException("No existe elemento de costo material activo.");
	}

	/**
	 * Writes the value only when the table has the column, so the same code works with or without
	 * the optional columns.
	 */
	private void setOptionalValue(PO po, String columnName, Object value) {
		if (po.get_ColumnIndex(columnName) >= 0)
			po.set_ValueOfColumn(columnName, value);
	}
}
