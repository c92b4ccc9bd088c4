/*
 * Records process-execution and capacity incidents as warning log lines and, asynchronously, as
 * rows in an issue table. Each public entry point checks the category and builds an immutable
 * Event, which also captures the log context. enqueueEvent logs the event at once and then passes
 * it to one lazily created Writer. The Writer's daemon thread drains the bounded queue in batches,
 * groups repeats by fingerprint and minute bucket, and calls persist, which upserts each group in
 * one transaction with at most one retry. After shutdown, events are only logged, and counts of
 * dropped, failed and written events are printed to standard error.
 */
package org.compiere.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal technical incident ledger.
 */
public final class EurekaTechnicalIssues
{
	private static final java.util.logging.Logger LOG =
			java.util.logging.Logger.getLogger(EurekaTechnicalIssues.class.getName());
	/**
	 * Queue bounds for the writer: at most 512 events and 512 KiB of estimated event size. An
	 * event that would exceed either bound is counted as dropped, so the caller never blocks.
	 */
	private static final int MAX_RECORDS = 512;
	private static final int MAX_BYTES = 512 * 1024;
	private static final int BATCH_SIZE = 16;
	/**
	 * Grouping window for repeats. For example, an event at 125000 ms falls in bucket 2.
	 */
	private static final long WINDOW_MILLIS = 60_000L;
	/**
	 * SERVICE_LOCK guards service and stopped.
	 */
	private static final Object SERVICE_LOCK = new Object();
	/**
	 * Lets persist, running on the worker thread, find its Writer and register its connection so
	 * close can abort it.
	 */
	private static final ThreadLocal<Writer> CURRENT_WRITER = new ThreadLocal<>();
	private static Writer service;
	/**
	 * Never reset, so after shutdown no new writer is ever created.
	 */
	private static boolean stopped;

	private EurekaTechnicalIssues()
	{
	}

	public enum Category
	{
		GLOBAL_CAPACITY_WARNING,
		GLOBAL_CAPACITY,
		DUPLICATE_PROCESS,
		TIMEOUT,
		CANCEL_UNCONFIRMED,
		RESOURCE_CLEANUP_FAILED
	}

	public static void executionIncident(Category category, int clientId, int userId, int processId,
			int instanceId, String serverName)
	{
		executionIncident(category, clientId, userId, processId, instanceId, serverName,
				EurekaLogContext.capture());
	}

	/**
	 * Only the three execution categories pass. Any other category throws to the caller before
	 * anything is logged, whereas invalid Event data is caught and printed in enqueue.
	 */
	public static void executionIncident(Category category, int clientId, int userId, int processId,
			int instanceId, String serverName, EurekaLogContext.Snapshot context)
	{
		if (category != Category.TIMEOUT && category != Category.CANCEL_UNCONFIRMED
				&& category != Category.RESOURCE_CLEANUP_FAILED)
			throw new IllegalArgumentException("Execution incident category required");
		enqueue(category, clientId, userId, processId, instanceId, serverName, 0, 0, context);
	}

	/**
	 * limit and observed must both be at least 1. Otherwise the Event constructor throws, and
	 * enqueue prints the failure as capture_failed instead of propagating it.
	 */
	public static void capacityRejected(Category category, int clientId, int userId, int processId,
			int instanceId, String serverName, int limit, int observed)
	{
		if (category != Category.GLOBAL_CAPACITY && category != Category.DUPLICATE_PROCESS)
			throw new IllegalArgumentException("Capacity category required");
		enqueue(category, clientId, userId, processId, instanceId, serverName, limit, observed);
	}

