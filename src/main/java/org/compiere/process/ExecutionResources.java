/*
 * Ties JDBC connections, child scopes and remote calls opened during one process execution to a
 * shared deadline, cancellation flag and optional lease, so they can all be stopped and released
 * together. An execution is made current on a thread through bind(); while it is current, track()
 * wraps each connection in a proxy whose statements and result sets check cancellation, closing
 * and the deadline before they run. Child scopes register with their parent, inherit its lease and
 * never outlive its deadline. Cancellation, forced abort and closing all work from snapshots of
 * the tracked sets and then recurse into children. setLease and setLogContext must be called
 * before any binding, connection or child exists.
 */
package org.compiere.process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.EurekaJdbcObserver;
import org.compiere.util.EurekaLogContext;
import org.postgresql.PGConnection;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

public final class ExecutionResources {
	/**
	 * Holds the execution bound to each thread; bind() sets it and Binding.close() restores the
	 * previous one.
	 */
	private static final ThreadLocal<ExecutionResources> CURRENT = new ThreadLocal<>();

	public static ExecutionResources current() {
		return CURRENT.get();
	}

	public synchronized ProcessExecutionLease.Lease currentLease() {
		return lease;
	}

	/**
	 * Identity sets are used, so only the same wrapper or child object is found again, whatever
	 * its equals does.
	 */
	private final Set<OwnedConnection> connections = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ExecutionResources> children = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<RemoteExecutionControl.Request> remoteCalls = new HashSet<>();
	private final ExecutionResources parent;
	private final Instant deadline;
	private ProcessExecutionLease.Lease lease;
	/**
	 * Written under the monitor but volatile, so isCancellationRequested and abortAfterGrace can
	 * read it without locking.
	 */
	private volatile boolean cancelled;
	private volatile String progressMessage;
	private volatile String cancellationDetail;
	private volatile long cancellationNanos;
	/**
	 * Number of Binding objects still open; while it is above zero, closeResources refuses to
	 * close and setLease and setLogContext throw.
	 */
	private int bindings;
	/**
	 * Once true it stays true: check() then fails, so no new binding, connection or statement can
	 * start.
	 */
	private boolean closing;
	/**
	 * Accepts a remote request only while not closing and only if its lease id and token match
	 * this execution's lease; a missing lease rejects every request.
	 */
	synchronized void retainRemote(RemoteExecutionControl.Request request) {
		if (closing || lease == null || request.leaseId != lease.id
				|| !request.token.equals(lease.token))
			throw new IllegalStateException("La llamada remota no pertenece a esta ejecución.");
		remoteCalls.add(request);
	}
	/**
	 * Asks for a stop on each pending call from a copy taken under the lock, so confirmStopped
	 * runs without holding this monitor; it returns true only when every call has been confirmed
	 * stopped.
	 */
	private boolean closeRemoteCalls() {
		List<RemoteExecutionControl.Request> pending;
		synchronized (this) {
			pending = new ArrayList<>(remoteCalls);
		}
		for (RemoteExecutionControl.Request request : pending)
			if (RemoteExecutionControl.confirmStopped(request))
				synchronized (this) {
					remoteCalls.remove(request);
				}
		synchronized (this) {
			return remoteCalls.isEmpty();
		}
	}
	/**
	 * Captured from the thread that builds the object, and used by every Binding and statement
	 * unless setLogContext replaces it.
	 */
	private EurekaLogContext.Data logContext = EurekaLogContext.capture().asData();
	private long slowQueryMillis = 1000L;

	public void setProgressMessage(String message) {
		progressMessage = message;
	}

	public String getProgressMessage() {
		return progressMessage;
	}

	public void setCancellationDetail(String detail) {
		cancellationDetail = detail;
	}

	/**
	 * Appends the detail after a space, so reason "A" with detail "B" gives "A B"; a null or blank
	 * detail gives the reason alone.
	 */
	public String cancellationMessage(String reason) {
		String detail = cancellationDetail;
		return detail == null || detail.isBlank() ? reason : reason + ' ' + detail;
	}

