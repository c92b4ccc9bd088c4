/*
 * Moves suspended business partners of the session client back to status O when their credit-usage
 * data no longer justifies an automatic block, either in bulk or for one partner. Both paths
 * require an open transaction and lock before reading. Both re-check status S inside the UPDATE
 * and notify CustomerCreditPendingService only when at least one row actually changed. The bulk
 * path uses the same filter for a locking SELECT and for the UPDATE, so the rows it updates are
 * ones it already holds.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Centralized, pessimistically locked automatic status transitions for commercial credit. */
public final class CustomerCreditStatusService {
    private CustomerCreditStatusService() {}

    /**
     * A zero configurationId, groupId or partnerId disables that filter. For example (0, 7, 0)
     * reevaluates every suspended partner in group 7 under any configuration.
     */
    public static void reevaluateAutomaticBlocks(Properties ctx, int configurationId,
                                                 int groupId, int partnerId, String trxName) {
        SalesReservationService.requireTransaction(trxName);
        int client = Env.getAD_Client_ID(ctx);
        if (client <= 0) throw new AdempiereException("Seleccione una compañía para reevaluar crédito.");
        // This client-level call always comes before any partner row is touched.
        SalesReservationService.lockClient(client, false, trxName);
        // Each optional id is bound twice because of the ?=0 OR pattern. ORDER BY fixes the order
        // in which partner rows are locked, so concurrent runs over overlapping partners take them
        // in the same sequence.
        String source = "SELECT b.C_BPartner_ID FROM adempiere.C_BPartner b "
                + "JOIN adempiere.AJ_CreditPolicyEffective p ON p.AD_Client_ID=b.AD_Client_ID "
                + "AND p.C_BPartner_ID=b.C_BPartner_ID "
                + "WHERE b.AD_Client_ID=? AND b.SOCreditStatus='S' "
                + "AND (?=0 OR p.AJ_CreditConfiguration_ID=?) "
                + "AND (?=0 OR b.C_BP_SalesGroup_ID=?) AND (?=0 OR b.C_BPartner_ID=?) "
                + "ORDER BY b.C_BPartner_ID FOR UPDATE OF b";
        try (PreparedStatement statement = DB.prepareStatement(source, trxName)) {
            statement.setInt(1, client); statement.setInt(2, configurationId); statement.setInt(3, configurationId);
            statement.setInt(4, groupId); statement.setInt(5, groupId); statement.setInt(6, partnerId); statement.setInt(7, partnerId);
            // The result is drained only so that FOR UPDATE takes effect on every matching row;
            // nothing is read.
            try (ResultSet rows = statement.executeQuery()) { while (rows.next()) { /* rows are only locked */ } }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible bloquear los socios para reevaluar crédito.", exception);
        }
        // A partner qualifies when its usage row has no missing conversion and non-null overdue
        // fields, and does not meet the block rule. With auto block Y, a limit of 30 and an
        // overdue invoice at 45 days it stays S; at 10 days it becomes O. With an overdue invoice
        // id of 0 it is released whatever the days. MATERIALIZED and OFFSET 0 keep PostgreSQL from
        // inlining the candidates and the lateral subquery into the outer plan. Partners without a
        // usage row drop out of the lateral join and stay S.
        String sql = "WITH candidates AS MATERIALIZED ("
                + "SELECT b.AD_Client_ID,b.C_BPartner_ID,p.AJ_CreditAutoBlock,p.AJ_CreditOverdueDays "
                + "FROM adempiere.C_BPartner b JOIN adempiere.AJ_CreditPolicyEffective p "
                + "ON p.AD_Client_ID=b.AD_Client_ID AND p.C_BPartner_ID=b.C_BPartner_ID "
                + "WHERE b.AD_Client_ID=? AND b.SOCreditStatus='S' "
                + "AND (?=0 OR p.AJ_CreditConfiguration_ID=?) "
                + "AND (?=0 OR b.C_BP_SalesGroup_ID=?) AND (?=0 OR b.C_BPartner_ID=?)), "
                + "eligible AS (SELECT c.AD_Client_ID,c.C_BPartner_ID FROM candidates c "
                + "CROSS JOIN LATERAL (SELECT r.overdue_days,r.overdue_invoice_id,r.missing_conversion "
                + "FROM adempiere.RJC_CreditUsed r WHERE r.AD_Client_ID=c.AD_Client_ID "
                + "AND r.C_BPartner_ID=c.C_BPartner_ID OFFSET 0) r "
                + "WHERE r.missing_conversion=0 AND r.overdue_days IS NOT NULL "
                + "AND r.overdue_invoice_id IS NOT NULL "
                + "AND NOT (c.AJ_CreditAutoBlock='Y' AND COALESCE(c.AJ_CreditOverdueDays,0)>0 "
                + "AND r.overdue_invoice_id>0 AND r.overdue_days>=c.AJ_CreditOverdueDays)) "
                + "UPDATE adempiere.C_BPartner b SET SOCreditStatus='O',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                + "FROM eligible e WHERE b.AD_Client_ID=e.AD_Client_ID AND b.C_BPartner_ID=e.C_BPartner_ID "
                + "AND b.SOCreditStatus='S'";
        // Parameters follow placeholder order: the client, the paired filter ids, then the user
        // written to UpdatedBy.
        int changed = DB.executeUpdateEx(sql, new Object[] {client, configurationId, configurationId,
                groupId, groupId, partnerId, partnerId, Env.getAD_User_ID(ctx)}, trxName);
        if (changed > 0) {
            CustomerCreditPendingService.sourceSqlChanged(ctx, trxName);
        }
    }

