/*
 * Submits an invoice's offline DTE to a remote service through dteboxcliente.Servicio, carrying
 * the TED already stored on the invoice, and records the outcome in the invoice's AJ_OfflineStatus
 * and EK_DescriptionFEL columns. doIt first locks the invoice row and checks its status, the batch
 * filters and the document type. It then asks EKProcessGenerateOfflineDTEInvoice to ensure a TED
 * exists, reloads the invoice, probes the endpoint and calls sendDTE. sendDTE builds the XML
 * object tree with buildStandardDte, or with createExportDte for code 110, checks its first item
 * name against the one stamped into the TED, and submits it. Status moves from P to S on a
 * confirmed send, or to E when the send is rejected or its outcome is uncertain; postProcess then
 * hands the ZK client an InvoiceReportRequest.
 */
package org.telnolia.process;

import TelraNia.SiiDte.AduanaA;
import TelraNia.SiiDte.CampoString;
import TelraNia.SiiDte.CdgItem;
import TelraNia.SiiDte.CdgItemB;
import TelraNia.SiiDte.DTE;
import TelraNia.SiiDte.DTEType;
import TelraNia.SiiDte.DTE_Choice;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.DetalleB;
import TelraNia.SiiDte.DetalleBCol;
import TelraNia.SiiDte.DetalleCol;
import TelraNia.SiiDte.DineroPorcentajeType;
import TelraNia.SiiDte.DocPersonalizado;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.DscRcgGlobal;
import TelraNia.SiiDte.DscRcgGlobalA;
import TelraNia.SiiDte.DscRcgGlobalA_TpoMov;
import TelraNia.SiiDte.DscRcgGlobalA_TpoValor;
import TelraNia.SiiDte.DscRcgGlobal_TpoMov;
import TelraNia.SiiDte.EXPType;
import TelraNia.SiiDte.Emisor;
import TelraNia.SiiDte.EmisorB;
import TelraNia.SiiDte.Encabezado;
import TelraNia.SiiDte.EncabezadoB;
import TelraNia.SiiDte.Exportaciones;
import TelraNia.SiiDte.IdDoc;
import TelraNia.SiiDte.IdDocB;
import TelraNia.SiiDte.IdDocB_FmaPago;
import TelraNia.SiiDte.IdDoc_FmaPago;
import TelraNia.SiiDte.Impresion;
import TelraNia.SiiDte.MntPagos;
import TelraNia.SiiDte.MntPagosB;
import TelraNia.SiiDte.OtraMonedaA;
import TelraNia.SiiDte.Personalizados;
import TelraNia.SiiDte.Receptor;
import TelraNia.SiiDte.ReceptorB;
import TelraNia.SiiDte.Referencia;
import TelraNia.SiiDte.ReferenciaB;
import TelraNia.SiiDte.ReferenciaB_CodRef;
import TelraNia.SiiDte.Referencia_CodRef;
import TelraNia.SiiDte.TipMonType;
import TelraNia.SiiDte.TipoBultosA;
import TelraNia.SiiDte.TipoTransVENTA;
import TelraNia.SiiDte.Totales;
import TelraNia.SiiDte.TotalesB;
import TelraNia.SiiDte.Transporte;
import TelraNia.SiiDte.TransporteA;

import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.exceptions.LtException;

import dteboxcliente.ResultadoEnvioDocumento;
import dteboxcliente.Servicio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.dte.DTEBillingService;
import org.telnolia.dte.DTEInvoiceTaxes;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MConversionRate;
import org.compiere.model.MConversionType;
import org.compiere.model.MCountry;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrg;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MProduct;
import org.compiere.model.MRefList;
import org.compiere.model.MRole;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTax;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.model.SalesTaxBreakdown;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Sends an offline DTE using its stored TED. A DTE already marked sent is not resubmitted.
 */
public class EKProcessSendOfflineDTEInvoice extends SvrProcess {
	/**
	 * Context captured in prepare and read by doIt, isGlobalDiscountLine and the EP/ED name
	 * lookups. An instance created by buildExportDte never runs prepare, so this field stays null
	 * there and the export path reads its context from the invoice instead.
	 */
	private Properties m_ctx;
	/**
	 * Invoice to send, taken from the record the process was started on; zero or negative means
	 * there is no saved record, and doIt refuses to run.
	 */
	private int p_C_Invoice_ID = 0;
	public String urlPdf = "";
	/**
	 * Endpoint and credential are read from system configuration in doIt; isServiceReachable
	 * probes apiURL, and sendDTE passes both values to Servicio.
	 */
	private String apiURL = "";
	private String apiAuth = "";
	/**
	 * Environment value read from the invoice organization and passed unchanged with every
	 * submission; if it is blank the DTE stays pending.
	 */
	private String ambiente;
	/**
	 * Report process opened after a send; createReport requires the current role to have access to
	 * this process ID.
	 */
	private static final int INVOICE_REPORT_PROCESS_ID = 2000064;
	/**
	 * TED read back from the invoice after generation; sendDTE submits exactly this text and
	 * expects the service to return it unchanged.
	 */
	private String offlineTed;
	/**
	 * Set only after sendDTE has saved the invoice with status S; together with alreadySent it
	 * decides whether postProcess offers the report.
	 */
	private boolean sentInThisRun;
	/**
	 * True when doIt found the invoice already at status S and skipped the submission.
	 */
	private boolean alreadySent;

	@Override
	protected void prepare() {
		// Both flags are reset on every run because postProcess relies on them describing this run
		// only.
		sentInThisRun = false;
		alreadySent = false;
		p_C_Invoice_ID = getRecord_ID();
		m_ctx = getCtx();
	}

	@Override
	protected String doIt() throws Exception {
		if (p_C_Invoice_ID <= 0)
			throw new AdempiereException("Ejecute el proceso desde una factura guardada.");
		// The row lock is taken before the invoice is loaded. A concurrent run on the same invoice
		// therefore waits here until this transaction ends and then reads the status this run left
		// behind, so two runs cannot both see status P.
		lockInvoice();
		MInvoice inv = new MInvoice(m_ctx, p_C_Invoice_ID, get_TrxName());
		// A zero ID after loading means the row is gone; the client comparison stops the process
		// from acting on another client's invoice.
		if (inv.get_ID() <= 0 || inv.getAD_Client_ID() != Env.getAD_Client_ID(m_ctx))
			throw new AdempiereException("Factura inexistente o de otro cliente.");
		// A batch runner may pass a BatchRequest as the transient object. An interactive run has
		// none, and every batch check below is skipped.
		EKProcessSendPendingGDExpressInvoices.BatchRequest batchRequest =
				getProcessInfo().getTransientObject() instanceof EKProcessSendPendingGDExpressInvoices.BatchRequest
						? (EKProcessSendPendingGDExpressInvoices.BatchRequest) getProcessInfo().getTransientObject()
						: null;
		if (batchRequest != null) {
			// The batch checks the invoice again after the lock because it may have been sent or
			// changed since the batch listed it. The SKIPPED result tells the batch caller that
			// this invoice was not attempted, and returning normally keeps the run from counting
			// as a failure.
			if (!batchRequest.includes(inv, getProcessInfo().getAD_Process_ID())) {
				getProcessInfo().setTransientObject(EKProcessSendPendingGDExpressInvoices.Result.SKIPPED);
				return "La factura ya no está pendiente o" + " dejó de cumplir los filtros del lote.";
			}
			// In batch mode, DTEBillingService.requireNoBcnEmission must pass before anything is
			// generated or sent.
			DTEBillingService.requireNoBcnEmission(m_ctx, inv.getC_Invoice_ID());
		}
		// AJ_OfflineStatus drives the flow. S means the send is already confirmed and only the
		// report is offered. E blocks the run. Any other value is accepted only while no TED is
		// stored, and after generation the status must be P.
		String status = inv.get_ValueAsString("AJ_OfflineStatus");
		// Setting alreadySent makes postProcess still offer the report for a folio sent in an
		// earlier run; the recovery helper is called here without connection settings.
		if ("S".equals(status)) {
			alreadySent = true;
			return "DTE ya enviado; no se reenvió el folio " + inv.getDocumentNo() + ". "
							+ GDExpressOfflineXmlRecovery.recover(inv, inv.getDocumentNo(), inv.getC_DocTypeTarget_ID(), null, null, null)
							+ " Vista previa solicitada.";
		}
		// markError leaves status E after a rejection, a mismatched TED or an uncertain outcome,
		// so sending again could duplicate the folio; nothing in this process clears it.
		if ("E".equals(status))
			throw new AdempiereException("El DTE requiere conciliación con GDExpress; no se reenvió.");
		MDocType type = new MDocType(m_ctx, inv.getC_DocTypeTarget_ID(), get_TrxName());
		String code = type.get_ValueAsString("EK_SIICode").trim();
		// For invoices the routing helper counts as sales invoices, the exact success text written
		// by the other send process blocks this one, so the same folio is not issued through both
		// paths.
		if (OfflineDTEInvoiceRouting.isSalesInvoice(inv, code)
				&& "DTE Enviado OK".equals(inv.get_ValueAsString("EK_DescriptionFEL")))
			throw new AdempiereException("La factura ya fue enviada por el proceso clásico de GDExpress.");

		offlineTed = inv.get_ValueAsString("AJ_OfflineTED");
		// generatedNow records whether the TED is created in this run and only changes the wording
		// of the no-network message. A stored TED with any status other than P is treated as
		// inconsistent and stops the run before the generator is called.
		boolean generatedNow = offlineTed == null || offlineTed.trim().isEmpty();
		if (!generatedNow && !"P".equals(status))
			throw new AdempiereException("Hay un TED guardado sin estado pendiente; revise la factura.");
		/* Existing TED values are preserved; a missing one is generated here. */
		EKProcessGenerateOfflineDTEInvoice generator = new EKProcessGenerateOfflineDTEInvoice();
		// sendDTE later takes its product data and its stamped first item name from this same
		// generator instance.
		generator.ensureTed(p_C_Invoice_ID, m_ctx, get_TrxName());
		/* Reload to use the TED as stored. */
		inv = new MInvoice(m_ctx, p_C_Invoice_ID, get_TrxName());
		offlineTed = inv.get_ValueAsString("AJ_OfflineTED");
		// After the reload all three conditions must hold: a non-blank TED, a positive
		// AJ_OfflineCAF_ID and status P. Anything else means generation did not leave the invoice
		// ready to send.
		if (offlineTed == null || offlineTed.trim().isEmpty() || inv.get_ValueAsInt("AJ_OfflineCAF_ID") <= 0
				|| !"P".equals(inv.get_ValueAsString("AJ_OfflineStatus")))
			throw new AdempiereException("Falta el TED, CAF o estado pendiente del DTE offline.");

		// Codes outside this list are refused. Code 110 is built by createExportDte, and the other
		// six are built by buildStandardDte, whose own type mapping covers exactly those six.
		if (!"33".equals(code) && !"34".equals(code) && !"46".equals(code) && !"52".equals(code)
				&& !"56".equals(code) && !"61".equals(code) && !"110".equals(code))
			throw new AdempiereException("Tipo DTE no habilitado para emisión offline: " + code);
		// The default URL applies only when its configuration key is absent; the key has no
		// default, so a missing one leaves the send pending below.
		apiURL = MSysConfig.getValue("DTEBoxServer",  "http://203.0.113.10/api/Core.svc/Core");
		apiAuth = MSysConfig.getValue("DTEBoxPass", "");
		MOrg org = MOrg.get(m_ctx, inv.getAD_Org_ID());
		// The environment is read from the invoice's organization, so each organization can target
		// its own environment.
		ambiente = org.get_ValueAsString("AJ_DTEBoxEnvironment");
		// Missing connection settings are not an error. The run returns normally, so the TED
		// generated above is kept with status P and a later run can submit it.
		if (apiURL == null || apiURL.trim().isEmpty() || apiAuth == null || apiAuth.trim().isEmpty()
				|| ambiente == null || ambiente.trim().isEmpty())
			return "TED guardado; envío pendiente. Configure la conexión"
					+ " y el ambiente GDExpress.";
		// In a batch, reachability is delegated to the BatchRequest, which receives the URL and
		// this instance's probe; otherwise a socket probe runs for this invoice alone.
		boolean networkReady = batchRequest == null ? isServiceReachable()
				: batchRequest.isServiceReachable(apiURL, this::isServiceReachable);
		// An unreachable endpoint also returns normally and leaves the invoice pending with its
		// TED. The message says whether the TED was made in this run or kept from before.
		if (!networkReady)
			return "TED " + (generatedNow ? "generado y guardado" : "conservado")
					+ "; sin conexión a GDExpress, envío pendiente."
					+ " Folio " + inv.getDocumentNo();
		// sendDTE catches build and submission exceptions and reports each outcome as text; it
		// sets sentInThisRun only on a confirmed send.
		String result = sendDTE(inv, code, generator.getProductData(), generator.getStampedFirstItem());
		// Both conditions must hold, so the recovery call with connection settings runs only after
		// a send confirmed in this run; its text is appended to the result.
		if (sentInThisRun && "S".equals(inv.get_ValueAsString("AJ_OfflineStatus")))
			result += " "
					+ GDExpressOfflineXmlRecovery.recover(inv, inv.getDocumentNo(), inv.getC_DocTypeTarget_ID(), apiURL, apiAuth, ambiente);
		return result;
	}

