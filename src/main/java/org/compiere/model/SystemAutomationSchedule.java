/*
 * Maps a fixed set of System automation process values to policies and checks each against its one
 * System scheduler row, read fresh from the database. Each policy holds default minutes, an
 * expected queue type and an advisory-lock key. requireScheduled first checks the runtime context
 * and the user's System-level role. It then calls find, which loads the scheduler, validates it
 * with validCadence and reads its EnvironmentKey parameter. Finally it compares the scheduler id,
 * active state, process access and queue type. tryLock takes a non-blocking PostgreSQL session
 * advisory lock on a dedicated connection and hands that connection to a Guard; closing the Guard
 * releases the lock.
 */
package org.compiere.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Validates and locks native System automations without caching mutable DB state.
 */
public final class SystemAutomationSchedule {

	/**
	 * Process Value constants that policyOrNull recognises; three more processes are matched there
	 * by literal value.
	 */
	public static final String CHAT = "EurekaTasksChatAutomation";
	public static final String PIA = "PIACommentaryReview";
	public static final String GMAIL = "EurekaTasksGmailSync";
	public static final String RETENTION = "EurekaTasksAttachmentRetention";

	/**
	 * Process parameter ColumnName whose scheduler default becomes Snapshot.environmentKey.
	 */
	private static final String ENVIRONMENT_KEY = "EnvironmentKey";
	/** First key of the PostgreSQL advisory lock pair; the second is the policy lock key. */
	private static final int LOCK_NAMESPACE = 1163219521;

	private SystemAutomationSchedule() {
	}

