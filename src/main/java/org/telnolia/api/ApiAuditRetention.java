/*
 * Checks retention day counts and deletes expired API access log rows in bounded batches inside a
 * dedicated transaction.
 */
package org.telnolia.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.compiere.util.Trx;

/**
 * Validación de conservación y limpieza transaccional de la bitácora API.
 */
public final class ApiAuditRetention {

	private ApiAuditRetention() {
		// Utilidades.
	}

	/**
	 * Null means no explicit retention and passes; 0 or 36501 throws IllegalArgumentException.
	 */
	public static void validateDays(final Integer days) {
		if (days != null && (days.intValue() < 1 || days.intValue() > 36500)) {
			throw new IllegalArgumentException("La conservación debe ser de 1 a 36.500 días, "
					+ "o quedar vacía.");
		}
	}

	/**
	 * @return Número de registros eliminados. Cada lote usa una transacción local,
	 *         FOR UPDATE SKIP LOCKED y LIMIT.
	 */
	public static int purgeExpired() {
		// Creates a fresh named transaction, commits only after the batch succeeds, rolls back on
		// any failure and always closes it.
		final Trx transaction = Trx.get(Trx.createTrxName("ApiAuditExpiration"), true);
		try {
			final int deleted = purgeExpired(transaction.getTrxName());
			transaction.commit(true);
			return deleted;
		} catch (final RuntimeException failure) {
			transaction.rollback();
			throw failure;
		} catch (final Exception failure) {
			transaction.rollback();
			throw new IllegalStateException("No se pudo completar la limpieza de bitácoras API.", failure);
		} finally {
			transaction.close();
		}
	}

	public static int purgeExpired(final String trxName) {
		// The delete must run on a registered transaction so that its caller decides the commit.
		if (trxName == null || Trx.get(trxName, false) == null) {
			throw new IllegalArgumentException("La limpieza requiere una transacción propia.");
		}
		// Each call removes at most the 1000 oldest expired rows; rows locked by another purge are
		// skipped instead of waited on.
		try (PreparedStatement statement = Trx.get(trxName, false).getConnection().prepareStatement(
				"DELETE FROM adempiere.AJ_APIAccessLog WHERE AJ_APIAccessLog_ID IN ("
						+ "SELECT AJ_APIAccessLog_ID FROM adempiere.AJ_APIAccessLog "
						+ "WHERE AuditExpiresAt IS NOT NULL AND AuditExpiresAt<=CURRENT_TIMESTAMP "
						+ "ORDER BY AuditExpiresAt,AJ_APIAccessLog_ID LIMIT 1000 FOR UPDATE SKIP LOCKED)")) {
			statement.setQueryTimeout(30);
			return statement.executeUpdate();
		} catch (final SQLException failure) {
			throw new IllegalStateException("No se pudo limpiar la bitácora API vencida.", failure);
		}
	}
}
