/*
 * Voids the invoice the process is started from, inside the process transaction. First it checks
 * that the accounting period is open. Next it unlinks vendor-import rows for API invoices, stops
 * if the invoice is already voided, refuses customer invoices that have an EK_DescriptionFEL
 * value, and picks an unused "-VOID-n" document number. Non-completed invoices go through the
 * standard void action. Completed invoices are reversed by hand: lines are zeroed, order
 * quantities returned, matches and cost records deleted, the header is zeroed and marked voided,
 * then taxes, accounting facts, the partner's balances and allocations are adjusted.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MBPartner;
import org.compiere.model.MConversionRate;
import org.compiere.model.MDocType;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MPeriod;
import org.compiere.model.Query;
import org.compiere.process.InOutCreateInvoiceAbstract;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Msg;

/*
 * Procesos que ejecuta
 * 1.- Retorno de cantidad facturada a la orden de venta.
 * 2.- Se elimina match invoice, match po de la factura.
 * 3.- Se elimina Costo de la factura.
 */

public class EKProcessVoidInvoice extends InOutCreateInvoiceAbstract {

    /**
     * Holds the record the process runs on; 0 means no record, and doIt then returns null without
     * doing anything.
     */
    private int p_Invoice_ID = 0;

    @Override
    protected void prepare() {
        p_Invoice_ID = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        if (p_Invoice_ID == 0)
            return null;

        MInvoice inv = new MInvoice(getCtx(), p_Invoice_ID, get_TrxName());

        // Valida periodo contable abierto antes de anular (factura cliente/proveedor).
        // Valida que anular la factura no afecte el periodo contable.
        validatePeriodOpenForVoid(inv);

        String getDoc = "";
        String sql = "";
        int flag = 0;
        int counter = 0;
        int i = 0;
        if (inv != null) {
            // Runs before the already-voided check, so import rows are unlinked even when the
            // invoice turns out to be voided already.
            if (isAPVendorInvoice(inv)) {
                clearVendorInvoiceImportMatching(inv);
            }
            if (inv.getDocStatus().compareTo("VO") == 0)
                return "Documento ya nulo";
            // Validación: no se pueden anular facturas de cliente (VentaSOTrx) si ya están
            // enviadas al SII (EK_DescriptionFEL)
            if (inv.isSOTrx()) {
                String felDesc = inv.get_ValueAsString("EK_DescriptionFEL");
                // Any non-blank value blocks the void with an exception before the document number
                // or any line is changed.
                if (felDesc != null && !felDesc.trim().isEmpty()) {
                    throw new AdempiereException("No se puede anular documentos enviados al SII");
                }
            }
            // For example, document "F-100" gives the base "F-100-VOID-", to which a counter is
            // appended.
            getDoc = inv.getDocumentNo().concat("-VOID-");
            if (getDoc != null) {
                while (flag == 0) {
                    sql = "SELECT count(1) from c_invoice where documentno like ?";
                    // Counts invoices whose number ends with the base plus i, because the pattern
                    // has a leading %. If "F-100-VOID-0" exists, i becomes 1. If "F-100-VOID-1" is
                    // then free, the invoice is renumbered "F-100-VOID-1".
                    counter = DB.getSQLValue(get_TrxName(), sql, "%" + getDoc.concat(String.valueOf(i)));
                    log.config("counter " + counter);
                    if (counter == 0) {
                        flag = 1;
                    } else
                        i++;
                }
                // Remove Tax when voiding an invoice
                if (inv.getDocStatus().compareTo("CO") != 0) {
                    // Any status other than CO is voided through the document's own void action,
                    // then renumbered, described and saved before its tax rows are zeroed.
                    inv.processIt("VO");
                    inv.setDocumentNo(getDoc.concat(String.valueOf(i)));
                    inv.addDescription(Msg.getMsg(getCtx(), "Voided"));
                    inv.saveEx(get_TrxName());
                    deleteTax(inv);
                } else if (inv.getDocStatus().compareTo("CO") == 0) {
                    // Completed invoices are not sent through the document action; every field
                    // below is reversed directly on the lines and header.
                    MInvoiceLine[] lines = inv.getLines(false);
                    for (MInvoiceLine line : lines) {
                        BigDecimal old = line.getQtyInvoiced();
                        // Lines with zero quantity and zero price are left as they are, but landed
                        // cost and cost detail are still deleted for them below.
                        if (old.compareTo(Env.ZERO) != 0 || line.getPriceActual().compareTo(Env.ZERO) != 0) {
                            line.setQty(Env.ZERO);
                            line.setPriceEntered(Env.ZERO);
                            line.setPriceActual(Env.ZERO);
                            line.setTaxAmt(Env.ZERO);
                            line.setLineNetAmt(Env.ZERO);
                            line.setLineTotalAmt(Env.ZERO);
                            line.addDescription(Msg.getMsg(getCtx(), "Voided") + " (" + old + ")");
                            // The shipment line is flagged as not invoiced and the link is
                            // cleared, so the shipment line no longer points to this voided line.
                            if (line.getM_InOutLine_ID() != 0) {
                                MInOutLine ioLine = new MInOutLine(getCtx(), line.getM_InOutLine_ID(), get_TrxName());
                                ioLine.setIsInvoiced(false);
                                ioLine.save(get_TrxName());
                                line.setM_InOutLine_ID(0);
                            }
                            // Order quantities and matches are handled only when the zeroed line
                            // saves; a failed save skips them without an error.
                            if (line.save(get_TrxName())) {
                                int orderLineID = line.getC_OrderLine_ID();

                                // For ARC credit memos, quantity goes back to the order line only
                                // when AJ_CodRef is "1"; otherwise orderLineID is set to 0 and
                                // that step is skipped.
                                if (inv.getC_DocType().getDocBaseType().equals("ARC")) {
                                    if (!(inv.get_ValueAsString("AJ_CodRef").equals("1")))
                                        orderLineID = 0;
                                    else {
                                        if (orderLineID <= 0)
                                            log.warning("Linea " + line.getLine()
                                                    + " de la nota de credito no tiene linea de orden asociada.");
                                    }
                                }

                                // Receives the quantity captured before zeroing, since the line's
                                // own quantity is now 0.
                                if (orderLineID > 0) {
                                    // Return Qty to Invoice Order Line
                                    returnQtyInvoiced(line, old, orderLineID);
                                    // Delete Material Allocation
                                    deleteMatchInv(line);
                                    // Delete Purchase Match
                                    deleteMatchPO(line);
                                }
                            }
                        }
                        // Called for every line, including those skipped by the zeroing condition
                        // above.
                        deleteLandedCost(line);
                        deleteCostDetail(line);
                    }
                    inv.addDescription(Msg.getMsg(getCtx(), "Voided"));
                    inv.setIsPaid(true);
                    inv.setC_Payment_ID(0);
                    inv.setTotalLines(Env.ZERO);
                    // Captured before the total is zeroed, because updateCreditBP needs the
                    // original amount.
                    BigDecimal oldGrandTotal = inv.getGrandTotal();
                    inv.setGrandTotal(Env.ZERO);
                    inv.setProcessed(true);
                    inv.setDocAction("--");
                    inv.setDocStatus("VO");
                    inv.setDocumentNo(getDoc.concat(String.valueOf(i)));
                    // save returns false instead of throwing, so a failed save is turned into an
                    // exception here and none of the follow-up steps run.
                    if (inv.save()) {
                        deleteTax(inv);
                        deleteAcct(inv);
                        updateCreditBP(inv, oldGrandTotal);
                        voidAllocations(inv);
                    } else {
                        throw new AdempiereException("No se pudo guardar la factura anulada " + inv.getDocumentNo());
                    }
                }
            } else {
                return null;
            }
        }
        return "Documento anulado";
    }

