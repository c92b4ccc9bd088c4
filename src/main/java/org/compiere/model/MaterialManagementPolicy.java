/*
 * Holds stock-order helpers for products whose Material Management policy equals CLEAR_LOCATIONS.
 * prioritizeSmallestLocations works on any candidate type through caller-supplied locator and
 * quantity accessors. It reorders the list in place so that locators holding the least positive
 * stock come first.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Shared Material Management stock-order behavior.
 */
public final class MaterialManagementPolicy
{
    /** Material Management policy value that clears locations first. */
    public static final String CLEAR_LOCATIONS = "C";

    private MaterialManagementPolicy()
    {
    }

    /** Return true when clear-all-locations Material Management is enabled. */
    public static boolean clearsLocations(final MProduct product)
    {
        return CLEAR_LOCATIONS.equals(product.getMMPolicy());
    }

    /**
     * Stable-order candidates by total positive stock in each locator, then locator ID.
     */
    public static <T> void prioritizeSmallestLocations(
            final List<T> candidates,
            final ToIntFunction<T> locatorId,
            final Function<T, BigDecimal> available)
    {
        final Map<Integer, BigDecimal> totals = new HashMap<Integer, BigDecimal>();
        for (final T candidate : candidates)
        {
            final BigDecimal qty = available.apply(candidate);
            // Null and non-positive quantities are left out so they cannot lower a locator's
            // total. A locator with only such rows gets no entry and sorts as zero.
            if (qty == null || qty.signum() <= 0)
            {
                continue;
            }
            totals.merge(locatorId.applyAsInt(candidate), qty, BigDecimal::add);
        }
        // List.sort is stable, so rows in the same locator keep their incoming order. For example,
        // locator 5 (3+4=7), locator 2 (10) and locator 9 (only -1) sort as 9, 5, 2. Equal totals
        // fall back to ascending locator ID.
        candidates.sort((left, right) ->
        {
            final int leftLocatorId = locatorId.applyAsInt(left);
            final int rightLocatorId = locatorId.applyAsInt(right);
            final int byTotal = totals.getOrDefault(leftLocatorId, BigDecimal.ZERO)
                    .compareTo(totals.getOrDefault(rightLocatorId, BigDecimal.ZERO));
            return byTotal != 0 ? byTotal : Integer.compare(leftLocatorId, rightLocatorId);
        });
    }
}
