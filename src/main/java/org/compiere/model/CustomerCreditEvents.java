/*
 * Signals per-client inbox changes through PostgreSQL NOTIFY and fans them out to in-process
 * callbacks. notifyInboxChange calls pg_notify inside the caller's transaction, so PostgreSQL
 * delivers the signal only on commit. subscribe registers callbacks under LOCK and starts one
 * daemon listener if none is alive. The listener opens its own connection, runs LISTEN, runs every
 * callback once, then polls and dispatches by client ID, reconnecting with doubling backoff. It
 * stays valid only while it is the recorded worker and subscribers remain; closing the last
 * Subscription clears both fields, interrupts the thread and closes its connection.
 */
package org.compiere.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.db.CConnection;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

/**
 * Emits and receives credit inbox changes through one transaction-safe bus.
 */
public final class CustomerCreditEvents
{
	private static final CLogger LOG = CLogger.getCLogger(CustomerCreditEvents.class);
	private static final Object LOCK = new Object();
	private static final String CHANNEL = "aj_credit_pending";
	private static final long INITIAL_BACKOFF_MS = 250L;
	private static final long MAX_BACKOFF_MS = 10000L;
	/**
	 * Guarded by LOCK. An empty list is removed, so an empty map means no subscribers.
	 */
	private static final Map<Integer, List<Runnable>> SUBSCRIBERS =
		new HashMap<Integer, List<Runnable>>();
	/**
	 * The listener checks its own identity against this field and exits once replaced or cleared.
	 */
	private static volatile Thread worker;
	/**
	 * Held so unsubscribe can close it and end a blocking notification wait.
	 */
	private static volatile Connection listeningConnection;

	private CustomerCreditEvents()
	{
	}

	/** Defers delivery until the caller's active transaction commits. */
	public static void notifyInboxChange(int clientId, String trxName)
	{
		if (clientId <= 0)
			return;
		SalesReservationService.requireTransaction(trxName);
		try (PreparedStatement pstmt = DB.prepareStatement(
			"SELECT pg_notify(?,?::text)", trxName))
		{
			pstmt.setString(1, CHANNEL);
			// The client ID is sent as the text payload, and receive parses it back.
			pstmt.setInt(2, clientId);
			pstmt.execute();
		}
		catch (SQLException e)
		{
			throw new AdempiereException("No fue posible actualizar el panel de pendientes.", e);
		}
	}

	public static AutoCloseable subscribe(int clientId, Runnable callback)
	{
		if (clientId <= 0)
			throw new IllegalArgumentException("El cliente debe ser positivo.");
		if (callback == null)
			throw new NullPointerException("callback");
		synchronized (LOCK)
		{
			List<Runnable> callbacks = SUBSCRIBERS.get(clientId);
			if (callbacks == null)
			{
				callbacks = new ArrayList<Runnable>();
				SUBSCRIBERS.put(clientId, callbacks);
			}
			callbacks.add(callback);
			// A listener that has exited is replaced, so one live worker serves every client.
			if (worker == null || !worker.isAlive())
			{
				Thread next = new Thread(CustomerCreditEvents::receive,
					"CustomerCreditEvents-Listener");
				next.setDaemon(true);
				worker = next;
				next.start();
			}
		}
		return new Subscription(clientId, callback);
	}

	private static void unsubscribe(int clientId, Runnable callback)
	{
		Thread threadToStop = null;
		Connection connectionToClose = null;
		synchronized (LOCK)
		{
			List<Runnable> callbacks = SUBSCRIBERS.get(clientId);
			if (callbacks != null)
			{
				// Identity comparison removes this exact instance, and only its first occurrence
				// if it was added twice.
				for (int i = 0; i < callbacks.size(); i++)
					// Remove only this exact callback instance.
					if (callbacks.get(i) == callback)
					{
						callbacks.remove(i);
						break;
					}
				if (callbacks.isEmpty())
					SUBSCRIBERS.remove(clientId);
			}
			if (SUBSCRIBERS.isEmpty())
			{
				threadToStop = worker;
				worker = null;
				connectionToClose = listeningConnection;
				listeningConnection = null;
			}
		}
		// Interrupting and closing happen outside LOCK. The interrupt ends sleepBackoff, and
		// closing the connection makes a pending getNotifications fail so the catch sees the
		// thread is no longer current.
		if (threadToStop != null)
			threadToStop.interrupt();
		closeQuietly(connectionToClose);
	}

