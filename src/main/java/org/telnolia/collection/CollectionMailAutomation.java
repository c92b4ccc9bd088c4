/*
 * Runs one collection-mail pass: for each client with a usable actor configuration, it switches
 * the shared environment context to that actor, lists partners with open customer invoices,
 * creates a draft for every matching collection pattern, and sends only AUTO drafts that the
 * global mail policy allows. A named schedule lock keeps runs from overlapping. Counts of drafts,
 * sent, failed and uncertain results go onto a batch row and into the returned summary. Errors are
 * caught per partner/pattern and per client, so one failure never aborts the rest, and the
 * original context is always restored at the end.
 */
package org.telnolia.collection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.email.EurekaMailResult;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Generates collection mail drafts and sends only explicit AUTO rules. */
public final class CollectionMailAutomation {
	private static final CLogger LOG = CLogger.getCLogger(CollectionMailAutomation.class);

	/**
	 * Not instantiable; execute is the only entry point.
	 */
	private CollectionMailAutomation() {
	}

	/**
	 * Client id plus the actor user and role taken from that client's configuration; built by
	 * clients() and turned into a context by scoped().
	 */
	private static final class ClientConfig {
		int client;
		int user;
		int role;
	}

	/**
	 * One organization/partner pair with the partner's group, which config.matchAll uses together
	 * with the org to pick patterns.
	 */
	private static final class Target {
		int org;
		int partner;
		int group;
	}

