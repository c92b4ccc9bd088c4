/*
 * Guards the reversal of productions that consumed customer material and puts consumed quantities
 * back on the owner's lot. hasCustody gates the checks, and beforeReverse locks each lot and then
 * the original production row. It then rejects the reversal when later orders, invoices, payments
 * or outgoing stock exist, or when recorded consumption differs. validateReversal ties each
 * reversal line to its original component and reuses beforeReverse. restore runs in the same
 * transaction, adds each quantity back to the lot and writes a 'P' movement keyed by the original
 * production and line, so a repeated call skips lines already restored.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.model.production.ProductionAccess;
import org.compiere.util.DB;

/**
 * Validates production reversals of third-party material and restores the owner's lot balance once per line.
 */
public final class CustodyProductionReversal {
	private CustodyProductionReversal() {
	}

	/**
	 * Returns false whenever the custody guard reports the feature as not installed; otherwise a
	 * header lot or any line with a non-null lot is enough.
	 */
	public static boolean hasCustody(MProduction production) {
		if (!CustodyGuard.installed(production.get_TrxName()))
			return false;
		if (production.get_ValueAsInt("AJ_CustodyLot_ID") > 0)
			return true;
		return DB.getSQLValue(production.get_TrxName(),
			"SELECT COUNT(*) FROM M_ProductionLine WHERE M_Production_ID=? "
				+ "AND AJ_CustodyLot_ID IS NOT NULL",
			production.get_ID()) > 0;
	}

	public static void beforeReverse(MProduction original) {
		if (!hasCustody(original))
			return;
		String trx = original.get_TrxName();
		// FOR UPDATE locks taken below last only until the transaction ends, so without a named
		// transaction they would be released at once.
		if (trx == null || trx.trim().isEmpty())
			throw new AdempiereException(
				"La reversa de material requiere la transacción de producción.");
		ProductionAccess.requireProduction(original.getCtx(), original.get_ID(), true, trx);
		List<MProductionLine> components = components(original);
		if (components.isEmpty())
			throw new AdempiereException(
				"La producción no identifica el consumo original del material aportado.");
		// Lots are locked in ascending lot then line order, as sorted by components, so every
		// caller takes the same locks in the same sequence.
		for (MProductionLine component : components)
			lockLot(original, component.get_ValueAsInt("AJ_CustodyLot_ID"));
		// No row comes back when the production is missing, outside the client or org, not
		// completed or closed, or already reversed, and the exception follows.
		if (DB.getSQLValue(trx,
			"SELECT M_Production_ID FROM M_Production WHERE M_Production_ID=? "
				+ "AND AD_Client_ID=? AND AD_Org_ID=? AND Processed='Y' AND DocStatus IN ('CO','CL') "
				+ "AND COALESCE(Reversal_ID,0)=0 FOR UPDATE",
			original.get_ID(), original.getAD_Client_ID(), original.getAD_Org_ID()) <= 0)
			throw new AdempiereException("La producción no está completada o ya tiene una reversa.");
		// Repeats the access check now that the production row is locked.
		ProductionAccess.requireProduction(original.getCtx(), original.get_ID(), true, trx);
		// Orders or invoices that point at this production block the reversal unless they are
		// voided or reversed.
		if (DB.getSQLValue(trx,
			"SELECT COUNT(*) FROM C_OrderLine ol JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID "
				+ "WHERE ol.AJ_CustodyProduction_ID=? AND o.DocStatus NOT IN ('VO','RE')",
			original.get_ID()) > 0
			|| DB.getSQLValue(trx,
				"SELECT COUNT(*) FROM C_InvoiceLine il "
					+ "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
					+ "WHERE il.AJ_CustodyProduction_ID=? AND i.DocStatus NOT IN ('VO','RE')",
				original.get_ID()) > 0)
			throw new AdempiereException(
				"El encargo tiene pedidos o ventas posteriores. Resuélvalos antes de revertir la producción.");
		for (MProductionLine component : components) {
			int lotID = component.get_ValueAsInt("AJ_CustodyLot_ID");
			// An active completed allocation on the invoice that created the lot blocks the
			// reversal.
			if (DB.getSQLValue(trx,
				"SELECT COUNT(*) FROM AJ_CustodyLot c "
					+ "JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=c.C_InvoiceLine_ID "
					+ "JOIN C_AllocationLine al ON al.C_Invoice_ID=il.C_Invoice_ID "
					+ "JOIN C_AllocationHdr ah ON ah.C_AllocationHdr_ID=al.C_AllocationHdr_ID "
					+ "WHERE c.AJ_CustodyLot_ID=? AND ah.IsActive='Y' AND ah.DocStatus IN ('CO','CL')",
				lotID) > 0)
				throw new AdempiereException(
					"El aporte tiene pagos o compensaciones. Resuélvalos antes de revertir el encargo.");
			// Consumption movements ('C') recorded for this lot and line must equal the
			// component's absolute quantity, e.g. a -3 line needs exactly 3.
			BigDecimal consumed = DB.getSQLValueBD(trx,
				"SELECT COALESCE(SUM(MovementQty),0) FROM AJ_CustodyMovement "
					+ "WHERE AJ_CustodyLot_ID=? AND M_ProductionLine_ID=? AND MovementType='C'",
				lotID, component.get_ID());
			if (consumed.compareTo(component.getMovementQty().abs()) != 0)
				throw new AdempiereException(
					"El consumo registrado no coincide con el componente que se intenta revertir.");
		}
		// Looks for any outgoing transaction of a finished product and instance in the same client
		// that does not come from this production's lines and was created at or after the output
		// line's first transaction.
		if (DB.getSQLValue(trx,
			"SELECT COUNT(*) FROM M_ProductionLine outl "
				+ "JOIN M_Transaction t ON t.M_Product_ID=outl.M_Product_ID "
				+ "AND COALESCE(t.M_AttributeSetInstance_ID,0)"
				+ "=COALESCE(outl.M_AttributeSetInstance_ID,0) AND t.AD_Client_ID=outl.AD_Client_ID "
				+ "WHERE outl.M_Production_ID=? AND outl.MovementQty>0 AND t.MovementQty<0 "
				+ "AND COALESCE(t.M_ProductionLine_ID,0) NOT IN "
				+ "(SELECT M_ProductionLine_ID FROM M_ProductionLine WHERE M_Production_ID=?) "
				+ "AND t.Created>=(SELECT MIN(src.Created) FROM M_Transaction src "
				+ "WHERE src.M_ProductionLine_ID=outl.M_ProductionLine_ID)",
			original.get_ID(), original.get_ID()) > 0)
			throw new AdempiereException(
				"La pieza terminada tiene salidas posteriores. Resuelva sus movimientos antes de revertir el encargo.");
	}

