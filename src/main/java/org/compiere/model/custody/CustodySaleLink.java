/*
 * Links a sales order line either to a consigned piece (custody lot type "C") or to customer
 * material that has been turned into a finished production (lot type "M"). It checks role access,
 * client and organization, currency and remaining quantity before linking. availableQuantity is a
 * read-only query that reports how many units can still be sold. applyToOrderLine runs inside the
 * order's transaction and locks the lot row. It then handles consigned pieces itself and passes
 * material lots to applyMaterial. Both paths may move the order header to the stock's warehouse,
 * but only when the line is the order's sole line. Both write the custody columns through put.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Vincula líneas de pedido de venta a una pieza consignada o a material del cliente en custodia. */
public final class CustodySaleLink {

	private CustodySaleLink() {}

	/**
	 * For a "C" lot the result is the lot's QtyBalance. For an "M" lot it is the production's
	 * finished output minus the quantities already ordered or invoiced against it. Either result
	 * is clamped at zero. The role checks here pass the read-only flag, so view access is enough,
	 * unlike applyToOrderLine.
	 */
	public static BigDecimal availableQuantity(Properties ctx, int orgId, int productId, int partnerId, int lotId, int productionId) {
		CustodyReadAccess.requireColumns(ctx, "AJ_CustodyLot", "QtyBalance",
			"Owner_BPartner_ID", "M_Product_ID");
		MRole role = MRole.getDefault(ctx, false);
		int ownerTableId = MTable.getTable_ID("AJ_CustodyLot");
		if (!role.isOrgAccess(orgId, false) || !role.isTableAccess(ownerTableId, true)
			|| !role.isRecordAccess(ownerTableId, lotId, true)) {
			throw new AdempiereException("Sin permiso para consultar la procedencia seleccionada.");
		}
		PO lot = new Query(ctx, "AJ_CustodyLot",
			"AJ_CustodyLot_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y'", null)
			.setParameters(lotId, Env.getAD_Client_ID(ctx), orgId).first();
		// Inactive lots and lots in another client or organization also land here, because the
		// query filters them out.
		if (lot == null)
			throw new AdempiereException("La procedencia ya no está disponible en esta terminal.");
		if ("C".equals(lot.get_ValueAsString("AJ_CustodyType"))) {
			// A consigned piece is not tied to a production, so any nonzero productionId is
			// refused along with a product mismatch.
			if (productionId != 0 || lot.get_ValueAsInt("M_Product_ID") != productId)
				throw new AdempiereException("La pieza no corresponde al producto seleccionado.");
			return ((BigDecimal) lot.get_Value("QtyBalance")).max(Env.ZERO);
		}
		int prodTableId = MTable.getTable_ID("M_Production");
		CustodyReadAccess.requireColumns(ctx, MProductionLine.Table_Name, MProductionLine.COLUMNNAME_MovementQty);
		// A lot that is neither "C" nor "M" fails here, because only "M" passes the first test.
		if (!"M".equals(lot.get_ValueAsString("AJ_CustodyType"))
			|| lot.get_ValueAsInt("Owner_BPartner_ID") != partnerId
			|| !role.isTableAccess(prodTableId, true) || !role.isRecordAccess(prodTableId, productionId, true))
			throw new AdempiereException("El encargo no corresponde al comprador propietario del material.");
		// Sums the positive output lines for the product, then subtracts order lines not voided or
		// reversed and completed or closed invoice lines that have no order line. For example,
		// output 10, ordered 4 and invoiced directly 2 gives 4. The query runs with no transaction
		// name, outside any open transaction.
		BigDecimal available = DB.getSQLValueBD(null,
			"SELECT COALESCE(SUM(pl.MovementQty),0)-"
			+ "COALESCE((SELECT SUM(ol.QtyOrdered) FROM C_OrderLine ol JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID "
			+ "WHERE ol.AJ_CustodyProduction_ID=p.M_Production_ID AND ol.M_Product_ID=? "
			+ "AND o.DocStatus NOT IN ('VO','RE')),0)-"
			+ "COALESCE((SELECT SUM(il.QtyInvoiced) FROM C_InvoiceLine il JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
			+ "WHERE il.AJ_CustodyProduction_ID=p.M_Production_ID AND il.M_Product_ID=? AND il.C_OrderLine_ID IS NULL "
			+ "AND i.DocStatus IN ('CO','CL')),0) "
			+ "FROM M_Production p JOIN M_ProductionLine pl ON pl.M_Production_ID=p.M_Production_ID "
			+ "AND pl.M_Product_ID=? AND pl.MovementQty>0 "
			+ "WHERE p.M_Production_ID=? AND p.AJ_CustodyLot_ID=? AND p.AD_Client_ID=? AND p.AD_Org_ID=? "
			+ "AND p.Processed='Y' AND p.DocStatus IN ('CO','CL') GROUP BY p.M_Production_ID",
			productId, productId, productId, productionId, lotId, Env.getAD_Client_ID(ctx), orgId);
		// If no row matches (the production is not completed, not tied to this lot, or has no
		// output for the product), the result is null and zero is returned.
		return available == null ? Env.ZERO : available.max(Env.ZERO);
	}

