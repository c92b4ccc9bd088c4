/*
 * Holds one company's cost-monitor settings as immutable, range-checked values and loads them from
 * the company's single active customization row. Every constructor funnels into the full one,
 * which rejects out-of-range input and turns percentage inputs into fractions. load reads the row
 * inside an authorized read, resolves the selected model to its technical name and requires
 * exactly one active row. policyVersion combines the active AI-context rules with the analysis
 * parameters into a short fingerprint.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Configuracion del monitor de costos por empresa. */
public final class CostReviewConfig {
    /**
     * Part of every policyVersion fingerprint, so changing it changes every fingerprint.
     */
    public static final String VERSION = "cost-review-3";
    public final boolean enabled;
    public final boolean autoCorrect;
    public final boolean autoMissingCost;
    public final int months;
    public final int minHistory;
    public final int maxCases;
    public final int maxProducts;
    public final int requestTimeoutSeconds;
    public final BigDecimal costThreshold;
    public final BigDecimal marginThreshold;
    public final BigDecimal productionThreshold;
    public final boolean includePending;
    public final String model;

    public CostReviewConfig(boolean enabled, int months, BigDecimal costPct, BigDecimal marginPct, int minHistory,
            String model, int maxCases, int timeout, boolean autoCorrect, boolean autoMissingCost) {
        // Defaults to 10 products, a 20 percent production threshold and including pending items.
        this(enabled, months, costPct, marginPct, minHistory, model, maxCases, 10, timeout, autoCorrect,
                autoMissingCost, new BigDecimal("20"), true);
    }

    public CostReviewConfig(boolean enabled, int months, BigDecimal costPct, BigDecimal marginPct, int minHistory,
            String model, int maxCases, int maxProducts, int timeout, boolean autoCorrect, boolean autoMissingCost) {
        this(enabled, months, costPct, marginPct, minHistory, model, maxCases, maxProducts, timeout, autoCorrect,
                autoMissingCost, new BigDecimal("20"), true);
    }

    public CostReviewConfig(boolean enabled, int months, BigDecimal costPct, BigDecimal marginPct, int minHistory,
            String model, int maxCases, int maxProducts, int timeout, boolean autoCorrect, boolean autoMissingCost,
            BigDecimal productionPct, boolean includePending) {
        // Accepted ranges are 4 to 24 months, a history of at least 3 and below months, positive
        // percentages, 1 to 500 cases, 1 to 100 products and a 30 to 3600 second timeout. The
        // model is not checked and may be null.
        if (months < 4 || months > 24 || minHistory < 3 || minHistory >= months || costPct == null
                || marginPct == null || productionPct == null || costPct.signum() <= 0 || marginPct.signum() <= 0
                || productionPct.signum() <= 0 || maxCases < 1 || maxCases > 500 || maxProducts < 1
                || maxProducts > 100 || timeout < 30 || timeout > 3600)
            throw new IllegalArgumentException("Revise los meses, umbrales y límites del monitor de costos.");
        this.enabled = enabled;
        this.months = months;
        this.minHistory = minHistory;
        this.model = model;
        this.maxCases = maxCases;
        this.maxProducts = maxProducts;
        this.requestTimeoutSeconds = timeout;
        this.autoCorrect = autoCorrect;
        this.autoMissingCost = autoMissingCost;
        // Stored as fractions, so an input of 15 becomes 0.15.
        this.costThreshold = costPct.movePointLeft(2);
        this.marginThreshold = marginPct.movePointLeft(2);
        this.productionThreshold = productionPct.movePointLeft(2);
        this.includePending = includePending;
    }

