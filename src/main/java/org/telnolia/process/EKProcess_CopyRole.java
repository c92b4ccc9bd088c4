/*
 * Runs on a selected role record and, for each client found in ad_client, either creates a
 * counterpart role or, when the counterpart already exists and has isekcopy 'Y', adds any access
 * rows it lacks. Access rows are copied table by table through an INSERT ... SELECT string whose
 * optional columns are chosen per table, so one statement shape serves all seven tables of the two
 * parallel arrays. The record id read in prepare must be set before doIt runs, since every SELECT
 * picks source rows by it. An insert failure rolls back the shared transaction and returns at
 * once, which also undoes work already done for earlier clients.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Copies a role's access rows from the client that owns it to every other client, matching target
 * roles by description (or, when it has none, by the copied name among the roles without one).
 * Everything runs in the process transaction and is committed once at the end.
 */
public class EKProcess_CopyRole extends SvrProcess {

    /**
     * Source role id, taken from the launching record and concatenated into the generated SQL to
     * select the source access rows.
     */
    private int p_Role_ID;

    @Override
    protected void prepare() {
        p_Role_ID = getRecord_ID(); // Obtiene el ID del registro seleccionado (el rol origen)
    }

    @Override
    protected String doIt() throws Exception {
        StringBuilder resultMessage = new StringBuilder("Resumen de inserciones:\n");
        MRole rol = new MRole(getCtx(), p_Role_ID, get_TrxName());

        // Tablas y colunas a copiar    
        String[] tables = { "AD_Window_Access", "AD_Process_Access", "AD_Dashboard_Access", "AD_Document_Action_Access", "AD_Workflow_Access", "AD_Browse_Access", "AD_Role_Included" };
        // Parallel to tables: index i gives the key column of tables[i], so both arrays must keep
        // the same length and order; e.g. index 3 pairs AD_Document_Action_Access with
        // C_DocType_ID.
        String[] keycolumns = { "AD_Window_ID", "AD_Process_ID", "PA_DashboardContent_ID", "C_DocType_ID", "AD_Workflow_ID", "AD_Browse_ID", "Included_Role_ID" };

        // Obtener ad_client_id desde la base
        List<Integer> client_ids = new ArrayList<>();
        // The source role's own client is excluded through the parameter, together with the fixed
        // ids 11 and 0, so the role is not copied back onto its own client.
        String sqlClientIds = "SELECT ad_client_id FROM ad_client WHERE ad_client_id NOT IN (11, 0, ?)";
        try (PreparedStatement pstmt = DB.prepareStatement(sqlClientIds, get_TrxName())) {
            pstmt.setInt(1, rol.getAD_Client_ID());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                client_ids.add(rs.getInt("ad_client_id"));
            }
        } catch (Exception e) {
            // Only a read has happened so far, so returning without a rollback leaves nothing
            // half-written.
            log.log(Level.SEVERE, "Error al obtener ad_client_id", e);
            return "Error al obtener ad_client_id: " + e.getMessage();
        }

        // With no target client there is nothing to copy, and the method returns before reaching
        // the commit.
        if (client_ids.isEmpty()) {
            return "No se encontraron ad_client_id para copiar.";
        }

        // Per-table flags, reassigned for each table in both branches, that decide which optional
        // columns join the INSERT and SELECT lists.
        boolean column_SeqNo;
        boolean column_ref_list;
        boolean column_IsReadWrite;

