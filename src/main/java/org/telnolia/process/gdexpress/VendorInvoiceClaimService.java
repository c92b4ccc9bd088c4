/*
 * Runs two server-side ways to reject an imported vendor invoice row: a local rejection written
 * only to the database, and a commercial rejection sent to the provider through
 * GDExpressCommercialClaimClient. Both start from a Document returned by preview. Each then
 * re-resolves the row inside a new transaction with a row lock and continues only if the fresh
 * record equals the one the user saw. document performs every session, role, form, organization
 * and record check and derives the identity fields, so callers never build a Document themselves.
 * The remote path is split into a committed reservation, the network call, and a separate result
 * transaction.
 */
package org.telnolia.process.gdexpress;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import org.compiere.model.MOrg;
import org.compiere.model.MRole;
import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Server-owned vendor invoice commercial rejection operations. */
public final class VendorInvoiceClaimService
{
	/**
	 * Used only to record the cause when the provider outcome cannot be determined.
	 */
	private static final CLogger LOG = CLogger.getCLogger(VendorInvoiceClaimService.class);
	
	/** Immutable, server-resolved vendor document identity. */
	public record Document(int id, int clientId, int orgId, String supplierRut, String recipientRut, int type, long folio, String supplierName, Timestamp updated, String externalId) {
	}
	
	private VendorInvoiceClaimService() {
	}
	
	/** Resolves and authorizes a vendor document for preview. */
	public static Document preview(Properties ctx, int formId, int importId) throws AdempiereUserError {
		// Goes through the five-argument overload, which passes write=true. Preview therefore
		// applies the same eligibility rules as a rejection (pending row, type 33 or 34, no
		// internal invoice), but it runs with no transaction and no FOR UPDATE.
		return document(ctx, formId, importId, null, false);
	}
	
