/*
 * Authorizes every data access made by the workshop form for the current role. require is the
 * common entry point: it either reuses the context pinned by transactionAuthorized or resolves
 * form access afresh. columns, record, nativeDocument and requireOrder add table, column,
 * organization, record and window checks on top of it. Two thread-locals carry state, both cleared
 * in finally blocks and neither allowed to nest: TEAM_ACCESS marks calls made through
 * withTeamAccess, which changes the form checked and the tables the form owns, and WRITE_ACCESS
 * pins identity, team marker and transaction for one protected mutation.
 */
package org.telnolia.workshop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Autorización del formulario Taller. */
public final class WorkshopPolicy {
    /**
     * nativeDocument considers only this window when the table is M_Inventory.
     */
    public static final int INTERNAL_USE_WINDOW = 341;
    /**
     * Form class looked up in AD_Form when no Equipo operation is active.
     */
    public static final String FORM = "org.telnolia.workshop.web.WorkshopForm";
    /**
     * Set only while withTeamAccess runs its action. Being non-null switches the form looked up,
     * narrows formOwns and ownsDocumentAction, and makes writes need a write-enabled marker.
     */
    private static final ThreadLocal<TeamAccess> TEAM_ACCESS = new ThreadLocal<>();
    /**
     * Set only while transactionAuthorized runs its action. While it is set, require validates
     * against it instead of querying form access again.
     */
    private static final ThreadLocal<WriteAccess> WRITE_ACCESS = new ThreadLocal<>();
    /**
     * Shared by hasCurrentInvoice and currentInvoice, with parameters bound in this order: client,
     * org, direct invoice ID, order ID. An invoice counts if it is the order's direct invoice or
     * points back to the order, and it is not voided (VO) or reversed (RE).
     */
    private static final String CURRENT_INVOICE_WHERE = "AD_Client_ID=? AND AD_Org_ID=? "
            + "AND IsSOTrx='Y' AND IsActive='Y' AND DocStatus NOT IN('VO','RE') "
            + "AND (C_Invoice_ID=? OR AJ_WorkshopOrder_ID=?)";

    /**
     * Captures the authorization stamp when an Equipo operation starts. freshFormAccess compares
     * that stamp with the current one, so a change in between is denied.
     */
    private static final class TeamAccess {
        final String identity;
        final boolean write;

        TeamAccess(Properties ctx, boolean write) {
            this.identity = AssistantSecurity.authorizationStamp(ctx);
            this.write = write;
        }
    }

    /**
     * Result of freshFormAccess. transactionAuthorized compares formId before and after the
     * mutation.
     */
    private static final class FormAccess {
        final MRole role;
        final int formId;

        FormAccess(MRole role, int formId) {
            this.role = role;
            this.formId = formId;
        }
    }

    /** Contexto de autorización de una operación protegida del taller. */
    private static final class WriteAccess {
        final String identity;
        final String stamp;
        final String txName;
        final TeamAccess team;
        final FormAccess form;
        final Trx transaction;

        WriteAccess(Properties ctx, String stamp, String txName, TeamAccess team, FormAccess form,
                Trx transaction) {
            // Built from client, user, role and org, so a change to any of them invalidates the
            // pinned operation.
            this.identity = simpleIdentity(ctx);
            this.stamp = stamp;
            this.txName = txName;
            this.team = team;
            this.form = form;
            this.transaction = transaction;
        }

        /**
         * Denies the call if the identity changed, or if the team marker is not the same object
         * that was captured. It also denies a write under a read-only team marker, and a txName
         * that no longer resolves to the captured Trx.
         */
        void validate(Properties ctx, boolean write) {
            if (!identity.equals(simpleIdentity(ctx)) || team != TEAM_ACCESS.get()
                    || (team != null && write && !team.write)
                    || Trx.get(txName, false) != transaction) {
                throw denied();
            }
        }
    }

    private WorkshopPolicy() {
    }

    /** Valida el acceso al formulario y su estado activo antes de cada operación. */
    public static MRole require(Properties ctx, boolean write) {
        // Inside a protected mutation, the role pinned at its start is returned after validation,
        // with no new form query.
        WriteAccess operation = WRITE_ACCESS.get();
        if (operation != null) {
            operation.validate(ctx, write);
            return operation.form.role;
        }
        return freshFormAccess(ctx, write).role;
    }

