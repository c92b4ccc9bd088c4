/*
 * Coordinates admission, cancellation, completion and crash recovery of process executions through
 * rows of adempiere.aj_processexecution in PostgreSQL, so every JVM sharing the database draws on
 * one pool of slots. reserve takes a transaction-scoped advisory mutex, rejects a duplicate or an
 * overflow by counting ACTIVE and CANCEL_REQUESTED rows, and inserts a row carrying a random token
 * and the host, installation, namespace, PID and JVM start stamps. Owners later pass id, token,
 * client and user back to poll for cancellation, request it, or finish; finishInteractive also
 * closes the AD_PInstance audit row in the same transaction. acquireFence holds a shared session
 * advisory lock keyed by the lease id, and while it is held the exclusive lock that recover and
 * interruptCancelledNativeReport try first fails, so they leave that row alone.
 */
package org.compiere.process;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MSysConfig;
import org.compiere.util.EurekaTechnicalIssues;

/**
 * Reserva durable de una ejecución de proceso.
 *<p>
 * La reserva se coordina en la base de datos para que todos los puntos de
 * admisión compartan la misma cuota aun cuando corran en distintos
 * servidores o JVM.
 * </p>
 */

public final class ProcessExecutionLease {

	/**
	 * Proceso de costeo que admite una sola ejecución activa por compañía.
	 */
	public static final int GENERATE_COST_DETAIL_PROCESS_ID = 53_223;

	/**
	 * Plazo predeterminado, en minutos.
	 */
	public static final int DEFAULT_DEADLINE_MINUTES = 180;

	/**
	 * Cota predeterminada cuando no existe configuración System válida.
	 */
	public static final int DEFAULT_GLOBAL_LIMIT = 20;

	/**
	 * Umbral predeterminado de observación operativa.
	 */
	public static final int DEFAULT_WARNING_THRESHOLD = 40;

	/**
	 * Nombre del servidor de esta JVM, con sufijo aleatorio.
	 */
	public static final String SERVER_NAME = createServerName();

	/**
	 * Two-int key for pg_advisory_xact_lock in acquireGlobalMutex; every admitting JVM must use
	 * the same pair for the count-then-insert in reserve to be serialized.
	 */
	private static final int LOCK_NAMESPACE = 1163219536;
	private static final int LOCK_KEY = 1;
	/**
	 * Written into fence_protocol on insert; recoverInterrupted, ownerProvenDead and
	 * interruptCancelledNativeReport only act on rows whose stored value equals this one.
	 */
	private static final int FENCE_PROTOCOL = 1;
	/**
	 * Read once from a system property; null when absent, blank or over 200 characters, and then
	 * recoverInterrupted does nothing and ownerProvenDead never proves a death.
	 */
	private static final String HOST_IDENTITY =
		configuredIdentity("eureka.execution.hostIdentity");
	/**
	 * Same rules as the host identity; compared with process_namespace of candidate rows, and a
	 * null here also disables recovery.
	 */
	private static final String PROCESS_NAMESPACE =
		configuredIdentity("eureka.execution.namespace");
	/**
	 * Real path of catalina.base, or of user.dir when that is unset; null when the path cannot be
	 * resolved, which disables recovery.
	 */
	private static final String INSTALLATION = installationIdentity();
	/**
	 * Stored as jvm_pid so another JVM on the same host can ask the operating system whether this
	 * process still exists.
	 */
	private static final long JVM_PID = ProcessHandle.current().pid();
	/**
	 * Stored as text in jvm_started_exact; null when the platform reports no start instant, and
	 * such rows are never judged dead because a reused PID could not be told apart.
	 */
	private static final Instant JVM_START = ProcessHandle.current().info()
		.startInstant().orElse(null);
	/**
	 * Last id scanned by recoverInterrupted, shared by all threads of this JVM; successive calls
	 * page through candidates twenty at a time and start over at 0 after a short page.
	 */
	private static final AtomicLong RECOVERY_CURSOR =
		new AtomicLong();
	/**
	 * Both statuses hold a slot: the admission count, the duplicate check, requestCancel and
	 * finish all use this list.
	 */
	private static final String ACTIVE_STATUSES = "('ACTIVE','CANCEL_REQUESTED')";
	/**
	 * Fragment that expects AD_Process aliased as p; closeOpenAudit appends it only when
	 * costOrAccountingOnly is true, which only recover passes.
	 */
	private static final String COST_OR_ACCOUNTING = "p.classname IN ("
		+ "'org.eevolution.manufacturing.process.GenerateCostDetail',"
		+ "'org.telnolia.process.acct.RepostUnpostedDocuments')";
	/**
	 * Column order is a contract with read, which fetches by position 1 to 19; every SELECT or
	 * RETURNING that feeds read uses this string, so a column added or moved here must be mirrored
	 * there.
	 */
	static final String COLUMNS = "aj_processexecution_id,lease_token,ad_client_id,"
		+ "ad_user_id,ad_process_id,ad_pinstance_id,server_name,started_at,"
		+ "deadline_at,status,cancel_requested_at,finished_at,host_identity,"
		+ "installation_identity,process_namespace,jvm_pid,jvm_started_exact,"
		+ "fence_protocol,recovery_fenced";

	/**
	 * Mensaje conservador para una auditoría que no pudo cerrarse por completo.
	 */
	public static final String INCOMPLETE_AUDIT_MESSAGE =
		"La ejecución cerró sin registrar un resultado. "
			+ "Revise las operaciones confirmadas antes de reintentar.";

	/**
	 * Only static members are used; no instance is ever created.
	 */
	private ProcessExecutionLease() {

		super();
	} // ProcessExecutionLease

	/**
	 * Obtiene la cota global unificada de procesos en ejecución.
	 * La configuración no se clasifica por proceso ni por usuario; todos
	 * los puntos de admisión comparten la misma cantidad de ranuras.
	 *
	 * @return entero positivo configurado o cota predeterminada
	 */

	public static int configuredGlobalLimit() {

		// A value such as 0 or "abc" throws IllegalArgumentException instead of falling back to
		// the default, so admission stops rather than running with an unknown bound.
		return positiveSystemConfig(
			"EUREKA_PROCESS_MAX_RUNNING",
			DEFAULT_GLOBAL_LIMIT);
	}	// configuredGlobalLimit

	/**
	 * Obtiene el umbral de observación para una cota global ya conocida.
	 *
	 * @param hardLimit cota global de admisión configurada o validada
	 * @return entero positivo configurado o umbral predeterminado
	 */

	public static int configuredWarningThreshold(final int hardLimit) {

		// Parsed with the same fail-closed rule as the global limit.
		final int threshold = positiveSystemConfig(
			"EUREKA_PROCESS_WARN_RUNNING",
			DEFAULT_WARNING_THRESHOLD);
		// Only hardLimit can still fail here, since positiveSystemConfig already refused a
		// non-positive threshold.
		validateCapacity(hardLimit, threshold);
		return threshold;
	}	// configuredWarningThreshold

	private static int positiveSystemConfig(
		final String name,
		final int defaultValue) {

		// Reads the system-level entry with client and organization 0; the default is passed as
		// text, so when it comes back it parses like any configured value.
		final String value = MSysConfig.getValue(name,
			Integer.toString(defaultValue), 0, 0);
		try {
			// Surrounding whitespace is tolerated: " 25 " yields 25, while "0", "-3" or "2.5" all
			// reach the throw below.
			final int parsed = Integer.parseInt(value.trim());
			if (parsed > 0)
				return parsed;
		} catch (final NumberFormatException noAction) {
			// El fallo cerrado evita admitir trabajo con una cota desconocida.
		}
		throw new IllegalArgumentException(
			"Configuración System inválida: " + name
				+ " debe ser un entero positivo.");
	}	// positiveSystemConfig

	private static void validateCapacity(
		final int hardLimit,
		final int warningThreshold) {

		// Zero or negative on either side throws; the relative size of the two values is not
		// checked.
		if (hardLimit <= 0 || warningThreshold <= 0)
			throw new IllegalArgumentException(
				"Configuración System inválida: EUREKA_PROCESS_WARN_RUNNING "
					+ "y EUREKA_PROCESS_MAX_RUNNING deben ser enteros positivos.");
	}	// validateCapacity

