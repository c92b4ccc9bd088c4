/*
 * Checks that deleting a connection with a queued Shopify order notice marks the connection
 * deleted and sets the notice's result to IGNORED.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class HubDeletionTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** A store with a queued order notice is deleted: the connection is flagged and the notice ignored. */
	@Test
	void deletedConnectionIgnoresItsQueuedNotices() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		int id = HubShopifyWebhookTest.store(run);
		// The webhook key stored in the connection's settings is the address receive needs to find
		// the store.
		String key = new JSONObject(DB.getSQLValueStringEx(null,
				"SELECT SettingsJSON FROM AJ_HubConnection WHERE AJ_HubConnection_ID=?", id)).getString("WebhookKey");
		byte[] body = ("{\"id\":" + run + "}").getBytes(StandardCharsets.UTF_8);
		// The body is signed with HMAC and Base64-encoded the way a Shopify notice header carries
		// it, so the notice is accepted and queued.
		HubShopifyWebhook.receive(key, UUID.randomUUID().toString(), "store-" + run + ".myshopify.com", "orders/create",
				Base64.getEncoder().encodeToString(HubShopifyOAuth.hmac("whsec-" + run, body)), body);

		// The current revision is passed so the deletion matches the stored connection.
		HubDeletion.connection(Env.getCtx(), id, new HubService().get(Env.getCtx(), id, false).revision);
		assertEquals("Y", DB.getSQLValueStringEx(null, "SELECT IsDeleted FROM AJ_HubConnection WHERE AJ_HubConnection_ID=?", id));
		// The queued notice is kept with result IGNORED.
		assertEquals("IGNORED", DB.getSQLValueStringEx(null, "SELECT Result FROM AJ_HubWebhook WHERE AJ_HubConnection_ID=?", id));
	}
}
