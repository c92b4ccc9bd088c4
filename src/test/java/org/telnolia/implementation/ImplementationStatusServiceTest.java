/*
 * Tests ImplementationStatusService on System template modules (client 0) inserted directly into
 * AJS_ImplementationStatus. The client's changes are stored apart from the template row, so the
 * template keeps its values, and a customization row made inactive must not stop the next save.
 * Each test gets its context from Host.start.
 */
package org.telnolia.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Host;

class ImplementationStatusServiceTest {

	/**
	 * The client's customization of a System module is kept as its delta: completing the module sets
	 * its percentage to 100, the template stays as it was, and template-only fields are refused.
	 */
	@Test
	void clientCompletesAModuleOverTheSystemTemplate() {
		Properties ctx = Host.start();
		// The id comes from the client 0 sequence because the row is a System template.
		int module = DB.getNextID(0, "AJS_ImplementationStatus", null);
		DB.executeUpdateEx("INSERT INTO AJS_ImplementationStatus (AJS_ImplementationStatus_ID,AD_Client_ID,AD_Org_ID,Value,Name,"
				+ "SeqNo,Percentage,Description,IsComplete,unusedprocess) VALUES (?,0,0,?,'Facturacion',10,40,'Modulo base','N','N')",
				new Object[] { module, "M" + module }, null);
		assertTrue(ImplementationStatusService.list(ctx, null).stream().anyMatch(e -> e.id == module));

		// The first save passes an empty JSON object as the delta; the returned entry carries the
		// resulting delta used by the later save.
		ImplementationStatusService.Entry saved = ImplementationStatusService.save(ctx, module,
				new JSONObject().put("IsComplete", "Y").put("Comments", "Listo"), "{}", null);

		// Completing the module reports 100 even though the template says 40.
		assertEquals(0, new BigDecimal("100").compareTo(saved.percentage()));
		assertEquals("Listo", ImplementationStatusService.get(ctx, module, null).text("Comments"));
		// The template row still holds 40, so the completion lives only in the client's delta.
		assertEquals(0, new BigDecimal("40").compareTo(DB.getSQLValueBD(null,
				"SELECT Percentage FROM AJS_ImplementationStatus WHERE AJS_ImplementationStatus_ID=?", module)));
		// Name belongs to the template, so the save is refused with a message naming the System
		// template, here starting from the saved delta.
		AdempiereException refused = assertThrows(AdempiereException.class,
				() -> ImplementationStatusService.save(ctx, module, new JSONObject().put("Name", "Otro"), saved.delta, null));
		assertTrue(refused.getMessage().contains("plantilla System"), refused.getMessage());
	}

	/** A customization deactivated in its window does not block the next save of the module. */
	@Test
	void aModuleIsSavedAgainAfterItsCustomizationWasDeactivated() {
		Properties ctx = Host.start();
		int module = DB.getNextID(0, "AJS_ImplementationStatus", null);
		DB.executeUpdateEx("INSERT INTO AJS_ImplementationStatus (AJS_ImplementationStatus_ID,AD_Client_ID,AD_Org_ID,Value,Name,"
				+ "SeqNo,Percentage,IsComplete,unusedprocess) VALUES (?,0,0,?,'Bodega',20,10,'N','N')",
				new Object[] { module, "M" + module }, null);
		ImplementationStatusService.save(ctx, module, new JSONObject().put("Comments", "Primera"), "{}", null);
		// The first save created the AJS_ImplementationCustom row; it is set inactive through
		// Host.save, as the window does.
		Host.save("AJS_ImplementationCustom", DB.getSQLValueEx(null, "SELECT AJS_ImplementationCustom_ID FROM "
				+ "AJS_ImplementationCustom WHERE AJS_ImplementationStatus_ID=?", module), Map.of("IsActive", false));

		// The second save again starts from an empty delta and must succeed with the inactive row
		// still present.
		ImplementationStatusService.save(ctx, module, new JSONObject().put("Comments", "Segunda"), "{}", null);

		assertEquals("Segunda", ImplementationStatusService.get(ctx, module, null).text("Comments"));
	}
}
