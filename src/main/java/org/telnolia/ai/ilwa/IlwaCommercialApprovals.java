/*
 * Records and checks one approval row per client and operation UUID in AJ_IlwaDocumentOperation,
 * binding each approval to the SHA-256 hex hash of the exact request text. approve inserts an
 * APPROVED row, or keeps an existing one, then locks and re-reads it to confirm that it matches
 * the same user, action, request hash and revision, flagging a replay when nothing was inserted.
 * Before work runs, requireExecution locks the same row again and checks the caller's Approval
 * against it. finish or markExternalPending then move an APPROVED row to DONE or EXTERNAL_PENDING
 * inside the caller's transaction, so the lock is held until that transaction ends.
 */
package org.telnolia.ai.ilwa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Registra y verifica aprobaciones persistidas de operaciones comerciales de Ilwa. */
public final class IlwaCommercialApprovals {

	/**
	 * Constants are persisted by name() as OperationType and compared by name later, so renaming
	 * one stops existing rows from matching.
	 */
	public enum Action {
		SALES_CREATE_APPROVED, ORDER_PREPARE, ORDER_COMPLETE, ORDER_REACTIVATE,
		ORDER_REVISE, DELIVERY_CREATE, DELIVERY_COMPLETE, INVOICE_ORDER, INVOICE_DELIVERY, INVOICE_COMPLETE,
		ADDRESS_CREATE, PRODUCT_CREATE, PRICE_CREATE, DTE_REQUEST, PDF_REQUEST
	}

	/**
	 * Returned by approve; replayed is true when the key already had a row and this call inserted
	 * nothing.
	 */
	public static final class Approval {
		public final UUID operationKey;
		public final Action action;
		public final int revision;
		public final String requestHash;
		public final boolean replayed;
		Approval(UUID key, Action action, int revision, String hash, boolean replayed) {
			this.operationKey = key; this.action = action; this.revision = revision;
			this.requestHash = hash; this.replayed = replayed;
		}
	}

	/**
	 * Snapshot of the locked row; thanks to COALESCE in the query, a row with no result yet gives
	 * resultId 0 and empty table and external state instead of nulls.
	 */
	static final class Execution {
		final int resultId;
		final String resultTable, status, externalState;
		Execution(int id, String table, String status, String externalState) {
			this.resultId = id; this.resultTable = table; this.status = status;
			this.externalState = externalState;
		}
		boolean isDone() { return "DONE".equals(status); }
	}

	private IlwaCommercialApprovals() {}

	/**
	 * Runs the transactional approve in a fresh transaction and commits only on success; any
	 * failure rolls back, runtime exceptions are rethrown unchanged, checked ones are wrapped, and
	 * the transaction is closed in every case.
	 */
	public static Approval approve(Properties ctx, UUID key, Action action, int revision,
			Timestamp observedUpdated, String previewHash, String request) {
		String trx = Trx.createTrxName("IlwaCommercialApproval");
		Trx transaction = Trx.get(trx, true);
		try {
			Approval approval = approve(ctx, key, action, revision, observedUpdated, previewHash, request, trx);
			transaction.commit(true);
			return approval;
		} catch (Exception e) {
			transaction.rollback();
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			throw new AdempiereException("No fue posible confirmar la aprobación comercial.", e);
		} finally {
			transaction.close();
		}
	}

