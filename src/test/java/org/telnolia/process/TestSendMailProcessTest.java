/*
 * Checks that the TestSendMail process delivers one message to the user running it. It gives user
 * 100 an address, counts that inbox through the Google helper, runs the process with no record,
 * and then compares the summary and the new inbox count.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;
import standin.gmail.Google;

class TestSendMailProcessTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void theTestMailReachesTheExecutingUser() {
		EurekaTasksTestData.connectSupportMailbox();
		Host.save("AD_User", 100, Map.of("EMail", "superuser@eureka.test"));
		// The count is taken first, so the check holds even if earlier runs left mail in this
		// inbox.
		int before = Google.messages("superuser@eureka.test", "INBOX").size();
		ProcessInfo pi = Host.runProcess("TestSendMail", 0, 0, Map.of());

		assertEquals("Correo de prueba enviado correctamente.", pi.getSummary());
		assertEquals(before + 1, Google.messages("superuser@eureka.test", "INBOX").size());
	}
}
