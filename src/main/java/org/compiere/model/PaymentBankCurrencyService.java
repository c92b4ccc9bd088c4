/*
 * Resolves a payment's bank account, its currency and the organization used for currency
 * conversion, rejecting with a user error any account that does not fit the payment's client.
 * currency and conversionOrganization both depend on account having validated the account first.
 */
package org.compiere.model;

import java.util.Properties;

import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

public final class PaymentBankCurrencyService
{
    private PaymentBankCurrencyService() {}

    public static int currency(Properties ctx, int clientId,
            int bankAccountId) throws AdempiereUserError
    {
        return account(ctx, clientId, bankAccountId).getC_Currency_ID();
    }

    static MBankAccount account(Properties ctx, int clientId,
            int bankAccountId) throws AdempiereUserError
    {
        MBankAccount account = MBankAccount.get(ctx, bankAccountId);
        // A non-positive id, a missing record, a record whose id differs from the one requested,
        // an account of another client or one with no currency all fail with the same message.
        if (bankAccountId <= 0 || account == null
                || account.get_ID() != bankAccountId
                || account.getAD_Client_ID() != clientId
                || account.getC_Currency_ID() <= 0)
            throw new AdempiereUserError("La cuenta bancaria no es válida "
                    + "para la compañía del pago.");
        return account;
    }

    /** Organization used to convert the payment's bank account currency. */
    static int conversionOrganization(int clientId, int recordId,
            int chargeId, int activeOrganizationId,
            MBankAccount account, String transactionName)
            throws AdempiereUserError
    {
        // A charge, or an account at organization 0, always uses the active organization.
        if (chargeId > 0 || account.getAD_Org_ID() == 0)
            return activeOrganizationId;
        // An unsaved payment (record id 0 or less) uses the account's own organization without
        // querying.
        if (recordId <= 0) return account.getAD_Org_ID();
        int persistedAccountId = DB.getSQLValueEx(transactionName,
                "SELECT C_BankAccount_ID FROM adempiere.C_Payment "
                + "WHERE C_Payment_ID=? AND AD_Client_ID=?",
                recordId, clientId);
        if (persistedAccountId <= 0)
            throw new AdempiereUserError("El pago ya no está disponible "
                    + "en la compañía activa.");
        // If the stored payment still uses this account, the active organization is kept; if the
        // account was switched, for example stored 100 against a new 200, the new account's
        // organization is used.
        return persistedAccountId == account.get_ID()
                ? activeOrganizationId : account.getAD_Org_ID();
    }
}
