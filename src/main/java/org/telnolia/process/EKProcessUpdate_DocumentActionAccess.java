/*
 * For one client, cleans up the document action access of each of its roles in two SQL steps.
 * prepare reads the client ID. doIt loads every role of that client, then for each role runs a
 * DELETE followed by an UPDATE. Everything runs in the process transaction. On any SQL failure the
 * transaction is rolled back and an error message is returned, so later roles are not processed.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * EKProcessUpdate_DocumentActionAccess:
 * Para cada rol del cliente indicado, elimina los accesos de acción de documento
 * duplicados por nombre de tipo de documento (conserva el de mayor ID) y los
 * reasigna al tipo de documento del mismo nombre del cliente.
 */

public class EKProcessUpdate_DocumentActionAccess extends SvrProcess {
    /**
     * Stays 0 when the AD_Client_ID parameter is absent; the role query then runs for client 0.
     */
    private int p_Client_ID;

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();
        for (int i = 0; i < para.length; i++) {
            String name = para[i].getParameterName();
            if (name.equals("AD_Client_ID"))
                p_Client_ID = ((BigDecimal) para[i].getParameter()).intValue();
            else
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
        }
    }

    @Override
    protected String doIt() throws Exception {
        StringBuilder msg = new StringBuilder();
        List<Integer> role_ids = new ArrayList<>();
        String sqlRoleIds = "select AD_Role_ID from AD_Role where AD_Client_ID = ?";
        // try-with-resources closes the statement when the block ends, and closing a JDBC
        // statement also closes its result set.
        try (PreparedStatement pstmt = DB.prepareStatement(sqlRoleIds, get_TrxName())) {
            pstmt.setInt(1, p_Client_ID);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                role_ids.add(rs.getInt("AD_Role_ID"));
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error al obtener AD_Role_ID", e);
            return "Error al obtener AD_Role_ID: " + e.getMessage();
        }
        // With no roles for the client, the process returns before changing any access rows.
        if (role_ids.isEmpty()) {
            return "No se encontraron ad_client_id para copiar.";
        }
        // Borrar duplicados, conservando el tipo de documento máximo por nombre
        for (Integer Role_ID : role_ids) {

            try {
                // Per role, keep_rows holds the highest C_DocType_ID for each document type name
                // among that role's access rows, and every other row of the role is deleted. For
                // example, with rows for doc types 100 and 250 both named "Invoice", every row on
                // 250 stays and every row on 100 is removed. The role ID is bound twice, once for
                // the outer filter and once for the inner grouping.
                DB.executeUpdateEx(
                        "DELETE FROM AD_Document_Action_Access da " +
                                "\tWHERE da.AD_Role_ID = ? " +
                                "  AND NOT EXISTS ( " +
                                "      SELECT 1 " +
                                "      FROM (SELECT dt.name, MAX(dt.C_DocType_ID) AS max_doctype_id " +
                                "          \tFROM AD_Document_Action_Access da_inner JOIN C_DocType dt ON da_inner.C_DocType_ID = dt.C_DocType_ID "
                                +
                                "          \tWHERE da_inner.AD_Role_ID = ? " +
                                "\t\t\t\tGROUP BY dt.name " +
                                "      ) AS keep_rows " +
                                "      WHERE da.C_DocType_ID = keep_rows.max_doctype_id" +
                                ");",
                        new Object[] { Role_ID, Role_ID }, get_TrxName());

            } catch (Exception e) {
                log.log(Level.SEVERE, "Error al borrar AD_PrintFormat", e);
                // Rolls back the whole transaction, including the work done for earlier roles,
                // before the error message ends the process.
                DB.rollback(true, get_TrxName());
                return "Error al borrar AD_Document_Action_Access repetidos: " + e.getMessage();
            }
            // For this role's rows of the client, only rows whose doc type is the maximum for
            // their name, role and action list value are touched. Each of those rows is moved to
            // the smallest doc type of the client with the same name but a different ID. For
            // example, a row on 250 "Invoice" with client doc types 120 and 300 named "Invoice"
            // becomes 120. When no such doc type exists, or the role name matches '%Administracion
            // General%' case-insensitively, the subquery yields null and COALESCE keeps the
            // current value.
            String sql = "UPDATE adempiere.AD_Document_Action_Access da " +
                    " SET C_DocType_ID = COALESCE((SELECT min(dt2.C_DocType_ID) " +
                    " FROM adempiere.C_DocType dt " +
                    " JOIN adempiere.C_DocType dt2 ON dt.Name = dt2.Name " +
                    " LEFT JOIN adempiere.AD_Role ar ON da.AD_Role_ID = ar.AD_Role_ID " +
                    " WHERE dt2.AD_Client_ID = ? " +
                    " AND dt.C_DocType_ID <> dt2.C_DocType_ID " +
                    "  AND dt.C_DocType_ID = da.C_DocType_ID " +
                    " AND ar.Name NOT ILIKE '%Administracion General%'), da.C_DocType_ID) " +
                    " \tWHERE da.AD_Client_ID = ? and da.AD_Role_ID=? " +
                    " and da.C_DocType_ID in(select max(dt2.C_DocType_ID) " +
					"\t\t\t\t\t\t\tfrom AD_Document_Action_Access daa " +
					"\t\t\t\t\t\t\tjoin C_DocType dt2 ON daa.C_DocType_ID=dt2.C_DocType_ID " +
					"\t\t\t\t\t\t\twhere dt2.C_DocType_ID = daa.C_DocType_ID and daa.AD_Role_ID = da.AD_Role_ID " +
					"\t\t\t\t\t\t\tgroup by dt2.Name,daa.AD_Role_ID,daa.AD_Ref_List_ID)";


            // The order matches the placeholders: the client for the subquery, then the client and
            // role for the outer WHERE.
            Object[] params = new Object[] { p_Client_ID, p_Client_ID,Role_ID };
            try {
                // A failure here rolls back the transaction and stops the loop.
                DB.executeUpdateEx(sql, params, get_TrxName());
            } catch (Exception e) {
                log.log(Level.SEVERE, sql, e);
                DB.rollback(true, get_TrxName());
                return "Error al actualizar AD_Document_Action_Access: " + e.getMessage();
            }
        }
        // Reached only after both statements have run for every role without an exception.
        return "AD_Document_Action_Access actualizadas";
    }
}
