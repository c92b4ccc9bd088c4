/*
 * Tests the dashboard lifecycle. A JSON definition is stored as a draft, published by draft id and
 * revision, found in the catalog, and viewed to get one result page per query key. The definition
 * has one query, keyed clientes, whose SQL can match only the partner saved first. It also has a
 * TABLE chart whose fields are that query's column aliases.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaDashboardsTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void dashboardIsPublishedListedAndViewed() {
		// This partner's Value, DASH-A, is the only value the query's WHERE clause accepts.
		Host.save("C_BPartner", 0, Map.of("Value", "DASH-A", "Name", "Tablero Alfa", "IsCustomer", true));
		String definition = new JSONObject().put("schemaVersion", 1).put("name", "Clientes del tablero")
				.put("queries", new JSONArray().put(new JSONObject().put("key", "clientes")
						.put("sql", "SELECT p.value AS codigo, p.name AS nombre FROM c_bpartner p WHERE p.value = 'DASH-A' ORDER BY p.value")))
				.put("charts", new JSONArray().put(new JSONObject().put("queryKey", "clientes").put("type", "TABLE")
						.put("name", "Clientes").put("fields", new JSONArray().put(new JSONObject().put("key", "codigo")).put(new JSONObject().put("key", "nombre")))))
				.toString();
		IlwaDrafts.Draft draft = IlwaDrafts.create(Env.getCtx(), IlwaDrafts.DASHBOARD, 0, null, definition);

		// publish takes the draft's revision as well as its id, and view likewise needs the
		// dashboard's revision.
		IlwaDashboards.Dashboard dashboard = IlwaDashboards.publish(Env.getCtx(), draft.id, draft.revision);

		assertTrue(IlwaDashboards.catalog(Env.getCtx(), 0).stream().anyMatch(listed -> listed.id == dashboard.id));
		// Pages are keyed by the query key from the definition, and each row is keyed by the
		// SELECT aliases, so "nombre" holds the partner's name.
		Map<String, IlwaSqlQuery.Page> pages = IlwaDashboards.view(Env.getCtx(), dashboard.id, dashboard.revision, Map.of());
		assertEquals("Tablero Alfa", String.valueOf(pages.get("clientes").rows.get(0).get("nombre")));
	}
}