	/** Marks a pending imported vendor document as rejected locally without contacting GDExpress or the SII. */
	public static String markRejectedLocally(Properties ctx, int formId, Document expected, String observations) throws AdempiereUserError {
		// Validated before the transaction opens, so bad input never takes a lock; null or blank
		// input becomes an empty string.
		String observation = optionalText(observations, 1000, "observación del rechazo");
		// Everything below, including the decision log row, commits or rolls back as one unit in
		// this new transaction.
		Trx tx = Trx.get(Trx.createTrxName("VendorInvoiceLocalRejection"), true);
		try {
			// Re-resolves the row under FOR UPDATE. Record equality covers every component,
			// including updated, so any change to the import since preview aborts the action, even
			// if it is only a refreshed Updated timestamp.
			Document current = document(ctx, formId, expected.id(), tx.getTrxName(), true);
			if (!current.equals(expected))
				throw new AdempiereUserError("El documento cambió. Vuelva a abrir su rechazo.");
			// Looks the row up by the full identity rather than only the import id, so a state row
			// left for another external id or organization does not count as already rejected.
			String decision = DB.getSQLValueStringEx(tx.getTrxName(),
				"SELECT LocalDecision FROM adempiere.AJ_VendorInvoiceState"
					+ " WHERE AD_Client_ID=? AND AD_Org_ID=? AND AJC_VendorInvoiceImport_ID=? AND ExternalId=?",
				current.clientId(), current.orgId(), current.id(), current.externalId());
			// Repeat requests write nothing and add no log row, and they return a message rather
			// than an error.
			if ("REJECTED".equals(decision)) {
				tx.rollback();
				return "La factura ya está marcada como rechazada en Eureka. No se realizó ningún envío.";
			}
			int actor = Env.getAD_User_ID(ctx);
			// In ON CONFLICT DO UPDATE, the table-qualified names refer to the existing row and
			// EXCLUDED to the proposed one. This tests whether the conflicting row already held
			// the same external id and organization.
			String sameIdentity = "AJ_VendorInvoiceState.ExternalId=EXCLUDED.ExternalId AND AJ_VendorInvoiceState.AD_Org_ID=EXCLUDED.AD_Org_ID";
			// The conflict target is client plus import id, so an existing state row for the
			// import is repointed to the current org and external id and stamped with the new
			// decision rather than duplicated.
			String sql = "INSERT INTO adempiere.AJ_VendorInvoiceState (AD_Client_ID,AD_Org_ID,AJC_VendorInvoiceImport_ID,ExternalId,CreatedBy,UpdatedBy,"
				+ "LocalDecision,LocalReason,LocalDecidedAt,LocalDecidedBy) VALUES (?,?,?,?,?,?,'REJECTED',?,now(),?) "
				+ "ON CONFLICT (AD_Client_ID,AJC_VendorInvoiceImport_ID) DO UPDATE SET AD_Org_ID=EXCLUDED.AD_Org_ID,ExternalId=EXCLUDED.ExternalId,Updated=now(),UpdatedBy=EXCLUDED.UpdatedBy, "
				+ "LocalDecision=EXCLUDED.LocalDecision,LocalReason=EXCLUDED.LocalReason,LocalDecidedAt=EXCLUDED.LocalDecidedAt,LocalDecidedBy=EXCLUDED.LocalDecidedBy";
			// Keep provider state only while the row still describes the same document identity
			for (String column : new String[] { "CommercialCode", "CommercialDescription", "FiscalCode", "FiscalDescription",
				"ClaimAction", "CheckedAt", "LastAttemptAt", "LastError" })
				sql += "," + column + "=CASE WHEN " + sameIdentity + " THEN AJ_VendorInvoiceState." + column + " ELSE NULL END";
			// saved is 1 for both the insert branch and the update branch of the upsert; any other
			// count fails the check below.
			int saved = DB.executeUpdateEx(sql, new Object[] { current.clientId(), current.orgId(), current.id(),
				current.externalId(), actor, actor, observation, actor }, tx.getTrxName());
			// Appends an audit row with a fresh operation key on every successful rejection,
			// whether the state row was inserted or updated.
			DB.executeUpdateEx("INSERT INTO adempiere.AJ_VendorInvoiceDecisionLog (OperationKey,AD_Client_ID,AD_Org_ID,"
					+ "AJC_VendorInvoiceImport_ID,ExternalId,Decision,Reason,CreatedBy) VALUES (?::uuid,?,?,?,?,'REJECTED',?,?)",
				new Object[] { UUID.randomUUID().toString(), current.clientId(), current.orgId(), current.id(),
					current.externalId(), observation, actor }, tx.getTrxName());
			// Checked after the log insert, so a wrong count still discards both writes through
			// the rollback in the catch below.
			if (saved != 1 || !tx.commit(true))
				throw new IllegalStateException("No se pudo guardar el rechazo local.");
			return "Factura marcada como rechazada en Eureka y excluida de conciliación, sin envío a GDExpress ni al SII.";
		} catch (Exception e) {
			// Rolls back before rethrowing. User errors and runtime exceptions pass through
			// unchanged so the caller sees their messages, while checked exceptions are wrapped.
			tx.rollback();
			if (e instanceof AdempiereUserError)
				throw (AdempiereUserError) e;
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No se pudo registrar el rechazo local.", e);
		} finally {
			// Runs on every exit, including the early already-rejected return.
			tx.close();
		}
	}
	
	private static Document document(Properties ctx, int formId, int importId, String trx, boolean lock) throws AdempiereUserError {
		return document(ctx, formId, importId, trx, lock, true);
	}
	