	static Approval approve(Properties ctx, UUID key, Action action, int revision,
			Timestamp observedUpdated, String previewHash, String request, String trx) {
		requireActor(ctx);
		if (key == null || action == null || revision <= 0 || request == null || request.trim().isEmpty())
			throw new IllegalArgumentException("Operación, acción, revisión y solicitud son obligatorias.");
		if (previewHash != null && !isHash(previewHash))
			throw new IllegalArgumentException("La huella de previsualización no es válida.");
		// The same hash fills both RequestHash and ApprovalHash in the insert.
		String requestHash = hash(request);
		int client = Env.getAD_Client_ID(ctx), user = Env.getAD_User_ID(ctx);
		// ON CONFLICT DO NOTHING leaves a row already stored under this key untouched and returns
		// 0, which becomes the replayed flag; the insert comes before the locked SELECT so that a
		// row exists to check either way.
		int inserted = DB.executeUpdateEx(
				"INSERT INTO adempiere.AJ_IlwaDocumentOperation "
				+ "(AD_Client_ID,CreatedBy,UpdatedBy,OperationKey,OperationType,RequestHash,Status,"
				+ "ActionRevision,DocumentUpdated,ApprovalHash,PreviewHash,ApprovedBy,Approved) "
				+ "VALUES(?,?,?,?::uuid,?,?, 'APPROVED',?,?,?,?,?,now()) "
				+ "ON CONFLICT (AD_Client_ID,OperationKey) DO NOTHING",
				new Object[]{client, user, user, key.toString(), action.name(), requestHash,
					revision, observedUpdated, requestHash, previewHash, user}, trx);
		// FOR UPDATE holds the row lock until trx commits or rolls back; rows with IsActive other
		// than 'Y' are treated as absent.
		try (PreparedStatement st = DB.prepareStatement(
				"SELECT CreatedBy,OperationType,RequestHash,ActionRevision,Status FROM adempiere.AJ_IlwaDocumentOperation "
				+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid AND IsActive='Y' FOR UPDATE", trx)) {
			st.setInt(1, client); st.setString(2, key.toString());
			try (ResultSet rs = st.executeQuery()) {
				// A missing row and a row created by another user under the same key both end in
				// SecurityException.
				if (!rs.next() || rs.getInt(1) != user)
					throw new SecurityException("La aprobación no pertenece al usuario actual.");
				// Example: retrying key K with revision 3 after it was approved at revision 2
				// inserts nothing, then fails here instead of returning a replay.
				if (!action.name().equals(rs.getString(2)) || !requestHash.equals(rs.getString(3))
						|| revision != rs.getInt(4))
					throw new AdempiereException("La clave de aprobación ya corresponde a otra revisión o acción.");
				return new Approval(key, action, revision, requestHash, inserted == 0);
			}
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible comprobar la aprobación comercial.", e);
		}
	}

	/**
	 * Checks in memory and then against the locked row before an action runs; it returns the row's
	 * state so the caller can see, through isDone, that a result was already recorded.
	 */
	static Execution requireExecution(Properties ctx, Approval approval, Action action,
			String request, String trx) {
		requireActor(ctx);
		// The request is hashed again, so any change to its text, even whitespace, is rejected
		// before the database is queried.
		if (approval == null || approval.operationKey == null || approval.action != action
				|| !hash(request).equals(approval.requestHash))
			throw new SecurityException("La aprobación no corresponde a esta solicitud exacta.");
		int client = Env.getAD_Client_ID(ctx), user = Env.getAD_User_ID(ctx);
		try (PreparedStatement st = DB.prepareStatement(
				"SELECT CreatedBy,OperationType,RequestHash,ActionRevision,Status,"
				+ "COALESCE(ResultTable,''),COALESCE(ResultRecord_ID,0),COALESCE(ExternalState,'') "
				+ "FROM adempiere.AJ_IlwaDocumentOperation WHERE AD_Client_ID=? "
				+ "AND OperationKey=?::uuid AND IsActive='Y' FOR UPDATE", trx)) {
			st.setInt(1, client); st.setString(2, approval.operationKey.toString());
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next() || rs.getInt(1) != user || !action.name().equals(rs.getString(2))
						|| !approval.requestHash.equals(rs.getString(3)) || approval.revision != rs.getInt(4))
					throw new SecurityException("La aprobación persistida no coincide con la acción solicitada.");
				// Statuses APPROVED, DONE and anything starting with EXTERNAL_ are accepted; every
				// other status blocks execution.
				String status = rs.getString(5);
				if (!"APPROVED".equals(status) && !"DONE".equals(status)
						&& !status.startsWith("EXTERNAL_"))
					throw new AdempiereException("La aprobación ya no está disponible para ejecutar.");
				return new Execution(rs.getInt(7), rs.getString(6), status, rs.getString(8));
			}
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible bloquear la aprobación comercial.", e);
		}
	}

	/**
	 * Only an APPROVED row owned by the current user moves to DONE; a second finish, or a row
	 * already EXTERNAL_PENDING, updates 0 rows and throws.
	 */
	static void finish(Properties ctx, Approval approval, String table, int recordId, String trx) {
		int changed = DB.executeUpdateEx(
				"UPDATE adempiere.AJ_IlwaDocumentOperation SET Status='DONE',ResultTable=?,"
				+ "ResultRecord_ID=?,Updated=now(),UpdatedBy=? WHERE AD_Client_ID=? "
				+ "AND OperationKey=?::uuid AND CreatedBy=? AND Status='APPROVED'",
				new Object[]{table, recordId, Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx),
					approval.operationKey.toString(), Env.getAD_User_ID(ctx)}, trx);
		if (changed != 1) throw new AdempiereException("La aprobación cambió antes de registrar el resultado.");
	}

	/**
	 * Same guard as finish: only an APPROVED row owned by the current user changes, so it can be
	 * marked once and never after DONE.
	 */
	static void markExternalPending(Properties ctx, Approval approval, String table,
			int recordId, String state, String trx) {
		int changed = DB.executeUpdateEx(
				"UPDATE adempiere.AJ_IlwaDocumentOperation SET Status='EXTERNAL_PENDING',ResultTable=?,"
				+ "ResultRecord_ID=?,ExternalState=?,Updated=now(),UpdatedBy=? WHERE AD_Client_ID=? "
				+ "AND OperationKey=?::uuid AND CreatedBy=? AND Status='APPROVED'",
				new Object[]{table, recordId, state, Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx),
					approval.operationKey.toString(), Env.getAD_User_ID(ctx)}, trx);
		if (changed != 1) throw new AdempiereException("La solicitud externa cambió antes de registrarse.");
	}

	/**
	 * Demands a role from IlwaSecurity, the ilwaExecute capability and positive client and user
	 * IDs; approve and requireExecution both call it first.
	 */
	static MRole requireActor(Properties ctx) {
		MRole role = IlwaSecurity.requireRole(ctx);
		if (!AssistantCapabilities.ilwaExecute(ctx)
				|| Env.getAD_Client_ID(ctx) <= 0 || Env.getAD_User_ID(ctx) <= 0)
			throw new SecurityException("ILWA requiere un usuario autenticado con nivel EXECUTE.");
		return role;
	}

	public static String hash(String value) {
		if (value == null) throw new IllegalArgumentException("No se puede firmar una solicitud nula.");
		return hash(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Produces 64 lowercase hex characters, the format isHash accepts for preview hashes.
	 */
	public static String hash(byte[] value) {
		if (value == null) throw new IllegalArgumentException("No se puede firmar evidencia nula.");
		try {
			byte[] hashed = MessageDigest.getInstance("SHA-256").digest(value);
			StringBuilder text = new StringBuilder(64);
			// item & 0xFF turns a signed byte into 0 to 255, so the byte -1 prints as "ff" rather
			// than a negative value.
			for (byte item : hashed) text.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
			return text.toString();
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 no está disponible.", impossible);
		}
	}

	/**
	 * Accepts either letter case, but only exactly 64 hex characters.
	 */
	private static boolean isHash(String value) { return value != null && value.matches("[0-9A-Fa-f]{64}"); }
}
