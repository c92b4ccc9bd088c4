/*
 * Closes and reopens accounting months of client 11 in 2025 through CostPeriodControl, in two
 * steps. preview returns a Selection of period IDs for the chosen months, and apply acts on that
 * selection with a flag that reopens when true. Further tests check that a permanently closed
 * control stays closed and that a selection previewed for other months is refused.
 */
package org.telnolia.costmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Accounting months closed and reopened from the cost management form. */
class CostPeriodControlTest {
	private static Properties ctx;

	@BeforeAll
	static void host() {
		ctx = Host.start();
	}

	@Test
	void monthClosedAndReopened() {
		// The March preview must find at least one period, and the month must start OPEN.
		CostPeriodControl.Selection march = CostPeriodControl.preview(ctx, 11, 2025, List.of(3));
		assertFalse(march.periodIds().isEmpty());
		assertEquals(CostPeriodControl.MonthStatus.OPEN, CostPeriodControl.monthStatuses(ctx, 11, 2025).get(3));

		// False closes the month. Afterwards, no C_PeriodControl row of its first period may still
		// have status O.
		CostPeriodControl.apply(ctx, 11, 2025, List.of(3), march, false);
		assertEquals(CostPeriodControl.MonthStatus.CLOSED, CostPeriodControl.monthStatuses(ctx, 11, 2025).get(3));
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.C_PeriodControl WHERE C_Period_ID=? "
				+ "AND PeriodStatus='O'", march.periodIds().get(0)));

		// True reopens the same selection, so the month reads OPEN again.
		CostPeriodControl.apply(ctx, 11, 2025, List.of(3), march, true);
		assertEquals(CostPeriodControl.MonthStatus.OPEN, CostPeriodControl.monthStatuses(ctx, 11, 2025).get(3));
	}

	@Test
	void permanentlyClosedControlStaysClosed() throws Exception {
		CostPeriodControl.Selection may = CostPeriodControl.preview(ctx, 11, 2025, List.of(5));
		int period = may.periodIds().get(0);
		// The ARI control of May's first period is set to P directly. Reopening May must leave
		// that row at P.
		DB.executeUpdateEx("UPDATE adempiere.C_PeriodControl SET PeriodStatus='P' WHERE C_Period_ID=? AND DocBaseType='ARI'",
				new Object[] { period }, null);
		CostPeriodControl.apply(ctx, 11, 2025, List.of(5), may, true);
		assertEquals("P", DB.getSQLValueString(null,
				"SELECT PeriodStatus FROM adempiere.C_PeriodControl WHERE C_Period_ID=? AND DocBaseType='ARI'", period));
	}

	@Test
	void staleSelectionIsRefused() {
		CostPeriodControl.Selection march = CostPeriodControl.preview(ctx, 11, 2025, List.of(3));
		// The selection was previewed for March but apply is asked for April, so it throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CostPeriodControl.apply(ctx, 11, 2025, List.of(4), march, false));
	}
}
