/*
 * Lets a document operation open a standard accounting period automatically, but only for the
 * document's own accounting date, base type and organization, in its own transaction. The
 * constructor makes the scope current on the thread and keeps the previous scope, which close
 * restores. transactionFor and openIfEligible read the current scope. In normal mode open locks
 * the period and sets never-opened control rows to open under a savepoint, which close rolls back
 * unless accept was called. In prepare mode the first eligible period is only recorded as a
 * PeriodCheck that verifyPreparedPeriod can test later.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.exceptions.PeriodClosedException;
import org.compiere.asset.model.MAssetDisposed;
import org.compiere.asset.model.MAssetReval;
import org.compiere.asset.model.MAssetSplit;
import org.compiere.asset.model.MAssetTransfer;
import org.compiere.asset.model.MDepreciationExp;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.compiere.util.Trx;
import org.eevolution.hr.model.MHRPeriod;
import org.eevolution.hr.model.MHRProcess;

/**
 * Opens a single accounting period for one document operation.
 *
 * <p>The opening happens inside a savepoint that is rolled back on close unless the scope was
 * accepted.</p>
 */
public final class DocumentPeriodOpening implements AutoCloseable {
	private static final ThreadLocal<DocumentPeriodOpening> CURRENT = new ThreadLocal<>();
	private static final String[] DATE_COLUMNS = {"DateAcct", "MovementDate", "DateDoc"};

	private final DocumentPeriodOpening previous = CURRENT.get();
	private final PO document;
	private final boolean preparing;
	private PeriodCheck deferredCheck;
	private Savepoint opening;
	private boolean accepted;

	public DocumentPeriodOpening(PO document) {
		this(document, false);
	}

	public static DocumentPeriodOpening prepareForCompletion(PO document) {
		return new DocumentPeriodOpening(document, true);
	}

	private DocumentPeriodOpening(PO document, boolean preparing) {
		this.document = document;
		this.preparing = preparing;
		// The scope becomes current immediately, so it must always be closed to restore the
		// previous one.
		CURRENT.set(this);
	}

	/**
	 * Supplies the document's transaction only when the caller passed none and the client matches
	 * the current document; a given trxName is returned unchanged.
	 */
	static String transactionFor(int clientId, String trxName) {
		DocumentPeriodOpening scope = CURRENT.get();
		if (trxName != null || scope == null || scope.document == null
				|| scope.document.getAD_Client_ID() != clientId)
			return trxName;
		return scope.document.get_TrxName();
	}

	static boolean openIfEligible(MPeriod period, Timestamp date, String docBaseType, int orgId, String trxName) {
		DocumentPeriodOpening scope = CURRENT.get();
		if (scope == null || !period.isStandardPeriod() || !scope.sameTransaction(period, trxName))
			return false;
		// Once a period is recorded while preparing, later requests for the same period ID succeed
		// without matching again and without changing data.
		if (scope.deferredCheck != null && scope.deferredCheck.periodId() == period.getC_Period_ID())
			return true;
		if (!scope.matches(period, date, docBaseType, orgId))
			return false;
		if (scope.preparing) {
			scope.deferredCheck = new PeriodCheck(period.getC_Period_ID(), date, docBaseType, orgId);
			return true;
		}
		return scope.open(period, docBaseType);
	}

	/**
	 * Opens the document's own period before the document checks it, as the host's period check
	 * would through openIfEligible (called by CoreHooksValidator before prepare). The opening stays
	 * in the document's transaction; the host's period cache is read again in that transaction.
	 */
	static void beforePrepare(PO document) {
		try (DocumentPeriodOpening scope = new DocumentPeriodOpening(document)) {
			Timestamp date = scope.accountingDate();
			String docBaseType = scope.accountingType();
			int orgId = document.getAD_Org_ID();
			String trxName = document.get_TrxName();
			if (date == null || docBaseType == null
					|| MPeriod.isOpen(document.getCtx(), date, docBaseType, orgId, trxName))
				return;
			MPeriod period = MPeriod.get(document.getCtx(), date, orgId, trxName);
			if (period == null || !openIfEligible(period, date, docBaseType, orgId, trxName))
				return;
			scope.accept();
			CacheMgt.get().reset(MPeriod.Table_Name);
			MPeriod.get(document.getCtx(), date, orgId, trxName).getPeriodControls(true);
		}
	}

