/*
 * Runs the nightly customer credit check. For each client in scope it walks partners whose
 * effective policy enables auto-block, then locks and revalidates each partner in its own
 * transaction. Overdue partners are set to credit stop with a change-log entry, and per-recipient
 * notice batches and event rows are queued for them. It then settles notices stuck in PROCESSING,
 * claims, sends and records each PENDING or FAILED notice through the mail gateway, and finally
 * fails this run's unclaimed notices. A schedule lock keeps runs exclusive, and authorize fixes
 * which clients a run may touch.
 */
package org.telnolia.credit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.compiere.model.CustomerCreditPendingService;
import org.compiere.model.CustomerCreditService;
import org.compiere.model.MBPartner;
import org.compiere.model.MChangeLog;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MSession;
import org.compiere.model.SalesReservationService;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class CustomerCreditNoticeService {
	/**
	 * Name of the exclusive schedule lock, and the schedule a scheduler-started run must belong
	 * to.
	 */
	private static final String SCHEDULE = "CustomerCreditNightly";
	/**
	 * A manual run requires exactly one active System process row with this value and the class
	 * below.
	 */
	private static final String PROCESS_VALUE = "CustomerCreditNightly";
	private static final String PROCESS_CLASS = CustomerCreditNightlyProcess.class.getName();
	/**
	 * Table a manual run must be launched from; the launching record must be an active
	 * configuration of the caller's client.
	 */
	private static final String GROUP_TABLE = "AJ_CreditConfiguration";
	private static final String ORIGIN = "CREDIT_NIGHTLY";
	/**
	 * Fixes the logical day, so queue and event dates follow this zone rather than the server's.
	 */
	private static final ZoneId ZONE = ZoneId.of("America/Santiago");
	private static final CLogger LOG = CLogger.getCLogger(CustomerCreditNoticeService.class);
	/**
	 * Transport used by deliver; the package-private constructor accepts any implementation and
	 * rejects null.
	 */
	private final MailGateway mailGateway;

	public CustomerCreditNoticeService() {
		// Forwards the transport signal so deliver can tell whether sending had begun when a
		// failure occurs.
		this((request, transportEntered) -> new EurekaMailService().send(request, transportEntered));
	}

	CustomerCreditNoticeService(MailGateway mailGateway) {
		if (mailGateway == null)
			throw new IllegalArgumentException("El transporte de correo es obligatorio.");
		this.mailGateway = mailGateway;
	}

	/**
	 * Returns a summary of counters. Evaluation runs first so new notices exist, then recovery,
	 * then delivery, then finalization. Partners skipped by revalidation still count as evaluated.
	 */
	public String execute(Properties context, int tableId, int recordId) {
		ExecutionScope scope = authorize(context, tableId, recordId);
		// Remembers whether a session already existed, because blocking may create one through
		// MSession.get and the finally block must close only that one.
		boolean hadSession = Env.getContextAsInt(context, "#AD_Session_ID") > 0;
		// Only one nightly run may hold the schedule lock at a time
		try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock(SCHEDULE)) {
			// tryLock yields null when another run holds the lock; try-with-resources skips
			// closing a null resource.
			if (guard == null)
				return "Crédito: otra ejecución mantiene el bloqueo.";
			// One UUID per run groups its queue rows and events, and is the key that deduplicates
			// events within the run.
			String runUuid = UUID.randomUUID().toString();
			LocalDate day = LocalDate.now(ZONE);
			int evaluated = 0, blocked = 0, partnerErrors = 0, noRecipient = 0;
			int sent = 0, deliveryErrors = 0, uncertain = 0, skipped = 0, recoveryErrors = 0;
			List<Integer> clientIds = clients(scope);
			for (Integer clientId : clientIds) {
				for (Partner partner : partners(clientId)) {
					try {
						// A failing partner is logged and counted without stopping the others;
						// processPartner has already rolled its transaction back.
						Result result = processPartner(context, clientId, partner, day, runUuid);
						evaluated++;
						if (result.blocked)
							blocked++;
						noRecipient += result.noRecipient;
					} catch (RuntimeException failure) {
						partnerErrors++;
						LOG.log(Level.WARNING, "Fallo aislado al evaluar crédito. AD_Client_ID=" + clientId
								+ ", C_BPartner_ID=" + partner.partnerId, failure);
					}
				}
			}
			// Recovery runs before delivery, so a stuck notice recovered as FAILED is retried in
			// this same run, while SENT and UNCERTAIN ones are not.
			for (Integer clientId : clientIds)
				recoveryErrors += recoverOutbox(day, clientId);
			for (Notice notice : pending(day, clientIds)) {
				try {
					DeliveryOutcome outcome = deliver(notice, context);
					if (outcome == DeliveryOutcome.SENT)
						sent++;
					else if (outcome == DeliveryOutcome.UNCERTAIN)
						uncertain++;
					else if (outcome == DeliveryOutcome.FAILED)
						deliveryErrors++;
					else
						skipped++;
				} catch (RuntimeException failure) {
					// Exceptions from the claim or from recording a result count as delivery
					// errors, like a FAILED outcome.
					deliveryErrors++;
					LOG.log(Level.WARNING,
							"Fallo aislado al procesar outbox de crédito. Queue_UUID=" + notice.queueUuid, failure);
				}
			}
			// Runs after delivery so that only this run's notices that were never claimed are
			// marked failed.
			finalizePendingRun(runUuid);
			return "Crédito: evaluados=" + evaluated + ", bloqueados=" + blocked
					+ ", errores socios=" + partnerErrors + ", sin destinatario=" + noRecipient
					+ ", enviados=" + sent + ", errores correo=" + deliveryErrors
					+ ", inciertos=" + uncertain + ", errores recuperación=" + recoveryErrors
					+ ", omitidos=" + skipped;
		} finally {
			// Close the audit session only if this run opened it
			if (!hadSession && Env.getContextAsInt(context, "#AD_Session_ID") > 0) {
				try {
					MSession.get(context, false, false).logout();
				} catch (RuntimeException failure) {
					LOG.log(Level.WARNING,
							"No fue posible cerrar la sesión de auditoría de crédito.", failure);
				} finally {
					// The id is removed even when logout fails, so the context never keeps
					// pointing at the closed session.
					context.remove("#AD_Session_ID");
				}
			}
		}
	}

	@FunctionalInterface
	interface MailGateway {
		EurekaMailResult send(EurekaMailRequest request, Runnable transportSignal);
	}

	/**
	 * Two paths. A context carrying a scheduler id must be a valid run of this schedule in
	 * SCHEDULED or MANUAL mode, and gets the system-wide scope 0. Any other call, including a null
	 * context, is a manual run: it needs a client above 0, configure rights on the record, a role
	 * with access to the process, the launching table equal to the configuration table and the
	 * record an active configuration of that client. Its scope is only that client.
	 */
	private ExecutionScope authorize(Properties context, int tableId, int recordId) {
		if (context != null && context.containsKey("#AD_Scheduler_ID")) {
			SystemAutomationSchedule.requireScheduled(context, SCHEDULE);
			String mode = Env.getContext(context, "#AD_Scheduler_RunMode");
			if (!"SCHEDULED".equals(mode) && !"MANUAL".equals(mode))
				throw new AdempiereException("El proceso de crédito requiere una ejecución de agenda válida.");
			return new ExecutionScope(0);
		}
		int clientId = context == null ? 0 : Env.getAD_Client_ID(context);
		if (clientId <= 0)
			throw new SecurityException("La ejecuci\u00f3n manual requiere un administrador autorizado de la compa\u00f1\u00eda.");
		CustomerCreditService.requireConfigurationConfigure(context, recordId, null);
		int processId = manualProcessId();
		MRole role = MRole.get(context, Env.getAD_Role_ID(context), Env.getAD_User_ID(context), true);
		// Boolean.TRUE.equals treats a null access answer as denied.
		if (role == null || !role.isActive() || !Boolean.TRUE.equals(role.checkProcessAccess(processId)))
			throw new SecurityException("El rol activo no tiene permiso para ejecutar el control de crédito.");
		int expectedTableId = DB.getSQLValueEx(null,
				"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", GROUP_TABLE);
		// The count must be exactly 1; a missing table id yields a value of 0 or below and is
		// refused.
		if (expectedTableId <= 0 || tableId != expectedTableId || recordId <= 0
				|| DB.getSQLValueEx(null,
						"SELECT COUNT(*) FROM adempiere.AJ_CreditConfiguration WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=? AND IsActive='Y'",
						recordId, clientId) != 1)
			throw new SecurityException("El grupo que inició el proceso no pertenece al alcance autorizado.");
		return new ExecutionScope(clientId);
	}

	/**
	 * MIN together with COUNT returns the id only when exactly one row matches; for example, two
	 * matching rows give a count of 2 and the run is refused.
	 */
	private int manualProcessId() {
		String sql = "SELECT MIN(AD_Process_ID),COUNT(*) FROM adempiere.AD_Process"
				+ " WHERE AD_Client_ID=0 AND IsActive='Y' AND Value=? AND Classname=?";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setString(1, PROCESS_VALUE);
			statement.setString(2, PROCESS_CLASS);
			try (ResultSet rows = statement.executeQuery()) {
				if (rows.next() && rows.getInt(2) == 1)
					return rows.getInt(1);
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible validar el proceso manual de crédito.", failure);
		}
		throw new SecurityException("El proceso manual de crédito no está configurado de forma única.");
	}

	/**
	 * Client 0 means every client; any other value limits the run to that client.
	 */
	private static final class ExecutionScope {
		final int clientId;

		ExecutionScope(int clientId) {
			this.clientId = clientId;
		}

		boolean isSystemWide() {
			return clientId == 0;
		}
	}

	/**
	 * Filled by partners() from the enumeration query and updated by refreshGroup inside the
	 * partner transaction; emails is set only by refreshGroup.
	 */
	private static final class Partner {
		int partnerId, configurationId, policyClientId;
		String emails;
		int overdueThreshold;
	}

	/**
	 * noRecipient is 1 only when a blocked partner has no usable address, otherwise 0.
	 */
	private static final class Result {
		boolean blocked;
		int noRecipient;
	}

	private static final class Credit {
		int overdueDays;
		int overdueInvoiceId;
	}

	/**
	 * One queue row as read by pending; rows holds the accumulated HTML table rows for that
	 * recipient.
	 */
	static final class Notice {
		String queueUuid, runUuid, recipient, subject, template, rows;
		int clientId;
	}

	/**
	 * SKIPPED is returned only when the claim finds the row no longer PENDING or FAILED; outcome()
	 * never yields it.
	 */
	enum DeliveryOutcome {
		SENT, FAILED, UNCERTAIN, SKIPPED
	}

	/**
	 * System-wide scope lists every active client with at least one active partner, ascending,
	 * excluding client 0.
	 */
	private List<Integer> clients(ExecutionScope scope) {
		List<Integer> result = new ArrayList<>();
		if (!scope.isSystemWide()) {
			result.add(scope.clientId);
			return result;
		}
		String sql = "SELECT DISTINCT bp.AD_Client_ID FROM adempiere.C_BPartner bp"
				+ " JOIN adempiere.AD_Client c ON c.AD_Client_ID=bp.AD_Client_ID AND c.IsActive='Y'"
				+ " WHERE bp.AD_Client_ID>0 AND bp.IsActive='Y' ORDER BY bp.AD_Client_ID";
		try (PreparedStatement statement = DB.prepareStatement(sql, null);
				ResultSet rows = statement.executeQuery()) {
			while (rows.next())
				result.add(rows.getInt(1));
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible enumerar compa\u00f1\u00edas de cr\u00e9dito.", failure);
		}
		return result;
	}

	/**
	 * Takes only partners whose credit status is open, treating null as 'O', with auto-block on
	 * and a positive overdue threshold.
	 */
	private List<Partner> partners(int clientId) {
		List<Partner> result = new ArrayList<>();
		String sql = "SELECT bp.C_BPartner_ID,p.AJ_CreditConfiguration_ID,p.AJ_CreditOverdueDays,p.PolicyClient_ID"
				+ " FROM adempiere.C_BPartner bp"
				+ " JOIN adempiere.AJ_CreditPolicyEffective p ON p.C_BPartner_ID=bp.C_BPartner_ID AND p.AD_Client_ID=bp.AD_Client_ID"
				+ " WHERE bp.AD_Client_ID=? AND bp.IsActive='Y'"
				+ " AND COALESCE(bp.SOCreditStatus,'O')='O' AND p.AJ_CreditAutoBlock='Y' AND p.AJ_CreditOverdueDays>0"
				+ " ORDER BY bp.C_BPartner_ID";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, clientId);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					Partner partner = new Partner();
					partner.partnerId = rows.getInt(1);
					partner.configurationId = rows.getInt(2);
					partner.policyClientId = rows.getInt(4);
					partner.overdueThreshold = rows.getInt(3);
					result.add(partner);
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible enumerar socios configurados.", failure);
		}
		return result;
	}

	/**
	 * Locks in a fixed order: client reservation lock, configuration row, partner row, then sales
	 * group. It then re-reads the policy. When the configuration or partner no longer qualifies,
	 * it rolls back and returns an unblocked result, so no change is made. Block, change log and
	 * notices commit together or not at all.
	 */
	private Result processPartner(Properties context, int clientId, Partner partner, LocalDate day,
			String runUuid) {
		String trxName = Trx.createTrxName("CreditNightlyBP");
		Trx transaction = Trx.get(trxName, true);
		Result outcome = new Result();
		try {
			SalesReservationService.lockClient(clientId, false, trxName);
			// Kept to compare against the policy id seen after the locks are held.
			int enumeratedConfiguration = partner.configurationId;
			if (!lockGroup(partner, trxName, clientId)) {
				transaction.rollback();
				return outcome;
			}
			int partnerOrgId;
			String previousStatus;
			// FOR UPDATE plus the open-status filter skips a partner blocked by someone else since
			// enumeration.
			String lockPartnerSql = "SELECT AD_Org_ID,SOCreditStatus FROM adempiere.C_BPartner"
					+ " WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y'"
					+ " AND COALESCE(SOCreditStatus,'O')='O' FOR UPDATE";
			try (PreparedStatement ps = DB.prepareStatement(lockPartnerSql, trxName)) {
				ps.setInt(1, partner.partnerId);
				ps.setInt(2, clientId);
				try (ResultSet rows = ps.executeQuery()) {
					if (!rows.next()) {
						transaction.rollback();
						return outcome;
					}
					partnerOrgId = rows.getInt(1);
					previousStatus = rows.getString(2);
				}
			}
			// Run only for its FOR SHARE lock on the partner's sales group row; the returned id is
			// not used.
			DB.getSQLValueEx(trxName,
					"SELECT g.C_BP_SalesGroup_ID FROM adempiere.C_BP_SalesGroup g"
							+ " JOIN adempiere.C_BPartner b"
							+ " ON b.C_BP_SalesGroup_ID=g.C_BP_SalesGroup_ID AND b.AD_Client_ID=g.AD_Client_ID"
							+ " WHERE b.C_BPartner_ID=? AND b.AD_Client_ID=? FOR SHARE OF g",
					partner.partnerId, clientId);
			if (!refreshGroup(partner, trxName, clientId)
					|| partner.configurationId != enumeratedConfiguration) {
				transaction.rollback();
				return outcome;
			}
			Credit credit = calculate(clientId, partner.partnerId, trxName);
			// Both conditions are required; for example, threshold 30 with 45 overdue days but
			// invoice id 0 does not block.
			boolean overdue = credit.overdueDays >= partner.overdueThreshold && credit.overdueInvoiceId > 0;
			if (overdue) {
				int changed = DB.executeUpdateEx(
						"UPDATE adempiere.C_BPartner SET SOCreditStatus=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
								+ " WHERE C_BPartner_ID=? AND AD_Client_ID=?",
						new Object[] { "S", Env.getAD_User_ID(context), partner.partnerId, clientId },
						trxName);
				if (changed != 1)
					throw new AdempiereException("No fue posible confirmar el bloqueo de crédito del socio.");
				int columnId = MColumn.getColumn_ID("C_BPartner", "SOCreditStatus");
				if (columnId <= 0)
					throw new AdempiereException("No se encontró la columna Estado del Crédito para registrar el bloqueo.");
				// Passing true may open a session here, which execute later closes.
				int sessionId = MSession.get(context, true, false).getAD_Session_ID();
				// Records the status change from the previous value, possibly null, to 'S' under
				// the partner's organization.
				new MChangeLog(context, 0, trxName, sessionId, MBPartner.Table_ID, columnId,
						partner.partnerId, clientId, partnerOrgId, previousStatus, "S", "U").saveEx();
				CustomerCreditPendingService.sourceSqlChangedForClient(clientId, trxName);
				outcome.blocked = true;
				// Runs in the same transaction, so a failure while queueing notices also undoes
				// the block.
				outcome.noRecipient = appendEventAndNotice(clientId, partner, credit, day, runUuid,
						trxName);
			}
			if (!transaction.commit(true))
				throw new IllegalStateException("No fue posible confirmar la evaluación de crédito.");
			return outcome;
		} catch (Exception failure) {
			transaction.rollback();
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new AdempiereException("Falló la evaluación de crédito.", failure);
		} finally {
			transaction.close();
		}
	}

	/**
	 * Takes a share lock on the configuration row, matched by the policy's owning client rather
	 * than the partner's client. A missing or inactive row fails the comparison and the partner is
	 * skipped.
	 */
	private boolean lockGroup(Partner partner, String trxName, int clientId) {
		return DB.getSQLValueEx(trxName,
				"SELECT AJ_CreditConfiguration_ID FROM adempiere.AJ_CreditConfiguration"
						+ " WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=? AND IsActive='Y'"
						+ " FOR SHARE",
				partner.configurationId, partner.policyClientId) == partner.configurationId;
	}

	/**
	 * Re-reads the effective policy under the partner locks. Returns false when auto-block is off,
	 * the threshold is not positive, or the configuration or policy client changed. Otherwise it
	 * refreshes the threshold and addresses used for this decision.
	 */
	private boolean refreshGroup(Partner partner, String trxName, int clientId) {
		String sql = "SELECT AJ_CreditConfiguration_ID,PolicyClient_ID,AJ_CreditOverdueDays,AJ_CreditEmails"
				+ " FROM adempiere.AJ_CreditPolicyEffective"
				+ " WHERE C_BPartner_ID=? AND AD_Client_ID=? AND AJ_CreditAutoBlock='Y'"
				+ " AND AJ_CreditOverdueDays>0";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, partner.partnerId);
			statement.setInt(2, clientId);
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next() || partner.configurationId != rows.getInt(1)
						|| partner.policyClientId != rows.getInt(2))
					return false;
				partner.overdueThreshold = rows.getInt(3);
				partner.emails = rows.getString(4);
				return true;
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible revalidar la configuración de crédito.",
					failure);
		}
	}

	/**
	 * Reads overdue days and the overdue invoice from the credit view. A missing row, or any
	 * missing currency conversion, throws instead of guessing, so the partner is counted as an
	 * error and not blocked.
	 */
	private Credit calculate(int clientId, int partnerId, String trxName) {
		String sql = "SELECT overdue_days,overdue_invoice_id,missing_conversion FROM adempiere.RJC_CreditUsed"
				+ " WHERE AD_Client_ID=? AND C_BPartner_ID=?";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, clientId);
			statement.setInt(2, partnerId);
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next())
					throw new IllegalStateException("La vista de crédito no devolvió el socio.");
				if (rows.getInt(3) > 0)
					throw new IllegalStateException("No fue posible determinar la mora por conversiones faltantes.");
				Credit usage = new Credit();
				usage.overdueDays = rows.getInt(1);
				usage.overdueInvoiceId = rows.getInt(2);
				return usage;
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible calcular el crédito canónico.", failure);
		}
	}

	/**
	 * With no usable address it writes one FAILED event with an empty recipient and no queue, and
	 * returns 1. Otherwise, for each distinct address it finds or creates this run's queue row,
	 * inserts a PENDING event and appends the partner's table row, then returns 0. For example, a
	 * list naming the same address twice in different case yields one recipient.
	 */
	private int appendEventAndNotice(int clientId, Partner partner, Credit credit, LocalDate day,
			String runUuid, String trxName) {
		Set<String> recipients = addresses(partner.emails);
		if (recipients.isEmpty()) {
			insertEvent(runUuid, null, clientId, partner.partnerId, day, "", "FAILED", trxName);
			return 1;
		}
		String company = DB.getSQLValueStringEx(trxName,
				"SELECT Name FROM adempiere.AD_Client WHERE AD_Client_ID=?", clientId);
		String partnerName = DB.getSQLValueStringEx(trxName,
				"SELECT Value||' - '||Name FROM adempiere.C_BPartner WHERE C_BPartner_ID=? AND AD_Client_ID=?",
				partner.partnerId, clientId);
		// The partner name is escaped because it lands in HTML; days and invoice id are integers.
		String row = "<tr><td>" + escape(partnerName) + "</td><td>" + credit.overdueDays
				+ "</td><td>" + credit.overdueInvoiceId + "</td><td>Mora</td></tr>";
		// Company and date are filled at queue time; the table placeholder is left for deliver.
		String bodyTemplate = template(trxName).replace("{compania}", escape(company))
				.replace("{fecha}", day.toString());
		for (String recipient : recipients) {
			String queueUuid = queue(runUuid, clientId, day, recipient, company, bodyTemplate, trxName);
			int inserted = insertEvent(runUuid, queueUuid, clientId, partner.partnerId, day, recipient,
					"PENDING", trxName);
			// Append the row only when the event is new for this run, so a partner is listed once per recipient
			if (inserted == 1) {
				// The PENDING guard stops appending to a queue row already claimed for sending;
				// throwing then rolls back the partner's block as well.
				int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_CreditNoticeQueue"
						+ " SET RowsHTML=RowsHTML||?,Updated=CURRENT_TIMESTAMP"
						+ " WHERE Queue_UUID=?::uuid AND Run_UUID=?::uuid AND Status='PENDING'",
						new Object[] { row, queueUuid, runUuid }, trxName);
				if (changed != 1)
					throw new IllegalStateException("El lote de correo ya no admite cambios.");
			}
		}
		return 0;
	}

	/**
	 * Returns the existing queue row for this run, client and recipient, locked FOR UPDATE so
	 * appends serialize. Otherwise it inserts a new PENDING row with empty rows HTML and a subject
	 * ending in the company name.
	 */
	private String queue(String runUuid, int clientId, LocalDate day, String recipient, String company,
			String bodyTemplate, String trxName) {
		String select = "SELECT Queue_UUID FROM adempiere.AJ_CreditNoticeQueue"
				+ " WHERE Run_UUID=?::uuid AND AD_Client_ID=? AND Recipient=? FOR UPDATE";
		try (PreparedStatement statement = DB.prepareStatement(select, trxName)) {
			statement.setString(1, runUuid);
			statement.setInt(2, clientId);
			statement.setString(3, recipient);
			try (ResultSet rows = statement.executeQuery()) {
				if (rows.next())
					return rows.getString(1);
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible recuperar la cola del lote de crédito.",
					failure);
		}
		String queueUuid = UUID.randomUUID().toString();
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_CreditNoticeQueue(Queue_UUID,Run_UUID,AD_Client_ID,"
				+ "LogicalDate,Recipient,Subject,TemplateBody,RowsHTML,Status,Created,Updated)"
				+ " VALUES(?::uuid,?::uuid,?,?::date,?,?,?,'','PENDING',"
				+ "CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)",
				new Object[] { queueUuid, runUuid, clientId, day.toString(), recipient,
						"Aviso de crédito - " + company, bodyTemplate },
				trxName);
		return queueUuid;
	}

	/**
	 * Returns 1 when inserted and 0 when an event already exists for the same run, client,
	 * partner, cause and recipient.
	 */
	private int insertEvent(String runUuid, String queueUuid, int clientId, int partnerId, LocalDate day,
			String recipient, String status, String trxName) {
		return DB.executeUpdateEx("INSERT INTO adempiere.AJ_CreditNoticeEvent(Run_UUID,Queue_UUID,"
				+ "AD_Client_ID,C_BPartner_ID,LogicalDate,Cause,Recipient,Status,Created)"
				+ " VALUES(?::uuid,?::uuid,?,?,?::date,'OVERDUE',?,?,CURRENT_TIMESTAMP)"
				+ " ON CONFLICT(Run_UUID,AD_Client_ID,C_BPartner_ID,Cause,Recipient) DO NOTHING",
				new Object[] { runUuid, queueUuid, clientId, partnerId, day.toString(), recipient,
						status },
				trxName);
	}

	/**
	 * Uses the active System binding for CREDIT/NIGHTLY, preferring a translated, non-empty es_CL
	 * text over the base text. A missing or blank template throws, which aborts that partner's
	 * evaluation.
	 */
	private String template(String trxName) {
		String value = DB.getSQLValueStringEx(trxName,
				"SELECT COALESCE(NULLIF(t.MailText,''),m.MailText)"
						+ " FROM adempiere.EKT_MailTemplateBinding b"
						+ " JOIN adempiere.R_MailText m ON m.R_MailText_ID=b.R_MailText_ID AND m.AD_Client_ID=0"
						+ " LEFT JOIN adempiere.R_MailText_Trl t ON t.R_MailText_ID=m.R_MailText_ID"
						+ " AND t.AD_Language='es_CL' AND t.IsTranslated='Y'"
						+ " WHERE b.AD_Client_ID=0 AND b.OriginType='CREDIT' AND b.OriginKey='NIGHTLY' AND b.IsActive='Y'");
		if (value == null || value.trim().isEmpty())
			throw new IllegalStateException("No existe plantilla System de crédito.");
		return value;
	}

	/**
	 * Queries each client separately, outside any transaction, oldest first. Rows from earlier
	 * days and runs are included, so FAILED notices are retried on every later run until sent.
	 */
	private List<Notice> pending(LocalDate day, List<Integer> clientIds) {
		List<Notice> result = new ArrayList<>();
		String sql = "SELECT Queue_UUID,Run_UUID,AD_Client_ID,Recipient,Subject,TemplateBody,RowsHTML"
				+ " FROM adempiere.AJ_CreditNoticeQueue"
				+ " WHERE AD_Client_ID=? AND LogicalDate<=?::date AND Status IN ('PENDING','FAILED')"
				+ " ORDER BY Created,Queue_UUID";
		for (Integer clientId : clientIds) {
			try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
				statement.setInt(1, clientId.intValue());
				statement.setString(2, day.toString());
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next()) {
						Notice notice = new Notice();
						notice.queueUuid = rows.getString(1);
						notice.runUuid = rows.getString(2);
						notice.clientId = rows.getInt(3);
						notice.recipient = rows.getString(4);
						notice.subject = rows.getString(5);
						notice.template = rows.getString(6);
						notice.rows = rows.getString(7);
						result.add(notice);
					}
				}
			} catch (SQLException failure) {
				throw new AdempiereException("No fue posible recuperar avisos pendientes.", failure);
			}
		}
		return result;
	}

	/** Settles notices left in PROCESSING for over 15 minutes using the recorded mail delivery status. */
	private int recoverOutbox(LocalDate day, int clientId) {
		int errors = 0;
		String sql = "SELECT Queue_UUID,Run_UUID,Attempt_UUID FROM adempiere.AJ_CreditNoticeQueue"
				+ " WHERE AD_Client_ID=? AND LogicalDate<=?::date AND Status='PROCESSING'"
				+ " AND Updated<CURRENT_TIMESTAMP-INTERVAL '15 minutes' ORDER BY Queue_UUID";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, clientId);
			statement.setString(2, day.toString());
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					String queueUuid = rows.getString(1);
					String runUuid = rows.getString(2);
					String attemptUuid = rows.getString(3);
					// Without an attempt UUID there is no delivery record to consult, so the
					// notice becomes UNCERTAIN.
					String observed = attemptUuid == null ? null : DB.getSQLValueStringEx(null,
							"SELECT Status FROM adempiere.EKT_MailDelivery WHERE UUID=? AND AD_Client_ID=?",
							attemptUuid, clientId);
					String status;
					String detail;
					if ("SENT".equals(observed)) {
						status = "SENT";
						detail = null;
					} else if ("FAILED".equals(observed)) {
						status = "FAILED";
						detail = "Entrega fallida recuperada";
					} else {
						status = "UNCERTAIN";
						detail = "Entrega sin estado confirmable; requiere revisión manual";
					}
					// finishDelivery throws when the row left PROCESSING meanwhile; that notice is
					// counted and the rest continue.
					try {
						finishDelivery(runUuid, queueUuid, attemptUuid, status, detail);
					} catch (RuntimeException failure) {
						errors++;
						LOG.log(Level.WARNING,
								"Fallo aislado al recuperar outbox de crédito. Queue_UUID=" + queueUuid,
								failure);
					}
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible conciliar el outbox de crédito.", failure);
		}
		return errors;
	}

	/**
	 * Works in three steps. It claims the row in its own committed transaction, setting
	 * PROCESSING, a new attempt UUID and a higher attempt count. It then sends outside any
	 * transaction and records the result in another. Because the claim commits before sending, a
	 * crash leaves the row PROCESSING for recoverOutbox.
	 */
	DeliveryOutcome deliver(Notice notice, Properties context) {
		String attemptUuid = UUID.randomUUID().toString();
		String trxName = Trx.createTrxName("CreditNoticeClaim");
		Trx transaction = Trx.get(trxName, true);
		try {
			int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_CreditNoticeQueue"
					+ " SET Status='PROCESSING',AttemptCount=AttemptCount+1,Attempt_UUID=?::uuid,"
					+ "ErrorMessage=NULL,Updated=CURRENT_TIMESTAMP"
					+ " WHERE Queue_UUID=?::uuid AND Run_UUID=?::uuid AND Status IN ('PENDING','FAILED')",
					new Object[] { attemptUuid, notice.queueUuid, notice.runUuid }, trxName);
			// Another run already claimed or settled the row.
			if (changed != 1) {
				transaction.rollback();
				return DeliveryOutcome.SKIPPED;
			}
			if (!transaction.commit(true))
				throw new IllegalStateException("No se pudo reclamar el aviso.");
		} catch (Exception failure) {
			transaction.rollback();
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new AdempiereException("No se pudo reclamar el aviso.", failure);
		} finally {
			transaction.close();
		}
		EurekaMailRequest request = new EurekaMailRequest();
		request.adClientId = notice.clientId;
		request.adOrgId = 0;
		request.adUserId = Env.getAD_User_ID(context);
		request.origin = ORIGIN;
		// The attempt UUID is passed as delivery UUID so the mail delivery record can later be
		// matched to this claim.
		request.deliveryUuid = attemptUuid;
		request.to.add(notice.recipient);
		request.subject = notice.subject;
		request.htmlBody = notice.template.replace("{tabla_clientes}",
				"<table><thead><tr><th>Cliente</th><th>D\u00edas mora</th><th>Factura</th>"
						+ "<th>Causa</th></tr></thead><tbody>" + notice.rows + "</tbody></table>");
		// Set by the transport once it starts sending; a later failure is then treated as uncertain
		boolean[] transportEntered = { false };
		try {
			EurekaMailResult result = mailGateway.send(request,
					() -> transportEntered[0] = true);
			// The gateway's status name becomes the queue status; outcome maps anything other than
			// SENT or UNCERTAIN to FAILED.
			String status = result.status.name();
			finishDelivery(notice.runUuid, notice.queueUuid, attemptUuid, status, result.detail);
			return outcome(status);
		} catch (RuntimeException failure) {
			// Consults the delivery record first. For example, an exception before the transport
			// started with no record gives FAILED, retried next run; an exception after it started
			// with no final record gives UNCERTAIN, which pending never retries.
			String observed = DB.getSQLValueStringEx(null,
					"SELECT Status FROM adempiere.EKT_MailDelivery WHERE UUID=? AND AD_Client_ID=?",
					attemptUuid, notice.clientId);
			String status = "SENT".equals(observed) ? "SENT"
					: !"FAILED".equals(observed) && transportEntered[0] ? "UNCERTAIN" : "FAILED";
			finishDelivery(notice.runUuid, notice.queueUuid, attemptUuid, status,
					rootMessage(failure));
			return outcome(status);
		}
	}

	/**
	 * Updates the queue row and its events in one transaction so they never disagree.
	 */
	private void finishDelivery(String runUuid, String queueUuid, String attemptUuid, String status,
			String detail) {
		String trxName = Trx.createTrxName("CreditNoticeFinish");
		Trx transaction = Trx.get(trxName, true);
		try {
			updateQueue(queueUuid, attemptUuid, status, detail, trxName);
			syncEvents(runUuid, queueUuid, status, trxName);
			if (!transaction.commit(true))
				throw new IllegalStateException("No fue posible confirmar el estado del aviso.");
		} catch (Exception failure) {
			transaction.rollback();
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new AdempiereException("No fue posible confirmar el estado del aviso.", failure);
		} finally {
			transaction.close();
		}
	}

	/**
	 * Matches the attempt UUID and PROCESSING, so a superseded attempt cannot overwrite a newer
	 * one. IS NOT DISTINCT FROM also lets recovery match a row with a null attempt. SentAt keeps
	 * its first value, and detail is cut to 2000 characters.
	 */
	private void updateQueue(String queueUuid, String attemptUuid, String status, String detail,
			String trxName) {
		int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_CreditNoticeQueue"
				+ " SET Status=?,ErrorMessage=CASE WHEN ?='SENT' THEN NULL ELSE ? END,"
				+ "SentAt=CASE WHEN ?='SENT' THEN COALESCE(SentAt,CURRENT_TIMESTAMP) ELSE SentAt END,"
				+ "Updated=CURRENT_TIMESTAMP"
				+ " WHERE Queue_UUID=?::uuid AND Attempt_UUID IS NOT DISTINCT FROM ?::uuid"
				+ " AND Status='PROCESSING'",
				new Object[] { status, status, truncate(detail, 2000), status, queueUuid, attemptUuid },
				trxName);
		if (changed != 1)
			throw new IllegalStateException("El estado del aviso cambió durante la entrega.");
	}

	/**
	 * Copies the final status to every event of this run linked to the queue row.
	 */
	private void syncEvents(String runUuid, String queueUuid, String status, String trxName) {
		DB.executeUpdateEx("UPDATE adempiere.AJ_CreditNoticeEvent SET Status=?"
				+ " WHERE Run_UUID=?::uuid AND Queue_UUID=?::uuid",
				new Object[] { status, runUuid, queueUuid }, trxName);
	}

	/**
	 * Marks this run's queue rows still PENDING, for instance when their claim threw, as FAILED so
	 * a later run retries them, and moves their PENDING events to FAILED too.
	 */
	private void finalizePendingRun(String runUuid) {
		String trxName = Trx.createTrxName("CreditNoticeFinalize");
		Trx transaction = Trx.get(trxName, true);
		try {
			DB.executeUpdateEx("UPDATE adempiere.AJ_CreditNoticeQueue SET Status='FAILED',"
					+ "ErrorMessage='No fue posible procesar el aviso en esta ejecución',"
					+ "Updated=CURRENT_TIMESTAMP WHERE Run_UUID=?::uuid AND Status='PENDING'",
					new Object[] { runUuid }, trxName);
			DB.executeUpdateEx("UPDATE adempiere.AJ_CreditNoticeEvent e SET Status='FAILED'"
					+ " FROM adempiere.AJ_CreditNoticeQueue q"
					+ " WHERE q.Run_UUID=?::uuid AND q.Status='FAILED'"
					+ " AND e.Run_UUID=q.Run_UUID AND e.Queue_UUID=q.Queue_UUID"
					+ " AND e.Status='PENDING'",
					new Object[] { runUuid }, trxName);
			if (!transaction.commit(true))
				throw new IllegalStateException("No fue posible cerrar los pendientes del lote.");
		} catch (Exception failure) {
			transaction.rollback();
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new AdempiereException("No fue posible cerrar los pendientes del lote.", failure);
		} finally {
			transaction.close();
		}
	}

	/**
	 * Any status other than SENT or UNCERTAIN, including null, counts as FAILED.
	 */
	private static DeliveryOutcome outcome(String status) {
		if ("SENT".equals(status))
			return DeliveryOutcome.SENT;
		if ("UNCERTAIN".equals(status))
			return DeliveryOutcome.UNCERTAIN;
		return DeliveryOutcome.FAILED;
	}

	/**
	 * Splits on commas, semicolons and whitespace, lowercases with the root locale and drops empty
	 * parts. The LinkedHashSet removes duplicates while keeping first-seen order.
	 */
	private static Set<String> addresses(String raw) {
		Set<String> result = new LinkedHashSet<>();
		if (raw != null)
			for (String value : raw.split("[,;\\s]+")) {
				String normalized = value.trim().toLowerCase(Locale.ROOT);
				if (!normalized.isEmpty())
					result.add(normalized);
			}
		return result;
	}

	/**
	 * Escapes the four characters handled below; null becomes an empty string.
	 */
	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String truncate(String value, int maximum) {
		return value != null && value.length() > maximum ? value.substring(0, maximum) : value;
	}

	/** Message of the innermost cause, or its class name when the message is blank. */
	private static String rootMessage(Throwable failure) {
		Throwable current = failure;
		// The self-reference check stops the loop on an exception that names itself as cause.
		while (current.getCause() != null && current.getCause() != current)
			current = current.getCause();
		String message = current.getMessage();
		return message != null && !message.trim().isEmpty() ? message
				: current.getClass().getSimpleName();
	}
}
