/*
 * Sends each completed sales invoice whose target document type has EK_SIICode '39' and whose
 * DateInvoiced falls in a date range by running the process PROC_SEND_GD once per invoice. prepare
 * reads the parameters and fills in the missing dates. doIt first checks that the target process
 * exists and has a class name. It then loads the invoice IDs through loadBoletasPendientes and
 * starts one Java process per invoice with that invoice as the record. It returns one text that
 * holds the range, one line per invoice and the final OK and error counts.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.util.ProcessUtil;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MProcess;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Envía boletas (EK_SIICode='39') completadas (DocStatus='CO') 
 * usando el proceso AD 2000039.
 * Parámetros:
 *  - DateFrom, DateTo (campo DateInvoiced)
 *  - AD_Org_ID (opcional)
 *  - OnlyPaid (opcional, por defecto true): solo facturas pagadas
 *
 * Uso:
 * - Desde menú de proceso (sin registro), con parámetros (DateFrom/DateTo).
 * - Invoca programáticamente el proceso 2000039 por cada boleta.
 * 
 * Consideraciones:
 * - Omite facturas marcadas con EK_DescriptionFEL='DTE Enviado OK'
 * 
 */
public class EKProcessSendBoletasGDExpressByDate extends SvrProcess {

    /**
     * Used only to warn with the exception message when running the send process for one invoice
     * throws.
     */
    private static final CLogger log = CLogger.getCLogger(EKProcessSendBoletasGDExpressByDate.class);

    /**
     * Bound as-is as the lower limit of DateInvoiced; when absent, prepare sets it to the start of
     * the current day.
     */
    private Timestamp p_DateFrom;
    /**
     * Only its date part matters, because the query compares against the day after it, so the
     * whole To day is included.
     */
    private Timestamp p_DateTo;
    private int p_AD_Org_ID = 0;
    /**
     * Stays true when the parameter is absent or null; any non-null value that parseYesNoBoolean
     * does not read as yes turns it off.
     */
    private boolean p_OnlyPaid = true;

    // Proceso AD de envío
    private static final int PROC_SEND_GD = 2000039;

    @Override
    protected void prepare() {
        // Parameter names are matched case-insensitively, and names not listed here are ignored.
        for (ProcessInfoParameter p : getParameter()) {
            if ("DateFrom".equalsIgnoreCase(p.getParameterName())) {
                p_DateFrom = (Timestamp) p.getParameter();
            } else if ("DateTo".equalsIgnoreCase(p.getParameterName())) {
                p_DateTo = (Timestamp) p.getParameter();
            } else if ("AD_Org_ID".equalsIgnoreCase(p.getParameterName())) {
                p_AD_Org_ID = p.getParameterAsInt();
            } else if ("OnlyPaid".equalsIgnoreCase(p.getParameterName())) {
                // The raw parameter object goes through parseYesNoBoolean, so both the string "Y"
                // and a Boolean true enable the filter.
                p_OnlyPaid = parseYesNoBoolean(p.getParameter(), true);
            }
        }
        // Defaults: hoy si no vinieron
        if (p_DateFrom == null)
            p_DateFrom = TimeUtil.getDay(System.currentTimeMillis());
        // This must run after the DateFrom default, so when neither date is given both become
        // today and a single day is processed.
        if (p_DateTo == null)
            p_DateTo = p_DateFrom;
    }

