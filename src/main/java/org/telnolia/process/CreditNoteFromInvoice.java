/*
 * Creates a credit note from a completed sales invoice, either inside the caller's transaction or
 * in one it opens itself when none is given. Every selected line is validated before anything is
 * written: invoice, client, positive quantity, cumulative quantity and return disposition. The
 * header is then copied from the invoice, and lines are built in one of three ways: a single
 * correction-charge line, header only, or lines copied with their quantity, price, attribute set
 * instance and tax recomputed. The original invoice is then pointed back at the new note through
 * AJ_RefDoc_ID.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MCurrency;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTax;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.model.SalesReservationService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Servicio (NO-AD_Process) para crear una nota de crédito desde una factura de venta.
 *
 * Este servicio también asegura la copia y persistencia de C_InvoiceLine.EK_ReturnDisposition
 * además de preservar M_AttributeSetInstance desde M_InOutLine cuando el origen carece de ASI.
 */
public class CreditNoteFromInvoice {

    private static final CLogger log = CLogger.getCLogger(CreditNoteFromInvoice.class);

    /** Versión extendida con cantidades/precios seleccionados por línea. */
    public static MInvoice createCreditNoteWithLines(Properties ctx, MInvoice inv,
                                                     String refCod, String reasonRef,
                                                     boolean p_ReturnMaterial, String trxName,
                                                     int adClientId, List<SelectedLine> selectedLines) throws Exception {
        // Delegates with a null controlNC, which is then stored as-is in AJ_ControlNC.
        return createCreditNoteWithLines(ctx, inv, refCod, reasonRef, p_ReturnMaterial, trxName, adClientId, selectedLines, null);
    }

