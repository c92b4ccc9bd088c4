/*
 * Unit test of HubDataFilter.compile against a hand-built C_Order schema node, without a database.
 * A SQL-like WHERE clause compiles into a template with %1$s for the table alias and ? for each
 * bound value; anything beyond plain column comparisons must be refused.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HubDataFilterTest {

	/**
	 * The node knows only these four columns, so any other name, such as Password, is unknown to
	 * the compiler.
	 */
	private static HubDataSchema.Node orders() {
		HubDataSchema.Node node = new HubDataSchema.Node("C_Order", new JSONObject(), null);
		node.columns.put("DocStatus", new HubDataSchema.Column(17, false, "character varying", 0));
		node.columns.put("GrandTotal", new HubDataSchema.Column(12, false, "numeric", 2));
		node.columns.put("DateOrdered", new HubDataSchema.Column(15, false, "timestamp without time zone", 0));
		node.columns.put("IsSOTrx", new HubDataSchema.Column(20, false, "character", 0));
		return node;
	}

	@Test
	void compilesFiltersIntoBoundPredicates() {
		HubDataSchema.Node node = orders();
		// Names match regardless of case (docstatus becomes DocStatus), a leading WHERE is
		// accepted, and NOT wraps its comparison in parentheses.
		HubDataFilter.Predicate where = HubDataFilter.compile(node,
				"WHERE docstatus IN ('CO','CL') AND (GrandTotal >= 1000 OR NOT DateOrdered < '2026-01-01') AND IsSOTrx = TRUE");
		assertEquals("%1$s.DocStatus IN (?,?) AND (%1$s.GrandTotal >= ? OR NOT (%1$s.DateOrdered < ?)) AND %1$s.IsSOTrx = ?",
				where.template());
		// Literals are converted by column type: '2026-01-01' becomes a midnight Timestamp, 1000 a
		// BigDecimal and TRUE the string "Y".
		assertEquals(List.of("CO", "CL", new BigDecimal("1000"), Timestamp.valueOf("2026-01-01 00:00:00"), "Y"),
				where.values());
		// Compiling also records every column used in the node's required set.
		assertEquals(Set.of("DocStatus", "GrandTotal", "DateOrdered", "IsSOTrx"), node.required);
	}

	@Test
	void refusesWhatIsNotAColumnCondition() {
		// Each filter must throw: a second statement after a semicolon, a function call, an
		// unknown column, LIKE, NOT before an operator, and an unclosed parenthesis.
		for (String filter : new String[] { "DocStatus = 'CO'; DELETE FROM C_Order", "lower(DocStatus) = 'co'",
				"Password = 'x'", "GrandTotal LIKE '1%'", "DocStatus NOT = 'CO'", "(DocStatus = 'CO'" })
			assertThrows(IllegalArgumentException.class, () -> HubDataFilter.compile(orders(), filter), filter);
	}
}