	/**
	 * Allowed only before the first binding and before closing starts; the threshold is kept at
	 * least 1, so 0 becomes 1 ms.
	 */
	public synchronized void setLogContext(EurekaLogContext.Data context, long diagnosticMillis) {
		if (bindings != 0 || closing)
			throw new IllegalStateException("La ejecución ya está vinculada.");
		if (context == null)
			throw new IllegalArgumentException("context");
		logContext = context;
		slowQueryMillis = Math.max(1L, diagnosticMillis);
	}

	public ExecutionResources(Instant deadline) {
		this(deadline, null);
	}

	/**
	 * The effective deadline is the earlier of the two: with a parent due at 10:00 and a requested
	 * 10:05, the child gets 10:00. The parent is checked and the child registered while holding
	 * the parent's lock, so a child cannot attach once the parent is cancelled, expired or
	 * closing.
	 */
	private ExecutionResources(Instant deadline, ExecutionResources parent) {
		if (deadline == null)
			throw new IllegalArgumentException("deadline");
		this.parent = parent;
		// A child copies the parent's lease at construction, so the lease must be set on the
		// parent before it creates children.
		lease = parent == null ? null : parent.lease;
		this.deadline = parent != null && parent.deadline.isBefore(deadline) ? parent.deadline : deadline;
		if (parent == null)
			return;
		synchronized (parent) {
			try {
				parent.check();
			} catch (SQLException cancelled) {
				throw new AdempiereException(cancelled);
			}
			parent.children.add(this);
		}
	}

	/**
	 * The lease can be set only once, and only before any binding, connection or child exists,
	 * because acquireFence and child scopes read it as they are created.
	 */
	public synchronized void setLease(ProcessExecutionLease.Lease lease) {
		if (lease == null || bindings != 0 || !connections.isEmpty()
				|| !children.isEmpty() || closing || this.lease != null)
			throw new IllegalStateException("La reserva debe asociarse antes de iniciar recursos.");
		this.lease = lease;
	}

	public static ExecutionResources childScope(Instant deadline) {
		// With no execution bound to this thread the parent is null, and the result is an
		// independent root scope.
		return new ExecutionResources(deadline, CURRENT.get());
	}

	/** Obtains a connection outside the tracking of the execution bound to this thread. */
	public static Connection borrowCoordinationConnection() {
		// The thread-local is cleared during the call, so current() returns null while the
		// connection is obtained; the owner is put back in finally even if the call throws.
		ExecutionResources owner = CURRENT.get();
		CURRENT.remove();
		try {
			return DB.getConnectionRW();
		} finally {
			if (owner != null)
				CURRENT.set(owner);
		}
	}

	/**
	 * Binding is allowed when no execution, this one, or this one's parent is current; any other
	 * execution on the thread is rejected. The counter is raised under the lock so it cannot race
	 * with closeResources setting closing.
	 */
	public Binding bind() {
		ExecutionResources previous = CURRENT.get();
		if (previous != null && previous != this && previous != parent)
			throw new IllegalStateException("Ya existe otra ejecución asociada al hilo.");
		synchronized (this) {
			if (closing)
				throw new IllegalStateException("La ejecución ya está cerrando sus recursos.");
			bindings++;
		}
		CURRENT.set(this);
		return new Binding(previous);
	}

	public final class Binding implements AutoCloseable {
		/**
		 * Initialised when the Binding is built, so the log context is bound on the binding thread
		 * at the moment bind() returns.
		 */
		private final EurekaLogContext.Scope logging = EurekaLogContext.bind(logContext);
		private final ExecutionResources previous;
		private final Thread thread = Thread.currentThread();
		private boolean closed;

		private Binding(ExecutionResources previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			if (closed)
				return;
			// Bindings must be closed on their own thread and in reverse order: if a nested
			// binding is still current, this one throws and stays open.
			if (Thread.currentThread() != thread || CURRENT.get() != ExecutionResources.this) {
				throw new IllegalStateException("El contexto de ejecución debe cerrarse en su hilo.");
			}
			closed = true;
			logging.close();
			if (previous == null)
				CURRENT.remove();
			else
				CURRENT.set(previous);
			synchronized (ExecutionResources.this) {
				bindings--;
			}
		}
	}