        // Log sequence for addLog, shared by both branches and all clients so each entry gets its
        // own number.
        int action = 0;
        // The same transaction as the lookups, so the inserts can see the role saved just before
        // them.
        String trxName = get_TrxName();
        try {
            // Recorrer cada ad_client_id
            for (Integer Client_ID : client_ids) {
                // Target roles are matched by description, not by name, because the copied name
                // gets a client prefix; a source role without a description matches by that
                // prefixed name among the roles without one. A result of zero or less means no
                // matching role exists yet.
                boolean noDescription = rol.getDescription() == null || rol.getDescription().trim().isEmpty();
                // Example: with no description and source name Admin, a role in a client whose
                // value is C1 matches only if it is named 'C1 -> Admin' and its description is
                // blank.
                String match = noDescription ? "name= (select value from ad_client c where c.ad_client_id=ad_role.ad_client_id) || ' -> ' || ? and coalesce(trim(description),'')=''" : "description= ?";
                String matchValue = noDescription ? rol.getName() : rol.getDescription();
                int to_role_id = DB.getSQLValue(get_TrxName(),
                    "select ad_role_ID from ad_role where " + match + " and ad_client_id= ?",
                    matchValue, Client_ID);

                if (to_role_id <= 0) {
                    // The target client's value becomes the name prefix; e.g. value C1 and source
                    // name Admin give 'C1 -> Admin'.
                    String toclient_value = DB.getSQLValueString(get_TrxName(),
                        "select value from ad_client where ad_client_id= ?", Client_ID);

                    // The new role takes every value of the source role. Only the client and the
                    // name are changed, so the description (or, without one, the name) matches on
                    // the next run.
                    MRole to_rol = new MRole(getCtx(), 0, get_TrxName());
                    PO.copyValues(rol, to_rol);
                    // Overrides the client so the new role belongs to the target client rather
                    // than the source's.
                    to_rol.set_ValueOfColumn("AD_Client_ID", Client_ID);
                    to_rol.setName(toclient_value + " -> " + rol.getName());
                    // saveEx throws on failure, which reaches the outer catch and rolls back
                    // everything inserted for earlier clients.
                    to_rol.saveEx();

                    // Access rows are inserted for the new role only when it is flagged manual;
                    // otherwise only a line is added to the summary.
                    if (!to_rol.isManual()) {
                        resultMessage.append("Rol Cliente " + Client_ID + "Creado. ");
                    } else {
                        // Recorrer cada tabla para insertar registros
                        for (int i = 0; i < tables.length; i++) {
                            String table = tables[i];
                            String keycolumn = keycolumns[i];

                            // Dashboard, document-action and included-role rows get no IsReadWrite
                            // column; only AD_Role_Included carries SeqNo, and only
                            // AD_Document_Action_Access carries ad_ref_list_id.
                            column_IsReadWrite = true;
                            if (table.equals("AD_Document_Action_Access") || table.equals("AD_Role_Included") || table.equals("AD_Dashboard_Access"))
                                column_IsReadWrite = false;

                            column_SeqNo = false;
                            if (table.equals("AD_Role_Included"))
                                column_SeqNo = true;

                            column_ref_list = false;
                            if (table.equals("AD_Document_Action_Access"))
                                column_ref_list = true;

                            // Construcción de la sentencia SQL dinámicamente
                            String sql = "INSERT INTO " + table + " (AD_Client_ID, AD_Org_ID, Created, CreatedBy, Updated, UpdatedBy, AD_Role_ID, " + keycolumn + ", isActive";

                            // Optional columns are appended in the same order here and in the
                            // SELECT list below, so each value lands in its column; the two
                            // sequences must stay aligned.
                            if (column_SeqNo)
                                sql += ", SeqNo ";
                            if (column_IsReadWrite)
                                sql += ", isReadWrite";
                            if (column_ref_list)
                                sql += ", ad_ref_list_id";

                            sql += ") ";
                            // Constant values: the target client, org 0, the timestamps, the
                            // context user as creator and updater, and the new role's id, which
                            // exists because saveEx has just run.
                            sql += "SELECT " + Client_ID + ", 0, getdate(), " + Env.getAD_User_ID(Env.getCtx()) + ", getdate(), " + Env.getAD_User_ID(Env.getCtx()) + ", " + to_rol.getAD_Role_ID();

                            // Document types belong to a client, so the target's C_DocType_ID is
                            // taken from the name join below instead of copying the source id.
                            if (table.equals("AD_Document_Action_Access"))
                                sql += ",dt2.C_DocType_ID ";
                            else
                                sql += ", " + keycolumn;

                            sql += ", t1.IsActive ";
                            if (column_SeqNo)
                                sql += ", SeqNo ";
                            if (column_IsReadWrite)
                                sql += ", isReadWrite ";
                            if (column_ref_list)
                                sql += ", ad_ref_list_id ";

                            // The left join plus 'is not null' keeps only source rows whose
                            // document type name also exists in the target client; e.g. a source
                            // type named 'Standard Order' with no same-named type in the target is
                            // skipped.
                            if (table.equals("AD_Document_Action_Access"))
                                sql += " from AD_Document_Action_Access t1 "
                                    + " join C_DocType dt ON t1.C_DocType_ID=dt.C_DocType_ID "
                                    + " left join C_DocType dt2 ON dt.Name=dt2.Name and dt2.ad_Client_ID=" + Client_ID
                                    + " where dt2.C_DocType_ID is not null and t1.AD_Role_ID= " + p_Role_ID
                                    + " and t1.AD_Client_ID=" + rol.getAD_Client_ID();
                            else
                                sql += " FROM " + table + " t1 WHERE AD_Role_ID = " + p_Role_ID + " and ad_Client_ID=" + rol.getAD_Client_ID();

                            // Ejecutar la sentencia
                            try {
                                // executeUpdateEx throws on an SQL error, sending control to the
                                // catch; the returned row count is logged per table and client.
                                int noInserted = DB.executeUpdateEx(sql, trxName);
                                addLog(action++, null, new BigDecimal(noInserted),
                                    "Registros insertados en " + table + " para AD_Client_ID = " + Client_ID);

                                resultMessage.append("Tabla: ").append(table)
                                    .append(", Cliente: ").append(Client_ID)
                                    .append(", Registros insertados: ").append(noInserted).append("\n");
                            } catch (Exception e) {
                                log.log(Level.SEVERE, "Error al insertar registros en " + table, e);
                                // Rolling back the whole transaction also undoes rows from
                                // previous tables and clients, and the return skips the commit.
                                DB.rollback(true, trxName);
                                return "Error al insertar registros en " + table + ": " + e.getMessage();
                            }
                        }
                    }
                    // A role created in this pass gets no isekcopy check, so the loop moves on to
                    // the next client.
                    continue;
                }
                // Verificar si isekcopy = 'Y' y, de ser así, copiar registros de accesos adicionales
                String isekcopy = DB.getSQLValueString(get_TrxName(),
                    "select isekcopy from ad_role where " + match + " and ad_client_id= ?",
                    matchValue, Client_ID);
                // An existing role is topped up only when its isekcopy is 'Y'; null or any other
                // value leaves it untouched.
                if ("Y".equals(isekcopy)) {
                    for (int i = 0; i < tables.length; i++) {
                        String table = tables[i];
                        String keycolumn = keycolumns[i];
                        String insertSql = "INSERT INTO " + table + " (AD_Client_ID, AD_Org_ID, Created, CreatedBy, Updated, UpdatedBy, AD_Role_ID, " + keycolumn + ", IsActive";
                        // The same per-table flags as the creation branch, written as single
                        // expressions.
                        column_SeqNo = table.equals("AD_Role_Included");
                        column_IsReadWrite = !(table.equals("AD_Document_Action_Access") || table.equals("AD_Role_Included") || table.equals("AD_Dashboard_Access"));
                        column_ref_list = table.equals("AD_Document_Action_Access");

                        if (column_SeqNo)
                            insertSql += ", SeqNo";
                        if (column_IsReadWrite)
                            insertSql += ", IsReadWrite";
                        if (column_ref_list)
                            insertSql += ", ad_ref_list_id ";

                        // to_role_id here is the existing role found by the match query above.
                        insertSql += ") SELECT " + Client_ID + ", 0, getdate(), " + Env.getAD_User_ID(getCtx()) + ", getdate(), " + Env.getAD_User_ID(getCtx()) + ", " + to_role_id;

                        if (table.equals("AD_Document_Action_Access"))
                            insertSql += " , dt2.C_DocType_ID ";
                        else
                            insertSql += ", " + keycolumn;

                        insertSql += ", t1.IsActive";
                        if (column_SeqNo)
                            insertSql += ", SeqNo";
                        if (column_IsReadWrite)
                            insertSql += ", IsReadWrite";
                        if (column_ref_list)
                            insertSql += ", ad_ref_list_id";

                        // Condición para evitar duplicados en cada caso
                        if (table.equals("AD_Document_Action_Access")) {
                            insertSql += " from AD_Document_Action_Access t1 "
                                + " join C_DocType dt ON t1.C_DocType_ID=dt.C_DocType_ID "
                                + " left join C_DocType dt2 ON dt.Name=dt2.Name and dt2.ad_Client_ID=" + Client_ID
                                + " where dt2.C_DocType_ID is not null and t1.AD_Role_ID= " + p_Role_ID
                                + " and t1.AD_Client_ID=" + rol.getAD_Client_ID()
                                + " AND NOT EXISTS (SELECT 1 FROM AD_Document_Action_Access sub \t\t\t\tWHERE sub.AD_Role_ID = " + to_role_id
                                + " and sub.ad_Client_ID=" + Client_ID + " AND dt2.C_DocType_ID = sub.C_DocType_ID";
                        } else {
                            // Other tables treat a row as a duplicate when the target role already
                            // has the same key column value.
                            insertSql += " FROM " + table + " t1 WHERE AD_Role_ID = " + p_Role_ID
                                + " AND NOT EXISTS (SELECT 1 FROM " + table
                                + " sub  WHERE sub.AD_Role_ID = " + to_role_id
                                + " AND t1." + keycolumn + " = sub." + keycolumn;
                        }
                        // Document-action rows differ by document type and action, so the
                        // duplicate test also compares ad_ref_list_id; e.g. a role that already
                        // has the same type and action pair skips that source row.
                        if (column_ref_list) {
                            insertSql += " and t1.ad_ref_list_id=sub.ad_ref_list_id";
                        }
                        // Closes the NOT EXISTS subquery opened in either branch above; adding the
                        // ref-list condition relies on the subquery still being open.
                        insertSql += ")";

                        try {
                            int noInserted = DB.executeUpdateEx(insertSql, trxName);
                            addLog(action++, null, new BigDecimal(noInserted),
                                "Accesos adicionales insertados en " + table + " para AD_Client_ID = " + Client_ID);
                            resultMessage.append("Tabla: ").append(table)
                                .append(", Cliente: ").append(Client_ID)
                                .append(", Registros adicionales insertados: ").append(noInserted).append("\n");
                        } catch (Exception e) {
                            log.log(Level.SEVERE, "Error al insertar accesos adicionales en " + table, e);
                            DB.rollback(true, trxName);
                            return "Error al insertar accesos adicionales en " + table + ": " + e.getMessage();
                        }
                    }
                }
            }
            // Reached only when no insert failed; each failure path above rolls back and returns
            // instead.
            DB.commit(true, trxName);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error general durante la copia de permisos", e);
            // Catches failures outside the insert blocks, such as saveEx while creating a role,
            // and undoes all work done for every client.
            DB.rollback(true, trxName);
            return "Error durante la copia de permisos: " + e.getMessage();
        }

        // The summary lists per-table insert counts in the order the clients were processed.
        return resultMessage.toString();
    }

}
