/*
 * Creates a weekly recurring template for client 11 that starts fourteen days before today in the
 * template's default zone. It runs the recurrence process once and checks both the summary counts
 * and the tickets linked to the template's cycles.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDate;
import java.time.ZoneId;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksRecurrenceService;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;

class EurekaTasksRecurrenceProcessTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void aRecurringTemplateYieldsItsTickets() {
		EurekaTasksRecurrenceService.TemplateRequest request = new EurekaTasksRecurrenceService.TemplateRequest();
		request.sourceClientId = 11;
		request.title = "Cierre de caja semanal";
		request.frequencyType = "W";
		request.frequencyInterval = 1;
		// Started two weeks ago, counted in the template's zone: the cycles of both past weeks and today's are due.
		request.startDate = LocalDate.now(ZoneId.of(EurekaTasksRecurrenceService.DEFAULT_ZONE)).minusDays(14);
		int template = new EurekaTasksRecurrenceService().create(EurekaTasksTestData.admin(), request);

		ProcessInfo pi = EurekaTasksTestData.runScheduled(EurekaTasksRecurrenceService.PROCESS_VALUE, "ERP", 60);

		assertFalse(pi.isError(), pi.getSummary());
		// Weekly with interval 1, starting 14 days back, gives cycles at 14 days ago, 7 days ago
		// and today, so 3 are generated and none fail.
		assertEquals("Recurrencias: 3 generadas, 0 fallidas.", pi.getSummary());
		// Each cycle must point at a ticket that carries the template title, so the count joins
		// cycles to tickets instead of counting cycles alone.
		assertEquals(3, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.EKT_RecurringCycle c JOIN adempiere.EKT_Ticket t "
				+ "ON t.EKT_Ticket_ID=c.EKT_Ticket_ID WHERE c.EKT_RecurringTemplate_ID=? AND t.Title=?", template, request.title));
	}
}
