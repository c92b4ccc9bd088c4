/*
 * Sends a PostgreSQL NOTIFY on channel eureka_pia_review to announce a commentary review cycle,
 * only while the PIACommentaryReview automation is scheduled. doIt reads the schedule, takes a
 * named lock and reads the schedule again under it, failing if its id changed in between. It then
 * sends a JSON payload with the schedule id and a random cycle UUID. The notification goes through
 * its own read-write connection, committed independently of the process transaction.
 */
package org.telnolia.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class PIACommentaryReviewProcess extends SvrProcess {

	private static final String CHANNEL = "eureka_pia_review";

	@Override
	protected void prepare() {
	}

	@Override
	protected String doIt() throws Exception {
		// Snapshot taken before locking, compared after the lock to detect a schedule that changed
		// meanwhile.
		final SystemAutomationSchedule.Snapshot initial =
				SystemAutomationSchedule.requireScheduled(getCtx(),
						"PIACommentaryReview");
		try (SystemAutomationSchedule.Guard guard =
				SystemAutomationSchedule.tryLock("PIACommentaryReview")) {
			// A null guard means another run holds the lock; the process returns a message instead
			// of failing.
			if (guard == null) {
				return "La revisión de comentarios Pía ya está en ejecución.";
			}
			final SystemAutomationSchedule.Snapshot current =
					SystemAutomationSchedule.requireScheduled(getCtx(),
							"PIACommentaryReview");
			if (current.id != initial.id) {
				throw new AdempiereException("La agenda Pía cambió durante la validación.");
			}

			final UUID cycle = UUID.randomUUID();
			// Built by concatenation: the id is numeric and UUID text has no characters needing
			// escape, so the JSON stays valid.
			final String payload = "{\"scheduler\":" + current.id
					+ ",\"cycle\":\"" + cycle + "\"}";
			notifyCommitted(payload);
			return "Revisión Pía notificada por la agenda "
					+ current.id + ", ciclo " + cycle + ".";
		}
	}

	/**
	 * Emit the database notification only after PostgreSQL confirms the
	 * containing transaction.
	 */
	private static void notifyCommitted(String payload) {
		// A separate connection, because PostgreSQL delivers NOTIFY to listeners only when the
		// sending transaction commits.
		try (Connection connection = DB.getConnectionRW()) {
			if (connection == null) {
				throw new SQLException("No se obtuvo una conexión para notificar Pía.");
			}
			connection.setAutoCommit(false);
			try {
				try (PreparedStatement statement = connection.prepareStatement(
						"SELECT pg_notify(?, ?)")) {
					statement.setString(1, CHANNEL);
					statement.setString(2, payload);
					try (ResultSet result = statement.executeQuery()) {
						// pg_notify returns a single void row; no row is treated as failure.
						if (!result.next()) {
							throw new SQLException("PostgreSQL no confirmó la operación NOTIFY.");
						}
					}
				}
				connection.commit();
			} catch (SQLException failure) {
				try {
					// Rollback discards the pending notification; a rollback error is kept as
					// suppressed on the original failure.
					connection.rollback();
				} catch (SQLException rollbackFailure) {
					failure.addSuppressed(rollbackFailure);
				}
				throw failure;
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible confirmar la notificación de revisión Pía.", failure);
		}
	}
}