	/**
	 * Admite una ejecución o la rechaza cuando ya existe una reserva activa
	 * equivalente o no queda capacidad global.
	 * El conteo global y la inserción ocurren bajo exclusión advisory entre
	 * nodos. La restricción única de PostgreSQL conserva la misma garantía
	 * si dos candidatos superan la consulta.
	 *
	 * @param clientId compañía autenticada
	 * @param userId usuario autenticado
	 * @param processId proceso administrado
	 * @param pinstanceId instancia del proceso
	 * @param serverName servidor operativo
	 * @param maxActiveGlobal capacidad global de ranuras
	 * @param deadlineAt plazo absoluto de la ejecución
	 * @return reserva activa y durable
	 * @throws Busy cuando existe duplicado o no hay capacidad global
	 */

	public static Lease reserve(final int clientId, final int userId,
		final int processId, final int pinstanceId, final String serverName,
		final int maxActiveGlobal, final Instant deadlineAt) throws Busy {

		return reserve(clientId, userId, processId, pinstanceId, serverName,
			maxActiveGlobal, configuredWarningThreshold(maxActiveGlobal),
			deadlineAt);
	}	// reserve

	/**
	 * Admite una ejecución con umbral de observación ya resuelto por el
	 * consumidor.
	 *
	 * @param clientId compañía autenticada
	 * @param userId usuario autenticado
	 * @param processId proceso administrado
	 * @param pinstanceId instancia del proceso
	 * @param serverName servidor operativo
	 * @param maxActiveGlobal capacidad global de ranuras
	 * @param warningThreshold nivel de observación validado
	 * @param deadlineAt plazo absoluto de la ejecución
	 * @return reserva activa y durable
	 */

	public static Lease reserve(final int clientId, final int userId,
		final int processId, final int pinstanceId, final String serverName,
		final int maxActiveGlobal, final int warningThreshold,
		final Instant deadlineAt) throws Busy {

		// Arguments are checked before any connection is borrowed, so invalid input never reaches
		// the database.
		validateIdentity(clientId, userId, processId, pinstanceId);
		validateCapacity(maxActiveGlobal, warningThreshold);
		// Trimmed name of at most 120 characters; SERVER_NAME from createServerName is at most
		// 117, so it always passes.
		final String node = requireText(serverName, "servidor", 120);
		final Instant startedAt = Instant.now();
		// A deadline equal to or earlier than the moment stored as started_at is refused.
		if (deadlineAt == null || !deadlineAt.isAfter(startedAt)) {
			throw new IllegalArgumentException(
				"El plazo debe ser posterior al inicio.");
		}
		Connection connection = null;
		try {
			// openTransaction turns autocommit off and sets a one-second lock_timeout, which
			// bounds the wait for the mutex below.
			connection = openTransaction();
			try {
				// pg_advisory_xact_lock waits for the shared mutex and keeps it until commit or
				// rollback, so the duplicate check, count and insert of competing admissions on
				// every node run one at a time.
				acquireGlobalMutex(connection);
			} catch (final SQLException lockFailure) {
				// 55P03 is PostgreSQL's lock_not_available, raised here when the lock_timeout runs
				// out; any other SQL error goes to the general handler below.
				if (!"55P03".equals(lockFailure.getSQLState())) {
					throw lockFailure;
				}
				rollbackQuietly(connection);
				// Contention yields Busy with no previous lease and isGlobalLimit false, the same
				// flag a duplicate carries; only previous being null tells them apart.
				throw new Busy(
					"En este momento se están iniciando otras ejecuciones. "
						+ "Espera unos segundos y vuelve a intentarlo.",
					null, false);
			}
			final Connection lockedConnection = connection;

			// For the cost-detail process the duplicate check covers the whole company, so a
			// second user of the same client is also refused; every other process is checked per
			// user.
			final boolean companyScope =
				processId == GENERATE_COST_DETAIL_PROCESS_ID;
			// Runs on the locked connection, so no other admission can insert between this read
			// and the insert.
			final Lease existing = findActive(lockedConnection, clientId,
				userId, processId, companyScope);
			if (existing != null) {
				rollbackQuietly(connection);
				// Passes 1 and 1 in the places where the capacity rejection below passes the limit
				// and the count.
				EurekaTechnicalIssues.capacityRejected(
					EurekaTechnicalIssues.Category.DUPLICATE_PROCESS,
					clientId, userId, processId, pinstanceId, node, 1, 1);
				throw Busy.alreadyRunning(existing);
			}

			// Counts every ACTIVE or CANCEL_REQUESTED row across all clients and processes; a row
			// keeps its slot until it is finished or interrupted.
			final int activeCount = activeCount(lockedConnection);
			// With a limit of 20, a count of 19 admits the twentieth execution and a count of 20
			// refuses it.
			if (activeCount >= maxActiveGlobal) {
				rollbackQuietly(connection);
				EurekaTechnicalIssues.capacityRejected(
					EurekaTechnicalIssues.Category.GLOBAL_CAPACITY,
					clientId, userId, processId, pinstanceId, node,
					maxActiveGlobal, activeCount);
				throw Busy.globalLimit(maxActiveGlobal);
			}

			// Random token paired with the generated id; every later owner operation must present
			// both.
			final UUID token = UUID.randomUUID();
			// recovery_fenced is derived in the database: true only when
			// ad_process.isserverprocess is 'N', false when the process row is missing or the flag
			// is null. RETURNING gives back the stored row, so the lease mirrors exactly what was
			// written.
			final String sql = "INSERT INTO adempiere.aj_processexecution ("
				+ "lease_token,ad_client_id,ad_user_id,ad_process_id,"
				+ "ad_pinstance_id,server_name,started_at,deadline_at,status,"
				+ "host_identity,installation_identity,process_namespace,"
				+ "jvm_pid,jvm_started_exact,fence_protocol,recovery_fenced) "
				+ "VALUES (?::uuid,?,?,?,?,?,?,?,'ACTIVE',?,?,?,?,?,?,"
				+ "COALESCE((SELECT isserverprocess='N' FROM adempiere.ad_process "
				+ "WHERE ad_process_id=?),false)) "
				+ "RETURNING " + COLUMNS;
			final Lease created;
			try (PreparedStatement statement =
				connection.prepareStatement(sql)) {
				statement.setString(1, token.toString());
				statement.setInt(2, clientId);
				statement.setInt(3, userId);
				statement.setInt(4, processId);
				statement.setInt(5, pinstanceId);
				statement.setString(6, node);
				statement.setTimestamp(7, Timestamp.from(startedAt));
				statement.setTimestamp(8, Timestamp.from(deadlineAt));
				statement.setString(9, HOST_IDENTITY);
				statement.setString(10, INSTALLATION);
				statement.setString(11, PROCESS_NAMESPACE);
				statement.setLong(12, JVM_PID);
				// A missing JVM start instant is stored as null, which keeps ownerProvenDead from
				// ever treating this row as dead.
				statement.setString(13, JVM_START == null ? null
					: JVM_START.toString());
				statement.setInt(14, FENCE_PROTOCOL);
				// Second use of the process id, for the subquery that derives recovery_fenced.
				statement.setInt(15, processId);
				try (ResultSet row = statement.executeQuery()) {
					if (!row.next()) {
						throw new SQLException(
							"La inserción no devolvió la reserva.");
					}
					created = read(row);
				}
			}
			// Commit releases the transaction-scoped mutex; from here on the new row is counted by
			// other admissions.
			connection.commit();
			// Compares the count including this row: with limit 20 and threshold 15, admitting
			// when 15 were active gives 16 and is reported. Since activeCount is below the limit,
			// a threshold at or above the limit is never exceeded here.
			if (activeCount + 1 > warningThreshold) {
				EurekaTechnicalIssues.capacityAdmitted(clientId,
					userId, processId, pinstanceId, node,
					maxActiveGlobal, warningThreshold,
					activeCount + 1);
			}
			return created;
		} catch (final Busy expected) {
			throw expected;
		} catch (final SQLException failure) {
			rollbackQuietly(connection);
			// 23505 is a unique violation: another admission won the same slot, so the winner is
			// looked up on a fresh connection and reported as a duplicate; if it has already
			// ended, the error is wrapped instead.
			if ("23505".equals(failure.getSQLState())) {
				final Lease duplicate = findActiveForAdmission(clientId,
					userId, processId);
				if (duplicate != null) {
					EurekaTechnicalIssues.capacityRejected(
						EurekaTechnicalIssues.Category.DUPLICATE_PROCESS,
						clientId, userId, processId, pinstanceId, node, 1, 1);
					throw Busy.alreadyRunning(duplicate);
				}
			}
			throw databaseFailure(
				"No fue posible reservar la ejecución del proceso.", failure);
		} catch (final RuntimeException failure) {
			// Unchecked failures, including argument errors from the helpers, still roll back
			// before the connection is closed.
			rollbackQuietly(connection);
			throw failure;
		} finally {
			// Runs on every path, including the Busy rejections that rolled back early.
			closeQuietly(connection);
		}
	}	// reserve

