/*
 * Links a completed customer credit note to the invoice it references through an allocation, and
 * before completion checks that the credit note has its reference fields filled in. docValidate is
 * registered only for invoice document events. A credit note is skipped entirely if its source
 * order's sales subtype is WR, if its target document type is not ARC, or if that type's
 * normalized description matches DESC_DOCUMENTO_AUTOMATICO. After completion, createAllocation
 * creates and completes an allocation for the smaller of the two open amounts, and marks the
 * credit note paid once its own balance reaches zero.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Locale;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MAllocationLine;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * Asigna automáticamente la nota de crédito a su factura original al completar la NC,
 * excepto si la NC proviene de una devolución (WR).
 */
public class EKModelCreditNoteAutoAllocator extends AbstractValidatingEKModel implements ModelValidator {

    private static final CLogger log = CLogger.getCLogger(EKModelCreditNoteAutoAllocator.class);
    /**
     * Holds the client from initialize, or stays -1 when the validator is registered globally, and
     * is returned by getAD_Client_ID.
     */
    private int m_AD_Client_ID = -1;

    private static final String DESC_DOCUMENTO_AUTOMATICO = "DOCUMENTO AUTOMATICO ASOCIADO AL PRODUCTO";

    /**
     * Registers only document-validation events on the invoice table, so modelChange is never
     * driven by table events.
     */
    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + toString());
        }

        // Evento solo para Facturas (incluye Notas de Crédito)
        engine.addDocValidate(MInvoice.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) {
        return null;
    }

    /**
     * The same method handles both timings. Before completion it only validates the reference
     * fields; after completion it may create an allocation. The early exits above the timing
     * branch apply to every event.
     */
    @Override
    public String docValidate(PO po, int timing) {
        if (!(po instanceof MInvoice creditNote)) return null;
        //Validación previa: solo continuar si la nota de crédito NO proviene de una devolución (WR)
        int srcOrderID = creditNote.getC_Order_ID();
        // A credit note whose source order has DocSubTypeSO "WR" is skipped at every timing, so it
        // is neither checked for references nor allocated.
        if (srcOrderID > 0) {
            MOrder srcOrder = new MOrder(creditNote.getCtx(), srcOrderID, creditNote.get_TrxName());
            MDocType orderDT = MDocType.get(srcOrder.getCtx(), srcOrder.getC_DocType_ID());
            if ("WR".equals(orderDT.getDocSubTypeSO())) {
                log.info("NC derivada de devolución WR, se salta auto-asignación.");
                return null;
            }
        }

        MDocType docType = MDocType.get(creditNote.getCtx(), creditNote.getC_DocTypeTarget_ID());
        // Uses the target document type, so only invoices whose base type is ARC go further.
        if (!"ARC".equals(docType.getDocBaseType())) return null;

        docType.getDescription();
        // Normalizing makes the comparison ignore accents, punctuation and case, so a description
        // such as "Documento automático asociado al producto." compares equal to the constant.
        String description = normalizeDescription(docType.getDescription());
        if (DESC_DOCUMENTO_AUTOMATICO.equals(description)) return null;

        if (timing == ModelValidator.TIMING_BEFORE_COMPLETE) {

            int refInvoiceID = creditNote.get_ValueAsInt("AJ_RefDoc_ID");   // columna documento asocido de la factura
            int orderID = creditNote.getC_Order_ID();                       // columna Nota venta asociada

            // Either reference is enough to complete; after completion only AJ_RefDoc_ID is used,
            // so an order-only reference completes without an automatic allocation.
            boolean hasRef = (refInvoiceID > 0) || (orderID > 0);
            if (!hasRef) {
                return "Debe indicar una referencia: Factura (AJ_RefDoc_ID) o Nota de Venta/Pedido (C_Order_ID).";
            }
            String codRef = creditNote.get_ValueAsString("AJ_CodRef");         //columna tipo referencia
            String reasonRef = creditNote.get_ValueAsString("AJ_ReasonRef");   //columna motivo

            // Passing true to isEmpty also treats whitespace-only values as missing.
            if (Util.isEmpty(codRef, true) || Util.isEmpty(reasonRef, true)) {
                return "Debe indicar el Tipo de referencia (AJ_CodRef) y el Motivo (AJ_ReasonRef).";
            }

            return null;
        } else if (timing == ModelValidator.TIMING_AFTER_COMPLETE) {

            if (!"ARC".equals(docType.getDocBaseType())) return null;

            int refInvoiceID = creditNote.get_ValueAsInt("AJ_RefDoc_ID");
            // Returning a message after complete leaves the credit note invalid, not completed; an
            // order-only reference, accepted before completion, just has no invoice to allocate to.
            if (refInvoiceID <= 0) return null;

            MInvoice invoice = new MInvoice(creditNote.getCtx(), refInvoiceID, creditNote.get_TrxName());
            if (invoice.getC_Currency_ID() != creditNote.getC_Currency_ID())
                return "Monedas distintas. No se puede asignar automáticamente.";

            // This check keeps a second allocation for the same pair from being created when the
            // after-complete event fires again.
            if (alreadyAllocated(creditNote.getC_Invoice_ID(), invoice.getC_Invoice_ID(), creditNote.get_TrxName()))
                return "Ya existe una asignación entre esta NC y la factura original.";

            // Validar montos abiertos
            BigDecimal invoiceOpen = invoice.getOpenAmt(true, null);
            BigDecimal creditOpen = creditNote.getOpenAmt(true, null).abs();

            // Both balances must be positive to allocate; a fully paid invoice or a fully used
            // credit note ends the event quietly instead of failing completion.
            if (invoiceOpen.signum() <= 0) {
                log.info("Factura sin saldo abierto, se omite auto-asignación.");
                return null;
            }
            if (creditOpen.signum() <= 0) {
                log.info("Nota de crédito sin saldo abierto, se omite auto-asignación.");
                return null;
            }

            // Crear asignación
            createAllocation(creditNote, invoice);
        }
        return null;
    }

    /**
     * Groups the allocation lines that point at either invoice by header and keeps only headers
     * whose lines cover both invoices; any such header gives a count of at least 2, so the method
     * returns true.
     */
    private boolean alreadyAllocated(int invoiceID1, int invoiceID2, String trxName) {
        String sql = "SELECT COUNT(*) FROM C_AllocationLine WHERE C_Invoice_ID IN (?, ?) " +
                "GROUP BY C_AllocationHdr_ID HAVING COUNT(DISTINCT C_Invoice_ID) = 2";
        int count = DB.getSQLValue(trxName, sql, invoiceID1, invoiceID2);
        return count > 0;
    }

    private void createAllocation(MInvoice creditNote, MInvoice invoice) {
        BigDecimal invoiceOpen = invoice.getOpenAmt(true, null);
        BigDecimal creditOpen = creditNote.getOpenAmt(true, null).abs();
        // For example, if the credit note has 30 open and the invoice has 100 open, 30 is
        // allocated; if the credit note has 150 open and the invoice has 100, only 100 is
        // allocated.
        BigDecimal amountToAllocate = creditOpen.min(invoiceOpen);

        if (amountToAllocate.signum() <= 0) {
            throw new AdempiereException("No hay monto válido para asignar entre NC y factura.");
        }

        // A non-manual allocation header dated on the credit note's invoice date and in its
        // currency; both invoices were checked earlier to share that currency.
        MAllocationHdr alloc = new MAllocationHdr(
                creditNote.getCtx(),
                false,
                creditNote.getDateInvoiced(),
                creditNote.getC_Currency_ID(),
                "AutoAsignación NC al completar",
                creditNote.get_TrxName()
        );
        alloc.setAD_Org_ID(creditNote.getAD_Org_ID());
        // The header is saved before its lines are built because the lines are created from the
        // saved header.
        alloc.saveEx();

        // Línea 1: sobre la factura original
        MAllocationLine line1 = new MAllocationLine(alloc, amountToAllocate, Env.ZERO, Env.ZERO, Env.ZERO);
        // The invoice line carries +amount and the credit note line carries -amount, so the
        // allocation nets to zero; each line takes the organization of its own invoice.
        line1.setC_Invoice_ID(invoice.getC_Invoice_ID());
        line1.setAD_Org_ID(invoice.getAD_Org_ID());
        line1.saveEx();

        // Línea 2: sobre la nota de crédito
        MAllocationLine line2 = new MAllocationLine(alloc, amountToAllocate.negate(), Env.ZERO, Env.ZERO, Env.ZERO);
        line2.setC_Invoice_ID(creditNote.getC_Invoice_ID());
        line2.setAD_Org_ID(creditNote.getAD_Org_ID());
        line2.saveEx();

        // A failed completion throws with the allocation's process message instead of returning
        // it.
        if (!alloc.processIt(MAllocationHdr.DOCACTION_Complete)) {
            throw new AdempiereException("Error al completar asignación: " + alloc.getProcessMsg());
        }

        alloc.saveEx();

        //Marcar la NC como pagada si su saldo quedó en cero
        creditNote = new MInvoice(creditNote.getCtx(), creditNote.getC_Invoice_ID(), creditNote.get_TrxName());
        // The credit note is re-read inside the same transaction so its open amount reflects the
        // allocation just completed; IsPaid is set only when that balance is exactly zero.
        if (creditNote.getOpenAmt(true, null).signum() == 0) {
            creditNote.set_CustomColumn("IsPaid", true);
            creditNote.saveEx();
        }
    }


    /**
     * A null description becomes "", which never matches the constant. For any other value, marks
     * are stripped after NFD decomposition, runs of non-alphanumerics become single spaces, and
     * the result is trimmed and upper-cased.
     */
    private String normalizeDescription(String description) {
        if (description == null) return "";
        return Normalizer.normalize(description, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^A-Za-z0-9]+", " ")
                .trim()
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Returns -1 when the validator was registered without a client.
     */
    @Override public int getAD_Client_ID() { return m_AD_Client_ID; }
    @Override public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) { return null; }
}