    private static FormAccess freshFormAccess(Properties ctx, boolean write) {
        MRole role = AssistantSecurity.requireRole(ctx);
        TeamAccess team = TEAM_ACCESS.get();
        if (team != null && (!team.identity.equals(AssistantSecurity.authorizationStamp(ctx))
                || (write && !team.write))) {
            throw denied();
        }
        int formId = DB.getSQLValueEx(null,
                "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y'",
                team == null ? FORM : "org.telnolia.workshop.web.WorkshopTeamForm");
        Boolean access = formId > 0 ? role.getFormAccess(formId) : null;
        // En Equipo, las escrituras exigen permiso de escritura sobre el formulario.
        if (Env.getAD_Client_ID(ctx) <= 0 || access == null
                || (team != null && write && !access)) {
            throw denied();
        }
        return new FormAccess(role, formId);
    }

    /**
     * All three keys must be present, or access is denied. An identity reads like "11:100:102:0";
     * the trailing org means switching organization mid-operation is detected.
     */
    private static String simpleIdentity(Properties ctx) {
        if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_User_ID")
                || !ctx.containsKey("#AD_Role_ID")) {
            throw denied();
        }
        return Env.getAD_Client_ID(ctx) + ":" + Env.getAD_User_ID(ctx) + ":"
                + Env.getAD_Role_ID(ctx) + ":" + Env.getAD_Org_ID(ctx);
    }

    /**
     * Mantiene la identidad, la organización autorizada y la transacción actual hasta
     * terminar una mutación protegida. Un cambio del rol, de la transacción o de la
     * identidad durante el procesamiento hace fallar la acción en curso.
     */
    static <T> T transactionAuthorized(Properties ctx, String txName, Supplier<T> action) {
        // One slot per thread: a nested call would overwrite the outer context, and its finally
        // block would then clear it.
        if (WRITE_ACCESS.get() != null) {
            throw new IllegalStateException("No se permite anidar autorizaciones transaccionales del taller.");
        }
        // A null txName or a transaction that is not active fails before any authorization work.
        Trx transaction = txName == null ? null : Trx.get(txName, false);
        if (transaction == null) {
            throw new IllegalArgumentException("La operación del taller requiere su transacción activa.");
        }
        TeamAccess team = TEAM_ACCESS.get();
        String stamp = AssistantSecurity.authorizationStamp(ctx);
        // The stamp is read before and after the form lookup, so a role change during the lookup
        // is denied.
        FormAccess initial = freshFormAccess(ctx, true);
        if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx))) {
            throw denied();
        }
        WriteAccess operation = new WriteAccess(ctx, stamp, txName, team, initial, transaction);
        // Checked before pinning, so a mismatched team marker or transaction fails before the
        // action runs.
        operation.validate(ctx, true);
        WRITE_ACCESS.set(operation);
        T result;
        try {
            result = action.get();
            // Validated again while the context is still pinned. If the action throws, the finally
            // block still unpins it.
            operation.validate(ctx, true);
        } finally {
            WRITE_ACCESS.remove();
        }
        // After unpinning, a fresh lookup must give the same form ID and stamp. The action has
        // already run at this point, so this denial comes after its changes were made in txName.
        FormAccess current = freshFormAccess(ctx, true);
        String currentStamp = AssistantSecurity.authorizationStamp(ctx);
        operation.validate(ctx, true);
        if (initial.formId != current.formId || !stamp.equals(currentStamp)) {
            throw denied();
        }
        return result;
    }

    /** Ejecuta una operación de la pantalla Equipo dentro de su rol actual. */
    static <T> T withTeamAccess(Properties ctx, boolean write, Supplier<T> action) {
        if (TEAM_ACCESS.get() != null) {
            throw new IllegalStateException("No se permite anidar operaciones de Equipo.");
        }
        // Set before require, so freshFormAccess checks the Equipo form. Order matters:
        // transactionAuthorized may run inside this action, but calling this inside
        // transactionAuthorized always fails, because validate sees a team marker different from
        // the pinned one.
        TEAM_ACCESS.set(new TeamAccess(ctx, write));
        try {
            require(ctx, write);
            return action.get();
        } finally {
            TEAM_ACCESS.remove();
        }
    }

    /**
     * Owned tables skip the role's table, column and record checks in columns, record and
     * nativeDocument; client and org checks still apply to them.
     */
    private static boolean formOwns(String table) {
        // Every AJ_Workshop table is owned, in or out of Equipo.
        if (table.startsWith("AJ_Workshop")) {
            return true;
        }
        TeamAccess team = TEAM_ACCESS.get();
        if (team == null) {
            // Fuera de Equipo, el formulario posee los documentos de inventario,
            // solicitud, pedido y factura que genera.
            return Set.of("M_Inventory", "M_InventoryLine", "M_Requisition", "M_RequisitionLine",
                    "C_Order", "C_OrderLine", "C_Invoice", "C_InvoiceLine").contains(table);
        }
        // Inside Equipo, only inventory tables are owned, and only for write-enabled operations.
        return team != null && team.write
                && ("M_Inventory".equals(table) || "M_InventoryLine".equals(table));
    }

    /**
     * Indica si el formulario completa por sí mismo el documento: el uso interno de
     * inventario siempre y los pedidos de compra solo fuera de Equipo.
     */
    static boolean ownsDocumentAction(Properties ctx, String baseType, String action) {
        // Requires write authorization even when the answer turns out false.
        require(ctx, true);
        if (!"CO".equals(action)) {
            return false;
        }
        TeamAccess team = TEAM_ACCESS.get();
        // && binds first. ("MMI","CO") is always true; ("POR","CO") is true only outside Equipo;
        // any action other than CO gives false.
        return "MMI".equals(baseType)
                || team == null && "POR".equals(baseType);
    }

    public static void columns(Properties ctx, String table, boolean write, String... columns) {
        MRole role = require(ctx, write);
        MTable metadata = MTable.get(ctx, table);
        boolean owned = formOwns(table);
        // For a read, the role's read-only table access is enough; a write needs read-write
        // access.
        if (metadata == null || (!owned && !role.isTableAccess(metadata.get_ID(), !write))) {
            throw denied();
        }
        Map<String, Integer> found = new HashMap<>();
        // One placeholder per requested column; names are compared in lower case, so "DocumentNo"
        // and "documentno" match the same row.
        String names = String.join(",", Collections.nCopies(columns.length, "?"));
        try (PreparedStatement p = DB.prepareStatement("SELECT lower(ColumnName),AD_Column_ID "
                + "FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' "
                + "AND lower(ColumnName) IN (" + names + ")", null)) {
            p.setInt(1, metadata.get_ID());
            for (int i = 0; i < columns.length; i++) {
                // Parameter 1 holds the table ID, so column names start at index 2.
                p.setString(i + 2, columns[i].toLowerCase());
            }
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    found.put(r.getString(1), r.getInt(2));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudieron comprobar los permisos de campos.", e);
        }
        for (String column : columns) {
            Integer id = found.get(column.toLowerCase());
            // A column missing from the dictionary, or inactive, raises IllegalStateException
            // rather than a denial, which separates dictionary setup from permissions.
            if (id == null) {
                throw new IllegalStateException("Falta actualizar el diccionario del taller: "
                        + table + "." + column + ".");
            }
            // Table access alone is not enough; each requested column is checked for the same read
            // or write mode.
            if (!owned && !role.isColumnAccess(metadata.get_ID(), id, !write)) {
                throw denied();
            }
        }
    }

    public static void record(Properties ctx, PO row, boolean write) {
        MRole role = require(ctx, write);
        // The row must belong to the session client and to an organization the role can access in
        // the requested mode. For tables the form does not own, table access is required, plus
        // record access once the row is saved (ID above 0); new rows skip the record check.
        if (row == null || row.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
                || !role.isOrgAccess(row.getAD_Org_ID(), write)
                || (!formOwns(row.get_TableName()) && (!role.isTableAccess(row.get_Table_ID(), !write)
                || row.get_ID() > 0 && !role.isRecordAccess(row.get_Table_ID(), row.get_ID(), !write)))) {
            throw denied();
        }
        // Organization 0 skips this lookup. Any other org must exist under the row's client, and
        // must be active for writes; the query runs in the row's transaction.
        if (row.getAD_Org_ID() > 0) {
            int matches = DB.getSQLValueEx(row.get_TrxName(),
                    "SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=?"
                            + (write ? " AND IsActive='Y'" : ""), row.getAD_Org_ID(), row.getAD_Client_ID());
            if (matches != 1) {
                throw denied();
            }
        }
    }

    /** Verifica el acceso del rol al documento estándar mediante sus ventanas. */
    public static void nativeDocument(Properties ctx, String table, int recordId, boolean write,
            Boolean relatedSales) {
        // Loads the record, if any, outside a transaction.
        nativeDocument(ctx, table, recordId, write, relatedSales, null);
    }

    public static void nativeDocument(Properties ctx, String table, int recordId, boolean write,
            Boolean relatedSales, String trxName) {
        MRole role = require(ctx, write);
        MTable metadata = MTable.get(ctx, table);
        if (metadata == null || !formOwns(table) && !role.isTableAccess(metadata.get_ID(), !write)) {
            throw denied();
        }
        // Owned tables start as granted, so the window scan below can only add access, never
        // remove it.
        boolean granted = formOwns(table);
        String sql = "SELECT DISTINCT w.AD_Window_ID,w.IsSOTrx FROM adempiere.AD_Window w "
                + "JOIN adempiere.AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID "
                + "WHERE t.AD_Table_ID=? AND t.TabLevel=0 AND w.IsActive='Y' AND t.IsActive='Y'"
                + ("M_Inventory".equals(table) ? " AND w.AD_Window_ID=" + INTERNAL_USE_WINDOW : "");
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            p.setInt(1, metadata.get_ID());
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    Boolean windowAccess = role.getWindowAccess(r.getInt(1));
                    // A window grants access when the role has any access to it for reads, or
                    // read-write access for writes. When relatedSales is given, the window's
                    // IsSOTrx must also match: with TRUE, a window marked 'N' is skipped.
                    if (windowAccess != null && (!write || windowAccess)
                            && (relatedSales == null || relatedSales == "Y".equals(r.getString(2)))) {
                        granted = true;
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo comprobar el acceso al documento.", e);
        }
        if (!granted) {
            throw denied();
        }
        if (recordId > 0) {
            PO row = MTable.get(ctx, table).getPO(recordId, trxName);
            record(ctx, row, write);
            // When the table has IsSOTrx, the record's own value must also match relatedSales.
            if (relatedSales != null && row.get_ColumnIndex("IsSOTrx") >= 0
                    && relatedSales != Boolean.TRUE.equals(row.get_Value("IsSOTrx"))) {
                throw denied();
            }
        }
    }

    public static PO requireOrder(Properties ctx, int id, String trx, boolean write, boolean lock) {
        require(ctx, write);
        // Returns the ID only when the order exists under the session client; any other result is
        // denied. With lock, FOR UPDATE locks the row in trx before it is loaded.
        int client = DB.getSQLValueEx(trx,
                "SELECT AJ_WorkshopOrder_ID FROM adempiere.AJ_WorkshopOrder "
                        + "WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=?"
                        + (lock ? " FOR UPDATE" : ""),
                id, Env.getAD_Client_ID(ctx));
        if (client != id) {
            throw denied();
        }
        PO order = MTable.get(ctx, "AJ_WorkshopOrder").getPO(id, trx);
        record(ctx, order, write);
        // A closed order can still be read, but write requests on it fail.
        if (write && !order.isActive()) {
            throw new IllegalArgumentException("La orden está cerrada y solo se puede consultar.");
        }
        return order;
    }

    /** Exige que la OT esté activa y todavía sin aprobar ni entregar. */
    public static void editable(PO order) {
        if (order == null || !order.isActive()) {
            throw new IllegalArgumentException("La orden está cerrada y solo se puede consultar.");
        }
        // An active order is still blocked once it is approved or delivered. No role check happens
        // here.
        if (Boolean.TRUE.equals(order.get_Value("IsApproved"))
                || Boolean.TRUE.equals(order.get_Value("IsDelivered"))) {
            throw new IllegalArgumentException("La orden ya fue aprobada o entregada.");
        }
    }

    /** Permite editar su documento comercial mientras no exista factura vigente. */
    public static void commercialEditable(Properties ctx, PO order, String trx) {
        // The order must have been loaded in this same transaction, so the invoice check below
        // runs under its lock.
        if (trx == null || !trx.equals(order.get_TrxName())) {
            throw new IllegalArgumentException("La edición de la OT requiere su transacción bloqueada.");
        }
        record(ctx, order, true);
        if (hasCurrentInvoice(ctx, order, trx)) {
            throw new IllegalArgumentException("La OT ya tiene una factura creada y no se puede modificar.");
        }
    }

    /** Indica si existe una factura de venta activa y no anulada ni revertida para la OT protegida. */
    public static boolean hasCurrentInvoice(Properties ctx, PO order, String trx) {
        // The direct invoice link is verified before anything is counted.
        validateInvoiceReference(ctx, order, trx);
        return DB.getSQLValueEx(trx, "SELECT CASE WHEN EXISTS(SELECT 1 FROM adempiere.C_Invoice "
                + "WHERE " + CURRENT_INVOICE_WHERE + ") THEN 1 ELSE 0 END",
                order.getAD_Client_ID(), order.getAD_Org_ID(),
                order.get_ValueAsInt("C_Invoice_ID"), order.get_ID()) == 1;
    }

    /** Recupera la referencia visible de la factura protegida más reciente, si existe. */
    public static WorkshopService.Row currentInvoice(Properties ctx, PO order, String trx) {
        validateInvoiceReference(ctx, order, trx);
        // DateInvoiced is not returned, but it is checked because the query sorts by it.
        columns(ctx, "C_Invoice", false, "C_Invoice_ID", "DocumentNo", "DocStatus", "DateInvoiced");
        WorkshopService.Row result = new WorkshopService.Row();
        // The direct invoice comes first, then the latest date, then the highest ID. With direct
        // invoice 1000 and a newer linked invoice 1005, 1000 is returned.
        try (PreparedStatement statement = DB.prepareStatement("SELECT C_Invoice_ID,DocumentNo,DocStatus "
                + "FROM adempiere.C_Invoice WHERE " + CURRENT_INVOICE_WHERE
                + " ORDER BY CASE WHEN C_Invoice_ID=? THEN 0 ELSE 1 END,"
                + "DateInvoiced DESC,C_Invoice_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1", trx)) {
            statement.setInt(1, order.getAD_Client_ID());
            statement.setInt(2, order.getAD_Org_ID());
            statement.setInt(3, order.get_ValueAsInt("C_Invoice_ID"));
            statement.setInt(4, order.get_ID());
            // The fifth parameter repeats the direct invoice ID for the ORDER BY.
            statement.setInt(5, order.get_ValueAsInt("C_Invoice_ID"));
            try (ResultSet row = statement.executeQuery()) {
                // With no current invoice, the Row comes back empty; otherwise both "id" and
                // "c_invoice_id" hold the invoice ID.
                if (row.next()) {
                    result.put("id", row.getInt(1));
                    result.put("c_invoice_id", row.getInt(1));
                    result.put("documentno", row.getString(2));
                    result.put("docstatus", row.getString(3));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo consultar la factura de la OT.", e);
        }
        return result;
    }

    /** Confirma que la factura directa pertenece a la OT, su compañía y su organización. */
    private static void validateInvoiceReference(Properties ctx, PO order, String trx) {
        record(ctx, order, false);
        columns(ctx, "AJ_WorkshopOrder", false, "C_Invoice_ID");
        int direct = order.get_ValueAsInt("C_Invoice_ID");
        // A direct invoice must share the order's client and org, be a sales invoice, and link to
        // no order or to this one; COALESCE treats a null link as 0. A direct ID of 0 skips the
        // check.
        if (direct > 0 && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.C_Invoice "
                + "WHERE C_Invoice_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsSOTrx='Y' "
                + "AND COALESCE(AJ_WorkshopOrder_ID,0) IN(0,?)", direct,
                order.getAD_Client_ID(), order.getAD_Org_ID(), order.get_ID()) != 1) {
            throw new SecurityException("La factura vinculada no corresponde a esta OT, compañía y organización.");
        }
    }

    public static void event(Properties ctx, int orderId, String text, String trx) {
        // The order only needs read access and is not locked, while the event columns need write
        // access.
        PO order = requireOrder(ctx, orderId, trx, false, false);
        columns(ctx, "AJ_WorkshopEvent", true, "AJ_WorkshopOrder_ID", "Description");
        PO event = MTable.get(ctx, "AJ_WorkshopEvent").getPO(0, trx);
        // Client and org are copied from the order, so record() compares them as the order's own.
        event.set_ValueOfColumn("AD_Client_ID", order.getAD_Client_ID());
        event.setAD_Org_ID(order.getAD_Org_ID());
        event.set_ValueOfColumn("AJ_WorkshopOrder_ID", orderId);
        event.set_ValueOfColumn("Description", text);
        record(ctx, event, true);
        event.saveEx();
    }

    /**
     * Returns a fresh exception each time for callers to throw.
     */
    private static SecurityException denied() {
        return new SecurityException("Tu rol no tiene acceso a esta operación del taller.");
    }
}