	/**
	 * Requires the reversal flag, a linked original in the same client and org, and a clean
	 * beforeReverse on that original. Each reversal line with a lot must then point at an original
	 * line of that production with the same lot, product, locator and instance and a negative
	 * quantity that it exactly negates. Lines without a lot are not checked.
	 */
	public static void validateReversal(MProduction reversal) {
		if (!reversal.isReversal() || reversal.getReversal_ID() <= 0)
			throw new AdempiereException("La devolución de material requiere una reversa documental vinculada.");
		MProduction original = new MProduction(reversal.getCtx(), reversal.getReversal_ID(),
			reversal.get_TrxName());
		if (original.getAD_Client_ID() != reversal.getAD_Client_ID()
			|| original.getAD_Org_ID() != reversal.getAD_Org_ID())
			throw new AdempiereException("La producción original no pertenece al alcance de la reversa.");
		beforeReverse(original);
		for (MProductionLine line : reversal.getLines()) {
			int lotID = line.get_ValueAsInt("AJ_CustodyLot_ID");
			if (lotID <= 0)
				continue;
			MProductionLine source = new MProductionLine(reversal.getCtx(),
				line.getReversalLine_ID(), reversal.get_TrxName());
			if (source.getM_Production_ID() != original.get_ID()
				|| source.get_ValueAsInt("AJ_CustodyLot_ID") != lotID
				|| source.getMovementQty().signum() >= 0
				|| line.getMovementQty().compareTo(source.getMovementQty().negate()) != 0
				|| source.getM_Product_ID() != line.getM_Product_ID()
				|| source.getM_Locator_ID() != line.getM_Locator_ID()
				|| source.getM_AttributeSetInstance_ID() != line.getM_AttributeSetInstance_ID())
				throw new AdempiereException(
					"La reversa no coincide con el material y la identidad del componente original.");
		}
	}

