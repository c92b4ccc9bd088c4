/*
 * Runs the bank, payment and cash processes of client 11, each on data the test builds itself. The
 * static helpers write rows directly: a new bank and account, statements already completed,
 * receipts completed through a document action, pay selection document types and charges. Each
 * test then runs one process on its own account or document and checks the rows that process
 * changes. Several tests run a process a second time to check that it refuses to repeat work.
 * Accounts and partners are new in each test, so the tests do not share balances.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.compiere.model.MBankStatement;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPayment;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** Bank statements, payments and cash. */
class FinancialProcessesTest {

	@BeforeAll
	static void host() {
		ModelsFixture.load();
	}

	/**
	 * Takes the next id from the table's sequence for the host client, so rows inserted by plain
	 * SQL do not collide with ones the model saves.
	 */
	static int id(String table) {
		return DB.getNextID(Host.AD_CLIENT_ID, table, null);
	}

	/** A completed statement of the account with that beginning balance and movement, dated that day of March 2026. */
	static int statement(int account, int day, String beginning, String difference) {
		int id = id("C_BankStatement");
		// Uses the lowest-numbered CMB document type of client 11, so every statement the helper
		// writes shares one document type.
		int docType = DB.getSQLValueEx(null, "SELECT MIN(C_DocType_ID) FROM C_DocType WHERE DocBaseType='CMB' AND AD_Client_ID=11");
		BigDecimal begin = new BigDecimal(beginning), diff = new BigDecimal(difference);
		// The row is inserted already completed and processed, with no document action, and its
		// ending balance is set to beginning plus difference; beginning "0" with difference "100"
		// ends at 100.
		DB.executeUpdateEx("INSERT INTO C_BankStatement (C_BankStatement_ID,AD_Client_ID,AD_Org_ID,C_DocType_ID,C_BankAccount_ID,Name,StatementDate,"
				+ "BeginningBalance,StatementDifference,EndingBalance,DocStatus,DocAction,Processed,IsApproved,IsManual,Posted)"
				+ " VALUES (?,11,11,?,?,?,?,?,?,?,'CO','CL','Y','Y','Y','N')", new Object[] { id, docType, account, "Cartola " + day,
						java.sql.Timestamp.valueOf("2026-03-" + (day < 10 ? "0" : "") + day + " 00:00:00"), begin, diff, begin.add(diff) }, null);
		return id;
	}

	/** A new checking account in pesos at a new bank. */
	static int account() {
		int bank = id("C_Bank");
		// The routing number is built from the new bank id, so every call gives its bank a
		// different routing number.
		DB.executeUpdateEx("INSERT INTO C_Bank (C_Bank_ID,AD_Client_ID,AD_Org_ID,Name,RoutingNo,IsOwnBank,BankType) VALUES (?,11,0,'Banco',?,'Y','B')",
				new Object[] { bank, "R" + bank }, null);
		int account = id("C_BankAccount");
		// The account starts with a current balance of 0, so whatever balance a test reads
		// afterwards comes from the process it runs.
		DB.executeUpdateEx("INSERT INTO C_BankAccount (C_BankAccount_ID,AD_Client_ID,AD_Org_ID,C_Bank_ID,C_Currency_ID,AccountNo,BankAccountType,"
				+ "CurrentBalance,CreditLimit,IsDefault) VALUES (?,11,0,?,228,?,'C',0,0,'N')", new Object[] { account, bank, "CTA" + account }, null);
		return account;
	}

	/** A completed customer receipt of that amount and tender type into the account, reconciled or not. */
	static int receipt(int account, String amount, String tenderType, boolean reconciled) {
		// Each receipt gets a new partner keyed by a freshly drawn payment id, so no two receipts
		// share a partner.
		int payment = Host.save("C_Payment", 0, Map.of("C_DocType_ID", 112, "C_BankAccount_ID", account, "C_BPartner_ID",
				ModelsFixture.partner("R" + id("C_Payment")), "C_Currency_ID", 228, "PayAmt", amount, "TenderType", tenderType,
				"IsReceipt", true, "DateTrx", LocalDate.now(), "DateAcct", LocalDate.now())).get_ID();
		Host.docAction("C_Payment", payment, "CO");
		// The reconciled flag is written after completion, so completing the payment cannot reset
		// the value the test chose.
		DB.executeUpdateEx("UPDATE C_Payment SET IsReconciled=? WHERE C_Payment_ID=?", new Object[] { reconciled ? "Y" : "N", payment }, null);
		return payment;
	}

