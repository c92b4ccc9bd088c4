package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class IlwaSpeechServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "PIALevel,IlwaLevel,FawziLevel,MaxActiveReports,MaxReportDrafts,MaxActiveDashboards,MaxDashboardDrafts,"
				+ "MaxChartsPerDashboard,MaxDashboardQueries) SELECT 1000011,11,0,'CHAT','EXECUTE','FULL',10,10,10,10,10,10 WHERE NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0)", null);
	}

	@Test
	void speechComesFromTheVoiceTheHostStarted() throws Exception {
		byte[] audio = IlwaSpeechService.synthesize(Env.getCtx(), "Tu nota de venta quedó completada.");
		assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
		assertTrue(audio.length > 22050, "bytes " + audio.length);
	}
}
