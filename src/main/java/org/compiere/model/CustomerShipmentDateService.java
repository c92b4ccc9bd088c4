/*
 * Changes the movement date and accounting date of one completed or closed customer shipment
 * inside a caller-supplied transaction, then reposts it. The main method first validates the input
 * and the session role. It then locks the shipment header and all its inventory transactions
 * without waiting, and checks that both the old and new accounting periods are open. After that it
 * rewrites the transaction dates, saves the header and reposts through the accounting Doc. A
 * thread-local holds the shipment during its save, so isAuthorizedDateChange can tell this save
 * apart from other saves on the same thread.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.acct.Doc;
import org.compiere.process.ChangeCustomerShipmentDate;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Authorizes and applies atomic two-date changes to one completed customer shipment. */
public final class CustomerShipmentDateService {
    /**
     * Holds the shipment instance being saved by changeAndRepost on the current thread. Readers
     * compare by identity, not equality.
     */
    private static final ThreadLocal<MInOut> DATE_CHANGE = new ThreadLocal<MInOut>();

    private CustomerShipmentDateService() { }

    public static void changeAndRepost(Properties ctx, int shipmentId, Timestamp movementDate, Timestamp dateAcct, String trxName) {
        if (movementDate == null || dateAcct == null)
            throw new AdempiereException("Debes indicar la fecha de movimiento y la fecha contable.");
        // Trx.get with false does not create a transaction, so a name with no live transaction is
        // rejected instead of running outside one.
        if (shipmentId <= 0 || trxName == null || trxName.trim().isEmpty() || Trx.get(trxName, false) == null)
            throw new AdempiereException("La entrega o la transacción no son válidas.");
        MRole role = requireRole(ctx, trxName);
        // NOWAIT makes a concurrently locked shipment fail at once instead of blocking. A shipment
        // of another client returns no row, and the result then differs from shipmentId.
        int locked = DB.getSQLValueEx(trxName,
                "SELECT M_InOut_ID FROM adempiere.M_InOut WHERE M_InOut_ID=? AND AD_Client_ID=? FOR UPDATE NOWAIT",
                shipmentId, Env.getAD_Client_ID(ctx));
        if (locked != shipmentId) throw new AdempiereException("La entrega no pertenece a la compañía activa.");
        MInOut shipment = new MInOut(ctx, shipmentId, trxName);
        requireAccess(ctx, shipment, role, trxName);
        if (!"CO".equals(shipment.getDocStatus()) && !"CL".equals(shipment.getDocStatus()))
            throw new AdempiereException("La entrega debe estar completada o cerrada.");
        if (!shipment.isProcessed() || shipment.isProcessing() || !shipment.isSOTrx()
                || !MInOut.MOVEMENTTYPE_CustomerShipment.equals(shipment.getMovementType()))
            throw new AdempiereException("El documento no es una entrega de cliente disponible.");
        MDocType docType = new MDocType(ctx, shipment.getC_DocType_ID(), trxName);
        // Both periods must be open: the current DateAcct because its postings are replaced, and
        // the new one because the postings move there.
        if (!MPeriod.isOpen(ctx, shipment.getDateAcct(), docType.getDocBaseType(),
                shipment.getAD_Org_ID(), trxName)
                || !MPeriod.isOpen(ctx, dateAcct, docType.getDocBaseType(),
                shipment.getAD_Org_ID(), trxName))
            throw new AdempiereException("El período contable original o nuevo está cerrado.");
        // Transaction rows are updated before the header is touched, so any failure there aborts
        // before the header values are set.
        updateTransactionDates(ctx, shipment, movementDate, role, trxName);
        if (!shipment.set_ValueNoCheck("MovementDate", movementDate)
                || !shipment.set_ValueNoCheck("DateAcct", dateAcct))
            throw new AdempiereException("No fue posible asignar las dos fechas de la entrega.");
        // The previous value is saved and restored rather than cleared. A nested change on the
        // same thread therefore gets its outer shipment back after the inner save.
        MInOut previous = DATE_CHANGE.get();
        DATE_CHANGE.set(shipment);
        try { shipment.saveEx(); } finally { if (previous == null) DATE_CHANGE.remove(); else DATE_CHANGE.set(previous); }

        MAcctSchema[] schemas = MAcctSchema.getClientAcctSchema(ctx, shipment.getAD_Client_ID(), trxName);
        if (schemas == null || schemas.length == 0)
            throw new AdempiereException("La compañía no tiene un esquema contable para recontabilizar la entrega.");
        // Posting covers every accounting schema of the client and is called with force false and
        // repost true. A null or blank result means success; any other text becomes the exception
        // message.
        Doc document = Doc.get(schemas, MInOut.Table_ID, shipmentId, trxName);
        if (document == null) throw new AdempiereException("No se encontró el contabilizador de la entrega.");
        String error = document.post(false, true);
        if (error != null && !error.trim().isEmpty()) throw new AdempiereException(error);
    }

    /**
     * True only while changeAndRepost is saving exactly this instance on the calling thread. A
     * different object loaded for the same record returns false.
     */
    public static boolean isAuthorizedDateChange(PO document) {
        return document != null && DATE_CHANGE.get() == document;
    }

