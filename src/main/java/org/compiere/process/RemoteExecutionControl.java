/*
 * Runs a process call that a client hands to a remote server under an execution lease, and tracks
 * it until its database row confirms it has stopped. prepare checks the server's capability,
 * attaches a Request to the ProcessInfo and inserts a PENDING participant row. On the server,
 * execute re-checks identity, lease, role and target, then admits the call into ACTIVE. It claims
 * the row as RUNNING and runs the work inside a bound resource scope. Supervision callbacks scan
 * ACTIVE to request cancellation, interrupt the worker, and mark rows STOPPED. An entry leaves
 * ACTIVE only once that stop is confirmed.
 */
package org.compiere.process;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.interfaces.Server;
import org.compiere.model.MProcess;
import org.compiere.model.MRole;
import org.compiere.util.CLogger;
import org.compiere.util.Env;
import org.compiere.util.EurekaLogContext;

/** Identidad remota verificable y parada operativa ligada a una reserva. */
public final class RemoteExecutionControl {

	/** Requests attached to process calls, held weakly (the 3.9.4 ProcessInfo has no slot for one). */
	private static final Map<ProcessInfo, Request> ATTACHED =
			java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

	/**
	 * prepare accepts a server only if its status contains this value with a semicolon on each
	 * side.
	 */
	public static final String CAPABILITY = "EUREKA_EXECUTION_V1";

	private static final CLogger LOG = CLogger.getCLogger(RemoteExecutionControl.class);
	/**
	 * Entries are keyed by callId and stay until cleanup confirms the row is STOPPED. The size
	 * checked against configuredGlobalLimit therefore counts calls not yet confirmed stopped, not
	 * only calls still running.
	 */
	private static final Map<UUID, Running> ACTIVE = new ConcurrentHashMap<>();
	/**
	 * Only shutdown sets this, and nothing here clears it, so once set no new call is admitted.
	 */
	private static final AtomicBoolean STOPPING = new AtomicBoolean();
	/**
	 * Guards admission checks, lazy pool creation and the shutdown-hook field as one unit.
	 */
	private static final Object ADMISSION = new Object();
	private static boolean workersStarted;
	/**
	 * Each kind of action has its own two-thread pool, so a slow action of one kind cannot occupy
	 * the threads of another.
	 */
	private static ThreadPoolExecutor POLL;
	private static ThreadPoolExecutor CANCEL;
	private static ThreadPoolExecutor ABORT;
	private static ThreadPoolExecutor CLEANUP;
	private static Thread jvmShutdownHook;
	private RemoteExecutionControl() {
	}

	/**
	 * Travels with the ProcessInfo to the server. callId is fresh for every Request, so each
	 * prepare creates its own participant row.
	 */
	public static final class Request implements Serializable {
		private static final long serialVersionUID = 1L;
		public final UUID callId = UUID.randomUUID();
		public final UUID token;
		public final long leaseId;
		public final int clientId;
		public final int userId;
		public final int processId;
		public final int pinstanceId;
		public final int roleId;
		public final int orgId;
		public final Instant deadline;

		/**
		 * Role and org come from the caller's context at prepare time; every other identity field
		 * comes from the lease.
		 */
		private Request(ProcessExecutionLease.Lease lease, Properties ctx) {
			token = lease.token;
			this.leaseId = lease.id;
			clientId = lease.clientId;
			userId = lease.userId;
			processId = lease.processId;
			pinstanceId = lease.pinstanceId;
			roleId = Env.getAD_Role_ID(ctx);
			orgId = Env.getAD_Org_ID(ctx);
			deadline = lease.deadlineAt;
		}

		/**
		 * Rebuilt context for when execute receives none. It holds only the four identity keys
		 * that validateIdentity compares.
		 */
		Properties context() {
			Properties ctx = new Properties();
			ctx.setProperty("#AD_Client_ID", Integer.toString(clientId));
			ctx.setProperty("#AD_User_ID", Integer.toString(userId));
			ctx.setProperty("#AD_Role_ID", Integer.toString(roleId));
			ctx.setProperty("#AD_Org_ID", Integer.toString(orgId));
			return ctx;
		}
	}

