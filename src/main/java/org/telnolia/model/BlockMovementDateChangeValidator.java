/*
 * Model validator that rejects a change to MovementDate on finished production, customer shipment
 * and consumption inventory documents. modelChange runs cheap checks first: change type, SysConfig
 * switch, whether the date changed, and document status. Only then does appliesForDocument pick a
 * per-table rule, and two of those rules query C_DocType. When every check passes, the method
 * returns a message, and returning any non-null string makes the engine reject the save.
 */
package org.telnolia.model;

import java.sql.Timestamp;

import org.compiere.model.MClient;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class BlockMovementDateChangeValidator implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(BlockMovementDateChangeValidator.class);
	/**
	 * Stays -1 when registered as a global validator, and getAD_Client_ID returns that value.
	 */
	private int m_AD_Client_ID = -1;
	private static final String SYSCONFIG_BLOCK_DATE_CHANGE =
	"MOVEMENTDATE_CHANGE_COMPLETED";

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
	if (client != null) {
	    m_AD_Client_ID = client.getAD_Client_ID();
	    log.info(client.toString());
	} else {
	    log.info("Initializing global validator: " + this.toString());
	}
	// Only these three tables are registered, so modelChange and appliesForDocument need not
	// handle any others.
	engine.addModelChange("M_Production", this);
	engine.addModelChange("M_InOut", this);
	engine.addModelChange("M_Inventory", this);
	}

	@Override
	public int getAD_Client_ID() {
	return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		// Nothing to do
		return null;
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
	// Only before-change events are checked, so new records are not affected by this rule.
	if (type != TYPE_BEFORE_CHANGE) {
	return null;
	}
	if (!isValidationEnabled(po)) {
        return null;
	}
	// Saves that leave MovementDate untouched pass even on finished documents.
	if (!po.is_ValueChanged("MovementDate")) {
	return null;
	}
	// Validar estado del documento (solo documentos cerrados/finalizados)
	String docStatus = po.get_ValueAsString("DocStatus");
	if (!isFinalDocument(docStatus)) {
	return null;
	}

    // Table checks come after the status check so that the C_DocType queries run only for finished
    // documents.
    if (!appliesForDocument(po)) {
	return null;
    }
	// Both old and new dates are read only for the message; the returned string is what blocks the
	// save.
	Timestamp dateOld = (Timestamp) po.get_ValueOld("MovementDate");
	Timestamp dateNew = (Timestamp) po.get_Value("MovementDate");
	String documentNo = po.get_ValueAsString("DocumentNo");
	String docName = getDocumentName(po.get_TableName());
	return   "No se puede cambiar la Fecha de Movimiento del documento "
	+ docName
	+ " porque ya est\u00e1 finalizado. Documento: "
	+ documentNo
	+ ". Fecha original: "
	+ dateOld
	+ ". Nueva fecha: "
	+ dateNew
	+ ".";
	}

	@Override
	public String docValidate(PO po, int timing) {
	return null;
	}

	private boolean isValidationEnabled(PO po) {
	// The default is N, so the block stays off until the key is set to Y; the lookup takes client
	// and organization into account.
	String value = MSysConfig.getValue(
	SYSCONFIG_BLOCK_DATE_CHANGE,
	"N",
	po.getAD_Client_ID(),
	po.getAD_Org_ID()
	);
	return "Y".equalsIgnoreCase(value);
	}

	private boolean isFinalDocument(String docStatus) {
	if (docStatus == null) {
	return false;
	}

	// Drafts and in-progress documents return false, so their dates stay editable.
	return   "CO".equals(docStatus)
	|| "CL".equals(docStatus)
	|| "VO".equals(docStatus);
	}

	private String getDocumentName(String tableName) {
	if ("M_Production".equals(tableName)) {
	return "Producción";
	}
	if ("M_InOut".equals(tableName)) {
	return "Entrega Cliente";
	}
    if ("M_Inventory".equals(tableName)) {
    return "Consumo";
    }
	// Tables without a mapped label fall back to the raw table name in the message.
	return tableName;
	}

    private boolean appliesForDocument(PO po) {
	String tableName = po.get_TableName();
	if ("M_Production".equals(tableName)) {
	return true;
	}
	if ("M_InOut".equals(tableName)) {
	return isCustomerShipment(po);
	}
	if ("M_Inventory".equals(tableName)) {
	return isConsumptionInventory(po);
	}
	// Any other table is left alone, even if it were registered later.
	return false;
    }

    private boolean isCustomerShipment(PO po) {
	// Definición practica: el documento debe tener tipo de documento activo con DocBaseType MMS (Material Shipment).
	int C_DocType_ID = po.get_ValueAsInt("C_DocType_ID");
	// A missing document type counts as not a shipment, and no query is run.
	if (C_DocType_ID <= 0) {
	return false;
	}

	String sql =
	"SELECT COUNT(*) "
	+ "FROM C_DocType "
	+ "WHERE C_DocType_ID = ? "
	+ "AND IsActive = 'Y' "
	+ "AND DocBaseType = 'MMS'";

	// Runs in the document's transaction, so a document type changed earlier in the same
	// transaction is seen; a count of 0 or a negative error value both give false.
	int count = DB.getSQLValue(po.get_TrxName(), sql, C_DocType_ID);
	return count > 0;
    }

    private boolean isConsumptionInventory(PO po) {
	// Para M_Inventory, usamos el tipo de documento como discriminador (igual que con entregas a cliente).
	// Regla: el C_DocType debe estar activo y contener "consumo" en Name/PrintName/Description (case-insensitive).
    int C_DocType_ID = po.get_ValueAsInt("C_DocType_ID");
	if (C_DocType_ID <= 0) {
	return false;
	}

	String sql =
	"SELECT COUNT(*) "
	+ "FROM C_DocType "
	+ "WHERE C_DocType_ID = ? "
	+ "AND IsActive = 'Y' "
	+ "AND (    LOWER(COALESCE(Name, '')) LIKE '%consumo%' "
	+ "   OR LOWER(COALESCE(PrintName, '')) LIKE '%consumo%' "
	+ "   OR LOWER(COALESCE(Description, '')) LIKE '%consumo%' "
	+ ")";

	int count = DB.getSQLValue(po.get_TrxName(), sql, C_DocType_ID);
	return count > 0;
    }
}