	/**
	 * Resolves the import for the session's client and checks, in order: a logged-in user and
	 * client; role access to the client, form and table (full form access when write is true);
	 * that formId names the active matching form; a role-filtered id lookup, optionally locked;
	 * org and record access; and, for writes, that the row is pending with no linked invoice. It
	 * then derives and validates the identity fields. Every refusal is an AdempiereUserError.
	 */
	static Document document(Properties ctx, int formId, int importId, String trx, boolean lock, boolean write) throws AdempiereUserError {
		int client = Env.getAD_Client_ID(ctx);
		if (client <= 0 || Env.getAD_User_ID(ctx) <= 0)
			throw new AdempiereUserError("Se requiere una sesión de usuario y compañía para consultar el documento GDExpress.");
		MRole role = MRole.getDefault(ctx, false);
		int table = X_AJC_VendorInvoiceImport.Table_ID;
		// A null form access means no access at all; for writes, the value must be exactly TRUE.
		if (!role.isClientAccess(client, write) || role.getFormAccess(formId) == null
			|| (write && !Boolean.TRUE.equals(role.getFormAccess(formId))) || !role.isTableAccess(table, !write)
			|| DB.getSQLValueEx(trx, "SELECT AD_Form_ID FROM adempiere.AD_Form"
				+ " WHERE AD_Form_ID=? AND IsActive='Y' AND Classname='org.telnolia.apps.form.WVendorInvoiceMatch'", formId) != formId)
			throw new AdempiereUserError("El rol no permite acceder al documento desde esta ventana.");
		// The role filter is added before FOR UPDATE is appended. A row that is missing or
		// filtered out returns a value other than importId, which the check below refuses.
		String sql = role.addAccessSQL("SELECT vii.AJC_VendorInvoiceImport_ID FROM adempiere.AJC_VendorInvoiceImport vii"
			+ " WHERE vii.AJC_VendorInvoiceImport_ID=? AND vii.AD_Client_ID=?", "vii", true, write);
		if (lock)
			sql += " FOR UPDATE";
		if (DB.getSQLValueEx(trx, sql, importId, client) != importId)
			throw new AdempiereUserError("No se encontró una factura importada autorizada.");
		// Loaded in the same transaction as the lookup above, so the fields read below come from
		// that transaction's view of the row.
		X_AJC_VendorInvoiceImport source = new X_AJC_VendorInvoiceImport(ctx, importId, trx);
		if (!role.isOrgAccess(source.getAD_Org_ID(), write) || !role.isRecordAccess(table, importId, !write))
			throw new AdempiereUserError("El rol no permite rechazar el documento seleccionado.");
		if (write && (!source.isActive() || !source.isDisplayed() || source.isAJ_IsMatched() || source.isReconciled() || source.getC_Invoice_ID() > 0))
			throw new AdempiereUserError("Solo puede rechazar facturas importadas pendientes, sin conciliación ni factura interna asociada.");
		final String type = source.getEK_SIICode();
		final String supplier = normalizeRut(source.getValue());
		// The recipient comes from the organization's EK_Value. An organization without a
		// correctly formatted value therefore fails normalizeRut.
		final String recipient = normalizeRut(MOrg.get(ctx, source.getAD_Org_ID()).get_ValueAsString("EK_Value"));
		// Checked only for writes.
		if (write && !"33".equals(type) && !"34".equals(type))
			throw new AdempiereUserError("El rechazo está disponible para facturas electrónicas afectas o exentas (33 y 34).");
		final long folio;
		try {
			// Any parse failure, including a null or non-numeric DocNo, becomes a user error.
			folio = Long.parseLong(source.getAJ_DocNo());
		} catch (RuntimeException e) {
			throw new AdempiereUserError("El folio importado no es válido para GDExpress.");
		}
		// The stored external id must be rebuilt exactly from the raw, unnormalized fields. For
		// example, type 33, DocNo 1500 and Value 76543210-1 give T33F1500E76543210-1; any mismatch
		// refuses the document.
		if (folio <= 0 || source.getAJ_GDExpressCode() == null
			|| !source.getAJ_GDExpressCode().equals("T" + type + "F" + source.getAJ_DocNo() + "E" + source.getValue()))
			throw new AdempiereUserError("La identidad GDExpress del documento importado no es válida.");
		// Refuses writes when an active purchase invoice that is neither voided nor reversed
		// already exists with the same partner, document type, number and org, even if it is not
		// linked through C_Invoice_ID.
		if (write && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.C_Invoice"
			+ " WHERE AD_Client_ID=? AND IsSOTrx='N' AND IsActive='Y' AND DocStatus NOT IN ('VO','RE')"
			+ " AND C_BPartner_ID=? AND C_DocType_ID=? AND DocumentNo=? AND AD_Org_ID=?",
			client, source.getC_BPartner_ID(), source.getC_DocType_ID(), source.getAJ_DocNo(), source.getAD_Org_ID()) > 0)
			throw new AdempiereUserError("Ya existe una factura interna para este documento; revísela antes de rechazarlo.");
		// externalId carries the verified provider code, which later keys the state rows.
		return new Document(importId, client, source.getAD_Org_ID(), supplier, recipient, Integer.parseInt(type),
			folio, source.getName(), source.getUpdated(), source.getAJ_GDExpressCode());
	}
	
	private static String normalizeRut(String value) throws AdempiereUserError {
		// Removes dots, trims and uppercases, then requires 1 to 8 digits, a hyphen, and a digit
		// or K. For example, 12.345.678-k becomes 12345678-K, while null becomes empty and fails.
		String rut = value == null ? "" : value.replace(".", "").trim().toUpperCase(Locale.ROOT);
		if (!rut.matches("[0-9]{1,8}-[0-9K]"))
			throw new AdempiereUserError("El formato del RUT del emisor o destinatario no es válido.");
		return rut;
	}
	
	/**
	 * Reserves a durable operation, sends the commercial rejection to GDExpress, persists the provider result
	 * and returns the user-facing outcome. A send already in SENDING or UNCERTAIN is refused and requires
	 * operator reconciliation.
	 */
	public static String reject(Properties ctx, int formId, Document expected, int action,
		String contactName, String contactEmail, String observations) throws AdempiereUserError {
		if (action != 1 && action != 3 && action != 4)
			throw new AdempiereUserError("Seleccione un motivo de rechazo.");
		String name = optionalText(contactName, 120, "nombre de contacto");
		String contact = optionalText(contactEmail, 254, "correo de contacto");
		String contactObservations = optionalText(observations, 1000, "observación del rechazo");
		// Only a minimal shape is enforced: non-space text, an @, and a dotted domain; an empty
		// value means no contact.
		if (!contact.isEmpty() && !contact.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
			throw new AdempiereUserError("Ingrese un correo de contacto válido o deje el campo vacío.");
		GDExpressCommercialClaimClient client = new GDExpressCommercialClaimClient(
			EKProcessGDExpressVendorInvoice.coreUrl(), EKProcessGDExpressVendorInvoice.authKey());
		// One operation key ties the reservation insert to the later result update.
		UUID operation = UUID.randomUUID();
		Document current;
		Trx reservation = Trx.get(Trx.createTrxName("VendorClaimReserve"), true);
		try {
			current = document(ctx, formId, expected.id(), reservation.getTrxName(), true);
			if (!current.equals(expected))
				throw new AdempiereUserError("El documento cambió. Cierre y vuelva a abrir el rechazo.");
			// Refuses documents already rejected by a confirmed claim, a local decision or a
			// reported provider state, and locks the import row again within the reservation.
			VendorInvoiceEligibility.requireEligible(
				new X_AJC_VendorInvoiceImport(ctx, current.id(), reservation.getTrxName()));
			// The row is inserted as SENDING and committed before the network call. ON CONFLICT DO
			// NOTHING turns a clash with any unique constraint into zero rows, which the check
			// below reports as an existing claim.
			int inserted = DB.executeUpdateEx("INSERT INTO adempiere.AJ_VendorInvoiceClaim ("
					+ "OperationKey,AD_Client_ID,AD_Org_ID,AJC_VendorInvoiceImport_ID,CreatedBy,UpdatedBy,Environment,"
					+ "SupplierRut,RecipientRut,DocumentType,Folio,Action,ContactName,ContactEmail,Observations,Status"
					+ ") VALUES (?::uuid,?,?,?,?,?,'P',?,?,?,?,?,?,?,?,'SENDING') ON CONFLICT DO NOTHING",
				new Object[] { operation.toString(), current.clientId(), current.orgId(), current.id(),
					Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), current.supplierRut(), current.recipientRut(),
					current.type(), BigDecimal.valueOf(current.folio()), action, name, contact, contactObservations },
				reservation.getTrxName());
			if (inserted != 1)
				throw new AdempiereUserError("Existe un rechazo enviado o pendiente de confirmación para esta factura."
					+ " Revise GDExpress antes de volver a enviarlo.");
			// The reservation must commit before sending; if it does not, the provider is never
			// called.
			if (!reservation.commit(true))
				throw new IllegalStateException("No se pudo reservar el rechazo.");
		} catch (Exception e) {
			reservation.rollback();
			if (e instanceof AdempiereUserError)
				throw (AdempiereUserError) e;
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No se pudo reservar el rechazo.", e);
		} finally { reservation.close(); }
		String status, message;
		Integer providerCode = null;
		try {
			// Runs outside any transaction, so no database lock is held during the call. Code 0 is
			// the only success; any other code is stored as FAILED together with the provider's
			// description.
			GDExpressCommercialClaimClient.Result result = client.send("P", current.supplierRut(), current.type(),
				current.folio(), name, contact, contactObservations, action);
			providerCode = result.code();
			status = result.code() == 0 ? "CONFIRMED" : "FAILED";
			message = result.code() == 0 ? "GDExpress confirmó la recepción del rechazo comercial."
				: "GDExpress no aceptó el rechazo (código " + result.code() + "): " + result.description();
		} catch (Exception e) {
			// Every exception is treated as an unknown outcome, because the request may have
			// reached the provider; an interruption restores the thread's interrupt flag.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			LOG.log(Level.WARNING, "Resultado GDExpress incierto para operación " + operation, e);
			status = "UNCERTAIN";
			message = "No se pudo confirmar el rechazo. Revise el estado en GDExpress antes de intentar otro envío.";
		}
		// A separate transaction records the outcome. The Status='SENDING' guard means a row
		// already moved out of that state updates zero rows and raises the error below.
		Trx resultTx = Trx.get(Trx.createTrxName("VendorClaimResult"), true);
		try {
			// The message is cut to at most 2000 characters before it is stored.
			int updated = DB.executeUpdateEx("UPDATE adempiere.AJ_VendorInvoiceClaim"
					+ " SET Status=?,ProviderCode=?,Message=?,Updated=now(),UpdatedBy=?"
					+ " WHERE OperationKey=?::uuid AND AD_Client_ID=? AND Status='SENDING'",
				new Object[] { status, providerCode, message.substring(0, Math.min(message.length(), 2000)),
					Env.getAD_User_ID(ctx), operation.toString(), current.clientId() }, resultTx.getTrxName());
			if (updated != 1 || !resultTx.commit(true))
				throw new IllegalStateException("No se pudo registrar el resultado del rechazo.");
		} catch (Exception e) {
			resultTx.rollback();
			// The reservation row stays SENDING after this failure, and the provider may already
			// hold the claim, hence the warning not to resend.
			throw new IllegalStateException("El envío pudo haberse realizado, pero no se pudo guardar su resultado."
				+ " Revise GDExpress; no reenvíe el rechazo.", e);
		} finally { resultTx.close(); }
		return message;
	}
	
	/**
	 * Null or blank input yields an empty string. Otherwise the trimmed value must fit within max
	 * and contain no control characters below 0x20 other than tab, newline and carriage return.
	 * For example, "  ok " returns "ok", and a 1001-character observation with max 1000 is
	 * refused.
	 */
	private static String optionalText(String value, int max, String description) throws AdempiereUserError {
		if (value == null || value.isBlank())
			return "";
		if (value.trim().length() > max || value.codePoints().anyMatch(c -> c < 0x20 && c != '\t' && c != '\n' && c != '\r'))
			throw new AdempiereUserError("Revise " + description + " (máximo " + max + " caracteres).");
		return value.trim();
	}
}
