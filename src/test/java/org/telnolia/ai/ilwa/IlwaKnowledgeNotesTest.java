/*
 * Tests that knowledge notes of type PREFERENCE appear in the EFFECTIVE list when filtered by
 * text, and that preferenceContext writes them as "name: text". The second test first creates
 * fifty NOTE entries. It then checks that the context still includes a preference created after
 * them.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaKnowledgeNotesTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void aPersonalPreferenceIsEffectiveAndReachesTheAssistantContext() {
		IlwaKnowledgeNotes.Entry created = IlwaKnowledgeNotes.create(Env.getCtx(), "Despacho preferido por la mañana",
				"PREFERENCE", "Programar los despachos antes de las 11.");
		// Exactly one entry must match the search text, and it must be the entry just created.
		List<IlwaKnowledgeNotes.Entry> effective = IlwaKnowledgeNotes.list(Env.getCtx(), IlwaKnowledgeNotes.View.EFFECTIVE,
				"Despacho preferido", 0);
		assertEquals(1, effective.size());
		assertEquals(created.id, effective.get(0).id);
		assertTrue(IlwaKnowledgeNotes.preferenceContext(Env.getCtx())
				.contains("Despacho preferido por la mañana: Programar los despachos antes de las 11."));
	}

	@Test
	void aPreferenceSortedAfterTheFirstFiftyEntriesReachesTheAssistantContext() {
		// i runs from 10 to 59, giving fifty entries named "Pasillo 10" through "Pasillo 59", all
		// of type NOTE, so none of them feeds the preference context.
		for (int i = 10; i < 60; i++)
			IlwaKnowledgeNotes.create(Env.getCtx(), "Pasillo " + i, "NOTE", "Revisar el pasillo " + i + ".");
		IlwaKnowledgeNotes.create(Env.getCtx(), "Zona de entrega", "PREFERENCE", "Entregar en la bodega norte.");
		assertTrue(IlwaKnowledgeNotes.preferenceContext(Env.getCtx()).contains("Zona de entrega: Entregar en la bodega norte."));
	}
}
