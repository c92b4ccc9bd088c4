/*
 * Creates a Costo de Venta list value, an expense account classified with it and one posting of
 * 1500 in June 2025. The test then checks three things: June's calculated accounting amount is
 * 1500, exactly one June month row is saved under a 2025 run, and load reads back as many months
 * as calculate returned.
 */
package org.telnolia.costmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Properties;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The monthly cost reconciliation of one organisation, calculated and saved from the cost management form. */
class CostReconciliationScopeTest {
	private static Properties ctx;

	@BeforeAll
	static void host() {
		ctx = Host.start();
	}

	@Test
	void oneMonthCalculatedAndSaved() {
		// a cost of sales account (income statement class "Costo de Venta") with 1500 posted in June 2025
		DB.executeUpdateEx("INSERT INTO adempiere.AD_Ref_List (AD_Ref_List_ID,AD_Client_ID,AD_Org_ID,AD_Reference_ID,"
				+ "Value,Name,EntityType) VALUES (adempiere.ad_next_id('AD_Ref_List'),0,0,2000016,'CV','Costo de Venta','U')",
				new Object[0], null);
		// The new list value also gets an es_CL translation row with the same name.
		DB.executeUpdateEx("INSERT INTO adempiere.AD_Ref_List_Trl (AD_Ref_List_ID,AD_Language,Name) SELECT AD_Ref_List_ID,"
				+ "'es_CL',Name FROM adempiere.AD_Ref_List WHERE AD_Reference_ID=2000016 AND Value='CV'", new Object[0], null);
		int account = DB.getSQLValue(null, "SELECT adempiere.ad_next_id('C_ElementValue')");
		// The account's EK_IncomeStatement value CV points at the list value inserted above.
		DB.executeUpdateEx("INSERT INTO adempiere.C_ElementValue (C_ElementValue_ID,AD_Client_ID,AD_Org_ID,Value,Name,"
				+ "AccountType,AccountSign,C_Element_ID,EK_IncomeStatement) VALUES (?,11,0,'5101','Costo de venta','E','N',0,'CV')",
				new Object[] { account }, null);
		// Only AmtAcctCr carries 1500, on 2025-06-15. June's expected accounting figure is
		// positive 1500 even though the amount is posted as a credit.
		DB.executeUpdateEx("INSERT INTO adempiere.Fact_Acct (Fact_Acct_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,Account_ID,"
				+ "DateTrx,DateAcct,C_Period_ID,AD_Table_ID,Record_ID,PostingType,C_Currency_ID,AmtSourceDr,AmtSourceCr,"
				+ "AmtAcctDr,AmtAcctCr) VALUES (adempiere.ad_next_id('Fact_Acct'),11,11,0,?,'2025-06-15','2025-06-15',0,319,1,"
				+ "'A',228,0,1500,0,1500)", new Object[] { account }, null);

		// 2025 and 6 are passed as year and month, and the stage callback does nothing.
		CostReconciliationStore.Snapshot snapshot = CostReconciliationScope.calculate(ctx, 11, 2025, 6, stage -> { });

		CostReconciliationData.Month june = snapshot.months().stream().map(CostReconciliationStore.SavedMonth::amounts)
				.filter(month -> month.month() == 6).findFirst().orElseThrow();
		assertEquals(0, new BigDecimal("1500").compareTo(june.accounting()));
		// Exactly one June row under a 2025 run is expected, so the calculation must not save June
		// twice.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJCM_ReconciliationMonth m JOIN "
				+ "adempiere.AJCM_ReconciliationRun r USING (ajcm_reconciliationrun_id) WHERE r.fiscalyear=2025 AND m.month_no=6"));
		assertEquals(snapshot.months().size(), CostReconciliationScope.load(ctx, 11, 2025).months().size());
	}
}
