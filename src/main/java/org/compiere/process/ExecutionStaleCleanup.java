/*
 * Runs a bounded cleanup in two separate transactions. First it marks old active executions as
 * cancel-requested and interrupts a batch of pending ones. Then it resets IsProcessing on old
 * process instances that no live execution still covers. runHourly runs the second step even when
 * the first fails, and it rethrows the first error with any later ones attached as suppressed. The
 * static cursor lastCancelledId carries over between calls, so successive runs rotate through the
 * pending cancellations.
 */
package org.compiere.process;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;

/**
 * Limpieza tardía y acotada de instancias antiguas.
 */
final class ExecutionStaleCleanup {

	private ExecutionStaleCleanup() {}

	private static final String AGE_LIMIT = "CURRENT_TIMESTAMP - INTERVAL '20 hours'";

	/**
	 * Predicado común de instancia antigua marcada en proceso y sin coordinación activa.
	 * La antigüedad se calcula con el reloj de PostgreSQL.
	 */
	private static final String OLD_INSTANCE =
		  "i.IsProcessing='Y' AND i.Created < " + AGE_LIMIT + " "
		+ "AND COALESCE(i.Updated,i.Created) < " + AGE_LIMIT + " "
		+ "AND NOT EXISTS (SELECT 1 FROM adempiere.AJ_ProcessExecution e "
		+ "WHERE e.AD_PInstance_ID=i.AD_PInstance_ID "
		+ "AND e.finished_at IS NULL AND e.status IN ('ACTIVE','CANCEL_REQUESTED'))";

	/**
	 * These caps limit the work done per run, so a larger backlog drains over later runs.
	 * LEASE_BATCH bounds both the rows flipped and the leases returned, and AUDIT_BATCH bounds the
	 * instances reset.
	 */
	private static final int LEASE_BATCH = 20;
	private static final int AUDIT_BATCH = 200;
	/**
	 * Holds the id of the last lease returned by the pending query, and starts at 0. With 0, every
	 * id sorts as "after" the cursor, so the first run orders plainly by id.
	 */
	private static volatile long lastCancelledId;

	static void runHourly() {
		RuntimeException error = null;
		try {
			// Each interrupt runs in its own try, so one failing lease does not skip the rest.
			for (ProcessExecutionLease.Lease lease : requestAndFindCancelled())
				try {
					ProcessExecutionLease.interruptCancelledNativeReport(lease);
				} catch (RuntimeException ex) {
					if (error == null) error = ex;
					else error.addSuppressed(ex);
				}
		} catch (SQLException ex) {
			error = new AdempiereException("No fue posible solicitar cancelaciones por antigüedad.", ex);
		} catch (RuntimeException ex) {
			error = ex;
		}
		// Instance cleanup runs even if the cancellation step failed. Its own failure becomes the
		// main error only when no earlier one exists.
		try {
			clearUnreservedInstances();
		} catch (SQLException | RuntimeException ex) {
			if (error == null) error = new AdempiereException("No fue posible cerrar las instancias antiguas.", ex);
			else error.addSuppressed(ex);
		}
		if (error != null) throw error;
	}