	/**
	 * Returns the period check recorded while preparing.
	 *
	 * @return Deferred period check; {@code null} when the prepare step found no eligible opening
	 */
	public PeriodCheck getDeferredCheck() {
		return deferredCheck;
	}

	/**
	 * Re-validates that the prepared period is open.
	 *
	 * @param check Prepare-time period check
	 * @throws PeriodClosedException When the period is not open
	 */
	public void verifyPreparedPeriod(PeriodCheck check) throws PeriodClosedException {
		if (check != null)
			MPeriod.testPeriodOpen(document.getCtx(), check.date(), check.docBaseType(), check.orgId(),
					document.get_TrxName());
	}

	public record PeriodCheck(int periodId, Timestamp date, String docBaseType, int orgId) {}

	private boolean sameTransaction(MPeriod period, String trxName) {
		// Requires the identical named transaction, a client ID above zero shared by document,
		// period and context, and a live Trx; otherwise nothing is opened.
		return document != null && trxName != null && trxName.equals(document.get_TrxName())
				&& document.getAD_Client_ID() > 0
				&& document.getAD_Client_ID() == period.getAD_Client_ID()
				&& document.getAD_Client_ID() == Env.getAD_Client_ID(document.getCtx())
				&& Trx.get(trxName, false) != null;
	}

	/**
	 * Verifies that the requested period is the document's accounting period.
	 *
	 * @param period Selected period
	 * @param date Requested accounting date
	 * @param docBaseType Requested document type
	 * @param orgId Requested organization
	 * @return {@code true} when the requested values identify the document accounting period
	 */
	private boolean matches(MPeriod period, Timestamp date, String docBaseType, int orgId) {
		// docBaseType must be non-null, since equals is called on it; a null accountingType never
		// matches.
		if (date == null || document.getAD_Org_ID() != orgId || !docBaseType.equals(accountingType()))
			return false;
		Timestamp documentDate = accountingDate();
		// Dates compare by day only. For payroll, the request may carry the process DateAcct
		// instead of the HR period date, and it then matches when both dates resolve to this
		// period. Example: HR period date Jan 31 and request Feb 2 match only if MPeriod.get for
		// Jan 31 returns this period's ID.
		if (documentDate != null && !TimeUtil.getDay(documentDate).equals(TimeUtil.getDay(date))) {
			if (document instanceof MHRProcess payroll && payroll.getDateAcct() != null
					&& TimeUtil.getDay(payroll.getDateAcct()).equals(TimeUtil.getDay(date))) {
				MPeriod payrollPeriod = MPeriod.get(document.getCtx(), documentDate,
						orgId, document.get_TrxName());
				return payrollPeriod != null && payrollPeriod.getC_Period_ID() == period.getC_Period_ID();
			}
			return false;
		}
		return documentDate != null;
	}

	private Timestamp accountingDate() {
		if (document instanceof MBankStatement statement)
			return statement.getStatementDate();
		if (document instanceof MTimeExpense expense)
			return expense.getDateReport();
		if (document instanceof MMovementConfirm)
			return document.getUpdated();
		if (document instanceof MHRProcess payroll && payroll.getHR_Period_ID() > 0)
			return MHRPeriod.getById(document.getCtx(), payroll.getHR_Period_ID(), document.get_TrxName()).getDateAcct();
		if (document instanceof MAssetSplit split)
			return split.getDateDoc();
		// Fallback date: the first Timestamp value among the columns the document actually has.
		for (String column : DATE_COLUMNS)
			if (document.get_ColumnIndex(column) >= 0 && document.get_Value(column) instanceof Timestamp date)
				return date;
		return null;
	}

