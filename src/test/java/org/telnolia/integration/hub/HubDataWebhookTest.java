/*
 * Tests that data events reach an HTTP receiver: each test starts a JDK HttpServer on a loopback
 * port, records the JSON bodies posted to one path, saves a data definition over C_BPartner and
 * points a hub connection at the receiver. The first test saves a new vendor and expects one NEW
 * event plus a matching SENT row in AJ_DataEvent. The second saves the destination through
 * HubService and fires HubDataScheduler.tick, expecting one UPDATE event. Both drain the queue
 * with HubDataWebhook.processNext before asserting, and Host.start must run first.
 */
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
		// The handler runs on the server's threads while the test thread reads the list, so a
		// thread-safe list is used.
		List<JSONObject> received = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; the chosen one is read back with
		// getAddress().getPort() to build the connection's base URL.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/proveedores", exchange -> {
			// The Idempotency-Key header is stored in the recorded body under "key" so the final
			// assertion can match it with the DeliveryID logged for the event.
			received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.put("key", exchange.getRequestHeaders().getFirst("Idempotency-Key")));
			// Status 204 with length -1 sends no response body; close ends the exchange.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		receiver.start();
		try {
			// The last eight digits of the clock keep codes and vendor values unique between runs,
			// e.g. 1712345678901 gives "45678901".
			String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
			HubDataDefinitions.Definition definition = new HubDataDefinitions.Definition();
			definition.code = "webhook-" + run;
			definition.name = "Webhook " + run;
			// The definition selects vendors only, keys rows by C_BPartner_ID, maps Value to "rut"
			// and Name to "nombre" and has no child levels.
			definition.json = new JSONObject().put("root", new JSONObject().put("table", "C_BPartner")
					.put("keys", new JSONArray().put("C_BPartner_ID")).put("where", "IsVendor = 'Y'")
					.put("fields", new JSONArray().put(new JSONObject().put("name", "rut").put("column", "Value"))
							.put(new JSONObject().put("name", "nombre").put("column", "Name")))
					.put("children", new JSONArray())).toString();
			int definitionId = HubDataDefinitions.save(Env.getCtx(), definition);
			// Settings give the receiver path, enable delivery, link the saved definition and name
			// the user and role that run the automation.
			int id = HubSalesFixture.connection("VENDOR", "PRIVATE", "http://127.0.0.1:" + receiver.getAddress().getPort(),
					"NONE", new JSONObject().put("Endpoint", "/proveedores").put("Enabled", true)
							.put("DefinitionID", definitionId).put("AutomationUserID", Host.AD_USER_ID)
							.put("AutomationRoleID", Host.AD_ROLE_ID).toString(), null, null, null);
			// The local receiver is plain http on loopback, which only a test destination may use.
			DB.executeUpdateEx("UPDATE AJ_HubConnection SET Environment='TEST' WHERE AJ_HubConnection_ID=?", new Object[] { id }, null);
			// The credential behind the connection gets the same TEST environment as the
			// connection itself.
			DB.executeUpdateEx("UPDATE AJ_APIAuthentication SET Environment='TEST' WHERE AJ_APIAuthentication_ID="
					+ "(SELECT AJ_APIAuthentication_ID FROM AJ_HubConnection WHERE AJ_HubConnection_ID=?)", new Object[] { id }, null);

			// Saving the vendor is what queues the NEW event the receiver should get.
			PO vendor = Host.save("C_BPartner", 0, Map.of("Value", "W-" + run, "Name", "Proveedor " + run,
					"IsVendor", true, "C_BP_Group_ID", 100));
			// Loops until processNext reports false, so queued deliveries finish before any
			// assertion runs.
			while (HubDataWebhook.processNext()) {
			}

			// The recorded bodies are the failure message, so a wrong count shows what arrived.
			assertEquals(1, received.size(), received.toString());
			JSONObject event = received.get(0);
			assertEquals("NEW", event.getString("evento"));
			assertEquals(vendor.get_ID(), event.getInt("registro_id"));
			assertEquals("W-" + run, event.getJSONObject("datos").getString("rut"));
			// Exactly one SENT row whose DeliveryID equals the header value shows the log and the
			// delivery agree.
			assertTrue(DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_DataEvent WHERE AJ_HubConnection_ID=? AND Result='SENT' "
					+ "AND DeliveryID=?", id, event.getString("key")) == 1);
		} finally {
			receiver.stop(0);
		}
	}

	/** A vendor destination saved in the hub as its administrator does; the scheduled refresh delivers the definition's records. */
	@Test
	void scheduledRefreshOfASavedDestinationReachesTheReceiver() throws IOException {
		List<JSONObject> received = new CopyOnWriteArrayList<>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/refresco", exchange -> {
			received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		receiver.start();
		try {
			// The vendor exists before the definition, so the refresh finds it as an existing
			// record.
			String run = String.valueOf(System.nanoTime() % 100_000_000);
			PO vendor = Host.save("C_BPartner", 0, Map.of("Value", "R-" + run, "Name", "Proveedor " + run,
					"IsVendor", true, "C_BP_Group_ID", 100));
			HubDataDefinitions.Definition definition = new HubDataDefinitions.Definition();
			definition.code = "refresh-" + run;
			definition.name = "Refresco " + run;
			definition.refresh = true;
			definition.interval = 60;
			definition.json = new JSONObject().put("root", new JSONObject().put("table", "C_BPartner")
					.put("keys", new JSONArray().put("C_BPartner_ID")).put("where", "Value = 'R-" + run + "'")
					.put("fields", new JSONArray().put(new JSONObject().put("name", "rut").put("column", "Value")))
					.put("children", new JSONArray())).toString();
			int definitionId = HubDataDefinitions.save(Env.getCtx(), definition);
			HubTypes.Connection connection = new HubTypes.Connection();
			connection.name = "Destino " + run;
			connection.provider = HubDataWebhook.PROVIDER; // a test destination (the default) may use loopback http
			connection.baseUrl = "http://127.0.0.1:" + receiver.getAddress().getPort();
			connection.settings = new JSONObject().put("DefinitionID", definitionId).put("Endpoint", "/refresco")
					.put("Enabled", true).toString();
			// Secrets are left empty; the test relies on save to fill the automation user, as the
			// next assertion checks.
			int id = new HubService().save(Env.getCtx(), connection, new HubTypes.Secrets());
			assertEquals(Host.AD_USER_ID, new JSONObject(new HubService().get(Env.getCtx(), id, false).settings).getInt("AutomationUserID"));

			// A refresh tick for this definition queues the matching record, which arrives as an
			// UPDATE event.
			HubDataScheduler.tick(definitionId);
			while (HubDataWebhook.processNext()) {
			}
			assertEquals(1, received.size(), received.toString());
			assertEquals("UPDATE", received.get(0).getString("evento"));
			assertEquals(vendor.get_ID(), received.get(0).getInt("registro_id"));
		} finally {
			// Stops the receiver at once even when an assertion failed.
			receiver.stop(0);
		}
	}
}
