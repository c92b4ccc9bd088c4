/*
 * Decides whether a production line moves customer-owned material held in custody, and requires
 * order accounts before such lines are consumed. isThirdPartyComponent combines the line's lot
 * column, the locator's custody warehouse flag and a matching lot of type 'M'. For positive
 * quantities it also requires a matching negative line on the reversed production. requireAccounts
 * runs that check on every line and then looks for accounting schemas without a usable account
 * pair. All queries run in the line's or production's transaction.
 */
package org.compiere.model.custody;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.util.DB;

public final class CustodyProductionCost {
	private CustodyProductionCost() {
	}

	/**
	 * Returns false when the column is absent, or when the line has neither a lot nor a custody
	 * locator. Returns true only for a non-parent line in a custody warehouse whose lot matches
	 * client, org, product, locator and attribute set instance, and whose quantity is negative or
	 * a matched return. Every other mix throws, for example a lot set on a non-custody locator.
	 */
	public static boolean isThirdPartyComponent(MProductionLine line) {
		// A table without the lot column has no custody data, so production of ordinary material
		// is not blocked.
		if (line.get_ColumnIndex("AJ_CustodyLot_ID") < 0)
			return false;
		int custodyLotID = line.get_ValueAsInt("AJ_CustodyLot_ID");
		// A count of exactly 1 means the locator's warehouse belongs to the line's client and is
		// flagged as custody.
		boolean fundedLocator = DB.getSQLValueEx(line.get_TrxName(),
			"SELECT count(*) FROM adempiere.M_Locator l JOIN adempiere.M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID "
				+ "WHERE l.M_Locator_ID=? AND w.AD_Client_ID=? AND w.AJ_IsCustody='Y'",
			line.getM_Locator_ID(), line.getAD_Client_ID()) == 1;
		if (custodyLotID <= 0 && !fundedLocator)
			return false;
		boolean valid = DB.getSQLValueEx(line.get_TrxName(),
			"SELECT count(*) FROM adempiere.AJ_CustodyLot c WHERE c.AJ_CustodyLot_ID=? AND c.AD_Client_ID=? "
			+ "AND c.AD_Org_ID=? AND c.AJ_CustodyType='M' AND c.M_Product_ID=? "
			+ "AND c.M_Locator_ID=? AND c.M_AttributeSetInstance_ID=?",
			custodyLotID, line.getAD_Client_ID(), line.getAD_Org_ID(), line.getM_Product_ID(),
			line.getM_Locator_ID(), line.getM_AttributeSetInstance_ID()) == 1;
		// A positive line counts as a return only if the production it reverses holds the named
		// original line with the same lot, product, locator and instance (null taken as 0) and the
		// negated quantity, e.g. +5 here against -5 there.
		boolean nativeReturn = line.getMovementQty().signum() > 0 && line.getReversalLine_ID() > 0
			&& DB.getSQLValueEx(line.get_TrxName(),
				"SELECT count(*) FROM adempiere.M_Production p JOIN adempiere.M_ProductionLine original "
					+ "ON original.M_Production_ID=p.Reversal_ID WHERE p.M_Production_ID=? AND original.M_ProductionLine_ID=? "
					+ "AND original.AD_Client_ID=p.AD_Client_ID AND original.AD_Org_ID=p.AD_Org_ID "
					+ "AND original.AJ_CustodyLot_ID=? AND original.M_Product_ID=? AND original.M_Locator_ID=? "
					+ "AND coalesce(original.M_AttributeSetInstance_ID,0)=? AND original.MovementQty<0 "
					+ "AND original.MovementQty=-?",
				line.getM_Production_ID(), line.getReversalLine_ID(), custodyLotID, line.getM_Product_ID(),
				line.getM_Locator_ID(), line.getM_AttributeSetInstance_ID(), line.getMovementQty()) == 1;
		// Parent lines never qualify, so a lot or custody locator on the produced item ends in the
		// exception below.
		if (fundedLocator && valid && !line.isParent()
			&& (line.getMovementQty().signum() < 0 || nativeReturn))
			return true;
		throw new AdempiereException("El componente de terceros requiere el lote, ubicación y serie del material del cliente.");
	}

	/**
	 * For each third-party line, counts the client's active schemas that lack an active
	 * AJ_CustodyAcct row for the line's warehouse whose asset and offset combinations both belong
	 * to that schema, point to accounts of type 'M' and name different accounts. Any such schema
	 * throws, and isThirdPartyComponent can throw first. Lines that are not third-party skip the
	 * query.
	 */
	public static void requireAccounts(MProduction production) {
		for (MProductionLine line : production.getLines())
			if (isThirdPartyComponent(line) && DB.getSQLValueEx(production.get_TrxName(),
				"SELECT count(*) FROM adempiere.C_AcctSchema s WHERE s.AD_Client_ID=? AND s.IsActive='Y' "
				+ "AND NOT EXISTS (SELECT 1 FROM adempiere.AJ_CustodyAcct a "
				+ "JOIN adempiere.M_Locator l ON l.M_Warehouse_ID=a.M_Warehouse_ID "
				+ "JOIN adempiere.C_ValidCombination x ON x.C_ValidCombination_ID=a.CustodyAsset_Acct "
				+ "JOIN adempiere.C_ValidCombination y ON y.C_ValidCombination_ID=a.CustodyOffset_Acct "
				+ "JOIN adempiere.C_ElementValue xe ON xe.C_ElementValue_ID=x.Account_ID AND xe.AccountType='M' "
				+ "JOIN adempiere.C_ElementValue ye ON ye.C_ElementValue_ID=y.Account_ID AND ye.AccountType='M' "
				+ "WHERE l.M_Locator_ID=? AND a.C_AcctSchema_ID=s.C_AcctSchema_ID AND a.AD_Client_ID=s.AD_Client_ID "
				+ "AND a.IsActive='Y' AND x.C_AcctSchema_ID=s.C_AcctSchema_ID AND y.C_AcctSchema_ID=s.C_AcctSchema_ID "
				+ "AND x.Account_ID<>y.Account_ID)", production.getAD_Client_ID(), line.getM_Locator_ID()) != 0)
				throw new AdempiereException("Configure ambas cuentas de orden para consumir material del cliente en cada esquema contable.");
	}
}
