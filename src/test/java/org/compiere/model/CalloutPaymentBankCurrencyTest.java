/*
 * Opens a payment in currency 100 with amount 100, then picks a bank account in currency 228
 * twice: first with no rate, then after inserting one. Without a rate the callout returns its
 * message and the payment keeps its currency and has no account. With the rate the currency
 * switches and the amount is converted.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Picking a bank account on a payment puts its amounts in the account's currency, at the day's rate. */
class CalloutPaymentBankCurrencyTest {

	/**
	 * Falls inside the validity window of the rate inserted later.
	 */
	private static final Timestamp DAY = Timestamp.valueOf("2025-03-10 00:00:00");

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void bankAccountConvertsTheAmountsOrLeavesThePaymentAsItWasWithoutARate() {
		int bank = insert("C_Bank", "Name, RoutingNo, IsOwnBank", "Banco callout", "001", "Y");
		int clp = insert("C_BankAccount", "C_Bank_ID, C_Currency_ID, AccountNo, BankAccountType, IsDefault",
				bank, 228, "111", "C", "N");
		// Reuses the default conversion type, or creates one when none exists.
		int type = DB.getSQLValueEx(null, "SELECT MIN(C_ConversionType_ID) FROM C_ConversionType WHERE IsDefault='Y'");
		if (type <= 0)
			type = insert("C_ConversionType", "Value, Name, IsDefault", "S", "Spot", "Y");
		GridTab payment = Host.openTab("C_Payment", 0);
		Host.setField(payment, "C_Currency_ID", 100);
		Host.setField(payment, "DateTrx", DAY);
		Host.setField(payment, "PayAmt", new BigDecimal("100"));

		assertEquals("Falta un tipo de cambio para expresar los importes en la moneda del pago.",
				Host.setField(payment, "C_BankAccount_ID", clp));
		assertNull(payment.getValue("C_BankAccount_ID"));
		assertEquals(100, payment.getValue("C_Currency_ID"));

		// Multiply rate 950.5 from currency 100 to 228: 100 × 950.5 = 95050.
		insert("C_Conversion_Rate", "C_ConversionType_ID, C_Currency_ID, C_Currency_ID_To, ValidFrom, ValidTo, MultiplyRate, DivideRate",
				type, 100, 228, Timestamp.valueOf("2025-03-01 00:00:00"), Timestamp.valueOf("2025-03-31 00:00:00"),
				new BigDecimal("950.5"), new BigDecimal("0.001052"));
		assertEquals("", Host.setField(payment, "C_BankAccount_ID", clp));
		assertEquals(228, payment.getValue("C_Currency_ID"));
		// compareTo ignores scale, so 95050.0 also matches.
		assertEquals(0, new BigDecimal("95050").compareTo((BigDecimal) payment.getValue("PayAmt")));
	}

	/**
	 * The id comes from ad_next_id and the client is always 11; one placeholder per value, so
	 * three values give VALUES (?, 11, ?, ?, ?).
	 */
	private static int insert(String table, String columns, Object... values) {
		int id = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id(?)", table);
		Object[] params = new Object[values.length + 1];
		params[0] = id;
		System.arraycopy(values, 0, params, 1, values.length);
		DB.executeUpdateEx("INSERT INTO " + table + " (" + table + "_ID, AD_Client_ID, " + columns + ") VALUES (?, 11"
				+ ", ?".repeat(values.length) + ")", params, null);
		return id;
	}
}
