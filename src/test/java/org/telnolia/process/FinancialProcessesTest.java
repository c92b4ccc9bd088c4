package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.model.MBankStatement;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Bank statements, payments and cash. */
class FinancialProcessesTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	static int id(String table) {
		return DB.getNextID(Host.AD_CLIENT_ID, table, null);
	}

	/** A completed statement of the account with that beginning balance and movement, dated that day of March 2026. */
	static int statement(int account, int day, String beginning, String difference) {
		int id = id("C_BankStatement");
		int docType = DB.getSQLValueEx(null, "SELECT COALESCE(MIN(C_DocType_ID),0) FROM C_DocType WHERE DocBaseType='CMB' AND AD_Client_ID=11");
		if (docType <= 0)
			docType = RoleCopyProcessesTest.copy("C_DocType", 102, Map.of("Name", "Cartola", "PrintName", "Cartola", "DocBaseType", "CMB", "IsSOTrx", "N"));
		BigDecimal begin = new BigDecimal(beginning), diff = new BigDecimal(difference);
		DB.executeUpdateEx("INSERT INTO C_BankStatement (C_BankStatement_ID,AD_Client_ID,AD_Org_ID,C_DocType_ID,C_BankAccount_ID,Name,StatementDate,"
				+ "BeginningBalance,StatementDifference,EndingBalance,DocStatus,DocAction,Processed,IsApproved,IsManual,Posted)"
				+ " VALUES (?,11,11,?,?,?,?,?,?,?,'CO','CL','Y','Y','Y','N')", new Object[] { id, docType, account, "Cartola " + day,
						java.sql.Timestamp.valueOf("2026-03-" + (day < 10 ? "0" : "") + day + " 00:00:00"), begin, diff, begin.add(diff) }, null);
		return id;
	}

	@Test
	void bankStatementCorrectionCarriesTheEndingBalanceForward() {
		int bank = id("C_Bank");
		DB.executeUpdateEx("INSERT INTO C_Bank (C_Bank_ID,AD_Client_ID,AD_Org_ID,Name,RoutingNo,IsOwnBank) VALUES (?,11,0,'Banco',?,'Y')",
				new Object[] { bank, "R" + bank }, null);
		int account = id("C_BankAccount");
		DB.executeUpdateEx("INSERT INTO C_BankAccount (C_BankAccount_ID,AD_Client_ID,AD_Org_ID,C_Bank_ID,C_Currency_ID,AccountNo,BankAccountType,"
				+ "CurrentBalance,CreditLimit,IsDefault) VALUES (?,11,0,?,228,?,'C',0,0,'N')", new Object[] { account, bank, "CTA" + account }, null);
		int first = statement(account, 2, "0", "100");
		int second = statement(account, 3, "50", "20");
		ProcessInfo pi = Host.runProcess("EKProcessBankStatementCorrection", MBankStatement.Table_ID, first, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(0, new BigDecimal("100").compareTo(DB.getSQLValueBD(null, "SELECT BeginningBalance FROM C_BankStatement WHERE C_BankStatement_ID=?", second)));
		assertEquals(0, new BigDecimal("120").compareTo(DB.getSQLValueBD(null, "SELECT CurrentBalance FROM C_BankAccount WHERE C_BankAccount_ID=?", account)));
	}
}
