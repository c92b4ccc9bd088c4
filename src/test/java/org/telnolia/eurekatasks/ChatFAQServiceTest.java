/*
 * Checks the FAQ service. A free-text search puts first the answer whose question shares the most
 * words with the query, and the administrator's listing includes a question stored under client
 * 11.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class ChatFAQServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void theBestMatchingAnswerComesFirst() {
		EurekaTasksTestData.admin();
		// Two System-level FAQs (client 0). Only the first shares "factura" and "rechazada" with
		// the query below.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ChatFAQ(AJ_ChatFAQ_ID,AD_Client_ID,AD_Org_ID,Question,Answer) VALUES "
				+ "(adempiere.ad_next_id('AJ_ChatFAQ'),0,0,'¿Cómo anulo una factura electrónica rechazada?','Emita una nota de crédito.'),"
				+ "(adempiere.ad_next_id('AJ_ChatFAQ'),0,0,'¿Cómo cambio mi contraseña?','Use Recuperar contraseña.')", null);

		// At most 3 results are asked for, and only the first is checked.
		List<ChatFAQService.FAQ> found = ChatFAQService.search(Env.getCtx(), "tengo una factura rechazada por el SII", 3);

		assertEquals("Emita una nota de crédito.", found.getFirst().getAnswer());
	}

	@Test
	void theAdministratorListsTheCompanysQuestions() {
		EurekaTasksTestData.admin();
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ChatFAQ(AJ_ChatFAQ_ID,AD_Client_ID,AD_Org_ID,Question,Answer) VALUES "
				+ "(adempiere.ad_next_id('AJ_ChatFAQ'),11,0,'¿Dónde veo mis boletas?','En Ventas, Boletas.')", null);

		// 200 caps the number of entries listed.
		List<ChatFAQService.Entry> listed = ChatFAQService.list(Env.getCtx(), 200);

		assertTrue(listed.stream().anyMatch(e -> "En Ventas, Boletas.".equals(e.getAnswer())), listed.toString());
	}
}
