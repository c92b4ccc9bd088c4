/*
 * Keeps the queue of credit approvals in AJ_CreditPending: kind 'C' rows ask for a new credit
 * limit for a partner, and kinds 'O', 'I' and 'D' hold a sales order, invoice or customer delivery
 * for credit approval. Each row is 'P' while pending and becomes 'A' or 'C' when it is resolved.
 * Save and delete hooks for documents, lines and partners resolve pending rows when a document
 * reaches a final status, is deleted, or no longer bills the row's partner, and every change that
 * touched rows notifies the client's inbox. One role-filtered query serves both listing and
 * details. Approval re-reads the row, compares it with the reviewer's snapshot and locks it, then
 * either completes the document or writes the partner's new limit.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Has only static members; the queue's state lives in the database table, apart from the
 * per-thread approval marker below.
 */
public final class CustomerCreditPendingService {
    /**
     * Holds the exact MBPartner instance that an approval or default-credit assignment is saving.
     * protectPartnerCredit compares with ==, so only that object's save skips the credit checks.
     * Each setter keeps the previous value and restores it in a finally block, so nested uses
     * unwind correctly.
     */
    private static final ThreadLocal<MBPartner> APPROVING_PARTNER = new ThreadLocal<>();
    /**
     * Partner columns that only credit editors may change; protectPartnerCredit checks every one
     * of them.
     */
    private static final String[] CREDIT_COLUMNS = {"SO_CreditLimit", "SO_CreditUsed", "SOCreditStatus", "AJ_CreditConfiguration_ID"};
    private CustomerCreditPendingService() {
    }

    /**
     * Deletes the order's kind 'O' rows in any status, not only pending ones. Purchase orders,
     * unsaved orders and records with client id 0 or less are skipped, and the inbox is notified
     * only when at least one row was removed.
     */
    static void deleteSalesOrderRequests(MOrder order) {
        if (!order.isSOTrx() || order.getAD_Client_ID() <= 0 || order.get_ID() <= 0) return;
        int changed = DB.executeUpdateEx("DELETE FROM adempiere.AJ_CreditPending WHERE AD_Client_ID=? AND C_Order_ID=? AND Kind='O'",
            new Object[]{order.getAD_Client_ID(), order.get_ID()}, order.get_TrxName());
        if (changed > 0) notifyClient(order.getAD_Client_ID(), order.get_TrxName());
    }

    /**
     * Passes 0 as the excluded order, which never equals a stored id, so no order link is ignored.
     */
    private static String partnerMatches(String kind) {
        return partnerMatches(kind, 0);
    }

    /**
     * Builds an SQL predicate over alias p that holds when the document referenced by the pending
     * row still bills p.C_BPartner_ID. For orders this is Bill_BPartner_ID, falling back to
     * C_BPartner_ID when that is null or 0. For invoices it is the invoice's own partner or the
     * billing partner of any order reached through invoice lines. For deliveries it is any partner
     * in the set from deliveryPartnersSql, or the delivery's own partner only when that set is
     * empty. The excluded order's link is ignored, which lets a deleted order stop counting.
     */
    private static String partnerMatches(String kind, int excludedOrderId) {
        String orderPartner = "COALESCE(NULLIF(o.Bill_BPartner_ID,0),o.C_BPartner_ID)=p.C_BPartner_ID";
        String invoiceFilter = "SELECT 1 FROM adempiere.C_InvoiceLine l"
            + " JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=l.C_OrderLine_ID AND ol.AD_Client_ID=l.AD_Client_ID"
            + " JOIN adempiere.C_Order o ON o.C_Order_ID=ol.C_Order_ID AND o.AD_Client_ID=ol.AD_Client_ID"
            + " WHERE l.AD_Client_ID=p.AD_Client_ID AND l.C_Invoice_ID=p.C_Invoice_ID";
        // The id is appended as an integer literal, so with 0 every linked order counts. In the
        // invoice branch it drops the excluded order's lines from the order path, but the
        // invoice's own C_BPartner_ID still matches.
        invoiceFilter += " AND o.C_Order_ID<>" + excludedOrderId;
        // The order branch compares the order itself and does not use excludedOrderId.
        if ("O".equals(kind)) return "EXISTS (SELECT 1 FROM adempiere.C_Order o WHERE o.AD_Client_ID=p.AD_Client_ID AND"
            + " o.C_Order_ID=p.C_Order_ID AND " + orderPartner + ")";
        if ("I".equals(kind)) return "EXISTS (SELECT 1 FROM adempiere.C_Invoice d"
            + " WHERE d.AD_Client_ID=p.AD_Client_ID AND d.C_Invoice_ID=p.C_Invoice_ID AND (d.C_BPartner_ID=p.C_BPartner_ID OR EXISTS ("
            + invoiceFilter + " AND " + orderPartner + ")))";
        // The lateral join uses ON true, so it always yields one row. ARRAY_AGG over no partners
        // gives NULL, and that NULL is what selects the fallback to d.C_BPartner_ID.
        return "EXISTS (SELECT 1 FROM adempiere.M_InOut d"
            + " LEFT JOIN LATERAL (SELECT ARRAY_AGG(DISTINCT party.partner) ids"
            + " FROM (" + CustomerCreditService.deliveryPartnersSql("d.M_InOut_ID", "p.AD_Client_ID", excludedOrderId) + ") party"
            + ") origins ON true WHERE d.AD_Client_ID=p.AD_Client_ID AND d.M_InOut_ID=p.M_InOut_ID"
            + " AND (p.C_BPartner_ID=ANY(origins.ids) OR (origins.ids IS NULL AND d.C_BPartner_ID=p.C_BPartner_ID)))";
    }

    /**
     * Returns the value before the pending change. When the old value is not a Number, for example
     * on a new record, it falls back to the current value. A new line with header 15 therefore
     * reports 15 both as old and as current.
     */
    private static int oldInt(PO po, String column) {
        Object oldValue = po.get_ValueOld(column);
        return oldValue instanceof Number ? ((Number) oldValue).intValue() : po.get_ValueAsInt(column);
    }

