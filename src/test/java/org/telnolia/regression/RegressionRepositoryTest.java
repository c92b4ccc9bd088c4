/*
 * Drives the regression repository through a whole run: a published flow is started and its scope
 * activated in the session. A result is then opened, with steps recorded around saving an invoice,
 * and both the result and the run are finished. Saving inside the scope ties the invoice to the
 * run, so the fiscal delivery guard still refuses it once the scope key is removed, while an
 * invoice saved outside a scope passes. A run already finished refuses a second finish.
 */
package org.telnolia.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A regression run recorded with its result and the invoice it created, kept from fiscal delivery. */
class RegressionRepositoryTest {
	/**
	 * Host session context, shared by all tests; it carries the regression scope key only while
	 * the first test's scope is active.
	 */
	private static Properties ctx;

	@BeforeAll
	static void host() {
		ctx = Host.start();
	}

	@Test
	void runRecordedAndItsInvoiceKeptFromFiscalDelivery() {
		int flow = Host.save("AJ_TestFlow", 0, Map.of("AD_Org_ID", 0, "Value", "VENTA-SII", "Name", "Venta con factura",
				"VersionNo", 1, "IsPublished", true, "FlowDefinition", "{}")).get_ID();
		RegressionModels.RunContext run = RegressionRepository.start(ctx, flow, "{\"flows\":[\"VENTA-SII\"]}");
		// Built before the scope opens but saved inside it, which is what ties it to the run.
		MInvoice invoice = invoice();
		try {
			RegressionRepository.activateScope(ctx, run);
			int result = RegressionRepository.beginResult(ctx, run, "VENTA-SII", "Factura en borrador");
			RegressionRepository.recordStep(ctx, result, "RUNNING", "socio", "Cliente", "Cliente", "Socio elegido", null);
			// Saved through the regression save helper while the scope key sits in the context.
			assertTrue(RegressionNativeSave.save(invoice));
			RegressionRepository.recordStep(ctx, result, "RUNNING", "factura", "Borrador", "Borrador", "Factura guardada", null);
			// the steps' details, one a line
			assertEquals("Socio elegido\nFactura guardada", DB.getSQLValueString(null,
					"SELECT Detail FROM adempiere.AJ_TestResult WHERE AJ_TestResult_ID=?", result));
			RegressionRepository.finishResult(ctx, result, RegressionModels.ResultStatus.PASSED, "Factura creada", null);
			RegressionRepository.finish(ctx, run, RegressionModels.RunStatus.PASSED, "1 flujo aprobado", null);
		} finally {
			// the session leaves the test scope (the test runner's logout)
			ctx.remove("#AJ_RegressionExecutionKey");
		}

		assertEquals("PASSED", DB.getSQLValueString(null,
				"SELECT Status FROM adempiere.AJ_TestRun WHERE AJ_TestRun_ID=? AND FinishedAt IS NOT NULL", run.runId));
		// Exactly one document, the invoice, is recorded for the run.
		assertEquals(1, RegressionRepository.documents(ctx, run).size());
		// the scope is over; the invoice stays a test document and never reaches the tax service
		AdempiereException refused = assertThrows(AdempiereException.class,
				() -> RegressionExternalGuard.requireFiscalDeliveryAllowed(new MInvoice(ctx, invoice.get_ID(), null)));
		assertTrue(refused.getMessage().contains("prueba de regresión"), refused.getMessage());
	}

	@Test
	void documentOutsideARunMayBeDelivered() {
		// No scope key is in the context here, so the guard returns without throwing and the test
		// passes.
		MInvoice invoice = invoice();
		assertTrue(RegressionNativeSave.save(invoice));
		RegressionExternalGuard.requireFiscalDeliveryAllowed(invoice);
	}

	@Test
	void finishedRunCannotBeFinishedAgain() {
		// Reuses the newest published flow if there is one. MAX yields null when none is
		// published, which reads as 0 and falls through to creating a flow.
		int flow = DB.getSQLValue(null, "SELECT MAX(AJ_TestFlow_ID) FROM adempiere.AJ_TestFlow WHERE IsPublished='Y'");
		if (flow <= 0)
			flow = Host.save("AJ_TestFlow", 0, Map.of("AD_Org_ID", 0, "Value", "OTRO", "Name", "Otro",
					"VersionNo", 1, "IsPublished", true, "FlowDefinition", "{}")).get_ID();
		RegressionModels.RunContext run = RegressionRepository.start(ctx, flow, null);
		// The run ends as failed, with an error text.
		RegressionRepository.finish(ctx, run, RegressionModels.RunStatus.FAILED, null, "paso 2");
		assertThrows(SecurityException.class,
				() -> RegressionRepository.finish(ctx, run, RegressionModels.RunStatus.PASSED, null, null));
	}

	/** A draft customer invoice of a partner of its own, as the flows under test create them. */
	private static MInvoice invoice() {
		// Each call makes a fresh customer whose value embeds its new ID, so repeated calls don't
		// collide on the value.
		int partner = DB.getSQLValue(null, "SELECT adempiere.ad_next_id('C_BPartner')");
		DB.executeUpdateEx("INSERT INTO adempiere.C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsCustomer,"
				+ "C_BP_Group_ID) VALUES (?,11,0,?,'Cliente prueba','Y',100)", new Object[] { partner, "RG" + partner }, null);
		int location = DB.getSQLValue(null, "SELECT adempiere.ad_next_id('C_BPartner_Location')");
		DB.executeUpdateEx("INSERT INTO adempiere.C_BPartner_Location (C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,"
				+ "C_BPartner_ID,C_Location_ID,Name,IsBillTo,IsShipTo,IsPayFrom,IsRemitTo) VALUES (?,11,0,?,100,'Casa','Y','Y','Y','Y')",
				new Object[] { location, partner }, null);
		// Uses the client's first customer invoice (ARI) document type, or creates one without
		// document number control when the client has none. MIN over no rows yields null, which
		// reads as 0.
		int type = DB.getSQLValue(null, "SELECT MIN(C_DocType_ID) FROM adempiere.C_DocType WHERE AD_Client_ID=11 AND DocBaseType='ARI'");
		if (type <= 0) {
			type = DB.getSQLValue(null, "SELECT adempiere.ad_next_id('C_DocType')");
			DB.executeUpdateEx("INSERT INTO adempiere.C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,"
					+ "IsSOTrx,GL_Category_ID,IsDocNoControlled) VALUES (?,11,0,'Factura','Factura','ARI','Y',0,'N')",
					new Object[] { type }, null);
		}
		// Left unsaved so the caller decides whether it is saved inside a run's scope or outside
		// one.
		MInvoice invoice = new MInvoice(ctx, 0, null);
		invoice.setAD_Org_ID(11);
		invoice.setIsSOTrx(true);
		invoice.setC_DocTypeTarget_ID(type);
		invoice.setC_BPartner_ID(partner);
		invoice.setC_BPartner_Location_ID(location);
		invoice.setM_PriceList_ID(100);
		invoice.setC_Currency_ID(228);
		invoice.setDateInvoiced(new Timestamp(System.currentTimeMillis()));
		invoice.setDateAcct(invoice.getDateInvoiced());
		return invoice;
	}
}