	/** The pay selection document type of client 11 for collections (sales) or payments. */
	static int paySelectionType(boolean sales) {
		String so = sales ? "Y" : "N";
		// Looks for an APS document type of client 11 with the matching sales flag; COALESCE turns
		// "none found" into 0.
		int docType = DB.getSQLValueEx(null, "SELECT COALESCE(MIN(C_DocType_ID),0) FROM C_DocType WHERE DocBaseType='APS' AND IsSOTrx=? AND AD_Client_ID=11", so);
		// When no such type exists, document type 102 is copied with APS, the sales flag and its
		// own name, so later calls find and reuse it.
		return docType > 0 ? docType : RoleCopyProcessesTest.copy("C_DocType", 102, Map.of("Name", "Nomina " + so, "PrintName", "Nomina", "DocBaseType", "APS", "IsSOTrx", so));
	}

	/** An active charge of client 11 with that name. */
	static int charge(String name) {
		// The charge is saved with id 0, which creates a new row; tests first check the name
		// themselves so they do not make duplicates.
		return Host.save("C_Charge", 0, Map.of("Name", name, "C_TaxCategory_ID", ModelsFixture.taxCategory)).get_ID();
	}

	@Test
	void bankStatementCorrectionCarriesTheEndingBalanceForward() {
		int account = account();
		int first = statement(account, 2, "0", "100");
		int second = statement(account, 3, "50", "20");
		// The process runs on the first statement, and both its effects are checked: the next
		// statement's beginning balance and the account's current balance.
		ProcessInfo pi = Host.runProcess("EKProcessBankStatementCorrection", MBankStatement.Table_ID, first, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// The first statement ends at 0 + 100 = 100, so the second statement's beginning balance
		// moves from 50 to 100.
		assertEquals(0, new BigDecimal("100").compareTo(DB.getSQLValueBD(null, "SELECT BeginningBalance FROM C_BankStatement WHERE C_BankStatement_ID=?", second)));
		// The account balance then follows the corrected chain: 100 + 20 = 120.
		assertEquals(0, new BigDecimal("120").compareTo(DB.getSQLValueBD(null, "SELECT CurrentBalance FROM C_BankAccount WHERE C_BankAccount_ID=?", account)));
	}

	@Test
	void paySelectionIsPaidByOneCompletedPaymentAllocatedToItsInvoice() {
		int account = account();
		ModelsFixture.partner("PS" + account);
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, new BigDecimal("1000"), Map.of());
		Host.docAction("C_Invoice", invoice, "CO");
		// The invoice's grand total, tax included, is used as the selection total, the line's pay
		// amount and its open amount, so the one payment must cover it all.
		BigDecimal open = DB.getSQLValueBD(null, "SELECT GrandTotal FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
		int selection = Host.save("C_PaySelection", 0, Map.of("C_DocType_ID", paySelectionType(true), "Name", "Cobranza", "C_BankAccount_ID", account, "PayDate", LocalDate.now(),
				"DateDoc", LocalDate.now(), "TotalAmt", open, "C_BPartner_ID", ModelsFixture.partner)).get_ID();
		Host.save("C_PaySelectionLine", 0, Map.of("C_PaySelection_ID", selection, "Line", 10, "C_Invoice_ID", invoice, "C_BPartner_ID",
				ModelsFixture.partner, "PayAmt", open, "OpenAmt", open, "IsSOTrx", true, "PaymentRule", "P"));
		// This process takes the selection as a parameter rather than as the record it runs on, so
		// it runs with table and record 0.
		ProcessInfo pi = Host.runProcess("EKProcessCompletePaySelection", 0, 0, Map.of("C_PaySelection_ID", selection));
		assertFalse(pi.isError(), pi.getSummary());
		// The payment id is read only from a selection that reached 'CO', so a selection left in
		// draft fails here.
		int payment = DB.getSQLValueEx(null, "SELECT C_Payment_ID FROM C_PaySelection WHERE C_PaySelection_ID=? AND DocStatus='CO'", selection);
		// TRIM_SCALE and stripTrailingZeros give both sides the same text for the amount. The
		// expected string is the payment status, tender type 'A', the receipt flag, the amount and
		// the invoice id, which comes from the payment's allocate line.
		assertEquals("CO A Y " + open.stripTrailingZeros().toPlainString() + " " + invoice, DB.getSQLValueStringEx(null, "SELECT p.DocStatus||' '||p.TenderType||' '||p.IsReceipt"
				+ "||' '||TRIM_SCALE(p.PayAmt)||' '||a.C_Invoice_ID FROM C_Payment p JOIN C_PaymentAllocate a ON a.C_Payment_ID=p.C_Payment_ID"
				+ " WHERE p.C_Payment_ID=? AND p.C_PaySelection_ID=?", payment, selection), pi.getSummary());
	}

	/** A customer receipt of a completed invoice completes allocated to it by the client's allocation document type. */
	@Test
	void aReceiptOfAnInvoiceCompletesAllocatedToIt() {
		int account = account();
		int partner = ModelsFixture.partner("PA" + account);
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, new BigDecimal("1000"), Map.of());
		Host.docAction("C_Invoice", invoice, "CO");
		BigDecimal total = DB.getSQLValueBD(null, "SELECT GrandTotal FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
		// The receipt names the invoice itself and no allocate lines, so completing it must build
		// the allocation on its own.
		int payment = Host.save("C_Payment", 0, Map.of("C_DocType_ID", 112, "C_BankAccount_ID", account, "C_BPartner_ID", partner,
				"C_Invoice_ID", invoice, "C_Currency_ID", 228, "PayAmt", total, "TenderType", "K", "IsReceipt", true)).get_ID();

		Host.docAction("C_Payment", payment, "CO");

		// One string checks three things at once: the allocation's document base type is CMA, the
		// allocation is completed, and the invoice is marked paid.
		assertEquals("CMA CO Y", DB.getSQLValueStringEx(null, "SELECT d.DocBaseType||' '||h.DocStatus||' '||i.IsPaid FROM C_AllocationLine l"
				+ " JOIN C_AllocationHdr h ON h.C_AllocationHdr_ID=l.C_AllocationHdr_ID JOIN C_DocType d ON d.C_DocType_ID=h.C_DocType_ID"
				+ " JOIN C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID WHERE l.C_Payment_ID=? AND l.C_Invoice_ID=?", payment, invoice));
	}

	@Test
	void cashJournalsBecomeLinesOfThePaySelectionOnce() {
		int account = account();
		int partner = ModelsFixture.partner("CJ" + account);
		int book = Host.save("C_CashBook", 0, Map.of("Name", "Caja chica " + account, "C_Currency_ID", 228, "C_BPartner_ID", partner)).get_ID();
		// The journal's difference of -3500 is money out of the cash book, and the process must
		// turn it into a pay selection line.
		int cash = Host.save("C_Cash", 0, Map.of("C_CashBook_ID", book, "Name", "Rendicion", "StatementDate", LocalDate.now(),
				"DateAcct", LocalDate.now(), "StatementDifference", "-3500", "EndingBalance", "-3500")).get_ID();
		int selection = Host.save("C_PaySelection", 0, Map.of("C_DocType_ID", paySelectionType(false), "Name", "Rendiciones", "C_BankAccount_ID", account, "PayDate", LocalDate.now(),
				"DateDoc", LocalDate.now(), "TotalAmt", BigDecimal.ZERO)).get_ID();
		// The journal is passed as the single selected record of the run, not as a parameter.
		ProcessInfo pi = Host.runProcess("EKProcessPSCreateFromCashJournal", MPaySelection.Table_ID, selection, Map.of(), List.of(cash));
		assertFalse(pi.isError(), pi.getSummary());
		// The line is numbered 10, belongs to the cash book's partner, and carries 3500, the
		// sign-flipped value of the journal's difference.
		assertEquals("10 " + partner + " 3500", DB.getSQLValueStringEx(null, "SELECT Line||' '||C_BPartner_ID||' '||TRIM_SCALE(PayAmt)"
				+ " FROM C_PaySelectionLine WHERE C_PaySelection_ID=? AND C_Cash_ID=?", selection, cash));
		// the same journal a second time is refused
		pi = Host.runProcess("EKProcessPSCreateFromCashJournal", MPaySelection.Table_ID, selection, Map.of(), List.of(cash));
		// The second run with the same journal must fail with a message containing "ya se
		// encuentra".
		assertTrue(pi.isError() && pi.getSummary().contains("ya se encuentra"), pi.getSummary());
		// The refusal must add nothing, so the selection still has one line.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_PaySelectionLine WHERE C_PaySelection_ID=?", selection));
	}

	@Test
	void paymentSplitMakesPaymentsOfAtMostTheAmountAndIsNotRepeated() {
		// The charge name is looked up first so repeated runs of the suite do not create it again.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_Charge WHERE Name='Division de pago' AND AD_Client_ID=11") == 0)
			charge("Division de pago");
		// An unreconciled receipt of 2500 with tender type 'A' is split by operation type DP into
		// parts of at most 1000.
		int payment = receipt(account(), "2500", "A", false);
		ProcessInfo pi = Host.runProcess("EKProcessPaymentOperation", MPayment.Table_ID, payment, Map.of("AJF_OperationType", "DP", "SplitAmount", 1000));
		assertFalse(pi.isError(), pi.getSummary());
		// 2500 in parts of at most 1000 gives 1000, 1000 and the remaining 500, all pointing at
		// the original through Ref_Payment_ID; string_agg lists them largest first.
		assertEquals("1000,1000,500", DB.getSQLValueStringEx(null, "SELECT string_agg(TRIM_SCALE(PayAmt)::text, ',' ORDER BY PayAmt DESC)"
				+ " FROM C_Payment WHERE Ref_Payment_ID=?", payment), pi.getSummary());
		pi = Host.runProcess("EKProcessPaymentOperation", MPayment.Table_ID, payment, Map.of("AJF_OperationType", "DP", "SplitAmount", 1000));
		// The second split must fail, and its message must contain "no debe estar depositado".
		assertTrue(pi.isError() && pi.getSummary().contains("no debe estar depositado"), pi.getSummary());
	}

	/**
	 * The charge-back line goes on the account's open statement. With none open, the process makes a
	 * statement and completes it, which 3.9.4 refuses (its statements complete only lines that carry
	 * a payment): nothing of that run is kept.
	 */
	@Test
	void protestedChequeIsChargedBackOnTheOpenStatement() {
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_Charge WHERE Name='Cargo Cheque Protestado'") == 0)
			charge("Cargo Cheque Protestado");
		int account = account();
		// A reconciled cheque receipt of 800 is the one the protest process acts on.
		int payment = receipt(account, "800", "K", true);
		ProcessInfo pi = Host.runProcess("EKProcessProtested", MPayment.Table_ID, payment, Map.of());
		// With no open statement on the new account, the run must end in error.
		assertTrue(pi.isError(), pi.getSummary());
		// Zero statements on the account shows that the statement this run made was not kept.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_BankStatement WHERE C_BankAccount_ID=?", account));
		int open = statement(account, 2, "0", "0");
		// The helper only writes completed statements, so this one is set back to draft with
		// action CO to make it the open statement.
		DB.executeUpdateEx("UPDATE C_BankStatement SET DocStatus='DR', DocAction='CO', Processed='N' WHERE C_BankStatement_ID=?", new Object[] { open }, null);
		pi = Host.runProcess("EKProcessProtested", MPayment.Table_ID, payment, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("Y", DB.getSQLValueStringEx(null, "SELECT AJF_IsProtested FROM C_Payment WHERE C_Payment_ID=?", payment));
		// The charge-back goes in as a statement line with a charge and no payment, with -800 as
		// both the statement amount and the charge amount.
		assertEquals("-800 -800", DB.getSQLValueStringEx(null, "SELECT TRIM_SCALE(StmtAmt)||' '||TRIM_SCALE(ChargeAmt) FROM C_BankStatementLine"
				+ " WHERE C_BankStatement_ID=? AND C_Charge_ID>0 AND COALESCE(C_Payment_ID,0)=0", open), pi.getSummary());
	}
}
