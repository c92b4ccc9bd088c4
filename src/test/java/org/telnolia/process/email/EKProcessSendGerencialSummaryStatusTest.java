/*
 * Runs EKSendGerencialSummaryStatus in test mode for user 100 and a single address. It then checks
 * that the summary reports one mail sent and that the inbox of that address holds exactly one
 * message. The message body must contain an HTML table header and the user name SuperUser.
 */
package org.telnolia.process.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;
import standin.gmail.Google;

class EKProcessSendGerencialSummaryStatusTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void testModeMailsTheWeeklySummaryToTheOneAddress() {
		EurekaTasksTestData.connectSupportMailbox();
		// With IsTest set, the mail goes to the EMail parameter; the expected summary reports
		// exactly one mail sent.
		ProcessInfo pi = Host.runProcess("EKSendGerencialSummaryStatus", 0, 0,
				Map.of("IsTest", true, "AD_User_ID", 100, "EMail", "gerente@cliente.test"));

		assertEquals("Correos enviados correctamente: 1", pi.getSummary());
		List<Google.Mail> inbox = Google.messages("gerente@cliente.test", "INBOX");
		// No count is taken beforehand, so this assertion expects the address's inbox to hold
		// nothing from earlier runs.
		assertEquals(1, inbox.size());
		assertTrue(inbox.get(0).body.contains("<th") && inbox.get(0).body.contains("SuperUser"), inbox.get(0).body);
	}
}
