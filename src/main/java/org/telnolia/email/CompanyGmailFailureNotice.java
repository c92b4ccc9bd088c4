/*
 * Sends at most one alert mail per company per scheduled run when a scheduled mail request fails.
 * A caller opens a thread-local run with beginRun and keeps the returned Scope open while sending.
 * notifyFailure filters out unscheduled, unknown-company and self-generated failures, looks up the
 * company name and its administrators' addresses, builds the alert and passes it to the delivery
 * consumer. Nested automatic runs share one set of alerted companies. Each Scope must be closed on
 * its own thread, innermost first, to restore the outer run.
 */
package org.telnolia.email;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.compiere.util.CLogger;
import org.compiere.util.DB;

/** Notifies company administrators after a scheduled Gmail connection failure. */
public final class CompanyGmailFailureNotice {
	/**
	 * Alerts built here carry this origin, and notifyFailure ignores failures with it, so a failed
	 * alert never triggers another alert.
	 */
	private static final String ORIGIN = "GMAIL_CONNECTION_ALERT";
	private static final Pattern ADDRESS = Pattern.compile("^[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+$");
	/**
	 * Null when no scope is open on this thread, and then notifyFailure does nothing.
	 */
	private static final ThreadLocal<RunState> CURRENT_RUN = new ThreadLocal<>();
	private static final CLogger LOG = CLogger.getCLogger(CompanyGmailFailureNotice.class);
	/**
	 * The public constructor sends through the mail service; the package-private constructor lets
	 * another consumer receive each finished alert.
	 */
	private final Consumer<EurekaMailRequest> delivery;

	public CompanyGmailFailureNotice() {
		this(CompanyGmailFailureNotice::deliver);
	}

	CompanyGmailFailureNotice(Consumer<EurekaMailRequest> delivery) {
		this.delivery = Objects.requireNonNull(delivery);
	}

	/**
	 * An automatic run nested in another automatic run reuses the outer set, so a company alerted
	 * in either run is alerted once. Any other combination starts with a fresh, empty set.
	 */
	public static Scope beginRun(boolean automatic) {
		RunState previous = CURRENT_RUN.get();
		Set<Integer> companies = automatic && previous != null && previous.automatic ? previous.notifiedClients
				: new HashSet<>();
		RunState current = new RunState(automatic, companies);
		CURRENT_RUN.set(current);
		return new Scope(previous, current, Thread.currentThread());
	}

	public static boolean isScheduledRun() {
		RunState current = CURRENT_RUN.get();
		return current != null && current.automatic;
	}

	/**
	 * Guards run in order, cheapest first. Two failures for client 5 in one run: the first reaches
	 * the lookups, and the second stops at the Set.add check.
	 */
	public void notifyFailure(EurekaMailRequest failedRequest) {
		RunState current = CURRENT_RUN.get();
		if (current == null || !current.automatic || failedRequest == null || !failedRequest.scheduled
				|| failedRequest.adClientId <= 0 || ORIGIN.equals(failedRequest.origin)) {
			return;
		}
		int clientId = failedRequest.adClientId;
		// The client is marked before the lookups. A company with no name or no administrators, or
		// one whose administrator query throws, is therefore not retried in this run.
		if (!current.notifiedClients.add(clientId)) {
			return;
		}
		Company company = company(clientId);
		if (company == null) {
			LOG.warning("No se pudo identificar la compañía del aviso Gmail corporativo.");
			return;
		}
		Map<String, String> administrators = administrators(clientId);
		if (administrators.isEmpty()) {
			LOG.warning(
					"La compañía no tiene administradores activos con correo para avisar la conexión Gmail.");
			return;
		}
		delivery.accept(alert(failedRequest, company, administrators));
	}

	/**
	 * Default delivery logs a result that was not sent, with its status name, and does not retry.
	 */
	private static void deliver(EurekaMailRequest alert) {
		EurekaMailResult result = new EurekaMailService().send(alert);
		if (!result.isSent()) {
			LOG.warning("No fue posible confirmar el aviso de conexión Gmail corporativa ("
					+ result.status.name() + ").");
		}
	}

	/**
	 * Returns null for an inactive or missing client, or a blank name; otherwise the name is
	 * trimmed.
	 */
	private static Company company(int clientId) {
		String name = DB.getSQLValueStringEx(null,
				"SELECT Name FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'",
				Integer.valueOf(clientId));
		return blank(name) ? null : new Company(clientId, name.trim());
	}