    /** Versión extendida *final* con controlNC (permite null). */
    public static MInvoice createCreditNoteWithLines(Properties ctx, MInvoice inv,
                                                     String refCod, String reasonRef,
                                                     boolean p_ReturnMaterial, String trxName,
                                                     int adClientId,
                                                     List<SelectedLine> selectedLines,
                                                     String controlNC) throws Exception {

        // With no transaction given, the whole method reruns inside Trx.run with the invoice
        // reloaded in that transaction. Any failure is logged and rethrown as one
        // AdempiereException whose text joins the cause chain. The returned note is then detached
        // from the finished transaction.
        if (trxName == null) {
            final MInvoice[] out = new MInvoice[1];
            Trx.run(wrapTrx -> {
                try {
                    MInvoice wrappedInv = new MInvoice(ctx, inv.get_ID(), wrapTrx);
                    out[0] = createCreditNoteWithLines(
                            ctx, wrappedInv, refCod, reasonRef, p_ReturnMaterial,
                            wrapTrx, adClientId, selectedLines, controlNC);
                } catch (Exception ex) {
                    log.log(Level.SEVERE,
                        "No se pudo crear la nota de crédito desde la factura " + inv.getC_Invoice_ID()
                            + ". Causa: " + exceptionChain(ex),
                        ex);
                    throw new AdempiereException(
                        "No se pudo crear la nota de crédito: " + exceptionChain(ex), ex);
                }
            });
            out[0].set_TrxName(null);
            return out[0];
        }

        if (inv == null || inv.get_ID() <= 0)
            throw new AdempiereException("La factura origen no existe");

        if (!MInvoice.DOCSTATUS_Completed.equals(inv.getDocStatus()))
            throw new AdempiereException("Documento debe estar completo para crear NC");
        // Both the invoice's client and the passed client must equal the context client, so a
        // caller cannot pass a matching but foreign client id.
        if (inv.getAD_Client_ID() != adClientId || adClientId != Env.getAD_Client_ID(ctx))
            throw new AdempiereException("La factura no pertenece al cliente activo.");

        // Es devolución física solo si se eligió devolución y la referencia no es "2"
        // (corrección de texto).
        final boolean physicalReturn = p_ReturnMaterial && !"2".equals(refCod);

        // A physical return needs at least one selected line, since each one carries the
        // disposition that drives the return.
        if (physicalReturn && (selectedLines == null || selectedLines.isEmpty())) {
            throw new AdempiereException(
                "Seleccione líneas y tipo de devolución en la ventana de nota de crédito.");
        }

        // This loop runs before any record is created, so a rejected selection writes nothing.
        if (selectedLines != null) {
            Map<Integer, BigDecimal> selectedTotals = new HashMap<>();
            for (SelectedLine selected : selectedLines) {
                MInvoiceLine source = new MInvoiceLine(ctx, selected.getC_InvoiceLine_ID(), trxName);
                if (source.getC_Invoice_ID() != inv.get_ID()
                        || source.getAD_Client_ID() != adClientId) {
                    throw new AdempiereException(
                        "La línea seleccionada no pertenece a la factura origen.");
                }
                if (selected.getQty() == null || selected.getQty().signum() <= 0) {
                    throw new AdempiereException(
                        "La cantidad a devolver debe ser positiva.");
                }
                // Quantities are summed per source line, so repeated selections of one line cannot
                // exceed its invoiced quantity together. For example, with QtyInvoiced 6,
                // selections of 3 then 4 reach 7 on the second merge and throw.
                BigDecimal selectedTotal = selectedTotals.merge(
                        source.get_ID(), selected.getQty(), BigDecimal::add);
                if (selectedTotal.compareTo(source.getQtyInvoiced()) > 0) {
                    throw new AdempiereException(
                        "La cantidad a devolver supera la cantidad facturada.");
                }
                // Each disposition is checked against the order line behind the source invoice
                // line, but only when material is physically returned.
                if (physicalReturn) {
                    SalesReservationService.validateDisposition(
                        selected.getDisposition(),
                        SalesReservationService.orderLineId(source),
                        adClientId,
                        trxName);
                }
                // Disposition "R" is rejected for lines with no product or a non-stocked product.
                if (physicalReturn
                        && "R".equals(selected.getDisposition())
                        && (source.getM_Product_ID() <= 0 || !source.getM_Product().isStocked())) {
                    throw new AdempiereException(
                        "Solo los productos inventariables de una orden pueden tener reposición.");
                }
            }
        }

        // Reference "3" with no material return and no selected lines yields a note with a header
        // and no lines.
        final boolean onlyHeaderNC = "3".equals(refCod)
                && !p_ReturnMaterial
                && (selectedLines == null || selectedLines.isEmpty());

        // The document type must exist before anything is copied, so a missing type aborts with
        // nothing saved.
        int docTypeId = findDocTypeForNC(ctx, physicalReturn, adClientId, inv.getAD_Org_ID(), trxName);
        // The document type is looked up by physicalReturn, and the message is chosen by it
        // too, so it names the type that was searched.
        if (docTypeId <= 0)
            throw new AdempiereException(physicalReturn
                    ? "No existe Tipo de Documento 'Nota de Crédito Devolución'"
                    : "No existe Tipo de Documento 'Nota de Credito'");

        Timestamp hoy = new Timestamp(System.currentTimeMillis());
        // Reference "2" yields a note whose only line is the correction charge, with quantity 1
        // and price 1, so the amount is 1 before tax.
        if ("2".equals(refCod)) {
            MInvoice nc = MInvoice.copyFrom(inv, hoy, hoy, docTypeId, inv.isSOTrx(), false, false, trxName, true);
            nc.set_ValueOfColumn("EK_ReturnMaterial", physicalReturn);
            nc.setPOReference(null);
            if (inv.getC_Order_ID() > 0)
                nc.setC_Order_ID(inv.getC_Order_ID());
            else
                nc.setC_Order_ID(0);

            // These columns tie the note to its source invoice and record the reference code,
            // reason and control value. The PDF and FEL description columns are cleared so values
            // from the copied header do not carry over.
            nc.set_CustomColumn("AJ_RefDoc_ID", inv.getC_Invoice_ID());
            nc.set_CustomColumn("AJ_CodRef", refCod);
            nc.set_CustomColumn("AJ_ReasonRef", reasonRef);
            nc.set_CustomColumn("AJ_ControlNC", controlNC);
            nc.set_CustomColumn("AJ_PDFGDE", null);
            nc.set_CustomColumn("EK_DescriptionFEL", null);
            nc.saveEx();

            // Removes every line the header copy brought along before the correction line is
            // added.
            for (MInvoiceLine l : nc.getLines(true))
                l.deleteEx(true);

            // The charge id comes from system configuration per client; 0 or a missing value stops
            // the note.
            int corrId = MSysConfig.getIntValue("EK_CORRECTION_TEXT", 0, adClientId);
            if (corrId <= 0)
                throw new AdempiereException("No está configurado EK_CORRECTION_TEXT");

            MInvoiceLine l = new MInvoiceLine(nc);
            l.setM_Product_ID(0);
            l.setC_OrderLine_ID(0);
            l.setM_InOutLine_ID(0);
            l.setM_AttributeSetInstance_ID(0);
            l.setC_Charge_ID(corrId);
            BigDecimal oneAmt = BigDecimal.ONE;
            l.setPriceActual(oneAmt);
            l.setPriceEntered(oneAmt);
            l.setQty(BigDecimal.ONE);
            l.setLineNetAmt(oneAmt);
            l.saveEx();

            // After the correction line is saved, any line with a different charge is deleted,
            // leaving exactly the correction line.
            for (MInvoiceLine ll : nc.getLines(true))
                if (ll.getC_Charge_ID() != corrId)
                    ll.deleteEx(true);

            // Completes the two-way link: the note already references the invoice, and now the
            // invoice references the note.
            inv.set_CustomColumn("AJ_RefDoc_ID", nc.getC_Invoice_ID());
            inv.saveEx();

            return nc;
        } else {
            MInvoice nc = MInvoice.copyFrom(inv, hoy, hoy, docTypeId, inv.isSOTrx(), false, false, trxName, true);
            // Lines from the copy are deleted at once, and the later paths add only the lines they
            // build themselves.
            for (MInvoiceLine l : nc.getLines(true))
                l.deleteEx(true);
            nc.set_ValueOfColumn("EK_ReturnMaterial", physicalReturn);
            nc.setPOReference(null);

            if (inv.getC_Order_ID() > 0)
                nc.setC_Order_ID(inv.getC_Order_ID());
            else
                nc.setC_Order_ID(0);

            nc.set_CustomColumn("AJ_RefDoc_ID", inv.getC_Invoice_ID());
            nc.set_CustomColumn("AJ_CodRef", refCod);
            nc.set_CustomColumn("AJ_ReasonRef", reasonRef);
            nc.set_CustomColumn("AJ_ControlNC", controlNC);
            nc.set_CustomColumn("AJ_PDFGDE", null);
            nc.set_CustomColumn("EK_DescriptionFEL", null);

            nc.saveEx();

            // For a header-only note, totals are recalculated from the empty line set and the note
            // is returned without lines.
            if (onlyHeaderNC) {
                nc.calculateTaxTotal();
                nc.saveEx();
                inv.set_CustomColumn("AJ_RefDoc_ID", nc.getC_Invoice_ID());
                inv.saveEx();
                return nc;
            }

            // A null selection copies every source line at its full invoiced quantity and actual
            // price. An empty list adds no lines here.
            if (selectedLines == null) {
                for (MInvoiceLine src : inv.getLines(false)) {
                    BigDecimal baseQty = src.getQtyInvoiced();
                    BigDecimal basePrice = src.getPriceActual();
                    copyLineWithASI(src, nc, baseQty, basePrice);
                }
            } else {
                for (SelectedLine sl : selectedLines) {
                    // Zero-quantity selections are skipped, although the earlier check already
                    // rejects them.
                    if (sl.getQty() == null || sl.getQty().signum() == 0)
                        continue;
                    MInvoiceLine src = new MInvoiceLine(ctx, sl.getC_InvoiceLine_ID(), trxName);

                    BigDecimal qty = (sl.getQty() != null) ? sl.getQty() : src.getQtyInvoiced();
                    BigDecimal price = (sl.getPrice() != null) ? sl.getPrice() : src.getPriceActual();

                    MInvoiceLine nl = new MInvoiceLine(nc);
                    // All source values are copied first, then the keys, links and amounts below
                    // are overwritten for the new note.
                    PO.copyValues(src, nl);

                    // --- Linkage NC->Origen + campos clave ---
                    nl.setC_Invoice_ID(nc.getC_Invoice_ID());
                    nl.setInvoice(nc);
                    // Ref_InvoiceLine_ID keeps the link to the credited line, and the order line
                    // comes from the reservation service.
                    nl.setRef_InvoiceLine_ID(src.get_ID());
                    nl.setC_OrderLine_ID(SalesReservationService.orderLineId(src));
                    nl.set_CustomColumn("EK_ReturnDisposition",
                            physicalReturn ? sl.getDisposition() : null);
                    // The shipment line link is cleared, so the note line does not point at the
                    // original receipt line.
                    nl.setM_InOutLine_ID(0);
                    nl.setProcessed(false);
                    nl.setQtyInvoiced(qty);
                    // The entered quantity is scaled by the source line's unit ratio rather than
                    // copied.
                    nl.setQtyEntered(convertEnteredQuantity(src, qty));
                    nl.setPriceActual(price);
                    nl.setPriceEntered(price);
                    // The net amount is price times quantity without rounding here. For example, 2
                    // × 15.50 gives 31.00.
                    nl.setLineNetAmt(price.multiply(qty));

                    // Preservar ASI desde InOut si la factura origen no lo tiene
                    int asiId = src.getM_AttributeSetInstance_ID();
                    if (asiId <= 0 && src.getM_InOutLine_ID() > 0) {
                        MInOutLine iol = new MInOutLine(src.getCtx(), src.getM_InOutLine_ID(), src.get_TrxName());
                        asiId = iol.getM_AttributeSetInstance_ID();
                    }
                    if (asiId > 0)
                        nl.setM_AttributeSetInstance_ID(asiId);
                    // Tax is cleared, the tax id is resolved for the line, and the amount is
                    // recomputed on the new net using the note currency's standard precision and
                    // its tax-included flag.
                    nl.setTaxAmt(Env.ZERO);
                    nl.setTax();
                    MTax tax = MTax.get(nl.getCtx(), nl.getC_Tax_ID());
                    int prec = MCurrency.getStdPrecision(nc.getCtx(), nc.getC_Currency_ID());
                    BigDecimal taxAmt = tax.calculateTax(nl.getLineNetAmt(), nc.isTaxIncluded(), prec);
                    nl.setTaxAmt(taxAmt);
                    nl.saveEx();
                    // The disposition is read back from the database after save. A value the save
                    // did not keep throws and stops the note.
                    if (physicalReturn) {
                        String savedDisposition = DB.getSQLValueStringEx(trxName,
                                "SELECT EK_ReturnDisposition FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?",
                                nl.getC_InvoiceLine_ID());
                        if (!sl.getDisposition().equals(savedDisposition))
                            throw new AdempiereException(
                                    "No se guardó el tipo de devolución de la línea " + nl.getLine()
                                    + ". Se canceló la creación de la nota de crédito.");
                    }

                    System.out.println("   -> LINEA NC CREADA: NCLineID=" + nl.getC_InvoiceLine_ID());
                }
            }

            // Header totals are recalculated from the lines just saved, then the invoice is linked
            // back to the note.
            nc.calculateTaxTotal();
            nc.saveEx();

            inv.set_CustomColumn("AJ_RefDoc_ID", nc.getC_Invoice_ID());
            inv.saveEx();
            return nc;
        }
    }

