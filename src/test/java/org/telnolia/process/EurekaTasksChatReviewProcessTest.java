/*
 * Checks the chat automation run on a client chat that nobody answered. Chats are enabled for
 * client 11, a client user opens a chat, and its messages and alert-eligibility time are moved
 * into the past. After the mail sync is scheduled and the automation run has finished, the support
 * mailbox must hold exactly one unanswered-chat alert naming the chat, and the chat must hold an
 * AI message containing "Mientras tanto".
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksService;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;
import standin.gmail.Google;

class EurekaTasksChatReviewProcessTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void anUnansweredChatGetsItsAlertMailAndABotMessageWithASuggestion() {
		String support = EurekaTasksTestData.connectSupportMailbox();
		EurekaTasksTestData.enableChats(11);
		EurekaTasksDtos.ChatRequest chat = new EurekaTasksDtos.ChatRequest();
		chat.title = "Correo del usuario";
		chat.message = "¿Dónde cambio el Email y el Teléfono de un usuario?";
		chat.clientMessageKey = java.util.UUID.randomUUID().toString();
		// The chat is created as a client user and not as the admin, so its first message counts
		// as the client's and is left unanswered.
		int ticket = EurekaTasksTestData.asClientUser(p -> new EurekaTasksService().createChat(p, chat).id);
		// The client wrote ten minutes ago and nobody answered.
		DB.executeUpdateEx("UPDATE adempiere.EKT_ChatMessage SET Created=now()-interval '10 minutes' WHERE EKT_Conversation_ID IN "
				+ "(SELECT EKT_Conversation_ID FROM adempiere.EKT_Conversation WHERE EKT_Ticket_ID=?)", new Object[] { ticket }, null);
		// Eligibility is set three minutes in the past while the message is ten minutes old, so
		// both times are already due when the run starts.
		DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET UnansweredAlertEligibleAt=now()-interval '3 minutes' WHERE EKT_Ticket_ID=?",
				new Object[] { ticket }, null);

		// The mail sync schedule is registered before the automation run, using the same arguments
		// as the mail sync test.
		EurekaTasksTestData.schedule("EurekaTasksGmailSync", "EML", 30);
		ProcessInfo pi = EurekaTasksTestData.runScheduled("EurekaTasksChatAutomation", "AI", 3);

		assertFalse(pi.isError(), pi.getSummary());
		// The inbox may hold mail from other tests, so alerts are filtered by subject prefix and
		// by the chat title in the body before counting.
		List<Google.Mail> alerts = Google.messages(support, "INBOX").stream()
				.filter(m -> m.subject.startsWith("Alerta, chat no respondido") && m.body.contains(chat.title)).toList();
		assertEquals(1, alerts.size(), pi.getSummary());
		// Only messages flagged IsAI='Y' are read, which excludes the client's own message in the
		// same conversation.
		String bot = DB.getSQLValueString(null, "SELECT m.BodyText FROM adempiere.EKT_ChatMessage m JOIN adempiere.EKT_Conversation c "
				+ "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND m.IsAI='Y'", ticket);
		assertTrue(bot != null && bot.contains("Mientras tanto"), pi.getSummary() + " / " + bot);
	}
}
