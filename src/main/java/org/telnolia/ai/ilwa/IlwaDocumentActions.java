/*
 * Builds a checked snapshot of a saved document and later gates running its DocAction process.
 * inspect validates the table name and checks that the table's model implements DocAction and has
 * an active tab in the window. It then checks field and record read rights and reads number,
 * status and update time through the scope predicate and role access SQL. The caller keeps that
 * Document and later passes it to requireNativeWorkflow with a process id. That call inspects
 * again, requires the same revision, and then checks write, record, column and process access.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRefList;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MWindow;
import org.compiere.process.DocAction;
import org.compiere.util.DB;

/** Resolves a saved document record and gates its native workflow process. */
public final class IlwaDocumentActions {
    public static final class Document {
        public final int tableId;
        public final int recordId;
        public final int windowId;
        public final String tableName;
        public final String number;
        public final String status;
        public final String statusName;
        public final String windowName;
        /**
         * Only read by sameRevision. Any save after inspect changes it and invalidates the
         * snapshot.
         */
        private final Timestamp updated;

        private Document(Properties ctx, int tableId, int recordId, int windowId, String tableName,
                String number, String status, Timestamp updated) {
            this.tableId = tableId;
            this.recordId = recordId;
            this.windowId = windowId;
            this.tableName = tableName;
            this.number = number;
            this.status = status;
            this.updated = updated;
            windowName = MWindow.get(ctx, windowId).getName();
            // The status label comes from the reference list on the table's DocStatus column. With
            // no reference or a blank label, statusName falls back to the raw status code.
            int reference = DB.getSQLValueEx(null, "SELECT AD_Reference_Value_ID FROM "
                    + "adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName='DocStatus' "
                    + "AND IsActive='Y'", tableId);
            String label = reference > 0
                    ? MRefList.getListName(ctx, reference, status) : null;
            statusName = label == null || label.isBlank() ? status : label;
        }

        /** Tells whether both describe the same record, window, update time and status. */
        public boolean sameRevision(Document other) {
            return other != null && tableId == other.tableId && recordId == other.recordId
                    && windowId == other.windowId
                    && Objects.equals(updated, other.updated)
                    && Objects.equals(status, other.status);
        }
    }

    private IlwaDocumentActions() {
    }

    public static Document inspect(Properties ctx, String tableName, int recordId, int windowId) {
        // The name is later joined into SQL text, so only letters, digits and underscores are
        // allowed, and AD_ tables are refused. recordId must be positive.
        if (tableName == null || !tableName.matches("[A-Za-z][A-Za-z0-9_]*")
                || tableName.startsWith("AD_") || recordId <= 0)
            throw new IllegalArgumentException("Abre un documento guardado para realizar esta acción.");
        AssistantSecurity.requireWindowRead(ctx, windowId);
        MTable table = MTable.get(ctx, tableName);
        Class<?> type = MTable.getClass(tableName);
        if (table == null || !table.isActive() || table.isView() || type == null
                || !DocAction.class.isAssignableFrom(type))
            throw new IllegalArgumentException("Este registro no dispone de acciones documentales nativas.");
        int tableId = table.getAD_Table_ID();
        // The table must have an active tab in the given window, so a readable window cannot be
        // used to reach unrelated documents.
        if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Tab "
                + "WHERE AD_Window_ID=? AND AD_Table_ID=? AND IsActive='Y'", windowId, tableId) < 1)
            throw new SecurityException("El documento no pertenece a la ventana autorizada.");
        String key = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column "
                + "WHERE AD_Table_ID=? AND IsKey='Y' AND IsActive='Y' AND ColumnSQL IS NULL", tableId);
        // The key column name is also concatenated into SQL, so it is checked against the same
        // pattern.
        if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]*"))
            throw new SecurityException("No se pudo verificar la clave del documento.");
        // Prefers IsSOTrx over IsReceipt. Null means the table has neither, and no window
        // direction check is made.
        String direction = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column "
                + "WHERE AD_Table_ID=? AND ColumnName IN ('IsSOTrx','IsReceipt') "
                + "AND IsActive='Y' AND ColumnSQL IS NULL ORDER BY CASE WHEN ColumnName='IsSOTrx' "
                + "THEN 0 ELSE 1 END FETCH FIRST 1 ROW ONLY", tableId);
        AssistantSecurity.requireFields(ctx, tableId, key, "DocumentNo", "DocStatus", "Updated");
        if (direction != null)
            AssistantSecurity.requireFields(ctx, tableId, direction);
        AssistantSecurity.requireRecordRead(ctx, tableId, recordId);
        // Only the record id is a bound parameter. The scope predicate and then the role access
        // SQL are added around the alias "d".
        String sql = "SELECT DocumentNo,DocStatus,Updated" + (direction == null ? "" : "," + direction)
                + " FROM adempiere." + tableName + " d WHERE " + key + "=? AND "
                + AssistantSecurity.scopePredicate(ctx, tableId, "d");
        MRole role = AssistantSecurity.requireRole(ctx);
        sql = role.addAccessSQL(sql, "d", true, false);
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            p.setQueryTimeout(3);
            p.setMaxRows(1);
            p.setInt(1, recordId);
            try (ResultSet r = p.executeQuery()) {
                if (!r.next())
                    throw new SecurityException("El documento no está disponible para este rol.");
                if (direction != null) {
                    // Column 4 is the direction flag. 'Y' requires the table's main window,
                    // anything else its purchase window. For example, an IsSOTrx='Y' order opened
                    // through the purchase window throws.
                    int required = "Y".equals(r.getString(4)) ? table.getAD_Window_ID()
                            : table.getPO_Window_ID();
                    if (required <= 0 || required != windowId)
                        throw new SecurityException("La ventana no corresponde al sentido de compra o venta del documento.");
                }
                return new Document(ctx, tableId, recordId, windowId, tableName,
                        r.getString(1), r.getString(2), r.getTimestamp(3));
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible verificar el documento.", ex);
        }
    }

    public static Document requireNativeWorkflow(Properties ctx, Document expected, int processId) {
        if (!AssistantCapabilities.ilwaExecute(ctx))
            throw new SecurityException("El nivel de Ilwa no permite ejecutar acciones.");
        // Inspects again with the stored identifiers. sameRevision then rejects the request if the
        // update time or status moved since the earlier inspect.
        Document live = inspect(ctx, expected.tableName, expected.recordId, expected.windowId);
        if (!expected.sameRevision(live))
            throw new SecurityException("El documento cambió. Repite la solicitud.");
        AssistantSecurity.requireWindowWrite(ctx, live.windowId);
        MRole role = AssistantSecurity.requireRole(ctx);
        if (!role.isTableAccess(live.tableId, false) || !role.isRecordAccess(live.tableId, live.recordId, false))
            throw new SecurityException("El rol no permite modificar este documento.");
        // The DocAction column must be linked to exactly this process. A mismatched processId
        // finds no column and fails below.
        int column = DB.getSQLValueEx(null, "SELECT AD_Column_ID FROM adempiere.AD_Column "
                + "WHERE AD_Table_ID=? AND ColumnName='DocAction' AND IsActive='Y' "
                + "AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL AND AD_Process_ID=?",
                live.tableId, processId);
        // Process access must be exactly TRUE, so both no entry and false are refused.
        if (column <= 0 || !role.isColumnAccess(live.tableId, column, false)
                || processId <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(processId)))
            throw new SecurityException("No tienes permiso para el proceso documental.");
        // Returns the freshly read document rather than the caller's snapshot.
        return live;
    }
}
