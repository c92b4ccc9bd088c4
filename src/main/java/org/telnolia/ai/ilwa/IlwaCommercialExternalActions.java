/*
 * Runs an ERP process for a completed invoice or delivery under an earlier approval and records
 * the outcome on that approval's row in AJ_IlwaDocumentOperation. dispatch first reserves the work
 * in its own committed transaction through begin. begin checks the approval, access rights,
 * revision, hash and document status, then claims the row with a conditional update. The process
 * then runs through a ProcessRunner. The provider field is read back from the document, and
 * finishDte or finishPdf stores the result in a fresh transaction. DTE requests run at most once,
 * while PDF requests are retried up to five times with a growing delay; every query is limited to
 * the current client and the user who created the row.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MProcess;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ServerProcessCtl;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class IlwaCommercialExternalActions {

	/**
	 * Upper bound on PDF attempts: begin refuses to claim once AttemptCount reaches it, and
	 * finishPdf turns the row into EXTERNAL_REJECTED when the count read after a failed attempt
	 * has reached it.
	 */
	private static final int MAX_PDF_ATTEMPTS = 5;

	/**
	 * Snapshot of the operation row as returned by read; replayed is true only when dispatch
	 * returned without running the process because the gate stayed closed.
	 */
	public static final class Result {
		public final String status;
		public final String state;
		public final String reference;
		public final String lastError;
		public final int attemptCount;
		public final Timestamp nextAttempt;
		public final boolean replayed;

		private Result(String status, String state, String reference, String lastError, int attemptCount, Timestamp nextAttempt,
				boolean replayed) {
			this.status = status;
			this.state = state;
			this.reference = reference;
			this.lastError = lastError;
			this.attemptCount = attemptCount;
			// Timestamp is mutable, so a copy is kept and later changes to the caller's object do
			// not reach this snapshot.
			this.nextAttempt = nextAttempt == null ? null : new Timestamp(nextAttempt.getTime());
			this.replayed = replayed;
		}
	}

	/**
	 * Most recent live operation for a document, as found by find; operationKey is what resume
	 * expects.
	 */
	public static final class Pending {
		public final UUID operationKey;
		public final IlwaCommercialDocuments.Kind kind;
		public final int documentId;
		public final int revision;
		public final int attemptCount;
		public final Timestamp documentUpdated;
		public final Timestamp nextAttempt;
		public final String documentHash;
		public final String status;
		public final String state;
		public final boolean pdfOnly;

		private Pending(UUID operationKey, IlwaCommercialDocuments.Kind kind, int documentId, int revision,
				Timestamp documentUpdated, String documentHash, String status, String state, int attemptCount, Timestamp nextAttempt,
				boolean pdfOnly) {
			this.operationKey = operationKey;
			this.kind = kind;
			this.documentId = documentId;
			this.revision = revision;
			this.documentUpdated = documentUpdated == null ? null : new Timestamp(documentUpdated.getTime());
			this.documentHash = documentHash;
			this.status = status;
			this.state = state;
			this.attemptCount = attemptCount;
			this.nextAttempt = nextAttempt == null ? null : new Timestamp(nextAttempt.getTime());
			this.pdfOnly = pdfOnly;
		}
	}

	/**
	 * dispatch calls the process only through this interface, so the package-private dispatch
	 * overload can be given a runner other than ErpProcessRunner.
	 */
	interface ProcessRunner {
		ProcessOutcome run(Properties ctx, IlwaCommercialDocuments.ExternalAction action);
	}

	/**
	 * started is false when the runner never got the process going; successful is the negation of
	 * the process error flag; summary becomes LastError after sanitize.
	 */
	static final class ProcessOutcome {
		final boolean started;
		final boolean successful;
		final String summary;

		ProcessOutcome(boolean started, boolean successful, String summary) {
			this.started = started;
			this.successful = successful;
			this.summary = summary;
		}
	}

	private IlwaCommercialExternalActions() {
	}

	public static Result dispatch(Properties ctx, IlwaCommercialApprovals.Approval approval, IlwaCommercialDocuments.Kind kind,
			int documentId, int revision, Timestamp documentUpdated, String documentHash, boolean pdfOnly) {
		// Production entry point, wired to ErpProcessRunner, which executes the authorized ERP
		// process.
		return dispatch(ctx, approval, kind, documentId, revision, documentUpdated, documentHash, pdfOnly, new ErpProcessRunner());
	}

	public static Pending find(Properties ctx, IlwaCommercialDocuments.Kind kind, int documentId, boolean pdfOnly) {
		// Orders are rejected here because only invoices and deliveries have a provider field to
		// read back. The search type follows pdfOnly, so DTE and PDF operations on the same
		// document are looked up separately.
		IlwaCommercialApprovals.requireActor(ctx);
		if (kind == null || kind == IlwaCommercialDocuments.Kind.ORDER || documentId <= 0)
			throw new IllegalArgumentException("La búsqueda externa requiere factura o despacho.");
		String type = pdfOnly ? IlwaCommercialApprovals.Action.PDF_REQUEST.name() : IlwaCommercialApprovals.Action.DTE_REQUEST.name();
		// Only active rows in APPROVED, EXTERNAL_PENDING or EXTERNAL_CONFIRMED count, so a
		// document whose last operation was EXTERNAL_REJECTED yields null. The newest row by
		// Created wins.
		String sql = "SELECT OperationKey,ActionRevision,DocumentUpdated,DocumentHash,Status,COALESCE(ExternalState,''),"
				+ "AttemptCount,NextAttempt FROM adempiere.AJ_IlwaDocumentOperation "
				+ "WHERE AD_Client_ID=? AND CreatedBy=? AND OperationType=? AND ResultTable=? AND ResultRecord_ID=? "
				+ "AND IsActive='Y' AND Status IN ('APPROVED','EXTERNAL_PENDING','EXTERNAL_CONFIRMED') "
				+ "ORDER BY Created DESC FETCH FIRST 1 ROW ONLY";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setInt(2, Env.getAD_User_ID(ctx));
			statement.setString(3, type);
			statement.setString(4, IlwaCommercialDocuments.table(kind));
			statement.setInt(5, documentId);
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next())
					return null;
				// The driver returns the uuid column as a java.util.UUID, which is what the cast
				// relies on; columns are read by position in the SELECT order.
				return new Pending((UUID) row.getObject(1), kind, documentId, row.getInt(2), row.getTimestamp(3),
						row.getString(4), row.getString(5), row.getString(6), row.getInt(7), row.getTimestamp(8), pdfOnly);
			}
		}
		catch (SQLException failure) {
			throw new AdempiereException("No fue posible buscar la operación externa.", failure);
		}
	}

	public static Result resume(Properties ctx, UUID operationKey) {
		// stored throws SecurityException when the key is not an active DTE or PDF row of the
		// current user, and it throws when the row has no bound document, so nothing below runs
		// for such keys.
		Stored stored = stored(ctx, operationKey, null);
		boolean pdf = stored.action == IlwaCommercialApprovals.Action.PDF_REQUEST;
		// The approval is rebuilt from the stored action, revision and request hash, so the
		// canonical check in begin compares against exactly what was approved.
		IlwaCommercialApprovals.Approval approval = new IlwaCommercialApprovals.Approval(operationKey, stored.action, stored.revision,
				stored.requestHash, true);
		IlwaCommercialDocuments.requestExternal(ctx, approval, stored.kind, stored.documentId, stored.revision, stored.updated,
				stored.documentHash, pdf);
		return dispatch(ctx, approval, stored.kind, stored.documentId, stored.revision, stored.updated, stored.documentHash, pdf);
	}

	static IlwaCommercialApprovals.Approval findApproval(Properties ctx, IlwaCommercialDocuments.Kind kind, int documentId,
			IlwaCommercialApprovals.Action action, String trxName) {
		// Same filter as find, but the row is locked FOR UPDATE inside the caller's transaction,
		// so a concurrent caller waits until that transaction ends before it can see or reuse the
		// same approval.
		String sql = "SELECT OperationKey,ActionRevision,RequestHash FROM adempiere.AJ_IlwaDocumentOperation "
				+ "WHERE AD_Client_ID=? AND CreatedBy=? AND OperationType=? AND ResultTable=? AND ResultRecord_ID=? "
				+ "AND IsActive='Y' AND Status IN ('APPROVED','EXTERNAL_PENDING','EXTERNAL_CONFIRMED') "
				+ "ORDER BY Created DESC FETCH FIRST 1 ROW ONLY FOR UPDATE";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setInt(2, Env.getAD_User_ID(ctx));
			statement.setString(3, action.name());
			statement.setString(4, IlwaCommercialDocuments.table(kind));
			statement.setInt(5, documentId);
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next())
					return null;
				return new IlwaCommercialApprovals.Approval((UUID) row.getObject(1), action, row.getInt(2), row.getString(3), true);
			}
		}
		catch (SQLException failure) {
			throw new AdempiereException("No fue posible comprobar duplicados externos.", failure);
		}
	}

	static void bindTarget(Properties ctx, IlwaCommercialApprovals.Approval approval, IlwaCommercialDocuments.Kind kind,
			int documentId, String documentHash, String trxName) {
		// Binds the target document and its hash only while the row is still APPROVED. Any other
		// match count, zero or more, throws, leaving the caller's transaction to roll back.
		int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaDocumentOperation "
				+ "SET ResultTable=?,ResultRecord_ID=?,DocumentHash=?,Updated=now(),UpdatedBy=? "
				+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid AND CreatedBy=? AND Status='APPROVED'",
				new Object[] { IlwaCommercialDocuments.table(kind), documentId, documentHash, Env.getAD_User_ID(ctx),
						Env.getAD_Client_ID(ctx), approval.operationKey.toString(), Env.getAD_User_ID(ctx) },
				trxName);
		if (changed != 1)
			throw new AdempiereException("No fue posible vincular la aprobación con su documento.");
	}

	static Result dispatch(Properties ctx, IlwaCommercialApprovals.Approval approval, IlwaCommercialDocuments.Kind kind,
			int documentId, int revision, Timestamp documentUpdated, String documentHash, boolean pdfOnly, ProcessRunner runner) {
		// Validation happens before any database work; a null runner is refused here rather than
		// failing after the row has been claimed.
		if (kind == null || kind == IlwaCommercialDocuments.Kind.ORDER || runner == null)
			throw new IllegalArgumentException("La acción externa requiere factura o despacho y ejecutor.");
		// The canonical form of document, revision, timestamp, hash and mode is what
		// requireExecution compares against the approval inside begin.
		String canonical = IlwaCommercialDocuments.externalCanonical(kind, documentId, revision, documentUpdated, documentHash,
				pdfOnly);
		IlwaCommercialDocuments.ExternalAction action = IlwaCommercialDocuments.external(kind, documentId, pdfOnly, false);
		Gate gate = begin(ctx, approval, kind, documentId, documentUpdated, documentHash, canonical, pdfOnly);
		// Gate closed: either the field already showed confirmation, or another call owns or
		// already finished the run. The stored row is returned with replayed set.
		if (!gate.execute)
			return read(ctx, approval, true);
		ProcessOutcome outcome;
		try {
			// Runs outside begin's transaction, which is already committed, so the claim survives
			// even if the process or the JVM fails here.
			outcome = runner.run(ctx, action);
		}
		catch (RuntimeException failure) {
			// A thrown PDF attempt is treated as not started and goes through the normal retry
			// path. A thrown DTE run is recorded UNCERTAIN because it may have partly reached the
			// provider, and begin will not run it again.
			if (pdfOnly)
				return finishPdf(ctx, approval, providerEvidence(ctx, kind, documentId, true),
						new ProcessOutcome(false, false, failure.getMessage()));
			recordUncertain(ctx, approval, sanitize(failure.getMessage()));
			return read(ctx, approval, false);
		}
		// The document is reloaded after the run, so the evidence reflects what the process wrote
		// to the provider field.
		String evidence = providerEvidence(ctx, kind, documentId, pdfOnly);
		if (pdfOnly)
			return finishPdf(ctx, approval, evidence, outcome);
		return finishDte(ctx, approval, evidence, outcome);
	}

	private static Gate begin(Properties ctx, IlwaCommercialApprovals.Approval approval, IlwaCommercialDocuments.Kind kind,
			int documentId, Timestamp documentUpdated, String documentHash, String canonical, boolean pdfOnly) {
		// One transaction covers all checks and the claim, so either both persist or neither does.
		String trxName = Trx.createTrxName("IlwaExternalDispatch");
		Trx trx = Trx.get(trxName, true);
		try {
			IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals.requireExecution(ctx, approval,
					pdfOnly ? IlwaCommercialApprovals.Action.PDF_REQUEST : IlwaCommercialApprovals.Action.DTE_REQUEST,
					canonical, trxName);
			// Loaded inside the reservation transaction, so the revision, hash and status checks
			// see the same state the claim is based on.
			PO document = kind == IlwaCommercialDocuments.Kind.INVOICE
					? new MInvoice(ctx, documentId, trxName) : new MInOut(ctx, documentId, trxName);
			IlwaCommercialDocuments.requireWrite(ctx, document);
			IlwaCommercialDocuments.requireRevision(document, documentUpdated);
			IlwaCommercialDocuments.requireDocumentHash(kind, document, documentHash);
			requireProviderField(ctx, kind, pdfOnly);
			String status = kind == IlwaCommercialDocuments.Kind.INVOICE
					? ((MInvoice) document).getDocStatus() : ((MInOut) document).getDocStatus();
			// Only completed (CO) or closed (CL) documents may be sent; any other status throws
			// and the transaction rolls back.
			if (!"CO".equals(status) && !"CL".equals(status))
				throw new IllegalArgumentException("El documento debe estar completo antes del proceso externo.");
			String evidence = providerEvidence(document, pdfOnly);
			// If the provider field already shows success, the row is marked confirmed and
			// committed, and the process is skipped. For example, a PDF field already holding an
			// http(s) link yields PDF_READY with that link as the reference.
			if (confirmed(evidence, pdfOnly)) {
				mark(ctx, approval, "EXTERNAL_CONFIRMED", pdfOnly ? "PDF_READY" : "CONFIRMED", evidence, null, null, trxName);
				trx.commit(true);
				return new Gate(false);
			}
			if (!pdfOnly) {
				// Once a DTE run is UNCERTAIN or CONFIRMED it is never started again by this code;
				// the caller just gets the stored result.
				if ("UNCERTAIN".equals(execution.externalState) || "CONFIRMED".equals(execution.externalState)) {
					trx.commit(true);
					return new Gate(false);
				}
				// Claims the run by moving ExternalState from PENDING to UNCERTAIN with
				// AttemptCount=1. Of two concurrent callers only one sees changed==1; the other
				// gets a closed gate.
				int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaDocumentOperation "
						+ "SET ExternalState='UNCERTAIN',AttemptCount=1,NextAttempt=NULL,Updated=now(),UpdatedBy=? "
						+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid AND CreatedBy=? "
						+ "AND Status='EXTERNAL_PENDING' AND ExternalState='PENDING'",
						new Object[] { Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx), approval.operationKey.toString(),
								Env.getAD_User_ID(ctx) },
						trxName);
				trx.commit(true);
				return new Gate(changed == 1);
			}
			// Both values are read in the reservation transaction. For example, with 2 attempts
			// and NextAttempt 40 seconds ahead, the gate stays closed until that time passes.
			int attempts = attemptCount(ctx, approval, trxName);
			Timestamp next = nextAttempt(ctx, approval, trxName);
			if (attempts >= MAX_PDF_ATTEMPTS || (next != null && next.after(new Timestamp(System.currentTimeMillis())))) {
				trx.commit(true);
				return new Gate(false);
			}
			// The AttemptCount<? guard repeats the limit in SQL, so concurrent callers cannot push
			// the count past MAX_PDF_ATTEMPTS. Only rows in PDF_PENDING can be claimed, and
			// NextAttempt is cleared while this attempt is in flight.
			int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaDocumentOperation "
					+ "SET AttemptCount=AttemptCount+1,NextAttempt=NULL,Updated=now(),UpdatedBy=? "
					+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid AND CreatedBy=? "
					+ "AND Status='EXTERNAL_PENDING' AND ExternalState='PDF_PENDING' AND AttemptCount<?",
					new Object[] { Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx), approval.operationKey.toString(),
							Env.getAD_User_ID(ctx), MAX_PDF_ATTEMPTS },
					trxName);
			trx.commit(true);
			return new Gate(changed == 1);
		}
		catch (Exception failure) {
			// Any failure undoes the checks and any claim; runtime exceptions pass through
			// unchanged, and checked ones are wrapped.
			trx.rollback();
			throw failure instanceof RuntimeException ? (RuntimeException) failure
					: new AdempiereException("No fue posible reservar la acción externa.", failure);
		}
		finally {
			trx.close();
		}
	}

	private static Result finishDte(Properties ctx, IlwaCommercialApprovals.Approval approval, String evidence,
			ProcessOutcome outcome) {
		// Matching is case-insensitive with Locale.ROOT, so the result does not depend on the
		// server's default locale.
		String normalized = value(evidence).toLowerCase(Locale.ROOT);
		// Confirmation needs all three: the process started, it reported success, and the provider
		// field contains one of the success phrases.
		if (outcome.started && outcome.successful && (normalized.contains("enviado ok") || normalized.contains("enviado con exito")
				|| normalized.contains("enviado con éxito"))) {
			update(ctx, approval, "EXTERNAL_CONFIRMED", "CONFIRMED", evidence, null, null);
		}
		else if (!evidence.isEmpty() && !normalized.contains("procesado -") && !normalized.contains("error")) {
			update(ctx, approval, "EXTERNAL_REJECTED", "REJECTED", evidence, sanitize(outcome.summary), null);
		}
		else {
			// Empty evidence, or evidence with those markers, leaves the outcome unknown, so the
			// row stays pending as UNCERTAIN.
			recordUncertain(ctx, approval, sanitize(outcome.summary));
		}
		return read(ctx, approval, false);
	}

	private static Result finishPdf(Properties ctx, IlwaCommercialApprovals.Approval approval, String evidence,
			ProcessOutcome outcome) {
		// An http(s) link in the PDF field means the document is ready, whatever the process
		// itself reported.
		if (confirmed(evidence, true)) {
			update(ctx, approval, "EXTERNAL_CONFIRMED", "PDF_READY", evidence, null, null);
		}
		else {
			// The count read here already includes the increment made by begin for this attempt.
			Result current = read(ctx, approval, false);
			if (current.attemptCount >= MAX_PDF_ATTEMPTS) {
				update(ctx, approval, "EXTERNAL_REJECTED", "REJECTED", null, "Se agotaron los intentos de consulta PDF.", null);
			}
			else {
				// Exponential backoff in seconds, capped at five minutes
				long delay = Math.min(300L, 30L * (1L << Math.max(0, current.attemptCount - 1)));
				update(ctx, approval, "EXTERNAL_PENDING", "PDF_PENDING", null, sanitize(outcome.summary),
						new Timestamp(System.currentTimeMillis() + delay * 1000L));
			}
		}
		return read(ctx, approval, false);
	}

	private static void recordUncertain(Properties ctx, IlwaCommercialApprovals.Approval approval, String error) {
		// Keeps the row EXTERNAL_PENDING with state UNCERTAIN, which begin treats as never to be
		// rerun for DTE requests.
		update(ctx, approval, "EXTERNAL_PENDING", "UNCERTAIN", null, error, null);
	}

	private static void update(Properties ctx, IlwaCommercialApprovals.Approval approval, String status, String state,
			String reference, String error, Timestamp next) {
		// Each outcome is saved in its own short transaction, separate from the reservation and
		// from the process transaction.
		String trxName = Trx.createTrxName("IlwaExternalOutcome");
		Trx trx = Trx.get(trxName, true);
		try {
			mark(ctx, approval, status, state, reference, error, next, trxName);
			trx.commit(true);
		}
		catch (Exception failure) {
			trx.rollback();
			throw failure instanceof RuntimeException ? (RuntimeException) failure
					: new AdempiereException("No fue posible guardar el resultado externo.", failure);
		}
		finally {
			trx.close();
		}
	}

	private static void mark(Properties ctx, IlwaCommercialApprovals.Approval approval, String status, String state,
			String reference, String error, Timestamp next, String trxName) {
		// Only rows already in an EXTERNAL_ status can change, so an APPROVED row that was never
		// claimed makes this throw. Blank reference or error are stored as NULL, and NextAttempt
		// is always overwritten, so passing null clears any schedule.
		int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaDocumentOperation "
				+ "SET Status=?,ExternalState=?,ExternalReference=?,LastError=?,NextAttempt=?,"
				+ "Updated=now(),UpdatedBy=? WHERE AD_Client_ID=? AND OperationKey=?::uuid "
				+ "AND CreatedBy=? AND Status LIKE 'EXTERNAL_%'",
				new Object[] { status, state, blank(reference) ? null : reference, blank(error) ? null : error,
						next, Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx), approval.operationKey.toString(),
						Env.getAD_User_ID(ctx) },
				trxName);
		if (changed != 1)
			throw new AdempiereException("La acción externa cambió antes de guardar su resultado.");
	}

	private static Result read(Properties ctx, IlwaCommercialApprovals.Approval approval, boolean replayed) {
		// Reads outside any transaction, so it sees only committed state. COALESCE turns missing
		// texts into empty strings in the Result.
		try (PreparedStatement statement = DB.prepareStatement("SELECT Status,COALESCE(ExternalState,''),"
				+ "COALESCE(ExternalReference,''),COALESCE(LastError,''),AttemptCount,NextAttempt "
				+ "FROM adempiere.AJ_IlwaDocumentOperation "
				+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid AND CreatedBy=? AND IsActive='Y'", null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setString(2, approval.operationKey.toString());
			statement.setInt(3, Env.getAD_User_ID(ctx));
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next())
					throw new SecurityException("La acción externa no pertenece al usuario actual.");
				return new Result(row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getInt(5),
						row.getTimestamp(6), replayed);
			}
		}
		catch (SQLException failure) {
			throw new AdempiereException("No fue posible leer el resultado externo.", failure);
		}
	}

	private static Stored stored(Properties ctx, UUID key, String trxName) {
		IlwaCommercialApprovals.requireActor(ctx);
		if (key == null)
			throw new IllegalArgumentException("La operación externa es obligatoria.");
		// The OperationType filter means valueOf below only receives DTE_REQUEST or PDF_REQUEST.
		try (PreparedStatement statement = DB.prepareStatement("SELECT OperationType,ActionRevision,DocumentUpdated,"
				+ "DocumentHash,RequestHash,ResultTable,ResultRecord_ID FROM adempiere.AJ_IlwaDocumentOperation "
				+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid AND CreatedBy=? AND IsActive='Y' "
				+ "AND OperationType IN ('DTE_REQUEST','PDF_REQUEST')", trxName)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setString(2, key.toString());
			statement.setInt(3, Env.getAD_User_ID(ctx));
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next())
					throw new SecurityException("La operación externa no pertenece al usuario actual.");
				IlwaCommercialApprovals.Action action = IlwaCommercialApprovals.Action.valueOf(row.getString(1));
				String table = row.getString(6);
				// The bound table name decides the kind; any other table gives null and is
				// rejected below.
				IlwaCommercialDocuments.Kind kind = "C_Invoice".equals(table) ? IlwaCommercialDocuments.Kind.INVOICE
						: "M_InOut".equals(table) ? IlwaCommercialDocuments.Kind.DELIVERY : null;
				// A row not yet bound by bindTarget, or lacking its timestamp or hash, cannot be
				// resumed.
				if (kind == null || row.getInt(7) <= 0 || row.getTimestamp(3) == null || row.getString(4) == null)
					throw new AdempiereException("La operación externa no tiene un destino reanudable.");
				return new Stored(action, row.getInt(2), row.getTimestamp(3), row.getString(4), row.getString(5), kind,
						row.getInt(7));
			}
		}
		catch (SQLException failure) {
			throw new AdempiereException("No fue posible reconstruir la operación externa.", failure);
		}
	}

	private static String providerEvidence(Properties ctx, IlwaCommercialDocuments.Kind kind, int documentId, boolean pdf) {
		// A fresh load outside any transaction, checked for read access and for access to the
		// specific field before it is read.
		PO document = kind == IlwaCommercialDocuments.Kind.INVOICE ? new MInvoice(ctx, documentId, null)
				: new MInOut(ctx, documentId, null);
		IlwaCommercialDocuments.requireRead(ctx, document);
		requireProviderField(ctx, kind, pdf);
		return providerEvidence(document, pdf);
	}

	/**
	 * The user must be able to access the provider field being read: the PDF field for PDF
	 * requests, description field for DTE requests.
	 */
	private static void requireProviderField(Properties ctx, IlwaCommercialDocuments.Kind kind, boolean pdf) {
		// Both document kinds use AJ_PDFGDE for PDF requests; DTE requests use a description
		// column chosen by kind.
		int tableId = kind == IlwaCommercialDocuments.Kind.INVOICE ? MInvoice.Table_ID : MInOut.Table_ID;
		String field = pdf ? "AJ_PDFGDE"
				: (kind == IlwaCommercialDocuments.Kind.INVOICE ? "EK_DescriptionFEL" : "AJ_DescriptionGDE");
		AssistantSecurity.requireFields(ctx, tableId, field);
	}

	private static String providerEvidence(PO document, boolean pdf) {
		// A null field becomes an empty string and surrounding spaces are trimmed before any
		// matching.
		return value(document.get_ValueAsString(pdf ? "AJ_PDFGDE"
				: (document instanceof MInvoice ? "EK_DescriptionFEL" : "AJ_DescriptionGDE"))).trim();
	}

	private static boolean confirmed(String evidence, boolean pdf) {
		if (pdf)
			return evidence != null && (evidence.startsWith("https://") || evidence.startsWith("http://"));
		String normalized = value(evidence).toLowerCase(Locale.ROOT);
		// The phrase is matched both with and without the accent, so either spelling confirms.
		return normalized.contains("enviado ok") || normalized.contains("enviado con exito")
				|| normalized.contains("enviado con éxito");
	}

	static int authorizedProcessId(Properties ctx, IlwaCommercialDocuments.ExternalAction action) {
		// Only typed actions for an invoice or a delivery with a positive record id are accepted;
		// anything else is a SecurityException.
		if (action == null || action.recordId <= 0 || !("C_Invoice_ID".equals(action.parameterName) || "M_InOut_ID".equals(action.parameterName)))
			throw new SecurityException("La acción externa tipada no es válida.");
		MRole role = IlwaCommercialApprovals.requireActor(ctx);
		int processId = 0;
		int count = 0;
		// Candidates are active, non-report processes with the action's class, defined either
		// system-wide (client 0) or for the current client.
		try (PreparedStatement statement = DB.prepareStatement("SELECT AD_Process_ID FROM adempiere.AD_Process "
				+ "WHERE ClassName=? AND IsActive='Y' AND COALESCE(IsReport,'N')='N' "
				+ "AND AD_Client_ID IN (0,?) ORDER BY AD_Client_ID DESC,AD_Process_ID", null)) {
			statement.setString(1, action.processClass);
			statement.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					// Only processes the current role can access are counted. For example, if both
					// a system and a client definition are accessible, count is 2 and the call is
					// refused rather than picking one.
					if (Boolean.TRUE.equals(role.getProcessAccess(rows.getInt(1)))) {
						processId = rows.getInt(1);
						count++;
					}
				}
			}
		}
		catch (SQLException failure) {
			throw new AdempiereException("No fue posible verificar el proceso ERP autorizado.", failure);
		}
		if (count != 1)
			throw new SecurityException(count == 0 ? "No tienes acceso al proceso ERP requerido."
					: "Existe más de un proceso ERP autorizado para esta acción.");
		return processId;
	}

	private static int attemptCount(Properties ctx, IlwaCommercialApprovals.Approval approval, String trxName) {
		// Read inside the reservation transaction, so it sees the row as of begin's checks.
		return DB.getSQLValueEx(trxName, "SELECT AttemptCount FROM adempiere.AJ_IlwaDocumentOperation "
				+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid",
				Integer.valueOf(Env.getAD_Client_ID(ctx)), approval.operationKey.toString());
	}

	private static Timestamp nextAttempt(Properties ctx, IlwaCommercialApprovals.Approval approval, String trxName) {
		return DB.getSQLValueTS(trxName, "SELECT NextAttempt FROM adempiere.AJ_IlwaDocumentOperation "
				+ "WHERE AD_Client_ID=? AND OperationKey=?::uuid",
				Integer.valueOf(Env.getAD_Client_ID(ctx)), approval.operationKey.toString());
	}

	private static String value(String value) {
		return value == null ? "" : value;
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static String sanitize(String value) {
		if (blank(value))
			return "El proceso externo no confirmó el resultado.";
		// Runs of carriage returns, newlines and tabs become one space, so "a\r\n\tb" is stored as
		// "a b". The text is then cut to 1000 characters.
		String clean = value.replaceAll("[\\r\\n\\t]+", " ").trim();
		return clean.length() > 1000 ? clean.substring(0, 1000) : clean;
	}

	private static final class Gate {
		/**
		 * True only for the single caller whose conditional update claimed the row.
		 */
		final boolean execute;

		Gate(boolean execute) {
			this.execute = execute;
		}
	}

	/**
	 * Values rebuilt from a stored operation row so that resume can repeat dispatch with exactly
	 * what was approved.
	 */
	private static final class Stored {
		final IlwaCommercialApprovals.Action action;
		final int revision;
		final int documentId;
		final Timestamp updated;
		final String documentHash;
		final String requestHash;
		final IlwaCommercialDocuments.Kind kind;

		Stored(IlwaCommercialApprovals.Action action, int revision, Timestamp updated, String documentHash, String requestHash,
				IlwaCommercialDocuments.Kind kind, int documentId) {
			this.action = action;
			this.revision = revision;
			this.updated = updated;
			this.documentHash = documentHash;
			this.requestHash = requestHash;
			this.kind = kind;
			this.documentId = documentId;
		}
	}

	private static final class ErpProcessRunner implements ProcessRunner {

		@Override
		public ProcessOutcome run(Properties ctx, IlwaCommercialDocuments.ExternalAction action) {
			// Authorization is checked again at run time, so it reflects the role's process access
			// at that moment.
			int processId = authorizedProcessId(ctx, action);
			MProcess process = MProcess.get(ctx, processId);
			// The process found by id must still carry the class the action asked for; otherwise
			// nothing runs.
			if (process == null || !action.processClass.equals(process.getClassname()))
				throw new SecurityException("El proceso ERP autorizado cambió de definición.");
			ProcessInfo info = new ProcessInfo(process.getName(), process.getAD_Process_ID());
			info.setClassName(action.processClass);
			info.setAD_Client_ID(Env.getAD_Client_ID(ctx));
			info.setAD_User_ID(Env.getAD_User_ID(ctx));
			info.setTable_ID(action.parameterName.equals("C_Invoice_ID") ? MInvoice.Table_ID : MInOut.Table_ID);
			info.setRecord_ID(action.recordId);
			// The process runs in a transaction owned here: committed when no error is flagged and
			// rolled back otherwise, so a failed process leaves no partial changes.
			info.setManagedTransaction(false);
			String trxName = Trx.createTrxName("IlwaTypedProcess");
			Trx trx = Trx.get(trxName, true);
			info.setTransactionName(trxName);
			try {
				new ServerProcessCtl(null, info, trx).run();
				boolean ok = !info.isError();
				if (ok)
					trx.commit(true);
				else
					trx.rollback();
				// started is always true on normal return; a thrown exception reaches dispatch
				// instead of an outcome.
				return new ProcessOutcome(true, ok, info.getSummary());
			}
			catch (Exception failure) {
				trx.rollback();
				throw failure instanceof RuntimeException ? (RuntimeException) failure
						: new AdempiereException("No fue posible ejecutar el proceso ERP autorizado.", failure);
			}
			finally {
				trx.close();
			}
		}
	}
}