	/**
	 * Does nothing when the current thread has no lease, which leaves execute on its plain local
	 * path. The capability is checked before anything is attached or written, so a server without
	 * the protocol never receives a request.
	 */
	public static void prepare(Server server, ProcessInfo pi, Properties ctx) {
		if (server == null) {
			throw new AdempiereException("El servidor de procesos no está disponible.");
		}
		ExecutionResources owner = ExecutionResources.current();
		ProcessExecutionLease.Lease current = owner == null ? null : owner.currentLease();
		if (current == null) {
			return;
		}
		try {
			String capability = server.getStatus();
			// For example, status "a;EUREKA_EXECUTION_V1;b" passes, but a status ending in
			// "...;EUREKA_EXECUTION_V1" fails for lack of the trailing semicolon.
			if (capability == null || !capability.contains(";" + CAPABILITY + ";")) {
				throw new AdempiereException("El servidor de procesos requiere el protocolo de cancelación Eureka actualizado.");
			}
			owner.check();
			Request request = new Request(current, ctx);
			validateIdentity(request, pi, ctx);
			owner.retainRemote(request);
			ATTACHED.put(pi, request);
			// node is null, so the nine placeholders are bound from index 1 in bind's order.
			mutate(request, "INSERT INTO adempiere.aj_executionparticipant("
					+ "call_id,execution_id,lease_token,ad_client_id,ad_user_id,"
					+ "ad_process_id,ad_pinstance_id,ad_role_id,ad_org_id,state) VALUES "
					+ "(?::uuid,?,?::uuid,?,?,?,?,?,?,'PENDING')", null);
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible registrar la ejecución remota.", failure);
		}
	}

	/**
	 * Uses three separate transactions. The first inserts a STOPPED row if none exists; the second
	 * moves a PENDING row to STOPPED; the third reads the result. Because the claim in execute
	 * requires PENDING, a stopped row makes any later claim fail. A RUNNING row is left untouched
	 * and yields false.
	 */
	static boolean confirmStopped(Request request) {
		try {
			mutate(request, "INSERT INTO adempiere.aj_executionparticipant("
					+ "call_id,execution_id,lease_token,ad_client_id,ad_user_id,"
					+ "ad_process_id,ad_pinstance_id,ad_role_id,ad_org_id,state,stopped_at) "
					+ "VALUES (?::uuid,?,?::uuid,?,?,?,?,?,?,'STOPPED',CURRENT_TIMESTAMP) "
					+ "ON CONFLICT(call_id) DO NOTHING", null);
			mutate(request, "UPDATE adempiere.aj_executionparticipant "
					+ "SET state='STOPPED',stopped_at=CURRENT_TIMESTAMP WHERE "
					+ "call_id=?::uuid AND execution_id=? AND lease_token=?::uuid AND "
					+ "ad_client_id=? AND ad_user_id=? AND ad_process_id=? AND "
					+ "ad_pinstance_id=? AND ad_role_id=? AND ad_org_id=? AND state='PENDING'", null);
			try (Connection connection = open();
					PreparedStatement statement = connection.prepareStatement(
							"SELECT state='STOPPED' FROM adempiere.aj_executionparticipant "
									+ "WHERE call_id=?::uuid AND execution_id=? AND lease_token=?::uuid "
									+ "AND ad_client_id=? AND ad_user_id=? AND ad_process_id=? "
									+ "AND ad_pinstance_id=? AND ad_role_id=? AND ad_org_id=?")) {
				bind(statement, request);
				statement.setQueryTimeout(5);
				try (ResultSet rows = statement.executeQuery()) {
					// A missing row, or any state other than STOPPED, gives false.
					boolean confirmed = rows.next() && rows.getBoolean(1);
					connection.commit();
					return confirmed;
				}
			}
		} catch (SQLException | RuntimeException failure) {
			// Any database or runtime failure is logged and reported as unconfirmed, so callers
			// keep retrying.
			LOG.warning("Confirmación remota pendiente para ejecución técnica "
					+ request.leaseId);
			return false;
		}
	}

