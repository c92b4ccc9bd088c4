package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleOAuthService;

import standin.Host;
import standin.gmail.Google;

/** The help-desk services as the web client calls them after login. */
class EurekaTasksServiceTest {
	/**
	 * Under JUnit's default per-method lifecycle, each test gets its own instance of this service.
	 */
	private final EurekaTasksService tasks = new EurekaTasksService();

	@BeforeAll
	static void host() {
		Host.start();
	}

	private int ticket(Principal admin, String title) {
		EurekaTasksDtos.TicketRequest request = new EurekaTasksDtos.TicketRequest();
		request.boardId = DB.getSQLValue(null, "SELECT EKT_Board_ID FROM adempiere.EKT_Board WHERE Value='CLIENT'");
		request.sourceClientId = 11;
		request.title = title;
		request.description = "Detalle de " + title;
		return tasks.createTicket(admin, request).id;
	}

	@Test
	void aTicketMovesAcrossItsBoardAndKeepsItsHistory() {
		Principal admin = EurekaTasksTestData.admin();
		int id = ticket(admin, "Reporte de ventas lento");
		// The VALIDATION status of the same CLIENT board the ticket was created on.
		int validation = DB.getSQLValue(null, "SELECT s.EKT_Status_ID FROM adempiere.EKT_Status s JOIN adempiere.EKT_Board b "
				+ "ON b.EKT_Board_ID=s.EKT_Board_ID WHERE b.Value='CLIENT' AND s.Value='VALIDATION'");

		tasks.moveTicket(admin, id, validation);

		assertEquals(validation, tasks.getTicketDetail(admin, id).statusId);
		// The move counts as recorded if an event's new value is either the status id or a text
		// containing "validación".
		assertTrue(tasks.listTicketEvents(admin, id).stream().anyMatch(e -> String.valueOf(validation).equals(e.newValue)
				|| (e.newValue != null && e.newValue.contains("validación"))), "status change recorded");
	}

	@Test
	void supportAnswersAClientChat() {
		EurekaTasksTestData.enableChats(11);
		EurekaTasksDtos.ChatRequest chat = new EurekaTasksDtos.ChatRequest();
		chat.title = "Consulta de stock";
		chat.message = "¿Cómo veo el stock por bodega?";
		chat.clientMessageKey = UUID.randomUUID().toString();
		// The chat is created under a client user's principal, so its first message is on the
		// CLIENT side.
		int id = EurekaTasksTestData.asClientUser(p -> tasks.createChat(p, chat).id);
		Principal admin = EurekaTasksTestData.admin();
		// The chat is pending while the client's message has no answer, and stops being pending
		// after the reply below.
		assertTrue(tasks.isPendingChat(admin, id));

		EurekaTasksDtos.ChatMessageRequest reply = new EurekaTasksDtos.ChatMessageRequest();
		reply.ticketId = id;
		reply.message = "En Inventario › Stock por bodega.";
		// A fresh key per message keeps each call a separate message.
		reply.clientMessageKey = UUID.randomUUID().toString();
		tasks.addChatMessage(admin, reply);

		List<Map<String, Object>> messages = tasks.listChatMessages(admin, id, 0);
		assertEquals(List.of("CLIENT", "EUREKA"), messages.stream().map(m -> String.valueOf(m.get("side"))).toList());
		assertFalse(tasks.isPendingChat(admin, id));
	}

	@Test
	void mailFromAnUnknownSenderWaitsForItsCompanyRule() {
		String support = EurekaTasksTestData.connectSupportMailbox();
		Principal admin = EurekaTasksTestData.admin();
		// The random suffix keeps a ticket from an earlier run from being counted below.
		String luis = "luis." + UUID.randomUUID().toString().substring(0, 8) + "@nuevo-cliente.test";
		Google.deliver(support, "Luis <" + luis + ">", "Alta de usuario", "Necesito un usuario nuevo.");
		EurekaTasksGmailSyncService sync = new EurekaTasksGmailSyncService();
		sync.synchronize(100);
		// With no rule for the sender yet, the synced mail waits in the unmatched list.
		assertTrue(tasks.listUnmatchedGmail(admin).stream().anyMatch(m -> String.valueOf(m.values()).contains(luis)));

		// An EMAIL rule for this exact address assigns it to client 11, so the second sync turns
		// the waiting mail into a ticket.
		tasks.saveEmailClientRule(admin, null, "EMAIL", luis, 11, "Luis", true);
		sync.synchronize(100);

		// A count of 1 shows that the second sync made exactly one ticket from the mail.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.EKT_Ticket WHERE RequesterEmail=?", luis));
	}

