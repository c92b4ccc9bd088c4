package org.telnolia.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.MProjectPhase;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Mantiene proyectado por categoria de producto al completar:
 *  - Ordenes de compra completadas (IsSOTrx='N')
 *  - Facturas de compra completadas (IsSOTrx='N')
 *
 *
 * Estados permitidos:
 * - CO: Completed
 * - CL: Closed
 *
 *
 * Capturo eventos:
 * - DocValidate(AFTER_COMPLETE): cuando el documento se completa
 */
public class MVProjectBudgetByCategory implements ModelValidator {

	// ---- ModelValidator base ----

	// Logger para registrar todo lo que hace el programa
	private static CLogger log = CLogger.getCLogger(MVProjectBudgetByCategory.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {

		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// Solo eventos que realmente necesitas
		engine.addDocValidate("C_Order", this);
		engine.addDocValidate("C_Invoice", this);
	}

	// No se usa
	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	/**
	 * Valida el documento en diferentes momentos
	 */
	@Override
	public String docValidate(PO po, int timing) {

		// Solo procesar despues de completar el documento
		if (timing != TIMING_AFTER_COMPLETE) {
			return null; // No hacer nada en otros momentos
		}

		String trxName = po.get_TrxName();

	    // ==============================
	    // COMPRAS (Orden)
	    // ==============================
	    if (po instanceof MOrder) {
	        MOrder o = (MOrder) po;

	        // Solo Compras
	        if (o.isSOTrx()) return null;

	        int projectId = o.getC_Project_ID();
	        if (projectId <= 0) return null;

	        // En compras sí permitimos auto-generar fases por categoría
	        ensureProjectPhasesForOrder(o, trxName);

	        // Recalcular fases afectadas (incluye orden que se está completando)
	        updateCommitted(projectId, o.getC_Order_ID(), trxName);
	        return null;
	    }

	    // ==============================
	    // COMPRAS (Factura)
	    // ==============================
	    if (po instanceof MInvoice) {
	        MInvoice i = (MInvoice) po;

	        // Solo Compras
	        if (i.isSOTrx()) return null;

	        int projectId = i.getC_Project_ID();
	        if (projectId <= 0) return null;

	        // En compras sí permitimos auto-generar fases por categoría
	        ensureProjectPhasesForInvoice(i, trxName);

	        // Recalcular fases afectadas (incluye factura que se está completando)
	        updateInvoiced(projectId, i.getC_Invoice_ID(), trxName);
	        return null;
	    }

	    // Nada más
	    return null;
	}

	/**
	 * Compras (Orden): crea fases faltantes por categoría presentes en las líneas de la OC (solo si falta).
	 */
	private void ensureProjectPhasesForOrder(MOrder o, String trxName) {

	    int projectId = o.getC_Project_ID();
	    if (projectId <= 0) return;

	    // Fases están por categoría, NO por producto.
	    String sqlMissingCats =
	        "SELECT DISTINCT p.M_Product_Category_ID, pc.Name " +
	        "FROM C_OrderLine ol " +
	        "JOIN M_Product p ON p.M_Product_ID=ol.M_Product_ID " +
	        "JOIN M_Product_Category pc ON pc.M_Product_Category_ID=p.M_Product_Category_ID " +
	        "WHERE ol.C_Order_ID=? " +
	        "AND p.M_Product_Category_ID IS NOT NULL " +
	        "AND NOT EXISTS ( " +
	        "    SELECT 1 FROM C_ProjectPhase pp " +
	        "    WHERE pp.C_Project_ID=? " +
	        "    AND pp.M_Product_Category_ID=p.M_Product_Category_ID " +
	        ")";

	    // Only categories of this document that have no phase in the project are returned. Lines
	    // without a product or category produce no phase.
	    try (PreparedStatement pstmt = DB.prepareStatement(sqlMissingCats, trxName)) {
	        pstmt.setInt(1, o.getC_Order_ID());
	        pstmt.setInt(2, projectId);

	        try (ResultSet rs = pstmt.executeQuery()) {
	            while (rs.next()) {
	                int catId = rs.getInt(1);
	                String catName = rs.getString(2);
	                insertProjectPhase(o.getAD_Client_ID(), o.getAD_Org_ID(), o.getUpdatedBy(),
	                        projectId, catId, catName, trxName);
	            }
	        }
	    } catch (Exception e) {
	        throw new AdempiereException("Error creando fases faltantes (OC): " + e.getMessage(), e);
	    }
	}

	/**
	 * Compras (Factura): crea fases faltantes por categoría presentes en las líneas de la factura (solo si falta).
	 */
	private void ensureProjectPhasesForInvoice(MInvoice i, String trxName) {

	    int projectId = i.getC_Project_ID();
	    if (projectId <= 0) return;

	    String sqlMissingCats =
	        "SELECT DISTINCT p.M_Product_Category_ID, pc.Name " +
	        "FROM C_InvoiceLine il " +
	        "JOIN M_Product p ON p.M_Product_ID=il.M_Product_ID " +
	        "JOIN M_Product_Category pc ON pc.M_Product_Category_ID=p.M_Product_Category_ID " +
	        "WHERE il.C_Invoice_ID=? " +
	        "AND p.M_Product_Category_ID IS NOT NULL " +
	        "AND NOT EXISTS ( " +
	        "    SELECT 1 FROM C_ProjectPhase pp " +
	        "    WHERE pp.C_Project_ID=? " +
	        "    AND pp.M_Product_Category_ID=p.M_Product_Category_ID " +
	        ")";

	    try (PreparedStatement pstmt = DB.prepareStatement(sqlMissingCats, trxName)) {
	        pstmt.setInt(1, i.getC_Invoice_ID());
	        pstmt.setInt(2, projectId);

	        try (ResultSet rs = pstmt.executeQuery()) {
	            while (rs.next()) {
	                int catId = rs.getInt(1);
	                String catName = rs.getString(2);
	                insertProjectPhase(i.getAD_Client_ID(), i.getAD_Org_ID(), i.getUpdatedBy(),
	                        projectId, catId, catName, trxName);
	            }
	        }
	    } catch (Exception e) {
	        throw new AdempiereException("Error creando fases faltantes (Factura): " + e.getMessage(), e);
	    }
	}

	/**
	 * Crea una fase de proyecto para una categoría.
	 * - Solo crea si NO existe
	 * - No pisa montos existentes
	 */
	private void insertProjectPhase(
	        int AD_Client_ID,
	        int AD_Org_ID,
	        int UpdatedBy,
	        int C_Project_ID,
	        int M_Product_Category_ID,
	        String categoryName,
	        String trxName)
	{
	    // Evitar duplicados por categoría
	    int exists = DB.getSQLValueEx(trxName,
	        "SELECT COUNT(1) FROM C_ProjectPhase WHERE C_Project_ID=? AND M_Product_Category_ID=?",
	        C_Project_ID, M_Product_Category_ID);

	    if (exists > 0) {
	        return; // ya existe, no crear
	    }

	    // Sugerir nombre y secuencia
	    int nextSeqNo = DB.getSQLValueEx(trxName,
	        "SELECT COALESCE(MAX(SeqNo),0)+10 FROM C_ProjectPhase WHERE C_Project_ID=?",
	        C_Project_ID);

	    // Falls back to the category ID when the name is null.
	    String name = "Compras" + " - " + (categoryName != null ? categoryName : ("Cat " + M_Product_Category_ID));

	    MProjectPhase pp = new MProjectPhase(Env.getCtx(), 0, trxName);
	    pp.setAD_Org_ID(AD_Org_ID);
	    pp.setC_Project_ID(C_Project_ID);
	    pp.setName(name);
	    pp.setSeqNo(nextSeqNo);

	    // Tu campo custom
	    pp.set_ValueOfColumn("M_Product_Category_ID", M_Product_Category_ID);

	    // Montos iniciales en cero
	    pp.setCommittedAmt(Env.ZERO);
	    pp.set_ValueOfColumn("InvoicedAmt", Env.ZERO);

	    pp.saveEx();
	}

	private void updateCommitted(int C_Project_ID, int C_Order_ID, String trxName) {

	    // Recalcula SOLO el proyecto afectado (C_Project_ID de la orden);
	    // cada fase se calcula con su propia categoría.
	    // Incluye la orden actual aunque su DocStatus aún no figure como completado.
	    String sql =
	        "UPDATE C_ProjectPhase pp " +
	        "SET CommittedAmt = COALESCE(( " +
	        "  SELECT SUM(ol.LineNetAmt) " +
	        "  FROM C_Order o " +
	        "  JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID " +
	        "  JOIN M_Product p ON p.M_Product_ID=ol.M_Product_ID " +
	        "  WHERE o.IsSOTrx='N' " +
	        "    AND (o.DocStatus IN ('CO','CL') OR o.C_Order_ID=?) " + // incluye actual
	        "    AND o.C_Project_ID=pp.C_Project_ID " +
	        "    AND p.M_Product_Category_ID=pp.M_Product_Category_ID " +
	        "),0) " +
	        "WHERE pp.C_Project_ID=? AND pp.M_Product_Category_ID IS NOT NULL";

	    DB.executeUpdateEx(sql, new Object[]{ C_Order_ID, C_Project_ID }, trxName);
	}

	private void updateInvoiced(int C_Project_ID, int C_Invoice_ID, String trxName) {

	    // Same rule as updateCommitted, applied to purchase invoice lines and InvoicedAmt. A vendor
	    // credit memo's lines count negative; its target type decides, as the one being completed
	    // has not stored its C_DocType_ID yet.
	    String sql =
	        "UPDATE C_ProjectPhase pp " +
	        "SET InvoicedAmt = COALESCE(( " +
	        "  SELECT SUM(CASE WHEN dt.DocBaseType='APC' THEN -il.LineNetAmt ELSE il.LineNetAmt END) " +
	        "  FROM C_Invoice i " +
	        "  JOIN C_DocType dt ON dt.C_DocType_ID=COALESCE(NULLIF(i.C_DocTypeTarget_ID,0),i.C_DocType_ID) " +
	        "  JOIN C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID " +
	        "  JOIN M_Product p2 ON p2.M_Product_ID=il.M_Product_ID " +
	        "  WHERE i.IsSOTrx='N' " +
	        "    AND (i.DocStatus IN ('CO','CL') OR i.C_Invoice_ID=?) " + // incluye actual
	        "    AND i.C_Project_ID=pp.C_Project_ID " +
	        "    AND p2.M_Product_Category_ID=pp.M_Product_Category_ID " +
	        "),0) " +
	        "WHERE pp.C_Project_ID=?";

	    DB.executeUpdateEx(sql, new Object[]{ C_Invoice_ID, C_Project_ID }, trxName);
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
