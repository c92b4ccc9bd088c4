package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class IlwaCommercialSourceTest {

	@BeforeAll
	static void host() {
		Host.start();
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "PIALevel,IlwaLevel,FawziLevel,MaxActiveReports,MaxReportDrafts,MaxActiveDashboards,MaxDashboardDrafts,"
				+ "MaxChartsPerDashboard,MaxDashboardQueries) SELECT 1000011,11,0,'CHAT','EXECUTE','FULL',10,10,10,10,10,10 WHERE NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0)", null);
	}

	@Test
	void purchaseOrderTextIsExtractedForReview() {
		byte[] source = "Orden de compra 4512\nCliente: Ferretería Sur, RUT 76.123.456-7\nTornillo M6: 12 unidades a 150"
				.getBytes(StandardCharsets.UTF_8);

		IlwaCommercialSourcePreparation.PreparedSource prepared =
				IlwaCommercialSource.prepareSource(Env.getCtx(), source, "text/plain", null);

		assertEquals(IlwaCommercialApprovals.hash(source), prepared.contentHash);
		assertEquals(1, prepared.lines.size());
		assertEquals(0, new BigDecimal("12").compareTo(prepared.lines.get(0).quantity));
		assertEquals(0, new BigDecimal("150").compareTo(prepared.lines.get(0).unitPrice));
		// No customer of the client matches, so one must be chosen before confirming.
		assertTrue(prepared.ambiguities.contains("Seleccione el cliente de la OC."), String.valueOf(prepared.ambiguities));
	}
}