    /**
     * Delete tax when invoice is voided
     * 
     */
    private void deleteTax(MInvoice inv) {
        // Keeps the invoice's tax rows but sets each tax amount to zero.
        String sql = "update c_invoicetax set taxamt=0 where c_invoice_id=" + inv.getC_Invoice_ID();
        DB.executeUpdate(sql, inv.get_TrxName());
    }

    /**
     * Delete accounting facts.
     * 
     */
    private int deleteAcct(MInvoice inv) {
        // Removes every accounting fact recorded for this invoice's table and record ID.
        String sql = "DELETE Fact_Acct WHERE AD_Table_ID=" + inv.get_Table_ID() + " AND Record_ID=" + inv.get_ID();
        int no = DB.executeUpdate(sql, get_TrxName());
        if (no != 0)
            log.info("deleted=" + no);
        // The invoice is marked posted even though its facts were just deleted, and saveEx throws
        // if that save fails.
        inv.setPosted(true);
        inv.saveEx();
        return no;
    }

    /**
     * Return to the invoiced qty against the order line for a voided invoice.
     * 
     * @param orderLineID
     */
    public void returnQtyInvoiced(MInvoiceLine il, BigDecimal qtyInvoiced, int orderLineID) {
        // If credit memo than the returned quantity should be set back against
        // order line
        boolean isSOTrx = il.getC_Invoice().getC_DocType().getDocBaseType().contains("ARC")
                || il.getC_Invoice().getC_DocType().getDocBaseType().contains("APC");

        // For credit memo base types (ARC or APC) the quantity is negated, so the update adds it
        // back. For example, an invoice line of 5 lowers the order line's invoiced quantity by 5,
        // while a credit memo line of 5 raises it by 5.
        if (isSOTrx) {
            qtyInvoiced = qtyInvoiced.negate();
        }

        String sql = "update c_orderline set qtyinvoiced=qtyinvoiced-(?) where c_orderline_id=?";
        DB.executeUpdateEx(sql, new Object[] { qtyInvoiced, orderLineID }, il.get_TrxName());
    }

