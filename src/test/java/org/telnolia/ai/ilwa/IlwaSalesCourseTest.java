/*
 * Sets up a published, certified course of the C_Order window directly in the database, then tests
 * two readers of it. IlwaCoursePlanner turns a written request into an ADD_LINE plan with a
 * quantity and a price. IlwaWorkflowGuidance answers a request with a suggestion. The setup stores
 * the window id in a static field that both tests read.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

/** Pía's help on the sales order window, read against a certified course of that window. */
class IlwaSalesCourseTest {

	/**
	 * Set once in host and read by both tests; like any int field, it is 0 until the setup runs.
	 */
	private static int window;

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
		// A published course of the order window: a new header, then save it; certified with its source hash.
		window = DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM adempiere.AD_Window WHERE Name='C_Order'");
		int tab = DB.getSQLValueEx(null, "SELECT AD_Tab_ID FROM adempiere.AD_Tab WHERE AD_Window_ID=?", window);
		// RETURNING gives the new guide's id, which is then used to attach the steps and to store
		// the source hash.
		int guide = DB.getSQLValueEx(null, "INSERT INTO adempiere.AJ_AI_TrainingGuide (AD_Client_ID,AD_Window_ID,Value,Name,"
				+ "VersionNo,IsPublished,IlwaReady,GuideStatus) VALUES (0,?,'NOTA_VENTA','Nota de venta',1,'Y','Y','PUBLISHED') "
				+ "RETURNING AJ_AI_TrainingGuide_ID", window);
		// Two steps are added on the window's tab, sequence 10 then 20: @New with action NEW, then
		// @Save with action SAVE.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_AI_TrainingStep (AJ_AI_TrainingGuide_ID,AD_Tab_ID,SeqNo,TargetKey,IlwaActionKey,"
				+ "StepTitle,IlwaInstruction) VALUES (?,?,10,'@New','NEW','Nueva nota','Crea una nota de venta'),"
				+ "(?,?,20,'@Save','SAVE','Guardar','Guarda la cabecera')", new Object[] {guide, tab, guide, tab}, null);
		// The hash is computed only after both steps exist, and is then written back onto the same
		// guide row.
		DB.executeUpdateEx("UPDATE adempiere.AJ_AI_TrainingGuide SET IlwaSourceHash=? WHERE AJ_AI_TrainingGuide_ID=?",
				new Object[] {IlwaKnowledge.sourceHash(guide), guide}, null);
	}

	@Test
	void plannerReadsTheLineTheRequestAsksFor() {
		IlwaCourseProcedure.Procedure course = IlwaCourseProcedure.load(Env.getCtx(), window, "NOTA_VENTA");

		IlwaCoursePlanner.Plan plan = IlwaCoursePlanner.propose(Env.getCtx(), course, "Agrega 3 tornillos hexagonales a 1500", null);

		assertEquals("ADD_LINE", plan.action);
		assertEquals(0, plan.line);
		assertEquals(0, new BigDecimal("3").compareTo(plan.quantity));
		assertEquals(0, new BigDecimal("1500").compareTo(plan.price));
	}

	@Test
	void guidanceNamesAToolOfItsList() {
		IlwaWorkflowGuidance.Suggestion suggestion = IlwaWorkflowGuidance.ask(Env.getCtx(), window, "Quiero facturar esta nota");

		// The suggestion must be neither CONFIRM nor CANCEL, and its explanation must repeat the
		// request text unchanged.
		assertTrue(suggestion.action != IlwaCommercialCommand.Action.CONFIRM && suggestion.action != IlwaCommercialCommand.Action.CANCEL);
		assertEquals("Quiero facturar esta nota", suggestion.explanation);
	}
}
