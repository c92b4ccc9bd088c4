/*
 * Adds a comment to an AD_Org record through EurekaCommentsService, then edits and removes it,
 * checking the listed text, ownership and the empty list after removal.
 */
package org.telnolia.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.MTable;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class EurekaCommentsServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void commentsOfARecordAreAddedEditedAndRemoved() {
		EurekaCommentsService comments = new EurekaCommentsService(Env.getCtx(), MTable.getTable_ID("AD_Org"), 11, "HQ");

		EurekaCommentsService.Comment added = comments.add(0, "Llamar el lunes");
		// Edit and remove take the comment's ID together with its last updated value, so each call
		// must use the value returned by the call before it.
		EurekaCommentsService.Comment edited = comments.edit(added.getId(), added.getUpdated(), "Llamar el martes");

		assertEquals("Llamar el martes", comments.list().getFirst().getText());
		// The comment written through this context is expected to be reported as owned.
		assertTrue(edited.isOwned());
		comments.remove(edited.getId(), edited.getUpdated());
		assertTrue(comments.list().isEmpty());
	}
}
