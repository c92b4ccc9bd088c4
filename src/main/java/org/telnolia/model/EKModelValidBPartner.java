/*
 * When a business partner record is first inserted, looks up the client's active sales and
 * purchase price lists by name, assigns them to the partner and saves it again. Only the after-new
 * model event is handled; document events are ignored.
 */
package org.telnolia.model;

import org.compiere.model.MBPartner;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidBPartner implements ModelValidator {

	/* (non-Javadoc)
	 * @see org.compiere.model.ModelValidator#initialize(org.compiere.model.ModelValidationEngine, org.compiere.model.MClient)
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		engine.addModelChange(MBPartner.Table_Name, this);

	}

	/* (non-Javadoc)
	 * @see org.compiere.model.ModelValidator#modelChange(org.compiere.model.PO, int)
	 */
	@Override
	public String modelChange(PO po, int type) throws Exception {
		// Only the after-new event is handled, so the second save inside updatePriceList, which is
		// a change rather than a new record, does not re-enter this branch.
		if (type == TYPE_AFTER_NEW && po instanceof MBPartner bp) {
			this.updatePriceList(bp);
		}

		return null;
	}

	private void updatePriceList(MBPartner bp) {
		// COALESCE(MAX(...),0) gives 0 when no list matches and the highest id when several do.
		// The sales pattern has no wildcard, so it matches that exact name only, while the
		// purchase pattern matches any name with that prefix.
		String sql = "SELECT COALESCE(MAX(M_PriceList_ID),0) FROM M_PriceList WHERE IsActive='Y' AND AD_Client_ID = ? AND Name like ? ;";
		int salesPriceListId = DB.getSQLValue(bp.get_TrxName(), sql, bp.getAD_Client_ID(), "Ventas Estandar");
		int purchasePriceListId = DB.getSQLValue(bp.get_TrxName(), sql, bp.getAD_Client_ID(), "Compras Estandar%");

		bp.setM_PriceList_ID(salesPriceListId);
		bp.setPO_PriceList_ID(purchasePriceListId);
		// saveEx throws on failure, and the exception propagates out of modelChange.
		bp.saveEx();
	}


	/* (non-Javadoc)
	 * @see org.compiere.model.ModelValidator#docValidate(org.compiere.model.PO, int)
	 */
	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.compiere.model.ModelValidator#getAD_Client_ID()
	 */
	@Override
	public int getAD_Client_ID() {
		// Takes the client from the global context rather than from the client passed to
		// initialize.
		return Env.getAD_Client_ID(Env.getCtx());
	}

	/* (non-Javadoc)
	 * @see org.compiere.model.ModelValidator#login(int, int, int)
	 */
	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {

		return null;
	}

}
