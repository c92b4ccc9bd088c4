/*
 * Stops voiding or reversing an accounting document when the period of its accounting date is
 * closed. initialize registers docValidate for nine document tables. Before a void or reversal,
 * the date column is chosen by table, the DocBaseType is found from the document type, and
 * MPeriod.isOpen is asked. A closed period throws an AdempiereException rather than returning a
 * message.
 */
package org.telnolia.model;

import java.sql.Timestamp;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MCash;
import org.compiere.model.MDocType;
import org.compiere.model.MPeriod;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;

public class PeriodClosedVoidValidator implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(PeriodClosedVoidValidator.class);
	/**
	 * Stays -1 when initialize receives a null client and registers the validator globally.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		// Registramos validaciones en docValidate para documentos contables
		engine.addDocValidate("C_Order", this);
		engine.addDocValidate("M_InOut", this);
		engine.addDocValidate("C_Invoice", this);
		engine.addDocValidate("C_Payment", this);

		// Cajas/Tesorería
		engine.addDocValidate("C_Cash", this);
		engine.addDocValidate("M_Inventory", this);

		engine.addDocValidate("M_Movement", this);
		engine.addDocValidate("M_Production", this);

		engine.addDocValidate("C_BankStatement", this); // extractos bancarios

	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null; // Solo usamos docValidate para el período
	}

	@Override
	public String docValidate(PO po, int timing) {
		// Only the BEFORE timings are checked, so the document is stopped before it changes;
		// completion and all other timings pass through.
		if (timing == ModelValidator.TIMING_BEFORE_VOID 
		 || timing == ModelValidator.TIMING_BEFORE_REVERSECORRECT 
		 || timing == ModelValidator.TIMING_BEFORE_REVERSEACCRUAL) 
		{
			// Any failure is raised as an exception inside this call, so the method still returns
			// null.
			validatePeriodOpenForVoid(po);
		}
		
		return null;
	}

	/**
	 * Usa el tipo de documento (DocBaseType: SOO, POO, ARI, ARR, CMC, CMR, etc.)
	 * para verificar si el período de la fecha contable está abierto.
	 */
	private void validatePeriodOpenForVoid(PO po) {

		Timestamp dateAcct = getDateAcct(po);

		// Tipo de documento -> DocBaseType
		String docBaseType = getDocBaseType(po);
		// A blank or missing base type throws, so a document whose type cannot be resolved can
		// never be voided here.
		if (docBaseType == null || docBaseType.trim().isEmpty()) {
			throw new AdempiereException("No se pudo determinar el DocBaseType para " + po.get_TableName());
		}

		// Verifica apertura de período para ese tipo y fecha
		boolean open = MPeriod.isOpen(po.getCtx(), dateAcct, docBaseType, 0, po.get_TrxName());

		if (!open) {
			throw new AdempiereException("No se puede anular el documento " + getDocumentNo(po)
					+ " porque el período de la fecha " + DisplayType.getDateFormat(DisplayType.Date).format(dateAcct)
					+ " está cerrado.");
		}
	}

	/**
	 * Picks the date column by table: C_BankStatement uses StatementDate; M_InOut, M_Inventory,
	 * M_Movement and M_Production use MovementDate; every other table uses DateAcct.
	 */
	private Timestamp getDateAcct(PO po) {
		String columnName = "DateAcct";

		// Excepción típica: extracto de banco (columna StatementDate)
		if ("C_BankStatement".equals(po.get_TableName())) {
			columnName = "StatementDate";
		}
		else if ("M_Inventory".equals(po.get_TableName())
			 || "M_Movement".equals(po.get_TableName())
			 || "M_InOut".equals(po.get_TableName())
			 || "M_Production".equals(po.get_TableName())) {
			columnName = "MovementDate";
		}

		// Returns null when the column is absent or its value is not a Timestamp.
		if (po.get_ColumnIndex(columnName) >= 0) {
			Object value = po.get_Value(columnName);
			if (value instanceof Timestamp)
				return (Timestamp) value;
		}

		return null;
	}

	private String getDocBaseType(PO po) {

		int cDocTypeId = 0;

		// Primero C_DocTypeTarget_ID; si no hay, C_DocType_ID
		if (po.get_ColumnIndex("C_DocTypeTarget_ID") >= 0)
			cDocTypeId = po.get_ValueAsInt("C_DocTypeTarget_ID");

		// C_DocType_ID is read only when the target type is absent or 0.
		if (cDocTypeId <= 0 && po.get_ColumnIndex("C_DocType_ID") >= 0)
			cDocTypeId = po.get_ValueAsInt("C_DocType_ID");

		// 3.9.4's cash journal has no document type: its base type is the cash journal's.
		if (cDocTypeId <= 0 && po instanceof MCash)
			return MDocType.DOCBASETYPE_CashJournal;
		// A null result makes the caller throw the "could not determine" error.
		if (cDocTypeId <= 0)
			return null;

		MDocType dt = MDocType.get(po.getCtx(), cDocTypeId);
		return dt != null ? dt.getDocBaseType() : null;
	}

	private String getDocumentNo(PO po) {
		if (po.get_ColumnIndex("DocumentNo") >= 0) {
			String docNo = po.get_ValueAsString("DocumentNo");
			if (docNo != null && !docNo.trim().isEmpty())
				return docNo;
		}
		// With no usable DocumentNo, for example a C_Payment with ID 1000, the message reads
		// "C_Payment ID=1000".
		return po.get_TableName() + " ID=" + po.get_ID();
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
