/*
 * Queries GDExpress for the commercial and SII state of one vendor invoice import and records it
 * in AJ_VendorInvoiceState, which holds one row per client and import. synchronize reads the
 * document, makes the remote call without holding any database transaction, and hands the result
 * or an error text to persist. persist reloads the document in its own transaction and writes only
 * if it still matches the earlier read. storeImportedState writes inside the caller's import
 * transaction instead. Both paths share writeSnapshot's upsert.
 */
package org.telnolia.process.gdexpress;

import java.util.Properties;
import java.util.logging.Level;

import org.telnolia.process.gdexpress.GDExpressCommercialClaimClient.State;
import org.telnolia.process.gdexpress.VendorInvoiceClaimService.Document;
import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class VendorInvoiceStateService {
  private static final CLogger LOG = CLogger.getCLogger(VendorInvoiceStateService.class);

  public record SyncResult(boolean success, String message) {
  }

  private VendorInvoiceStateService() {
  }

  /**
   * A failed remote query is not thrown. It becomes the returned message, and persist records only
   * the attempt and error, keeping the last known codes and CheckedAt. Failures inside persist,
   * including a changed document, do propagate.
   */
  public static SyncResult synchronize(Properties ctx, int formId, int importId) throws AdempiereUserError {
    VendorInvoiceClaimService.Document document = VendorInvoiceClaimService.document(ctx, formId, importId, null,
        false, false);
    State state = null;
    String error = null;
    try {
      var client = new GDExpressCommercialClaimClient(EKProcessGDExpressVendorInvoice.coreUrl(),
          EKProcessGDExpressVendorInvoice.authKey());
      // The document is read with a null transaction before this network call, so no row lock or
      // open transaction spans the remote request.
      state = client.state("P", document.supplierRut(), document.type(), document.folio());
    } catch (Exception e) {
      // Catching Exception also catches InterruptedException, so the thread's interrupt flag is
      // set again before the error is logged.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      LOG.log(Level.WARNING, "No se pudo consultar el estado GDExpress de la importación " + importId, e);
      error = "No se pudo consultar GDExpress. Se conserva el último estado conocido y su fecha.";
    }
    persist(ctx, formId, document, state, error);
    return new SyncResult(error == null,
        error == null ? "Estados comercial y SII consultados en GDExpress." : error);
  }

  private static void persist(Properties ctx, int formId, Document expected, State state, String error)
      throws AdempiereUserError {
    // The write uses its own new transaction. It is committed here rather than joining any caller
    // transaction.
    Trx trx = Trx.get(Trx.createTrxName("VendorInvoiceState"), true);
    try {
      // The reread copy is compared with equals against the copy read before the remote call. Any
      // difference aborts before writing, so a state fetched for one document never lands on
      // another.
      Document current = VendorInvoiceClaimService.document(ctx, formId, expected.id(), trx.getTrxName(), true,
          false);
      if (!current.equals(expected)) {
        throw new AdempiereUserError(
            "El documento o la sesión cambió durante la consulta. Vuelva a consultar su estado.");
      }
      int actor = Env.getAD_User_ID(ctx);
      int changed;
      if (state != null) {
        changed = writeSnapshot(current, actor, state, trx.getTrxName());
      } else {
        // This error-only upsert inserts a row holding just the attempt time and error, or updates
        // only UpdatedBy, LastAttemptAt and LastError. Its WHERE clause skips the update when the
        // stored ExternalId or org differs, which leaves changed at 0.
        changed = DB.executeUpdateEx("""
            INSERT INTO adempiere.AJ_VendorInvoiceState
              (AD_Client_ID,AD_Org_ID,AJC_VendorInvoiceImport_ID,ExternalId,CreatedBy,UpdatedBy,
               LastAttemptAt,LastError)
            VALUES (?,?,?,?,?,?,now(),?)
            ON CONFLICT (AD_Client_ID,AJC_VendorInvoiceImport_ID) DO UPDATE SET
              Updated=now(),UpdatedBy=EXCLUDED.UpdatedBy,
              LastAttemptAt=EXCLUDED.LastAttemptAt,LastError=EXCLUDED.LastError
            WHERE AJ_VendorInvoiceState.ExternalId=EXCLUDED.ExternalId
              AND AJ_VendorInvoiceState.AD_Org_ID=EXCLUDED.AD_Org_ID
            """, new Object[] { current.clientId(), current.orgId(), current.id(), current.externalId(), actor,
            actor, error }, trx.getTrxName());
      }
      // Exactly one affected row and a successful commit are both required. Zero rows, such as a
      // skipped conflict update, or a failed commit end in the rollback below.
      if (changed != 1 || !trx.commit(true)) {
        throw new IllegalStateException("No se pudo guardar el estado GDExpress.");
      }
    } catch (Exception e) {
      // Every failure rolls back. User errors and runtime exceptions are rethrown unchanged, and
      // checked ones are wrapped. finally always closes the transaction.
      trx.rollback();
      if (e instanceof AdempiereUserError err) {
        throw err;
      }
      if (e instanceof RuntimeException run) {
        throw run;
      }
      throw new IllegalStateException("No se pudo guardar el estado GDExpress.", e);
    } finally {
      trx.close();
    }
  }

  /**
   * This method writes in the import record's own transaction and never commits, so the row
   * becomes visible only when the caller commits.
   */
  public static void storeImportedState(X_AJC_VendorInvoiceImport importRecord, State state) {
    var trx = importRecord.get_TrxName();
    if (trx == null || state == null) {
      throw new IllegalArgumentException("Falta el estado o la transacción de importación.");
    }
    // The stored row's id comes back only when it still matches the id, client, org and GDExpress
    // code held in memory. A missing or altered row gives a different value, and the method
    // rejects it.
    if (DB.getSQLValueEx(trx,
        "SELECT AJC_VendorInvoiceImport_ID FROM adempiere.AJC_VendorInvoiceImport WHERE AJC_VendorInvoiceImport_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND AJ_GDExpressCode=?",
        importRecord.get_ID(), importRecord.getAD_Client_ID(), importRecord.getAD_Org_ID(),
        importRecord.getAJ_GDExpressCode()) != importRecord.get_ID()) {
      throw new IllegalArgumentException("La identidad de la importación cambió antes de guardar su estado.");
    }
    // The document is built from the import record. The SII code and document number are parsed,
    // so non-numeric text throws NumberFormatException before anything is written.
    var current = new Document(importRecord.get_ID(), importRecord.getAD_Client_ID(), importRecord.getAD_Org_ID(),
        importRecord.getValue(), "", Integer.parseInt(importRecord.getEK_SIICode()),
        Long.parseLong(importRecord.getAJ_DocNo()), importRecord.getName(), importRecord.getUpdated(),
        importRecord.getAJ_GDExpressCode());
    int changed = writeSnapshot(current, Env.getAD_User_ID(importRecord.getCtx()), state, trx);
    if (changed != 1) {
      throw new IllegalStateException("No se pudo guardar el estado de la factura importada.");
    }
  }

  /**
   * This upsert is keyed by client and import. It overwrites org, external id and all state
   * columns, stamps CheckedAt and LastAttemptAt with now() and clears LastError. The local
   * decision columns survive only when the existing row has the same ExternalId and org; otherwise
   * they reset to NULL. It returns the affected row count.
   */
  private static int writeSnapshot(Document current, int actor, State state, String trx) {
    return DB.executeUpdateEx("""
        INSERT INTO adempiere.AJ_VendorInvoiceState
          (AD_Client_ID,AD_Org_ID,AJC_VendorInvoiceImport_ID,ExternalId,CreatedBy,UpdatedBy,
           CommercialCode,CommercialDescription,FiscalCode,FiscalDescription,ClaimAction,
           CheckedAt,LastAttemptAt,LastError)
        VALUES (?,?,?,?,?,?,?,?,?,?,?,now(),now(),NULL)
        ON CONFLICT (AD_Client_ID,AJC_VendorInvoiceImport_ID) DO UPDATE SET
          AD_Org_ID=EXCLUDED.AD_Org_ID,ExternalId=EXCLUDED.ExternalId,
          Updated=now(),UpdatedBy=EXCLUDED.UpdatedBy,
          CommercialCode=EXCLUDED.CommercialCode,CommercialDescription=EXCLUDED.CommercialDescription,
          FiscalCode=EXCLUDED.FiscalCode,FiscalDescription=EXCLUDED.FiscalDescription,
          ClaimAction=EXCLUDED.ClaimAction,CheckedAt=EXCLUDED.CheckedAt,
          LastAttemptAt=EXCLUDED.LastAttemptAt,LastError=NULL,
          LocalDecision=CASE WHEN AJ_VendorInvoiceState.ExternalId=EXCLUDED.ExternalId
            AND AJ_VendorInvoiceState.AD_Org_ID=EXCLUDED.AD_Org_ID
            THEN AJ_VendorInvoiceState.LocalDecision ELSE NULL END,
          LocalReason=CASE WHEN AJ_VendorInvoiceState.ExternalId=EXCLUDED.ExternalId
            AND AJ_VendorInvoiceState.AD_Org_ID=EXCLUDED.AD_Org_ID
            THEN AJ_VendorInvoiceState.LocalReason ELSE NULL END,
          LocalDecidedAt=CASE WHEN AJ_VendorInvoiceState.ExternalId=EXCLUDED.ExternalId
            AND AJ_VendorInvoiceState.AD_Org_ID=EXCLUDED.AD_Org_ID
            THEN AJ_VendorInvoiceState.LocalDecidedAt ELSE NULL END,
          LocalDecidedBy=CASE WHEN AJ_VendorInvoiceState.ExternalId=EXCLUDED.ExternalId
            AND AJ_VendorInvoiceState.AD_Org_ID=EXCLUDED.AD_Org_ID
            THEN AJ_VendorInvoiceState.LocalDecidedBy ELSE NULL END
        """, new Object[] { current.clientId(), current.orgId(), current.id(), current.externalId(), actor, actor,
        bounded(state.commercialCode(), 64), bounded(state.commercialDescription(), 2000),
        bounded(state.fiscalCode(), 64), bounded(state.fiscalDescription(), 2000),
        bounded(state.claimAction(), 64) }, trx);
  }

  /**
   * A non-blank description wins. Otherwise the code is shown, and if both are blank a fixed text
   * is returned. For example, code "A" with description " " gives "Código GDExpress: A".
   */
  public static String display(String code, String description) {
    if (description != null && !description.isBlank()) {
      return description;
    }
    return code == null || code.isBlank() ? "Sin información de GDExpress" : "Código GDExpress: " + code;
  }

  /**
   * A null value is stored as an empty string. A longer value is cut to max characters, so
   * "abcdef" with max 4 becomes "abcd".
   */
  private static String bounded(String value, int max) {
    if (value == null) {
      return "";
    }
    return value.substring(0, Math.min(value.length(), max));
  }
}
