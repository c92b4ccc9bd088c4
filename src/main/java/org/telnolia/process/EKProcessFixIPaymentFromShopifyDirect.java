/*
 * Rewrites imported payment rows so each one points at an invoice and business partner instead of
 * the Shopify payment reference it was loaded with. One SQL query joins every active I_Payment row
 * of the client to the order whose ajc_shopifypayment equals its invoicedocumentno, ignoring case
 * and surrounding spaces. It then picks that order's earliest completed or closed active invoice
 * and reads the order's partner value. doIt walks the result, issues one UPDATE per row whose
 * invoice number or partner value differs exactly, all in the process transaction, and returns the
 * counters as a summary.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Ajusta I_Payment.invoicedocumentno y bpartnervalue desde la lógica de Shopify
 * (c_order.ajc_shopifypayment ⇄ c_invoice.c_order_id) SIN usar vistas.
 *
 * Toma la PRIMERA factura por c_order_id (dateinvoiced ASC, c_invoice_id ASC).
 * Mantiene mayúsculas/minúsculas del número de factura.
 * "Escanea todo" (sin filtros por rango/tipo/fecha).
 */
public class EKProcessFixIPaymentFromShopifyDirect extends SvrProcess {

    /**
     * Client chosen through the process parameter; 0 means doIt falls back to the context client.
     */
    private int p_AD_Client_ID = 0;

    @Override
    protected void prepare() {
        // Only AD_Client_ID is read, matched ignoring case; null entries, unnamed parameters and
        // null values are passed over.
        for (ProcessInfoParameter p : getParameter()) {
            if (p == null) continue;
            String name = p.getParameterName();
            if (name == null) continue;
            if ("AD_Client_ID".equalsIgnoreCase(name)) {
                if (p.getParameter() != null)
                    p_AD_Client_ID = ((Number) p.getParameter()).intValue();
            }
        }
    }

