/*
 * Tests the path from raw commercial source text to an order. prepareSource reads the bytes into a
 * prepared source that holds a content hash, parsed lines and open ambiguities. resolveSource
 * binds that source to chosen customer, product and other ids. Then propose, confirm and
 * createApproved must run in that order before an order exists. The second test also checks that
 * the price 600 taken from the text reaches the created order line only through a createApproved
 * call that is accepted, after another call with a different value is refused.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaCommercialSourceTest {

	@BeforeAll
	static void host() {
		// Both calls run once for the class, so every test here shares the same host and company
		// setup.
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void purchaseOrderTextIsExtractedForReview() {
		byte[] source = "Orden de compra 4512\nCliente: Ferretería Sur, RUT 76.123.456-7\nTornillo M6: 12 unidades a 150"
				.getBytes(StandardCharsets.UTF_8);

		IlwaCommercialSourcePreparation.PreparedSource prepared =
				IlwaCommercialSource.prepareSource(Env.getCtx(), source, "text/plain", null);

		// The content hash must be the one IlwaCommercialApprovals computes over the exact raw
		// bytes passed in.
		assertEquals(IlwaCommercialApprovals.hash(source), prepared.contentHash);
		assertEquals(1, prepared.lines.size());
		// compareTo is used rather than equals, so a scale difference such as 12 against 12.00
		// still passes.
		assertEquals(0, new BigDecimal("12").compareTo(prepared.lines.get(0).quantity));
		assertEquals(0, new BigDecimal("150").compareTo(prepared.lines.get(0).unitPrice));
		// No customer of the client matches, so one must be chosen before confirming.
		assertTrue(prepared.ambiguities.contains("Seleccione el cliente de la OC."), String.valueOf(prepared.ambiguities));
	}

	@Test
	void aPriceBelowTheListIsAuthorizedByTheSupervisorPinNotByThePinEntryTimeout() {
		String text = "OC 1 Tuerca S1: 12 unidades a 600";
		// The returned array is read by index: element 0 is the customer, element 2 is the
		// product, and element 1 fills two of the Resolution ids.
		int[] sale = IlwaCommercialDocumentsTest.customerAndProduct("S1");
		// The model stand-in copies the text into each text field, so the customer and product are named by it.
		Host.save("C_BPartner", sale[0], Map.of("Name", text));
		Host.save("M_Product", sale[2], Map.of("Name", text));
		// The terminal id returned here is passed as pos to both createApproved calls.
		int pos = IlwaCommercialDocumentsTest.pinTerminal("S1");
		IlwaCommercialSourcePreparation.PreparedSource prepared = IlwaCommercialSource.prepareSource(Env.getCtx(),
				text.getBytes(StandardCharsets.UTF_8), "text/plain", null);
		// The Resolution lists one product id with one 100 beside it, matching the single line the
		// text parses into.
		IlwaCommercialSourcePreparation.ResolvedDraft resolved = IlwaCommercialSource.resolveSource(Env.getCtx(), prepared,
				new IlwaCommercialSourcePreparation.Resolution(sale[0], sale[1], sale[1], 100, 100, 100, null,
						new Timestamp(System.currentTimeMillis()), List.of(sale[2]), List.of(100)));
		// propose and then confirm with 1 must both run on this source key before createApproved
		// is called.
		IlwaCommercialSource.propose(Env.getCtx(), resolved.sourceKey, resolved.sourceRequest);
		IlwaCommercialSource.confirm(Env.getCtx(), resolved.sourceKey, 1);

		// The call with "30" must throw SecurityException, and the call with "4821" must then
		// succeed; each call uses its own random UUID.
		assertThrows(SecurityException.class,
				() -> IlwaCommercialSource.createApproved(Env.getCtx(), UUID.randomUUID(), resolved, pos, "30"));
		IlwaSalesDocuments.Receipt receipt = IlwaCommercialSource.createApproved(Env.getCtx(), UUID.randomUUID(), resolved, pos, "4821");
		// The order is read back to confirm that its first line keeps 600, the price given in the
		// text.
		assertEquals(0, new BigDecimal("600").compareTo(
				IlwaCommercialDocuments.viewOrder(Env.getCtx(), receipt.orderId).lines.get(0).priceActual));
	}
}
