/*
 * Runs the AJ_RegularizeIdSequences process on the C_Calendar table through Host and reads the
 * result from three places: the process summary, its C_Calendar log line and the table-ID row of
 * AD_Sequence. One test pushes that row's CurrentNext back onto an existing calendar's ID,
 * inspects it, then repairs it inside a maintenance window. The other test asks for a correction
 * without the window. Both tests rely on Host.start having run first.
 */
package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class RegularizeIdSequencesTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/**
	 * Every run targets C_Calendar only; apply is sent as IsApplyCorrection and window as
	 * IsMaintenanceWindow.
	 */
	private static ProcessInfo run(boolean apply, boolean window) {
		return Host.runProcess("AJ_RegularizeIdSequences", 0, 0, Map.of("AD_Table_ID", MTable.getTable_ID("C_Calendar"),
				"IsApplyCorrection", apply, "IsMaintenanceWindow", window));
	}

	private static String line(ProcessInfo pi) {
		// Returns the first log message with the "C_Calendar |" prefix; orElseThrow fails the test
		// when the process logged no row for the table.
		return Arrays.stream(pi.getLogs()).map(ProcessInfoLog::getP_Msg).filter(m -> m.startsWith("C_Calendar |"))
				.findFirst().orElseThrow();
	}

	private static int currentNext() {
		return DB.getSQLValueEx(null, "SELECT CurrentNext FROM AD_Sequence WHERE Name=? AND IsTableID='Y'", "C_Calendar");
	}

	@Test
	void inspectsThenRepairsASequenceBehindItsTable() {
		PO calendar = Host.save("C_Calendar", 0, Map.of("Name", "Sequence check"));
		// Setting CurrentNext to an ID that is already used puts the sequence behind its table,
		// which is the case the inspection must report.
		DB.executeUpdateEx("UPDATE AD_Sequence SET CurrentNext=? WHERE Name=? AND IsTableID='Y'",
				new Object[] { calendar.get_ID(), "C_Calendar" }, null);

		ProcessInfo inspect = run(false, false);
		assertTrue(inspect.getSummary().contains("Atrasadas=1"), inspect.getSummary());
		assertTrue(line(inspect).contains("| ATRASADA |"), line(inspect));
		// An inspection without apply leaves the sequence row as it was.
		assertEquals(calendar.get_ID(), currentNext());

		ProcessInfo repair = run(true, true);
		assertTrue(repair.getSummary().contains("Corregidas=1"), repair.getSummary());
		assertTrue(line(repair).contains("| CORREGIDA |"), line(repair));
		// After the repair the next ID is one past the calendar's, so a calendar with ID 1000
		// leaves CurrentNext at 1001.
		assertEquals(calendar.get_ID() + 1, currentNext());
	}

	@Test
	void refusesACorrectionWithoutTheMaintenanceWindow() {
		ProcessInfo pi = run(true, false);
		assertTrue(pi.isError());
		assertTrue(pi.getSummary().contains("ventana de mantenimiento"), pi.getSummary());
	}
}