    @Override
    protected String doIt() throws Exception {
        final String trxName = get_TrxName();
        final int userId = getAD_User_ID();

        // A positive parameter wins over the session client; when neither is positive the process
        // stops before touching any row.
        final int clientId = (p_AD_Client_ID > 0 ? p_AD_Client_ID : Env.getAD_Client_ID(getCtx()));
        if (clientId <= 0) {
            String msg = "No Hay AD_Client_ID. No se realizaron cambios.";
            addLog(msg);
            return msg;
        }

        int scanned = 0;   // I_Payment revisados (tras el JOIN)
        int matched = 0;   // Coincidencias encontradas
        int updated = 0;   // Filas realmente actualizadas
        int skipped = 0;   // Sin cambio o WHERE no coincidió
        int errors  = 0;

        // SELECT “inline” (sin vistas):
        // PRIMERA factura por c_order_id + join por c_order.ajc_shopifypayment -> i_payment.invoicedocumentno
        final String sqlSelect =
            "WITH inv_choice AS ( "
          + "  SELECT o.c_order_id, i.c_invoice_id, i.documentno AS invoice_documentno, "
          + "         row_number() OVER (PARTITION BY o.c_order_id ORDER BY i.dateinvoiced ASC, i.c_invoice_id ASC) AS rn "
          + "  FROM adempiere.c_order o "
          + "  JOIN adempiere.c_invoice i ON i.c_order_id = o.c_order_id "
          + "  WHERE o.ad_client_id = ? "
          + "    AND i.docstatus IN ('CO','CL') "
          + "    AND i.isactive = 'Y' "
          + ") "
          + "SELECT ip.i_payment_id, "
          + "       ip.invoicedocumentno AS current_invoicedocumentno, "
          + "       ip.bpartnervalue     AS current_bpartnervalue, "
          + "       ic.invoice_documentno AS new_invoicedocumentno, "
          + "       bp.value              AS new_bpartnervalue "
          + "FROM adempiere.i_payment ip "
          + "JOIN adempiere.c_order o "
          + "  ON UPPER(BTRIM(o.ajc_shopifypayment)) = UPPER(BTRIM(ip.invoicedocumentno)) "
          + "JOIN inv_choice ic ON ic.c_order_id = o.c_order_id AND ic.rn = 1 "
          + "JOIN adempiere.c_bpartner bp ON bp.c_bpartner_id = o.c_bpartner_id "
          + "WHERE ip.ad_client_id = ? "
          + "  AND ip.invoicedocumentno IS NOT NULL "
          + "  AND ip.isactive = 'Y'";

        // Both columns are overwritten even when only one of them changed, and updatedby records
        // the user running the process.
        final String sqlUpdate =
            "UPDATE adempiere.i_payment "
          + "   SET invoicedocumentno = ?, "
          + "       bpartnervalue     = ?, "
          + "       updated           = now(), "
          + "       updatedby         = ? "
          + " WHERE i_payment_id      = ?";

        PreparedStatement psSel = null, psUpd = null;
        ResultSet rs = null;
        try {
            // Both placeholders get the same client: the first limits the orders and invoices
            // being ranked, the second limits the payment rows scanned.
            psSel = DB.prepareStatement(sqlSelect, trxName);
            psSel.setInt(1, clientId);
            psSel.setInt(2, clientId);
            rs = psSel.executeQuery();

            // Prepared once and reused for every row; all four parameters are rebound on each
            // pass.
            psUpd = DB.prepareStatement(sqlUpdate, trxName);

            while (rs.next()) {
                scanned++;

                int iPaymentId     = rs.getInt("i_payment_id");
                String curDocNo    = rs.getString("current_invoicedocumentno");
                String curBPVal    = rs.getString("current_bpartnervalue");
                String newDocNo    = rs.getString("new_invoicedocumentno");
                String newBPVal    = rs.getString("new_bpartnervalue");

                // Every row here has already passed the joins, so matched always ends equal to
                // scanned.
                matched++; // ya entraron por el JOIN

                // Comparison is exact, unlike the join. A row holding 'SH-1' for an order whose
                // first invoice is 'F-20' gets changeDoc true. Once rewritten to 'F-20', it only
                // reappears if some order's Shopify value is also 'F-20'.
                boolean changeDoc = !equalsNullSafe(curDocNo, newDocNo);
                boolean changeBP  = !equalsNullSafe(curBPVal, newBPVal);

                if (!changeDoc && !changeBP) {
                    skipped++;
                    continue;
                }

                try {
                    // Null values are bound with setNull typed as VARCHAR rather than passed to
                    // setString.
                    if (newDocNo == null) psUpd.setNull(1, java.sql.Types.VARCHAR);
                    else                  psUpd.setString(1, newDocNo); // respeta mayúsculas/minúsculas

                    if (newBPVal == null) psUpd.setNull(2, java.sql.Types.VARCHAR);
                    else                  psUpd.setString(2, newBPVal);

                    psUpd.setInt(3, userId);
                    psUpd.setInt(4, iPaymentId);

                    // n is 0 when no row with that id exists at update time; that case is counted
                    // as skipped.
                    int n = psUpd.executeUpdate();

                    if (n > 0) updated += n;
                    else       skipped++;

                } catch (Exception rowEx) {
                    errors++;
                    addLog("Error actualizando I_Payment_ID=" + iPaymentId + " → " + rowEx.getMessage());
                    log.warning("Error I_Payment_ID=" + iPaymentId + ": " + rowEx.getMessage());
                    // Rethrowing stops the whole scan at the first failing row; the outer catch
                    // logs it and rethrows again, so no summary is returned.
                    throw rowEx;
                }
            }

        } catch (Exception e) {
            errors++;
            addLog("Excepción general en el proceso: " + e.getMessage());
            log.severe("EXC general: " + e.getMessage());
            throw e;
        } finally {
            // Runs on both success and failure, closing the cursor and both statements.
            DB.close(rs, psSel);
            DB.close(psUpd);
            rs = null; psSel = null; psUpd = null;
        }

        String summary = "Escaneados=" + scanned
                + " | Coincidencias=" + matched
                + " | Actualizados=" + updated
                + " | Sin cambio=" + skipped
                + " | Errores=" + errors;
        addLog(summary);
        return summary;
    }

    /**
     * Two nulls count as equal and a null against a value as different; otherwise the comparison
     * is case-sensitive, so 'Abc' and 'ABC' differ.
     */
    private static boolean equalsNullSafe(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b); // distingue mayúsculas/minúsculas
    }
}
