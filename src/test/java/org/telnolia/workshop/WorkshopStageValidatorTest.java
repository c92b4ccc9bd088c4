package org.telnolia.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** WorkshopStageValidator, registered in AD_ModelValidator, on saves of AJ_WorkshopStage through the start. */
class WorkshopStageValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
		conventionalStages();
	}

	/** Reception, in process and finished: the stages every client's workshop needs. */
	static synchronized void conventionalStages() {
		// Seeding is skipped when client 11, the client Host logs in as, already has any stage, so
		// a rerun on the same database keeps the stored stages.
		if (DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopStage WHERE AD_Client_ID=11") > 0)
			return;
		saveStage("R", "Recepción", 10);
		saveStage("W", "En proceso", 20);
		saveStage("L", "Terminado", 30);
	}

	static int saveStage(String value, String name, int seqNo) {
		// A refused save throws from Host.save, so only a stored record reaches get_ID.
		return Host.save("AJ_WorkshopStage", 0, Map.of("AD_Org_ID", 0, "Value", value, "Name", name, "SeqNo", seqNo))
				.get_ID();
	}

	@Test
	void stageBeforeReceptionIsRefused() {
		AdempiereException refusal = assertThrows(AdempiereException.class,
				() -> saveStage("X", "Antes de recepción", 5));
		assertTrue(refusal.getMessage().contains("Recepción (R) debe ser la primera etapa"), refusal.getMessage());
		// The refusal must also leave no row behind.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopStage WHERE Value='X'"));
	}

	@Test
	void repeatedSequenceIsRefusedAndAStageBetweenIsKept() {
		// SeqNo 20 already belongs to W.
		assertTrue(assertThrows(AdempiereException.class, () -> saveStage("P", "Pintura", 20)).getMessage()
				.contains("código y secuencia únicos"));
		// SeqNo 25 lies between W (20) and L (30), so this save must succeed.
		assertTrue(saveStage("Q", "Control de calidad", 25) > 0);
	}

	@Test
	void conventionalStageCannotBeDeactivated() {
		int reception = DB.getSQLValue(null,
				"SELECT AJ_WorkshopStage_ID FROM adempiere.AJ_WorkshopStage WHERE AD_Client_ID=11 AND Value='R'");
		AdempiereException refusal = assertThrows(AdempiereException.class,
				() -> Host.save("AJ_WorkshopStage", reception, Map.of("IsActive", false)));
		assertTrue(refusal.getMessage().contains("etapas obligatorias"), refusal.getMessage());
	}
}