    /**
     * Walks the cause chain, and the seen set stops a cycle from looping forever. Blank messages,
     * and messages already contained in the text, are skipped; the rest are joined with " | ". For
     * example, "Save failed: X" with cause "X" yields just "Save failed: X". An empty result falls
     * back to the outer exception's class name.
     */
    private static String exceptionChain(Throwable error) {
        StringBuilder detail = new StringBuilder();
        HashSet<Throwable> seen = new HashSet<>();
        Throwable current = error;
        while (current != null && seen.add(current)) {
            String message = current.getLocalizedMessage();
            if (message != null && !message.trim().isEmpty()) {
                if (detail.length() > 0 && !detail.toString().contains(message))
                    detail.append(" | ");
                if (!detail.toString().contains(message))
                    detail.append(message.trim());
            }
            current = current.getCause();
        }
        return detail.length() == 0 ? error.getClass().getSimpleName() : detail.toString();
    }

    /**
     * Copia una línea ASEGURANDO ASI, y recalcula impuestos.
     */
    private static void copyLineWithASI(MInvoiceLine src, MInvoice nc, BigDecimal qty, BigDecimal price) {
        MInvoiceLine nl = new MInvoiceLine(nc);
        PO.copyValues(src, nl);

        // --- Linkage NC->Origen + campos clave ---
        nl.setC_Invoice_ID(nc.getC_Invoice_ID());
        nl.setInvoice(nc);
        nl.setRef_InvoiceLine_ID(src.get_ID());
        nl.setC_OrderLine_ID(SalesReservationService.orderLineId(src));
        nl.set_ValueOfColumn("EK_ReturnDisposition", null);
        nl.setM_InOutLine_ID(0);
        nl.setProcessed(false);

        if (qty == null)
            qty = src.getQtyInvoiced();
        if (price == null)
            price = src.getPriceActual();

        nl.setQtyInvoiced(qty);
        nl.setQtyEntered(convertEnteredQuantity(src, qty));
        nl.setPriceActual(price);
        nl.setPriceEntered(price);
        nl.setLineNetAmt(price.multiply(qty));

        // ASI desde factura o desde InOut
        int asiId = src.getM_AttributeSetInstance_ID();
        if (asiId <= 0 && src.getM_InOutLine_ID() > 0) {
            MInOutLine iol = new MInOutLine(src.getCtx(), src.getM_InOutLine_ID(), src.get_TrxName());
            asiId = iol.getM_AttributeSetInstance_ID();
        }
        if (asiId > 0)
            nl.setM_AttributeSetInstance_ID(asiId);
        nl.setTaxAmt(Env.ZERO);
        nl.setTax();
        MTax tax = MTax.get(nl.getCtx(), nl.getC_Tax_ID());
        int prec = MCurrency.getStdPrecision(nc.getCtx(), nc.getC_Currency_ID());
        BigDecimal taxAmt = tax.calculateTax(nl.getLineNetAmt(), nc.isTaxIncluded(), prec);
        nl.setTaxAmt(taxAmt);
        nl.saveEx();
    }

