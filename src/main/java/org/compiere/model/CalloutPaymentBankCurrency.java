/*
 * Wraps the standard payment callouts for bank account, invoice and order selection so that the
 * payment amounts end up in the currency of the selected bank account. Before delegating, `select`
 * snapshots every tab value and all window-scoped context entries. It then runs the
 * `CalloutPayment` logic and converts the amounts. Any non-empty message or thrown failure rolls
 * the tab and context back to that snapshot, so a rejected selection leaves no partial change.
 * `convertAmounts` is shared by both conversion paths: toward the bank account currency, or back
 * to the payment's previous currency when no account is set.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.compiere.util.AdempiereUserError;
import org.compiere.util.Env;

public class CalloutPaymentBankCurrency extends CalloutEngine
{
	public String selectAccount(Properties ctx, int WindowNo, GridTab mTab, GridField mField,
		Object value, Object oldValue) throws AdempiereUserError
	{
		return select(ctx, WindowNo, mTab, mField, value, oldValue, "C_BankAccount_ID");
	}

	public String selectInvoice(Properties ctx, int WindowNo, GridTab mTab, GridField mField,
		Object value, Object oldValue) throws AdempiereUserError
	{
		return select(ctx, WindowNo, mTab, mField, value, oldValue, "C_Invoice_ID");
	}

	public String selectOrder(Properties ctx, int WindowNo, GridTab mTab, GridField mField,
		Object value, Object oldValue) throws AdempiereUserError
	{
		return select(ctx, WindowNo, mTab, mField, value, oldValue, "C_Order_ID");
	}

	private String select(Properties ctx, int windowNo, GridTab tab, GridField field,
		Object value, Object oldValue, String referenceColumn) throws AdempiereUserError
	{
		// Nothing happens while another callout is running or once the payment is processed.
		if (isCalloutActive() || tab.isProcessed())
			return "";

		Map<String, Object> snapshot = new LinkedHashMap<String, Object>();
		for (GridField candidate : tab.getFields())
			snapshot.put(candidate.getColumnName(), tab.getValue(candidate.getColumnName()));
		// The reference column is recorded with its old value rather than the new one, so a
		// restore undoes the selection itself; a non-numeric old value restores as null.
		snapshot.put(referenceColumn, oldValue instanceof Number ? oldValue : null);
		String prefix = windowNo + "|";
		Map<Object, Object> contexts = new LinkedHashMap<Object, Object>();
		// `Properties` is a `Hashtable`, so iterating it without holding its lock could race with
		// other writers.
		synchronized (ctx)
		{
			for (Map.Entry<Object, Object> entry : ctx.entrySet())
				if (entry.getKey().toString().startsWith(prefix))
					contexts.put(entry.getKey(), entry.getValue());
		}
		try
		{
			String message = "";
			CalloutPayment payment = new CalloutPayment();
			if ("C_Invoice_ID".equals(referenceColumn))
			{
				message = payment.invoice(ctx, windowNo, tab, field, value);
				// Amounts are recomputed only if loading the invoice produced no message.
				if (message == null || message.isEmpty())
					message = payment.amounts(ctx, windowNo, tab, field, value, oldValue);
			}
			else if ("C_Order_ID".equals(referenceColumn))
				message = payment.order(ctx, windowNo, tab, field, value);

			if (message == null || message.isEmpty())
			{
				// With a bank account, amounts follow the account currency. Without one, an
				// invoice or order change is converted back to the currency the payment had before
				// the callout. A bank account selection without an account ends with no message.
				if (hasBankAccount(tab))
					message = align(ctx, windowNo, tab, field, value);
				else if ("C_Invoice_ID".equals(referenceColumn) || "C_Order_ID".equals(referenceColumn))
					message = preservePaymentCurrency(ctx, tab, snapshot.get("C_Currency_ID"));
			}
			if (message != null && !message.isEmpty())
				restore(ctx, prefix, contexts, tab, snapshot);
			return message;
		}
		catch (RuntimeException | AdempiereUserError failure)
		{
			restore(ctx, prefix, contexts, tab, snapshot);
			throw failure;
		}
	}

	private String preservePaymentCurrency(Properties ctx, GridTab tab, Object referenceCurrency)
		throws AdempiereUserError
	{
		// A missing or non-numeric currency becomes 0 and is rejected here, which triggers a
		// restore in `select`.
		int currencyId = number(referenceCurrency, 0);
		if (currencyId <= 0 || MCurrency.get(ctx, currencyId) == null)
			return "Selecciona primero una cuenta bancaria para definir la moneda del pago.";
		return convertAmounts(ctx, tab, currencyId, null);
	}

	private boolean hasBankAccount(GridTab tab)
	{
		return number(tab.getValue("C_BankAccount_ID"), 0) > 0;
	}

	private void restore(Properties ctx, String prefix, Map<Object, Object> contexts,
		GridTab tab, Map<String, Object> snapshot)
	{
		synchronized (ctx)
		{
			// All window-prefixed keys are removed first, so entries added by the callouts are
			// dropped and not just overwritten.
			ctx.keySet().removeIf(key -> key.toString().startsWith(prefix));
			ctx.putAll(contexts);
		}
		// Only differing values are written back, which avoids touching fields the callouts left
		// unchanged.
		for (Map.Entry<String, Object> entry : snapshot.entrySet())
			if (!Objects.equals(tab.getValue(entry.getKey()), entry.getValue()))
				tab.setValue(entry.getKey(), entry.getValue());
	}

	public String align(Properties ctx, int windowNo, GridTab tab, GridField field,
		Object value) throws AdempiereUserError
	{
		if (isCalloutActive() || tab.isProcessed())
			return "";
		Object bankAccount = tab.getValue("C_BankAccount_ID");
		if (!(bankAccount instanceof Number) || ((Number) bankAccount).intValue() <= 0)
			return "";
		int clientId = number(tab.getValue("AD_Client_ID"), Env.getAD_Client_ID(ctx));
		MBankAccount account = PaymentBankCurrencyService.account(ctx, clientId,
			((Number) bankAccount).intValue());
		return convertAmounts(ctx, tab, account.getC_Currency_ID(), account);
	}

	private String convertAmounts(Properties ctx, GridTab tab, int targetCurrency,
		MBankAccount account) throws AdempiereUserError
	{
		int sourceCurrency = number(tab.getValue("C_Currency_ID"), 0);
		// An empty result also covers the case where both currencies are 0.
		if (sourceCurrency == targetCurrency)
			return "";

		String[] amountColumns = { "PayAmt", "DiscountAmt", "WriteOffAmt", "OverUnderAmt" };
		BigDecimal[] amounts = new BigDecimal[amountColumns.length];
		boolean hasVisibleAmount = false;
		for (int i = 0; i < amountColumns.length; i++)
		{
			Object raw = tab.getValue(amountColumns[i]);
			// Non-decimal or null amounts count as zero.
			amounts[i] = raw instanceof BigDecimal ? (BigDecimal) raw : Env.ZERO;
			hasVisibleAmount = hasVisibleAmount || amounts[i].signum() != 0;
		}

		BigDecimal multiplyRate = Env.ONE;
		// When every amount is zero, no date or rate is needed: the rate stays 1 and only the
		// currency and scale change.
		if (hasVisibleAmount)
		{
			if (sourceCurrency <= 0)
				return "Indica la moneda actual antes de cambiar la cuenta bancaria.";
			Timestamp conversionDate = (Timestamp) tab.getValue("DateTrx");
			if (conversionDate == null)
				return "Indica la fecha del pago antes de convertir los importes.";
			int paymentId = number(tab.getValue("C_Payment_ID"), 0);
			// The transaction is used only for a payment already saved with an ID.
			String transactionName = paymentId > 0 && tab.getTableModel() != null
				? tab.getTableModel().getTrxName() : null;
			int clientId = number(tab.getValue("AD_Client_ID"), Env.getAD_Client_ID(ctx));
			int organizationId = number(tab.getValue("AD_Org_ID"), Env.getAD_Org_ID(ctx));
			if (account != null)
				organizationId = PaymentBankCurrencyService.conversionOrganization(clientId, paymentId,
					number(tab.getValue("C_Charge_ID"), 0), organizationId, account, transactionName);
			// Example: a `PayAmt` of 100 at a rate of 0.05325 with precision 2 gives 5.325, which
			// rounds HALF_UP to 5.33.
			multiplyRate = MConversionRate.getRate(sourceCurrency, targetCurrency, conversionDate,
				number(tab.getValue("C_ConversionType_ID"), 0), clientId, organizationId);
			if (multiplyRate == null || multiplyRate.signum() <= 0)
				return "Falta un tipo de cambio para expresar los importes en la moneda del pago.";
		}

		int precision = MCurrency.get(ctx, targetCurrency).getStdPrecision();
		for (int i = 0; i < amountColumns.length; i++)
			amounts[i] = amounts[i].multiply(multiplyRate).setScale(precision, RoundingMode.HALF_UP);
		// Amounts are written before `C_Currency_ID`, and only after every rate check has passed.
		for (int i = 0; i < amountColumns.length; i++)
			tab.setValue(amountColumns[i], amounts[i]);
		tab.setValue("C_Currency_ID", targetCurrency);

		return "";
	}

	/**
	 * Example: `null` or a string returns the fallback; 12L returns 12.
	 */
	private static int number(Object value, int fallback)
	{
		return value instanceof Number ? ((Number) value).intValue() : fallback;
	}
}
