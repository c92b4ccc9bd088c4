/*
 * Tests IlwaSqlCompiler.compile without a host. ORDERS resolves every table name to one fixed
 * c_order query with a single bound value, 11. compile must merge that source with the caller's
 * SQL and named parameters, or refuse the input with IllegalArgumentException.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IlwaSqlCompilerTest {

	/**
	 * The lambda ignores the name it receives and returns the same source for every table.
	 */
	private static final IlwaSqlCompiler.SourceResolver ORDERS = name -> new IlwaSqlCompiler.Source(
			"SELECT o.c_order_id, o.grandtotal FROM adempiere.c_order o WHERE o.ad_client_id=?", List.of(11));

	@Test
	void bindsParametersAfterTheTrustedSource() {
		IlwaSqlCompiler.Compiled compiled = IlwaSqlCompiler.compile(
				"SELECT SUM(o.grandtotal) AS total FROM c_order o WHERE o.grandtotal > :minimo", Map.of("minimo", 100), ORDERS);
		assertTrue(compiled.sql.contains("ad_client_id=?"), compiled.sql);
		// The source's own parameter comes first and the caller's follows: 11 from ORDERS, then
		// 100 for :minimo.
		assertEquals(List.of(11, 100), compiled.parameters);
		// SUM without GROUP BY yields a single row, which the compiled result must flag as
		// scalarAggregate.
		assertTrue(compiled.scalarAggregate);
	}

	@Test
	void refusesWhatIsNotAPlainSelect() {
		// Each of these must be refused: a DELETE, a second statement after a semicolon, a
		// pg_sleep call, a named parameter with no value, a trailing comment, and a subquery in
		// FROM.
		for (String sql : List.of(
				"DELETE FROM c_order",
				"SELECT o.grandtotal FROM c_order o; DROP TABLE c_order",
				"SELECT pg_sleep(10) FROM c_order o",
				"SELECT o.grandtotal FROM c_order o WHERE o.documentno = :falta",
				"SELECT o.grandtotal FROM c_order o -- comentario",
				"SELECT * FROM (SELECT 1) x"))
			assertThrows(IllegalArgumentException.class, () -> IlwaSqlCompiler.compile(sql, Map.of(), ORDERS), sql);
	}
}
