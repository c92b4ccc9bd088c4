package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class IlwaKnowledgeNotesTest {

	@BeforeAll
	static void host() {
		Host.start();
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "PIALevel,IlwaLevel,FawziLevel,MaxActiveReports,MaxReportDrafts,MaxActiveDashboards,MaxDashboardDrafts,"
				+ "MaxChartsPerDashboard,MaxDashboardQueries) SELECT 1000011,11,0,'CHAT','EXECUTE','FULL',10,10,10,10,10,10 WHERE NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0)", null);
	}

	@Test
	void aPersonalPreferenceIsEffectiveAndReachesTheAssistantContext() {
		IlwaKnowledgeNotes.Entry created = IlwaKnowledgeNotes.create(Env.getCtx(), "Despacho preferido por la mañana",
				"PREFERENCE", "Programar los despachos antes de las 11.");
		List<IlwaKnowledgeNotes.Entry> effective = IlwaKnowledgeNotes.list(Env.getCtx(), IlwaKnowledgeNotes.View.EFFECTIVE,
				"Despacho preferido", 0);
		assertEquals(1, effective.size());
		assertEquals(created.id, effective.get(0).id);
		assertTrue(IlwaKnowledgeNotes.preferenceContext(Env.getCtx())
				.contains("Despacho preferido por la mañana: Programar los despachos antes de las 11."));
	}
}