	private String accountingType() {
		if (document instanceof MProduction || document instanceof MProductionBatch) return "MOP";
		if (document instanceof MInventory) return "MMI";
		if (document instanceof MMovementConfirm) return "MMM";
		if (document instanceof MBankStatement) return "CMB";
		if (document instanceof MCash) return "CMC";
		if (document instanceof MAllocationHdr) return "CMA";
		if (document instanceof MRequisition) return "POR";
		if (document instanceof MTimeExpense) return "API";
		if (document instanceof MPayment payment) return payment.isReceipt() ? "ARR" : "APP";
		if (document instanceof MAssetTransfer || document instanceof MAssetReval) return "GLJ";
		if (document instanceof MAssetDisposed) return "FAD";
		if (document instanceof MDepreciationExp) return "GLD";
		// The target document type takes precedence over the document type; when neither is set,
		// null is returned.
		int typeId = document.get_ValueAsInt("C_DocTypeTarget_ID");
		if (typeId <= 0)
			typeId = document.get_ValueAsInt("C_DocType_ID");
		return typeId <= 0 ? null : MDocType.get(document.getCtx(), typeId).getDocBaseType();
	}

	private boolean open(MPeriod period, String docBaseType) {
		final int clientId = period.getAD_Client_ID();
		final int periodId = period.getC_Period_ID();
		String trxName = document.get_TrxName();
		String sql = """
				SELECT * FROM adempiere.C_PeriodControl
				WHERE AD_Client_ID=? AND C_Period_ID=? AND IsActive='Y' AND (PeriodStatus=? OR DocBaseType=?)
				ORDER BY C_PeriodControl_ID FOR UPDATE
				""";
		String triggerStatus = null;
		List<MPeriodControl> neverOpened = new ArrayList<>();
		try {
			// Only one savepoint per scope is taken, before the first opening, so close undoes
			// every period this scope opened.
			if (opening == null)
				opening = Trx.get(trxName, false).setSavepoint(null);
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible iniciar la apertura del per\u00edodo " + period.getName(),
					failure);
		}
		// Row lock on the client's active standard period; concurrent openers of the same period
		// wait here, and a missing row means no opening.
		int locked = DB.getSQLValueEx(trxName, """
				SELECT C_Period_ID FROM adempiere.C_Period
				WHERE AD_Client_ID=? AND C_Period_ID=? AND IsActive='Y' AND PeriodType='S'
				FOR NO KEY UPDATE
				""", clientId, periodId);
		if (locked <= 0)
			return false;
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, clientId);
			statement.setInt(2, periodId);
			statement.setString(3, "N");
			statement.setString(4, docBaseType);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					MPeriodControl control = new MPeriodControl(document.getCtx(), rows, trxName);
					// triggerStatus stays null when the requested base type has no control row,
					// which makes the method return false.
					if (docBaseType.equals(control.getDocBaseType()))
						triggerStatus = control.getPeriodStatus();
					if ("N".equals(control.getPeriodStatus()))
						neverOpened.add(control);
				}
			}
			// All never-opened rows are opened only when the requested type's own row is "N". If
			// that row is already "O", the method returns true and changes nothing, and any other
			// status returns false. Example: the requested row and two others are "N", so all
			// three are saved as "O".
			if (!"N".equals(triggerStatus))
				return "O".equals(triggerStatus);
			for (MPeriodControl control : neverOpened) {
				control.setPeriodStatus("O");
				control.saveEx();
			}
			return true;
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible abrir el per\u00edodo " + period.getName(), e);
		}
	}

	/**
	 * Keeps this scope's openings; without it close rolls the savepoint back.
	 */
	public void accept() {
		accepted = true;
	}

	@Override
	public void close() {
		// The thread's scope is restored before any transaction work, so it unwinds even if the
		// rollback fails.
		if (previous == null)
			CURRENT.remove();
		else
			CURRENT.set(previous);
		if (opening == null)
			return;
		Trx trx = Trx.get(document.get_TrxName(), false);
		try {
			// A rollback that reports failure throws before release. After acceptance or a
			// successful rollback, the savepoint is released.
			if (!accepted && !trx.rollback(opening))
				throw new AdempiereException("No fue posible revertir la apertura autom\u00e1tica del per\u00edodo.");
			trx.releaseSavepoint(opening);
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible cerrar la apertura autom\u00e1tica del per\u00edodo.", e);
		}
	}
}