	/**
	 * For consigned pieces. A material lot reached through this overload is rejected in
	 * applyMaterial, because the production id is 0.
	 */
	public static void applyToOrderLine(MOrderLine line, int custodyLotId) {
		applyToOrderLine(line, custodyLotId, 0);
	}

	/**
	 * The access checks here pass the read-write flag. A line with no ID yet skips its record
	 * check, since it has no record to test.
	 */
	public static void applyToOrderLine(MOrderLine line, int custodyLotId, int custodyProductionId) {
		CustodyReadAccess.requireColumns(line.getCtx(), "AJ_CustodyLot",
			"DeclaredValue", "QtyReceived", "Owner_BPartner_ID",
			"Author_BPartner_ID");
		String trxName = line.get_TrxName();
		// The FOR UPDATE locks below and the order save only hold within the order's own
		// transaction, so a blank name is refused.
		if (trxName == null || trxName.trim().isEmpty())
			throw new AdempiereException("El origen requiere la transacción del pedido.");
		MOrder order = new MOrder(line.getCtx(), line.getC_Order_ID(), trxName);
		MRole role = MRole.getDefault(line.getCtx(), false);
		int ownerTableId = MTable.getTable_ID("AJ_CustodyLot");
		if (line.getAD_Client_ID() != Env.getAD_Client_ID(line.getCtx())
			|| order.getAD_Client_ID() != line.getAD_Client_ID() || order.getAD_Org_ID() != line.getAD_Org_ID()
			|| !order.isSOTrx() || order.isProcessed() || !role.isOrgAccess(order.getAD_Org_ID(), true)
			|| !role.isTableAccess(ownerTableId, false) || !role.isRecordAccess(ownerTableId, custodyLotId, false)
			|| !role.isTableAccess(MOrderLine.Table_ID, false)
			|| (line.get_ID() > 0 && !role.isRecordAccess(MOrderLine.Table_ID, line.get_ID(), false))
			|| !role.isRecordAccess(MOrder.Table_ID, order.get_ID(), false))
			throw new AdempiereException("Sin permiso para vincular el origen a este pedido.");
		// Se exige acceso de modificación en cada columna antes de aceptar el origen.
		for (String column : new String[] {
			"AJ_CustodyLot_ID", "AJ_CustodyProduction_ID",
			MOrderLine.COLUMNNAME_M_Warehouse_ID, MOrderLine.COLUMNNAME_M_AttributeSetInstance_ID,
			"Author_BPartner_ID", "AJ_TaxTreatment",
			"AJ_AgreedAmt", "AJ_MaterialAmt" }) {
			int columnId = DB.getSQLValue(trxName,
				"SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",
				MOrderLine.Table_ID, column);
			// A column that is absent or inactive in AD_Column yields an id of 0 or less and is
			// refused just like a column without update access.
			if (columnId <= 0 || !role.isColumnAccess(MOrderLine.Table_ID, columnId, false))
				throw new AdempiereException("Sin permiso para modificar la procedencia de esta línea.");
		}
		// Locks the lot row until the transaction ends. Concurrent links to the same lot therefore
		// wait, and the claim totals read below stay consistent.
		if (DB.getSQLValue(trxName,
			"SELECT AJ_CustodyLot_ID FROM AJ_CustodyLot WHERE AJ_CustodyLot_ID=? AND AD_Client_ID=? "
			+ "AND AD_Org_ID=? AND IsActive='Y' FOR UPDATE", custodyLotId, line.getAD_Client_ID(),
			line.getAD_Org_ID()) <= 0)
			throw new AdempiereException("La pieza no pertenece a la organización de la venta.");
		// Reloads the lot in the same transaction. The row exists because the locked query just
		// found it.
		PO lot = new Query(line.getCtx(), "AJ_CustodyLot", "AJ_CustodyLot_ID=?", trxName)
			.setParameters(custodyLotId).first();
		if ("M".equals(lot.get_ValueAsString("AJ_CustodyType"))) {
			applyMaterial(line, order, lot, custodyProductionId);
			return;
		}
		if (!"C".equals(lot.get_ValueAsString("AJ_CustodyType")))
			throw new AdempiereException("El material del cliente requiere vincular el encargo terminado; no puede venderse como pieza consignada.");
		BigDecimal qty = line.getQtyOrdered();
		BigDecimal balance = (BigDecimal) lot.get_Value("QtyBalance");
		// The line's product must equal the lot's product, and its quantity must be positive and
		// no more than the balance.
		if (lot.get_ValueAsInt("M_Product_ID") != line.getM_Product_ID()
			|| qty.signum() <= 0 || qty.compareTo(balance) > 0)
			throw new AdempiereException("El producto o la cantidad no corresponde al saldo disponible de la pieza.");
		// Las líneas abiertas de cualquier pedido de venta no deben reclamar más unidades que el saldo de la pieza.
		BigDecimal alreadyClaimed = DB.getSQLValueBD(trxName,
			"SELECT COALESCE(SUM(ol.QtyOrdered-ol.QtyDelivered),0) FROM C_OrderLine ol "
			+ "JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID WHERE o.IsSOTrx='Y' "
			+ "AND o.DocStatus NOT IN ('VO','RE','CL') "
			+ "AND ol.AJ_CustodyLot_ID=? AND ol.C_OrderLine_ID<>?",
			custodyLotId, line.get_ID());
		// The line's own ID is excluded, so re-applying to a saved line does not count it twice; a
		// new line has ID 0 and matches no row. For example, balance 5 with 3 open units elsewhere
		// rejects a line of 3.
		if (qty.add(alreadyClaimed).compareTo(balance) > 0)
			throw new AdempiereException("Las líneas del pedido superan el saldo disponible de esta pieza.");
		// La venta sale de la bodega de terceros donde se ubica la pieza.
		int custodyWarehouse = DB.getSQLValue(trxName,
			"SELECT l.M_Warehouse_ID FROM M_Locator l JOIN M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID "
			+ "WHERE l.M_Locator_ID=? AND l.AD_Client_ID=? AND l.AD_Org_ID=? "
			+ "AND w.AJ_IsCustody='Y' AND w.IsActive='Y' AND l.IsActive='Y'",
			lot.get_ValueAsInt("M_Locator_ID"), line.getAD_Client_ID(), line.getAD_Org_ID());
		// The lot's locator must sit in an active custody warehouse (AJ_IsCustody='Y') of the
		// line's client and organization.
		if (custodyWarehouse <= 0)
			throw new AdempiereException("La ubicación de terceros ya no está disponible.");
		// The header warehouse is switched and saved only when no other line exists, since one
		// order carries one warehouse.
		if (order.getM_Warehouse_ID() != custodyWarehouse) {
			int otherLines = DB.getSQLValue(trxName,
				"SELECT COUNT(*) FROM C_OrderLine WHERE C_Order_ID=? AND C_OrderLine_ID<>?",
				order.get_ID(), line.get_ID());
			if (otherLines > 0)
				throw new AdempiereException("Venda esta pieza en un pedido separado: requiere su bodega de terceros.");
			order.setM_Warehouse_ID(custodyWarehouse);
			order.saveEx();
		}
		// Sets the warehouse on the line's own parent instance as well, because the order loaded
		// above is a separate object.
		line.getParent().setM_Warehouse_ID(custodyWarehouse);
		line.setM_Warehouse_ID(custodyWarehouse);
		line.setM_AttributeSetInstance_ID(lot.get_ValueAsInt("M_AttributeSetInstance_ID"));
		put(line, "AJ_CustodyLot_ID", custodyLotId);
		put(line, "Author_BPartner_ID",
			lot.get_Value("Author_BPartner_ID"));
		put(line, "AJ_TaxTreatment", "C");
		// DeclaredValue is prorated per unit received and rounded to the order currency's
		// precision. For example, 300 declared for 3 received and a quantity of 2 gives 200.00. A
		// zero QtyReceived makes divide throw ArithmeticException.
		BigDecimal agreed = ((BigDecimal) lot.get_Value("DeclaredValue"))
			.multiply(qty).divide((BigDecimal) lot.get_Value("QtyReceived"),
				MCurrency.getStdPrecision(line.getCtx(), order.getC_Currency_ID()), RoundingMode.HALF_UP);
		// La moneda del acuerdo de custodia debe coincidir con la del pedido.
		int custodyCurrency = lot.get_ValueAsInt("C_Currency_ID");
		if (custodyCurrency != order.getC_Currency_ID())
			throw new AdempiereException("La venta y el acuerdo de custodia deben usar la misma moneda.");
		put(line, "AJ_AgreedAmt", agreed);
		put(line, "AJ_MaterialAmt", Env.ZERO);
		// Clears any production link, so a consigned-piece line keeps no production reference.
		put(line, "AJ_CustodyProduction_ID", null);
	}

