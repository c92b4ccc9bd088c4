/*
 * Posts accounting for one client's documents over a date range, in three modes: a paged pass over
 * the fixed table list that posts each document as soon as it is found, a pending mode that first
 * groups documents by accounting day and then posts them day by day, and a reset mode that deletes
 * existing facts and then reposts. Every entry point first checks the session's client, role, user
 * and organization, and rejects any range that touches a closed period. Each document is posted in
 * its own transaction after it is re-read and row-locked. A PostgreSQL advisory lock on the client
 * and a fixed key keeps company-wide runs from overlapping. Counts and optional per-document
 * details collect in a shared Result, which is logged even when the run fails or is cancelled.
 */
package org.compiere.acct;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.compiere.model.MAcctSchema;
import org.compiere.model.MBankStatement;
import org.compiere.model.MColumn;
import org.compiere.model.MPeriod;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.ExecutionResources;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Contabiliza por lotes los documentos de una compañía usando {@link Doc}.
 */
public final class DocumentAccountingBatch {

	/**
	 * Rows fetched per keyset page in findIds; a page shorter than this ends the scan of a table.
	 */
	private static final int PAGE_SIZE = 200;
	// Clave fija para serializar la contabilización por compañía.
	private static final int LOCK_KEY = -53223;
	/**
	 * Day-month-year with dashes, used in progress lines and in some omission reasons.
	 */
	private static final DateTimeFormatter PROGRESS_DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu");
	/**
	 * Day-month-year with slashes, used only in the reason that names a fact date outside the
	 * range.
	 */
	private static final DateTimeFormatter DETAIL_DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu");
	/**
	 * Columns tried in this order to label a document for the user; the first non-blank value
	 * wins.
	 */
	private static final List<String> DOCUMENT_IDENTIFIERS = List.of("DocumentNo", "Value", "Name");
	/**
	 * Label used in place of the document's identifier when the role may not see the record.
	 */
	private static final String RESTRICTED_DOCUMENT = "Documento con acceso restringido";
	/**
	 * Keeps only documents whose Posted flag is N or E; it is appended raw after the WHERE clause,
	 * so it must start with AND.
	 */
	private static final String PENDING_POSTED_FILTER = " AND d.Posted IN ('N','E')";
	// Orden de contabilización; sin tipo base fijo, se lee del tipo de documento.
	private static final List<Definition> DEFINITIONS = Arrays.asList(
			new Definition("C_Invoice", "C_Invoice_ID", null, true),
			new Definition("C_Payment", "C_Payment_ID", null, true),
			new Definition("C_AllocationHdr", "C_AllocationHdr_ID", "CMA", false),
			new Definition("C_Cash", "C_Cash_ID", "CMC", false),
			new Definition("C_BankStatement", "C_BankStatement_ID", "CMB", false),
			new Definition("GL_Journal", "GL_Journal_ID", "GLJ", false),
			new Definition("M_InOut", "M_InOut_ID", null, true),
			new Definition("M_Inventory", "M_Inventory_ID", "MMI", false),
			new Definition("M_Movement", "M_Movement_ID", "MMM", false),
			new Definition("M_Production", "M_Production_ID", "MMP", false),
			new Definition("M_MatchInv", "M_MatchInv_ID", "MXI", false),
			new Definition("M_MatchPO", "M_MatchPO_ID", "MXP", false),
			new Definition("PP_Cost_Collector", "PP_Cost_Collector_ID"),
			new Definition("C_ProjectIssue", "C_ProjectIssue_ID", "PJI", false));

	/**
	 * Holds only static members and is never instantiated.
	 */
	private DocumentAccountingBatch() {
	}

	/**
	 * Raised by validateNoClosedPeriods with the first closed period control found, so callers can
	 * show which period and document base type blocked the range.
	 */
	public static final class ClosedPeriodException extends AdempiereUserError {

		private static final long serialVersionUID = 1L;

		/**
		 * Requested range as calendar days; to is null when the check ran without an upper bound.
		 */
		private final LocalDate from;
		private final LocalDate to;
		private final LocalDate periodStart;
		private final LocalDate periodEnd;
		private final String periodName;
		private final String docBaseType;
		/**
		 * Identifies the C_PeriodControl row whose status caused the rejection.
		 */
		private final int periodControlId;

		/**
		 * from must be non-null because it is converted without a null check;
		 * validateNoClosedPeriods only builds this after it has verified from.
		 */
		private ClosedPeriodException(Timestamp from, Timestamp to, String calendar, String periodName,
				LocalDate periodStart, LocalDate periodEnd, int periodControlId, String docBaseType) {
			super("El rango incluye un cierre contable en el período " + periodName
					+ " del calendario " + calendar + ". Elija un rango de fechas con períodos abiertos.");
			this.from = from.toLocalDateTime().toLocalDate();
			this.to = to == null ? null : to.toLocalDateTime().toLocalDate();
			this.periodName = periodName;
			this.periodStart = periodStart;
			this.periodEnd = periodEnd;
			this.periodControlId = periodControlId;
			this.docBaseType = docBaseType;
		}

		public LocalDate from() {
			return from;
		}

		public LocalDate to() {
			return to;
		}

		public String periodName() {
			return periodName;
		}

		public LocalDate periodStart() {
			return periodStart;
		}

		public LocalDate periodEnd() {
			return periodEnd;
		}

		public int periodControlId() {
			return periodControlId;
		}

		public String docBaseType() {
			return docBaseType;
		}
	}