	/**
	 * The mode check runs before the lock is taken, so an invalid mode throws and neither locks
	 * nor creates a batch.
	 */
	public static String execute(Properties context) {
		SystemAutomationSchedule.Snapshot schedule =
			SystemAutomationSchedule.requireScheduled(context, "CollectionMailAutomation");
		String mode = Env.getContext(context, "#AD_Scheduler_RunMode");
		// Automatic delivery is dual-gated by the global mail policy and
		// each collection pattern's explicit AUTO mode.
		if (!"MANUAL".equals(mode) && !"SCHEDULED".equals(mode)) {
			throw new AdempiereException("La agenda de cobranza requiere modo MANUAL o SCHEDULED.");
		}
		// A null guard means another run holds the lock; the method then returns without creating
		// a batch. Try-with-resources releases the lock on every exit path.
		try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock("CollectionMailAutomation")) {
			if (guard == null) {
				return "Cobranza: otra ejecución mantiene el bloqueo.";
			}
			// The run day is taken in the America/Santiago zone and shared by pattern matching and
			// draft creation, so all targets see the same date.
			LocalDate day = LocalDate.now(ZoneId.of("America/Santiago"));
			CollectionMailDraftService.Batch batch =
				CollectionMailDraftService.createBatch(mode, day, schedule.id,
					Env.getAD_User_ID(context), Env.getAD_Role_ID(context));
			CollectionMailDraftService.startBatch(batch.id, batch.existing);
			int drafts = 0;
			int sent = 0;
			int failed = 0;
			int uncertain = 0;
			StringBuilder errors = new StringBuilder();
			// A detached copy of the current context, so the finally block can restore it after
			// the loop has swapped in scoped contexts.
			Properties original = new Properties();
			original.putAll(Env.getCtx());
			try {
				for (ClientConfig client : clients()) {
					try {
						// A client-level context uses org 0. If the actor lost its role, scoped
						// throws, and the outer catch counts the whole client as one failure.
						Properties scoped = scoped(original, client, 0);
						Env.setCtx(scoped);
						CollectionMailConfiguration config =
							CollectionMailConfigurationService.loadForRuntime(scoped);
						int form = formId();
						CollectionFollowUpService.requireWrite(form, null);
						// Recover stale recipient claims before recomputing balances.
						CollectionMailDraftService.recoverStaleClaims(form, null);
						// Beyond role validity, the actor must still have access to this process,
						// or the client is skipped.
						if (AssistantSecurity.requireRole(scoped).getProcessAccess(processId()) == null) {
							throw new SecurityException(
								"El actor configurado perdió acceso al proceso de cobranza.");
						}
						for (Target target : targets(scoped)) {
							for (CollectionMailConfiguration.Selection selection
								: config.matchAll(target.org, target.group, day)) {
								try {
									// Each target gets its own org-scoped context. The finally
									// block resets it to the client scope so the next target never
									// inherits another org.
									Properties targetContext = scoped(original, client, target.org);
									Env.setCtx(targetContext);
									CollectionMailDraftService.Draft draft =
										CollectionMailDraftService.create(batch.id, target.partner,
											target.org, selection.patternId, selection.includeFuture,
											form, null, true, selection.profile, target.group, day);
									// Every draft returned is counted, including ones create
									// reports as already SENT.
									drafts++;
									if ("SENT".equals(draft.status)) {
										sent++;
										continue;
									}
									// UNCERTAIN and PROCESSING drafts are counted and never resent
									// here; the batch note asks for manual review of them.
									if ("UNCERTAIN".equals(draft.status)
										|| "PROCESSING".equals(draft.status)) {
										uncertain++;
										continue;
									}
									boolean auto = "AUTO".equals(selection.profile.deliveryMode)
										&& "AUTO".equals(draft.deliveryMode);
									// The global policy is read per draft. When it blocks an AUTO
									// draft, a note is left on the draft and it stays unsent.
									boolean enabled = automaticEnabled(client.client);
									if (auto && !enabled) {
										CollectionMailDraftService.note(draft.id,
											"Envío automático bloqueado por la política global; queda en borrador.");
									}
									// Only DRAFT or FAILED AUTO drafts are sent; non-AUTO
									// drafts are never automatically delivered here.
									if (auto && enabled && ("DRAFT".equals(draft.status)
										|| "FAILED".equals(draft.status))) {
										// A send that does not report sent is counted as uncertain
										// only for the UNCERTAIN status; any other outcome counts
										// as failed.
										EurekaMailResult result =
											CollectionMailDraftService.send(draft.id, form, null);
										if (result.isSent()) {
											sent++;
										} else if (result.status
											== EurekaMailResult.Status.UNCERTAIN) {
											uncertain++;
										} else {
											failed++;
										}
									}
								} catch (RuntimeException error) {
									// The error is recorded and counted, and the loop continues
									// with the next selection.
									failed++;
									appendFailure(errors, client.client, target.org,
										target.partner, selection.patternId, error);
									LOG.warning("Cobranza: no fue posible procesar un"
										+ " socio/patrón ("
										+ error.getClass().getSimpleName() + ").");
								} finally {
									Env.setCtx(scoped);
								}
							}
						}
					} catch (RuntimeException error) {
						// A client-level failure is logged with org 0, partner 0 and pattern "-".
						failed++;
						appendFailure(errors, client.client, 0, 0, null, error);
						LOG.warning("Cobranza: compañía omitida por configuración o permisos ("
							+ error.getClass().getSimpleName() + ").");
					}
				}
			} finally {
				Env.setCtx(original);
			}
			// Because every send also counts a draft, drafts=0 implies sent=0. Examples: failed=0,
			// uncertain=0 gives COMPLETED; failed=1, drafts=0 gives FAILED; failed=1, drafts=3
			// gives PARTIAL.
			String status = failed == 0 && uncertain == 0 ? "COMPLETED"
				: (sent <= 0 && drafts <= 0 ? "FAILED" : "PARTIAL");
			// Failure details carry only ids and cause categories. A failing
			// company is recorded as a batch failure instead of aborting the others.
			CollectionMailDraftService.finishBatch(batch.id, status, drafts, sent, failed,
				uncertain, (batch.existing ? "RETRY; " : "")
					+ "Compañías activas evaluadas; los resultados inciertos requieren revisión manual. "
					+ errors.toString());
			return "Cobranza: borradores=" + drafts + ", enviados=" + sent
				+ ", fallidos=" + failed + ", inciertos=" + uncertain;
		}
	}

	// Only configured clients with a complete actor are actionable; invalid
	// configurations are skipped.
	private static List<ClientConfig> clients() {
		List<ClientConfig> result = new ArrayList<>();
		// Only active client-level (org 0) rows with a non-blank configuration are read, in
		// ascending client order.
		String sql = "SELECT AD_Client_ID,CollectionMailConfiguration"
			+ " FROM adempiere.AJ_ClientCustomization"
			+ " WHERE AD_Client_ID>0 AND AD_Org_ID=0 AND IsActive='Y'"
			+ " AND CollectionMailConfiguration IS NOT NULL"
			+ " AND trim(CollectionMailConfiguration)<>''"
			+ " ORDER BY AD_Client_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, null);
			ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				try {
					CollectionMailConfiguration config =
						CollectionMailConfiguration.parse(rs.getString(2));
					// Clients whose actor user or role is not positive are skipped silently and
					// are not counted as batch failures.
					if (config.actorUserId <= 0 || config.actorRoleId <= 0) {
						continue;
					}
					ClientConfig row = new ClientConfig();
					row.client = rs.getInt(1);
					row.user = config.actorUserId;
					row.role = config.actorRoleId;
					result.add(row);
				} catch (RuntimeException invalid) {
					LOG.warning("Cobranza: configuración de compañía inválida; se omite.");
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException(
				"No fue posible enumerar las configuraciones de cobranza.",
				failure);
		}
		return result;
	}

	/**
	 * Requires exactly one active user-role link whose user and role each belong to this client or
	 * to client 0; a count of 0 means the role was revoked and throws. The returned context is a
	 * new copy, so base is never modified.
	 */
	private static Properties scoped(Properties base, ClientConfig clientConfig, int org) {
		if (DB.getSQLValueEx(null,
			"SELECT count(*) FROM adempiere.AD_User_Roles ur"
				+ " JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID"
				+ " JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID"
				+ " WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=?"
				+ " AND ur.IsActive='Y' AND u.IsActive='Y' AND r.IsActive='Y'"
				+ " AND u.AD_Client_ID IN (0,?) AND r.AD_Client_ID IN (0,?)",
			clientConfig.user, clientConfig.role, clientConfig.client, clientConfig.client) != 1) {
			throw new SecurityException("El actor configurado ya no tiene el rol activo.");
		}
		Properties ctx = new Properties();
		ctx.putAll(base);
		Env.setContext(ctx, "#AD_Client_ID", clientConfig.client);
		Env.setContext(ctx, "#AD_Org_ID", org);
		Env.setContext(ctx, "#AD_User_ID", clientConfig.user);
		Env.setContext(ctx, "#AD_Role_ID", clientConfig.role);
		Env.setContext(ctx, "#AD_Scheduler_RunMode", Env.getContext(base, "#AD_Scheduler_RunMode"));
		MRole role = AssistantSecurity.requireRole(ctx);
		// Org access is checked only for a real org; org 0 is the client-level scope.
		if (org > 0 && !role.isOrgAccess(org, false)) {
			throw new SecurityException("El actor perdió acceso a la organización.");
		}
		return ctx;
	}

	/**
	 * Table and column access is checked before querying, so a missing grant throws and skips the
	 * whole client. Rows are distinct org/partner/group triples from completed or closed sales
	 * invoices of base type ARI with an open amount above zero, and the partner must have an
	 * active collection user with a non-blank email.
	 */
	private static List<Target> targets(Properties context) {
		int client = Env.getAD_Client_ID(context);
		MRole role = AssistantSecurity.requireRole(context);
		String invoiceScope = CollectionFollowUpService.invoiceScope("i", false, null);
		requireColumns(role, "C_BPartner", "C_BP_Group_ID");
		requireColumns(role, "AD_User", "C_BPartner_ID", "EMail", "AJ_IsCollectionUser");
		String partnerScope = CollectionFollowUpQuery.scope("C_BPartner", "bp", "C_BPartner_ID", null);
		String userScope = CollectionFollowUpQuery.scope("AD_User", "u", "AD_User_ID", null);
		String sql = "SELECT DISTINCT i.AD_Org_ID,i.C_BPartner_ID,bp.C_BP_Group_ID"
			+ " FROM adempiere.C_Invoice i"
			+ " JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=i.C_BPartner_ID"
				+ " AND bp.AD_Client_ID=i.AD_Client_ID"
			+ " JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID"
			+ " WHERE i.AD_Client_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y'"
			+ " AND i.DocStatus IN ('CO','CL')"
			+ " AND dt.DocBaseType='ARI' AND adempiere.invoiceOpen(i.C_Invoice_ID,0)>0"
			// Include only partners with an active collection user that has an email.
			+ " AND EXISTS(SELECT 1 FROM adempiere.AD_User u WHERE u.AD_Client_ID=i.AD_Client_ID"
				+ " AND u.C_BPartner_ID=i.C_BPartner_ID AND u.IsActive='Y'"
				+ " AND u.AJ_IsCollectionUser='Y' AND trim(COALESCE(u.EMail,''))<>''" + userScope + ")"
			+ " AND " + invoiceScope
				+ partnerScope
			+ " ORDER BY i.AD_Org_ID,i.C_BPartner_ID";
		List<Target> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, client);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int org = rs.getInt(1);
					// Orgs the role cannot access are dropped silently rather than failing the
					// client.
					if (!role.isOrgAccess(org, false)) {
						continue;
					}
					Target target = new Target();
					target.org = org;
					target.partner = rs.getInt(2);
					target.group = rs.getInt(3);
					result.add(target);
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible enumerar saldos para cobranza.", failure);
		}
		return result;
	}

	/**
	 * Resolves the follow-up form id used for permission checks and drafts; a non-positive result
	 * means no active form and throws.
	 */
	private static int formId() {
		int id = DB.getSQLValueEx(null,
			"SELECT AD_Form_ID FROM adempiere.AD_Form"
				+ " WHERE Classname='org.telnolia.apps.form.WInvoiceBusinessFollowUp' AND IsActive='Y'");
		if (id <= 0) {
			throw new AdempiereException("No existe el formulario de cobranza activo.");
		}
		return id;
	}

	/**
	 * Looked up by process Value; a non-positive id means no active process and throws.
	 */
	private static int processId() {
		int id = DB.getSQLValueEx(null,
			"SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value=? AND IsActive='Y'",
			"CollectionMailAutomation");
		if (id <= 0) {
			throw new AdempiereException("No existe el proceso de cobranza activo.");
		}
		return id;
	}

	/**
	 * A client-specific row sorts ahead of the client 0 row. Example: client row 'N' and system
	 * row 'Y' gives false. With no row the value is null and the result is false.
	 */
	private static boolean automaticEnabled(int client) {
		String value = DB.getSQLValueStringEx(null,
			"SELECT IsAutomaticEmailEnabled FROM adempiere.EKT_MailConfiguration"
				+ " WHERE AD_Client_ID IN (0,?) AND AD_Org_ID=0 AND IsActive='Y'"
				+ " ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1",
			client, client);
		return "Y".equals(value);
	}

	/**
	 * Both the table and each listed active column must exist and be accessible to the role; the
	 * first gap throws SecurityException.
	 */
	private static void requireColumns(MRole role, String table, String... columns) {
		int tableId = MTable.getTable_ID(table);
		if (tableId <= 0 || !role.isTableAccess(tableId, true)) {
			throw new SecurityException("Falta acceso a datos requeridos por cobranza.");
		}
		for (String column : columns) {
			int id = DB.getSQLValueEx(null,
				"SELECT AD_Column_ID FROM adempiere.AD_Column"
					+ " WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",
				tableId, column);
			if (id <= 0 || !role.isColumnAccess(tableId, id, true)) {
				throw new SecurityException("Falta acceso a un campo requerido por cobranza.");
			}
		}
	}

	/**
	 * Appends a compact entry such as "client=11,org=0,bp=0,pattern=-,cause=SECURITY". Once the
	 * text reaches 1700 characters nothing more is added, though the last entry may run past that
	 * limit.
	 */
	private static void appendFailure(StringBuilder detail, int client, int org, int partner,
		String pattern, RuntimeException failure) {
		if (detail.length() >= 1700) {
			return;
		}
		// The first matching type wins, and anything not listed maps to UNEXPECTED.
		String cause = failure instanceof SecurityException ? "SECURITY"
			: failure instanceof IllegalArgumentException ? "INVALID_CONFIGURATION"
			: failure instanceof IllegalStateException ? "INVALID_STATE"
			: failure instanceof AdempiereException ? "APPLICATION_ERROR" : "UNEXPECTED";
		if (detail.length() > 0) {
			detail.append("; ");
		}
		detail.append("client=").append(client)
			.append(",org=").append(org)
			.append(",bp=").append(partner)
			.append(",pattern=").append(pattern == null ? "-" : pattern)
			.append(",cause=").append(cause);
	}

}