	/**
	 * Accepted only when 0 < warningThreshold < observed <= hardLimit. With limit 10 and threshold
	 * 8, observed 9 is recorded, while observed 8 is printed as capture_failed. Context capture
	 * runs inside the try, so its failures are caught too.
	 */
	public static void capacityAdmitted(int clientId, int userId, int processId, int instanceId,
			String serverName, int hardLimit, int warningThreshold, int observed)
	{
		try
		{
			enqueueEvent(new Event(Category.GLOBAL_CAPACITY_WARNING, clientId, userId, processId,
					instanceId, serverName, hardLimit, observed, warningThreshold,
					EurekaLogContext.capture()));
		}
		catch (RuntimeException unavailable)
		{
			System.err.println("EurekaTechnicalIssues capture_failed="
					+ unavailable.getClass().getSimpleName());
		}
	}

	private static void enqueue(Category category, int clientId, int userId, int processId,
			int instanceId, String serverName, int limit, int observed)
	{
		enqueue(category, clientId, userId, processId, instanceId, serverName, limit, observed,
				EurekaLogContext.capture());
	}

	/**
	 * Failures in constructing or queueing the event go to standard error rather than to the
	 * caller.
	 */
	private static void enqueue(Category category, int clientId, int userId, int processId,
			int instanceId, String serverName, int limit, int observed,
			EurekaLogContext.Snapshot context)
	{
		try
		{
			Event event = new Event(category, clientId, userId, processId, instanceId, serverName,
					limit, observed, context);
			enqueueEvent(event);
		}
		catch (RuntimeException unavailable)
		{
			System.err.println("EurekaTechnicalIssues capture_failed="
					+ unavailable.getClass().getSimpleName());
		}
	}

	private static void enqueueEvent(Event event)
	{
		try
		{
			// Logging happens before the stopped and queue checks, so events after shutdown or on
			// a full queue still reach the log. A logging failure must not stop queueing.
			LOG.log(java.util.logging.Level.WARNING, event.logLine());
		}
		catch (RuntimeException ignored)
		{
		}
		synchronized (SERVICE_LOCK)
		{
			if (stopped)
				return;
			if (service == null)
				service = new Writer(MAX_RECORDS, MAX_BYTES, BATCH_SIZE,
						EurekaTechnicalIssues::persist);
			// offer runs under SERVICE_LOCK, so it cannot race with shutdown taking the writer
			// reference.
			service.offer(event);
		}
	}

	/**
	 * close runs outside SERVICE_LOCK, so producers are not held while it waits up to about three
	 * seconds for the worker.
	 */
	public static void shutdown()
	{
		Writer existing;
		synchronized (SERVICE_LOCK)
		{
			stopped = true;
			existing = service;
		}
		if (existing != null)
			existing.close();
	}

	private static String technical(String text)
	{
		// Returns the text only if it is at most 120 characters of letters, digits and _.:@/+-,
		// and returns an empty string otherwise, including for null.
		return text != null && text.length() <= 120 && text.matches("[a-zA-Z0-9_.:@/+-]*") ? text : "";
	}

	private static String fingerprint(String value)
	{
		try
		{
			// Produces 64 lowercase hex characters, the SHA-256 digest of the UTF-8 bytes.
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		}
		catch (NoSuchAlgorithmException impossible)
		{
			throw new IllegalStateException("SHA-256 unavailable", impossible);
		}
	}

	/**
	 * Validated, immutable snapshot of one incident. Its fingerprint and bucket decide grouping,
	 * and its bytes field is the estimate charged against the queue limit.
	 */
	static final class Event
	{
		final Category category;
		final int client, user, role, org, process, instance, limit, observed, threshold, bytes;
		final long time, bucket;
		final String session, node, version, fingerprint, scope, summary, origin;

		Event(Category category, int client, int user, int process, int instance, String node,
				int limit, int observed, EurekaLogContext.Snapshot context)
		{
			this(category, client, user, process, instance, node, limit, observed, 0, context);
		}

