package org.telnolia.ai;

import org.compiere.util.DB;

/** The company configuration the assistant's tests run under. */
public final class AssistantTestData {

	private AssistantTestData() {
	}

	/**
	 * The client's company row (org 0), as a user configures it: Pía chat, Ilwa execute, Fawzi full and room for 10 of
	 * each; left as it is when the client already has one.
	 */
	public static void companyConfigured(int clientId) {
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "PIALevel,IlwaLevel,FawziLevel,MaxActiveReports,MaxReportDrafts,MaxActiveDashboards,MaxDashboardDrafts,"
				+ "MaxChartsPerDashboard,MaxDashboardQueries) SELECT ?,?,0,'CHAT','EXECUTE','FULL',10,10,10,10,10,10 WHERE NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0)",
				new Object[] { DB.getNextID(clientId, "AJ_ClientCustomization", null), clientId, clientId }, null);
	}
}
