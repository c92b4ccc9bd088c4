/*
 * Checks two things about EurekaMailService. First, redirect replaces every recipient with a
 * configured list and records the original addresses in the request and in a banner in the body.
 * Second, a request in the caller's test mode is previewed as going only to its test recipient,
 * with the original recipient still reported.
 */
package org.telnolia.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;

class EurekaMailServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void redirectReplacesEveryRecipientAndRecordsTheOriginals() {
		EurekaMailRequest request = new EurekaMailRequest();
		request.to.add("cliente@empresa.test");
		request.cc.add("jefe@empresa.test");
		request.bcc.add("auditor@empresa.test");
		request.htmlBody = "<html><body><p>Saldo pendiente</p></body></html>";

		// The recipients are separated by a semicolon and contain a space and upper case. The
		// expected list is trimmed and lower-cased.
		EurekaMailService.redirect(request, "qa@eureka.test; QA2@eureka.test");

		assertEquals(List.of("qa@eureka.test", "qa2@eureka.test"), request.to);
		assertTrue(request.cc.isEmpty() && request.bcc.isEmpty() && request.redirected);
		assertEquals("cliente@empresa.test", request.originalToAddress);
		assertEquals("auditor@empresa.test", request.originalBccAddress);
		// The banner is inserted as a div right after the opening body tag, ahead of the original
		// content.
		assertTrue(request.htmlBody.startsWith("<html><body><div"), request.htmlBody);
		assertTrue(request.htmlBody.contains("Destinatario original: cliente@empresa.test"));
	}

	@Test
	void theCallersTestModeSendsToItsTestRecipientOnly() {
		EurekaTasksTestData.connectSupportMailbox();
		EurekaMailRequest request = new EurekaMailRequest();
		request.adClientId = 11;
		request.to.add("cliente@empresa.test");
		request.subject = "Estado de cuenta";
		request.htmlBody = "<p>Saldo</p>";
		// Test mode is set on the request itself, together with the address that replaces the real
		// recipient.
		request.policyTestMode = true;
		request.policyTestRecipient = "cobranza-qa@eureka.test";

		// preview reports the recipient the request resolves to, the original recipient and
		// whether it was redirected.
		EurekaMailService.DeliveryPreview preview = new EurekaMailService().preview(request);

		assertEquals("cobranza-qa@eureka.test", preview.to);
		assertEquals("cliente@empresa.test", preview.originalTo);
		assertTrue(preview.redirected);
	}
}
