/*
 * Keeps one PostgreSQL LISTEN connection per server on a single channel and turns its
 * notifications into calls of locally registered callbacks. A CONTROL payload runs every control
 * callback. A PULSE payload runs every task, but only while the supervision schedule is active.
 * pulse performs the stale cleanup and then always broadcasts PULSE, while signalControl
 * broadcasts CONTROL. listen must succeed before start creates the scheduler thread. shutdown sets
 * a one-way stopping flag, stops and joins the technical threads, and clears the callback maps.
 */
package org.compiere.process;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.db.CConnection;
import org.compiere.model.MScheduler;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.server.Scheduler;
import org.compiere.util.CLogger;
import org.compiere.util.Env;
import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

/**
 * Un transporte PostgreSQL por servidor para todas las ejecuciones locales.
 */
public final class ExecutionSupervisionHub {

	private static final String CHANNEL = "eureka_execution_control";
	private static final CLogger LOG = CLogger.getCLogger(ExecutionSupervisionHub.class);
	/**
	 * Callbacks are keyed by owner, so registering the same owner again replaces the earlier
	 * callback. Controls also run after every successful LISTEN.
	 */
	private static final Map<String, Runnable> TASKS = new ConcurrentHashMap<>();
	private static final Map<String, Runnable> CONTROLS = new ConcurrentHashMap<>();
	/**
	 * Only shutdown sets this flag and nothing resets it, so listen throws from then on.
	 */
	private static final AtomicBoolean STOPPING = new AtomicBoolean();
	/**
	 * Counted down on every successful LISTEN, but only the first count matters to listen.
	 */
	private static final java.util.concurrent.CountDownLatch LISTEN_READY =
		new java.util.concurrent.CountDownLatch(1);
	private static Thread listener;
	/**
	 * Published so that shutdown can abort the blocked connection from another thread. It is null
	 * between connection attempts.
	 */
	private static volatile Connection listeningConnection;
	private static Scheduler scheduler;
	private static Thread nativeOwner;
	/**
	 * Holds the keys of running action workers. runAction locks on this set, so its check and its
	 * insert happen as one step.
	 */
	private static final Set<String> ACTIONS = ConcurrentHashMap.newKeySet();

	private ExecutionSupervisionHub() {}

	public static void register(String owner, Runnable task) {
		TASKS.put(owner, task);
	}

	public static void registerControl(String owner, Runnable task) {
		CONTROLS.put(owner, task);
	}

	public static void unregister(String owner) {
		TASKS.remove(owner);
		CONTROLS.remove(owner);
	}

	/**
	 * After the first call, later calls return at once even if that thread never connected. The
	 * first call waits up to 6 seconds for LISTEN; on timeout the thread keeps retrying in the
	 * background.
	 */
	public static synchronized void listen() {
		if (STOPPING.get()) {
			throw new IllegalStateException("El supervisor está cerrando.");
		}
		if (listener != null)
			return;
		listener = new Thread(null, ExecutionSupervisionHub::receive,
			"ExecutionControl-Listen", 0, false);
		listener.setDaemon(true);
		listener.start();
		try {
			if (!LISTEN_READY.await(6, TimeUnit.SECONDS)) {
				throw new IllegalStateException(
					"El transporte de cancelaciones aún no está disponible.");
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(
				"Se interrumpió el inicio del transporte de cancelaciones.", ex);
		}
	}

	public static synchronized void start() {
		listen();
		SystemAutomationSchedule.Snapshot configured =
			SystemAutomationSchedule.find("EurekaExecutionSupervision");
		if (configured == null || scheduler != null)
			return;
		// Returns when any live Scheduler thread already runs the same AD_Scheduler_ID, so this
		// node never starts a second copy.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof Scheduler
				&& ((Scheduler)thread).getModel() instanceof MScheduler
				&& ((MScheduler)((Scheduler)thread).getModel())
					.getAD_Scheduler_ID() == configured.id)
				return;
		scheduler = new Scheduler(new MScheduler(Env.getCtx(), configured.id, null));
		scheduler.setDaemon(true);
		scheduler.start();
	}