    /**
     * Resolves the pending rows of one document and returns how many it changed. With deleted set,
     * every pending row is closed. Otherwise only rows that are no longer consistent are touched:
     * the partner no longer matches, or the document is inactive or in CO, CL, VO or RE. Such a
     * row becomes 'A' when the partner still matches and the document is active in CO or CL, and
     * 'C' in every other case. Example: a matching order completed to CO gives 'A', a voided order
     * gives 'C', and a draft order whose bill partner changed gives 'C'.
     */
    private static int resolveDocument(String kind, int clientId, int recordId, int updatedBy, boolean deleted, String trxName) {
        // Any kind other than 'I' or 'O' is treated as a delivery.
        String table = "I".equals(kind) ? "C_Invoice" : "O".equals(kind) ? "C_Order" : "M_InOut";
        String recordColumn = table + "_ID";
        if (deleted) return DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending SET"
            + " Status='C',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_Client_ID=? AND " + recordColumn
            + "=? AND Kind=? AND Status='P'", new Object[]{updatedBy, clientId, recordId, kind}, trxName);
        // The same predicate is used in the CASE and in the WHERE, so the row's new status and
        // whether it is touched at all agree.
        String partnerMatch = partnerMatches(kind);
        String active = "EXISTS (SELECT 1 FROM adempiere." + table
            + " d WHERE d.AD_Client_ID=p.AD_Client_ID AND d." + recordColumn + "=p." + recordColumn
            + " AND d.IsActive='Y' AND d.DocStatus IN ('CO','CL'))";
        // Covers more statuses than active: VO, RE and inactive documents make a row a candidate,
        // while active decides between 'A' and 'C'.
        String closed = "EXISTS (SELECT 1 FROM adempiere." + table
            + " d WHERE d.AD_Client_ID=p.AD_Client_ID AND d." + recordColumn + "=p." + recordColumn
            + " AND (d.IsActive='N' OR d.DocStatus IN ('CO','CL','VO','RE')))";
        return DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending p SET"
            + " Status=CASE WHEN " + partnerMatch + " AND " + active + " THEN 'A' ELSE 'C' END,"
            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE p.AD_Client_ID=? AND p." + recordColumn
            + "=? AND p.Kind=? AND p.Status='P' AND (NOT (" + partnerMatch + ") OR " + closed + ")",
            new Object[]{updatedBy, clientId, recordId, kind}, trxName);
    }

    /**
     * Resolves with the status the caller computed from the saved PO instead of reading the
     * document table. 'A' approves rows whose partner still matches and closes the rest. Any other
     * status closes every pending row of the document.
     */
    private static int resolveSavedTerminal(String kind, int clientId, int recordId,
            int updatedBy, String status, String trxName) {
        String recordColumn = "I".equals(kind) ? "C_Invoice_ID" : "O".equals(kind) ? "C_Order_ID" : "M_InOut_ID";
        // Only the 'A' case needs the partner check; a closing status ignores the partner.
        String terminalStatus = "A".equals(status) ? "CASE WHEN " + partnerMatches(kind) + " THEN 'A' ELSE 'C' END" : "'C'";
        return DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending p SET Status=" + terminalStatus
            + ",Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE p.AD_Client_ID=? AND p." + recordColumn
            + "=? AND p.Kind='" + kind + "' AND p.Status='P'",
            new Object[]{updatedBy, clientId, recordId}, trxName);
    }

    /**
     * Runs after a sales order, invoice or delivery is saved or deleted. Purchase documents,
     * unsaved records and records with client id 0 or less are ignored. Work is done only on
     * delete, on a change to a field that decides the billed partner or the client, or when the
     * document reaches a final status. The hook then resolves the document's own rows, closes rows
     * left under a previous client, and for orders closes linked invoice and delivery rows whose
     * partner no longer matches. Each affected client is notified once.
     */
    static void onDocumentChange(PO po, boolean deleted) {
        int clientId = po.getAD_Client_ID();
        // The old client is read before the guard so that a move between clients can be detected
        // further down.
        int oldClientId = oldInt(po, "AD_Client_ID");
        if (clientId <= 0 || po.get_ID() <= 0 || !po.get_ValueAsBoolean("IsSOTrx")) return;
        String table = po.get_TableName();
        // Any table other than C_Order and C_Invoice is treated as a delivery.
        String kind = "C_Order".equals(table) ? "O" : "C_Invoice".equals(table) ? "I" : "D";
        // && binds tighter than ||, so Bill_BPartner_ID only counts for orders and the C_Order_ID
        // or C_Invoice_ID links only count for deliveries.
        boolean identityChanged = po.is_ValueChanged("C_BPartner_ID") || po.is_ValueChanged("AD_Client_ID")
            || "O".equals(kind) && po.is_ValueChanged("Bill_BPartner_ID")
            || "D".equals(kind) && (po.is_ValueChanged("C_Order_ID") || po.is_ValueChanged("C_Invoice_ID"));
        // Null for statuses such as DR, IP or IN, which are neither approving nor closing.
        String terminalStatus = terminalStatus(po);
        // An ordinary save of an open document that does not change its partner links leaves the
        // queue unchanged.
        if (!deleted && !identityChanged && terminalStatus == null) return;
        String trxName = po.get_TrxName();
        // Order of precedence: a delete closes everything through resolveDocument, a final-status
        // save uses the in-memory status, and an identity change on an open document re-checks the
        // partner match.
        int changed = !deleted && terminalStatus != null
            ? resolveSavedTerminal(kind, clientId, po.get_ID(), po.getUpdatedBy(), terminalStatus, trxName)
            : resolveDocument(kind, clientId, po.get_ID(), po.getUpdatedBy(), deleted, trxName);
        // Rows still recorded under the old client are closed through the deleted path, and that
        // client is notified separately because notifyClient below only covers the new client.
        if (oldClientId > 0 && oldClientId != clientId
                && resolveDocument(kind, oldClientId, po.get_ID(), po.getUpdatedBy(), true, trxName) > 0) {
            notifyClient(oldClientId, trxName);
        }
        // Invoices and deliveries can take their billed partner from an order, so a change of the
        // order's partner or the deletion of the order can invalidate their rows as well.
        if ("O".equals(kind) && (identityChanged || deleted)) {
            for (String linkedKind : new String[]{"I", "D"}) {
                // An invoice is linked through its lines' order lines. A delivery is linked either
                // by its header C_Order_ID or through its lines' order lines, so its predicate has
                // two placeholders for the order id.
                String match = "I".equals(linkedKind)
                    ? "EXISTS (SELECT 1 FROM adempiere.C_InvoiceLine l JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=l.C_OrderLine_ID"
                    + " AND ol.AD_Client_ID=l.AD_Client_ID WHERE l.C_Invoice_ID=p.C_Invoice_ID AND l.AD_Client_ID=p.AD_Client_ID"
                    + " AND ol.C_Order_ID=?)"
                    : "(EXISTS (SELECT 1 FROM adempiere.M_InOut d WHERE d.M_InOut_ID=p.M_InOut_ID"
                    + " AND d.AD_Client_ID=p.AD_Client_ID AND d.C_Order_ID=?) OR EXISTS"
                    + " (SELECT 1 FROM adempiere.M_InOutLine l JOIN adempiere.C_OrderLine ol"
                    + " ON ol.C_OrderLine_ID=l.C_OrderLine_ID AND ol.AD_Client_ID=l.AD_Client_ID"
                    + " WHERE l.M_InOut_ID=p.M_InOut_ID AND l.AD_Client_ID=p.AD_Client_ID AND ol.C_Order_ID=?))";
                // The argument order follows the placeholders: UpdatedBy, client, then the order
                // id once for invoices and twice for deliveries.
                Object[] args = "I".equals(linkedKind)
                    ? new Object[]{po.getUpdatedBy(), clientId, po.get_ID()}
                    : new Object[]{po.getUpdatedBy(), clientId, po.get_ID(), po.get_ID()};
                // Closes the linked rows of this kind that reference the order and whose partner
                // no longer matches. On delete, the deleted order is excluded from the match, so
                // an invoice that matched only through that order is closed.
                int linkedChanged = DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending p SET"
                    + " Status='C',Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                    + " WHERE p.AD_Client_ID=? AND p.Kind='" + linkedKind + "' AND p.Status='P' AND " + match
                    + " AND NOT (" + partnerMatches(linkedKind, deleted ? po.get_ID() : 0) + ")",
                    args, trxName);
                changed += linkedChanged;
            }
        }
        if (changed > 0) notifyClient(clientId, trxName);
    }

    /**
     * Runs after an invoice line or delivery line changes. Only lines tied to an order line, or
     * for deliveries to an invoice line, before or after the change can alter partner matching, so
     * other lines return at once. The old header and the new header are each re-checked with
     * resolveDocument in non-deleted mode, so a line moved between headers updates both.
     */
    static void onLineChange(PO line, boolean deleted) {
        String kind = "C_InvoiceLine".equals(line.get_TableName()) ? "I" : "D";
        String headerColumn = "I".equals(kind) ? "C_Invoice_ID" : "M_InOut_ID";
        int clientId = line.getAD_Client_ID();
        int headerValue = line.get_ValueAsInt(headerColumn); int oldHeaderId = oldInt(line, headerColumn);
        // For deliveries, a current or former invoice-line link is also enough to go on even
        // without an order-line link.
        boolean deliveryFromInvoice = "D".equals(kind) && (line.get_ValueAsInt("C_InvoiceLine_ID") > 0
            || oldInt(line, "C_InvoiceLine_ID") > 0);
        if (clientId <= 0 || (!deliveryFromInvoice && line.get_ValueAsInt("C_OrderLine_ID") <= 0
            && oldInt(line, "C_OrderLine_ID") <= 0)) return;
        int changed = 0;
        // For a new line, oldInt returns the current header. The header is then resolved once
        // here, and the next line is skipped because the ids are equal.
        if (oldHeaderId > 0) changed += resolveDocument(kind, clientId, oldHeaderId, line.getUpdatedBy(), false, line.get_TrxName());
        if (headerValue > 0 && headerValue != oldHeaderId) changed += resolveDocument(kind, clientId, headerValue, line.getUpdatedBy(), false, line.get_TrxName());
        if (changed > 0) notifyClient(clientId, line.get_TrxName());
    }

    /**
     * Notifies the inbox after display data of a sales document changes, but only when the
     * document has a pending row. The column is formed as table name plus "_ID" and must exist in
     * AJ_CreditPending.
     */
    static void onDocumentDisplayChange(PO po) {
        if (!po.get_ValueAsBoolean("IsSOTrx")) return;
        String recordColumn = po.get_TableName() + "_ID";
        String sql = "SELECT CASE WHEN EXISTS (SELECT 1 FROM adempiere.AJ_CreditPending"
            + " WHERE AD_Client_ID=? AND " + recordColumn + "=? AND Status='P') THEN 1 ELSE 0 END";
        // The CASE always yields 0 or 1, so the comparison is exact.
        if (DB.getSQLValueEx(po.get_TrxName(), sql, po.getAD_Client_ID(), po.get_ID()) == 1) {
            notifyClient(po.getAD_Client_ID(), po.get_TrxName());
        }
    }

    /**
     * Runs after a source record changes. For records with client id 0 or less, only role and
     * user-role changes matter: they can change who sees rows, so every client with pending rows
     * is notified. For a partner whose SO_CreditLimit changed, the pending 'C' request is approved
     * with the new limit as ApprovedAmt, and the saving user is recorded as both ResolvedBy and
     * UpdatedBy.
     */
    static void onSourceChange(PO po) {
        if (po == null) return;
        String trxName = po.get_TrxName();
        int clientId = po.getAD_Client_ID(); int changed = 0;
        if (clientId <= 0) {
            // Other records with client id 0 or less never affect the queue.
            if (!"AD_Role".equals(po.get_TableName()) && !"AD_User_Roles".equals(po.get_TableName())) return;
            try (PreparedStatement stmt = DB.prepareStatement(
                "SELECT DISTINCT AD_Client_ID FROM adempiere.AJ_CreditPending WHERE Status='P'", trxName);
                    ResultSet rs = stmt.executeQuery()) { while (rs.next()) notifyClient(rs.getInt(1), trxName); }
            catch (SQLException e) { throw new AdempiereException("No fue posible anunciar cambios de roles de crédito.", e); }
            return;
        }
        if ("C_BPartner".equals(po.get_TableName()) && po.is_ValueChanged("SO_CreditLimit")) {
            // A direct credit limit change approves the partner's pending credit request.
            changed = DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending SET Status='A',ApprovedAmt=?,"
                + "ResolvedBy=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_Client_ID=? AND C_BPartner_ID=? AND Kind='C' AND Status='P'",
                new Object[]{po.get_Value("SO_CreditLimit"), po.getUpdatedBy(), po.getUpdatedBy(), clientId, po.get_ID()}, trxName);
        }
        // The inbox is also notified when nothing changed but rows are pending, since the changed
        // record may feed data shown on the cards.
        if (changed > 0 || hasPending(clientId, trxName)) notifyClient(clientId, trxName);
    }

    /** Notifies the context client's inbox when it has pending items. */
    static void sourceSqlChanged(Properties ctx, String trxName) { sourceSqlChangedForClient(Env.getAD_Client_ID(ctx), trxName); }

    /**
     * Requires a transaction before anything else. Client ids of 0 or less and clients with no
     * pending rows are not notified.
     */
    public static void sourceSqlChangedForClient(int clientId, String trxName) {
        SalesReservationService.requireTransaction(trxName);
        if (clientId > 0 && hasPending(clientId, trxName)) notifyClient(clientId, trxName);
    }

    /**
     * LIMIT 1 stops at the first pending row, and comparing with 1 makes an empty result count as
     * false.
     */
    private static boolean hasPending(int clientId, String trxName) {
        return DB.getSQLValueEx(trxName, "SELECT 1 FROM adempiere.AJ_CreditPending WHERE AD_Client_ID=? AND Status='P' LIMIT 1",
            clientId) == 1;
    }

    /** Approves the partner's pending credit request with the limit set directly in the database. */
    public static void onCreditLimitSqlChanged(Properties ctx, int partnerId, BigDecimal changedLimit, String trxName) {
        // Like the partner-save path, but for limits changed directly in the database; the session
        // user is recorded as resolver and updater.
        SalesReservationService.requireTransaction(trxName);
        int clientId = Env.getAD_Client_ID(ctx);
        int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending SET Status='A',ApprovedAmt=?,"
            + "ResolvedBy=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_Client_ID=? AND C_BPartner_ID=? AND Kind='C' AND Status='P'",
            new Object[]{changedLimit, Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), clientId, partnerId}, trxName);
        if (changed > 0) notifyClient(clientId, trxName);
    }

    /**
     * Re-evaluates one pending row by id and returns how many rows changed. It returns 0 when the
     * row is not pending or belongs to another client. A 'C' row is closed when the partner is
     * inactive, and approved with the current limit when the limit differs from the one recorded
     * at request time. Document rows go through resolveDocument. A row with no document id and a
     * kind other than 'C' is closed.
     */
    public static int reconcile(Properties ctx, long pendingId, String trxName) {
        SalesReservationService.requireTransaction(trxName);
        int clientId = Env.getAD_Client_ID(ctx); int userId = Env.getAD_User_ID(ctx);
        int recordId = 0; String kind = null;
        // COALESCE takes the first set document id in the order invoice, order, delivery, and 0
        // when none is set.
        try (PreparedStatement stmt = DB.prepareStatement("SELECT Kind,COALESCE(C_Invoice_ID,C_Order_ID,"
            + "M_InOut_ID,0) FROM adempiere.AJ_CreditPending WHERE AJ_CreditPending_ID=? AND AD_Client_ID=? AND Status='P'", trxName)) {
            stmt.setLong(1, pendingId); stmt.setInt(2, clientId);
            try (ResultSet rs = stmt.executeQuery()) { if (rs.next()) { kind = rs.getString(1); recordId = rs.getInt(2); } }
        } catch (SQLException e) { throw new AdempiereException("No fue posible bloquear el pendiente.", e); }
        // A null kind means no pending row matched the id and client.
        if (kind == null) return 0; int changed;
        // Example: requested while the limit was 1000, so RequestedLimitBefore is 1000. A limit
        // now at 1500 gives 'A' with ApprovedAmt 1500, while a limit still at 1000 leaves the row
        // pending. A null RequestedLimitBefore is never approved here, and a null SO_CreditLimit
        // is compared as 0.
        if ("C".equals(kind)) {
            try (PreparedStatement stmt = DB.prepareStatement("UPDATE adempiere.AJ_CreditPending p SET"
                + " Status=CASE WHEN b.IsActive='N' THEN 'C' ELSE 'A' END,"
                + " ApprovedAmt=CASE WHEN b.IsActive='Y' THEN b.SO_CreditLimit ELSE p.ApprovedAmt END,"
                + "ResolvedBy=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? FROM adempiere.C_BPartner b WHERE"
                + " p.C_BPartner_ID=b.C_BPartner_ID AND p.AD_Client_ID=b.AD_Client_ID AND p.AJ_CreditPending_ID=? AND p.AD_Client_ID=? AND p.Status='P'"
                + " AND (b.IsActive='N' OR (p.RequestedLimitBefore IS NOT NULL AND p.RequestedLimitBefore"
                + " IS DISTINCT FROM COALESCE(b.SO_CreditLimit,0)))", trxName)) {
                // Parameters in placeholder order: ResolvedBy, UpdatedBy, pending id, client.
                stmt.setInt(1, userId); stmt.setInt(2, userId); stmt.setLong(3, pendingId); stmt.setInt(4, clientId);
                changed = stmt.executeUpdate();
            } catch (SQLException e) { throw new AdempiereException("No fue posible conciliar la solicitud de crédito.", e); }
        } else if (recordId > 0) changed = resolveDocument(kind, clientId, recordId, userId, false, trxName);
        else try (PreparedStatement stmt = DB.prepareStatement("UPDATE adempiere.AJ_CreditPending"
            + " SET Status='C',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_CreditPending_ID=? AND AD_Client_ID=? AND Status='P'", trxName)) {
            // Closes the row without looking at any document, because it references none.
            stmt.setInt(1, userId); stmt.setLong(2, pendingId); stmt.setInt(3, clientId); changed = stmt.executeUpdate();
        } catch (SQLException e) { throw new AdempiereException("No fue posible cerrar el pendiente sin documento.", e); }
        // The inbox is notified only when a row actually changed.
        if (changed > 0) notifyClient(clientId, trxName); return changed;
    }

    /**
     * Maps a PO to the status its pending rows should reach. Inactive always means 'C', whatever
     * the DocStatus. CO or CL means 'A', VO or RE means 'C', and any other status gives null,
     * meaning nothing to resolve yet.
     */
    private static String terminalStatus(PO po) {
        if (!po.isActive()) return "C"; String docStatus = po.get_ValueAsString("DocStatus");
        return "CO".equals(docStatus) || "CL".equals(docStatus) ? "A"
            : "VO".equals(docStatus) || "RE".equals(docStatus) ? "C"
            : null;
    }

    /**
     * Every inbox notification in this class goes through here, with the transaction of the change
     * passed along.
     */
    private static void notifyClient(int clientId, String trxName) {
        CustomerCreditEvents.notifyInboxChange(clientId, trxName); }

    /**
     * Snapshot of one visible pending row as read returns it. approve compares a reviewed snapshot
     * with a fresh one field by field, so every displayed field here counts as part of what was
     * approved.
     */
    public static final class Pending {
        public final long id; public final int partnerId; public final int invoiceId;
        public final int orderId; public final int inOutId; public final int recordId;
        public final int tableId; public final String kind;
        public final String documentNo; public final String customerName;
        public final int configurationId; public final String legalName; public final String taxId;
        public final String address; public final String commune; public final String requestedBy;
        public final String createdBy; public final String description; public final String currency;
        public final BigDecimal amount; public final BigDecimal currentLimit; public final String creditCurrency;
        public final String creditStatus; public final Timestamp created; public final Timestamp documentUpdated;

        /**
         * Reads the columns by the aliases of read's SELECT. ResultSet.getInt returns 0 for SQL
         * NULL, so unset document ids become 0.
         */
        private Pending(ResultSet rs) throws SQLException {
            this.id = rs.getLong("AJ_CreditPending_ID"); this.partnerId = rs.getInt("C_BPartner_ID");
            // configurationId is the configuration joined by read, which is the partner's
            // effective one or the standard one for 'C', not the id stored on the pending row.
            this.invoiceId = rs.getInt("C_Invoice_ID"); this.configurationId = rs.getInt("EffectiveConfiguration_ID");
            this.orderId = rs.getInt("C_Order_ID"); this.inOutId = rs.getInt("M_InOut_ID"); this.kind = rs.getString("Kind");
            // recordId and tableId follow the kind. For 'C', and any other kind, both are 0.
            this.recordId = "I".equals(kind) ? invoiceId : "O".equals(kind) ? orderId : "D".equals(kind) ? inOutId : 0;
            this.tableId = "I".equals(kind) ? org.compiere.model.MInvoice.Table_ID : "O".equals(kind)
                ? org.compiere.model.MOrder.Table_ID : "D".equals(kind) ? org.compiere.model.MInOut.Table_ID : 0;
            this.documentNo = rs.getString("DocumentNo");
            this.customerName = rs.getString("CustomerName"); this.legalName = rs.getString("LegalName");
            this.taxId = rs.getString("TaxID"); this.address = rs.getString("Address");
            this.commune = rs.getString("Commune");
            this.createdBy = rs.getString("CreatorName");
            this.requestedBy = rs.getString("RequesterName"); this.description = rs.getString("Description");
            this.currency = rs.getString("ISO_Code");
            this.creditCurrency = rs.getString("CreditCurrency");
            this.creditStatus = rs.getString("SOCreditStatus");
            this.amount = rs.getBigDecimal("Amount"); this.currentLimit = rs.getBigDecimal("SO_CreditLimit");
            this.created = rs.getTimestamp("Created"); this.documentUpdated = rs.getTimestamp("DocumentUpdated");
        }
    }

    /**
     * Checks that the session user holds exactly one active assignment of the session role, that
     * the role belongs to the session client, and that the user belongs to that client or to
     * client 0. A session client of 0 or less skips the query, so the count is 0 and the method
     * throws. Every read and write path starts here.
     */
    private static MRole role(Properties ctx, String trxName) {
        int activeCount = Env.getAD_Client_ID(ctx) <= 0 ? 0 : DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID"
            + " JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID WHERE ur.AD_User_ID=?"
            + " AND ur.AD_Role_ID=? AND ur.IsActive='Y' AND r.IsActive='Y' AND u.IsActive='Y'"
            + " AND r.AD_Client_ID=? AND u.AD_Client_ID IN (0,r.AD_Client_ID)",
            Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx), Env.getAD_Client_ID(ctx));
        if (activeCount != 1) throw new AdempiereException("La sesión no tiene un rol activo autorizado para esta compañía.");
        return MRole.get(ctx, Env.getAD_Role_ID(ctx));
    }

    /**
     * Returns true only when the role passes three checks for the table: table access, window
     * access and access to every listed column. readRequired is passed as the read-only flag to
     * the MRole checks. For orders, invoices and deliveries the window comes from AD_Table; other
     * tables accept any window with an active tab on them.
     */
    private static boolean tableAccess(MRole role, String tableName, boolean readRequired, String trxName, String... columns) {
        int tableId = MTable.getTable_ID(tableName);
        if (!role.isTableAccess(tableId, readRequired)) return false;
        boolean windowOk = false;
        boolean documentAccess = Arrays.asList(MOrder.Table_Name, MInvoice.Table_Name, MInOut.Table_Name).contains(tableName);
        String windowSql = documentAccess
            ? "SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=? AND AD_Window_ID>0"
            : "SELECT DISTINCT AD_Window_ID FROM adempiere.AD_Tab WHERE AD_Table_ID=? AND IsActive='Y'";
        try (PreparedStatement stmt = DB.prepareStatement(windowSql, trxName)) {
            stmt.setInt(1, tableId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) { Boolean permitted = role.getWindowAccess(rs.getInt(1));
                    // For reads any non-null window access counts, while writes need Boolean.TRUE;
                    // one qualifying window is enough.
                    if (permitted != null && (readRequired || permitted.booleanValue())) windowOk = true; }
            }
        } catch (SQLException e) { throw new AdempiereException("No fue posible comprobar los permisos de la ventana.", e); }
        if (!windowOk) return false;
        Set<String> pending = new HashSet<>(Arrays.asList(columns));
        try (PreparedStatement stmt = DB.prepareStatement(
                "SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", trxName)) {
            stmt.setInt(1, tableId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Each listed column must exist as an active AD_Column and pass isColumnAccess. A
                // column that is missing or inactive stays in the set, so the result is false.
                // Example: asking for Name and TaxID with TaxID inactive leaves {TaxID}. Duplicate
                // names collapse in the set.
                while (rs.next()) if (pending.contains(rs.getString(1))) {
                    if (!role.isColumnAccess(tableId, rs.getInt(2), readRequired)) return false;
                    pending.remove(rs.getString(1));
                }
            }
        } catch (SQLException e) { throw new AdempiereException("No fue posible comprobar los permisos de los campos.", e); }
        return pending.isEmpty();
    }

    /**
     * Returns a subquery of the table's ids in the role's client, with the role's record and
     * organization restrictions added by addAccessSQL. Its last flag asks for read-write rules
     * when readRequired is false. The table name is also used as its alias so the added SQL can
     * refer to it. Callers place the result inside IN (...).
     */
    private static String permittedIds(MRole role, String table, boolean readRequired) {
        return role.addAccessSQL("SELECT " + table + "." + table + "_ID FROM adempiere." + table + " " + table
            + " WHERE " + table + ".AD_Client_ID=" + role.getAD_Client_ID(), table, true, !readRequired);
    }

    public static List<Pending> list(Properties ctx, int limit) {
        return list(ctx, 0, limit);
    }

    public static List<Pending> list(Properties ctx, int offset, int limit) {
        return list(ctx, offset, limit, null);
    }

    /** A null organization set means no organization filter; an empty set returns nothing. */
    public static List<Pending> list(Properties ctx, int offset, int limit,
            java.util.Set<Integer> allowedOrganizationIds) {
        // Clamps the paging values: limit 0 becomes 1, limit 500 becomes 100, and offset -5
        // becomes 0. An id of 0 means every visible row.
        return read(ctx, 0, Math.min(100, Math.max(1, limit)), Math.max(0, offset),
            allowedOrganizationIds, null);
    }

    public static Pending details(Properties ctx, long id) { return details(ctx, id, null); }

    public static Pending details(Properties ctx, long id, java.util.Set<Integer> allowedOrganizationIds) {
        // Requires a positive id, because 0 would switch read to listing all rows.
        if (id <= 0) throw new AdempiereException("Selecciona un pendiente válido.");
        List<Pending> rows = read(ctx, id, 1, 0, allowedOrganizationIds, null);
        if (rows.isEmpty()) throw new AdempiereException("Este pendiente ya fue resuelto o no está disponible para tu rol.");
        return rows.get(0);
    }

    /**
     * Returns the pending rows visible to the session role, one or all depending on id. The role
     * is checked first, so an invalid session throws even when the organization set is empty.
     * Partner read access is required, while access to each document table only decides whether
     * rows of that kind can appear. Unreadable users or addresses leave those fields null without
     * hiding the row.
     */
    private static List<Pending> read(Properties ctx, long id, int limit, int offset,
            java.util.Set<Integer> allowedOrganizationIds, String trxName) {
        MRole role = role(ctx, trxName);
        if (allowedOrganizationIds != null && allowedOrganizationIds.isEmpty()) return Collections.emptyList();
        // Organization ids are sorted and joined as numbers; for example {5,3} gives " AND
        // p.AD_Org_ID IN (3,5) ".
        String organizationFilter = allowedOrganizationIds == null ? ""
            : " AND p.AD_Org_ID IN (" + allowedOrganizationIds.stream().sorted().map(String::valueOf)
                .collect(Collectors.joining(",")) + ") ";
        // Without read access to the partner fields shown on every card, nothing can be listed.
        if (!tableAccess(role, MBPartner.Table_Name, true, trxName, "Value", "Name", "Name2", "TaxID",
                "SO_CreditLimit", "SOCreditStatus")) return Collections.emptyList();
        boolean canReadInvoice = tableAccess(role, MInvoice.Table_Name, true, trxName,
            "DocumentNo", "GrandTotal", "C_BPartner_ID", "C_Currency_ID");
        boolean canReadOrder = tableAccess(role, MOrder.Table_Name, true, trxName,
            "DocumentNo", "GrandTotal", "C_BPartner_ID", "Bill_BPartner_ID", "C_Currency_ID");
        boolean canReadDelivery = tableAccess(role, MInOut.Table_Name, true, trxName,
            "DocumentNo", "C_BPartner_ID", "C_Order_ID");
        boolean canReadUser = tableAccess(role, "AD_User", true, trxName, "Name");
        // Addresses need read access to both partner locations and locations. The city name
        // additionally needs C_City access; when it is not readable, Commune falls back to the
        // location's City text.
        boolean canReadAddress = tableAccess(role, MBPartnerLocation.Table_Name, true, trxName, "C_Location_ID")
            && tableAccess(role, "C_Location", true, trxName, "Address1", "Address2", "City", "C_City_ID");
        boolean canReadCity = canReadAddress && tableAccess(role, "C_City", true, trxName, "Name");
        // When users are not readable, this subquery yields no rows, so the LEFT JOINs leave
        // CreatorName and RequesterName null.
        String userAccess = canReadUser ? permittedIds(role, MUser.Table_Name, true) : "SELECT NULL::numeric WHERE false";
        // The cfg join takes the partner's effective configuration for document kinds and the
        // standard one for 'C', and the cr join keeps only rows whose configuration lists the
        // session role. Document rows must still be open, non-processed sales documents under
        // control 'A', not on cash terms, and billing the row's partner. Amount is the live
        // GrandTotal for invoices and orders and the stored amount otherwise. DocumentNo and
        // DocumentUpdated fall back to partner values for 'C'. The address is the first active
        // location, bill-to first.
        String sql = "SELECT p.AJ_CreditPending_ID,p.C_BPartner_ID,p.C_Invoice_ID,p.C_Order_ID,p.M_InOut_ID,p.Kind,"
            + "cfg.AJ_CreditConfiguration_ID AS EffectiveConfiguration_ID,"
            + "COALESCE(i.DocumentNo,o.DocumentNo,d.DocumentNo,b.Value) AS DocumentNo,"
            + "COALESCE(NULLIF(trim(b.Name2),''),b.Name) AS CustomerName,b.Name AS LegalName,b.TaxID,"
            + "b.SO_CreditLimit,b.SOCreditStatus,"
            + "CASE WHEN p.Kind='I' THEN i.GrandTotal WHEN p.Kind='O' THEN o.GrandTotal ELSE p.Amount END AS Amount,"
            + "p.Description,p.Created,COALESCE(i.Updated,o.Updated,d.Updated,b.Updated) AS DocumentUpdated,creator.Name AS CreatorName,"
            + "requester.Name AS RequesterName,cur.ISO_Code,basecur.ISO_Code AS CreditCurrency,addr.Address,"
            + "addr.Commune FROM adempiere.AJ_CreditPending p"
            + " JOIN adempiere.C_BPartner b ON b.C_BPartner_ID=p.C_BPartner_ID AND b.AD_Client_ID=p.AD_Client_ID"
            + " LEFT JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=p.C_Invoice_ID AND i.AD_Client_ID=p.AD_Client_ID"
            + " LEFT JOIN adempiere.C_Order o ON o.C_Order_ID=p.C_Order_ID AND o.AD_Client_ID=p.AD_Client_ID"
            + " LEFT JOIN adempiere.M_InOut d ON d.M_InOut_ID=p.M_InOut_ID AND d.AD_Client_ID=p.AD_Client_ID"
            + " LEFT JOIN LATERAL (SELECT ARRAY_AGG(DISTINCT party.partner) ids FROM ("
                + CustomerCreditService.deliveryPartnersSql("d.M_InOut_ID", "p.AD_Client_ID") + ") party) delivery_partners"
                + " ON p.Kind='D'"
            + " LEFT JOIN adempiere.AJ_CreditPolicyEffective effective ON effective.C_BPartner_ID=b.C_BPartner_ID"
                + " AND effective.AD_Client_ID=b.AD_Client_ID"
            + " JOIN adempiere.AJ_CreditConfiguration cfg ON cfg.AD_Client_ID=p.AD_Client_ID AND cfg.IsActive='Y'"
                + " AND ((p.Kind IN ('I','O','D')"
                + " AND cfg.AJ_CreditConfiguration_ID=effective.AJ_CreditConfiguration_ID)"
                + " OR (p.Kind='C' AND cfg.IsStandard='Y'))"
            + " JOIN adempiere.AJ_CreditConfigurationRole cr ON cr.AJ_CreditConfiguration_ID=cfg.AJ_CreditConfiguration_ID"
                + " AND cr.AD_Client_ID=p.AD_Client_ID AND cr.IsActive='Y' AND cr.AD_Role_ID=?"
            + " JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=p.AD_Client_ID"
            + " JOIN adempiere.C_AcctSchema accounting ON accounting.C_AcctSchema_ID=ci.C_AcctSchema1_ID AND accounting.AD_Client_ID=p.AD_Client_ID"
            + " JOIN adempiere.C_Currency basecur ON basecur.C_Currency_ID=accounting.C_Currency_ID"
            + " JOIN adempiere.C_Currency cur ON cur.C_Currency_ID=COALESCE(i.C_Currency_ID,o.C_Currency_ID,accounting.C_Currency_ID)"
            + " LEFT JOIN adempiere.AD_User creator ON creator.AD_User_ID=COALESCE(i.CreatedBy,o.CreatedBy,d.CreatedBy,b.CreatedBy)"
            + " AND creator.AD_User_ID IN (" + userAccess + ") LEFT JOIN adempiere.AD_User requester"
            + " ON requester.AD_User_ID=p.CreatedBy AND requester.AD_User_ID IN (" + userAccess + ")"
            + " LEFT JOIN LATERAL (SELECT concat_ws(', ',l.Address1,NULLIF(l.Address2,'')) AS Address,"
            + "COALESCE(city.Name,l.City) AS Commune FROM adempiere.C_BPartner_Location bl"
            + " JOIN adempiere.C_Location l ON l.C_Location_ID=bl.C_Location_ID"
            + " LEFT JOIN adempiere.C_City city ON city.C_City_ID=l.C_City_ID AND "
            + (canReadCity ? "city.C_City_ID IN (" + permittedIds(role, "C_City", true) + ") " : "false ")
            + "WHERE bl.C_BPartner_ID=b.C_BPartner_ID"
            + " AND bl.AD_Client_ID=b.AD_Client_ID AND bl.IsActive='Y' AND "
            + (canReadAddress ? "bl.C_BPartner_Location_ID IN ("
                + permittedIds(role, "C_BPartner_Location", true) + ") AND l.C_Location_ID IN (" + permittedIds(role, "C_Location", true) + ") " : "false ")
            + "ORDER BY bl.IsBillTo DESC,bl.C_BPartner_Location_ID LIMIT 1) addr ON true"
            + " WHERE p.AD_Client_ID=? AND p.Status='P' AND b.IsActive='Y' AND b.IsCustomer='Y'"
            + " AND (?=0 OR p.AJ_CreditPending_ID=?)"
            + organizationFilter
            + " AND b.C_BPartner_ID IN (" + permittedIds(role, MBPartner.Table_Name, true) + ")"
            + " AND (p.Kind='C' OR (" + (canReadInvoice ? "i.C_Invoice_ID IN ("
                + permittedIds(role, MInvoice.Table_Name, true) + ")" : "false") + " AND p.Kind='I'"
            + " AND i.IsActive='Y' AND i.DocStatus IN ('DR','IP','IN') AND i.Processed='N'"
            + " AND i.IsSOTrx='Y' AND cfg.AJ_CreditOrderControl='A' AND NOT (cfg.AJ_CreditCashTerm='Y' AND "
            + CustomerCreditService.cashPaymentTermSql("i.C_PaymentTerm_ID", "p.AD_Client_ID")
            + ") AND (i.C_BPartner_ID=p.C_BPartner_ID OR EXISTS (SELECT 1 FROM adempiere.C_InvoiceLine il"
            + " JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID AND ol.AD_Client_ID=il.AD_Client_ID"
            + " JOIN adempiere.C_Order bill ON bill.C_Order_ID=ol.C_Order_ID AND bill.AD_Client_ID=il.AD_Client_ID"
            + " WHERE il.C_Invoice_ID=i.C_Invoice_ID AND il.AD_Client_ID=p.AD_Client_ID"
            + " AND COALESCE(NULLIF(bill.Bill_BPartner_ID,0),bill.C_BPartner_ID)=p.C_BPartner_ID)))"
            + " OR (" + (canReadOrder ? "o.C_Order_ID IN ("
                + permittedIds(role, MOrder.Table_Name, true) + ")" : "false") + " AND p.Kind='O'"
            + " AND o.IsActive='Y' AND o.DocStatus IN ('DR','IP','IN') AND o.Processed='N'"
            + " AND o.IsSOTrx='Y' AND COALESCE(NULLIF(o.Bill_BPartner_ID,0),o.C_BPartner_ID)=p.C_BPartner_ID AND cfg.AJ_CreditOrderControl='A')"
            + " OR (" + (canReadDelivery ? "d.M_InOut_ID IN ("
                + permittedIds(role, MInOut.Table_Name, true) + ")" : "false") + " AND p.Kind='D'"
            + " AND d.IsActive='Y'"
            + " AND d.DocStatus IN ('DR','IP','IN') AND d.Processed='N' AND d.IsSOTrx='Y'"
            + " AND d.MovementType='C-' AND cfg.AJ_CreditDeliveryControl='A' AND NOT (cfg.AJ_CreditCashTerm='Y' AND ("
            + CustomerCreditService.deliveryCashSql("d.M_InOut_ID", "p.AD_Client_ID", "p.C_BPartner_ID") + ")=1)"
            + " AND (p.C_BPartner_ID=ANY(delivery_partners.ids)"
            + " OR (delivery_partners.ids IS NULL AND d.C_BPartner_ID=p.C_BPartner_ID))))"
            + " ORDER BY p.Created DESC,p.AJ_CreditPending_ID DESC LIMIT " + limit + " OFFSET " + offset;
        List<Pending> rows = new ArrayList<>();
        try (PreparedStatement stmt = DB.prepareStatement(sql, trxName)) {
            // Parameters in placeholder order: the role for the configuration-role join, the
            // client, then the id twice for "(?=0 OR id=?)". Limit and offset are inlined
            // integers, already clamped by the callers.
            stmt.setInt(1, Env.getAD_Role_ID(ctx)); stmt.setInt(2, Env.getAD_Client_ID(ctx));
            stmt.setLong(3, id); stmt.setLong(4, id);
            try (ResultSet rs = stmt.executeQuery()) { while (rs.next()) rows.add(new Pending(rs)); }
        } catch (SQLException e) { throw new AdempiereException("No fue posible consultar los pendientes de aprobación.", e); }
        return rows;
    }

    /**
     * Throws unless the role can write the table and every listed column and the record is among
     * the role's writable ids. A count other than 1 counts as not writable.
     */
    private static void requireWrite(Properties ctx, String table, int recordId, String trxName,
            String... columns) {
        MRole role = role(ctx, trxName);
        if (!tableAccess(role, table, false, trxName, columns) || DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM (" + permittedIds(role, table, false) + ") allowed WHERE " + table
                + "_ID=?", recordId) != 1) throw new AdempiereException(
                "El rol activo no tiene permiso para modificar este registro.");
    }

    /**
     * Requesting credit needs only read access to the partner, including AJ_RequestCredit, and the
     * partner must be among the role's readable ids.
     */
    private static void requireRequestAccess(Properties ctx, int partnerId, String trxName) {
        MRole role = role(ctx, trxName);
        if (!tableAccess(role, MBPartner.Table_Name, true, trxName, "AJ_RequestCredit")
                || DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM (" + permittedIds(role, MBPartner.Table_Name, true) + ")"
                + " allowed WHERE C_BPartner_ID=?", partnerId) != 1)
            throw new AdempiereException("El rol activo no tiene permiso para solicitar crédito para este cliente.");
    }

    /** Non-throwing form of {@link #request}'s authorization check. */
    public static boolean canRequest(Properties ctx, int partnerId, String trxName) {
        // A partner id of 0 or less is refused without any query; any access failure is turned
        // into false.
        if (partnerId <= 0) return false;
        try {
            requireRequestAccess(ctx, partnerId, trxName);
            return true;
        } catch (AdempiereException e) {
            return false;
        }
    }

    /**
     * Returns the client's standard configuration only when exactly one active standard exists.
     * With none, or with two, the CASE yields 0 and the method throws.
     */
    private static int standard(Properties ctx, String trxName) {
        int id = DB.getSQLValueEx(trxName, "SELECT CASE WHEN COUNT(*)=1 THEN MIN(AJ_CreditConfiguration_ID) ELSE 0 END FROM adempiere.AJ_CreditConfiguration"
            + " WHERE AD_Client_ID=? AND IsStandard='Y' AND IsActive='Y'", Env.getAD_Client_ID(ctx));
        if (id <= 0) throw new AdempiereException("La compañía necesita una gestión de crédito predeterminada activa."); return id;
    }

    /**
     * Creates a 'C' request for a new limit. Steps run in order: transaction, request access,
     * client and partner locks, then partner load and the checks, standard configuration, identity
     * check and insert. ON CONFLICT DO NOTHING on the pending 'C' index per partner makes a second
     * request insert nothing, and that raises an error. RequestedLimitBefore stores the limit at
     * request time, which reconcile later compares with the current limit.
     */
    public static void request(Properties ctx, int partnerId, BigDecimal amount, String description, String trxName) {
        SalesReservationService.requireTransaction(trxName); requireRequestAccess(ctx, partnerId, trxName);
        // Both locks are taken before the partner is loaded and checked, so the checks and the
        // insert run after them.
        SalesReservationService.lockClient(Env.getAD_Client_ID(ctx), false, trxName);
        CustomerCreditService.lock(ctx, partnerId, trxName); MBPartner b = new MBPartner(ctx, partnerId, trxName);
        if (!b.isActive() || !b.isCustomer()) throw new AdempiereException("Selecciona un cliente activo para solicitar crédito.");
        // Trims the description and turns null into an empty string; the 2000-character limit
        // applies to the trimmed text.
        validateAmount(ctx, amount, trxName); String text = description == null ? "" : description.trim();
        if (text.length() > 2000) throw new AdempiereException("El comentario admite hasta 2.000 caracteres.");
        int config = standard(ctx, trxName); requireIdentity(b.getAD_Client_ID(), b.getAD_Org_ID(), partnerId, config, "C", 0, trxName);
        int changed = DB.executeUpdateEx("INSERT INTO adempiere.AJ_CreditPending (AD_Client_ID,AD_Org_ID,Kind,"
            + "C_BPartner_ID,AJ_CreditConfiguration_ID,Amount,Description,CreatedBy,UpdatedBy,RequestedLimitBefore) VALUES (?,?,'C',?,?,?,?,?,?,?)"
            + " ON CONFLICT (AD_Client_ID,C_BPartner_ID) WHERE Status='P' AND Kind='C' DO NOTHING",
            new Object[]{b.getAD_Client_ID(), b.getAD_Org_ID(), partnerId, config, amount, text, Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), b.getSO_CreditLimit()}, trxName);
        if (changed != 1) throw new AdempiereException("Este cliente ya tiene una solicitud de crédito pendiente.");
        notifyClient(b.getAD_Client_ID(), trxName);
    }

    /** Requires a positive amount within the precision of the client's accounting currency. */
    private static void validateAmount(Properties ctx, BigDecimal amount, String trxName) {
        // Precision is StdPrecision of the currency of the client's primary accounting schema.
        // When no such row exists, the value is not 0 or more and the method throws.
        int precision = DB.getSQLValueEx(trxName, "SELECT c.StdPrecision FROM adempiere.AD_ClientInfo ci"
            + " JOIN adempiere.C_AcctSchema accounting ON accounting.C_AcctSchema_ID=ci.C_AcctSchema1_ID"
            + " AND accounting.AD_Client_ID=ci.AD_Client_ID JOIN adempiere.C_Currency c"
            + " ON c.C_Currency_ID=accounting.C_Currency_ID WHERE ci.AD_Client_ID=?", Env.getAD_Client_ID(ctx));
        if (precision < 0) throw new AdempiereException("La compañía necesita una moneda contable configurada para solicitar crédito.");
        // Rejects null or non-positive amounts, more than 18 integer digits (precision minus
        // scale), and more decimals than the currency allows once trailing zeros are stripped.
        // With precision 2, 10.50 becomes 10.5 with scale 1 and passes, 10.555 has scale 3 and
        // fails, and 1E+3 has scale -3 and passes.
        if (amount == null || amount.signum() <= 0 || amount.precision() - amount.scale() > 18
            || amount.stripTrailingZeros().scale() > Math.max(0, precision))
            throw new AdempiereException("Ingresa un monto mayor que cero, con la precisión de la moneda de la compañía.");
    }

    /**
     * Records a pending row when a credit decision blocks or needs confirmation for an open sales
     * invoice, order or delivery under approval control 'A'. The upsert keeps one pending row per
     * document. On a repeat it changes partner, configuration and organization only if one of them
     * differs, and Amount and Description are left as first written. The inbox is notified only
     * when a row was inserted or updated.
     */
    static void recordDocumentAttempt(PO document, CustomerCreditService.Decision decision) {
        String kind = document instanceof org.compiere.model.MInvoice ? "I"
            : document instanceof org.compiere.model.MOrder ? "O"
            : document instanceof org.compiere.model.MInOut ? "D" : null;
        if (kind == null)
            return;
        // A decision allowed without confirmation needs no approval.
        if (decision.allowed && !decision.confirmationRequired)
            return;
        // Without an explanation and an approval partner there is nothing to record, and documents
        // that are processed, purchase, inactive or past DR, IP and IN are skipped.
        if (decision.explanation == null || decision.approvalPartnerId <= 0 ||
                document.get_ValueAsBoolean("Processed") || !document.get_ValueAsBoolean("IsSOTrx") ||
                !document.isActive() ||
                !Arrays.asList("DR", "IP", "IN").contains(document.get_ValueAsString("DocStatus")))
            return;
        CustomerCreditPolicy policy = CustomerCreditPolicy.loadForPartner(document.getCtx(),
                decision.approvalPartnerId, document.get_TrxName());
        // Deliveries are governed by the delivery control; invoices and orders by the order
        // control, matching the filters in read.
        String control = "D".equals(kind) ? policy.deliveryControl : policy.orderControl;
        if (!"A".equals(control) || policy.configurationId <= 0 ||
                policy.policyClientId != document.getAD_Client_ID())
            return;
        String column = "I".equals(kind) ? "C_Invoice_ID" : "O".equals(kind) ? "C_Order_ID" : "M_InOut_ID";
        String label = "I".equals(kind) ? "Factura" : "O".equals(kind) ? "Nota de venta" : "Entrega";
        // Deliveries carry no amount; read shows their stored Amount, which stays null here.
        BigDecimal amount = "D".equals(kind) ? null : (BigDecimal) document.get_Value("GrandTotal");
        String sourceTable = "I".equals(kind) ? "C_Invoice" : "O".equals(kind) ? "C_Order" : "M_InOut";
        // A document not yet stored in its table for this client has no row to reference, so
        // nothing is recorded.
        if (DB.getSQLValueEx(document.get_TrxName(),
                "SELECT COUNT(*) FROM adempiere." + sourceTable + " WHERE " + column + "=? AND AD_Client_ID=?",
                document.get_ID(), document.getAD_Client_ID()) != 1)
            return;
        // Throws when the partner, organization or configuration belongs elsewhere or the document
        // does not bill the approval partner.
        requireIdentity(document.getAD_Client_ID(), document.getAD_Org_ID(), decision.approvalPartnerId,
                policy.configurationId, kind, document.get_ID(), document.get_TrxName());
        // Conflicts target the per-kind partial index of pending rows on the document column.
        // Because of the WHERE on DO UPDATE, a repeat with identical values updates no row, so
        // changed stays 0 and no notification is sent.
        int changed = DB.executeUpdateEx(
                "INSERT INTO adempiere.AJ_CreditPending (AD_Client_ID,AD_Org_ID,Kind," + column
                        + ",C_BPartner_ID,AJ_CreditConfiguration_ID,Amount,Description,CreatedBy,UpdatedBy)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?)"
                        + " ON CONFLICT (AD_Client_ID," + column + ") WHERE Status='P' AND Kind='" + kind
                        + "' DO UPDATE SET C_BPartner_ID=EXCLUDED.C_BPartner_ID,"
                        + "AJ_CreditConfiguration_ID=EXCLUDED.AJ_CreditConfiguration_ID,AD_Org_ID=EXCLUDED.AD_Org_ID,Updated=CURRENT_TIMESTAMP,"
                        + "UpdatedBy=EXCLUDED.UpdatedBy WHERE AJ_CreditPending.C_BPartner_ID IS DISTINCT FROM EXCLUDED.C_BPartner_ID"
                        + " OR AJ_CreditPending.AJ_CreditConfiguration_ID IS DISTINCT FROM EXCLUDED.AJ_CreditConfiguration_ID"
                        + " OR AJ_CreditPending.AD_Org_ID IS DISTINCT FROM EXCLUDED.AD_Org_ID",
                new Object[] { document.getAD_Client_ID(), document.getAD_Org_ID(), kind, document.get_ID(),
                        decision.approvalPartnerId, policy.configurationId, amount,
                        label + " pendiente de autorización de crédito.",
                        Env.getAD_User_ID(document.getCtx()), Env.getAD_User_ID(document.getCtx()) },
                document.get_TrxName());
        if (changed > 0)
            notifyClient(document.getAD_Client_ID(), document.get_TrxName());
    }

    /** Partner, organization and configuration must belong to the client; documents must match the billed partner. */
    private static void requireIdentity(int clientId, int requestingOrg, int partnerId, int configId,
            String kind, int recordId, String trxName) {
        // Counts one row only when partner and configuration both belong to clientId and the
        // organization exists in that client; an organization of 0 passes without the lookup.
        if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.C_BPartner b JOIN adempiere.AJ_CreditConfiguration c"
            + " ON c.AD_Client_ID=b.AD_Client_ID WHERE b.C_BPartner_ID=? AND c.AJ_CreditConfiguration_ID=?"
            + " AND b.AD_Client_ID=? AND (?=0 OR EXISTS (SELECT 1"
            + " FROM adempiere.AD_Org o WHERE o.AD_Org_ID=? AND o.AD_Client_ID=b.AD_Client_ID))",
            partnerId, configId, clientId, requestingOrg, requestingOrg) != 1)
            throw new AdempiereException("El socio, la organización y la configuración deben pertenecer a la compañía.");
        // Builds a one-row derived table named p holding the given ids, so the partnerMatches
        // predicate written against p can be reused unchanged. recordId fills all three document
        // columns and only the one for the kind is read. Example: kind 'O', record 42, partner 7
        // checks that order 42 bills partner 7.
        if (!"C".equals(kind) && DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM (SELECT CAST(? AS numeric) AD_Client_ID,"
                + "CAST(? AS numeric) C_BPartner_ID,CAST(? AS numeric) C_Order_ID,"
                + "CAST(? AS numeric) C_Invoice_ID,CAST(? AS numeric) M_InOut_ID) p WHERE " + partnerMatches(kind),
                clientId, partnerId, recordId, recordId, recordId) != 1)
            throw new AdempiereException("El documento no corresponde al socio facturado de la compañía.");
    }

    /**
     * Approves one reviewed row. After the role check and client lock, documents get the credit
     * service's pre-check and partners are locked. The row is read again in the same transaction
     * and compared with the snapshot; the approval then goes through only if the row is still
     * pending under FOR UPDATE. Documents are then completed and partners get the entered limit,
     * and the row is marked 'A'.
     */
    public static void approve(Properties ctx, Pending reviewed, BigDecimal amount, String trxName) {
        SalesReservationService.requireTransaction(trxName);
        if (reviewed == null)
            throw new AdempiereException("Selecciona un pendiente.");
        role(ctx, trxName);
        SalesReservationService.lockClient(Env.getAD_Client_ID(ctx), false, trxName);
        if (!"C".equals(reviewed.kind))
            CustomerCreditService.beforeDocument(loadDocument(ctx, reviewed, trxName), "PR");
        else
            CustomerCreditService.lock(ctx, reviewed.partnerId, trxName);
        // Reading again also re-applies the role, organization and configuration-role filters, so
        // lost visibility ends the approval.
        List<Pending> current = read(ctx, reviewed.id, 1, 0, null, trxName);
        if (current.isEmpty())
            throw new AdempiereException("Este pendiente ya fue resuelto o cambió su autorización.");
        Pending fresh = current.get(0);
        // Any change to a displayed field aborts, so the approval covers exactly what the reviewer
        // saw. Amounts are compared numerically, so 10.0 equals 10.00, and documentUpdated catches
        // edits that change no shown value.
        if (fresh.partnerId != reviewed.partnerId || fresh.tableId != reviewed.tableId || fresh.recordId != reviewed.recordId
                || fresh.configurationId != reviewed.configurationId
                || !Objects.equals(fresh.documentUpdated, reviewed.documentUpdated)
                || !sameAmount(fresh.amount, reviewed.amount) || !sameAmount(fresh.currentLimit, reviewed.currentLimit)
                || !Objects.equals(fresh.creditStatus, reviewed.creditStatus)
                || !Objects.equals(fresh.documentNo, reviewed.documentNo)
                || !Objects.equals(fresh.currency, reviewed.currency)
                || !Objects.equals(fresh.customerName, reviewed.customerName)
                || !Objects.equals(fresh.legalName, reviewed.legalName)
                || !Objects.equals(fresh.taxId, reviewed.taxId)
                || !Objects.equals(fresh.address, reviewed.address)
                || !Objects.equals(fresh.commune, reviewed.commune)
                || !Objects.equals(fresh.description, reviewed.description))
            throw new AdempiereException("La información cambió. Abre nuevamente la tarjeta antes de aprobar.");
        // Locks the row only while it is still pending. A second approver waits on this lock and,
        // once the first commits, finds no pending row and is rejected.
        try (PreparedStatement lock = DB.prepareStatement(
            "SELECT AJ_CreditPending_ID FROM adempiere.AJ_CreditPending WHERE AJ_CreditPending_ID=? AND AD_Client_ID=? AND Status='P' FOR UPDATE", trxName)) {
            lock.setLong(1, fresh.id); lock.setInt(2, Env.getAD_Client_ID(ctx));
            try (ResultSet rs = lock.executeQuery()) {
                if (!rs.next() || rs.getLong(1) != fresh.id) throw new AdempiereException("Otra persona ya resolvió este pendiente.");
            }
        } catch (SQLException e) { throw new AdempiereException("No fue posible bloquear el pendiente de aprobación.", e); }
        if (!"C".equals(fresh.kind))
            approveDocument(ctx, fresh, trxName);
        else {
            // Needs write access on the partner's credit columns, and the entered amount is
            // checked against the currency precision.
            requireWrite(ctx, MBPartner.Table_Name, fresh.partnerId, trxName,
                "SO_CreditLimit", "SOCreditStatus");
            validateAmount(ctx, amount, trxName);
            // The previous marker value is kept so it can be restored after the save.
            MBPartner b = new MBPartner(ctx, fresh.partnerId, trxName); MBPartner previous = APPROVING_PARTNER.get();
            try {
                // With the marker set, protectPartnerCredit skips its checks for this exact
                // instance during saveEx.
                APPROVING_PARTNER.set(b); b.setSO_CreditLimit(amount);
                // Statuses 'H' and 'S' are kept; any other status becomes 'O'.
                if (!"H".equals(b.getSOCreditStatus()) && !"S".equals(b.getSOCreditStatus())) b.setSOCreditStatus("O");
                b.saveEx();
            }
            finally { if (previous == null) APPROVING_PARTNER.remove(); else APPROVING_PARTNER.set(previous); }
        }
        // No Status filter is needed because the row is locked as pending; any count other than 1
        // still raises an error.
        try (PreparedStatement stmt = DB.prepareStatement("UPDATE adempiere.AJ_CreditPending SET Status='A',"
            + "ApprovedAmt=?,ResolvedBy=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_CreditPending_ID=? AND AD_Client_ID=?", trxName)) {
            // ApprovedAmt is the entered limit for 'C' and the reviewed document amount otherwise.
            stmt.setBigDecimal(1, "C".equals(fresh.kind) ? amount : fresh.amount);
            stmt.setInt(2, Env.getAD_User_ID(ctx)); stmt.setInt(3, Env.getAD_User_ID(ctx)); stmt.setLong(4, fresh.id);
            stmt.setInt(5, Env.getAD_Client_ID(ctx)); if (stmt.executeUpdate() != 1) throw new AdempiereException("No fue posible guardar la aprobación del pendiente.");
            notifyClient(Env.getAD_Client_ID(ctx), trxName);
        } catch (SQLException e) { throw new AdempiereException("No fue posible guardar la aprobación del pendiente.", e); }
    }

    /**
     * Loads the document named by the row's kind. A 'C' row yields null, and a record that is not
     * found (id 0 or less) or belongs to another client raises an error.
     */
    private static PO loadDocument(Properties ctx, Pending pending, String trxName) {
        PO document = "I".equals(pending.kind) ? new org.compiere.model.MInvoice(ctx, pending.invoiceId, trxName)
            : "O".equals(pending.kind) ? new org.compiere.model.MOrder(ctx, pending.orderId, trxName)
            : "D".equals(pending.kind) ? new org.compiere.model.MInOut(ctx, pending.inOutId, trxName) : null;
        if (document == null || document.get_ID() <= 0 || document.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
            throw new AdempiereException("El documento no pertenece a esta compañía."); return document;
    }

    /**
     * Null-safe and scale-insensitive: two nulls are equal, one null is not, and 5.0 equals 5.00.
     */
    private static boolean sameAmount(BigDecimal first, BigDecimal second) {
        return first == null ? second == null : second != null && first.compareTo(second) == 0;
    }

    /**
     * Completes a held document in order: write access including DocAction, access to the
     * DocAction process, partner locks, permission for the CO action on the document type, then
     * DocAction saved and the completion preview taken. The preview must allow completion, the
     * total must still equal the reviewed amount, and any confirmation is recorded before
     * processIt("CO").
     */
    private static void approveDocument(Properties ctx, Pending pending, String trxName) {
        PO document = loadDocument(ctx, pending, trxName);
        requireWrite(ctx, document.get_TableName(), document.get_ID(), trxName, "DocAction");
        MRole role = role(ctx, trxName); int processId = DB.getSQLValueEx(trxName,
            "SELECT AD_Process_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName='DocAction'",
            document.get_Table_ID());
        // checkProcessAccess returns a Boolean; null and false both refuse.
        if (processId <= 0 || !Boolean.TRUE.equals(role.checkProcessAccess(processId)))
            throw new AdempiereException("El rol activo no tiene permiso para procesar este documento.");
        CustomerCreditService.lockDocumentPartners(document);
        // Uses C_DocTypeTarget_ID when the table has that column, and C_DocType_ID otherwise.
        String[] available = {"CO"}; int docTypeId = document.get_ColumnIndex("C_DocTypeTarget_ID") >= 0
            ? document.get_ValueAsInt("C_DocTypeTarget_ID") : document.get_ValueAsInt("C_DocType_ID");
        // With a single option, the call returns 1 only when CO is still allowed for this document
        // type.
        if (role.checkActionAccess(Env.getAD_Client_ID(ctx), docTypeId, available, 1) != 1)
            throw new AdempiereException("El rol activo no tiene permiso para completar este tipo de documento.");
        // DocAction is saved before the preview so the decision is taken on the stored record.
        document.set_ValueOfColumn("DocAction", "CO"); document.saveEx();
        CustomerCreditService.Decision decision = CustomerCreditService.prepareCompletionPreview(document);
        if (!decision.allowed)
            throw new AdempiereException("Para completar este documento, el rol debe estar autorizado para todos sus clientes facturados.\n"
                + decision.message);
        // Compares after the save, so a total changed since review stops the completion;
        // deliveries compare null with null.
        BigDecimal currentAmount = "D".equals(pending.kind) ? null : (BigDecimal) document.get_Value("GrandTotal");
        if (!sameAmount(currentAmount, pending.amount))
            throw new AdempiereException("El total del documento cambió. Actualízalo y vuelve a revisar el pendiente.");
        // Records the confirmation the decision asks for before processing.
        if (decision.confirmationRequired)
            CustomerCreditService.confirm(document, decision);
        DocAction action = (DocAction) document;
        boolean completed = document instanceof org.compiere.model.MInvoice ? ((org.compiere.model.MInvoice) document).processIt("CO")
            : document instanceof org.compiere.model.MOrder ? ((org.compiere.model.MOrder) document).processIt("CO")
            : ((org.compiere.model.MInOut) document).processIt("CO");
        // Both the processIt result and the final DocStatus must show completion; the document's
        // process message is reported when present.
        if (!completed || !"CO".equals(action.getDocStatus()))
            throw new AdempiereException(action.getProcessMsg() == null ? "No fue posible completar el documento." : action.getProcessMsg());
        // Stores the changes made by processing.
        document.saveEx();
    }

    /** Whether the active role may edit credit: by role type or as editor of the standard or partner's configuration. */
    public static boolean canEditCredit(Properties ctx, int partnerId, String trxName) {
        // The role must pass role(). Roles of Type '0' or '1' in the client may always edit; other
        // roles need an active editor entry for the standard configuration or for the partner's
        // effective one. The partner's configuration only counts when its client is the session
        // client; otherwise 0 is passed and only the standard matches. Any exception gives false.
        try { role(ctx, trxName); CustomerCreditPolicy policy = partnerId > 0
            ? CustomerCreditPolicy.loadForPartner(ctx, partnerId, trxName) : null;
            int clientId = Env.getAD_Client_ID(ctx); int roleId = Env.getAD_Role_ID(ctx);
            return DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_Role WHERE"
                + " AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y' AND Type IN ('0','1')", roleId, clientId) == 1
                || DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AJ_CreditConfigurationEditor e"
                + " JOIN adempiere.AJ_CreditConfiguration c ON c.AJ_CreditConfiguration_ID=e.AJ_CreditConfiguration_ID"
                + " AND c.AD_Client_ID=e.AD_Client_ID AND c.IsActive='Y' WHERE e.AD_Client_ID=?"
                + " AND e.AD_Role_ID=? AND e.IsActive='Y' AND (c.IsStandard='Y' OR c.AJ_CreditConfiguration_ID=?)",
                clientId, roleId, policy != null && policy.policyClientId == clientId ? policy.configurationId : 0) > 0;
        } catch (AdempiereException e) { return false; }
    }

    /**
     * Gives a new customer the default limit of its effective configuration. It only acts when the
     * limit is 0, the partner is in the session client, and the default-limit column is defined. A
     * default of 0 changes nothing, a negative default or an unavailable configuration raises an
     * error, and a missing transaction also raises an error. Example: a default of 500 saves 500
     * on a freshly loaded instance and copies 500 into customer.
     */
    static void applyDefaultCreditToNewCustomer(MBPartner customer) {
        if (!customer.isCustomer() || customer.getSO_CreditLimit().signum() != 0 ||
                customer.getAD_Client_ID() <= 0 ||
                customer.getAD_Client_ID() != Env.getAD_Client_ID(customer.getCtx()))
            return;
        // Nothing to apply while the default-limit column is not defined.
        if (CustomerCreditService.defaultLimitColumnId(customer.get_TrxName()) <= 0)
            return;
        String trx = customer.get_TrxName();
        if (trx == null || trx.trim().isEmpty()) throw new AdempiereException("La creación del cliente requiere una transacción para aplicar el crédito predeterminado.");
        CustomerCreditPolicy policy = CustomerCreditPolicy.loadForPartner(customer.getCtx(),
            customer.get_ID(), trx);
        if (policy.configurationId <= 0) return;
        BigDecimal configured = DB.getSQLValueBDEx(trx,
            "SELECT AJ_DefaultCreditLimit FROM adempiere.AJ_CreditConfiguration"
                + " WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=? AND IsActive='Y'",
            policy.configurationId, policy.policyClientId);
        if (configured == null) throw new AdempiereException("La configuración efectiva de crédito ya no está disponible.");
        if (configured.signum() < 0) throw new AdempiereException("El crédito predeterminado no puede ser negativo.");
        if (configured.signum() == 0) return;
        // The limit is saved on a freshly loaded instance, under the marker, and then copied into
        // customer so the caller's object shows the same value.
        MBPartner persisted = new MBPartner(customer.getCtx(), customer.get_ID(), trx);
        MBPartner previous = APPROVING_PARTNER.get();
        try { APPROVING_PARTNER.set(persisted); persisted.setSO_CreditLimit(configured); persisted.saveEx(trx); }
        finally { if (previous == null) APPROVING_PARTNER.remove(); else APPROVING_PARTNER.set(previous); }
        customer.setSO_CreditLimit(configured);
    }

    /** Restricts credit column changes to roles allowed to edit credit; saves made during an approval are skipped. */
    static void protectPartnerCredit(MBPartner partner, boolean newRecord) {
        // The marker is compared by identity, so only the instance being saved by an approval or
        // default assignment bypasses these checks.
        Properties ctx = partner.getCtx(); if (APPROVING_PARTNER.get() == partner) return;
        // True only for an existing record whose IsCustomer just changed and is now true.
        boolean becomingCustomer = !newRecord && partner.isCustomer()
            && partner.is_ValueChanged("IsCustomer");
        boolean changedCredit = false;
        // |= keeps looping, so every credit column is tested.
        for (String column : CREDIT_COLUMNS) changedCredit |= partner.is_ValueChanged(column);
        // Partners that are neither new nor becoming customers and change no credit column need no
        // check.
        if (!newRecord && !becomingCustomer && !changedCredit) return;
        // Partners that are not customers before or after the change, and sessions without client
        // or role, are not restricted.
        if ((!partner.isCustomer() && !Boolean.TRUE.equals(partner.get_ValueOld("IsCustomer")))
                || Env.getAD_Client_ID(ctx) <= 0
                || Env.getAD_Role_ID(ctx) <= 0) return;
        // A new record has no id yet, so canEditCredit is asked with 0 and only the standard
        // configuration's editors count.
        if (!canEditCredit(ctx, newRecord ? 0 : partner.get_ID(), partner.get_TrxName())) {
            // For an existing customer, the credit change itself is rejected.
            if (!newRecord && !becomingCustomer) {
                for (String column : CREDIT_COLUMNS) {
                    if (partner.is_ValueChanged(column)) throw new AdempiereException(
                        "Tu rol puede solicitar crédito; los cambios de crédito requieren un rol editor o administrador.");
                }
                return;
            }
            // New customers and partners becoming customers are saved with credit reset rather
            // than rejected, so roles that may only request credit can still create them.
            partner.setSO_CreditLimit(Env.ZERO); partner.setSO_CreditUsed(Env.ZERO);
            // New records always start as 'O'; an existing partner keeps 'H' or 'S'.
            if (newRecord || (!"H".equals(partner.getSOCreditStatus()) && !"S".equals(partner.getSOCreditStatus())))
                partner.setSOCreditStatus("O");
            partner.set_ValueOfColumn("AJ_CreditConfiguration_ID", null); return;
        }
        java.util.List<String> changed = new java.util.ArrayList<>();
        // Only the credit columns that actually changed are passed to the access checks.
        for (String column : CREDIT_COLUMNS) if (partner.is_ValueChanged(column)) changed.add(column);
        String[] columns = changed.toArray(new String[changed.size()]);
        // A new record has no id to look up among permitted ids, so organization write access and
        // column access are checked instead.
        if (newRecord) {
            // A new record cannot be checked against permitted ids, so check organization and column access.
            MRole role = role(ctx, partner.get_TrxName());
            if (!role.isOrgAccess(partner.getAD_Org_ID(), true) ||
                    !tableAccess(role, MBPartner.Table_Name, false, partner.get_TrxName(), columns))
                throw new AdempiereException("El rol activo no puede asignar crédito al crear este cliente.");
        } else requireWrite(ctx, MBPartner.Table_Name, partner.get_ID(), partner.get_TrxName(), columns);
    }
}