    /**
     * Keeps the source line's entered-to-invoiced ratio. The scale is at least 6, rounded half up.
     * For example, invoiced 12 and entered 1 (boxes of 12), returning 6, gives 6 × 1 / 12 =
     * 0.500000. A zero or null invoiced quantity would divide by zero, so it throws instead.
     */
    private static BigDecimal convertEnteredQuantity(final MInvoiceLine source,
                                                     final BigDecimal invoicedQuantity) {
        final BigDecimal sourceInvoiced = source.getQtyInvoiced();
        if (sourceInvoiced == null || sourceInvoiced.signum() == 0)
            throw new AdempiereException(
                    "La línea original no tiene una conversión de unidades válida.");
        final BigDecimal sourceEntered = source.getQtyEntered();
        final int precision = Math.max(sourceEntered.scale(), 6);
        return invoicedQuantity.multiply(sourceEntered)
                .divide(sourceInvoiced, precision, RoundingMode.HALF_UP);
    }

    private static int findDocTypeForNC(Properties ctx,
                                        boolean isReturnMaterial,
                                        int adClientId,
                                        int adOrgId,
                                        String trxName) {

        // Accented letters are mapped to plain ones before matching, so names written with or
        // without accents match "NOTA DE CREDITO%". A type of the organization or of organization
        // 0 qualifies.
        StringBuilder where = new StringBuilder(
                "AD_Client_ID=? AND IsActive='Y' AND IsSOTrx='Y' AND DocBaseType='ARC' " +
                "AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') LIKE ? " +
                "AND (AD_Org_ID=? OR AD_Org_ID=0)");
        where.append(isReturnMaterial
                ? " AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') LIKE '%DEVOLUCION%'"
                : " AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') NOT LIKE '%DEVOLUCION%'");

        // An organization-specific type wins over organization 0, then the default flag, then the
        // lowest id. No match returns 0.
        Integer id = new Query(ctx, "C_DocType", where.toString(), trxName)
                .setParameters(adClientId, "NOTA DE CREDITO%", adOrgId)
                .setOrderBy("AD_Org_ID DESC, IsDefault DESC, C_DocType_ID")
                .firstId();
        return (id == null ? 0 : id.intValue());
    }

    /** Línea seleccionada para la NC. */
    public static class SelectedLine {
        private int C_InvoiceLine_ID;
        private BigDecimal qty;
        private BigDecimal price;
        private final String disposition;

        public SelectedLine(int C_InvoiceLine_ID, BigDecimal qty, BigDecimal price) {
            this(C_InvoiceLine_ID, qty, price, null);
        }

        public SelectedLine(int C_InvoiceLine_ID, BigDecimal qty, BigDecimal price,
                            String disposition) {
            this.disposition = disposition;
            this.C_InvoiceLine_ID = C_InvoiceLine_ID;
            this.qty = qty;
            this.price = price;
        }

        public int getC_InvoiceLine_ID() {
            return C_InvoiceLine_ID;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public String getDisposition() {
            return disposition;
        }

    }

}
