/*
 * Checks the attachment retention run, which has two phases. The test points the attachment root
 * at a fresh temporary directory and creates a chat as the admin. It attaches a small PNG, closes
 * and finishes the chat, and backdates its finish by three months. A second chat is deleted and
 * its events are backdated by a year. After one scheduled run, the first chat's attachment row
 * must be inactive and its file gone, and the deleted chat's ticket row must no longer exist.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksService;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;

class EurekaTasksAttachmentRetentionProcessTest {
	/**
	 * This is the tail of a query, not a whole one: callers put their select list and "FROM" in
	 * front of it. Its one parameter is the ticket id, and it reaches the attachments through the
	 * ticket's conversations and messages.
	 */
	private static final String ATTACHMENTS = "adempiere.EKT_ChatAttachment a JOIN adempiere.EKT_ChatMessage m "
			+ "ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID JOIN adempiere.EKT_Conversation c "
			+ "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=?";

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void attachmentsOfChatsFinishedMonthsAgoAreDeactivatedAndTheirFilesRemoved() throws Exception {
		Path root = Files.createTempDirectory("eureka-attachments");
		// The root directory is a system setting, so the cache is reset on the next line;
		// otherwise an earlier cached value could keep the files outside the temporary directory
		// the test inspects.
		DB.getSQLValueEx(null, "SELECT adempiere.ad_set_sysconfig('EUREKA_ATTACHMENTS_ROOT_UNIX', ?)", root.toString());
		CacheMgt.get().reset();
		EurekaTasksDtos.Principal admin = EurekaTasksTestData.admin();
		EurekaTasksService tasks = new EurekaTasksService();
		EurekaTasksDtos.ChatRequest chat = new EurekaTasksDtos.ChatRequest();
		chat.title = "Factura rechazada";
		chat.message = "Adjunto el PDF rechazado";
		chat.clientMessageKey = UUID.randomUUID().toString();
		int ticket = tasks.createChat(admin, chat).id;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 4x4 image is encoded so the attachment carries valid PNG bytes that match the
		// "image/png" type passed with it.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		tasks.addChatAttachment(admin, ticket, chat.clientMessageKey, "rechazo.png", "image/png", png.toByteArray());
		// The stored relative path is read before the run, because afterwards the test checks that
		// this path no longer resolves to a file under the root.
		String file = DB.getSQLValueString(null, "SELECT a.RelativePath FROM " + ATTACHMENTS, ticket);
		tasks.closeAndFinishChat(admin, ticket);
		// Finishing the chat sets FinishedAt to now; pushing it three months back is what makes
		// the chat old enough for retention.
		DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET FinishedAt=now()-interval '3 months' WHERE EKT_Ticket_ID=?",
				new Object[] { ticket }, null);

		// and a chat sent to the trash a year ago, which the run's trash phase deletes
		chat.clientMessageKey = UUID.randomUUID().toString();
		int trashed = tasks.createChat(admin, chat).id;
		tasks.deleteTicket(admin, trashed);
		// Only the ticket's events are backdated, so the trash phase judges the time spent in the
		// trash by those events.
		DB.executeUpdateEx("UPDATE adempiere.EKT_TicketEvent SET Created=now()-interval '1 year' WHERE EKT_Ticket_ID=?",
				new Object[] { trashed }, null);

		// The same admin chat request object is reused for the second chat, with a new client
		// message key so the two creations are not taken as one.
		ProcessInfo pi = EurekaTasksTestData.runScheduled("EurekaTasksAttachmentRetention", "ERP", 1440);

		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("N", DB.getSQLValueString(null, "SELECT a.IsActive FROM " + ATTACHMENTS, ticket), pi.getSummary());
		assertFalse(Files.exists(root.resolve(file)), pi.getSummary());
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?", trashed), pi.getSummary());
	}
}
