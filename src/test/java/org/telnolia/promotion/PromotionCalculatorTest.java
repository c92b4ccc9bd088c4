package org.telnolia.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rounding rules the promotion evaluation distributes discounts and final prices with. */
class PromotionCalculatorTest {

	private static List<BigDecimal> amounts(String... values) {
		return java.util.Arrays.stream(values).map(BigDecimal::new).toList();
	}

	@Test
	void percentageDiscountsAddUpToTheRoundedExactTotal() {
		// 0.015 a line rounds to 0.02 each (0.06), but 15 % of 0.30 is 0.045 -> 0.05: the last line gives back 0.01.
		assertEquals(amounts("0.02", "0.02", "0.01"),
				PromotionCalculator.allocateDiscount(amounts("0.10", "0.10", "0.10"), amounts("15", "15", "15"), 2));
	}

	@Test
	void fixedFinalPriceIsSharedInProportionAndMayNotExceedTheGross() {
		assertEquals(amounts("3.33", "6.67"), PromotionCalculator.allocateFixedFinal(amounts("10.00", "20.00"), new BigDecimal("10"), 2));
		assertThrows(IllegalArgumentException.class,
				() -> PromotionCalculator.allocateFixedFinal(amounts("10.00", "20.00"), new BigDecimal("30.01"), 2));
	}
}
