/*
 * Runs two accounting processes against the database. The first builds a separate client with its
 * own accounting schema, element and single account. It points the context client at that client
 * only for the process run and expects exactly one active combination for the account. The second
 * forces a cash journal into a completed but unposted state and expects the repost process for
 * today to post it.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;
import java.util.Properties;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** Accounts: valid combinations of the chart. */
class AccountingProcessesTest {

	@BeforeAll
	static void host() {
		ModelsFixture.load();
	}

	/**
	 * Run in a company of its own (a copy of client 11 with its accounting schema): the process
	 * rewrites every combination of the logged-in client.
	 */
	@Test
	void everyAccountGetsOneValidCombination() {
		// The new client id is 2000000 plus the next AD_Client id, so each run gets a different
		// one.
		int client = 2000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_Client')");
		RoleCopyProcessesTest.copy("AD_Client", 11, Map.of("AD_Client_ID", client, "Value", "C" + client, "Name", "Empresa " + client));
		// The lowest accounting schema id of client 11 is copied, with only its client changed.
		RoleCopyProcessesTest.copy("C_AcctSchema", DB.getSQLValueEx(null, "SELECT MIN(C_AcctSchema_ID) FROM C_AcctSchema WHERE AD_Client_ID=11"),
				Map.of("AD_Client_ID", client));
		int element = DB.getSQLValueEx(null, "SELECT ad_next_id('C_Element')");
		// A natural-account element with an empty VFormat, owned by the new client.
		DB.executeUpdateEx("INSERT INTO C_Element (C_Element_ID,AD_Client_ID,AD_Org_ID,Name,VFormat,ElementType,IsBalancing,IsNaturalAccount)"
				+ " VALUES (?,?,0,'Plan de cuentas','','A','N','Y')", new Object[] { element, client }, null);
		int account = DB.getSQLValueEx(null, "SELECT ad_next_id('C_ElementValue')");
		// The only account whose combination is checked: value 1101, name Caja, not a summary
		// account.
		DB.executeUpdateEx("INSERT INTO C_ElementValue (C_ElementValue_ID,AD_Client_ID,AD_Org_ID,C_Element_ID,Value,Name,AccountType,AccountSign,"
				+ "IsSummary,PostActual,PostBudget,PostEncumbrance,PostStatistical,IsDocControlled,IsBankAccount,IsForeignCurrency)"
				+ " VALUES (?,?,0,?,'1101','Caja','A','N','N','Y','Y','Y','Y','N','N','N')", new Object[] { account, client, element }, null);
		Properties ctx = Env.getCtx();
		// The process works on the logged-in client, so the context is pointed at the copy. The
		// finally block restores client 11 even if the run throws, so later tests still run on
		// client 11.
		Env.setContext(ctx, "#AD_Client_ID", client);
		ProcessInfo pi;
		try {
			pi = Host.runProcess("EKProcessCreateCombinations", 0, 0, Map.of());
		} finally {
			Env.setContext(ctx, "#AD_Client_ID", 11);
		}
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_ValidCombination WHERE Account_ID=? AND IsActive='Y'", account), pi.getSummary());
		// The combination text joins the account value and name as "1101 - Caja".
		assertEquals("1101 - Caja", DB.getSQLValueStringEx(null, "SELECT Combination FROM C_ValidCombination WHERE Account_ID=?", account));
	}

	/** A completed, unposted cash journal of today (no lines) is posted by the repost of today. */
	@Test
	void unpostedDocumentsOfTheLastDaysArePosted() {
		int book = Host.save("C_CashBook", 0, Map.of("Name", "Caja " + DB.getSQLValueEx(null, "SELECT ad_next_id('C_CashBook')"), "C_Currency_ID", 228)).get_ID();
		int cash = Host.save("C_Cash", 0, Map.of("C_CashBook_ID", book, "Name", "Cierre", "StatementDate", java.time.LocalDate.now(),
				"DateAcct", java.time.LocalDate.now())).get_ID();
		// Set by SQL to completed and processed but unposted, without running a document action.
		DB.executeUpdateEx("UPDATE C_Cash SET DocStatus='CO', Processed='Y', Posted='N' WHERE C_Cash_ID=?", new Object[] { cash }, null);
		// Limited to client 11 and a one-day range of today, which is the journal's accounting
		// date.
		ProcessInfo pi = Host.runProcess("RepostUnpostedDocuments", 0, 0, Map.of("AD_Client_ID", 11, "DateAcct", java.time.LocalDate.now(),
				"DateAcct_To", java.time.LocalDate.now()));
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("Y", DB.getSQLValueStringEx(null, "SELECT Posted FROM C_Cash WHERE C_Cash_ID=?", cash), pi.getSummary());
	}
}
