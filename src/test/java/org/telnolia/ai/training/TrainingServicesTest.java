/*
 * Tests three training services against the database: progress recorded on a session by
 * TrainingRepository, a published news row offered by TrainingContent.choose, and a remote ticket
 * that TrainingRemoteRepository imports only once. Guide and news rows are inserted with raw SQL,
 * using IDs taken from their sequences, so every run gets fresh rows.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class TrainingServicesTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void aPracticeSessionRecordsItsProgressUntilItIsComplete() {
		int guide = DB.getSQLValueEx(null, "SELECT nextval('adempiere.aj_ai_trainingguide_seq')");
		// The Value ends with the sequence number, so each run inserts a distinct guide Value.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_AI_TrainingGuide (AJ_AI_TrainingGuide_ID,Value,Name,VersionNo,IsPublished) "
				+ "VALUES (?,?,'Ventas',1,'Y')", new Object[] {guide, "PROGRESS-" + guide}, null);
		TrainingRepository repository = new TrainingRepository();
		int session = repository.start(Host.AD_CLIENT_ID, Host.AD_ORG_ID, Host.AD_USER_ID, Host.AD_CLIENT_ID, Host.AD_ROLE_ID,
				Host.AD_ORG_ID, Host.AD_ROLE_ID, guide);
		// The three progress calls pass step CUSTOMER with IN_PROGRESS, then a null step with
		// COMPLETE, then a null step with EXITED.
		repository.progress(session, Host.AD_CLIENT_ID, Host.AD_USER_ID, "CUSTOMER", 0, "IN_PROGRESS");
		repository.progress(session, Host.AD_CLIENT_ID, Host.AD_USER_ID, null, 0, "COMPLETE");
		repository.progress(session, Host.AD_CLIENT_ID, Host.AD_USER_ID, null, 0, "EXITED");
		// The expected CUSTOMER|COMPLETE|true shows three things. The null steps kept CUSTOMER,
		// the later EXITED did not replace COMPLETE, and FinishedAt was filled.
		assertEquals("CUSTOMER|COMPLETE|true", DB.getSQLValueStringEx(null, "SELECT CurrentStep||'|'||TrainingStatus||'|'||"
				+ "(FinishedAt IS NOT NULL) FROM adempiere.AJ_AI_TrainingSession WHERE AJ_AI_TrainingSession_ID=?", session));
	}

	@Test
	void aLaunchedNoveltyIsOfferedAsReleaseContent() throws Exception {
		int news = DB.getSQLValueEx(null, "SELECT nextval('adempiere.aj_ai_trainingnews_seq')");
		// LaunchDate is today in the America/Santiago time zone, computed by the database from
		// CURRENT_TIMESTAMP, so the news counts as launched today.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_AI_TrainingNews (AJ_AI_TrainingNews_ID,Title,Subtitle,BodyText,LaunchDate,"
				+ "IsPublished) VALUES (?,'Notas de venta desde Ilwa','Nuevo','<p>Ilwa prepara notas de venta.</p>',"
				+ "(CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date,'Y')", new Object[] {news}, null);
		// The @NOVEDADES selector with an empty set is expected to offer this row, keyed release:
		// followed by its ID, with its title in the text.
		TrainingContent.Item item = TrainingContent.choose(Env.getCtx(), "@NOVEDADES", Set.of());
		assertNotNull(item);
		assertEquals("release:" + news, item.key);
		assertTrue(item.text.contains("Notas de venta desde Ilwa"), item.text);
	}

	@Test
	void aRemoteTicketIsImportedOnlyOnce() {
		// This is a minimal scene: two numbers, the step code CUSTOMER and its prompt, with every
		// other field null or 0.
		TrainingDraft.Scene scene = new TrainingDraft.Scene(1, 10, "CUSTOMER", "Elige el cliente", null, null, null, null,
				null, null, null, null, null, null, null, 0);
		TrainingRemoteTicket ticket = new TrainingRemoteTicket();
		ticket.issuer = "eureka";
		ticket.nonce = UUID.randomUUID().toString();
		// expiresAt is in epoch seconds. Dividing the millisecond clock by 1000 and adding 300
		// gives an expiry five minutes ahead.
		ticket.expiresAt = System.currentTimeMillis() / 1000L + 300;
		ticket.user = Host.AD_USER_ID;
		ticket.client = Host.AD_CLIENT_ID;
		ticket.role = Host.AD_ROLE_ID;
		ticket.org = Host.AD_ORG_ID;
		ticket.manual = new TrainingDraft(7, 0, 1, 0, 0, "Ventas", "PUBLISHED", null, null,
				List.of(new TrainingDraft.Chapter(1, "ORDER", "Nota de venta", null, 10, "NONE", List.of(scene))));
		TrainingRemoteRepository repository = new TrainingRemoteRepository();
		// The first consume imports the manual as a guide with a positive ID. A second consume of
		// the same ticket throws IllegalStateException. Exactly one guide with Value REMOTE_ plus
		// the nonce remains.
		assertTrue(repository.consume(ticket).guide > 0);
		assertThrows(IllegalStateException.class, () -> repository.consume(ticket));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AJ_AI_TrainingGuide WHERE Value=?",
				"REMOTE_" + ticket.nonce));
	}
}
