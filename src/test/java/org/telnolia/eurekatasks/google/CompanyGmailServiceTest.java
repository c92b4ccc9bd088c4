/*
 * Checks that once client 11 authorizes its own Gmail connection, its mail is sent from the
 * company address rather than the support mailbox, and that disconnecting removes the connection.
 * The cleanup after all tests deletes only client 11's authentications of the provider whose Value
 * is GOOGLE_GMAIL_COMPANY.
 */
package org.telnolia.eurekatasks.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailService;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;
import standin.gmail.Google;

class CompanyGmailServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** Company 11 keeps no mailbox of its own, so the other tests' mail goes through the general one again. */
	@AfterAll
	static void removeTheCompanyMailbox() {
		DB.executeUpdateEx("DELETE FROM adempiere.AJ_APIAuthentication WHERE AD_Client_ID=11 AND AJ_APIProvider_ID IN "
				+ "(SELECT AJ_APIProvider_ID FROM adempiere.AJ_APIProvider WHERE Value='GOOGLE_GMAIL_COMPANY')", null);
	}

	@Test
	void aCompanyMailboxSendsTheCompanysMailUntilDisconnected() {
		// Connecting the support mailbox also inserts the client 0 mail configuration with live
		// delivery and automatic email set to 'Y', if no such row exists yet.
		EurekaTasksTestData.connectSupportMailbox();
		CompanyGmailService company = new CompanyGmailService();

		company.completeAuthorization(Env.getCtx(), "http://127.0.0.1/oauth/company", "ventas@gardenworld.test");
		assertTrue(company.hasConnection(11));
		EurekaMailRequest request = new EurekaMailRequest();
		request.adClientId = 11;
		request.adUserId = 100;
		request.to.add("comprador@proveedor.test");
		request.subject = "Orden de compra";
		request.htmlBody = "<p>Adjuntamos la orden.</p>";
		assertTrue(new EurekaMailService().send(request).isSent());
		assertEquals("ventas@gardenworld.test", Google.messages("comprador@proveedor.test", "INBOX").getLast().from);

		company.disconnect(Env.getCtx());
		// After disconnecting, the connection must be gone, and the reconnect that follows leaves
		// the company mailbox in place for the cleanup to remove.
		assertFalse(company.hasConnection(11));
		// Company mail never falls back to the general mailbox, so the company reconnects.
		company.completeAuthorization(Env.getCtx(), "http://127.0.0.1/oauth/company", "ventas@gardenworld.test");
	}
}