		Event(Category category, int client, int user, int process, int instance, String node,
				int limit, int observed, int threshold, EurekaLogContext.Snapshot context)
		{
			boolean warning = category == Category.GLOBAL_CAPACITY_WARNING;
			boolean capacity = warning || category == Category.GLOBAL_CAPACITY
					|| category == Category.DUPLICATE_PROCESS;
			if (warning && (threshold <= 0 || observed <= threshold || observed > limit))
				throw new IllegalArgumentException("Invalid admitted capacity warning");
			this.threshold = threshold;
			if (category == null || capacity && (limit < 1 || observed < 1))
				throw new IllegalArgumentException("Invalid incident");
			this.category = category;
			this.client = client;
			this.user = user;
			this.process = process;
			this.instance = instance;
			this.limit = limit;
			this.observed = observed;
			this.role = context.roleId;
			this.org = context.orgId;
			// The session is kept only when it is 1 to 20 digits. Otherwise it is empty.
			this.session = context.sessionId != null && context.sessionId.matches("[0-9]{1,20}")
					? context.sessionId : "";
			this.node = technical(node);
			this.version = technical(context.version);
			// Falls back to a fixed class name by category when the context's origin class is
			// missing or fails the technical filter.
			this.origin = technical(context.originClass).isEmpty()
					? capacity ? "org.compiere.process.ProcessExecutionLease"
							: "org.compiere.util.EurekaTechnicalIssues"
					: technical(context.originClass);
			this.time = System.currentTimeMillis();
			this.bucket = time / WINDOW_MILLIS;
			this.scope = warning || category == Category.GLOBAL_CAPACITY ? "GLOBAL"
					: capacity ? "USER_PROCESS" : "EXECUTION";
			this.summary = switch (category)
			{
				case GLOBAL_CAPACITY_WARNING -> "Ejecución admitida: ocupación global sobre umbral de aviso "
						+ threshold;
				case GLOBAL_CAPACITY -> "Capacidad global de procesos alcanzada";
				case DUPLICATE_PROCESS -> "Proceso ya activo para el usuario";
				case TIMEOUT -> "Ejecución superó su tiempo máximo";
				case CANCEL_UNCONFIRMED -> "Cancelación sin confirmación de finalización";
				case RESOURCE_CLEANUP_FAILED -> "No se confirmó la liberación de recursos";
			};
			// Warnings are keyed only by node, limit and threshold, so admitted warnings from one
			// node collapse into one row per bucket whatever the user. Other categories are keyed
			// by the full identity, including session and node.
			this.fingerprint = fingerprint(warning
					? category + ":" + this.node + ":" + limit + ":" + threshold
					: category + ":" + client + ":" + user + ":" + role + ":" + org + ":" + process
							+ ":" + session + ":" + this.node);
			// Rough size estimate of 2 bytes per character plus 256. For example, fields totalling
			// 100 characters count as 456 bytes.
			this.bytes = 256 + 2 * (session.length() + this.node.length() + this.version.length()
					+ this.fingerprint.length() + this.summary.length() + this.origin.length());
		}

		String logLine()
		{
			return "event=technical_incident occurredAt=" + java.time.Instant.ofEpochMilli(time)
					+ " category=" + category + " scope=" + scope + " client=" + client + " user="
					+ user + " role=" + role + " org=" + org + " session=" + session + " process="
					+ process + " pinstance=" + instance + " admitted="
					+ (category == Category.GLOBAL_CAPACITY_WARNING)
					+ " limit=" + limit + " warningThreshold=" + threshold + " activeCount="
					+ observed + " node=" + node + " version="
					+ version + " fingerprint=" + fingerprint;
		}
	}

	/**
	 * Aggregates the events of one batch that share a fingerprint and bucket. first is the
	 * earliest in batch order, and last is the one with the latest time.
	 */
	static final class Group
	{
		final Event first;
		Event last;
		long count = 1;
		int maxObserved;

		Group(Event event)
		{
			first = event;
			last = event;
			maxObserved = event.observed;
		}

		void add(Event event)
		{
			count++;
			maxObserved = Math.max(maxObserved, event.observed);
			// >= lets a later-added event with an equal time replace last.
			if (event.time >= last.time)
				last = event;
		}
	}

