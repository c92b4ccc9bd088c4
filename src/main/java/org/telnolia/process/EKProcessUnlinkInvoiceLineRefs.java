/*
 * Clears Ref_InvoiceLine_ID on every invoice line of the current client that points to the invoice
 * line this process runs on. doIt counts those lines, writes each ID to the process log, and then
 * sets the reference to NULL in one UPDATE stamped with the current user. It returns both the
 * count found and the number of rows updated.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Desvincula (pone NULL) en Ref_InvoiceLine_ID de todas las líneas que referencian
 * la línea seleccionada (C_InvoiceLine_ID).
 */
public class EKProcessUnlinkInvoiceLineRefs extends SvrProcess {

    private int p_C_InvoiceLine_ID = 0;
    private int p_AD_Client_ID = 0;

    @Override
    protected void prepare() {
        // Línea seleccionada como registro del proceso
        p_C_InvoiceLine_ID = getRecord_ID();
        // Every query and the update are limited to the login client, so lines of other clients
        // are never counted or changed.
        p_AD_Client_ID = Env.getAD_Client_ID(getCtx());
    }

    @Override
    protected String doIt() throws Exception {
        // A missing record returns a message instead of throwing, so nothing is changed.
        if (p_C_InvoiceLine_ID <= 0)
            return "No se encontró línea de factura seleccionada.";

        // Conteo previo
        final String sqlCount =
            "SELECT COUNT(*) FROM C_InvoiceLine WHERE AD_Client_ID=? AND Ref_InvoiceLine_ID=?";
        // With no referencing lines the process returns before logging or updating anything.
        int count = DB.getSQLValue(get_TrxName(), sqlCount, p_AD_Client_ID, p_C_InvoiceLine_ID);

        if (count <= 0)
            return "La línea " + p_C_InvoiceLine_ID + " no tiene referencias activas.";

        // Listado de líneas referenciantes en el log del proceso
        final String sqlIds =
            "SELECT C_InvoiceLine_ID FROM C_InvoiceLine WHERE AD_Client_ID=? AND Ref_InvoiceLine_ID=?";
        // This only logs IDs; the statement and result set close through try-with-resources before
        // the update runs.
        try (PreparedStatement ps = DB.prepareStatement(sqlIds, get_TrxName())) {
            ps.setInt(1, p_AD_Client_ID);
            ps.setInt(2, p_C_InvoiceLine_ID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    addLog("Desvinculando línea referenciante: " + rs.getInt(1));
                }
            }
        }

        // Actualización en bloque
        final String sqlUpdate =
            "UPDATE C_InvoiceLine " +
            "   SET Ref_InvoiceLine_ID = NULL, " +
            "       Updated = NOW(), " +
            "       UpdatedBy = ? " +
            " WHERE AD_Client_ID=? AND Ref_InvoiceLine_ID=?";
        // The WHERE clause matches the count and list queries, so the same set of lines is cleared
        // in the same transaction.
        int updated = DB.executeUpdateEx(
            sqlUpdate,
            new Object[]{ Env.getAD_User_ID(getCtx()), p_AD_Client_ID, p_C_InvoiceLine_ID },
            get_TrxName()
        );

        return "Línea " + p_C_InvoiceLine_ID + " desvinculada. Referencias encontradas: "
               + count + ", actualizadas: " + updated;
    }
}
