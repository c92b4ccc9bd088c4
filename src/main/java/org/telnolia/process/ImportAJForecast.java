/*
 * Moves forecast rows from the I_AJ_Forecast staging table into AJ_Forecast with plain SQL.
 * prepare reads the client, the organization and a delete flag, falling back to the session's
 * client and organization. doIt can first delete staging rows that were already imported. It then
 * reads each unimported row for that client and organization and checks it with validateRow; a
 * failing row is recorded through markError, and a passing row updates the matching AJ_Forecast
 * row or inserts a new one. Each imported staging row is flagged and linked to its target, all in
 * the process transaction, and the result string reports the new, updated and failed counts.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ImportAJForecast extends SvrProcess {

    private int p_AD_Client_ID = 0;
    private int p_AD_Org_ID = 0;
    /**
     * Old imported rows are kept unless the parameter turns this on.
     */
    private boolean p_DeleteOldImported = false;

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();
        for (ProcessInfoParameter p : para) {
            String name = p.getParameterName();

            if ("AD_Client_ID".equalsIgnoreCase(name)) {
                if (p.getParameter() != null)
                    p_AD_Client_ID = ((BigDecimal) p.getParameter()).intValue();
            } else if ("AD_Org_ID".equalsIgnoreCase(name)) {
                if (p.getParameter() != null)
                    p_AD_Org_ID = ((BigDecimal) p.getParameter()).intValue();
            } else if ("DeleteOldImported".equalsIgnoreCase(name)) {
                if (p.getParameter() != null) {
                    // The flag can arrive as a Boolean or as a string; only Y, in either case,
                    // counts as true.
                    if (p.getParameter() instanceof Boolean)
                        p_DeleteOldImported = (Boolean) p.getParameter();
                    else
                        p_DeleteOldImported = "Y".equalsIgnoreCase(p.getParameter().toString());
                }
            }
        }

        // A missing or non-positive client or organization parameter is replaced by the context
        // value.
        if (p_AD_Client_ID <= 0)
            p_AD_Client_ID = Env.getAD_Client_ID(getCtx());

        if (p_AD_Org_ID <= 0)
            p_AD_Org_ID = Env.getAD_Org_ID(getCtx());
    }

    @Override
    protected String doIt() throws Exception {

        final String trxName = get_TrxName();
        final int adClientId = p_AD_Client_ID;
        final int adUserId = Env.getAD_User_ID(getCtx());
        // One timestamp is shared by every row written in this run.
        final Timestamp now = new Timestamp(System.currentTimeMillis());

        int imported = 0;
        int errors = 0;
        int updated = 0;

        // Rows already imported are removed first when the option is set.
        if (p_DeleteOldImported) {
            // Only rows already flagged as imported for this client and organization are removed;
            // pending and failed rows stay.
            DB.executeUpdateEx(
                "DELETE FROM I_AJ_Forecast WHERE I_IsImported='Y' AND AD_Client_ID=? AND AD_Org_ID=?",
                new Object[]{ p_AD_Client_ID, p_AD_Org_ID },
                trxName
            );
        }

        // Only rows not yet imported are read, so rows that failed and were marked N are retried
        // on each run.
        String sql =
            "SELECT I_AJ_Forecast_ID, Articulo, Codigo_DJ, Producto, Forecast, Mes, Anio, BPName " +
            "FROM I_AJ_Forecast " +
            "WHERE AD_Client_ID=? " +
            "  AND AD_Org_ID=? " +
            "  AND I_IsImported='N'";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, trxName);
            pstmt.setInt(1, p_AD_Client_ID);
            pstmt.setInt(2, p_AD_Org_ID);
            rs = pstmt.executeQuery();

            while (rs.next()) {

                int importId = rs.getInt("I_AJ_Forecast_ID");
                String articulo = rs.getString("Articulo");
                String codigoDJ = rs.getString("Codigo_DJ");
                String producto = rs.getString("Producto");
                BigDecimal forecast = rs.getBigDecimal("Forecast");
                // getInt yields 0 for a NULL column, and validateRow then reports an invalid month
                // or year.
                int mes = rs.getInt("Mes");
                int anio = rs.getInt("Anio");
                String bpName = rs.getString("BPName");

                // A non-null message means the row is counted as an error and AJ_Forecast is left
                // untouched.
                String errorMsg = validateRow(articulo, codigoDJ, producto, forecast, mes, anio, bpName);
                if (errorMsg != null) {
                    markError(importId, errorMsg, trxName);
                    errors++;
                    continue;
                }

                // UPSERT desde I_ -> AJ_ sin modelo
                // Clave lógica: AD_Client, AD_Org, Articulo, Codigo_DJ, Mes, Anio, BPName (sin distinguir mayúsculas ni espacios)
                Integer forecastId = DB.getSQLValue(trxName,
                    "SELECT AJ_Forecast_ID FROM AJ_Forecast " +
                    "WHERE AD_Client_ID=? " +
                    "  AND AD_Org_ID=? " +
                    "  AND Articulo=? " +
                    "  AND Codigo_DJ=? " +
                    "  AND Mes=? " +
                    "  AND Anio=? " +
					"  AND UPPER(TRIM(BPName)) = UPPER(TRIM(?))",
                    adClientId, p_AD_Org_ID, articulo, codigoDJ, mes, anio, bpName
                );

                // DB.getSQLValue returns -1 when no row matches, so only a found ID takes the
                // update path. BPName is compared trimmed and without case, while Articulo and
                // Codigo_DJ must match exactly.
                if (forecastId.intValue() > 0) {
                    // Overwrites Producto, Forecast and BPName with the staging values; the other
                    // key columns keep their values.
                    DB.executeUpdateEx(
                        "UPDATE AJ_Forecast " +
                        "SET Producto=?, Forecast=?, BPName=?, Updated=?, UpdatedBy=? " +
                        "WHERE AJ_Forecast_ID=?",
                        new Object[]{ producto, forecast, bpName, now, adUserId, forecastId },
                        trxName
                    );
                    updated++;

                    // Marking the staging row imported and clearing its error keeps it out of the
                    // next run's select.
                    DB.executeUpdateEx(
                        "UPDATE I_AJ_Forecast SET I_IsImported='Y', I_ErrorMsg=NULL, AJ_Forecast_ID=? " +
                        "WHERE I_AJ_Forecast_ID=?",
                        new Object[]{ forecastId, importId },
                        trxName
                    );
                    continue;
                }

                // INSERT nuevo
                int newId = DB.getSQLValue(trxName, "SELECT nextval('AJ_Forecast_Seq')");

                // Audit columns are filled from the shared timestamp and the session user, and the
                // record is marked active.
                DB.executeUpdateEx(
                    "INSERT INTO AJ_Forecast (" +
                    " AJ_Forecast_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
                    " Articulo, Codigo_DJ, Producto, Forecast, Mes, Anio, BPName" +
                    ") VALUES (" +
                    " ?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?" +
                    ")",
                    new Object[]{
                        newId, p_AD_Client_ID, p_AD_Org_ID, "Y", now, adUserId, now, adUserId,
                        articulo, codigoDJ, producto, forecast, mes, anio, bpName
                    },
                    trxName
                );

                DB.executeUpdateEx(
                    "UPDATE I_AJ_Forecast SET I_IsImported='Y', I_ErrorMsg=NULL, AJ_Forecast_ID=? " +
                    "WHERE I_AJ_Forecast_ID=?",
                    new Object[]{ newId, importId },
                    trxName
                );

                imported++;
            }

        } finally {
            DB.close(rs, pstmt);
        }

        return "Importación completada. Nuevos=" + imported +
                " Actualizados=" + updated +
                " Errores=" + errors;
    }

    /**
     * Returns the message of the first failing rule, checked in column order, or null when the row
     * is acceptable. Blank text counts as empty, the month must be 1 to 12 and the year positive.
     */
    private String validateRow(String articulo, String codigoDJ, String producto, BigDecimal forecast,
                               int mes, int anio, String bpName) {

        if (articulo == null || articulo.trim().isEmpty()) return "Artículo vacío";
        if (codigoDJ == null || codigoDJ.trim().isEmpty()) return "Código DJ vacío";
        if (producto == null || producto.trim().isEmpty()) return "Producto vacío";
        if (forecast == null) return "Forecast vacío";
        if (mes < 1 || mes > 12) return "Mes inválido";
        if (anio <= 0) return "Año inválido";
        if (bpName == null || bpName.trim().isEmpty()) return "BPName vacío";

        return null;
    }

    /**
     * Keeps the row unimported and stores the reason, so the row is read again on a later run.
     */
    private void markError(int importId, String msg, String trxName) {
        DB.executeUpdateEx(
            "UPDATE I_AJ_Forecast SET I_IsImported='N', I_ErrorMsg=? WHERE I_AJ_Forecast_ID=?",
            new Object[]{msg, importId},
            trxName
        );
    }
}
