/*
 * Sends sales invoices to the BCN billing service over a hub connection, either as a real emission
 * or as a preview that validates a connection revision, and records every attempt as an
 * AJ_DTEDispatch row. emit and preview load the invoice and connection under role checks. execute
 * then builds the text, reserves a SENDING row in its own transaction, calls the transport, and
 * persists the outcome with finish before storing any PDF and shaping the message. An
 * authorization stamp is compared around every remote step, so a permission change aborts the flow
 * or hides its result. historicalPdf, history, invoices, requireNoBcnEmission and resolve read or
 * reconcile those same dispatch rows afterwards.
 */
package org.telnolia.dte;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.dte.getone.GetOnePlusClient;
import org.telnolia.dte.getone.GetOnePlusConfig;
import org.telnolia.dte.getone.GetOnePlusTxtBuilder;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubService;
import org.telnolia.integration.hub.HubTypes;
import org.telnolia.regression.RegressionExternalGuard;
import org.compiere.model.MAttachment;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCurrency;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MLocation;
import org.compiere.model.MOrder;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class DTEBillingService {
  private static final CLogger LOG = CLogger.getCLogger(DTEBillingService.class);
  /**
   * Seam for the main remote call. The public constructor binds it to a new GetOnePlusClient per
   * request, and the package-private one accepts any other implementation.
   */
  interface Transport {
    DTEResult request(GetOnePlusConfig configuration, String text, String documentType, String folio,
        boolean preview) throws Exception;
  }
  /**
   * Used only for the emission or preview request. PDF downloads elsewhere in this class create a
   * GetOnePlusClient directly and do not go through this field.
   */
  private final Transport transport;

  /** Transport of services made with the public constructor, as the processes make them. */
  static Transport sender = (configuration, text, documentType, folio, preview) -> new GetOnePlusClient()
      .request(configuration, text, documentType, folio, preview);

  public DTEBillingService() {
    this(sender);
  }

  DTEBillingService(Transport transport) {
    this.transport = transport;
  }

  /**
   * Checks run in a fixed order: write access to the invoice, BCN as the company's selected
   * handler, a ready connection for the invoice's organization, a confirmed status, and no earlier
   * fiscal evidence. Only then does execute run with preview=false.
   */
  public DTEResult emit(Properties ctx, int invoiceId) throws Exception {
    MInvoice invoice = document(ctx, invoiceId, true);
    // Read outside any transaction here. claim reads the selection again inside its locking
    // transaction, so a change made in between is caught before anything is reserved.
    DTEConfiguration.Selection selected = DTEConfiguration.selection(ctx, null);
    RegressionExternalGuard.requireFiscalDeliveryAllowed(invoice);
    if (!"BCN".equals(selected.handler()))
      throw new IllegalArgumentException("La compañía no tiene seleccionado BCN.");
    int connectionId = DTEConfiguration.connectionForOrganization(ctx, invoice.getAD_Org_ID(), null);
    DTEConfiguration.ready(ctx, connectionId, null);
    // Only completed (CO) or closed (CL) invoices may be emitted. Voided and reversed ones are
    // already refused in documentAuthorized.
    if (!Set.of("CO", "CL").contains(invoice.getDocStatus()))
      throw new IllegalArgumentException("Confirma la factura antes de enviarla a BCN.");
    // A non-blank AJ_PDFGDE or EK_URLXML counts as earlier fiscal evidence. Such invoices never
    // reach execute through emit.
    if (!invoice.get_ValueAsString("AJ_PDFGDE").isBlank()
        || !invoice.get_ValueAsString("EK_URLXML").isBlank())
      throw new IllegalArgumentException(
          "El documento tiene evidencia fiscal anterior; revisa su proveedor antes de enviarlo.");
    return execute(ctx, invoice, connection(ctx, connectionId), selected.provider(), false);
  }

  /**
   * Preview needs only read access to the invoice. It loads the connection through HubService
   * rather than connection(). The provider id comes from the active HUB_BCN row of client 0. If
   * that row is missing, getSQLValueEx yields -1, and execute refuses any providerId of zero or
   * less.
   */
  public DTEResult preview(Properties ctx, int connectionId, int invoiceId) throws Exception {
    HubPolicy.require(ctx, false);
    HubTypes.Connection connection = new HubService().get(ctx, connectionId, false);
    HubPolicy.connection(ctx, connection, true);
    MInvoice invoice = document(ctx, invoiceId, false);
    RegressionExternalGuard.requireFiscalDeliveryAllowed(invoice);
    return execute(ctx, invoice, connection,
        DB.getSQLValueEx(null,
            "SELECT AJ_APIProvider_ID FROM adempiere.AJ_APIProvider WHERE AD_Client_ID=0 AND Value='HUB_BCN' AND IsActive='Y'"),
        true);
  }

  /**
   * Builds a BCN connection only after every check passes. It requires table and record access,
   * then column access on the listed columns, and then the same three checks for the linked
   * AJ_APIAuthentication. provider, category and authType are set as constants rather than read
   * from the row.
   */
  private static HubTypes.Connection connection(Properties ctx, int id) {
    MRole role = AssistantSecurity.requireRole(ctx);
    int table = HubPolicy.table("AJ_HubConnection");
    if (!role.isTableAccess(table, true) || !role.isRecordAccess(table, id, true))
      throw new SecurityException("No tienes acceso a la conexión del facturador.");
    metadataColumns(role, table, "AD_Client_ID", "AD_Org_ID", "Revision", "BaseURL", "SettingsJSON",
        "Environment", "AJ_APIAuthentication_ID");
    int authentication = HubPolicy.table("AJ_APIAuthentication");
    int authenticationId = DB.getSQLValueEx(null,
        "SELECT AJ_APIAuthentication_ID FROM adempiere.AJ_HubConnection "
            + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
        id, Env.getAD_Client_ID(ctx));
    if (!role.isTableAccess(authentication, true)
        || !role.isRecordAccess(authentication, authenticationId, true))
      throw new SecurityException("No tienes acceso a la autenticación del facturador.");
    metadataColumns(role, authentication, "AuthType", "BaseURL", "Environment", "Timeout",
        "IsHubCredential");

    HubTypes.Connection connection = new HubTypes.Connection();
    // Every join condition must hold. A connection whose authentication has another BaseURL or
    // Environment, or is not a hub credential with AuthType NONE, fails with the same message as a
    // connection of another company.
    try (var pstmt = DB.prepareStatement(
        "SELECT c.AD_Client_ID,c.AD_Org_ID,c.Revision,c.BaseURL,c.SettingsJSON,"
            + "c.Environment,a.Timeout FROM adempiere.AJ_HubConnection c "
            + "JOIN adempiere.AJ_APIAuthentication a USING(AJ_APIAuthentication_ID) "
            + "WHERE c.AJ_HubConnection_ID=? AND c.AD_Client_ID=? AND c.ProviderCode='BCN' "
            + "AND c.AD_Org_ID>0 AND c.IsActive='Y' AND a.AD_Client_ID=c.AD_Client_ID "
            + "AND a.IsActive='Y' AND a.IsHubCredential='Y' AND a.AuthType='NONE' "
            + "AND a.BaseURL=c.BaseURL AND a.Environment=c.Environment", null)) {
      pstmt.setInt(1, id);
      pstmt.setInt(2, Env.getAD_Client_ID(ctx));
      try (ResultSet rs = pstmt.executeQuery()) {
        if (!rs.next())
          throw new SecurityException("La conexión BCN no pertenece a la compañía emisora.");
        connection.id = id;
        connection.clientId = rs.getInt(1);
        connection.orgId = rs.getInt(2);
        // Organization access can only be checked once the row is read, because the organization
        // comes from the row. It is checked as read-only access.
        if (!role.isOrgAccess(connection.orgId, false))
          throw new SecurityException("Organización emisora no autorizada.");
        connection.revision = rs.getInt(3);
        connection.baseUrl = rs.getString(4);
        connection.settings = rs.getString(5);
        connection.environment = rs.getString(6);
        connection.timeout = rs.getInt(7);
        connection.provider = "BCN";
        connection.category = "DTE";
        connection.authType = "NONE";
      }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudo cargar la conexión BCN.", e);
    }
    return connection;
  }

  /**
   * Removes each requested column name once it is found active and accessible to the role.
   * Anything still pending, whether missing, inactive or denied, fails the call. For example, with
   * names AuthType and BaseURL, where only BaseURL is readable, pending ends as {AuthType} and a
   * SecurityException follows. Duplicate names collapse in the set.
   */
  private static void metadataColumns(MRole role, int table, String... names) {
    Set<String> pending = new HashSet<>(Arrays.asList(names));
    try (var pstmt = DB.prepareStatement(
        "SELECT AD_Column_ID,ColumnName FROM adempiere.AD_Column "
            + "WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
      pstmt.setInt(1, table);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next())
          if (pending.contains(rs.getString(2)) && role.isColumnAccess(table, rs.getInt(1), true))
            pending.remove(rs.getString(2));
      }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron comprobar los campos del facturador.", e);
    }
    if (!pending.isEmpty())
      throw new SecurityException("Tu rol no puede consultar la configuración del facturador.");
  }

  /**
   * The write flag chooses between the record-write and record-read checks and also sets the
   * organization access mode used in documentAuthorized.
   */
  private static MInvoice document(Properties ctx, int id, boolean write) {
    return AssistantSecurity.readAuthorized(ctx, () -> documentAuthorized(ctx, id, write));
  }

  private static MInvoice documentAuthorized(Properties ctx, int id, boolean write) {
    if (write)
      AssistantSecurity.requireRecordWrite(ctx, MInvoice.Table_ID, id, null);
    else
      AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, id, null);
    // The role needs column access to every listed invoice field before the record is even loaded.
    // A role lacking any one of them is refused, even if it can open the invoice.
    AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "AD_Client_ID", "AD_Org_ID", "IsSOTrx",
        "DocumentNo", "DocStatus", "DateInvoiced", "DateOrdered", "DateAcct", "GrandTotal",
        "TotalLines", "C_Currency_ID", "C_ConversionType_ID", "IsTaxIncluded", "C_BPartner_ID",
        "C_BPartner_Location_ID", "C_DocTypeTarget_ID", "Description", "POReference",
        "SalesRep_ID", "PaymentRule", "C_PaymentTerm_ID", "C_Order_ID",
        "AJ_RefDoc_ID", "AJ_RefInOut_ID", "AJ_CodRef", "AJ_ReasonRef",
        "AJ_ReferenceType",
        "AJ_ReferenceHES", "AJ_PDFGDE", "EK_URLXML");
    MInvoice invoice = new MInvoice(ctx, id, null);
    // Rejects an id that does not load, an invoice of another client, a purchase document, or an
    // organization outside the role's access. All four cases get the same message.
    if (invoice.get_ID() != id || invoice.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || !invoice.isSOTrx() || !AssistantSecurity.requireRole(ctx).isOrgAccess(
            invoice.getAD_Org_ID(), write))
      throw new SecurityException("La factura de venta no está autorizada.");
    // Only documents whose currency ISO code is CLP are accepted, for both emission and preview.
    if (!"CLP".equals(MCurrency.get(ctx, invoice.getC_Currency_ID()).getISO_Code()))
      throw new IllegalArgumentException("El mapeo BCN inicial sólo admite documentos en CLP.");
    if (Set.of("VO", "RE").contains(invoice.getDocStatus()))
      throw new IllegalArgumentException("No se puede enviar un documento anulado o reversado.");
    AssistantSecurity.requireFields(ctx, MInvoiceLine.Table_ID, "C_Invoice_ID", "M_Product_ID",
        "C_Charge_ID", "QtyInvoiced", "PriceEntered", "LineNetAmt", "LineTotalAmt", "TaxAmt",
        "Description", "AD_Client_ID", "AD_Org_ID", "Line", "C_Tax_ID");
    // Each line must be readable and belong to this invoice and client. Product lines also need
    // read access to the product and its fields. Charge lines get no separate check.
    for (MInvoiceLine line : invoice.getLines(false)) {
      AssistantSecurity.requireRecordRead(ctx, MInvoiceLine.Table_ID, line.get_ID(), null);
      if (line.getAD_Client_ID() != invoice.getAD_Client_ID()
          || line.getC_Invoice_ID() != id)
        throw new SecurityException("Línea fuera del documento.");
      if (line.getM_Product_ID() > 0) {
        AssistantSecurity.requireRecordRead(ctx, MProduct.Table_ID, line.getM_Product_ID(), null);
        AssistantSecurity.requireFields(ctx, MProduct.Table_ID, "Value", "Name", "C_UOM_ID");
      }
    }
    AssistantSecurity.requireRecordRead(ctx, MBPartner.Table_ID, invoice.getC_BPartner_ID(), null);
    AssistantSecurity.requireFields(ctx, MBPartner.Table_ID, "Value", "Name", "EK_BusinessType");
    AssistantSecurity.requireRecordRead(ctx, MBPartnerLocation.Table_ID, invoice.getC_BPartner_Location_ID(),
        null);
    AssistantSecurity.requireFields(ctx, MBPartnerLocation.Table_ID, "C_Location_ID", "Phone");
    // Loaded without a transaction. The location must belong to the invoice's business partner, so
    // a location of another partner is refused before its C_Location is checked.
    MBPartnerLocation location = new MBPartnerLocation(ctx, invoice.getC_BPartner_Location_ID(), null);
    if (location.getC_BPartner_ID() != invoice.getC_BPartner_ID())
      throw new SecurityException("La dirección no pertenece al receptor.");
    AssistantSecurity.requireRecordRead(ctx, MLocation.Table_ID, location.getC_Location_ID(), null);
    AssistantSecurity.requireFields(ctx, MLocation.Table_ID, "Address1", "City", "C_City_ID");
    AssistantSecurity.requireFields(ctx, MDocType.Table_ID, "EK_SIICode");
    if (invoice.getSalesRep_ID() > 0)
      AssistantSecurity.requireUserDirectoryRecordRead(ctx, invoice.getSalesRep_ID(), null);
    // The reference invoice, shipment and order are checked only when their id is positive. A zero
    // or empty reference skips the check.
    if (invoice.get_ValueAsInt("AJ_RefDoc_ID") > 0)
      referenceInvoice(ctx, invoice.get_ValueAsInt("AJ_RefDoc_ID"));
    if (invoice.get_ValueAsInt("AJ_RefInOut_ID") > 0)
      AssistantSecurity.requireRecordRead(ctx, MInOut.Table_ID, invoice.get_ValueAsInt("AJ_RefInOut_ID"),
          null);
    if (invoice.getC_Order_ID() > 0)
      AssistantSecurity.requireRecordRead(ctx, MOrder.Table_ID, invoice.getC_Order_ID(), null);
    return invoice;
  }

  /**
   * Besides record read access, exactly one matching row must exist within the current client as a
   * sales invoice. A reference to a purchase invoice, or to an invoice of another client, counts 0
   * and is refused.
   */
  private static void referenceInvoice(Properties ctx, int id) {
    AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, id, null);
    if (DB.getSQLValueEx(null,
        "SELECT count(*) FROM adempiere.C_Invoice WHERE C_Invoice_ID=? "
            + "AND AD_Client_ID=? AND IsSOTrx='Y'", id, Env.getAD_Client_ID(ctx)) != 1)
      throw new SecurityException("La factura de referencia no pertenece a las ventas de esta compañía.");
  }

  /**
   * Before anything else, the connection must belong to the invoice's client and organization,
   * must be BCN, and must come with a positive provider id. For example, an invoice of
   * organization 1000001 sent through a connection whose orgId is 1000002 stops here.
   */
  private DTEResult execute(Properties ctx, MInvoice invoice, HubTypes.Connection connection,
      int providerId, boolean preview) throws Exception {
    if (connection.clientId != invoice.getAD_Client_ID()
        || connection.orgId != invoice.getAD_Org_ID()
        || !"BCN".equals(connection.provider)
        || providerId <= 0)
      throw new SecurityException("Selecciona la conexión BCN de la organización de esta factura.");
    GetOnePlusConfig configuration = new GetOnePlusConfig(connection);
    String documentType = new MDocType(ctx, invoice.getC_DocTypeTarget_ID(), null)
        .get_ValueAsString("EK_SIICode");
    String folio = invoice.getDocumentNo().trim();
    // The endpoint is set from the preview flag, the SII code of the target document type and the
    // trimmed DocumentNo, before any text is built.
    configuration.endpoint(preview, documentType, folio);
    // Taken once and compared at several later points. Any difference means the user's permissions
    // changed during the flow.
    String authorization = AssistantSecurity.authorizationStamp(ctx);
    // The text is built inside readAuthorized, right after the invoice is authorized again. It
    // needs write access unless this is a preview.
    String text = AssistantSecurity.readAuthorized(ctx, () -> {
      documentAuthorized(ctx, invoice.get_ID(), !preview);
      return new GetOnePlusTxtBuilder().build(invoice);
    });
    // Runs before the claim. A document with characters outside configuration.charset therefore
    // leaves no dispatch row behind.
    if (!configuration.charset.newEncoder().canEncode(text))
      throw new IllegalArgumentException(
          "El documento contiene caracteres no representables en la codificación BCN seleccionada.");
    if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx)))
      throw new SecurityException("Tus permisos cambiaron; no se envió el documento.");
    // The claim commits a SENDING row before any HTTP request. The steps below call finish exactly
    // once to replace that status, unless finish itself fails.
    Claim claim = claim(ctx, invoice, connection, providerId, documentType, folio, text, preview);
    long started = System.nanoTime();
    DTEResult result;
    try {
      // Last check before the request. If permissions were revoked, the claim is closed as
      // REJECTED with zero duration and the exception is rethrown, so nothing is sent.
      if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx)))
        throw new SecurityException("Tus permisos cambiaron.");
    } catch (SecurityException revoked) {
      finish(claim, new DTEResult(false, "BCN", "REJECTED",
          "Envío cancelado antes de HTTP por cambio de permisos.", 0, null, null, null), 0);
      throw revoked;
    }
    try {
      // A transport exception becomes REJECTED for a preview. For an emission it becomes
      // UNCERTAIN, because the remote side may have accepted the document. Only the exception's
      // class name is logged.
      result = transport.request(configuration, text, documentType, folio, preview);
    } catch (Exception failure) {
      LOG.warning("BCN intento=" + claim.id + " acción=" + claim.action
          + " falloTransporte=" + failure.getClass().getSimpleName());
      result = new DTEResult(false, "BCN", preview ? "REJECTED" : "UNCERTAIN",
          preview
              ? "No se pudo verificar la vista previa BCN; revisa el servidor y su contrato."
              : "Resultado BCN incierto; confirmar con el proveedor antes de reintentar.",
          0, null, null, null);
    }
    // Elapsed nanoseconds converted to milliseconds. For example, 1_500_000_000 ns becomes 1500
    // ms.
    long duration = (System.nanoTime() - started) / 1_000_000;
    // Persisted before any permission check. The remote outcome is therefore recorded even when
    // the caller loses access afterwards.
    finish(claim, result, duration);
    String diagnostic = "BCN intento=" + claim.id + " acción=" + claim.action
        + " estado=" + result.getProviderStatus()
        + " HTTP=" + result.getHttpStatus()
        + " duraciónMs=" + duration + ". " + result.getMessage();
    if (result.isSuccess())
      LOG.info(diagnostic);
    else
      LOG.warning(diagnostic);
    // A permission change at this point does not undo the recorded result. It only keeps the
    // result from being shown in this session.
    if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx)))
      throw new SecurityException("Tus permisos cambiaron; el resultado quedó registrado "
          + "y no se mostrará en esta sesión.");
    // The invoice is authorized again with current rights. If it is no longer accessible, the call
    // throws instead of returning the result.
    document(ctx, invoice.get_ID(), !preview);
    // A failed preview marks the connection as ERROR and clears BcnValidatedRevision.
    if (preview && !result.isSuccess())
      recordPreview(ctx, connection, result, duration);
    // A failed emission counts as carrying artifacts when it has protected detail, a PDF, or XML.
    // Because && binds tighter than ||, XML counts only when it is non-null and non-blank.
    if (!preview && !result.isSuccess() && (result.getProtectedDetail() != null
        || result.getPdf() != null || result.getXml() != null && !result.getXml().isBlank())) {
      // The ArtifactsPending update inside storeInvoicePdf matches only rows in SENT status. For a
      // failed result, only the Base64 PDF save takes effect.
      storeInvoicePdf(ctx, invoice, result, claim);
      if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx)))
        throw new SecurityException("Tus permisos cambiaron; consulta nuevamente el documento.");
      document(ctx, invoice.get_ID(), true);
      String stored = result.getPdf() != null
          ? " PDF guardado en Base64 en la factura; usa Ver PDF BCN para revisarlo. "
              + "Su visualización no confirma la emisión."
          : " BCN no devolvió un PDF utilizable. No se adjuntaron archivos.";
      // The result is rebuilt with null XML, PDF and URL. The caller therefore never receives the
      // artifacts of an unconfirmed emission, only a message pointing to the stored PDF.
      result = new DTEResult(false, result.getProvider(), result.getProviderStatus(),
          result.getMessage() + stored + " No reenvíes hasta aclarar el resultado.",
          result.getHttpStatus(), null, null, null);
    }
    if (result.isSuccess()) {
      // When only a PDF URL is returned, the PDF is downloaded with a new client. If the download
      // fails, a preview records REJECTED on the connection, and both modes throw after finish has
      // already recorded the remote status.
      if (result.getPdf() == null && result.getPdfUrl() != null) {
        byte[] pdf;
        try {
          pdf = new GetOnePlusClient().pdf(configuration, result.getPdfUrl());
        } catch (Exception pdfFailure) {
          if (preview)
            recordPreview(ctx, connection, new DTEResult(false, "BCN", "REJECTED",
                "BCN generó la vista previa, pero su PDF no pudo descargarse; "
                    + "revisión no validada.", 0, null, null, null), duration);
          throw new IllegalStateException(preview
              ? "BCN generó la vista previa, pero no se pudo descargar el PDF. "
                  + "No se activó esta revisión."
              : "BCN aceptó el documento, pero el PDF está pendiente. No vuelvas a emitirlo.",
              pdfFailure);
        }
        // After the download, permissions and the invoice are checked again before the result is
        // replaced. The rebuilt result drops the PDF URL.
        if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx)))
          throw new SecurityException("Tus permisos cambiaron; consulta nuevamente el documento.");
        document(ctx, invoice.get_ID(), !preview);
        result = new DTEResult(true, result.getProvider(), result.getProviderStatus(),
            result.getMessage(), result.getHttpStatus(), result.getXml(), pdf, null);
      }
      // A successful preview writes the connection's current revision into BcnValidatedRevision.
      if (preview)
        recordPreview(ctx, connection, result, duration);
      else {
        // The PDF is stored and then read back by claim id. If a PDF was returned but cannot be
        // loaded back, the call fails rather than report a PDF the invoice does not hold.
        storeInvoicePdf(ctx, invoice, result, claim);
        byte[] storedPdf = result.getPdf() == null
            ? null
            : DTEInvoicePdf.load(ctx, invoice.get_ID(), claim.id);
        if (result.getPdf() != null && storedPdf == null)
          throw new IllegalStateException(
              "BCN aceptó el documento, pero el PDF Base64 no está disponible para visualizar. "
                  + "Revisa la factura; no vuelvas a emitirlo.");
        // The archive copy never fails the emission. Its outcome is only appended to the message.
        String stored = storedPdf != null
            ? " PDF guardado como Base64 en la factura. "
                + archiveCopy(ctx, invoice.get_ID(), claim.id, storedPdf)
            : " BCN no devolvió un PDF. No se adjuntaron archivos; no vuelvas a emitir "
                + "para recuperarlo.";
        // The returned bytes are the ones read back from storage, not the transport's copy, and
        // the PDF URL is kept.
        result = new DTEResult(true, result.getProvider(), result.getProviderStatus(),
            result.getMessage() + stored, result.getHttpStatus(), result.getXml(),
            storedPdf, result.getPdfUrl());
      }
    }
    return result;
  }

  /**
   * Snapshot of the reserved dispatch row. finish matches id, client, invoice and actor to update
   * exactly this attempt.
   */
  private record Claim(int id, int client, int org, int actor, int invoice, int connection,
      int revision, String action) {}

  /**
   * Runs in its own transaction. SELECT FOR UPDATE locks the connection row until commit or
   * rollback, so claims on one connection proceed one at a time against a stable revision. For an
   * emission, the company selection and the organization's connection are checked again under that
   * lock.
   */
  private static Claim claim(Properties ctx, MInvoice invoice, HubTypes.Connection connection,
      int providerId, String documentType, String folio, String text, boolean preview) throws Exception {
    Trx trx = Trx.get(Trx.createTrxName("DTEClaim"), true);
    int client = invoice.getAD_Client_ID();
    try {
      String trxName = trx.getTrxName();
      int currentRevision = DB.getSQLValueEx(trxName,
          "SELECT Revision FROM adempiere.AJ_HubConnection WHERE AJ_HubConnection_ID=? "
              + "AND AD_Client_ID=? AND IsActive='Y' FOR UPDATE", connection.id, client);
      // The connection must not have been edited since it was loaded. For example, a connection
      // loaded at revision 4 that now reads 5 is refused.
      if (currentRevision != connection.revision)
        throw new IllegalArgumentException("La conexión cambió; actualiza antes de enviar.");
      if (!preview) {
        DTEConfiguration.Selection selected = DTEConfiguration.selection(ctx, trxName);
        if (DTEConfiguration.connectionForOrganization(ctx, invoice.getAD_Org_ID(), trxName)
            != connection.id || selected.provider() != providerId)
          throw new IllegalArgumentException("La compañía cambió de facturador.");
        DTEConfiguration.ready(ctx, connection.id, trxName);
      }
      Claim claim = reserve(ctx, invoice, connection, providerId, documentType, folio, text, preview, trxName);
      trx.commit(true);
      return claim;
    } catch (Exception failure) {
      trx.rollback();
      // User errors, argument errors and security errors pass through unchanged, including the
      // AdempiereUserError built by reservationConflict. Anything else, such as an SQL failure, is
      // wrapped after the rollback.
      if (failure instanceof AdempiereUserError || failure instanceof IllegalArgumentException
          || failure instanceof SecurityException)
        throw failure;
      throw new IllegalStateException(
          "No se pudo reservar el envío BCN por un error de base de datos; "
              + "revisa el registro técnico.", failure);
    } finally {
      trx.close();
    }
  }

  /**
   * Takes the next AJ_DTEDispatch id within the claim transaction. RequestHash is the lowercase
   * hex SHA-256 of the text encoded as UTF-8, independent of configuration.charset. ON CONFLICT DO
   * NOTHING turns a uniqueness clash into zero inserted rows rather than an SQL error.
   */
  private static Claim reserve(Properties ctx, MInvoice invoice, HubTypes.Connection connection,
      int providerId, String documentType, String folio, String text, boolean preview, String trxName)
      throws Exception {
    int client = invoice.getAD_Client_ID();
    int actor = Env.getAD_User_ID(ctx);
    int id = DB.getNextID(client, "AJ_DTEDispatch", trxName);
    String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(text.getBytes(StandardCharsets.UTF_8)));
    int inserted = DB.executeUpdateEx(
        "INSERT INTO adempiere.AJ_DTEDispatch(AJ_DTEDispatch_ID,AD_Client_ID,AD_Org_ID,"
            + "CreatedBy,UpdatedBy,C_Invoice_ID,AJ_APIProvider_ID,AJ_HubConnection_ID,"
            + "Action,Status,Environment,Domain,DocumentType,Folio,RequestHash,"
            + "ConnectionRevision) VALUES(?,?,?,?,?,?,?,?,?,'SENDING',?,?,?,?,?,?) "
            + "ON CONFLICT DO NOTHING", new Object[] {id, client, invoice.getAD_Org_ID(), actor,
        actor, invoice.get_ID(), providerId, connection.id, preview ? "PREVIEW" : "EMIT",
        connection.environment, new GetOnePlusConfig(connection).domain, documentType, folio,
        digest, connection.revision}, trxName);
    // Zero inserted rows means the reservation clashed. The exception that explains why is built
    // here and thrown to the caller.
    if (inserted != 1)
      throw reservationConflict(invoice, connection, documentType, folio, preview, trxName);
    return new Claim(id, client, invoice.getAD_Org_ID(), actor, invoice.get_ID(),
        connection.id, connection.revision, preview ? "PREVIEW" : "EMIT");
  }

  /**
   * Returns the exception rather than throwing it. For an emission, it looks for a blocking EMIT
   * row in the same client and environment, either for this invoice or for the same organization,
   * type and numerically equal folio, so "007" matches "7". Rows of this invoice sort first, then
   * the newest id.
   */
  private static Exception reservationConflict(MInvoice invoice, HubTypes.Connection connection,
      String documentType, String folio, boolean preview, String trxName) throws SQLException {
    if (!preview)
      try (var pstmt = DB.prepareStatement(
          "SELECT AJ_DTEDispatch_ID,Status,C_Invoice_ID FROM adempiere.AJ_DTEDispatch "
              + "WHERE AD_Client_ID=? AND Environment=? AND Action='EMIT' "
              + "AND Status IN('SENDING','SENT','UNCERTAIN') "
              + "AND (C_Invoice_ID=? OR AD_Org_ID=? AND DocumentType=? "
              + "AND Folio::numeric=CAST(? AS numeric)) "
              + "ORDER BY CASE WHEN C_Invoice_ID=? THEN 0 ELSE 1 END,"
              + "AJ_DTEDispatch_ID DESC LIMIT 1", trxName)) {
        pstmt.setInt(1, invoice.getAD_Client_ID());
        pstmt.setString(2, connection.environment);
        pstmt.setInt(3, invoice.get_ID());
        pstmt.setInt(4, invoice.getAD_Org_ID());
        pstmt.setString(5, documentType);
        pstmt.setString(6, folio);
        pstmt.setInt(7, invoice.get_ID());
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            // A match on another invoice means the type and folio are already taken. A match on
            // this invoice gets a message chosen by its status.
            if (rs.getInt(3) != invoice.get_ID())
              return new AdempiereUserError("No se envió a BCN: el tipo y folio ya "
                  + "están reservados en esta organización y ambiente. Revisa el historial "
                  + "de facturación antes de emitir.");
            String state = rs.getString(2);
            String reason = "SENT".equals(state) ? "ya fue enviado"
                : "UNCERTAIN".equals(state) ? "tiene un resultado incierto"
                    : "está en curso o pendiente de cierre";
            return new AdempiereUserError("No se envió nuevamente a BCN: este documento "
                + reason + ". Intento " + rs.getInt(1) + ", estado " + state
                + ", ambiente " + connection.environment + ". Revisa Hub de integraciones "
                + "→ conexión BCN → Historial de facturación. Si está incierto, confirma "
                + "con BCN y usa Resolver con evidencia. Cambiar el número de documento "
                + "no libera esta reserva.");
          }
        }
      }
    // Reached for every preview clash, and for an emission clash when no SENDING, SENT or
    // UNCERTAIN row is found.
    return new IllegalStateException("No se pudo crear la reserva BCN: hubo una "
        + "colisión sin un envío bloqueante vigente. Actualiza y revisa las secuencias "
        + "y el registro técnico; no se realizó un nuevo envío.");
  }

  /**
   * Runs in its own transaction. The update applies only while the row is still SENDING and was
   * created by the same actor, which prevents a second close. A successful EMIT is marked
   * ArtifactsPending='Y' until storeInvoicePdf stores the PDF. Any failure is wrapped with a
   * warning not to resend.
   */
  private static void finish(Claim claim, DTEResult result, long duration) throws Exception {
    Trx trx = Trx.get(Trx.createTrxName("DTEReceipt"), true);
    try {
      int updated = DB.executeUpdateEx(
          "UPDATE adempiere.AJ_DTEDispatch SET Status=?,HTTPStatus=?,DurationMs=?,"
              + "Message=?,PdfURL=?,ArtifactsPending=?,Updated=now(),UpdatedBy=? "
              + "WHERE AJ_DTEDispatch_ID=? AND AD_Client_ID=? AND C_Invoice_ID=? "
              + "AND CreatedBy=? AND Status='SENDING'", new Object[] {
              result.getProviderStatus(), result.getHttpStatus(), BigDecimal.valueOf(duration),
              result.getMessage(), result.getPdfUrl(),
              result.isSuccess() && claim.action.equals("EMIT") ? "Y" : "N",
              claim.actor, claim.id, claim.client, claim.invoice, claim.actor
          }, trx.getTrxName());
      if (updated != 1)
        throw new IllegalStateException("La reserva de facturación cambió.");
      trx.commit(true);
    } catch (Exception failure) {
      trx.rollback();
      throw new IllegalStateException("La respuesta remota no pudo persistirse; "
          + "no reenvíes hasta revisar el intento reservado.", failure);
    } finally {
      trx.close();
    }
  }

  /**
   * The connection policy is checked again, then the connection row is updated only while it is
   * active and still at the previewed revision. Success stores that revision with status OK;
   * failure stores null with status ERROR. Zero updated rows means the connection changed.
   */
  private static void recordPreview(Properties ctx, HubTypes.Connection connection,
      DTEResult result, long duration) throws Exception {
    HubPolicy.connection(ctx, connection, true);
    Trx trx = Trx.get(Trx.createTrxName("DTEPreviewReady"), true);
    try {
      int updated = DB.executeUpdateEx(
          "UPDATE adempiere.AJ_HubConnection SET BcnValidatedRevision=?,LastStatus=?,"
              + "LastTestAt=now(),DurationMs=?,LastMessage=?,UpdatedBy=? "
              + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? "
              + "AND Revision=? AND IsActive='Y'", new Object[] {
              result.isSuccess() ? connection.revision : null,
              result.isSuccess() ? "OK" : "ERROR", BigDecimal.valueOf(duration),
              result.getMessage(), Env.getAD_User_ID(ctx), connection.id,
              connection.clientId, connection.revision}, trx.getTrxName());
      if (updated != 1)
        throw new IllegalArgumentException("La conexión cambió; prueba nuevamente la revisión vigente.");
      trx.commit(true);
    } catch (Exception failure) {
      trx.rollback();
      throw failure;
    } finally {
      trx.close();
    }
  }

  private static void storeInvoicePdf(Properties ctx, MInvoice invoice, DTEResult result,
      Claim claim) throws Exception {
    // SET LOCAL lasts only until this transaction ends, so the 10-second lock timeout bounds the
    // wait on the invoice and dispatch rows.
    Trx trx = Trx.get(Trx.createTrxName("DTEInvoicePdf"), true);
    try {
      DB.executeUpdateEx("SET LOCAL lock_timeout='10s'", trx.getTrxName());
      // Write access to the invoice is required again, because the PDF is saved onto the invoice.
      AssistantSecurity.requireRecordWrite(ctx, MInvoice.Table_ID, invoice.get_ID(), null);
      if (result.getPdf() != null)
        DTEInvoicePdf.save(ctx, invoice.get_ID(), claim.id, result.getPdf(), trx.getTrxName());
      // Clears ArtifactsPending when a PDF was saved and keeps it at 'Y' otherwise. Only SENT rows
      // are affected.
      DB.executeUpdateEx("UPDATE adempiere.AJ_DTEDispatch SET ArtifactsPending=? "
          + "WHERE AJ_DTEDispatch_ID=? AND AD_Client_ID=? AND Status='SENT'",
          new Object[] {result.getPdf() != null ? "N" : "Y", claim.id, claim.client},
          trx.getTrxName());
      trx.commit(true);
    } catch (Exception failure) {
      trx.rollback();
      // The message depends on whether BCN accepted the document. In both cases it warns against
      // resending.
      throw new IllegalStateException(result.isSuccess()
          ? "BCN aceptó el documento, pero su PDF Base64 está pendiente. "
              + "No vuelvas a emitirlo."
          : "El resultado BCN quedó registrado, pero no se pudo guardar su PDF Base64. "
              + "No reenvíes hasta confirmar con el proveedor.", failure);
    } finally {
      trx.close();
    }
  }

  /**
   * Returns a status message instead of failing, except in two cases. A SecurityException is
   * rethrown when the stamp changed. Otherwise, read access to the invoice is required before the
   * copy is reported as pending for export permissions.
   */
  private static String archiveCopy(Properties ctx, int invoiceId, int claim, byte[] pdf) {
    String authorization = AssistantSecurity.authorizationStamp(ctx);
    try {
      DTEPdfArchive.copy(ctx, invoiceId, claim, pdf);
      return "Copia física guardada en EK_ExportPath.";
    } catch (SecurityException denied) {
      if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx))) throw denied;
      AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoiceId, null);
      LOG.warning("BCN intento=" + claim + " copiaFisica=PENDIENTE causa=PERMISOS_EXPORTACION");
      return "Copia física pendiente por permisos de exportación de la organización. "
          + "El PDF permanece en el campo Base64 de la factura; solicita revisar la "
          + "configuración y usa Recuperar PDF, sin volver a emitir.";
    } catch (Exception failure) {
      LOG.warning("BCN intento=" + claim
          + " copiaFisica=PENDIENTE causa=" + failure.getClass().getSimpleName());
      return "Copia física pendiente: revisa EK_ExportPath y los permisos del servidor; "
          + "usa Recuperar PDF para reintentar la copia, sin volver a emitir.";
    }
  }

  /**
   * confirmed is true only when the PDF belongs to an emission in SENT status.
   */
  public record Pdf(byte[] bytes, String url, String archiveMessage, boolean confirmed) {}
  /**
   * Looks in this order: the current stored PDF, the Base64 PDF of the newest SENT emission, an
   * attachment entry named BCN-<dispatch id>.pdf, and finally a download from the dispatch's
   * PdfURL. It returns null only when the invoice has no EMIT attempt at all. For example, claim
   * 1234 matches the entry "BCN-1234.pdf".
   */
  public static Pdf historicalPdf(Properties ctx, int invoiceId) throws Exception {
    AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoiceId, null);
    DTEInvoicePdf.Stored currentPdf = DTEInvoicePdf.current(ctx, invoiceId);
    if (currentPdf != null) {
      // A current PDF whose attempt is not SENT gets no archive copy and is returned unconfirmed.
      boolean confirmed = "SENT".equals(currentPdf.status());
      String message = confirmed
          ? archiveCopy(ctx, invoiceId, currentPdf.attempt(), currentPdf.bytes())
          : "PDF recibido de BCN. Emisión sin confirmar ("
              + currentPdf.status() + "); no vuelvas a emitir hasta revisar el historial.";
      return new Pdf(currentPdf.bytes(), null, message, confirmed);
    }
    // Yields -1 when the invoice has no SENT emission.
    int claim = DB.getSQLValueEx(null,
        "SELECT AJ_DTEDispatch_ID FROM adempiere.AJ_DTEDispatch WHERE AD_Client_ID=? "
            + "AND C_Invoice_ID=? AND Action='EMIT' AND Status='SENT' "
            + "ORDER BY Created DESC,AJ_DTEDispatch_ID DESC LIMIT 1",
        Env.getAD_Client_ID(ctx), invoiceId);
    if (claim <= 0) {
      // An invoice with any EMIT attempt but none in SENT is an error rather than null, so callers
      // do not treat it as never emitted.
      if (DB.getSQLValueEx(null,
          "SELECT count(*) FROM adempiere.AJ_DTEDispatch WHERE AD_Client_ID=? "
              + "AND C_Invoice_ID=? AND Action='EMIT'",
          Env.getAD_Client_ID(ctx), invoiceId) > 0)
        throw new IllegalArgumentException(
            "La factura tiene un intento BCN, pero no contiene un PDF Base64 disponible. "
                + "Revisa el historial; no vuelvas a emitir para recuperarlo.");
      return null;
    }
    byte[] storedPdf = DTEInvoicePdf.load(ctx, invoiceId, claim);
    if (storedPdf != null)
      return new Pdf(storedPdf, null,
          archiveCopy(ctx, invoiceId, claim, storedPdf), true);
    int attachment = DB.getSQLValueEx(null,
        "SELECT AD_Attachment_ID FROM adempiere.AD_Attachment WHERE AD_Table_ID=? "
            + "AND Record_ID=? AND AD_Client_ID=?", MInvoice.Table_ID, invoiceId,
        Env.getAD_Client_ID(ctx));
    MAttachment evidence = attachment > 0 ? new MAttachment(ctx, attachment, null) : null;
    if (evidence != null)
      for (int i = 0; i < evidence.getEntryCount(); i++)
        if (("BCN-" + claim + ".pdf").equals(evidence.getEntryName(i))) {
          AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoiceId, null);
          byte[] pdf = evidence.getEntryData(i);
          return new Pdf(pdf, null, archiveCopy(ctx, invoiceId, claim, pdf), true);
        }
    // The join requires the connection's current Revision to equal the one recorded on the
    // dispatch. After any connection edit no URL is found, and the call ends in the final
    // exception.
    String url = DB.getSQLValueStringEx(null,
        "SELECT PdfURL FROM adempiere.AJ_DTEDispatch d JOIN adempiere.AJ_HubConnection c "
            + "ON c.AJ_HubConnection_ID=d.AJ_HubConnection_ID AND c.AD_Client_ID=d.AD_Client_ID "
            + "AND c.Revision=d.ConnectionRevision WHERE d.AJ_DTEDispatch_ID=? "
            + "AND d.AD_Client_ID=?", claim, Env.getAD_Client_ID(ctx));
    if (url != null && !url.isBlank()) {
      int connectionId = DB.getSQLValueEx(null,
          "SELECT AJ_HubConnection_ID FROM adempiere.AJ_DTEDispatch WHERE AJ_DTEDispatch_ID=? "
              + "AND AD_Client_ID=?", claim, Env.getAD_Client_ID(ctx));
      String authorization = AssistantSecurity.authorizationStamp(ctx);
      // connection() applies all of its role and match checks again before the download. The stamp
      // is compared only after the download.
      byte[] pdf = new GetOnePlusClient().pdf(new GetOnePlusConfig(
          connection(ctx, connectionId)), url);
      if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx)))
        throw new SecurityException("Tus permisos cambiaron.");
      AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoiceId, null);
      return new Pdf(pdf, null, archiveCopy(ctx, invoiceId, claim, pdf), true);
    }
    throw new IllegalArgumentException("El documento fue emitido por BCN, pero no tiene "
        + "PDF Base64 ni un archivo anterior disponible. Revisa el historial y solicita el "
        + "archivo al proveedor; no lo reenvíes.");
  }

  /**
   * Blocks on the same statuses that reservationConflict treats as blocking. REJECTED and RESOLVED
   * attempts do not block.
   */
  public static void requireNoBcnEmission(Properties ctx, int invoiceId) {
    if (DB.getSQLValueEx(null,
        "SELECT count(*) FROM adempiere.AJ_DTEDispatch WHERE AD_Client_ID=? AND C_Invoice_ID=? "
            + "AND Action='EMIT' AND Status IN('SENDING','SENT','UNCERTAIN')",
        Env.getAD_Client_ID(ctx), invoiceId) > 0)
      throw new IllegalArgumentException("El documento ya tiene un envío BCN; "
          + "revisa su historial antes de cambiar de proveedor.");
  }

  public record InvoiceChoice(int id, String document) {}

  /**
   * Searches only within the connection's organization, as sales documents in CLP that are not
   * voided or reversed. The query is wrapped in % for ILIKE, so % and _ typed by the user also act
   * as wildcards.
   */
  public List<InvoiceChoice> invoices(Properties ctx, int connectionId, String query) {
    return AssistantSecurity.readAuthorized(ctx, () -> {
      HubTypes.Connection connection = new HubService().get(ctx, connectionId, false);
      HubPolicy.connection(ctx, connection, true);
      if (!"BCN".equals(connection.provider) || connection.orgId <= 0)
        throw new IllegalArgumentException("Selecciona una conexión BCN de organización.");
      DTEBillingService.requireSalesRead(ctx);
      MRole role = AssistantSecurity.requireRole(ctx);
      AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "C_Invoice_ID", "DocumentNo",
          "AD_Client_ID", "AD_Org_ID", "IsSOTrx", "C_Currency_ID", "DocStatus");
      String sql = role.addAccessSQL(
          "SELECT C_Invoice_ID,DocumentNo FROM C_Invoice "
              + "WHERE AD_Client_ID=? AND AD_Org_ID=? AND IsSOTrx='Y' "
              + "AND DocumentNo ILIKE ? AND DocStatus NOT IN('VO','RE') "
              + "AND C_Currency_ID IN(SELECT C_Currency_ID FROM C_Currency WHERE ISO_Code='CLP')",
          "C_Invoice", true, false) + " ORDER BY C_Invoice_ID DESC LIMIT 50";
      List<InvoiceChoice> result = new ArrayList<>();
      try (var pstmt = DB.prepareStatement(sql, null)) {
        pstmt.setInt(1, Env.getAD_Client_ID(ctx));
        pstmt.setInt(2, connection.orgId);
        pstmt.setString(3, "%" + query + "%");
        try (ResultSet rs = pstmt.executeQuery()) {
          while (rs.next())
            if (role.isRecordAccess(MInvoice.Table_ID, rs.getInt(1), true))
              result.add(new InvoiceChoice(rs.getInt(1), rs.getString(2)));
        }
      } catch (SQLException e) {
        throw new IllegalStateException("No se pudieron buscar facturas autorizadas.", e);
      }
      return result;
    });
  }

  /**
   * Requires read access both to the window that AD_Table assigns to the invoice table and to the
   * invoice table itself.
   */
  private static void requireSalesRead(Properties ctx) {
    int window = DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=?",
        MInvoice.Table_ID);
    AssistantSecurity.requireWindowRead(ctx, window);
    AssistantSecurity.requireTableRead(ctx, MInvoice.Table_ID);
  }

  public record Event(int id, int invoice, String document, String action, String status,
      Timestamp date, long duration, String message, boolean pending) {}

  /**
   * The connection policy is checked both before and inside readAuthorized. A row still SENDING
   * after 5 minutes is shown as UNCERTAIN, the same threshold that resolve accepts.
   */
  public List<Event> history(Properties ctx, int connectionId) {
    HubPolicy.connection(ctx, new HubService().get(ctx, connectionId, false), false);
    return AssistantSecurity.readAuthorized(ctx, () -> {
      HubPolicy.connection(ctx, new HubService().get(ctx, connectionId, false), false);
      HubPolicy.columns(ctx, "AJ_DTEDispatch", false, "C_Invoice_ID", "Action", "Status",
          "Created", "DurationMs", "Message", "ArtifactsPending", "AD_Client_ID", "AD_Org_ID");
      List<Event> result = new ArrayList<>();
      MRole role = AssistantSecurity.requireRole(ctx);
      DTEBillingService.requireSalesRead(ctx);
      int dispatchTable = HubPolicy.table("AJ_DTEDispatch");
      AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "DocumentNo", "IsSOTrx",
          "AD_Client_ID", "AD_Org_ID");
      try (var pstmt = DB.prepareStatement("SELECT d.AJ_DTEDispatch_ID,d.C_Invoice_ID,"
          + "i.DocumentNo,d.Action,CASE WHEN d.Status='SENDING' AND d.Created<now()-interval "
          + "'5 minutes' THEN 'UNCERTAIN' ELSE d.Status END,d.Created,d.DurationMs,d.Message,"
          + "d.ArtifactsPending,d.AD_Org_ID FROM adempiere.AJ_DTEDispatch d JOIN adempiere."
          + "C_Invoice i ON i.C_Invoice_ID=d.C_Invoice_ID AND i.AD_Client_ID=d.AD_Client_ID "
          + "AND i.IsSOTrx='Y' WHERE d.AD_Client_ID=? AND d.AJ_HubConnection_ID=? "
          + "ORDER BY d.Created DESC,d.AJ_DTEDispatch_ID DESC LIMIT 20", null)) {
        pstmt.setInt(1, Env.getAD_Client_ID(ctx));
        pstmt.setInt(2, connectionId);
        try (ResultSet rs = pstmt.executeQuery()) {
          // The 20-row limit applies before this filter. Rows outside the role's organization,
          // dispatch-record or invoice-record access are dropped, so the list can be shorter than
          // 20.
          while (rs.next())
            if (role.isOrgAccess(rs.getInt(10), false)
                && role.isRecordAccess(dispatchTable, rs.getInt(1), true)
                && role.isRecordAccess(MInvoice.Table_ID, rs.getInt(2), true))
              result.add(new Event(rs.getInt(1), rs.getInt(2), rs.getString(3),
                  rs.getString(4), rs.getString(5), rs.getTimestamp(6), rs.getLong(7),
                  rs.getString(8), "Y".equals(rs.getString(9))));
        }
      } catch (SQLException e) {
        throw new IllegalStateException("No se pudo consultar el historial BCN.", e);
      }
      return result;
    });
  }

  /**
   * Only administrators may resolve. The evidence is checked as at least 10 characters after
   * trimming and at most 1000 before trimming. For example, "  confirmed " trims to 9 characters
   * and is refused.
   */
  public void resolve(Properties ctx, int dispatchId, boolean emitted, String evidence) {
    HubPolicy.requireAdministrator(ctx);
    if (evidence == null || evidence.trim().length() < 10 || evidence.length() > 1000)
      throw new IllegalArgumentException("Registra la evidencia de confirmación con BCN (10 a 1.000 caracteres).");
    int invoice = DB.getSQLValueEx(null,
        "SELECT C_Invoice_ID FROM adempiere.AJ_DTEDispatch WHERE AJ_DTEDispatch_ID=? "
            + "AND AD_Client_ID=?", dispatchId, Env.getAD_Client_ID(ctx));
    // Write access to the dispatch's invoice is required before any update.
    document(ctx, invoice, true);
    Trx trx = Trx.get(Trx.createTrxName("DTEReconcile"), true);
    try {
      // Only EMIT rows that are UNCERTAIN, or still SENDING after 5 minutes, can be resolved.
      // emitted=true sets SENT and marks artifacts pending. Otherwise the row becomes RESOLVED
      // with ArtifactsPending unchanged, which no longer blocks requireNoBcnEmission or
      // reservationConflict.
      int updated = DB.executeUpdateEx(
          "UPDATE adempiere.AJ_DTEDispatch SET ArtifactsPending=CASE WHEN ?='Y' THEN 'Y' ELSE "
              + "ArtifactsPending END,Status=?,Resolution=?,ResolvedBy=?,ResolvedAt=now(),"
              + "Updated=now(),UpdatedBy=? WHERE AJ_DTEDispatch_ID=? AND AD_Client_ID=? AND "
              + "Action='EMIT' AND (Status='UNCERTAIN' OR Status='SENDING' AND Created<now()-interval '5 minutes')",
          new Object[] {emitted ? "Y" : "N", emitted ? "SENT" : "RESOLVED", evidence.trim(),
              Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), dispatchId,
              Env.getAD_Client_ID(ctx)}, trx.getTrxName());
      if (updated != 1) throw new IllegalArgumentException("El intento ya cambió o todavía está en ejecución.");
      trx.commit(true);
    } catch (Exception e) {
      trx.rollback();
      // Runtime exceptions, including the not-updated case, pass through unchanged. Checked
      // exceptions are wrapped.
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new IllegalStateException(e);
    } finally {
      trx.close();
    }
  }
}
