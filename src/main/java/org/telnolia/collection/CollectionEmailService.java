/*
 * Builds and sends payment-reminder emails for open customer invoices, and keeps each user's
 * reminder templates and review mode as personal preferences. loadPreferences and savePreferences
 * read and rewrite per-user, per-client preference rows, storing subject and body together as
 * chunked Base64. invoiceData checks read access, then loads the invoice, its partner contact and
 * its open balance; draft and send both call it. draft fills the templates through render, while
 * send also checks write access, validates the recipient and text, wraps the body as HTML and
 * passes it to a MailTransport through dispatch.
 */
package org.telnolia.collection;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

import org.adempiere.core.domains.models.X_AD_Preference;
import org.adempiere.exceptions.AdempiereException;
import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.compiere.model.MPreference;
import org.compiere.model.MRole;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Contact resolution, personal preferences and sending of collection email reminders. */
public final class CollectionEmailService {
	/**
	 * render replaces {cliente}, {numero_factura} and {saldo}; these defaults apply when no stored
	 * payload exists or it cannot be decoded.
	 */
	public static final String DEFAULT_SUBJECT = "Recordatorio de pago - Factura {numero_factura}";
	public static final String DEFAULT_BODY = "Hola {cliente},\n\nSu factura {numero_factura} mantiene un saldo de {saldo}.\n\nAgradeceremos confirmar la fecha estimada de pago.";
	private static final Pattern ADDRESS = Pattern.compile("^[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+$");
	/**
	 * preferencePrefix appends the client id and a dot, so client 11 gives
	 * "Eureka.CollectionMail.11.".
	 */
	private static final String PREFERENCE_PREFIX = "Eureka.CollectionMail.";
	private static final int VALUE_SIZE = 60;
	/**
	 * required counts both limits in code points after trimming.
	 */
	private static final int MAX_SUBJECT = 500;
	private static final int MAX_BODY = 10000;

	private CollectionEmailService() { }

	/**
	 * The constructor trims and rejects empty or oversized templates, so a stored payload with an
	 * empty part throws and loadPreferences falls back to defaults.
	 */
	public static final class Preferences {
		public final boolean reviewBeforeSend;
		public final String subjectTemplate;
		public final String bodyTemplate;

		public Preferences(boolean reviewBeforeSend, String subjectTemplate, String bodyTemplate) {
			this.reviewBeforeSend = reviewBeforeSend;
			this.subjectTemplate = required(subjectTemplate, "Ingrese la plantilla del asunto.", MAX_SUBJECT);
			this.bodyTemplate = required(bodyTemplate, "Ingrese la plantilla del mensaje.", MAX_BODY);
		}
	}

	/**
	 * When the invoice has no matching active contact, the left join yields nulls, so contactId
	 * reads as 0 and contactName and email stay null.
	 */
	public static final class InvoiceMailData {
		public int invoiceId;
		public int orgId;
		public int contactId;
		public String documentNo;
		public String partnerName;
		public String contactName;
		public String email;
		public String currency;
		public BigDecimal openAmount;
	}

	/**
	 * recipient starts as the invoice contact's normalized email and may be null.
	 */
	public static final class Draft {
		public final InvoiceMailData invoice;
		public final String recipient;
		public final String subject;
		public final String body;

		Draft(InvoiceMailData invoice, String recipient, String subject, String body) {
			this.invoice = invoice; this.recipient = recipient; this.subject = subject; this.body = body;
		}
	}

	public static final class SendOutcome {
		public final boolean sent;
		public final boolean uncertain;
		public final String sender;
		public final String detail;

		SendOutcome(boolean sent, boolean uncertain, String sender, String detail) {
			this.sent = sent; this.uncertain = uncertain; this.sender = sender; this.detail = detail;
		}
	}

	/**
	 * dispatch always calls isConfigured before send.
	 */
	interface MailTransport {
		boolean isConfigured(EurekaMailRequest request);
		SendOutcome send(EurekaMailRequest request);
	}

