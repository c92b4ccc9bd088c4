/*
 * Appends the design code and name from a new invoice line's originating sales order line to that
 * invoice line's description, just before the line is first saved. initialize subscribes the
 * validator to invoice line changes. modelChange then goes from the invoice line to the order
 * line, its order and the order's target document type. It reads the order line's AJC_Designs_ID
 * and loads the design row by table name. The text is set on the unsaved line, so it goes out with
 * the same insert and no extra save is needed.
 */
package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MTable;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelAddDesignToInvoiceLine implements ModelValidator {
    private static CLogger log = CLogger.getCLogger(EKModelAddDesignToInvoiceLine.class);
    /**
     * Stays -1 when initialize runs without a client, and getAD_Client_ID returns it unchanged.
     */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + toString());
        }

        // Without this registration modelChange is never invoked for invoice lines.
        engine.addModelChange("C_InvoiceLine", this); // MUY IMPORTANTE...... (PARA TABLAS DE ORDERLINE, INVOICELINE)
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        System.out.println("===> modelChange ejecutado");

        // Only creation triggers the append, so later edits of the line never add the design text
        // again.
        if (!(po instanceof MInvoiceLine) || type != ModelValidator.TYPE_BEFORE_NEW)
            return null;

        MInvoiceLine iLine = (MInvoiceLine) po;
        System.out.println("Factura Línea ID: " + iLine.get_ID());

        int C_OrderLine_ID = iLine.getC_OrderLine_ID();
        // An ID of 0 means the invoice line was not generated from an order line, and the line is
        // saved untouched.
        if (C_OrderLine_ID <= 0) {
            System.out.println("No tiene línea de pedido asociada");
            return null;
        }

        MOrderLine oLine = new MOrderLine(iLine.getCtx(), C_OrderLine_ID, iLine.get_TrxName());
        MOrder order = oLine.getParent();

        // The order's target document type is checked, not C_DocType_ID; "SOO" is the sales order
        // base type, so lines from purchase or other orders are skipped.
        MDocType docType = new MDocType(iLine.getCtx(), order.getC_DocTypeTarget_ID(), iLine.get_TrxName());
        System.out.println("DocBaseType: " + docType.getDocBaseType());

        if (!"SOO".equals(docType.getDocBaseType())) {
            System.out.println("No es pedido de venta");
            return null;
        }

        int M_Product_ID = oLine.getM_Product_ID();
        // Order lines with no product stop here, before any design lookup.
        if (M_Product_ID <= 0) {
            System.out.println("No tiene producto");
            return null;
        }

        MProduct product = new MProduct(iLine.getCtx(), M_Product_ID, iLine.get_TrxName());

        // Obtener diseño desde C_OrderLine
        Integer designID = (Integer) oLine.get_Value("AJC_Designs_ID");
        System.out.println("AJC_Designs_ID desde línea de pedido: " + designID);

        // get_Value gives null when the order line's design column is empty; both null and 0 count
        // as no design.
        if (designID != null && designID > 0) {
            // The design is loaded generically by table name, so its fields are read through
            // get_Value and cast.
            PO design = MTable.get(iLine.getCtx(), "AJC_Designs").getPO(designID, iLine.get_TrxName());
            if (design == null) {
                System.out.println("No encontró el diseño");
                return null;
            }

            String designName = (String) design.get_Value("Name");
            System.out.println("Nombre del diseño: " + designName);
            String designCode = (String) design.get_Value("Value");

            // Both name and code must be non-blank; if either is missing the description stays as
            // it was.
            if (designName != null && !designName.trim().isEmpty()) {
            	if(designCode != null && !designCode.trim().isEmpty()) 
            	{
				String originalDesc = iLine.getDescription() != null ? iLine.getDescription() : "";
				// With description "Mesa", code "D01" and name "Rosa" this gives "Mesa Diseño: [
				// D01 Rosa]". With no description the leading space is removed by the trim on the
				// next line.
				String newDesc = originalDesc + " Diseño: [ "+designCode +" "+ designName + "]";
				iLine.setDescription(newDesc.trim());
				System.out.println("Descripción actualizada: " + newDesc);
            	}else { System.out.println("El codigo del diseño está vacío"); }
            } else {
                System.out.println("El nombre del diseño está vacío");
            }
        } else {
            System.out.println("No tiene diseño asociado");
        }

        // Every path returns null, so the save is never blocked; a non-null string would abort it.
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        // No document validation is registered in initialize, so this hook does nothing for this
        // validator.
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
