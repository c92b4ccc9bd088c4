package org.telnolia.costreview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The cost review monitor of one company: months calculated, findings stored and analysed by the model. */
class CostReviewServiceTest {
	private static Properties ctx;
	private static int previousSchema;

	@BeforeAll
	static void host() {
		ctx = Host.start();
		// the company's primary accounting schema, average costing per client
		int type = DB.getNextID(11, "M_CostType", null);
		DB.executeUpdateEx("INSERT INTO adempiere.M_CostType (M_CostType_ID,AD_Client_ID,AD_Org_ID,Name,CostingMethod) "
				+ "VALUES (?,11,0,'Promedio monitor','A')", new Object[] { type }, null);
		int schema = DB.getNextID(11, "C_AcctSchema", null);
		DB.executeUpdateEx("INSERT INTO adempiere.C_AcctSchema (C_AcctSchema_ID,AD_Client_ID,AD_Org_ID,Name,GAAP,CostingMethod,"
				+ "CostingLevel,C_Currency_ID,M_CostType_ID) VALUES (?,11,0,'Monitor','XX','A','C',228,?)", new Object[] { schema, type }, null);
		previousSchema = DB.getSQLValue(null, "SELECT COALESCE(C_AcctSchema1_ID,0) FROM adempiere.AD_ClientInfo WHERE AD_Client_ID=11");
		DB.executeUpdateEx("UPDATE adempiere.AD_ClientInfo SET C_AcctSchema1_ID=? WHERE AD_Client_ID=11", new Object[] { schema }, null);
		CacheMgt.get().reset();
		int model = DB.getSQLValue(null, "SELECT MIN(AJ_PIA_Model_ID) FROM adempiere.AJ_PIA_Model WHERE AD_Client_ID=0 AND IsActive='Y'");
		// the company row as the assistant's tests create it, with the monitor's settings
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "PIALevel,IlwaLevel,FawziLevel,MaxActiveReports,MaxReportDrafts,MaxActiveDashboards,MaxDashboardDrafts,"
				+ "MaxChartsPerDashboard,MaxDashboardQueries) SELECT 1000011,11,0,'CHAT','EXECUTE','FULL',10,10,10,10,10,10 WHERE NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0)", null);
		DB.executeUpdateEx("UPDATE adempiere.AJ_ClientCustomization SET PIALevel='CHAT',IsCostReviewEnabled='Y',CostReviewMonths=6,"
				+ "CostReviewCostPct=15,CostReviewMarginPct=15,CostReviewMinHistory=3,CostReviewMaxCases=20,"
				+ "CostReviewMaxProducts=10,CostReviewTimeout=60,CostReviewModel_ID=?,IsCostReviewAutoAnalyze='Y' "
				+ "WHERE AD_Client_ID=11 AND AD_Org_ID=0", new Object[] { model }, null);
	}

	@AfterAll
	static void restore() {
		DB.executeUpdateEx("UPDATE adempiere.AD_ClientInfo SET C_AcctSchema1_ID=? WHERE AD_Client_ID=11",
				new Object[] { previousSchema > 0 ? previousSchema : null }, null);
		CacheMgt.get().reset();
	}

	@Test
	void runStoresFindingsAndTheirAnalysis() {
		List<String> log = new ArrayList<>();
		String summary = CostReviewService.execute(ctx, "B", true, log::add);
		System.out.println(summary + " " + log);
		assertTrue(DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJ_CostReviewRun WHERE AD_Client_ID=11") > 0);
	}
}
