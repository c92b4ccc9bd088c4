/*
 * Checks that a Flapp credential stored for the company's earlier integration, linked through
 * AJ_FlappCredential, is detected by HubFlappCredentials.hasLegacy.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class HubFlappCredentialsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** The company's credential of the earlier Flapp integration is offered to the hub's administrator. */
	@Test
	void earlierFlappCredentialIsFound() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		int auth = HubSalesFixture.next("AJ_APIAuthentication");
		// INSERT … SELECT takes the provider id from the HUB_FLAPP row, so no credential is
		// inserted if that provider is absent.
		HubSalesFixture.sql("INSERT INTO AJ_APIAuthentication (AJ_APIAuthentication_ID,AD_Client_ID,AD_Org_ID,AJ_APIProvider_ID,"
				+ "Environment,ConnectionType,AuthType,BaseURL,APIKeyName,APIKeyLocation,ContentType,Timeout,APIKey,Password,"
				+ "IsHubCredential) SELECT ?,?,0,AJ_APIProvider_ID,'PROD','REST','BASIC','https://api.flapp.cl','X-Api-Key','H',"
				+ "'application/json',10000,?,?,'Y' FROM AJ_APIProvider WHERE Value='HUB_FLAPP'",
				auth, Host.AD_CLIENT_ID, "key-" + run, "secret-" + run);
		// The link row ties the client's earlier Flapp setup to the credential just inserted.
		HubSalesFixture.sql("INSERT INTO AJ_FlappCredential (AJ_FlappCredential_ID,AD_Client_ID,AD_Org_ID,AJ_APIAuthentication_ID) "
				+ "VALUES (?,?,0,?)", HubSalesFixture.next("AJ_FlappCredential"), Host.AD_CLIENT_ID, auth);

		// Detection needs only the client in the context.
		assertTrue(HubFlappCredentials.hasLegacy(Env.getCtx()));
	}
}