    /**
     * Applies the same release rule to a single partner, evaluated in Java instead of SQL.
     */
    public static void releaseAutomaticBlock(Properties ctx, int partnerId, String trxName) {
        SalesReservationService.requireTransaction(trxName);
        int client = Env.getAD_Client_ID(ctx);
        if (client <= 0 || partnerId <= 0) throw new AdempiereException("Compañía o socio inválido para reevaluar crédito.");
        // The partner is locked before its status is read, so the status check and the update
        // below see the same row state.
        CustomerCreditService.lock(ctx, partnerId, trxName);
        // Silently does nothing unless the partner exists for this client and is currently S.
        if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.C_BPartner "
                + "WHERE AD_Client_ID=? AND C_BPartner_ID=? AND SOCreditStatus='S'", client, partnerId) != 1) return;
        String sql = "SELECT p.AJ_CreditAutoBlock,p.AJ_CreditOverdueDays,r.overdue_days,"
                + "r.overdue_invoice_id,r.missing_conversion FROM adempiere.AJ_CreditPolicyEffective p "
                + "JOIN adempiere.RJC_CreditUsed r ON r.AD_Client_ID=p.AD_Client_ID "
                + "AND r.C_BPartner_ID=p.C_BPartner_ID WHERE p.AD_Client_ID=? AND p.C_BPartner_ID=?";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setInt(1, client); statement.setInt(2, partnerId);
            try (ResultSet row = statement.executeQuery()) {
                // Each early return leaves the partner suspended: no policy or usage row, a null
                // overdue value, or any missing conversion.
                if (!row.next()) return;
                int overdueDays = row.getInt(3); if (row.wasNull()) return;
                int overdueInvoiceId = row.getInt(4); if (row.wasNull()) return;
                int missingConversion = row.getInt(5); if (row.wasNull() || missingConversion > 0) return;
                // A null limit reads as 0, which disables the block rule, so auto block Y with
                // limit 0 always releases.
                int overdueLimit = row.getInt(2);
                if ("Y".equals(row.getString(1)) && overdueLimit > 0 && overdueInvoiceId > 0
                        && overdueDays >= overdueLimit) return;
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible reevaluar el crédito automático.", exception);
        }
        // The status guard in WHERE turns the update into a no-op if the status already changed.
        // changed is then 0 and no notification is sent.
        int changed = DB.executeUpdateEx("UPDATE adempiere.C_BPartner SET SOCreditStatus='O',"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_Client_ID=? AND C_BPartner_ID=? "
                + "AND SOCreditStatus='S'", new Object[] {Env.getAD_User_ID(ctx), client, partnerId}, trxName);
        if (changed == 1) {
            CustomerCreditPendingService.sourceSqlChanged(ctx, trxName);
        }
    }
}
