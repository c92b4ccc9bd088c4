/*
 * Checks straight-line fixed-asset depreciation. Completing an AJ_FixedAssetProcess for an asset
 * group and a period range writes one processed line per period and moves the asset's depreciation
 * workfile forward. Posting the document then debits the group's depreciation account. host()
 * builds the shared fixtures once: four accounts with their combinations, a group with its
 * accounting row, and an asset with its workfile. It then resets the caches so the process sees
 * the new rows. The second test builds its own group and asset, so its figures do not depend on
 * the first test's run.
 */
package org.telnolia.domains.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.acct.Doc;
import org.compiere.model.MAcctSchema;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class FixedAssetDepreciationTest {

	/**
	 * depreciationAcct holds the element value id, not the combination id, because
	 * Fact_Acct.Account_ID is compared against it.
	 */
	private static int schemaId, groupId, assetId, depreciationAcct;

	/**
	 * Next id from the sequence of the host's client.
	 */
	private static int id(String table) {
		return DB.getNextID(Host.AD_CLIENT_ID, table, null);
	}

	/**
	 * Runs with no transaction name, so each statement stands on its own.
	 */
	private static void sql(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
	}

	/**
	 * An asset group with its four accounts in the client's accounting schema (one account
	 * each); a truck of that group in service since January 2025, whose workfile has depreciated 2
	 * of its 12 months: cost 12000, accumulated 2000, 10 periods remaining.
	 */
	@BeforeAll
	static void host() {
		Host.start();
		schemaId = DB.getSQLValueEx(null, "SELECT C_AcctSchema1_ID FROM AD_ClientInfo WHERE AD_Client_ID=11");
		// The order of the combinations matters: 0 is bound to the asset account, 1 to accumulated
		// depreciation, 2 to depreciation and 3 to monetary correction in the A_Asset_Group_Acct
		// insert.
		int[] combinations = new int[4];
		for (int i = 0; i < 4; i++) {
			int account = id("C_ElementValue");
			sql("INSERT INTO C_ElementValue (C_ElementValue_ID,AD_Client_ID,AD_Org_ID,C_Element_ID,Value,Name,AccountType,AccountSign,"
					+ "IsSummary,PostActual,PostBudget,PostEncumbrance,PostStatistical,IsDocControlled,IsBankAccount,IsForeignCurrency) "
					+ "VALUES (?,11,0,0,?,?,'A','N','N','Y','Y','Y','Y','N','N','N')", account, "FA" + account, "Asset account " + i);
			combinations[i] = id("C_ValidCombination");
			sql("INSERT INTO C_ValidCombination (C_ValidCombination_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,Account_ID,Combination,"
					+ "IsFullyQualified) VALUES (?,11,0,?,?,?,'Y')", combinations[i], schemaId, account, "FA" + account);
			// Only the third account is kept, since it is the one bound to A_Depreciation_Acct.
			if (i == 2)
				depreciationAcct = account;
		}
		groupId = id("A_Asset_Group");
		sql("INSERT INTO A_Asset_Group (A_Asset_Group_ID,AD_Client_ID,AD_Org_ID,Name) VALUES (?,11,0,'Vehicles')", groupId);
		sql("INSERT INTO A_Asset_Group_Acct (A_Asset_Group_Acct_ID,AD_Client_ID,AD_Org_ID,A_Asset_Group_ID,C_AcctSchema_ID,PostingType,"
				+ "A_Asset_Acct,A_Accumdepreciation_Acct,A_Depreciation_Acct,A_MonetaryCorrection_Acct) VALUES (?,11,0,?,?,'B',?,?,?,?)",
				id("A_Asset_Group_Acct"), groupId, schemaId, combinations[0], combinations[1], combinations[2], combinations[3]);
		assetId = id("A_Asset");
		sql("INSERT INTO A_Asset (A_Asset_ID,AD_Client_ID,AD_Org_ID,Value,Name,A_Asset_Group_ID,AssetServiceDate) "
				+ "VALUES (?,11,11,?,'Truck',?,'2025-01-15')", assetId, "TR" + assetId, groupId);
		// Cost 12000, salvage 0, accumulated 2000, 12 months of life, current period 2, 10 periods
		// remaining.
		sql("INSERT INTO A_Depreciation_Workfile (A_Depreciation_Workfile_ID,AD_Client_ID,AD_Org_ID,A_Asset_ID,PostingType,A_Asset_Cost,"
				+ "A_Salvage_Value,A_Accumulated_Depr,UseLifeMonths,A_Current_Period,AJ_RemainingPeriods) "
				+ "VALUES (?,11,11,?,'B',12000,0,2000,12,2,10)", id("A_Depreciation_Workfile"), assetId);
		// Resets the caches so the process does not work from model data read before these direct
		// inserts.
		CacheMgt.get().reset();
	}

	/**
	 * The March 2025 depreciation of the group: one line of (12000 - 0 - 2000) / 10 = 1000 for
	 * the asset's third month, the workfile moved on one period, and the posting debits the
	 * group's depreciation account with it.
	 */
	@Test
	void depreciatesThePendingPeriodAndPostsIt() {
		// Period 114 is both the start and the end of the range, so exactly one period is
		// depreciated.
		int processId = Host.save("AJ_FixedAssetProcess", 0, Map.of("PostingType", "B", "A_Asset_Group_ID", groupId,
				"C_Period_ID", 114, "C_PeriodTo_ID", 114, "DateDoc", "2025-03-31", "DateAcct", "2025-03-31")).get_ID();
		Host.docAction("AJ_FixedAssetProcess", processId, "CO");

		// Quota = (12000 - 0 - 2000) / 10 = 1000, and the new accumulated amount is 2000 + 1000 =
		// 3000.
		assertEquals("114|1000|3000", DB.getSQLValueStringEx(null, "SELECT C_Period_ID||'|'||A_Expense_SL||'|'||A_Accumulated_Depr "
				+ "FROM AJ_FixedAssetProcessLine WHERE AJ_FixedAssetProcess_ID=? AND A_Asset_ID=? AND Processed='Y'", processId, assetId));
		// The workfile moves from period 2 to 3, takes the accumulated 3000 and drops from 10 to 9
		// remaining periods.
		assertEquals("3|3000|9", DB.getSQLValueStringEx(null, "SELECT A_Current_Period||'|'||A_Accumulated_Depr||'|'||AJ_RemainingPeriods "
				+ "FROM A_Depreciation_Workfile WHERE A_Asset_ID=?", assetId));

		// postImmediate returns null when posting succeeds and an error text otherwise.
		assertNull(Doc.postImmediate(MAcctSchema.getClientAcctSchema(Env.getCtx(), Host.AD_CLIENT_ID), MAJFixedAssetProcess.Table_ID,
				processId, false, null));
		// Only debits on the depreciation account of this document are summed, so the other
		// accounts' lines do not count.
		assertEquals(0, new BigDecimal("1000").compareTo(DB.getSQLValueBDEx(null, "SELECT SUM(AmtAcctDr) FROM Fact_Acct "
				+ "WHERE AD_Table_ID=? AND Record_ID=? AND Account_ID=?", MAJFixedAssetProcess.Table_ID, processId, depreciationAcct)));
	}

	/**
	 * March and April 2025 of a second truck in one run: each line adds its quota of 1000 to the
	 * accumulated depreciation of the line before, and the workfile takes the last one.
	 */
	@Test
	void accruesEveryPendingPeriodOfOneRun() {
		// This group gets no A_Asset_Group_Acct row, since this test completes the document but
		// does not post it.
		int group = id("A_Asset_Group");
		sql("INSERT INTO A_Asset_Group (A_Asset_Group_ID,AD_Client_ID,AD_Org_ID,Name) VALUES (?,11,0,'Trucks')", group);
		int truck = id("A_Asset");
		sql("INSERT INTO A_Asset (A_Asset_ID,AD_Client_ID,AD_Org_ID,Value,Name,A_Asset_Group_ID,AssetServiceDate) "
				+ "VALUES (?,11,11,?,'Truck 2',?,'2025-01-15')", truck, "TR" + truck, group);
		sql("INSERT INTO A_Depreciation_Workfile (A_Depreciation_Workfile_ID,AD_Client_ID,AD_Org_ID,A_Asset_ID,PostingType,A_Asset_Cost,"
				+ "A_Salvage_Value,A_Accumulated_Depr,UseLifeMonths,A_Current_Period,AJ_RemainingPeriods) "
				+ "VALUES (?,11,11,?,'B',12000,0,2000,12,2,10)", id("A_Depreciation_Workfile"), truck);
		CacheMgt.get().reset();
		// Periods 114 to 115 make two periods in one run.
		int processId = Host.save("AJ_FixedAssetProcess", 0, Map.of("PostingType", "B", "A_Asset_Group_ID", group,
				"C_Period_ID", 114, "C_PeriodTo_ID", 115, "DateDoc", "2025-04-30", "DateAcct", "2025-04-30")).get_ID();
		Host.docAction("AJ_FixedAssetProcess", processId, "CO");

		// Ordered by period: the second quota is (12000 - 0 - 3000) / 9 = 1000, and its
		// accumulated amount builds on the first line, 3000 + 1000 = 4000.
		assertEquals("114|1000|3000,115|1000|4000", DB.getSQLValueStringEx(null, "SELECT string_agg(C_Period_ID||'|'||A_Expense_SL"
				+ "||'|'||A_Accumulated_Depr,',' ORDER BY C_Period_ID) FROM AJ_FixedAssetProcessLine WHERE AJ_FixedAssetProcess_ID=?", processId));
		// Two periods advance the workfile from 2 to 4 and from 10 to 8 remaining.
		assertEquals("4|4000|8", DB.getSQLValueStringEx(null, "SELECT A_Current_Period||'|'||A_Accumulated_Depr||'|'||AJ_RemainingPeriods "
				+ "FROM A_Depreciation_Workfile WHERE A_Asset_ID=?", truck));
	}
}
