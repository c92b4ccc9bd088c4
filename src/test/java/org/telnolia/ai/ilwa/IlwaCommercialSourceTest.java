package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaCommercialSourceTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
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
