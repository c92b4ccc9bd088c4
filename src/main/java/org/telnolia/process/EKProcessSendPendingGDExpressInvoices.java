/*
 * Runs the individual offline invoice sender for each completed sales invoice in a date range
 * whose offline fiscal status is still empty or pending. prepare turns the date, organization and
 * paid-only parameters into a Selection. doIt checks role access, confirms the GDEXPRESS handler,
 * finds the active sender process by class name, then runs it once per invoice through
 * GDExpressProcessRunner. Every run receives the same BatchRequest as its transient object, which
 * carries the selection for re-checking one invoice and a failed-probe map shared by the whole
 * batch. After each run the invoice's AJ_OfflineStatus is read back to classify it, and the
 * tallies become the summary.
 */
package org.telnolia.process;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.dte.DTEConfiguration;
import org.telnolia.process.gdexpress.GDExpressProcessRunner;
import org.compiere.model.MColumn;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MProcess;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfo;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Launches the individual GD Express sales-invoice sender for fiscal folios without a successful offline
 * fiscal-status update.
 */
public class EKProcessSendPendingGDExpressInvoices extends SvrProcess {
  /**
   * Set in prepare; doIt and every BatchRequest read it, so prepare must run first.
   */
  private Selection selection;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void prepare() {
    var from = (Timestamp) getParameter("DateFrom");
    var to = (Timestamp) getParameter("DateTo");
    // Only calendar dates are compared, so equal dates with any times pass and a single-day range
    // is valid.
    if (from == null
        || to == null
        || from.toLocalDateTime().toLocalDate().isAfter(to.toLocalDateTime().toLocalDate())) {
      throw new AdempiereException("Indique un rango válido de fechas de factura.");
    }
    // An organization id of 0 or less means no organization filter, both here and in find.
    selection =
        new Selection(
            from.toLocalDateTime().toLocalDate(),
            to.toLocalDateTime().toLocalDate(),
            getProcessInfo().getParameterAsInt("AD_Org_ID"),
            getProcessInfo().getParameterAsBoolean("OnlyPaid"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String doIt() throws SQLException {
    var ctx = getCtx();
    var batchProcessId = getProcessInfo().getAD_Process_ID();
    // All access and configuration checks run before any invoice is queried or sent.
    var role = AssistantSecurity.requireRole(ctx);
    requireBatchAccess(role, ctx, batchProcessId);
    requireGDExpress(ctx, get_TrxName());
    // Only a chosen organization is checked here; with no organization chosen, find checks each
    // row's organization instead.
    if (selection.organizationId() > 0 && !role.isOrgAccess(selection.organizationId(), true)) {
      throw new AdempiereException("El rol no tiene acceso de escritura a la organización seleccionada.");
    }
    // The sender is looked up among system-level (client 0) active processes by the class name of
    // EKProcessSendOfflineDTEInvoice, and the first match is used.
    MProcess sender =
        new Query(
                ctx,
                MProcess.Table_Name,
                "AD_Client_ID=0 AND Classname=?",
                get_TrxName())
            .setParameters(EKProcessSendOfflineDTEInvoice.class.getName())
            .setOnlyActiveRecords(true)
            .firstOnly();
    if (sender == null) {
      throw new AdempiereException(
          "El proceso individual de envío offline de facturas no está activo.");
    }
    requireSenderAccess(role, sender.getAD_Process_ID());
    // An invoice id of 0 selects the whole range, ordered by date, document number and id.
    var invoices = selection.find(ctx, get_TrxName(), 0, role);
    var counts = new EnumMap<Result, Integer>(Result.class);
    // One map for the whole batch, so a failed probe of a base URL is remembered across invoices.
    var request = new BatchRequest(selection, batchProcessId, new HashMap<>());
    for (var invoice : invoices) {
      var result = send(invoice, sender, request);
      // Results that never occur have no entry, so the summary falls back to 0 for them.
      counts.merge(result, 1, Integer::sum);
    }
    return "Facturas encontradas: "
        + invoices.size()
        + ". Enviadas: "
        + counts.getOrDefault(Result.SENT, 0)
        + ". Pendientes con TED: "
        + counts.getOrDefault(Result.PENDING, 0)
        + ". En conciliación: "
        + counts.getOrDefault(Result.RECONCILIATION, 0)
        + ". Omitidas: "
        + counts.getOrDefault(Result.SKIPPED, 0)
        + ". Con error: "
        + counts.getOrDefault(Result.ERROR, 0)
        + ".";
  }

  /**
   * Builds a ProcessInfo that points the sender at this invoice's C_Invoice record, runs it, and
   * sorts the outcome into one Result.
   */
  private Result send(Invoice invoice, MProcess sender, BatchRequest request) {
    var process =
        new ProcessInfo(
            sender.getName(), sender.getAD_Process_ID(), MInvoice.Table_ID, invoice.id());
    process.setClassName(sender.getClassname());
    process.setAD_Client_ID(Env.getAD_Client_ID(getCtx()));
    process.setAD_User_ID(Env.getAD_User_ID(getCtx()));
    // Uses the invoice's own organization, not the organization of the batch context.
    process.setAD_Org_ID(invoice.organizationId());
    process.setManagedTransaction(false);
    // The sender gets the shared request this way; if after the run the transient object is the
    // SKIPPED constant itself, the invoice counts as skipped.
    process.setTransientObject(request);
    Result result;
    String summary;
    try {
      var completed = GDExpressProcessRunner.start(getCtx(), process);
      summary = process.getSummary();
      if (!completed || process.isError()) {
        result = Result.ERROR;
      } else if (process.getTransientObject() == Result.SKIPPED) {
        result = Result.SKIPPED;
      } else {
        // Status is read after a completed run: "S" is sent, "P" pending with TED, "E"
        // reconciliation, and null, empty or any other value is an error, so a run that left the
        // status empty still counts as an error.
        var status =
            DB.getSQLValueStringEx(
                null,
                "SELECT AJ_OfflineStatus FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=?",
                invoice.id(),
                Env.getAD_Client_ID(getCtx()));
        result =
            switch (status == null ? "" : status) {
              case "S" -> Result.SENT;
              case "P" -> Result.PENDING;
              case "E" -> Result.RECONCILIATION;
              default -> Result.ERROR;
            };
      }
    } catch (RuntimeException ex) {
      log.log(
          Level.WARNING,
          "No se pudo completar el proceso individual para la factura " + invoice.id(),
          ex);
      result = Result.ERROR;
      summary = ex.getMessage();
    }
    // One log entry per invoice, with the run's summary left out when it is null.
    addLog(
        "Folio "
            + invoice.documentNo()
            + " - "
            + result.label
            + ". "
            + (summary == null ? "" : summary));
    return result;
  }

  private record Invoice(int id, int organizationId, String documentNo) {}

  /**
   * Validates current access to the batch request and every persistent record it reads or mutates.
   */
  private static void requireBatchAccess(
      MRole role, Properties ctx, int batchProcessId) {
    // The second argument of the role checks is read-only: invoices and the offline status columns
    // must be writable, while lines and DocumentNo need read access only. Client 0 or lower fails,
    // and window and process access must be exactly TRUE, so null means denied.
    var invoiceTable = MTable.get(ctx, MInvoice.Table_ID);
    var salesWindowId = invoiceTable.getAD_Window_ID();
    var invoiceNumberColumnId = MColumn.getColumn_ID(MInvoice.Table_Name, "DocumentNo");
    if (Env.getAD_Client_ID(ctx) <= 0
        || !role.isTableAccess(MInvoice.Table_ID, false)
        || !role.isTableAccess(MInvoiceLine.Table_ID, true)
        || salesWindowId <= 0
        || !Boolean.TRUE.equals(role.getWindowAccess(salesWindowId))
        || invoiceNumberColumnId <= 0
        || !role.isColumnAccess(
            MInvoice.Table_ID, invoiceNumberColumnId, true)
        || !Boolean.TRUE.equals(role.getProcessAccess(batchProcessId))) {
      throw new AdempiereException(
          "El rol no tiene acceso para el envío masivo de facturas de venta.");
    }
    // Each of these columns must exist (id above 0) and be writable, otherwise the batch stops
    // before any send.
    for (var columnName :
        List.of(
            "AJ_OfflineTED",
            "AJ_OfflineCAF_ID",
            "AJ_OfflineHash",
            "AJ_OfflineStatus",
            "EK_DescriptionFEL")) {
      var columnId = MColumn.getColumn_ID(MInvoice.Table_Name, columnName);
      if (columnId <= 0
          || !role.isColumnAccess(
              MInvoice.Table_ID, columnId, false)) {
        throw new AdempiereException(
            "El rol no tiene permiso de escritura para el estado fiscal de la factura.");
      }
    }
  }

  /** Validates access to the individual sender before the batch mutates any invoice status. */
  private static void requireSenderAccess(MRole role, int senderProcessId) {
    // A null process access counts as denied.
    if (!Boolean.TRUE.equals(role.getProcessAccess(senderProcessId))) {
      throw new AdempiereException(
          "El rol no tiene acceso al proceso individual de envío offline de facturas.");
    }
  }

  private static void requireGDExpress(Properties ctx, String trxName) {
    // The handler must equal "GDEXPRESS" exactly; a null handler fails the check instead of
    // throwing a null pointer error.
    if (!"GDEXPRESS".equals(DTEConfiguration.selection(ctx, trxName).handler())) {
      throw new AdempiereException("El facturador configurado para la compañía no es GDExpress.");
    }
  }

  /**
   * Shared by every sender run in one batch; failedProbes maps a base URL to the System.nanoTime
   * of its last failed probe.
   */
  record BatchRequest(Selection selection, int batchProcessId,
      Map<String, Long> failedProbes) {
    /**
     * Repeats every batch access check in the invoice's own context, then runs find for just this
     * invoice id. It returns false when the invoice no longer matches, for example when its status
     * is already "S", and it throws when the role cannot see every line. For example, 5 lines of
     * which the role sees 4 fail rather than return false.
     */
    boolean includes(MInvoice invoice, int senderProcessId) throws SQLException {
      var ctx = invoice.getCtx();
      var role = AssistantSecurity.requireRole(ctx);
      requireBatchAccess(role, ctx, batchProcessId);
      requireSenderAccess(role, senderProcessId);
      requireGDExpress(ctx, invoice.get_TrxName());
      if (selection.find(ctx, invoice.get_TrxName(), invoice.get_ID(), role).isEmpty()) {
        return false;
      }
      var selectedLines = "SELECT COUNT(*) FROM C_InvoiceLine il"
          + " WHERE il.C_Invoice_ID=? AND il.AD_Client_ID=?";
      var authorizedLines = DB.getSQLValueEx(
          invoice.get_TrxName(),
          role.addAccessSQL(selectedLines, "il", true, false),
          invoice.get_ID(),
          invoice.getAD_Client_ID());
      var totalLines = DB.getSQLValueEx(
          invoice.get_TrxName(), selectedLines, invoice.get_ID(), invoice.getAD_Client_ID());
      if (authorizedLines != totalLines) {
        throw new AdempiereException(
            "El rol no tiene acceso a todas las líneas de esta factura.");
      }
      return true;
    }

    /**
     * A URL that failed under 10 seconds ago returns false without probing again. A success clears
     * the entry and a failure renews the timestamp, so a failure at t=0 skips calls at t=4s, and a
     * call at t=12s probes again.
     */
    boolean isServiceReachable(String baseUrl, BooleanSupplier probe) {
      var lastFailure = failedProbes.get(baseUrl);
      if (lastFailure != null
          && System.nanoTime() - lastFailure < TimeUnit.SECONDS.toNanos(10)) {
        return false;
      }
      var reachable = probe.getAsBoolean();
      if (reachable) {
        failedProbes.remove(baseUrl);
      } else {
        failedProbes.put(baseUrl, System.nanoTime());
      }
      return reachable;
    }
  }

  /**
   * Each label is used in the per-invoice log line.
   */
  enum Result {
    SENT("Enviada"),
    PENDING("Pendiente con TED"),
    RECONCILIATION("En conciliación"),
    SKIPPED("Omitida"),
    ERROR("Error");

    private final String label;

    private Result(String label) {
      this.label = label;
    }
  }

  /**
   * Criteria that select the completed sales invoices still pending a GD Express submission.
   */
  record Selection(
      LocalDate from, LocalDate to, int organizationId, boolean onlyPaid) {
    /**
     * Date bounds are half-open. The document type must be an active ARI with one of the listed
     * SII codes. Beyond that, either the status is 'P' with a non-blank TED, or an active CAF for
     * the same organization and code covers the folio. A DocumentNo that is not all digits gives
     * NULL and fails both BETWEENs, so such invoices only qualify through the 'P' plus TED branch.
     * The 1–2147483647 bound keeps the folio within int range.
     */
    private static final String PENDING_SQL =
        "SELECT i.C_Invoice_ID, i.AD_Org_ID, i.DocumentNo FROM C_Invoice i "
            + "WHERE i.AD_Client_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y' "
            + "AND i.DocStatus='CO' AND i.DateInvoiced>=? AND i.DateInvoiced<? "
            + "AND (i.AJ_OfflineStatus IS NULL OR i.AJ_OfflineStatus IN ('','P')) "
            + "AND COALESCE(i.EK_DescriptionFEL,'') NOT IN ('DTE Enviado OK','DTE offline enviado con el TED original') "
            + "AND EXISTS (SELECT 1 FROM adempiere.C_DocType dt "
            + "WHERE dt.C_DocType_ID=i.C_DocTypeTarget_ID AND dt.AD_Client_ID=i.AD_Client_ID "
            + "AND dt.IsActive='Y' AND dt.DocBaseType='ARI' "
            + "AND dt.EK_SIICode IN ('33','34','110') "
            + "AND ((i.AJ_OfflineStatus='P' AND NULLIF(btrim(i.AJ_OfflineTED),'') IS NOT NULL) "
            + "OR EXISTS (SELECT 1 FROM adempiere.AJ_DTECAF caf "
            + "JOIN adempiere.AD_Org o ON o.AD_Org_ID=caf.AD_Org_ID AND o.AD_Client_ID=caf.AD_Client_ID "
            + "WHERE caf.AD_Client_ID=i.AD_Client_ID AND caf.AD_Org_ID=i.AD_Org_ID "
            + "AND caf.IsActive='Y' AND o.IsActive='Y' "
            + "AND NULLIF(btrim(o.AJ_DTEBoxEnvironment),'') IS NOT NULL "
            + "AND caf.EK_SIICode=dt.EK_SIICode "
            + "AND (CASE WHEN btrim(i.DocumentNo) ~ '^[0-9]+$' THEN btrim(i.DocumentNo)::numeric END) "
            + "BETWEEN caf.FolioDesde AND caf.FolioHasta "
            + "AND (CASE WHEN btrim(i.DocumentNo) ~ '^[0-9]+$' THEN btrim(i.DocumentNo)::numeric END) "
            + "BETWEEN 1 AND 2147483647)))";

    /**
     * An invoiceId above 0 narrows the search to that one invoice, as includes does; 0 returns the
     * whole range.
     */
    private List<Invoice> find(Properties ctx, String trxName, int invoiceId, MRole role)
        throws SQLException {
      List<Object> parameters =
          new ArrayList<>(
              List.of(
                  Env.getAD_Client_ID(ctx),
                  Timestamp.valueOf(from.atStartOfDay()),
                  Timestamp.valueOf(to.plusDays(1).atStartOfDay())));
      var sql = new StringBuilder(PENDING_SQL);
      if (organizationId > 0) {
        sql.append(" AND i.AD_Org_ID=?");
        // Parameters are added in placeholder order: client, from, to, then organization, then
        // invoice id.
        parameters.add(organizationId);
      }
      if (onlyPaid) {
        sql.append(" AND i.IsPaid='Y'");
      }
      if (invoiceId > 0) {
        sql.append(" AND i.C_Invoice_ID=?");
        parameters.add(invoiceId);
      }
      // Role access rules are added after all filters, and ORDER BY goes after them, only for
      // full-range searches.
      var lockedSql = role.addAccessSQL(sql.toString(), "i", true, true);
      if (invoiceId <= 0) {
        lockedSql += " ORDER BY i.DateInvoiced, i.DocumentNo, i.C_Invoice_ID";
      }
      var invoices = new ArrayList<Invoice>();
      try (var ps = DB.prepareStatement(lockedSql, trxName)) {
        DB.setParameters(ps, parameters);
        try (var rs = ps.executeQuery()) {
          while (rs.next()) {
            int id = rs.getInt(1);
            int organizationId = rs.getInt(2);
            // Rows whose organization is not writable or whose record access is denied are
            // dropped, so they count as neither found nor sent.
            if (role.isOrgAccess(organizationId, true)
                && role.isRecordAccess(MInvoice.Table_ID, id, false)) {
              invoices.add(new Invoice(id, organizationId, rs.getString(3)));
            }
          }
        }
      }
      return invoices;
    }
  }
}