	/**
	 * Busca la reserva activa exacta para un usuario y proceso.
	 *
	 * @param clientId compañía autenticada
	 * @param userId usuario autenticado
	 * @param processId proceso administrado
	 * @return reserva activa o null cuando no existe
	 */

	public static Lease findActive(final int clientId, final int userId,
		final int processId) {

		// Always checks per user, even for the cost-detail process; findActiveForAdmission applies
		// the scope that reserve uses.
		return findActive(clientId, userId, processId, false);
	}	// findActive

	/**
	 * Busca una reserva activa bajo el mismo alcance usado para admitirla.
	 *
	 * @param clientId compañía autenticada
	 * @param userId usuario que disparó la ejecución
	 * @param processId proceso ejecutado
	 * @return reserva activa equivalente o {@code null}
	 */

	public static Lease findActiveForAdmission(final int clientId,
		final int userId, final int processId) {

		// Same scope choice as reserve, so a caller sees exactly the lease that would block
		// admission.
		return findActive(clientId, userId, processId,
			processId == GENERATE_COST_DETAIL_PROCESS_ID);
	}	// findActiveForAdmission

	private static Lease findActive(final int clientId, final int userId,
		final int processId, final boolean companyScope) {

		// Validation runs before borrowing a connection; clientId 0 is accepted, userId and
		// processId must be positive.
		validateActorProcess(clientId, userId, processId);
		// No transaction is opened; the borrowed connection is closed after the single query.
		try (Connection connection =
			ExecutionResources.borrowCoordinationConnection()) {
			return findActive(connection, clientId, userId, processId,
				companyScope);
		} catch (final SQLException failure) {
			throw databaseFailure(
				"No fue posible consultar la reserva del proceso.", failure);
		}
	}	// findActive

	/**
	 * Obtiene una reserva exacta, independiente de su estado y sujeta al
	 * mismo {@code client}, {@code user} y {@code lease} invocantes.
	 *
	 * @param clientId compañía autenticada
	 * @param userId usuario autenticado
	 * @param leaseId identificador técnico de la reserva
	 * @param token token aleatorio de la reserva
	 * @return registro actualmente persistido, o {@code null} si ya no existe
	 */

	public static Lease getLease(final int clientId, final int userId,
		final long leaseId, final UUID token) {

		// A negative client, non-positive user or id, or a null token throws before any query.
		validateOwner(clientId, userId, leaseId, token);
		// Returns the row in any status, FINISHED and INTERRUPTED included, but only when id,
		// token, client and user all match; a wrong token yields null rather than an error.
		final String sql = "SELECT " + COLUMNS
			+ " FROM adempiere.aj_processexecution"
			+ " WHERE aj_processexecution_id=? AND lease_token=?::uuid"
			+ " AND ad_client_id=? AND ad_user_id=?";
		try (Connection connection =
			ExecutionResources.borrowCoordinationConnection();
			PreparedStatement statement =
				connection.prepareStatement(sql)) {
			statement.setQueryTimeout(5);
			bindOwner(statement, clientId, userId, leaseId, token);
			try (ResultSet row = statement.executeQuery()) {
				return row.next() ? read(row) : null;
			}
		} catch (final SQLException failure) {
			throw databaseFailure(
				"No fue posible consultar la reserva exacta del proceso.",
				failure);
		}
	}	// getLease

	/**
	 * Obtiene las ejecuciones no finalizadas de este nodo con cancelación
	 * solicitada o con el plazo vencido. La lectura no altera el estado
	 * durable.
	 *
	 * @param serverName nodo operativo cuya cola se consulta
	 * @return reservas que requieren supervisión
	 */

	public static List<Lease> findCancellationRequests(
		final String serverName) {

		// Same trimming and length rule as at admission, so a name accepted by reserve matches
		// here.
		final String node = requireText(serverName, "servidor", 120);
		// Selects rows still open on this node that were asked to cancel, or that are ACTIVE with
		// deadline_at reached by the database clock; ordering by id keeps the list stable between
		// polls.
		final String sql = "SELECT " + COLUMNS
			+ " FROM adempiere.aj_processexecution"
			+ " WHERE server_name=? AND finished_at IS NULL"
			+ " AND (status='CANCEL_REQUESTED'"
			+ " OR (status='ACTIVE' AND deadline_at<=CURRENT_TIMESTAMP))"
			+ " ORDER BY aj_processexecution_id";
		try (Connection connection =
			ExecutionResources.borrowCoordinationConnection();
			PreparedStatement statement =
				connection.prepareStatement(sql)) {
			statement.setQueryTimeout(5);
			statement.setString(1, node);
			final List<Lease> leases = new ArrayList<Lease>();
			try (ResultSet row = statement.executeQuery()) {
				while (row.next()) {
					leases.add(read(row));
				}
			}
			// Read-only view, so callers cannot add to or remove from the polled set.
			return Collections.unmodifiableList(leases);
		} catch (final SQLException failure) {
			throw databaseFailure(
				"No fue posible consultar las ejecuciones que requieren "
					+ "supervisión.", failure);
		}
	}	// findCancellationRequests

	/**
	 * Identidad del servidor efectivo de esta JVM.
	 *
	 * @return servidor declarado en las reservas
	 */

	public static String getServerName() {

		return SERVER_NAME;
	}	// getServerName

	/**
	 * Solicita la cancelación de la ejecución.
	 *
	 * @param clientId compañía autenticada
	 * @param userId usuario autenticado
	 * @param leaseId identificador técnico de la reserva
	 * @param token token aleatorio de la reserva
	 * @return true cuando la reserva estaba activa
	 */

	public static boolean requestCancel(final int clientId,
		final int userId, final long leaseId, final UUID token) {

		validateOwner(clientId, userId, leaseId, token);
		// Only rows still ACTIVE or CANCEL_REQUESTED change; COALESCE keeps the first request
		// time, and a repeated call still returns true because the row matches again.
		return mutateOwned(
			"UPDATE adempiere.aj_processexecution "
				+ "SET status='CANCEL_REQUESTED',"
				+ "cancel_requested_at=COALESCE(cancel_requested_at,"
				+ "CURRENT_TIMESTAMP) "
				+ "WHERE aj_processexecution_id=? AND lease_token=?::uuid "
				+ "AND ad_client_id=? AND ad_user_id=? "
				+ "AND status IN " + ACTIVE_STATUSES,
			clientId, userId, leaseId, token);
	}	// requestCancel

