package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class IlwaSocialResponsesTest {

	@BeforeAll
	static void host() {
		Host.start();
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "PIALevel,IlwaLevel,FawziLevel,MaxActiveReports,MaxReportDrafts,MaxActiveDashboards,MaxDashboardDrafts,"
				+ "MaxChartsPerDashboard,MaxDashboardQueries) SELECT 1000011,11,0,'CHAT','EXECUTE','FULL',10,10,10,10,10,10 WHERE NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0)", null);
	}

	@Test
	void theCompanysOwnSocialResponseIsChosen() {
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_IlwaSocialResponse (AD_Client_ID,AD_Org_ID,Value,SocialType,ResponseText) "
				+ "VALUES (11,0,'gracias-garden','THANKS','Un gusto ayudar al equipo de GardenWorld.')", null);
		assertEquals("Un gusto ayudar al equipo de GardenWorld.", IlwaSocialResponses.choose(Env.getCtx(), "THANKS", null).text);
	}
}
