/*
 * Tracks which sales order each provider order was imported into, using the AJ_HubSaleLink table.
 * existing runs before an import and returns the already linked order or 0; record runs after the
 * order is saved and inserts one row per external order id in the same transaction. Both first
 * call require, then confirm that the connection matches the context's client and org and that
 * between 1 and 100 ids are given. Provider values are always bound as parameters; only the count
 * of placeholders is built into the SQL text.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.util.DB;

/** Guards and parameterizes the hub sale-order link table without concatenating provider data. */
public final class HubSalesLinks {
    public static final String TABLE = "AJ_HubSaleLink";

    /**
     * Every column here must pass the role's column access check in require.
     */
    private static final String[] COLUMNS = {
            "AJ_HubSaleLink_ID", "AD_Client_ID", "AD_Org_ID", "IsActive", "Created", "CreatedBy",
            "Updated", "UpdatedBy", "ProviderCode", "SourceAccount", "ExternalOrderID",
            "GroupKey", "SnapshotHash", "C_Order_ID", "AJ_HubConnection_ID" };

    private HubSalesLinks() {}

    /** Checks that the link table and its sequence are installed and that the role has column access to read and write it. */
    static void require(Properties ctx) {
        HubPolicy.require(ctx, true);
        // to_regclass returns null for a missing relation, so the CASE yields 1 only when both the
        // table and its sequence exist.
        if (DB.getSQLValueEx(null, "SELECT CASE WHEN to_regclass('adempiere.aj_hubsalelink') IS NOT NULL"
                + " AND to_regclass('adempiere.aj_hubsalelink_seq') IS NOT NULL THEN 1 ELSE 0 END") != 1)
            throw new IllegalArgumentException("Falta instalar la trazabilidad de ventas del hub antes de importar.");
        // Column access is checked twice, once with false and once with true for the same column
        // list.
        HubPolicy.columns(ctx, TABLE, false, COLUMNS);
        HubPolicy.columns(ctx, TABLE, true, COLUMNS);
    }

