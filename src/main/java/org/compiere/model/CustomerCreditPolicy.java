/*
 * Resolves the commercial-credit settings that apply to one business partner, one configuration or
 * one sales group of the session client, and turns them into an immutable value. Every loader
 * filters by the context client and reads at most one row through fromRow. Non-positive ids skip
 * the query and return fixed defaults. A lookup that finds nothing throws, except for a group
 * without a configuration, which gets defaults. The private constructor is the single place where
 * raw column values are coerced into the allowed codes, so callers can compare fields against
 * fixed letters without null checks.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Effective commercial-credit policy resolved by {@code AD_Client_ID + C_BPartner_ID}. */
public final class CustomerCreditPolicy {
    public final int partnerId;
    public final int groupId;
    public final int configurationId;
    public final int policyClientId;
    /**
     * After construction source and configurationName are never null. orderControl and
     * deliveryControl are always N, A or B, checkRelease is always B or C, and emails is empty
     * rather than null.
     */
    public final String source, configurationName, orderControl, deliveryControl, checkRelease, emails;
    public final int overdueDays;
    public final boolean autoBlock, cashTerm;

    private CustomerCreditPolicy(int partnerId, int groupId, int configurationId, int policyClientId,
                                 String source, String configurationName, String orderControl,
                                 String deliveryControl, boolean cashTerm, boolean autoBlock,
                                 int overdueDays, String checkRelease, String emails) {
        this.partnerId = partnerId; this.groupId = groupId; this.configurationId = configurationId; this.policyClientId = policyClientId;
        this.source = source == null ? "DEFAULT" : source; this.configurationName = configurationName == null ? "Valores predeterminados" : configurationName;
        // Any value other than N or A, including null or lowercase, collapses to B. For example
        // "a" becomes B and "N" stays N.
        this.orderControl = "N".equals(orderControl) ? "N" : ("A".equals(orderControl) ? "A" : "B");
        this.deliveryControl = "N".equals(deliveryControl) ? "N" : ("A".equals(deliveryControl) ? "A" : "B");
        // Negative day counts are clamped, so -5 is stored as 0.
        this.cashTerm = cashTerm; this.autoBlock = autoBlock; this.overdueDays = Math.max(0, overdueDays);
        this.checkRelease = "B".equals(checkRelease) ? "B" : "C"; this.emails = emails == null ? "" : emails;
    }
    private static CustomerCreditPolicy defaults(int partnerId, int groupId) {
        // Passing null as configurationName makes the constructor substitute its default label.
        // The codes B, B and C are the same ones the constructor picks for unknown input.
        return new CustomerCreditPolicy(partnerId, groupId, 0, 0, "DEFAULT", null, "B", "B", false, false, 0, "C", "");
    }

    public static CustomerCreditPolicy loadForPartner(Properties ctx, int partnerId, String trxName) {
        if (partnerId <= 0) return defaults(0, 0);
        String sql = "SELECT C_BPartner_ID,C_BP_SalesGroup_ID,AJ_CreditConfiguration_ID,PolicyClient_ID,PolicySource,"
                + "ConfigurationName,AJ_CreditOrderControl,AJ_CreditDeliveryControl,AJ_CreditCashTerm,"
                + "AJ_CreditAutoBlock,AJ_CreditOverdueDays,AJ_CreditCheckRelease,AJ_CreditEmails "
                + "FROM adempiere.AJ_CreditPolicyEffective WHERE AD_Client_ID=? AND C_BPartner_ID=?";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setInt(1, Env.getAD_Client_ID(ctx)); statement.setInt(2, partnerId);
            try (ResultSet row = statement.executeQuery()) {
                // Only the first row is used. If none matches, control reaches the throw below, so
                // a partner of another client is rejected rather than defaulted.
                if (row.next()) return fromRow(row);
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible resolver la configuración de crédito.", exception);
        }
        throw new AdempiereException("El socio de negocio no pertenece a la compañía.");
    }

    public static CustomerCreditPolicy loadConfiguration(Properties ctx, int configurationId, String trxName) {
        if (configurationId <= 0) return defaults(0, 0);
        // Literal columns give this query the same shape as the effective-policy view, so fromRow
        // can read both. Partner and group ids come back as zero and the source as CONFIGURATION.
        String sql = "SELECT 0 AS C_BPartner_ID,0 AS C_BP_SalesGroup_ID,AJ_CreditConfiguration_ID,"
                + "AD_Client_ID AS PolicyClient_ID,'CONFIGURATION' AS PolicySource,Name AS ConfigurationName,"
                + "AJ_CreditOrderControl,AJ_CreditDeliveryControl,AJ_CreditCashTerm,AJ_CreditAutoBlock,"
                + "AJ_CreditOverdueDays,AJ_CreditCheckRelease,AJ_CreditEmails FROM adempiere.AJ_CreditConfiguration "
                + "WHERE AD_Client_ID=? AND AJ_CreditConfiguration_ID=? AND IsActive='Y'";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setInt(1, Env.getAD_Client_ID(ctx)); statement.setInt(2, configurationId);
            try (ResultSet row = statement.executeQuery()) {
                if (row.next()) return fromRow(row);
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible leer la configuración de crédito.", exception);
        }
        // Reached when the id belongs to another client or the configuration is inactive.
        throw new AdempiereException("La configuración de crédito no pertenece al alcance permitido.");
    }

    public static CustomerCreditPolicy loadForGroup(Properties ctx, int groupId, String trxName) {
        // A negative group id is carried into the defaults unchanged, while zero gives an all-zero
        // result.
        if (groupId <= 0) return defaults(0, groupId);
        int configurationId = DB.getSQLValueEx(trxName,
                "SELECT COALESCE(AJ_CreditConfiguration_ID,0) FROM adempiere.C_BP_SalesGroup "
                + "WHERE AD_Client_ID=? AND C_BP_SalesGroup_ID=?", Env.getAD_Client_ID(ctx), groupId);
        if (configurationId < 0) throw new AdempiereException("El grupo de ventas no pertenece a la compañía.");
        // A group with no configuration yields 0 from COALESCE and gets defaults with its group id
        // kept. A configured group inherits loadConfiguration's exceptions.
        return configurationId > 0 ? loadConfiguration(ctx, configurationId, trxName) : defaults(0, groupId);
    }
    /**
     * Resolves by group only, never by partner.
     */
    public static CustomerCreditPolicy load(Properties ctx, int groupId, String trxName) { return loadForGroup(ctx, groupId, trxName); }

    private static CustomerCreditPolicy fromRow(ResultSet row) throws SQLException {
        // JDBC getInt returns 0 for SQL NULL, so a null day count becomes 0. Both flags are true
        // only for exactly "Y".
        return new CustomerCreditPolicy(row.getInt("C_BPartner_ID"), row.getInt("C_BP_SalesGroup_ID"),
                row.getInt("AJ_CreditConfiguration_ID"), row.getInt("PolicyClient_ID"), row.getString("PolicySource"),
                row.getString("ConfigurationName"), row.getString("AJ_CreditOrderControl"), row.getString("AJ_CreditDeliveryControl"),
                "Y".equals(row.getString("AJ_CreditCashTerm")), "Y".equals(row.getString("AJ_CreditAutoBlock")),
                row.getInt("AJ_CreditOverdueDays"), row.getString("AJ_CreditCheckRelease"), row.getString("AJ_CreditEmails"));
    }
}