    /** Lee la unica configuracion activa de la empresa del contexto. */
    public static CostReviewConfig load(Properties ctx) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            // Runs before the query, so the preference check happens before any row is read.
            CostReviewSecurity.requireMonitorPreferences(ctx);
            String sql = "SELECT c.IsCostReviewEnabled,c.CostReviewMonths,c.CostReviewCostPct,"
                + "c.CostReviewMarginPct,c.CostReviewMinHistory,c.CostReviewMaxCases,"
                + "c.CostReviewMaxProducts,c.CostReviewTimeout,c.IsCostReviewAutoCorrect,"
                + "c.IsCostReviewMissingCost,c.CostReviewModel_ID,"
                + "to_jsonb(c)->>'costreviewproductionpct',"
                + "to_jsonb(c)->>'iscostreviewincludepending' "
                + "FROM adempiere.AJ_ClientCustomization c WHERE c.AD_Client_ID=? "
                + "AND c.AD_Org_ID=0 AND c.IsActive='Y'";
            try (PreparedStatement p = DB.prepareStatement(sql, null)) {
                p.setInt(1, Env.getAD_Client_ID(ctx));
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next())
                        throw new IllegalStateException("Configure primero las preferencias del monitor para esta compañía.");
                    int selected = r.getInt(11);
                    // A null value falls back to 20 percent, matching the shorter constructors.
                    BigDecimal production = r.getString(12) == null ? new BigDecimal("20")
                        : new BigDecimal(r.getString(12));
                    // Null counts as included; otherwise only Y or true, ignoring case, include
                    // pending items.
                    boolean include = r.getString(13) == null
                        || "Y".equalsIgnoreCase(r.getString(13))
                        || "true".equalsIgnoreCase(r.getString(13));
                    // An id of zero or less means no model. A positive id is resolved against
                    // active system-level models only (AD_Client_ID 0).
                    String model = selected <= 0 ? null : DB.getSQLValueStringEx(null,
                        "SELECT TechnicalName FROM adempiere.AJ_PIA_Model WHERE AJ_PIA_Model_ID=? "
                        + "AND AD_Client_ID=0 AND IsActive='Y'", selected);
                    // A stored NULL reads as 0 for the integer columns, so an unset month count
                    // fails validation here with IllegalArgumentException.
                    CostReviewConfig configuration = new CostReviewConfig(
                        "Y".equals(r.getString(1)), r.getInt(2), r.getBigDecimal(3),
                        r.getBigDecimal(4), r.getInt(5), model, r.getInt(6), r.getInt(7),
                        r.getInt(8), "Y".equals(r.getString(9)), "Y".equals(r.getString(10)),
                        production, include);
                    // A second matching row makes the configuration ambiguous, so it is rejected
                    // rather than silently using the first.
                    if (r.next())
                        throw new IllegalStateException("Hay más de una configuración activa del monitor para esta compañía.");
                    return configuration;
                }
            } catch (SQLException e) {
                // Only SQLException is wrapped; the IllegalStateException and
                // IllegalArgumentException thrown above propagate unchanged.
                throw new AdempiereException("No fue posible leer las preferencias del monitor.", e);
            }
        });
    }

    /** Calcula una huella de las reglas activas y los parametros del monitor. */
    public String policyVersion(Properties ctx) {
        String rules = AssistantSecurity.readAuthorized(ctx, () -> {
            String scope = CostReviewSecurity.scope(ctx, "AJ_CostReviewRule", "r",
                "Value", "RuleText", "IssueType", "IsAIContext", "IsActive");
            // Rules are joined in Value order, so the digest does not depend on row order. With no
            // rules it is the md5 of an empty string. The scope fragment is appended as an extra
            // filter.
            return DB.getSQLValueStringEx(null, "SELECT md5(COALESCE(string_agg("
                + "r.Value||':'||COALESCE(r.IssueType,'')||':'||COALESCE(r.RuleText,''),'|' "
                + "ORDER BY r.Value),'')) FROM adempiere.AJ_CostReviewRule r WHERE "
                + "r.IsActive='Y' AND r.IsAIContext='Y' AND " + scope);
        });
        // Only the analysis parameters enter the fingerprint. Changing enabled, the auto flags,
        // the limits or the timeout leaves it unchanged. Thresholds appear as fractions, such as
        // 0.15, and only the first 40 characters of the hash are kept.
        return CostReviewRepository.hash(VERSION + ':' + months + ':' + minHistory + ':' + costThreshold
            + ':' + marginThreshold + ':' + productionThreshold + ':' + model + ':' + rules)
            .substring(0, 40);
    }
}