	/**
	 * Rows live at client 0 and org 0 and are told apart by the client id in the attribute prefix.
	 * A missing Mode row, or any value other than DIRECT, means review before sending.
	 */
	public static Preferences loadPreferences() {
		Properties ctx = Env.getCtx();
		int clientId = Env.getAD_Client_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		requireCurrentUser(ctx, clientId, userId, null, false);
		String prefix = preferencePrefix(clientId);
		List<MPreference> stored = new Query(ctx, X_AD_Preference.Table_Name,
				"AD_Client_ID=0 AND AD_Org_ID=0 AND AD_User_ID=? AND AD_Window_ID IS NULL AND Attribute LIKE ? AND IsActive='Y'",
				null).setParameters(userId, prefix + "%").setOrderBy(X_AD_Preference.COLUMNNAME_Attribute).list();
		boolean review = true;
		List<MPreference> chunks = new ArrayList<>();
		for (MPreference value : stored) {
			if ((prefix + "Mode").equals(value.getAttribute()))
				review = !"DIRECT".equals(value.getValue());
			else if (value.getAttribute().startsWith(prefix + "Payload."))
				chunks.add(value);
		}
		// defaults() carries review=true, so a stored Mode only takes effect when a payload is
		// also present.
		if (chunks.isEmpty()) return defaults();
		// Chunk numbers are zero-padded, so String order matches numeric order, e.g. Payload.0009
		// before Payload.0010, whatever order the database collation returns.
		chunks.sort(Comparator.comparing(X_AD_Preference::getAttribute));
		StringBuilder encoded = new StringBuilder();
		for (MPreference chunk : chunks) encoded.append(chunk.getValue());
		try {
			String payload = new String(Base64.getDecoder().decode(encoded.toString()), StandardCharsets.UTF_8);
			// The first U+001F separates subject from body.
			int split = payload.indexOf('\u001F');
			if (split < 0) return defaults();
			return new Preferences(review, payload.substring(0, split), payload.substring(split + 1));
		} catch (RuntimeException invalidPreference) {
			return defaults();
		}
	}

	/**
	 * Runs in its own transaction: the user row is locked FOR UPDATE, every prefixed row for the
	 * user is deleted whatever its IsActive value, and Mode plus payload chunks are written again.
	 */
	public static void savePreferences(Preferences preferences) {
		if (preferences == null) throw new IllegalArgumentException("La configuración de correo es obligatoria.");
		Properties ctx = Env.getCtx();
		int clientId = Env.getAD_Client_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		String trx = Trx.createTrxName("CollectionMailPreference");
		Trx transaction = Trx.get(trx, true);
		try {
			requireCurrentUser(ctx, clientId, userId, trx, true);
			String prefix = preferencePrefix(clientId);
			for (MPreference old : new Query(ctx, X_AD_Preference.Table_Name,
				"AD_Client_ID=0 AND AD_Org_ID=0 AND AD_User_ID=? AND AD_Window_ID IS NULL AND Attribute LIKE ?", trx)
				.setParameters(userId, prefix + "%").<MPreference>list()) old.deleteEx(true);
			savePreference(ctx, trx, userId, prefix + "Mode", preferences.reviewBeforeSend ? "REVIEW" : "DIRECT");
			// Templates are stored Base64-encoded, split over preference values of VALUE_SIZE characters
			String payload = preferences.subjectTemplate + '\u001F' + preferences.bodyTemplate;
			// Example: a 100-byte payload encodes to 136 characters, stored as Payload.0000 (60),
			// Payload.0001 (60) and Payload.0002 (16).
			String encoded = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
			int chunk = 0;
			for (int offset = 0; offset < encoded.length(); offset += VALUE_SIZE) {
				int end = Math.min(encoded.length(), offset + VALUE_SIZE);
				savePreference(ctx, trx, userId, prefix + String.format(Locale.ROOT, "Payload.%04d", chunk++),
					encoded.substring(offset, end));
			}
			// A failed commit throws, and the catch block then rolls back.
			if (!transaction.commit(true)) throw new AdempiereException("No fue posible confirmar la configuración de correo.");
		} catch (Exception failure) {
			transaction.rollback();
			// Runtime exceptions pass through unchanged; checked ones are wrapped.
			if (failure instanceof RuntimeException) throw (RuntimeException) failure;
			throw new AdempiereException("No fue posible guardar la configuración de correo.", failure);
		} finally {
			transaction.close();
		}
	}

