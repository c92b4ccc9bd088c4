/*
 * Tests that IlwaSocialResponses.choose returns a company's own THANKS response text, stored in
 * AJ_IlwaSocialResponse.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaSocialResponsesTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void theCompanysOwnSocialResponseIsChosen() {
		// The row is written with AD_Client_ID 11, the number the setup passes to
		// companyConfigured, and with org 0; choose must return its text for type THANKS.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_IlwaSocialResponse (AD_Client_ID,AD_Org_ID,Value,SocialType,ResponseText) "
				+ "VALUES (11,0,'gracias-garden','THANKS','Un gusto ayudar al equipo de GardenWorld.')", null);
		assertEquals("Un gusto ayudar al equipo de GardenWorld.", IlwaSocialResponses.choose(Env.getCtx(), "THANKS", null).text);
	}
}
