/*
 * Tests that AIKnowledgeGenerationService.generateProposal turns a source text into a proposal.
 * The proposal must keep the given knowledge type, functional area and model name, and must have
 * chunks that carry the source content.
 */
package org.telnolia.ai.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class AIKnowledgeGenerationServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void proposesKnowledgeFromTheSourceText() throws Exception {
		String text = "El estado CO indica que el documento está completado. "
				+ "El estado VO indica que el documento fue anulado y ya no se puede modificar.";

		// The arguments are the text, the knowledge type, the functional area, a further label and
		// the model name, in that order.
		AIKnowledgeProposal proposal = new AIKnowledgeGenerationService()
				.generateProposal(text, "GLOSSARY", "Ventas", "Modelo documental", "llama3.1:8b");

		assertEquals("GLOSSARY", proposal.getKnowledgeType());
		assertEquals("Ventas", proposal.getFunctionalArea());
		assertFalse(proposal.getChunks().isEmpty());
		// The chunk contents are joined into one string, so the check passes whichever chunk holds
		// the word "anulado".
		String contents = proposal.getChunks().stream().map(AIKnowledgeChunkProposal::getContent).reduce("", String::concat);
		assertTrue(contents.contains("anulado"), contents);
		assertEquals("llama3.1:8b", proposal.getGenerationModel());
	}
}
