package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.Host;

class HubDataWebhookTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void deliversANewVendorToTheLocalReceiver() throws IOException {
		List<JSONObject> received = new CopyOnWriteArrayList<>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/proveedores", exchange -> {
			received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.put("key", exchange.getRequestHeaders().getFirst("Idempotency-Key")));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		receiver.start();
		try {
			String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
			HubDataDefinitions.Definition definition = new HubDataDefinitions.Definition();
			definition.code = "webhook-" + run;
			definition.name = "Webhook " + run;
			definition.json = new JSONObject().put("root", new JSONObject().put("table", "C_BPartner")
					.put("keys", new JSONArray().put("C_BPartner_ID")).put("where", "IsVendor = 'Y'")
					.put("fields", new JSONArray().put(new JSONObject().put("name", "rut").put("column", "Value"))
							.put(new JSONObject().put("name", "nombre").put("column", "Name")))
					.put("children", new JSONArray())).toString();
			int definitionId = HubDataDefinitions.save(Env.getCtx(), definition);
			int id = HubSalesFixture.connection("VENDOR", "PRIVATE", "http://127.0.0.1:" + receiver.getAddress().getPort(),
					"NONE", new JSONObject().put("Endpoint", "/proveedores").put("Enabled", true)
							.put("DefinitionID", definitionId).put("AutomationUserID", Host.AD_USER_ID)
							.put("AutomationRoleID", Host.AD_ROLE_ID).toString(), null, null, null);
			// The local receiver is plain http on loopback, which only a test destination may use.
			DB.executeUpdateEx("UPDATE AJ_HubConnection SET Environment='TEST' WHERE AJ_HubConnection_ID=?", new Object[] { id }, null);
			DB.executeUpdateEx("UPDATE AJ_APIAuthentication SET Environment='TEST' WHERE AJ_APIAuthentication_ID="
					+ "(SELECT AJ_APIAuthentication_ID FROM AJ_HubConnection WHERE AJ_HubConnection_ID=?)", new Object[] { id }, null);

			PO vendor = Host.save("C_BPartner", 0, Map.of("Value", "W-" + run, "Name", "Proveedor " + run,
					"IsVendor", true, "C_BP_Group_ID", 100));
			while (HubDataWebhook.processNext()) {
			}

			assertEquals(1, received.size(), received.toString());
			JSONObject event = received.get(0);
			assertEquals("NEW", event.getString("evento"));
			assertEquals(vendor.get_ID(), event.getInt("registro_id"));
			assertEquals("W-" + run, event.getJSONObject("datos").getString("rut"));
			assertTrue(DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_DataEvent WHERE AJ_HubConnection_ID=? AND Result='SENT' "
					+ "AND DeliveryID=?", id, event.getString("key")) == 1);
		} finally {
			receiver.stop(0);
		}
	}
}
