/*
 * Tests IlwaSqlQuery.execute against the host database. A c_bpartner query must return only the
 * session company's row, even though client 0 holds a partner with the same Value. Columns must
 * follow the SELECT aliases in order. A table outside the allowed sources must be refused with a
 * SecurityException whose message names that table.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class IlwaSqlQueryTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void compiledQueryRunsWithinTheRoleCompany() {
		PO own = Host.save("C_BPartner", 0, Map.of("Value", "SQL-OWN", "Name", "Cliente Propio SQL", "IsCustomer", true));
		// the same value in System (client 0), outside the session company
		DB.executeUpdateEx("INSERT INTO adempiere.C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_BP_Group_ID) "
				+ "SELECT ?,0,0,'SQL-OWN','Socio System',C_BP_Group_ID FROM adempiere.C_BPartner WHERE C_BPartner_ID=?",
				new Object[] {own.get_ID() + 500000, own.get_ID()}, null);

		IlwaSqlQuery.Page page = IlwaSqlQuery.execute(Env.getCtx(),
				"SELECT p.name AS nombre, COUNT(*) AS socios FROM c_bpartner p WHERE p.value = :codigo GROUP BY p.name ORDER BY p.name",
				Map.of("codigo", "SQL-OWN"), 0, 50);

		// GROUP BY p.name would give two rows, one per name, if the client 0 copy were visible, so
		// a single row shows it was left out.
		assertEquals(1, page.rows.size(), String.valueOf(page.rows));
		assertEquals("Cliente Propio SQL", page.rows.get(0).get("nombre"));
		assertEquals(List.of("nombre", "socios"), page.columns.stream().map(c -> c.key).toList());
	}

	@Test
	void sourcesOutsideTheAllowListAreRefused() {
		SecurityException refused = assertThrows(SecurityException.class, () -> IlwaSqlQuery.execute(Env.getCtx(),
				"SELECT u.name FROM ad_user u", Map.of(), 0, 10));
		// The refusal message must contain ad_user, the table the query read.
		assertTrue(refused.getMessage().contains("ad_user"), refused.getMessage());
	}
}
