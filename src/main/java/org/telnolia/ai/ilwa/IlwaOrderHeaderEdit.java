/*
 * Edits either the description or the promised date of a sales order in two steps. propose checks
 * the field, the value, write access and document status, and records the order's update
 * timestamp, document hash and the caller's authorization stamp. apply runs in its own
 * transaction: it records the approval, locks the order row, checks the status again and confirms
 * the order is unchanged since the proposal, then sets and saves the field. The canonical string
 * ties the approval to that exact order, field, value and snapshot.
 */
package org.telnolia.ai.ilwa;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Edits the description or promised date of a draft or in-progress sales order after approval. */
public final class IlwaOrderHeaderEdit {
    private IlwaOrderHeaderEdit() {
    }

    public static Proposal propose(Properties ctx, int orderId, String field, String value) {
        return propose(ctx, orderId, field, value, null);
    }

    static Proposal propose(Properties ctx, int orderId, String field, String value, String trxName) {
        // Only these two fields are accepted, and a null value or one over 500 characters is
        // rejected before any database read.
        if (!Set.of("Description", "DatePromised").contains(field) || value == null || value.length() > 500)
            throw new IllegalArgumentException("El campo o su valor requieren revisión en el editor nativo.");
        // Parsed only to check the ISO yyyy-MM-dd form; a malformed date throws
        // DateTimeParseException, and the text is kept as given.
        if ("DatePromised".equals(field))
            LocalDate.parse(value);
        var order = new MOrder(ctx, orderId, trxName);
        require(ctx, order, field);
        AssistantSecurity.requireFields(ctx, MOrder.Table_ID, field);
        return new Proposal(ctx, order, field, value);
    }

    public static void apply(Properties ctx, UUID key, Proposal proposal) {
        // A dedicated transaction makes the approval records and the order save commit or roll
        // back together; runtime failures are rethrown as they are, and checked ones are wrapped.
        var trxName = Trx.createTrxName("IlwaOrderHeader");
        var trx = Trx.get(trxName, true);
        try {
            apply(ctx, key, proposal, trxName);
            trx.commit(true);
        } catch (Exception failure) {
            trx.rollback();
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible guardar la cabecera de la nota.", failure);
        } finally {
            trx.close();
        }
    }

    static void apply(Properties ctx, UUID key, Proposal proposal, String trxName) {
        // Only the session whose authorization stamp created the proposal can apply it.
        if (proposal == null || key == null || !proposal.owner.equals(AssistantSecurity.authorizationStamp(ctx)))
            throw new SecurityException("La propuesta pertenece a otra sesión.");
        var approval = IlwaCommercialApprovals.approve(ctx, key, IlwaCommercialApprovals.Action.ORDER_REVISE, 1,
                proposal.updated, null, proposal.canonical(), trxName);
        var execution = IlwaCommercialApprovals.requireExecution(ctx, approval, IlwaCommercialApprovals.Action.ORDER_REVISE,
                proposal.canonical(), trxName);
        // When the approval has already been executed, this returns without touching the order, so
        // repeated applies with the same key change nothing.
        if (execution.isDone()) return;
        // Locks the order row before reloading it, so concurrent writers wait and the checks below
        // see the current row.
        DB.getSQLValueEx(trxName, "SELECT C_Order_ID FROM adempiere.C_Order WHERE C_Order_ID=? FOR UPDATE", proposal.orderId);
        var order = new MOrder(ctx, proposal.orderId, trxName);
        require(ctx, order, proposal.field);
        // Rejects the change if the order was updated, or its content changed, after the proposal
        // was built.
        IlwaCommercialDocuments.requireRevision(order, proposal.updated);
        IlwaCommercialDocuments.requireDocumentHash(IlwaCommercialDocuments.Kind.ORDER, order, proposal.hash);
        // DatePromised is stored at the start of the parsed day in the JVM's default time zone.
        if ("Description".equals(proposal.field)) order.setDescription(proposal.value);
        else if ("DatePromised".equals(proposal.field))
            order.setDatePromised(Timestamp.valueOf(LocalDate.parse(proposal.value).atStartOfDay()));
        else throw new IllegalArgumentException("Campo no registrado.");
        order.saveEx();
        IlwaCommercialApprovals.finish(ctx, approval, "C_Order", order.get_ID(), trxName);
    }

    private static void require(Properties ctx, MOrder order, String field) {
        IlwaCommercialDocuments.requireWrite(ctx, order);
        AssistantSecurity.requireFieldsWrite(ctx, MOrder.Table_ID, field);
        // Allowed only for unprocessed sales orders in status DR or IP; the check runs at propose
        // time and again under the lock at apply time.
        if (!order.isSOTrx() || order.isProcessed() || !("DR".equals(order.getDocStatus()) || "IP".equals(order.getDocStatus())))
            throw new IllegalArgumentException("La nota debe estar en borrador o en proceso para modificar su cabecera.");
    }

    public static final class Proposal {
        public final int orderId;
        public final String field;
        public final String value;
        public final String summary;
        private final String hash;
        private final String owner;
        private final Timestamp updated;

        private Proposal(Properties ctx, MOrder order, String field, String value) {
            this.orderId = order.get_ID();
            this.field = field;
            this.value = value;
            this.updated = order.getUpdated();
            this.hash = IlwaCommercialDocuments.documentHash(IlwaCommercialDocuments.Kind.ORDER, order);
            this.owner = AssistantSecurity.authorizationStamp(ctx);
            // For the date field, the summary shows the calendar day of the promised date, or an
            // empty string when it is unset.
            String current = "Description".equals(field) ? order.getDescription()
                    : order.getDatePromised() == null ? "" : order.getDatePromised().toLocalDateTime().toLocalDate().toString();
            this.summary = order.getDocumentNo() + ": " + ("Description".equals(field) ? "descripción" : "fecha de compromiso")
                    + " «" + (current == null ? "" : current) + "» → «" + value + "».";
        }

        /**
         * Everything that must stay the same between approval and execution; the same string is
         * passed to both approve and requireExecution.
         */
        private String canonical() {
            return "ORDER_HEADER|" + new JSONObject().put("id", orderId).put("field", field).put("value", value)
                    .put("updated", updated.getTime()).put("hash", hash);
        }
    }
}