	/** Reclama, supervisa y confirma la ejecución remota. */
	public static void execute(Properties supplied, ProcessInfo pi,
			String operation, String target, Runnable work) {
		// With no request the work runs directly, with none of the checks below.
		Request request = ATTACHED.get(pi);
		if (request == null) {
			work.run();
			return;
		}
		Properties ctx = supplied == null ? request.context() : supplied;
		validateIdentity(request, pi, ctx);
		ProcessExecutionLease.Lease lease = ProcessExecutionLease.getLease(request.clientId,
				request.userId, request.leaseId, request.token);
		// The lease is read again from storage. It must be ACTIVE, for the same process and
		// instance, with the same deadline, and not yet expired.
		if (lease == null || !"ACTIVE".equals(lease.status)
				|| lease.processId != request.processId
				|| lease.pinstanceId != request.pinstanceId
				|| !lease.deadlineAt.equals(request.deadline)
				|| lease.isExpired(Instant.now())) {
			throw new AdempiereException("La reserva remota no está vigente.");
		}
		validatePermission(request, ctx);
		MProcess definition = MProcess.get(ctx, request.processId);
		// JAVA matches the process class name, or the report starter for Jasper processes.
		// WORKFLOW compares decimal text, so workflow 105 matches "105". DATABASE compares the
		// procedure name. Any other operation never matches.
		boolean matches = "JAVA".equals(operation)
				? Objects.equals(definition.getClassname(), target)
						|| (definition.isJasper() && "org.compiere.jr.report.ReportStarter"
								.equals(target))
				: "WORKFLOW".equals(operation)
				? Integer.toString(definition.getAD_Workflow_ID()).equals(target)
				: "DATABASE".equals(operation)
						&& Objects.equals(definition.getProcedureName(), target);
		if (!definition.isActive() || !matches) {
			throw new AdempiereException("La operación remota no coincide con el proceso autorizado.");
		}
		// This early check fails fast before a resource scope is built. The hook is registered
		// under ADMISSION because that method reads and writes jvmShutdownHook without a lock of
		// its own.
		synchronized (ADMISSION) {
			if (STOPPING.get()) {
				throw new AdempiereException("El servidor remoto está cerrando sus ejecuciones.");
			}
			registerJvmShutdownHook();
		}
		// An existing scope on this thread must belong to the same lease id and token.
		ExecutionResources caller = ExecutionResources.current();
		if (caller != null && (caller.currentLease() == null
				|| caller.currentLease().id != request.leaseId
				|| !caller.currentLease().token.equals(request.token))) {
			throw new AdempiereException("El contexto remoto pertenece a otra ejecución.");
		}
		// A fresh scope, or a child of the current one, limited by the request deadline.
		ExecutionResources resources = ExecutionResources.current() == null
				? new ExecutionResources(request.deadline)
				: ExecutionResources.childScope(request.deadline);
		if (resources.currentLease() == null) {
			resources.setLease(lease);
		}
		resources.setLogContext(EurekaLogContext.builder()
				.execution(lease.id, lease.token)
				.process(lease.processId, lease.pinstanceId)
				.actor(request.roleId, request.clientId, request.userId,
						request.orgId)
				.origin(RemoteExecutionControl.class.getName(), "remote-process")
				.runtime(ProcessExecutionLease.getServerName(), "1")
				.build(), 1000L);
		Running running = new Running(request, resources, Thread.currentThread());
		boolean claimed;
		// Rechecked under the lock because shutdown may have begun meanwhile. For example, with a
		// limit of 10 and 10 entries the call is refused. The scope created above is closed on
		// every refusal.
		synchronized (ADMISSION) {
			if (STOPPING.get()
					|| ACTIVE.size() >= ProcessExecutionLease.configuredGlobalLimit()) {
				resources.closeResources();
				throw new AdempiereException("El servidor remoto no admite otra ejecución en este momento.");
			}
			if (ACTIVE.putIfAbsent(request.callId, running) != null) {
				resources.closeResources();
				throw new AdempiereException("La llamada remota ya está ejecutándose.");
			}
			// The pools and hub registrations are created once, by the first admitted call.
			if (!workersStarted) {
				POLL = workers("RemoteProcess-Control");
				CANCEL = workers("RemoteProcess-Cancel");
				ABORT = workers("RemoteProcess-Abort");
				CLEANUP = workers("RemoteProcess-Cleanup");
				workersStarted = true;
				ExecutionSupervisionHub.register("remote-executions",
						RemoteExecutionControl::supervise);
				ExecutionSupervisionHub.registerControl("remote-executions",
						() -> supervise(false));
				ExecutionSupervisionHub.listen();
			}
			claimed = false;
		}
		try {
			// Set before the update, so the finally block treats the call as possibly claimed even
			// if the update throws.
			running.claimAttempted = true;
			// The node name is the first parameter, which shifts the identity bindings by one.
			claimed = mutate(request, "UPDATE adempiere.aj_executionparticipant "
					+ "SET state='RUNNING',started_at=CURRENT_TIMESTAMP,node=? "
					+ "WHERE call_id=?::uuid AND execution_id=? AND lease_token=?::uuid "
					+ "AND ad_client_id=? AND ad_user_id=? AND ad_process_id=? "
					+ "AND ad_pinstance_id=? AND ad_role_id=? AND ad_org_id=? "
					+ "AND state='PENDING'", ProcessExecutionLease.getServerName());
			if (!claimed) {
				throw new AdempiereException("La llamada remota ya fue cancelada o utilizada.");
			}
			running.claimed = true;
			// Cancellation is checked before and after the work. The binding is released before
			// finally runs.
			try (ExecutionResources.Binding binding = resources.bind()) {
				resources.check();
				work.run();
				resources.check();
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible ejecutar el proceso remoto.", failure);
		} finally {
			// Set under the same monitor supervise holds before it interrupts, so the thread
			// cannot be interrupted after it has marked itself stopped.
			synchronized (running) {
				running.stopped = true;
			}
			if (!claimed && !running.claimAttempted) {
				ACTIVE.remove(request.callId, running);
				resources.closeResources();
			} else {
				// If cleanup could not confirm the stop, the entry stays in ACTIVE and supervision
				// is asked to retry.
				cleanup(running);
				if (ACTIVE.containsKey(request.callId)) {
					continueActions();
				}
			}
			// Clears an interrupt raised by supervision, but keeps one the thread already had
			// before the call.
			if (!running.initiallyInterrupted && resources.isCancellationRequested()) {
				Thread.interrupted();
			}
		}
	}

	/**
	 * Client, role and org may be 0; every other id must be positive. Context values must match
	 * exactly. The ProcessInfo client and user are compared only when they are set.
	 */
	static void validateIdentity(Request request, ProcessInfo pi, Properties ctx) {
		if (request.callId == null || request.token == null
				|| request.deadline == null || request.leaseId <= 0
				|| request.clientId < 0 || request.userId <= 0
				|| request.processId <= 0 || request.pinstanceId <= 0
				|| request.roleId < 0 || request.orgId < 0
				|| pi.getAD_Process_ID() != request.processId
				|| pi.getAD_PInstance_ID() != request.pinstanceId
				|| Env.getAD_Client_ID(ctx) != request.clientId
				|| Env.getAD_User_ID(ctx) != request.userId
				|| Env.getAD_Role_ID(ctx) != request.roleId
				|| Env.getAD_Org_ID(ctx) != request.orgId
				|| (pi.getAD_Client_ID() != null
						&& pi.getAD_Client_ID().intValue() != request.clientId)
				|| (pi.getAD_User_ID() != null
						&& pi.getAD_User_ID().intValue() != request.userId)) {
			throw new AdempiereException("La identidad del proceso remoto no coincide con su reserva.");
		}
	}

	/**
	 * Two stages. SQL first confirms an active user, role and assignment, with the role owned by
	 * the request's client. MRole then checks process and org access.
	 */
	private static void validatePermission(Request request, Properties ctx) {
		try (Connection connection = open();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT EXISTS(SELECT 1 FROM adempiere.ad_user_roles ur "
								+ "JOIN adempiere.ad_user u ON u.ad_user_id=ur.ad_user_id "
								+ "JOIN adempiere.ad_role r ON r.ad_role_id=ur.ad_role_id "
								+ "WHERE ur.ad_user_id=? AND ur.ad_role_id=? "
								+ "AND ur.isactive='Y' AND u.isactive='Y' "
								+ "AND r.isactive='Y' AND r.ad_client_id=?)")) {
			statement.setInt(1, request.userId);
			statement.setInt(2, request.roleId);
			statement.setInt(3, request.clientId);
			statement.setQueryTimeout(5);
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next() || !rows.getBoolean(1)) {
					throw new AdempiereException("El rol remoto no está autorizado.");
				}
			}
			connection.commit();
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible validar el rol remoto.", failure);
		}
		MRole role = MRole.get(ctx, request.roleId, request.userId, true);
		// A null process access counts as denied.
		if (!Boolean.TRUE.equals(role.getProcessAccess(request.processId))
				|| !role.isOrgAccess(request.orgId, true)) {
			throw new AdempiereException("El rol remoto no tiene permiso sobre el proceso y la organización.");
		}
	}

	/**
	 * Auto-commit is off, so a transaction is open. SET LOCAL keeps the 5s statement and 1s lock
	 * timeouts only until that transaction ends. The borrowed connection is closed if setup fails.
	 */
	private static Connection open() throws SQLException {
		Connection connection = ExecutionResources.borrowCoordinationConnection();
		try {
			connection.setAutoCommit(false);
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			try (Statement statement = connection.createStatement()) {
				statement.setQueryTimeout(5);
				statement.execute("SET LOCAL statement_timeout='5s'");
				statement.execute("SET LOCAL lock_timeout='1s'");
			}
			return connection;
		} catch (SQLException failure) {
			connection.close();
			throw failure;
		}
	}

	/**
	 * Returns true only when exactly one row changed. A non-null node becomes parameter 1.
	 */
	private static boolean mutate(Request request, String sql, String node)
			throws SQLException {
		try (Connection connection = open();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			int offset = 0;
			if (node != null) {
				statement.setString(1, node);
				offset = 1;
			}
			bind(statement, request, offset);
			statement.setQueryTimeout(5);
			boolean changed = statement.executeUpdate() == 1;
			connection.commit();
			return changed;
		}
	}

	private static void bind(PreparedStatement statement, Request request)
			throws SQLException {
		bind(statement, request, 0);
	}

	/**
	 * The SQL placeholders must follow this order. With offset 1, callId goes to index 2 and orgId
	 * to index 10.
	 */
	private static void bind(PreparedStatement statement, Request request, int offset)
			throws SQLException {
		statement.setString(offset + 1, request.callId.toString());
		statement.setLong(offset + 2, request.leaseId);
		statement.setString(offset + 3, request.token.toString());
		statement.setInt(offset + 4, request.clientId);
		statement.setInt(offset + 5, request.userId);
		statement.setInt(offset + 6, request.processId);
		statement.setInt(offset + 7, request.pinstanceId);
		statement.setInt(offset + 8, request.roleId);
		statement.setInt(offset + 9, request.orgId);
	}

	private static void supervise() {
		supervise(true);
	}

	private static void supervise(boolean inspectDeadline) {
		supervise(inspectDeadline, true);
	}

	/**
	 * inspectDeadline is false on control and continuation paths. poll is false from
	 * continueActions, so only the periodic callback queries the lease for cancellation.
	 */
	private static void supervise(boolean inspectDeadline, boolean poll) {
		for (Running running : ACTIVE.values()) {
			if ((inspectDeadline && running.resources.isExpired()) || STOPPING.get()) {
				// During shutdown every entry is cancelled, whether or not it has expired.
				running.resources.requestCancellation();
			}
			if (running.resources.isCancellationRequested()) {
				synchronized (running) {
					if (!running.stopped) {
						running.thread.interrupt();
					}
				}
				// submit skips an action of a kind that is already queued or running for this
				// entry.
				submit(CANCEL, running.cancelling, running.resources::cancel);
				submit(ABORT, running.aborting, running.resources::abortAfterGrace);
				continueActions();
			}
			if (running.stopped) {
				submit(CLEANUP, running.cleaning, () -> cleanup(running));
			} else if (poll && running.claimed) {
				submit(POLL, running.polling, () -> {
					if (ProcessExecutionLease.isCancellationRequested(running.request.clientId,
							running.request.userId, running.request.leaseId,
							running.request.token)) {
						running.resources.requestCancellation();
						continueActions();
					}
				});
			}
		}
		// The pools and hook are torn down only when stopping and ACTIVE is empty. That point may
		// come on a later pass.
		if (STOPPING.get() && ACTIVE.isEmpty()) {
			ExecutionSupervisionHub.unregister("remote-executions");
			POLL.shutdown();
			CANCEL.shutdown();
			ABORT.shutdown();
			CLEANUP.shutdown();
			removeJvmShutdownHook();
		}
	}

	/**
	 * Passes a condition true while any entry is stopped or cancelling, alongside a pass that
	 * neither checks deadlines nor polls.
	 */
	private static void continueActions() {
		ExecutionSupervisionHub.runAction("remote-actions",
				() -> supervise(false, false),
				() -> ACTIVE.values().stream().anyMatch(r -> r.stopped
						|| r.resources.isCancellationRequested()));
	}

	private static void cleanup(Running running) {
		// Does nothing unless the work has stopped and closeResources returns true.
		if (!running.stopped || !running.resources.closeResources()) {
			return;
		}
		try {
			// Tries RUNNING to STOPPED for this node first, and falls back to confirmStopped. The
			// entry is removed only when one of them confirms the stop.
			if (mutate(running.request, "UPDATE adempiere.aj_executionparticipant "
					+ "SET state='STOPPED',stopped_at=CURRENT_TIMESTAMP "
					+ "WHERE node=? AND call_id=?::uuid AND execution_id=? "
					+ "AND lease_token=?::uuid AND ad_client_id=? AND ad_user_id=? "
					+ "AND ad_process_id=? AND ad_pinstance_id=? AND ad_role_id=? "
					+ "AND ad_org_id=? AND state='RUNNING'",
					ProcessExecutionLease.getServerName())
					|| confirmStopped(running.request)) {
				ACTIVE.remove(running.request.callId, running);
			}
		} catch (SQLException failure) {
			LOG.warning("Confirmación STOP pendiente para ejecución técnica "
					+ running.request.leaseId);
		}
	}

	/**
	 * If the pools never started, there is nothing to supervise, so only the hook is removed.
	 * Otherwise every entry is cancelled and a pass runs without deadline checks.
	 */
	public static void shutdown() {
		synchronized (ADMISSION) {
			STOPPING.set(true);
			if (!workersStarted) {
				removeJvmShutdownHook();
				return;
			}
		}
		for (Running running : ACTIVE.values()) {
			running.resources.requestCancellation();
		}
		supervise(false);
		continueActions();
	}

	/**
	 * Called under ADMISSION from execute. The hook stops admission, waits up to 5s in 25ms steps
	 * for ACTIVE to empty, then shuts the hub down.
	 */
	private static void registerJvmShutdownHook() {
			if (jvmShutdownHook != null) {
				return;
			}
			Thread hook = daemon(() -> {
				shutdown();
				long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5L);
				while (!ACTIVE.isEmpty() && System.nanoTime() < until) {
					try {
						Thread.sleep(25L);
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				ExecutionSupervisionHub.shutdown();
			}, "RemoteProcess-JvmShutdown");
			try {
				Runtime.getRuntime().addShutdownHook(hook);
				jvmShutdownHook = hook;
			} catch (IllegalStateException | SecurityException denied) {
				throw new AdempiereException("El nodo remoto no admite un cierre supervisado de procesos.",
						denied);
			}
		}

	private static void removeJvmShutdownHook() {
			synchronized (ADMISSION) {
				Thread hook = jvmShutdownHook;
				// Skipped on the hook's own thread, because removing a hook while the JVM is
				// shutting down throws IllegalStateException.
				if (hook == null || Thread.currentThread() == hook) {
					return;
				}
				try {
					Runtime.getRuntime().removeShutdownHook(hook);
					jvmShutdownHook = null;
				} catch (IllegalStateException ignored) {
					// El nodo está saliendo y la JVM conserva el cierre supervisado.
				} catch (SecurityException denied) {
					LOG.warning("No fue posible retirar el hook técnico de cierre remoto.");
				}
			}
	}

	/**
	 * Two threads and a queue of 40. Extra work is rejected rather than queued without limit, and
	 * submit absorbs the rejection. Idle threads end after 30s.
	 */
	private static ThreadPoolExecutor workers(String name) {
		ThreadPoolExecutor result = new ThreadPoolExecutor(2, 2, 30L,
				TimeUnit.SECONDS, new ArrayBlockingQueue<>(40), runnable -> daemon(runnable, name),
				new ThreadPoolExecutor.AbortPolicy());
		result.allowCoreThreadTimeOut(true);
		return result;
	}

	private static Thread daemon(Runnable runnable, String name) {
		// Stack size 0 means the default, and false stops the thread inheriting inheritable
		// thread-locals from its creator.
		Thread thread = new Thread(null, runnable, name, 0L, false);
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * The pending flag allows at most one queued or running action per entry and kind. It is reset
	 * after the action, or on rejection, so the next pass can submit again.
	 */
	private static void submit(ThreadPoolExecutor executor, AtomicBoolean pending,
			Runnable action) {
		if (!pending.compareAndSet(false, true)) {
			return;
		}
		try {
			executor.execute(() -> {
				try {
					action.run();
				} catch (RuntimeException failure) {
					LOG.warning("Control remoto pendiente.");
				} finally {
					pending.set(false);
				}
			});
		} catch (RejectedExecutionException saturated) {
			pending.set(false);
		}
	}

	/**
	 * Per-call state shared by the executing thread and the supervision threads.
	 */
	private static final class Running {
		final Request request;
		final ExecutionResources resources;
		final Thread thread;
		final boolean initiallyInterrupted;
		final AtomicBoolean polling = new AtomicBoolean();
		final AtomicBoolean cancelling = new AtomicBoolean();
		final AtomicBoolean aborting = new AtomicBoolean();
		final AtomicBoolean cleaning = new AtomicBoolean();
		/**
		 * These flags are volatile because supervision threads read them while the executing
		 * thread writes them.
		 */
		volatile boolean claimed;
		volatile boolean claimAttempted;
		volatile boolean stopped;

		Running(Request request, ExecutionResources resources, Thread thread) {
			this.request = request;
			this.resources = resources;
			this.thread = thread;
			// Records the thread's interrupt flag at construction, which execute later uses to
			// decide whether to clear it.
			initiallyInterrupted = thread.isInterrupted();
		}
	}
}
