package org.telnolia.process;

import java.util.logging.Level;

import org.compiere.model.MSysConfig;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * Proceso para reiniciar (resetear) los límites de crédito de los socios de negocio
 * en base a una SysConfig que indica el cliente (tenant) a procesar.
 *
 * La SysConfig esperada es: EK_RESET_CREDITLIMIT_CLIENT_ID
 *
 * Realiza un UPDATE directo en C_BPartner para poner so_creditlimit en cero
 * y socreditstatus en 'X'
 */
public class EKProcessResetCreditLimit extends SvrProcess
{
    /** Nombre de la SysConfig que contiene el AD_Client_ID objetivo */
    private static final String SYS_CFG_KEY = "EK_RESET_CREDITLIMIT_CLIENT_ID";

    @Override
    protected void prepare()
    {
        // Sin parámetros; todo se resuelve desde SysConfig
    }

    @Override
    protected String doIt() throws Exception
    {
        // 1) Leer AD_Client_ID desde la SysConfig EK_RESET_CREDITLIMIT_CLIENT_ID
        int clientID = MSysConfig.getIntValue(SYS_CFG_KEY, 0, getAD_Client_ID());
        if (clientID <= 0)
            return "Error: no se encontró System Config '" + SYS_CFG_KEY + "'";

        log.info("Reiniciando límite de crédito para AD_Client_ID=" + clientID);

        // 2) SQL para actualizar los socios clientes del cliente
        String sql = "UPDATE C_BPartner SET so_creditlimit = 0, "
                   + "    socreditstatus = 'X' "
                   + "WHERE IsCustomer='Y' AND AD_Client_ID = ?";

        int updated = 0;
        try
        {
            updated = DB.executeUpdateEx(sql, new Object[]{clientID}, get_TrxName());
            // Commits immediately, so the reset persists even if the process later fails; on error
            // it rolls back and returns the message instead of throwing.
            commitEx();
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Error al actualizar socios", e);
            rollback();
            return "Error: " + e.getMessage();
        }

        return "Socios actualizados: " + updated + " (Cliente: " + clientID + ")";
    }
}