	/**
	 * Throws IllegalArgumentException unless the client matches the session, the range is complete
	 * and ordered, the session role is active, belongs to the client and may see accounting, the
	 * user still holds that role in the client, and a chosen organization is accessible and
	 * belongs to the client.
	 */
	public static void validateScope(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to) {
		// A missing context, a non-positive client, or a client other than the session's all fail
		// here, before any query runs.
		if (ctx == null || clientId <= 0 || clientId != Env.getAD_Client_ID(ctx)) {
			throw new IllegalArgumentException("El cliente no coincide con la sesión.");
		}
		// Both ends are required here, so the null upper bound that validateNoClosedPeriods allows
		// never reaches it through run; equal timestamps are accepted.
		if (from == null || to == null || from.after(to)) {
			throw new IllegalArgumentException("El rango contable es obligatorio y válido.");
		}
		// The role is read from the context, so a role of another client or one without accounting
		// visibility is rejected even if the caller passes a valid client.
		MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx));
		if (role == null || !role.isActive() || role.getAD_Client_ID() != clientId
				|| !role.isClientAccess(clientId, true)
				|| !role.isShowAcct()) {
			throw new IllegalArgumentException("El rol no tiene acceso al cliente.");
		}
		// Confirma que el rol sigue activo y asignado al usuario en el cliente.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
				+ "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' AND u.IsActive='Y' "
				+ "AND r.IsActive='Y' AND r.AD_Client_ID=?", Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx), clientId)
				!= 1) {
			// The count must be exactly one; zero means the user-role link, the user or the role
			// is inactive or in another client.
			throw new IllegalArgumentException("El usuario no tiene el rol activo asignado en el cliente.");
		}
		// Zero means all organizations; only negative values are invalid.
		if (orgId < 0)
			throw new IllegalArgumentException("La organización no es válida.");
		// With a specific organization, it must be reachable by the role and must exist in this
		// client; zero skips both checks.
		if (orgId > 0 && (!role.isOrgAccess(orgId, true)
				|| DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=?",
						orgId, clientId) != 1)) {
			throw new IllegalArgumentException("La organización no está permitida para el rol.");
		}
	}

	/**
	 * Rechaza todo el rango si incluye un período cerrado, aunque no haya documentos que contabilizar.
	 * Los calendarios se heredan por organización; sin organización seleccionada también entran
	 * los asignados a nivel de compañía.
	 */
	public static void validateNoClosedPeriods(int clientId, int orgId, MRole role, Timestamp from, Timestamp to,
			String trxName) throws AdempiereUserError {
		// from is required; to may be null for an open-ended check, and only the day parts are
		// compared, so a same-day range with a later start time still passes.
		if (from == null || to != null && from.toLocalDateTime().toLocalDate().isAfter(to.toLocalDateTime().toLocalDate())) {
			throw new AdempiereUserError("Ingrese un rango válido de fechas contables.");
		}
		// With all organizations selected, the role's organization filter limits which
		// organization calendars are inspected; a null role means no filter.
		String orgWhere = orgId == 0 && role != null ? role.getOrgWhere(true) : null;
		// The client-level calendar from AD_ClientInfo is considered only when no organization is
		// chosen and the role can see organization zero, or when no role is given.
		boolean includeSharedOrg = orgId == 0 && (role == null || role.isOrgAccess(0, true));
		// A period matches when it ends on or after the first day and starts before the day after
		// the last day, so any overlap counts. An organization's calendar is its OrgInfo calendar,
		// or the client calendar when that is null or zero. Only active period controls with one
		// of the two closed statuses are read.
		String sql = "SELECT cal.Name,p.Name,p.StartDate::date,p.EndDate::date,pc.C_PeriodControl_ID,pc.DocBaseType"
				+ " FROM adempiere.C_Period p"
				+ " JOIN adempiere.C_Year y ON y.C_Year_ID=p.C_Year_ID AND y.AD_Client_ID=p.AD_Client_ID"
				+ " JOIN adempiere.C_Calendar cal ON cal.C_Calendar_ID=y.C_Calendar_ID AND cal.AD_Client_ID=p.AD_Client_ID"
				+ " JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=p.AD_Client_ID"
				+ " JOIN adempiere.C_PeriodControl pc ON pc.C_Period_ID=p.C_Period_ID"
				+ " AND pc.AD_Client_ID=p.AD_Client_ID AND pc.IsActive='Y'"
				+ " WHERE p.AD_Client_ID=? AND p.IsActive='Y' AND p.PeriodType=?"
				+ " AND p.EndDate >= CAST(? AS date) "
				+ (to == null ? "" : "AND p.StartDate < CAST(? AS date) + 1 ")
				+ "AND ("
				+ (includeSharedOrg ? "ci.C_Calendar_ID=cal.C_Calendar_ID OR " : "")
				+ "EXISTS (SELECT 1 FROM adempiere.AD_Org o LEFT JOIN adempiere.AD_OrgInfo oi"
				+ " ON oi.AD_Org_ID=o.AD_Org_ID AND oi.AD_Client_ID=o.AD_Client_ID"
				+ " WHERE o.AD_Client_ID=p.AD_Client_ID AND COALESCE(NULLIF(oi.C_Calendar_ID,0),ci.C_Calendar_ID)=cal.C_Calendar_ID "
				+ (orgId > 0 ? "AND o.AD_Org_ID=? " : "")
				+ (orgWhere == null ? "" : "AND o.AD_Org_ID IN (SELECT AD_Org_ID FROM adempiere.AD_Org WHERE " + orgWhere + ") ")
				+ ")) AND pc.PeriodStatus IN (?,?)"
				// Empieza desde el período más antiguo.
				+ " ORDER BY p.StartDate,p.C_Period_ID,pc.DocBaseType,pc.C_PeriodControl_ID LIMIT 1";

		// Parameters are bound in the order the placeholders appear: client, period type, from,
		// the optional to, the optional organization, then the two statuses.
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			int parameter = 1;
			ps.setInt(parameter++, clientId);
			// Restricts the search to periods whose PeriodType equals S.
			ps.setString(parameter++, "S");
			ps.setTimestamp(parameter++, from);
			if (to != null)
				ps.setTimestamp(parameter++, to);
			if (orgId > 0)
				ps.setInt(parameter++, orgId);
			// The two status values C and P are the ones this method reports as a closing.
			ps.setString(parameter++, "C");
			ps.setString(parameter, "P");
			try (ResultSet rs = ps.executeQuery()) {
				// Basta el primer cierre cronológico.
				if (rs.next()) {
					// One matching row rejects the whole range, even if no document in it needs
					// posting.
					throw new ClosedPeriodException(from, to, rs.getString(1), rs.getString(2),
							rs.getObject(3, LocalDate.class), rs.getObject(4, LocalDate.class),
							rs.getInt(5), rs.getString(6));
				}
			}
		} catch (SQLException failure) {
			// A failed check is reported as a state error, not as a closed period, so callers can
			// tell the two apart.
			throw new IllegalStateException("No se pudo verificar el cierre de los períodos contables.", failure);
		}
	}

	/**
	 * Posts over the fixed table list, each document as it is found; regenerate drops the
	 * pending-only filter so already posted documents are posted again.
	 */
	public static Result run(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			boolean regenerate, Runnable checkCancellation, Consumer<String> log) throws AdempiereUserError {
		return run(ctx, clientId, orgId, from, to, regenerate, checkCancellation, log, null);
	}

	/**
	 * Same as the shorter form with a progress sink; no per-document details are collected.
	 */
	public static Result run(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			boolean regenerate, Runnable checkCancellation, Consumer<String> log,
			Consumer<String> progress) throws AdempiereUserError {
		return run(ctx, clientId, orgId, from, to, regenerate, checkCancellation, log, progress, false, false);
	}

	/**
	 * Collects pending documents from all accounting tables, including those marked posted but
	 * with no non-zero fact line, then posts them ordered by accounting day with per-document
	 * details.
	 */
	public static Result runPending(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			Runnable checkCancellation, Consumer<String> log, Consumer<String> progress) throws AdempiereUserError {
		return run(ctx, clientId, orgId, from, to, false, checkCancellation, log, progress, false, true);
	}

	/**
	 * Deletes the range's accounting under a session lock and reposts the reset documents by day;
	 * per-document details are collected.
	 */
	public static Result runAfterReset(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			Runnable checkCancellation, Consumer<String> log, Consumer<String> progress) throws AdempiereUserError {
		return run(ctx, clientId, orgId, from, to, true, checkCancellation, log, progress, true, true);
	}

	/**
	 * Common body of all entry points: resetFirst chooses the reset route and useNativeTables
	 * chooses both the table list and the by-day scheduling.
	 */
	private static Result run(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			boolean regenerate, Runnable checkCancellation, Consumer<String> log, Consumer<String> progress,
			boolean resetFirst, boolean useNativeTables) throws AdempiereUserError {

		// Validation runs on the caller's context before the scoped copy is built, so the
		// session's own client and role are checked.
		validateScope(ctx, clientId, orgId, from, to);
		// Works on a copy so the client, organization and no-cost flags set below never change the
		// caller's context.
		Properties scoped = new Properties();
		scoped.putAll(ctx);
		Env.setContext(scoped, "#AD_Client_ID", clientId);
		Env.setContext(scoped, "#AD_Org_ID", orgId);
		// Evita crear costos durante la contabilización.
		Env.setContext(scoped, "#AJ_NoCreateCost", "Y");
		MRole role = MRole.get(scoped, Env.getAD_Role_ID(scoped));
		// Checked without a transaction before anything is read or locked; a closed period stops
		// the run with no changes.
		validateNoClosedPeriods(clientId, orgId, role, from, to, null);
		// Details are kept only in the date-ordered modes; the plain paged mode keeps counts only.
		Result result = new Result(useNativeTables);
		// Posting needs at least one accounting schema; none means an argument error before any
		// document is touched.
		MAcctSchema[] schemas = MAcctSchema.getClientAcctSchema(scoped, clientId);
		if (schemas == null || schemas.length == 0)
			throw new IllegalArgumentException("El cliente no tiene esquemas contables.");
		try {
			// The reset route does its own scanning and posting, so it returns as soon as it
			// finishes.
			if (resetFirst) {
				resetAndPost(scoped, schemas, role, clientId, orgId, from, to, checkCancellation,
						log, progress, result);
				return result;
			}
			// A sorted map makes postByDay walk days in ascending order; null selects immediate
			// posting.
			SortedMap<LocalDate, List<PendingDocument>> pending = useNativeTables ? new TreeMap<>() : null;
			message(progress, useNativeTables ? "Buscando documentos pendientes por fecha contable."
					: result.summary());
			// Pending mode takes its tables from the accounting table registry, with the fixed
			// list's tables first in its order.
			List<Definition> definitions = useNativeTables ? resetDefinitions(scoped, null) : DEFINITIONS;
			for (Definition definition : definitions) {
				// In pending mode these two tables are never scheduled.
				if (pending != null && ("C_Order".equals(definition.table)
						|| "M_MatchPO".equals(definition.table))) {
					continue;
				}
				// Tables missing from the dictionary or without the expected ID column are skipped
				// silently.
				int tableId = MTable.getTable_ID(definition.table);
				MTable table = tableId > 0 ? MTable.get(scoped, tableId) : null;
				if (table == null || table.getColumn(definition.id) == null)
					continue;
				String dateColumn = dateColumn(definition);
				MColumn date = dateColumn == null ? null : table.getColumn(dateColumn);
				// In pending mode a table with no accounting date column is logged and skipped,
				// while the fixed list treats it as a state error.
				if (date == null && useNativeTables) {
					message(log, "Tabla sin fecha contable disponible: " + definition.table);
					continue;
				}
				if (date == null)
					throw new IllegalStateException("No se pudo resolver la fecha contable de " + definition.table);

				// Fija el ID máximo para no recorrer documentos insertados durante el proceso.
				int upperId = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(" + definition.id + "),0) FROM adempiere."
						+ definition.table + " WHERE AD_Client_ID=?", clientId);
				// Pending mode also catches documents marked posted whose facts are all zero;
				// regenerate uses no filter; otherwise only N and E documents.
				String postedFilter = pending != null
						? pendingOrZeroAccounting(definition, tableId)
						: regenerate ? "" : PENDING_POSTED_FILTER;
				// Built once per table and shared by every document scheduled or posted from it.
				PostingTable postingTable = new PostingTable(definition, tableId,
						usesDocumentStatus(definition, table), postedFilter);
				// In pending mode each row found is only recorded under its accounting day;
				// nothing is posted until all tables have been scanned.
				BiConsumer<LocalDate, Integer> schedule = pending == null ? null
						: (day, documentId) -> schedulePosting(pending, day, postingTable, documentId);
				// Keyset cursor: each page asks for IDs above the last one seen, so a document is
				// read at most once per table.
				int lastId = 0;
				while (true) {
					// En modo por fecha solo se programan documentos; la cancelación se revisa en cada página.
					if (schedule != null && checkCancellation != null)
						checkCancellation.run();
					// The access rules and posted filter are applied by the query, so every
					// returned ID is already in scope for the role.
					List<Integer> ids = findIds(role, postingTable, dateColumn, clientId, orgId,
							from, to, lastId, upperId, schedule);
					if (ids.isEmpty())
						break;
					// IDs come ordered ascending, so the last one is the cursor for the next page;
					// a page of 200 ending at ID 5400 makes the next query ask for IDs above 5400.
					lastId = ids.get(ids.size() - 1);
					// Immediate mode posts every ID of the page, checking cancellation before each
					// one, and then reports progress once per page.
					if (schedule == null) {
						for (int id : ids) {
							if (checkCancellation != null)
								checkCancellation.run();
							processOne(scoped, schemas, postingTable, id, clientId, orgId, from, to, result,
									log, checkCancellation, role, false);
						}
						message(progress, result.summary());
					}
					// A short page means the table is exhausted, which saves one empty query.
					if (ids.size() < PAGE_SIZE)
						break;
				}
			}
			// Runs only after all tables are scanned, so documents of different tables on the same
			// day are posted in the order they were scheduled.
			if (pending != null) {
				postByDay(scoped, schemas, role, clientId, orgId, pending, checkCancellation, log,
						progress, result, false);
			}
			return result;
		} finally {
			// Informa el resumen también cuando el proceso se cancela o falla.
			message(log, result.summary() + ". Los documentos confirmados se conservan; los pendientes pueden reintentarse con el mismo rango.");
		}
	}

	/**
	 * Holds a session advisory lock on a borrowed connection across both stages, so no other batch
	 * or costing run for the client can start between the delete and the repost.
	 */
	private static void resetAndPost(Properties ctx, MAcctSchema[] schemas, MRole role, int clientId,
			int orgId, Timestamp from, Timestamp to, Runnable check, Consumer<String> log,
			Consumer<String> progress, Result result) {
		// The guard connection carries only the lock; the delete and the postings run in their own
		// transactions on other connections.
		try (Connection guard = ExecutionResources.borrowCoordinationConnection()) {
			// Un bloqueo de sesión cubre el borrado y toda la contabilización, sin depender de una transacción.
			boolean acquired;
			try {
				// A try-lock returns at once; false means another session holds the client's key.
				acquired = companyLock(guard, "pg_try_advisory_lock", clientId);
			} catch (SQLException failure) {
				// Aborting the guard drops its session, which ends any lock it took, and keeps the
				// original error.
				abortGuard(guard, failure);
				throw failure;
			}
			if (!acquired) {
				// Nothing has been deleted yet when this is thrown.
				throw new IllegalStateException("Ya hay una contabilización o un costeo en curso para esta compañía.");
			}
			try {
				// Etapa 1: borra la contabilidad del rango y deja los documentos por registrar.
				message(progress, "Etapa 1 de 2. Borrando la contabilidad anterior y reenviando documentos a registrar.");
				// The returned map holds only documents whose delete has already been committed.
				SortedMap<LocalDate, List<PendingDocument>> pending = resetDocuments(ctx, schemas, role,
						clientId, orgId, from, to, check, log, progress, result);
				message(log, "Se quitaron " + result.removedFacts
						+ " líneas contables y quedaron " + result.resetDocuments
						+ " documentos pendientes antes de contabilizar.");
				// Etapa 2: contabiliza por fecha los documentos reenviados.
				postByDay(ctx, schemas, role, clientId, orgId, pending, check, log, progress, result, true);
			} finally {
				try {
					// The unlock returns false when this session does not hold the lock; that is
					// treated as an error.
					if (!companyLock(guard, "pg_advisory_unlock", clientId)) {
						throw new SQLException("No se confirmó la liberación del bloqueo de contabilización.");
					}
				} catch (SQLException release) {
					abortGuard(guard, release);
					throw release;
				}
			}
		} catch (SQLException failure) {
			// Any SQL failure, from the lock, the reset or the release, is wrapped with the counts
			// so far.
			throw new IllegalStateException("No se pudo coordinar la recontabilización. " + result.summary(), failure);
		}
	}

	/**
	 * Agrupa por la fecha contable ya resuelta y conserva el orden en que se registran los documentos.
	 */
	private static void schedulePosting(SortedMap<LocalDate, List<PendingDocument>> pending, LocalDate day,
			PostingTable table, int id) {
		// Documents on the same day keep their insertion order; within a table that is ascending
		// ID order.
		pending.computeIfAbsent(day, date -> new ArrayList<>()).add(new PendingDocument(table, id));
	}

	/**
	 * Posts scheduled documents day by day, passing each day as both range ends so processOne only
	 * accepts a document still dated that day.
	 */
	private static void postByDay(Properties ctx, MAcctSchema[] schemas, MRole role, int clientId,
			int orgId, SortedMap<LocalDate, List<PendingDocument>> pending, Runnable check,
			Consumer<String> log, Consumer<String> progress, Result result, boolean bulkReset) {
		// The total adds documents already omitted, so the progress denominator covers the whole
		// selection; 3 omitted and 10 scheduled give a total of 13.
		int total = result.skipped + pending.values().stream().mapToInt(List::size).sum();
		String stage = bulkReset ? "Etapa 2 de 2. " : "";
		// Checked once up front so a cancelled run stops even when nothing is scheduled.
		if (check != null)
			check.run();
		// With nothing scheduled a single progress line still reports the counts.
		if (pending.isEmpty())
			message(progress, stage + manualProgress(result, total));
		for (Map.Entry<LocalDate, List<PendingDocument>> entry : pending.entrySet()) {
			LocalDate day = entry.getKey();
			// Midnight of the day; processOne compares by date cast, so the time part does not
			// narrow the range.
			Timestamp date = Timestamp.valueOf(day.atStartOfDay());
			String heading = stage + "Fecha contable " + PROGRESS_DATE.format(day) + ". ";
			message(progress, heading + manualProgress(result, total));
			for (PendingDocument document : entry.getValue()) {
				if (check != null)
					check.run();
				processOne(ctx, schemas, document.table, document.id, clientId, orgId, date, date,
						result, log, check, role, bulkReset);
				// Progress is reported after every document, not only per day.
				message(progress, heading + manualProgress(result, total));
			}
		}
	}

	/**
	 * Posted count against the total, plus failed and omitted, for the progress sink.
	 */
	private static String manualProgress(Result result, int total) {
		return "Contabilizados=" + result.posted + " de " + total
				+ ", fallidos=" + result.failed + ", omitidos=" + result.skipped;
	}

	/**
	 * Aborta la conexión de coordinación y conserva el error original.
	 */
	private static void abortGuard(Connection connection, SQLException failure) {
		try {
			// Runs the abort on the calling thread.
			connection.abort(Runnable::run);
		} catch (SQLException abort) {
			// An abort failure is attached to the original error instead of replacing it.
			failure.addSuppressed(abort);
		}
	}

	/**
	 * Calls the named PostgreSQL advisory function with the client and the fixed key as its two
	 * integer arguments and returns its boolean result.
	 */
	private static boolean companyLock(Connection connection, String function, int clientId)
			throws SQLException {
		try (PreparedStatement statement = connection
				.prepareStatement("SELECT " + function + "(?, ?)")) {
			// Waits at most five seconds for the lock call.
			statement.setQueryTimeout(5);
			statement.setInt(1, clientId);
			statement.setInt(2, LOCK_KEY);
			try (ResultSet rows = statement.executeQuery()) {
				// No row, or a false result, reads as not acquired or not released.
				return rows.next() && rows.getBoolean(1);
			}
		}
	}

	/**
	 * Bloquea y borra la contabilidad por tabla, en el orden de las definiciones.
	 */
	private static SortedMap<LocalDate, List<PendingDocument>> resetDocuments(Properties ctx,
			MAcctSchema[] schemas, MRole role, int clientId, int orgId, Timestamp from, Timestamp to,
			Runnable check, Consumer<String> log, Consumer<String> progress, Result result)
			throws SQLException {
		// Days ascending; posting runs only after the delete commits.
		SortedMap<LocalDate, List<PendingDocument>> pending = new TreeMap<>();
		// Caches open-period answers for the whole reset, so many documents in the same period
		// cost one check.
		Map<PeriodCheck, Boolean> periods = new HashMap<>();
		// One transaction covers the locking and deletion of every table, so the reset commits all
		// tables or none.
		Trx trx = Trx.get(Trx.createTrxName("AcctBatchReset"), true);
		String trxName = trx.getTrxName();
		int removed = 0;
		int documents = 0;
		try {
			try (Statement limits = trx.getConnection().createStatement()) {
				// SET LOCAL affects only this transaction: a row locked by another session fails
				// the lock after three seconds instead of waiting.
				limits.execute("SET LOCAL lock_timeout='3s'");
			}
			for (Definition definition : resetDefinitions(ctx, trxName)) {
				if (check != null)
					check.run();
				int tableId = MTable.getTable_ID(definition.table);
				MTable table = MTable.get(ctx, tableId);
				String column = dateColumn(definition);
				if (column == null || table.getColumn(column) == null) {
					message(log, "Tabla sin fecha contable disponible: " + definition.table);
					continue;
				}
				// Tables the role cannot read are skipped without counting their documents.
				if (!role.isTableAccess(tableId, false))
					continue;
				// Rows stay locked by this transaction until it commits or rolls back, including
				// rows refused by permission.
				Map<Integer, ResetDocument> candidates = lockResetDocuments(definition, table, role,
						clientId, orgId, from, to, column, trxName, result, log);
				if (candidates.isEmpty())
					continue;
				// Loads the distinct period, date and organization of every existing fact line for
				// the locked documents.
				loadOriginalPeriods(trx, candidates, clientId, tableId);
				List<Integer> ready = new ArrayList<>();
				// After the delete the requeued documents should read N, so postByDay's
				// revalidation requires exactly that.
				PostingTable postingTable = new PostingTable(definition, tableId, usesDocumentStatus(definition, table),
						" AND d.Posted='N'");
				for (Map.Entry<Integer, ResetDocument> candidate : candidates.entrySet()) {
					if (check != null)
						check.run();
					int id = candidate.getKey();
					ResetDocument doc = candidate.getValue();
					// Omite el documento y sus asientos si uno queda fuera de permiso, org o período abierto.
					String omission = resetOmission(ctx, schemas, role, orgId, periods, tableId, id,
							doc, from, to, trxName);
					if (omission != null) {
						// An omitted document keeps all its facts; nothing of it is deleted.
						result.omit(visibleDocument(ctx, definition, tableId, id, clientId, orgId, role, log), omission);
						message(log, "Se conservó la contabilidad porque el documento o sus asientos no cumplen el alcance: "
								+ definition.table + " " + id);
						continue;
					}
					ready.add(id);
					// Scheduled before the delete runs; if the commit fails, the caller never sees
					// the map.
					schedulePosting(pending, doc.day, postingTable, id);
				}
				if (ready.isEmpty())
					continue;
				// Deletes the facts of the ready documents only and adds up the removed line
				// count.
				removed += deleteAndRequeue(trx, table, ready, clientId);
				documents += ready.size();
			}
			message(progress, "Etapa 1 de 2. Confirmando el borrado de " + removed + " líneas contables.");
			if (check != null)
				check.run();
			// Commits with a thrown error on failure, so the catch below rolls back and rethrows.
			if (!trx.commit(true))
				throw new SQLException("No se pudo confirmar el borrado contable.");
			// Counts are published only after the commit, so a failed reset leaves them at zero.
			result.resetDocuments = documents;
			result.removedFacts = removed;
			return pending;
		} catch (SQLException | RuntimeException failure) {
			// Any failure, including cancellation, undoes every table's delete and releases the
			// row locks.
			rollback(trx);
			throw failure;
		} finally {
			trx.close();
		}
	}

	/**
	 * Deletes the facts of the documents and marks them not posted, so the batch posts them again.
	 *
	 * @return the number of facts deleted
	 */
	private static int deleteAndRequeue(Trx trx, MTable table, List<Integer> ids, int clientId) {
		int removed = 0;
		for (int id : ids) {
			removed += DB.executeUpdateEx("DELETE FROM Fact_Acct WHERE AD_Client_ID=? AND AD_Table_ID=? AND Record_ID=?",
					new Object[] { clientId, table.getAD_Table_ID(), id }, trx.getTrxName());
			DB.executeUpdateEx("UPDATE " + table.getTableName() + " SET Posted='N',Processing='N' WHERE AD_Client_ID=? AND "
					+ table.getTableName() + "_ID=?", new Object[] { clientId, id }, trx.getTrxName());
		}
		return removed;
	}

	/**
	 * Lists accounting tables that can be reset safely, fixed-list tables first in that order,
	 * then the rest in registry order with no fixed base type.
	 */
	private static List<Definition> resetDefinitions(Properties ctx, String trxName) {
		Map<String, Definition> available = new LinkedHashMap<>();
		for (int tableId : Doc.getDocumentsTableID()) {
			MTable table = MTable.get(ctx, tableId);
			String name = table.getTableName();
			// Names are concatenated into SQL, so only plain identifiers are accepted.
			if (!name.matches("[A-Za-z][A-Za-z0-9_]*"))
				continue;
			String id = name + "_ID";
			// Solo tablas con las columnas que usa el proceso.
			if (table.getColumn(id) == null || table.getColumn("Processed") == null
					|| table.getColumn("Processing") == null || table.getColumn("AD_Org_ID") == null) {
				continue;
			}
			// Registry tables get the default definition, which neither fixes a base type nor
			// reads the document type.
			available.put(name, new Definition(name, id));
		}
		List<Definition> ordered = new ArrayList<>();
		for (Definition definition : DEFINITIONS) {
			// Fixed-list entries keep their own base type and document-type setting; removal
			// leaves only the tables not on that list.
			if (available.remove(definition.table) != null)
				ordered.add(definition);
		}
		ordered.addAll(available.values());
		return ordered;
	}

	/**
	 * Selects and row-locks the completed documents of one table in the range, returning them in
	 * ID order with organization, date, period and base type.
	 */
	private static Map<Integer, ResetDocument> lockResetDocuments(Definition definition, MTable table,
			MRole role, int clientId, int orgId, Timestamp from, Timestamp to, String column,
			String trxName, Result result, Consumer<String> log) throws SQLException {
		String fixedType = definition.baseType;
		// The document type join is used only when the definition asks for it and the table has
		// C_DocType_ID.
		boolean hasDocType = definition.readDocType && table.getColumn("C_DocType_ID") != null;
		// Tables without C_Period_ID get a literal zero, which periodIsOpen later resolves by date
		// and organization.
		String period = table.getColumn("C_Period_ID") == null ? "0" : "d.C_Period_ID";
		// The date column is read twice: the raw timestamp for period checks and its date cast as
		// the scheduling day.
		String sql = "SELECT d." + definition.id + ", d.AD_Org_ID, d." + column + ", " + period + ", "
				+ (hasDocType ? "dt.DocBaseType" : "NULL::varchar")
				+ ", d." + column + "::date FROM adempiere." + definition.table + " d"
				+ (hasDocType ? " LEFT JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=d.C_DocType_ID"
						+ " AND dt.AD_Client_ID IN (0,d.AD_Client_ID)" : "")
				+ " WHERE d.AD_Client_ID=? AND d." + column + " >= ?::date AND d." + column
				+ " < (?::date + INTERVAL '1 day') AND d.Processed='Y' AND d.IsActive='Y'"
				+ (usesDocumentStatus(definition, table) ? " AND d.DocStatus IN ('CO','CL')" : "")
				+ (orgId > 0 ? " AND d.AD_Org_ID=?" : "");
		// FOR UPDATE OF d locks the document rows only, not the joined document types.
		sql = role.addAccessSQL(sql, "d", true, true) + " ORDER BY d." + definition.id + " FOR UPDATE OF d";
		Map<Integer, ResetDocument> documents = new LinkedHashMap<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, clientId);
			statement.setTimestamp(2, from);
			// to must be non-null here; adding one day to it includes the whole last day.
			statement.setTimestamp(3, to);
			if (orgId > 0)
				statement.setInt(4, orgId);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					int id = rows.getInt(1);
					int actualOrg = rows.getInt(2);
					// A refused row is counted as omitted under the restricted label, so its
					// identity never reaches the details.
					if (!role.isOrgAccess(actualOrg, false) || !role.isRecordAccess(table.get_ID(), id, false)) {
						result.omit(RESTRICTED_DOCUMENT, "El rol no tiene permiso para contabilizar el documento.");
						message(log, "Omitido por permiso: " + definition.table + " " + id);
						continue;
					}
					// A fixed base type from the definition wins over the one read from the
					// document type, which may be null.
					documents.put(id, new ResetDocument(actualOrg, rows.getTimestamp(3),
							rows.getDate(6).toLocalDate(), rows.getInt(4),
							fixedType == null ? rows.getString(5) : fixedType));
				}
			}
		}
		return documents;
	}

	/**
	 * Adds to each document one entry per distinct fact combination; documents with no facts keep
	 * an empty list.
	 */
	private static void loadOriginalPeriods(Trx trx, Map<Integer, ResetDocument> documents, int clientId,
			int tableId) throws SQLException {
		// All IDs go as one array parameter, so one query serves the whole table.
		Array ids = trx.getConnection().createArrayOf("numeric", documents.keySet().toArray());
		String sql = "SELECT DISTINCT Record_ID, C_Period_ID, DateAcct, AD_Org_ID FROM adempiere.Fact_Acct"
				+ " WHERE AD_Client_ID=? AND AD_Table_ID=? AND Record_ID=ANY(?)";
		try (PreparedStatement statement = DB.prepareStatement(sql, trx.getTrxName())) {
			statement.setInt(1, clientId);
			statement.setInt(2, tableId);
			statement.setArray(3, ids);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					// Record_ID is always one of the requested keys, so the lookup finds its
					// document.
					documents.get(rows.getInt(1)).original.add(new PeriodCheck(rows.getInt(2),
							rows.getInt(4), rows.getTimestamp(3), null));
				}
			}
		} finally {
			// Frees the driver array even when the query fails.
			ids.free();
		}
	}

	/**
	 * Returns null when the document may be reset, or the reason to keep it and its facts
	 * untouched.
	 */
	private static String resetOmission(Properties ctx, MAcctSchema[] schemas, MRole role, int orgId,
			Map<PeriodCheck, Boolean> periods, int tableId, int id, ResetDocument selection,
			Timestamp from, Timestamp to, String trxName) {
		String type = selection.baseType;
		// Without a fixed type the accounting handler is built with the document organization's
		// schemas to read the type and check the period.
		if (type == null) {
			// Sin tipo base fijo, lo obtiene del contabilizador del documento.
			Doc document = Doc.get(schemasForDocument(ctx, schemas, selection.orgId, trxName), tableId, id, trxName);
			if (document == null)
				return "El documento no tiene un contabilizador disponible.";
			// A document with no existing facts has nothing to delete and is always reset.
			if (selection.original.isEmpty())
				return null;
			if (document.loadDocumentDetails() != null)
				return "No se pudieron leer los datos contables del documento.";
			if (!document.isPeriodOpen())
				return "El período contable del documento no está abierto.";
			type = document.getDocumentType();
		} else if (selection.original.isEmpty()) {
			return null;
		} else if (!periods.computeIfAbsent(new PeriodCheck(selection.periodId, selection.orgId, selection.date, type),
				key -> periodIsOpen(ctx, key))) {
			return "El período contable del documento no está abierto.";
		}
		if (type == null)
			return "No se pudo identificar el tipo contable del documento.";
		LocalDate firstDay = from.toLocalDateTime().toLocalDate();
		LocalDate lastDay = to.toLocalDateTime().toLocalDate();
		// Every existing fact combination must pass; the first failure keeps the whole document.
		for (PeriodCheck previous : selection.original) {
			if (!role.isOrgAccess(previous.orgId, false)) {
				return "El rol no tiene acceso a la organización de uno de los asientos existentes.";
			}
			if (orgId > 0 && orgId != previous.orgId) {
				return "Uno de los asientos existentes pertenece a una organización fuera del alcance seleccionado.";
			}
			if (previous.date == null)
				return "Uno de los asientos existentes no tiene fecha contable.";
			LocalDate day = previous.date.toLocalDateTime().toLocalDate();
			// Facts dated outside the range keep the whole document, so no document is reset
			// partially.
			if (day.isBefore(firstDay) || day.isAfter(lastDay)) {
				String kept = tableId == MBankStatement.Table_ID
						? "Se conservó completa"
						: "Se conservó el documento completo";
				return kept + " porque incluye asientos del "
						+ DETAIL_DATE.format(day) + ", fuera del rango seleccionado.";
			}
			// A fact line without a period cannot be checked and keeps the document.
			if (previous.periodId <= 0) {
				return "Un asiento existente del " + PROGRESS_DATE.format(day)
						+ " no tiene período contable.";
			}
			if (!periods.computeIfAbsent(new PeriodCheck(previous.periodId, previous.orgId, previous.date, type),
					key -> periodIsOpen(ctx, key))) {
				return "El período contable de un asiento existente del " + PROGRESS_DATE.format(day)
						+ " no está abierto.";
			}
		}
		return null;
	}

	/**
	 * Looks up the period by ID when positive, otherwise by date and organization; no period found
	 * counts as closed.
	 */
	private static boolean periodIsOpen(Properties ctx, PeriodCheck check) {
		MPeriod period = check.periodId > 0 ? MPeriod.get(ctx, check.periodId)
				: MPeriod.get(ctx, check.date, check.orgId, null);
		return period != null && period.isOpen(check.baseType, check.date);
	}

	/**
	 * Per-document data from lockResetDocuments; original is filled afterwards by
	 * loadOriginalPeriods.
	 */
	private static final class ResetDocument {
		final int orgId;
		final int periodId;
		final Timestamp date;
		/**
		 * The database's date cast of the accounting date, used as the scheduling key.
		 */
		final LocalDate day;
		final String baseType;
		final List<PeriodCheck> original = new ArrayList<>();

		ResetDocument(int orgId, Timestamp date, LocalDate day, int periodId, String baseType) {
			this.orgId = orgId;
			this.date = date;
			this.day = day;
			this.periodId = periodId;
			this.baseType = baseType;
		}
	}

	/**
	 * Serves both as the open-period cache key and as one existing fact combination; all four
	 * fields take part in equality, and fact entries carry a null base type until resetOmission
	 * adds one.
	 */
	private record PeriodCheck(int periodId, int orgId, Timestamp date, String baseType) {
	}

	/**
	 * Recontabiliza un documento dentro de una transacción activa del llamador.
	 *
	 * @param trxName transacción activa; obligatoria
	 * @return motivo que impide recontabilizar, error de contabilización o {@code null} si contabilizó
	 */
	public static String repostLockedSelection(Properties ctx, MAcctSchema[] schemas, MRole role, int tableId,
			int recordId, int documentOrg, int selectedOrg, String trxName) throws SQLException {
		// The caller owns the transaction: this method never commits or rolls it back.
		if (trxName == null || Trx.get(trxName, false) == null) {
			throw new IllegalArgumentException("La recontabilización requiere una transacción activa.");
		}
		Properties scoped = new Properties();
		scoped.putAll(ctx);
		// Costs are not created while reposting.
		Env.setContext(scoped, "#AJ_NoCreateCost", "Y");
		MAcctSchema[] documentSchemas = schemasForDocument(scoped, schemas, documentOrg, trxName);
		Doc document = Doc.get(documentSchemas, tableId, recordId, trxName);
		if (document == null) {
			return "El documento no tiene un contabilizador disponible.";
		}
		int client = Env.getAD_Client_ID(ctx);
		// The document must belong to the session client and to the exact organization the caller
		// gives.
		if (document.getAD_Client_ID() != client
				|| document.getAD_Org_ID() != documentOrg) {
			return "El documento pertenece a una compañía u organización fuera del alcance autorizado.";
		}
		String status = document.getDocStatus();
		// A null status is allowed; otherwise only CO, CL, VO and RE pass.
		if (status != null && !"CO".equals(status)
				&& !"CL".equals(status)
				&& !"VO".equals(status)
				&& !"RE".equals(status)) {
			return "El estado del documento no permite recontabilizarlo.";
		}
		// A non-null result is an error text and is returned as the reason.
		String details = document.loadDocumentDetails();
		if (details != null) {
			return details;
		}
		String baseType = document.getDocumentType();
		if (baseType == null) {
			return "No se pudo identificar el tipo contable del documento.";
		}
		if (!document.isPeriodOpen()) {
			return "El período contable del documento no está abierto.";
		}
		// Reads facts of this record in every client; each row's client is then checked.
		String sql = "SELECT DISTINCT AD_Client_ID, AD_Org_ID, C_Period_ID, DateAcct\n"
				+ "FROM adempiere.Fact_Acct WHERE AD_Table_ID=? AND Record_ID=?\n";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, tableId);
			statement.setInt(2, recordId);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					int factOrg = rows.getInt(2);
					// One fact row outside the client, the selected organization or the role's
					// organizations refuses the whole repost.
					if (rows.getInt(1) != client
							|| (selectedOrg > 0 && selectedOrg != factOrg)
							|| !role.isOrgAccess(factOrg, true)) {
						return "Un asiento existente pertenece a una compañía u organización fuera del alcance autorizado.";
					}
					int periodId = rows.getInt(3);
					Timestamp date = rows.getTimestamp(4);
					if (periodId <= 0
							|| date == null
							|| !periodIsOpen(ctx, new PeriodCheck(periodId, factOrg, date, baseType))) {
						return "El período contable de un asiento existente no está abierto o no se puede identificar.";
					}
				}
			}
		}
		// Posts inside the caller's transaction with the document organization's schemas.
		String error = Doc.postImmediate(documentSchemas, tableId, recordId, false, trxName);
		// For a voided document a successful post must leave no fact line; any remaining count is
		// reported as a failure.
		if (error == null && "VO".equals(status)) {
			String count = "SELECT COUNT(*) FROM adempiere.Fact_Acct WHERE AD_Table_ID=? AND Record_ID=?";
			if (DB.getSQLValueEx(trxName, count, tableId, recordId) != 0) {
				return "No se pudo limpiar la contabilidad anterior del documento anulado.";
			}
		}
		return error;
	}

	/**
	 * Copies the context with the document's organization and loads a new schema object per schema
	 * in the given transaction, leaving the originals unchanged.
	 */
	private static MAcctSchema[] schemasForDocument(Properties ctx, MAcctSchema[] schemas, int orgId,
			String trxName) {
		Properties documentCtx = new Properties();
		documentCtx.putAll(ctx);
		Env.setContext(documentCtx, "#AD_Org_ID", orgId);
		MAcctSchema[] copy = new MAcctSchema[schemas.length];
		for (int i = 0; i < schemas.length; i++) {
			// Recarga cada esquema con el contexto de la organización del documento.
			copy[i] = new MAcctSchema(documentCtx, schemas[i].getC_AcctSchema_ID(), trxName);
		}
		return copy;
	}

	/**
	 * Besides N and E, takes documents marked Y that have no fact line with a non-zero debit or
	 * credit; one line with a debit of 10 excludes it. The table ID is embedded as a number.
	 */
	private static String pendingOrZeroAccounting(Definition definition, int tableId) {
		return " AND (d.Posted IN ('N','E') OR (d.Posted='Y' AND NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.Fact_Acct f WHERE f.AD_Client_ID=d.AD_Client_ID "
				+ "AND f.AD_Table_ID=" + tableId + " AND f.Record_ID=d." + definition.id
				+ " AND (f.AmtAcctDr<>0 OR f.AmtAcctCr<>0))))";
	}

	/**
	 * Returns one page of IDs above lastId and up to upperId, in ascending order; when schedule is
	 * set it also passes each row's accounting day to it.
	 */
	private static List<Integer> findIds(MRole role, PostingTable table, String dateColumn, int clientId,
			int orgId, Timestamp from, Timestamp to, int lastId, int upperId,
			BiConsumer<LocalDate, Integer> schedule) {
		Definition d = table.definition;
		List<Integer> ids = new ArrayList<>();
		String sql = "SELECT d." + d.id + (schedule == null ? "" : ", d." + dateColumn + "::date")
				+ " FROM adempiere." + d.table
				+ " d WHERE d.AD_Client_ID=? AND d." + d.id + " > ? AND d." + d.id + " <= ?"
				+ " AND d." + dateColumn + " >= ?::date AND d." + dateColumn
				+ " < (?::date + INTERVAL '1 day') AND d.Processed='Y' AND d.IsActive='Y'"
				+ (table.hasDocStatus ? " AND d.DocStatus IN ('CO','CL')" : "")
				+ (orgId > 0 ? " AND d.AD_Org_ID=?" : "");
		// The posted filter is appended after the access SQL, which is why each filter starts with
		// AND.
		sql = role.addAccessSQL(sql, "d", true, true) + table.postedFilter
				+ " ORDER BY d." + d.id + " LIMIT " + PAGE_SIZE;
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			int i = 1;
			ps.setInt(i++, clientId);
			ps.setInt(i++, lastId);
			ps.setInt(i++, upperId);
			ps.setTimestamp(i++, from);
			ps.setTimestamp(i++, to);
			if (orgId > 0)
				ps.setInt(i++, orgId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt(1);
					ids.add(id);
					if (schedule != null)
						schedule.accept(rs.getDate(2).toLocalDate(), id);
				}
			}
		} catch (SQLException e) {
			// A listing failure stops the run instead of skipping the table.
			throw new IllegalStateException("No se pudo listar " + d.table, e);
		}
		return ids;
	}

	/**
	 * Posts one document in its own transaction, turning lock conflicts and changed documents into
	 * omissions, posting errors into failures, and infrastructure errors into a stop of the whole
	 * run.
	 */
	private static void processOne(Properties ctx, MAcctSchema[] schemas, PostingTable table,
			int id, int clientId, int orgId, Timestamp from, Timestamp to, Result result,
			Consumer<String> log, Runnable checkCancellation, MRole role, boolean bulkReset) {
		Definition d = table.definition;
		int tableId = table.tableId;
		String trxName = Trx.createTrxName("AcctBatch");
		Trx trx = Trx.get(trxName, true);
		boolean commitAttempted = false;
		Doc accounting = null;
		try {
			// The transaction-level lock ends with this transaction; if another run holds the key
			// the document is left pending and counted as omitted.
			if (!bulkReset && DB.getSQLValueEx(trxName, "SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END",
					clientId, LOCK_KEY) != 1) {
				result.omit(result.withDetails ? visibleDocument(ctx, d, tableId, id, clientId, orgId, role, log) : null,
						"Otro costeo o contabilización está en curso para la compañía.");
				message(log, "Pendiente por otro costeo o contabilización activa: " + d.table + " " + id);
				rollback(trx);
				return;
			}
			String dateColumn = dateColumn(d);
			// Revisa la cancelación antes de validar y contabilizar.
			if (checkCancellation != null)
				checkCancellation.run();
			// Checked per document even though the listing query already applied the access rules.
			if (!role.isTableAccess(tableId, false) || !role.isRecordAccess(tableId, id, false)) {
				result.omit(RESTRICTED_DOCUMENT, "El rol no tiene permiso para contabilizar el documento.");
				rollback(trx);
				message(log, "Omitido por permiso: " + d.table + " " + id);
				return;
			}
			// Revalida después del lock para no contabilizar documentos anulados o movidos de fecha.
			String sql = "SELECT d." + d.id + " FROM adempiere." + d.table
					+ " d WHERE d." + d.id + "=? AND d.AD_Client_ID=? AND (?=0 OR d.AD_Org_ID=?)"
					+ " AND d." + dateColumn + " >= ?::date AND d." + dateColumn
					+ " < (?::date + INTERVAL '1 day') AND d.Processed='Y' AND d.IsActive='Y'"
					+ " AND (d.Processing='N' OR d.Processing IS NULL)"
					+ (table.hasDocStatus ? " AND d.DocStatus IN ('CO','CL')" : "")
					+ table.postedFilter + " FOR UPDATE OF d NOWAIT";
			// NOWAIT detecta bloqueos ajenos antes de confiar en Processing='N'.
			int actualOrg = DB.getSQLValueEx(trxName,
					"SELECT AD_Org_ID FROM adempiere." + d.table + " WHERE " + d.id
							+ "=? AND AD_Client_ID=? FOR UPDATE NOWAIT", id, clientId);
			boolean allowedOrg = actualOrg >= 0 && (orgId == 0 || actualOrg == orgId) && role.isOrgAccess(actualOrg, true);
			// The revalidation reuses the range, status, posted filter and Processing flag; its ID
			// differs from id when the document no longer qualifies.
			if (!allowedOrg || DB.getSQLValueEx(trxName, sql, id, clientId, orgId, orgId, from, to) != id) {
				rollback(trx);
				if (actualOrg < 0) {
					result.omit("Documento", "El documento ya no está disponible en la compañía.");
				} else if (!allowedOrg) {
					// Organization refusals use the restricted label so the identity is not
					// disclosed.
					result.omit(RESTRICTED_DOCUMENT, "La organización del documento está fuera del alcance permitido.");
				} else {
					String document = result.withDetails
							? visibleDocument(ctx, d, tableId, id, clientId, orgId, role, log) : null;
					result.omit(document,
							"El documento cambió de fecha contable, estado o condición de procesamiento después de seleccionarlo.");
				}
				message(log, "Pendiente por bloqueo, permisos o cambio de estado: " + d.table + " " + id);
				return;
			}
			MAcctSchema[] documentSchemas = schemasForDocument(ctx, schemas, actualOrg, trxName);
			// Punto de retorno para deshacer solo la contabilización si falla.
			Savepoint posting = trx.setSavepoint(null);
			accounting = Doc.get(documentSchemas, tableId, id, trxName);
			if (accounting == null)
				throw new IllegalStateException("No se encontró el contabilizador de " + d.table);
			String error = accounting.post(false, !bulkReset);
			if (error != null) {
				if (checkCancellation != null)
					checkCancellation.run();
				// Only the posting is undone; the row lock and transaction remain.
				trx.rollback(posting);
				// Registra el estado de error de contabilización del documento.
				Doc.savePostedStatus(accounting, accounting.getPostStatus(), trxName);
				if (checkCancellation != null)
					checkCancellation.run();
				// From here a failure cannot tell whether the commit applied, so it stops the run
				// instead of counting a document.
				commitAttempted = true;
				if (!trx.commit(true)) {
					throw new SQLException("No se pudo confirmar el error de contabilización de "
							+ d.table + " " + id);
				}
				// Counted as failed only after the error status is committed.
				result.fail(result.withDetails ? visibleDocument(accounting, tableId) : null, error);
				message(log, "ERROR " + d.table + " " + id + ": " + error);
				return;
			}
			// No confirma si el proceso fue cancelado.
			if (checkCancellation != null)
				checkCancellation.run();
			commitAttempted = true;
			if (!trx.commit(true))
				throw new SQLException("No se pudo confirmar " + d.table + " " + id);
			// Counted only after a confirmed commit.
			result.posted++;
		} catch (CancellationException e) {
			rollback(trx);
			// Cancellation leaves this document uncommitted and is passed on to stop the run.
			throw e;
		} catch (SQLException e) {
			rollback(trx);
			throw new IllegalStateException("No se pudo confirmar " + d.table + " " + id
					+ ". Verifique su estado antes de reintentar. " + result.summary(), e);
		} catch (Exception e) {
			rollback(trx);
			String state = sqlState(e);
			// SQLSTATE classes 08, 40, 53, 57 and 58, a failed commit, or an IllegalStateException
			// without SQL cause stop the run rather than count the document.
			if (commitAttempted || (state == null && e instanceof IllegalStateException)
					|| state != null && (state.startsWith("08") || state.startsWith("40")
							|| state.startsWith("53") || state.startsWith("57") || state.startsWith("58"))) {
				// Una desconexión o fallo de infraestructura no debe registrarse como documento fallido.
				throw new IllegalStateException("Se detuvo la contabilización por un fallo de infraestructura en "
						+ d.table + " " + id + ". " + result.summary(), e);
			}
			// Lock not available, from the NOWAIT lock, keeps the document pending.
			if ("55P03".equals(state)) {
				result.omit(result.withDetails ? visibleDocument(ctx, d, tableId, id, clientId, orgId, role, log) : null,
						"El documento está en uso por otro proceso.");
				message(log, "Pendiente por documento en uso: " + d.table + " " + id);
				return;
			}
			// Prefers the already loaded handler for the label, avoiding another query.
			String document = result.withDetails
					? accounting == null
							? visibleDocument(ctx, d, tableId, id, clientId, orgId, role, log)
							: visibleDocument(accounting, tableId)
					: null;
			// Any other error counts as a posting failure and the run goes on.
			result.fail(document, e.getMessage());
			message(log, "ERROR " + d.table + " " + id + ": " + e.getMessage());
		} finally {
			trx.close();
		}
	}

	/**
	 * Labels from the loaded record without a query; falls back to the no-number label.
	 */
	private static String visibleDocument(Doc document, int tableId) {
		PO po = document.getPO();
		if (po != null) {
			for (String column : DOCUMENT_IDENTIFIERS) {
				if (po.get_ColumnIndex(column) < 0)
					continue;
				String value = po.get_ValueAsString(column);
				if (value != null && !value.isBlank())
					return documentLabel(tableId, value);
			}
		}
		return documentLabel(tableId, null);
	}

	/**
	 * Never throws: a refused record gives the restricted label, and a missing row or any error
	 * gives a generic label, with errors logged.
	 */
	private static String visibleDocument(Properties ctx, Definition definition, int tableId, int id,
			int clientId, int orgId, MRole role, Consumer<String> log) {
		try {
			if (!role.isTableAccess(tableId, false) || !role.isRecordAccess(tableId, id, false)) {
				return RESTRICTED_DOCUMENT;
			}
			MTable table = MTable.get(ctx, tableId);
			List<String> identifiers = new ArrayList<>();
			for (String name : DOCUMENT_IDENTIFIERS) {
				MColumn column = table.getColumn(name);
				// Virtual columns are not stored in the table, so they are left out of the query.
				if (column != null && !column.isVirtualColumn()) {
					identifiers.add("NULLIF(BTRIM(d." + name + "::text), '')");
				}
			}
			// The trailing NULL keeps the COALESCE valid even when the table has none of the
			// identifier columns.
			identifiers.add("NULL::text");
			String sql = "SELECT COALESCE(" + String.join(", ", identifiers)
					+ "), d.AD_Org_ID FROM adempiere." + definition.table + " d WHERE d." + definition.id + "=?"
					+ " AND d.AD_Client_ID=?" + (orgId > 0 ? " AND d.AD_Org_ID=?" : "");
			sql = role.addAccessSQL(sql, "d", true, true);
			try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
				statement.setInt(1, id);
				statement.setInt(2, clientId);
				if (orgId > 0)
					statement.setInt(3, orgId);
				try (ResultSet rows = statement.executeQuery()) {
					// The row's own organization must also be accessible, not just match the
					// filter.
					if (rows.next() && role.isOrgAccess(rows.getInt(2), true)) {
						return documentLabel(tableId, rows.getString(1));
					}
				}
			}
			return "Documento";
		} catch (SQLException | RuntimeException failure) {
			message(log, "No se pudo leer el identificador del documento "
					+ definition.table + " " + id + ": " + failure.getMessage());
			return "Documento";
		}
	}

	/**
	 * Bank statements get their own prefix; other documents show the bare identifier.
	 */
	private static String documentLabel(int tableId, String identifier) {
		if (tableId == MBankStatement.Table_ID) {
			return identifier == null ? "Cartola sin número" : "Cartola " + identifier;
		}
		return identifier == null ? "Documento sin número" : identifier;
	}

	/**
	 * Match tables are excluded even when they have a DocStatus column.
	 */
	private static boolean usesDocumentStatus(Definition definition, MTable table) {
		return table.getColumn("DocStatus") != null
				&& !"M_MatchInv".equals(definition.table) && !"M_MatchPO".equals(definition.table);
	}

	/**
	 * PP_Cost_Collector falls back to DateAcct when Doc gives no column; other tables may return
	 * null.
	 */
	private static String dateColumn(Definition definition) {
		String column = Doc.getDateAcctColumnName(definition.table);
		if (column == null && "PP_Cost_Collector".equals(definition.table)) {
			column = "DateAcct";
		}
		return column;
	}

	/** Deshace la transacción y falla si la reversión no se pudo confirmar. */
	private static void rollback(Trx trx) {
		// A failed rollback throws, so the caller does not go on as if the document were
		// untouched.
		if (!trx.rollback())
			throw new IllegalStateException(
					"No se pudo confirmar la reversión contable. Verifique el documento antes de reintentar.");
	}

	private static String sqlState(Throwable failure) {
		// The visited set ends the walk if the cause chain loops back on itself.
		Set<Throwable> visited = new HashSet<>();
		for (Throwable cause = failure; cause != null && visited.add(cause); cause = cause.getCause()) {
			// The first SQLException found down the chain supplies the state.
			if (cause instanceof SQLException)
				return ((SQLException) cause).getSQLState();
		}
		return null;
	}

	private static void message(Consumer<String> log, String text) {
		// Every sink is optional; a null sink drops the text.
		if (log != null)
			log.accept(text);
	}

	/**
	 * postedFilter is appended raw to SQL, so it is empty or starts with AND.
	 */
	private record PostingTable(Definition definition, int tableId, boolean hasDocStatus, String postedFilter) {
	}

	private record PendingDocument(PostingTable table, int id) {
	}

	/**
	 * A user-facing label and the reason it failed or was omitted.
	 */
	public record Detail(String document, String message) {
	}

	/**
	 * baseType fixes the document base type for period checks; readDocType reads it from C_DocType
	 * when baseType is null.
	 */
	private static final class Definition {
		final String table;
		final String id;
		final String baseType;
		final boolean readDocType;

		Definition(String table, String id) {
			this(table, id, null, false);
		}

		Definition(String table, String id, String baseType, boolean readDocType) {
			this.table = table;
			this.id = id;
			this.baseType = baseType;
			this.readDocType = readDocType;
		}
	}

	/**
	 * Counters shared by every step of one run; the lists stay empty and immutable when details
	 * are off, and fail and omit never add to them then.
	 */
	public static final class Result {
		private int posted;
		private int failed;
		private int skipped;
		private int resetDocuments;
		private int removedFacts;
		private final boolean withDetails;
		private final List<Detail> failures;
		private final List<Detail> omissions;

		public Result() {
			this(false);
		}

		private Result(boolean withDetails) {
			this.withDetails = withDetails;
			// The immutable empty lists are safe because fail and omit only add when details are
			// on.
			failures = withDetails ? new ArrayList<>() : List.of();
			omissions = withDetails ? new ArrayList<>() : List.of();
		}

		private void fail(String document, String error) {
			failed++;
			if (withDetails)
				failures.add(new Detail(document, error));
		}

		private void omit(String document, String reason) {
			skipped++;
			if (withDetails)
				omissions.add(new Detail(document, reason));
		}

		public int getPosted() {
			return posted;
		}

		public int getFailed() {
			return failed;
		}

		public int getSkipped() {
			return skipped;
		}

		public int getResetDocuments() {
			return resetDocuments;
		}

		public List<Detail> getFailures() {
			// Copies, so callers cannot change the collected details.
			return List.copyOf(failures);
		}

		public List<Detail> getOmissions() {
			return List.copyOf(omissions);
		}

		public String summary() {
			return "Contabilizados=" + posted + ", fallidos=" + failed + ", omitidos=" + skipped;
		}
	}
}