	/**
	 * Solicita la cancelación de la reserva indicada y, con acceso de
	 * compañía, de los demás reportes activos del mismo proceso cuando la
	 * reserva indicada no registra identidad de host o de namespace.
	 *
	 * @param expected reserva usada para autorizar la solicitud
	 * @param companyAccess admite también las demás reservas del reporte
	 * @return reservas actualizadas
	 */
	public static List<Lease> requestReportCancellation(final Lease expected,
		final boolean companyAccess) {

		// Only the ownership fields of expected are trusted; its status is reread inside the
		// query, so a stale copy cannot widen the request.
		validateOwner(expected.clientId, expected.userId, expected.id,
			expected.token);
		// Targets the expected row while it is still active for this user and token, plus, when
		// companyAccess is true and that row lacks a host identity or process namespace, every
		// other active row of the same client and process if that process is a report whose value
		// is not EUREKA_NATIVE_REPORT_EXECUTION. FOR UPDATE locks targets in id order; if the
		// expected row is no longer active, the list is empty.
		final String sql = "WITH targets AS MATERIALIZED ("
			+ "SELECT e.aj_processexecution_id FROM adempiere.aj_processexecution e "
			+ "WHERE e.ad_client_id=? AND e.ad_process_id=? "
			+ "AND e.status IN ('ACTIVE','CANCEL_REQUESTED') "
			+ "AND EXISTS (SELECT 1 FROM adempiere.aj_processexecution previous "
			+ "WHERE previous.aj_processexecution_id=? "
			+ "AND previous.lease_token=?::uuid "
			+ "AND previous.ad_client_id=e.ad_client_id "
			+ "AND previous.ad_process_id=e.ad_process_id "
			+ "AND previous.ad_user_id=? "
			+ "AND previous.status IN ('ACTIVE','CANCEL_REQUESTED') "
			+ "AND (e.aj_processexecution_id=previous.aj_processexecution_id "
			+ "OR (? AND (previous.host_identity IS NULL "
			+ "OR previous.process_namespace IS NULL) "
			+ "AND EXISTS (SELECT 1 FROM adempiere.ad_process p "
			+ "WHERE p.ad_process_id=e.ad_process_id AND p.isreport='Y' "
			+ "AND p.value<>'EUREKA_NATIVE_REPORT_EXECUTION')))) "
			+ "ORDER BY e.aj_processexecution_id FOR UPDATE OF e) "
			+ "UPDATE adempiere.aj_processexecution SET status='CANCEL_REQUESTED', "
			+ "cancel_requested_at=COALESCE(cancel_requested_at,CURRENT_TIMESTAMP) "
			+ "WHERE aj_processexecution_id IN (SELECT aj_processexecution_id "
			+ "FROM targets) "
			+ "RETURNING " + COLUMNS;
		Connection connection = null;
		try {
			connection = openTransaction();
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setInt(1, expected.clientId);
				statement.setInt(2, expected.processId);
				statement.setLong(3, expected.id);
				statement.setString(4, expected.token.toString());
				statement.setInt(5, expected.userId);
				// Binds the boolean that the SQL uses directly as a condition.
				statement.setBoolean(6, companyAccess);
				final List<Lease> requested = new ArrayList<Lease>();
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next()) {
						requested.add(read(rows));
					}
				}
				connection.commit();
				return requested;
			}
		} catch (final SQLException failure) {
			rollbackQuietly(connection);
			throw databaseFailure(
				"No fue posible solicitar la cancelación del reporte.", failure);
		} finally {
			closeQuietly(connection);
		}
	}	// requestReportCancellation

	/**
	 * True only while the owned row has status CANCEL_REQUESTED; a missing row, a wrong token, or
	 * a row already FINISHED or INTERRUPTED all give false.
	 */
	public static boolean isCancellationRequested(final int clientId,
		final int userId, final long leaseId, final UUID token) {

		validateOwner(clientId, userId, leaseId, token);
		final String sql = "SELECT status='CANCEL_REQUESTED' "
			+ "FROM adempiere.aj_processexecution "
			+ "WHERE aj_processexecution_id=? AND lease_token=?::uuid "
			+ "AND ad_client_id=? AND ad_user_id=?";
		try (Connection connection =
			ExecutionResources.borrowCoordinationConnection();
			PreparedStatement statement =
				connection.prepareStatement(sql)) {
			statement.setQueryTimeout(5);
			bindOwner(statement, clientId, userId, leaseId, token);
			try (ResultSet row = statement.executeQuery()) {
				return row.next() && row.getBoolean(1);
			}
		} catch (final SQLException failure) {
			throw databaseFailure(
				"No fue posible consultar la cancelación del proceso.", failure);
		}
	}	// isCancellationRequested

	/**
	 * Libera la reserva del propietario.
	 *
	 * @param clientId compañía autenticada
	 * @param userId usuario autenticado
	 * @param leaseId identificador técnico de la reserva
	 * @param token token aleatorio de la reserva
	 * @return true cuando la reserva estaba activa
	 */

	public static boolean finish(final int clientId, final int userId,
		final long leaseId, final UUID token) {

		validateOwner(clientId, userId, leaseId, token);
		// Marks FINISHED without touching AD_PInstance; returns false when the row was already
		// finished, interrupted or not owned, so a repeated call changes nothing.
		return mutateOwned(
			"UPDATE adempiere.aj_processexecution "
				+ "SET status='FINISHED',finished_at=CURRENT_TIMESTAMP "
				+ "WHERE aj_processexecution_id=? AND lease_token=?::uuid "
				+ "AND ad_client_id=? AND ad_user_id=? "
				+ "AND status IN " + ACTIVE_STATUSES,
			clientId, userId, leaseId, token);
	}	// finish

	/**
	 * Resultado de una finalización interactiva.
	 */
	public enum FinishOutcome {

		/**
		 * Closed normally, with no open audit and no recorded failure.
		 */
		FINISHED,
		/**
		 * Cancelled without normal completion, or the lease had already been interrupted.
		 */
		CANCELLED,
		/**
		 * The audit row was still processing with no Result and had to be closed with
		 * INCOMPLETE_AUDIT_MESSAGE.
		 */
		AUDIT_INCOMPLETE,
		/**
		 * The lease was already FINISHED and the audit shows IsProcessing 'N' with Result 0.
		 */
		RECORDED_FAILURE,
		/**
		 * No row matched the full identity, or its status was none of the known ones; nothing is
		 * committed.
		 */
		UNCONFIRMED
	}	// FinishOutcome

	/**
	 * Finaliza la reserva exacta y cierra la auditoría de la instancia en la
	 * misma transacción, bajo el candado de fila de la reserva.
	 *
	 * @param lease reserva exacta
	 * @param localCancellation la cancelación se observó localmente
	 * @param completedNormally el cuerpo alcanzó finalización voluntaria
	 * @param cancellationMessage mensaje registrado para una cancelación
	 * @return resultado normal, cancelación, auditoría incompleta o no probado
	 */
	public static FinishOutcome finishInteractive(final Lease lease,
		final boolean localCancellation, final boolean completedNormally,
		final String cancellationMessage) {

		Connection connection = null;
		try {
			// One transaction covers reading the lease, closing the audit and finishing, so no
			// other writer sees a finished lease next to an open audit.
			connection = openTransaction();
			// Matches instance and process as well as owner, and FOR UPDATE makes a concurrent
			// recovery or cancellation wait until this commit.
			final String sql = "SELECT status,cancel_requested_at "
				+ "FROM adempiere.aj_processexecution "
				+ "WHERE aj_processexecution_id=? AND lease_token=?::uuid "
				+ "AND ad_client_id=? AND ad_user_id=? AND ad_pinstance_id=? "
				+ "AND ad_process_id=? FOR UPDATE";
			final String status;
			final boolean requested;
			try (PreparedStatement select = connection.prepareStatement(sql)) {
				bindOwner(select, lease.clientId, lease.userId, lease.id,
					lease.token);
				select.setInt(5, lease.pinstanceId);
				select.setInt(6, lease.processId);
				try (ResultSet rows = select.executeQuery()) {
					if (!rows.next()) {
						connection.rollback();
						return FinishOutcome.UNCONFIRMED;
					}
					status = rows.getString(1);
					// Any recorded cancellation time counts, even when the status has moved on
					// since.
					requested = rows.getTimestamp(2) != null;
				}
			}
			// Already interrupted elsewhere; the commit only releases the row lock, and the audit
			// is left as it is.
			if ("INTERRUPTED".equals(status)) {
				connection.commit();
				return FinishOutcome.CANCELLED;
			}
			// Normal completion wins: a cancel request that lands after the body finished still
			// yields FINISHED. Otherwise any local or durable cancellation signal counts.
			final boolean cancelled = !completedNormally
				&& (localCancellation || requested
					|| "CANCEL_REQUESTED".equals(status));
			boolean auditIncomplete = false;
			boolean recordedFailure = false;
			if ("ACTIVE".equals(status) || "CANCEL_REQUESTED".equals(status)) {
				if (cancelled) {
					// Overwrites the audit with Result 0 and the given message, whatever its
					// current state.
					recordCancelledAudit(connection, lease, cancellationMessage);
				} else {
					// Closes the audit only if still processing; true means its Result was null,
					// so the body never recorded an outcome.
					auditIncomplete = closeOpenAudit(connection, lease,
						INCOMPLETE_AUDIT_MESSAGE, false);
				}
				try (PreparedStatement update = connection.prepareStatement(
					"UPDATE adempiere.aj_processexecution SET status='FINISHED',"
						+ "finished_at=CURRENT_TIMESTAMP "
						+ "WHERE aj_processexecution_id=? "
						+ "AND lease_token=?::uuid")) {
					update.setLong(1, lease.id);
					update.setString(2, lease.token.toString());
					// The row is locked and matched, so anything but one updated row means its
					// state changed unexpectedly and the whole transaction rolls back.
					if (update.executeUpdate() != 1) {
						throw new SQLException(
							"No se pudo finalizar la reserva.");
					}
				}
			} else if ("FINISHED".equals(status)) {
				// Already finished by another path, such as finish; an audit left open is still
				// closed, and a closed audit with Result 0 becomes RECORDED_FAILURE.
				auditIncomplete = closeOpenAudit(connection, lease,
					cancelled ? cancellationMessage : INCOMPLETE_AUDIT_MESSAGE,
					false);
				recordedFailure = !cancelled && !auditIncomplete
					&& hasRecordedAuditFailure(connection, lease);
			} else {
				connection.rollback();
				return FinishOutcome.UNCONFIRMED;
			}
			connection.commit();
			// Priority order: cancellation, then incomplete audit, then recorded failure, then
			// normal finish.
			if (cancelled) {
				return FinishOutcome.CANCELLED;
			}
			if (auditIncomplete) {
				return FinishOutcome.AUDIT_INCOMPLETE;
			}
			return recordedFailure ? FinishOutcome.RECORDED_FAILURE
				: FinishOutcome.FINISHED;
		} catch (final SQLException failure) {
			rollbackQuietly(connection);
			throw databaseFailure(
				"No se pudo finalizar la ejecución interactiva.", failure);
		} finally {
			closeQuietly(connection);
		}
	}	// finishInteractive

	private static boolean hasRecordedAuditFailure(
		final Connection connection, final Lease lease) throws SQLException {

		// True when the instance was closed with Result 0; checked only for leases another path
		// had already FINISHED.
		final String sql = "SELECT 1 FROM adempiere.AD_PInstance "
			+ "WHERE AD_PInstance_ID=? AND AD_Client_ID=? AND AD_User_ID=? "
			+ "AND AD_Process_ID=? AND IsProcessing='N' AND Result=0";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bindAuditIdentity(statement, lease, 1);
			try (ResultSet rows = statement.executeQuery()) {
				return rows.next();
			}
		}
	}	// hasRecordedAuditFailure

	/**
	 * Takes a shared session-level advisory lock keyed by the lease id without waiting. It
	 * survives commits until releaseFence runs on the same connection, and while held it makes
	 * tryExclusiveFence fail. Failure is raised with SQLState 57014, PostgreSQL's query_canceled
	 * code.
	 */
	static void acquireFence(final Connection connection,
		final Lease lease) throws SQLException {

		try (PreparedStatement lock = connection.prepareStatement(
			"SELECT pg_try_advisory_lock_shared(?)")) {
			lock.setQueryTimeout(5);
			lock.setLong(1, lease.id);
			try (ResultSet row = lock.executeQuery()) {
				if (!row.next() || !row.getBoolean(1)) {
					throw new SQLException(
						"La reserva está siendo recuperada.",
						"57014");
				}
			}
		}
	}	// acquireFence

	/**
	 * Checks that the row exists, is exactly ACTIVE and still carries this token, client and user;
	 * CANCEL_REQUESTED, FINISHED, INTERRUPTED or a missing row all raise SQLState 57014.
	 */
	static void validateFence(final Connection connection,
		final Lease lease) throws SQLException {

		final String sql = "SELECT status='ACTIVE' AND lease_token=?::uuid "
			+ "AND ad_client_id=? AND ad_user_id=? "
			+ "FROM adempiere.aj_processexecution "
			+ "WHERE aj_processexecution_id=?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setQueryTimeout(5);
			statement.setString(1, lease.token.toString());
			statement.setInt(2, lease.clientId);
			statement.setInt(3, lease.userId);
			statement.setLong(4, lease.id);
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next() || !row.getBoolean(1)) {
					throw new SQLException(
						"La reserva de la ejecución dejó de estar activa.",
						"57014");
				}
			}
		}
	}	// validateFence

	/**
	 * Must run on the connection that called acquireFence; pg_advisory_unlock_shared returns false
	 * when this session does not hold the lock, which becomes an exception.
	 */
	static void releaseFence(final Connection connection,
		final Lease lease) throws SQLException {

		try (PreparedStatement lock = connection.prepareStatement(
			"SELECT pg_advisory_unlock_shared(?)")) {
			lock.setQueryTimeout(5);
			lock.setLong(1, lease.id);
			try (ResultSet row = lock.executeQuery()) {
				if (!row.next() || !row.getBoolean(1)) {
					throw new SQLException(
						"No se confirmó la liberación del cerco de ejecución.");
				}
			}
		}
	}	// releaseFence
	/**
	 * Interrumpe reservas activas de esta instalación cuyo proceso propietario
	 * ya no existe. Cada registro se muta bajo el token exacto y se compara el
	 * instante de inicio del proceso para no confundir un PID reutilizado.
	 *
	 * @return cantidad de reservas recuperadas
	 */
	public static int recoverInterrupted() {

		// Without all three identities no row can be shown to belong to this host and
		// installation, so recovery is skipped.
		if (HOST_IDENTITY == null || PROCESS_NAMESPACE == null
			|| INSTALLATION == null) {
			return 0;
		}
		// Candidates are open leases of other server names on the same host, installation and
		// namespace, written under the current fence protocol and marked recovery_fenced, with ids
		// past the cursor, twenty per call.
		final String sql = "SELECT " + COLUMNS
			+ " FROM adempiere.aj_processexecution"
			+ " WHERE status IN ('ACTIVE','CANCEL_REQUESTED')"
			+ " AND host_identity=? AND installation_identity=?"
			+ " AND process_namespace=? AND fence_protocol=?"
			+ " AND recovery_fenced AND server_name<>?"
			+ " AND aj_processexecution_id>?"
			+ " ORDER BY aj_processexecution_id LIMIT 20";
		final List<Lease> candidates = new ArrayList<Lease>();
		try (Connection connection =
			ExecutionResources.borrowCoordinationConnection();
			PreparedStatement statement =
				connection.prepareStatement(sql)) {
			statement.setQueryTimeout(5);
			statement.setString(1, HOST_IDENTITY);
			statement.setString(2, INSTALLATION);
			statement.setString(3, PROCESS_NAMESPACE);
			statement.setInt(4, FENCE_PROTOCOL);
			// Excludes this JVM's own leases, whose owner process is running this very code.
			statement.setString(5, SERVER_NAME);
			statement.setLong(6, RECOVERY_CURSOR.get());
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					candidates.add(read(rows));
				}
			}
		} catch (final SQLException failure) {
			throw databaseFailure(
				"No fue posible consultar reservas interrumpidas.", failure);
		}
		int recovered = 0;
		// The cursor moves before processing: a full page of 20 ending at id 60 makes the next
		// call start after 60, while a page of 7 resets it to 0 so the scan starts over.
		RECOVERY_CURSOR.set(candidates.size() < 20 ? 0L
			: candidates.get(candidates.size() - 1).id);
		for (final Lease lease : candidates) {
			// Checked cheaply here and again inside recover under locks; recover returns false
			// when the fence is held or the row changed.
			if (ownerProvenDead(lease) && recover(lease)) {
				recovered++;
			}
		}
		return recovered;
	}	// recoverInterrupted

	/**
	 * Cierra un reporte nativo con cancelación solicitada y plazo vencido.
	 * La reserva se bloquea con un candado exclusivo y su estado se vuelve a
	 * validar en la misma actualización.
	 *
	 * @param lease reserva exacta del reporte cancelado
	 * @return {@code true} cuando la reserva fue interrumpida por esta operación
	 */

	public static boolean interruptCancelledNativeReport(final Lease lease) {

		// Precheck on the copy with the local clock; the update below checks the deadline again
		// with the database clock.
		if (lease.fenceProtocol != FENCE_PROTOCOL || !lease.recoveryFenced
			|| !lease.isExpired(Instant.now())) {
			return false;
		}
		Connection connection = null;
		try {
			connection = openTransaction();
			// Non-blocking exclusive lock on the lease id; it fails while acquireFence's shared
			// lock is held, so a report still inside its fence is left alone.
			if (!tryExclusiveFence(connection, lease.id)) {
				connection.rollback();
				return false;
			}
			// Interrupts only if still CANCEL_REQUESTED and past deadline in the database, under
			// the current fence protocol, for a non-server process that is either a report with a
			// report view or the client-0 entry EUREKA_NATIVE_REPORT_EXECUTION, with no workflow,
			// classname, procedurename or jasperreport, and with no participant of this lease
			// still PENDING or RUNNING.
			final String sql = "UPDATE adempiere.aj_processexecution e "
				+ "SET status='INTERRUPTED', finished_at=CURRENT_TIMESTAMP "
				+ "WHERE e.aj_processexecution_id=? AND e.lease_token=?::uuid "
				+ "AND e.ad_client_id=? AND e.ad_user_id=? "
				+ "AND e.status='CANCEL_REQUESTED' "
				+ "AND e.deadline_at<=CURRENT_TIMESTAMP "
				+ "AND e.fence_protocol=? AND e.recovery_fenced "
				+ "AND EXISTS (SELECT 1 FROM adempiere.ad_process p "
				+ "WHERE p.ad_process_id=e.ad_process_id "
				+ "AND p.isserverprocess='N' "
				+ "AND ((p.isreport='Y' AND p.ad_reportview_id>0) "
				+ "OR (p.ad_client_id=0 "
				+ "AND p.value='EUREKA_NATIVE_REPORT_EXECUTION')) "
				+ "AND COALESCE(p.ad_workflow_id,0)=0 "
				+ "AND NULLIF(BTRIM(p.classname),'') IS NULL "
				+ "AND NULLIF(BTRIM(p.procedurename),'') IS NULL "
				+ "AND NULLIF(BTRIM(p.jasperreport),'') IS NULL) "
				+ "AND NOT EXISTS (SELECT 1 "
				+ "FROM adempiere.aj_executionparticipant x "
				+ "WHERE x.execution_id=e.aj_processexecution_id "
				+ "AND x.lease_token=e.lease_token "
				+ "AND x.state IN ('PENDING','RUNNING'))";
			try (PreparedStatement statement =
				connection.prepareStatement(sql)) {
				bindOwner(statement, lease.clientId, lease.userId, lease.id,
					lease.token);
				statement.setInt(5, FENCE_PROTOCOL);
				// Zero rows means some condition no longer holds; nothing is changed.
				if (statement.executeUpdate() != 1) {
					connection.rollback();
					return false;
				}
			}
			// Closes the audit in the same transaction, so lease and instance end together.
			closeInterruptedReportInstance(connection, lease);
			connection.commit();
			return true;
		} catch (final SQLException failure) {
			rollbackQuietly(connection);
			throw databaseFailure(
				"No fue posible cerrar el reporte interrumpido.", failure);
		} finally {
			closeQuietly(connection);
		}
	}	// interruptCancelledNativeReport

	private static void closeInterruptedReportInstance(
		final Connection connection, final Lease lease) throws SQLException {

		// Changes the instance only while IsProcessing is 'Y'; a Result already recorded keeps its
		// message, otherwise Result becomes 0 with the interruption text.
		final String sql = "UPDATE adempiere.ad_pinstance "
			+ "SET isprocessing='N',"
			+ "result=COALESCE(result,0), "
			+ "errormsg=CASE WHEN result IS NULL THEN ? ELSE errormsg END,"
			+ "updated=CURRENT_TIMESTAMP, updatedby=ad_user_id "
			+ "WHERE ad_pinstance_id=? AND ad_client_id=? AND ad_user_id=? "
			+ "AND ad_process_id=? AND isprocessing='Y'";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, "Se interrumpió la ejecución del reporte.");
			statement.setInt(2, lease.pinstanceId);
			statement.setInt(3, lease.clientId);
			statement.setInt(4, lease.userId);
			statement.setInt(5, lease.processId);
			statement.executeUpdate();
		}
	}	// closeInterruptedReportInstance

	/**
	 * Exclusive advisory lock on the lease id held until the transaction ends; returns false at
	 * once instead of waiting when any holder exists.
	 */
	private static boolean tryExclusiveFence(
		final Connection connection, final long id) throws SQLException {

		try (PreparedStatement lock = connection.prepareStatement(
			"SELECT pg_try_advisory_xact_lock(?)")) {
			lock.setLong(1, id);
			try (ResultSet row = lock.executeQuery()) {
				return row.next() && row.getBoolean(1);
			}
		}
	}	// tryExclusiveFence

	private static boolean recover(final Lease expected) {

		Connection connection = null;
		try {
			connection = openTransaction();
			// Fails while a session still holds the owner's shared fence, so a connected owner is
			// never recovered.
			if (!tryExclusiveFence(connection, expected.id)) {
				connection.rollback();
				return false;
			}
			final Lease current;
			// Rereads under FOR UPDATE so the decision uses the current token, status and identity
			// rather than the scanned copy.
			try (PreparedStatement select = connection.prepareStatement(
				"SELECT " + COLUMNS + " FROM adempiere.aj_processexecution "
					+ "WHERE aj_processexecution_id=? FOR UPDATE")) {
				select.setLong(1, expected.id);
				try (ResultSet row = select.executeQuery()) {
					current = row.next() ? read(row) : null;
				}
			}
			// Any change since the scan, such as a new token, a closed status or an owner that now
			// looks alive, aborts without writing.
			if (current == null || !expected.token.equals(current.token)
				|| (!"ACTIVE".equals(current.status)
					&& !"CANCEL_REQUESTED".equals(current.status))
				|| !ownerProvenDead(current)) {
				connection.rollback();
				return false;
			}
			try (PreparedStatement update = connection.prepareStatement(
				"UPDATE adempiere.aj_processexecution "
					+ "SET status='INTERRUPTED',finished_at=CURRENT_TIMESTAMP "
					+ "WHERE aj_processexecution_id=? "
					+ "AND lease_token=?::uuid")) {
				update.setLong(1, current.id);
				update.setString(2, current.token.toString());
				if (update.executeUpdate() != 1) {
					throw new SQLException(
						"La recuperación perdió su reserva.");
				}
			}
			// costOrAccountingOnly is true, so only audits of the two listed cost and accounting
			// classes are closed; other audits stay as they are, and the result is not used.
			closeOpenAudit(connection, current,
				"La ejecución se interrumpió. Las operaciones confirmadas "
					+ "previamente se conservan.", true);
			connection.commit();
			return true;
		} catch (final SQLException failure) {
			rollbackQuietly(connection);
			throw databaseFailure(
				"No fue posible recuperar una reserva interrumpida.", failure);
		} finally {
			closeQuietly(connection);
		}
	}	// recover

	private static boolean closeOpenAudit(final Connection connection,
		final Lease lease, final String message,
		final boolean costOrAccountingOnly) throws SQLException {

		// Locks the audit row and closes it only while IsProcessing is 'Y'; an existing Result and
		// non-empty ErrorMsg are kept, otherwise Result becomes 0 and message fills the gap.
		// Returns true only for a closed row whose Result was null; no row, or one that already
		// had a Result, gives false.
		final String sql = "WITH audit AS (SELECT i.AD_PInstance_ID, i.Result "
			+ "FROM adempiere.AD_PInstance i "
			+ "WHERE i.AD_PInstance_ID=? AND i.AD_Client_ID=? "
			+ "AND i.AD_User_ID=? AND i.AD_Process_ID=? "
			+ "AND i.IsProcessing='Y'"
			+ (costOrAccountingOnly ? " AND EXISTS (SELECT 1 "
				+ "FROM adempiere.AD_Process p "
				+ "WHERE p.AD_Process_ID=i.AD_Process_ID "
				+ "AND " + COST_OR_ACCOUNTING + ")" : "")
			+ " FOR UPDATE OF i) "
			+ "UPDATE adempiere.AD_PInstance i "
			+ "SET IsProcessing='N', Result=COALESCE(audit.Result,0), "
			+ "ErrorMsg=CASE WHEN audit.Result IS NULL "
			+ "THEN COALESCE(NULLIF(i.ErrorMsg,''),?) "
			+ "ELSE i.ErrorMsg END, Updated=CURRENT_TIMESTAMP, "
			+ "UpdatedBy=i.AD_User_ID "
			+ "FROM audit WHERE i.AD_PInstance_ID=audit.AD_PInstance_ID "
			+ "RETURNING audit.Result IS NULL";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bindAuditIdentity(statement, lease, 1);
			// The message is parameter 5, after the four identity values bound from index 1.
			statement.setString(5, message);
			try (ResultSet rows = statement.executeQuery()) {
				return rows.next() && rows.getBoolean(1);
			}
		}
	}	// closeOpenAudit

	private static void recordCancelledAudit(final Connection connection,
		final Lease lease, final String message) throws SQLException {

		// Unlike closeOpenAudit, this writes Result 0 and the message whatever IsProcessing or
		// Result currently hold.
		final String sql = "UPDATE adempiere.AD_PInstance i "
			+ "SET IsProcessing='N', Result=0, ErrorMsg=?, "
			+ "Updated=CURRENT_TIMESTAMP, UpdatedBy=i.AD_User_ID "
			+ "WHERE i.AD_PInstance_ID=? AND i.AD_Client_ID=? "
			+ "AND i.AD_User_ID=? AND i.AD_Process_ID=?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, message);
			// Identity starts at index 2 because the message takes index 1.
			bindAuditIdentity(statement, lease, 2);
			statement.executeUpdate();
		}
	}	// recordCancelledAudit

	/**
	 * Binds instance, client, user and process at four consecutive indexes from first, matching
	 * the WHERE order of the audit statements.
	 */
	private static void bindAuditIdentity(final PreparedStatement statement,
		final Lease lease, final int first) throws SQLException {

		statement.setInt(first, lease.pinstanceId);
		statement.setInt(first + 1, lease.clientId);
		statement.setInt(first + 2, lease.userId);
		statement.setInt(first + 3, lease.processId);
	}	// bindAuditIdentity

	private static boolean ownerProvenDead(final Lease lease) {

		// Every identity must match this JVM's configuration and the row must carry a positive PID
		// and a start stamp; otherwise ownership cannot be judged and the answer is false.
		if (!lease.recoveryFenced || lease.fenceProtocol != FENCE_PROTOCOL
			|| HOST_IDENTITY == null
			|| !HOST_IDENTITY.equals(lease.hostIdentity)
			|| INSTALLATION == null
			|| !INSTALLATION.equals(lease.installationIdentity)
			|| PROCESS_NAMESPACE == null
			|| !PROCESS_NAMESPACE.equals(lease.processNamespace)
			|| lease.jvmPid <= 0L || lease.jvmStartedExact == null) {
			return false;
		}
		try {
			// Parses the text written from Instant.toString at admission.
			final Instant expected = Instant.parse(lease.jvmStartedExact);
			final Optional<ProcessHandle> handle =
				ProcessHandle.of(lease.jvmPid);
			// No process has that PID, so the owner has exited.
			if (!handle.isPresent()) {
				return true;
			}
			final Optional<Instant> actual =
				handle.get().info().startInstant();
			// A process with the PID but another start instant is a reused PID, so the owner is
			// gone; an unknown start instant proves nothing.
			return actual.isPresent() && !expected.equals(actual.get());
		} catch (final RuntimeException couldNotVerify) {
			return false;
		}
	}	// ownerProvenDead

	private static String configuredIdentity(final String property) {

		final String value = System.getProperty(property);
		// Length is measured before trimming, so padding counts toward the 200 limit; the value
		// returned is trimmed.
		return value == null || value.trim().isEmpty()
			|| value.length() > 200 ? null : value.trim();
	}	// configuredIdentity

	private static String installationIdentity() {

		try {
			// toRealPath resolves links and requires the path to exist, so two routes to one
			// directory give one identity; with both properties unset Paths.get throws and the
			// result is null.
			return Paths.get(System.getProperty("catalina.base",
				System.getProperty("user.dir"))).toRealPath().toString();
		} catch (final IOException | RuntimeException unverifiable) {
			return null;
		}
	}	// installationIdentity

	/**
	 * Runs an owner-scoped update in its own transaction; the SQL must use id, token, client and
	 * user as its first four placeholders in that order. True only when exactly one row changed.
	 */
	private static boolean mutateOwned(final String sql, final int clientId,
		final int userId, final long leaseId, final UUID token) {

		Connection connection = null;
		try {
			connection = openTransaction();
			final int changed;
			try (PreparedStatement statement =
				connection.prepareStatement(sql)) {
				bindOwner(statement, clientId, userId, leaseId, token);
				changed = statement.executeUpdate();
			}
			connection.commit();
			return changed == 1;
		} catch (final SQLException failure) {
			rollbackQuietly(connection);
			throw databaseFailure(
				"No fue posible actualizar la reserva del proceso.", failure);
		} finally {
			closeQuietly(connection);
		}
	}	// mutateOwned

	private static Lease findActive(final Connection connection,
		final int clientId, final int userId, final int processId,
		final boolean companyScope) throws SQLException {

		// The newest matching row wins through ORDER BY id DESC LIMIT 1.
		final String sql = "SELECT " + COLUMNS
			+ " FROM adempiere.aj_processexecution"
			+ " WHERE ad_client_id=? AND ad_process_id=? "
			+ (companyScope ? "" : "AND ad_user_id=? ")
			+ "AND status IN " + ACTIVE_STATUSES
			+ " ORDER BY aj_processexecution_id DESC LIMIT 1";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setQueryTimeout(5);
			statement.setInt(1, clientId);
			statement.setInt(2, processId);
			// In company scope the user filter and its placeholder are absent, so index 3 must
			// stay unbound.
			if (!companyScope) {
				statement.setInt(3, userId);
			}
			try (ResultSet row = statement.executeQuery()) {
				return row.next() ? read(row) : null;
			}
		}
	}	// findActive

	private static int activeCount(final Connection connection)
		throws SQLException {

		final String sql = "SELECT COUNT(*) "
			+ "FROM adempiere.aj_processexecution "
			+ "WHERE status IN " + ACTIVE_STATUSES;
		try (PreparedStatement statement = connection.prepareStatement(sql);
			ResultSet row = statement.executeQuery()) {
			if (row.next()) {
				return row.getInt(1);
			}
		}
		throw new SQLException("El conteo global no devolvió resultado.");
	}	// activeCount

	/**
	 * Blocking transaction-scoped lock on the fixed key pair, released only by commit or rollback,
	 * so it needs autocommit off as openTransaction sets it.
	 */
	static void acquireGlobalMutex(final Connection connection)
		throws SQLException {

		try (PreparedStatement statement = connection.prepareStatement(
			"SELECT pg_advisory_xact_lock(?,?)")) {
			statement.setInt(1, LOCK_NAMESPACE);
			statement.setInt(2, LOCK_KEY);
			statement.execute();
		}
	}	// acquireGlobalMutex

	/**
	 * Prepares a borrowed connection for one transaction: autocommit off, then set_config with
	 * is_local true for a 5000 ms statement_timeout and a 1000 ms lock_timeout that end with the
	 * transaction. A setup failure rolls back and closes before rethrowing, so callers only
	 * receive a ready connection.
	 */
	static Connection openTransaction() throws SQLException {

		final Connection connection =
			ExecutionResources.borrowCoordinationConnection();
		// A null connection becomes SQLException so the callers' SQL handlers run.
		if (connection == null) {
			throw new SQLException("No se obtuvo una conexión de escritura.");
		}
		try {
			connection.setAutoCommit(false);
			try (PreparedStatement limits = connection.prepareStatement(
				"SELECT set_config('statement_timeout','5000',true), "
					+ "set_config('lock_timeout','1000',true)")) {
				limits.setQueryTimeout(5);
				limits.execute();
			}
			return connection;
		} catch (final SQLException failure) {
			rollbackQuietly(connection);
			closeQuietly(connection);
			throw failure;
		}
	}	// openTransaction

	/**
	 * Reads by position in COLUMNS order. started_at and deadline_at must be non-null; a null
	 * jvm_pid reads as 0 and a null recovery_fenced as false, and both make ownerProvenDead refuse
	 * the row.
	 */
	static Lease read(final ResultSet row) throws SQLException {

		final Timestamp cancel = row.getTimestamp(11);
		final Timestamp finished = row.getTimestamp(12);
		return new Lease(row.getLong(1), UUID.fromString(row.getString(2)),
			row.getInt(3), row.getInt(4), row.getInt(5), row.getInt(6),
			row.getString(7), row.getTimestamp(8).toInstant(),
			row.getTimestamp(9).toInstant(), row.getString(10),
			cancel == null ? null : cancel.toInstant(),
			finished == null ? null : finished.toInstant(), row.getString(13),
			row.getString(14), row.getString(15), row.getLong(16),
			row.getString(17), row.getInt(18), row.getBoolean(19));
	}	// read

	/**
	 * Order id, token, client, user matches the WHERE clauses of every owner-scoped statement.
	 */
	private static void bindOwner(final PreparedStatement statement,
		final int clientId, final int userId, final long leaseId,
		final UUID token) throws SQLException {

		statement.setLong(1, leaseId);
		statement.setString(2, token.toString());
		statement.setInt(3, clientId);
		statement.setInt(4, userId);
	}	// bindOwner

	private static void validateIdentity(final int clientId,
		final int userId, final int processId, final int pinstanceId) {

		validateActorProcess(clientId, userId, processId);
		if (pinstanceId <= 0) {
			throw new IllegalArgumentException(
				"La instancia de proceso debe ser positiva.");
		}
	}	// validateIdentity

	private static void validateActorProcess(final int clientId,
		final int userId, final int processId) {

		// clientId 0 is allowed, since only negatives are refused; userId and processId must be at
		// least 1.
		if (clientId < 0 || userId <= 0 || processId <= 0) {
			throw new IllegalArgumentException(
				"Cliente, usuario y proceso no forman una identidad válida.");
		}
	}	// validateActorProcess

	private static void validateOwner(final int clientId,
		final int userId, final long leaseId, final UUID token) {

		// Same rule for client and user, plus a positive lease id and a non-null token.
		if (clientId < 0 || userId <= 0 || leaseId <= 0L
			|| token == null) {
			throw new IllegalArgumentException(
				"La identidad de propiedad de la reserva no es válida.");
		}
	}	// validateOwner

	private static String requireText(final String value,
		final String label, final int maxLength) {

		// Length is checked after trimming: "  node1 " passes and is returned as "node1".
		if (value == null || value.trim().isEmpty()
			|| value.trim().length() > maxLength) {
			throw new IllegalArgumentException("El " + label
				+ " es obligatorio y admite hasta " + maxLength
				+ " caracteres.");
		}
		return value.trim();
	}	// requireText

	/**
	 * Characters other than letters, digits, dot, underscore and hyphen become underscores, the
	 * host is cut to 80 characters and a random UUID is appended; "app server" becomes
	 * "app_server-" plus 36 UUID characters, at most 117 in total, within the 120 that requireText
	 * allows.
	 */
	private static String createServerName() {

		String host = "eureka";
		try {
			final String candidate = InetAddress.getLocalHost().getHostName();
			if (candidate != null && !candidate.trim().isEmpty()) {
				host = candidate.trim().replaceAll("[^A-Za-z0-9._-]", "_");
			}
		} catch (final UnknownHostException keepDefault) {
			// Se conserva el nombre predeterminado; el sufijo aleatorio distingue la JVM.
		}
		if (host.length() > 80) {
			host = host.substring(0, 80);
		}
		return host + "-" + UUID.randomUUID().toString();
	}	// createServerName

	/**
	 * Wraps the SQL error in an unchecked AdempiereException with a user-facing message, keeping
	 * the cause.
	 */
	private static AdempiereException databaseFailure(
		final String message, final SQLException failure) {

		return new AdempiereException(message, failure);
	}	// databaseFailure

	/**
	 * Accepts null so handlers can call it before a connection exists; a failing rollback is
	 * swallowed so the original exception propagates.
	 */
	private static void rollbackQuietly(final Connection connection) {

		if (connection == null) {
			return;
		}
		try {
			connection.rollback();
		} catch (final SQLException keepFailure) {
			// Se conserva el fallo original.
		}
	}	// rollbackQuietly

	/**
	 * Accepts null for the same reason; a close failure is swallowed so it cannot replace the
	 * result or the original error.
	 */
	private static void closeQuietly(final Connection connection) {

		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (final SQLException closed) {
			// Cierre defensivo.
		}
	}	// closeQuietly

	/**
	 * Copia inmutable de una reserva de ejecución.
	 */
	public static final class Lease {

		public final long id;
		/**
		 * Must be presented with id for every owner operation; a new lease gets a new token even
		 * for the same instance.
		 */
		public final UUID token;
		public final int clientId;
		public final int userId;
		public final int processId;
		public final int pinstanceId;
		public final String serverName;
		public final Instant startedAt;
		public final Instant deadlineAt;
		/**
		 * One of ACTIVE, CANCEL_REQUESTED, FINISHED or INTERRUPTED as written by this class.
		 */
		public final String status;
		public final Instant cancelRequestedAt;
		public final Instant finishedAt;
		public final String hostIdentity;
		public final String installationIdentity;
		public final String processNamespace;
		public final long jvmPid;
		public final String jvmStartedExact;
		public final int fenceProtocol;
		/**
		 * Decided at insert from the process definition; false rows are never recovered or
		 * interrupted here.
		 */
		public final boolean recoveryFenced;

		/**
		 * Built only by read, so every instance mirrors a database row at the moment it was read.
		 */
		private Lease(final long id, final UUID token,
			final int clientId, final int userId, final int processId,
			final int pinstanceId,
			final String serverName, final Instant startedAt,
			final Instant deadlineAt, final String status,
			final Instant cancelRequestedAt, final Instant finishedAt,
			final String hostIdentity, final String installationIdentity,
			final String processNamespace, final long jvmPid,
			final String jvmStartedExact, final int fenceProtocol,
			final boolean recoveryFenced) {

			super();
			this.id = id;
			this.token = token;
			this.clientId = clientId;
			this.userId = userId;
			this.processId = processId;
			this.pinstanceId = pinstanceId;
			this.serverName = serverName;
			this.startedAt = startedAt;
			this.deadlineAt = deadlineAt;
			this.status = status;
			this.cancelRequestedAt = cancelRequestedAt;
			this.finishedAt = finishedAt;
			this.hostIdentity = hostIdentity;
			this.installationIdentity = installationIdentity;
			this.processNamespace = processNamespace;
			this.jvmPid = jvmPid;
			this.jvmStartedExact = jvmStartedExact;
			this.fenceProtocol = fenceProtocol;
			this.recoveryFenced = recoveryFenced;
		}	// Lease

		/**
		 * Evalúa el vencimiento respecto de un instante dado.
		 *
		 * @param now instante de evaluación
		 * @return true cuando el instante alcanzó o superó el plazo
		 */

		public boolean isExpired(final Instant now) {

			if (now == null) {
				throw new IllegalArgumentException(
					"El instante de evaluación es obligatorio.");
			}
			// At the exact deadline the lease counts as expired: deadline 10:00 and now 10:00
			// gives true.
			return !now.isBefore(deadlineAt);
		}	// isExpired

		public boolean isFinished() {

			// Needs both a finish time and a terminal status; a CANCEL_REQUESTED row has neither.
			return finishedAt != null
				&& ("FINISHED".equals(status) || isInterrupted());
		}	// isFinished

		public boolean isInterrupted() {

			return "INTERRUPTED".equals(status);
		}	// isInterrupted
	}	// Lease

	/**
	 * Rechazo de admisión por duplicado o por capacidad.
	 */
	public static final class Busy extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * The blocking lease for a duplicate; null for capacity and lock-contention rejections.
		 */
		public final Lease previous;
		/**
		 * True only for the capacity rejection.
		 */
		private final boolean globalLimit;

		private Busy(final String message, final Lease previous,
			final boolean globalLimit) {

			super(message);
			this.previous = previous;
			this.globalLimit = globalLimit;
		}	// Busy

		public boolean isGlobalLimit() {

			return globalLimit;
		}	// isGlobalLimit

		private static Busy alreadyRunning(final Lease previous) {

			return new Busy("El usuario ya tiene este proceso en ejecución.",
				previous, false);
		}	// alreadyRunning

		private static Busy globalLimit(final int limit) {

			// The message shows the configured limit, not the number of rows counted.
			return new Busy(
				"En este momento hay " + limit + " procesos en ejecución. "
					+ "Para mantener una respuesta estable, espera unos "
					+ "segundos y vuelve a intentarlo.",
				null, true);
		}	// globalLimit
	}	// Busy
}	// ProcessExecutionLease