    /** Returns the order already linked to these provider orders, or 0 if none, rejecting inaccessible or changed links. */
    static int existing(Properties ctx, HubTypes.Connection connection, String source, Set<String> ids,
            String group, String hash, String transaction) {
        require(ctx);
        // The transaction is required so the lookup runs on the same connection that record later
        // writes through.
        if (transaction == null || connection.clientId != org.compiere.util.Env.getAD_Client_ID(ctx)
                || connection.orgId != org.compiere.util.Env.getAD_Org_ID(ctx) || ids.isEmpty() || ids.size() > 100)
            throw new SecurityException("No se puede consultar esta compra en la empresa y organización actuales.");
        org.compiere.model.MRole role = HubPolicy.require(ctx, true);
        int linkTable = HubPolicy.table(TABLE);
        java.util.Set<Integer> orders = new java.util.HashSet<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        boolean conflict = false;
        // LIMIT 101 is one more than the largest allowed id set.
        String sql = "SELECT AJ_HubSaleLink_ID,AD_Org_ID,C_Order_ID,ExternalOrderID,GroupKey,SnapshotHash FROM adempiere.AJ_HubSaleLink"
                + " WHERE AD_Client_ID=? AND ProviderCode=? AND SourceAccount=? AND ExternalOrderID IN ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ") ORDER BY AJ_HubSaleLink_ID LIMIT 101";
        try (PreparedStatement statement = org.compiere.util.Trx.get(transaction, false).getConnection()
                .prepareStatement(sql)) {
            statement.setQueryTimeout(30);
            statement.setInt(1, connection.clientId);
            statement.setString(2, connection.provider);
            statement.setString(3, source);
            // Parameters 1 to 3 are fixed, so the ids fill positions from 4 on: three ids use 4, 5
            // and 6.
            int position = 4;
            for (String id : ids) statement.setString(position++, id);
            try (java.sql.ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Any row the role cannot see by org or record access stops the whole lookup
                    // instead of being skipped.
                    if (!role.isOrgAccess(rows.getInt(2), false)
                            || !role.isRecordAccess(linkTable, rows.getInt(1), true))
                        throw new SecurityException("No tienes acceso al vínculo de una compra ya importada.");
                    int orderId = rows.getInt(3);
                    AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_Order"), orderId, transaction);
                    orders.add(orderId);
                    // A second row for the same external id marks a conflict.
                    if (!seen.add(rows.getString(4))) conflict = true;
                    // A row with a different group key, snapshot hash or org also marks a
                    // conflict.
                    conflict |= !group.equals(rows.getString(5)) || !hash.equals(rows.getString(6))
                            || connection.orgId != rows.getInt(2);
                }
            }
        } catch (java.sql.SQLException exception) {
            throw new IllegalStateException("No se pudo verificar la trazabilidad de la compra.", exception);
        }
        // No links means the sale was not imported yet, and the caller may create the order.
        if (orders.isEmpty()) return 0;
        // An order is returned only when all links point to one order, nothing conflicts and every
        // requested id is linked: ids {A,B} both linked to order 5 return 5; only A linked, or A
        // to 5 and B to 6, throw.
        if (orders.size() == 1 && !conflict && seen.equals(ids)) return orders.iterator().next();
        throw new ShopifyImportErrors.Functional("La compra cambió después de importarse o sus órdenes ya están "
                + "vinculadas a otra nota. Revisa los documentos existentes; no se creó un duplicado ni se modificó la venta.");
    }

    /** Inserts one link row per provider sale, binding each identity to this exact document. */
    static void record(Properties ctx, HubTypes.Connection connection, String source, Set<String> ids,
            String group, String hash, MOrder order, String transaction) {
        require(ctx);
        if (connection.clientId != org.compiere.util.Env.getAD_Client_ID(ctx)
                || connection.orgId != org.compiere.util.Env.getAD_Org_ID(ctx) || transaction == null
                || ids.isEmpty() || ids.size() > 100 || order.get_ID() <= 0
                || order.getAD_Client_ID() != connection.clientId || order.getAD_Org_ID() != connection.orgId)
            throw new SecurityException("No se puede vincular la compra con esta nota de venta.");
        // Write access to the order is required before any link row points to it.
        AssistantSecurity.requireRecordWrite(ctx, HubPolicy.table("C_Order"), order.get_ID(), transaction);
        org.compiere.model.MRole role = HubPolicy.require(ctx, true);
        int linkTable = HubPolicy.table(TABLE);
        for (String id : ids) {
            // Each id gets its own sequence value, and that value is checked before its row is
            // inserted.
            int linkId = DB.getSQLValueEx(transaction, "SELECT nextval('adempiere.aj_hubsalelink_seq')");
            if (linkId <= 0) throw new IllegalStateException("No se pudo numerar el vínculo de la compra. Revisa la instalación de trazabilidad del hub.");
            // The new link id must pass record read and write checks, and the connection's org
            // must allow write access.
            if (!role.isRecordAccess(linkTable, linkId, true) || !role.isRecordAccess(linkTable, linkId, false)
                    || !role.isOrgAccess(connection.orgId, true))
                throw new SecurityException("No tienes permiso para registrar la trazabilidad de esta compra.");
            // CreatedBy and UpdatedBy both take the current user; Created, Updated and IsActive
            // are not supplied in this insert.
            DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubSaleLink(AJ_HubSaleLink_ID,AD_Client_ID,AD_Org_ID,"
                            + "CreatedBy,UpdatedBy,ProviderCode,SourceAccount,ExternalOrderID,GroupKey,SnapshotHash,"
                            + "C_Order_ID,AJ_HubConnection_ID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] {linkId, connection.clientId, connection.orgId, org.compiere.util.Env.getAD_User_ID(ctx),
                    org.compiere.util.Env.getAD_User_ID(ctx), connection.provider, source, id, group, hash,
                    order.get_ID(), connection.id},
                    transaction);
        }
    }
}
