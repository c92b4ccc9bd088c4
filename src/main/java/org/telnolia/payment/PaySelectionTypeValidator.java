/*
 * Model validator that keeps a payment selection's lines consistent with its sales or purchase
 * type, as reported by PaySelectionInvoiceService.isSales. Before a header's document type
 * changes, it rejects the change if any active line's invoice has the other IsSOTrx, or, for a
 * sales selection, if any active line is a cash line. Before a line is created or changed, it
 * rejects cash lines in sales selections, schedules not matching the line's invoice and client,
 * and invoices whose IsSOTrx or client differ from the header. A returned message blocks the save;
 * null allows it.
 */
package org.telnolia.payment;

import org.compiere.model.MClient;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

/** Bloquea mezclas de documentos de compra y venta en pagos e ingresos. */
public final class PaySelectionTypeValidator implements ModelValidator {
    /**
     * Stays -1 until initialize runs, and also when registered without a client.
     */
    private int clientId = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        clientId = client == null ? -1 : client.getAD_Client_ID();
        engine.addModelChange("C_PaySelection", this);
        engine.addModelChange("C_PaySelectionLine", this);
    }
    @Override
    public int getAD_Client_ID() { return clientId; }
    @Override
    public String login(int org, int role, int user) { return null; }

    @Override
    public String modelChange(PO po, int timing) {
        // Only pre-save timings are checked; after-save and delete events pass through.
        if (timing != TYPE_BEFORE_NEW && timing != TYPE_BEFORE_CHANGE) return null;
        if (po instanceof MPaySelection) {
            // A new header has no lines yet, so only a document type change on an existing header
            // needs checking.
            if (timing == TYPE_BEFORE_CHANGE && po.is_ValueChanged("C_DocType_ID")) {
                MPaySelection s = (MPaySelection) po;
                boolean sales = PaySelectionInvoiceService.isSales(s);
                // The LEFT JOIN keeps lines without an invoice so cash lines are still counted.
                // The same flag is bound twice: once to compare invoice IsSOTrx, once to count
                // cash lines only for a sales selection.
                String mismatch = "SELECT COUNT(*) FROM adempiere.C_PaySelectionLine l "
                        + "LEFT JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID "
                        + "WHERE l.C_PaySelection_ID=? AND l.IsActive='Y' AND ((i.C_Invoice_ID IS NOT NULL AND i.IsSOTrx<>?) "
                        + "OR (?='Y' AND l.C_Cash_ID IS NOT NULL))";
                if (DB.getSQLValueEx(s.get_TrxName(), mismatch,
                        s.get_ID(), sales ? "Y" : "N", sales ? "Y" : "N") > 0) {
                    return "El tipo de documento es incompatible con las líneas existentes de la nómina.";
                }
            }
            return null;
        }
        if (!(po instanceof MPaySelectionLine)) return null;
        MPaySelectionLine line = (MPaySelectionLine) po;
        if (line.isActive() && (line.getC_Invoice_ID() > 0 || line.get_ValueAsInt("C_Cash_ID") > 0)) {
            // The header is reloaded in the line's transaction, so the check uses its saved
            // document type.
            MPaySelection s = new MPaySelection(po.getCtx(), line.getC_PaySelection_ID(), po.get_TrxName());
            if (PaySelectionInvoiceService.isSales(s) && line.get_ValueAsInt("C_Cash_ID") > 0) {
                return "Una nómina de ingresos no puede contener líneas de caja.";
            }
            int schedule = line.get_ValueAsInt("C_InvoicePaySchedule_ID");
            // Exactly one schedule row must match the line's invoice and client; a count of 0
            // means the schedule belongs elsewhere.
            if (schedule > 0 && DB.getSQLValueEx(po.get_TrxName(),
                    "SELECT COUNT(*) FROM adempiere.C_InvoicePaySchedule WHERE C_InvoicePaySchedule_ID=? AND C_Invoice_ID=? AND AD_Client_ID=?",
                    schedule, line.getC_Invoice_ID(), line.getAD_Client_ID()) != 1) {
                return "La cuota seleccionada no pertenece a la factura de la línea.";
            }
        }
        // Cash-only and inactive lines stop here, since the type check below needs an invoice.
        if (line.getC_Invoice_ID() <= 0 || !line.isActive()) return null;
        MPaySelection s = new MPaySelection(po.getCtx(), line.getC_PaySelection_ID(), po.get_TrxName());
        String expected = PaySelectionInvoiceService.isSales(s) ? "Y" : "N";
        String valid = "SELECT COUNT(*) FROM adempiere.C_Invoice "
                + "WHERE C_Invoice_ID=? AND AD_Client_ID=? AND IsSOTrx=?";
        // The header's client is part of the match, so an invoice from another client also fails
        // this check.
        if (DB.getSQLValueEx(po.get_TrxName(), valid,
                line.getC_Invoice_ID(), s.getAD_Client_ID(), expected) != 1) {
            return "La factura no corresponde al tipo de documento de la nómina.";
        }
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) { return null; }
}
