/*
 * Checks the figures of HomeDesktopMetrics and GeneralHomeMetrics for client 11 as of one day.
 * Invoices, a partner, a payment term and a bank account are inserted once before all tests. Bank
 * balances are compared to baselines read before the new account is added, because other tests'
 * accounts count too.
 */
package org.telnolia.homedesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * The home desktop's metrics after login, on three invoices of 2019 in pesos (the company's
 * accounting currency): a customer invoice of 1000 and a credit memo of 300, both due on 31 May,
 * and a vendor invoice of 500 not yet due; a bank account of 2000 pesos.
 */
class HomeDesktopMetricsTest {

	/**
	 * With 30 net days, invoices dated 1 May fall due on 31 May, before this day, so they are
	 * overdue; the vendor invoice of 5 June falls due on 5 July and is still open.
	 */
	private static final LocalDate AS_OF = LocalDate.of(2019, 6, 15);
	/**
	 * The same flag sets are used for the baseline loads and the asserted loads, so both read the
	 * same figures.
	 */
	private static final HomeDesktopMetrics.Access HOME_ACCESS =
			new HomeDesktopMetrics.Access(false, false, false, true, true, true, false, false, true, false);
	private static final GeneralHomeMetrics.Access GENERAL_ACCESS = new GeneralHomeMetrics.Access(false, false, true, true);
	private static BigDecimal homeBankBefore, generalBankBefore;

	@BeforeAll
	static void host() {
		Host.start();
		// NetDays 30 gives the due dates described in the class comment.
		int term = DB.getNextID(Host.AD_CLIENT_ID, "C_PaymentTerm", null);
		DB.executeUpdateEx("INSERT INTO C_PaymentTerm (C_PaymentTerm_ID,AD_Client_ID,AD_Org_ID,Value,Name,NetDays) "
				+ "VALUES (?,11,0,?,'30 días',30)", new Object[] { term, "T" + term }, null);
		int partner = DB.getNextID(Host.AD_CLIENT_ID, "C_BPartner", null);
		DB.executeUpdateEx("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsCustomer,IsVendor) "
				+ "VALUES (?,11,0,?,'Cliente 2019','Y','Y')", new Object[] { partner, "BP" + partner }, null);
		// The invoices differ only in document type, the IsSOTrx flag, date and total; partner and
		// term are shared.
		invoice(102, "Y", "2019-05-01", 1000, term, partner);
		invoice(104, "Y", "2019-05-01", 300, term, partner);
		invoice(103, "N", "2019-06-05", 500, term, partner);
		// Other tests' bank accounts of the client count too: the balances are compared to these.
		homeBankBefore = java.util.Objects.requireNonNullElse(
				HomeDesktopMetrics.load(Env.getCtx(), HOME_ACCESS, AS_OF, 30).bankBalance, BigDecimal.ZERO);
		generalBankBefore = java.util.Objects.requireNonNullElse(GeneralHomeMetrics.load(Env.getCtx(), GENERAL_ACCESS,
				AS_OF, new GeneralHomeMetrics.Selection(null, null)).bankBalance(), BigDecimal.ZERO);
		int bank = DB.getNextID(Host.AD_CLIENT_ID, "C_Bank", null);
		DB.executeUpdateEx("INSERT INTO C_Bank (C_Bank_ID,AD_Client_ID,AD_Org_ID,Name,RoutingNo,BankType) VALUES (?,11,0,'Banco Sur','1','B')",
				new Object[] { bank }, null);
		// The new account holds 2000, so each bank balance must be exactly 2000 above its
		// baseline.
		DB.executeUpdateEx("INSERT INTO C_BankAccount (C_BankAccount_ID,AD_Client_ID,AD_Org_ID,C_Bank_ID,AccountNo,C_Currency_ID,"
				+ "CurrentBalance,BankAccountType) VALUES (?,11,11,?,'001',228,2000,'C')",
				new Object[] { DB.getNextID(Host.AD_CLIENT_ID, "C_BankAccount", null), bank }, null);
	}

	/**
	 * Writes a completed (CO), unpaid invoice straight into C_Invoice, with GrandTotal and
	 * TotalLines both equal to the total and DocumentNo "H" plus the id, so no document processing
	 * runs.
	 */
	private static void invoice(int docType, String sales, String date, int total, int term, int partner) {
		int id = DB.getNextID(Host.AD_CLIENT_ID, "C_Invoice", null);
		Timestamp day = Timestamp.valueOf(date + " 00:00:00");
		DB.executeUpdateEx("INSERT INTO C_Invoice (C_Invoice_ID,AD_Client_ID,AD_Org_ID,IsActive,IsSOTrx,DocumentNo,DocStatus,"
				+ "C_DocType_ID,C_DocTypeTarget_ID,DateInvoiced,DateAcct,C_BPartner_ID,C_Currency_ID,C_ConversionType_ID,"
				+ "C_PaymentTerm_ID,IsPaid,IsPayScheduleValid,GrandTotal,TotalLines) "
				+ "VALUES (?,11,11,'Y',?,?,'CO',?,?,?,?,?,228,NULL,?,'N','N',?,?)", new Object[] { id, sales, "H" + id,
						docType, docType, day, day, partner, term, total, total }, null);
	}

	@Test
	void openAndOverdueBalancesNetTheCreditMemo() {
		HomeDesktopMetrics.Snapshot metrics = HomeDesktopMetrics.load(Env.getCtx(), HOME_ACCESS, AS_OF, 30);
		// 1000 − 300 = 700: the credit memo is netted against the customer invoice; both fell due
		// on 31 May, so the overdue amount equals the open one.
		assertEquals(0, new BigDecimal("700").compareTo(metrics.openReceivables));
		assertEquals(0, new BigDecimal("700").compareTo(metrics.overdueReceivables));
		// The vendor invoice counts as open payables even though it is not yet due.
		assertEquals(0, new BigDecimal("500").compareTo(metrics.openPayables));
		assertEquals(0, homeBankBefore.add(new BigDecimal("2000")).compareTo(metrics.bankBalance));
	}

	@Test
	void generalHomeSumsOverdueReceivablesAndBankBalancesInPesos() {
		GeneralHomeMetrics.Snapshot metrics = GeneralHomeMetrics.load(Env.getCtx(), GENERAL_ACCESS, AS_OF,
				new GeneralHomeMetrics.Selection(null, null));
		// The general home reports its amounts in CLP, the pesos of the invoices.
		assertEquals("CLP", metrics.currency());
		assertEquals(0, new BigDecimal("700").compareTo(metrics.overdueReceivables()));
		assertEquals(0, generalBankBefore.add(new BigDecimal("2000")).compareTo(metrics.bankBalance()));
	}
}