	interface Sink
	{
		/**
		 * A thrown exception marks every event of the batch as failed, not only some groups.
		 */
		void write(List<Group> groups) throws SQLException;
	}

	/**
	 * Bounded queue drained by one daemon thread. queue, bytes and accepting are guarded by this
	 * object's monitor. activeConnection is guarded by connectionLock, so close can abort a
	 * blocking database call.
	 */
	static final class Writer implements AutoCloseable
	{
		private final int maxRecords, maxBytes, batchSize;
		private final Sink sink;
		private final ArrayDeque<Event> queue = new ArrayDeque<>();
		private final Thread worker;
		private int bytes;
		private boolean accepting = true;
		/**
		 * nanoTime deadline for the worker loop. It stays MAX_VALUE until close sets it three
		 * seconds ahead.
		 */
		private volatile long stopAt = Long.MAX_VALUE;
		private volatile java.sql.Connection activeConnection;
		private final Object connectionLock = new Object();
		final AtomicLong dropped = new AtomicLong();
		final AtomicLong failed = new AtomicLong();
		final AtomicLong written = new AtomicLong();
		private long reportedDropped;
		private long reportedFailed;
		private long lastReport;
		private volatile String failureType = "";
		private volatile String failureState = "";

		Writer(int maxRecords, int maxBytes, int batchSize, Sink sink)
		{
			this.maxRecords = maxRecords;
			this.maxBytes = maxBytes;
			this.batchSize = batchSize;
			this.sink = sink;
			// A daemon thread, so it does not keep the JVM alive.
			worker = new Thread(null, this::run, "EurekaTechnicalIssues-writer", 0, false);
			worker.setDaemon(true);
			worker.setContextClassLoader(EurekaTechnicalIssues.class.getClassLoader());
			worker.start();
		}

		synchronized void offer(Event event)
		{
			// Never blocks. It rejects when closed or when either bound would be exceeded, and
			// notifyAll wakes a worker waiting in take.
			if (!accepting || queue.size() >= maxRecords || bytes + event.bytes > maxBytes)
			{
				dropped.incrementAndGet();
				return;
			}
			queue.addLast(event);
			bytes += event.bytes;
			notifyAll();
		}

		synchronized int queuedBytes()
		{
			return bytes;
		}

		@Override
		public void close()
		{
			synchronized (this)
			{
				accepting = false;
				stopAt = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(3);
				notifyAll();
			}
			try
			{
				worker.join(2_500);
				if (worker.isAlive())
				{
					worker.interrupt();
					synchronized (connectionLock)
					{
						java.sql.Connection connection = activeConnection;
						if (connection != null)
							try
							{
								connection.abort(Runnable::run);
							}
							catch (SQLException abortFailure)
							{
								// An abort failure is recorded only for the final report line.
								failureType = abortFailure.getClass().getSimpleName();
								failureState = technical(abortFailure.getSQLState());
							}
					}
					worker.join(500);
				}
			}
			catch (InterruptedException interrupted)
			{
				// Restores the interrupt status for the caller.
				Thread.currentThread().interrupt();
			}
			synchronized (this)
			{
				dropped.addAndGet(queue.size());
				queue.clear();
				bytes = 0;
			}
			report(true);
		}

