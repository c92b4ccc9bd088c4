/*
 * Tests that a report draft is previewed through the host print engine. IlwaDrafts.create stores a
 * JSON definition with SQL and column labels. IlwaReportPreview.prepare runs it by draft id and
 * revision. The returned preview gives a result count and an engine that exposes both PrintData
 * rows and PDF output.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.compiere.print.PrintData;
import org.compiere.print.PrintDataElement;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaReportPreviewTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void reportDraftPreviewIsPrintedByTheHostEngine() {
		// Two partners, REP-A and REP-B, are saved so that the query's OR condition returns
		// exactly two rows.
		Host.save("C_BPartner", 0, Map.of("Value", "REP-A", "Name", "Reporte Alfa", "IsCustomer", true));
		Host.save("C_BPartner", 0, Map.of("Value", "REP-B", "Name", "Reporte Beta", "IsCustomer", true));
		String definition = new JSONObject().put("schemaVersion", 1).put("name", "Clientes del reporte")
				.put("sql", "SELECT p.value AS codigo, p.name AS nombre FROM c_bpartner p WHERE p.value = 'REP-A' OR p.value = 'REP-B' ORDER BY p.value")
				.put("columns", new JSONArray().put(new JSONObject().put("key", "codigo").put("label", "Código"))
						.put(new JSONObject().put("key", "nombre").put("label", "Nombre")))
				.toString();
		IlwaDrafts.Draft draft = IlwaDrafts.create(Env.getCtx(), IlwaDrafts.REPORT, 0, null, definition);

		IlwaReportPreview.Preview preview = IlwaReportPreview.prepare(Env.getCtx(), draft.id, draft.revision, Map.of());

		assertEquals(2, preview.resultCount);
		PrintData data = preview.engine.getPrintData();
		// Row index 1 is the second row, and ORDER BY p.value puts REP-B there, so its name must
		// be "Reporte Beta".
		data.setRowIndex(1);
		assertEquals("Reporte Beta", ((PrintDataElement) data.getNode("nombre")).getValue());
		byte[] pdf = preview.engine.createPDFData();
		// A PDF file starts with the ASCII bytes %PDF-, so the first five bytes show that the
		// engine produced PDF data.
		assertTrue(pdf != null && new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"));
	}
}
