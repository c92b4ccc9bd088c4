/*
 * Sends one mail request through the Gmail API and keeps an audit row for it. send first validates
 * and normalizes the recipient lists, then applies the delivery policy from EKT_MailConfiguration.
 * That policy may redirect every recipient to override addresses and add a notice to the body. It
 * then commits a SENDING row in EKT_MailDelivery in a transaction of its own, sends with the
 * company or global credential, and writes the final status to the same row by UUID. The request
 * object is changed in place throughout, and preview runs the same first two steps without
 * sending.
 */
package org.telnolia.email;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.telnolia.eurekatasks.google.CompanyGmailService;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleOAuthService;
import org.telnolia.eurekatasks.google.GmailOutboundMailSender;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaMailService {

	private static final Pattern ADDRESS = Pattern.compile("^[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+$");
	private static final CLogger LOG = CLogger.getCLogger(EurekaMailService.class);

	private final EurekaTasksGoogleOAuthService googleOAuth = new EurekaTasksGoogleOAuthService();
	private final GmailOutboundMailSender gmailSender = new GmailOutboundMailSender();

	/**
	 * Any runtime failure, such as a database error while reading the policy, is reported as not
	 * configured. A policy with live delivery off and no override recipients also counts as not
	 * configured.
	 */
	public boolean isConfigured(EurekaMailRequest request) {
		try {
			return googleOAuth.hasSendingConnection() && resolveDeliveryPolicy(request.adClientId) != null;
		} catch (RuntimeException ignore) {
			return false;
		}
	}

	public String senderAddress() {
		return googleOAuth.connectedMailbox();
	}

	public EurekaMailResult send(EurekaMailRequest request) {
		return send(request, null);
	}

	/**
	 * transportSignal runs right before the Gmail call, so a caller can tell a failure before the
	 * transport from one after it.
	 */
	public EurekaMailResult send(EurekaMailRequest request, Runnable transportSignal) {
		validate(request);
		// A scheduled run forces the flag even when the caller left it false, so the failure
		// notice below can apply.
		if (CompanyGmailFailureNotice.isScheduledRun()) {
			request.scheduled = true;
		}
		applyDeliveryPolicy(request);
		// The same UUID keys both createHistory and finishHistory, so a caller-supplied value must
		// identify one row.
		String uuid = blank(request.deliveryUuid) ? UUID.randomUUID().toString() : request.deliveryUuid;
		// Throws if the audit insert fails, so the transport below is not reached without a
		// committed SENDING row.
		createHistory(uuid, request);
		if (transportSignal != null) {
			transportSignal.run();
		}
		// Does not throw on a RuntimeException; it turns that error into a FAILED or UNCERTAIN
		// result.
		EurekaMailResult result = attemptGmailApi(request);
		// A failure to update the row throws here and skips the failure notice and the attachment
		// cleanup below.
		finishHistory(uuid, result);
		// Covers both FAILED and UNCERTAIN, and only for scheduled sends from a company that has
		// its own Gmail configuration.
		if (!result.isSent() && request.scheduled && companyMailbox(request)) {
			new CompanyGmailFailureNotice().notifyFailure(request);
		}
		// Temporary attachments are removed only after SENT; after FAILED or UNCERTAIN they stay
		// on disk.
		if (result.isSent()) {
			deleteTemporaryAttachments(request.attachments);
		}
		return result;
	}

	/**
	 * The recipients, after validation and the delivery policy, that send would use; nothing is
	 * sent or logged.
	 */
	public DeliveryPreview preview(EurekaMailRequest request) {
		// Changes the request just as send does, including the lowercased lists and, when
		// redirected, the body notice and original addresses.
		validate(request);
		applyDeliveryPolicy(request);
		return new DeliveryPreview(join(request.to), join(request.cc), join(request.bcc),
			request.originalToAddress, request.originalCcAddress, request.originalBccAddress,
			request.redirected);
	}

	/**
	 * A company with its own Gmail configuration sends only through it, never through the general
	 * mailbox; other companies and System use the global connection.
	 */
	private EurekaTasksGoogleOAuthService.SendingCredential sendingCredential(EurekaMailRequest request) {
		if (companyMailbox(request)) {
			return new CompanyGmailService().sendingCredential(request.adClientId, request.adUserId);
		}
		return googleOAuth.sendingCredential(request.adUserId);
	}

	private static boolean companyMailbox(EurekaMailRequest request) {
		// Client 0 (System) and non-positive ids never use a company mailbox, whatever is
		// configured.
		return request.adClientId > 0 && new CompanyGmailService().hasConfiguration(request.adClientId);
	}

	private EurekaMailResult attemptGmailApi(EurekaMailRequest request) {
		try {
			EurekaTasksGoogleOAuthService.SendingCredential credential = sendingCredential(request);
			String messageId = gmailSender.send(request, credential.mailboxAddress,
				credential.accessToken);
			String detail = "OK";
			// A failure to log the OAuth send keeps the result SENT and changes only the detail
			// text.
			try {
				googleOAuth.recordSend(request.adUserId, "Correo enviado por Gmail API: " + messageId);
			} catch (RuntimeException auditException) {
				detail = "Enviado; falló la bitácora OAuth secundaria: " + rootMessage(auditException);
				LOG.warning(detail);
			}
			return new EurekaMailResult(EurekaMailResult.Status.SENT, credential.mailboxAddress,
				messageId, detail, 1);
		} catch (RuntimeException exception) {
			String detail = exception.getMessage() == null
				? exception.getClass().getSimpleName() : exception.getMessage();
			// A 403 or an "insufficient" message is replaced by a reconnect hint. That text
			// contains none of the isUncertain phrases, so these errors end as FAILED.
			if (detail.contains("HTTP 403") || detail.toLowerCase(Locale.ROOT).contains("insufficient")) {
				detail = "La conexión OAuth de Gmail tiene permiso sólo de lectura. "
					+ "Desconecta y vuelve a conectar Gmail desde Eureka Tasks para autorizar el envío.";
			}
			// On failure the sender and message id are null and the detail is prefixed with "OAuth
			// Gmail: ".
			return new EurekaMailResult(isUncertain(detail)
				? EurekaMailResult.Status.UNCERTAIN : EurekaMailResult.Status.FAILED,
				null, null, "OAuth Gmail: " + detail, 1);
		}
	}

	private void validate(EurekaMailRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("La solicitud de correo es obligatoria");
		}
		normalize(request.to);
		normalize(request.cc);
		normalize(request.bcc);
		if (request.to.isEmpty()) {
			throw new IllegalArgumentException("Ingrese al menos un destinatario");
		}
		if (blank(request.subject)) {
			throw new IllegalArgumentException("Ingrese el asunto del correo");
		}
		// Duplicates are removed only within each list, so an address in both to and cc is checked
		// and kept twice.
		for (String address : allRecipients(request)) {
			if (!ADDRESS.matcher(address).matches()) {
				throw new IllegalArgumentException("Correo electrónico inválido: " + address);
			}
		}
		// Each attachment must be a readable regular file, so a missing file fails here before any
		// audit row is written.
		for (EurekaMailRequest.Attachment attachment : request.attachments) {
			if (attachment == null || attachment.file == null || !attachment.file.isFile()
				|| !attachment.file.canRead()) {
				throw new IllegalArgumentException("No fue posible recuperar un archivo adjunto");
			}
		}
	}

	/**
	 * Without a policy nothing can be sent. With live delivery off, the configured override
	 * recipients replace all addresses. With it on, only the caller's test mode redirects;
	 * otherwise the request is left as is.
	 */
	private void applyDeliveryPolicy(EurekaMailRequest request) {
		DeliveryPolicy policy = resolveDeliveryPolicy(request.adClientId);
		if (policy == null) {
			throw new SecurityException("No existe configuración de entrega de correo para esta "
				+ "compañía ni en System");
		}
		if (!policy.liveDelivery) {
			redirect(request, policy.overrideRecipients);
		} else if (request.policyTestMode) {
			redirect(request, request.policyTestRecipient);
		}
	}

	static void redirect(EurekaMailRequest request, String overrideRecipients) {
		request.originalToAddress = join(request.to);
		request.originalCcAddress = join(request.cc);
		request.originalBccAddress = join(request.bcc);
		List<String> replacements = new ArrayList<>();
		replacements.add(overrideRecipients);
		normalize(replacements);
		if (replacements.isEmpty()) {
			throw new SecurityException("Configure al menos un destinatario de reemplazo "
				+ "para esta compañía");
		}
		for (String address : replacements) {
			if (!ADDRESS.matcher(address).matches()) {
				throw new IllegalArgumentException("Correo de reemplazo inválido: " + address);
			}
		}
		request.to.clear();
		request.to.addAll(replacements);
		request.cc.clear();
		request.bcc.clear();
		request.redirected = true;
		request.htmlBody = insertRedirectNotice(request.htmlBody, request.originalToAddress,
			request.originalCcAddress, request.originalBccAddress);
	}

	/**
	 * The ORDER BY prefers the company's row over System's, and only one row is read. A company
	 * row with live delivery off and blank recipients therefore yields null without falling back
	 * to System.
	 */
	private DeliveryPolicy resolveDeliveryPolicy(int clientId) {
		String sql = "SELECT IsLiveDeliveryEnabled,OverrideRecipients FROM EKT_MailConfiguration "
			+ "WHERE IsActive='Y' AND AD_Client_ID IN (0,?) "
			+ "ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, clientId);
			ps.setInt(2, clientId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// Any value other than "Y", including null, means the policy is not live.
				boolean live = "Y".equals(rs.getString(1));
				String recipients = rs.getString(2);
				if (!live && blank(recipients)) {
					return null;
				}
				return new DeliveryPolicy(live, recipients);
			}
		} catch (Exception exception) {
			throw new IllegalStateException("No fue posible consultar la configuración de entrega de correo",
				exception);
		}
	}

	/**
	 * Writes the delivery row and its attachment rows in one transaction of its own, committed
	 * separately from any caller transaction. The status starts as SENDING with 0 attempts.
	 */
	private void createHistory(String uuid, EurekaMailRequest request) {
		String trxName = Trx.createTrxName("EKTMailLog");
		Trx trx = Trx.get(trxName, true);
		try {
			String sql = "INSERT INTO EKT_MailDelivery(EKT_MailDelivery_ID,AD_Client_ID,AD_Org_ID,UUID,OriginType,"
				+ "RequestedBy,ToAddress,CcAddress,BccAddress,OriginalToAddress,OriginalCcAddress,"
				+ "OriginalBccAddress,WasRedirected,Subject,BodyHTML,Status,AttemptCount,IsActive,Created,"
				+ "CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_maildelivery_seq'),?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "'SENDING',0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
				ps.setInt(1, request.adClientId);
				ps.setInt(2, request.adOrgId);
				ps.setString(3, uuid);
				// Truncation keeps the origin to 40 characters and the subject to 500.
				ps.setString(4, truncate(request.origin, 40));
				ps.setInt(5, request.adUserId);
				ps.setString(6, join(request.to));
				ps.setString(7, join(request.cc));
				ps.setString(8, join(request.bcc));
				// These stay null unless redirect ran, or unless the caller set them.
				ps.setString(9, request.originalToAddress);
				ps.setString(10, request.originalCcAddress);
				ps.setString(11, request.originalBccAddress);
				ps.setString(12, request.redirected ? "Y" : "N");
				ps.setString(13, truncate(request.subject, 500));
				ps.setString(14, request.htmlBody);
				ps.setInt(15, request.adUserId);
				ps.setInt(16, request.adUserId);
				ps.executeUpdate();
			}
			// Each attachment row finds its parent id by selecting the row just inserted by UUID.
			// That works because the insert is visible inside the same uncommitted transaction.
			for (EurekaMailRequest.Attachment attachment : request.attachments) {
				DB.executeUpdateEx("INSERT INTO EKT_MailDeliveryAttachment(EKT_MailDeliveryAttachment_ID,"
					+ "EKT_MailDelivery_ID,FileName,ContentType,FileSize,IsActive,Created,CreatedBy,"
					+ "Updated,UpdatedBy) SELECT nextval('ekt_maildeliveryattachment_seq'),"
					+ "EKT_MailDelivery_ID,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,? "
					+ "FROM EKT_MailDelivery WHERE UUID=?",
					new Object[] { truncate(attachment.displayName, 255),
						truncate(attachment.contentType, 120),
						BigDecimal.valueOf(attachment.file.length()), request.adUserId,
						request.adUserId, uuid },
					trxName);
			}
			// Any failure in the inserts or the commit rolls back both tables and is rethrown with
			// the root cause's message. The transaction is closed in every case.
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			throw new IllegalStateException("No fue posible iniciar la auditoría del correo: "
				+ rootMessage(exception), exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * SentAt is set only when the status is SENT; otherwise it keeps its previous value. The
	 * status name is bound twice, once for Status and once for the CASE.
	 */
	private void finishHistory(String uuid, EurekaMailResult result) {
		String trxName = Trx.createTrxName("EKTMailFinish");
		Trx trx = Trx.get(trxName, true);
		try {
			DB.executeUpdateEx("UPDATE EKT_MailDelivery SET Status=?,SenderAddress=?,MessageID=?,"
				+ "ErrorMessage=?,AttemptCount=?,SentAt=CASE WHEN ?='SENT' THEN CURRENT_TIMESTAMP "
				+ "ELSE SentAt END,Updated=CURRENT_TIMESTAMP WHERE UUID=?",
				new Object[] { result.status.name(), result.sender, truncate(result.messageId, 500),
					truncate(result.detail, 2000), result.attempts, result.status.name(), uuid },
				trxName);
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			throw new IllegalStateException("No fue posible finalizar la auditoría del correo: "
				+ rootMessage(exception), exception);
		} finally {
			trx.close();
		}
	}

	private static List<String> allRecipients(EurekaMailRequest request) {
		List<String> values = new ArrayList<>(request.to);
		values.addAll(request.cc);
		values.addAll(request.bcc);
		return values;
	}

	private static void normalize(List<String> values) {
		Set<String> unique = new LinkedHashSet<>();
		for (String value : values) {
			if (blank(value)) {
				continue;
			}
			for (String address : value.split("[,;\\s]+")) {
				if (!blank(address)) {
					unique.add(address.trim().toLowerCase(Locale.ROOT));
				}
			}
		}
		values.clear();
		values.addAll(unique);
	}

	private static String join(List<String> values) {
		return String.join(";", values);
	}

	/**
	 * The notice is placed right after the opening body tag, found without regard to case.
	 * "<html><BODY class=x>Hi" gets it after "<BODY class=x>". Without a body tag, or with a null
	 * body, the notice is put first.
	 */
	private static String insertRedirectNotice(String html, String to, String cc, String bcc) {
		StringBuilder notice = new StringBuilder("<div style=\"padding:12px;background-color:#FFF4CE;"
			+ "border:1px solid #E5C365;border-radius:8px\"><strong>Envío redirigido para prueba."
			+ "</strong><br>Destinatario original: ").append(escape(to));
		if (!blank(cc)) {
			notice.append("<br>CC original: ").append(escape(cc));
		}
		if (!blank(bcc)) {
			notice.append("<br>CCO original: ").append(escape(bcc));
		}
		notice.append("</div><br>");
		String value = html == null ? "" : html;
		String lower = value.toLowerCase(Locale.ROOT);
		int body = lower.indexOf("<body");
		if (body >= 0) {
			int end = value.indexOf('>', body);
			if (end >= 0) {
				return value.substring(0, end + 1) + notice + value.substring(end + 1);
			}
		}
		return notice + value;
	}

	/**
	 * & is replaced first, so the entities added afterwards are not escaped a second time.
	 */
	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Null passes through unchanged, and values within the maximum are returned as they are.
	 */
	private static String truncate(String value, int maximum) {
		return value != null && value.length() > maximum ? value.substring(0, maximum) : value;
	}

	/**
	 * Timeout, reset, broken-pipe, socket and Google connection errors map to UNCERTAIN; every
	 * other error maps to FAILED.
	 */
	private static boolean isUncertain(String detail) {
		String value = detail == null ? "" : detail.toLowerCase(Locale.ROOT);
		return value.contains("timeout") || value.contains("timed out")
			|| value.contains("connection reset") || value.contains("broken pipe")
			|| value.contains("socket") || value.contains("no fue posible conectar con google");
	}

	/**
	 * Follows the cause chain to the deepest cause and stops on a self-referencing cause. A blank
	 * message falls back to the class's simple name.
	 */
	private static String rootMessage(Throwable exception) {
		Throwable current = exception;
		while (current.getCause() != null && current.getCause() != current) {
			current = current.getCause();
		}
		String message = current.getMessage();
		return blank(message) ? current.getClass().getSimpleName() : message;
	}

	private static void deleteTemporaryAttachments(List<EurekaMailRequest.Attachment> attachments) {
		for (EurekaMailRequest.Attachment attachment : attachments) {
			if (attachment.temporary && attachment.file != null) {
				try {
					EurekaMailTemporaryFiles.delete(attachment.file);
				} catch (Exception ignore) {
					// El registro ya quedó auditado; la limpieza temporal no cambia el destino.
				}
			}
		}
	}

	/**
	 * The lists are joined with semicolons. The original fields hold what redirect saved and are
	 * null when no redirect ran on a fresh request.
	 */
	public static final class DeliveryPreview {
		public final String to;
		public final String cc;
		public final String bcc;
		public final String originalTo;
		public final String originalCc;
		public final String originalBcc;
		public final boolean redirected;

		DeliveryPreview(String to, String cc, String bcc, String originalTo, String originalCc,
			String originalBcc, boolean redirected) {
			this.to = to;
			this.cc = cc;
			this.bcc = bcc;
			this.originalTo = originalTo;
			this.originalCc = originalCc;
			this.originalBcc = originalBcc;
			this.redirected = redirected;
		}
	}

	private static final class DeliveryPolicy {
		final boolean liveDelivery;
		/**
		 * The raw configured text, which may hold several addresses separated by commas,
		 * semicolons or spaces.
		 */
		final String overrideRecipients;

		DeliveryPolicy(boolean liveDelivery, String overrideRecipients) {
			this.liveDelivery = liveDelivery;
			this.overrideRecipients = overrideRecipients;
		}
	}
}