		private void run()
		{
			CURRENT_WRITER.set(this);
			try
			{
				while (System.nanoTime() < stopAt)
				{
					List<Event> batch = take();
					if (batch.isEmpty())
					{
						synchronized (this)
						{
							if (!accepting)
								break;
						}
						report(false);
						continue;
					}
					Map<String, Group> groups = new LinkedHashMap<>();
					for (Event event : batch)
					{
						// The same fingerprint at 59999 ms and 60000 ms falls in different buckets
						// and therefore forms two groups and two rows.
						String key = event.fingerprint + ":" + event.bucket;
						Group group = groups.get(key);
						if (group == null)
							groups.put(key, new Group(event));
						else
							group.add(event);
					}
					try
					{
						sink.write(new ArrayList<>(groups.values()));
						written.addAndGet(batch.size());
					}
					catch (Exception failure)
					{
						failed.addAndGet(batch.size());
						failureType = failure.getClass().getSimpleName();
						failureState = failure instanceof SQLException
								? technical(((SQLException) failure).getSQLState()) : "";
					}
					report(false);
				}
			}
			finally
			{
				synchronized (this)
				{
					dropped.addAndGet(queue.size());
					queue.clear();
					bytes = 0;
					accepting = false;
					notifyAll();
				}
				report(true);
				CURRENT_WRITER.remove();
			}
		}

		/**
		 * Waits up to one second when the queue is empty and open. An interrupt closes intake so
		 * run can exit. It then removes up to batchSize events in FIFO order and releases their
		 * bytes.
		 */
		private synchronized List<Event> take()
		{
			if (queue.isEmpty() && accepting)
				try
				{
					wait(1_000L);
				}
				catch (InterruptedException interrupted)
				{
					accepting = false;
				}
			List<Event> events = new ArrayList<>(batchSize);
			while (!queue.isEmpty() && events.size() < batchSize)
			{
				Event event = queue.removeFirst();
				bytes -= event.bytes;
				events.add(event);
			}
			return events;
		}

		/**
		 * Prints only when the dropped or failed count changed since the last print. Unless
		 * forced, it prints at most once every 10 seconds.
		 */
		private synchronized void report(boolean force)
		{
			long now = System.nanoTime();
			long lost = dropped.get();
			long errors = failed.get();
			if ((lost == reportedDropped && errors == reportedFailed)
					|| (!force && now - lastReport < java.util.concurrent.TimeUnit.SECONDS.toNanos(10)))
				return;
			System.err.println("EurekaTechnicalIssues dropped=" + lost + " persistenceFailed="
					+ errors + " written=" + written.get() + " failureType=" + failureType
					+ " sqlState=" + failureState);
			reportedDropped = lost;
			reportedFailed = errors;
			lastReport = now;
		}
	}