	/**
	 * Returns only completed or closed sales invoices of base type ARI in the current client with
	 * an open amount above zero, limited by the scopes built from authorizationStamp. The contact
	 * joins only if it is active and belongs to the same partner and client, and the user scope
	 * applies only when a contact is present.
	 */
	public static InvoiceMailData invoiceData(int invoiceId, int formId, String authorizationStamp) {
		if (invoiceId <= 0) throw new IllegalArgumentException("Seleccione una factura válida.");
		MRole role = CollectionFollowUpService.requireMailRead(formId, authorizationStamp);
		String userAccess = CollectionFollowUpQuery.scope("AD_User", "u", "AD_User_ID", authorizationStamp);
		String sql = "SELECT i.C_Invoice_ID,i.AD_Org_ID,i.DocumentNo,bp.Name,u.AD_User_ID,u.Name,u.EMail,c.ISO_Code,"
			+ "adempiere.invoiceOpen(i.C_Invoice_ID,0) FROM adempiere.C_Invoice i "
			+ "JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=i.C_BPartner_ID AND bp.AD_Client_ID=i.AD_Client_ID "
			+ "JOIN adempiere.C_Currency c ON c.C_Currency_ID=i.C_Currency_ID "
			+ "JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
			+ "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=i.AD_User_ID AND u.C_BPartner_ID=i.C_BPartner_ID "
			+ "AND u.AD_Client_ID=i.AD_Client_ID AND u.IsActive='Y' "
			+ "WHERE i.C_Invoice_ID=? AND i.AD_Client_ID=? AND i.IsSOTrx='Y' AND i.IsActive='Y' AND i.DocStatus IN ('CO','CL') "
			+ "AND dt.DocBaseType='ARI' AND adempiere.invoiceOpen(i.C_Invoice_ID,0)>0 AND "
			+ CollectionFollowUpService.invoiceScope("i", false, authorizationStamp)
			+ " AND (u.AD_User_ID IS NULL OR (1=1 " + userAccess + "))";
		try (PreparedStatement ps = DB.prepareStatement(sql, (String) null)) {
			ps.setInt(1, invoiceId);
			ps.setInt(2, Env.getAD_Client_ID(Env.getCtx()));
			try (ResultSet rs = ps.executeQuery()) {
				// An invoice filtered out by any condition is reported the same way as one the
				// role cannot see.
				if (!rs.next()) throw new SecurityException("La factura ya no está disponible para el rol conectado.");
				InvoiceMailData value = new InvoiceMailData();
				value.invoiceId = rs.getInt(1); value.orgId = rs.getInt(2); value.documentNo = rs.getString(3);
				value.partnerName = rs.getString(4); value.contactId = rs.getInt(5); value.contactName = rs.getString(6);
				value.email = normalizeEmail(rs.getString(7)); value.currency = rs.getString(8); value.openAmount = rs.getBigDecimal(9);
				// The row's organization is also checked against the role after loading.
				if (!role.isOrgAccess(value.orgId, false))
					throw new SecurityException("La factura ya no está disponible para el rol conectado.");
				return value;
			}
		} catch (RuntimeException failure) {
			throw failure;
		} catch (Exception failure) {
			throw new AdempiereException("No fue posible recuperar el contacto asociado a la factura.", failure);
		} finally {
			// Read permission is checked again after the query; a failure here throws from finally
			// and replaces any return value or exception in flight.
			CollectionFollowUpService.requireMailRead(formId, authorizationStamp);
		}
	}

	public static Draft draft(int invoiceId, int formId, String authorizationStamp, Preferences preferences) {
		InvoiceMailData invoice = invoiceData(invoiceId, formId, authorizationStamp);
		// A null preferences argument falls back to the default templates.
		Preferences actual = preferences == null ? defaults() : preferences;
		return new Draft(invoice, invoice.email, render(actual.subjectTemplate, invoice), render(actual.bodyTemplate, invoice));
	}

	public static SendOutcome send(int invoiceId, String recipient, String subject, String body,
		int formId, String authorizationStamp) {
		// Write permission is checked first, then invoiceData checks read permission and the
		// invoice's availability.
		CollectionFollowUpService.requireWrite(formId, authorizationStamp);
		InvoiceMailData invoice = invoiceData(invoiceId, formId, authorizationStamp);
		// The recipient comes from the caller, not from the invoice, and is trimmed and
		// lower-cased before validation.
		String cleanRecipient = normalizeEmail(recipient);
		if (!isValidEmail(cleanRecipient)) throw new IllegalArgumentException("Ingrese un correo válido para el contacto asociado a la factura.");
		EurekaMailRequest request = new EurekaMailRequest();
		request.adClientId = Env.getAD_Client_ID(Env.getCtx());
		request.adOrgId = invoice.orgId;
		request.adUserId = Env.getAD_User_ID(Env.getCtx());
		request.origin = "COLLECTION";
		request.to.add(cleanRecipient);
		request.subject = required(subject, "Ingrese el asunto del correo.", MAX_SUBJECT);
		request.htmlBody = plainTextHtml(required(body, "Ingrese el mensaje del correo.", MAX_BODY));
		return dispatch(request, new GmailTransport());
	}

