/*
 * Completes an empty production batch header through its process. With no productions under it,
 * the summary must report zero and the header must still be marked processed.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class EKProcessCompleteMasiveProductionTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void completesTheBatchHeaderAndMarksItProcessed() {
		PO header = Host.save("M_ProductionBatchHeader", 0, Map.of("Description", "Lote semanal"));
		// The process is pointed at the saved header by its table id and record id together.
		ProcessInfo pi = Host.runProcess("EKProcessCompleteMasiveProduction",
				MTable.getTable_ID("M_ProductionBatchHeader"), header.get_ID(), null);
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("Se completan 0 producciones.", pi.getSummary());
		assertEquals("Y", DB.getSQLValueStringEx(null,
				"SELECT Processed FROM M_ProductionBatchHeader WHERE M_ProductionBatchHeader_ID=?", header.get_ID()));
	}
}