	/**
	 * Both attempts share one 2-second deadline. Each attempt registers its connection with the
	 * writer, sets transaction-local timeouts, upserts every group and commits. Network timeout is
	 * capped at 1 s and restored while the connection is open. The connection is unregistered and
	 * closed under connectionLock, so close never aborts a released connection.
	 */
	private static void persist(List<Group> groups) throws SQLException
	{
		long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(2);
		Writer writer = CURRENT_WRITER.get();
		for (int attempt = 0; attempt < 2; attempt++)
		{
			// A failure during commit is not retried, because the rows may already be counted and
			// a second upsert would add the counts again.
			boolean committing = false;
			boolean rolledBack = false;
			java.sql.Connection connection = DB.getConnectionRW();
			try
			{
				if (writer != null)
					synchronized (writer.connectionLock)
					{
						writer.activeConnection = connection;
					}
				if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline)
					throw new SQLException("Technical batch deadline", "57014");
				connection.setAutoCommit(false);
				int oldNetworkTimeout = connection.getNetworkTimeout();
				connection.setNetworkTimeout(Runnable::run, 1_000);
				try
				{
					try (java.sql.PreparedStatement timeout = connection.prepareStatement(
						"SELECT set_config('statement_timeout','2000',true),set_config('lock_timeout','500',true)"))
					{
						timeout.setQueryTimeout(2);
						timeout.execute();
					}
					for (Group group : groups)
					{
						if (System.nanoTime() >= deadline || Thread.currentThread().isInterrupted())
							throw new SQLException("Technical batch deadline", "57014");
						upsert(connection, group);
					}
					committing = true;
					connection.commit();
				}
				catch (SQLException failure)
				{
					try
					{
						connection.rollback();
						rolledBack = true;
					}
					catch (SQLException rollbackFailure)
					{
						failure.addSuppressed(rollbackFailure);
					}
					// Retries only on the first attempt, before commit, after a successful
					// rollback, and only for the SQL states listed in transientFailure.
					if (attempt == 0 && !committing && rolledBack && transientFailure(failure))
						continue;
					throw failure;
				}
				finally
				{
					if (!connection.isClosed())
						connection.setNetworkTimeout(Runnable::run, oldNetworkTimeout);
				}
				return;
			}
			finally
			{
				if (writer == null)
					connection.close();
				else
					synchronized (writer.connectionLock)
					{
						writer.activeConnection = null;
						connection.close();
					}
			}
		}
	}

	private static boolean transientFailure(SQLException failure)
	{
		// A null SQL state is never treated as transient.
		String state = failure.getSQLState();
		return state != null && (state.startsWith("08") || state.equals("40001")
				|| state.equals("40P01") || state.equals("55P03"));
	}

	private static void upsert(java.sql.Connection connection, Group group) throws SQLException
	{
		final String sql = "INSERT INTO adempiere.aj_issues (category,severity,issuestatus,firstseen,lastseen,"
				+ "occurrencecount,originclientid,originuserid,originroleid,originorgid,originsessionid,"
				+ "ad_process_id,ad_pinstance_id,originclass,"
				+ "servername,runtimeversion,capacitylimit,activecount,capacityscope,summary,fingerprint,"
				+ "timebucket) VALUES (?,'WARNING','OPEN',?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
				+ "ON CONFLICT (fingerprint,timebucket) DO UPDATE SET "
				+ "occurrencecount=adempiere.aj_issues.occurrencecount+EXCLUDED.occurrencecount,"
				+ "firstseen=LEAST(adempiere.aj_issues.firstseen,EXCLUDED.firstseen),"
				+ "lastseen=GREATEST(adempiere.aj_issues.lastseen,EXCLUDED.lastseen),"
				+ "updated=CURRENT_TIMESTAMP,"
				+ "ad_pinstance_id=CASE WHEN EXCLUDED.lastseen>=adempiere.aj_issues.lastseen "
				+ "THEN EXCLUDED.ad_pinstance_id ELSE adempiere.aj_issues.ad_pinstance_id END,"
				+ "activecount=CASE WHEN EXCLUDED.category='GLOBAL_CAPACITY_WARNING' "
				+ "THEN GREATEST(adempiere.aj_issues.activecount,EXCLUDED.activecount) "
				+ "WHEN EXCLUDED.lastseen>=adempiere.aj_issues.lastseen THEN EXCLUDED.activecount "
				+ "ELSE adempiere.aj_issues.activecount END";
		Event event = group.last;
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			statement.setQueryTimeout(2);
			int i = 0;
			statement.setString(++i, event.category.name());
			statement.setTimestamp(++i, new java.sql.Timestamp(group.first.time));
			statement.setTimestamp(++i, new java.sql.Timestamp(event.time));
			statement.setLong(++i, group.count);
			statement.setInt(++i, event.client);
			statement.setInt(++i, event.user);
			statement.setInt(++i, event.role);
			statement.setInt(++i, event.org);
			statement.setString(++i, event.session);
			statement.setInt(++i, event.process);
			statement.setInt(++i, event.instance);
			statement.setString(++i, event.origin);
			statement.setString(++i, event.node);
			statement.setString(++i, event.version);
			statement.setInt(++i, event.limit);
			// For warnings the group's peak occupancy is sent; for other categories it is the last
			// event's value.
			statement.setInt(++i, event.category == Category.GLOBAL_CAPACITY_WARNING ? group.maxObserved : event.observed);
			statement.setString(++i, event.scope);
			statement.setString(++i, event.summary);
			statement.setString(++i, event.fingerprint);
			statement.setLong(++i, event.bucket);
			statement.executeUpdate();
		}
	}
}
