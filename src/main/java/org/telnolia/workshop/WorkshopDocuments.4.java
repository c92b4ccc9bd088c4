/*
 * Creates or extends a draft sales invoice for a workshop order from its unbilled activity time
 * and materials, and lists the ERP documents linked to that order. invoice validates the order and
 * its linked invoice, then takes one of four paths: reuse a fully billed invoice, append to the
 * newest open draft, refuse until the user confirms an extra invoice, or build a new draft. The
 * order's C_Invoice_ID column is the shared state: every path that returns an invoice points the
 * order at that invoice. links runs one UNION query over the invoice, inventory, requisition and
 * purchase-order tables, removes duplicate documents and drops rows the role may not access.
 */
package org.telnolia.workshop;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MInvoice;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MPriceList;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopDocuments {
    /**
     * Carries the completed invoice's id, document number and unbilled-source count so a caller
     * can show them and call invoice again with createAdditionalInvoice set to true.
     */
    public static final class AdditionalInvoiceRequiredException extends AdempiereException {
        private static final long serialVersionUID = 1L;

        public final int invoiceId;

        public final String documentNo;

        public final int unbilledCount;

        /**
         * Private, so only invoice in this class throws it, and only when a completed or closed
         * invoice exists and confirmation is missing.
         */
        private AdditionalInvoiceRequiredException(int invoiceId, String documentNo, int unbilledCount) {
            super("La factura " + documentNo + " ya está completada. Confirma la creación de otra factura "
                    + "sólo para los trabajos nuevos.");
            this.invoiceId = invoiceId;
            this.documentNo = documentNo;
            this.unbilledCount = unbilledCount;
        }
    }

    /** A native ERP document linked to a workshop order. */
    public static final class DocumentLink {
        public final String type;

        public final String tableName;

        public final int tableId;

        public final int recordId;

        public final String documentNo;

        public final String status;

        /**
         * tableId is looked up from tableName through MTable.getTable_ID when the link is built,
         * so callers receive both the name and the numeric table id.
         */
        private DocumentLink(String type, String tableName, int recordId, String documentNo, String status) {
            this.type = type;
            this.tableName = tableName;
            this.tableId = MTable.getTable_ID(tableName);
            this.recordId = recordId;
            this.documentNo = documentNo;
            this.status = status;
        }
    }

    /**
     * Create a draft sales invoice from billable service time and unbilled internal material. A second invoice for an
     * already completed invoice is created only when the user explicitly confirms that only new work is being billed.
     */
    public static int invoice(Properties ctx, int orderId, boolean createAdditionalInvoice, String trxName) {
        // Checked before any read or write, because the FOR UPDATE lock and every saveEx below run
        // inside trxName.
        requireTransaction(trxName);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trxName, false, true);
        WorkshopPolicy.record(ctx, order, true);
        WorkshopService.applyDefaults(ctx, order, trxName);
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", true, "C_BPartner_ID", "M_PriceList_ID", "M_Product_ID",
                "C_Invoice_ID", "DocumentNo", "WorkshopStatus", "IsApproved", "IsDelivered", "SalesCharge_ID",
                "C_Charge_ID", "C_UOM_ID");
        // Only an approved order whose WorkshopStatus is exactly "L" can be billed; a null status
        // becomes "" through text and fails this check.
        if (!order.get_ValueAsBoolean("IsApproved") || !"L".equals(text(order.get_Value("WorkshopStatus"), ""))) {
            throw new AdempiereException("La OT debe estar terminada (L) y aprobada para generar su factura.");
        }
        int linkedInvoiceId = order.get_ValueAsInt("C_Invoice_ID");
        // The count must be exactly 1: the linked invoice must be a sales invoice of the same
        // client and organization, either untagged or tagged with this order. An invoice that
        // belongs to another order counts 0 and is refused.
        if (linkedInvoiceId > 0 && DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? AND AD_Org_ID=? "
                        + "AND IsSOTrx='Y' AND (COALESCE(AJ_WorkshopOrder_ID,0)=0 OR AJ_WorkshopOrder_ID=?)",
                Integer.valueOf(linkedInvoiceId), Integer.valueOf(order.getAD_Client_ID()),
                Integer.valueOf(order.getAD_Org_ID()), Integer.valueOf(orderId)) != 1) {
            throw new SecurityException("La factura vinculada no corresponde a esta OT, compañía y organización.");
        }
        WorkshopPolicy.columns(ctx, "C_InvoiceLine", true, "AJ_WorkshopActivity_ID", "AJ_WorkshopMaterial_ID");
        validateInvoiceTraces(ctx, order, trxName);
        // The number of billable activities and materials not yet on any invoice; it selects the
        // path below and is reported in AdditionalInvoiceRequiredException.
        int unbilledSources = countUnbilledSources(order, trxName);
        // The CASE in ORDER BY ranks the order's linked invoice ahead of newer ones. For example,
        // with linked invoice 100 and a newer invoice 120 tagged with this order, 100 is chosen.
        // When linkedInvoiceId is 0 no invoice has that id, so the newest invoice tagged with the
        // order wins. Voided and reversed invoices are never reused.
        int reusableInvoiceId = DB.getSQLValueEx(trxName,
                "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE AD_Client_ID=? AND AD_Org_ID=? AND IsSOTrx='Y' "
                        + "AND IsActive='Y' AND DocStatus NOT IN('VO','RE') AND (C_Invoice_ID=? OR AJ_WorkshopOrder_ID=?) "
                        + "ORDER BY CASE WHEN C_Invoice_ID=? THEN 0 ELSE 1 END,DateInvoiced DESC,C_Invoice_ID DESC "
                        + "LIMIT 1",
                Integer.valueOf(order.getAD_Client_ID()), Integer.valueOf(order.getAD_Org_ID()),
                Integer.valueOf(linkedInvoiceId), Integer.valueOf(orderId), Integer.valueOf(linkedInvoiceId));
        if (reusableInvoiceId > 0) {
            // Checks native access to the existing sales invoice.
            WorkshopPolicy.nativeDocument(ctx, "C_Invoice", reusableInvoiceId, false, Boolean.TRUE, trxName);
            // Nothing is left to bill, so the existing invoice is returned; the order is
            // re-pointed only when the chosen invoice differs from its current link.
            if (unbilledSources == 0) {
                if (linkedInvoiceId != reusableInvoiceId) {
                    order.set_ValueOfColumn("C_Invoice_ID", Integer.valueOf(reusableInvoiceId));
                    order.saveEx();
                }
                return reusableInvoiceId;
            }
            /*
             * Pending work is appended to the newest open draft. Otherwise another invoice is created only after the
             * user confirms it.
             */
            int draftInvoiceId = DB.getSQLValueEx(trxName,
                "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE AD_Client_ID=? AND AD_Org_ID=? AND IsSOTrx='Y' "
                    + "AND IsActive='Y' AND Processed='N' AND Processing='N' AND DocStatus IN('DR','IP') "
                    + "AND (C_Invoice_ID=? OR AJ_WorkshopOrder_ID=?) "
                    + "ORDER BY CASE WHEN C_Invoice_ID=? THEN 0 ELSE 1 END,DateInvoiced DESC,C_Invoice_ID DESC LIMIT 1",
                Integer.valueOf(order.getAD_Client_ID()), Integer.valueOf(order.getAD_Org_ID()),
                Integer.valueOf(linkedInvoiceId), Integer.valueOf(orderId), Integer.valueOf(linkedInvoiceId));
            // The FOR UPDATE select locks the draft row until trxName ends, so two concurrent
            // calls cannot both append the same pending work.
            if (draftInvoiceId > 0) {
                DB.getSQLValueEx(trxName, "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? FOR UPDATE",
                        Integer.valueOf(draftInvoiceId));
                MInvoice draft = new MInvoice(ctx, draftInvoiceId, trxName);
                // The draft is re-read after the lock because its state may have changed since the
                // unlocked query. If it became completed or closed without confirmation, the
                // caller gets the confirmation exception; any other change is a plain error.
                if (draft.isProcessed() || draft.isProcessing()
                        || !Arrays.asList(new String[] { "DR", "IP" }).contains(draft.getDocStatus())) {
                    if (Arrays.asList(new String[] { "CO", "CL" }).contains(draft.getDocStatus())
                            && !createAdditionalInvoice) {
                        throw new AdditionalInvoiceRequiredException(draftInvoiceId, draft.getDocumentNo(),
                                unbilledSources);
                    }
                    throw new AdempiereException(
                        "La factura cambió mientras la abrías. Actualiza la OT y vuelve a generar sus trabajos pendientes.");
                }
                validateSalesInvoiceDocumentType(ctx, order, draft.getC_DocTypeTarget_ID(), trxName);
                MPriceList draftPriceList = MPriceList.get(ctx, draft.getM_PriceList_ID(), trxName);
                WorkshopPolicy.columns(ctx, "M_PriceList", false, "AD_Client_ID", "AD_Org_ID", "IsActive",
                    "IsSOPriceList", "C_Currency_ID", "IsTaxIncluded");
                MRole priceAccessRole = WorkshopPolicy.require(ctx, false);
                // A price list of client 0 is accepted for any client. Otherwise it must belong to
                // the order's client, and the role needs organization access plus record access,
                // where the true argument makes read access enough.
                if (!(draftPriceList.getAD_Client_ID() == 0 || draftPriceList.getAD_Client_ID() == order.getAD_Client_ID())
                        || !priceAccessRole.isOrgAccess(draftPriceList.getAD_Org_ID(), false) || !priceAccessRole
                            .isRecordAccess(MTable.get(ctx, "M_PriceList").get_ID(), draftPriceList.get_ID(), true)) {
                    throw new SecurityException(
                        "La lista de precios de la factura no está autorizada para esta compañía y rol.");
                }
                // Appending is allowed only when the draft still bills the order's customer and
                // its price list is active, for sales, in the draft's currency and has the same
                // tax-included setting as the draft.
                boolean draftPriceListMatches = draft.getC_BPartner_ID() == order.get_ValueAsInt("C_BPartner_ID")
                        && draftPriceList.isActive() && draftPriceList.isSOPriceList()
                        && draftPriceList.getC_Currency_ID() == draft.getC_Currency_ID()
                        && draftPriceList.isTaxIncluded() == draft.isTaxIncluded();
                if (!draftPriceListMatches) {
                    throw new AdempiereException(
                        "La factura en borrador tiene cliente, moneda o impuestos incompatibles con su lista de precios. "
                                + "Revísala en ERP antes de agregar trabajos.");
                }
                WorkshopPolicy.record(ctx, draft, true);
                validateInvoiceReadiness(ctx, order, trxName);
                // appendedLines is the total of the two helpers' counts. When it is zero, taxes
                // are not recalculated and no event is logged, but the draft is still linked and
                // returned.
                int appendedLines = addActivityLines(ctx, order, draft, trxName)
                        + addMaterialLines(ctx, order, draft, trxName);
                if (appendedLines > 0) {
                    if (!draft.calculateTaxTotal()) {
                        throw new AdempiereException("No fue posible recalcular los impuestos de las líneas nuevas.");
                    }
                    draft.saveEx();
                    WorkshopPolicy.event(ctx, orderId, "Factura " + draft.getDocumentNo() + ": " + appendedLines
                            + " líneas nuevas de trabajos terminados.", trxName);
                }
                // Compares against the order's current column value rather than linkedInvoiceId,
                // so an unchanged link causes no extra save.
                if (order.get_ValueAsInt("C_Invoice_ID") != draftInvoiceId) {
                    order.set_ValueOfColumn("C_Invoice_ID", Integer.valueOf(draftInvoiceId));
                    order.saveEx();
                }
                return draftInvoiceId;
            }
            // Reached only when work is pending and no open draft exists. A completed or closed
            // invoice needs confirmation and then falls through to create a new invoice; any other
            // status stops here.
            MInvoice existing = new MInvoice(ctx, reusableInvoiceId, trxName);
            if (Arrays.asList(new String[] { "CO", "CL" }).contains(existing.getDocStatus())) {
                if (!createAdditionalInvoice) {
                    throw new AdditionalInvoiceRequiredException(reusableInvoiceId, existing.getDocumentNo(),
                            unbilledSources);
                }
            } else {
                throw new AdempiereException("La factura " + existing.getDocumentNo()
                        + " debe regularizarse en ERP antes de generar otra por trabajos adicionales.");
            }
        }
        // Reached when no reusable invoice exists or an extra invoice was confirmed; with nothing
        // pending there is nothing to create.
        if (unbilledSources == 0) {
            throw new AdempiereException(
                    "La OT no tiene actividades terminadas con horas ni materiales pendientes de facturar.");
        }
        int partnerId = order.get_ValueAsInt("C_BPartner_ID");
        if (partnerId <= 0) {
            throw new AdempiereException("La OT requiere cliente antes de facturar.");
        }
        validateInvoiceReadiness(ctx, order, trxName);
        int billToId = customerLocation(ctx, order, partnerId, trxName);
        MBPartner customer = new MBPartner(ctx, partnerId, trxName);
        int priceListId = salesPriceList(ctx, order, customer, order.get_ValueAsInt("M_PriceList_ID"), trxName);
        int targetDocTypeId = salesInvoiceDocumentType(ctx, order, trxName);
        // Checks the right to create a new sales invoice.
        WorkshopPolicy.nativeDocument(ctx, "C_Invoice", 0, true, Boolean.TRUE, trxName);
        WorkshopPolicy.columns(ctx, "C_Invoice", true, "C_BPartner_ID", "C_BPartner_Location_ID", "C_DocTypeTarget_ID",
                "DateInvoiced", "DateAcct", "M_PriceList_ID", "IsTaxIncluded", "C_PaymentTerm_ID", "Description",
                "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "C_InvoiceLine", true, "C_Invoice_ID", "M_Product_ID", "C_Charge_ID", "Description",
                "AJ_WorkshopActivity_ID", "AJ_WorkshopMaterial_ID", "QtyEntered", "QtyInvoiced", "C_UOM_ID",
                "PriceEntered", "PriceActual", "C_Tax_ID");
        // One timestamp is used for both the invoice date and the accounting date, so the two
        // always match.
        Timestamp today = new Timestamp(System.currentTimeMillis());
        MInvoice invoice = new MInvoice(ctx, 0, trxName);
        invoice.setClientOrg(order.getAD_Client_ID(), order.getAD_Org_ID());
        invoice.setIsSOTrx(true);
        invoice.setC_DocTypeTarget_ID(targetDocTypeId);
        invoice.setC_BPartner_ID(partnerId);
        invoice.setC_BPartner_Location_ID(billToId);
        invoice.setM_PriceList_ID(priceListId);
        // IsTaxIncluded is copied from the chosen price list, which keeps the new invoice
        // consistent with the same rule the draft path checks above.
        invoice.setIsTaxIncluded(MPriceList.get(ctx, priceListId, trxName).isTaxIncluded());
        // The customer's payment term comes first and the system default second. If neither yields
        // an id above 0 the invoice is refused, because it is never saved without a term.
        int paymentTermId = customer.getC_PaymentTerm_ID();
        if (paymentTermId <= 0) {
            MPaymentTerm defaultPaymentTerm = MPaymentTerm.getPaymentTermByDefault(ctx, trxName);
            paymentTermId = defaultPaymentTerm == null ? 0 : defaultPaymentTerm.getC_PaymentTerm_ID();
        }
        if (paymentTermId <= 0) {
            throw new AdempiereException("No existe una condición de pago para la factura.");
        }
        invoice.setC_PaymentTerm_ID(paymentTermId);
        if (customer.getPaymentRule() != null) {
            invoice.setPaymentRule(customer.getPaymentRule());
        }
        // The sales representative is the user running the request, taken from the context.
        invoice.setSalesRep_ID(Env.getAD_User_ID(ctx));
        // Tagging the invoice with the order is what lets later calls find it through
        // AJ_WorkshopOrder_ID, even after the order's C_Invoice_ID points elsewhere.
        invoice.set_ValueOfColumn("AJ_WorkshopOrder_ID", Integer.valueOf(orderId));
        invoice.setDateInvoiced(today);
        invoice.setDateAcct(today);
        invoice.setDescription(
                "Servicios y materiales de OT " + text(order.get_Value("DocumentNo"), String.valueOf(orderId)));
        WorkshopPolicy.record(ctx, invoice, true);
        // The header is saved before any lines so that it has a C_Invoice_ID the lines can
        // reference.
        invoice.saveEx();
        int copiedLines = addActivityLines(ctx, order, invoice, trxName);
        copiedLines += addMaterialLines(ctx, order, invoice, trxName);
        // The header is already saved in trxName; this exception leaves undoing it to the rollback
        // of that transaction.
        if (copiedLines == 0) {
            throw new AdempiereException(
                    "La OT no tiene horas de trabajo ni materiales con cantidad para facturar.");
        }
        // Taxes are computed only after every line exists; a false result aborts the whole
        // invoice.
        if (!invoice.calculateTaxTotal()) {
            throw new AdempiereException("No fue posible calcular los impuestos de la factura.");
        }
        invoice.saveEx();
        order.set_ValueOfColumn("C_Invoice_ID", Integer.valueOf(invoice.getC_Invoice_ID()));
        order.saveEx();
        // Lines with PriceActual 0 are counted only for a warning in the order event; they do not
        // stop the invoice.
        int missingPriceLines = DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM adempiere.C_InvoiceLine WHERE C_Invoice_ID=? AND PriceActual=0",
                Integer.valueOf(invoice.get_ID()));
        WorkshopPolicy.event(ctx, orderId,
                "Factura borrador " + invoice.getDocumentNo() + " creada."
                        + (missingPriceLines > 0
                                ? " Revisa " + missingPriceLines + " líneas sin precio antes de completarla."
                                : ""),
                trxName);
        return invoice.getC_Invoice_ID();
    }

    /**
     * Return the invoice, inventory, requisition and purchase-order documents linked to the order that the current
     * role may access.
     */
    public static List<DocumentLink> links(Properties ctx, int orderId, String trxName) {
        // Unlike invoice, this opens the order for reading only, and every column check below
        // passes false.
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trxName, false, false);
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "C_Invoice_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID", "M_InventoryLine_ID",
                "M_RequisitionLine_ID");
        WorkshopPolicy.columns(ctx, "M_InventoryLine", false, "M_Inventory_ID");
        WorkshopPolicy.columns(ctx, "M_RequisitionLine", false, "M_Requisition_ID", "C_OrderLine_ID");
        WorkshopPolicy.columns(ctx, "C_OrderLine", false, "C_Order_ID");
        List<DocumentLink> result = new ArrayList<DocumentLink>();
        // Holds "table#id" tokens so a document reached through several material lines appears
        // once, in first-seen order.
        Set<String> added = new LinkedHashSet<String>();
        // Each SELECT DISTINCT returns one row per linked line (child_id), so a document with
        // several lines appears several times; the invoice branch has child_id 0. Client and
        // organization are compared on every joined header, and inactive rows are dropped.
        String sql =
                "SELECT 'Factura' type,'C_Invoice' table_name,i.C_Invoice_ID id,i.DocumentNo,i.DocStatus,0 child_id "
                        + "FROM adempiere.C_Invoice i WHERE i.C_Invoice_ID=? AND i.AD_Client_ID=? AND i.AD_Org_ID=? "
                    + "UNION ALL SELECT DISTINCT 'Consumo interno','M_Inventory',i.M_Inventory_ID,i.DocumentNo,i.DocStatus,il.M_InventoryLine_ID "
                        + "FROM adempiere.AJ_WorkshopActivity a "
                        + "JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID "
                        + "JOIN adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID "
                        + "JOIN adempiere.M_Inventory i ON i.M_Inventory_ID=il.M_Inventory_ID "
                        + "WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? "
                        + "AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID "
                        + "AND il.AD_Client_ID=a.AD_Client_ID AND i.AD_Client_ID=a.AD_Client_ID "
                        + "AND i.AD_Org_ID=a.AD_Org_ID AND a.IsActive='Y' AND m.IsActive='Y' "
                        + "AND il.IsActive='Y' AND i.IsActive='Y' "
                    + "UNION ALL SELECT DISTINCT 'Solicitud de compra','M_Requisition',r.M_Requisition_ID,r.DocumentNo,r.DocStatus,rl.M_RequisitionLine_ID "
                        + "FROM adempiere.AJ_WorkshopActivity a "
                        + "JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID "
                        + "JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID "
                        + "JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "
                        + "WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? "
                        + "AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID "
                        + "AND rl.AD_Client_ID=a.AD_Client_ID AND r.AD_Client_ID=a.AD_Client_ID "
                        + "AND r.AD_Org_ID=a.AD_Org_ID AND a.IsActive='Y' AND m.IsActive='Y' "
                        + "AND rl.IsActive='Y' AND r.IsActive='Y' "
                    + "UNION ALL SELECT DISTINCT 'Orden de compra','C_Order',po.C_Order_ID,po.DocumentNo,po.DocStatus,ol.C_OrderLine_ID "
                        + "FROM adempiere.AJ_WorkshopActivity a "
                        + "JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID "
                        + "JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID "
                        + "JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID "
                        + "JOIN adempiere.C_Order po ON po.C_Order_ID=ol.C_Order_ID "
                        + "WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? "
                        + "AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID "
                        + "AND rl.AD_Client_ID=a.AD_Client_ID AND ol.AD_Client_ID=a.AD_Client_ID "
                        + "AND po.AD_Client_ID=a.AD_Client_ID AND po.AD_Org_ID=a.AD_Org_ID "
                        + "AND po.IsSOTrx='N' AND a.IsActive='Y' AND m.IsActive='Y' "
                        + "AND rl.IsActive='Y' AND ol.IsActive='Y' AND po.IsActive='Y'";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            int parameter = 1;
            // Parameters follow the UNION order: positions 1–3 belong to the invoice branch and
            // positions 4–6, 7–9 and 10–12 to the three line branches, twelve in all. An order
            // with no linked invoice binds 0, so that branch returns no row.
            ps.setInt(parameter++, order.get_ValueAsInt("C_Invoice_ID"));
            ps.setInt(parameter++, order.getAD_Client_ID());
            ps.setInt(parameter++, order.getAD_Org_ID());
            for (int source = 0; source < 3; source++) {
                ps.setInt(parameter++, orderId);
                ps.setInt(parameter++, order.getAD_Client_ID());
                ps.setInt(parameter++, order.getAD_Org_ID());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("table_name");
                    int recordId = rs.getInt("id");
                    String token = tableName + '#' + recordId;
                    // A token is added only after a row passes the access checks, so if one line
                    // of a document is rejected, a later accessible line of the same document can
                    // still add it.
                    if (added.contains(token)) {
                        continue;
                    }
                    // Documents or workshop rows the role may not access are skipped.
                    int childId = rs.getInt("child_id");
                    try {
                        if (childId > 0) {
                            // Skipped for the invoice row, whose child_id is 0; for the other rows
                            // the specific workshop-linked line is checked through the table that
                            // childTable returns.
                            authorizedChild(ctx, childTable(tableName), childId, trxName);
                        }
                        // The Boolean is TRUE for invoices and FALSE for purchase orders, matching
                        // the IsSOTrx side each query selects, and null for inventory and
                        // requisition documents.
                        WorkshopPolicy.nativeDocument(ctx, tableName, recordId, false,
                                "C_Invoice".equals(tableName) ? Boolean.TRUE : "C_Order".equals(tableName) ? Boolean.FALSE : null,
                                trxName);
                    } catch (AdempiereException invisible) {
                        continue;
                    }
                    added.add(token);
                    result.add(new DocumentLink(rs.getString("type"), tableName, recordId,
                            rs.getString("DocumentNo"), rs.getString("DocStatus")));
                }
            }
        } catch (RuntimeException permission) {
            throw permission;
        } catch (Exception error) {
            throw new AdempiereException("No fue posible consultar los documentos de la OT.", error);
        }
        return result;
    }

    /** Return the workshop supply documents matching the search and status, for every table. */
    public static List<WorkshopService.Row> documents(Properties ctx, String search, String type) {
        // Delegates to supplyDocuments with an empty string as its fourth argument.
        return supplyDocuments(ctx, search, type, "");
    }

}
