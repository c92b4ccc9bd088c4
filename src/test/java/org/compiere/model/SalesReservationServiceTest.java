package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The reservation an order line holds, which the reconciliation rebuilds storage from. */
class SalesReservationServiceTest {

	private static BigDecimal target(boolean reservable, String ordered, String delivered, String cancelled) {
		return SalesReservationService.target(reservable, new BigDecimal(ordered), new BigDecimal(delivered),
				new BigDecimal(cancelled));
	}

	@Test
	void reservesWhatIsStillToDeliver() {
		assertEquals(0, new BigDecimal("3").compareTo(target(true, "10", "4", "3")));
		assertEquals(0, BigDecimal.ZERO.compareTo(target(true, "10", "12", "0")));
		assertEquals(0, BigDecimal.ZERO.compareTo(target(false, "10", "0", "0")));
		assertEquals(0, BigDecimal.ZERO.compareTo(target(true, "-5", "0", "0")));
	}
}
