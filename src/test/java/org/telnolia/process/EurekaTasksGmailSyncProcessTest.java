/*
 * Checks that the scheduled mail sync turns a message in the connected support mailbox into a
 * ticket. A DOMAIN rule maps senders at cliente.test to client 11, one mail is delivered from such
 * an address, and after the run exactly one ticket must have that subject as its title, client 11
 * as its source, and the bare sender address as its requester.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksService;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;
import standin.gmail.Google;

class EurekaTasksGmailSyncProcessTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void mailInTheSupportMailboxBecomesATicket() {
		String support = EurekaTasksTestData.connectSupportMailbox();
		new EurekaTasksService().saveEmailClientRule(EurekaTasksTestData.admin(), null, "DOMAIN", "cliente.test", 11,
				"Cliente de prueba", true);
		Google.deliver(support, "Ana <ana@cliente.test>", "No puedo emitir facturas", "El botón de emitir no responde.");

		ProcessInfo pi = EurekaTasksTestData.runScheduled("EurekaTasksGmailSync", "EML", 30);

		assertTrue(!pi.isError(), pi.getSummary());
		// The requester is compared with the bare address, so the sync must strip the display name
		// from the sender.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.EKT_Ticket WHERE Title=? "
				+ "AND Source_AD_Client_ID=11 AND RequesterEmail='ana@cliente.test'", "No puedo emitir facturas"), pi.getSummary());
	}
}
