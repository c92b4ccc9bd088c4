/*
 * Walks idempotency keys through IlwaCommercialApprovals in order. The test covers a first
 * approval, its replay, reuses of the key that are refused, and the checks requireExecution makes
 * before an approved action may run. The setup creates client 11's customization row first.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;
import org.telnolia.ai.ilwa.IlwaCommercialApprovals.Action;
import org.telnolia.ai.ilwa.IlwaCommercialApprovals.Approval;

import standin.Host;

class IlwaCommercialApprovalsTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void anApprovalBindsTheExactRequestItWasGivenFor() {
		UUID key = UUID.randomUUID();
		String request = "{\"order\":1,\"line\":{\"product\":7,\"qty\":2}}";
		// A new key gives a fresh approval, whose requestHash is the hash of the exact request
		// text.
		Approval approval = IlwaCommercialApprovals.approve(Env.getCtx(), key, Action.ORDER_REVISE, 1, null, null, request);
		assertFalse(approval.replayed);
		assertEquals(IlwaCommercialApprovals.hash(request), approval.requestHash);

		// the same key and request replay; another request or revision under the key is refused
		assertTrue(IlwaCommercialApprovals.approve(Env.getCtx(), key, Action.ORDER_REVISE, 1, null, null, request).replayed);
		// Replacing "2" with "20" changes the quantity, so the text and its hash differ under the
		// same key.
		assertThrows(AdempiereException.class, () -> IlwaCommercialApprovals.approve(Env.getCtx(), key,
				Action.ORDER_REVISE, 1, null, null, request.replace("2", "20")));
		// Revision 2 under a key approved for revision 1 is refused as well.
		assertThrows(AdempiereException.class, () -> IlwaCommercialApprovals.approve(Env.getCtx(), key,
				Action.ORDER_REVISE, 2, null, null, request));
		// A fresh random key isolates this case, so the IllegalArgumentException comes only from a
		// hash argument that is not a SHA-256 value.
		assertThrows(IllegalArgumentException.class, () -> IlwaCommercialApprovals.approve(Env.getCtx(), UUID.randomUUID(),
				Action.ORDER_REVISE, 1, null, "not-a-sha256", request));

		// execution needs the approved request text and action
		assertThrows(SecurityException.class, () -> IlwaCommercialApprovals.requireExecution(Env.getCtx(), approval,
				Action.ORDER_REVISE, request.replace("7", "8"), null));
		// As with the changed product text above, a different action fails even when the request
		// text is exact.
		assertThrows(SecurityException.class, () -> IlwaCommercialApprovals.requireExecution(Env.getCtx(), approval,
				Action.ORDER_COMPLETE, request, null));
		// The matching action and text pass, and the approval comes back with status APPROVED.
		assertEquals("APPROVED", IlwaCommercialApprovals.requireExecution(Env.getCtx(), approval,
				Action.ORDER_REVISE, request, null).status);
	}
}