	private static Map<String, String> administrators(int clientId) {
		// Active users holding an active role of type '0' or '1' in the company, one entry per
		// normalized address in a stable order.
		String sql = "SELECT u.EMail,u.Name,u.AD_User_ID "
				+ "FROM adempiere.AD_User u "
				+ "JOIN adempiere.AD_User_Roles ur "
				+ "ON ur.AD_User_ID=u.AD_User_ID AND ur.AD_Client_ID=? AND ur.IsActive='Y' "
				+ "JOIN adempiere.AD_Role r "
				+ "ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=ur.AD_Client_ID "
				+ "AND r.IsActive='Y' AND r.Type IN ('0','1') "
				+ "WHERE u.IsActive='Y' AND u.AD_Client_ID IN (0,?) "
				+ "AND u.EMail IS NOT NULL AND btrim(u.EMail)<>'' "
				+ "ORDER BY lower(btrim(u.EMail)) COLLATE \"C\",u.AD_User_ID";
		// Insertion order follows the SQL order. The first row for each normalized address wins,
		// so its user name is the one kept. System users (client 0) who hold a role in the company
		// are included.
		Map<String, String> result = new LinkedHashMap<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, clientId);
			statement.setInt(2, clientId);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					String email = normalizeEmail(rows.getString(1));
					if (email != null && !result.containsKey(email)) {
						result.put(email, trimToNull(rows.getString(2)));
					}
				}
			}
		} catch (SQLException failure) {
			// The failure surfaces from notifyFailure unchecked.
			throw new IllegalStateException(
					"No fue posible consultar los administradores autorizados de la compañía", failure);
		}
		return result;
	}

	/**
	 * The first address, in query order, goes in To and the rest go in BCC, so no administrator
	 * sees the others' addresses. A display name is added only for a non-blank user name.
	 * scheduled=false and ORIGIN keep the alert from re-entering notifyFailure. The failed
	 * request's test-mode settings are copied, and a negative user id becomes 0.
	 */
	private static EurekaMailRequest alert(EurekaMailRequest failedRequest, Company company,
			Map<String, String> administrators) {
		EurekaMailRequest alert = new EurekaMailRequest();
		alert.adClientId = company.id;
		alert.adOrgId = 0;
		alert.adUserId = Math.max(0, failedRequest.adUserId);
		alert.origin = ORIGIN;
		alert.scheduled = false;
		alert.senderDisplayName = "Eureka";
		alert.subject = "Acción requerida: revisar Gmail corporativo";
		// The company name is escaped because it is placed inside HTML.
		alert.htmlBody = "<p>La agenda automática detectó un problema con la conexión Gmail corporativa de <strong>"
				+ escape(company.name) + "</strong>.</p>"
				+ "<p>Un administrador debe ingresar a Eureka, abrir <strong>Conexión con correo</strong> "
				+ "y revisar o volver a conectar la cuenta.</p>"
				+ "<p>El correo empresarial no cambiará automáticamente al buzón general de Eureka. "
				+ "Revise el resultado de la agenda antes de reintentar sus envíos.</p>";
		alert.policyTestMode = failedRequest.policyTestMode;
		alert.policyTestRecipient = failedRequest.policyTestRecipient;
		boolean first = true;
		for (Map.Entry<String, String> administrator : administrators.entrySet()) {
			if (first) {
				alert.to.add(administrator.getKey());
				first = false;
			} else {
				alert.bcc.add(administrator.getKey());
			}
			if (!blank(administrator.getValue())) {
				alert.recipientDisplayNames.put(administrator.getKey(), administrator.getValue());
			}
		}
		return alert;
	}

	private static String normalizeEmail(String value) {
		String email = trimToNull(value);
		if (email == null) {
			return null;
		}
		// Locale.ROOT keeps the result independent of the default locale.
		email = email.toLowerCase(Locale.ROOT);
		return ADDRESS.matcher(email).matches() ? email : null;
	}

	/**
	 * '&' is replaced first so the entities produced by later replacements are not escaped again.
	 */
	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String trimToNull(String value) {
		return blank(value) ? null : value.trim();
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static final class Company {
		final int id;
		final String name;

		Company(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private static final class RunState {
		final boolean automatic;
		final Set<Integer> notifiedClients;

		RunState(boolean automatic, Set<Integer> notifiedClients) {
			this.automatic = automatic;
			this.notifiedClients = notifiedClients;
		}
	}

	/**
	 * close does nothing on a second call. It throws when called from another thread or while an
	 * inner scope is still installed. closed is set only after both checks pass, so a rejected
	 * close can be repeated.
	 */
	public static final class Scope implements AutoCloseable {
		private final RunState previous;
		private final RunState installed;
		private final Thread thread;
		private boolean closed;

		private Scope(RunState previous, RunState installed, Thread thread) {
			this.previous = previous;
			this.installed = installed;
			this.thread = thread;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			if (Thread.currentThread() != thread) {
				throw new IllegalStateException(
						"El alcance de avisos debe cerrarse en su hilo de origen");
			}
			if (CURRENT_RUN.get() != installed) {
				throw new IllegalStateException(
						"Los alcances de avisos deben cerrarse en orden inverso");
			}
			closed = true;
			if (previous == null) {
				CURRENT_RUN.remove();
			} else {
				CURRENT_RUN.set(previous);
			}
		}
	}
}
