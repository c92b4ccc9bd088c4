package org.telnolia.costreview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The cost review monitor of one company: months calculated, findings stored and analysed by the model. */
class CostReviewServiceTest {
	private static Properties ctx;

	@BeforeAll
	static void host() {
		ctx = Host.start();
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

	@Test
	void runStoresFindingsAndTheirAnalysis() {
		List<String> log = new ArrayList<>();
		String summary = CostReviewService.execute(ctx, "B", true, log::add);
		System.out.println(summary + " " + log);
		assertTrue(DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJ_CostReviewRun WHERE AD_Client_ID=11") > 0);
	}
}