	/**
	 * A null connection is passed through as null; with no bound execution the connection is only
	 * observed, not tracked. Otherwise the wrapper is registered first, so a failing check or
	 * fence can remove it again through its close path.
	 */
	public static Connection track(Connection connection) {
		ExecutionResources owner = CURRENT.get();
		if (connection == null)
			return null;
		if (owner == null)
			return EurekaJdbcObserver.observe(connection);
		OwnedConnection owned = owner.new OwnedConnection(connection);
		synchronized (owner) {
			owner.connections.add(owned);
		}
		try {
			owner.check();
			// The fence runs only when a lease is set; on any failure the wrapper is closed and
			// the error is rethrown, with any close failure attached as suppressed.
			owned.acquireFence();
			return owned.proxy;
		} catch (SQLException failure) {
			try {
				owned.close();
			} catch (SQLException close) {
				failure.addSuppressed(close);
			}
			throw new AdempiereException(failure);
		} catch (RuntimeException failure) {
			try {
				owned.close();
			} catch (SQLException close) {
				failure.addSuppressed(close);
			}
			throw failure;
		}
	}

	/**
	 * Parents are checked first, so a closing, cancelled or expired ancestor fails every
	 * descendant; all three cases report SQL state 57014.
	 */
	public synchronized void check() throws SQLException {
		if (parent != null)
			parent.check();
		if (closing)
			throw new SQLException("La ejecución está cerrando sus recursos.", "57014");
		if (cancelled)
			throw new SQLException("La ejecución tiene una cancelación pendiente.", "57014");
		if (!Instant.now().isBefore(deadline))
			throw new SQLTimeoutException("Se alcanzó el tiempo máximo de ejecución.", "57014");
	}

	public synchronized boolean isBound() {
		return bindings > 0;
	}

	public boolean isCancellationRequested() {
		return cancelled;
	}

	public boolean isExpired() {
		return !Instant.now().isBefore(deadline);
	}

	/**
	 * The timestamp is taken only on the first request, so repeated calls do not restart the grace
	 * period used by abortAfterGrace. Children are visited from a copy, outside this lock.
	 */
	public void requestCancellation() {
		synchronized (this) {
			if (!cancelled) {
				cancellationNanos = System.nanoTime();
				cancelled = true;
			}
		}
		for (ExecutionResources child : childSnapshot())
			child.requestCancellation();
	}

	/**
	 * Beyond setting the flag, asks the driver to cancel statements still open on every tracked
	 * connection, then repeats this in the children.
	 */
	public void cancel() {
		requestCancellation();
		for (OwnedConnection connection : snapshot())
			connection.cancel();
		for (ExecutionResources child : childSnapshot())
			child.cancel();
	}

	/** Aborts the physical connections once three seconds have passed since cancellation was requested. */
	public void abortAfterGrace() {
		// Returns without doing anything until cancellation was requested and the nanoTime
		// difference reaches the limit; each child applies its own timestamp.
		if (!cancelled || System.nanoTime() - cancellationNanos < 3_000_000_000L)
			return;
		for (OwnedConnection connection : snapshot())
			connection.abort();
		for (ExecutionResources child : childSnapshot())
			child.abortAfterGrace();
	}

	/**
	 * Returns false without doing anything while any binding is open. Children are closed first; a
	 * connection that fails to close is logged and stays tracked, so the result is false and a
	 * later call can retry. The scope leaves its parent only after everything has closed.
	 */
	public boolean closeResources() {
		synchronized (this) {
			if (bindings > 0)
				return false;
			closing = true;
		}
		for (ExecutionResources child : childSnapshot())
			child.closeResources();
		for (OwnedConnection connection : snapshot()) {
			try {
				connection.close();
			} catch (SQLException failure) {
				CLogger.getCLogger(ExecutionResources.class).log(
						Level.WARNING, "No fue posible cerrar un recurso de ejecución", failure);
			}
		}
		boolean remoteStopped = closeRemoteCalls();
		boolean closed;
		synchronized (this) {
			closed = connections.isEmpty() && children.isEmpty() && remoteStopped;
		}
		if (closed && parent != null)
			synchronized (parent) {
				parent.children.remove(this);
			}
		return closed;
	}

