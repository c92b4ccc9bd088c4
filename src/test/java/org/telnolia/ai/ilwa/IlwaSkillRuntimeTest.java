/*
 * Tests the skill flow from an approved course to a presented answer. A published guide row is
 * inserted, and a skill with the USER_SEARCH tool is proposed against it and approved for the
 * company. A turn that names a saved user must then be routed to that skill and answer with that
 * user as the first choice. Finally, present must mark the choices as disclosed in the routing
 * state.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaSkillRuntimeTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void turnIsRoutedToTheApprovedSkillPlannedAndPresented() throws Exception {
		Properties ctx = Env.getCtx();
		// The published, Ilwa-ready course the skill is built from.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_AI_TrainingGuide (AD_Client_ID,Value,Name,ContentHash,IsPublished,IlwaReady,GuideStatus)"
				+ " VALUES (0,'USUARIOS_BASICO','Usuarios','" + "a".repeat(64) + "','Y','Y','PUBLISHED')", null);

		IlwaSkills.Skill draft = IlwaSkills.propose(ctx, new IlwaSkills.Proposal("BUSCAR_PERSONAS", "Buscar personas",
				"Busca usuarios de la compañía por su nombre.", EnumSet.of(IlwaSkills.Tool.USER_SEARCH),
				"USUARIOS_BASICO", "curso:USUARIOS_BASICO", "a".repeat(64)));
		// approveCompany takes the draft's id and revision, and the approved skill's key is what
		// the routing state must later hold.
		IlwaSkills.Skill approved = IlwaSkills.approveCompany(ctx, draft.id, draft.revision);

		int user = Host.save("AD_User", 0, java.util.Map.of("Name", "Marta Soto", "Value", "msoto")).get_ID();
		IlwaSkillRuntime runtime = new IlwaSkillRuntime();
		IlwaSkillRuntime.Reply reply;
		try (IlwaTurnBudget budget = IlwaTurnBudget.open()) {
			// The turn text is exactly the saved user's Name, and the first choice returned must
			// be that user's id.
			reply = runtime.turn(ctx, "Marta Soto", new IlwaModelPlanner(ctx, null));
		}
		assertEquals(approved.key, runtime.routingState(ctx).getString("skill"));
		assertEquals(user, reply.choices.get(0).id, reply.message);
		// choicesDisclosed is read only after present has been called with the reply.
		runtime.present(ctx, reply);
		assertTrue(runtime.routingState(ctx).getBoolean("choicesDisclosed"), reply.message);
	}
}