    /**
     * Delete Material Allocation.
     * 
     */
    public void deleteMatchInv(MInvoiceLine il) {

        // First delete fact_acct for match invoice
        String sqlAcct = "DELETE FROM Fact_Acct WHERE " +
                "AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName='M_MatchInv') " +
                "AND Record_ID IN (SELECT M_MatchInv_ID FROM M_MatchInv WHERE C_InvoiceLine_ID=?)";
        // Facts are deleted first because their subquery finds records through M_MatchInv;
        // deleting the matches first would leave these facts in place.
        DB.executeUpdateEx(sqlAcct, new Object[] { il.getC_InvoiceLine_ID() }, il.get_TrxName());

        // Then delete match invoice matched against invoice line
        String sql = "DELETE FROM M_MatchInv WHERE C_InvoiceLine_ID=?";
        DB.executeUpdateEx(sql, new Object[] { il.getC_InvoiceLine_ID() }, il.get_TrxName());
    }

    /**
     * Delete Purchase Match
     * 
     * @param il
     */
    private void deleteMatchPO(MInvoiceLine il) {
        // Removes every purchase order match made against this invoice line.
        String sql = "DELETE FROM m_matchpo WHERE c_invoiceline_id=?";
        DB.executeUpdateEx(sql, new Object[] { il.getC_InvoiceLine_ID() }, il.get_TrxName());
    }

    /**
     * Delete M_CostDetail
     */
    private void deleteCostDetail(MInvoiceLine line) {
        // Removes every cost detail row that points to this invoice line.
        String sql = "DELETE FROM M_CostDetail WHERE c_invoiceline_id=?";
        DB.executeUpdateEx(sql, new Object[] { line.getC_InvoiceLine_ID() }, line.get_TrxName());
    }

    private void deleteLandedCost(MInvoiceLine line) {
        // Allocations are deleted first so that the header delete below finds no remaining
        // allocation for the line.
        DB.executeUpdateEx(
                "DELETE FROM C_LandedCostAllocation WHERE C_InvoiceLine_ID = ?",
                new Object[] { line.getC_InvoiceLine_ID() },
                line.get_TrxName());

        String sqlDeleteLC = "DELETE FROM C_LandedCost lc " +
                "WHERE lc.C_InvoiceLine_ID = ? " +
                "AND NOT EXISTS (" +
                "   SELECT 1 FROM C_LandedCostAllocation lca " +
                "   WHERE lca.C_InvoiceLine_ID = lc.C_InvoiceLine_ID" +
                ")";
        int rows = DB.executeUpdateEx(
                sqlDeleteLC,
                new Object[] { line.getC_InvoiceLine_ID() },
                line.get_TrxName());
        // A count of 0 means the line had no landed cost headers, or some were still allocated.
        if (rows > 0)
            log.info("Cabeceras C_LandedCost eliminadas: " + rows + "  (InvoiceLine=" + line.getC_InvoiceLine_ID() + ")");
    }