	private static void receive()
	{
		Thread owner = Thread.currentThread();
		long backoff = INITIAL_BACKOFF_MS;

		while (isCurrent(owner))
		{
			Connection connection = null;
			try
			{
				connection = openConnection();
				synchronized (LOCK)
				{
					// Re-checked after connecting, since the last subscriber may have left while
					// the connection was opening; otherwise it would stay open unused.
					if (!isCurrentLocked(owner))
					{
						closeQuietly(connection);
						return;
					}
					listeningConnection = connection;
				}
				try (Statement statement = connection.createStatement())
				{
					statement.execute("LISTEN " + CHANNEL);
				}
				PGConnection postgres = connection.unwrap(PGConnection.class);
				// Backoff resets only after LISTEN succeeds on a fresh connection.
				backoff = INITIAL_BACKOFF_MS;

				// A new connection can miss changes committed while it was down.
				dispatchAll(owner);
				while (isCurrent(owner))
				{
					// Waits up to 10000 ms per poll, so the isCurrent check runs at least that
					// often.
					PGNotification[] rows = postgres.getNotifications(
						(int)MAX_BACKOFF_MS);
					if (rows == null)
						continue;
					for (PGNotification row : rows)
					{
						if (!CHANNEL.equals(row.getName()))
							continue;
						try
						{
							String payload = row.getParameter();
							if (payload == null)
								throw new NumberFormatException("null");
							// A payload of " 42 " dispatches to client 42; unparsable payloads are
							// logged and skipped.
							dispatch(Integer.parseInt(payload.trim()), owner);
						}
						catch (NumberFormatException e)
						{
							LOG.log(Level.WARNING,
								"Payload inválido en el canal de crédito pendiente.", e);
						}
					}
				}
				return;
			}
			catch (Exception e)
			{
				// Errors after being replaced usually come from unsubscribe closing the
				// connection, so the thread exits without logging.
				if (!isCurrent(owner))
					return;
				LOG.log(Level.WARNING, "Transporte de crédito pendiente en reconexión.", e);
			}
			finally
			{
				// Clears the field only if it still points at this thread's connection.
				synchronized (LOCK)
				{
					if (listeningConnection == connection)
						listeningConnection = null;
				}
				closeQuietly(connection);
			}
			if (!sleepBackoff(owner, backoff))
				return;
			// Delays run 250, 500, 1000, 2000, 4000, 8000 ms, then stay at 10000 ms.
			backoff = Math.min(MAX_BACKOFF_MS, backoff * 2);
		}
	}

	private static Connection openConnection() throws SQLException
	{
		// The connection comes straight from DriverManager with the configured URL and
		// credentials, so it serves only this listener.
		CConnection configuration = CConnection.get();
		Properties options = new Properties();
		if (configuration.getDbUid() != null)
			options.setProperty("user", configuration.getDbUid());
		if (configuration.getDbPwd() != null)
			options.setProperty("password", configuration.getDbPwd());
		options.setProperty("connectTimeout", "5");
		options.setProperty("ApplicationName", "EurekaCustomerCreditEvents");
		Connection connection = DriverManager.getConnection(
			configuration.getConnectionURL(), options);
		// In PostgreSQL, LISTEN issued inside an open transaction takes effect only on commit, so
		// autocommit makes it active at once.
		connection.setAutoCommit(true);
		return connection;
	}

	private static void dispatch(int clientId, Thread owner)
	{
		// Callbacks run on a copy made under LOCK, so a callback may subscribe or unsubscribe
		// without deadlock.
		List<Runnable> callbacks = callbacksFor(clientId, owner);
		for (Runnable callback : callbacks)
		{
			try
			{
				callback.run();
			}
			catch (RuntimeException e)
			{
				// A failing callback is logged and does not stop the others or the listener.
				LOG.log(Level.WARNING, "Callback de crédito pendiente falló.", e);
			}
		}
	}

	private static void dispatchAll(Thread owner)
	{
		List<Runnable> callbacks = new ArrayList<Runnable>();
		synchronized (LOCK)
		{
			if (!isCurrentLocked(owner))
				return;
			for (List<Runnable> clientCallbacks : SUBSCRIBERS.values())
				callbacks.addAll(clientCallbacks);
		}
		for (Runnable callback : callbacks)
		{
			try
			{
				callback.run();
			}
			catch (RuntimeException e)
			{
				LOG.log(Level.WARNING, "Callback de crédito pendiente falló al reconectar.", e);
			}
		}
	}

	private static List<Runnable> callbacksFor(int clientId, Thread owner)
	{
		synchronized (LOCK)
		{
			if (!isCurrentLocked(owner))
				return new ArrayList<Runnable>();
			List<Runnable> callbacks = SUBSCRIBERS.get(clientId);
			return callbacks == null ? new ArrayList<Runnable>()
				: new ArrayList<Runnable>(callbacks);
		}
	}

	private static boolean sleepBackoff(Thread owner, long delay)
	{
		try
		{
			Thread.sleep(delay);
			// Returns false if the thread was replaced or all subscribers left during the sleep.
			return isCurrent(owner);
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}

	private static boolean isCurrent(Thread owner)
	{
		synchronized (LOCK)
		{
			return isCurrentLocked(owner);
		}
	}

	private static boolean isCurrentLocked(Thread owner)
	{
		return worker == owner && !SUBSCRIBERS.isEmpty();
	}

	private static void closeQuietly(Connection connection)
	{
		if (connection == null)
			return;
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			LOG.log(Level.FINE, "Cierre del transporte de crédito pendiente falló.", e);
		}
	}

	private static final class Subscription implements AutoCloseable
	{
		private final int clientId;
		private final Runnable callback;
		private final AtomicBoolean closed = new AtomicBoolean();

		private Subscription(int clientId, Runnable callback)
		{
			this.clientId = clientId;
			this.callback = callback;
		}

		@Override
		public void close()
		{
			// compareAndSet lets close run the unsubscribe at most once per subscription.
			if (closed.compareAndSet(false, true))
				unsubscribe(clientId, callback);
		}
	}
}
