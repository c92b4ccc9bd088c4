/*
 * Links an active customer-material lot (AJ_CustodyType 'M') to a draft or in-progress production
 * of the same org inside the caller's transaction. After role checks, it locks both rows FOR
 * UPDATE and walks the production's lines twice. The first pass validates consumed lines of the
 * lot's product and sums their quantities against QtyBalance. The second pass, after the
 * production stores the lot reference, stamps each such line with lot, locator and attribute set
 * instance.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.model.production.ProductionAccess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Binds a customer material lot to the consumed components of a pending
 * production.
 */
public final class ProductionCustodyBinding {

	private ProductionCustodyBinding() {
	}

	public static void bind(Properties ctx, int orgId, int productionId,
			int lotId, String trxName) {
		// A named transaction is required so the FOR UPDATE locks hold and all saves share one
		// commit or rollback.
		if (trxName == null || trxName.trim().isEmpty()) {
			throw new AdempiereException(
				"La asignación requiere una transacción activa.");
		}
		MRole role = MRole.getDefault(ctx, false);
		int tableId = MTable.getTable_ID("AJ_CustodyLot");
		if (!role.isOrgAccess(orgId, true)
			|| !role.isTableAccess(tableId, false)
			|| !role.isRecordAccess(tableId, lotId, false)) {
			throw new AdempiereException(
				"Sin permiso para asignar material de este propietario.");
		}
		if (DB.getSQLValue(trxName,
				"SELECT AJ_CustodyLot_ID FROM AJ_CustodyLot WHERE "
				+ "AJ_CustodyLot_ID=? AND AD_Client_ID=? AND AD_Org_ID=? "
				+ "AND AJ_CustodyType='M' AND IsActive='Y' FOR UPDATE",
				lotId, Env.getAD_Client_ID(ctx), orgId) <= 0) {
			throw new AdempiereException(
				"El material no pertenece a esta organización.");
		}
		if (DB.getSQLValue(trxName,
				"SELECT M_Production_ID FROM M_Production WHERE "
				+ "M_Production_ID=? AND AD_Client_ID=? AND AD_Org_ID=? "
				+ "AND Processed='N' AND DocStatus IN ('DR','IP') "
				+ "FOR UPDATE",
				productionId, Env.getAD_Client_ID(ctx), orgId) <= 0) {
			throw new AdempiereException(
				"Seleccione una producción pendiente de esta organización.");
		}
		MProduction production = ProductionAccess.requireProduction(
			ctx, productionId, true, trxName);
		ProductionAccess.requireReadRecipe(ctx, productionId, trxName);
		PO lot = new Query(ctx, "AJ_CustodyLot",
			"AJ_CustodyLot_ID=?", trxName).setParameters(lotId)
			.first();
		BigDecimal total = Env.ZERO;
		// Only consumption lines (negative MovementQty) of the lot's product count; lines of -3
		// and -2 give total 5, which fails against a balance of 4.
		for (MProductionLine line : production.getLines()) {
			if (line.getM_Product_ID() != lot.get_ValueAsInt("M_Product_ID")
				|| line.getMovementQty().signum() >= 0) {
				continue;
			}
			ProductionAccess.requireRecord(ctx, line, true);
			for (String column : new String[]{"AJ_CustodyLot_ID","M_Locator_ID",
				"M_AttributeSetInstance_ID"}) {
				requireColumn(role, MProductionLine.Table_ID, column,
					trxName);
			}
			// A line already spread over attribute instances other than the lot's own is rejected.
			if (DB.getSQLValue(trxName, "SELECT COUNT(*) FROM "
				+ "M_ProductionLineMA WHERE M_ProductionLine_ID=? "
				+ "AND M_AttributeSetInstance_ID<>?",
				line.get_ID(), lot.get_ValueAsInt(
					"M_AttributeSetInstance_ID")) > 0) {
				throw new AdempiereException("El componente ya tiene "
					+ "otra distribución de lotes. Revise sus atributos "
					+ "antes de vincular el material del cliente.");
			}
			total = total.add(line.getMovementQty().abs());
		}
		if (total.signum() <= 0
			|| total.compareTo((BigDecimal) lot.get_Value("QtyBalance")) > 0) {
			throw new AdempiereException(
				"La producción debe tener un componente del producto "
					+ "aportado y cantidad dentro del saldo disponible.");
		}
		// Rebinding to the same lot is allowed; a different lot is refused.
		int existing = production.get_ValueAsInt("AJ_CustodyLot_ID");
		if (existing > 0 && existing != lotId) {
			throw new AdempiereException(
				"El encargo ya está vinculado a otro aporte. Revise su "
					+ "composición antes de cambiar de propietario.");
		}
		requireColumn(role, MProduction.Table_ID,
			"AJ_CustodyLot_ID", trxName);
		if (!production.set_ValueOfColumnReturningBoolean(
				"AJ_CustodyLot_ID", lotId)) {
			throw new AdempiereException(
				"Falta la referencia de aporte en la producción.");
		}
		production.saveEx();
		// Uses the same filter as the first pass. The production is already saved, so undoing it
		// after a failure here depends on the caller rolling back its transaction.
		for (MProductionLine line : production.getLines()) {
			if (line.getM_Product_ID() != lot.get_ValueAsInt("M_Product_ID")
				|| line.getMovementQty().signum() >= 0) {
				continue;
			}
			if (!line.set_ValueOfColumnReturningBoolean(
					"AJ_CustodyLot_ID", lotId)) {
				throw new AdempiereException(
					"Falta la referencia de aporte en el componente.");
			}
			line.setM_Locator_ID(lot.get_ValueAsInt("M_Locator_ID"));
			line.setM_AttributeSetInstance_ID(lot.get_ValueAsInt(
				"M_AttributeSetInstance_ID"));
			line.saveEx();
		}
	}

	/**
	 * Resolves the active AD_Column for the table and checks the role's column access; a missing
	 * column counts as no permission.
	 */
	private static void requireColumn(MRole role, int tableId,
			String column, String trxName) {
		int columnId = DB.getSQLValue(trxName,
			"SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? "
			+ "AND ColumnName=? AND IsActive='Y'", tableId, column);
		if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, false)) {
			throw new AdempiereException(
				"Sin permiso para modificar " + column + ".");
		}
	}
}