    /**
     * Returns the default only for null; otherwise true only for "Y" or "true" in any case, or
     * exactly "1", so "N", "0" or "yes" all give false.
     */
    private boolean parseYesNoBoolean(Object value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        String v = String.valueOf(value).trim();
        return ("Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v) || "1".equals(v));
    }

    @Override
    protected String doIt() throws Exception {
        // Cargar proceso 2000039
        MProcess proc = MProcess.get(getCtx(), PROC_SEND_GD);
        // The target process is checked before the query runs, so a missing process or class name
        // aborts the run before any invoice is touched.
        if (proc == null || proc.get_ID() <= 0)
            throw new IllegalStateException("Proceso no existe.");
        if (proc.getClassname() == null || proc.getClassname().trim().isEmpty())
            throw new IllegalStateException("Proceso " + PROC_SEND_GD + " sin ClassName.");

        // Facturas a procesar (IDs)
        List<Integer> invoiceIds = loadBoletasPendientes(getCtx(), get_TrxName(), p_DateFrom, p_DateTo, p_AD_Org_ID, p_OnlyPaid);

        // Invoices skipped inside the loop count in neither total, so ok + error can be lower than
        // the number of invoices found.
        int ok = 0, error = 0;
        StringBuilder logMsg = new StringBuilder();
        // The range is printed from the raw Timestamps; a defaulted DateFrom is the start of
        // the current day.
        logMsg.append("Rango: ").append(p_DateFrom).append(" → ").append(p_DateTo).append("\n");
        logMsg.append("Solo pagadas: ").append(p_OnlyPaid ? "Sí" : "No").append("\n");
        logMsg.append("Boletas encontradas: ").append(invoiceIds.size()).append("\n\n");

        // Por cada factura → ejecutar el proceso 2000039 con Record_ID=C_Invoice_ID
        for (int invoiceId : invoiceIds) {
        	
        	// Each invoice is loaded again in this process's transaction, and only its status,
        	// document number and target type are read.
        	MInvoice inv = new MInvoice(getCtx(), invoiceId, get_TrxName());

            // Sales flag and DocStatus are checked again on the loaded record, and an invoice that
            // fails either check is skipped without any log line.
            if (!inv.isSOTrx() || !"CO".equals( inv.getDocStatus() )) 
            	continue;
            	
            // The document type is fetched only for its name, which appears in the log line for
            // this invoice.
            MDocType dt = MDocType.get(getCtx(), inv.getC_DocTypeTarget_ID());
            // A fresh ProcessInfo is built per invoice, so each log line shows only that run's
            // summary.
            ProcessInfo pi = new ProcessInfo(proc.getName(), proc.getAD_Process_ID());
            pi.setClassName(proc.getClassname());
            pi.setAD_Client_ID(Env.getAD_Client_ID(getCtx()));
            pi.setAD_User_ID(Env.getAD_User_ID(getCtx()));
            pi.setTable_ID(MInvoice.Table_ID);
            pi.setRecord_ID(invoiceId);
            // Table_ID and Record_ID point the child process at this one invoice; it is started
            // with a null Trx and managedTrx false.
            pi.setManagedTransaction(false);

            try {
            	// A false return counts as an error and a true return as OK; both record
            	// pi.getSummary() after the document number.
            	final boolean sent = ProcessUtil.startJavaProcess(getCtx(), pi, null, false);
                if (sent){
                	ok++;
                	logMsg.append("OK ").append( dt.getName() ).append(" N°").append(inv.getDocumentNo()).append(" → ").append( pi.getSummary() ).append("\n");
                }else {
                	error++;
                	logMsg.append("NO ").append( dt.getName() ).append(" N°").append(inv.getDocumentNo()).append(" → ").append( pi.getSummary() ).append("\n");
                }
            } catch (Exception e) {
                // A thrown exception is counted and logged, and the loop goes on with the next
                // invoice, so one failure does not stop the batch.
                error++;
                log.warning(e.getMessage());
                logMsg.append("💥 ").append( dt.getName() ).append(" N°").append( inv.getDocumentNo() ).append(" → ").append( e.getMessage() ).append("\n");
            }
        }

        logMsg.append("\nResumen final\n");
        logMsg.append("Enviadas OK: ").append(ok).append("\n");
        logMsg.append("Con error: ").append(error).append("\n");
        
        // The whole accumulated text becomes the process result shown to the user.
        return logMsg.toString();
    }

    /**
     * Selecciona boletas elegibles:
     *  - C_DocTypeTarget_ID -> EK_SIICode='39'
     *  - IsSOTrx = 'Y'
     *  - DocStatus = 'CO'
     *  - EK_DescriptionFEL distinto de 'DTE Enviado OK'
     *  - (opcional) IsPaid='Y'
     *  - Rango por DateInvoiced
     *  - Filtro de org si viene
     */
    private List<Integer> loadBoletasPendientes(Properties ctx, String trxName, Timestamp from, Timestamp to, int adOrgId, boolean onlyPaid) throws Exception {
        // IDs come back ordered by DateInvoiced and then DocumentNo, which sets the order in which
        // doIt sends them.
        final List<Integer> list = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();
        
        sql.append("SELECT i.C_Invoice_ID ")
           .append("FROM C_Invoice i ")
           .append("JOIN C_DocType dt ON dt.C_DocType_ID = i.C_DocTypeTarget_ID ")
           .append("WHERE i.IsActive='Y' ")
           .append("  AND i.IsSOTrx='Y' ")
           .append("  AND i.DocStatus='CO' ")
           .append("  AND COALESCE(dt.EK_SIICode,'')='39' ")
           .append("  AND i.DateInvoiced >= ? ")
           .append("  AND i.DateInvoiced < (?::date + 1) ")
           .append("  AND COALESCE(i.EK_DescriptionFEL,'') <> 'DTE Enviado OK' "); 
        // The org filter is added only for a positive ID, so 0 means all organisations.
        if (adOrgId > 0) sql.append(" AND i.AD_Org_ID=? ");
        // The paid filter adds no placeholder, so only the org filter shifts parameter positions.
        if (onlyPaid)    sql.append(" AND i.IsPaid='Y' ");
        sql.append(" ORDER BY i.DateInvoiced, i.DocumentNo ");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(sql.toString(), trxName);
            int idx = 1;
            pstmt.setTimestamp(idx++, from);
            pstmt.setTimestamp(idx++, to);
            // Binding must follow placeholder order: the two dates first, then the org only when
            // its clause was appended above.
            if (adOrgId > 0) pstmt.setInt(idx++, adOrgId);
            rs = pstmt.executeQuery();
            while (rs.next()) list.add(Integer.valueOf(rs.getInt(1)));
        } finally {
            // The result set and statement are closed even when the query throws, and the
            // exception still reaches doIt.
            DB.close(rs, pstmt);
        }
        return list;
    }
}