    /**
     * The user-role link must be active and produce exactly one row. User, role and link must each
     * belong to system client 0 or the session client, and the role type must be 0 or 1. The
     * process is looked up among system records by value and class name, and the role needs
     * explicit access to it.
     */
    private static MRole requireRole(Properties ctx, String trxName) {
        int client = Env.getAD_Client_ID(ctx), user = Env.getAD_User_ID(ctx), roleId = Env.getAD_Role_ID(ctx);
        if (client <= 0 || user <= 0) throw new AdempiereException("La sesión no tiene una identidad válida.");
        if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
                + "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                + "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' AND u.IsActive='Y' AND r.IsActive='Y' "
                + "AND r.AD_Client_ID IN (0,?) AND u.AD_Client_ID IN (0,?) AND ur.AD_Client_ID IN (0,?) AND r.Type IN ('0','1')",
                user, roleId, client, client, client) != 1)
            throw new AdempiereException("El proceso requiere un rol administrador de tipo 0 o 1.");
        MRole role = MRole.get(ctx, roleId, user, true);
        int processId = DB.getSQLValueEx(trxName, "SELECT AD_Process_ID FROM adempiere.AD_Process "
                + "WHERE Value=? AND Classname=? AND IsActive='Y' AND AD_Client_ID=0",
                "AJ_ChangeCustomerShipmentDate", ChangeCustomerShipmentDate.class.getName());
        if (processId <= 0 || role == null || !Boolean.TRUE.equals(role.getProcessAccess(processId)))
            throw new AdempiereException("El rol no tiene permiso para cambiar la fecha de entrega.");
        return role;
    }

    /**
     * Requires the show-accounting flag and write access (read-only flag false) to the shipment
     * table, its client, organization, record and window. It also requires access to both date
     * columns and to the transaction table with its MovementDate column.
     */
    private static void requireAccess(Properties ctx, MInOut shipment, MRole role, String trxName) {
        MTable table = MTable.get(ctx, MInOut.Table_ID);
        int salesWindow = table.getAD_Window_ID();
        if (role == null || !role.isShowAcct() || !role.isTableAccess(MInOut.Table_ID, false)
                || !role.isClientAccess(shipment.getAD_Client_ID(), true)
                || !role.isOrgAccess(shipment.getAD_Org_ID(), true)
                || !role.isRecordAccess(MInOut.Table_ID, shipment.get_ID(), false)
                || salesWindow <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(salesWindow)))
            throw new AdempiereException("El rol no puede modificar esta entrega.");
        requireColumn(role, table, "MovementDate");
        requireColumn(role, table, "DateAcct");
        MTable transaction = MTable.get(ctx, MTransaction.Table_ID);
        if (!role.isTableAccess(MTransaction.Table_ID, false))
            throw new AdempiereException("El rol no puede actualizar los movimientos de inventario.");
        requireColumn(role, transaction, "MovementDate");
    }

    private static void requireColumn(MRole role, MTable table, String name) {
        MColumn column = table.getColumn(name);
        if (column == null || !role.isColumnAccess(table.get_ID(), column.getAD_Column_ID(), false))
            throw new AdempiereException("El rol no puede modificar el campo " + name + ".");
    }

    private static void updateTransactionDates(Properties ctx, MInOut shipment, Timestamp movementDate,
                                               MRole role, String trxName) {
        // Locks every inventory transaction of the shipment's lines in id order without waiting.
        // Each row is counted and checked for organization and record access before any update.
        String cursor = "SELECT t.M_Transaction_ID,t.AD_Org_ID FROM adempiere.M_Transaction t "
                + "JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=t.M_InOutLine_ID "
                + "WHERE l.M_InOut_ID=? AND l.AD_Client_ID=? AND t.AD_Client_ID=? "
                + "ORDER BY t.M_Transaction_ID FOR UPDATE OF t NOWAIT";
        int expected = 0;
        try (PreparedStatement statement = DB.prepareStatement(cursor, trxName)) {
            statement.setInt(1, shipment.get_ID()); statement.setInt(2, shipment.getAD_Client_ID());
            statement.setInt(3, shipment.getAD_Client_ID());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    expected++; int transactionId = rows.getInt(1);
                    if (!role.isOrgAccess(rows.getInt(2), true)
                            || !role.isRecordAccess(MTransaction.Table_ID, transactionId, false))
                        throw new AdempiereException("El rol no puede actualizar todos los movimientos de la entrega.");
                }
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible bloquear los movimientos de la entrega.", exception);
        }
        String update = "UPDATE adempiere.M_Transaction SET MovementDate=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                + "WHERE M_InOutLine_ID IN (SELECT M_InOutLine_ID FROM adempiere.M_InOutLine "
                + "WHERE M_InOut_ID=? AND AD_Client_ID=?) AND AD_Client_ID=?";
        int changed = DB.executeUpdateEx(update, new Object[] {movementDate, Env.getAD_User_ID(ctx),
                shipment.get_ID(), shipment.getAD_Client_ID(), shipment.getAD_Client_ID()}, trxName);
        // The update uses the same line and client filter as the locking cursor, so three locked
        // rows must give a count of three; any other count aborts. A shipment with no transactions
        // gives 0 and 0 and passes.
        if (changed != expected) throw new AdempiereException("No fue posible actualizar los movimientos de la entrega.");
    }
}
