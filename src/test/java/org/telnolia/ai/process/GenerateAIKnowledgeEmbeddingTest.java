/*
 * Runs knowledge end to end, from recording it to finding it with RAG. A business partner and a
 * draft knowledge record with two chunks are saved. The approve process and then the embedding
 * process run on that record. RAG context built for a question about deliveries must then contain
 * both chunks, with the delivery chunk first. The SourceReference JSON ties the knowledge to the
 * partner's table, its record and its Name column.
 */
package org.telnolia.ai.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.compiere.model.MColumn;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;
import org.telnolia.ai.integration.ollama.AIRagService;
import org.telnolia.ai.integration.ollama.OllamaChatService;

import standin.Host;

/** Knowledge recorded on a business partner, approved, embedded and then found by RAG. */
class GenerateAIKnowledgeEmbeddingTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void approvedAndEmbeddedKnowledgeIsFoundForARelatedQuestion() {
		PO partner = Host.save("C_BPartner", 0, Map.of("Value", "RAG-1", "Name", "Cliente Conocimiento", "IsCustomer", true));
		int partnerTable = MTable.getTable_ID("C_BPartner");
		// The provenance gives scope OBJECT, the C_BPartner table id, the new partner's id and the
		// id of its Name column.
		String provenance = new JSONObject().put("schemaVersion", 1).put("scope", "OBJECT").put("tableId", partnerTable)
				.put("windowId", 123).put("recordId", partner.get_ID())
				.put("columnIds", new JSONArray().put(MColumn.getColumn_ID("C_BPartner", "Name"))).toString();
		// The record and both chunks start with status DR and not verified, and the chunks also
		// start not embedded, so any change seen later comes from the two processes.
		PO knowledge = Host.save("AJ_AI_Knowledge", 0, Map.of("Name", "Entregas de Cliente Conocimiento",
				"Value", "RAG_DELIVERY_DAYS", "KnowledgeType", "BUSINESS_RULE", "KnowledgeStatus", "DR",
				"IsVerified", false, "SourceReference", provenance));
		Host.save("AJ_AI_KnowledgeChunk", 0, Map.of("AJ_AI_Knowledge_ID", knowledge.get_ID(), "ChunkNo", 1,
				"Title", "Día de despacho", "Content", "Los despachos de Cliente Conocimiento se entregan los martes en bodega central.",
				"KnowledgeStatus", "DR", "IsVerified", false, "IsEmbedded", false));
		Host.save("AJ_AI_KnowledgeChunk", 0, Map.of("AJ_AI_Knowledge_ID", knowledge.get_ID(), "ChunkNo", 2,
				"Title", "Cobranza", "Content", "Las facturas vencidas se cobran por teléfono a fin de mes.",
				"KnowledgeStatus", "DR", "IsVerified", false, "IsEmbedded", false));
		int table = MTable.getTable_ID("AJ_AI_Knowledge");

		// Approval runs before embedding; each result must be free of errors, and its summary is
		// shown if it is not.
		ProcessInfo approve = Host.runProcess("AJ_ApproveAIKnowledge", table, knowledge.get_ID(), Map.of());
		assertFalse(approve.isError(), approve.getSummary());
		ProcessInfo embed = Host.runProcess("AJ_GenerateAIKnowledgeEmbedding", table, knowledge.get_ID(), Map.of());
		assertFalse(embed.isError(), embed.getSummary());
		// Two chunks were saved, so the count must be 2: both must be flagged as embedded and hold
		// a non-null Embedding.
		assertEquals(2, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AJ_AI_KnowledgeChunk WHERE AJ_AI_Knowledge_ID=? "
				+ "AND IsEmbedded='Y' AND Embedding IS NOT NULL", knowledge.get_ID()));

		String context = new AIRagService().buildRagContext("¿Qué día se entregan los despachos de Cliente Conocimiento?",
				Env.getCtx(), new OllamaChatService(Env.getCtx(), 5000, 10000));
		// indexOf returns -1 for missing text, so this holds only if "martes" appears after the
		// first character and "fin de mes" appears somewhere after it.
		assertTrue(context.indexOf("martes") > 0 && context.indexOf("martes") < context.indexOf("fin de mes"), context);
	}
}