	/**
	 * Copies are taken under the lock so callers can iterate while connections and children remove
	 * themselves.
	 */
	private synchronized ArrayList<OwnedConnection> snapshot() {
		return new ArrayList<>(connections);
	}

	private synchronized ArrayList<ExecutionResources> childSnapshot() {
		return new ArrayList<>(children);
	}

	/**
	 * Unwraps reflection failures so callers see the driver's own SQLException or runtime
	 * exception instead of InvocationTargetException.
	 */
	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException failure) {
			throw failure.getCause();
		}
	}

	/**
	 * Wraps one physical connection. The read lock is held during every delegated call and the
	 * write lock only inside close, so close waits for calls in flight and no call overlaps the
	 * final physical close.
	 */
	private final class OwnedConnection {
		private final Connection physical;
		private final Connection proxy;
		private final Set<Statement> statements = Collections.newSetFromMap(new IdentityHashMap<>());
		private volatile boolean closed;
		private volatile boolean returning;
		private volatile boolean discardRequested;
		private boolean fenced;
		private final int backendPid;
		private final ReentrantReadWriteLock lifetime =
				new ReentrantReadWriteLock();

		/**
		 * The backend PID stays 0 when the connection is not a PostgreSQL connection or the lookup
		 * fails; it is used only for log context and observation.
		 */
		private OwnedConnection(Connection physical) {
			this.physical = physical;
			int pid = 0;
			try {
				if (physical.isWrapperFor(PGConnection.class))
					pid = physical.unwrap(PGConnection.class).getBackendPID();
			} catch (SQLException | RuntimeException ignored) {
			}
			backendPid = pid;
			proxy = (Connection) Proxy.newProxyInstance(ExecutionResources.class.getClassLoader(),
					new Class[] { Connection.class },
					(object, method, args) -> invoke(method, args));
		}

		/**
		 * Requires an idle PostgreSQL transaction; any other state, or a driver that cannot report
		 * it, fails before anything changes. The fence is taken under READ COMMITTED, and fenced
		 * is set before acquiring so that close releases it even after a partial failure.
		 */
		private void acquireFence() throws SQLException {
			if (lease == null)
				return;
			if (!physical.isWrapperFor(BaseConnection.class)
					|| physical.unwrap(BaseConnection.class).getTransactionState()
					!= TransactionState.IDLE)
				throw new SQLException("La conexión de ejecución ya tiene una transacción o no permite verificarla.");
			boolean autoCommit = physical.getAutoCommit();
			int isolation = physical.getTransactionIsolation();
			Throwable failure = null;
			try {
				if (isolation != Connection.TRANSACTION_READ_COMMITTED)
					physical.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				fenced = true;
				ProcessExecutionLease.acquireFence(physical, lease);
				ProcessExecutionLease.validateFence(physical, lease);
			} catch (SQLException | RuntimeException exception) {
				failure = exception;
				throw exception;
			} finally {
				// Restore the connection state; if that fails the connection is discarded.
				try {
					// Rolls back to end the fence transaction when auto-commit is off, and
					// restores the original isolation; if that fails the physical connection is
					// aborted.
					if (!autoCommit)
						physical.rollback();
					if (isolation != Connection.TRANSACTION_READ_COMMITTED)
						physical.setTransactionIsolation(isolation);
				} catch (SQLException | RuntimeException restoration) {
					try {
						physical.abort(Runnable::run);
					} catch (SQLException abort) {
						restoration.addSuppressed(abort);
					}
					// A restoration failure is thrown only when the fence itself succeeded;
					// otherwise it is attached to the original failure.
					if (failure == null)
						throw restoration;
					failure.addSuppressed(restoration);
				}
			}
		}

		/**
		 * Fails on execution cancellation, expiry or closing, and also once this connection has
		 * started returning.
		 */
		private void checkUsable() throws SQLException {
			check();
			if (returning || closed)
				throw new SQLException("La conexión de ejecución está cerrando.");
		}

		private Object invoke(Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if ("equals".equals(name))
				return proxy == args[0];
			if ("hashCode".equals(name))
				return System.identityHashCode(proxy);
			if ("close".equals(name)) {
				close();
				return null;
			}
			// Marks the connection for discard, then falls through so the call still reaches the
			// physical connection; close later takes the discard path.
			if ("abort".equals(name))
				discardRequested = true;
			if ("isClosed".equals(name)) {
				synchronized (this) {
					return closed || physical.isClosed();
				}
			}
			// Unwrapping succeeds only to interfaces the proxy itself implements; anything else
			// throws, so callers cannot get the physical connection past the tracking.
			if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(proxy))
				return proxy;
			if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(proxy))
				return true;
			if ("unwrap".equals(name))
				throw new SQLException("No se permite extraer una conexión sin control de ejecución.");
			if ("isWrapperFor".equals(name))
				return false;
			if ("setSavepoint".equals(name) || "releaseSavepoint".equals(name))
				check();
			// Each metadata call runs under the read lock after checkUsable; result sets it
			// returns are wrapped and their statements tracked, so cancel reaches them too.
			if ("getMetaData".equals(name)) {
				DatabaseMetaData metadata = physical.getMetaData();
				return Proxy.newProxyInstance(ExecutionResources.class.getClassLoader(),
						new Class[] { DatabaseMetaData.class },
						(object, operation, parameters) -> {
							if ("equals".equals(operation.getName()))
								return object == parameters[0];
							if ("hashCode".equals(operation.getName()))
								return System.identityHashCode(object);
							if ("getConnection".equals(operation.getName()))
								return proxy;
							if ("unwrap".equals(operation.getName()) && ((Class<?>) parameters[0]).isInstance(object))
								return object;
							if ("unwrap".equals(operation.getName()))
								throw new SQLException("Metadatos bajo control de ejecución.");
							if ("isWrapperFor".equals(operation.getName()))
								return ((Class<?>) parameters[0]).isInstance(object);
							lifetime.readLock().lock();
							try {
								checkUsable();
								Object result = call(metadata, operation, parameters);
								if (!(result instanceof ResultSet rows))
									return result;
								Statement rowStatement = rows.getStatement();
								if (rowStatement != null)
									synchronized (this) {
										statements.add(rowStatement);
									}
								return wrapResultSet(rows, rowStatement == null ? null
										: wrapStatement(rowStatement, null));
							} finally {
								lifetime.readLock().unlock();
							}
						});
			}
			// Committing, including turning auto-commit on, is refused after cancellation, expiry
			// or closing. Rollback goes through the generic path below and checks only closing.
			if ("commit".equals(name) || ("setAutoCommit".equals(name) && Boolean.TRUE.equals(args[0]))) {
				lifetime.readLock().lock();
				try {
					checkUsable();
					return call(physical, method, args);
				} finally {
					lifetime.readLock().unlock();
				}
			}
			// New statements are tracked before being returned, so cancel() can reach them; the
			// first String argument, if present, gives the SQL fingerprint.
			if ("createStatement".equals(name) || "prepareStatement".equals(name) || "prepareCall".equals(name)) {
				lifetime.readLock().lock();
				try {
					checkUsable();
					if (closed)
						throw new SQLException("Conexión de ejecución cerrada.");
					Statement statement = (Statement) call(physical, method, args);
					synchronized (this) {
						statements.add(statement);
					}
					return wrapStatement(statement,
							args != null && args.length > 0 && args[0] instanceof String sql
							? EurekaJdbcObserver.fingerprint(sql) : null);
				} finally {
					lifetime.readLock().unlock();
				}
			}
			// Every other call checks only closing, not cancellation or the deadline.
			lifetime.readLock().lock();
			try {
				if (returning || closed)
					throw new SQLException("La conexión de ejecución está cerrando.");
				return call(physical, method, args);
			} finally {
				lifetime.readLock().unlock();
			}
		}

		/**
		 * The proxy implements the most specific statement interface, so casts to
		 * PreparedStatement or CallableStatement keep working. lastFingerprint starts from the
		 * prepared SQL and is replaced by any SQL passed to execute.
		 */
		private Object wrapStatement(Statement statement, String preparedFingerprint) {
			AtomicReference<String> lastFingerprint =
					new AtomicReference<>(preparedFingerprint);
			Class<?> type = statement instanceof CallableStatement ? CallableStatement.class
					: statement instanceof PreparedStatement ? PreparedStatement.class
							: Statement.class;
			return Proxy.newProxyInstance(ExecutionResources.class.getClassLoader(), new Class[] { type },
					(object, method, args) -> {
						String name = method.getName();
						if ("equals".equals(name))
							return object == args[0];
						if ("hashCode".equals(name))
							return System.identityHashCode(object);
						if ("getConnection".equals(name))
							return proxy;
						// The statement leaves the tracked set only if the driver reports it
						// closed.
						if ("close".equals(name)) {
							lifetime.readLock().lock();
							try {
								statement.close();
								if (statement.isClosed())
									synchronized (this) {
										statements.remove(statement);
									}
								return null;
							} finally {
								lifetime.readLock().unlock();
							}
						}
						if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(object))
							return object;
						if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(object))
							return true;
						if ("unwrap".equals(name))
							throw new SQLException("No se permite extraer una sentencia sin control de ejecución.");
						if ("isWrapperFor".equals(name))
							return false;
						// Limit the query timeout to the time left before the deadline.
						if (name.startsWith("execute") || "getMoreResults".equals(name)) {
							check();
							long millis = Duration.between(Instant.now(), deadline).toMillis();
							// Rounds the remaining time up to whole seconds, at least 1: 1500 ms
							// left gives 2 s, and an elapsed deadline gives 1. An existing timeout
							// of 5 s becomes 2 s, and no timeout (0) becomes 2 s.
							int seconds = (int) Math.min(Integer.MAX_VALUE,
									Math.max(1L, (millis + 999L) / 1000L));
							int existing = statement.getQueryTimeout();
							statement.setQueryTimeout(existing > 0 ? Math.min(existing, seconds) : seconds);
						}
						boolean executing = name.startsWith("execute") || "getMoreResults".equals(name);
						if (executing && args != null && args.length > 0 && args[0] instanceof String sql)
							lastFingerprint.set(EurekaJdbcObserver.fingerprint(sql));
						String statementFingerprint = executing ? lastFingerprint.get() : null;
						// Execution calls run with a log context carrying the backend PID and
						// fingerprint, and are measured against slowQueryMillis.
						EurekaLogContext.Data statementContext = executing
								? logContext.withBackend(backendPid, statementFingerprint) : null;
						Object result;
						lifetime.readLock().lock();
						try (
								EurekaLogContext.Scope ignored = executing
										? EurekaLogContext.bind(statementContext) : null;
								EurekaJdbcObserver.Call observation = executing
										? EurekaJdbcObserver.begin(statementContext, backendPid, statementFingerprint,
												slowQueryMillis) : null) {
							if (executing)
								checkUsable();
							result = call(statement, method, args);
						} finally {
							lifetime.readLock().unlock();
						}
						// Result sets report the statement proxy as their statement, not the
						// driver's statement.
						if (result instanceof ResultSet)
							return wrapResultSet((ResultSet) result, object);
						return result;
					});
		}

		/**
		 * Cursor movement and row changes also check cancellation and the deadline; getters check
		 * only that the connection is not closing.
		 */
		private Object wrapResultSet(ResultSet rows, Object statement) {
			return Proxy.newProxyInstance(ExecutionResources.class.getClassLoader(),
					new Class[] { ResultSet.class },
					(object, method, args) -> {
						String name = method.getName();
						if ("equals".equals(name))
							return object == args[0];
						if ("hashCode".equals(name))
							return System.identityHashCode(object);
						if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(object))
							return object;
						if ("unwrap".equals(name))
							throw new SQLException("No se permite extraer resultados sin control de ejecución.");
						if ("isWrapperFor".equals(name))
							return ((Class<?>) args[0]).isInstance(object);
						if ("getStatement".equals(name))
							return statement;
						if ("next".equals(name) || "previous".equals(name) || "absolute".equals(name)
								|| "relative".equals(name) || "first".equals(name) || "last".equals(name)
								|| "beforeFirst".equals(name) || "afterLast".equals(name)
								|| name.startsWith("update") || "insertRow".equals(name)
								|| "deleteRow".equals(name) || "refreshRow".equals(name))
							check();
						lifetime.readLock().lock();
						try {
							if (returning || closed)
								throw new SQLException("La conexión de ejecución está cerrando.");
							return call(rows, method, args);
						} finally {
							lifetime.readLock().unlock();
						}
					});
		}

		/**
		 * Holding the read lock keeps close from finishing during the loop; errors and already
		 * closed statements are skipped.
		 */
		private void cancel() {
			lifetime.readLock().lock();
			try {
				if (closed)
					return;
				ArrayList<Statement> current;
				synchronized (this) {
					current = new ArrayList<>(statements);
				}
				for (Statement statement : current)
					try {
						if (!statement.isClosed())
							statement.cancel();
					} catch (SQLException ignored) {
					}
			} finally {
				lifetime.readLock().unlock();
			}
		}

		/**
		 * tryLock keeps a closing writer from blocking the abort caller; if the lock is
		 * unavailable this round does nothing.
		 */
		private void abort() {
			if (!lifetime.readLock().tryLock())
				return;
			try {
				if (closed)
					return;
				discardRequested = true;
				physical.abort(Runnable::run);
			} catch (SQLException failure) {
				CLogger.getCLogger(ExecutionResources.class).log(Level.WARNING,
						"No fue posible abortar un recurso de ejecución", failure);
			} finally {
				lifetime.readLock().unlock();
			}
		}

		/**
		 * returning rejects new calls at once; taking the write lock then waits for calls already
		 * in flight.
		 */
		private void close() throws SQLException {
			if (closed)
				return;
			returning = true;
			// Wait for in-flight calls, then downgrade to a read lock.
			lifetime.writeLock().lock();
			try {
				lifetime.readLock().lock();
			} finally {
				lifetime.writeLock().unlock();
			}
			try {
				if (closed)
					return;
				// A discarded connection is aborted at the PostgreSQL base connection and must
				// report closed; otherwise an exception leaves it tracked so closeResources
				// returns false.
				if (discardRequested) {
					if (!physical.isClosed()) {
						Connection backend = physical.isWrapperFor(BaseConnection.class)
								? physical.unwrap(BaseConnection.class) : physical;
						if (!backend.isClosed())
							backend.abort(Runnable::run);
						if (!backend.isClosed())
							throw new SQLException("La desconexión física del recurso descartado sigue pendiente.");
						if (!physical.isClosed())
							physical.close();
					}
					confirmClosed();
					if (!closed)
						throw new SQLException("El cierre de la conexión descartada sigue pendiente.");
					return;
				}
				// The open transaction is rolled back before the fence is released and the
				// connection is closed.
				if (!physical.isClosed() && !physical.getAutoCommit())
					physical.rollback();
				if (!physical.isClosed() && fenced) {
					try {
						// If the fence cannot be released, the physical connection is aborted so
						// the fence is not left on a connection that could be reused.
						ProcessExecutionLease.releaseFence(physical, lease);
					} catch (SQLException failure) {
						try {
							physical.abort(Runnable::run);
						} catch (SQLException abort) {
							failure.addSuppressed(abort);
						}
						confirmClosed();
						throw failure;
					}
					fenced = false;
				}
			} finally {
				lifetime.readLock().unlock();
			}
			// The write lock is taken again so that no other call runs during the physical close.
			lifetime.writeLock().lock();
			try {
				if (closed)
					return;
				if (!physical.isClosed())
					physical.close();
				confirmClosed();
				if (!closed)
					throw new SQLException("El cierre de la conexión no fue confirmado.");
			} finally {
				lifetime.writeLock().unlock();
			}
		}

		/**
		 * The wrapper counts as closed only once the driver reports the physical connection
		 * closed; only then does it leave the owner's set, which is what closeResources counts.
		 */
		private void confirmClosed() throws SQLException {
			if (physical.isClosed()) {
				closed = true;
				synchronized (this) {
					statements.clear();
				}
				synchronized (ExecutionResources.this) {
					connections.remove(this);
				}
			}
		}
	}
}
