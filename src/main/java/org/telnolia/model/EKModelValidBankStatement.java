/*
 * Prevents a second draft bank statement for the same bank account and rejects inserting or
 * editing lines of a voided statement. Each check runs only when the inherited isValidationEnabled
 * allows it for the record. The draft check aborts by throwing, and the line check returns an
 * error message instead.
 */
package org.telnolia.model;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBankStatement;
import org.compiere.model.MBankStatementLine;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidBankStatement extends AbstractValidatingEKModel implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelValidBankStatement.class);

	/**
	 * Stays -1 when initialize runs as a global validator without a client, and getAD_Client_ID
	 * returns it as is.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			this.m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		engine.addModelChange(MBankStatement.Table_Name, this);
		engine.addModelChange(MBankStatementLine.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		// Only new statements are checked, so saving an existing draft is never blocked by its own
		// presence.
		if (po instanceof MBankStatement && type == TYPE_BEFORE_NEW) {
			if(isValidationEnabled("alreadyHaveBankStatement", po)) {
				alreadyHaveBankStatement((MBankStatement)po);
			}			
		}else if( po instanceof MBankStatementLine ){
			if(isValidationEnabled("bankStatementLineValidation", po)) {
				return bankStatementLineValidation(po, type);
			}
		}
		return null;
	}

	private void alreadyHaveBankStatement(MBankStatement bs) {
		// The query is keyed by bank account only, not by client. With no draft the MAX is null,
		// which the > 0 test treats as no match.
		String sql = "SELECT MAX(C_BankStatement_ID) FROM C_BankStatement WHERE DocStatus='DR' AND C_BankAccount_ID=?";
		int alreadyBankStatement_id = DB.getSQLValue(bs.get_TrxName(), sql,bs.getC_BankAccount_ID());
		if(alreadyBankStatement_id>0) {
			// The existing draft is loaded only to put its document number in the error message.
			bs=new MBankStatement(bs.getCtx(),alreadyBankStatement_id,bs.get_TrxName());
			throw new AdempiereException("Ya existe Estado de Cuenta "+bs.getDocumentNo()+" en borrador para esta cuenta bancaria.");
		}
	}

	public String bankStatementLineValidation(PO po,int type) {
		if ( !(po instanceof MBankStatementLine line) )	return null;			
		// Delete and after-save events pass through unchecked.
		if( type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE ){
			MBankStatement st=new MBankStatement(po.getCtx(),line.getC_BankStatement_ID(),po.get_TrxName());
			// Only the voided status "VO" blocks a line; drafts and completed statements accept
			// changes here.
			if("VO".equals(st.getDocStatus())){
				return "No se pueden agregar ni modificar líneas en un Estado de Cuenta Anulado";
			}
		}
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
