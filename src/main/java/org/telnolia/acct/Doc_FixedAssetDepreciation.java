/*
 * Posts the accounting facts for a fixed asset process document. loadDocumentDetails sets the
 * gross amount from the header grand total. createFacts builds one actual-posting fact for the
 * given schema. Its amounts come from SQL aggregates over the process lines, read in the
 * document's transaction. Its accounts come from the asset group's row for that schema. Each
 * amount is posted as a pair through createLine, whose sign picks the debit or credit side.
 * Posting type "A" also reverses earlier tax corrections and posts the current quota net of the
 * previous one; any other type posts the straight-line expense.
 */
package org.telnolia.acct;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.domains.models.MAJFixedAssetProcess;
import org.compiere.acct.Doc;
import org.compiere.acct.DocLine;
import org.compiere.acct.Fact;
import org.compiere.model.MAccount;
import org.compiere.model.MAcctSchema;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class Doc_FixedAssetDepreciation extends Doc
{
    /**
     * Constructor
     * @param as accounting schemata
     * @param rs record
     * @param trxName
     */
    public Doc_FixedAssetDepreciation(MAcctSchema[] as, ResultSet rs, String trxName)
    {
        // Registers the process model class and the document type string FDP with the base Doc.
        super(as, MAJFixedAssetProcess.class, rs, "FDP", trxName);
    } // Doc_FixedAssetDepreciation

    /**
     *  Load Document Details
     *  @return error message or null
     */
    protected String loadDocumentDetails()
    {
        // The gross amount comes from the header total, not from summing the lines queried in
        // createFacts.
        setAmount (Doc.AMTTYPE_Gross, ((MAJFixedAssetProcess)getPO()).getGrandTotal());
        return null;
    }   //  loadDocumentDetails


    /**
	 *  Get Source Currency Balance - always zero
	 *  @return Zero (always balanced)
	 */
	public BigDecimal getBalance()
	{
		// Zero tells the base Doc that the source balances. This holds because every createLine
		// pair posts the same absolute amount on opposite sides.
		return Env.ZERO;
	}   //  getBalance

    /**
     * Create facts for active accounting schema
     * @param as accounting schema
     * @return list of facts
     */
    public ArrayList<Fact> createFacts(MAcctSchema as)
    {
        ArrayList<Fact> facts = new ArrayList<Fact>();
        // A single actual fact collects every line, so the returned list always has exactly one
        // element.
        Fact fact = new Fact(this, as, Fact.POST_Actual);
        MAJFixedAssetProcess process = (MAJFixedAssetProcess)getPO();

        int assetGroupId = process.getA_Asset_Group_ID();
        int currencyId = as.getC_Currency_ID();
        BigDecimal costCorrection = getCostCorrectionAmt();
        // For type "A" the accumulated correction comes from each asset's earliest line net of its
        // quota. Otherwise it is the MAX/MIN spread over all of the asset's lines.
        BigDecimal accumulatedCorrection =
                "A".equals(process.getPostingType())
                        ? getTaxAccumulatedCorrectionAmt()
                        : getAccumulatedCorrectionAmt();

        // Each lookup throws when the group has no account for this schema, so a missing account
        // stops posting before any line is created.
        MAccount assetAccount =
                getAssetGroupAccount(as, assetGroupId, "A_Asset_Acct");
        MAccount accumulatedAccount =
                getAssetGroupAccount(as, assetGroupId, "A_Accumdepreciation_Acct");
        MAccount depreciationAccount =
                getAssetGroupAccount(as, assetGroupId, "A_Depreciation_Acct");
        MAccount monetaryCorrectionAccount =
                getAssetGroupAccount(as, assetGroupId,
                        "A_MonetaryCorrection_Acct");

        // One DocLine built from the header PO is shared by every fact line.
        DocLine docLine =  new DocLine(getPO(), this);

        // The previous corrections use the opposite sides from the current ones, so they reverse
        // what an earlier period already posted. Example: previous cost correction 100 and current
        // 150 credit the asset account 100 and debit it 150, a net debit of 50.
        if ("A".equals(process.getPostingType())) {
            BigDecimal[] previousCorrection = getPreviousTaxCorrections();
            createLine(fact, docLine, assetAccount, currencyId,
                    previousCorrection[0], false);
            createLine(fact, docLine, monetaryCorrectionAccount, currencyId,
                    previousCorrection[0], true);
            createLine(fact, docLine, accumulatedAccount, currencyId,
                    previousCorrection[1], true);
            createLine(fact, docLine, monetaryCorrectionAccount, currencyId,
                    previousCorrection[1], false);
        }
        // A positive cost correction debits the asset account and credits monetary correction. A
        // negative one flips both sides.
        createLine(fact, docLine, assetAccount, currencyId, costCorrection, true);
        createLine(fact, docLine, monetaryCorrectionAccount, currencyId,
                costCorrection, false);
        // A positive accumulated correction credits accumulated depreciation and debits monetary
        // correction.
        createLine(fact, docLine, accumulatedAccount, currencyId,
                accumulatedCorrection, false);
        createLine(fact, docLine, monetaryCorrectionAccount, currencyId,
                accumulatedCorrection, true);

        if ("A".equals(process.getPostingType())) {
            BigDecimal currentQuota = getTaxQuotaAmt("AJ_Depreciation_Quota");
            BigDecimal previousQuota = getTaxQuotaAmt("AJ_Depreciation_Quota_Before");
            // The current quota is debited to depreciation and the previous quota is reversed.
            // Example: current 30 and previous 20 give a net depreciation debit of 10.
            createLine(fact, docLine, depreciationAccount, currencyId, currentQuota, true);
            createLine(fact, docLine, accumulatedAccount, currencyId, currentQuota, false);
            createLine(fact, docLine, depreciationAccount, currencyId, previousQuota, false);
            createLine(fact, docLine, accumulatedAccount, currencyId, previousQuota, true);
        } else {
            // Sum of the straight-line expense column over all lines of this process.
            BigDecimal depreciation = getDepreciationAmt();
            createLine(fact, docLine, depreciationAccount, currencyId,
                    depreciation, true);
            createLine(fact, docLine, accumulatedAccount, currencyId,
                    depreciation, false);
        }

        facts.add(fact);
        return facts;
    }   //  createFacts


    /**
     * Returns {cost, accumulated} corrections to reverse. For each asset and org in this process,
     * the inner query keeps its earliest line by period start, then line id. The lateral query
     * finds the latest line for the same asset, org and client in an earlier period of the same
     * year. That line must come from a processed type "A" process in status CO or CL. Assets with
     * no such line yield nulls, which SUM skips, and COALESCE turns an all-null sum into 0.
     */
    private BigDecimal[] getPreviousTaxCorrections() {
        String sql = "SELECT COALESCE(SUM(previous.cost_correction), 0), "
                + "       COALESCE(SUM(previous.accumulated_correction), 0) "
                + "FROM ( "
                + "    SELECT DISTINCT ON (l.a_asset_id, l.ad_org_id) "
                + "           l.a_asset_id, l.ad_client_id, l.ad_org_id, "
                + "           cp.c_year_id, cp.startdate "
                + "    FROM adempiere.aj_fixedassetprocessline l "
                + "    JOIN adempiere.c_period cp ON cp.c_period_id=l.c_period_id "
                + "    WHERE l.aj_fixedassetprocess_id=? AND l.ad_client_id=? "
                + "    ORDER BY l.a_asset_id, l.ad_org_id, cp.startdate, "
                + "             l.aj_fixedassetprocessline_id "
                + ") current_asset "
                + "LEFT JOIN LATERAL ( "
                + "    SELECT l.a_asset_cost - l.a_asset_cost_before AS cost_correction, "
                + "           l.a_accumulated_depr - COALESCE(l.aj_depreciation_quota, 0) "
                + "               - l.a_accumulated_depr_before AS accumulated_correction "
                + "    FROM adempiere.aj_fixedassetprocessline l "
                + "    JOIN adempiere.aj_fixedassetprocess p "
                + "      ON p.aj_fixedassetprocess_id=l.aj_fixedassetprocess_id "
                + "    JOIN adempiere.c_period cp ON cp.c_period_id=l.c_period_id "
                + "    WHERE l.a_asset_id=current_asset.a_asset_id "
                + "      AND l.ad_client_id=current_asset.ad_client_id "
                + "      AND p.ad_client_id=current_asset.ad_client_id "
                + "      AND l.ad_org_id=current_asset.ad_org_id "
                + "      AND cp.c_year_id=current_asset.c_year_id "
                + "      AND cp.startdate < current_asset.startdate "
                + "      AND p.postingtype='A' AND p.processed='Y' "
                + "      AND p.docstatus IN ('CO','CL') "
                + "    ORDER BY cp.startdate DESC, l.aj_fixedassetprocessline_id DESC "
                + "    LIMIT 1 "
                + ") previous ON TRUE";
        MAJFixedAssetProcess process = (MAJFixedAssetProcess) getPO();
        // Runs in the document's transaction; an SQLException is rethrown as AdempiereException
        // with the cause kept.
        try (PreparedStatement pstmt = DB.prepareStatement(sql, getTrxName())) {
            // Parameter 1 is this process id and parameter 2 is its client, which restricts the
            // current lines.
            pstmt.setInt(1, get_ID());
            pstmt.setInt(2, process.getAD_Client_ID());
            try (ResultSet rs = pstmt.executeQuery()) {
                // An aggregate without GROUP BY returns one row, so this branch only covers an
                // empty result from the driver.
                if (!rs.next())
                    throw new AdempiereException("No se pudo obtener la corrección monetaria anterior");
                return new BigDecimal[] { rs.getBigDecimal(1), rs.getBigDecimal(2) };
            }
        } catch (SQLException e) {
            throw new AdempiereException("No se pudo obtener la corrección monetaria anterior", e);
        }
    }

    /**
     * For each asset, the highest cost minus the lowest previous cost, summed over assets.
     * Example: lines with cost 110 and 120 and previous cost 100 and 110 give 120 - 100 = 20.
     */
    private BigDecimal getCostCorrectionAmt() {
        String sql =
                "SELECT COALESCE(SUM(t.asset_cost - t.asset_cost_before), 0) "
                        + "FROM ( "
                        + "    SELECT "
                        + "        a_asset_id, "
                        + "        MAX(a_asset_cost) AS asset_cost, "
                        + "        MIN(a_asset_cost_before) AS asset_cost_before "
                        + "    FROM aj_fixedassetprocessline "
                        + "    WHERE aj_fixedassetprocess_id=? "
                        + "    GROUP BY a_asset_id "
                        + ") t";
        return DB.getSQLValueBD(getTrxName(), sql, get_ID());
    }

    /**
     * Same MAX/MIN spread as the cost correction, applied to accumulated depreciation.
     */
    private BigDecimal getAccumulatedCorrectionAmt() {
        String sql =
                "SELECT COALESCE(SUM(t.accumulated_depr - t.accumulated_depr_before), 0) "
                        + "FROM ( "
                        + "    SELECT "
                        + "        a_asset_id, "
                        + "        MAX(a_accumulated_depr) AS accumulated_depr, "
                        + "        MIN(a_accumulated_depr_before) AS accumulated_depr_before "
                        + "    FROM aj_fixedassetprocessline "
                        + "    WHERE aj_fixedassetprocess_id=? "
                        + "    GROUP BY a_asset_id "
                        + ") t";
        return DB.getSQLValueBD(getTrxName(), sql, get_ID());
    }

    /**
     * DISTINCT ON keeps only each asset's earliest line. Its accumulated depreciation minus its
     * quota (null counts as 0) minus its previous accumulated depreciation is summed.
     */
    private BigDecimal getTaxAccumulatedCorrectionAmt() {
        String sql = "SELECT COALESCE(SUM(t.corrected_accumulated_depr "
                + "                  - t.base_accumulated_depr), 0) "
                + "FROM ( "
                + "    SELECT DISTINCT ON (l.a_asset_id) "
                + "        l.a_asset_id, "
                + "        l.a_accumulated_depr "
                + "            - COALESCE(l.aj_depreciation_quota, 0) "
                + "            AS corrected_accumulated_depr, "
                + "        l.a_accumulated_depr_before AS base_accumulated_depr "
                + "    FROM aj_fixedassetprocessline l "
                + "    JOIN c_period cp ON cp.c_period_id=l.c_period_id "
                + "    WHERE l.aj_fixedassetprocess_id=? "
                + "    ORDER BY l.a_asset_id, cp.startdate, "
                + "             l.aj_fixedassetprocessline_id "
                + ") t";
        return DB.getSQLValueBD(getTrxName(), sql, get_ID());
    }

    private BigDecimal getTaxQuotaAmt(String column) {
        // Any name other than the two quota columns throws before the name is concatenated into
        // the SQL text.
        if (!"AJ_Depreciation_Quota_Before".equals(column)
                && !"AJ_Depreciation_Quota".equals(column))
            throw new AdempiereException("Columna de cuota tributaria no permitida: " + column);
        String sql = "SELECT COALESCE(SUM(" + column + "), 0) FROM "
                + "AJ_FixedAssetProcessLine WHERE AJ_FixedAssetProcess_ID=?";
        return DB.getSQLValueBD(getTrxName(), sql, get_ID());
    }

    private BigDecimal getDepreciationAmt() {
        String sql =
                "SELECT COALESCE(SUM(a_expense_sl), 0) FROM aj_fixedassetprocessline WHERE aj_fixedassetprocess_id=?";
        return DB.getSQLValueBD(getTrxName(), sql, get_ID());
    }

    private MAccount getAssetGroupAccount(
            MAcctSchema as,
            int assetGroupId,
            String column) {
        // The column name is concatenated into the SQL, and the callers in this class pass fixed
        // names.
        String sql =
                "SELECT " + column + " " + "FROM A_Asset_Group_Acct "
                        + "WHERE A_Asset_Group_ID=? AND C_AcctSchema_ID=?";
        int id =
                DB.getSQLValue(getTrxName(), sql, assetGroupId, as.getC_AcctSchema_ID());
        // A result of zero or less, which covers the case where no row matches, is treated as a
        // missing account.
        if (id <= 0) {
            throw new AdempiereException(
                    "No se encontró la cuenta "
                            + column
                            + " para el grupo de activo "
                            + assetGroupId
                            + " y esquema contable "
                            + as.getC_AcctSchema_ID());
        }
        return MAccount.get(getCtx(), id);
    }

    private void createLine(
            Fact fact,
            DocLine docLine,
            MAccount account,
            int currencyId,
            BigDecimal amount,
            boolean debitWhenPositive) {
        // Null or zero amounts create no fact line, so both entries of a pair are skipped
        // together.
        if (amount == null || amount.signum() == 0) {
            return;
        }
        // The side depends on the sign, and the magnitude is always posted positive. Example: -40
        // with debitWhenPositive true becomes a credit of 40.
        BigDecimal value = amount.abs();
        if (amount.signum() > 0) {
            fact.createLine(docLine, account, currencyId, debitWhenPositive ? value : null, debitWhenPositive ? null : value);
        } else {
            fact.createLine(docLine, account, currencyId, debitWhenPositive ? null : value, debitWhenPositive ? value : null);
        }
    }
} //  Doc_FixedAssetDepreciation