	static SendOutcome dispatch(EurekaMailRequest request, MailTransport transport) {
		// A null transport and an unconfigured one raise the same IllegalStateException.
		if (transport == null || !transport.isConfigured(request))
			throw new IllegalStateException("No existe una conexión de correo utilizable para esta compañía.");
		return transport.send(request);
	}

	public static Preferences defaults() { return new Preferences(true, DEFAULT_SUBJECT, DEFAULT_BODY); }

	public static boolean isValidEmail(String email) {
		return email != null && ADDRESS.matcher(email).matches();
	}

	public static String render(String template, InvoiceMailData invoice) {
		// Example: currency "USD" with 1500.00 gives "USD 1500", because stripTrailingZeros yields
		// 1.5E+3 and toPlainString prints it without an exponent. A null currency gives "1500",
		// and a null amount gives "0".
		String balance = (invoice.currency == null ? "" : invoice.currency + " ")
			+ (invoice.openAmount == null ? BigDecimal.ZERO : invoice.openAmount).stripTrailingZeros().toPlainString();
		return (template == null ? "" : template).replace("{cliente}", value(invoice.partnerName))
			.replace("{numero_factura}", value(invoice.documentNo)).replace("{saldo}", balance.trim());
	}

	/**
	 * Text is escaped, and pre-wrap keeps its line breaks and spacing in the HTML body.
	 */
	static String plainTextHtml(String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>"
			+ "<div style=\"white-space:pre-wrap\">" + escape(text) + "</div></body></html>";
	}

	private static void savePreference(Properties ctx, String trx, int userId, String attribute, String value) {
		PersonalPreference preference = new PersonalPreference(ctx, trx);
		preference.setAD_User_ID(userId); preference.setAttribute(attribute); preference.setValue(value);
		preference.setIsActive(true); preference.saveEx();
	}

	/**
	 * Also requires both ids to be positive and equal to the session context, and the user to be
	 * active in this client or client 0. With lock set, the row stays locked for the transaction
	 * trx.
	 */
	private static void requireCurrentUser(Properties ctx, int clientId, int userId, String trx, boolean lock) {
		if (clientId <= 0 || userId <= 0 || userId != Env.getAD_User_ID(ctx) || clientId != Env.getAD_Client_ID(ctx))
			throw new SecurityException("Falta una sesión activa válida.");
		String sql = "SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID IN (0,?) AND IsActive='Y'"
			+ (lock ? " FOR UPDATE" : "");
		// A missing or inactive user yields a value other than userId and is rejected.
		if (DB.getSQLValueEx(trx, sql, userId, clientId) != userId)
			throw new SecurityException("El usuario activo ya no está disponible.");
	}

	private static String preferencePrefix(int clientId) { return PREFERENCE_PREFIX + clientId + '.'; }

	private static String normalizeEmail(String email) {
		return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the trimmed text; code points count surrogate pairs once, so an emoji uses one of
	 * the allowed characters.
	 */
	private static String required(String value, String message, int maximum) {
		String clean = value == null ? "" : value.trim();
		if (clean.isEmpty()) throw new IllegalArgumentException(message);
		if (clean.codePointCount(0, clean.length()) > maximum)
			throw new IllegalArgumentException("El texto admite hasta " + maximum + " caracteres.");
		return clean;
	}

	private static String escape(String value) {
		// & is replaced first so the entities added afterwards are not escaped again.
		return value(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String value(String value) { return value == null ? "" : value; }

	private static final class PersonalPreference extends MPreference {
		private static final long serialVersionUID = 1L;

		/**
		 * Forces client 0 and org 0, which the preference queries filter on, instead of the values
		 * taken from ctx.
		 */
		PersonalPreference(Properties ctx, String trx) { super(ctx, 0, trx); setClientOrg(0, 0); }
	}

	private static final class GmailTransport implements MailTransport {
		private final EurekaMailService delegate = new EurekaMailService();

		@Override public boolean isConfigured(EurekaMailRequest request) { return delegate.isConfigured(request); }

		@Override
		public SendOutcome send(EurekaMailRequest request) {
			EurekaMailResult result = delegate.send(request);
			// sent, sender and detail are copied from the mail result, and uncertain is set only
			// for status UNCERTAIN.
			boolean uncertain = result.status == EurekaMailResult.Status.UNCERTAIN;
			return new SendOutcome(result.isSent(), uncertain, result.sender, result.detail);
		}
	}
}