	@Override
	protected void postProcess(boolean success) {
		// The report request is attached only after a successful run that sent the DTE or found it
		// already sent, and only when the process runs under the ZK interface type.
		if (success && (sentInThisRun || alreadySent)
				&& ProcessInfo.INTERFACE_TYPE_ZK.equals(getProcessInfo().getInterfaceType()))
			getProcessInfo().setTransientObject(new InvoiceReportRequest(m_ctx, p_C_Invoice_ID));
	}

	/**
	 * Carries the session identity needed to open the invoice report.
	 */
	public static final class InvoiceReportRequest {
		/**
		 * Holds the invoice and the client, user and role of the session that ran the send.
		 * createReport refuses to build the report if any of these differ in the session that
		 * opens it.
		 */
		private final int invoiceId;
		private final int clientId;
		private final int userId;
		private final int roleId;

		/**
		 * Private so that only postProcess can create it; it captures the session identity at that
		 * moment.
		 */
		private InvoiceReportRequest(final Properties context, final int invoiceId) {
			this.invoiceId = invoiceId;
			clientId = Env.getAD_Client_ID(context);
			userId = Env.getAD_User_ID(context);
			roleId = Env.getAD_Role_ID(context);
		}

		/**
		 * Checks run in a fixed order: same session identity, role access to the report process,
		 * read access to the invoice record, then a fresh load confirming status S. Only after all
		 * four pass is a print-preview ProcessInfo built for the ZK interface, with the original
		 * user and the invoice as its single C_Invoice_ID parameter.
		 */
		public ProcessInfo createReport(final Properties context, final int windowNo) {
			if (clientId != Env.getAD_Client_ID(context)
					|| userId != Env.getAD_User_ID(context)
					|| roleId != Env.getAD_Role_ID(context))
				throw new AdempiereException("La sesión cambió antes de abrir el informe del DTE.");
			final MRole role = AssistantSecurity.requireRole(context);
			if (!Boolean.TRUE.equals(role.getProcessAccess(INVOICE_REPORT_PROCESS_ID)))
				throw new AdempiereException("El rol no tiene acceso al informe de factura.");
			AssistantSecurity.requireRecordRead(context, MInvoice.Table_ID, invoiceId, null);
			// Loaded with no transaction name, so it reads outside any transaction and the S
			// status must already be visible there.
			final MInvoice invoice = new MInvoice(context, invoiceId, null);
			if (invoice.get_ID() != invoiceId || invoice.getAD_Client_ID() != clientId
					|| !"S".equals(invoice.get_ValueAsString("AJ_OfflineStatus")))
				throw new AdempiereException("La factura no tiene un envío DTE confirmado para el informe.");
			final ProcessInfo report = new ProcessInfo("Factura V jasper header",
					INVOICE_REPORT_PROCESS_ID, MInvoice.Table_ID, invoice.get_ID());
			report.setAD_User_ID(userId);
			report.setAD_Client_ID(invoice.getAD_Client_ID());
			report.setAD_Org_ID(invoice.getAD_Org_ID());
			report.setWindowNo(windowNo);
			report.setInterfaceType(ProcessInfo.INTERFACE_TYPE_ZK);
			report.setPrintPreview(true);
			report.setParameter(new ProcessInfoParameter[] {
					new ProcessInfoParameter("C_Invoice_ID", invoiceId, null, null, null)});
			return report;
		}
	}

