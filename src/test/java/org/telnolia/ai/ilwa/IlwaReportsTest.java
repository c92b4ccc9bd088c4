/*
 * Tests a saved report from draft to run. The draft's JSON definition holds SQL and column labels.
 * publish takes the draft id, the revision and a list of role ids. list must then include the
 * published report, and execute must return a page whose rows are keyed by the SELECT aliases.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaReportsTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void savedReportIsPublishedListedAndRun() {
		Host.save("C_BPartner", 0, Map.of("Value", "GUARD-A", "Name", "Guardado Alfa", "IsCustomer", true));
		String definition = new JSONObject().put("schemaVersion", 1).put("name", "Clientes guardados")
				.put("sql", "SELECT p.value AS codigo, p.name AS nombre FROM c_bpartner p WHERE p.value = 'GUARD-A' ORDER BY p.value")
				.put("columns", new JSONArray().put(new JSONObject().put("key", "codigo").put("label", "Código"))
						.put(new JSONObject().put("key", "nombre").put("label", "Nombre")))
				.toString();
		IlwaDrafts.Draft draft = IlwaDrafts.create(Env.getCtx(), IlwaDrafts.REPORT, 0, null, definition);

		// The role list holds just the session role from Env.getAD_Role_ID, which is the same
		// context the later list and execute calls run under.
		IlwaReports.Report report = IlwaReports.publish(Env.getCtx(), draft.id, draft.revision, List.of(Env.getAD_Role_ID(Env.getCtx())));

		assertTrue(IlwaReports.list(Env.getCtx(), 0).stream().anyMatch(listed -> listed.id == report.id));
		// With no parameters, the WHERE clause leaves only the GUARD-A partner, so the page must
		// hold exactly one row.
		IlwaSqlQuery.Page page = IlwaReports.execute(Env.getCtx(), report.id, report.revision, Map.of(), 0, 50);
		assertEquals(1, page.rows.size());
		assertEquals("Guardado Alfa", String.valueOf(page.rows.get(0).get("nombre")));
	}
}