	/**
	 * Marca como cancelación solicitada un lote de ejecuciones activas antiguas y
	 * devuelve un lote de las ya pendientes. Los identificadores posteriores al
	 * último atendido tienen prioridad, de modo que los candidatos rotan entre
	 * llamadas.
	 */
	private static List<ProcessExecutionLease.Lease> requestAndFindCancelled() throws SQLException {
		// SKIP LOCKED passes over rows that another transaction holds instead of waiting on them.
		// Only unfinished ACTIVE rows started before the cutoff are flipped.
		String request = "WITH candidates AS ("
			+ "SELECT aj_processexecution_id FROM adempiere.AJ_ProcessExecution "
			+ "WHERE status='ACTIVE' AND finished_at IS NULL "
			+ "AND started_at < " + AGE_LIMIT + " "
			+ "ORDER BY aj_processexecution_id LIMIT ? FOR UPDATE SKIP LOCKED) "
			+ "UPDATE adempiere.AJ_ProcessExecution e "
			+ "SET status='CANCEL_REQUESTED', cancel_requested_at=CURRENT_TIMESTAMP "
			+ "FROM candidates c WHERE e.aj_processexecution_id=c.aj_processexecution_id";
		// The (id > ?) DESC ordering puts ids above the cursor first and then wraps around. For
		// example, with cursor 40 and pending ids 10, 30, 45 and 60, the order is 45, 60, 10, 30.
		String pending = "SELECT aj_processexecution_id,lease_token,ad_client_id,ad_user_id,"
			+ "ad_process_id,ad_pinstance_id,server_name,started_at,deadline_at,status,"
			+ "cancel_requested_at,finished_at,host_identity,installation_identity,process_namespace,"
			+ "jvm_pid,jvm_started_exact,fence_protocol,recovery_fenced "
			+ "FROM adempiere.AJ_ProcessExecution "
			+ "WHERE status='CANCEL_REQUESTED' AND finished_at IS NULL "
			+ "AND started_at < " + AGE_LIMIT + " "
			+ "ORDER BY (aj_processexecution_id > ?) DESC, aj_processexecution_id LIMIT ?";
		List<ProcessExecutionLease.Lease> out = new ArrayList<>();
		try (Connection core = ProcessExecutionLease.openTransaction()) {
			try (PreparedStatement ps = core.prepareStatement(request);
				 PreparedStatement rs = core.prepareStatement(pending)) {
				// The update runs first in the same transaction, so rows it has just marked can be
				// returned by this same call.
				ps.setInt(1, LEASE_BATCH);
				ps.executeUpdate();
				rs.setLong(1, lastCancelledId);
				rs.setInt(2, LEASE_BATCH);
				try (java.sql.ResultSet row = rs.executeQuery())
				{
					while (row.next())
						out.add(ProcessExecutionLease.read(row));
				}
				core.commit();
			} catch (SQLException | RuntimeException ex) {
				// Rolling back undoes the status change, so no row is left marked without having
				// been read.
				core.rollback();
				throw ex;
			}
		}
		// The cursor moves only after a successful commit that returned leases. It takes the last
		// lease in the wrapped order, which is not necessarily the largest id.
		if (!out.isEmpty())
			lastCancelledId = out.get(out.size() - 1).id;
		return out;
	}

	private static void clearUnreservedInstances() throws SQLException {
		String select = "SELECT i.AD_PInstance_ID FROM adempiere.AD_PInstance i "
			+ "WHERE " + OLD_INSTANCE + " "
			+ "ORDER BY i.AD_PInstance_ID LIMIT ? FOR UPDATE SKIP LOCKED";
		// The update repeats OLD_INSTANCE, so an instance that gained an active or
		// cancel-requested execution after the select is not reset.
		String update = "UPDATE adempiere.AD_PInstance i SET IsProcessing='N' "
			+ "WHERE i.AD_PInstance_ID=ANY(?::numeric[]) AND " + OLD_INSTANCE;
		try (Connection core = ProcessExecutionLease.openTransaction()) {
			try (PreparedStatement ps = core.prepareStatement(select)) {
				ps.setInt(1, AUDIT_BATCH);
				List<Integer> ids = new ArrayList<>();
				try (java.sql.ResultSet row = ps.executeQuery()) {
					while (row.next())
						ids.add(row.getInt(1));
				}
				// The global mutex is requested only when there are ids to clear, after the row
				// locks are taken.
				if (!ids.isEmpty()) {
					ProcessExecutionLease.acquireGlobalMutex(core);
					// Ids read with getInt are sent as a numeric array to match the ?::numeric[]
					// cast in the update.
					Array values = core.createArrayOf("numeric", ids.toArray(new Integer[0]));
					try (PreparedStatement clear = core.prepareStatement(update)) {
						clear.setArray(1, values);
						clear.executeUpdate();
					} finally {
						values.free();
					}
				}
				core.commit();
			} catch (SQLException | RuntimeException ex) {
				core.rollback();
				throw ex;
			}
		}
	}

}
