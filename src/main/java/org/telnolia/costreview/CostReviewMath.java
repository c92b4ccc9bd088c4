/*
 * Null-safe BigDecimal statistics: each helper returns null for missing input or a zero divisor,
 * and every division uses scale 12 with HALF_UP.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure numeric helpers. */
public final class CostReviewMath {

	private CostReviewMath() {
	}

	/**
	 * |actual − reference| / |reference|, always non-negative: actual 9000 against reference 900
	 * gives 9.000000000000.
	 */
	public static BigDecimal relativeChange(BigDecimal actual, BigDecimal reference) {
		if (actual == null || reference == null || reference.signum() == 0)
			return null;
		return actual.subtract(reference).abs().divide(reference.abs(), 12, RoundingMode.HALF_UP);
	}

	/**
	 * The sign is kept: sales 100 with cost 120 gives -0.200000000000.
	 */
	public static BigDecimal margin(BigDecimal sales, BigDecimal cost) {
		if (sales == null || cost == null || sales.signum() == 0)
			return null;
		return sales.subtract(cost).divide(sales, 12, RoundingMode.HALF_UP);
	}

	/**
	 * Magnitudes are compared, inclusively: -0.5 exceeds 0.5.
	 */
	public static boolean exceeds(BigDecimal value, BigDecimal threshold) {
		return value != null && threshold != null && value.abs().compareTo(threshold.abs()) >= 0;
	}

	public static BigDecimal median(List<BigDecimal> values) {
		if (values == null || values.isEmpty())
			return null;
		// Sorting a copy leaves the caller's list unordered; a null element makes the sort throw.
		List<BigDecimal> ordered = new ArrayList<>(values);
		Collections.sort(ordered);
		int middle = ordered.size() / 2;
		// An even count averages the two middle values: [1,3,2,4] gives 2.5.
		return ordered.size() % 2 == 1 ? ordered.get(middle)
				: ordered.get(middle - 1).add(ordered.get(middle)).divide(BigDecimal.valueOf(2), 12, RoundingMode.HALF_UP);
	}

	public static BigDecimal average(List<BigDecimal> values) {
		if (values == null || values.isEmpty())
			return null;
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal value : values)
			if (value != null)
				sum = sum.add(value);
		// Null entries add nothing but are still counted: [2, null, 4] gives 6/3 = 2.
		return sum.divide(BigDecimal.valueOf(values.size()), 12, RoundingMode.HALF_UP);
	}

	/** Calculates a one-pass, population variance from sums. */
	public static BigDecimal variance(BigDecimal sum, BigDecimal squares, int count) {
		if (sum == null || squares == null || count <= 0)
			return null;
		BigDecimal n = BigDecimal.valueOf(count);
		// (n·Σx² − (Σx)²) / n². For values 1 and 3, sum 4, squares 10, n 2: (20 − 16) / 4 = 1.
		return squares.multiply(n).subtract(sum.multiply(sum)).divide(n.multiply(n), 12, RoundingMode.HALF_UP);
	}
}
