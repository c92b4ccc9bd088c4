/*
 * Replaces all items of the selected print format with copies of the items of a matching format in
 * the template client named by the TEMPLATE_CLIENT_ID system configuration. The target must have
 * IsEkCopy set, and its trimmed description, or its name when the description is blank, is the
 * text used to find the template. doIt finds the template with findTemplateByDescription, deletes
 * the target's items and then fills them again through copyItems, all in the process transaction.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MSysConfig;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.print.MPrintFormat;
import org.compiere.print.MPrintFormatItem;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Actualiza un AD_PrintFormat copiándose los AD_PrintFormatItem desde
 * un formato "plantilla" del cliente indicado en TEMPLATE_CLIENT_ID,
 * solo cuando el destino tiene IsEkCopy = Y.
 *
 * Emparejamiento:
 *  - AD_Table_ID
 *  - Descripción del destino → fallback Nombre del destino
 */
public class EKProcessRefreshPrintFormats extends SvrProcess {

    private static final String SC_TEMPLATE_CLIENT_ID = "TEMPLATE_CLIENT_ID";

    /**
     * Taken from the record the process is run on; the process reads no parameters.
     */
    private int p_AD_PrintFormat_ID;

    @Override
    protected void prepare() {
        p_AD_PrintFormat_ID = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        if (p_AD_PrintFormat_ID <= 0)
            return "No hay AD_PrintFormat seleccionado.";

        final Properties ctx = getCtx();
        final String trxName = get_TrxName();

        // 1) Cargar destino
        MPrintFormat targetPF = new MPrintFormat(ctx, p_AD_PrintFormat_ID, trxName);
        // A non-positive id after loading means the selected format could not be read.
        if (targetPF.getAD_PrintFormat_ID() <= 0)
            return "No se pudo cargar el Formato de Impresión destino.";

        // 2) Validar flag IsEkCopy = Y
        if (!targetPF.get_ValueAsBoolean("IsEkCopy"))
            return "Este formato no permite ser actualizado (IsEkCopy = N).";

        // 3) Tomar descripción (o nombre, si no hay descripción)
        String matchDesc = safeTrim(targetPF.getDescription());
        // A description of only spaces trims to empty, so the name is used instead.
        if (matchDesc == null || matchDesc.isEmpty()) {
            matchDesc = safeTrim(targetPF.getName());
        }
        if (matchDesc == null || matchDesc.isEmpty())
            return "El PrintFormat destino no tiene Descripción ni Nombre para emparejar.";

        // 4) Obtener cliente plantilla
        int templateClientId = MSysConfig.getIntValue(SC_TEMPLATE_CLIENT_ID, 0, Env.getAD_Client_ID(ctx));
        if (templateClientId <= 0)
            return "No hay SC_TEMPLATE_CLIENT_ID definido";

        // 5) Buscar formato plantilla por AD_Table_ID + descripción/nombre parecido
        MPrintFormat templatePF = findTemplateByDescription(targetPF.getAD_Table_ID(), templateClientId, matchDesc, trxName);
        if (templatePF == null)
            return "No se encontró en el cliente " + templateClientId +
                   " un PrintFormat estándar con descripción (o nombre) = '" + matchDesc + "' para AD_Table_ID=" + targetPF.getAD_Table_ID() + ".";

        if (templatePF.getAD_Table_ID() != targetPF.getAD_Table_ID())
            return "La plantilla no corresponde a la misma AD_Table_ID del destino.";

        // 6) Reemplazar items: borrar destino, copiar desde plantilla
        int deleted = DB.executeUpdateEx("DELETE FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID=?",
                new Object[]{ targetPF.getAD_PrintFormat_ID() }, trxName);
        log.info("Items borrados en destino: " + deleted);

        int inserted = copyItems(templatePF, targetPF, trxName);
        log.info("Items copiados desde plantilla: " + inserted);

        return "Formato actualizado desde cliente " + templateClientId +
               " por descripción='" + matchDesc + "'. Borrados: " + deleted + " | Insertados: " + inserted;
    }

    /**
     * Null is returned unchanged, so callers test both null and empty.
     */
    private static String safeTrim(String s) { return s == null ? null : s.trim(); }

    /**
     * Looks in the template client for an active format of the same table, excluding the target
     * itself, first by description and then by name. The match text is wrapped in % for a
     * case-insensitive ILIKE, so "Factura" matches the description "Factura Cliente"; any % or _
     * inside the text also acts as a wildcard. When several formats match, the default one wins,
     * then the most recently updated.
     */
    private MPrintFormat findTemplateByDescription(int tableId, int clientId, String matchDesc, String trxName) {
        // 1) Intentar por DESCRIPCIÓN parecida, sin distinguir mayúsculas ("ILIKE %desc%")
        MPrintFormat pf = new Query(getCtx(), MPrintFormat.Table_Name,
                "AD_Client_ID=? AND AD_Table_ID=? AND IsActive='Y' AND COALESCE(Description,'') ILIKE ? AND AD_PrintFormat_ID<>?",
                trxName)
            .setParameters(clientId, tableId, "%" + matchDesc + "%", p_AD_PrintFormat_ID)
            .setOrderBy("IsDefault DESC, Updated DESC")
            .first();
        if (pf != null) return pf;

        // 2) Fallback: por NOMBRE similar (si no hay descripción parecida)
        pf = new Query(getCtx(), MPrintFormat.Table_Name,
                "AD_Client_ID=? AND AD_Table_ID=? AND IsActive='Y' AND COALESCE(Name,'') ILIKE ? AND AD_PrintFormat_ID<>?",
                trxName)
            .setParameters(clientId, tableId, "%" + matchDesc + "%", p_AD_PrintFormat_ID)
            .setOrderBy("IsDefault DESC, Updated DESC")
            .first();
        // Null when neither the description nor the name matches.
        return pf;
    }

    /**
     * Copies each template item in SeqNo order into a new item of the target and returns how many
     * were saved.
     */
    private int copyItems(MPrintFormat templatePF, MPrintFormat targetPF, String trxName) throws Exception {
        int count = 0;
        final String sql = "SELECT * FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID=? ORDER BY SeqNo";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setInt(1, templatePF.getAD_PrintFormat_ID());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MPrintFormatItem src = new MPrintFormatItem(getCtx(), rs, trxName);
                    MPrintFormatItem dst = new MPrintFormatItem(getCtx(), 0, trxName);
                    // Client and organization are set from the target right after the copy, so the
                    // new items belong to the target's tenant whatever the template carries.
                    PO.copyValues(src, dst);                 // preserva campos (incluye IsPrinted, IsRelativePosition, etc.)
                    dst.setAD_PrintFormat_ID(targetPF.getAD_PrintFormat_ID());
                    dst.set_ValueOfColumn("AD_Client_ID", targetPF.getAD_Client_ID());
                    dst.setAD_Org_ID(targetPF.getAD_Org_ID());
                    dst.setIsActive(true);                   // asegurar activo
                    // An item with no positive sequence gets 10000 plus the copies already made,
                    // e.g. the third copied item (count 2) with SeqNo 0 gets 10002.
                    if (dst.getSeqNo() <= 0) dst.setSeqNo(10000 + count);
                    dst.saveEx();
                    count++;
                }
            }
        }
        // Equals the number of template items, since each saveEx either succeeds or throws.
        return count;
    }
}