    /**
     * Actualizar la deuda de un BP al anular una factura
     */
    private void updateCreditBP(MInvoice inv, BigDecimal oldGrandTotal) {
        // Loaded in the process transaction so its updated balances are saved with the rest of the
        // void.
        MBPartner partner = new MBPartner(getCtx(), inv.getC_BPartner_ID(), get_TrxName());

        // convertir monto de la factura a moneda base
        BigDecimal invAmt = MConversionRate.convertBase(
                getCtx(),
                oldGrandTotal, // Monto a convertir
                inv.getC_Currency_ID(), // Moneda origen
                inv.getDateAcct(), // Fecha de contabilización
                inv.getC_ConversionType_ID(), // Tipo de cambio
                inv.getAD_Client_ID(),
                inv.getAD_Org_ID());

        // A null balance is treated as zero before the invoice amount is applied.
        BigDecimal newBalance = partner.getTotalOpenBalance(false);
        log.config("total Open Balance:" + newBalance);
        if (newBalance == null)
            newBalance = Env.ZERO;

        // Customer invoices lower the open balance, credit used and lifetime value by the amount;
        // ARC credit memos raise all three; vendor invoices only raise the open balance and APC
        // credit memos only lower it.
        if (inv.isSOTrx()) {

            boolean isCreditMemo = "ARC".equals(inv.getC_DocType().getDocBaseType());

            if (isCreditMemo) {
                // For example, with an open balance of 1000 and a converted amount of 200, voiding
                // an ARC memo gives 1200 and raises credit used and lifetime value by 200.
                newBalance = newBalance.add(invAmt);
                BigDecimal newLifeAmt = partner.getActualLifeTimeValue();
                if (newLifeAmt == null)
                    newLifeAmt = Env.ZERO;
                newLifeAmt = newLifeAmt.add(invAmt);
                BigDecimal newCreditAmt = partner.getSO_CreditUsed();
                if (newCreditAmt == null)
                    newCreditAmt = Env.ZERO;
                newCreditAmt = newCreditAmt.add(invAmt);

                partner.setActualLifeTimeValue(newLifeAmt);
                partner.setSO_CreditUsed(newCreditAmt);
            } else {
                // For example, the same 1000 balance drops to 800 for a voided customer invoice of
                // 200.
                newBalance = newBalance.subtract(invAmt);
                BigDecimal newLifeAmt = partner.getActualLifeTimeValue();
                if (newLifeAmt == null)
                    newLifeAmt = invAmt;
                else
                    newLifeAmt = newLifeAmt.subtract(invAmt);

                BigDecimal newCreditAmt = partner.getSO_CreditUsed();
                if (newCreditAmt == null)
                    newCreditAmt = invAmt;
                else
                    newCreditAmt = newCreditAmt.subtract(invAmt);

                partner.setActualLifeTimeValue(newLifeAmt);
                partner.setSO_CreditUsed(newCreditAmt);
            }
        } else if ("APC".equals(inv.getC_DocType().getDocBaseType()))
            newBalance = newBalance.subtract(invAmt);
        else
            newBalance = newBalance.add(invAmt);

        partner.setTotalOpenBalance(newBalance);

        // Recomputes the credit status from the updated amounts before the partner is saved.
        partner.setSOCreditStatus();
        partner.saveEx();
    }

    private void voidAllocations(MInvoice inv) {
        // Finds each allocation header that has at least one line for this invoice; the IN
        // subquery returns each header only once.
        List<MAllocationHdr> allocations = new Query(inv.getCtx(), "C_AllocationHdr", "C_AllocationHdr_ID IN (SELECT C_AllocationHdr_ID FROM C_AllocationLine WHERE C_Invoice_ID = ?)",inv.get_TrxName())
                .setParameters(inv.getC_Invoice_ID())
                .list();

        for (MAllocationHdr alloc : allocations) {
            // Already-voided allocations are skipped, so rerunning over the same invoice does not
            // void them twice.
            if (!alloc.getDocStatus().equals("VO")) {
                alloc.processIt("VO");
                alloc.setDocAction("--");
                alloc.saveEx();
            }
        }
    }

    private boolean isAPVendorInvoice(MInvoice inv) {
        // Reads the target document type; if it is not found, baseType is null and the method
        // returns false.
        MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocTypeTarget_ID());
        String baseType = dt != null ? dt.getDocBaseType() : null;
        return "API".equals(baseType);
    }

    private void clearVendorInvoiceImportMatching(MInvoice inv) {
        String trxName = inv.get_TrxName();
        // Resets the match fields on every import row that points to this invoice.
        String sql = "UPDATE AJC_VendorInvoiceImport "
                + "SET AJ_IsMatched='N', AJ_MatchType=NULL, C_Invoice_ID=NULL, IsReconciled='N' "
                + "WHERE C_Invoice_ID=?";
        int updated = DB.executeUpdateEx(sql, new Object[] { Integer.valueOf(inv.getC_Invoice_ID()) },
                trxName);
        log.info("AJC_VendorInvoiceImport limpiado. Filas afectadas=" + updated + " para C_Invoice_ID="
                + inv.getC_Invoice_ID());
    }

    private void validatePeriodOpenForVoid(MInvoice inv) {
        Timestamp dateAcct = inv.getDateAcct();
        // A missing accounting date stops the void before any change is made.
        if (dateAcct == null) {
            throw new AdempiereException("No se encontró la fecha contable de la factura para validar el período.");
        }

        // The period check uses the invoice's document base type, so a closed period for that type
        // blocks the void with the formatted date in the message.
        boolean open = MPeriod.isOpen(inv.getCtx(), dateAcct, inv.getC_DocType().getDocBaseType(), 0, inv.get_TrxName());
        if (!open) {
            throw new AdempiereException("No se puede anular el documento " + inv.getDocumentNo()
                    + " porque el período contable de la fecha "
                    + DisplayType.getDateFormat(DisplayType.Date).format(dateAcct) + " está cerrado.");
        }
    }

}
