package org.telnolia.process;

import org.compiere.print.MPrintFormat;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * Copies one print format to a chosen target client, or refreshes the existing copy there when
 * that copy is marked with isekcopy 'Y'.
 */
public class EKProcess__CopyAllPrintFormatsBetweenClients extends SvrProcess {

	

    private int p_PrintFormat_ID;       // Record_ID (debe ser un AD_PrintFormat_ID)
    private int p_TargetClientID;       // AD_Client_ID_Target (parámetro)
    private boolean p_TargetClientIDProvided; // para validar que se recibió el parámetro

    @Override
    protected void prepare() {
        p_PrintFormat_ID = getRecord_ID();
        for (ProcessInfoParameter p : getParameter()) {
            String name = p.getParameterName();
            // A null parameter value leaves the target unset, and doIt then rejects the run.
            if ("AD_Client_ID_Target".equalsIgnoreCase(name) && p.getParameter() != null) {
                p_TargetClientID = p.getParameterAsInt();
                p_TargetClientIDProvided = true;
            }
        }
    }

    @Override
    protected String doIt() throws Exception {
        if (p_PrintFormat_ID <= 0)
            return "No se recibió AD_PrintFormat_ID";
        if (!p_TargetClientIDProvided)
            return "Debe indicar el cliente destino (AD_Client_ID_Target)";

        StringBuilder sb = new StringBuilder();
        MPrintFormat pf = new MPrintFormat(getCtx(), p_PrintFormat_ID, get_TrxName());
        if (pf.get_ID() <= 0)
            return "No se encontró el PrintFormat con ID: " + p_PrintFormat_ID;

        int adTableId = pf.getAD_Table_ID();
        // Client 11 and the print format's own client are refused as targets.
        if (p_TargetClientID == 11 || p_TargetClientID == pf.getAD_Client_ID())
            return "Cliente destino inválido: " + p_TargetClientID;

        // A format without Description is matched by Name among the target's formats without one.
        boolean noDescription = pf.getDescription() == null || pf.getDescription().trim().isEmpty();
        String match = noDescription ? "name=? AND COALESCE(TRIM(description),'')=''" : "description=?";
        String matchValue = noDescription ? pf.getName() : pf.getDescription();
        String isekcopy = DB.getSQLValueString(get_TrxName(),
            "SELECT isekcopy FROM AD_PrintFormat WHERE " + match + " and AD_Table_ID=? AND ad_client_id=?",
            matchValue, adTableId, p_TargetClientID);

        // An existing copy is found by description (or name), table and client, the same key used
        // to read isekcopy.
        int to_AD_PrintFormat_ID = DB.getSQLValue(get_TrxName(),
            "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE " + match + " and AD_Table_ID=? AND ad_client_id=?",
            matchValue, adTableId, p_TargetClientID);

        int total = 0;
        try {
            // No existing copy: a new print format is created in the target client.
            if (to_AD_PrintFormat_ID <= 0) {
                // No existe en cliente destino: copiar
                MPrintFormat to_pf = MPrintFormat.copyToClient(getCtx(), p_PrintFormat_ID, p_TargetClientID);
                to_pf.setName(stripClientArrowPrefix(to_pf.getName())); // limpia prefijo "X -> " si quedó
                to_pf.saveEx();
                addLog("Copiado: " + to_pf.getName() + " #" + to_pf.getItemCount());
                total++;
            } else if ("Y".equalsIgnoreCase(isekcopy)) {
                // Existe y está marcado para actualizar 
                DB.executeUpdate("DELETE FROM AD_PrintFormatItem_Trl WHERE AD_PrintFormatItem_ID IN (SELECT AD_PrintFormatItem_ID FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID=?)",to_AD_PrintFormat_ID,false,get_TrxName());
                DB.executeUpdate("DELETE FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID=?",to_AD_PrintFormat_ID,false,get_TrxName());

                MPrintFormat to_pf = MPrintFormat.copy(getCtx(), p_PrintFormat_ID, to_AD_PrintFormat_ID);
                to_pf.setName(stripClientArrowPrefix(to_pf.getName())); // limpia prefijo "X -> " si quedó
                to_pf.saveEx();
                addLog("Actualizado: " + to_pf.getName() + " #" + to_pf.getItemCount());
                total++;
            } else {
                // Existe y NO está marcado: no se actualiza
                addLog("Ya existe en el cliente destino y no tiene isekcopy='Y'. No se actualiza.");
            }
            // The commit covers the deletes and the copy together. Any failure rolls both back and
            // rethrows the error.
            DB.commit(true, get_TrxName());
        } catch (Exception ex) {
            DB.rollback(true, get_TrxName());
            throw ex;
        }

        sb.append("Total de AD_PrintFormat copiados/actualizados: ").append(total);
        return sb.toString();
    }

    /**
     * Removes everything up to and including the first "->" and the spaces after it. Example:
     * "ACME -> Invoice" becomes "Invoice". A name with no "->" is returned unchanged.
     */
    private static String stripClientArrowPrefix(String name) {
        // Quita un prefijo del tipo "<Cliente> -> " al inicio del nombre
        return name.replaceFirst("^[^>]+->\\s*", "");
    }

}
