/*
 * Tests that IlwaSemanticRouter.route picks a catalog entry through the model router while a turn
 * budget is open. It is given two skills, one course and a request to rename a user. It must
 * return the RENOMBRAR_USUARIO skill with MODIFY as the requested effect.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;
import org.telnolia.ai.ilwa.IlwaSemanticRouter.Capability;
import org.telnolia.ai.ilwa.IlwaSemanticRouter.Decision;
import org.telnolia.ai.ilwa.IlwaSemanticRouter.Target;

import standin.Host;

class IlwaSemanticRouterTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void aTurnIsRoutedToTheSkillThroughTheModelWithinItsBudget() throws Exception {
		List<Capability> catalog = List.of(
				new Capability(Target.SKILL, "RENOMBRAR_USUARIO", "Renombrar usuario", "Cambia el nombre de un usuario del ERP"),
				new Capability(Target.SKILL, "VENTAS_DEL_MES", "Ventas del mes", "Informa las ventas facturadas del mes"),
				new Capability(Target.COURSE, "CURSO_FACTURAS", "Curso de facturas", "Enseña a emitir facturas electrónicas"));
		Decision decision;
		// route is called while the budget is open, and try-with-resources closes the budget
		// afterwards, even if route throws.
		try (IlwaTurnBudget turn = IlwaTurnBudget.open()) {
			decision = IlwaSemanticRouter.route("Necesito cambiar el nombre del usuario Juan Pérez por Juan Soto",
					new JSONObject().put("active", false).put("completed", false), catalog,
					IlwaModelPlanner.router(Env.getCtx(), null));
		}
		// decision.message is given as the failure text, so a wrong route shows the router's own
		// explanation.
		assertEquals(Target.SKILL, decision.target, decision.message);
		assertEquals("RENOMBRAR_USUARIO", decision.key);
		assertEquals(IlwaSemanticRouter.Effect.MODIFY, decision.requestedEffect);
	}
}