	/**
	 * For material lots the sale must come from a finished production of this lot. The buyer must
	 * be the material's owner, and the sale must be in the lot's currency.
	 */
	private static void applyMaterial(MOrderLine line, MOrder order, PO lot, int productionId) {
		String trxName = line.get_TrxName();
		if (productionId <= 0 || order.getC_BPartner_ID() != lot.get_ValueAsInt("Owner_BPartner_ID")
			|| lot.get_ValueAsInt("C_Currency_ID") != order.getC_Currency_ID())
			throw new AdempiereException("El encargo requiere producción terminada, comprador propietario y moneda del aporte.");
		// Locks the production row. It must be processed, completed or closed, linked to this lot,
		// and in the line's client and organization.
		int productionLotId = DB.getSQLValue(trxName,
			"SELECT M_Production_ID FROM M_Production WHERE M_Production_ID=? AND AD_Client_ID=? "
			+ "AND AD_Org_ID=? AND AJ_CustodyLot_ID=? "
			+ "AND Processed='Y' AND DocStatus IN ('CO','CL') FOR UPDATE",
			productionId, line.getAD_Client_ID(), line.getAD_Org_ID(), lot.get_ID());
		MRole role = MRole.getDefault(line.getCtx(), false);
		int prodTable = MTable.getTable_ID("M_Production");
		if (productionLotId <= 0 || !role.isTableAccess(prodTable, true)
			|| !role.isRecordAccess(prodTable, productionId, true))
			throw new AdempiereException("Producción no disponible para este aporte y organización.");
		int productionLineCount = DB.getSQLValue(trxName,
			"SELECT COUNT(*) FROM M_ProductionLine WHERE M_Production_ID=? "
			+ "AND M_Product_ID=? AND MovementQty>0", productionId, line.getM_Product_ID());
		// The contribution below divides by one output line's MovementQty, so zero or several
		// matching output lines are refused.
		if (productionLineCount != 1)
			throw new AdempiereException("El encargo debe identificar una sola salida terminada para este producto.");
		int productionLineId = DB.getSQLValue(trxName,
			"SELECT M_ProductionLine_ID FROM M_ProductionLine WHERE M_Production_ID=? "
			+ "AND M_Product_ID=? AND MovementQty>0", productionId, line.getM_Product_ID());
		MProductionLine productionLine = new MProductionLine(line.getCtx(), productionLineId, trxName);
		// Unlike the consigned branch, this counts the full QtyOrdered, delivered or not, and
		// includes closed orders. Only voided and reversed orders are left out.
		BigDecimal reserved = DB.getSQLValueBD(trxName,
			"SELECT COALESCE(SUM(ol.QtyOrdered),0) FROM C_OrderLine ol "
			+ "JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID WHERE ol.AJ_CustodyProduction_ID=? "
			+ "AND ol.M_Product_ID=? AND o.DocStatus NOT IN ('VO','RE') AND ol.C_OrderLine_ID<>?",
			productionId, line.getM_Product_ID(), line.get_ID());
		BigDecimal salesWithoutOrder = DB.getSQLValueBD(trxName,
			"SELECT COALESCE(SUM(il.QtyInvoiced),0) FROM C_InvoiceLine il "
			+ "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
			+ "WHERE il.AJ_CustodyProduction_ID=? AND il.M_Product_ID=? AND il.C_OrderLine_ID IS NULL "
			+ "AND i.DocStatus IN ('CO','CL')", productionId, line.getM_Product_ID());
		// For example, an output of 10 with 6 reserved and 2 invoiced allows at most 2 more.
		if (line.getQtyOrdered().signum() <= 0
			|| line.getQtyOrdered().add(reserved).add(salesWithoutOrder)
				.compareTo(productionLine.getMovementQty()) > 0)
			throw new AdempiereException("La cantidad supera el encargo terminado pendiente de vender.");
		// Totals the "C" custody movements of this lot whose production line belongs to this
		// production.
		BigDecimal consumed = DB.getSQLValueBD(trxName,
			"SELECT COALESCE(SUM(cm.MovementQty),0) FROM AJ_CustodyMovement cm "
			+ "JOIN M_ProductionLine pl ON pl.M_ProductionLine_ID=cm.M_ProductionLine_ID "
			+ "WHERE cm.AJ_CustodyLot_ID=? AND cm.MovementType='C' AND pl.M_Production_ID=?",
			lot.get_ID(), productionId);
		if (consumed.signum() <= 0)
			throw new AdempiereException("No existe consumo de material confirmado para esta producción.");
		// Prorates the material's declared value by the share consumed and by the line's share of
		// output. For example, 1000 declared for 50 received, 10 consumed, output 4 and a quantity
		// of 1 gives 1000×10×1/(50×4) = 50.00.
		BigDecimal contribution = ((BigDecimal) lot.get_Value("DeclaredValue"))
			.multiply(consumed).multiply(line.getQtyOrdered())
			.divide(((BigDecimal) lot.get_Value("QtyReceived"))
				.multiply(productionLine.getMovementQty()),
				MCurrency.getStdPrecision(line.getCtx(), order.getC_Currency_ID()), RoundingMode.HALF_UP);
		// The finished product must sit in a non-custody warehouse of the line's client and
		// organization, the reverse of the consigned case.
		int outputWarehouse = DB.getSQLValue(trxName,
			"SELECT l.M_Warehouse_ID FROM M_Locator l JOIN M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID "
			+ "WHERE l.M_Locator_ID=? AND w.AJ_IsCustody='N' AND w.AD_Client_ID=? "
			+ "AND w.AD_Org_ID=?",
			productionLine.getM_Locator_ID(), line.getAD_Client_ID(), line.getAD_Org_ID());
		if (outputWarehouse <= 0)
			throw new AdempiereException("El producto terminado debe estar en una bodega propia autorizada.");
		if (order.getM_Warehouse_ID() != outputWarehouse) {
			if (DB.getSQLValue(trxName, "SELECT COUNT(*) FROM C_OrderLine WHERE C_Order_ID=? AND C_OrderLine_ID<>?",
				order.get_ID(), line.get_ID()) > 0)
				throw new AdempiereException("El encargo requiere un pedido separado para su bodega de salida.");
			order.setM_Warehouse_ID(outputWarehouse); order.saveEx();
		}
		line.getParent().setM_Warehouse_ID(outputWarehouse);
		line.setM_Warehouse_ID(outputWarehouse);
		line.setM_AttributeSetInstance_ID(productionLine.getM_AttributeSetInstance_ID());
		put(line, "AJ_CustodyLot_ID", lot.get_ID());
		put(line, "AJ_CustodyProduction_ID", productionId);
		// The author is taken from the production line first, then its attribute set instance,
		// then the production header. It is stored as null when none of them has one.
		int artisan = productionLine.get_ValueAsInt("Author_BPartner_ID");
		if (artisan <= 0 && productionLine.getM_AttributeSetInstance_ID() > 0)
			artisan = DB.getSQLValue(trxName, "SELECT COALESCE(Author_BPartner_ID,0) FROM M_AttributeSetInstance "
				+ "WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=?",
				productionLine.getM_AttributeSetInstance_ID(), line.getAD_Client_ID());
		if (artisan <= 0)
			artisan = DB.getSQLValue(trxName, "SELECT COALESCE(Author_BPartner_ID,0) FROM M_Production WHERE M_Production_ID=?", productionId);
		put(line, "Author_BPartner_ID", artisan > 0 ? Integer.valueOf(artisan) : null);
		put(line, "AJ_TaxTreatment", "M");
		put(line, "AJ_AgreedAmt", Env.ZERO);
		put(line, "AJ_MaterialAmt", contribution);
	}

	/**
	 * set_ValueOfColumnReturningBoolean reports false when the column cannot be set. That false
	 * becomes an exception, so a missing column setup stops the link instead of being skipped
	 * quietly.
	 */
	private static void put(PO line, String column, Object value) {
		if (!line.set_ValueOfColumnReturningBoolean(column, value))
			throw new AdempiereException("Falta configurar la referencia " + column + ".");
	}
}
