/*
 * Blocks voiding or reversing a cash journal when a payment on any of its lines appears on a
 * completed bank statement. modelChange acts only on MCash before-change events, and only when the
 * inherited isValidationEnabled check passes for the named validation. ValidateCashVoid then
 * checks the new DocStatus and counts the matching statement lines in the record's transaction.
 */
package org.telnolia.model;

import org.compiere.model.MCash;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Impide anular o reversar una rendición asociada a un estado de cuenta
 * bancario completado. Se habilita con la validación "ValidateCashVoid".
 */
public class ValidateCash extends AbstractValidatingEKModel implements ModelValidator {
	private static CLogger log = CLogger.getCLogger(ValidateCash.class);

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		
		engine.addModelChange(MCash.Table_Name, this);
	}


	@Override
	public String modelChange(PO po, int type) throws Exception {
		// Messages from the checks are appended here; an empty result is returned as null so the
		// save goes ahead.
		String msg = "";

		if (po instanceof MCash) {
			MCash cash = (MCash) po;

			if (type == TYPE_BEFORE_CHANGE) {
				// Verificación de anulación de rendiciones
				if (isValidationEnabled("ValidateCashVoid", po)) {
					if (ValidateCashVoid(cash, po) != null) {
						msg += ValidateCashVoid(cash, po);
					}
				}
			}
		}
		return msg == "" ? null : msg;
	}
	
	private String ValidateCashVoid(MCash cash, PO po) {

	    // Checking the changed flag first skips the query when an already voided or reversed
	    // journal is edited for other reasons.
	    if (!po.is_ValueChanged("DocStatus"))
	        return null;

	    String newStatus = cash.getDocStatus();

	    // Solo validamos si intentan anular o reversar
	    if (!"VO".equals(newStatus) && !"RE".equals(newStatus))
	        return null;

	    // Cash lines reach statement lines only through C_Payment_ID, so lines without a payment
	    // never count, and statements in any status other than CO are ignored.
	    StringBuilder sql = new StringBuilder();

	    sql.append("SELECT COUNT(1) ");
	    sql.append("FROM C_CashLine cl ");
	    sql.append("JOIN C_BankStatementLine bsl ON bsl.C_Payment_ID = cl.C_Payment_ID ");
	    sql.append("JOIN C_BankStatement bs ON bs.C_BankStatement_ID = bsl.C_BankStatement_ID ");
	    sql.append("WHERE cl.C_Cash_ID = ? ");
	    sql.append("AND bs.DocStatus = 'CO'");

	    int count = DB.getSQLValue(
	            po.get_TrxName(),
	            sql.toString(),
	            cash.getC_Cash_ID()
	    );

	    if (count > 0)
	        return "No se puede anular la rendición porque está asociada a un Estado de Cuenta Bancario completado.";

	    return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		// The client comes from the current environment context, because initialize ignores its
		// client argument.
		return Env.getAD_Client_ID(Env.getCtx());
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