	/**
	 * The current owner may claim again, and a new claimant succeeds only once the previous owner
	 * has died. Every claim fails after stopping has begun.
	 */
	public static synchronized boolean claimNativeScheduler(Thread claimant) {
		if (STOPPING.get()
			|| (nativeOwner != null
				&& nativeOwner != claimant
				&& nativeOwner.isAlive())) {
			return false;
		}
		nativeOwner = claimant;
		return true;
	}

	public static void pulse(java.util.Properties context) {
		SystemAutomationSchedule.requireScheduled(context, "EurekaExecutionSupervision");
		String runMode = Env.getContext(context, "#AD_Scheduler_RunMode");
		if (!"SCHEDULED".equals(runMode) && !"MANUAL".equals(runMode)) {
			throw new AdempiereException(
				"La supervisión requiere una ejecución real de Agenda.");
		}
		RuntimeException failure = null;
		try {
			ExecutionStaleCleanup.runHourly();
		} catch (RuntimeException ex) {
			failure = ex;
			throw ex;
		} finally {
			try {
				notifyDatabase("PULSE");
			} catch (RuntimeException ex) {
				if (failure == null)
					throw ex;
				failure.addSuppressed(ex);
			}
		}
	}

	public static void signalControl() {
		notifyDatabase("CONTROL");
	}

	/**
	 * Allows at most one worker per key and eight workers in total; extra requests are dropped
	 * with a warning, not queued. The worker repeats the action every 100 ms while pending is
	 * true, for about 10 seconds at most.
	 */
	public static void runAction(String key,
		Runnable action, BooleanSupplier pending) {
		synchronized (ACTIONS) {
			if (ACTIONS.contains(key))
				return;
			if (ACTIONS.size() >= 8) {
				LOG.warning("Acción de control pendiente por capacidad: " + key);
				return;
			}
			ACTIONS.add(key);
		}
		Thread worker = new Thread(null, () -> {
			long deadline = System.nanoTime()
				+ TimeUnit.SECONDS.toNanos(10);
			try {
				do {
					action.run();
					if (!pending.getAsBoolean())
						return;
					Thread.sleep(100);
				} while (System.nanoTime() < deadline);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException ex) {
				LOG.log(Level.WARNING,
					"Acción de control pendiente: " + key, ex);
			} finally {
				// Removing the key in finally lets a later call for the same key start a new
				// worker.
				ACTIONS.remove(key);
			}
		}, "ExecutionControl-Action-" + key, 0, false);
		worker.setDaemon(true);
		worker.start();
	}

	private static void notifyDatabase(String payload) {
		try (Connection core = ExecutionResources.borrowCoordinationConnection();
			 PreparedStatement ps = core.prepareStatement("SELECT pg_notify(?,?)")) {
			// PostgreSQL delivers a NOTIFY only when the sending transaction commits, so the
			// explicit commit is required.
			core.setAutoCommit(false);
			ps.setString(1, CHANNEL);
			ps.setString(2, payload);
			ps.setQueryTimeout(5);
			ps.execute();
			core.commit();
		} catch (SQLException ex) {
			throw new AdempiereException(
				"No fue posible comunicar el control de ejecuciones.", ex);
		}
	}