	@Test
	void aReplyDraftIsMailedInTheTicketsGmailThread() {
		String support = EurekaTasksTestData.connectSupportMailbox();
		Principal admin = EurekaTasksTestData.admin();
		// A DOMAIN rule matches any sender at respuesta.test, so Marta's mail becomes a ticket on
		// the first sync.
		tasks.saveEmailClientRule(admin, null, "DOMAIN", "respuesta.test", 11, "Respuestas", true);
		Google.deliver(support, "marta@respuesta.test", "Error al imprimir", "La factura no imprime.");
		new EurekaTasksGmailSyncService().synchronize(100);
		int id = DB.getSQLValue(null, "SELECT EKT_Ticket_ID FROM adempiere.EKT_Ticket WHERE Title='Error al imprimir'");

		EurekaTasksReplyService replies = new EurekaTasksReplyService();
		int draft = replies.save(admin, id, 0, 0, "Respuesta", "<p>Revise la impresora <b>predeterminada</b>.</p>");
		// The draft's current revision is read and passed to send.
		int revision = ((Number) replies.drafts(admin, id).getFirst().get("revision")).intValue();
		replies.send(admin, id, draft, revision);

		Google.Mail answer = Google.messages("marta@respuesta.test", "INBOX").getLast();
		// The answer reaches the sender with the ticket's subject.
		assertEquals("Error al imprimir", answer.subject);
		assertTrue(answer.body.contains("predeterminada"));
		assertEquals("SENT", DB.getSQLValueString(null, "SELECT Status FROM adempiere.EKT_TaskDraft WHERE EKT_TaskDraft_ID=?", draft));
	}

	@Test
	void aTrashedTicketIsDeletedWithItsRows() {
		Principal admin = EurekaTasksTestData.admin();
		int id = ticket(admin, "Duplicado por error");
		// The ticket goes through deleteTicket before the deletion service removes its row.
		tasks.deleteTicket(admin, id);

		EurekaTasksDeletionService.Result result = new EurekaTasksDeletionService().deleteTickets(admin, List.of(id));

		assertEquals(List.of(id), result.deletedTicketIds);
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?", id));
	}

	@Test
	void subtasksAndComposerDraftsFollowTheirTicket() {
		Principal admin = EurekaTasksTestData.admin();
		int id = ticket(admin, "Migrar listas de precio");
		EurekaTasksSubtaskService subtasks = new EurekaTasksSubtaskService();
		int first = subtasks.create(admin, id, "Exportar lista actual", null);
		subtasks.setComplete(admin, id, first, true);
		assertTrue(subtasks.list(admin, id).getFirst().complete);

		EurekaTasksComposerDraftService drafts = new EurekaTasksComposerDraftService();
		EurekaTasksDtos.ComposerDraft saved = drafts.save(admin, id, EurekaTasksComposerDraftService.INTERNAL_COMMENT,
				null, "<p>Primera versión</p>", 0);
		// The second save is based on the revision the first one returned.
		drafts.save(admin, id, EurekaTasksComposerDraftService.INTERNAL_COMMENT, null, "<p>Segunda</p>", saved.revision);
		// A save based on an outdated revision is refused instead of overwriting the newer text.
		assertThrows(RuntimeException.class, () -> drafts.save(admin, id, EurekaTasksComposerDraftService.INTERNAL_COMMENT,
				null, "<p>Tardía</p>", saved.revision));
		// The ticket also appears in the workbench list.
		assertTrue(new EurekaTasksWorkbenchService().list(admin).stream().anyMatch(t -> ((Number) t.get("id")).intValue() == id));
	}

