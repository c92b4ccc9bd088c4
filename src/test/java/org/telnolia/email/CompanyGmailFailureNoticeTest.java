/*
 * Checks that CompanyGmailFailureNotice sends only one alert to the company administrators when a
 * scheduled mail fails three times: once outside a run scope and twice inside one. The alert must
 * have a single To address, must not be scheduled itself, must name the company in its body, and
 * must reach the superuser's address through To or Bcc.
 */
package org.telnolia.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;

class CompanyGmailFailureNoticeTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void aScheduledRunAlertsTheCompanyAdministratorsOnce() {
		EurekaTasksTestData.admin();
		Host.save("AD_User", 100, Map.of("EMail", "superuser@eureka.test"));
		List<EurekaMailRequest> alerts = new ArrayList<>();
		// alerts::add replaces sending, so each alert the notice issues is collected here.
		CompanyGmailFailureNotice notice = new CompanyGmailFailureNotice(alerts::add);
		EurekaMailRequest failed = new EurekaMailRequest();
		failed.adClientId = 11;
		failed.scheduled = true;

		notice.notifyFailure(failed);
		// try-with-resources closes the run scope right after the two failures inside it.
		try (CompanyGmailFailureNotice.Scope run = CompanyGmailFailureNotice.beginRun(true)) {
			notice.notifyFailure(failed);
			notice.notifyFailure(failed);
		}

		assertEquals(1, alerts.size());
		EurekaMailRequest alert = alerts.getFirst();
		assertTrue(alert.to.size() == 1 && !alert.scheduled && alert.htmlBody.contains("GardenWorld"), alert.htmlBody);
		assertTrue(String.join(",", alert.to) .concat(",").concat(String.join(",", alert.bcc)).contains("superuser@eureka.test"));
	}
}