	/**
	 * Probes only TCP connectivity to the endpoint's host and port, with a two-second connect
	 * timeout. No request is sent, so true does not mean the service will accept the document.
	 * Non-HTTP schemes, malformed URLs and any connect failure all return false.
	 */
	private boolean isServiceReachable() {
		try {
			final URL endpoint = new URL(apiURL);
			if (!"http".equalsIgnoreCase(endpoint.getProtocol())
					&& !"https".equalsIgnoreCase(endpoint.getProtocol()))
				return false;
			// An explicit port in the URL is used as given; otherwise https uses 443 and http uses
			// 80. For example, an https URL without a port probes 443.
			final int port = endpoint.getPort() > 0 ? endpoint.getPort()
					: "https".equalsIgnoreCase(endpoint.getProtocol()) ? 443 : 80;
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(endpoint.getHost(), port), 2000);
				return true;
			}
		} catch (Exception ex) {
			// Only the exception's class name is logged, and only at fine level.
			log.fine("GDExpress inaccesible antes de iniciar envío: " + ex.getClass().getSimpleName());
			return false;
		}
	}

	/**
	 * SELECT ... FOR UPDATE holds a row lock in the process transaction until it commits or rolls
	 * back. Because the query also filters by client, an invoice of another client reads as not
	 * found.
	 */
	private void lockInvoice() throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DB.prepareStatement(
					"SELECT C_Invoice_ID FROM C_Invoice"
							+ " WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE",
					get_TrxName());
			stmt.setInt(1, p_C_Invoice_ID);
			stmt.setInt(2, Env.getAD_Client_ID(m_ctx));
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new AdempiereException("No se encontró la factura.");
		} finally {
			// Closing the statement and result set does not release the lock; it stays with the
			// transaction.
			DB.close(rs, stmt);
		}
	}

	/**
	 * Sets status E, which doIt refuses to resend. Stores the message in EK_DescriptionFEL cut to
	 * its first 200 characters, so a 250-character message is stored as 200. The full message is
	 * returned as the process result.
	 */
	private String markError(MInvoice invoice, String message) {
		invoice.set_CustomColumn("AJ_OfflineStatus", "E");
		invoice.set_CustomColumn("EK_DescriptionFEL",
				message.length() > 200 ? message.substring(0, 200) : message);
		invoice.saveEx(get_TrxName());
		return message;
	}

	/**
	 * Convertir yyyy-MM-dd
	 * 
	 * @param fecha Date
	 * @return Date formato String yyyy-MM-dd
	 */
	public  String ConverDateToString(Timestamp fecha) {
		// Builds yyyy-MM-dd from the deprecated Date getters: the year is getYear()+1900 and the
		// month is getMonth()+1. The four branches add a leading zero to whichever of month and
		// day is below 10, so month index 2 and day 5 end in -03-05, and month index 10 and day 25
		// end in -11-25. A null date fails at the first log call.
		String dateReturn = "";
		log.config("month"+fecha.getMonth()+"1");
		log.config("day"+fecha.getDate());
		int month=fecha.getMonth() + 1;
		int day=fecha.getDate();
		if ((fecha.getMonth() + 1) < 10 && (fecha.getDate()) < 10) {
			dateReturn = "" + (fecha.getYear() + 1900) + "-0" + (fecha.getMonth() + 1) + "-0" + fecha.getDate();

		} else if ((fecha.getMonth() + 1) < 10 && (fecha.getDate()) >= 10) {
			dateReturn = "" + (fecha.getYear() + 1900) + "-0" + (fecha.getMonth() + 1) + "-"
					+ fecha.getDate();

		} else if ((fecha.getMonth() + 1) >= 10 && (fecha.getDate()) < 10) {
			dateReturn = "" + (fecha.getYear() + 1900) + "-" + (fecha.getMonth() + 1) + "-0"
					+ fecha.getDate();

		} else {
			dateReturn = "" + (fecha.getYear() + 1900) + "-" + (fecha.getMonth() + 1) + "-" + fecha.getDate();

		}
		return dateReturn;
	}

	private String sendDTE(final MInvoice invoice, final String code,
			final GDExpressInvoiceProductData productData, final String stampedFirstItem) {
		// requestStarted splits failures into two kinds. Before it is set nothing has left this
		// process, so the DTE stays pending and can be retried. After it is set the service may
		// have received the document, so the invoice is marked E instead.
		boolean requestStarted = false;
		try {
			final DTE dte;
			final String firstItem;
			// Code 110 uses the export structure and every other code the standard one; both keep
			// their first detail name for the check below.
			if ("110".equals(code)) {
				dte = buildExportDte(invoice, productData);
				final DetalleBCol details = dte.getDTE_Choice().getExportaciones().getDetalle();
				firstItem = details.count() == 0 ? "" : details.getItem(0).getNmbItem();
			} else {
				dte = buildStandardDte(invoice, productData);
				final DetalleCol details = dte.getDTE_Choice().getDocumento().getDetalle();
				firstItem = details.count() == 0 ? "" : details.getItem(0).getNmbItem();
			}
			// The stored TED was stamped with a first item name. If the rebuilt first detail
			// differs, for example because a line was edited after stamping, the run stops before
			// any request and the invoice stays pending. The first detail can be an EP or ED
			// merged line rather than the first invoice line.
			if (firstItem == null || !firstItem.trim().equals(stampedFirstItem.trim()))
				throw new AdempiereException("El primer ítem del DTE difiere del que se usó en el TED guardado.");
			// The resolution date, resolution number and PDF417 type are fixed here and sent
			// unchanged with every document.
			final String fechaResolucion = "2014-08-22";
			final int numeroResolucion = 80;
			final int tipoPdf417 = 1;
			final Servicio servicio = new Servicio(apiURL,apiAuth);
			// Set just before the call, so an exception from the Servicio constructor still counts
			// as not started.
			requestStarted = true;
			final ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(dte, ambiente,
					fechaResolucion, numeroResolucion, tipoPdf417, offlineTed);
			// A missing result, a non-zero service status and a returned TED that differs from the
			// stored one all end in markError. In the last case the document was accepted with an
			// unexpected stamp, so the message tells users not to retry.
			if (resultado == null || resultado.getResultadoServicio() == null)
				return markError(invoice,
						"GDExpress no entregó resultado." + " Consulte el folio antes de reintentar.");
			if (resultado.getResultadoServicio().getEstado() != 0)
				return markError(invoice, "GDExpress rechazó el DTE: "
						+ resultado.getResultadoServicio().getDescripcion());
			if (!offlineTed.equals(resultado.getTED()))
				return markError(invoice, "GDExpress aceptó el DTE, pero"
						+ " devolvió otro TED. Consulte el documento; no reintente.");
			// Only a zero status together with the identical TED returned by the service moves the
			// invoice to S.
			invoice.set_CustomColumn("AJ_OfflineStatus", "S");
			invoice.set_CustomColumn("EK_DescriptionFEL",
					"DTE offline enviado con el TED original");
			invoice.saveEx(get_TrxName());
			sentInThisRun = true;
			return "DTE enviado con el TED guardado. Folio " + invoice.getDocumentNo();
		} catch (Exception ex) {
			// Build errors end up here with the TED and status P untouched, for example a
			// non-numeric DocumentNo in the folio parse or a null organization field.
			if (!requestStarted) {
				log.log(Level.WARNING, "TED guardado; error construyendo el DTE, factura "
						+ invoice.get_ID(), ex);
				return "TED guardado y pendiente; no se envió el DTE: " + ex.getMessage();
			}
			// An exception after the request has started, such as a timeout, leaves the outcome
			// unknown. The invoice therefore goes to E and must be checked on the service side
			// before any retry.
			log.log(Level.SEVERE, "Envío offline incierto, factura " + invoice.get_ID(), ex);
			return markError(invoice,
					"Resultado de envío incierto. Consulte GDExpress antes de reintentar: " + ex.getMessage());
		}
	}

	/**
	 * Builds the Documento branch in this order: ID and payment data, issuer, receiver, transport,
	 * totals, detail lines, global discounts, references and custom print fields. When
	 * DTEInvoiceTaxes.forAdditionalTax returns an object, totals, line net amounts and per-line
	 * tax data come from it, and EP/ED grouping is turned off. Exceptions propagate to sendDTE
	 * while its request has not yet started.
	 */
	private DTE buildStandardDte(final MInvoice invoice, final GDExpressInvoiceProductData productData)
			throws Exception {
		final DTEInvoiceTaxes additionalTax = DTEInvoiceTaxes.forAdditionalTax(invoice);
		MOrg org = MOrg.get(invoice.getCtx(), invoice.getAD_Org_ID());
		MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());

		DTE dte = new DTE();

		dte.setDTE_Choice(new DTE_Choice());
		dte.getDTE_Choice().setDocumento(new Documento());

		Documento doc = dte.getDTE_Choice().getDocumento();

		doc.setEncabezado(new Encabezado());
		IdDoc idDoc = new IdDoc();
		// The SII code of the target document type selects the DTE type; an empty or unlisted code
		// throws.
		if (docType.get_ValueAsString("EK_SIICode").compareTo("33")==0) {
			idDoc.setTipoDTE(DTEType.n33);
		} else if (docType.get_ValueAsString("EK_SIICode").compareTo("34")==0) {
			idDoc.setTipoDTE(DTEType.n34);
		} else if (docType.get_ValueAsString("EK_SIICode").compareTo("56")==0) {
			idDoc.setTipoDTE(DTEType.n56);
		} else if (docType.get_ValueAsString("EK_SIICode").compareTo("61")==0) {
			idDoc.setTipoDTE(DTEType.n61);
		} else if (docType.get_ValueAsString("EK_SIICode").compareTo("52")==0) {
			idDoc.setTipoDTE(DTEType.n52);
		} else if (docType.get_ValueAsString("EK_SIICode").compareTo("46")==0) {
			idDoc.setTipoDTE(DTEType.n46);
        } else {
			throw new AdempiereException("Codigo SII no presente en tipo de documento");
		}

		// The folio is the DocumentNo parsed as an int, so it must be purely numeric. For example,
		// 1234 works, while F-1234 throws NumberFormatException.
		idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));
		// The emission date, like the payment date below, is the accounting date, not the invoice
		// date.
		idDoc.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));

		// PaymentRule M, compared ignoring case, maps to payment form n1; every other rule maps to
		// n2.
		if (invoice.getPaymentRule().compareToIgnoreCase("M") == 0)// contado
			idDoc.setFmaPago(IdDoc_FmaPago.n1);
		else
			idDoc.setFmaPago(IdDoc_FmaPago.n2);
        // Venta de Bienes de Activo Fijo
		if(docType.getName().toLowerCase().contains("activo fijo"))
			idDoc.setTpoTranVenta(TipoTransVENTA.n2);

		doc.getEncabezado().setIdDoc(idDoc);


		int cantdias = 0;
		Calendar calFchVenc = null;
		Timestamp  fchVencCal = null;

		// Busca la fecha de vencimiento mas alta de la factura actual.
		fchVencCal = DB.getSQLValueTS(invoice.get_TrxName(), "SELECT MAX(duedate) FROM C_Invoice_V WHERE C_Invoice_ID = ?", invoice.get_ID());

		// When the invoice view has no due date, it is rebuilt from the payment term. The term's
		// NetDays is used if positive; otherwise the smallest NetDays in its payment schedule is
		// used if positive. That number of days is added to the invoice date. For example, NetDays
		// 0 with schedule rows of 30 and 60 gives the invoice date plus 30 days. Without a term,
		// or with no positive days, the due date stays null.
		if(fchVencCal == null)
		{

			if(invoice.getC_PaymentTerm_ID() > 0) {

				MPaymentTerm tpago = new MPaymentTerm(invoice.getCtx(), invoice.getC_PaymentTerm_ID(), invoice.get_TrxName());
				int cantDet = DB.getSQLValue(invoice.get_TrxName(), "SELECT MIN(NetDays) FROM C_PaySchedule WHERE C_PaymentTerm_ID = " +invoice.getC_PaymentTerm_ID());
				if(tpago.getNetDays() > 0)
					cantdias = tpago.getNetDays();
				else
					if (cantDet>0)
						cantdias = cantDet;
					else
						cantdias=0;
				if (cantdias>0) {
					calFchVenc = Calendar.getInstance();
					calFchVenc.setTimeInMillis(invoice.getDateInvoiced().getTime());
					calFchVenc.add (Calendar.DATE, cantdias);
					fchVencCal = new Timestamp(calFchVenc.getTimeInMillis());
				}
			}
		}

		if (fchVencCal != null)
			idDoc.setFchVenc(new DateTime(DateTimeType.date, ConverDateToString(fchVencCal)));

		doc.getEncabezado().setIdDoc(idDoc);


		// A single payment entry covers the whole grand total, truncated by toBigInteger, so
		// 1000.60 is sent as 1000, dated at the accounting date.
		MntPagos mntPago = new MntPagos();
		mntPago.setFchPago(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));
		mntPago.setMntPago(invoice.getGrandTotal().toBigInteger());

		// The payment-rule label is the es_MX translation in reference list 195 for the invoice's
		// PaymentRule, and MAX picks one name if several match. The note is the payment term name,
		// followed by a dash and that label when one is found. It is used both as the payment note
		// and as the payment-terms note.
		String GlosaP = DB.getSQLValueString(invoice.get_TrxName(), "SELECT MAX(rlt.name) " +
				" FROM AD_Ref_List rl " +
				" INNER JOIN AD_Ref_List_Trl rlt ON (rl.AD_Ref_List_ID = rlt.AD_Ref_List_ID) " +
				" WHERE AD_Reference_ID=195 " +
				" AND rlt.AD_Language='es_MX' AND rl.value = ?", invoice.getPaymentRule());
		String GlosaPFull = invoice.getC_PaymentTerm().getName();
		if(GlosaP != null && GlosaP.trim().length() > 0)
			GlosaPFull = GlosaPFull + "-" + GlosaP;

		mntPago.setGlosaPagos(GlosaPFull);
		idDoc.setTermPagoGlosa(GlosaPFull);
        idDoc.getMntPagos().add(mntPago);
		doc.getEncabezado().setIdDoc(idDoc);

		Emisor emisor = new Emisor();

		// Issuer data comes from EK_ columns on the invoice's organization. The legal name is the
		// trimmed description unless it is shorter than two characters, in which case the
		// organization name is used; a description of a single space becomes empty and falls back.
		emisor.setRUTEmisor((String)org.get_Value("EK_Value"));
		String nameRzn = org.getDescription();
		if(nameRzn == null)
			nameRzn = " ";
		nameRzn = nameRzn.trim();
		if(nameRzn.length()< 2)
			nameRzn = org.getName();

		emisor.setRznSoc(nameRzn);
		// EK_BusinessType must be non-null; single and double quotes are stripped from it.
		String giroEmisStr = (String) org.get_Value("EK_BusinessType");
		giroEmisStr = giroEmisStr.replace("'", "");
		giroEmisStr = giroEmisStr.replace("\"", "");

		emisor.setGiroEmis(giroEmisStr);
		// The economic activity code column must hold an integer as text.
		emisor.getActeco().add(BigInteger.valueOf(Integer.parseInt((String)org.get_Value("EK_EconomicActivityCode"))));
		emisor.setDirOrigen((String)org.get_Value("EK_Address"));
		emisor.setCmnaOrigen((String)org.get_Value("EK_Commune"));
		emisor.setCiudadOrigen((String)org.get_Value("EK_City"));
		// The seller code is the sales representative's user name and is sent only when a
		// representative is set.
		if(invoice.getSalesRep_ID() > 0)
			emisor.setCdgVendedor(invoice.getSalesRep().getName());

		doc.getEncabezado().setEmisor(emisor);

		//	Receptor
		MBPartner BP = new MBPartner(invoice.getCtx(),
				invoice.getC_BPartner_ID(), invoice.get_TrxName());
		MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(),invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());

		Receptor receptor = new Receptor();
		// The receiver RUT is the business partner's search key, used as it is for every type
		// except 61.
		String rutRecep = BP.getValue();
		String siiCode = docType.get_ValueAsString("EK_SIICode");

		// Solo para DTE 61: si no hay RUT vigente, usar RUT genérico.
		if ("61".equals(siiCode) && (rutRecep == null || rutRecep.trim().isEmpty() || !isValidRut(rutRecep)))
			rutRecep = "66666666-6";

		receptor.setRUTRecep(rutRecep);

		// Quotes are removed from the receiver name and address, as they are for the issuer.
		String RznSocRecepStr = BP.getName();
		RznSocRecepStr = RznSocRecepStr.replace("'", "");
		RznSocRecepStr = RznSocRecepStr.replace("\"", "");

		receptor.setRznSocRecep(RznSocRecepStr);
		String dirRecepStr = bloc.get_ValueAsString("Address1");
		dirRecepStr = dirRecepStr.replace("'", "");
		dirRecepStr = dirRecepStr.replace("\"", "");

		receptor.setDirRecep(dirRecepStr);
		String CmnaRecepStr = null;

		// The commune is the name of the location's city record; without a C_City_ID, null is
		// passed.
		if(bloc.get_ValueAsInt("C_City_ID") > 0) {
			MCity dCity = new MCity(invoice.getCtx(),bloc.get_ValueAsInt("C_City_ID"),invoice.get_TrxName());
			CmnaRecepStr = dCity.getName();
		}

		receptor.setCmnaRecep(CmnaRecepStr);
		String ciudadTxt = "";
		// Only one specific region ID produces a city text; every other region sends an empty
		// city.
		if(bloc.get_ValueAsInt("C_Region_ID") == 1000002)
			ciudadTxt = "Santiago";

		receptor.setCiudadRecep(ciudadTxt != null ? ciudadTxt : "Santiago");
		receptor.setGiroRecep((String)BP.get_Value("EK_BusinessType"));
		// The location's phone number is sent as the contact.
		String strContacto =  bloc.get_ValueAsString("Phone");
		dirRecepStr = dirRecepStr.replace("'", "");
		dirRecepStr = dirRecepStr.replace("\"", "");
		receptor.setContacto(strContacto);

		doc.getEncabezado().setReceptor(receptor);
		//	Datos de transporte
		MInvoiceLine[] iLines = invoice.getLines(false);
		// The same line array feeds hasTransportLines and the detail loops below.
		List<String> missingTransport = Collections.emptyList();
		// Code 33 gets full transport data only when hasTransportLines finds a physical product,
		// or service lines with service transport enabled; the labels of unknown fields go into
		// missingTransport. Every other standard code gets a Transporte holding just the
		// receiver's trimmed address and commune, with blank ones skipped.
		if ("33".equals(docType.get_ValueAsString("EK_SIICode"))) {
			if (hasTransportLines(invoice, iLines)) {
				Transporte transporte = new Transporte();
				missingTransport = populateInvoiceTransport(transporte, invoice, false);
				doc.getEncabezado().setTransporte(transporte);
			}
		} else {
			Transporte transporte = new Transporte();
			if (dirRecepStr != null && !dirRecepStr.trim().isEmpty())
				transporte.setDirDest(dirRecepStr.trim());
			if (CmnaRecepStr != null && !CmnaRecepStr.trim().isEmpty())
				transporte.setCmnaDest(CmnaRecepStr.trim());
			doc.getEncabezado().setTransporte(transporte);
		}

		//	Totales
		Totales totales = new Totales();
		// With an additional tax, DTEInvoiceTaxes writes the totals. Otherwise three SQL sums over
		// the invoice lines, rounded to whole units, give the exempt net, the taxed net and the
		// tax. For example, a taxed line with total 119 and tax 19 plus an exempt line of 50 give
		// MntNeto 100, MntExe 50 and IVA 19, while MntTotal is the grand total truncated to an
		// integer.
		if (additionalTax != null) {
			additionalTax.writeInvoiceTotals(totales);
		} else {
			BigDecimal amountex = DB.getSQLValueBD(invoice.get_TrxName(), "select Round(COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0),0) " +
					"from C_InvoiceLine il " +
					" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) " +
					"and t.istaxexempt='Y' " +
					"and il.C_Invoice_ID=" + invoice.getC_Invoice_ID());
			BigDecimal amountNeto = DB.getSQLValueBD(invoice.get_TrxName(), "select Round(COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0),0) " +
					"from C_InvoiceLine il " +
					" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) " +
					"and t.istaxexempt='N' " +
					"and il.C_Invoice_ID=" + invoice.getC_Invoice_ID());
			totales.setMntTotal(invoice.getGrandTotal().toBigInteger());
			// Net and exempt amounts are set only when positive, so a fully exempt invoice carries
			// no MntNeto.
			if(amountNeto.compareTo(Env.ZERO) > 0)
				totales.setMntNeto(amountNeto.toBigInteger());
			if (amountex.compareTo(Env.ZERO) > 0)
				totales.setMntExe(amountex.toBigInteger());
			BigDecimal ivaamt = Env.ZERO;
			ivaamt = DB.getSQLValueBD(invoice.get_TrxName(), "select Round(COALESCE(sum(il.taxamt),0),0) " +
					"from C_InvoiceLine il " +
					" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) " +
					"and t.istaxexempt='N' " +
					"and il.C_Invoice_ID=" + invoice.getC_Invoice_ID());
			// The 19 percent rate is written only when there is a taxed net. IVA is always
			// written, and it is zero when there are no taxed lines.
			if (amountNeto.signum() > 0)
				totales.setTasaIVA(BigDecimal.valueOf(19));

			totales.setIVA(ivaamt.toBigInteger());
		}
		doc.getEncabezado().setTotales(totales);

		// Productos
		List<MInvoiceLine> epLines = new ArrayList<MInvoiceLine>();
		// Lines are split three ways. With an additional tax everything goes to otherLines.
		// Otherwise lines with AJ_NameOverride EP or ED are collected to be merged into one detail
		// each, and the rest are emitted one by one. Lines with neither product nor charge are
		// dropped.
		List<MInvoiceLine> edLines = new ArrayList<MInvoiceLine>();
		List<MInvoiceLine> otherLines = new ArrayList<MInvoiceLine>();

		for (MInvoiceLine il : iLines)
		{
			if (il.getM_Product_ID() == 0 && il.getC_Charge_ID() == 0)
				continue;

			String override = il.get_ValueAsString("AJ_NameOverride");

			if (additionalTax != null)
				otherLines.add(il);
			else if ("EP".equals(override))
			{
				epLines.add(il);
			}
			else if ("ED".equals(override))
			{
				edLines.add(il);
			}
			else
			{
				otherLines.add(il);
			}
		}

		// ID_Ship keeps the first shipment found on any line and later becomes the delivery
		// reference. lineNo numbers the details across the EP, ED and regular groups.
		int ID_Ship = 0;
		int lineNo = 0;
		if (!epLines.isEmpty())
		{
			// The EP detail takes its name from list 2000008 and falls back to a fixed text when
			// the name is blank.
			String epName = MRefList.getListName(m_ctx, 2000008, "EP");

			if (epName == null || epName.trim().isEmpty())
				epName = "Estados de Pago";

			BigDecimal epNetSum = Env.ZERO;

			for (MInvoiceLine il : epLines)
			{
				// Each line adds its total minus tax when the total is positive, otherwise its raw
				// total, so negative lines reduce the sum with their tax included. For example,
				// totals 119 (tax 19) and 238 (tax 38) sum to 300, sent as quantity 1, price 300
				// and amount 300.
				BigDecimal lineNet = il.getLineTotalAmt();

				if (lineNet.signum() > 0)
					lineNet = lineNet.subtract(il.getTaxAmt());

				epNetSum = epNetSum.add(lineNet);

				// A shipment is taken only from lines that carry one; lines without one are passed
				// over.
				if (ID_Ship == 0 && il.getM_InOutLine_ID() > 0 && il.getM_InOutLine() != null)
					ID_Ship = il.getM_InOutLine().getM_InOut_ID();
			}

			Detalle epDet = new Detalle();

			lineNo++;
			epDet.setNroLinDet(BigInteger.valueOf(lineNo));
			epDet.setNmbItem(epName);
			epDet.setQtyItem(BigDecimal.ONE);
			epDet.setUnmdItem("UN");
			epDet.setPrcItem(roundToFourDecimal(epNetSum));
			// The price keeps up to four decimals, while the amount rounds the summed net half-up
			// to whole units; 300.5 gives price 300.5 and amount 301.
			epDet.setMontoItem(epNetSum.setScale(0, RoundingMode.HALF_UP).toBigInteger());

			// The INT code EP marks the merged line.
			CdgItem epCdg = new CdgItem();
			epCdg.setTpoCodigo("INT");
			epCdg.setVlrCodigo("EP");
			epDet.getCdgItem().add(epCdg);

			doc.getDetalle().add(epDet);
		}

		if (!edLines.isEmpty())
		{
			String edName = MRefList.getListName(m_ctx, 2000008, "ED");

			if (edName == null || edName.trim().isEmpty())
				edName = "ED";

			BigDecimal edNetSum = Env.ZERO;

			// The descriptions of all merged ED lines are joined with " | ", skipping blanks, and
			// sent as the item description; "A" and "B" become "A | B".
			String edDescription = "";

			for (MInvoiceLine il : edLines)
			{
				BigDecimal lineNet = il.getLineTotalAmt();

				if (lineNet.signum() > 0)
					lineNet = lineNet.subtract(il.getTaxAmt());

				edNetSum = edNetSum.add(lineNet);

				if (il.getDescription() != null && il.getDescription().trim().length() > 0)
				{
					if (edDescription.length() > 0)
						edDescription += " | ";

					edDescription += il.getDescription().trim();
				}

				if (ID_Ship == 0 && il.getM_InOutLine_ID() > 0 && il.getM_InOutLine() != null)
					ID_Ship = il.getM_InOutLine().getM_InOut_ID();
			}

			Detalle edDet = new Detalle();

			lineNo++;
			edDet.setNroLinDet(BigInteger.valueOf(lineNo));
			edDet.setNmbItem(edName);
			edDet.setQtyItem(BigDecimal.ONE);
			edDet.setUnmdItem("UN");
			edDet.setPrcItem(roundToFourDecimal(edNetSum));
			edDet.setMontoItem(edNetSum.setScale(0, RoundingMode.HALF_UP).toBigInteger());

			if (edDescription.length() > 0)
				edDet.setDscItem(edDescription);

			CdgItem edCdg = new CdgItem();
			edCdg.setTpoCodigo("INT");
			edCdg.setVlrCodigo("ED");
			edDet.getCdgItem().add(edCdg);

			doc.getDetalle().add(edDet);
		}

		// valuecod, namecod, upccod and uomcod are declared outside the loop and overwritten for
		// each line.
		int lineInvoice = 0;
		int lineDiscount = 0;
		String valuecod = "";
		String namecod = "";
		String upccod = "";
		String uomcod = "";
		for (MInvoiceLine iLine : otherLines) {
			if (iLine.getM_Product_ID() == 0 && iLine.getC_Charge_ID() == 0)
				continue;

		    // Global discount lines become DscRcgGlobal entries instead of details, numbered by
		    // their own counter starting at 1. The value is the absolute line total, or the
		    // additional-tax net amount. The note is the line description, falling back to the
		    // product or charge name.
		    if (isGlobalDiscountLine(iLine))
		    {
		    	BigDecimal dctoAmt = additionalTax == null ? iLine.getLineTotalAmt() : additionalTax.netAmount(iLine);
		    	DscRcgGlobal dscRcgGlobal = new DscRcgGlobal();

		    	lineDiscount++;
		    	dscRcgGlobal.setNroLinDR(BigInteger.valueOf(lineDiscount));
		    	dscRcgGlobal.setTpoMov(DscRcgGlobal_TpoMov.D);
		    	dscRcgGlobal.setTpoValor(DineroPorcentajeType.Dollar);
		    	dscRcgGlobal.setValorDR(dctoAmt.abs());

		    	String glosa = iLine.getDescription();

		    	if (glosa == null || glosa.trim().isEmpty())
		    	{
		    		if (iLine.getM_Product_ID() > 0)
		    			glosa = iLine.getM_Product().getName();
		    		else
		    			glosa = iLine.getC_Charge().getName();
		    	}

		    	dscRcgGlobal.setGlosaDR(glosa);

		    	doc.getDscRcgGlobal().add(dscRcgGlobal);

		    	continue;
		    }

			Detalle det = new Detalle();
			String descr="";
			if(iLine.getDescription()!= null )
				descr=iLine.getDescription();
			// Product lines take their code, name and unit symbol from productData; charge lines
			// use the fixed code CARGO, the charge name and unit UN.
			if(iLine.getM_Product_ID() > 0 ){
				GDExpressInvoiceProductData.Item item = productData.forLine(iLine);
				valuecod = item.code();
				namecod = item.name();
				uomcod = productData.unitSymbol(iLine);
				if(iLine.getM_Product().getUPC()!=null)
					upccod= "-".concat(iLine.getM_Product().getUPC());
			}else {
				valuecod = "CARGO";
				namecod=iLine.getC_Charge().getName();
				upccod = "- ";
				uomcod = "UN";
			}

			// A non-empty AJ_NameOverride whose value has a name in list 2000008 replaces the item
			// name with that name and the code with the override value.
			if(iLine.get_ValueAsString("AJ_NameOverride").length() > 0){
				String refList = MRefList.getListName(m_ctx, 2000008,iLine.get_ValueAsString("AJ_NameOverride"));
				if(refList.length() > 0){
					namecod = refList;
					valuecod = iLine.get_ValueAsString("AJ_NameOverride");
				}
			}

			// netAmt is the line total minus tax plus AJ_AdjustmentAmt, or the additional-tax net
			// plus the adjustment. In the plain path a zero or negative total leaves it at zero,
			// adjustment included. For example, total 119, tax 19 and adjustment 2 give 102.
			BigDecimal netAmt = Env.ZERO;
			BigDecimal adjustAmt = (BigDecimal) iLine.get_Value("AJ_AdjustmentAmt");
			if (adjustAmt == null) {
				adjustAmt = Env.ZERO;
			}

			if (additionalTax != null)
				netAmt = additionalTax.netAmount(iLine).add(adjustAmt);
			else if(iLine.getLineTotalAmt().compareTo(Env.ZERO) > 0)
				netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt()).add(adjustAmt);

			if (ID_Ship == 0)
				ID_Ship = iLine.getM_InOutLine().getM_InOut_ID();

			lineInvoice++;
			lineNo++;
			det.setNroLinDet(BigInteger.valueOf(lineNo));

			det.setNmbItem(namecod);
			det.setQtyItem(iLine.getQtyInvoiced());

			// Null quantity and prices are treated as zero before the unit prices are converted to
			// net.
			BigDecimal qty = iLine.getQtyInvoiced();
			BigDecimal priceList = iLine.getPriceList();
			BigDecimal priceEntered = iLine.getPriceEntered();

			if (qty == null) qty = Env.ZERO;
			if (priceList == null) priceList = Env.ZERO;
			if (priceEntered == null) priceEntered = Env.ZERO;

			BigDecimal priceListDTE = priceList;
			BigDecimal priceEnteredDTE = priceEntered;

			// With an additional tax on a tax-included invoice, SalesTaxBreakdown splits the list
			// price to net, and the entered price becomes netAmt divided by quantity, or zero for
			// zero quantity. Otherwise, on a tax-included price list, both prices are divided by
			// one plus the tax rate over 100.
			if (additionalTax != null && invoice.isTaxIncluded())
			{
				MTax selected = MTax.get(invoice.getCtx(), iLine.getC_Tax_ID());
				priceListDTE = SalesTaxBreakdown.fromDocumentAmount(
						selected, priceList, true, 10).net;
				priceEnteredDTE = qty.signum() == 0 ? Env.ZERO
						: netAmt.divide(qty, 10, RoundingMode.HALF_UP);
			}
			else if (invoice.getM_PriceList().isTaxIncluded())
			{
				BigDecimal taxRate = iLine.getC_Tax().getRate();

				if (taxRate == null) taxRate = Env.ZERO;

				BigDecimal factorIVA = BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));

				if (factorIVA.signum() > 0)
				{
					priceListDTE = priceList.divide(factorIVA, 10, RoundingMode.HALF_UP);
					priceEnteredDTE = priceEntered.divide(factorIVA, 10, RoundingMode.HALF_UP);
				}
			}

			// A discount is reported only when the net list price exceeds the net entered price
			// and the list price is positive. The percent uses the gross prices; the amount uses
			// the net difference times the absolute quantity. For example, list 119, entered 107.1
			// and rate 19 give net prices 100 and 90. The percent is (119-107.1)*100/119 = 10.00,
			// quantity 3 gives DescuentoMonto 30, and PrcItem is 100.
			BigDecimal descuentoUnitario = priceListDTE.subtract(priceEnteredDTE);

			if (priceList.signum() > 0 && descuentoUnitario.compareTo(Env.ZERO) > 0)
			{
				BigDecimal descuentoPct = priceList.subtract(priceEntered)
						.multiply(new BigDecimal("100"))
						.divide(priceList, 2, RoundingMode.HALF_UP);
				BigDecimal descuentoMonto = descuentoUnitario.multiply(qty.abs())
						.setScale(0, RoundingMode.HALF_UP);

				det.setPrcItem(roundToFourDecimal(priceListDTE));
				det.setDescuentoPct(descuentoPct);
				det.setDescuentoMonto(descuentoMonto.toBigInteger());
			}
			else
				det.setPrcItem(roundToFourDecimal(priceEnteredDTE));
			// MontoItem is netAmt rounded half-up to whole units; it is not recomputed from price
			// and quantity.
			det.setMontoItem(netAmt.setScale(0, RoundingMode.HALF_UP).toBigInteger());
			det.setDscItem(descr);
			det.setUnmdItem(uomcod);

			// The additional-tax helper adds its per-line data after the standard fields are set.
			if (additionalTax != null)
				additionalTax.writeInvoiceDetail(det, iLine);
			CdgItem cdgItem=new CdgItem();
			cdgItem.setTpoCodigo("INT");
			cdgItem.setVlrCodigo(valuecod);
			det.getCdgItem().add(cdgItem);

			doc.getDetalle().add(det);

		}

		// If any transport fields are unknown, their note becomes the last detail, numbered after
		// every emitted line.
		addInvoiceTransportDetail(doc, lineNo + 1, missingTransport);

		// Referencia a Nota Credito
		String tiporeferencia=new String();
		// The next three blocks share these variables, so only one main reference is emitted. A
		// referenced shipment overwrites a customer purchase-order reference, which in turn
		// overwrites a referenced document. codRef is read only in the referenced-document block
		// and keeps that value even when a later block wins.
		String folioreferencia=new String();
		String fechareferencia=new String();
		int tipo_Ref=0;
		String codRef = "";

		// The referenced invoice supplies the SII code of its own document type, its number and
		// its invoice date.
		if (invoice.get_ValueAsInt("AJ_RefDoc_ID") > 0) {

			MInvoice refdoc = new MInvoice(invoice.getCtx(), ((Integer)invoice.get_Value("AJ_RefDoc_ID")).intValue(), invoice.get_TrxName());
			MDocType Refdoctype = new MDocType(invoice.getCtx(), refdoc.getC_DocType_ID(), invoice.get_TrxName());

			tiporeferencia = (String)Refdoctype.get_Value("EK_SIICode");
			folioreferencia = refdoc.getDocumentNo();
			fechareferencia = ConverDateToString(refdoc.getDateInvoiced());
			codRef = invoice.get_ValueAsString("AJ_CodRef");
			tipo_Ref=1;
		}

		// Referencia a Orden de Compra Cliente
		if(invoice.getPOReference() != null && invoice.getPOReference().length() > 0 && invoice.getC_DocType().getDocBaseType().compareTo("ARC")!=0
				&& invoice.getPOReference().compareTo("0")!=0){
			// A purchase-order reference is used when the PO reference is non-empty and not "0"
			// and the invoice's doc base type is not ARC. Its date is the order date, or the
			// invoice date when there is none.
			tiporeferencia="801";
			folioreferencia=invoice.getPOReference();
			if(invoice.getDateOrdered() != null )
				fechareferencia=ConverDateToString(invoice.getDateOrdered());
			else
				fechareferencia=ConverDateToString(invoice.getDateInvoiced());
			tipo_Ref=2;
		}


		// Referencia a Guía
		if (invoice.get_Value("AJ_RefInOut_ID") != null && ((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue() > 0) {

			MInOut refdoc = new MInOut(invoice.getCtx(),((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue(), invoice.get_TrxName());

			// A shipment linked through AJ_RefInOut_ID is referenced with type 52 and dated at its
			// movement date.
			tiporeferencia="52";
			folioreferencia=refdoc.getDocumentNo();
			fechareferencia=ConverDateToString(refdoc.getMovementDate());
			tipo_Ref=3;
		}


		int indice = 0;
		if(tipo_Ref > 0) {
			indice++;
			Referencia reference = new Referencia();


			try {
				reference.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				reference.setTpoDocRef(tiporeferencia);
				//folio
				reference.setFolioRef(folioreferencia);
				//Fecha

				reference.setFchRef(new DateTime(DateTimeType.date, fechareferencia));

				// CodRef values 1, 2 and 3 map to the matching codes; anything else, including
				// empty, sends n1.
				if (codRef.equals("1")){//anula documento
					reference.setCodRef(Referencia_CodRef.n1);
				} else if (codRef.equals("2")){//corrige texto
					reference.setCodRef(Referencia_CodRef.n2);
				} else if (codRef.equals("3")){//corrige montos
					reference.setCodRef(Referencia_CodRef.n3);
				}else {//sin referencia
					reference.setCodRef(Referencia_CodRef.n1);
				}

				// The reason text is sent only when it is longer than one character after
				// trimming.
				String razonRefTxt = invoice.get_ValueAsString("AJ_ReasonRef");

				if(razonRefTxt != null && razonRefTxt.trim().length() > 1)
					reference.setRazonRef(razonRefTxt);


				doc.getReferencia().add(reference);
			} catch (LtException e) {
				// A library rejection of this reference is written to EK_DescriptionFEL and saved
				// before the exception is rethrown. The other reference blocks only print the
				// stack trace and go on without that reference.
				invoice.set_CustomColumn("EK_DescriptionFEL", e.getMessage());
				invoice.saveEx();
				throw new AdempiereException(e.getMessage());
			}
		}

		// Referencia a Nota de Venta
		if (invoice.getC_Order_ID() > 0) {

			// An order adds a further reference of type 802, with the order number and order date
			// and always code n1.
			MOrder refdoc = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(), invoice.get_TrxName());

			tiporeferencia = "802";
			folioreferencia = refdoc.getDocumentNo();
			fechareferencia = ConverDateToString(refdoc.getDateOrdered());
			tipo_Ref = 4;
			indice++;
			Referencia reference = new Referencia();
			try {
				reference.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				reference.setTpoDocRef(tiporeferencia);
				//folio
				reference.setFolioRef(folioreferencia);
				//Fecha

				reference.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
				reference.setCodRef(Referencia_CodRef.n1);
				doc.getReferencia().add(reference);
			} catch (LtException e) {
				e.printStackTrace();
			}
		}

		// Referencia a Nota de Entrega
		try {
			// When no line carried a shipment, the order's completed, closed or voided shipment
			// with the highest ID is used. Any lookup error drops the delivery reference rather
			// than failing the build.
			if(ID_Ship ==0 && invoice.getC_Order_ID() > 0)
			{
				ID_Ship = DB.getSQLValue(invoice.get_TrxName(), 
						"SELECT COALESCE((MAX(M_InOut_ID)),0) FROM M_InOut mi INNER JOIN C_Order co ON (mi.C_Order_ID = co.C_Order_ID) WHERE mi.docstatus IN ('CO','CL','VO') AND mi.C_Order_ID = " + invoice.getC_Order_ID());
			}

		} catch (Exception e) {
			ID_Ship = 0;
			log.log(Level.SEVERE,e.getMessage(),e);
		}

		if(ID_Ship > 0) {

			indice++;

			// The reference type is the SII code of the shipment's document type when EK_CreateXML
			// is set, otherwise 52. The folio is the first run of digits in the shipment's
			// DocumentNo.
			String docRef = "52";
			MInOut inOutref = new MInOut(invoice.getCtx(), ID_Ship, invoice.get_TrxName());

			MDocType docTShip = new MDocType(invoice.getCtx(), inOutref.getC_DocType_ID(),
					invoice.get_TrxName());
			if (docTShip.get_ValueAsBoolean("EK_CreateXML"))
				docRef = docTShip.get_ValueAsString("EK_SIICode");
			else
				docRef = "52";
			Referencia reference = new Referencia();
			try {
				reference.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				reference.setTpoDocRef(docRef);
				//folio
				folioreferencia=onlyNumber(inOutref.getDocumentNo());
				reference.setFolioRef(folioreferencia);
				//Fecha
				reference.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(inOutref.getMovementDate())));
				doc.getReferencia().add(reference);
			} catch (LtException e) {
				e.printStackTrace();
			}
		}
		
		// Referencia a Hoja de Entrada de Servicio
		String docRef = invoice.get_ValueAsString("AJ_ReferenceType");
		
		if(docRef != null && docRef.trim().length() > 0) {
			indice++;
			String DocNoHES = invoice.get_ValueAsString("AJ_ReferenceHES");
			
			if(DocNoHES == null || DocNoHES.trim().length() == 0 || DocNoHES.trim().compareTo("0")==0)
				throw new AdempiereException("Debe especificar dato válido en campo Folio de Referencia");

			// AJ_ReferenceType supplies the reference type and AJ_ReferenceHES the folio; the
			// reference is dated at the invoice date.
			Referencia reference = new Referencia();
			try {
				reference.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				reference.setTpoDocRef(docRef);
				//folio
				reference.setFolioRef(DocNoHES);
				//Fecha
				Timestamp dateHES = invoice.getDateInvoiced();
				if(dateHES == null)
					dateHES = invoice.getDateInvoiced();
				reference.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(dateHES)));
				doc.getReferencia().add(reference);
			} catch (LtException e) {
				e.printStackTrace();
			}
		}
		// Agrega sección de información adicional
		Personalizados personalizados = new Personalizados();
		// Custom print data: the invoice description goes into a field named Notas when it is not
		// blank. Personalizado_02 carries the sales representative's business-partner name, or
		// their user name when that is null, and Personalizado_03 carries the payment term name.
		dte.setPersonalizados(personalizados);
		personalizados.setDocPersonalizado(new DocPersonalizado());
		if(invoice.getDescription()!= null && invoice.getDescription().trim().length() > 0) {
			CampoString campoString = new CampoString();
			campoString.setName("Notas");
			campoString.setPrimitiveValue(invoice.getDescription());
			personalizados.getDocPersonalizado().getCampoString().add(campoString);
		}
		Impresion impresion = new Impresion();
		personalizados.getDocPersonalizado().setImpresion(impresion);
		if(invoice.getSalesRep_ID() > 0)
			impresion.setPersonalizado_02(invoice.getSalesRep().getC_BPartner().getName() == null ? invoice.getSalesRep().getName() : invoice.getSalesRep().getC_BPartner().getName());
		impresion.setPersonalizado_03(invoice.getC_PaymentTerm().getName());

		return dte;
	}

	/**
	 * Static entry point that builds a 110 export DTE without running the process. It works on a
	 * fresh instance, so everything the export path reads comes from the invoice's context and
	 * transaction, never from m_ctx, which stays unset there. Keep it that way when changing
	 * createExportDte or the transport helpers it calls.
	 */
	static DTE buildExportDte(final MInvoice invoice, final GDExpressInvoiceProductData productData)
			throws Exception {
		return new EKProcessSendOfflineDTEInvoice().createExportDte(invoice, productData);
	}

	/**
	 * Builds the Exportaciones branch: ID and payment data, issuer, a fixed receiver RUT, customs
	 * and transport, totals in the invoice currency plus a converted copy, detail lines, global
	 * discounts, references and custom print fields. It mirrors buildStandardDte but uses the B
	 * and A types and never groups EP or ED lines.
	 */
	private DTE createExportDte(final MInvoice invoice, final GDExpressInvoiceProductData productData)
			throws Exception {
		// An invoice with the additional tax cannot be built as an export document, so it fails
		// before any XML is built.
		if (DTEInvoiceTaxes.forAdditionalTax(invoice) != null)
			throw new AdempiereException(
					"El impuesto adicional 23 requiere un documento de venta nacional.");
		MOrg org = MOrg.get(invoice.getCtx(), invoice.getAD_Org_ID());

		DTE dte = new DTE();

		dte.setDTE_Choice(new DTE_Choice());
		dte.getDTE_Choice().setExportaciones(new Exportaciones());

		Exportaciones exportaciones = dte.getDTE_Choice().getExportaciones();

		exportaciones.setEncabezado(new EncabezadoB());

		IdDocB idDocB = new IdDocB();
		idDocB.setTipoDTE(EXPType.n110);
		idDocB.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));
		idDocB.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));
		if (invoice.getPaymentRule().compareToIgnoreCase("M") == 0)// contado
			idDocB.setFmaPago(IdDocB_FmaPago.n1);
		else
			idDocB.setFmaPago(IdDocB_FmaPago.n2);
		exportaciones.getEncabezado().setIdDoc(idDocB);

		int cantdias = 0;
		Calendar calFchVenc = null;
		Timestamp  fchVencCal = null;

		// Busca la fecha de vencimiento mas alta de la factura actual.
		fchVencCal = DB.getSQLValueTS(invoice.get_TrxName(), "SELECT MAX(duedate) FROM C_Invoice_V WHERE C_Invoice_ID = ?", invoice.get_ID());

		// Same due-date fallback as the standard builder: the view's due date, else the term's
		// NetDays, else the smallest schedule NetDays, added to the invoice date.
		if(fchVencCal == null) {
			if (invoice.getC_PaymentTerm_ID() > 0) {

				MPaymentTerm tpago = new MPaymentTerm(invoice.getCtx(), invoice.getC_PaymentTerm_ID(), invoice.get_TrxName());

				int cantDet = DB.getSQLValue(invoice.get_TrxName(), "SELECT MIN(NetDays) FROM C_PaySchedule WHERE C_PaymentTerm_ID = " + invoice.getC_PaymentTerm_ID());
				if (tpago.getNetDays() > 0)
					cantdias = tpago.getNetDays();
				else if(cantDet > 0)
					cantdias = cantDet;
				else
					cantdias = 0;

				if (cantdias > 0) {
					calFchVenc = Calendar.getInstance();
					calFchVenc.setTimeInMillis(invoice.getDateInvoiced().getTime());
					calFchVenc.add(Calendar.DATE, cantdias);
					fchVencCal = new Timestamp(calFchVenc.getTimeInMillis());
				}
			}
		}

		if (fchVencCal != null)
			idDocB.setFchVenc(new DateTime(DateTimeType.date, ConverDateToString(fchVencCal)));


		exportaciones.getEncabezado().setIdDoc(idDocB);

		MntPagosB mntPagoB = new MntPagosB();
		mntPagoB.setFchPago(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));
		mntPagoB.setMntPago(invoice.getGrandTotal().toBigInteger());
		String GlosaP = DB.getSQLValueString(invoice.get_TrxName(), "SELECT MAX(rlt.name) " +
				" FROM AD_Ref_List rl " +
				" INNER JOIN AD_Ref_List_Trl rlt ON (rl.AD_Ref_List_ID = rlt.AD_Ref_List_ID) " +
				" WHERE AD_Reference_ID=195 " +
				" AND rlt.AD_Language='es_MX' AND rl.value = ?", invoice.getPaymentRule());
		String GlosaPFull = invoice.getC_PaymentTerm().getName();
		if(GlosaP != null && GlosaP.trim().length() > 0)
			GlosaPFull = GlosaPFull + "-" + GlosaP;

		mntPagoB.setGlosaPagos(GlosaPFull);

		idDocB.setTermPagoGlosa(GlosaPFull);
		idDocB.getMntPagos().add(mntPagoB);
		exportaciones.getEncabezado().setIdDoc(idDocB);

		EmisorB emisorB = new EmisorB();
		emisorB.setRUTEmisor((String)org.get_Value("EK_Value"));
		String nameRzn = org.getDescription();
		if(nameRzn == null)
			nameRzn = " ";
		nameRzn = nameRzn.trim();
		if(nameRzn.length()<2)
			nameRzn = org.getName();

		emisorB.setRznSoc(nameRzn);
		String giroEmisStr = (String) org.get_Value("EK_BusinessType");
		giroEmisStr = giroEmisStr.replace("'", "");
		giroEmisStr = giroEmisStr.replace("\"", "");


		emisorB.setGiroEmis(giroEmisStr);
		emisorB.getActeco().add(BigInteger.valueOf(Integer.parseInt((String)org.get_Value("EK_EconomicActivityCode"))));
		emisorB.setDirOrigen((String)org.get_Value("EK_Address"));
		emisorB.setCmnaOrigen((String)org.get_Value("EK_Commune"));
		emisorB.setCiudadOrigen((String)org.get_Value("EK_City"));
		if(invoice.getSalesRep_ID() > 0)
			emisorB.setCdgVendedor(invoice.getSalesRep().getName());

		exportaciones.getEncabezado().setEmisor(emisorB);

		// Receptor
        MBPartner BP = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());

        MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(),invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());
		ReceptorB receptorB = new ReceptorB();
		// The receiver RUT is always this fixed value for exports, whatever the partner's search
		// key.
		receptorB.setRUTRecep("55555555-5");
		String RznSocRecepStr = BP.getName();
		RznSocRecepStr = RznSocRecepStr.replace("'", "");
		RznSocRecepStr = RznSocRecepStr.replace("\"", "");

		receptorB.setRznSocRecep(RznSocRecepStr);
		String dirRecepStr = bloc.get_ValueAsString("Address1");
		dirRecepStr = dirRecepStr.replace("'", "");
		dirRecepStr = dirRecepStr.replace("\"", "");
		receptorB.setDirRecep(dirRecepStr);
		String CmnaRecepStr = null;

		if(bloc.get_ValueAsInt("C_City_ID") > 0) {
			MCity dCity = new MCity(invoice.getCtx(), bloc.get_ValueAsInt("C_City_ID"), invoice.get_TrxName());
			CmnaRecepStr = dCity.getName();
		}
		receptorB.setCmnaRecep(CmnaRecepStr);
		String ciudadTxt = "";
		// The receiver city repeats the commune, which is the name of the location's city record.
		receptorB.setCiudadRecep(CmnaRecepStr);
		receptorB.setGiroRecep((String)BP.get_Value("EK_BusinessType"));
		String strContacto =  bloc.get_ValueAsString("Phone");
		dirRecepStr = dirRecepStr.replace("'", "");
		dirRecepStr = dirRecepStr.replace("\"", "");
		receptorB.setContacto(strContacto);
		exportaciones.getEncabezado().setReceptor(receptorB);

		TransporteA transporteA = new TransporteA();

		//	Datos de exportaciones
		AduanaA aduanaA = new AduanaA();

		//    Leer datos de tracking del pedido (AJAH_ImportTracking)
		Integer orderId = invoice.getC_Order_ID() > 0 ? invoice.getC_Order_ID() : null;
		Integer vShipmentType = null;
		Integer vPackageType  = null;
		BigDecimal vGrossWeight = null;
		Integer vTotalPackages = null;

		// Customs data comes from the order's newest active AJAH_ImportTracking row, ordered by
		// Created. A failed query is logged, and the document is built without these values.
		if (orderId != null) {
			String sql = "SELECT AJAH_ShipmentType, AJ_PackageType, AJ_SalesMode, "
					+ "AJ_GrossWeight, AJ_TotalPackages "
					+ "FROM AJAH_ImportTracking "
					+ "WHERE C_Order_ID=? AND IsActive='Y' ORDER BY Created DESC";
			try (PreparedStatement ps = DB.prepareStatement(sql, invoice.get_TrxName())) {
				ps.setInt(1, orderId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						int tmpI;
						// wasNull keeps SQL NULL apart from zero, so an empty column stays null
						// and its element is skipped below.
						tmpI = rs.getInt(1); vShipmentType = rs.wasNull() ? null : tmpI;
						tmpI = rs.getInt(2); vPackageType  = rs.wasNull() ? null : tmpI;
						vGrossWeight    = rs.getBigDecimal(4);   // sin int intermedio; puede ser null
						tmpI = rs.getInt(5); vTotalPackages = rs.wasNull() ? null : tmpI;
					}
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Error leyendo AJAH_ImportTracking: " + e.getMessage(), e);
			}
		}

		// CodModVenta fijo en 1
		aduanaA.setCodModVenta(BigInteger.valueOf(1));

		// CodViaTransp: se envia si hay valor
		if (vShipmentType != null && vShipmentType > 0)
			aduanaA.setCodViaTransp(BigInteger.valueOf(vShipmentType));

		// PesoBruto: se envia siempre que tenga valor
		if (vGrossWeight != null && vGrossWeight.compareTo(Env.ZERO) > 0)
		{
			// The gross weight is sent as stored, decimals included.
			BigDecimal pesoEntero = vGrossWeight;
			aduanaA.setPesoBruto(pesoEntero);
		}

		// TotBultos: se envia siempre que tenga valor
		if (vTotalPackages != null && vTotalPackages > 0)
			aduanaA.setTotBultos(BigInteger.valueOf(vTotalPackages));

		// TipoBultos con CodTpoBultos
		if (vPackageType != null && vPackageType > 0)
		{
			// A library rejection of the package type is logged and the package entry is skipped
			// without stopping the document.
			try
			{
				TipoBultosA tipoB = new TipoBultosA();
				tipoB.setCodTpoBultos(BigInteger.valueOf(vPackageType));
				aduanaA.getTipoBultos().add(tipoB);
			}
			catch (LtException e)
			{
				log.log(Level.WARNING, "No se pudo agregar TipoBultos al XML: " + e.getMessage(), e);
			}
		}

		// CodPaisRecep: sin codigo de pais no se emite el 110.
		MCountry country = MCountry.get(invoice.getCtx(), bloc.get_ValueAsInt("C_Country_ID"));

		// The destination country code is the Value column of the location's country and must
		// parse as an integer. An empty code stops the export, and the message names the country.
		String codPais = DB.getSQLValueString(invoice.get_TrxName(), "SELECT Value FROM C_Country WHERE C_Country_ID=?", bloc.get_ValueAsInt("C_Country_ID"));
		if (codPais == null || codPais.length() < 1)
			throw new AdempiereException("Pais receptor " + country.getName() + " no tiene codigo asignado.");
		aduanaA.setCodPaisRecep(BigInteger.valueOf(Integer.parseInt(codPais)));

		transporteA.setAduana(aduanaA);

		// Transport data is filled only when hasTransportLines allows it, with exportInvoice true
		// so that the date and trailer fields are left out. Missing labels go into an extra detail
		// at the end.
		MInvoiceLine[] iLines = invoice.getLines(false);
		List<String> missingTransport = new ArrayList<String>();
		if (hasTransportLines(invoice, iLines)) {
			missingTransport = populateInvoiceTransport(transporteA, invoice, true);
		}

		exportaciones.getEncabezado().setTransporte(transporteA);

		//	Totales
		BigDecimal amountex = DB.getSQLValueBD(invoice.get_TrxName(), "select COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0) " +
				"from C_InvoiceLine il " +
				" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) " +
				"and t.istaxexempt='Y' " +
				"and il.C_Invoice_ID=" + invoice.getC_Invoice_ID());
		// MntExe is the sum of the exempt lines' total minus tax, not rounded here. The totals
		// keep up to four decimals with trailing zeros removed, so 1500.50 becomes 1500.5.
		TotalesB totalesB = new TotalesB();

		// The currency type is chosen by ISO code: USD, EUR and CNY map to their own types, and
		// every other currency is sent as PESOSpaceCL.
		TipMonType tpoMoneda = TipMonType.PESOSpaceCL;
		if(invoice.getC_Currency().getISO_Code().equals("USD"))
			tpoMoneda = TipMonType.DOLARSpaceUSA;
		else if(invoice.getC_Currency().getISO_Code().equals("EUR"))
			tpoMoneda = TipMonType.EURO;
		else if(invoice.getC_Currency().getISO_Code().equals("CNY"))
			tpoMoneda = TipMonType.RENMINBI;
		totalesB.setTpoMoneda(tpoMoneda);

		totalesB.setMntTotal(roundToFourDecimal(invoice.getGrandTotal()));

		totalesB.setMntExe(roundToFourDecimal(amountex));
		exportaciones.getEncabezado().setTotales(totalesB);

		OtraMonedaA otraMonedaA = new OtraMonedaA();
		otraMonedaA.setTpoMoneda(TipMonType.PESOSpaceCL);
		// When the invoice currency is not currency ID 228, a rate of conversion type 114 at the
		// accounting date fills the PESOSpaceCL amounts, and the document fails if no rate is
		// found. For example, total 1000 at multiply rate 950.25 gives MntTotOtrMnda 950250. In
		// the same currency the rate is one and the totals are copied.
		if(invoice.getC_Currency_ID() != 228) {
			int conversionRateId = MConversionRate.getConversionRateId
					(invoice.getC_Currency_ID(),
							228, invoice.getDateAcct(), MConversionType.TYPE_SPOT,
							invoice.getAD_Client_ID(), invoice.getAD_Org_ID()) ;
			MConversionRate rate = MConversionRate.get(
					invoice.getCtx(), conversionRateId);
			if(rate == null)
				throw new AdempiereException("Error de Conversión de moneda." +
						" (No se encuentra conversión)");
			otraMonedaA.setTpoCambio(rate.getMultiplyRate());
			otraMonedaA.setMntTotOtrMnda(invoice.getGrandTotal().multiply(rate.getMultiplyRate()).setScale(0, RoundingMode.HALF_UP));
			otraMonedaA.setMntExeOtrMnda(amountex.multiply(rate.getMultiplyRate()).setScale(0, RoundingMode.HALF_UP));
			exportaciones.getEncabezado().setOtraMoneda(otraMonedaA);
		} else {
			otraMonedaA.setTpoCambio(Env.ONE);
			otraMonedaA.setMntTotOtrMnda(invoice.getGrandTotal());
			otraMonedaA.setMntExeOtrMnda(amountex);
			exportaciones.getEncabezado().setOtraMoneda(otraMonedaA);
		}

		//   Productos
		int lineInvoice = 0;
		int lineDiscount = 0;
		int ID_Ship = 0;
		String valuecod = "";
		String namecod = "";
		String upccod = "";
		String uomcod = "";
		// Every line is taken in order. Detail numbers come from lineInvoice, so skipped lines and
		// discount lines leave no gaps in the numbering.
		for (MInvoiceLine iLine : iLines)
		{
			if (iLine.getM_Product_ID() == 0 && iLine.getC_Charge_ID() == 0)
				continue;

			DetalleB detB = new DetalleB();
			String descr = "";

			if (iLine.getDescription() != null)
				descr = iLine.getDescription();

			if (iLine.getM_Product_ID() > 0)
			{
				GDExpressInvoiceProductData.Item item = productData.forLine(iLine);
				valuecod = item.code();
				namecod = item.name();
				uomcod = productData.unitSymbol(iLine);
				if (iLine.getM_Product().getUPC() != null)
					upccod = "-".concat(iLine.getM_Product().getUPC());
			}
			else
			{
				// Only charges whose name contains "descuentos" become global entries here, each
				// numbered by their own counter, with movement type D and the line description as
				// its note; they are not counted as details.
				if (iLine.getC_Charge().getName().toLowerCase().contains("descuentos"))
				{
					BigDecimal dctoAmt = iLine.getLineTotalAmt();
					DscRcgGlobalA dscRcgGlobalA = new DscRcgGlobalA();
					lineDiscount++;
					dscRcgGlobalA.setNroLinDR(BigInteger.valueOf(lineDiscount));
					dscRcgGlobalA.setTpoMov(DscRcgGlobalA_TpoMov.D);
					dscRcgGlobalA.setTpoValor(DscRcgGlobalA_TpoValor.Dollar);
					dscRcgGlobalA.setValorDR(dctoAmt.abs());
					dscRcgGlobalA.setGlosaDR(descr);

					exportaciones.getDscRcgGlobal().add(dscRcgGlobalA);

					continue;
				}

				valuecod = "CARGO";
				namecod = iLine.getC_Charge().getName();
				upccod = "- ";
				uomcod = "UN";
			}

			if(iLine.get_ValueAsString("AJ_NameOverride").length() > 0)
			{
				String refList = MRefList.getListName(invoice.getCtx(), 2000008, iLine.get_ValueAsString("AJ_NameOverride"));
				if(refList.length() > 0)
				{
					namecod = refList;
					valuecod = iLine.get_ValueAsString("AJ_NameOverride");
				}
			}

			// netAmt is the total minus tax, only for positive totals, and has no adjustment
			// column here.
			BigDecimal netAmt = Env.ZERO;

			if(iLine.getLineTotalAmt().compareTo(Env.ZERO) > 0)
				netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt());

			if (ID_Ship == 0)
				ID_Ship = iLine.getM_InOutLine().getM_InOut_ID();

			lineInvoice++;
			detB.setNroLinDet(BigInteger.valueOf(lineInvoice));

			detB.setNmbItem(namecod);
			detB.setQtyItem(iLine.getQtyInvoiced());

			BigDecimal prcItem = iLine.getPriceEntered();

			// On a tax-included price list the price becomes netAmt over quantity to four
			// decimals; 300 over 4 gives 75.0000, which is sent as 75.
			if(invoice.getM_PriceList().isTaxIncluded())
				prcItem = netAmt.divide(iLine.getQtyInvoiced(), 4, RoundingMode.HALF_UP);

			detB.setPrcItem(roundToFourDecimal(prcItem));

			// MontoItem keeps the standard precision of the invoice currency, so a two-decimal
			// currency sends values such as 1234.57.
			detB.setMontoItem(netAmt.setScale(iLine.getC_Invoice().getC_Currency().getStdPrecision(), RoundingMode.HALF_UP));
			detB.setDscItem(descr);
			detB.setUnmdItem(uomcod);

			CdgItemB cdgItemB = new CdgItemB();
			cdgItemB.setTpoCodigo("INT");
			cdgItemB.setVlrCodigo(valuecod);
			detB.getCdgItem().add(cdgItemB);

			exportaciones.getDetalle().add(detB);

		}

		addExportTransportDetail(exportaciones, lineInvoice + 1, missingTransport);

		//	Documento de Referencia
		//	Referencia a Factura
		String tiporeferencia=new String();
		String folioreferencia=new String();
		String fechareferencia=new String();
		int tipo_Ref=0;
		String codRef = "";

		// Same reference precedence as the standard builder: a shipment beats a purchase-order
		// reference, which beats a referenced document, and codRef comes only from the referenced
		// document.
		if (invoice.get_ValueAsInt("AJ_RefDoc_ID") > 0) {

			MInvoice refdoc = new MInvoice(invoice.getCtx(), ((Integer)invoice.get_Value("AJ_RefDoc_ID")).intValue(), invoice.get_TrxName());
			MDocType Refdoctype = new MDocType(invoice.getCtx(), refdoc.getC_DocType_ID(), invoice.get_TrxName());

			tiporeferencia = (String)Refdoctype.get_Value("EK_SIICode");
			folioreferencia = refdoc.getDocumentNo();
			fechareferencia = ConverDateToString(refdoc.getDateInvoiced());
			codRef = invoice.get_ValueAsString("AJ_CodRef");
			tipo_Ref = 1;
		}

		if(invoice.getPOReference() != null && invoice.getPOReference().length() > 0 && invoice.getC_DocType().getDocBaseType().compareTo("ARC") != 0
				&& invoice.getPOReference().compareTo("0") != 0) {
			tiporeferencia = "801";
			folioreferencia = invoice.getPOReference();
			if (invoice.getDateOrdered() != null)
				fechareferencia = ConverDateToString(invoice.getDateOrdered());
			else
				fechareferencia = ConverDateToString(invoice.getDateInvoiced());
			tipo_Ref = 2;
		}


		if (invoice.get_Value("AJ_RefInOut_ID") != null && ((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue() > 0) {

			MInOut refdoc = new MInOut(invoice.getCtx(),((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue(), invoice.get_TrxName());

			tiporeferencia="52";
			folioreferencia=refdoc.getDocumentNo();
			fechareferencia=ConverDateToString(refdoc.getMovementDate());
			tipo_Ref=3;
		}


		int indice=0;
		// Unlike the standard builder, a library rejection of this reference is only printed, and
		// the document goes on without it.
		if(tipo_Ref> 0) {
			indice++;
			ReferenciaB referenceB = new ReferenciaB();
			try {
				referenceB.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				referenceB.setTpoDocRef(tiporeferencia);
				//folio
				referenceB.setFolioRef(folioreferencia);
				//Fecha

				referenceB.setFchRef(new DateTime(DateTimeType.date, fechareferencia));

				if (codRef.equals("1")){//anula documento
					referenceB.setCodRef(ReferenciaB_CodRef.n1);
				} else if (codRef.equals("2")){//corrige texto
					referenceB.setCodRef(ReferenciaB_CodRef.n2);
				} else if (codRef.equals("3")){//corrige montos
					referenceB.setCodRef(ReferenciaB_CodRef.n3);
				}else {//sin referencia
					referenceB.setCodRef(ReferenciaB_CodRef.n1);
				}

				String razonRefTxt = invoice.get_ValueAsString("AJ_ReasonRef");

				if(razonRefTxt != null && razonRefTxt.trim().length() > 1)
					referenceB.setRazonRef(razonRefTxt);

				exportaciones.getReferencia().add(referenceB);
			} catch (LtException e) {
				e.printStackTrace();
			}
		}

		// Referencia a Nota de Venta
		if (invoice.getC_Order_ID() > 0) {

			MOrder refdoc = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(), invoice.get_TrxName());

			tiporeferencia = "802";
			folioreferencia = refdoc.getDocumentNo();
			fechareferencia = ConverDateToString(refdoc.getDateOrdered());
			tipo_Ref = 4;
			indice++;
			ReferenciaB referenceB = new ReferenciaB();
			try {
				referenceB.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				referenceB.setTpoDocRef(tiporeferencia);
				//folio
				referenceB.setFolioRef(folioreferencia);
				//Fecha

				referenceB.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
				referenceB.setCodRef(ReferenciaB_CodRef.n1);
				exportaciones.getReferencia().add(referenceB);
			} catch (LtException e) {
				e.printStackTrace();
			}
		}

		// Referencia a Nota de Entrega
				try {
					// Same fallback to the order shipment with the highest ID as in the standard
					// builder.
					if(ID_Ship ==0 && invoice.getC_Order_ID() > 0)
					{
						ID_Ship = DB.getSQLValue(invoice.get_TrxName(), 
								"SELECT COALESCE((MAX(M_InOut_ID)),0) FROM M_InOut mi INNER JOIN C_Order co ON (mi.C_Order_ID = co.C_Order_ID) WHERE mi.docstatus IN ('CO','CL','VO') AND mi.C_Order_ID = " + invoice.getC_Order_ID());
					}

				} catch (Exception e) {
					ID_Ship = 0;
					log.log(Level.SEVERE,e.getMessage(),e);
				}

		if(ID_Ship > 0)
		{
			indice++;

			String docRef = "52";
			MInOut inOutref = new MInOut(invoice.getCtx(), ID_Ship, invoice.get_TrxName());

			MDocType docTShip = new MDocType(invoice.getCtx(), inOutref.getC_DocType_ID(),
					invoice.get_TrxName());
			if (docTShip.get_ValueAsBoolean("EK_CreateXML"))
				docRef = docTShip.get_ValueAsString("EK_SIICode");
			else
				docRef = "52";

			ReferenciaB referenceB2 = new ReferenciaB();
			try {
				referenceB2.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				referenceB2.setTpoDocRef(docRef);
				//folio
				referenceB2.setFolioRef(onlyNumber(inOutref.getDocumentNo()));
				//Fecha
				referenceB2.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(inOutref.getMovementDate())));
				exportaciones.getReferencia().add(referenceB2);
			} catch (LtException e) {
				e.printStackTrace();
			}
		}
		
		// Referencia a Hoja de Entrada de Servicio
		String docRef = invoice.get_ValueAsString("AJ_ReferenceType");
		
		// AJ_ReferenceType and AJ_ReferenceHES give the type and folio, dated at the invoice date.
		if(docRef != null && docRef.trim().length() > 0) {
			indice++;
			String DocNoHES = invoice.get_ValueAsString("AJ_ReferenceHES");
			
			if(DocNoHES == null || DocNoHES.trim().length() == 0 || DocNoHES.trim().compareTo("0")==0)
				throw new AdempiereException("Debe especificar dato válido en campo Folio de Referencia");

			ReferenciaB referenceB3 = new ReferenciaB();
			try {
				referenceB3.setNroLinRef(BigInteger.valueOf(indice));
				//Tipo de documento
				referenceB3.setTpoDocRef(docRef);
				//folio
				referenceB3.setFolioRef(DocNoHES);
				//Fecha
				Timestamp dateHES = invoice.getDateInvoiced();
				if(dateHES == null)
					dateHES = invoice.getDateInvoiced();
				referenceB3.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(dateHES)));
				exportaciones.getReferencia().add(referenceB3);
			} catch (LtException e) {
				e.printStackTrace();
			}
		}
		

		// Agrega sección de información adicional
		Personalizados personalizados = new Personalizados();
		// Same custom print fields as the standard builder.
		dte.setPersonalizados(personalizados);
		personalizados.setDocPersonalizado(new DocPersonalizado());
		if(invoice.getDescription()!= null && invoice.getDescription().trim().length() > 0) {
			CampoString campoString = new CampoString();
			campoString.setName("Notas");
			campoString.setPrimitiveValue(invoice.getDescription());
			personalizados.getDocPersonalizado().getCampoString().add(campoString);
		}

		Impresion impresion = new Impresion();
		personalizados.getDocPersonalizado().setImpresion(impresion);
		if(invoice.getSalesRep_ID() > 0)
			impresion.setPersonalizado_02(invoice.getSalesRep().getC_BPartner().getName() == null ? invoice.getSalesRep().getName() : invoice.getSalesRep().getC_BPartner().getName());
		impresion.setPersonalizado_03(invoice.getC_PaymentTerm().getName());

		return dte;
	}

	/*
	* Completa los datos de transporte (vehiculo, chofer, destino y fechas de traslado)
	* y devuelve las etiquetas de los datos que no se conocen.
	*/
	private List<String> populateInvoiceTransport(final Object transport, final MInvoice invoice,
			final boolean exportInvoice) throws Exception {
		// transport is either a Transporte or a TransporteA, so every element is set by name
		// through xmlSetter. The vehicle plate, trailer plate and driver name come from invoice
		// columns, and normalizeRut checks the carrier and driver RUTs. A malformed RUT throws,
		// while a blank one only becomes a missing label.
		final List<String> missing = new ArrayList<String>();
		final MInOut shipment = findTransportShipment(invoice);
		// Transport dates come from the single related shipment when there is one, otherwise from
		// the invoice.
		final PO operation = shipment == null ? invoice : shipment;
		final String plate = cleanTransportText(invoice.get_ValueAsString("AJ_VehiclePlate"));
		final String carrierRut = normalizeRut(invoice.get_ValueAsString("AJ_TransporterValue"), "RUT Transportista");
		final String driverRut = normalizeRut(invoice.get_ValueAsString("AJ_DriverValue"), "RUT Chofer");
		final String driverName = cleanTransportText(invoice.get_ValueAsString("AJ_DriverName"));
		final String trailerPlate = cleanTransportText(invoice.get_ValueAsString("AJ_TrailerPlate"));
		final boolean hasTrailer = !trailerPlate.isEmpty();

		setKnownTransportValue(transport, "Patente", plate, "Patente vehiculo", missing);
		setKnownTransportValue(transport, "RUTTrans", carrierRut, "RUT Transportista", missing);
		// With neither a driver RUT nor a name, no Chofer element is created and both labels are
		// missing. With only one of them the element is created and just the other is listed.
		if (driverRut.isEmpty() && driverName.isEmpty()) {
			missing.add("RUT Chofer");
			missing.add("Nombre Chofer");
		} else {
			final Object driver = newXmlChild(transport, "Chofer");
			setKnownTransportValue(driver, "RUTChofer", driverRut, "RUT Chofer", missing);
			setKnownTransportValue(driver, "NombreChofer", driverName, "Nombre Chofer", missing);
		}

		// A destination requires a shipment, and its location must have both an address and a
		// city, or the build fails. Without a shipment no destination is set and only a warning is
		// logged.
		if (shipment != null) {
			final MBPartnerLocation destination = new MBPartnerLocation(invoice.getCtx(),
					shipment.getC_BPartner_Location_ID(), invoice.get_TrxName());
			final String address = cleanTransportText(destination.get_ValueAsString("Address1"));
			final int cityId = destination.get_ValueAsInt("C_City_ID");
			final String commune = cityId <= 0 ? ""
					: cleanTransportText(new MCity(invoice.getCtx(), cityId, invoice.get_TrxName()).getName());

			if (address.isEmpty() || commune.isEmpty())
				throw new AdempiereException(
						"Falta direccion o comuna en la ubicacion de la entrega relacionada");
			setXmlValue(transport, "DirDest", address);
			setXmlValue(transport, "CmnaDest", commune);
		} else
			log.warning("Transporte factura " + invoice.getDocumentNo()
							+ ": sin entrega relacionada; no se infiere un destino fisico"
							+ " de la direccion de facturacion.");

		final Timestamp departure = transportTimestamp(operation, "AJ_TransportDateTime");
		final Timestamp arrival = transportTimestamp(operation, "AJ_TransportArrivalDate");
		// Departure and arrival are compared by calendar day, so an arrival earlier on the same
		// day is accepted, but one a day before departure fails.
		if (departure != null && arrival != null
				&& arrival.toLocalDateTime().toLocalDate().isBefore(departure.toLocalDateTime().toLocalDate()))
			throw new AdempiereException("La fecha estimada de entrega es anterior a la salida");
		// For standard invoices the trailer plate is set only when present. Departure date,
		// departure time and arrival date are each set or reported missing, with the time
		// formatted as HH:mm:ss. Exports skip these fields and only log a warning.
		if (!exportInvoice) {
			if (hasTrailer)
				setKnownTransportValue(transport, "PatenteCarro", trailerPlate, "Patente remolque", missing);
			if (departure == null) {
			missing.add("Fecha salida");
			missing.add("Hora salida");
			} else {
				final LocalDateTime stored = departure.toLocalDateTime();
				setXmlValue(transport, "FchSalida", xmlDate(stored.toLocalDate().toString()));
				setXmlValue(transport, "HraSalida",
						new DateTime(DateTimeType.time, stored.toLocalTime().format(
								DateTimeFormatter.ofPattern("HH:mm:ss"))));
			}
			if (arrival == null)
				missing.add("Fecha estimada llegada");
			else
				setXmlValue(transport, "FchLlegada", xmlDate(arrival.toLocalDateTime().toLocalDate().toString()));
		} else
			log.warning("DTE 110 " + invoice.getDocumentNo() + ": el SDK no permite enviar"
					+ " FchSalida, HraSalida, FchLlegada ni PatenteCarro en TransporteA."
					+ " Pendiente de GDExpress.");
		return missing;
	}

	/**
	 * Finds the client's active, sales-side, completed or closed shipments that are linked either
	 * through their C_Invoice_ID or through any invoice line's shipment line. When there are none,
	 * it falls back to the shipments of the invoice's order. More than one is an error, because
	 * the transport must name a single shipment; none returns null.
	 */
	private MInOut findTransportShipment(final MInvoice invoice) {
		List<MInOut> shipments = new Query(invoice.getCtx(), MInOut.Table_Name,
				"AD_Client_ID=? AND IsSOTrx='Y' AND DocStatus IN ('CO','CL') AND "
				+ "(C_Invoice_ID=? OR EXISTS (SELECT 1 FROM C_InvoiceLine il "
				+ "INNER JOIN M_InOutLine iol "
				+ "ON iol.M_InOutLine_ID=il.M_InOutLine_ID "
				+ "WHERE il.C_Invoice_ID=? AND iol.M_InOut_ID=M_InOut.M_InOut_ID))",
				invoice.get_TrxName())
				.setParameters(invoice.getAD_Client_ID(), invoice.getC_Invoice_ID(),
						invoice.getC_Invoice_ID())
				.setOnlyActiveRecords(true)
				.list();
		if (shipments.isEmpty() && invoice.getC_Order_ID() > 0)
			shipments = new Query(invoice.getCtx(), MInOut.Table_Name,
					"AD_Client_ID=? AND C_Order_ID=? AND IsSOTrx='Y' AND DocStatus IN ('CO','CL')",
					invoice.get_TrxName())
					.setParameters(invoice.getAD_Client_ID(), invoice.getC_Order_ID())
					.setOnlyActiveRecords(true)
					.list();
		if (shipments.size() > 1)
			throw new AdempiereException("La factura tiene varias entregas relacionadas;"
					+ " debe definirse cual ampara el traslado antes de emitir transporte");
		return shipments.isEmpty() ? null : shipments.get(0);
	}

	/**
	 * Reads an optional date-time column. A column the table lacks, or a null value, gives null; a
	 * value that is not a Timestamp fails with the table and column name.
	 */
	private Timestamp transportTimestamp(final PO record, final String column) {
		if (record.get_ColumnIndex(column) < 0)
			return null;
		final Object value = record.get_Value(column);
		if (value == null)
			return null;
		if (!(value instanceof Timestamp))
			throw new AdempiereException(
					record.get_TableName() + "." + column + " debe ser de tipo fecha/hora");
		return (Timestamp) value;
	}

	/**
	 * Returns true at the first line whose product is of type item. Service lines alone count only
	 * when isServiceTransportEnabled allows it, and charge lines are ignored; for example, two
	 * service lines with the setting off give false.
	 */
	private boolean hasTransportLines(final MInvoice document, final MInvoiceLine[] lines) {
		boolean hasService = false;
		for (MInvoiceLine line : lines) {
			if (line.getM_Product_ID() <= 0)
				continue;
			MProduct product = MProduct.get(document.getCtx(), line.getM_Product_ID());
			if (product == null)
				continue;
			if (MProduct.PRODUCTTYPE_Item.equals(product.getProductType()))
				return true;
			if (MProduct.PRODUCTTYPE_Service.equals(product.getProductType()))
				hasService = true;
		}
		return hasService && isServiceTransportEnabled(document);
	}

	/**
	 * Looks up the active AJ_ClientDefault row first for the document's organization and then for
	 * organization 0. The first level that has a row decides, and more than one active row at a
	 * level fails. A missing AJ_SendServiceTransport column gives false; a Boolean is used as it
	 * is, and text counts as true only for Y or true in any case.
	 */
	private boolean isServiceTransportEnabled(final PO document) {
		int[] organizations = document.getAD_Org_ID() == 0 ? new int[] {0}
				: new int[] {document.getAD_Org_ID(), 0};
		for (int orgId : organizations) {
			List<PO> defaults = new Query(document.getCtx(), "AJ_ClientDefault",
					"AD_Client_ID=? AND AD_Org_ID=?", document.get_TrxName())
					.setParameters(document.getAD_Client_ID(), orgId).setOnlyActiveRecords(true)
					.list();
			if (defaults.size() > 1)
				throw new AdempiereException("Existe mas de un registro activo en AJ_ClientDefault"
						+ " para AD_Org_ID=" + orgId
						+ ". Deje un solo registro de predeterminados activo.");
			if (defaults.isEmpty())
				continue;
			PO settings = defaults.get(0);
			if (settings.get_ColumnIndex("AJ_SendServiceTransport") < 0)
				return false;
			Object value = settings.get_Value("AJ_SendServiceTransport");
			if (value instanceof Boolean)
				return (Boolean) value;
			String textValue = value == null ? "" : value.toString().trim();
			return "Y".equalsIgnoreCase(textValue) || "true".equalsIgnoreCase(textValue);
		}
		return false;
	}

	/**
	 * Adds a zero-amount, quantity-one detail listing the unknown transport fields, for example
	 * "No se conocen los datos de Patente vehiculo, RUT Chofer". Nothing is added when the list is
	 * empty.
	 */
	private void addInvoiceTransportDetail(final Documento doc, final int line,
			final List<String> missing) throws LtException {
		if (missing.isEmpty())
			return;
		final Detalle detail = new Detalle();
		detail.setNroLinDet(BigInteger.valueOf(line));
		detail.setNmbItem("Informacion de transporte");
		detail.setDscItem("No se conocen los datos de " + String.join(", ", missing));
		detail.setQtyItem(BigDecimal.ONE);
		detail.setMontoItem(BigInteger.ZERO);
		doc.getDetalle().add(detail);
	}

	/**
	 * Export counterpart of addInvoiceTransportDetail, using DetalleB and a decimal zero amount.
	 */
	private void addExportTransportDetail(final Exportaciones doc, final int line,
			final List<String> missing) throws LtException {
		if (missing.isEmpty())
			return;
		final DetalleB detail = new DetalleB();
		detail.setNroLinDet(BigInteger.valueOf(line));
		detail.setNmbItem("Informacion de transporte");
		detail.setDscItem("No se conocen los datos de " + String.join(", ", missing));
		detail.setQtyItem(BigDecimal.ONE);
		detail.setMontoItem(BigDecimal.ZERO);
		doc.getDetalle().add(detail);
	}

	/**
	 * Turns null into an empty string so that callers can test with isEmpty.
	 */
	private String cleanTransportText(final String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Removes dots, uppercases, and requires 1 to 8 digits, a dash, and a digit or K. The check
	 * digit multiplies the body digits right to left by 2, 3, 4, 5, 6, 7 repeating, then takes 11
	 * minus the sum modulo 11, with 11 as 0 and 10 as K. For example, 12.345.678-5 gives sum 138,
	 * 138 mod 11 = 6 and 11 - 6 = 5, so 12345678-5 is returned. A body of all zeros is refused,
	 * and blank input returns empty.
	 */
	private String normalizeRut(final String raw, final String label) {
		final String rut = cleanTransportText(raw).replace(".", "").toUpperCase(Locale.ROOT);
		if (rut.isEmpty())
			return "";
		if (!rut.matches("[0-9]{1,8}-[0-9K]"))
			throw new AdempiereException(label + ": formato invalido, use numero-DV");
		final String body = rut.substring(0, rut.length() - 2);
		int sum = 0;
		int multiplier = 2;
		for (int i = body.length() - 1; i >= 0; i--) {
			sum += (body.charAt(i) - '0') * multiplier;
			multiplier = multiplier == 7 ? 2 : multiplier + 1;
		}
		final int result = 11 - (sum % 11);
		final char dv = result == 11 ? '0' : result == 10 ? 'K' : (char) ('0' + result);
		if (!(Long.parseLong(body) == 0L) && rut.charAt(rut.length() - 1) == dv)
			return rut;
		throw new AdempiereException(label + ": digito verificador invalido");
	}

	/**
	 * Wraps an ISO yyyy-MM-dd string as a date value; the library's LtException passes through to
	 * the caller.
	 */
	private DateTime xmlDate(final String date) throws LtException {
		return new DateTime(DateTimeType.date, date);
	}

	/**
	 * Finds a public one-argument method named "set" plus the element name. When none exists, the
	 * error is raised while the document is still being built, before anything is sent.
	 */
	private Method xmlSetter(final Object parent, final String element) {
		for (Method method : parent.getClass().getMethods()) {
			if (method.getName().equals("set" + element) && method.getParameterTypes().length == 1)
				return method;
		}
		throw new AdempiereException("La libreria TelraNia no soporta "
				+ parent.getClass().getSimpleName() + "/" + element
				+ ". Actualizarla con el esquema confirmado de GDExpress antes de enviar.");
	}

	/**
	 * Creates the child through the no-argument constructor of the setter's parameter type and
	 * attaches it to the parent before returning it, so values later set on the child end up in
	 * the document.
	 */
	private Object newXmlChild(final Object parent, final String element) throws Exception {
		final Method setter = xmlSetter(parent, element);
		final Object child = setter.getParameterTypes()[0].getDeclaredConstructor().newInstance();
		setter.invoke(parent, child);
		return child;
	}

	/**
	 * The value must be an instance of the setter's parameter type, such as a String for Patente
	 * or a DateTime for FchSalida. A rejection thrown inside the setter is unwrapped into an
	 * AdempiereException carrying its cause's message.
	 */
	private void setXmlValue(final Object parent, final String element, final Object value)
			throws Exception {
		final Method setter = xmlSetter(parent, element);
		if (!setter.getParameterTypes()[0].isInstance(value))
			throw new AdempiereException("Tipo XML incompatible para " + element
					+ ". Revisar el esquema de la libreria TelraNia.");
		try {
			setter.invoke(parent, value);
		} catch (InvocationTargetException e) {
			throw new AdempiereException("Valor XML invalido en " + element + ": "
					+ (e.getCause() == null ? e.toString() : e.getCause().getMessage()));
		}
	}

	/**
	 * An empty value is not set but recorded under its label, which later becomes the
	 * missing-transport detail.
	 */
	private void setKnownTransportValue(final Object parent, final String element,
			final String value, final String label, final List<String> missing) throws Exception {
		if (value.isEmpty()) {
			missing.add(label);
			return;
		}
		setXmlValue(parent, element, value);
	}

	/**
	 * A line counts as a global discount when its charge name contains "descuento" in any case. A
	 * product line also counts when the product is of type S, has "descuento" in its UPC or
	 * description, and has a negative net amount. A service product described as "Descuento
	 * especial" with net -500 counts; the same product with net 500 does not.
	 */
	private boolean isGlobalDiscountLine(final MInvoiceLine invoiceLine)
	{
		if (invoiceLine == null)
			return false;

		if (invoiceLine.getC_Charge_ID() > 0)
		{
			String chargeName = invoiceLine.getC_Charge().getName();

			if (chargeName != null && chargeName.toLowerCase().contains("descuento"))
				return true;
		}

		if (invoiceLine.getM_Product_ID() > 0)
		{
			MProduct product = MProduct.get(m_ctx, invoiceLine.getM_Product_ID());

			if (product != null && "S".equals(product.getProductType()))
			{
				String productDescription = product.getDescription();
				String productUpc = product.getUPC();

				if (((productUpc != null && productUpc.toLowerCase().contains("descuento"))
						|| (productDescription != null
								&& productDescription.toLowerCase().contains("descuento")))
						&& invoiceLine.getLineNetAmt().signum() == -1)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the first run of digits, so GD-00123-A gives 00123, or null when there are no
	 * digits.
	 */
	private String onlyNumber(String documentNo) {
		Pattern patron = Pattern.compile("\\d+");
		Matcher matcher = patron.matcher(documentNo);
		if (matcher.find()) {
			return matcher.group().toString();
		}
		return null;
	}

	/**
	 * Rounds half-up to four decimals, drops trailing zeros, then brings a negative scale back to
	 * zero so whole numbers are not written in exponent form. For example, 12.345678 becomes
	 * 12.3457, and 100.0000 becomes 100 instead of 1E+2.
	 */
	private BigDecimal roundToFourDecimal(final BigDecimal value)
	{
		if (value == null)
			return null;
		BigDecimal rounded = value.setScale(4, RoundingMode.HALF_UP);
		rounded = rounded.stripTrailingZeros();
		if (rounded.scale() < 0) {
			rounded = rounded.setScale(0);
		}
		return rounded;
	}


	/**
	 *  Valida las fechas de las facturas de venta 33/34 antes de enviar a GDExpress:
	 *  fecha de facturación igual a la contable y a no más de 5 días de hoy.
	 */
	private String validateInvoiceDates(MInvoice inv) {
		//	Normalizar fechas a solo día

		Timestamp dateInv = TimeUtil.getDay(inv.getDateInvoiced());
		Timestamp dateAcct = TimeUtil.getDay(inv.getDateAcct());
		Timestamp today = TimeUtil.getDay(new Timestamp(System.currentTimeMillis()));


		MDocType dt = new MDocType(inv.getCtx(), inv.getC_DocTypeTarget_ID(), inv.get_TrxName());
		String docBaseType = dt.getDocBaseType();
		String siiCode = dt.get_ValueAsString("EK_SIICode");


		boolean esFacturaVenta =
				inv.isSOTrx() &&
						"ARI".equals(docBaseType) &&
						("33".equals(siiCode) || "34".equals(siiCode));

		if (!esFacturaVenta)
			return null; // Se envía con cualquier fecha


		if (!dateInv.equals(dateAcct))
		{
			return "No se puede enviar a GDExpress: la Fecha de Facturación debe ser igual a la Fecha Contable.";
		}



		int diffDays = TimeUtil.getDaysBetween(dateInv, today);
		int diffAbs = Math.abs(diffDays);

		if (diffAbs > 5)
		{
			return "No se puede enviar a GDExpress: la fecha de facturación puede ser como máximo 5 días anterior o posterior a la fecha actual.";
		}

		return null;
	}


	/**
	 * Valida un RUT chileno utilizando el algoritmo del dígito verificador.
	 */
	private boolean isValidRut(String rut)
	{
		// Unlike normalizeRut, this never throws. Dots and dashes are removed, the last character
		// is taken as the check digit, and the rest must parse as an int, or the result is false.
		// Digits are weighted 2 to 7 from the right, repeating. Because the input is uppercased, k
		// works like K. For example, 12345678-5 and 123456785 both pass, while 12345678-4 fails.
		if (rut == null)
			return false;

		rut = rut.replace(".", "").replace("-", "").trim().toUpperCase();

		if (rut.length() < 2)
			return false;

		char dvIngresado;
		char dvEsperado;

		try
		{
			String cuerpo = rut.substring(0, rut.length() - 1);
			dvIngresado = rut.charAt(rut.length() - 1);

			int rutNum = Integer.parseInt(cuerpo);
			int suma = 0;
			int multiplicador = 2;

			while (rutNum > 0)
			{
				suma += (rutNum % 10) * multiplicador;
				rutNum /= 10;

				multiplicador++;

				if (multiplicador > 7)
					multiplicador = 2;
			}

			int dvEsperadoNum = 11 - (suma % 11);

			if (dvEsperadoNum == 11)
				dvEsperado = '0';
			else if (dvEsperadoNum == 10)
				dvEsperado = 'K';
			else
				dvEsperado = (char) ('0' + dvEsperadoNum);
		}
		catch (Exception e)
		{
			return false;
		}

		return dvIngresado == dvEsperado;
	}
}