	private static void receive() {
		long delay = 250;
		while (!STOPPING.get()) {
			CConnection source = CConnection.get();
			java.util.Properties properties = new java.util.Properties();
			properties.setProperty("user", source.getDbUid());
			properties.setProperty("password", source.getDbPwd());
			properties.setProperty("connectTimeout", "5");
			// The 12-second socket timeout is longer than the 10-second notification wait below,
			// so an idle wait is not cut off.
			properties.setProperty("socketTimeout", "12");
			properties.setProperty("ApplicationName", "EurekaExecutionControlTransport");
			// The connection is opened directly, not taken from a pool, because LISTEN is bound to
			// this one session.
			try (Connection core = DriverManager.getConnection(source.getConnectionURL(), properties)) {
				listeningConnection = core;
				core.setAutoCommit(true);
				try (java.sql.Statement statement = core.createStatement()) {
					statement.execute("LISTEN " + CHANNEL);
				}
				LISTEN_READY.countDown();
				// Running controls after each reconnect catches any CONTROL that was sent while no
				// listener was active.
				dispatch(CONTROLS);
				PGConnection pgConnection = core.unwrap(PGConnection.class);
				delay = 250;
				while (!STOPPING.get()) {
					// The call blocks for up to 10 seconds and returns null on timeout. Several
					// notifications in one batch lead to at most one dispatch of each kind.
					PGNotification[] notifications = pgConnection.getNotifications(10_000);
					if (notifications == null)
						continue;
					boolean pulse = false;
					boolean control = false;
					for (PGNotification notification : notifications) {
						control |= "CONTROL".equals(notification.getParameter());
						pulse |= "PULSE".equals(notification.getParameter());
					}
					if (control)
						dispatch(CONTROLS);
					if (pulse) {
						// The schedule is read again on every PULSE, so deactivating it stops task
						// dispatch without restarting the listener.
						SystemAutomationSchedule.Snapshot current =
							SystemAutomationSchedule.find("EurekaExecutionSupervision");
						if (current != null && current.active)
							dispatch(TASKS);
					}
				}
				try (java.sql.Statement statement = core.createStatement()) {
					statement.execute("UNLISTEN " + CHANNEL);
				}
			} catch (Exception ex) {
				if (!STOPPING.get())
					LOG.log(Level.WARNING, "Transporte del supervisor pendiente de reconexión.", ex);
			} finally {
				listeningConnection = null;
			}
			if (!STOPPING.get())
				try {
					Thread.sleep(delay);
				} catch (InterruptedException ex) {
					// An interrupt ends the thread only during shutdown; otherwise the loop goes
					// on reconnecting.
					if (STOPPING.get())
						return;
				}
			// The backoff doubles after each session or failure, up to 10 seconds: 250, 500, 1000,
			// and so on up to 8000, then 10000. It drops back to 250 after every successful
			// LISTEN.
			delay = Math.min(10_000, delay * 2);
		}
	}

	/**
	 * Callbacks run one after another on the listener thread. A runtime failure is logged, and the
	 * remaining callbacks still run.
	 */
	private static void dispatch(Map<String, Runnable> source) {
		for (Map.Entry<String, Runnable> entry : source.entrySet())
			try {
				entry.getValue().run();
			} catch (RuntimeException ex) {
				LOG.log(Level.WARNING, "Control pendiente: " + entry.getKey(), ex);
			}
	}

	public static void shutdown() {
		if (!STOPPING.compareAndSet(false, true))
			return;
		if (scheduler != null) {
			scheduler.interrupt();
		}
		if (nativeOwner != null && nativeOwner != scheduler) {
			nativeOwner.interrupt();
		}
		if (listener != null)
			listener.interrupt();
		Connection connection = listeningConnection;
		if (connection != null) {
			// Aborting on a separate daemon thread keeps a hung abort from blocking shutdown. The
			// abort also breaks the listener's blocking notification wait.
			Thread abort = new Thread(null, () -> {
				try {
					connection.abort(Runnable::run);
				} catch (SQLException ex) {
					LOG.log(Level.WARNING,
						"Cierre del transporte pendiente.", ex);
				}
			}, "ExecutionControl-TransportClose", 0, false);
			abort.setDaemon(true);
			abort.start();
		}
		join(listener);
		join(scheduler);
		// When nativeOwner is the scheduler itself, it was already interrupted and joined, so it
		// is skipped here.
		if (nativeOwner != scheduler)
			join(nativeOwner);
		TASKS.clear();
		CONTROLS.clear();
	}

	private static void join(Thread worker) {
		// A thread that joined itself would only wait out the timeout. A worker that is still
		// running after 1.5 seconds is logged, not forced to stop.
		if (worker == null || worker == Thread.currentThread())
			return;
		try {
			worker.join(1500);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		if (worker.isAlive()) {
			LOG.warning("Cierre de hilo técnico aún pendiente: "
				+ worker.getName());
		}
	}

}