	/**
	 * Expects the reversal's stock transactions to exist already in the same transaction, because
	 * each line's physical quantity is read from M_Transaction.
	 */
	public static void restore(MProduction reversal) {
		String trx = reversal.get_TrxName();
		if (trx == null || trx.trim().isEmpty() || !reversal.isReversal()
			|| reversal.getReversal_ID() <= 0)
			throw new AdempiereException(
				"El saldo del propietario requiere una reversa documental en su misma transacción.");
		for (MProductionLine line : reversal.getLines()) {
			int lotID = line.get_ValueAsInt("AJ_CustodyLot_ID");
			if (lotID <= 0)
				continue;
			MProductionLine source = new MProductionLine(reversal.getCtx(),
				line.getReversalLine_ID(), trx);
			// Repeats the identity checks of validateReversal and adds client and org, because
			// restore can be reached without it.
			if (source.getM_Production_ID() != reversal.getReversal_ID()
				|| source.get_ValueAsInt("AJ_CustodyLot_ID") != lotID
				|| source.getAD_Client_ID() != reversal.getAD_Client_ID()
				|| source.getAD_Org_ID() != reversal.getAD_Org_ID()
				|| source.getM_Product_ID() != line.getM_Product_ID()
				|| source.getM_Locator_ID() != line.getM_Locator_ID()
				|| source.getM_AttributeSetInstance_ID() != line.getM_AttributeSetInstance_ID()
				|| source.getMovementQty().signum() >= 0
				|| line.getMovementQty().compareTo(source.getMovementQty().negate()) != 0)
				throw new AdempiereException(
					"El movimiento de reversa no corresponde al componente original.");
			String key = "PRODUCTION-REVERSAL:" + reversal.getReversal_ID() + ":"
				+ line.getReversalLine_ID();
			PO prior = new Query(reversal.getCtx(), "AJ_CustodyMovement",
				"AD_Client_ID=? AND RequestKey=?", trx)
				.setParameters(reversal.getAD_Client_ID(), key).first();
			// A movement already stored under the key from this same line means the work is done;
			// one from another line means a second reversal of the same component.
			if (prior != null) {
				if (prior.get_ValueAsInt("M_ProductionLine_ID") != line.get_ID())
					throw new AdempiereException(
						"El consumo original ya fue restaurado por otra reversa.");
				continue;
			}
			// The lot is locked before its balances are read so that the add and subtract below
			// work on current values.
			PO lot = lockLot(reversal, lotID);
			BigDecimal qty = line.getMovementQty();
			BigDecimal physical = DB.getSQLValueBD(trx,
				"SELECT COALESCE(SUM(MovementQty),0) FROM M_Transaction WHERE M_ProductionLine_ID=?",
				line.get_ID());
			BigDecimal consumed = (BigDecimal) lot.get_Value("QtyConsumed");
			// Consumed must cover the quantity so it never goes negative: balance 2, consumed 5,
			// qty 3 becomes balance 5, consumed 2.
			if (qty.signum() <= 0 || physical.compareTo(qty) != 0 || consumed.compareTo(qty) < 0)
				throw new AdempiereException(
					"No existe devolución física completa del material o el saldo consumido es incoherente.");
			set(lot, "QtyBalance", ((BigDecimal) lot.get_Value("QtyBalance")).add(qty));
			set(lot, "QtyConsumed", consumed.subtract(qty));
			lot.saveEx();
			// getPO with ID 0 creates a new unsaved movement row.
			PO movement = MTable.get(reversal.getCtx(), "AJ_CustodyMovement").getPO(0, trx);
			movement.setAD_Org_ID(reversal.getAD_Org_ID());
			set(movement, "AJ_CustodyLot_ID", lotID);
			set(movement, "MovementType", "P");
			set(movement, "MovementQty", qty);
			set(movement, "M_ProductionLine_ID", line.get_ID());
			set(movement, "RequestKey", key);
			movement.saveEx();
		}
	}

	/**
	 * Keeps only lines with a lot and a negative quantity, sorted by lot ID and then line ID for a
	 * stable lock order.
	 */
	private static List<MProductionLine> components(MProduction original) {
		List<MProductionLine> lines = new ArrayList<MProductionLine>();
		for (MProductionLine line : original.getLines())
			if (line.get_ValueAsInt("AJ_CustodyLot_ID") > 0
				&& line.getMovementQty().signum() < 0)
				lines.add(line);
		lines.sort(Comparator.comparingInt(
			(MProductionLine line) -> line.get_ValueAsInt("AJ_CustodyLot_ID"))
			.thenComparingInt(PO::get_ID));
		return lines;
	}

	/**
	 * Locks the lot row only if it belongs to the production's client and org and is of type 'M',
	 * then loads it and checks write access on it; a missing lot throws.
	 */
	private static PO lockLot(MProduction production, int lotID) {
		if (DB.getSQLValue(production.get_TrxName(),
			"SELECT AJ_CustodyLot_ID FROM AJ_CustodyLot WHERE AJ_CustodyLot_ID=? "
				+ "AND AD_Client_ID=? AND AD_Org_ID=? AND AJ_CustodyType='M' FOR UPDATE",
			lotID, production.getAD_Client_ID(), production.getAD_Org_ID()) <= 0)
			throw new AdempiereException("No existe el lote de material original de este encargo.");
		PO lot = new Query(production.getCtx(), "AJ_CustodyLot", "AJ_CustodyLot_ID=?",
			production.get_TrxName()).setParameters(lotID).first();
		ProductionAccess.requireRecord(production.getCtx(), lot, true);
		return lot;
	}

	/**
	 * Throws when the column cannot take the value, so the save that follows never stores the old
	 * value without notice.
	 */
	private static void set(PO row, String column, Object value) {
		if (!row.set_ValueOfColumnReturningBoolean(column, value))
			throw new AdempiereException("No fue posible actualizar " + column
				+ " en la reversa de material.");
	}
}