	/**
	 * Reads the single System (client 0, org 0) scheduler for the process. Returns null when none
	 * exists and throws if there are several, or if the schedule does not follow validCadence. A row with inactive flags is still returned, with active
	 * set to false.
	 */
	public static Snapshot find(String processValue) {
		// Unsupported values throw IllegalArgumentException here, before any query runs.
		Policy policy = policy(processValue);
		String sql = "SELECT s.AD_Scheduler_ID,s.IsActive,s.Frequency,"
				+ "p.IsActive,s.ABI_QueueType,s.ScheduleType,s.FrequencyType,"
				+ "p.AD_Client_ID,p.AD_Process_ID,s.AJ_DateNextRun "
				+ "FROM adempiere.AD_Scheduler s "
				+ "JOIN adempiere.AD_Process p ON p.AD_Process_ID=s.AD_Process_ID "
				+ "WHERE s.AD_Client_ID=0 AND s.AD_Org_ID=0 AND p.Value=? "
				+ "ORDER BY s.AD_Scheduler_ID";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setString(1, policy.value);
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next())
					return null;
				int schedulerId = rows.getInt(1);
				boolean schedulerActive = "Y".equals(rows.getString(2));
				int minutes = rows.getInt(3);
				boolean processActive = "Y".equals(rows.getString(4));
				// Trimming turns a blank queue type into null, which later fails the equals check
				// in requireScheduled.
				String queueType = trimToNull(rows.getString(5));
				String scheduleType = rows.getString(6);
				String frequencyType = rows.getString(7);
				int processClientId = rows.getInt(8);
				int processId = rows.getInt(9);
				java.sql.Timestamp fixedTime = rows.getTimestamp(10);
				// Rows are ordered by id, so a second row means duplicate System schedulers; this
				// fails instead of silently taking the lowest id.
				if (rows.next())
					throw new AdempiereException(
							"Existe más de una agenda System para el proceso " + policy.value + ".");
				if (processClientId != 0)
					throw new AdempiereException(
							"El proceso " + policy.value + " debe pertenecer a System.");
				// The row is rejected outright when its cadence does not match, rather than being
				// returned as inactive.
				if (!validCadence(policy.value, scheduleType, frequencyType, minutes, fixedTime))
					throw new AdempiereException(
							"La agenda " + policy.value + " no usa la cadencia de su automatización.");
				// Both the scheduler and the process must be 'Y'; otherwise the snapshot is still
				// returned, with active false.
				boolean active = schedulerActive && processActive;
				// environmentKey runs a second query; an SQLException from it is wrapped by the
				// catch below.
				return new Snapshot(schedulerId, active, minutes,
						environmentKey(schedulerId), processId, queueType);
			}
		} catch (SQLException e) {
			throw new AdempiereException(
					"No fue posible leer la agenda System " + policy.value + ".", e);
		}
	}

	public static Snapshot requireScheduled(Properties context, String processValue) {
		Policy policy = policy(processValue);
		// Presence is checked separately because client and org must be explicitly present and
		// equal to 0, not merely read as 0.
		if (context == null
				|| !context.containsKey("#AD_Client_ID")
				|| !context.containsKey("#AD_Org_ID")
				|| !context.containsKey("#AD_User_ID")
				|| !context.containsKey("#AD_Role_ID")
				|| !context.containsKey("#AD_Scheduler_ID"))
			throw new AdempiereException(
					"La automatización requiere un contexto completo del scheduler nativo.");
		int clientId = Env.getAD_Client_ID(context);
		int orgId = Env.getAD_Org_ID(context);
		int userId = Env.getAD_User_ID(context);
		int roleId = Env.getAD_Role_ID(context);
		int schedulerId = Env.getContextAsInt(context, "#AD_Scheduler_ID");
		// Role 0 passes this check (only negative ids fail), while user and scheduler ids must be
		// positive.
		if (clientId != 0 || orgId != 0 || userId <= 0 || roleId < 0 || schedulerId <= 0)
			throw new AdempiereException(
					"La automatización requiere usuario, rol y agenda válidos en System/*.");
		String authorization = "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
				+ "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
				+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' "
				+ "AND u.AD_Client_ID=0 AND r.AD_Client_ID=0 AND trim(r.UserLevel)='S'";
		// Exactly one active assignment of an active client-0 user to an active client-0 role with
		// UserLevel 'S' is required; a count of 0 means no such assignment.
		if (DB.getSQLValueEx(null, authorization, Integer.valueOf(userId), Integer.valueOf(roleId)) != 1)
			throw new AdempiereException(
					"El usuario no tiene un rol System activo y asignado para esta agenda.");
		Snapshot snapshot = find(policy.value);
		if (snapshot == null)
			throw new AdempiereException(
					"No existe la agenda System para el proceso " + policy.value + ".");
		// Rejects a run started from a scheduler id other than the single System scheduler found
		// for this process.
		if (snapshot.id != schedulerId)
			throw new AdempiereException(
					"La ejecución no corresponde a la agenda System esperada para " + policy.value + ".");
		if (!snapshot.active)
			throw new AdempiereException(
					"El proceso y su agenda System deben estar activos para " + policy.value + ".");
		// Reloads the role so process access reflects the current database state.
		MRole role = MRole.get(context, roleId, userId, true);
		if (role == null || role.getProcessAccess(snapshot.processId) == null)
			throw new AdempiereException(
					"El rol System no tiene acceso al proceso " + policy.value + ".");
		// policy.queueType is never null, so a null snapshot queue type fails here.
		if (!policy.queueType.equals(snapshot.queueType))
			throw new AdempiereException(
					"La agenda " + policy.value + " debe usar la cola " + policy.queueType + ".");
		return snapshot;
	}

	public static Guard tryLock(String processValue) {
		Policy policy = policy(processValue);
		Connection connection = null;
		try {
			// The advisory lock is session-scoped, so it lasts only as long as this connection
			// stays open.
			connection = DB.getConnectionRW();
			if (connection == null)
				throw new SQLException("No se obtuvo una conexión dedicada.");
			// Autocommit keeps the lock query from leaving a transaction open on the held
			// connection.
			connection.setAutoCommit(true);
			try (PreparedStatement statement = connection.prepareStatement(
					"SELECT pg_try_advisory_lock(?, ?)")) {
				statement.setInt(1, LOCK_NAMESPACE);
				statement.setInt(2, policy.lockKey);
				try (ResultSet result = statement.executeQuery()) {
					// False means another session holds the same key pair; closing the connection
					// ends this session, and null tells the caller the automation is already
					// running.
					if (!result.next() || !result.getBoolean(1)) {
						connection.close();
						return null;
					}
				}
			}
			// Ownership of the connection passes to the Guard, which the caller must close to
			// release the lock.
			return new Guard(connection, policy.lockKey);
		} catch (SQLException e) {
			// Closing the session also drops any advisory lock it may have acquired.
			closeQuietly(connection);
			throw new AdempiereException(
					"No fue posible bloquear la automatización " + policy.value + ".", e);
		}
	}

	/**
	 * Returns 0 for unknown processes instead of throwing; for example, GMAIL gives 30.
	 */
	static int defaultMinutes(String processValue) {
		Policy policy = policyOrNull(processValue);
		return policy == null ? 0 : policy.minutes;
	}

	/**
	 * Cadence rule of a System automation: the daily ones run once a day at a configured time, the
	 * chat automation every positive number of minutes, the rest every 1 to 1440 minutes.
	 */
	static boolean validCadence(String processValue, String scheduleType, String frequencyType,
			int frequency, java.sql.Timestamp fixedTime) {
		// Only frequency-based schedules qualify.
		if (!MScheduler.SCHEDULETYPE_Frequency.equals(scheduleType))
			return false;
		// The two daily processes need FrequencyType Day, a frequency of exactly 1 and a fixed
		// next-run time; CustomerCreditNightly with Minute/1440 returns false.
		if ("CollectionMailAutomation".equals(processValue) || "CustomerCreditNightly".equals(processValue))
			return MScheduler.FREQUENCYTYPE_Day.equals(frequencyType) && frequency == 1 && fixedTime != null;
		if (!MScheduler.FREQUENCYTYPE_Minute.equals(frequencyType))
			return false;
		// For example, GMAIL at 2000 minutes fails the 1..1440 range, while CHAT at 2000 passes
		// because only positivity is checked.
		return CHAT.equals(processValue) ? frequency > 0 : frequency >= 1 && frequency <= 1440;
	}

	/**
	 * Returns null for unknown processes.
	 */
	static String expectedQueueType(String processValue) {
		Policy policy = policyOrNull(processValue);
		return policy == null ? null : policy.queueType;
	}

	/**
	 * Returns the trimmed default of the active EnvironmentKey parameter, or null when the
	 * parameter is absent or blank; a second active row throws.
	 */
	private static String environmentKey(int schedulerId) throws SQLException {
		String sql = "SELECT sp.ParameterDefault FROM adempiere.AD_Scheduler_Para sp "
				+ "JOIN adempiere.AD_Process_Para pp ON pp.AD_Process_Para_ID=sp.AD_Process_Para_ID "
				+ "WHERE sp.AD_Scheduler_ID=? AND sp.IsActive='Y' AND pp.IsActive='Y' "
				+ "AND pp.ColumnName=? ORDER BY sp.AD_Process_Para_ID";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, schedulerId);
			statement.setString(2, ENVIRONMENT_KEY);
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next())
					return null;
				String value = trimToNull(rows.getString(1));
				if (rows.next())
					throw new AdempiereException(
							"La agenda " + schedulerId + " tiene más de un parámetro EnvironmentKey activo.");
				return value;
			}
		}
	}

	private static Policy policy(String processValue) {
		Policy policy = policyOrNull(processValue);
		if (policy == null)
			throw new IllegalArgumentException(
					"Automatización System no soportada: " + processValue);
		return policy;
	}

	/**
	 * Each policy's lock key (1 to 7) is distinct and becomes the second half of the advisory-lock
	 * pair, so different automations never block each other.
	 */
	private static Policy policyOrNull(String processValue) {
		if (CHAT.equals(processValue))
			return new Policy(CHAT, 3, "AI", 1);
		if (PIA.equals(processValue))
			return new Policy(PIA, 3, "AI", 2);
		if (GMAIL.equals(processValue))
			return new Policy(GMAIL, 30, "EML", 3);
		if (RETENTION.equals(processValue))
			return new Policy(RETENTION, 1_440, "ERP", 4);
		if ("CollectionMailAutomation".equals(processValue))
			return new Policy(processValue, 1_440, "COL", 5);
		if ("CustomerCreditNightly".equals(processValue))
			return new Policy(processValue, 1_440, "COL", 6);
		if ("EurekaExecutionSupervision".equals(processValue))
			return new Policy(processValue, 5, "ERP", 7);
		return null;
	}

	/**
	 * Blank strings become null, so callers see a single "no value" case.
	 */
	private static String trimToNull(String value) {
		if (value == null)
			return null;
		String trimmed = value.trim();
		return trimmed.length() == 0 ? null : trimmed;
	}

	/**
	 * Close failures are only logged at FINE, so they never hide the exception already being
	 * thrown.
	 */
	private static void closeQuietly(Connection connection) {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (SQLException ignored) {
			CLogger.getCLogger(SystemAutomationSchedule.class)
					.log(Level.FINE, "No fue posible cerrar la conexión de bloqueo de automatización.", ignored);
		}
	}

	/**
	 * Immutable result of find; processId and queueType stay private and are used only for checks
	 * within this class.
	 */
	public static final class Snapshot {
		public final int id;
		public final boolean active;
		public final int minutes;
		public final String environmentKey;
		private final int processId;
		private final String queueType;

		private Snapshot(int id, boolean active, int minutes, String environmentKey,
				int processId, String queueType) {
			this.id = id;
			this.active = active;
			this.minutes = minutes;
			this.environmentKey = environmentKey;
			this.processId = processId;
			this.queueType = queueType;
		}
	}

	/**
	 * Owns the connection holding the advisory lock until close is called.
	 */
	public static final class Guard implements AutoCloseable {
		private Connection connection;
		private final int lockKey;

		private Guard(Connection connection, int lockKey) {
			this.connection = connection;
			this.lockKey = lockKey;
		}

		/**
		 * Synchronized, and the field is cleared before unlocking, so repeated or concurrent calls
		 * release at most once.
		 */
		@Override
		public synchronized void close() {
			if (connection == null)
				return;
			Connection owned = connection;
			connection = null;
			try (PreparedStatement statement = owned.prepareStatement(
					"SELECT pg_advisory_unlock(?, ?)")) {
				statement.setInt(1, LOCK_NAMESPACE);
				statement.setInt(2, lockKey);
				try (ResultSet result = statement.executeQuery()) {
					// pg_advisory_unlock returns false when this session did not hold the lock,
					// and that is reported as an error.
					if (!result.next() || !result.getBoolean(1))
						throw new SQLException("PostgreSQL no confirmó la liberación del bloqueo.");
				}
			} catch (SQLException e) {
				throw new AdempiereException("No fue posible liberar el bloqueo de automatización.", e);
			} finally {
				// The connection is closed even after a failed unlock, which ends the session and
				// its advisory locks.
				closeQuietly(owned);
			}
		}
	}

	/**
	 * Fixed per-process settings: process value, default minutes, required queue type and lock
	 * key.
	 */
	private static final class Policy {
		private final String value;
		private final int minutes;
		private final String queueType;
		private final int lockKey;

		private Policy(String value, int minutes, String queueType, int lockKey) {
			this.value = value;
			this.minutes = minutes;
			this.queueType = queueType;
			this.lockKey = lockKey;
		}
	}
}
