/*
 * Publishes a HubDataDefinitions definition that exposes vendors from C_BPartner, creates an API
 * user in the definition's role with the CONFIGURED_DATA_READ grant, and queries the definition by
 * its "rut" parameter. Only the matching vendor is expected, with the fields the definition
 * projects.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class HubDataDefinitionsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void publishedCodeReturnsTheProjectedRowsOfTheFilter() {
		// The suffix from the clock keeps codes, partner values and user values distinct between
		// runs on the same database.
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		// Two vendors and one partner that is only a customer: the where clause drops C1, and the
		// parameter then picks V2 alone.
		for (String[] partner : new String[][] { { "V1-" + run, "Y" }, { "V2-" + run, "Y" }, { "C1-" + run, "N" } })
			HubSalesFixture.sql("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_BP_Group_ID,IsVendor,"
					+ "IsCustomer,IsSummary) VALUES (?,?,0,?,?,100,?,'Y','N')", HubSalesFixture.next("C_BPartner"),
					Host.AD_CLIENT_ID, partner[0], "Socio " + partner[0], partner[1]);
		HubDataDefinitions.Definition definition = new HubDataDefinitions.Definition();
		definition.code = "proveedores-" + run;
		definition.name = "Proveedores " + run;
		definition.api = true;
		definition.apiRole = Host.AD_ROLE_ID;
		// Fields map output names to columns; the parameters entry maps "rut" to the Value column,
		// so a query value for "rut" filters on Value.
		definition.json = new JSONObject().put("root", new JSONObject().put("table", "C_BPartner")
				.put("keys", new JSONArray().put("C_BPartner_ID")).put("where", "IsVendor = 'Y'")
				.put("fields", new JSONArray().put(field("id", "C_BPartner_ID")).put(field("rut", "Value"))
						.put(field("nombre", "Name")))
				.put("children", new JSONArray()))
				.put("parameters", new JSONObject().put("rut", "Value")).toString();
		HubDataDefinitions.save(Env.getCtx(), definition);
		// The API user of the company, in the definition's role, granted the configured data read.
		int user = HubSalesFixture.next("AD_User");
		HubSalesFixture.sql("INSERT INTO AD_User (AD_User_ID,AD_Client_ID,AD_Org_ID,Name,Value,IsLoginUser,NotificationType) "
				+ "VALUES (?,?,0,?,?,'N','X')", user, Host.AD_CLIENT_ID, "API " + run, "api-" + run);
		HubSalesFixture.sql("INSERT INTO AD_User_Roles (AD_User_ID,AD_Role_ID,AD_Client_ID,AD_Org_ID) VALUES (?,?,?,0)",
				user, Host.AD_ROLE_ID, Host.AD_CLIENT_ID);
		HubSalesFixture.sql("INSERT INTO AJ_UserAPIAccess (AJ_UserAPIAccess_ID,AD_Client_ID,AD_Org_ID,AD_User_ID,"
				+ "AJ_APIOperation_ID) SELECT ?,?,0,?,AJ_APIOperation_ID FROM AJ_APIOperation WHERE Value='CONFIGURED_DATA_READ'",
				HubSalesFixture.next("AJ_UserAPIAccess"), Host.AD_CLIENT_ID, user);

		JSONObject page = HubDataDefinitions.query(user, Host.AD_CLIENT_ID, definition.code,
				Map.of("rut", "V2-" + run), 0, 10);
		// Exactly one row is expected; strip drops the generated id so the string does not depend
		// on the C_BPartner_ID sequence, and the whole page is the failure message.
		assertEquals("[{\"rut\":\"V2-" + run + "\",\"nombre\":\"Socio V2-" + run + "\"}]",
				strip(page.getJSONArray("datos")), page.toString());
	}

	/**
	 * One field entry: the name in the output and the source column.
	 */
	private static JSONObject field(String name, String column) {
		return new JSONObject().put("name", name).put("column", column);
	}

	/** Rows without their generated ids. */
	private static String strip(JSONArray rows) {
		// Rebuilds each row with only rut and nombre.
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.length(); i++)
			out.put(new JSONObject().put("rut", rows.getJSONObject(i).get("rut")).put("nombre",
					rows.getJSONObject(i).get("nombre")));
		return out.toString();
	}
}
