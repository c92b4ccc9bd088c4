/*
 * Exercises IlwaAnalyticDesigner with client 11's customization row in place: one test previews a
 * question, the other proposes a change to a saved report draft, and both come back as questions
 * rather than results.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaAnalyticDesignerTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	// The stand-in model designs no SQL: it answers the contract by asking back (clarification=true).
	@Test
	void previewQuestionIsAnsweredWithTheModelsQuestion() {
		IlwaAnalyticDesigner.ReadResult result = new IlwaAnalyticDesigner(Env.getCtx())
				.previewQuery(Env.getCtx(), "¿Qué clientes compraron en marzo?");
		// No query was designed, so no page comes back, and the message equals the input text.
		assertNull(result.page);
		assertEquals("¿Qué clientes compraron en marzo?", result.message);
	}

	@Test
	void proposalThatAsksBackLeavesTheDraftAsItWas() {
		String definition = new JSONObject().put("schemaVersion", 1).put("name", "Clientes").toString();
		// The draft is stored through IlwaDrafts first so that propose can look it up by its id
		// and revision.
		IlwaDrafts.Draft draft = IlwaDrafts.create(Env.getCtx(), IlwaDrafts.REPORT, 0, null, definition);

		IlwaAnalyticDesigner.Result result = new IlwaAnalyticDesigner(Env.getCtx())
				.propose(Env.getCtx(), draft.id, draft.revision, "Agrega la ciudad de cada cliente");

		assertTrue(result.clarification);
		assertNull(result.draft);
		// Reloading the draft shows the same revision, so a proposal that asks back stores
		// nothing.
		assertEquals(draft.revision, IlwaDrafts.load(Env.getCtx(), draft.id).revision);
	}
}
