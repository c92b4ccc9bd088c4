/*
 * Fixed-asset depreciation document that builds one line per asset and period from the view
 * rvaj_fixedasset_depr_pending and then applies those lines to each asset's
 * A_Depreciation_Workfile. DocumentEngine drives it: prepareIt drops unprocessed lines and
 * regenerates them, and completeIt checks that lines exist, writes the line results into the
 * workfiles and marks the lines processed. reActivateIt restores the workfiles from the "before"
 * values saved on each line and reopens the lines, so the next prepare regenerates them. For
 * PostingType 'A', amounts are scaled by 1 + factor/100, and quotas are cumulative within the
 * fiscal year, using earlier completed 'A' documents.
 */
package org.telnolia.domains.models;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.asset.model.MDepreciationWorkfile;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.process.DocumentEngine;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Modelo para X_AJ_FixedAssetProcess. Administra estados del documento y
 * genera líneas nuevas según la vista rvaj_fixedasset_depr_pending.
 */
public class MAJFixedAssetProcess extends X_AJ_FixedAssetProcess implements DocAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Message reported through getProcessMsg; the unsupported actions set it, and processIt and
	 * prepareIt clear it.
	 */
	private String m_processMsg = null;
	/**
	 * Set by prepareIt and read by completeIt. A freshly loaded instance starts false, so
	 * completing a reloaded document regenerates its draft lines first.
	 */
	private boolean m_justPrepared = false;

	public MAJFixedAssetProcess(Properties ctx, int AJ_FixedAssetProcess_ID, String trxName) {
		super(ctx, AJ_FixedAssetProcess_ID, trxName);
	}

	public MAJFixedAssetProcess(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	/**
	 * Ejecuta el documento mediante {@link DocumentEngine}.
	 */
	public boolean processIt(String action) throws Exception {
		// Clears any message left by an earlier action so getProcessMsg reflects only this run.
		m_processMsg = null;
		return DocumentEngine.processIt(this, action);
	}

	/**
	 * Regenera las líneas preliminares del documento.
	 */
	@Override
	public String prepareIt() {
		m_processMsg = null;
		m_justPrepared = true;

		// Only unprocessed lines are removed, so repeated prepares do not duplicate lines, and
		// lines of a completed run are never deleted here.
		deleteDraftLines();
		generateDepreciationLines();

		setDocStatus("IP");
		setDocAction("CO");

		return "IP";
	}

	@Override
	public String completeIt() {
		// prepareIt either returns "IP" or throws, so in practice this re-prepares and continues,
		// or aborts with the exception.
		if (!m_justPrepared) {
			String status = prepareIt();
			if (!"IP".equals(status))
				return status;
		}
		// Validation runs first, so an empty document fails before any workfile is touched. The
		// workfile update reads the lines before processLines flags them.
		validateHasLinesForCompletion();
		updateDepreciationWorkfile();
		processLines();
		setProcessed(true);
		setDocAction("CL");
		setDocStatus(STATUS_Completed);
		setPosted(false);
		return STATUS_Completed;
	}



	/**
	 * Marca como procesadas todas las líneas del documento.
	 */
	private void processLines() {
		// Loads every line of this document, whatever its Processed flag. A failing saveEx throws
		// and aborts completion.
		List<X_AJ_FixedAssetProcessLine> lines = new Query(getCtx(), "AJ_FixedAssetProcessLine", "AJ_FixedAssetProcess_ID=?", get_TrxName())
				.setParameters(getAJ_FixedAssetProcess_ID()).list();
		for (X_AJ_FixedAssetProcessLine line : lines) {
			line.setProcessed(true);
			line.saveEx();
		}
	}

	@Override
	public boolean unlockIt() {
		return true;
	}

	@Override
	public boolean invalidateIt() {
		    // Invalid status with Prepare as the next action, so the document can be regenerated.
		    setDocStatus("IN");
		    setDocAction("PR");
		    return true;
	}

	@Override
	public boolean approveIt() {
		return true;
	}

	@Override
	public boolean rejectIt() {
		// Only the status changes; DocAction keeps its previous value.
		setDocStatus("DR");

		return true;
	}

	@Override
	public boolean voidIt() {
		// Returning false makes the action fail; the message explains why.
		m_processMsg = "No implementado";
		return false;
	}

	@Override
	public boolean closeIt() {
			// Closing only changes status and action; the workfiles and lines are left as
			// completion set them.
			setDocStatus("CL");
			setDocAction("--");
			return true;
	}

	@Override
	public boolean reverseCorrectIt() {
		m_processMsg = "No implementado";
		return false;
	}

	@Override
	public boolean reverseAccrualIt() {
		m_processMsg = "No implementado";
		return false;
	}

	@Override
	public boolean reActivateIt() {
		// The workfiles must be restored while the lines still exist, because their "before"
		// columns are the source of the old balances.
		reverseDepreciationWorkfile();

		// Reopening every line lets the next prepareIt's deleteDraftLines remove and rebuild them.
		String sql =
				"UPDATE AJ_FixedAssetProcessLine " +
						"SET Processed='N' " +
						"WHERE AJ_FixedAssetProcess_ID=?";

		DB.executeUpdateEx(
				sql,
				new Object[]{getAJ_FixedAssetProcess_ID()},
				get_TrxName()
		);

		setProcessed(false);
		setDocStatus("IP");
		setDocAction("PR");

		return true;
	}



	@Override
	public String getSummary() {
		return "Proceso Activo Fijo: " + getDocumentNo();
	}

	@Override
	public String getDocumentNo() {
		return super.getDocumentNo();
	}

	@Override
	public String getDocumentInfo() {
		return getDocumentNo();
	}

	@Override
	public File createPDF() {
		return null;
	}

	@Override
	public String getProcessMsg() {
		return m_processMsg;
	}

	@Override
	public int getDoc_User_ID() {
		// The creator of the record is reported as the document's user.
		return getCreatedBy();
	}

	@Override
	public int getC_Currency_ID() {
		// Currency comes from the "$C_Currency_ID" context variable, not from a column of this
		// record.
		return Env.getContextAsInt(getCtx(), "$C_Currency_ID");
	}

	@Override
	public BigDecimal getApprovalAmt() {
		// A zero approval amount is reported for every document.
		return Env.ZERO;
	}

	@Override
	public int getAD_Org_ID() {
		return super.getAD_Org_ID();
	}

	@Override
	public String getDocAction() {
		return super.getDocAction();
	}

	/**
	 * These overrides only delegate to the superclass, satisfying the method signatures that
	 * DocAction declares.
	 */
	public boolean save() {
		return super.save();
	}

	public void saveEx() {
		super.saveEx();
	}

	public Properties getCtx() {
		return super.getCtx();
	}

	public int get_ID() {
		return super.get_ID();
	}

	public int get_Table_ID() {
		return super.get_Table_ID();
	}

	public String get_TrxName() {
		return super.get_TrxName();
	}

	/**
	 * Genera las líneas de depreciación del rango de periodos a partir de la
	 * vista rvaj_fixedasset_depr_pending, filtrando por el PostingType del
	 * documento. Para PostingType 'A' aplica el factor de corrección monetaria.
	 */
	private void generateDepreciationLines() {

		// A value of zero or less for any of these means "no filter". The SQL clause and its
		// parameter are skipped together, which keeps the placeholder positions bound at 317-329
		// in step.
		int assetGroupId = getA_Asset_Group_ID();
		int periodFrom = getC_Period_ID();
		int periodTo = getC_PeriodTo_ID();

		StringBuilder sql = new StringBuilder();

		// fiscal_period_no is the PeriodNo of the posted period; for 'A' it serves as the number
		// of elapsed months in calculateTaxAccumulatedQuota.
		sql.append("SELECT ")
				.append(" ad_client_id, ")
				.append(" ad_org_id, ")
				.append(" a_asset_id, ")
				.append(" a_asset_group_id, ")
				.append(" postingtype, ")
				.append(" a_period_start, ")
				.append(" a_period_posted, ")
				.append(" life_period_no, ")
				.append(" uselifemonths, ")
				.append(" a_current_period, ")
				.append(" a_asset_cost, ")
				.append(" a_salvage_value, ")
				.append(" a_accumulated_depr, ")
				.append(" aj_remainingperiods, ")
				.append(" (SELECT cp.PeriodNo ")
				.append("FROM C_Period cp ")
				.append("  WHERE cp.C_Period_ID=a_period_posted) AS fiscal_period_no ")
				.append("FROM rvaj_fixedasset_depr_pending ")
				.append("WHERE postingtype = ? ");

		if (periodFrom > 0) {
			sql.append("AND a_period_posted >= ? ");
		}

		if (periodTo > 0) {
			sql.append("AND a_period_posted <= ? ");
		}

		if (assetGroupId > 0) {
			sql.append("AND a_asset_group_id = ? ");
		}

		// Ordering by asset and then period keeps each asset's rows together and in time order;
		// the newAsset test and the running accumulated depreciation rely on this.
		sql.append("ORDER BY a_asset_id, postingtype, a_period_posted ");

		BigDecimal monetaryCorrectionFactor = getAJ_MonetaryCorrectionFactor();

		// A missing factor is treated as zero, leaving amounts unchanged.
		if (monetaryCorrectionFactor == null) {
			monetaryCorrectionFactor = Env.ZERO;
		}

		BigDecimal percent = Env.ZERO;

		// Only 'A' scales amounts; for other posting types the factor stays exactly 1 and
		// corrected equals base. Example: factor 5 gives percent 0.05 and a multiplier of 1.05.
		if ("A".equals(getPostingType())) {
			percent =
					monetaryCorrectionFactor
							.divide(Env.ONEHUNDRED, 10, RoundingMode.HALF_UP);
		}

		BigDecimal factor = Env.ONE.add(percent);

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			pstmt = DB.prepareStatement(sql.toString(), get_TrxName());

			int index = 1;

			pstmt.setString(index++, getPostingType());

			if (periodFrom > 0) {
				pstmt.setInt(index++, periodFrom);
			}

			if (periodTo > 0) {
				pstmt.setInt(index++, periodTo);
			}

			if (assetGroupId > 0) {
				pstmt.setInt(index++, assetGroupId);
			}

			rs = pstmt.executeQuery();

			// An empty result is rejected here; the catch below rewraps the error as an
			// AdempiereException.
			if (!rs.isBeforeFirst()) {
				throw new AdempiereUserError(
						"No hay líneas para generar Depreciación según los criterios del proceso."
				);
			}

			// The variables up to runningAccumulatedDepr hold per-asset state and are reset at
			// each asset boundary. The three totals accumulate across all rows.
			int currentAssetId = 0;
			String currentPostingType = null;

			BigDecimal baseAssetCost = Env.ZERO;
			BigDecimal correctedAssetCost = Env.ZERO;

			BigDecimal baseAccumulatedDepr = Env.ZERO;
			BigDecimal correctedAccumulatedDepr = Env.ZERO;

			BigDecimal monetaryCorrectionAmt = Env.ZERO;

			BigDecimal assetCostBefore = Env.ZERO;
			BigDecimal accumulatedDeprBefore = Env.ZERO;
			BigDecimal assetRemainingBefore = Env.ZERO;

			BigDecimal currentAssetCostBefore = Env.ZERO;
			BigDecimal currentAccumulatedDeprBefore = Env.ZERO;

			int currentPeriodBefore = 0;
			BigDecimal runningAccumulatedDepr = Env.ZERO;

			BigDecimal totalExpense = Env.ZERO;
			BigDecimal totalAccumulatedDepr = Env.ZERO;
			BigDecimal totalMonetaryCorr = Env.ZERO;
			// Holds, per asset, the cumulative quota of the latest earlier period. It is seeded
			// from completed documents and updated after each saved line, so the next period of
			// the same asset in this run compares against this run's quota.
			Map<Integer, BigDecimal> previousTaxQuotas = new HashMap<Integer, BigDecimal>();
			if ("A".equals(getPostingType())) {
				previousTaxQuotas = getPreviousTaxQuotas();
			}

			while (rs.next()) {

				int assetId = rs.getInt("a_asset_id");
				String postingType = rs.getString("postingtype");

				BigDecimal assetCost = rs.getBigDecimal("a_asset_cost");
				BigDecimal salvageValue = rs.getBigDecimal("a_salvage_value");
				BigDecimal accumulatedDepr = rs.getBigDecimal("a_accumulated_depr");
				BigDecimal remainingPeriods = rs.getBigDecimal("aj_remainingperiods");
				int fiscalPeriodNo = rs.getInt("fiscal_period_no");
				int useLifeMonths = rs.getInt("uselifemonths");

				if (assetCost == null) assetCost = Env.ZERO;
				if (salvageValue == null) salvageValue = Env.ZERO;
				if (accumulatedDepr == null) accumulatedDepr = Env.ZERO;
				if (remainingPeriods == null) remainingPeriods = Env.ZERO;

				// The query filters on the document's posting type, so a new group in practice
				// starts when the asset id changes.
				boolean newAsset =
						assetId != currentAssetId ||
								currentPostingType == null ||
								!currentPostingType.equals(postingType);

				if (newAsset) {

					currentAssetId = assetId;
					currentPostingType = postingType;

					// Exactly one workfile per asset and posting type is expected. A missing one
					// aborts the whole prepare.
					MDepreciationWorkfile workfile =
							new Query(
									getCtx(),
									"A_Depreciation_Workfile",
									"A_Asset_ID=? AND PostingType=?",
									get_TrxName()
							).setParameters(assetId,postingType)
									.firstOnly();

					if (workfile == null || workfile.get_ID() <= 0) {
						throw new AdempiereException(
								"No se encontró A_Depreciation_Workfile para activo "
										+ assetId
										+ " y PostingType "
										+ postingType
						);
					}

					// "Before" values are captured once per asset from the workfile and copied
					// onto each of its lines; reverseDepreciationWorkfile restores them from
					// there.
					assetCostBefore = workfile.getA_Asset_Cost();
					accumulatedDeprBefore = workfile.getA_Accumulated_Depr();
					currentPeriodBefore = workfile.getA_Current_Period();

					if (assetCostBefore == null) assetCostBefore = Env.ZERO;
					if (accumulatedDeprBefore == null) accumulatedDeprBefore = Env.ZERO;

					baseAssetCost = assetCost;
					baseAccumulatedDepr = accumulatedDepr;

					// Falls back to the base balances when the AJ_Current* column holds no
					// BigDecimal, for example when it is null.
					currentAssetCostBefore =
							getWorkfileAmount(workfile, "AJ_CurrentAssetCost", assetCostBefore);

					currentAccumulatedDeprBefore =
							getWorkfileAmount(workfile, "AJ_CurrentAccumulatedDepr", accumulatedDeprBefore);

					// The correction uses the first row of the asset only, rounded to whole units.
					// Example: cost 1000, accumulated 200 and factor 1.05 give 1050 and 210.
					correctedAssetCost =
							baseAssetCost.multiply(factor)
									.setScale(0, RoundingMode.HALF_UP);

					correctedAccumulatedDepr =
							baseAccumulatedDepr.multiply(factor)
									.setScale(0, RoundingMode.HALF_UP);
					runningAccumulatedDepr = correctedAccumulatedDepr;

					// Remaining value before this run, taken from the current rather than the base
					// balances: for example 1050 - 210 = 840.
					assetRemainingBefore =
							currentAssetCostBefore
									.subtract(currentAccumulatedDeprBefore)
									.setScale(0, RoundingMode.HALF_UP);

					// With the figures above, the correction is (1050 - 1000) + (210 - 200) = 60.
					// It is counted once per asset, not once per period.
					monetaryCorrectionAmt =
							correctedAssetCost.subtract(baseAssetCost)
									.add(correctedAccumulatedDepr.subtract(baseAccumulatedDepr))
									.setScale(0, RoundingMode.HALF_UP);

					totalMonetaryCorr =
							totalMonetaryCorr.add(monetaryCorrectionAmt);
				}

				// Rows without a useful life ('A') or without remaining periods (other types)
				// produce no line. The check also keeps the divisions at 477 and 482 away from a
				// zero divisor. The asset's correction has already been added to the total.
				if (("A".equals(postingType) && useLifeMonths <= 0)
						|| (!"A".equals(postingType) && remainingPeriods.compareTo(Env.ZERO) <= 0)) {
					continue;
				}

				BigDecimal depreciationQuotaBefore;
				BigDecimal depreciationQuotaAfter;
				if ("A".equals(postingType)) {
					// The depreciable base always uses the corrected figures of the asset's first
					// row, so every period of the year applies its cumulative quota to the same
					// base.
					BigDecimal depreciableAmount =
							correctedAssetCost.subtract(correctedAccumulatedDepr)
									.subtract(salvageValue);
					depreciationQuotaBefore =
							previousTaxQuotas.containsKey(Integer.valueOf(assetId))
									? previousTaxQuotas.get(Integer.valueOf(assetId))
									: Env.ZERO;
					depreciationQuotaAfter =
							calculateTaxAccumulatedQuota(
									depreciableAmount,
									useLifeMonths,
									fiscalPeriodNo
							);
				} else {
					// Each quota is the net book value less salvage, spread over the row's
					// remaining periods and rounded to a whole unit. Example: (1050 - 210 - 0) /
					// 40 = 21 after correction, versus (1000 - 200) / 40 = 20 before.
					depreciationQuotaBefore =
							assetCost.subtract(accumulatedDepr)
									.subtract(salvageValue)
									.divide(remainingPeriods, 0, RoundingMode.HALF_UP);

					depreciationQuotaAfter =
							correctedAssetCost.subtract(correctedAccumulatedDepr)
									.subtract(salvageValue)
									.divide(remainingPeriods, 0, RoundingMode.HALF_UP);
				}

				// Non-positive quotas are skipped without advancing runningAccumulatedDepr.
				if (depreciationQuotaAfter.compareTo(Env.ZERO) <= 0) {
					continue;
				}

				// For 'A' the quota is already year-to-date, so it is added to the fixed corrected
				// base: 210 + 60 = 270. For other types it accumulates period by period: 210 + 21
				// = 231, then 231 + 21 = 252.
				BigDecimal finalAccumulatedDepr =
						("A".equals(postingType) ? correctedAccumulatedDepr : runningAccumulatedDepr)
								.add(depreciationQuotaAfter)
								.setScale(0, RoundingMode.HALF_UP);
				if (!"A".equals(postingType)) {
					runningAccumulatedDepr = finalAccumulatedDepr;
				}

				BigDecimal assetRemainingAfter =
						correctedAssetCost.subtract(finalAccumulatedDepr)
								.setScale(0, RoundingMode.HALF_UP);
				// For 'A' the period expense is the growth in the cumulative quota: a quota of 60
				// after a previous quota of 40 gives 20. Other types expense the whole quota.
				BigDecimal periodExpense =
						("A".equals(postingType)
								? depreciationQuotaAfter.subtract(depreciationQuotaBefore)
								: depreciationQuotaAfter);

				totalExpense =
						totalExpense.add(periodExpense);
				// This adds each line's ending balance, so for assets with several periods it sums
				// balances rather than keeping only the last one.
				totalAccumulatedDepr =
						totalAccumulatedDepr.add(finalAccumulatedDepr);

				// An id of 0 creates a new record.
				X_AJ_FixedAssetProcessLine line =
						new X_AJ_FixedAssetProcessLine(
								getCtx(),
								0,
								get_TrxName()
						);

				line.setAD_Org_ID(rs.getInt("ad_org_id"));

				line.setAJ_FixedAssetProcess_ID(getAJ_FixedAssetProcess_ID());

				line.setA_Asset_ID(assetId);

				line.setC_Period_ID(rs.getInt("a_period_posted"));

				line.setA_Expense_SL(periodExpense);

				line.setA_Accumulated_Depr(finalAccumulatedDepr);

				line.setAJ_MonetaryCorrectionAmt(monetaryCorrectionAmt);

				line.setA_Asset_Cost(correctedAssetCost);
				// The "before" values repeat identically on every line of an asset; the MIN
				// aggregation in reverseDepreciationWorkfile relies on that.
				line.setA_Asset_Cost_Before(assetCostBefore);
				line.setA_Accumulated_Depr_Before(accumulatedDeprBefore);
				line.setA_Current_Period_Before(
						BigDecimal.valueOf(currentPeriodBefore)
				);

				line.set_CustomColumn(
						"A_Asset_Remaining_Before",
						assetRemainingBefore
				);

				line.set_CustomColumn(
						"A_Asset_Remaining",
						assetRemainingAfter
				);

				line.set_CustomColumn(
						"AJ_Depreciation_Quota_Before",
						depreciationQuotaBefore
				);

				line.set_CustomColumn(
						"AJ_Depreciation_Quota",
						depreciationQuotaAfter
				);

				// The factor is stored as entered (a percentage), not as the derived multiplier.
				line.set_CustomColumn(
						"AJ_MonetaryCorrectionFactor",
						monetaryCorrectionFactor
				);

				line.setProcessed(false);

				line.saveEx();

				// Makes this quota the "previous" one for the asset's next period in the same run.
				if ("A".equals(postingType)) {
					previousTaxQuotas
							.put(Integer.valueOf(assetId), depreciationQuotaAfter);
				}
			}
			// Header totals are set on this object only; this method does not save it.
			setGrandTotal(totalExpense);
			setAJ_TotalAccumulatedDepr(totalAccumulatedDepr);
			setAJ_TotalMonetaryCorr(totalMonetaryCorr);
		}

		catch (Exception e) {
			throw new AdempiereException(e);
		}

		finally {

			DB.close(rs, pstmt);

			rs = null;
			pstmt = null;
		}
	}

	/**
	 * Returns the year-to-date tax quota, depreciableAmount times elapsed months divided by life
	 * months, rounded half up to a whole unit. Example: 1200 * 3 / 60 = 60. It returns zero for a
	 * null or non-positive amount, life or month count.
	 */
	private BigDecimal calculateTaxAccumulatedQuota(
			BigDecimal depreciableAmount,
			int useLifeMonths,
			int elapsedMonths
	) {

		if (
				depreciableAmount == null
						|| depreciableAmount.signum() <= 0
						|| useLifeMonths <= 0
						|| elapsedMonths <= 0
		) {
			return Env.ZERO;
		}

		return depreciableAmount
				.multiply(BigDecimal.valueOf(elapsedMonths))
				.divide(
						BigDecimal.valueOf(useLifeMonths),
						0,
						RoundingMode.HALF_UP
				);
	}

	/**
	 * Builds a map of asset to cumulative quota from processed 'A' documents of the same client
	 * that are completed or closed, and whose line periods fall in the fiscal year of this
	 * document's start period but start before it. PostgreSQL's DISTINCT ON keeps the first row
	 * per asset in ORDER BY order: the latest period, then the highest line id. Without a start
	 * period the map is empty.
	 */
	private Map<Integer, BigDecimal> getPreviousTaxQuotas(
	) {

		Map<Integer, BigDecimal> quotas =
				new HashMap<Integer, BigDecimal>();

		if (getC_Period_ID() <= 0) {
			return quotas;
		}

		String sql =
				"SELECT DISTINCT ON (l.A_Asset_ID) "
						+ "       l.A_Asset_ID, "
						+ "       COALESCE(l.AJ_Depreciation_Quota, 0) AS previous_quota "
						+ "FROM AJ_FixedAssetProcessLine l "
						+ "JOIN AJ_FixedAssetProcess p "
						+ "  ON p.AJ_FixedAssetProcess_ID=l.AJ_FixedAssetProcess_ID "
						+ "JOIN C_Period cp ON cp.C_Period_ID=l.C_Period_ID "
						+ "JOIN C_Period target_period ON target_period.C_Period_ID=? "
						+ "WHERE p.AD_Client_ID=? "
						+ "AND cp.C_Year_ID=target_period.C_Year_ID "
						+ "AND cp.StartDate < target_period.StartDate "
						+ "AND p.PostingType='A' "
						+ "AND p.Processed='Y' "
						+ "AND p.DocStatus IN ('CO','CL') "
						+ "ORDER BY l.A_Asset_ID, cp.StartDate DESC, "
						+ "         l.AJ_FixedAssetProcessLine_ID DESC";

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, getC_Period_ID());
			pstmt.setInt(2, getAD_Client_ID());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				quotas.put(
						Integer.valueOf(rs.getInt("A_Asset_ID")),
						rs.getBigDecimal("previous_quota")
				);
			}
		} catch (Exception e) {
			throw new AdempiereException(e);
		} finally {
			DB.close(rs, pstmt);
		}

		return quotas;
	}

	private void deleteDraftLines() {
		// COALESCE makes a null Processed count as unprocessed, so such lines are deleted as well.
		String sql = "DELETE FROM AJ_FixedAssetProcessLine "
				+ "WHERE AJ_FixedAssetProcess_ID = ? "
				+ "AND COALESCE(Processed, 'N') = 'N'";
		DB.executeUpdateEx(sql,
				new Object[] { getAJ_FixedAssetProcess_ID() },
				get_TrxName());
	}
	private void updateDepreciationWorkfile() {
		// Groups this document's lines by asset and posting type. COUNT gives the periods
		// processed. MAX of accumulated depreciation picks the last balance, since it grows period
		// by period, and the corrected cost is the same on every line of an asset.
		String sql =
				"SELECT "
						+ "    l.a_asset_id, "
						+ "    p.postingtype, "
						+ "    COUNT(*) AS periods_processed, "
						+ "    MAX(l.a_asset_cost) AS final_asset_cost, "
						+ "    MAX(l.a_accumulated_depr) AS final_accumulated_depr, "
						+ "    MAX(cp.periodno) AS final_period_no "
						+ "FROM aj_fixedassetprocessline l "
						+ "JOIN aj_fixedassetprocess p "
						+ "    ON p.aj_fixedassetprocess_id = l.aj_fixedassetprocess_id "
						+ "JOIN c_period cp ON cp.c_period_id = l.c_period_id "
						+ "WHERE l.aj_fixedassetprocess_id = ? "
						+ "GROUP BY "
						+ "    l.a_asset_id, "
						+ "    p.postingtype";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, getAJ_FixedAssetProcess_ID());
			rs = pstmt.executeQuery();

			while (rs.next()) {

				int assetId =
						rs.getInt("a_asset_id");

				String postingType =
						rs.getString("postingtype");

				int periodsProcessed =
						rs.getInt("periods_processed");

				BigDecimal finalAssetCost =
						rs.getBigDecimal("final_asset_cost");

				BigDecimal finalAccumulatedDepr =
						rs.getBigDecimal("final_accumulated_depr");
				int finalFiscalPeriod =
						rs.getInt("final_period_no");

				if (finalAssetCost == null) {
					finalAssetCost = Env.ZERO;
				}

				if (finalAccumulatedDepr == null) {
					finalAccumulatedDepr = Env.ZERO;
				}

				MDepreciationWorkfile workfile =
						new Query(
								getCtx(),
								"A_Depreciation_Workfile",
								"A_Asset_ID=? AND PostingType=?",
								get_TrxName()
						).setParameters(
								assetId,
								postingType
						).firstOnly();

				if (workfile == null || workfile.get_ID() <= 0) {

					throw new AdempiereException(
							"No se encontró A_Depreciation_Workfile para activo "
									+ assetId
									+ " y PostingType "
									+ postingType
					);
				}

				// Example: current period 10 with 3 lines gives 13; with 60 months of life, 47
				// periods remain. The value is clamped at zero once life is exceeded.
				int newCurrentPeriod =
						workfile.getA_Current_Period()
								+ periodsProcessed;

				int useLifeMonths =
						workfile.getUseLifeMonths();

				int remainingPeriods =
						useLifeMonths - newCurrentPeriod;

				if (remainingPeriods < 0) {
					remainingPeriods = 0;
				}

				// For 'A', the AJ_Current* columns always take the run's final balances, while the
				// base fields follow the period-12 rule below.
				if ("A".equals(postingType)) {

					workfile.set_CustomColumn(
							"AJ_CurrentAssetCost",
							finalAssetCost
					);

					workfile.set_CustomColumn(
							"AJ_CurrentAccumulatedDepr",
							finalAccumulatedDepr
					);

					// Los saldos base solo se actualizan al cierre del periodo 12
					if (finalFiscalPeriod == 12) {

						workfile.setA_Asset_Cost(
								finalAssetCost
						);

						workfile.setA_Accumulated_Depr(
								finalAccumulatedDepr
						);
					}
				}
				else {

					// Other posting types replace the base balances directly.
					workfile.setA_Asset_Cost(finalAssetCost);

					workfile.setA_Accumulated_Depr(
							finalAccumulatedDepr
					);
				}
				workfile.setA_Current_Period(newCurrentPeriod);

				workfile.set_CustomColumn(
						"AJ_RemainingPeriods",
						remainingPeriods
				);
				workfile.saveEx();
			}

		}
		catch (Exception e) {

			throw new AdempiereException(e);
		}
		finally {
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}
	}
	/**
	 * Undoes updateDepreciationWorkfile for this document. Base balances and the current period
	 * come from the "before" values on the lines; MIN just picks them, since they repeat per
	 * asset. For 'A', the AJ_Current* columns come from the latest earlier completed document of
	 * the same year, or from the restored base values when none exists.
	 */
	private void reverseDepreciationWorkfile() {

		String sql =
				"SELECT "
						+ "    l.a_asset_id, "
						+ "    p.postingtype, "
						+ "    MIN(l.a_asset_cost_before) AS asset_cost_before, "
						+ "    MIN(l.a_accumulated_depr_before) AS accumulated_depr_before, "
						+ "    MIN(l.a_current_period_before) AS current_period_before "
						+ "FROM aj_fixedassetprocessline l "
						+ "JOIN aj_fixedassetprocess p "
						+ "    ON p.aj_fixedassetprocess_id = l.aj_fixedassetprocess_id "
						+ "WHERE l.aj_fixedassetprocess_id = ? "
						+ "GROUP BY "
						+ "    l.a_asset_id, "
						+ "    p.postingtype";
		// This lookup is done only when the header's posting type is 'A'; otherwise the map stays
		// empty and is never read.
		Map<Integer, BigDecimal[]> previousTaxBalances =
				"A".equals(getPostingType())
						? getPreviousTaxBalances()
						: new HashMap<Integer, BigDecimal[]>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			pstmt = DB.prepareStatement(
					sql,
					get_TrxName()
			);

			pstmt.setInt(
					1,
					getAJ_FixedAssetProcess_ID()
			);

			rs = pstmt.executeQuery();

			while (rs.next()) {

				int assetId =
						rs.getInt("a_asset_id");

				String postingType =
						rs.getString("postingtype");

				BigDecimal assetCostBefore =
						rs.getBigDecimal("asset_cost_before");

				BigDecimal accumulatedDeprBefore =
						rs.getBigDecimal(
								"accumulated_depr_before"
						);

				int currentPeriodBefore =
						rs.getInt(
								"current_period_before"
						);

				MDepreciationWorkfile workfile =
						new Query(
								getCtx(),
								"A_Depreciation_Workfile",
								"A_Asset_ID=? AND PostingType=?",
								get_TrxName()
						).setParameters(
								assetId,
								postingType
						).firstOnly();

				if (workfile == null
						|| workfile.get_ID() <= 0) {

					throw new AdempiereException(
							"No se encontró A_Depreciation_Workfile para activo "
									+ assetId
									+ " y PostingType "
									+ postingType
					);
				}

				// For 'A' runs that did not reach period 12, completion left these fields
				// untouched, so this writes back the values read at preparation.
				workfile.setA_Asset_Cost(
						assetCostBefore
				);

				workfile.setA_Accumulated_Depr(
						accumulatedDeprBefore
				);

				if ("A".equals(postingType)) {
					BigDecimal[] previousBalance =
							previousTaxBalances
									.get(
											Integer.valueOf(
													assetId
											)
									);
					BigDecimal currentAssetCostBefore =
							previousBalance != null
									? previousBalance[0]
									: assetCostBefore;
					BigDecimal currentAccumulatedDeprBefore =
							previousBalance != null
									? previousBalance[1]
									: accumulatedDeprBefore;

					workfile.set_CustomColumn(
							"AJ_CurrentAssetCost",
							currentAssetCostBefore
					);

					workfile.set_CustomColumn(
							"AJ_CurrentAccumulatedDepr",
							currentAccumulatedDeprBefore
					);
				}

				workfile.setA_Current_Period(
						currentPeriodBefore
				);

				// Remaining periods are recomputed from the restored period, clamped at zero as in
				// updateDepreciationWorkfile.
				int remainingPeriods =
						workfile.getUseLifeMonths()
								- currentPeriodBefore;

				if (remainingPeriods < 0) {
					remainingPeriods = 0;
				}

				workfile.set_CustomColumn(
						"AJ_RemainingPeriods",
						remainingPeriods
				);
				workfile.saveEx();
			}

		}
		catch (Exception e) {

			throw new AdempiereException(e);
		}
		finally {

			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}
	}

	/**
	 * Reads a column by name. Anything that is not a BigDecimal, null included, yields
	 * defaultValue.
	 */
	private BigDecimal getWorkfileAmount(
			MDepreciationWorkfile workfile,
			String columnName,
			BigDecimal defaultValue
	) {

		Object value = workfile.get_Value(columnName);

		return value instanceof BigDecimal
				? (BigDecimal) value
				: defaultValue;
	}

	/**
	 * Uses the same selection as getPreviousTaxQuotas, but leaves out this document by id and
	 * returns, per asset, the cost and accumulated depreciation of its latest earlier line. The
	 * array holds cost at index 0 and accumulated depreciation at index 1. Without a start period
	 * the map is empty.
	 */
	private Map<Integer, BigDecimal[]> getPreviousTaxBalances(
	) {

		Map<Integer, BigDecimal[]> balances =
				new HashMap<Integer, BigDecimal[]>();

		if (getC_Period_ID() <= 0) {
			return balances;
		}

		String sql =
				"SELECT DISTINCT ON (l.A_Asset_ID) "
						+ "       l.A_Asset_ID, "
						+ "       l.A_Asset_Cost, "
						+ "       l.A_Accumulated_Depr "
						+ "FROM AJ_FixedAssetProcessLine l "
						+ "JOIN AJ_FixedAssetProcess p "
						+ "  ON p.AJ_FixedAssetProcess_ID=l.AJ_FixedAssetProcess_ID "
						+ "JOIN C_Period cp ON cp.C_Period_ID=l.C_Period_ID "
						+ "JOIN C_Period target_period ON target_period.C_Period_ID=? "
						+ "WHERE p.AD_Client_ID=? "
						+ "AND p.AJ_FixedAssetProcess_ID<>? "
						+ "AND p.PostingType='A' "
						+ "AND p.Processed='Y' "
						+ "AND p.DocStatus IN ('CO','CL') "
						+ "AND cp.C_Year_ID=target_period.C_Year_ID "
						+ "AND cp.StartDate < target_period.StartDate "
						+ "ORDER BY l.A_Asset_ID, cp.StartDate DESC, "
						+ "         l.AJ_FixedAssetProcessLine_ID DESC";

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, getC_Period_ID());
			pstmt.setInt(2, getAD_Client_ID());
			pstmt.setInt(3, getAJ_FixedAssetProcess_ID());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				balances.put(
						Integer.valueOf(rs.getInt("A_Asset_ID")),
						new BigDecimal[] {
								rs.getBigDecimal("A_Asset_Cost"),
								rs.getBigDecimal("A_Accumulated_Depr")
						}
				);
			}
		} catch (Exception e) {
			throw new AdempiereException(e);
		} finally {
			DB.close(rs, pstmt);
		}

		return balances;
	}
	/**
	 * Counts every line of the document, processed or not. A count of zero stops completeIt before
	 * any workfile changes.
	 */
	private void validateHasLinesForCompletion() {
		String sql =
				"SELECT COUNT(*) "
						+ "FROM AJ_FixedAssetProcessLine "
						+ "WHERE AJ_FixedAssetProcess_ID = ?";
		int lineCount =
				DB.getSQLValue(
						get_TrxName(),
						sql,
						getAJ_FixedAssetProcess_ID()
				);
		if (lineCount <= 0) {
			throw new AdempiereException(
					"No se puede completar el documento porque no tiene líneas asociadas."
			);
		}
	}

}