	@Test
	void availabilityAndDisplayNamesAreConfigured() {
		Principal admin = EurekaTasksTestData.admin();
		EurekaTasksPiaAvailabilityService availability = new EurekaTasksPiaAvailabilityService();
		EurekaTasksPiaAvailabilityService.Settings settings = new EurekaTasksPiaAvailabilityService.Settings();
		settings.clientId = 11;
		settings.timeZone = "America/Santiago";
		settings.workStart = LocalTime.of(9, 0);
		settings.workEnd = LocalTime.of(18, 0);
		settings.lunchStart = LocalTime.of(13, 0);
		settings.lunchEnd = LocalTime.of(14, 0);
		settings.outOfHoursMessage = "Estamos fuera de horario.";
		settings.lunchMessage = "Estamos en colación.";
		availability.save(admin, settings);
		// effective(11) returns the work end just saved for client 11.
		assertEquals(LocalTime.of(18, 0), availability.effective(11).workEnd);

		EurekaTasksDisplayNameService names = new EurekaTasksDisplayNameService();
		names.saveDisplayName(admin, 100, "Soporte Eureka");
		assertEquals("Soporte Eureka", names.getDisplayName(admin, 100));
	}

	@Test
	void aDocumentIsLabelledWithItsWindowAndIdentifier() {
		Principal admin = EurekaTasksTestData.admin();
		int table = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='M_Warehouse'");
		// The expected window is that of the first tab on M_Warehouse by SeqNo, with the window id
		// breaking ties.
		String window = DB.getSQLValueStringEx(null, "SELECT w.Name FROM adempiere.AD_Tab t JOIN adempiere.AD_Window w "
				+ "ON w.AD_Window_ID=t.AD_Window_ID WHERE t.AD_Table_ID=? ORDER BY t.SeqNo,w.AD_Window_ID LIMIT 1", table);

		// The label for warehouse 100 is "<window>: HQ".
		assertEquals(window + ": HQ", new EurekaTasksService().getDocumentLabel(admin, table, 100, 0));
	}

	@Test
	void aSalesOrderForATaskNeedsASalesRoleInTheSalesCompany() {
		Principal admin = EurekaTasksTestData.admin();
		int id = ticket(admin, "Cotizar licencias");
		EurekaTasksSalesOrderService sales = new EurekaTasksSalesOrderService();

		// without user 100's sales role in the sales company (Norvale, 1000057)
		String roles = "UPDATE adempiere.AD_User_Roles SET IsActive=? WHERE AD_User_ID=100 AND AD_Client_ID=1000057";
		DB.executeUpdateEx(roles, new Object[] { "N" }, null);
		// finally restores the role even if an assertion fails, so later tests keep user 100's
		// sales access.
		try {
			SecurityException refused = assertThrows(SecurityException.class, () -> sales.state(admin, id));
			assertTrue(refused.getMessage().contains("rol de ventas"), refused.getMessage());
		} finally {
			DB.executeUpdateEx(roles, new Object[] { "Y" }, null);
		}
		// A ticket id that matches no ticket is also refused with a SecurityException.
		assertThrows(SecurityException.class, () -> sales.state(admin, Integer.MAX_VALUE));
	}

	@Test
	void theGlobalGoogleConnectionIsRevokedOnDisconnect() {
		EurekaTasksTestData.connectSupportMailbox();
		Principal admin = EurekaTasksTestData.admin();
		EurekaTasksGoogleOAuthService oauth = new EurekaTasksGoogleOAuthService();
		assertEquals("CONNECTED", oauth.status(admin).connectionStatus);

		oauth.disconnect(admin);

		assertEquals("CONFIGURED", oauth.status(admin).connectionStatus);
		assertFalse(oauth.hasSendingConnection());
		// Reconnects so tests running after this one find the mailbox connected.
		EurekaTasksTestData.connectSupportMailbox();
	}
}
