/*
 * Tests IlwaTurnBudget scoping. Outside a turn, requestTimeout returns the maximum it is given. A
 * nested open shares the outer turn's id. Within one turn the first two requestTimeout calls are
 * granted, and every later one throws SocketTimeoutException.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class IlwaTurnBudgetTest {

	@Test
	void aTurnAllowsTwoModelCallsSharedWithNestedScopes() throws Exception {
		assertEquals(15000, IlwaTurnBudget.requestTimeout(15000), "outside a turn the maximum applies");
		try (IlwaTurnBudget turn = IlwaTurnBudget.open()) {
			String id = IlwaTurnBudget.id();
			assertTrue(IlwaTurnBudget.requestTimeout(15000) <= 15000);
			try (IlwaTurnBudget nested = IlwaTurnBudget.open()) {
				assertEquals(id, IlwaTurnBudget.id());
				// This second call in the turn is capped at INTERPRETATION_MILLIS, even though
				// 27000 was asked for.
				assertTrue(IlwaTurnBudget.requestTimeout(27000) <= IlwaTurnBudget.INTERPRETATION_MILLIS);
				// The third call throws while the nested scope is still open, and the fourth call,
				// made after the nested scope closes, throws as well.
				assertThrows(SocketTimeoutException.class, () -> IlwaTurnBudget.requestTimeout(27000));
			}
			assertThrows(SocketTimeoutException.class, () -> IlwaTurnBudget.requestTimeout(1000));
		}
		// Once the outer scope closes, id no longer returns the turn's id.
		assertEquals("", IlwaTurnBudget.id());
	}
}
